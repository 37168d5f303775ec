package com.zenvirex.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.PromptListener;

final class GameState extends Canvas implements PromptListener, Runnable
{
    private SoundPlayer soundPlayer = new SoundPlayer(6, musicFiles);
    private int counter = 0;
    private int subCounter = 0;
    private byte[][][] levelData;
    private byte[][] records = new byte[300][5];
    private String[] robotNames = {"\u77f3\u5934\u4eba", "\u91cd\u529b\u4eba", "\u6c34\u6676\u4eba", "\u706b\u8f66\u4eba",
            "\u5bfc\u5f39\u4eba", "\u6ce2\u6d6a\u4eba", "\u661f\u661f\u4eba", "\u87ba\u65cb\u4eba", "", ""};
    private int[] counters3;
    private int[] heights;
    private int[] hitBoxes;
    MIDlet midlet;
    long startTime;
    int[] gameVars;
    private short[] bounds;
    private int[][] entities;
    private Image[] backgrounds;
    private Graphics graphics;
    static long frameTime;
    private long lastTime;
    private int exitCode;
    private int cursorX;
    private int attackTimer;
    private int keyUp;
    private int imageIndex;

    private void updateFrame()
    {
        // colour table, filled but never read
        int[] colorTable = {
            0, 115, 239, 188, 188, 188, 255, 255, 255,
            219, 43, 0, 255, 155, 59, 255, 191, 179,
            0, 131, 139, 0, 235, 219, 159, 255, 243,
            117, 117, 117, 188, 188, 188, 255, 255, 255,
            255, 155, 59, 255, 219, 171, 255, 255, 255,
            219, 43, 0, 255, 119, 99, 255, 191, 179,
            131, 211, 19, 255, 231, 163, 255, 255, 255,
            219, 43, 0, 188, 188, 188, 255, 255, 255,
            0, 115, 239, 63, 191, 255, 255, 255, 255
        };
        if (gameVars[7] == 0)
        {
            entities[0][5] = 0;
            // Slot 0 is kept apart from field 5. Slots 1 up to gameVars[15] minus one lose all 58
            // fields.
            for (int i = 1; i < gameVars[15]; i++) {
                for (int j = 0; j < 58; j++)
                {
                    entities[i][j] = 0;
                }
            }
            gameVars[10] = 207;
            loadMap(gameVars[10]);
            initObjects();
            drawMap();
            setTitles("", "");
            gameVars[7] = 1;
            gameVars[22] = 0;
            attackTimer = 0;
            playSound(19, 1);
            return;
        }

        if (gameVars[7] > 0)
        {
            // gameVars[22] counts frames. The intro lasts 90 frames and shows the name from frame
            // 51.
            if (gameVars[22] < 90)
            {
                setClipRect(graphics, 0, 0, 240, 240);
                drawImageAt(graphics, backgrounds[0], -8, 0);

                setClipRect(graphics, 0, 0, 240, 240);
                if (gameVars[22] > 50) {
                    drawCenteredString(graphics, 112 + 20, robotNames[gameVars[9]]);
                }

                // walk the entity list from its head to its tail
                int i = gameVars[86];
                // Ends only on reaching gameVars[87]; the chain through field 50 must reach it or
                // this never exits. Entries with field 1 zero are skipped but still followed.
                while (true) {
                    if (entities[i][1] != 0)
                    {
                        runEntityScript(i);
                    }
                    if (i == gameVars[87]) {
                        break;
                    }
                    i = entities[i][50];
                }

                drawObjects();

                if (getFlagState(8) == 1)
                {
                    frameTime = 0L;
                    // Set to 89 so the increment below makes 90 and the next frame takes the
                    // teardown branch.
                    gameVars[22] = 89;
                }

                gameVars[22]++;
            }
            else
            {
              resetGame();
              // Back to 0, so the next call reaching this method reruns the setup branch.
              gameVars[7] = 0;
              setState(70);
              System.gc();

              loadImage(0);
              // Picks the base map per gameVars[9] 0..7. Any other value leaves gameVars[10]
              // unchanged here.
              switch (gameVars[9])
              {
              case 0:
                  gameVars[10] = 1;
                  break;
              case 1:
                  gameVars[10] = 19;
                  break;
              case 2:
                  gameVars[10] = 31;
                  break;
              case 3:
                  gameVars[10] = 49;
                  break;
              case 4:
                  gameVars[10] = 58;
                  break;
              case 5:
                  gameVars[10] = 73;
                  break;
              case 6:
                  gameVars[10] = 88;
                  break;
              case 7:
                  gameVars[10] = 100;
              }

              // Offset added to the base, e.g. gameVars[9] 2 and cursorX 1 load map 32.
              gameVars[10] += cursorX;

              loadMap(gameVars[10]);
              initObjects();
              gameVars[49] = 0;

              System.out.println("Img[3]に:" + imageIndex + "の画像を");
              loadImageRetry(3, imageIndex);
              System.gc();

              // Keeps only the low byte of bounds[0], giving 0..255.
              entities[0][5] = (short)(bounds[0] & 0xFF);

              stopSounds();

              setRandomSeed(lastTime);
            }
        }

        // Setup frames return early, so this check is skipped on them. A nonzero exitCode is never
        // overwritten here.
        if ((getFlagState(keyUp) != 0) && (exitCode == 0))
        {
            exitCode = 3;
        }
    }
}
