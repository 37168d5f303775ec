package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.zenvirex.game.game;

/**
 * First screen of the MIDlet: asks whether to turn sound on, then starts the game's worker
 * thread and hands the display to the game's canvas. "是" sits on the left soft key and "否" on
 * the right, as on the other prompts.
 */
public final class IntroCanvas extends Canvas {
	public boolean finished = false;

	private MIDlet midlet;

	public IntroCanvas(MIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(16777215);
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("是否开启声音？", width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
		g.drawString("是", 5, height, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("否", width - 5, height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * -6 is the left soft key ("是") and -7 the right one ("否"); other keys are ignored.
	 */
	protected final void keyPressed(int keyCode) {
		if (finished || (keyCode != -6 && keyCode != -7)) {
			return;
		}
		game mainMidlet = (game) midlet;
		mainMidlet.setMode(keyCode == -6 ? 1 : 0);
		mainMidlet.startWorker();
		finished = true;
		mainMidlet.startApp();
	}
}
