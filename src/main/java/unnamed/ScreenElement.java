package unnamed;

/**
 * An item of a circle screen: a box that knows whether the pointer is on it, and the screen
 * that owns it and hears its events.
 */
abstract class ScreenElement {
	ItemEventListener owner;
	int left;
	int top;
	int width;
	int height;

	final boolean isPointerInside() {
		return Util.hitTest(GameCanvas.pointerX, GameCanvas.pointerY, left, top, width, height);
	}

	/**
	 * Called when the pointer moves onto the element. Elements that do not follow the pointer
	 * leave it empty.
	 */
	public void updateState() {
	}

	/**
	 * Called when the pointer is pressed on the element. Elements that do not react to a press
	 * leave it empty.
	 */
	void activate() {
	}
}
