/*
 * Shows a ServerDialog filled with the stored server name and port. On OK it hands the entered
 * address and port to the LicenseManager, and cancel leaves everything unchanged.
 */
package com.obbebex.licensemanager.actions;

import com.obbebex.licensemanager.LicenseManager;
import com.obbebex.licensemanager.dialogs.ServerDialog;
import com.obbebex.licensemanager.helper.LicenseHelper;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Action to set local and remote service.
 *
 */
public class ServerAction extends LicenseAction {
	
	private LicenseManager licenseManager;
	/**
	 * Shown when LicenseHelper reports port 0, which is taken as no port set.
	 */
	private static final int _DefaultLicenseServerPort = 10000;
	
	/**
	 * Constructs an action to select the server to work with.
	 * @param parent
	 */
	public ServerAction(LicenseManager parent) {
		
		super("&Server...", "Server", "server");
		licenseManager = parent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obbebex.licensemanager.actions.LicenseAction#run()
	 */
    @Override
	public void run() {
		
		String serverName = LicenseHelper.getServerName();
		int serverPort = LicenseHelper.getServerPort();
		
		if (serverPort == 0) {
			
			serverPort = _DefaultLicenseServerPort;
		}
		
		ServerDialog dialog = new ServerDialog(getShell(), serverName, Integer.toString(serverPort));
		
		int result = dialog.open();
		if (result != Window.OK) {
			
			return;
		}
		
		// This action stores nothing itself; the new address and port are passed as the dialog
		// returns them.
		licenseManager.setUpdateServerSettings(dialog.getAddress(), dialog.getPort());
	}
	
	private Shell getShell() {
		
		if (licenseManager != null) {
			
			return licenseManager.getShell();
		}
		
		return null;
	}

}
