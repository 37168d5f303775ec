package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text of a choice item, such as its label or its value, in its own font. The choice item it
 * belongs to is its parent, and subclasses draw it.
 */
abstract class TextItem extends ScreenElement {
	String text;
	Font font;
	ChoiceItem parent;

	TextItem(int left, String text, Font font) {
		this.left = left;
		this.text = text;
		this.font = font;
	}

	public abstract void paintLabel(Graphics g);

	/**
	 * Drawn over paintLabel with the parent's value.
	 */
	public abstract void paintLabelOverlay(Graphics g, int value);
}
