package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of the circle, as big as the GameCanvas that shows it. Each update GameCanvas calls
 * onUpdate, which hands keys to the focused choice items and the pointer to the items under it,
 * then paints the frame with paintMenu and the items over it.
 */
public abstract class BaseScreen {
	int width = GameCanvas.screenWidth;
	int height = GameCanvas.screenHeight;
	int left;
	int top;
	int contentX;
	int contentY;
	int contentWidth;
	int contentHeight;
	/** Indexes of the labels shown on the left and right soft keys. */
	int leftLabelIndex;
	int rightLabelIndex;
	Vector items = new Vector();
	Font itemFont = Util.mainFont;

	/**
	 * A key pressed or held first makes sure an item has focus, then goes to every focused choice
	 * item. A pointer press activates the item under it, and a drag moves the focus there.
	 */
	public void onUpdate() {
		if (GameCanvas.keyCode != 0 || GameCanvas.heldKeyCode != 0) {
			ensureFocus();
			for (int index = 0; index < items.size(); index++) {
				Object element = items.elementAt(index);
				if (element instanceof ChoiceItem && ((ChoiceItem) element).focused)
					((ChoiceItem) element).handleKeyAction();
			}
		}
		if (GameCanvas.tapped)
			activateSelected();
		else if (GameCanvas.dragged)
			updateSelection();
	}

	final void paint(Graphics g) {
		g.setFont(Util.mainFont);
		paintMenu(g);
		for (int index = 0; index < items.size(); index++) {
			Object element = items.elementAt(index);
			if (element instanceof ChoiceItem)
				((ChoiceItem) element).paintItem(g);
		}
	}

	/**
	 * Paints the screen's frame, in Util.mainFont.
	 */
	public abstract void paintMenu(Graphics g);

	/**
	 * Screens with items override these three: focus the item under the pointer, activate the
	 * item under the pointer, and give focus to an item when none has it.
	 */
	public void updateSelection() {
	}

	public void activateSelected() {
	}

	public void ensureFocus() {
	}
}
