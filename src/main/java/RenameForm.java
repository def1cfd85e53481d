/*
 * A text box filled with the current name. OK passes the edited text to browser.renameFile, and
 * both OK and Cancel then return to the browser screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class RenameForm extends Form implements CommandListener {

	private BrowserScreen browser;

	public TextField nameField;

	private Command cancelCommand = new Command("Bekor", Command.BACK, 0);
	private Command renameCommand = new Command("OK", Command.OK, 0);

	public RenameForm(BrowserScreen browser, String label) {
		super("Nomini o'zgartirish");
		this.browser = browser;

		addCommand(cancelCommand);
		addCommand(renameCommand);
		setCommandListener(this);

		// Input is capped at 255 characters. The text is passed on unchecked, so an empty or
		// unchanged name reaches renameFile as it is.
		append(nameField = new TextField("Yangi nomi: ", label, 255, TextField.ANY));
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == renameCommand) {
			browser.renameFile(nameField.getString());
		}
		browser.getDisplay().setCurrent(browser);
	}
}
