/*
 * Starts, stops and observes local license servers, either through the Server menu or as flsd.exe
 * processes launched by server, and checks that the window's menus and messages follow.
 * waitForStates polls the four Server items that change with the running state. In the user
 * configuration, start_method=1 leads to a service start and 2 to an application start, as the
 * awaited messages show.
 */
package com.obbebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.licensemanager.helper.LicenseHelper;

import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.Test;

public class LocalServerTest extends GuiTest {

	/**
	 * License file content shared with ServerToolsTest.
	 */
	static final String KEY_FILE = "===== Acmesoft License Key =====\nABCDEFGHIJ\nKLMNO--------------------------------\n"
			+ "Temporary License for ALL valid until Monday\n";

	/** The stand-in server started as from a shell. */
	static Process server(String mode, int port, Path licenseFile) throws Exception {
		// mode becomes --application or --service, which is the start method reported back by the
		// checks.
		Process server = new ProcessBuilder(Gui.STAGE.resolve("fls/bin/flsd.exe").toString(), "--" + mode,
				"--port", Integer.toString(port), "--file", licenseFile.toString()).inheritIO().start();
		// checkServer returns 0 when nothing answers, so the process is returned only once it
		// serves on port.
		Gui.waitFor("the server on port " + port, () -> LicenseHelper.checkServer("localhost", port) != 0);
		return server;
	}

	void waitForStates(boolean running) {
		// Start and Configure are enabled only while no local server runs, Stop and Start Logging
		// only while one does. All four must agree before the wait ends.
		Gui.waitFor("the menus of a server that runs: " + running, () ->
				gui.action("Server", "Start Local Server").isEnabled() != running
				&& gui.action("Server", "Stop Local Server").isEnabled() == running
				&& gui.action("Server", "Start Logging").isEnabled() == running
				&& gui.action("Server", "Configure...").isEnabled() != running);
	}

	@Test
	public void startInfoAndStopAsApplication() throws Exception {
		int port = Gui.freePort();
		Path license = licenseFile("source", "license.txt", KEY_FILE);
		// The default and local server share port, so starting locally makes it the server in use.
		gui = Gui.start(false, "tessy", "server_port=" + port, "start_method=2", "license_file=" + license);
		waitForStates(false);
		gui.choose("Server", "Start Local Server");
		gui.waitForText("* A local license server is running as application.\n"
				+ "* Using localhost on port " + port + " as license server.\n");
		waitForStates(true);
		gui.choose("License", "Info");
		// The Info answer ends its lines with CRLF, unlike the window's own messages.
		gui.waitForText("License server running as application\r\nPort: " + port + "\r\nLicense file: " + license + "\r\n");

		// Cleared so that the not-running message awaited next can only come from the stop.
		gui.choose("Messages", "Clear Window");
		gui.choose("Server", "Stop Local Server");
		gui.waitForText("* A local license server is *not* running.\n");
		waitForStates(false);
		assertEquals(0, LicenseHelper.checkServer("localhost", port));
	}

	@Test
	public void serviceStartsOnlyOnceRegistered() throws Exception {
		int port = Gui.freePort();
		Path license = licenseFile("source", "test-license.txt", KEY_FILE);
		// With start_method=1 and no registered service, starting fails until configure below
		// registers the service.
		gui = Gui.start(false, "tessy", "server_port=" + port, "local_port=" + port, "start_method=1");
		waitForStates(false);
		gui.choose("Server", "Start Local Server");
		gui.waitForText("** The license server service is not registered.\n");

		ConfigureTest.configure(gui, "as Service", port, license.toString());
		gui.choose("Server", "Start Local Server");
		gui.waitForText("* A local license server is running as service.\n");
		waitForStates(true);
		assertEquals(LicenseHelper.SERVER_AS_SERVICE, LicenseHelper.checkServer("localhost", port));
		gui.choose("Server", "Stop Local Server");
		waitForStates(false);
	}

	@Test
	public void serverStartedAndStoppedOutsideIsNoticed() throws Exception {
		String host = InetAddress.getLocalHost().getHostName();
		int port = Gui.freePort();
		// server names this machine by host name on an unused port, so it is unreachable. The
		// outside server listens on local_port, where the window notices it without any menu
		// choice.
		gui = Gui.start(false, "tessy", "server=" + host, "server_port=" + Gui.freePort(), "local_port=" + port, "start_method=2");
		waitForStates(false);
		Process server = server("application", port, licenseFile("source", "license.txt", KEY_FILE));
		gui.waitForText("* A local license server is running as application.\n");
		waitForStates(true);
		// Cleared so both awaited messages come from the server's end. Once the local server in
		// use is gone, the configured server is probed again.
		gui.choose("Messages", "Clear Window");
		server.destroy();
		gui.waitForText("* A local license server is *not* running.\n");
		// the server in use is gone: the configured server is probed again
		gui.waitForText("** License server on " + host + " is *not* reachable.\n");
		waitForStates(false);
	}

	@Test
	public void configureWithAutostartRestartsTheServer() throws Exception {
		int configured = Gui.freePort();
		int port = Gui.freePort();
		Path license = licenseFile("source", "test-auto.txt", KEY_FILE);
		// the default server is another machine's, so its check leaves the local port alone
		gui = Gui.start(false, "tessy", "server=" + InetAddress.getLocalHost().getHostName(), "server_port=" + configured,
				"local_port=" + configured, "start_method=2");
		gui.waitForText("is *not* reachable.\n");
		Process outside = server("application", port, license);
		// Autostart is ticked from its unset state. Saving while a server runs on port restarts
		// it, which stops the outside process and starts one as application.
		ConfigureTest.configure(gui, "as Application", port, license.toString(), "Autostart");
		gui.waitForText("* Restarting local license server. Please, wait...\n");
		Gui.waitFor("the outside server to stop", () -> !outside.isAlive());
		Gui.waitFor("the restarted server", () -> LicenseHelper.checkServer("localhost", port) == LicenseHelper.SERVER_AS_APPLICATION);
		assertTrue(LicenseHelper.checkAutostart());
		waitForStates(true);
	}

	@Test
	public void infoShowsTheErrorOnceTheServerIsGone() throws Exception {
		String host = InetAddress.getLocalHost().getHostName();
		int port = Gui.freePort();
		gui = Gui.start(false, "tessy", "server=" + host, "server_port=" + port, "local_port=" + Gui.freePort());
		Process server = server("service", port, licenseFile("source", "license.txt", KEY_FILE));
		// OK with the stored values probes the configured server again; the outside service runs
		// on server_port.
		Gui.onDialog("Server", shell -> Gui.click(Gui.button(shell, "OK")));
		gui.choose("License", "Server...");
		gui.waitForText("* License server on " + host + " is running as service.\n"
				+ "* Using " + host + " on port " + port + " as license server.\n");
		server.destroy();
		// Waiting for the process to exit ensures the port is closed before Info asks.
		server.waitFor();
		gui.choose("License", "Info");
		gui.waitForText("** " + host + ": Connection refused\n");
	}

	@Test
	public void serverDialogSwitchesToARunningServer() throws Exception {
		int port = Gui.freePort();
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort());
		gui.waitForText("is *not* reachable.\n");
		// The server starts after the start-up check has failed, so only the dialog's check can
		// find it.
		server("application", port, licenseFile("source", "license.txt", KEY_FILE));
		Gui.onDialog("Server", shell -> {
			Gui.field(shell, 1).setText(Integer.toString(port));
			Gui.click(Gui.button(shell, "OK"));
		});
		gui.choose("License", "Server...");
		gui.waitForText("* License server on localhost is running as application.\n");
		gui.waitForText("* Using localhost on port " + port + " as license server.\n");
		// Check Out is offered once a running server is in use.
		assertTrue(gui.action("License", "Check Out...").isEnabled());
		assertFalse(gui.text().contains("not valid"));
	}
}
