package com.zenvirex.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.NetworkPromptScreen;
import unnamed.PromptListener;

/**
 * This Canvas runs the title menu and key configuration. gameVars[4] holds the screen state and
 * gameVars[7] the sub-state within it.
 */
final class GameState extends Canvas implements PromptListener, Runnable {
   private SoundPlayer soundPlayer = new SoundPlayer(6, soundNames);
   private int stage = 0;
   private int flag = 0;
   private int[] keyBuffer = new int[16];
   private int[][] grid;
   private byte[][] records = new byte[300][5];
   private int[] animFrames;
   private int[] frames;
   private int[] counters3;
   private int[] heights;
   private int[] hitBoxes;
   MIDlet midlet;
   private int charWidth;
   private int fontHeight;
   long elapsedTime2;
   int[] gameVars;
   private int[] counters;
   private int[] keyDefaults;
   private int[][] entities;
   private Image[] backgrounds;
   private Graphics graphics;
   private Graphics[] buffers;
   private String[] texts;
   static long frameTime;
   private int keyUp;
   private int keyDown;
   private int keyLeft;
   private int keyRight;
   private int itemLimit;
   private int keyFire;
   private int flagWater;
   private int keyUpAlt;
   private int keyDownAlt;
   private Image copyrightImage;
   private NetworkPromptScreen keyHandler;

   private void updateScreen() {
      if(frameTime != 0L) {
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
               runEntityScript(entity);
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
         if(getFlagState(8) == 1) {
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
            loadImage2(34);
            loadImage2(38);
            gameVars[37] = 0;
            resetGame();
            frameTime = 0L;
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
            drawMap();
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

            drawStringAt(this.graphics, 30, 92, menuLabels[gameVars[30]], 0);
         }

         int lineHeight;
         if(gameVars[7] == 100) {
            lineHeight = this.fontHeight + 2;
            this.graphics.setColor(255, 255, 255);
            drawStringAt(this.graphics, 40, 128, texts[6], 0);
            drawStringAt(this.graphics, 40, lineHeight + 128, texts[7], 0);
         }

         if(gameVars[7] == 200) {
            lineHeight = this.fontHeight + 2;
            this.graphics.setColor(255, 255, 255);
            drawStringAt(this.graphics, 40, 128, texts[8], 0);
            drawStringAt(this.graphics, 40, lineHeight + 128, texts[9], 0);
         }

         switch(gameVars[7]) {
         case 100:
            lineHeight = this.fontHeight + 2;
            switch(gameVars[30]) {
            case 0:
               drawCursor(this.graphics, 2, 8, 8, 20, 133, 998);
               break;
            case 1:
               drawCursor(this.graphics, 2, 8, 8, 20, lineHeight + 133, 998);
            }

            break;
         case 200:
            lineHeight = this.fontHeight + 2;
            switch(gameVars[30]) {
            case 0:
               drawCursor(this.graphics, 2, 8, 8, 20, 133, 998);
               break;
            case 1:
               drawCursor(this.graphics, 2, 8, 8, 20, lineHeight + 133, 998);
            }

            break;
         }

         setClipRect(this.graphics, 0, 0, 240, 240);
         // gameVars[18] is an input cooldown. Every handled key sets it to 3 and it drops by one
         // at the end of each frame, so input is ignored for the next three frames.
         if(gameVars[7] != 0 && gameVars[18] == 0) {
            if(getFlagState(61) == 1) {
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
            if(getFlagState(1) == 1 || getFlagState(2) == 1) {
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

            if(getFlagState(6) == 1 || getFlagState(5) == 1) {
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

            if(getFlagState(8) == 1 || getFlagState(60) == 1) {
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
                     // Until NetworkPromptScreen.confirmed is set, state 606 is entered with
                     // action 0 here and action 1 for the next entry. Otherwise the thread starts
                     // directly.
                     if(!NetworkPromptScreen.confirmed) {
                        this.keyHandler.setState((byte)0);
                        this.keyHandler.setAction((byte)0);
                        gameVars[4] = 606;
                     } else {
                        this.keyHandler.startConnectThread();
                     }
                     break;
                  case 3:
                     if(!NetworkPromptScreen.confirmed) {
                        this.keyHandler.setState((byte)0);
                        this.keyHandler.setAction((byte)1);
                        gameVars[4] = 606;
                     } else {
                        this.keyHandler.startExitThread();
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
                     GameState self = this;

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
                           self.gameVars[i + 200] = Integer
                                 .parseInt(new String(record));
                        }

                        store.closeRecordStore();
                     } catch (Exception e) {
                        e.printStackTrace();
                        self.midlet.notifyDestroyed();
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
         // frameTime reset it. After 120 idle frames the screen switches to state 17 on map 213.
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
            drawMap();
            initObjects();
            gameVars[7] = 0;
            loadImage(0);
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
         if(getFlagState(48) == 1) {
            playSound(gameVars[37], 1);
         }

         if(getFlagState(2) == 1 && gameVars[37] > 0) {
            --gameVars[37];
         }

         if(getFlagState(5) == 1 && gameVars[37] < 62) {
            ++gameVars[37];
         }

         if(getFlagState(49) == 1) {
            saveRecord(0, 0);
            playSound(27, 1);
         }

         if(getFlagState(50) != 0 && gameVars[52] > 0) {
            --gameVars[52];
         }

         if(getFlagState(51) != 0) {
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
      // Sub-state 0 marks the first frame. The current mapping is copied to keyDefaults so a
      // cancel can restore it, and the static action labels are drawn once into buffers[0].
      if(gameVars[7] == 0) {
         gameVars[37] = 0;
         setClipRect(this.buffers[0], 0, 0, 120, 120);
         gameVars[7] = 1;
         this.setTitles(this.texts[21], this.texts[153]);
         this.keyDefaults[0] = this.counters[0];
         this.keyDefaults[1] = this.counters[1];
         this.keyDefaults[2] = this.counters[2];
         this.keyDefaults[3] = this.counters[3];
         this.keyDefaults[4] = this.counters[4];
         this.keyDefaults[5] = this.counters[5];
         this.keyDefaults[6] = this.counters[6];
         this.keyDefaults[7] = this.counters[7];
         this.keyDefaults[8] = this.counters[8];
         this.keyDefaults[9] = this.counters[9];
         this.keyDefaults[10] = this.counters[10];
         this.keyDefaults[11] = this.counters[11];
         this.drawMap();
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
      drawCursor(this.graphics, 2, 8, 8, 36, 56 + 16 * gameVars[37], 998);
      this.graphics.setColor(0, 0, 0);
      if(gameVars[18] == 0) {
         if(getFlagState(1) == 1) {
            gameVars[18] = 3;
            --gameVars[37];
            if(gameVars[37] == -1) {
               gameVars[37] = 9;
            }

            playSound(26, 1);
         }

         if(getFlagState(6) == 1) {
            gameVars[18] = 3;
            ++gameVars[37];
            if(gameVars[37] == 10) {
               gameVars[37] = 0;
            }

            playSound(26, 1);
         }

         if(getFlagState(2) == 1 && gameVars[37] != 9) {
            gameVars[18] = 3;
            // Key choices wrap through 0..17, the positions in keyNames. The reset row is
            // excluded.
            --this.counters[gameVars[37]];
            if(this.counters[gameVars[37]] == -1) {
               this.counters[gameVars[37]] = 17;
            }

            playSound(26, 1);
         }

         if((getFlagState(5) == 1 || getFlagState(8) == 1) && gameVars[37] != 9) {
            gameVars[18] = 3;
            ++this.counters[gameVars[37]];
            if(this.counters[gameVars[37]] > 17) {
               this.counters[gameVars[37]] = 0;
            }

            playSound(26, 1);
         }
      }

      // The last entry restores the default key layout
      if(getFlagState(8) == 1 && gameVars[37] == 9) {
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

      if(getFlagState(60) == 1 || getFlagState(61) == 1) {
         if(getFlagState(61) == 1) {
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
            // hitBoxes is indexed by the same 0..17 position as keyNames. Entries 9 and 10 are
            // saved but not mapped here.
            this.keyUp = hitBoxes[this.counters[0]];
            this.keyUpAlt = hitBoxes[this.counters[1]];
            this.keyDown = hitBoxes[this.counters[2]];
            this.keyDownAlt = hitBoxes[this.counters[3]];
            this.keyLeft = hitBoxes[this.counters[4]];
            this.keyRight = hitBoxes[this.counters[5]];
            this.itemLimit = hitBoxes[this.counters[6]];
            this.keyFire = hitBoxes[this.counters[7]];
            this.flagWater = hitBoxes[this.counters[8]];
            playSound(27, 1);

            // This pause blocks the calling thread for 700 ms after the confirm sound.
            try {
               Thread.sleep(700L);
            } catch (Exception ignored) {
               ;
            }
         } else {
            // A cancel restores only entries 0..8 from the copy taken on the first frame.
            this.counters[0] = this.keyDefaults[0];
            this.counters[1] = this.keyDefaults[1];
            this.counters[2] = this.keyDefaults[2];
            this.counters[3] = this.keyDefaults[3];
            this.counters[4] = this.keyDefaults[4];
            this.counters[5] = this.keyDefaults[5];
            this.counters[6] = this.keyDefaults[6];
            this.counters[7] = this.keyDefaults[7];
            this.counters[8] = this.keyDefaults[8];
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
}
