package com.zenvirex.game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.CanvasInterface;

final class MainCanvas extends Canvas implements CanvasInterface, Runnable {

  private int state = 0;
  private int[] flags = new int[42];
  private byte[][][] tileData;
  private int[] valueTable;
  private int[][] dataTable;
  private short[] indexTable;
  private byte[][] records = new byte[300][5];
  private int[] workValues;
  private int[] extraValues;
  MIDlet midlet;
  private Image[] images;
  private int[] imageCounts;
  private Font font;
  long timer;
  int[] gameVars;
  private byte[] mapBytes;
  private byte[] tileTypes;
  private short stageCounter;
  private int[][] entities;
  private Graphics[] buffers;
  private Random random;
  private String[] texts;
  private int alpha;
  static long flagBits;
  private static long doneBits;
  private int attackTimer;
  private int stepCount;
  private int comboCount;
  private int comboCount2;
  private int currentLevel;
  private int tileImage;
  private String headerText;
  private String bottomText;

  private int collideWithEntity(int entityA) {
    int result = 0;
    int reach = 8;

    if (gameVars[42] == 1) {
      // The loop runs (w-1)/16+1 times for width w in entities[0][19], one probe per 16 pixels;
      // for w=24 that is 2 probes at x and x+16. The probe after the loop covers the right edge at
      // x+w-1.
      for (int y = 0; y < (entities[0][19] - 1) / 16 + 1; y++) {
        // The map row is the probe's y over 16 plus 4 and the column is its x over 16 plus 1, so
        // the map has a margin of 4 rows above and 1 column to the left; gameVars[53] is the row
        // stride.
        int tileIdx = 255 & mapBytes[((entities[0][6] + entities[0][18] + entities[0][20]) / 16 + 4)
            * gameVars[53] + ((entities[0][5] + entities[0][17] + (y << 4)) / 16 + 1)];
        int tileType = tileTypes[tileIdx];

        if ((entities[0][36] == 0 && tileType == 4) || tileType == 5) {
          entities[0][34] = 0;
        }
        // Tile types 1, 4, 9 and 10 block. Hitting one also resets comboCount2, so a platform
        // chain restarts after touching solid ground.
        if (tileType == 1 || tileType == 4 || tileType == 9 || tileType == 10) {
          result = 1;
          comboCount2 = 0;
          break;
        }
      }
      int tileIdx = 255 & mapBytes[((entities[0][6] + entities[0][18] + entities[0][20]) / 16 + 4)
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
      for (int y = 0; y < (entities[0][19] - 1) / 16 + 1; y++) {
        // This branch probes one pixel less in y than the gameVars[42]==1 branch, and it never
        // clears entities[0][34].
        int tileIdx = 255 & mapBytes[((entities[0][6] + entities[0][18] + entities[0][20] - 1) / 16 + 4)
            * gameVars[53] + ((entities[0][5] + entities[0][17] + (y << 4)) / 16 + 1)];
        int tileType = tileTypes[tileIdx];
        if (tileType == 1 || tileType == 4 || tileType == 9 || tileType == 10) {
          result = 1;
          comboCount2 = 0;
          break;
        }
      }
      int tileIdx = 255 & mapBytes[((entities[0][6] + entities[0][18] + entities[0][20] - 1) / 16 + 4)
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

            setCountdown(entityB, 29);

            // Platform motion in entities[entityB][8] carries over only when entityA is 1 and
            // entities[entityB][37] is 0.
            if (entities[entityB][8] != 0 && entities[entityB][37] == 0 && entityA == 1) {
              entities[0][8] += entities[entityB][8];
            }

            entities[0][40] = 0;

            // comboCount2 counts up to 2 and stays there. entities[0][40] is set only on a landing
            // that finds it already at 2.
            if (entities[entityB][9] == 0 && comboCount2 == 2) {
              entities[0][40] = flags[currentLevel] - 1;
            }

            if (comboCount2 != 2) {
              ++comboCount2;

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

  private void setRandomSeed(long seed1) {
    random.setSeed(seed1);
  }

  private int spawnEntity(short x, short y, int entityId, int entityIndex, int entityDirection, int entityLevel) {
    int j6 = allocEntity(entityLevel);
    // All 58 fields are zeroed first so a reused slot keeps nothing from its previous entity.
    for (int k6 = 0; k6 < 58; k6++)
      entities[j6][k6] = 0;

    entities[j6][0] = entityId;
    entities[j6][1] = entityIndex;
    entities[j6][4] = 0;
    entities[j6][5] = x;
    entities[j6][6] = y;
    insertSorted(j6);
    return j6;
  }

  private void drawOutlinedText(Graphics g, int x, int y, String text) {
    drawGlyphsRect(g, 0, 0, 240, 240);
    int blue = 0, green = 0, red = 0;
    setGraphicsColor(g, red, green, blue);
    // Three black copies offset right, down and diagonally form the outline before the white text
    // goes on top.
    drawStringAt(g, text, x + 1, y + 1);
    drawStringAt(g, text, x, y + 1);
    drawStringAt(g, text, x + 1, y);
    blue = 255; green = 255; red = 255;
    setGraphicsColor(g, red, green, blue);
    drawStringAt(g, text, x, y);
  }

  private void drawColoredText(Graphics g, int x, int y, String text, int colorR, int colorG, int colorB) {
    int red = 0, green = 0, blue = 0;
    drawGlyphsRect(g, 0, 0, 240, 240);
    setGraphicsColor(g, red, green, blue);
    drawStringAt(g, text, x + 1, y + 1);
    drawStringAt(g, text, x, y + 1);
    drawStringAt(g, text, x + 1, y);
    red = 255; green = colorG; blue = colorB;
    setGraphicsColor(g, red, green, blue);
    drawStringAt(g, text, x, y);
  }

  private void drawRightText(Graphics g, int x, int y, String text) {
    int stringWidth = font.stringWidth(text);
    int red = 0, green = 0, blue = 0;

    drawGlyphsRect(g, 0, 0, 240, 240);
    setGraphicsColor(g, red, green, blue);
    // The text's right edge lands at x=192, one pixel further for the shadow.
    drawStringAt(g, text, 192 - stringWidth + 1, (y + 1));
    drawStringAt(g, text, 192 - stringWidth, (y + 1));
    drawStringAt(g, text, 192 - stringWidth + 1, (y));
    red = 255; green = 255; blue = 255;
    setGraphicsColor(g, red, green, blue);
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
    int table = 0;
    for (int drawX = x, index = 0; index < text.length(); index++) {
      // A character found in both tables is drawn twice at the same spot, table 0 from pattern 768
      // and table 1 from 885. table is reset to 0 for the next character.
      if (texts[table].indexOf(text.charAt(index)) != -1)
        drawPattern(g, 2, 8, 8, drawX, y, texts[table].indexOf(text.charAt(index)) + 768);
      if (texts[table = 1].indexOf(text.charAt(index)) != -1)
        drawPattern(g, 2, 8, 8, drawX, y, 885 + texts[table].indexOf(text.charAt(index)));
      drawX += 8; table = 0;
    }
  }

  private void drawCenteredText(Graphics g, int y, String text) {
    // Glyphs are 8 pixels wide; 10 characters give (240-80)/2 = 80.
    int x = (240 - (text.length() << 3)) / 2;
    int table = 0;
    for (int index = 0; index < text.length(); index++) {
      if (texts[table].indexOf( text.charAt( index ) ) != -1 )
        drawPattern(g, 2, 8, 8, x, 4, texts[table].indexOf( text.charAt( index ) ) + 768 );
      table = 0;
      x += 8;
    }
  }

  private void drawGlyphsAt(Graphics g, int x, int y, String s) {
    int table = 0;
    for (int drawX = x, index = 0; index < s.length(); index++) {
      if (texts[table].indexOf(s.charAt(index)) != -1)
        drawPattern(g, 2, 8, 8, drawX, y, texts[table].indexOf(s.charAt(index)) + 768);
      table = 0;
      drawX += 8;
    }
  }

  private void drawGlyphsRightAligned(Graphics g, int x, int y, String s) {
    int table = 0;
    int width = s.length() << 3;

    // The text ends at x=154 on row 188 whatever x and y are; 3 characters start at 130.
    for (int drawX = 154, index = 0; index < s.length(); index++) {
      if (texts[table].indexOf(s.charAt(index)) != -1) {
        drawPattern(g, 2, 8, 8, drawX - width, 188, texts[table].indexOf(s.charAt(index)) + 768);
      }
      table = 0;
      drawX += 8;
    }
  }

  private void drawCenteredLine(Graphics g, int y, String s) {
    drawOutlinedText(g, (240 - font.stringWidth(s)) / 2, y, s);
  }

  private void drawImageRegion(Graphics g, Image image1, int destX, int destY, int x_source, int y_source, int width_source, int height_source) {
    g.drawRegion(image1, x_source, y_source, width_source, height_source, alpha, destX, destY, 0);
  }

  // Shadowed text drawn twice; scrolls left once gameVars[72] passes 64
  private void drawScrollingText(Graphics g, String text) {
    drawGlyphsRect(g, 16, 0, 208, 240);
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
    for (int buffer = 0; buffer <= 0; buffer++) {
      drawGlyphsRect(buffers[0], 0, 0, 272, 272);
      setGraphicsColor(buffers[0], 0, 0, 0);
      fillRectangle(buffers[0], 0, 0, 272, 272);
    }
    int imageIndex = this.tileImage;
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
        for (int buffer = 0; buffer <= 0; buffer++) {
          // When gameVars[10] is 81 or 83, rows up to 6 ignore the horizontal scroll and stay
          // fixed.
          if (gameVars[10] != 81 && gameVars[10] != 83 || row > 6) {
            int tile = mapBytes[(row + 1) * gameVars[53] + column + 1 + gameVars[55] / 16] & 0xff;
            drawPattern(buffers[buffer], imageIndex, 16, 16, ((gameVars[55] / 16 << 4) + (column << 4)) % 272,
                (row - 3 << 4) % 272, adjustTileIndex(buffer, tile));
            if (imageIndex == 0 && gameVars[4] == 17) {
              buffers[buffer].setColor(16777215);
              buffers[buffer].drawString("\u5e03\u9c81\u65af!?", 60, 90, 20);
            }
          } else {
            int tile = mapBytes[(row + 1) * gameVars[53] + column + 1] & 0xff;
            drawPattern(buffers[buffer], imageIndex, 16, 16, (column << 4) % 272, (row - 3 << 4) % 272,
                adjustTileIndex(buffer, tile));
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

  private static void drawGlyphsRect(Graphics g, int x, int y, int width, int height) {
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

  private void setAlpha(int alpha) {
    this.alpha = alpha;
  }

  // 0 when the bit is not set, 1 when set, 2 when it is also set in doneBits
  private static int getFlagState(int bit) {
    // doneBits counts only for bits that are also set in flagBits.
    if ((flagBits >> bit & 1L) == 1L) {
      if ((doneBits >> bit & 1L) == 1L) {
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
    // With alpha 0 the whole image is drawn shifted under a clip the size of the cell. A cell
    // wholly above the top edge gets a non-positive clip height and is skipped. Any other alpha is
    // passed as the drawRegion transform. The clip stays set after drawing.
    if (alpha == 0) {
      if (clipY + clipHeight > 0) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(images[imageIndex], x - sourceX, y - sourceY, 0);
        return;
      }
    } else {
      g.drawRegion(images[imageIndex], sourceX, sourceY, width, height, alpha, x, y, 0);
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
    stageCounter = 0;
    attackTimer = 0;
    comboCount = 0;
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

  private final void setTitles(String s1, String s2) {
    headerText = s1;

    bottomText = s2;
  }

}
