/*
 * Drives the browser through the shared emulator fixture and checks its entries, selectedIndex and
 * scrollOffset fields and the screens shown after keys and menu choices. All tests share one
 * running MIDlet, so each one ends back on the browser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class BrowserScreenTest extends EmulatorTest {

	@Test
	public void startListsTheMp3FilesOfEveryRootUnderTheirFolders() throws Exception {
		String list = entries().toString();
		// The four fixture files give six rows, with notes.txt left out and each folder row ahead
		// of its files: /c/music/, a.mp3, /c/music/rock/, LONG, /e/, e.mp3.
		assertEquals(list, 6, entries().size());
		assertTrue(list, list.indexOf("/c/music/, /c/music/a.mp3, /c/music/rock/, " + LONG) >= 0);
		assertTrue(list, list.indexOf("/e/, /e/e.mp3") >= 0);
	}

	@Test
	public void keysMoveTheSelectionAndItsLongNameScrolls() throws Exception {
		select((String) entries().elementAt(0));
		key(browser.getKeyCode(Canvas.DOWN));
		assertEquals(entries().elementAt(1), selected());
		browser.handleKeyRepeat(browser.getKeyCode(Canvas.DOWN));
		assertEquals(entries().elementAt(2), selected());
		key(browser.getKeyCode(Canvas.UP));
		assertEquals(entries().elementAt(1), selected());
		// a page holds every entry here
		key(browser.getKeyCode(Canvas.RIGHT));
		assertEquals(entries().lastElement(), selected());
		key(browser.getKeyCode(Canvas.LEFT));
		assertEquals(entries().elementAt(0), selected());

		select(LONG);
		waitIdle();
		Object offset = get(browser, "scrollOffset");
		// The offset is read once the screen is idle, and half a second later the long name must
		// have scrolled on.
		Thread.sleep(500);
		assertNotEquals(offset, get(browser, "scrollOffset"));
	}

	@Test
	public void anOtherKeyOpensTheMenu() throws Exception {
		// The raw code -6 is the soft key that opens the menu.
		key(-6);
		List menu = (List) screen(List.class);
		assertEquals("Menyu", menu.getTitle());
		assertEquals(10, menu.size());
		press("Orqaga");
		screen(BrowserScreen.class);
	}

	@Test
	public void refreshFindsNewFiles() throws Exception {
		put("c/new/one.mp3", audio(400));
		key(Canvas.KEY_NUM9);
		assertTrue(entries().contains("/c/new/one.mp3"));
		put("c/new/two.mp3", audio(400));
		menu(6);
		assertTrue(entries().contains("/c/new/two.mp3"));
	}

	@Test
	public void aboutShowsTheMemory() throws Exception {
		menu(7);
		assertTrue(((Alert) screen(Alert.class)).getString().indexOf("Bo'sh xotira: ") >= 0);
		press("OK");
	}

	@Test
	public void minimizeKeepsTheMidletRunning() throws Exception {
		key(Canvas.KEY_STAR);
		menu(8);
		assertSame(browser, screen(BrowserScreen.class));
	}
}
