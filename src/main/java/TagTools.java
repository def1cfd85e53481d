import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the browser screen.
 */
public final class TagTools extends MIDlet {

	public static String version;

	private BrowserScreen browser;

	public final void startApp() {
		version = getAppProperty("MIDlet-Version");
		// a second start (after a pause) shows the same screen
		if (browser == null) {
			browser = new BrowserScreen(this);
		}
		getDisplay().setCurrent(browser);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		if (browser != null) {
			browser.stopPlayer();
		}
	}

	public final Display getDisplay() {
		return Display.getDisplay(this);
	}

	/**
	 * Asks the phone to move the MIDlet to the background.
	 */
	public final void minimize() {
		getDisplay().setCurrent(null);
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
