package com.zenvirex.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.PromptListener;

final class GameState extends Canvas implements PromptListener, Runnable {
    private SoundPlayer soundPlayer = new SoundPlayer(6, soundBank);
    private int stage = 0;
    private int[] flags = new int[42];
    private int[][] grid;
    private byte[][] records = new byte[300][5];
    private int[] frames;
    private int[] counters3;
    private int[] heights;
    private int[] hitBoxes;
    MIDlet midlet;
    long elapsedTime2;
    int[] gameVars;
    private int[] menuFlags;
    private short[] bounds;
    private int[][] entities;
    private Image[] backgrounds;
    private Graphics graphics;
    private Graphics[] buffers;
    private String[] texts;
    static long frameTime;
    private int cursorX;
    private int keyUp;
    private int keyDown;
    private int keyLeft;
    private int keyRight;
    private int keyFire;
    private int keyUpAlt;
    private int keyDownAlt;
    private int imageIndex;

    private void updateScreen2() {
        byte[] stageIds = new byte[] { 10, 1, 3, 8, 2, 4, 6, 12, 15 };
        int counter = 0;
        // gameVars[7] is 0 on the first call for a mode: images, map and route are set up once,
        // then it becomes 1. Every branch that changes gameVars[4] clears it, so the next call
        // sets up the new mode.
        if (gameVars[7] == 0) {
            loadImage2(1);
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
            loadImage2(19);
            loadImage2(34);
            cursorX = 0;
            bounds[0] = 0;
            bounds[1] = 0;

            // Starts at 1, so entity 0 keeps its slot 48. A gameVars[15] of 1 or less clears
            // nothing.
            for (int index = 1; index < gameVars[15]; index++) {
                entities[index][48] = 0;
            }

            for (int row = 0; row < 300; row++) {
                for (int column = 0; column < 5; column++) {
                    records[row][column] = 0;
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
                drawMap();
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
                    drawTile(buffers[0], 1, 32, 32, 32, 40, 0);
                }

                if (gameVars[203] == 0) {
                    drawTile(buffers[0], 1, 32, 32, 112, 40, 1);
                }

                if (gameVars[206] == 0) {
                    drawTile(buffers[0], 1, 32, 32, 192, 40, 2);
                }

                if (gameVars[205] == 0) {
                    drawTile(buffers[0], 1, 32, 32, 32, 104, 3);
                }

                if (gameVars[208] == 0) {
                    drawTile(buffers[0], 1, 32, 32, 192, 104, 5);
                }

                if (gameVars[202] == 0) {
                    drawTile(buffers[0], 1, 32, 32, 32, 168, 6);
                }

                if (gameVars[207] == 0) {
                    drawTile(buffers[0], 1, 32, 32, 112, 168, 7);
                }

                if (gameVars[204] == 0) {
                    drawTile(buffers[0], 1, 32, 32, 192, 168, 8);
                }

                // The centre tile always draws. Tile 9 covers it once all eight flags are 1, and
                // tile 31 covers that once 215 to 218 are also 1.
                drawTile(buffers[0], 1, 32, 32, 112, 104, 4);
                if (gameVars[201] == 1 && gameVars[202] == 1 && gameVars[203] == 1 && gameVars[204] == 1 && gameVars[205] == 1 && gameVars[206] == 1 && gameVars[207] == 1 && gameVars[208] == 1) {
                    drawTile(buffers[0], 1, 32, 32, 112, 104, 9);
                    if (gameVars[215] == 1 && gameVars[216] == 1 && gameVars[217] == 1 && gameVars[218] == 1) {
                        drawTile(buffers[0], 1, 32, 32, 112, 104, 31);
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
                // four set gives 4, one past the last stop.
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
                    gameVars[37] = 4;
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
                drawMap();
                int step = 0;

                // Each entry is four ints, so entry step starts at step << 2. The loop test reads
                // the stop id of the entry after the one just drawn, so the route is drawn up to,
                // but not including, the entry whose stop id equals firstUncleared. With
                // firstUncleared 1, stop id 1 sits at path[40], so entries 0 to 9 are drawn. No
                // entry carries stop id 4, so 4 and 5 both draw every entry before the 99 marker.
                // The do-while always draws entry 0.
                do {
                    drawTile(buffers[0], 19, 8, 8, path[(step << 2) + 1], path[(step << 2) + 2], path[(step << 2) + 3]);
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
                    gameVars[37] = 4;
                }

                playSound(23, 1);
                // menuFlags[0] is read by the entry check when gameVars[30] is 1. With it at 1,
                // entry needs fire while gameVars[31] is 0.
                menuFlags[0] = 1;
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
                drawMap();
                int step = 0;

                do {
                    // Same layout as the route above. Stop ids 1, 2 and 3 sit at entries 18, 42
                    // and 44, and 99 at entry 52.
                    drawTile(buffers[0], 19, 8, 8, path[(step << 2) + 1], path[(step << 2) + 2], path[(step << 2) + 3]);
                    ++step;
                    setClipRect(buffers[0], 0, 0, 240, 240);
                } while (path[step << 2] != firstUncleared && path[step << 2] != 99);

                if (gameVars[30] == 1) {
                    setTitles("", "");
                } else {
                    setTitles(texts[21], "");
                }
            }

            // Setup is done here; the blink toggle and frameTime restart from 0.
            gameVars[7] = 1;
            gameVars[70] = 0;
            frameTime = 0L;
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
                    drawTile(graphics, 1, 8, 8, 56, 168, 408);
                }

                if (gameVars[37] == 1) {
                    drawTile(graphics, 1, 8, 8, 104, 136, 408);
                }

                if (gameVars[37] == 2) {
                    drawTile(graphics, 1, 8, 8, 184, 112, 408);
                }

                if (gameVars[37] == 3) {
                    drawTile(graphics, 19, 16, 16, 180, 64, 244);
                }
            }

            if (gameVars[4] == 52 && gameVars[70] == 1) {
                if (gameVars[37] == 0) {
                    drawTile(graphics, 1, 8, 8, 56, 136, 408);
                }

                if (gameVars[37] == 1) {
                    drawTile(graphics, 1, 8, 8, 152, 152, 408);
                }

                if (gameVars[37] == 2) {
                    drawTile(graphics, 1, 8, 8, 168, 152, 408);
                }

                if (gameVars[37] == 3) {
                    drawTile(graphics, 19, 16, 16, 192, 188, 245);
                }
            }

            // Input is handled only when gameVars[7] is exactly 1; other nonzero values only
            // redraw.
            if (gameVars[7] == 1) {
                if (gameVars[4] == 50) {
                    if (getFlagState(8) == 1 || getFlagState(keyFire) == 1 || getFlagState(60) == 1) {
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
                        // only while the gameVars slot at 200 plus counters3[stage] is still 0.
                        if (gameVars[9] != 8 && (gameVars[30] != 1 || gameVars[30] == 1 && gameVars[200 + counters3[gameVars[9]]] == 0)) {
                            releaseImage(19);
                            // Each stage loads image 22 plus its number after 19 is released.
                            switch (gameVars[9]) {
                                case 0:
                                    loadImage2(22);
                                    break;
                                case 1:
                                    loadImage2(23);
                                    break;
                                case 2:
                                    loadImage2(24);
                                    break;
                                case 3:
                                    loadImage2(25);
                                    break;
                                case 4:
                                    loadImage2(26);
                                    break;
                                case 5:
                                    loadImage2(27);
                                    break;
                                case 6:
                                    loadImage2(28);
                                    break;
                                case 7:
                                    loadImage2(29);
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

                            resetGame();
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
                    if (getFlagState(keyUp) == 1 || getFlagState(keyUpAlt) == 1) {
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

                    if (getFlagState(keyDown) == 1 || getFlagState(keyDownAlt) == 1) {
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
                    if (getFlagState(keyLeft) == 1) {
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

                    if (getFlagState(keyRight) == 1) {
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
                    if (getFlagState(61) == 1) {
                        System.out.println("戻る");
                        record(gameVars[92]);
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
                    // happens without fire once menuFlags[0] is 0 and gameVars[31] is nonzero.
                    if ((getFlagState(8) == 1 || getFlagState(keyFire) == 1) && (firstUncleared < 14 && gameVars[37] == 0 || firstUncleared < 15 && gameVars[37] == 1
                            || firstUncleared < 16 && gameVars[37] == 2 || firstUncleared < 17 && gameVars[37] == 3 || gameVars[30] != 1)
                            || gameVars[30] == 1 && (menuFlags[0] == 0 && gameVars[31] != 0 || (getFlagState(8) == 1 || getFlagState(keyFire) == 1) && gameVars[31] == 0)) {
                        releaseImage(19);
                        loadImage2(30);
                        setTitles("", "");
                        stopSounds();
                        playSound(27, 1);
                        // Stops 0 to 3 become stages 8 to 11, with base maps 114, 124, 137 and
                        // 209. cursorX, zeroed at setup, is added to the map id.
                        gameVars[9] = 8 + gameVars[37];
                        gameVars[37] = 0;
                        setState(70);
                        gameVars[7] = 0;
                        loadImage(0);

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
                        resetGame();
                        loadMap(gameVars[10]);
                        initObjects();
                        loadImageRetry(3, imageIndex);
                        System.gc();
                        // entities[0][5] takes the low byte of bounds[0], so 300 gives 44.
                        entities[0][5] = (short) (bounds[0] & 255);
                        return;
                    }

                    if (gameVars[30] != 1) {
                        if (getFlagState(keyUp) == 1 || getFlagState(keyUpAlt) == 1 || getFlagState(keyRight) == 1) {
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

                        if (getFlagState(keyDown) == 1 || getFlagState(keyDownAlt) == 1 || getFlagState(keyLeft) == 1) {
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
                    if ((getFlagState(60) == 1 || gameVars[30] != 1) && gameVars[30] != 1 && getFlagState(60) == 1) {
                        gameVars[37] = 0;
                        gameVars[7] = 0;
                        gameVars[4] = 50;
                        System.gc();
                        return;
                    }

                    // Key 61 opens mode 52 once gameVars[218] is set, regardless of 215 to 217.
                    if (getFlagState(61) == 1 && gameVars[218] != 0 && gameVars[30] != 1) {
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

                    if ((getFlagState(8) == 1 || getFlagState(keyFire) == 1) && (firstUncleared < 18 && gameVars[37] == 0 || firstUncleared < 19 && gameVars[37] == 1
                            || firstUncleared < 20 && gameVars[37] == 2 || firstUncleared < 21 && gameVars[37] == 3 || gameVars[30] != 1)
                            || gameVars[30] == 1 && (menuFlags[0] == 0 && gameVars[31] != 0 || (getFlagState(8) == 1 || getFlagState(keyFire) == 1) && gameVars[31] == 0)) {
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
                        loadImage(0);

                        for (int index = 1; index < 14; index++) {
                            gameVars[index + 250] = 80;
                        }

                        switch (gameVars[9]) {
                            case 12:
                                loadImage2(31);
                                break;
                            case 13:
                                loadImage2(32);
                                break;
                            case 14:
                                loadImage2(22);
                                loadImage2(23);
                                loadImage2(24);
                                loadImage2(25);
                                loadImage2(26);
                                loadImage2(27);
                                loadImage2(28);
                                loadImage2(29);
                                loadImage2(33);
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
                        resetGame();
                        loadMap(gameVars[10]);
                        initObjects();
                        loadImageRetry(3, imageIndex);
                        System.gc();
                        entities[0][5] = (short) (bounds[0] & 255);
                        return;
                    }

                    if (gameVars[30] != 1) {
                        if (getFlagState(keyUp) == 1 || getFlagState(keyUpAlt) == 1 || getFlagState(keyRight) == 1) {
                            if (firstUncleared - 1 > gameVars[37]) {
                                gameVars[37]++;
                            } else {
                                gameVars[37] = 0;
                            }

                            playSound(26, 1);
                        }

                        if (getFlagState(keyDown) == 1 || getFlagState(keyDownAlt) == 1 || getFlagState(keyLeft) == 1) {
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
                    if ((getFlagState(60) == 1 || gameVars[30] != 1) && getFlagState(60) == 1 && gameVars[30] != 1) {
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
}
