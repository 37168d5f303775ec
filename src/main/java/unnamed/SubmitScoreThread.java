package unnamed;

/**
 * Submits the score in the background and leaves the outcome on the screen. done goes false at
 * start and true only at the end, after the result text and success flag are set.
 */
final class SubmitScoreThread extends Thread {
	        SubmitScoreThread(NetworkPromptScreen screen, int points) {
	            this.screen = screen;
	            
	            this.points = points;
	        }

	        public final void run() {
	            NetworkPromptScreen.setDone(this.screen, false);
	            // Connects first when there is no session yet.
	            if (!ResourceChecker.isReady())
	                GameManager.connect();
	            if (GameManager.isConnected()) {
	                String[] result = GameManager.submitScore(this.points);
	                System.out.println((new StringBuffer("result[0]----> ")).append(result[0]).toString());
	                System.out.println((new StringBuffer("result[1]----> ")).append(result[1]).toString());
	                GameManager.disconnect();
	                // Result index 0 equal to "0" means success, and index 1 is the text shown
	                // either way.
	                if (result[0].equals("0")) {
	                    NetworkPromptScreen.setResultText(this.screen,result[1]);
		                NetworkPromptScreen.setSuccess(this.screen, true);
	                } else {
	                	NetworkPromptScreen.setResultText(this.screen,result[1]);
		                NetworkPromptScreen.setSuccess(this.screen, false);
	                }
	            } else {
	            	// When not connected, the score goes through submitScoreWithCode together with
	            	// the code the screen keeps, and no disconnect follows.
	            	String code = NetworkPromptScreen.getIssuedCode(this.screen);
	                String[] result = GameManager.submitScoreWithCode(this.points,code);
	                System.out.println((new StringBuffer("result[0]----> ")).append(result[0]).toString());
	                System.out.println((new StringBuffer("result[1]----> ")).append(result[1]).toString());
	                if (result[0].equals("0")) {
	                	NetworkPromptScreen.setResultText(this.screen, result[1]);
	                	NetworkPromptScreen.setSuccess(this.screen, true);
	                } else {
	                	NetworkPromptScreen.setResultText(this.screen, result[1]);
	                	NetworkPromptScreen.setSuccess(this.screen, false);
	                }
	            }
	            
	            NetworkPromptScreen.setDone(this.screen, true);
	        }

	        private NetworkPromptScreen screen;
	        private final int points;
	
}
