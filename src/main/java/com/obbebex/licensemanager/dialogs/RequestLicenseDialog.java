/*
 * Shows how to request a license key: instructions, contact details, the registration key in a
 * selectable text field, and a hyperlink to an online request form. The key text is editable. When
 * clicked, the hyperlink reads that text together with the product identifier to build the address
 * it opens with the system's default handler. There is one "Done" button carrying the OK id.
 * close() re-enables the license manager's messages each time the dialog closes through it.
 */
package com.obbebex.licensemanager.dialogs;

import com.obbebex.licensemanager.LicenseManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;

public class RequestLicenseDialog extends Dialog {

	// Constants
	private static final String DIALOG_TITLE = "Request";
	private static final String FORM_TITLE = "License Key Request";

	/**
	 * A display-owned system color that must not be disposed. Because it is read at class load,
	 * the class must first be used on the UI thread.
	 */
	private static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	
	private static final String MESSAGE_1 = 
			"Please send the following registration information to\n" +
			"Examplesoft Corp. or complete our online form.";

	private static final String EMAIL = "support@examplesoft.example";
	private static final String FAX = "+00 (00) 000 000 - 00";
	
	private static final String MESSAGE_2 = 
			"We will send you a key file via email or fax.";
	
	// UI
	private Text txtKey;
	private Hyperlink link;

	// Data
	private final String key;
	private final String product;
	
	/**
	 * Constructor
	 * @param parentShell
	 */
	public RequestLicenseDialog(Shell parentShell, String product, String key) {
		super(parentShell);
		// A null key becomes "", so the text field and the link always receive a string.
		this.key = key == null ? "" : key;
		// A null product falls back to a fixed default identifier, which is used only in the link
		// address.
		this.product = product == null ? "tessy" : product;
	}

	// Override
	@Override
	public boolean close() {
		boolean result = super.close();
		// Runs after super.close() whatever that returned, and the same result is passed on to the
		// caller.
		LicenseManager.enableMessages();
		return result;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		
		buttonBar.setBackground(WHITE);
		parent.setBackground(WHITE);
		
		return buttonBar;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button. It has a "Done" label but the OK id, so the inherited okPressed closes
		// the dialog.
		createButton(parent, IDialogConstants.OK_ID, "Done", true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// create top level form
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		// The toolkit's colors and fonts are released with the dialog.
		parent.addDisposeListener(e -> toolkit.dispose());
		Form form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));
		form.setText(FORM_TITLE);
		toolkit.decorateFormHeading(form);
		
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite top = toolkit.createComposite(body);
		top.setLayout(new GridLayout());
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// FILL_HORIZONTAL lets the message label take the full width of the one-column layout.
		toolkit.createLabel(top, MESSAGE_1).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// info
		Composite infoComposite = toolkit.createComposite(top);
		// Two columns pair each caption with its value in the rows below.
		infoComposite.setLayout(new GridLayout(2, false));
		infoComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		toolkit.createLabel(infoComposite, "    email:  ");
		// Fonts from the JFace registry are owned by the registry and must not be disposed here.
		toolkit.createLabel(infoComposite, EMAIL).setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		toolkit.createLabel(infoComposite, "    fax:  ");
		toolkit.createLabel(infoComposite, FAX).setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		
		toolkit.createLabel(top, MESSAGE_2).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// key and Online form
		Section section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Registration Information");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);
		
		// Prefilled with the key. Edits by the user change what the link sends.
		txtKey = toolkit.createText(client, this.key, SWT.BORDER);
		txtKey.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		txtKey.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Selecting everything on focus lets the user copy the whole key in one step.
				txtKey.selectAll();
			}
		});
				
		link = toolkit.createHyperlink(client, "Online Request", SWT.NULL);
		link.addHyperlinkListener(new HyperlinkAdapter() {
			@Override public void linkActivated(HyperlinkEvent e) {
				// txtKey is read at click time, so an edited key is the one sent. Program.launch
				// hands the formatted address to the operating system's default handler.
				Program.launch(String.format("http://www.examplesoft.example/cgi-bin/%s_key_form.cgi?setHostID=1;hostid=%s", product, txtKey.getText()) );
			}
		});

		return parent;
	}

}
