package com.zenvirex.game;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.NetworkPromptScreen;
import unnamed.PromptListener;

final class GameState extends Canvas implements PromptListener, Runnable {
    private int keyUp;
    private int keyUpAlt;
    private int keyDown;
    private int keyDownAlt;
    private int keyLeft;
    private int keyRight;
    private int keyFire;
    private int flagWater;
    private int itemLimit;
    private SoundPlayer soundPlayer = new SoundPlayer(6, musicFiles);
    private short[] indexTable;
    private int stage = 0;
    static long frameTime;
    private boolean running;
    private Graphics graphics;
    private Font font;
    private int fontHeight;
    private byte[] decodedData;
    private byte[] backupBuffer;
    private byte[] restoreBuffer;
    private byte[] imageData;
    private byte[][] records = new byte[300][5];
    private int[] keyBuffer = new int[16];
    private String[] texts;
    private String[] robotNames = {"石头人", "重力人", "水晶人", "火车人",
            "导弹人", "波浪人", "星星人", "螺旋人", "", ""};
    private int[][] entities;
    int[] gameVars;
    private Image[] images;
    private ByteArrayOutputStream buffer;
    private Crc32Calculator decoder;
    private Image[] backgrounds;
    private int flag = 0;
    private int bonusCount;
    private Graphics[] buffers;
    private int[] frames;
    private int[] counters2;
    private int[] counters3;
    private int[] hitBoxes;
    private int frameCounter;
    private NetworkPromptScreen keyHandler;
    MIDlet midlet;
    long elapsedTime2;

    /**
     * Called once per frame for the pause screens. gameVars[4] 180 is the options menu, and any
     * other value the item select screen. gameVars[7] tracks the screen: 0 rebuilds on entry, 1
     * means built, 2 runs the health refill and 4 the full refill. The static layer is drawn to
     * buffers[0] only on rebuild, while cursors, counters and text go to graphics on every call.
     */
    private void updatePauseMenu() {
        // Rebuild the screen on entry, or while a refill animation is running
        if (gameVars[7] == 0 || bonusCount != 0) {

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
                        drawMap();
                        // Soft key labels
                        setTitles(texts[152], texts[21]);
                        gameVars[72] = 0;  // reset description scroll
                }
            }

            // Item select screen
            if (gameVars[4] != 180) {
                if (bonusCount == 0) {
                    long startTime = System.currentTimeMillis(); // timing start for debugging

                    try {
                        // Recolor the palette of the item image
                        buffer.reset();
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
                        buffer.write(imageData, 37, 62);
                        // The 62 bytes from offset 37 span every patched index (44 to 85). They
                        // are passed with 58, and the first 62 bytes of the result overwrite the
                        // same range. If this or createImage throws, the catch leaves images[2] as
                        // it was while imageData keeps the new bytes.
                        decodedData = decoder.decode(buffer.toByteArray(), 58);
                        System.arraycopy(decodedData, 0, imageData, 37, 62);
                        images[2] = Image.createImage(imageData, 0, imageData.length);
                        System.gc();  // hint garbage collection
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Draw collected items UI
                    drawFrame(buffers[0], 2, 16, 16, 32, 28, 113);  // item 1
                    if (gameVars[201] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 144, 28, 114);  // item 2
                    }
                    if (gameVars[202] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 32, 44, 115);   // item 3
                    }
                    if (gameVars[203] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 144, 44, 116);  // item 4
                    }
                    if (gameVars[204] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 32, 60, 117);   // item 5
                    }
                    if (gameVars[205] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 144, 60, 118);  // item 6
                    }
                    if (gameVars[206] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 32, 76, 119);   // item 7
                    }
                    if (gameVars[207] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 144, 76, 120);  // item 8
                    }
                    if (gameVars[208] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 32, 92, 121);   // item 9
                    }
                    if (gameVars[209] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 144, 92, 122);  // item 10
                    }
                    if (gameVars[210] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 32, 108, 124);  // item 11
                    }
                    if (gameVars[211] != 0) {
                        drawFrame(buffers[0], 2, 16, 16, 144, 108, 123); // item 12
                    }

                    // Eight parts shown at y=132
                    if (gameVars[223] != 0 && gameVars[224] != 0 && gameVars[225] != 0 &&
                            gameVars[226] != 0 && gameVars[227] != 0 && gameVars[228] != 0 &&
                            gameVars[229] != 0 && gameVars[230] != 0) {
                        // All eight parts collected
                        drawFrame(buffers[0], 2, 16, 16, 80, 132, 125);  // x=80, y=132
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
                            buffer.reset();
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
                            buffer.write(imageData, 37, 62);
                            decodedData = decoder.decode(buffer.toByteArray(), 58);
                            System.arraycopy(decodedData, 0, imageData, 37, 62);
                            images[2] = Image.createImage(imageData, 0, imageData.length);
                            System.gc();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Draw the 8 part slots
                        drawFrame(buffers[0], 2, 16, 16, 64, 132, 126);   // part 1
                        drawFrame(buffers[0], 2, 16, 16, 80, 132, 127);   // part 2
                        drawFrame(buffers[0], 2, 16, 16, 96, 132, 128);   // part 3
                        drawFrame(buffers[0], 2, 16, 16, 112, 132, 129);  // part 4
                        drawFrame(buffers[0], 2, 16, 16, 128, 132, 130);  // part 5
                        drawFrame(buffers[0], 2, 16, 16, 144, 132, 131);  // part 6
                        drawFrame(buffers[0], 2, 16, 16, 160, 132, 132);  // part 7
                        drawFrame(buffers[0], 2, 16, 16, 176, 132, 133);  // part 8

                        // Recolor the palette of the item image
                        try {
                            buffer.reset();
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
                            buffer.write(imageData, 37, 62);
                            decodedData = decoder.decode(buffer.toByteArray(), 58);
                            System.arraycopy(decodedData, 0, imageData, 37, 62);
                            images[2] = Image.createImage(imageData, 0, imageData.length);
                            System.gc();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Redraw collected parts with the recolored image
                        if (gameVars[223] != 0) {
                            drawFrame(buffers[0], 2, 16, 16, 64, 132, 126);
                        }
                        if (gameVars[224] != 0) {
                            drawFrame(buffers[0], 2, 16, 16, 80, 132, 127);
                        }
                        if (gameVars[225] != 0) {
                            drawFrame(buffers[0], 2, 16, 16, 96, 132, 128);
                        }
                        if (gameVars[226] != 0) {
                            drawFrame(buffers[0], 2, 16, 16, 112, 132, 129);
                        }
                        if (gameVars[227] != 0) {
                            drawFrame(buffers[0], 2, 16, 16, 128, 132, 130);
                        }
                        if (gameVars[228] != 0) {
                            drawFrame(buffers[0], 2, 16, 16, 144, 132, 131);
                        }
                        if (gameVars[229] != 0) {
                            drawFrame(buffers[0], 2, 16, 16, 160, 132, 132);
                        }
                        if (gameVars[230] != 0) {
                            drawFrame(buffers[0], 2, 16, 16, 176, 132, 133);
                        }
                    }

                    // Timing end for debugging
                    long endTime = System.currentTimeMillis();
                    System.out.println("chk色変え1:" + (endTime - startTime));

                    startTime = System.currentTimeMillis();
                    loadImage(0);
                    endTime = System.currentTimeMillis();
                    System.out.println("chk色変え2:" + (endTime - startTime));
                }

                // Icons of items 13 and 14
                drawFrame(buffers[0], 2, 16, 16, 32, 208, 108);
                drawFrame(buffers[0], 2, 16, 16, 96, 208, 109);

                if (gameVars[30] != 1) {
                    drawFrame(buffers[0], 2, 8, 8, 216, 216, 948);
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

                drawFrame(buffers[0], 2, 16, 16, 192, 208, 112);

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
                drawMap();
                drawGlyphs(graphics, 34, 20, "====MENU====");

                if (gameVars[6] == 16) {
                    drawCenteredString(buffers[0], 40, texts[5]);

                    int i = 0;
                    // Look for a nonzero entry
                    for (; i < 16; i++) {
                        // texts[190] shows only if any of the 16 keyBuffer entries is nonzero.
                        if (keyBuffer[i] != 0) {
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
                    drawStringAt(buffers[0], 64, 40 + (spacing << 1), "积分上传", 0);

                    // Help option
                    buffers[0].setColor(-1);  // white
                    drawStringAt(buffers[0], 64, 40 + spacing * 3, "帮助", 0);

                    if (gameVars[30] == 1) {
                        patchImage(2, 0, 255, 255, 255);
                    }

                    drawStringAt(buffers[0], 64, 40 + (spacing << 2), texts[159], 0);
                }

                drawStringAt(buffers[0], 64, 40 + fontHeight + 2, texts[162], 0);
            }

            // Mark the screen as drawn unless a refill is running
            if (gameVars[7] != 2 && gameVars[7] != 4) {
                gameVars[7] = 1;
            }

            // Count down the refill redraw
            if (bonusCount > 0) {
                --bonusCount;
            }
        }

        setClipRect(graphics, 0, 0, 240, 240);

        // Options menu
        if (gameVars[4] == 180) {
            setClipRect(graphics, 0, 0, 240, 240);
            drawImageAt(graphics, backgrounds[0], -8, 0);

            graphics.setColor(-1);  // white

            int stageCounter;
            switch (gameVars[31]) {
                case 0:
                    // Sound off
                    drawStringAt(graphics, 152, 64, "关", 0);
                    break;
                case 1:
                    // Sound on
                    drawStringAt(graphics, 152, 64, "开", 0);
                    break;
                default:
                    break;
            }

            // Leave the menu
            if (getFlagState(61) == 1) {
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
                for (stageCounter = 0; stageCounter < 6000; stageCounter++) {
                    restoreBuffer[stageCounter] = backupBuffer[stageCounter];
                }

                drawMap();
                setState(gameVars[6]);
                return;
            }

            if (gameVars[6] != 16) {
                int baseY = 45 + fontHeight + 2;
                int spacing = fontHeight + 2;

                // Draw selection cursor
                switch (gameVars[23]) {
                    case 0:
                        drawFrame(graphics, 2, 8, 8, 44, baseY, 998);
                        break;
                    case 1:
                        drawFrame(graphics, 2, 8, 8, 44, baseY + spacing, 998);
                        break;
                    case 2:
                        drawFrame(graphics, 2, 8, 8, 44, baseY + (spacing << 1), 998);
                        break;
                    case 3:
                        drawFrame(graphics, 2, 8, 8, 44, baseY + spacing * 3, 998);
                        break;
                    case 4:
                        drawFrame(graphics, 2, 8, 8, 44, baseY + (spacing << 2), 998);
                        break;
                    default:
                        break;
                }

                if (getFlagState(1) == 1) {
                    // Up key, previous selection
                    gameVars[23] = --gameVars[23] < 0 ? 3 : gameVars[23];
                } else if (getFlagState(6) == 1) {
                    // Down key, next selection
                    gameVars[23] = ++gameVars[23] > 3 ? 0 : gameVars[23];
                } else if (getFlagState(8) == 1 || getFlagState(60) == 1) {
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
                            if (!NetworkPromptScreen.connected) {
                                if (!running) {
                                    keyHandler.setPoints(gameVars[92]);
                                } else {
                                    Random rand = new Random();
                                    // nextInt() % 10000 lies in -9999..9999, so after adding 300
                                    // and taking abs the value is 0 to 10299.
                                    int adjustedScore = Math.abs(rand.nextInt() % 10000 + 300);
                                    keyHandler.setPoints(adjustedScore);
                                }

                                // Show send dialog
                                keyHandler.setState((byte) 0);
                                keyHandler.setAction((byte) 2);
                                // frameCounter keeps the screen shown before 606, which here is
                                // 180, the options screen.
                                frameCounter = gameVars[4];
                                gameVars[4] = 606;  // score send screen
                            } else {
                                if (!running) {
                                    keyHandler.setPoints(gameVars[92]);
                                } else {
                                    Random rand = new Random();
                                    int adjustedScore = Math.abs(rand.nextInt() % 10000 + 300);
                                    keyHandler.setPoints(adjustedScore);
                                }

                                keyHandler.setState((byte) 1);
                                gameVars[4] = 606;  // score send screen
                                // Here frameCounter is assigned after gameVars[4], so it holds
                                // 606. The branch above stores the screen that was showing
                                // instead.
                                frameCounter = gameVars[4];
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
            if (getFlagState(2) == 1 || getFlagState(5) == 1 || getFlagState(8) == 1 || getFlagState(60) == 1) {
                if (gameVars[23] == 0) {
                    // Toggle sound
                    if (getFlagState(2) == 1) {
                        gameVars[31]--;
                        if (gameVars[31] < 0) {
                            gameVars[31] = 1;
                        }
                    }

                    if (getFlagState(5) == 1 || getFlagState(8) == 1 || getFlagState(60) == 1) {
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
            if (getFlagState(8) == 1) {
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
            drawMessageBox(graphics, texts[42 + gameVars[24]]);
        } else {
            // Message with shadow effect
            setClipRect(graphics, 0, 0, 240, 240);
            setGraphicsColor(graphics, 100, 100, 100);  // gray shadow
            drawTextAt(graphics, texts[57], 53, 169);
            setGraphicsColor(graphics, 255, 0, 0);  // red
            drawTextAt(graphics, texts[57], 52, 168);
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
            drawFrame(graphics, 2, 16, 16, 24, 28, 113);
            drawFrame(graphics, 2, 8, 8, 16, 32, 998);
        }

        if (gameVars[24] == 1) {
            drawFrame(graphics, 2, 16, 16, 136, 28, 114);
            drawFrame(graphics, 2, 8, 8, 128, 32, 998);
        }

        if (gameVars[24] == 2) {
            drawFrame(graphics, 2, 16, 16, 24, 44, 115);
            drawFrame(graphics, 2, 8, 8, 16, 48, 998);
        }

        if (gameVars[24] == 3) {
            drawFrame(graphics, 2, 16, 16, 136, 44, 116);
            drawFrame(graphics, 2, 8, 8, 128, 48, 998);
        }

        if (gameVars[24] == 4) {
            drawFrame(graphics, 2, 16, 16, 24, 60, 117);
            drawFrame(graphics, 2, 8, 8, 16, 64, 998);
        }

        if (gameVars[24] == 5) {
            drawFrame(graphics, 2, 16, 16, 136, 60, 118);
            drawFrame(graphics, 2, 8, 8, 128, 64, 998);
        }

        if (gameVars[24] == 6) {
            drawFrame(graphics, 2, 16, 16, 24, 76, 119);
            drawFrame(graphics, 2, 8, 8, 16, 80, 998);
        }

        if (gameVars[24] == 7) {
            drawFrame(graphics, 2, 16, 16, 136, 76, 120);
            drawFrame(graphics, 2, 8, 8, 128, 80, 998);
        }

        if (gameVars[24] == 8) {
            drawFrame(graphics, 2, 16, 16, 24, 92, 121);
            drawFrame(graphics, 2, 8, 8, 16, 96, 998);
        }

        if (gameVars[24] == 9) {
            drawFrame(graphics, 2, 16, 16, 136, 92, 122);
            drawFrame(graphics, 2, 8, 8, 128, 96, 998);
        }

        if (gameVars[24] == 10) {
            drawFrame(graphics, 2, 16, 16, 24, 108, 124);
            drawFrame(graphics, 2, 8, 8, 16, 112, 998);
        }

        if (gameVars[24] == 11) {
            drawFrame(graphics, 2, 16, 16, 136, 108, 123);
            drawFrame(graphics, 2, 8, 8, 128, 112, 998);
        }

        if (gameVars[24] == 12) {
            drawFrame(graphics, 2, 16, 16, 72, 132, 125);
            drawFrame(graphics, 2, 8, 8, 64, 136, 998);
        }

        if (gameVars[24] == 13) {
            drawFrame(graphics, 2, 16, 16, 24, 208, 108);
            drawFrame(graphics, 2, 8, 8, 16, 212, 998);
        }

        if (gameVars[24] == 14) {
            drawFrame(graphics, 2, 16, 16, 88, 208, 109);
            drawFrame(graphics, 2, 8, 8, 80, 212, 998);
        }

        // Preview of the selected item
        setAlpha(2);
        setClipRect(graphics, 0, 0, 240, 240);

        // Slots 9 and 11 draw fixed regions of images[2] directly instead of frame 0.
        if (gameVars[24] == 9) {
            drawImageRegion(graphics, images[2], 144, 204, 96, 64, 32, 24);
        } else if (gameVars[24] == 11) {
            drawImageRegion(graphics, images[2], 144, 212, 160, 64, 32, 16);
        } else {
            drawFrame(graphics, 2, 32, 32, 144, 204, 0);
        }

        setAlpha(0);

        // Health refill animation
        if (gameVars[7] == 2) {
            // Health refill adds 1 per call up to 20, so from 12 it takes eight calls. Input is
            // skipped until it finishes.
            if (entities[0][34] < 20) {
                entities[0][34]++;
                bonusCount = 1;
                return;
            }

            // Refill done
            stopPlayback(1);
            bonusCount = 0;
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

                // bonusCount 1 makes the next call rebuild buffers[0], so the bars show the new
                // values. The return keeps keys from acting until the refill ends.
                bonusCount = 1;
                return;
            }

            // Refill done
            stopPlayback(1);
            bonusCount = 0;
            gameVars[7] = 1;  // Reset to standard state
        }

        // Item use handling
        if (getFlagState(8) == 1 || getFlagState(keyFire) == 1) {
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
                    boolean canActivate = false;

                    // Check all energy slots
                    for (int i = 1; i < 13; i++) {
                        if (gameVars[i + 250] != 80) {
                            canActivate = true;
                        }

                        if (entities[0][34] != 20) {
                            canActivate = true;
                        }
                    }

                    if (!canActivate) {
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
                                setCountdown(i, 32);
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
                // gameVars[23] takes the slot, and loadImage loads its image before the saved map
                // comes back.
                gameVars[23] = gameVars[24];  // Save selected item
                int index = gameVars[23];

                // Garbage collection
                System.gc();
                loadImage(index);

                gameVars[22] = 0;
                gameVars[10] = gameVars[59];  // Previous map
                loadMap(gameVars[10]);

                // Restore position
                gameVars[55] = gameVars[74];
                gameVars[56] = gameVars[75];

                // Restore map data
                for (int x = 0; x < 6000; x++) {
                    restoreBuffer[x] = backupBuffer[x];
                }

                drawMap();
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
        if (getFlagState(60) == 1) {
            setTitles(texts[149], texts[150]);
            setState(gameVars[5]);
            gameVars[24] = 0;  // Reset item selection
            gameVars[22] = 0;  // Reset saved selection
            loadImage(0);
            gameVars[10] = gameVars[59];
            loadMap(gameVars[10]);

            // Restore position
            gameVars[55] = gameVars[74];
            gameVars[56] = gameVars[75];

            // Restore map data
            for (int x = 0; x < 6000; x++) {
                restoreBuffer[x] = backupBuffer[x];
            }

            drawMap();
            return;
        }

        // Cancel: return with the previous selection
        if (getFlagState(itemLimit) == 1 || getFlagState(61) == 1 ||
                (getFlagState(flagWater) == 1 && flagWater != keyUp)) {
            setTitles(texts[149], texts[150]);
            setState(gameVars[5]);

            gameVars[10] = gameVars[59];
            loadMap(gameVars[10]);

            // Restore position
            gameVars[55] = gameVars[74];
            gameVars[56] = gameVars[75];

            // Restore map data
            for (int x = 0; x < 6000; x++) {
                restoreBuffer[x] = backupBuffer[x];
            }

            drawMap();

            // Cancel restores the slot saved on entry and reloads its image.
            gameVars[24] = gameVars[22];  // Restore item selection
            gameVars[22] = 0;
            loadImage(gameVars[24]);
            return;
        }

        // Up key
        if (getFlagState(keyUp) == 1 || getFlagState(keyUpAlt) == 1) {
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
            int idx = gameVars[24];
            // A slot is owned when gameVars[200 + slot] is nonzero. Slots 0 and 14 serve as
            // fallbacks for the searches whether or not their entry is set.
            if (gameVars[idx + 200] == 0) {
                // Search upwards for an owned item
                int i = gameVars[24];
                // The search climbs the same column by 2 until it finds an owned slot. Even slots
                // stop at 0, while odd ones run to -1 and end on 14. From 5 with slots 3 and 1
                // unowned, it tries 3, then 1, reaches -1 and ends on 14.
                while (i >= 0) {
                    int posIndex = i + 200;
                    if (gameVars[posIndex] != 0 || i == 0) {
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
        if (getFlagState(keyDown) == 1 || getFlagState(keyDownAlt) == 1) {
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
                idx = gameVars[24];

                while (idx < 16) {
                    // Items 12 and 13 swap places in the search
                    if (idx == 12) {
                        idx = 13;
                    } else if (idx == 13) {
                        idx = 12;
                    }

                    int i = idx + 200;
                    if (gameVars[i] != 0 || idx == 0 || idx == 14) {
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
        if (getFlagState(keyLeft) == 1) {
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
                idx = gameVars[24];

                // Slot 0 always stops the search, so the index never goes below 0.
                while (idx >= 0) {
                    // Check if holding item
                    int i = idx + 200;
                    if (gameVars[i] != 0 || idx == 0 || idx == 14) {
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
        if (getFlagState(keyRight) == 1) {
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
                idx = gameVars[24];

                // Slot 14 always stops the search, so it ends by 14 at the latest.
                while (idx < 15) {
                    // Check if holding item
                    int i = idx + 200;
                    if (gameVars[i] != 0 || idx == 0 || idx == 14) {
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
}
