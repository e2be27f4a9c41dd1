/*
 * Edits the settings of a local license server: whether it runs as a service or an application,
 * its port, the license key file, autostart, and a one-time request to remove the service. The
 * constructor's values prefill the widgets in createDialogArea. On OK, setValues parses the widget
 * state and copies it back into fields, and the dialog closes only if the port text is an integer.
 * The getters are read after open() returns, when the widgets are already disposed, so the values
 * are kept in separate fields.
 */
package com.obbebex.licensemanager.dialogs;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ConfigureDialog extends Dialog {

	// Constants
	private static final String DIALOG_TITLE = "Configure";
	private static final String FORM_TITLE = "Configure Local License Server";

	private static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	// UI
	private Button btnService;
	private Button btnApplication;
	private Text txtPort;
	private Text txtFile;
	private Button btnBrowseFile;
	private Button btnAutostart;
	private Button btnRemoveService;

	// Data
	private boolean isService;
	/**
	 * Holds the constructor's port until a successful OK, then the parsed text.
	 */
	private int licPort;
	/**
	 * Set only by setValues, so it stays null unless OK succeeded. The constructor's file name is
	 * kept separately in licFileName to prefill the text field.
	 */
	private String fileName;
	private boolean autostart;
	/**
	 * Never prefilled: the checkbox starts unchecked each time, and this field stays false until
	 * OK.
	 */
	private boolean removeService;
	private String licFileName;
	
	/**
	 * Constructor
	 * @param parentShell
	 */
	public ConfigureDialog(Shell parentShell, String fileName, int port, boolean isService, boolean isAutostart) {
		super(parentShell);
		licFileName = fileName;
		licPort = port;
		this.isService = isService;
		autostart = isAutostart;
	}

	@Override
	public void create()
	{
		super.create();
		// Runs after super.create() so that the OK button exists; here it always ends up enabled.
		updateUI();
	}

	// Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}

	@Override
	protected void okPressed() {
		if (setValues()) {
			// Reached only on a true result. A false result leaves the dialog open with its input
			// untouched, so the user can correct the port.
			super.okPressed();
		}
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		
		buttonBar.setBackground(WHITE);
		// Whitening the parent as well covers the margins around the bar, so they match the form.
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
		form.setText(FORM_TITLE);
		toolkit.decorateFormHeading(form);
				
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite top = toolkit.createComposite(body);
		top.setLayout(new GridLayout());
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
				
		// Run Local License Server
		Section section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Run Local Server");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);
		
		// Both radios share one composite, so SWT keeps them mutually exclusive; one starts
		// selected from isService and the other from its complement.
		btnService = toolkit.createButton(client, "as Service", SWT.RADIO);
		btnService.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnService.setSelection(isService);
		
		btnApplication = toolkit.createButton(client, "as Application", SWT.RADIO);
		btnApplication.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnApplication.setSelection(!isService);
				
		// Socket Port
		section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Port");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);
				
		txtPort = toolkit.createText(client, Integer.toString(licPort), SWT.BORDER);
		txtPort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Five characters fit any port up to 65535, but the limit alone does not make the text
		// numeric.
		txtPort.setTextLimit(5);
		
		// Local File
		section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("License Key File");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		section.setClient(client);
		
		txtFile = toolkit.createText(client, licFileName, SWT.BORDER);
		txtFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		btnBrowseFile = toolkit.createButton(client, " ... ", SWT.PUSH);
		btnBrowseFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				// The first filter, text files, applies initially, and "*.*" lets the user switch
				// to showing any file.
				dialog.setFilterExtensions(new String[] { "*.txt", "*.*" });
				File licenseFile = new File(txtFile.getText());
				// Browsing starts in the folder of the current entry. For a bare file name or
				// empty text, getParent() returns null.
				dialog.setFilterPath(licenseFile.getParent());
				String fileName = dialog.open();
				// open() returns null on cancel, which leaves the current path in place.
				if (fileName != null) {
					txtFile.setText(fileName);
				}
			}
		});
		
		// Settings
		section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Settings");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);

		btnAutostart = toolkit.createButton(client, "Autostart", SWT.CHECK);
		btnAutostart.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		btnAutostart.setSelection(autostart);

		btnRemoveService = toolkit.createButton(client, "Remove Service from Registry", SWT.CHECK);
		// No initial selection, so removal must be requested again each time the dialog is opened.
		btnRemoveService.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return parent;
	}
	
	// Logic
	private void updateUI() {		
		// Info: We have no validation yet.
		// So, we simply enable the OK button.
		super.getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

	// Helper
	private boolean setValues() {
		try {
			// parseInt accepts any integer that fits in five characters, e.g. "-1" or "99999".
			// Empty text, " 80" or "80a" throws, and the dialog stays open.
			licPort = Integer.parseInt(txtPort.getText());
		} catch (NumberFormatException e) {
			// keep the dialog open on a non-numeric port
			return false;
		}
		// Reached only after the port parsed, so a failed OK leaves all the other fields
		// unchanged.
		fileName = txtFile.getText();
		// btnApplication is not read: with two radios in one group, its state is the inverse of
		// btnService.
		isService = btnService.getSelection();
		autostart = btnAutostart.getSelection();
		removeService = btnRemoveService.getSelection();
		return true;
	}
	
	// Getter
	public boolean isService() { return isService; }
	public int getPort() { return licPort; }
	public String getFileName() { return fileName; }
	public boolean getAutostart() { return autostart; }
	public boolean getRemoveService() { return removeService; }

	// Trace
	public void trace() {
		System.out.println("Service: " + isService);
		System.out.println("Port: " + licPort);
		System.out.println("File Name: " + fileName);
		System.out.println("Autostart: " + autostart);
		System.out.println("Remove Service: " + removeService);
	}	
}
