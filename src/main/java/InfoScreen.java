/*
 * An implicit list that puts itself on screen as soon as it is built. Choosing an entry passes its
 * index, 0 to 4, to runMenuAction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The file menu: rename, cut, copy, paste and delete, in the order of runMenuAction.
 */
public final class InfoScreen extends List implements CommandListener {

	private BrowserScreen browser;

	public InfoScreen(BrowserScreen browser) {
		super("Fayl", List.IMPLICIT, new String[] { "Nomini o'zgartirish", "Kesish", "Nusxa olish", "Qo'yish", "O'chirish" }, null);
		this.browser = browser;

		addCommand(new Command("Orqaga", Command.BACK, 0));
		setCommandListener(this);

		browser.getDisplay().setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// The browser is made current before the action runs, so an action that sets a screen of
		// its own is not covered again by the browser.
		browser.getDisplay().setCurrent(browser);
		// Back only returns. SELECT_COMMAND is what an implicit List sends when an item is chosen.
		if (c == SELECT_COMMAND) {
			browser.runMenuAction(getSelectedIndex());
		}
	}
}
