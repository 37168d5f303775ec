/*
 * Draws a spinner's title centred in the left half-column of a MenuScreen, with a filled highlight
 * when the parent choice item has this label as its focused entry and is itself focused. The
 * parent supplies the focus state, the screen supplies only its width, and the position comes from
 * the TextItem fields that MenuScreen.createSpinnerItem fills in.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class LabelItem extends TextItem {
	        LabelItem(MenuScreen menuScreen, String title,
	                  Font font) {
	            super(0, title, font);
	            this.screen = menuScreen;
	        }
	
	        public final void paintLabel(Graphics g) {
	            // When this label is the focused entry but the parent is not focused, a plain fill
	            // replaces the highlight before the ordinary text is drawn below.
	            if (parent.getFocusedItem() == this) {
	                if (parent.focused) {
	                    g.setColor(3315412);
	                    g.fillRect(screen.width / 50 + 2, top + 1, width,
	                            height - 1);
	                    g.setColor(16777215);
	                    // The centre is the left margin plus half the column. At width 240 that is
	                    // 6 + 57 = 63.
	                    g.drawString(text, screen.width / 50 + 2
	                            + ((screen.width / 2 - screen.width / 50 - 2)
	                            / 2), top
	                            + ((height - g.getFont().getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);
	                    // Returns so the ordinary text pass below does not draw a second copy over
	                    // the highlighted text.
	                    return;
	                } else {
	                    g.setColor(16777215);
	                    g.fillRect(screen.width / 50 + 2, top + 1, width,
	                            height - 1);
	                }
	            }
	          g.setColor(0);
	          g.drawString(text,screen.width / 50 + 2
	             + ((screen.width / 2 - screen.width / 50 - 2) / 2),
	             		top + ((height - g.getFont().getHeight()) >> 1), 
	             		 Graphics.TOP | Graphics.HCENTER);
	        }
	
	        public final void paintLabelOverlay(Graphics g, int value) {
	        }
	
	        private MenuScreen screen;
	    }
