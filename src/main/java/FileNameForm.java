/*
 * Confirmation dialog shown before a delete: Yes calls browser.deleteFile, and either command then
 * returns to the browser screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Asks to confirm deleting the named file.
 */
public final class FileNameForm extends Form implements CommandListener {

	private BrowserScreen browser;

	private Command noCommand = new Command("Yo'q", Command.BACK, 0);
	private Command yesCommand = new Command("Ha", Command.OK, 0);

	public FileNameForm(BrowserScreen browser, String label) {
		super("O'chirish");
		this.browser = browser;

		addCommand(noCommand);
		addCommand(yesCommand);
		setCommandListener(this);

		// label only appears in the question. deleteFile takes no argument, so the file it removes
		// comes from the browser's own state.
		append(label + " o'chirilsinmi?");
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == yesCommand) {
			browser.deleteFile();
		}
		// This also runs for No, so both choices close the dialog.
		browser.getDisplay().setCurrent(browser);
	}
}
