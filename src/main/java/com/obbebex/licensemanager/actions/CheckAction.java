/*
 * Runs the FLSD executable found through RegistryHelper with "--check" and the configured license
 * file, and echoes its output to the LicenseManager view line by line. run stops with a "**"
 * message when the registry lookup gives null, when the executable file is missing, or when the
 * process can't be started or read. When the executable exists it reports that the environment is
 * OK before launching.
 */
package com.obbebex.licensemanager.actions;

import com.obbebex.licensemanager.LicenseManager;
import com.obbebex.licensemanager.helper.LicenseHelper;
import com.obbebex.licensemanager.helper.RegistryHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Action to start Check license manager.
 *
 */
public class CheckAction extends LicenseAction {
	
	private LicenseManager licenseManager;
	
	/**
	 * Construct action to start a Check license manager.
	 * @param parent
	 */
	public CheckAction(LicenseManager parent) {
		
		super("Chec&k", "Check", "check");
		licenseManager = parent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obbebex.licensemanager.actions.LicenseAction#run()
	 */
	@Override
	public void run() {

		String flsdExecutable = RegistryHelper.getFLSDExecutable();
		if (null == flsdExecutable) {

			showContent("** " + LicenseHelper.mapSystemError(RegistryHelper.getLastError()));
			return;
		}
		
		File flsdExe = new File(flsdExecutable);
		if (!flsdExe.exists()) {
			
			showContent("** '" + flsdExe.getAbsolutePath() + "' does not exist.\n");
			return;
		}
		
		showContent("* Environment is OK.\n");
		
		String licenseFile = LicenseHelper.getLicenseFile();
		
		ProcessBuilder pb = new ProcessBuilder(Arrays.asList(flsdExe.getAbsolutePath(), "--check", licenseFile));
		// Standard error is merged into standard output, so one reader sees all of the check's
		// messages in the order the process wrote them.
		pb.redirectErrorStream(true);
		
		Process proc = null;
		try {
			
			proc = pb.start();
		}
		catch (IOException e) {
			
			showContent("Failed to start license server check.\n");
			e.printStackTrace();
			return;
		}
		
		BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		String line = null;
		
		try {
			// Each line is passed on as soon as it is read, so the view fills while the check
			// runs; the loop ends when the process closes its output.
			while ((line = br.readLine()) != null) {
				
				showContent(line + "\n");
			}
		}
		catch (IOException e) {
			
			showContent("** Couldn't read from process.\n");
			proc.destroy();
			e.printStackTrace();
			return;
		}
		
		proc.destroy();
	}
	
	private void showContent(String content) {
		
		// With no parent manager, messages are dropped.
		if (licenseManager != null) {
			
			licenseManager.showContent(content);
		}
	}

}
