/*
 * Runs GameManager.openCircle on a separate thread, passing the screen and the MIDlet read from
 * that screen when the thread runs.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

final class ConnectThread extends Thread {
        ConnectThread(NetworkPromptScreen screen) {
            this.screen = screen;
        }
        
        public final void run() {
        	MIDlet midlet = NetworkPromptScreen.getMidlet(this.screen);
			GameManager.openCircle(midlet,this.screen);
        }

        private NetworkPromptScreen screen;
}
