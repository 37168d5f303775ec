/*
 * Calls GameManager.exit with the screen's MIDlet on a separate thread, so the call does not run
 * on the starting thread.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

final class ExitThread extends Thread {
        ExitThread(NetworkPromptScreen screen) {
            this.screen = screen;
        }

        public final void run() {
        	MIDlet midlet = NetworkPromptScreen.getMidlet(this.screen);
        	GameManager.exit(midlet);
        }

        private NetworkPromptScreen screen;
}
