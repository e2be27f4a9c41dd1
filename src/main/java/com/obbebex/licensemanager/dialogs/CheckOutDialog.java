/*
 * Asks for a host identifier and a number of valid days, from 1 to 99, for a temporary license,
 * and returns them through getters after OK. The OK button is enabled only while the host text is
 * non-empty. create() calls updateUI once the buttons exist, and a modify listener re-runs it on
 * every edit. okPressed copies the widget values into fields through setValues before the dialog
 * closes, so getHostId and getDays return null and 0 until then.
 */
package com.obbebex.licensemanager.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class CheckOutDialog extends Dialog {

	// Constants
	private static final String DIALOG_TITLE = "Check Out";
	private static final String FORM_TITLE = "Create Temporary License";

	private static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);

	// UI
	private Spinner spnDays;
	private Text txtHostId;
	
	// Data
	private int days;
	private String hostId;
	private String defaultHostId;

	/**
	 * Constructor
	 * @param parentShell
	 */
	public CheckOutDialog(Shell parentShell, String defaultHostId) {
		super(parentShell);
		// A null default becomes "", which starts the dialog with OK disabled.
		this.defaultHostId = defaultHostId == null ? "" : defaultHostId;
	}

	@Override
	public void create() {
		super.create();
		// Must come after super.create(), because the OK button is created inside it and getButton
		// returns null before that.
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
			// setValues returns true unconditionally, so OK always closes the dialog.
			super.okPressed();
		}
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		
		buttonBar.setBackground(WHITE);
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
		top.setLayout(new GridLayout(3, false));
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
			
		toolkit.createLabel(top, "Valid for");
		spnDays = new Spinner(top, SWT.BORDER);
		// This 1..99 range bounds what getDays can return after OK.
		spnDays.setMinimum(1);
		spnDays.setMaximum(99);
		toolkit.createLabel(top, "day(s)");
		
		toolkit.createLabel(top, "Registration Information");
		txtHostId = toolkit.createText(top, defaultHostId, SWT.BORDER);
		// span(2, 1) lets the text fill the last two columns of the three-column grid, below the
		// spinner and its "day(s)" label.
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(txtHostId);
		
		// The listener is added after the text gets its default, so the initial button state comes
		// from create() and not from here.
		txtHostId.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateUI();
			}
		});	

		return parent;
	}
	
	// Logic
	private void updateUI() {		
		// Example: "" leaves OK disabled, and typing any character enables it. Calling this before
		// the button bar exists would dereference a null button.
		super.getButton(IDialogConstants.OK_ID).setEnabled(!txtHostId.getText().isEmpty());
	}

	// Helper
	private boolean setValues() {
		hostId = txtHostId.getText();
		// Read while the widgets still exist. They are disposed after close, which is why the
		// values are copied into fields.
		days = spnDays.getSelection();

		return true;
	}
	
	// Getter
	public String getHostId() { return hostId; }
	public int getDays() { return days; }
	
	// Trace
	public void trace() {
		System.out.println("HostId: " + hostId);
		System.out.println("Days: " + days);
	}

}
