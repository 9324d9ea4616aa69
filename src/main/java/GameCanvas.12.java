/*
 * Draws the crafting and smelting screens, runs the timed progress bar, and settles each attempt
 * once the bar is full. drawCraftPanel is meant to be called once per frame, because it advances
 * animFrame, craftCount and the buttonX/buttonY scroll offsets. When craftCount reaches 100, it
 * rolls success with a Random reseeded from getTime, adds the product or returns the base item
 * through addItem, saves, and empties equipSlots. drawCraftDialog draws the modal box that goes
 * with each mode, and drawResultBar draws a framed strip at the bottom of the screen.
 * computeRecipeExp stores the experience the current player needs for their level.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game screen; this part draws the smelting/crafting dialogs and panels.
public final class GameCanvas extends Canvas implements Runnable, GameTables {

    public boolean active;
    public byte[] buffer;
    public GameController controller;
    public static Graphics graphics;
    public Image bufferImage;
    public static int screenHeight;
    public static int screenWidth;
    public short sceneId;
    public int frameCount;
    public FrameData gameData;
    public String[] textLines;
    public String message2;
    public Image[] boardImages;
    public Image[] mapImages;
    public Image[] characterImages;
    public Image[] effectImages2;
    public Image[] tileImages;
    public Image[] buttonImages2;
    public Random random;
    public short comboCount2;
    public int panelState;
    public int barWidth;
    public int[] equipSlots;
    public int actionType2;
    public int craftStep;
    public int animFrame;
    public int menuIndex;
    public int menuCursor;
    public int confirmStep;
    public int bagCursorX;
    public int pageOffset;
    public int releasedKeys;
    public int itemCount;
    public int[] bagSlots;
    public int[] frameIndices;
    public String[] messages;
    public int messageMode;
    public int mode;
    public int[] bonusTable;
    public String itemDesc;
    public int blinkPhase;
    public int clickCount;
    public int[] iconIndex;
    public int dialogTime;
    public String[] dialogLines;
    public int[] digits;
    public int phase;
    public int craftCount;
    public int checksum;
    public GameConnection rs;
    public int money;
    public byte playerIndex;
    public int buttonX;
    public int buttonY;
    public Font font;
    public int fontHeight;
    private int elapsedTicks;

    /**
     * Sizes a box to fit two dialogLines picked by mode, then draws its frame, a title strip and
     * two or four buttons in the mode's layout, and finally the two text lines. menuCursor selects
     * which button is drawn highlighted.
     */
    public final void drawCraftDialog() {
       int index;
       int column;
       // These are minimum half-sizes, and either one grows to fit the text or a tall font.
       int halfWidth = 55;
       int halfHeight = 60;
       // Each row is used as buttonIds[layout - 1] and holds 1-based rows of a button strip that
       // are 12 px tall, so id 7 crops from source y 72.
       int[][] buttonIds = new int[][]{{1, 7}, {1, 7}, {1, 7}, {3, 7}, {4, 5, 6, 7}};
       int layout;
       // Modes below 7 use the mode number as their layout, and mode 7 or higher falls back to
       // layout 5, the four-slot layout.
       if (this.mode < 7) {
          layout = this.mode;
       } else {
          layout = 5;
       }

       int firstLine;
       int secondLine;
       int buttonTop;
       if (this.mode != 7) {
          firstLine = (this.mode - 1) * 2;
          secondLine = (this.mode - 1) * 2 + 1;
           if(this.mode == 4 && checksum == 0) {
                this.dialogLines[firstLine] = "材料不足";
                this.dialogLines[secondLine] = "下次再来吧.";
           }
       } else {
          firstLine = (this.mode - 2) * 2;
          secondLine = (this.mode - 2) * 2 + 1;
       }

       if (55 < this.font.stringWidth(this.dialogLines[firstLine]) / 2) {
          halfWidth = this.font.stringWidth(this.dialogLines[firstLine]) / 2;
       }

       if (halfWidth < this.font.stringWidth(this.dialogLines[secondLine]) / 2) {
          halfWidth = this.font.stringWidth(this.dialogLines[secondLine]) / 2;
       }

       // Once fontHeight exceeds 15, the box height follows the font. At fontHeight 16, halfHeight
       // is 61 and the box is 122 px tall.
       if (2 * this.fontHeight > 30) {
          halfHeight = 45 + this.fontHeight;
       }

       // The whole box sits 10 px above screen centre, and the second fill is a 60 px band that
       // starts 30 px below the box top.
       this.fillRectColor((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight - 10, 2 * halfWidth, 2 * halfHeight, 0);
       this.fillRectColor((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight + 30 - 10, 2 * halfWidth, 60, 2228739);
       this.drawRectColor((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight - 10, 2 * halfWidth - 1, 2 * halfHeight - 1, 6755858);
       this.drawRect((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight + 30 - 10, 2 * halfWidth - 1, 60);
       // Corner images sit 6 px outside the left edge and at the right edge, and the top pair is
       // raised 6 px.
       this.drawImage(this.buttonImages2[0], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight - 6 - 10);
       this.drawImage(this.buttonImages2[0], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight - 6 - 10);
       this.drawImage(this.buttonImages2[2], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - 1 + halfHeight - 10);
       this.drawImage(this.buttonImages2[2], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - 1 + halfHeight - 10);
       // Enough 17 px side tiles are drawn to cover the height. At halfHeight 60 that is 8 tiles
       // covering 136 px, and the clip trims the overflow to the 120 px box.
       int sideCount = 2 * halfHeight / 17 + 1;
       graphics.setClip(0, (screenHeight >> 1) - halfHeight - 10, screenWidth, 2 * halfHeight);

       for(index = 0; index < sideCount; ++index) {
          this.drawImage(this.buttonImages2[1], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight + index * 17 - 10);
          this.drawImage(this.buttonImages2[1], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight + index * 17 - 10);
       }

       // Restoring the full-screen clip keeps the title, buttons and text from being cut to the
       // side strip.
       graphics.setClip(0, 0, screenWidth, screenHeight);
       // The title is a 44x12 crop at row (mode-1)*12. Mode 7 reuses row 48, the same row mode 5
       // uses.
       if (this.mode != 7) {
          this.drawClippedImage(this.buttonImages2[5], (screenWidth >> 1) - 22, (screenHeight >> 1) - halfHeight, 44, 12, 0, (this.mode - 1) * 12);
       } else {
          this.drawClippedImage(this.buttonImages2[5], (screenWidth >> 1) - 22, (screenHeight >> 1) - halfHeight, 44, 12, 0, 48);
       }

       int buttonCount;
       // Layout 5 starts the buttons higher, at +33, because a second row is placed at +60. The
       // other layouts draw one row at +45.
       if (layout == 5) {
          buttonCount = 4;
          buttonTop = (screenHeight >> 1) - halfHeight + 33;
       } else {
          buttonCount = 2;
          buttonTop = (screenHeight >> 1) - halfHeight + 45;
       }

       // Slot 2 is never drawn, so the four-slot layout shows three buttons. Image 4 marks the
       // button under menuCursor, and image 3 is used for the rest.
       for(index = 0; index < buttonCount; ++index) {
          if (index != 2) {
             int imageIndex;
             if (this.menuCursor == index) {
                imageIndex = 4;
             } else {
                imageIndex = 3;
             }
             // Column 0 or 1 maps to x = centre - 40 + column*47, so the two columns start 47 px
             // apart. Index 3 falls to column 1 on the second row.
             if (this.mode != 4) {
                if (index < 2) {
                   column = index;
                } else {
                   column = index - 2;
                   buttonTop = (screenHeight >> 1) - halfHeight + 60;
                }

                this.drawClippedImage(this.buttonImages2[imageIndex], (screenWidth >> 1) - 40 + column * 47, buttonTop, 33, 12, 0, (buttonIds[layout - 1][index] - 1) * 12);
             }else {
                // In mode 4 the x is computed directly. Any index of 2 or more would be centred on
                // the second row at centre - 17, which is half of the 33 px button width.
                if (index < 2) {
                   column = (screenWidth >> 1) - 40 + index * 47;
                } else {
                   column = (screenWidth >> 1) - 17;
                   buttonTop = (screenHeight >> 1) - halfHeight + 60;
                }
                this.drawClippedImage(this.buttonImages2[imageIndex], column, buttonTop, 33, 12, 0, (buttonIds[layout - 1][index] - 1) * 12);
             }
          }
       }
        if(this.mode != 7) {
            firstLine = (this.mode - 1) * 2;
            secondLine = (this.mode - 1) * 2 + 1;
            if(this.mode == 4 && checksum == 0) {
                this.dialogLines[firstLine] = "材料不足";
                this.dialogLines[secondLine] = "下次再来吧.";
            }
        }else {
            firstLine = (this.mode - 2) * 2;
            secondLine = (this.mode - 2) * 2 + 1;
        }
       // The first line is drawn in a fixed colour and the second through drawText, at 82 px and
       // 82 + fontHeight px below the box top.
       this.drawString(this.dialogLines[firstLine], (screenWidth >> 1) - halfWidth + 2, (screenHeight >> 1) - halfHeight + 92 - 10, 20, 16777215);
       this.drawText(this.dialogLines[secondLine], (screenWidth >> 1) - halfWidth + 2, (screenHeight >> 1) - halfHeight + 92 + this.fontHeight - 10, 20);

    }

    /**
     * Draws the full-screen craft panel every frame and advances its animation and progress state.
     * The left grid shows frameIndices, or the base-plus-materials layout in mode 5, and the right
     * grid shows the bag. When the progress bar completes, the same call also resolves the
     * attempt.
     */
    public final void drawCraftPanel() {
       // finished is set to 1 on the frame where the bar has already reached 100. result holds
       // addItem's return value, and recipeItem is the crafted product's id.
       int finished = 0;
       int result = 0;
       boolean success = false;
       int recipeItem = 0;
       int col;
       int rowY;
       int count;
       int index;

       // Smelting success threshold per item (id - 23); 10 always succeeds.
       int[] smeltChance = {10, 8, 8, 8, 7, 7, 6, 6, 5, 9, 9, 9, 9, 8, 7, 7, 7, 7, 7, 7, 10, 8, 8, 8, 7, 7, 7, 7, 10, 10, 8, 8,
               7, 7, 7, 7, 10, 10, 9, 9, 8, 8, 8};

       // Crafting success threshold per item (id - 23), out of 10.
       int[] craftChance = new int[43];
         // Entries left at 0 always fail unless barWidth is 2, which lifts the threshold to 2.
         craftChance[1] = 3;
         craftChance[2] = 4;
         craftChance[3] = 5;
         craftChance[4] = 6;
         craftChance[5] = 7;
         craftChance[6] = 8;
         craftChance[7] = 9;
         craftChance[8] = 9;
         craftChance[10] = 9;
         craftChance[11] = 9;
         craftChance[21] = 3;
         craftChance[22] = 4;
         craftChance[23] = 5;
         craftChance[24] = 6;
         craftChance[25] = 7;
         craftChance[26] = 8;
         craftChance[27] = 9;
         craftChance[29] = 4;
         craftChance[30] = 5;
         craftChance[31] = 6;
         craftChance[32] = 7;
         craftChance[33] = 8;
         craftChance[34] = 9;
         craftChance[35] = 9;

       // The frame is 140 px wide, centred on the screen, with its top 79 px above centre.
       this.fillRectColor(0, 0, screenWidth, screenHeight, 0);
       this.drawImage(this.buttonImages2[0], (screenWidth >> 1) - 70, (screenHeight >> 1) - 85);
       this.drawImage(this.buttonImages2[0], (screenWidth >> 1) + 64, (screenHeight >> 1) - 85);
       // Side tiles repeat every 17 px to cover 116 + 2*fontHeight + 6 px. At fontHeight 16 that
       // is 10 tiles for 154 px, and the clip cuts off the excess.
       int rowCount = (116 + 2 * this.fontHeight + 6) / 17 + 1;
       graphics.setClip((screenWidth >> 1) - 70, (screenHeight >> 1) - 79, 140, 116 + 2 * this.fontHeight + 6);

       for(index = 0; index < rowCount; ++index) {
          this.drawImage(this.buttonImages2[1], (screenWidth >> 1) - 70, (screenHeight >> 1) - 79 + index * 17);
          this.drawImage(this.buttonImages2[1], (screenWidth >> 1) + 64, (screenHeight >> 1) - 79 + index * 17);
       }

       graphics.setClip(0, 0, screenWidth, screenHeight);
       // The bottom corners land just under the frame. At fontHeight 16 both the frame bottom and
       // the corner top are 75 px below centre.
       this.drawImage(this.buttonImages2[2], (screenWidth >> 1) - 70, (screenHeight >> 1) + 37 + 2 * this.fontHeight + 6);
       this.drawImage(this.buttonImages2[2], (screenWidth >> 1) + 64, (screenHeight >> 1) + 37 + 2 * this.fontHeight + 6);
       this.drawRectColor((screenWidth >> 1) - 64, (screenHeight >> 1) - 79, 128, 116 + 2 * this.fontHeight + 6, 6756112);
       // Grid lines: a centre divider 116 px tall, a 23 px header row, and the left half 64 px
       // wide.
       this.drawRect(screenWidth >> 1, (screenHeight >> 1) - 79, 0, 116);
       this.drawRect((screenWidth >> 1) - 64, (screenHeight >> 1) - 79, 128, 23);
       this.drawRect((screenWidth >> 1) - 64, (screenHeight >> 1) - 79, 64, 116);
       this.drawRect((screenWidth >> 1) - 64, (screenHeight >> 1) - 79, 128, 116);
       // The left header row is picked by mode, and the right header by playerIndex in 13 px rows.
       this.drawClippedImage(this.buttonImages2[5], (screenWidth >> 1) - 35 - 22, (screenHeight >> 1) - 72, 44, 12, 0, (this.mode - 1) * 12);
       this.drawClippedImage(this.effectImages2[5], (screenWidth >> 1) + 35 - 18, (screenHeight >> 1) - 72, 37, 13, 0, this.playerIndex * 13);
       // Mode 5 replaces the 14 px row at +102 with a single line at +116.
       if (this.mode != 5) {
          this.drawRect((screenWidth >> 1) - 64, (screenHeight >> 1) - 79 + 102, 128, 14);
       } else {
          this.drawRect((screenWidth >> 1) - 64, (screenHeight >> 1) - 79 + 102 + 14, 128, 0);
       }

       int cell;
       // Cells run three per row, 18 px apart. For example, cell 4 is column 1 of row 1, which
       // sits 18 px lower. pageOffset scrolls by whole rows, so with pageOffset 2 cell 0 shows
       // bagSlots[6].
       for(cell = 0; cell < this.itemCount + 3; ++cell) {
          col = cell - cell / 3 * 3;
          rowY = cell / 3 * 18;
          this.drawImage(this.effectImages2[3], (screenWidth >> 1) + 6 + col * 18, (screenHeight >> 1) - 51 + rowY);
          // The bag cursor is drawn only when menuIndex is 2.
          if (this.menuIndex == 2 && cell == this.bagCursorX) {
             this.drawImage(this.effectImages2[4], (screenWidth >> 1) + 6 + col * 18, (screenHeight >> 1) - 51 + rowY);
          }

          // A value of 99 marks an empty bag slot. histories[0][slot] is an item id mapped through
          // iconIndex to a tile, and histories[1][slot] is drawn as 3x5 digit glyphs from
          // splitDigits, with entry 0 rightmost and each further entry 4 px to the left.
          if (this.bagSlots[cell + this.pageOffset * 3] != 99) {
             this.drawImage(this.tileImages[this.iconIndex[this.gameData.histories[0][this.bagSlots[cell + this.pageOffset * 3]]]], (screenWidth >> 1) + 8 + col * 18, (screenHeight >> 1) - 49 + rowY);
             count = splitDigits(this.digits, this.gameData.histories[1][this.bagSlots[cell + this.pageOffset * 3]]);

             for(int digit = 0; digit < count; ++digit) {
                this.drawClippedImage(this.effectImages2[1], (screenWidth >> 1) + 17 + col * 18 - digit * 4, (screenHeight >> 1) - 41 + rowY, 3, 5, this.digits[digit] * 3, 0);
             }
          }
       }

       // Two 6x6 crops are placed on the right border, level with the top of the bag grid and 67
       // px below it.
       this.drawClippedImage(this.buttonImages2[1], (screenWidth >> 1) + 64, (screenHeight >> 1) - 51, 6, 6, 0, 0);
       this.drawClippedImage(this.buttonImages2[1], (screenWidth >> 1) + 64, (screenHeight >> 1) - 51 + 54 + 13, 6, 6, 0, 0);
       // Outside mode 5 the left grid lists frameIndices, scrolled by releasedKeys rows. Here 0
       // marks an empty cell, unlike the 99 used for bag slots.
       if (this.mode != 5) {
          for(index = 0; index < this.itemCount + 3; ++index) {
             col = index - index / 3 * 3;
             rowY = index / 3 * 18;
             this.drawImage(this.effectImages2[3], (screenWidth >> 1) - 58 + col * 18, (screenHeight >> 1) - 51 + rowY);
             if (this.frameIndices[index + this.releasedKeys * 3] != 0) {
                this.drawImage(this.tileImages[this.iconIndex[this.frameIndices[index + this.releasedKeys * 3]]], (screenWidth >> 1) - 56 + col * 18, (screenHeight >> 1) - 49 + rowY);
             }

             if (this.menuIndex == 0 && index == this.menuCursor) {
                this.drawImage(this.effectImages2[4], (screenWidth >> 1) - 58 + col * 18, (screenHeight >> 1) - 51 + rowY);
             }
          }

          // Money is drawn with 5x7 glyphs spaced 6 px apart, ending at centre + 48.
          this.drawImage(this.effectImages2[0], (screenWidth >> 1) + 4, (screenHeight >> 1) - 79 + 136 - 20 - 9);
          count = splitDigits(this.digits, this.money);

          for(index = 0; index < count; ++index) {
             this.drawClippedImage(this.effectImages2[2], (screenWidth >> 1) + 48 - index * 6, (screenHeight >> 1) - 79 + 136 - 20 - 10, 5, 7, this.digits[index] * 5, 0);
          }
       } else {
          // In mode 5, equipSlots[0] goes in the slot above the plus sign. Phase 0 shows one
          // material slot below it, and other phases show two side by side.
          int slotY = (screenHeight >> 1) - 35;
          this.drawImage(this.effectImages2[3], (screenWidth >> 1) - 41, slotY);
          this.drawString("+", (screenWidth >> 1) - 33, slotY + 26 - this.fontHeight / 2, 17, 15584593);
          int leftX;
          if (this.phase == 0) {
             leftX = (screenWidth >> 1) - 41;
             this.drawImage(this.effectImages2[3], leftX, slotY + 36);
          } else {
             // cell becomes the x of the second material slot
             leftX = (screenWidth >> 1) - 51;
             cell = (screenWidth >> 1) - 31;
             this.drawImage(this.effectImages2[3], leftX, slotY + 36);
             this.drawImage(this.effectImages2[3], cell, slotY + 36);
          }

          // 99 means the slot is empty. equipSlots[0] is the base item, and [1] and [2] are the
          // materials the recipes check.
          if (this.equipSlots[0] != 99) {
             this.drawImage(this.tileImages[this.iconIndex[this.equipSlots[0]]], (screenWidth >> 1) - 39, slotY + 2);
          }

          if (this.equipSlots[1] != 99) {
             this.drawImage(this.tileImages[this.iconIndex[this.equipSlots[1]]], leftX + 2, slotY + 38);
          }

          if (this.equipSlots[2] != 99) {
             this.drawImage(this.tileImages[this.iconIndex[this.equipSlots[2]]], cell + 2, slotY + 38);
          }
       }

       // actionType2 0 is the idle view with a price and scrolling text. actionType2 1 overlays
       // the progress bar or the phase 2 network flow.
       if (this.actionType2 == 0) {
          if (this.mode != 5) {
             int price;
             // The two menuIndex branches draw different label rows (0 or 10). With menuIndex 0
             // the price is bonusTable[2] whenever an item is selected in bonusTable[3].
             if (this.menuIndex == 0) {
                price = 0;
                this.drawClippedImage(this.effectImages2[6], (screenWidth >> 1) - 57, (screenHeight >> 1) - 79 + 136 - 20 - 12, 17, 10, 0, 0);
                if (this.bonusTable[3] != 0) {
                   price = this.bonusTable[2];
                }

                count = splitDigits(this.digits, price);
             } else {
                price = 0;
                this.drawClippedImage(this.effectImages2[6], (screenWidth >> 1) - 57, (screenHeight >> 1) - 79 + 136 - 20 - 12, 17, 10, 0, 10);
                if (this.bonusTable[3] != 0) {
                   // loadItem is called with the id and bonusTable[4] before the price is worked
                   // out. Ids 23 to 65 scale bonusTable[2] by bonusTable[4]: 0 gives a quarter, 1
                   // gives half, 2 gives the full value, and any other value gives 0. Other ids
                   // give a fifth. For example, 200 with level 1 gives 100, and 200 for id 70
                   // gives 40.
                   this.loadItem(this.bonusTable[3], this.bonusTable[4]);
                   if (this.bonusTable[3] >= 23 && this.bonusTable[3] <= 65) {
                      if (this.bonusTable[4] == 0) {
                         price = this.bonusTable[2] >> 2;
                      } else if (this.bonusTable[4] == 1) {
                         price = this.bonusTable[2] >> 1;
                      } else if (this.bonusTable[4] == 2) {
                         price = this.bonusTable[2];
                      }
                   } else {
                      price = this.bonusTable[2] / 5;
                   }
                }

                count = splitDigits(this.digits, price);
             }

             for(index = 0; index < count; ++index) {
                this.drawClippedImage(this.effectImages2[2], (screenWidth >> 1) - 12 - index * 6, (screenHeight >> 1) - 79 + 136 - 20 - 10, 5, 7, this.digits[index] * 5, 0);
             }
          }

          String text;
          // With an item selected and messageMode not 1, bonusTable[0] is appended to itemDesc
          // while dialogTime is below 6, and itemDesc is shown alone after that.
          if (this.messageMode == 1) {
             text = this.messages[1];
          } else if (this.bonusTable[3] != 0) {
             if (this.dialogTime < 6) {
                text = String.valueOf(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(this.itemDesc))).append(" ").append(this.bonusTable[0]))));
             } else {
                text = this.itemDesc;
             }
          } else {
             text = this.messages[1];
          }

          // Lines wider than the panel scroll horizontally.
          int titleWidth;
          // A title wider than 106 px scrolls inside a 106 px clip. A second copy is drawn
          // titleWidth + 10 px to the right, so the wrap has no gap. buttonX grows by 3 per frame
          // modulo titleWidth + 10, so a 150 px title cycles through offsets 0 to 159.
          if ((titleWidth = this.font.stringWidth(this.messages[0])) > 106) {
             graphics.setClip((screenWidth >> 1) - 53, 0, 106, screenHeight);
             this.drawString(this.messages[0], (screenWidth >> 1) - 53 - this.buttonX, (screenHeight >> 1) - 79 + 120, 20, 15454724);
             this.drawString(this.messages[0], (screenWidth >> 1) - 53 + titleWidth + 10 - this.buttonX, (screenHeight >> 1) - 79 + 120, 20, 15454724);
             graphics.setClip(0, 0, screenWidth, screenHeight);
             this.buttonX = (this.buttonX + 3) % (titleWidth + 10);
          } else {
             this.drawString(this.messages[0], (screenWidth >> 1) - 53, (screenHeight >> 1) - 79 + 120, 20, 15454724);
          }

          int textWidth;
          // The second line scrolls the same way, using its own offset in buttonY.
          if ((textWidth = this.font.stringWidth(text)) > 106) {
             graphics.setClip((screenWidth >> 1) - 53, 0, 106, screenHeight);
             this.drawText(text, (screenWidth >> 1) - 53 - this.buttonY, (screenHeight >> 1) - 79 + 120 + this.fontHeight, 20);
             this.drawText(text, (screenWidth >> 1) - 53 + textWidth + 10 - this.buttonY, (screenHeight >> 1) - 79 + 120 + this.fontHeight, 20);
             graphics.setClip(0, 0, screenWidth, screenHeight);
             this.buttonY = (this.buttonY + 3) % (textWidth + 10);
          } else {
             this.drawText(text, (screenWidth >> 1) - 53, (screenHeight >> 1) - 79 + 120 + this.fontHeight, 20);
          }
       }

       if (this.actionType2 == 1) {
          this.fillRectColor((screenWidth >> 1) - 53, (screenHeight >> 1) - 15 - this.fontHeight, 106, this.fontHeight + 30, 0);
          this.drawRectColor((screenWidth >> 1) - 53, (screenHeight >> 1) - 15 - this.fontHeight, 106, this.fontHeight + 30, 15584593);
          // Outside phase 2, craftCount grows by craftStep each frame until it is at least 100.
          // The bar's fill width is craftCount, and the status label blinks on even animFrame
          // values.
          if (this.phase != 2) {
             this.fillRectColor((screenWidth >> 1) - 51, (screenHeight >> 1) - 5, 102, 10, 0);
             this.drawRectColor((screenWidth >> 1) - 51, (screenHeight >> 1) - 5, 102, 10, 15584593);
             // finished is raised only on the frame after craftCount reaches 100, so the full bar
             // is drawn at least once before the outcome appears.
             if (this.craftCount < 100) {
                this.craftCount += this.craftStep;
             } else {
                finished = 1;
             }

             if (this.animFrame % 2 == 0) {
                graphics.setColor(15584593);
                if (this.phase == 0) {
                   this.drawText("冶炼中..", screenWidth >> 1, (screenHeight >> 1) - 10 - this.fontHeight, 17);
                } else if (this.phase == 1) {
                   this.drawText("制造中..", screenWidth >> 1, (screenHeight >> 1) - 10 - this.fontHeight, 17);
                }
             }

             this.fillRectColor((screenWidth >> 1) - 50, (screenHeight >> 1) - 4, this.craftCount, 8, 16711680);
          } else {
             // In phase 2, craftStep selects what is drawn: 0 shows the confirm dialog and 1 runs
             // the rs exchange. Status 0 sends request 4, 1 shows a connecting message, 2 shows
             // the reply in message2, and 3 shows a network error.
             this.drawPanel();
             switch(this.craftStep) {
             case 0:
                this.drawConfirmDialog(this.confirmStep);
                break;
             case 1:
                switch(this.rs.status) {
                case 0:
                   this.rs.send(4, "", "", "");
                   break;
                case 1:
                   this.drawText("连接中", (screenWidth >> 1) - 43, (screenHeight >> 1) - 35 + 30, 20);
                   break;
                case 2: {
                   int paren;
                   // A reply containing character 88 shows a no-item message. A reply containing
                   // '(' (40) is split into two lines, and the second line starts at the
                   // parenthesis.
                   if (this.message2.indexOf(88) >= 0) {
                      this.drawText("没有道具", (screenWidth >> 1) - 43, (screenHeight >> 1) - 35 + 30, 20);
                   } else if ((paren = this.message2.indexOf(40)) >= 0) {
                      this.drawText(this.message2.substring(0, paren), (screenWidth >> 1) - 43, (screenHeight >> 1) - 35 + 30, 20);
                      this.drawText(this.message2.substring(paren, this.message2.length()), (screenWidth >> 1) - 43, (screenHeight >> 1) - 35 + 45, 20);
                   } else {
                      this.drawText(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(this.message2))).append(""))), (screenWidth >> 1) - 43, (screenHeight >> 1) - 35 + 30, 20);
                   }
                   break;
                }
                case 3:
                   this.drawText("(网络错误)", (screenWidth >> 1) - 43, (screenHeight >> 1) - 40 + 30, 20);
                   break;
                default:
                   break;
                }
                break;
             default:
                break;
             }
          }
       }

       // animFrame wraps from 9999 back to 0. Its parity drives the label blink and the choice
       // between products 33 and 34.
       if (this.animFrame < 9999) {
          ++this.animFrame;
       } else {
          this.animFrame = 0;
       }

       // Settling pins the bar at 100 and returns to the idle view. The thresholds are indexed by
       // equipSlots[0] - 23, so the base id must be between 23 and 65.
       if (finished == 1) {
          this.craftCount = 100;
          this.actionType2 = 0;
          int chance;
          if (this.phase == 0) {
             // Smelting with threshold 10 always succeeds. Otherwise Math.abs(nextInt() % 9) gives
             // 0 to 8, which must not exceed the threshold. For example, a threshold of 7 succeeds
             // on 8 of 9 outcomes.
             chance = smeltChance[this.equipSlots[0] - 23];
             if (chance == 10) {
                success = true;
             } else {
                this.random.setSeed(getTime());
                if (Math.abs(this.random.nextInt() % 9) <= chance) {
                   success = true;
                } else {
                   success = false;
                }
             }
          } else if (this.phase == 1) {
             // barWidth 0 lowers the crafting threshold by 2, with a floor of 0, and barWidth 2
             // raises it by 2. The roll is 1 to 10 and must not exceed the threshold. For example,
             // craftChance[3] = 5 with barWidth 0 becomes 3, a 3 in 10 chance.
             chance = craftChance[this.equipSlots[0] - 23];
             if (this.barWidth == 0) {
                chance -= 2;
                if (chance < 0) {
                   chance = 0;
                }
             } else if (this.barWidth == 2) {
                chance += 2;
             }

             if (chance == 0) {
                success = false;
             } else {
                this.random.setSeed(getTime());
                if (Math.abs(this.random.nextInt() % 10) + 1 <= chance) {
                   success = true;
                } else {
                   success = false;
                }
             }
          } else if (this.phase == 2) {
             // Phase 2 uses no roll: it succeeds only when comboCount2 is 1.
             if (this.comboCount2 == 1) {
                success = true;
             } else {
                success = false;
             }
          }

          if (success) {
             if (this.phase == 0) {
                result = this.addItem(this.equipSlots[0], 2, 1);
             } else if (this.phase == 1) {
                // The product depends on the base id range and a material pair in either order.
                // 23–34 with 73 and 76 gives 32. 23–34 with 73 and 75 gives 33 on an even
                // animFrame and 34 on an odd one. 43–50 with 74 and 76 gives 51. 52–58 with 75 and
                // 76 gives 59. Any other combination leaves recipeItem at 0.
                if (this.equipSlots[0] >= 23 && this.equipSlots[0] <= 34) {
                   if (this.equipSlots[1] == 76 && this.equipSlots[2] == 73 || this.equipSlots[1] == 73 && this.equipSlots[2] == 76) {
                      recipeItem = 32;
                   } else if (this.equipSlots[1] == 73 && this.equipSlots[2] == 75 || this.equipSlots[1] == 75 && this.equipSlots[2] == 73) {
                      if (this.animFrame % 2 == 0) {
                         recipeItem = 33;
                      } else {
                         recipeItem = 34;
                      }
                   }
                } else if (this.equipSlots[0] >= 43 && this.equipSlots[0] <= 50) {
                   if (this.equipSlots[1] == 74 && this.equipSlots[2] == 76 || this.equipSlots[1] == 76 && this.equipSlots[2] == 74) {
                      recipeItem = 51;
                   }
                } else if (this.equipSlots[0] >= 52 && this.equipSlots[0] <= 58 && (this.equipSlots[1] == 75 && this.equipSlots[2] == 76 || this.equipSlots[1] == 76 && this.equipSlots[2] == 75)) {
                   recipeItem = 59;
                }

                result = this.addItem(recipeItem, 2, 1);
             } else if (this.phase == 2) {
                result = 1;
             }

             // Only a return value of 1 from addItem counts as success. Otherwise, and on a failed
             // roll, a base id below 67 is given back through addItem with barWidth as its second
             // argument.
             if (result == 1) {
                this.messages[0] = "成功了";
             } else {
                this.messages[0] = "失败了";
                if (this.equipSlots[0] < 67) {
                   this.addItem(this.equipSlots[0], this.barWidth, 1);
                }
             }
          } else {
             this.messages[0] = "失败了";
             if (this.equipSlots[0] < 67) {
                this.addItem(this.equipSlots[0], this.barWidth, 1);
             }
          }

          // The game is saved before the slots are reset to 99. computeVisibleSlots(1), blinkPhase
          // 0 and clickCount 1 then refresh the panel for the next attempt.
          this.saveGame();
          this.equipSlots[0] = 99;
          this.equipSlots[1] = 99;
          this.equipSlots[2] = 99;
          this.computeVisibleSlots(1);
          this.blinkPhase = 0;
          this.clickCount = 1;
       }

    }

    /**
     * Fills a full-width bar of the given height whose bottom sits bottom px above the screen
     * edge. Corner images go at both ends 4 px above the bar, and 17 px side tiles run down from
     * under them. The graphics colour is left set for any text drawn next.
     */
    public final void drawResultBar(int height, int bottom) {
        this.fillRectColor(0, screenHeight-height-bottom, screenWidth, height, 0);
        this.drawRectColor(6, screenHeight-height-bottom, screenWidth-13, height-1, 9708544);
        this.drawImage(this.buttonImages2[0], 0, screenHeight-4-height-bottom);
        this.drawImage(this.buttonImages2[0], screenWidth-this.buttonImages2[0].getWidth(), screenHeight-4-height-bottom);
        for(int row=0; row < height/17+1; ++row) {
            this.drawImage(this.buttonImages2[1], 0, screenHeight-4+this.buttonImages2[0].getHeight()+row*17-height-bottom);
            this.drawImage(this.buttonImages2[1], screenWidth-this.buttonImages2[1].getWidth(), screenHeight-4+this.buttonImages2[0].getHeight()+row*17-height-bottom);
        }
        graphics.setColor(16777215);
    }

    /**
     * Stores in the current player's entry the experience needed at their level, using a piecewise
     * rule that is continuous at its joins: level 15 needs 250, 36 needs 880 and 57 needs 1930.
     * For example, level 20 needs 250 + 30*5 = 400. Levels of 0 or below store 0.
     */
    public final void computeRecipeExp() {
       int exp = 0;
       int level = gameData.entries[this.playerIndex].level;
       if (level < 6) {
          switch(level) {
          case 1:
             exp = 4;
             break;
          case 2:
             exp = 8;
             break;
          case 3:
             exp = 16;
             break;
          case 4:
             exp = 32;
             break;
          case 5:
             exp = 50;
             break;
          default:
             break;
          }
       } else if (level > 5 && level < 16) {
          exp = 50 + 20 * (level - 5);
       } else if (level > 15 && level < 37) {
          exp = 250 + 30 * (level - 15);
       } else if (level > 36 && level < 58) {
          exp = 880 + 50 * (level - 36);
       } else if (level > 57) {
          exp = 1930 + 60 * (level - 57);
       }

       gameData.entries[this.playerIndex].expNeeded = exp;
    }
}
