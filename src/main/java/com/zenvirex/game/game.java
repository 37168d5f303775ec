package com.zenvirex.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.IntroCanvas;

public final class game extends MIDlet {
   public GameState gameState;
   private IntroCanvas introCanvas = null;

   public game() {
      this.gameState = new GameState(this);
      this.introCanvas = new IntroCanvas(this);
   }

   /**
    * Runs GameState on its own thread, then sets gameVars 34 and 4 and clears the held keys and the frame count.
    */
   public final void startWorker() {
      (new Thread(this.gameState)).start();
      this.gameState.gameVars[34] = 1;
      this.gameState.gameVars[4] = 1;
      GameState.heldKeys = 0L;
      this.gameState.frameCount = 0L;
   }

   public final void startApp() {
      if(!this.introCanvas.finished) {
         Display.getDisplay(this).setCurrent(this.introCanvas);
      } else {
         Display.getDisplay(this).setCurrent(this.gameState);
      }
   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
   }

   public final void setMode(int mode) {
      // The mode is kept only in gameVars[31].
      this.gameState.gameVars[31] = mode;
   }
}
