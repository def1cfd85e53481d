/*
 * Exercises the file actions on files made under c/ops and checks both the browser's entries and
 * the files on the emulated card. Each action is picked by its index in the list shown after menu
 * item 3; the tests use 0 for rename, 1 cut, 2 copy, 3 paste and 4 delete.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileOperationsTest extends EmulatorTest {

	@BeforeClass
	public static void putFiles() throws Exception {
		for (String name : new String[] { "rename", "copy", "cut", "delete" }) {
			put("c/ops/" + name + ".mp3", audio(400));
		}
		// The files are put after the emulator started, so key 9 refreshes the list before any
		// test selects them.
		key(Canvas.KEY_NUM9);
	}

	/** Chooses an action of the "Fayl" menu. */
	static void file(int action) throws Exception {
		menu(3);
		screen(InfoScreen.class);
		choose(action);
	}

	@Test
	public void renameShowsTheNewNameInTheListAndOnTheCard() throws Exception {
		select("/c/ops/rename.mp3");
		file(0);
		RenameForm form = (RenameForm) screen(RenameForm.class);
		assertEquals("rename", form.nameField.getString());
		form.nameField.setString("renamed");
		press("OK");
		assertEquals("/c/ops/renamed.mp3", selected());
		assertTrue(new File(card, "c/ops/renamed.mp3").exists());
		assertFalse(new File(card, "c/ops/rename.mp3").exists());
	}

	@Test
	public void copyAndPasteIntoAFolderRow() throws Exception {
		select("/c/ops/copy.mp3");
		file(2);
		select("/e/");
		file(3);
		assertTrue(entries().contains("/e/copy.mp3"));
		assertTrue(new File(card, "c/ops/copy.mp3").exists());
		assertEquals(400, new File(card, "e/copy.mp3").length());

		// pasted beside itself, the file stays as it is
		select("/e/copy.mp3");
		file(2);
		file(3);
		// Still 400 bytes: pasting a file onto its own path must neither truncate it nor append to
		// it.
		assertEquals(400, new File(card, "e/copy.mp3").length());
	}

	@Test
	public void cutAndPasteBesideAFileMovesIt() throws Exception {
		select("/c/ops/cut.mp3");
		file(1);
		select("/e/e.mp3");
		file(3);
		assertTrue(entries().contains("/e/cut.mp3"));
		assertFalse(entries().contains("/c/ops/cut.mp3"));
		assertFalse(new File(card, "c/ops/cut.mp3").exists());
	}

	@Test
	public void deleteAfterConfirmation() throws Exception {
		select("/c/ops/delete.mp3");
		file(4);
		screen(FileNameForm.class);
		press("Ha");
		assertFalse(entries().contains("/c/ops/delete.mp3"));
		assertFalse(new File(card, "c/ops/delete.mp3").exists());

		// the first of two search results: the other one is selected then
		put("c/gone/gone1.mp3", audio(400));
		put("c/gone/gone2.mp3", audio(400));
		// Key 9 lists both new files; the name text gone/gone then matches exactly these two
		// paths.
		key(Canvas.KEY_NUM9);
		menu(0);
		((SearchForm) screen(SearchForm.class)).nameField.setString("gone/gone");
		press("Izlash");
		file(4);
		screen(FileNameForm.class);
		press("Ha");
		assertEquals(1, entries().size());
		assertEquals(entries().elementAt(0), selected());
		// The list now holds search results, so key 9 brings back the full list for the tests that
		// follow.
		key(Canvas.KEY_NUM9);
	}

	@Test
	public void aFolderRowIsNotRenamedCutCopiedOrDeleted() throws Exception {
		select("/c/music/");
		for (int action : new int[] { 0, 1, 2, 4 }) {
			// Rename, cut, copy and delete are run directly; on a folder row the browser stays
			// shown, clipboardMode stays empty and the selection stays put.
			browser.runMenuAction(action);
		}
		assertSame(browser, screen(BrowserScreen.class));
		assertEquals("", get(browser, "clipboardMode"));
		assertEquals("/c/music/", selected());
	}
}
