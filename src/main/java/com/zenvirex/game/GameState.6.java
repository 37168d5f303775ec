package com.zenvirex.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import unnamed.PromptListener;

/**
 * Game canvas that keeps level and entity state in int arrays addressed by fixed slots; an entity
 * row holds x in slot 5, y in 6, horizontal speed in 8, vertical speed in 9, and its collision box
 * in 17 to 20.
 */
final class GameState extends Canvas
  implements PromptListener, Runnable
{
    /**
     * Holds per-index entry counts for the gridCells rows, so any level or table index used with
     * it must stay below 42.
     */
    private int[] flags = new int[42];
    private byte[][][] tileData;
    private int[][] grid;
    MIDlet midlet;
    long timestamp;
    int[] gameVars;
    private byte[] tiles;
    private byte[] tileTypes;
    private int[][] entities;
    private int[][] gridCells;
    private int attackTimer;
    private int currentLevel;

    // Moves an entity by its velocity, resolving collisions with tiles and solid entities.
    private void moveSprite(int ent) {
		int x = entities[ent][5];
		int y = entities[ent][6];

		int yOffset = 0;
		int vy = entities[ent][9];
		// Only the entity at gameVars[88] takes this branch; later ifs overwrite the box set by
		// earlier ones, so their order decides the final box.
		if (ent == gameVars[88]) {
			if ((gameVars[42] == -1) && (entities[ent][6] < 16)) {
				yOffset = -32;
			}
			
			entities[ent][17] = 0; // collision x offset
			// The default box spans 24 pixels above y, for example y - 24 through y - 1.
			entities[ent][18] = -24; // collision y offset
			entities[ent][19] = 16; // collision width
			entities[ent][20] = 24; // collision height
			
			if ((gameVars[42] == -1)) {
				entities[ent][18] = 0;  // collision y offset
				entities[ent][20] = 23; // collision height
			}
			if ((gameVars[64] != 0)) {
				if ((gameVars[42] == 1)) {
					entities[ent][18] = -16; // collision y offset
					entities[ent][20] = 16;  // collision height
				}

				if ((gameVars[42] == -1)) {
					entities[ent][18] = 0;  // collision y offset
					entities[ent][20] = 15; // collision height
				}
			}
			
			if ((gameVars[36] == 2)) {
				gameVars[64] = 0;
				if ((gameVars[42] == 1)) {
					entities[ent][9] += gridCells[this.currentLevel][entities[ent][40]];
				}
				if ((gameVars[42] == -1)) {
					entities[ent][9] -= gridCells[this.currentLevel][entities[ent][40]];
				}

				// Counts slot 40 of entity 0 down to zero, so the gridCells row is read from its
				// last entry toward its first.
				if ((this.entities[0][40] != 0)) {
					this.entities[0][40]--;
				}
				vy = entities[ent][9];
			}

			// The tile probes below only clear entities[0][34]; an index that falls outside the
			// map is swallowed here, but the movement probes further down are not guarded this
			// way.
			try {
				int xx = 0;
				// A box of width w needs (w - 1) / 16 + 1 probes spaced 16 pixels apart; width 24
				// gives probes at offsets 0 and 16, and the extra probe after the loop covers the
				// right edge at 23.
				while (xx < (entities[ent][19] - 1) / 16 + 1) {
					// The tile byte is masked with 0xFF so codes above 127 index tileTypes as 128
					// to 255 instead of going negative. For example, y + offset 16 gives row 16 /
					// 16 + 4 = 5, and x 35 gives column 35 / 16 + 1 = 3.
					byte tile = tileTypes[(tiles[((y + entities[ent][18] + yOffset) / 16 + 4)
							* gameVars[53] + (x + entities[ent][17] + (xx << 4)) / 16 + 1] & 0xFF)];
					if (y + entities[ent][18] + entities[ent][20] + yOffset < 0) {
						yOffset -= 16;
						tile = tileTypes[(tiles[((y + entities[ent][18] + yOffset) / 16 + 4)
								* gameVars[53] + (x + entities[ent][17] + entities[ent][19] - 1)
								/ 16 + 1] & 0xFF)];
					}
					// The && binds before the ||, so tile 5 always clears the flag, while tile 4
					// clears it only when entities[0][36] is 0.
					if ((entities[0][36] == 0 && tile == 4 || tile == 5)
							&& ent == gameVars[88]) {
						entities[0][34] = 0;
					}
					xx++;
				}
				byte tile = tileTypes[(tiles[((y + entities[ent][18] + yOffset) / 16 + 4) * gameVars[53]
						+ (x + entities[ent][17] + entities[ent][19] - 1) / 16 + 1] & 0xFF)];
				if (y + entities[ent][18] + entities[ent][20] + yOffset < 0) {
					yOffset -= 16;
					tile = tileTypes[(tiles[((y + entities[ent][18] + yOffset) / 16 + 4)
							* gameVars[53] + (x + entities[ent][17] + entities[ent][19] - 1)
							/ 16 + 1] & 0xFF)];
				}
				if ((entities[0][36] == 0 && tile == 4 || tile == 5)
						&& ent == gameVars[88])
					entities[0][34] = 0;
			} catch (Exception ignored) {
			}
		} else {
			if ((entities[ent][39] != 0)
					&& (entities[ent][40] <= flags[entities[ent][39]] - 1)) {
				vy -= gridCells[entities[ent][39]][entities[ent][40]];
				if (entities[ent][40] != flags[entities[ent][39]] - 1) {
					entities[ent][40]++;
				}
			}
			if ((entities[ent][39] == 0) && ((entities[ent][44] & 0x20) != 0)) {
				vy += 12;
			}
		}

		int cnt = 0;
		// Moves one pixel per step so every step is collision-checked; the bound is re-read each
		// pass, so setting vy to 0 ends the loop.
		for (; cnt < Math.abs(vy); cnt++) {
			if (vy < 0) {
				boolean cantMove = false;
				// Bit 0x10 enables tile collision; without it the entity passes through every
				// tile.
				if ((entities[ent][44] & 16) != 0) {
					int xx = 0;
					while (xx < (entities[ent][19] - 1) / 16 + 1) {
						byte tile;
						// Probes the row one pixel above the top edge. Tiles 1, 4, 9 and 10 always
						// block, and tile 2 blocks only while gameVars[36] is 2.
						if (((tile = tileTypes[(tiles[((y + entities[ent][18] - 1) / 16 + 4) * gameVars[53]
						                               + (x + entities[ent][17] + (xx << 4)) / 16 + 1] & 0xFF)]) == 1)
								|| ((gameVars[36] == 2) && (tile == 2))
								|| (tile == 4)
								|| (tile == 9)
								|| (tile == 10)) {
							cantMove = true;
						}
						if (((entities[0][36] == 0) && (tile == 4))
								|| (tile == 5)) {
							if (ent == gameVars[88])
								entities[0][34] = 0;
						}
						xx++;
					}
					byte tile;
					if (((tile = tileTypes[(tiles[((y + entities[ent][18] - 1) / 16 + 4) * gameVars[53]
					                               + (x + entities[ent][17] + entities[ent][19] - 1) / 16 + 1] & 0xFF)]) == 1)
							|| ((gameVars[36] == 2) && (tile == 2))
							|| (tile == 4)
							|| (tile == 9)
							|| (tile == 10)) {
						cantMove = true;
					}
					if (((entities[0][36] == 0) && (tile == 4)) || (tile == 5)) {
						if (ent == gameVars[88]) {
							entities[0][34] = 0;
						}
					}
				}

				if (cantMove) {
					if (ent == gameVars[88]) {
						if (gameVars[42] == 1) {
							gameVars[36] = 2;
							this.entities[0][40] = (this.flags[this.currentLevel] - 1);
						}
						if (gameVars[42] == -1) {
							gameVars[36] = 0;
						}
						if (gameVars[24] == 11) {
							gameVars[67] = 0;
						}

						if (gameVars[42] == -1)
							entities[0][6] = (entities[0][6] / 16 << 4);
						entities[ent][9] = 0;
						vy = 0;
					} else {
						// When slot 31 is set, the rest of this move, including the horizontal
						// part, is skipped.
						if (entities[ent][31] != 0) {
							setCountdown(ent, 31);
							return;
						}

						entities[ent][8] = 0;
						entities[ent][9] = 0;
						break;
					}
				} else {
					if ((ent == gameVars[88]) && (gameVars[36] != 0)) {
						gameVars[64] = 0;
					}
					// Keeps the local y and the stored y equal, because later probes read the
					// local copy.
					y--;
					entities[ent][6] = y;
				}

			}

			if (vy > 0) {
				boolean cantMove = false;
				if ((entities[ent][44] & 16) != 0) {
					int xx = 0;
					while (xx < (entities[ent][19] - 1) / 16 + 1) {
						byte tile;
						if (((tile = tileTypes[(tiles[((y + entities[ent][18] + entities[ent][20]) / 16 + 4)
						                               * gameVars[53] + (x + entities[ent][17] + (xx << 4))
						                               / 16 + 1] & 0xFF)]) == 1)
								|| ((gameVars[36] == 2) && (tile == 2))
								|| (tile == 4)
								|| (tile == 9)
								|| (tile == 10)) {
							cantMove = true;
						}
						if (((entities[0][36] == 0) && (tile == 4))
								|| (tile == 5)) {
							if (ent == gameVars[88])
								entities[0][34] = 0;
						}
						xx++;
					}
					byte tile;
					if (((tile = tileTypes[(tiles[((y + entities[ent][18] + entities[ent][20]) / 16 + 4)
					                                * gameVars[53] + (x + entities[ent][17] + entities[ent][19]
					                                - 1) / 16 + 1] & 0xFF)]) == 1)
							|| ((gameVars[36] == 2) && (tile == 2))
							|| (tile == 4)
							|| (tile == 9)
							|| (tile == 10)) {
						cantMove = true;
					}
					if (((entities[0][36] == 0) && (tile == 4))
							|| (tile == 5)) {
						if (ent == gameVars[88]) {
							entities[0][34] = 0;
						}
					}
				}
				if (cantMove) {
					if (ent == gameVars[88]) {
						if (gameVars[42] == 1) {
							gameVars[36] = 0;
						}
						if (gameVars[42] == -1) {
							gameVars[36] = 2;
						}
						if (gameVars[24] == 11) {
							gameVars[67] = 0;
						}

						if (gameVars[42] == 1)
							entities[0][6] = (entities[0][6] / 16 << 4);
						entities[ent][9] = 0;
						vy = 0;
					} else {
						if (entities[ent][31] != 0) {
							setCountdown(ent, 31);
							return;
						}

						entities[ent][8] = 0;
						entities[ent][9] = 0;
						break;
					}
				} else {
					if ((ent == gameVars[88]) && (gameVars[36] != 0)) {
						gameVars[64] = 0;
					}

					entities[ent][6] += 1;
					y = entities[ent][6];
				}
			}
		}

		cnt = 0;
		while ((cnt < Math.abs(entities[ent][8]))) {
			if ((entities[ent][8] < 0)
					&& ((gameVars[55] + 8 >= entities[ent][5])
					|| (gameVars[76] != 1))) {
				boolean cantMove = false;
				// Shifts only the local probe x; the stored position stays unchanged.
				if (entities[ent][5] + entities[ent][17] < 0) {
					x = entities[ent][5] - 16;
				}
				if ((entities[ent][44] & 0x10) != 0) {
					int yy = 0;
					while (yy < (entities[ent][20] - 1) / 16 + 1) {
						byte tile;
						if (((tile = tileTypes[(tiles[((y + entities[ent][18] + (yy << 4)) / 16 + 4)
						                               * gameVars[53]
						                               + (x + entities[ent][17] - 1) / 16 + 1] & 0xFF)]) == 1)
								|| (tile == 4) || (tile == 9)
								|| (tile == 10)) {
							cantMove = true;
						}
						if (((entities[0][36] == 0)
								&& (tile == 4)) || (tile == 5)) {
							if (ent == gameVars[88])
								entities[0][34] = 0;
						}
						yy++;
					}
					byte tile;
					if (((tile = tileTypes[(tiles[((y + entities[ent][18] + entities[ent][20] - 1) / 16 + 4)
					                               * gameVars[53]
					                               + (x + entities[ent][17] - 1) / 16 + 1] & 0xFF)]) == 1)
							|| (tile == 4) || (tile == 9)
							|| (tile == 10)) {
						cantMove = true;
					}
					if (((entities[0][36] == 0) && (tile == 4))
							|| (tile == 5)) {
						if (ent == gameVars[88]) {
							entities[0][34] = 0;
						}
					}
				}
				// A blocked player is not stopped here; the loop simply counts out the remaining
				// steps without moving.
				if (cantMove) {
					if (ent != gameVars[88]) {
						if (entities[ent][27] != 0) {
							setCountdown(ent, 27);
							return;
						}

						entities[ent][8] = 0;
						entities[ent][9] = 0;
						break;
					}
				} else {
					boolean hasFeet = true;
					if ((ent == this.gameVars[88])
							&& (this.attackTimer == 0)) {
						hasFeet = false;
						int nmie = this.gameVars[86];
						// Walks the list linked through slot 50 from gameVars[86] to gameVars[87],
						// looking for a 0x80 entity whose box overlaps a 16-wide box 2 pixels
						// ahead. A match blocks the step, so that list must reach gameVars[87] or
						// this loop does not end.
						while (((this.entities[nmie][44] & 0x80) == 0)
								|| (x + this.entities[ent][17] - 2 > this.entities[nmie][5]
										+ this.entities[nmie][17]
										+ this.entities[nmie][19] - 1)
								|| (x + this.entities[ent][17] - 2 + 16 <= this.entities[nmie][5]
										+ this.entities[nmie][17])
								|| (y + this.entities[ent][18] > this.entities[nmie][6]
										+ this.entities[nmie][18]
										+ this.entities[nmie][20] - 1)
								|| (y <= this.entities[nmie][6]
										+ this.entities[nmie][18])) {
							if (nmie == this.gameVars[87]) {
								hasFeet = true;
								break;
							}
							nmie = this.entities[nmie][50];
						}
					}
					if (hasFeet) {
						byte tile;
						// Checks the tile one row below the leading bottom corner, where the row
						// offset is 5 instead of 4; if that tile is not solid and slot 30 is set,
						// the entity stops there.
						if ((entities[ent][30] != 0)
								&& ((tile = tileTypes[(tiles[((y + entities[ent][18] + entities[ent][20] - 1)
								                               / 16 + 5) * gameVars[53]
								                               + (x + entities[ent][17] - 1) / 16 + 1] & 0xFF)]) != 1)
								&& (tile != 2) && (tile != 4) && (tile != 9) && (tile != 10)) {
							if (entities[ent][30] != 0) {
								setCountdown(ent, 30);
								return;
							}

							entities[ent][8] = 0;
							entities[ent][9] = 0;
							break;
						}
						entities[ent][5] -= 1;
						x = entities[ent][5];
					}
				}
			}

			// The sign of slot 8 does not change inside this loop, so only one of the left and
			// right blocks runs for a given move.
			if ((entities[ent][8] > 0)
					&& ((gameVars[55] + 224 <= entities[ent][5])
					|| (gameVars[76] != 1))) {
				boolean cantMove = false;
				if ((entities[ent][44] & 0x10) != 0) {
					int yy = 0;
					while (yy < (entities[ent][20] - 1) / 16 + 1) {
						byte tile;
						if (((tile = tileTypes[(tiles[((y + entities[ent][18]) / 16 + 4 + yy)
						                               * gameVars[53]
						                               + (x + entities[ent][17] + entities[ent][19])
						                               / 16 + 1] & 0xFF)]) == 1)
								|| (tile == 4) || (tile == 9)
								|| (tile == 10)) {
							cantMove = true;
						}
						if (((entities[0][36] == 0)
								&& (tile == 4)) || (tile == 5)) {
							if (ent == gameVars[88])
								entities[0][34] = 0;
						}
						yy++;
					}
					byte tile;
					if (((tile = tileTypes[(tiles[((y + entities[ent][18] + entities[ent][20] - 1) / 16 + 4)
					                               * gameVars[53]
					                               + (x + entities[ent][17] + entities[ent][19])
					                               / 16 + 1] & 0xFF)]) == 1)
							|| (tile == 4) || (tile == 9)
							|| (tile == 10)) {
						cantMove = true;
					}
					if (((entities[0][36] == 0) && (tile == 4))
							|| (tile == 5)) {
						if (ent == gameVars[88]) {
							entities[0][34] = 0;
						}
					}
				}
				if (cantMove) {
					if (ent != gameVars[88]) {
						if (entities[ent][27] != 0) {
							setCountdown(ent, 27);
							return;
						}

						entities[ent][8] = 0;
						entities[ent][9] = 0;
						break;
					}
				} else {
					boolean hasFeet = true;
					if ((ent == this.gameVars[88])
							&& (this.attackTimer == 0)) {
						hasFeet = false;
						int nmie = this.gameVars[86];
						while (((this.entities[nmie][44] & 0x80) == 0)
								|| (x + this.entities[ent][17] + 2 > this.entities[nmie][5]
										+ this.entities[nmie][17]
										+ this.entities[nmie][19] - 1)
								|| (x + this.entities[ent][17] + 2 + 16 <= this.entities[nmie][5]
										+ this.entities[nmie][17])
								|| (y + this.entities[ent][18] > this.entities[nmie][6]
										+ this.entities[nmie][18]
										+ this.entities[nmie][20] - 1)
								|| (y <= this.entities[nmie][6]
										+ this.entities[nmie][18])) {
							if (nmie == this.gameVars[87]) {
								hasFeet = true;
								break;
							}
							nmie = this.entities[nmie][50];
						}
					}
					if (hasFeet) {
						byte tile;
						if ((entities[ent][30] != 0)
								&& ((tile = tileTypes[(tiles[((y + entities[ent][18] + entities[ent][20] - 1)
								                               / 16 + 5) * gameVars[53]
								                               + (x + entities[ent][17] + entities[ent][19])
								                               / 16 + 1] & 0xFF)]) != 1)
								&& (tile != 2) && (tile != 4) && (tile != 9) && (tile != 10)) {
							if (entities[ent][30] != 0) {
								setCountdown(ent, 30);
								return;
							}

							entities[ent][8] = 0;
							entities[ent][9] = 0;
							break;
						}
						entities[ent][5] += 1;
						x = entities[ent][5];
					}
				}
			}

			cnt++;
		}

		if (ent != gameVars[88]) {
			int edgeFlags = entities[ent][44];
			// Each edge bit removes the entity past its own bound: 0x1 the top, 0x2 the bottom at
			// gameVars[54] * 16 (12 gives 192), 0x8 the right at 272 + gameVars[55], and 0x4 the
			// left.
			if (((edgeFlags & 0x1) != 0) && (entities[ent][6] <= 0)
					|| ((edgeFlags & 0x2) != 0) && (entities[ent][6] >= gameVars[54] << 4)
					|| ((edgeFlags & 0x8) != 0)
					&& (entities[ent][5] >= 272 + gameVars[55])
					|| ((edgeFlags & 0x4) != 0)
					&& (entities[ent][5] + entities[ent][12] <= gameVars[55] + 4)) {
				removeEntity(ent);
				return;
			}
			if (((entities[ent][6] <= 0) || (entities[ent][6] >= gameVars[54] << 4)
					|| (entities[ent][5] > 272 + gameVars[55])
					|| (entities[ent][5] + entities[ent][12] <= gameVars[55] + 4))
					&& (entities[ent][28] != 0)) {
				entities[ent][1] = (entities[ent][28] - 1);
				entities[ent][4] = 0;
				return;
			}
			if ((entities[ent][1] != 0)
					&& (entities[ent][33] >= tileData[entities[ent][0]][entities[ent][1]][entities[ent][4]
					                                                              * 20 + 1])) {
				entities[ent][4]++;
				// Wraps the frame index back to 0 after the count stored in grid.
				if (entities[ent][4] >= grid[entities[ent][0]][entities[ent][1]]) {
					entities[ent][4] = 0;
				}
				entities[ent][33] = 0;
				return;
			}
		} else {
			// keep the player's x position even
			entities[0][5] /= 2;
			// Rounds toward zero, for example 37 becomes 36 and -3 becomes -2.
			entities[0][5] <<= 1;
		}
	}
}
