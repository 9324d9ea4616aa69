/*
 * Decides whether actors can step between cells on a 16-pixel tile grid, fires enemy bullets, and
 * loads per-event sprites, id records and text from resource files. canStep turns a pixel position
 * and direction into the cell ahead. It asks classifyTile, then checkTile, about that cell, lets
 * active traps veto the step, and reports 2 when the cursor tile is reached; scanPath repeats
 * canStep tile by tile. initEvents and loadIdTable both read records chosen by eventId, so eventId
 * must be set before either is called. They share resourceStream, the actor arrays and the map
 * layers with the movement code.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
	public boolean paused;
	public byte[] imageData;
	public static Graphics graphics;
	public short mode2;
	public short scrollY;
	public byte stage;
	public int cameraY;
	public FrameData gameData;
	public byte enemyCount;
	public String message2;
	/**
	 * Indexed [row][column], that is [cellY][cellX]; checkTile adds an offset to the signed bytes
	 * that depends on flags2[2].
	 */
	public byte[][] mapTiles;
	public byte[][] mapData;
	/**
	 * Element 2 selects which rule set checkTile uses: values 2 and 3 take the first branch,
	 * everything else the second.
	 */
	public byte[] flags2;
	public Image[] buttonImages;
	public Image[] itemImages;
	public Image[] effectImages;
	public MovingSprite[] actors;
	public MovingSprite[] actors2;
	public byte[][] dialogText;
	public byte[][] codes;
	public byte[][] dropTable;
	public Random random;
	public int attackActive2;
	public int frameIndex;
	public int cursorIndex;
	public int actionTimer;
	public String itemName;
	/**
	 * canStep reads the first 10 entries; an entry with active 1 blocks its tileX/tileY cell.
	 */
	public Trap[] traps;
	public int countdown2;
	public int choiceTime;
	public String[] dialogLines;
	public int bonusActive;
	public int checksum;
	/**
	 * Opened and closed inside initEvents and loadIdTable and set back to null after each read.
	 */
	public InputStream resourceStream;
	/**
	 * Pixel coordinates, compared against the probed pixel position in canStep through absDiff.
	 */
	public int playerX;
	public int playerY;
	/**
	 * Tile coordinates, compared with cell indices in canStep and used to place event sprites in
	 * initEvents.
	 */
	public int cursorX;
	public int cursorY;
	public int facing;
	public int chunkOffset;
	public int actionType3;
	public int attackLevel;
	public int bonus;
	public int dialogFlag;
	public short levelId;
	public boolean moving;
	public byte eventId;
	public byte actionCount;
	public byte blendMode;
	public int damageShown;
	public Enemy[] actors3;
	/**
	 * spawnPath scans the first 10 slots, and active 0 marks a slot as free.
	 */
	public Bullet[] bullets;
	public ResourceReader audio;
	private int resourceState;

	// Returns 0 when the step is blocked, 1 when it is free and 2 when it reaches the cursor tile.
	public final int canStep(int cellX, int cellY, int pixelX, int pixelY, int direction, int size) {
		// The catch at the end discards exceptions, so anything thrown before status is assigned,
		// such as an out-of-range cell index, leaves the step blocked at 0.
		int status = 0;
		// Set to 0 when the probed cell equals the current cell; checkTile is then skipped and the
		// step counts as free.
		int needCheck = 1;
		int nextCellX = 0;
		int nextCellY = 0;
		int nextPixelX = pixelX;
		int nextPixelY = pixelY;
		try {
			if (direction == 0) {
				nextCellX = cellX;
				// Probes the row above the tile. For pixelY 40, 24 % 16 is not 0, so nextCellY is
				// 1; for pixelY 48, 32 divides evenly and gives 32/16 - 1 = 1. A pixel on an exact
				// line belongs to the cell that ends there, the same rule setTileRange uses.
				if ((nextPixelY - 16) >= 0) {
					if (((nextPixelY - 16) % 16) == 0) {
						nextCellY = ((nextPixelY - 16) / 16) - 1;
					} else {
						nextCellY = (nextPixelY - 16) / 16;
					}
				} else {
					// -1 is passed on as a row index outside the map.
					nextCellY = -1;
				}
				if (nextCellY == cellY) {
					needCheck = 0;
				}
			} else if (direction == 1) {
				nextCellX = cellX;
				// Uses the lower edge pixelY + size. For pixelY 40 and size 16, 56/16 is 3; for
				// pixelY 48, 64 divides evenly and gives 3.
				if (((nextPixelY + size) % 16) == 0) {
					nextCellY = ((nextPixelY + size) / 16) - 1;
				} else {
					nextCellY = (nextPixelY + size) / 16;
				}
				if (nextCellY == cellY) {
					needCheck = 0;
				}
			} else if (direction == 2) {
				// Uses the left edge pixelX - 7 - size: pixelX 40 with size 16 gives 17/16 = 1.
				if ((nextPixelX - 7 - size) >= 0) {
					nextCellX = (nextPixelX - 7 - size) / 16;
				} else {
					nextCellX = -1;
				}
				nextCellY = cellY;
				if (nextCellX == cellX) {
					needCheck = 0;
				}
			} else if (direction == 3) {
				// Uses the right edge: pixelX 40 with size 16 gives 63/16 = 3. From cellX 2 that
				// differs, so the tile is checked.
				nextCellX = (nextPixelX + 7 + size) / 16;
				nextCellY = cellY;
				if (nextCellX == cellX) {
					needCheck = 0;
				}
			}
			// The same cell is passed for both the left/right and the top/bottom arguments. Any
			// result other than 0 leaves status at 0.
			int outCode = classifyTile(nextCellX, nextCellX, nextCellY, nextCellY, cellX, cellY);
			if (outCode == 0) {
				if (needCheck == 1) {
					status = checkTile(nextPixelX, nextPixelY, nextCellX, nextCellX, nextCellY, nextCellY, cellX, cellY, direction);
				} else {
					status = 1;
				}
				// An active trap on the target cell blocks the step, even when needCheck was 0 and
				// the step had counted as free.
				for (int i = 0; i < 10; i++) {
					if (traps[i].active == 1) {
						if (nextCellY == traps[i].tileY && nextCellX == traps[i].tileX) {
							status = 0;
							break;
						}
					}
				}
				if (direction == 0 || direction == 1) {
					// Vertical steps turn into 2 only when the player is within 16 pixels
					// vertically (exactly 16 still passes) and the cursor is in the actor's
					// column, on its row or the row ahead.
					if (absDiff(playerY, nextPixelY) > 16 || cursorX != cellX) {
						return status;
					}
					if (direction == 0) {
						if (cursorY == cellY - 1 || cursorY == cellY) {
							status = 2;
						}
					} else if (cursorY == cellY + 1 || cursorY == cellY) {
						status = 2;
					}
				} else if (direction == 2 || direction == 3) {
					// Horizontal steps use a strict bound: a distance of exactly 16 does not
					// qualify. The cursor must be on the actor's row.
					if (absDiff(playerX, nextPixelX) < 16 && cursorY == cellY) {
						if (direction == 2) {
							if (cursorX == cellX - 1 || cursorX == cellX) {
								status = 2;
							}
						} else if (cursorX == cellX + 1 || cursorX == cellX) {
							status = 2;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * For example, absDiff(24, 40) and absDiff(40, 24) both give 16.
	 */
	public final int absDiff(int value1, int value2) {
		int result;
		if ((result = value1 - value2) < 0) {
			result = -1 * result;
		}
		return result;
	}

	public final int scanPath(int distance, int startCellX, int startCellY, int startPixelX, int startPixelY,
			int direction, int mode) {
		// Walks in 16-pixel steps, keeping cell and pixel positions in step with each other.
		// Probes use size 16 and return the result of the last probe.
		int pixelX = startPixelX;
		int pixelY = startPixelY;
		int cellX = startCellX;
		int cellY = startCellY;
		int result = 0;
		int scanned = 0;
		boolean stopped = false;
		// A distance of 0 means one tile.
		if (distance == 0) {
			distance = 16;
		}
		while (stopped == false && scanned < distance) {
			// Probes from the current position, then advances one tile.
			result = canStep(cellX, cellY, pixelX, pixelY, direction, 16);
			switch (direction) {
			case 0:
				cellY -= 1;
				pixelY -= 16;
				break;
			case 1:
				cellY += 1;
				pixelY += 16;
				break;
			case 2:
				cellX -= 1;
				pixelX -= 16;
				break;
			case 3:
				cellX += 1;
				pixelX += 16;
				break;
			}
			// Counts pixels, so a distance that is not a multiple of 16 rounds up: 20 allows
			// probes at 0 and 16, two tiles.
			scanned += 16;
			// Mode 0 stops at the first result that is not free (0 or 2); any other mode passes
			// over blocked tiles and stops only on 2.
			if (mode == 0) {
				if (result != 1) {
					stopped = true;
				}
			} else if (result == 2) {
				stopped = true;
			}
		}
		return result;
	}

	// Returns 1 when the given tiles can be entered in the given direction, else 0.
	public final int checkTile(int pixelX, int pixelY, int cellLeft, int cellRight, int cellTop, int cellBottom,
			int actorCellX, int actorCellY, int direction) {
		// Starts blocked, so any tile matching no rule below stays impassable.
		int passable = 0;
		// Never reassigned, so every passable = specialTile below blocks the step.
		int specialTile = 0;
		int offset;
		// Tile bytes are signed; shift them into 0..255 except on map types 2 and 3.
		if (flags2[2] == 2 || flags2[2] == 3) {
			offset = 0;
		} else {
			offset = 128;
		}
		// The top/left and bottom/right values are the corners of the probed area; centerSub (from
		// mapTiles) and centerRaw (from mapData) come from the actor's own cell.
		int topMain = mapTiles[cellTop][cellLeft] + offset;
		int bottomMain = mapTiles[cellBottom][cellRight] + offset;
		int topSub = mapData[cellTop][cellLeft] + offset;
		int bottomSub = mapData[cellBottom][cellRight] + offset;
		int centerSub = mapTiles[actorCellY][actorCellX] + offset;
		int centerRaw = mapData[actorCellY][actorCellX] + offset;
		if (flags2[2] == 2 || flags2[2] == 3) {
			// Both layers must lie under their limits before the exclusions apply. Main 11 and sub
			// 22–24 always block; main 45–49 blocks only leftward moves and main 40–44 only
			// rightward. For example, topMain 45 passes when moving right but is blocked when
			// moving left.
			if (topMain < 60 && bottomMain < 60 && (topSub < 30 && bottomSub < 30)) {
				passable = 1;
				if (topMain == 11) {
					passable = 0;
				}
				if (bottomMain == 11) {
					passable = 0;
				}
				if ((topSub >= 22 && topSub <= 24) || (bottomSub >= 22 && bottomSub <= 24)) {
					passable = 0;
				}
				if (direction == 2) {
					if ((topMain >= 45 && topMain <= 49) || (bottomMain >= 45 && bottomMain <= 49)) {
						passable = 0;
					}
				} else if (direction == 3) {
					if ((topMain >= 40 && topMain <= 44) || (bottomMain >= 40 && bottomMain <= 44)) {
						passable = 0;
					}
				}
			}
		} else {
			// Both corners in sub ranges 180–188 or 191–195 make the tile passable. This stands
			// unless the next test also holds and then blocks.
			if (((topSub >= 180 && topSub <= 188) || (topSub >= 191 && topSub <= 195))
					&& ((bottomSub >= 180 && bottomSub <= 188) || (bottomSub >= 191 && bottomSub <= 195))) {
				passable = 1;
			}
			// Main values under 101 on both corners are required, plus subs under 111 on both
			// corners or 121–122 on either corner.
			if (topMain < 101 && bottomMain < 101 && ((topSub < 111 && bottomSub < 111)
					|| (topSub >= 121 && topSub <= 122) || (bottomSub >= 121 && bottomSub <= 122))) {
				passable = 1;
				// These main and sub codes block the step in every direction.
				switch (topMain) {
				case 3:
					passable = specialTile;
					break;
				case 8:
					passable = specialTile;
					break;
				}
				switch (bottomMain) {
				case 3:
					passable = specialTile;
					break;
				case 8:
					passable = specialTile;
					break;
				}
				switch (topSub) {
				case 72:
					passable = specialTile;
					break;
				case 73:
					passable = specialTile;
					break;
				case 75:
					passable = specialTile;
					break;
				case 76:
					passable = specialTile;
					break;
				}
				switch (bottomSub) {
				case 72:
					passable = specialTile;
					break;
				case 73:
					passable = specialTile;
					break;
				case 75:
					passable = specialTile;
					break;
				case 76:
					passable = specialTile;
					break;
				}
				if (direction == 0) {
					// Sub 105–107 blocks a vertical move unless pixelX % 16 is 8, the column
					// centre: pixelX 40 passes this test. The later checks in the same branch can
					// still block.
					if ((topSub >= 105 && topSub <= 107) || (bottomSub >= 105 && bottomSub <= 107)) {
						passable = specialTile;
						if ((pixelX % 16) == 8) {
							passable = 1;
						}
					}
					if ((centerSub >= 75 && centerSub <= 78) || (centerRaw >= 100 && centerRaw <= 104)) {
						passable = specialTile;
					}
					// Moving up needs both corners in 100–104 to block; moving down (below) blocks
					// when either corner is in that range.
					if ((topSub >= 100 && topSub <= 104) && (bottomSub >= 100 && bottomSub <= 104)) {
						passable = specialTile;
					}
				} else if (direction == 1) {
					if ((topSub >= 105 && topSub <= 107) || (bottomSub >= 105 && bottomSub <= 107)) {
						passable = specialTile;
						if ((pixelX % 16) == 8) {
							passable = 1;
						}
					}
					if (centerSub >= 100 && centerSub <= 104) {
						passable = specialTile;
					}
					if ((topMain >= 75 && topMain <= 78) || (bottomMain >= 75 && bottomMain <= 78)) {
						passable = specialTile;
					}
					if ((topSub >= 100 && topSub <= 104) || (bottomSub >= 100 && bottomSub <= 104)) {
						passable = specialTile;
					}
				} else if (direction == 2) {
					// Horizontal moves test the actor's own cell as well as the target corners.
					// Sub 105–107 blocks them with no centring exception.
					if ((centerSub >= 79 && centerSub <= 82) || (centerSub == 87)
							|| (centerRaw >= 105 && centerRaw <= 107)) {
						passable = specialTile;
					}
					if ((topMain >= 83 && topMain <= 87) || (bottomMain >= 83 && bottomMain <= 87)) {
						passable = specialTile;
					}
					if ((topSub >= 105 && topSub <= 107) || (bottomSub >= 105 && bottomSub <= 107)) {
						passable = specialTile;
					}
				} else if (direction == 3) {
					if ((centerSub >= 83 && centerSub <= 87) || (centerRaw >= 105 && centerRaw <= 107)) {
						passable = specialTile;
					}
					if ((topMain >= 79 && topMain <= 82) || (bottomMain >= 79 && bottomMain <= 82)
							|| topMain == 87 || bottomMain == 87) {
						passable = specialTile;
					}
					if ((topSub >= 105 && topSub <= 107) || (bottomSub >= 105 && bottomSub <= 107)) {
						passable = specialTile;
					}
				}
			}
		}
		return passable;
	}

	public final void setTileRange(int npcIndex) {
		// Uses the same rounding as canStep. Actors stand with pixelY on the bottom edge of their
		// tile, so pixelY 48 gives tileY 2, and pixelX 40 gives tileX 2.
		actors3[npcIndex].tileX = actors3[npcIndex].pixelX / 16;
		if ((actors3[npcIndex].pixelY % 16) == 0) {
			actors3[npcIndex].tileY = (actors3[npcIndex].pixelY / 16) - 1;
		} else {
			actors3[npcIndex].tileY = actors3[npcIndex].pixelY / 16;
		}
	}

	// Places a bullet in the first free slot, one tile ahead of the enemy.
	public final void spawnPath(int npcIndex) {
		int freeIndex = -1;
		boolean found = false;
		// Takes the first slot with active 0. When all 10 are active, nothing is spawned.
		for (int i = 0; found == false && i < 10; i++) {
			if (bullets[i].active == 0) {
				freeIndex = i;
				found = true;
			}
		}
		if (freeIndex != -1) {
			// kind sets the direction: 0 lowers tileY, 1 raises it, 2 lowers tileX, 3 raises it.
			// Any other kind keeps whatever tile the slot held before.
			switch (actors3[npcIndex].kind) {
			case 0:
				bullets[freeIndex].tileX = actors3[npcIndex].tileX;
				bullets[freeIndex].tileY = actors3[npcIndex].tileY - 1;
				break;
			case 1:
				bullets[freeIndex].tileX = actors3[npcIndex].tileX;
				bullets[freeIndex].tileY = actors3[npcIndex].tileY + 1;
				break;
			case 2:
				bullets[freeIndex].tileX = actors3[npcIndex].tileX - 1;
				bullets[freeIndex].tileY = actors3[npcIndex].tileY;
				break;
			case 3:
				bullets[freeIndex].tileX = actors3[npcIndex].tileX + 1;
				bullets[freeIndex].tileY = actors3[npcIndex].tileY;
				break;
			}
			bullets[freeIndex].direction = actors3[npcIndex].kind;
			// Places the bullet at the tile centre: tileX 3 and tileY 2 give pixel (56, 40),
			// unlike actors, which sit on the bottom edge.
			bullets[freeIndex].pixelX = bullets[freeIndex].tileX * 16 + 8;
			bullets[freeIndex].pixelY = 16 * (bullets[freeIndex].tileY + 1) - 8;
			// Records the firing enemy's index and resets the life and animation frame for the
			// reused slot.
			bullets[freeIndex].owner = npcIndex;
			bullets[freeIndex].life = 2;
			bullets[freeIndex].active = 1;
			bullets[freeIndex].frame = 0;
		}
	}

	public final void initEvents() {
		System.out.println("InitAutoEvent");
		// Resets shared state first, then loads records chosen by eventId. eventId must lie in
		// 0..36 because sizes has 37 entries.
		resetState();
		bonusActive = 0;
		damageShown = 0;
		attackActive2 = 0;
		frameIndex = 0;
		choiceTime = 0;
		actionType3 = 0;
		attackLevel = 0;
		bonus = 0;
		actionTimer = 0;
		checksum = 500;
		chunkOffset = 8;
		actionCount = 0;
		blendMode = 0;
		stage = 0;
		choiceTime = 0;
		itemName = "";
		moving = false;
		int index = 0;
		// Only entries 0..36 are filled; the rest of the 45 stay 0.
		int[] counts = new int[45];
		counts[0] = 56;
		counts[1] = 20;
		counts[2] = 54;
		counts[3] = 84;
		counts[4] = 70;
		counts[5] = 10;
		counts[6] = 24;
		counts[7] = 10;
		counts[8] = 20;
		counts[9] = 90;
		counts[10] = 6;
		counts[11] = 18;
		counts[12] = 58;
		counts[13] = 62;
		counts[14] = 144;
		counts[15] = 102;
		counts[16] = 60;
		counts[17] = 38;
		counts[18] = 42;
		counts[19] = 48;
		counts[20] = 44;
		counts[21] = 6;
		counts[22] = 70;
		counts[23] = 38;
		counts[24] = 86;
		counts[25] = 24;
		counts[26] = 28;
		counts[27] = 32;
		counts[28] = 30;
		counts[29] = 14;
		counts[30] = 4;
		counts[31] = 72;
		counts[32] = 48;
		counts[33] = 42;
		counts[34] = 48;
		counts[35] = 18;
		counts[36] = 68;
		int[] eventCounts = counts;

		int offset = 0;
		System.out.println(new StringBuffer("AECnt").append(eventId).toString());
		// dropTable becomes text source 2 for readTexts.
		dropTable = this.audio.readPages("/r/event.dat", eventId, eventCounts[eventId] * 2);
		int[] sizes = new int[37];
		sizes[0] = 9;
		sizes[1] = 9;
		sizes[2] = 9;
		sizes[3] = 108;
		sizes[4] = 9;
		sizes[5] = 18;
		sizes[6] = 9;
		sizes[7] = 9;
		sizes[8] = 18;
		sizes[9] = 18;
		sizes[10] = 18;
		sizes[11] = 9;
		sizes[12] = 0;
		sizes[13] = 27;
		sizes[14] = 27;
		sizes[15] = 18;
		sizes[16] = 9;
		sizes[17] = 9;
		sizes[18] = 9;
		sizes[19] = 9;
		sizes[20] = 9;
		sizes[21] = 9;
		sizes[22] = 9;
		sizes[23] = 9;
		sizes[24] = 144;
		sizes[25] = 54;
		sizes[26] = 54;
		sizes[27] = 9;
		sizes[28] = 9;
		sizes[29] = 27;
		sizes[30] = 18;
		sizes[31] = 108;
		sizes[32] = 18;
		sizes[33] = 9;
		sizes[34] = 27;
		sizes[35] = 9;
		sizes[36] = 9;
		int[] sizes2 = sizes;
		// Each event's sprite records are 9 bytes; skip the records of the earlier events.
		for (int i = 0; i < eventId; i++) {
			offset += sizes2[i];
		}
		// Event 12 has size 0, so actors2 is null; its case below touches only actors3. For
		// eventId 5, offset is 9+9+9+108+9 = 144 and two records are read.
		if (sizes2[eventId] / 9 >= 1) {
			byte[][] table = new byte[(sizes2[eventId] / 9)][9];
			// Read failures are discarded, which leaves table rows zero-filled, so sprites are
			// still built from zeros.
			try {
				resourceStream = getResource(getClass(), "/r/gusangdata.dat");
				resourceStream.skip((long) offset);
				for (int i = 0; i < sizes2[eventId] / 9; i++) {
					resourceStream.read(table[i], 0, 9);
				}
				resourceStream.close();
				resourceStream = null;
			} catch (Exception e1) {
			}
			actors2 = new MovingSprite[(sizes2[eventId] / 9)];
			for (index = 0; index < sizes2[eventId] / 9; index++) {
				// The 9 bytes of each record are passed to the MovingSprite constructor in order.
				actors2[index] = new MovingSprite(table[index][0], table[index][1], table[index][2], table[index][3],
						table[index][4], table[index][5], table[index][6], table[index][7], table[index][8]);
			}
		} else {
			actors2 = null;
		}
		switch (eventId) {
		case 3:
			// Event 3 has 108 bytes, or 12 records. Sprites 0 and 11 align to their tile's right
			// edge (+16), the others to its centre (+8), all on the bottom edge.
			for (index = 0; index < actors2.length; index++) {
				if (index != 0 && index != 11) {
					actors2[index].pixelX = actors2[index].tileX * 16 + 8;
				} else {
					actors2[index].pixelX = actors2[index].tileX * 16 + 16;
				}
				actors2[index].pixelY = (actors2[index].tileY + 1) * 16;
				actors2[index].stepSize = 8;
			}
			break;
		case 9:
			loadHudImages(1);
			// Events 9, 10 and 30 use actors2[1]; their 18-byte sizes supply exactly two records.
			actors2[1].direction = 0;
			actors2[1].tileSize = 4;
			break;
		case 10:
			actors2[0].tileX = cursorX;
			actors2[0].tileY = cursorY;
			actors2[0].updatePixelFromTile();
			// Puts the second sprite two tiles left of the cursor.
			actors2[1].tileX = cursorX - 2;
			actors2[1].tileY = cursorY;
			actors2[1].updatePixelFromTile();
			actors2[0].tileSize = 4;
			loadHudImages(1);
			break;
		case 11:
			actors2[0].tileX = cursorX;
			actors2[0].tileY = cursorY;
			actors2[0].updatePixelFromTile();
			loadHudImages(1);
			// Assumes actors3 holds at least five enemies; these fixed placements are separate
			// from the enemyCount loop below.
			actors3[0].tileX = 1;
			actors3[0].tileY = 35;
			actors3[1].tileX = 2;
			actors3[1].tileY = 35;
			actors3[2].tileX = 3;
			actors3[2].tileY = 35;
			actors3[3].tileX = 4;
			actors3[3].tileY = 35;
			actors3[4].tileX = 2;
			actors3[4].tileY = 34;
			for (index = 0; index < 5; index++) {
				actors3[index].pixelX = actors3[index].tileX * 16 + 8;
				actors3[index].pixelY = (actors3[index].tileY + 1) * 16;
			}
			for (index = 0; index < enemyCount; index++) {
				actors3[index].health = 5;
				actors3[index].speed = 4;
			}
			break;
		case 12:
			for (index = 0; index < enemyCount; index++) {
				actors3[index].health = 5;
				actors3[index].speed = 4;
			}
			actors3[4].kind = 1;
			break;
		case 17:
			actors2[0].tileX = cursorX;
			actors2[0].tileY = cursorY;
			actors2[0].updatePixelFromTile();
			loadHudImages(1);
			break;
		case 26:
			loadHudImages(0);
			for (index = 0; index < enemyCount; index++) {
				actors3[index].state = 0;
				actors3[index].health = 5;
			}
			break;
		case 28:
			// Changes the actors array, not the event sprites.
			actors[0].tileSize = 4;
			actors[2].tileSize = 4;
			break;
		case 29:
			actors2[0].tileX = cursorX;
			actors2[0].tileY = cursorY;
			actors2[0].updatePixelFromTile();
			loadHudImages(1);
			break;
		case 30:
			actors2[0].tileX = cursorX;
			actors2[0].tileY = cursorY;
			actors2[0].updatePixelFromTile();
			actors2[1].tileX = cursorX;
			actors2[1].tileY = cursorY;
			actors2[1].updatePixelFromTile();
			loadHudImages(1);
			break;
		case 35:
			actors2[0].tileX = cursorX;
			actors2[0].tileY = cursorY;
			actors2[0].tileSize = 4;
			actors2[0].updatePixelFromTile();
			loadHudImages(1);
			actors3[0].tileX = 12;
			actors3[0].tileY = 18;
			actors3[0].pixelX = actors3[0].tileX * 16 + 8;
			actors3[0].pixelY = (actors3[0].tileY + 1) * 16;
			actors3[0].kind = 1;
			actors3[0].health = 5;
			actors3[0].speed = 4;
			break;
		}
	}

	public final void loadIdTable() {
		// Cleared before the read so the old record is dropped even if loading fails.
		gameData.rawData = null;
		int i = 0;
		byte[][] table = new byte[38][13];
		try {
			resourceStream = getResource(getClass(), "/r/id.dat");
			// Skips 559 bytes, then reads 38 records of 13 bytes; eventId must be 0..37. Byte 9 of
			// the chosen record gives cursorIndex, except for event 37.
			resourceStream.skip(559);
			for (i = 0; i < 38; i++) {
				resourceStream.read(table[i], 0, 13);
			}
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		gameData.rawData = new byte[13];
		for (i = 0; i < 13; i++) {
			gameData.rawData[i] = table[eventId][i];
		}
		if (eventId == 37) {
			// Pick a random target that differs from the current level.
			int dungeonCount = 9;
			int[] dungeonIds = new int[dungeonCount + 1];
			dungeonIds[0] = 21;
			dungeonIds[1] = 7;
			dungeonIds[2] = 23;
			dungeonIds[3] = 6;
			dungeonIds[4] = 35;
			dungeonIds[5] = 40;
			dungeonIds[6] = 28;
			dungeonIds[7] = 25;
			dungeonIds[8] = 15;
			dungeonIds[dungeonCount] = 9;
			// The remainder lies in -9..9, so idx is 0..9. On a match with levelId the next entry
			// is taken, and 10 wraps to 0. The ten ids are distinct, so the result always differs
			// from levelId: levelId 9 with idx 9 moves to idx 0, which is 21.
			int idx = Math.abs(random.nextInt() % 10);
			if (dungeonIds[idx] == levelId) {
				idx++;
			}
			if (idx > 9) {
				idx = 0;
			}
			cursorIndex = dungeonIds[idx];
		} else {
			cursorIndex = table[eventId][9];
		}
	}

	public final String[] readTexts(int startIndex, int count, int sourceType) {
		String[] texts = new String[count];
		byte[][] sourceArray = (byte[][]) null;
		// sourceType must be 0, 1 or 2; any other value leaves sourceArray null, and its length
		// check throws.
		if (sourceType == 0) {
			sourceArray = dialogText;
		} else if (sourceType == 1) {
			sourceArray = codes;
		} else if (sourceType == 2) {
			sourceArray = dropTable;
		}
		int destIndex = 0;
		// An out-of-range request returns dot placeholders that grow by two dots each: count 3
		// gives "..", "....", "......".
		if (startIndex + count > sourceArray.length) {
			texts[0] = "..";
			for (int i = 1; i < count; i++) {
				texts[i] = (new StringBuffer("..")).append(texts[i - 1]).toString();
			}
			return texts;
		}
		for (int j = startIndex; j < startIndex + count; j++) {
			// Null rows become empty strings. A row that fails UTF-8 decoding leaves its slot
			// null.
			if (sourceArray[j] != null) {
				try {
					texts[destIndex] = new String(sourceArray[j], "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				texts[destIndex] = "";
			}
			destIndex++;
		}
		if (sourceType == 1) {
			// With sourceType 1 and dialogFlag 1, the fourth character of entry 7 goes into
			// dialogLines[0], whose 5-element array is created on first use. This requires count
			// to be at least 8.
			if (dialogFlag == 1) {
				if (dialogLines == null) {
					dialogLines = new String[5];
				}
				if ((texts[7]).length() < 4) {
					texts[6].substring(3, 4);
				} else {
					dialogLines[0] = (texts[7]).substring(3, 4);
				}
			}
		}
		return texts;
	}

	public final int getNpcHp(int tileX, int tileY) {
		int npcHp = 0;
		// Chooses a facing from where the cursor lies relative to the tile, and returns 1 only
		// when the cursor is in row tileY + 1. For example, tile (4, 5), cursor (5, 6) and playerX
		// 88 (88 % 16 is 8) face direction 2 and return 1.
		if (cursorX >= tileX) {
			if (tileX + 1 == cursorX && playerX % 16 == 8) {
				if (tileY + 1 != cursorY) {
					setDirection(1, true, 0);
				} else {
					setDirection(2, true, 0);
					npcHp = 1;
				}
			} else {
				setDirection(3, true, 0);
			}
		} else if (tileY + 1 != cursorY) {
			setDirection(1, true, 0);
		} else {
			setDirection(3, true, 0);
			npcHp = 1;
		}
		return npcHp;
	}

	public final void setEvent(int eventIndex, int direction, boolean visible) {
		actors2[eventIndex].moving = visible;
		actors2[eventIndex].direction = direction;
		// Every call resets the step size to 8.
		actors2[eventIndex].stepSize = 8;
	}

	public final void setEventPos(int eventIndex, int pixelX, int pixelY, int tileSize) {
		actors2[eventIndex].pixelX = pixelX;
		actors2[eventIndex].pixelY = pixelY;
		// Must follow the pixel assignment, since the tile is derived from the new pixels;
		// setEventTile below does the reverse.
		actors2[eventIndex].updateTileFromPixel();
		actors2[eventIndex].tileSize = tileSize;
	}

	public final void setEventTile(int eventIndex, int tileX, int tileY, int tileSize) {
		actors2[eventIndex].tileX = tileX;
		actors2[eventIndex].tileY = tileY;
		actors2[eventIndex].tileSize = tileSize;
		actors2[eventIndex].updatePixelFromTile();
	}

	public final void setDirection(int direction, boolean moving, int eventMode) {
		this.moving = moving;
		facing = direction;
		if (eventMode == 1) {
			// actionCount is a byte, so after 127 the increment wraps to -128.
			actionCount++;
		}
	}

}
