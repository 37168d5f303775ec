package com.zenvirex.game;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.NetworkPromptScreen;
import unnamed.PromptListener;

/**
 * Main game canvas; runs the frame loop.
 */
final class GameState extends Canvas implements PromptListener, Runnable {

    private boolean pauseRequested = false;

    private String[] musicFiles = {
        "rockman5_MA3_b01.mid", "rockman5_MA3_b02.mid", "rockman5_MA3_b03a.mid",
        "rockman5_MA3_b04a.mid", "rockman5_MA3_b05.mid", "rockman5_MA3_b06a.mid",
        "rockman5_MA3_b07.mid", "rockman5_MA3_b08a.mid", "rockman5_MA3_b09.mid",
        "rockman5_MA3_b10.mid", "rockman5_MA3_b11.mid", "rockman5_MA3_b12.mid",
        "rockman5_MA3_b13a.mid", "rockman5_MA3_b14a.mid", "rockman5_MA3_b15.mid",
        "rockman5_MA3_b16.mid", "rockman5_MA3_b17.mid", "rockman5_MA3_b18.mid",
        "rockman5_MA3_b19.mid", "rockman5_MA3_b20.mid", "rockman5_MA3_b21.mid",
        "rockman5_MA3_b22.mid", "rockman5_MA3_b23.mid", "rockman5_MA3_b24.mid",
        "rockman5_MA3_b25.mid",
        "rockman5_MA3_s01.mid", "rockman5_MA3_s02.mid", "rockman5_MA3_s03.mid",
        "rockman5_MA3_s04.mid", "rockman5_MA3_s05.mid", "rockman5_MA3_s06.mid",
        "rockman5_MA3_s07.mid", "rockman5_MA3_s08.mid", "rockman5_MA3_s09.mid",
        "rockman5_MA3_s10.mid", "rockman5_MA3_s11.mid", "rockman5_MA3_s12.mid",
        "rockman5_MA3_s13.mid", "rockman5_MA3_s14.mid", "rockman5_MA3_s15.mid",
        "rockman5_MA3_s16.mid", "rockman5_MA3_s17.mid", "rockman5_MA3_s18.mid",
        "rockman5_MA3_s19.mid", "rockman5_MA3_s20.mid", "rockman5_MA3_s21.mid",
        "rockman5_MA3_s22.mid", "rockman5_MA3_s23.mid", "rockman5_MA3_s24.mid",
        "rockman5_MA3_s25.mid", "rockman5_MA3_s26.mid", "rockman5_MA3_s27.mid",
        "rockman5_MA3_s28.mid", "rockman5_MA3_s29.mid", "rockman5_MA3_s30.mid",
        "rockman5_MA3_s31.mid", "rockman5_MA3_s32.mid", "rockman5_MA3_s33.mid",
        "rockman5_MA3_s34.mid", "rockman5_MA3_s35.mid"
    };
    /**
     * Instance initializers run in textual order, so musicFiles must stay declared above this
     * line. Otherwise SoundPlayer would receive null.
     */
    private SoundPlayer soundPlayer = new SoundPlayer(6, musicFiles);
    private int stage = 0;
    private int flag = 0;
    private int[] keyBuffer = new int[16];
    private int[] flags = new int[42];
    private byte[][][] tileData;
    private int[] counters2;
    private int[][] grid;
    private short[] indexTable;
    private byte[][] records = new byte[300][5];
    
    // Menu labels for selection screen
    private static final String[] menuLabels = {
        "开始游戏", "更多游戏", "游戏圈圈", "精品推荐", "排行榜", "设置", "帮助", "关于"
    };
    private String[] robotNames = {"石头人", "重力人", "水晶人", "火车人", "导弹人", "波浪人", "星星人", "螺旋人", "", ""};
    private int[] animFrames;
    private int[] frames;
    private int[] counters3;
    private int[] heights;
    private int[] hitBoxes;
    private int menuCursor;
    MIDlet midlet;
    private Image[] images;
    private int[] imageCounts;
    private int resetFlag;
    private Font font;
    private int charWidth;
    private int fontHeight;
    private Crc32Calculator decoder;
    private String[] maxScore;
    private int[] charCodes;
    private int[] levelIndex;
    long elapsedTime2;
    private long lastFpsTime;
    private long elapsedTime;
    private long[] timestamps;
    int[] gameVars;
    private int[] counters;
    private int[] keyDefaults;
    private int[] menuFlags;
    private int[] bonusStats;
    private int[] bestTimes;
    private int channelIndex;
    private short[] bounds;
    private byte[] readBuffer;
    private byte[] backupBuffer;
    private byte[] tileTypes;
    private byte[] exitFlags;
    private byte[] binData;
    private short[] shortTable;
    private short counter;
    private int[][] entities;
    private Image[] backgrounds;
    private Graphics graphics;
    private Graphics[] buffers;
    private Random random;
    private String[] texts;
    private int[] hiScores;
    private int alpha;
    private ByteArrayOutputStream buffer;
    private byte[] fileBuffer;
    private byte[] imageData;
    private byte[] decodedData;
    private int[][] lookupTable;
    
    static long frameTime;
    private static long sharedTime;
    private int jumpPhase;
    private long lastTime;
    private int exitCode;
    private int fadeStep;
    private int cursorX;
    private int comboCount;
    private int stepCount;
    private int exitDirection;
    private int attackPhase;
    private int attackTimer;
    private int fuseTimer;
    private int comboCount2;
    private int keyUp;
    private int keyDown;
    private int keyLeft;
    private int keyRight;
    private int itemLimit;
    private int keyFire;
    private int flagWater;
    private int keyUpAlt;
    private int keyDownAlt;
    private int actionCooldown;
    private int bonusCount;
    private int energy;
    private int pendingAction;
    private int pauseCounter;
    private int currentLevel;
    private int inputState;
    private int imageIndex;
    private int animFrame;
    private Image copyrightImage;
    private Image logoImage;
    private String headerText;
    private String bottomText;
    private TextScreen backBuffer;
    private int pendingPhase;
    private NetworkPromptScreen keyHandler;
    private int promptState;
    private boolean running;

    GameState(MIDlet midlet) {
        animFrames = new int[]{0, 0, 0, 0, 0, 1, 2, 1, 0, 1,
            2, 9, 0, 0, 0, 0, 0, 0, 1, 1,
            0, 1, 0, 1, 0, 0, 0, 0, 0, 1,
            2, 1, 0, 0, 0, 0, 0, 1, 2, 9,
            0, 0, 0, 0, 0, 1, 2, 1, 0, 1,
            2, 9, 0, 1, 2, 9, 0, 1, 2, 9,
            0, 1, 2, 9, 0, 1, 2, 9, 0, 1,
            2, 1, 0, 0, 0, 0};
        
        frames = new int[]{3, 1, 1, 1, 1, 1, 1, 1, 5, 3, 3, 3, 5};
        
        counters3 = new int[]{1, 3, 6, 5, 8, 2, 7, 4, 15, 16, 17, 18, 19, 20, 21, 22, 23};
        
        heights = new int[]{0, 115, 239, 0, 235, 219, 127, 11, 0, 255, 255, 255, 0, 115, 239, 255, 255, 255, 191, 0, 191, 255, 255, 255, 0, 171, 0, 255, 255, 255, 255, 119, 99, 255, 255, 255, 0, 235, 219, 255, 255, 255, 203, 79, 15, 243, 191, 63, 35, 59, 239, 255, 155, 59, 219, 43, 0, 255, 255, 255, 0, 115, 239, 0, 235, 219, 219, 43, 0, 255, 255, 255, 0, 115, 239, 0, 235, 219};
        
        hitBoxes = new int[]{1, 6, 2, 5, 8, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35, 31};
        
        // Detect platform
        System.getProperty("Platform");
        
        menuCursor = 0;
        images = new Image[65];
        imageCounts = new int[65];
        resetFlag = 0;
        font = Font.getFont(32, 0, 8);  // Small monospace font
        // The font is monospace and the menu and robot labels are Chinese, so one CJK glyph's
        // width serves as the width of every character.
        charWidth = font.charWidth('好');
        fontHeight = font.getHeight();
        decoder = new Crc32Calculator();
        maxScore = new String[1];
        charCodes = new int[]{0, 0, 2, 4, 8, 12, 16, 20, 22, 26, 30, 32, 34, 36, 40, 44, 46, 47, 48, 49, 51, 52, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 87, 88, 90, 91, 92, 93, 94, 95, 96};
        levelIndex = new int[]{1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 8, 8,
            8, 8, 9, 9, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 13, 13, 14, 14, 14, 14, 15, 15, 16, 17, 18, 19, 19, 20,
            21, 21, 22, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 39, 40, 41, 42, 43,
            44, 45, 46, 47, 48, 49, 50, 51, 51, 52, 53, 53, 54, 55, 56, 57, 58, 59, 60};
        
        // Sound resource file names (not used further here)
        String[] soundFiles = {
            "rockman5_MA3_b01.spf", "rockman5_MA3_b01_2.spf",
            "rockman5_MA3_b02.spf", "rockman5_MA3_b02_2.spf",
            "rockman5_MA3_b03a.spf", "rockman5_MA3_b03a_2.spf",
            "rockman5_MA3_b03b.spf", "rockman5_MA3_b03b_2.spf",
            "rockman5_MA3_b04a.spf", "rockman5_MA3_b04a_2.spf",
            "rockman5_MA3_b04b.spf", "rockman5_MA3_b04b_2.spf",
            "rockman5_MA3_b05a.spf", "rockman5_MA3_b05a_2.spf",
            "rockman5_MA3_b05b.spf", "rockman5_MA3_b05b_2.spf",
            "rockman5_MA3_b06a.spf", "rockman5_MA3_b06a_2.spf",
            "rockman5_MA3_b06b.spf", "rockman5_MA3_b06b_2.spf",
            "rockman5_MA3_b07.spf", "rockman5_MA3_b07_2.spf",
            "rockman5_MA3_b08a.spf", "rockman5_MA3_b08a_2.spf",
            "rockman5_MA3_b08b.spf", "rockman5_MA3_b08b_2.spf",
            "rockman5_MA3_b09a.spf", "rockman5_MA3_b09a_2.spf",
            "rockman5_MA3_b09b.spf", "rockman5_MA3_b09b_2.spf",
            "rockman5_MA3_b10.spf", "rockman5_MA3_b10_2.spf",
            "rockman5_MA3_b11.spf", "rockman5_MA3_b11_2.spf",
            "rockman5_MA3_b12.spf", "rockman5_MA3_b12_2.spf",
            "rockman5_MA3_b13a.spf", "rockman5_MA3_b13a_2.spf",
            "rockman5_MA3_b13b.spf", "rockman5_MA3_b13b_2.spf",
            "rockman5_MA3_b14a.spf", "rockman5_MA3_b14a_2.spf",
            "rockman5_MA3_b14b.spf", "rockman5_MA3_b14b_2.spf",
            "rockman5_MA3_b15.spf", "rockman5_MA3_b15_2.spf",
            "rockman5_MA3_b16.spf", "rockman5_MA3_b17.spf",
            "rockman5_MA3_b18.spf", "rockman5_MA3_b19.spf",
            "rockman5_MA3_b19_2.spf", "rockman5_MA3_b20.spf",
            "rockman5_MA3_b21.spf", "rockman5_MA3_b21_2.spf",
            "rockman5_MA3_b22.spf", "rockman5_MA3_b22_2.spf",
            "rockman5_MA3_b23.spf", "rockman5_MA3_b24.spf",
            "rockman5_MA3_b25.spf",
            "rockman5_MA3_s01.spf", "rockman5_MA3_s02.spf",
            "rockman5_MA3_s03.mmf", "rockman5_MA3_s04.spf",
            "rockman5_MA3_s05.spf", "rockman5_MA3_s06.mmf",
            "rockman5_MA3_s07.spf", "rockman5_MA3_s08.spf",
            "rockman5_MA3_s09.spf", "rockman5_MA3_s10.spf",
            "rockman5_MA3_s11.spf", "rockman5_MA3_s12.mmf",
            "rockman5_MA3_s13.spf", "rockman5_MA3_s14.spf",
            "rockman5_MA3_s14_2.spf", "rockman5_MA3_s15.spf",
            "rockman5_MA3_s16.mmf", "rockman5_MA3_s17.mmf",
            "rockman5_MA3_s18.spf", "rockman5_MA3_s19.mmf",
            "rockman5_MA3_s20.spf", "rockman5_MA3_s21.mmf",
            "rockman5_MA3_s22.spf", "rockman5_MA3_s23.mmf",
            "rockman5_MA3_s24.spf", "rockman5_MA3_s25.mmf",
            "rockman5_MA3_s26.spf", "rockman5_MA3_s26_2.spf",
            "rockman5_MA3_s27.mmf", "rockman5_MA3_s28.spf",
            "rockman5_MA3_s28_2.spf", "rockman5_MA3_s29.mmf",
            "rockman5_MA3_s30.spf", "rockman5_MA3_s31.mmf",
            "rockman5_MA3_s32.spf", "rockman5_MA3_s33.mmf",
            "rockman5_MA3_s34.mmf", "rockman5_MA3_s35.spf"
        };

        timestamps = new long[10];
        gameVars = new int[500];
        counters = new int[12];
        keyDefaults = new int[12];
        menuFlags = new int[4];
        bonusStats = new int[4];
        bestTimes = new int[4];
        bounds = new short[2];
        readBuffer = new byte[6000];
        backupBuffer = new byte[6000];
        tileTypes = new byte[256];
        exitFlags = new byte[6];
        // There are 256 entity slots, each with 58 int fields, and all start at 0.
        entities = new int[256][58];
        backgrounds = new Image[3];
        buffers = new Graphics[3];
        random = new Random();
        texts = new String[254];
        hiScores = new int[5];
        // 13000 is only the starting capacity; the stream grows if more is written.
        buffer = new ByteArrayOutputStream(13000);
        fileBuffer = new byte[10000];
        decodedData = null;
        logoImage = null;
        headerText = " ";
        bottomText = " ";
        backBuffer = null;
        keyHandler = null;
        running = true;
        // Full-screen mode is set before the offsets below are worked out, because it can change
        // what getWidth and getHeight return.
        setFullScreenMode(true);
        for (int i = 0; i < 500; i++) {
            gameVars[i] = 0;
        }
        // gameVars[1] starts at -1 rather than the default 0 that the loop above gives every other
        // slot.
        gameVars[1] = -1;
        gameVars[86] = 0;
        gameVars[52] = 80;  // frame interval in ms
        gameVars[2] = 272;
        gameVars[3] = 272;
        gameVars[42] = 1;
        gameVars[31] = 0;
        gameVars[89] = 0;
        gameVars[88] = 0;
        gameVars[90] = 0;
        gameVars[91] = 0;
        currentLevel = 0;
        comboCount2 = 0;
        fadeStep = 0;
        // lastTime and lastFpsTime are both read from the wall clock here, so elapsed-time checks
        // start from construction rather than from zero.
        lastTime = System.currentTimeMillis();
        setRandomSeed(lastTime);
        exitCode = 0;
        // These values equal the Canvas game action codes UP = 1, DOWN = 6, LEFT = 2 and RIGHT =
        // 5.
        keyUp = 1;
        keyDown = 6;
        keyLeft = 2;
        keyRight = 5;
        itemLimit = 61;
        // 53 is the key code of the '5' key, Canvas.KEY_NUM5.
        keyFire = 53;
        flagWater = 48;
        keyUpAlt = 1;
        keyDownAlt = 6;
        actionCooldown = 0;
        bonusCount = 0;
        energy = 0;
        pendingAction = 0;
        pauseCounter = 0;
        elapsedTime = 0L;
        lastFpsTime = System.currentTimeMillis();
        // maxScore holds its value as text, with "10000" as the starting figure.
        maxScore[0] = "10000";
        this.midlet = midlet;
        System.out.println(new StringBuffer().append("mem:").append(Runtime.getRuntime().totalMemory() / 1024L).toString());
        bestTimes[0] = 999;
        bestTimes[1] = 999;
        bestTimes[2] = 999;
        bestTimes[3] = 999;
        // Offsets that center the 240x240 play area on the screen
        gameVars[40] = (getWidth() - 240) / 2;
        gameVars[41] = (getHeight() - 240) / 2;
        Calendar calendar;
        (calendar = Calendar.getInstance(TimeZone.getTimeZone("JST"))).get(2);
        calendar.get(1);
        gameVars[4] = 0;
        // If either image fails to load, the field stays null. paint checks logoImage before
        // drawing it.
        try {
            logoImage = Image.createImage("/logo.png");
            copyrightImage = Image.createImage("/copy.png");
        } catch (Exception e) {
        }
        // Both screens are built for a fixed 240x320 area whatever the real canvas size is.
        backBuffer = new TextScreen(240, 320);
        // This object is passed in as the PromptListener, so prompt callbacks come back to this
        // canvas.
        keyHandler = new NetworkPromptScreen(this.midlet, (byte) 0, false, 240, 320, this);
    }

    public final void run() {
        // Show the logo for a second before the frame loop starts
        if (gameVars[4] == 0) {
            // serviceRepaints blocks until the pending paint is done, so the logo is on screen
            // before the one-second sleep starts.
            repaint();
            serviceRepaints();
            // An interrupt only shortens the logo display; startup carries on either way.
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
            // From here on paint skips the black fill and logo. Dropping the reference lets the
            // logo image be collected.
            gameVars[4] = 1;
            logoImage = null;
            System.gc();
        }

        long startTime = System.currentTimeMillis();

        while (true) {
            // Request a frame every gameVars[52] ms and wait until it has been drawn
            if (System.currentTimeMillis() - startTime >= gameVars[52]) {
                // The clock is reset before repaint, not after the frame finishes, so slow frames
                // do not push the schedule back further.
                startTime = System.currentTimeMillis();
                if (gameVars[34] == 1) {
                    gameVars[34] = 0;
                }
                pendingAction = 1;
                repaint();
                // Nothing in run clears pendingAction. The loop stays here until another path sets
                // it away from 1, which keeps at most one frame request outstanding.
                while (pendingAction == 1) {
                    try {
                        // A zero sleep gives other threads, including the one that paints, a
                        // chance to run while this thread waits.
                        Thread.sleep(0L);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // The Graphics passed to paint is only valid during this call. Anything that draws through
        // this field must do so before paint returns.
        this.graphics = graphics;
        if (gameVars[4] == 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, getWidth(), getHeight());
            if (logoImage != null) {
                this.graphics.drawImage(
                    logoImage,
                    getWidth() >> 1,
                    getHeight() >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // This runs on every paint, including the logo phase, so it must cope with gameVars[4]
        // still being 0.
        updateAndRender();
    }
}
