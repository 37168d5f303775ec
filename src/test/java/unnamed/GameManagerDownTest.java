/*
 * Runs a score submission from the network prompt with nothing listening on the service address,
 * so GameManager.request falls back to code "1" and its failure text. The prompt must end in state
 * 4 showing that text, and its listener must hear only onSubmit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameManagerTest.press;
import static unnamed.GameManagerTest.state;
import static com.zenvirex.game.Phone.waitFor;

import com.zenvirex.game.Phone;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

/** The service stand-in is not started: the submission fails with a text instead of hanging. */
public class GameManagerDownTest {
    @Test
    public void submissionWithoutTheServiceShowsTheFailure() throws Exception {
        List<String> calls = new Vector<String>();
        NetworkPromptScreen prompt = GameManagerTest.prompt(Phone.start(), calls);
        prompt.setAction((byte) 2);
        press(prompt, -6);
        press(prompt, -6);
        // Each poll calls update once, so the prompt advances on the test's own thread until its
        // state is no longer 2.
        waitFor(() -> { prompt.update(); return state(prompt) != 2; });
        assertEquals(4, state(prompt));
        assertEquals("网络连接失败，请稍后再试", Phone.field(prompt, "resultText"));
        press(prompt, -6); // 确定
        assertEquals(Arrays.asList("onSubmit"), calls);
    }
}
