/*
 * Full-screen yes/no prompt driven by a state machine. State 0 asks whether to go online, 1 offers
 * score submission, 2 waits for SubmitScoreThread, 3 shows success and 4 shows failure. pressKey
 * and releaseKey collect yes (bit 1) and no (bit 2) flags, which take effect only at the next
 * update. Work that may block runs on ConnectThread, ExitThread, InitThread or SubmitScoreThread,
 * which reach the private fields through the static accessors. PromptListener receives each
 * outcome.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class NetworkPromptScreen implements NetworkCallback {
	private int width;
	private int height;
	
	private MIDlet midlet = null;
	
	/**
	 * Code sent with the score when no connection is available; setIssuedCode changes it.
	 */
	private String issuedCode = "10900";
		
	private int yesKey;
	private int noKey;
	private byte state;
	private byte yesNoMode;
	private byte action;
	private static final Font font = Font.getFont(Font.FACE_MONOSPACE,
												Font.STYLE_PLAIN, 
												Font.SIZE_SMALL);
	private int textBottom;
	private String resultText = "";
	private int charsPerLine;
	/**
	 * Width of one wide glyph. charsPerLine treats every character as this wide.
	 */
	private static final int charWidth = font.charWidth('好');
	private static final int lineHeight = font.getHeight();
	/**
	 * update adds pressed bits to heldKeys and clears released ones, but hasKey reads prevPressed.
	 */
	private int heldKeys;
	private int prevPressed;
	private int prevReleased;
	private int pressedKeys;
	private int releasedKeys;
	
	private int points;
	/**
	 * Static, so it is shared by all instances. Accepting the first prompt sets it to true and
	 * cancelling sets it to false.
	 */
	public static boolean active = false;
	private boolean success = false;

	/**
	 * Written by SubmitScoreThread through setDone and read by update in state 2.
	 */
	private boolean done = false;	
	
	private PromptListener listener = null;

	/**
	 * Besides its own fields, the constructor gives the MIDlet to GameManager, sets up the network
	 * with a fixed channel, pay code and key, installs the soft keys and sets GameManager.enabled
	 * to false.
	 */
	public NetworkPromptScreen(MIDlet midlet, byte yesNoMode, 
			boolean highScoreState, int width, int height, 
			PromptListener listener) {
		this.midlet = midlet;
		GameManager.midlet = midlet;
		// The size is fixed at 240 by 320, so textBottom is 220. If '好' is 12 pixels wide,
		// charsPerLine is (240 - 10) / 12 = 19.
		this.width = 240;
		this.height = 320;
		this.textBottom = this.height - 100;
		this.charsPerLine = (this.width - 10) / charWidth;
		this.listener = listener;
		
		String key = "YOUR_SERVICE_KEY";
		String payCode = "YOUR_PAY_CODE";
		int channelId = 10808;
		GameManager.initNetwork(channelId, payCode, key);
		// yesNoMode is forced to 0, so yesKey and noKey are 6 and 7 whatever argument was passed.
		this.yesNoMode = 0;
		
		
		switch(this.yesNoMode) {
		case 0:
			this.yesKey = 6;
			this.noKey = 7;
			break;
		case 1:
		case 2:
			this.yesKey = 21;
			this.noKey = 22;
			break;
		case 3:
			this.yesKey = -21;
			this.noKey = -22;
			break;
		case 4:
			this.yesKey = 21;
			this.noKey = 22;
		}
		
		// The codes are passed negated, so mode 0 installs -6 and -7.
		GameManager.setSoftKeys(-this.yesKey, -this.noKey);
		
		GameManager.enabled = false;
	}
	
	public static void startInitThread() {
		new InitThread().start();
	}

	public final void startConnectThread() {
		new ConnectThread(this).start();
	}

	public final void startExitThread() {
		new ExitThread(this).start();
	}

	
	/**
	 * "0" keeps the current code. Any other value is parsed and reduced modulo 10010, so "20000"
	 * becomes "9990". Non-numeric text throws NumberFormatException, and null throws
	 * NullPointerException.
	 */
	public final void setIssuedCode(String text) {
		if(!text.equals("0")) {
			int value = Integer.valueOf(text).intValue();
			this.issuedCode = String.valueOf(value % 10010);
		}

	}

	/**
	 * Takes the key's absolute value and returns bit 1 for yesKey, bit 2 for noKey
	 * and 0 for anything else. Modes 2 and 3 swap the keys to 22 and 21.
	 */
	private final int mapKeyCode(int keyCode) {
		// Negative soft-key codes map like positive ones, so -6 and 6 both give 1 in mode 0.
		int keyVal = keyCode > 0?keyCode:-keyCode;
		
		if(2 == this.yesNoMode || 3 == this.yesNoMode) {
			this.yesKey = 22;
			this.noKey = 21;
		}
		
		byte result;
		if(keyVal == this.yesKey) {
			result = 1;
		} else if(keyVal == this.noKey) {
			result = 2;
		} else {
			result = 0;
		}
		
		return result;
	}

	/**
	 * Bits are OR-ed, so several presses between updates merge. A key that is neither yes nor no
	 * adds nothing.
	 */
	public final void pressKey(int keyCode) {
		this.pressedKeys |= this.mapKeyCode(keyCode);
	}

	public final void releaseKey(int keyCode) {
		this.releasedKeys |= this.mapKeyCode(keyCode);
	}

	private final boolean hasKey(int key) {
		return (this.prevPressed & key) != 0;
	}

	/**
	 * Takes this frame's presses and releases, then clears the collectors so a press is not acted
	 * on again next frame.
	 */
	public final void update() {
		this.prevPressed = this.pressedKeys;
		this.prevReleased = this.releasedKeys;
		this.heldKeys |= this.prevPressed;
		this.heldKeys &= ~this.prevReleased;
		this.pressedKeys = 0;
		this.releasedKeys = 0;
			switch(this.state) {
			case 0://主体界面
					// Yes in state 0 follows action. Action 0 starts ConnectThread and action 1
					// starts ExitThread, each followed by onAccept. Action 2 moves to the submit
					// prompt with no callback.
					if(hasKey(1)) {
						active = true;
						switch(this.action) {
							case 0:
						    	System.out.println("PROMPTS_CIRECLE");
								
 								this.startConnectThread();
								this.listener.onAccept();
								return;
							case 1:
						     	this.startExitThread();
								this.listener.onAccept();
								return;
							case 2:
								this.state = 1;
								return;
							default:
								return;
						}
					}
	
					// No is checked only when yes was absent, because every yes branch returns.
					if(this.hasKey(2)) {
						active = false;
						this.listener.onCancel();
					}
				break;
			case 1:
					if(this.hasKey(1)) {
						// The thread is started and the state moves to 2 in the same frame. The
						// thread later fills in resultText and success.
						new SubmitScoreThread(this, this.points).start();
						this.state = 2;
						break;
					}

					// Declining the submission reports onSubmit, the same callback a failed
					// submission gets.
					if(this.hasKey(2)) {
						this.listener.onSubmit();
					}
					break;
			case 2://thread state
					// SubmitScoreThread clears done at start and sets it only after storing the
					// result, so success is read after it is final.
					if(done) {
						if(success) {
							this.state = 3;
							return;
						}
						else {
							this.state = 4;
							return;
						}
					}
					break;
			// Both result states wait for yes: success calls onConfirm and failure calls onSubmit.
			case 3:
					if(this.hasKey(1)) {
						this.listener.onConfirm();
					}
					break;
			case 4:
					if(this.hasKey(1)) {
						this.listener.onSubmit();
					}
			}

	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.width, this.height);
		switch(this.state) {
		case 0://主体界面
			g.setColor(0);
			g.fillRect(0, 0, this.width, this.height);
			g.setColor(-1);
			// Three lines, lineHeight + 5 apart, centred around mid-height. At height 320 the
			// middle line's top is at y 160.
			int centerX = this.width >> 1;
			int centerY = this.height >> 1;
			int lineStep = lineHeight + 5;
			g.drawString("需要接入互联网", centerX, centerY - lineStep, Graphics.TOP | Graphics.HCENTER);
			g.drawString("才能使用互动功能", centerX, centerY, Graphics.TOP | Graphics.HCENTER);
			g.drawString("是否立刻接入？", centerX, centerY + lineStep, Graphics.TOP | Graphics.HCENTER);
			// In modes 2 and 3 the yes and no labels swap sides to match the swapped keys in
			// mapKeyCode.
			if(2 == this.yesNoMode || 3 == this.yesNoMode) {
				g.drawString("否", 5, this.height, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("是", this.width - 5, this.height, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("是", 5, this.height, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", this.width - 5, this.height, Graphics.BOTTOM | Graphics.RIGHT);
			}
			break;
		case 1://提交成绩界面
			g.setColor(16777215);
			centerX = this.width >> 1;
			lineStep = lineHeight + 5;

			// Submit prompt lines start at y 50, one lineStep apart.
			g.drawString((new StringBuffer("您的当前积分：")).append(this.points).toString(), centerX, 50, Graphics.TOP | Graphics.HCENTER);
			g.drawString("是否提交成绩？", centerX, lineStep + 50, Graphics.TOP | Graphics.HCENTER);
			g.drawString("选择 是 提交成绩", centerX, 50+(lineStep <<1), Graphics.TOP | Graphics.HCENTER);
			g.drawString("选择 否 返回上级菜单", centerX, lineStep * 3 + 50, Graphics.TOP | Graphics.HCENTER);
			if(2 == this.yesNoMode || 3 == this.yesNoMode) {
				g.drawString("否", 5, this.height, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("是", this.width - 5, this.height, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString("是", 5, this.height, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", this.width - 5, this.height, Graphics.BOTTOM | Graphics.RIGHT);
			}
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, this.width, this.height);
			g.setColor(-1);
			g.drawString("提交中，请稍后", this.width >> 1, this.height >> 1, Graphics.TOP | Graphics.HCENTER);
			break;
		case 3:
			g.setColor(0);
			g.fillRect(0, 0, this.width, this.height);
			// The result text is wrapped at charsPerLine, and only the "确定" label is drawn.
			this.drawWrappedText(g, this.resultText, this.charsPerLine, 10, 50, -1);
			if (2 == this.yesNoMode || 3 == this.yesNoMode)
				g.drawString("确定", this.width - 5, this.height,
						Graphics.BOTTOM | Graphics.LEFT);
			else
				g.drawString("确定", 5, this.height, Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 4:
			g.setColor(0);
			g.fillRect(0, 0, this.width, this.height);
			this.drawWrappedText(g, this.resultText, this.charsPerLine, 10, 50, -1);
			if (2 == this.yesNoMode || 3 == this.yesNoMode)
				g.drawString("确定", this.width - 5, this.height,
						Graphics.BOTTOM | Graphics.LEFT);
			else
				g.drawString("确定", 5, this.height, Graphics.BOTTOM | Graphics.LEFT);
			break;
		}

	}

	public final void setPoints(int points) {
		this.points = points;
	}

	public final void setState(byte state) {
		this.state = state;
	}

	public final void setAction(byte action) {
		this.action = action;
	}

	/**
	 * Splits text into chunks of perLine characters, one chunk per lineHeight, starting at (10,
	 * 50) in colour -1. Only lines whose top is above textBottom are drawn. For example, 45
	 * characters at 19 per line give 2 full lines plus a last line of 7 characters starting at
	 * index 38. A perLine of 0 throws ArithmeticException.
	 */
	private void drawWrappedText(Graphics g, String text, int perLine, int x,
			int y, int color) {
		int length = text.length();
		if (length == 0) {
			return;
		} else {
			int fullLines = length / perLine;
			int remainder = length % perLine;
			int lineCount = fullLines + (remainder != 0 ? 1 : 0);
			g.setColor(-1);
			int line = 0;
			// A text shorter than one line is drawn in a single call.
			if (length < perLine) {
				g.drawSubstring(text, 0, length, 10, 50, 0);
			} else if (length % perLine == 0) {
				for (line = 0; line < lineCount; ++line)
					if (50 + line
							* NetworkPromptScreen.lineHeight > 0
							&& 50 + line
									* NetworkPromptScreen.lineHeight < this.textBottom)
						g.drawSubstring(text, line * perLine, perLine, 10,
								50
										+ line
										* NetworkPromptScreen.lineHeight, 0);
			} else if (remainder != 0) {
				for (line = 0; line < lineCount - 1; ++line)
					if (50 + line
							* NetworkPromptScreen.lineHeight > 0
							&& 50 + line
									* NetworkPromptScreen.lineHeight < this.textBottom)
						g.drawSubstring(text, line * perLine, perLine, 10,
								50
										+ line
										* NetworkPromptScreen.lineHeight, 0);
				// After the loop, line equals lineCount - 1, so the partial line sits right below
				// the full ones.
				if (50 + line * NetworkPromptScreen.lineHeight > 0
						&& 50 + line
								* NetworkPromptScreen.lineHeight < this.textBottom)
					g.drawSubstring(text, (lineCount - 1) * perLine, length
							- (lineCount - 1) * perLine, 10,
							50 + line * NetworkPromptScreen.lineHeight, 0);
			}

		}
	}


	/**
	 * Package-level accessors through which the worker threads read and write this screen's
	 * private fields.
	 */
	static MIDlet getMidlet(NetworkPromptScreen screen) {
		return screen.midlet;
	}

	static void setDone(NetworkPromptScreen screen, boolean value) {
		screen.done = value;
	}
	
	static void setResultText(NetworkPromptScreen screen, String text) {
		screen.resultText = text;
	}
	
	static void setSuccess(NetworkPromptScreen screen, boolean flag) {
		screen.success = flag;
	}
	
	static String getIssuedCode(NetworkPromptScreen screen) {
		return screen.issuedCode;
	}
}
