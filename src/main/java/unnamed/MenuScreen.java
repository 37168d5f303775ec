/*
 * Base menu screen that draws a framed layout with a title band, a bottom soft-key band and a
 * content panel, and keeps a list of ScreenElements. The constructor fits the content rectangle
 * between 25-pixel top and bottom bands with 3 to 4 pixel margins. paintByState picks the frame
 * from menuState, and paintMenu adds the soft-key labels. Key codes 99 and 98 in onUpdate, and
 * taps on the bottom band in handlePointerPressed, open MenuPopupScreen or go back. Pointer focus
 * runs through updateSelection and activateSelected, and ensureFocus gives the first element focus
 * when none has it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends BaseScreen implements ItemEventListener {

	public MenuScreen() {
		Util.log("..........father init");
		contentX = 0+4;
		contentY = 25+3;
		// At width 240 the panel is 232 pixels wide from x 4. At height 320 it is 320 - 25 - 25 -
		// 3 - 3 = 264 pixels tall from y 28.
		contentWidth = width-4- 4;
		contentHeight = height-25-25 -3-3;
		// menuLabels index 0 is drawn at the left soft key and index 1 at the right.
		leftLabelIndex = 0;
		rightLabelIndex = 1;

	}

	/**
	 * Draws the frame, then the soft-key labels vertically centred in the 25-pixel bottom band and
	 * inset 9 pixels from each screen edge.
	 */
	public void paintMenu(Graphics g) {
		this.paintByState(g);
		int barTop = height - 25;
		g.setColor(16777215);
		// `25 - h >> 1` parses as (25 - h) >> 1, so a 15 px font gives a 5 px offset into the bar.
		g.drawString(this.menuLabels[this.leftLabelIndex], 9,
				barTop + (25 - g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		int rightTop = height - 25;
		g.setColor(16777215);
		g.drawString(this.menuLabels[this.rightLabelIndex],
				this.width - 9, rightTop
						+ (25 - g.getFont().getHeight() >> 1),
				Graphics.TOP | Graphics.RIGHT);

		int leftTop = this.height - 25;
		g.setColor(16777215);
		g.drawString(this.menuLabels[this.leftLabelIndex],9, leftTop + (25
			- g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		
		paintRightSoftKey(g);
	}

	protected final void paintRightSoftKey(Graphics g) {
		int barTop = height - 25;
		g.setColor(16777215);
		g.drawString(menuLabels[rightLabelIndex], width - 9, barTop
				+ (25 - g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * State 1 and any unlisted state use paintDefaultFrame with the logo. State 2 draws the title
	 * string in its place. State 3 has no top band, and its white panel starts at top and is
	 * height - 28 pixels tall.
	 */
	protected final void paintByState(Graphics g) {
		switch (menuState) {
		case 1:
			paintDefaultFrame(g);
			break;
		case 2: {
			g.setClip(left, top, width, height);
			g.setColor(16777215);
			g.fillRect(left, top, width, height);
			int y = top;
			g.setColor(5876190);
			g.fillRect(left, y, width, 12);
			y += 12;
			g.setColor(3315412);
			g.fillRect(left, y, width, 11);
			g.setFont(Util.mainFont);
			g.setColor(16777215);
			// A null title is replaced so that drawString receives a string.
			if (title == null)
				title = "";
			// The y is measured from 0 rather than from top. With a 15-pixel font it is (25 - 15)
			// >> 1 = 5.
			g.drawString(title, width / 2, 
					25 - g.getFont().getHeight() >> 1, 
							Graphics.TOP | Graphics.HCENTER);
			// The bottom band is an 11-pixel strip at the bottom edge with a 12-pixel strip above
			// it, 23 pixels in all.
			y = top + height - 11;
			g.setColor(3315412);
			g.fillRect(left, y, width, 11);
			y -= 12;
			g.setColor(5876190);
			g.fillRect(left, y, width, 12);
			g.setColor(12703200);
			// The middle band starts at y 23 and is height - 46 tall, which removes both 23-pixel
			// bands.
			g.fillRect(left, 23, width, height - 46);
			g.setColor(16777215);
			// The white content panel is painted last, so it covers that middle band.
			g.fillRect(contentX, contentY, contentWidth, contentHeight);
		}
		    break;
		case 3:
			{
				g.setClip(left, top, width, height);
				g.setColor(16777215);
				g.fillRect(left, top, width, height);
				int y = top + height - 11;
				g.setColor(3315412);
				g.fillRect(left, y, width, 11);
				y -= 12;
				g.setColor(5876190);
				g.fillRect(left, y, width, 12);
				g.setColor(12703200);
				g.fillRect(left, 23, width, height - 46);
				g.setColor(16777215);
				g.fillRect(contentX, top, contentWidth, height - 25 - 3);
			}
			break;

		default:
			paintDefaultFrame(g);
			break;
		}
	}

	/**
	 * Same layout as state 2, but the top band carries the logo instead of the title.
	 */
	private void paintDefaultFrame(Graphics g) {
		g.setClip(left, top, width, height);
		g.setColor(16777215);
		g.fillRect(left, top, width, height);
		int y = top;
		g.setColor(5876190);
		g.fillRect(left, y, width, 12);
		y += 12;
		g.setColor(3315412);
		g.fillRect(left, y, width, 11);
		// The logo sits 2 pixels from the left, vertically centred in the 25-pixel top band.
		// GameManager.logoImage has to be loaded before painting, because its height is read here.
		g.drawImage(GameManager.logoImage, 2, 25 - GameManager.logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		y = top + height - 11;
		g.setColor(3315412);
		g.fillRect(left, y, width, 11);
		y -= 12;
		g.setColor(5876190);
		g.fillRect(left, y, width, 12);
		g.setColor(12703200);
		g.fillRect(left, 23, width, height - 46);
		g.setColor(16777215);
		g.fillRect(contentX, contentY, contentWidth, contentHeight);
		
	}

	public void handleEvent(Object source, int value) {
	}

	/**
	 * Key 99 opens the popup unless the left label is empty. Key 98 calls returnToGame when the
	 * right label reads "返回游戏" and calls onBack otherwise.
	 */
	public void onUpdate() {
		super.onUpdate();
		if (GameCanvas.keyCode == 99) {
			if (!this.menuLabels[0].equals("")) {
				MenuPopupScreen popup = new MenuPopupScreen();
				GameManager.screens[1] = popup;
			}
		} else if (GameCanvas.keyCode == 98) {
			if ("返回游戏".equals(this.menuLabels[1]))
				GameManager.returnToGame();
			else
				this.onBack();
		}
	}

	/**
	 * The owner is set before the element is added, so the element can report back through
	 * handleEvent, as SpinnerItem does when its value changes.
	 */
	public final void addElement(ScreenElement element) {
		element.owner = this;
		items.addElement(element);
	}

	/**
	 * Builds a type 1 spinner with a LabelItem for the title and a ValueLabel for choices. Each is
	 * half the screen width minus the margin: at width 240 that is 120 - 4 - 2 = 114 pixels.
	 */
	public final ChoiceItem createSpinnerItem(String title, String choices,
			int itemX, int itemY, int itemWidth, int itemHeight, int labelLeft) {
		ChoiceItem spinner = new SpinnerItem();
		spinner.type = 1;
		spinner.font = Util.secondaryFont;
		spinner.setBounds(itemX, itemY, itemWidth, itemHeight);
		spinner.framed = false;
		TextItem label = new LabelItem(this, title, itemFont);
		label.width =width / 2- width / 50 - 2;
		label.height = itemHeight;
		label.top = itemY;
		spinner.setLabelItem(label);
		// label.left is set only after setLabelItem, so it ends up as labelLeft whatever that call
		// left there.
		label.left = labelLeft;
		TextItem value = new ValueLabel(this, choices, itemFont);
		value.width = width / 2 - width / 50 - 2;
		value.height = itemHeight;
		value.top = itemY;
		spinner.setValueItem(value);
		// Moves the value text 4 pixels right of wherever setValueItem placed it.
		value.left += 4;
		spinner.focused = true;
		// setValue(0) runs only after the label and value items are attached.
		spinner.setValue(0);
		addElement(spinner);
		return spinner;
	}

	/**
	 * Works in two passes. First, every button, choice and wrapper loses focus, including the
	 * inner item of a choice's focused entry. Then the first element under the pointer gains focus
	 * and gets updateState. If the pointer is over none of them, no button, choice or wrapper is
	 * left focused.
	 */
	public void updateSelection() {
		int size = items.size();
		for (int index = 0; index < size; index++) {
			ScreenElement element = (ScreenElement) items
					.elementAt(index);
			if (element instanceof ButtonItem) {
				ButtonItem item = (ButtonItem) element;
				item.focused = false;
			} else if (element instanceof ChoiceItem) {
				ChoiceItem choice = (ChoiceItem) element;
				choice.focused = false;
				TextItem selected = choice.getFocusedItem();
				if (selected != null) {
					if (selected instanceof NestedItem)
						((NestedItem) selected).inner.focused = false;
					else if (selected instanceof WrapperItem)
						((WrapperItem) selected).inner.focused = false;
				}
			} else if (element instanceof WrapperItem)
				((WrapperItem) element).inner.focused = false;
		}
		for (int index = 0; index < size; index++) {
			ScreenElement element = (ScreenElement) items
					.elementAt(index);
			if (element.isPointerInside()) {
				if (element instanceof ButtonItem) {
					ButtonItem button = (ButtonItem) element;
					button.focused = true;
				}
				if (element instanceof ChoiceItem) {
					ChoiceItem choice = (ChoiceItem) element;
					choice.focused = true;
				}
				if (element instanceof WrapperItem) {
					WrapperItem wrapper = (WrapperItem) element;
					wrapper.inner.focused = true;
				}
				element.updateState();
				break;
			}
		}
	}

	/**
	 * A tap below screenHeight - 25 lies in the soft-key band and goes to handlePointerPressed.
	 * Otherwise the first element under the pointer is focused and activated. Buttons after it
	 * keep their focus, because the loop stops at the hit.
	 */
	public void activateSelected() {
		if (GameCanvas.pointerY > GameCanvas.screenHeight - 25) {
			handlePointerPressed();
		} else {
			int size = items.size();
			for (int index = 0; index < size; index++) {
				ScreenElement element = (ScreenElement) items
						.elementAt(index);
				if (element instanceof ButtonItem) {
					ButtonItem item = (ButtonItem) element;
					item.focused = false;
				}
				if (element.isPointerInside()) {
					if (element instanceof ButtonItem) {
						ButtonItem button = (ButtonItem) element;
						button.focused = true;
					}
					if (element instanceof ChoiceItem) {
						ChoiceItem choice = (ChoiceItem) element;
						choice.focused = true;
					}
					Util.log("-------------------------is in "
							+ element);
					element.activate();
					break;
				}
			}
		}
	}

	/**
	 * The left hit box starts at x 0 and y screenHeight - 25 and is 30 tall, as wide as "菜单" plus
	 * 20. The right box is as wide as "返回游戏" plus 10 and ends 1 pixel past the right edge. The two
	 * boxes act like keys 99 and 98 in onUpdate.
	 */
	public void handlePointerPressed() {
		if (Util.hitTest(GameCanvas.pointerX, GameCanvas.pointerY, 0, GameCanvas.screenHeight - 25,
				Util.mainFont.stringWidth("菜单") + 20, 30)) {
			if (!menuLabels[0].equals("")) {
				MenuPopupScreen popup = new MenuPopupScreen();
				GameManager.screens[1] = popup;
			}
		} else if (Util.hitTest(GameCanvas.pointerX, GameCanvas.pointerY, GameCanvas.screenWidth
				- Util.mainFont.stringWidth("返回游戏") - 9,
				GameCanvas.screenHeight - 25, 
				Util.mainFont.stringWidth("返回游戏") + 10, 
				30)) {
			
			if ("返回游戏".equals(menuLabels[1]))
				GameManager.returnToGame();

			else
				onBack();
		}
	}

	// 返回逻辑
	
	public void onBack() {
	}

	/**
	 * Looks for a focused button, wrapper inner or choice. If none is found, the first button or
	 * choice in list order gets focus. Wrappers are never given focus by this fallback.
	 */
	public final void ensureFocus() {
		boolean found = false;
		int size = items.size();
		for (int index = 0; index < size; index++) {
			ScreenElement element = (ScreenElement) items
					.elementAt(index);
			if (element instanceof ButtonItem) {
				ButtonItem item = (ButtonItem) element;
				if (item.focused) {
					found = true;
					break;
				}
			} else if (element instanceof WrapperItem) {
				WrapperItem wrapper = (WrapperItem) element;
				if (wrapper.inner != null && wrapper.inner.focused) {
					found = true;
					break;
				}
			} else if (element instanceof ChoiceItem) {
				ChoiceItem choice = (ChoiceItem) element;
				if (choice.focused) {
					found = true;
					break;
				}
			}
		}
		if (!found) {
			for (int index = 0; index < size; index++) {
				ScreenElement element = (ScreenElement) items
						.elementAt(index);
				if (element instanceof ButtonItem) {
					ButtonItem button = (ButtonItem) element;
					button.focused = true;
					break;
				}
				if (element instanceof ChoiceItem) {
					ChoiceItem choice = (ChoiceItem) element;
					// A type 0 choice also focuses its first entry, while type 1 (spinners from
					// createSpinnerItem) only takes focus itself.
					switch (choice.type) {
					case 0:
						choice.focused = true;
						choice.focusFirst();
						break;
					case 1:
						choice.focused = true;
						break;
					}
					// A choice of any other type is left unfocused but still ends the search.
					break;
				}
			}
		}
	}

	/**
	 * An empty left label turns off the popup menu in both onUpdate and handlePointerPressed.
	 */
	public String menuLabels[] = { "菜单", "上一级" };
	/**
	 * Read by paintByState. Its initial 0, like any unlisted value, gives the default frame.
	 */
	public byte menuState;

	public String title = "";

}
