/*
 * Draws one frame of a tile-based scene on 16-pixel tiles and marks which actors sit in the
 * player's line of attack. `flagEnemiesInFront` reads the cursor tile, `facing`, `attackLevel` and
 * `playerIndex`, and sets or clears each live actor's `targeted` flag. `drawEffects` first draws
 * every active actor near the screen. It then draws the overlay chosen by `effectType`, then the
 * player on top. Positions throughout are world pixels minus the camera (`cameraX2`, `cameraY`)
 * plus `offsetX`/`offsetY`. Some effect modes decrement slot timers as they draw, so each call
 * advances those animations one frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
   public boolean paused;
   public static Graphics graphics;
   public static int screenHeight;
   public static int screenWidth;
   public short mapWidth;
   public byte stage;
   public int cameraX2;
   public int cameraY;
   public GameData gameData;
   public byte enemyCount;
   public byte[][] mapData;
   public Image[] buttonIcons;
   public Image[] hudImages;
   public Image[] iconImages;
   public Image[] effectImages;
   public Image[] hudImages2;
   public int frameCounter;
   public int actionType;
   public int actionIndex;
   public int[][] attackTiles;
   public int[][] effectSlotsB;
   public int[][] effectSlotsC;
   public int[] effectCounts;
   public int playerX;
   public int playerY;
   public int cursorX;
   public int cursorY;
   /**
    * Direction code used by both methods: 0 steps y down by one tile, 1 steps y up, 2 steps x
    * down, 3 steps x up; any other value leaves the adjacent tile at (0,0) and skips every
    * direction branch.
    */
   public int facing;
   public int attackLevel;
   public byte playerIndex;
   public Actor[] actors3;
   public int offsetX;
   public int offsetY;

   /**
    * Only actors that are active with hp above zero are touched; inactive or dead actors keep
    * whatever `targeted` value they already had.
    */
   public final void flagEnemiesInFront() {
      int ax = 0;
      int ay = 0;
      short moveResult = 0;
      int step = 0;
      int distance = 0;
      if (this.playerIndex == 0) {
         // For player 0, (ax, ay) becomes the tile directly ahead of the cursor tile.
         if (this.facing == 0) {
            ax = this.cursorX;
            ay = this.cursorY - 1;
         } else if (this.facing == 1) {
            ax = this.cursorX;
            ay = this.cursorY + 1;
         } else if (this.facing == 2) {
            ax = this.cursorX - 1;
            ay = this.cursorY;
         } else if (this.facing == 3) {
            ax = this.cursorX + 1;
            ay = this.cursorY;
         }

         // Nothing is flagged or cleared unless attackLevel is above 1 and the move table entry
         // for this step count and level is not 1.
         if (this.attackLevel > 1 && GameTables.moveTable[this.gameData.entries[this.playerIndex].stepCount][this.attackLevel - 1] != 1) {
            for(int index = 0; index < this.enemyCount; ++index) {
               if (this.actors3[index].active == 1 && this.actors3[index].hp > 0) {
                  // An actor on the tile ahead or on the cursor tile itself is always targeted;
                  // any other actor goes through the pixel-range test for the current facing.
                  if ((this.actors3[index].tileX != ax || this.actors3[index].tileY != ay) && (this.actors3[index].tileX != this.cursorX || this.actors3[index].tileY != this.cursorY)) {
                     if (this.facing == 0) {
                        // Targeted when the actor is 1 to 20 pixels ahead along the facing axis
                        // and shares the cursor's column (or row for facing 2 and 3). Example:
                        // facing 0, playerY 100, actor pixelY 85 gives 15, so it is flagged if its
                        // tileX equals cursorX; pixelY 100 gives 0 and clears it.
                        if (this.playerY - this.actors3[index].pixelY > 0 && this.playerY - this.actors3[index].pixelY <= 20 && this.actors3[index].tileX == this.cursorX) {
                           this.actors3[index].targeted = 1;
                        } else {
                           this.actors3[index].targeted = 0;
                        }
                     } else if (this.facing == 1) {
                        if (this.actors3[index].pixelY - this.playerY > 0 && this.actors3[index].pixelY - this.playerY <= 20 && this.actors3[index].tileX == this.cursorX) {
                           this.actors3[index].targeted = 1;
                        } else {
                           this.actors3[index].targeted = 0;
                        }
                     } else if (this.facing == 2) {
                        if (this.playerX - this.actors3[index].pixelX > 0 && this.playerX - this.actors3[index].pixelX <= 20 && this.actors3[index].tileY == this.cursorY) {
                           this.actors3[index].targeted = 1;
                        } else {
                           this.actors3[index].targeted = 0;
                        }
                     } else if (this.facing == 3) {
                        if (this.actors3[index].pixelX - this.playerX > 0 && this.actors3[index].pixelX - this.playerX <= 20 && this.actors3[index].tileY == this.cursorY) {
                           this.actors3[index].targeted = 1;
                        } else {
                           this.actors3[index].targeted = 0;
                        }
                     }
                  } else {
                     this.actors3[index].targeted = 1;
                  }
               }
            }
         }
      } else {
         // Other player indexes start the scan at the cursor tile itself and only act at
         // attackLevel 1; flags are only ever set here, never cleared.
         ax = this.cursorX;
         ay = this.cursorY;
         if (this.attackLevel == 1) {
            // Walk up to four tiles ahead until something blocks the way
            while(step < 4 && moveResult == 0) {
               // `distance` grows by 16 each step (0, 16, 32, 48), so every check looks one tile
               // further out. A result of 1 counts as open ground and the scan continues.
               if ((moveResult = this.checkMove(this.facing, distance)) == 1) {
                  moveResult = 0;
               }

               // On a result of 2 the tile is not advanced, so (ax, ay) stays on the last tile
               // reached before that check. Any other nonzero result advances one more tile and
               // then ends the loop.
               if (moveResult != 2) {
                  switch(this.facing) {
                  case 0:
                     --ay;
                     break;
                  case 1:
                     ++ay;
                     break;
                  case 2:
                     --ax;
                     break;
                  case 3:
                     ++ax;
                  }
               }

               distance += 16;
               ++step;
            }

            // Only a 2 flags anything. Example: facing 3, cursorX 5. The check at distance 0
            // passes and ax becomes 6; the check at 16 returns 2, so live actors on (6, cursorY)
            // are flagged. Four clear checks leave ax 4 tiles out and flag nothing.
            if (moveResult == 2) {
               for(int index = 0; index < this.enemyCount; ++index) {
                  if (this.actors3[index].active == 1 && this.actors3[index].hp > 0 && this.actors3[index].tileX == ax && this.actors3[index].tileY == ay) {
                     this.actors3[index].targeted = 1;
                  }
               }
            }
         }
      }

   }

   /**
    * `effectType` picks the overlay: 0 timed tile marks, 1 area or per-target bursts, 2 a
    * substitute player image, 3 aura or marks, 4 and 5 directional beams, 6 swing images with
    * marks. Type 7 adds marks drawn at raw screen coordinates. Array indexes assume `actionIndex`,
    * `actionType` and `facing` are in the ranges each case expects.
    */
   public final void drawEffects(int effectType) {
      int extraX = 0;
      int extraY = 0;
      int markCount = 0;
      int tileX = 0;
      int tileY = 0;
      int timer = 0;
      int shiftX = 0;
      int shiftY = 0;
      int[] cornerX = new int[4];
      int[] cornerY = new int[4];
      int[] cornerTileX = new int[4];
      int[] cornerTileY = new int[4];
      int auraShiftX = 0;
      int auraShiftY = 0;
      // Sprite offsets per facing direction and animation frame
      int[][][] swingOffsets = new int[][][]{{{-1, 35}, {-1, 40}, {-1, 45}, {-1, 44}, {-1, 42}}, {{3, -2}, {3, -4}, {3, -11}, {3, -17}, {3, -30}}, {{15, 21}, {18, 26}, {21, 28}, {24, 22}, {26, 11}}, {{-20, 21}, {-23, 26}, {-26, 28}, {-29, 22}, {-31, 11}}};

      for(int index = 0; index < this.enemyCount; ++index) {
         // Culls actors whose screen position lies more than 10 pixels outside the screen on any
         // side. Actors are drawn before the effects, so effects overlay them.
         if (this.actors3[index].active == 1 && this.actors3[index].pixelX - this.cameraX2 + this.offsetX > -10 && this.actors3[index].pixelX - this.cameraX2 + this.offsetX < screenWidth + 10 && this.actors3[index].pixelY - this.cameraY + this.offsetY > -10 && this.actors3[index].pixelY - this.cameraY + this.offsetY < screenHeight + 10) {
            this.drawActor(index);
         }
      }

      switch(effectType) {
      case 0:
         // Groups 0, 1 and 2 read attackTiles, effectSlotsB and effectSlotsC, with
         // effectCounts[group] rows each; a row holds tile x, tile y and a timer. This mode only
         // reads the timers and never counts them down.
         for(int group = 0; group < 3; ++group) {
            if (this.effectCounts[group] > 0) {
               for(int slot = 0; slot < this.effectCounts[group]; ++slot) {
                  if (group == 0) {
                     tileX = this.attackTiles[slot][0];
                     tileY = this.attackTiles[slot][1];
                     timer = this.attackTiles[slot][2];
                  } else if (group == 1) {
                     tileX = this.effectSlotsB[slot][0];
                     tileY = this.effectSlotsB[slot][1];
                     timer = this.effectSlotsB[slot][2];
                  } else if (group == 2) {
                     tileX = this.effectSlotsC[slot][0];
                     tileY = this.effectSlotsC[slot][1];
                     timer = this.effectSlotsC[slot][2];
                  }

                  if (timer > 0) {
                     // The player's sub-tile x offset is added so marks keep the same alignment
                     // within a tile as the player.
                     int screenX = tileX * 16 - this.cameraX2 + this.offsetX + this.playerX % 16;
                     int playerOffset = this.playerY % 16;
                     // Mapping a remainder of 0 to 16 puts the base at tileY*16 + playerY%16,
                     // within 1 to 16 pixels. Example: tileY 3 with playerY 64 gives 64; with
                     // playerY 70 it gives 54.
                     if (playerOffset == 0) {
                        playerOffset = 16;
                     }

                     int screenY = (tileY + 1) * 16 - this.cameraY + this.offsetY - (16 - playerOffset);
                     // The 16x16 mark is anchored at its bottom centre. Its frame is picked by the
                     // timer: timer 4 reads source x 0 and timer 1 reads source x 48.
                     this.drawClippedImage(this.effectImages[0], screenX - 8, screenY - 16, 16, 16, (4 - timer) * 16, 0);
                  }
               }
            }
         }
         break;
      case 1:
         // Four points 40 pixels diagonally out from the player; they are used when no targets are
         // listed in effectSlotsC.
         cornerX[0] = this.playerX - 40;
         cornerX[1] = this.playerX + 40;
         cornerX[2] = this.playerX - 40;
         cornerX[3] = this.playerX + 40;
         cornerY[0] = this.playerY - 40;
         cornerY[1] = this.playerY - 40;
         cornerY[2] = this.playerY + 40;
         cornerY[3] = this.playerY + 40;

         for(int corner = 0; corner < 4; ++corner) {
            cornerTileX[corner] = cornerX[corner] / 16;
            cornerTileY[corner] = cornerY[corner] / 16 - 1;
         }

         // Offsets exist only for action indexes 3 to 8; any other value leaves both shifts at 0.
         switch(this.actionIndex) {
         case 3:
            shiftX = 10;
            shiftY = 53;
            break;
         case 4:
            shiftX = 8;
            shiftY = 46;
            break;
         case 5:
            shiftX = 18;
            shiftY = 34;
            break;
         case 6:
            shiftX = 11;
            shiftY = 25;
            break;
         case 7:
            shiftX = 11;
            shiftY = 28;
            break;
         case 8:
            shiftX = 8;
            shiftY = 25;
         }

         // Here effectSlotsC[0][1] is read as a count of rows, and column 0 of each row is an
         // index into actors3, so the burst is drawn on each listed actor.
         if (this.effectSlotsC[0][1] > 0) {
            for(int slot = 0; slot < this.effectSlotsC[0][1]; ++slot) {
               // Indexes 3 to 6 map to effectImages 0 to 3. Index 7 draws only icon 13, while 8
               // draws icon 12 and then icon 13 over it.
               if (this.actionIndex < 7) {
                  this.drawImage(this.effectImages[this.actionIndex - 3], this.actors3[this.effectSlotsC[slot][0]].pixelX - this.cameraX2 + this.offsetX - shiftX, this.actors3[this.effectSlotsC[slot][0]].pixelY - this.cameraY + this.offsetY - shiftY);
               } else {
                  if (this.actionIndex == 8) {
                     this.drawImage(this.iconImages[12], this.actors3[this.effectSlotsC[slot][0]].pixelX - this.cameraX2 + this.offsetX - shiftX, this.actors3[this.effectSlotsC[slot][0]].pixelY - this.cameraY + this.offsetY - shiftY);
                  }

                  this.drawImage(this.iconImages[13], this.actors3[this.effectSlotsC[slot][0]].pixelX - this.cameraX2 + this.offsetX - shiftX, this.actors3[this.effectSlotsC[slot][0]].pixelY - this.cameraY + this.offsetY - shiftY);
               }
            }
         } else {
            for(int corner = 0; corner < 4; ++corner) {
               if (this.actionIndex < 7) {
                  this.drawImage(this.effectImages[this.actionIndex - 3], cornerX[corner] - this.cameraX2 + this.offsetX - shiftX, cornerY[corner] - this.cameraY + this.offsetY - shiftY);
               } else {
                  // Without targets, indexes 7 and 8 use effectImages 1 and 2 at the corners.
                  this.drawImage(this.effectImages[this.actionIndex - 6], cornerX[corner] - this.cameraX2 + this.offsetX - shiftX, cornerY[corner] - this.cameraY + this.offsetY - shiftY);
               }
            }
         }
         break;
      case 2:
         // Only sets the shifts; the drawing for this type happens after the switch, in place of
         // the player.
         switch(this.actionIndex) {
         case 0:
            shiftX = 9;
            shiftY = 8;
            break;
         case 1:
            shiftX = 8;
            shiftY = 11;
            break;
         case 2:
            shiftX = 10;
            shiftY = 20;
            break;
         case 3:
            shiftX = 11;
            shiftY = 35;
            break;
         case 4:
            shiftX = 10;
            shiftY = 41;
            break;
         case 5:
            shiftX = 15;
            shiftY = 35;
            break;
         case 6:
            shiftX = 14;
            shiftY = 41;
            break;
         case 7:
            shiftX = 14;
            shiftY = 32;
         }
         break;
      case 3:
         if (this.playerIndex == 0) {
            switch(this.actionIndex) {
            case 1:
               auraShiftX = 15;
               auraShiftY = 5;
               break;
            case 2:
               auraShiftX = 13;
               auraShiftY = 15;
               break;
            case 3:
               auraShiftX = 31;
               auraShiftY = 18;
               break;
            case 4:
               auraShiftX = 35;
               auraShiftY = 19;
            }

            // Aura frames 1 to 4 use effectImages 0 to 3; index 0 draws nothing.
            if (this.actionIndex > 0) {
               this.drawImage(this.effectImages[this.actionIndex - 1], this.playerX - this.cameraX2 + this.offsetX - auraShiftX, this.playerY - this.cameraY + this.offsetY - auraShiftY);
            }
         } else {
            // Each mark drawn here decrements its timer, so a mark starting at 4 plays frames 0,
            // 16, 32 and 48 over four calls and then stops.
            for(int slot = 0; slot < 5; ++slot) {
               if (this.attackTiles != null && this.attackTiles[slot][2] > 0) {
                  int markX = this.attackTiles[slot][0] * 16 + this.playerX % 16;
                  int playerOffset = this.playerY % 16;
                  if (playerOffset == 0) {
                     playerOffset = 16;
                  }

                  int markY = (this.attackTiles[slot][1] + 1) * 16 - (16 - playerOffset);
                  this.drawClippedImage(this.effectImages[0], markX - 8 - this.cameraX2 + this.offsetX, markY - 16 - this.cameraY + this.offsetY, 16, 16, (4 - this.attackTiles[slot][2]) * 16, 0);
                  --this.attackTiles[slot][2];
               }
            }
         }
         break;
      case 4: {
         int frame;
         // Odd action indexes use head frame 0 and even ones frame 1; the two tables differ by a
         // pixel or two in the head position and in where the body starts.
         if (this.actionIndex % 2 == 1) {
            switch(this.facing) {
            case 0:
               shiftX = 3;
               shiftY = 47;
               extraX = 3;
               extraY = 60;
               break;
            case 1:
               shiftX = 11;
               shiftY = -2;
               extraX = 11;
               extraY = -15;
               break;
            case 2:
               shiftX = 38;
               shiftY = 22;
               extraX = 53;
               extraY = 22;
               break;
            case 3:
               shiftX = -21;
               shiftY = 22;
               extraX = -36;
               extraY = 22;
            }

            frame = 0;
         } else {
            switch(this.facing) {
            case 0:
               shiftX = 3;
               shiftY = 46;
               extraX = 3;
               extraY = 51;
               break;
            case 1:
               shiftX = 11;
               shiftY = -3;
               extraX = 11;
               extraY = -8;
               break;
            case 2:
               shiftX = 36;
               shiftY = 22;
               extraX = 41;
               extraY = 22;
               break;
            case 3:
               shiftX = -22;
               shiftY = 22;
               extraX = -27;
               extraY = 22;
            }

            frame = 1;
         }

         // From index 2 on, five 18-pixel body segments are drawn. Each steps 18 pixels further
         // along the facing; for facing 0 the growing extraY moves segments up the screen. Source
         // x `facing * 18` picks the direction's column in the strip.
         if (this.actionIndex > 1) {
            for(int segment = 0; segment < 5; ++segment) {
               this.drawClippedImage(this.effectImages[2], this.playerX - this.cameraX2 + this.offsetX - extraX, this.playerY - this.cameraY + this.offsetY - extraY, 18, 18, this.facing * 18, 0);
               switch(this.facing) {
               case 0:
                  extraY += 18;
                  break;
               case 1:
                  extraY -= 18;
                  break;
               case 2:
                  extraX += 18;
                  break;
               case 3:
                  extraX -= 18;
               }
            }
         }

         // Indexes below 3 draw one head frame. From index 3, odd indexes draw frame 0 and then
         // frame 1 over it, and even indexes draw frame 1 alone.
         if (this.actionIndex < 3) {
            this.drawClippedImage(this.effectImages[frame], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY, 18, 18, this.facing * 18, 0);
         } else {
            if (this.actionIndex % 2 == 1) {
               this.drawClippedImage(this.effectImages[0], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY, 18, 18, this.facing * 18, 0);
            }

            this.drawClippedImage(this.effectImages[1], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY, 18, 18, this.facing * 18, 0);
         }
         break;
      }
      case 5: {
         int frame;
         if (this.actionIndex % 2 == 1) {
            switch(this.facing) {
            case 0:
               shiftX = 0;
               shiftY = 70;
               // In this mode extraX and extraY are the clip width and height: 13x42 for vertical
               // facings and 42x13 for horizontal ones.
               extraX = 13;
               extraY = 42;
               break;
            case 1:
               shiftX = 8;
               shiftY = -2;
               extraX = 13;
               extraY = 42;
               break;
            case 2:
               shiftX = 62;
               shiftY = 20;
               extraX = 42;
               extraY = 13;
               break;
            case 3:
               shiftX = -21;
               shiftY = 20;
               extraX = 42;
               extraY = 13;
            }

            frame = 0;
         } else {
            switch(this.facing) {
            case 0:
               shiftX = 0;
               shiftY = 69;
               extraX = 13;
               extraY = 42;
               break;
            case 1:
               shiftX = 8;
               shiftY = -3;
               extraX = 13;
               extraY = 42;
               break;
            case 2:
               shiftX = 60;
               shiftY = 20;
               extraX = 42;
               extraY = 13;
               break;
            case 3:
               shiftX = -22;
               shiftY = 20;
               extraX = 42;
               extraY = 13;
            }

            frame = 1;
         }

         // Three 42-pixel segments alternate source frames. Example: facing 0, odd index, gives
         // shiftY 70, 112 and 154, so the segments sit 70, 112 and 154 pixels above the player.
         for(int segment = 0; segment < 3; ++segment) {
            this.drawClippedImage(this.effectImages[0], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY, extraX, extraY, frame * extraX, 0);
            if (frame == 0) {
               frame = 1;
            } else {
               frame = 0;
            }

            switch(this.facing) {
            case 0:
               shiftY += 42;
               break;
            case 1:
               shiftY -= 42;
               break;
            case 2:
               shiftX += 42;
               break;
            case 3:
               shiftX -= 42;
            }
         }
         break;
      }
      case 6:
         // Swing images only draw for action indexes 2 to 6, which index the five offset frames,
         // plus a fixed 6-pixel adjustment; actionType picks the image from 14 upward.
         if (this.actionIndex < 7 && this.actionIndex > 1) {
            shiftX = swingOffsets[this.facing][this.actionIndex - 2][0] + 6;
            shiftY = swingOffsets[this.facing][this.actionIndex - 2][1] + 6;
            this.drawImage(this.hudImages[this.actionType - 14], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY);
         }

         // The mark count depends on actionType: 17 gives 5, 18 gives 15, and 19 or anything else
         // gives none.
         if (this.actionType == 17) {
            markCount = 5;
         } else if (this.actionType == 18) {
            markCount = 15;
         } else if (this.actionType == 19) {
            markCount = 0;
         }

         for(int slot = 0; slot < markCount; ++slot) {
            // Same bottom-centre placement and countdown as the marks in type 3, but read from
            // effectSlotsC.
            if (this.effectSlotsC != null && this.effectSlotsC[slot][2] > 0) {
               int markX = this.effectSlotsC[slot][0] * 16 + this.playerX % 16;
               int playerOffset = this.playerY % 16;
               if (playerOffset == 0) {
                  playerOffset = 16;
               }

               int markY = (this.effectSlotsC[slot][1] + 1) * 16 - (16 - playerOffset);
               this.drawClippedImage(this.effectImages[0], markX - this.cameraX2 + this.offsetX - 8, markY - this.cameraY + this.offsetY - 16, 16, 16, (4 - this.effectSlotsC[slot][2]) * 16, 0);
               --this.effectSlotsC[slot][2];
            }
         }
         break;
      default:
         break;
      }

      // The player is drawn last so it sits above the effects; player 0 and other indexes use
      // different draw routines.
      if (effectType != 2) {
         if (this.playerIndex == 0) {
            this.drawPlayer();
         } else {
            this.drawPlayerSprite();
         }
      } else {
         // Type 2 swaps the player for two icon strips that alternate frames with frameCounter:
         // source x 0 or 27 for the 27-wide strip and 104 or 117 for the 13-wide one.
         this.drawClippedImage(this.iconImages[9], this.playerX - this.cameraX2 + this.offsetX - 13, this.playerY - this.cameraY + this.offsetY - 18, 27, 18, this.frameCounter % 2 * 27, 0);
         this.drawClippedImage(this.iconImages[0], this.playerX - this.cameraX2 + this.offsetX - 6, this.playerY - this.cameraY + this.offsetY - 18 - 8, 13, 12, this.frameCounter % 2 * 13 + 104, 0);
         // The range check skips the overlay when actionIndex is 0 or past the end of
         // effectImages.
         if (this.actionIndex - 1 >= 0 && this.actionIndex - 1 <= this.effectImages.length - 1) {
            this.drawImage(this.effectImages[this.actionIndex - 1], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY);
         }
      }

      // These eight slots hold screen pixel positions, drawn without camera or offset, and this
      // pass runs after the player so it appears on top.
      if (effectType == 7) {
         for(int slot = 0; slot < 8; ++slot) {
            if (this.attackTiles[slot][2] != 0) {
               int markX = this.attackTiles[slot][0] - 6;
               int markY = this.attackTiles[slot][1] - 6;
               this.drawImage(this.hudImages[this.actionType - 14], markX, markY);
            }

            if (this.effectSlotsC[slot][2] > 0) {
               int markX = this.effectSlotsC[slot][0] - 8;
               int markY = this.effectSlotsC[slot][1] - 16;
               this.drawClippedImage(this.effectImages[0], markX, markY, 16, 16, (4 - this.effectSlotsC[slot][2]) * 16, 0);
               --this.effectSlotsC[slot][2];
            }
         }
      }
   }

}
