/*
 * Draws every screen of the game on a MIDP canvas and holds the level state those screens read.
 * The paint method first runs a splash phase that decodes one string-table entry per repaint, then
 * draws according to screenId: a loading bar, logo, menus, dialogs or the game world. The
 * world-drawing methods read shared arrays such as actors3, iconImages, itemIcons, mapTiles and
 * animData, which are filled elsewhere and cleared together by releaseMapData. Drawing is keyed to
 * animFrame and frameCounter, so blinking, fading and label cycling move forward only as those
 * counters change between repaints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
   public boolean enabled;
   public static int screenWidth;
   public static int screenHeight;
   public FrameData gameData;
   public static Graphics graphics;
   /**
    * Static and never assigned here; while it is below 1, paint stays in the splash branch.
    */
   private static int cursorPos;
   public byte[][] mapTiles;
   public byte[][] mapData;
   public Image[] sprites;
   public short[] spriteX;
   public short[] spriteY;
   public Image[] iconImages;
   public MovingSprite[] actors;
   public int[] counts;
   public Image[] barImages;
   public Image[] boardImages;
   public Image[] itemIcons;
   public Image[] buttonIcons;
   public Image[] hudImages;
   public Image[] tileImages;
   public Image[] buttonImages;
   public byte enemyCount;
   public int[] charSlotIndex;
   public GameState[] monsters;
   public Image[] armImages;
   public byte[] flags2;
   public Image[] buttonImages2;
   public Image[] hudImages2;
   public int[][] enemyStats;
   public Trap[] traps;
   public Enemy[] actors3;
   public Bullet[] bullets;
   public int[] digits;
   public byte[][] dialogText;
   /**
    * Index of the next stringTable entry to decode; paint stops decoding once it reaches 20, so it
    * is only read and increased there.
    */
   private int decodeCount = 0;
   public int[] spareIndex;
   public Image[] itemImages;
   public Image[] itemImages2;
   public byte[][] floorTiles;
   public SaveStore menu;
   public byte[][] animData;
   public byte[] buffer2;
   public String message2;
   public int fadeTime;
   public Image[] frameImages;
   public Image[] effectImages;
   public int bonusTimer;
   public String message;
   public Image backImage;
   public Image titleImage;
   public Image logoImage;
   public short scrollY;
   public int cameraX2;
   public int cameraY;
   public int barRadius;
   public int countdown;
   public short levelId;
   public boolean menuActive;
   public int attackLevel;
   public int offsetX;
   public int offsetY;
   public boolean confirmExit;
   public short mode2;
   public int screenId;
   public int nextScreen;
   public byte eventId;
   /**
    * Width in pixels of the loading bar and the source of its percentage; 113 is the value paint
    * treats as finished.
    */
   public int loadProgress;
   /**
    * Two-way choice index used by handleKey3 and by the dialog highlight in paint; those methods
    * only ever set it to 0 or 1.
    */
   public int subIndex;
   public int chunkIndex;
   public int hpValue;
   public int hoverItem;
   public int currentMenuId;
   public int actionType3;
   public int bossStage;
   public int dropX;
   public int classId;
   public short subStage;
   public int facing;
   public int damageTaken;
   public int damageShown;
   public int damageTick;
   public int cursorX;
   public int cursorY;
   public int playerX;
   public int playerY;
   public int attackPower;
   public int actionType;
   public int actionIndex;
   public int attackFlag;
   public int actionTimer;
   public int actionTimer2;
   public int attackActive;
   public int buffMode;
   public int barStartFrame;
   public int animFrame;
   public int bonus;
   public int menuIndex2;
   public int frameCount;
   public int frameCounter;
   public int choiceTime;
   public int drawMode;
   public String[] dialogLines;
   public static byte inputState;
   public int cursorIndex;
   public boolean buttonDown;
   public boolean active;
   public int fontHeight;
   public int charWidth;
   public boolean eventFlag;
   public static final int SCREEN_WIDTH;
   public static final int SCREEN_HEIGHT;
   public static final int FRAME_RATE;
   public static final int MAX_LEVEL;
   private Image splashImage;
   private long bitCount;

   private static String[] stringTable;

   /**
    * Key handler for a yes/no prompt: it moves subIndex between its two choices and decides
    * whether to confirm. Keys 49 and 50 are the standard Canvas KEY_NUM1 and KEY_NUM2 codes and
    * pick choice 0 or 1 directly.
    */
   public final void handleKey3(int keyCode) {
      int confirm = 0;
      switch (keyCode) {
         case -22:
         case -20:
            // With choice 0 selected, these two keys reset inputState and mode2 and do not
            // confirm; with choice 1 they confirm.
            if (this.subIndex == 0) {
               this.inputState = 0;
               this.mode2 = 1;
               break;
            }

            confirm = 1;
            break;
         case -21:
         case -8:
            confirm = 1;
            break;
         case -6:
         case -1:
            // The navigation keys just toggle, so pressing either one twice returns to the first
            // choice.
            if (this.subIndex == 0) {
               this.subIndex = 1;
            } else {
               this.subIndex = 0;
            }
            break;
         case 49:
            this.subIndex = 0;
            break;
         case 50:
            this.subIndex = 1;
      }

      // Confirming always leads to the same place, handleKey(21, false) then screen 41 with
      // menuIndex2 2, whichever choice was selected.
      if (confirm == 1) {
         this.handleKey(21, false);
         this.nextScreen = 41;
         this.menuIndex2 = 2;
      }

   }

   public final void paint(Graphics g) {
      // Each splash repaint decodes at most one entry in place, so all 20 entries are decoded only
      // after 20 repaints; a repaint after that just draws the splash.
      if (cursorPos < 1) {
         // decode one table entry per frame while the splash is shown
         if (this.decodeCount < 20) {
            stringTable[this.decodeCount] = decodeString(stringTable[this.decodeCount]);
            ++this.decodeCount;
         }

         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(-1);
         if (this.splashImage != null) {
            // Anchor 3 is HCENTER|VCENTER, so the splash image is centered on the canvas.
            g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         }

      } else {
         if (!this.confirmExit) {
            this.confirmExit = true;
         }

         // The static graphics field is used by the helper draw calls below, so it must be
         // assigned before any of them run.
         graphics = g;
         if (this.eventFlag) {
            drawExitScreen(g);
         } else {
            // Screen 99 is the loading screen: only repaints with active set draw the bar, and
            // each of those repaints clears active again.
            if (this.nextScreen == 99) {
               if (this.active) {
                  fillRectColor(0, 0, screenWidth, screenHeight, 0);
                  drawImage(this.titleImage, (screenWidth >> 1) - this.titleImage.getWidth() / 2, screenHeight >> 1);
                  fillRectColor((screenWidth >> 1) - 57, (screenHeight >> 1) + 4, this.loadProgress, 1, 16711680);
                  fillRectColor((screenWidth >> 1) - 57, (screenHeight >> 1) + 5, this.loadProgress, 1, 9568256);
                  // Percentage is loadProgress scaled to 113; for example loadProgress 56 gives
                  // 5600 / 113 = 49 in integer division, and 113 gives 100.
                  drawString(new StringBuffer().append(this.loadProgress * 100 / 113).append("%").toString(), screenWidth >> 1, (screenHeight >> 1) - this.fontHeight, 17, 16711680);
                  // At full progress menuActive is cleared, which lets showNextMenu run again, and
                  // titleImage is released, so later repaints of this screen must not reach the
                  // drawImage above.
                  if (this.loadProgress == 113) {
                     this.menuActive = false;
                     this.titleImage = null;
                  }

                  this.active = false;
               } else {
                  switch (this.screenId) {
                     case -2:
                        this.drawSoundPrompt(graphics);
                        break;
                     case -1:
                        this.drawSplash(graphics);
                        break;
                     case 6:
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 49:
                        this.drawScreen();
                        break;
                     case 14:
                        this.paintWorld();
                        this.drawStatusBar();
                        this.drawCraftDialog();
                        break;
                     case 17:
                        // The logo is drawn on the first repaint only, then nine more repaints
                        // only count animFrame; on the eleventh repaint the select screen is set
                        // up with mode2 13 and nextScreen 40.
                        if (this.animFrame == 0) {
                           this.resetMenu();
                           fillRectColor(0, 0, screenWidth, screenHeight, 0);
                           drawImage(this.logoImage, screenWidth >> 1, (screenHeight >> 1) - this.logoImage.getHeight() / 2, 17);
                           ++this.animFrame;
                        } else if (this.animFrame < 10) {
                           ++this.animFrame;
                        } else {
                           this.mode2 = 13;
                           this.nextScreen = 40;
                           this.initSelectScreen();
                           this.drawMode = 4;
                           this.bonusTimer = 1;
                        }
                        break;
                     case 27:
                     case 28:
                     case 29:
                     case 30:
                     case 31:
                     case 50:
                        this.renderGame();
                        break;
                     case 33:
                        this.drawTitleScreen();
                        break;
                     case 38:
                        if (this.inputState == 0) {
                        }
                        break;
                     case 40:
                     case 41:
                     case 42:
                     case 43:
                     case 44:
                     case 47:
                     case 100:
                        this.drawMenuScreen();
                        break;
                     case 48:
                        this.drawCraftPanel();
                        break;
                     case 51:
                        this.drawItemMenu();
                        break;
                     case 52:
                        this.drawFrame();
                        // Centered dialog box 8 characters wide and 6 lines tall, with a fill and
                        // two outlines drawn a few pixels outside the text area.
                        fillRectColor((screenWidth >> 1) - 4 * charWidth - 9, (screenHeight >> 1) - 3 * fontHeight - 12, 8 * charWidth + 18, 6 * fontHeight + 24, 1114369);
                        drawRectColor((screenWidth >> 1) - 4 * charWidth - 7, (screenHeight >> 1) - 3 * fontHeight - 10, 8 * charWidth + 14, 6 * fontHeight + 20, 6690576);
                        drawRect((screenWidth >> 1) - 4 * charWidth - 6, (screenHeight >> 1) - 3 * fontHeight - 9, 8 * charWidth + 12, 6 * fontHeight + 18);

                        for(int i = 0; i < this.dialogLines.length; ++i) {
                           drawString(this.dialogLines[i], (screenWidth >> 1) - 4 * charWidth, (screenHeight >> 1) - 3 * fontHeight + i * fontHeight, 20, 16637008);
                        }

                        drawRectColor((screenWidth >> 1) - 4 * charWidth - 1, (screenHeight >> 1) - 3 * fontHeight - 1 + (4 + this.subIndex) * fontHeight, 4 * charWidth + 2, fontHeight + 2, 6690576);
                        drawRect((screenWidth >> 1) - 4 * charWidth - 2, (screenHeight >> 1) - 3 * fontHeight - 2 + (4 + this.subIndex) * fontHeight, 4 * charWidth + 4, fontHeight + 4);
                        break;
                     case 101:
                        this.drawLevelMenu(SCREEN_WIDTH, SCREEN_HEIGHT, FRAME_RATE, MAX_LEVEL);
                        break;
                     case 102:
                        this.drawCursor();
                        break;
                     default:
                        this.updateFrame();
                  }
               }

            }

            // Set after every repaint that is not the exit screen.
            this.buttonDown = true;
         }
      }
   }

   /**
    * Drops the references to all level assets and actor arrays and zeroes enemyCount. Draw methods
    * such as drawActor and drawPlayerSprite use these arrays directly, so they must be refilled
    * before the world is drawn again.
    */
   public final void releaseMapData() {
      this.dialogText = null;
      this.mapTiles = null;
      this.mapData = null;
      this.sprites = null;
      this.spriteX = null;
      this.frameImages = null;
      this.spriteY = null;
      this.floorTiles = null;
      this.actors = null;
      this.buttonImages = null;
      this.itemImages = null;
      this.itemImages2 = null;
      this.boardImages = null;
      this.charSlotIndex = null;
      this.spareIndex = null;
      this.counts = null;
      this.iconImages = null;
      this.armImages = null;
      this.barImages = null;
      this.effectImages = null;
      this.enemyCount = 0;
      this.actors3 = null;
      this.monsters = null;
      this.itemIcons = null;
      this.buttonIcons = null;
      this.hudImages = null;
      this.bullets = null;
      this.animData = null;
      this.hudImages2 = null;
      this.tileImages = null;
      this.enemyStats = null;
      this.traps = null;
      this.buttonImages2 = null;
   }

   /**
    * Zeroes the per-level timers, counters and action state used by the player and minimap
    * drawing; fadeTime, message and the camera and position fields are not touched.
    */
   public final void resetCounters() {
      this.frameCounter = 0;
      this.barStartFrame = 0;
      this.attackLevel = 0;
      this.attackFlag = 0;
      this.actionIndex = 0;
      this.actionTimer = 0;
      this.barRadius = 0;
      this.actionType = 0;
      this.bonus = 0;
      this.buffMode = 0;
      this.damageTaken = 0;
      this.damageShown = 0;
      this.damageTick = 0;
      this.frameCount = 0;
      this.countdown = 0;
      this.animFrame = 0;
      this.choiceTime = 0;
      this.hoverItem = 0;
      this.actionTimer2 = 0;
   }

   /**
    * Picks a menu for the current level (mode 0) or event (mode 1) and opens it with handleKey.
    * The menuActive guard makes the call run only once until menuActive is cleared, as paint does
    * when loading finishes; menuActive is set even when no menu is opened.
    */
   public final void showNextMenu(int mode) {
      if (!this.menuActive) {
         this.menuActive = true;
         boolean done = true;
         // 33 means no menu; any mode other than 0 or 1 leaves it at 33, so handleKey is not
         // called.
         int menuId = 33;
         if (mode == 0) {
            switch (this.levelId) {
               case 0:
               case 12:
               case 19:
                  menuId = 14;
                  break;
               case 1:
               case 3:
               case 11:
               case 18:
                  menuId = 12;
                  break;
               case 8:
               case 31:
               case 32:
                  menuId = 13;
                  break;
               case 10:
               case 46:
                  menuId = 15;
                  break;
               default:
                  // Unlisted levels below 40 get menu 17 with done false; unlisted levels of 40
                  // and above keep 33 and open nothing.
                  if (this.levelId < 40) {
                     menuId = 17;
                     done = false;
                  }
            }
         } else if (mode == 1) {
            switch (this.eventId) {
               case 3:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               case 17:
               case 24:
               case 27:
               case 29:
               case 30:
               case 34:
               case 35:
               case 36:
                  menuId = 20;
                  break;
               default:
                  menuId = 19;
            }
         }

         // A menu already showing is not opened again; for example mode 0 with levelId 3 gives
         // menu 12 with done true, and handleKey(12, true) runs only if currentMenuId is not
         // already 12.
         if (menuId != 33 && (mode != 0 && mode != 1 || menuId != this.currentMenuId)) {
            this.handleKey(menuId, done);
         }

      }
   }

   /**
    * Draws a map overlay. With attackPower 0 it draws the current area as a grid of cells with
    * walls, exits, the cursor and a marker; otherwise it draws a fixed image with 32 points. Both
    * modes cycle a one-line caption every 10 animFrame steps by changing fadeTime and message.
    */
   public final void drawMinimap() {
      int cellSize = 0;

      if (this.attackPower == 0) {
         int originX;
         int originY;
         // flags2[0] is the row count and flags2[1] the column count. The origin subtracts half
         // the grid size, so the grid is centered: with 4-pixel cells half a column count is cols
         // * 2, and with 2-pixel cells it is cols. For example a 15 by 10 grid uses 4-pixel cells
         // and starts 30 pixels left of center.
         if (this.flags2[0] <= 20 && this.flags2[1] <= 20) {
            originX = (screenWidth >> 1) - this.flags2[1] * 2;
            originY = (screenHeight >> 1) - this.flags2[0] * 2;
         } else {
            originX = (screenWidth >> 1) - this.flags2[1];
            originY = (screenHeight >> 1) - this.flags2[0];
         }

         for(int col = 0; col < this.flags2[1]; ++col) {
            for(int row = 0; row < this.flags2[0]; ++row) {
               int solid = 0;
               int exitSide = 0;
               // For area types other than 2 and 3, the signed tile bytes are shifted by 128 into
               // the range 0..255 before they are compared; types 2 and 3 compare the raw signed
               // bytes.
               if (this.flags2[2] != 2 && this.flags2[2] != 3) {
                  int ground = this.mapTiles[row][col] + 128;
                  int overlay = this.mapData[row][col] + 128;
                  if (overlay >= 180 && overlay <= 188 || overlay >= 191 && overlay <= 195) {
                     solid = 1;
                  }

                  // Low ground under a low overlay, or overlay 121..122, counts as solid unless
                  // the ground or overlay is one of the listed passable values.
                  if (ground < 101 && overlay < 111 || overlay >= 121 && overlay <= 122) {
                     solid = 1;
                     if (ground == 3 || ground == 8) {
                        solid = 0;
                     }

                     switch(overlay) {
                        case 3:
                        case 8:
                        case 72:
                        case 73:
                        case 75:
                        case 76:
                           solid = 0;
                     }
                  }
               } else {
                  byte ground = this.mapTiles[row][col];
                  byte overlay = this.mapData[row][col];
                  if (ground < 60 && overlay < 30) {
                     solid = 1;
                  }
               }

               // Same threshold as the origin test above, so cell size and centering always agree.
               if (this.flags2[0] > 20 || this.flags2[1] > 20) {
                  cellSize = 2;
               } else {
                  cellSize = 4;
               }

               if (solid == 1) {
                  fillRectColor(originX + col * cellSize, originY + row * cellSize, cellSize, cellSize, 11955200);
               }

               // exits along the border: 1 north, 2 south, 3 west, 4 east
               if (col > 0 && col < this.flags2[1] - 1) {
                  if (row == 0) {
                     if (col >= this.animData[0][0] && col <= this.animData[0][1] && (this.animData[0][0] != 0 || this.animData[0][1] != 0)) {
                        exitSide = 1;
                     }
                  } else if (row == this.flags2[0] - 1 && col >= this.animData[1][0] && col <= this.animData[1][1] && (this.animData[1][0] != 0 || this.animData[1][1] != 0)) {
                     exitSide = 2;
                  }
               }

               if (row > 0 && row < this.flags2[0] - 1) {
                  if (col == 0) {
                     if (row >= this.animData[2][0] && row <= this.animData[2][1] && (this.animData[2][0] != 0 || this.animData[2][1] != 0)) {
                        exitSide = 3;
                     }
                  } else if (col == this.flags2[1] - 1 && row >= this.animData[3][0] && row <= this.animData[3][1] && (this.animData[3][0] != 0 || this.animData[3][1] != 0)) {
                     exitSide = 4;
                  }
               }

               if (exitSide != 0) {
                  // Exit cells pulse in blue at 55, 155, then 255 as animFrame % 3 moves through
                  // 0, 1, 2.
                  graphics.setColor(0, 0, this.animFrame % 3 * 100 + 55);
                  fillRect(originX + col * cellSize, originY + row * cellSize, cellSize, cellSize);
               }

               // The cursor cell is drawn one pixel larger than a normal cell and only on even
               // frames, so it blinks.
               if (col == this.cursorX && row == this.cursorY && this.animFrame % 2 == 0) {
                  fillRectColor(originX + col * cellSize - 1, originY + row * cellSize - 1, cellSize + 1, cellSize + 1, 16777215);
               }
            }
         }

         // The marker is shown only when gameData.values[10] names this level; values[11] and
         // values[12] hold its column and row.
         if (this.gameData.values[10] == this.levelId) {
            switch(this.eventId) {
               // Event 7 at bossStage 10 moves the marker to cell 20, 7.
               case 7:
                  if (this.bossStage == 10) {
                     this.gameData.values[11] = 20;
                     this.gameData.values[12] = 7;
                  }
                  break;
               case 27:
                  // Event 27 follows the first actor whose typeId is 2000, copying its tile
                  // position into the marker.
                  for(int k = 0; k < this.actors3.length; ++k) {
                     if (this.actors3[k].typeId == 2000) {
                        this.gameData.values[11] = (byte)this.actors3[k].tileX;
                        this.gameData.values[12] = (byte)this.actors3[k].tileY;
                        break;
                     }
                  }
            }

            if (this.animFrame % 2 == 0) {
               drawString("*", originX + this.gameData.values[11] * cellSize + 1, originY + this.gameData.values[12] * cellSize - 2, 17, 16711680);
            }
         }

         // Every 10 frames fadeTime steps 0, 1, 2, 3, 4, 0. Step 0 shows the name of the current
         // area, and steps 1 to 4 show what lies past the matching animData side.
         if (this.animFrame % 10 == 0) {
            if (this.fadeTime < 4) {
               ++this.fadeTime;
            } else {
               this.fadeTime = 0;
            }

            if (this.fadeTime == 0) {
               short current = this.subStage;
               this.message = loadStringTable(8)[current].trim();
            } else if (this.animData[this.fadeTime - 1][0] == 0 && this.animData[this.fadeTime - 1][1] == 0) {
               this.message = "\u4e0d\u80fd\u79fb\u52a8";
            } else {
               byte target;
               // Targets 94 and 93 are shown with the names at 68 and 67 in string table 8.
               if ((target = this.animData[this.fadeTime - 1][2]) == 94) {
                  target = 68;
               } else if (target == 93) {
                  target = 67;
               }

               this.message = loadStringTable(8)[target].trim();
            }
         }

         // Indexed by fadeTime, so its five entries line up with the current area and the four
         // sides.
         String[] labels = new String[]{"\u5f53\u524d", "\u5317\u90e8", "\u5357\u90e8", "\u897f\u90e8", "\u4e1c\u90e8"};
         String prefix = new StringBuffer(String.valueOf(labels[this.fadeTime])).append(" : ").toString();
         drawString(new StringBuffer(String.valueOf(prefix)).append(this.message).toString(), screenWidth >> 1, (screenHeight >> 1) + 50, 17, 16777215);
      } else {
         int targetIndex;
         // During event 13 or 36 at bossStage 0 the target point is fixed at 14 or 0; otherwise it
         // follows cursorIndex.
         if (this.eventId == 13 && this.bossStage == 0) {
            targetIndex = 14;
         } else if (this.eventId == 36 && this.bossStage == 0) {
            targetIndex = 0;
         } else {
            targetIndex = this.cursorIndex;
         }

         drawImage(this.backImage, (screenWidth >> 1) - 38, (screenHeight >> 1) - 45);

         // GameTables.indexMap turns a location index into one of the 32 points in pointPairs,
         // which holds offsets inside backImage. The hpValue point blinks in red on even frames
         // and the target point in blue on odd frames.
         for(int i = 0; i < 32; ++i) {
            if (i == GameTables.indexMap[this.hpValue] && this.animFrame % 2 == 0) {
               fillRectColor((screenWidth >> 1) - 38 + GameTables.pointPairs[i][0] - 1, (screenHeight >> 1) - 45 + GameTables.pointPairs[i][1] - 1, 4, 4, 16711680);
            }

            if (i == GameTables.indexMap[targetIndex] && this.animFrame % 2 == 1) {
               fillRectColor((screenWidth >> 1) - 38 + GameTables.pointPairs[i][0] - 1, (screenHeight >> 1) - 45 + GameTables.pointPairs[i][1] - 1, 4, 4, 255);
            }

            fillRectColor((screenWidth >> 1) - 38 + GameTables.pointPairs[i][0], (screenHeight >> 1) - 45 + GameTables.pointPairs[i][1], 2, 2, 4399107);
         }

         // In this mode fadeTime only alternates 0 and 1. If it is still 2..4 from the grid mode,
         // no caption is drawn until the next 10th frame resets it to 0.
         if (this.animFrame % 10 == 0) {
            String[] names = loadStringTable(8);
            if (this.fadeTime == 0) {
               this.fadeTime = 1;
               this.message = names[targetIndex].trim();
            } else {
               this.fadeTime = 0;
               this.message = names[this.subStage].trim();
            }
         }

         String label = null;
         switch(this.fadeTime) {
            case 0:
               label = "\u5f53\u524d";
               break;
            case 1:
               label = "\u76ee\u6807";
         }

         if (label != null) {
            drawString(new StringBuffer(String.valueOf(label)).append(" : ").append(this.message).toString(), screenWidth >> 1, (screenHeight >> 1) + 50, 17, 16777215);
         }
      }

   }

   /**
    * Draws the player at its world position minus the camera, plus the screen offset. It picks a
    * body sheet from the class or attack level and takes the frame column for the facing
    * direction.
    */
   public final void drawPlayerSprite() {
      int bodyOffsetX = 0;
      int bodyOffsetY = 0;
      int weaponOffsetX = 0;
      int weaponOffsetY = 0;
      int screenX = this.playerX - this.cameraX2 + this.offsetX;
      int screenY = this.playerY - this.cameraY + this.offsetY;
      int dir;
      // chunkIndex other than -1 overrides facing as the drawing direction.
      if (this.chunkIndex != -1) {
         dir = this.chunkIndex;
      } else {
         dir = this.facing;
      }

      int imageIndex;
      int frameWidth;
      // Without an action the body comes from GameTables.flags[classId] with 27-pixel frames
      // anchored 13, 30 above-left of the feet.
      if (this.actionType3 == 0) {
         imageIndex = GameTables.flags[this.classId];
         bodyOffsetX = 13;
         bodyOffsetY = 30;
         frameWidth = 27;
      } else {
         // The anchor and weapon offsets depend on direction 0..3; any other direction keeps them
         // at 0.
         if (dir == 0) {
            weaponOffsetX = 1;
            weaponOffsetY = 38;
            bodyOffsetX = 20;
            bodyOffsetY = 30;
         } else if (dir == 1) {
            weaponOffsetX = 9;
            weaponOffsetY = 1;
            bodyOffsetX = 20;
            bodyOffsetY = 30;
         } else if (dir == 2) {
            weaponOffsetX = 30;
            weaponOffsetY = 19;
            bodyOffsetX = 22;
            bodyOffsetY = 30;
         } else if (dir == 3) {
            weaponOffsetX = -18;
            weaponOffsetY = 19;
            bodyOffsetX = 17;
            bodyOffsetY = 30;
         }

         // attackLevel 2 and 1 use the wider 41-pixel sheets 4 and 3; any other level uses sheet 0
         // with 27-pixel frames.
         if (this.attackLevel == 2) {
            imageIndex = 4;
            frameWidth = 41;
         } else if (this.attackLevel == 1) {
            imageIndex = 3;
            frameWidth = 41;
         } else {
            imageIndex = 0;
            frameWidth = 27;
         }
      }

      // During attacks 15 and 16 the body switches between sheets 3 and 4 on each actionIndex
      // step, which overrides the choice above.
      if (this.attackFlag == 1 && (this.attackActive == 15 || this.attackActive == 16)) {
         if (dir == 0) {
            bodyOffsetX = 20;
            bodyOffsetY = 30;
         } else if (dir == 1) {
            bodyOffsetX = 20;
            bodyOffsetY = 30;
         } else if (dir == 2) {
            bodyOffsetX = 22;
            bodyOffsetY = 30;
         } else if (dir == 3) {
            bodyOffsetX = 17;
            bodyOffsetY = 30;
         }

         if (this.actionIndex % 2 != 0) {
            imageIndex = 4;
            frameWidth = 41;
         } else {
            imageIndex = 3;
            frameWidth = 41;
         }
      }

      // Each sheet holds one 34-pixel-tall frame per direction side by side, so direction 2 with
      // 41-pixel frames starts at column 82.
      drawClippedImage(this.iconImages[imageIndex], screenX - bodyOffsetX, screenY - bodyOffsetY, frameWidth, 34, dir * frameWidth, 0);
      // The 13 by 11 weapon overlay is added only at attackLevel 1, one frame per direction.
      if (this.attackLevel == 1) {
         drawClippedImage(this.iconImages[6], screenX - weaponOffsetX, screenY - weaponOffsetY, 13, 11, dir * 13, 0);
      }

      if (this.damageShown == 1) {
         drawCountIcons(this.dropX, screenX, screenY - 3);
      }

      if (this.hoverItem == 1) {
         drawImage(this.barImages[4], screenX - 17, screenY - 38);
      }

   }

   /**
    * Draws one entry of actors3 relative to the camera, dispatching on drawType; drawType 4 or any
    * value not listed draws no body, though the status and label overlays still run.
    */
   public final void drawActor(int index) {
      int visible = 1;
      int x = this.actors3[index].posX - this.cameraX2 + this.offsetX;
      int y = this.actors3[index].posY - this.cameraY + this.offsetY;
      if (this.actors3[index].status == 4) {
         // blink: drawn every other frame
         visible = this.frameCounter % 2;
      }

      if (visible == 1) {
         switch(this.actors3[index].drawType) {
            case 0:
               this.drawBodyFrame(index, x, y);
               break;
            case 1:
               this.drawActorWithIcons(index, x, y);
               break;
            case 2:
               this.drawActorShadow(index, x, y);
               break;
            case 3:
               this.drawActorBody(index, x, y);
               break;
            case 5:
               this.drawActorHead(index, x, y);
               break;
            case 6:
               this.drawActorFeet(index, x, y);
         }
      }

      // Status 3 adds two overlay icons above the actor whatever its visibility.
      if (this.actors3[index].status == 3) {
         drawImage(this.iconImages[12], x - 11, y - 28);
         drawImage(this.iconImages[13], x - 8, y - 25);
      }

      if (this.actors3[index].showLabel == 1) {
         this.drawCountIcons(this.actors3[index].labelValue, x, y);
      }

   }

   /**
    * Draws a number above a point as 5 by 7 digit cells taken from one strip, where digit d starts
    * at column d * 5. Digit i is drawn at x - 5i, so digits[0] is the rightmost digit and the rest
    * go left; the loop uses the count countItem returns and reads this.digits. A value of 0 draws
    * the barImages[1] icon instead.
    */
   public final void drawCountIcons(int value, int x, int y) {
      if (value != 0) {
         int digitCount = countItem(this.digits, value);

         for(int i = 0; i < digitCount; ++i) {
            drawClippedImage(this.barImages[2], x - i * 5, y - 32, 5, 7, this.digits[i] * 5, 0);
         }
      } else {
         drawImage(this.barImages[1], x - 8, y - 32);
      }

   }

   /**
    * Draws a one-sheet actor. itemIcons has five sheets per spriteSet, and each sheet holds four
    * equal frames, one per direction, which are chosen by actors3[index].direction.
    */
   public final void drawBodyFrame(int index, int x, int y) {
      int spriteSet = this.actors3[index].spriteSet;
      int imageIndex = spriteSet * 5 + 4;
      int baseline;
      // During an action, phase 2 uses sheet 3 and sinks the sprite 5 pixels, and any other phase
      // keeps sheet 4 and sinks it 3 pixels; when not in an action the sheet comes from
      // GameTables.flags[stepIndex] with no sink.
      if (this.actors3[index].actionFlag != 0 && this.actors3[index].actionPhase != 0) {
         if (this.actors3[index].actionPhase == 2) {
            imageIndex = spriteSet * 5 + 3;
            baseline = 5;
         } else {
            baseline = 3;
         }
      } else {
         imageIndex = spriteSet * 5 + GameTables.flags[this.actors3[index].stepIndex];
         baseline = 0;
      }

      // For example a 96-pixel-wide sheet gives 24-pixel frames drawn from x - 12, so the body is
      // centered on x with its bottom at y plus the baseline.
      int frameWidth = this.itemIcons[imageIndex].getWidth() / 4;
      int height = this.itemIcons[imageIndex].getHeight();
      int halfWidth = frameWidth / 2;
      drawClippedImage(this.itemIcons[imageIndex], x - halfWidth, y - (height - baseline), frameWidth, height, this.actors3[index].direction * frameWidth, 0);
   }

   /**
    * Draws an actor that holds an item: a 2 by 15 shaft from buttonIcons[5] at the hand, and one
    * of the gear icons buttonIcons[0..3] chosen by gearIndex % 4. Both are drawn before or after
    * the body depending on direction, so they appear behind or in front of it.
    */
   public final void drawActorWithIcons(int index, int x, int y) {
      int lift = 0;
      int spriteSet = this.actors3[index].spriteSet;
      int gearX = 0;
      int gearY = 0;
      boolean gearInFront = false;
      int gear = this.actors3[index].gearIndex % 4;
      int imageIndex = spriteSet * 5 + 4;
      int handX;
      int handY;
      int gearFrame;
      // In an action the gear frame follows the direction, and the gear is in front for every
      // direction but 0.
      if (this.actors3[index].actionFlag != 0 && this.actors3[index].actionPhase != 0) {
         gearFrame = this.actors3[index].direction;
         switch(this.actors3[index].actionPhase) {
            case 1:
               lift = 1;
               break;
            case 2:
               imageIndex = spriteSet * 5 + 3;
         }

         if (this.actors3[index].direction != 0) {
            gearInFront = true;
         }

         // The hand position comes from row 2 - actionPhase of the offset tables, so phase 1 reads
         // row 1 and phase 2 reads row 0; variant 2 facing direction 2 or 3 moves it 2 pixels
         // higher.
         handX = GameTables.kickOffsets[2 - this.actors3[index].actionPhase][this.actors3[index].direction];
         handY = GameTables.wallKicks[2 - this.actors3[index].actionPhase][this.actors3[index].direction];
         if (this.actors3[index].variant == 2 && this.actors3[index].direction > 1) {
            handY -= 2;
         }

         // The gear sits off the hand toward the facing side: for example direction 3 puts it 7
         // pixels right of the hand and 5 pixels up.
         switch(this.actors3[index].direction) {
            case 0:
               gearX = handX - 5;
               gearY = handY - 13;
               break;
            case 1:
               gearX = handX - 5;
               gearY = handY + 7;
               break;
            case 2:
               gearX = handX - 13;
               gearY = handY - 5;
               break;
            case 3:
               gearX = handX + 7;
               gearY = handY - 5;
         }
      } else {
         // When walking, the hand x comes from GameTables.deltas for the direction, and the hand y
         // is -21, or -20 on step frames with a non-zero sheet. The gear sits 5 pixels left of the
         // hand and 13 pixels up, is in front only for directions 1 and 2, and always uses frame
         // 0.
         imageIndex = spriteSet * 5 + GameTables.flags[this.actors3[index].stepIndex];
         handX = GameTables.deltas[this.actors3[index].direction];
         handY = -21;
         if (GameTables.flags[this.actors3[index].stepIndex] != 0) {
            handY = -20;
         }

         gearX = handX - 5;
         gearY = handY - 13;
         if (this.actors3[index].direction == 1 || this.actors3[index].direction == 2) {
            gearInFront = true;
         }

         gearFrame = 0;
      }

      int frameWidth = this.itemIcons[imageIndex].getWidth() / 4;
      int height = this.itemIcons[imageIndex].getHeight();
      int halfWidth = frameWidth / 2;
      // lift is 1 only in action phase 1, and it moves the body 1 pixel down because it shortens
      // the height taken off y.
      int drawOffsetY = height - lift;
      if (!gearInFront) {
         drawClippedImage(this.buttonIcons[5], x + handX, y + handY, 2, 15, 0, 0);
         drawClippedImage(this.buttonIcons[gear], x + gearX, y + gearY, 13, 13, 13 * gearFrame, 0);
      }

      drawClippedImage(this.itemIcons[imageIndex], x - halfWidth, y - drawOffsetY, frameWidth, height, this.actors3[index].direction * frameWidth, 0);
      if (gearInFront) {
         drawClippedImage(this.buttonIcons[5], x + handX, y + handY, 2, 15, 0, 0);
         drawClippedImage(this.buttonIcons[gear], x + gearX, y + gearY, 13, 13, 13 * gearFrame, 0);
      }

   }
}
