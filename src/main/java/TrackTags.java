import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * ID3 tags of one MP3 file on the memory card: reads the ID3v2 tag (versions 2.3 and 2.4) with the
 * ID3v1 tag behind it, and rewrites both.
 */
public final class TrackTags {

	public static String pathPrefix = "file://";

	public String title = "";
	public String artist = "";
	public String album = "";
	public byte[] cover;

	private String path;
	private BrowserScreen browser;

	// what the last read found: tag version, the frames to keep, the picture frame, where the
	// audio lies and the ID3v1 tag (null where there is none)
	private int version = 3;
	private byte[] frames = new byte[0];
	private byte[] pictureFrame;
	private long audioStart;
	private long audioEnd;
	private byte[] v1;

	public TrackTags(String path, BrowserScreen browser) {
		this.path = path;
		this.browser = browser;
	}

	/**
	 * Reads the tags. Fields missing from the ID3v2 tag are taken from the ID3v1 tag.
	 */
	public final void load() {
		// Any failure is swallowed, so what was found before it stays and the rest stays empty. A
		// folder path gives "||".
		try {
			read();
			if (v1 != null) {
				if (title.equals(""))
					title = chars(v1, 3, 30, 1, true);
				if (artist.equals(""))
					artist = chars(v1, 33, 30, 1, true);
				if (album.equals(""))
					album = chars(v1, 63, 30, 1, true);
			}
		} catch (Exception e) {
		}
	}

	private void read() throws IOException {
		FileConnection fc = (FileConnection) Connector.open(pathPrefix + path, Connector.READ);
		long size = fc.fileSize();
		DataInputStream in = fc.openDataInputStream();
		byte[] head = new byte[10];
		in.readFully(head);
		long pos = 10;
		if (new String(head, 0, 3).equals("ID3")) {
			// The tag size is sync-safe and leaves out the 10-byte header. Bytes 0,0,1,0 mean 128.
			byte[] tag = new byte[number(head, 6, 7)];
			in.readFully(tag);
			pos += tag.length;
			// a 2.4 tag may have a footer
			audioStart = pos + ((head[5] & 0x10) != 0 ? 10 : 0);
			// A tag of another version is skipped whole. Its frames are not kept, and a save then
			// writes version 3.
			if (head[3] == 3 || head[3] == 4) {
				version = head[3];
				parse(tag);
			}
		}
		audioEnd = size;
		// The ID3v1 tag is the last 128 bytes and is only looked for where it cannot overlap the
		// ID3v2 tag.
		if (size >= pos + 128) {
			skip(in, size - 128 - pos);
			byte[] tail = new byte[128];
			in.readFully(tail);
			if (new String(tail, 0, 3).equals("TAG")) {
				v1 = tail;
				audioEnd -= 128;
			}
		}
		in.close();
		fc.close();
	}

	/**
	 * Takes title, artist, album and picture from the ID3v2 frames and keeps the others.
	 */
	private void parse(byte[] tag) throws IOException {
		ByteArrayOutputStream kept = new ByteArrayOutputStream();
		int i = 0;
		// Stops at padding (a zero byte) or where no 10-byte frame header fits.
		while (i + 10 <= tag.length && tag[i] != 0) {
			String id = new String(tag, i, 4);
			// Frame sizes are sync-safe in 2.4 and plain in 2.3.
			int len = number(tag, i + 4, version == 4 ? 7 : 8);
			int body = i + 10;
			if (id.equals("TIT2")) {
				title = text(tag, body, len);
			} else if (id.equals("TPE1")) {
				artist = text(tag, body, len);
			} else if (id.equals("TALB")) {
				album = text(tag, body, len);
			} else if (id.equals("APIC")) {
				// The whole frame with its header is kept, so a save can write it back unchanged.
				pictureFrame = new byte[10 + len];
				System.arraycopy(tag, i, pictureFrame, 0, pictureFrame.length);
				// skip encoding, MIME type, picture type and description
				int w = (tag[body] == 1 || tag[body] == 2) ? 2 : 1;
				int p = body + 1;
				while (tag[p] != 0)
					p++;
				// Skips the zero that ends the MIME type, and the picture type byte.
				p += 2;
				while (tag[p] != 0 || tag[p + w - 1] != 0)
					p += w;
				p += w;
				cover = new byte[body + len - p];
				System.arraycopy(tag, p, cover, 0, cover.length);
			} else {
				kept.write(tag, i, 10 + len);
			}
			// A size that runs past the tag ends in an exception, which load() and save() catch.
			i = body + len;
		}
		frames = kept.toByteArray();
	}

	/**
	 * Rewrites the file with new tags. The audio and the other frames stay; the picture stays
	 * where coverImage is null. On an error the original file stays as it was.
	 */
	public final void save(byte[] title, byte[] artist, byte[] album, String fileTitle, String fileArtist, String fileAlbum, byte[] coverImage) {
		FileConnection copy = null;
		try {
			// Read again so the offsets, frames and ID3v1 tag match the file as it is now.
			read();
			ByteArrayOutputStream tag = new ByteArrayOutputStream();
			writeFrame(tag, "TIT2", title);
			writeFrame(tag, "TPE1", artist);
			writeFrame(tag, "TALB", album);
			if (coverImage != null) {
				ByteArrayOutputStream picture = new ByteArrayOutputStream();
				// Encoding 0, MIME type, a zero, picture type 3 (front cover), then an empty
				// description.
				picture.write(0);
				// A first byte of 0x89 is taken as PNG and anything else as JPEG.
				picture.write(("image/" + (coverImage[0] == (byte) 0x89 ? "png" : "jpeg")).getBytes());
				picture.write(new byte[] { 0, 3, 0 });
				picture.write(coverImage);
				writeFrame(tag, "APIC", picture.toByteArray());
			} else if (pictureFrame != null) {
				tag.write(pictureFrame);
			}
			// The kept frames follow the new ones, and no padding is written.
			tag.write(frames);

			// write a copy beside the original
			copy = (FileConnection) Connector.open(pathPrefix + path + ".tmp", Connector.READ_WRITE);
			if (copy.exists()) {
				copy.delete();
			}
			copy.create();
			OutputStream out = copy.openOutputStream();
			// Flags are 0, so no footer. The tag size is sync-safe in both versions.
			out.write(new byte[] { 'I', 'D', '3', (byte) version, 0, 0 });
			writeNumber(out, tag.size(), 7);
			out.write(tag.toByteArray());

			FileConnection original = (FileConnection) Connector.open(pathPrefix + path, Connector.READ);
			InputStream in = original.openInputStream();
			// Only the bytes between audioStart and audioEnd are copied, so the old tags are never
			// copied.
			skip(in, audioStart);
			byte[] buffer = new byte[8192];
			long total = audioEnd - audioStart;
			long done = 0;
			while (done < total) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, total - done));
				// A file shorter than read() measured fails here, and the copy is deleted.
				if (n < 0) {
					throw new IOException("EOF");
				}
				out.write(buffer, 0, n);
				done += n;
				browser.setProgress((int) total, (int) done);
			}
			in.close();
			original.close();

			// Bytes 93 to 127 (year, comment, genre) come from the old tag. Without one, the genre
			// is 255 and the rest is zeros.
			byte[] tail = new byte[128];
			if (v1 != null) {
				System.arraycopy(v1, 93, tail, 93, 35);
			} else {
				tail[127] = (byte) 255;
			}
			tail[0] = 'T';
			tail[1] = 'A';
			tail[2] = 'G';
			// Title, artist and album sit at 3, 33 and 63, each 30 bytes long.
			latin(fileTitle, tail, 3);
			latin(fileArtist, tail, 33);
			latin(fileAlbum, tail, 63);
			out.write(tail);
			out.close();
		} catch (Exception e) {
			// Any failure before the swap deletes the copy and leaves the original untouched.
			try {
				copy.delete();
				copy.close();
			} catch (Exception e2) {
			}
			return;
		}
		// put the copy in place of the original, which is kept aside until the copy has its name
		try {
			FileConnection original = (FileConnection) Connector.open(pathPrefix + path, Connector.READ_WRITE);
			original.rename(fileName(path, true) + ".old");
			original.close();
			original = (FileConnection) Connector.open(pathPrefix + path + ".old", Connector.READ_WRITE);
			try {
				copy.rename(fileName(path, true));
			} catch (IOException e) {
				original.rename(fileName(path, true));
				throw e;
			}
			original.delete();
			original.close();
			copy.close();
		} catch (IOException e) {
		}
	}

	/**
	 * The header is the ID, the size (sync-safe in 2.4) and two zero flag bytes.
	 */
	private void writeFrame(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
		out.write(id.getBytes());
		writeNumber(out, body.length, version == 4 ? 7 : 8);
		out.write(new byte[2]);
		out.write(body);
	}

	/**
	 * The body of an ID3v2 text frame (UTF-16 with byte order mark).
	 */
	public static byte[] tagValue(String text) {
		// Encoding 1, the BOM FE FF, then big-endian chars. "ab" becomes 01 FE FF 00 61 00 62.
		byte[] b = new byte[3 + text.length() * 2];
		b[0] = 1;
		b[1] = (byte) 0xfe;
		b[2] = (byte) 0xff;
		for (int i = 0; i < text.length(); i++) {
			b[3 + i * 2] = (byte) (text.charAt(i) >> 8);
			b[4 + i * 2] = (byte) text.charAt(i);
		}
		return b;
	}

	/**
	 * Reads the body of a text frame in any of the four encodings.
	 */
	private static String text(byte[] b, int off, int len) throws IOException {
		// The length counts the encoding byte. Encoding 1 is big-endian only after the BOM FE FF,
		// and encoding 2 has no BOM.
		int encoding = b[off];
		if (encoding == 3) {
			return new String(b, off + 1, len - 1, "UTF-8").trim();
		} else if (encoding == 1) {
			return chars(b, off + 3, len - 3, 2, b[off + 1] == (byte) 0xfe);
		}
		return chars(b, off + 1, len - 1, encoding == 0 ? 1 : 2, true);
	}

	/**
	 * Decodes ISO-8859-1 (step 1) or UTF-16 (step 2) text.
	 */
	private static String chars(byte[] b, int off, int len, int step, boolean bigEndian) {
		StringBuffer sb = new StringBuffer();
		// An odd last byte is dropped when step is 2. trim() also strips the zero padding.
		for (int i = off; i + step <= off + len; i += step) {
			int c = b[i] & 0xff;
			if (step == 2) {
				c = bigEndian ? (c << 8) | (b[i + 1] & 0xff) : ((b[i + 1] & 0xff) << 8) | c;
			}
			sb.append((char) c);
		}
		return sb.toString().trim();
	}

	private static void latin(String s, byte[] b, int off) {
		// Cut to the 30 bytes of a field. Only the low byte of each char is kept.
		for (int i = 0; i < s.length() && i < 30; i++) {
			b[off + i] = (byte) s.charAt(i);
		}
	}

	/**
	 * Reads a 4-byte number of 7 (sync-safe) or 8 bits a byte.
	 */
	private static int number(byte[] b, int off, int bits) {
		int n = 0;
		for (int i = 0; i < 4; i++) {
			// With 7 bits, bytes 0,0,1,0 give 128.
			n = (n << bits) | (b[off + i] & 0xff);
		}
		return n;
	}

	private static void writeNumber(OutputStream out, int n, int bits) throws IOException {
		for (int i = 3; i >= 0; i--) {
			// Sync-safe sizes above 2^28-1 lose their top bits.
			out.write((n >> (i * bits)) & ((1 << bits) - 1));
		}
	}

	private static void skip(InputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			// A skip of 0 is taken as the end of the file.
			if (skipped <= 0) {
				throw new IOException("EOF");
			}
			n -= skipped;
		}
	}

	/**
	 * A path ending in '/' gives "". The extension starts at the last dot.
	 */
	public static String fileName(String path, boolean withExtension) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (!withExtension && name.lastIndexOf('.') >= 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return name;
	}

	/**
	 * Name of the folder that holds the file.
	 */
	public static String folderName(String path) {
		String folder = parentOf(path);
		// "/c/music/a.mp3" gives "/c/music/", then "/c/music", then "music".
		return fileName(folder.substring(0, folder.length() - 1), true);
	}

	/**
	 * Path of the folder that holds the file, with its trailing slash (a folder's own path).
	 */
	public static String parentOf(String path) {
		// A path without a slash gives "".
		return path.substring(0, path.lastIndexOf('/') + 1);
	}
}
