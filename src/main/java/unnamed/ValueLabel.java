package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The value text of a choice item: its text lists the choices separated by '|', and it shows
 * the one the item's value picks, centred in a white box. Its box is placed by the choice item,
 * so the screen it is made for is not kept.
 */
final class ValueLabel extends TextItem {
	ValueLabel(MenuScreen screen, String choices, Font font) {
		super(0, choices, font);
	}

	public final void paintLabel(Graphics g) {
		g.setColor(16777215);
		g.fillRect(left, top + 1, width, height - 1);
	}

	public final void paintLabelOverlay(Graphics g, int value) {
		int start = 0;
		for (int index = 0; index < value; index++)
			start = text.indexOf('|', start) + 1;
		int end = text.indexOf('|', start);
		g.setColor(0);
		g.drawString(end < 0 ? text.substring(start) : text.substring(start, end), left + width
				/ 2, top + ((height - g.getFont().getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);
	}
}
