package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Choice item whose value steps with keys 2 and 5 and has no bounds of its own.
 */
final class SpinnerItem extends ChoiceItem {
     public final void updateState() {
     }
 
     protected final void handleKeyAction() {
         // The listener is told before the key is read or the value changes.
         if (listener != null)
             listener.onKeyAction();
         int i = GameCanvas.keyCode;
         if (useLastKey)
             i = GameCanvas.lastKeyCode;
         if (i == 2 || i == 5) {
             if (i == 2)
                 value--;
             else
                 value++;
             refresh();
             // The owner gets the value after refresh, so it sees the updated display state.
             owner.handleEvent(this, value);
         }
     }
 
     public final void paintItem(Graphics g) {
         g.setColor(5876190);
         g.fillRect(left, top, width, height);
         super.paintItem(g);
     }
 }
