/*
 * Turns key presses and releases into changes of the shared game-state fields of this canvas.
 * keyPressed hands every key to handleMenuKey while eventFlag is set. Otherwise it acts only when
 * stage is 1 and dispatches on screenId. The field screen (0) handles walking, attacks, talking,
 * pickups and hotkey items itself, while screen 32 steps a scripted dialogue through a chain of
 * dialogFlag states. Most other screens pass the key to their own handler, and screen changes are
 * usually requested through nextScreen and mode2. keyReleased fires or cancels a skill charged by
 * a hotkey press, onMenuKey serves a cost-checked four-row list, and layoutSelection places a
 * cursor.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {

    public boolean paused;

    public byte[] data;

    public Loader loader;

    public static Graphics graphics;

    public Image backImage;

    public static int screenHeight;

    public static int screenWidth;

    /**
     * Set together with nextScreen when a key asks for a screen change: 3 when a menu is opened or
     * left to screen 6, 5 when returning to the field or to the scripted dialogue, 4 for screen
     * 48. The field screen ignores its menu shortcuts unless this is -1.
     */
    public short mode2;

    /**
     * Set to 1 by the '#' key on the field screen, and only outside attacks and for certain
     * actionType ranges.
     */
    public short scrollY;

    /**
     * Gate for keyPressed, which acts only while this is 1. Starting an attack, an item skill or a
     * dialogue close sets it to 0. A cancelled charge, or a type 2 skill firing, sets it to 1.
     */
    public byte stage;

    public int timer;

    public int timerLimit;

    public FrameData gameData;

    /**
     * Number of leading actors entries that are woken when walking starts while direction still
     * names an actor.
     */
    public byte enemyCount2;

    public String[] texts;

    public String[] names;

    public String title;

    public byte[][] mapTiles;

    public byte[][] mapData;

    public byte[] flags;

    public byte[][] animData;

    public short[] spriteX;

    public short[] spriteY;

    public Image[] sprites;

    public Image[] boardImages;

    public Image[] buttonIcons;

    public Image[] hudImages;

    public Image[] iconImages;

    public Image[] armImages;

    public Image[] effectImages;

    public Image[] faceImages;

    public int[] charSlotIndex;

    public int[] indexList;

    public int[] slotValues;

    /**
     * Indexed by direction minus one. An entry whose type is 1 opens the shop list instead of a
     * dialogue.
     */
    public MovingSprite[] actors;

    public byte[][] menuData;

    /**
     * Frame count used as a timestamp for charge start, notices, buffs and pickups.
     */
    public int frameCounter;

    /**
     * Compared with 18 on screen 3, where it decides whether the action key may close the pages
     * when actionType is 36 and moveMode is 2.
     */
    public static byte difficulty;

    /**
     * Reseeded from getTime() before each random skill pick for hero 0.
     */
    public Random random;

    /**
     * Rows are picked through counters[menuCursor]. Column 0 equal to 1 marks a row as selectable,
     * and column 1 is compared with money as its cost.
     */
    public int[][] gridCells;

    public int[] counters;

    public String message;

    public int animFrame;

    /**
     * Magic taken from the active hero when a charged skill of type 2 or 3 fires on key release.
     */
    public int skillCost;

    public int actionCount;

    public int skillId;

    public int actionIndex;

    /**
     * 1 while a hotkey skill is being charged. keyPressed sets it once checkLevelUp allows the
     * skill, and keyReleased clears it whether the skill fires or not.
     */
    public int attackFlag;

    /**
     * Number of frames a charge must exceed before releasing the key fires the skill.
     */
    public int barRadius;

    public int attackActive;

    /**
     * Frame at which the current charge started, used with barRadius on release.
     */
    public int barStartFrame;

    public int menuIndex;

    public int menuCursor;

    /**
     * Screen 3 reacts to keys only while this is non-zero, and closing its pages sets it back to
     * 0.
     */
    public int moveMode;

    public int mode;

    public String itemName;

    public int nextScreen;

    /**
     * Pickups addressed by choiceIndex. Entries below 5 give one of their item. Later entries give
     * amount of their item, or money for item 100, and also clear their counters2 cell.
     */
    public Trap[] traps;

    public int choiceIndex;

    public int choiceCount;

    public int choiceTime;

    /**
     * Rows are area numbers minus one and columns are choiceIndex minus 5; a taken pickup from
     * index 5 up gets its cell set to 0.
     */
    public short[][] counters2;

    /**
     * Set by every direction key; cleared on key release only when baseFlag is 1.
     */
    public boolean autoMove;

    /**
     * On screen 32, true routes keys to the scripted dialogue and false routes them to the
     * onMenuKey list.
     */
    public boolean busy;

    /**
     * Becomes true when the scripted dialogue reaches its last page, except in state 6. While
     * true, the number keys make choices and a back key from a menu may resume the chain.
     */
    public boolean confirmOpen;

    public int screenId;

    public int menuIndexA;

    public int[] cursorPos2;

    /**
     * Direction index 0 to 3 asked for by the last direction key: code -1 gives 0 and -4 gives 3.
     */
    public int bestLevel;

    /**
     * Set to 1 when onMenuKey accepts an affordable row.
     */
    public int bestCount;

    /**
     * Slot 5 receives the refusal text from onMenuKey. The whole array is dropped when screens 1
     * or 4 close.
     */
    public String[] dialogLines;

    public int bonusActive;

    /**
     * 0 when a menu was opened through screen 6 and 1 when opened by a direct shortcut. It decides
     * where a back key returns.
     */
    public int phase;

    public int drawMode;

    public int effectLimit;

    /**
     * effectLevel records the frame a refusal notice starts and effectLimit picks the notice: 2
     * when checkLevelUp refuses a skill, 1 when the '7' skill lacks energy.
     */
    public int effectLevel;

    public Image logoImage;

    public Image[] mainImages;

    public int cursorX;

    public int cursorY;

    /**
     * Compared with the requested direction so that a second press toward it can stop walking.
     */
    public int facing;

    /**
     * Reset to -1 on every field key press and set to facing when dialogue state 3 ends.
     */
    public int cameraX2;

    public int cellWidth;

    public int mode4;

    /**
     * Must be 0 for menu shortcuts and attacks to start; set to 1 when an attack begins.
     */
    public int actionType3;

    /**
     * Must be 0 for menu shortcuts and attacks; an attack sets it to 3, 4, 5 or 6.
     */
    public int attackLevel;

    /**
     * Attack charges for hero 1, spent one per attack.
     */
    public int resistCount;

    /**
     * Picks the random skill range for hero 0's attacks: 0, 1 or 2.
     */
    public int counter;

    public int bonus;

    public int buffTime;

    /**
     * Attacks, skill items and the pickup sound happen only in chapters 1 and 3.
     */
    public int chapter;

    /**
     * State of the scripted dialogue on screen 32. 1 is the opening, 2 and 8 are asking, 3 is the
     * short branch, 4 to 6 send the player through menus, and 7 means finished.
     */
    public int dialogFlag;

    /**
     * One-based index into actors of the actor being talked to. It is rewritten to choose another
     * dialogue block and reset to 0 once walking starts.
     */
    public byte direction;

    public short levelId;

    /**
     * Index into the area table built for pickups.
     */
    public short areaIndex;

    public boolean moving;

    public byte actionType;

    public byte messageCount;

    /**
     * Number of pages in the current dialogue; every call that loads one asks readTexts for twice
     * this many entries.
     */
    public byte optionCount;

    /**
     * Page currently shown, from 0 to optionCount - 1.
     */
    public byte dialogIndex;

    /**
     * Counts pages advanced on screen 3, including pages skipped with '#', plus one on close.
     */
    public byte blendMode;

    public int money;

    public int bossStage;

    /**
     * Active hero, 0 or 1 in the code here; it selects the hero entry whose hotkeys, energy and
     * skill are used.
     */
    public byte playerIndex;

    /**
     * 1 makes walking hold-to-move, since key release clears autoMove. 0 instead lets a second
     * press in the facing direction stop walking.
     */
    public byte baseFlag;

    /**
     * While true, every key press goes to handleMenuKey and nothing else in keyPressed runs.
     */
    public boolean eventFlag;

    private int seedBase;

    /**
     * Synchronized with keyReleased so the two never change the shared state at the same time. The
     * dispatch depends on screenId being set before the key arrives.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (eventFlag) {
            handleMenuKey(keyCode);
        } else {

            // Keys arriving while an action or dialogue close is still pending (stage not 1) are
            // dropped.
            if (stage != 1) {
                return;
            }

            // handled marks screens whose back key (-8 or -21) gets the shared return handling
            // after the switch.
            boolean handled = false;

            // fromSlot is 1 when itemId came from a hotkey slot and 0 for the fixed '7' skill or
            // when no item was chosen.
            int fromSlot = 0;

            int itemId = 0;

            switch (screenId) {
                case -2:
                    setState(keyCode);
                    break;
                case 0:
                    // The field screen clears cameraX2 on every key before deciding anything else.
                    cameraX2 = -1;

                    // map the soft keys onto the direction codes
                    switch (keyCode) {
                        case -6:
                            keyCode = -2;
                            break;
                        case -5:
                            keyCode = -4;
                            break;
                        case -2:
                            keyCode = -3;
                            break;
                        case -1:
                            keyCode = -1;
                            break;
                        default:
                            break;
                    }

                    // After the remapping, codes -1 to -4 are directions. Pressing the direction
                    // already faced while walking stops, but only when baseFlag is 0; any other
                    // direction press starts walking toward bestLevel.
                    if (keyCode >= -4 && keyCode <= -1) {
                        if (baseFlag == 0 && moving && facing == (-keyCode) - 1) {
                            moving = false;
                        } else {
                            moving = true;
                            autoMove = true;
                            bestLevel = (-keyCode) - 1;
                        }
                    }

                    // Runs on the remapped code, so a soft key turned into a direction above never
                    // reaches these cases.
                    switch (keyCode) {
                        case -22:
                        case -21:
                        case -8:
                        case 42:
                        case 48:
                        case 56:
                        case 57:
                            // Menu shortcuts are ignored while another screen change is still
                            // pending.
                            if (mode2 != -1) {
                                return;
                            }
                            // No menu opens during an attack. When one does, -21 and -8 open
                            // screen 6 with phase 0, and the other keys go straight to their
                            // screens with phase 1.
                            if (attackLevel == 0 && actionType3 == 0) {
                                boolean opened = true;

                                switch (keyCode) {
                                    case -22:
                                        nextScreen = 12;
                                        handled = true;
                                        phase = 1;
                                        menuIndex = 0x5;
                                        break;
                                    case -21:
                                    case -8:
                                        nextScreen = 6;
                                        phase = 0;
                                        menuIndex = 0x0;
                                        mode = 0;
                                        break;
                                    case 42:
                                        nextScreen = 13;
                                        handled = true;
                                        phase = 1;
                                        menuIndex = 0x6;
                                        break;
                                    case 48:
                                        nextScreen = 8;
                                        menuIndex = 0x1;
                                        handled = true;
                                        phase = 1;
                                        break;
                                    case 56:
                                        nextScreen = 11;
                                        handled = true;
                                        phase = 1;
                                        menuIndex = 0x4;
                                        break;
                                    case 57:
                                        nextScreen = 10;
                                        handled = true;
                                        phase = 1;
                                        menuIndex = 0x3;
                                        break;
                                    default:
                                        opened = false;
                                        break;
                                }

                                if (opened) {
                                    mode2 = 3;
                                }
                                // resetMenu runs for every shortcut that passes the attack checks.
                                resetMenu();
                            }
                            break;
                        case -20:
                            // One map spot, level 12 at cell 20,37 with actionType 5, makes the
                            // action key start a level change instead of the usual checks.
                            if (actionType == 5 && levelId == 12 && cursorX == 20 && cursorY == 37) {
                                prepareLevel();
                            } else {

                                // When checkPickup returns 0, the result of checkMove for the
                                // faced cell picks the action. Any other result falls through to
                                // the mode checks further down.
                                if (checkPickup() == 0) {

                                    switch (checkMove(facing, cellWidth)) {

                                        // Results 0 to 2 stop walking and may start an attack.
                                        // That needs no attack running, chapter 1 or 3, and the
                                        // hero's equip[0][0] set.
                                        case 0:
                                        case 1:
                                        case 2:
                                            moving = false;

                                            if (actionType3 == 0 && (chapter == 1 || chapter == 3)
                                                    && gameData.heroes[playerIndex].equip[0][0] != 0) {
                                                if (playerIndex == 0) {
                                                    // Hero 0 gets a random skill. Counter 0 gives
                                                    // skillIndex 0 to 2 with attackLevel 4, 1 gives 3 to
                                                    // 8 with level 5, and 2 gives 9 with level 6.
                                                    // Math.abs keeps the remainder positive, so
                                                    // nextInt() % 6 = -4 gives 4, plus 3 makes 7. Any
                                                    // other counter leaves skillIndex and attackLevel
                                                    // unchanged but still marks the attack started.
                                                    random.setSeed(getTime());

                                                    if (counter == 0) {
                                                        gameData.heroes[playerIndex].skillIndex = Math.abs(random.nextInt() % 3);
                                                        attackLevel = 4;
                                                    } else if (counter == 1) {
                                                        gameData.heroes[playerIndex].skillIndex = Math.abs(random.nextInt() % 6) + 3;
                                                        attackLevel = 5;
                                                    } else if (counter == 2) {
                                                        gameData.heroes[playerIndex].skillIndex = 9;
                                                        attackLevel = 6;
                                                    }

                                                    mode4 = 0;
                                                    actionType3 = 1;

                                                    stage = 0;

                                                    playSound(2, false);
                                                } else {

                                                    // Hero 1 attacks only while resistCount is above
                                                    // zero and bonusActive is 0, spending one charge at
                                                    // attackLevel 3.
                                                    if (resistCount > 0 && bonusActive == 0) {
                                                        actionType3 = 1;

                                                        stage = 0;

                                                        attackLevel = 3;

                                                        resistCount--;

                                                        playSound(3, false);
                                                    }
                                                }
                                            }
                                            break;

                                        case 3:
                                            // special marks the one talk, actor 12 on level 3,
                                            // that runs the scripted chain on screen 32 instead of
                                            // an ordinary dialogue.
                                            int special = 0;

                                            if (levelId == 3 && direction == 12) {
                                                special = 1;
                                            }

                                            System.out.println("stageNum" + levelId + "qqq=" + special + ":" + actionType + ":" + direction);

                                            // Actor 1 starts a level change for a few actionType
                                            // values when their condition holds: 7 needs bossStage
                                            // 10 or more, 8 needs hero 0's equip[1][0], 9 needs
                                            // hero 0 at level 7, 13 needs bossStage 1 on level 46,
                                            // and 16 or 18 need level 31.
                                            if (special == 0) {
                                                if ((actionType == 7) && direction == 1 && bossStage >= 10) {
                                                    prepareLevel();
                                                } else if ((actionType == 8) && direction == 1 && gameData.heroes[0].equip[1][0] != 0) {
                                                    prepareLevel();
                                                } else if ((actionType == 9) && direction == 1 && gameData.heroes[0].level >= 7) {
                                                    prepareLevel();
                                                } else if ((actionType == 13) && direction == 1 && bossStage == 1 && levelId == 46) {
                                                    prepareLevel();
                                                } else if (((actionType == 16) || (actionType == 18)) && direction == 1 && levelId == 31) {
                                                    prepareLevel();
                                                } else {

                                                    // An actor of type 1 opens the shop on screen 32.
                                                    // busy is false so that onMenuKey takes the keys
                                                    // there.
                                                    if (actors[direction - 1].type == 1) {
                                                        initShop();
                                                        busy = false;

                                                        screenId = 32;
                                                    } else {

                                                        // For the listed actionType and level pairs, the
                                                        // dialogue block is swapped by rewriting direction.
                                                        // For example, level 12 with actionType 22 sends
                                                        // actor 1 to block 20 and actor 2 to block 21.
                                                        if (actionType == 22 && direction == 1 && levelId == 12) {
                                                            direction = 20;
                                                        } else if (actionType == 22 && direction == 2 && levelId == 12) {
                                                            direction = 21;
                                                        } else if (actionType == 4 && levelId == 41) {
                                                            direction = 1;
                                                        } else if (actionType == 15 && levelId == 41) {
                                                            direction = 2;
                                                        } else if (actionType == 7 && levelId == 46) {
                                                            direction = 1;
                                                        } else if (actionType == 8 && levelId == 46) {
                                                            direction = 2;
                                                        } else if (actionType == 9 && levelId == 46) {
                                                            direction = 3;
                                                        } else if (actionType >= 10 && actionType <= 13 && levelId == 46) {
                                                            direction = 4;
                                                        } else if (actionType == 14 && levelId == 46) {
                                                            direction = 5;
                                                        } else if ((actionType == 16) && levelId == 44) {
                                                            direction = 1;
                                                        } else if (levelId == 31 && direction == 1 && actionType > 18) {
                                                            direction = 19;
                                                        } else if (levelId == 18 && direction == 1 && actionType == 26) {
                                                            direction = 16;
                                                        } else if (levelId == 18 && direction == 2 && actionType == 26) {
                                                            direction = 17;
                                                        }

                                                        dialogIndex = 0;
                                                        optionCount = 2;
                                                        // Each dialogue block starts (direction - 1) * 4
                                                        // into set 0 and is read as two pages of two
                                                        // entries, so actor 3 starts at 12 - 4 = 8.
                                                        gameData.texts = readTexts((direction - 1) * 4, 4, 0);

                                                        System.out.println("\u5bf9\u8bdd" + gameData.texts[0]);

                                                        moving = false;
                                                        busy = true;

                                                        // Screen 4 turns the pages with the action key and
                                                        // returns to the field after the last one.
                                                        screenId = 4;
                                                    }
                                                }
                                            } else if (special == 1 && dialogFlag != 7) {
                                                dialogIndex = 0;
                                                optionCount = (byte) (11);

                                                // The scripted blocks in set 1 lie end to end: 11
                                                // pages (22 entries) from 0, then 4 pages at 22, 16
                                                // at 30, 2 at 62, 13 at 66, 7 at 92 (0x5c) and 20 at
                                                // 106 (0x6a).
                                                gameData.texts = readTexts(0, optionCount * 2, 1);
                                                busy = true;
                                                dialogFlag = 1;

                                                screenId = 32;
                                            }
                                            break;

                                        case 4:
                                            // area number for each map index, 0 where the map has no area
                                            short[] vecdata = new short[41];

                                            vecdata[0] = 1;
                                            vecdata[1] = 2;
                                            vecdata[2] = 3;
                                            vecdata[4] = 4;
                                            vecdata[5] = 5;
                                            vecdata[6] = 6;
                                            vecdata[7] = 7;
                                            vecdata[8] = 8;
                                            vecdata[9] = 9;
                                            vecdata[11] = 10;
                                            vecdata[12] = 11;
                                            vecdata[13] = 12;
                                            vecdata[14] = 13;
                                            vecdata[15] = 14;
                                            vecdata[16] = 15;
                                            vecdata[17] = 16;
                                            vecdata[18] = 17;
                                            vecdata[19] = 18;
                                            vecdata[21] = 19;
                                            vecdata[23] = 20;
                                            vecdata[24] = 21;
                                            vecdata[25] = 22;
                                            vecdata[26] = 23;
                                            vecdata[27] = 24;
                                            vecdata[28] = 25;
                                            vecdata[29] = 26;
                                            vecdata[30] = 27;
                                            vecdata[31] = 28;
                                            vecdata[32] = 29;
                                            vecdata[33] = 30;
                                            vecdata[34] = 31;
                                            vecdata[35] = 32;
                                            vecdata[37] = 33;
                                            vecdata[38] = 34;
                                            vecdata[40] = 35;

                                            // The pickup time is recorded in choiceCount, with
                                            // choiceTime set to 1.
                                            choiceTime = 1;
                                            choiceCount = frameCounter;
                                            // The first five pickups give one of their item. Later
                                            // pickups give amount of their item or, for item id
                                            // 100, money.
                                            if (choiceIndex < 5) {
                                                loadItem(traps[choiceIndex].itemId, 0);
                                                addItem(traps[choiceIndex].itemId, 0, 1);
                                                traps[choiceIndex].state = 0;
                                            } else {
                                                if (traps[choiceIndex].itemId != 100) {
                                                    loadItem(traps[choiceIndex].itemId, 0);
                                                    addItem(traps[choiceIndex].itemId, 0, traps[choiceIndex].amount);

                                                } else {
                                                    // For item id 100 the gain is 100 times amount, so
                                                    // amount 3 adds 300, and itemName shows the same 300
                                                    // followed by a fixed text.
                                                    money = money + (traps[choiceIndex].itemId * traps[choiceIndex].amount);
                                                    itemName = "" + (traps[choiceIndex].amount * 100) + "\u91d1\u5e01";

                                                }
                                                traps[choiceIndex].state = 0;
                                                // The row is the area number less one and the column
                                                // is choiceIndex - 5. For example, areaIndex 4 maps
                                                // to area 4, so row 3 is used.
                                                counters2[vecdata[areaIndex] - 1][choiceIndex - 5] = 0;

                                            }
                                            moving = false;
                                            if (chapter == 1 || chapter == 3) {
                                                playSound(16, false);
                                            }
                                            // The notice shows itemName, which for money pickups
                                            // is the text built above.
                                            message = itemName;

                                            break;
                                    }
                                } else if (mode == 6) {
                                    // In mode 6, actionType 21 and up, or 20 without item 68, show
                                    // a dialogue on screen 4. Block 1 is used for 21 and up and
                                    // block 0 otherwise.
                                    if (actionType >= 21 || (actionType == 20 && countItem(68) == 0)) {
                                        int textIndex = 0;

                                        if (actionType >= 21) {
                                            textIndex = 1;
                                        }

                                        dialogIndex = 0;
                                        optionCount = 2;
                                        gameData.texts = readTexts(textIndex * 4, 4, 0);
                                        moving = false;
                                        busy = true;

                                        screenId = 4;
                                    }
                                    // Below 21, actionType 19, or 20 with item 68 held, changes
                                    // level, and mode returns to 0 either way.
                                    if (actionType < 21) {
                                        if ((actionType == 19) || ((actionType == 20) && (countItem(68) > 0))) {
                                            prepareLevel();
                                        }
                                        mode = 0;
                                    }
                                } else if (mode == 7) {
                                    nextScreen = 14;
                                    menuIndex = 0x0;
                                    menuCursor = 0x3;
                                    moving = false;
                                } else if (actionType >= 21 || mode != 5) {
                                    nextScreen = 14;
                                    menuIndex = 0x0;
                                    menuCursor = 0x0;
                                    moving = false;
                                }
                            }
                            break;
                        case 35:
                            // '#' sets scrollY only outside attacks and for actionType 10 to 23,
                            // 27 to 31, or 35 and up.
                            if (attackLevel == 0 && actionType3 == 0 && (actionType > 9 && actionType < 24 || actionType > 26 && actionType < 32 || actionType > 34)) {
                                scrollY = 1;
                            }
                            break;
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                            // Keys '1' to '6' (codes 49 to 54) read the active hero's hotkey slots
                            // 0 to 5.
                            itemId = gameData.heroes[playerIndex].hotkeys[keyCode - 49];

                            fromSlot = 1;

                            moving = false;
                            break;
                        case 55:
                            // '7' uses the fixed item 7, handled below as an energy skill, and
                            // only when equip[0][0] is set.
                            if (gameData.heroes[playerIndex].equip[0][0] != 0) {
                                itemId = 7;
                                fromSlot = 0;
                                moving = false;
                            }
                            break;
                        default:
                            break;
                    }

                    if (fromSlot == 1) {
                        // Items 5 to 22 are consumed from stock. At the index findItemIndex
                        // returns, items[0] holds the id and items[1] the count.
                        if (itemId >= 5 && itemId <= 22) {
                            int itemIndex = findItemIndex(itemId, 0);
                            if (gameData.items[1][itemIndex] > 0) {
                                boolean usable = false;

                                // Items 15 to 19 are skills as well as stock, so they need the
                                // weapon slot and chapter 1 or 3.
                                if (itemId >= 15 && itemId <= 19) {
                                    if (gameData.heroes[playerIndex].equip[0][0] != 0 && (chapter == 1 || chapter == 3)) {
                                        usable = true;
                                    }
                                } else {
                                    usable = true;
                                }

                                if (usable) {
                                    setupForm(itemId);

                                    gameData.items[1][itemIndex]--;

                                    // Using one of these starts its skill at once: attackActive
                                    // and actionIndex are cleared and skillId takes the item id.
                                    if (itemId >= 15 && itemId <= 19) {
                                        attackActive = 0;

                                        stage = 0;

                                        actionIndex = 0;

                                        skillId = itemId;
                                        actionCount = 1;
                                    }
                                }
                            }
                            // When the count reaches 0, the id is dropped from stock and from both
                            // heroes' hotkey slots. keyCode is reused as the loop counter, so the
                            // pressed key is lost from here on.
                            if (gameData.items[1][itemIndex] == 0) {
                                for (keyCode = 0; keyCode < 6; keyCode++) {
                                    if (gameData.heroes[0].hotkeys[keyCode] == gameData.items[0][itemIndex]) {
                                        gameData.heroes[0].hotkeys[keyCode] = 0;
                                    }
                                    if (gameData.heroes[1].hotkeys[keyCode] == gameData.items[0][itemIndex]) {
                                        gameData.heroes[1].hotkeys[keyCode] = 0;
                                    }
                                }
                                gameData.items[0][itemIndex] = 0;
                            }

                            // Items 5 to 14 play sound 18 whether or not the press consumed one.
                            if (itemId >= 5 && itemId <= 14 && (chapter == 1 || chapter == 3)) {
                                playSound(18, false);
                            }

                        } else if (itemId > 0 && itemId < 5 && (chapter == 1 || chapter == 3) && gameData.heroes[playerIndex].equip[0][0] != 0) {
                            // Items 1 to 4 are charged skills. If checkLevelUp returns 1 and no
                            // charge is running, the press records barStartFrame and keyReleased
                            // decides later. A 0 result starts notice 2 instead.
                            int levelUp = checkLevelUp(itemId);

                            if (levelUp == 1 && attackFlag == 0) {
                                barStartFrame = frameCounter;
                                attackFlag = 1;
                                stage = 0;
                                skillId = itemId;
                                playSound(5, true);
                            } else if (levelUp == 0) {
                                effectLevel = frameCounter;
                                effectLimit = 2;
                            }
                        }
                    } else if (itemId == 7) {
                        // The '7' skill costs a fifth of maxEnergy and needs more energy than
                        // that. With maxEnergy 50 the cost is 10, so energy 10 is refused and 11
                        // allowed. A maxEnergy below 5 gives cost 0 and is refused with notice 1.
                        if (gameData.heroes[playerIndex].maxEnergy / 5 > 0 && gameData.heroes[playerIndex].maxEnergy / 5 < gameData.heroes[playerIndex].energy) {
                            if (gameData.heroes[playerIndex].equip[0][0] != 0 && (chapter == 1 || chapter == 3)) {

                                // Hero 1 also marks an attack as running with attackLevel 3.
                                if (playerIndex == 1) {
                                    attackLevel = 3;
                                    actionType3 = 1;
                                }
                                attackActive = 0;
                                actionCount = 1;

                                stage = 0;

                                actionIndex = 0;

                                skillId = itemId;
                                gameData.heroes[playerIndex].energy -= gameData.heroes[playerIndex].maxEnergy / 5;
                            }
                        } else {
                            effectLevel = frameCounter;
                            effectLimit = 1;
                        }
                    }

                    // Walking off while direction still names an actor wakes the first enemyCount2
                    // actors and forgets that actor.
                    if (moving && direction > 0) {
                        for (int i = 0; i < enemyCount2; i++) {
                            actors[i].awake = true;
                        }

                        direction = 0;
                    }
                    break;
                case 1:
                case 4:
                    // The action keys turn pages. After the last page the screen returns to the
                    // field and dialogLines is dropped.
                    switch (keyCode) {
                        case -22:
                        case -20:
                            if (dialogIndex < optionCount - 1) {
                                dialogIndex++;
                                break;
                            }
                            screenId = 0;
                            dialogLines = null;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // Screen 3 acts only while moveMode is non-zero.
                    if (moveMode != 0) {
                        boolean drawFlag2 = false;

                        if (keyCode == -20) {

                            // With actionType 36 and moveMode 2, the action key never turns pages
                            // and closes them only when difficulty is 18.
                            if ((actionType == 36 && moveMode == 2)) {
                                if (difficulty == 18) {
                                    drawFlag2 = true;
                                }
                            } else if (dialogIndex < optionCount - 1) {
                                dialogIndex++;
                                blendMode++;
                            } else {
                                drawFlag2 = true;
                            }
                        } else if (keyCode == 35) {
                            // '#' jumps to the last page and counts the skipped pages. For
                            // optionCount 5 at dialogIndex 1 that adds 3, and closing adds one
                            // more.
                            blendMode += optionCount - 1 - dialogIndex;
                            dialogIndex = (byte) (optionCount - 1);
                            drawFlag2 = true;
                        }

                        // Closing counts a message, clears moveMode and sets stage to 0, so keys
                        // wait until stage returns to 1.
                        if (drawFlag2) {
                            messageCount++;
                            blendMode++;
                            moveMode = 0;
                            stage = 0;
                        }
                    }
                    break;
                case 6:
                    // Screens whose case sets handled also get the shared back-key handling after
                    // this switch.
                    onMenuKey2(keyCode);
                    handled = true;
                    break;
                case 7:
                    onAttributeKey(keyCode);
                    break;
                case 8:
                    handleItemKey(keyCode);
                    handled = true;
                    break;
                case 9:
                    handleHeroKey(keyCode);
                    break;
                case 10:
                    handled = true;
                    break;
                case 11:
                    handleEquipKey(keyCode);
                    handled = true;
                    break;
                case 12:
                    handleMainMenuKey(keyCode);
                    handled = true;
                    break;
                case 13:
                    handleToggleKey(keyCode);
                    handled = true;
                    break;
                case 14:
                    handleKey4(keyCode);
                    break;
                case 27:
                    handleSoftKey(keyCode);
                    break;
                case 28:
                case 29:
                    handleNumericKey(keyCode);
                    break;
                case 31:
                    nextScreen = 0;
                    break;
                case 32:
                    if (busy) {
                        switch (keyCode) {
                            case -22:
                            case -20:
                                // Reaching the last page opens the number-key choice in every
                                // state except 6.
                                if (dialogIndex < optionCount - 1) {
                                    dialogIndex++;

                                    if (busy && dialogIndex == optionCount - 1) {
                                        if (dialogFlag == 6) {
                                            confirmOpen = false;
                                        } else {
                                            confirmOpen = true;
                                        }
                                    }
                                } else {
                                    // State 3 ends on its last page: the player receives item 23
                                    // and returns to the field, and the chain is finished.
                                    if (dialogFlag == 3) {
                                        cameraX2 = facing;
                                        moving = false;
                                        confirmOpen = false;
                                        screenId = 0;

                                        addItem(23, 1, 1);

                                        dialogFlag = 7;

                                        menuData = null;
                                    }

                                    // With the choice open, state 4 sends the player to screen 11
                                    // (menu 4) and state 5 to screen 8 (menu 1), each moving to
                                    // the next state. The dialogue resumes when a back key leaves
                                    // that menu.
                                    if (confirmOpen) {
                                        if (dialogFlag == 4) {
                                            nextScreen = 11;
                                            mode2 = 3;
                                            phase = 1;
                                            menuIndex = 4;
                                            dialogFlag = 5;
                                        } else if (dialogFlag == 5) {
                                            nextScreen = 8;
                                            mode2 = 3;
                                            phase = 1;
                                            menuIndex = 1;
                                            dialogFlag = 6;
                                        }
                                        buildInventoryList();
                                    } else if (dialogFlag == 6) {
                                        money += 500;
                                        screenId = 0;
                                        dialogFlag = 7;
                                        menuData = null;
                                    }
                                }
                                break;
                            case -21:
                            case -8:
                                if (!busy) {
                                    screenId = 0;
                                }
                                break;
                            // '1' in state 1 gives three of item 5 plus item 23 and plays the
                            // 16-page block. In states 2 or 8 it plays the 13-page block that
                            // leads to state 4.
                            case 49:
                                if (confirmOpen) {
                                    if (dialogFlag == 1) {
                                        addItem(5, 0, 3);
                                        addItem(23, 1, 1);
                                        optionCount = 16;
                                        gameData.texts = readTexts(30, optionCount * 2, 1);
                                        dialogFlag = 2;
                                        dialogIndex = 0;
                                        confirmOpen = false;
                                    } else if (dialogFlag == 2 || dialogFlag == 8) {
                                        optionCount = 13;
                                        gameData.texts = readTexts(66, optionCount * 2, 1);
                                        dialogFlag = 4;
                                        dialogIndex = 0;
                                        confirmOpen = false;
                                    }
                                }
                                break;
                            case 50:
                                // '2' in state 1 takes the short branch to state 3. In states 2 or
                                // 8 it plays a two-page block and sets state 8, which asks the
                                // same question again.
                                if (confirmOpen) {
                                    if (dialogFlag == 1) {
                                        System.out.println("select:1");
                                        dialogIndex = 0;
                                        optionCount = 4;
                                        gameData.texts = readTexts(22, optionCount * 2, 1);
                                        System.out.println("select:setcon");
                                        confirmOpen = false;
                                        dialogFlag = 3;
                                    } else if (dialogFlag == 2 || dialogFlag == 8) {
                                        System.out.println("select:O");
                                        dialogIndex = 0;
                                        optionCount = 2;
                                        gameData.texts = readTexts(62, optionCount * 2, 1);
                                        confirmOpen = false;
                                        dialogFlag = 8;
                                    }
                                }
                                break;
                            case 51:
                                // '3' repeats what '2' does in states 2 and 8.
                                if (confirmOpen && (dialogFlag == 2 || dialogFlag == 8)) {
                                    dialogIndex = 0;
                                    optionCount = 2;
                                    gameData.texts = readTexts(62, optionCount * 2, 1);
                                    confirmOpen = false;
                                    dialogFlag = 8;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Without a scripted dialogue, screen 32 is the shop list.
                        onMenuKey(keyCode);
                    }
                    break;
                case 33:
                    menuIndex = 5;
                    break;
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 47:
                    handleKey2(keyCode);
                    break;
                case 48:
                    onActionKey(keyCode);
                    break;
                case 49:
                    handleStatusKey(keyCode);
                    break;
                case 50:
                    handleKey(keyCode);
                    break;
                case 51:
                    // Any key on screen 51 requests screen 48.
                    nextScreen = 48;
                    mode2 = 4;
                    break;
                case 52:
                    handleKey3(keyCode);
                    break;
                case 100:
                    handleOptionKey(keyCode);
                    break;
                case 101:
                    handleLevelKey(keyCode);
                    break;
                case 102:
                    handleExtraKey(keyCode);
                    break;
                default:
                    break;
            }

            // A back key on a handled screen returns to screen 6 when the menu came from there
            // (phase 0), and to the field when it was opened directly.
            if (handled && (keyCode == -8 || keyCode == -21)) {
                if (phase == 0) {
                    nextScreen = 6;
                    mode2 = 3;
                } else {

                    // While the scripted chain waits, the back key resumes it only if its
                    // condition is met: state 5 needs any hotkey set for hero 0, and state 6 needs
                    // hero 0's equip[0][0]. Otherwise nothing happens and the menu stays.
                    if (confirmOpen) {
                        boolean hasEquip = false;

                        if (dialogFlag == 5) {
                            for (int i = 0; i < 6; i++) {
                                if (gameData.heroes[0].hotkeys[i] != 0) {
                                    hasEquip = true;
                                }
                            }

                            if (hasEquip) {
                                dialogIndex = 0;
                                optionCount = 7;

                                gameData.texts = readTexts(0x5c, optionCount * 2, 1);
                                confirmOpen = false;

                                nextScreen = 32;
                                mode2 = 5;
                            }

                        } else if (dialogFlag == 6) {
                            if (gameData.heroes[0].equip[0][0] != 0) {
                                hasEquip = true;
                            }

                            if (hasEquip) {
                                dialogIndex = 0;
                                optionCount = 20;

                                gameData.texts = readTexts(0x6a, optionCount * 2, 1);
                                confirmOpen = false;

                                nextScreen = 32;
                                mode2 = 5;
                            }
                        }
                    } else {
                        nextScreen = 0;
                        mode2 = 5;
                    }
                }
            }
        }
    }

    /**
     * Synchronized with keyPressed. Only the field screen and screens 7 and 9 react to releases.
     */
    public final synchronized void keyReleased(int keyCode) {
        switch (screenId) {
            case 0:
                // With baseFlag 1, walking lasts only while a key is held.
                if (baseFlag == 1) {
                    autoMove = false;
                }

                // A charge started in keyPressed is resolved on any key release on the field, but
                // only while no skill is running, in chapter 1 or 3.
                if (actionCount == 0 && attackActive == 0 && attackFlag == 1 && (chapter == 1 || chapter == 3)) {
                    int itemType;

                    // Keys other than '1' to '6' resolve as type 6, which never fires and only
                    // cancels the charge.
                    if (keyCode >= 49 && keyCode <= 54) {
                        itemType = gameData.heroes[playerIndex].hotkeys[keyCode - 49];
                    } else {
                        itemType = 6;
                    }

                    if (itemType > 0 && itemType < 5 && attackFlag == 1) {

                        int elapsed;
                        if ((elapsed = frameCounter - barStartFrame) < 0) {
                            elapsed = 10000 - elapsed;
                        }

                        // the skill fires only once the charge bar has been held long enough
                        if (elapsed > barRadius) {
                            // Types 1 and 4 fire by setting attackActive. Types 2 and 3 call their
                            // draw step and take skillCost magic; 2 also starts a buff timed from
                            // buffTime.
                            switch (itemType) {
                                case 1:
                                    attackActive = 1;
                                    break;
                                case 2:
                                    drawItemMenu();
                                    bonus = 1;
                                    stage = 1;
                                    buffTime = frameCounter;
                                    gameData.heroes[playerIndex].magic -= skillCost;
                                    break;
                                case 3:
                                    drawCursor();
                                    actionCount = 1;
                                    gameData.heroes[playerIndex].magic -= skillCost;
                                    break;
                                case 4:
                                    attackActive = 1;
                                    break;
                                default:
                                    break;
                            }

                            // After firing, stage goes back to 0 except for type 2, and the charge
                            // ends.
                            actionIndex = 0;
                            if (itemType != 2) {
                                stage = 0;
                            }
                            skillId = itemType;
                            attackFlag = 0;

                            resetMenu();
                            return;
                        }
                    }

                    // A release that did not fire cancels the charge. stage returns to 1 so keys
                    // are accepted again, and skillId records the type, 6 for other keys.
                    actionIndex = 0;
                    stage = 1;
                    skillId = itemType;
                    attackFlag = 0;
                    resetMenu();
                    return;
                }
                break;
            case 7:
            case 9:
                if (keyCode == '\224') {
                    menuCursor = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * menuCursor picks one of four rows, each naming a gridCells entry through counters.
     */
    public final void onMenuKey(int keyCode) {
        switch (keyCode) {
            case -22:
            case -20:
                // If counters[2] is 5 and gridCells[5] is {1, 300}, the row is accepted when money
                // is 300 or more. Acceptance only sets bestCount, and money is not changed here. A
                // shortfall, or column 0 not equal to 1, puts a fixed text in dialogLines[5].
                if (gridCells[counters[menuCursor]][0] == 1) {
                    if (money >= gridCells[counters[menuCursor]][1]) {
                        bestCount = 1;
                        return;
                    }
                    dialogLines[5] = "\u94b1\u4e0d\u591f!";
                    return;
                }
                dialogLines[5] = "\u6ca1\u6cd5\u53bb.";
                return;
            case -21:
            case -8:
                screenId = 0;
                break;
            case -6:
                // -6 and -1 cycle the cursor through rows 0 to 3 with wrap-around: -6 moves from 3
                // to 0 and -1 from 0 to 3.
                if (menuCursor < 3) {
                    menuCursor++;
                    return;
                }
                menuCursor = 0;
                return;
            case -1:
                if (menuCursor > 0) {
                    menuCursor--;
                    return;
                }
                menuCursor = 3;
                return;
            default:
                break;
        }
    }

    /**
     * Only menuIndexA 3 gets a cursor layout. Any other value sets drawMode to 0 and leaves
     * cursorPos2 and logoImage as they were.
     */
    public final void layoutSelection() {
        if (menuIndexA == 3) {
            drawMode = 4;
            cursorPos2[0] = screenWidth - 44;
            // The row height is 23 from a base 123 above the bottom, so row 3 sits at screenHeight
            // - 54. A 208-pixel screen puts it at 154, and x is 44 from the right edge.
            cursorPos2[1] = screenHeight - 123 + menuIndexA * 23;
            cursorPos2[2] = menuIndexA;

            logoImage = mainImages[1];
            return;
        }
        drawMode = 0;
    }
}
