package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Choice item whose value steps with the LEFT and RIGHT game actions and has no bounds of its own.
 */
final class SpinnerItem extends ChoiceItem {
     public final void updateState() {
     }
 
     protected final void handleKeyAction() {
         // The listener is told before the key is read or the value changes.
         if (listener != null)
             listener.onKeyAction();
         int key = GameCanvas.keyCode;
         if (useHeldKey)
             key = GameCanvas.heldKeyCode;
         if (key == Canvas.LEFT || key == Canvas.RIGHT) {
             if (key == Canvas.LEFT)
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
