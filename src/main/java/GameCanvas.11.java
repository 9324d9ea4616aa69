/*
 * Draws one frame of the in-game menu overlay onto the shared static Graphics, choosing a pane
 * from screenId. Each call clears the screen, builds a frame from buttonImages sized to the font,
 * and then draws the pane for screenId 6 to 13 or 49 from the hero data in profile and from cursor
 * fields such as menuIndex, subIndex, currentLevel, phase and bagCursorX. Numbers are drawn as
 * glyphs cut from hudImages strips after splitDigits fills a digit buffer and returns a count. The
 * stat rows call loadItem first and then read indexBufer. The method ends by advancing aniFrame,
 * which drives timed effects on later frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A MIDP Canvas that also runs as a Runnable; in drawScreen its fields serve as cursor and pane
 * state, and the images are indexed by fixed slot numbers.
 */
public final class GameCanvas extends Canvas implements Runnable, GameTables {
   public boolean isRunning;
   public byte[] flags;
   /**
    * Static and shared, so every draw helper writes through the same Graphics; the clip changes in
    * drawScreen affect all drawing until the clip is reset.
    */
   public static Graphics graphics;
   public Image backImage;
   public static int screenHeight;
   public static int screenWidth;
   public short key;
   public FrameData profile;
   public String message;
   public byte[] dataBytes;
   public Image[] itemImages2;
   public Image[] tileImages2;
   public Image[] buttonImages;
   public Image[] hudImages;
   public int placeIndex;
   public int number1;
   /**
    * Counts calls to drawScreen and goes back to 0 after 9999; the hint toggle on screen 8
    * compares it with number1.
    */
   public int aniFrame;
   public int menuIndex;
   public int subIndex;
   public int currentLevel;
   public int phase;
   public int bagCursorX;
   public int mapIndex;
   public int number2;
   /**
    * Holds indexes into profile.allItems for the bag on screen 8, where 99 marks an empty cell,
    * and holds icon ids for the skill list on screen 11.
    */
   public int[] indexBufer2;
   public String[] messages;
   public int[] indexBufer;
   public String questTitle;
   public int number;
   public int clickCount;
   public int[] iconIndex;
   public int number3;
   public int messageStep;
   public byte difficulty;
   public byte speed;
   /**
    * Chooses the pane drawScreen draws: 6, 7, 8, 9, 10, 11 and 13 have their own branches, and 12
    * and 49 share the system branch.
    */
   public int screenId;
   public int helpPage;
   public String[] messages2;
   /**
    * Shared scratch buffer for splitDigits; it is reused for every number drawn, so a count must
    * be read before the next number is split into it.
    */
   public int[] digitBuffer;
   public int magicWarning;
   public int drawMode;
   public byte level;
   public byte redPoint;
   public int questCount;
   public byte playerIndex;
   public byte isAutoMove;
   public Font font;
   public int fontHeight;
   public int charWidth;

   public final void drawScreen() {
      String[] menuItems = new String[]{"1.\u72b6\u6001\u4fe1\u606f", "2.\u6240\u6301\u7269\u54c1", "3.\u7279\u6b8a\u6280\u80fd",
            "4.\u5bdf\u770b\u4efb\u52a1", "5.\u5feb\u6377\u952e", "6.\u6e38\u620f\u9009\u9879",
            "7.\u67e5\u770b\u5730\u56fe"};
      String[] statNames = new String[]{"\u529b\u91cf", "\u654f\u6377", "\u751f\u547d", "\u667a\u529b"};
      String[] systemItems = new String[]{"1.\u4fdd\u5b58", "2.\u8bfb\u53d6\u6e38\u620f", "3.\u6309\u952e\u8bf4\u660e",
            "4.\u6e38\u620f\u8bbe\u7f6e", "5.\u4e3b\u83dc\u5355", "6.\u9000\u51fa\u6e38\u620f"};
      String[] settingNames = new String[]{"\u901f\u5ea6", "\u58f0\u97f3", "\u79fb\u52a8"};
      // Second buffer for the right-hand number of a "current / maximum" pair, so both numbers can
      // be held while one row is drawn.
      int[] secondDigits = new int[9];
      int[] digitCounts = new int[4];
      // Colour 0 is black. Filling the whole screen first removes the previous pane before
      // anything else is drawn.
      fillRectColor(0, 0, screenWidth, screenHeight, 0);
      // Half-width of the frame is at least 64 and widens to fit nine characters plus 16 pixels.
      // For example, charWidth 12 gives (108+16)/2 = 62, so 64 stays; charWidth 14 gives 71.
      int halfWidth = 64;
      int halfHeight = 79;
      if (64 < (9 * this.charWidth + 16) / 2) {
         halfWidth = (9 * this.charWidth + 16) / 2;
      }

      // Half-height is at least 79 and grows to five font lines. fontHeight 16 gives 80, which
      // replaces 79.
      if (79 < 5 * this.fontHeight) {
         halfHeight = 5 * this.fontHeight;
      }

      // frame corners and sides
      this.drawImage(this.buttonImages[0], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight - 6);
      // The top-right corner piece starts at +halfWidth, while the left one starts 6 pixels
      // further left, so both pieces fit outside the border rectangle drawn later.
      this.drawImage(this.buttonImages[0], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight - 6);
      // Counts the 17-pixel side tiles needed to cover 2*halfHeight. With 79: 158/17 = 9, plus 1
      // gives 10 tiles (170 pixels), which runs past the gap.
      int sideTiles = 2 * halfHeight / 17 + 1;
      // The clip stops the extra side tile from overlapping the bottom corners; it is reset to the
      // full screen straight after the loop, and the later drawing depends on that.
      graphics.setClip(0, (screenHeight >> 1) - halfHeight, screenWidth, 2 * halfHeight - 5);

      for(int row = 0; row < sideTiles; ++row) {
         this.drawImage(this.buttonImages[1], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight + row * 17);
         this.drawImage(this.buttonImages[1], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight + row * 17);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.drawImage(this.buttonImages[2], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) + halfHeight - 5);
      this.drawImage(this.buttonImages[2], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) + halfHeight - 5);
      // The inner border, in 0x671710 as an RGB int, spans the frame width and stops 5 pixels
      // above the bottom corner pieces.
      this.drawRectColor((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight, 2 * halfWidth - 1, 2 * halfHeight - 5, 6756112);
      // Screen 6 lists all seven menuItems, with the row at menuIndex drawn in white (16777215)
      // and the others in gray (7829367).
      if (this.screenId == 6) {
         for(int row = 0; row < 7; ++row) {
            if (row != this.menuIndex) {
               // Rows are centred on the screen. With fontHeight 16 the block starts 7*16/2 = 56
               // pixels above the middle, one line per row. Anchor 17 is HCENTER|TOP.
               this.drawString(menuItems[row], screenWidth >> 1, (screenHeight >> 1) - menuItems.length * this.fontHeight / 2 + row * this.fontHeight, 17, 7829367);
            } else {
               this.drawString(menuItems[row], screenWidth >> 1, (screenHeight >> 1) - menuItems.length * this.fontHeight / 2 + row * this.fontHeight, 17, 16777215);
            }
         }

         // The markers sit 2 pixels outside the chosen item's text width: ">>" is anchored
         // TOP|RIGHT (24) on the left edge and "<<" TOP|LEFT (20) on the right. drawText takes no
         // colour, so "<<" uses the colour the Graphics already holds.
         this.drawString(">>", (screenWidth >> 1) - this.font.stringWidth(menuItems[this.menuIndex]) / 2 - 2, (screenHeight >> 1) - menuItems.length * this.fontHeight / 2 + this.menuIndex * this.fontHeight, 24, 16777215);
         this.drawText("<<", (screenWidth >> 1) + this.font.stringWidth(menuItems[this.menuIndex]) / 2 + 2, (screenHeight >> 1) - menuItems.length * this.fontHeight / 2 + this.menuIndex * this.fontHeight, 20);
      } else if (this.screenId != 49 && this.screenId != 12) {
         // Every other pane except 12 and 49 shows the chosen menu item as a title above the
         // frame.
         this.drawString(menuItems[this.menuIndex], screenWidth >> 1, (screenHeight >> 1) - 55 - this.fontHeight, 17, 16777215);
      }

      // Screen 7 shows stats for playerIndex: a name, stat names with values, and bars of paired
      // numbers.
      if (this.screenId == 7) {
         // status screen of the selected hero
         if (this.playerIndex == 0) {
            this.drawString("\u660e\u82b1", (screenWidth >> 1) - 30, (screenHeight >> 1) - 40, 17, 16777215);
         } else {
            this.drawString("\u7533\u7acb", (screenWidth >> 1) - 30, (screenHeight >> 1) - 40, 17, 16777215);
         }

         // The "<" and ">" arrows are drawn only when level is 10–23, 27–31 or above 34.
         if (this.level > 9 && this.level < 24 || this.level > 26 && this.level < 32 || this.level > 34) {
            this.drawString("<", (screenWidth >> 1) - 50, (screenHeight >> 1) - 40, 20, 16777215);
            this.drawString(">", (screenWidth >> 1) - 10, (screenHeight >> 1) - 40, 20, 16777215);
         }

         int statCount;
         // The hero at index 0 has four rows and the other hero has three.
         if (this.playerIndex == 0) {
            statCount = 4;
         } else {
            statCount = 3;
         }

         // The 39-pixel column is split evenly between rows: 39/4 = 9 or 39/3 = 13. rowTop adds
         // half a step, 4 or 6, so the rows sit centred in their slots.
         int rowStep = 39 / statCount;
         int rowTop = (screenHeight >> 1) - 50 + rowStep / 2;
         // Half the width of the first stat name followed by the digits 1234, plus 29 pixels.
         // Names are left-aligned at minus this offset and values right-aligned near plus it.
         int columnOffset = (this.font.stringWidth(statNames[0] + 1234) + 9 + 20) / 2;

         for(int stat = 0; stat < statCount; ++stat) {
            this.drawString(statNames[stat], (screenWidth >> 1) - columnOffset, (screenHeight >> 1) + 2 + stat * this.fontHeight, 20, 16777215);
            this.drawString("" + this.profile.heroes[this.playerIndex].stats[stat], (screenWidth >> 1) + columnOffset - 19, (screenHeight >> 1) + 2 + stat * this.fontHeight, 24, 16777215);
            this.drawRectColor((screenWidth >> 1) + columnOffset - 9, (screenHeight >> 1) + 2 + stat * this.fontHeight + this.fontHeight / 2 - 4, 9, 8, 16777215);
            this.fillRectColor((screenWidth >> 1) + columnOffset - 7, (screenHeight >> 1) + 4 + this.subIndex * this.fontHeight + this.fontHeight / 2 - 4, 6, 5, 16177829);

            // The buffer is cleared on each row so digits from a longer earlier number cannot
            // remain in entries that the next split does not reach.
            for(int k = 0; k < this.digitBuffer.length; ++k) {
               this.digitBuffer[k] = 0;
            }

            digitCounts[stat] = splitDigits(this.digitBuffer, this.profile.heroes[this.playerIndex].stats[stat]);
            int statIndex;
            // For hero 1, rows 1 and 2 become cases 2 and 3, so that hero never gets the case 1
            // (mp) row. For example, stat 1 becomes statIndex 2.
            if (stat > 0 && this.playerIndex == 1) {
               statIndex = stat + 1;
            } else {
               statIndex = stat;
            }

            switch(statIndex) {
            case 0:
               digitCounts[0] = splitDigits(this.digitBuffer, this.profile.heroes[this.playerIndex].hp);
               digitCounts[1] = splitDigits(secondDigits, this.profile.heroes[this.playerIndex].maxHp);
               break;
            case 1:
               digitCounts[0] = splitDigits(this.digitBuffer, this.profile.heroes[this.playerIndex].mp);
               digitCounts[1] = splitDigits(secondDigits, this.profile.heroes[this.playerIndex].maxMp);
               break;
            case 2:
               // loadItem is called with the equipment slot's two values. The next lines read
               // indexBufer[1] and indexBufer[0], so they depend on this call having filled
               // indexBufer for this item.
               this.loadItem(this.profile.heroes[this.playerIndex].equip[0][0], this.profile.heroes[this.playerIndex].equip[0][1]);
               digitCounts[0] = splitDigits(this.digitBuffer, this.profile.heroes[this.playerIndex].stats[4] + this.indexBufer[1]);
               digitCounts[1] = splitDigits(secondDigits, this.profile.heroes[this.playerIndex].stats[4] + this.indexBufer[0]);
               break;
            case 3:
               this.loadItem(this.profile.heroes[this.playerIndex].equip[1][0], this.profile.heroes[this.playerIndex].equip[1][1]);
               digitCounts[0] = splitDigits(this.digitBuffer, this.profile.heroes[this.playerIndex].stats[5] + this.indexBufer[0]);
               break;
            default:
               break;
            }

            // The label is cut from an 11-pixel-wide strip at x = (statIndex+2)*11; statIndex 0
            // uses x 22 and statIndex 3 uses x 55.
            this.drawClippedImage(this.hudImages[10], (screenWidth >> 1) + 2, rowTop - 2 + stat * rowStep, 11, 5, (statIndex + 2) * 11, 0);

            for(int digit = 0; digit < digitCounts[0]; ++digit) {
               // Digits are read from the last filled entry down to entry 0, left to right, 4
               // pixels apart, each cut from a strip of 3-pixel glyphs at value*3. With a count of
               // 2, entry 1 lands at +20 and entry 0 at +24.
               this.drawClippedImage(this.hudImages[14], (screenWidth >> 1) + 20 + digit * 4, rowTop - 2 + stat * rowStep, 3, 5, this.digitBuffer[digitCounts[0] - 1 - digit] * 3, 0);
            }

            // statIndex 3 shows one number only; the others add a separator and a second number.
            if (statIndex != 3) {
               // The separator follows the first number. With a first count of 2 it sits at +28,
               // and the second number starts at (2+1)*4 = +32.
               this.drawClippedImage(this.hudImages[13], (screenWidth >> 1) + 20 + digitCounts[0] * 4, rowTop - 2 + stat * rowStep, 5, 5, 0, 0);

               for(int digit = 0; digit < digitCounts[1]; ++digit) {
                  this.drawClippedImage(this.hudImages[14], (screenWidth >> 1) + 20 + (digitCounts[0] + 1) * 4 + digit * 4, rowTop - 2 + stat * rowStep, 3, 5, secondDigits[digitCounts[1] - 1 - digit] * 3, 0);
               }
            }
         }

         // The hudImages[15] piece is drawn with a 100×100 source area, so the cut is not limited
         // to a small icon.
         this.drawClippedImage(this.hudImages[15], (screenWidth >> 1) + 2, (screenHeight >> 1) - 12, 100, 100, 0, 0);
         digitCounts[0] = splitDigits(this.digitBuffer, this.profile.heroes[this.playerIndex].level);

         for(int digit = 0; digit < digitCounts[0]; ++digit) {
            // A black 3×5 block is filled under each level digit so the glyph is drawn on a plain
            // background.
            this.fillRectColor((screenWidth >> 1) + 33 + digit * 4, (screenHeight >> 1) - 12, 3, 5, 0);
            this.drawClippedImage(this.hudImages[6], (screenWidth >> 1) + 33 + digit * 4, (screenHeight >> 1) - 12, 3, 5, this.digitBuffer[digitCounts[0] - digit - 1] * 3, 0);
         }
      } else if (this.screenId == 8) {
         // equipment slots, stats and bag
         this.fillRectColor((screenWidth >> 1) - 58, (screenHeight >> 1) - 17 + 5, 113, 1, 7566708);

         // Four equipment slots form a 2×2 grid: slots 0 and 1 on the top row and slots 2 and 3
         // below. Slot 2 maps to column 0, row 1.
         for(int slot = 0; slot < 4; ++slot) {
            int column;
            int row;
            if (slot < 2) {
               column = slot;
               row = 0;
            } else {
               column = slot - 2;
               row = 1;
            }

            this.drawRectColor((screenWidth >> 1) - 47 + column * 19, (screenHeight >> 1) - 56 + 5 + row * 19, 17, 17, 7566707);
            // Here subIndex picks the hero in profile.heroes, unlike on screen 7. An item id of 0
            // means the slot is empty and no icon is drawn.
            if (this.profile.heroes[this.subIndex].equip[slot][0] != 0) {
               this.drawImage(this.tileImages2[this.iconIndex[this.profile.heroes[this.subIndex].equip[slot][0]]], (screenWidth >> 1) - 45 + column * 18 + 2, (screenHeight >> 1) - 54 + 5 + row * 18 + 2);
            }

            // phase 0 puts the cursor on the equipment grid, where currentLevel picks the slot.
            // phase 1 moves it to the bag, where bagCursorX picks the cell.
            if (slot == this.currentLevel && this.phase == 0) {
               this.drawRectColor((screenWidth >> 1) - 47 + column * 19, (screenHeight >> 1) - 56 + 5 + row * 19, 17, 17, 15650386);
            }
         }

         for(int stat = 0; stat < 4; ++stat) {
            switch(stat) {
            case 0:
               digitCounts[0] = splitDigits(this.digitBuffer, this.profile.heroes[this.subIndex].hp);
               digitCounts[1] = splitDigits(secondDigits, this.profile.heroes[this.subIndex].maxHp);
               break;
            case 1:
               digitCounts[0] = splitDigits(this.digitBuffer, this.profile.heroes[this.subIndex].mp);
               digitCounts[1] = splitDigits(secondDigits, this.profile.heroes[this.subIndex].maxMp);
               break;
            case 2:
               this.loadItem(this.profile.heroes[this.subIndex].equip[0][0], this.profile.heroes[this.subIndex].equip[0][1]);
               digitCounts[0] = splitDigits(this.digitBuffer, this.profile.heroes[this.subIndex].stats[4] + this.indexBufer[1]);
               digitCounts[1] = splitDigits(secondDigits, this.profile.heroes[this.subIndex].stats[4] + this.indexBufer[0]);
               break;
            case 3:
               this.loadItem(this.profile.heroes[this.subIndex].equip[1][0], this.profile.heroes[this.subIndex].equip[1][1]);
               digitCounts[0] = splitDigits(this.digitBuffer, this.profile.heroes[this.subIndex].stats[5] + this.indexBufer[0]);
               break;
            default:
               break;
            }

            this.drawClippedImage(this.hudImages[10], (screenWidth >> 1) + 3, (screenHeight >> 1) - 51 + 5 + stat * 8, 11, 5, (stat + 2) * 11, 0);
            // Numbers for hero 1's second row (mp) are skipped, though its label is still drawn.
            if (this.subIndex != 1 || stat != 1) {
               for(int digit = 0; digit < digitCounts[0]; ++digit) {
                  this.drawClippedImage(this.hudImages[14], (screenWidth >> 1) + 20 + digit * 4, (screenHeight >> 1) - 51 + 5 + stat * 8, 3, 5, this.digitBuffer[digitCounts[0] - 1 - digit] * 3, 0);
               }

               if (stat != 3) {
                  this.drawClippedImage(this.hudImages[13], (screenWidth >> 1) + 20 + digitCounts[0] * 4, (screenHeight >> 1) - 51 + 5 + stat * 8, 5, 5, 0, 0);

                  for(int digit = 0; digit < digitCounts[1]; ++digit) {
                     this.drawClippedImage(this.hudImages[14], (screenWidth >> 1) + 20 + (digitCounts[0] + 1) * 4 + digit * 4, (screenHeight >> 1) - 51 + 5 + stat * 8, 3, 5, secondDigits[digitCounts[1] - 1 - digit] * 3, 0);
                  }
               }
            }
         }

         // number2 is the count of visible bag cells. Cells wrap six to a row 19 pixels apart;
         // cell 7 gives column 7 - 6 = 1 and rowOffset 19.
         for(int cell = 0; cell < this.number2; ++cell) {
            int column = cell - cell / 6 * 6;
            int rowOffset = cell / 6 * 19;
            this.drawRectColor((screenWidth >> 1) - 58 + column * 19, (screenHeight >> 1) - 14 + 5 + rowOffset, 17, 17, 7566707);
            if (this.phase == 1 && cell == this.bagCursorX) {
               this.drawRectColor((screenWidth >> 1) - 58 + column * 19, (screenHeight >> 1) - 14 + 5 + rowOffset, 17, 17, 15650386);
            }

            // 99 marks an empty bag cell
            if (this.indexBufer2[cell + this.mapIndex * 6] != 99) {
               this.drawImage(this.tileImages2[this.iconIndex[this.profile.allItems[0][this.indexBufer2[cell + this.mapIndex * 6]]]], (screenWidth >> 1) - 56 + column * 19, (screenHeight >> 1) - 12 + 5 + rowOffset);
               int itemId;
               // Only item ids 5–65 and 72–76 show a count, taken from profile.allItems[1] at the
               // same index.
               if ((itemId = this.profile.allItems[0][this.indexBufer2[cell + this.mapIndex * 6]]) >= 5 && itemId <= 65 || itemId >= 72 && itemId <= 76) {
                  digitCounts[0] = splitDigits(this.digitBuffer, this.profile.allItems[1][this.indexBufer2[cell + this.mapIndex * 6]]);

                  for(int digit = 0; digit < digitCounts[0]; ++digit) {
                     // Count digits are read from entry 0 up while x moves 4 pixels left each
                     // time, so entry 0 is rightmost and the number ends at the cell's right edge.
                     this.drawClippedImage(this.hudImages[14], (screenWidth >> 1) - 44 + column * 19 - digit * 4, (screenHeight >> 1) - 3 + 5 + rowOffset, 3, 5, this.digitBuffer[digit] * 3, 0);
                  }
               }
            }
         }

         // alternate between the two hint lines
         if (this.clickCount > 1 && this.aniFrame - this.number1 > 8) {
            this.number1 = this.aniFrame;
            if (this.number == 0) {
               this.number = 1;
            } else {
               this.number = 0;
            }
         }

         String hint;
         if (this.number == 1) {
            // The second hint gets number3 added only while messageStep is below 6.
            if (this.messageStep < 6) {
               hint = this.messages[1] + " " + this.number3;
            } else {
               hint = this.messages[1];
            }
         } else {
            hint = this.messages[0];
         }

         this.drawString(hint, screenWidth >> 1, (screenHeight >> 1) + 50, 17, 16777215);
      } else if (this.screenId == 9) {
         // skill point allocation
         for(int skill = 0; skill < 4; ++skill) {
            // Each of the four skills has eight boxes 8 pixels apart, in rows 23 pixels apart.
            // Boxes below profile.skills[0][skill] are filled, so a value of 3 fills boxes 0–2.
            for(int box = 0; box < 8; ++box) {
               this.drawRectColor((screenWidth >> 1) - 6 + box * 8, (screenHeight >> 1) - 50 + 5 + skill * 23, 8, 13, 7566195);
               if (box < this.profile.skills[0][skill]) {
                  this.fillRectColor((screenWidth >> 1) - 4 + box * 8, (screenHeight >> 1) - 48 + 5 + skill * 23, 5, 10, 16177829);
               }
            }

            this.drawImage(this.tileImages2[skill + 1], (screenWidth >> 1) - 33, (screenHeight >> 1) - 52 + 5 + skill * 23);
            // With magicWarning at 1, a black box with a light border and a fixed message is drawn
            // over the middle of the skill list.
            if (this.magicWarning == 1) {
               this.fillRectColor((screenWidth >> 1) - 55, (screenHeight >> 1) - 10, 110, 20, 0);
               this.drawRectColor((screenWidth >> 1) - 55, (screenHeight >> 1) - 10, 110, 20, 16774321);
               this.drawString("\u6700\u5927\u9b54\u6cd5\u4e0d\u8db3", screenWidth >> 1, (screenHeight >> 1) - 8, 17, 16777215);
            }

            this.drawRectColor((screenWidth >> 1) - 52, (screenHeight >> 1) - 49 + 5 + skill * 23, 9, 8, 16777215);
            this.fillRectColor((screenWidth >> 1) - 50, (screenHeight >> 1) - 47 + 5 + this.subIndex * 23, 6, 5, 16177829);
         }

         // redPoint is drawn as a number after the fixed label at the bottom of the pane.
         this.drawString("\u5269\u4f59\u70b9\u6570:" + this.redPoint, screenWidth >> 1, (screenHeight >> 1) + 50, 17, 16777215);
      } else if (this.screenId == 10) {
         // quest description
         int questRow = this.level;
         if (this.level == 13 && this.questCount == 0) {
            questRow = this.level - 1;
         } else if (this.level >= 36 && this.questCount == 0) {
            questRow = 35;
         }

         // textHalfWidth is the widest half-width among the title and the quest lines. Every line
         // is left-aligned at centre minus this value, so the block is centred on its widest line.
         int textHalfWidth;
         if (this.level == 7) {
            textHalfWidth = this.font.stringWidth("\u548c\u6355\u5feb\u5207\u78cb(" + this.questCount + "/10)") / 2;
         } else if (this.level == 37) {
            textHalfWidth = this.font.stringWidth("\u80dc\u5229" + this.questCount + "\u6b21") / 2;
         } else {
            textHalfWidth = this.font.stringWidth(this.questTitle) / 2;
         }

         if (this.level < 37) {
            for(int line = 0; line < 4; ++line) {
               if (textHalfWidth < this.font.stringWidth(this.messages2[questRow * 4 + line]) / 2) {
                  textHalfWidth = this.font.stringWidth(this.messages2[questRow * 4 + line]) / 2;
               }
            }
         } else {
            textHalfWidth = this.font.stringWidth("\u654c\u4eba\u6d88\u706d\u5e72\u51c0!") / 2;
         }

         // drawText takes no colour, so the title colour (16773632) is set first and then white
         // for the body lines.
         graphics.setColor(16773632);
         int top = (screenHeight >> 1) - 52;
         if (this.level == 7) {
            this.drawText("\u548c\u6355\u5feb\u5207\u78cb(" + this.questCount + "/10)", (screenWidth >> 1) - textHalfWidth, top, 20);
         } else if (this.level == 37) {
            this.drawText("\u80dc\u5229" + this.questCount + "\u6b21", (screenWidth >> 1) - textHalfWidth, top, 20);
         } else {
            this.drawText(this.questTitle, (screenWidth >> 1) - textHalfWidth, top, 20);
         }

         graphics.setColor(16777215);
         if (this.level < 37) {
            for(int line = 0; line < 4; ++line) {
               this.drawText(this.messages2[questRow * 4 + line], (screenWidth >> 1) - textHalfWidth, top + (line + 1) * this.fontHeight, 20);
            }
         } else {
            this.drawText("\u7279\u6b8a\u4efb\u52a1", (screenWidth >> 1) - textHalfWidth, top + this.fontHeight, 20);
            // placeIndex indexes messages2 directly rather than a four-line block, and trim()
            // removes padding around that entry before it joins the fixed prefix.
            this.drawText("\u53bb" + this.messages2[this.placeIndex].trim(), (screenWidth >> 1) - textHalfWidth, top + 2 * this.fontHeight, 20);
            this.drawText("\u628a\u6270\u4e71\u6c11\u5fc3\u7684", (screenWidth >> 1) - textHalfWidth, top + 3 * this.fontHeight, 20);
            this.drawText("\u654c\u4eba\u6d88\u706d\u5e72\u51c0!", (screenWidth >> 1) - textHalfWidth, top + 4 * this.fontHeight, 20);
         }
      } else if (this.screenId == 11) {
         // shortcut slots and the skills that can be assigned
         for(int slot = 0; slot < 6; ++slot) {
            int column;
            int rowOffset;
            if (slot < 3) {
               column = slot;
               rowOffset = 0;
            } else {
               column = slot - 3;
               rowOffset = 22;
            }

            this.drawClippedImage(this.hudImages[3], (screenWidth >> 1) - 43 + column * 31, (screenHeight >> 1) - 56 + 5 + rowOffset, 25, 21, 0, 0);
            int icon;
            // The slot's magic id is mapped through iconIndex, and an icon is drawn only when the
            // result is above 0.
            if ((icon = this.iconIndex[this.profile.heroes[this.playerIndex].magic[slot]]) > 0) {
               this.drawImage(this.tileImages2[icon], (screenWidth >> 1) - 37 + column * 31, (screenHeight >> 1) - 54 + 5 + rowOffset);
            }

            if (slot == this.subIndex) {
               this.drawClippedImage(this.hudImages[11], (screenWidth >> 1) - 43 + column * 31, (screenHeight >> 1) - 56 + 5 + rowOffset, 25, 21, 0, 0);
            }

            // Each slot is labelled with its number slot+1, cut from the hudImages[6] digit strip
            // at (slot+1)*3.
            this.drawClippedImage(this.hudImages[6], (screenWidth >> 1) - 41 + column * 31, (screenHeight >> 1) - 54 + 5 + rowOffset, 3, 5, (slot + 1) * 3, 0);
         }

         // The skill list below uses 20-pixel columns of six. Here indexBufer2 is read without a
         // mapIndex offset, and 0 or below marks an empty cell. phase 1 with currentLevel marks
         // the chosen cell.
         for(int cell = 0; cell < this.number2; ++cell) {
            int column = cell - cell / 6 * 6;
            int rowOffset = cell / 6 * 20;
            this.drawRectColor((screenWidth >> 1) - 57 + column * 20, (screenHeight >> 1) - 9 + 5 + rowOffset, 17, 17, 7566707);
            if (this.phase == 1 && cell == this.currentLevel) {
               this.drawRectColor((screenWidth >> 1) - 57 + column * 20, (screenHeight >> 1) - 9 + 5 + rowOffset, 17, 17, 15650386);
            }

            if (this.indexBufer2[cell] > 0) {
               this.drawImage(this.tileImages2[this.iconIndex[this.indexBufer2[cell]]], (screenWidth >> 1) - 55 + column * 20, (screenHeight >> 1) - 7 + 5 + rowOffset);
            }
         }

         this.drawString(this.messages[0], screenWidth >> 1, (screenHeight >> 1) + 54, 17, 16777215);
      } else if (this.screenId != 12 && this.screenId != 49) {
         if (this.screenId == 13) {
            this.drawMinimap();
         }
      } else {
         int lineHeight = this.fontHeight;
         // Screen 12 lists the six systemItems with the same centred layout and ">>"/"<<" markers
         // as screen 6, keyed on subIndex.
         if (this.screenId == 12) {
            for(int row = 0; row < 6; ++row) {
               if (row == this.subIndex) {
                  this.drawString(systemItems[row], screenWidth >> 1, (screenHeight >> 1) - systemItems.length * lineHeight / 2 + lineHeight * row, 17, 16777215);
                  this.drawString(">>", (screenWidth >> 1) - this.font.stringWidth(systemItems[this.subIndex]) / 2 - 2, (screenHeight >> 1) - systemItems.length * lineHeight / 2 + lineHeight * row, 24, 16777215);
                  this.drawText("<<", (screenWidth >> 1) + this.font.stringWidth(systemItems[this.subIndex]) / 2 + 2, (screenHeight >> 1) - systemItems.length * lineHeight / 2 + lineHeight * row, 20);
               } else {
                  this.drawString(systemItems[row], screenWidth >> 1, (screenHeight >> 1) - systemItems.length * lineHeight / 2 + lineHeight * row, 17, 7829367);
               }
            }
         } else if (this.subIndex == 2) {
            // key help pages
            this.drawMode = 4;
            this.drawString("\u6309\u952e\u8bf4\u660e", screenWidth >> 1, (screenHeight >> 1) - 7 * this.fontHeight / 2, 17, 16777215);

            for(int line = 0; line < 5; ++line) {
               // Each help page is five lines of messages2 starting at helpPage*5. The arrow
               // checks allow pages 0 to 2, with "<" hidden on page 0 and ">" hidden on page 2.
               this.drawString(this.messages2[this.helpPage * 5 + line], screenWidth >> 1, (screenHeight >> 1) - 7 * this.fontHeight / 2 + (line + 1) * this.fontHeight, 17, 16777215);
            }

            if (this.helpPage != 0) {
               this.drawString("<", (screenWidth >> 1) - 40, (screenHeight >> 1) - 7 * this.fontHeight / 2 + 7 * this.fontHeight, 17, 16777215);
            }

            if (this.helpPage < 2) {
               this.drawString(">", (screenWidth >> 1) + 40, (screenHeight >> 1) - 7 * this.fontHeight / 2 + 7 * this.fontHeight, 17, 16777215);
            }
         } else {
            // game settings
            this.drawString("\u6e38\u620f\u8bbe\u7f6e", screenWidth >> 1, (screenHeight >> 1) - 7 * this.fontHeight / 2, 17, 16777215);

            for(int row = 0; row < settingNames.length; ++row) {
               if (row == this.currentLevel) {
                  this.drawString(settingNames[row], (screenWidth >> 1) - 47, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 20, 16777215);
                  // The arrows frame a 35-pixel-right value column and are spaced by the width of
                  // one fixed word, so they do not move when the shown value changes.
                  this.drawString("<", (screenWidth >> 1) + 35 - this.font.stringWidth("\u81ea\u52a8") / 2 - 2, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 24, 16777215);
                  this.drawString(">", (screenWidth >> 1) + 35 + this.font.stringWidth("\u81ea\u52a8") / 2 + 2, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 20, 16777215);
               } else {
                  this.drawString(settingNames[row], (screenWidth >> 1) - 47, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 20, 7829367);
               }

               switch(row) {
               case 0:
                  // speed is shown as 4 - speed, so a stored 1 is drawn as 3.
                  this.drawString(4 - this.speed + "", (screenWidth >> 1) + 35, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 17, 16777215);
                  break;
               case 1:
                  this.drawString(this.difficulty + "", (screenWidth >> 1) + 35, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 17, 16777215);
                  break;
               case 2:
                  // isAutoMove 0 draws one fixed word and any other value draws the other.
                  if (this.isAutoMove == 0) {
                     this.drawString("\u81ea\u52a8", (screenWidth >> 1) + 35, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 17, 16777215);
                     break;
                  }

                  this.drawString("\u624b\u52a8", (screenWidth >> 1) + 35, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 17, 16777215);
                  break;
               case 3:
                  if (this.isAutoMove == 0) {
                     this.drawString("\u81ea\u52a8", (screenWidth >> 1) + 35, (screenHeight >> 1) - 50 + 15 + lineHeight * row, 17, 16777215);
                     break;
                  }

                  this.drawString("\u624b\u52a8", (screenWidth >> 1) + 35, (screenHeight >> 1) - 50 + 15 + lineHeight * row, 17, 16777215);
                  break;
               default:
                  break;
               }
            }
         }

         if (this.messages[0] != "") {
            // A black strip under the message line clears whatever the pane drew there before the
            // message is drawn.
            this.fillRectColor(0, screenHeight - 5 - this.fontHeight, screenWidth, this.fontHeight, 0);
            this.drawString(this.messages[0], screenWidth >> 1, screenHeight - 5 - this.fontHeight, 17, 16777215);
         }
      }

      // aniFrame increases once per drawScreen call and goes back to 0 at 9999, so it stays within
      // int range.
      if (this.aniFrame < 9999) {
         ++this.aniFrame;
         return;
      }

      this.aniFrame = 0;
   }
}
