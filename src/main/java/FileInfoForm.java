/*
 * Builds a read-only screen about one file: its name, its folder, its size in bytes from the file
 * system, and the title, artist, album and cover read through TrackTags. Its single Back command
 * returns the display to the browser screen.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class FileInfoForm extends Form implements CommandListener {

	private BrowserScreen browser;
	private Display display;

	public FileInfoForm(BrowserScreen browser, Display display, String path) {
		super("Ma'lumot");
		this.browser = browser;
		this.display = display;

		addCommand(new Command("Orqaga", Command.BACK, 0));
		setCommandListener(this);

		TrackTags track = new TrackTags(path, browser);
		track.load();

		append(new StringItem("Fayl: ", TrackTags.fileName(path, true)));
		append(new StringItem("Papka: ", TrackTags.folderName(path)));
		try {
			// path is relative here, so pathPrefix is added in front to form the URL that
			// Connector opens. If opening or reading the size throws IOException, the size row is
			// left out and the rest of the form is still built.
			FileConnection file = (FileConnection) Connector.open(TrackTags.pathPrefix + path, Connector.READ);
			append(new StringItem("Hajmi: ", file.fileSize() + " bayt"));
			file.close();
		} catch (IOException e) {
		}
		append(new StringItem("Nomlanishi: ", track.title));
		append(new StringItem("Ijrochi: ", track.artist));
		append(new StringItem("Albom: ", track.album));
		// Without a cover no image row is added, so the form ends at the album row.
		if (track.cover != null) {
			try {
				append(Image.createImage(track.cover, 0, track.cover.length));
			} catch (IllegalArgumentException e) {
				// not a picture the phone can show
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// back to the browser
		display.setCurrent(browser);
	}
}
