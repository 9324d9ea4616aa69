/*
 * Handles key input for the shop, the bag, a crafting workbench, a seven-entry menu and an
 * attribute screen, and writes every result into the public fields of this canvas. onActionKey
 * works a three-column grid with two panes: a shop list read through frameIndices and a bag read
 * through bagSlots into the gameData.histories rows. In mode 5 the same grid fills the equipSlots
 * workbench, and actionType2, craftStep and confirmStep then step it through checking and
 * confirmation. Each handler asks for a screen change by setting nextScreen and mode2 together,
 * and reports to the player through messages with countValue, clickCount and blinkPhase.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key handling here only changes fields and calls helpers such as loadItem, addItem, removeItem,
 * computeVisibleSlots, resetShop and saveGame, so the order of field writes within each branch is
 * what callers observe.
 */
public final class GameCanvas extends Canvas implements Runnable, GameTables {
    public boolean active;
    public byte[] rawData;
    public GameCore core;
    public static Graphics graphics;
    public Image image;
    public static int globalValue;
    /**
     * Set together with nextScreen to request a screen change: 7 when leaving the shop or
     * workbench, 8 when opening a menu entry or leaving the attribute screen, 5 when leaving the
     * menu.
     */
    public short mode2;
    public short scrollY;
    public byte subState;
    public int primaryValue;
    public int secondaryValue;
    public GameData gameData;
    public String[] texts;
    public String[] labels;
    public String message2;
    public byte[][] tables;
    public Image[] images;
    public int[] values;
    /**
     * Holds the level of the item in equipSlots[0], so that when another item replaces it, the old
     * one goes back to the bag at the same level.
     */
    public int barWidth;
    /**
     * Workbench slots, where 99 means empty; slot 0 takes the base item (ids 23 to 65) and slots 1
     * and 2 take materials (ids 73 to 76).
     */
    public int[] equipSlots;
    /**
     * 0 while items are being chosen or placed; 1 once a recipe has been accepted, which locks
     * grid navigation and turns the up and down keys into toggles of confirmStep.
     */
    public int actionType2;
    /**
     * Progress of an accepted craft: 0 waiting for confirmation, 1 after the connection step
     * starts, and 10 after a phase 0 or phase 1 recipe passes.
     */
    public int craftStep;
    public int countdown;
    public int animFrame;
    /**
     * In onActionKey this selects the pane, 0 for the shop and 2 for the bag; onMenuKey2 reuses it
     * as the highlighted menu entry, from 0 to 6.
     */
    public int menuIndex;
    public int subIndex;
    /**
     * Shop cursor within the visible rows; the shop cell is menuCursor + releasedKeys * 3.
     */
    public int menuCursor;
    /**
     * Toggled between 0 and 1 while actionType2 is nonzero; with 0 the confirm key proceeds and
     * with 1 it cancels.
     */
    public int confirmStep;
    public int bagCursorX;
    /**
     * Rows the bag view is scrolled down; the bag cell is bagCursorX + pageOffset * 3.
     */
    public int pageOffset;
    public int bagLimit;
    public int releasedKeys;
    public int itemCount;
    /**
     * Maps each bag grid cell to a column of gameData.histories, or holds 99 when the cell is
     * empty.
     */
    public int[] bagSlots;
    public int[] frameIndices;
    public String[] messages;
    /**
     * Reset to 0 at the start of onActionKey and set to 1 by every branch that writes a notice
     * into messages.
     */
    public int countValue;
    public int mode;
    /**
     * Scratch row shared with loadItem: index 3 holds the item id and index 4 its level, and after
     * loadItem runs this code reads index 2 as the price and index 0 as a bonus.
     */
    public int[] bonusTable;
    public String itemName;
    public String itemDesc;
    public int blinkPhase;
    public int clickCount;
    public int nextScreen;
    public int dialogTime;
    /**
     * Selects the workbench recipe rules: 0 and 1 are checked locally on key 42, while 2 goes
     * through a GameConnection.
     */
    public int phase;
    /**
     * Chooses which material slot, 1 or 2, the next material fills in phase 1; it flips after each
     * placement.
     */
    public int drawMode;
    public int animTimer2;
    public GameConnection connection;
    public byte eventId;
    public int money;
    public byte playerIndex;

    /**
     * Dispatches one key press for the shop, bag and workbench screens. Navigation keys set
     * bagChanged, and the block at the end then loads the item under the cursor and shows its name
     * and description. All other branches report through messages.
     */
    public final void onActionKey(int key) {
        boolean bagChanged = false;
        boolean addedItem = false;
        // Cleared first so that a notice shows only when a branch below sets it again.
        countValue = 0;
        switch (key) {
            case -22:
            case -20:
                // Outside the workbench, confirm buys in the shop pane or sells in the bag pane.
                if (mode != 5) {
                    if (menuIndex == 0) {
                        // Picks the shop cell under the cursor. For example, menuCursor 4 with
                        // releasedKeys 2 reads frameIndices[10], and an id of 0 does nothing.
                        bonusTable[3] = frameIndices[menuCursor + releasedKeys * 3];
                        if (bonusTable[3] > 0) {
                            // The item is loaded at level 1 before bonusTable[2] is compared with
                            // money as its price.
                            dialogTime = loadItem(bonusTable[3], 1);
                            if (money >= bonusTable[2]) {
                                blinkPhase = 0;
                                messages[0] = "\u5df2\u4e70\u5165";
                                messages[1] = "";
                                countValue = 1;
                                clickCount = 1;
                                money -= bonusTable[2];
                                // Ids 23 to 65 enter the bag at level 1 and all others at level 0.
                                // For example, id 30 enters at level 1 and id 10 at level 0.
                                addItem(bonusTable[3], bonusTable[3] >= 23 && bonusTable[3] <= 65 ? 1 : 0, 1);
                                computeVisibleSlots(1);
                            } else {
                                blinkPhase = 0;
                                clickCount = 1;
                                messages[0] = "\u91d1\u94b1\u4e0d\u8db3";
                                messages[1] = "";
                                countValue = 1;
                            }
                        }
                    } else if (menuIndex == 2) {
                        // 99 marks an empty bag slot
                        int slotIndex = bagSlots[bagCursorX + pageOffset * 3];
                        // The rows of histories are used as item id (row 0), count (row 1) and
                        // level (row 2), and an empty cell is treated as id 0.
                        int itemDef = slotIndex != 99 ? gameData.histories[0][slotIndex] : 0;
                        // Only ids 5 to 65 can be sold; any other positive id gets a refusal
                        // notice, and id 0 does nothing.
                        if (itemDef >= 5 && itemDef < 66) {
                            bonusTable[3] = gameData.histories[0][slotIndex];
                            bonusTable[4] = gameData.histories[2][slotIndex];
                            loadItem(bonusTable[3], bonusTable[4]);
                            // Equipment pays by level: level 0 pays a quarter, 1 a half, 2 the
                            // full price, and any other level adds nothing. Other items pay a
                            // fifth. At a price of 200 these give 50, 100, 200, or 40 for a
                            // non-equipment item.
                            if (bonusTable[3] >= 23 && bonusTable[3] <= 65) {
                                if (bonusTable[4] == 0) {
                                    money += bonusTable[2] >> 2;
                                } else if (bonusTable[4] == 1) {
                                    money += bonusTable[2] >> 1;
                                } else if (bonusTable[4] == 2) {
                                    money += bonusTable[2];
                                }
                            } else {
                                money += bonusTable[2] / 5;
                            }
                            // When the last unit is sold, the id is removed from the six equipped
                            // slots of both entries before the history column is zeroed, so no
                            // character stays equipped with an item that is gone. Otherwise only
                            // the count drops by one.
                            if (gameData.histories[1][slotIndex] <= 1) {
                                for (int slot = 0; slot < 6; slot++) {
                                    if (gameData.entries[0].equipped[slot] == gameData.histories[0][slotIndex]) {
                                        gameData.entries[0].equipped[slot] = 0;
                                    }
                                    if (gameData.entries[1].equipped[slot] == gameData.histories[0][slotIndex]) {
                                        gameData.entries[1].equipped[slot] = 0;
                                    }
                                }
                                gameData.histories[0][slotIndex] = 0;
                                gameData.histories[1][slotIndex] = 0;
                            } else {
                                gameData.histories[1][slotIndex]--;
                            }
                            messages[0] = "\u5df2\u5356\u51fa.";
                            messages[1] = "";
                            countValue = 1;
                            blinkPhase = 0;
                            clickCount = 1;
                            computeVisibleSlots(1);
                        } else if (itemDef > 0) {
                            messages[0] = "\u4efb\u52a1\u9053\u5177";
                            messages[1] = "\u4e0d\u80fd\u5356\u6389";
                            clickCount = 2;
                            blinkPhase = 0;
                            countValue = 1;
                        }
                    }
                } else if (actionType2 == 0) {
                    if (menuIndex == 2) {
                        // Unlike the sell branch, slotIndex here is the grid cell, and fromIndex
                        // is the histories column it maps to.
                        int slotIndex = bagCursorX + pageOffset * 3;
                        int fromIndex = bagSlots[slotIndex];
                        int itemDef = gameData.histories[0][fromIndex];
                        int craftLevel = gameData.histories[2][fromIndex];
                        if (itemDef >= 23 && itemDef < 66) {
                            boolean wearable = false;
                            // Phase 0 takes only base items of level 0 or 1.
                            if (phase == 0) {
                                if (craftLevel < 2) {
                                    wearable = true;
                                } else {
                                    messages[0] = "\u5353\u8d8a\u7269\u54c1\u4e0d\u80fd\u51b6\u70bc";
                                    messages[1] = "";
                                    countValue = 1;
                                }
                            } else if (phase == 1) {
                                // Phase 1 refuses ids 35 to 42, 60 to 65, and the single ids 32,
                                // 51 and 59.
                                if (itemDef >= 35 && itemDef <= 42) {
                                    wearable = false;
                                } else if (itemDef >= 60 && itemDef <= 65) {
                                    wearable = false;
                                } else {
                                    wearable = true;
                                }
                                switch (itemDef) {
                                    case 32:
                                    case 51:
                                    case 59:
                                        wearable = false;
                                        break;
                                    default:
                                        break;
                                }
                                if (wearable == false) {
                                    messages[0] = "\u4e0d\u662f\u5236\u9020\u54c1\u79cd";
                                    messages[1] = "";
                                    countValue = 1;
                                }
                            } else if (phase == 2) {
                                messages[0] = "\u4e0d\u662f\u6709\u5173\u54c1\u79cd";
                                messages[1] = "";
                                countValue = 1;
                            }
                            if (wearable == true) {
                                // The item already in slot 0 is returned to the bag with its saved
                                // level barWidth before the new one and its level replace it.
                                if (equipSlots[0] != 99) {
                                    addItem(equipSlots[0], barWidth, 1);
                                }
                                equipSlots[0] = itemDef;
                                barWidth = craftLevel;
                                removeItem(itemDef, craftLevel, 1);
                            }
                        } else if (itemDef >= 73 && itemDef <= 76) {
                            if (phase == 0) {
                                if (equipSlots[1] != 99) {
                                    addItem(equipSlots[1], 0, 1);
                                }
                                equipSlots[1] = itemDef;
                                removeItem(itemDef, 0, 1);
                            } else if (phase == 1) {
                                if (equipSlots[drawMode] != 99) {
                                    addItem(equipSlots[drawMode], 0, 1);
                                }
                                equipSlots[drawMode] = itemDef;
                                removeItem(itemDef, 0, 1);
                                // alternate between the two material slots
                                if (drawMode == 1) {
                                    drawMode = 2;
                                } else {
                                    drawMode = 1;
                                }
                            } else if (phase == 2) {
                                // Phase 2 puts material 73 in slot 0, 74 in slot 1 and 75 in slot
                                // 2, each only when that slot is empty; 76 is refused.
                                switch (itemDef) {
                                    case 73:
                                    case 74:
                                    case 75:
                                        addedItem = true;
                                        break;
                                    case 76:
                                        addedItem = false;
                                        messages[0] = "\u4e0d\u662f\u6709\u5173\u54c1\u79cd";
                                        messages[1] = "";
                                        countValue = 1;
                                        break;
                                    default:
                                        break;
                                }
                                if (addedItem == true && equipSlots[itemDef - 73] == 99) {
                                    equipSlots[itemDef - 73] = itemDef;
                                    removeItem(itemDef, craftLevel, 1);
                                }
                            }
                        } else {
                            messages[0] = "\u4e0d\u662f\u6709\u5173\u54c1\u79cd";
                            messages[1] = "";
                            countValue = 1;
                        }
                        computeVisibleSlots(1);
                    } else {
                        messages[0] = "\u53ef\u4ee5\u7a7f\u7684\u9664\u5916";
                        messages[1] = "";
                        countValue = 1;
                    }
                    clickCount = 1;
                    blinkPhase = 0;
                } else {
                    // Once a recipe is accepted, only phase 2 reacts to confirm. At craftStep 0 it
                    // either starts the connection step (confirmStep 0) or cancels and resets the
                    // workbench (confirmStep 1).
                    if (phase == 2 && craftStep == 0) {
                        if (confirmStep == 0) {
                            craftStep = 1;
                            connection.status = 0;
                        } else {
                            actionType2 = 0;
                            resetShop();
                        }
                    } else if (phase == 2 && craftStep == 1) {
                        // Status 3, or status 2 when message2 contains character code 88, resets
                        // the workbench. Either way the game is saved and the shop screen is left.
                        if (connection.status == 3 || connection.status == 2 && message2.indexOf(88) >= 0) {
                            resetShop();
                        }
                        saveGame();
                        nextScreen = 0;
                        mode2 = 7;
                    }
                }
                break;
            case -21:
            case -8:
                // Back leaves only while nothing is locked in; on the workbench the slots are
                // reset before leaving.
                if (actionType2 == 0) {
                    if (mode == 5) {
                        resetShop();
                    }
                    nextScreen = 0;
                    mode2 = 7;
                }
                break;
            case -6:
                if (actionType2 == 0) {
                    bagChanged = true;
                    if (menuIndex == 0) {
                        // Moves down one row while menuCursor is below itemCount; otherwise it
                        // scrolls the shop, as long as the cell index stays below 24.
                        if (menuCursor < itemCount - 3 + 3) {
                            menuCursor += 3;
                        } else if (releasedKeys * 3 + menuCursor < 24) {
                            releasedKeys++;
                        }
                    } else if (menuIndex == 2) {
                        if (bagCursorX < itemCount - 3 + 3) {
                            bagCursorX += 3;
                        } else if (pageOffset * 3 + bagCursorX < bagLimit - 3) {
                            pageOffset++;
                        }
                    }
                } else if (confirmStep == 0) {
                    confirmStep = 1;
                } else {
                    confirmStep = 0;
                }
                break;
            case -5:
                if (actionType2 == 0) {
                    bagChanged = true;
                    if (menuIndex == 0) {
                        // In the last column of the shop pane, moving right jumps to the first
                        // column of the same row in the bag. For example, menuCursor 5 gives
                        // bagCursorX 3.
                        if (menuCursor % 3 != 2) {
                            if (menuCursor < itemCount - 1 + 3) {
                                menuCursor++;
                            } else if (releasedKeys * 3 + menuCursor < 24) {
                                releasedKeys++;
                                // After a scroll the cursor is set to itemCount + 3, not one cell
                                // forward.
                                menuCursor = itemCount - 3 + 6;
                            }
                        } else {
                            menuIndex = 2;
                            bagCursorX = menuCursor - 2;
                        }
                    } else if (menuIndex == 2) {
                        if (bagCursorX < itemCount - 1 + 3) {
                            bagCursorX++;
                        } else if (pageOffset * 3 + bagCursorX < bagLimit - 3) {
                            pageOffset++;
                            bagCursorX = itemCount - 3 + 6;
                        }
                    }
                }
                break;
            case -2:
                if (actionType2 == 0) {
                    bagChanged = true;
                    if (menuIndex == 0) {
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else if (releasedKeys > 0) {
                            releasedKeys--;
                            menuCursor = 2;
                        }
                    } else if (menuIndex == 2) {
                        if (bagCursorX > 0) {
                            if (mode == 5) {
                                bagCursorX--;
                            } else if (bagCursorX % 3 == 0) {
                                menuIndex = 0;
                                menuCursor = bagCursorX + 2;
                            } else {
                                bagCursorX--;
                            }
                        } else if (mode == 5) {
                            if (pageOffset > 0) {
                                pageOffset--;
                                bagCursorX = 2;
                            }
                        } else {
                            menuIndex = 0;
                            menuCursor = bagCursorX + 2;
                        }
                    }
                }
                break;
            case -1:
                if (actionType2 == 0) {
                    bagChanged = true;
                    if (menuIndex == 0) {
                        // Moves up one row when not in the top row; otherwise it scrolls back
                        // while any row is scrolled.
                        if (menuCursor > 2) {
                            menuCursor -= 3;
                        } else if (releasedKeys > 0) {
                            releasedKeys--;
                        }
                    } else if (menuIndex == 2) {
                        if (bagCursorX > 2) {
                            bagCursorX -= 3;
                        } else if (pageOffset > 0) {
                            pageOffset--;
                        }
                    }
                } else if (confirmStep == 0) {
                    confirmStep = 1;
                } else {
                    confirmStep = 0;
                }
                break;
            case 48:
                if (actionType2 == 0) {
                    // Clears the workbench without leaving, but only before a recipe is accepted.
                    resetShop();
                    computeVisibleSlots(1);
                }
                break;
            case 49:
                // Shortcut for the phase 2 confirmation, the same as confirm with confirmStep 0.
                if (phase == 2 && craftStep == 0) {
                    craftStep = 1;
                    connection.status = 0;
                }
                break;
            case 50:
                // Shortcut for the phase 2 cancel, the same as confirm with confirmStep 1.
                if (phase == 2 && craftStep == 0) {
                    actionType2 = 0;
                    resetShop();
                }
                break;
            case 42:
                // Checks the workbench recipe. If it passes, actionType2 becomes 1. If the
                // materials are wrong, the workbench is reset with a notice. If slots are empty,
                // only a notice is shown.
                if (mode == 5 && actionType2 == 0) {
                    if (phase == 0) {
                        if (equipSlots[0] != 99 && equipSlots[1] != 99) {
                            boolean requirementsMet = false;
                            // Phase 0 pairs a base item range with one material: 23 to 42 with 73,
                            // 43 to 51 or 60 to 65 with 74, and 52 to 58 with 75.
                            if (equipSlots[0] >= 23 && equipSlots[0] <= 42) {
                                if (equipSlots[1] == 73) {
                                    requirementsMet = true;
                                }
                            } else if (equipSlots[0] >= 43 && equipSlots[0] <= 51 || equipSlots[0] >= 60 && equipSlots[0] <= 65) {
                                if (equipSlots[1] == 74) {
                                    requirementsMet = true;
                                }
                            } else if (equipSlots[0] >= 52 && equipSlots[0] <= 58) {
                                if (equipSlots[1] == 75) {
                                    requirementsMet = true;
                                }
                            }
                            // Ids 32, 51 and 59 override the range rule and pass only with 76. For
                            // example, 51 with 74 passes the range test but fails here.
                            switch (equipSlots[0]) {
                                case 32:
                                case 51:
                                case 59:
                                    if (equipSlots[1] == 76) {
                                        requirementsMet = true;
                                    } else {
                                        requirementsMet = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (requirementsMet == true) {
                                actionType2 = 1;
                            } else {
                                messages[0] = "\u6750\u6599\u9519\u8bef";
                                messages[1] = "";
                                countValue = 1;
                                resetShop();
                            }
                        } else {
                            messages[0] = "\u54c1\u79cd\u4e0d\u8db3";
                            messages[1] = "";
                            countValue = 1;
                        }
                    } else if (phase == 1) {
                        if (equipSlots[0] != 99 && equipSlots[1] != 99 && equipSlots[2] != 99) {
                            boolean requirementsMet = false;
                            if (equipSlots[0] >= 23 && equipSlots[0] <= 34) {
                                // Phase 1 needs two materials in either order: 23 to 34 take 73
                                // with 76 or 73 with 75, 43 to 50 take 74 with 76, and 52 to 58
                                // take 75 with 76.
                                if (equipSlots[1] == 76 && equipSlots[2] == 73 || equipSlots[1] == 73 && equipSlots[2] == 76 || equipSlots[1] == 73 && equipSlots[2] == 75 || equipSlots[1] == 75 && equipSlots[2] == 73) {
                                    requirementsMet = true;
                                }
                            } else if (equipSlots[0] >= 43 && equipSlots[0] <= 50) {
                                if (equipSlots[1] == 74 && equipSlots[2] == 76 || equipSlots[1] == 76 && equipSlots[2] == 74) {
                                    requirementsMet = true;
                                }
                            } else if (equipSlots[0] >= 52 && equipSlots[0] <= 58) {
                                if (equipSlots[1] == 75 && equipSlots[2] == 76 || equipSlots[1] == 76 && equipSlots[2] == 75) {
                                    requirementsMet = true;
                                }
                            }
                            // Ids 32, 51 and 59 never pass in phase 1, and 33 and 34 accept only
                            // 73 with 76, not 73 with 75.
                            switch (equipSlots[0]) {
                                case 32:
                                case 51:
                                case 59:
                                    requirementsMet = false;
                                    break;
                                case 33:
                                case 34:
                                    if (equipSlots[1] == 76 && equipSlots[2] == 73 || equipSlots[1] == 73 && equipSlots[2] == 76) {
                                        requirementsMet = true;
                                        break;
                                    } else {
                                        requirementsMet = false;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (requirementsMet == true) {
                                actionType2 = 1;
                            } else {
                                messages[0] = "\u6750\u6599\u9519\u8bef";
                                messages[1] = "";
                                countValue = 1;
                                resetShop();
                            }
                        } else {
                            messages[0] = "\u54c1\u79cd\u4e0d\u8db3";
                            messages[1] = "";
                            countValue = 1;
                        }
                    } else if (phase == 2) {
                        // Phase 2 does not check a recipe here. With all three slots filled it
                        // opens a GameConnection, and confirmStep starts at 1, so confirm cancels
                        // until it is toggled.
                        if (equipSlots[0] != 99 && equipSlots[1] != 99 && equipSlots[2] != 99) {
                            actionType2 = 1;
                            craftStep = 0;
                            confirmStep = 1;
                            connection = new GameConnection(this);
                        }
                    }
                    // Only the locally checked phases start the craft animation, by setting
                    // craftStep to 10 and clearing animTimer2.
                    if (phase != 2) {
                        if (actionType2 == 1) {
                            craftStep = 10;
                            animTimer2 = 0;
                        }
                        clickCount = 1;
                        blinkPhase = 0;
                    }
                }
                break;
            default:
                break;
        }
        // Navigation refresh: shop cells are shown at level 1, and bag cells at their stored
        // level. An empty bag cell leaves the id at 0, which shows the two-line prompt instead of
        // item text.
        if (bagChanged == true) {
            bonusTable[3] = 0;
            clickCount = 2;
            if (menuIndex == 0) {
                bonusTable[3] = frameIndices[menuCursor + releasedKeys * 3];
                bonusTable[4] = 1;
            } else {
                if (bagSlots[bagCursorX + pageOffset * 3] != 99) {
                    bonusTable[3] = gameData.histories[0][bagSlots[bagCursorX + pageOffset * 3]];
                    bonusTable[4] = gameData.histories[2][bagSlots[bagCursorX + pageOffset * 3]];
                }
            }
            if (bonusTable[3] != 0) {
                // loadItem fills itemName and itemDesc, which become the two message lines;
                // countdown restarts from animFrame.
                dialogTime = loadItem(bonusTable[3], bonusTable[4]);
                messages[0] = itemName;
                messages[1] = itemDesc;
                countdown = animFrame;
            } else {
                messages[0] = "\u8fd8\u6ca1\u9009";
                messages[1] = "\u62e9\u7269\u54c1.";
                countValue = 1;
                clickCount = 1;
            }
            blinkPhase = 0;
        }
    }

    /**
     * Handles the seven-entry menu. Number keys 49 to 55 select entries 0 to 6 and open them at
     * once. The up and down keys move the highlight with wraparound but do not open anything.
     * Confirm opens the highlighted entry, and back returns to mode2 5 with phase 1.
     */
    public final void onMenuKey2(int key) {
        switch (key) {
            case -22:
            case -20:
                break;
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                menuIndex = key - 49;
                break;
            case -21:
            case -8:
                nextScreen = 0;
                mode2 = 5;
                phase = 1;
                return;
            case -6:
                // Wraps from entry 6 to 0; the reverse key wraps from 0 to 6.
                if (menuIndex < 6) {
                    menuIndex++;
                    return;
                }
                menuIndex = 0;
                return;
            case -1:
                if (menuIndex > 0) {
                    menuIndex--;
                    return;
                }
                menuIndex = 6;
                return;
            default:
                return;
        }
        // Entry i opens screen i + 7. For example, entry 3 sets nextScreen 10.
        switch (menuIndex) {
            case 0:
                nextScreen = 7;
                break;
            case 1:
                nextScreen = 8;
                break;
            case 2:
                // Entry 2 opens only for playerIndex 0, and also sets phase to 0. For other
                // players nextScreen keeps its old value while mode2 still becomes 8.
                if (playerIndex == 0) {
                    phase = 0;
                    nextScreen = 9;
                }
                break;
            case 3:
                nextScreen = 10;
                break;
            case 4:
                nextScreen = 11;
                break;
            case 5:
                nextScreen = 12;
                break;
            case 6:
                nextScreen = 13;
                break;
            default:
                break;
        }
        mode2 = 8;
    }

    /**
     * Handles the attribute screen for the entry chosen by playerIndex. Entry 0 has rows 0 to 3,
     * others rows 0 to 2. Confirm spends one point on stats[subIndex] and recomputes the value
     * derived from that row.
     */
    public final void onAttributeKey(int key) {
        byte maxSubIndex = playerIndex == 0 ? (byte) 3 : (byte) 2;
        switch (key) {
            case -22:
            case -20:
                if (gameData.entries[playerIndex].points > 0) {
                    gameData.entries[playerIndex].points--;
                    gameData.entries[playerIndex].stats[subIndex]++;
                    if (subIndex == 0) {
                        // Row 0 updates two derived stats with integer division. For example, rank
                        // 10 and stats[0] 20 give stats[4] = 15 + 20 = 35 and stats[5] = 15 + 60 /
                        // 10 = 21.
                        gameData.entries[playerIndex].stats[4] = gameData.entries[playerIndex].rank * 3 / 2 + gameData.entries[playerIndex].stats[0];
                        gameData.entries[playerIndex].stats[5] = gameData.entries[playerIndex].rank * 3 / 2 + gameData.entries[playerIndex].stats[0] * 3 / 10;
                    } else if (subIndex == 2) {
                        // For example, rank 10 and stats[2] 5 give slots = 30 + 20 = 50.
                        gameData.entries[playerIndex].slots = gameData.entries[playerIndex].rank * 3 + gameData.entries[playerIndex].stats[2] * 4;
                    } else if (subIndex == 3) {
                        // The item in skills[3] supplies bonusTable[0] through loadItem; with no
                        // item the bonus is 0. Rank 5 contributes 5 * 3 / 2 = 7.
                        if (gameData.entries[playerIndex].skills[3][0] > 0) {
                            loadItem(gameData.entries[playerIndex].skills[3][0], gameData.entries[playerIndex].skills[3][1]);
                        } else {
                            bonusTable[0] = 0;
                        }
                        gameData.entries[playerIndex].table = gameData.entries[playerIndex].rank * 3 / 2 + gameData.entries[playerIndex].stats[3] * 4 + bonusTable[0];
                    }
                }
                // Set after every confirm, whether or not a point was spent; row 1 has no derived
                // value to recompute.
                menuCursor = 1;
                break;
            case -21:
            case -8:
                nextScreen = 6;
                mode2 = 8;
                return;
            case -6:
                // Moves to the next row, wrapping to 0 after maxSubIndex.
                if (subIndex < maxSubIndex) {
                    subIndex++;
                    return;
                }
                subIndex = 0;
                break;
            case -5:
            case -2:
                // These keys act only for eventId values 10 to 23, 27 to 31, or above 34, where
                // they set scrollY to 1 and return to row 0.
                if (eventId > 9 && eventId < 24 || eventId > 26 && eventId < 32 || eventId > 34) {
                    scrollY = 1;
                    subIndex = 0;
                }
                break;
            case -1:
                // Moves to the previous row, wrapping from row 0 to maxSubIndex.
                if (subIndex > 0) {
                    subIndex--;
                } else {
                    subIndex = maxSubIndex;
                }
                return;
            default:
                break;
        }
    }
}
