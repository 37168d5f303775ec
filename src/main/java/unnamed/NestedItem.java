package unnamed;

import javax.microedition.lcdui.Font;

/**
 * An entry of a choice item that holds a button. The screens clear the button's focus through it.
 */
abstract class NestedItem extends TextItem {
	ButtonItem inner;

	NestedItem(int left, String text, Font font) {
		super(left, text, font);
	}
}
