package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The SDK's full-screen canvas for the circle screens. It turns key and pointer events into its
 * statics, and while shown a loop runs onUpdate on the popup in GameManager.screens[1], or on the
 * circle screen in screens[0] when there is no popup, then paints the circle screen and the popup
 * over it.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * The key pressed since the last update, 0 if none: 99 for the left soft key, 98 for the
	 * right one, otherwise the key's game action (2 LEFT, 5 RIGHT, 1 UP, 6 DOWN, 8 FIRE).
	 */
	public static int keyCode;
	/** The key held down, in the same codes, 0 if none. */
	public static int heldKeyCode;
	public static int pointerX;
	public static int pointerY;
	/** Whether the pointer was pressed, or dragged, since the last update. */
	static boolean tapped;
	static boolean dragged;
	public static int screenWidth;
	public static int screenHeight;

	static {
		// Screens are built before their canvas, so the size is measured when the class loads.
		new GameCanvas();
	}

	/** Events since the last update, handed to the statics when the next one starts. */
	private int pressedKey;
	private boolean pressed;
	private boolean moved;
	private volatile boolean shown;

	public GameCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	protected final void showNotify() {
		shown = true;
		new Thread(this).start();
	}

	protected final void hideNotify() {
		shown = false;
	}

	public final void run() {
		while (shown) {
			synchronized (this) {
				keyCode = pressedKey;
				tapped = pressed;
				dragged = moved;
				pressedKey = 0;
				pressed = false;
				moved = false;
			}
			BaseScreen screen = GameManager.screens[1];
			if (screen == null)
				screen = GameManager.screens[0];
			// returnToGame empties both slots.
			if (screen != null)
				screen.onUpdate();
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		for (int index = 0; index < 2; index++)
			if (GameManager.screens[index] != null)
				GameManager.screens[index].paint(g);
	}

	protected final synchronized void keyPressed(int key) {
		if (key == GameManager.leftSoftKey)
			pressedKey = 99;
		else if (key == GameManager.rightSoftKey)
			pressedKey = 98;
		else
			pressedKey = getGameAction(key);
		heldKeyCode = pressedKey;
	}

	protected final void keyReleased(int key) {
		heldKeyCode = 0;
	}

	protected final synchronized void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pressed = true;
	}

	protected final synchronized void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		moved = true;
	}
}
