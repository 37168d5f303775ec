package com.zenvirex.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.PromptListener;

final class GameState extends Canvas implements PromptListener, Runnable {

	private SoundPlayer soundPlayer = new SoundPlayer(6, musicFiles);
	private int[] counters2 = new int[42];
	private int[] counters;
	// Per-room pickup records, indexed by room and item slot
	private byte[][] records = new byte[300][5];
	MIDlet midlet;
	long elapsedTime2;
	int[] gameVars;
	private byte[] statusBytes;
	// Per-type table of 26 bytes each
	private byte[] binData;
	private short counter;
	// Entity table; row 0 is the player, [50] links to the next entity
	private int[][] entities;
	static long startTime;
	private int timer;

	// Checks the given entity against the linked entities, then against the player
	private void resolveCombat(int attacker) {
		int flags = 1;
		int attacker3 = entities[attacker][1];
		int target = attacker;
		while (true) {
			// The link is read first, so the walk resumes from the link as it stood before this
			// step.
			int next = entities[target][50];
			if (entities[target][1] != 0 && attacker3 != 1 && attacker != target
					&& Math.abs(entities[0][5] - entities[target][5]) < 320) {
				int wlag1 = 0, wlag2 = 0;
				// Exactly one side of a pair must be active: wlag1 is the active one and flags
				// come from the other. If both are active, the pair is skipped.
				if (isActive(attacker) == 1) {
					wlag1 = attacker;
					wlag2 = target;
					flags = entities[target][44];
					if (isActive(target) == 1) {
						// Continue bypasses the end test below, so the chain end is checked here
						// too.
						if (target != gameVars[87]) {
							target = entities[target][50];
							continue;
						}
						break;
					}
				} else if (isActive(target) == 1) {
					wlag1 = target;
					wlag2 = attacker;
					flags = entities[attacker][44];
				}
				if (wlag1 != 0 && wlag2 != 0 && entities[0][34] > 0 && entities[wlag1][0] != 1
						&& (entities[wlag1][17] != 0 || entities[wlag1][19] != 0 || entities[wlag1][18] != 0 || entities[wlag1][20] != 0)
						&& wlag2 != entities[wlag1][42] && collides(wlag1, wlag2) == 1) {
					if ((flags & 1024) == 0) {
						// binData holds 26 bytes per type in [38], and damage sits at offset 3 +
						// gameVars[24]. For type 2 with gameVars[24] = 4, the index is 52 + 7 =
						// 59.
						byte attackDmg = binData[26 * entities[wlag2][38] + gameVars[24] + 3];
						if (entities[wlag1][1] == 8 || entities[wlag1][1] == 9) attackDmg = binData[26 * entities[wlag2][38] + 3 + 13];
						if (entities[wlag1][1] == 13 || entities[wlag1][1] == 14) attackDmg = binData[26 * entities[wlag2][38] + 3 + 14];
						if (gameVars[24] == 12 && (entities[wlag1][1] == 3 || entities[wlag1][1] == 4)) attackDmg = binData[26 * entities[wlag2][38] + 3];
						// A 256 flag deflects the hit. Returning here also skips the player
						// contact check.
						if ((flags & 256) != 0) {
							if (gameVars[24] != 3) {
								playSound(38, 1);
								if (entities[wlag1][26] == 0) {
									if (isActive(wlag1) != 0 && gameVars[106] == 0) {
										removeEntity(wlag1);
									}
								} else {
									setCountdown(wlag1, 26);
									// 999 is outside the 0..255 range scanned here, so it matches
									// no target.
									entities[wlag1][42] = 999;
								}
							}
							if ((gameVars[24] == 2 || gameVars[24] == 7) && (entities[wlag2][38] == 4 || entities[wlag2][38] == 6 || entities[wlag2][38] == 9 || entities[wlag2][38] == 11 || entities[wlag2][38] == 12 || entities[wlag2][38] == 14 || entities[wlag2][38] == 15 || entities[wlag2][38] == 18 || entities[wlag2][38] == 20 || entities[wlag2][38] == 22 || entities[wlag2][38] == 23)) {
								removeEntity(wlag1);
								setCountdown(wlag2, 28);
							}
							return;
						}
						if (entities[wlag2][36] == 0 && entities[wlag2][34] > 0) {
							entities[wlag1][42] = wlag2;
							entities[wlag2][34] -= attackDmg;
							if (attackDmg > 0) {
								if (entities[wlag1][1] >= 130 && gameVars[24] == 12) gameVars[262] -= 8;
								String dmgmessage1 = "Dmg:" + attackDmg;
								playSound(46, 1);
								// The cooldown of 4 is shared with entities linked to wlag2
								// through [45] or [46]. The entity table needs at least 256 rows.
								entities[wlag2][36] = 4;
								for (int a = 0; a < 256; a++) {
									if ((entities[a][45] == wlag2 || entities[a][46] == wlag2) && entities[a][36] == 0) {
										entities[a][36] = 4;
										if (entities[a][46] != 0) entities[entities[a][46]][36] = 4;
									}
								}
							}
							if (entities[wlag2][34] <= 0) {
								for (int a = 0; a < 256; a++) {
									if (entities[a][45] == wlag2 || entities[a][46] == wlag2) entities[a][37] = 0;
								}
								// The reward is offset 2, read unsigned, times 100. A byte of 150
								// adds 15000. The total is capped at 99999999.
								gameVars[92] += (binData[entities[wlag2][38] * 26 + 2] & 0xFF) * 100;
								if (gameVars[92] > 99999999) gameVars[92] = 99999999;
								if ((statusBytes[0] & 0xFF) != 240 && (statusBytes[0] & 0xFF) != 241 && entities[wlag2][5] > gameVars[55] + 16 && entities[wlag2][5] < gameVars[55] + 224 && entities[wlag2][38] != 40 && entities[wlag2][38] != 36 && gameVars[10] != 80 && gameVars[10] != 81 && gameVars[10] != 82 && gameVars[10] != 83 && gameVars[10] != 151 && gameVars[10] != 163) {
									// The else branch runs when randomBelow(5) returns 0 or
									// gameVars[51] is nonzero.
									if (randomBelow(5) != 0 && gameVars[51] == 0) {
										if (randomBelow(20) == 0 && gameVars[30] == 1) runEntityScript(spawnEntity((short) entities[wlag2][5], (short) entities[wlag2][6], 3, 21, 0, 1));
									} else {
										runEntityScript(spawnEntity((short) entities[wlag2][5], (short) entities[wlag2][6], 3, 17 + randomBelow(4), 0, 1));
									}
								}
								setCountdown(wlag2, 26);
								if ((statusBytes[0] & 0xFF) == 240 && entities[2][34] == 0) {
									setStrings("", "");
								}
							} else if (attackDmg > 0) {
								setCountdown(wlag2, 25);
							}
							if (attackDmg > 0) {
								if (gameVars[24] == 0 && ((entities[wlag1][1] == 13 && entities[wlag2][34] > 0) || (entities[wlag1][1] == 14 && entities[wlag2][34] > 0))) {
									if (gameVars[24] == 0) removeEntity(wlag1);
								} else if (entities[wlag1][38] != 1) {
									if (gameVars[106] != 0 && binData[15 + 26 * entities[wlag2][38]] != 0 && entities[wlag1][1] != 3 && entities[wlag1][1] != 4) {
										setCountdown(wlag1, 26);
									} else {
										if (gameVars[24] == 8) spawnEntity((short) entities[wlag1][5], (short) entities[wlag1][6], 4, 24, 0, 160);
										removeEntity(wlag1);
									}
								}
							} else if (gameVars[24] != 3 && gameVars[24] != 12) {
								setCountdown(wlag1, 26);
								entities[wlag1][42] = 999;
								playSound(38, 1);
							}
						}
					} else if ((gameVars[24] == 2 || gameVars[24] == 7) && (entities[wlag2][38] == 4 || entities[wlag2][38] == 6 || entities[wlag2][38] == 9 || entities[wlag2][38] == 11 || entities[wlag2][38] == 12 || entities[wlag2][38] == 14 || entities[wlag2][38] == 15 || entities[wlag2][38] == 18 || entities[wlag2][38] == 20 || entities[wlag2][38] == 22 || entities[wlag2][38] == 23)) {
						removeEntity(wlag1);
						setCountdown(wlag2, 28);
					}
				}
			}
			// The entity at gameVars[87] is processed before the walk stops.
			if (target == gameVars[87]) {
				break;
			}
			target = next;
		}

		if (gameVars[4] != 140 && gameVars[4] != 70) {
			if (entities[0][34] != 0 && collides(0, attacker) == 1) {
				if (entities[attacker][0] == 5 && entities[attacker][1] == 133) playSound(32, 1);
				if (entities[attacker][0] == 3) {
					// This marks the room's item slot as taken. gameVars[10] must be below 300 and
					// [48] below 5.
					if (entities[attacker][1] >= 22 && entities[attacker][1] <= 26) records[gameVars[10]][entities[attacker][48]] = 1;
					if (entities[attacker][1] >= 9 && entities[attacker][1] <= 16) {
						playSound(33, 1);
						records[gameVars[10]][entities[attacker][48]] = 1;
					}
					if (entities[attacker][1] == 2 || entities[attacker][1] == 17) {
						records[gameVars[10]][entities[attacker][48]] = 1;
						// No gain or sound when the player's [34] is exactly 20.
						if (entities[0][34] != 20) {
							gameVars[90] += 2 * 4;
							playSound(32, 1);
						}
					}
					if (entities[attacker][1] == 3 || entities[attacker][1] == 18) {
						records[gameVars[10]][entities[attacker][48]] = 1;
						System.out.println("hit2:" + entities[attacker][48]);
						if (entities[0][34] != 20) {
							gameVars[90] += 2;
							playSound(32, 1);
						}
					}
					if (entities[attacker][1] == 4 || entities[attacker][1] == 19) {
						if (gameVars[24] != 0 && gameVars[250 + gameVars[24]] != 80) {
							gameVars[91] += 8;
							playSound(32, 1);
						}
						records[gameVars[10]][entities[attacker][48]] = 1;
					}
					if (entities[attacker][1] == 5 || entities[attacker][1] == 20) {
						if (gameVars[24] != 0 && gameVars[250 + gameVars[24]] != 80) {
							gameVars[91] += 2;
							playSound(32, 1);
						}
						records[gameVars[10]][entities[attacker][48]] = 1;
					}
					if (entities[attacker][1] == 6) {
						// Capped at 9. The count at gameVars[8] below is capped at 99.
						if (gameVars[16] < 9) gameVars[16]++;
						playSound(33, 1);
						records[gameVars[10]][entities[attacker][48]] = 1;
					}
					if (entities[attacker][1] == 7) {
						if (gameVars[35] < 9) gameVars[35]++;
						playSound(33, 1);
						records[gameVars[10]][entities[attacker][48]] = 1;
					}
					if (entities[attacker][1] == 8 || entities[attacker][1] == 21) {
						records[gameVars[10]][entities[attacker][48]] = 1;
						if (gameVars[8] < 99) gameVars[8]++;
						playSound(33, 1);
						removeEntity(attacker);
					}
				}

				// Contact damage is offset 1 of the type row. It is skipped during player
				// cooldown, and when gameVars[24] is 5 while gameVars[255] and gameVars[64] are
				// both positive.
				if (entities[0][36] == 0 && binData[26 * entities[attacker][38] + 1] > 0 && (gameVars[24] != 5 || gameVars[255] <= 0 || gameVars[64] <= 0)) {
					if (gameVars[51] == 0) {
						gameVars[12] = 0;
						entities[0][34] -= binData[entities[attacker][38] * 26 + 1];
						// Damage of exactly 20 sets no cooldown and no vibration.
						if (binData[entities[attacker][38] * 26 + 1] != 20) {
							if (binData[entities[attacker][38] * 26 + 1] != 0) entities[0][36] = 20;
							if (gameVars[32] == 0) {
								// Vibration failures are ignored so the hit still resolves.
								try {
									Display.getDisplay(midlet).vibrate(100);
								} catch (Exception e) {
								}
							}
						}
					}

					if (gameVars[10] == 81 || gameVars[10] == 82 || gameVars[10] == 83) gameVars[27] = 1;

					counter = 13;
					if (gameVars[27] == 1) counter = 13;
					gameVars[36] = 2;
					if (gameVars[24] == 11) gameVars[67] = 0;
					timer = 0;
					playSound(31, 1);
				}

				if (entities[0][34] <= 0) {
					entities[0][34] = 0;
				}
				if (entities[attacker][34] > 0) {
					setCountdown(attacker, 29);
				}
			}
			return;
		}
	}

	private void setState(int state) {
		// The previous state is kept in gameVars[5].
		gameVars[5] = gameVars[4];
		gameVars[4] = state;
	}
}
