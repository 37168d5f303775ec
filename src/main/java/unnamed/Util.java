package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Helpers shared by the circle screens: their two fonts, a console log and a rectangle hit test.
 */
final class Util {
	static final Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);
	static final Font secondaryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	static void log(String message) {
		System.out.println(message);
	}

	/**
	 * True when the point (x, y) lies in the rectangle, its right and bottom edges excluded.
	 */
	static boolean hitTest(int x, int y, int left, int top, int width, int height) {
		return x >= left && x < left + width && y >= top && y < top + height;
	}
}
