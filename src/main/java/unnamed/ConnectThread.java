package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Opens the online service for this MIDlet off the UI thread and passes the screen as the
 * callback.
 */
final class ConnectThread extends Thread {
        ConnectThread(NetworkPromptScreen netword) {
            this.screen = netword;
        }
        
        public final void run() {
        	MIDlet midlet = NetworkPromptScreen.getMidlet(this.screen);
			NetworkPromptScreen screen = this.screen;
			GameManager.openCircle(midlet,screen);
        }

        private NetworkPromptScreen screen;
}
