package com.obbebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Starts the license manager as Main does and drives it as a user would: menus, JFace dialogs
 * answered from Display.timerExec, native GTK dialogs answered with xdotool. One Display serves
 * the whole test run; every wait is bounded.
 */
final class Gui {

	static final Display DISPLAY = Display.getDefault();
	static final Path STAGE = Paths.get(System.getProperty("stage"));
	static final Path REGISTRY = Paths.get(System.getenv("FLS_REGISTRY"));
	/**
	 * The directory of the registry file, which also receives the fallback license copy.
	 */
	static final Path WORK = REGISTRY.getParent();
	/**
	 * Posted every 50 ms by waitFor so that DISPLAY.sleep returns and the condition is checked
	 * again.
	 */
	private static final Runnable WAKE = () -> { };
	/**
	 * Pending answers in the order they were registered: an Object[] state for each JFace dialog
	 * and a Future for each native one.
	 */
	private static final List<Object> answers = new ArrayList<>();
	/**
	 * A single thread, so native answers run strictly one after another.
	 */
	private static final ExecutorService NATIVE = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "xdotool");
		thread.setDaemon(true);
		return thread;
	});

	final LicenseManager window;
	private final Thread updater;

	private Gui(LicenseManager window, Thread updater) {
		this.window = window;
		this.updater = updater;
	}

	/**
	 * Starts the program afresh: the staged registry, a user configuration of the given
	 * key=value lines, read by the library as at the program's start, and a new main window.
	 */
	static Gui start(boolean requestLicense, String product, String... settings) throws Exception {
		Files.createDirectories(WORK);
		// Resets the registry file to the staged one before each test.
		Files.copy(STAGE.resolve("registry"), REGISTRY, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.write(Paths.get(System.getenv("FLS_CONFIG")), List.of(settings));
		try (java.util.stream.Stream<Path> copies = Files.list(STAGE.resolve("fls/bin"))) {
			// Removes license copies left by earlier tests. Only names starting with test- are
			// touched.
			for (Path copy : (Iterable<Path>) copies.filter(f -> f.getFileName().toString().startsWith("test-"))::iterator) Files.delete(copy);
		}
		return restart(requestLicense, product);
	}

	/** Starts the program again with the settings that the last one saved. */
	static Gui restart(boolean requestLicense, String product) throws Exception {
		attach();
		// The updater is taken as the first thread that open started and that is still running. It
		// is null if there is none.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		LicenseManager window = new LicenseManager(null, requestLicense, product);
		window.setBlockOnOpen(false);
		window.open();
		Set<Thread> after = new HashSet<>(Thread.getAllStackTraces().keySet());
		after.removeAll(before);
		return new Gui(window, after.stream().filter(t -> t.getState() != Thread.State.TERMINATED).findFirst().orElse(null));
	}

	/** The library reads the user configuration when it is attached, at the program's start. */
	static void attach() throws Exception {
		// Calls LIC_Attach on the library's fInstance by reflection.
		Class<?> library = Class.forName("com.obbebex.licensemanager.helper.LicenseHelper$LicenseHelperDLL");
		Method attach = library.getMethod("LIC_Attach");
		attach.setAccessible(true);
		Field instance = library.getField("fInstance");
		instance.setAccessible(true);
		attach.invoke(instance.get(null));
	}

	/**
	 * Closes the window and ends its updater, which in the program ends with the Display. What the
	 * updater had posted still runs, as at the Display's disposal; a message it would show in the
	 * closed window is lost.
	 */
	void close() throws InterruptedException {
		// getShell is null once the window has been closed.
		if (window.getShell() != null) window.close();
		if (updater != null) {
			updater.interrupt();
			updater.join(5000);
		}
		// Dispatches until the queue is empty. Errors from posted work that touches disposed
		// widgets are swallowed, and any others are rethrown.
		while (true) {
			try {
				if (!DISPLAY.readAndDispatch()) break;
			} catch (SWTException e) {
				if (e.code != SWT.ERROR_WIDGET_DISPOSED && !(e.throwable instanceof SWTException)) throw e;
			}
		}
	}

	/** Replaces the registry's values with the given lines. */
	static void registry(String... lines) throws IOException {
		Files.write(REGISTRY, List.of(lines));
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a port. It is released on return, so another process may
		// take it before the test uses it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	String text() {
		// The first StyledText of the main window holds the message output.
		return find(window.getShell(), StyledText.class, 0).getText();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Fails after 20 s. Events are dispatched while waiting, so timers and dialogs keep
		// running.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			DISPLAY.timerExec(50, WAKE);
			if (!DISPLAY.readAndDispatch()) DISPLAY.sleep();
		}
	}

	void waitForText(String content) {
		// The failure message shows the text as it was when the wait began.
		waitFor("'" + content + "' in:\n" + text(), () -> text().contains(content));
	}

	IAction action(String menu, String label) {
		for (IContributionItem item : window.getMenuBarManager().getItems()) {
			// Mnemonic markers are stripped before comparing, so "&Server" matches "Server".
			if (item instanceof MenuManager && ((MenuManager) item).getMenuText().replace("&", "").equals(menu)) {
				for (IContributionItem entry : ((MenuManager) item).getItems()) {
					if (entry instanceof ActionContributionItem
							&& ((ActionContributionItem) entry).getAction().getText().replace("&", "").equals(label)) {
						return ((ActionContributionItem) entry).getAction();
					}
				}
			}
		}
		throw new AssertionError("no menu item " + menu + " > " + label);
	}

	/** Chooses the menu item, which must be enabled, and waits for the answers given to its dialogs. */
	void choose(String menu, String label) throws Exception {
		IAction action = action(menu, label);
		assertTrue(label + " is enabled", action.isEnabled());
		// run returns only after the dialogs it opens have closed. The registered timers answer
		// them in the meantime.
		action.run();
		awaitAnswers();
	}

	/** Answers the JFace dialog titled title once it opens. */
	static void onDialog(String title, Consumer<Shell> answer) {
		Object[] state = { null };
		answers.add(state);
		// Looks for the dialog every 100 ms for up to 15 s.
		long end = System.currentTimeMillis() + 15000;
		DISPLAY.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : DISPLAY.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						try {
							answer.accept(shell);
							state[0] = "done";
						} catch (Throwable t) {
							state[0] = t;
							// Closing the dialog lets the blocked run return, so the failure
							// reaches awaitAnswers.
							shell.close();
						}
						return;
					}
				}
				if (System.currentTimeMillis() < end) DISPLAY.timerExec(100, this);
				else state[0] = new AssertionError("dialog '" + title + "' did not open");
			}
		});
	}

	/**
	 * Answers the native GTK dialog titled title (GTK shows a message box's title in the dialog,
	 * not on the window, so that is "") with xdotool: the keys, then, unless it is null, the text
	 * typed and Return. Answers are given one after the other, each once its dialog has closed.
	 */
	static void onNativeDialog(String title, String keys, String text) {
		// $1 is the title, $2 the keys, $3 the text and $4 this process's id. The script looks for
		// up to about 15 s for a visible window of this process, skipping 1x1 windows. It then
		// waits up to about 10 s for the window to close, and exits 0 only when it has closed.
		String script = "for i in $(seq 150); do\n"
				+ "  for w in $(xdotool search --onlyvisible --name ''); do\n"
				+ "    [ \"$(xdotool getwindowpid $w 2>/dev/null)\" = $4 ] || continue\n"
				+ "    xdotool getwindowgeometry $w | grep -q 'Geometry: 1x1$' && continue\n"
				+ "    [ \"$(xdotool getwindowname $w | sed 's/ *$//')\" = \"$1\" ] && id=$w\n"
				+ "  done\n"
				+ "  [ -n \"$id\" ] && break; sleep 0.1\n"
				+ "done\n"
				+ "[ -n \"$id\" ] || exit 1\n"
				+ "xdotool windowfocus --sync $id; sleep 0.5\n"
				+ "[ -z \"$2\" ] || xdotool key --delay 100 $2\n"
				+ "[ -z \"$3\" ] || { xdotool type --delay 20 \"$3\"; sleep 0.3; xdotool key Return; }\n"
				+ "for i in $(seq 100); do xdotool search --onlyvisible --name '' | grep -qx $id || exit 0; sleep 0.1; done\n"
				+ "exit 1\n";
		// "xdotool" becomes $0 of the script. A null text is passed as "", so nothing is typed.
		String[] command = { "bash", "-c", script, "xdotool", title, keys, text == null ? "" : text,
				Long.toString(ProcessHandle.current().pid()) };
		answers.add(NATIVE.submit(() -> new ProcessBuilder(command).inheritIO().start().waitFor()));
	}

	static void awaitAnswers() throws Exception {
		try {
			for (Object answer : answers) {
				if (answer instanceof Future) {
					Future<?> done = (Future<?>) answer;
					waitFor("xdotool", done::isDone);
					assertEquals("xdotool's answer", 0, done.get());
				} else {
					Object[] state = (Object[]) answer;
					waitFor("a dialog's answer", () -> state[0] != null);
					if (state[0] instanceof Throwable) throw new AssertionError((Throwable) state[0]);
				}
			}
		} finally {
			// Cleared even on failure, so the next test does not wait on stale answers.
			answers.clear();
		}
	}

	static <T extends Control> List<T> all(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(root, type, found);
		return found;
	}

	static <T extends Control> T find(Control root, Class<T> type, int index) {
		List<T> found = all(root, type);
		if (index >= found.size()) throw new AssertionError("no " + type.getSimpleName() + " #" + index);
		return found.get(index);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> void collect(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) found.add((T) control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) collect(child, type, found);
		}
	}

	static Text field(Shell shell, int index) {
		return find(shell, Text.class, index);
	}

	static Button button(Shell shell, String label) {
		for (Button button : all(shell, Button.class)) {
			if (button.getText().equals(label)) return button;
		}
		throw new AssertionError("no button " + label);
	}

	/** Clicks the button; a radio button takes the selection from the others of its group. */
	static void click(Button button) {
		// setSelection does not clear the other radio buttons, so the group is set by hand before
		// the listeners are told.
		if ((button.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : button.getParent().getChildren()) {
				if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) ((Button) sibling).setSelection(false);
			}
			button.setSelection(true);
		} else if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		// A programmatic selection fires no event, so the listeners are notified explicitly.
		button.notifyListeners(SWT.Selection, new Event());
	}

	static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file));
	}

	/** Stops the stand-in servers that a test left running. */
	static void stopServers() {
		// Each matching process is asked to stop and is awaited for up to 5 s. A timeout is
		// ignored.
		ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().orElse("").contains("flsd.exe --"))
				.forEach(p -> {
					p.destroy();
					p.onExit().orTimeout(5, TimeUnit.SECONDS).exceptionally(e -> null).join();
				});
	}
}
