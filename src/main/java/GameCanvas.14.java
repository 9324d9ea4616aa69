/*
 * Runs the special actions of a tile-based battle, one frame per call to updateAction, on state
 * shared through the fields of this canvas. The code switches on actionType and uses actionIndex
 * as that action's frame counter. At fixed frames it calls handleKey, loads images, or writes
 * effect entries into attackTiles, effectSlotsB and effectSlotsC. On an action's last frame it
 * sets state 2, hitType and hitFlag on each enemy in actors3 whose tile or pixel position falls
 * inside the action's area. It then drops the effect tables and images and resets the action
 * fields, returning stage to 1. Apart from the second branch of action 7, the cases index the
 * effect tables without allocating them, so those tables must exist before such an action starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
	public int actionType;

	public int attackFlag;

	/**
	 * Each row holds an x, a y and a third value. In most actions the third value is a countdown
	 * that starts at 4, and 0 means the row is inactive. In action 19 x and y are pixel positions
	 * and the third value is the target y.
	 */
	public int[][] attackTiles;

	/**
	 * Pixel position of the player; actions 15 and 16 compare enemy posX and posY against it.
	 */
	public int playerX;

	public int playerY;

	/**
	 * Pixel origin of the view; with screenWidth and screenHeight it bounds the visible area used
	 * by actions 15, 16 and 19.
	 */
	public int cameraX2;

	public int cameraY;

	public static int screenWidth;

	/**
	 * Tile the current action is centred on; the areas of actions 7, 15, 16, 17 and 18 are all
	 * offsets from it.
	 */
	public int cursorX;

	public int cursorY;

	/**
	 * Set to 1 whenever an action finishes.
	 */
	public byte stage;

	/**
	 * Filled by action 7 on its first frame and set to null when any action finishes.
	 */
	public Image[] effectImages;

	/**
	 * Same row layout as attackTiles; action 1 counts its entries down.
	 */
	public int[][] effectSlotsB;

	public int attackActive;

	/**
	 * Copied into each affected enemy's statusLimit by action 4.
	 */
	public int maxSpawn;

	public short mode2;

	/**
	 * Direction code: 0 steps to y - 1, 1 to y + 1, 2 to x - 1, 3 to x + 1.
	 */
	public int facing;

	/**
	 * Used in the second variant of action 7 as a frame countdown between turns; that variant
	 * resets it to 0 when it ends.
	 */
	public int attackLevel;

	public Enemy[] actors3;

	/**
	 * Copied into statusFrame by action 4 as the start frame of the status.
	 */
	public int frameCounter;

	public int actionTimer;

	public static int screenHeight;

	public boolean paused;

	/**
	 * Number of live rows in attackTiles, effectSlotsB and effectSlotsC, at indexes 0, 1 and 2. A
	 * null value means no tables are allocated, and the cleanup at the end checks for it.
	 */
	public int[] effectCounts;

	public ImageArchive firstLayer;

	/**
	 * Index into gameData.characters; action 7 chooses its variant by whether this is 0.
	 */
	public byte playerIndex;

	/**
	 * Advances the running special action by one frame; once it has finished,
	 * marks the enemies it hits and clears the action state.
	 */
	public final void updateAction() {
		// doneFlag becomes 1 only on an action's last frame, which triggers hit checks and cleanup
		// after the switch. nextX and nextY hold the target tile derived from facing.
		int doneFlag = 0;
		int nextX = 0;
		int nextY = 0;
		int range = 0;
		int depth = 0;
		switch (actionType) {
		case 1:
			switch (actionIndex) {
			// Action 1 works only when actionIndex is 3. While cameraX is positive, each call
			// spends one frame counting down every live entry. For example, cameraX 3 gives three
			// ticking calls, and the fourth call resolves hits.
			case 3:
				if (cameraX > 0) {
					cameraX--;
					for (int i = 0; i < effectCounts[0]; i++)
						if (attackTiles[i][2] > 0)
							attackTiles[i][2]--;
					for (int i = 0; i < effectCounts[1]; i++) {
						// Fires handleKey(9) when the first entry still holds its starting value
						// 4, so it fires on the first tick after the entry is placed.
						if (i == 0 && effectSlotsB[i][2] == 4)
							handleKey(9, false);
						if (effectSlotsB[i][2] > 0)
							effectSlotsB[i][2]--;
					}
					for (int i = 0; i < effectCounts[2]; i++) {
						if (i == 0 && effectSlotsC[i][2] == 4)
							handleKey(9, false);
						if (effectSlotsC[i][2] > 0)
							effectSlotsC[i][2]--;
					}
					break;
				}
				// After the countdown, every live entry of the three tables is matched against
				// enemy tiles, and each match is hit with hitType 1.
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < effectCounts[i]; j++) {
						int x = 0;
						int y = 0;
						if (i == 0) {
							x = attackTiles[j][0];
							y = attackTiles[j][1];
						} else if (i == 1) {
							x = effectSlotsB[j][0];
							y = effectSlotsB[j][1];
						} else {
							x = effectSlotsC[j][0];
							y = effectSlotsC[j][1];
						}
						if (y != 0 || y != 0)
							for (int k = 0; k < enemyCount; k++)
								if (x == actors3[k].tileX && y == actors3[k].tileY) {
									actors3[k].state = 2;
									actors3[k].hitType = 1;
									actors3[k].hitFlag = 1;
								}
					}
				doneFlag = 1;
				break;
			}
			break;
		case 3:
			// Action 3 spends eight frames (actionIndex 0 to 7), calling handleKey(11) on the
			// first, then heals the current character.
			if (actionIndex == 0)
				handleKey(11, false);
			if (actionIndex < 7) {
				actionIndex++;
				break;
			}
			int curHP = gameData.characters[playerIndex].hp;
			int maxHP = gameData.characters[playerIndex].maxHp;
			// The heal depends on gameData.items[0][2]: values 1 to 6 add fixed amounts, 7 adds
			// two thirds of max, 8 fills, and any other value adds nothing. For example, hp 120,
			// maxHp 300 and value 7 give 120 + 200 = 320, clamped to 300.
			switch (gameData.items[0][2]) {
			case 1:
				curHP += 60;
				break;
			case 2:
				curHP += 100;
				break;
			case 3:
				curHP += 140;
				break;
			case 4:
				curHP += 200;
				break;
			case 5:
				curHP += 250;
				break;
			case 6:
				curHP += 300;
				break;
			case 7:
				// Multiplies before dividing in integer math, so a maxHP of 100 adds 66.
				curHP += maxHP * 2 / 3;
				break;
			case 8:
				curHP = maxHP;
				break;
			}
			if (curHP >= maxHP)
				curHP = maxHP;
			gameData.characters[playerIndex].hp = curHP;
			doneFlag = 1;
			break;
		case 4:
			// After eight frames, applies a status to the enemies listed in effectSlotsC. Row 0's
			// second value is the count, and each row's first value is an index into actors3.
			if (actionIndex < 8) {
				actionIndex++;
				break;
			}
			if (effectSlotsC[0][1] > 0)
				for (int i = 0; i < effectSlotsC[0][1]; i++) {
					// Status type 3 and mode 4, starting at the current frameCounter with its
					// counters zeroed.
					actors3[effectSlotsC[i][0]].statusType = 3;
					actors3[effectSlotsC[i][0]].statusFrame = frameCounter;
					actors3[effectSlotsC[i][0]].statusLimit = maxSpawn;
					actors3[effectSlotsC[i][0]].statusStep = 0;
					actors3[effectSlotsC[i][0]].statusMode = 4;
					actors3[effectSlotsC[i][0]].statusPhase = 0;
					actors3[effectSlotsC[i][0]].statusTick = 0;
				}
			doneFlag = 1;
			break;
		case 7:
			if (playerIndex == 0) {
				// Variant for playerIndex 0: loads four images on the first frame, waits until
				// actionIndex reaches 4, then hits two three-tile columns beside the cursor.
				if (actionIndex == 0) {
					setResourceLoader(135, firstLayer);
					effectImages = new Image[4];
					for (int i = 0; i < 4; i++)
						effectImages[i] = loadImage(138 + i - 1);
				}
				if (actionIndex >= 4) {
					for (int i = 0; i < 2; i++) {
						int x = 0;
						int y = 0;
						if (i == 0) {
							x = cursorX - 1;
							y = cursorY - 1;
						} else {
							x = cursorX + 1;
							y = cursorY - 1;
						}
						// y + j spans rows cursorY - 1 to cursorY + 1; the left column gets
						// hitDirection 2 and the right column 3.
						for (int j = 0; j < 3; j++)
							for (int k = 0; k < enemyCount; k++)
								if (x == actors3[k].tileX && y + j == actors3[k].tileY) {
									actors3[k].state = 2;
									actors3[k].hitType = 7;
									actors3[k].hitFlag = 1;
									if (i == 0)
										actors3[k].hitDirection = 2;
									else
										actors3[k].hitDirection = 3;
								}
					}
					doneFlag = 1;
				} else {
					actionIndex++;
				}
			} else {
				// This variant allocates its own effect tables on the first frame. It then spins
				// for twelve frames and hits the tiles left and right of the cursor at the end.
				if (actionIndex == 0) {
					setResourceLoader(135, firstLayer);
					effectImages = new Image[1];
					effectImages[0] = loadImage(127);
					effectCounts = new int[3];
					attackTiles = new int[8][3];
					handleKey(9, false);
				}
				if (actionIndex >= 12) {
					for (int i = 0; i < 2; i++) {
						int x = 0;
						int y = 0;
						if (i == 0) {
							x = cursorX - 1;
							y = cursorY;
						} else {
							x = cursorX + 1;
							y = cursorY;
						}
						for (int j = 0; j < enemyCount; j++)
							if (x == actors3[j].tileX && y == actors3[j].tileY) {
								actors3[j].state = 2;
								actors3[j].hitType = 7;
								actors3[j].hitFlag = 1;
								if (i == 0)
									actors3[j].hitDirection = 2;
								else
									actors3[j].hitDirection = 3;
							}
					}
					// Only this variant resets turnState and attackLevel.
					turnState = 0;
					attackLevel = 0;
					doneFlag = 1;
				} else {
					actionIndex++;
					// attackLevel counts down from 2, so facing advances every second call through
					// 0, 3, 1, 2 and back to 0, up to frame 9.
					if (actionIndex < 10) {
						if (attackLevel > 1)
							attackLevel--;
						else {
							// turn to the next direction
							if (facing == 0)
								facing = 3;
							else if (facing == 1)
								facing = 2;
							else if (facing == 2)
								facing = 0;
							else
								facing = 1;
							attackLevel = 2;
						}
					}
					switch (actionIndex) {
					case 1:
					case 3:
					case 5:
					case 7:
					case 9:
						switch (facing) {
						case 0:
							nextX = cursorX;
							nextY = cursorY - 1;
							break;
						case 1:
							nextX = cursorX;
							nextY = cursorY + 1;
							break;
						case 2:
							nextX = cursorX - 1;
							nextY = cursorY;
							break;
						case 3:
							nextX = cursorX + 1;
							nextY = cursorY;
							break;
						}
						// Odd frames 1, 3, 5, 7 and 9 map to rows 0 to 4, each recording the tile
						// in front of the current facing with countdown 4.
						attackTiles[actionIndex / 2][0] = nextX;
						attackTiles[actionIndex / 2][1] = nextY;
						attackTiles[actionIndex / 2][2] = 4;
						break;
					}
				}
			}
			// Both variants of action 7 end by also hitting the tiles directly above and below the
			// cursor, with hitDirection 0 and 1.
			if (doneFlag == 1)
				for (int i = 0; i < 2; i++) {
					int x = 0;
					int y = 0;
					if (i == 0) {
						x = cursorX;
						y = cursorY - 1;
					} else {
						x = cursorX;
						y = cursorY + 1;
					}
					for (int j = 0; j < enemyCount; j++)
						if (x == actors3[j].tileX && y == actors3[j].tileY) {
							actors3[j].state = 2;
							actors3[j].hitType = 7;
							actors3[j].hitFlag = 1;
							if (i == 0)
								actors3[j].hitDirection = 0;
							else
								actors3[j].hitDirection = 1;
						}
				}
			break;
		case 15:
			// Actions 15 and 16 end once actionIndex has reached 9. handleKey(22) fires when the
			// stepped index is 1, 5 or 9, including on the final call where it stays at 9.
			if (actionIndex < 9)
				actionIndex++;
			else
				doneFlag = 1;
			if (actionIndex % 4 == 1)
				handleKey(22, false);
			break;
		case 16:
			if (actionIndex < 9)
				actionIndex++;
			else
				doneFlag = 1;
			if (actionIndex % 4 == 1)
				handleKey(22, false);
			break;
		case 17:
			// Action 17 ends after actionIndex reaches 11. The target is two tiles ahead of the
			// cursor along facing.
			if (actionIndex < 11)
				actionIndex++;
			else
				doneFlag = 1;
			if (actionIndex == 1)
				handleKey(7, false);
			else if (actionIndex == 10)
				resetMenu();
			switch (facing) {
			case 0:
				nextX = cursorX;
				nextY = cursorY - 2;
				break;
			case 1:
				nextX = cursorX;
				nextY = cursorY + 2;
				break;
			case 2:
				nextX = cursorX - 2;
				nextY = cursorY;
				break;
			case 3:
				nextX = cursorX + 2;
				nextY = cursorY;
				break;
			}
			// Frame 6 places the centre in row 0, and frame 8 adds its four neighbours in rows 1
			// to 4, making a plus shape. For example, cursor (5,5) facing 3 gives centre (7,5)
			// with (6,5), (8,5), (7,4) and (7,6).
			if (actionIndex == 6) {
				handleKey(9, false);
				effectSlotsC[0][0] = nextX;
				effectSlotsC[0][1] = nextY;
				effectSlotsC[0][2] = 4;
			} else if (actionIndex == 8) {
				handleKey(9, false);
				effectSlotsC[1][0] = nextX - 1;
				effectSlotsC[1][1] = nextY;
				effectSlotsC[1][2] = 4;
				effectSlotsC[2][0] = nextX + 1;
				effectSlotsC[2][1] = nextY;
				effectSlotsC[2][2] = 4;
				effectSlotsC[3][0] = nextX;
				effectSlotsC[3][1] = nextY - 1;
				effectSlotsC[3][2] = 4;
				effectSlotsC[4][0] = nextX;
				effectSlotsC[4][1] = nextY + 1;
				effectSlotsC[4][2] = 4;
			}
			break;
		case 18:
			// Action 18 ends after 14 frames and builds a 5 by 3 block in rows 0 to 14. Frame 6
			// places a three-tile line along facing through the target, frame 8 adds lines offset
			// by 1 on each side, and frame 10 adds lines offset by 2. For example, cursor (5,5)
			// facing 0 targets (5,3): column x=5, then 4 and 6, then 3 and 7, each covering y 2 to
			// 4.
			if (actionIndex < 14)
				actionIndex++;
			else
				doneFlag = 1;
			if (actionIndex == 1)
				handleKey(7, false);
			switch (facing) {
			case 0:
				nextX = cursorX;
				nextY = cursorY - 2;
				break;
			case 1:
				nextX = cursorX;
				nextY = cursorY + 2;
				break;
			case 2:
				nextX = cursorX - 2;
				nextY = cursorY;
				break;
			case 3:
				nextX = cursorX + 2;
				nextY = cursorY;
				break;
			}
			if (actionIndex == 6) {
				handleKey(9, false);
				switch (facing) {
				case 0:
				case 1:
					effectSlotsC[1][0] = nextX;
					effectSlotsC[1][1] = nextY - 1;
					effectSlotsC[2][0] = nextX;
					effectSlotsC[2][1] = nextY + 1;
					break;
				case 2:
				case 3:
					effectSlotsC[1][0] = nextX - 1;
					effectSlotsC[1][1] = nextY;
					effectSlotsC[2][0] = nextX + 1;
					effectSlotsC[2][1] = nextY;
					break;
				}
				effectSlotsC[0][0] = nextX;
				effectSlotsC[0][1] = nextY;
				effectSlotsC[0][2] = 4;
				effectSlotsC[1][2] = 4;
				effectSlotsC[2][2] = 4;
			} else if (actionIndex == 8) {
				handleKey(9, false);
				switch (facing) {
				case 0:
				case 1:
					nextX--;
					break;
				case 2:
				case 3:
					nextY--;
					break;
				}
				switch (facing) {
				case 0:
				case 1:
					effectSlotsC[4][0] = nextX;
					effectSlotsC[4][1] = nextY - 1;
					effectSlotsC[5][0] = nextX;
					effectSlotsC[5][1] = nextY + 1;
					break;
				case 2:
				case 3:
					effectSlotsC[4][0] = nextX - 1;
					effectSlotsC[4][1] = nextY;
					effectSlotsC[5][0] = nextX + 1;
					effectSlotsC[5][1] = nextY;
					break;
				}
				effectSlotsC[3][0] = nextX;
				effectSlotsC[3][1] = nextY;
				effectSlotsC[3][2] = 4;
				effectSlotsC[4][2] = 4;
				effectSlotsC[5][2] = 4;
				switch (facing) {
				case 0:
				case 1:
					nextX += 2;
					break;
				case 2:
				case 3:
					nextY += 2;
					break;
				}
				switch (facing) {
				case 0:
				case 1:
					effectSlotsC[7][0] = nextX;
					effectSlotsC[7][1] = nextY - 1;
					effectSlotsC[8][0] = nextX;
					effectSlotsC[8][1] = nextY + 1;
					break;
				case 2:
				case 3:
					effectSlotsC[7][0] = nextX - 1;
					effectSlotsC[7][1] = nextY;
					effectSlotsC[8][0] = nextX + 1;
					effectSlotsC[8][1] = nextY;
					break;
				}
				effectSlotsC[6][0] = nextX;
				effectSlotsC[6][1] = nextY;
				effectSlotsC[6][2] = 4;
				effectSlotsC[7][2] = 4;
				effectSlotsC[8][2] = 4;
			} else if (actionIndex == 10) {
				handleKey(9, false);
				switch (facing) {
				case 0:
				case 1:
					// nextX and nextY are recomputed from facing each call, so an offset of -2
					// then +4 reaches both outer lines.
					nextX -= 2;
					break;
				case 2:
				case 3:
					nextY -= 2;
					break;
				}
				switch (facing) {
				case 0:
				case 1:
					effectSlotsC[10][0] = nextX;
					effectSlotsC[10][1] = nextY - 1;
					effectSlotsC[11][0] = nextX;
					effectSlotsC[11][1] = nextY + 1;
					break;
				case 2:
				case 3:
					effectSlotsC[10][0] = nextX - 1;
					effectSlotsC[10][1] = nextY;
					effectSlotsC[11][0] = nextX + 1;
					effectSlotsC[11][1] = nextY;
					break;
				}
				effectSlotsC[9][0] = nextX;
				effectSlotsC[9][1] = nextY;
				effectSlotsC[9][2] = 4;
				effectSlotsC[10][2] = 4;
				effectSlotsC[11][2] = 4;
				switch (facing) {
				case 0:
				case 1:
					nextX += 4;
					break;
				case 2:
				case 3:
					nextY += 4;
					break;
				}
				switch (facing) {
				case 0:
				case 1:
					effectSlotsC[13][0] = nextX;
					effectSlotsC[13][1] = nextY - 1;
					effectSlotsC[14][0] = nextX;
					effectSlotsC[14][1] = nextY + 1;
					break;
				case 2:
				case 3:
					effectSlotsC[13][0] = nextX - 1;
					effectSlotsC[13][1] = nextY;
					effectSlotsC[14][0] = nextX + 1;
					effectSlotsC[14][1] = nextY;
					break;
				}
				effectSlotsC[12][0] = nextX;
				effectSlotsC[12][1] = nextY;
				effectSlotsC[12][2] = 4;
				effectSlotsC[13][2] = 4;
				effectSlotsC[14][2] = 4;
			}
			break;
		case 19:
			// Action 19 starts up to eight pieces at set frames as pixel x, start y and target y,
			// some beginning at screenWidth.
			switch (actionIndex) {
			case 1:
				attackTiles[0][0] = 98;
				attackTiles[0][1] = 9;
				attackTiles[0][2] = 85;
				handleKey(7, false);
				break;
			case 3:
				attackTiles[1][0] = screenWidth;
				attackTiles[1][1] = 33;
				attackTiles[1][2] = 95;
				handleKey(7, false);
				break;
			case 5:
				attackTiles[2][0] = 80;
				attackTiles[2][1] = 0;
				attackTiles[2][2] = 41;
				handleKey(7, false);
				break;
			case 6:
				attackTiles[3][0] = screenWidth;
				attackTiles[3][1] = 0;
				attackTiles[3][2] = 57;
				break;
			case 8:
				attackTiles[4][0] = 66;
				attackTiles[4][1] = 1;
				attackTiles[4][2] = 17;
				attackTiles[5][0] = screenWidth;
				attackTiles[5][1] = 50;
				attackTiles[5][2] = 85;
				break;
			case 10:
				attackTiles[6][0] = screenWidth;
				attackTiles[6][1] = 0;
				attackTiles[6][2] = 25;
				attackTiles[7][0] = screenWidth;
				attackTiles[7][1] = 40;
				attackTiles[7][2] = 57;
				break;
			}
			// move each falling piece diagonally until it reaches its target height
			boolean handleFlag = false;
			// An active piece moves 16 left and 16 down per frame. One that starts at y 0 with
			// target 41 moves to 16, 32 and 48 and lands on the next call. Landing zeroes its
			// target, copies the point into the matching effectSlotsC row with countdown 4, and
			// fires handleKey(7) at most once per frame.
			for (int i = 0; i < 8; i++) {
				if (attackTiles[i][2] == 0)
					continue;
				if (attackTiles[i][1] < attackTiles[i][2]) {
					attackTiles[i][0] -= 16;
					attackTiles[i][1] += 16;
					continue;
				}
				attackTiles[i][2] = 0;
				effectSlotsC[i][0] = attackTiles[i][0];
				effectSlotsC[i][1] = attackTiles[i][1];
				effectSlotsC[i][2] = 4;
				if (!handleFlag) {
					handleKey(7, false);
					handleFlag = true;
				}
			}
			// Runs until actionIndex reaches 20; the hit check at the end covers every enemy on
			// screen.
			if (actionIndex < 20)
				actionIndex++;
			else
				doneFlag = 1;
			break;
		}
		if (doneFlag == 1) {
			// Actions 15 and 16 hit enemies in the cursor's column or row that lie between the
			// player's pixel position and the view edge in the facing direction, inclusive at the
			// player.
			if (actionType == 15 || actionType == 16)
				switch (facing) {
				case 0:
					for (int i = 0; i < enemyCount; i++)
						if (actors3[i].tileX == cursorX && actors3[i].posY > 0 + cameraY && actors3[i].posY <= playerY) {
							actors3[i].state = 2;
							actors3[i].hitType = actionType;
							actors3[i].hitFlag = 1;
							actors3[i].hitDirection = 0;
						}
					break;
				case 1:
					for (int i = 0; i < enemyCount; i++)
						if (actors3[i].tileX == cursorX && actors3[i].posY <= cameraY + screenHeight - 32 && actors3[i].posY >= playerY) {
							actors3[i].state = 2;
							actors3[i].hitType = actionType;
							actors3[i].hitFlag = 1;
							actors3[i].hitDirection = 1;
						}
					break;
				case 2:
					for (int i = 0; i < enemyCount; i++)
						if (actors3[i].tileY == cursorY && actors3[i].posX > cameraX2 + 0 && actors3[i].posX <= playerX) {
							actors3[i].state = 2;
							actors3[i].hitType = actionType;
							actors3[i].hitFlag = 1;
							actors3[i].hitDirection = 2;
						}
					break;
				case 3:
					for (int i = 0; i < enemyCount; i++)
						if (actors3[i].tileY == cursorY && actors3[i].posX <= cameraX2 + screenWidth && actors3[i].posX >= playerX) {
							actors3[i].state = 2;
							actors3[i].hitType = actionType;
							actors3[i].hitFlag = 1;
							actors3[i].hitDirection = 3;
						}
					break;
				}
			else if (actionType == 19) {
				// Action 19 hits every enemy whose pixel position lies inside the view rectangle,
				// edges included.
				for (int i = 0; i < enemyCount; i++)
					if (actors3[i].posX <= cameraX2 + screenWidth && actors3[i].posX >= cameraX2 + 0 && actors3[i].posY <= cameraY + screenHeight && actors3[i].posY >= cameraY + 0) {
						actors3[i].state = 2;
						actors3[i].hitType = actionType;
						actors3[i].hitFlag = 1;
					}
			} else if (actionType == 17) {
				// Action 17 checks rows 0 to 4 and action 18 checks rows 0 to 14; an enemy
				// matching several rows just receives the same values again.
				for (int i = 0; i < enemyCount; i++) {
					for (int j = 0; j < 5; j++)
						if (effectSlotsC[j][0] == actors3[i].tileX && effectSlotsC[j][1] == actors3[i].tileY) {
							actors3[i].state = 2;
							actors3[i].hitType = actionType;
							actors3[i].hitFlag = 1;
						}
				}
			} else if (actionType == 18) {
				for (int i = 0; i < enemyCount; i++) {
					for (int j = 0; j < 5 * 3; j++)
						if (effectSlotsC[j][0] == actors3[i].tileX && effectSlotsC[j][1] == actors3[i].tileY) {
							actors3[i].state = 2;
							actors3[i].hitType = actionType;
							actors3[i].hitFlag = 1;
						}
				}
			}
			// Drops all four effect tables together, keyed on effectCounts being set.
			if (effectCounts != null) {
				effectCounts = null;
				attackTiles = null;
				effectSlotsB = null;
				effectSlotsC = null;
			}
			actionTimer = 0;
			attackFlag = 0;
			attackActive = 0;
			stage = 1;
			effectImages = null;
		}
	}

	/**
	 * Used by action 1 as a countdown of ticking frames.
	 */
	public int cameraX;

	/**
	 * Number of entries in actors3 that the hit checks scan.
	 */
	public byte enemyCount;

	/**
	 * Supplies each character's hp and maxHp and the heal selector items[0][2] used by action 3.
	 */
	public FrameData gameData;

	public Image[] hudImages;

	public Image[] effectImages2;

	/**
	 * Same row layout as attackTiles. Action 4 reads it as a list of enemy indexes, and actions
	 * 17, 18 and 19 write their hit tiles into it.
	 */
	public int[][] effectSlotsC;

	public int turnState;

	/**
	 * Frame counter of the running action. updateAction only increments it, and the cases rely on
	 * it starting at 0 for their first-frame setup.
	 */
	public int actionIndex;
}
