/*
 * Lets the user confirm or change the port of the current license server. It shows one text field
 * prefilled with the constructor's port, plus the default OK and Cancel buttons. okPressed closes
 * the dialog only when setValues parses the text as an integer. getPort then returns the edited
 * port, or the original one after Cancel, because only a successful OK overwrites licPort.
 */
package com.obbebex.licensemanager.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class MigrateLicenseDialog extends Dialog {

	// Constants
	private static final String DIALOG_TITLE = "Migrate License";

	private static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	// UI
	private Text txtPort;
	
	// Data
	private int licPort;
		
	/**
	 * Constructor
	 * @param parentShell
	 */
	public MigrateLicenseDialog(Shell parentShell, int port) {
		super(parentShell);
		licPort = port;
	}

	// Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}

	@Override
	protected void okPressed() {
		// Example: "2700" closes the dialog and getPort returns 2700, while "abc" or "" leaves it
		// open with licPort unchanged.
		if (setValues()) {
			super.okPressed();
		}
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		
		buttonBar.setBackground(WHITE);
		// Whitening the parent as well makes the margins around the bar match the form.
		parent.setBackground(WHITE);
		
		return buttonBar;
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
		
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
				
		// Here the section sits directly on the form body, without an intermediate composite.
		Section section = toolkit.createSection(body, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Current Port");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);
		
		txtPort = toolkit.createText(client, Integer.toString(licPort), SWT.BORDER);
		txtPort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Five characters fit ports up to 65535; only setValues checks that the text is a number.
		txtPort.setTextLimit(5);
		
		return parent;
	}
	
	private boolean setValues() {
		try {
			// Any integer within five characters passes, including "-1". licPort is assigned only
			// if parsing succeeds, so a failure keeps the previous value.
			licPort = Integer.parseInt(txtPort.getText());
		} catch (NumberFormatException e) {
			// keep the dialog open on a non-numeric port
			return false;
		}
		return true;
	}
	
	// Getter
	public int getPort() { return licPort; }
	
	// Trace
	public void trace() {
		System.out.println("Port: " + licPort);
	}

}
