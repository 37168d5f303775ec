/*
 * Each test opens GameManager's circle menu over the title canvas with a session already set, and
 * finds the GameCanvas it shows. Afterwards it returns to the game canvas saved in start. Pointer
 * events go straight to the display, and drawing is checked by painting the canvas into an
 * offscreen image and reading its pixels. The spinner tests swap in their own MenuScreen as
 * GameManager.screens[0] and record its events.
 */
package unnamed;

import static com.zenvirex.game.Phone.current;
import static com.zenvirex.game.Phone.press;
import static com.zenvirex.game.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvirex.game.Phone;
import com.zenvirex.game.game;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 6's jobs: the circle's MenuScreen on GameCanvas, driven by the phone's keys and pointer. */
public class CircleScreenTest {
    static game midlet;
    static Object gameScreen; // the game's canvas, on its title menu
    GameCanvas canvas;
    int width = GameCanvas.screenWidth;
    int height = GameCanvas.screenHeight;
    /**
     * A Vector, so the adds in handleEvent and the reads inside waitFor go through synchronized
     * methods.
     */
    final List<Integer> events = new Vector<Integer>();

    @BeforeClass
    public static void start() throws Exception {
        // -7 answers the intro with sound off; the canvas it returns is the one close() waits to
        // see again.
        gameScreen = Phone.toTitle(-7);
        midlet = Phone.start();
    }

    @Before
    public void open() throws Exception {
        GameManager.session = "s"; // connected, so openCircle does not call the service
        GameManager.openCircle(midlet, text -> { });
        waitFor(() -> current() instanceof GameCanvas);
        canvas = (GameCanvas) current();
    }

    @After
    public void close() throws Exception {
        // Skipped when the test has already returned to the game, which clears screens[0].
        if (GameManager.screens[0] != null)
            GameManager.returnToGame();
        waitFor(() -> current() == gameScreen);
    }

    @Test
    public void showsTheFrameWithItsSoftKeys() throws Exception {
        int[] rgb = paint();
        assertEquals(0x59A9DE, pixel(rgb, width - 1, 1)); // logo bar
        assertEquals(0x3296D4, pixel(rgb, width - 1, 14));
        assertEquals(0xFFFFFF, pixel(rgb, width / 2, height / 2)); // content
        assertEquals(0xC1D5E0, pixel(rgb, 1, height / 2)); // its margin
        assertEquals(0x3296D4, pixel(rgb, width / 2, height - 1)); // soft-key bar
        assertTrue(light(rgb, 9, 9 + Util.mainFont.stringWidth("菜单"))); // its white labels
        assertTrue(light(rgb, width - 9 - Util.mainFont.stringWidth("返回游戏"), width - 9));
    }

    @Test
    public void menuOpensThePopupAndReturnGoesBackToTheGame() throws Exception {
        press(-6); // 菜单
        waitFor(() -> GameManager.screens[1] instanceof MenuPopupScreen);
        press(-7); // closes the popup
        waitFor(() -> GameManager.screens[1] == null);
        // The tap targets sit in the soft-key bar's corners and do what keys -6 and -7 do.
        tap(5, height - 5); // 菜单's box
        waitFor(() -> GameManager.screens[1] instanceof MenuPopupScreen);
        tap(width / 2, height / 2); // closes the popup
        waitFor(() -> GameManager.screens[1] == null);
        tap(width - 5, height - 5); // 返回游戏's box
        waitFor(() -> current() == gameScreen);
        assertNull(GameManager.screens[0]);
        // Reopened to check that key -7 returns to the game as well as the tap.
        GameManager.openCircle(midlet, text -> { });
        waitFor(() -> current() instanceof GameCanvas);
        press(-7); // 返回游戏 from its key
        waitFor(() -> current() == gameScreen);
    }

    @Test
    public void spinnerStepsWithLeftAndRightAndTellsTheScreen() throws Exception {
        ChoiceItem spinner = spinner();
        assertSame(spinner, GameManager.screens[0].items.elementAt(0));
        press(canvas.getKeyCode(Canvas.RIGHT));
        waitFor(() -> events.size() == 1);
        press(canvas.getKeyCode(Canvas.LEFT));
        press(canvas.getKeyCode(Canvas.LEFT)); // wraps round to the last choice
        waitFor(() -> events.size() == 3);
        // The spinner has three choices and starts at index 0: RIGHT gives 1, LEFT gives 0, and
        // the second LEFT wraps to 2. Each step is passed to handleEvent.
        assertEquals(Arrays.asList(1, 0, 2), events);
        assertEquals(2, spinner.value);
    }

    @Test
    public void focusFollowsThePointerAndComesBackOnAKey() throws Exception {
        ChoiceItem spinner = spinner();
        drag(width / 2, height / 2); // off the spinner
        waitFor(() -> !spinner.focused);
        tap(width / 2, 50); // on it
        waitFor(() -> spinner.focused);
        drag(width / 2, height / 2);
        waitFor(() -> !spinner.focused);
        press(canvas.getKeyCode(Canvas.DOWN)); // nothing has focus, so the first item takes it
        waitFor(() -> spinner.focused);
    }

    @Test
    public void paintsTheFrameOfItsMenuState() throws Exception {
        MenuScreen screen = (MenuScreen) GameManager.screens[0];
        screen.menuState = 3; // no header
        assertEquals(0xFFFFFF, pixel(paint(), width - 1, 1));
        screen.menuState = 2; // header with a title
        screen.title = null;
        assertEquals(0x59A9DE, pixel(paint(), width - 1, 1));
        // Painting turns a null title into the empty string.
        assertEquals("", screen.title);
    }

    ChoiceItem spinner() {
        // Overriding handleEvent records each value the item reports, which the spinner test
        // compares in order.
        MenuScreen screen = new MenuScreen() {
            public void handleEvent(Object source, int value) {
                events.add(value);
            }
        };
        // Gives the swapped-in screen the same right soft-key label as the circle's own screen.
        screen.menuLabels[1] = "返回游戏";
        ChoiceItem spinner = screen.createSpinnerItem("音量", "低|中|高", 4, 40, width - 8, 20, 4);
        GameManager.screens[0] = screen;
        return spinner;
    }

    int[] paint() {
        Image image = Image.createImage(width, height);
        // Painting into a fresh mutable image reads the frame without going through the emulator's
        // display or a repaint cycle.
        canvas.paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    int pixel(int[] rgb, int x, int y) {
        // Row-major with stride width, so (x, y) is element y*width+x; the alpha byte is dropped.
        return rgb[y * width + x] & 0xFFFFFF;
    }

    /** A pixel on the soft-key bars far lighter than they are: white, or white blended in by a font's antialiasing. */
    boolean light(int[] rgb, int from, int to) {
        // Scans the bottom 23 rows, where the soft-key labels are drawn.
        for (int y = height - 23; y < height; y++)
            for (int x = from; x < to; x++)
                if (pixel(rgb, x, y) >> 16 > 0x80) // the bars' red is 0x59 and 0x32
                    return true;
        return false;
    }

    static void tap(int x, int y) throws Exception {
        Phone.display().pointerPressed(x, y);
        Phone.display().pointerReleased(x, y);
        // The sleep gives the display time to deliver the events before the test checks or acts
        // again.
        Thread.sleep(200);
    }

    static void drag(int x, int y) throws Exception {
        Phone.display().pointerDragged(x, y);
        Thread.sleep(200);
    }
}
