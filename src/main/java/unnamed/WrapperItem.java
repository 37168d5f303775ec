package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A text that wraps a button, either on its own in a screen or as an entry of a choice item. Its
 * focus is the button's.
 */
abstract class WrapperItem extends TextItem {
	ButtonItem inner;

	WrapperItem(int left, String text, Font font) {
		super(left, text, font);
	}
}
