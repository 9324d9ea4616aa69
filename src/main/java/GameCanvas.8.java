/*
 * Runs one frame of a tile-based game screen and draws it on a MIDP Canvas. updateFrame drives
 * each frame: it expires short timers stamped against frameCounter, then advances movement,
 * enemies, combat, a three-step attack sequence and level-ups. It then paints the world, the
 * status bar and any message, warning or dialog overlay, and finally applies a pending exit,
 * trigger or bestCount jump. The actor drawing methods pick one image from itemIcons by
 * imageIndex, direction, kind and variant, and offset it from a given screen point. State is
 * shared through public fields, so the order of steps inside updateFrame matters.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主游戏画布类
 */
public final class GameCanvas extends Canvas implements Runnable, GameTables {

    public boolean paused;
    public byte[] buffer;
    public SaveStore menu;
    /**
     * Static drawing context; its colour is set on it directly before drawText calls, which take
     * no colour argument.
     */
    public static Graphics graphics;
    public Image backImage;
    /**
     * Screen size in pixels; the overlays and status bar are laid out relative to it, with >> 1
     * giving the centre.
     */
    public static int screenHeight;
    public static int screenWidth;
    public short mode2;
    public short scrollY;
    public byte stage;
    public int cameraX2;
    public int cameraY;
    public FrameData gameData;
    public byte enemyCount;
    public byte[] flags2;
    public byte[][] animData;
    public short[] spriteX;
    public short[] spriteY;
    public Image[] sprites;
    public Image[] icons;
    public Image[] animImages;
    public Image[] animImages2;
    public Image[] itemIcons;
    public Image[] buttonIcons;
    public Image[] hudImages;
    public Image[] barImages;
    public Image[] effectImages;
    public Image[] effectImages2;
    public Image[] tileImages;
    public Image[] buttonImages2;
    public Image[] hudImages2;
    public MovingSprite[] actors2;
    public byte[][] floorTiles;
    public byte[][] codes;
    public byte[][] dialogText;
    public byte[][] layerData;
    public int[] flags3;
    /**
     * Frame clock advanced once per updateFrame and reset to 0 after reaching 10000, so it ranges
     * from 0 to 10000; several fields below store a copy of it as a start stamp.
     */
    public int frameCounter;
    public static byte difficulty;
    public Random random;
    public short comboCount;
    public int attackActive2;
    /**
     * Start stamp for attackActive2, which clears once more than 5 frames have passed.
     */
    public int endX;
    /**
     * Start stamp for the frameIndex flag set on level-up.
     */
    public int actionTimer2;
    public int frameIndex;
    public int[][] gridCells;
    public int[] counters;
    public String message;
    public int level2;
    public GameState[] monsters;
    public int damage;
    /**
     * 0 runs the normal per-frame update in updateFrame, 1 hands the frame to updateAction
     * instead; set to 1 at the third step of the attack sequence.
     */
    public int actionTimer;
    public int actionType;
    /**
     * Step of the attack sequence, advanced once per frame while attackActive is 1; the step from
     * 2 to 3 is where MP is spent.
     */
    public int actionIndex;
    public int attackActive;
    /**
     * Start stamp for bonusActive.
     */
    public int animFrame;
    public int menuCursor;
    public int mode;
    public int[] bonusTable;
    public int nextScreen;
    public int choiceCount;
    /**
     * 1 while the centred message box is shown; choiceCount holds its start stamp.
     */
    public int choiceTime;
    public boolean busy;
    public int screenId;
    /**
     * Pending jump code read at the end of updateFrame and reset to 0 there, so each value acts
     * once.
     */
    public int bestCount;
    public String[] dialogLines;
    public int bonusActive;
    public int bonusType;
    /**
     * Scratch buffer filled by splitDigits; digits[0] is always drawn rightmost.
     */
    public int[] digits;
    /**
     * A positive value selects which shortage warning is shown at the bottom of the screen;
     * effectLevel is its start stamp.
     */
    public int effectLimit;
    public int effectLevel;
    public int facing;
    public int chunkIndex;
    public int actionType3;
    public int attackLevel;
    public int cellWidth;
    public int cellHeight;
    public int counter;
    public int bonus;
    public int buffDuration;
    public int buffTime;
    public int buffMode;
    public int chapter;
    public int dialogFlag;
    public short levelId;
    public short subStage;
    public boolean moving;
    public byte eventId;
    public byte dialogIndex;
    public int money;
    public byte bonusCount;
    public int bossStage;
    public byte playerIndex;
    public int dropX;
    public int damageShown;
    /**
     * Start stamp for damageShown.
     */
    public int damageTick;
    public Enemy[] actors3;
    public Font font;
    public int fontHeight;
    public int charWidth;

    /**
     * Draws one frame of actor i's directional sheet, centred on x with its bottom edge on y, plus
     * an overlay for kind 1 variant 1. Each actor's images sit five apart in itemIcons from
     * imageIndex*5. The slot is 4 by default and 3 for variant 2; when kind or variant is 0, it is
     * the flags entry for the actor's typeId. The sheet holds four frames side by side, so frame
     * width is a quarter of the image width and direction selects the frame.
     */
    public final void drawActorShadow(int i, int x, int y) {
        int i0, i1, i2, i3, i6, i7;
        int i8 = i7 = 0;
        int i9 = i6 = 0;
        int i10 = i1 = 0;
        i2 = i0 = i3 = 0;
        i8 = actors3[i].imageIndex;
        i9 = (i8 * 5) + 4;

        if (actors3[i].kind != 0 && actors3[i].variant != 0) {
            if (actors3[i].variant == 2) {
                i9 = (i8 * 5) + 3;
            }
        } else {
            // Example: imageIndex 2 with a flags value of 1 picks itemIcons[11].
            i9 = (i8 * 5) + flags[actors3[i].typeId];
        }
        // Example: a 96-pixel-wide sheet gives 24-pixel frames, so direction 2 reads from source x
        // 48 and the frame is drawn from x minus 12.
        i6 = (itemIcons[i9].getWidth()) / 4;
        i7 = itemIcons[i9].getHeight();
        i8 = i6 / 2;

        if (actors3[i].kind == 1 && actors3[i].variant == 1) {
            // Overlay offsets per direction; a direction outside 0 to 3 leaves them at 0, so the
            // overlay's top-left lands on (x, y).
            switch (actors3[i].direction) {
                case 0:
                    i0 = 9;
                    i2 = 35;
                    break;
                case 1:
                    i0 = 9;
                    i2 = 6;
                    break;
                case 2:
                    i0 = 18;
                    i2 = 20;
                    break;
                case 3:
                    i0 = -2;
                    i2 = 20;
                    break;
            }
            // Drawn before the main frame, so the frame covers the overlay where they overlap.
            drawClippedImage(hudImages[0], x - i0, y - i2, 18, 19, actors3[i].direction * 18, 0);
        }

        drawClippedImage(itemIcons[i9], x - i8, y - i7, i6, i7, actors3[i].direction * i6, 0);
    }

    /**
     * Draws the same directional frame as drawActorShadow, chosen by the same five-per-actor rule,
     * but anchors it differently per direction. An overlay is then added for kind 1 variant 1, and
     * a badge when hasBadge is 1.
     */
    public final void drawActorBody(int i, int x, int y) {
        int i0, i1, i2, i3, i4, i5, i6, i7, i8;
        i7 = i5 = 0;
        i7 = i6 = 0;
        i8 = i0 = 0;
        i2 = i1 = 0;
        i4 = i3 = 0;

        i8 = actors3[i].imageIndex;
        i7 = (i8 * 5) + 4;

        if (actors3[i].kind != 0 && actors3[i].variant != 0) {
            if (actors3[i].variant == 2) {
                i7 = (i8 * 5) + 3;
            }
        } else {
            i7 = (i8 * 5) + flags[actors3[i].typeId];
        }

        // i0 is how far the frame's bottom sits below y: 5 facing direction 1 (3 for variant 1),
        // otherwise 0.
        if (actors3[i].direction == 1) {
            i0 = 5;
            if (actors3[i].variant == 1) {
                i0 = 3;
            }
        }
        i6 = (itemIcons[i7].getWidth()) / 4;
        i2 = itemIcons[i7].getHeight();
        // Directions 0 and 1 centre the frame on x; 2 and 3 use fixed left offsets of 23 and 9.
        if (actors3[i].direction < 2) {
            i3 = i6 / 2;
        } else if (actors3[i].direction == 2) {
            i3 = 23;
        } else {
            i3 = 9;
        }

        i4 = i2 - i0; // y offset of the body image

        if (actors3[i].direction == 0) {
            i5 = 2;
            i1 = 40;
        } else if (actors3[i].direction == 1) {
            i5 = 10;
            i1 = 0;
        } else if (actors3[i].direction == 2) {
            i5 = 35;
            i1 = 18;
        } else if (actors3[i].direction == 3) {
            i5 = -23;
            i1 = 18;
        }

        // Example: a frame 40 high facing direction 1 with variant 0 gives i4 = 35, so it spans y
        // - 35 to y + 5.
        drawClippedImage(itemIcons[i7], x - i3, y - i4, i6, i2, actors3[i].direction * i6, 0);

        // Drawn after the main frame, so this 13 by 11 overlay sits on top; its source x steps by
        // 13 per direction.
        if (actors3[i].kind == 1 && actors3[i].variant == 1) {
            drawClippedImage(hudImages[1], x - i5, y - i1, 13, 11, actors3[i].direction * 13, 0);
        }
        // The badge sits 15 pixels above the top of the frame, reusing the same i4 lift.
        if (actors3[i].hasBadge == 1) {
            drawImage(hudImages[2], x - 4, y - i4 - 15);
        }
    }

    /**
     * Draws one whole image for the actor, chosen by direction and by the flags entry for its
     * typeId, and adds buttonIcons[6] for kind 1. Direction selects an even offset 0, 2, 4 or 6
     * from imageIndex*5 and a pair of anchor offsets for each flags case. A direction outside 0 to
     * 3 leaves every offset at 0.
     */
    public final void drawActorHead(int actorIndex, int screenX, int screenY) {
        int offset, offset1, offset2, offset3, offsetXHead, offsetYHead;
        int offsetIndex;

        offset = offset1 = offset2 = offset3 = offsetXHead = offsetYHead = 0;

        offsetIndex = actors3[actorIndex].imageIndex;

        if (actors3[actorIndex].direction == 0) {
            offset = 0;
            offset1 = 10;
            offset2 = 7;
            offset3 = 24;
            offsetXHead = 11;

        } else if (actors3[actorIndex].direction == 1) {
            offset = 2;
            offset1 = 10;
            offset2 = 35;
            offset3 = 24;
            offsetXHead = 38;

        } else if (actors3[actorIndex].direction == 2) {
            offset = 4;
            offset1 = 4;
            offset2 = 37;
            offset3 = 4;
            offsetXHead = 19;

        } else if (actors3[actorIndex].direction == 3) {
            offset = 6;
            offset1 = 27;
            offset2 = 37;
            offset3 = 27;
            offsetXHead = 19;
        }

        // A flags value of 0 uses the even slot with (offset1, offset2); any other value uses the
        // next slot with (offset3, offsetXHead). Example: direction 1 with a nonzero flag draws
        // itemIcons[imageIndex*5 + 3] at (screenX - 24, screenY - 38).
        if (flags[actors3[actorIndex].typeId] == 0) {
            drawImage(itemIcons[offsetIndex * 5 + offset], screenX - offset1, screenY - offset2);
        } else {
            drawImage(itemIcons[offsetIndex * 5 + offset + 1], screenX - offset3, screenY - offsetXHead);
        }

        if (actors3[actorIndex].kind == 1) {
            drawImage(buttonIcons[6], screenX - 29, screenY - 40);
        }
    }

    /**
     * Draws one whole image for the actor from imageIndex*5 plus a direction-dependent slot.
     * Variant 0 uses slots 0, 2, 4 or 6; a nonzero flags entry for typeId moves it to the
     * following slot and to the alternate anchors offset3 and offset4. Any other variant uses
     * slots 8 to 11 with no alternate.
     */
    public final void drawActorFeet(int actorIndex, int screenX, int screenY) {
        int offset, offset1, offset2, offset3, offset4, offset5, offsetIndex2, offsetEx0;

        offset = offset1 = offset2 = offset3 = offset4 = offset5 = 0;

        offsetIndex2 = actors3[actorIndex].imageIndex;

        if (actors3[actorIndex].variant == 0) {
            if (actors3[actorIndex].direction == 0) {
                offset = 0;
                offset1 = 23;
                offset2 = 30;
                offset3 = 23;
                // offset4 is derived from offset3, giving an alternate y anchor of 24 here, 21 for
                // direction 1 and 33 for directions 2 and 3.
                offset4 = offset3 + 1;

            } else if (actors3[actorIndex].direction == 1) {
                offset = 2;
                offset1 = 23;
                offset2 = 29;
                offset3 = 23;
                offset4 = offset3 - 2;

            } else if (actors3[actorIndex].direction == 2) {
                offset = 4;
                offset1 = 17;
                offset2 = 40;
                offset3 = 15;
                offset4 = offset3 + 18;

            } else if (actors3[actorIndex].direction == 3) {
                offset = 6;
                offset1 = 17;
                offset2 = 40;
                offset3 = 15;
                offset4 = offset3 + 18;
            }

            // Example: variant 0, direction 2 and a nonzero flag pick slot 5 and draw at (screenX
            // - 15, screenY - 33).
            if (flags[actors3[actorIndex].typeId] == 0) {
                offsetEx0 = 0;
            } else {
                offsetEx0 = 1;
                offset1 = offset3;
                offset2 = offset4;
            }

        } else {
            offsetEx0 = 0;
            if (actors3[actorIndex].direction == 0) {
                offset = 8;
                offset1 = 23;
                offset2 = 21;
            } else if (actors3[actorIndex].direction == 1) {
                offset = 9;
                offset1 = 23;
                offset2 = 17;
            } else if (actors3[actorIndex].direction == 2) {
                offset = 10;
                offset1 = 15;
                offset2 = 34;
            } else if (actors3[actorIndex].direction == 3) {
                offset = 11;
                offset1 = 15;
                offset2 = 34;
            }
        }
        drawImage(itemIcons[offsetIndex2 * 5 + offset + offsetEx0], screenX - offset1, screenY - offset2);
    }

    /**
     * Locals i0 and i1 carry an exit code and a trigger result; they are set only on screen 0 and
     * stay 0 elsewhere.
     */
    public final void updateFrame() {

        int i0 = 0;
        int i1 = 0;
        int i2 = 0;

        // Clears the whole screen to colour 0 first, so every later draw layers over black.
        fillRectColor(i0, i1, screenWidth, screenHeight, 0);

        // With actionTimer 0 the normal simulation runs; with 1 only updateAction runs, so these
        // timers and the level-up check pause while an action plays.
        if (actionTimer == 0) {

            // Screen 3 skips the timers below and runs updateScene instead.
            if (screenId != 3) {
                // elapsed frames are measured on a counter that wraps at 10000
                if (bonusActive == 1) {
                    // Each timer block measures frames since its stamp and clears its flag once
                    // the gap passes a threshold. Example: stamp 3 and frameCounter 10 give 7,
                    // which is over 5. A negative difference from a wrapped counter is subtracted
                    // from 10000 to make it positive.
                    int elapsed = frameCounter - animFrame;

                    if (elapsed < 0) {
                        elapsed = 10000 - elapsed;
                    }

                    if (elapsed > 5) {
                        bonusActive = 0;
                        // Example: bonusType 2 sets both cell dimensions to 50.
                        cellHeight = bonusType * 20 + 10;
                        cellWidth = bonusType * 20 + 10;
                        if (chapter == 1 || chapter == 3) {
                            handleKey(23, false);
                        }
                    }
                }

                if (damageShown == 1) {
                    int elapsed = frameCounter - damageTick;
                    if (elapsed < 0) {
                        elapsed = 10000 - elapsed;
                    }
                    if (elapsed > 5) {
                        damageShown = 0;
                        dropX = 0;
                    }
                }
                // Every one of the enemyCount actors has its hit state cleared once its hitStamp
                // is more than 5 frames old, checked each frame.
                for (int i = 0; i < enemyCount; i++) {
                    int elapsed = frameCounter - actors3[i].hitStamp;
                    if (elapsed < 0) {
                        elapsed = 10000 - elapsed;
                    }
                    if (elapsed > 5) {
                        actors3[i].hitTimer = 0;
                        actors3[i].hitCount = 0;
                    }
                }

                if (attackActive2 == 1) {
                    int elapsed = frameCounter - endX;
                    if (elapsed < 0) {
                        elapsed = 10000 - elapsed;
                    }
                    if (elapsed > 5) {
                        attackActive2 = 0;
                    }
                }

                if (frameIndex == 1) {
                    int elapsed = frameCounter - actionTimer2;
                    if (elapsed < 0) {
                        elapsed = 10000 - elapsed;
                    }
                    if (elapsed > 5) {
                        frameIndex = 0;
                    }
                }

                if (choiceTime == 1) {
                    int elapsed = frameCounter - choiceCount;
                    if (elapsed < 0) {
                        elapsed = 10000 - elapsed;
                    }
                    // The message box uses a longer limit (over 10 frames) than the other timers
                    // and also resets mode.
                    if (elapsed > 10) {
                        choiceTime = 0;
                        mode = 0;
                    }
                }

                if (effectLimit > 0) {
                    int elapsed = frameCounter - effectLevel;
                    if (elapsed < 0) {
                        elapsed = 10000 - elapsed;
                    }
                    if (elapsed > 5) {
                        effectLimit = 0;
                    }
                }
            } else {
                updateScene();
            }

            if (moving) {
                updateMovement();
            }
            updateCursorTile();

            if (screenId == 3 && actors2 != null) {
                updateSprites();
            }

            if (enemyCount > 0) {
                updateEnemies();
            }

            if (screenId != 3) {
                // Sweep for chapters 1 and 3: attackLevel counts down one per frame, with
                // flagEnemiesInFront each time. Example: from 3, enemies are flagged on three
                // frames, stage is set to 1 on the second, and actionType3 clears on the third.
                if (actionType3 == 1 && (chapter == 1 || chapter == 3)) {
                    if (attackLevel > 0) {
                        attackLevel--;
                        flagEnemiesInFront();
                        if (attackLevel == 1) {
                            stage = 1;
                        }
                    }

                    if (attackLevel == 0) {
                        actionType3 = 0;
                    }
                }

                updateCombat();

                // Steps 0 and 1 only advance. Step 2 enters action mode by setting actionTimer,
                // spends damage points of MP from the current entry, loads sub-images and sends a
                // key event for action types 1 and 4. Later frames go through updateAction, so
                // step 3 is never handled here.
                if (attackActive == 1) {
                    switch (actionIndex) {
                        case 0:
                            actionIndex++;
                            break;

                        case 1:
                            actionIndex++;
                            break;

                        case 2:
                            actionIndex++;
                            actionTimer = 1;

                            // consume MP
                            gameData.entries[playerIndex].mp -= damage;
                            loadSubImages();
                            if (actionType == 1) {
                                handleKey(9, false);
                            } else if (actionType == 4) {
                                handleKey(10, false);
                            }
                            break;
                    }
                }

                // A buff ends once more than buffDuration frames have passed since buffTime, or at
                // once if buffMode is 0.
                if (bonus == 1) {
                    int elapsed = frameCounter - buffTime;
                    if (elapsed < 0) {
                        elapsed = 10000 - elapsed;
                    }
                    if (elapsed > buffDuration || buffMode == 0) {
                        bonus = 0; //buff结束
                    }
                }

                // level up
                if (gameData.entries[playerIndex].exp >= gameData.entries[playerIndex].nextExp && gameData.entries[playerIndex].level < 99) {
                    // At most one level is gained per frame; surplus exp is kept, so the check can
                    // pass again on the next frame.
                    int newLevel = gameData.entries[playerIndex].level;
                    newLevel++;
                    // Every fifth level grants 8 bonus points and others grant 4, so going from 9
                    // to 10 gives 8.
                    if (newLevel % 5 == 0) {
                        gameData.entries[playerIndex].bonusPoints += 8;
                    } else {
                        gameData.entries[playerIndex].bonusPoints += 4;
                    }
                    gameData.entries[playerIndex].levelUps++;
                    // frameIndex, stamped by actionTimer2, marks a level-up for just over 5
                    // frames.
                    frameIndex = 1;
                    actionTimer2 = frameCounter;

                    // update status
                    gameData.entries[playerIndex].stats[4] = newLevel * 3 / 2 + gameData.entries[playerIndex].stats[0];
                    // Example: newLevel 10 with stats[0] 20 gives stats[4] = 15 + 20 = 35 and
                    // stats[5] = 15 + 6 = 21; integer division drops fractions.
                    gameData.entries[playerIndex].stats[5] = newLevel * 3 / 2 + gameData.entries[playerIndex].stats[0] * 3 / 10;

                    // Example: newLevel 10 and stats[2] 8 give maxHp 30 + 32 = 62.
                    gameData.entries[playerIndex].maxHp = newLevel * 3 + gameData.entries[playerIndex].stats[2] * 4;

                    // bonusTable[0] feeds maxMp: it is zeroed when gear slot 3 is empty, otherwise
                    // loadItem runs first with that slot's two values.
                    if (gameData.entries[playerIndex].gear[3][0] > 0) {
                        loadItem(gameData.entries[playerIndex].gear[3][0], gameData.entries[playerIndex].gear[3][1]);
                    } else {
                        bonusTable[0] = 0;
                    }

                    gameData.entries[playerIndex].maxMp = newLevel * 3 / 2 + gameData.entries[playerIndex].stats[3] * 4 + bonusTable[0];
                    // Level-up fully restores HP and MP to the new maxima.
                    gameData.entries[playerIndex].hp = gameData.entries[playerIndex].maxHp;
                    gameData.entries[playerIndex].mp = gameData.entries[playerIndex].maxMp;

                    // Entry 0 earns an extra bonusCount on even levels above 7, while the four
                    // values in gameData.counters[0] total under 32.
                    if (playerIndex == 0 && gameData.counters[0][0] + gameData.counters[0][1] + gameData.counters[0][2] + gameData.counters[0][3] < 32 && newLevel > 7 && newLevel % 2 == 0) {
                        bonusCount++;
                    }

                    gameData.entries[playerIndex].level = newLevel;

                    // Checks entry 0's level, which is the new level only when playerIndex is 0;
                    // counter stops at 2.
                    if ((gameData.entries[0].level % 10 == 0) && counter < 2) {
                        counter++;
                    }

                    // Below the cap the surplus exp is kept; on reaching 99, exp is set equal to
                    // nextExp, so the exp bar shows full while the level limit blocks further
                    // level-ups.
                    if (gameData.entries[playerIndex].level < 99) {
                        gameData.entries[playerIndex].exp = gameData.entries[playerIndex].exp - gameData.entries[playerIndex].nextExp;
                    } else {
                        gameData.entries[playerIndex].exp = gameData.entries[playerIndex].nextExp;
                    }

                    computeRecipeExp();
                    handleKey(6, false);

                }
            }
        } else if (actionTimer == 1) {
            updateAction();
        }

        // Painting follows all state updates, so the frame shows this frame's results.
        paintWorld();

        drawStatusBar();

        // Width is the text width plus two character widths. Example: 60-pixel text with 6-pixel
        // characters gives 72, so the box spans 36 pixels either side of centre, with 6-pixel edge
        // images at both ends.
        if (choiceTime == 1 && screenId != 3 && mode != 8) {
            i2 = font.stringWidth(message) + charWidth * 2;
            //edge img
            drawImage(buttonImages2[0], ((screenWidth >> 1) - i2 / 2), ((screenHeight >> 1) - 23));
            drawImage(buttonImages2[0], (((screenWidth >> 1) + i2 / 2) - 6), ((screenHeight >> 1) - 23));

            drawImage(buttonImages2[2], ((screenWidth >> 1) - i2 / 2), ((screenHeight >> 1) + 17));
            drawImage(buttonImages2[2], (((screenWidth >> 1) + i2 / 2) - 6), ((screenHeight >> 1) + 17));
            fillRectColor((screenWidth >> 1) - i2 / 2, (screenHeight >> 1) - 17, i2 - 6, 34, 0x000000);
            drawRectColor((screenWidth >> 1) - i2 / 2 + 6, (screenHeight >> 1) - 16, i2 - 6 * 2 - 1, 32 - 1, 0x942400);

            for (int index = 0; index < 2; index++) {
                drawImage(buttonImages2[1], (screenWidth >> 1) - i2 / 2, (screenHeight >> 1) - 17 + index * 17);
                drawImage(buttonImages2[1], (screenWidth >> 1) + i2 / 2 - 6, (screenHeight >> 1) - 17 + index * 17);
            }
            drawString(message, screenWidth >> 1, (screenHeight >> 1) - 8, Graphics.HCENTER | Graphics.TOP, 0xffffff);
        } else {
            // Whenever the box is not shown, its flag and text are cleared, so a message set while
            // on screen 3 or in mode 8 is dropped.
            choiceTime = 0;
            message = "";
        }

        // The text blinks by drawing only on even frames; effectLimit 1 shows the not-enough-HP
        // text, and any other positive value the not-enough-MP text.
        if (effectLimit > 0) {
            fillRectColor((screenWidth >> 1) - 59, screenHeight - 21, 118, 20, 0x000000);
            drawRectColor((screenWidth >> 1) - 59, screenHeight - 21, 118, 20, 0xff0000); // red
            if (frameCounter % 2 == 0) {
                if (effectLimit == 1) {
                    drawString("生命不足", (screenWidth >> 1), (screenHeight - 18), Graphics.HCENTER | Graphics.TOP, 0xFFFF55);
                } else {
                    drawString("魔法不足", (screenWidth >> 1), (screenHeight - 18), Graphics.HCENTER | Graphics.TOP, 0xB6FFFF);
                }
            }
        }

        if (screenId == 3) {
            drawScreen2();
            // On screen 3, showNextMenu(1) fires once every 20 frames.
            if (frameCounter % 20 == 0) {
                showNextMenu(1);
            }
        }

        if (screenId == 1) {
            drawMenuLabel();
        }
        // Screens 4 and 32 show the shop menu when not busy; otherwise a two-line name box, raised
        // 45 pixels when a blinking marker is shown above it.
        if (screenId == 4 || screenId == 32) {

            if (!busy) {
                drawShopMenu();
            } else {

                i2 = 0;

                if (screenId == 32) {
                    // For dialogFlag 2 and dialogIndex 10 to 15, a "V" marker blinks every third
                    // frame at the centre or 40 pixels to either side; index 11 shows both side
                    // markers.
                    if (dialogFlag == 2 && dialogIndex >= 10 && dialogIndex <= 15) {
                        i2 = 45;
                        if (frameCounter % 3 == 0) {
                            graphics.setColor(0xffffff);
                            switch (dialogIndex) {
                                case 10:
                                    drawText("V", screenWidth >> 1, screenHeight - i2, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                case 11:
                                    drawText("V", (screenWidth >> 1) + 40, screenHeight - 43, Graphics.HCENTER | Graphics.TOP);
                                    drawText("V", (screenWidth >> 1) - 40, screenHeight - 43, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                case 12:
                                    drawText("V", (screenWidth >> 1) - 40, screenHeight - 43, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                case 13:
                                    drawText("V", (screenWidth >> 1) + 40, screenHeight - 43, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                case 14:
                                    drawText("V", screenWidth >> 1, screenHeight - i2, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                case 15:
                                    drawText("V", screenWidth >> 1, screenHeight - i2, Graphics.HCENTER | Graphics.TOP);
                                    break;
                            }
                        }
                    } else if (dialogFlag == 8 && dialogIndex >= 0 && dialogIndex <= 1) {
                        i2 = 45;
                        if (frameCounter % 3 == 0) {
                            switch (dialogIndex) {
                                case 0:
                                    drawString(dialogLines[0], screenWidth >> 1, screenHeight - i2, Graphics.HCENTER | Graphics.TOP, 0xffffff);
                                    break;
                                case 1:
                                    drawString(dialogLines[0], screenWidth >> 1, screenHeight - i2, Graphics.HCENTER | Graphics.TOP, 0xffffff);
                                    break;
                            }
                        }
                    }
                }
                drawResultBar(fontHeight * 2 + 4, i2);

                if (dialogIndex * 2 == 0 && !busy) {
                    graphics.setColor(0xff0000);
                } else {
                    graphics.setColor(0xffffff);
                }

                // Reads gameData.names at dialogIndex * 2 and the next index, so names needs at
                // least dialogIndex * 2 + 2 entries.
                drawText(gameData.names[dialogIndex * 2], 8, screenHeight - 2 - fontHeight - i2, Graphics.LEFT | Graphics.BOTTOM);
                drawString(gameData.names[dialogIndex * 2 + 1], 8, screenHeight - 2 - i2, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);

            }
        }

        // frameCounter advances after drawing, so the overlays above used this frame's value.
        if (frameCounter < 10000) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }

        if (screenId == 0) {
            if (frameCounter % 20 == 0 && chapter != 1 && chapter != 3) {
                showNextMenu(0);
            }

            // The menu index is consulted only when no edge exit was found, and either flags2[2]
            // is neither 2 nor 3 or subStage is 45.
            if ((i0 = getEdgeExit()) == 0 && (flags2[2] != 2 && flags2[2] != 3 || subStage == 45)) {
                i0 = getMenuIndex();
            }

            i1 = checkTrigger();

            if (i0 > 0) {
                i0 = handleMove(i0);
            }
        }

        // A nonzero i1 takes the trigger path. Otherwise i0 below 10 reads row i0 - 1 of animData
        // (code 9 reuses row 0), i0 10 requests screen 1, and i0 of 11 or more reads row i0 - 11
        // of floorTiles. Each row supplies level id, cursor cell and facing; for example, i0 12
        // reads floorTiles[1][4] to [1][7].
        if (i0 != 0 || i1 != 0) {
            if (i1 == 0) {

                if (i0 < 10) {
                    System.out.println("hreee!!");
                    if (i0 == 9) {
                        i0 = 1;
                    }

                    levelId = animData[i0 - 1][2];
                    setCursor(animData[i0 - 1][3], animData[i0 - 1][4]);
                    facing = animData[i0 - 1][5];
                    chunkIndex = facing;
                    mode2 = 9;
                    moving = false;
                } else if (i0 == 10) {
                    nextScreen = 1;
                    stage = 1;
                    moving = false;
                } else {
                    System.out.println("hreee?");
                    levelId = floorTiles[i0 - 11][4];
                    setCursor(floorTiles[i0 - 11][5], floorTiles[i0 - 11][6]);
                    facing = floorTiles[i0 - 11][7];
                    // Once eventId reaches 35, an exit to level 42 is redirected to level 93 at
                    // cell (12, 24) facing 0.
                    if (eventId >= 35 && levelId == 42) {
                        levelId = 93;
                        setCursor(12, 24);
                        facing = 0;
                    }
                    chunkIndex = facing;
                    mode2 = 9;
                    moving = false;
                }
            } else {
                // The trigger moves the player to rawData[5] to [8] only when rawData[5] differs
                // from rawData[0], or always during eventId 27; either way screen 3 is entered and
                // events are initialised.
                if (gameData.rawData[5] != gameData.rawData[0] || (eventId == 27 && gameData.rawData[5] == gameData.rawData[0])) {

                    levelId = gameData.rawData[5];
                    setCursor(gameData.rawData[6], gameData.rawData[7]);
                    facing = gameData.rawData[8];
                    chunkIndex = facing;
                    updateCursorTile();

                    mode2 = 9;
                    moving = false;
                    attackLevel = 0;
                    actionType3 = 0;
                    damageShown = 0;
                }

                screenId = 3;

                initEvents();
            }
            resetMenu();
        }

        // Case 1 travels to the gridCells row chosen by counters[menuCursor] and pays its column-1
        // cost from money. Cases 7 to 10 go to fixed places, 7 also advancing eventId and
        // reloading the id table. Case 11 only sets mode2 and nextScreen; every other value then
        // returns to screen 0 with movement stopped.
        if (bestCount != 0) {
            switch (bestCount) {

                case 1:
                    levelId = (short) gridCells[counters[menuCursor]][2];
                    setCursor(gridCells[counters[menuCursor]][3], gridCells[counters[menuCursor]][4]);
                    facing = gridCells[counters[menuCursor]][5];
                    money -= gridCells[counters[menuCursor]][1];
                    break;

                case 7:
                    levelId = 1;
                    setCursor(9, 27);
                    facing = 1;
                    eventId++;

                    loadIdTable();

                    bossStage = 0;
                    stage = 1;
                    resetMenu();
                    break;

                case 8:
                    levelId = 18;
                    setCursor(0, 1);
                    chunkIndex = 3;
                    break;

                case 9:
                    levelId = 1;
                    setCursor(28, 0);
                    facing = 1;
                    break;

                case 10:
                    levelId = 18;
                    setCursor(38, 37);
                    facing = 0;
                    break;

                case 11:
                    mode2 = 12;
                    nextScreen = 17;
                    break;
            }

            if (bestCount != 11) {
                chunkIndex = facing;
                mode2 = 9;
                moving = false;
                screenId = 0;
            }
            bestCount = 0;
        }
    }

    // 在格子 (i, j) 处绘制 monsters[i7] 的标记
    public final void drawMonster(int i, int j, int i7) {
        int i8, i9, i10;
        i8 = i10 = 0;
        // Cell (i, j) maps to the horizontal centre and bottom edge of a 16-pixel tile, shifted by
        // the camera. Example: cell (3, 4) with camera (16, 0) gives (40, 80).
        i8 = i * 16 - cameraX2 + 8;
        i10 = (j + 1) * 16 - cameraY;
        // pending 0 shows an icon chosen by the monster's counter plus the digits of pageIndex;
        // otherwise a frame from hudImages[6] is shown only when selectedIndex is positive.
        if (monsters[i7].pending == 0) {
            drawImage(hudImages[3 + monsters[i7].counter], i8 - 6, i10 - 13);
            i9 = splitDigits(digits, monsters[i7].pageIndex);
            for (int i6 = 0; i6 < i9; i6++) {
                drawClippedImage(barImages[2], i8 - 2, i10 - 20, 5, 7, digits[i6] * 5, 0);
            }
        } else {
            if (monsters[i7].selectedIndex > 0) {
                // Frames are 16 pixels wide and run backwards: selectedIndex 1 reads source x 48,
                // and 4 reads source x 0.
                drawClippedImage(hudImages[6], i8 - 8, i10 - 16, 16, 16, (4 - monsters[i7].selectedIndex) * 16, 0);
            }
        }
    }

    /**
     * Draws the bottom 36-pixel panel with HP and MP bars, a thin exp line, six equipment slots
     * and a two-digit level. maxHp, maxMp and nextExp are divisors, so each must be nonzero.
     */
    public final void drawStatusBar() {

        int i_4, i_5;
        i_5 = i_4 = 0;

        int i2, i3, i4, i5, i6;
        i2 = i3 = i4 = 0;

        int i7 = 0;
        i6 = i5 = 0;

        fillRectColor(0, screenHeight - 36, screenWidth, 36, 0);

        // Example: screenWidth 176 gives half bars of 79 pixels, so 50 of 100 HP gives 39 pixels,
        // rounded down.
        i2 = gameData.entries[playerIndex].hp * ((screenWidth - 18) / 2) / gameData.entries[playerIndex].maxHp;
        i3 = gameData.entries[playerIndex].mp * ((screenWidth - 18) / 2) / gameData.entries[playerIndex].maxMp;
        i4 = gameData.entries[playerIndex].exp * (screenWidth - 4) / gameData.entries[playerIndex].nextExp;

        /* **************** status bar *************** */
        drawClippedImage(hudImages2[0], 2 + ((screenWidth - 20) / 2 - i2), (screenHeight - 34), i2, 100, (screenWidth - 20) / 2 - i2, 0);

        // HP comes from the right-hand part of hudImages2[0], moving both destination and source x
        // as it falls, so its right end stays near the centre; MP grows rightward from 9 pixels
        // right of centre.
        drawClippedImage(hudImages2[1], ((screenWidth >> 1) + 9), (screenHeight - 34), i3, 100, 0, 0);

        drawRectColor(0, screenHeight - 36, screenWidth - 1, 35, 0x6D4900);
        drawRectColor(1, screenHeight - 35, screenWidth - 3, 33, 0xD9B755);

        // The exp line reaches screenWidth - 4 pixels when exp equals nextExp.
        fillRectColor(2, screenHeight - 26, i4, 2, 0xff0000); // exp bar

        drawImage(hudImages2[2], ((screenWidth >> 1) - hudImages2[2].getWidth() / 2), screenHeight - 46);

        i7 = 0;
        // Gap between six 21-pixel slots, with seven equal gaps. Example: width 176 gives (176 -
        // 126) / 7 = 7, so slot k starts at 7 + 28k.
        i6 = (screenWidth - 21 * 6) / 7;
        int i8;
        for (i_5 = 0; i_5 < 6; i_5++) {
            drawImage(hudImages2[3], i6 + i_5 * (i6 + 21), screenHeight - 22);
            // The slot number uses glyph slot + 1 from a 3-pixel strip, so slot 0 shows the second
            // glyph.
            drawClippedImage(hudImages2[6], i6 + i_5 * (i6 + 21) + 2, screenHeight - 20, 3, 5, (i_5 + 1) * 3, 0);
            if (gameData.entries[playerIndex].equipped[i_5] != 0) {
                drawImage(tileImages[i_5], i6 + i_5 * (i6 + 21) + 7, screenHeight - 20);

                // For equipped values above 4, the count from gameData.histories[1] at the
                // matching item index is drawn right to left, 4 pixels per digit; nothing is drawn
                // when findItemIndex returns a negative index.
                if (gameData.entries[playerIndex].equipped[i_5] > 4) {
                    i7 = findItemIndex(gameData.entries[playerIndex].equipped[i_5], 0);
                    if (i7 >= 0) {
                        i8 = splitDigits(digits, gameData.histories[1][i7]);
                        for (int i = 0; i < i8; i++) {
                            drawClippedImage(hudImages2[14], i6 + i_5 * (i6 + 21) - i * 4 + 17, (screenHeight - 11), 3, 5, digits[i] * 3, 0);
                        }
                    }
                }
            }
        }

        /* LEVEL */
        i_4 = (screenWidth >> 1) - 5;
        // Two 4-pixel glyphs 6 pixels apart; a single-digit level gets the glyph at source x 0 on
        // the left, so level 7 is shown as 07, and only two digits fit, matching the cap of 99.
        i_5 = screenHeight - 36;
        i7 = splitDigits(digits, gameData.entries[playerIndex].level);
        if (i7 == 1) {
            drawClippedImage(hudImages2[5], i_4, i_5, 4, 5, 0, 0);
            drawClippedImage(hudImages2[5], i_4 + 6, i_5, 4, 5, digits[0] * 4, 0);
        } else {
            drawClippedImage(hudImages2[5], i_4, i_5, 4, 5, digits[1] * 4, 0);
            drawClippedImage(hudImages2[5], i_4 + 6, i_5, 4, 5, digits[0] * 4, 0);
        }
    }

}
