/*
 * Runs a staged bar mini-game from two pairs of key codes, loads and drops the screen images, and
 * blocks a caller until a mode is released. The phase field picks what a fire key does. Phase 2
 * places the first button slot, phase 3 adds slots up to the level's count and then checks them,
 * and phase 4 stops a moving bar twice. Phase 5 pays out and switches screen. beginMode repaints
 * and then polls buttonDown, so another thread must set that flag.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Game canvas: key handling for the bar mini-game, loading and unloading of the
// screen images, and the wait logic that starts a mode.
public final class GameCanvas extends Canvas implements Runnable, GameTables
{
	// Variables

	public boolean paused;
	public static int screenHeight;
	public static int screenWidth;
	public short mode2;
	public int timer;
	public Image[] iconImages;
	public Image[] effectImages2;
	public Image[] armImages;
	public Random random;
	public int frameCount;
	public int[][] matrix;
	public int barWidth;
	public int frameIndex;
	public int[][] effectSlotsB;
	public int screenId;
	public int phase; // card phase
	public int barX;
	public int drawMode;
	public int currentLevel;
	public int hitFlag;
	public int[][] cardTable;
	public int collisionX;
	public int collisionY;
	public int checksum;
	public int leftReach;
	public int pickupTime;
	public int barTarget;
	public int barPos;
	public int effectTime;
	public Image[] bannerImages;
	public Image[] bossImages;
	public Image[] gameOverImages;
	public boolean active;
	public int loadProgress;
	public int[][] buttonTable;
	public int barDirection;
	public boolean buttonDown;
	public ImageArchive firstLayer;
	public ImageArchive helpMenu;
	public ImageArchive hudTimer;

	/**
	 * Key codes -20 and -22 act by phase, and -8 and -21 set screen 29 and reset the menu. Any
	 * other key does nothing.
	 */
	public final void handleKey( int key )
	{
		// Becomes true as soon as any placed slot lies more than 5 pixels from the centre target
		// on either axis.
		boolean ok = false;		// check variable

		// x offset, y offset and extra size of each effect slot
		int[][] offset = {
			{			0,	0,		0	},
			{			0,	-16,	2	},
			{			0,	16,		2	},
			{		-16,	0,		2	},
			{		 16,	0,		2	},
			{			0,	-32,	4	},
			{			0,	32,		4	},
			{		-32,	0,		4	},
			{		 32,	0,		4	},
		};
		switch ( key )
		{

			case -22:
			case -20: {

				switch (phase) {
				case 5:
					// The item in column 1 of the level's card row is only added after a full hit.
					// The screen then goes to 28 when checksum is positive, else 31.
					if (effectTime == 1) {
						addItem(cardTable[currentLevel][1], 0, 1);
					}

					if (checksum > 0) {
						screenId = 28;
					} else {
						screenId = 31;
					}
					break;
				case 4:

					// The first press freezes the bar and counts as a hit within 5 pixels of barX.
					// For example, barX 120 accepts barPos 115 to 125.
					if (collisionX == 0) {
						if (barDirection == 0) {
							barTarget = barPos;
							collisionX = 1;

							if (barPos >= barX - 5 && barPos <= barX + 5) {
								 effectTime = 1;
								playSound(18, false);
								break;
							}

							effectTime = 0;
							playSound(1, false);
							break;
						}

					} else if (collisionX == 1) {
						 // The second press checks barPos against half of barWidth around the left
						 // edge. With width 240 and barWidth 10, that is 45 to 55. On success the
						 // nine slots get sizes 4, 6 and 8 at 0, 16 and 32 pixels from the centre.
						 drawMode = 0;
						collisionX = 2;

						if (effectTime == 1) {
							if (barPos >= (screenWidth >> 1) - 70- (barWidth >> 1)
									&& barPos <= (screenWidth >> 1) - 70 + (barWidth >> 1)) {
								playSound(10, false);
								effectTime = 1;
								for (int i = 0; i < 9; i++)  {
									 effectSlotsB[i][0] = (screenWidth >> 1) + offset[i][0];
									 effectSlotsB[i][1] = (screenHeight - 40 >> 1) + 33 + offset[i][1];
									 effectSlotsB[i][2] = 4 + offset[i][2];
								}
								break;
							}
							effectTime = 0;
							playSound(1, false);
							break;
						}
						return;
					}
					break;
				case 3:

					// Slot count comes from column 3 of the level row. Even slots sit 50 pixels
					// left of the centre and odd slots 50 pixels above it.
					if (drawMode < (cardTable[currentLevel][3]) - 1) {
						playSound(18, false);
						drawMode++;
						if (drawMode % 2 == 0) {
							buttonTable[drawMode][0] = (screenWidth >> 1) - 50;
							buttonTable[drawMode][1] = (screenHeight - 40 >> 1)
									+ 33;
						} else {
							buttonTable[drawMode][0] = (screenWidth >> 1);
							buttonTable[drawMode][1] = (screenHeight - 40 >> 1)
									+ 33 - 50;
						}
						buttonTable[drawMode][2] = 0;
					} else {
						// Every slot from 0 to drawMode must sit within the 5-pixel box before the
						// bar stage can start.
						for (int i = 0; i < drawMode + 1; i++) {
							if (buttonTable[i][0] < (screenWidth >> 1) - 5
									|| buttonTable[i][0] > (screenWidth >> 1)
											+ 5
									|| buttonTable[i][1] < (screenHeight - 40 >> 1)
											+ 33 - 5
									|| buttonTable[i][1] > (screenHeight - 40 >> 1)
											+ 33 + 5) {
								ok = true;
								break;
							}
						}

						if (ok == false) {
							playSound(18, false);

							hitFlag = 1;
							collisionX = 0;
							// Math.abs of the remainder gives 0 to 8, so barX lies 50 to 130
							// pixels right of the left edge in steps of 10. With width 240 that is
							// 100 to 180.
							barX = Math.abs(random.nextInt() % 9) * 10
									+ 50
									+ ((screenWidth >> 1) - 70);
							barPos = (screenWidth >> 1) - 70;
							barDirection = 0;

							// Column 4 values 0, 1 and 2 give bar widths 10, 8 and 4. Any other
							// value keeps the previous barWidth.
							if (cardTable[currentLevel][4] == 0) {
								barWidth = 10;
								collisionY = 1;
							} else if (cardTable[currentLevel][4] == 1) {
								barWidth = 8;
								collisionY = 1;
							} else if (cardTable[currentLevel][4] == 2) {
								barWidth = 4;
								collisionY = 1;
							}

						} else {
							playSound(1, false);
							phase = 5;
							effectTime = 0;
							break;
						}
					}
					break;
				case 2:

					phase++;
					drawMode = 0;
					buttonTable[0][0] = (screenWidth >> 1) - 50;
					buttonTable[0][1] = (screenHeight - 40 >> 1)
							+ 33;
					buttonTable[0][2] = 0;
					hitFlag = 0;
					leftReach = 50;
					pickupTime = 50;
					// Any column 4 value other than 0 or 1 gives 15.
					if (cardTable[currentLevel][4] == 0) {
						collisionY = 5;
					} else if (cardTable[currentLevel][4] == 1) {
						collisionY = 10;
					} else {
						collisionY = 15;
					}
					break;

				case 1:

					// A press only counts once collisionY exceeds 80.
					if (collisionY > 80) {
						hitFlag = 1;
						playSound(18, false);
					}
					break;
				default:
				}
			}
				break;

			case -21:
			case -8:
				screenId = 29;
				resetMenu();
				break;

		}
	}

	public final void loadImages2()
	{
		// Entries are one-based resource indices, so each is loaded at its value minus one.
		final int[] map = {
				 10,
				 12,
				 20,
				 21,
				 17,
				 18,
				 22,
				 15,
				 16,
				 19,
				 9,
				 11,
				 13,
				 73,
				 74,
				 75,
				 0,
				 0,
		};

		bannerImages = new Image[3];
		gameOverImages = new Image[10];
		bossImages = new Image[18];
		setResourceLoader(319, hudTimer);
		bannerImages[0] = loadImage(325 - 306);
		bannerImages[1] = loadImage(537 - 302);
		setResourceLoader(135, firstLayer);
		gameOverImages[4] = loadImage(227-100);
		// a zero entry means no image
		for(int i=0; i<map.length; i++)
		{
			if (map[i] > 0) bossImages[i] = loadImage(map[i]-1);
		}

		setResourceLoader(135, helpMenu);
		// Fills gameOverImages slots 5 to 9 from consecutive indices 119 to 123.
		for(int i=0; i<5; i++)
		{
			gameOverImages[5+i] = loadImage(120 - 1 + i);

		}

		gameOverImages[0] = loadImage(208-104);
		gameOverImages[1] = loadImage(213-104);
		gameOverImages[2] = loadImage(214-104);
		gameOverImages[3] = loadImage(215-104);

		// On success this replaces slot 7 filled by the loop. On IOException the earlier image
		// stays.
		try {
			gameOverImages[7] = Image.createImage("/r/122.png");
		} catch (IOException e) {
		}


	}

	/**
	 * Only drops references, so loadImages2 must run again before these arrays are used.
	 */
	public final void unloadImages()
	{
			bannerImages = null;
			gameOverImages = null;

			bossImages = null;
	}

	public final void beginMode(final int progress)
	{
		active = true;
		buttonDown = false;
		loadProgress = progress;
		repaint();
		// Returns only after buttonDown turns true, so a caller on the event thread would hang.
		waitUntilFinished();

	}



	private void waitUntilFinished() {
		while(!buttonDown) {
			try {
				// Polls every 50 ms and swallows interruptions, so nothing but buttonDown ends the
				// loop.
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}


}
