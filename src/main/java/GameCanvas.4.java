/*
 * Draws the screens of a MIDP canvas game: a forging mini-game, the title screen and the menu
 * screens, all through one static Graphics and the screen size kept in static fields. renderGame
 * is one animation step: while screenId is 50 it first advances the mini-game state kept in phase,
 * hitFlag, collisionX, collisionY, drawMode and the card and button tables, then paints the board
 * from that state. The small draw helpers set a colour only when given one, and otherwise reuse
 * the colour the Graphics last held, so the order of calls decides colours. The title screen hands
 * over to the main menu once menuIndex reaches 5, and drawMenuScreen picks its layout from
 * screenId.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
  public boolean paused;
  public byte[] buffer2;
  /**
   * Shared by every draw helper, so it must be assigned before any drawing method runs.
   */
  public static Graphics graphics;
  public Image backImage;
  public static int screenHeight;
  public static int screenWidth;
  public short mode2;
  public short scrollY;
  public byte stage;
  public int frameCounter;
  public Random random;
  public int actionTimer2;
  public int barWidth;
  /**
   * Nine effect rows of x, y and a countdown; a row is drawn only while its countdown is 1 to 4,
   * and the frame column is 4 minus the countdown.
   */
  public int[][] effectSlotsB;
  public int menuIndex;
  public String itemName;
  public byte difficulty2;
  public byte speed;
  public int screenId;
  public int pageIndex;
  public int bestTime;
  public String[] dialogLines;
  public int phase;
  public int barX;
  public int drawMode;
  public int currentLevel;
  public int hitFlag;
  /**
   * Thirty scrolling cards: column 0 indexes bossImages, 1 is passed to loadItem, 2 is the x
   * position, 3 is how many material icons to show and 4 picks the difficulty tier (0, 1, or
   * anything else).
   */
  public int[][] cardTable;
  public int collisionX;
  public int collisionY;
  public int leftReach;
  public int pickupTime;
  public int barTarget;
  public int barPos;
  public int effectTime;
  public Image[] bannerImages;
  public Image[] bossImages;
  public Image[] gameOverImages;
  public String[] mainMenuItems;
  public String[] helpMenuItems;
  public int cursorIndex2;
  /**
   * One row per drawMode: x, y, and a direction flag where 0 moves toward the positive side and 1
   * toward the negative side.
   */
  public int[][] buttonTable;
  public int barDirection;
  public Font font;
  public int fontHeight;
  public int charWidth;

  // Top of the play area, below the header strip.
  private static final int Y = 33;

  // Forging mini-game: advances the current phase, then draws the board, the
  // power bar, the result box and any pending prompt.
  public final void renderGame() {
    String str = "";
    String str2 = "";
    int centerX = screenWidth >> 1;
    // The power bar's left end; the sweep runs from here to barLeft + 135.
    int barLeft = centerX - 55;
    int showPrompt = 0;
    int showArrow = 0;
    int barEnd = 0;
    int bounceSide = 0;
    int ai[] = new int[3];
    // State only advances on screen 50; other screens reuse this drawing but only add a prompt.
    if (screenId == 50) {
      switch (phase) {
        case 1: // '\001'
          // Ramps by 10 per frame from 0, so it stops exactly at 100.
          if (collisionY < 100)
            collisionY += 10;
          // Cards move right 10 px per frame, and a card that passes the right edge is put 20 px
          // behind the card before it. Card 0 uses card 29 minus 10 because card 29 has not yet
          // moved this frame; after its own step the gap is also 20.
          for (int i = 0; i < 30; i++) {
            cardTable[i][2] += 10;
            if (cardTable[i][2] >= screenWidth)
              if (i == 0)
                cardTable[i][2] = cardTable[29][2] - 10;
              else
                cardTable[i][2] = cardTable[i - 1][2] - 20;
            // A card is chosen only when its x equals the screen centre exactly, so this needs
            // card positions and the centre to share the same 10 px grid.
            if (hitFlag == 1 && cardTable[i][2] == screenWidth >> 1) {
              phase = 2;
              collisionY = 0;
              currentLevel = i;
              loadItem(cardTable[i][1], 0);
            }
          }

          break;

        case 3: // '\003'
          // Before the hit, the active button swings along the cross: even drawMode rows move in
          // x, odd ones in y, between centre - leftReach and centre + pickupTime, stepping by
          // collisionY.
          if (hitFlag == 0) {
            if (drawMode % 2 == 0) {
              if (buttonTable[drawMode][2] == 0) {
                if (buttonTable[drawMode][0] < (screenWidth >> 1) + pickupTime)
                  buttonTable[drawMode][0] += collisionY;
                else {
                  buttonTable[drawMode][2] = 1;
                  bounceSide = 1;
                }
              } else if (buttonTable[drawMode][0] > (screenWidth >> 1)
                  - leftReach)
                buttonTable[drawMode][0] -= collisionY;
              else {
                buttonTable[drawMode][2] = 0;
                bounceSide = 2;
              }
            } else if (buttonTable[drawMode][2] == 0) {
              // Additive operators bind tighter than shifts, so screenHeight - 40 >> 1 is half the
              // play-area height; adding Y gives the play area's vertical centre.
              if (buttonTable[drawMode][1] < (screenHeight - 40 >> 1) + Y
                  + pickupTime)
                buttonTable[drawMode][1] += collisionY;
              else {
                buttonTable[drawMode][2] = 1;
                bounceSide = 1;
              }
            } else if (buttonTable[drawMode][1] > (screenHeight - 40 >> 1) + Y
                - leftReach)
              buttonTable[drawMode][1] -= collisionY;
            else {
              buttonTable[drawMode][2] = 0;
              bounceSide = 2;
            }
            // On each turn a new reach is rolled for the opposite side. Math.abs(nextInt() % 4) is
            // 0 to 3, so tier 0 gives 35 to 50, tier 1 gives 20 to 50 and other tiers give 15 to
            // 45.
            if (bounceSide > 0) {
              int range = 0;
              if (cardTable[currentLevel][4] == 0)
                range = (Math.abs(random.nextInt() % 4) + 7) * 5;
              else if (cardTable[currentLevel][4] == 1)
                range = (Math.abs(random.nextInt() % 4) + 2) * 10;
              else
                range = (Math.abs(random.nextInt() % 3) + 1) * 15;
              // Turning at the positive end sets the reach for the way back (leftReach); turning
              // at the negative end sets pickupTime.
              if (bounceSide == 1)
                leftReach = range;
              else
                pickupTime = range;
            }
          }
          else if (collisionX < 2)
            collisionX++;
          else {
            resetMenu();
            phase = 4;
            hitFlag = 0;
            collisionX = 0;
          }
          break;

        case 4: // '\004'
          // collisionX 0: the marker sweeps back and forth in 10 px steps; the break stops the
          // checks below from running in the same frame.
          if (collisionX == 0) {
            if (barDirection == 0) {
              if (barPos < barLeft + 135)
                barPos += 10;
              else
                barDirection = 1;
            } else if (barDirection == 1)
              if (barPos > barLeft)
                barPos -= 10;
              else
                barDirection = 0;
            break;
          }
          // collisionX 1: the marker slides back to barLeft, then in 5 px steps until it is no
          // longer past barLeft - 30, and then the result stage starts.
          if (collisionX == 1) {
            if (barPos > barLeft)
              barPos -= 10;
            else if (barPos > barLeft - 30)
              barPos -= 5;
            else {
              collisionX = 2;
              effectTime = 0;
            }
            break;
          }
          // With effectTime 0 the result is handed to handleKey(1) at once; otherwise drawMode
          // climbs one per frame to 7, ticking each effect countdown down, before handleKey(6).
          if (collisionX == 2)
            if (effectTime == 0) {
              phase = 5;
              handleKey(1, false);
            } else if (drawMode < 7) {
              drawMode++;
              for (int i = 0; i < 9; i++)
                if (effectSlotsB[i][2] > 0)
                  effectSlotsB[i][2]--;

            } else {
              phase = 5;
              handleKey(6, false);
            }
          break;

        default:
          break;
      }
    }
    // One extra tile covers a partial column or row; a width of 176 gives 12 tiles, or 192 px.
    int tilesAcross = screenWidth / 16 + 1;
    int tilesDown = (screenHeight - 40) / 16 + 1;
    for (int row = 0; row < tilesDown; row++)
      for (int col = 0; col < tilesAcross; col++)
        drawImage(bannerImages[0], col * 16, row * 16 + Y);

    for (int col = 0; col < tilesAcross; col++)
      drawImage(bannerImages[1], col * 16, 13);

    fillRectColor(0, 0, screenWidth, 23, 0);
    drawRectColor(0, 0, screenWidth - 1, 23, 7631988);
    // Cards are drawn centred on their x, so any card with x below -6 would be fully off screen
    // and is skipped.
    for (int i = 0; i < 30; i++)
      if (cardTable[i][2] >= -6)
        drawImage(bossImages[cardTable[i][0]], cardTable[i][2] - 6, 4);

    drawImage(gameOverImages[0], (screenWidth >> 1) - 8, 2);
    // Horizontal and vertical arms of the cross board, each 116 by 20, centred on the play area.
    fillRectColor((screenWidth >> 1) - 58, (screenHeight - 40 >> 1) - 10 + Y,
        116, 20, 0);
    // No colour is set here, so this fill reuses the black set by the fill just above it.
    fillRect((screenWidth >> 1) - 10, (screenHeight - 40 >> 1) - 58 + Y, 20,
        116);
    drawRectColor((screenWidth >> 1) - 10, (screenHeight - 40 >> 1) - 58 + Y,
        20, 116, 6174745);
    drawRectColor((screenWidth >> 1) - 9, (screenHeight - 40 >> 1) - 57 + Y, 18,
        114, 4137994);
    drawRectColor((screenWidth >> 1) - 58, (screenHeight - 40 >> 1) - 10 + Y,
        116, 20, 6174745);
    drawRectColor((screenWidth >> 1) - 57, (screenHeight - 40 >> 1) - 9 + Y,
        114, 18, 4137994);
    drawImage(gameOverImages[5], (screenWidth >> 1) - 10,
        (screenHeight - 40 >> 1) - 10 + Y);
    // Material icon indexes for the current card; only cards 6 and 9 have a third icon. Both the
    // material row and the swinging buttons read from these three entries, so neither count may go
    // past three.
    switch (currentLevel) {
      case 0: // '\0'
        ai[0] = 12;
        ai[1] = 10;
        ai[2] = 0;
        break;

      case 1: // '\001'
        ai[0] = 10;
        ai[1] = 11;
        ai[2] = 0;
        break;

      case 6: // '\006'
      case 9: // '\t'
        ai[0] = 13;
        ai[1] = 15;
        ai[2] = 14;
        break;

      default:
        ai[0] = 13;
        ai[1] = 15;
        ai[2] = 0;
        break;
    }
    fillRectColor((screenWidth >> 1) - 88, screenHeight - 17, 176, 17, 0);
    drawRectColor((screenWidth >> 1) - 88, screenHeight - 16, 174, 15, 4137994);
    drawRectColor((screenWidth >> 1) - 87, screenHeight - 15, 173, 13, 13012555);
    drawRectColor((screenWidth >> 1) - 86, screenHeight - 12, 170, 7, 7077888);
    fillRectColor((screenWidth >> 1) - 85, screenHeight - 11, 30, 6, 9437440);
    // The filled part of the bar ends at the live marker while it sweeps, and at barTarget once it
    // has stopped.
    if (phase >= 4) {
      if (collisionX == 0)
        barEnd = barPos;
      else
        barEnd = barTarget;
      for (int i = 0; i < 6; i++)
        drawClippedImage(gameOverImages[7], barLeft, screenHeight - 11 + i, barEnd - barLeft,
            1, 0, 0);
      fillRectColor(barX - 4, screenHeight - 11, 10, 6, 2349824);
      fillRectColor((screenWidth >> 1) - 70 - (barWidth >> 1),
          screenHeight - 11, barWidth, 6, 16645632);
      if (collisionX == 2) {
        for (int i = 0; i < 9; i++)
          if (effectSlotsB[i][2] > 0 && effectSlotsB[i][2] < 5)
            drawClippedImage(gameOverImages[4], effectSlotsB[i][0] - 8,
                effectSlotsB[i][1] - 11, 16, 16, (4 - effectSlotsB[i][2])
                    * 16, 0);

      }
    }
    // Before phase 4 the marker is pinned at the bar's left end.
    int markerX;
    if (phase >= 4)
      markerX = barPos - 1;
    else
      markerX = barLeft - 1;
    drawClippedImage(gameOverImages[6], markerX, screenHeight - 12, 5, 8, 0, 0);
    if (phase == 2 || phase == 5) {
      int boxHalfWidth = 60;
      int boxHalfHeight = 42;
      // Half-width is at least 60 and grows to half the wider of the difficulty label plus 78 or
      // the reward line.
      if (boxHalfWidth < (font.stringWidth("难易度:") + 78 > font.stringWidth("获得" + itemName)
          ? font.stringWidth("难易度:") + 78
          : font.stringWidth("获得" + itemName)) / 2)
        boxHalfWidth = (font.stringWidth("难易度:") + 78 > font.stringWidth("获得" + itemName)
            ? font.stringWidth("难易度:") + 78
            : font.stringWidth("获得" + itemName)) / 2;
      // Half-height fits four lines plus the larger of fontHeight and 15: a fontHeight of 16 gives
      // 40, so 42 stays, while 20 gives 50.
      if (boxHalfHeight <
          (4 * fontHeight + (15 <= fontHeight ? fontHeight : 15))
              / 2)
        boxHalfHeight = (4 * fontHeight + (15 <= fontHeight ? fontHeight : 15))
            / 2;
      fillRectColor((screenWidth >> 1) - boxHalfWidth,
          ((screenHeight - 40) >> 1) + Y - boxHalfHeight, 2 * boxHalfWidth, 2 * boxHalfHeight, 0);
      drawRectColor((screenWidth >> 1) - boxHalfWidth + 6,
          ((screenHeight - 40) >> 1) + Y - boxHalfHeight, 2 * boxHalfWidth - 12, 2 * boxHalfHeight, 6756112);
      drawClippedImage(gameOverImages[1], (screenWidth >> 1) - boxHalfWidth,
          ((screenHeight - 40) >> 1) + Y - boxHalfHeight - 6, 6, 6, 0, 0);
      drawClippedImage(gameOverImages[1], (screenWidth >> 1) + boxHalfWidth - 6,
          ((screenHeight - 40) >> 1) + Y - boxHalfHeight - 6, 6, 6, 0, 0);
      // The side border is tiled in 17 px pieces and the clip trims the last piece; with a
      // half-height of 42 that is 85 / 17 + 1 = 6 tiles cut to 85 px.
      graphics.setClip((screenWidth >> 1) - boxHalfWidth,
          ((screenHeight - 40) >> 1) + Y - boxHalfHeight, 2 * boxHalfWidth + 6, 2 * boxHalfHeight + 1);
      for (int i = 0; i < (2 * boxHalfHeight + 1) / 17 + 1; i++) {
        drawClippedImage(gameOverImages[2], (screenWidth >> 1) - boxHalfWidth,
            ((screenHeight - 40) >> 1) + Y - boxHalfHeight + i * 17, 6, 17, 0, 0);
        drawClippedImage(gameOverImages[2], (screenWidth >> 1) + boxHalfWidth - 6,
            ((screenHeight - 40) >> 1) + Y - boxHalfHeight + i * 17, 6, 17, 0, 0);
      }

      // The clip must be restored to the full screen, or everything drawn after this would be cut
      // to the box.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawClippedImage(gameOverImages[3], (screenWidth >> 1) - boxHalfWidth, ((screenHeight - 40) >> 1) + Y + boxHalfHeight + 1, 6, 6, 0, 0);
      drawClippedImage(gameOverImages[3], (screenWidth >> 1) + boxHalfWidth - 6, ((screenHeight - 40) >> 1) + Y + boxHalfHeight + 1, 6, 6, 0, 0);
      if (phase == 2) {
        drawString("[" + itemName + "]", screenWidth >> 1, ((screenHeight - 40) >> 1) + Y - boxHalfHeight + fontHeight / 2, 17, 0xffda00);
        String prefix = "难易度:";
        if (cardTable[currentLevel][4] == 0)
          str = prefix + "低";
        else if (cardTable[currentLevel][4] == 1)
          str = prefix + "中";
        else
          str = prefix + "高";
        drawString(str, (screenWidth >> 1) - boxHalfWidth + 9, ((screenHeight - 40) >> 1) + Y - boxHalfHeight + 3 * fontHeight / 2, 20, 0xffffff);
        drawText("材料:", (screenWidth >> 1) - boxHalfWidth + 9, ((screenHeight - 40) >> 1) + Y- boxHalfHeight + 5 * fontHeight / 2, 20);
        // Material icons sit 20 px apart, starting just past the width of the difficulty label.
        for (int i = 0; i < cardTable[currentLevel][3]; i++)
          drawImage(bossImages[ai[i]], (screenWidth >> 1) - boxHalfWidth + 9 + font.stringWidth("难易度:") + i * 20, ((screenHeight - 40) >> 1) + Y - boxHalfHeight + 6 * fontHeight / 2 - 6);

      } else {
        String title;
        // effectTime of 0 selects the failure title and line; any other value shows the reward
        // line with itemName.
        if (effectTime == 0)
          title = "锻造失败";
        else
          title = "锻造成功";
        drawString(title, screenWidth >> 1, ((screenHeight - 40) >> 1) + Y - boxHalfHeight + fontHeight / 2, 17, 0xffda00);
        if (effectTime == 0)
          str2 = "下次再来!";
        else
          str2 = "获得" + itemName;
        drawString(str2, screenWidth >> 1, ((screenHeight - 40) >> 1) + Y- boxHalfHeight + 4 * fontHeight / 2, 17, 0xffffff);
      }
    }
    if (phase == 3) {
      // Buttons 0 to drawMode are drawn, so earlier placed buttons stay visible; after the hit a
      // burst frame chosen by collisionX is shown instead.
      if (hitFlag == 0) {
        for (int i = 0; i < drawMode + 1; i++)
          drawImage(bossImages[ai[i]], buttonTable[i][0] - 6, buttonTable[i][1] - 6);

      } else if (collisionX < 2)
        drawClippedImage(gameOverImages[4], (screenWidth >> 1) - 8,
            (screenHeight - 40 >> 1) + Y - 8, 16, 16, (collisionX + 2) * 16, 0);
      int arrowX;
      int arrowY;
      // The arrow marks the end the active button is heading toward, and it is shown only when
      // that side's reach is under 45.
      if (buttonTable[drawMode][2] == 0) {
        if (drawMode % 2 == 0) {
          arrowX = (screenWidth >> 1) + pickupTime + 10;
          arrowY = (screenHeight - 40 >> 1) + Y - 10;
        } else {
          arrowX = (screenWidth >> 1) - 10;
          arrowY = (screenHeight - 40 >> 1) + Y + pickupTime + 6;
        }
        if (pickupTime < 45)
          showArrow = 1;
      } else {
        if (drawMode % 2 == 0) {
          arrowX = (screenWidth >> 1) - leftReach - 6;
          arrowY = (screenHeight - 40 >> 1) + Y - 10;
        } else {
          arrowX = (screenWidth >> 1) - 10;
          arrowY = (screenHeight - 40 >> 1) + Y - leftReach - 10;
        }
        if (leftReach < 45)
          showArrow = 1;
      }
      if (showArrow == 1) {
        int arrowImage;
        if (drawMode % 2 == 0)
          arrowImage = 8;
        else
          arrowImage = 9;
        drawImage(gameOverImages[arrowImage], arrowX, arrowY);
      }
    }
    if (screenId == 28) {
      showPrompt = 1;
      str = "继续吗?";
      str2 = "1:好  2:不了";
    } else if (screenId == 29) {
      showPrompt = 1;
      str = "放弃了?";
      str2 = "1:是  2:否";
    } else if (screenId == 31) {
      showPrompt = 1;
      str = "材料不足";
      str2 = "无法生产!";
    }
    if (showPrompt == 1 && screenId != 50) {
      drawPanel();
      drawText(str, screenWidth >> 1, (screenHeight >> 1) - fontHeight, 17);
      drawText(str2, screenWidth >> 1, (screenHeight >> 1) + fontHeight, 17);
    }
    // Keeps the counter in 0 to 9999.
    if (frameCounter < 9999)
      frameCounter++;
    else
      frameCounter = 0;
  }

  /**
   * The colour stays set on the shared Graphics, so later drawText, fillRect and drawRect calls
   * draw in it.
   */
  public final void drawString(String text, int x, int y, int anchor, int color) {
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Anchor 17 is HCENTER|TOP and 20 is LEFT|TOP, the two values used by the callers.
   */
  public final void drawText(String text, int x, int y, int anchor) {
    graphics.drawString(text, x, y, anchor);
  }

  public final void drawImage(Image image, int x, int y, int anchor) {
    // A missing image is skipped without error.
    if (image == null)
      return;
    graphics.drawImage(image, x, y, anchor);
  }

  public final void drawImage(Image image, int x, int y) {
    if (image == null)
      return;
    graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
  }

  public final void fillRectColor(int x, int y, int width, int height, int color) {
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }

  public final void fillRect(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }

  public final void drawRectColor(int x, int y, int width, int height, int color) {
    graphics.setColor(color);
    graphics.drawRect(x, y, width, height);
  }

  public final void drawRect(int x, int y, int width, int height) {
    graphics.drawRect(x, y, width, height);
  }

  /**
   * The title is drawn on every call; when menuIndex is 5 the screen switches to the main menu
   * after this frame's drawing.
   */
  public final void drawTitleScreen() {
    fillRectColor(0, 0, screenWidth, screenHeight, 0);
    drawString("巨商", screenWidth >> 1, screenHeight / 4, 17, 16711680);
    drawString("之", screenWidth >> 1, screenHeight / 4 + 25, 17, 16711680);
    drawString("樱花阴谋", screenWidth >> 1, screenHeight / 4 + 50, 17, 16711680);
    drawString("按任意键继续", screenWidth >> 1, screenHeight - 30, 17, 16777215);
    if (menuIndex == 5) {
      screenId = 40;
      stage = 0;
      initShop();
      drawMode = 4;
      mode2 = 0;
      resetMenu();
    }
  }

  public final void drawMenuScreen() {
    drawFrame();
    // The cursor sits two character widths plus 5 px left of centre.
    int cursorOffset = 2 * charWidth + 5;
    switch (screenId) {
      case 40: // '('
        for (int j = 0; j < mainMenuItems.length; j++)
          drawString(mainMenuItems[j], screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight * j, 17, 16777215);

        drawString(">>", screenWidth / 2 - cursorOffset, (screenHeight - 5 * fontHeight) / 2 + fontHeight * cursorIndex2, 17, 16777215);
        break;

      case 41: // ')'
        drawString("重新开始", screenWidth >> 1, screenHeight / 2 - 15, 17, 16777215);
        drawString("继续游戏", screenWidth >> 1, screenHeight / 2 + 15, 17, 16777215);
        drawString(">>", screenWidth / 2 - cursorOffset, screenHeight / 2 - 15 + 30 * cursorIndex2, 17, 16777215);
        break;

      case 42: // '*'
        drawString(mainMenuItems[1], screenWidth >> 1, screenHeight / 7, 17, 16777215);
        for (int k = 0; k < helpMenuItems.length; k++)
          drawString(helpMenuItems[k], screenWidth >> 1, screenHeight / 2 - 25 + 25 * k, 17, 16777215);

        drawString(">>", screenWidth / 2 - cursorOffset, screenHeight / 2 - 25 + 25 * cursorIndex2, 17, 16777215);
        break;

      case 43: // '+'
        drawString(mainMenuItems[2], screenWidth >> 1, screenHeight / 7, 17, 16777215);
        drawString("声音 < " + difficulty2 + " >", screenWidth / 2, screenHeight / 2 - 15, 17, 16777215);
        // Speed is shown reversed, so a speed of 1 reads as 3.
        drawString("速度 < " + (4 - speed) + " >", screenWidth / 2, screenHeight / 2 + 15, 17, 16777215);
        drawString(">>", screenWidth / 4, screenHeight / 2 - 15 + 30 * cursorIndex2, 17, 16777215);
        break;

      case 44: // ','
        drawString(helpMenuItems[cursorIndex2], screenWidth >> 1, screenHeight / 7, 17, 16777215);
        // Help pages hold five lines each, read from dialogLines starting at pageIndex * 5, so
        // dialogLines needs at least bestTime * 5 entries.
        int textTop = (screenHeight - 30 >> 1) + 25;
        for (int line = 0; line < 5; line++)
          drawText(dialogLines[pageIndex * 5 + line], (screenWidth >> 1) - (7 * charWidth) / 2, textTop - 50 + line * 21, 20);

        // bestTime acts as the page count: the first page shows only the next arrow, the last page
        // only the previous arrow, and middle pages show both.
        if (pageIndex == 0)
          drawText(">", (screenWidth >> 1) + 40, (screenHeight >> 1) + 88 - fontHeight / 2, 17);
        else if (pageIndex == bestTime - 1)
          drawText("<", (screenWidth >> 1) - 40, (screenHeight >> 1) + 88 - fontHeight / 2, 17);
        else {
          drawText(">", (screenWidth >> 1) + 40, (screenHeight >> 1) + 88 - fontHeight / 2, 17);
          drawText("<", (screenWidth >> 1) - 40, (screenHeight >> 1) + 88 - fontHeight / 2, 17);
        }
        break;

      case 45: // '-'
      case 46: // '.'
      default:
        break;

      case 47: // '/'
        // A fixed page of six centred lines laid out on the same five-row grid as the main menu.
        drawString("网站地址", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2, 17, 16777215);
        drawString("www.gamestudio.example", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight, 17, 16777215);
        drawString("电话号码", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight * 2, 17, 16777215);
        drawString("(000)12345678", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight * 3, 17, 16777215);
        drawString("邮箱", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight * 4, 17, 16777215);
        drawString("game@gamestudio.example", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight * 5, 17, 16777215);
        break;
    }
  }
}
