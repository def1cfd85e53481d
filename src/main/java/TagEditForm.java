/*
 * An editing form for a track's tags, filled from TrackTags. There are three ID3v2 fields, each
 * followed by a checkbox, and three ID3v1 fields, and both sets start from the same loaded values.
 * Save hands the whole form to browser.applyTagEdit, which works from the public fields, and
 * Cancel returns to the browser. The constructor puts the form on screen itself.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class TagEditForm extends Form implements CommandListener {

	private BrowserScreen browser;

	// ID3v2 values
	public TextField titleField;
	public TextField artistField;
	public TextField albumField;
	// ID3v1 values
	public TextField fileTitleField;
	public TextField fileArtistField;
	public TextField fileAlbumField;
	// title from the file name, artist and album from the folder name
	public ChoiceGroup titleFromNameChoice;
	public ChoiceGroup artistFromNameChoice;
	public ChoiceGroup albumFromNameChoice;
	/**
	 * Holds the cover bytes as loaded, or null when TrackTags found none, so that applyTagEdit can
	 * reach them from the form.
	 */
	public byte[] coverImage;

	private Command cancelCommand = new Command("Bekor", Command.BACK, 0);
	private Command saveCommand = new Command("Saqlash", Command.OK, 0);

	public TagEditForm(BrowserScreen browser, String path) {
		super("Teglarni o'zgartirish");
		this.browser = browser;

		addCommand(cancelCommand);
		addCommand(saveCommand);
		setCommandListener(this);

		// a folder row has no tags: its fields start empty
		TrackTags track = new TrackTags(path, browser);
		track.load();
		coverImage = track.cover;

		append(titleField = new TextField("Nomlanishi: ", track.title, 255, TextField.ANY));
		// A MULTIPLE group with a single entry acts as one checkbox. Its empty label keeps it
		// visually tied to the field above it.
		append(titleFromNameChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "Fayl nomidan" }, null));
		append(artistField = new TextField("Ijrochi: ", track.artist, 255, TextField.ANY));
		append(artistFromNameChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "Papka nomidan" }, null));
		append(albumField = new TextField("Albom: ", track.album, 255, TextField.ANY));
		append(albumFromNameChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "Papka nomidan" }, null));
		// TrackTags gives one value per tag, so the ID3v1 fields repeat the ID3v2 starting values
		// until the user edits them.
		append(fileTitleField = new TextField("ID3v1 nomlanishi: ", track.title, 255, TextField.ANY));
		append(fileArtistField = new TextField("ID3v1 ijrochi: ", track.artist, 255, TextField.ANY));
		append(fileAlbumField = new TextField("ID3v1 albom: ", track.album, 255, TextField.ANY));

		browser.getDisplay().setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			browser.getDisplay().setCurrent(browser);
		} else if (c == saveCommand) {
			// Save does not switch screens here. Leaving the form is left to applyTagEdit.
			browser.applyTagEdit(this);
		}
	}
}
