/*
 * Checks two window actions: Clear Window empties the message text, and the About dialog shows a
 * logo image and text starting with the product name and version.
 */
package com.obbebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.swt.widgets.Label;
import org.junit.Test;

public class WindowTest extends GuiTest {

	@Test
	public void clearWindowEmptiesTheMessages() throws Exception {
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort());
		// Waiting for startup output first means Clear Window has text to remove.
		gui.waitForText("is *not* reachable.\n");
		gui.choose("Messages", "Clear Window");
		assertEquals("", gui.text());
	}

	@Test
	public void aboutShowsLogoAndText() throws Exception {
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort());
		String[] text = new String[1];
		Gui.onDialog("About License Manager", shell -> {
			List<Label> labels = Gui.all(shell, Label.class);
			// The logo and text are read as the dialog's last two labels.
			assertNotNull("logo", labels.get(labels.size() - 2).getImage());
			text[0] = labels.get(labels.size() - 1).getText();
			Gui.click(Gui.button(shell, "OK"));
		});
		gui.choose("Help", "About");
		assertTrue(text[0], text[0].startsWith("Examplesoft License Manager\n\nVersion 8.0"));
	}
}
