package com.zenvirex.game;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import unnamed.PromptListener;

/**
 * Canvas that loads maps and their object lists, builds the priority-ordered draw list and scrolls
 * the view, spawning objects as columns come into view.
 */
final class GameState extends Canvas implements PromptListener, Runnable {
    private SoundPlayer soundPlayer = new SoundPlayer(6, musicFiles);
    private int stage = 0;
    private int flag = 0;
    private int[] keyBuffer = new int[16];
    private int[][] grid;
    private short[] indexTable;
    private byte[][] records = new byte[300][5];
    private int[] frames;
    MIDlet midlet;
    long elapsedTime2;
    private long[] timestamps;
    int[] gameVars;
    private short[] bounds;
    private byte[] tileIds;
    private byte[] mapHeader;
    private byte[] exitFlags;
    private short[] shortTable;
    private int[][] entities;
    static long frameTime;
    private int inputState;
    private int imageIndex;
    private int animFrame;

    private void loadMap(int mapId) {
        InputStream output;
        int i;
        String path;
        // Cells the map file does not cover keep -16.
        for (i = 0; i < this.tileIds.length; i++) {
            this.tileIds[i] = -16;
        }
        try {
            // Names are padded to three digits: map 7 gives "/007.map", 42 gives "/042.map", 225
            // gives "/225.map".
            if (mapId < 10) {
                path = new StringBuffer().append("/00").append(mapId).append(".map").toString();
                output = getClass().getResourceAsStream(path);
            } else if (mapId < 100) {
                path = new StringBuffer().append("/0").append(mapId).append(".map").toString();
                output = getClass().getResourceAsStream(path);
            } else {
                path = new StringBuffer().append("/").append(mapId).append(".map").toString();
                output = getClass().getResourceAsStream(path);
            }

            // map header: size format, image set, index of the tile header block in all.mhd
            inputState = output.read();
            imageIndex = output.read();
            animFrame = output.read();

            // format 2 stores width and height as 16-bit little-endian values
            if (inputState == 2) {
                // Low byte first, so bytes 0x40 0x01 give 320.
                gameVars[53] = ((output.read() & 255) | (output.read() & 255) << 8);
                gameVars[54] = ((output.read() & 255) | (output.read() & 255) << 8);
            } else {
                gameVars[53] = (output.read() & 0xFF);
                gameVars[54] = (output.read() & 0xFF);
            }

            output.read(tileIds, 0, gameVars[53] * gameVars[54]);
            output.read(exitFlags, 0, 6);
            exitFlags[0] = (byte) (exitFlags[0]);
            exitFlags[1] = (byte) (exitFlags[1]);
            exitFlags[2] = (byte) (exitFlags[2]);
            exitFlags[3] = (byte) (exitFlags[3]);
            exitFlags[4] = (byte) (exitFlags[4]);
            exitFlags[5] = (byte) (exitFlags[5]);

            // A zero value leaves the previous flag in place.
            if ((i = output.read() | (output.read() << 8)) != 0) {
                flag = i;
            }

            // This byte is read only for these values of gameVars[5], so the read order must match
            // the file layout.
            if ((gameVars[5] == 60) || (gameVars[5] == 220) || (gameVars[5] == 51) || (gameVars[5] == 52)) {
                gameVars[27] = output.read();
            }

            output.close();

            if ((imageIndex == 38) && (gameVars[4] != 17)) {
                loadImageRetry(3, 38);
                System.out.println("エンディング画像を読む");
            }

            if (imageIndex == 19) // ワイリー選択
            {
                loadImageRetry(3, 19);
                loadImage2(19);
                System.out.println("ワイリー選択画像を読む");
            }

            if (mapId == 225) {
                releaseImage(22);
                loadImage2(22);
                loadImage2(23);
                loadImage2(24);
                loadImage2(25);
                loadImage2(26);
                loadImage2(27);
                loadImage2(28);
                loadImage2(29);
                loadImage2(30);
            }

            output = getClass().getResourceAsStream("/all.mhd");

            // skip ahead so the buffer ends up holding the block selected by the map
            for (i = 0; i <= animFrame; i++) {
                output.read(mapHeader, 0, 256);
            }

            output.close();

            for (i = 0; i < gameVars[15] + 6; i++) {
                indexTable[i] = 0;
            }

            if (mapId < 10) {
                path = new StringBuffer().append("/00").append(mapId).append(".msd").toString();
                output = getClass().getResourceAsStream(path);
            } else if (mapId < 100) {
                path = new StringBuffer().append("/0").append(mapId).append(".msd").toString();
                output = getClass().getResourceAsStream(path);
            } else {
                path = new StringBuffer().append("/").append(mapId).append(".msd").toString();
                output = getClass().getResourceAsStream(path);
            }

            gameVars[63] = (output.read() | (output.read() << 8));

            // six entries per object: x, y, type, state, flags, sort priority
            for (i = 0; i < gameVars[63]; i++) {
                // x and y are 16-bit little-endian and stored as short, so values above 32767 come
                // out negative.
                indexTable[i * 6] = (short) (output.read() | (output.read() << 8));

                indexTable[i * 6 + 1] = (short) (output.read() | (output.read() << 8));

                indexTable[i * 6 + 2] = (short) output.read();
                indexTable[i * 6 + 3] = (short) output.read();
                indexTable[i * 6 + 4] = (short) output.read();
                indexTable[i * 6 + 5] = (short) output.read();
            }

            output.close();
            // Object 0 supplies the start position.
            bounds[0] = indexTable[0];
            bounds[1] = indexTable[1];
            System.out.println(new StringBuffer().append("位置:").append(mapId).append(" ").append(bounds[0]).append(" ").append(bounds[1]).toString());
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
            loadImage(0);
        }

        frameTime = 0L;
    }

    /**
     * i is a pixel column; only objects whose x equals it exactly are spawned. Flag bit 0x80
     * objects are never spawned here.
     */
    private void spawnObjects(int i) {
        int entity;

        for (int iIndex = 1; iIndex < gameVars[63]; iIndex++) {
            if ((i == indexTable[iIndex * 6]) && (entities[iIndex][1] == 0) && ((indexTable[iIndex * 6 + 4] & 0x80) == 0)) {
                // Objects 0 to 4 are skipped once records for this map is nonzero, so gameVars[10]
                // must stay below 300.
                if ((iIndex >= 5) || (iIndex < 5 && records[gameVars[10]][iIndex] == 0)) {
                    shortTable[iIndex] = 0;
                    entity = allocEntity(1);
                    entities[entity][7] = indexTable[iIndex * 6 + 5];
                    entities[entity][5] = indexTable[iIndex * 6];
                    entities[entity][6] = indexTable[iIndex * 6 + 1];
                    entities[entity][0] = indexTable[iIndex * 6 + 2];
                    entities[entity][1] = indexTable[iIndex * 6 + 3];
                    entities[entity][4] = 0;
                    entities[entity][48] = iIndex;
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
                if (indexTable[i * 6] > (gameVars[55] + 272) && (indexTable[i * 6 + 4] & 0x80) == 0) {
                    continue;
                }

                if ((i >= 5) || (i < 5 && records[gameVars[10]][i] == 0)) {
                    entities[i][7] = indexTable[i * 6 + 5];

                    // Entity 0 keeps its own position.
                    if (i != 0) {
                        entities[i][5] = indexTable[i * 6];
                        entities[i][6] = indexTable[i * 6 + 1];

                        if (entities[i][5] > 32767) {
                            entities[i][5] -= 65536;
                        }

                        if (entities[i][6] > 32767) {
                            entities[i][6] -= 65536;
                        }
                    }

                    entities[i][0] = indexTable[i * 6 + 2];
                    entities[i][1] = indexTable[i * 6 + 3];
                    entities[i][4] = 0;
                    entities[i][48] = i;
                    insertSorted(i);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private void setCountdown(int entity, int idx) {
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
}
