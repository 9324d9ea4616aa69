/*
 * Runs the skill, item and reward logic of a tile-based game canvas, reading levels from the
 * counters in gameData. setupForm loads effect images and allocates the ring-cell arrays that
 * buildRingCells later fills around the cursor, so for forms 15 to 19 it must run first.
 * collectNearbySprites reuses effectSlotsC as a list of visible enemy indices, overwriting any
 * ring cells stored there. checkLevelUp sets damage and barRadius when its threshold is passed,
 * and onSpriteDefeated pays money and experience from enemyStats.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
	public boolean paused;
	public short mode2;
	public int cameraX2;
	public int cameraY;
	public FrameData gameData;
	public byte enemyCount;
	public byte[][] mapTiles;
	public Image[] iconImages;
	public Image[] armImages;
	public Image[] barImages;
	public Image[] effectImages;
	public Image[] effectImages2;
	public int frameCounter;
	public int damage;
	public int barRadius;
	/**
	 * Rows of {tileX, tileY, ring marker} for the first ring; effectSlotsB and effectSlotsC hold
	 * the second and third rings the same way.
	 */
	public int[][] attackTiles;
	public int[][] effectSlotsB;
	public int[][] effectSlotsC;
	/**
	 * Cell counts of the three rings, as copied from sizeTable for the current level.
	 */
	public int[] effectCounts;
	public int cameraX;
	public int maxSpawn;
	public int animFrame;
	public int[][] enemyStats;
	public int bonusActive;
	public int bonusType;
	public int cursorX;
	public int cursorY;
	public int facing;
	public int attackFlag2;
	public int buffDuration;
	public int buffMode;
	public int money;
	public byte playerIndex;
	public Enemy[] actors3;
	public ImageArchive firstLayer;

	/** Fills the three rings of tile offsets around the cursor according to the current level. */
	public final void buildRingCells() {
		final int[][] ring4 = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};
		final int[][] ring8 = {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
		final int[][] ring16 =
				{{-2, -2}, {-1, -2}, {0, -2}, {1, -2}, {2, -2}, {-2, -1}, {2, -1}, {-2, 0}, {2, 0},
						{-2, 1}, {2, 1}, {-2, 2}, {-1, 2}, {0, 2}, {1, 2}, {2, 2}};
		final int[][] ring24 = {{-3, -3}, {-2, -3}, {-1, -3}, {0, -3}, {1, -3}, {2, -3}, {3, -3},
				{-3, -2}, {3, -2}, {-3, -1}, {3, -1}, {-3, 0}, {3, 0}, {-3, 1}, {3, 1}, {-3, 2},
				{3, 2}, {-3, 3}, {-2, 3}, {-1, 3}, {0, 3}, {1, 3}, {2, 3}, {3, 3}};
		// cell counts of the first, second and third ring per level
		final int[][] sizeTable = {{4, 0, 0}, {8, 0, 0}, {4, 4, 0}, {8, 8, 0}, {8, 16, 0},
				{4, 4, 4}, {8, 8, 8}, {8, 16, 24}};
		// Ends as 4, 5 or 6 for the outermost ring filled, or stays 0 if no ring matched.
		cameraX = 0;

		for (int pass = 0; pass < 3; pass++) {
			// The level in counters[0][0] must be 1 to 8 to index sizeTable; for example level 5
			// picks {8, 16, 0}, giving eight cells in attackTiles, sixteen in effectSlotsB, none
			// in effectSlotsC, and cameraX 5.
			effectCounts[0] = sizeTable[gameData.counters[0][0] - 1][0];
			effectCounts[1] = sizeTable[gameData.counters[0][0] - 1][1];
			effectCounts[2] = sizeTable[gameData.counters[0][0] - 1][2];
		}

		switch (effectCounts[0]) {
			case 4:
				for (int cell = 0; cell < 4; cell++) {
					this.attackTiles[cell][0] = this.cursorX + ring4[cell][0];
					this.attackTiles[cell][1] = this.cursorY + ring4[cell][1];
					// The third column marks the ring: 4 for the first, 5 for the second, 6 for
					// the third.
					this.attackTiles[cell][2] = 4;
				}
				cameraX = 4;
			default:
				break;
			case 8:
				for (int cell = 0; cell < 8; cell++) {
					this.attackTiles[cell][0] = this.cursorX + ring8[cell][0];
					this.attackTiles[cell][1] = this.cursorY + ring8[cell][1];
					this.attackTiles[cell][2] = 4;
				}
				cameraX = 4;
		}

		switch (effectCounts[1]) {
			case 4:
				for (int cell = 0; cell < 4; cell++) {
					// Scaling the four offsets by 2 puts the cells two tiles away on the axes;
					// with the cursor at (5,5) they are (5,3), (3,5), (7,5) and (5,7).
					this.effectSlotsB[cell][0] = this.cursorX + ring4[cell][0] * 2;
					this.effectSlotsB[cell][1] = this.cursorY + ring4[cell][1] * 2;
					this.effectSlotsB[cell][2] = 5;
				}
				cameraX = 5;
			default:
				break;
			case 8:
				for (int cell = 0; cell < 8; cell++) {
					this.effectSlotsB[cell][0] = this.cursorX + ring8[cell][0] * 2;
					this.effectSlotsB[cell][1] = this.cursorY + ring8[cell][1] * 2;
					this.effectSlotsB[cell][2] = 5;
				}
				cameraX = 5;
				break;
			case 16:
				for (int cell = 0; cell < 16; cell++) {
					// ring16 already holds the full border at distance 2, so it is not scaled.
					this.effectSlotsB[cell][0] = this.cursorX + ring16[cell][0];
					this.effectSlotsB[cell][1] = this.cursorY + ring16[cell][1];
					this.effectSlotsB[cell][2] = 5;
				}
				cameraX = 5;
		}

		switch (effectCounts[2]) {
			case 4:
				for (int cell = 0; cell < 4; cell++) {
					this.effectSlotsC[cell][0] = this.cursorX + ring4[cell][0] * 3;
					this.effectSlotsC[cell][1] = this.cursorY + ring4[cell][1] * 3;
					this.effectSlotsC[cell][2] = 6;
				}
				cameraX = 6;
				return;
			default:
				break;
			case 8:
				for (int cell = 0; cell < 8; cell++) {
					this.effectSlotsC[cell][0] = this.cursorX + ring8[cell][0] * 3;
					this.effectSlotsC[cell][1] = this.cursorY + ring8[cell][1] * 3;
					this.effectSlotsC[cell][2] = 6;
				}
				cameraX = 6;
				return;
			case 24:
				for (int cell = 0; cell < 24; cell++) {
					this.effectSlotsC[cell][0] = this.cursorX + ring24[cell][0];
					this.effectSlotsC[cell][1] = this.cursorY + ring24[cell][1];
					this.effectSlotsC[cell][2] = 6;
				}
				cameraX = 6;
		}

	}

	public final void loadTimeSettings() {
		final int[] daTable = {15, 20, 30, 40, 50, 60, 77, 99};
		final int[] buffTable = {3, 6, 9, 12, 15, 18, 30, 40, 27, 30};
		// The level in counters[0][1] indexes both tables; level 3 gives buffDuration 30 and
		// buffMode 9.
		buffDuration = daTable[gameData.counters[0][1] - 1];
		buffMode = buffTable[gameData.counters[0][1] - 1];
	}

	/** Collects the indices of active enemies on the visible tiles into effectSlotsC; the count goes to effectSlotsC[0][1]. */
	public final void collectNearbySprites() {
		int found = 0;
		final int[] maxSpawnTable = {12, 15, 20, 25, 30, 40, 50, 60, 0, 0};

		// Tiles are 16 pixels, so the scan covers 15 columns and 16 rows from the camera's tile;
		// cameraX2 40 starts at column 2 and stops before 17.
		int endColumn = this.cameraX2 / 16 + 15;
		int endRow;
		if ((endRow = this.cameraY / 16 + 16) > this.mapTiles.length) {
			endRow = this.mapTiles.length;
		}

		// The column limit is taken from the last row's length.
		if (endColumn > this.mapTiles[this.mapTiles.length - 1].length) {
			endColumn = this.mapTiles[this.mapTiles.length - 1].length;
		}

		for (int row = this.cameraY / 16; row < endRow; ++row) {
			for (int column = this.cameraX2 / 16; column < endColumn; ++column) {
				for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
					if (this.actors3[enemy].state == 1 && this.actors3[enemy].tileX == column
							&& this.actors3[enemy].tileY == row) {
						// Only enemies with state 1 are listed, in row, column, then index order.
						this.effectSlotsC[found][0] = enemy;
						++found;
					}
				}
			}
		}

		// The count shares row 0 with the first index, so readers take indices from column 0 of
		// rows 0 to count minus 1.
		this.effectSlotsC[0][1] = found;
		// counters[0][3] is a level from 1 upward that picks the spawn cap.
		this.maxSpawn = maxSpawnTable[gameData.counters[0][3] - 1];
	}

	public final int checkLevelUp(final int skill) {
		int result = 0;
		final int[][] radiusTable =
				{{10, 9, 8, 7, 6, 5, 4, 3, 3, 3}, {10, 7, 5, 3, 3, 3, 5, 3, 3, 3},
						{9, 8, 7, 6, 5, 4, 3, 3, 3, 3}, {9, 8, 7, 6, 5, 4, 3, 3, 3, 3}};
		// Both the threshold and the radius use the skill's level in counters[0]; the result is 1
		// only when counters[1] marks the skill with 1 and the player's power exceeds levelParams
		// for that level, otherwise 0 with damage and barRadius unchanged.
		if (gameData.counters[1][skill - 1] == 1 && gameData.entries[this.playerIndex].power >
				levelParams[skill - 1][gameData.counters[0][skill - 1] - 1]) {
			this.damage = levelParams[skill - 1][gameData.counters[0][skill - 1] - 1];
			this.barRadius = radiusTable[skill - 1][gameData.counters[0][skill - 1] - 1];
			result = 1;
		}

		return result;
	}

	public final void setupForm(final int form) {
		if (form < 15) {
			this.applyItemEffect(form, this.playerIndex);
		} else {
			switch (form) {
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					// Forms 15 to 19 share loader 135 and differ only in which effect images they
					// load.
					this.setResourceLoader(135, this.firstLayer);
					int index;
					// Form 15 loads three images starting at 147; form 16 picks one by facing, and
					// forms 17 to 19 use 127.
					if (form == 15) {
						this.effectImages = new Image[3];

						for (index = 0; index < 3; ++index) {
							this.effectImages[index] = this.loadImage(147 + index);
						}
					} else {
						this.effectImages = new Image[1];
						if (form == 16) {
							this.effectImages[0] = this.loadImage(150 + this.facing);
						} else {
							this.effectImages[0] = this.loadImage(127);
						}
					}

					// Sized for the largest rings, 8, 16 and 24 cells, so buildRingCells can fill
					// any level without reallocating.
					this.effectCounts = new int[3];
					this.attackTiles = new int[8][3];
					this.effectSlotsB = new int[16][3];
					this.effectSlotsC = new int[24][3];
					return;
				case 20:
				case 21:
				case 22:
					// animFrame records the start frame of the bonus, and bonusType maps forms 20
					// to 22 onto 0 to 2.
					this.bonusActive = 1;
					this.animFrame = this.frameCounter;
					this.bonusType = form - 20;
				default:
					break;
			}

		}
	}

	public final void onSpriteDefeated(final int enemy) {
		this.actors3[enemy].life = 0;
		this.attackFlag2 = 0;
		// Column 6 of the enemy's stats row is its money reward and column 5 its experience.
		this.money += this.enemyStats[this.actors3[enemy].kind][6];
		// experience is only gained below level 99, or at 99 until it is full
		if (gameData.entries[this.playerIndex].level < 99 || gameData.entries[this.playerIndex].level == 99
				&& gameData.entries[this.playerIndex].exp < gameData.entries[this.playerIndex].nextExp) {
			gameData.entries[this.playerIndex].exp += this.enemyStats[this.actors3[enemy].kind][5];
		}

		// The defeat frame and animation state 4 let later frames time the defeat animation.
		this.actors3[enemy].defeatFrame = this.frameCounter;
		this.actors3[enemy].animState = 4;
	}
}
