package com.zenvirex.game;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.PromptListener;

/**
 * Canvas that draws every screen and keeps game state mostly in the shared counters array.
 * counters[4] selects the screen, and counters[7] == 0 means that screen has not yet run its
 * one-time setup.
 */
final class GameState extends Canvas implements PromptListener, Runnable {
    private SoundPlayer soundPlayer = new SoundPlayer(6, musicFiles);
    private int stage = 0;
    private int subStage = 0;
    /**
     * Only the first 12 entries are read by the picture-slot logic in paintScreen. The rest are
     * not touched there.
     */
    private int[] currentKeys = new int[16];
    private int[] flags = new int[42];
    private int[] counters2;
    private int[][] grid;
    private byte[][] records = new byte[300][5];
    private int[] frames;
    private int[] counters3;
    private int[] valueTable;
    private int[] heights;
    MIDlet midlet;
    private Image[] sprites;
    private Crc32Calculator decoder;
    long elapsedTicks;
    int[] counters;
    private short currentSprite;
    private int[][] entities;
    private Image[] backgrounds;
    private Graphics graphics;
    private String[] texts;
    private int[] scores;
    private ByteArrayOutputStream buffer;
    private byte[] imageData;
    private byte[] decodedData;
    static long elapsedTime;
    private int fadeStep;
    private int stepCount;
    private int attackTimer;

    /**
     * Draws one frame for the current counters[4] mode and reacts to the key flags read through
     * getFlagState. Any exception ends the frame silently, so a frame can be left partly drawn.
     */
    private void paintScreen() {
        try {
            // Mode 5 returns early and never reaches the shared setup below.
            if (counters[4] == 5) {
                setClipRect(this.graphics, 0, 0, 240, 240);
                this.graphics.setColor(0, 0, 0);
                fillRectangle(this.graphics, 0, 0, 240, 240);
                drawCenteredLine(this.graphics, 60, "\u7ed3\u675f\u5e94\u7528\u7a0b\u5e8f");
                drawCenteredLine(this.graphics, 60 + this.graphics.getFont().getHeight(), "\u786e\u5b9a\u79bb\u5f00\uff1f");
                drawCenteredLine(this.graphics, 130, "\u662f");
                drawCenteredLine(this.graphics, 130 + this.graphics.getFont().getHeight(), "\u5426");
                if (counters[7] == 0) {
                    drawCenteredLine(this.graphics, 130, "\u662f");
                    drawCenteredLine(this.graphics, 130 + this.graphics.getFont().getHeight(), "\u5426");
                    drawTile(this.graphics, 2, 8, 8, 80, 130 + (this.graphics.getFont().getHeight() - 8) / 2, 998);
                } else {
                    drawCenteredLine(this.graphics, 130, "\u662f");
                    drawCenteredLine(this.graphics, 130 + this.graphics.getFont().getHeight(), "\u5426");
                    drawTile(this.graphics, 2, 8, 8, 80, 130 + this.graphics.getFont().getHeight() + (this.graphics.getFont().getHeight() - 8) / 2, 998);
                }
                if (getFlagState(1) == 1 || getFlagState(6) == 1) {
                    // Bitwise NOT makes counters[7] swing between 0 and -1, not 0 and 1. Every
                    // test here compares against 0, so both nonzero values mean the second choice.
                    counters[7] = ~counters[7];
                }
                if (getFlagState(8) == 1) {
                    // Confirming on choice 0 ends the MIDlet. The other choice resets the setup
                    // flag and switches to mode 16.
                    if (counters[7] == 0) {
                        this.midlet.notifyDestroyed();
                    } else {
                        counters[7] = 0;
                        counters[4] = 16;
                    }
                }
                return;
            } else if (counters[7] == 0) {
                if (counters[4] == 210) {
                    int selectedSlot = randomBelow(11);
                    int count = 0;
                    int i = 0;

                    // Counts the leading nonzero entries of currentKeys[0..11]. The count reaches
                    // 12 only when all twelve slots are already marked.
                    while (i < 12 && this.currentKeys[i] != 0) {
                        count++;
                        ++i;
                    }

                    if (count == 12) {
                        counters[23] = selectedSlot;
                    } else {
                        // This loop always ends, because count < 12 means at least one of the
                        // twelve slots is still 0.
                        do {
                            selectedSlot = randomBelow(12);
                        } while (this.currentKeys[selectedSlot] != 0);

                        System.out.println(new StringBuffer("\u53d6\u5f97\u753b\u50cf:").append(selectedSlot).toString());
                        this.currentKeys[selectedSlot] = 1;
                        counters[23] = selectedSlot;
                    }

                    loadImage2(39 + counters[23]);
                    // Each slot has a 4-byte-spaced record key. For example, slot 3 gives 148 + 12
                    // = 160.
                    saveRecord(148 + (counters[23] << 2), 1);
                    if (counters[30] == 1) {
                        System.out.println("Hiscore");
                        recordHighScore(counters[92]);
                    }
                }

                // Setup runs once per mode entry. Setting counters[7] = 1 here stops it repeating
                // on the next frame.
                counters[70] = 0;
                counters[37] = 0;
                counters[7] = 1;
                if (counters[4] == 250) {
                    setTitles(this.texts[151], "");
                    counters[10] = 201;
                    loadMap(counters[10]);
                    drawMap();
                    initObjects();
                } else {
                    setTitles("", "");
                }
            }

            if (counters[4] == 210) {
                setClipRect(this.graphics, 0, 0, 240, 240);
                drawImageAt(this.graphics, this.sprites[39 + counters[23]], 0, 0);
                // The picture stays up until elapsedTime becomes nonzero. Then the mode changes to
                // 16 and images 22 through 30 plus the chosen picture are released.
                if (elapsedTime != 0L) {
                    setState(16);
                    counters[7] = 0;
                    counters[30] = 0;
                    counters[169] = 0;
                    releaseImage(22);
                    releaseImage(23);
                    releaseImage(24);
                    releaseImage(25);
                    releaseImage(26);
                    releaseImage(27);
                    releaseImage(28);
                    releaseImage(29);
                    releaseImage(30);
                    releaseImage(39 + counters[23]);
                }
            } else {
                if (counters[4] == 4 || counters[4] == 7) {
                    setClipRect(this.graphics, 0, 0, 240, 240);
                    this.graphics.setColor(0, 0, 0);
                    fillRectangle(this.graphics, 0, 0, 240, 240);
                    drawCenteredLine(this.graphics, 45, "\u901a\u4fe1\u30a8\u30e9\u30fc\u3067\u3059");
                    drawCenteredLine(this.graphics, 85, "\u901a\u4fe1\u73af\u5883\u3092\u304a\u786e\u304b\u3081\u306e\u4e0a");
                    drawCenteredLine(this.graphics, 100, "\u518d\u8bd5\u884c\u3057\u3066\u4e0b\u3055\u3044");
                    this.graphics.setColor(200, 0, 0);
                    if (counters[30] == 0) {
                        drawColoredText(this.graphics, 80, 130, ">", 255, 0, 0);
                    } else {
                        drawColoredText(this.graphics, 80, 146, ">", 255, 0, 0);
                    }

                    drawCenteredLine(this.graphics, 130, "\u518d\u63a5\u7d9a\u3059\u308b");
                    drawCenteredLine(this.graphics, 146, "\u3057\u306a\u3044\u3000\u3000");
                    // The two-option cursor in counters[30] steps 0, 1, 0. Flags 1 and 6 both
                    // advance it.
                    if (getFlagState(1) == 1 || getFlagState(6) == 1) {
                        ++this.counters[30];
                        if (this.counters[30] == 2) {
                            this.counters[30] = 0;
                        }
                    }

                    // Confirmation is ignored until more than 24 ticks have passed. Choice 0
                    // retries by mapping mode 7 to 2 and mode 4 to 1. Any other choice ends the
                    // MIDlet.
                    if (getFlagState(8) == 1 && this.elapsedTicks > 24L) {
                        if (this.counters[30] == 0) {
                            if (this.counters[4] == 7) {
                                this.counters[4] = 2;
                            }

                            if (this.counters[4] == 4) {
                                this.counters[4] = 1;
                            }

                            this.counters[7] = 0;
                        } else {
                            this.midlet.notifyDestroyed();
                        }
                    }
                } else if (counters[4] == 6) {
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
                    if (getFlagState(8) == 1) {
                        this.midlet.notifyDestroyed();
                    }
                } else if (counters[4] == 3) {
                    setClipRect(this.graphics, 0, 0, 240, 240);
                    this.graphics.setColor(0, 0, 0);
                    fillRectangle(this.graphics, 0, 0, 240, 240);
                    drawCenteredLine(this.graphics, 45, "\u975e\u4f1a\u5458\u3067\u3059");
                    drawCenteredLine(this.graphics, 85, "\u672c\u30a2\u30d7\u30ea\u306e\u3054\u5229\u7528\u306b\u306f");
                    drawCenteredLine(this.graphics, 100, "\u4f1a\u5458\u767b\u9332\u304c\u5fc5\u8981\u3067\u3059");
                    this.graphics.setColor(200, 0, 0);
                    if (counters[30] == 0) {
                        drawColoredText(this.graphics, 72, 130, ">", 255, 0, 0);
                    } else {
                        drawColoredText(this.graphics, 72, 146, ">", 255, 0, 0);
                    }

                    drawCenteredLine(this.graphics, 130, "\u767b\u9332\u3057\u306b\u884c\u304f");
                    drawCenteredLine(this.graphics, 146, "\u884c\u304b\u306a\u3044\u3000\u3000");
                    if (getFlagState(1) == 1 || getFlagState(6) == 1) {
                        ++this.counters[30];
                        if (this.counters[30] >= 2) {
                            this.counters[30] = 0;
                        }
                    }

                    // In mode 3, confirming on choice 0 does nothing in this method. Only the
                    // other choice has an effect, and it ends the MIDlet.
                    if (getFlagState(8) == 1) {
                        if (this.counters[30] != 0) {
                            this.midlet.notifyDestroyed();
                        }
                    }
                } else {
                    setClipRect(this.graphics, 0, 0, 240, 240);
                    drawImageAt(this.graphics, this.backgrounds[0], -8, 0);
                    if (counters[4] == 250) {
                        // In mode 250, counters[33] is a sub-screen: 0 is the score list, 2 is the
                        // retry choice and 3 is the second two-option screen. Their cursor lives
                        // in counters[37].
                        if (counters[33] == 0) {
                            drawCenteredLine(this.graphics, 48, "\u6392\u884c\u699c");
                            drawOutlinedText(this.graphics, 32, 72, this.texts[185]);
                            drawRightText(this.graphics, 192, 72, new StringBuffer().append(this.scores[0]).toString());
                            drawOutlinedText(this.graphics, 32, 96, this.texts[186]);
                            drawRightText(this.graphics, 192, 96, new StringBuffer().append(this.scores[1]).toString());
                            drawOutlinedText(this.graphics, 32, 120, this.texts[187]);
                            drawRightText(this.graphics, 192, 120, new StringBuffer().append(this.scores[2]).toString());
                            drawOutlinedText(this.graphics, 32, 144, this.texts[188]);
                            drawRightText(this.graphics, 192, 144, new StringBuffer().append(this.scores[3]).toString());
                            drawOutlinedText(this.graphics, 32, 168, this.texts[189]);
                            drawRightText(this.graphics, 192, 168, new StringBuffer().append(this.scores[4]).toString());
                            // Leaving the list clears elapsedTime along with the sub-state, then
                            // returns to mode 16.
                            if (getFlagState(60) == 1 || getFlagState(8) == 1) {
                                elapsedTime = 0L;
                                this.counters[37] = 0;
                                this.counters[33] = 0;
                                setState(16);
                                System.gc();
                                this.counters[7] = 0;
                            }
                        }

                        if (this.counters[33] == 2) {
                            setClipRect(this.graphics, 0, 0, 240, 240);
                            this.graphics.setColor(0, 0, 0);
                            fillRectangle(this.graphics, 0, 0, 240, 240);
                            drawCenteredLine(this.graphics, 45, "\u901a\u4fe1\u30a8\u30e9\u30fc\u3067\u3059");
                            drawCenteredLine(this.graphics, 85, "\u901a\u4fe1\u73af\u5883\u3092\u304a\u786e\u304b\u3081\u306e\u4e0a");
                            drawCenteredLine(this.graphics, 100, "\u518d\u8bd5\u884c\u3057\u3066\u4e0b\u3055\u3044");
                            this.graphics.setColor(200, 0, 0);
                            if (this.counters[37] == 0) {
                                drawColoredText(this.graphics, 80, 130, ">", 255, 0, 0);
                            } else {
                                drawColoredText(this.graphics, 80, 146, ">", 255, 0, 0);
                            }

                            drawCenteredLine(this.graphics, 130, "\u518d\u63a5\u7d9a\u3059\u308b");
                            drawCenteredLine(this.graphics, 146, "\u3057\u306a\u3044\u3000\u3000");
                            if (getFlagState(1) == 1 || getFlagState(6) == 1) {
                                ++this.counters[37];
                                if (this.counters[37] >= 2) {
                                    this.counters[37] = 0;
                                }
                            }

                            if (getFlagState(8) == 1) {
                                // Choice 0 moves to sub-state 6, and the other choice moves to 4.
                                // Both choices reset the soft-key titles.
                                if (this.counters[37] == 0) {
                                    setClipRect(this.graphics, 0, 0, 240, 240);
                                    this.graphics.setColor(0, 0, 0);
                                    fillRectangle(this.graphics, 0, 0, 240, 240);
                                    drawCenteredLine(this.graphics, 56, "\u30e9\u30f3\u30ad\u30f3\u30b0\u767b\u9332\u4e2d");
                                    drawCenteredLine(this.graphics, 72, "\u901a\u4fe1\u4e2d\u2026");
                                    this.counters[33] = 6;
                                    setTitles("", "");
                                } else {
                                    this.counters[33] = 4;
                                    this.counters[37] = 0;
                                    setTitles(this.texts[21], "");
                                }
                            }
                        }

                        if (this.counters[33] == 3) {
                            setClipRect(this.graphics, 0, 0, 240, 240);
                            this.graphics.setColor(0, 0, 0);
                            fillRectangle(this.graphics, 0, 0, 240, 240);
                            drawCenteredLine(this.graphics, 45, "\u975e\u4f1a\u5458\u3067\u3059");
                            drawCenteredLine(this.graphics, 85, "\u672c\u30a2\u30d7\u30ea\u306e\u3054\u5229\u7528\u306b\u306f");
                            drawCenteredLine(this.graphics, 100, "\u4f1a\u5458\u767b\u9332\u304c\u5fc5\u8981\u3067\u3059");
                            this.graphics.setColor(200, 0, 0);
                            if (this.counters[37] == 0) {
                                drawColoredText(this.graphics, 72, 130, ">", 255, 0, 0);
                            } else {
                                drawColoredText(this.graphics, 72, 146, ">", 255, 0, 0);
                            }

                            drawCenteredLine(this.graphics, 130, "\u767b\u9332\u3057\u306b\u884c\u304f");
                            drawCenteredLine(this.graphics, 146, "\u884c\u304b\u306a\u3044\u3000\u3000");
                            if (getFlagState(1) == 1 || getFlagState(6) == 1) {
                                ++this.counters[37];
                                if (this.counters[37] >= 2) {
                                    this.counters[37] = 0;
                                }
                            }

                            if (getFlagState(8) == 1) {
                                if (this.counters[37] != 0) {
                                    this.counters[33] = 4;
                                    this.counters[37] = 0;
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
     * Fills bytes 83-85 and 62-64 of imageData from six consecutive heights entries. For example,
     * index 2 reads heights[12..17]. Then bytes 37-98 are decoded and the result becomes
     * sprites[2], whatever the index.
     */
    private void loadImage(int index) {
        try {
            long t0 = System.currentTimeMillis();
            this.buffer.reset();
            // The patch must come before buffer.write, because both patched ranges lie inside the
            // 62 bytes starting at offset 37 that get decoded.
            this.imageData[83] = (byte)this.heights[index * 6];
            this.imageData[84] = (byte)this.heights[index * 6 + 1];
            this.imageData[85] = (byte)this.heights[index * 6 + 2];
            this.imageData[62] = (byte)this.heights[index * 6 + 3];
            this.imageData[63] = (byte)this.heights[index * 6 + 4];
            this.imageData[64] = (byte)this.heights[index * 6 + 5];
            this.buffer.write(this.imageData, 37, 62);
            this.decodedData = this.decoder.decode(this.buffer.toByteArray(), 58);
            // decodedData needs at least 62 bytes. If it is shorter, arraycopy throws, the catch
            // below prints it, and sprites[2] keeps its old image.
            System.arraycopy(this.decodedData, 0, this.imageData, 37, 62);
            this.sprites[2] = Image.createImage(this.imageData, 0, this.imageData.length);
            long t1 = System.currentTimeMillis();
            System.out.println(new StringBuffer("chk_2:").append(t1 - t0).toString());
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entities form a doubly linked list. Field 49 links to the previous entry and field 50 to the
     * next, with counters[86] as head and counters[87] as tail. Index 0 is never unlinked.
     */
    private void removeEntity(int index) {
        if (index != 0) {
            if (index == this.counters[86]) {
                this.counters[86] = this.entities[index][50];
            } else {
                this.entities[this.entities[index][49]][50] = this.entities[index][50];
            }

            if (index == this.counters[87]) {
                this.counters[87] = this.entities[index][49];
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
            // If the removed entity is the one stored in counters[68], that pair of counters is
            // cleared too.
            if (index == this.counters[68]) {
                this.counters[67] = 0;
                this.counters[68] = 0;
            }

        }
    }

    /**
     * Returns the first free slot from start up to, but not including, counters[15], after zeroing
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
        } while(slot != this.counters[15]);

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
            // Entity 0 uses a fixed box from x+2 to x+14. When counters[42] is 1 the box runs from
            // y-24 to y-1, and when it is -1 from y to y+23. A nonzero counters[64] lowers the top
            // by 8.
            if (entity1 == 0) {
                if (this.counters[42] == 1) {
                    left1 = this.entities[entity1][5] + 2;
                    right1 = this.entities[entity1][5] + 14;
                    top1 = this.entities[entity1][6] - 24;
                    bottom1 = this.entities[entity1][6] - 1;
                }

                if (this.counters[42] == -1) {
                    left1 = this.entities[entity1][5] + 2;
                    right1 = this.entities[entity1][5] + 14;
                    top1 = this.entities[entity1][6];
                    bottom1 = this.entities[entity1][6] + 23;
                }

                if (this.counters[64] != 0) {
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
     * Runs only while entities[0][36] is at most 15. Priority order is the counters[64] pose, then
     * the attackTimer pose, then walking. A nonzero counters[11] picks the alternate frame in each
     * case.
     */
    private void updateSprite() {
        if (this.entities[0][36] <= 15) {
            if (this.counters[64] != 0 && this.attackTimer == 0) {
                this.currentSprite = 6;
            } else if (this.attackTimer == 1) {
                this.currentSprite = 11;
                if (this.stepCount % 3 == 0 || this.stepCount % 4 == 0) {
                    this.currentSprite = 15;
                }

                if (this.counters[11] != 0) {
                    this.currentSprite = 12;
                }

            } else {
                if (this.counters[36] == 0) {
                    if (this.currentSprite == 9 || this.currentSprite == 10 || this.currentSprite == 23 || this.currentSprite == 24) {
                        // The sound plays only when leaving sprites 9, 10, 23 or 24. It is skipped
                        // on map ids 81, 82, 83 and 223, and on maps 74 and 75 unless y is above
                        // 16.
                        if (this.counters[12] == 0 && this.counters[10] != 223 && this.entities[0][34] > 0 && this.counters[10] != 81 && this.counters[10] != 82 && this.counters[10] != 83 && (this.counters[10] != 74 || this.counters[10] == 74 && this.entities[0][6] > 16) && (this.counters[10] != 75 || this.counters[10] == 75 && this.entities[0][6] > 16)) {
                            playSound(30, 1);
                        }

                        this.stepCount = 0;
                    }

                    // Only step counts 0, 1, 3, 6, 9 and 12 change the frame. Every other value
                    // keeps the previous sprite.
                    switch (this.stepCount) {
                        case 0:
                            this.currentSprite = 0;
                            if (this.counters[11] != 0) {
                                this.currentSprite = 4;
                            }
                            break;
                        case 1:
                            this.currentSprite = 14;
                            if (this.counters[11] != 0) {
                                this.currentSprite = 4;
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
                            this.currentSprite = 1;
                            if (this.counters[11] != 0) {
                                this.currentSprite = 5;
                            }
                            break;
                        case 6:
                            this.currentSprite = 2;
                            if (this.counters[11] != 0) {
                                this.currentSprite = 8;
                            }
                            break;
                        case 9:
                            this.currentSprite = 1;
                            if (this.counters[11] != 0) {
                                this.currentSprite = 5;
                            }
                            break;
                        case 12:
                            this.currentSprite = 3;
                            if (this.counters[11] != 0) {
                                this.currentSprite = 7;
                            }
                    }
                } else {
                    this.currentSprite = 9;
                    if (this.counters[11] != 0) {
                        this.currentSprite = 10;
                    }

                    this.stepCount = 0;
                }

                // The step advances only while fadeStep is nonzero. After 14 it wraps to 3, so
                // steps 0 and 1 show only at the start of a walk.
                if (this.fadeStep != 0) {
                    ++this.stepCount;
                    if (this.stepCount > 14) {
                        this.stepCount = 3;
                    }
                }

            }
        }
    }
}
