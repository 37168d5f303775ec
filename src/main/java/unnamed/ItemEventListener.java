package unnamed;

/**
 * Owner of a circle screen's items: an item reports a change to it with itself and its new value.
 */
interface ItemEventListener {
	void handleEvent(Object source, int value);
}
