/*
 * Configures the local license server. run points LicenseHelper at the local server and lets setup
 * collect settings from a ConfigureDialog and apply them. When setup returns true, run asks the
 * manager to restart the local server if autostart is chosen, then revalidates the local host.
 * setup validates the license file, stores start method and port, and copies the file into the
 * config path when needed. It then registers or unregisters the service or application autostart
 * and the FLSD_30_* registry entries, and writes isAuto, which run reads afterwards.
 */
package com.obbebex.licensemanager.actions;

import com.obbebex.licensemanager.LicenseManager;
import com.obbebex.licensemanager.dialogs.ConfigureDialog;
import com.obbebex.licensemanager.helper.LicenseHelper;

import java.io.File;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Action to configure the local license server.
 *
 */
public class ConfigureAction extends LicenseAction {
	
	private LicenseManager licenseManager;
	/**
	 * Set by setup, first from the stored autostart flag and then from the dialog; run reads it
	 * only after setup returns true.
	 */
	private boolean isAuto = false;
	
	/**
	 * Constructs a configure action.
	 * @param parent
	 */
	public ConfigureAction(LicenseManager parent) {
		
		super("&Configure...", "Configure", "configure");
		licenseManager = parent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obbebex.licensemanager.actions.LicenseAction#run()
	 */
	@Override
	public void run() {
		
		/// Make sure that the local server settings are always checked
		LicenseHelper.useLocalServer();
		
		if (setup()) {
			
			if (isAuto) {
				
				licenseManager.requestRestartLocalServer();
			}
			
			licenseManager.revalidateLocalHost();
		}
	}
	
	/**
	 * Returns false when the dialog is canceled, the file name is empty, the file is missing or
	 * unreadable, the replace prompt is declined or the copy fails. The last two happen after
	 * start method and port are already stored. Once the license file path is stored, registration
	 * failures are shown but true is returned, so run still restarts and revalidates.
	 */
	private boolean setup() {
		
		int localPort = LicenseHelper.getLocalPort();
		String fileName = LicenseHelper.getLicenseFile();
		int method = LicenseHelper.getStartMethod();
		boolean isService = (method == LicenseHelper.SERVER_AS_SERVICE);
		isAuto = LicenseHelper.checkAutostart();
		
		ConfigureDialog dialog = new ConfigureDialog(getShell(), fileName, localPort, isService, isAuto);
		
		int result = dialog.open();
		
		if (result != Window.OK) {
			
			return false;
		}
		
		dialog.trace();
		
		fileName = dialog.getFileName();
		isService = dialog.isService();
		isAuto = dialog.getAutostart();
		localPort = dialog.getPort();

		if (fileName.length() == 0) {

			showContent("** Missing configuration file name.\n");
			return false;
		}
		
		File sourceFile = new File(fileName);

		if (!sourceFile.exists()) {

			showContent("** " + fileName + ": File not found.\n");
			return false;
		}
		
		if (!sourceFile.canRead()) {
			
			showContent("** " + fileName + ": Cannot read file.\n");
			return false;
		}
		
		LicenseHelper.setStartMethod(isService ? LicenseHelper.SERVER_AS_SERVICE : LicenseHelper.SERVER_AS_APPLICATION);
		LicenseHelper.setLocalPort(localPort);

		// getConfigPathFile gives the place the license file should live under the config path;
		// null means the chosen path is stored as it is.
		File licensePathFile = LicenseHelper.getConfigPathFile(sourceFile.getName());
		if (licensePathFile != null) {

			// File.compareTo compares pathnames; 0 means the chosen file already is the target, so
			// no copy is made.
			if (sourceFile.compareTo(licensePathFile) != 0) {

				if (licensePathFile.exists()) {
					
					MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_WARNING|SWT.YES|SWT.NO);
					messageBox.setText("File exists");
					messageBox.setMessage(licensePathFile.getAbsolutePath() + ": File exists. Replace file?");
					
					int responseButton = messageBox.open();
					
					switch (responseButton) {
					
					case SWT.NO:
					case SWT.CANCEL:
						
						showContent("* Installing license file was canceled.\n");
						return false;
					default:
						break;
					}
				}
				
				showContent("* Saving license file to '" + licensePathFile.getAbsolutePath() + "'.\n");
				
				String error = LicenseHelper.copyFile(sourceFile, licensePathFile);
				if (error != null) {
					showContent(error);
					return false;
				}
			}
			else {
				
				showContent("* Using license file '" + licensePathFile.getAbsolutePath() + "'.\n");
			}
				
			LicenseHelper.setLicenseFile(licensePathFile.getAbsolutePath());
		}
		else {
			
			LicenseHelper.setLicenseFile(fileName);
		}
		
		if (isService) {
			
			// In service mode the application autostart is removed first, then the service is
			// registered if missing, and finally its start mode is set from isAuto.
			if (LicenseHelper.checkApplication()) {
				
				if (!LicenseHelper.unregisterApplication()) {
					
					showContent(LicenseHelper.getLastError());
					return true;
				}
			}
			
			if (!LicenseHelper.checkService()) {
				
				if (!LicenseHelper.registerService()) {
					
					showContent(LicenseHelper.getLastError());
					return true;
				}
			}

			if (!LicenseHelper.changeService(isAuto)) {

				showContent(LicenseHelper.getLastError());
				return true;
			}

			/// Generate environment settings

			if (!LicenseHelper.setRegEnv("FLSD_30_PORT", Integer.toString(localPort))) {

				showContent("** Failed to save registry entry for FLSD_30_PORT");
			}
			
			if (!LicenseHelper.setRegEnv("FLSD_30_FILE", (licensePathFile != null) ? licensePathFile.getAbsolutePath() : fileName)) {
				
				showContent("** Failed to save registry entry for FLSD_30_FILE");
			}
		}
		else {

			// In application mode autostart is registered when chosen, and otherwise an existing
			// registration is removed.
			if (isAuto) {

				if (!LicenseHelper.registerApplication()) {
					
					showContent(LicenseHelper.getLastError());
					return true;
				}
			}
			else if (LicenseHelper.checkApplication()) {
				
				if (!LicenseHelper.unregisterApplication()) {
					
					showContent(LicenseHelper.getLastError());
					return true;
				}
			}

			// An existing service is either removed or set to not start automatically, as chosen
			// in the dialog. The FLSD_30_* entries are removed only when a service was found.
			if (LicenseHelper.checkService()) {
				
				if (dialog.getRemoveService()) {
					
					if (!LicenseHelper.unregisterService()) {
						
						showContent(LicenseHelper.getLastError());
						return true;
					}
				}
				else {

					if (!LicenseHelper.changeService(false)) {
						
						showContent(LicenseHelper.getLastError());
						return true;
					}
				}
				
				LicenseHelper.removeRegEnv("FLSD_30_PORT");
				LicenseHelper.removeRegEnv("FLSD_30_FILE");
				LicenseHelper.removeRegEnv("FLSD_30_FLAGS");
				LicenseHelper.removeRegEnv("FLSD_30_PING_TIMEOUT");
			}
		}

		return true;
	}
	
	private void showContent(String content) {
		
		if (licenseManager != null) {
			
			licenseManager.showContent(content);
		}
	}
	
	private Shell getShell() {
		
		if (licenseManager != null) {
			
			return licenseManager.getShell();
		}
		
		return null;
	}
}
