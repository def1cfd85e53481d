/*
 * Builds MP3 files byte by byte with ID3v2 and ID3v1 tags and checks TrackTags load and save on
 * them, then the search, file info and tag edit screens that show those tags. The helpers write
 * the layouts TrackTags reads: id3 a 10-byte header with a sync-safe size, frame a 10-byte frame
 * header, latin an ISO-8859-1 text body and id3v1 the 128-byte trailer.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class TagsTest extends EmulatorTest {

	static final byte[] PICTURE = audio(200);

	@BeforeClass
	public static void putTaggedFiles() throws Exception {
		put("c/tagged/x.mp3", join(id3(3, frame(3, "TIT2", latin("Birinchi")), frame(3, "TPE1", latin("Sardor")), frame(3, "TALB", latin("Yulduz"))), audio(400)));
		put("c/folder/1.mp3", audio(400));
		put("c/folder/2.mp3", audio(400));
		key(Canvas.KEY_NUM9);
	}

	static byte[] join(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part);
		}
		return out.toByteArray();
	}

	/** A 4-byte size, sync-safe (7 bits a byte) or plain. */
	static byte[] size(int n, int bits) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Byte i holds the value shifted right by (3 - i) * bits and masked to bits wide; e.g.
			// 300 sync-safe gives 0, 0, 2, 44, as 2 * 128 + 44 = 300.
			b[i] = (byte) (n >> (3 - i) * bits & ((1 << bits) - 1));
		}
		return b;
	}

	static byte[] frame(int version, String id, byte[] body) throws Exception {
		return join(id.getBytes(), size(body.length, version == 4 ? 7 : 8), new byte[2], body);
	}

	static byte[] id3(int version, byte[]... frames) throws Exception {
		byte[] body = join(frames);
		// Revision and flag bytes are zero, so TrackTags sees no footer and takes the audio to
		// start right after the body.
		return join(new byte[] { 'I', 'D', '3', (byte) version, 0, 0 }, size(body.length, 7), body);
	}

	static byte[] latin(String text) throws Exception {
		return join(new byte[1], text.getBytes("ISO-8859-1"));
	}

	/** An ID3v1 tag of 1999, genre 17. */
	static byte[] id3v1(String title, String artist, String album) {
		byte[] b = new byte[128];
		String[] fields = { "TAG", title, artist, album, "1999" };
		int[] at = { 0, 3, 33, 63, 93 };
		for (int i = 0; i < fields.length; i++) {
			// Fields are copied without padding; the zeros left around them are trimmed off by
			// TrackTags.chars.
			System.arraycopy(fields[i].getBytes(), 0, b, at[i], fields[i].length());
		}
		b[127] = 17;
		return b;
	}

	static String tags(String path) {
		TrackTags track = new TrackTags(path, browser);
		track.load();
		return track.title + "|" + track.artist + "|" + track.album;
	}

	@Test
	public void loadReadsA24TagInEachEncodingAndItsPicture() throws Exception {
		// Encoding 1 makes parse step in twos past the description: byte order mark, 'd', 0, then
		// the 0, 0 terminator, after which the image bytes begin.
		byte[] picture = join(new byte[] { 1 }, "image/png\0".getBytes(), new byte[] { 3, (byte) 0xff, (byte) 0xfe, 'd', 0, 0, 0 }, PICTURE);
		// The text frames use encodings 3 (UTF-8), 1 (UTF-16 with a little-endian mark) and 2
		// (UTF-16 big-endian without one), and parse must skip the APIC frame ahead of them by its
		// size.
		put("c/t/24.mp3", join(id3(4, frame(4, "APIC", picture), frame(4, "TIT2", join(new byte[] { 3 }, "Qo‘shiq".getBytes("UTF-8"))),
				frame(4, "TPE1", join(new byte[] { 1, (byte) 0xff, (byte) 0xfe }, "Ijrochi".getBytes("UTF-16LE"))),
				frame(4, "TALB", join(new byte[] { 2 }, "Albom".getBytes("UTF-16BE")))), audio(400)));
		TrackTags track = new TrackTags("/c/t/24.mp3", browser);
		track.load();
		assertEquals("Qo‘shiq|Ijrochi|Albom", track.title + "|" + track.artist + "|" + track.album);
		assertArrayEquals(PICTURE, track.cover);
	}

	@Test
	public void loadTakesWhatTheId3v2TagLacksFromTheId3v1Tag() throws Exception {
		put("c/t/v1.mp3", join(audio(400), id3v1("Title", "Artist", "Album")));
		put("c/t/both.mp3", join(id3(3, frame(3, "TIT2", latin("Own"))), audio(400), id3v1("Title", "Artist", "Album")));
		assertEquals("Title|Artist|Album", tags("/c/t/v1.mp3"));
		assertEquals("Own|Artist|Album", tags("/c/t/both.mp3"));
		assertEquals("||", tags("/c/music/"));
	}

	@Test
	public void saveKeepsTheOtherFramesThePictureAndTheAudio() throws Exception {
		byte[] comment = frame(3, "COMM", latin("uzbkeep"));
		byte[] picture = join(new byte[1], "image/png\0".getBytes(), new byte[] { 3, 0 }, PICTURE);
		File file = put("c/t/save.mp3", join(id3(3, frame(3, "TIT2", latin("Old")), comment, frame(3, "APIC", picture)), audio(300), id3v1("t", "a", "b")));
		TrackTags track = new TrackTags("/c/t/save.mp3", browser);
		track.save(TrackTags.tagValue("Yangi"), TrackTags.tagValue("Ijrochi"), TrackTags.tagValue("Albom"), "v1 nomi", "v1 ijrochi", "v1 albom", null);

		byte[] saved = Files.readAllBytes(file.toPath());
		String text = new String(saved, "ISO-8859-1");
		// Every size byte is below 128 here, so the signed bytes shift to the right sync-safe
		// size; the audio begins after it.
		int audioStart = 10 + (saved[6] << 21 | saved[7] << 14 | saved[8] << 7 | saved[9]);
		assertEquals(3, saved[3]);
		assertTrue(text.indexOf(new String(comment, "ISO-8859-1")) > 0);
		assertEquals(new String(audio(300), "ISO-8859-1"), text.substring(audioStart, saved.length - 128));
		assertEquals("TAGv1 nomi", text.substring(saved.length - 128, saved.length - 118));
		// Year at offset 93 and genre 17 in the last byte come over from the old ID3v1 tag.
		assertEquals("1999", text.substring(saved.length - 35, saved.length - 31));
		assertEquals(17, saved[saved.length - 1]);
		track.load();
		assertEquals("Yangi|Ijrochi|Albom", tags("/c/t/save.mp3"));
		// A null cover keeps the old picture frame, so reloading gives the same picture.
		assertArrayEquals(PICTURE, track.cover);
	}

	@Test
	public void saveLeavesAFileItCannotReadAsItWas() throws Exception {
		// the tag claims more bytes than the file has
		byte[] broken = join(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 1, 0 }, audio(20));
		File file = put("c/t/broken.mp3", broken);
		new TrackTags("/c/t/broken.mp3", browser).save(TrackTags.tagValue("x"), TrackTags.tagValue("x"), TrackTags.tagValue("x"), "x", "x", "x", null);
		assertArrayEquals(broken, Files.readAllBytes(file.toPath()));
		assertFalse(new File(file.getPath() + ".tmp").exists());
	}

	static Object search(String name, String title, String artist, String album, boolean inResults) throws Exception {
		key(Canvas.KEY_NUM3);
		SearchForm form = (SearchForm) screen(SearchForm.class);
		form.nameField.setString(name);
		form.titleField.setString(title);
		form.artistField.setString(artist);
		form.albumField.setString(album);
		form.resultsFlagChoice.setSelectedIndex(0, inResults);
		press("Izlash");
		screen(BrowserScreen.class);
		return entries().toString();
	}

	@Test
	public void searchFindsByNameOrTagWhateverTheCase() throws Exception {
		assertEquals("[/c/tagged/x.mp3]", search("", "BIRIN", "", "", false));
		assertEquals("[/c/tagged/x.mp3]", search("", "", "sardor", "", false));
		assertEquals("[/c/tagged/x.mp3]", search("", "", "", "yULDUZ", false));
		assertEquals("[/c/music/a.mp3]", search("A.MP3", "", "", "", false));
		// in the last results only
		assertEquals("[]", search("x.mp3", "", "", "", true));
		key(Canvas.KEY_NUM9);
	}

	@Test
	public void fileInfoShowsTheNameFolderSizeAndTags() throws Exception {
		select("/c/tagged/x.mp3");
		key(Canvas.KEY_NUM1);
		Form form = (Form) screen(FileInfoForm.class);
		String text = "";
		for (int i = 0; i < form.size(); i++) {
			text += ((StringItem) form.get(i)).getText() + "|";
		}
		assertEquals("x.mp3|tagged|" + new File(card, "c/tagged/x.mp3").length() + " bayt|Birinchi|Sardor|Yulduz|", text);
		press("Orqaga");
		screen(BrowserScreen.class);
	}

	@Test
	public void tagEditWritesTheTypedTags() throws Exception {
		TagEditForm form = editTags("/c/music/a.mp3");
		form.titleField.setString("Nom");
		form.artistField.setString("Ijrochi");
		form.albumField.setString("Albom");
		form.fileTitleField.setString("v1 nom");
		press("Saqlash");
		assertEquals("Teglar o'zgartirildi", ((Alert) screen(Alert.class)).getString());
		assertEquals("Nom|Ijrochi|Albom", tags("/c/music/a.mp3"));
		byte[] saved = Files.readAllBytes(new File(card, "c/music/a.mp3").toPath());
		assertEquals("TAGv1 nom", new String(saved, saved.length - 128, 9));
		press("OK");
	}

	@Test
	public void tagEditOfAFolderNamesEachFileAfterItsOwnNameAndFolder() throws Exception {
		TagEditForm form = editTags("/c/folder/");
		// Selecting the first option of each from-name choice names each file's title after its
		// own name without extension and artist and album after its folder.
		form.titleFromNameChoice.setSelectedIndex(0, true);
		form.artistFromNameChoice.setSelectedIndex(0, true);
		form.albumFromNameChoice.setSelectedIndex(0, true);
		press("Saqlash");
		screen(Alert.class);
		assertEquals("1|folder|folder", tags("/c/folder/1.mp3"));
		assertEquals("2|folder|folder", tags("/c/folder/2.mp3"));
		press("OK");
	}
}
