/*
 * A MIDP Canvas for a tile-based game that keeps all game state in public fields shared by the
 * methods below. Each frame, actors are moved, the camera is placed over the tile map (flags2
 * gives its size in 16-pixel tiles, and the bottom 36 pixels stay outside the map view), and
 * dialogue or hint lines are drawn through the static Graphics g. Story progress runs on
 * eventCode2: checkEventTrigger decides when the current event fires, and handleMove can turn an
 * exit code into a blocked move with a hint. loadState either starts a new game or rebuilds state
 * from a saved record, and screenId, nextScreen and mode2 select what runs next.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas 
	implements Runnable, GameTables
{
	public boolean running;
	public byte[] buffer2;
	public SaveStore menu;
	/**
	 * Shared by every draw helper here, so it must be set before any of them runs.
	 */
	public static Graphics g;
	public Image bufferImage;
	public static int screenHeight;
	public static int screenWidth;
	public short mode2;
	public short scrollY;
	public byte stage;
	public int cameraX2;
	public int cameraY2;
	public FrameData gameData;
	public byte enemyCount;
	/**
	 * Index 0 is the map height and index 1 the map width, both counted in 16-pixel tiles, as
	 * updateCamera reads them.
	 */
	public byte[] flags2;
	public Image[] tileImages;
	public Image[] charImages;
	public Image[] iconImages;
	public Image[] faceImages;
	public Image[] effectImages;
	public Image[] buttonImages2;
	public Actor[] actors2;
	public byte[][] tileMap;
	public byte[][] objectMap;
	public int frameCounter;
	public static byte soundFlag;
	public static byte inputState;
	public Random random;
	public short tick;
	public int keyState;
	public int keyRepeat;
	public int frameTick;
	public int blinkTick;
	public int scrollTick;
	public int barWidth;
	public MapEvent[] mapEvents;
	public int[][] effectSlotsB;
	public int animFrame;
	public int comboCount;
	public int hitCount;
	public int animTimer;
	public int bagLimit;
	public int itemCount;
	/**
	 * Holds 76 entries: the history indices of non-empty items come first, then 99 marks every
	 * unused entry (see computeVisibleSlots).
	 */
	public int[] bagSlots;
	public int moveMode;
	public int[] bonusTable;
	public int nextScreen;
	public short[][] counters2;
	public int screenId;
	public String[] hintTexts;
	public int phase;
	public int barX;
	public int drawMode;
	public int animTimer2;
	public int currentLevel;
	public int hitFlag;
	public int[][] cardTable;
	public int collisionX;
	public int collisionY;
	/**
	 * Chooses screen 28 over 31 in handleSoftKey while it is above zero; it is read from the save
	 * and lowered by one on every initTables call.
	 */
	public int checksum;
	public int playerX;
	public int playerY;
	public int cursorX;
	public int cursorY;
	public int facing;
	public int chunkIndex;
	public int cellHeight;
	public int cellWidth;
	public int cellRows;
	public int counter;
	public int classId;
	public int dialogFlag;
	public short levelId;
	public short subStage;
	public boolean moving;
	public byte eventCode2;
	public byte eventTrigger;
	public byte actionCount;
	public byte menuIndex3;
	public byte optionCount;
	public byte dialogIndex;
	public int money;
	public byte bonusCount;
	public int bossStage;
	public byte playerIndex;
	public byte charClass;
	public byte baseFlag;
	public Enemy[] enemies;
	/**
	 * Margins that center a map smaller than the view; both stay zero when the map fills the
	 * screen.
	 */
	public int offsetX;
	public int offsetY;
	public int fontHeight;
	public int charWidth;

	/**
	 * Moves script actor index toward its target column. With flag 0 the target is cursorX+1, or
	 * cursorX+2 while actionCount is 23; with any other flag it is cursorX, and yTile is also set
	 * to 4. The actor counts as arrived only on that column with mapX % 16 == 8, the middle of a
	 * 16-pixel tile. On arrival act is set, facing changes and actionCount goes up once; otherwise
	 * idleAct is kept with the true flag.
	 */
	public final void tryStep(int index, int idleAct, int newFacing, int act, int flag)
	{
		int n = this.cursorX + 1;

		if (flag == 0)
		{
			if(this.actionCount == 23)
				n = this.cursorX + 2;
		
			if (this.actors2[index].playerX == n && this.actors2[index].mapX % 16 == 8)
			{
				setEvent(index, act, false);
				this.facing = newFacing;
				this.actionCount++;
			}
			else
			{
				setEvent(index, idleAct, true);
			}
		}
		else if (this.actors2[index].playerX == this.cursorX && this.actors2[index].mapX % 16 == 8)
		{
			setEvent(index, act, false);
			this.actors2[index].yTile = 4;
			this.facing = newFacing;
			this.actionCount++;
		}
		else
		{
			setEvent(index, idleAct, true);
		}
	}

	/**
	 * Only moving actors step, but every actor resyncs its tile from its pixel position, so tile
	 * coordinates stay right after any outside change to pixels.
	 */
	public final void updateSprites()
	{
		for (int i = 0; i < actors2.length; i++)
		{
			if (actors2[i].moving == true)
				actors2[i].move();
				
			actors2[i].updateTileFromPixel();
		}
	}

	/**
	 * Events 17 and 24 in moveMode 2 fill the screen with black lines every 4 pixels, starting at
	 * offsets 0..dialogIndex. Example: dialogIndex 1 paints rows 0,1,4,5,8,9..., and dialogIndex 3
	 * covers every row.
	 */
	public final void drawScreen2()
	{
		if (this.eventCode2 == 36 && this.moveMode == 2)
		{
			drawIntroScroll();
			return;
		}
		if (this.eventCode2 == 17 && this.moveMode == 2 || this.eventCode2 == 24 && this.moveMode == 2)
		{
			for (int i = 0; i <= this.dialogIndex; i++)
			{
				g.setColor(0);
				for (int j = i; j <= screenHeight; j += 4)
					g.drawLine(0, j, GameCanvas.screenWidth, j);
			}
			return;
		}
		if (this.moveMode == 1)
		{
			drawDialogueText();
			// Puts the button icon near the right edge, just above the two text lines.
			drawImage(this.buttonImages2[6], GameCanvas.screenWidth - 50 + 11, GameCanvas.screenHeight - 2 - 2 * this.fontHeight - this.buttonImages2[6].getHeight() - 1);
		}
	}

	/**
	 * dialogIndex picks a pair from names: entry 2k is the upper line and 2k+1 the lower one.
	 * Anchor 36 is Graphics.LEFT | BOTTOM, so y is each line's baseline edge.
	 */
	public final void drawDialogueText()
	{
		drawResultBar(this.fontHeight * 2 + 4, 0);
		boolean special = false;
		// A first line holding an apostrophe or '<' switches to another color; otherwise the color
		// set earlier stays in use.
		if (this.gameData.names[this.dialogIndex * 2].indexOf("'") > -1 || this.gameData.names[this.dialogIndex * 2].indexOf("<") > -1)
			special = true;

		if (special == true)
			g.setColor(6619135);

		drawText(this.gameData.names[this.dialogIndex * 2], 8, GameCanvas.screenHeight - 2 - this.fontHeight, 36);
		drawText(this.gameData.names[this.dialogIndex * 2 + 1], 8, GameCanvas.screenHeight - 2, 36);
	}

	/**
	 * Resets dialogIndex and optionCount, then draws hint pair menuIndex3 (entries 2k and 2k+1) in
	 * white for indices 3, 8, 16 and 17 and in another color for the rest.
	 */
	public final void drawMenuLabel()
	{
		 dialogIndex = 0;
		 optionCount = 1;
		drawResultBar(this.fontHeight * 2 + 4, 0);
		switch (this.menuIndex3)
		{
		case 3: 
		case 8: 
		case 16: 
		case 17: 
			g.setColor(16777215);
			break;
		default:
			g.setColor(11862015);
			break;
		}
		drawText(this.hintTexts[this.menuIndex3 * 2], 8, GameCanvas.screenHeight - 2 - this.fontHeight, 36);
		drawText(this.hintTexts[this.menuIndex3 * 2 + 1], 8, GameCanvas.screenHeight - 2, 36);
	}

	// Returns 1 when the current event's trigger condition is met, else 0.
	public final int checkEventTrigger()
	{
		int triggered = 0;
		boolean ready = false;
		// First stage: a per-event precondition; codes without a case are always ready.
		switch (this.eventCode2)
		{
		case 7:
			if (this.bossStage >= 10)
				ready = true;
			break;
		case 27:
		case 31:
		case 36:
			if (this.bossStage == 1)
				ready = true;
			break;
		case 34:
			if (countItem(72) >= 5)
				ready = true;
			break;
		default:
			ready = true;
			break;
		}
		if (ready == true)
		{
			// A zone with both corner values 1 and 2 at zero means the event has no map area, so
			// only the level checks below can fire it.
			if (this.gameData.eventZone[1] == 0 && this.gameData.eventZone[2] == 0)
			{
				switch (this.eventCode2)
				{
				case 7:
				case 9:
					if (this.levelId == 46 && this.eventTrigger == 1)
					{
						triggered = 1;
						// Clearing eventTrigger means one trigger fires events 7 and 9 only once.
						this.eventTrigger = 0;
					}
					break;
				case 17:
					// Needs enemyCount of at least 1, since the last enemy's hp is read.
					if (this.levelId == 38 && this.enemies[this.enemyCount - 1].hp <= 0)
						triggered = 1;
					break;
				case 36:
					triggered = 1;
					break;
				default:
					break;
				}
			}
			else if (this.levelId == this.gameData.eventZone[0]
					&& this.gameData.eventZone[1] <= this.cursorX && this.cursorX <= this.gameData.eventZone[3]
					&& this.gameData.eventZone[2] <= this.cursorY && this.cursorY <= this.gameData.eventZone[4])
			{
				if (this.eventCode2 == 3)
				{
					if (this.facing == 1)
						triggered = 1;
				}
				else
				{
					triggered = 1;
				}
			}
		}
		return triggered;
	}

	/**
	 * Returns i, or 10 when the move is refused. A refusal flips facing and, for codes above 10,
	 * also shifts the position back 16 pixels; menuIndex3 is set to the hint to show.
	 */
	public final int handleMove(int i)
	{
		int eventIndex = -1, direction = 0, limit = 0, j = 0, index2 = 0;
		boolean flag = false;
		if (i < 10)
		{
			if (this.eventCode2 < 14 && this.levelId == 1 && i == 1)
			{
				i = 10;
				this.menuIndex3 = 3;
			}
			// Ranges of eventCode2 choose a frameTable row and how many of its entries to search.
			// For example eventCode2 10 uses row 3 with 4 entries, and codes of 31 or more skip
			// the search.
			if (this.eventCode2 < 2)
			{
				eventIndex = 0;
				limit = 2;
			}
			else if (this.eventCode2 < 3)
			{
				eventIndex = 1;
				limit = 2;
			}
			else if (this.eventCode2 < 5)
			{
				eventIndex = 2;
				limit = 1;
			}
			else if (this.eventCode2 < 15)
			{
				eventIndex = 3;
				limit = 5;
				if (this.eventCode2 >= 9)
					limit = 4;
			}
			else if (this.eventCode2 < 19)
			{
				eventIndex = 4;
				limit = 5;
			}
			else if (this.eventCode2 < 22)
			{
				eventIndex = 5;
				limit = 3;
			}
			else if (this.eventCode2 < 23)
			{
				eventIndex = 6;
				limit = 5;
			}
			else if (this.eventCode2 < 28)
			{
				eventIndex = 7;
				limit = 5;
				if (this.eventCode2 >= 25)
					limit = 4;
			}
			else if (this.eventCode2 < 31)
			{
				eventIndex = 8;
				limit = 1;
			}
			if (eventIndex >= 0)
			{
				while (!flag && j < limit)
				{
					if (this.levelId == GameTables.frameTable[eventIndex][j][0] && i == GameTables.frameTable[eventIndex][j][1])
					{
						flag = true;
						// Setting flag ends the loop, so j stays on the matching entry that
						// indexes tileCodes.
						continue;
					}
					j++;
				}
				if (flag == true)
				{
					i = 10;
					this.menuIndex3 = GameTables.tileCodes[this.eventCode2][j];
				}
			}
			// While dialogFlag is 0, every code below 10 is refused with hint 0, whatever the
			// tables say.
			if (this.dialogFlag == 0)
			{
				i = 10;
				this.menuIndex3 = 0;
			}
			direction = 0;
		}
		else if (i > 10)
		{
			if (this.eventCode2 < 33 && this.levelId == 9 && i == 11)
			{
				i = 10;
				this.menuIndex3 = 6;
			}
			if ((this.eventCode2 > 15 && this.eventCode2 < 30) && this.levelId == 0 && i == 11)
			{
				i = 10;
				if (this.eventCode2 < 30)
					this.menuIndex3 = 16;
				else
					this.menuIndex3 = 17;
			}
			if (this.eventCode2 < 27 && this.levelId == 21 && i == 11)
			{
				i = 10;
				this.menuIndex3 = 6;
			}
			direction = 1;
		}
		if (i == 10)
		{
			this.facing = flipDirection(this.facing);
			if (direction == 1)
				shiftPosition(this.facing, 16);
			chunkIndex = this.facing;
		}
		return i;
	}

	// Writes the decimal digits of n into arr1, least significant first; returns the digit count.
	public final int splitDigits(int[] arr1, int n)
	{
		// Finds the highest power of ten not above n, starting at 10^8, so at most nine digits are
		// written. Example: 12345 stops at j = 10000 with i = 5 and writes 5,4,3,2,1. Any n below
		// 10 ends with i = 1, so 0 writes one digit.
		boolean flag = false;
		int i = 9;
		int j = 100000000;
		int l = 0;
		while (!flag && i > 1)
		{
			if (n / j > 0)
			{
				flag = true;
			}
			else
			{
				j /= 10;
				i--;
			}
		}
		for (int i2 = i; i2 > 0; i2--)
		{
			arr1[l] = n - n / 10 * 10;
			n /= 10;
			l++;
		}
		return i;
	}

	/**
	 * Maps several levels onto one shared subStage value, for example 73 to 53; levels without a
	 * case keep their own number.
	 */
	public final void mapTileToIcon()
	{
		switch (this.levelId)
		{
		case 56: 
		case 71: 
		case 92: 
			this.subStage = 52;
			break;
		case 67: 
			this.subStage = 48;
			break;
		case 68: 
			this.subStage = 49;
			break;
		case 69: 
			this.subStage = 50;
			break;
		case 70: 
		case 81: 
			this.subStage = 56;
			break;
		case 72: 
		case 73: 
		case 74: 
			this.subStage = 53;
			break;
		case 75: 
		case 76: 
		case 77: 
			this.subStage = 54;
			break;
		case 78: 
		case 79: 
		case 80: 
			this.subStage = 55;
			break;
		case 82: 
		case 83: 
		case 84: 
		case 85: 
		case 86: 
			this.subStage = 57;
			break;
		case 87: 
			this.subStage = 62;
			break;
		case 88: 
			this.subStage = 63;
			break;
		case 89: 
			this.subStage = 64;
			break;
		case 90: 
			this.subStage = 65;
			break;
		case 91: 
			this.subStage = 66;
			break;
		case 93: 
			this.subStage = 67;
			break;
		case 94: 
			this.subStage = 68;
			break;
		default: 
			this.subStage = this.levelId;
		}
	}

	public final void updateCamera()
	{
		this.offsetX = 0;
		this.offsetY = 0;
		// Centering only applies when the map, in 16-pixel tiles, is smaller than the view; the
		// view height excludes the bottom 36 pixels.
		if (GameCanvas.screenWidth - this.flags2[1] * 16 > 0)
			this.offsetX = (GameCanvas.screenWidth - this.flags2[1] * 16) / 2;
		if (GameCanvas.screenHeight - this.flags2[0] * 16 - 36 > 0)
			this.offsetY = (GameCanvas.screenHeight - this.flags2[0] * 16 - 36) / 2;
			
		int[] center = new int[2];
		center[0] = GameCanvas.screenWidth >> 1;
		// The vertical center point is the middle of the map view plus 16.
		center[1] = (GameCanvas.screenHeight - 36) / 2 + 16;
		
		// Clamps the camera to the map edges. Example: screenWidth 176 and a map 20 tiles (320
		// pixels) wide give center 88; a player at x = 200 gets camera 112, and x = 250, past 232,
		// gets the right-edge limit 144.
		if (this.playerX <= center[0])
		{
			this.cameraX2 = 0;
		}
		else if (this.playerX >= this.flags2[1] * 16 - center[0])
		{
			if (this.flags2[1] * 16 > screenWidth)
				this.cameraX2 = this.flags2[1] * 16 - screenWidth;
			else
				this.cameraX2 = 0;
		}
		else
		{
			this.cameraX2 = this.playerX - (GameCanvas.screenWidth >> 1);
		}
		if (this.playerY <= center[1])
		{
			this.cameraY2 = 0;
		}
		else if (this.playerY >= this.flags2[0] * 16 - (GameCanvas.screenHeight - center[1] - 36))
		{
			if (this.flags2[0] * 16 > GameCanvas.screenHeight - 36)
				this.cameraY2 = this.flags2[0] * 16 - (GameCanvas.screenHeight - 36);
			else
				this.cameraY2 = 0;
		}
		else
			this.cameraY2 = this.playerY - center[1];
	}

	/**
	 * Returns histories[1] at the last slot among the first 72 whose histories[0] equals id, or 0
	 * when none does.
	 */
	public final int countItem(int id)
	{
		int index = 0;
		for (int i = 0; i < 72; i++)
			if (this.gameData.histories[0][i] == id)
				index = this.gameData.histories[1][i];
		return index;
	}

	/**
	 * Packs the indices of non-empty items into bagSlots and rounds the count up to full rows: 6
	 * per row for type 0, 3 otherwise. Example: 8 items give 12 for type 0 and 9 for other types.
	 * A count below itemCount uses itemCount instead.
	 */
	public final void computeVisibleSlots(int type)
	{
		int limit = 0;
		for (int i = 0; i < 76; i++)
			this.bagSlots[i] = 99;
		for (int i = 0; i < 72; i++)
		{
			if (this.gameData.histories[0][i] == 0)
				continue;
			this.bagSlots[limit] = i;
			limit++;
		}
		if (limit < this.itemCount)
		{
			this.bagLimit = this.itemCount;
			return;
		}
		if (type == 0)
		{
			if (limit % 6 > 0)
				this.bagLimit = (limit / 6 + 1) * 6;
			else
				this.bagLimit = limit;
		}
		else
		{
			if (limit % 3 > 0)
				this.bagLimit = (limit / 3 + 1) * 3;
			else
				this.bagLimit = limit;
		}
	}

	/**
	 * clipRect intersects the current clip. The image is offset so that its point (srcX, srcY)
	 * lands at (x, y), and the saved clip is restored afterwards.
	 */
	public final void drawClippedImage(Image img, int x, int y, int width, int height, int srcX, int srcY)
	{
		try
		{
			int x1 = this.g.getClipX();
			int y1 = this.g.getClipY();
			int w1 = this.g.getClipWidth();
			int h1 = this.g.getClipHeight();
			this.g.clipRect(x, y, width, height);
			drawImage(img, x - srcX, y - srcY);
			this.g.setClip(x1, y1, w1, h1);
		}
		catch(NullPointerException ex)
		{
			ex.printStackTrace();
		}
		catch(IndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * New-game position: cursor (4,3) on level 3. loadIdTable and updateCursorTile run after
	 * levelId and the cursor are set.
	 */
	public final void resetGame()
	{
		setCursor(4, 3);
		this.eventCode2 = 0;
		this.levelId = 3;
		loadIdTable();
		this.facing = 0;
		this.chunkIndex = 0;
		this.dialogFlag = 0;
		updateCursorTile();
		this.moving = false;
		this.screenId = 3;
		initEvents();
	}

	public final void loadState(boolean startNow)
	{

		// Every call starts from this default 35 by 5 table, which a saved record then overwrites.
		this.counters2 = new short[35][5];
		short[][] arr6 = {
		{1, 1, 0, 0, 0 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 1, 1, 1, 1 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 1, 1, 1 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 1, 1, 1, 1 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 1, 1, 1 }, 
		{1, 1, 1, 1, 1 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 1, 0, 0, 0 } };
	
		this.counters2 = arr6;
		// inputState 0 starts a fresh game; any other value tries the saved record and falls back
		// to resetGame when the store returns nothing.
		if (this.inputState == 0)
		{
			this.money = 100;
			this.bossStage = 0;
			this.cellHeight = 8;
			this.classId = 0;
			this.facing = 1;
			this.charClass = 0;
			this.moving = false;
			this.playerIndex = 0;
			this.bonusCount = 0;
			this.gameData = new FrameData();
			resetGame();
		
		}
		else
		{
		
			this.gameData = new FrameData();
			// Saved game: 487 ints, read in the order below.
			int[] temp3 = new int[487];
			this.menu = new SaveStore();
			this.buffer2 = this.menu.loadInitData();
			if (this.buffer2 != null)
			{
			
				for (int k = 0; k < temp3.length; k++)
					temp3[k] = readInt(k * 4);
			
				this.buffer2 = null;
				int i = 0;
				this.baseFlag = (byte)temp3[i++];
				this.eventCode2 = (byte)temp3[i++];
				this.levelId = (byte)temp3[i++];
				this.playerIndex = (byte)temp3[i++];
				this.cursorX = temp3[i++];
				this.cursorY = temp3[i++];
				this.charClass = (byte)temp3[i++];
				this.money = temp3[i++];
				this.bonusCount = (byte)temp3[i++];
				for (int k = 0; k < 2; k++)
				{
					for (int l = 0; l < 4; l++)
						this.gameData.counters[k][l] = temp3[i++];
				}
				for (int k = 0; k < 3; k++)
					for (int l = 0; l < 76; l++)
						this.gameData.histories[k][l] = temp3[i++];
				for (int k = 0; k < 2; k++)
				{
					this.gameData.entries[k].id = temp3[i++];
					this.gameData.entries[k].level = temp3[i++];
					this.gameData.entries[k].mp = temp3[i++];
					this.gameData.entries[k].xp = temp3[i++];
					this.gameData.entries[k].gold = temp3[i++];
					for (int l = 0; l < 6; l++)
						this.gameData.entries[k].stats[l] = temp3[i++];
					this.gameData.entries[k].strength = temp3[i++];
					this.gameData.entries[k].defense = temp3[i++];
					this.gameData.entries[k].agility = temp3[i++];
					this.gameData.entries[k].luck = temp3[i++];
					this.gameData.entries[k].magic = temp3[i++];
					for (int l = 0; l < 4; l++)
						for (int i3 = 0; i3 < 2; i3++)
							this.gameData.entries[k].equip[l][i3] = temp3[i++];
					for (int l = 0; l < 6; l++)
						this.gameData.entries[k].slots[l] = temp3[i++];
				}
				
				this.cellRows = temp3[i++];
				this.cellWidth = temp3[i++];
				// counters2 is stored column by column: all 35 rows of column 0 come first.
				for (int k = 0; k < 5; k++)
					for (int l = 0; l < 35; l++)
						this.counters2[l][k] = (short)temp3[i++];
				this.bossStage = temp3[i++];
				this.counter = (byte)temp3[i++];
				this.gameData.entries[0].hp = temp3[i++];
				this.dialogFlag = temp3[i++];
			
				this.checksum = temp3[i];
				setCursor(this.cursorX, this.cursorY);
				this.comboCount = (this.animTimer = this.hitCount = 0);
				computeRecipeExp();
				loadIdTable();
				this.screenId = 0;
			
				// With no item in equip[3], bonusTable[0] is zeroed so no stale bonus enters the
				// hp formula.
				if (this.gameData.entries[0].equip[3][0] > 0)
					loadItem(this.gameData.entries[0].equip[3][0], this.gameData.entries[0].equip[3][1]);
				else
					this.bonusTable[0] = 0;
				// hp is rebuilt rather than kept from the record. Example: strength 10, stats[3] 5
				// and bonus 0 give 15 + 20 = 35.
				gameData.entries[0].hp = gameData.entries[0].strength * 3 / 2 + gameData.entries[0].stats[3] * 4 + bonusTable[0];
			
			}
			else
				resetGame();
			
			this.menu = null;
		}
		// Overrides any screenId chosen above.
		if (startNow == true)
			this.screenId = 102;
	}

	public final void initTables()
	{
		// Three identical groups of ten, so entries i, i+10 and i+20 share a level and icon.
		int[] levels = {10, 12, 20, 21, 17, 18, 22, 15, 16, 19, 10, 12, 20, 21, 17, 18, 22, 15, 16, 19, 10, 12, 20, 21, 17, 18, 22, 15, 16, 19};
		int[] icons = {2, 2, 2, 2, 2, 2, 3, 2, 2, 3, 2, 2, 2, 2, 2, 2, 3, 2, 2, 3, 2, 2, 2, 2, 2, 2, 3, 2, 2, 3};
		this.phase = 1;
		this.frameCounter = 0;
		this.animFrame = 0;
		this.drawMode = 0;
		this.animTimer2 = 0;
		this.barX = 0;
		this.collisionX = 0;
		this.barWidth = 0;
		this.currentLevel = 0;
		this.hitFlag = 0;
		this.collisionY = 0;
	
		this.cardTable = new int[30][5];
		for (int i = 0; i < 30; i++)
		{
		
			this.cardTable[i][0] = i % 10;
			this.cardTable[i][1] = levels[i];
			// Start offsets run 20 apart to the left of zero, shifted by screen width. Example:
			// screenWidth 176 gives 88 % 10 = 8, so card 0 gets -22 and card 1 gets -42.
			this.cardTable[i][2] = - 20 * (i + 1) - (10 - (screenWidth >> 1) % 10);
			this.cardTable[i][3] = icons[i];
			// Column 4 is 1 for positions 6 to 8 within each group, 2 for position 9, and stays 0
			// otherwise.
			if ((i > 5 && i < 9) || (i > 15 && i < 19) || (i > 25 && i < 29))
				this.cardTable[i][4] = 1;
			else if (i == 9 || i == 19 || i == 29)
				this.cardTable[i][4] = 2;
		}
		this.effectSlotsB = new int[9][3];
	
		this.checksum--;
	}

	/**
	 * The box is 2*nW wide, with nW at least 55 or seven character widths, and 95 pixels tall from
	 * 40 pixels above center. White stays set for the text drawn after it.
	 */
	public final void drawPanel()
	{
		int nW = 55;
		int nH = 25;
		if (55 < 7 * this.charWidth)
			nW = 7 * this.charWidth;
		fillRectColor((screenWidth >> 1) - nW, (screenHeight >> 1) - nH - 15, 2 * nW, 95, 0);
		drawRectColor((screenWidth >> 1) - nW, (screenHeight >> 1) - nH - 15, 2 * nW, 95, 16774321);
		g.setColor(16777215);
	}

	public final void handleSoftKey(int i)
	{
		switch (i)
		{
		case -22: 
		case -21: 
		case -20: 
		case -8: 
			if (this.checksum > 0)
			{
				this.screenId = 28;
			}
			else
			{
				this.screenId = 31;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 49 and 50 are the MIDP codes of number keys 1 and 2. On screen 28, key 1 sets nextScreen 50
	 * and key 2 leaves; on other screens, key 1 leaves and key 2 opens screen 50.
	 */
	public final void handleNumericKey(int keyCode)
	{
		boolean flag = false;
		switch(keyCode)
		{
		case 49:
			if(this.screenId == 28)
				this.nextScreen = 50;
			else
				flag = true;
			break;
		case 50:
			if(this.screenId == 28)
				flag = true;
			else
				this.screenId = 50;
			break;
		default:
			break;
		}
		
		if(flag == true)
		{
			// Leaving drops both tables, so initTables has to run again before they are used.
			cardTable = null;
			effectSlotsB = null;
			this.nextScreen = 0;
			this.mode2 = 11;
		}
		
	}
}
