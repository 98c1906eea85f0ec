import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {

	public GM                model;
	public short             screenWidth;
	public short             height;
	public byte              screenState;
	public static byte       chapter         = 1;
	public static short      playerX;
	public static short      playerY;
	public static short      cameraX2;
	public static short      cameraY2;
	public static short      cellSize2;
	public static short      effectY;
	public static byte       effectType;
	public static byte       effectDir;
	public static byte       animStep;
	public static byte       facing;
	public static byte       jumpCount;
	public static byte       speed           = 4;
	public static byte       counter;
	public static byte       hitCount;
	public static byte       bonusCount;
	public static byte       blinkTimer;
	public static byte       lives2;
	public static byte[]     ammo            = {
	    0, 0
	};
	public static byte       levelIndex;
	public static byte       effectActive;
	public short             tileIndex;
	public static short      spriteFrame;
	public static short      frameCounter2;
	public static short      fallDistance;
	public static short      fallSpeed;
	public static byte       playerState;
	public static byte       keyHeld;
	public static int        lastKey;
	public static byte       energy          = 100;
	public static byte       coins           = 0;
	public static String[]   helpLines;
	public static long       startTime       = 0;
	public static long       frameStartTime  = 0;
	public static long       currentTime     = 0;
	public static long       bestScore;
	public static byte       activeCounter   = 0;
	public static byte       actionCooldown  = 0;
	public static byte       doorOpen;
	public static byte       gameMode        = 1;
	public static Sound      sound;

	public short[][]         sprites;
	public static boolean    hurt;
	public static boolean    debugFlag;
	public static byte[]     flags;
	public short[]           tileMap;
	public int               mapWidth;

	/**
	 * Advances the player's state machine by one frame.
	 * Key codes: -1/50 up, -2/56 down, -3/52 left, -4/54 right, 53 action.
	 */
	public void update() {
		// Any exception here, such as the map edge or a missing table entry, silently skips the
		// rest of this block, but the second block still runs.
		try {
			// With doorOpen at 1, nothing moves or animates, and the sprite and scroll are left as
			// they are.
			if (doorOpen == 1)  return;
			// The same check runs again after this block has moved the player, so both the old and
			// the new position are tested.
			if (tileAt((byte) 0, (byte) 16) == 508 || tileAt((byte) 0, (byte) 16) == 507 || tileAt((byte) 0, (byte) 8) == 508 || tileAt((byte) 0, (byte) 8) == 507)
				if (playerState != 18 && playerState != 17) {
					fallDistance = 0;
					playerState = 18;
					frameCounter2 = 0;
				}
			if (hurt && (playerState != 2) && (fallDistance == 3)) fallDistance = 0;

			// Left keys set facing 4 and right keys set facing 0. Other values (1, 2, 3, 5, 6, 7)
			// are poses from states 5, 27 and 28, and each frame they revert to the base direction
			// kept in jumpCount.
			if ((facing == 0) || (facing == 4))
				;
			else
				facing = jumpCount;
			if (tileAt((byte) 0, (byte) 0) > 468 && tileAt((byte) 0, (byte) 0) < 480)
				playerX += (facing == 0 ? -2 : 2);
			if ((cameraY2 <= height - (height / 3) - 20) && !hurt && (gameMode != 1)) {
				// Same invariant on the y axis: world y stays put while the view drops by speed/2.
				cameraY2 += speed / 2;
				playerY -= speed / 2;
			}
			if (fallDistance == 1) {
				playerX -= speed;
				// Moving player and camera by equal and opposite amounts keeps cameraX2 + playerX,
				// the world x, unchanged, so only the view pans. Panning stops past two thirds of
				// screenWidth, which is 160 on a 240-wide screen.
				cameraX2 += speed;
				if (cameraX2 > (screenWidth * 2 / 3)) fallDistance = 0;
			}
			else if (fallDistance == 2) {
				playerX += speed;
				cameraX2 -= speed;
				// Pans the other way until the camera offset drops below one third of screenWidth.
				if (cameraX2 < screenWidth / 3) fallDistance = 0;
			}
			else if (fallDistance == 3) {
				// While falling, a hurt player pressing any key other than -1 cancels the fall and
				// returns to idle.
				if (hurt && (lastKey != -1)) {
					playerState = 0;
					frameCounter2 = 0;
					fallDistance = 0;
				} else {
					// Descends speed*3/2 per frame (6 with speed 4) while the tile 16 below is
					// under 468.
					if (tileAt((byte) 0, (byte) (16)) < 468) playerY += speed * 3 / 2;
					if (tileAt((byte) 0, (byte) 16) < 468 && tileAt((byte) 0, (byte) 16) != 505 && tileAt((byte) 0, (byte) 16) != 509 && fallSpeed == 0) {
						if (playerState != 3) {
							keyHeld = 0;
							lastKey = 0;
						}
					} else if ((tileAt((byte) 0, (byte) 0) != 505 && tileAt((byte) 0, (byte) 0) != 509) || playerState == 2 || playerState == 0) {
						if (tileAt((byte) 0, (byte) 16) >= 468 && tileAt((byte) 0, (byte) 16) < 480 && playerState != 24) fallSpeed = 1;
					} else {
						frameCounter2 = 0;
						playerState = 24;
						keyHeld = 0;
						fallDistance = 0;
						tileIndex = 0;
						try {
							// World position is camera plus player offset, divided by 8 to get the
							// tile, with 128 as the row width. tileAt uses mapWidth instead, so
							// the two agree only when mapWidth is 128. Example: world (100, 50) is
							// row 6, column 12, index 6*128+12 = 780. The short cast wraps once
							// the index passes 32767.
							tileIndex = (short) ((cameraY2 + playerY) / 8 * 128 + (cameraX2 + playerX) / 8);
						}
						catch (final Exception e) {
						}
						// Turning the index back drops the remainder, which snaps to the 8-unit
						// grid. Index 780 gives world x 96 and y 48, and both are stored relative
						// to the camera.
						playerX = (short) (tileIndex % 128 * 8 - cameraX2);
						playerY = (short) (tileIndex / 128 * 8 - cameraY2);
						// Rounds world y down to a multiple of 16, then lifts it by 4. World y 53
						// becomes 48, then 44.
						playerY = (short) ((playerY + cameraY2) / 16 * 16 - cameraY2 - 4);
						playerY += (short) (facing == 0 ? 0 : 8);
					}
					frameCounter2 = 1;
					if ((tileAt((byte) 0, (byte) (16)) >= 480) && tileAt((byte) 0, (byte) 16) != 505 && tileAt((byte) 0, (byte) 16) != 509 && tileAt((byte) 0, (byte) 16) != 506) {
						fallDistance = 0;
						// counter counts fall frames. Five or more costs 10 energy and leads to
						// state 29; fewer leads to state 19.
						if (counter >= 5) {
							energy -= 10;
							playerState = 29;
						} else
							playerState = 19;
						keyHeld = 0;
						frameCounter2 = 0;
					} else {
						// Grid snapping starts only from the fourth fall frame.
						if (counter >= 3) snapToTile();
						counter++;
					}
				}
			}
			else if (fallDistance == 4) {
				if (cameraY2 <= height - (height / 3) - 10) {
					cameraY2 += speed / 2;
					playerY -= speed / 2;
				}
				if (cameraX2 <= screenWidth / 2 - speed / 2 - 2) {
					playerX -= speed / 2;
					cameraX2 += speed / 2;
				} else if (cameraX2 >= screenWidth / 2 - speed / 2 + 2) {
					playerX += speed / 2;
					cameraX2 -= speed / 2;
				}
			} else if ((playerState == 3 || playerState == 24 || playerState == 25) && (cameraX2 < screenWidth / 2 - speed / 2 || cameraX2 > screenWidth / 2 + speed / 2))
				if (cameraX2 <= screenWidth / 2 - speed / 2) {
					playerX -= speed / 2;
					cameraX2 += speed / 2;
				} else {
					playerX += speed / 2;
					cameraX2 -= speed / 2;
				}
		}
		catch (final Exception e) {
		}
		// An exception in this block abandons the rest of the frame, including the sprite lookup
		// and scrollTo at the end.
		try {
			if ((tileAt((byte) 0, (byte) (16)) == 508 || tileAt((byte) 0, (byte) (16)) == 507 || tileAt((byte) 0, (byte) 8) == 508 || tileAt((byte) 0, (byte) 8) == 507))
				if (playerState != 18 && playerState != 17) {
					fallDistance = 0;
					playerState = 18;
					frameCounter2 = 0;
				}
			if ((tileAt((byte) 0, (byte) 0) == 295 || tileAt((byte) 0, (byte) 0) == 340 || tileAt((byte) 0, (byte) 0) == 296 || tileAt((byte) 0, (byte) 0) == 326) && lastKey == 53) {
				if (chapter == 1 && sprites[0][4] == 1 && flags[7] == 0) {
					levelIndex = 7;
					effectActive = 1;
				} else if ((chapter != 5 && sprites[0][4] == 0) || (chapter == 5 && lives2 == 4)) {
					playerState = 0;
					frameCounter2 = 0;
					if (chapter == 5 && lives2 == 4) {
						this.saveGame();
						screenState = 3;
						chapter++;
						// serviceRepaints blocks until screenState 3 has been painted, before the
						// text load below.
						repaint();
						serviceRepaints();
						// helpLines is released before System.gc so its memory can be reclaimed
						// ahead of loadText(2).
						helpLines = null;
						System.gc();
						loadText(2);
						screenState = 11;
					} else if (chapter != 5) {
						currentTime = System.currentTimeMillis();
						// Score is 500 minus whole elapsed seconds, floored at 0. For example, 125
						// s gives 375 and 600 s gives 0.
						bestScore = (short) (500 - (currentTime - startTime) / 1000);
						if (bestScore < 0) bestScore = 0;
						updateScore();
						screenState = 55;
					}
				}
			}
			// Snaps onto the column of tile 504 and enters state 3, shifted 5 when facing 0 and 2
			// when facing 4.
			if ((tileAt((byte) 0, (byte) 0) == 504 && playerState != 3) || (tileAt((byte) 0, (byte) 0) == 504 && playerState == 20)) if (playerState != 17) {
				tileIndex = 0;
				try {
					tileIndex = (short) ((cameraY2 + playerY) / 8 * 128 + (cameraX2 + playerX) / 8);
				}
				catch (final Exception e) {
				}
				playerY = (short) (tileIndex / 128 * 8 - cameraY2);
				playerX = (short) (tileIndex % 128 * 8 - cameraX2);
				playerX += (facing == 0 ? 5 : 2);
				playerX += (tileAt((byte) 0, (byte) 0) != 504 ? (playerState == 20 && facing == 0 ? -8 : 0) : 0);
				playerState = 3;
				frameCounter2 = 0;
				keyHeld = 0;
				fallDistance = 0;
				spriteFrame = (short) menuIconData[playerState][frameCounter2];
			}
			// Tile 505 or 509 at, above or below the player in states 2, 20 or 5 switches to state
			// 24, aligned to the tile column.
			if ((tileAt((byte) 0, (byte) (0)) == 505 || tileAt((byte) 0, (byte) (-8)) == 505 || tileAt((byte) 0, (byte) (8)) == 505 || tileAt((byte) 0, (byte) (0)) == 509 || tileAt((byte) 0, (byte) (-8)) == 509 || tileAt((byte) 0, (byte) (8)) == 509) && (playerState == 2 || playerState == 20 || playerState == 5)) {
				playerState = 24;
				frameCounter2 = 0;
				fallDistance = 0;
				keyHeld = 0;
				tileIndex = 0;
				try {
					tileIndex = (short) ((cameraY2 + playerY) / 8 * 128 + (cameraX2 + playerX) / 8);
				}
				catch (final Exception e) {
				}
				playerX = (short) (tileIndex % 128 * 8 - cameraX2);
				playerY = (short) (tileIndex / 128 * 8 - cameraY2);
				playerX += (facing == 0 ? 8 : -2);
			}
			// look for a grab tile (506) ahead of the player, on this row and the one above
			if (!(playerState == 27 || playerState == 28 || playerState == 25)) {
				// Checks rows 0 and -8. Facing 0 looks at offsets 0 and +8; facing 4 looks at 0,
				// -8 and -16. searching lets the first hit leave both loops.
				for (byte j = 0; j < 2; j++) {
					int searching = 1;
					for (byte k = 0; k < ((facing == 0) ? 2 : 3); k++) {
						final byte step = (byte) (facing == 0 ? 8 : -8);
						if (tileAt((byte) (step * k), (byte) ((-j) * 8)) == 506) {
							playerState = 25;
							hitCount = 0;
							// Set to -1 so the increment in case 25, which runs later in this same
							// frame, lands on frame 0.
							frameCounter2 = -1;
							keyHeld = 0;
							lastKey = 0;
							fallDistance = 0;
							try {
								if (facing == 0) tileIndex = (short) ((cameraY2 + playerY + (-8 * j)) / 8 * 128 + (cameraX2 + playerX + k * 8) / 8);
								else tileIndex = (short) ((cameraY2 + playerY + (-8 * j)) / 8 * 128 + (cameraX2 + playerX + k * -8) / 8);
							}
							catch (final Exception e) {
							}
							playerX = (short) (tileIndex % 128 * 8 - cameraX2);
							// The +18 places the player 18 units below the top of the grab tile's
							// row.
							playerY = (short) (tileIndex / 128 * 8 - cameraY2 + 18);
							if (facing == 4) playerX += 8;
							// jumpCount keeps the base direction while facing takes pose values in
							// states 27 and 28.
							jumpCount = facing;
							searching = 0;
							break;
						}
					}
					if (searching == 0) break;
				}
			}
			// Falling starts when one of these states has the tile 16 below under 480; state 21
			// checks 16 above, one tile ahead. It does not start while hurt or in states 26 or 17.
			if ((playerState == 0 || playerState == 1 || playerState == 14 || playerState == 7 || playerState == 6) && tileAt((byte) 0, (byte) (16)) < 480 || (playerState == 21 && tileAt((byte) ((facing == 0 ? 8 : -8)), (byte) (-16)) < 480)) if (playerState != 26 && !hurt && playerState != 17) {
				fallDistance = 3;
				counter = 0;
				playerState = 2;
				frameCounter2 = 0;
			}
			// Tiles 468 to 479 one cell ahead, at 8 or 16 above or 8 below, stop forward motion.
			// In states 4, 5 and 20 this becomes a fall instead.
			if (playerState != 21 && playerState != 22 && playerState != 23 && playerState != 18 && playerState != 17 && playerState != 24 && playerState != 26 && (((tileAt((byte) (facing == 0 ? 8 : -8), (byte) (-8)) >= 468 && tileAt((byte) (facing == 0 ? 8 : -8), (byte) (-8)) < 480) || (tileAt((byte) (facing == 0 ? 8 : -8), (byte) (-16)) >= 468 && tileAt((byte) (facing == 0 ? 8 : -8), (byte) (-16)) < 480)) && playerState != 14 && playerState != 7 || (tileAt((byte) (facing == 0 ? 8 : -8), (byte) (8)) >= 468 && tileAt((byte) (facing == 0 ? 8 : -8), (byte) (8)) < 480))) if (!hurt && playerState != 17) {
				if (playerState != 4 && playerState != 5 && playerState != 20) {
					if (playerState == 7 || playerState == 14) {
						frameCounter2 = 0;
						playerState = 14;
					} else if (playerState != 3 && playerState != 24 && playerState != 18 && playerState != 17) {
						if (tileAt((byte) 0, (byte) (16)) >= 480) playerState = 0;
					}
				} else {
					fallDistance = 3;
					fallSpeed = 0;
					counter = 0;
					playerState = 2;
				}
				frameCounter2 = 1;
				keyHeld = 0;
			}
			switch (playerState) {
			case 0: // idle
				// This form loops the animation back to 0; the form in case 2 holds on the last
				// frame instead.
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
				// Rests the player on the tile 16 below. World y 100 gives row 12, which is 96,
				// minus 14 = 82.
				tileIndex = (short) ((cameraY2 + playerY + 16) / 8 * 128 + (cameraX2 + playerX) / 8);
				playerY = (short) (tileIndex / 128 * 8 - cameraY2 - 14);
				break;

			case 1: // run
				if ((lastKey == -3) || (lastKey == 52)) {
					// Returning here skips the spriteFrame and scrollTo updates for this frame.
					if (debugFlag) return;
					if (facing != 4) {
						facing = 4;
						fallDistance = 1;
					} else if (tileAt((byte) -8, (byte) 18) >= 480) {
						frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
						// Holding the key through a full cycle switches to state 6, which moves
						// speed*3/2 per frame. Releasing drops to idle on an even frame.
						if ((keyHeld == 1) && frameCounter2 == 0) playerState = 6;
						else
							if ((keyHeld == 0) && (frameCounter2 % 2) == 0) playerState = 0;
						playerX -= speed;
					} else {
						playerState = 0;
						frameCounter2 = 0;
					}
				} else
					if ((lastKey == -4) || (lastKey == 54)) {
						if (debugFlag) return;
						if (facing != 0) {
							facing = 0;
							fallDistance = 2;
						} else if (tileAt((byte) 8, (byte) 18) >= 480) {
							frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
							if ((keyHeld == 1) && frameCounter2 == 0) playerState = 6;
							else
								if ((keyHeld == 0) && (frameCounter2 % 2) == 0) playerState = 0;
							playerX += speed;
						} else {
							playerState = 0;
							frameCounter2 = 0;
						}
					}
				break;

			case 2: // falling
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				break;

			case 3: // climbing
				try {
					Thread.sleep(50L);
				}
				catch (final Exception e) {
				}
				if (((lastKey == -1) || (lastKey == 50)) && keyHeld == 1) {
					if (tileAt((byte) 0, (byte) 0) == 504 && tileAt((byte) 0, (byte) -18) != 81) {
						// With speed 4 this is -12, inside the byte range tileAt takes.
						int s = -speed * 3;
						if (tileAt((byte) 0, (byte) s) == 504) {
							frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
							playerY -= speed;
						} else
							keyHeld = 0;
					}
					// Frame 3 shows facing 0 and the other frames facing 4, mirroring the sprite
					// as the climb animates.
					facing = (frameCounter2 == 3 ? (byte) 0 : (byte) 4);
				} else
					if (((lastKey == -2) || (lastKey == 56)) && keyHeld == 1) {
						byte s = (byte) (speed * 3);
						if (tileAt((byte) 0, (byte) s) == 504) {
							if (keyHeld == 1) {
								frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
								playerY += speed;
							}
						} else {
							// At the bottom, with no 504 tile below: shift 8 and start falling.
							playerX += 8;
							fallDistance = 3;
							fallSpeed = 0;
							counter = 0;
							playerState = 2;
							frameCounter2 = 0;
						}
						facing = (frameCounter2 == 3 ? (byte) 0 : (byte) 4);
					} else if (((lastKey == -3) || (lastKey == 52) || (lastKey == -4) || (lastKey == 54)) && keyHeld == 1) {
						playerState = 20;
						if ((lastKey == -3) || (lastKey == 52)) facing = 4;
						else
							facing = 0;
						playerX += (facing == 0 ? 8 : -8);
						frameCounter2 = 0;
					}
				break;

			case 4:
				if (debugFlag) return;
				hurt = false;
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				// Rises speed/2 for the first half of the frames and sinks after. With 8 frames
				// and speed 4, frames 0 to 3 go up 2 and frames 4 to 7 go down 2.
				playerY += frameCounter2 < (menuIconData[playerState].length / 2) ? (-speed / 2) : (speed / 2);
				playerX += (facing == 0 ? speed : -speed);
				if (tileAt((byte) 0, (byte) (16)) >= 480 && tileAt((byte) 0, (byte) (16)) < 504) {
					if (facing == 4 && cameraX2 < (screenWidth * 2 / 3))
						fallDistance = 1;
					else
						if (facing == 0 && cameraX2 > screenWidth / 3) fallDistance = 2;
					// Two cells above under 468 allow state 19; otherwise state 14, with the
					// camera nudged 4 up and 8 forward.
					if (tileAt((byte) 0, (byte) (-8)) < 468 && tileAt((byte) 0, (byte) (-16)) < 468) {
						playerState = 19;
						keyHeld = 0;
					} else {
						frameCounter2 = 0;
						playerState = 14;
						cameraY2 -= 4;
						cameraX2 += (facing == 0 ? 8 : -8);
					}
					frameCounter2 = 0;
				} else if (tileAt((byte) 0, (byte) 0) == 505 || tileAt((byte) 0, (byte) (8)) == 505 || tileAt((byte) 0, (byte) (-8)) == 505 || tileAt((byte) 0, (byte) 0) == 509 || tileAt((byte) 0, (byte) (8)) == 509 || tileAt((byte) 0, (byte) (-8)) == 509) {
					frameCounter2 = 0;
					playerState = 24;
					tileIndex = 0;
					try {
						tileIndex = (short) ((cameraY2 + playerY) / 8 * 128 + (cameraX2 + playerX) / 8);
					}
					catch (final Exception e) {
					}
					playerX = (short) (tileIndex % 128 * 8 - cameraX2);
					playerY = (short) ((playerY + cameraY2) / 16 * 16 - cameraY2 - 4);
					playerY += 16;
					playerX += (facing == 0 ? 8 : 0);
					keyHeld = 0;
				} else if ((tileAt((byte) (facing == 0 ? 8 : -8), (byte) (16)) >= 480 && tileAt((byte) (facing == 0 ? 8 : -8), (byte) (16)) < 504)) {
					if (tileAt((byte) 0, (byte) (-8)) < 468 && tileAt((byte) 0, (byte) (-16)) < 468) {
						playerState = 19;
						keyHeld = 0;
					} else {
						cameraY2 -= 4;
						cameraX2 += (facing == 0 ? 8 : -8);
						frameCounter2 = 0;
						playerState = 14;
					}
					frameCounter2 = 0;
					playerX += (facing == 0 ? 8 : -8);
				} else if (frameCounter2 == (menuIconData[playerState].length - 1)) {
					fallDistance = 3;
					fallSpeed = 0;
					counter = 0;
					playerState = 2;
					keyHeld = 0;
					frameCounter2 = 0;
				} else
					snapToTile();
				break;

			case 5:
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				// Same arc as case 4, at a full speed per frame.
				if (frameCounter2 <= (menuIconData[playerState].length / 2)) playerY -= speed;
				else
					playerY += speed;
				// Frame 4 swaps to pose 1 or 6 with an 8-unit shift; other frames restore the base
				// direction.
				if (frameCounter2 == 4 && jumpCount == 0) {
					facing = 1;
					playerX += 8;
				} else if (frameCounter2 == 4 && jumpCount == 4) {
					facing = 6;
					playerX -= 8;
				} else
					facing = jumpCount;
				playerX += (facing == 0 ? speed : -speed);
				if (tileAt((byte) 0, (byte) (16)) >= 480 && (tileAt((byte) 0, (byte) 16) != 505 && tileAt((byte) 0, (byte) 0) != 505 && tileAt((byte) 0, (byte) (8)) != 505 && tileAt((byte) 0, (byte) (-8)) != 505 && tileAt((byte) 0, (byte) 16) != 509 && tileAt((byte) 0, (byte) 0) != 509 && tileAt((byte) 0, (byte) (8)) != 509 && tileAt((byte) 0, (byte) (-8)) != 509)) {
					if (facing == 4 && cameraX2 < (screenWidth * 2 / 3))
						fallDistance = 1;
					else
						if (facing == 0 && cameraX2 > screenWidth / 3) fallDistance = 2;
					// Ten or more airborne frames cost 10 energy.
					if (counter >= 10) {
						energy -= 10;
						playerState = 29;
					} else
						playerState = 19;
					keyHeld = 0;
					frameCounter2 = 0;
				} else {
					snapToTile();
					counter++;
				}
				break;

			case 6:
				if ((lastKey == -3) || (lastKey == 52)) {
					if (debugFlag) return;
					if (facing != 4) {
						facing = 4;
						fallDistance = 1;
					} else if (tileAt((byte) -8, (byte) 18) >= 480) {
						frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
						if ((keyHeld == 0) && ((frameCounter2 == 0) || (frameCounter2 == (menuIconData[playerState].length - 1)))) playerState = 0;
						playerX -= (speed * 3 / 2);
					} else {
						playerX -= 8;
						fallDistance = 3;
						fallSpeed = 0;
						counter = 0;
						playerState = 2;
						frameCounter2 = 0;
					}
				} else
					if ((lastKey == -4) || (lastKey == 54)) {
						if (facing != 0) {
							facing = 0;
							fallDistance = 2;
						} else if (tileAt((byte) 8, (byte) 18) >= 480) {
							frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
							if ((keyHeld == 0) && ((frameCounter2 == 0) || (frameCounter2 == (menuIconData[playerState].length - 1)))) playerState = 0;
							playerX += (speed * 3 / 2);
						} else {
							playerX += 8;
							fallDistance = 3;
							fallSpeed = 0;
							counter = 0;
							playerState = 2;
							frameCounter2 = 0;
						}
					} else if ((lastKey == -1) || (lastKey == 50)) {
						counter = 0;
						playerState = 5;
						jumpCount = facing;
						frameCounter2 = 0;
					}
				break;

			case 7:
				if ((lastKey == -3) || (lastKey == 52)) {
					if (facing != 4) {
						facing = 4;
						fallDistance = 1;
					} else if (tileAt((byte) -8, (byte) 18) >= 480) {
						frameCounter2 = (frameCounter2 < (menuIconData[playerState].length) ? ++frameCounter2 : (short) 0);
						if ((keyHeld == 0) && ((frameCounter2 == 0) || (frameCounter2 == (menuIconData[playerState].length)))) {
							frameCounter2 = 0;
							playerState = 14;
						} else
							playerX -= speed;
					} else {
						playerX -= 8;
						fallDistance = 3;
						fallSpeed = 0;
						counter = 0;
						playerState = 2;
						frameCounter2 = 0;
					}
				} else
					if ((lastKey == -4) || (lastKey == 54)) {
						if (facing != 0) {
							facing = 0;
							fallDistance = 2;
						} else if (tileAt((byte) 8, (byte) 18) >= 480) {
							frameCounter2 = (frameCounter2 < (menuIconData[playerState].length) ? ++frameCounter2 : (short) 0);
							if ((keyHeld == 0) && ((frameCounter2 == 0) || (frameCounter2 == (menuIconData[playerState].length)))) {
								frameCounter2 = 0;
								playerState = 14;
							}
							playerX += speed;
						} else {
							playerX += 8;
							fallDistance = 3;
							fallSpeed = 0;
							counter = 0;
							playerState = 2;
							frameCounter2 = 0;
						}
					}
				break;

			case 9:
				if (((lastKey == -3) || (lastKey == -4) || (lastKey == 52) || (lastKey == 54)) && keyHeld == 1) {
					frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
				}
				break;

			case 10:
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
				// Releasing the key on frame 4, 5, 10, 11 or the last frame returns to idle.
				// blinkTimer cycles 0, 1, 2.
				if ((frameCounter2 == (menuIconData[playerState].length - 1) && keyHeld == 0) || ((frameCounter2 == 4 || frameCounter2 == (4 + 1)) && keyHeld == 0) || ((frameCounter2 == 10 || frameCounter2 == (10 + 1)) && keyHeld == 0)) {
					playerState = 0;
					keyHeld = 0;
					frameCounter2 = 0;
					blinkTimer = (blinkTimer < (2) ? ++blinkTimer : (byte) 0);
				}
				break;

			case 11: // shoot, using ammo[0]
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				// The projectile spawns on the second-to-last frame, 11 units ahead and 2 above.
				// An empty weapon calls updateBonusState.
				if (frameCounter2 == (menuIconData[playerState].length - 2)) {
					cellSize2 = (short) (facing == 0 ? 11 : -11);
					effectY = (short) (playerY + cameraY2 - 2);
					effectType = 52;
					effectDir = facing;
					ammo[0]--;
					if (ammo[0] <= 0) updateBonusState();
					animStep = 1;
				}
				if ((frameCounter2 == (menuIconData[playerState].length - 1)) && keyHeld == 0) {
					playerState = 0;
					keyHeld = 0;
					frameCounter2 = 0;
				}
				break;

			case 12: // shoot, using ammo[1]
				try {
					frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
					if (frameCounter2 == (menuIconData[playerState].length - 2)) {
						cellSize2 = (short) (facing == 0 ? 5 : -5);
						effectY = (short) (playerY + cameraY2 - 3);
						effectType = 51;
						effectDir = facing;
						ammo[1]--;
						if (ammo[1] <= 0) updateBonusState();
						animStep = 1;
						// This break leaves the switch, so the return-to-idle check waits for a
						// later frame.
						break;
					}
					if ((frameCounter2 == (menuIconData[playerState].length - 1)) && keyHeld == 0) {
						playerState = 0;
						keyHeld = 0;
						frameCounter2 = 0;
					}
				}
				catch (final Exception e1) {
				}
				break;

			case 13:
				spriteFrame = (short) menuIconData[playerState][(frameCounter2)];
				if (frameCounter2 < (menuIconData[playerState].length - 1)) frameCounter2++;
				else {
					frameCounter2 = 0;
					playerState = 0;
				}
				break;
			case 14:
				frameCounter2 = 0;
				if (((lastKey == -2) || (lastKey == 56)) && keyHeld == 1) {
					// For i of 0 and 1, the edge tile 18 below at offset 0 or ±8 must match. The
					// column one cell further out must also stay under 468 at 18, 26, 34 and 42
					// below.
					for (byte i = 0; i < 2; i++)
						if (((tileAt((byte) (i * 8), (byte) 18) == 484) || (tileAt((byte) (i * 8), (byte) 18) == 495) || (tileAt((byte) (i * 8), (byte) 18) == 493)) && tileAt((byte) ((i + 1) * 8), (byte) 26) < 468 && tileAt((byte) ((i + 1) * 8), (byte) 34) < 468 && tileAt((byte) ((i + 1) * 8), (byte) 42) < 468 && tileAt((byte) ((i + 1) * 8), (byte) 18) < 468) {
							if (facing == 0) facing = 4;
							short temp = 0;
							try {
								temp = (short) ((cameraY2 + playerY + 18) / 8 * 128 + (cameraX2 + playerX + i * 8) / 8);
							}
							catch (final Exception e) {
							}
							playerX = (short) (temp % 128 * 8 - cameraX2);
							// Places the player 12 above the edge tile's row.
							playerY = (short) (temp / 128 * 8 - cameraY2 - 12);
							playerX += (facing == 0 ? 8 : 0);
							playerState = 26;
							frameCounter2 = 0;
							break;
						} else if (((tileAt((byte) (-i * 8), (byte) 18) == 482) || (tileAt((byte) (-i * 8), (byte) 18) == 487) || (tileAt((byte) (-i * 8), (byte) 18) == 501) || (tileAt((byte) (-i * 8), (byte) 18) == 499)) && tileAt((byte) (-(i + 1) * 8), (byte) 26) < 468 && tileAt((byte) (-(i + 1) * 8), (byte) 34) < 468 && tileAt((byte) (-(i + 1) * 8), (byte) 42) < 468 && tileAt((byte) (-(i + 1) * 8), (byte) 18) < 468) {
							if (facing == 4) facing = 0;
							short temp = 0;
							try {
								temp = (short) ((cameraY2 + playerY + 18) / 8 * 128 + (cameraX2 + playerX - i * 8) / 8);
							}
							catch (final Exception e) {
							}
							playerX = (short) (temp % 128 * 8 - cameraX2);
							playerY = (short) (temp / 128 * 8 - cameraY2 - 12);
							playerX += (facing == 0 ? 8 : 0);
							playerState = 26;
							frameCounter2 = 0;
							break;
						}
				}
				break;

			case 17:
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				if (frameCounter2 == 0) {
					// Frame 0 lifts by speed, plus speed more for each of the tiles 12 and 16
					// below that exceed 480. That is up to 12 with speed 4.
					if (tileAt((byte) 0, (byte) 12) > 480) playerY -= speed;
					if (tileAt((byte) 0, (byte) 16) > 480) playerY -= speed;
					playerY -= speed;
				} else
					if (frameCounter2 == (menuIconData[playerState].length - 1)) {
						fallDistance = 3;
						fallSpeed = 0;
						counter = 0;
						playerState = 2;
						frameCounter2 = 0;
					}
				playerY += (frameCounter2 < 3 ? -speed / 4 : speed / 4);
				// bonusCount 4 moves 4 left per frame; any other value moves 4 right.
				playerX += (bonusCount == 4 ? -4 : 4);
				snapToTile();
				if (tileAt((byte) 0, (byte) 18) > 480) {
					if (tileAt((byte) 0, (byte) 0) == 505 || tileAt((byte) 0, (byte) 0) == 509 || tileAt((byte) 0, (byte) 8) == 505 || tileAt((byte) 0, (byte) (-8)) == 505) {
						playerX += (bonusCount == 4 ? -8 : 8);
						fallDistance = 3;
						fallSpeed = 0;
						counter = 0;
						frameCounter2 = 0;
						playerState = 2;
					} else {
						playerState = 19;
						frameCounter2 = 0;
					}
				} else if ((tileAt((byte) (facing == 0 ? -8 : 8), (byte) (0)) > 468 && tileAt((byte) (facing == 0 ? -8 : 8), (byte) (0)) < 504)) {
					playerState = 19;
					frameCounter2 = 0;
				} else
					if (frameCounter2 == (menuIconData[playerState].length)) {
						fallDistance = 3;
						fallSpeed = 0;
						counter = 0;
						frameCounter2 = 0;
						playerState = 2;
					}
				break;
			case 18: // water
				loadText(3);
				// Energy and coins are zeroed on every frame of this state. On the second-to-last
				// frame screenState becomes 2.
				energy = 0;
				coins = 0;
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				if (frameCounter2 == (menuIconData[playerState].length - 2)) {
					sound = null;
					screenState = 2;
					keyHeld = 0;
				}
				break;

			case 19:
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				if (frameCounter2 == (menuIconData[playerState].length - 1)) {
					for (byte i = 0; i < 5; i++)
						if (tileAt((byte) (i * 2), (byte) 0) > 468 && tileAt((byte) (i * 2), (byte) 0) != 505 && tileAt((byte) (i * 2), (byte) 0) != 509 && tileAt((byte) (i * 2), (byte) 0) != 506) playerX -= ((i * 2) - 4);
						else
							if (tileAt((byte) (-i * 2), (byte) 0) > 468 && tileAt((byte) (-i * 2), (byte) 0) != 505 && tileAt((byte) (-i * 2), (byte) 0) != 509 && tileAt((byte) (-i * 2), (byte) 0) != 506) playerX += ((i * 2) - 4);
					playerState = 0;
					keyHeld = 0;
					frameCounter2 = 0;
				}
				break;

			case 20:
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				playerY += (speed / 2);
				playerX += (facing == 0 ? speed : -speed);
				snapToTile();
				if (frameCounter2 == (menuIconData[playerState].length - 1) && playerState != 21) {
					fallDistance = 3;
					fallSpeed = 0;
					counter = 0;
					playerState = 2;
					frameCounter2 = 0;
				}
				break;

			case 21:
				if ((tileAt((byte) 0, (byte) 16) == 508 || tileAt((byte) 0, (byte) 16) == 507 || tileAt((byte) 0, (byte) 8) == 508 || tileAt((byte) 0, (byte) 8) == 507) && playerState != 18) {
					fallDistance = 0;
					playerState = 18;
					frameCounter2 = 0;
					return;
				}
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				if (((lastKey == -1) || (lastKey == 50)) && keyHeld == 1) {
					playerState = 22;
					// Set to -1 so the first increment in case 22 yields frame 0.
					frameCounter2 = -1;
					keyHeld = 0;
					break;
				} else
					if (((lastKey == -2) || (lastKey == 56)) && keyHeld == 1 && frameCounter2 >= (menuIconData[playerState].length - 1)) {
						if (tileAt((byte) 0, (byte) 16) >= 480) {
							cameraY2 -= 2;
							fallDistance = 0;
							playerState = 19;
							keyHeld = 0;
							frameCounter2 = 0;
						} else
							if (tileAt((byte) 0, (byte) 18) >= 480) {
								cameraY2 -= 4;
								fallDistance = 0;
								playerState = 19;
								keyHeld = 0;
								frameCounter2 = 0;
							} else
								if (tileAt((byte) 0, (byte) 20) >= 480) {
									cameraY2 -= 6;
									fallDistance = 0;
									playerState = 19;
									keyHeld = 0;
									frameCounter2 = 0;
								} else {
									fallDistance = 3;
									fallSpeed = 0;
									playerState = 2;
									counter = 0;
									frameCounter2 = 0;
								}
						break;
					}
				break;

			case 22:
				try {
					Thread.sleep(20L);
				}
				catch (final Exception e) {
				}
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				if (frameCounter2 < 2) {
					// Over frames 0 to 2 the move totals 32 up and 16 forward: -12, then -8 with
					// +8, then -12 with +8.
					playerY -= 12;
					if (frameCounter2 == 1) {
						playerY += 4;
						playerX += (facing == 0 ? 8 : -8);
					}
				} else
					if (frameCounter2 == 2) {
						playerX += (facing == 0 ? 8 : -8);
						playerY -= 12;
					}
				if (frameCounter2 == (menuIconData[playerState].length - 1)) {
					if (tileAt((byte) 0, (byte) (-8)) < 468 && tileAt((byte) 0, (byte) (-16)) < 468 && tileAt((byte) 0, (byte) 0) < 468) playerState = 0;
					else {
						frameCounter2 = 0;
						playerState = 14;
					}
					frameCounter2 = 0;
					lastKey = 0;
					keyHeld = 0;
				}
				break;

			case 23:
				try {
					Thread.sleep(20L);
				}
				catch (final Exception e) {
				}
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				if (frameCounter2 == (menuIconData[playerState].length - 1)) {
					playerY -= 16;
					playerX += (facing == 0 ? 4 : -4);
					if (tileAt((byte) 0, (byte) (-8)) < 468 && tileAt((byte) 0, (byte) (-16)) < 468) playerState = 0;
					else {
						frameCounter2 = 0;
						playerState = 14;
					}
					frameCounter2 = 0;
					lastKey = 0;
					keyHeld = 0;
				}
				break;

			case 24:
				try {
					// The 100 ms sleep slows the whole loop while in this state. Cases 22, 23, 27
					// and 28 sleep 20 ms.
					Thread.sleep(100L);
				}
				catch (final Exception e) {
				}
				if (((lastKey == -1) || (lastKey == 50)) && keyHeld == 1) {
					// Tiles 453, 468 or 474 at 22 above stop the climb, though facing still
					// updates.
					if (tileAt((byte) 0, (byte) (-22)) == 453 || tileAt((byte) 0, (byte) (-22)) == 468 || tileAt((byte) 0, (byte) (-22)) == 474) {
					} else {
						frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
						playerY -= speed * 2;
					}
					facing = (frameCounter2 == 3 ? (byte) 0 : (byte) 4);
				} else
					if (((lastKey == -2) || (lastKey == 56)) && keyHeld == 1) {
						if (tileAt((byte) 0, (byte) (16)) >= 480 && tileAt((byte) 0, (byte) (16)) < 504) {
							playerState = 0;
							frameCounter2 = 0;
							keyHeld = 0;
						} else if (keyHeld == 1) {
							frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
							playerY += speed * 2;
						}
						facing = (frameCounter2 == 3 ? (byte) 0 : (byte) 4);
					} else if (((lastKey == -3) || (lastKey == 52) || (lastKey == -4) || (lastKey == 54)) && keyHeld == 1) {
						// actionCooldown is 1 only in chapter 4 with sprites[5][5] at 1, and is
						// reset otherwise.
						if (chapter == 4 && sprites[5][5] == 1) actionCooldown = 1;
						else
							actionCooldown = 0;
						playerState = 20;
						if ((lastKey == -3) || (lastKey == 52)) facing = 4;
						else
							facing = 0;
						if (facing == 4 && cameraX2 < screenWidth * 2 / 3) {
							fallDistance = 1;
						} else if (facing == 0 && cameraX2 > screenWidth / 3) {
							fallDistance = 2;
						}
						playerX += (facing == 0 ? 16 : -16);
						frameCounter2 = 0;
					}
				break;

			case 25:
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
				if (lastKey == 53) {
					playerState = 28;
					// hitCount 3 marks entry by the action key. Case 28 sets it to 1 if action is
					// pressed during the move. At the end, 1 or 2 goes to state 27 from frame 6,
					// and anything else returns to 25.
					hitCount = 3;
					jumpCount = facing;
					frameCounter2 = 0;
					break;
				} else
					if (((lastKey == -4 || lastKey == 54) && facing == 0) || ((lastKey == -3 || lastKey == 52) && facing == 4)) {
						playerState = 28;
						jumpCount = facing;
						frameCounter2 = 0;
						break;
					}
				if (frameCounter2 == (menuIconData[playerState].length - 1)) {
					fallDistance = 3;
					fallSpeed = 0;
					playerState = 2;
					counter = 0;
					frameCounter2 = 0;
					playerY += 8;
				}
				break;

			case 26:
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : frameCounter2);
				if (frameCounter2 == 1) {
					playerY += 12;
				} else
					if (frameCounter2 == 2) {
						playerX += facing == 0 ? -8 : 8;
						playerY += 18;
					}
				if ((frameCounter2 == (menuIconData[playerState].length - 1)) && playerState != 17 && playerState != 18) {
					if (facing == 4 && cameraX2 < (screenWidth * 2 / 3))
						fallDistance = 1;
					else
						if (facing == 0 && cameraX2 > screenWidth / 3) fallDistance = 2;
					playerState = 21;
					keyHeld = 0;
					// Enters state 21 at frame 3.
					frameCounter2 = 3;
				}
				break;

			case 27:
				try {
					Thread.sleep(20);
				}
				catch (final Exception e1) {
				}
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
				if (jumpCount == 0) {
					if (frameCounter2 == 1 || frameCounter2 == 3 || frameCounter2 == 7) facing = 3;
					else
						if (frameCounter2 == 8 || frameCounter2 == 9) facing = 2;
						else
							facing = 0;
				} else if (frameCounter2 == 1 || frameCounter2 == 3 || frameCounter2 == 7) facing = 7;
				else
					if (frameCounter2 == 8 || frameCounter2 == 9) facing = 5;
					else
						facing = 4;
				// States 27 and 28 move only the camera, and since world position is camera plus
				// player, this carries the player through the map frame by frame. Frames 1 to 8
				// match case 28 except frame 7 with jumpCount 4, where case 28 uses -7 and this
				// uses -2.
				if (frameCounter2 == 1) {cameraX2 += jumpCount == 0 ? 2 : -4;cameraY2 += jumpCount == 0 ? -2 : -4;} else if (frameCounter2 == 2) {cameraX2 += jumpCount == 0 ? 3 : -3;cameraY2 += -17;} else if (frameCounter2 == 3) {cameraX2 += jumpCount == 0 ? -2 : 2;cameraY2 += 16;} else if (frameCounter2 == 4) {cameraX2 += jumpCount == 0 ? -3 : 6;cameraY2 += 3;} else if (frameCounter2 == 5) {cameraX2 += jumpCount == 0 ? -8 : 6;cameraY2 += jumpCount == 0 ? -10 : -14;} else if (frameCounter2 == 6) {cameraX2 += jumpCount == 0 ? 8 : -6;cameraY2 += jumpCount == 0 ? 10 : 14;} else if (frameCounter2 == 7) {cameraX2 += jumpCount == 0 ? 3 : -2;cameraY2 += -3;} else if (frameCounter2 == 8) {cameraX2 += jumpCount == 0 ? 12 : -12;cameraY2 += -12;}
				if ((frameCounter2 == (menuIconData[playerState].length - 1))) {
					playerState = 20;
					hitCount = 0;
					frameCounter2 = 1;
					keyHeld = 0;
					lastKey = 0;
					fallDistance = 0;
					facing = jumpCount;
					// Steps 16 forward and 4 up after the move, then pans as usual.
					playerX += (facing == 0 ? 16 : -16);
					playerY -= 4;
					if (facing == 4 && cameraX2 < (screenWidth * 2 / 3))
						fallDistance = 1;
					else
						if (facing == 0 && cameraX2 > screenWidth / 3) fallDistance = 2;
				}
				break;
			case 28:
				try {
					Thread.sleep(20);
				}
				catch (final Exception e1) {
				}
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
				if (jumpCount == 0) {
					if (frameCounter2 == 1 || frameCounter2 == 3 || frameCounter2 == 7) facing = 3;
					else
						if (frameCounter2 == 8 || frameCounter2 == 9) facing = 2;
						else
							facing = 0;
				} else if (frameCounter2 == 1 || frameCounter2 == 3 || frameCounter2 == 7) facing = 7;
				else
					if (frameCounter2 == 8 || frameCounter2 == 9) facing = 5;
					else
						facing = 4;
				if (frameCounter2 == 1) {cameraX2 += jumpCount == 0 ? 2 : -4;cameraY2 += jumpCount == 0 ? -2 : -4;} else if (frameCounter2 == 2) {cameraX2 += jumpCount == 0 ? 3 : -3;cameraY2 += -17;} else if (frameCounter2 == 3) {cameraX2 += jumpCount == 0 ? -2 : 2;cameraY2 += 16;} else if (frameCounter2 == 4) {cameraX2 += jumpCount == 0 ? -3 : 6;cameraY2 += 3;} else if (frameCounter2 == 5) {cameraX2 += jumpCount == 0 ? -8 : 6;cameraY2 += jumpCount == 0 ? -10 : -14;} else if (frameCounter2 == 6) {cameraX2 += jumpCount == 0 ? 8 : -6;cameraY2 += jumpCount == 0 ? 10 : 14;} else if (frameCounter2 == 7) {cameraX2 += jumpCount == 0 ? 3 : -7;cameraY2 += -3;} else if (frameCounter2 == 8) {cameraX2 += jumpCount == 0 ? 12 : -12;cameraY2 += -12;} else if (frameCounter2 == 9) {cameraX2 += jumpCount == 0 ? -16 : 16;cameraY2 += 8;} else if (frameCounter2 == 10) {cameraX2 += jumpCount == 0 ? -6 : 6;cameraY2 += jumpCount == 0 ? -8 : -3;} else if (frameCounter2 == 11) {cameraX2 += jumpCount == 0 ? 5 : -2;cameraY2 += jumpCount == 0 ? 7 : 6;} else if (frameCounter2 == 12) {cameraX2 += jumpCount == 0 ? 2 : -2;cameraY2 += jumpCount == 0 ? 8 : 6;}
				if (lastKey == 53) hitCount = 1;
				if ((frameCounter2 == (menuIconData[playerState].length - 1))) {
					if (hitCount == 1) {
						playerState = 27;
						frameCounter2 = 6;
						cameraX2 += jumpCount == 0 ? 2 : -2;
						cameraY2 += jumpCount == 0 ? -2 : 0;
						break;
					} else
						if (hitCount == 2) {
							playerState = 27;
							frameCounter2 = 6;
							cameraX2 += jumpCount == 0 ? 2 : -2;
							cameraY2 += jumpCount == 0 ? -2 : 0;
							break;
						}
					playerState = 25;
					hitCount = 0;
					frameCounter2 = 0;
					keyHeld = 0;
					lastKey = 0;
					fallDistance = 0;
					facing = jumpCount;
				}
				break;
			case 29:
				frameCounter2 = (frameCounter2 < (menuIconData[playerState].length - 1) ? ++frameCounter2 : (short) 0);
				if (frameCounter2 == (menuIconData[playerState].length - 1)) {
					for (byte i = 0; i < 5; i++)
						if (tileAt((byte) (i * 2), (byte) 0) > 468 && tileAt((byte) (i * 2), (byte) 0) != 505 && tileAt((byte) (i * 2), (byte) 0) != 509) playerX -= ((i * 2) - 4);
						else
							if (tileAt((byte) (-i * 2), (byte) 0) > 468 && tileAt((byte) (-i * 2), (byte) 0) != 505 && tileAt((byte) (-i * 2), (byte) 0) != 509) playerX += ((i * 2) - 4);
					playerState = 0;
					keyHeld = 0;
					frameCounter2 = 0;
				}
				break;

			default:
				break;
			}
			// Runs after the state switch so the sprite matches the final state and frame. A frame
			// index outside the table throws and skips scrollTo.
			spriteFrame = (short) menuIconData[playerState][(frameCounter2)];
			scrollTo(playerX, playerY);
		}
		catch (final Exception e) {

		}

	}

	// Tile id at the player's position plus the given offset, with the flag bit masked off.
	public short tileAt(final byte offsetX, final byte offsetY) {
		// Coordinates are world positions (player offset plus camera), 8 units per tile. An offset
		// that leaves the map throws ArrayIndexOutOfBoundsException, and update relies on its
		// catch blocks for that. Java division truncates toward zero, so world -1 to -7 still maps
		// to tile 0.
		return (short) ((tileMap[((playerY + offsetY + cameraY2) / 8) * mapWidth + ((playerX + offsetX + cameraX2) / 8)]) & (0x7fff));
	}

	// Switches to the next weapon that still has ammo.
	public void updateBonusState() {
		// From 0: goes to 1 if ammo[0] remains, else to 2 if ammo[1] remains, else stays 0. From
		// 1: goes to 2 if ammo[1] remains, else 0. From 2: always goes to 0 without checking
		// ammo[0].
		if (activeCounter == 0) {
			if (ammo[0] > 0) activeCounter = 1;
			else if (ammo[1] > 0) activeCounter = 2;
		} else if (activeCounter == 1) activeCounter = ammo[1] > 0 ? (byte) 2 : 0;
		else
			activeCounter = 0;
	}
}
