package com.obbebex.licensemanager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;

/** A test that starts the license manager; its window is closed and its servers stopped after it. */
public abstract class GuiTest {

	protected Gui gui;

	@After
	public void closeWindow() throws Exception {
		// gui stays null when a test fails before the window starts; the servers are stopped
		// either way.
		if (gui != null) gui.close();
		Gui.stopServers();
	}

	/** A license file of the given name and content in a folder of its own. */
	static Path licenseFile(String folder, String name, String content) throws Exception {
		Path file = Files.createDirectories(Gui.WORK.resolve(folder)).resolve(name);
		Files.write(file, content.getBytes());
		return file;
	}
}
