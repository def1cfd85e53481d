/**
 * Pastes the file from the clipboard, so the browser can draw its progress meanwhile.
 */
public final class PasteThread extends Thread {

	private BrowserScreen browser;

	public PasteThread(BrowserScreen browser) {
		this.browser = browser;
	}

	public final void run() {
		browser.pasteFile();
	}
}
