/*
 * Checks what Server > Check and License > Migrate License report when the registry file lacks
 * usable entries. Also checks that RegistryHelper writes the license file value and reads it back.
 */
package com.obbebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.licensemanager.helper.RegistryHelper;

import org.junit.Test;

public class RegistryTest extends GuiTest {

	@Test
	public void checkAndMigrateReportMissingProgramsAndRegistryKey() throws Exception {
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort(),
				"license_file=" + licenseFile("source", "license.txt", "KEY"));
		// The install path names a missing folder. The expected messages place the server under
		// its bin folder and the migration tool in the folder above.
		Gui.registry("SOFTWARE\\Obbebex\\FLS_4.0\\Path=" + Gui.WORK.resolve("nowhere/fls"));
		gui.choose("Server", "Check");
		gui.waitForText("** '" + Gui.WORK.resolve("nowhere/fls\\bin\\flsd.exe") + "' does not exist.\n");
		gui.choose("License", "Migrate License");
		gui.waitForText("** '" + Gui.WORK.resolve("nowhere/migratekey.exe") + "' does not exist.\n");

		// Without a Path entry, each command reports only a missing file.
		Gui.registry("SOFTWARE\\Obbebex\\DistributorID=dword:7");
		gui.choose("Messages", "Clear Window");
		gui.choose("Server", "Check");
		gui.choose("License", "Migrate License");
		assertEquals("** No such file or directory\n** No such file or directory\n", gui.text());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void savedValueReadsBack() throws Exception {
		// Only a port value is present when setFLSDFile must report success.
		Gui.registry("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\\FLSD_30_PORT=10000");
		assertTrue(RegistryHelper.setFLSDFile("/licenses/license.txt"));
		assertEquals("/licenses/license.txt", RegistryHelper.getFLSDFile());
	}
}
