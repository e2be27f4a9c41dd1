/*
 * Shows a modal about box: a white form with an image on the left and a fixed multi-line text on
 * the right, with a single OK button below. JFace drives the calls. configureShell sets the title
 * and createDialogArea builds the form. createButtonBar runs createButtonsForButtonBar and then
 * whitens the bar and its parent so that the area around the button matches the form.
 */
package com.obbebex.licensemanager.dialogs;

import com.obbebex.licensemanager.helper.ImageHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AboutDialog extends Dialog {
	
	// Constants
	private static final String DIALOG_TITLE = "About License Manager";

	/**
	 * A system color belongs to the display and must not be disposed. Display.getCurrent() is read
	 * when the class loads, so the class must first be used on the UI thread.
	 */
	private static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	/**
	 * Created once when the class loads and shared by every instance of this dialog.
	 */
	private static final Image TESSY_LOGO = ImageHelper.getImageHelper().createImageDescriptor("tessy_large").createImage();

	private static final String TEXT = 
			"Examplesoft License Manager\n" +
			"\n" +
			"Version 8.0\n" +
			"\u00A9 2015 Examplesoft Corp.";
	
	/**
	 * Constructor
	 * @param parentShell
	 */
	public AboutDialog(Shell parentShell) {
		super(parentShell);
	}

	// Overridden
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		shell.setText(DIALOG_TITLE);
	}
	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		
		buttonBar.setBackground(WHITE);
		// The parent holds both the dialog area and the bar, so whitening it also covers the
		// margins between them.
		parent.setBackground(WHITE);
		
		return buttonBar;
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the only button; passing true makes it the default, so Enter closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// create top level form and toolkit
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		// The toolkit's colors and fonts are released with the dialog.
		parent.addDisposeListener(e -> toolkit.dispose());
		Form form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite top = toolkit.createComposite(body);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label logo = toolkit.createLabel(top, "");
		logo.setImage(TESSY_LOGO);
		// Pins the image to the top of its grid cell instead of centering it against the text
		// column.
		logo.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		
		Label text = toolkit.createLabel(top, TEXT);

		// fillDefaults with indent(10, 8) shifts the text 10 pixels right of the image and 8
		// pixels down.
		GridDataFactory.fillDefaults().indent(10, 8).applyTo(text);

		// Returning the parent makes it the dialog area itself, with the form as its child.
		return parent;
	}
	
}
