/*
 * Runs migratekey.exe from the folder of the FLSD executable against a license server port chosen
 * in MigrateLicenseDialog, and echoes its output. On a zero exit code it offers to save the
 * collected output to a text file. Lines prefixed "migratekey: " are shown as messages only, while
 * every other line is both shown and kept for the file. getPort returns 0 for a canceled dialog,
 * which ends run.
 */
package com.obbebex.licensemanager.actions;

import com.obbebex.licensemanager.LicenseManager;
import com.obbebex.licensemanager.dialogs.MigrateLicenseDialog;
import com.obbebex.licensemanager.helper.LicenseHelper;
import com.obbebex.licensemanager.helper.RegistryHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Implements a license service migration action.
 *
 */
public class MigrateAction extends LicenseAction {

	private LicenseManager licenseManager;

	/**
	 * Construct the license service migration action.
	 * @param parent
	 */
	public MigrateAction(LicenseManager parent) {

		super("&Migrate License", "Migrate License", "migrate");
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
		// The migration tool is looked up beside the FLSD executable, in the same directory.
		File migrateExe = new File(flsdExe.getParentFile(), "migratekey.exe");

		if (!migrateExe.exists()) {

			showContent("** '" + migrateExe.getAbsolutePath() + "' does not exist.\n");
			return;
		}

		int port = getPort();

		if (0 == port) {
			
			/// Migration canceled.
			return;
		}
		
		String[] command;

		// 10000 is the port the dialog starts with, and for it the tool runs without arguments.
		// Any other port is passed on, so 10010 gives "migratekey.exe --port 10010".
		if (10000 == port) {
			
			command = new String[] { migrateExe.getAbsolutePath() };
		}
		else {
			
			 command = new String[] {migrateExe.getAbsolutePath(), "--port", ""+port};
		}
		
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectErrorStream(true);

		Process proc = null;
		try {

			showContent(String.format("\n\nQuerying license migration information from server at port `%d`\n\n", port));
			
			proc = pb.start();
		}
		catch (IOException e) {

			// The command is joined with spaces only for the error message.
			StringBuilder sb = new StringBuilder();
			for (String part:command) {

				if (sb.length() != 0) {
					
					sb.append(' ');
				}
				
				sb.append(part);
			}
			
			showContent(String.format("** Failed to start migrate executable `%s`; %s\n", sb.toString(), e.getMessage()));
			e.printStackTrace();
			return;
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// Stays -1 unless waitFor returns, so an interrupted wait or a read error never leads to
		// the save prompt.
		int exitState = -1;
		
		try {
			while ((line = br.readLine()) != null) {

				// For example "migratekey: no key" is shown as "** no key" and is not saved.
				if (line.startsWith("migratekey: ")) {
					
					/// Process migration output line
					line = line.replace("migratekey:", "**");
					
					showContent(line + "\n");
				}
				else {
					
					/// Collect other output for saving to file

					showContent(line + "\n");
					
					sb.append(line);
					sb.append('\n');
				}
			}
			
			/// Output is exhausted, but the process may not have terminated yet
			try {
				
				exitState = proc.waitFor();
			}
			catch (InterruptedException e) {
				
				// The interrupt flag is restored so code further up the call can still see it.
				Thread.currentThread().interrupt();
			}
		}
		catch (IOException e) {

			showContent("** Couldn't read from process.\n");
			e.printStackTrace();
			return;
		}
		
		finally {
			
			// Runs on each way out of the read, including the early return after a read error.
			proc.destroy();
		}

		if (0 == exitState) {
			
			FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);

			dialog.setFilterExtensions(new String[] { "*.txt", "*.*" });
			dialog.setFileName("key-migration-information.txt");

			String fileName = dialog.open();
			if (null != fileName) {
				
				FileWriter fw = null;
				try {
					
					fw = new FileWriter(new File(fileName));
					fw.write(sb.toString());
					// Flushed here, so a failure to write is reported below and not lost on close.
					fw.flush();
				}
				catch (Throwable t) {
					
					showContent(String.format("** Failed to save file `%s`; %s\n", fileName, t.getMessage()));
				}
				finally {
					
					if (null != fw) {
						
						try {
							
							fw.close();
						}
						catch (Throwable t) { }
					}
				}
			}
		}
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

	/**
	 * Returns the dialog's port on OK and 0 otherwise; run takes 0 to mean the migration was
	 * canceled.
	 */
	private int getPort() {

		MigrateLicenseDialog dialog = new MigrateLicenseDialog(getShell(), 10000);

		if (dialog.open() == Window.OK) {
			
			return dialog.getPort();
		}
		
		return 0;
	}
}
