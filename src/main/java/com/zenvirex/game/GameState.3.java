package com.zenvirex.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.PromptListener;

final class GameState extends Canvas implements PromptListener, Runnable
{
  MIDlet midlet;
  private Image[] images;
  long tickTime;
  int[] gameVars;
  private short[] bounds;
  private byte[] rowLimits;
  private short hitFlashTimer;
  private int[][] entities;
  private Graphics graphics;
  private String[] texts;
  private int alpha;
  static long frameTime;
  private int attackTimer;
  private int comboCount2;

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

        // Flag 0x4000 alone gives alpha 2, 0x8000 alone gives 1, and both together give 3.
        if ((this.entities[i][44] & 0x4000) != 0) {
          this.alpha = 2;
          if ((this.entities[i][44] & 0x8000) != 0) {
            this.alpha = 3;
          }
        } else if ((this.entities[i][44] & 0x8000) != 0) {
          this.alpha = 1;
        }

        // Objects are drawn only while [36] is even, so an odd [36] makes them blink.
        if (this.entities[i][36] % 2 == 0)
        {
          setClipRect(this.graphics, 0, 0, 240, 240);
          int dist = this.gameVars[55]; int distY = this.gameVars[56];
          // With [41] == 1, the camera offsets gameVars[55]/[56] are ignored and the object stays
          // fixed on screen.
          if (this.entities[i][41] == 1) { distY = 0; dist = 0; }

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
              drawImageRegion(this.graphics, this.images[imgno], this.entities[i][5] - this.entities[i][12] / 2 - 8 + this.entities[i][14] - dist, this.entities[i][6] - this.entities[i][13] + this.entities[i][15] - distY, this.entities[i][10], this.entities[i][11], this.entities[i][12], this.entities[i][13]);
            }
          }
          catch (Exception localException1)
          {
          }

        }

        // Alpha is cleared after each object so that a blend chosen here does not carry into the
        // next draw.
        this.alpha = 0;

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
          drawOutlinedText(this.graphics, this.texts[this.entities[i][12]], this.entities[i][10], this.entities[i][11]);
        }
        else if (this.texts[this.entities[i][12]].equals("CONGRATULATIONS！"))
        {
          drawGlyphs(this.graphics, this.entities[i][10], this.entities[i][11], this.texts[this.entities[i][12]]);
        }
        else
        {
          // These checks run from 136 downwards and each one writes back into the entity, so a
          // rewritten y can match a later constant and be moved again. For example, with a
          // 12-pixel font, 120 becomes 104 and then 92. Because the result is stored, the remap
          // normally happens once per text object.
          if (this.entities[i][11] == 136)
          {
            // Rows 72 to 136 are 16 apart above a base of 56. Each is moved to 56 + n font heights
            // so lines fit the real font.
            this.entities[i][11] = (56 + 5 * this.graphics.getFont().getHeight());
          }
          if (this.entities[i][11] == 120)
          {
            this.entities[i][11] = (56 + 4 * this.graphics.getFont().getHeight());
          }
          if (this.entities[i][11] == 104)
          {
            this.entities[i][11] = (56 + 3 * this.graphics.getFont().getHeight());
          }
          if (this.entities[i][11] == 88)
          {
            this.entities[i][11] = (56 + 2 * this.graphics.getFont().getHeight());
          }
          if (this.entities[i][11] == 72)
          {
            this.entities[i][11] = (56 + this.graphics.getFont().getHeight());
          }

          this.graphics.setColor(16777215);
          // Anchor 17 is HCENTER | TOP, so the text is centred on the screen width.
          this.graphics.drawString(this.texts[this.entities[i][12]], getWidth() / 2, this.entities[i][11], 17);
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
          // In state 70, the player drops 16 px per frame until within 24 px of bounds[1], read as
          // 0 to 255. The last step is skipped if the player already sits exactly on it.
          if (this.entities[0][6] + 24 < (this.bounds[1] & 0xFF))
          {
            this.entities[0][6] += 16;
          }
          else
          {
            playSound(28, 1);
            if (this.entities[0][6] != (this.bounds[1] & 0xFF))
            {
              this.entities[0][6] += 16;
            }

            this.gameVars[4] = 20;
            if ((this.rowLimits[0] & 0xFF) == 240)
            {
              this.gameVars[4] = 100;
            }

            this.gameVars[28] = 0;
          }
        }
        else
        {
          int startNum = 8;
          int dispHeight = 0;
          if ((this.entities[0][34] > 0) && (this.gameVars[12] == 0) && (((this.entities[0][36] % 2 == 0) || (this.gameVars[17] > 0))) && (this.gameVars[62] == 0)) {
            if ((this.gameVars[11] != 0) && (this.gameVars[36] == 0) && (this.attackTimer == 0)) {
              if (this.gameVars[27] == 0)
                dispHeight = -4;
              else
                dispHeight = 4;
            }

            if ((this.gameVars[10] != 81) && (this.gameVars[10] != 82) && (this.gameVars[10] != 83))
            {
              if (this.gameVars[27] == 0) {
                this.alpha = 2;
                if (this.gameVars[42] == -1) {
                  this.alpha = 3;
                  startNum = 24;
                }
              }
              else if (this.gameVars[42] == -1)
              {
                this.alpha = 1;
                startNum = 24;
              }

              if ((this.gameVars[111] != 0) && (this.comboCount2 > 1) && (this.hitFlashTimer == 0))
              {
                this.alpha = 0;

                // gameVars[48] runs 0 to 9 and wraps. Steps 0/9, 1/8, 2/7, 3/6 and 4/5 reuse the
                // same frames, differing only in alpha.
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
                  sx = 0; sy = 0; sw = 32; sh = 24; disp = -12; this.alpha = 2;
                  break;
                case 1:
                  sx = 0; sy = 144; sw = 16; sh = 24; this.alpha = 2;
                  break;
                case 8:
                  sx = 0; sy = 144; sw = 16; sh = 24;
                  break;
                case 2:
                  sx = 16; sy = 144; sw = 16; sh = 24; this.alpha = 2;
                  break;
                case 7:
                  sx = 16; sy = 144; sw = 16; sh = 24;
                  break;
                case 3:
                  sx = 32; sy = 144; sw = 16; sh = 24; this.alpha = 2;
                  break;
                case 6:
                  sx = 32; sy = 144; sw = 16; sh = 24;
                  break;
                case 4:
                  sx = 48; sy = 144; sw = 24; sh = 24; disp = -8;
                  break;
                case 5:
                  sx = 48; sy = 144; sw = 24; sh = 24; disp = -8; this.alpha = 2;
                }

                drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4 + disp, this.entities[0][6] - 24, sx, sy, sw, sh);
                this.gameVars[48] += 1;
              }
              else {
                drawIcon(this.graphics, 2, 32, 32, this.entities[0][5] - 16 - this.gameVars[55] + dispHeight, this.entities[0][6] - 32 + startNum - this.gameVars[56], this.hitFlashTimer);

                if ((this.gameVars[24] == 5) && (this.gameVars[64] > 0) && (this.gameVars[68] != 0)) {
                  startNum = 0;
                  if (this.gameVars[42] == -1) {
                    startNum = 16;
                  }
                  System.out.println("チャージキック表示:" + (this.entities[0][5] - this.gameVars[55] - 4) + " " + (
                    this.entities[0][6] - this.gameVars[56] - 20 + startNum));

                  setClipRect(this.graphics, 0, 0, 240, 240);

                  // The two charge sprites alternate on the parity of gameVars[64].
                  if (this.gameVars[64] % 2 == 0)
                  {
                    if (this.gameVars[27] == 0) {
                      drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4 - 16, this.entities[0][6] - this.gameVars[56] - 20 + startNum, 0, 168, 24, 24);
                    }
                    else
                    {
                      drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4, this.entities[0][6] - this.gameVars[56] - 20 + startNum, 0, 168, 24, 24);
                    }

                  }
                  else if (this.gameVars[27] == 0) {
                    drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4 - 16, this.entities[0][6] - this.gameVars[56] - 16 + startNum, 0, 240, 16, 16);
                  }
                  else
                  {
                    drawImageRegion(this.graphics, this.images[2], this.entities[0][5] - this.gameVars[55] - 4 + 8, this.entities[0][6] - this.gameVars[56] - 16 + startNum, 0, 240, 16, 16);
                  }

                }

              }

              this.alpha = 0;
            }
            else
            {
              drawIcon(this.graphics, 2, 32, 32, this.entities[0][5] - 16 - this.gameVars[55], this.entities[0][6] - 32 + 8 - this.gameVars[56] - 8, 17);
            }
          }

          // startNum may still hold 0 or 16 from the charge block unless gameVars[42] == -1 resets
          // it here.
          if (this.gameVars[42] == -1) {
            startNum = 28;
          }

          // Odd [36] values of 15 or more draw the icon that the even-frame branch above skips.
          if ((this.entities[0][36] > 0) && (this.entities[0][36] % 2 != 0) && (this.entities[0][36] >= 15)) {
            drawIcon(this.graphics, 2, 32, 32, this.entities[0][5] - 16 - this.gameVars[55], this.entities[0][6] - 32 + 8 + startNum, 16);
          }

        }

      }

      this.alpha = 0;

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
        catch (Exception localException2)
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
}
