/*
 * Boots the MIDlet through Phone and checks that the intro's sound question ignores the 1 key. It
 * then passes the left soft key's code, -6, to Phone.toTitle to follow the worker loop up to the
 * title. It checks the sound flag, and checks that calling startApp again keeps the game on
 * screen.
 */
package com.zenvirex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.IntroCanvas;

/** The MIDlet's start: the intro's sound question, then the worker loop up to the title. */
public class StartTest {
    @Test
    public void soundOnAnswerStartsTheLoopThroughTheLoaderToTheTitle() throws Exception {
        game midlet = Phone.start();
        Phone.waitFor(() -> Phone.current() instanceof IntroCanvas);
        IntroCanvas intro = (IntroCanvas) Phone.current();
        Phone.press(Phone.KEY_NUM1);
        assertSame("other keys leave the question up", intro, Phone.current());
        assertEquals("no frame has run yet", 0, midlet.gameState.gameVars[7]);

        GameState state = Phone.toTitle(-6);
        assertTrue(intro.finished);
        assertSame(state, Phone.current());
        assertEquals("sound on", 1, state.gameVars[31]);
        midlet.startApp();
        assertSame("a resumed MIDlet shows the game, not the intro", state, Phone.current());
    }
}
