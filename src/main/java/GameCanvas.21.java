/*
 * Runs the per-frame enemy update and draws bullets for a tile-based game canvas. updateEnemies
 * walks the first enemyCount actors once per call and moves each through numbered states by
 * comparing frameCounter stamps. It relies on canStep, scanPath and moveNpc for movement and sight
 * checks, and on chooseEnemyDirection for headings. A tile-aligned actor sits at x = tileX*16+8
 * and y = (tileY+1)*16, and updateEffectCell maps bullets back to tiles with the same rule. Attack
 * outcomes reach the rest of the game through shared fields such as attackFlag2, attackIndex,
 * hitResult, battleTurn, buffMode and bossStage.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that is also a Runnable; the members shown here handle bullet drawing and the per-frame
 * enemy state machine.
 */
public final class GameCanvas extends Canvas implements Runnable, GameTables {
    public boolean running;
    public byte[] saveData;
    public GameResources resources;
    public static Graphics graphics;
    public Image offscreen;
    public short mapWidth;
    public short mapHeight;
    public byte stage;
    /**
     * Camera origin in pixels; drawEffects subtracts cameraX2 and cameraY from bullet positions to
     * get screen coordinates.
     */
    public int cameraX2;
    public int cameraY;
    public GameData gameData;
    /**
     * Number of leading actors3 slots that updateEnemies processes on each call.
     */
    public byte enemyCount;
    public byte selection;
    public String[] menuTexts;
    public String[] dialogTexts;
    public String message;
    public byte[][] tileMap;
    public byte[][] objectMap;
    public byte[] tileAttributes;
    public byte[][] collisionMap;
    public short[] pathX;
    public short[] pathY;
    public Image[] tileImages;
    public Image[] playerImages;
    public Image[] enemyImages;
    public Image[] npcImages;
    public Image[] hudImages;
    public Image[] itemImages;
    public Image[] effectImages;
    public Image[] menuImages;
    public Image[] iconImages;
    public Image[] faceImages;
    public byte[][] eventMap;
    public byte[][] triggerMap;
    public byte[][] itemMap;
    /**
     * Current frame stamp. Actors copy it into attackTime, timerStart, holdTime and stunStart and
     * measure elapsed frames as the difference; a negative difference is replaced by 10000 minus
     * it.
     */
    public int frameCounter;
    public Random random;
    /**
     * Incremented once for each kind 0 or kind 1 strike that fires while bonus is 0, whether or
     * not it hits.
     */
    public int frameCount;
    public int bossLevelId;
    public int bossActorIndex;
    /**
     * Set to 1 and then back to 0 by a state 7 actor during its attack countdown; state 6 actors
     * begin their own attack when they see it at 1.
     */
    public int battleTurn;
    /**
     * When 1, actors whose category is 5 to 8 call loadMenu at intervals of npcHp[0] frames.
     */
    public int alertFlag;
    /**
     * Read here only as frame thresholds: index 0 is the alert interval and index 2 is the state 7
     * attack interval.
     */
    public int[] npcHp;
    public int attackFlag;
    public int attackActive;
    /**
     * Set only by a kind 5 actor whose 3x3 area contains the cursor tile.
     */
    public int caughtFlag;
    public int hitCount;
    /**
     * Holds the lowest holdPriority among kind 5 actors currently covering the cursor tile, with 0
     * meaning none is recorded; hitCount stamps the frame on which it was last lowered.
     */
    public int animTimer;
    public int[][] enemyStats;
    public int comboCount3;
    public int screenId;
    /**
     * Player pixel position, compared against actor posX and posY to choose headings and check
     * ranges.
     */
    public int playerX;
    public int playerY;
    /**
     * Tile coordinates compared against actor tileX and tileY for same-row or same-column checks
     * and for the kind 5 catch area.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Set to 1 when an enemy hit or catch registers; while it is 1, kind 0 and kind 1 strikes in
     * state 2 skip their hit handling.
     */
    public int attackFlag2;
    public int attackDir;
    public int attackIndex;
    /**
     * When nonzero, enemy strikes leave hitResult and attackFlag2 untouched, and each successful
     * hit uses up one buffMode instead.
     */
    public int bonus;
    public int buffMode;
    public short levelId;
    public byte questId;
    /**
     * Advanced by quest-specific deaths in state 4; under questId 7 it stops increasing at 10.
     */
    public int bossStage;
    public byte playerIndex;
    /**
     * Enemy slots referred to by index through attackIndex, spawnActor and bossActorIndex, so an
     * actor's position in the array must not change while those are in use.
     */
    public Actor[] actors3;
    /**
     * drawEffects reads slots 0 to 9, so the array needs at least 10 non-null entries.
     */
    public Bullet[] bullets;

    // 绘制处于激活状态的子弹，按方向选取帧和偏移
    public final void drawEffects() {
        // Offsets start at 9 and 13. Each direction replaces one of them: 0 sets the vertical
        // offset to 0, 1 sets it to 19, 2 sets the horizontal offset to 0 and 3 sets it to 18.
        int offsetX = 9;
        int offsetY = 13;
        // Exactly 10 slots are scanned, whatever bullets.length is.
        for (int idx = 0; idx < 10; idx++) {
            if (bullets[idx].active == 1) {
                int relX = bullets[idx].x - cameraX2;
                int relY = bullets[idx].y - cameraY;
                switch (bullets[idx].dir) {
                    case 0:
                        offsetY = 0;
                        break;
                    case 1:
                        offsetY = 19;
                        break;
                    case 2:
                        offsetX = 0;
                        break;
                    case 3:
                        offsetX = 18;
                        break;
                }
                // A bullet whose visible flag is not 1 is skipped on this pass and then marked
                // visible, so a newly fired bullet first appears on the next draw.
                if (bullets[idx].visible == 1) {
                    // A source offset of dir*18 picks one frame per direction from hudImages[0];
                    // direction 2 gives 36. With the starting offsets, a direction 0 bullet at
                    // screen (100, 60) is drawn at (91, 60).
                    drawClippedImage(hudImages[0], relX - offsetX, relY - offsetY, 18, 19, bullets[idx].dir * 18, 0);
                } else {
                    bullets[idx].visible = 1;
                }
            }
        }
    }

    // 由像素坐标计算子弹所在的格子
    public final void updateEffectCell(int i) {
        // x is treated as the centre of a tile: x=40 gives (40-8)/16 = 2. Java division rounds
        // toward zero, so x=0 gives -8/16 = 0.
        bullets[i].tileX = (bullets[i].x - 8) / 16;
        // y marks the bottom edge of a tile: y=48 lies on a boundary and maps to tile 2, while
        // y=50 maps to tile 3. This matches actors placed at (tileY+1)*16.
        if (bullets[i].y % 16 == 0) {
            bullets[i].tileY = bullets[i].y / 16 - 1;
        } else {
            bullets[i].tileY = bullets[i].y / 16;
        }
    }

    // 按与玩家的距离选择敌人的移动方向
    public final void chooseEnemyDirection(int absDx, int absDy, int dx, int dy, int index) {
        // Only nextDir is written, and the heading follows the axis with the larger distance; a
        // tie falls to the vertical axis. Example: dx=-40, dy=10 gives nextDir 2, while dx=20,
        // dy=-20 is a tie with dy not positive and gives 0. Directions 0 and 1 are vertical and 2
        // and 3 horizontal, as the alignment checks in updateEnemies assume.
        if (absDx > absDy) {
            if (dx > 0) {
                actors3[index].nextDir = 3;
            } else {
                actors3[index].nextDir = 2;
            }
        } else if (dy > 0) {
            actors3[index].nextDir = 1;
        } else {
            actors3[index].nextDir = 0;
        }
    }

    // 更新所有敌人的状态：巡逻、追击、攻击、死亡与复活
    public final void updateEnemies() {
        // These locals survive across iterations: dx, dy, absDx and absDy keep the last values
        // computed, and spawnPending, spawnActor and spawnKind collect a single pending spawn over
        // the whole loop.
        int dx = 0, dy = 0, absDx = 0, absDy = 0, inLine = 0, blocked = 0, elapsed = 0, pathResult = 0, spawnPending = 0, spawnActor = 0, spawnKind = 0;
        for (int index = 0; index < enemyCount; index++) {
            // On screen 3 only actors in state 5 are updated; on every other screen all actors
            // are.
            if (screenId != 3 || actors3[index].state == 5) {
                if (actors3[index].alive == 1) {
                    // A spawn queued by an earlier actor in this loop is cancelled when a later
                    // living actor stands on the same tile as the actor that queued it.
                    if (spawnPending == 1 && actors3[index].tileX == actors3[spawnActor].tileX && actors3[index].tileY == actors3[spawnActor].tileY) {
                        spawnPending = 0;
                    }
                }
                // Disabled actors skip both state handling and animation.
                if (actors3[index].enabled == 1) {
                    // Distances to the player are refreshed here only for states 0 and 1; states 6
                    // and 7 recompute them when their attack ends.
                    if (actors3[index].state < 2) {
                        dx = playerX - actors3[index].posX;

                        dy = playerY - actors3[index].posY;

                        absDx = dx > 0 ? dx : -dx;

                        absDy = dy > 0 ? dy : -dy;
                    }
                    switch (actors3[index].state) {
                        // State 5 keeps moving along dir on every update with no turning, unless
                        // animDir is 4.
                        case 5:
                            if (actors3[index].animDir != 4) {
                                moveNpc(actors3[index].dir, actors3[index].speed, index);
                            }
                            break;
                        // State 7 waits npcHp[2] frames after attackTime, then runs a two-step
                        // countdown. battleTurn is 1 between the update where the countdown
                        // reaches 1 and the one where it reaches 0, and state 6 actors pick it up
                        // during that time.
                        case 7:
                            if (actors3[index].attacking == 0) {
                                if ((elapsed = frameCounter - actors3[index].attackTime) < 0) {
                                    elapsed = 10000 - elapsed;
                                }
                                if (elapsed > npcHp[2]) {
                                    actors3[index].attacking = 1;
                                    actors3[index].countdown = 2;
                                }
                            } else if (actors3[index].countdown > 0) {
                                actors3[index].countdown--;
                                if (actors3[index].countdown == 1) {
                                    battleTurn = 1;
                                } else if (actors3[index].countdown == 0) {
                                    battleTurn = 0;
                                }
                            } else {
                                // After the countdown, the actor returns to state 1 only if the
                                // player is within 80 px along the axis it faces. For example, an
                                // actor facing direction 2 with the player 90 px away in x stays
                                // in state 7 and waits for the next interval.
                                actors3[index].attacking = 0;
                                actors3[index].attackTime = frameCounter;
                                dx = playerX - actors3[index].posX;

                                dy = playerY - actors3[index].posY;

                                absDx = dx > 0 ? dx : -dx;

                                absDy = dy > 0 ? dy : -dy;

                                if (actors3[index].dir < 2) {
                                    if (absDy <= 80) {
                                        actors3[index].state = 1;
                                    }
                                } else if (absDx <= 80) {
                                    actors3[index].state = 1;
                                }
                                actors3[index].timerStart = frameCounter;
                            }
                            break;
                        case 8:
                            // State 8 is the respawn wait. Once more frames than column 7 of the
                            // actor's enemyStats row have passed since timerStart, the actor is
                            // restored from spawnInfo (tile x, tile y, direction, base hp) and its
                            // attack and stun bookkeeping is cleared.
                            if ((elapsed = frameCounter - actors3[index].timerStart) < 0) {
                                elapsed = 10000 - elapsed;
                            }
                            if (elapsed > enemyStats[actors3[index].statsId][7]) {
                                actors3[index].tileX = actors3[index].spawnInfo[0];
                                actors3[index].tileY = actors3[index].spawnInfo[1];
                                actors3[index].dir = actors3[index].spawnInfo[2];
                                // hp is the stored base value times hpScale; for example, 12 * 2 =
                                // 24.
                                actors3[index].hp = actors3[index].spawnInfo[3] * actors3[index].hpScale;
                                actors3[index].alive = 1;
                                actors3[index].speed = 4;
                                actors3[index].state = 1;

                                actors3[index].frame = 0;

                                actors3[index].hurt = 0;

                                actors3[index].attackFrame = 0;

                                actors3[index].stunStart = 0;

                                actors3[index].stunDuration = 0;

                                actors3[index].attacking = 0;

                                actors3[index].countdown = 0;

                                actors3[index].attackTime = frameCounter;

                                // The pixel position is rebuilt from the tile: tile (3, 4) gives
                                // posX 56 and posY 80, which is the tile centre horizontally and
                                // its lower edge vertically.
                                actors3[index].posX = actors3[index].tileX * 16 + 8;

                                actors3[index].posY = (actors3[index].tileY + 1) * 16;

                                // On level 61 a respawned actor goes straight to state 1; on other
                                // levels it returns to idle state 0.
                                if (levelId == 61) {
                                    actors3[index].state = 1;
                                    break;
                                }
                                actors3[index].state = 0;
                            }
                            break;
                        case 0:
                            // State 0 wakes when the player is less than 96 px away on both axes.
                            // The actor then faces along the dominant axis and enters state 1.
                            if (absDx < 96 && absDy < 96) {
                                chooseEnemyDirection(absDx, absDy, dx, dy, index);
                                actors3[index].animDir = actors3[index].dir = actors3[index].nextDir;

                                actors3[index].state = 1;
                            }
                            break;
                        case 1:
                            // Headings are re-chosen only when the actor is aligned on a tile (x
                            // at the tile centre, y on a multiple of 16), which keeps movement on
                            // the grid.
                            if (actors3[index].posX % 16 == 8 && actors3[index].posY % 16 == 0) {
                                // Within sightRange on both axes, an actor that shares a tile row
                                // or column with the cursor heads along the dominant axis.
                                // Otherwise it heads along the shorter axis first. Example: dx=64,
                                // dy=-16 with no shared row or column gives a vertical heading,
                                // nextDir 0.
                                if (absDx <= actors3[index].sightRange && absDy <= actors3[index].sightRange) {
                                    if (actors3[index].tileX == cursorX || actors3[index].tileY == cursorY) {
                                        chooseEnemyDirection(absDx, absDy, dx, dy, index);
                                    } else if (absDx < absDy) {
                                        if (dx > 0) {
                                            actors3[index].nextDir = 3;
                                        } else {
                                            actors3[index].nextDir = 2;
                                        }
                                    } else if (dy > 0) {
                                        actors3[index].nextDir = 1;

                                    } else {
                                        actors3[index].nextDir = 0;
                                    }
                                } else {
                                    // Outside sightRange the actor simply heads along the dominant
                                    // axis.
                                    chooseEnemyDirection(absDx, absDy, dx, dy, index);
                                }
                                // canStep results 0, 1 and 2 are handled below. For kinds 5 and
                                // above, a 0 is promoted to 1, so those actors are never turned
                                // aside here.
                                int stepResult = canStep(actors3[index].tileX, actors3[index].tileY, actors3[index].posX, actors3[index].posY, actors3[index].nextDir, actors3[index].speed);
                                if (actors3[index].kind >= 5 && stepResult == 0) {
                                    stepResult = 1;
                                }
                                // When the step is refused, the actor tries the perpendicular
                                // direction that points toward the player: horizontal by dx if
                                // nextDir was vertical, vertical by dy otherwise. If canStep
                                // refuses that as well, it takes the opposite perpendicular, and
                                // that last choice is not tested again.
                                if (stepResult == 0) {
                                    if (actors3[index].nextDir < 2) {
                                        if (dx > 0) {
                                            actors3[index].dir = 3;
                                        } else {
                                            actors3[index].dir = 2;
                                        }
                                    } else if (dy > 0) {
                                        actors3[index].dir = 1;

                                    } else {
                                        actors3[index].dir = 0;
                                    }
                                    if (canStep(actors3[index].tileX, actors3[index].tileY, actors3[index].posX, actors3[index].posY, actors3[index].dir, actors3[index].speed) == 0) {
                                        if (actors3[index].nextDir < 2) {
                                            if (actors3[index].dir == 3) {
                                                actors3[index].dir = 2;
                                            } else {
                                                actors3[index].dir = 3;
                                            }
                                        } else if (actors3[index].dir == 0) {
                                            actors3[index].dir = 1;

                                        } else {
                                            actors3[index].dir = 0;
                                        }
                                    }
                                    actors3[index].animDir = actors3[index].dir;
                                } else if (stepResult == 1) {
                                    actors3[index].animDir = actors3[index].dir = actors3[index].nextDir;
                                } else if (stepResult == 2) {
                                    inLine = 1;

                                    actors3[index].dir = actors3[index].nextDir;

                                    actors3[index].animDir = 4;

                                }
                            } else if (actors3[index].dir != 0 && actors3[index].dir != 1) {
                                if (actors3[index].posY % 16 != 0) {
                                    actors3[index].dir = Math.abs(random.nextInt() % 2);
                                    actors3[index].animDir = actors3[index].dir;
                                }
                            } else if (actors3[index].posX % 16 != 8) {
                                actors3[index].dir = Math.abs(random.nextInt() % 2) + 2;
                                actors3[index].animDir = actors3[index].dir;
                            }
                            // Actors of category 5 to 8 call loadMenu while alertFlag is 1, at
                            // most once per npcHp[0] frames measured from timerStart.
                            if (actors3[index].category >= 5 && actors3[index].category <= 8 && alertFlag == 1 && ((elapsed = frameCounter - actors3[index].timerStart) < 0 ? 10000 - elapsed : elapsed) > npcHp[0]) {
                                loadMenu(index);
                                actors3[index].timerStart = frameCounter;
                            }
                            // scanPath receives 1 as its last argument for kinds 5 and up and 0
                            // otherwise. A result of 2 further down moves the actor to state 2.
                            pathResult = scanPath(actors3[index].sightRange, actors3[index].tileX, actors3[index].tileY, actors3[index].posX, actors3[index].posY, actors3[index].dir, actors3[index].kind >= 5 ? 1 : 0);
                            blocked = 0;
                            // Kind 5 alternates between a rest phase of column 3 frames after
                            // attackTime and an active phase of column 8 frames after holdTime;
                            // trigger stays 1 for the whole active phase.
                            if (actors3[index].kind == 5) {
                                // pathResult 在这里被用作计时
                                int trigger = 0;
                                if (actors3[index].attacking == 0) {
                                    if ((pathResult = frameCounter - actors3[index].attackTime) < 0) {
                                        pathResult = 10000 - pathResult;
                                    }
                                    if (pathResult > enemyStats[actors3[index].statsId][3]) {
                                        trigger = 1;
                                    }
                                } else {
                                    if ((pathResult = frameCounter - actors3[index].holdTime) < 0) {
                                        pathResult = 10000 - pathResult;
                                    }
                                    if (pathResult > enemyStats[actors3[index].statsId][8]) {
                                        actors3[index].attackTime = frameCounter;

                                        actors3[index].attacking = 0;
                                        actors3[index].animDir = actors3[index].dir;

                                    } else {
                                        trigger = 1;
                                    }
                                }
                                if (trigger == 1) {
                                    // While triggered, the 3x3 block of tiles centred on the actor
                                    // is checked against the cursor tile; an actor at (5, 7)
                                    // covers columns 4 to 6 and rows 6 to 8.
                                    int baseX = actors3[index].tileX - 1;
                                    int baseY = actors3[index].tileY - 1;
                                    for (int ox = 0; ox < 3; ox++) {
                                        for (int oy = 0; oy < 3; oy++) {
                                            if (baseX + ox >= 0 && baseY + oy >= 0 && baseX + ox == cursorX && baseY + oy == cursorY) {
                                                // Only the first contact of an active phase
                                                // (attacking still 0) with bonus at 0 registers the
                                                // catch and resets the menu; later updates in the
                                                // same phase only adjust animTimer.
                                                if (bonus == 0 && actors3[index].attacking == 0) {
                                                    caughtFlag = 1;
                                                    attackFlag2 = 1;
                                                    attackIndex = index;
                                                    attackFlag = 0;
                                                    attackActive = 0;
                                                    actors3[index].attackReady = 1;
                                                    resetMenu();
                                                }
                                                if (animTimer == 0) {
                                                    animTimer = actors3[index].holdPriority;
                                                    hitCount = frameCounter;
                                                } else if (animTimer > actors3[index].holdPriority) {
                                                    animTimer = actors3[index].holdPriority;

                                                    hitCount = frameCounter;
                                                }
                                            }
                                        }
                                    }
                                    // The active phase starts on the first triggered update, and
                                    // its start frame is stored in holdTime.
                                    if (actors3[index].attacking == 0) {
                                        actors3[index].attacking = 1;
                                        actors3[index].animDir = actors3[index].dir;

                                        actors3[index].holdTime = frameCounter;
                                    }
                                }
                            }
                            // blocked comes either from a scanPath result of 2 or from a canStep
                            // result of 2. Only a canStep result of 1 moves the actor, and it
                            // moves along animDir.
                            if (pathResult == 2) {
                                blocked = 1;
                            } else {
                                int stepResult = canStep(actors3[index].tileX, actors3[index].tileY, actors3[index].posX, actors3[index].posY, actors3[index].dir, actors3[index].speed);
                                if (actors3[index].kind >= 5 && stepResult == 0) {
                                    stepResult = 1;
                                }
                                if (stepResult == 1) {
                                    moveNpc(actors3[index].animDir, actors3[index].speed, index);
                                } else if (stepResult == 2) {
                                    blocked = 1;
                                }
                            }
                            // A blocked actor that is not hurt switches to state 2 with
                            // attackReady set and its wind-up timer starting now. Kind 5 actors
                            // never enter state 2 this way.
                            if (blocked == 1 && actors3[index].hurt == 0) {
                                if (actors3[index].kind != 5) {
                                    actors3[index].attacking = 0;
                                    actors3[index].state = 2;
                                    actors3[index].attackReady = 1;
                                    actors3[index].attackTime = frameCounter;
                                }
                            }
                            break;
                        case 2:
                            // In state 2, while no strike is in progress, the time since
                            // attackTime drives the wind-up frame at exactly 2 frames and the
                            // strike once column 3 of the stats row is exceeded.
                            if (actors3[index].attacking == 0) {
                                if ((elapsed = frameCounter - actors3[index].attackTime) < 0) {
                                    elapsed = 10000 - elapsed;
                                }
                                // attackReady is set when the actor arrives from state 1, so its
                                // first strike fires without the line-up test; later strikes
                                // require inLine.
                                if (actors3[index].attackReady == 1) {
                                    if (elapsed == 2) {
                                        actors3[index].attackFrame = 1;

                                    }
                                    if (elapsed > enemyStats[actors3[index].statsId][3]) {
                                        actors3[index].attacking = 1;
                                        actors3[index].attackReady = 0;
                                        actors3[index].countdown = 2;

                                        actors3[index].attackTime = frameCounter;

                                        if (2 == scanPath(actors3[index].sightRange, actors3[index].tileX, actors3[index].tileY, actors3[index].posX, actors3[index].posY, actors3[index].dir, blocked)) {
                                            // Hit chance is column 1 of the enemy row times 100,
                                            // divided by its sum with index 1 of the player's
                                            // stats, divided by 10. With 30 and 20: 3000/50 = 60,
                                            // then 6, and a roll of 0 to 8 hits when at most 8, so
                                            // always. With 10 and 30 the chance is 2 and rolls 0
                                            // to 4 hit, 5 out of 9.
                                            int chance = enemyStats[actors3[index].statsId][1] * 100 / (enemyStats[actors3[index].statsId][1] + gameData.players[playerIndex].stats[1]) / 10;
                                            int hit;
                                            if (Math.abs(random.nextInt() % 9) <= chance + 2) {
                                                hit = 1;
                                            } else {
                                                hit = 0;
                                            }
                                            // With bonus at 0 the outcome is stored in hitResult
                                            // as 1 for a hit or 2 for a miss; otherwise hitResult
                                            // keeps its old value.
                                            if (bonus == 0) {
                                                if (hit == 1) {
                                                    actors3[index].hitResult = 1;
                                                } else {
                                                    actors3[index].hitResult = 2;

                                                }
                                            }
                                            // Only kinds 0 and 1 apply hit handling here, and only
                                            // while attackFlag2 is still 0. With bonus at 0, each
                                            // strike counts in frameCount and a hit records the
                                            // attacker's index and direction and resets the menu.
                                            // With bonus set, a hit uses up one buffMode instead.
                                            if (attackFlag2 == 0) {
                                                switch (actors3[index].kind) {
                                                    case 0:
                                                    case 1:
                                                        if (bonus == 0) {
                                                            frameCount++;
                                                            if (hit == 1) {
                                                                attackFlag2 = 1;
                                                                attackDir = actors3[index].dir;

                                                                stage = 0;
                                                                attackIndex = index;
                                                                attackFlag = 0;
                                                                attackActive = 0;
                                                                resetMenu();

                                                            }
                                                        } else if (buffMode > 0 && hit == 1) {
                                                            buffMode--;
                                                        }
                                                }
                                            }
                                        } else if (actors3[index].countdown == 0) {
                                            actors3[index].attackFrame = 0;
                                            actors3[index].state = 1;
                                            actors3[index].attacking = 0;
                                            actors3[index].animDir = actors3[index].dir;
                                        }
                                    }
                                } else {
                                    // inLine requires the player to be within 30 px along the
                                    // facing axis and the cursor to be in the same tile column
                                    // (vertical facing) or row (horizontal facing).
                                    if (actors3[index].dir == 0 || actors3[index].dir == 1) {
                                        inLine = 0;
                                        if (absDiff(playerY, actors3[index].posY) <= 30 && cursorX == actors3[index].tileX) {
                                            inLine = 1;
                                        }
                                    } else if (actors3[index].dir == 2 || actors3[index].dir == 3) {
                                        inLine = 0;
                                        if (absDiff(playerX, actors3[index].posX) <= 30 && cursorY == actors3[index].tileY) {
                                            inLine = 1;
                                        }
                                    }
                                    // When lined up with a scan result of 2, the actor runs the
                                    // same wind-up and strike as above. When lined up without one,
                                    // it keeps walking along dir and runs the alert check at
                                    // tile-aligned positions.
                                    if (inLine == 1) {
                                        if (2 == scanPath(actors3[index].sightRange, actors3[index].tileX, actors3[index].tileY, actors3[index].posX, actors3[index].posY, actors3[index].dir, blocked)) {
                                            if (elapsed == 2) {
                                                actors3[index].attackFrame = 1;

                                            }
                                            if (elapsed > enemyStats[actors3[index].statsId][3]) {
                                                actors3[index].attacking = 1;
                                                actors3[index].attackReady = 0;
                                                actors3[index].countdown = 2;

                                                actors3[index].attackTime = frameCounter;

                                                int chance = enemyStats[actors3[index].statsId][1] * 100 / (enemyStats[actors3[index].statsId][1] + gameData.players[playerIndex].stats[1]) / 10;
                                                int hit;
                                                if (Math.abs(random.nextInt() % 9) <= chance + 2) {
                                                    hit = 1;
                                                } else {
                                                    hit = 0;
                                                }
                                                if (bonus == 0) {
                                                    if (hit == 1) {
                                                        actors3[index].hitResult = 1;
                                                    } else {
                                                        actors3[index].hitResult = 2;

                                                    }
                                                }
                                                if (attackFlag2 == 0) {
                                                    switch (actors3[index].kind) {
                                                        case 0:
                                                        case 1:
                                                            if (bonus == 0) {
                                                                frameCount++;
                                                                if (hit == 1) {
                                                                    attackFlag2 = 1;
                                                                    attackDir = actors3[index].dir;

                                                                    stage = 0;
                                                                    attackIndex = index;
                                                                    attackFlag = 0;
                                                                    attackActive = 0;
                                                                    resetMenu();

                                                                }
                                                            } else if (buffMode > 0 && hit == 1) {
                                                                buffMode--;
                                                            }
                                                    }
                                                }
                                            }
                                        } else {
                                            moveNpc(actors3[index].dir, actors3[index].speed, index);
                                            actors3[index].animDir = actors3[index].dir;

                                            if (actors3[index].posX % 16 == 8 && actors3[index].posY % 16 == 0) {
                                                if (actors3[index].category >= 5 && actors3[index].category <= 8 && alertFlag == 1) {
                                                    if ((elapsed = frameCounter - actors3[index].timerStart) < 0) {
                                                        elapsed = 10000 - elapsed;
                                                    }
                                                    if (elapsed > npcHp[0]) {
                                                        loadMenu(index);
                                                        actors3[index].timerStart = frameCounter;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (actors3[index].countdown == 0) {
                                        actors3[index].attackFrame = 0;
                                        actors3[index].state = 1;
                                        actors3[index].attacking = 0;
                                        actors3[index].animDir = actors3[index].dir;
                                    }
                                }
                            } else if (actors3[index].countdown > 0) {
                                actors3[index].countdown--;
                                if (actors3[index].countdown == 1) {
                                    switch (actors3[index].kind) {
                                        case 3:
                                            if (2 == scanPath(actors3[index].sightRange, actors3[index].tileX, actors3[index].tileY, actors3[index].posX, actors3[index].posY, actors3[index].dir, blocked)) {
                                                int chance;
                                                // For the actor at bossActorIndex on bossLevelId
                                                // under questId 37 the chance is fixed at 6, so
                                                // every roll from 0 to 8 hits.
                                                if (questId == 37 && bossLevelId == levelId && index == bossActorIndex) {
                                                    chance = 6;
                                                } else {
                                                    chance = enemyStats[actors3[index].statsId][1] * 100 / (enemyStats[actors3[index].statsId][1] + gameData.players[playerIndex].stats[1]) / 10;
                                                }
                                                int hit;
                                                if (Math.abs(random.nextInt() % 9) <= chance + 2) {
                                                    hit = 1;
                                                } else {
                                                    hit = 0;
                                                }
                                                if (bonus == 0) {
                                                    if (hit == 1) {
                                                        actors3[index].hitResult = 1;
                                                    } else {
                                                        actors3[index].hitResult = 2;

                                                    }
                                                }
                                                // Unlike kinds 0 and 1, this path does not check
                                                // attackFlag2 first.
                                                if (bonus == 0) {
                                                    if (hit == 1) {
                                                        attackFlag2 = 1;
                                                        attackDir = actors3[index].dir;

                                                        stage = 0;
                                                        attackIndex = index;
                                                        attackFlag = 0;
                                                        attackActive = 0;
                                                        resetMenu();

                                                    }
                                                } else if (buffMode > 0 && hit == 1) {
                                                    buffMode--;
                                                }
                                            }
                                            break;
                                        case 2:
                                        case 6:
                                            spawnPath(index);
                                            break;
                                    }
                                }
                            } else {
                                // When the countdown is over, the attack state is cleared and the
                                // timer restarts with attackReady at 0, so the next strike needs
                                // inLine.
                                actors3[index].attackFrame = 0;

                                actors3[index].attacking = 0;

                                actors3[index].attackReady = 0;

                                actors3[index].attackTime = frameCounter;
                            }
                            break;
                        case 3:
                            // State 3 keeps the actor stunned until stunDuration frames after
                            // stunStart, then returns it to state 1 with its attack state cleared.
                            if ((elapsed = frameCounter - actors3[index].stunStart) < 0) {
                                elapsed = 10000 - elapsed;
                            }
                            if (elapsed > actors3[index].stunDuration) {
                                actors3[index].attackFrame = 0;

                                actors3[index].state = 1;

                                actors3[index].attacking = 0;

                                actors3[index].animDir = actors3[index].dir;

                                actors3[index].countdown = 0;

                                actors3[index].attacking = 0;
                            }
                            break;
                        case 4:
                            // State 4 is dying. animDir 4 freezes the animation, and after more
                            // than 5 frames the actor is removed and a spawn of kind 0 at its
                            // index is queued.
                            actors3[index].animDir = 4;

                            if ((elapsed = frameCounter - actors3[index].timerStart) < 0) {
                                elapsed = 10000 - elapsed;
                            }
                            if (elapsed > 5) {
                                comboCount3++;

                                actors3[index].alive = 0;

                                stage = 1;

                                spawnPending = 1;

                                spawnActor = index;

                                spawnKind = 0;
                                // Column 7 of the stats row is the respawn delay used by state 8;
                                // a value of zero disables the actor instead.
                                if (enemyStats[actors3[index].statsId][7] > 0) {
                                    actors3[index].state = 8;

                                    actors3[index].timerStart = frameCounter;

                                } else {
                                    actors3[index].enabled = 0;

                                }
                                // Quest- and level-specific deaths advance bossStage. Only one
                                // branch applies, matched on questId first.
                                if (questId == 7) {
                                    if (bossStage < 10) {
                                        bossStage++;
                                    }
                                } else if (questId == 13 && levelId == 14) {
                                    if (index == 4) {
                                        bossStage = 1;

                                    }
                                } else if (questId == 20 && levelId == 37) {
                                    if (actors3[index].scriptId == 1000) {
                                        spawnPending = 1;
                                        spawnActor = index;
                                        spawnKind = 68;
                                    }
                                } else if (questId == 27 && levelId == 22) {
                                    if (actors3[index].scriptId == 2000) {
                                        bossStage = 1;

                                    }
                                } else if (questId == 31 && levelId == 94) {
                                    if (actors3[index].scriptId == 3000) {
                                        bossStage = 1;

                                    }
                                } else if (questId == 36 && levelId == 93) {
                                    if (index == 0) {
                                        bossStage = 1;

                                    }
                                } else if (questId == 37 && index == bossActorIndex && bossLevelId == levelId) {
                                    // The questId 37 boss queues spawn kind 76 and calls
                                    // loadIdTable. It stays in state 4 with enabled cleared and
                                    // then calls handleKey(6, false).
                                    bossStage++;

                                    loadIdTable();
                                    spawnPending = 1;

                                    spawnActor = index;

                                    spawnKind = 76;
                                    actors3[index].alive = 0;

                                    actors3[index].enabled = 0;

                                    actors3[index].state = 4;

                                    handleKey(6, false);
                                }
                            } else if (elapsed == 2) {
                                // Exactly 2 frames into dying, the hurt flag is cleared.
                                actors3[index].hurt = 0;

                            }
                            break;
                        case 6:
                            // State 6 starts a two-step attack whenever battleTurn is 1, and kind
                            // 2 calls spawnPath when the countdown reaches 1. Afterwards the actor
                            // returns to state 1 only if the player is within 48 px along the
                            // facing axis.
                            if (actors3[index].attacking == 0) {
                                if (battleTurn == 1) {
                                    actors3[index].attacking = 1;
                                    actors3[index].countdown = 2;

                                }
                            } else if (actors3[index].countdown > 0) {
                                actors3[index].countdown--;
                                if (actors3[index].countdown == 1 && actors3[index].kind == 2) {
                                    spawnPath(index);
                                }
                            } else {
                                actors3[index].attacking = 0;

                                dx = playerX - actors3[index].posX;

                                dy = playerY - actors3[index].posY;

                                absDx = dx > 0 ? dx : -dx;

                                absDy = dy > 0 ? dy : -dy;

                                if (actors3[index].dir < 2) {
                                    if (absDy <= 48) {
                                        actors3[index].state = 1;
                                    }
                                } else if (absDx <= 48) {
                                    actors3[index].state = 1;
                                }
                            }
                            break;
                    }
                    // Unless animDir is 4, actors with kind >= 0 call setTileRange, and their
                    // frame cycles 0, 1, 2, 3, 0.
                    if (actors3[index].animDir != 4) {
                        if (actors3[index].kind >= 0) {
                            setTileRange(index);

                            if (actors3[index].frame < 3) {
                                actors3[index].frame++;
                            } else {
                                actors3[index].frame = 0;
                            }
                        }
                    }
                }
            }
        }
        // At most one spawn is issued per update; a later death in the same loop overwrites the
        // spawnActor and spawnKind of an earlier one.
        if (spawnPending == 1) {
            spawnProjectile(spawnActor, spawnKind);
        }
    }
}
