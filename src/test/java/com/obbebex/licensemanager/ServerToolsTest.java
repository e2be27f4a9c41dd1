/*
 * Exercises the server tools against a local server started through the menu: Check Out, Check,
 * Migrate License and logging. Native file dialogs are answered with Gui.onNativeDialog in queue
 * order, each once the previous one has closed. ctrl+a selects the text already in the name field
 * before the path is typed and confirmed with Return.
 */
package com.obbebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.licensemanager.helper.LicenseHelper;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Spinner;
import org.junit.Test;

public class ServerToolsTest extends GuiTest {

	/** A window whose default server is unreachable and whose local server runs on port. */
	Path startWithLocalServer(int port) throws Exception {
		Path license = licenseFile("source", "license.txt", LocalServerTest.KEY_FILE);
		// The default server is this host on an unused port, so it is unreachable. Waiting for
		// that result, then for the Using message, ensures the local server on port is the one in
		// use.
		gui = Gui.start(false, "tessy", "server=" + InetAddress.getLocalHost().getHostName(), "server_port=" + Gui.freePort(),
				"local_port=" + port, "start_method=2", "license_file=" + license);
		gui.waitForText("is *not* reachable.\n");
		gui.choose("Server", "Start Local Server");
		gui.waitForText("* Using localhost on port " + port + " as license server.\n");
		return license;
	}

	@Test
	public void checkOutIsRefusedByTheServerInUse() throws Exception {
		startWithLocalServer(Gui.freePort());
		Gui.waitFor("check out offered", () -> gui.action("License", "Check Out...").isEnabled());
		// Cancel in the dialog aborts the request before any file dialog opens.
		Gui.onDialog("Check Out", shell -> Gui.click(Gui.button(shell, "Cancel")));
		gui.choose("License", "Check Out...");
		gui.waitForText("* Requesting license key from localhost ... aborted.\n");

		Path key = Gui.WORK.resolve("checked-out.txt");
		Files.deleteIfExists(key);
		boolean[] ok = new boolean[1];
		String[] hostId = new String[1];
		Gui.onDialog("Check Out", shell -> {
			// Records the prefilled host id, then checks that OK is disabled while the field is
			// empty.
			hostId[0] = Gui.field(shell, 0).getText();
			Gui.field(shell, 0).setText("");
			ok[0] = Gui.button(shell, "OK").isEnabled();
			Gui.field(shell, 0).setText("0123456789AB");
			Gui.find(shell, Spinner.class, 0).setSelection(30);
			Gui.click(Gui.button(shell, "OK"));
		});
		Gui.onNativeDialog("Save License File", "ctrl+a", key.toString());
		gui.choose("License", "Check Out...");
		assertEquals(LicenseHelper.getHostId(), hostId[0]);
		assertFalse("OK without registration information", ok[0]);
		// The server refuses the check out, and the file named in the save dialog stays empty.
		gui.waitForText("Check out refused: this license server grants no license.\r\n");
		assertEquals("no key is written", "", Gui.read(key));

		// OK with the dialog's defaults. The save dialog names the existing file and the untitled
		// message box is answered with Return. Escape then closes a second save dialog, which ends
		// in the aborted message.
		Gui.onDialog("Check Out", shell -> Gui.click(Gui.button(shell, "OK")));
		Gui.onNativeDialog("Save License File", "ctrl+a", key.toString());
		Gui.onNativeDialog("", "Return", null);
		Gui.onNativeDialog("Save License File", "Escape", null);
		gui.choose("License", "Check Out...");
		gui.waitForText("* Checkout operation aborted.\n");
	}

	@Test
	public void checkShowsWhatTheServerFindsInTheLicenseFile() throws Exception {
		Path license = licenseFile("source", "license.txt", LocalServerTest.KEY_FILE);
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort(), "license_file=" + license);
		gui.choose("Server", "Check");
		// 2 lines and 15 characters agree with the ten letters and five letters on KEY_FILE's
		// second and third lines.
		gui.waitForText("* Environment is OK.\n"
				+ "Header: ===== Acmesoft License Key =====\n"
				+ "Temporary License for ALL valid until Monday\n"
				+ "License key: 2 line(s), 15 characters.\n"
				+ "The license key is not accepted by this license server.\n");
	}

	@Test
	public void migrateSavesTheServersInformation() throws Exception {
		int port = Gui.freePort();
		Path license = startWithLocalServer(port);
		Path saved = Gui.WORK.resolve("migration.txt");
		Files.deleteIfExists(saved);
		Gui.onDialog("Migrate License", shell -> {
			// The dialog proposes port 10000, not the local server's port, so the port is
			// replaced.
			assertEquals("10000", Gui.field(shell, 0).getText());
			Gui.field(shell, 0).setText(Integer.toString(port));
			Gui.click(Gui.button(shell, "OK"));
		});
		Gui.onNativeDialog("", "ctrl+a", saved.toString());
		gui.choose("License", "Migrate License");
		// Host id, port, license path and the license file's content, shown in the window and
		// written to saved.
		String information = "Host id: " + LicenseHelper.getHostId() + "\nPort: " + port + "\nLicense file: " + license + "\n"
				+ LocalServerTest.KEY_FILE;
		gui.waitForText("Querying license migration information from server at port `" + port + "`\n\n" + information);
		assertEquals(information, Gui.read(saved));

		// Nothing listens on this port, so the query ends in a refused connection.
		int closed = Gui.freePort();
		Gui.onDialog("Migrate License", shell -> {
			Gui.field(shell, 0).setText(Integer.toString(closed));
			Gui.click(Gui.button(shell, "OK"));
		});
		gui.choose("License", "Migrate License");
		gui.waitForText("** localhost:" + closed + ": Connection refused\n");
	}

	@Test
	public void loggingAppendsRequestsUntilStopped() throws Exception {
		startWithLocalServer(Gui.freePort());
		Path log = Gui.WORK.resolve("server.log");
		Files.deleteIfExists(log);
		Gui.onNativeDialog("Select Log File", "ctrl+a", log.toString());
		gui.choose("Server", "Start Logging");
		gui.choose("License", "Info");
		gui.waitForText("Log file: " + log + "\r\n");
		assertTrue(Gui.read(log), Gui.read(log).contains("> INFO\n< License server running as application\n"));

		gui.choose("Server", "Stop Logging");
		// Size taken after the stop; the Info that follows must not grow the log.
		long size = Files.size(log);
		gui.choose("Messages", "Clear Window");
		gui.choose("License", "Info");
		gui.waitForText("Log file: off\r\n");
		assertEquals(size, Files.size(log));
	}
}
