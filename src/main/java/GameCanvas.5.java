/*
 * Runs the game's screens and menus. handleKey moves a wrapping cursor on menu screens and queues
 * a target in nextScreen. paintScreen later copies that target into screenId, frees the assets of
 * the mode held in mode2, sets up state for the new screen and loads what mode2 asks for. Save
 * data moves through buffer2: saveGame packs the game state into 487 big-endian ints with
 * writeInt, and loadSaveSlots reads a stored block back with readInt. drawFrame, drawIntroScroll
 * and drawConfirmDialog paint from images and fields prepared earlier, so initSelectScreen must
 * run before drawFrame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
	public boolean active;
	/**
	 * Raw save bytes: 487 ints of 4 bytes each (1948 bytes) when written by saveGame, read back by
	 * readInt.
	 */
	public byte[] buffer2;
	public SaveStore menu;
	public GerSang game;
	/**
	 * Shared by the draw helpers; drawFrame narrows its clip and restores it to the full screen.
	 */
	public static Graphics graphics;
	public Image backImage;
	public static int screenHeight;
	public static int screenWidth;
	/**
	 * Pending mode for paintScreen: the same value picks which assets are released and which are
	 * loaded; paintScreen resets it to -1, which matches neither switch.
	 */
	public short mode2;
	/**
	 * When 1, paintScreen swaps playerIndex and reloads stage, player and tile images before
	 * anything else, then clears it.
	 */
	public short scrollY;
	/**
	 * paintScreen sets this to 0 on entry and to 1 only when it reaches its end without an
	 * exception.
	 */
	public byte stage;
	public int timer;
	public int delay;
	public GameData gameData;
	public byte state;
	public byte subState;
	public String[] textLines;
	public String[] helpLines;
	public String message2;
	public byte[][] tileMap;
	public Image[] spriteImages;
	public Image[] faceImages;
	public Image[] iconImages;
	public Image[] armImages;
	public Image[] barImages;
	public Image[] effectImages;
	public Image[] effectImages2;
	public Image[] tileImages;
	public Image[] itemIcons;
	public Image[] hudImages2;
	public GameActor[] actors;
	public GameActor[] actors2;
	public byte[][] eventTable;
	public byte[][] idTable;
	/**
	 * Static; drawIntroScroll uses it as the first of six visible name lines and advances it up to
	 * 18.
	 */
	public static byte difficulty;
	public static byte inputState;
	public int loadStep;
	public int loadedCount;
	public int[][] positions;
	public int titleFrame;
	public int stageIndex;
	public int playerFrame;
	public int tileFrame;
	public int tradeScroll;
	public int[] tradeSlots;
	public int tradeCursor;
	public int imageIndex;
	public int[] shopItems;
	public int imageCount;
	public int countdown;
	public int animFrame;
	public int tradeMode;
	public int subIndex;
	public int menuCursor;
	public int confirmStep;
	public int bagCursorX;
	public int pageOffset;
	public int tradePage;
	public int itemCount;
	public int[] itemIds;
	public String[] messages;
	public int tradeIndex;
	public int mode;
	public int[] bonusTable;
	public String itemName;
	public String itemDetail;
	public int blinkPhase;
	public int clickCount;
	/**
	 * Screen queued by handleKey or paintScreen; 99 means nothing is pending.
	 */
	public int nextScreen;
	public int selectCount;
	public int bonusTimer;
	public short[][] counters2;
	public byte difficulty2;
	public byte speed;
	/**
	 * Screen now shown; handleKey dispatches on it, and paintScreen sets it from nextScreen.
	 */
	public int screenId;
	public int selectIndex;
	public int menuIndex2;
	public int menuMode;
	public int[] cursorPos2;
	public int pageIndex;
	/**
	 * Page count for screen 44, set by loadSaveSlots; handleKey clamps pageIndex to 0..bestTime-1.
	 */
	public int bestTime;
	public int bestLevel;
	public String[] dialogLines;
	public int drawMode;
	public int tradeCount;
	public int tradeTotal;
	public int collisionW;
	public int checksum;
	public Image logoImage;
	public Image[] mainImages;
	public Image[] bossImages;
	public Image[] gameOverImages;
	public Image[] creditImages;
	public GameConnection connection;
	public int cursorX;
	public int cursorY;
	public int cellWidth;
	public int cellHeight;
	public int attackFlag2;
	public int counter;
	public int dialogFlag;
	public short levelId;
	public boolean moving;
	public byte eventId;
	public int money;
	public byte bonusCount;
	public int bossStage;
	public byte playerIndex;
	public byte charClass;
	public byte baseFlag;
	/**
	 * 1 when the init save data exists and 0 otherwise, set by paintScreen on screen 40; screen 41
	 * reads it.
	 */
	public byte cursorFrame;
	/**
	 * Cursor shared by the menu screens; when a screen returns to 40 it sets the cursor back to
	 * the entry that opened it (1, 2, 3 or 0).
	 */
	public int menuIndexA;
	public Image titleImage;
	public ImageArchive helpMenu;
	public Font font;
	public int fontHeight;
	public int gameTime;
	public PlayerRecord[] levels;

	/**
	 * Only acts on screens 40 to 44 and 47. Screen changes are only queued in nextScreen and take
	 * effect at the next paintScreen. Keys -1 and -6 step the cursor down and up with wraparound;
	 * for example, on the five-entry screen 40, stepping down from 0 gives 4.
	 */
	public final void handleKey(int p_key) {

		switch (screenId) {
			case 40 :
				if (p_key == -20 || p_key == -22) {
					switch (menuIndexA) {
						case 0 :
							nextScreen = 41;
							// Starts the next screen's cursor on entry 1 when save data exists,
							// because cursorFrame is then 1.
							this.menuIndexA = this.cursorFrame;
							break;
						case 1 :
							this.menuIndexA = 0;
							nextScreen = 42;
							break;
						case 2 :
							this.menuIndexA = 0;
							nextScreen = 43;
							break;
						case 3 :
							nextScreen = 47;
							break;
						case 4 :
							// Entry 4 asks the game to exit and queues no screen.
							game.requestExit();
							break;	
					}

				} else if (p_key == -1) {
					menuIndexA--;
					if (menuIndexA < 0) {
						menuIndexA = 4;
					}
				} else if (p_key == -6) {
					menuIndexA++;
					if (menuIndexA > 4) {
						menuIndexA = 0;
					}
				}
				break;
			case 42 :
				if (p_key == -20 || p_key == -22) {
					// loadSaveSlots reads menuIndex2, so it must be set before the call.
					this.menuIndex2 = this.menuIndexA;
					this.loadSaveSlots();
					nextScreen = 44;
				} else if (p_key == -21) {
					this.menuIndexA = 1;
					nextScreen = 40;
				} else if (p_key == -1) {
					this.menuIndexA--;
					if (this.menuIndexA < 0) {
						this.menuIndexA = 2;
					}
				} else if (p_key == -6) {
					this.menuIndexA++;
					if (this.menuIndexA > 2) {
						this.menuIndexA = 0;
					}
				}
				break;

			case 44 :
				// Pages move one step per key and stop at both ends; with bestTime 8 the index
				// stays within 0..7.
				if (p_key == 52 || p_key == -2) {
					this.pageIndex--;
					if (this.pageIndex < 0) {
						this.pageIndex = 0;
					}
				} else if (p_key == 54 || p_key == -5) {
					this.pageIndex++;
					if (this.pageIndex > this.bestTime - 1) {
						this.pageIndex = this.bestTime - 1;
					}
				} else if (p_key == -21) {
					this.pageIndex = 0;
					nextScreen = 42;

				}
				break;
			case 43 :
				if (p_key == -20 || p_key == -22) {
					switch (menuIndexA) {
						case 0 :
							// Difficulty counts up 0..5 and wraps to 0, then applyOption applies
							// the new value.
							if (difficulty2 < 5) {
								difficulty2++;
							} else {
								difficulty2 = 0;
							}
							applyOption(1, false);
							break;
						case 1 :
							// Speed counts down 3, 2, 1, 0 and wraps back to 3.
							if (speed > 0) {
								speed--;
							} else {
								speed = 3;
							}
							break;

					}

				} else if (p_key == -1) {
					menuIndexA--;
					if (menuIndexA < 0) {
						menuIndexA = 1;
					}
				} else if (p_key == -6) {
					menuIndexA++;
					if (menuIndexA > 1) {
						menuIndexA = 0;
					}
				} else if (p_key == -21) {
					nextScreen = 40;
					menuIndexA = 2;

				}
				break;
			case 41 :
				if (p_key == -20 || p_key == -22) {
					switch (menuIndexA) {
						case 0 :
							// With no save data the choice only sets inputState and mode2;
							// otherwise screen 52 opens with its dialog text.
							if (cursorFrame == 0) {
								GameCanvas.inputState = 0;
								this.mode2 = 1;
							} else {
								this.subIndex = 1;
								this.nextScreen = 52;
								this.dialogLines = this.loadStrings(1, 2, 6);
							}
							break;
						case 1 :
							this.mode2 = 1;
							GameCanvas.inputState = 1;
							break;
						
					}

				} else if (p_key == -1) {
					menuIndexA--;
					if (menuIndexA < 0) {
						menuIndexA = 1;
					}
				} else if (p_key == -6) {
					menuIndexA++;
					if (menuIndexA > 1) {
						menuIndexA = 0;
					}

				} else if (p_key == -21) {
					nextScreen = 40;
					menuIndexA = 0;

				}
				break;
			case 47 :
				if (p_key == -21) {
					nextScreen = 40;
					menuIndexA = 3;
				}
				break;

		}

	}

	/**
	 * Draws a prompt that warns of a call charge for connecting and offers 1 (yes) and 2 (no), all
	 * offset from the screen centre. The outline box sits at y = centre - 31 + (3 + index) * 15:
	 * index 0 gives centre + 14, just above the "1." line at centre + 16, and index 1 gives centre
	 * + 29, framing the "2." line.
	 */
	public final void drawConfirmDialog(int index) {
		drawString("连接时要扣除", (screenWidth >> 1) - 51, (screenHeight >> 1) - 30 + 0, Graphics.TOP | Graphics.LEFT, 0xffffff);
		drawText("通话费用.", (screenWidth >> 1) - 51, (screenHeight >> 1) - 30 + 15, Graphics.TOP | Graphics.LEFT);
		drawText("要连接吗?", (screenWidth >> 1) - 51, (screenHeight >> 1) - 30 + 30, Graphics.TOP | Graphics.LEFT);
		drawText("1.要", (screenWidth >> 1) - 51, (screenHeight >> 1) - 29 + 45, Graphics.TOP | Graphics.LEFT);
		drawText("2.不要", (screenWidth >> 1) - 51, (screenHeight >> 1) - 29 + 60, Graphics.TOP | Graphics.LEFT);
		drawRectColor((screenWidth >> 1) - 53, (screenHeight >> 1) - 31 + (3 + index) * 15, 52, 15, 0xff);
	}

	/**
	 * Outside menuMode 2 it only chooses a page count and string table for the help pages shown on
	 * screen 44 and returns. In menuMode 2 the branch depends on menuIndex2: branch 0 builds a
	 * code from the saved block, branch 1 checks saved money, and branch 2 checks for an option
	 * record. Each branch either loads dialog text or creates a GameConnection.
	 */
	public final void loadSaveSlots()
	{
		if(this.menuMode != 2) {
			switch(this.menuIndex2) {
			case 0:
				this.bestTime = 8;
				this.dialogLines = this.loadStringTable(2);
				break;
			case 1:
				this.bestTime = 10;
				this.dialogLines = this.loadStringTable(1);
				break;
			case 2:
				this.bestTime = 3;
				this.dialogLines = this.loadStringTable(0);
				break;
			case 4:
				this.bestTime = 1;
				this.dialogLines = this.loadStringTable(9);
				break;
			}
			return;
		}

		// Clears the values the connection branches may fill, so a branch that finds nothing
		// leaves them at zero.
		this.bagCursorX = 0;
		this.menuCursor = 0;
		this.subIndex = 0;
		this.confirmStep = 1;
		if(this.menuIndex2 == 0) {
			int found = 0;
			int[] values = new int[487];
			this.menu = new SaveStore();
			this.buffer2 = this.menu.loadInitData();
			this.menu = null;
			if(this.buffer2 != null) {
				// Offsets follow saveGame's layout: values[7] is money, 248 and 256 are entry 0's
				// flags and hp, and 278 and 286 are entry 1's flags and hp.
				for(int slot = 0; slot < 487; ++slot) {
					values[slot] = this.readInt(slot * 4);
				}

				this.subIndex = 1;
				found = 1;
			}

			if(found != 0) {
				this.subIndex = 1;
				// Each value is zero-padded to a fixed width before being joined
				String firstText = new StringBuffer().append(values[256] * 10000 + values[248]).toString();
				StringBuffer firstPadded = new StringBuffer("0000000000");
				firstPadded.insert(10 - firstText.length(), firstText);
				firstPadded.setLength(10);
				this.message2 = new StringBuffer().append(firstPadded.toString()).toString();
				String secondText = new StringBuffer().append(values[286] * 10000 + values[278]).toString();
				StringBuffer secondPadded = new StringBuffer("0000000000");
				secondPadded.insert(10 - secondText.length(), secondText);
				secondPadded.setLength(10);
				this.message2 = new StringBuffer(String.valueOf(this.message2)).append(secondPadded.toString()).toString();
				String thirdText = new StringBuffer().append(values[7]).toString();
				StringBuffer thirdPadded = new StringBuffer("000000000000");
				thirdPadded.insert(12 - thirdText.length(), thirdText);
				thirdPadded.setLength(12);
				this.message2 = new StringBuffer(String.valueOf(this.message2)).append(thirdPadded.toString()).toString();
				this.connection = new GameConnection(this);
			} else {
				this.subIndex = 0;
				this.dialogLines = this.loadStrings(2, 0, 5);
			}
		} else if(this.menuIndex2 == 1) {
			int found = 0;
			int[] values = new int[487];
			this.menu = new SaveStore();
			this.buffer2 = this.menu.loadInitData();
			this.menu = null;
			if(this.buffer2 != null) {
				for(int slot = 0; slot < 487; ++slot) {
					values[slot] = this.readInt(slot * 4);
				}

				// Only money above 10000 counts; 12500 would set menuCursor to 2500 with
				// bagCursorX fixed at 10000.
				if(values[7] > 10000) {
					found = 1;
				}
			}

			if(found != 0) {
				this.bagCursorX = 10000;
				this.menuCursor = values[7] - 10000;
				this.dialogLines = this.loadStrings(2, 2, 5);
				this.connection = new GameConnection(this);
			} else {
				this.menuCursor = 0;
				this.bagCursorX = 0;
				this.dialogLines = this.loadStrings(2, 1, 5);
			}
		} else if(this.menuIndex2 == 2) {
			int found = 0;
			this.menu = new SaveStore();
			this.buffer2 = this.menu.readRecord("GerSangOpt1", false);
			if(this.buffer2 == null) {
				found = 0;
			} else {
				// If the option record exists, its bytes become message2 and no connection is
				// made; a connection is opened only when the record is absent.
				this.message2 = new String(this.buffer2);
				found = 1;
			}

			if(found != 0) {
				this.subIndex = 0;
				this.dialogLines = this.loadStrings(2, 4, 5);
			} else {
				this.subIndex = 1;
				this.connection = new GameConnection(this);
			}
		}
	}

	/**
	 * Resets the selection state and loads the three frame images that drawFrame uses: the top
	 * corner, the side tile and the bottom corner.
	 */
	public final void initSelectScreen() {
		this.drawMode = 0;
		this.menuIndex2 = 0;
		this.selectIndex = 0;
		this.menuMode = 0;
		itemIcons = null;
		itemIcons = new Image[3];
		setResourceLoader(135, helpMenu);
		itemIcons[0] = loadImage(109);
		itemIcons[1] = loadImage(110);
		itemIcons[2] = loadImage(111);

	}

	/**
	 * Sizes a framed box around the screen centre. The half-width is at least 64 but widens to
	 * half of the widest label plus 16; the half-height is at least 79 or 5 font lines. Side tiles
	 * are 17 px tall, so with halfHeight 79 it draws 158/17 + 1 = 10 tiles, and the clip trims
	 * them to the 153 px body.
	 */
	public final void drawFrame() {
		fillRectColor(0, 0, screenWidth, screenHeight, 0x000000);

		int halfWidth = 64;
		int halfHeight = 79;
		if(64 < (font.stringWidth(">><<开始游戏") + 16) / 2) {
			halfWidth = (font.stringWidth(">><<开始游戏") + 16) / 2;
		}

		if(79 < 5 * fontHeight) {
			halfHeight = 5 * fontHeight;
		}

		drawImage(itemIcons[0], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight - 6);
		drawImage(itemIcons[0], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight - 6);
		int rows = 2 * halfHeight / 17 + 1;
		GameCanvas.graphics.setClip(0, (screenHeight >> 1) - halfHeight, screenWidth, 2 * halfHeight - 5);
		for(int row = 0; row < rows; ++row) {
			drawImage(itemIcons[1], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight + row * 17);
			drawImage(itemIcons[1], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight + row * 17);
		}

		// The clip is restored first so the bottom corners, which lie below the tiled band, are
		// drawn in full.
		GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
		drawImage(itemIcons[2], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) + halfHeight - 5);
		drawImage(itemIcons[2], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) + halfHeight - 5);
		drawRectColor((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight, 2 * halfWidth - 1, 2 * halfHeight - 5, 0x671710);
	}

	/**
	 * Scrolls six lines of gameData.names through the middle of the screen. After frame 10 the
	 * start line advances every 8 frames until it reaches 18, so names needs at least 24 entries.
	 * Once scrolling stops, the continue prompt shows on even frames only, which makes it blink.
	 */
	public final void drawIntroScroll() {
		fillRectColor(0, 0, screenWidth, screenHeight, 0x000000);
		drawRectColor(1, 1, screenWidth - 2, screenHeight - 2, 0xFFF4B1);
		drawRectColor(2, 2, screenWidth - 4, screenHeight - 4, 0xEDCD51);

		if(animFrame % 8 == 0 && difficulty < 18 && animFrame > 10) {
			difficulty++;
		}
		for(int line = 0; line < 6; line++) {
			drawString(gameData.names[difficulty + line], screenWidth >> 1, (screenHeight >> 1) - 3 * fontHeight + line * fontHeight, Graphics.TOP | Graphics.HCENTER, 0xffffff);

		}
		if(animFrame % 2 == 0 && difficulty == 18) {
			drawText("按确定键继续", screenWidth >> 1, (screenHeight >> 1) - 3 * fontHeight + 6 * fontHeight, Graphics.TOP | Graphics.HCENTER);
		}
		animFrame++;
	}

	/**
	 * Each release method drops its references so the images can be garbage collected before the
	 * next mode loads its own.
	 */
	public final void releaseCharacterImages() {
		mainImages = null;
		bossImages = null;
		creditImages = null;
		gameOverImages = null;
	}

	public final void releaseLevelData() {
		// actors2 is kept while screenId is 3 or eventId is 0.
		if(screenId != 3 && eventId != 0) {
			actors2 = null;
		}
		logoImage = null;
		dialogLines = null;
		iconImages = null;
		armImages = null;
		barImages = null;
		hudImages2 = null;
		releaseMapData();
	}

	public final void releaseFrameImages() {
		backImage = null;
		tileImages = null;
	}

	public final void releaseIconImages() {
		effectImages2 = null;
		tileImages = null;
	}

	/**
	 * The order of steps matters: commit the queued screen, optionally swap players and reload,
	 * release by the old mode2, set up the new screen, lay it out, load by mode2, then clear
	 * mode2. Any exception stops the rest silently and leaves stage 0 and mode2 unchanged.
	 */
	public final void paintScreen() {
		try {
			stage = 0;
			moving = false;
			bestLevel = -1;
			attackFlag2 = 0;
			switch(nextScreen) {
				case 99 :
					break;
				default :
					screenId = nextScreen;
					nextScreen = 99;
			}

			if(scrollY == 1) {
				// Events 24 and 33 force player 0 and event 26 forces player 1; any other event
				// toggles between the two.
				if (eventId == 24 || eventId == 33){
					playerIndex = 0;
				
				}else if(eventId == 26){
					playerIndex = 1;
				
				}else if(playerIndex == 0){
					playerIndex = 1;
				}else{
					playerIndex = 0;
				}
				
				iconImages = null;

				if(screenId != 3) {
					effectImages = null;
				}

				resetMenu();
				setResourceLoader(135, helpMenu);
				titleImage = loadImage(133);
				beginMode(0);
				loadStageImages();
				beginMode(41);
				loadPlayerImages();
				beginMode(66);
				loadTileImages();
				beginMode(113);
			}

			scrollY = 0;
			// Release what the previous screen held
			switch(mode2) {
				
				case 14 :
					releaseFrameImages();
					releaseLevelData();
					break;
				case 13 :
					logoImage = null;
					break;
				case 12 :
				case 9 :
				case 2 :
					releaseLevelData();
					break;
				case 11 :
					unloadImages();
					break;
				case 8 :
				case 6 :
				case 5 :
					releaseFrameImages();
					break;
				case 7 :
					releaseIconImages();
					break;
				case 1 :
				case 0 :
					releaseCharacterImages();
					break;

			}

			boolean needsLayout = false;
			switch(screenId) {
				case 17 :
					animFrame = 0;
					break;
				case 38 :
					stage = 0;
					resetDialog();
					break;		
				case 7 :
					// Screen 7 clears subIndex and then falls through into the shared setup for
					// screens 6 to 13.
					subIndex = 0;
				case 13 :
				case 12 :
				case 11 :
				case 10 :
				case 8 :
				case 6 :
				case 9 :
					messages = new String[2];
					mode = 0;
					bagCursorX = 0;
					confirmStep = 0;
					menuCursor = 0;
					// subIndex is cleared on screen 12 only while a mode change is pending in this
					// same call.
					if (mode2 != -1 && screenId == 12){
						subIndex = 0;
					}
					messages[0] = "替换人物:#";
					messages[1] = "";
					blinkPhase = 2;
					clickCount = 1;
					
					if(bonusTable != null) {
						for(int slot = 0; slot < bonusTable.length; ++slot) {
							bonusTable[slot] = 0;
						}
					}
					if(screenId == 8) {
						subIndex = playerIndex;
						computeVisibleSlots(0);
					}else if(screenId == 10){
						dialogLines = loadStringTable(4);
						if (eventId == 13 && bossStage == 0)
						{
							itemName = dialogLines[eventId - 1].trim();
						}
						else if (eventId >= 36 && bossStage == 0)
						{
							itemName = dialogLines[35].trim();
						}
						else
						{
							itemName = dialogLines[eventId].trim();
						}
						dialogLines = null;
						if (eventId < 37)
						{
							dialogLines = loadStringTable(5);
						}
						else
						{
							dialogLines = loadStringTable(8);
						}
					}else if(screenId == 11){
						buildInventoryList();
						pageOffset = 0;
						// An inventory value of 0 is treated as an empty slot and shows no name.
						if (gameData.entries[playerIndex].inventory[pageOffset] != 0)
						{
							loadItem(gameData.entries[playerIndex].inventory[pageOffset], 0);
							messages[0] = itemName;
						}
						else
						{
							messages[0] = "";
						}
					}else if(screenId == 12){
						messages[0] = "";
					}
					pageOffset = 0;
					itemCount = 18;
					animFrame = 0;
					countdown = 0;
					blinkPhase = 0;
					buildOwnedItems();
					break;
				case 14 :
					dialogLines = loadStrings(1, 0, 6);
					break;
				case 52 :
					subIndex = 1;
					break;	
				case 50 :
					resetMenu();
					if(collisionW == 0) {
						initTables();
						collisionW = 1;
					} else {
						initTables();
					}
					break;

				case 47 :

					bestTime = 1;

					menuMode = 0;
					needsLayout = true;
					break;
				case 44 :
					if(menuMode == 1) {
						if(menuIndex2 == 3) {
							logoImage = mainImages[1];
						} else {
							logoImage = mainImages[5];
						}
					} else {
						logoImage = mainImages[7];
					}

					drawMode = 4;
					cursorPos2[0] = screenWidth - 75;
					// For example, on a 320 px tall screen with menuIndex2 1 the cursor y is 320 -
					// 238 + 26 + 35 = 143.
					cursorPos2[1] = screenHeight - 238 + 26 + menuIndex2 * 35;
					if(menuMode == 1 && menuIndex2 == 3){
						cursorPos2[2] = menuIndex2 - 1;
					}else{
						cursorPos2[2] = menuIndex2;
					}
					
					break;

				case 41 :
				case 42 :
				case 43 :
				case 100 :
					// Entry 2 switches to the framed select screen, so initSelectScreen loads the
					// frame images before drawFrame can run.
					if(menuIndex2 == 2) {
						initSelectScreen();
						drawMode = 5;
						menuMode = 3;
						menuIndex2 = 2;

						if(subIndex == 1) {
							menuIndex2 = 1;
						}
					} else {
						menuIndex2 = 0;
						needsLayout = true;
						if(screenId == 41) {
							if(cursorFrame == 0) {
								menuIndex2 = 0;
							} else {
								menuIndex2 = 1;
							}
						}
					}
					
					break;

				case 48 :
				case 51 :
					// Trade mode 2 starts three slots filled with 99 and skips the item preview;
					// the other modes preview the first owned item.
					if (mode != 5) {
						tradeMode = 0;
					} else {
						tradeMode = 2;
						tradeSlots = new int[3];
						tradeSlots[0] = 99;
						tradeSlots[1] = 99;
						tradeSlots[2] = 99;
					}
					bagCursorX = 0;
					confirmStep = 0;
					menuCursor = 0;
					subIndex = 0;
					tradePage = 0;
					animFrame = 0;
					countdown = 0;
					drawMode = 1;
					tradeCount = 0;
					tradeCursor = 0;
					tradeTotal = 0;
					tradeScroll = 0;
					// Screens taller than 130 px list 9 items per page, smaller ones list 6.
					if (screenHeight > 130) {
						itemCount = 9;
					} else {
						itemCount = 6;
					}
					pageOffset = 0;
					messages = new String[2];
					messages[0] = "还没选";
					messages[1] = "择物品.";
					clickCount = 1;
					tradeIndex = 0;
					blinkPhase = 0;
					buildOwnedItems();
					if (mode == 5) {
						computeVisibleSlots(0);
						break;
					}
					computeVisibleSlots(1);
					loadItem(itemIds[0], 1);
					messages[0] = itemName;
					// Joins the item detail, a space and its first bonus value, for example "x 3"
					// for detail "x" and bonus 3.
					messages[1] = new StringBuffer(String.valueOf(itemDetail)).append(" ").append(bonusTable[0]).toString();
					break;

				case 1 :
					dialogLines = loadStringTable(3);
					break;
				case 101 :
					gameTime = 0;
					levels = null;
					levels = new PlayerRecord[10];

					// Builds ten records named User1 to User10 numbered 1 to 10, so gameTime ends
					// at 10.
					for(int number = 1; number < levels.length + 1; ++number) {
						levels[number - 1] = new PlayerRecord(new StringBuffer("User")
								.append(number).toString(), number);
						gameTime++;
					}
					break;
				case 40 :
					menu = new SaveStore();
					byte[] data;
					// Checks only whether init data exists; handleKey later uses cursorFrame to
					// route "continue".
					if((data = menu.loadInitData()) == null) {
						cursorFrame = 0;
					} else {
						cursorFrame = 1;
					}
					menu = null;
					// A nonzero bonusTimer skips setting drawMode 4 once and is then cleared.
					if(bonusTimer == 0) {
						drawMode = 4;
					} else {
						bonusTimer = 0;
					}
					break;
			}

			if(needsLayout) {
				layoutSelection();
			}

			// Load what the new screen needs
			switch(mode2) {
				case 0 :
					loadTitleAssets();
					break;
				case 1 :
				case 14 :
					// Modes 1 and 14 load state and then fall through to build the enemy map as
					// mode 9 does.
					loadState(false);
				case 9 :
					initEnemyMap();
					break;
				case 2 :
				case 6 :
				case 13 :
					loadTitleAssets();
					break;
				case 3 :
				case 8 :
					loadTitleImages();
					break;
				case 4 :
					loadShopImages();
					break;
				case 5 :
				case 7 :
				case 11 :
					setResourceLoader(135, helpMenu);
					titleImage = loadImage(133);
					beginMode(0);
					loadStageImages();
					beginMode(65);
					loadTileImages();
					beginMode(113);
					break;
				case 10 :
					loadImages2();
					break;
				case 12 :
					logoImage = Image.createImage("/r/135.png"); 
					
					break;
				case 102 : {
					// Unlike modes 1 and 14, this passes true to loadState and then reloads title,
					// general and tile images.
					loadState(true);
					setResourceLoader(135, helpMenu);
					titleImage = loadImage(133);
					beginMode(0);
					loadImages();
					System.out.println("img here~!");
					beginMode(65);
					loadTileImages();
					System.out.println("no img here~!");
					beginMode(113);
					break;	
				}
				
				
			}

			// Clearing mode2 stops the next call from releasing or reloading the same assets
			// again.
			mode2 = -1;
			stage = 1;
		} catch(Exception ex) {
			;
		}
		
	}

	// Stores an int big-endian into the save buffer
	public final void writeInt(int index, int value) {
		// The cast keeps the low 8 bits, so 0x01020304 is stored as bytes 1, 2, 3, 4.
		buffer2[index] = (byte)(value >> 24);
		buffer2[index + 1] = (byte)(value >> 16 & 255);
		buffer2[index + 2] = (byte)(value >> 8 & 255);
		buffer2[index + 3] = (byte)(value & 255);
	}

	// Reads a big-endian int from the save buffer
	public final int readInt(int index) {
		// Masking with 255 undoes byte sign extension, so bytes FF FF FF FE read back as -2.
		return (buffer2[index] & 255) << 24 | (buffer2[index + 1] & 255) << 16
                        | (buffer2[index + 2] & 255) << 8
                        | buffer2[index + 3] & 255;
	}

	// Packs the game state into 487 ints and writes them as the save record
	public final void saveGame() {
		int[] values;
		(values = new int[487])[0] = baseFlag;
		values[1] = eventId;
		values[2] = levelId;
		values[3] = playerIndex;
		values[4] = cursorX;
		values[5] = cursorY;
		values[6] = charClass;
		values[7] = money;
		values[8] = bonusCount;
		int pos = 9;

		int outer;
		int inner;
		for(outer = 0; outer < 2; ++outer) {
			for(inner = 0; inner < 4; ++inner) {
				values[pos] = gameData.counters[outer][inner];
				++pos;
			}
		}

		for(outer = 0; outer < 3; ++outer) {
			for(inner = 0; inner < 76; ++inner) {
				values[pos] = gameData.histories[outer][inner];
				++pos;
			}
		}

		for(outer = 0; outer < 2; ++outer) {
			values[pos++] = gameData.entries[outer].name;
			values[pos++] = gameData.entries[outer].slots;
			values[pos++] = gameData.entries[outer].level;
			values[pos++] = gameData.entries[outer].flags;
			values[pos++] = gameData.entries[outer].grid;

			for(inner = 0; inner < 6; ++inner) {
				values[pos++] = gameData.entries[outer].stats[inner];
			}

			values[pos++] = gameData.entries[outer].hp;
			values[pos++] = gameData.entries[outer].mp;
			values[pos++] = gameData.entries[outer].attack;
			values[pos++] = gameData.entries[outer].defense;
			values[pos++] = gameData.entries[outer].speed;

			for(inner = 0; inner < 4; ++inner) {
				for(int part = 0; part < 2; ++part) {
					values[pos++] = gameData.entries[outer].equipment[inner][part];
				}
			}

			for(inner = 0; inner < 6; ++inner) {
				values[pos++] = gameData.entries[outer].inventory[inner];
			}
		}

		values[pos++] = cellHeight;
		values[pos++] = cellWidth;

		// Writes counters2 column by column: all 35 rows of column 0 first, then column 1, and so
		// on.
		for(outer = 0; outer < 5; ++outer) {
			for(inner = 0; inner < 35; ++inner) {
				values[pos++] = counters2[inner][outer];
			}
		}

		values[pos++] = bossStage;
		values[pos++] = counter;
		// Stores entry 0's fourth stat multiplied by 4, which is not the raw value.
		values[pos++] = gameData.entries[0].stats[3] * 4;
		values[pos++] = dialogFlag;
		values[pos] = checksum;
		// 487 ints at 4 bytes each give 1948 bytes.
		buffer2 = new byte[1948];

		for(outer = 0; outer < 487; ++outer) {
			writeInt(outer * 4, values[outer]);
		}

		menu = new SaveStore();
		menu.writeSave(buffer2);
		menu = null;
	}

	/**
	 * Sets screenId directly, so the change takes effect without going through nextScreen or
	 * paintScreen.
	 */
	public final void prepareLevel() {
		loadIdTable();
		initEvents();
		screenId = 3;
	}
}
