/*
 * Runs the game's scripted cutscenes on an MIDP Canvas. Each call to updateScene performs one step
 * of the script chosen by eventId. A step checks the player's and sprites' pixel and tile
 * positions, gives movement and facing orders, and changes items, flags and actor fields. Each
 * script is a small state machine keyed on eventStep. A step either waits, advances eventStep
 * itself, or raises showText; the shared tail then opens a dialog block and adds one to eventStep.
 * When a script raises endCode 1, the tail clears per-event state and moves eventId to the next
 * script, so scripts run in numeric order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All cutscene state lives in public fields. updateScene reads and changes them in place, and
 * other code can read or write them directly at any time.
 */
public final class GameCanvas
    extends Canvas
    implements Runnable, GameTables {
    public boolean active;

    public static Graphics graphics;

    public short mode;

    /**
     * Set to 1 by updateScene when an event ends while modeChangePending is true. This method
     * never writes any other value to it.
     */
    public short modeRequest;

    /**
     * updateScene sets this to 1 whenever a dialog block opens or an event finishes. It never
     * clears it.
     */
    public byte repaintState;

    /**
     * Horizontal view offset in pixels. Events 24 and 30 move it by hand while cameraFollow is
     * false. For example, event 24 adds 8 four times, a 32-pixel pan.
     */
    public int cameraX;

    /**
     * Vertical view offset in pixels. Event 35 subtracts it from actors[0].y to get that actor's
     * height on screen.
     */
    public int cameraY;

    /**
     * Shared game record that scripts edit. eventFlags[0][n] and eventFlags[1][n] are always set
     * together when a script completes. entries hold item slots and tables. dialogLines receives
     * each text block loaded through readTexts.
     */
    public FrameData gameData;

    /**
     * Number of entries in actors that the loops visit. Events 12, 17 and 29 address
     * actors[actorCount - 1], so those events need actorCount of at least 1.
     */
    public byte actorCount;

    /**
     * How many extraSprites entries are in use. Event 21 sets the state of each one to 4, and
     * event 28 sets this count to 0.
     */
    public byte extraSpriteCount;

    public Image[] images;

    public MovingSprite[] extraSprites;

    /**
     * Scripted figures that the events address by index 0 to 4, so some events need five entries.
     * Event 12 replaces this array with a new two-element one. After that, its later steps touch
     * only sprites[0] and sprites[1].
     */
    public MovingSprite[] sprites;

    /**
     * Set to null whenever an event finishes.
     */
    public byte[][] sceneData;

    public int[] tableValues;

    /**
     * Copied into the last actor's target field when event 17 finishes.
     */
    public int storedTarget;

    public int cycleCount;

    /**
     * Countdown that drops by one per updateScene call. Event 15 uses it for a 20-call blink.
     * Events 19 and 20 use it for a wait of 0 or 20 calls.
     */
    public int timer;

    /**
     * Set to 1 whenever a dialog block opens and to 2 at the start of the fades in events 17, 24
     * and 36. Event 17 sets it to 0 when its reverse count ends.
     */
    public int fadeMode;

    /**
     * Reset to 0 when an event finishes.
     */
    public int sceneTicks;

    /**
     * Set by events 23, 25 and 32 as they end. The end-of-event tail turns it into modeRequest = 1
     * and clears it in the same step, so each pending change produces a single request.
     */
    public boolean modeChangePending;

    /**
     * Stage number written by a script: 7 in event 3, 10 in event 25 and 9 in event 31.
     */
    public int nextStage;

    /**
     * Turned off while events 24 and 30 move cameraX by hand. Turned back on when those camera
     * moves end: event 24 at step 3, event 30 at step 16.
     */
    public boolean cameraFollow;

    /**
     * Player x in pixels. playerX % 16 == 8 is the test for standing on the centre of a tile
     * column. For column 6 that is x = 6 * 16 + 8 = 104.
     */
    public int playerX;

    /**
     * Player y in pixels. playerY % 16 == 0 marks the player aligned on a row. Placed actors use y
     * = (tileY + 1) * 16, so row 5 aligns at y 96.
     */
    public int playerY;

    /**
     * Tile column and row of the player. Scripts compare them with fixed or relative tiles to
     * decide when a step has reached its target.
     */
    public int playerTileX;

    public int playerTileY;

    /**
     * Pose the scripts force during scenes. Events 14 and 21 use 3, event 32 uses 1, and event 14
     * sets 0 again afterwards.
     */
    public int playerPose;

    /**
     * Copied from playerPose at the end of every updateScene call, so it holds the pose left by
     * the most recent step.
     */
    public int lastPlayerPose;

    /**
     * Event 3 switches it between 16 for its long walks and 8 when a walk ends.
     */
    public int playerSpeed;

    /**
     * Cleared by the tail whenever a dialog opens, and by many steps directly. Within updateScene
     * only event 3 step 7 sets it back to true.
     */
    public boolean controlEnabled;

    /**
     * Selects the script in updateScene. The tail increments it after endCode 1, so scripts 0 to
     * 36 run in order. Any value above 36 reaches the default branch and does nothing.
     */
    public byte eventId;

    /**
     * Step within the current script. The case lists usually skip the value right after a showText
     * step, because the tail has already added one. At those values updateScene falls into the
     * default branch and leaves eventStep unchanged.
     */
    public byte eventStep;

    /**
     * Usually the size of the next dialog block, which the tail passes on as rangeEnd * 2. Events
     * 17 and 24 reuse it as a fade limit or a pan counter.
     */
    public byte rangeEnd;

    /**
     * Fade counter. Events 17 and 24 count it up from 0 to rangeEnd - 1, and event 17 then counts
     * it down from 4. The tail resets it to 0 whenever a dialog opens.
     */
    public byte position;

    /**
     * Start of the dialog block, read by the tail as rangeStart * 2. Within updateScene only event
     * 36 assigns it, to 12.
     */
    public byte rangeStart;

    /**
     * Reset to 0 by event 6 step 0 and whenever an event finishes.
     */
    public int eventTimer;

    /**
     * Actor records that scripts drive by writing tile, pixel, state, direction, behavior and hp
     * directly. Event 35 indexes up to 13, so it needs at least 14 entries.
     */
    public Actor[] actors;

    /**
     * Advances the scripted event selected by eventId by one step.
     * Positions are in pixels; tiles are 16 pixels wide.
     */
    public final void updateScene() {
        // 1 ends the current event
        int endCode = 0;
        // 1 starts the next block of dialog lines
        int showText = 0;
        // Each case is one script, and inside it eventStep picks the step. A step whose condition
        // fails changes nothing, so updateScene must be called again and again until the position
        // checks pass. Many steps issue an order without touching eventStep themselves.
        switch (eventId) {
            // Walks the player down to row 11 and right to column 9, then opens 23 lines. Next it
            // steers sprites[0] through a chain of row and column targets until it stands on
            // column 0.
            case 0:
                switch (eventStep) {
                    case 0:
                        // Step 0 only issues this order and does not change eventStep. updateScene
                        // keeps repeating it until eventStep reads 1.
                        setDirection(1, true, 1);
                        break;

                    case 1:
                        // Requiring playerY % 16 == 0 makes the turn happen exactly on row 11, not
                        // while the player is still moving through it.
                        if (playerTileY == 11 && playerY % 16 == 0) {
                            setDirection(3, true, 1);
                        }
                        break;

                    case 2:
                        if (playerTileX == 9) {
                            setDirection(3, false, 0);
                            // Control is taken here as well as in the tail. The tail then moves
                            // eventStep from 2 to 3, which has no case, so nothing runs until it
                            // reaches 4.
                            controlEnabled = false;
                            rangeEnd = 23;
                            showText = 1;
                        }
                        break;

                    case 4:
                        // Gives sprites[0] order 0 until it reaches row 4, then switches to order
                        // 2 and moves on. Steps 5 to 7 repeat this pattern for column 4, row 2 and
                        // column 0.
                        if (sprites[0].tileY != 4) {
                            setEvent(0, 0, true);
                        } else {
                            setEvent(0, 2, true);
                            ++eventStep;
                        }
                        break;

                    case 5:
                        if (sprites[0].tileX == 4 && sprites[0].x % 16 == 0) {
                            setEvent(0, 0, true);
                            ++eventStep;
                        }
                        break;

                    case 6:
                        if (sprites[0].tileY == 2) {
                            setEvent(0, 2, true);
                            ++eventStep;
                        }
                        break;

                    case 7:
                        if (sprites[0].tileX == 0 && sprites[0].x % 16 == 0) {
                            // Marks sprites[0] inactive once it reaches column 0 aligned, then
                            // opens the 5 closing lines. The tail moves to 8, and step 9 ends the
                            // event.
                            sprites[0].active = false;
                            rangeEnd = 5;
                            showText = 1;
                        }
                        break;

                    case 9:
                        // Raises endCode 1, so the tail moves eventId on to 1.
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                switch (eventStep) {
                    case 0:
                        // Three-way choice on each call. If the player is not aligned on a row, it
                        // keeps moving until it is. If it stands centred on column 35 (x % 16 ==
                        // 8), it turns with direction 1 and sprites[0] is started. Otherwise it
                        // gets direction 3.
                        if (playerY % 16 != 0) {
                            setDirection(1, true, 0);
                        } else if (playerTileX == 35 && playerX % 16 == 8) {
                            setDirection(1, true, 1);
                            setEvent(0, 0, true);
                        } else {
                            setDirection(3, true, 0);
                        }
                        break;

                    case 1:
                        // At row 29 aligned, sprites[0] is marked inactive before the 10 lines
                        // open. The tail moves to 2, which has no case.
                        if (playerTileY == 29 && playerY % 16 == 0) {
                            sprites[0].active = false;
                            setDirection(1, false, 0);
                            rangeEnd = 10;
                            showText = 1;
                        }
                        break;

                    case 3:
                        // Row 36 or beyond (tileY > 35) counts as done: item 66 is added with
                        // addItem(66, 0, 1) and the event ends. Until then sprites[0] keeps
                        // getting order 1.
                        if (sprites[0].tileY > 35) {
                            addItem(66, 0, 1);
                            endCode = 1;
                        } else {
                            setEvent(0, 1, true);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                // Events 2, 4, 14, 21, 33 and 34 open with the same approach. The player uses
                // direction 0 until row 10, then direction 2 until centred on column 8, then
                // direction 0 until row 8.
                switch (eventStep) {
                    case 0:
                        if (playerTileY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 1:
                        if (playerTileX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                        }
                        break;

                    case 2:
                        if (playerTileY == 8) {
                            setDirection(0, false, 0);
                            // Item 66, added in event 1, is taken back with removeItem(66, 0, 1)
                            // before the 27 lines open.
                            removeItem(66, 0, 1);
                            rangeEnd = 27;
                            showText = 1;
                        }
                        break;

                    case 4:
                        // Step 4 gives sprites[0] its order and moves to 5 in the same call, so
                        // the order is issued only once.
                        setEvent(0, 3, true);
                        ++eventStep;
                        break;

                    case 5:
                        if (sprites[0].tileX == 11 && playerX % 16 == 8) {
                            setEvent(0, 1, true);
                            ++eventStep;
                        }
                        break;

                    case 6:
                        // tileY > 14 ends the event as soon as sprites[0] passes row 14. Alignment
                        // is not checked here.
                        if (sprites[0].tileY > 14) {
                            endCode = 1;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                // Walks the player to row 34 and starts sprites[0]. Then it repeats short trips
                // between rows 15 and 22. Each leg ends in a dialog, and sprites[1] or sprites[2]
                // are turned between blocks.
                switch (eventStep) {
                    case 0:
                        if (playerTileX == 21 && playerX % 16 == 0) {
                            setDirection(1, true, 1);
                        } else {
                            setDirection(3, true, 0);
                        }
                        break;

                    case 1:
                        if (playerTileY != 34) {
                            // The long downward walk runs at speed 16. At row 34 the speed drops
                            // back to 8, the player turns with direction 0 and sprites[0] gets
                            // order 0.
                            setDirection(1, true, 0);
                            playerSpeed = 16;
                        } else {
                            setDirection(0, true, 1);
                            playerSpeed = 8;
                            setEvent(0, 0, true);
                        }
                        break;

                    case 2:
                        if (playerTileY == 29) {
                            setEvent(0, 2, true);
                            ++eventStep;
                        }
                        break;

                    case 3:
                        if (sprites[0].tileX == 18) {
                            // At column 18, sprites[0] gets order 3 with false, and the player
                            // walks with direction 0 at speed 16 toward row 15.
                            setEvent(0, 3, false);
                            setDirection(0, true, 1);
                            playerSpeed = 16;
                        }
                        break;

                    case 4:
                        if (playerTileY == 15) {
                            setDirection(0, false, 0);
                            rangeEnd = 3;
                            showText = 1;
                        }
                        break;

                    case 6:
                    // Shared step for the downward legs that follow dialogs. Each one leads to a
                    // step that waits for a row. For example, step 6 leads to step 7, which waits
                    // for row 26; step 14 leads to step 15, which waits for row 20.
                    case 14:
                    case 20:
                    case 26:
                    case 32:
                        setDirection(1, true, 1);
                        playerSpeed = 16;
                        break;

                    case 7:
                        if (playerTileY == 26) {
                            // Control goes back to the player here and sprites[0] gets order 3.
                            // Step 8 waits until the sprite stands on column 20 with x a multiple
                            // of 16, then walks the player on at speed 8.
                            controlEnabled = true;
                            setEvent(0, 3, true);
                            ++eventStep;
                        }
                        break;

                    case 8:
                        if (sprites[0].tileX == 20 && sprites[0].x % 16 == 0) {
                            setEvent(0, 0, true);
                            setDirection(0, true, 1);
                            playerSpeed = 8;
                        }
                        break;

                    case 9:
                        if (playerTileY == 20) {
                            // At row 20, control is taken and sprites[0] is marked inactive before
                            // 6 lines.
                            controlEnabled = false;
                            sprites[0].active = false;
                            rangeEnd = 6;
                            showText = 1;
                        }
                        break;

                    case 11:
                    // Shared step for the upward legs after steps 10, 16, 22 and 28. The next
                    // steps wait for rows 15, 19, 19 and 15.
                    case 17:
                    case 23:
                    case 29:
                        setDirection(0, true, 1);
                        playerSpeed = 16;
                        break;

                    case 12:
                        if (playerTileY == 15) {
                            setDirection(0, false, 0);
                            rangeEnd = 2;
                            showText = 1;
                        }
                        break;

                    case 15:
                        if (playerTileY == 20) {
                            // In steps 15, 18, 21 and 24, the facing of sprites[1] alternates
                            // between 0 and 2 before each block. Steps 27 and 30 do the same for
                            // sprites[2].
                            sprites[1].facing = 0;
                            rangeEnd = 6;
                            showText = 1;
                        }
                        break;

                    case 18:
                        if (playerTileY == 19) {
                            sprites[1].facing = 2;
                            rangeEnd = 10;
                            showText = 1;
                        }
                        break;

                    case 21:
                        if (playerTileY == 20) {
                            sprites[1].facing = 0;
                            rangeEnd = 2;
                            showText = 1;
                        }
                        break;

                    case 24:
                        if (playerTileY == 19) {
                            sprites[1].facing = 2;
                            rangeEnd = 4;
                            showText = 1;
                        }
                        break;

                    case 27:
                        if (playerTileY == 22) {
                            sprites[2].facing = 0;
                            rangeEnd = 5;
                            showText = 1;
                        }
                        break;

                    case 30:
                        if (playerTileY == 15) {
                            sprites[2].facing = 2;
                            rangeEnd = 3;
                            showText = 1;
                        }
                        break;

                    case 33:
                        if (playerTileY == 20) {
                            rangeEnd = 1;
                            showText = 1;
                        }
                        break;

                    case 35:
                        // Step 35 restores speed 8 and gives sprites[0] order 1. It does not
                        // advance eventStep, so it repeats until eventStep changes.
                        setDirection(1, true, 1);
                        playerSpeed = 8;
                        setEvent(0, 1, true);
                        break;

                    case 36:
                        if (playerTileY == 35) {
                            // endCode 2 is not 1, so the tail's end-of-event block does not run on
                            // this call. Only nextStage becomes 7, and control stays off.
                            nextStage = 7;
                            endCode = 2;
                            controlEnabled = false;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                switch (eventStep) {
                    case 0:
                        if (playerTileY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 1:
                        if (playerTileX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                        }
                        break;

                    case 2:
                        if (playerTileY == 8) {
                            // Same approach as event 2, but here item 66 is added instead of
                            // removed and 35 lines open. Step 4 then ends the event.
                            controlEnabled = false;
                            addItem(66, 0, 1);
                            rangeEnd = 35;
                            showText = 1;
                        }
                        break;

                    case 4:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                switch (eventStep) {
                    case 0:
                        // Step 0 only gives the player an order. Step 1 gives two sprite orders
                        // and opens 2 lines in the same call.
                        setDirection(2, false, 1);
                        break;

                    case 1:
                        setEvent(0, 3, false);
                        setEvent(1, 2, false);
                        rangeEnd = 2;
                        showText = 1;
                        break;

                    case 3:
                        controlEnabled = false;
                        rangeEnd = 1;
                        showText = 1;
                        break;

                    case 5:
                        // Both sprites are turned to facing 1 before the last 2 lines. The tail
                        // moves 5 to 6, and step 7 ends the event.
                        sprites[0].facing = 1;
                        sprites[1].facing = 1;
                        rangeEnd = 2;
                        showText = 1;
                        break;

                    case 7:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                switch (eventStep) {
                    case 0:
                        if (playerTileY == 7) {
                            // Reaching row 7 removes item 66 again and resets eventTimer before 12
                            // lines. On every other row the player keeps getting direction 0.
                            controlEnabled = false;
                            removeItem(66, 0, 1);
                            eventTimer = 0;
                            rangeEnd = 12;
                            showText = 1;
                        } else {
                            setDirection(0, true, 0);
                        }
                        break;

                    case 2:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 7:
            // Events 7 and 8 share every step. They differ only in dialog length (5 or 10 lines)
            // and in event 7's reward, addItem(43, 1, 1).
            case 8:
                switch (eventStep) {
                    case 0:
                        // Waits until getNpcHp(6, 7) returns exactly 1. Any other value keeps the
                        // script at step 0.
                        if (getNpcHp(6, 7) == 1) {
                            ++eventStep;
                        }
                        break;

                    case 1:
                        // Centred on column 6 means playerX = 6 * 16 + 8 = 104.
                        if (playerTileX == 6 && playerX % 16 == 8) {
                            setDirection(0, false, 0);
                            if (eventId == 7) {
                                rangeEnd = 5;
                            } else {
                                rangeEnd = 10;
                            }
                            showText = 1;
                        }
                        break;

                    case 3:
                        endCode = 1;
                        if (eventId == 7) {
                            addItem(43, 1, 1);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 9:
                switch (eventStep) {
                    case 0:
                        if (getNpcHp(6, 7) == 1) {
                            ++eventStep;
                        }
                        break;

                    case 1:
                        if (playerTileX == 6 && playerX % 16 == 8) {
                            setDirection(0, false, 0);
                            rangeEnd = 14;
                            showText = 1;
                        }
                        break;

                    case 3:
                        rangeEnd = 1;
                        showText = 1;
                        break;

                    case 5:
                        // sprites[1] gets order 0 and state 2 each call until it reaches row 7.
                        // Then it is stopped, and step 6 walks it to the centre of column 7.
                        if (sprites[1].tileY == 7) {
                            setEvent(1, 0, false);
                            ++eventStep;
                        } else {
                            setEvent(1, 0, true);
                            sprites[1].state = 2;
                        }
                        break;

                    case 6:
                        if (sprites[1].tileX == 7 && sprites[1].x % 16 == 8) {
                            setEvent(1, 0, false);
                            ++eventStep;
                        }
                        break;

                    case 7:
                        controlEnabled = false;
                        rangeEnd = 30;
                        showText = 1;
                        break;

                    case 9:
                        // tryStep runs on every call of step 9. This step never changes eventStep
                        // itself.
                        tryStep(1, 2, 0, 0, 1);
                        break;

                    case 10:
                        endCode = 1;
                        // Finishing event 9 sets flag pair 0 in both eventFlags rows and sets
                        // entries[0].items[1] to 1. It then calls loadTileImages before the items
                        // are added.
                        gameData.eventFlags[0][0] = 1;
                        gameData.eventFlags[1][0] = 1;
                        gameData.entries[0].items[1] = 1;
                        loadTileImages();
                        // Adds items 15 to 20, each with addItem(id, 0, 2), and writes the same
                        // ids into entries[1].items[0] to [5]. For index 3 that is item 18.
                        for (int index = 0; index < 6; index++) {
                            addItem(15 + index, 0, 2);
                            gameData.entries[1].items[index] = 15 + index;
                        }
                        // Sets row 0 of entry 1's itemTable to {35, 1}.
                        gameData.entries[1].itemTable[0][0] = 35;
                        gameData.entries[1].itemTable[0][1] = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 10:
                switch (eventStep) {
                    case 0:
                        // Steers sprites[1] in three legs. Order 0 runs until it is one row above
                        // the player. Order 1 runs until it is one row below. Order 2 runs until
                        // it is five columns left of the player; with the player on column 12,
                        // that is column 7.
                        if (sprites[1].tileY == playerTileY - 1) {
                            ++eventStep;
                        } else {
                            controlEnabled = false;
                            setEvent(1, 0, true);
                        }
                        break;

                    case 1:
                        if (sprites[1].tileY == playerTileY + 1) {
                            ++eventStep;
                        } else {
                            setEvent(1, 1, true);
                        }
                        break;

                    case 2:
                        if (sprites[1].tileX == playerTileX - 5) {
                            sprites[1].active = false;
                            // When the third leg ends, sprites[1] is marked inactive and
                            // sprites[0] takes state 2, before step 3 calls tryStep on index 0.
                            sprites[0].state = 2;
                            ++eventStep;
                        } else {
                            setEvent(1, 2, true);
                        }
                        break;

                    case 3:
                        tryStep(0, 3, 3, 2, 0);
                        break;

                    case 4:
                        rangeEnd = 3;
                        showText = 1;
                        break;

                    case 6:
                        tryStep(0, 2, 2, 2, 1);
                        break;

                    case 7:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 11:
                switch (eventStep) {
                    case 0:
                        // Many scripts bracket their dialog with this pair of calls. tryStep with
                        // 3 as the second argument opens the scene part, and a later tryStep with
                        // 2 and last argument 1 closes it, as step 8 does here.
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 1:
                        rangeEnd = 2;
                        showText = 1;
                        break;

                    case 3:
                        // The player and sprites[0] both keep moving until the player is aligned
                        // on row 37. Then both are given false orders and 5 lines open.
                        if (playerTileY == 37 && playerY % 16 == 0) {
                            setDirection(0, false, 0);
                            setEvent(0, 0, false);
                            rangeEnd = 5;
                            showText = 1;
                        } else {
                            setDirection(0, true, 0);
                            setEvent(0, 0, true);
                        }
                        break;

                    case 5: {
                        int busy = 0;
                        // Parks each of actors 0 to 3 with state 4 once it is aligned on its row,
                        // 37 or 36. Actors 0 and 3 also get directions 3 and 2. These fixed
                        // indexes need at least four actors.
                        if (actors[0].tileY == 37 && actors[0].y % 16 == 0) {
                            actors[0].state = 4;
                            actors[0].direction = 3;
                        }
                        if (actors[1].tileY == 36 && actors[1].y % 16 == 0) {
                            actors[1].state = 4;
                        }
                        if (actors[2].tileY == 36 && actors[2].y % 16 == 0) {
                            actors[2].state = 4;
                        }
                        if (actors[3].tileY == 37 && actors[3].y % 16 == 0) {
                            actors[3].state = 4;
                            actors[3].direction = 2;
                        }
                        // wait until every actor has reached its place
                        for (int slot = 0; slot < actorCount; slot++) {
                            // With actorCount 0 the loop never runs, busy stays 0, and the text
                            // opens at once.
                            if (actors[slot].state != 4) {
                                busy = 1;
                                break;
                            }
                            // busy is rewritten for each slot that passes, so only the break
                            // leaves it at 1.
                            busy = 0;
                        }
                        if (busy == 0) {
                            rangeEnd = 2;
                            showText = 1;
                        }
                        break;
                    }

                    case 7:
                        // Once actors[4] reaches row 29, it is placed at tile (14, 6). That gives
                        // x = 14 * 16 + 8 = 232 and y = (6 + 1) * 16 = 112: the column's centre
                        // and the row's lower edge. Until then it is held at state 0 with
                        // direction 0.
                        if (actors[4].tileY == 29) {
                            ++eventStep;
                            actors[4].tileX = 14;
                            actors[4].tileY = 6;
                            actors[4].x = actors[4].tileX * 16 + 8;
                            actors[4].y = (actors[4].tileY + 1) * 16;
                            actors[4].direction = 1;
                            actors[4].state = 0;
                        } else {
                            actors[4].state = 0;
                            actors[4].direction = 0;
                        }
                        break;

                    case 8:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 9:
                        // Behavior 0 is written to every actor before the event ends. Events 12,
                        // 16, 18, 29 and 30 also end this way.
                        for (int index = 0; index < actorCount; index++) {
                            actors[index].behavior = 0;
                        }
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 12:
                switch (eventStep) {
                    case 0:
                        // Keeps giving direction 2 until the player is on column 14, then
                        // direction 1 toward row 6.
                        if (playerTileX == 14) {
                            setDirection(1, true, 1);
                        } else {
                            setDirection(2, true, 0);
                        }
                        break;

                    case 1:
                        if (playerTileY == 6 && playerY % 16 == 0) {
                            setDirection(1, false, 1);
                            // At row 6 aligned, sprites becomes a new two-element array. One
                            // sprite starts on the player's tile and one on tile (14, 8), and then
                            // setSceneMode(1) is called. Any earlier sprites are no longer
                            // reachable through this field.
                            sprites = new MovingSprite[2];
                            sprites[0] = new MovingSprite(playerTileX, playerTileY, 1, 15, 1, 13, 0, 0, 2);
                            sprites[1] = new MovingSprite(14, 8, 1, 15, 1, 13, 0, 0, 3);
                            setSceneMode(1);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 1, 1, 0);
                        break;

                    case 3:
                        rangeEnd = 12;
                        showText = 1;
                        break;

                    case 5:
                        // sprites[1] goes with order 0 until row 6, where 1 line opens. In step 7
                        // it goes with order 1 back to row 8 and is marked inactive before 16
                        // lines.
                        if (sprites[1].tileY == 6) {
                            setEvent(1, 1, false);
                            rangeEnd = 1;
                            showText = 1;
                        } else {
                            setEvent(1, 0, true);
                        }
                        break;

                    case 7:
                        if (sprites[1].tileY == 8) {
                            sprites[1].active = false;
                            rangeEnd = 16;
                            showText = 1;
                        } else {
                            setEvent(1, 1, true);
                        }
                        break;

                    case 9:
                        tryStep(0, 2, 1, 1, 1);
                        break;

                    case 10:
                        for (int index = 0; index < actorCount; index++) {
                            actors[index].behavior = 0;
                        }
                        // The last actor's hp is halved with integer division, so 7 becomes 3 and
                        // 1 becomes 0.
                        actors[actorCount - 1].hp = actors[actorCount - 1].hp / 2;
                        endCode = 1;
                        // Sets flag pair 1 in both eventFlags rows.
                        gameData.eventFlags[0][1] = 1;
                        gameData.eventFlags[1][1] = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 13:
                switch (eventStep) {
                    case 0:
                        if (getNpcHp(6, 7) == 1) {
                            ++eventStep;
                        }
                        break;

                    case 1:
                        if (playerTileX == 6 && playerX % 16 == 8) {
                            setDirection(0, false, 1);
                            // Sprite 1 is placed at the player's pixel position with last argument
                            // 2, then setSceneMode(1) is called. This step does not change
                            // eventStep.
                            setEventPos(1, playerX, playerY, 2);
                            setSceneMode(1);
                        }
                        break;

                    case 2:
                        tryStep(1, 3, 0, 0, 0);
                        break;

                    case 3:
                        rangeEnd = 25;
                        showText = 1;
                        break;

                    case 5:
                        setDirection(3, false, 1);
                        setEvent(1, 2, false);
                        // Sprite 2 is placed on sprites[1]'s pixel position with last argument 5.
                        // Step 6 then sets its state to 4 before 3 lines open.
                        setEventPos(2, sprites[1].x, sprites[1].y, 5);
                        break;

                    case 6:
                        sprites[2].state = 4;
                        rangeEnd = 3;
                        showText = 1;
                        break;

                    case 8:
                        setDirection(0, false, 0);
                        // The player faces direction 0 and sprites[1] gets order 0 before the last
                        // 3 lines. Step 10 closes with tryStep on index 1.
                        setEvent(1, 0, false);
                        rangeEnd = 3;
                        showText = 1;
                        break;

                    case 10:
                        tryStep(1, 2, 0, 2, 1);
                        break;

                    case 11:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 14:
                switch (eventStep) {
                    case 0:
                        if (playerTileY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 1:
                        if (playerTileX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                        }
                        break;

                    case 2:
                        if (playerTileY == 8) {
                            // Uses the same approach as event 2. At row 8 the scene mode is set
                            // and sprite 1 is placed on the player.
                            setDirection(0, false, 1);
                            setSceneMode(1);
                            setEventPos(1, playerX, playerY, 2);
                        }
                        break;

                    case 3:
                        tryStep(1, 3, 0, 0, 0);
                        break;

                    case 4:
                        rangeEnd = 3;
                        showText = 1;
                        break;

                    case 6:
                        setDirection(3, false, 1);
                        setEvent(1, 2, false);
                        // As in event 13, sprite 2 is placed on sprites[1] with last argument 5,
                        // and step 7 parks it with state 4 for 1 line.
                        setEventPos(2, sprites[1].x, sprites[1].y, 5);
                        break;

                    case 7:
                        sprites[2].state = 4;
                        rangeEnd = 1;
                        showText = 1;
                        break;

                    case 9:
                        playerPose = 0;
                        setEvent(1, 0, false);
                        rangeEnd = 8;
                        showText = 1;
                        break;

                    case 11:
                    // Steps 11 to 14 increment eventStep themselves and alternate where sprite 2
                    // goes: on sprites[1] for even steps, on the player for odd ones. From 11 this
                    // takes three calls: 12 (sprite), 13 (player), then 14 (sprite plus 1 line).
                    // The tail then moves to 15.
                    case 12:
                    case 13:
                    case 14:
                        playerPose = 3;
                        setEvent(1, 2, false);
                        ++eventStep;
                        if (eventStep % 2 == 0) {
                            setEventPos(2, sprites[1].x, sprites[1].y, 5);
                        } else {
                            setEventPos(2, playerX, playerY, 5);
                        }
                        if (eventStep == 14) {
                            rangeEnd = 1;
                            showText = 1;
                        }
                        break;

                    case 16:
                        sprites[2].state = 4;
                        // Pose returns to 0 and sprites[1] gets order 0 before a 59-line block.
                        // Step 18 closes the scene, and step 19 adds item 32.
                        playerPose = 0;
                        setEvent(1, 0, false);
                        rangeEnd = 59;
                        showText = 1;
                        break;

                    case 18:
                        tryStep(1, 2, 0, 0, 1);
                        break;

                    case 19:
                        endCode = 1;
                        addItem(32, 0, 1);
                        break;

                    default:
                        break;
                }
                break;

            case 15:
                switch (eventStep) {
                    case 0:
                        if (playerTileY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            // At row 10 the player stops, the scene mode is set and sprite 0 is
                            // placed on the player.
                            setDirection(0, false, 1);
                            setSceneMode(1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 1:
                    // Steps 1 and 2 only add one each, so the script waits two calls before
                    // tryStep runs in step 3.
                    case 2:
                        ++eventStep;
                        break;

                    case 3:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 4:
                        rangeEnd = 48;
                        showText = 1;
                        break;

                    case 6:
                        setDirection(0, false, 1);
                        sprites[1].active = false;
                        // Sprite 1 is marked inactive and then placed one pixel above the player
                        // (playerY - 1) with last argument 4. timer 20 sets the length of the
                        // blink in step 7.
                        setEventPos(1, playerX, playerY - 1, 4);
                        timer = 20;
                        break;

                    case 7:
                        // timer counts from 20 down to 0, one per call. Starting at 20 (even), the
                        // state goes 5, 4, 5 and so on, ending on 4 at timer 1. The 3 lines open
                        // on the 21st call.
                        if (timer == 0) {
                            rangeEnd = 3;
                            showText = 1;
                        } else {
                            // blink between two states
                            if (timer % 2 == 1) {
                                sprites[1].state = 4;
                            } else {
                                sprites[1].state = 5;
                            }
                            timer--;
                        }
                        break;

                    case 9:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 10:
                        endCode = 1;
                        // Sets flag pair 2 in both eventFlags rows.
                        gameData.eventFlags[0][2] = 1;
                        gameData.eventFlags[1][2] = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 16:
                switch (eventStep) {
                    case 0:
                        // Events 16 and 18 wait on getNpcHp(35, 29) returning 1. Then they stop
                        // the player on the centre of column 35 and run the same opening and
                        // closing tryStep pair.
                        if (getNpcHp(35, 29) == 1) {
                            ++eventStep;
                        }
                        break;

                    case 1:
                        if (playerTileX == 35 && playerX % 16 == 8) {
                            setDirection(0, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                            setSceneMode(1);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 3:
                        rangeEnd = 30;
                        showText = 1;
                        break;

                    case 5:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 6:
                        for (int index = 0; index < actorCount; index++) {
                            actors[index].behavior = 0;
                        }
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 17: {
                // last is the highest actor index in use, so this event needs actorCount of at
                // least 1.
                int last = actorCount - 1;
                switch (eventStep) {
                    case 0:
                        // Starts a fade of four counts. Here rangeEnd holds the limit 4, not a
                        // dialog size.
                        fadeMode = 2;
                        position = 0;
                        rangeEnd = 4;
                        ++eventStep;
                        break;

                    case 1:
                        // position goes 0, 1, 2, 3. Once it equals rangeEnd - 1 = 3, the last
                        // actor is placed and the count is reversed.
                        if (position < rangeEnd - 1) {
                            position++;
                            break;
                        }
                        actors[last].tileX = 22;
                        actors[last].tileY = 19;
                        actors[last].direction = 1;
                        actors[last].scripted = 1;
                        actors[last].locked = 1;
                        // x 360 and y 320 follow the placement rule: 22 * 16 + 8 = 360 and (19 +
                        // 1) * 16 = 320.
                        actors[last].x = 360;
                        actors[last].y = 320;
                        actors[last].hp = 0;
                        actors[last].state = 4;
                        actors[last].behavior = 5;
                        actors[last].frame = 0;
                        actors[last].frameTimer = 0;
                        setDirection(0, false, 1);
                        setCursor(22, 21);
                        fadeMode = 2;
                        // position 4 with rangeEnd 0 sets up the reverse count for step 2. This
                        // branch does not advance eventStep itself.
                        position = 4;
                        rangeEnd = 0;
                        setEventPos(0, playerX, playerY, 2);
                        break;

                    case 2:
                        // Counts down while position - 1 differs from rangeEnd: 4, 3, 2. At
                        // position 1 the step moves on and fadeMode returns to 0.
                        if (position - 1 != rangeEnd) {
                            position--;
                            break;
                        }
                        ++eventStep;
                        fadeMode = 0;
                        break;

                    case 3:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 4:
                        rangeEnd = 19;
                        showText = 1;
                        break;

                    case 6:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 7:
                        // On finish, the last actor gets behavior 4 and storedTarget as its
                        // target, and item 67 is added. Event 18 later removes item 67 and adds
                        // item 70.
                        actors[last].behavior = 4;
                        actors[last].target = storedTarget;
                        addItem(67, 0, 1);
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;
            }

            case 18:
                switch (eventStep) {
                    case 0:
                        if (getNpcHp(35, 29) == 1) {
                            ++eventStep;
                        }
                        break;

                    case 1:
                        if (playerTileX == 35 && playerX % 16 == 8) {
                            setDirection(0, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                            setSceneMode(1);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 3:
                        rangeEnd = 21;
                        showText = 1;
                        break;

                    case 5:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 6:
                        for (int index = 0; index < actorCount; index++) {
                            actors[index].behavior = 0;
                        }
                        // Item 70 is added before item 67 is removed, both with count argument 1.
                        addItem(70, 0, 1);
                        removeItem(67, 0, 1);
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 19:
            case 20:
                switch (eventStep) {
                    case 0:
                        // Events 19 and 20 share every step. On row 7 the step advances at once,
                        // and the horizontal order depends on the column. Right of column 4 uses
                        // direction 2, centred on column 4 stops with false, and left of it uses
                        // direction 3.
                        if (playerTileY != 7) {
                            setDirection(1, true, 0);
                        } else {
                            ++eventStep;
                            if (playerTileX > 4) {
                                setDirection(2, true, 0);
                            } else if (playerTileX == 4 && playerX % 16 == 8) {
                                setDirection(0, false, 0);
                            } else {
                                setDirection(3, true, 0);
                            }
                        }
                        break;

                    case 1:
                        if (playerTileX == 4 && playerX % 16 == 8) {
                            setDirection(0, false, 1);
                        }
                        break;

                    case 2:
                        setDirection(0, false, 1);
                        setSceneMode(1);
                        setEventPos(0, playerX, playerY, 2);
                        break;

                    case 3:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 4:
                        // Event 19 opens 24 lines and leaves timer at 0. Event 20 opens 5 lines
                        // and sets a 20-call wait for step 6.
                        if (eventId == 19) {
                            rangeEnd = 24;
                            timer = 0;
                        } else if (eventId == 20) {
                            rangeEnd = 5;
                            timer = 20;
                        }
                        showText = 1;
                        break;

                    case 6:
                        // At timer 0, event 20 opens 17 more lines and the tail moves to 7. Event
                        // 19 instead jumps from 6 straight to 8 with eventStep += 2, skipping that
                        // dialog. For event 20, step 6 first spends 20 calls decrementing.
                        if (timer == 0) {
                            if (eventId == 20) {
                                rangeEnd = 17;
                                showText = 1;
                            } else {
                                eventStep += 2;
                            }
                        } else {
                            timer--;
                        }
                        break;

                    case 8:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 9:
                        if (eventId == 20) {
                            // Only event 20 removes item 68. Both events then end.
                            removeItem(68, 0, 1);
                        }
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 21:
                switch (eventStep) {
                    case 0:
                        if (playerTileY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                            // Every extra sprite gets state 4 once the player reaches row 10. The
                            // count check only skips an empty loop.
                            if (extraSpriteCount > 0) {
                                for (int index = 0; index < extraSpriteCount; index++) {
                                    extraSprites[index].state = 4;
                                }
                            }
                        }
                        break;

                    case 1:
                        if (playerTileX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                            setSceneMode(1);
                        }
                        break;

                    case 2:
                        if (playerTileY == 8) {
                            setDirection(0, false, 1);
                            setSceneMode(1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 3:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 4:
                        // Steps 4 to 6 each turn the player with false and set a matching facing
                        // on sprites[0]. These steps do not change eventStep themselves. Step 7
                        // then sets pose 3 and opens 3 lines.
                        setDirection(3, false, 1);
                        sprites[0].facing = 2;
                        break;

                    case 5:
                        setDirection(2, false, 1);
                        sprites[0].facing = 3;
                        break;

                    case 6:
                        setDirection(0, false, 1);
                        sprites[0].facing = 1;
                        break;

                    case 7:
                        playerPose = 3;
                        sprites[0].facing = 2;
                        rangeEnd = 3;
                        showText = 1;
                        break;

                    case 9:
                        // This close passes 3 and 0 as middle arguments, unlike the 0, 0 used by
                        // most events.
                        tryStep(0, 2, 3, 0, 1);
                        break;

                    case 10:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 22:
                switch (eventStep) {
                    case 0:
                        if (playerTileY != 7) {
                            setDirection(1, true, 0);
                        } else {
                            setDirection(3, true, 1);
                        }
                        break;

                    case 1:
                        if (playerTileX == 25 && playerX % 16 == 8) {
                            setDirection(1, false, 1);
                            setSceneMode(1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 1, 1, 0);
                        break;

                    case 3:
                        rangeEnd = 33;
                        showText = 1;
                        break;

                    case 5:
                        tryStep(0, 2, 1, 1, 1);
                        break;

                    case 6:
                        endCode = 1;
                        // Sets flag pair 3 in both eventFlags rows.
                        gameData.eventFlags[0][3] = 1;
                        gameData.eventFlags[1][3] = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 23:
                switch (eventStep) {
                    case 0:
                        // In one call, the scene mode is set, the step moves to 1 and sprite 0 is
                        // placed on the player.
                        setSceneMode(1);
                        ++eventStep;
                        setEventPos(0, playerX, playerY, 2);
                        break;

                    case 1:
                        // tryStep runs on every call of step 1. After it, sprites[0] keeps order 3
                        // until it stands centred one column right of the player, and then gets a
                        // false order 2.
                        tryStep(0, 3, 3, 2, 0);
                        if (sprites[0].tileX == playerTileX + 1 && sprites[0].x % 16 == 8) {
                            setEvent(0, 2, false);
                        } else {
                            setDirection(3, false, 0);
                            setEvent(0, 3, true);
                        }
                        break;

                    case 2:
                        rangeEnd = 19;
                        showText = 1;
                        break;

                    case 4:
                        if (sprites[0].tileY == 9) {
                            endCode = 1;
                            // Ending at row 9 also raises modeChangePending, which the tail turns
                            // into modeRequest = 1.
                            modeChangePending = true;
                        } else {
                            setEvent(0, 1, true);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 24:
                switch (eventStep) {
                    case 0:
                        // At the centre of column 15, rangeEnd is set to 4 to count the pan in
                        // step 1, not to open text.
                        if (playerTileX == 15 && playerX % 16 == 8) {
                            setDirection(3, false, 1);
                            rangeEnd = 4;
                        } else {
                            setDirection(3, true, 0);
                        }
                        break;

                    case 1:
                        // Each call pans 8 pixels right and counts rangeEnd down from 4, giving a
                        // 32-pixel pan over four calls. At 0 the 23-line block opens. The view
                        // stays detached from the player until step 3 turns cameraFollow back on.
                        if (rangeEnd == 0) {
                            rangeEnd = 23;
                            showText = 1;
                        } else {
                            cameraFollow = false;
                            rangeEnd--;
                            cameraX += 8;
                        }
                        break;

                    case 3:
                        if (playerTileX == 17 && playerX % 16 == 8) {
                            setDirection(0, false, 0);
                            rangeEnd = 20;
                            showText = 1;
                            cameraFollow = true;
                        } else {
                            setDirection(3, true, 0);
                        }
                        break;

                    case 5:
                        // Both sprites walk with order 1 until sprites[1] is on the player's row.
                        // Then both get final false orders and a four-count fade starts.
                        if (sprites[1].tileY == playerTileY) {
                            setEvent(0, 3, false);
                            setEvent(1, 2, false);
                            ++eventStep;
                            fadeMode = 2;
                            position = 0;
                            rangeEnd = 4;
                        } else {
                            setEvent(0, 1, true);
                            setEvent(1, 1, true);
                        }
                        break;

                    case 6:
                        // position runs 0 to 3 as in event 17. The fade counters are then reset to
                        // the same start values and the event ends.
                        if (position < rangeEnd - 1) {
                            position++;
                            break;
                        }
                        fadeMode = 2;
                        position = 0;
                        rangeEnd = 4;
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 25:
                switch (eventStep) {
                    case 0:
                        rangeEnd = 8;
                        showText = 1;
                        break;

                    case 2:
                        // Index 4 addresses a fifth sprite, so sprites needs at least five entries
                        // here.
                        setEvent(4, 0, false);
                        rangeEnd = 4;
                        showText = 1;
                        break;

                    case 4:
                        endCode = 1;
                        // Sets nextStage to 10, takes control and requests a mode change, which
                        // the tail turns into modeRequest = 1.
                        nextStage = 10;
                        controlEnabled = false;
                        modeChangePending = true;
                        break;

                    default:
                        break;
                }
                break;

            case 26:
                switch (eventStep) {
                    case 0:
                        if (playerTileX == 21 && playerX % 16 == 8) {
                            setDirection(1, true, 1);
                        } else {
                            setDirection(3, true, 0);
                        }
                        break;

                    case 1:
                        if (playerTileY == 25) {
                            setDirection(3, true, 1);
                        }
                        break;

                    case 2:
                        if (playerTileX == 25 && playerX % 16 == 8) {
                            setDirection(0, false, 1);
                        }
                        break;

                    case 3:
                        // sprites[4] is parked with state 4 before 14 lines open. The event then
                        // ends with control off.
                        sprites[4].state = 4;
                        rangeEnd = 14;
                        showText = 1;
                        break;

                    case 5:
                        endCode = 1;
                        controlEnabled = false;
                        break;

                    default:
                        break;
                }
                break;

            case 27:
                switch (eventStep) {
                    case 0:
                        // In one call, actors[0] is held at state 4, control is taken, the step
                        // moves on and sprite 0 is placed on the player.
                        actors[0].state = 4;
                        setSceneMode(1);
                        controlEnabled = false;
                        ++eventStep;
                        setEventPos(0, playerX, playerY, 2);
                        break;

                    case 1:
                        // sprites[0] moves with order 0 until it is two rows above the player,
                        // where 16 lines open. In step 3 it moves with order 1 back to the
                        // player's row.
                        if (sprites[0].tileY == playerTileY - 2) {
                            setEvent(0, 3, false);
                            rangeEnd = 16;
                            showText = 1;
                        } else {
                            setEvent(0, 0, true);
                        }
                        break;

                    case 3:
                        if (sprites[0].tileY != playerTileY) {
                            setEvent(0, 1, true);
                        } else {
                            // On arrival, sprites[0] is marked inactive with state 4,
                            // actors[0].scripted is cleared, and item 71 is added before step 4
                            // ends the event.
                            sprites[0].active = false;
                            sprites[0].state = 4;
                            actors[0].scripted = 0;
                            ++eventStep;
                            addItem(71, 0, 1);
                        }
                        break;

                    case 4:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 28:
                switch (eventStep) {
                    case 0:
                        if (playerTileY != 7) {
                            setDirection(1, true, 0);
                        } else {
                            setDirection(3, true, 1);
                        }
                        break;

                    case 1:
                        if (playerTileX == 25 && playerX % 16 == 8) {
                            setDirection(1, false, 1);
                            setSceneMode(1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 1, 1, 0);
                        break;

                    case 3:
                        rangeEnd = 15;
                        showText = 1;
                        break;

                    case 5:
                        tryStep(0, 2, 1, 1, 1);
                        break;

                    case 6:
                        endCode = 1;
                        // extraSpriteCount is set to 0 before item 69 is added, so event 21's loop
                        // over extra sprites no longer finds any.
                        extraSpriteCount = 0;
                        addItem(69, 0, 1);
                        break;

                    default:
                        break;
                }
                break;

            case 29: {
                int last = actorCount - 1;
                switch (eventStep) {
                    case 0:
                        actors[last].tileX = 35;
                        actors[last].tileY = 37;
                        actors[last].direction = 3;
                        // hp is refilled as stats[3] times level, for example 12 * 3 = 36.
                        actors[last].hp = actors[last].stats[3] * actors[last].level;
                        actors[last].scripted = 1;
                        actors[last].state = 4;
                        actors[last].speed = 4;
                        actors[last].behavior = 5;
                        // 568 = 35 * 16 + 8 and 608 = (37 + 1) * 16, which matches tile (35, 37).
                        actors[last].x = 568;
                        actors[last].y = 608;
                        ++eventStep;
                        break;

                    case 1:
                        if (playerTileY != 37) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 2:
                        if (playerTileX == 37 && playerX % 16 == 8) {
                            setDirection(2, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 3:
                        // sprites[0] is brought to two rows above the player. Then sprites[2] and
                        // sprites[0] get false orders, sprites[2] is reset to state 0, and 4 lines
                        // open.
                        if (sprites[0].tileY == playerTileY - 2) {
                            setEvent(2, 2, false);
                            setEvent(0, 2, false);
                            sprites[2].state = 0;
                            setDirection(2, false, 0);
                            rangeEnd = 4;
                            showText = 1;
                        } else {
                            setEvent(0, 0, true);
                            controlEnabled = false;
                        }
                        break;

                    case 5:
                        // The last actor walks with state 1: direction 0 until aligned on row 37,
                        // then direction 2 until column 27. There scripted and locked are cleared
                        // and 3 lines open.
                        if (actors[last].tileY == 37 && actors[last].y % 16 == 0) {
                            ++eventStep;
                        } else {
                            actors[last].state = 1;
                            actors[last].direction = 0;
                        }
                        break;

                    case 6:
                        if (actors[last].tileX != 27) {
                            actors[last].state = 1;
                            actors[last].direction = 2;
                        } else {
                            actors[last].scripted = 0;
                            actors[last].locked = 0;
                            rangeEnd = 3;
                            showText = 1;
                        }
                        break;

                    case 8:
                        // sprites[0] walks back with order 1 to the player's row. Then every
                        // actor's behavior is reset and the event ends.
                        if (sprites[0].tileY == playerTileY) {
                            setEvent(0, 2, false);
                            for (int slot = 0; slot < actorCount; slot++) {
                                actors[slot].behavior = 0;
                            }
                            endCode = 1;
                        } else {
                            setEvent(0, 1, true);
                        }
                        break;

                    default:
                        break;
                }
                break;
            }

            case 30:
                switch (eventStep) {
                    case 0:
                        // 96 is (5 + 1) * 16, the aligned y for row 5. So playerY > 96 means the
                        // player is below that row and gets direction 0; otherwise it gets
                        // direction 1.
                        if (playerTileY == 5 && playerY % 16 == 0) {
                            setDirection(2, true, 1);
                        } else if (playerY > 96) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(1, true, 0);
                        }
                        break;

                    case 1:
                        if (playerTileX == 12 && playerX % 16 == 8) {
                            setDirection(1, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 1, 1, 0);
                        break;

                    case 3:
                        // Sprite 1 is placed on the player with last argument 3 and sent with
                        // order 1. Step 4 parks and hides it on row 7 aligned, and stops the
                        // camera following.
                        setEventPos(1, playerX, playerY, 3);
                        setEvent(1, 1, true);
                        ++eventStep;
                        break;

                    case 4:
                        if (sprites[1].tileY == 7 && sprites[1].y % 16 == 0) {
                            sprites[1].state = 4;
                            sprites[1].active = false;
                            ++eventStep;
                            cameraFollow = false;
                        }
                        break;

                    // shake the view sideways
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        // Steps 5 to 16 take one call each. Odd steps subtract 10 and even steps
                        // add 10, so six of each leave cameraX where it started. Step 16 restores
                        // following and opens 2 lines.
                        if (eventStep % 2 == 0) {
                            cameraX += 10;
                        } else {
                            cameraX -= 10;
                        }
                        if (eventStep == 16) {
                            cameraFollow = true;
                            rangeEnd = 2;
                            showText = 1;
                        } else {
                            ++eventStep;
                        }
                        break;

                    case 18:
                        tryStep(0, 2, 1, 1, 1);
                        break;

                    case 19:
                        for (int index = 0; index < actorCount; index++) {
                            actors[index].behavior = 0;
                        }
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 31:
                switch (eventStep) {
                    case 0:
                        setDirection(0, true, 1);
                        break;

                    case 1:
                        if (playerTileY == 22) {
                            setSceneMode(1);
                            setDirection(0, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 3:
                        rangeEnd = 36;
                        showText = 1;
                        break;

                    case 5:
                        // Sets nextStage to 9 and takes control. Unlike event 25, no mode change
                        // is requested.
                        nextStage = 9;
                        endCode = 1;
                        controlEnabled = false;
                        break;

                    default:
                        break;
                }
                break;

            case 32:
                switch (eventStep) {
                    case 0:
                        if (playerTileY != 3) {
                            setDirection(1, true, 0);
                        } else {
                            setSceneMode(1);
                            setDirection(3, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 1:
                        tryStep(0, 3, 3, 2, 0);
                        break;

                    case 2:
                        rangeEnd = 21;
                        showText = 1;
                        break;

                    case 4:
                        // Sprite 1 is placed 80 pixels below sprites[0], which is five rows of 16
                        // pixels, with last argument 0.
                        setEventPos(1, sprites[0].x, sprites[0].y + 80, 0);
                        ++eventStep;
                        break;

                    case 5:
                        // sprites[1] walks with order 0 until it is one row below the player. Then
                        // pose 1 is set and both sprites stop for 2 lines.
                        if (sprites[1].tileY == playerTileY + 1) {
                            playerPose = 1;
                            setEvent(0, 1, false);
                            setEvent(1, 0, false);
                            rangeEnd = 2;
                            showText = 1;
                        } else {
                            setEvent(1, 0, true);
                        }
                        break;

                    case 7:
                        // Both sprites then walk with order 1 until sprites[1] is six rows below
                        // the player. Step 9 ends the event with a mode change request.
                        if (sprites[1].tileY != playerTileY + 6) {
                            setEvent(0, 1, true);
                            setEvent(1, 1, true);
                        } else {
                            rangeEnd = 1;
                            showText = 1;
                        }
                        break;

                    case 9:
                        endCode = 1;
                        modeChangePending = true;
                        break;

                    default:
                        break;
                }
                break;

            case 33:
                switch (eventStep) {
                    case 0:
                        if (playerTileY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 1:
                        if (playerTileX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                        }
                        break;

                    case 2:
                        // Same approach as event 2. At row 8, control is taken and 21 lines open.
                        // Step 4 ends the event.
                        if (playerTileY == 8) {
                            controlEnabled = false;
                            rangeEnd = 21;
                            showText = 1;
                        }
                        break;

                    case 4:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 34:
                switch (eventStep) {
                    case 0:
                        if (playerTileY != 10) {
                            // While the player walks to row 10, sprites[0] is put back to state 4
                            // on every call. Step 4 later sets it to 2.
                            sprites[0].state = 4;
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 1:
                        if (playerTileX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                        }
                        break;

                    case 2:
                        if (playerTileY == 8) {
                            controlEnabled = false;
                            rangeEnd = 16;
                            showText = 1;
                        }
                        break;

                    case 4:
                        sprites[0].state = 2;
                        setSceneMode(1);
                        ++eventStep;
                        break;

                    case 5:
                        // sprites[0] walks to row 10, then to the centre of column 9, then with
                        // order 0 until its y equals playerY exactly. There it is marked inactive
                        // before 5 lines.
                        if (sprites[0].tileY != 10) {
                            setEvent(0, 0, true);
                        } else {
                            setEvent(0, 2, true);
                            ++eventStep;
                        }
                        break;

                    case 6:
                        if (sprites[0].tileX == 9 && sprites[0].x % 16 == 8) {
                            setEvent(0, 0, true);
                            ++eventStep;
                        }
                        break;

                    case 7:
                        if (sprites[0].y == playerY) {
                            sprites[0].active = false;
                            rangeEnd = 5;
                            showText = 1;
                        }
                        break;

                    case 9:
                        // sprites[2] walks with order 3 to the centre of column 11, then with
                        // order 1 to row 14. There it gets order 4 and 3 lines open.
                        if (sprites[2].tileX == 11 && sprites[2].x % 16 == 8) {
                            ++eventStep;
                        } else {
                            setEvent(2, 3, true);
                        }
                        break;

                    case 10:
                        if (sprites[2].tileY != 14) {
                            setEvent(2, 1, true);
                        } else {
                            setEvent(2, 4, true);
                            rangeEnd = 3;
                            showText = 1;
                        }
                        break;

                    case 12:
                        tryStep(0, 2, 0, 2, 1);
                        break;

                    case 13:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 35:
                switch (eventStep) {
                    case 0:
                        if (playerTileY == 21 && playerY % 16 == 0) {
                            // setEventTile places sprite 0 by tile (the player's own tile) rather
                            // than by pixel position.
                            setEventTile(0, playerTileX, playerTileY, 2);
                            controlEnabled = false;
                            ++eventStep;
                        } else {
                            setDirection(0, true, 0);
                        }
                        break;

                    case 1:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 2:
                        rangeEnd = 9;
                        showText = 1;
                        break;

                    case 4:
                        // actors[0].y - cameraY is the actor's height on screen, and a negative
                        // value means it has moved past the top of the view. It is then placed at
                        // tile (13, 4): 13 * 16 + 8 = 216 and (4 + 1) * 16 = 80.
                        if (actors[0].y - cameraY < 0) {
                            actors[0].tileX = 13;
                            actors[0].tileY = 4;
                            actors[0].x = 216;
                            actors[0].y = 80;
                            actors[0].behavior = 7;
                            actors[0].direction = 1;
                            actors[0].state = 4;
                            // The two loops together reset actors 1 to 13 to behavior 0 and state
                            // 0, so actors needs at least 14 entries.
                            for (int index = 1; index < 6; index++) {
                                actors[index].behavior = 0;
                                actors[index].state = 0;
                            }
                            for (int index = 6; index < 14; index++) {
                                actors[index].behavior = 0;
                                actors[index].state = 0;
                            }
                            ++eventStep;
                        } else {
                            actors[0].state = 0;
                            actors[0].direction = 0;
                            actors[0].state = actors[0].direction;
                        }
                        break;

                    case 5:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 6:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 36:
                switch (eventStep) {
                    case 0:
                        // Loads the first block straight away as readTexts(0, 24, 2), without
                        // going through showText. Step 1 has no case.
                        fadeMode = 2;
                        ++eventStep;
                        rangeEnd = 12;
                        gameData.dialogLines = readTexts(0, rangeEnd * 2, 2);
                        break;

                    case 2:
                        // With rangeStart 12 and rangeEnd 7, the tail calls readTexts(24, 14, 2).
                        rangeStart = 12;
                        rangeEnd = 7;
                        showText = 1;
                        break;

                    case 4:
                        // Sprite 0 is placed on tile (11, 13) and then walks the same route as in
                        // event 34 steps 5 to 7.
                        setEventTile(0, 11, 13, 2);
                        setSceneMode(1);
                        ++eventStep;
                        break;

                    case 5:
                        if (sprites[0].tileY != 10) {
                            setEvent(0, 0, true);
                        } else {
                            setEvent(0, 2, true);
                            ++eventStep;
                        }
                        break;

                    case 6:
                        if (sprites[0].tileX == 9 && sprites[0].x % 16 == 8) {
                            setEvent(0, 0, true);
                            ++eventStep;
                        }
                        break;

                    case 7:
                        if (sprites[0].y == playerY) {
                            sprites[0].active = false;
                            rangeEnd = 4;
                            showText = 1;
                        }
                        break;

                    case 9:
                        // sprites[0] goes with order 3 to the centre of column 10, then on to the
                        // centre of column 13. The player gets direction 3 on every call.
                        if (sprites[0].tileX == 10 && sprites[0].x % 16 == 8) {
                            ++eventStep;
                        } else {
                            setEvent(0, 3, true);
                            setDirection(3, false, 0);
                        }
                        break;

                    case 10:
                        if (sprites[0].tileX == 13 && sprites[0].x % 16 == 8) {
                            setEvent(0, 2, false);
                            controlEnabled = false;
                            rangeEnd = 4;
                            showText = 1;
                        } else {
                            setEvent(0, 3, true);
                            setDirection(3, true, 0);
                        }
                        break;

                    case 12:
                        // The player walks with direction 2 to the centre of column 9 for 1 line,
                        // then to the centre of column 8 for the last 6 lines.
                        if (playerTileX == 9 && playerX % 16 == 8) {
                            controlEnabled = false;
                            rangeEnd = 1;
                            showText = 1;
                        } else {
                            setDirection(2, true, 0);
                        }
                        break;

                    case 14:
                        if (playerTileX == 8 && playerX % 16 == 8) {
                            setDirection(0, false, 0);
                            rangeEnd = 6;
                            showText = 1;
                        } else {
                            setDirection(2, true, 0);
                        }
                        break;

                    case 16:
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // Recorded after the switch, so it holds any pose a step has just set, for example 3 after
        // event 21 step 7.
        lastPlayerPose = playerPose;
        // Turns a showText request into a dialog. eventStep moves on by one so the same step is
        // not repeated, control is taken, and fadeMode 1 with position 0 restarts the display. The
        // block is read from rangeStart * 2 to rangeEnd * 2; with rangeStart 0 and rangeEnd 23
        // that is readTexts(0, 46, 2).
        if (showText == 1) {
            ++eventStep;
            controlEnabled = false;
            fadeMode = 1;
            position = 0;
            repaintState = 1;
            gameData.dialogLines = readTexts(rangeStart * 2, rangeEnd * 2, 2);
        }
        // Only endCode 1 finishes a script. Event 3's endCode 2 does not enter this block.
        if (endCode == 1) {
            sceneTicks = 0;
            // modeChangePending is cleared as it becomes modeRequest = 1, so one pending change
            // produces one request.
            if (modeChangePending) {
                modeChangePending = false;
                modeRequest = 1;
            }
            // eventId advances by exactly one, so the scripts form a fixed sequence. loadIdTable
            // is called only after the new id is set.
            ++eventId;
            loadIdTable();
            eventTimer = 0;
            repaintState = 1;
            resetMenu();
            // sceneData is dropped last, after the menu reset, when a script finishes.
            sceneData = null;
        }
    }
}
