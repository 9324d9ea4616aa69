/*
 * Runs per-frame combat and grid movement, with all state kept in the public fields below.
 * updateCombat gathers every source of player damage into damageTaken: timed damage over time,
 * melee enemies, ranged bullets and area effects. It also settles the player's own hits on enemies
 * flagged through hitType. Only at the end does it subtract the total from the player's hp and
 * apply knockback or grid alignment. monsterNormalAttack and addRandomDamage feed damageTaken, and
 * updateMovement steps the player and slides around corners. getMenuIndex and getEdgeExit test the
 * current tile cursorX, cursorY against zones and map edges.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
    public boolean paused;
    public byte[] buffer2;
    public static Graphics graphics;
    public Image backImage;
    public static int screenHeight;
    public static int screenWidth;
    public short mode2;
    public short scrollY;
    public byte stage;
    public int cameraX2, cameraY;
    public FrameData gameData;
    public byte enemyCount, enemyCount2;
    public byte[][] mapTiles, animData;
    public Image[] frameImages, buttonImages, effectImages, effectImages2, tileImages, buttonImages2;
    public byte[][] floorTiles;
    /**
     * Frame clock used to time-stamp hits, damage numbers and effect countdowns.
     */
    public int frameCounter;
    public Random random;
    /**
     * frameCount counts bullets that reached the player; it is compared with missed attacks to
     * decide whether a zero damage number is shown.
     */
    public int frameCount, activeEnemyIndex, attackActive2, endX;
    public int cursorIndex, bonusTime, alertFlag;
    /**
     * Three area-effect slots, each with a delay phase (phase 0), an active phase (phase 1) with a
     * duration, a level and nine target cells.
     */
    public GameState[] monsters;
    public int attackFlag, attackActive;
    /**
     * comboCount 1 turns on damage over time: every animTimer frames the player loses maxHp/25,
     * and hitCount holds the frame of the last tick.
     */
    public int comboCount, hitCount, animTimer;
    /**
     * bonusTable[1] is added to the player's damage, and bonusTable[0] minus bonusTable[1] is the
     * span of the random extra; bonusTable[0] is also subtracted from enemy attacks.
     */
    public int[] bonusTable;
    /**
     * Indexed by an enemy's statId; column 1 serves as dodge against the player and as bullet
     * accuracy, while columns 0 and 9 build attack and defence.
     */
    public int[][] enemyStats;
    public boolean autoMove;
    public int screenId;
    public int bestLevel, bestCount;
    /**
     * playerX, playerY are pixel positions and cursorX, cursorY the tile they occupy; chunkIndex
     * is the side-step direction used to slide around a blocked corner, or -1 when not sliding.
     */
    public int playerX, playerY, cursorX, cursorY, facing, chunkIndex, chunkOffset;
    /**
     * attackFlag2 1 marks the player as being hit; attackDir is the direction of that hit and of
     * the later knockback.
     */
    public int attackLevel, damageTaken, attackFlag2, attackDir, attackIndex, bonus;
    /**
     * buffMode counts charges that destroy an incoming bullet when bonus is non-zero.
     */
    public int buffMode, chapter;
    public short levelId;
    public boolean moving;
    public byte eventId, playerIndex;
	public int dropX;
	public int damageShown, damageTick;
    public byte baseFlag;
    public Enemy[] actors3;
    /**
     * Bullet slots: phase 2 means flying, and phase 1 means a hit whose result is applied on the
     * next frame.
     */
    public Bullet[] bullets;
    private int seedBase;
    /*
     *  Update battle state:
     *
     *  - player-monster hits,
     *  - ranged bullets,
     *  - area effect timers & effect grids,
     *  - damage numbers & death.
     *
     *  所有此次battle相关的对象信息更新在此方法中
     */
    public final void updateCombat() {
        // Set when damage this frame must not push the player back, as for timed ticks, type 5
        // enemies and area effects.
        int hitWallOrSomething = 0;
        int naturalAttack = 0;
        int battleLock = 0;
        int orientation = 0;
        int attackDefense = 0;
        // Any source that sets this makes the final block apply damageTaken to hp and show it.
        int hasBullet = 0;
        // Missed attacks this frame, compared with frameCount near the end.
        int totalHit = 0;
        damageTaken = 0;
        //持续伤害,每隔 animTimer 帧结算一次
        if (comboCount == 1) {
            int result;
            if ((result = frameCounter - hitCount) < 0)
                result = 10000 - result;
            // Example: with animTimer 30 and hitCount 100, the tick comes at frame 131; with maxHp
            // 500, each tick costs 20 hp.
            if (result > animTimer) {
                damageTaken += gameData.entries[playerIndex].maxHp / 25;
                hasBullet = 1;
                hitWallOrSomething = 1;
                hitCount = frameCounter;
            }
        }
        //遍历怪物
        for (int i = 0; i < enemyCount; i++) {
            //跳过无效或已倒下的怪物
            if (actors3[i].active != 1 || actors3[i].hp <= 0)
                continue;
            // Enemies in state 2 skip attacking but can still be hit below.
            if (actors3[i].state != 2) {
                //攻击行为
                switch (actors3[i].type) {
                    case 0:
                    case 1:
                        //怪物处于攻击状态时攻击主角
                        if (actors3[i].attackState == 1)
                            monsterNormalAttack(i);
                        //统计落空的攻击
                        if (actors3[i].state == 1 && actors3[i].attackState == 2)
                            totalHit++;
                        // Ends the hit state this enemy caused, so that this frame's damage is
                        // applied and stage returns to 1.
                        if (actors3[i].state == 1 && attackIndex == i && attackFlag2 == 1) {
                            attackFlag2 = 0;
                            hasBullet = 1;
                            stage = 1;
                        }
                        break;
                    case 3:
                        // Type 3 acts only in state 0, and only attacks while it is the enemy that
                        // put the player in the hit state.
                        if (actors3[i].state != 0)
                            break;
                        if (attackIndex == i && attackFlag2 == 1) {
                            if (actors3[i].attackState == 1)
                                monsterNormalAttack(i);
                            attackFlag2 = 0;
                            hasBullet = 1;
                            stage = 1;
                        }
                        //统计落空的攻击
                        if (actors3[i].attackState == 2)
                            totalHit++;
                        break;
                    case 5:
                        // strikeFlag is a one-shot trigger, cleared once its damage is added.
                        if (actors3[i].strikeFlag == 1) {
                            monsterNormalAttack(i);
                            actors3[i].strikeFlag = 0;
                            hasBullet = 1;
                        } else if (attackIndex == i && attackFlag2 == 1) {
                            attackFlag2 = 0;
                            stage = 1;
                        }
                            // Set for every type 5 enemy on each pass, so while one is checked
                            // here the player is not knocked back this frame.
                            hitWallOrSomething = 1;
                        break;
                }
            }
            // hitType 1 is a player normal attack on this enemy. orientation records whether the
            // enemy may be pushed, tested in the player's facing direction unless its type is 5 or
            // more.
            if (actors3[i].hitType == 1) {
                if (actors3[i].type < 5) {
                    if (canStep(actors3[i].width, actors3[i].height, actors3[i].x, actors3[i].y, facing, 16) > 0)
                        orientation = 1;
                } else
                    orientation = 1;
                //判断此次攻击是否结算伤害
                if (playerIndex == 0) {
                    if (attackLevel > 1)
                        naturalAttack = 1;
                } else {
                    if (attackLevel == 1)
                        naturalAttack = 1;
                }
                //结算主角对怪物的伤害
                if (naturalAttack == 1) {
                    handleKey(gameData.entries[playerIndex].actionCodes[0][0], gameData.entries[playerIndex].actionCodes[0][1]);
                    int enemyDodge, rand;
                    // Event 37 on the matching level and enemy slot bonusTime uses fixed values
                    // instead of the stat table.
                    if (eventId == 37 && cursorIndex == levelId && i == bonusTime)
                        enemyDodge = 100;
                    else
                        enemyDodge = enemyStats[actors3[i].statId][1];
                    // Example: player stat 50 against dodge 50 gives 50*100/100/10 = 5, so a roll
                    // of 0..8 hits when it is at most 7, eight chances in nine.
                    rand = gameData.entries[playerIndex].stats[1] * 100 / (enemyDodge + gameData.entries[playerIndex].stats[1]) / 10;
                    random.setSeed(getTime());
                    int key;
                    int status;
                    if ((status = Math.abs(random.nextInt() % 9)) <= rand + 2) {
                        if (playerIndex == 0)
                            playSound(4, false);
                        key = 1;
                    } else
                        key = 0;
                    if (key == 1) {
                        int ranNum;
                        // When bonusTable[0] is not above bonusTable[1], ranNum keeps that zero or
                        // negative difference.
                        if ((ranNum = bonusTable[0] - bonusTable[1]) > 0) {
                            random.setSeed(getTime());
                            ranNum = Math.abs(random.nextInt() % ranNum);
                        }
                        if (eventId == 37 && cursorIndex == levelId && i == bonusTime)
                            attackDefense = 200;
                        else
                            attackDefense = enemyStats[actors3[i].statId][9] * 3 / 2 + enemyStats[actors3[i].statId][0] * 3 / 10;
                        // Example: stats[4] 40, bonusTable[1] 5 and ranNum 3 against stats 9 and 0
                        // of 10 and 20 (defence 15 + 6 = 21) give damage 27; any result at or
                        // below 0 becomes 1.
                        if (gameData.entries[playerIndex].stats[4] + bonusTable[1] + ranNum - attackDefense <= 0)
                            actors3[i].damage = 1;
                        else
                            actors3[i].damage = gameData.entries[playerIndex].stats[4] + bonusTable[1] + ranNum - attackDefense;
                        actors3[i].hp -= actors3[i].damage;
                    } else
                        actors3[i].damage = 0;
                    // A miss still shows a 0; activeEnemyIndex and endX record which enemy and
                    // frame the display belongs to.
                    actors3[i].shownDamage = actors3[i].damage;
                    actors3[i].showDamage = 1;
                    actors3[i].damageTime = frameCounter;
                    activeEnemyIndex = i;
                    endX = frameCounter;
                    attackActive2 = 1;
                }
                //击退怪物
                if (orientation == 1) {
                    int moveOffset = 0;
                    // Player 0 pushes the enemy chunkOffset pixels at attackLevel above 2 and a
                    // full 16-pixel tile at level 2; other players push a tile at level 1. Damage
                    // 0 never pushes.
                    if (playerIndex == 0) {
                        //是否可以击退怪物
                        if (attackLevel > 2 && actors3[i].damage > 0)
                            moveOffset = 1;
                        else if (attackLevel == 2 && actors3[i].damage > 0)
                            moveOffset = 2;
                    } else {
                        if (attackLevel == 1 && actors3[i].damage > 0)
                            moveOffset = 2;
                    }
                    if (moveOffset > 0) {
                        int moveStep = chunkOffset;
                        if (moveOffset == 2)
                            moveStep = 16;
                        moveNpc(facing, moveStep, i);
                    }
                }
                //攻击结束后清除受击标记
                naturalAttack = 0;
                // hitType stays 1 until the attack reaches these levels, so the enemy is examined
                // again on later frames until then.
                if (playerIndex == 0) {
                    if (attackLevel == 1)
                        naturalAttack = 1;
                } else {
                    if (attackLevel == 0)
                        naturalAttack = 1;
                }
                if (naturalAttack == 1)
                    actors3[i].hitType = 0;
                if (actors3[i].hp <= 0)
                    onSpriteDefeated(i);
                // Called on every hit pass, whether the enemy moved or not.
                setTileRange(i);
            } else if (actors3[i].hitType == 2) {//处理技能攻击
                // A skill hit always lands, with no dodge roll; unlike the normal attack, a
                // negative bonus span is also rolled through abs.
                handleKey(gameData.entries[playerIndex].actionCodes[0][0], gameData.entries[playerIndex].actionCodes[0][1]);
                int ranNum = bonusTable[0] - bonusTable[1];
                random.setSeed(getTime());
                if (ranNum != 0)
                    ranNum = Math.abs(random.nextInt() % ranNum);
                switch (actors3[i].hitSkill) {
                    case 1:
                        // Skill 1 multiplies the base by 2 plus (counters[0][0] - 1) / 3, so a
                        // counter of 7 gives 4 times the base.
                        int rand2 = (gameData.counters[0][0] - 1) / 3;
                        rand2 += 2;
                        attackDefense = (gameData.entries[playerIndex].stats[4] + bonusTable[1] + ranNum) * rand2;
                        naturalAttack = 0;
                        break;
                    case 7:
                        attackDefense = (gameData.entries[playerIndex].stats[4] + bonusTable[1] + ranNum) * 15 / 10;
                        naturalAttack = 1;
                        break;
                    case 15:
                        attackDefense = 30;
                        naturalAttack = 1;
                        break;
                    case 16:
                        attackDefense = 60;
                        naturalAttack = 1;
                        break;
                    case 17:
                        attackDefense = 50;
                        naturalAttack = 0;
                        break;
                    case 18:
                        attackDefense = 60;
                        naturalAttack = 0;
                        break;
                    case 19:
                        attackDefense = 100;
                        naturalAttack = 0;
                        break;
                }
                actors3[i].damage = attackDefense;
                actors3[i].hp -= attackDefense;
                actors3[i].shownDamage = attackDefense;
                actors3[i].showDamage = 1;
                actors3[i].damageTime = frameCounter;
                activeEnemyIndex = i;
                endX = frameCounter;
                attackActive2 = 1;
                // naturalAttack here means the skill also pushes the enemy one tile along its
                // hitDir, not the player's facing.
                if (naturalAttack == 1) {
                    //击退怪物
                    if (actors3[i].type < 5) {
                        if (canStep(actors3[i].width, actors3[i].height, actors3[i].x, actors3[i].y, actors3[i].hitDir, 16) > 0)
                            orientation = 1;
                    } else
                        orientation = 1;
                    if (orientation == 1) {
                        moveNpc(actors3[i].hitDir, 16, i);
                        setTileRange(i);
                    }
                }
                if (actors3[i].hp <= 0)
                    onSpriteDefeated(i);
                // Skill hits are always cleared after one pass, so each one settles once.
                actors3[i].hitType = 0;
            }
		}
		// Bullets and area effects run only in chapters 1 and 3; the loop reads ten bullet slots.
		if (bullets != null && (chapter == 1 || chapter == 3))
		{
			int result;
			//处理子弹逻辑
			for (int i = 0; i < 10; i++)
			{
				if (bullets[i].active != 1)
					continue;
				if (bullets[i].phase == 2)
				{
					// A flying bullet is removed once it leaves the camera view; the bottom 16
					// pixels of the screen count as outside.
					if (bullets[i].x - cameraX2 >= 0 && bullets[i].y - cameraY >= 0 && bullets[i].x - cameraX2 <= screenWidth && bullets[i].y - cameraY <= screenHeight - 16)
					{
						// canStep 0 means blocked and 1 free to advance one 16-pixel tile; 2 is
						// handled as a hit below.
						if ((result = canStep(bullets[i].width, bullets[i].height, bullets[i].x, bullets[i].y, bullets[i].dir, 16)) == 0)
						{
							bullets[i].active = 0;
						}
						else if (result == 1)
						{
							switch (bullets[i].dir)
							{
								case 0:
								{
									bullets[i].y -= 16;
									break;
								}
								case 1:
								{
									bullets[i].y += 16;
									break;
								}
								case 2:
								{
									bullets[i].x -= 16;
									break;
								}
								case 3:
								{
									bullets[i].x += 16;
									break;
								}
							}
							updateEffectCell(i);
						}
						//此子弹此次命中触发
						else if (result == 2)
						{
							// With bonus 0 the hit is rolled; otherwise a buff charge, if one
							// remains, destroys the bullet, and with none it stays in flight
							// unchanged.
							if (bonus == 0)
							{
								frameCount++;
								int rand;
								if (eventId == 37 && cursorIndex == levelId && bullets[i].owner == bonusTime)
									rand = 6;
								else
									//命中率
									rand = (enemyStats[actors3[bullets[i].owner].statId][1] * 100 / (enemyStats[actors3[bullets[i].owner].statId][1] + gameData.entries[playerIndex].stats[1])) / 10;
								int stat;
								int result_6;
								if ((stat = Math.abs(random.nextInt() % 9)) <= rand + 2)
									result_6 = 1;
								else
									result_6 = 0;
								if (bonus == 0)
								{
									if (result_6 == 1)
										bullets[i].result = 1;
									else
										bullets[i].result = 2;
								}
								//主角被击中,进入受击状态
								if (attackFlag2 == 0 && result_6 == 1)
								{
									attackFlag2 = 1;
									attackDir = bullets[i].dir;
									stage = 0;
									attackActive = 0;
									attackFlag = 0;
									resetMenu();
								}
								// Damage is applied on the next frame, in phase 1.
								bullets[i].phase = 1;
							}
							else if (buffMode > 0)
							{
								buffMode--;
								bullets[i].active = 0;
							}
						}
					}
					else
					{
						bullets[i].active = 0;
					}
				}
				else if (bullets[i].phase == 1)
				{
					// A hit adds the owner's normal attack and ends the hit state; hasBullet makes
					// the final block apply it.
					if (bullets[i].result == 1)
					{
						monsterNormalAttack(bullets[i].owner);
						bullets[i].result = 0;
						attackFlag2 = 0;
						hasBullet = 1;
						stage = 1;
					}
					// A type 6 owner starts damage over time at its dotInterval even when the
					// bullet missed.
					if (actors3[bullets[i].owner].type == 6)
					{
						comboCount = 1;
						animTimer = actors3[bullets[i].owner].dotInterval;
						hitCount = frameCounter;
					}
					if (bullets[i].result == 2)
						totalHit++;
					bullets[i].active = 0;
				}
			}
			//范围效果
			if (alertFlag == 1)
			{
				for (int i = 0; i < 3; i++)
				{
					if (monsters[i].active == 1)
					{
						//倒计时阶段
						if (monsters[i].phase == 0)
						{
							// Example: delay 6 needs six frames whose counter is a multiple of 3,
							// about eighteen frames, before the effect turns on.
							if (monsters[i].delay > 0)
							{
								//每3次,冷却减一
								if (frameCounter % 3 == 0)
								{
									monsters[i].delay--;
								}
							}
							else
							{
								monsters[i].phase = 1;
								battleLock = 1;
							}
						}
						//生效阶段
						else
						{
							// Active effects lose one duration per frame and switch off at 0.
							battleLock = 1;
							//这个效果持续时间-1
							if (monsters[i].duration > 0)
							{
								monsters[i].duration--;
							}
							//如果时间效果已经结束
							if (monsters[i].duration == 0)
							{
								monsters[i].active = 0;
							}
						}
						//效果生效中
						if (battleLock == 1 && monsters[i].phase == 1 && monsters[i].active == 1)
						{
							//遍历效果矩阵
							for (int j = 0; j < 9; j++)
							{
								//如果当前地图坐标在效果矩阵中
								if (monsters[i].cells[j][0] == cursorX && monsters[i].cells[j][1] == cursorY)
								{
									// Damage lands only while the decremented duration is 4 (full)
									// or 3 (half): 30/15, 60/30 or 90/45 for levels 0 to 2.
									switch (monsters[i].level)
									{
										case 0:
										{
											if (monsters[i].duration == 4)
											{
												damageTaken += 30;
											}
											else if (monsters[i].duration == 3)
											{
												damageTaken += 15;
											}
											break;
										}
										case 1:
										{
											if (monsters[i].duration == 4)
											{
												damageTaken += 60;
											}
											else if (monsters[i].duration == 3)
											{
												damageTaken += 30;
											}
											break;
										}
										case 2:
										{
											if (monsters[i].duration == 4)
											{
												damageTaken += 90;
											}
											else if (monsters[i].duration == 3)
											{
												damageTaken += 45;
											}
											break;
										}
									}
									// While more than two frames remain, standing in the cells
									// keeps the player in the hit state with no push back.
									if (monsters[i].duration > 2)
									{
										attackFlag2 = 1;
										hitWallOrSomething = 1;
									}
								}
							}
						}
						// Once the effect is nearly over and nothing hurt the player this frame,
						// the hit state is released.
						if (monsters[i].duration <= 2 && damageTaken == 0)
						{
							attackFlag2 = 0;
						}
					}
				}
			}
			// When the missed attacks counted this frame equal frameCount and no damage arrived, a
			// 0 is shown and the count restarts.
			if (frameCount > 0 && frameCount == totalHit && damageTaken == 0 && hasBullet == 0)
			{
				frameCount = 0;
				dropX = 0;
				damageShown = 1;
				damageTick = frameCounter;
			}
		}
        //主角伤害状态
        if (hasBullet == 1) {
            frameCount = 0;
            // dropX is the damage number shown; hp at 0 or below sets bestCount 11 and resets the
            // menu, and the rest of this block still runs.
            dropX = damageTaken;
            damageShown = 1;
            damageTick = frameCounter;
            gameData.entries[playerIndex].hp -= damageTaken;
            if (gameData.entries[playerIndex].hp <= 0) {
                bestCount = 11;
                resetMenu();
            }
            if (hitWallOrSomething == 0) {
                short result;
                // Knockback of one tile along attackDir if free; otherwise the player is snapped
                // back onto the grid.
                if ((result = checkMove(attackDir, 16)) == 1) {
                    shiftPosition(attackDir, 16);
                    updateCursorTile();
                } else {
                    //对齐到格子
                    if (facing == 0 || facing == 1) {
                        // Grid rule: playerY sits on a tile's lower edge and playerX on its
                        // centre, so cursorY 4 gives y 80 and cursorX 3 gives x 56.
                        if (playerY % 16 != 0) {
                            playerY = (cursorY + 1) * 16;
                        }
                    } else if (facing == 2 || facing == 3) {
                        if (playerX % 16 != 8) {
                            playerX = cursorX * 16 + 8;
                        }
                    }
                }
                // Any movement in progress stops after a hit.
                moving = false;
            }
        } else {
            // With no damage, player 0's attack at level above 1 lunges chunkOffset pixels forward
            // unless moveTable holds 1 for this move type and level; the tile is refreshed even
            // when blocked.
            if (playerIndex == 0 && attackLevel > 1 && GameTables.moveTable[gameData.entries[playerIndex].moveType][attackLevel - 1] != 1) {
                if (checkMove(facing, chunkOffset) == 1)
                    shiftPosition(facing, chunkOffset);
                updateCursorTile();
            }
        }
    }

    //移动人物
    public final void shiftPosition(int dir, int step) {
        // Direction codes are 0 up, 1 down, 2 left, 3 right; any other value leaves the position
        // unchanged, and no collision is checked here.
        if (dir == 0)
            playerY -= step;
        else if (dir == 1)
            playerY += step;
        else if (dir == 2)
            playerX -= step;
        else if (dir == 3)
            playerX += step;
    }

    //按方向移动怪物
    public final void moveNpc(int dir, int step, int active) {
        // Uses the same direction codes as shiftPosition on enemy slot active; the callers decide
        // whether the enemy may move.
        if (dir == 0) {
            actors3[active].y -= step;
        } else if (dir == 1) {
            actors3[active].y += step;
        } else if (dir == 2) {
            actors3[active].x -= step;
        } else if (dir == 3) {
            actors3[active].x += step;
        }
    }

    /**
     * Minimum damage when an enemy attack does not beat the player's defence, banded by value: 5
     * gives 1..4, 45 gives 12..17 and 200 gives 25..39; values below 0 or above 200 add nothing.
     */
    public final void addRandomDamage(int value) {
        if (value >= 0 && value < 10) {
            damageTaken += Math.abs(random.nextInt() % 4) + 1;
        } else if (value >= 10 && value < 20) {
            damageTaken += Math.abs(random.nextInt() % 7) + 3;
        } else if (value >= 20 && value < 30) {
            damageTaken += Math.abs(random.nextInt() % 7) + 8;
        } else if (value >= 30 && value < 60) {
            damageTaken += Math.abs(random.nextInt() % 6) + 12;
        } else if (value >= 60 && value < 90) {
            damageTaken += Math.abs(random.nextInt() % 10) + 15;
        } else if (value >= 90 && value < 120) {
            damageTaken += Math.abs(random.nextInt() % 12) + 18;
        } else if (value >= 120 && value <= 200) {
            damageTaken += Math.abs(random.nextInt() % 15) + 25;
        }
    }

    /**
     * 怪物攻击主角
     */
    public final void monsterNormalAttack(final int index) {
        // Uses action code pair 1, where the player's own attacks use pair 0.
        handleKey(gameData.entries[playerIndex].actionCodes[1][0], gameData.entries[playerIndex].actionCodes[1][1]);
        int attack2, attack3;
        if (eventId == 37 && cursorIndex == levelId && index == bonusTime)
            attack2 = 200;
        else
            attack2 = enemyStats[actors3[index].statId][9];
        if (eventId == 37 && cursorIndex == levelId && index == bonusTime)
            attack3 = 375;
        else
            attack3 = enemyStats[actors3[index].statId][9] * 3 / 2 + enemyStats[actors3[index].statId][0];
        // Example: stat 9 of 20 and stat 0 of 30 give 30 + 30 = 60 attack, so against defence 40
        // and bonusTable[0] 10 the player takes 10. At 0 or below, stat 9 of 20 gives 8..14
        // instead.
        if (attack3 - gameData.entries[playerIndex].stats[5] - bonusTable[0] <= 0)
            addRandomDamage(attack2);
        else
            damageTaken += attack3 - gameData.entries[playerIndex].stats[5] - bonusTable[0];
        // Cleared so the attack lands once; another hit needs attackState set to 1 again.
        actors3[index].attackState = 0;
    }

    public final int getMenuIndex() {
        int openMenu = 0;
        if (floorTiles != null) {
            for (int i = 0; i < floorTiles.length; i++) {
                // Each row is an inclusive tile rectangle x1, y1, x2, y2; the result is 11 plus
                // the index of the last row containing the cursor (row 2 gives 13), or 0 when none
                // match.
                if (floorTiles[i][0] <= cursorX && cursorX <= floorTiles[i][2] && floorTiles[i][1] <= cursorY && cursorY <= floorTiles[i][3]) {
                    openMenu = i + 11;
                }
            }
            return openMenu;
        }
        return openMenu;
    }

    /**
     * 检测角色是否位于边界区域，获取边界区域的触发功能
     */
    public final int getEdgeExit() {
        int index2 = 0;
        // While sliding around a corner, the slide direction is tested instead of facing.
        int pass = chunkIndex != -1 ? chunkIndex : facing;
        // animData[d] holds the from/to range along edge d, and a from value of 0 turns that exit
        // off. Results 1 to 4 are top, bottom, left and right; the bottom and right edges come
        // from the row count and the last row's length.
        if (pass == 0) {
            if (animData[0][0] != 0 && cursorY == 0 && cursorX >= animData[0][0] && cursorX <= animData[0][1])
                index2 = 1;
        } else if (pass == 1) {
            if (animData[1][0] != 0 && cursorY == mapTiles.length - 1 && cursorX >= animData[1][0] && cursorX <= animData[1][1])
                index2 = 2;
        } else if (pass == 2) {
            if (animData[2][0] != 0 && cursorX == 0 && cursorY >= animData[2][0] && cursorY <= animData[2][1])
                index2 = 3;
        } else if (pass == 3) {
            if (animData[3][0] != 0 && cursorX == mapTiles[mapTiles.length - 1].length - 1 && cursorY >= animData[3][0] && cursorY <= animData[3][1])
                index2 = 4;
        }

        return index2;
    }

    //更新人物行动
    public final void updateMovement() {
        // bestLevel is a queued facing, applied once and reset to -1.
        if (bestLevel != -1) {
            facing = bestLevel;
            bestLevel = -1;
        }
        short result;
        //检测是否可以移动
        if ((result = checkMove(facing, chunkOffset)) == 1) {
            chunkIndex = -1;
            moveCursor(chunkOffset, facing);
        } else if (result == 0) {
            // Already sliding: keep going while free, otherwise stop.
            if (chunkIndex != -1) {
                if (checkMove(chunkIndex, chunkOffset) == 1)
                    moveCursor(chunkOffset, chunkIndex);
                else {
                    chunkIndex = -1;
                    moving = false;
                }
            } else if (chunkIndex == -1) {
                chunkIndex = facing;
                // Blocked vertically: slide left or right; when both are free, the half of the
                // tile picks the side, so playerX 37 (37 % 16 = 5) slides left. If neither side is
                // free, no slide starts.
                if (chunkIndex == 0 || chunkIndex == 1) {
                    short result2, result3;
                    result2 = checkMove(2, chunkOffset);
                    result3 = checkMove(3, chunkOffset);
                    if (result2 == 1 && result3 == 1) {
                        if (playerX % 16 < 8)
                            chunkIndex = 2;
                        else
                            chunkIndex = 3;
                    } else if (result2 == 1 && result3 == 0)
                        chunkIndex = 2;
                    else if (result2 == 0 && result3 == 1)
                        chunkIndex = 3;
                    else
                        chunkIndex = -1;
                } else if (chunkIndex == 2 || chunkIndex == 3) {
                    // Blocked horizontally: the same choice between up and down, made by playerY
                    // within its tile.
                    short result2, result3;
                    result2 = checkMove(0, chunkOffset);
                    result3 = checkMove(1, chunkOffset);
                    if (result2 == 1 && result3 == 1) {
                        if (playerY % 16 < 8)
                            chunkIndex = 0;
                        else
                            chunkIndex = 1;
                    } else if (result2 == 1 && result3 == 0)
                        chunkIndex = 0;
                    else if (result2 == 0 && result3 == 1)
                        chunkIndex = 1;
                    else
                        chunkIndex = -1;
                }
                if (chunkIndex != -1)
                    moveCursor(chunkOffset, chunkIndex);
            }
        }
        // With baseFlag 1, outside screen 3 and without autoMove, each call moves one step and
        // then stops.
        if (baseFlag == 1 && !autoMove && screenId != 3)
            moving = false;
    }
}
