package com.obbebex.licensemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegistryTest extends GuiTest {

	@Test
	public void checkAndMigrateReportMissingProgramsAndRegistryKey() throws Exception {
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort(),
				"license_file=" + licenseFile("source", "license.txt", "KEY"));
		Gui.registry("SOFTWARE\\Obbebex\\FLS_4.0\\Path=" + Gui.WORK.resolve("nowhere/fls"));
		gui.choose("Server", "Check");
		gui.waitForText("** '" + Gui.WORK.resolve("nowhere/fls\\bin\\flsd.exe") + "' does not exist.\n");
		gui.choose("License", "Migrate License");
		gui.waitForText("** '" + Gui.WORK.resolve("nowhere/migratekey.exe") + "' does not exist.\n");

		Gui.registry("SOFTWARE\\Obbebex\\DistributorID=dword:7");
		gui.choose("Messages", "Clear Window");
		gui.choose("Server", "Check");
		gui.choose("License", "Migrate License");
		assertEquals("** No such file or directory\n** No such file or directory\n", gui.text());
	}
}
