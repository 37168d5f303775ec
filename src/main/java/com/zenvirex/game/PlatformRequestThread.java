/*
 * On its own thread, asks the MIDlet to open a fixed address through platformRequest. The finally
 * block calls notifyDestroyed whether the request returned or threw.
 */
package com.zenvirex.game;

final class PlatformRequestThread extends Thread {
   private GameState state;

   PlatformRequestThread(GameState state) {
      this.state = state;
   }

   public final void run() {
      try {
         this.state.midlet.platformRequest("http://wap.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
         return;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         this.state.midlet.notifyDestroyed();
      }

   }
}
