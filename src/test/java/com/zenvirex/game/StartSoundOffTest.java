package com.zenvirex.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 否 on the intro starts the same loop with the sound mode off. */
public class StartSoundOffTest {
    @Test
    public void soundOffAnswerReachesTheTitleMuted() throws Exception {
        GameState state = Phone.toTitle(-7);
        assertEquals(0, state.gameVars[31]);
    }
}
