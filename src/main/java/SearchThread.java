/**
 * Runs the search, so the browser can draw its progress meanwhile.
 */
public final class SearchThread extends Thread {

	private BrowserScreen browser;

	public SearchThread(BrowserScreen browser) {
		this.browser = browser;
	}

	public final void run() {
		browser.filterResults();
	}
}
