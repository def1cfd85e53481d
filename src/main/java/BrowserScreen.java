import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Main screen for browsing files and selecting function.
 */
public final class BrowserScreen extends BaseCanvas implements Runnable, CommandListener, PlayerListener {

	public static String searchName = "";
	public static String searchTitle = "";
	public static String searchArtist = "";
	public static String searchAlbum = "";
	/**
	 * A single flag read at index 0 by filterResults.
	 */
	public static boolean[] searchInResults = new boolean[] { true };

	private TagTools midlet;

	public Image folderIcon;
	public Image fileIcon;
	private Image scrollTrack;
	private Image scrollThumb;
	private Image searchIcon;
	private Image infoIcon;
	private Image editIcon;
	private Image nextIcon;
	private Image playIcon;
	private Image playerIcon;
	private Image refreshIcon;
	private Image aboutIcon;
	private Image minimizeIcon;
	private Image closeIcon;
	private Image splashIcon;
	private Image[] animationFrames = new Image[8];
	private int frameIndex = 0;

	private Vector entries = new Vector();
	private int topIndex = 0;
	private int selectedIndex = 0;
	/**
	 * Never shorter than 16 pixels, the width reserved for the icon before the text.
	 */
	private int rowHeight = Math.max(TextUtil.lineHeight, 16);
	private long lastFrameTime = System.currentTimeMillis();
	private boolean busy = false;
	/**
	 * -1 hides the progress bar. 0 to 100 are percentages.
	 */
	private int progress = -1;

	/**
	 * Milliseconds between busy animation frames.
	 */
	public static long frameDelay = 100L;
	/**
	 * Pixels the selected row's text moves per paint.
	 */
	public static int scrollStep = 4;

	private int scrollOffset = 0;

	private Command selectCommand = new Command("Tanlash", Command.OK, 0);
	private Command backCommand = new Command("Orqaga", Command.BACK, 0);

	private Player player;
	private boolean autoAdvance;

	// file operations
	private String clipboardMode = "";
	private String clipboardPath = "";
	public Image readyIcon;

	public BrowserScreen(TagTools midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;

		// load images/resources
		try {
			folderIcon = Image.createImage("/folder.png");
			fileIcon = Image.createImage("/file.png");
			scrollTrack = Image.createImage("/sb.png");
			scrollThumb = Image.createImage("/sbseek.png");
			searchIcon = Image.createImage("/search.png");
			infoIcon = Image.createImage("/info.png");
			editIcon = Image.createImage("/edit.png");
			nextIcon = Image.createImage("/next.png");
			playerIcon = Image.createImage("/player.png");
			playIcon = Image.createImage("/play.png");
			refreshIcon = Image.createImage("/refresh.png");
			aboutIcon = Image.createImage("/about.png");
			minimizeIcon = Image.createImage("/minimize.png");
			closeIcon = Image.createImage("/close.png");
			splashIcon = Image.createImage("/splash.png");
			readyIcon = Image.createImage("/ready.png");
		} catch (IOException e) {
		}

		// Each frame in this resource is an int byte count followed by that many image bytes,
		// eight frames in order.
		try {
			InputStream in = getClass().getResourceAsStream("tagtools.dat");
			DataInputStream din = new DataInputStream(in);
			for (int i = 0; i < animationFrames.length; i++) {
				byte[] image = new byte[din.readInt()];
				din.readFully(image);
				animationFrames[i] = Image.createImage(image, 0, image.length);
			}
			din.close();
			in.close();
		} catch (IOException e) {
		}

		// The first file list is loaded on a background thread by run().
		new Thread(this).start();
	}

	public final void paint(Graphics g) {
		TextUtil.drawBackground(g, 0, 0, getWidth(), getHeight());

		// draw list
		g.setColor(0xffffff);
		// Leaves a 2-pixel frame of the background around the white list area.
		g.setClip(2, 2, getWidth() - 4, getHeight() - 4);
		g.fillRect(0, 0, getWidth(), getHeight());
		drawList(g);
		g.setClip(0, 0, getWidth(), getHeight());

		// an animated icon will be showing during lengthy operations
		if (busy) {
			g.drawImage(animationFrames[frameIndex], ((getWidth() - animationFrames[frameIndex].getWidth()) / 2), ((getHeight() - animationFrames[frameIndex].getHeight()) / 2), Graphics.TOP
					| Graphics.LEFT);
		}

		// operation progress display
		drawProgress(g);
	}

	/**
	 * Draws a progress bar and the percentage number
	 */
	private void drawProgress(Graphics g) {
		if (progress >= 0) {
			// Clamped so the bar never draws past its frame.
			if (progress > 100)
				progress = 100;

			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			// background
			g.setColor(0xe0e0e0);
			int y = getHeight() - 32;
			int w = getWidth() - 16;
			g.fillRect(8, y, w, 24);
			// bar
			g.setColor(0x000000);
			g.drawRect(8, y, w, 24);
			// Percentage text is drawn twice. It is drawn light, clipped to the filled part, then
			// blue, clipped to the empty part, so it contrasts with both. With w 224 and progress
			// 50, barWidth is 112.
			int barWidth = ((w * progress) / 100);
			g.setColor(0x0000ff);
			g.setClip(8, y, barWidth, 24);
			g.fillRect(9, y + 1, w - 1, 24 - 1);
			// text
			int percentY = (getHeight() - 20) - (g.getFont().getHeight() / 2);
			String percentTxt = progress + "%";
			g.setColor(0xe0e0e0);
			g.drawString(percentTxt, (getWidth() - g.getFont().stringWidth(percentTxt)) / 2, percentY, Graphics.TOP | Graphics.LEFT);
			g.setClip(8 + barWidth, y, w, 24);
			g.setColor(0x0000ff);
			g.drawString(percentTxt, (getWidth() - g.getFont().stringWidth(percentTxt)) / 2, percentY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the file list
	 */
	private void drawList(Graphics g) {
		// track clip
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();

		int offsetY = y;
		int offsetX = 0;

		// Only whole rows are drawn. A partial row at the bottom is left blank.
		for (int i = topIndex, displayRows = (h / rowHeight); i < (topIndex + displayRows) && i < entries.size(); i++) {
			// determine icon, label
			String entry = "" + entries.elementAt(i);
			Image imgIcon = null;
			String sTrack = null;

			if (entry.endsWith("/")) {
				imgIcon = folderIcon;
				offsetX = 0;
				// The trailing slash is stripped before taking the last path segment, so
				// "/E:/Music/" shows as "Music".
				sTrack = entry.substring(0, entry.length() - 1);
				sTrack = sTrack.substring(sTrack.lastIndexOf('/') + 1);
			} else {
				imgIcon = fileIcon;
				offsetX = 8;
				sTrack = entry.substring(entry.lastIndexOf('/') + 1);
			}

			if (i == selectedIndex) {
				// draw selection
				g.setColor(0x8080ff);
				g.fillRect(2, offsetY, w, rowHeight);

				g.drawImage(imgIcon, x + offsetX, offsetY, Graphics.TOP | Graphics.LEFT);

				// draw text (tracking)
				g.setClip(x + 16 + offsetX, y, w - (24 + offsetX), h);
				// The selected row shows the full path and scrolls it sideways. While scrollOffset
				// is negative, Math.max holds the text still as a pause before it moves.
				TextUtil.drawText(g, entry, x + 16 + offsetX - Math.max(scrollOffset, 0), offsetY);
				scrollOffset += scrollStep;
				// Restarts the scroll once the rest of the path fits in the row width left of the
				// scrollbar.
				if (scrollOffset + (getWidth() - 24 - 4 - scrollTrack.getWidth()) > TextUtil.textWidth(entry)) {
					resetScroll();
				}

				g.setClip(x, y, w, h);
			} else {
				g.drawImage(imgIcon, x + offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				TextUtil.drawText(g, sTrack, x + 16 + offsetX, offsetY);
			}

			offsetY += rowHeight;
		}

		g.setClip(x, y, w, h);

		// scrollbar (only if more than one entry)
		if (entries.size() > 1) {
			// track
			int scrollbarOffsetY = y;
			int scrollbarX = x + w - scrollTrack.getWidth();
			while (scrollbarOffsetY < y + h) {
				g.drawImage(scrollTrack, scrollbarX, scrollbarOffsetY, Graphics.TOP | Graphics.LEFT);
				scrollbarOffsetY += scrollTrack.getHeight();
			}
			// thumb
			int thumbTravel = (h - scrollThumb.getHeight());
			// Thumb position is proportional to the selection. The size > 1 guard keeps the
			// divisor non-zero. With h 300 and a 20-pixel thumb, index 5 of 11 entries puts it 140
			// pixels down.
			int scrollbarY = (thumbTravel * selectedIndex) / (entries.size() - 1);
			g.drawImage(scrollThumb, scrollbarX, y + scrollbarY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final Display getDisplay() {
		return midlet.getDisplay();
	}

	private void setBusy(boolean b) {
		busy = b;
		frameIndex = 0;
	}

	private void resetScroll() {
		// With scrollStep 4 this gives -20, so five paints pass before the text starts moving.
		scrollOffset = -scrollStep * 5;
	}

	/**
	 * Loads file list
	 */
	public final void run() {
		// Also used for refresh and after a paste. Selection and list are reset before reloading
		// from the roots.
		progress = -1;
		setBusy(true);
		selectedIndex = topIndex = 0;
		entries.removeAllElements();
		loadDirectory("/");
		resetScroll();
		setBusy(false);
	}

	private void loadDirectory(String path) {

		Enumeration listing = null;

		if (path.equals("/")) {
			// Load list of available storage areas
			try {
				listing = FileSystemRegistry.listRoots();
			} catch (Exception se) {
				listing = null;
			}
		} else {
			// Load listing of the specified directory
			FileConnection fconn = null;
			try {
				fconn = (FileConnection) Connector.open("file://" + path, Connector.READ);
				listing = fconn.list("*", true); // get all entries
				fconn.close();
			} catch (Exception e) {
				listing = null;
			}
		}

		Vector dirs = new Vector();
		Vector files = new Vector();
		if (listing != null) {
			// separate directories
			while (listing.hasMoreElements()) {
				String s = "" + listing.nextElement();
				if (s.endsWith("/")) {
					// add directory to end of list
					dirs.addElement(s);
				} else {
					// add to the files vector first (invalid filenames will be immediately
					// discarded)
					files.addElement(s);
				}
			}
		}

		// add the contents of files vector, if it contains any files with recognised extensions
		if (files.size() > 0) {
			boolean dirAdded = false;
			for (int i = 0; i < files.size(); i++) {
				String s = "" + files.elementAt(i);
				String sLC = s.toLowerCase(); // lowercase comparison
				// Only names ending in "mp3", in any letter case, are listed.
				if (sLC.endsWith("mp3")) {
					if (!dirAdded) {
						dirAdded = true;
						// The folder's own entry goes in just before its first mp3 file, and only
						// if the folder has one. Tag writing and play-all treat these entries as
						// group boundaries.
						entries.addElement(path);
					}
					entries.addElement(path + s);
				}
			}
		}

		// add the directories to the end of the list.
		int i = 0;
		while (i < dirs.size()) {
			loadDirectory(path + dirs.elementAt(i));
			i++;
		}
	}

	/**
	 * Processes commands.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == selectCommand) {
			// determine which action was chosen
			switch (((List) d).getSelectedIndex()) {
			case 0:
				showSearchForm();
				break;
			case 1:
				showFileInfo();
				break;
			case 2:
				showTagEditor();
				break;
			case 3:
				new InfoScreen(this);
				break;
			case 4:
				playTrack(selectedIndex, false);
				midlet.getDisplay().setCurrent(this);
				break;
			case 5:
				playTrack(selectedIndex, true);
				midlet.getDisplay().setCurrent(this);
				break;
			case 6:
				midlet.getDisplay().setCurrent(this);
				new Thread(this).start();
				break;
			case 7:
				showAbout();
				break;
			case 8:
				midlet.getDisplay().setCurrent(this);
				midlet.minimize();
				break;
			case 9:
				midlet.exit();
				break;
			}
		} else if (c == backCommand) {
			midlet.getDisplay().setCurrent(this);
		}
	}

	/**
	 * Brings up the search form.
	 */
	private void showSearchForm() {
		if (entries.size() > 0) {
			// display search form
			new SearchForm(this);
		}
	}

	/**
	 * Begins search. So we can draw a progress bar, search will be done by a new Thread.
	 */
	public final void startSearch() {
		progress = 0;
		setBusy(true);
		midlet.getDisplay().setCurrent(this);
		new SearchThread(this).start();
	}

	/**
	 * Gets file list and filters based on search criteria.
	 */
	public final void filterResults() {
		// False means the whole file system is reloaded before filtering. True filters only the
		// current list.
		if (!searchInResults[0]) {
			// user has requested to search everything (not just search results) so revert to
			// original file list
			selectedIndex = topIndex = 0;
			entries.removeAllElements();
			loadDirectory("/");
		}

		// begin search
		TrackTags track;
		Vector results = new Vector();
		// Criteria are combined with OR and empty fields are ignored. A filename match is tested
		// first, so tags are read only when it fails.
		for (int i = 0; i < entries.size(); i++) {
			// checks filenames first, as it won't require reading tags (might execute a bit
			// quicker)
			if (!BrowserScreen.searchName.equals("")
					&& TextUtil.normalize("" + entries.elementAt(i)).indexOf(TextUtil.normalize(BrowserScreen.searchName)) != -1) {
				results.addElement(entries.elementAt(i));
			} else {
				track = new TrackTags("" + entries.elementAt(i), this);
				track.load();

				// determine whether the track matches the search criteria
				// check track titles
				if (!BrowserScreen.searchTitle.equals("")
						&& TextUtil.normalize(track.title).indexOf(TextUtil.normalize(BrowserScreen.searchTitle)) != -1) {
					results.addElement(entries.elementAt(i));
				}
				// check artist
				else if (!BrowserScreen.searchArtist.equals("")
						&& TextUtil.normalize(track.artist).indexOf(TextUtil.normalize(BrowserScreen.searchArtist)) != -1) {
					results.addElement(entries.elementAt(i));
				}
				// check album
				else if (!BrowserScreen.searchAlbum.equals("")
						&& TextUtil.normalize(track.album).indexOf(TextUtil.normalize(BrowserScreen.searchAlbum)) != -1) {
					results.addElement(entries.elementAt(i));
				}
			}

			// The value is taken before counting the current entry, so 4 entries show 0, 25, 50
			// and 75.
			progress = (i * 100) / entries.size();
			repaint();
			serviceRepaints();
		}

		entries = results;

		// record the result
		selectedIndex = topIndex = 0;
		resetScroll();
		progress = -1;
		setBusy(false);
	}

	/**
	 * Updates the progress display.
	 * 
	 * @param total
	 *            Total items
	 * @param pos
	 *            Current position
	 */
	public final void setProgress(int total, int pos) {
		// total must be non-zero.
		progress = (pos * 100) / total;
		repaint();
		serviceRepaints();
	}

	/**
	 * Brings up tag editing screen.
	 */
	private void showTagEditor() {
		if (entries.size() > 0) {
			new TagEditForm(this, "" + entries.elementAt(selectedIndex));
		}
	}

	/**
	 * Begins applying edits to the selected track tags.
	 */
	public final void applyTagEdit(TagEditForm editForm) {
		progress = 0;
		setBusy(true);
		midlet.getDisplay().setCurrent(this);
		new TagWriteThread(this, editForm).start();
	}

	/**
	 * Writes edit information to tags.
	 * 
	 * @param editForm
	 *            Tag-edit screen
	 */
	public final void writeTags(TagEditForm editForm) {
		// read the checkbox states
		boolean[] flag = new boolean[1];
		editForm.titleFromNameChoice.getSelectedFlags(flag);
		boolean autoSetTitle = flag[0];

		flag = new boolean[1];
		editForm.artistFromNameChoice.getSelectedFlags(flag);
		boolean autoSetArtist = flag[0];

		flag = new boolean[1];
		editForm.albumFromNameChoice.getSelectedFlags(flag);
		boolean autoSetAlbum = flag[0];

		TrackTags track;
		String path;
		String lastFiles = "";
		// A file entry gets only its own tags rewritten. A folder entry rewrites every file listed
		// after it.
		if (!(path = "" + entries.elementAt(selectedIndex)).endsWith("/")) {
			// read folder name
			String folderName = TrackTags.folderName("" + entries.elementAt(selectedIndex));

			// set tags as necessary
			track = new TrackTags(path, this);

			track.save(((autoSetTitle) ? TrackTags.tagValue(TrackTags.fileName(path, false)) : TrackTags.tagValue(editForm.titleField
					.getString())), ((autoSetArtist) ? TrackTags.tagValue(folderName) : TrackTags.tagValue(editForm.artistField.getString())),
					((autoSetAlbum) ? TrackTags.tagValue(folderName) : TrackTags.tagValue(editForm.albumField.getString())),
					((autoSetTitle) ? TrackTags.fileName(path, false) : editForm.fileTitleField.getString()),
					((autoSetArtist) ? folderName : editForm.fileArtistField.getString()), ((autoSetAlbum) ? folderName : editForm.fileAlbumField
							.getString()), editForm.coverImage);
			midlet.getDisplay().setCurrent(this);
		} else {
			nextItem();
			// Walks the files listed under the selected folder entry. It stops at the next entry
			// ending in "/" or when nextItem wraps to index 0, and leaves the selection on that
			// stopping entry.
			while (selectedIndex != 0 && !(path = "" + entries.elementAt(selectedIndex)).endsWith("/")) {
				// read folder name
				String folderName = TrackTags.folderName("" + entries.elementAt(selectedIndex));

				// set tags as necessary
				track = new TrackTags(path, this);

				track.save(((autoSetTitle) ? TrackTags.tagValue(TrackTags.fileName(path, false)) : TrackTags.tagValue(editForm.titleField
						.getString())), ((autoSetArtist) ? TrackTags.tagValue(folderName) : TrackTags.tagValue(editForm.artistField.getString())),
						((autoSetAlbum) ? TrackTags.tagValue(folderName) : TrackTags.tagValue(editForm.albumField.getString())),
						((autoSetTitle) ? TrackTags.fileName(path, false) : editForm.fileTitleField.getString()),
						((autoSetArtist) ? folderName : editForm.fileArtistField.getString()),
						((autoSetAlbum) ? folderName : editForm.fileAlbumField.getString()), editForm.coverImage);

				lastFiles += "\r\n" + TrackTags.fileName(path, true);

				nextItem();
			}
		}

		// notification
		progress = -1;
		setBusy(false);
		Alert al = new Alert("Ma'lumot");
		al.setImage(readyIcon);
		al.setType(AlertType.INFO);
		al.setString("Teglar o'zgartirildi");
		al.setTimeout(Alert.FOREVER);
		midlet.getDisplay().setCurrent(al);
		// Cleared before the notification sound starts, so its end-of-media event does not advance
		// to the next track.
		autoAdvance = false;
		stopPlayer();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/notify.mp3"), "audio/mpeg");
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows basic information about the currently selected track.
	 */
	private void showFileInfo() {
		if (entries.size() > 0) {
			getDisplay().setCurrent(new FileInfoForm(this, getDisplay(), "" + entries.elementAt(selectedIndex)));
		}
	}

	/**
	 * Shows the About screen
	 */
	private void showAbout() {
		Alert al = new Alert("Dastur haqida...");
		al.setImage(splashIcon);
		al.setString("TagTools v Sardor" + TagTools.version + "\r\nTarjimon\r\nSardor \r\nBo'sh xotira: " + Runtime.getRuntime().totalMemory() / 1024 + " Kb\r\nbo'sh xotira: " + Runtime.getRuntime().freeMemory() / 1024
				+ " Kb");
		al.setTimeout(Alert.FOREVER);
		midlet.getDisplay().setCurrent(al, this);
	}

	/**
	 * Moves to the next item in the list.
	 */
	private void nextItem() {
		if (entries.size() > 0) {
			// The 4 pixels removed match the 2-pixel inset clip used by paint.
			int displayRows = (((getHeight() - 4) / rowHeight));
			selectedIndex++;
			if (selectedIndex >= entries.size()) {
				selectedIndex = topIndex = 0;
			} else if (selectedIndex > ((topIndex + displayRows) - 1)) {
				topIndex++;
			}
			resetScroll();
		}
	}

	/**
	 * Moves to the previous item in the list.
	 */
	private void previousItem() {
		if (entries.size() > 0) {
			int displayRows = (((getHeight() - 4) / rowHeight));
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = entries.size() - 1;
				// Wrapping to the last entry scrolls so that the final page is full.
				topIndex = Math.max(selectedIndex - displayRows + 1, 0);
			} else if (selectedIndex < topIndex) {
				topIndex--;
			}
			resetScroll();
		}
	}

	/**
	 * Seeks forwards by 1/5 of total media time.
	 */
	private void seekForward() {
		seekBy(5);
	}

	/**
	 * Seeks backwards by 1/5 of total media time.
	 */
	private void seekBackward() {
		seekBy(-5);
	}

	/**
	 * Skips through player time.
	 * 
	 * @param factor
	 *            Amount of the track to skip through (i.e. 5 = 1/5)
	 */
	private void seekBy(int factor) {
		// The player must be non-null. Keys reach here only while isPlaying is true.
		long mt = player.getMediaTime();
		long duration = player.getDuration();
		if (mt == Player.TIME_UNKNOWN || duration == Player.TIME_UNKNOWN) {
			return;
		}
		// A factor of 5 jumps a fifth forward and -5 a fifth back. In a 200 s track at 50 s,
		// forward goes to 90 s. Targets outside the track are ignored rather than clamped.
		mt += (duration / factor);
		if (mt > 0 && mt < (duration - 1)) {
			try {
				player.setMediaTime(mt);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Processes user input.
	 */
	public final void handleKeyPress(int rawCode) {
		// Keys are ignored while a list load, search, tag write or paste is running.
		if (busy) {
			// do not process keypresses while busy
			return;
		}

		int displayRows = (((getHeight() - 4) / rowHeight));

		// Key
		if (rawCode == KEY_NUM0) {
			stopPlayer();
		} else if (rawCode == KEY_NUM1) {
			showFileInfo();
		} else if (rawCode == KEY_NUM3) {
			showSearchForm();
		} else if (rawCode == KEY_NUM7) {
			showTagEditor();
		} else if (rawCode == KEY_NUM9) {
			new Thread(this).start();
		} else if (rawCode == KEY_STAR) {
			midlet.minimize();
		} else if (rawCode == KEY_POUND) {
			midlet.exit();
		}
		// Key: seek forward/backward (during playback)
		else if (rawCode == KEY_NUM6 && isPlaying()) {
			seekForward();
		} else if (rawCode == KEY_NUM4 && isPlaying()) {
			seekBackward();
		}
		// Game: up/down/left/right/fire
		else if (getGameAction(rawCode) == FIRE) {
			if (entries.size() > 0) {
				playTrack(selectedIndex, false);
			}
		} else if (getGameAction(rawCode) == DOWN) {
			nextItem();
		} else if (getGameAction(rawCode) == UP) {
			previousItem();
		} else if (getGameAction(rawCode) == RIGHT) {
			// next page
			for (int i = 0; i < displayRows && selectedIndex != (entries.size() - 1); i++) {
				nextItem();
			}
		} else if (getGameAction(rawCode) == LEFT) {
			// previous page
			for (int i = 0; i < displayRows && selectedIndex != 0; i++) {
				previousItem();
			}
		} else {
			// Any key not handled above opens the menu.
			List menu = new List("Menyu", List.IMPLICIT);
			menu.setSelectCommand(selectCommand);
			menu.addCommand(backCommand);
			menu.setCommandListener(this);
			menu.append("Izlash", searchIcon);
			menu.append("Ma'lumot", infoIcon);
			menu.append("Teglarni o'zgartirish", editIcon);
			menu.append("Fayl", nextIcon);
			menu.append("Eshitish", playIcon);
			menu.append("Barini eshitish", playerIcon);
			menu.append("Yangilash", refreshIcon);
			menu.append("Dastur haqida...", aboutIcon);
			menu.append("Olib qo'ymoq", minimizeIcon);
			menu.append("Chiqish", closeIcon);
			midlet.getDisplay().setCurrent(menu);
		}
		repaint();
	}

	public final void handleKeyRepeat(int rawCode) {
		if (busy) {
			// do not process keypresses while busy
			return;
		}

		// Game: up/down/left/right/fire
		if (getGameAction(rawCode) == DOWN) {
			nextItem();
		} else if (getGameAction(rawCode) == UP) {
			previousItem();
		}
		repaint();
	}

	/**
	 * Advances the busy icon animation.
	 */
	public final void updateAnimation() {
		long time = System.currentTimeMillis();
		// The frame advances only after frameDelay has passed and wraps after the eighth.
		if ((time - lastFrameTime) > frameDelay) {
			frameIndex++;
			if (frameIndex > (animationFrames.length - 1)) {
				frameIndex = 0;
			}
			lastFrameTime = time;
			repaint();
		}
	}

	/**
	 * Plays a track from the file list. If the selected item is a directory and playAll is set,
	 * moves on to the next track (first file after that directory).
	 */
	private void playTrack(int which, boolean playAll) {
		autoAdvance = playAll;
		stopPlayer();
		if (entries.size() > 0 && which < entries.size()) {
			String filename = "" + entries.elementAt(which);
			if (filename.endsWith("/")) {
				// find the next file and play it
				playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
				return;
			}
			try {
				player = Manager.createPlayer(TrackTags.pathPrefix + filename);
				player.addPlayerListener(this);
				player.realize();
				player.prefetch();
				player.start();
			} catch (IOException e) {
				Alert al = new Alert("IOException");
				al.setString("" + e.getMessage());
				al.setType(AlertType.ERROR);
				al.setTimeout(Alert.FOREVER);
				midlet.getDisplay().setCurrent(al, this);
			} catch (MediaException e) {
				Alert al = new Alert("MediaException");
				al.setString("" + e.getMessage());
				al.setType(AlertType.ERROR);
				al.setTimeout(Alert.FOREVER);
				midlet.getDisplay().setCurrent(al, this);
			}
		}
	}

	public final void stopPlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	private boolean isPlaying() {
		if (player != null && player.getState() == Player.STARTED)
			return true;
		return false;
	}

	/**
	 * Functions for PlayerListener
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.ERROR)) {
			stopPlayer();
			if (autoAdvance) {
				nextItem();
				// Index 0 means nextItem wrapped past the last entry, so play-all stops there.
				if (selectedIndex != 0) {
					playTrack(selectedIndex, true);
				}
			}
		}
	}

	/**
	 * Runs an action chosen from the menu while a file is selected. Paste runs on a new Thread.
	 */
	public final void runMenuAction(int action) {
		if (entries.size() > 0) {
			String entry = "" + entries.elementAt(selectedIndex);
			String label = TrackTags.fileName(entry, false);
			// Folder entries only accept paste, which then targets that folder's parent path.
			if (entry.endsWith("/") && action != 3) {
				// undesired directory operation
				return;
			}
			switch (action) {
			case 0:
				// rename file
				getDisplay().setCurrent(new RenameForm(this, label));
				break;
			case 1:
				// cut file
				clipboardMode = "cut";
				clipboardPath = entry;
				break;
			case 2:
				// copy file
				clipboardMode = "copy";
				clipboardPath = entry;
				break;
			case 3:
				// paste file is separated into a new function to get around thread contraints
				if (!clipboardMode.equals("")) {
					new PasteThread(this).start();
				}
				break;
			case 4:
				// delete file
				getDisplay().setCurrent(new FileNameForm(this, label));
				break;
			}
		}
	}

	/**
	 * Pastes a file (after PasteThread calls it)
	 */
	public final void pasteFile() {
		setBusy(true);
		String pastePath = TrackTags.parentOf("" + entries.elementAt(selectedIndex));
		String origFilename = TrackTags.fileName(clipboardPath, true);
		try {
			// a file pasted onto itself stays as it is
			if (clipboardPath.equals(pastePath + origFilename)) {
				throw new IOException();
			}
			FileConnection originalFile = (FileConnection) Connector.open("file://" + clipboardPath, Connector.READ_WRITE);
			int fileSize = (int) originalFile.fileSize();
			// check if a file exists at the new location, delete it if necessary
			FileConnection pasteFile = (FileConnection) Connector.open("file://" + pastePath + origFilename, Connector.READ_WRITE);
			if (pasteFile.exists()) {
				pasteFile.delete();
			}
			pasteFile.create();
			InputStream in = originalFile.openInputStream();
			OutputStream out = pasteFile.openOutputStream();
			int bytesTotal = 0;
			// allocate buffer of upto half remaining memory
			byte[] buffer = new byte[Math.min((int) (Runtime.getRuntime().freeMemory() / 2), 65536)];
			int readCount = 0;
			while ((readCount = in.read(buffer)) > 0) {
				out.write(buffer, 0, readCount);
				bytesTotal += readCount;
				// The percentage here is overwritten by setProgress on the next line.
				progress = (bytesTotal * 100) / fileSize;
				setProgress(fileSize, bytesTotal);
			}
			out.flush();
			out.close();
			in.close();
			// With cut, the source is deleted only after the copy has been written and closed.
			if (clipboardMode.equals("cut")) {
				originalFile.delete();
			}
			pasteFile.close();
			originalFile.close();
		} catch (Exception e) {
		}
		// The clipboard is emptied whether or not the paste succeeded.
		clipboardMode = "";
		progress = -1;
		setBusy(false);
		new Thread(this).start();
	}

	/**
	 * Renames the selected file once the user enters a new name.
	 * 
	 * @param name
	 *            New name for the file
	 */
	public final void renameFile(String name) {
		clipboardMode = "";
		// The user enters the name without an extension. ".mp3" is always appended.
		name = name + ".mp3";
		String containingDirPath = TrackTags.parentOf("" + entries.elementAt(selectedIndex));
		try {
			FileConnection file = (FileConnection) Connector.open("file://" + entries.elementAt(selectedIndex), Connector.READ_WRITE);
			file.rename(name);
			file.close();
			entries.setElementAt(containingDirPath + name, selectedIndex);
		} catch (IOException e) {
		}
		repaint();
	}

	/**
	 * Deletes a file.
	 */
	public final void deleteFile() {
		clipboardMode = "";
		try {
			FileConnection file = (FileConnection) Connector.open("file://" + entries.elementAt(selectedIndex), Connector.READ_WRITE);
			file.delete();
			file.close();
			// previousItem runs before the removal so the selection lands on the row above.
			// Deleting index 0 of 5 entries wraps the selection to 4. After removal only 4 entries
			// remain, so it is pulled back to 3.
			int oldIndex = selectedIndex;
			previousItem();
			entries.removeElementAt(oldIndex);
			// the previous item of the first one was the last one, which has moved up
			if (selectedIndex > oldIndex) {
				selectedIndex--;
			}
		} catch (IOException e) {
		}
		repaint();
	}
}
