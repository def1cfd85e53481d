/*
 * Provides one shared small proportional font, its line height for layout, fixed-colour drawing of
 * a dark blue background and black text, and a lower-case helper.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text and background drawing helpers.
 */
public final class TextUtil {

	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final int lineHeight = font.getHeight();

	public static void drawBackground(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x404080);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Text is anchored at its top-left corner, so y is the top of the line and successive rows
	 * step down by lineHeight.
	 */
	public static void drawText(Graphics g, String text, int x, int y) {
		g.setFont(font);
		g.setColor(0x000000);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static int textWidth(String text) {
		return font.stringWidth(text);
	}

	/**
	 * Lower-case copy, for comparisons that ignore case.
	 */
	public static String normalize(String text) {
		return text.toLowerCase();
	}
}
