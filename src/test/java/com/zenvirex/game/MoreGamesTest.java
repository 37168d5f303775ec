package com.zenvirex.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * Issue 7 job 3 on the running MIDlet. Headless MicroEmulator answers platformRequest with an
 * info message naming the URL; notifyDestroyed then ends the MIDlet (the JVM stays), so this job
 * has a class, and a JVM, of its own.
 */
public class MoreGamesTest {
    private final StringBuffer messages = new StringBuffer();

    @Test
    public void job3MoreGamesOpensThePageThenExits() throws Exception {
        Message.addListener((level, title, text, error) -> messages.append(text));
        GameState state = Phone.toTitle(-6);
        Phone.press(56);
        Phone.press(-6);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(state.midlet) == null);
        Phone.waitFor(() -> messages.indexOf("http://wap.example/gamecms/") >= 0);
        assertEquals("更多游戏 chosen", 1, state.gameVars[30]);
    }
}
