package com.zenvirex.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.CanvasInterface;
import unnamed.NetworkPromptScreen;
import unnamed.PromptListener;

/**
 * Main game canvas; runs the frame loop.
 */
final class GameState extends Canvas implements CanvasInterface, PromptListener, Runnable {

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
    private int respawnMapId = 0;
    private int[] unlockedPictures = new int[16];
    private int[] lookupRowLengths = new int[42];
    private byte[][][] scriptData;
    private int[] scriptCounts;
    private int[][] scriptLengths;
    private short[] objectTable;
    private byte[][] itemsTaken = new byte[300][5];
    
    // Menu labels for selection screen
    private static final String[] menuLabels = {
        "开始游戏", "更多游戏", "游戏圈圈", "精品推荐", "排行榜", "设置", "帮助", "关于"
    };
    private String[] robotNames = {"石头人", "重力人", "水晶人", "火车人", "导弹人", "波浪人", "星星人", "螺旋人", "", ""};
    private int[] animFrames;
    private int[] maxShots;
    private int[] stageItems;
    private int[] itemPalettes;
    private int[] keyCodes;
    private int menuCursor;
    MIDlet midlet;
    private Image[] images;
    private int[] imageCounts;
    private int resetFlag;
    private Font font;
    private int charWidth;
    private int fontHeight;
    private Crc32Calculator crcCalculator;
    private String[] maxScore;
    private int[] charCodes;
    private int[] levelIndex;
    long frameCount;
    private long lastFpsTime;
    private long fpsFrameCount;
    private long[] timestamps;
    int[] gameVars;
    private int[] counters;
    private int[] savedKeyConfig;
    private int[] soundPlaying;
    private int[] bonusStats;
    private int[] soundLoops;
    private int[] slotSounds;
    private int channelIndex;
    private short[] startPosition;
    private byte[] mapData;
    private byte[] mapBackup;
    private byte[] tileTypes;
    private byte[] exitMaps;
    private byte[] binData;
    private short[] shortTable;
    private short playerPose;
    private int[][] entities;
    private Image[] backgrounds;
    private Graphics graphics;
    private Graphics[] buffers;
    private Random random;
    private String[] texts;
    private int[] hiScores;
    private int transform;
    private ByteArrayOutputStream pngStream;
    private byte[] fileBuffer;
    private byte[] imageData;
    private byte[] crcChunk;
    private int[][] lookupTable;
    
    static long heldKeys;
    private static long prevHeldKeys;
    private int jumpPhase;
    private long lastTime;
    private int exitCode;
    private int walking;
    private int cursorX;
    private int chargeCount;
    private int stepCount;
    private int exitMapLoaded;
    private int chargePhase;
    private int climbing;
    private int fuseTimer;
    private int platformFrames;
    private int keyUp;
    private int keyDown;
    private int keyLeft;
    private int keyRight;
    private int keyWeapon;
    private int keyFire;
    private int keyJump;
    private int keyUpAlt;
    private int keyDownAlt;
    private int actionCooldown;
    private int refillRedraw;
    private int exitTaken;
    private volatile int pendingAction;
    private int mapChanged;
    private int lookupRow;
    private int mapFormat;
    private int imageIndex;
    private int tileTypeBlock;
    private Image copyrightImage;
    private Image logoImage;
    private String headerText;
    private String bottomText;
    private TextScreen textScreen;
    private int pendingPhase;
    private NetworkPromptScreen promptScreen;
    private int promptState;
    private boolean randomScore;

    GameState(MIDlet midlet) {
        animFrames = new int[]{0, 0, 0, 0, 0, 1, 2, 1, 0, 1,
            2, 9, 0, 0, 0, 0, 0, 0, 1, 1,
            0, 1, 0, 1, 0, 0, 0, 0, 0, 1,
            2, 1, 0, 0, 0, 0, 0, 1, 2, 9,
            0, 0, 0, 0, 0, 1, 2, 1, 0, 1,
            2, 9, 0, 1, 2, 9, 0, 1, 2, 9,
            0, 1, 2, 9, 0, 1, 2, 9, 0, 1,
            2, 1, 0, 0, 0, 0};
        
        maxShots = new int[]{3, 1, 1, 1, 1, 1, 1, 1, 5, 3, 3, 3, 5};
        
        stageItems = new int[]{1, 3, 6, 5, 8, 2, 7, 4, 15, 16, 17, 18, 19, 20, 21, 22, 23};
        
        itemPalettes = new int[]{0, 115, 239, 0, 235, 219, 127, 11, 0, 255, 255, 255, 0, 115, 239, 255, 255, 255, 191, 0, 191, 255, 255, 255, 0, 171, 0, 255, 255, 255, 255, 119, 99, 255, 255, 255, 0, 235, 219, 255, 255, 255, 203, 79, 15, 243, 191, 63, 35, 59, 239, 255, 155, 59, 219, 43, 0, 255, 255, 255, 0, 115, 239, 0, 235, 219, 219, 43, 0, 255, 255, 255, 0, 115, 239, 0, 235, 219};
        
        keyCodes = new int[]{1, 6, 2, 5, 8, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35, 31};
        
        menuCursor = 0;
        images = new Image[65];
        imageCounts = new int[65];
        resetFlag = 0;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The font is monospace and the menu and robot labels are Chinese, so one CJK glyph's
        // width serves as the width of every character.
        charWidth = font.charWidth('好');
        fontHeight = font.getHeight();
        crcCalculator = new Crc32Calculator();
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
        savedKeyConfig = new int[12];
        soundPlaying = new int[4];
        bonusStats = new int[4];
        soundLoops = new int[4];
        slotSounds = new int[4];
        startPosition = new short[2];
        mapData = new byte[6000];
        mapBackup = new byte[6000];
        tileTypes = new byte[256];
        exitMaps = new byte[6];
        // There are 256 entity slots, each with 58 int fields, and all start at 0.
        entities = new int[256][58];
        backgrounds = new Image[3];
        buffers = new Graphics[3];
        random = new Random();
        texts = new String[254];
        hiScores = new int[5];
        // 13000 is only the starting capacity; the stream grows if more is written.
        pngStream = new ByteArrayOutputStream(13000);
        fileBuffer = new byte[10000];
        crcChunk = null;
        logoImage = null;
        headerText = " ";
        bottomText = " ";
        textScreen = null;
        promptScreen = null;
        randomScore = false;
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
        lookupRow = 0;
        platformFrames = 0;
        walking = 0;
        // lastTime and lastFpsTime are both read from the wall clock here, so elapsed-time checks
        // start from construction rather than from zero.
        lastTime = System.currentTimeMillis();
        setRandomSeed(lastTime);
        exitCode = 0;
        keyUp = Canvas.UP;
        keyDown = Canvas.DOWN;
        keyLeft = Canvas.LEFT;
        keyRight = Canvas.RIGHT;
        keyWeapon = 61;
        keyFire = Canvas.KEY_NUM5;
        keyJump = Canvas.KEY_NUM0;
        keyUpAlt = Canvas.UP;
        keyDownAlt = Canvas.DOWN;
        actionCooldown = 0;
        refillRedraw = 0;
        exitTaken = 0;
        pendingAction = 0;
        mapChanged = 0;
        fpsFrameCount = 0L;
        lastFpsTime = System.currentTimeMillis();
        // maxScore holds its value as text, with "10000" as the starting figure.
        maxScore[0] = "10000";
        this.midlet = midlet;
        System.out.println(new StringBuffer().append("mem:").append(Runtime.getRuntime().totalMemory() / 1024L).toString());
        slotSounds[0] = 999;
        slotSounds[1] = 999;
        slotSounds[2] = 999;
        slotSounds[3] = 999;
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
        textScreen = new TextScreen(240, 320);
        // This object is passed in as the PromptListener, so prompt callbacks come back to this
        // canvas.
        promptScreen = new NetworkPromptScreen(this.midlet, (byte) 0, false, 240, 320, this);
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
                // Nothing in run clears pendingAction. The loop stays here until paint sets it
                // back to 0, which keeps at most one frame request outstanding.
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


	/**
	 * Paints one frame for the current state and advances the per-frame counters. It is
	 * synchronized, so only one frame is built at a time.
	 */
	private final synchronized void updateAndRender() {
		int width = getWidth();
		int height = getHeight();
		// Shifts the origin so a 240x240 play area sits centred on the canvas. Subtracting the
		// current translation makes it absolute; a 240x320 canvas ends up at (0, 40).
		graphics.translate(width / 2 - 120 - graphics.getTranslateX(), height / 2 - 120 - graphics.getTranslateY());
		graphics.setFont(font);
		if (lastFpsTime + 1000L < System.currentTimeMillis()) {
			fpsFrameCount = 0L;
			lastFpsTime = System.currentTimeMillis();
		}
		// gameVars[4] selects the screen. State 1 is a loader that does one step per frame, keyed
		// by gameVars[7]. The progress bar is redrawn between steps.
		switch(gameVars[4]) {
		case 1:
			// 输出方框外框
			graphics.setClip(0, 0, 240, 240);
			graphics.setColor(0, 0, 0);
			fillRectangle(graphics, 0, 0, 240, 240);
			graphics.setClip(0, 0, 240, 240);
			graphics.setColor(255, 255, 255);
			drawRectangle(graphics, 58, 122, 123, 23);
			drawCenteredLine(graphics, 88, "展开中");
			if (gameVars[7] > 0) {
				for (int i = 0; i < 20; i++) {
					graphics.setColor(0, 0, i * 3 + 128);
					// 输出方点
					fillRectangle(graphics, 60, 124 + i, 20 * (gameVars[7] - 1) & 0xff, 1);
				}
			}
			if (gameVars[7] == 0) {
				try {
					System.out.println("Read Data : /t.dat");
					DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/t.dat"));
					// /t.dat holds an int count followed by that many UTF strings. On any
					// exception the step still advances, and texts may be left partly filled.
					int len = dis.readInt();
					texts = new String[len];
					for (int i = 0; i < len; i++)
						texts[i] = dis.readUTF();
					dis.close();
					Runtime.getRuntime().gc();
					System.out
							.println("Close : /t.dat");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Runtime.getRuntime().gc();
				gameVars[7] = 1;
				break;
			} else if (gameVars[7] == 1) {
				System.out.println("1");
				RecordStore rs;
				try {
					// In a freshly created store the nth addRecord gets record ID n. The
					// getRecord(7..48) reads below depend on this exact order of 106 adds (30 + 60
					// + 16).
					rs = RecordStore.openRecordStore("rockman5", true);
					if (rs.getNumRecords() == 0 || resetFlag == 1) {
						// A reset keeps the records there and only writes the defaults below.
						if (rs.getNumRecords() == 0) {
							addRecord(rs, 1);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 17);
							addRecord(rs, 17);
							addRecord(rs, 17);
							addRecord(rs, 0);
							addRecord(rs, 1);
							addRecord(rs, 2);
							addRecord(rs, 3);
							addRecord(rs, 10);
							addRecord(rs, 13);
							addRecord(rs, 16);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							addRecord(rs, 0);
							for (int i = 0; i < 60; i++)
								addRecord(rs, 0);
							for (int i = 0; i < 16; i++)
								addRecord(rs, 0);
							System.out.println("レコード作成完了");
						}
						rs.closeRecordStore();
						saveRecord(60, 0);
						saveRecord(64, 17);
						saveRecord(68, 1);
						saveRecord(72, 17);
						saveRecord(76, 2);
						saveRecord(80, 3);
						saveRecord(84, 10);
						saveRecord(88, 13);
						saveRecord(92, 16);
						saveRecord(96, 0);
						saveRecord(100, 0);
						saveRecord(28, 1);
						saveRecord(112, 1);
						saveRecord(116, 1);
						saveRecord(20, 0);
						resetFlag = 0;
					} else {
						rs.closeRecordStore();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try {
					rs = RecordStore.openRecordStore("rockman5", false);
					// Records hold numbers as text. A parse failure skips the remaining reads, but
					// the step still moves on to 2.
					counters[0] = Integer.parseInt(new String(rs.getRecord(15)));
					counters[1] = Integer.parseInt(new String(rs.getRecord(16)));
					counters[2] = Integer.parseInt(new String(rs.getRecord(17)));
					counters[3] = Integer.parseInt(new String(rs.getRecord(18)));
					counters[4] = Integer.parseInt(new String(rs.getRecord(19)));
					counters[5] = Integer.parseInt(new String(rs.getRecord(20)));
					counters[6] = Integer.parseInt(new String(rs.getRecord(21)));
					counters[7] = Integer.parseInt(new String(rs.getRecord(22)));
					counters[8] = Integer.parseInt(new String(rs.getRecord(23)));
					counters[9] = Integer.parseInt(new String(rs.getRecord(24)));
					Integer.parseInt(new String(rs.getRecord(7)));
					gameVars[32] = Integer.parseInt(new String(rs.getRecord(8)));
					gameVars[80] = Integer
							.parseInt(new String(rs.getRecord(28)));
					gameVars[81] = Integer
							.parseInt(new String(rs.getRecord(29)));
					hiScores[0] = Integer.parseInt(new String(rs.getRecord(9)));
					hiScores[1] = Integer
							.parseInt(new String(rs.getRecord(10)));
					hiScores[2] = Integer
							.parseInt(new String(rs.getRecord(11)));
					hiScores[3] = Integer
							.parseInt(new String(rs.getRecord(12)));
					hiScores[4] = Integer
							.parseInt(new String(rs.getRecord(13)));
					// If all ten counters read zero, resetFlag is set and gameVars[7] stays at 1.
					// The next frame repeats this step and writes the default values again.
					if (counters[0] == 0 && counters[1] == 0 && counters[2] == 0
							&& counters[3] == 0 && counters[4] == 0
							&& counters[5] == 0 && counters[6] == 0
							&& counters[7] == 0 && counters[8] == 0
							&& counters[9] == 0) {
						resetFlag = 1;
						rs.closeRecordStore();
						break;
					} else {
						// Reads 12 values from records 37 to 48 into unlockedPictures.
						for (int i = 0; i < 12; i++) {
							unlockedPictures[i] = Integer.parseInt(new String(
									rs.getRecord(i + 37)));
							System.out
									.println(new StringBuffer("get[")
											.append(i).append("]=")
											.append(unlockedPictures[i]).toString());
						}
						rs.closeRecordStore();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println("2");
				gameVars[7] = 2;
				System.out.println("3");
				break;
			} else if (gameVars[7] == 2) {
				System.out.println("snd3");
				gameVars[7] = 3;
				break;
			} else if (gameVars[7] == 3) {
				try {
					InputStream is = getClass().getResourceAsStream("/j.d");
					// /j.d starts with a big-endian unsigned 16-bit row count and column count,
					// followed by rows * columns big-endian 16-bit cells.
					int rowCount = is.read() << 8 | is.read();
					int columnCount = is.read() << 8 | is.read();
					lookupTable = new int[rowCount][1];
					for (int i = 0; i < rowCount; i++) {
						lookupTable[i] = new int[columnCount];
						for (int j = 0; j < columnCount; j++) {
							lookupTable[i][j] = is.read() << 8 | is.read();
							// Sign-extends each cell to a signed 16-bit value: 0xFFFF becomes -1
							// and 0x8000 becomes -32768.
							if (lookupTable[i][j] > Short.MAX_VALUE)
								lookupTable[i][j] -= 65536;
						}
					}
					is.close();
					// lookupRowLengths[i] gets the first column of row i that holds 255. Rows without one
					// keep their previous lookupRowLengths value, and lookupRowLengths has room for 42 rows.
					for (int i = 0; i < rowCount; i++) {
						for (int j = 0; j < columnCount; j++)
							if (lookupTable[i][j] == 255) {
								lookupRowLengths[i] = j;
								break;
							}
					}
				} catch (Exception e) {
				}
				System.out.println("キーコンフィグ情报読み込み");
				counters[0] = loadRecord(60);
				counters[1] = loadRecord(64);
				counters[2] = loadRecord(68);
				counters[3] = loadRecord(72);
				counters[4] = loadRecord(76);
				counters[5] = loadRecord(80);
				counters[6] = loadRecord(84);
				counters[7] = loadRecord(88);
				counters[8] = loadRecord(92);
				counters[9] = loadRecord(96);
				keyUp = Canvas.UP;
				keyUpAlt = Canvas.KEY_NUM2;
				keyDown = Canvas.DOWN;
				keyDownAlt = Canvas.KEY_NUM8;
				keyLeft = Canvas.LEFT;
				keyRight = Canvas.RIGHT;
				keyWeapon = 61;
				keyFire = Canvas.KEY_NUM5;
				keyJump = Canvas.KEY_NUM0;
				Runtime.getRuntime().gc();
				Runtime.getRuntime().gc();
				loadRecord(28);
				gameVars[32] = loadRecord(32);
				gameVars[80] = loadRecord(112);
				gameVars[81] = loadRecord(116);
				gameVars[7] = 4;
				break;
			} else if (gameVars[7] == 4) {
				try {
					InputStream is = getClass().getResourceAsStream("/1.bin");
					// available() sizes the array from the whole stream. The first 4 bytes are
					// skipped, so the last 4 entries of binData stay zero.
					binData = new byte[is.available()];
					is.read();
					is.read();
					is.read();
					is.read();
					int i;
					for (i = 0; i < binData.length - 4; i++)
						binData[i] = (byte) is.read();
					is.close();
					gameVars[15] = 256;
					objectTable = new short[gameVars[15] * 6];
					for (i = 0; i < 300; i++)
						itemsTaken[i] = new byte[5];
				} catch (Exception e) {
				}
				gameVars[7] = 5;
				break;
			} else if (gameVars[7] == 5) {
				try {
					InputStream is = getClass().getResourceAsStream("/AllS.d");
					is.read();
					is.read();
					// This count is little-endian, unlike the big-endian fields in /j.d. The bytes
					// 0x2C, 0x01 give 300.
					gameVars[14] = is.read() | is.read() << 8;
					scriptData = new byte[gameVars[14]][1][1];
					scriptCounts = new int[gameVars[14]];
					scriptLengths = new int[gameVars[14]][1];
					for (int j = 0; j < gameVars[14]; j++) {
						scriptCounts[j] = is.read();
						scriptData[j] = new byte[scriptCounts[j]][0];
						scriptLengths[j] = new int[scriptCounts[j]];
						for (int k = 0; k < scriptCounts[j]; k++) {
							scriptLengths[j][k] = is.read();
							// Each block holds scriptLengths[j][k] * 20 bytes, so a count of 3 reads 60
							// bytes.
							scriptData[j][k] = new byte[scriptLengths[j][k] * 20];
							for (int m = 0; m < scriptLengths[j][k] * 20;) {
								m += is.read(scriptData[j][k], m,
										scriptLengths[j][k] * 20 - m);
							}
						}
					}
					is.close();
				} catch (Exception e) {
				}
				gameVars[7] = 6;
				break;
			} else if (gameVars[7] == 6) {
				shortTable = new short[gameVars[15] + 1];
				backgrounds[0] = Image.createImage(gameVars[2], gameVars[3]);
				buffers[0] = backgrounds[0].getGraphics();
				buffers[0].setFont(font);
				gameVars[7] = 7;
				break;
			} else if (gameVars[7] == 7) {
				int i;
				// Loads groups 0-2, 20-21 and 34-37, nine groups in all. Groups 3-19 and 22-33 are
				// skipped.
				for (i = 0; i < 38; i++) {
					if ((i < 3 || i > 19) && (i < 22 || i > 33)) {
						System.out
								.println(new StringBuffer("readGrp:")
										.append(i).toString());
						loadImageGroup(i);
						// A load that switches the state to 999 stops the loop early. i then stays
						// below 38, so setState(16) does not run.
						if (gameVars[4] == 999)
							break;
					}
				}
				// only finish loading when every group was read
				if (i >= 38) {
					setState(16);
					gameVars[7] = 0;
				}
				break;
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 200:
		case 205:
		case 210:
		case 250:
		case 500:
			paintScreen();
			break;
		case 16:
		case 17:
			updateScreen();
			break;
		case 20:
		case 70:
		case 100:
		case 110:
		case 130:
		case 140:
		case 145:
		case 190:
			update();
			break;
		case 50:
		case 51:
		case 52:
			updateStageSelect();
			break;
		case 60:
			updateStageIntro();
			break;
		case 80:
		case 180:
			updatePauseMenu();
			break;
		case 120:
		case 220:
			updateGame();
			break;
		case 150:
			enterNextMap();
			break;
		case 170:
			updateKeyConfig();
			break;
		case 400:
		case 450:
			updateGallery();
			break;
		case 600:
			if (getKeyState(Canvas.UP) == 1) {
				// Pre-decrements and then clamps, so the scroll position never drops below 0.
				textScreen.scrollPos = --textScreen.scrollPos < 0 ? 0
						: textScreen.scrollPos;
			} else if (getKeyState(Canvas.DOWN) == 1) {
				// The upper clamp is inclusive, so helpMaxScroll itself is a valid position.
				textScreen.scrollPos = (++textScreen.scrollPos > textScreen.helpMaxScroll ? textScreen.helpMaxScroll
						: textScreen.scrollPos);
			} else if ((getKeyState(60) != 1) && (getKeyState(61) == 1)) {
				textScreen.scrollPos = 0;
				gameVars[7] = 0;
				gameVars[4] = 16;
			}
			// Resets the translation to the canvas origin so these screens paint in full 240x320
			// coordinates rather than the centred area.
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			textScreen.paintHelp(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 601:
			if (getKeyState(Canvas.UP) == 1) {
				textScreen.scrollPos = (--textScreen.scrollPos < 0 ? 0
						: textScreen.scrollPos);
			} else if (getKeyState(Canvas.DOWN) == 1) {
				textScreen.scrollPos = ++textScreen.scrollPos > textScreen.aboutMaxScroll ? textScreen.aboutMaxScroll
						: textScreen.scrollPos;
			} else if ((getKeyState(60) != 1) && (getKeyState(61) == 1)) {
				textScreen.scrollPos = 0;
				gameVars[7] = 0;
				gameVars[4] = 16;
			}
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			textScreen.paintAbout(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 602:
			if (getKeyState(Canvas.UP) == 1) {
				textScreen.scrollPos = --textScreen.scrollPos < 0 ? 0
						: textScreen.scrollPos;
			} else if (getKeyState(Canvas.DOWN) == 1) {
				textScreen.scrollPos = ++textScreen.scrollPos > textScreen.helpMaxScroll ? textScreen.helpMaxScroll
						: textScreen.scrollPos;
			} else if ((getKeyState(60) != 1) && (getKeyState(61) == 1)) {
				textScreen.scrollPos = 0;
				gameVars[4] = 180;
			}
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			textScreen.paintHelp(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 603:
			if (getKeyState(60) == 1) {
				recordHighScore(gameVars[92]);
				setState(16);
				gameVars[7] = 0;
				gameVars[30] = 0;
				gameVars[23] = 0;
				playSound(27, 1);
				try {
					// This pause runs inside the synchronized method. Other synchronized calls on
					// this object wait the full 500 ms.
					Thread.sleep(500L);
				} catch (Exception e) {
				}
			} else if (getKeyState(61) == 1) {
				textScreen.scrollPos = 0;
				gameVars[4] = 180;
			}
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			textScreen.paintReturnConfirm(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 604:
			if (getKeyState(60) == 1) {
				midlet.notifyDestroyed();
			} else if (getKeyState(61) == 1) {
				textScreen.scrollPos = 0;
				gameVars[4] = 180;
			}
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			textScreen.paintExitConfirm(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 605:
			if ((getKeyState(60) == 1)) {
				gameVars[4] = pendingPhase;
				if (gameVars[31] != 0) {
					playStateSound();
				}
			}
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xff, 0xff, 0xff);
			graphics.drawString("已暂停", 120, 160, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("确定", 5, 318, Graphics.BOTTOM | Graphics.LEFT);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 606:
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			promptScreen.update();
			promptScreen.paint(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		}
		try {
			// Playback is stopped only once the game state is past loading (16 or more) and both
			// of the other vars match.
			if ((gameVars[4] >= 16) && (gameVars[10] == 197)
					&& (gameVars[38] == 20)) {
				System.out.println("止めていい");
				stopPlayback(1);
			}
		} catch (Exception e) {
		}
		// 如果不是处于帮助对话之类的状态，绘制边框(header and bottom)
		if (gameVars[4] != 600 && gameVars[4] != 601 && gameVars[4] != 602
				&& gameVars[4] != 603 && gameVars[4] != 604
				&& gameVars[4] != 605 && gameVars[4] != 606) {
			// Negating the translation gives the canvas origin. The bars cover the canvas above
			// and below the 240x240 area, using gameVars[41] as the top offset.
			graphics.setClip(-graphics.getTranslateX(), -graphics
					.getTranslateY(), getWidth(), getHeight());
			graphics.setColor(0x16, 0x16, 0x16);
			graphics.fillRect(-graphics.getTranslateX(), -graphics
					.getTranslateY(), getWidth(),
					gameVars[41]);
			graphics.fillRect(-graphics.getTranslateX(), 240 + gameVars[41] - graphics
					.getTranslateY(), getWidth(),
					getHeight() - 240 + graphics.getTranslateY());
			// A single space means no label. A null here would throw.
			if (!headerText.equals(" ")) {
				graphics.setColor(0xff, 0xff, 0xff);
				graphics.drawString(headerText, 1 - graphics.getTranslateX(), getHeight() - 1
						- graphics.getTranslateY(), Graphics.BOTTOM
						| Graphics.LEFT);
			}
			if (!bottomText.equals(" ")) {
				graphics.setColor(0xff, 0xff, 0xff);
				graphics.drawString(bottomText, getWidth() - 1 - graphics.getTranslateX(),
						getHeight() - 1 - graphics.getTranslateY(), Graphics.BOTTOM
						| Graphics.RIGHT);
			}
		}
		// These per-frame values are cleared after painting, so each one lasts for exactly one
		// frame.
		gameVars[34] = 0;
		pendingAction = 0;
		frameCount += 1L;
		fpsFrameCount += 1L;
		jumpPhase++;
		prevHeldKeys = heldKeys;
		// Bits 60 and 61 are cleared only after heldKeys is copied to prevHeldKeys, so
		// prevHeldKeys still holds them for one more frame. 0xefff... clears bit 60 and
		// 0xdfff... clears bit 61.
		heldKeys &= 0xefffffffffffffffL;
		heldKeys &= 0xdfffffffffffffffL;
		setClipRect(graphics, 0, 0, 240, 240);
		graphics.setColor(255, 255, 0);
	}


  // Draws the linked list of objects from gameVars[86] to gameVars[87], following entities[i][50].
  private void drawObjects()
  {
    int i = this.gameVars[86];

    while (true) { switch (this.entities[i][2]) {
      case 0:
        // This break only leaves the switch. An off-screen object (|x - player x| ≥ 320) or one
        // with [1] == 0 still goes through the player overlay and debug steps below. Objects with
        // [41] == 1 are drawn regardless of distance.
        if (((this.entities[i][1] == 0) || (Math.abs(this.entities[0][5] - this.entities[i][5]) >= 320)) && (this.entities[i][41] != 1)) {
          break;
        }

        // Flag 0x4000 alone gives transform 2, 0x8000 alone gives 1, and both together give 3.
        if ((this.entities[i][44] & 0x4000) != 0) {
          this.transform = 2;
          if ((this.entities[i][44] & 0x8000) != 0) {
            this.transform = 3;
          }
        } else if ((this.entities[i][44] & 0x8000) != 0) {
          this.transform = 1;
        }

        // Objects are drawn only while [36] is even, so an odd [36] makes them blink.
        if (this.entities[i][36] % 2 == 0)
        {
          setClipRect(this.graphics, 0, 0, 240, 240);
          int cameraX = this.gameVars[55]; int cameraY = this.gameVars[56];
          // With [41] == 1, the camera offsets gameVars[55]/[56] are ignored and the object stays
          // fixed on screen.
          if (this.entities[i][41] == 1) { cameraY = 0; cameraX = 0; }

          int imgno = this.entities[i][16];
          // Image numbers 3 to 18 all share images[3].
          if ((imgno >= 3) && (imgno <= 18)) imgno = 3;
          // A failed draw, such as a bad image index, is swallowed and only skips this object.
          try {
            if (imgno == 0 && this.entities[i][12] == 64 && this.entities[i][13] == 8 && this.entities[i][11] >= 72 && this.gameVars[4] == 17) {
              // Draws 4 × 20 tiles of 64 × 8, filling a 256 × 160 area from the origin.
              for (int q = 0; q < 4; q++) {
                for (int s = 0; s < 20; s++)
                  drawImageRegion(this.graphics, this.images[imgno], q * this.entities[i][12], s * this.entities[i][13], this.entities[i][10], this.entities[i][11], this.entities[i][12], this.entities[i][13]);
              }
            }
            else if (imgno == 20 && this.entities[i][12] == 32 && this.entities[i][13] == 32 && this.entities[i][11] >= 224 && this.entities[i][6] == 80) {
              // Draws 8 × 4 tiles of 32 × 32, a 256 × 128 area starting at y = -8.
              for (int q = 0; q < 8; q++) {
                for (int s = 0; s < 4; s++)
                  drawImageRegion(this.graphics, this.images[imgno], q * this.entities[i][12], s * this.entities[i][13] - 8, this.entities[i][10], this.entities[i][11], this.entities[i][12], this.entities[i][13]);
              }
            }
            else
            {
              // The image is centred on x and bottom-anchored on y. For example, x 100 with width
              // 32 and no offset or camera gives 100 - 16 - 8 = 76.
              drawImageRegion(this.graphics, this.images[imgno], this.entities[i][5] - this.entities[i][12] / 2 - 8 + this.entities[i][14] - cameraX, this.entities[i][6] - this.entities[i][13] + this.entities[i][15] - cameraY, this.entities[i][10], this.entities[i][11], this.entities[i][12], this.entities[i][13]);
            }
          }
          catch (Exception e)
          {
          }

        }

        // Alpha is cleared after each object so that a blend chosen here does not carry into the
        // next draw.
        this.transform = 0;

        break;
      case 1:
        this.graphics.setClip(0, 0, 240, 240);
        this.graphics.setColor(this.entities[i][51], this.entities[i][52], this.entities[i][53]);
        this.graphics.drawLine(this.entities[i][10], this.entities[i][11], this.entities[i][12], this.entities[i][13]);
        break;
      case 2:
        this.graphics.setClip(0, 0, 240, 240);
        this.graphics.setColor(this.entities[i][51], this.entities[i][52], this.entities[i][53]);
        this.graphics.drawRect(this.entities[i][10], this.entities[i][11], this.entities[i][12], this.entities[i][13]);
        break;
      case 3:
        this.graphics.setClip(0, 0, 240, 240);
        this.graphics.setColor(this.entities[i][51], this.entities[i][52], this.entities[i][53]);
        this.graphics.fillRect(this.entities[i][10], this.entities[i][11], this.entities[i][12], this.entities[i][13]);
        // A 48 × 8 bar at (48, 96) also fills the top 240 × 160 of the screen in the same colour.
        if ((this.entities[i][10] == 48) && (this.entities[i][11] == 96) && (this.entities[i][12] == 48) && (this.entities[i][13] == 8))
        {
          this.graphics.fillRect(0, 0, 240, 160);
        }

        break;
      case 6:
        this.graphics.setClip(0, 0, 240, 240);
        this.graphics.setColor(this.entities[i][51], this.entities[i][52], this.entities[i][53]);
        if (this.entities[i][42] == 0)
        {
          drawOutlinedText(this.graphics, this.entities[i][10], this.entities[i][11], this.texts[this.entities[i][12]]);
        }
        else if (this.texts[this.entities[i][12]].equals("CONGRATULATIONS！"))
        {
          drawGlyphs(this.graphics, this.entities[i][10], this.entities[i][11], this.texts[this.entities[i][12]]);
        }
        else
        {
          // The remapped row is kept in y and the entity keeps its own row, so each check sees
          // the object's row as placed and a moved row is never moved again.
          int y = this.entities[i][11];
          if (this.entities[i][11] == 136)
          {
            // Rows 72 to 136 are 16 apart above a base of 56. Each is moved to 56 + n font heights
            // so lines fit the real font.
            y = (56 + 5 * this.graphics.getFont().getHeight());
          }
          if (this.entities[i][11] == 120)
          {
            y = (56 + 4 * this.graphics.getFont().getHeight());
          }
          if (this.entities[i][11] == 104)
          {
            y = (56 + 3 * this.graphics.getFont().getHeight());
          }
          if (this.entities[i][11] == 88)
          {
            y = (56 + 2 * this.graphics.getFont().getHeight());
          }
          if (this.entities[i][11] == 72)
          {
            y = (56 + this.graphics.getFont().getHeight());
          }

          this.graphics.setColor(16777215);
          // The text is centred on the screen width.
          this.graphics.drawString(this.texts[this.entities[i][12]], getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
        break;
      }
      // Any object with [0] == 0 draws the player overlay, and that overlay always uses
      // entities[0], not entities[i].
      if (this.entities[i][0] == 0)
      {
        if (this.gameVars[4] == 70)
        {
          if (this.gameVars[12] == 0)
          {
            drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4, this.entities[0][6] - 16, 192, 160, 8, 32);
          }
          // In state 70, the player drops 16 px per frame until within 24 px of startPosition[1], read as
          // 0 to 255. The last step is skipped if the player already sits exactly on it.
          if (this.entities[0][6] + 24 < (this.startPosition[1] & 0xFF))
          {
            this.entities[0][6] += 16;
          }
          else
          {
            playSound(28, 1);
            if (this.entities[0][6] != (this.startPosition[1] & 0xFF))
            {
              this.entities[0][6] += 16;
            }

            this.gameVars[4] = 20;
            if ((this.mapData[0] & 0xFF) == 240)
            {
              this.gameVars[4] = 100;
            }

            this.gameVars[28] = 0;
          }
        }
        else
        {
          int offsetY = 8;
          int offsetX = 0;
          if ((this.entities[0][34] > 0) && (this.gameVars[12] == 0) && (((this.entities[0][36] % 2 == 0) || (this.gameVars[17] > 0))) && (this.gameVars[62] == 0)) {
            if ((this.gameVars[11] != 0) && (this.gameVars[36] == 0) && (this.climbing == 0)) {
              if (this.gameVars[27] == 0)
                offsetX = -4;
              else
                offsetX = 4;
            }

            if ((this.gameVars[10] != 81) && (this.gameVars[10] != 82) && (this.gameVars[10] != 83))
            {
              if (this.gameVars[27] == 0) {
                this.transform = 2;
                if (this.gameVars[42] == -1) {
                  this.transform = 3;
                  offsetY = 24;
                }
              }
              else if (this.gameVars[42] == -1)
              {
                this.transform = 1;
                offsetY = 24;
              }

              if ((this.gameVars[111] != 0) && (this.platformFrames > 1) && (this.playerPose == 0))
              {
                this.transform = 0;

                // gameVars[48] runs 0 to 9 and wraps. Steps 0/9, 1/8, 2/7, 3/6 and 4/5 reuse the
                // same frames, differing only in transform.
                if (this.gameVars[48] > 9) {
                  this.gameVars[48] = 0;
                }
                int sx = 0; int sy = 0; int sw = 0; int sh = 0; int disp = -4;
                switch (this.gameVars[48])
                {
                case 0:
                  sx = 0; sy = 0; sw = 32; sh = 24; disp = -12;
                  break;
                case 9:
                  sx = 0; sy = 0; sw = 32; sh = 24; disp = -12; this.transform = 2;
                  break;
                case 1:
                  sx = 0; sy = 144; sw = 16; sh = 24; this.transform = 2;
                  break;
                case 8:
                  sx = 0; sy = 144; sw = 16; sh = 24;
                  break;
                case 2:
                  sx = 16; sy = 144; sw = 16; sh = 24; this.transform = 2;
                  break;
                case 7:
                  sx = 16; sy = 144; sw = 16; sh = 24;
                  break;
                case 3:
                  sx = 32; sy = 144; sw = 16; sh = 24; this.transform = 2;
                  break;
                case 6:
                  sx = 32; sy = 144; sw = 16; sh = 24;
                  break;
                case 4:
                  sx = 48; sy = 144; sw = 24; sh = 24; disp = -8;
                  break;
                case 5:
                  sx = 48; sy = 144; sw = 24; sh = 24; disp = -8; this.transform = 2;
                }

                drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4 + disp, this.entities[0][6] - 24, sx, sy, sw, sh);
                this.gameVars[48] += 1;
              }
              else {
                drawPattern(this.graphics, 2, 32, 32, this.entities[0][5] - 16 - this.gameVars[55] + offsetX, this.entities[0][6] - 32 + offsetY - this.gameVars[56], this.playerPose);

                if ((this.gameVars[24] == 5) && (this.gameVars[64] > 0) && (this.gameVars[68] != 0)) {
                  offsetY = 0;
                  if (this.gameVars[42] == -1) {
                    offsetY = 16;
                  }
                  System.out.println("チャージキック表示:" + (this.entities[0][5] - this.gameVars[55] - 4) + " " + (
                    this.entities[0][6] - this.gameVars[56] - 20 + offsetY));

                  setClipRect(this.graphics, 0, 0, 240, 240);

                  // The two charge sprites alternate on the parity of gameVars[64].
                  if (this.gameVars[64] % 2 == 0)
                  {
                    if (this.gameVars[27] == 0) {
                      drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4 - 16, this.entities[0][6] - this.gameVars[56] - 20 + offsetY, 0, 168, 24, 24);
                    }
                    else
                    {
                      drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4, this.entities[0][6] - this.gameVars[56] - 20 + offsetY, 0, 168, 24, 24);
                    }

                  }
                  else if (this.gameVars[27] == 0) {
                    drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4 - 16, this.entities[0][6] - this.gameVars[56] - 16 + offsetY, 0, 240, 16, 16);
                  }
                  else
                  {
                    drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4 + 8, this.entities[0][6] - this.gameVars[56] - 16 + offsetY, 0, 240, 16, 16);
                  }

                }

              }

              this.transform = 0;
            }
            else
            {
              drawPattern(this.graphics, 2, 32, 32, this.entities[0][5] - 16 - this.gameVars[55], this.entities[0][6] - 32 + 8 - this.gameVars[56] - 8, 17);
            }
          }

          // offsetY may still hold 0 or 16 from the charge block unless gameVars[42] == -1 resets
          // it here.
          if (this.gameVars[42] == -1) {
            offsetY = 28;
          }

          // Odd [36] values of 15 or more draw the icon that the even-frame branch above skips.
          if ((this.entities[0][36] > 0) && (this.entities[0][36] % 2 != 0) && (this.entities[0][36] >= 15)) {
            drawPattern(this.graphics, 2, 32, 32, this.entities[0][5] - 16 - this.gameVars[55], this.entities[0][6] - 32 + 8 + offsetY, 16);
          }

        }

      }

      this.transform = 0;

      // When gameVars[51] is set, the hit box is drawn in blue and a yellow cross marks the
      // object's position.
      if (this.gameVars[51] != 0)
      {
        try
        {
          this.graphics.setColor(0, 0, 255);
          drawRectangle(this.graphics, this.entities[i][5] + this.entities[i][17] - 8 - this.gameVars[55], this.entities[i][6] + this.entities[i][18], this.entities[i][19], this.entities[i][20]);
          this.graphics.setColor(255, 255, 0);
          this.graphics.drawLine(this.entities[i][5] - 10 - 8 - this.gameVars[55], this.entities[i][6], this.entities[i][5] + 10 - 8 - this.gameVars[55], this.entities[i][6]);
          this.graphics.drawLine(this.entities[i][5] - 8 - this.gameVars[55], this.entities[i][6] - 10, this.entities[i][5] - 8 - this.gameVars[55], this.entities[i][6] + 10);
        }
        catch (Exception e)
        {
        }

      }

      // The walk ends only after drawing the object whose index equals gameVars[87], so that index
      // must be reachable through the [50] links from gameVars[86] or this loop never returns. The
      // head is always drawn, even when head and tail are the same.
      if (i == this.gameVars[87])
        return;
      i = this.entities[i][50];
    }
  }


  // Runs the script of entity i until a command ends its turn for this frame.
  private void runScript(int i)
  {
    int operand = 0;
    boolean running = true;
    // Script 999 skips everything, including the wait countdown, combat and the counters at the
    // end.
    if (entities[i][1] == 999)
      return;
    // Field 37 is a wait in frames. While it is nonzero, the script does not run and only counts
    // down.
    if (entities[i][37] == 0)
    {
      // Bit 0x10000 marks a child attached by command 8, with its parent index in field 45. The
      // child is dropped when the parent's field 34 is 0 or less, or when the parent's script is
      // 0. A script of 0 on entity 0 does not drop its children.
      if (((entities[i][44] & 0x10000) != 0) && ((entities[entities[i][45]][34] <= 0) || ((entities[entities[i][45]][1] == 0) && (entities[i][45] != 0))))
      {
        removeEntity(i);
        return;
      }
      // Each pass runs one 20-byte command. Only commands 1, 6, 60, 61, 62 and 250 clear running,
      // and 70 returns, so a script must reach one of them or this loop never exits within the
      // frame.
      while (running)
      {
        boolean jumped = false;
        int bank = entities[i][0];
        int script = entities[i][1];
        // entities[i][4] is the command index inside the script, so step 3 starts at byte 60 and
        // its opcode is the unsigned byte at 63.
        int pos = entities[i][4] * 20;
        int command = scriptData[bank][script][pos + 3] & 0xff;
        switch (command)
        {
          case 1:
            // Field 33 counts frames spent on the current command. At 0 the parameters are loaded
            // once, and every jump resets it to 0.
            if (entities[i][33] == 0)
            {
              entities[i][16] = scriptData[bank][script][pos];
              entities[i][10] = scriptData[bank][script][pos + 7] & 0xff;
              entities[i][11] = scriptData[bank][script][pos + 6] & 0xff;
              entities[i][12] = (scriptData[bank][script][pos + 10] & 0xff) | ((scriptData[bank][script][pos + 10 + 1] & 0xff) << 8);				//セルの幅
              entities[i][13] = (scriptData[bank][script][pos + 8] & 0xff)  | ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][14] = scriptData[bank][script][pos + 5];
              entities[i][15] = scriptData[bank][script][pos + 4];
              if ((scriptData[bank][script][pos + 15] & 0xff) == 1)
                entities[i][44] |= 16384;
              else
                entities[i][44] &= -16385;
              if ((scriptData[bank][script][pos + 14] & 0xff) == 1)
                entities[i][44] |= 32768;
              else
                entities[i][44] &= -32769;
            }
            if ((entities[i][44] & 0x10000) != 0)
            {
              entities[i][5] = entities[entities[i][45]][5];
              entities[i][6] = entities[entities[i][45]][6];
            }
            // Clearing running before continue exits the loop without reaching the step advance
            // below, so this command stays current next frame.
            entities[i][33]++;
            moveSprite(i);
            entities[i][2] = 0;
            running = false;
            continue;
          case 2:
            entities[i][17] = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            entities[i][18] = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            entities[i][19] = (scriptData[bank][script][pos + 10] & 0xff) + ((scriptData[bank][script][pos + 10 + 1] & 0xff) << 8);
            entities[i][20] = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
            // Two-byte values are little-endian. Only fields 17 and 18 are sign-folded, so 0xFFFE
            // becomes -2, while fields 19 and 20 stay 0 to 65535.
            if (entities[i][17] > 32767)
              entities[i][17] -= 65536;
            if (entities[i][18] <= 32767)
              break;
            entities[i][18] -= 65536;
            break;
          case 4:
          {
            int dx = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            int dy = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            if (dx > 32767)
              dx -= 65536;
            if (dy > 32767)
              dy -= 65536;
            // Byte 10 at 0 replaces fields 8 and 9; any other value adds to them.
            if (scriptData[bank][script][pos + 10] == 0)
            {
              entities[i][8] = dx;
              entities[i][9] = dy;
            }
            else
            {
              entities[i][8] += dx;
              entities[i][9] += dy;
            }
            entities[i][39] = scriptData[bank][script][pos];
            entities[i][40] = 0;
            break;
          }
          case 5:
          {
            int varIndex = (scriptData[bank][script][pos + 1] & 0xff) + ((scriptData[bank][script][pos + 1 + 1] & 0xff) << 8);
            int mode = scriptData[bank][script][pos] & 0xff;
            // The low nibble of the mode byte is the operand kind, where 1 indexes gameVars and
            // anything else is a literal. The high nibble is the operation: 1 assigns, 2 adds, 3
            // subtracts, and 0 or above 3 does nothing. Mode 0x21 adds gameVars[operand].
            int value = mode % 16;
            int op = mode / 16;
            if (op != 0)
            {
              operand = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
              if (operand > 32767)
                operand -= 65536;
              if (value == 1)
              {
                if (op == 1)
                  gameVars[varIndex] = gameVars[operand];
                else
                if (op == 2)
                  gameVars[varIndex] += gameVars[operand];
                else
                if (op == 3)
                  gameVars[varIndex] -= gameVars[operand];
              }
              else
              if (op == 1)
                gameVars[varIndex] = operand;
              else
              if (op == 2)
                gameVars[varIndex] += operand;
              else
              if (op == 3)
                gameVars[varIndex] -= operand;
            }
            // The test runs after the assignment above, so it sees the updated variable.
            // Conditions are 1 ==, 2 >=, 3 <= and 4 !=. Any other nonzero byte never jumps. Byte
            // 16 picks a literal (0) or gameVars[value].
            byte condition = scriptData[bank][script][pos + 4];
            if (condition != 0)
            {
              value = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8) + ((scriptData[bank][script][pos + 8 + 2] & 0xff) << 16) + ((scriptData[bank][script][pos + 8 + 3] & 0xff) << 24);
              if (value > 0x7fffff)
                value -= 0x1000000;
              if (scriptData[bank][script][pos + 16] == 0)
              {
                if (((condition == 1) && (gameVars[varIndex] == value)) || ((condition == 2) && (gameVars[varIndex] >= value)) || ((condition == 3) && (gameVars[varIndex] <= value)) || ((condition == 4) && (gameVars[varIndex] != value)))
                {
                  entities[i][1] = (scriptData[bank][script][pos + 14] & 0xff) + ((scriptData[bank][script][pos + 14 + 1] & 0xff) << 8);
                  entities[i][4] = (scriptData[bank][script][pos + 12] & 0xff) + ((scriptData[bank][script][pos + 12 + 1] & 0xff) << 8);
                  entities[i][33] = 0;
                  jumped = true;
                }
              }
              else if (((condition == 1) && (gameVars[varIndex] == gameVars[value])) || ((condition == 2) && (gameVars[varIndex] >= gameVars[value])) || ((condition == 3) && (gameVars[varIndex] <= gameVars[value])) || ((condition == 4) && (gameVars[varIndex] != gameVars[value])))
              {
                entities[i][1] = (scriptData[bank][script][pos + 14] & 0xff) + ((scriptData[bank][script][pos + 14 + 1] & 0xff) << 8);
                entities[i][4] = (scriptData[bank][script][pos + 12] & 0xff) + ((scriptData[bank][script][pos + 12 + 1] & 0xff) << 8);
                entities[i][33] = 0;
                jumped = true;
              }
            }
            if ((varIndex == 21) && (value == 0) && (operand == 0))
            {
              System.out.println("キー再取得:" + heldKeys);
              break;
            }
            break;
          }
          case 6:
            if (entities[i][33] == 0)
            {
              entities[i][10] = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
              entities[i][11] = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
              entities[i][12] = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][51] = (scriptData[bank][script][pos + 14] & 0xff);
              entities[i][52] = (scriptData[bank][script][pos + 13] & 0xff);
              entities[i][53] = (scriptData[bank][script][pos + 12] & 0xff);
              entities[i][42] = scriptData[bank][script][pos] & 0xff;
            }
            entities[i][33]++;
            moveSprite(i);
            // Field 2 records which frame-ending command is current: 0 for command 1, 6 here, and
            // 1 to 3 for commands 60 to 62.
            entities[i][2] = 6;
            running = false;
            continue;
          case 7:
          {
            int range = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            int threshold = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            if (randomBelow(range + 1) >= threshold)
            {
              entities[i][1] = (scriptData[bank][script][pos + 10] & 0xff) + ((scriptData[bank][script][pos + 10 + 1] & 0xff) << 8);
              entities[i][4] = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][33] = 0;
              jumped = true;
            }
            break;
          }
          case 8:
          {
            byte layerMode = scriptData[bank][script][pos + 13];
            int child = allocEntity(0);
            // The child's layer is 0 for mode 0, one above this entity for mode 1, and byte 12 for
            // any other mode.
            if (layerMode == 0)
              entities[child][7] = 0;
            else if (layerMode == 1)
              entities[child][7] = entities[i][7] + 1;
            else
              entities[child][7] = scriptData[bank][script][pos + 12] & 0xff;
            entities[child][0] = (scriptData[bank][script][pos + 10] & 0xff) + ((scriptData[bank][script][pos + 10 + 1] & 0xff) << 8);
            entities[child][1] = (scriptData[bank][script][pos] & 0xff) + ((scriptData[bank][script][pos + 1] & 0xff) << 8);
            entities[child][4] = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
            entities[child][5] = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            entities[child][6] = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            // The child inherits this entity's field 36 countdown.
            entities[child][36] = entities[i][36];
            insertSorted(child);
            if (entities[child][5] > 32767)
              entities[child][5] -= 65536;
            if (entities[child][6] > 32767)
              entities[child][6] -= 65536;
            // Byte 17 equal to 1 keeps the spawn position absolute and sets field 41. Otherwise
            // the position is an offset from this entity.
            if (scriptData[bank][script][pos + 17] == 1)
            {
              entities[child][41] = 1;
            }
            else
            {
              entities[child][5] += entities[i][5];
              entities[child][6] += entities[i][6];
            }
            // Attaching records the parent in the child and the newest child in field 46 of the
            // parent. A second attached spawn replaces the first in field 46.
            if (scriptData[bank][script][pos + 16] == 1)
            {
              entities[child][44] |= 0x10000;
              entities[child][45] = i;
              entities[i][46] = child;
            }
            break;
          }
          case 10:
            entities[i][25] = scriptData[bank][script][pos + 4] & 0xff;
            entities[i][26] = scriptData[bank][script][pos + 5] & 0xff;
            entities[i][27] = scriptData[bank][script][pos + 6] & 0xff;
            entities[i][28] = scriptData[bank][script][pos + 7] & 0xff;
            // Bytes 8/9 and 10/11 land in fields 30/29 and 32/31, with each pair swapped.
            entities[i][30] = scriptData[bank][script][pos + 8] & 0xff;
            entities[i][29] = scriptData[bank][script][pos + 9] & 0xff;
            entities[i][32] = scriptData[bank][script][pos + 10] & 0xff;
            entities[i][31] = scriptData[bank][script][pos + 11] & 0xff;
            break;
          case 11:
          {
            operand = scriptData[bank][script][pos] & 0xff;
            int indirect = scriptData[bank][script][pos + 2] & 0xff;
            int value = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            int nextScript = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            if (value > 32765)
              value -= 65536;
            int comparison = scriptData[bank][script][pos + 8] & 0xff;
            boolean matched = false;
            if (indirect != 0)
              value = gameVars[value];
            // Comparison 0 is >, 1 is <, 2 is == and 3 is !=. Any other value never jumps. The
            // field compared is named by byte 0.
            switch (comparison)
            {
              case 0:
                if (entities[i][operand] > value)
                  matched = true;
                break;
              case 1:
                if (entities[i][operand] < value)
                  matched = true;
                break;
              case 2:
                if (entities[i][operand] == value)
                  matched = true;
                break;
              case 3:
                if (entities[i][operand] != value)
                  matched = true;
                break;
            }
            if (matched)
            {
              entities[i][1] = nextScript;
              entities[i][4] = 0;
              entities[i][33] = 0;
              jumped = true;
            }
            break;
          }
          case 15:
            entities[i][0] = (scriptData[bank][script][pos] & 0xff) + ((scriptData[bank][script][pos + 1] & 0xff) << 8);
            // Only one byte holds the script number here, so it is limited to 0 to 255, while the
            // step is two bytes.
            entities[i][1] = scriptData[bank][script][pos + 4] & 0xff;
            entities[i][4] = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            entities[i][33] = 0;
            jumped = true;
            break;
          case 20:
          {
            operand = 0;
            int nearest = 99999;
            int target = gameVars[86];
            // Walks the list linked through field 50 from gameVars[86] and stops only after
            // visiting gameVars[87], so that entity must be reachable. Distance to entity 0 is
            // Manhattan: (100,50) to (130,20) gives 60. Candidates need x strictly between
            // gameVars[55] and gameVars[55]+256.
            do
            {
              if ((entities[target][1] != 0) && (binData[entities[target][38] * 26 + 15] != 0) && (isActive(target) == 0) && ((entities[target][44] & 256) == 0))
              {
                int distance = Math.abs(entities[0][5] - entities[target][5]) + Math.abs(entities[0][6] - entities[target][6]);
                if ((nearest > distance) && (gameVars[55] < entities[target][5]) && (gameVars[55] + 256 > entities[target][5]))
                {
                  nearest = distance;
                  operand = target;
                }
              }
              if (target == gameVars[87])
                break;
              target = entities[target][50];
            }
            while (true);
            int varIndex = (scriptData[bank][script][pos] & 0xff) + ((scriptData[bank][script][pos + 1] & 0xff) << 8);
            // Entity 0 can never be stored because 0 means none was found. The fallback is 255,
            // the value command 21 treats as no target.
            if (operand != 0)
              gameVars[varIndex] = operand;
            else
              gameVars[varIndex] = 255;
            break;
          }
          case 21:
            // A slot holding 255 means no target, as written by command 20, and then nothing
            // jumps.
            if (gameVars[scriptData[bank][script][pos]] != 255)
            {
              // Aims at the target's horizontal centre, field 5 plus half of field 12. Entity 0
              // instead uses fixed offsets of +8 in x and -16 in y.
              int dx = entities[gameVars[scriptData[bank][script][pos]]][5] + entities[gameVars[scriptData[bank][script][pos]]][12] / 2 - entities[i][5];
              int dy = entities[gameVars[scriptData[bank][script][pos]]][6] - entities[i][6];
              if (gameVars[scriptData[bank][script][pos]] == 0)
              {
                dx = (entities[0][5] + 8) - entities[i][5];
                dy = entities[0][6] - 16 - entities[i][6];
              }
              // Picks one of 16 directions toward the target
              if (dx < 0)
              {
                if (dy < 0)
                {
                  if (Math.abs(dx) * 4 < Math.abs(dy))
                  {
                    operand = 0;
                  }
                  else if (Math.abs(dy) * 4 < Math.abs(dx))
                  {
                    operand = 12;
                  }
                  else
                  {
                    boolean nearVertical = Math.abs(dx) * 4 < Math.abs(dy) * 3;
                    boolean nearHorizontal = Math.abs(dx) * 3 > Math.abs(dy) * 4;
                    if (nearVertical)
                      operand = 15;
                    else if (nearHorizontal)
                      operand = 13;
                    else
                      operand = 14;
                  }
                }
                else if (Math.abs(dx) * 4 < Math.abs(dy))
                {
                  operand = 8;
                }
                else if (Math.abs(dy) * 4 < Math.abs(dx))
                {
                  operand = 12;
                }
                else
                {
                  boolean nearVertical = Math.abs(dx) * 4 < Math.abs(dy) * 3;
                  boolean nearHorizontal = Math.abs(dx) * 3 > Math.abs(dy) * 4;
                  if (nearVertical)
                    operand = 9;
                  else if (nearHorizontal)
                    operand = 11;
                  else
                    operand = 10;
                }
              }
              else if (dy < 0)
              {
                if (Math.abs(dx) * 4 < Math.abs(dy))
                {
                  operand = 0;
                }
                else if (Math.abs(dy) * 4 < Math.abs(dx))
                {
                  operand = 4;
                }
                else
                {
                  boolean nearVertical = Math.abs(dx) * 4 < Math.abs(dy) * 3;
                  boolean nearHorizontal = Math.abs(dx) * 3 > Math.abs(dy) * 4;
                  if (nearVertical)
                    operand = 1;
                  else if (nearHorizontal)
                    operand = 3;
                  else
                    operand = 2;
                }
              }
              else if (Math.abs(dx) * 4 < Math.abs(dy))
              {
                operand = 8;
              }
              else if (Math.abs(dy) * 4 < Math.abs(dx))
              {
                operand = 4;
              }
              else
              {
                boolean nearVertical = Math.abs(dx) * 4 < Math.abs(dy) * 3;
                boolean nearHorizontal = Math.abs(dx) * 3 > Math.abs(dy) * 4;
                if (nearVertical)
                  operand = 7;
                else if (nearHorizontal)
                  operand = 5;
                else
                  operand = 6;
              }
              // The sixteen script numbers sit at bytes 4 to 19, so the direction index always
              // stays inside the 20-byte command.
              entities[i][1] = scriptData[bank][script][pos + 4 + operand] & 0xff;
              entities[i][4] = 0;
              entities[i][33] = 0;
              jumped = true;
            }
            break;
          case 25:
          {
            int relation;
            // The field compared is named by byte 2. Entity 0 below this entity uses the script at
            // byte 0, equal uses byte 6, and above uses byte 4.
            if (entities[0][scriptData[bank][script][pos + 2] & 0xff] < entities[i][scriptData[bank][script][pos + 2] & 0xff])
              relation = 0;
            else if (entities[0][scriptData[bank][script][pos + 2] & 0xff] == entities[i][scriptData[bank][script][pos + 2] & 0xff])
              relation = 1;
            else
              relation = 2;
            int nextScript;
            if (relation == 0)
              nextScript = (scriptData[bank][script][pos] & 0xff) + ((scriptData[bank][script][pos + 1] & 0xff) << 8);
            else if (relation == 1)
              nextScript = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            else
              nextScript = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            if (nextScript != 0)
            {
              // Stored script numbers here are one-based so that 0 can mean no jump. A stored 5
              // goes to script 4.
              entities[i][1] = nextScript - 1;
              entities[i][4] = 0;
              entities[i][33] = 0;
              jumped = true;
            }
            break;
          }
          case 26:
          {
            int outside;
            // Axis byte 0 measures horizontal distance (field 5), anything else vertical (field
            // 6). Closer than the limit at bytes 8 and 9 uses byte 0, otherwise byte 4.
            if ((scriptData[bank][script][pos + 2] & 0xff) == 0)
            {
              if (Math.abs(entities[0][5] - entities[i][5]) < (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 9] & 0xff) << 8))
                outside = 0;
              else
                outside = 1;
            }
            else if (Math.abs(entities[0][6] - entities[i][6]) < (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 9] & 0xff) << 8))
              outside = 0;
            else
              outside = 1;
            int nextScript;
            if (outside == 0)
              nextScript = (scriptData[bank][script][pos] & 0xff) + ((scriptData[bank][script][pos + 1] & 0xff) << 8);
            else
              nextScript = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            if (nextScript != 0)
            {
              entities[i][1] = nextScript - 1;
              entities[i][4] = 0;
              entities[i][33] = 0;
              jumped = true;
            }
            break;
          }
          case 30:
          {
            int value = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            int bit = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            // A bit number of 0 loads binData record value, 26 bytes each, into field 38 and takes
            // field 34 from the record's signed first byte. Otherwise the number is one-based,
            // since - binds tighter than <<. Bit 17 touches 0x10000, the attachment flag.
            if (bit == 0)
            {
              entities[i][38] = value;
              entities[i][34] = binData[value * 26];
            }
            else if (value == 0)
              entities[i][44] &= ~(1 << bit - 1);
            else
              entities[i][44] |= (1 << bit - 1);
            break;
          }
          case 35:
          {
            operand = scriptData[bank][script][pos];
            int varIndex = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            int field = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            // A selector of 0 means this entity, and n means entity n-1. The selector is a signed
            // byte here.
            if (operand == 0)
              gameVars[varIndex] = entities[i][field];
            else
              gameVars[varIndex] = entities[operand - 1][field];
            break;
          }
          case 36:
          {
            operand = scriptData[bank][script][pos] & 0xff;
            int indirect = scriptData[bank][script][pos + 2] & 0xff;
            int value = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            int field = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            if (value > 32765)
              value -= 65536;
            if (operand == 0)
            {
              operand = scriptData[bank][script][pos + 8] & 0xff;
              if (indirect != 0)
                value = gameVars[value];
              // Operations are 0 set, 1 add, 2 subtract, 3 multiply and 4 divide. Other codes
              // leave the field alone. Dividing by a value of 0 throws ArithmeticException.
              switch (operand)
              {
                case 0:
                  entities[i][field] = value;
                  break;
                case 1:
                  entities[i][field] += value;
                  break;
                case 2:
                  entities[i][field] -= value;
                  break;
                case 3:
                  entities[i][field] *= value;
                  break;
                case 4:
                  entities[i][field] /= value;
                  break;
              }
            }
            else
            {
              if (indirect != 0)
                value = gameVars[value];
              switch (scriptData[bank][script][pos + 8] & 0xff)
              {
                case 0:
                  entities[operand - 1][field] = value;
                  break;
                case 1:
                  entities[operand - 1][field] += value;
                  break;
                case 2:
                  entities[operand - 1][field] -= value;
                  break;
                case 3:
                  entities[operand - 1][field] *= value;
                  break;
                case 4:
                  entities[operand - 1][field] /= value;
                  break;
              }
            }
            break;
          }
          case 40:
          {
            int triggered = 0;
            switch (operand = scriptData[bank][script][pos])
            {
              case 9:
                if (getKeyState(keyFire) != 0)
                  triggered = 255;
                break;
              case 10:
                if (getKeyState(keyJump) != 0)
                {
                  triggered = 255;
                  if (gameVars[24] == 11)
                    gameVars[36] = 1;
                }
                break;
              case 11:
                if (getKeyState(Canvas.KEY_STAR) != 0)
                  triggered = 255;
                break;
              case 12:
                if (getKeyState(keyLeft) != 0)
                  triggered = 255;
                break;
              case 13:
                if ((getKeyState(keyUp) != 0) || (getKeyState(keyUpAlt) != 0))
                  triggered = 255;
                break;
              case 14:
                if (getKeyState(keyRight) != 0)
                  triggered = 255;
                break;
              case 15:
                if ((getKeyState(keyDown) != 0) || (getKeyState(keyDownAlt) != 0))
                  triggered = 255;
                break;
              case 16:
                if (getKeyState(Canvas.FIRE) != 0)
                {
                  triggered = 255;
                  // Each of these three cases clears the heldKeys bit whose number matches the
                  // index passed to getKeyState: bit 8, bit 60 and bit 61.
                  heldKeys &= -257L;
                }
                break;
              case 17:
                if (getKeyState(60) != 0)
                {
                  triggered = 255;
                  heldKeys &= 0xefffffffffffffffL;
                }
                break;
              case 18:
                if (getKeyState(61) != 0)
                {
                  triggered = 255;
                  heldKeys &= 0xdfffffffffffffffL;
                }
                break;
            }
            if (triggered == 255)
            {
              byte targetEntity = scriptData[bank][script][pos + 7];
              int nextScript = (scriptData[bank][script][pos + 10] & 0xff) + ((scriptData[bank][script][pos + 10 + 1] & 0xff) << 8);
              int nextStep = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
              // A target byte of 0 redirects this entity, and n redirects entity n-1. jumped is
              // set in both cases, so this entity's step does not advance.
              if (targetEntity == 0)
              {
                entities[i][1] = nextScript;
                entities[i][4] = nextStep;
                entities[i][33] = 0;
              }
              else
              {
                entities[targetEntity - 1][1] = nextScript;
                entities[targetEntity - 1][4] = nextStep;
                entities[targetEntity - 1][33] = 0;
              }
              jumped = true;
            }
            break;
          }
          case 50:
          {
            operand = scriptData[bank][script][pos + 2] & 0xff;
            int soundId = scriptData[bank][script][pos] & 0xff;
            int loopFlag = scriptData[bank][script][pos + 1] & 0xff;
            // Sound 0 stops playback, 1 to 60 play, and higher ids are ignored. A loop byte of 0
            // passes 1 to playSound, and any other value passes 0.
            if (soundId == 0)
              stopSounds();
            else if (soundId <= 60)
            {
              if (loopFlag == 0)
                playSound(soundId, 1);
              else
                playSound(soundId, 0);
            }
            break;
          }
          case 60:
            if (entities[i][33] == 0)
            {
              entities[i][10] = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
              entities[i][11] = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
              entities[i][12] = (scriptData[bank][script][pos + 10] & 0xff) + ((scriptData[bank][script][pos + 10 + 1] & 0xff) << 8);
              entities[i][13] = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][51] = (scriptData[bank][script][pos + 15] & 0xff);
              entities[i][52] = (scriptData[bank][script][pos + 14] & 0xff);
              entities[i][53] = (scriptData[bank][script][pos + 13] & 0xff);
            }
            entities[i][33]++;
            moveSprite(i);
            entities[i][2] = 1;
            running = false;
            continue;
          case 61:
            if (entities[i][33] == 0)
            {
              entities[i][10] = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
              entities[i][11] = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
              entities[i][12] = (scriptData[bank][script][pos + 10] & 0xff) + ((scriptData[bank][script][pos + 10 + 1] & 0xff) << 8);
              entities[i][13] = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][51] = (scriptData[bank][script][pos + 15] & 0xff);
              entities[i][52] = (scriptData[bank][script][pos + 14] & 0xff);
              entities[i][53] = (scriptData[bank][script][pos + 13] & 0xff);
            }
            entities[i][33]++;
            moveSprite(i);
            entities[i][2] = 2;
            running = false;
            continue;
          case 62:
            if (entities[i][33] == 0)
            {
              entities[i][10] = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
              entities[i][11] = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
              entities[i][12] = (scriptData[bank][script][pos + 10] & 0xff) + ((scriptData[bank][script][pos + 10 + 1] & 0xff) << 8);
              entities[i][13] = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
              entities[i][51] = (scriptData[bank][script][pos + 15] & 0xff);
              entities[i][52] = (scriptData[bank][script][pos + 14] & 0xff);
              entities[i][53] = (scriptData[bank][script][pos + 13] & 0xff);
            }
            entities[i][33]++;
            moveSprite(i);
            entities[i][2] = 3;
            running = false;
            continue;
          case 70:
            // gameVars[10] still holds the map being left, because the new one is read only below.
            if (gameVars[10] == 225)
            {
              if (gameVars[92] > gameVars[93] && gameVars[30] == 1)
              {
                saveRecord(12, gameVars[92]);
                saveRecord(36, 0);
              }
              gameVars[7] = 0;
              gameVars[4] = 210;
              stopSounds();
            }
            entities[0][8] = 0;
            entities[0][9] = 0;
            gameVars[76] = 0;
            gameVars[77] = 0;
            gameVars[55] = 0;
            gameVars[56] = 0;
            gameVars[49] = 0;
            // The map number is two bytes at offset 8. Maps from 198 clear the titles, and 182 to
            // 191 except 190 also reset field 6 of entity 0 and start sound 13.
            gameVars[10] = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
            loadMap(gameVars[10]);
            renderMap();
            initObjects();
            if (gameVars[10] >= 198)
              setTitles("", "");
            if (gameVars[10] == 181 || gameVars[10] == 190)
              setTitles(texts[149], texts[150]);
            if (gameVars[10] == 198)
              applyItemPalette(0);
            if (gameVars[10] >= 182 && gameVars[10] <= 191 && gameVars[10] != 190)
            {
              gameVars[4] = 100;
              entities[0][6] = 192;
              playerPose = 0;
              gameVars[27] = 1;
              playSound(13, 0);
            }
            if (gameVars[10] == 223 && gameVars[30] != 1)
            {
              saveRecord(16, gameVars[46]);
              saveRecord(20, gameVars[16]);
              saveRecord(24, gameVars[35]);
              // Copies gameVars[200..237] to record offsets 224 to 372, four bytes apart.
              for (int slot = 0; slot < 38; slot++)
                saveRecord(224 + (slot << 2), gameVars[slot + 200]);

            }
            entities[0][5] = (startPosition[0] & 0xff);
            gameVars[11] = 0;
            gameVars[68] = 0;
            gameVars[67] = 0;
            gameVars[64] = 0;
            gameVars[69] = 0;
            gameVars[12] = 0;
            gameVars[62] = 1;
            for (int slot = 100; slot < 200; slot++)
              gameVars[slot] = 0;

            mapChanged = 1;
            // Returning here skips resolveCombat and the counters at the end of the method for
            // this frame.
            return;

          case 71:
          {
            int cellX = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            int cellY = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            int value = (scriptData[bank][script][pos + 8] & 0xff) + ((scriptData[bank][script][pos + 8 + 1] & 0xff) << 8);
            // mapData is row-major with width gameVars[53], so width 40 at x=3, y=2 writes index
            // 83. The value keeps only its low byte.
            mapData[cellY * gameVars[53] + cellX] = (byte) value;
            break;
          }

          case 80:
          {
            int lineIndex = (scriptData[bank][script][pos + 6] & 0xff) + ((scriptData[bank][script][pos + 6 + 1] & 0xff) << 8);
            int titleIndex = (scriptData[bank][script][pos + 4] & 0xff) + ((scriptData[bank][script][pos + 4 + 1] & 0xff) << 8);
            setTitles(texts[titleIndex], texts[lineIndex]);
            System.out.println(texts[titleIndex] + ":" + texts[lineIndex]);
            break;
          }

          case 250:
            removeEntity(i);
            running = false;
            continue;
        }
        // A jump skips this block, so the jumped-to command runs next in the same frame. Without a
        // jump, the last command wraps back to step 0 and the pass continues. With
        // scriptLengths[bank][script] of 5, steps run 0 to 4, and after step 4 comes step 0.
        if (!jumped)
        {
          if (entities[i][4] >= scriptLengths[entities[i][0]][entities[i][1]] - 1)
          {
            entities[i][4] = 0;
            continue;
          }
          if (command != 1 && command != 60 && command != 61 && command != 62)
            entities[i][4]++;
        }
      }

    }
    else
    {
      entities[i][37]--;
    }
    // Combat is resolved every frame, also while waiting, and field 36 counts down to 0.
    resolveCombat(i);
    if (entities[i][36] != 0)
      entities[i][36]--;
    // gameVars[21] rises once per bank-2 entity per frame while gameVars[51] is 0.
    if ((gameVars[51] == 0) && (entities[i][0] == 2))
      gameVars[21]++;
  }


    private void loadMap(int mapId) {
        InputStream in;
        int i;
        String path;
        // Cells the map file does not cover keep -16.
        for (i = 0; i < this.mapData.length; i++) {
            this.mapData[i] = -16;
        }
        try {
            // Names are padded to three digits: map 7 gives "/007.map", 42 gives "/042.map", 225
            // gives "/225.map".
            if (mapId < 10) {
                path = new StringBuffer().append("/00").append(mapId).append(".map").toString();
                in = getClass().getResourceAsStream(path);
            } else if (mapId < 100) {
                path = new StringBuffer().append("/0").append(mapId).append(".map").toString();
                in = getClass().getResourceAsStream(path);
            } else {
                path = new StringBuffer().append("/").append(mapId).append(".map").toString();
                in = getClass().getResourceAsStream(path);
            }

            // map header: size format, image set, index of the tile header block in all.mhd
            mapFormat = in.read();
            imageIndex = in.read();
            tileTypeBlock = in.read();

            // format 2 stores width and height as 16-bit little-endian values
            if (mapFormat == 2) {
                // Low byte first, so bytes 0x40 0x01 give 320.
                gameVars[53] = ((in.read() & 255) | (in.read() & 255) << 8);
                gameVars[54] = ((in.read() & 255) | (in.read() & 255) << 8);
            } else {
                gameVars[53] = (in.read() & 0xFF);
                gameVars[54] = (in.read() & 0xFF);
            }

            in.read(mapData, 0, gameVars[53] * gameVars[54]);
            in.read(exitMaps, 0, 6);

            // A zero value leaves the previous respawnMapId in place.
            if ((i = in.read() | (in.read() << 8)) != 0) {
                respawnMapId = i;
            }

            // This byte is read only for these values of gameVars[5], so the read order must match
            // the file layout.
            if ((gameVars[5] == 60) || (gameVars[5] == 220) || (gameVars[5] == 51) || (gameVars[5] == 52)) {
                gameVars[27] = in.read();
            }

            in.close();

            if ((imageIndex == 38) && (gameVars[4] != 17)) {
                loadImageRetry(3, 38);
                System.out.println("エンディング画像を読む");
            }

            if (imageIndex == 19) // ワイリー選択
            {
                loadImageRetry(3, 19);
                loadImageGroup(19);
                System.out.println("ワイリー選択画像を読む");
            }

            if (mapId == 225) {
                releaseImage(22);
                loadImageGroup(22);
                loadImageGroup(23);
                loadImageGroup(24);
                loadImageGroup(25);
                loadImageGroup(26);
                loadImageGroup(27);
                loadImageGroup(28);
                loadImageGroup(29);
                loadImageGroup(30);
            }

            in = getClass().getResourceAsStream("/all.mhd");

            // skip ahead so the buffer ends up holding the block selected by the map
            for (i = 0; i <= tileTypeBlock; i++) {
                in.read(tileTypes, 0, 256);
            }

            in.close();

            for (i = 0; i < gameVars[15] + 6; i++) {
                objectTable[i] = 0;
            }

            if (mapId < 10) {
                path = new StringBuffer().append("/00").append(mapId).append(".msd").toString();
                in = getClass().getResourceAsStream(path);
            } else if (mapId < 100) {
                path = new StringBuffer().append("/0").append(mapId).append(".msd").toString();
                in = getClass().getResourceAsStream(path);
            } else {
                path = new StringBuffer().append("/").append(mapId).append(".msd").toString();
                in = getClass().getResourceAsStream(path);
            }

            gameVars[63] = (in.read() | (in.read() << 8));

            // six entries per object: x, y, type, state, flags, sort priority
            for (i = 0; i < gameVars[63]; i++) {
                // x and y are 16-bit little-endian and stored as short, so values above 32767 come
                // out negative.
                objectTable[i * 6] = (short) (in.read() | (in.read() << 8));

                objectTable[i * 6 + 1] = (short) (in.read() | (in.read() << 8));

                objectTable[i * 6 + 2] = (short) in.read();
                objectTable[i * 6 + 3] = (short) in.read();
                objectTable[i * 6 + 4] = (short) in.read();
                objectTable[i * 6 + 5] = (short) in.read();
            }

            in.close();
            // Object 0 supplies the start position.
            startPosition[0] = objectTable[0];
            startPosition[1] = objectTable[1];
            System.out.println(new StringBuffer().append("位置:").append(mapId).append(" ").append(startPosition[0]).append(" ").append(startPosition[1]).toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Starts the vertical scroll at the bottom. Screens are 20 rows of 16 px, so 30 rows gives
        // 160. This runs even when loading failed.
        gameVars[56] = ((gameVars[54] - 20) << 4);

        if (((gameVars[10] == 80) || (gameVars[10] == 101) || (gameVars[10] == 109) || (gameVars[10] == 163)
                || (gameVars[10] == 152) || (gameVars[10] == 151) || (gameVars[10] == 191)) && (gameVars[4] != 80)
                && (gameVars[4] != 180)) {
            gameVars[24] = 0;
            applyItemPalette(0);
        }

        heldKeys = 0L;
    }

    /**
     * column is a pixel column; only objects whose x equals it exactly are spawned. Flag bit 0x80
     * objects are never spawned here.
     */
    private void spawnObjects(int column) {
        int entity;

        for (int objectIndex = 1; objectIndex < gameVars[63]; objectIndex++) {
            if ((column == objectTable[objectIndex * 6]) && (entities[objectIndex][1] == 0) && ((objectTable[objectIndex * 6 + 4] & 0x80) == 0)) {
                // Objects 0 to 4 are skipped once itemsTaken for this map is nonzero, so gameVars[10]
                // must stay below 300.
                if ((objectIndex >= 5) || (objectIndex < 5 && itemsTaken[gameVars[10]][objectIndex] == 0)) {
                    shortTable[objectIndex] = 0;
                    entity = allocEntity(1);
                    entities[entity][7] = objectTable[objectIndex * 6 + 5];
                    entities[entity][5] = objectTable[objectIndex * 6];
                    entities[entity][6] = objectTable[objectIndex * 6 + 1];
                    entities[entity][0] = objectTable[objectIndex * 6 + 2];
                    entities[entity][1] = objectTable[objectIndex * 6 + 3];
                    entities[entity][4] = 0;
                    entities[entity][48] = objectIndex;
                    insertSorted(entity);
                }
            }
        }
    }

    // links the entity into the draw list (49 = previous, 50 = next), ordered by priority in slot 7
    private void insertSorted(int entity) {
        int i = gameVars[86];

        do {
            if (entities[i][7] > entities[entity][7]) {
                if (i != gameVars[86]) {
                    entities[entities[i][49]][50] = entity;
                }

                entities[entity][49] = entities[i][49];
                entities[i][49] = entity;
                entities[entity][50] = i;

                if (gameVars[86] == i) {
                    gameVars[86] = entity;
                }

                return;
            }

            if (i == gameVars[87]) {
                entities[entity][49] = i;
                gameVars[87] = entity;
                entities[i][50] = entity;
                return;
            } else {
                i = entities[i][50];
            }
        } while (true);
    }

    private void initObjects() {
        int i;

        try {
            gameVars[86] = 0;
            gameVars[87] = 0;

            // Slot 0 is not cleared, so entity 0 keeps its state across maps.
            for (i = 1; i < gameVars[15]; i++) {
                for (int j = 0; j < 58; j++) {
                    entities[i][j] = 0;
                }
            }

            entities[gameVars[88]][50] = 999;
            entities[gameVars[88]][44] |= 0x10;

            for (i = 0; i < gameVars[63]; i++) {
                // Objects past 272 px right of the scroll edge wait for spawnObjects, unless flag
                // bit 0x80 is set. Those are placed only here.
                if (objectTable[i * 6] > (gameVars[55] + 272) && (objectTable[i * 6 + 4] & 0x80) == 0) {
                    continue;
                }

                if ((i >= 5) || (i < 5 && itemsTaken[gameVars[10]][i] == 0)) {
                    entities[i][7] = objectTable[i * 6 + 5];

                    // Entity 0 keeps its own position.
                    if (i != 0) {
                        entities[i][5] = objectTable[i * 6];
                        entities[i][6] = objectTable[i * 6 + 1];

                        if (entities[i][5] > 32767) {
                            entities[i][5] -= 65536;
                        }

                        if (entities[i][6] > 32767) {
                            entities[i][6] -= 65536;
                        }
                    }

                    entities[i][0] = objectTable[i * 6 + 2];
                    entities[i][1] = objectTable[i * 6 + 3];
                    entities[i][4] = 0;
                    entities[i][48] = i;
                    insertSorted(i);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private void switchScript(int entity, int idx) {
        // A zero in slot idx leaves the entity unchanged.
        if (entities[entity][idx] != 0) {
            entities[entity][1] = entities[entity][idx] - 1;
            entities[entity][4] = 0;
            entities[entity][33] = 0;
        }
    }

    private void updateScroll() {
        // Nonzero gameVars[76] or [77] forces the scroll delta and replaces player tracking.
        if (gameVars[76] != 0) {
            gameVars[57] = gameVars[76];
        }

        if (gameVars[77] != 0) {
            gameVars[58] = gameVars[77];
        }

        // Keeps the player 120 px from the left edge within 0 to (width-18)*16.
        if (((gameVars[55] > 0) && ((entities[0][5] - gameVars[55]) <= 120))
                || ((gameVars[55]) < ((gameVars[53] - 18) << 4) && (entities[0][5] >= 120))) {
            if ((gameVars[53] > 18) && (gameVars[76] == 0)) {
                gameVars[57] = (entities[0][5] - 120) - gameVars[55];
            }

            if (gameVars[55] == 0) {
                // At the left edge, moving left cancels a rightward scroll.
                if ((gameVars[57] > 0) && (entities[0][8] < 0)) {
                    gameVars[57] = 0;
                }
            }
        }

        if (((gameVars[56] > 0) && (entities[0][6] - gameVars[56]) <= 120)
                || ((gameVars[56]) < ((gameVars[54] - 20) << 4) && (entities[0][6] >= 120))) {
            if ((gameVars[54] > 20) && (gameVars[77] == 0)) {
                gameVars[58] = (entities[0][6] - 120) - gameVars[56];
            }

            // Vertical movement is limited to 16 px per call; horizontal has no limit.
            if (gameVars[58] > 16) {
                gameVars[58] = 16;
            }

            if (gameVars[58] < -16) {
                gameVars[58] = -16;
            }
        }

        // These maps do not scroll vertically unless it is forced.
        if ((gameVars[10] == 101) || (gameVars[10] == 109) || (gameVars[10] == 151) || (gameVars[10] == 163)) {
            if (gameVars[77] == 0) {
                gameVars[58] = 0;
            }
        }

        // Moves in 2 px steps, so a delta of 5 runs three times and moves 6 px.
        for (int i = 0; i < Math.abs(gameVars[58]); i += 2) {
            if (gameVars[58] < 0) {
                gameVars[56] -= 2;

                if (gameVars[56] < 0) {
                    gameVars[56] = 0;
                }
            }

            if (gameVars[58] > 0) {
                System.out.println(new StringBuffer().append("iSys[ _GOSCRY ]:").append(gameVars[58]).toString());

                gameVars[56] += 2;

                if (gameVars[56] > ((gameVars[54] - 20) << 4)) {
                    gameVars[56] = ((gameVars[54] - 20) << 4);
                }
            }
        }

        // horizontal scrolling spawns objects entering the visible columns
        for (int i = 0; i < Math.abs(gameVars[57]); i += 2) {
            if (gameVars[57] < 0) {
                gameVars[55] -= 2;

                if (gameVars[55] < 0) {
                    gameVars[55] = 0;
                }

                spawnObjects(gameVars[55]);
            }

            if (gameVars[57] > 0) {
                gameVars[55] += 2;

                if (gameVars[55] >= ((gameVars[53] - 18) << 4)) {
                    gameVars[55] = ((gameVars[53] - 18) << 4);
                }

                timestamps[2] = System.currentTimeMillis();
                spawnObjects(gameVars[55] + 272);
                timestamps[3] = System.currentTimeMillis();
            }
        }

        // Forced deltas are consumed here, so they must be set again on every call.
        gameVars[57] = 0;
        gameVars[58] = 0;
    }


    // Moves an entity by its velocity, resolving collisions with mapData and solid entities.
    private void moveSprite(int ent) {
		int x = entities[ent][5];
		int y = entities[ent][6];

		int yOffset = 0;
		int vy = entities[ent][9];
		// Only the entity at gameVars[88] takes this branch; later ifs overwrite the box set by
		// earlier ones, so their order decides the final box.
		if (ent == gameVars[88]) {
			if ((gameVars[42] == -1) && (entities[ent][6] < 16)) {
				yOffset = -32;
			}
			
			entities[ent][17] = 0; // collision x offset
			// The default box spans 24 pixels above y, for example y - 24 through y - 1.
			entities[ent][18] = -24; // collision y offset
			entities[ent][19] = 16; // collision width
			entities[ent][20] = 24; // collision height
			
			if ((gameVars[42] == -1)) {
				entities[ent][18] = 0;  // collision y offset
				entities[ent][20] = 23; // collision height
			}
			if ((gameVars[64] != 0)) {
				if ((gameVars[42] == 1)) {
					entities[ent][18] = -16; // collision y offset
					entities[ent][20] = 16;  // collision height
				}

				if ((gameVars[42] == -1)) {
					entities[ent][18] = 0;  // collision y offset
					entities[ent][20] = 15; // collision height
				}
			}
			
			if ((gameVars[36] == 2)) {
				gameVars[64] = 0;
				if ((gameVars[42] == 1)) {
					entities[ent][9] += lookupTable[this.lookupRow][entities[ent][40]];
				}
				if ((gameVars[42] == -1)) {
					entities[ent][9] -= lookupTable[this.lookupRow][entities[ent][40]];
				}

				// Counts slot 40 of entity 0 down to zero, so the lookupTable row is read from its
				// last entry toward its first.
				if ((this.entities[0][40] != 0)) {
					this.entities[0][40]--;
				}
				vy = entities[ent][9];
			}

			// The tile probes below only clear entities[0][34]; an index that falls outside the
			// map is swallowed here, but the movement probes further down are not guarded this
			// way.
			try {
				int xx = 0;
				// A box of width w needs (w - 1) / 16 + 1 probes spaced 16 pixels apart; width 24
				// gives probes at offsets 0 and 16, and the extra probe after the loop covers the
				// right edge at 23.
				while (xx < (entities[ent][19] - 1) / 16 + 1) {
					// The tile byte is masked with 0xFF so codes above 127 index tileTypes as 128
					// to 255 instead of going negative. For example, y + offset 16 gives row 16 /
					// 16 + 4 = 5, and x 35 gives column 35 / 16 + 1 = 3.
					byte tile = tileTypes[(mapData[((y + entities[ent][18] + yOffset) / 16 + 4)
							* gameVars[53] + (x + entities[ent][17] + (xx << 4)) / 16 + 1] & 0xFF)];
					if (y + entities[ent][18] + entities[ent][20] + yOffset < 0) {
						yOffset -= 16;
						tile = tileTypes[(mapData[((y + entities[ent][18] + yOffset) / 16 + 4)
								* gameVars[53] + (x + entities[ent][17] + entities[ent][19] - 1)
								/ 16 + 1] & 0xFF)];
					}
					// The && binds before the ||, so tile 5 always clears the flag, while tile 4
					// clears it only when entities[0][36] is 0.
					if ((entities[0][36] == 0 && tile == 4 || tile == 5)
							&& ent == gameVars[88]) {
						entities[0][34] = 0;
					}
					xx++;
				}
				byte tile = tileTypes[(mapData[((y + entities[ent][18] + yOffset) / 16 + 4) * gameVars[53]
						+ (x + entities[ent][17] + entities[ent][19] - 1) / 16 + 1] & 0xFF)];
				if (y + entities[ent][18] + entities[ent][20] + yOffset < 0) {
					yOffset -= 16;
					tile = tileTypes[(mapData[((y + entities[ent][18] + yOffset) / 16 + 4)
							* gameVars[53] + (x + entities[ent][17] + entities[ent][19] - 1)
							/ 16 + 1] & 0xFF)];
				}
				if ((entities[0][36] == 0 && tile == 4 || tile == 5)
						&& ent == gameVars[88])
					entities[0][34] = 0;
			} catch (Exception ignored) {
			}
		} else {
			if ((entities[ent][39] != 0)
					&& (entities[ent][40] <= lookupRowLengths[entities[ent][39]] - 1)) {
				vy -= lookupTable[entities[ent][39]][entities[ent][40]];
				if (entities[ent][40] != lookupRowLengths[entities[ent][39]] - 1) {
					entities[ent][40]++;
				}
			}
			if ((entities[ent][39] == 0) && ((entities[ent][44] & 0x20) != 0)) {
				vy += 12;
			}
		}

		int cnt = 0;
		// Moves one pixel per step so every step is collision-checked; the bound is re-read each
		// pass, so setting vy to 0 ends the loop.
		for (; cnt < Math.abs(vy); cnt++) {
			if (vy < 0) {
				boolean cantMove = false;
				// Bit 0x10 enables tile collision; without it the entity passes through every
				// tile.
				if ((entities[ent][44] & 16) != 0) {
					int xx = 0;
					while (xx < (entities[ent][19] - 1) / 16 + 1) {
						byte tile = tileTypes[(mapData[((y + entities[ent][18] - 1) / 16 + 4) * gameVars[53]
						                               + (x + entities[ent][17] + (xx << 4)) / 16 + 1] & 0xFF)];
						// Probes the row one pixel above the top edge. Tiles 1, 4, 9 and 10 always
						// block, and tile 2 blocks only while gameVars[36] is 2.
						if ((tile == 1)
								|| ((gameVars[36] == 2) && (tile == 2))
								|| (tile == 4)
								|| (tile == 9)
								|| (tile == 10)) {
							cantMove = true;
						}
						if (((entities[0][36] == 0) && (tile == 4))
								|| (tile == 5)) {
							if (ent == gameVars[88])
								entities[0][34] = 0;
						}
						xx++;
					}
					byte tile = tileTypes[(mapData[((y + entities[ent][18] - 1) / 16 + 4) * gameVars[53]
					                               + (x + entities[ent][17] + entities[ent][19] - 1) / 16 + 1] & 0xFF)];
					if ((tile == 1)
							|| ((gameVars[36] == 2) && (tile == 2))
							|| (tile == 4)
							|| (tile == 9)
							|| (tile == 10)) {
						cantMove = true;
					}
					if (((entities[0][36] == 0) && (tile == 4)) || (tile == 5)) {
						if (ent == gameVars[88]) {
							entities[0][34] = 0;
						}
					}
				}

				if (cantMove) {
					if (ent == gameVars[88]) {
						if (gameVars[42] == 1) {
							gameVars[36] = 2;
							this.entities[0][40] = (this.lookupRowLengths[this.lookupRow] - 1);
						}
						if (gameVars[42] == -1) {
							gameVars[36] = 0;
						}
						if (gameVars[24] == 11) {
							gameVars[67] = 0;
						}

						if (gameVars[42] == -1)
							entities[0][6] = (entities[0][6] / 16 << 4);
						entities[ent][9] = 0;
						vy = 0;
					} else {
						// When slot 31 is set, the rest of this move, including the horizontal
						// part, is skipped.
						if (entities[ent][31] != 0) {
							switchScript(ent, 31);
							return;
						}

						entities[ent][8] = 0;
						entities[ent][9] = 0;
						break;
					}
				} else {
					if ((ent == gameVars[88]) && (gameVars[36] != 0)) {
						gameVars[64] = 0;
					}
					// Keeps the local y and the stored y equal, because later probes read the
					// local copy.
					y--;
					entities[ent][6] = y;
				}

			}

			if (vy > 0) {
				boolean cantMove = false;
				if ((entities[ent][44] & 16) != 0) {
					int xx = 0;
					while (xx < (entities[ent][19] - 1) / 16 + 1) {
						byte tile = tileTypes[(mapData[((y + entities[ent][18] + entities[ent][20]) / 16 + 4)
						                               * gameVars[53] + (x + entities[ent][17] + (xx << 4))
						                               / 16 + 1] & 0xFF)];
						if ((tile == 1)
								|| ((gameVars[36] == 2) && (tile == 2))
								|| (tile == 4)
								|| (tile == 9)
								|| (tile == 10)) {
							cantMove = true;
						}
						if (((entities[0][36] == 0) && (tile == 4))
								|| (tile == 5)) {
							if (ent == gameVars[88])
								entities[0][34] = 0;
						}
						xx++;
					}
					byte tile = tileTypes[(mapData[((y + entities[ent][18] + entities[ent][20]) / 16 + 4)
					                                * gameVars[53] + (x + entities[ent][17] + entities[ent][19]
					                                - 1) / 16 + 1] & 0xFF)];
					if ((tile == 1)
							|| ((gameVars[36] == 2) && (tile == 2))
							|| (tile == 4)
							|| (tile == 9)
							|| (tile == 10)) {
						cantMove = true;
					}
					if (((entities[0][36] == 0) && (tile == 4))
							|| (tile == 5)) {
						if (ent == gameVars[88]) {
							entities[0][34] = 0;
						}
					}
				}
				if (cantMove) {
					if (ent == gameVars[88]) {
						if (gameVars[42] == 1) {
							gameVars[36] = 0;
						}
						if (gameVars[42] == -1) {
							gameVars[36] = 2;
						}
						if (gameVars[24] == 11) {
							gameVars[67] = 0;
						}

						if (gameVars[42] == 1)
							entities[0][6] = (entities[0][6] / 16 << 4);
						entities[ent][9] = 0;
						vy = 0;
					} else {
						if (entities[ent][31] != 0) {
							switchScript(ent, 31);
							return;
						}

						entities[ent][8] = 0;
						entities[ent][9] = 0;
						break;
					}
				} else {
					if ((ent == gameVars[88]) && (gameVars[36] != 0)) {
						gameVars[64] = 0;
					}

					entities[ent][6] += 1;
					y = entities[ent][6];
				}
			}
		}

		cnt = 0;
		while ((cnt < Math.abs(entities[ent][8]))) {
			if ((entities[ent][8] < 0)
					&& ((gameVars[55] + 8 >= entities[ent][5])
					|| (gameVars[76] != 1))) {
				boolean cantMove = false;
				// Shifts only the local probe x; the stored position stays unchanged.
				if (entities[ent][5] + entities[ent][17] < 0) {
					x = entities[ent][5] - 16;
				}
				if ((entities[ent][44] & 0x10) != 0) {
					int yy = 0;
					while (yy < (entities[ent][20] - 1) / 16 + 1) {
						byte tile = tileTypes[(mapData[((y + entities[ent][18] + (yy << 4)) / 16 + 4)
						                               * gameVars[53]
						                               + (x + entities[ent][17] - 1) / 16 + 1] & 0xFF)];
						if ((tile == 1)
								|| (tile == 4) || (tile == 9)
								|| (tile == 10)) {
							cantMove = true;
						}
						if (((entities[0][36] == 0)
								&& (tile == 4)) || (tile == 5)) {
							if (ent == gameVars[88])
								entities[0][34] = 0;
						}
						yy++;
					}
					byte tile = tileTypes[(mapData[((y + entities[ent][18] + entities[ent][20] - 1) / 16 + 4)
					                               * gameVars[53]
					                               + (x + entities[ent][17] - 1) / 16 + 1] & 0xFF)];
					if ((tile == 1)
							|| (tile == 4) || (tile == 9)
							|| (tile == 10)) {
						cantMove = true;
					}
					if (((entities[0][36] == 0) && (tile == 4))
							|| (tile == 5)) {
						if (ent == gameVars[88]) {
							entities[0][34] = 0;
						}
					}
				}
				// A blocked player is not stopped here; the loop simply counts out the remaining
				// steps without moving.
				if (cantMove) {
					if (ent != gameVars[88]) {
						if (entities[ent][27] != 0) {
							switchScript(ent, 27);
							return;
						}

						entities[ent][8] = 0;
						entities[ent][9] = 0;
						break;
					}
				} else {
					boolean hasFeet = true;
					if ((ent == this.gameVars[88])
							&& (this.climbing == 0)) {
						hasFeet = false;
						int other = this.gameVars[86];
						// Walks the list linked through slot 50 from gameVars[86] to gameVars[87],
						// looking for a 0x80 entity whose box overlaps a 16-wide box 2 pixels
						// ahead. A match blocks the step, so that list must reach gameVars[87] or
						// this loop does not end.
						while (((this.entities[other][44] & 0x80) == 0)
								|| (x + this.entities[ent][17] - 2 > this.entities[other][5]
										+ this.entities[other][17]
										+ this.entities[other][19] - 1)
								|| (x + this.entities[ent][17] - 2 + 16 <= this.entities[other][5]
										+ this.entities[other][17])
								|| (y + this.entities[ent][18] > this.entities[other][6]
										+ this.entities[other][18]
										+ this.entities[other][20] - 1)
								|| (y <= this.entities[other][6]
										+ this.entities[other][18])) {
							if (other == this.gameVars[87]) {
								hasFeet = true;
								break;
							}
							other = this.entities[other][50];
						}
					}
					if (hasFeet) {
						byte tile;
						// Checks the tile one row below the leading bottom corner, where the row
						// offset is 5 instead of 4; if that tile is not solid and slot 30 is set,
						// the entity stops there.
						if ((entities[ent][30] != 0)
								&& ((tile = tileTypes[(mapData[((y + entities[ent][18] + entities[ent][20] - 1)
								                               / 16 + 5) * gameVars[53]
								                               + (x + entities[ent][17] - 1) / 16 + 1] & 0xFF)]) != 1)
								&& (tile != 2) && (tile != 4) && (tile != 9) && (tile != 10)) {
							if (entities[ent][30] != 0) {
								switchScript(ent, 30);
								return;
							}

							entities[ent][8] = 0;
							entities[ent][9] = 0;
							break;
						}
						entities[ent][5] -= 1;
						x = entities[ent][5];
					}
				}
			}

			// The sign of slot 8 does not change inside this loop, so only one of the left and
			// right blocks runs for a given move.
			if ((entities[ent][8] > 0)
					&& ((gameVars[55] + 224 <= entities[ent][5])
					|| (gameVars[76] != 1))) {
				boolean cantMove = false;
				if ((entities[ent][44] & 0x10) != 0) {
					int yy = 0;
					while (yy < (entities[ent][20] - 1) / 16 + 1) {
						byte tile = tileTypes[(mapData[((y + entities[ent][18]) / 16 + 4 + yy)
						                               * gameVars[53]
						                               + (x + entities[ent][17] + entities[ent][19])
						                               / 16 + 1] & 0xFF)];
						if ((tile == 1)
								|| (tile == 4) || (tile == 9)
								|| (tile == 10)) {
							cantMove = true;
						}
						if (((entities[0][36] == 0)
								&& (tile == 4)) || (tile == 5)) {
							if (ent == gameVars[88])
								entities[0][34] = 0;
						}
						yy++;
					}
					byte tile = tileTypes[(mapData[((y + entities[ent][18] + entities[ent][20] - 1) / 16 + 4)
					                               * gameVars[53]
					                               + (x + entities[ent][17] + entities[ent][19])
					                               / 16 + 1] & 0xFF)];
					if ((tile == 1)
							|| (tile == 4) || (tile == 9)
							|| (tile == 10)) {
						cantMove = true;
					}
					if (((entities[0][36] == 0) && (tile == 4))
							|| (tile == 5)) {
						if (ent == gameVars[88]) {
							entities[0][34] = 0;
						}
					}
				}
				if (cantMove) {
					if (ent != gameVars[88]) {
						if (entities[ent][27] != 0) {
							switchScript(ent, 27);
							return;
						}

						entities[ent][8] = 0;
						entities[ent][9] = 0;
						break;
					}
				} else {
					boolean hasFeet = true;
					if ((ent == this.gameVars[88])
							&& (this.climbing == 0)) {
						hasFeet = false;
						int other = this.gameVars[86];
						while (((this.entities[other][44] & 0x80) == 0)
								|| (x + this.entities[ent][17] + 2 > this.entities[other][5]
										+ this.entities[other][17]
										+ this.entities[other][19] - 1)
								|| (x + this.entities[ent][17] + 2 + 16 <= this.entities[other][5]
										+ this.entities[other][17])
								|| (y + this.entities[ent][18] > this.entities[other][6]
										+ this.entities[other][18]
										+ this.entities[other][20] - 1)
								|| (y <= this.entities[other][6]
										+ this.entities[other][18])) {
							if (other == this.gameVars[87]) {
								hasFeet = true;
								break;
							}
							other = this.entities[other][50];
						}
					}
					if (hasFeet) {
						byte tile;
						if ((entities[ent][30] != 0)
								&& ((tile = tileTypes[(mapData[((y + entities[ent][18] + entities[ent][20] - 1)
								                               / 16 + 5) * gameVars[53]
								                               + (x + entities[ent][17] + entities[ent][19])
								                               / 16 + 1] & 0xFF)]) != 1)
								&& (tile != 2) && (tile != 4) && (tile != 9) && (tile != 10)) {
							if (entities[ent][30] != 0) {
								switchScript(ent, 30);
								return;
							}

							entities[ent][8] = 0;
							entities[ent][9] = 0;
							break;
						}
						entities[ent][5] += 1;
						x = entities[ent][5];
					}
				}
			}

			cnt++;
		}

		if (ent != gameVars[88]) {
			int edgeFlags = entities[ent][44];
			// Each edge bit removes the entity past its own bound: 0x1 the top, 0x2 the bottom at
			// gameVars[54] * 16 (12 gives 192), 0x8 the right at 272 + gameVars[55], and 0x4 the
			// left.
			if (((edgeFlags & 0x1) != 0) && (entities[ent][6] <= 0)
					|| ((edgeFlags & 0x2) != 0) && (entities[ent][6] >= gameVars[54] << 4)
					|| ((edgeFlags & 0x8) != 0)
					&& (entities[ent][5] >= 272 + gameVars[55])
					|| ((edgeFlags & 0x4) != 0)
					&& (entities[ent][5] + entities[ent][12] <= gameVars[55] + 4)) {
				removeEntity(ent);
				return;
			}
			if (((entities[ent][6] <= 0) || (entities[ent][6] >= gameVars[54] << 4)
					|| (entities[ent][5] > 272 + gameVars[55])
					|| (entities[ent][5] + entities[ent][12] <= gameVars[55] + 4))
					&& (entities[ent][28] != 0)) {
				entities[ent][1] = (entities[ent][28] - 1);
				entities[ent][4] = 0;
				return;
			}
			if ((entities[ent][1] != 0)
					&& (entities[ent][33] >= scriptData[entities[ent][0]][entities[ent][1]][entities[ent][4]
					                                                              * 20 + 1])) {
				entities[ent][4]++;
				// Wraps the frame index back to 0 after the count stored in scriptLengths.
				if (entities[ent][4] >= scriptLengths[entities[ent][0]][entities[ent][1]]) {
					entities[ent][4] = 0;
				}
				entities[ent][33] = 0;
				return;
			}
		} else {
			// keep the player's x position even
			entities[0][5] /= 2;
			// Rounds toward zero, for example 37 becomes 36 and -3 becomes -2.
			entities[0][5] <<= 1;
		}
	}


	// Checks the given entity against the linked entities, then against the player
	private void resolveCombat(int attacker) {
		int otherFlags = 1;
		int attackerScript = entities[attacker][1];
		int target = attacker;
		while (true) {
			// The link is read first, so the walk resumes from the link as it stood before this
			// step.
			int next = entities[target][50];
			if (entities[target][1] != 0 && attackerScript != 1 && attacker != target
					&& Math.abs(entities[0][5] - entities[target][5]) < 320) {
				int activeEntity = 0, otherEntity = 0;
				// Exactly one side of a pair must be active: activeEntity is the active one and
				// otherFlags come from otherEntity. If both are active, the pair is skipped.
				if (isActive(attacker) == 1) {
					activeEntity = attacker;
					otherEntity = target;
					otherFlags = entities[target][44];
					if (isActive(target) == 1) {
						// Continue bypasses the end test below, so the chain end is checked here
						// too.
						if (target != gameVars[87]) {
							target = entities[target][50];
							continue;
						}
						break;
					}
				} else if (isActive(target) == 1) {
					activeEntity = target;
					otherEntity = attacker;
					otherFlags = entities[attacker][44];
				}
				if (activeEntity != 0 && otherEntity != 0 && entities[0][34] > 0 && entities[activeEntity][0] != 1
						&& (entities[activeEntity][17] != 0 || entities[activeEntity][19] != 0 || entities[activeEntity][18] != 0 || entities[activeEntity][20] != 0)
						&& otherEntity != entities[activeEntity][42] && collides(activeEntity, otherEntity) == 1) {
					if ((otherFlags & 1024) == 0) {
						// binData holds 26 bytes per type in [38], and damage sits at offset 3 +
						// gameVars[24]. For type 2 with gameVars[24] = 4, the index is 52 + 7 =
						// 59.
						byte attackDmg = binData[26 * entities[otherEntity][38] + gameVars[24] + 3];
						if (entities[activeEntity][1] == 8 || entities[activeEntity][1] == 9) attackDmg = binData[26 * entities[otherEntity][38] + 3 + 13];
						if (entities[activeEntity][1] == 13 || entities[activeEntity][1] == 14) attackDmg = binData[26 * entities[otherEntity][38] + 3 + 14];
						if (gameVars[24] == 12 && (entities[activeEntity][1] == 3 || entities[activeEntity][1] == 4)) attackDmg = binData[26 * entities[otherEntity][38] + 3];
						// A 256 flag deflects the hit. Returning here also skips the player
						// contact check.
						if ((otherFlags & 256) != 0) {
							if (gameVars[24] != 3) {
								playSound(38, 1);
								if (entities[activeEntity][26] == 0) {
									if (isActive(activeEntity) != 0 && gameVars[106] == 0) {
										removeEntity(activeEntity);
									}
								} else {
									switchScript(activeEntity, 26);
									// 999 is outside the 0..255 range scanned here, so it matches
									// no target.
									entities[activeEntity][42] = 999;
								}
							}
							if ((gameVars[24] == 2 || gameVars[24] == 7) && (entities[otherEntity][38] == 4 || entities[otherEntity][38] == 6 || entities[otherEntity][38] == 9 || entities[otherEntity][38] == 11 || entities[otherEntity][38] == 12 || entities[otherEntity][38] == 14 || entities[otherEntity][38] == 15 || entities[otherEntity][38] == 18 || entities[otherEntity][38] == 20 || entities[otherEntity][38] == 22 || entities[otherEntity][38] == 23)) {
								removeEntity(activeEntity);
								switchScript(otherEntity, 28);
							}
							return;
						}
						if (entities[otherEntity][36] == 0 && entities[otherEntity][34] > 0) {
							entities[activeEntity][42] = otherEntity;
							entities[otherEntity][34] -= attackDmg;
							if (attackDmg > 0) {
								if (entities[activeEntity][1] >= 130 && gameVars[24] == 12) gameVars[262] -= 8;
								playSound(46, 1);
								// The cooldown of 4 is shared with entities linked to otherEntity
								// through [45] or [46]. The entity table needs at least 256 rows.
								entities[otherEntity][36] = 4;
								for (int a = 0; a < 256; a++) {
									if ((entities[a][45] == otherEntity || entities[a][46] == otherEntity) && entities[a][36] == 0) {
										entities[a][36] = 4;
										if (entities[a][46] != 0) entities[entities[a][46]][36] = 4;
									}
								}
							}
							if (entities[otherEntity][34] <= 0) {
								for (int a = 0; a < 256; a++) {
									if (entities[a][45] == otherEntity || entities[a][46] == otherEntity) entities[a][37] = 0;
								}
								// The reward is offset 2, read unsigned, times 100. A byte of 150
								// adds 15000. The total is capped at 99999999.
								gameVars[92] += (binData[entities[otherEntity][38] * 26 + 2] & 0xFF) * 100;
								if (gameVars[92] > 99999999) gameVars[92] = 99999999;
								if ((mapData[0] & 0xFF) != 240 && (mapData[0] & 0xFF) != 241 && entities[otherEntity][5] > gameVars[55] + 16 && entities[otherEntity][5] < gameVars[55] + 224 && entities[otherEntity][38] != 40 && entities[otherEntity][38] != 36 && gameVars[10] != 80 && gameVars[10] != 81 && gameVars[10] != 82 && gameVars[10] != 83 && gameVars[10] != 151 && gameVars[10] != 163) {
									// The else branch runs when randomBelow(5) returns 0 or
									// gameVars[51] is nonzero.
									if (randomBelow(5) != 0 && gameVars[51] == 0) {
										if (randomBelow(20) == 0 && gameVars[30] == 1) runScript(spawnEntity((short) entities[otherEntity][5], (short) entities[otherEntity][6], 3, 21, 0, 1));
									} else {
										runScript(spawnEntity((short) entities[otherEntity][5], (short) entities[otherEntity][6], 3, 17 + randomBelow(4), 0, 1));
									}
								}
								switchScript(otherEntity, 26);
								if ((mapData[0] & 0xFF) == 240 && entities[2][34] == 0) {
									setTitles("", "");
								}
							} else if (attackDmg > 0) {
								switchScript(otherEntity, 25);
							}
							if (attackDmg > 0) {
								if (gameVars[24] == 0 && ((entities[activeEntity][1] == 13 && entities[otherEntity][34] > 0) || (entities[activeEntity][1] == 14 && entities[otherEntity][34] > 0))) {
									if (gameVars[24] == 0) removeEntity(activeEntity);
								} else if (entities[activeEntity][38] != 1) {
									if (gameVars[106] != 0 && binData[15 + 26 * entities[otherEntity][38]] != 0 && entities[activeEntity][1] != 3 && entities[activeEntity][1] != 4) {
										switchScript(activeEntity, 26);
									} else {
										if (gameVars[24] == 8) spawnEntity((short) entities[activeEntity][5], (short) entities[activeEntity][6], 4, 24, 0, 160);
										removeEntity(activeEntity);
									}
								}
							} else if (gameVars[24] != 3 && gameVars[24] != 12) {
								switchScript(activeEntity, 26);
								entities[activeEntity][42] = 999;
								playSound(38, 1);
							}
						}
					} else if ((gameVars[24] == 2 || gameVars[24] == 7) && (entities[otherEntity][38] == 4 || entities[otherEntity][38] == 6 || entities[otherEntity][38] == 9 || entities[otherEntity][38] == 11 || entities[otherEntity][38] == 12 || entities[otherEntity][38] == 14 || entities[otherEntity][38] == 15 || entities[otherEntity][38] == 18 || entities[otherEntity][38] == 20 || entities[otherEntity][38] == 22 || entities[otherEntity][38] == 23)) {
						removeEntity(activeEntity);
						switchScript(otherEntity, 28);
					}
				}
			}
			// The entity at gameVars[87] is processed before the walk stops.
			if (target == gameVars[87]) {
				break;
			}
			target = next;
		}

		if (gameVars[4] != 140 && gameVars[4] != 70) {
			if (entities[0][34] != 0 && collides(0, attacker) == 1) {
				if (entities[attacker][0] == 5 && entities[attacker][1] == 133) playSound(32, 1);
				if (entities[attacker][0] == 3) {
					// This marks the room's item slot as taken. gameVars[10] must be below 300 and
					// [48] below 5.
					if (entities[attacker][1] >= 22 && entities[attacker][1] <= 26) itemsTaken[gameVars[10]][entities[attacker][48]] = 1;
					if (entities[attacker][1] >= 9 && entities[attacker][1] <= 16) {
						playSound(33, 1);
						itemsTaken[gameVars[10]][entities[attacker][48]] = 1;
					}
					if (entities[attacker][1] == 2 || entities[attacker][1] == 17) {
						itemsTaken[gameVars[10]][entities[attacker][48]] = 1;
						// No gain or sound when the player's [34] is exactly 20.
						if (entities[0][34] != 20) {
							gameVars[90] += 2 * 4;
							playSound(32, 1);
						}
					}
					if (entities[attacker][1] == 3 || entities[attacker][1] == 18) {
						itemsTaken[gameVars[10]][entities[attacker][48]] = 1;
						System.out.println("hit2:" + entities[attacker][48]);
						if (entities[0][34] != 20) {
							gameVars[90] += 2;
							playSound(32, 1);
						}
					}
					if (entities[attacker][1] == 4 || entities[attacker][1] == 19) {
						if (gameVars[24] != 0 && gameVars[250 + gameVars[24]] != 80) {
							gameVars[91] += 8;
							playSound(32, 1);
						}
						itemsTaken[gameVars[10]][entities[attacker][48]] = 1;
					}
					if (entities[attacker][1] == 5 || entities[attacker][1] == 20) {
						if (gameVars[24] != 0 && gameVars[250 + gameVars[24]] != 80) {
							gameVars[91] += 2;
							playSound(32, 1);
						}
						itemsTaken[gameVars[10]][entities[attacker][48]] = 1;
					}
					if (entities[attacker][1] == 6) {
						// Capped at 9. The count at gameVars[8] below is capped at 99.
						if (gameVars[16] < 9) gameVars[16]++;
						playSound(33, 1);
						itemsTaken[gameVars[10]][entities[attacker][48]] = 1;
					}
					if (entities[attacker][1] == 7) {
						if (gameVars[35] < 9) gameVars[35]++;
						playSound(33, 1);
						itemsTaken[gameVars[10]][entities[attacker][48]] = 1;
					}
					if (entities[attacker][1] == 8 || entities[attacker][1] == 21) {
						itemsTaken[gameVars[10]][entities[attacker][48]] = 1;
						if (gameVars[8] < 99) gameVars[8]++;
						playSound(33, 1);
						removeEntity(attacker);
					}
				}

				// Contact damage is offset 1 of the type row. It is skipped during player
				// cooldown, and when gameVars[24] is 5 while gameVars[255] and gameVars[64] are
				// both positive.
				if (entities[0][36] == 0 && binData[26 * entities[attacker][38] + 1] > 0 && (gameVars[24] != 5 || gameVars[255] <= 0 || gameVars[64] <= 0)) {
					if (gameVars[51] == 0) {
						gameVars[12] = 0;
						entities[0][34] -= binData[entities[attacker][38] * 26 + 1];
						// Damage of exactly 20 sets no cooldown and no vibration.
						if (binData[entities[attacker][38] * 26 + 1] != 20) {
							if (binData[entities[attacker][38] * 26 + 1] != 0) entities[0][36] = 20;
							if (gameVars[32] == 0) {
								// Vibration failures are ignored so the hit still resolves.
								try {
									Display.getDisplay(midlet).vibrate(100);
								} catch (Exception e) {
								}
							}
						}
					}

					if (gameVars[10] == 81 || gameVars[10] == 82 || gameVars[10] == 83) gameVars[27] = 1;

					playerPose = 13;
					if (gameVars[27] == 1) playerPose = 13;
					gameVars[36] = 2;
					if (gameVars[24] == 11) gameVars[67] = 0;
					climbing = 0;
					playSound(31, 1);
				}

				if (entities[0][34] <= 0) {
					entities[0][34] = 0;
				}
				if (entities[attacker][34] > 0) {
					switchScript(attacker, 29);
				}
			}
			return;
		}
	}

	private void setState(int state) {
		// The previous state is kept in gameVars[5].
		gameVars[5] = gameVars[4];
		gameVars[4] = state;
	}


   private void updateScreen() {
      if(heldKeys != 0L) {
         gameVars[19] = 0;
      }

      if(gameVars[4] == 17) {
         // This is cleared before the entity scripts run, so an overlay below only appears when a
         // script sets it during this frame.
         gameVars[43] = 0;
         setClipRect(this.graphics, 0, 0, 256, 240);
         this.graphics.setColor(0, 0, 0);
         fillRectangle(this.graphics, 0, 0, 240, 240);

         // Walk the entity chain from gameVars[86] to gameVars[87], linked through slot 50
         int entity = gameVars[86];
         // The loop runs until entity gameVars[87] has been handled, so that entity must be
         // reachable from gameVars[86] through slot 50 or the loop never ends. Entities whose slot
         // 1 is zero are skipped but still followed.
         while(true) {
            if(entities[entity][1] != 0) {
               runScript(entity);
            }

            if(entity == gameVars[87]) {
               break;
            }

            entity = entities[entity][50];
         }

         // Two copies 272 px apart tile the background as gameVars[55] grows. With gameVars[55] =
         // 100 the copies sit at x = -108 and x = 164.
         drawImageAt(this.graphics, backgrounds[0], -8 - gameVars[55] % 272, 0);
         drawImageAt(this.graphics, backgrounds[0], 272 - gameVars[55] % 272 - 8, 0);
         // The flash is drawn after the background and before drawObjects, so it covers the
         // scenery but not the objects.
         if(gameVars[43] == 1) {
            this.graphics.setColor(0, 0, 0);
            fillRectangle(this.graphics, 0, 0, 240, 240);
         } else if(gameVars[43] == 2) {
            this.graphics.setColor(255, 255, 255);
            fillRectangle(this.graphics, 0, 0, 240, 240);
         } else if(gameVars[43] == 3) {
            this.graphics.setColor(255, 0, 0);
            fillRectangle(this.graphics, 0, 0, 240, 240);
         }

         drawObjects();
         // The current state is saved in gameVars[5], and the sub-state is reset so state 16 runs
         // its setup on the next frame.
         if(getKeyState(Canvas.FIRE) == 1) {
            gameVars[7] = 0;
            gameVars[19] = 0;
            gameVars[5] = gameVars[4];
            gameVars[4] = 16;
            gameVars[52] = 80;
            System.gc();
         }

         return;
      } else if(gameVars[4] == 16) {
         // Sub-state 0 means this screen has not been set up yet. The block loads its images and
         // map once and leaves sub-state 10.
         if(gameVars[7] == 0) {
            loadImageGroup(34);
            loadImageGroup(38);
            gameVars[37] = 0;
            clearFlags();
            heldKeys = 0L;
            System.gc();
            stopSounds();
            if(gameVars[93] == -1) {
               gameVars[93] = 0;
            }

            gameVars[8] = 2;
            gameVars[22] = 0;
            gameVars[30] = 0;
            gameVars[10] = 200;
            gameVars[55] = 0;
            gameVars[56] = 0;
            loadMap(gameVars[10]);
            renderMap();
            gameVars[7] = 10;
            this.setTitles("确定", "退出");
         }

         setClipRect(this.graphics, 0, 0, 256, 240);
         drawImageAt(this.graphics, backgrounds[0], -8, 0);
         this.graphics.drawImage(this.copyrightImage, 32, 216, 0);
         if(gameVars[7] == 10) {
            this.graphics.setColor(255, 255, 255);
            // The right arrow tip sits 30 px past labelWidth. With 4 characters of width 12,
            // labelWidth is 63 and the tip is at x = 93.
            int labelWidth = menuLabels[gameVars[30]].length() * this.charWidth + 15;
            this.graphics.setColor(16711680);
            this.graphics.drawLine(10, 100, 20, 95);
            this.graphics.drawLine(10, 100, 20, 105);
            this.graphics.drawLine(20, 95, 20, 105);
            this.graphics.setColor(16711680);
            this.graphics.drawLine(labelWidth + 30, 100, labelWidth + 30 - 10, 95);
            this.graphics.drawLine(labelWidth + 30, 100, labelWidth + 30 - 10, 105);
            this.graphics.drawLine(labelWidth + 30 - 10, 95, labelWidth + 30 - 10, 105);
            if(gameVars[30] != 1) {
               this.graphics.setColor(255, 255, 255);
            } else {
               this.graphics.setColor(16711680);
            }

            drawStringPlain(this.graphics, 30, 92, menuLabels[gameVars[30]], 0);
         }

         int lineHeight;
         if(gameVars[7] == 100) {
            lineHeight = this.fontHeight + 2;
            this.graphics.setColor(255, 255, 255);
            drawStringPlain(this.graphics, 40, 128, texts[6], 0);
            drawStringPlain(this.graphics, 40, lineHeight + 128, texts[7], 0);
         }

         if(gameVars[7] == 200) {
            lineHeight = this.fontHeight + 2;
            this.graphics.setColor(255, 255, 255);
            drawStringPlain(this.graphics, 40, 128, texts[8], 0);
            drawStringPlain(this.graphics, 40, lineHeight + 128, texts[9], 0);
         }

         switch(gameVars[7]) {
         case 100:
            lineHeight = this.fontHeight + 2;
            switch(gameVars[30]) {
            case 0:
               drawPattern(this.graphics, 2, 8, 8, 20, 133, 998);
               break;
            case 1:
               drawPattern(this.graphics, 2, 8, 8, 20, lineHeight + 133, 998);
            }

            break;
         case 200:
            lineHeight = this.fontHeight + 2;
            switch(gameVars[30]) {
            case 0:
               drawPattern(this.graphics, 2, 8, 8, 20, 133, 998);
               break;
            case 1:
               drawPattern(this.graphics, 2, 8, 8, 20, lineHeight + 133, 998);
            }

            break;
         }

         setClipRect(this.graphics, 0, 0, 240, 240);
         // gameVars[18] is an input cooldown. Every handled key sets it to 3 and it drops by one
         // at the end of each frame, so input is ignored for the next three frames.
         if(gameVars[7] != 0 && gameVars[18] == 0) {
            if(getKeyState(61) == 1) {
               switch(gameVars[7]) {
               case 10:
                  gameVars[7] = 0;
                  gameVars[4] = 5;
                  this.setTitles("", "");
                  break;
               case 100:
                  gameVars[30] = 0;
                  gameVars[7] = 10;
                  this.setTitles("确定", "退出");
                  break;
               case 200:
                  gameVars[30] = 0;
                  gameVars[7] = 100;
               }

               gameVars[18] = 3;
            }

            // Moving up wraps. In sub-state 10 it goes to the last label; in sub-states 100 and
            // 200 it goes to entry 1, since those lists have two entries.
            if(getKeyState(Canvas.UP) == 1 || getKeyState(Canvas.LEFT) == 1) {
               playSound(26, 1);
               --gameVars[30];
               if(gameVars[30] < 0) {
                  if(gameVars[7] == 10) {
                     gameVars[30] = menuLabels.length - 1;
                  }

                  if(gameVars[7] == 100 || gameVars[7] == 200) {
                     gameVars[30] = 1;
                  }
               }

               gameVars[19] = 0;
               gameVars[18] = 3;
            }

            if(getKeyState(Canvas.DOWN) == 1 || getKeyState(Canvas.RIGHT) == 1) {
               playSound(26, 1);
               ++gameVars[30];
               if(gameVars[7] == 10 && gameVars[30] > menuLabels.length - 1) {
                  gameVars[30] = 0;
               }

               if((gameVars[7] == 100 || gameVars[7] == 200) && gameVars[30] > 1) {
                  gameVars[30] = 0;
               }

               gameVars[19] = 0;
               gameVars[18] = 3;
            }

            if(getKeyState(Canvas.FIRE) == 1 || getKeyState(60) == 1) {
               gameVars[18] = 3;
               switch(gameVars[7]) {
               case 10:
                  switch(gameVars[30]) {
                  case 0:
                     this.setTitles("确定", "返回");
                     gameVars[7] = 100;
                     playSound(26, 1);
                     break;
                  case 1:
                     (new PlatformRequestThread(this)).start();
                     return;
                  case 2:
                     // Until NetworkPromptScreen.active is set, state 606 is entered with
                     // action 0 here and action 1 for the next entry. Otherwise the thread starts
                     // directly.
                     if(!NetworkPromptScreen.active) {
                        this.promptScreen.setState((byte)0);
                        this.promptScreen.setAction((byte)0);
                        promptState = gameVars[4];
                        gameVars[4] = 606;
                     } else {
                        this.promptScreen.startConnectThread();
                     }
                     break;
                  case 3:
                     if(!NetworkPromptScreen.active) {
                        this.promptScreen.setState((byte)0);
                        this.promptScreen.setAction((byte)1);
                        promptState = gameVars[4];
                        gameVars[4] = 606;
                     } else {
                        this.promptScreen.startExitThread();
                     }
                     break;
                  case 4:
                     gameVars[4] = 250;
                     gameVars[7] = 0;
                     playSound(27, 1);
                     break;
                  case 5:
                     gameVars[7] = 0;
                     // This entry keeps the state it leaves from in gameVars[6], not gameVars[5].
                     gameVars[6] = gameVars[4];
                     gameVars[4] = 180;
                     playSound(27, 1);

                     try {
                        Thread.sleep(500L);
                     } catch (Exception ignored) {
                        ;
                     }
                     break;
                  case 6:
                     gameVars[4] = 600;
                     break;
                  case 7:
                     gameVars[4] = 601;
                  }
                  break;
               case 100:
                  switch(gameVars[30]) {
                  case 0:
                     gameVars[7] = 200;
                     gameVars[30] = 0;
                     playSound(26, 1);
                     break;
                  case 1:
                     // gameVars[30] is given 1, 10 or 11 on the three start paths instead of being
                     // reset, because each path returns before the reset at the end of the confirm
                     // block.
                     gameVars[30] = 1;
                     gameVars[92] = 0;
                     gameVars[16] = 0;
                     gameVars[35] = 0;

                     // This clears gameVars[200] through gameVars[430] (231 entries), far more
                     // than the 38 a load restores. Flags 200, 209, 213 and 214 are then set to 1.
                     for(int i = 0; i <= 230; ++i) {
                        gameVars[i + 200] = 0;
                     }

                     gameVars[200] = 1;
                     gameVars[209] = 1;
                     gameVars[213] = 1;
                     gameVars[214] = 1;
                     System.gc();
                     setState(50);
                     gameVars[7] = 0;
                     playSound(27, 1);

                     try {
                        Thread.sleep(500L);
                     } catch (Exception ignored) {
                        ;
                     }

                     // Images 34 and 38, loaded when this screen was set up, are released on every
                     // path that leaves through setState(50).
                     releaseImage(34);
                     releaseImage(38);
                     return;
                  }
                  break;
               case 200:
                  switch(gameVars[30]) {
                  case 0:
                     gameVars[30] = 10;
                     gameVars[92] = 0;
                     gameVars[16] = 0;
                     gameVars[35] = 0;

                     for(int i = 0; i <= 230; ++i) {
                        gameVars[i + 200] = 0;
                     }

                     gameVars[200] = 1;
                     gameVars[209] = 1;
                     gameVars[213] = 1;
                     gameVars[214] = 1;
                     System.gc();
                     setState(50);
                     gameVars[7] = 0;
                     playSound(27, 1);

                     try {
                        Thread.sleep(500L);
                     } catch (Exception ignored) {
                        ;
                     }

                     releaseImage(34);
                     releaseImage(38);
                     return;
                  case 1:
                     gameVars[16] = 0;
                     gameVars[35] = 0;

                     for(int i = 0; i <= 230; ++i) {
                        gameVars[i + 200] = 0;
                     }

                     gameVars[200] = 1;
                     gameVars[209] = 1;
                     gameVars[30] = 11;

                     // Load the saved progress into gameVars[200..237]
                     try {
                        // The store is opened without creating it. A missing store, a missing
                        // record or text that is not a number all land in the catch below, which
                        // ends the MIDlet.
                        RecordStore store = RecordStore.openRecordStore("rockman5", false);

                        for(int i = 0; i < 38; ++i) {
                           // Record ids run from 56 to 93, since (224 + 4i) / 4 = 56 + i: i = 0
                           // reads record 56 and i = 37 reads record 93. Each record holds its
                           // value as decimal text.
                           byte[] record = store.getRecord((224 + (i << 2)) / 4);
                           gameVars[i + 200] = Integer
                                 .parseInt(new String(record));
                        }

                        store.closeRecordStore();
                     } catch (Exception e) {
                        e.printStackTrace();
                        midlet.notifyDestroyed();
                     }

                     // These three are set again because the loop above overwrote gameVars[209],
                     // [213] and [214] with stored values.
                     gameVars[213] = 1;
                     gameVars[214] = 1;
                     gameVars[209] = 1;
                     gameVars[16] = this.loadRecord(20);
                     gameVars[35] = this.loadRecord(24);
                     gameVars[92] = 0;
                     System.gc();
                     setState(50);
                     gameVars[7] = 0;
                     playSound(27, 1);

                     try {
                        Thread.sleep(500L);
                     } catch (Exception ignored) {
                        ;
                     }

                     releaseImage(34);
                     releaseImage(38);
                     return;
                  }
               }

               // A confirm that stays on this screen puts the cursor back on the first entry.
               gameVars[30] = 0;
               gameVars[19] = 0;
            }
         }

         // gameVars[19] counts frames without menu input. Navigation, a confirm and a nonzero
         // heldKeys reset it. After 120 idle frames the screen switches to state 17 on map 213.
         ++gameVars[19];
         if(gameVars[19] == 120) {
            this.setTitles("", "");
            gameVars[19] = 0;
            gameVars[4] = 17;
            gameVars[5] = 17;

            // This clears all 58 slots of entities 1 to gameVars[15] - 1. Entity 0 keeps its data.
            for(int i = 1; i < gameVars[15]; ++i) {
               for(int j = 0; j < 58; ++j) {
                  entities[i][j] = 0;
               }
            }

            gameVars[10] = 213;
            loadMap(gameVars[10]);
            releaseImage(3);
            loadImageRetry(3, 38);
            renderMap();
            initObjects();
            gameVars[7] = 0;
            applyItemPalette(0);
            playSound(1, 1);
            gameVars[52] = 60;
            System.gc();
         }

         if(gameVars[18] != 0) {
            --gameVars[18];
         }
      }

      // This block runs for every state except 17, which returns earlier. It keeps gameVars[37] in
      // 0..62, and flag 48 plays the sound with that number.
      if(gameVars[51] != 0) {
         this.drawGlyphs(this.graphics, 0, 200,
               (new StringBuffer()).append(gameVars[37]).toString());
         if(getKeyState(48) == 1) {
            playSound(gameVars[37], 1);
         }

         if(getKeyState(Canvas.LEFT) == 1 && gameVars[37] > 0) {
            --gameVars[37];
         }

         if(getKeyState(Canvas.RIGHT) == 1 && gameVars[37] < 62) {
            ++gameVars[37];
         }

         if(getKeyState(49) == 1) {
            saveRecord(0, 0);
            playSound(27, 1);
         }

         if(getKeyState(50) != 0 && gameVars[52] > 0) {
            --gameVars[52];
         }

         if(getKeyState(51) != 0) {
            ++gameVars[52];
         }
      }

   }

   private void updateKeyConfig() {
      String[] keyNames = new String[]{"↑", "↓", "←", "→", "OK", "1", "2", "3", "4",
            "5", "6", "7", "8", "9", "*", "0", "#", "无"};
      String[] actionNames = new String[]{"上移动", "上移动2", "下移动(滑行)",
            "下移动2(滑行)", "左移动", "右移动", "换武 右功能or", "发射", "跳跃",
            "初期设定回复"};
      // Sub-state 0 marks the first frame. The current mapping is copied to savedKeyConfig so a
      // cancel can restore it, and the static action labels are drawn once into buffers[0].
      if(gameVars[7] == 0) {
         gameVars[37] = 0;
         setClipRect(this.buffers[0], 0, 0, 120, 120);
         gameVars[7] = 1;
         this.setTitles(this.texts[21], this.texts[153]);
         this.savedKeyConfig[0] = this.counters[0];
         this.savedKeyConfig[1] = this.counters[1];
         this.savedKeyConfig[2] = this.counters[2];
         this.savedKeyConfig[3] = this.counters[3];
         this.savedKeyConfig[4] = this.counters[4];
         this.savedKeyConfig[5] = this.counters[5];
         this.savedKeyConfig[6] = this.counters[6];
         this.savedKeyConfig[7] = this.counters[7];
         this.savedKeyConfig[8] = this.counters[8];
         this.savedKeyConfig[9] = this.counters[9];
         this.savedKeyConfig[10] = this.counters[10];
         this.savedKeyConfig[11] = this.counters[11];
         this.renderMap();
         this.drawCenteredLine(this.buffers[0], 34, this.texts[12]);

         for(int i = 0; i < 10; ++i) {
            this.drawColoredText(this.buffers[0], 56,
                  52 + i * 16, actionNames[i], 255, 255, 255);
         }
      }

      setClipRect(this.graphics, 0, 0, 240, 240);
      drawImageAt(this.graphics, this.backgrounds[0], -8, 0);

      // Row 9 is the reset entry and has no key to show.
      for(int i = 0; i < 10; ++i) {
         if(i != 9) {
            this.drawColoredText(this.graphics, 176, 52 + i * 16,
                  keyNames[this.counters[i]], 255, 255, 255);
         }
      }

      // The cursor y is 56 + 16 * row, 4 px below the label drawn at 52 + 16 * row.
      drawPattern(this.graphics, 2, 8, 8, 36, 56 + 16 * gameVars[37], 998);
      this.graphics.setColor(0, 0, 0);
      if(gameVars[18] == 0) {
         if(getKeyState(Canvas.UP) == 1) {
            gameVars[18] = 3;
            --gameVars[37];
            if(gameVars[37] == -1) {
               gameVars[37] = 9;
            }

            playSound(26, 1);
         }

         if(getKeyState(Canvas.DOWN) == 1) {
            gameVars[18] = 3;
            ++gameVars[37];
            if(gameVars[37] == 10) {
               gameVars[37] = 0;
            }

            playSound(26, 1);
         }

         if(getKeyState(Canvas.LEFT) == 1 && gameVars[37] != 9) {
            gameVars[18] = 3;
            // Key choices wrap through 0..17, the positions in keyNames. The reset row is
            // excluded.
            --this.counters[gameVars[37]];
            if(this.counters[gameVars[37]] == -1) {
               this.counters[gameVars[37]] = 17;
            }

            playSound(26, 1);
         }

         if((getKeyState(Canvas.RIGHT) == 1 || getKeyState(Canvas.FIRE) == 1) && gameVars[37] != 9) {
            gameVars[18] = 3;
            ++this.counters[gameVars[37]];
            if(this.counters[gameVars[37]] > 17) {
               this.counters[gameVars[37]] = 0;
            }

            playSound(26, 1);
         }
      }

      // The last entry restores the default key layout
      if(getKeyState(Canvas.FIRE) == 1 && gameVars[37] == 9) {
         // Entries 1 and 3 default to 17, the last keyNames position. counters[11] is left as it
         // is.
         this.counters[0] = 0;
         this.counters[1] = 17;
         this.counters[2] = 1;
         this.counters[3] = 17;
         this.counters[4] = 2;
         this.counters[5] = 3;
         this.counters[6] = 10;
         this.counters[7] = 13;
         this.counters[8] = 16;
         this.counters[9] = 0;
         this.counters[10] = 0;
         playSound(27, 1);
      }

      if(getKeyState(60) == 1 || getKeyState(61) == 1) {
         if(getKeyState(61) == 1) {
            // Entry i of counters 0..10 is stored at 60 + 4i, giving offsets 60 to 100.
            saveRecord(60, this.counters[0]);
            saveRecord(64, this.counters[1]);
            saveRecord(68, this.counters[2]);
            saveRecord(72, this.counters[3]);
            saveRecord(76, this.counters[4]);
            saveRecord(80, this.counters[5]);
            saveRecord(84, this.counters[6]);
            saveRecord(88, this.counters[7]);
            saveRecord(92, this.counters[8]);
            saveRecord(96, this.counters[9]);
            saveRecord(100, this.counters[10]);
            // keyCodes is indexed by the same 0..17 position as keyNames. Entries 9 and 10 are
            // saved but not mapped here.
            this.keyUp = keyCodes[this.counters[0]];
            this.keyUpAlt = keyCodes[this.counters[1]];
            this.keyDown = keyCodes[this.counters[2]];
            this.keyDownAlt = keyCodes[this.counters[3]];
            this.keyLeft = keyCodes[this.counters[4]];
            this.keyRight = keyCodes[this.counters[5]];
            this.keyWeapon = keyCodes[this.counters[6]];
            this.keyFire = keyCodes[this.counters[7]];
            this.keyJump = keyCodes[this.counters[8]];
            playSound(27, 1);

            // This pause blocks the calling thread for 700 ms after the confirm sound.
            try {
               Thread.sleep(700L);
            } catch (Exception ignored) {
               ;
            }
         } else {
            // A cancel restores only entries 0..8 from the copy taken on the first frame.
            this.counters[0] = this.savedKeyConfig[0];
            this.counters[1] = this.savedKeyConfig[1];
            this.counters[2] = this.savedKeyConfig[2];
            this.counters[3] = this.savedKeyConfig[3];
            this.counters[4] = this.savedKeyConfig[4];
            this.counters[5] = this.savedKeyConfig[5];
            this.counters[6] = this.savedKeyConfig[6];
            this.counters[7] = this.savedKeyConfig[7];
            this.counters[8] = this.savedKeyConfig[8];
         }

         // Both save and cancel leave for state 180, keeping the current state in gameVars[5].
         gameVars[7] = 0;
         gameVars[5] = gameVars[4];
         gameVars[4] = 180;
         if(gameVars[4] != 16) {
            gameVars[7] = 0;
         }
      }

      if(gameVars[18] != 0) {
         --gameVars[18];
      }

   }


    private void updateStageSelect() {
        // gameVars[7] is 0 on the first call for a mode: images, map and route are set up once,
        // then it becomes 1. Every branch that changes gameVars[4] clears it, so the next call
        // sets up the new mode.
        if (gameVars[7] == 0) {
            loadImageGroup(1);
            gameVars[62] = 0;
            stopSounds();
            // Stage images 23 to 33 and 38 are released, and 19 and 34 are loaded. Image 19
            // supplies the route dots and is released again when a stage is entered.
            releaseImage(38);
            releaseImage(23);
            releaseImage(24);
            releaseImage(25);
            releaseImage(26);
            releaseImage(27);
            releaseImage(28);
            releaseImage(29);
            releaseImage(30);
            releaseImage(31);
            releaseImage(32);
            releaseImage(33);
            loadImageGroup(19);
            loadImageGroup(34);
            cursorX = 0;
            startPosition[0] = 0;
            startPosition[1] = 0;

            // Starts at 1, so entity 0 keeps its slot 48. A gameVars[15] of 1 or less clears
            // nothing.
            for (int index = 1; index < gameVars[15]; index++) {
                entities[index][48] = 0;
            }

            for (int row = 0; row < 300; row++) {
                for (int column = 0; column < 5; column++) {
                    itemsTaken[row][column] = 0;
                }
            }

            if (gameVars[4] == 50) {
                for (int index = 231; index <= 238; index++) {
                    gameVars[index] = 0;
                }

                playSound(2, 0);
                gameVars[10] = 204;
                gameVars[55] = 0;
                gameVars[56] = 0;
                loadMap(gameVars[10]);
                renderMap();
                buffers[0].setClip(0, 0, 240, 240);
                buffers[0].setColor(16777215);
                buffers[0].drawString(new StringBuffer(String.valueOf(texts[140])).append("人").toString(), 24, 80, 0);
                buffers[0].drawString(new StringBuffer(String.valueOf(texts[141])).append("人").toString(), 104, 80, 0);
                buffers[0].drawString(new StringBuffer(String.valueOf(texts[142])).append("人").toString(), 184, 80, 0);
                buffers[0].drawString(new StringBuffer(String.valueOf(texts[143])).append("人").toString(), 24, 144, 0);
                buffers[0].drawString(new StringBuffer(String.valueOf(texts[144])).append("人").toString(), 184, 144, 0);
                buffers[0].drawString(new StringBuffer(String.valueOf(texts[145])).append("人").toString(), 24, 208, 0);
                buffers[0].drawString(new StringBuffer(String.valueOf(texts[146])).append("人").toString(), 104, 208, 0);
                buffers[0].drawString(new StringBuffer(String.valueOf(texts[147])).append("人").toString(), 184, 208, 0);
                // Flag order differs from cursor order. gameVars[201] is cell 0, 203 cell 1, 206
                // cell 2, 205 cell 3, 208 cell 5, 202 cell 6, 207 cell 7 and 204 cell 8. A stage
                // tile is drawn only while its flag is 0.
                if (gameVars[201] == 0) {
                    drawPattern(buffers[0], 1, 32, 32, 32, 40, 0);
                }

                if (gameVars[203] == 0) {
                    drawPattern(buffers[0], 1, 32, 32, 112, 40, 1);
                }

                if (gameVars[206] == 0) {
                    drawPattern(buffers[0], 1, 32, 32, 192, 40, 2);
                }

                if (gameVars[205] == 0) {
                    drawPattern(buffers[0], 1, 32, 32, 32, 104, 3);
                }

                if (gameVars[208] == 0) {
                    drawPattern(buffers[0], 1, 32, 32, 192, 104, 5);
                }

                if (gameVars[202] == 0) {
                    drawPattern(buffers[0], 1, 32, 32, 32, 168, 6);
                }

                if (gameVars[207] == 0) {
                    drawPattern(buffers[0], 1, 32, 32, 112, 168, 7);
                }

                if (gameVars[204] == 0) {
                    drawPattern(buffers[0], 1, 32, 32, 192, 168, 8);
                }

                // The centre tile always draws. Tile 9 covers it once all eight flags are 1, and
                // tile 31 covers that once 215 to 218 are also 1.
                drawPattern(buffers[0], 1, 32, 32, 112, 104, 4);
                if (gameVars[201] == 1 && gameVars[202] == 1 && gameVars[203] == 1 && gameVars[204] == 1 && gameVars[205] == 1 && gameVars[206] == 1 && gameVars[207] == 1 && gameVars[208] == 1) {
                    drawPattern(buffers[0], 1, 32, 32, 112, 104, 9);
                    if (gameVars[215] == 1 && gameVars[216] == 1 && gameVars[217] == 1 && gameVars[218] == 1) {
                        drawPattern(buffers[0], 1, 32, 32, 112, 104, 31);
                    }
                }

                // The cursor starts on the centre cell, 4.
                gameVars[37] = 4;
                setTitles("确定", "主菜单");
            }

            if (gameVars[4] == 51) {
                int firstUncleared;
                // firstUncleared ends as the 1-based number of the first of gameVars[215] to [218]
                // that is 0, or 5 when all four are set. For example, 215 and 216 set gives 3.
                for (firstUncleared = 1; firstUncleared <= 4 && gameVars[firstUncleared + 215 - 1] != 0; firstUncleared++) {
                }

                // The cursor starts at the highest flag equal to 1, counting 215 as 1. With 215
                // and 216 set it is 2, the first uncleared stop when clears come in order. All
                // four set wraps to stop 0, as the key handling folds 4: a fire read on the first
                // frame would otherwise enter stop 4 and load the route map as the stage.
                gameVars[37] = 0;
                if (gameVars[215] == 1) {
                    gameVars[37] = 1;
                }

                if (gameVars[216] == 1) {
                    gameVars[37] = 2;
                }

                if (gameVars[217] == 1) {
                    gameVars[37] = 3;
                }

                if (gameVars[218] == 1) {
                    gameVars[37] = 0;
                }

                playSound(22, 1);
                // Route entries of four: stop id, x, y, tile; 99 ends the list.
                int[] path = new int[165];
                // The array length must end exactly on the 99 marker: 41 entries of four plus the
                // terminator at index 164. The loop reads path[step << 2] after each step, so a
                // route without 99 runs past the end and throws ArrayIndexOutOfBoundsException.
                path[1] = 64;
                path[2] = 168;
                path[3] = 975;
                path[5] = 112;
                path[6] = 136;
                path[7] = 975;
                path[9] = 192;
                path[10] = 112;
                path[11] = 975;
                path[13] = 32;
                path[14] = 184;
                path[15] = 974;
                path[17] = 40;
                path[18] = 184;
                path[19] = 974;
                path[21] = 48;
                path[22] = 184;
                path[23] = 1005;
                path[25] = 48;
                path[26] = 176;
                path[27] = 1006;
                path[29] = 48;
                path[30] = 168;
                path[31] = 972;
                path[33] = 56;
                path[34] = 168;
                path[35] = 974;
                path[37] = 64;
                path[38] = 168;
                path[39] = 975;
                path[40] = 1;
                path[41] = 72;
                path[42] = 168;
                path[43] = 974;
                path[45] = 80;
                path[46] = 168;
                path[47] = 974;
                path[49] = 88;
                path[50] = 168;
                path[51] = 974;
                path[53] = 96;
                path[54] = 168;
                path[55] = 1005;
                path[57] = 96;
                path[58] = 160;
                path[59] = 1006;
                path[61] = 96;
                path[62] = 152;
                path[63] = 1006;
                path[65] = 96;
                path[66] = 144;
                path[67] = 1006;
                path[69] = 96;
                path[70] = 136;
                path[71] = 972;
                path[73] = 104;
                path[74] = 136;
                path[75] = 974;
                path[77] = 112;
                path[78] = 136;
                path[79] = 975;
                path[80] = 2;
                path[81] = 120;
                path[82] = 136;
                path[83] = 974;
                path[85] = 128;
                path[86] = 136;
                path[87] = 974;
                path[89] = 136;
                path[90] = 136;
                path[91] = 974;
                path[93] = 144;
                path[94] = 136;
                path[95] = 1005;
                path[97] = 144;
                path[98] = 128;
                path[99] = 1006;
                path[101] = 144;
                path[102] = 120;
                path[103] = 1006;
                path[105] = 144;
                path[106] = 112;
                path[107] = 1006;
                path[109] = 144;
                path[110] = 104;
                path[111] = 1006;
                path[113] = 144;
                path[114] = 96;
                path[115] = 972;
                path[117] = 152;
                path[118] = 96;
                path[119] = 974;
                path[121] = 160;
                path[122] = 96;
                path[123] = 974;
                path[125] = 168;
                path[126] = 96;
                path[127] = 974;
                path[129] = 176;
                path[130] = 96;
                path[131] = 973;
                path[133] = 176;
                path[134] = 104;
                path[135] = 1006;
                path[137] = 176;
                path[138] = 112;
                path[139] = 1004;
                path[141] = 184;
                path[142] = 112;
                path[143] = 974;
                path[145] = 192;
                path[146] = 112;
                path[147] = 975;
                path[148] = 3;
                path[149] = 192;
                path[150] = 104;
                path[151] = 1006;
                path[153] = 192;
                path[154] = 96;
                path[155] = 1006;
                path[157] = 192;
                path[158] = 88;
                path[159] = 1006;
                path[161] = 192;
                path[162] = 80;
                path[163] = 1006;
                path[164] = 99;
                // The current map id and position are kept in gameVars[59], [74] and [75] before
                // route map 205 replaces them at the origin.
                gameVars[74] = gameVars[55];
                gameVars[75] = gameVars[56];
                gameVars[59] = gameVars[10];
                gameVars[10] = 205;
                gameVars[55] = 0;
                gameVars[56] = 0;
                loadMap(gameVars[10]);
                renderMap();
                int step = 0;

                // Each entry is four ints, so entry step starts at step << 2. The loop test reads
                // the stop id of the entry after the one just drawn, so the route is drawn up to,
                // but not including, the entry whose stop id equals firstUncleared. With
                // firstUncleared 1, stop id 1 sits at path[40], so entries 0 to 9 are drawn. No
                // entry carries stop id 4, so 4 and 5 both draw every entry before the 99 marker.
                // The do-while always draws entry 0.
                do {
                    drawPattern(buffers[0], 19, 8, 8, path[(step << 2) + 1], path[(step << 2) + 2], path[(step << 2) + 3]);
                    ++step;
                    setClipRect(buffers[0], 0, 0, 240, 240);
                } while (path[step << 2] != firstUncleared && path[step << 2] != 99);

                // The right title from texts[156] appears only once all four flags are set. The
                // key that leads to mode 52 checks only gameVars[218].
                if (firstUncleared > 4) {
                    if (gameVars[30] == 1) {
                        setTitles("ﾀｲﾄﾙ", "");
                    } else {
                        setTitles(texts[21], texts[156]);
                    }
                } else if (gameVars[30] == 1) {
                    setTitles("", "");
                } else {
                    setTitles(texts[21], "");
                }
            }

            if (gameVars[4] == 52) {
                int firstUncleared;
                for (firstUncleared = 1; firstUncleared <= 4 && gameVars[firstUncleared + 219 - 1] != 0; firstUncleared++) {
                }

                gameVars[37] = 0;
                if (gameVars[219] == 1) {
                    gameVars[37] = 1;
                }

                if (gameVars[220] == 1) {
                    gameVars[37] = 2;
                }

                if (gameVars[221] == 1) {
                    gameVars[37] = 3;
                }

                if (gameVars[222] == 1) {
                    gameVars[37] = 0;
                }

                playSound(23, 1);
                // soundPlaying[0] is read by the entry check when gameVars[30] is 1. With it at 1,
                // entry needs fire while gameVars[31] is 0.
                soundPlaying[0] = 1;
                // Route entries of four: stop id, x, y, tile; 99 ends the list.
                int[] path = new int[209];
                path[1] = 64;
                path[2] = 136;
                path[3] = 975;
                path[5] = 160;
                path[6] = 152;
                path[7] = 975;
                path[9] = 176;
                path[10] = 152;
                path[11] = 975;
                path[13] = 24;
                path[14] = 104;
                path[15] = 1006;
                path[17] = 24;
                path[18] = 112;
                path[19] = 1006;
                path[21] = 24;
                path[22] = 120;
                path[23] = 1006;
                path[25] = 24;
                path[26] = 128;
                path[27] = 1006;
                path[29] = 24;
                path[30] = 136;
                path[31] = 1006;
                path[33] = 24;
                path[34] = 144;
                path[35] = 1006;
                path[37] = 24;
                path[38] = 152;
                path[39] = 1006;
                path[41] = 24;
                path[42] = 160;
                path[43] = 1004;
                path[45] = 32;
                path[46] = 160;
                path[47] = 974;
                path[49] = 40;
                path[50] = 160;
                path[51] = 974;
                path[53] = 48;
                path[54] = 160;
                path[55] = 1005;
                path[57] = 48;
                path[58] = 152;
                path[59] = 1006;
                path[61] = 48;
                path[62] = 144;
                path[63] = 1006;
                path[65] = 48;
                path[66] = 136;
                path[67] = 972;
                path[69] = 56;
                path[70] = 136;
                path[71] = 974;
                path[72] = 1;
                path[73] = 64;
                path[74] = 136;
                path[75] = 975;
                path[77] = 72;
                path[78] = 136;
                path[79] = 974;
                path[81] = 80;
                path[82] = 136;
                path[83] = 973;
                path[85] = 80;
                path[86] = 144;
                path[87] = 1006;
                path[89] = 80;
                path[90] = 152;
                path[91] = 1006;
                path[93] = 80;
                path[94] = 160;
                path[95] = 1006;
                path[97] = 80;
                path[98] = 168;
                path[99] = 1006;
                path[101] = 80;
                path[102] = 176;
                path[103] = 1004;
                path[105] = 88;
                path[106] = 176;
                path[107] = 974;
                path[109] = 96;
                path[110] = 176;
                path[111] = 974;
                path[113] = 104;
                path[114] = 176;
                path[115] = 974;
                path[117] = 112;
                path[118] = 176;
                path[119] = 1005;
                path[121] = 112;
                path[122] = 168;
                path[123] = 972;
                path[125] = 120;
                path[126] = 168;
                path[127] = 974;
                path[129] = 128;
                path[130] = 168;
                path[131] = 973;
                path[133] = 128;
                path[134] = 176;
                path[135] = 1006;
                path[137] = 128;
                path[138] = 184;
                path[139] = 1004;
                path[141] = 136;
                path[142] = 184;
                path[143] = 974;
                path[145] = 144;
                path[146] = 184;
                path[147] = 974;
                path[149] = 152;
                path[150] = 184;
                path[151] = 1005;
                path[153] = 152;
                path[154] = 176;
                path[155] = 1006;
                path[157] = 152;
                path[158] = 168;
                path[159] = 1006;
                path[161] = 152;
                path[162] = 160;
                path[163] = 1006;
                path[165] = 152;
                path[166] = 152;
                path[167] = 972;
                path[168] = 2;
                path[169] = 160;
                path[170] = 152;
                path[171] = 975;
                path[173] = 168;
                path[174] = 152;
                path[175] = 974;
                path[176] = 3;
                path[177] = 176;
                path[178] = 152;
                path[179] = 975;
                path[181] = 184;
                path[182] = 152;
                path[183] = 973;
                path[185] = 184;
                path[186] = 160;
                path[187] = 1006;
                path[189] = 184;
                path[190] = 168;
                path[191] = 1006;
                path[193] = 184;
                path[194] = 176;
                path[195] = 1006;
                path[197] = 184;
                path[198] = 184;
                path[199] = 1006;
                path[201] = 184;
                path[202] = 192;
                path[203] = 1004;
                path[205] = 192;
                path[206] = 192;
                path[207] = 974;
                path[208] = 99;
                gameVars[74] = gameVars[55];
                gameVars[75] = gameVars[56];
                gameVars[59] = gameVars[10];
                gameVars[10] = 206;
                gameVars[55] = 0;
                gameVars[56] = 0;
                loadMap(gameVars[10]);
                renderMap();
                int step = 0;

                do {
                    // Same layout as the route above. Stop ids 1, 2 and 3 sit at entries 18, 42
                    // and 44, and 99 at entry 52.
                    drawPattern(buffers[0], 19, 8, 8, path[(step << 2) + 1], path[(step << 2) + 2], path[(step << 2) + 3]);
                    ++step;
                    setClipRect(buffers[0], 0, 0, 240, 240);
                } while (path[step << 2] != firstUncleared && path[step << 2] != 99);

                if (gameVars[30] == 1) {
                    setTitles("", "");
                } else {
                    setTitles(texts[21], "");
                }
            }

            // Setup is done here; the blink toggle and heldKeys restart from 0.
            gameVars[7] = 1;
            gameVars[70] = 0;
            heldKeys = 0L;
        } else {
            setClipRect(graphics, 0, 0, 240, 240);
            drawImageAt(graphics, backgrounds[0], -8, 0);
            if (gameVars[4] == 50) {
                drawCenteredString(graphics, 10, "选择关卡");
                if (gameVars[37] == 0) {
                    // Each marker is drawn 16 px up and left of its cell's tile.
                    drawMarkers(graphics, 16, 24);
                }

                if (gameVars[37] == 1) {
                    drawMarkers(graphics, 96, 24);
                }

                if (gameVars[37] == 2) {
                    drawMarkers(graphics, 176, 24);
                }

                if (gameVars[37] == 3) {
                    drawMarkers(graphics, 16, 88);
                }

                if (gameVars[37] == 4) {
                    drawMarkers(graphics, 96, 88);
                }

                if (gameVars[37] == 5) {
                    drawMarkers(graphics, 176, 88);
                }

                if (gameVars[37] == 6) {
                    drawMarkers(graphics, 16, 152);
                }

                if (gameVars[37] == 7) {
                    drawMarkers(graphics, 96, 152);
                }

                if (gameVars[37] == 8) {
                    drawMarkers(graphics, 176, 152);
                }
            }

            // A blinking marker shows at stops 0 to 2. Stop 3 uses a 16×16 tile from image 19, and
            // a cursor of 4 shows nothing.
            if (gameVars[4] == 51 && gameVars[70] == 1) {
                if (gameVars[37] == 0) {
                    drawPattern(graphics, 1, 8, 8, 56, 168, 408);
                }

                if (gameVars[37] == 1) {
                    drawPattern(graphics, 1, 8, 8, 104, 136, 408);
                }

                if (gameVars[37] == 2) {
                    drawPattern(graphics, 1, 8, 8, 184, 112, 408);
                }

                if (gameVars[37] == 3) {
                    drawPattern(graphics, 19, 16, 16, 180, 64, 244);
                }
            }

            if (gameVars[4] == 52 && gameVars[70] == 1) {
                if (gameVars[37] == 0) {
                    drawPattern(graphics, 1, 8, 8, 56, 136, 408);
                }

                if (gameVars[37] == 1) {
                    drawPattern(graphics, 1, 8, 8, 152, 152, 408);
                }

                if (gameVars[37] == 2) {
                    drawPattern(graphics, 1, 8, 8, 168, 152, 408);
                }

                if (gameVars[37] == 3) {
                    drawPattern(graphics, 19, 16, 16, 192, 188, 245);
                }
            }

            // Input is handled only when gameVars[7] is exactly 1; other nonzero values only
            // redraw.
            if (gameVars[7] == 1) {
                if (gameVars[4] == 50) {
                    if (getKeyState(Canvas.FIRE) == 1 || getKeyState(keyFire) == 1 || getKeyState(60) == 1) {
                        // Cursor cells 0 to 8 map to stages 0 to 7, skipping the centre. Cells
                        // above 4 shift down by one and the centre becomes 8, so cell 5 gives 4
                        // and cell 8 gives 7.
                        gameVars[9] = (byte) gameVars[37];
                        if (gameVars[37] > 4) {
                            gameVars[9] = (byte) gameVars[37] - 1;
                        }

                        if (gameVars[37] == 4) {
                            gameVars[9] = 8;
                        }

                        int allCleared = 0;
                        if (gameVars[201] == 1 && gameVars[202] == 1 && gameVars[203] == 1 && gameVars[204] == 1 && gameVars[205] == 1 && gameVars[206] == 1 && gameVars[207] == 1 && gameVars[208] == 1) {
                            allCleared = 1;
                        }

                        // Stage 8 never enters here. When gameVars[30] is 1, a stage is entered
                        // only while the gameVars slot at 200 plus stageItems[stage] is still 0.
                        if (gameVars[9] != 8 && (gameVars[30] != 1 || gameVars[30] == 1 && gameVars[200 + stageItems[gameVars[9]]] == 0)) {
                            releaseImage(19);
                            // Each stage loads image 22 plus its number after 19 is released.
                            switch (gameVars[9]) {
                                case 0:
                                    loadImageGroup(22);
                                    break;
                                case 1:
                                    loadImageGroup(23);
                                    break;
                                case 2:
                                    loadImageGroup(24);
                                    break;
                                case 3:
                                    loadImageGroup(25);
                                    break;
                                case 4:
                                    loadImageGroup(26);
                                    break;
                                case 5:
                                    loadImageGroup(27);
                                    break;
                                case 6:
                                    loadImageGroup(28);
                                    break;
                                case 7:
                                    loadImageGroup(29);
                                    break;
                                default:
                                    break;
                            }

                            stopSounds();
                            playSound(27, 1);

                            try {
                                // The thread is held 700 ms after the confirm sound before the
                                // switch to mode 60. An interrupt only ends the wait early.
                                Thread.sleep(700L);
                            } catch (Exception ignored) {
                            }

                            gameVars[4] = 60;
                            gameVars[7] = 0;

                            // Sets gameVars[251] to gameVars[263] to 80; index 250 is left alone.
                            for (int index = 1; index < 14; index++) {
                                gameVars[index + 250] = 80;
                            }

                            clearFlags();
                            return;
                        }

                        // The centre opens mode 51 only after all eight stage flags are set.
                        // Otherwise, fire on it changes nothing and the keys below still apply.
                        if (allCleared == 1 && gameVars[9] == 8) {
                            stopSounds();
                            playSound(27, 1);

                            try {
                                Thread.sleep(1000L);
                            } catch (Exception ignored) {
                            }

                            gameVars[7] = 0;
                            gameVars[4] = 51;
                            gameVars[37] = 0;
                            return;
                        }
                    }

                    // The 3×3 grid wraps vertically. Up from row 0 adds 6, so cell 1 goes to 7;
                    // down from row 2 subtracts 6.
                    if (getKeyState(keyUp) == 1 || getKeyState(keyUpAlt) == 1) {
                        if (gameVars[37] > 2) {
                            gameVars[37] -= 3;
                            // Every move clears gameVars[70], restarting its two-frame toggle.
                            gameVars[70] = 0;
                            playSound(26, 1);
                        } else {
                            gameVars[37] += 6;
                            gameVars[70] = 0;
                            playSound(26, 1);
                        }
                    }

                    if (getKeyState(keyDown) == 1 || getKeyState(keyDownAlt) == 1) {
                        if (gameVars[37] < 6) {
                            gameVars[37] += 3;
                            gameVars[70] = 0;
                            playSound(26, 1);
                        } else {
                            gameVars[37] -= 6;
                            gameVars[70] = 0;
                            playSound(26, 1);
                        }
                    }

                    // Left and right wrap within a row: cell 3 goes left to 5, and cell 5 goes
                    // right to 3.
                    if (getKeyState(keyLeft) == 1) {
                        if (gameVars[37] % 3 != 0) {
                            gameVars[37]--;
                            gameVars[70] = 0;
                            playSound(26, 1);
                        } else {
                            gameVars[37] += 2;
                            gameVars[70] = 0;
                            playSound(26, 1);
                        }
                    }

                    if (getKeyState(keyRight) == 1) {
                        if (gameVars[37] % 3 != 2) {
                            gameVars[37]++;
                            gameVars[70] = 0;
                            playSound(26, 1);
                        } else {
                            gameVars[37] -= 2;
                            gameVars[70] = 0;
                            playSound(26, 1);
                        }
                    }

                    // Key 61 leaves for state 16 and clears gameVars[30]. gameVars[7] is reset so
                    // setup runs again on return.
                    if (getKeyState(61) == 1) {
                        System.out.println("戻る");
                        recordHighScore(gameVars[92]);
                        setState(16);
                        gameVars[7] = 0;
                        gameVars[30] = 0;
                        System.gc();
                        stopSounds();
                        return;
                    }
                }

                if (gameVars[4] == 51) {
                    int firstUncleared;
                    for (firstUncleared = 1; firstUncleared <= 4 && gameVars[firstUncleared + 215 - 1] != 0; firstUncleared++) {
                    }

                    // firstUncleared never exceeds 5, so the comparisons with 14 to 17 always
                    // hold. With fire pressed, any cursor 0 to 3 enters, and when gameVars[30] is
                    // not 1, fire enters whatever the cursor. When gameVars[30] is 1, entry also
                    // happens without fire once soundPlaying[0] is 0 and gameVars[31] is nonzero.
                    if ((getKeyState(Canvas.FIRE) == 1 || getKeyState(keyFire) == 1) && (firstUncleared < 14 && gameVars[37] == 0 || firstUncleared < 15 && gameVars[37] == 1
                            || firstUncleared < 16 && gameVars[37] == 2 || firstUncleared < 17 && gameVars[37] == 3 || gameVars[30] != 1)
                            || gameVars[30] == 1 && (soundPlaying[0] == 0 && gameVars[31] != 0 || (getKeyState(Canvas.FIRE) == 1 || getKeyState(keyFire) == 1) && gameVars[31] == 0)) {
                        releaseImage(19);
                        loadImageGroup(30);
                        setTitles("", "");
                        stopSounds();
                        playSound(27, 1);
                        // Stops 0 to 3 become stages 8 to 11, with base maps 114, 124, 137 and
                        // 209. cursorX, zeroed at setup, is added to the map id.
                        gameVars[9] = 8 + gameVars[37];
                        gameVars[37] = 0;
                        setState(70);
                        gameVars[7] = 0;
                        applyItemPalette(0);

                        for (int index = 1; index < 14; index++) {
                            gameVars[index + 250] = 80;
                        }

                        switch (gameVars[9]) {
                            case 8:
                                gameVars[10] = 114;
                                break;
                            case 9:
                                gameVars[10] = 124;
                                break;
                            case 10:
                                gameVars[10] = 137;
                                break;
                            case 11:
                                gameVars[10] = 209;
                                break;
                            default:
                                break;
                        }

                        gameVars[10] += cursorX;
                        clearFlags();
                        loadMap(gameVars[10]);
                        initObjects();
                        loadImageRetry(3, imageIndex);
                        System.gc();
                        // entities[0][5] takes the low byte of startPosition[0], so 300 gives 44.
                        entities[0][5] = (short) (startPosition[0] & 255);
                        return;
                    }

                    if (gameVars[30] != 1) {
                        if (getKeyState(keyUp) == 1 || getKeyState(keyUpAlt) == 1 || getKeyState(keyRight) == 1) {
                            // Up and right step forward only through reached stops, 0 to
                            // firstUncleared - 1, then wrap to 0. With firstUncleared 2 the cursor
                            // alternates between 0 and 1. With 5 it reaches 4, which the check
                            // after the key handling turns into 0.
                            if (firstUncleared - 1 > gameVars[37]) {
                                gameVars[37]++;
                            } else {
                                gameVars[37] = 0;
                            }

                            playSound(26, 1);
                        }

                        if (getKeyState(keyDown) == 1 || getKeyState(keyDownAlt) == 1 || getKeyState(keyLeft) == 1) {
                            // A cursor of 15 is treated as 3 before stepping down, so it lands on
                            // 2 or lower.
                            if (gameVars[37] - 15 == 0) {
                                gameVars[37] = 3;
                            }

                            // Steps down, wrapping below 0 to 3, until the cursor is a reached
                            // stop. The loop always ends because 0 qualifies, firstUncleared being
                            // at least 1. With firstUncleared 2 and cursor 0, it passes -1, 3 and
                            // 2 and stops at 1.
                            do {
                                gameVars[37]--;
                                if (gameVars[37] < 0) {
                                    gameVars[37] = 3;
                                }
                            } while (firstUncleared - 1 < gameVars[37]);

                            playSound(26, 1);
                        }

                        if (gameVars[37] == 4) {
                            gameVars[37] = 0;
                        }

                        if (gameVars[37] == -1) {
                            gameVars[37] = 3;
                        }
                    }

                    // This reduces to key 60 pressed while gameVars[30] is not 1. It returns to
                    // the stage grid with the cursor on cell 0.
                    if ((getKeyState(60) == 1 || gameVars[30] != 1) && gameVars[30] != 1 && getKeyState(60) == 1) {
                        gameVars[37] = 0;
                        gameVars[7] = 0;
                        gameVars[4] = 50;
                        System.gc();
                        return;
                    }

                    // Key 61 opens mode 52 once gameVars[218] is set, regardless of 215 to 217.
                    if (getKeyState(61) == 1 && gameVars[218] != 0 && gameVars[30] != 1) {
                        gameVars[37] = 0;
                        gameVars[7] = 0;
                        gameVars[4] = 52;
                        System.gc();
                        System.out.println("ワイリーステージ选択へ");
                        return;
                    }
                }

                if (gameVars[4] == 52) {
                    int firstUncleared;
                    for (firstUncleared = 1; firstUncleared <= 4 && gameVars[firstUncleared + 219 - 1] != 0; firstUncleared++) {
                    }

                    if ((getKeyState(Canvas.FIRE) == 1 || getKeyState(keyFire) == 1) && (firstUncleared < 18 && gameVars[37] == 0 || firstUncleared < 19 && gameVars[37] == 1
                            || firstUncleared < 20 && gameVars[37] == 2 || firstUncleared < 21 && gameVars[37] == 3 || gameVars[30] != 1)
                            || gameVars[30] == 1 && (soundPlaying[0] == 0 && gameVars[31] != 0 || (getKeyState(Canvas.FIRE) == 1 || getKeyState(keyFire) == 1) && gameVars[31] == 0)) {
                        releaseImage(19);
                        setTitles("", "");
                        stopSounds();
                        playSound(27, 1);
                        // Stops 0 to 3 become stages 12 to 15, with base maps 153, 169, 180 and
                        // 192. Stage 14 loads all eight stage images 22 to 29 plus 33, and stage
                        // 15 loads none.
                        gameVars[9] = 12 + gameVars[37];
                        gameVars[37] = 0;
                        setState(70);
                        gameVars[7] = 0;
                        applyItemPalette(0);

                        for (int index = 1; index < 14; index++) {
                            gameVars[index + 250] = 80;
                        }

                        switch (gameVars[9]) {
                            case 12:
                                loadImageGroup(31);
                                break;
                            case 13:
                                loadImageGroup(32);
                                break;
                            case 14:
                                loadImageGroup(22);
                                loadImageGroup(23);
                                loadImageGroup(24);
                                loadImageGroup(25);
                                loadImageGroup(26);
                                loadImageGroup(27);
                                loadImageGroup(28);
                                loadImageGroup(29);
                                loadImageGroup(33);
                                break;
                            default:
                                break;
                        }

                        switch (gameVars[9]) {
                            case 12:
                                gameVars[10] = 153;
                                break;
                            case 13:
                                gameVars[10] = 169;
                                break;
                            case 14:
                                gameVars[10] = 180;
                                break;
                            case 15:
                                gameVars[10] = 192;
                                break;
                            default:
                                break;
                        }

                        gameVars[10] += cursorX;
                        clearFlags();
                        loadMap(gameVars[10]);
                        initObjects();
                        loadImageRetry(3, imageIndex);
                        System.gc();
                        entities[0][5] = (short) (startPosition[0] & 255);
                        return;
                    }

                    if (gameVars[30] != 1) {
                        if (getKeyState(keyUp) == 1 || getKeyState(keyUpAlt) == 1 || getKeyState(keyRight) == 1) {
                            if (firstUncleared - 1 > gameVars[37]) {
                                gameVars[37]++;
                            } else {
                                gameVars[37] = 0;
                            }

                            playSound(26, 1);
                        }

                        if (getKeyState(keyDown) == 1 || getKeyState(keyDownAlt) == 1 || getKeyState(keyLeft) == 1) {
                            do {
                                gameVars[37]--;
                                if (gameVars[37] < 0) {
                                    gameVars[37] = 3;
                                }
                            } while (firstUncleared - 1 < gameVars[37]);

                            playSound(26, 1);
                        }

                        // The cursor reaches 4 when all of 219 to 222 are set; it folds back to 0.
                        if (gameVars[37] >= 4) {
                            gameVars[37] = 0;
                        }

                        if (gameVars[37] == -1) {
                            gameVars[37] = 3;
                        }
                    }

                    // Key 60 with gameVars[30] not 1 returns to mode 51 with the cursor on stop 0.
                    if ((getKeyState(60) == 1 || gameVars[30] != 1) && getKeyState(60) == 1 && gameVars[30] != 1) {
                        gameVars[37] = 0;
                        gameVars[7] = 0;
                        gameVars[4] = 51;
                        return;
                    }
                }
            }

            // gameVars[70] alternates 0, 1, 0, 1 across frames. Route markers in modes 51 and 52
            // draw only when it is 1, so they blink.
            gameVars[70]++;
            if (gameVars[70] > 1) {
                gameVars[70] = 0;
            }
        }
    }


    private void updateStageIntro()
    {
        // colour table, filled but never read
        int[] colorTable = {
            0, 115, 239, 188, 188, 188, 255, 255, 255,
            219, 43, 0, 255, 155, 59, 255, 191, 179,
            0, 131, 139, 0, 235, 219, 159, 255, 243,
            117, 117, 117, 188, 188, 188, 255, 255, 255,
            255, 155, 59, 255, 219, 171, 255, 255, 255,
            219, 43, 0, 255, 119, 99, 255, 191, 179,
            131, 211, 19, 255, 231, 163, 255, 255, 255,
            219, 43, 0, 188, 188, 188, 255, 255, 255,
            0, 115, 239, 63, 191, 255, 255, 255, 255
        };
        if (gameVars[7] == 0)
        {
            entities[0][5] = 0;
            // Slot 0 is kept apart from field 5. Slots 1 up to gameVars[15] minus one lose all 58
            // fields.
            for (int i = 1; i < gameVars[15]; i++) {
                for (int j = 0; j < 58; j++)
                {
                    entities[i][j] = 0;
                }
            }
            gameVars[10] = 207;
            loadMap(gameVars[10]);
            initObjects();
            renderMap();
            setTitles("", "");
            gameVars[7] = 1;
            gameVars[22] = 0;
            climbing = 0;
            playSound(19, 1);
            return;
        }

        if (gameVars[7] > 0)
        {
            // gameVars[22] counts frames. The intro lasts 90 frames and shows the name from frame
            // 51.
            if (gameVars[22] < 90)
            {
                setClipRect(graphics, 0, 0, 240, 240);
                drawImageAt(graphics, backgrounds[0], -8, 0);

                setClipRect(graphics, 0, 0, 240, 240);
                if (gameVars[22] > 50) {
                    drawCenteredString(graphics, 112 + 20, robotNames[gameVars[9]]);
                }

                // walk the entity list from its head to its tail
                int i = gameVars[86];
                // Ends only on reaching gameVars[87]; the chain through field 50 must reach it or
                // this never exits. Entries with field 1 zero are skipped but still followed.
                while (true) {
                    if (entities[i][1] != 0)
                    {
                        runScript(i);
                    }
                    if (i == gameVars[87]) {
                        break;
                    }
                    i = entities[i][50];
                }

                drawObjects();

                if (getKeyState(Canvas.FIRE) == 1)
                {
                    heldKeys = 0L;
                    // Set to 89 so the increment below makes 90 and the next frame takes the
                    // teardown branch.
                    gameVars[22] = 89;
                }

                gameVars[22]++;
            }
            else
            {
              clearFlags();
              // Back to 0, so the next call reaching this method reruns the setup branch.
              gameVars[7] = 0;
              setState(70);
              System.gc();

              applyItemPalette(0);
              // Picks the base map per gameVars[9] 0..7. Any other value leaves gameVars[10]
              // unchanged here.
              switch (gameVars[9])
              {
              case 0:
                  gameVars[10] = 1;
                  break;
              case 1:
                  gameVars[10] = 19;
                  break;
              case 2:
                  gameVars[10] = 31;
                  break;
              case 3:
                  gameVars[10] = 49;
                  break;
              case 4:
                  gameVars[10] = 58;
                  break;
              case 5:
                  gameVars[10] = 73;
                  break;
              case 6:
                  gameVars[10] = 88;
                  break;
              case 7:
                  gameVars[10] = 100;
              }

              // Offset added to the base, e.g. gameVars[9] 2 and cursorX 1 load map 32.
              gameVars[10] += cursorX;

              loadMap(gameVars[10]);
              initObjects();
              gameVars[49] = 0;

              System.out.println("Img[3]に:" + imageIndex + "の画像を");
              loadImageRetry(3, imageIndex);
              System.gc();

              // Keeps only the low byte of startPosition[0], giving 0..255.
              entities[0][5] = (short)(startPosition[0] & 0xFF);

              stopSounds();

              setRandomSeed(lastTime);
            }
        }

        // Setup frames return early, so this check is skipped on them. A nonzero exitCode is never
        // overwritten here.
        if ((getKeyState(keyUp) != 0) && (exitCode == 0))
        {
            exitCode = 3;
        }
    }


    /**
     * Called once per frame for the pause screens. gameVars[4] 180 is the options menu, and any
     * other value the item select screen. gameVars[7] tracks the screen: 0 rebuilds on entry, 1
     * means built, 2 runs the health refill and 4 the full refill. The static layer is drawn to
     * buffers[0] only on rebuild, while cursors, counters and text go to graphics on every call.
     */
    private void updatePauseMenu() {
        // Rebuild the screen on entry, or while a refill animation is running
        if (gameVars[7] == 0 || refillRedraw != 0) {

            // Screen setup on entry
            if (gameVars[7] == 0) {
                switch (gameVars[4]) {
                    case 180:
                        // Options menu
                        stopSounds();
                        // When gameVars[5] is 170, the map and position saved earlier are left as
                        // they were. A later return then goes to that earlier map and position.
                        if (gameVars[5] != 170) {
                            // Save current map state
                            gameVars[59] = gameVars[10];  // previous map
                            gameVars[74] = gameVars[55];  // previous x coordinate
                            gameVars[75] = gameVars[56];  // previous y coordinate
                        }
                        // Switch to the menu map (201)
                        gameVars[10] = 201;
                        gameVars[55] = 0;  // reset x coordinate
                        gameVars[56] = 0;  // reset y coordinate
                        loadMap(gameVars[10]);
                        // Show switch/return options
                        setTitles("切换", "返回"); // "Switch", "Return"
                        gameVars[23] = 0;  // reset selection cursor
                        break;
                    default:
                        // Item select screen
                        gameVars[22] = gameVars[24];  // save selected item
                        gameVars[74] = gameVars[55];  // previous x coordinate
                        gameVars[75] = gameVars[56];  // previous y coordinate
                        gameVars[59] = gameVars[10];  // previous map
                        // Item select map (203)
                        gameVars[10] = 203;
                        gameVars[55] = 0;  // reset x coordinate
                        gameVars[56] = 0;  // reset y coordinate
                        loadMap(gameVars[10]);
                        renderMap();
                        // Soft key labels
                        setTitles(texts[152], texts[21]);
                        gameVars[72] = 0;  // reset description scroll
                }
            }

            // Item select screen
            if (gameVars[4] != 180) {
                if (refillRedraw == 0) {
                    long startTime = System.currentTimeMillis(); // timing start for debugging

                    try {
                        // Recolor the palette of the item image
                        pngStream.reset();
                        imageData[44] = -1;
                        imageData[45] = -1;
                        imageData[46] = -1;
                        imageData[62] = -68;
                        imageData[63] = -68;
                        imageData[64] = -68;
                        imageData[83] = -68;
                        imageData[84] = -68;
                        imageData[85] = -68;
                        imageData[50] = 117;
                        imageData[51] = 117;
                        imageData[52] = 117;
                        imageData[74] = 117;
                        imageData[75] = 117;
                        imageData[76] = 117;
                        imageData[59] = -68;
                        imageData[60] = -68;
                        imageData[61] = -68;
                        imageData[80] = 117;
                        imageData[81] = 117;
                        imageData[82] = 117;

                        // Rebuild the patched chunk and the image
                        pngStream.write(imageData, 37, 62);
                        // The 62 bytes from offset 37 span every patched index (44 to 85). They
                        // are passed with 58, and the first 62 bytes of the result overwrite the
                        // same range. If this or createImage throws, the catch leaves images[2] as
                        // it was while imageData keeps the new bytes.
                        crcChunk = crcCalculator.appendCrc(pngStream.toByteArray(), 58);
                        System.arraycopy(crcChunk, 0, imageData, 37, 62);
                        images[2] = Image.createImage(imageData, 0, imageData.length);
                        System.gc();  // hint garbage collection
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Draw collected items UI
                    drawPattern(buffers[0], 2, 16, 16, 32, 28, 113);  // item 1
                    if (gameVars[201] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 144, 28, 114);  // item 2
                    }
                    if (gameVars[202] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 32, 44, 115);   // item 3
                    }
                    if (gameVars[203] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 144, 44, 116);  // item 4
                    }
                    if (gameVars[204] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 32, 60, 117);   // item 5
                    }
                    if (gameVars[205] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 144, 60, 118);  // item 6
                    }
                    if (gameVars[206] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 32, 76, 119);   // item 7
                    }
                    if (gameVars[207] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 144, 76, 120);  // item 8
                    }
                    if (gameVars[208] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 32, 92, 121);   // item 9
                    }
                    if (gameVars[209] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 144, 92, 122);  // item 10
                    }
                    if (gameVars[210] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 32, 108, 124);  // item 11
                    }
                    if (gameVars[211] != 0) {
                        drawPattern(buffers[0], 2, 16, 16, 144, 108, 123); // item 12
                    }

                    // Eight parts shown at y=132
                    if (gameVars[223] != 0 && gameVars[224] != 0 && gameVars[225] != 0 &&
                            gameVars[226] != 0 && gameVars[227] != 0 && gameVars[228] != 0 &&
                            gameVars[229] != 0 && gameVars[230] != 0) {
                        // All eight parts collected
                        drawPattern(buffers[0], 2, 16, 16, 80, 132, 125);  // x=80, y=132
                        drawGlyphs(buffers[0], 104, 132, texts[181]);

                        // Draw item power bar (yellow gauge)
                        setGraphicsColor(buffers[0], 0, 0, 0);          // black
                        setClipRect(buffers[0], 0, 0, 240, 240);
                        setGraphicsColor(buffers[0], 255, 255, 0);      // yellow fill
                        // (v + 3) / 4 rounds up, so any nonzero energy shows at least one segment.
                        // 80 gives 20 segments at a 3 px pitch, 1 gives 1, and 0 gives none.
                        for (int i = 0; i < (gameVars[262] + 3) / 4; i++) {
                            fillRectangle(buffers[0], 105 + i * 3, 141, 2, 6);
                        }

                        // Recolor the palette of the item image
                        try {
                            pngStream.reset();
                            imageData[44] = -2;
                            imageData[45] = -25;
                            imageData[46] = -93;
                            imageData[62] = 0;
                            imageData[63] = -22;
                            imageData[64] = -38;
                            imageData[83] = 0;
                            imageData[84] = 115;
                            imageData[85] = -18;
                            imageData[50] = -1;
                            imageData[51] = -102;
                            imageData[52] = 59;
                            imageData[74] = -118;
                            imageData[75] = 114;
                            imageData[76] = 0;
                            imageData[59] = 6;
                            imageData[60] = -22;
                            imageData[61] = -38;
                            imageData[80] = 6;
                            imageData[81] = 115;
                            imageData[82] = -18;
                            pngStream.write(imageData, 37, 62);
                            crcChunk = crcCalculator.appendCrc(pngStream.toByteArray(), 58);
                            System.arraycopy(crcChunk, 0, imageData, 37, 62);
                            images[2] = Image.createImage(imageData, 0, imageData.length);
                            System.gc();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Draw the 8 part slots
                        drawPattern(buffers[0], 2, 16, 16, 64, 132, 126);   // part 1
                        drawPattern(buffers[0], 2, 16, 16, 80, 132, 127);   // part 2
                        drawPattern(buffers[0], 2, 16, 16, 96, 132, 128);   // part 3
                        drawPattern(buffers[0], 2, 16, 16, 112, 132, 129);  // part 4
                        drawPattern(buffers[0], 2, 16, 16, 128, 132, 130);  // part 5
                        drawPattern(buffers[0], 2, 16, 16, 144, 132, 131);  // part 6
                        drawPattern(buffers[0], 2, 16, 16, 160, 132, 132);  // part 7
                        drawPattern(buffers[0], 2, 16, 16, 176, 132, 133);  // part 8

                        // Recolor the palette of the item image
                        try {
                            pngStream.reset();
                            imageData[44] = -2;
                            imageData[45] = -25;
                            imageData[46] = -93;
                            imageData[62] = 0;
                            imageData[63] = -22;
                            imageData[64] = -38;
                            imageData[83] = 0;
                            imageData[84] = 115;
                            imageData[85] = -18;
                            imageData[50] = -1;
                            imageData[51] = -102;
                            imageData[52] = 59;
                            imageData[74] = -118;
                            imageData[75] = 114;
                            imageData[76] = 0;
                            imageData[59] = 6;
                            imageData[60] = -22;
                            imageData[61] = -38;
                            imageData[80] = 6;
                            imageData[81] = 115;
                            imageData[82] = -18;
                            pngStream.write(imageData, 37, 62);
                            crcChunk = crcCalculator.appendCrc(pngStream.toByteArray(), 58);
                            System.arraycopy(crcChunk, 0, imageData, 37, 62);
                            images[2] = Image.createImage(imageData, 0, imageData.length);
                            System.gc();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Redraw collected parts with the recolored image
                        if (gameVars[223] != 0) {
                            drawPattern(buffers[0], 2, 16, 16, 64, 132, 126);
                        }
                        if (gameVars[224] != 0) {
                            drawPattern(buffers[0], 2, 16, 16, 80, 132, 127);
                        }
                        if (gameVars[225] != 0) {
                            drawPattern(buffers[0], 2, 16, 16, 96, 132, 128);
                        }
                        if (gameVars[226] != 0) {
                            drawPattern(buffers[0], 2, 16, 16, 112, 132, 129);
                        }
                        if (gameVars[227] != 0) {
                            drawPattern(buffers[0], 2, 16, 16, 128, 132, 130);
                        }
                        if (gameVars[228] != 0) {
                            drawPattern(buffers[0], 2, 16, 16, 144, 132, 131);
                        }
                        if (gameVars[229] != 0) {
                            drawPattern(buffers[0], 2, 16, 16, 160, 132, 132);
                        }
                        if (gameVars[230] != 0) {
                            drawPattern(buffers[0], 2, 16, 16, 176, 132, 133);
                        }
                    }

                    // Timing end for debugging
                    long endTime = System.currentTimeMillis();
                    System.out.println("chk色変え1:" + (endTime - startTime));

                    startTime = System.currentTimeMillis();
                    applyItemPalette(0);
                    endTime = System.currentTimeMillis();
                    System.out.println("chk色変え2:" + (endTime - startTime));
                }

                // Icons of items 13 and 14
                drawPattern(buffers[0], 2, 16, 16, 32, 208, 108);
                drawPattern(buffers[0], 2, 16, 16, 96, 208, 109);

                if (gameVars[30] != 1) {
                    drawPattern(buffers[0], 2, 8, 8, 216, 216, 948);
                } else {
                    // Two-digit display of gameVars[8]
                    String numberStr = "" + gameVars[8];

                    // Values below 10 get a leading "0" at x=212 and the digit at 220. Values of
                    // 10 and up go through drawGlyphsAt at 212.
                    if (gameVars[8] > 9) {
                        // Two-digit number
                        drawGlyphsAt(buffers[0], 212, 212, numberStr);
                    } else {
                        // Single-digit number
                        drawGlyphs(buffers[0], 212, 212, "0");
                        drawGlyphs(buffers[0], 220, 212, numberStr);
                    }
                }

                drawPattern(buffers[0], 2, 16, 16, 192, 208, 112);

                // Draw player stats
                System.out.println((gameVars[30]));  // debug print
                setClipRect(buffers[0], 0, 0, 240, 240);
                drawGlyphs(buffers[0], 56, 28, texts[169]); // health label

                setClipRect(buffers[0], 0, 0, 240, 240);
                setGraphicsColor(buffers[0], 255, 231, 165); // health bar color
                int power = 0;

                // Draw the health bar, then the energy bars of the owned items
                while (true) {
                    if (power >= entities[0][34]) {
                        // Item 2 owned
                        if (gameVars[201] != 0) {
                            drawGlyphs(buffers[0], 168, 28, texts[170]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 150, 0, 0); // dark red

                            for (int i = 0; i < (gameVars[251] + 3) / 4; i++) {
                                fillRectangle(buffers[0], 169 + i * 3, 37, 2, 6);
                            }
                        }

                        // Item 3 owned
                        if (gameVars[202] != 0) {
                            drawGlyphs(buffers[0], 56, 44, texts[171]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 0, 0, 255); // blue

                            for (int i = 0; i < (gameVars[252] + 3) / 4; i++) {
                                fillRectangle(buffers[0], 57 + i * 3, 53, 2, 6);
                            }
                        }

                        // Item 4 owned
                        if (gameVars[203] != 0) {
                            drawGlyphs(buffers[0], 168, 44, texts[172]);
                            setClipRect(buffers[0], 0, 0, 240, 240);

                            // Set to pink
                            setGraphicsColor(buffers[0], 255, 0, 128);

                            // v / 4 rounds down here and in the next three gauges. 3 shows no
                            // segment, and 80 still shows 20.
                            for (int i = 0; i < gameVars[253] / 4; i++) {
                                fillRectangle(buffers[0], 169 + i * 3, 53, 2, 6);
                            }
                        }

                        // Item 5 owned
                        if (gameVars[204] != 0) {
                            drawGlyphs(buffers[0], 56, 60, texts[173]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 0, 255, 0); // green

                            for (int i = 0; i < gameVars[254] / 4; i++) {
                                fillRectangle(buffers[0], 57 + i * 3, 69, 2, 6);
                            }
                        }

                        // Item 6 owned
                        if (gameVars[205] != 0) {
                            drawGlyphs(buffers[0], 168, 60, texts[174]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 255, 128, 0); // orange

                            for (int i = 0; i < gameVars[255] / 4; i++) {
                                fillRectangle(buffers[0], 169 + i * 3, 69, 2, 6);
                            }
                        }

                        // Item 7 owned
                        if (gameVars[206] != 0) {
                            drawGlyphs(buffers[0], 56, 76, texts[175]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 0, 200, 255); // cyan

                            for (int i = 0; i < gameVars[256] / 4; i++) {
                                fillRectangle(buffers[0], 57 + i * 3, 85, 2, 6);
                            }
                        }

                        // Item 8 owned
                        if (gameVars[207] != 0) {
                            drawGlyphs(buffers[0], 168, 76, texts[176]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 148, 121, 0); // gold

                            for (int i = 0; i < (gameVars[257] + 3) / 4; i++) {
                                fillRectangle(buffers[0], 169 + i * 3, 85, 2, 6);
                            }
                        }

                        // Item 9 owned
                        if (gameVars[208] != 0) {
                            drawGlyphs(buffers[0], 56, 92, texts[177]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 136, 62, 234); // purple

                            for (int i = 0; i < (gameVars[258] + 3) / 4; i++) {
                                fillRectangle(buffers[0], 57 + i * 3, 101, 2, 6);
                            }
                        }

                        // Item 10 owned
                        if (gameVars[209] != 0) {
                            drawGlyphs(buffers[0], 168, 92, texts[178]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 255, 0, 0); // red

                            for (int i = 0; i < (gameVars[259] + 3) / 4; i++) {
                                fillRectangle(buffers[0], 169 + i * 3, 101, 2, 6);
                            }
                        }

                        // Item 11 owned
                        if (gameVars[210] != 0) {
                            drawGlyphs(buffers[0], 56, 108, texts[179]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 171, 171, 171); // gray

                            for (int i = 0; i < (gameVars[260] + 3) / 4; i++) {
                                fillRectangle(buffers[0], 57 + i * 3, 117, 2, 6);
                            }
                        }

                        // Item 12 owned
                        if (gameVars[211] != 0) {
                            drawGlyphs(buffers[0], 168, 108, texts[180]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 255, 0, 0); // red

                            for (int i = 0; i < (gameVars[261] + 3) / 4; i++) {
                                fillRectangle(buffers[0], 169 + i * 3, 117, 2, 6);
                            }
                        }

                        // All eight parts collected
                        if (gameVars[223] != 0 && gameVars[224] != 0 && gameVars[225] != 0 &&
                                gameVars[226] != 0 && gameVars[227] != 0 && gameVars[228] != 0 &&
                                gameVars[229] != 0 && gameVars[230] != 0) {
                            drawGlyphs(buffers[0], 104, 132, texts[181]);
                            setClipRect(buffers[0], 0, 0, 240, 240);
                            setGraphicsColor(buffers[0], 255, 255, 0); // yellow

                            for (int i = 0; i < (gameVars[262] + 3) / 4; i++) {
                                fillRectangle(buffers[0], 105 + i * 3, 141, 2, 6);
                            }
                        }

                        drawGlyphs(buffers[0], 72, 8, texts[58]);
                        break;
                    }

                    fillRectangle(buffers[0], 57 + power * 3, 37, 2, 6);
                    power++; // Increment
                }
            } else {
                // Menu screen
                renderMap();
                drawGlyphs(graphics, 34, 20, "====MENU====");

                if (gameVars[6] == 16) {
                    drawCenteredString(buffers[0], 40, texts[5]);

                    int i = 0;
                    // Look for a nonzero entry
                    for (; i < 16; i++) {
                        // texts[190] shows only if any of the 16 unlockedPictures entries is nonzero.
                        if (unlockedPictures[i] != 0) {
                            break;
                        }
                    }

                    if (i != 16) {
                        drawGlyphs(buffers[0], 64, 152, texts[190]);
                    }
                } else {
                    // Option rows start at y=40 and step fontHeight + 2. texts[162] takes row 1,
                    // the red and white entries rows 2 and 3, and texts[159] row 4.
                    int spacing = fontHeight + 2;
                    drawCenteredString(buffers[0], 40, "菜单");

                    if (gameVars[30] == 1) {
                        // Runs only when gameVars[30] is 1. The matching call after the help entry
                        // puts 255, 255, 255 back, so the two must stay paired.
                        patchImage(2, 0, 128, 128, 128);
                    }

                    // Points upload option
                    buffers[0].setColor(16711680);  // red
                    drawStringPlain(buffers[0], 64, 40 + (spacing << 1), "积分上传", 0);

                    // Help option
                    buffers[0].setColor(-1);  // white
                    drawStringPlain(buffers[0], 64, 40 + spacing * 3, "帮助", 0);

                    if (gameVars[30] == 1) {
                        patchImage(2, 0, 255, 255, 255);
                    }

                    drawStringPlain(buffers[0], 64, 40 + (spacing << 2), texts[159], 0);
                }

                drawStringPlain(buffers[0], 64, 40 + fontHeight + 2, texts[162], 0);
            }

            // Mark the screen as drawn unless a refill is running
            if (gameVars[7] != 2 && gameVars[7] != 4) {
                gameVars[7] = 1;
            }

            // Count down the refill redraw
            if (refillRedraw > 0) {
                --refillRedraw;
            }
        }

        setClipRect(graphics, 0, 0, 240, 240);

        // Options menu
        if (gameVars[4] == 180) {
            setClipRect(graphics, 0, 0, 240, 240);
            drawImageAt(graphics, backgrounds[0], -8, 0);

            graphics.setColor(-1);  // white

            int offset;
            switch (gameVars[31]) {
                case 0:
                    // Sound off
                    drawStringPlain(graphics, 152, 64, "关", 0);
                    break;
                case 1:
                    // Sound on
                    drawStringPlain(graphics, 152, 64, "开", 0);
                    break;
                default:
                    break;
            }

            // Leave the menu
            if (getKeyState(61) == 1) {
                gameVars[23] = 0;  // Reset selection
                gameVars[10] = gameVars[59];  // Previous map
                loadMap(gameVars[10]);

                // When gameVars[6] is 16 there is no resetVars and no soft key change. gameVars[7]
                // = 0 makes the next entry rebuild the screen.
                if (gameVars[6] != 16) {
                    resetVars();

                    // Maps 81 to 84 get no right label
                    if (gameVars[10] >= 81 && gameVars[10] <= 84) {
                        setTitles(texts[149], "");
                    } else {
                        setTitles(texts[149], texts[150]);
                    }
                } else {
                    gameVars[7] = 0;
                }

                // Restore position
                gameVars[55] = gameVars[74];
                gameVars[56] = gameVars[75];

                // Restore map data
                for (offset = 0; offset < 6000; offset++) {
                    mapData[offset] = mapBackup[offset];
                }

                renderMap();
                setState(gameVars[6]);
                return;
            }

            if (gameVars[6] != 16) {
                int baseY = 45 + fontHeight + 2;
                int spacing = fontHeight + 2;

                // Draw selection cursor
                switch (gameVars[23]) {
                    case 0:
                        drawPattern(graphics, 2, 8, 8, 44, baseY, 998);
                        break;
                    case 1:
                        drawPattern(graphics, 2, 8, 8, 44, baseY + spacing, 998);
                        break;
                    case 2:
                        drawPattern(graphics, 2, 8, 8, 44, baseY + (spacing << 1), 998);
                        break;
                    case 3:
                        drawPattern(graphics, 2, 8, 8, 44, baseY + spacing * 3, 998);
                        break;
                    case 4:
                        drawPattern(graphics, 2, 8, 8, 44, baseY + (spacing << 2), 998);
                        break;
                    default:
                        break;
                }

                if (getKeyState(Canvas.UP) == 1) {
                    // Up key, previous selection
                    gameVars[23] = --gameVars[23] < 0 ? 3 : gameVars[23];
                } else if (getKeyState(Canvas.DOWN) == 1) {
                    // Down key, next selection
                    gameVars[23] = ++gameVars[23] > 3 ? 0 : gameVars[23];
                } else if (getKeyState(Canvas.FIRE) == 1 || getKeyState(60) == 1) {
                    // Fire key or confirm
                    switch (gameVars[23]) {
                        case 0:
                            // Toggle sound
                            gameVars[31]++;
                            if (gameVars[31] > 1) {
                                gameVars[31] = 0;
                            }

                            if (gameVars[31] == 0) {
                                stopSounds();
                            }

                            saveRecord(28, gameVars[31]);
                            playSound(26, 1);
                            break;
                        case 1:
                            // Send score
                            if (!NetworkPromptScreen.active) {
                                if (!randomScore) {
                                    promptScreen.setPoints(gameVars[92]);
                                } else {
                                    Random rand = new Random();
                                    // nextInt() % 10000 lies in -9999..9999, so after adding 300
                                    // and taking abs the value is 0 to 10299.
                                    int adjustedScore = Math.abs(rand.nextInt() % 10000 + 300);
                                    promptScreen.setPoints(adjustedScore);
                                }

                                // Show send dialog
                                promptScreen.setState((byte) 0);
                                promptScreen.setAction((byte) 2);
                                // promptState keeps the screen shown before 606, which here is
                                // 180, the options screen.
                                promptState = gameVars[4];
                                gameVars[4] = 606;  // score send screen
                            } else {
                                if (!randomScore) {
                                    promptScreen.setPoints(gameVars[92]);
                                } else {
                                    Random rand = new Random();
                                    int adjustedScore = Math.abs(rand.nextInt() % 10000 + 300);
                                    promptScreen.setPoints(adjustedScore);
                                }

                                promptScreen.setState((byte) 1);
                                promptState = gameVars[4];
                                gameVars[4] = 606;  // score send screen
                            }
                            break;
                        case 2:
                            // Help
                            gameVars[4] = 602;
                            break;
                        case 3:
                            gameVars[4] = 603;
                            break;
                        case 4:
                            gameVars[4] = 604;
                            break;
                    }
                }

                if (gameVars[23] == 0) {
                    setTitles("切换", "返回");
                } else {
                    setTitles("确定", "返回");
                }

                return;
            }

            // Options when gameVars[6] is 16
            if (getKeyState(Canvas.LEFT) == 1 || getKeyState(Canvas.RIGHT) == 1 || getKeyState(Canvas.FIRE) == 1 || getKeyState(60) == 1) {
                if (gameVars[23] == 0) {
                    // Toggle sound
                    if (getKeyState(Canvas.LEFT) == 1) {
                        gameVars[31]--;
                        if (gameVars[31] < 0) {
                            gameVars[31] = 1;
                        }
                    }

                    if (getKeyState(Canvas.RIGHT) == 1 || getKeyState(Canvas.FIRE) == 1 || getKeyState(60) == 1) {
                        gameVars[31]++;
                        if (gameVars[31] > 1) {
                            gameVars[31] = 0;
                        }
                    }

                    if (gameVars[31] == 0) {
                        stopSounds();
                    }

                    saveRecord(28, gameVars[31]);
                    playSound(26, 1);
                }

                if (gameVars[23] == 1) {
                    gameVars[32]++;
                    if (gameVars[32] == 2) {
                        gameVars[32] = 0;
                    }

                    saveRecord(32, gameVars[32]);
                    playSound(26, 1);
                }

                if (gameVars[23] == 2) {
                    gameVars[80]++;
                    if (gameVars[80] == 2) {
                        gameVars[80] = 0;
                    }

                    saveRecord(112, gameVars[80]);
                    playSound(26, 1);
                }

                if (gameVars[23] == 3) {
                    gameVars[81]++;
                    if (gameVars[81] == 2) {
                        gameVars[81] = 0;
                    }

                    saveRecord(116, gameVars[81]);
                    playSound(26, 1);
                }
            }

            // If fire key is pressed
            if (getKeyState(Canvas.FIRE) == 1) {
                if (gameVars[23] == 4) {
                    setState(170);
                    gameVars[7] = 0;
                    gameVars[23] = 0;  // Reset selection
                    playSound(27, 1);

                    try {
                        Thread.sleep(700L);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }

                if (gameVars[23] == 5) {
                    if (gameVars[6] == 16) {
                        gameVars[7] = 0;
                        setState(400);
                        playSound(27, 1);
                        gameVars[23] = 0;
                        return;
                    }

                    // When gameVars[30] is 1, row 5 does nothing more and falls through to the 200
                    // ms sleep.
                    if (gameVars[30] != 1) {
                        setClipRect(graphics, 0, 0, 240, 240);
                        setState(50);

                        // Pick the state by gameVars[9]
                        if (gameVars[9] >= 8) {
                            setState(51);
                            if (gameVars[9] >= 12) {
                                setState(52);
                            }
                        }

                        gameVars[7] = 0;
                        gameVars[29] = 0;
                        gameVars[66] = 0;
                        gameVars[37] = 4;
                        gameVars[23] = 0;  // Reset selection
                        playSound(27, 1);

                        try {
                            Thread.sleep(700L);
                        } catch (Exception e) {
                        }

                        // Clears the eight entries gameVars[231] to gameVars[238].
                        for (int i = 231; i <= 238; i++) {
                            gameVars[i] = 0;
                        }

                        return;
                    }
                }

                if (gameVars[23] == 6) {
                    // The score in gameVars[92] is recorded before gameVars[30] is cleared.
                    recordHighScore(gameVars[92]);

                    setState(16);
                    gameVars[7] = 0;
                    gameVars[30] = 0;
                    gameVars[23] = 0;
                    playSound(27, 1);

                    try {
                        Thread.sleep(500L);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }

                try {
                    Thread.sleep(200L);
                    return;
                } catch (Exception e) {
                    return;
                }
            }

            return;
        }

        // Item select screen
        setClipRect(graphics, 0, 0, 240, 240);
        drawImageAt(graphics, backgrounds[0], -8, 0);

        // Set clipping region
        setClipRect(graphics, 0, 0, 240, 240);

        // Count of item 13
        if (gameVars[16] > 9) {
            drawGlyphsAt(graphics, 44, 212, "" + gameVars[16]);
        } else {
            drawGlyphs(graphics, 44, 212, "0");
            drawGlyphsAt(graphics, 52, 212, "" + gameVars[16]);
        }

        // Count of item 14
        if (gameVars[35] > 9) {
            drawGlyphsAt(graphics, 112, 212, "" + gameVars[35]);
        } else {
            drawGlyphs(graphics, 108, 212, "0");
            drawGlyphsAt(graphics, 116, 212, "" + gameVars[35]);
        }

        // Description of the selected item, or texts[57] in red for some items on some maps
        if ((gameVars[59] != 80 && gameVars[59] != 101 && gameVars[59] != 109 &&
                gameVars[59] != 151 && gameVars[59] != 163 && gameVars[59] != 191) ||
                (gameVars[24] != 2 && gameVars[24] != 6 && gameVars[24] != 8 &&
                        gameVars[24] != 9 && gameVars[24] != 10 && gameVars[24] != 11)) {
            drawScrollingText(graphics, texts[42 + gameVars[24]]);
        } else {
            // Message with shadow effect
            setClipRect(graphics, 0, 0, 240, 240);
            setGraphicsColor(graphics, 100, 100, 100);  // gray shadow
            drawStringAt(graphics, texts[57], 53, 169);
            setGraphicsColor(graphics, 255, 0, 0);  // red
            drawStringAt(graphics, texts[57], 52, 168);
        }

        // Scroll offset of the description text
        gameVars[72] += 4;
        // The scroll moves 4 per call and restarts once past the description width + 76. Width 100
        // restarts at 180, after 45 calls. The width is taken from texts[42 + slot], slots 0 to 14
        // mapping to texts[42] to texts[56], even while texts[57] is shown.
        if (gameVars[72] > font.stringWidth(texts[42 + gameVars[24]]) + 64 + 12) {
            gameVars[72] = 0;
        }

        // Draw item selection cursor
        if (gameVars[24] == 0) {
            drawPattern(graphics, 2, 16, 16, 24, 28, 113);
            drawPattern(graphics, 2, 8, 8, 16, 32, 998);
        }

        if (gameVars[24] == 1) {
            drawPattern(graphics, 2, 16, 16, 136, 28, 114);
            drawPattern(graphics, 2, 8, 8, 128, 32, 998);
        }

        if (gameVars[24] == 2) {
            drawPattern(graphics, 2, 16, 16, 24, 44, 115);
            drawPattern(graphics, 2, 8, 8, 16, 48, 998);
        }

        if (gameVars[24] == 3) {
            drawPattern(graphics, 2, 16, 16, 136, 44, 116);
            drawPattern(graphics, 2, 8, 8, 128, 48, 998);
        }

        if (gameVars[24] == 4) {
            drawPattern(graphics, 2, 16, 16, 24, 60, 117);
            drawPattern(graphics, 2, 8, 8, 16, 64, 998);
        }

        if (gameVars[24] == 5) {
            drawPattern(graphics, 2, 16, 16, 136, 60, 118);
            drawPattern(graphics, 2, 8, 8, 128, 64, 998);
        }

        if (gameVars[24] == 6) {
            drawPattern(graphics, 2, 16, 16, 24, 76, 119);
            drawPattern(graphics, 2, 8, 8, 16, 80, 998);
        }

        if (gameVars[24] == 7) {
            drawPattern(graphics, 2, 16, 16, 136, 76, 120);
            drawPattern(graphics, 2, 8, 8, 128, 80, 998);
        }

        if (gameVars[24] == 8) {
            drawPattern(graphics, 2, 16, 16, 24, 92, 121);
            drawPattern(graphics, 2, 8, 8, 16, 96, 998);
        }

        if (gameVars[24] == 9) {
            drawPattern(graphics, 2, 16, 16, 136, 92, 122);
            drawPattern(graphics, 2, 8, 8, 128, 96, 998);
        }

        if (gameVars[24] == 10) {
            drawPattern(graphics, 2, 16, 16, 24, 108, 124);
            drawPattern(graphics, 2, 8, 8, 16, 112, 998);
        }

        if (gameVars[24] == 11) {
            drawPattern(graphics, 2, 16, 16, 136, 108, 123);
            drawPattern(graphics, 2, 8, 8, 128, 112, 998);
        }

        if (gameVars[24] == 12) {
            drawPattern(graphics, 2, 16, 16, 72, 132, 125);
            drawPattern(graphics, 2, 8, 8, 64, 136, 998);
        }

        if (gameVars[24] == 13) {
            drawPattern(graphics, 2, 16, 16, 24, 208, 108);
            drawPattern(graphics, 2, 8, 8, 16, 212, 998);
        }

        if (gameVars[24] == 14) {
            drawPattern(graphics, 2, 16, 16, 88, 208, 109);
            drawPattern(graphics, 2, 8, 8, 80, 212, 998);
        }

        // Preview of the selected item
        setTransform(2);
        setClipRect(graphics, 0, 0, 240, 240);

        // Slots 9 and 11 draw fixed regions of images[2] directly instead of frame 0.
        if (gameVars[24] == 9) {
            drawImageRegion(graphics, images[2], 144, 204, 96, 64, 32, 24);
        } else if (gameVars[24] == 11) {
            drawImageRegion(graphics, images[2], 144, 212, 160, 64, 32, 16);
        } else {
            drawPattern(graphics, 2, 32, 32, 144, 204, 0);
        }

        setTransform(0);

        // Health refill animation
        if (gameVars[7] == 2) {
            // Health refill adds 1 per call up to 20, so from 12 it takes eight calls. Input is
            // skipped until it finishes.
            if (entities[0][34] < 20) {
                entities[0][34]++;
                refillRedraw = 1;
                return;
            }

            // Refill done
            stopPlayback(1);
            refillRedraw = 0;
            gameVars[7] = 1;  // Reset to standard state
        }

        // Full refill animation of health and item energy
        if (gameVars[7] == 4) {
            // Each full refill step raises health by 1 up to 20 and each gauge below 80 by 4. A
            // gauge that is not on a multiple of 4 stops above 80: 70 takes three steps and ends
            // at 82.
            if (entities[0][34] < 20 || gameVars[251] < 80 || gameVars[252] < 80 ||
                    gameVars[253] < 80 || gameVars[254] < 80 || gameVars[255] < 80 ||
                    gameVars[256] < 80 || gameVars[257] < 80 || gameVars[258] < 80 ||
                    gameVars[259] < 80 || gameVars[260] < 80 || gameVars[261] < 80 ||
                    gameVars[262] < 80) {
                if (entities[0][34] < 20) {
                    ++entities[0][34];
                }

                // Update power gauge
                for (int i = 1; i < 13; i++) {
                    if (gameVars[i + 250] < 80) {
                        gameVars[i + 250] += 4;  // gradual increase
                    }
                }

                // refillRedraw 1 makes the next call rebuild buffers[0], so the bars show the new
                // values. The return keeps keys from acting until the refill ends.
                refillRedraw = 1;
                return;
            }

            // Refill done
            stopPlayback(1);
            refillRedraw = 0;
            gameVars[7] = 1;  // Reset to standard state
        }

        // Item use handling
        if (getKeyState(Canvas.FIRE) == 1 || getKeyState(keyFire) == 1) {
            // Item 13 refills health
            if (gameVars[24] == 13) {
                // Item 13 is spent only when one is held and health is below 20. State 2 then runs
                // the refill above.
                if (gameVars[16] > 0 && entities[0][34] != 20) {
                    playSound(32, 1);
                    --gameVars[16];
                    gameVars[7] = 2;  // Set item use state
                    return;
                }
                return;
            }

            // Item 14
            if (gameVars[24] == 14) {
                if (gameVars[35] > 0) {
                    // Refill if anything is below full, otherwise hit the entities on screen
                    boolean needsRefill = false;

                    // Check all energy slots
                    for (int i = 1; i < 13; i++) {
                        if (gameVars[i + 250] != 80) {
                            needsRefill = true;
                        }

                        if (entities[0][34] != 20) {
                            needsRefill = true;
                        }
                    }

                    if (!needsRefill) {
                        playSound(33, 1);

                        // Walk the entity list
                        int i = gameVars[86];
                        // Follows the entity list from gameVars[86] through entities[i][50] and
                        // stops only on reaching gameVars[87], so that index must lie on the chain
                        // from the start. Each pass reads fields 1, 5, 32, 34 and 50 of the
                        // current entry.
                        while (true) {
                            // Active entities within the screen
                            if (entities[i][1] != 0 && entities[i][34] != 0 && entities[i][32] != 0
                                    && entities[i][5] > gameVars[74] && entities[i][5] < gameVars[74] + 256) {
                                entities[i][34] = 0;
                                switchScript(i, 32);
                                gameVars[92] += 500;  // Add score
                            }

                            // Check for end
                            if (i == gameVars[87]) {
                                break;
                            }

                            i = entities[i][50];
                        }
                    } else {
                        gameVars[7] = 4;
                        playSound(32, 1);
                    }

                    // One unit of item 14 is spent whether it refilled or hit entities.
                    --gameVars[35];
                    return;
                }

                return;
            }

            // Select the item and return to the game
            if ((gameVars[59] != 80 && gameVars[59] != 101 && gameVars[59] != 109 &&
                    gameVars[59] != 151 && gameVars[59] != 163 && gameVars[59] != 191) ||
                    (gameVars[24] != 2 && gameVars[24] != 6 && gameVars[24] != 8 &&
                            gameVars[24] != 9 && gameVars[24] != 10 && gameVars[24] != 11)) {
                setTitles(texts[149], texts[150]);
                // gameVars[23] takes the slot, and applyItemPalette recolours the sprite before the saved map
                // comes back.
                gameVars[23] = gameVars[24];  // Save selected item

                // Garbage collection
                System.gc();
                applyItemPalette(gameVars[23]);

                gameVars[22] = 0;
                gameVars[10] = gameVars[59];  // Previous map
                loadMap(gameVars[10]);

                // Restore position
                gameVars[55] = gameVars[74];
                gameVars[56] = gameVars[75];

                // Restore map data
                for (int x = 0; x < 6000; x++) {
                    mapData[x] = mapBackup[x];
                }

                renderMap();
                setState(gameVars[5]);
                playSound(27, 1);

                try {
                    Thread.sleep(200L);
                    return;
                } catch (Exception e) {
                    return;
                }
            }

            return;
        }

        // Menu return
        if (getKeyState(60) == 1) {
            setTitles(texts[149], texts[150]);
            setState(gameVars[5]);
            gameVars[24] = 0;  // Reset item selection
            gameVars[22] = 0;  // Reset saved selection
            applyItemPalette(0);
            gameVars[10] = gameVars[59];
            loadMap(gameVars[10]);

            // Restore position
            gameVars[55] = gameVars[74];
            gameVars[56] = gameVars[75];

            // Restore map data
            for (int x = 0; x < 6000; x++) {
                mapData[x] = mapBackup[x];
            }

            renderMap();
            return;
        }

        // Cancel: return with the previous selection
        if (getKeyState(keyWeapon) == 1 || getKeyState(61) == 1 ||
                (getKeyState(keyJump) == 1 && keyJump != keyUp)) {
            setTitles(texts[149], texts[150]);
            setState(gameVars[5]);

            gameVars[10] = gameVars[59];
            loadMap(gameVars[10]);

            // Restore position
            gameVars[55] = gameVars[74];
            gameVars[56] = gameVars[75];

            // Restore map data
            for (int x = 0; x < 6000; x++) {
                mapData[x] = mapBackup[x];
            }

            renderMap();

            // Cancel restores the slot saved on entry and reloads its image.
            gameVars[24] = gameVars[22];  // Restore item selection
            gameVars[22] = 0;
            applyItemPalette(gameVars[24]);
            return;
        }

        // Up key
        if (getKeyState(keyUp) == 1 || getKeyState(keyUpAlt) == 1) {
            gameVars[18] = 1;  // Set selection state flag

            // Move one row up
            if (gameVars[24] == 14) {
                // Moving up a row steps back 2 within a column. 14 goes up 3 to 11 and 13 up 1 to
                // 12. From 0 the result -2 wraps to 13, and from 1 the result -1 wraps to 14.
                gameVars[24] -= 3;
            } else if (gameVars[24] == 13) {
                gameVars[24]--;
            } else {
                gameVars[24] -= 2;  // 2 up the item list
            }

            // Wrap around
            if (gameVars[24] == -2) {
                gameVars[24] = 13;
            }

            if (gameVars[24] == -1) {
                gameVars[24] = 14;
            }

            // Check if holding item
            // A slot is owned when gameVars[200 + slot] is nonzero. Slots 0 and 14 serve as
            // fallbacks for the searches whether or not their entry is set.
            if (gameVars[gameVars[24] + 200] == 0) {
                // Search upwards for an owned item
                int i = gameVars[24];
                // The search climbs the same column by 2 until it finds an owned slot. Even slots
                // stop at 0, while odd ones run to -1 and end on 14. From 5 with slots 3 and 1
                // unowned, it tries 3, then 1, reaches -1 and ends on 14.
                while (i >= 0) {
                    if (gameVars[i + 200] != 0 || i == 0) {
                        // Update selection position
                        gameVars[24] = i;
                        break;
                    }

                    i -= 2;
                }

                if (i == 0) {
                    gameVars[24] = 0;
                }

                if (i == -1) {
                    gameVars[24] = 14;
                }
            }

            gameVars[72] = 0;  // Reset the description scroll
            playSound(26, 1);
        }

        // Down key
        if (getKeyState(keyDown) == 1 || getKeyState(keyDownAlt) == 1) {
            gameVars[18] = 1;  // Set selection state flag

            // Move one row down
            if (gameVars[24] == 11) {
                // 11 goes down 3 to 14 and 12 down 1 to 13. 13 + 2 = 15 wraps to 0, and 14 + 2 =
                // 16 wraps to 1.
                gameVars[24] += 3;
            } else if (gameVars[24] == 12) {
                gameVars[24]++;
            } else {
                gameVars[24] += 2;  // 2 down the item list
            }

            // Wrap around
            if (gameVars[24] == 15) {
                gameVars[24] = 0;
            }

            if (gameVars[24] == 16) {
                gameVars[24] = 1;
            }

            // Check if holding item
            int idx = gameVars[24];
            if (gameVars[idx + 200] == 0) {
                // Search downwards for an owned item
                while (idx < 16) {
                    // Items 12 and 13 swap places in the search
                    if (idx == 12) {
                        idx = 13;
                    } else if (idx == 13) {
                        idx = 12;
                    }

                    if (gameVars[idx + 200] != 0 || idx == 0 || idx == 14) {
                        // Update selection position
                        gameVars[24] = idx;
                        break;
                    }

                    idx += 2;
                }

                // An even start that finds nothing ends at 15 and falls back to slot 0.
                if (idx >= 15) {
                    gameVars[24] = 0;
                }

                System.out.println("loop:" + idx);
            }

            gameVars[72] = 0;  // Reset the description scroll
            playSound(26, 1);
        }

        // Left key
        if (getKeyState(keyLeft) == 1) {
            gameVars[18] = 1;  // Set selection state flag

            --gameVars[24];

            // Wrap around
            if (gameVars[24] == -1) {
                gameVars[24] = 14;
            }

            // Search backwards for an owned item
            int idx = gameVars[24];
            if (gameVars[idx + 200] == 0) {
                System.out.println("持っていないから持ってる场所まで探す:" + gameVars[24]);

                // Slot 0 always stops the search, so the index never goes below 0.
                while (idx >= 0) {
                    // Check if holding item
                    if (gameVars[idx + 200] != 0 || idx == 0 || idx == 14) {
                        // Update selection position
                        System.out.println("変更:" + gameVars[24]);
                        gameVars[24] = idx;
                        break;
                    }

                    --idx;
                }
            }

            gameVars[72] = 0;  // Reset the description scroll
            playSound(26, 1);
        }

        // Right key
        if (getKeyState(keyRight) == 1) {
            gameVars[18] = 1;  // Set selection state flag

            ++gameVars[24];

            // Wrap around
            if (gameVars[24] == 15) {
                gameVars[24] = 0;
            }

            // Search forwards for an owned item
            int idx = gameVars[24];
            if (gameVars[idx + 200] == 0) {
                System.out.println("持っていないから持ってる场所まで探す:" + gameVars[24]);

                // Slot 14 always stops the search, so it ends by 14 at the latest.
                while (idx < 15) {
                    // Check if holding item
                    if (gameVars[idx + 200] != 0 || idx == 0 || idx == 14) {
                        // Update selection position
                        System.out.println("変更:" + gameVars[24]);
                        gameVars[24] = idx;
                        break;
                    }

                    ++idx;
                }

                // If item not found, move to 0
                if (idx == 15) {
                    gameVars[24] = 0;
                }
            }

            gameVars[72] = 0;  // Reset the description scroll
            playSound(26, 1);
        }
    }


    /**
     * Runs one frame: room setup and stage end, entity scripts, player input and movement, room
     * exits, drawing, and the menu keys. Several branches return early, which skips the drawing
     * for that frame.
     */
    private void update() {
        int prevDir = gameVars[42];
        int count = 0;
        walking = 0;
        mapChanged = 0;
        entities[0][8] = 0;
        entities[0][9] = 0;
        if (gameVars[90] == 0 && gameVars[91] == 0) {
            gameVars[43] = 0;
        }
        if (actionCooldown != 0) {
            actionCooldown--;
        }
        if (gameVars[81] == 0 && getKeyState(keyFire) == 0 || gameVars[81] != 0 && actionCooldown == 0) {
            gameVars[20] = 0;
        }
        if (gameVars[12] != 0) {
            heldKeys &= 0xfffffffffffffffdL;
            heldKeys &= 0xffffffffffffffbfL;
        }
        // gameVars[7] 0 builds the room once and returns before drawing. The next frame runs with
        // gameVars[7] set to 1.
        if (gameVars[7] == 0) {
            if (gameVars[31] != 0 && entities[0][34] > 0 && gameVars[4] == 70) {
                playStateSound();
            }
            gameVars[55] = 0;
            gameVars[22] = 0;
            renderMap();
            gameVars[62] = 0;
            gameVars[7] = 1;
            gameVars[36] = 0;
            jumpPhase = 0;
            return;
        }
        if (gameVars[7] == 2) {
            if (gameVars[4] == 190) {
                gameVars[64] = 0;
                gameVars[36] = 0;
                gameVars[7] = 0;
            } else if (gameVars[82] != 0) {
                // Only entities from 1 to gameVars[15]-1 are wiped, across all 58 fields. Entity
                // 0, the input-driven one, keeps its state.
                for (int entity = 1; entity < gameVars[15]; entity++) {
                    for (int field = 0; field < 58; field++) {
                        entities[entity][field] = 0;
                    }
                }
                gameVars[27] = 1;
            } else {
                gameVars[7] = 0;
                setState(50);
                if (gameVars[9] < 8) {
                    setState(120);
                }
                // gameVars[200 + stageItems[gameVars[9]]] is set on the first completion only.
                // Indices 6 and 7 also set gameVars[210] and gameVars[211].
                if (gameVars[200 + stageItems[gameVars[9]]] == 0) {
                    gameVars[200 + stageItems[gameVars[9]]] = 1;
                    if (gameVars[9] == 7) {
                        gameVars[211] = 1;
                    }
                    if (gameVars[9] == 6) {
                        gameVars[210] = 1;
                    }
                } else {
                    setState(50);
                }
                if (gameVars[9] >= 8 && gameVars[9] <= 11) {
                    setState(51);
                }
                if (gameVars[9] > 11) {
                    setState(52);
                }
                // Worked numbers: gameVars[9] 9 becomes 10, giving gameVars[37] = 2. 11 becomes
                // 12, giving 0 (the second rule overrides). The first test is always true after
                // the increment.
                if (gameVars[9] >= 8) {
                    gameVars[9]++;
                    if (gameVars[9] > 7) {
                        gameVars[37] = gameVars[9] - 8;
                    }
                    if (gameVars[9] > 11) {
                        gameVars[37] = gameVars[9] - 12;
                    }
                }
                if (gameVars[30] != 1) {
                    saveGameData();
                    saveRecord(16, gameVars[46]);
                    saveRecord(20, gameVars[16]);
                    saveRecord(24, gameVars[35]);
                }
                System.out.println("33");
            }
            gameVars[82] = 0;
            gameVars[7] = 0;
            gameVars[29] = 0;
            gameVars[28] = 0;
            gameVars[85] = 0;
            chargeCount = 0;
            System.gc();
            return;
        }
        if (gameVars[4] == 140 || gameVars[4] == 190) {
            if (gameVars[29] == 0) {
                gameVars[70] = 0;
            }
            gameVars[29]++;
            // The ==16 term means every run reaches the inner test on frame 16. gameVars[9] 11 or
            // 15 and gameVars[82] 1 or 2 are excluded by that inner test on every frame, so they
            // never set gameVars[7] to 2 here.
            if (gameVars[29] >= 80 || gameVars[29] >= 16 && gameVars[9] < 8 || gameVars[29] == 30 && gameVars[9] == 15 || gameVars[29] == 16 || gameVars[82] == 1 || gameVars[82] == 2 || gameVars[9] == 11) {
                if (gameVars[9] != 11 && gameVars[9] != 15 && gameVars[82] != 1 && gameVars[82] != 2) {
                    gameVars[7] = 2;
                    System.out.println("\u30dc\u30b9\u6483\u7834\u72b6\u51b5\u3092\u4e66\u304d\u8fbc\u307f");
                    if (gameVars[30] != 1) {
                        saveRecord(16, gameVars[46]);
                        saveRecord(20, gameVars[16]);
                        saveRecord(24, gameVars[35]);
                        return;
                    } else if (gameVars[30] == 1) {
                        System.out.println("Hiscore");
                        recordHighScore(gameVars[92]);
                    }
                    return;
                }
            }
        }
        if (gameVars[90] == 0 && gameVars[91] == 0) {
            gameVars[21] = 0;
            timestamps[4] = System.currentTimeMillis();
            // walk the linked list of entities
            int cur = gameVars[86];
            while (true) {
                if (entities[cur][1] != 0) {
                    runScript(cur);
                }
                // mapChanged is zeroed at the top of the frame, so only a script run in this
                // walk can stop the rest of the frame here.
                if (mapChanged != 0) {
                    return;
                }
                if (cur == gameVars[87]) {
                    break;
                }
                cur = entities[cur][50];
            }
            timestamps[5] = System.currentTimeMillis();
            // Entities whose field 1 was set to 999 during the walk are cleared only after it
            // finishes. The fixed bound requires at least 255 entity rows.
            for (int index = 0; index < 255; index++) {
                if (entities[index][1] == 999) {
                    entities[index][1] = 0;
                }
            }
            // In room 163, gameVars[146] 1 or 2 moves every active entity except type 79 down or
            // up 4 px per frame.
            if (gameVars[10] == 163) {
                int walker = gameVars[86];
                while (true) {
                    if (entities[walker][1] != 0 && entities[walker][0] != 79) {
                        if (gameVars[146] == 1) {
                            entities[walker][6] += 4;
                        }
                        if (gameVars[146] == 2) {
                            entities[walker][6] -= 4;
                        }
                    }
                    if (walker == gameVars[87]) {
                        break;
                    }
                    walker = entities[walker][50];
                }
            }
            // With room byte 0xf0 or 0xf1, entity 1 losing all health switches to state 140.
            // Entities whose binData record has byte 1 above 0 are then removed. Records are 26
            // bytes, so field 38 = 3 reads byte 79.
            if ((mapData[0] & 0xff) == 0xf0 || (mapData[0] & 0xff) == 0xf1) {
                if (entities[1][34] <= 0 && gameVars[4] != 140) {
                    updateSprite();
                    gameVars[4] = 140;
                    gameVars[29] = 0;
                    for (int index = 1; index < gameVars[15]; index++) {
                        if (binData[entities[index][38] * 26 + 1] > 0) {
                            removeEntity(index);
                        }
                    }
                }
            }
            if (gameVars[4] == 100 || gameVars[4] == 130 || gameVars[4] == 70) {
                gameVars[28]++;
                // gameVars[28] counts frames in states 100, 130 and 70. The delay is 21 frames, or
                // 999 when gameVars[10] is 152.
                if (gameVars[28] > 21 && gameVars[10] != 152 || gameVars[28] > 999 && gameVars[10] == 152) {
                    entities[0][8] = 0;
                    if (gameVars[4] == 100) {
                        if (gameVars[28] == 22 && gameVars[10] != 152 || gameVars[28] == 1000 && gameVars[10] == 152) {
                            playSound(32, 1);
                        }
                        // gameVars[38] rises once per frame from frame 22 to frame 41 inclusive,
                        // so by 20 in total, before state 100 turns into 110.
                        gameVars[38]++;
                        if (gameVars[28] > 40 && gameVars[10] != 152 || gameVars[28] > 1017 && gameVars[10] == 152) {
                            if (gameVars[10] != 152) {
                                setTitles(texts[149], texts[150]);
                            }
                            if (gameVars[4] == 100) {
                                gameVars[4] = 110;
                            }
                            stopPlayback(1);
                        }
                    }
                }
            }
            if (gameVars[69] == 0) {
                if (gameVars[4] != 70 && gameVars[4] != 100 && gameVars[17] == 0 && gameVars[10] != 198 && gameVars[10] != 199) {
                    if (entities[0][36] != 0) {
                        entities[0][36]--;
                    }
                    if (entities[0][36] < 15) {
                        if (gameVars[4] != 100 && entities[0][34] > 0 && gameVars[12] == 0 && (gameVars[10] < 198 || gameVars[10] >= 209 && gameVars[10] <= 212)) {
                            if (gameVars[10] != 81 && gameVars[10] != 82 && gameVars[10] != 83) {
                                // charge level of the default weapon
                                if (gameVars[80] == 1 && getKeyState(keyFire) == 0 && gameVars[24] == 0) {
                                    // Charging adds to chargeCount on two of every three frames.
                                    // chargePhase cycles 0,1,2, and the count only rises when
                                    // chargePhase is not 0. The count stops rising past 20, so it
                                    // tops out at 21, which takes about 32 frames from 0; 6 takes
                                    // 9 frames.
                                    if (chargeCount <= 20) {
                                        if (chargeCount == 6 && ((mapData[0] & 0xff) != 0xf0 || (mapData[0] & 0xff) == 0xf0 && gameVars[38] != 0)) {
                                            playSound(36, 1);
                                        }
                                        if (chargePhase != 0) {
                                            chargeCount++;
                                        }
                                        chargePhase++;
                                        if (chargePhase == 3) {
                                            chargePhase = 0;
                                        }
                                    }
                                } else if (chargeCount != 0) {
                                    if (chargeCount <= 20 && getKeyState(keyFire) != 0) {
                                        if (chargeCount == 6 && ((mapData[0] & 0xff) != 0xf0 || (mapData[0] & 0xff) == 0xf0 && gameVars[38] != 0)) {
                                            playSound(36, 1);
                                        }
                                        if (chargePhase != 0) {
                                            chargeCount++;
                                        }
                                        chargePhase++;
                                        if (chargePhase == 3) {
                                            chargePhase = 0;
                                        }
                                    } else if (chargeCount < 5) {
                                        chargeCount = 0;
                                    }
                                    // On release with at least 5 charge, chargeCount picks the
                                    // shot: 6 to 9 gives 3/4, 10 to 20 gives 8/9, 21 gives 13/14,
                                    // and exactly 5 gives count 0. gameVars[27] is 1 after moving
                                    // right and 0 after moving left; 0 picks the second value of
                                    // each pair.
                                    if (gameVars[80] == 0 && getKeyState(keyFire) == 0 && chargeCount >= 5 && maxShots[gameVars[24]] > gameVars[21]) {
                                        int newEntity = allocEntity(0);
                                        entities[newEntity][7] = 100;
                                        count = 0;
                                        if (gameVars[24] == 0) {
                                            if (chargeCount < 10) {
                                                if (chargeCount > 5) {
                                                    count = 3;
                                                    if (gameVars[27] == 0) {
                                                        count = 4;
                                                    }
                                                }
                                            } else if (chargeCount <= 20) {
                                                count = 8;
                                                if (gameVars[27] == 0) {
                                                    count = 9;
                                                }
                                                playSound(36, 1);
                                            } else if (chargeCount > 20) {
                                                count = 13;
                                                if (gameVars[27] == 0) {
                                                    count = 14;
                                                }
                                                playSound(39, 1);
                                            }
                                            entities[newEntity][5] = entities[gameVars[88]][5];
                                            entities[newEntity][6] = entities[gameVars[88]][6];
                                            chargeCount = 0;
                                        }
                                        // With count 0 the allocated entity is never given a
                                        // script or inserted into the list.
                                        if (count != 0) {
                                            entities[newEntity][0] = 2;
                                            entities[newEntity][1] = count;
                                            gameVars[11] = 5;
                                            gameVars[21]++;
                                            insertSorted(newEntity);
                                            runScript(newEntity);
                                            chargeCount = 0;
                                        }
                                    }
                                }
                                if (getKeyState(keyFire) != 0 && gameVars[20] == 0 && gameVars[11] < 14 && gameVars[4] != 140 && maxShots[gameVars[24]] > gameVars[21] && gameVars[64] == 0 && gameVars[29] == 0 && gameVars[111] == 0) {
                                    int fired = 0;
                                    int anim = 0;
                                    int newEntity = allocEntity(0);
                                    entities[newEntity][0] = 2;
                                    if (gameVars[68] == 0 && (gameVars[24] == 9 && gameVars[259] > 0 || gameVars[24] == 11 && gameVars[261] > 0)) {
                                        entities[newEntity][0] = 1;
                                    }
                                    if (gameVars[24] == 0) {
                                        if (gameVars[80] == 0) {
                                            if (chargeCount < 10) {
                                                anim = 3;
                                                if (gameVars[27] == 0) {
                                                    anim = 4;
                                                }
                                                chargeCount = 2;
                                            } else if (chargeCount <= 20) {
                                                anim = 8;
                                                if (gameVars[27] == 0) {
                                                    anim = 9;
                                                }
                                                chargeCount = 0;
                                            } else if (chargeCount > 20) {
                                                anim = 13;
                                                if (gameVars[27] == 0) {
                                                    anim = 14;
                                                }
                                                chargeCount = 0;
                                            }
                                            fired = 1;
                                            gameVars[11] = 5;
                                        } else {
                                            if (chargeCount < 10) {
                                                anim = 3;
                                                playSound(36, 1);
                                            } else if (chargeCount < 20) {
                                                anim = 8;
                                            } else if (chargeCount >= 20) {
                                                anim = 13;
                                            }
                                            if (gameVars[27] == 0) {
                                                if (chargeCount < 10) {
                                                    anim = 4;
                                                } else if (chargeCount < 20) {
                                                    anim = 9;
                                                } else if (chargeCount >= 20) {
                                                    anim = 14;
                                                }
                                            }
                                            fired = 1;
                                            gameVars[11] = 5;
                                            chargeCount = 0;
                                            if (gameVars[80] == 0) {
                                                heldKeys &= ~(1L << keyFire);
                                            }
                                        }
                                        stopPlayback(1);
                                    }
                                    if (gameVars[24] == 1 && gameVars[251] > 0) {
                                        anim = 18;
                                        if (gameVars[27] == 0) {
                                            anim = 18;
                                        }
                                        gameVars[251] -= 8;
                                        fired = 1;
                                    }
                                    if (gameVars[24] == 2 && gameVars[252] > 0 && climbing == 0 && gameVars[36] == 0 && gameVars[42] == 1) {
                                        anim = 74;
                                        if (gameVars[27] == 0) {
                                            anim = 75;
                                        }
                                        gameVars[252] -= 8;
                                        fired = 1;
                                        gameVars[11] = 5;
                                    }
                                    if (gameVars[24] == 3 && gameVars[253] > 0) {
                                        anim = 33;
                                        if (gameVars[27] == 0) {
                                            anim = 33;
                                        }
                                        gameVars[253] -= 8;
                                        fired = 1;
                                    }
                                    if (gameVars[24] == 4 && gameVars[254] > 0 && actionCooldown == 0) {
                                        anim = 102;
                                        if (gameVars[27] == 0) {
                                            anim = 103;
                                        }
                                        gameVars[254] -= 8;
                                        fired = 1;
                                        gameVars[11] = 5;
                                    }
                                    if (gameVars[24] == 5 && gameVars[255] > 0 && climbing == 0 && gameVars[36] == 0) {
                                        gameVars[64] = 6;
                                    }
                                    if (gameVars[24] == 6 && gameVars[256] > 0) {
                                        anim = 37;
                                        if (gameVars[27] == 0) {
                                            anim = 38;
                                        }
                                        fired = 1;
                                        gameVars[256] -= 4;
                                        gameVars[11] = 5;
                                    }
                                    if (gameVars[24] == 7 && gameVars[257] > 0) {
                                        anim = 88;
                                        if (gameVars[27] == 0) {
                                            anim = 88;
                                        }
                                        gameVars[257] -= 8;
                                        fired = 1;
                                    }
                                    if (gameVars[24] == 8 && gameVars[258] > 0) {
                                        anim = 61;
                                        if (gameVars[27] == 0) {
                                            anim = 62;
                                        }
                                        gameVars[258] -= 8;
                                        fired = 1;
                                        gameVars[11] = 5;
                                    }
                                    if (gameVars[24] == 9) {
                                        if (gameVars[68] == 0 && gameVars[259] > 0) {
                                            anim = 3;
                                            if (gameVars[27] == 0) {
                                                anim = 3;
                                            }
                                            gameVars[68] = newEntity;
                                            gameVars[67] = newEntity;
                                        } else {
                                            anim = 3;
                                            if (gameVars[27] == 0) {
                                                anim = 4;
                                            }
                                            gameVars[11] = 5;
                                        }
                                        fired = 1;
                                    }
                                    if (gameVars[24] == 10 && gameVars[260] > 0) {
                                        anim = 123;
                                        if (gameVars[27] == 0) {
                                            anim = 124;
                                        }
                                        gameVars[260] -= 8;
                                        fired = 1;
                                        gameVars[11] = 5;
                                    }
                                    if (gameVars[24] == 11) {
                                        if (gameVars[68] == 0 && gameVars[261] > 0) {
                                            fuseTimer = 0;
                                            anim = 3;
                                            if (gameVars[27] == 0) {
                                                anim = 3;
                                            }
                                            gameVars[68] = newEntity;
                                        } else {
                                            anim = 3;
                                            if (gameVars[27] == 0) {
                                                anim = 4;
                                            }
                                            gameVars[11] = 5;
                                        }
                                        fired = 1;
                                    }
                                    if (gameVars[24] == 12) {
                                        if (gameVars[106] == 0 && gameVars[262] > 0) {
                                            anim = 132;
                                            gameVars[68] = newEntity;
                                            fired = 1;
                                        } else {
                                            // The fallback shot of weapon 12 needs two free slots
                                            // under the cap, not one.
                                            if (maxShots[gameVars[24]] - 1 > gameVars[21]) {
                                                anim = 3;
                                                if (gameVars[27] == 0) {
                                                    anim = 4;
                                                }
                                                fired = 1;
                                            }
                                            gameVars[11] = 5;
                                        }
                                    }
                                    // Any weapon that set fired gets the cooldown and latch, even
                                    // with anim 0. The ammo slot gameVars[250 + weapon] is clamped
                                    // at 0 because shots subtract 8 (weapon 6: 4) without checking
                                    // the remainder.
                                    if (fired == 1) {
                                        actionCooldown = 2;
                                        if (gameVars[250 + gameVars[24]] < 0) {
                                            gameVars[250 + gameVars[24]] = 0;
                                        }
                                        gameVars[20] = 1;
                                        // anim 0 means no projectile this press (e.g. weapon 5).
                                        // The allocated entity is then left without a script.
                                        if (newEntity == -1 || anim == 0) {
                                            return;
                                        }
                                        entities[newEntity][1] = anim;
                                        entities[newEntity][7] = 192;
                                        entities[newEntity][5] = entities[gameVars[88]][5];
                                        entities[newEntity][6] = entities[gameVars[88]][6];
                                        insertSorted(newEntity);
                                        gameVars[21]++;
                                        runScript(newEntity);
                                    }
                                }
                            } else if (getKeyState(keyFire) != 0 && gameVars[20] == 0 && gameVars[11] < 14 && maxShots[gameVars[24]] > gameVars[21] && gameVars[29] == 0) {
                                int newEntity = allocEntity(0);
                                entities[newEntity][0] = 2;
                                actionCooldown = 2;
                                gameVars[20] = 1;
                                entities[newEntity][1] = 119;
                                entities[newEntity][7] = 100;
                                entities[newEntity][5] = entities[gameVars[88]][5];
                                entities[newEntity][6] = entities[gameVars[88]][6];
                                insertSorted(newEntity);
                                gameVars[11] = 5;
                                gameVars[21]++;
                                runScript(newEntity);
                            }
                            if (gameVars[42] == 0) {
                                // Up only moves the player while y is above 24.
                                if ((getKeyState(keyUp) == 1 || getKeyState(keyUpAlt) == 1 || getKeyState(keyUp) == 2 || getKeyState(keyUpAlt) == 2) && entities[0][6] > 24) {
                                    entities[0][9] -= 4;
                                }
                                if (getKeyState(keyDown) == 1 || getKeyState(keyDownAlt) == 1 || getKeyState(keyDown) == 2 || getKeyState(keyDownAlt) == 2) {
                                    entities[0][9] += 4;
                                }
                            }
                            if (entities[0][36] < 15 && gameVars[177] != 1) {
                                if (climbing == 0) {
                                    if (getKeyState(keyLeft) == 0 && (gameVars[64] == 0 || gameVars[27] != 0) || getKeyState(keyRight) != 0) {
                                        if (getKeyState(keyRight) == 0 && (gameVars[64] == 0 || gameVars[27] != 1) || getKeyState(keyLeft) != 0) {
                                            if (gameVars[11] == 0) {
                                                stepCount = 0;
                                                if (gameVars[36] == 0) {
                                                    playerPose = 0;
                                                }
                                            } else {
                                                playerPose = 4;
                                            }
                                        } else {
                                            gameVars[27] = 1;
                                            if (gameVars[27] != 1 || getKeyState(keyLeft) != 0) {
                                                stepCount = 0;
                                                gameVars[27] = 0;
                                            }
                                            entities[0][8] += 4;
                                            if (gameVars[64] != 0) {
                                                entities[0][8] = 8;
                                            }
                                            walking = 1;
                                        }
                                    } else {
                                        gameVars[27] = 0;
                                        if (gameVars[27] != 0 || getKeyState(keyRight) == 1) {
                                            stepCount = 0;
                                            gameVars[27] = 1;
                                        }
                                        entities[0][8] -= 4;
                                        if (gameVars[64] != 0) {
                                            entities[0][8] = -8;
                                        }
                                        walking = 1;
                                    }
                                } else {
                                    if (getKeyState(keyLeft) != 0) {
                                        gameVars[27] = 0;
                                    }
                                    if (getKeyState(keyRight) != 0) {
                                        gameVars[27] = 1;
                                    }
                                }
                            }
                            // Fields 17 to 20 act as the player box: x offset, y offset, width,
                            // height. With gameVars[42] at -1 the box starts 1 px below y instead
                            // of 24 px above.
                            entities[0][17] = 0;
                            entities[0][18] = -24;
                            entities[0][19] = 16;
                            entities[0][20] = 24;
                            if (gameVars[42] == -1) {
                                entities[0][18] = 1;
                                entities[0][20] = 23;
                            }
                            // tile types 7 to 10 next to the player shift its horizontal speed
                            byte kindA = 0;
                            // A 16-wide box gives (16-1)/16+1 = 1 sample at the left column. The
                            // line after the loop adds the right edge x+15, so both columns are
                            // probed. The last matching tile wins.
                            for (int step = 0; step < (entities[0][19] - 1) / 16 + 1; step++) {
                                byte tile;
                                // Map lookups use the index (y/16 + rowOffset) * gameVars[53] +
                                // x/16 + 1. Example: gameVars[53]=40, x=100, y=64, offset 5 gives
                                // 7*40+6+1 = 287. Tile bytes are masked with 0xff so ids above 127
                                // do not index tileTypes negatively.
                                if ((tile = tileTypes[0xff & mapData[((entities[0][6] + entities[0][18] - 1) / 16 + 5) * gameVars[53] + (entities[0][5] + entities[0][17] + (step << 4)) / 16 + 1]]) == 7 || tile == 8) {
                                    kindA = tile;
                                }
                            }
                            byte tile;
                            if (kindA == 0 && ((tile = tileTypes[0xff & mapData[((entities[0][6] + entities[0][18] - 1) / 16 + 5) * gameVars[53] + (entities[0][5] + entities[0][17] + (entities[0][19]) - 1) / 16 + 1]]) == 7 || tile == 8)) {
                                kindA = tile;
                            }
                            if (kindA == 7 || kindA == 7) {
                                entities[0][8] -= 2;
                            }
                            if (kindA == 8 || kindA == 8) {
                                entities[0][8] += 2;
                            }
                            byte kindB = 0;
                            for (int step = 0; step < (entities[0][19] - 1) / 16 + 1; step++) {
                                byte tile2;
                                if ((tile2 = tileTypes[0xff & mapData[((entities[0][6] + entities[0][18] - 1) / 16 + 6) * gameVars[53] + (entities[0][5] + entities[0][17] + (step << 4)) / 16 + 1]]) == 9 || tile2 == 10) {
                                    kindB = tile2;
                                }
                            }
                            byte tile3;
                            if (kindB == 0 && ((tile3 = tileTypes[0xff & mapData[((entities[0][6] + entities[0][18] - 1) / 16 + 6) * gameVars[53] + (entities[0][5] + entities[0][17] + (entities[0][19]) - 1) / 16 + 1]]) == 9 || tile3 == 10)) {
                                kindB = tile3;
                            }
                            if (kindB == 9 || kindB == 9) {
                                entities[0][8] -= 2;
                            }
                            if (kindB == 10 || kindB == 10) {
                                entities[0][8] += 2;
                            }
                        }
                    } else if (climbing == 0) {
                        if (gameVars[27] == 0) {
                            entities[0][8] = 4;
                        } else {
                            entities[0][8] = -4;
                        }
                    }
                    entities[0][17] = 0;
                    entities[0][18] = -24;
                    entities[0][19] = 16;
                    entities[0][20] = 24;
                    if (entities[0][34] > 0 && gameVars[12] == 0 && gameVars[10] < 214) {
                        int[] pair = new int[2];
                        pair[0] = mapData[(entities[0][6] / 16 + 4) * gameVars[53] + entities[0][5] / 16];
                        pair[1] = mapData[(entities[0][6] / 16 + 4) * gameVars[53] + (entities[0][5] + 16) / 16];
                        pair[0] = pair[0] & 0xff;
                        pair[1] = pair[1] & 0xff;
                        // lookupRow selects the row of lookupTable and lookupRowLengths used for vertical
                        // movement. Leaving the lookupRow 1 tiles halves entities[0][40], the
                        // index into that table.
                        if (tileTypes[pair[0]] == 6 || tileTypes[pair[1]] == 6 || gameVars[9] == 6 && (tileTypes[pair[0]] == 3 || tileTypes[pair[1]] == 3) || gameVars[9] == 13 && (tileTypes[pair[0]] == 3 || tileTypes[pair[1]] == 3) && (gameVars[10] == 171 || gameVars[10] == 172) || gameVars[10] == 188) {
                            lookupRow = 1;
                        } else if (lookupRow == 1) {
                            lookupRow = 0;
                            entities[0][40] /= 2;
                        }
                        // gameVars[36] tracks the keyJump movement: 0 when collideWithEntity(1)
                        // returns 1, 1 while table entries are being applied, 2 after. Pressing
                        // keyJump while climbing is 1 drops the climb and jumps straight to
                        // state 2.
                        if (getKeyState(keyJump) == 1) {
                            if (climbing != 0) {
                                gameVars[64] = 0;
                                climbing = 0;
                                gameVars[36] = 2;
                                entities[0][40] = lookupRowLengths[lookupRow] - 1;
                            } else if (gameVars[36] == 0) {
                                gameVars[36] = 1;
                                entities[0][40] = 0;
                            }
                        }
                        // Each frame in state 1 applies lookupTable[lookupRow][index] to the y
                        // speed, advancing index until lookupRowLengths[lookupRow]-1. gameVars[42] picks
                        // the sign: 1 subtracts, -1 adds. entities[0][40] must stay within
                        // 0..lookupRowLengths[lookupRow]-1.
                        if ((getKeyState(keyJump) == 1 || getKeyState(keyJump) == 2) && gameVars[36] == 1) {
                            if (gameVars[42] == 1) {
                                entities[0][9] -= lookupTable[lookupRow][entities[0][40]];
                            }
                            if (gameVars[42] == -1) {
                                entities[0][9] += lookupTable[lookupRow][entities[0][40]];
                            }
                            if (entities[0][40] == lookupRowLengths[lookupRow] - 1) {
                                entities[0][40] = lookupRowLengths[lookupRow] - 1;
                                gameVars[36] = 2;
                                if (gameVars[24] == 11) {
                                    gameVars[67] = 0;
                                }
                            } else {
                                entities[0][40]++;
                            }
                        } else {
                            // Releasing the key in state 1 jumps to the last table entry, which
                            // cuts the rise short.
                            if (getKeyState(keyJump) == 0 && gameVars[36] == 1) {
                                gameVars[36] = 2;
                                entities[0][40] = lookupRowLengths[lookupRow] - 1;
                            }
                            if (climbing == 0) {
                                if (collideWithEntity(1) == 1) {
                                    if (gameVars[36] == 2) {
                                        gameVars[36] = 0;
                                    }
                                } else {
                                    platformFrames = 0;
                                    if (gameVars[36] == 0) {
                                        gameVars[36] = 2;
                                        entities[0][40] = lookupRowLengths[lookupRow] - 1;
                                    }
                                }
                            }
                        }
                        // climbing on tile types 2 and 3
                        if (getKeyState(keyUp) == 1 || getKeyState(keyUpAlt) == 1 || getKeyState(keyUp) == 2 || getKeyState(keyUpAlt) == 2) {
                            int climb = 0;
                            // climbing is 1 while the player is on tile types 2 or 3.
                            if (climbing == 0) {
                                byte kindA;
                                if ((kindA = tileTypes[0xff & mapData[((entities[0][6] - 1) / 16 + 4) * gameVars[53] + (entities[0][5] + 4) / 16 + 1]]) == 2 || kindA == 3) {
                                    climb = 1;
                                }
                                if (climb != 0) {
                                    // The (short) cast applies before the shift. x snaps to the
                                    // column of x+4, e.g. x=45 gives 49/16=3, then 48.
                                    entities[0][5] = (short) ((entities[0][5] + 4) / 16) << 4;
                                    climbing = 1;
                                    gameVars[67] = 0;
                                    gameVars[36] = 0;
                                    entities[0][40] = 0;
                                    entities[0][8] = 0;
                                    stepCount = 0;
                                    gameVars[64] = 0;
                                }
                            } else if (entities[0][6] > -8) {
                                byte tile;
                                if ((tile = tileTypes[0xff & mapData[((entities[0][6] - 8) / 16 + 4) * gameVars[53] + ((entities[0][5] + 4) / 16 + 1)]]) != 2 && tile != 3) {
                                    entities[0][6] = (short) ((entities[0][6] / 16) << 4);
                                    climbing = 0;
                                    stepCount = 0;
                                } else {
                                    entities[0][5] = (short) ((entities[0][5] / 16) << 4);
                                    entities[0][9] -= 4;
                                    entities[0][8] = 0;
                                    stepCount++;
                                }
                            }
                        }
                        if ((getKeyState(keyDown) == 1 || getKeyState(keyDownAlt) == 1 || getKeyState(keyDown) == 2 || getKeyState(keyDownAlt) == 2) && gameVars[64] == 0) {
                            if (climbing == 1) {
                                byte tile;
                                if ((tile = tileTypes[0xff & mapData[(entities[0][6] / 16 + 4) * gameVars[53] + ((entities[0][5] + 4) / 16 + 1)]]) == 2 || tile == 3) {
                                    entities[0][9] += 4;
                                    stepCount++;
                                } else {
                                    stepCount++;
                                    climbing = 0;
                                    playerPose = 0;
                                    entities[0][6] = (short) ((entities[0][6] / 16) << 4);
                                    stepCount = 0;
                                    gameVars[36] = 2;
                                    gameVars[11] = 0;
                                    updateSprite();
                                }
                            } else {
                                byte tile;
                                if ((tile = tileTypes[0xff & mapData[(entities[0][6] / 16 + 4) * gameVars[53] + ((entities[0][5] + 4) / 16 + 1)]]) == 2 || tile == 3) {
                                    entities[0][5] = (short) ((entities[0][5] + 4) / 16 << 4);
                                    climbing = 1;
                                    gameVars[67] = 0;
                                    playerPose = 11;
                                    gameVars[36] = 0;
                                    entities[0][40] = 0;
                                    entities[0][8] = 0;
                                    gameVars[64] = 0;
                                }
                            }
                        }
                        if (climbing == 1) {
                            updateSprite();
                        } else if ((getKeyState(keyDown) == 1 || getKeyState(keyDownAlt) == 1 || (getKeyState(keyDown) == 2 || getKeyState(keyDownAlt) == 2) && gameVars[64] == 0) && gameVars[42] == 1 || (getKeyState(keyUp) == 1 || getKeyState(keyUpAlt) == 1 || (getKeyState(keyUp) == 2 || getKeyState(keyUpAlt) == 2) && gameVars[64] == 0) && gameVars[42] == -1) {
                            if (collideWithEntity(0) == 1 && gameVars[10] != 81 && gameVars[10] != 82 && gameVars[10] != 83 && gameVars[177] != 1 && gameVars[64] == 0 && gameVars[36] == 0 && gameVars[4] != 100 && gameVars[4] != 130) {
                                gameVars[64] = 6;
                            }
                        }
                        if (gameVars[4] != 100 && entities[0][34] > 0) {
                            moveSprite(gameVars[88]);
                        }
                    }
                } else {
                    gameVars[17]--;
                    if (gameVars[17] <= 0) {
                        gameVars[17] = 0;
                    }
                }
                // leaving the room through one of its edges
                if (entities[0][34] > 0) {
                    // The top edge leads to exit 1 only with no horizontal scroll, and to exit 5
                    // only at full scroll. Full scroll is (gameVars[53]-18)*16, e.g. 40 columns
                    // gives 352.
                    if (entities[0][6] <= 0 && (climbing == 1 || gameVars[42] == -1 || gameVars[36] == 0 && (gameVars[10] == 77 || gameVars[10] == 78))) {
                        if (gameVars[55] == 0) {
                            if (exitMaps[0] != 0) {
                                exitTaken = 1;
                                setState(150);
                                exitMapLoaded = 0;
                            }
                        } else if (gameVars[55] == (gameVars[53] - 18) << 4) {
                            if (exitMaps[4] != 0) {
                                exitTaken = 5;
                                setState(150);
                                exitMapLoaded = 0;
                            }
                        }
                    }
                    // The bottom line is (gameVars[54]-5)*16+4, e.g. 20 rows gives 244. Exit 2 is
                    // used when unscrolled; any other scroll uses exit 5's partner, exit 6.
                    if (entities[0][6] >= ((gameVars[54] - 5) << 4) + 4) {
                        if (gameVars[55] == 0) {
                            if (exitMaps[1] != 0) {
                                exitTaken = 2;
                                setState(150);
                                exitMapLoaded = 0;
                            }
                        } else if (exitMaps[5] != 0) {
                            exitTaken = 6;
                            setState(150);
                            exitMapLoaded = 0;
                        }
                    }
                    if (exitMaps[2] != 0) {
                        if (entities[0][5] <= -12) {
                            exitTaken = 3;
                            setState(150);
                            exitMapLoaded = 0;
                        }
                    }
                    if (exitMaps[3] != 0) {
                        // The right exit needs full scroll and x within 8 px of the 240 px screen
                        // edge (x - scroll >= 232).
                        if (entities[0][5] - gameVars[55] >= 232 && gameVars[55] == (gameVars[53] - 18) << 4) {
                            exitTaken = 4;
                            setState(150);
                            exitMapLoaded = 0;
                        }
                    }
                }
                // Falling past the bottom line with no bottom exit taken zeroes the health field
                // 34 unless climbing is 1.
                if (entities[0][6] >= ((gameVars[54] - 5) << 4) + 4 && exitTaken != 2 && exitTaken != 6 && climbing != 1) {
                    entities[0][34] = 0;
                }
                if (entities[0][34] <= 0) {
                    setTitles("", "");
                    gameVars[12] = 0;
                    // gameVars[22] counts frames after health reaches 0. Effects run only on its
                    // first frame, and the stage state changes after 30 frames. Clearing heldKeys
                    // drops every key bit.
                    if (gameVars[22] == 0) {
                        stopSounds();
                        if (entities[0][6] < (gameVars[54] - 5) << 4) {
                            spawnEntity((short) (entities[0][5] + 2 + 8), (short) (entities[0][6] + 2 - 8), 4, 2, 0, 160);
                        } else {
                            playSound(34, 1);
                            heldKeys = 0L;
                        }
                        // gameVars[8] is decremented only while it is at least 0, so it can reach
                        // -1.
                        if (gameVars[30] == 1 && gameVars[8] >= 0) {
                            gameVars[8]--;
                        }
                    }
                    gameVars[22]++;
                    if (gameVars[22] >= 30) {
                        setState(220);
                        gameVars[7] = 0;
                        gameVars[37] = 0;
                        gameVars[49] = 1;
                        return;
                    }
                }
                if (gameVars[64] != 0) {
                    if (gameVars[24] == 5 && gameVars[255] > 0) {
                        gameVars[68] = spawnEntity((short) (entities[0][5]), (short) (entities[0][6]), 2, 57, 0, 1);
                        // Ammo and the sound are charged only on the first frame of the six-frame
                        // countdown, when gameVars[64] is still 6.
                        if (gameVars[64] == 6) {
                            gameVars[255] -= 8;
                            playSound(44, 1);
                        }
                    }
                    gameVars[64]--;
                    byte kindA = 0;
                    byte kindB = 0;
                    if (gameVars[42] == 1) {
                        kindA = tileTypes[0xff & mapData[(entities[0][6] / 16 + 2) * gameVars[53] + (entities[0][5] - 2) / 16 + 2]];
                        kindB = tileTypes[0xff & mapData[(entities[0][6] / 16 + 2) * gameVars[53] + (entities[0][5]) / 16 + 1]];
                    }
                    if (gameVars[42] == -1) {
                        kindA = tileTypes[0xff & mapData[(entities[0][6] / 16 + 4) * gameVars[53] + (entities[0][5] - 2) / 16 + 2]];
                        kindB = tileTypes[0xff & mapData[(entities[0][6] / 16 + 4) * gameVars[53] + (entities[0][5]) / 16 + 1]];
                    }
                    // When the countdown ends over tile type 1 or 5 it restarts at 1. It keeps
                    // running until the probe leaves those tiles.
                    if (gameVars[64] == 0) {
                        if (kindA == 1 || kindB == 1 || kindA == 5 || kindB == 5) {
                            gameVars[64] = 1;
                        }
                    }
                }
                if (gameVars[11] != 0) {
                    gameVars[11]--;
                }
                if (gameVars[17] == 0) {
                    updateSprite();
                }
                if (entities[0][8] != 0 || entities[0][9] != 0 || gameVars[76] != 0 || gameVars[77] != 0) {
                    updateScroll();
                }
                entities[0][8] = 0;
                entities[0][9] = 0;
            } else {
                // This clears bit 61 of heldKeys every frame while gameVars[69] counts down.
                heldKeys &= 0xdfffffffffffffffL;
                gameVars[69]--;
                if (gameVars[69] == 0) {
                    if ((mapData[0] & 0xff) != 0xf0) {
                        if (gameVars[10] >= 81 && gameVars[10] <= 84) {
                            setTitles(texts[149], "");
                        } else {
                            setTitles("\u83dc\u5355", texts[150]);
                        }
                    }
                    gameVars[28] = 0;
                }
            }
        } else {
            // While gameVars[90] or gameVars[91] is set, entity scripts and player control are
            // skipped. Only the refill runs.
            if (entities[0][34] == 0) {
                gameVars[90] = 0;
                gameVars[91] = 0;
            }
            if (gameVars[90] != 0) {
                // Health rises one point per frame until it reaches 20, matching 20 pips of 4 px
                // in the 81 px bar.
                if (entities[0][34] == 20) {
                    gameVars[90] = 0;
                } else {
                    gameVars[90]--;
                    entities[0][34]++;
                }
                if (gameVars[90] == 0) {
                    System.out.println("\u56de\u590d\u7ec8\u308f\u3063\u305f\u304b\u3089\u3068\u3081\u308b");
                    stopPlayback(1);
                }
            }
            if (gameVars[91] != 0) {
                gameVars[91]--;
                // Ammo rises 4 per frame up to 80, e.g. from 8 to 80 takes 18 frames. 80 is 10
                // shots at 8 each, or 20 pips at (80+1)/4.
                gameVars[250 + gameVars[24]] += 4;
                if (gameVars[250 + gameVars[24]] > 80) {
                    gameVars[250 + gameVars[24]] = 80;
                    gameVars[91] = 0;
                }
                if (gameVars[91] == 0) {
                    stopPlayback(1);
                }
            }
        }
        setClipRect(graphics, 0, 0, 240, 240);
        if (gameVars[43] == 1) {
            setGraphicsColor(graphics, 0, 0, 0);
            fillRectangle(graphics, 0, 0, 240, 240);
        } else if (gameVars[43] == 2) {
            setGraphicsColor(graphics, 255, 255, 255);
            fillRectangle(graphics, 0, 0, 240, 240);
        } else {
            if (gameVars[43] == 3) {
                setGraphicsColor(graphics, 255, 0, 0);
                fillRectangle(graphics, 0, 0, 240, 240);
            } else {
                int stageIndex;
                if ((stageIndex = gameVars[9]) == 4) {
                    if (gameVars[10] == 64) {
                        stageIndex = 16;
                    }
                }
                if (stageIndex == 4) {
                    if (gameVars[10] == 70) {
                        stageIndex = 17;
                    }
                }
                if (stageIndex == 5) {
                    if (gameVars[10] == 77 || gameVars[10] == 78 || gameVars[10] == 80 || gameVars[10] == 81 || gameVars[10] == 82 || gameVars[10] == 83 || gameVars[10] == 84) {
                        stageIndex = 16;
                    }
                }
                // animFrames holds four entries per stage index. gameVars[19] advances through
                // them and wraps to 0 after entry 3 or when the next entry is 9.
                if (gameVars[19] < 3 && animFrames[(stageIndex << 2) + gameVars[19] + 1] != 9) {
                    gameVars[19]++;
                } else {
                    gameVars[19] = 0;
                }
                timestamps[0] = System.currentTimeMillis();
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 240, 240);
                int row;
                int col;
                for (row = 0; row < 15; row++) {
                    for (col = 0; col < 17; col++) {
                        // The background is 15 rows by 17 columns of 16 px. The extra column and
                        // the -8 shift cover the partial tile left by scrolling, e.g. scroll 37
                        // puts the first column at -13.
                        int tile = animFrames[(stageIndex << 2) + gameVars[19]];
                        // Map rows start 4 rows and 1 column into mapData, which every tile lookup
                        // also adds. mapData[0] is the room byte tested against 0xf0 and 0xf1.
                        int cell = adjustTileIndex(tile, mapData[(row + 4 + gameVars[56] / 16) * gameVars[53] + col + 1 + gameVars[55] / 16] & 0xff);
                        // The sheet in images[3] is 16 tiles wide, e.g. cell 37 is cut from x 80,
                        // y 32.
                        graphics.drawRegion(images[3], cell % 16 << 4, cell / 16 << 4, 16, 16, transform, (col << 4) - gameVars[55] % 16 - 8, (row << 4) - gameVars[56] % 16, 0);
                    }
                }
                timestamps[1] = System.currentTimeMillis();
                if (gameVars[10] == 81 || gameVars[10] == 83) {
                    // The strip scrolls at half speed. Two copies 240 px apart cover the wrap,
                    // e.g. scroll 100 draws them at -50 and 190.
                    drawImageRegion(graphics, backgrounds[0], 0 - gameVars[55] / 2 % 240, 0, 0, 0, 240, 64);
                    drawImageRegion(graphics, backgrounds[0], 240 - gameVars[55] / 2 % 240, 0, 0, 0, 240, 64);
                }
            }
        }
        // The white flash shows on frames 60, 58 and 56 of the gameVars[50] countdown.
        if (gameVars[50] == 60 || gameVars[50] == 58 || gameVars[50] == 56) {
            setClipRect(graphics, 0, 0, 240, 240);
            setGraphicsColor(graphics, 255, 255, 255);
            fillRectangle(graphics, 0, 0, 240, 240);
        }
        if (gameVars[50] > 0) {
            gameVars[50]--;
        }
        setClipRect(graphics, 0, 0, 240, 240);
        timestamps[6] = System.currentTimeMillis();
        drawObjects();
        timestamps[7] = System.currentTimeMillis();
        if (gameVars[69] != 0) {
            updateScroll();
            // The message is hidden one frame in every eight.
            if (gameVars[69] % 8 != 0) {
                drawCenteredString(graphics, 112, texts[40]);
            }
        }
        if (gameVars[4] != 100 && entities[2][0] != 2) {
            gameVars[38] = entities[2][34];
        }
        if ((mapData[0] & 0xff) == 0xf0) {
            if (gameVars[38] == 0 && gameVars[4] != 100) {
                chargeCount = 0;
            }
        }
        setClipRect(graphics, 0, 0, 240, 240);
        // status bars
        if (gameVars[62] == 0) {
            setGraphicsColor(graphics, 255, 255, 255);
            graphics.drawRect(16, 214, 82, 9);
            setGraphicsColor(graphics, 0, 0, 0);
            graphics.fillRect(17, 215, 81, 8);
            setGraphicsColor(graphics, 255, 255, 255);
            graphics.drawRect(16, 228, 82, 9);
            setGraphicsColor(graphics, 0, 0, 0);
            graphics.fillRect(17, 229, 81, 8);
            switch (gameVars[24]) {
                case 0:
                    setGraphicsColor(graphics, 255, 255, 80);
                    break;
                case 1:
                    setGraphicsColor(graphics, 150, 0, 0);
                    break;
                case 2:
                    setGraphicsColor(graphics, 0, 0, 255);
                    break;
                case 3:
                    setGraphicsColor(graphics, 255, 0, 128);
                    break;
                case 4:
                    setGraphicsColor(graphics, 0, 255, 0);
                    break;
                case 5:
                    setGraphicsColor(graphics, 255, 128, 0);
                    break;
                case 6:
                    setGraphicsColor(graphics, 0, 200, 255);
                    break;
                case 7:
                    setGraphicsColor(graphics, 148, 121, 0);
                    break;
                case 8:
                    setGraphicsColor(graphics, 136, 62, 234);
                    break;
                case 9:
                    setGraphicsColor(graphics, 255, 0, 0);
                    break;
                case 10:
                    setGraphicsColor(graphics, 171, 171, 171);
                    break;
                case 11:
                    setGraphicsColor(graphics, 255, 0, 0);
                    break;
                case 12:
                    setGraphicsColor(graphics, 255, 255, 0);
                    break;
            }
            if (gameVars[24] != 0) {
                // The weapon bar draws (ammo+1)/4 pips 4 px apart, e.g. 80 draws 20 pips ending at
                // x 97.
                for (int pip = 0; pip < (gameVars[250 + gameVars[24]] + 1) / 4; pip++) {
                    graphics.fillRect(18 + (pip << 2), 230, 3, 6);
                }
            } else {
                // A full charge of 21 blinks on odd gameVars[19] values. The clip keeps the 6-wide
                // charge pips inside the bar.
                if (chargeCount != 21 || gameVars[19] % 2 == 0) {
                    for (int pip = 0; pip < chargeCount; pip++) {
                        setClipRect(graphics, 17, 229, 81, 8);
                        graphics.fillRect(18 + (pip << 2), 230, 6, 6);
                    }
                }
                setClipRect(graphics, 0, 0, 240, 240);
                setGraphicsColor(graphics, 0, 0, 0);
                graphics.fillRect(97, 229, 1, 8);
            }
            setGraphicsColor(graphics, 255, 231, 165);
            // Health pips are drawn in two passes: a 6 px tall body, then a 2 px white line over
            // each.
            for (int pip = 0; pip < entities[0][34]; pip++) {
                graphics.fillRect(18 + (pip << 2), 216, 3, 6);
            }
            setGraphicsColor(graphics, 255, 255, 255);
            for (int pip = 0; pip < entities[0][34]; pip++) {
                graphics.fillRect(18 + (pip << 2), 218, 3, 2);
            }
            if ((mapData[0] & 0xff) == 0xf0 && entities[2][34] > 0 && (entities[2][0] >= 10 || entities[2][0] == 6) && entities[2][0] <= 26 && (entities[2][0] != 26 || entities[2][1] <= 64) && gameVars[108] == 0 && (gameVars[4] == 100 && gameVars[38] != 0 || gameVars[4] == 110) && gameVars[28] >= 22) {
                setGraphicsColor(graphics, 255, 255, 255);
                graphics.drawRect(136, 214, 82, 9);
                setGraphicsColor(graphics, 0, 0, 0);
                graphics.fillRect(137, 215, 81, 8);
                switch (gameVars[9]) {
                    case 0:
                        setGraphicsColor(graphics, 150, 0, 0);
                        break;
                    case 1:
                        setGraphicsColor(graphics, 255, 0, 128);
                        break;
                    case 2:
                        setGraphicsColor(graphics, 0, 200, 255);
                        break;
                    case 3:
                        setGraphicsColor(graphics, 255, 128, 0);
                        break;
                    case 4:
                        setGraphicsColor(graphics, 136, 62, 234);
                        break;
                    case 5:
                        setGraphicsColor(graphics, 0, 0, 255);
                        break;
                    case 6:
                        setGraphicsColor(graphics, 148, 121, 0);
                        break;
                    case 7:
                        setGraphicsColor(graphics, 0, 255, 0);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        switch (gameVars[10]) {
                            case 58:
                            case 168:
                                setGraphicsColor(graphics, 255, 255, 0);
                                break;
                            case 59:
                            case 169:
                                setGraphicsColor(graphics, 0, 255, 0);
                                break;
                            case 60:
                            case 170:
                                setGraphicsColor(graphics, 160, 60, 0);
                                break;
                            case 61:
                            case 171:
                                setGraphicsColor(graphics, 0, 0, 255);
                                break;
                            case 62:
                            case 172:
                                setGraphicsColor(graphics, 128, 128, 128);
                                break;
                            case 63:
                            case 173:
                                setGraphicsColor(graphics, 0, 255, 255);
                                break;
                            case 64:
                            case 174:
                                setGraphicsColor(graphics, 255, 100, 0);
                                break;
                            case 65:
                            case 175:
                                setGraphicsColor(graphics, 255, 0, 255);
                                break;
                            default:
                                setGraphicsColor(graphics, 255, 0, 0);
                                break;
                        }
                        break;
                }
                // The bar shows gameVars[38]-40 pips above 40 and gameVars[38] pips up to 20.
                // Values 21 to 40 draw no pips.
                if (gameVars[38] > 40) {
                    for (int pip = 0; pip < gameVars[38] - 40; pip++) {
                        graphics.fillRect(138 + (pip << 2), 216, 3, 6);
                    }
                } else if (gameVars[38] <= 20) {
                    for (int pip = 0; pip < gameVars[38]; pip++) {
                        graphics.fillRect(138 + (pip << 2), 216, 3, 6);
                    }
                }
            }
        }
        if (gameVars[10] != 198 && gameVars[10] != 199 && gameVars[10] != 223 && gameVars[10] != 224 && gameVars[10] != 225) {
            if ((gameVars[4] == 20 || gameVars[4] == 110) && gameVars[17] == 0 && (getKeyState(keyWeapon) == 1 || getKeyState(61) == 1) && entities[0][34] > 0 && gameVars[69] == 0 && gameVars[12] == 0 && gameVars[85] == 0 && ((mapData[0] & 0xff) == 0xf0 && gameVars[38] > 0 || (mapData[0] & 0xff) != 0xf0) && gameVars[10] != 81 && gameVars[10] != 82 && gameVars[10] != 83 && gameVars[90] == 0 && gameVars[91] == 0) {
                // Both mapData and mapBackup must hold at least 6000 bytes. The room is copied
                // before the menu state so it can be restored.
                for (int offset = 0; offset < 6000; offset++) {
                    mapBackup[offset] = mapData[offset];
                }
                count = gameVars[86];
                while (true) {
                    if (isActive(count) == 1) {
                        removeEntity(count);
                    }
                    if (count == gameVars[87]) {
                        break;
                    } else {
                        count = entities[count][50];
                    }
                }
                // The entity in gameVars[68] is removed separately because it may not be caught by
                // the isActive sweep.
                if (gameVars[68] != 0) {
                    removeEntity(gameVars[68]);
                }
                setState(80);
                gameVars[7] = 0;
                gameVars[106] = 0;
                gameVars[177] = 0;
                gameVars[68] = 0;
                gameVars[64] = 0;
                chargeCount = 0;
                playSound(60, 1);
                return;
            } else if (getKeyState(60) == 1 && gameVars[69] == 0 && gameVars[29] == 0 && (gameVars[28] == 0 || gameVars[4] == 110) && gameVars[17] == 0 && entities[0][34] > 0 && gameVars[12] == 0 && gameVars[85] == 0 && ((mapData[0] & 0xff) == 0xf0 && gameVars[38] > 0 || (mapData[0] & 0xff) != 0xf0)) {
                for (int offset = 0; offset < 6000; offset++) {
                    mapBackup[offset] = mapData[offset];
                }
                setState(180);
                gameVars[6] = gameVars[5];
                gameVars[23] = 0;
                gameVars[7] = 0;
                return;
            }
        }
        if (gameVars[30] == 1 && gameVars[10] != 223) {
            // The score is padded to eight digits, e.g. 4321 shows as 00004321. Any value under
            // 100, including negatives, shows as 00000000.
            if (gameVars[92] < 100) {
                drawCenteredText(graphics, 4, "00000000");
            } else if (gameVars[92] < 1000) {
                drawCenteredText(graphics, 4, new StringBuffer("00000").append(gameVars[92]).toString());
            } else if (gameVars[92] < 10000) {
                drawCenteredText(graphics, 4, new StringBuffer("0000").append(gameVars[92]).toString());
            } else if (gameVars[92] < 100000) {
                drawCenteredText(graphics, 4, new StringBuffer("000").append(gameVars[92]).toString());
            } else if (gameVars[92] < 1000000) {
                drawCenteredText(graphics, 4, new StringBuffer("00").append(gameVars[92]).toString());
            } else if (gameVars[92] < 10000000) {
                drawCenteredText(graphics, 4, new StringBuffer("0").append(gameVars[92]).toString());
            } else {
                drawCenteredText(graphics, 4, new StringBuffer().append(gameVars[92]).toString());
            }
        }
        if (gameVars[24] == 11) {
            if (gameVars[177] > 0) {
                if (entities[0][34] != 0) {
                    if (fuseTimer % 12 == 0) {
                        gameVars[261] -= 4;
                        if (gameVars[261] == 0) {
                            switchScript(gameVars[68], 26);
                            gameVars[68] = 0;
                        }
                        fuseTimer = 0;
                    }
                    fuseTimer++;
                }
            }
        }
        // A change of gameVars[42] during this frame ends any rise. It resets the table index to
        // its last entry and sets state 2.
        if (prevDir != gameVars[42]) {
            entities[0][40] = lookupRowLengths[lookupRow] - 1;
            gameVars[36] = 2;
        }
        // This reloads image 0 in rooms 152 and 212 while gameVars[108] is 1 and gameVars[9] is
        // below 11.
        if (gameVars[108] == 1 && (gameVars[10] == 152 || gameVars[10] == 212)) {
            if (gameVars[9] < 11) {
                applyItemPalette(0);
            }
        }
    }


    private void enterNextMap() {
        stopPlayback(1);
        try {
            Thread.sleep(300L);
        } catch (Exception ignored) {}
        gameVars[76] = 0;
        gameVars[77] = 0;
        gameVars[83] = 0;
        gameVars[84] = 0;
        gameVars[50] = 0;
        gameVars[28] = 0;
        gameVars[120] = 0;
        gameVars[17] = 0;
        gameVars[12] = 0;
        gameVars[49] = 0;
        // Clears gameVars[100] through gameVars[199].
        for (int i = 100; i < 200; i++) {
            gameVars[i] = 0;
        }
        // exitMaps[exitTaken - 1] is read before exitTaken is cleared below, so exitTaken must lie between
        // 1 and exitMaps.length here. exitMapLoaded then becomes 1, so this switch runs only
        // while it is 0.
        if (exitMapLoaded == 0) {
            gameVars[82] = 0;
            // Column 5 is taken back out of the old map offset before gameVars[55] is replaced.
            // The old row, offset and map number are kept in 60, 61 and 59.
            entities[0][5] -= gameVars[55];
            gameVars[60] = gameVars[53];
            gameVars[61] = gameVars[55];
            gameVars[59] = gameVars[10];
            // the next map number is stored one higher in the exit table
            gameVars[10] = (exitMaps[exitTaken - 1] & 0xff) - 1;
            loadMap(gameVars[10]);
            System.gc();
            if (gameVars[59] > gameVars[10]) {
                if (gameVars[53] > 18) {
                    // Subtraction binds tighter than the shift, so this is (gameVars[53] - 18) *
                    // 16. For 30 it gives 192, which is added back to column 5 of entity 0.
                    gameVars[55] = gameVars[53] - 18 << 4;
                    entities[0][5] += gameVars[55];
                } else {
                    gameVars[55] = 0;
                }
            } else {
                gameVars[55] = 0;
            }
            exitMapLoaded = 1;
            if (gameVars[10] == 80 || gameVars[10] == 81) {
                gameVars[24] = 0;
                applyItemPalette(0);
            }
        }
        if (exitTaken == 1 || exitTaken == 5) {
            entities[0][6] = 240;
            gameVars[36] = 0;
        }
        if (exitTaken == 2 || exitTaken == 6) {
            entities[0][6] = 16;
        }
        if (exitTaken == 3) {
            entities[0][5] = 224;
        }
        if (exitTaken == 4) {
            entities[0][5] = 0;
        }
        // Cleared only after both the exit table lookup and the placement above have used it.
        exitTaken = 0;
        gameVars[4] = 20;
        initObjects();
        if (gameVars[10] == 81 || gameVars[10] == 82) {
            setTitles(texts[149], "");
            chargeCount = 0;
        }
        if (gameVars[10] == 85) {
            setTitles(texts[149], texts[150]);
        }
        renderMap();
        // a first map byte of 240 marks a boss map
        if ((mapData[0] & 0xff) == 240) {
            System.out.println(new StringBuffer("\u30dc\u30b9\u30de\u30c3\u30d7:").append(gameVars[10]).toString());
            setTitles("", "");
            gameVars[27] = 1;
            gameVars[83] = 0;
            gameVars[64] = 0;
            stepCount = 0;
            initBoss();
            gameVars[36] = 0;
            playerPose = 0;
            setState(100);
            resetEffects();
            // Map 197 plays sound 14, map 152 plays nothing, and every other boss map plays 13.
            if (gameVars[10] == 197) {
                playSound(14, 0);
            } else if (gameVars[10] != 152) {
                playSound(13, 0);
            }
        }
        gameVars[67] = 0;
        gameVars[68] = 0;
        // A value above lookupRowLengths[lookupRow] drops to one below it; a value equal to the limit is
        // kept.
        if (entities[0][40] > lookupRowLengths[lookupRow]) {
            entities[0][40] = lookupRowLengths[lookupRow] - 1;
        }
    }

    private void updateGame() {
        // gameVars[7] at 0 means this screen is not built yet. Both setup paths set it to 1, so
        // setup runs once per entry. Mode 120 then uses it as a frame count.
        if (gameVars[7] == 0) {
            gameVars[76] = 0;
            gameVars[77] = 0;
            gameVars[43] = 0;
            gameVars[29] = 0;
            gameVars[28] = 0;
            gameVars[85] = 0;
            resetEffects();
            gameVars[17] = 0;
            System.gc();
            applyItemPalette(0);
            // Sets gameVars[251] through gameVars[263] to 80.
            for (int i = 1; i < 14; i++) {
                gameVars[i + 250] = 80;
            }
            gameVars[37] = 0;
            setClipRect(buffers[0], 0, 0, 240, 240);
            // Mode 120 loads map 208 and returns before any menu or score text is drawn into
            // buffers[0].
            if (gameVars[4] == 120) {
                gameVars[10] = 208;
                gameVars[55] = 0;
                gameVars[56] = 0;
                loadMap(gameVars[10]);
                renderMap();
                entities[0][5] = 300;
                initObjects();
                playSound(16, 0);
                gameVars[7] = 1;
                setTitles("", "");
                return;
            }
            // The map being left is kept in gameVars[59] before map 202 replaces it.
            gameVars[59] = gameVars[10];
            gameVars[10] = 202;
            gameVars[55] = 0;
            gameVars[56] = 0;
            loadMap(gameVars[10]);
            renderMap();
            initObjects();
            if (gameVars[8] >= 0) {
                buffers[0].setColor(-1);
                buffers[0].setClip(0, 0, 240, 320);
                drawStringPlain(buffers[0], 80, 80, "\u7ee7\u7eed\u6e38\u620f", 0);
                if (gameVars[30] == 1) {
                    buffers[0].setColor(128, 128, 128);
                }
                drawStringPlain(buffers[0], 80, 96, "\u9009\u62e9\u5173\u5361", 0);
                if (gameVars[30] == 1) {
                    patchImage(2, 0, 255, 255, 255);
                }
            } else {
                drawGlyphs(buffers[0], 92, 76, texts[41]);
                System.out.println("sjist[36]");
                drawGlyphs(buffers[0], 48, 188, texts[36]);
                drawGlyphsRightAligned(buffers[0], 154, 188, new StringBuffer().append(gameVars[92]).toString());
            }
            gameVars[7] = 1;
            setTitles("", "");
        }

        // Entities are chained through column 50, from gameVars[86] to gameVars[87]. The last
        // index must be reachable from the first, or the walk does not stop there. Entries with
        // column 1 at zero are skipped but still followed.
        for (int entity = gameVars[86]; ; entity = entities[entity][50]) {
            if (entities[entity][1] != 0) {
                runScript(entity);
            }
            if (entity == gameVars[87]) {
                break;
            }
        }

        drawImageAt(this.graphics, backgrounds[0], -8, 0);
        drawObjects();
        // The fill comes after the objects, so it covers the whole 240 by 240 area: 1 is black, 2
        // white, 3 red.
        if (gameVars[43] == 1) {
            this.graphics.setColor(0, 0, 0);
            fillRectangle(this.graphics, 0, 0, 240, 240);
        } else if (gameVars[43] == 2) {
            this.graphics.setColor(255, 255, 255);
            fillRectangle(this.graphics, 0, 0, 240, 240);
        } else if (gameVars[43] == 3) {
            this.graphics.setColor(255, 0, 0);
            fillRectangle(this.graphics, 0, 0, 240, 240);
        }
        if (gameVars[4] != 120) {
            if (gameVars[8] >= 0) {
                // Any of the four vertical keys flips the choice between the lines drawn at y 80
                // and 96. No flip happens while gameVars[30] is 1.
                if ((getKeyState(keyUp) == 1 || getKeyState(keyDown) == 1
                        || getKeyState(keyUpAlt) == 1 || getKeyState(keyDownAlt) == 1) && gameVars[30] != 1) {
                    if (gameVars[37] == 0) {
                        gameVars[37] = 1;
                    } else {
                        gameVars[37] = 0;
                    }
                    playSound(26, 1);
                }
                if (gameVars[37] == 0) {
                    drawPattern(this.graphics, 2, 8, 8, 64, 80, 998);
                }
                if (gameVars[37] == 1) {
                    drawPattern(this.graphics, 2, 8, 8, 64, 96, 998);
                }
                drawPattern(this.graphics, 2, 16, 16, 156, 182, 112);
                if (gameVars[30] != 1) {
                    drawPattern(buffers[0], 2, 8, 8, 184, 188, 948);
                } else {
                    drawGlyphsRightAligned(buffers[0], 154, 188, new StringBuffer().append(gameVars[92]).toString());
                    drawGlyphs(buffers[0], 48, 188, texts[36]);
                    // Values below 10 get a leading "0" glyph and shift their digits one 8-pixel
                    // cell right, so 7 shows as "07".
                    if (gameVars[8] > 9) {
                        drawGlyphsAt(buffers[0], 184, 188, new StringBuffer().append(gameVars[8]).toString());
                    } else {
                        drawGlyphs(buffers[0], 184, 188, "0");
                        drawGlyphsAt(buffers[0], 192, 188, new StringBuffer().append(gameVars[8]).toString());
                    }
                }
            }
        } else {
            gameVars[37] = 1;
            gameVars[7] += 1;
            drawGlyphs(this.graphics, 44, 180, texts[109]);
            drawGlyphs(this.graphics, 108, 180, texts[(110 + gameVars[9])]);
            if (gameVars[9] == 6) {
                drawGlyphs(this.graphics, 108, 196, texts[120]);
                drawGlyphs(this.graphics, 76, 212, texts[118]);
            }
            if (gameVars[9] == 7) {
                drawGlyphs(this.graphics, 108, 196, texts[120]);
                drawGlyphs(this.graphics, 92, 212, texts[119]);
            }
            // The range test is covered by the equality, so the image loads only when the count is
            // exactly 80.
            if ((gameVars[7] >= 70) && (gameVars[7] < 100) &&
                    (gameVars[7] == 80)) {
                applyItemPalette(stageItems[gameVars[9]]);
            }
            if (gameVars[7] == 100) {
                gameVars[170] = 1;
            }
        }
        // Without a key press, mode 120 moves on by itself: at count 100, or at 160 when
        // gameVars[9] is 5 or 6.
        if ((getKeyState(Canvas.FIRE) == 1) || (getKeyState(keyFire) == 1) ||
                ((gameVars[4] == 120) &&
                        (((gameVars[7] == 100) &&
                                (gameVars[9] != 5) && (gameVars[9] != 6)) ||
                                ((gameVars[7] == 160) &&
                                        ((gameVars[9] == 5) || (gameVars[9] == 6)))))) {
            // A negative gameVars[8] takes the score path: the score is recorded and state 16 is
            // set instead of restarting a map.
            if (gameVars[8] < 0) {
                recordHighScore(gameVars[92]);
                gameVars[7] = 0;
                setState(16);
                playSound(27, 1);
                gameVars[170] = 0;
                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {}
                return;
            }
            gameVars[17] = 0;
            if (gameVars[37] == 0) {
                setState(70);
                gameVars[7] = 0;
                clearFlags();
                playerPose = 0;
                applyItemPalette(0);
                gameVars[10] = this.respawnMapId;
                loadMap(gameVars[10]);
                initObjects();
                // Only the low 12 bits of startPosition[0] are used, giving 0 to 4095.
                entities[0][5] = ((short) (startPosition[0] & 0xFFF));
                System.out.println(new StringBuffer("\u590d\u5e30MAP:").append(gameVars[10]).toString());
                gameVars[7] = 0;
                System.out.println(new StringBuffer("\u590d\u5e30MAP2:").append(gameVars[10]).toString());
                playSound(27, 1);
                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {}
            }
            // && binds tighter than ||, so this reads as (gameVars[37] is 1, gameVars[30] is not 1
            // and gameVars[4] is 220) or gameVars[4] is 120. In mode 120 gameVars[37] was forced
            // to 1 above, so the restart branch is never taken there.
            if (gameVars[37] == 1 && gameVars[30] != 1 && gameVars[4] == 220 || gameVars[4] == 120) {
                System.out.println("\u9009\u629e\u306b\u623b\u308b");
                if (gameVars[4] == 50) {
                    gameVars[37] = 4;
                }
                // The sound and the 500 ms pause are skipped in mode 120.
                if (gameVars[4] != 120) {
                    playSound(27, 1);
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {}
                }
                setState(50);
                gameVars[7] = 0;
                entities[0][34] = 20;
                gameVars[37] = 0;
                System.gc();
            }
        }
    }

    private final void updateGallery() {
        int i;
        // Mode 400 lists 12 pictures in two columns of six. Any other mode shows the chosen
        // picture. unlockedPictures[0] to [11] mark open entries, and closed ones get a placeholder line.
        // Rows are 20 pixels apart from y 72, matching the cursor rows below.
        if (gameVars[4] == 400) {
            if (this.gameVars[7] == 0) {
                this.gameVars[10] = 201;
                this.gameVars[55] = 0;
                loadMap(this.gameVars[10]);
                setTitles(texts[21], "");
                renderMap();

                drawGlyphs(this.buffers[0], 100, 48, texts[190]);
                for (i = 0; i < 6; i++) {
                    if (this.unlockedPictures[i] == 1) {
                        drawGlyphs(this.buffers[0], 44, 72 + i * 20, texts[(191 + i)]);
                    } else {
                        drawGlyphs(this.buffers[0], 44, 72 + i * 20, "\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00");
                    }

                    if (this.unlockedPictures[(i + 6)] == 1) {
                        drawGlyphs(this.buffers[0], 132, 72 + i * 20, texts[(191 + i + 6)]);
                    } else {
                        drawGlyphs(this.buffers[0], 132, 72 + i * 20, "\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00");
                    }
                }

                this.gameVars[7] = 1;
            }

            setClipRect(this.graphics, 0, 0, 240, 240);
            drawImageAt(this.graphics, this.backgrounds[0], -8, 0);
            if (this.gameVars[23] == 0) {
                drawPattern(this.graphics, 2, 8, 8, 28, 72, 998);
            }
            if (this.gameVars[23] == 1) {
                drawPattern(this.graphics, 2, 8, 8, 28, 92, 998);
            }
            if (this.gameVars[23] == 2) {
                drawPattern(this.graphics, 2, 8, 8, 28, 112, 998);
            }
            if (this.gameVars[23] == 3) {
                drawPattern(this.graphics, 2, 8, 8, 28, 132, 998);
            }
            if (this.gameVars[23] == 4) {
                drawPattern(this.graphics, 2, 8, 8, 28, 152, 998);
            }
            if (this.gameVars[23] == 5) {
                drawPattern(this.graphics, 2, 8, 8, 28, 172, 998);
            }
            if (this.gameVars[23] == 6) {
                drawPattern(this.graphics, 2, 8, 8, 116, 72, 998);
            }
            if (this.gameVars[23] == 7) {
                drawPattern(this.graphics, 2, 8, 8, 116, 92, 998);
            }
            if (this.gameVars[23] == 8) {
                drawPattern(this.graphics, 2, 8, 8, 116, 112, 998);
            }
            if (this.gameVars[23] == 9) {
                drawPattern(this.graphics, 2, 8, 8, 116, 132, 998);
            }
            if (this.gameVars[23] == 10) {
                drawPattern(this.graphics, 2, 8, 8, 116, 152, 998);
            }
            if (this.gameVars[23] == 11) {
                drawPattern(this.graphics, 2, 8, 8, 116, 172, 998);
            }

            if (getKeyState(this.keyUp) == 1) {
                // Up and down step through all 12 entries and wrap at both ends.
                this.gameVars[23] -= 1;
                if (this.gameVars[23] < 0) {
                    this.gameVars[23] = 11;
                }
                playSound(26, 1);
            }
            if (getKeyState(this.keyDown) == 1) {
                this.gameVars[23] += 1;
                if (this.gameVars[23] > 11) {
                    this.gameVars[23] = 0;
                }
                playSound(26, 1);
            }
            // Left and right jump between columns by 6. Right wraps past 11, so 8 becomes 2.
            if (getKeyState(this.keyLeft) == 1) {
                if (this.gameVars[23] < 6) {
                    this.gameVars[23] += 6;
                } else {
                    this.gameVars[23] -= 6;
                }
                if (this.gameVars[23] < 0) {
                    this.gameVars[23] += 12;
                }
                playSound(26, 1);
            }
            if (getKeyState(this.keyRight) == 1) {
                this.gameVars[23] += 6;
                if (this.gameVars[23] > 11) {
                    this.gameVars[23] -= 12;
                }
                playSound(26, 1);
            }

            if (getKeyState(Canvas.FIRE) == 1) {
                playSound(27, 1);
                // Only an entry marked 1 opens. gameVars[22] restarts the reveal step and
                // gameVars[19] picks the effect; a value outside 0 to 4 shows the picture with no
                // effect.
                if (this.unlockedPictures[this.gameVars[23]] == 1) {
                    this.gameVars[4] = 450;
                    loadImageGroup(39 + this.gameVars[23]);
                    setTitles(texts[203], "");
                    this.gameVars[22] = 0;
                    this.gameVars[19] = randomBelow(5);
                    this.gameVars[11] = 0;
                }
            }
            if (getKeyState(60) == 1) {
                this.gameVars[4] = 180;
                this.gameVars[7] = 0;
            }
        } else {
            setClipRect(this.graphics, 0, 0, 240, 240);
            drawImageAt(this.graphics, this.images[(39 + this.gameVars[23])], 0, 0);

            // reveal effect picked at random when the picture was opened
            switch (this.gameVars[19]) {
                // Twenty 12-pixel bands are each covered by a black bar 11 minus the step high.
                // One more row per band shows each frame, and after 12 steps the picture is whole.
                case 0:
                    if (this.gameVars[22] < 12) {
                        this.graphics.setColor(0, 0, 0);
                        for (i = 0; i < 20; i++) {
                            fillRectangle(this.graphics, 0, i * 12 + this.gameVars[22], 240, 11 - this.gameVars[22]);
                        }
                        this.gameVars[22] += 1;
                    }
                    break;
                // Same reveal as case 0, using columns instead of rows.
                case 1:
                    if (this.gameVars[22] < 12) {
                        this.graphics.setColor(0, 0, 0);
                        for (i = 0; i < 20; i++) {
                            fillRectangle(this.graphics, i * 12 + this.gameVars[22], 0, 11 - this.gameVars[22], 240);
                        }
                        this.gameVars[22] += 1;
                    }
                    break;
                // A square clip grows by 24 pixels per step around (120, 120). At step 9 it is 216
                // wide; from step 10 nothing is drawn over the picture.
                case 2:
                    if (this.gameVars[22] < 10) {
                        this.graphics.setColor(0, 0, 0);
                        fillRectangle(this.graphics, 0, 0, 240, 240);

                        setClipRect(this.graphics, 120 - this.gameVars[22] * 12, 120 - this.gameVars[22] * 12, this.gameVars[22] * 24, this.gameVars[22] * 24);

                        drawImageAt(this.graphics, this.images[(39 + this.gameVars[23])], 0, 0);
                        this.gameVars[22] += 1;
                    }
                    break;
                // Band i starts to show at step i + 1 and grows a row per step. Its clip height
                // later passes 12, but the overlap only redraws the same picture. The > 0 test
                // skips bands that have not started yet.
                case 3:
                    if (this.gameVars[22] < 48) {
                        setClipRect(this.graphics, 0, 0, 240, 240);
                        this.graphics.setColor(0, 0, 0);
                        fillRectangle(this.graphics, 0, 0, 240, 240);
                        for (i = 0; i < 20; i++) {
                            setClipRect(this.graphics, 0, i * 12, 240, this.gameVars[22] - i);

                            if (this.gameVars[22] - i > 0) {
                                drawImageAt(this.graphics, this.images[(39 + this.gameVars[23])], 0, 0);
                            }
                        }
                        this.gameVars[22] += 1;
                    }
                    break;
                // Same staggered reveal as case 3, using vertical bands.
                case 4:
                    if (this.gameVars[22] < 48) {
                        setClipRect(this.graphics, 0, 0, 240, 240);
                        this.graphics.setColor(0, 0, 0);
                        fillRectangle(this.graphics, 0, 0, 240, 240);
                        for (i = 0; i < 20; i++) {
                            setClipRect(this.graphics, i * 12, 0, this.gameVars[22] - i, 240);

                            if (this.gameVars[22] - i > 0) {
                                drawImageAt(this.graphics, this.images[(39 + this.gameVars[23])], 0, 0);
                            }
                        }
                        this.gameVars[22] += 1;
                    }
                    break;
            }
            // Going back resets gameVars[7] so the list is rebuilt, and releases the picture
            // loaded for this entry.
            if (getKeyState(Canvas.FIRE) == 1) {
                this.gameVars[4] = 400;
                this.gameVars[7] = 0;
                releaseImage(39 + this.gameVars[23]);
            }
        }
        // Cleared on every call, whichever screen was drawn.
        heldKeys = 0L;
    }


    /**
     * Draws one frame for the current gameVars[4] mode and reacts to the key flags read through
     * getKeyState. Any exception ends the frame silently, so a frame can be left partly drawn.
     */
    private void paintScreen() {
        try {
            // Mode 5 returns early and never reaches the shared setup below.
            if (gameVars[4] == 5) {
                setClipRect(this.graphics, 0, 0, 240, 240);
                this.graphics.setColor(0, 0, 0);
                fillRectangle(this.graphics, 0, 0, 240, 240);
                drawCenteredLine(this.graphics, 60, "\u7ed3\u675f\u5e94\u7528\u7a0b\u5e8f");
                drawCenteredLine(this.graphics, 60 + this.graphics.getFont().getHeight(), "\u786e\u5b9a\u79bb\u5f00\uff1f");
                drawCenteredLine(this.graphics, 130, "\u662f");
                drawCenteredLine(this.graphics, 130 + this.graphics.getFont().getHeight(), "\u5426");
                if (gameVars[7] == 0) {
                    drawCenteredLine(this.graphics, 130, "\u662f");
                    drawCenteredLine(this.graphics, 130 + this.graphics.getFont().getHeight(), "\u5426");
                    drawPattern(this.graphics, 2, 8, 8, 80, 130 + (this.graphics.getFont().getHeight() - 8) / 2, 998);
                } else {
                    drawCenteredLine(this.graphics, 130, "\u662f");
                    drawCenteredLine(this.graphics, 130 + this.graphics.getFont().getHeight(), "\u5426");
                    drawPattern(this.graphics, 2, 8, 8, 80, 130 + this.graphics.getFont().getHeight() + (this.graphics.getFont().getHeight() - 8) / 2, 998);
                }
                if (getKeyState(Canvas.UP) == 1 || getKeyState(Canvas.DOWN) == 1) {
                    // Bitwise NOT makes gameVars[7] swing between 0 and -1, not 0 and 1. Every
                    // test here compares against 0, so both nonzero values mean the second choice.
                    gameVars[7] = ~gameVars[7];
                }
                if (getKeyState(Canvas.FIRE) == 1) {
                    // Confirming on choice 0 ends the MIDlet. The other choice resets the setup
                    // flag and switches to mode 16.
                    if (gameVars[7] == 0) {
                        this.midlet.notifyDestroyed();
                    } else {
                        gameVars[7] = 0;
                        gameVars[4] = 16;
                    }
                }
                return;
            } else if (gameVars[7] == 0) {
                if (gameVars[4] == 210) {
                    int selectedSlot = randomBelow(11);
                    int count = 0;
                    int i = 0;

                    // Counts the leading nonzero entries of unlockedPictures[0..11]. The count reaches
                    // 12 only when all twelve slots are already marked.
                    while (i < 12 && this.unlockedPictures[i] != 0) {
                        count++;
                        ++i;
                    }

                    if (count == 12) {
                        gameVars[23] = selectedSlot;
                    } else {
                        // This loop always ends, because count < 12 means at least one of the
                        // twelve slots is still 0.
                        do {
                            selectedSlot = randomBelow(12);
                        } while (this.unlockedPictures[selectedSlot] != 0);

                        System.out.println(new StringBuffer("\u53d6\u5f97\u753b\u50cf:").append(selectedSlot).toString());
                        this.unlockedPictures[selectedSlot] = 1;
                        gameVars[23] = selectedSlot;
                    }

                    loadImageGroup(39 + gameVars[23]);
                    // Each slot has a 4-byte-spaced record key. For example, slot 3 gives 148 + 12
                    // = 160.
                    saveRecord(148 + (gameVars[23] << 2), 1);
                    if (gameVars[30] == 1) {
                        System.out.println("Hiscore");
                        recordHighScore(gameVars[92]);
                    }
                }

                // Setup runs once per mode entry. Setting gameVars[7] = 1 here stops it repeating
                // on the next frame.
                gameVars[70] = 0;
                gameVars[37] = 0;
                gameVars[7] = 1;
                if (gameVars[4] == 250) {
                    setTitles(this.texts[151], "");
                    gameVars[10] = 201;
                    loadMap(gameVars[10]);
                    renderMap();
                    initObjects();
                } else {
                    setTitles("", "");
                }
            }

            if (gameVars[4] == 210) {
                setClipRect(this.graphics, 0, 0, 240, 240);
                drawImageAt(this.graphics, this.images[39 + gameVars[23]], 0, 0);
                // The picture stays up until heldKeys becomes nonzero. Then the mode changes to
                // 16 and images 22 through 30 plus the chosen picture are released.
                if (heldKeys != 0L) {
                    setState(16);
                    gameVars[7] = 0;
                    gameVars[30] = 0;
                    gameVars[169] = 0;
                    releaseImage(22);
                    releaseImage(23);
                    releaseImage(24);
                    releaseImage(25);
                    releaseImage(26);
                    releaseImage(27);
                    releaseImage(28);
                    releaseImage(29);
                    releaseImage(30);
                    releaseImage(39 + gameVars[23]);
                }
            } else {
                if (gameVars[4] == 4 || gameVars[4] == 7) {
                    setClipRect(this.graphics, 0, 0, 240, 240);
                    this.graphics.setColor(0, 0, 0);
                    fillRectangle(this.graphics, 0, 0, 240, 240);
                    drawCenteredLine(this.graphics, 45, "\u901a\u4fe1\u30a8\u30e9\u30fc\u3067\u3059");
                    drawCenteredLine(this.graphics, 85, "\u901a\u4fe1\u73af\u5883\u3092\u304a\u786e\u304b\u3081\u306e\u4e0a");
                    drawCenteredLine(this.graphics, 100, "\u518d\u8bd5\u884c\u3057\u3066\u4e0b\u3055\u3044");
                    this.graphics.setColor(200, 0, 0);
                    if (gameVars[30] == 0) {
                        drawColoredText(this.graphics, 80, 130, ">", 255, 0, 0);
                    } else {
                        drawColoredText(this.graphics, 80, 146, ">", 255, 0, 0);
                    }

                    drawCenteredLine(this.graphics, 130, "\u518d\u63a5\u7d9a\u3059\u308b");
                    drawCenteredLine(this.graphics, 146, "\u3057\u306a\u3044\u3000\u3000");
                    // The two-option cursor in gameVars[30] steps 0, 1, 0. Up and down both
                    // advance it.
                    if (getKeyState(Canvas.UP) == 1 || getKeyState(Canvas.DOWN) == 1) {
                        ++this.gameVars[30];
                        if (this.gameVars[30] == 2) {
                            this.gameVars[30] = 0;
                        }
                    }

                    // Confirmation is ignored until more than 24 ticks have passed. Choice 0
                    // retries by mapping mode 7 to 2 and mode 4 to 1. Any other choice ends the
                    // MIDlet.
                    if (getKeyState(Canvas.FIRE) == 1 && this.frameCount > 24L) {
                        if (this.gameVars[30] == 0) {
                            if (this.gameVars[4] == 7) {
                                this.gameVars[4] = 2;
                            }

                            if (this.gameVars[4] == 4) {
                                this.gameVars[4] = 1;
                            }

                            this.gameVars[7] = 0;
                        } else {
                            this.midlet.notifyDestroyed();
                        }
                    }
                } else if (gameVars[4] == 6) {
                    setClipRect(this.graphics, 0, 0, 240, 240);
                    this.graphics.setColor(0, 0, 0);
                    fillRectangle(this.graphics, 0, 0, 240, 240);
                    drawCenteredLine(this.graphics, 45, "\u30d0\u30fc\u30b8\u30e7\u30f3\u30a8\u30e9\u30fc\u3067\u3059");
                    drawCenteredLine(this.graphics, 85, "\u3054\u8ff7\u60d1\u3092\u304a\u304b\u3051\u3057\u307e\u3059\u304c");
                    drawCenteredLine(this.graphics, 100, "\u30d0\u30fc\u30b8\u30e7\u30f3\u30a2\u30c3\u30d7\u3092\u304a\u613f\u3044\u3057\u307e\u3059");
                    this.graphics.setColor(200, 0, 0);
                    drawColoredText(this.graphics, 80, 146, ">", 255, 0, 0);
                    drawCenteredLine(this.graphics, 146, "\u7ec8\u4e86\u3059\u308b\u3000");
                    // Mode 6 offers a single option, and confirming it always ends the MIDlet.
                    if (getKeyState(Canvas.FIRE) == 1) {
                        this.midlet.notifyDestroyed();
                    }
                } else if (gameVars[4] == 3) {
                    setClipRect(this.graphics, 0, 0, 240, 240);
                    this.graphics.setColor(0, 0, 0);
                    fillRectangle(this.graphics, 0, 0, 240, 240);
                    drawCenteredLine(this.graphics, 45, "\u975e\u4f1a\u5458\u3067\u3059");
                    drawCenteredLine(this.graphics, 85, "\u672c\u30a2\u30d7\u30ea\u306e\u3054\u5229\u7528\u306b\u306f");
                    drawCenteredLine(this.graphics, 100, "\u4f1a\u5458\u767b\u9332\u304c\u5fc5\u8981\u3067\u3059");
                    this.graphics.setColor(200, 0, 0);
                    if (gameVars[30] == 0) {
                        drawColoredText(this.graphics, 72, 130, ">", 255, 0, 0);
                    } else {
                        drawColoredText(this.graphics, 72, 146, ">", 255, 0, 0);
                    }

                    drawCenteredLine(this.graphics, 130, "\u767b\u9332\u3057\u306b\u884c\u304f");
                    drawCenteredLine(this.graphics, 146, "\u884c\u304b\u306a\u3044\u3000\u3000");
                    if (getKeyState(1) == 1 || getKeyState(6) == 1) {
                        ++this.gameVars[30];
                        if (this.gameVars[30] >= 2) {
                            this.gameVars[30] = 0;
                        }
                    }

                    // In mode 3, confirming on choice 0 does nothing in this method. Only the
                    // other choice has an effect, and it ends the MIDlet.
                    if (getKeyState(8) == 1) {
                        if (this.gameVars[30] != 0) {
                            this.midlet.notifyDestroyed();
                        }
                    }
                } else {
                    setClipRect(this.graphics, 0, 0, 240, 240);
                    drawImageAt(this.graphics, this.backgrounds[0], -8, 0);
                    if (gameVars[4] == 250) {
                        // In mode 250, gameVars[33] is a sub-screen: 0 is the score list, 2 is the
                        // retry choice and 3 is the second two-option screen. Their cursor lives
                        // in gameVars[37].
                        if (gameVars[33] == 0) {
                            drawCenteredLine(this.graphics, 48, "\u6392\u884c\u699c");
                            drawOutlinedText(this.graphics, 32, 72, this.texts[185]);
                            drawRightText(this.graphics, 192, 72, new StringBuffer().append(this.hiScores[0]).toString());
                            drawOutlinedText(this.graphics, 32, 96, this.texts[186]);
                            drawRightText(this.graphics, 192, 96, new StringBuffer().append(this.hiScores[1]).toString());
                            drawOutlinedText(this.graphics, 32, 120, this.texts[187]);
                            drawRightText(this.graphics, 192, 120, new StringBuffer().append(this.hiScores[2]).toString());
                            drawOutlinedText(this.graphics, 32, 144, this.texts[188]);
                            drawRightText(this.graphics, 192, 144, new StringBuffer().append(this.hiScores[3]).toString());
                            drawOutlinedText(this.graphics, 32, 168, this.texts[189]);
                            drawRightText(this.graphics, 192, 168, new StringBuffer().append(this.hiScores[4]).toString());
                            // Leaving the list clears heldKeys along with the sub-state, then
                            // returns to mode 16.
                            if (getKeyState(60) == 1 || getKeyState(Canvas.FIRE) == 1) {
                                heldKeys = 0L;
                                this.gameVars[37] = 0;
                                this.gameVars[33] = 0;
                                setState(16);
                                System.gc();
                                this.gameVars[7] = 0;
                            }
                        }

                        if (this.gameVars[33] == 2) {
                            setClipRect(this.graphics, 0, 0, 240, 240);
                            this.graphics.setColor(0, 0, 0);
                            fillRectangle(this.graphics, 0, 0, 240, 240);
                            drawCenteredLine(this.graphics, 45, "\u901a\u4fe1\u30a8\u30e9\u30fc\u3067\u3059");
                            drawCenteredLine(this.graphics, 85, "\u901a\u4fe1\u73af\u5883\u3092\u304a\u786e\u304b\u3081\u306e\u4e0a");
                            drawCenteredLine(this.graphics, 100, "\u518d\u8bd5\u884c\u3057\u3066\u4e0b\u3055\u3044");
                            this.graphics.setColor(200, 0, 0);
                            if (this.gameVars[37] == 0) {
                                drawColoredText(this.graphics, 80, 130, ">", 255, 0, 0);
                            } else {
                                drawColoredText(this.graphics, 80, 146, ">", 255, 0, 0);
                            }

                            drawCenteredLine(this.graphics, 130, "\u518d\u63a5\u7d9a\u3059\u308b");
                            drawCenteredLine(this.graphics, 146, "\u3057\u306a\u3044\u3000\u3000");
                            if (getKeyState(Canvas.UP) == 1 || getKeyState(Canvas.DOWN) == 1) {
                                ++this.gameVars[37];
                                if (this.gameVars[37] >= 2) {
                                    this.gameVars[37] = 0;
                                }
                            }

                            if (getKeyState(Canvas.FIRE) == 1) {
                                // Choice 0 moves to sub-state 6, and the other choice moves to 4.
                                // Both choices reset the soft-key titles.
                                if (this.gameVars[37] == 0) {
                                    setClipRect(this.graphics, 0, 0, 240, 240);
                                    this.graphics.setColor(0, 0, 0);
                                    fillRectangle(this.graphics, 0, 0, 240, 240);
                                    drawCenteredLine(this.graphics, 56, "\u30e9\u30f3\u30ad\u30f3\u30b0\u767b\u9332\u4e2d");
                                    drawCenteredLine(this.graphics, 72, "\u901a\u4fe1\u4e2d\u2026");
                                    this.gameVars[33] = 6;
                                    setTitles("", "");
                                } else {
                                    this.gameVars[33] = 4;
                                    this.gameVars[37] = 0;
                                    setTitles(this.texts[21], "");
                                }
                            }
                        }

                        if (this.gameVars[33] == 3) {
                            setClipRect(this.graphics, 0, 0, 240, 240);
                            this.graphics.setColor(0, 0, 0);
                            fillRectangle(this.graphics, 0, 0, 240, 240);
                            drawCenteredLine(this.graphics, 45, "\u975e\u4f1a\u5458\u3067\u3059");
                            drawCenteredLine(this.graphics, 85, "\u672c\u30a2\u30d7\u30ea\u306e\u3054\u5229\u7528\u306b\u306f");
                            drawCenteredLine(this.graphics, 100, "\u4f1a\u5458\u767b\u9332\u304c\u5fc5\u8981\u3067\u3059");
                            this.graphics.setColor(200, 0, 0);
                            if (this.gameVars[37] == 0) {
                                drawColoredText(this.graphics, 72, 130, ">", 255, 0, 0);
                            } else {
                                drawColoredText(this.graphics, 72, 146, ">", 255, 0, 0);
                            }

                            drawCenteredLine(this.graphics, 130, "\u767b\u9332\u3057\u306b\u884c\u304f");
                            drawCenteredLine(this.graphics, 146, "\u884c\u304b\u306a\u3044\u3000\u3000");
                            if (getKeyState(1) == 1 || getKeyState(6) == 1) {
                                ++this.gameVars[37];
                                if (this.gameVars[37] >= 2) {
                                    this.gameVars[37] = 0;
                                }
                            }

                            if (getKeyState(8) == 1) {
                                if (this.gameVars[37] != 0) {
                                    this.gameVars[33] = 4;
                                    this.gameVars[37] = 0;
                                    setTitles("\uff80\uff72\uff84\uff99", "");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Fills bytes 83-85 and 62-64 of imageData from six consecutive itemPalettes entries. For example,
     * index 2 reads itemPalettes[12..17]. Then bytes 37-98 get a fresh CRC and the result becomes
     * images[2], whatever the index.
     */
    private void applyItemPalette(int index) {
        try {
            long t0 = System.currentTimeMillis();
            this.pngStream.reset();
            // The patch must come before pngStream.write, because both patched ranges lie inside the
            // 62 bytes starting at offset 37 that get the fresh CRC.
            this.imageData[83] = (byte)this.itemPalettes[index * 6];
            this.imageData[84] = (byte)this.itemPalettes[index * 6 + 1];
            this.imageData[85] = (byte)this.itemPalettes[index * 6 + 2];
            this.imageData[62] = (byte)this.itemPalettes[index * 6 + 3];
            this.imageData[63] = (byte)this.itemPalettes[index * 6 + 4];
            this.imageData[64] = (byte)this.itemPalettes[index * 6 + 5];
            this.pngStream.write(this.imageData, 37, 62);
            this.crcChunk = this.crcCalculator.appendCrc(this.pngStream.toByteArray(), 58);
            // crcChunk needs at least 62 bytes. If it is shorter, arraycopy throws, the catch
            // below prints it, and images[2] keeps its old image.
            System.arraycopy(this.crcChunk, 0, this.imageData, 37, 62);
            this.images[2] = Image.createImage(this.imageData, 0, this.imageData.length);
            long t1 = System.currentTimeMillis();
            System.out.println(new StringBuffer("chk_2:").append(t1 - t0).toString());
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entities form a doubly linked list. Field 49 links to the previous entry and field 50 to the
     * next, with gameVars[86] as head and gameVars[87] as tail. Index 0 is never unlinked.
     */
    private void removeEntity(int index) {
        if (index != 0) {
            if (index == this.gameVars[86]) {
                this.gameVars[86] = this.entities[index][50];
            } else {
                this.entities[this.entities[index][49]][50] = this.entities[index][50];
            }

            if (index == this.gameVars[87]) {
                this.gameVars[87] = this.entities[index][49];
            } else {
                this.entities[this.entities[index][50]][49] = this.entities[index][49];
            }

            // Fields 48 and 50 survive the wipe, so the removed entity's next link can still be
            // read afterwards.
            for(int i = 0; i < 58; ++i) {
                if (i != 48 && i != 50) {
                    this.entities[index][i] = 0;
                }
            }

            // Field 1 is set to 999, not 0. allocEntity reuses only slots whose field 1 is 0, so
            // this slot is not handed out again by it.
            this.entities[index][1] = 999;
            // If the removed entity is the one stored in gameVars[68], that pair of gameVars is
            // cleared too.
            if (index == this.gameVars[68]) {
                this.gameVars[67] = 0;
                this.gameVars[68] = 0;
            }

        }
    }

    /**
     * Returns the first free slot from start up to, but not including, gameVars[15], after zeroing
     * all 58 of its fields. Slot 0 is never returned and slot 2 is always skipped. Returns -1 when
     * no slot is free.
     */
    private int allocEntity(int start) {
        int slot = start;
        if (start == 0) {
            slot++;
        }
        do {
            if (this.entities[slot][1] == 0 && slot != 2) {
                for(int i = 0; i < 58; ++i) {
                    this.entities[slot][i] = 0;
                }

                return slot;
            }

            ++slot;
        } while(slot != this.gameVars[15]);

        return -1;
    }

    /**
     * Returns 1 only when field 0 is 1 or 2 and field 42 is not 999. Otherwise returns 0.
     */
    private int isActive(int entityIndex) {
        if ((this.entities[entityIndex][0] != 1 && this.entities[entityIndex][0] != 2) || this.entities[entityIndex][42] == 999) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Each box is position (fields 5, 6) plus offset (17, 18), with width and height in 19 and 20.
     * For example, x 100, offset 4 and width 10 span 104 to 114. Edges are inclusive, so boxes
     * that only touch still count as a hit.
     */
    private int collides(int entity1, int entity2) {
        int right2 = this.entities[entity2][5] + this.entities[entity2][17] + this.entities[entity2][19];
        int bottom2 = this.entities[entity2][6] + this.entities[entity2][18] + this.entities[entity2][20];
        int top2 = this.entities[entity2][6] + this.entities[entity2][18];
        int left2 = this.entities[entity2][5] + this.entities[entity2][17];
        int right1 = this.entities[entity1][5] + this.entities[entity1][17] + this.entities[entity1][19];
        int bottom1 = this.entities[entity1][6] + this.entities[entity1][18] + this.entities[entity1][20];
        int top1 = this.entities[entity1][6] + this.entities[entity1][18];
        int left1 = this.entities[entity1][5] + this.entities[entity1][17];

        // A target whose four box fields are all 0 never collides.
        if (this.entities[entity2][17] == 0 && this.entities[entity2][19] == 0 && this.entities[entity2][18] == 0 && this.entities[entity2][20] == 0) {
            return 0;
        } else {
            // Entity 0 uses a fixed box from x+2 to x+14. When gameVars[42] is 1 the box runs from
            // y-24 to y-1, and when it is -1 from y to y+23. A nonzero gameVars[64] lowers the top
            // by 8.
            if (entity1 == 0) {
                if (this.gameVars[42] == 1) {
                    left1 = this.entities[entity1][5] + 2;
                    right1 = this.entities[entity1][5] + 14;
                    top1 = this.entities[entity1][6] - 24;
                    bottom1 = this.entities[entity1][6] - 1;
                }

                if (this.gameVars[42] == -1) {
                    left1 = this.entities[entity1][5] + 2;
                    right1 = this.entities[entity1][5] + 14;
                    top1 = this.entities[entity1][6];
                    bottom1 = this.entities[entity1][6] + 23;
                }

                if (this.gameVars[64] != 0) {
                    top1 += 8;
                }

                if (right2 >= left1 && left2 <= right1 && bottom2 >= top1 && top2 <= bottom1) {
                    return 1;
                }
            } else if ((this.entities[entity2][17] != 0 || this.entities[entity2][19] != 0 || this.entities[entity2][18] != 0 || this.entities[entity2][20] != 0) && right2 >= left1 && left2 <= right1 && bottom2 >= top1 && top2 <= bottom1) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Runs only while entities[0][36] is at most 15. Priority order is the gameVars[64] pose, then
     * the climbing pose, then walking. A nonzero gameVars[11] picks the alternate frame in each
     * case.
     */
    private void updateSprite() {
        if (this.entities[0][36] <= 15) {
            if (this.gameVars[64] != 0 && this.climbing == 0) {
                this.playerPose = 6;
            } else if (this.climbing == 1) {
                this.playerPose = 11;
                if (this.stepCount % 3 == 0 || this.stepCount % 4 == 0) {
                    this.playerPose = 15;
                }

                if (this.gameVars[11] != 0) {
                    this.playerPose = 12;
                }

            } else {
                if (this.gameVars[36] == 0) {
                    if (this.playerPose == 9 || this.playerPose == 10 || this.playerPose == 23 || this.playerPose == 24) {
                        // The sound plays only when leaving images 9, 10, 23 or 24. It is skipped
                        // on map ids 81, 82, 83 and 223, and on maps 74 and 75 unless y is above
                        // 16.
                        if (this.gameVars[12] == 0 && this.gameVars[10] != 223 && this.entities[0][34] > 0 && this.gameVars[10] != 81 && this.gameVars[10] != 82 && this.gameVars[10] != 83 && (this.gameVars[10] != 74 || this.gameVars[10] == 74 && this.entities[0][6] > 16) && (this.gameVars[10] != 75 || this.gameVars[10] == 75 && this.entities[0][6] > 16)) {
                            playSound(30, 1);
                        }

                        this.stepCount = 0;
                    }

                    // Only step counts 0, 1, 3, 6, 9 and 12 change the frame. Every other value
                    // keeps the previous sprite.
                    switch (this.stepCount) {
                        case 0:
                            this.playerPose = 0;
                            if (this.gameVars[11] != 0) {
                                this.playerPose = 4;
                            }
                            break;
                        case 1:
                            this.playerPose = 14;
                            if (this.gameVars[11] != 0) {
                                this.playerPose = 4;
                            }
                            break;
                        case 2:
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                        case 10:
                        case 11:
                        default:
                            break;
                        case 3:
                            this.playerPose = 1;
                            if (this.gameVars[11] != 0) {
                                this.playerPose = 5;
                            }
                            break;
                        case 6:
                            this.playerPose = 2;
                            if (this.gameVars[11] != 0) {
                                this.playerPose = 8;
                            }
                            break;
                        case 9:
                            this.playerPose = 1;
                            if (this.gameVars[11] != 0) {
                                this.playerPose = 5;
                            }
                            break;
                        case 12:
                            this.playerPose = 3;
                            if (this.gameVars[11] != 0) {
                                this.playerPose = 7;
                            }
                    }
                } else {
                    this.playerPose = 9;
                    if (this.gameVars[11] != 0) {
                        this.playerPose = 10;
                    }

                    this.stepCount = 0;
                }

                // The step advances only while walking is nonzero. After 14 it wraps to 3, so
                // steps 0 and 1 show only at the start of a walk.
                if (this.walking != 0) {
                    ++this.stepCount;
                    if (this.stepCount > 14) {
                        this.stepCount = 3;
                    }
                }

            }
        }
    }


    // -----------------------------
    private void loadImageGroup(int idx) {
        try {
            if (idx == 2) {
                if (images[2] == null) {
                    InputStream measuringStream;
                    measuringStream = getClass().getResourceAsStream("/2.png");
                    // The first reads measure how many bytes the resource yields, reading until
                    // the stream ends. The stream is then reopened, and the bytes are kept in
                    // imageData so patchImage can edit them later.
                    int size = 0;
                    for (int n; (n = measuringStream.read(fileBuffer, size, fileBuffer.length - size)) > 0;)
                        size += n;
                    measuringStream.close();
                    InputStream in = getClass().getResourceAsStream(
                            "/2.png"
                    );
                    in.read(fileBuffer, 0, size);
                    in.close();
                    pngStream.write(fileBuffer, 0, size);
                    imageData = pngStream.toByteArray();
                    images[2] = Image.createImage(imageData, 0, imageData.length);
                }
                // Runs even when the image already exists, so images[2] is always rebuilt from the
                // current, possibly recoloured, imageData.
                images[2] = Image.createImage(imageData, 0, imageData.length);
            } else {
                images[idx] = Image.createImage((new StringBuffer("/")).append(idx).append(".png").toString());
                imageCounts[idx] = 1;
            }

            System.gc();

        } catch (Exception exception) {
        }
    }
    // -----------------------------

    // Keeps trying until the image loads
    private void loadImageRetry(int slot, int fileNumber) {
        // Never returns if the resource cannot be loaded. Every failure is swallowed and retried
        // at once.
        for (; ; ) {
            try {
                images[slot] = Image.createImage((new StringBuffer("/")).append(fileNumber).append(".png").toString());
                imageCounts[slot] = 1;
                break;
            } catch (Exception exception) {
            }
        }
    }

    private void playStateSound() {
        try {
            int sound = 0;
            // A first mapData byte of 240 overrides the stage selection, and gameVars[10] picks 14
            // or 13.
            if ((mapData[0] & 0xff) == 240) {
                if (gameVars[10] == 197) {
                    sound = 14;
                } else {
                    sound = 13;
                }
                playSound(sound, 0);
                return;
            }
            // gameVars[9] values outside 0..15 play nothing.
            switch (gameVars[9]) {
                default:
                    break;

                case 0: // '\0'
                    sound = 5;
                    playSound(sound, 0);
                    break;

                case 1: // '\001'
                    sound = 3;
                    playSound(sound, 0);
                    break;

                case 2: // '\002'
                    sound = 10;
                    playSound(sound, 0);
                    break;

                case 3: // '\003'
                    sound = 8;
                    playSound(sound, 0);
                    break;

                case 4: // '\004'
                    sound = 9;
                    playSound(sound, 0);
                    break;

                case 5: // '\005'
                    sound = 4;
                    playSound(sound, 0);
                    break;

                case 6: // '\006'
                    sound = 7;
                    playSound(sound, 0);
                    break;

                case 7: // '\007'
                    sound = 6;
                    playSound(sound, 0);
                    break;

                case 8: // '\b'
                case 9: // '\t'
                case 10: // '\n'
                case 11: // '\013'
                    sound = 11;
                    playSound(sound, 0);
                    break;

                case 12: // '\f'
                case 13: // '\r'
                case 14: // '\016'
                case 15: // '\017'
                    sound = 12;
                    playSound(sound, 0);
                    break;

            }
        } catch (Exception exception) {
            return;
        }
    }

    private static void addRecord(RecordStore store, int value) throws RecordStoreException {
        // Stored as decimal text so loadRecord can parse it back.
        byte[] output = Integer.toString(value).getBytes();
        store.addRecord(output, 0, output.length);
    }

    private void patchImage(int x, int y, int r, int g, int b) {
        try {
            pngStream.reset();
            imageData[41] = (byte) r;
            imageData[42] = (byte) g;
            imageData[43] = (byte) b;
            // The 62 bytes from offset 37 are a CRC region: 58 bytes are checksummed and the
            // 4-byte CRC follows. Changing bytes 41..43 without recomputing it would make the PNG
            // fail its chunk check in createImage.
            pngStream.write(imageData, 37, 62);
            crcChunk = crcCalculator.appendCrc(pngStream.toByteArray(), 58);
            // Only 62 bytes are copied back, so appendCrc must return at least 37..98's worth of
            // data.
            System.arraycopy(crcChunk, 0, imageData, 37, 62);
            images[2] = Image.createImage(imageData, 0, imageData.length);
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // -----------------------------
    private void recordHighScore(int score) {
        // hiScores is kept in descending order, and the new score bubbles up from slot 4. Example:
        // [50,40,30,20,10] with 35 becomes [50,40,35,30,20]. A score that ties an entry is not
        // inserted above it.
        if (gameVars[30] != 1) return;
        if (hiScores[4] < score) hiScores[4] = score;
        if (hiScores[3] < score) {
            hiScores[4] = hiScores[3];
            hiScores[3] = score;
        }
        if (hiScores[2] < score) {
            hiScores[3] = hiScores[2];
            hiScores[2] = score;
        }
        if (hiScores[1] < score) {
            hiScores[2] = hiScores[1];
            hiScores[1] = score;
        }
        if (hiScores[0] < score) {
            hiScores[1] = hiScores[0];
            hiScores[0] = score;
        }
        System.out.println("HiScore3");
        // Offsets 36..52 step by 4 so each slot gets its own record, 9..13.
        saveRecord(36, hiScores[0]);
        saveRecord(40, hiScores[1]);
        saveRecord(44, hiScores[2]);
        saveRecord(48, hiScores[3]);
        saveRecord(52, hiScores[4]);
    }
    // -----------------------------

    private void playSound(int sound, int loop) {
        int slot = 0;
        // Sounds above 23 are effects on the alternating slots 2 and 3. Lower numbers are the
        // foreground track, and soundPlaying[0] marks it as playing.
        if (sound > 23) slot = 2;
        else soundPlaying[0] = 1;
        // gameVars[31] is the sound setting. 0 mutes everything. 1 allows sounds up to 25 plus 29
        // and 34. 2 allows only 15 and above, except 22 and 23.
        if (gameVars[31] == 0) return; //音声設定
        if (gameVars[31] == 1) {
            if (sound > 25) {
                if (sound != 34) {
                    if (sound != 29) return;
                }
            }
        }
        if (gameVars[31] == 2) {
            if (sound < 15) return;
        }
        if (gameVars[31] == 2) {
            if (sound == 22) return;
            if (sound == 23) return;
        }
        if (sound == 36) return;
        try {
            // these sounds are only logged, not played
            if (sound == 28 || sound == 31 || sound == 37 || sound == 41 || sound == 42
                    || sound == 44 || sound == 46 || sound == 48 || sound == 50 || sound == 52
                    || sound == 54 || sound == 56 || sound == 58 || sound == 59) {
                System.out.println((new StringBuffer("mmf play:")).append(sound).toString());
                return;
            }
            if (slot == 0) {
                soundLoops[0] = loop;
                slotSounds[0] = sound;
                try {
                    // SoundPlayer is zero-based, so sound n plays entry n-1.
                    soundPlayer.play(sound - 1, loop);
                } catch (Exception e) {
                }
            } else {
                if (slotSounds[2] == 36 || slotSounds[3] == 36) if (sound == 36) return;
                // These three effects take both slots at once and set channelIndex to 34, so the
                // next effect goes to slot 2.
                if (sound == 39 || sound == 51 || sound == 53) {
                    slotSounds[2] = sound;
                    slotSounds[3] = sound;
                    channelIndex = 34;
                    try {
                        soundPlayer.play(sound - 1, loop);
                    } catch (Exception e) {
                    }
                    return;
                }
                // Other effects play only once gameVars[4] reaches 16. Below that they are dropped
                // silently.
                if (gameVars[4] >= 16) {
                    if (channelIndex != 2) {
                        try {
                            soundPlayer.play(sound - 1, loop);
                            slotSounds[2] = sound;
                            channelIndex = 2;
                        } catch (Exception e) {
                            System.out.println((new StringBuffer("mPlayErr[2]:")).append(e.toString()).toString());
                        }
                        return;
                    }
                    // Only reached when the last effect used slot 2, so effects alternate between
                    // slots 2 and 3.
                    if (channelIndex != 3) {
                        try {
                            soundPlayer.play(sound - 1, loop);
                            slotSounds[3] = sound;
                            channelIndex = 3;
                        } catch (Exception e) {
                            System.out.println((new StringBuffer("mPlayErr[3]:")).append(e.toString()).toString());
                        }
                        return;
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println((new StringBuffer("mPlay error:")).append(sound).append(" ").append(exception.toString()).toString());
            return;
        }
    }

    private void stopSounds() {
        try {
            SoundPlayer.stopMidi();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        soundPlaying[0] = 0;
        soundPlaying[1] = 0;
        // 999 marks a slot as holding no sound, and it matches no real sound number.
        slotSounds[0] = 999;
        slotSounds[1] = 999;
        resetEffects();
    }

    private void stopPlayback(int arg) {
        try {
            // MIDI is stopped only when an effect slot holds sound 32. soundPlaying[1] is cleared
            // either way.
            if (slotSounds[2] == 32) {
                SoundPlayer.stopMidi();
            }
            if (slotSounds[3] == 32) {
                SoundPlayer.stopMidi();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            //mStoperr1
            System.out.println((new StringBuffer("mStoperr1:")).append(exception.toString()).toString());
        }
        soundPlaying[1] = 0;
    }

    private void saveRecord(int offset, int data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(
                    "rockman5", false
            );
            byte buff[] = Integer.toString(data).getBytes();
            if (offset == 0) offset = 1;
            // The record id is the offset divided by 4, so offsets 36..52 land in records 9..13.
            // The store is opened without create, so it must already exist. Any failure ends the
            // MIDlet.
            rs.setRecord(offset / 4, buff, 0, buff.length);
            rs.closeRecordStore();
            System.out.println((new StringBuffer("保存完了:")).append(offset).toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    private int loadRecord(int offset) {
        int res = 0;
        try {
            if (offset == 0) offset = 1;
            RecordStore rs = RecordStore.openRecordStore("rockman5", false);
            // Records hold decimal text written by Integer.toString, so parseInt reads them back.
            // After a failure, 0 is returned while the MIDlet is being destroyed.
            byte kiroku[] = rs.getRecord(offset / 4);
            res = Integer.parseInt(new String(kiroku));
            rs.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            midlet.notifyDestroyed();
        }
        return res;
    }


    private void saveGameData() {
        try {
            RecordStore rs = RecordStore.openRecordStore("rockman5", false);
            for (int cnt = 0; cnt < 38; cnt++) {
                byte buff[] = Integer.toString(gameVars[cnt + 200]).getBytes();
                // gameVars[200..237] go to records 56..93, since 224 / 4 = 56.
                rs.setRecord((224) / 4 + cnt, buff, 0, buff.length);
            }
            rs.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            midlet.notifyDestroyed();
        }
    }
    // -----------------------------

    protected final void keyPressed(int keyCode) {
        // Phase 606 hands raw key codes to the prompt screen and skips the game's bitmask.
        if (gameVars[4] == 606) {
            promptScreen.pressKey(keyCode);
            return;
        }
        if (keyCode == 0) return;
        int input = 0;
        switch (keyCode) {
            case KEY_NUM1: // '1'
                input = KEY_NUM1;
                break;

            case KEY_NUM3: // '3'
                input = KEY_NUM3;
                break;

            case KEY_NUM5: // '5'
                input = KEY_NUM5;
                break;

            case KEY_NUM7: // '7'
                input = KEY_NUM7;
                break;

            case KEY_NUM9: // '9'
                input = KEY_NUM9;
                break;

            case KEY_NUM2: // '2'
                input = Canvas.UP;
                break;

            case KEY_NUM4: // '4'
                input = Canvas.LEFT;
                break;

            case KEY_NUM8: // '8'
                input = Canvas.DOWN;
                break;

            case KEY_NUM6: // '6'
                input = Canvas.RIGHT;
                break;

            case KEY_STAR: // '*'
                input = KEY_STAR;
                break;

            case KEY_POUND: // '#'
                input = KEY_POUND;
                break;

            case KEY_NUM0: // '0'
                input = KEY_NUM0;
                break;

            case -6: // left soft key
                input = 60;
                break;

            case -7: // right soft key
                input = 61;
                break;

            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP: // '\001'
                        input = Canvas.UP;
                        break;

                    case Canvas.LEFT: // '\002'
                        input = Canvas.LEFT;
                        break;

                    case Canvas.RIGHT: // '\005'
                        input = Canvas.RIGHT;
                        break;

                    case Canvas.DOWN: // '\006'
                        input = Canvas.DOWN;
                        break;

                    case Canvas.FIRE: // '\b'
                        input = Canvas.FIRE;
                        break;
                }
                break;
        }
        if (input == 49) {
            heldKeys |= 4L;
            // Key 1 also holds bit 2 (left) and bit 48 (key 0), so 1 acts as left plus 0; key 3
            // below does the same with bit 5 (right). Releasing 1 or 3 clears those shared bits
            // even if 4, 6 or 0 is still down.
            heldKeys |= 0x1000000000000L;
        }
        if (input == 51) {
            heldKeys |= 0x20L;
            heldKeys |= 0x1000000000000L;
        }
        // heldKeys is a held-key bitmask with bit n set for input code n. Codes go up to 61, so
        // they fit a long. An unmapped key leaves input at 0 and sets bit 0.
        heldKeys |= 1L << input;
    }

    protected final void keyReleased(int keyCode) {
        if (gameVars[4] == 606) {
            promptScreen.releaseKey(keyCode);
            return;
        }
        if (keyCode == 0) return;
        int input = 0;
        switch (keyCode) {
            case KEY_NUM1: // '1'
                input = KEY_NUM1;
                break;

            case KEY_NUM3: // '3'
                input = KEY_NUM3;
                break;

            case KEY_NUM5: // '5'
                input = KEY_NUM5;
                break;

            case KEY_NUM7: // '7'
                input = KEY_NUM7;
                break;

            case KEY_NUM9: // '9'
                input = KEY_NUM9;
                break;

            case KEY_NUM2: // '2'
                input = Canvas.UP;
                break;

            case KEY_NUM4: // '4'
                input = Canvas.LEFT;
                break;

            case KEY_NUM8: // '8'
                input = Canvas.DOWN;
                break;

            case KEY_NUM6: // '6'
                input = Canvas.RIGHT;
                break;

            case KEY_STAR: // '*'
                input = KEY_STAR;
                break;

            case KEY_POUND: // '#'
                input = KEY_POUND;
                break;

            case KEY_NUM0: // '0'
                input = KEY_NUM0;
                break;

            case -6: // left soft key
                input = 60;
                break;

            case -7: // right soft key
                input = 61;
                break;

            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP: // '\001'
                        input = 1;
                        break;

                    case Canvas.LEFT: // '\002'
                        input = 2;
                        break;

                    case Canvas.RIGHT: // '\005'
                        input = 5;
                        break;

                    case Canvas.DOWN: // '\006'
                        input = 6;
                        break;

                    case Canvas.FIRE: // '\b'
                        input = 8;
                        break;
                }
                break;
        }
        if (input == 49) {
            heldKeys &= ~4L;
            heldKeys &= ~0x1000000000000L;
        }
        if (input == 51) {
            heldKeys &= ~0x20L;
            heldKeys &= ~0x1000000000000L;
        }
        heldKeys &= ~(1L << input);
    }

    protected final void hideNotify() {
        if (gameVars[4] == 605) return;
        if (gameVars[4] == 606) return;
        // The early returns keep pendingPhase from being overwritten with 605 when the canvas is
        // hidden twice or while the prompt is up.
        pendingPhase = gameVars[4];
        gameVars[4] = 605;
        stopSounds();
    }

    // PromptListener callbacks
    public final void onCancel() {
        // When promptState is 16, cancelling returns to phase 16 with gameVars[7] reset.
        // Otherwise it goes to phase 180, like submit and confirm.
        if (promptState == 16) {
            gameVars[7] = 0;
            gameVars[4] = 16;
        } else {
            gameVars[4] = 180;
        }
    }

    public final void onAccept() {
        if (promptState == 16) {
            gameVars[7] = 0;
            gameVars[4] = 16;
        } else {
            gameVars[4] = 180;
        }
    }

    public final void onSubmit() {
        gameVars[4] = 180;
    }

    public final void onConfirm() {
        gameVars[4] = 180;
    }


  private int collideWithEntity(int entityA) {
    int result = 0;
    int reach = 8;

    if (gameVars[42] == 1) {
      // The loop runs (w-1)/16+1 times for width w in entities[0][19], one probe per 16 pixels;
      // for w=24 that is 2 probes at x and x+16. The probe after the loop covers the right edge at
      // x+w-1.
      for (int step = 0; step < (entities[0][19] - 1) / 16 + 1; step++) {
        // The map row is the probe's y over 16 plus 4 and the column is its x over 16 plus 1, so
        // the map has a margin of 4 rows above and 1 column to the left; gameVars[53] is the row
        // stride.
        int tileIdx = 255 & mapData[((entities[0][6] + entities[0][18] + entities[0][20]) / 16 + 4)
            * gameVars[53] + ((entities[0][5] + entities[0][17] + (step << 4)) / 16 + 1)];
        int tileType = tileTypes[tileIdx];

        if ((entities[0][36] == 0 && tileType == 4) || tileType == 5) {
          entities[0][34] = 0;
        }
        // Tile types 1, 4, 9 and 10 block. Hitting one also resets platformFrames, so a platform
        // chain restarts after touching solid ground.
        if (tileType == 1 || tileType == 4 || tileType == 9 || tileType == 10) {
          result = 1;
          platformFrames = 0;
          break;
        }
      }
      int tileIdx = 255 & mapData[((entities[0][6] + entities[0][18] + entities[0][20]) / 16 + 4)
          * gameVars[53] + ((entities[0][5] + entities[0][17] + entities[0][19] - 1) / 16 + 1)];
      int tileType = tileTypes[tileIdx];

      if ((entities[0][36] == 0 && tileType == 4) || tileType == 5) {
        entities[0][34] = 0;
      }
      if (tileType == 1 || tileType == 4 || tileType == 9 || tileType == 10) {
        result = 1;
      }
    }

    if (gameVars[42] == -1) {
      for (int step = 0; step < (entities[0][19] - 1) / 16 + 1; step++) {
        // This branch probes one pixel less in y than the gameVars[42]==1 branch, and it never
        // clears entities[0][34].
        int tileIdx = 255 & mapData[((entities[0][6] + entities[0][18] + entities[0][20] - 1) / 16 + 4)
            * gameVars[53] + ((entities[0][5] + entities[0][17] + (step << 4)) / 16 + 1)];
        int tileType = tileTypes[tileIdx];
        if (tileType == 1 || tileType == 4 || tileType == 9 || tileType == 10) {
          result = 1;
          platformFrames = 0;
          break;
        }
      }
      int tileIdx = 255 & mapData[((entities[0][6] + entities[0][18] + entities[0][20] - 1) / 16 + 4)
          * gameVars[53] + ((entities[0][5] + entities[0][17] + entities[0][19] - 1) / 16 + 1)];
      int tileType = tileTypes[tileIdx];
      if (tileType == 1 || tileType == 4 || tileType == 9 || tileType == 10) {
        result = 1;
      }
    }

    if (gameVars[42] == 1) {
      // Walk the entity list looking for a platform the player stands on
      int entityB = gameVars[86];
      while (true) {
        if (entities[entityB][1] != 0 && (entities[entityB][44] & 0x40) != 0) {
          if (entities[entityB][0] == 1) {
            // reach is never reset inside the walk, so once a type-1 entity is seen, every later
            // entity is tested with 16.
            reach = 16;
          }

          // The player counts as on the platform when x+4..x+12 overlaps the platform's horizontal
          // span and its y is within reach above, or 4 below, the platform's top.
          if (entities[0][5] + 4 <= entities[entityB][5] + entities[entityB][17] + entities[entityB][19]
              && entities[0][5] + 12 >= entities[entityB][5] + entities[entityB][17]
              && entities[0][6] - reach <= entities[entityB][6] + entities[entityB][18] + 4
              && entities[0][6] + 12 >= entities[entityB][6] + entities[entityB][18]) {
            gameVars[36] = 0;
            entities[0][9] = entities[entityB][6] + entities[entityB][18] - entities[0][6];

            if (gameVars[67] == entityB && gameVars[24] == 9) {
              gameVars[67] = 0;

              gameVars[259] -= 8;
            }

            if (gameVars[68] == entityB && gameVars[24] == 11) {
              if (entities[entityB][1] == 37) {
                gameVars[27] = 1;
              }

              if (entities[entityB][1] == 38) {
                gameVars[27] = 0;
              }
            }

            switchScript(entityB, 29);

            // Platform motion in entities[entityB][8] carries over only when entityA is 1 and
            // entities[entityB][37] is 0.
            if (entities[entityB][8] != 0 && entities[entityB][37] == 0 && entityA == 1) {
              entities[0][8] += entities[entityB][8];
            }

            entities[0][40] = 0;

            // platformFrames counts up to 2 and stays there. entities[0][40] is set only on a landing
            // that finds it already at 2.
            if (entities[entityB][9] == 0 && platformFrames == 2) {
              entities[0][40] = lookupRowLengths[lookupRow] - 1;
            }

            if (platformFrames != 2) {
              ++platformFrames;

              stepCount = 0;
            }

            return 1;
          }
        }

        if (entityB == gameVars[87]) {
          return result;
        }

        entityB = entities[entityB][50];
      }
    }

    return result;
  }

  private int randomBelow(int bound) {
    // The shift gives -2^30..2^30-1, so the negation below cannot overflow the way negating
    // Integer.MIN_VALUE would. The result is 0..bound-1. A bound of 0 throws ArithmeticException.
    int value = random.nextInt() >> 1;
    if (value < 0) {
      value = -value;
    }
    return value % bound;
  }

  private void setRandomSeed(long seed) {
    random.setSeed(seed);
  }

  private int spawnEntity(short x, short y, int bank, int script, int entityDirection, int startSlot) {
    int entity = allocEntity(startSlot);
    // All 58 fields are zeroed first so a reused slot keeps nothing from its previous entity.
    for (int field = 0; field < 58; field++)
      entities[entity][field] = 0;

    entities[entity][0] = bank;
    entities[entity][1] = script;
    entities[entity][4] = 0;
    entities[entity][5] = x;
    entities[entity][6] = y;
    insertSorted(entity);
    return entity;
  }

  private void drawOutlinedText(Graphics g, int x, int y, String text) {
    setClipRect(g, 0, 0, 240, 240);
    setGraphicsColor(g, 0, 0, 0);
    // Three black copies offset right, down and diagonally form the outline before the white text
    // goes on top.
    drawStringAt(g, text, x + 1, y + 1);
    drawStringAt(g, text, x, y + 1);
    drawStringAt(g, text, x + 1, y);
    setGraphicsColor(g, 255, 255, 255);
    drawStringAt(g, text, x, y);
  }

  private void drawColoredText(Graphics g, int x, int y, String text, int colorR, int colorG, int colorB) {
    setClipRect(g, 0, 0, 240, 240);
    setGraphicsColor(g, 0, 0, 0);
    drawStringAt(g, text, x + 1, y + 1);
    drawStringAt(g, text, x, y + 1);
    drawStringAt(g, text, x + 1, y);
    setGraphicsColor(g, colorR, colorG, colorB);
    drawStringAt(g, text, x, y);
  }

  private void drawRightText(Graphics g, int x, int y, String text) {
    int stringWidth = font.stringWidth(text);

    setClipRect(g, 0, 0, 240, 240);
    setGraphicsColor(g, 0, 0, 0);
    // The text's right edge lands at x=192, one pixel further for the shadow.
    drawStringAt(g, text, 192 - stringWidth + 1, (y + 1));
    drawStringAt(g, text, 192 - stringWidth, (y + 1));
    drawStringAt(g, text, 192 - stringWidth + 1, (y));
    setGraphicsColor(g, 255, 255, 255);
    drawStringAt(g, text, 192 - stringWidth , (y));
  }

  private static void drawCenteredString(Graphics g, int y, String text) {
    g.setColor(0xffffff);
    // The clip is widened to the full screen because earlier draws leave a smaller clip set.
    g.setClip(0, 0, 240, 320);
    g.drawString(text, 240 / 2, y, Graphics.TOP | Graphics.HCENTER);
  }

  private static void drawStringPlain(Graphics g, int x, int y, String text, int mode) {
    g.drawString(text, x, y, 0);
  }

  private void drawGlyphs(Graphics g, int x, int y, String text) {
    for (int drawX = x, index = 0; index < text.length(); index++) {
      // A character found in both texts[0] and texts[1] is drawn twice at the same spot, from
      // pattern 768 and from 885.
      if (texts[0].indexOf(text.charAt(index)) != -1)
        drawPattern(g, 2, 8, 8, drawX, y, texts[0].indexOf(text.charAt(index)) + 768);
      if (texts[1].indexOf(text.charAt(index)) != -1)
        drawPattern(g, 2, 8, 8, drawX, y, 885 + texts[1].indexOf(text.charAt(index)));
      drawX += 8;
    }
  }

  private void drawCenteredText(Graphics g, int y, String text) {
    // Glyphs are 8 pixels wide; 10 characters give (240-80)/2 = 80.
    int x = (240 - (text.length() << 3)) / 2;
    for (int index = 0; index < text.length(); index++) {
      if (texts[0].indexOf( text.charAt( index ) ) != -1 )
        drawPattern(g, 2, 8, 8, x, y, texts[0].indexOf( text.charAt( index ) ) + 768 );
      x += 8;
    }
  }

  private void drawGlyphsAt(Graphics g, int x, int y, String s) {
    for (int drawX = x, index = 0; index < s.length(); index++) {
      if (texts[0].indexOf(s.charAt(index)) != -1)
        drawPattern(g, 2, 8, 8, drawX, y, texts[0].indexOf(s.charAt(index)) + 768);
      drawX += 8;
    }
  }

  private void drawGlyphsRightAligned(Graphics g, int x, int y, String s) {
    int width = s.length() << 3;

    // The text ends at x=154 on row 188 whatever x and y are; 3 characters start at 130.
    for (int drawX = 154, index = 0; index < s.length(); index++) {
      if (texts[0].indexOf(s.charAt(index)) != -1) {
        drawPattern(g, 2, 8, 8, drawX - width, 188, texts[0].indexOf(s.charAt(index)) + 768);
      }
      drawX += 8;
    }
  }

  private void drawCenteredLine(Graphics g, int y, String s) {
    drawOutlinedText(g, (240 - font.stringWidth(s)) / 2, y, s);
  }

  private void drawImageRegion(Graphics g, Image image, int destX, int destY, int x_source, int y_source, int width_source, int height_source) {
    g.drawRegion(image, x_source, y_source, width_source, height_source, transform, destX, destY, 0);
  }

  // Shadowed text drawn twice; scrolls left once gameVars[72] passes 64
  private void drawScrollingText(Graphics g, String text) {
    setClipRect(g, 16, 0, 208, 240);
    setGraphicsColor(g, 100, 100, 100);
    if (gameVars[72] < 64) {
      drawStringAt(g, text, 17, 169);
      drawStringAt(g, text, 17 + font.stringWidth(texts[42 + gameVars[24]]) + 12, 169);
      setGraphicsColor(g, 255, 255, 255);
      drawStringAt(g, text, 16, 168);
      drawStringAt(g, text, 16 + font.stringWidth(texts[42 + gameVars[24]]) + 12, 168);
      return;
    }
    // Past 64 the text moves one pixel left per unit of gameVars[72]; at 80 it starts at x=1. The
    // second copy follows after the width of texts[42+gameVars[24]] plus a 12-pixel gap.
    drawStringAt(g, text, 17 - gameVars[72] + 64, 169);
    drawStringAt(g, text, 17 - gameVars[72] + 64 + font.stringWidth(texts[42 + gameVars[24]]) + 12, 169);
    setGraphicsColor(g, 255, 255, 255);
    drawStringAt(g, text, 16 - gameVars[72] + 64, 168);
    drawStringAt(g, text, 16 - gameVars[72] + 64 + font.stringWidth(texts[42 + gameVars[24]]) + 12, 168);
  }

  private void drawMarkers(Graphics g, int x, int y) {
    if (gameVars[70] == 1) {
      drawPattern(g, 1, 16, 8, x, y + 8, 204);
      drawPattern(g, 1, 16, 8, x + 32, y + 8, 204);
      drawPattern(g, 1, 16, 8, x, y + 48, 204);
      drawPattern(g, 1, 16, 8, x + 32, y + 48, 204);
    }
  }

  // Redraws the visible part of the map into the back buffer
  private void renderMap() {
    long startTime = System.currentTimeMillis();
    for (int bufferIndex = 0; bufferIndex <= 0; bufferIndex++) {
      setClipRect(buffers[0], 0, 0, 272, 272);
      setGraphicsColor(buffers[0], 0, 0, 0);
      fillRectangle(buffers[0], 0, 0, 272, 272);
    }
    int imageIndex = this.imageIndex;
    System.out.println(new StringBuffer(String.valueOf(imageIndex)).append("\u756a\u753b\u50cf\u4f7f\u7528").toString());
    // Tile images 3 to 18 and 38 all draw from image slot 3.
    if (imageIndex >= 3 && imageIndex <= 18 || imageIndex == 38) {
      imageIndex = 3;
    }
    // The buffer is 17 tiles of 16 pixels, 272 square. Positions are taken modulo 272, so it wraps
    // like a ring as gameVars[55] and gameVars[56] scroll. Java's % keeps the sign, so row 2 lands
    // at y=-16.
    for (int row = gameVars[56] / 16 + 2; row < gameVars[56] / 16 + 18; row++) {
      for (int column = 0; column < 17; column++) {
        for (int bufferIndex = 0; bufferIndex <= 0; bufferIndex++) {
          // When gameVars[10] is 81 or 83, rows up to 6 ignore the horizontal scroll and stay
          // fixed.
          if (gameVars[10] != 81 && gameVars[10] != 83 || row > 6) {
            int tile = mapData[(row + 1) * gameVars[53] + column + 1 + gameVars[55] / 16] & 0xff;
            drawPattern(buffers[bufferIndex], imageIndex, 16, 16, ((gameVars[55] / 16 << 4) + (column << 4)) % 272,
                (row - 3 << 4) % 272, adjustTileIndex(bufferIndex, tile));
            if (imageIndex == 0 && gameVars[4] == 17) {
              buffers[bufferIndex].setColor(16777215);
              buffers[bufferIndex].drawString("\u5e03\u9c81\u65af!?", 60, 90, Graphics.TOP | Graphics.LEFT);
            }
          } else {
            int tile = mapData[(row + 1) * gameVars[53] + column + 1] & 0xff;
            drawPattern(buffers[bufferIndex], imageIndex, 16, 16, (column << 4) % 272, (row - 3 << 4) % 272,
                adjustTileIndex(bufferIndex, tile));
          }
        }
      }
    }
    long endTime = System.currentTimeMillis();
    System.out.println(new StringBuffer("chk1:").append(endTime - startTime).toString());
    System.gc();
  }

  // Tiles in the animated range of the current stage are shifted by the frame
  private int adjustTileIndex(int frame, int tile) {
    // Each stage in gameVars[9] has its own animated tile range. renderMap always passes 0, so
    // from there the index is unchanged.
    if (gameVars[9] == 1 && tile >= 146 && tile < 253) {
      return tile + frame;
    }
    if (gameVars[9] == 2 && tile >= 123 && tile < 236) {
      return tile + frame;
    }
    if (gameVars[9] == 4 && tile >= 104 && tile < 181) {
      return tile + frame;
    }
    if (gameVars[9] == 5 && tile >= 166 && tile < 246) {
      return tile + frame;
    }
    if (gameVars[9] == 7 && tile >= 88 && tile < 174) {
      return tile + frame;
    }
    if (gameVars[9] == 9 && tile >= 119 && tile < 142) {
      return tile + frame;
    }
    if (gameVars[9] == 11 && tile >= 14 && tile < 43) {
      return tile + frame;
    }
    if (gameVars[9] == 12 && tile >= 125 && tile < 130) {
      return tile + frame;
    }
    if (gameVars[9] == 13 && tile >= 129 && tile < 149) {
      return tile + frame;
    }
    if (gameVars[9] == 14 && tile >= 32 && tile < 49) {
      return tile + frame;
    }
    if (gameVars[9] == 15 && tile >= 77 && tile < 82) {
      return tile + frame;
    }
    return tile;
  }

  private static void setGraphicsColor(Graphics g, int red, int green, int blue) {
    g.setColor(red, green, blue);
  }

  private static void drawRectangle(Graphics g, int x, int y, int width, int height) {
    g.drawRect(x, y, width, height);
  }

  private static void fillRectangle(Graphics g, int x, int y, int width, int height) {
    g.fillRect(x, y, width, height);
  }

  private static void setClipRect(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  private static void drawImageAt(Graphics g, Image image, int x, int y) {
    g.drawImage(image, x, y, 0);
  }

  private void releaseImage(int index) {
    images[index] = null;
    imageCounts[index] = 0;
    // Once an image is nulled, drawPattern logs and skips that slot until it is loaded again.
    System.gc();
  }

  private static void drawStringAt(Graphics g, String text, int x, int y) {
    g.drawString(text, x, y, 0);
  }

  private void setTransform(int transform) {
    this.transform = transform;
  }

  // 0 when the bit is not set, 1 when set, 2 when it is also set in prevHeldKeys
  private static int getKeyState(int bit) {
    // prevHeldKeys counts only for bits that are also set in heldKeys.
    if ((heldKeys >> bit & 1L) == 1L) {
      if ((prevHeldKeys >> bit & 1L) == 1L) {
        return 2;
      }
      return 1;
    }
    return 0;
  }

  // Draws one cell of a sprite sheet that is 256 pixels wide
  private void drawPattern(Graphics g, int imageIndex, int width, int height, int x, int y, int pattern) {
    int sourceX = pattern * width;
    int sourceY = 0;
    int clipX = x;
    int clipY = y;
    int clipWidth = width;
    int clipHeight = height;
    // The sheet holds 256/width cells per row. With width 8 that is 32 per row, so pattern 768
    // sits at row 24: sourceY 192, sourceX 0.
    if (pattern >= 256 / width) {
      sourceY = pattern / (256 / width) * height;
      sourceX = pattern % (256 / width) * width;
    }
    if (x + width <= 0) {
      clipX = 0;
      clipWidth = x + width;
    }
    if (y + height <= 0) {
      clipY = 0;
      clipHeight = y + height;
    }
    if (images[imageIndex] == null) {
      System.out.println(new StringBuffer("GrPtn() Image == null ").append(imageIndex).toString());
      return;
    }
    // With transform 0 the whole image is drawn shifted under a clip the size of the cell. A cell
    // wholly above the top edge gets a non-positive clip height and is skipped. Any other transform is
    // passed as the drawRegion transform. The clip stays set after drawing.
    if (transform == 0) {
      if (clipY + clipHeight > 0) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(images[imageIndex], x - sourceX, y - sourceY, 0);
        return;
      }
    } else {
      g.drawRegion(images[imageIndex], sourceX, sourceY, width, height, transform, x, y, 0);
    }
  }

  private void clearFlags() {
    System.out.println(new StringBuffer("\u30d5\u30e9\u30b0\u30af\u30ea\u30a2:").append(gameVars[9]).toString());
    entities[0][36] = 0;
    gameVars[28] = 0;
    gameVars[24] = 0;
    gameVars[27] = 1;
    gameVars[64] = 0;
    gameVars[22] = 0;
    gameVars[11] = 0;
    gameVars[38] = 0;
    gameVars[55] = 0;
    gameVars[17] = 0;
    gameVars[68] = 0;
    gameVars[67] = 0;
    gameVars[66] = 0;
    gameVars[12] = 0;
    gameVars[76] = 0;
    gameVars[50] = 0;
    gameVars[42] = 1;
    gameVars[89] = 0;
    gameVars[83] = 0;
    gameVars[84] = 0;
    gameVars[69] = 30;
    entities[0][6] = 0;
    entities[0][34] = 20;
    playerPose = 0;
    climbing = 0;
    chargeCount = 0;
    for (int i = 100; i < 200; i++) {
      gameVars[i] = 0;
    }
    // Stage 14 keeps gameVars[231..238] across the reset; every other stage clears them.
    if (gameVars[9] != 14) {
      for (int i = 231; i <= 238; i++) {
        gameVars[i] = 0;
      }
    }
  }

  /**
   * Leaving the in-game options for play: the weapon slot is the selection again and its palette
   * is reloaded into images[2].
   */
  private void resetVars() {
    gameVars[23] = gameVars[24];
    applyItemPalette(gameVars[24]);
  }

  /**
   * Before a boss room's state 100: the boss bar (gameVars[38]) starts empty and the frame count
   * that fills it starts at 0, while entity slot 2 holds the boss.
   */
  private void initBoss() {
    gameVars[38] = 0;
    gameVars[28] = 0;
  }

  /**
   * Marks both sound-effect slots free (999): at a screen change, while the foreground track
   * plays on, and from stopSounds.
   */
  private void resetEffects() {
    soundPlaying[2] = 0;
    soundPlaying[3] = 0;
    slotSounds[2] = 999;
    slotSounds[3] = 999;
  }

  private final void setTitles(String leftLabel, String rightLabel) {
    headerText = leftLabel;

    bottomText = rightLabel;
  }
}
