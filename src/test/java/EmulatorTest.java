import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TagTools in MicroEmulator's headless mode, on a memory card in a temporary folder, and
 * works it as its user does. One emulator per JVM: each test class runs in a JVM of its own.
 */
public abstract class EmulatorTest {

	/**
	 * Its upper-case .MP3 is listed as well. At 64000 bytes it plays four seconds.
	 */
	static final String LONG = "/c/music/rock/B, a name wider than the screen.MP3";

	static File card;
	static TagTools midlet;
	static BrowserScreen browser;

	@BeforeClass
	public static void start() throws Exception {
		File home = Files.createTempDirectory("tagtools").toFile();
		// The emulator's card folder under user.home. The files are put before start, so the first
		// listing holds them.
		card = new File(home, ".microemulator/filesystem");
		put("c/music/a.mp3", audio(16000));
		put("c/music/notes.txt", new byte[10]);
		put(LONG.substring(1), audio(64000));
		put("e/e.mp3", audio(400));
		// Set before Headless starts, so the emulator finds the card there.
		System.setProperty("user.home", home.getPath());
		Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "TagTools" });
		// Waits with no time limit.
		while (!(MIDletBridge.getCurrentMIDlet() instanceof TagTools)) {
			Thread.sleep(50);
		}
		midlet = (TagTools) MIDletBridge.getCurrentMIDlet();
		browser = (BrowserScreen) screen(BrowserScreen.class);
		waitIdle();
	}

	/** MPEG audio frame headers, no tags: at 128 kbit/s, 16000 bytes last a second. */
	static byte[] audio(int length) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i += 4) {
			System.arraycopy(new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64 }, 0, b, i, 4);
		}
		return b;
	}

	static File put(String path, byte[] data) throws IOException {
		File file = new File(card, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	static Object get(Object o, String field) throws Exception {
		// Searches superclasses too. A field no class declares ends in a NullPointerException.
		for (Class c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
	}

	static Vector entries() throws Exception {
		return (Vector) get(browser, "entries");
	}

	static String selected() throws Exception {
		return (String) entries().elementAt(((Integer) get(browser, "selectedIndex")).intValue());
	}

	/** Waits until the browser has been idle for a while (threads it starts set it busy). */
	static void waitIdle() throws Exception {
		// Three idle readings in a row, 100 ms apart, are needed.
		for (int idle = 0; idle < 3;) {
			Thread.sleep(100);
			idle = ((Boolean) get(browser, "busy")).booleanValue() ? 0 : idle + 1;
		}
	}

	static void key(int code) throws Exception {
		browser.handleKeyPress(code);
		waitIdle();
	}

	/** Moves the selection down to the entry. */
	static void select(String entry) throws Exception {
		for (int i = 0; !selected().equals(entry); i++) {
			// Gives up once there have been more presses than entries.
			if (i > entries().size()) {
				throw new AssertionError(entry + " not in " + entries());
			}
			browser.handleKeyPress(browser.getKeyCode(Canvas.DOWN));
		}
	}

	/** Opens the tag editor (key 7) on the entry. */
	static TagEditForm editTags(String entry) throws Exception {
		select(entry);
		key(Canvas.KEY_NUM7);
		return (TagEditForm) screen(TagEditForm.class);
	}

	/** Waits for a screen of this class to be shown. */
	static Displayable screen(Class type) throws Exception {
		// Waits up to 100 × 50 ms, five seconds.
		for (int i = 0; i < 100; i++) {
			Displayable d = midlet.getDisplay().getCurrent();
			if (type.isInstance(d)) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " shown but " + midlet.getDisplay().getCurrent());
	}

	/** Chooses an item of the browser's menu (opened with a soft key). */
	static void menu(int item) throws Exception {
		key(-6);
		choose(item);
	}

	/** Chooses an item of the list shown, as the fire key does. */
	static void choose(int item) throws Exception {
		List list = (List) screen(List.class);
		list.setSelectedIndex(item, true);
		// Fires the list's select command, as the fire key would.
		fire(list, (Command) get(list, "selCommand"));
	}

	/** Presses the command with this label on the screen shown. */
	static void press(String label) throws Exception {
		Displayable d = midlet.getDisplay().getCurrent();
		Vector commands = (Vector) call(d, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
				fire(d, (Command) commands.elementAt(i));
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	private static void fire(Displayable d, Command c) throws Exception {
		((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
		waitIdle();
	}

	private static Object call(Displayable d, String method) throws Exception {
		// Non-public methods of Displayable, reached by reflection.
		Method m = Displayable.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(d);
	}
}
