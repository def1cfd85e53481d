/*
 * Edits search criteria kept in static fields of BrowserScreen: the constructor seeds four text
 * fields and one checkbox from those statics and shows the form. Search writes the edits back and
 * calls startSearch, while cancel returns without saving.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SearchForm extends Form implements CommandListener {

	private BrowserScreen browser;

	public TextField nameField;
	public TextField titleField;
	public TextField artistField;
	public TextField albumField;
	public ChoiceGroup resultsFlagChoice;

	private Command cancelCommand = new Command("Bekor", Command.BACK, 0);
	private Command searchCommand = new Command("Izlash", Command.OK, 0);

	public SearchForm(BrowserScreen browser) {
		super("Izlash");
		this.browser = browser;

		addCommand(cancelCommand);
		addCommand(searchCommand);
		setCommandListener(this);

		// Each field starts from the last saved value and holds at most 255 characters; longer
		// saved text makes TextField throw.
		append(nameField = new TextField("Nomi: ", BrowserScreen.searchName, 255, TextField.ANY));
		append(titleField = new TextField("Nomlanishi: ", BrowserScreen.searchTitle, 255, TextField.ANY));
		append(artistField = new TextField("Ijrochi: ", BrowserScreen.searchArtist, 255, TextField.ANY));
		append(albumField = new TextField("Albom: ", BrowserScreen.searchAlbum, 255, TextField.ANY));

		append(resultsFlagChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "Natejalardan izlash" }, null));
		// setSelectedFlags needs an array as long as the choice list, so searchInResults must have
		// exactly one element.
		resultsFlagChoice.setSelectedFlags(BrowserScreen.searchInResults);

		browser.getDisplay().setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			// quit search
			browser.getDisplay().setCurrent(browser);
		} else if (c == searchCommand) {
			// start search
			BrowserScreen.searchName = nameField.getString();
			BrowserScreen.searchTitle = titleField.getString();
			BrowserScreen.searchArtist = artistField.getString();
			BrowserScreen.searchAlbum = albumField.getString();
			// Fills the existing searchInResults array in place instead of replacing it.
			resultsFlagChoice.getSelectedFlags(BrowserScreen.searchInResults);

			// startSearch takes no arguments, so the criteria must be stored before calling it.
			browser.startSearch();
		}
	}
}
