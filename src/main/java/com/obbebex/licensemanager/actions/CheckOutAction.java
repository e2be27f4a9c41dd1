/*
 * Checks out a temporary license key. run shows a CheckOutDialog for host id and day count, and
 * asks where to save the key. It then sends one NGKEY request through ProtocolHelper to the host
 * and port of the LicenseManager. On a reply starting with "+", it writes the key and an expiry
 * date to the chosen file. The writer opened by selectFile travels in a SelectedFile and is closed
 * by whichever path ends run, and progress and errors go to the manager's content view.
 */
package com.obbebex.licensemanager.actions;

import com.obbebex.licensemanager.LicenseManager;
import com.obbebex.licensemanager.dialogs.CheckOutDialog;
import com.obbebex.licensemanager.helper.LicenseHelper;
import com.obbebex.licensemanager.helper.ProtocolHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Implements action to check out a new license.
 *
 */
public class CheckOutAction extends LicenseAction { 

	private LicenseManager licenseManager = null;
	
	/**
	 * Pairs the open writer with its file so the success message can print the absolute path after
	 * writing.
	 */
	private class SelectedFile {
		
		BufferedWriter fWriter;
		File fFile;
	}
	
	/**
	 * Constructs an action to check out a new license.
	 * @param parent
	 */
	public CheckOutAction(LicenseManager parent) {
		
		super("&Check Out...", "Check Out", "check_out");
		licenseManager = parent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obbebex.licensemanager.actions.LicenseAction#run()
	 */
	@Override
	public void run() {
		
		showContent("* Requesting license key from " + licenseManager.getHostName() + " ...");
		
		CheckOutDialog dialog = new CheckOutDialog(getShell(), LicenseHelper.getHostId());
		
		int result = dialog.open();
		if (result != Window.OK) {
			
			showContent(" aborted.\n");
			return;
		}
	
		showContent("\n");
		
		dialog.trace();
		
		// The file is opened before the query, so an existing file is already truncated even if
		// checkout then fails; it is closed again on each way out.
		SelectedFile selected = selectFile();
		if (selected == null) {
			
			showContent("* Checkout operation aborted.\n");
			return;
		}

		// Spaces become underscores because the request fields are separated by spaces; a user "Jo
		// Ann" becomes "Jo_Ann" and stays one field.
		String user = System.getProperty("user.name").replaceAll(" ", "_");
		String hostid = dialog.getHostId();
		String days = Integer.toString(dialog.getDays());

		String request = String.format("NGKEY %s ALL %s %s\n", user, hostid, days);
		
		// The request goes to the server in use, the one named above.
		ProtocolHelper.init(licenseManager.getHostName(), licenseManager.getPort());
		String key = ProtocolHelper.processQuery(request);
		
		// Null or empty means no usable reply; the reason is taken from ProtocolHelper.getError.
		if ((key == null) || key.isEmpty()) {
			
			showContent("** Failed to checkout:\n");
			showContent(ProtocolHelper.getError());
			try {
				
				selected.fWriter.close();
			}
			catch (Exception e) { }
			return;
		}
		
		// A leading "+" marks a key; any other reply is shown as it stands and nothing is written
		// to the file.
		if (!key.startsWith("+")) {
			
			showContent(key);
			try {
				
				selected.fWriter.close();
			}
			catch (Exception e) { }
			return;
		}
		
		key = key.substring(1);
		showContent("* Checked out license:\n" + key + "\n");
		
		Date date = new Date();
		// Expiry is now plus the chosen days in milliseconds, computed in long: 30 days adds 30 *
		// 1000 * 86400 = 2,592,000,000 ms, which would not fit in an int.
		long time = date.getTime() + Long.parseLong(days) * 1000L * 86400L; 
		date.setTime(time);
		
		String dateString = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(date);
		writeLicenseFile(selected, dateString, key);
	}
	
	/**
	 * Shows a save dialog, starting in USERPROFILE or else user.home, until a file can be opened
	 * for writing. Answering No to the replace prompt shows the dialog again, and an open failure
	 * is reported before the dialog comes back. Null is returned when the save dialog is closed
	 * without a choice.
	 */
	private SelectedFile selectFile() {
		
		FileDialog filedialog = new FileDialog(getShell(), SWT.SAVE);
		
		String parent = System.getenv("USERPROFILE");

		if ((parent == null) || parent.isEmpty()) {
			parent = System.getProperty("user.home");
		}
		
		filedialog.setText("Save License File");
		
		if (parent != null) {
			
			filedialog.setFilterPath(parent);
		}
		
		filedialog.setFileName("license.txt");
		filedialog.setFilterExtensions(new String[] { "*.txt", "*.*" });
		
		while (true) {
			
			String selected = filedialog.open();
			if (null == selected) {
	
				return null;
			}
			
			File file = new File(selected);
			if (file.exists()) {
				
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_WARNING|SWT.YES|SWT.NO);
				messageBox.setText("File exists");
				messageBox.setMessage(String.format("File `%s` already exists. Replace file?", selected));
				
				switch (messageBox.open()) {
				
				case SWT.NO:
					
					continue;
				case SWT.CANCEL: 
					
					return null;
				default:
					
					break; //// Overwrite file
				}
			}
			
			try {
				
				SelectedFile result = new SelectedFile();
				
				// FileWriter creates or truncates the file at this point, before any key exists.
				result.fWriter = new BufferedWriter(new FileWriter(file));
				result.fFile = file;
				
				return result;
			}
			catch (IOException e) {
				
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR|SWT.OK);
				messageBox.setText("Error Opening File");
				messageBox.setMessage(String.format("Failed to open `%s` for writing. %s", selected, e.getMessage()));
				messageBox.open();
			}
		}
	}
	
	private void writeLicenseFile(SelectedFile selected, String dateString, String key) {
		
		StringBuffer buffer = new StringBuffer();

		buffer.append("===== Acmesoft License Key =====\n");

		int count = 0;
		int endCount = 75;
		
		while (endCount < key.length()) {
			
			buffer.append(key.substring(count, endCount));
			buffer.append("\n");
			
			count = endCount;
			endCount += 75;
		}
		
		if (count < key.length()) {
			
			buffer.append(key.substring(count));
		}
		
		buffer.append("--------------------------------\n");
		buffer.append("Temporary License for ALL valid until " + dateString + "\n");
		
		try {
			
			selected.fWriter.write(buffer.toString());
			selected.fWriter.flush();
			showContent("* Key written to: " + selected.fFile.getAbsolutePath() + "\n");
		}
		catch (IOException e) {
			
			// On a write failure the key is still in the view from run, so the user is told to
			// copy it from there.
			showContent(String.format("* Error writing license file; %s\n", e.getMessage()));
			showContent("* Please copy the key from above and save it yourself\n");
			return;
		}
		
		finally {
			
			try {
				
				selected.fWriter.close();
			}
			catch (Exception e) { }
		}
	}

	private void showContent(String content) {
		
		if (licenseManager != null) {
			
			licenseManager.showContent(content);
		}
	}
	
	/**
	 * Returns null when there is no manager, and the dialogs then get a null parent shell.
	 */
	private Shell getShell() {
		
		if (licenseManager != null) {
			
			return licenseManager.getShell();
		}
		
		return null;
	}
}
