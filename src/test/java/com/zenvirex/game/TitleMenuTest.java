/*
 * Boots once to the title with the sound answered yes, then runs every job on that same canvas.
 * Each test begins with onTitle's wait and label reset, and must leave the canvas back on the
 * title for the next one. Keys go through Phone.press, state is read from gameVars and from fields
 * fetched by Phone.field, and drawing is checked with drawn.
 */
package com.zenvirex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Issue 7's title-side jobs played on the running MIDlet (sound on). Each test starts and ends on
 * the title menu. In headless MicroEmulator notifyDestroyed keeps the JVM but ends the MIDlet for
 * good, so job 9 runs last (name order) and job 3 has its own class, MoreGamesTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    /**
     * 50 and 56 are the MIDP codes of number keys 2 and 8, used as up and down; the negatives are
     * fire and the two soft keys.
     */
    private static final int UP = 50, DOWN = 56, RIGHT = 54, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Static because boot runs once per class, so a test that leaves the canvas off the title
     * stalls every later one in onTitle.
     */
    private static GameState state;
    /** Canvas position of the 240x240 play area's origin. */
    private static int ox, oy;

    @BeforeClass
    public static void boot() throws Exception {
        state = Phone.toTitle(LEFT_SOFT);
        // Centres the 240-pixel play area: on a 240x320 canvas ox is 0 and oy is 40.
        ox = state.getWidth() / 2 - 120;
        oy = state.getHeight() / 2 - 120;
    }

    @Before
    public void onTitle() throws Exception {
        // The three values mark the idle title menu. moveTo(0) then gives each job the same
        // starting entry, which job1's wrap check and job8's entry 1 rely on.
        Phone.waitFor(() -> state.gameVars[4] == 16 && state.gameVars[7] == 10 && state.gameVars[18] == 0);
        moveTo(0);
    }

    @Test
    public void job1LoaderReachesTheTitleAndTheLabelWraps() throws Exception {
        String[] texts = (String[]) Phone.field("texts");
        assertTrue(texts[0].indexOf('0') >= 0 && texts[1].indexOf('一') >= 0);
        assertEquals("设置", texts[5]);
        assertEquals(106, records());
        assertEquals("17", Phone.record(16));
        assertEquals(17, ((int[]) Phone.field("counters"))[1]);
        assertTrue(((int[][]) Phone.field("lookupTable")).length > 1 && ((byte[]) Phone.field("binData")).length >= 26);
        assertTrue(state.gameVars[14] >= 1);
        Image[] images = (Image[]) Phone.field("images");
        int[] groups = {0, 1, 2, 20, 21, 34, 35, 36, 37, 38};
        for (int i = 0; i < groups.length; i++) {
            assertNotNull("image " + groups[i], images[groups[i]]);
        }
        assertEquals(200, state.gameVars[10]);
        assertNotNull(Phone.field("copyrightImage"));
        assertTrue(drawn(ox + 30, oy + 94, 12, 8));
        // From entry 0, UP wraps to 7 and two DOWN presses go 7, 0, 1, so the label wraps at both
        // ends of its eight entries.
        Phone.press(UP);
        assertEquals(7, state.gameVars[30]);
        Phone.press(DOWN);
        Phone.press(DOWN);
        assertEquals(1, state.gameVars[30]);

        // A later start on a store whose key records (15-24) all read 0 resets them in place:
        // the canvas is sent back to the loader, which a start runs once.
        synchronized (state) {
            RecordStore store = Phone.store();
            for (int id = 15; id <= 24; id++) {
                store.setRecord(id, new byte[] {'0'}, 0, 1);
            }
            store.closeRecordStore();
            state.gameVars[7] = 1;
            state.gameVars[4] = 1;
        }
        Phone.waitFor(() -> state.gameVars[4] == 16 && state.gameVars[7] == 10);
        // The count staying at 106 shows the loader rewrote the key records rather than adding new
        // ones.
        assertEquals(106, records());
        assertEquals("17", Phone.record(16));
        assertEquals(17, ((int[]) Phone.field("counters"))[1]);
    }

    @Test
    public void job2StartOpensTwoSubMenusAndBacksOut() throws Exception {
        // Each LEFT_SOFT opens one sub-menu level (gameVars[7] goes to 100, then 200) and each
        // RIGHT_SOFT backs out one level, ending on the title's 10.
        Phone.press(LEFT_SOFT);
        assertEquals(100, state.gameVars[7]);
        assertTrue(drawn(ox + 40, oy + 130, 12, 8));
        Phone.press(LEFT_SOFT);
        assertEquals(200, state.gameVars[7]);
        Phone.press(RIGHT_SOFT);
        assertEquals(100, state.gameVars[7]);
        Phone.press(RIGHT_SOFT);
        assertEquals(10, state.gameVars[7]);
        assertEquals(16, state.gameVars[4]);
    }

    @Test
    public void job4RankingShowsTheStoredScores() throws Exception {
        select(4);
        Phone.waitFor(() -> state.gameVars[4] == 250 && state.gameVars[7] == 1);
        int[] hiScores = (int[]) Phone.field("hiScores");
        for (int i = 0; i < 5; i++) {
            // Records 9 to 13 hold the five high scores as decimal text, in the same order as
            // hiScores.
            assertEquals(Phone.record(9 + i), String.valueOf(hiScores[i]));
        }
        assertEquals(201, state.gameVars[10]);
        assertTrue(drawn(ox + 120, oy + 72, 72, 110));
        Phone.press(LEFT_SOFT);
    }

    @Test
    public void job5OptionsToggleTheSoundAndSaveIt() throws Exception {
        select(5);
        Phone.waitFor(() -> state.gameVars[4] == 180 && state.gameVars[7] == 1);
        // Sound is on because boot answered the intro with LEFT_SOFT; each toggle is written
        // straight to record 7 as "0" or "1".
        assertEquals(1, state.gameVars[31]);
        Phone.press(LEFT_SOFT);
        assertEquals(0, state.gameVars[31]);
        assertEquals("0", Phone.record(7));
        assertTrue(drawn(ox + 152, oy + 64, 12, 12));
        Phone.press(RIGHT);
        assertEquals(1, state.gameVars[31]);
        assertEquals("1", Phone.record(7));
        Phone.press(RIGHT_SOFT);
        Phone.waitFor(() -> state.gameVars[4] == 16 && state.gameVars[10] == 200);
    }

    @Test
    public void job6HelpAndAboutScrollWithinTheirBounds() throws Exception {
        TextScreen pages = (TextScreen) Phone.field("textScreen");
        select(6);
        scroll(600, pages, pages.helpMaxScroll);
        select(7);
        scroll(601, pages, pages.aboutMaxScroll);
    }

    @Test
    public void job7IdleTitleStartsTheDemoAndFireEndsIt() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Polls by hand with no key pressed, giving the title up to 30 seconds on its own to
        // switch gameVars[4] to 17.
        while (state.gameVars[4] != 17 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(17, state.gameVars[4]);
        Phone.waitFor(() -> state.gameVars[10] == 213);
        int[] figure = ((int[][]) Phone.field("entities"))[1];
        Phone.waitFor(() -> figure[4] == 1);
        assertEquals(1, figure[1]);
        assertTrue(drawn(ox + 52, oy + 90, 40, 12));
        Phone.press(FIRE);
        assertEquals(16, state.gameVars[4]);
    }

    @Test
    public void job8HidingPausesAndOkResumes() throws Exception {
        // DOWN moves the label to entry 1 first, so the last assertion shows that the pause and
        // resume kept the menu's position.
        Phone.press(DOWN);
        Display display = Display.getDisplay(Phone.start());
        // Showing a blank Form hides the canvas, which takes the game to state 605. Putting the
        // canvas back shows its pause prompt, sampled at raw canvas coordinates.
        display.setCurrent(new Form(""));
        Phone.waitFor(() -> state.gameVars[4] == 605);
        display.setCurrent(state);
        Phone.waitFor(() -> Phone.current() == state);
        assertTrue(drawn(100, 160, 40, 12));
        Phone.press(LEFT_SOFT);
        assertEquals(16, state.gameVars[4]);
        assertEquals(1, state.gameVars[30]);
    }

    @Test
    public void job8bNetworkPromptNoReturnsToTheTitle() throws Exception {
        // Entries 2 and 3 both open the online prompt (606); RIGHT_SOFT declines it and must land
        // back on the title.
        for (int entry = 2; entry <= 3; entry++) {
            select(entry);
            assertEquals("游戏圈圈/精品推荐 ask to go online", 606, state.gameVars[4]);
            Phone.press(RIGHT_SOFT);
            Phone.waitFor(() -> state.gameVars[4] == 16 && state.gameVars[7] == 10);
        }
    }

    @Test
    public void job9ExitConfirmYesEndsTheMidlet() throws Exception {
        // The exit confirm is state 5. DOWN then FIRE picks its other choice and returns to the
        // title; on the second visit, FIRE straight away ends the MIDlet.
        Phone.press(RIGHT_SOFT);
        assertEquals(5, state.gameVars[4]);
        assertTrue(drawn(ox + 80, oy + 62, 80, 10));
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertEquals(16, state.gameVars[4]);
        Phone.waitFor(() -> state.gameVars[7] == 10 && state.gameVars[18] == 0);
        Phone.press(RIGHT_SOFT);
        Phone.press(FIRE);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(state.midlet) == null);
    }

    /** How many records the game's store holds, counted between two frames. */
    private static int records() throws Exception {
        synchronized (state) {
            RecordStore store = Phone.store();
            int count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        }
    }

    /** Moves the title label the short way round to entry. */
    private static void moveTo(int entry) throws Exception {
        while (state.gameVars[30] != entry) {
            // The modular distance picks the direction. From 0 to 7 it is (7+8)%8 = 7 > 4, so UP;
            // from 6 to 1 it is 3, so DOWN; a distance of exactly 4 goes DOWN.
            Phone.press((entry - state.gameVars[30] + 8) % 8 > 4 ? UP : DOWN);
        }
    }

    private static void select(int entry) throws Exception {
        moveTo(entry);
        Phone.press(LEFT_SOFT);
    }

    /** On TextScreen page screen: down and up stop at the page's bounds; back to the title. */
    private static void scroll(int screen, TextScreen pages, int last) throws Exception {
        Phone.waitFor(() -> state.gameVars[4] == screen);
        assertTrue(drawn(100, 1, 40, 12));
        // last+1 presses are one more than the page can move, so the assertion shows the scroll
        // stops at last instead of running past it.
        for (int i = 0; i <= last; i++) {
            Phone.press(DOWN);
        }
        assertEquals(last, pages.scrollPos);
        for (int i = 0; i <= last; i++) {
            Phone.press(UP);
        }
        assertEquals(0, pages.scrollPos);
        Phone.press(RIGHT_SOFT);
        Phone.waitFor(() -> state.gameVars[4] == 16 && state.gameVars[7] == 10 && state.gameVars[18] == 0);
    }


    /** Whether a pixel of the canvas rectangle turns non-black within a second. */
    private static boolean drawn(int x, int y, int w, int h) throws Exception {
        long end = System.currentTimeMillis() + 1000;
        do {
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice()
                .getDeviceDisplay().getDisplayImage()).getImage();
            // Alpha is masked off, so any non-black colour counts. The display image is re-read
            // every 20 ms until the second is up.
            for (int i = Math.max(x, 0); i < x + w; i++) {
                for (int j = y; j < y + h; j++) {
                    if ((screen.getRGB(i, j) & 0xffffff) != 0) {
                        return true;
                    }
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
