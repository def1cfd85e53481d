/*
 * Checks playback through the browser's player field: play-all moving on, the play, seek and stop
 * keys, and the sound played after a tag write, caught in the emulator's standard output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class PlaybackTest extends EmulatorTest {

	static Player player() throws Exception {
		return (Player) get(browser, "player");
	}

	@Test
	public void playAllPlaysTheNextFileWhenOneEnds() throws Exception {
		select("/c/music/");
		menu(5);
		assertEquals("/c/music/a.mp3", selected());
		assertEquals(Player.STARTED, player().getState());
		// a.mp3 lasts a second
		for (int i = 0; i < 40 && !selected().equals(LONG); i++) {
			Thread.sleep(50);
		}
		assertEquals(LONG, selected());
		assertEquals(Player.STARTED, player().getState());
		key(Canvas.KEY_NUM0);
	}

	@Test
	public void keysPlaySeekAndStop() throws Exception {
		select(LONG);
		key(browser.getKeyCode(Canvas.FIRE));
		Player player = player();
		assertEquals(Player.STARTED, player.getState());
		long start = player.getMediaTime();
		// a fifth of the four seconds forward, then back
		key(Canvas.KEY_NUM6);
		long forward = player.getMediaTime();
		// Media time is in microseconds, so a fifth of four seconds is 800000.
		assertTrue(forward - start >= 800000);
		key(Canvas.KEY_NUM4);
		assertTrue(player.getMediaTime() < forward);
		key(Canvas.KEY_NUM0);
		assertNull(player());
		assertEquals(Player.CLOSED, player.getState());
	}

	@Test
	public void theNotifySoundPlaysAfterTagsAreWritten() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is swapped before the save and restored before the assert, so the
		// player's log line is captured.
		System.setOut(new PrintStream(out, true));
		editTags("/c/music/a.mp3");
		press("Saqlash");
		System.setOut(stdout);
		assertTrue(out.toString(), out.toString().indexOf("Player: start audio/mpeg") >= 0);
		press("OK");
	}
}
