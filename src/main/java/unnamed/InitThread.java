/*
 * Runs GameManager.connect on its own thread once started.
 */
package unnamed;

final class InitThread extends Thread {
        public final void run() {
        	GameManager.connect();
        }

}
