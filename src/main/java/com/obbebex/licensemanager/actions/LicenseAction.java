package com.obbebex.licensemanager.actions;

import com.obbebex.licensemanager.helper.ImageHelper;

import org.eclipse.jface.action.Action;

/**
 * Generic action to implement an administrative action.
 */
public abstract class LicenseAction extends Action {
	
	/**
	 * Constructs a license manager action.
	 * @param label Descriptive label of action.
	 * @param tooltip Tooltip for action button.
	 * @param imageId Name for image.
	 */
	protected LicenseAction(String label, String tooltip, String imageId) {
	
		// The same image id yields the enabled and disabled icons, differing only in the boolean
		// flag.
		setText(label);
		setToolTipText(tooltip);
		
		setImageDescriptor(ImageHelper.getImageHelper().createImageDescriptor(imageId, true));
		setDisabledImageDescriptor(ImageHelper.getImageHelper().createImageDescriptor(imageId, false));
	}
	
	/**
	 * Starts the desired action.
	 */
	@Override
	public abstract void run();
}
