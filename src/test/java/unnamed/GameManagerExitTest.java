package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static unnamed.GameManagerTest.press;
import static com.zenvirex.game.Phone.waitFor;

import com.zenvirex.game.Phone;
import com.zenvirex.game.game;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 3: ExitThread closes the session at the service and ends the MIDlet. */
public class GameManagerExitTest {
    @Test
    public void exitThreadClosesTheSessionAndEndsTheMidlet() throws Exception {
        game midlet = Phone.start();
        Process stub = Phone.startStub();
        try {
            NetworkPromptScreen prompt = GameManagerTest.prompt(midlet, new Vector<String>());
            String url = midlet.getAppProperty("Service-URL");
            GameManager.connect();
            String session = GameManager.session;
            assertNotNull(session);
            prompt.setAction((byte) 1);
            press(prompt, -6);
            // Headless MicroEmulator does not exit the JVM on notifyDestroyed: it ends the MIDlet
            // and makes its launcher the current MIDlet.
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
            assertNull(GameManager.session);
            URL submit = new URL(url + "submit?session=" + session + "&score=1");
            try (BufferedReader reply = new BufferedReader(new InputStreamReader(submit.openStream()))) {
                assertEquals("1", reply.readLine()); // the service no longer knows the session
            }
        } finally {
            stub.destroy();
            stub.waitFor();
        }
    }
}
