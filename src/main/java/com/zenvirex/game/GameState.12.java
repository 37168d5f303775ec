package com.zenvirex.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.PromptListener;

/**
 * Game screen and per-frame logic. Almost all state lives in gameVars and the entities rows,
 * indexed by number; gameVars is read up to index 262.
 */
final class GameState extends Canvas implements PromptListener, Runnable {

    private Controller controller = new Controller(6, context);
    private int stage = 0;
    private int[] keyBuffer = new int[16];
    private int[] flags = new int[42];
    private byte[][][] tileData;
    private int[][] grid;
    private byte[][] records = new byte[300][5];
    private String[] robotNames = {"\u77f3\u5934\u4eba", "\u91cd\u529b\u4eba", "\u6c34\u6676\u4eba", "\u706b\u8f66\u4eba",
            "\u5bfc\u5f39\u4eba", "\u6ce2\u6d6a\u4eba", "\u661f\u661f\u4eba", "\u87ba\u65cb\u4eba", "", ""};
    private int[] animFrames;
    private int[] frames;
    private int[] counters3;
    private int[] hitBoxes;
    private int menuCursor;
    MIDlet midlet;
    private Image[] images;
    long elapsedTime2;
    private long[] timestamps;
    int[] gameVars;
    private byte[] mapData;
    private byte[] backupBuffer;
    private byte[] tileTypes;
    private byte[] exitFlags;
    private byte[] binData;
    private short animState;
    private int[][] entities;
    private Image[] backgrounds;
    private Graphics graphics;
    private String[] texts;
    private int alpha;
    private int[][] gridCells;
    static long frameTime;
    private int jumpPhase;
    private int fadeStep;
    private int comboCount;
    private int stepCount;
    private int exitStep;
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
    private int exitDirection;
    private int pauseCounter;
    private int currentLevel;

    /**
     * Runs one frame: room setup and stage end, entity scripts, player input and movement, room
     * exits, drawing, and the menu keys. Several branches return early, which skips the drawing
     * for that frame.
     */
    private void update() {
        int prevDir = gameVars[42];
        int count = 0;
        fadeStep = 0;
        pauseCounter = 0;
        entities[0][8] = 0;
        entities[0][9] = 0;
        if (gameVars[90] == 0 && gameVars[91] == 0) {
            gameVars[43] = 0;
        }
        if (actionCooldown != 0) {
            actionCooldown--;
        }
        if (gameVars[81] == 0 && getFlagState(keyFire) == 0 || gameVars[81] != 0 && actionCooldown == 0) {
            gameVars[20] = 0;
        }
        if (gameVars[12] != 0) {
            frameTime &= 0xfffffffffffffffdL;
            frameTime &= 0xffffffffffffffbfL;
        }
        // gameVars[7] 0 builds the room once and returns before drawing. The next frame runs with
        // gameVars[7] set to 1.
        if (gameVars[7] == 0) {
            if (gameVars[31] != 0 && entities[0][34] > 0 && gameVars[4] == 70) {
                playStateSound();
            }
            gameVars[55] = 0;
            gameVars[22] = 0;
            drawMap();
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
                // gameVars[200 + counters3[gameVars[9]]] is set on the first completion only.
                // Indices 6 and 7 also set gameVars[210] and gameVars[211].
                if (gameVars[200 + counters3[gameVars[9]]] == 0) {
                    gameVars[200 + counters3[gameVars[9]]] = 1;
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
            comboCount = 0;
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
                    runEntityScript(cur);
                }
                // pauseCounter is zeroed at the top of the frame, so only a script run in this
                // walk can stop the rest of the frame here.
                if (pauseCounter != 0) {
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
                                if (gameVars[80] == 1 && getFlagState(keyFire) == 0 && gameVars[24] == 0) {
                                    // Charging adds to comboCount on two of every three frames.
                                    // attackPhase cycles 0,1,2, and the count only rises when
                                    // attackPhase is not 0. The count stops rising past 20, so it
                                    // tops out at 21, which takes about 32 frames from 0; 6 takes
                                    // 9 frames.
                                    if (comboCount <= 20) {
                                        if (comboCount == 6 && ((mapData[0] & 0xff) != 0xf0 || (mapData[0] & 0xff) == 0xf0 && gameVars[38] != 0)) {
                                            playSound(36, 1);
                                        }
                                        if (attackPhase != 0) {
                                            comboCount++;
                                        }
                                        attackPhase++;
                                        if (attackPhase == 3) {
                                            attackPhase = 0;
                                        }
                                    }
                                } else if (comboCount != 0) {
                                    if (comboCount <= 20 && getFlagState(keyFire) != 0) {
                                        if (comboCount == 6 && ((mapData[0] & 0xff) != 0xf0 || (mapData[0] & 0xff) == 0xf0 && gameVars[38] != 0)) {
                                            playSound(36, 1);
                                        }
                                        if (attackPhase != 0) {
                                            comboCount++;
                                        }
                                        attackPhase++;
                                        if (attackPhase == 3) {
                                            attackPhase = 0;
                                        }
                                    } else if (comboCount < 5) {
                                        comboCount = 0;
                                    }
                                    // On release with at least 5 charge, comboCount picks the
                                    // shot: 6 to 9 gives 3/4, 10 to 20 gives 8/9, 21 gives 13/14,
                                    // and exactly 5 gives count 0. gameVars[27] is 1 after moving
                                    // right and 0 after moving left; 0 picks the second value of
                                    // each pair.
                                    if (gameVars[80] == 0 && getFlagState(keyFire) == 0 && comboCount >= 5 && frames[gameVars[24]] > gameVars[21]) {
                                        int newEntity = allocEntity(0);
                                        entities[newEntity][7] = 100;
                                        count = 0;
                                        if (gameVars[24] == 0) {
                                            if (comboCount < 10) {
                                                if (comboCount > 5) {
                                                    count = 3;
                                                    if (gameVars[27] == 0) {
                                                        count = 4;
                                                    }
                                                }
                                            } else if (comboCount <= 20) {
                                                count = 8;
                                                if (gameVars[27] == 0) {
                                                    count = 9;
                                                }
                                                playSound(36, 1);
                                            } else if (comboCount > 20) {
                                                count = 13;
                                                if (gameVars[27] == 0) {
                                                    count = 14;
                                                }
                                                playSound(39, 1);
                                            }
                                            entities[newEntity][5] = entities[gameVars[88]][5];
                                            entities[newEntity][6] = entities[gameVars[88]][6];
                                            comboCount = 0;
                                        }
                                        // With count 0 the allocated entity is never given a
                                        // script or inserted into the list.
                                        if (count != 0) {
                                            entities[newEntity][0] = 2;
                                            entities[newEntity][1] = count;
                                            gameVars[11] = 5;
                                            gameVars[21]++;
                                            insertSorted(newEntity);
                                            runEntityScript(newEntity);
                                            comboCount = 0;
                                        }
                                    }
                                }
                                if (getFlagState(keyFire) != 0 && gameVars[20] == 0 && gameVars[11] < 14 && gameVars[4] != 140 && frames[gameVars[24]] > gameVars[21] && gameVars[64] == 0 && gameVars[29] == 0 && gameVars[111] == 0) {
                                    int fired = 0;
                                    int anim = 0;
                                    int newEntity = allocEntity(0);
                                    entities[newEntity][0] = 2;
                                    if (gameVars[68] == 0 && (gameVars[24] == 9 && gameVars[259] > 0 || gameVars[24] == 11 && gameVars[261] > 0)) {
                                        entities[newEntity][0] = 1;
                                    }
                                    if (gameVars[24] == 0) {
                                        if (gameVars[80] == 0) {
                                            if (comboCount < 10) {
                                                anim = 3;
                                                if (gameVars[27] == 0) {
                                                    anim = 4;
                                                }
                                                comboCount = 2;
                                            } else if (comboCount <= 20) {
                                                anim = 8;
                                                if (gameVars[27] == 0) {
                                                    anim = 9;
                                                }
                                                comboCount = 0;
                                            } else if (comboCount > 20) {
                                                anim = 13;
                                                if (gameVars[27] == 0) {
                                                    anim = 14;
                                                }
                                                comboCount = 0;
                                            }
                                            fired = 1;
                                            gameVars[11] = 5;
                                        } else {
                                            if (comboCount < 10) {
                                                anim = 3;
                                                playSound(36, 1);
                                            } else if (comboCount < 20) {
                                                anim = 8;
                                            } else if (comboCount >= 20) {
                                                anim = 13;
                                            }
                                            if (gameVars[27] == 0) {
                                                if (comboCount < 10) {
                                                    anim = 4;
                                                } else if (comboCount < 20) {
                                                    anim = 9;
                                                } else if (comboCount >= 20) {
                                                    anim = 14;
                                                }
                                            }
                                            fired = 1;
                                            gameVars[11] = 5;
                                            comboCount = 0;
                                            if (gameVars[80] == 0) {
                                                frameTime &= ~(1L << keyFire);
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
                                    if (gameVars[24] == 2 && gameVars[252] > 0 && attackTimer == 0 && gameVars[36] == 0 && gameVars[42] == 1) {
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
                                    if (gameVars[24] == 5 && gameVars[255] > 0 && attackTimer == 0 && gameVars[36] == 0) {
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
                                            if (frames[gameVars[24]] - 1 > gameVars[21]) {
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
                                        runEntityScript(newEntity);
                                    }
                                }
                            } else if (getFlagState(keyFire) != 0 && gameVars[20] == 0 && gameVars[11] < 14 && frames[gameVars[24]] > gameVars[21] && gameVars[29] == 0) {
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
                                runEntityScript(newEntity);
                            }
                            if (gameVars[42] == 0) {
                                // Up only moves the player while y is above 24.
                                if ((getFlagState(keyUp) == 1 || getFlagState(keyUpAlt) == 1 || getFlagState(keyUp) == 2 || getFlagState(keyUpAlt) == 2) && entities[0][6] > 24) {
                                    entities[0][9] -= 4;
                                }
                                if (getFlagState(keyDown) == 1 || getFlagState(keyDownAlt) == 1 || getFlagState(keyDown) == 2 || getFlagState(keyDownAlt) == 2) {
                                    entities[0][9] += 4;
                                }
                            }
                            if (entities[0][36] < 15 && gameVars[177] != 1) {
                                if (attackTimer == 0) {
                                    if (getFlagState(keyLeft) == 0 && (gameVars[64] == 0 || gameVars[27] != 0) || getFlagState(keyRight) != 0) {
                                        if (getFlagState(keyRight) == 0 && (gameVars[64] == 0 || gameVars[27] != 1) || getFlagState(keyLeft) != 0) {
                                            if (gameVars[11] == 0) {
                                                stepCount = 0;
                                                if (gameVars[36] == 0) {
                                                    animState = 0;
                                                }
                                            } else {
                                                animState = 4;
                                            }
                                        } else {
                                            gameVars[27] = 1;
                                            if (gameVars[27] != 1 || getFlagState(keyLeft) != 0) {
                                                stepCount = 0;
                                                gameVars[27] = 0;
                                            }
                                            entities[0][8] += 4;
                                            if (gameVars[64] != 0) {
                                                entities[0][8] = 8;
                                            }
                                            fadeStep = 1;
                                        }
                                    } else {
                                        gameVars[27] = 0;
                                        if (gameVars[27] != 0 || getFlagState(keyRight) == 1) {
                                            stepCount = 0;
                                            gameVars[27] = 1;
                                        }
                                        entities[0][8] -= 4;
                                        if (gameVars[64] != 0) {
                                            entities[0][8] = -8;
                                        }
                                        fadeStep = 1;
                                    }
                                } else {
                                    if (getFlagState(keyLeft) != 0) {
                                        gameVars[27] = 0;
                                    }
                                    if (getFlagState(keyRight) != 0) {
                                        gameVars[27] = 1;
                                    }
                                }
                            }
                            // Fields 17 to 20 act as the player box: x offset, y offset, width,
                            // height. With gameVars[42] at -1 the box starts 1 px below y instead
                            // of 24 px above.
                            int probe = 0;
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
                    } else if (attackTimer == 0) {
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
                        // currentLevel selects the row of gridCells and flags used for vertical
                        // movement. Leaving the currentLevel 1 tiles halves entities[0][40], the
                        // index into that table.
                        if (tileTypes[pair[0]] == 6 || tileTypes[pair[1]] == 6 || gameVars[9] == 6 && (tileTypes[pair[0]] == 3 || tileTypes[pair[1]] == 3) || gameVars[9] == 13 && (tileTypes[pair[0]] == 3 || tileTypes[pair[1]] == 3) && (gameVars[10] == 171 || gameVars[10] == 172) || gameVars[10] == 188) {
                            currentLevel = 1;
                        } else if (currentLevel == 1) {
                            currentLevel = 0;
                            entities[0][40] /= 2;
                        }
                        int flagHit = 0;
                        // gameVars[36] tracks the flagWater movement: 0 when collideWithEntity(1)
                        // returns 1, 1 while table entries are being applied, 2 after. Pressing
                        // flagWater while attackTimer is 1 drops the climb and jumps straight to
                        // state 2.
                        if (getFlagState(flagWater) == 1) {
                            if (attackTimer != 0) {
                                gameVars[64] = 0;
                                attackTimer = 0;
                                gameVars[36] = 2;
                                entities[0][40] = flags[currentLevel] - 1;
                            } else if (gameVars[36] == 0) {
                                gameVars[36] = 1;
                                entities[0][40] = 0;
                            }
                        }
                        // Each frame in state 1 applies gridCells[currentLevel][index] to the y
                        // speed, advancing index until flags[currentLevel]-1. gameVars[42] picks
                        // the sign: 1 subtracts, -1 adds. entities[0][40] must stay within
                        // 0..flags[currentLevel]-1.
                        if ((getFlagState(flagWater) == 1 || getFlagState(flagWater) == 2) && gameVars[36] == 1) {
                            if (gameVars[42] == 1) {
                                entities[0][9] -= gridCells[currentLevel][entities[0][40]];
                            }
                            if (gameVars[42] == -1) {
                                entities[0][9] += gridCells[currentLevel][entities[0][40]];
                            }
                            if (entities[0][40] == flags[currentLevel] - 1) {
                                entities[0][40] = flags[currentLevel] - 1;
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
                            if (getFlagState(flagWater) == 0 && gameVars[36] == 1) {
                                gameVars[36] = 2;
                                entities[0][40] = flags[currentLevel] - 1;
                            }
                            if (attackTimer == 0) {
                                if (collideWithEntity(1) == 1) {
                                    if (gameVars[36] == 2) {
                                        gameVars[36] = 0;
                                    }
                                } else {
                                    comboCount2 = 0;
                                    if (gameVars[36] == 0) {
                                        gameVars[36] = 2;
                                        entities[0][40] = flags[currentLevel] - 1;
                                    }
                                }
                            }
                        }
                        // climbing on tile types 2 and 3
                        if (getFlagState(keyUp) == 1 || getFlagState(keyUpAlt) == 1 || getFlagState(keyUp) == 2 || getFlagState(keyUpAlt) == 2) {
                            int climb = 0;
                            // attackTimer is 1 while the player is on tile types 2 or 3.
                            if (attackTimer == 0) {
                                byte kindA;
                                if ((kindA = tileTypes[0xff & mapData[((entities[0][6] - 1) / 16 + 4) * gameVars[53] + (entities[0][5] + 4) / 16 + 1]]) == 2 || kindA == 3) {
                                    climb = 1;
                                }
                                if (climb != 0) {
                                    // The (short) cast applies before the shift. x snaps to the
                                    // column of x+4, e.g. x=45 gives 49/16=3, then 48.
                                    entities[0][5] = (short) ((entities[0][5] + 4) / 16) << 4;
                                    attackTimer = 1;
                                    gameVars[67] = 0;
                                    gameVars[36] = 0;
                                    entities[0][40] = 0;
                                    entities[0][8] = 0;
                                    stepCount = 0;
                                    gameVars[64] = 0;
                                }
                            } else if (entities[0][6] > -8) {
                                byte tile4;
                                if ((tile4 = tileTypes[0xff & mapData[((entities[0][6] - 8) / 16 + 4) * gameVars[53] + ((entities[0][5] + 4) / 16 + 1)]]) != 2 && tile4 != 3) {
                                    entities[0][6] = (short) ((entities[0][6] / 16) << 4);
                                    attackTimer = 0;
                                    stepCount = 0;
                                } else {
                                    entities[0][5] = (short) ((entities[0][5] / 16) << 4);
                                    entities[0][9] -= 4;
                                    entities[0][8] = 0;
                                    stepCount++;
                                }
                            }
                        }
                        if ((getFlagState(keyDown) == 1 || getFlagState(keyDownAlt) == 1 || getFlagState(keyDown) == 2 || getFlagState(keyDownAlt) == 2) && gameVars[64] == 0) {
                            if (attackTimer == 1) {
                                byte tile4;
                                if ((tile4 = tileTypes[0xff & mapData[(entities[0][6] / 16 + 4) * gameVars[53] + ((entities[0][5] + 4) / 16 + 1)]]) == 2 || tile4 == 3) {
                                    entities[0][9] += 4;
                                    stepCount++;
                                } else {
                                    stepCount++;
                                    attackTimer = 0;
                                    animState = 0;
                                    entities[0][6] = (short) ((entities[0][6] / 16) << 4);
                                    stepCount = 0;
                                    gameVars[36] = 2;
                                    gameVars[11] = 0;
                                    updateSprite();
                                }
                            } else {
                                byte tile4;
                                if ((tile4 = tileTypes[0xff & mapData[(entities[0][6] / 16 + 4) * gameVars[53] + ((entities[0][5] + 4) / 16 + 1)]]) == 2 || tile4 == 3) {
                                    entities[0][5] = (short) ((entities[0][5] + 4) / 16 << 4);
                                    attackTimer = 1;
                                    gameVars[67] = 0;
                                    animState = 11;
                                    gameVars[36] = 0;
                                    entities[0][40] = 0;
                                    entities[0][8] = 0;
                                    gameVars[64] = 0;
                                }
                            }
                        }
                        if (attackTimer == 1) {
                            updateSprite();
                        } else if ((getFlagState(keyDown) == 1 || getFlagState(keyDownAlt) == 1 || (getFlagState(keyDown) == 2 || getFlagState(keyDownAlt) == 2) && gameVars[64] == 0) && gameVars[42] == 1 || (getFlagState(keyUp) == 1 || getFlagState(keyUpAlt) == 1 || (getFlagState(keyUp) == 2 || getFlagState(keyUpAlt) == 2) && gameVars[64] == 0) && gameVars[42] == -1) {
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
                    if (entities[0][6] <= 0 && (attackTimer == 1 || gameVars[42] == -1 || gameVars[36] == 0 && (gameVars[10] == 77 || gameVars[10] == 78))) {
                        if (gameVars[55] == 0) {
                            if (exitFlags[0] != 0) {
                                exitDirection = 1;
                                setState(150);
                                exitStep = 0;
                            }
                        } else if (gameVars[55] == (gameVars[53] - 18) << 4) {
                            if (exitFlags[4] != 0) {
                                exitDirection = 5;
                                setState(150);
                                exitStep = 0;
                            }
                        }
                    }
                    // The bottom line is (gameVars[54]-5)*16+4, e.g. 20 rows gives 244. Exit 2 is
                    // used when unscrolled; any other scroll uses exit 5's partner, exit 6.
                    if (entities[0][6] >= ((gameVars[54] - 5) << 4) + 4) {
                        if (gameVars[55] == 0) {
                            if (exitFlags[1] != 0) {
                                exitDirection = 2;
                                setState(150);
                                exitStep = 0;
                            }
                        } else if (exitFlags[5] != 0) {
                            exitDirection = 6;
                            setState(150);
                            exitStep = 0;
                        }
                    }
                    if (exitFlags[2] != 0) {
                        if (entities[0][5] <= -12) {
                            exitDirection = 3;
                            setState(150);
                            exitStep = 0;
                        }
                    }
                    if (exitFlags[3] != 0) {
                        // The right exit needs full scroll and x within 8 px of the 240 px screen
                        // edge (x - scroll >= 232).
                        if (entities[0][5] - gameVars[55] >= 232 && gameVars[55] == (gameVars[53] - 18) << 4) {
                            exitDirection = 4;
                            setState(150);
                            exitStep = 0;
                        }
                    }
                }
                // Falling past the bottom line with no bottom exit taken zeroes the health field
                // 34 unless attackTimer is 1.
                if (entities[0][6] >= ((gameVars[54] - 5) << 4) + 4 && exitDirection != 2 && exitDirection != 6 && attackTimer != 1) {
                    entities[0][34] = 0;
                }
                if (entities[0][34] <= 0) {
                    setTitles("", "");
                    gameVars[12] = 0;
                    // gameVars[22] counts frames after health reaches 0. Effects run only on its
                    // first frame, and the stage state changes after 30 frames. Clearing frameTime
                    // drops every key bit.
                    if (gameVars[22] == 0) {
                        stopSounds();
                        if (entities[0][6] < (gameVars[54] - 5) << 4) {
                            spawnEntity((short) (entities[0][5] + 2 + 8), (short) (entities[0][6] + 2 - 8), 4, 2, 0, 160);
                        } else {
                            playSound(34, 1);
                            frameTime = 0L;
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
                        count = spawnEntity((short) (entities[0][5]), (short) (entities[0][6]), 2, 57, 0, 1);
                        gameVars[68] = count;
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
                // This clears bit 61 of frameTime every frame while gameVars[69] counts down.
                frameTime &= 0xdfffffffffffffffL;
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
                        int tile = animFrames[(gameVars[9] << 2) + gameVars[19]];
                        // Map rows start 4 rows and 1 column into mapData, which every tile lookup
                        // also adds. mapData[0] is the room byte tested against 0xf0 and 0xf1.
                        int cell = offsetTile(tile, mapData[(row + 4 + gameVars[56] / 16) * gameVars[53] + col + 1 + gameVars[55] / 16] & 0xff);
                        // The sheet in images[3] is 16 tiles wide, e.g. cell 37 is cut from x 80,
                        // y 32.
                        graphics.drawRegion(images[3], cell % 16 << 4, cell / 16 << 4, 16, 16, alpha, (col << 4) - gameVars[55] % 16 - 8, (row << 4) - gameVars[56] % 16, 0);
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
                comboCount = 0;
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
                if (comboCount != 21 || gameVars[19] % 2 == 0) {
                    for (int pip = 0; pip < comboCount; pip++) {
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
            if ((gameVars[4] == 20 || gameVars[4] == 110) && gameVars[17] == 0 && (getFlagState(itemLimit) == 1 || getFlagState(61) == 1) && entities[0][34] > 0 && gameVars[69] == 0 && gameVars[12] == 0 && gameVars[85] == 0 && ((mapData[0] & 0xff) == 0xf0 && gameVars[38] > 0 || (mapData[0] & 0xff) != 0xf0) && gameVars[10] != 81 && gameVars[10] != 82 && gameVars[10] != 83 && gameVars[90] == 0 && gameVars[91] == 0) {
                // Both mapData and backupBuffer must hold at least 6000 bytes. The room is copied
                // before the menu state so it can be restored.
                for (int offset = 0; offset < 6000; offset++) {
                    backupBuffer[offset] = mapData[offset];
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
                comboCount = 0;
                playSound(60, 1);
                return;
            } else if (getFlagState(60) == 1 && gameVars[69] == 0 && gameVars[29] == 0 && (gameVars[28] == 0 || gameVars[4] == 110) && gameVars[17] == 0 && entities[0][34] > 0 && gameVars[12] == 0 && gameVars[85] == 0 && ((mapData[0] & 0xff) == 0xf0 && gameVars[38] > 0 || (mapData[0] & 0xff) != 0xf0)) {
                for (int offset = 0; offset < 6000; offset++) {
                    backupBuffer[offset] = mapData[offset];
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
                drawCenteredGlyphs(graphics, 4, "00000000");
            } else if (gameVars[92] < 1000) {
                drawCenteredGlyphs(graphics, 4, new StringBuffer("00000").append(gameVars[92]).toString());
            } else if (gameVars[92] < 10000) {
                drawCenteredGlyphs(graphics, 4, new StringBuffer("0000").append(gameVars[92]).toString());
            } else if (gameVars[92] < 100000) {
                drawCenteredGlyphs(graphics, 4, new StringBuffer("000").append(gameVars[92]).toString());
            } else if (gameVars[92] < 1000000) {
                drawCenteredGlyphs(graphics, 4, new StringBuffer("00").append(gameVars[92]).toString());
            } else if (gameVars[92] < 10000000) {
                drawCenteredGlyphs(graphics, 4, new StringBuffer("0").append(gameVars[92]).toString());
            } else {
                drawCenteredGlyphs(graphics, 4, new StringBuffer().append(gameVars[92]).toString());
            }
        }
        if (gameVars[24] == 11) {
            if (gameVars[177] > 0) {
                if (entities[0][34] != 0) {
                    if (fuseTimer % 12 == 0) {
                        gameVars[261] -= 4;
                        if (gameVars[261] == 0) {
                            setCountdown(gameVars[68], 26);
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
            entities[0][40] = flags[currentLevel] - 1;
            gameVars[36] = 2;
        }
        // This reloads image 0 in rooms 152 and 212 while gameVars[108] is 1 and gameVars[9] is
        // below 11.
        if (gameVars[108] == 1 && (gameVars[10] == 152 || gameVars[10] == 212)) {
            if (gameVars[9] < 11) {
                loadImage(0);
            }
        }
    }

}
