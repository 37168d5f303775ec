package com.zenvirex.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.NetworkPromptScreen;
import unnamed.PromptListener;

/**
 * Canvas that runs every screen from one state value and loads its resources step by step over
 * several frames.
 */
final class GameState extends Canvas implements PromptListener, Runnable {
	private SoundPlayer soundPlayer = new SoundPlayer(6, soundFiles);
	private int flag = 0;
	private int[] keyBuffer = new int[16];
	private int[] flags = new int[42];
	private byte[][][] tileData;
	private int[] counters2;
	private int[][] grid;
	private short[] indexTable;
	private byte[][] records = new byte[300][5];
	private String[] robotNames = { "石头人", "重力人", "水晶人", "火车人",
			"导弹人", "波浪人", "星星人", "螺旋人", "", "" };
	private int[] animFrames;
	private int[] frames;
	private int[] counters3;
	MIDlet midlet;
	private Image[] images;
	private int resetFlag;
	private Font font;
	long elapsedTime2;
	private long lastFpsTime;
	private long elapsedTime;
	int[] gameVars;
	private int[] counters;
	private byte[] binData;
	private short[] shortTable;
	private Image[] backgrounds;
	private Graphics graphics;
	private Graphics[] buffers;
	private String[] texts;
	private int[] hiScores;
	private int[][] gridCells;
	static long frameTime;
	private static long previousFrameTime;
	private int jumpPhase;
	private int keyUp;
	private int keyDown;
	private int keyLeft;
	private int keyRight;
	private int itemLimit;
	private int keyFire;
	private int flagWater;
	private int keyUpAlt;
	private int keyDownAlt;
	private int pendingAction;
	private String headerText;
	private String bottomText;
	private TextScreen backBuffer;
	private int pendingPhase;
	private NetworkPromptScreen keyHandler;

	/**
	 * Paints one frame for the current state and advances the per-frame counters. It is
	 * synchronized, so only one frame is built at a time.
	 */
	private final synchronized void updateAndRender() {
		int width = getWidth();
		int height = getHeight();
		// Shifts the origin so a 240x240 play area sits centred on the canvas. Subtracting the
		// current translation makes it absolute; a 240x320 canvas ends up at (0, 40).
		graphics.translate(width / 2 - 120 - graphics.getTranslateX(), height / 2 - 120 - graphics.getTranslateY());
		graphics.setFont(font);
		if (lastFpsTime + 1000L < System.currentTimeMillis()) {
			elapsedTime = 0L;
			lastFpsTime = System.currentTimeMillis();
		}
		// gameVars[4] selects the screen. State 1 is a loader that does one step per frame, keyed
		// by gameVars[7]. The progress bar is redrawn between steps.
		switch(gameVars[4]) {
		case 1:
			// 输出方框外框
			graphics.setClip(0, 0, 240, 240);
			graphics.setColor(0, 0, 0);
			fillRectangle(graphics, 0, 0, 240, 240);
			graphics.setClip(0, 0, 240, 240);
			graphics.setColor(255, 255, 255);
			drawRectangle(graphics, 58, 122, 123, 23);
			drawCenteredLine(graphics, 88, "展开中");
			if (gameVars[7] > 0) {
				for (int i = 0; i < 20; i++) {
					graphics.setColor(0, 0, i * 3 + 128);
					// 输出方点
					fillRectangle(graphics, 60, 124 + i, 20 * (gameVars[7] - 1) & 0xff, 1);
				}
			}
			if (gameVars[7] == 0) {
				try {
					System.out.println("Read Data : /t.dat");
					DataInputStream dis;
					// /t.dat holds an int count followed by that many UTF strings. On any
					// exception the step still advances, and texts may be left partly filled.
					int len = (dis = new DataInputStream(getClass().getResourceAsStream("/t.dat"))).readInt();
					texts = new String[len];
					for (int i = 0; i < len; i++)
						texts[i] = dis.readUTF();
					dis.close();
					Runtime.getRuntime().gc();
					System.out
							.println("Close : /t.dat");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Runtime.getRuntime().gc();
				gameVars[7] = 1;
				break;
			} else if (gameVars[7] == 1) {
				System.out.println("1");
				RecordStore rs;
				try {
					// In a freshly created store the nth addRecord gets record ID n. The
					// getRecord(7..48) reads below depend on this exact order of 106 adds (30 + 60
					// + 16).
					if ((rs = RecordStore.openRecordStore("rockman5", true))
							.getNumRecords() == 0 || resetFlag == 1) {
						addRecord(rs, 1);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 17);
						addRecord(rs, 17);
						addRecord(rs, 17);
						addRecord(rs, 0);
						addRecord(rs, 1);
						addRecord(rs, 2);
						addRecord(rs, 3);
						addRecord(rs, 10);
						addRecord(rs, 13);
						addRecord(rs, 16);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						addRecord(rs, 0);
						for (int i = 0; i < 60; i++)
							addRecord(rs, 0);
						for (int i = 0; i < 16; i++)
							addRecord(rs, 0);
						System.out.println("レコード作成完了");
						rs.closeRecordStore();
						saveRecord(60, 0);
						saveRecord(64, 17);
						saveRecord(68, 1);
						saveRecord(72, 17);
						saveRecord(76, 2);
						saveRecord(80, 3);
						saveRecord(84, 10);
						saveRecord(88, 13);
						saveRecord(92, 16);
						saveRecord(96, 0);
						saveRecord(100, 0);
						saveRecord(28, 1);
						saveRecord(112, 1);
						saveRecord(116, 1);
						saveRecord(20, 0);
						resetFlag = 0;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try {
					rs = RecordStore.openRecordStore("rockman5", false);
					// Records hold numbers as text. A parse failure skips the remaining reads, but
					// the step still moves on to 2.
					counters[0] = Integer.parseInt(new String(rs.getRecord(15)));
					counters[1] = Integer.parseInt(new String(rs.getRecord(16)));
					counters[2] = Integer.parseInt(new String(rs.getRecord(17)));
					counters[3] = Integer.parseInt(new String(rs.getRecord(18)));
					counters[4] = Integer.parseInt(new String(rs.getRecord(19)));
					counters[5] = Integer.parseInt(new String(rs.getRecord(20)));
					counters[6] = Integer.parseInt(new String(rs.getRecord(21)));
					counters[7] = Integer.parseInt(new String(rs.getRecord(22)));
					counters[8] = Integer.parseInt(new String(rs.getRecord(23)));
					counters[9] = Integer.parseInt(new String(rs.getRecord(24)));
					Integer.parseInt(new String(rs.getRecord(7)));
					gameVars[32] = Integer.parseInt(new String(rs.getRecord(8)));
					gameVars[80] = Integer
							.parseInt(new String(rs.getRecord(28)));
					gameVars[81] = Integer
							.parseInt(new String(rs.getRecord(29)));
					hiScores[0] = Integer.parseInt(new String(rs.getRecord(9)));
					hiScores[1] = Integer
							.parseInt(new String(rs.getRecord(10)));
					hiScores[2] = Integer
							.parseInt(new String(rs.getRecord(11)));
					hiScores[3] = Integer
							.parseInt(new String(rs.getRecord(12)));
					hiScores[4] = Integer
							.parseInt(new String(rs.getRecord(13)));
					// If all ten counters read zero, resetFlag is set and gameVars[7] stays at 1.
					// The next frame repeats this step and re-seeds the store.
					if (counters[0] == 0 && counters[1] == 0 && counters[2] == 0
							&& counters[3] == 0 && counters[4] == 0
							&& counters[5] == 0 && counters[6] == 0
							&& counters[7] == 0 && counters[8] == 0
							&& counters[9] == 0) {
						resetFlag = 1;
						break;
					} else {
						// Reads 12 values from records 37 to 48 into keyBuffer.
						for (int i = 0; i < 12; i++) {
							keyBuffer[i] = Integer.parseInt(new String(
									rs.getRecord(i + 37)));
							System.out
									.println(new StringBuffer("get[")
											.append(i).append("]=")
											.append(keyBuffer[i]).toString());
						}
						rs.closeRecordStore();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println("2");
				gameVars[7] = 2;
				System.out.println("3");
				break;
			} else if (gameVars[7] == 2) {
				System.out.println("snd3");
				gameVars[7] = 3;
				break;
			} else if (gameVars[7] == 3) {
				try {
					InputStream is;
					// /j.d starts with a big-endian unsigned 16-bit row count and column count,
					// followed by rows * columns big-endian 16-bit cells.
					int start_x = (is = getClass()
							.getResourceAsStream("/j.d")).read() << 8
							| is.read();
					int start_y = is.read() << 8 | is.read();
					gridCells = new int[start_x][1];
					for (int i = 0; i < start_x; i++) {
						gridCells[i] = new int[start_y];
						for (int j = 0; j < start_y; j++) {
							gridCells[i][j] = is.read() << 8 | is.read();
							// Sign-extends each cell to a signed 16-bit value: 0xFFFF becomes -1
							// and 0x8000 becomes -32768.
							if (gridCells[i][j] > Short.MAX_VALUE)
								gridCells[i][j] -= 65536;
						}
					}
					is.close();
					// flags[i] gets the first column of row i that holds 255. Rows without one
					// keep their previous flags value, and flags has room for 42 rows.
					for (int i = 0; i < start_x; i++) {
						for (int j = 0; j < start_y; j++)
							if (gridCells[i][j] == 255) {
								flags[i] = j;
								break;
							}
					}
				} catch (Exception e) {
				}
				System.out.println("キーコンフィグ情报読み込み");
				counters[0] = loadRecord(60);
				counters[1] = loadRecord(64);
				counters[2] = loadRecord(68);
				counters[3] = loadRecord(72);
				counters[4] = loadRecord(76);
				counters[5] = loadRecord(80);
				counters[6] = loadRecord(84);
				counters[7] = loadRecord(88);
				counters[8] = loadRecord(92);
				counters[9] = loadRecord(96);
				keyUp = 1;
				keyUpAlt = 50;
				keyDown = 6;
				keyDownAlt = 56;
				keyLeft = 2;
				keyRight = 5;
				itemLimit = 61;
				keyFire = 53;
				flagWater = 48;
				Runtime.getRuntime().gc();
				Runtime.getRuntime().gc();
				loadRecord(28);
				gameVars[32] = loadRecord(32);
				gameVars[80] = loadRecord(112);
				gameVars[81] = loadRecord(116);
				gameVars[7] = 4;
				break;
			} else if (gameVars[7] == 4) {
				try {
					InputStream is;
					// available() sizes the array from the whole stream. The first 4 bytes are
					// skipped, so the last 4 entries of binData stay zero.
					binData = new byte[(is = getClass()
							.getResourceAsStream("/1.bin")).available()];
					is.read();
					is.read();
					is.read();
					is.read();
					int i;
					for (i = 0; i < binData.length - 4; i++)
						binData[i] = (byte) is.read();
					is.close();
					gameVars[15] = 256;
					indexTable = new short[gameVars[15] * 6];
					for (i = 0; i < 300; i++)
						records[i] = new byte[5];
				} catch (Exception e) {
				}
				gameVars[7] = 5;
				break;
			} else if (gameVars[7] == 5) {
				try {
					InputStream is;
					(is = getClass().getResourceAsStream("/AllS.d")).read();
					int i = 0;
					is.read();
					// This count is little-endian, unlike the big-endian fields in /j.d. The bytes
					// 0x2C, 0x01 give 300.
					gameVars[14] = is.read() | is.read() << 8;
					tileData = new byte[gameVars[14]][1][1];
					counters2 = new int[gameVars[14]];
					grid = new int[gameVars[14]][1];
					for (int j = 0; j < gameVars[14]; j++) {
						counters2[j] = is.read();
						tileData[j] = new byte[counters2[j]][0];
						grid[j] = new int[counters2[j]];
						for (int k = 0; k < counters2[j]; k++) {
							grid[j][k] = is.read();
							// Each block holds grid[j][k] * 20 bytes, so a count of 3 reads 60
							// bytes.
							tileData[j][k] = new byte[grid[j][k] * 20];
							for (int m = 0; m < grid[j][k]; m++) {
								m = is.read(tileData[j][k], 0,
										grid[j][k] * 20);
							}
						}
					}
					is.close();
				} catch (Exception e) {
				}
				gameVars[7] = 6;
				break;
			} else if (gameVars[7] == 6) {
				shortTable = new short[gameVars[15] + 1];
				int i = 0;
				backgrounds[0] = Image.createImage(gameVars[2], gameVars[3]);
				buffers[0] = backgrounds[0].getGraphics();
				buffers[0].setFont(font);
				gameVars[7] = 7;
				break;
			} else if (gameVars[7] == 7) {
				int i;
				// Loads groups 0-2, 20-21 and 34-37, nine groups in all. Groups 3-19 and 22-33 are
				// skipped.
				for (i = 0; i < 38; i++) {
					if ((i < 3 || i > 19) && (i < 22 || i > 33)) {
						System.out
								.println(new StringBuffer("readGrp:")
										.append(i).toString());
						loadImage2(i);
						// A load that switches the state to 999 stops the loop early. i then stays
						// below 38, so setState(16) does not run.
						if (gameVars[4] == 999)
							break;
					}
				}
				// only finish loading when every group was read
				if (i >= 38) {
					setState(16);
					gameVars[7] = 0;
				}
				break;
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 200:
		case 205:
		case 210:
		case 250:
		case 500:
			paintScreen();
			break;
		case 16:
		case 17:
			updateScreen();
			break;
		case 20:
		case 70:
		case 100:
		case 110:
		case 130:
		case 140:
		case 145:
		case 190:
			update();
			break;
		case 50:
		case 51:
		case 52:
			updateScreen2();
			break;
		case 60:
			updateFrame();
			break;
		case 80:
		case 180:
			updateAndRender2();
			break;
		case 120:
		case 220:
			updateGame();
			break;
		case 150:
			resetLevel();
			break;
		case 170:
			updateKeyConfig();
			break;
		case 400:
		case 450:
			updateMenu();
			break;
		case 600:
			if (getFlagState(1) == 1) {
				// Pre-decrements and then clamps, so the scroll position never drops below 0.
				backBuffer.scrollPos = --backBuffer.scrollPos < 0 ? 0
						: backBuffer.scrollPos;
			} else if (getFlagState(6) == 1) {
				// The upper clamp is inclusive, so helpPageCount itself is a valid position.
				backBuffer.scrollPos = (++backBuffer.scrollPos > backBuffer.helpPageCount ? backBuffer.helpPageCount
						: backBuffer.scrollPos);
			} else if ((getFlagState(60) != 1) && (getFlagState(61) == 1)) {
				backBuffer.scrollPos = 0;
				gameVars[7] = 0;
				gameVars[4] = 16;
			}
			// Resets the translation to the canvas origin so these screens paint in full 240x320
			// coordinates rather than the centred area.
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			backBuffer.paintHelp(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 601:
			if (getFlagState(1) == 1) {
				backBuffer.scrollPos = (--backBuffer.scrollPos < 0 ? 0
						: backBuffer.scrollPos);
			} else if (getFlagState(6) == 1) {
				backBuffer.scrollPos = ++backBuffer.scrollPos > backBuffer.aboutPageCount ? backBuffer.aboutPageCount
						: backBuffer.scrollPos;
			} else if ((getFlagState(60) != 1) && (getFlagState(61) == 1)) {
				backBuffer.scrollPos = 0;
				gameVars[7] = 0;
				gameVars[4] = 16;
			}
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			backBuffer.paintAbout(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 602:
			if (getFlagState(1) == 1) {
				backBuffer.scrollPos = --backBuffer.scrollPos < 0 ? 0
						: backBuffer.scrollPos;
			} else if (getFlagState(6) == 1) {
				backBuffer.scrollPos = ++backBuffer.scrollPos > backBuffer.helpPageCount ? backBuffer.helpPageCount
						: backBuffer.scrollPos;
			} else if ((getFlagState(60) != 1) && (getFlagState(61) == 1)) {
				backBuffer.scrollPos = 0;
				gameVars[4] = 180;
			}
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			backBuffer.paintHelp(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 603:
			if (getFlagState(60) == 1) {
				recordHighScore(gameVars[92]);
				setState(16);
				gameVars[7] = 0;
				gameVars[30] = 0;
				gameVars[23] = 0;
				playSound(27, 1);
				try {
					// This pause runs inside the synchronized method. Other synchronized calls on
					// this object wait the full 500 ms.
					Thread.sleep(500L);
				} catch (Exception e) {
				}
			} else if (getFlagState(61) == 1) {
				backBuffer.scrollPos = 0;
				gameVars[4] = 180;
			}
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			backBuffer.paintReturnConfirm(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 604:
			if (getFlagState(60) == 1) {
				midlet.notifyDestroyed();
			} else if (getFlagState(61) == 1) {
				backBuffer.scrollPos = 0;
				gameVars[4] = 180;
			}
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			backBuffer.paintExitConfirm(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 605:
			if ((getFlagState(60) == 1)) {
				gameVars[4] = pendingPhase;
				if (gameVars[31] != 0) {
					playStateSound();
				}
			}
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xff, 0xff, 0xff);
			graphics.drawString("已暂停", 120, 160, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("确定", 5, 318, Graphics.BOTTOM | Graphics.LEFT);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		case 606:
			graphics.translate(-graphics.getTranslateX(), -graphics
					.getTranslateY());
			graphics.setClip(0, 0, 240, 320);
			keyHandler.update();
			keyHandler.paint(graphics);
			graphics.translate(graphics.getTranslateX(), graphics
					.getTranslateY());
			break;
		}
		try {
			// Playback is stopped only once the game state is past loading (16 or more) and both
			// of the other vars match.
			if ((gameVars[4] >= 16) && (gameVars[10] == 197)
					&& (gameVars[38] == 20)) {
				System.out.println("止めていい");
				stopPlayback(1);
			}
		} catch (Exception e) {
		}
		// 如果不是处于帮助对话之类的状态，绘制边框(header and bottom)
		if (gameVars[4] != 600 && gameVars[4] != 601 && gameVars[4] != 602
				&& gameVars[4] != 603 && gameVars[4] != 604
				&& gameVars[4] != 605 && gameVars[4] != 606) {
			// Negating the translation gives the canvas origin. The bars cover the canvas above
			// and below the 240x240 area, using gameVars[41] as the top offset.
			graphics.setClip(-graphics.getTranslateX(), -graphics
					.getTranslateY(), getWidth(), getHeight());
			graphics.setColor(0x16, 0x16, 0x16);
			graphics.fillRect(-graphics.getTranslateX(), -graphics
					.getTranslateY(), getWidth(),
					gameVars[41]);
			graphics.fillRect(0, 240 + gameVars[41] - graphics
					.getTranslateY(), getWidth(),
					getHeight() - 240 + graphics.getTranslateY());
			// A single space means no label. A null here would throw.
			if (!headerText.equals(" ")) {
				graphics.setColor(0xff, 0xff, 0xff);
				graphics.drawString(headerText, 1, getHeight() - 1
						- graphics.getTranslateY(), Graphics.BOTTOM
						| Graphics.LEFT);
			}
			if (!bottomText.equals(" ")) {
				graphics.setColor(0xff, 0xff, 0xff);
				graphics.drawString(bottomText, getWidth() - 1, getHeight() - 1
						- graphics.getTranslateY(), Graphics.BOTTOM
						| Graphics.RIGHT);
			}
		}
		// These per-frame values are cleared after painting, so each one lasts for exactly one
		// frame.
		gameVars[34] = 0;
		pendingAction = 0;
		pendingAction = 0;
		elapsedTime2 += 1L;
		elapsedTime += 1L;
		jumpPhase++;
		previousFrameTime = frameTime;
		// Bits 60 and 61 are cleared only after frameTime is copied to previousFrameTime, so
		// previousFrameTime still holds them for one more frame. 0xefff... clears bit 60 and
		// 0xdfff... clears bit 61.
		frameTime &= 0xefffffffffffffffL;
		frameTime &= 0xdfffffffffffffffL;
		setClipRect(graphics, 0, 0, 240, 240);
		graphics.setColor(255, 255, 0);
	}
}
