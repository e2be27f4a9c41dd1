/*
 * Drives the License menu: the Server dialog's input checks, the report on a server that refuses
 * or answers another protocol, the Request dialog's key and its online form, and Exit. Dialogs are
 * answered through Gui.onDialog, queued before gui.choose. Outcomes are read from the window's
 * message text.
 */
package com.obbebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbebex.licensemanager.helper.LicenseHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.Test;

public class LicenseMenuTest extends GuiTest {

	@Test
	public void serverDialogValidatesAndReportsUnreachableServer() throws Exception {
		// Both ports come from freePort, whose socket is closed again, so nothing listens on
		// either and a connection is refused.
		int stored = Gui.freePort();
		int chosen = Gui.freePort();
		gui = Gui.start(false, "tessy", "server=licenses.example", "server_port=" + stored);
		// Waiting for the start-up check's result keeps its messages apart from those of the
		// dialog's own check.
		gui.waitForText("is *not* reachable.\n");
		// OK's enabled state after each edit: first a non-numeric port, then an empty address,
		// then both valid.
		boolean[] ok = new boolean[3];
		Gui.onDialog("Server", shell -> {
			assertEquals("licenses.example", Gui.field(shell, 0).getText());
			assertEquals(Integer.toString(stored), Gui.field(shell, 1).getText());
			Gui.field(shell, 0).setText("localhost");
			Gui.field(shell, 1).setText("10x");
			ok[0] = Gui.button(shell, "OK").isEnabled();
			Gui.field(shell, 1).setText(Integer.toString(chosen));
			Gui.field(shell, 0).setText("");
			ok[1] = Gui.button(shell, "OK").isEnabled();
			Gui.field(shell, 0).setText("localhost");
			ok[2] = Gui.button(shell, "OK").isEnabled();
			Gui.click(Gui.button(shell, "OK"));
		});
		gui.choose("License", "Server...");
		assertFalse("OK with a non-numeric port", ok[0]);
		assertFalse("OK with an empty address", ok[1]);
		assertTrue("OK with address and port", ok[2]);
		// The dialog's OK checks the chosen server at once and reports the refusal in these three
		// lines.
		gui.waitForText("* Checking server localhost on port " + chosen + ". Please, wait ...\n"
				+ "** localhost:" + chosen + ": Connection refused\n"
				+ "** License server on localhost is *not* reachable.\n");
	}

	@Test
	public void serverThatAnswersAnotherProtocolIsNotValid() throws Exception {
		try (ServerSocket other = new ServerSocket(0)) {
			// Accepts one connection, reads at most 64 bytes of the check's request and replies
			// with an HTTP status line. Errors are ignored because the test judges only the
			// window's messages.
			Thread answering = new Thread(() -> {
				try (Socket client = other.accept(); InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
					in.read(new byte[64]);
					out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
				} catch (Exception e) {
					// the check reports what it got
				}
			});
			answering.start();
			gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort());
			Gui.onDialog("Server", shell -> {
				// Only the port field is changed; the address keeps localhost.
				Gui.field(shell, 1).setText(Integer.toString(other.getLocalPort()));
				Gui.click(Gui.button(shell, "OK"));
			});
			gui.choose("License", "Server...");
			gui.waitForText("** License server on localhost is not valid.\n");
			assertTrue(gui.text(), gui.text().contains("not a license server: 'HTTP/1.0 400 Bad Request'"));
			// Bounded join; the listening socket is closed at the end of the try block.
			answering.join(5000);
		}
	}

	@Test
	public void requestShowsRegistrationAndLaunchesOnlineForm() throws Exception {
		Path launched = Gui.WORK.resolve("launched");
		Files.deleteIfExists(launched);
		// A desktop entry whose command writes its URL argument into launched, made the default
		// handler for http links, so the browser launch can be observed as a file.
		Path applications = Files.createDirectories(Gui.WORK.resolve("xdg/data/applications"));
		Files.write(applications.resolve("browser.desktop"), List.of("[Desktop Entry]", "Type=Application", "Name=Browser",
				"Exec=sh -c 'echo \"$1\" > " + launched + "' sh %u", "MimeType=x-scheme-handler/http;"));
		Files.write(Files.createDirectories(Gui.WORK.resolve("xdg/config")).resolve("mimeapps.list"),
				List.of("[Default Applications]", "x-scheme-handler/http=browser.desktop"));
		// Expected prefix when getHostId returns nothing.
		String hostId = LicenseHelper.getHostId().isEmpty() ? "000000000000" : LicenseHelper.getHostId();
		gui = Gui.start(false, "mytool", "server_port=" + Gui.freePort());
		String[] key = new String[1];
		Gui.onDialog("Request", shell -> {
			key[0] = Gui.field(shell, 0).getText();
			Event enter = new Event();
			// A key press of carriage return on the first hyperlink opens the form as Enter would.
			enter.character = '\r';
			Gui.find(shell, Hyperlink.class, 0).notifyListeners(SWT.KeyDown, enter);
			Gui.click(Gui.button(shell, "Done"));
		});
		gui.choose("License", "Request...");
		assertEquals(hostId + "-007-07", key[0]);
		// The handler runs in its own process, so the file is waited for rather than checked at
		// once.
		Gui.waitFor("the browser", () -> Files.exists(launched));
		assertEquals("http://www.examplesoft.example/cgi-bin/mytool_key_form.cgi?setHostID=1;hostid=" + key[0] + "\n",
				Gui.read(launched));
	}

	@Test
	public void exitClosesTheWindow() throws Exception {
		gui = Gui.start(false, "tessy", "server_port=" + Gui.freePort());
		gui.choose("License", "Exit");
		// Closing disposes the shell, so getShell returns null.
		assertNull(gui.window.getShell());
	}
}
