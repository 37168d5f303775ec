package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Client of the game's online service and keeper of the circle screens. Each request is an HTTP
 * GET to the address in the JAD property Service-URL, and each reply is UTF-8 text: a result code
 * line ("0" is success), then the text. open gives a session and a code, submit takes a score on
 * the session or, without one, with the code, and close ends the session.
 */
public final class GameManager {
	/** The MIDlet whose JAD property Service-URL gives the service address. */
	public static MIDlet midlet = null;

	/** Slot 0 is the circle screen shown, slot 1 the popup over it. */
	public static BaseScreen[] screens = new BaseScreen[2];

	public static Image logoImage = null;

	/** True while the circle screens are shown in place of the game. */
	public static boolean enabled = false;

	/** The service's session, null when not connected. */
	public static String session = null;

	/** Key codes of the left and right soft keys. */
	public static int leftSoftKey;
	public static int rightSoftKey;

	private static int channelId;
	private static String payCode;
	private static String key;

	/** The code the service handed out with the session. */
	private static String issuedCode = "0";

	private static Display display = null;
	private static Displayable gameScreen = null;

	private static final String FAILURE_TEXT = "网络连接失败，请稍后再试";

	public static void initNetwork(int channelId, String payCode, String key) {
		GameManager.channelId = channelId;
		GameManager.payCode = payCode;
		GameManager.key = key;
		try {
			logoImage = Image.createImage("/gm_logo.png");
		} catch (IOException e) {
			System.out.println((new StringBuffer("gm_logo.png: ")).append(e).toString());
		}
	}

	public static void setSoftKeys(int left, int right) {
		leftSoftKey = left;
		rightSoftKey = right;
	}

	/**
	 * Opens a session for the channel and key. On a refusal or a failure session stays null.
	 */
	public static void connect() {
		String[] result = request((new StringBuffer("open?channel=")).append(channelId)
				.append("&key=").append(key).append("&pay=").append(payCode).toString());
		if (result[0].equals("0")) {
			int split = result[1].indexOf('\n');
			issuedCode = result[1].substring(split + 1);
			session = result[1].substring(0, split);
		}
	}

	public static boolean isConnected() {
		return session != null;
	}

	/**
	 * Tells the service the session ends and forgets it.
	 */
	public static void disconnect() {
		if (session != null) {
			request((new StringBuffer("close?session=")).append(session).toString());
			session = null;
		}
	}

	public static String[] submitScore(int score) {
		return request((new StringBuffer("submit?session=")).append(session)
				.append("&score=").append(score).toString());
	}

	public static String[] submitScoreWithCode(int score, String code) {
		return request((new StringBuffer("submit?code=")).append(code)
				.append("&score=").append(score).toString());
	}

	/**
	 * Connects if needed, hands the callback the service's code and shows the circle screen on a
	 * GameCanvas in place of the game's screen, which returnToGame shows again. Nothing is shown
	 * when the service cannot be reached.
	 */
	public static void openCircle(MIDlet midlet, NetworkCallback callback) {
		if (session == null)
			connect();
		if (session != null) {
			callback.setIssuedCode(issuedCode);
			MenuScreen screen = new MenuScreen();
			screen.menuLabels[1] = "返回游戏";
			screens[0] = screen;
			display = Display.getDisplay(midlet);
			gameScreen = display.getCurrent();
			enabled = true;
			display.setCurrent(new GameCanvas());
		}
	}

	public static void returnToGame() {
		screens[0] = null;
		screens[1] = null;
		enabled = false;
		display.setCurrent(gameScreen);
	}

	/**
	 * Leaves through the SDK: the session is closed at the service, then the MIDlet ends.
	 */
	public static void exit(MIDlet midlet) {
		disconnect();
		midlet.notifyDestroyed();
	}

	/**
	 * Sends one request and returns {code, text}. Any failure to reach the service gives code "1"
	 * with FAILURE_TEXT.
	 */
	private static String[] request(String query) {
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open((new StringBuffer(midlet
					.getAppProperty("Service-URL"))).append(query).toString());
			in = connection.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
				out.write(b);
			String reply = new String(out.toByteArray(), "UTF-8");
			int split = reply.indexOf('\n');
			return new String[] { reply.substring(0, split), reply.substring(split + 1) };
		} catch (Exception e) {
			System.out.println((new StringBuffer("service request failed: ")).append(e).toString());
			return new String[] { "1", FAILURE_TEXT };
		} finally {
			try {
				if (in != null)
					in.close();
				if (connection != null)
					connection.close();
			} catch (IOException e) {
			}
		}
	}
}
