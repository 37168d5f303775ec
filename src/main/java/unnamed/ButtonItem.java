package unnamed;

/**
 * A button of a circle screen. The screens only set and read its focus.
 */
abstract class ButtonItem extends ScreenElement {
	boolean focused;
}
