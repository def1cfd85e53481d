/**
 * Writes the edited tags, so the browser can draw its progress meanwhile.
 */
public final class TagWriteThread extends Thread {

	private BrowserScreen browser;
	private TagEditForm editForm;

	public TagWriteThread(BrowserScreen browser, TagEditForm editForm) {
		this.browser = browser;
		this.editForm = editForm;
	}

	/**
	 * The whole write runs on this thread and blocks only this thread.
	 */
	public final void run() {
		browser.writeTags(editForm);
	}
}
