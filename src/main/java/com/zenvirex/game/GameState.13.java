package com.zenvirex.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.PromptListener;

/**
 * Most state lives in gameVars: gameVars[4] selects the screen mode, gameVars[7] the step within
 * it, and gameVars[10] the map number passed to loadMap.
 */
final class GameState extends Canvas
        implements PromptListener, Runnable {
    private SoundPlayer soundPlayer = new SoundPlayer(6, musicFiles);
    private int stage = 0;
    private int flag = 0;
    private int[] keyBuffer = new int[16];
    private int[] flags = new int[42];
    private int[] table3;
    private int[][] grid;
    private short[] indexTable;
    private byte[][] records = new byte[300][5];
    private String[] robotNames = {"\u77f3\u5934\u4eba", "\u91cd\u529b\u4eba", "\u6c34\u6676\u4eba", "\u706b\u8f66\u4eba",
            "\u5bfc\u5f39\u4eba", "\u6ce2\u6d6a\u4eba", "\u661f\u661f\u4eba", "\u87ba\u65cb\u4eba", "", ""};
    private int[] counters;
    private int[] counters3;
    private int[] heights;
    private int[] hitBoxes;
    MIDlet midlet;
    private Image[] images;
    long elapsedTime2;
    int[] gameVars;
    private short[] bounds;
    private byte[] levelBytes;
    private byte[] exitFlags;
    private short counter;
    private int[][] entities;
    private Image[] backgrounds;
    private Graphics graphics;
    private Graphics[] buffers;
    private String[] texts;
    static long frameTime;
    private int comboCount;
    private int stepCount;
    private int exitDirection;
    private int keyUp;
    private int keyDown;
    private int keyLeft;
    private int keyRight;
    private int keyFire;
    private int keyUpAlt;
    private int keyDownAlt;
    private int energy;
    private int currentLevel;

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
        // exitFlags[energy - 1] is read before energy is cleared below, so energy must lie between
        // 1 and exitFlags.length here. exitDirection then becomes 1, so this switch runs only
        // while it is 0.
        if (exitDirection == 0) {
            gameVars[82] = 0;
            // Column 5 is taken back out of the old map offset before gameVars[55] is replaced.
            // The old row, offset and map number are kept in 60, 61 and 59.
            entities[0][5] -= gameVars[55];
            gameVars[60] = gameVars[53];
            gameVars[61] = gameVars[55];
            gameVars[59] = gameVars[10];
            // the next map number is stored one higher in the exit table
            gameVars[10] = (exitFlags[energy - 1] & 0xff) - 1;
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
            exitDirection = 1;
            if (gameVars[10] == 80 || gameVars[10] == 81) {
                gameVars[24] = 0;
                loadImage(0);
            }
        }
        if (energy == 1 || energy == 5) {
            entities[0][6] = 240;
            gameVars[36] = 0;
        }
        if (energy == 2 || energy == 6) {
            entities[0][6] = 16;
        }
        if (energy == 3) {
            entities[0][5] = 224;
        }
        if (energy == 4) {
            entities[0][5] = 0;
        }
        // Cleared only after both the exit table lookup and the placement above have used it.
        energy = 0;
        gameVars[4] = 20;
        initObjects();
        if (gameVars[10] == 81 || gameVars[10] == 82) {
            setTitles(texts[149], "");
            comboCount = 0;
        }
        if (gameVars[10] == 85) {
            setTitles(texts[149], texts[150]);
        }
        drawMap();
        // a first map byte of 240 marks a boss map
        if ((levelBytes[0] & 0xff) == 240) {
            System.out.println(new StringBuffer("\u30dc\u30b9\u30de\u30c3\u30d7:").append(gameVars[10]).toString());
            setTitles("", "");
            gameVars[27] = 1;
            gameVars[83] = 0;
            gameVars[64] = 0;
            stepCount = 0;
            initBoss();
            gameVars[36] = 0;
            counter = 0;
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
        // A value above flags[currentLevel] drops to one below it; a value equal to the limit is
        // kept.
        if (entities[0][40] > flags[currentLevel]) {
            entities[0][40] = flags[currentLevel] - 1;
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
            loadImage(0);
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
                drawMap();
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
            drawMap();
            initObjects();
            if (gameVars[8] >= 0) {
                buffers[0].setColor(-1);
                buffers[0].setClip(0, 0, 240, 320);
                drawStringAt(buffers[0], 80, 80, "\u7ee7\u7eed\u6e38\u620f", 0);
                if (gameVars[30] == 1) {
                    buffers[0].setColor(128, 128, 128);
                }
                drawStringAt(buffers[0], 80, 96, "\u9009\u62e9\u5173\u5361", 0);
                if (gameVars[30] == 1) {
                    setLayerColor(2, 0, 255, 255, 255);
                }
            } else {
                drawGlyphs(buffers[0], 92, 76, texts[41]);
                System.out.println("sjist[36]");
                drawGlyphs(buffers[0], 48, 188, texts[36]);
                drawScoreText(buffers[0], 154, 188, new StringBuffer().append(gameVars[92]).toString());
            }
            gameVars[7] = 1;
            setTitles("", "");
        }

        // Entities are chained through column 50, from gameVars[86] to gameVars[87]. The last
        // index must be reachable from the first, or the walk does not stop there. Entries with
        // column 1 at zero are skipped but still followed.
        for (int m = gameVars[86]; ; m = entities[m][50]) {
            if (entities[m][1] != 0) {
                runEntityScript(m);
            }
            if (m == gameVars[87]) {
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
                if ((getFlagState(keyUp) == 1 || getFlagState(keyDown) == 1
                        || getFlagState(keyUpAlt) == 1 || getFlagState(keyDownAlt) == 1) && gameVars[30] != 1) {
                    if (gameVars[37] == 0) {
                        gameVars[37] = 1;
                    } else {
                        gameVars[37] = 0;
                    }
                    playSound(26, 1);
                }
                if (gameVars[37] == 0) {
                    drawImageRegion(this.graphics, 2, 8, 8, 64, 80, 998);
                }
                if (gameVars[37] == 1) {
                    drawImageRegion(this.graphics, 2, 8, 8, 64, 96, 998);
                }
                drawImageRegion(this.graphics, 2, 16, 16, 156, 182, 112);
                if (gameVars[30] != 1) {
                    drawImageRegion(buffers[0], 2, 8, 8, 184, 188, 948);
                } else {
                    drawScoreText(buffers[0], 154, 188, new StringBuffer().append(gameVars[92]).toString());
                    drawGlyphs(buffers[0], 48, 188, texts[36]);
                    // Values below 10 get a leading "0" glyph and shift their digits one 8-pixel
                    // cell right, so 7 shows as "07".
                    if (gameVars[8] > 9) {
                        drawDigits(buffers[0], 184, 188, new StringBuffer().append(gameVars[8]).toString());
                    } else {
                        drawGlyphs(buffers[0], 184, 188, "0");
                        drawDigits(buffers[0], 192, 188, new StringBuffer().append(gameVars[8]).toString());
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
                loadImage(counters3[gameVars[9]]);
            }
            if (gameVars[7] == 100) {
                gameVars[170] = 1;
            }
        }
        // Without a key press, mode 120 moves on by itself: at count 100, or at 160 when
        // gameVars[9] is 5 or 6.
        if ((getFlagState(8) == 1) || (getFlagState(keyFire) == 1) ||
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
                resetGame();
                counter = 0;
                loadImage(0);
                gameVars[10] = this.flag;
                loadMap(gameVars[10]);
                initObjects();
                // Only the low 12 bits of bounds[0] are used, giving 0 to 4095.
                entities[0][5] = ((short) (bounds[0] & 0xFFF));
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

    private final void updateMenu() {
        int i;
        // Mode 400 lists 12 pictures in two columns of six. Any other mode shows the chosen
        // picture. keyBuffer[0] to [11] mark open entries, and closed ones get a placeholder line.
        // Rows are 20 pixels apart from y 72, matching the cursor rows below.
        if (gameVars[4] == 400) {
            if (this.gameVars[7] == 0) {
                this.gameVars[10] = 201;
                this.gameVars[55] = 0;
                loadMap(this.gameVars[10]);
                setTitles(texts[21], "");
                drawMap();

                drawGlyphs(this.buffers[0], 100, 48, texts[190]);
                for (i = 0; i < 6; i++) {
                    if (this.keyBuffer[i] == 1) {
                        drawGlyphs(this.buffers[0], 44, 72 + i * 20, texts[(191 + i)]);
                    } else {
                        drawGlyphs(this.buffers[0], 44, 72 + i * 20, "\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00");
                    }

                    if (this.keyBuffer[(i + 6)] == 1) {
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
                drawImageRegion(this.graphics, 2, 8, 8, 28, 72, 998);
            }
            if (this.gameVars[23] == 1) {
                drawImageRegion(this.graphics, 2, 8, 8, 28, 92, 998);
            }
            if (this.gameVars[23] == 2) {
                drawImageRegion(this.graphics, 2, 8, 8, 28, 112, 998);
            }
            if (this.gameVars[23] == 3) {
                drawImageRegion(this.graphics, 2, 8, 8, 28, 132, 998);
            }
            if (this.gameVars[23] == 4) {
                drawImageRegion(this.graphics, 2, 8, 8, 28, 152, 998);
            }
            if (this.gameVars[23] == 5) {
                drawImageRegion(this.graphics, 2, 8, 8, 28, 172, 998);
            }
            if (this.gameVars[23] == 6) {
                drawImageRegion(this.graphics, 2, 8, 8, 116, 72, 998);
            }
            if (this.gameVars[23] == 7) {
                drawImageRegion(this.graphics, 2, 8, 8, 116, 92, 998);
            }
            if (this.gameVars[23] == 8) {
                drawImageRegion(this.graphics, 2, 8, 8, 116, 112, 998);
            }
            if (this.gameVars[23] == 9) {
                drawImageRegion(this.graphics, 2, 8, 8, 116, 132, 998);
            }
            if (this.gameVars[23] == 10) {
                drawImageRegion(this.graphics, 2, 8, 8, 116, 152, 998);
            }
            if (this.gameVars[23] == 11) {
                drawImageRegion(this.graphics, 2, 8, 8, 116, 172, 998);
            }

            if (getFlagState(this.keyUp) == 1) {
                // Up and down step through all 12 entries and wrap at both ends.
                this.gameVars[23] -= 1;
                if (this.gameVars[23] < 0) {
                    this.gameVars[23] = 11;
                }
                playSound(26, 1);
            }
            if (getFlagState(this.keyDown) == 1) {
                this.gameVars[23] += 1;
                if (this.gameVars[23] > 11) {
                    this.gameVars[23] = 0;
                }
                playSound(26, 1);
            }
            // Left and right jump between columns by 6. Right wraps past 11, so 8 becomes 2.
            if (getFlagState(this.keyLeft) == 1) {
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
            if (getFlagState(this.keyRight) == 1) {
                this.gameVars[23] += 6;
                if (this.gameVars[23] > 11) {
                    this.gameVars[23] -= 12;
                }
                playSound(26, 1);
            }

            if (getFlagState(8) == 1) {
                playSound(27, 1);
                // Only an entry marked 1 opens. gameVars[22] restarts the reveal step and
                // gameVars[19] picks the effect; a value outside 0 to 4 shows the picture with no
                // effect.
                if (this.keyBuffer[this.gameVars[23]] == 1) {
                    this.gameVars[4] = 450;
                    loadImage2(39 + this.gameVars[23]);
                    setTitles(texts[203], "");
                    this.gameVars[22] = 0;
                    this.gameVars[19] = randomBelow(5);
                    this.gameVars[11] = 0;
                }
            }
            if (getFlagState(60) == 1) {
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
            if (getFlagState(8) == 1) {
                this.gameVars[4] = 400;
                this.gameVars[7] = 0;
                releaseImage(39 + this.gameVars[23]);
            }
        }
        // Cleared on every call, whichever screen was drawn.
        frameTime = 0L;
    }
}
