/*
 * Plays the game through the running MIDlet: each test presses keys through Phone and waits for
 * values to appear in the game's gameVars (v) and entities arrays, read live. Every test shares
 * one MIDlet, booted once in boot with sound off. Tests run in name order because they build on
 * each other's saved state: job 3 saves progress that job 4 loads. The @Before hook returns to the
 * title menu first, and the @After hook fails a test if any screen drew an image slot it had not
 * loaded.
 */
package com.zenvirex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import unnamed.GameManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 8's play jobs on the running MIDlet (sound off). Each test starts and ends on the title
 * menu; they run in name order because job 4 continues the progress job 3 saved. Job 7 writes the
 * cleared stages into the record store before continuing, as the issue allows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * ASCII codes of the number keys '2', '8', '4', '6', '5' and '0', as the phone sends them;
     * FIRE and the soft keys use the negative codes that IntroCanvas also tests.
     */
    private static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIVE = 53, JUMP = 48;
    private static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Set once in boot and shared by every test; v and entities are the live arrays themselves, so
     * each read sees the game's current values.
     */
    private static GameState state;
    private static int[] v;
    private static int[][] entities;
    private static Process stub;
    /** What drawPattern logged of image slots that a screen drew before it loaded them. */
    private static final StringBuffer unloaded = new StringBuffer();

    @BeforeClass
    public static void boot() throws Exception {
        // Autoflushing wrapper that still prints every line. Each distinct "GrPtn() Image == null"
        // line is kept only once, via the indexOf check. The buffer is never emptied, so one
        // logged line makes drewNoUnloadedImage fail in this test and every later one.
        System.setOut(new PrintStream(System.out, true) {
            public void println(String line) {
                if (line.startsWith("GrPtn() Image == null") && unloaded.indexOf(line) < 0) {
                    unloaded.append(line).append('\n');
                }
                super.println(line);
            }
        });
        // RIGHT_SOFT answers 否 to the intro's sound question.
        state = Phone.toTitle(RIGHT_SOFT);
        v = state.gameVars;
        entities = (int[][]) Phone.field("entities");
        stub = Phone.startStub();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    /** Every screen a job showed drew its map and sprites from image sets it had loaded. */
    @After
    public void drewNoUnloadedImage() {
        assertEquals("", unloaded.toString());
    }

    @Before
    public void onTitle() throws Exception {
        // A test that fails midway can leave the game in play (20) or on the select screen (50);
        // toTitle has a route back from each.
        if (v[4] == 20 || v[4] == 50) {
            toTitle();
        }
        Phone.waitFor(() -> v[4] == 16 && v[7] == 10 && v[18] == 0);
    }

    @Test
    public void job1NewGameSelectsAStageThenIntroReadyAndPlay() throws Exception {
        // The cursor v[37] starts on 4, and the keys UP, LEFT, LEFT, DOWN must move it to 1, 0, 2,
        // 5 in turn; so a LEFT from 0 lands on 2.
        start(false);
        assertEquals(10, v[30]);
        assertEquals(4, v[37]);
        int[] keys = {UP, LEFT, LEFT, DOWN};
        int[] cells = {1, 0, 2, 5};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            assertEquals(cells[i], v[37]);
        }
        Phone.press(FIVE);
        Phone.waitFor(() -> v[4] == 60 && v[10] == 207);
        assertEquals(4, v[9]);
        Phone.waitFor(() -> v[4] == 70 && v[10] == 58);
        Phone.waitFor(() -> v[4] == 20 && ent(0, 6) == 208);
        toTitle();
        // These are the same keys as start(true), the ranking entry. It reaches the select screen
        // with v[30] at 1, where start(false) gave 10.
        Phone.press(LEFT_SOFT);
        Phone.press(DOWN);
        Phone.press(LEFT_SOFT);
        Phone.waitFor(() -> v[4] == 50 && v[7] == 1);
        assertEquals(1, v[30]);
        toTitle();
    }

    @Test
    public void job2WalkJumpShootAndTheEnemy() throws Exception {
        start(false);
        stage(UP, LEFT);
        assertEquals(1, v[10]);
        // Key events are sent directly, not through press, so the key stays down until released;
        // this walk ends only once v[55] becomes positive.
        Phone.display().keyPressed(RIGHT);
        Phone.waitFor(() -> v[55] > 0, 4);
        Phone.display().keyReleased(RIGHT);
        assertTrue(ent(0, 5) > 120);
        Phone.display().keyPressed(JUMP);
        // The jump counts only once entity 0's field 6 has dropped below 200. The next wait needs
        // it back at 208 and v[36] at 0.
        Phone.waitFor(() -> ent(0, 6) < 200, 2);
        Phone.display().keyReleased(JUMP);
        Phone.waitFor(() -> ent(0, 6) == 208 && v[36] == 0, 3);
        hold(LEFT, 100);
        Phone.press(FIVE);
        int shot = 3; // slot 1 is the enemy, 2 is kept for bosses
        while (shot < 255 && ent(shot, 0) != 2) {
            shot++;
        }
        int x = ent(shot, 5);
        Thread.sleep(200);
        // Once 200 ms have passed, the shot's field 5 must have decreased, because the hold on
        // LEFT turned the player before firing.
        assertTrue(ent(shot, 5) < x);
        Phone.display().keyPressed(RIGHT);
        Phone.waitFor(() -> ent(0, 34) < 20, 8);
        Phone.display().keyReleased(RIGHT);
        // Walking right until field 34 first falls below 20; the first value it takes there must
        // be exactly 16.
        assertEquals(16, ent(0, 34));
        shootEnemy();
        // Job 6 kills the same enemy and expects the same 100 in the uploaded result and in
        // hiScores[0].
        assertEquals(100, v[92]);
        toTitle();
    }

    @Test
    public void job3ExitsLeadToTheBossWhoseDefeatIsSaved() throws Exception {
        start(false);
        stage(UP, LEFT);
        shootEnemy();
        Phone.display().keyPressed(RIGHT);
        Phone.waitFor(() -> v[4] == 150, 8);
        Phone.waitFor(() -> v[4] == 20 && v[10] == 2);
        // RIGHT stays held through the change to 150 and back to play with v[10] at 2. Only then
        // is it released and pressed again, so the walk continues into the next area.
        Phone.display().keyReleased(RIGHT);
        Phone.display().keyPressed(RIGHT);
        Phone.waitFor(() -> v[4] == 100, 8);
        Phone.display().keyReleased(RIGHT);
        assertEquals(3, v[10]);
        Phone.waitFor(() -> v[4] == 100 && v[38] > 0);
        Phone.waitFor(() -> v[4] == 110);
        assertEquals(20, v[38]);
        // At most 60 presses of FIVE, stopping as soon as v[4] leaves 110; the next wait then
        // gives 4 s for the change to 120.
        for (int i = 0; i < 60 && v[4] == 110; i++) {
            Phone.press(FIVE);
        }
        Phone.waitFor(() -> v[4] == 120, 4);
        // The frame that enters 120 marks the stage and saves it; record waits for that frame.
        assertEquals("1", Phone.record(57));
        assertEquals(1, v[201]);
        Phone.press(FIVE);
        Phone.waitFor(() -> v[4] == 50 && v[7] == 1);
        // RIGHT_SOFT leaves the select screen for the title, with record 57 holding "1" for job 4.
        Phone.press(RIGHT_SOFT);
    }

    @Test
    public void job4ContinueRestoresTheSavedProgress() throws Exception {
        start(false);
        // A new game starts from v[201] at 0 even though the store holds "1". Only the continue
        // path below brings back 1, together with v[30] at 11.
        assertEquals(0, v[201]);
        Phone.press(RIGHT_SOFT);
        onTitle();
        continueSaved();
        assertEquals(11, v[30]);
        assertEquals(1, v[201]);
        Phone.press(RIGHT_SOFT);
    }

    @Test
    public void job5LosingAllHealthLeadsToContinueSelectOrTitle() throws Exception {
        start(false);
        stage(UP);
        die();
        // After the first death, FIVE continues in the same stage, with v[10] at 19 and field 34
        // back to 20. After the second, DOWN then FIVE picks the select screen instead.
        assertEquals(202, v[10]);
        Phone.press(FIVE);
        Phone.waitFor(() -> v[4] == 20 && v[69] == 0);
        assertEquals(19, v[10]);
        assertEquals(20, ent(0, 34));
        die();
        Phone.press(DOWN);
        Phone.press(FIVE);
        Phone.waitFor(() -> v[4] == 50 && v[7] == 1);
        Phone.press(RIGHT_SOFT);
        onTitle();
        start(true);
        stage(UP);
        // In the ranking run, v[8] after each death reads 1, 0, then -1. At -1, FIVE leads to the
        // title (16) instead of back into play, which is why that pass has no play wait.
        for (int lives = 1; lives >= -1; lives--) {
            die();
            assertEquals(lives, v[8]);
            Phone.press(FIVE);
            if (lives >= 0) {
                Phone.waitFor(() -> v[4] == 20 && v[69] == 0);
            }
        }
        Phone.waitFor(() -> v[4] == 16);
    }

    @Test
    public void job6PauseMenusUploadTheScoreAndReturnToTitleRanksIt() throws Exception {
        start(true);
        stage(UP, LEFT);
        shootEnemy();
        Phone.press(RIGHT_SOFT);
        Phone.waitFor(() -> v[4] == 80 && v[7] == 1);
        assertEquals(203, v[10]);
        // On the pause screen (80), RIGHT sets v[24] to 9; once FIVE resumes play, v[23] must
        // equal 9 too.
        Phone.press(RIGHT);
        assertEquals(9, v[24]);
        Phone.press(FIVE);
        Phone.waitFor(() -> v[4] == 20 && v[10] == 1);
        assertEquals(9, v[23]);
        Phone.press(LEFT_SOFT);
        Phone.waitFor(() -> v[4] == 180 && v[7] == 1);
        assertEquals(201, v[10]);
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(LEFT_SOFT);
        Phone.waitFor(() -> v[4] == 602);
        Phone.press(RIGHT_SOFT);
        Phone.waitFor(() -> v[4] == 180);
        Phone.press(UP); // 积分上传, then 是 to go online and 是 to submit
        Phone.press(LEFT_SOFT);
        Phone.waitFor(() -> v[4] == 606);
        Object prompt = Phone.field("promptScreen");
        Phone.press(LEFT_SOFT);
        Phone.press(LEFT_SOFT);
        Phone.waitFor(() -> ((String) Phone.field(prompt, "resultText")).length() > 0);
        String answer = (String) Phone.field(prompt, "resultText");
        assertTrue(answer, answer.startsWith("成绩100已提交") && answer.contains("排名第"));
        // The upload leaves no session open.
        assertNull(GameManager.session);
        Phone.press(LEFT_SOFT); // 确定
        Phone.waitFor(() -> v[4] == 180);
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(LEFT_SOFT);
        Phone.waitFor(() -> v[4] == 603);
        Phone.press(LEFT_SOFT);
        Phone.waitFor(() -> v[4] == 16 && v[7] == 10);
        assertEquals(100, ((int[]) Phone.field("hiScores"))[0]);
        assertEquals("100", Phone.record(9));
    }

    @Test
    public void job7AllEightClearedOpenTheLaterSelects() throws Exception {
        // Progress that continue reads: records 57-64 are the eight stages (gameVars[201..208]),
        // 71-74 select 51's four stages (gameVars[215..218]; 218 opens select 52).
        synchronized (state) {
            RecordStore store = Phone.store();
            for (int id = 57; id <= 74; id++) {
                // Records 65 to 70 are left as they are.
                if (id <= 64 || id >= 71) {
                    store.setRecord(id, new byte[] {'1'}, 0, 1);
                }
            }
            store.closeRecordStore();
        }
        continueSaved();
        Phone.press(FIVE);
        // With all eight stages marked cleared, FIVE on the select screen leads to state 51.
        // Entering from there starts stage 8 with v[10] at 114.
        Phone.waitFor(() -> v[4] == 51 && v[7] == 1);
        Phone.press(FIVE);
        Phone.waitFor(() -> v[4] == 20 && v[69] == 0);
        assertEquals(8, v[9]);
        assertEquals(114, v[10]);
        die();
        Phone.press(DOWN);
        Phone.press(FIVE);
        Phone.waitFor(() -> v[4] == 50 && v[7] == 1);
        Phone.press(FIVE);
        Phone.waitFor(() -> v[4] == 51 && v[7] == 1);
        Phone.press(RIGHT_SOFT);
        // RIGHT_SOFT on select 51 opens select 52, which needs record 74 (gameVars[218]); its
        // first stage is 12 with v[10] at 153.
        Phone.waitFor(() -> v[4] == 52 && v[7] == 1);
        Phone.press(FIVE);
        Phone.waitFor(() -> v[4] == 20 && v[69] == 0);
        assertEquals(12, v[9]);
        assertEquals(153, v[10]);
        toTitle();
    }

    /** From the title menu: 开始游戏, then the ranking entry or normal mode's new game. */
    private static void start(boolean ranking) throws Exception {
        // Both modes open with LEFT_SOFT. The ranking entry then presses DOWN where normal mode
        // presses LEFT_SOFT, before the final LEFT_SOFT.
        Phone.press(LEFT_SOFT);
        if (ranking) {
            Phone.press(DOWN);
        } else {
            Phone.press(LEFT_SOFT);
        }
        Phone.press(LEFT_SOFT);
        Phone.waitFor(() -> v[4] == 50 && v[7] == 1);
    }

    /** From the title menu: 开始游戏, normal mode, continue (texts[9]) to the select screen. */
    private static void continueSaved() throws Exception {
        Phone.press(LEFT_SOFT);
        Phone.press(LEFT_SOFT);
        Phone.press(DOWN);
        Phone.press(LEFT_SOFT);
        Phone.waitFor(() -> v[4] == 50 && v[7] == 1);
    }

    /** Moves the select cursor, enters the stage, skips the intro and waits out READY. */
    private static void stage(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
        Phone.press(FIVE);
        Phone.waitFor(() -> v[4] == 60 && v[7] == 1);
        // FIRE skips the intro (60); play counts as ready once v[69] is back to 0.
        Phone.press(FIRE);
        Phone.waitFor(() -> v[4] == 20 && v[69] == 0);
    }

    /** Shoots until slot 1 no longer holds the enemy (bank 5): a later shot may reuse the slot. */
    private static void shootEnemy() throws Exception {
        // At most ten shots. The assertion fails if bank 5 still sits in slot 1 after them.
        for (int i = 0; i < 10 && ent(1, 0) == 5; i++) {
            Phone.press(FIVE);
        }
        assertTrue(ent(1, 0) != 5);
    }

    /** Walks left into the start room's pit and waits for the continue screen. */
    private static void die() throws Exception {
        Phone.display().keyPressed(LEFT);
        // LEFT stays held until v[4] reaches 220 (up to 8 s); field 34 must then be 0, and the
        // continue screen counts as up once v[7] is 1.
        Phone.waitFor(() -> v[4] == 220, 8);
        Phone.display().keyReleased(LEFT);
        assertEquals(0, ent(0, 34));
        Phone.waitFor(() -> v[7] == 1);
    }

    /** From play, through the options' 返回主菜单 and its confirmation. */
    private static void toTitle() throws Exception {
        if (v[4] == 20) {
            // Waits for v[69] at 0, as stage() does, before opening the options with LEFT_SOFT. UP
            // selects 返回主菜单, giving its confirmation (603), and a last LEFT_SOFT confirms it.
            Phone.waitFor(() -> v[69] == 0);
            Phone.press(LEFT_SOFT);
            Phone.waitFor(() -> v[4] == 180 && v[7] == 1);
            Phone.press(UP);
            Phone.press(LEFT_SOFT);
            Phone.waitFor(() -> v[4] == 603);
            Phone.press(LEFT_SOFT);
        } else {
            // Outside play, a single RIGHT_SOFT is enough; the wait below then holds whichever
            // route was taken.
            Phone.press(RIGHT_SOFT);
        }
        Phone.waitFor(() -> v[4] == 16 && v[7] == 10 && v[18] == 0);
    }

    private static void hold(int key, long ms) throws Exception {
        // Holds the key for exactly ms, without the 200 ms pauses that Phone.press adds around a
        // press.
        Phone.display().keyPressed(key);
        Thread.sleep(ms);
        Phone.display().keyReleased(key);
    }

    /**
     * The row i is an entity slot and f one of its fields; slot 0 is the player.
     */
    private static int ent(int i, int f) {
        return entities[i][f];
    }
}
