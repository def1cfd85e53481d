/*
 * Checks that the pound key ends the MIDlet, so the emulator no longer reports it as current.
 */
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends EmulatorTest {

	@Test
	public void poundKeyEndsTheMidlet() throws Exception {
		key(Canvas.KEY_POUND);
		Thread.sleep(500);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
