/*
 * Drives the Server > Configure dialog through Gui and checks what each choice leaves behind. The
 * checks cover the license file copied under the staged fls/bin or into WORK, the FLSD_30 values
 * in the registry file, the service and autostart state read back through LicenseHelper, and the
 * main window's messages. Each test begins with Gui.start, which resets the registry and user
 * configuration and deletes test- copies in fls/bin, so tests share no saved state. configure
 * queues its answer before choosing the menu item, because the modal dialog returns only once it
 * has been answered.
 */
package com.obbebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.licensemanager.helper.LicenseHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class ConfigureTest extends GuiTest {

	/**
	 * Key under which service mode stores FLSD_30_PORT and FLSD_30_FILE. The registry file holds
	 * one key=value per line, so a match is this prefix, the name, the value and a newline.
	 */
	static final String ENVIRONMENT = "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\\";

	/** Server > Configure... with the start method ("as Service" or "as Application"), port and file. */
	static void configure(Gui gui, String method, int port, String file, String... ticks) throws Exception {
		// The answer must be queued before gui.choose runs the action, which then waits for it.
		// The method radio button goes first, then the port and file in the first and second text
		// fields. Each tick is clicked once, and Gui.click toggles a check box rather than setting
		// it.
		Gui.onDialog("Configure", shell -> {
			Gui.click(Gui.button(shell, method));
			Gui.field(shell, 0).setText(Integer.toString(port));
			Gui.field(shell, 1).setText(file);
			for (String tick : ticks) Gui.click(Gui.button(shell, tick));
			Gui.click(Gui.button(shell, "OK"));
		});
		gui.choose("Server", "Configure...");
	}

	@Test
	public void applicationSettingsAreSavedForTheNextStart() throws Exception {
		Path source = licenseFile("source", "test-app.txt", "KEY A");
		// The copy is saved under the source's file name in the staged fls/bin, not in the source
		// folder.
		Path copy = Gui.STAGE.resolve("fls/bin/test-app.txt");
		int port = Gui.freePort();
		// the start-up check of the default server on localhost takes its port as the local one
		gui = Gui.start(false, "tessy", "server_port=" + port);
		configure(gui, "as Application", port, source.toString());
		gui.waitForText("* Saving license file to '" + copy + "'.\n");
		assertEquals("KEY A", Gui.read(copy));
		// Start Local Server is enabled only once the saved start method is in effect; waitFor
		// polls it while it dispatches events.
		Gui.waitFor("start offered", () -> gui.action("Server", "Start Local Server").isEnabled());
		gui.close();

		// restart, not start, so the registry, the user configuration and the fls/bin copy written
		// above survive and are read again when the library is attached.
		gui = Gui.restart(false, "tessy");
		// Filled on the UI thread by the dialog's answer and read only after choose has awaited
		// it; Cancel leaves the saved settings as they were.
		Object[] shown = new Object[4];
		Gui.onDialog("Configure", (Shell shell) -> {
			shown[0] = Gui.field(shell, 0).getText();
			shown[1] = Gui.field(shell, 1).getText();
			shown[2] = Gui.button(shell, "as Application").getSelection();
			shown[3] = Gui.button(shell, "Autostart").getSelection();
			Gui.click(Gui.button(shell, "Cancel"));
		});
		gui.choose("Server", "Configure...");
		assertEquals(Integer.toString(port), shown[0]);
		// The copy, not the source, was stored as the license file.
		assertEquals(copy.toString(), shown[1]);
		assertEquals(true, shown[2]);
		assertEquals(false, shown[3]);
		assertFalse(gui.text().contains("Start method of local server is undefined"));
	}

	@Test
	public void serviceSetsRegistryEnvironmentAndApplicationRemovesIt() throws Exception {
		Path source = licenseFile("source", "test-service.txt", "KEY S");
		Path copy = Gui.STAGE.resolve("fls/bin/test-service.txt");
		int port = Gui.freePort();
		// The default server's port differs from port here, so the start-up check does not take
		// port as the local one.
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort());
		configure(gui, "as Service", port, source.toString());
		// Service mode writes the port and the copy's path into the registry file.
		String registry = Gui.read(Gui.REGISTRY);
		assertTrue(registry, registry.contains(ENVIRONMENT + "FLSD_30_PORT=" + port + "\n"));
		assertTrue(registry, registry.contains(ENVIRONMENT + "FLSD_30_FILE=" + copy + "\n"));
		assertTrue(LicenseHelper.checkService());
		assertFalse(LicenseHelper.checkAutostart());

		// Switching to application removes the FLSD_30 values, but the service stays registered
		// until Remove Service from Registry is ticked below.
		configure(gui, "as Application", port, copy.toString());
		gui.waitForText("* Using license file '" + copy + "'.\n");
		assertFalse(Gui.read(Gui.REGISTRY).contains("FLSD_30"));
		assertTrue("the service stays registered", LicenseHelper.checkService());

		configure(gui, "as Application", port, copy.toString(), "Remove Service from Registry");
		assertFalse("the service is removed", LicenseHelper.checkService());
	}

	@Test
	public void existingCopyIsReplacedOnlyWhenConfirmed() throws Exception {
		Path source = licenseFile("source", "test-replace.txt", "NEW");
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort());
		// Written after Gui.start, which deletes test- files in fls/bin, so an OLD copy exists
		// when the dialog copies the source.
		Path copy = Files.write(Gui.STAGE.resolve("fls/bin/test-replace.txt"), "OLD".getBytes());
		// The replace question is a native message box, queued before configure's answer. A plain
		// Return ends in the cancel message and keeps OLD.
		Gui.onNativeDialog("", "Return", null);
		configure(gui, "as Application", Gui.freePort(), source.toString());
		gui.waitForText("* Installing license file was canceled.\n");
		assertEquals("OLD", Gui.read(copy));

		// Right then Return picks the other button, and the copy is replaced.
		Gui.onNativeDialog("", "Right Return", null);
		configure(gui, "as Application", Gui.freePort(), source.toString());
		gui.waitForText("* Saving license file to '" + copy + "'.\n");
		assertEquals("NEW", Gui.read(copy));
	}

	@Test
	public void licenseGoesBesideUserConfigurationWhereInstallCannotBeWritten() throws Exception {
		Path source = licenseFile("source", "test-fallback.txt", "KEY F");
		// Gui.start only clears fls/bin, so a fallback copy left by an earlier run is removed
		// here.
		Files.deleteIfExists(Gui.WORK.resolve("test-fallback.txt"));
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort());
		// The install path now names a missing folder, so the copy goes to WORK and that path
		// becomes the license file.
		Gui.registry("SOFTWARE\\Obbebex\\FLS_4.0\\Path=" + Gui.WORK.resolve("missing"));
		configure(gui, "as Application", Gui.freePort(), source.toString());
		gui.waitForText("* Saving license file to '" + Gui.WORK.resolve("test-fallback.txt") + "'.\n");
		assertEquals(Gui.WORK.resolve("test-fallback.txt").toString(), LicenseHelper.getLicenseFile());
	}

	@Test
	public void emptyOrMissingLicenseFileIsReportedAndNothingSaved() throws Exception {
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort());
		configure(gui, "as Application", Gui.freePort(), "");
		gui.waitForText("** Missing configuration file name.\n");
		Path missing = Gui.WORK.resolve("no-such-license.txt");
		configure(gui, "as Application", Gui.freePort(), missing.toString());
		gui.waitForText("** " + missing + ": File not found.\n");
		// Start method 0 shows that neither failed attempt saved a setting.
		assertEquals(0, LicenseHelper.getStartMethod());
	}
}
