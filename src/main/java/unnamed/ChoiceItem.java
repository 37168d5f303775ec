package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An item of a circle screen made of a label text and a value text, with an int value that a
 * subclass changes from the keys while the item has focus. The value text lists the choices
 * separated by '|', and the value is the index of the one shown.
 */
abstract class ChoiceItem extends ScreenElement {
	/**
	 * Told on every key action, before the key is read.
	 */
	interface KeyActionListener {
		void onKeyAction();
	}

	/** 0 focuses its first entry along with itself, 1 (a spinner) takes focus only itself. */
	int type;
	/** The font the value is shown in. */
	Font font;
	/** Draws a border round the item. */
	boolean framed;
	boolean focused;
	int value;
	/** Reads the key held down instead of the key pressed since the last update. */
	boolean useHeldKey;
	KeyActionListener listener;

	private TextItem labelItem;
	private TextItem valueItem;
	private TextItem focusedItem;

	final void setBounds(int x, int y, int width, int height) {
		left = x;
		top = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * The label sits at the item's left edge and is the entry the item starts on.
	 */
	final void setLabelItem(TextItem item) {
		item.parent = this;
		item.left = left;
		labelItem = item;
		focusedItem = item;
	}

	/**
	 * The value sits at the item's right edge.
	 */
	final void setValueItem(TextItem item) {
		item.parent = this;
		item.left = left + width - item.width;
		valueItem = item;
	}

	final void setValue(int value) {
		this.value = value;
		refresh();
	}

	/**
	 * Brings the value back among the choices, wrapping round at either end.
	 */
	final void refresh() {
		int count = 1;
		for (int index = valueItem.text.indexOf('|'); index >= 0; index = valueItem.text
				.indexOf('|', index + 1))
			count++;
		value = (value % count + count) % count;
	}

	final TextItem getFocusedItem() {
		return focusedItem;
	}

	final void focusFirst() {
		focusedItem = labelItem;
	}

	/**
	 * Called on each update that has a key pressed or held while the item has focus.
	 */
	protected abstract void handleKeyAction();

	public void paintItem(Graphics g) {
		g.setFont(labelItem.font);
		labelItem.paintLabel(g);
		labelItem.paintLabelOverlay(g, value);
		g.setFont(font);
		valueItem.paintLabel(g);
		valueItem.paintLabelOverlay(g, value);
		if (framed) {
			g.setColor(0);
			g.drawRect(left, top, width - 1, height - 1);
		}
	}
}
