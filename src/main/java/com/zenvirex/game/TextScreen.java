/*
 * Draws four full-screen text views on a canvas: scrollable about and help pages, plus two yes/no
 * confirmation screens. The constructor fixes the screen at 240 by 320, works out how many
 * characters fit on a row, and stores for each page how many rows overflow the text area. Callers
 * set scrollPos in rows. Each scrollable page paint shifts its text up by that many rows and
 * places the scroll-bar thumb in proportion to scrollPos over the page's maximum. Wrapping counts
 * characters, not pixels.
 */
package com.zenvirex.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScreen {
   private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * The width of one wide character is the unit for every row, so narrower characters leave spare
    * space at the end of a row.
    */
   private static int charWidth = font.charWidth('\u597d');
   private static int lineHeight = font.getHeight();
   /**
    * These defaults are overwritten by the constructor.
    */
   private int width = 176;
   private int height = 208;
   /**
    * scrollPos counts rows, and callers are expected to keep it between 0 and the current page's
    * max scroll.
    */
   public int scrollPos = 0;
   public int aboutMaxScroll = 0;
   public int helpMaxScroll = 0;
   /**
    * One character fewer than fit is used; with a 12-pixel character, 240 / 12 - 1 = 19.
    */
   private int charsPerLine = this.width / charWidth - 1;
   private final String[] aboutLines = {"\u3010\u6e38\u620f\u540d\u79f0\u3011",
         "\u6d1b\u514b\u4eba5\u5e03\u9c81\u65af\u7684\u9634\u8c0b", "\u3010\u7248\u672c\u53f7\u3011", "1.0",
         "\u3010\u5236\u4f5c\u5546\u540d\u79f0\u3011",
         "Example Games Ltd.",
         "Example Rights Co.\u4e3a\u300a\u6d1b\u514b\u4eba5\u5e03\u9c81\u65af\u7684\u9634\u8c0b\u300b\u6e38\u620f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4ebaExample Rights Co.\u6388\u6743Example Games Ltd.\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\u3002",
         "Example Games Ltd.\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301\u3002 ",
         "\u3010\u5ba2\u670d\u7535\u8bdd\u3011", "000-00000000", "\u3010\u5ba2\u670d\u90ae\u7bb1\u3011",
         "support@mail.example"};
   private final String[] helpLines = {"\u3010\u64cd\u4f5c\u8bf4\u660e\u3011",
         "\u5bfc\u822a\u952e\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\uff1a\u79fb\u52a8",
         "\u6570\u5b57\u952e2\u30018\u30014\u30016\uff1a\u79fb\u52a8",
         "\u786e\u8ba4\u952e\u3001\u6570\u5b575\uff1a\u653b\u51fb", "0\u952e\u76d8\uff1a\u8df3\u8dc3",
         "\u672c\u6e38\u620f\u5305\u542b\u4e92\u52a8\u5185\u5bb9\uff0c\u4f7f\u7528\u4e92\u8054\u7f51\u4e92\u52a8\u5c06\u4ea7\u751f\u6d41\u91cf\uff0c\u6d41\u91cf\u6807\u51c6\u6309\u4e2d\u56fd\u79fb\u52a8\u6d41\u91cf\u8d44\u8d39\u6807\u51c6\u6536\u53d6\u3002"};

   public TextScreen(int screenWidth, int screenHeight) {
      // The size arguments are ignored and the screen is always 240 by 320.
      this.width = 240;
      this.height = 320;
      this.charsPerLine = this.width / charWidth - 1;
      // This equals the paint methods' height - 2 * (lineHeight + 2): the band between the two
      // separator lines.
      int textHeight = this.height - (lineHeight << 1) - 4;
      // These count rows that do not fit, i.e. the largest useful scrollPos.
      this.aboutMaxScroll = countHiddenRows(this.aboutLines, this.charsPerLine, textHeight);
      this.helpMaxScroll = countHiddenRows(this.helpLines, this.charsPerLine, textHeight);
   }

   public final void paintAbout(Graphics g) {
      // size is the height of the title band and of the bottom label band.
      int size = lineHeight + 2;
      int textHeight = this.height - (size << 1);
      g.setFont(font);
      g.setClip(0, 0, this.width, 320);
      g.setColor(0);
      g.fillRect(0, 0, this.width, this.height);
      g.setColor(16777215);
      g.drawString("\u5173\u4e8e", this.width >> 1, 1, Graphics.HCENTER | Graphics.TOP);
      g.setColor('\uff00');
      g.drawLine(0, this.height - size, this.width, this.height - size);
      g.drawLine(0, size, this.width, size);
      g.setClip(0, size, this.width, textHeight);
      // With lineHeight 14 and scrollPos 3, the first row starts at 16 - 42 = -26 and is clipped
      // above the separator.
      this.drawWrappedText(g, this.aboutLines, 1, size - this.scrollPos * lineHeight, this.charsPerLine, 16777215);
      // size now holds the scroll bar height
      if(this.height > 250) {
         size = 200;
      } else {
         size = 100;
      }

      g.setColor(13421772);
      // For height 320 the track starts at (320 - 200) / 2 - 1 = 59 and is 203 pixels tall.
      g.fillRect(this.width - 6, (this.height - size >> 1) - 1, 4, size + 3);
      g.setColor(39168);
      if(this.aboutMaxScroll > 0) {
         // The thumb is half the bar. It moves from 61 to 161 as scrollPos goes from 0 to
         // aboutMaxScroll, so at the limit it ends at 261, inside the track.
         g.fillRect(this.width - 5, (this.height - size >> 1) + (size >> 1) * this.scrollPos / this.aboutMaxScroll + 1, 2, size >> 1);
      } else {
         // When nothing overflows, the thumb fills the track, and this branch also avoids dividing
         // by zero.
         g.fillRect(this.width - 5, (this.height - size >> 1) + 1, 2, size);
      }

      // The clip is widened again so the label in the bottom band, outside the text area, is
      // drawn.
      g.setClip(0, 0, this.width, 320);
      g.setColor(16777215);
      g.drawString("\u8fd4\u56de", this.width - 5, this.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
   }

   /**
    * Uses the same layout as paintAbout, but with helpLines and helpMaxScroll.
    */
   public final void paintHelp(Graphics g) {
      int size = lineHeight + 2;
      int textHeight = this.height - (size << 1);
      g.setFont(font);
      g.setClip(0, 0, this.width, 320);
      g.setColor(0);
      g.fillRect(0, 0, this.width, this.height);
      g.setColor(16777215);
      g.drawString("\u5e2e\u52a9", this.width >> 1, 1, Graphics.HCENTER | Graphics.TOP);
      g.setColor('\uff00');
      g.drawLine(0, this.height - size, this.width, this.height - size);
      g.drawLine(0, size, this.width, size);
      g.setClip(0, size, this.width, textHeight);
      this.drawWrappedText(g, this.helpLines, 1, size - this.scrollPos * lineHeight, this.charsPerLine, 16777215);
      // size now holds the scroll bar height
      if(this.height > 250) {
         size = 200;
      } else {
         size = 100;
      }

      g.setColor(13421772);
      g.fillRect(this.width - 6, (this.height - size >> 1) - 1, 4, size + 3);
      g.setColor(39168);
      if(this.helpMaxScroll > 0) {
         g.fillRect(this.width - 5, (this.height - size >> 1) + (size >> 1) * this.scrollPos / this.helpMaxScroll + 1, 2, size >> 1);
      } else {
         g.fillRect(this.width - 5, (this.height - size >> 1) + 1, 2, size);
      }

      g.setClip(0, 0, this.width, 320);
      g.setColor(16777215);
      g.drawString("\u8fd4\u56de", this.width - 5, this.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
   }

   /**
    * Shows a prompt centred on the screen and two option labels in the bottom-left and
    * bottom-right corners. Nothing scrolls here.
    */
   public final void paintExitConfirm(Graphics g) {
      g.setFont(font);
      g.setClip(0, 0, this.width, this.height);
      g.setColor(0);
      g.fillRect(0, 0, this.width, this.height);
      g.setColor(16777215);
      g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u662f", 5, this.height - 2, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("\u5426", this.width - 5, this.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
   }

   /**
    * Uses the same layout as paintExitConfirm with a different prompt.
    */
   public final void paintReturnConfirm(Graphics g) {
      g.setFont(font);
      g.setClip(0, 0, this.width, this.height);
      g.setColor(0);
      g.fillRect(0, 0, this.width, this.height);
      g.setColor(16777215);
      g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355", this.width >> 1, this.height >> 1, Graphics.HCENTER | Graphics.TOP);
      g.drawString("\u662f", 5, this.height - 2, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("\u5426", this.width - 5, this.height - 2, Graphics.RIGHT | Graphics.BOTTOM);
   }

   // Draws the lines from top, wrapping every maxChars characters; only rows inside the screen are drawn.
   private void drawWrappedText(Graphics g, String[] lines, int x, int top, int maxChars, int color) {
      int count = lines.length;
      g.setColor(16777215);
      g.setFont(font);
      int row = 0;

      for(int i = 0; i < count; ++i) {
         int length = lines[i].length();
         // A line starting with a space counts as length 0, so it is drawn on one row without
         // wrapping. Every line must be non-empty, or charAt(0) throws.
         if(lines[i].charAt(0) == ' ') {
            length = 0;
         }

         if(length < maxChars) {
            // Rows are culled unless their y lies strictly between 0 and the screen height; the
            // clip then trims what falls outside the text band.
            if(top + row * lineHeight > 0 && top + row * lineHeight < this.height) {
               g.drawString(lines[i], 1, top + row * lineHeight, 0);
            }

            ++row;
         } else {
            String text = lines[i];
            int startY = top + row * lineHeight;
            int textColor = 16777215;
            int left = 1;
            if(text.length() != 0) {
               int part = text.length();
               // lineCount is the rounded-up row count, so 30 characters at 14 per row give 3 rows
               // of 14, 14 and 2.
               int lineCount = part / maxChars;
               if(text.length() % maxChars != 0) {
                  ++lineCount;
               }

               g.setColor(textColor);
               if(text.length() < maxChars) {
                  g.drawSubstring(text, 0, text.length(), left, startY, 0);
               } else {
                  // When the length is an exact multiple, every row is drawn full.
                  if(text.length() % maxChars == 0) {
                     for(part = 0; part < lineCount; ++part) {
                        if(startY + part * lineHeight > 0 && startY + part * lineHeight < this.height) {
                           g.drawSubstring(text, part * maxChars, maxChars, left, startY + part * lineHeight, 0);
                        }
                     }
                  } else if(text.length() % maxChars != 0) {
                     // Full rows come first. After the loop part equals lineCount - 1, so the
                     // remainder goes on the last row.
                     for(part = 0; part < lineCount - 1; ++part) {
                        if(startY + part * lineHeight > 0 && startY + part * lineHeight < this.height) {
                           g.drawSubstring(text, part * maxChars, maxChars, left, startY + part * lineHeight, 0);
                        }
                     }

                     if(startY + part * lineHeight > 0 && startY + part * lineHeight < this.height) {
                        g.drawSubstring(text, (lineCount - 1) * maxChars, text.length() - (lineCount - 1) * maxChars, left, startY + part * lineHeight, 0);
                     }
                  }
               }
            }

            // Advances by the same formula as countHiddenRows, so an exact multiple of maxChars takes
            // one extra blank row, e.g. 28 characters at 14 advance 3 rows.
            length = length / maxChars + 1;
            row += length;
         }
      }

   }

   // Returns how many wrapped rows do not fit into visibleHeight.
   private static int countHiddenRows(String[] lines, int maxChars, int visibleHeight) {
      // Row counting follows drawWrappedText's advance, so an exact multiple of maxChars also adds
      // a blank row here.
      int count = lines.length;
      int total = 0;

      for(int i = 0; i < count; ++i) {
         if(lines[i].length() < maxChars) {
            ++total;
         } else {
            total += lines[i].length() / maxChars + 1;
         }
      }

      // With visibleHeight 284 and lineHeight 16, 17 rows fit, so 25 rows of content leave 8
      // hidden.
      int overflow = total - visibleHeight / lineHeight;
      // Content that fits gives 0, which the paint methods treat as a full-height thumb.
      return overflow < 0?0:overflow;
   }
}
