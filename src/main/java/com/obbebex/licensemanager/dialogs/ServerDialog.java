/*
 * Shows a JFace dialog that asks for a license server address and port, with both fields prefilled
 * from the constructor arguments. createDialogArea builds a form with the two text fields, and
 * every edit in either field calls updateUI. updateUI enables OK only when the address is
 * non-empty and the port parses as an int. When OK is pressed, setValues copies the texts into the
 * address and port fields, which callers read afterwards through getAddress and getPort.
 */
package com.obbebex.licensemanager.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ServerDialog extends Dialog {

	private static final String DIALOG_TITLE = "Server";
	private static final String FORM_TITLE = "Select License Server";
	/**
	 * This is read from Display.getCurrent() when the class loads, so the class must first be
	 * loaded on a thread that has a current Display.
	 */
	private static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	private Text txtAddress;
	private Text txtPort;
	private String address;
	private int port;
	private String defaultAddress;
	private String defaultPort;

	/**
	 * Creates a new license server dialog.
	 * 
	 * @param parentShell Parent shell or <code>null</code> to create a top-level shell.
	 * @param server default server address, may be <code>null</code>
	 * @param port default port, may be <code>null</code>
	 */
	public ServerDialog(Shell parentShell, String server, String port) {
		super(parentShell);

		// Null defaults become empty strings, so the text fields start empty rather than receiving
		// null.
		this.defaultAddress = (server == null) ? "" : server;
		this.defaultPort = (port == null) ? "" : port;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#create()
	 */
	@Override
	public void create() {
		// super.create() builds the button bar, so the OK button that updateUI looks up exists
		// only after this call.
		super.create();

		// update ui after creating the first time
		updateUI();		
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		// setValues as written always returns true; an unparsable port is kept out because
		// updateUI disables the OK button.
		if (setValues()) {
			super.okPressed();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		// Both the bar and its parent are painted, so the area around the buttons matches the
		// white form.
		buttonBar.setBackground(WHITE);
		parent.setBackground(WHITE);
		return buttonBar;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {		
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		// create form
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());		
		// The toolkit's colors and fonts are released with the dialog.
		parent.addDisposeListener(e -> toolkit.dispose());
		final Form form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));
		form.setText(FORM_TITLE);
		toolkit.decorateFormHeading(form);

		// create body
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		// layout top part
		Composite top = toolkit.createComposite(body);
		// Two columns, so each label and text pair fills one row.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 10;
		top.setLayout(layout);
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		toolkit.createLabel(top, "Address");
		txtAddress = toolkit.createText(top, defaultAddress, SWT.BORDER);
		txtAddress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Selecting the prefilled address lets typing replace it at once.
		txtAddress.selectAll();

		toolkit.createLabel(top, "Port");
		txtPort = toolkit.createText(top, defaultPort, SWT.BORDER);
		// Five characters are enough for port numbers up to 65535.
		txtPort.setTextLimit(5);

		// Both fields share the same check, so an edit in either one re-validates both.
		for (Text t : new Text[] {txtAddress, txtPort}) {
			t.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					updateUI();
				}
			});
		}
		
		return parent;
	}

	private void updateUI() {

		//  enable/disable OK button
		boolean isValidAddress = !txtAddress.getText().isEmpty();
		// For example, "8080" passes, while "" or "80a" throws NumberFormatException and disables
		// OK.
		boolean isValidPort = true;
		try {
			Integer.parseInt(txtPort.getText());
		}
		catch (NumberFormatException e) {
			isValidPort = false;
		}
		
		Button buttonOk = super.getButton(IDialogConstants.OK_ID);
		buttonOk.setEnabled(isValidAddress && isValidPort);		
	}

	private boolean setValues() {
		address = txtAddress.getText();
		// This parse follows an enabled OK, which updateUI grants only after the current port text
		// parsed.
		port = Integer.parseInt(txtPort.getText());				
		return true;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Prints the values stored by the last accepted OK.
	 */
	public void trace() {
		System.out.println("Address: " + address);
		System.out.println("Port: " + port);
	}
}
