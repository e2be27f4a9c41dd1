/*
 * Starts the license manager through the Gui helper and checks what it shows: the window title,
 * four menus and a non-empty toolbar, the startup messages about the local server and the
 * configured server port, a disabled Check Out action, and that no messages appear while the
 * Request dialog is open.
 */
package com.obbebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class StartTest extends GuiTest {

	@Test
	public void startReportsLocalAndDefaultServer() throws Exception {
		// The same port is passed as server_port and later expected in the checking message.
		int port = Gui.freePort();
		gui = Gui.start(false, "tessy", "server_port=" + port, "local_port=" + Gui.freePort());
		Shell shell = gui.window.getShell();
		assertEquals("License Manager", shell.getText());
		assertEquals(4, shell.getMenuBar().getItemCount());
		assertTrue(gui.window.getToolBarManager().getItems().length > 0);
		gui.waitForText("** License server on localhost is *not* reachable.\n");
		String text = gui.text();
		assertTrue(text, text.startsWith("** Start method of local server is undefined."));
		assertTrue(text, text.contains("* A local license server is *not* running.\n"));
		assertTrue(text, text.contains("* Checking server localhost on port " + port + ". Please, wait ...\n"));
		assertFalse("nothing may be checked out", gui.action("License", "Check Out...").isEnabled());
	}

	@Test
	public void requestLicenseHoldsMessagesBackThenConfigures() throws Exception {
		// Slot 0 gets the dialog's first field, slot 1 the message text seen while the dialog
		// stays open; an array lets the lambda hand both out.
		String[] seen = new String[2];
		Gui.onDialog("Request", shell -> {
			seen[0] = Gui.field(shell, 0).getText();
			// the updater's first passes, which probe the configured server, run while it is open
			long end = System.currentTimeMillis() + 1500;
			Gui.waitFor("the updater's first passes", () -> System.currentTimeMillis() > end);
			seen[1] = gui.text();
			Gui.click(Gui.button(shell, "Done"));
		});
		Gui.onDialog("Configure", shell -> Gui.click(Gui.button(shell, "Cancel")));
		gui = Gui.start(true, "tessy", "server_port=" + Gui.freePort());
		Gui.awaitAnswers();
		assertTrue(seen[0], seen[0].endsWith("-007-07"));
		assertEquals("no messages while the request dialog is open", "", seen[1]);
	}
}
