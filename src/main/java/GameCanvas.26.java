/*
 * Loads the data and images for one stage of a Canvas game into public fields that these methods
 * and the rest of the class share. loadStageData reads index tables from /r/id.dat and adds up
 * per-level and per-subStage sizes to get byte offsets. It uses them to read fixed-size records
 * from /r/gusangdata.dat and map blocks from /r/gdata.dat, then builds Enemy, trap, bullet and
 * hpValue state for the current levelId and subStage. loadImages3 reads the scratchB codes that
 * loadStageData leaves behind, so it must run after it. loadTitleAssets fills the title and menu
 * image arrays, choosing a set by screenId.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
	public boolean paused;
	public short mode2;
	public short scrollY;
	public byte stage;
	public byte enemyCount;
	public byte enemyCount2;
	/**
	 * Three bytes read from /r/id.dat for the current subStage; element 2 becomes both chapter and
	 * buttonType.
	 */
	public byte[] flags2;
	public byte[][] animData;
	public Image[] itemIcons;
	public Image[] buttonIcons;
	public Image[] hudImages;
	public Image[] armImages;
	public Image[] effectImages2;
	public byte[][] floorTiles;
	/**
	 * Element 0 is the sum of a second per-level table over all levels before levelId, and element
	 * 1 is that table's entry for levelId.
	 */
	public int[] flags3;
	public int frameCounter;
	public int[] counters;
	public String message;
	public int fadeTime;
	public int hpValue;
	public int cursorIndex;
	public int bonusTime;
	public int battleTurn;
	public int alertFlag;
	public int[] npcHp;
	public GameState[] monsters;
	public int menuIndex;
	public int[][] enemyStats;
	public Trap[] traps;
	public int countdown2;
	public short[][] counters2;
	public int screenId;
	/**
	 * One 12-byte record per enemy; every byte is stored with a -127 bias and decoded by adding
	 * 127.
	 */
	public byte[][] monsterData;
	public byte[][] musicData;
	public byte[][] talentData;
	public byte[] charMapData;
	public byte[] configBytes;
	public byte[] effectMapData;
	public byte[] packetBytes;
	/**
	 * Ten per-slot codes read from /r/gusangdata.dat and normalized in loadStageData; loadImages3
	 * picks icon images from them.
	 */
	public byte[] scratchB;
	public byte[] slotData;
	public byte[] mapBytes;
	public byte[] mapAttributes;
	public Image[] mainImages;
	public Image[] bossImages;
	public Image[] gameOverImages;
	public Image[] creditImages;
	/**
	 * A single shared stream, reopened for each section because skip only moves forward from the
	 * current position.
	 */
	public InputStream resourceStream;
	public int chapter;
	public short levelId;
	public short subStage;
	public byte eventId;
	public int bossStage;
	public Enemy[] actors3;
	public Bullet[] bullets;
	public byte buttonType;
	public Image titleImage;
	public ImageArchive enemyLoader;
	public ImageArchive firstLayer;
	public ImageArchive helpMenu;
	private int digestD;

    /**
     * Reads the tables for levelId and subStage in a fixed order: offsets first, then sections,
     * then map blocks, then enemy objects. Each try block swallows any exception, so a failed read
     * leaves later fields at whatever they held before.
     */
    public final void loadStageData() {
        short offsetA = 0;
        short offsetB = 0;
        short offsetC = 0;
        short offsetD = 0;
        short offsetE = 0;
        short offsetF = 0;
        short offsetG = 0;
        short offsetH = 0;
        short mapOffset = 0;
        short attrOffset = 0;
        short offsetI = 0;
        short offsetJ = 0;
        int unused = 0;
        // The id.dat tables hold 95 entries per level, 69 per subStage and 41 item indexes, and
        // these arrays are sized to match.
        byte[] levelBytes = new byte[95];
        short[] baseValues = new short[95];
        short[] scaledValues = new short[95];
        byte[] mapSizes = new byte[69];
        byte[] attrSizes = new byte[69];
        byte[] itemIndexes = new byte[41];
        byte[] statBytes = new byte[95];
        byte[] scaleBytes = new byte[95];
        flags2 = new byte[3];
        flags3 = new int[2];

        try {
            resourceStream = getResource(getClass(), "/r/id.dat");
            // These reads must stay in file order: 95+95+95 skipped+95+69+69+41 bytes, so the
            // stream ends at byte 559.
            resourceStream.read(levelBytes, 0, 95);
            resourceStream.read(statBytes, 0, 95);
            resourceStream.skip(95);
            resourceStream.read(scaleBytes, 0, 95);
            resourceStream.read(mapSizes, 0, 69);
            resourceStream.read(attrSizes, 0, 69);
            resourceStream.read(itemIndexes, 0, itemIndexes.length);
            System.out.println(new StringBuffer("stageNum = ").append(levelId).toString());

            for (int idx = 0; idx < 95; ++idx) {
                // Per-level sizes are stored biased or scaled: a stored -127 decodes to 0, and a
                // scale byte of 3 gives 12 bytes, one monster record.
                baseValues[idx] = (short) (statBytes[idx] + 127);
                scaledValues[idx] = (short) (scaleBytes[idx] * 4);
            }

            // From byte 559 this moves to 1053 + 3*subStage, the three flag bytes of this
            // subStage; subStage 2 reads bytes 1059 to 1061.
            resourceStream.skip(494 + (3 * subStage));
            resourceStream.read(flags2, 0, 3);
            chapter = flags2[2];
            resourceStream.close();
            resourceStream = null;
            // The stream cannot move back, so it is reopened to reach the second per-level table
            // at byte 1260.
            resourceStream = getResource(getClass(), "/r/id.dat");
            resourceStream.skip(1260);
            resourceStream.read(statBytes, 0, 95);
            flags3[0] = 0;

            // Prefix sum over earlier levels, e.g. levelId 3 adds entries 0, 1 and 2.
            for (int idx = 0; idx < levelId; ++idx) {
                flags3[0] += statBytes[idx];
            }

            flags3[1] = statBytes[levelId];
            resourceStream.close();
            resourceStream = null;
            buttonType = flags2[2];
        } catch (Exception ee) {
        }

        // Builds each section's start offset for levelId by adding the sizes of all earlier
        // levels: 24 bytes each for animData (4×6), variable sizes for floor, music and monster
        // data, 30 bytes of talent data only for levels that have monsters, and 10 bytes each for
        // the five small sections.
        for (int idx = 0; idx < levelId; ++idx) {
            offsetA += 24;
            offsetB += levelBytes[idx];
            offsetC += baseValues[idx];
            offsetD += scaledValues[idx];

            if (scaledValues[idx] > 0) {
                offsetE += 30;
            }

            offsetF += 10;
            offsetG += 10;
            offsetH += 10;
            offsetI += 10;
            offsetJ += 10;
        }

        // Section lengths are in bytes, so row counts come from integer division; a levelByte of
        // 27 gives 3 rows of 9, and 8 gives none.
        byte levelByte = levelBytes[levelId];
        short levelValue = baseValues[levelId];
        short scaledLevelValue = scaledValues[levelId];
        short armOffset;

        // Item index k > 0 selects the (k-1)th 20-byte slot record, e.g. k = 3 gives offset 40;
        // only subStages below 40 are consulted.
        if (subStage < 40 && itemIndexes[subStage] > 0) {
            armOffset = (short) ((itemIndexes[subStage] - 1) * 20);
        } else {
            armOffset = 0;
        }

        // A null array marks an empty section, and the reads below skip that section.
        floorTiles = null;
        musicData = null;
        monsterData = null;
        animData = new byte[4][6];

        if (levelByte / 9 != 0) {
            floorTiles = new byte[levelByte / 9][9];
        }

        if (levelValue / 9 != 0) {
            musicData = new byte[levelValue / 9][9];
        }

        if (scaledLevelValue / 12 != 0) {
            monsterData = new byte[scaledLevelValue / 12][12];
        }

        talentData = new byte[3][10];
        charMapData = new byte[10];
        configBytes = new byte[10];
        effectMapData = new byte[10];
        packetBytes = new byte[10];
        scratchB = new byte[10];
        slotData = new byte[20];

        try {
            // Start positions of the sections in /r/gusangdata.dat; the per-level offsets computed
            // above are added to them.
            int[] offsetTable = new int[]{882, 3162, 3594, 5403, 5413, 12349, 13309, 14259, 15209, 16159, 17109, 18059};
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[0] + offsetA);

            for (int idx = 0; idx < 4; ++idx) {
                resourceStream.read(animData[idx], 0, 6);
            }

            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");

            if (floorTiles != null) {
                resourceStream.skip(offsetTable[1] + offsetB);

                for (int idx = 0; idx < levelByte / 9; ++idx) {
                    resourceStream.read(floorTiles[idx], 0, 9);
                }
            }

            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");

            if (musicData != null) {
                resourceStream.skip(offsetTable[2] + offsetC);

                for (int idx = 0; idx < levelValue / 9; ++idx) {
                    resourceStream.read(musicData[idx], 0, 9);
                }
            }

            // Talent rows are read only when the level has monsters, which matches offsetE
            // counting 30 bytes only for such levels.
            if (monsterData != null) {
                resourceStream = getResource(getClass(), "/r/gusangdata.dat");
                resourceStream.skip(offsetTable[4] + offsetD);

                for (int idx = 0; idx < scaledLevelValue / 12; ++idx) {
                    resourceStream.read(monsterData[idx], 0, 12);
                }

                resourceStream.close();
                resourceStream = null;
                resourceStream = getResource(getClass(), "/r/gusangdata.dat");
                resourceStream.skip(offsetTable[5] + offsetE);

                for (int idx = 0; idx < 3; ++idx) {
                    resourceStream.read(talentData[idx], 0, 10);
                }

                resourceStream.close();
                resourceStream = null;
                enemyStats = new int[3][10];

                for (int idx = 0; idx < 3; ++idx) {
                    for (int sub = 0; sub < 10; ++sub) {
                        // Decodes the biased talent bytes into ints, so a stored -127 becomes 0;
                        // the raw talentData is then dropped.
                        enemyStats[idx][sub] = talentData[idx][sub] + 127;
                    }
                }

                talentData = null;

                for (int idx = 0; idx < scaledLevelValue / 12; ++idx) {
                    int kind;

                    // Byte 10 decoded gives the record kind. Kinds 4, 8 and 10 keep their bytes.
                    // Kind 9 gets fixed values that decode to 6, 0, 80 and 10. Every other kind
                    // has bytes 3, 4, 5, 8, 9 and 10 set to -127, which decodes to 0.
                    if ((kind = monsterData[idx][10] + 127) != 4 && kind != 8 && kind != 10) {
                        if (kind == 9) {
                            monsterData[idx][5] = -121;
                            monsterData[idx][8] = -127;
                            monsterData[idx][9] = -47;
                            monsterData[idx][10] = -117;
                        } else {
                            monsterData[idx][3] = -127;
                            monsterData[idx][4] = -127;
                            monsterData[idx][5] = -127;
                            monsterData[idx][8] = -127;
                            monsterData[idx][9] = -127;
                            monsterData[idx][10] = -127;
                        }
                    }
                }

                short[] thresholds = new short[]{6, 9, 10, 17, 23, 28, 30, 35, 40, 61};

                // thresholds always has 10 entries, so this test reduces to levelId != 6; on every
                // other level row 0 entries 3 and 4 become 5, through the alias and directly.
                if (0 < thresholds.length && levelId != thresholds[0]) {
                    int[] row = enemyStats[0];
                    enemyStats[0][4] = 5;
                    row[3] = 5;
                }
            }

            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[6] + offsetF);
            resourceStream.read(charMapData, 0, 10);
            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[7] + offsetG);
            resourceStream.read(configBytes, 0, 10);
            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[8] + offsetH);
            resourceStream.read(effectMapData, 0, 10);
            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[9] + offsetI);
            resourceStream.read(packetBytes, 0, 10);
            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[10] + offsetJ);
            resourceStream.read(scratchB, 0, 10);
            resourceStream.close();
            resourceStream = null;

            // Normalizes the codes: 18 becomes 19; 13, 17 and 19 stay; any other positive code
            // becomes 1; zero and negative codes stay as read.
            for (int idx = 0; idx < scratchB.length; ++idx) {
                if (scratchB[idx] == 18) {
                    scratchB[idx] = 19;
                } else if (scratchB[idx] != 13 && scratchB[idx] != 17 && scratchB[idx] != 19 && scratchB[idx] > 0) {
                    scratchB[idx] = 1;
                }
            }

            // Uses the same guard as the trap setup below, so slotData is read only when that
            // setup will use it.
            if (subStage < 40 && itemIndexes[subStage] > 0) {
                resourceStream = getResource(getClass(), "/r/gusangdata.dat");
                resourceStream.skip(offsetTable[11] + armOffset);
                resourceStream.read(slotData, 0, 20);
                resourceStream.close();
                resourceStream = null;
            }
        } catch (Exception ex) {
        }

        beginMode(18);
        int idx;

        // Traps 5 to 9 each take 4 bytes (x, y, width, height) from slotData, and a count from the
        // counters2 row for this item index. slotData is then released.
        if (subStage < 40 && itemIndexes[subStage] > 0) {
            for (idx = 0; idx < 5; ++idx) {
                traps[5 + idx].x = slotData[(idx * 4) + 0];
                traps[5 + idx].y = slotData[(idx * 4) + 1];
                traps[5 + idx].width = slotData[(idx * 4) + 2];
                traps[5 + idx].height = slotData[(idx * 4) + 3];
                traps[5 + idx].count = counters2[itemIndexes[subStage] - 1][idx];
            }

            slotData = null;
        }

        // gdata.dat holds every map block followed by every attribute block, so an attribute
        // offset is a prefix sum of attrSizes plus the total size of all map blocks.
        int totalMapSize = 0;

        for (idx = 0; idx < mapSizes.length; ++idx) {
            totalMapSize += mapSizes[idx];
        }

        // For example, subStage 2 gives mapOffset = mapSizes[0] + mapSizes[1].
        for (idx = 0; idx < subStage; ++idx) {
            mapOffset += mapSizes[idx];
            attrOffset += attrSizes[idx];
        }

        mapBytes = new byte[mapSizes[subStage]];
        mapAttributes = new byte[attrSizes[subStage]];

        try {
            resourceStream = getResource(getClass(), "/r/gdata.dat");
            resourceStream.skip(mapOffset);
            resourceStream.read(mapBytes, 0, mapSizes[subStage]);
            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gdata.dat");
            resourceStream.skip(attrOffset + totalMapSize);
            resourceStream.read(mapAttributes, 0, attrSizes[subStage]);
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
        }

        // Levels 93 and 94 and subStage 22 get three fresh GameState entries, alertFlag set to 1,
        // and each npcHp entry set to 10 through two aliases of the same array.
        if (levelId == 94 || subStage == 22 || levelId == 93) {
            monsters = new GameState[3];

            for (idx = 0; idx < 3; ++idx) {
                monsters[idx] = new GameState();
            }

            alertFlag = 1;
            battleTurn = 0;
            int[] npcHpRef = npcHp;
            int[] npcHpRef2 = npcHp;
            npcHp[2] = 10;
            npcHpRef2[1] = 10;
            npcHpRef[0] = 10;
        } else {
            alertFlag = 0;
        }

        // Enemies and bullets are rebuilt only for chapters 1 and 3; otherwise actors3, enemyCount
        // and bullets keep their earlier values.
        if (chapter == 1 || chapter == 3) {
            if (scaledLevelValue > 0) {
                // The monster section length in bytes divided by the 12-byte record size gives the
                // count.
                enemyCount = (byte) (scaledLevelValue / 12);
                actors3 = new Enemy[enemyCount];

                for (idx = 0; idx < enemyCount; ++idx) {
                    actors3[idx] = new Enemy();
                    // Each field decodes one record byte with +127. maxHp is decoded byte 6 times
                    // level; for example, a stored -117 (10) at level 5 gives 50.
                    actors3[idx].tileX = monsterData[idx][0] + 127;
                    actors3[idx].tileY = monsterData[idx][1] + 127;
                    actors3[idx].rangeA = monsterData[idx][2] + 127;
                    (actors3[idx]).rangeB = monsterData[idx][2] + 127;
                    actors3[idx].hp = monsterData[idx][3] + 127;
                    actors3[idx].defense = monsterData[idx][4] + 127;
                    actors3[idx].kind = monsterData[idx][5] + 127;
                    actors3[idx].speed = monsterData[idx][7] + 127;
                    actors3[idx].drop = monsterData[idx][8] + 127;
                    actors3[idx].gold = monsterData[idx][9] + 127;
                    actors3[idx].type = monsterData[idx][10] + 127;
                    actors3[idx].level = monsterData[idx][11] + 127;
                    actors3[idx].maxHp = (monsterData[idx][6] + 127) * actors3[idx].level;
                    actors3[idx].hpMax = actors3[idx].maxHp;

                    // During event 37, the enemy whose index equals bonusTime is overridden with
                    // fixed large stats, but only when cursorIndex equals levelId.
                    if (eventId == 37 && idx == bonusTime && cursorIndex == levelId) {
                        actors3[idx].speed = 250;
                        actors3[idx].level = 200;
                        actors3[idx].maxHp = 50000;
                        actors3[idx].hpMax = 50000;
                    }

                    actors3[idx].active = 1;
                    actors3[idx].visible = 1;
                    actors3[idx].target = 0;
                    actors3[idx].size = 4;

                    // With alertFlag 0 every enemy starts in mode 0. Otherwise kinds 2 and 3 get
                    // mode 6, and types 5 to 8 then get mode 7, which overrides mode 6.
                    if (alertFlag == 0) {
                        actors3[idx].mode = 0;
                    } else {
                        if (actors3[idx].kind == 2 || actors3[idx].kind == 3) {
                            actors3[idx].mode = 6;
                        }

                        if (actors3[idx].type >= 5 && actors3[idx].type <= 8) {
                            actors3[idx].mode = 7;
                        }

                        switch (actors3[idx].kind) {
                            case 0:
                            case 1:
                                if (actors3[idx].type < 5 && actors3[idx].type > 8) {
                                    actors3[idx].mode = 1;
                                    (actors3[idx]).target = actors3[idx].rangeA;
                                }
                                break;
                        }
                    }

                    actors3[idx].moveDelay = 0;
                    actors3[idx].animFrame = 0;
                    actors3[idx].attackTimer = 0;
                    actors3[idx].stepTimer = 0;
                    actors3[idx].waitTimer = 0;
                    // Records the frame at which the enemy was created.
                    actors3[idx].spawnFrame = frameCounter;
                    actors3[idx].hitTimer = 0;
                    actors3[idx].deathTimer = 0;
                    // Keeps the decoded spawn tile, range and byte-6 stat apart from the fields
                    // that change during play.
                    actors3[idx].params[0] = monsterData[idx][0] + 127;
                    (actors3[idx]).params[1] = monsterData[idx][1] + 127;
                    (actors3[idx]).params[2] = monsterData[idx][2] + 127;
                    (actors3[idx]).params[3] = monsterData[idx][6] + 127;
                    // Tiles are 16 pixels: x is the tile centre and y the tile's bottom edge, so
                    // tile (3, 3) gives (56, 64).
                    actors3[idx].pixelX = (actors3[idx].tileX * 16) + 8;
                    actors3[idx].pixelY = (actors3[idx].tileY + 1) * 16;
                }
            } else {
                enemyCount = 0;
            }

            // Story progress turns off fixed enemies on some levels. These levels need at least 5,
            // 7, 21 or 24 enemies, and level 39 needs at least one, because it uses the last
            // index.
            switch (levelId) {
                case 14:
                    if (eventId > 13 || (eventId == 13 && bossStage == 1)) {
                        actors3[4].active = 0;
                        actors3[4].visible = 0;
                        alertFlag = 0;
                    }
                    break;
                case 22:
                    if (eventId > 27) {
                        alertFlag = 0;

                        for (idx = 0; idx < 7; ++idx) {
                            actors3[idx].active = 0;
                            actors3[idx].visible = 0;
                        }
                    }
                    break;
                case 37:
                    if (eventId > 20) {
                        alertFlag = 0;
                        actors3[20].active = 0;
                        actors3[20].visible = 0;
                    }
                    break;
                case 38:
                    if (eventId > 17) {
                        alertFlag = 0;
                        actors3[23].active = 0;
                        actors3[23].visible = 0;
                    }
                    break;
                case 39:
                    if (eventId > 29) {
                        actors3[enemyCount - 1].active = 0;
                        actors3[enemyCount - 1].visible = 0;
                    }
                    break;
                case 93:
                    if (eventId > 36 || (eventId == 36 && bossStage == 1)) {
                        alertFlag = 0;

                        for (idx = 0; idx < 6; ++idx) {
                            actors3[idx].active = 0;
                            actors3[idx].visible = 0;
                        }
                    }
                    break;
                case 94:
                    if (eventId > 31) {
                        alertFlag = 0;

                        for (idx = 0; idx < 7; ++idx) {
                            actors3[idx].active = 0;
                            actors3[idx].visible = 0;
                        }
                    }
                    break;
            }

            // In event 27 on screen 3, only the enemy with maxHp 2000 stays active and moves to
            // tile (10, 8) with range 2. All others are deactivated, and every enemy gets mode 5.
            if (eventId == 27 && screenId == 3) {
                for (idx = 0; idx < enemyCount; ++idx) {
                    if (actors3[idx].maxHp == 2000) {
                        actors3[idx].tileX = 10;
                        actors3[idx].tileY = 8;
                        actors3[idx].rangeA = 2;
                        (actors3[idx]).rangeB = 2;
                        actors3[idx].pixelX = (actors3[idx].tileX * 16) + 8;
                        actors3[idx].pixelY = (actors3[idx].tileY + 1) * 16;
                    } else {
                        actors3[idx].active = 0;
                    }

                    actors3[idx].mode = 5;
                }
            }

            // Ten new bullets on every load, so none carry over from the previous stage.
            bullets = new Bullet[10];

            for (idx = 0; idx < 10; ++idx) {
                bullets[idx] = new Bullet();
            }
        }

        beginMode(35);
        // Maps levelId to hpValue. Entries not set here (0, 42, 62 to 66 and 93) stay 0; levelId
        // 30, for example, gives 18.
        int[] hpTable = new int[95];
        hpTable[1] = 1;
        hpTable[2] = 2;
        hpTable[3] = 3;
        hpTable[4] = 4;
        hpTable[5] = 5;
        hpTable[6] = 6;
        hpTable[7] = 7;
        hpTable[8] = 8;
        hpTable[9] = 9;
        hpTable[10] = 9;
        hpTable[11] = 11;
        hpTable[12] = 12;
        hpTable[13] = 13;
        hpTable[14] = 14;
        hpTable[15] = 15;
        hpTable[16] = 16;
        hpTable[17] = 17;
        hpTable[18] = 18;
        hpTable[19] = 18;
        hpTable[20] = 18;
        hpTable[21] = 21;
        hpTable[22] = 21;
        hpTable[23] = 23;
        hpTable[24] = 24;
        hpTable[25] = 25;
        hpTable[26] = 26;
        hpTable[27] = 27;
        hpTable[28] = 28;
        hpTable[29] = 29;
        hpTable[30] = 18;
        hpTable[31] = 31;
        hpTable[32] = 32;
        hpTable[33] = 33;
        hpTable[34] = 34;
        hpTable[35] = 35;
        hpTable[36] = 36;
        hpTable[37] = 37;
        hpTable[38] = 38;
        hpTable[39] = 39;
        hpTable[40] = 18;
        hpTable[41] = 1;
        hpTable[43] = 32;
        hpTable[44] = 31;
        hpTable[45] = 19;
        hpTable[46] = 12;
        hpTable[47] = 18;
        hpTable[48] = 1;
        hpTable[49] = 1;
        hpTable[50] = 18;
        hpTable[51] = 1;
        hpTable[52] = 31;
        hpTable[53] = 8;
        hpTable[54] = 8;
        hpTable[55] = 1;
        hpTable[56] = 8;
        hpTable[57] = 1;
        hpTable[58] = 12;
        hpTable[59] = 12;
        hpTable[60] = 12;
        hpTable[61] = 12;
        hpTable[67] = 31;
        hpTable[68] = 18;
        hpTable[69] = 31;
        hpTable[70] = 1;
        hpTable[71] = 32;
        hpTable[72] = 11;
        hpTable[73] = 18;
        hpTable[74] = 32;
        hpTable[75] = 11;
        hpTable[76] = 31;
        hpTable[77] = 32;
        hpTable[78] = 8;
        hpTable[79] = 11;
        hpTable[80] = 32;
        hpTable[81] = 18;
        hpTable[82] = 8;
        hpTable[83] = 11;
        hpTable[84] = 18;
        hpTable[85] = 31;
        hpTable[86] = 32;
        hpTable[87] = 19;
        hpTable[88] = 19;
        hpTable[89] = 19;
        hpTable[90] = 19;
        hpTable[91] = 19;
        hpTable[92] = 11;
        hpTable[94] = 39;
        hpValue = hpTable[levelId];
    }
	
	/**
	 * Builds itemIcons from the scratchB slot codes that loadStageData normalized, then the button
	 * icons and HUD images, switching the resource loader between archives. Any IOException ends
	 * the method after printing a message, and images loaded so far stay in their arrays.
	 */
	public final void loadImages3() {
		try {
			setResourceLoader(165, enemyLoader);
            int unused = 0;
            int imageBase = 0;
            int imageCount = 0;
			int totalImages = 0;

			// Counts the images needed: 8 for code 18, 12 for code 19 and 5 for any other non-zero
			// code, so codes {1, 19, 0, ...} need 17.
			for (int slot = 0; slot < 10; ++slot) {
				if (scratchB[slot] == 18) {
					totalImages += 8;
				} else if (scratchB[slot] == 19) {
					totalImages += 12;
				} else if (scratchB[slot] != 0) {
					totalImages += 5;
				}
			}

			itemIcons = new Image[totalImages];

			for (int slot = 0; slot < 10; ++slot) {
				if (scratchB[slot] != 0) {
					if (scratchB[slot] < 18) {
						for (int offset = 0; offset < 5; ++offset) {
							// Codes below 18 take five consecutive images starting at 50 +
							// (code-1)*5, so code 13 loads images 110 to 114 into positions slot*5
							// to slot*5+4.
							itemIcons[(slot * 5) + offset] = loadImage(50 + ((scratchB[slot] - 1) * 5) + offset);
						}
						continue;
					}

					switch(scratchB[slot]) {
						case 18:
							imageBase = 136;
							imageCount = 8;
							break;
						case 19:
							imageBase = 144;
							imageCount = 12;
					}

					for (int offset = 0; offset < imageCount; ++offset) {
						// The -1 makes code 18 load images 135 to 142 and code 19 load images 143
						// to 154.
						itemIcons[(slot * 5) + offset] = loadImage((imageBase + offset) - 1);
					}
				}
			}

			buttonIcons = new Image[7];

			// Slots 0 to 5 hold images 159 to 164, and slot 6 holds image 24.
			for (int slot = 0; slot < 6; ++slot) {
				buttonIcons[slot] = loadImage(159 + slot);
			}

			buttonIcons[6] = loadImage(24);
			hudImages = new Image[7];
			// The first three HUD images come straight from PNG files; the others come through
			// loadImage after the loader is switched.
			setResourceLoader(135, firstLayer);
			hudImages[0] = Image.createImage("/r/arrow.png");
			hudImages[1] = Image.createImage("/r/gun.png");
			hudImages[2] = Image.createImage("/r/view.png");
			hudImages[3] = loadImage(16);
			hudImages[4] = loadImage(17);
			hudImages[5] = loadImage(18);
			hudImages[6] = loadImage(127);
		} catch (IOException ex) {
			System.out.println("\u76be\u54af\u53d8\u554a");
		}

	}
	
	/**
	 * Loads the title image and a set of 35 images, then picks image sets by screenId. Screen 33
	 * gets main images 0 to 11 and boss images 12 to 29. Any other screen gets main images 68 to
	 * 79 plus 117, and credit images 80 to 87. menuIndex is reset to 0 at the end.
	 */
	public final void loadTitleAssets() {
		setResourceLoader(135, helpMenu);
		titleImage = loadImage(133);
		beginMode(0);
		gameOverImages = new Image[40];

		// Images 34 to 68 fill slots 0 to 34, and slots 35 to 39 stay null.
		for(int index = 0; index < 35; ++index) {
			gameOverImages[index] = loadImage(34 + index);
		}

		beginMode(33);
		beginMode(56);
		if(screenId == 33) {
			mainImages = new Image[17];
			bossImages = new Image[18];

			// mainImages has 17 slots, but only 0 to 11 are filled here.
			for(int index = 0; index < 12; ++index) {
				mainImages[index] = loadImage(index);
			}

			beginMode(102);

			for(int index = 0; index < 18; ++index) {
				bossImages[index] = loadImage(12 + index);
			}
		} else {
			mainImages = new Image[13];
			creditImages = new Image[8];

			// Slots 0 to 11 get images 68 to 79, and slot 12 is filled from image 117 after the
			// credit images.
			for(int index = 0; index < 12; ++index) {
				mainImages[index] = loadImage(68 + index);
			}

			beginMode(104);

			for(int index = 0; index < 8; ++index) {
				creditImages[index] = loadImage(80 + index);
			}

			mainImages[12] = loadImage(117);
		}

		beginMode(113);
		menuIndex = 0;
	}
}
