/*
 * Forwards key presses and repeats to abstract handlers, and while the canvas is shown calls
 * updateAnimation about every 50 ms on a timer thread, started in showNotify and cancelled in
 * hideNotify.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that hands keys on and drives the animation while shown.
 */
public abstract class BaseCanvas extends Canvas {

	private Timer timer;

	public abstract void handleKeyPress(int rawCode);

	public abstract void handleKeyRepeat(int rawCode);

	public abstract void updateAnimation();

	protected final void keyPressed(int keyCode) {
		handleKeyPress(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		handleKeyRepeat(keyCode);
	}

	protected final void showNotify() {
		// A fresh Timer is made on each show, because a Timer cannot schedule tasks again once it
		// has been cancelled.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public final void run() {
				updateAnimation();
			}
		}, 0, 50);
	}

	protected final void hideNotify() {
		timer.cancel();
	}
}
