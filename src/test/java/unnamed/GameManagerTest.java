package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenvirex.game.Phone.waitFor;

import com.zenvirex.game.Phone;
import com.zenvirex.game.game;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 4 of GameManager (job 2, the score, is PlayTest job 6's) against the service stand-in, through NetworkPromptScreen. */
public class GameManagerTest {
    static game midlet;
    static Process stub;
    /**
     * A fresh list per test, since JUnit makes a new instance for each test.
     */
    final List<String> calls = new Vector<String>();
    NetworkPromptScreen prompt;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
        stub = Phone.startStub();
    }

    @AfterClass
    public static void stop() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    @Before
    public void newPrompt() {
        GameManager.disconnect();
        prompt = prompt(midlet, calls);
    }

    @Test
    public void connectThreadOpensTheCircle() throws Exception {
        // Saved before pressing, so the wait after returnToGame can check that the same screen
        // comes back.
        Displayable gameScreen = Display.getDisplay(midlet).getCurrent();
        prompt.setAction((byte) 0);
        press(prompt, -6);
        assertEquals(Arrays.asList("onAccept"), calls);
        assertTrue(NetworkPromptScreen.active);
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas);
        assertEquals("返回游戏", ((MenuScreen) GameManager.screens[0]).menuLabels[1]);
        assertNotEquals("10900", NetworkPromptScreen.getIssuedCode(prompt)); // the service's code
        GameManager.returnToGame();
        waitFor(() -> Display.getDisplay(midlet).getCurrent() == gameScreen);
        assertNull(GameManager.screens[0]);
    }

    @Test
    public void initThreadConnectsInTheBackground() throws Exception {
        NetworkPromptScreen.startInitThread();
        waitFor(() -> GameManager.isConnected());
    }

    static NetworkPromptScreen prompt(MIDlet midlet, final List<String> calls) {
        return new NetworkPromptScreen(midlet, (byte) 0, false, 240, 320, new PromptListener() {
            public void onConfirm() { calls.add("onConfirm"); }
            public void onSubmit() { calls.add("onSubmit"); }
            public void onAccept() { calls.add("onAccept"); }
            public void onCancel() { calls.add("onCancel"); }
        });
    }

    static void press(NetworkPromptScreen prompt, int keyCode) {
        // Sends the key, then runs one update, so each press is handled before the caller's next
        // step without a worker loop.
        prompt.pressKey(keyCode);
        prompt.update();
    }

    static int state(NetworkPromptScreen prompt) {
        // Reads the prompt's state field through Phone.field as a boxed Byte.
        return ((Byte) Phone.field(prompt, "state")).intValue();
    }
}
