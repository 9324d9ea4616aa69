/*
 * Handles key input for several menu screens by changing shared cursor fields (cursor, subCursor,
 * focusArea, listCursor, listScroll) and message fields (eventText, messageLineCount, messageMode,
 * messageDeadline). Nothing is drawn here. On the bag screen, equipping and unequipping move an
 * id/variant pair between gameData.inventory (row 0 id, row 1 count, row 2 variant) and a member's
 * equipment slots. loadItem is called just before each stat change because it refills itemInfo[0]
 * with the value to add or remove. On the quick-slot screen, buildInventoryList must fill
 * listItems with candidate ids before handleEquipKey pages through them in rows of six.
 * buildOwnedItems turns the bag, equipment and quick slots into a flag table indexed by item id,
 * while checkPickup decides from the player's tile and facing whether an interaction is available.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: key handling for the item, equipment, skill, quick-slot, main menu and option
// screens, plus the routines that build the inventory list and the owned-item table.
public final class GameCanvas extends Canvas implements Runnable, GameTables {
    public boolean running;
    public SaveStore saveStore;
    public GerSang mainInstance;
    public static Graphics graphics;
    public Image backBuf;
    public static int globalCounter;
    public short gameState;
    public int loopCount;
    public FrameData gameData;
    public byte actorCount;
    public String[] scrInfo;
    public byte[][] mapTiles;
    public byte[] areaRecord;
    public byte[][] scrRMS;
    public short[] bgX;
    public short[] bgY;
    public Image[] bgImages;
    public Image[] icons;
    public int[] gridInfo;
    public int[] emitInfo;
    public MovingSprite[] block;
    public MovingSprite[] linePoint;
    public static byte loadFlag;
    public int toggleTimer;
    public int toggleState;
    public int messageDeadline;
    public int tick;
    public int ailmentFirst;
    public int ailmentSecond;
    public int ailmentThird;
    /**
     * Meaning depends on the screen: the selected member on the bag screen, the skill row (0-3) on
     * the skill screen, the quick slot (0-5) on the quick-slot screen and the menu entry (0-5) on
     * the main menu.
     */
    public int cursor;
    public int subCursor;
    /**
     * 0 while the upper area (equipment slots or quick slots) has focus, 1 while the scrolling
     * item list has focus; every navigation branch tests this first.
     */
    public int focusArea;
    /**
     * Cell index inside the visible part of the bag grid, counted row by row with six cells per
     * row, so it stays below visibleSlots.
     */
    public int listCursor;
    /**
     * Number of whole six-cell rows scrolled past, so the absolute list index is always listScroll
     * * 6 + cell.
     */
    public int listScroll;
    /**
     * Total grid cells, kept a multiple of six and never below visibleSlots by buildInventoryList,
     * so scrolling stops once the last row is visible.
     */
    public int listSize;
    public int visibleSlots;
    /**
     * On the bag screen each cell holds an inventory slot index, with 99 meaning an empty cell;
     * buildInventoryList instead fills it with item ids for the quick-slot screen.
     */
    public int[] listItems;
    public String[] eventText;
    public int interactionType;
    /**
     * After loadItem, slot 0 holds the item's value used for stat changes; slots 3 and 4 hold the
     * id and variant of the item under the cursor.
     */
    public int[] itemInfo;
    public String itemName;
    public String itemDesc;
    public int messageMode;
    public int messageLineCount;
    /**
     * Flag table indexed directly by item id (1 = owned), so every id stored anywhere must stay
     * below its length of 100.
     */
    public int[] ownedItems;
    public int screenId;
    public int itemValue;
    public int itemKind;
    public int newGameFlag;
    public byte soundLevel;
    public byte speedLevel;
    public byte optionExtra;
    public int infoPageCount;
    public int infoScroll;
    public int infoPage;
    /**
     * While 1, the skill screen ignores every key except fire, and fire only clears it.
     */
    public int warningShown;
    public int selectStep;
    public int playerX;
    public int playerY;
    public int playerDir;
    public short mapId;
    public byte storyStage;
    public byte skillPoints;
    public byte activeMember;
    public byte extraSwitch;
    public byte optionSwitch;
    public int selectTimer;

    /**
     * Fire acts on the focused area; the four arrows move within a 2x2 equipment grid or a
     * six-column bag grid. Key 35 switches members. Any move sets viewport so the highlighted
     * item's name and description are reloaded at the end.
     */
    public final void handleItemKey(int eventId) {
        int viewport = 0, areaOption = 0, u = 0, first2[] = new int[2], second2[] = new int[2];

        switch (eventId) {
            case -22:
            case -20:
                {
                    // Read before the focus test, so it is computed even when the equipment area
                    // has focus and is then unused.
                    int entry = listItems[listScroll * 6 + listCursor];
                    if (focusArea == 0) {//脱掉装备
                        if (gameData.members[cursor].equipment[subCursor][0] != 0) {
                            // The item goes back into the bag first; only when addItem reports 1
                            // is the slot emptied, so a full bag leaves the gear equipped and
                            // shows the no-room message.
                            if (addItem(gameData.members[cursor].equipment[subCursor][0], gameData.members[cursor].equipment[subCursor][1], 1) == 1) {
                                if (subCursor == 3 || subCursor == 2) {
                                    // Only slots 3 and 2 carry a stat bonus; loadItem refills
                                    // itemInfo[0] with this item's value so the exact amount it
                                    // added can be taken back.
                                    loadItem(gameData.members[cursor].equipment[subCursor][0], gameData.members[cursor].equipment[subCursor][1]);
                                    if (subCursor == 3) {
                                        gameData.members[cursor].maxMp -= itemInfo[0];
                                        // Clamps current mp to the reduced maximum, e.g. maxMp
                                        // 100, mp 95, item value 20 gives maxMp 80 and mp 80.
                                        if (gameData.members[cursor].maxMp < gameData.members[cursor].mp) {
                                            gameData.members[cursor].mp = gameData.members[cursor].maxMp;
                                        }
                                    } else {
                                        gameData.members[cursor].stats[1] -= itemInfo[0];
                                    }
                                }
                                eventText[0] = "已经卸下.";
                                messageLineCount = 1;
                                messageMode = 2;
                                refreshInventory(0);
                                // Cleared after refreshInventory so the bag is rebuilt from the
                                // new inventory; the break leaves the switch before the shared
                                // message lines below.
                                gameData.members[cursor].equipment[subCursor][0] = 0;
                                break;
                            }
                            eventText[0] = "没有空位";
                            messageLineCount = 1;
                            messageMode = 2;
                        }
                        break;
                    }
                    //取出道具或装备
                    if (entry != 99) {
                        first2[0] = gameData.inventory[0][entry];
                        first2[1] = gameData.inventory[2][entry];
                    } else {
                        first2[0] = 0;
                    }

                    // Ids 23-65 are equipment; the nested tests pick the target slot u: 23-34 slot
                    // 0 for member 0 only, 35-42 slot 0 for member 1 only, 43-51 slot 1, 52-59
                    // slot 3, 60-65 slot 2. For example, id 55 gives u = 3.
                    if (first2[0] > 22 && first2[0] < 66) {
                        if (first2[0] > 22 && first2[0] < 35) {
                            if (cursor == 0) {
                                // These values are overwritten at the common swap step below,
                                // which reads slot u of the selected member again.
                                second2[0] = gameData.members[0].equipment[0][0];
                                second2[1] = gameData.members[0].equipment[0][1];
                                areaOption = 1;
                                u = 0;
                            } else {
                                eventText[0] = "只能明花装备!";
                                messageLineCount = 1;
                                messageMode = 2;
                            }
                        } else {
                            if (first2[0] > 34 && first2[0] < 43) {
                                if (cursor == 1) {
                                    areaOption = 1;
                                    u = 0;
                                } else {
                                    eventText[0] = "只能申立装备!";
                                    messageLineCount = 1;
                                    messageMode = 2;
                                }
                            } else {
                                if (first2[0] > 42 && first2[0] < 52) {
                                    areaOption = 1;
                                    u = 1;
                                } else {
                                    if (first2[0] > 51 && first2[0] < 60) {
                                        areaOption = 1;
                                        u = 3;
                                    } else {
                                        if (first2[0] > 59 && first2[0] < 66) {
                                            areaOption = 1;
                                            u = 2;
                                        }
                                    }
                                }
                            }
                        }

                        if (areaOption == 1) {
                            second2[0] = gameData.members[cursor].equipment[u][0];
                            second2[1] = gameData.members[cursor].equipment[u][1];
                            // The gear currently in slot u goes into the bag first; this call is
                            // made even when the slot is empty and second2[0] is 0. Nothing
                            // changes unless addItem returns 1.
                            if (addItem(second2[0], second2[1], 1) == 1) {
                                if (u == 3) {
                                    // Adds the new item's bonus before the old one is subtracted.
                                    // Each loadItem overwrites itemInfo[0], so every bonus must be
                                    // applied right after its own loadItem call.
                                    loadItem(first2[0], first2[1]);
                                    gameData.members[cursor].maxMp += itemInfo[0];
                                } else {
                                    if (u == 2) {
                                        loadItem(first2[0], first2[1]);
                                        gameData.members[cursor].stats[1] += itemInfo[0];
                                    }
                                }

                                if (second2[0] > 0) {
                                    loadItem(second2[0], second2[1]);
                                    if (u == 3) {
                                        gameData.members[cursor].maxMp -= itemInfo[0];
                                    } else {
                                        if (u == 2) {
                                            gameData.members[cursor].stats[1] -= itemInfo[0];
                                        }
                                    }
                                }
                                gameData.members[cursor].equipment[u][0] = first2[0];
                                gameData.members[cursor].equipment[u][1] = first2[1];

                                eventText[0] = "已装备.";
                                messageLineCount = 1;
                                messageMode = 2;

                                // Takes one unit from the stack, or clears the slot's id when it
                                // held the last one.
                                if (gameData.inventory[1][entry] > 1) {
                                    --gameData.inventory[1][entry];
                                } else {
                                    gameData.inventory[0][entry] = 0;
                                }
                                refreshInventory(0);
                            }
                        }
                        // Every equipment id ends the fire handling here, whether or not it was
                        // equipped, so only ids outside 23-65 reach the consumable branch.
                        break;
                    }

                    if (entry != 99 && gameData.inventory[0][entry] != 0) {
                        int itemId = gameData.inventory[0][entry];
                        // Only ids 5-14 can be used from the bag; activateItemEffect applies them
                        // to the selected member.
                        if (itemId >= 5 && itemId <= 14) {
                            eventText[0] = "已使用.";
                            activateItemEffect(itemId, cursor);
                            // When the last unit is used, the id is also removed from both
                            // members' six quick slots so they do not point at an item that is
                            // gone.
                            if (gameData.inventory[1][entry] <= 1) {
                                for (int x = 0; x < 6; x++) {
                                    if (gameData.members[0].quickSlots[x] == gameData.inventory[0][entry]) {
                                        gameData.members[0].quickSlots[x] = 0;
                                    }

                                    if (gameData.members[1].quickSlots[x] == gameData.inventory[0][entry]) {
                                        gameData.members[1].quickSlots[x] = 0;
                                    }
                                }
                                gameData.inventory[0][entry] = 0;
                            } else {
                                --gameData.inventory[1][entry];
                            }
                            refreshInventory(0);
                        } else {
                            eventText[0] = "不能装备.";
                        }
                    } else {
                        eventText[0] = "替换人物:#";
                    }

                    messageLineCount = 1;
                    messageMode = 2;
                    break;
                }

            case -6://DOWN
                viewport = 1;
                if (focusArea == 0) {//page选择
                    if (subCursor < 2) {
                        subCursor += 2;
                    } else {
                        focusArea = 1;// 进入BAG模式
                        listCursor = 0;
                    }
                } else {//浏览BAG模式
                    // With visibleSlots 18, listCursor 0-11 moves down one row; from 12-17 the
                    // view scrolls one row instead, but only while another row lies beyond the
                    // view (listScroll * 6 + listCursor < listSize - 6).
                    if (listCursor < visibleSlots - 6) {
                        listCursor += 6;
                    } else {
                        // At the bottom of a list that fits in view, the cursor stays where it is.
                        if (listScroll * 6 + listCursor < listSize - 6) {
                            ++listScroll;
                        }
                    }
                }
                break;
            case -5://RIGHT
                viewport = 1;
                if (focusArea == 0) {//page选择
                    if (subCursor < 3) {
                        ++subCursor;
                    } else {//进入BAG模式
                        focusArea = 1;
                        listCursor = 0;
                    }
                } else {//浏览BAG模式
                    // At the last visible cell the view scrolls one row and the cursor jumps to
                    // the first cell of the bottom row, e.g. visibleSlots 18, listCursor 17
                    // becomes listScroll + 1 and listCursor 12.
                    if (listCursor < visibleSlots - 1) {
                        ++listCursor;
                    } else {
                        if (listScroll * 6 + listCursor < listSize - 6) {
                            ++listScroll;
                            listCursor = visibleSlots - 6;
                        }
                    }
                }
                break;

            case -2://LEFT
                viewport = 1;
                if (focusArea == 0) {//page选择
                    if (subCursor > 0) {
                        --subCursor;
                    }
                } else {//浏览BAG模式
                    if (listCursor > 0) {
                        --listCursor;
                    } else {
                        // Scrolling back one row puts the cursor on the last cell (5) of the top
                        // row; at the very first cell, focus returns to equipment slot 3.
                        if (listScroll > 0) {
                            --listScroll;
                            listCursor = 5;
                        } else {//进入page选择模式
                            focusArea = 0;
                            subCursor = 3;
                        }
                    }
                }
                break;

            case -1://UP
                viewport = 1;
                if (focusArea == 0) {//page选择
                    if (subCursor > 1) {
                        subCursor -= 2;
                    }
                } else {//浏览BAG模式
                    if (listCursor > 5) {
                        listCursor -= 6;
                    } else {
                        if (listScroll > 0) {
                            --listScroll;
                        } else {//进入page选择模式
                            focusArea = 0;
                            subCursor = 3;
                        }
                    }
                }
                break;

            case 35://select: switch character once the story allows it
                // Switching members is only allowed while storyStage is in 10-23, 27-31 or above
                // 34.
                if (storyStage > 9 && storyStage < 24 || storyStage > 26 && storyStage < 32 || storyStage > 34) {
                    if (cursor == 0) {
                        cursor = 1;
                    } else {
                        cursor = 0;
                    }
                    viewport = 1;
                }
                break;
        }

        // Shows the highlighted entry: the selected member's equipment slot when focus is on the
        // equipment area, or the bag cell's inventory entry when focus is on the list.
        if (viewport == 1) {
            itemInfo[3] = 0;
            if (focusArea == 0) {
                itemInfo[3] = gameData.members[cursor].equipment[subCursor][0];
                itemInfo[4] = gameData.members[cursor].equipment[subCursor][1];
            } else {
                if (listItems[listCursor + listScroll * 6] != 99) {
                    itemInfo[3] = gameData.inventory[0][listItems[listCursor + listScroll * 6]];
                    itemInfo[4] = gameData.inventory[2][listItems[listCursor + listScroll * 6]];
                }
            }

            if (itemInfo[3] != 0) {
                // loadItem fills itemName, itemDesc and itemInfo[0]; its return value is kept as
                // itemKind.
                itemKind = loadItem(itemInfo[3], itemInfo[4]);
                eventText[0] = itemName;
                eventText[1] = itemDesc;
                itemValue = itemInfo[0];
                messageLineCount = 2;
            } else {
                eventText[0] = "替换人物:#";
                messageLineCount = 1;
                messageMode = 2;
            }

            // Whichever branch ran, messageMode ends at 0 and messageDeadline restarts from the
            // current tick.
            messageDeadline = tick;
            messageMode = 0;
        }

        // Recomputed after every key, because the equipment can change on any fire press: member
        // 0's weaponFlag is 1 only while its slot 0 holds item 32.
        if (gameData.members[0].equipment[0][0] == 32) {
            gameData.members[0].weaponFlag = 1;
        } else {
            gameData.members[0].weaponFlag = 0;
        }
    }

    /**
     * Ids 5-8 restore hp and 9-12 restore mp, each clamped to the maximum. Id 13 clears the three
     * ailment fields. Id 14 clears them and also refills hp and mp. Any other id does nothing.
     */
    public final void activateItemEffect(int itemId, int member) {
        int bonus = 0;
        switch (itemId) {
            case 5:
            case 6:
            case 7:
            case 8:
                if (itemId == 5) {
                    bonus = 30;
                } else if (itemId == 6) {
                    bonus = 60;
                } else if (itemId == 7) {
                    bonus = 120;
                } else if (itemId == 8) {
                    bonus = 240;
                }
                // Example: hp 90 with maxHp 100 and item 6 gives 150, which is clamped to 100.
                gameData.members[member].hp += bonus;
                if (gameData.members[member].hp > gameData.members[member].maxHp) {
                    gameData.members[member].hp = gameData.members[member].maxHp;
                }
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                if (itemId == 9) {
                    bonus = 16;
                } else if (itemId == 10) {
                    bonus = 32;
                } else if (itemId == 11) {
                    bonus = 64;
                } else if (itemId == 12) {
                    bonus = 130;
                }
                gameData.members[member].mp += bonus;

                if (gameData.members[member].mp > gameData.members[member].maxMp) {
                    gameData.members[member].mp = gameData.members[member].maxMp;
                }
                break;
            case 13:
                // The ailment fields belong to the canvas, not to a member, so this clears them no
                // matter which member is passed.
                ailmentFirst = 0;
                ailmentThird = 0;
                ailmentSecond = 0;
                break;
            case 14:
                ailmentFirst = 0;
                ailmentThird = 0;
                ailmentSecond = 0;
                gameData.members[member].hp = gameData.members[member].maxHp;
                gameData.members[member].mp = gameData.members[member].maxMp;
                break;
        }

    }

    /**
     * On the skill screen, fire spends one skill point to raise the skill at row cursor by one
     * level. Up and down cycle through four rows, and the back keys leave the screen; a pending
     * warning blocks everything but fire.
     */
    public final void handleHeroKey(int eventId) {

        switch (eventId) {
            case -22:
            case -20:
                if (warningShown == 0) {
                    // The skill must be unlocked (skills[1] > 0) and a point must be available;
                    // its current level in skills[0] must be at least 1, since level - 1 indexes
                    // the requirement table.
                    if (gameData.skills[1][cursor] > 0 && skillPoints > 0) {
                        // The active member's maxMp must reach the table value for the current
                        // level; otherwise the warning flag is set and no point is spent.
                        if (gameData.members[activeMember].maxMp >= GameTables.skillLevelRequirement[cursor][gameData.skills[0][cursor] - 1]) {
                            // Levels stop at 8, and the point is kept when the skill is already at
                            // the cap.
                            if (gameData.skills[0][cursor] < 8) {
                                gameData.skills[0][cursor]++;
                                skillPoints--;
                            }
                        } else {
                            warningShown = 1;
                        }
                    }
                    subCursor = 1;

                } else {
                    warningShown = 0;

                }
                break;

            case -21:
            case -8:
                if (warningShown == 0) {
                    // Screen 6 and game state 3 are set together when leaving; the back keys do
                    // nothing while the warning is shown.
                    screenId = 6;
                    gameState = 3;
                }
                break;

            case -6://DOWN
                if (warningShown == 0) {
                    // Wraps around the four skill rows, 0 to 3.
                    if (cursor < 3) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                }
                break;
            case -1://UP
                if (warningShown == 0) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = 3;
                    }
                }
                break;
        }

    }

    /**
     * Quick-slot screen: cursor picks one of six slots laid out in two rows of three, and
     * subCursor walks listItems, which buildInventoryList fills beforehand. Fire on a list entry
     * swaps it with the slot's content.
     */
    public final void handleEquipKey(int eventId) {
        int viewport = 0, MovingFrame = 0;

        switch (eventId) {
            case -22:
            case -20:
                // The first fire only moves focus from the quick slots to the list, starting at
                // its first cell.
                if (focusArea == 0) {//选择快捷栏后进入道具列表
                    focusArea = 1;
                    subCursor = 0;
                    viewport = 1;
                    break;
                }

                MovingFrame = 1;
                // Ids 15-22 cannot go into member 0's slots, and ids 1-4 (the ids
                // buildInventoryList gives the four skills) cannot go into member 1's slots; a
                // refusal only sets the message text.
                if (listItems[subCursor] >= 15 && listItems[subCursor] <= 22) {
                    if (activeMember == 0) {
                        MovingFrame = 0;
                        eventText[0] = "只能申立装备!";
                    }
                } else {
                    if (listItems[subCursor] >= 1 && listItems[subCursor] <= 4 && activeMember == 1) {
                        MovingFrame = 0;
                        eventText[0] = "只能明花装备!";
                    }
                }

                if (MovingFrame == 1) {
                    int previous = listItems[subCursor];
                    // Swaps the two values, so whatever the slot held goes back into the list cell
                    // and an empty slot leaves 0 there.
                    listItems[subCursor] = gameData.members[activeMember].quickSlots[cursor];
                    gameData.members[activeMember].quickSlots[cursor] = previous;
                    focusArea = 0;

                    // Messages by outcome: something placed gets the set message, a slot emptied
                    // by putting 0 into it gets the cleared message, and nothing on either side
                    // gets a blank line.
                    if (previous > 0 && listItems[subCursor] > 0) {
                        eventText[0] = "已设置";
                    } else {
                        if (previous <= 0 && listItems[subCursor] <= 0) {
                            eventText[0] = " ";
                        } else {
                            if (previous > 0) {
                                eventText[0] = "已设置";
                            } else {
                                if (listItems[subCursor] > 0) {
                                    eventText[0] = "已清空";
                                }
                            }
                        }
                    }
                }
                break;

            case -6://DOWN
                viewport = 1;
                if (focusArea == 0) {//快捷栏选择
                    // Up and down move between the two rows of three and wrap, e.g. slot 1 goes to
                    // 4 and slot 4 back to 1.
                    if (cursor < 3) {
                        cursor += 3;
                    } else {
                        cursor -= 3;
                    }
                } else {//浏览BAG模式
                    if (subCursor < visibleSlots - 6) {
                        subCursor += 6;
                    } else {
                        if (listScroll * 6 + subCursor < listSize - 6) {
                            ++listScroll;
                        }
                    }

                }
                break;
            case -5://RIGHT
                viewport = 1;
                if (focusArea == 0) {//快捷栏选择
                    if (cursor < 5) {
                        ++cursor;
                    } else {
                        cursor = 0;
                    }
                } else {//浏览BAG模式
                    // As on the bag screen, moving right past the last visible cell scrolls one
                    // row and puts the cursor on the first cell of the bottom row.
                    if (subCursor < visibleSlots - 1) {
                        ++subCursor;
                    } else {
                        if (listScroll * 6 + subCursor < listSize - 6) {
                            ++listScroll;
                            subCursor = visibleSlots - 6;
                        }
                    }

                }
                break;

            case -2://LEFT
                viewport = 1;
                if (focusArea == 0) {//快捷栏选择
                    if (cursor > 0) {
                        --cursor;
                    } else {
                        cursor = 5;
                    }
                } else {//浏览BAG模式
                    if (subCursor > 0) {
                        --subCursor;
                    } else {
                        if (listScroll > 0) {
                            --listScroll;
                            subCursor = 5;
                        }
                    }
                }
                break;
            case -1://UP
                viewport = 1;
                if (focusArea == 0) {//快捷栏选择
                    if (cursor > 2) {
                        cursor -= 3;
                    } else {
                        cursor += 3;
                    }
                } else {//浏览BAG模式
                    if (subCursor > 5) {
                        subCursor -= 6;
                    } else {
                        if (listScroll > 0) {
                            --listScroll;
                        }
                    }
                }
                break;
        }

        if (viewport == 1) {
            itemInfo[3] = 0;
            if (focusArea == 0) {
                itemInfo[3] = gameData.members[activeMember].quickSlots[cursor];
            } else {
                // The shown entry uses the absolute list index, including the scrolled rows.
                itemInfo[3] = listItems[subCursor + listScroll * 6];
            }

            if (itemInfo[3] != 0) {
                // Variant 0 is passed because listItems and quick slots hold only ids; the text is
                // cleared when the slot or cell is empty.
                loadItem(itemInfo[3], 0);
                eventText[0] = itemName;
                itemValue = itemInfo[0];
                return;
            }
            eventText[0] = "";
        }
    }

    /**
     * Up and down cycle through six entries and clear the message. Fire, or number keys 1-6, runs
     * the entry at cursor; any other key returns without doing anything.
     */
    public final void handleMainMenuKey(int eventId) {
        switch (eventId) {
            case -22:
            case -20:
                break;
            case -6://DOWN
                if (cursor < 5) {
                    cursor++;
                } else {
                    cursor = 0;
                }
                eventText[0] = "";
                return;
            case -1://UP
                if (cursor > 0) {
                    cursor--;
                } else {
                    cursor = 5;
                }
                eventText[0] = "";
                return;
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                // number keys 1-6 pick a menu entry directly
                cursor = eventId - 49;
                break;
            default:
                return;
        }

        switch (cursor) {
            case 0:
                // The first message is replaced as soon as saveGame returns; the second stays
                // until tick + 8.
                eventText[0] = "正在保存.";
                saveGame();
                eventText[0] = "已经保存.";
                messageDeadline = tick + 8;
                break;
            case 1:
                // A new store is made only for this check and dropped afterwards; loading goes
                // ahead only when loadInitData returns data, by setting loadFlag and switching to
                // screen 0, state 1.
                saveStore = new SaveStore();
                if (saveStore.loadInitData() != null) {
                    eventText[0] = "正在下载游戏.";
                    loadFlag = 1;
                    screenId = 0;
                    gameState = 1;
                } else {
                    eventText[0] = "没有数据.";
                    messageDeadline = tick + 8;
                }
                saveStore = null;
                break;

            case 2:
                screenId = 49;
                infoPage = 0;
                infoScroll = 0;
                infoPageCount = 2;
                // Entry 2 opens screen 49 with two pages and cursor 2, loading the save slots for
                // it; entry 3 opens the same screen without any of that setup.
                loadSaveSlots();
                cursor = 2;
                subCursor = 0;
                break;

            case 3:
                screenId = 49;
                subCursor = 0;
                break;

            case 4:
                // Entry 4 resets the menu and opens the selection screen at step 4 with
                // newGameFlag set.
                resetMenu();
                screenId = 40;
                gameState = 6;
                initSelectScreen();
                selectStep = 4;
                newGameFlag = 1;
                selectTimer = 0;
                break;

            case 5:
                mainInstance.requestExit();
                break;
        }
    }

    /**
     * Fire, left, right and number keys 4-6 flip toggleState between 0 and 1. Each flip restarts
     * tick at 1 and toggleTimer at 0, so timing starts over from the change.
     */
    public final void handleToggleKey(int eventId) {
        switch (eventId) {
            case -22:
            case -20:
            case -5:
            case -2:
            case 52:
            case 53:
            case 54:
                if (toggleState == 0) {
                    toggleState = 1;
                } else {
                    toggleState = 0;
                }
                tick = 1;
                toggleTimer = 0;
                break;
        }
    }

    /**
     * cursor picks the options page: 2 is an info view paged by infoPage up to 2, and 3 is a
     * settings list where subCursor 0-2 picks speed, sound or the switch. Left and right change
     * the chosen value, and the back keys leave to screen 12.
     */
    public final void handleOptionsKey(int eventId) {
        int viewport = 0;
        switch (eventId) {
            case -22://fire
            case -20:
                if (cursor == 2 && infoPage < 2) {
                    ++infoPage;
                }
                break;

            case -21:
            case -8:
                if (cursor == 3) {
                    // The settings are saved only when leaving the settings page, as three bytes
                    // under "GerSangOpt" in the order sound, speed, extra.
                    byte ccdd[] = new byte[3];
                    ccdd[0] = soundLevel;
                    ccdd[1] = speedLevel;
                    ccdd[2] = optionExtra;
                    saveStore = new SaveStore();
                    saveStore.writeRecord("GerSangOpt", ccdd);
                    saveStore = null;
                }
                screenId = 12;
                break;

            case -6://DOWN
                if (cursor == 3) {
                    if (subCursor < 2) {
                        ++subCursor;
                    } else {
                        subCursor = 0;
                    }
                }
                break;
            case -5://right
                if (cursor == 2) {
                    if (infoPage < 2) {
                        ++infoPage;
                    }
                    break;
                }
                // Right lowers speedLevel and left raises it, both wrapping within 0-3.
                if (subCursor == 0) {
                    if (speedLevel > 0) {
                        --speedLevel;
                    } else {
                        speedLevel = 3;
                    }
                } else if (subCursor == 1) {
                    // soundLevel wraps within 0-5, and handleKey(1, false) runs after every
                    // change.
                    if (soundLevel < 5) {
                        ++soundLevel;
                    } else {
                        soundLevel = 0;
                    }
                    handleKey(1, false);
                } else {
                    // Left and right both flip the switch on row 2 through the viewport block
                    // below.
                    viewport = 1;
                }
                break;
            case -2://left
                if (cursor == 2) {
                    if (infoPage > 0) {
                        --infoPage;
                    }
                    break;
                }
                if (subCursor == 0) {
                    if (speedLevel < 3) {
                        ++speedLevel;
                    } else {
                        speedLevel = 0;
                    }
                } else if (subCursor == 1) {
                    if (soundLevel > 0) {
                        --soundLevel;
                    } else {
                        soundLevel = 5;
                    }
                    handleKey(1, false);
                } else {
                    viewport = 1;
                }
                break;
            case -1://UP
                if (cursor == 3) {
                    if (subCursor > 0) {
                        --subCursor;
                    } else {
                        subCursor = 2;
                    }
                }
                break;
        }

        if (viewport == 1) {
            switch (subCursor) {
                case 2:
                    if (optionSwitch == 0) {
                        optionSwitch = 1;
                    } else {
                        optionSwitch = 0;
                    }
                    break;
                case 4:
                    if (extraSwitch == 0) {
                        extraSwitch = 1;
                    } else {
                        extraSwitch = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Returns 1 when the player faces something to interact with, and sets interactionType to say
     * which kind. Below map 40, only map 3 has zones; from map 40 up, the tile in front of the
     * player is tested.
     */
    public final int checkPickup() {
        int MovingFrame = 0;
        if (mapId < 40) {
            int point[][];
            int x = 0,  y = 0;
            point = new int[4][6];

            // each row: x from, y from, x to, y to, facing, interaction type
            point[0][0] = 14;
            point[0][1] = 5;
            point[0][2] = 14;
            point[0][3] = 6;
            point[0][4] = 3;
            point[0][5] = 1;

            point[1][0] = 11;
            point[1][1] = 4;
            point[1][2] = 13;
            point[1][3] = 4;
            point[1][4] = 0;
            point[1][5] = 2;

            point[2][0] = 6;
            point[2][1] = 4;
            point[2][2] = 8;
            point[2][3] = 4;
            point[2][4] = 0;
            point[2][5] = 3;

            point[3][0] = 4;
            point[3][1] = 5;
            point[3][2] = 4;
            point[3][3] = 7;
            point[3][4] = 2;
            point[3][5] = 4;
            if (mapId == 3) {
                for (int i = 0; i < 4; ++i) {
                    x = point[i][0];
                    y = point[i][1];
                    if (x <= playerX && playerX <= point[i][2] && y <= playerY && playerY <= point[i][3] && point[i][4] == playerDir) {
                        MovingFrame = 1;

                        interactionType = (short) point[i][5];
                    }
                }
                // Maps below 40 other than map 3 return 0 without changing interactionType.
                return MovingFrame;
            }
        } else {
            // the tile in front of the player must be in the 30-39 range
            switch (playerDir) {
                // Facing 0 checks the tile above (y - 1), 2 the tile to the left and 3 the tile to
                // the right; any other facing never matches.
                case 0:
                    if (mapTiles[playerY - 1][playerX] >= 30 && mapTiles[playerY - 1][playerX] < 40) {
                        MovingFrame = 1;
                    }
                    break;
                case 2:
                    if (mapTiles[playerY][playerX - 1] >= 30 && mapTiles[playerY][playerX - 1] < 40) {
                        MovingFrame = 1;
                    }
                    break;
                case 3:
                    if (mapTiles[playerY][playerX + 1] >= 30 && mapTiles[playerY][playerX + 1] < 40) {
                        MovingFrame = 1;
                    }
                    break;
            }

            if (MovingFrame == 1) {
                // The kind is chosen by map; on maps 47 and 52 it depends on the story. A map not
                // listed still returns 1 but leaves interactionType as it was.
                switch (mapId) {
                    case 43:
                        interactionType = 6;
                        break;
                    case 47:
                    case 52:
                        if (storyStage < 21) {
                            interactionType = 7;
                        } else {
                            interactionType = 5;
                        }
                        break;
                    case 48:
                    case 53:
                        interactionType = 1;
                        break;
                    case 49:
                    case 54:
                        interactionType = 2;
                        break;
                    case 50:
                    case 55:
                        interactionType = 4;
                        break;
                    case 57:
                        interactionType = 3;
                        break;
                }
            }
        }
        return MovingFrame;
    }

    /**
     * Scans slots 0-72 in order and returns the first one whose id and variant both match, or -1
     * when none match.
     */
    public final int findItemIndex(int itemId, int variant) {
        int found = 0,  i = 0,  f = 0;
        while (found == 0 && i <= 72) {
            if (gameData.inventory[0][i] == itemId && gameData.inventory[2][i] == variant) {
                found = 1;
            } else {
                ++i;
            }
        }

        if (found == 1) {
            f = i;
        } else {
            f = -1;
        }
        return f;
    }

    /**
     * Fills listItems with candidate ids for the quick-slot screen, then sets listSize; listScroll
     * is reset, but subCursor is not.
     */
    public final void buildInventoryList() {
        int myItem = 0;
        for (int i = 0; i < 76; ++i) {
            listItems[i] = 0;
        }

        int count = 0;
        // slots 0-71 are bag entries, 72-75 are the four skills
        for (int i = 0; i < 76; ++i) {
            int assigned = 0;
            int slot = 0;
            int usable = 0;

            if (i < 72) {
                // Only bag ids 1-22 are offered; each bag slot adds its own entry, so two slots
                // with the same id give two cells.
                if (gameData.inventory[0][i] < 23 && gameData.inventory[0][i] != 0) {
                    usable = 1;
                    myItem = gameData.inventory[0][i];
                }
            } else if (gameData.skills[1][i - 72] != 0) {
                usable = 1;
                // An unlocked skill at index 72-75 gets the list id i - 71, which is 1-4.
                myItem = i - 71;
            }
            if (usable == 1) {
                // Entries already placed in one of the active member's six quick slots are left
                // out.
                for (; slot < 6 && assigned == 0; ++slot) {
                    if (gameData.members[activeMember].quickSlots[slot] == myItem) {
                        assigned = 1;
                    }
                }

                if (assigned == 0) {
                    listItems[count] = myItem;
                    ++count;
                }
            }
        }
        listScroll = 0;

        // listSize never drops below visibleSlots and is rounded up to whole rows, e.g. count 14
        // gives 14 % 6 = 2, so (14 / 6 + 1) * 6 = 18; count 5 with visibleSlots 12 gives 12.
        if (count < visibleSlots) {
            listSize = visibleSlots;
        } else {
            if (count % 6 > 0) {
                listSize = (count / 6 + 1) * 6;
            } else {
                listSize = count;
            }
        }
    }

    /**
     * Builds a fresh flag table marking every id held in bag slots 0-75, in either member's four
     * equipment slots or in either member's six quick slots. Five fixed ids are always marked, and
     * the sprite table is then loaded unless interactionType is 0 or 5.
     */
    public final void buildOwnedItems() {
        ownedItems = new int[100];
        for (int i = 0; i < ownedItems.length; ++i) {
            ownedItems[i] = 0;
        }

        for (int i = 0; i < 76; ++i) {
            if (gameData.inventory[0][i] != 0) {
                // The id is used directly as the index, so any stored id must be 0-99.
                ownedItems[gameData.inventory[0][i]] = 1;
            }
        }

        for (int i = 0; i < 4; ++i) {
            if (gameData.members[0].equipment[i][0] != 0) {
                ownedItems[gameData.members[0].equipment[i][0]] = 1;
            }
            if (gameData.members[1].equipment[i][0] != 0) {
                ownedItems[gameData.members[1].equipment[i][0]] = 1;
            }
        }

        for (int i = 0; i < 6; ++i) {
            if (gameData.members[0].quickSlots[i] != 0) {
                ownedItems[gameData.members[0].quickSlots[i]] = 1;
            }
            if (gameData.members[1].quickSlots[i] != 0) {
                ownedItems[gameData.members[1].quickSlots[i]] = 1;
            }
        }
        // These ids are marked whether or not they are held anywhere.
        ownedItems[32] = 1;
        ownedItems[33] = 1;
        ownedItems[34] = 1;
        ownedItems[51] = 1;
        ownedItems[59] = 1;

        if (interactionType != 0 && interactionType != 5) {
            loadSpriteTable();
        }
    }
}
