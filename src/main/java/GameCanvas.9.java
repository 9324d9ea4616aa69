/*
 * Draws one frame of a tile-based world onto an MIDP canvas, viewed through a pixel camera
 * (cameraX2/cameraY) that every draw also shifts by offsetX/offsetY. paintWorld scans the visible
 * map row by row. For each cell it draws the ground tile from mapTiles, then the mapData object
 * two rows behind the current row, then traps, enemies, sprite lists, monsters and the player on
 * that object row, and finally a second set of mapData objects four rows behind. Anything drawn
 * for a lower row therefore overlaps what was drawn for rows above it. drawTile and drawLandmarks
 * help with objects and labelled map points, and HUD counters plus an enemy health bar are painted
 * last; when actionTimer is 1 a full-screen effect scene is drawn instead of the world.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
	public boolean paused;
	public byte[] buffer2;
	public SaveStore menu;
	public static Graphics graphics;
	public Image backImage;
	public static int screenHeight;
	public static int screenWidth;
	public short mode2;
	public byte stage;
	public int cameraX2;
	public int cameraY;
	public FrameData gameData;
	public byte enemyCount;
	public byte enemyCount2;
	public String message2;
	public byte[][] mapTiles;
	public byte[][] mapData;
	public byte[] flags2;
	public byte[][] animData;
	public short[] spriteX;
	public short[] spriteY;
	public Image[] sprites;
	public Image[] frameImages;
	public Image[] buttonImages;
	public Image[] iconImages;
	public Image[] barImages;
	public Image[] effectImages2;
	public Image[] hudImages2;
	public MovingSprite[] actors;
	public MovingSprite[] actors2;
	public byte[][] floorTiles;
	public int frameCounter;
	public int activeEnemyIndex;
	public int attackActive2;
	public int alertFlag;
	public GameState[] monsters;
	public int actionTimer;
	public int actionType;
	public int attackFlag;
	public int barRadius;
	public int barStartFrame;
	public Trap[] traps;
	public int screenId;
	public int pageIndex;
	public int bestTime;
	public String[] dialogLines;
	public boolean drawEnabled;
	public int bonusType;
	public int[] digits;
	public int playerX;
	public int playerY;
	public int cursorX;
	public int cursorY;
	public int cellWidth;
	public int cellHeight;
	public int attackFlag2;
	public int chapter;
	public short levelId;
	public short subStage;
	public byte eventId;
	public byte playerIndex;
	public Enemy[] actors3;
	public Bullet[] bullets;
	public int offsetX;
	public int offsetY;

	/**
	 * Every position is computed as (tile - camera tile) * 16 - camera pixel remainder. For
	 * example, cameraX2 = 40 and column x = 3 give (3 - 2) * 16 - 8 = 8 before offsetX is added.
	 */
	public final void paintWorld() {
		int drawX = 0;
		int drawY = 0;
		int sceneIndex = 0;
		// When drawEnabled is false the camera is not moved, so the frame reuses the previous
		// camera position.
		if (drawEnabled) {
			updateCamera();
		}
		int tileOffset = 0;
		// Only flags2[2] values 2 and 3 use the first tileset; any other value adds 128 to every
		// map byte before it indexes spriteX/spriteY.
		if (flags2[2] == 2 || flags2[2] == 3) {
			tileOffset = 0;
		} else {
			// для второго тайлсета индексы начинаются со 128
			tileOffset = 128;
		}
		// One past the last visible column: cameraX2 = 40 with screenWidth = 176 gives 2 + 11 + 2
		// = 15. Rows are counted from screenHeight minus 36 pixels.
		int centerX2 = (cameraX2 / 16 + (screenWidth / 16 + 2));
		int centerY = ((cameraY / 16) + ((screenHeight - 36) / 16 + 2));
		// Both limits are clamped to the map; the column limit uses the last row's length, so rows
		// are taken to be equally long.
		if (centerY > (mapTiles.length)) {
			centerY = mapTiles.length;
		}
		if (centerX2 > (mapTiles[mapTiles.length - 1].length)) {
			centerX2 = mapTiles[mapTiles.length - 1].length;
		}
		if (actionTimer == 0) {
			// Rows run four past centerY so the object passes, which read mapData two and four
			// rows behind y, still reach the bottom visible rows. The ground pass stops at
			// centerY.
			for (int y = (cameraY / 16); y < (centerY + 4); y++) {
				for (int x = (cameraX2 / 16); x < (centerX2); x++) {
					int temp = y;
					int temp2 = x;

					// An out-of-range index throws here and is swallowed, so cells beyond the map
					// edge are simply skipped.
					try {
						if ((y < centerY)) {
							// Tile 116 is drawn nudged 2 px left and 6 px up. Tile 0 gets a black
							// square only in the second tileset and nothing at all in the first.
							if ((mapTiles[y][x] + tileOffset == 0) || (mapTiles[y][x] + tileOffset == 116)) {
								if (mapTiles[y][x] + tileOffset == 116) {
									drawX = (x - (cameraX2 / 16)) * 16
											- (cameraX2 % 16) + offsetX -2;
									drawY = (y - (cameraY / 16)) * 16
											- (cameraY % 16) + offsetY -6;
									drawImage(sprites[spriteX[mapTiles[y][x]
											+ tileOffset]], drawX, drawY);
								} else if (tileOffset == 128) {
									// если второй тайл то отрисовываем черный примоугольник
									fillRectColor((x - (cameraX2 / 16)) * 16
											- (cameraX2 % 16)- offsetX, (y - (cameraY / 16))
											* 16 - (cameraY % 16)- offsetY, 16, 16, 0);
								}
							} else {
								drawX = (x - (cameraX2 / 16)) * 16
										- (cameraX2 % 16)+ offsetX;
								drawY = (y - (cameraY / 16)) * 16
										- (cameraY % 16)+ offsetY;
								drawImage(sprites[spriteX[mapTiles[y][x]
										+ tileOffset]], drawX, drawY);
							}
						}
					} catch (Exception e) {
					}
					// This object pass draws mapData row y - 2, and only while that row lies
					// inside the visible band.
					if ((y >= (cameraY / 16 + (2)) && y < (centerY + (2)))
							&& (y >=  (2))) {
						try {
							if (tileOffset == 128) {
								if ((mapData[y - (2)][x]
										+ tileOffset != 0)
										&& ((mapData[y - (2)][x]
												+ tileOffset < 46)
												|| (mapData[y - (2)][x]
														+ tileOffset > 99)
												|| (mapData[y - (2)][x]
														+ tileOffset == 72)
												|| (mapData[y - (2)][x]
														+ tileOffset == 73))) {
									drawTile(
											mapData[(y - (2))][x]
													+ tileOffset, temp2 * 16
													- ((cameraX2 / 16) * 16)
													- (cameraX2 % 16),
											(temp - (2) - (cameraY / 16))
													* 16 - (cameraY % 16), 0);
								}
							} else {
								if ((mapData[y - (2)][x]
										+ tileOffset != 0)
										&& ((mapData[y - (2)][x]
												+ tileOffset < 14)
												|| (mapData[y - (2)][x]
														+ tileOffset >= 30)
												|| (mapData[y - (2)][x]
														+ tileOffset >= 22 && mapData[y
														- (2)][x]
														+ tileOffset <= 24))) {
									// Images larger than 16x16 are anchored at their bottom-right
									// to the cell. A 24x32 image gives extraW 8 and extraH 16, so
									// it is drawn 8 px left and 16 px up.
									int extraH = frameImages[spriteY[mapData[y
											- (2)][x]
											+ tileOffset]].getHeight()
											- 16;
									int extraW = frameImages[spriteY[mapData[y
											- (2)][x]
											+ tileOffset]].getWidth()
											- 16;
									drawImage(frameImages[spriteY[mapData[y
											- (2)][x]
											+ tileOffset]],
											temp2 * 16 - ((cameraX2 / 16) * 16)
													- extraW - (cameraX2 % 16) + offsetX,
											(temp - (2) - (cameraY / 16))
													* 16 - extraH
													- (cameraY % 16) + offsetY);

								}
							}
						} catch (Exception e) {
						}
						// Ten trap slots are always scanned, so traps needs at least ten non-null
						// entries.
						for (int i = 0; i < 10; i++) {
							if (traps[i].active == 1
									&& traps[i].tileX == x
									&& (traps[i].tileY == y
											- ( 2))) {
								drawProjectile(i);
							}

						}
						try {
							if (chapter == 1 || chapter == 3) {
								// отрисовка монстров
								for (int i = 0; i < enemyCount; i++) {
									if (((screenId == 3 && (actors3[i].kind == 5))
											|| (screenId != 3))
											&& actors3[i].active == 1
											&& actors3[i].layer < 5)
									{
										if ((actors3[i].tileX == x)
												&& (actors3[i].tileY == (y - ( 2)))) {
											drawActor(i);
										}
									}
								}
							}
						}
						catch (Exception e) {
						}

						try {
							if (enemyCount2 > 0) {
								drawEntities(actors, y - ( 2), x, enemyCount2, 0);
							}
							if (screenId == 3 && actors2 != null) {
								drawEntities(actors2, y - ( 2),
										x, actors2.length, 1);
							}
						} catch (Exception e) {
						}

						// When a monster's pending is nonzero, each of its nine cells is drawn
						// where it lies. Otherwise only its single scrollX/scrollY cell is used.
						if (alertFlag == 1) {
							for (int i = 0; i < 3; i++) {
								if (monsters[i].phase == 1) {
									if (monsters[i].pending != 0) {
										for (int j = 0; j < 9; j++) {
											if (monsters[i].cells[j][0] == x
													&& (monsters[i].cells[j][1] == y
															- ( 2))) {
												drawMonster(
														monsters[i].cells[j][0],
														monsters[i].cells[j][1],
														i);
											}
										}
									} else {
										if (monsters[i].scrollX == x
												&& (monsters[i].scrollY == y
														- ( 2))) {
											drawMonster(monsters[i].scrollX,
													monsters[i].scrollY, i);
										}
									}
								}
							}
						}
						// The player is drawn on the cell at cursorX/cursorY. In the normal state
						// nothing is drawn when eventId is 3 and levelId is 42, and playerIndex
						// chooses between the two drawing methods.
						if (cursorX == x
								&& (cursorY == y - ( 2))) {
							if (attackFlag == 0) {								
								if (!(eventId == 3 && levelId == 42)) {
									if (playerIndex == 0) {
										drawPlayer();
									} else {
										drawPlayerSprite();
									}
								}
							} else {
								int frame = 0;

								// frame alternates 0/1 each tick and picks the sprite-sheet
								// column: 18 * frame, 27 * frame, and 104 + 13 * frame.
								if ((frameCounter % 2) == 0) {
									frame = 0;
								} else {
									frame = 1;
								}
								drawClippedImage(
										iconImages[10],
										(playerX) - cameraX2 + offsetX - 9,
										(playerY) - cameraY + offsetY - 28 -10,
										18,
										33,
										(18 * frame),
										0);
								drawClippedImage(
										iconImages[9],
										(playerX) - cameraX2 + offsetX - 13,
										(playerY) - cameraY + offsetY - 10 - 8,
										27,
										18,
										(27 * frame),
										0);
								drawClippedImage(
										iconImages[0],
										(playerX) - cameraX2 + offsetX - 6,
										(playerY) - cameraY + offsetY - 18
												- 8,
										13,
										12,
										(13 * frame) + 104,
										0);
								// полоска таймера
								int delta;
								// Below the player a black strip 2 * barRadius + 2 px wide is
								// drawn. The red fill grows 2 px per frame since barStartFrame, so
								// barRadius 10 with delta 4 gives 8 of 20 px. Once delta reaches
								// barRadius the full bar shows only on even frames.
								if((delta=frameCounter - barStartFrame)<0){
									delta = 10000-delta;
								}
								fillRectColor((playerX) - cameraX2 + offsetX - barRadius - 1, (playerY) - cameraY + offsetY + 1, barRadius*2+2, 3, 0);
								if(delta>=barRadius){

									if((frameCounter%2)==0)                     
										fillRectColor((playerX) - cameraX2 + offsetX - barRadius, (playerY) - cameraY + offsetY + 2, barRadius*2, 1, 0xFF0000);
								}else{
									fillRectColor((playerX) - cameraX2 + offsetX - barRadius, (playerY) - cameraY + offsetY + 2, delta*2, 1, 0xFF0000);
								}

							}
						}
					}

					// This pass lies outside any try block, so mapData must contain every row and
					// column the loop reaches here.
					if ((y >= (cameraY / 16 + (4)))
							&& (y >= 4)) {

							if (tileOffset == 128) {
								if (((mapData[(y - ( 4))][x]
										+ tileOffset >= 46) && (mapData[(y - ( 4))][x]
										+ tileOffset <= 99))
										|| (mapData[(y - ( 4))][x]
												+ tileOffset == 121)
										|| (mapData[(y - ( 4))][x]
												+ tileOffset == 122)) {

									drawTile(
											mapData[(y - ( 4))][x]
													+ tileOffset, x * 16
													- ((cameraX2 / 16) * 16)
													- (cameraX2 % 16), (y
													- ( 4) - (cameraY / 16))
													* 16 - (cameraY % 16), 1);

								}
							} else {
								if ((mapData[(y - ( 4))][x]
										+ tileOffset >= 14)
										&& (mapData[(y - ( 4))][x]
												+ tileOffset <= 21))
								{
									int extraH = frameImages[spriteY[mapData[(y - ( 4))][x]
											+ tileOffset]].getHeight() - 16;
									int extraW = frameImages[spriteY[mapData[(y - ( 4))][x]
											+ tileOffset]].getWidth() - 16;
									drawImage(
											frameImages[spriteY[mapData[(y - ( 4))][x]
													+ tileOffset]],
											x * 16
													- ((cameraX2 / 16) * 16)
													- extraW - (cameraX2 % 16) + offsetX,
											(y - ( 4) - (cameraY / 16))
													* 16 - extraH
													- (cameraY % 16) + offsetY);
								}
							}
					}
				}
			}
			// Enemies with layer 5 or more are drawn after the whole grid, on top of all scenery.
			if ((chapter == 1 || chapter == 3)) {
				for (int i = 0; i < enemyCount; i++) {
					if (((screenId == 3 && (actors3[i].kind == 5))
							|| (screenId != 3)) && actors3[i].active == 1
							&& actors3[i].layer >= 5) {
						drawActor(i);
					}
				}

				// barImages[0] is drawn above each active enemy whose alert is positive, except on
				// screenId 3.
				if (screenId != 3) {

					for (int i = 0; i < enemyCount; i++) {
						if (actors3[i].active == 1) {
							if(actors3[i].alert>0){
							drawImage(barImages[0], actors3[i].posX - cameraX2
									+ offsetX - 12, actors3[i].posY - cameraY
									+ offsetY - 26);
							}
						}
					}
				}

				if (bullets != null) {
					drawBullets();
				}
				// The same marker appears above the player when attackFlag2 is 1.
				if (attackFlag2 == 1 && screenId != 3) {
					drawImage(barImages[0], playerX - cameraX2
							+ offsetX - 12, playerY - cameraY
							+ offsetY - 26);
				}
			}
		}
		if (actionTimer == 1) {
			// Any actionType not listed keeps sceneIndex 0, the same scene as actionType 1.
			switch (actionType) {
			case 1:
				sceneIndex = 0;
				break;
			case 4:
				sceneIndex = 1;
				break;
			case 3:
				sceneIndex = 2;
				break;
			case 7:
				sceneIndex = 3;
				break;
			case 15:
				sceneIndex = 4;
				break;
			case 16:
				sceneIndex = 5;
				break;
			case 17:
			case 18:
				sceneIndex = 6;
				break;
			case 19:
				sceneIndex = 7;
				break;
			}

			fillRectColor(0, 0, screenWidth, screenHeight, 0);
			drawEffects(sceneIndex);
		}
		if (actionTimer == 0) {
			// The HUD box shows an icon picked by bonusType (0, 1, or 2 for any other value) and
			// the numbers cellWidth and cellHeight. digits[i] is drawn 5 px further left for each
			// i, so index 0 is the rightmost digit.
			if (playerIndex == 1 && (chapter == 1 || chapter == 3)
					&& gameData.entries[1].slots[0][0] != 0) {
				fillRectColor(0, 0, 43, 17, 0);
				drawRectColor(0, 0, 43, 17, 0xfff4b1);
				int iconIndex;
				if (bonusType == 0) {
					iconIndex = 0;
				} else if (bonusType == 1) {
					iconIndex = 1;
				} else {
					iconIndex = 2;
				}
				drawImage(iconImages[7 + iconIndex], 1, 2);
				int digitCount = splitDigits(digits, cellWidth);
				for (int i = 0; i < digitCount; i++) {
					drawClippedImage(barImages[2], (20 - i * 5), 3, 5, 7,
							digits[i] * 5, 0);
				}
				drawImage(iconImages[5], 25, 7);
				int digitCount2 = splitDigits(digits, cellHeight);
				for (int i = 0; i < digitCount2; i++) {
					drawClippedImage(barImages[2], (36 - i * 5), 8, 5, 7,
							digits[i] * 5, 0);
				}
			}
			if (attackActive2 == 1) {
				// The 20 px bar is scaled by hp / maxHp: hp 15 of 60 gives 5 px. maxHp must be
				// nonzero.
				int hpWidth = 20
						* actors3[activeEnemyIndex].hp
						/ actors3[activeEnemyIndex].maxHp;
				fillRectColor(screenWidth - 42, 5, 22, 4, 0);
				drawRectColor(screenWidth - 42, 5, 22, 4, 0xffffa6); 
				fillRectColor(screenWidth - 41, 6, hpWidth, 2, 0xff0000);
			}
			// Landmarks are painted after the HUD, so they overlap it.
			drawLandmarks();
		}
	}

	/**
	 * Labels fixed map points for the current subStage. Every entry whose tile falls inside the
	 * visible tile rectangle is drawn, and any exception skips the remaining landmarks.
	 */
	public final void drawLandmarks() {
		try {
			int left = cameraX2 / 16;
			int top = cameraY / 16;
			int right = left + ((screenWidth / 16) + 1);
			int bottom = top + (((screenHeight - 36) / 16) + 2);
			// каждая запись: x и y в тайлах, кадр подписи, флаг сдвига влево
			int[][] landmarks = null;
			switch (subStage) {
			case 1: {
				int[][] tempArr = { { 7, 4, 0, 1 }, { 8, 24, 4, 1 },
						{ 17, 24, 3, 0 }, { 22, 4, 2, 1 } };
				landmarks = tempArr;
				break;
			}
			case 8: {
				int[][] tempArr = { { 13, 22, 0, 0 }, { 33, 26, 0, 0 },
						{ 16, 13, 0, 0 }, { 18, 30, 0, 0 }, { 30, 13, 0, 0 } };
				// For stages 8 and 11 every label frame is 0, so each is replaced by its row
				// index, giving frames 0..4.
				for (int i = 0; i < tempArr.length; i++) {
					if (tempArr[i][2] == 0) {
						tempArr[i][2] = i;
					}
				}
				landmarks = tempArr;
				break;
			}
			case 11: {
				int[][] tempArr = { { 5, 10, 0, 0 }, { 18, 26, 0, 0 },
						{ 7, 26, 0, 0 }, { 19, 6, 0, 0 }, { 14, 17, 0, 0 } };
				for (int i = 0; i < tempArr.length; i++) {
					if (tempArr[i][2] == 0) {
						tempArr[i][2] = i;
					}
				}
				landmarks = tempArr;
				break;
			}
			case 18: {
				int[][] tempArr = { { 4, 16, 0, 0 }, { 29, 15, 1, 1 },
						{ 12, 4, 2, 1 }, { 20, 4, 3, 0 }, { 8, 30, 4, 1 } };
				landmarks = tempArr;
				break;
			}
			case 31: {
				int[][] tempArr = { { 12, 8, 0, 1 }, { 21, 6, 1, 0 },
						{ 11, 17, 2, 0 }, { 23, 16, 3, 0 }, { 11, 26, 4, 1 } };
				landmarks = tempArr;
				break;
			}
			case 32: {
				int[][] tempArr = { { 6, 30, 0, 0 }, { 15, 32, 1, 0 },
						{ 19, 20, 2, 0 }, { 29, 23, 3, 0 }, { 28, 2, 4, 0 } };
				landmarks = tempArr;
				break;
			}
			}
			
			if (landmarks != null) {

				for (int i = 0; i < landmarks.length; i++) {
					int margin = 3;
					if (landmarks[i][3] == 1) {
						margin = 2;
					}
					// The left test is widened by 3 tiles, or 2 for shifted entries, because the
					// label extends right of its tile. It stays visible while the tile itself has
					// scrolled off the left edge.
					if (left <= (landmarks[i][0] + margin) && right >= landmarks[i][0]
							&& top <= landmarks[i][1] && bottom >= landmarks[i][1]) {
						drawLandmark(landmarks[i]);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws hudImages2[16] beside the landmark tile, then a 35x12 label cut from row landmark[2] *
	 * 12 of hudImages2[17]. Both are moved 12 px left when the shift flag is 1.
	 */
	public final void drawLandmark(int[] landmark) {
		int adjust = 0;
		if (landmark[3] == 1) {
			adjust = 12;
		}
		drawImage(hudImages2[(16)], ((landmark[0] - (cameraX2 / 16))
				* 16 - (cameraX2 % 16)) + 14 - adjust, (landmark[1]
				- (cameraY / 16)) * 16 - (cameraY % 16) + 5);
		drawClippedImage(hudImages2[(17)],
				((landmark[0] - (cameraX2 / 16)) * 16 - (cameraX2 % 16))
						+ 17 - adjust, (landmark[1] - (cameraY / 16)) * 16
						- (cameraY % 16) + 2 + 5, 35, 12, 0, landmark[2] * 12);
	}

	public final void resetDialog() {
		pageIndex = ( 0);
		bestTime = ( 6);
		// Loads string table 11 into dialogLines and restarts at page 0.
		dialogLines = loadStringTable(( 11));
	}

	/**
	 * Draws one object tile as one or two frame images, each anchored at its bottom-right to the
	 * 16x16 cell given by x and y. offsetX/offsetY are added here, so callers pass unshifted
	 * positions. Indices of 0 or below draw nothing.
	 */
	public final void drawTile(int index, int x, int y, int layer) {
		int extraParts = 0;
		int visible = 0;
		int[] parts = new int[2];
		if (index > 0) {
			parts[0] = index;
			// Only for levels 40 or lower, or level 94, are some indices replaced by other images
			// or split into two; otherwise the index is drawn as it is.
			if (levelId <= 40 || levelId == 94) {
				// некоторые тайлы рисуются из двух картинок
				switch (index) {
				case 72:
					parts[0] = 137;
					parts[1] = 49;
					extraParts = 1;
					break;
				case 73:
					parts[0] = 137;
					parts[1] = 53;
					extraParts = 1;
					break;
				case 75:
					parts[0] = 111;
					parts[1] = 49;
					extraParts = 1;
					break;
				case 76:
					parts[0] = 112;
					parts[1] = 53;
					extraParts = 1;
					break;
				case 77:
					parts[0] = 88;
					parts[1] = 49;
					extraParts = 1;
					break;
				case 78:
					parts[0] = 88;
					parts[1] = 53;
					extraParts = 1;
					break;
				case 80:
					parts[0] = 88;
					parts[1] = 49;
					extraParts = 1;
					break;
				case 81:
					parts[0] = 88;
					parts[1] = 53;
					extraParts = 1;
					break;
				case 228:
					parts[0] = 115;
					break;
				case 229:
					parts[0] = 116;
					break;
				case 230:
				case 231:
				case 232:
				case 233:
				case 234:
					parts[0] = 235;
					parts[1] = index;
					extraParts = 1;
					break;
				}

			}

			// parts[0] is drawn first and parts[1] on top of it when extraParts is 1.
			for (int i = 0; i < extraParts + 1; i++) {
				int baseX = x;
				int baseY = y;

				int width = frameImages[(spriteY[parts[i]])].getWidth();
				int height = frameImages[(spriteY[parts[i]])]
						.getHeight();
				int drawX = (baseX) - (width - 16);
				int drawY = (baseY) - (height - 16);
				
				if (levelId <= 40 || levelId == 94) {

					// In those levels some images get a fixed extra shift upward, and some also to
					// the left.
					switch (parts[i]) {
					case 113:
					case 114:
					case 137:
					case 199:
					case 228:
					case 229:
					case 243:
					case 244:
						drawY -= 7;
						break;
					case 230:
					case 231:
					case 232:
					case 233:
					case 234:
						drawY -= 6;
						drawX -= 2;
						break;
					}

				}

				// Layer 0 hides parts in 46..99. Index 72 in layer 0 therefore draws part 137 but
				// not part 49; with layer 1 every part is drawn.
				if (layer == 0) {
					if (parts[i] >= 46 && parts[i] <= 99) {
						visible = 0;
					} else {
						visible = 1;
					}
				} else if (layer == 1) {
					if (parts[i] < 46 && parts[i] > 99) {
						visible = 0;
					} else {
						visible = 1;
					}
				}
				if (visible == 1) {
					drawImage(frameImages[spriteY[parts[i]]], drawX
							+ offsetX, drawY + offsetY);
				}
			}
		}
	}

}
