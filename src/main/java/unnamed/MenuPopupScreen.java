package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The circle's popup menu, which the 菜单 soft key opens over the circle screen. The SDK's menu
 * entries are not part of this game, so it is an empty panel standing on the left soft key;
 * either soft key or a tap closes it.
 */
final class MenuPopupScreen extends BaseScreen {
	public final void paintMenu(Graphics g) {
		int panelHeight = height / 3;
		int panelTop = height - 25 - panelHeight;
		g.setColor(3315412);
		g.fillRect(left, panelTop, width / 2, panelHeight);
		g.setColor(16777215);
		g.fillRect(left + 2, panelTop + 2, width / 2 - 4, panelHeight - 4);
	}

	public final void onUpdate() {
		if (GameCanvas.keyCode == 99 || GameCanvas.keyCode == 98 || GameCanvas.tapped)
			GameManager.screens[1] = null;
	}
}
