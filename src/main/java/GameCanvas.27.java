/*
 * Loads the images, map grids, dialog pages and string tables a stage needs, and keeps the state
 * other game code reads through this canvas's public fields. Every image load goes through
 * loadImage, which reads from whichever ImageArchive setResourceLoader last stored in hudTop, so
 * each loading method selects an archive before it requests indices. initEnemyMap is the main
 * sequence: it reads the background and object grids, builds actors from musicData, loads map,
 * item and board images, then stage, player and tile images, and sets stage to 1 last. The cursor
 * helpers convert between pixel positions and 16-pixel tiles.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏核心画布类，继承自Canvas并实现了GameTables接口。
 */
public final class GameCanvas extends Canvas
    implements GameTables, Runnable {

    public boolean running;
    public byte[] byteBuffer;
    /** 游戏唯一图形操作对象。 */
    public static Graphics graphics;
    /**
     * Set to /r/m.png by loadMenuImages when screenId is 13.
     */
    public Image backImage;
    public static int screenWidth;
    /**
     * loadHudImages sets scrollY to 1 when playerIndex is 1 and eventId is not 26.
     */
    public short scrollX;
    public short scrollY;
    /**
     * initEnemyMap sets this to 1 only after every load it performs has run.
     */
    public byte stage;
    public int layerId;
    /**
     * Its entries are indexed by playerIndex; stats[0][0] and iconIds are read by the image
     * loaders.
     */
    public FrameData gameData;
    /**
     * Count of actors treated as active: zero for some event and level pairs, otherwise the row
     * count, cut short at the first musicData row whose first byte is 0.
     */
    public byte enemyCount2;
    public String message2;
    /** 地图图块值。 */
    public byte[][] mapTiles;
    /** 地图物件值。 */
    public byte[][] mapData;
    /** 0：地图行数，1：地图列数，2：图块资源类型。 */
    public byte[] flags2;
    /**
     * 255-entry lookup from a decoded map id (stored byte plus 0x7f) to that id's slot in sprites;
     * spriteY does the same for frameImages.
     */
    public short[] spriteX;
    public short[] spriteY;
    /**
     * One slot per mapBytes entry, filled in order of appearance rather than by id.
     */
    public Image[] sprites;
    public Image[] frameImages;
    public Image[] buttonImages;
    public Image[] itemImages;
    public Image[] itemImages2;
    public Image[] boardImages;
    public Image[] iconImages;
    public Image[] armImages;
    public Image[] barImages;
    public Image[] effectImages;
    public Image[] effectImages2;
    public Image[] tileImages;
    public Image[] buttonImages2;
    public Image[] hudImages2;
    /**
     * 80 entries; index is a charMapData value minus one, value is the itemImages slot holding
     * that item.
     */
    public int[] charSlotIndex;
    /**
     * Index is a configBytes value minus one, value is its itemImages2 slot; keyed by the original
     * value even when the image is shared.
     */
    public int[] effectSlotIndex;
    /**
     * Index is an effectMapData value minus one, value is its boardImages slot.
     */
    public int[] counts;
    /**
     * One entry per musicData row; entries after the first row whose first byte is 0 stay null.
     */
    public MovingSprite[] actors;
    /**
     * Null for levels whose count in id.dat is zero.
     */
    public byte[][] dialogText;
    /**
     * Loaded only for levelId 3 while dialogFlag is 0, null otherwise.
     */
    public byte[][] codes;
    public int frameCounter;
    public int offsetX;
    public int offsetY;
    public int[] slotValues;
    public String message;
    public int menuX;
    public int menuY;
    public int menuIndex;
    public int menuCount;
    public int menuTimer;
    public int[] menuItems;
    public int pageIndex;
    public int pageCount;
    public int scrollOffset;
    public int scrollLimit;
    public int[] pageItems;
    public GameState[] monsters;
    public int actionType;
    public int actionTimer;
    public int[][] attackTiles;
    public int[][] effectSlotsB;
    public int[][] effectSlotsC;
    public int[] effectCounts;
    public int[] iconIndex;
    /**
     * Ten new Trap objects are created on every initEnemyMap call, discarding the previous ones.
     */
    public Trap[] traps;
    public int trapCount;
    public int[] costs;
    /**
     * initEnemyMap copies frameCounter here when a stage starts and sets choiceTime to 1.
     */
    public int choiceCount;
    public int choiceTime;
    public int screenId;
    public boolean ended;
    /**
     * Three rows of {tileImages slot, active flag}, one per icon id 20, 21 and 22, rebuilt by
     * loadTileImages.
     */
    public int[][] bossSlots;
    /**
     * Rows of at least nine bytes, passed column by column to the MovingSprite constructor.
     */
    public byte[][] musicData;
    /**
     * charMapData, configBytes and effectMapData are set to null once their images are loaded.
     */
    public byte[] charMapData;
    public byte[] configBytes;
    public byte[] effectMapData;
    public byte[] packetBytes;
    public byte[] scratchB;
    /**
     * Each byte plus 0x7f gives the map id; both arrays are set to null after their images load.
     */
    public byte[] mapBytes;
    public byte[] mapAttributes;
    /**
     * Shared by every file reader here; each sets it to null after closing.
     */
    public InputStream resourceStream;
    /**
     * Pixel position: playerX is a tile's horizontal centre, playerY its bottom edge; cursorX and
     * cursorY hold the tile.
     */
    public int playerX;
    public int playerY;
    public int cursorX;
    public int cursorY;
    /**
     * moveCursor lets playerX or playerY decrease only while above chunkOffset plus 7.
     */
    public int chunkOffset;
    /**
     * Cycles 0, 1, 2, 3, 0 on each moveCursor call.
     */
    public int classId;
    public int chapter;
    public int dialogFlag;
    public short levelId;
    public short subStage;
    public byte eventId;
    public byte playerIndex;
    public int hoverItem;
    public byte buttonType;
    public Image titleImage;
    /**
     * Scratch value holding an item or board id after aliasing, before it becomes an archive
     * index.
     */
    public int cursorIndex3;
    /** 当前使用的资源类。 */
    public ImageArchive hudTop;
    /**
     * Each archive opens one .p file and is cached in initLoaders; loaders are chosen through
     * setResourceLoader.
     */
    public ImageArchive bgLoader;
    public ImageArchive enemyLoader;
    public ImageArchive firstLayer;
    public ImageArchive hudCenter;
    public ImageArchive helpMenu;
    public ImageArchive hudLives;
    public ImageArchive hudTimer;
    /**
     * Source of the page reads for dialog, code and string files.
     */
    public ResourceReader audio;
    private int resourceOffset;


    // 加载游戏中的图片
    public final void loadStageImages() {
        // Array sizes and indices depend on chapter, playerIndex and the player's stats[0][0];
        // every archive load uses firstLayer. An IOException from either direct PNG load ends the
        // method silently, leaving the remaining slots null.
        try {

            setResourceLoader(0x87, firstLayer);
            // Chapters 1 and 3 reserve 29 bar slots; indices 98-102 fill slots 0-4 here and slots
            // 5-28 are filled only in the playerIndex 0 branch below. Other chapters get three
            // slots with only slot 2 loaded.
            if (chapter == 1 || chapter==3)
            {
	            barImages = new Image[29];
                for (int i=0; i<5; i++) {
                    barImages[i] = loadImage(98+i);
                }
            } else {
                barImages = new Image[3];
                barImages[2] = loadImage(100);
            }

            // The larger icon set is used only when the current player's stats[0][0] is nonzero;
            // otherwise the smaller set in the else branch is loaded.
            if ((chapter == 1 || chapter==3) && gameData.entries[playerIndex].stats[0][0] != 0)
            {
                if(playerIndex==0)
                {
            		iconImages = new Image[14];
	                armImages = new Image[1];
                    for (int i=0; i<10; i++) {
		            	iconImages[i] = loadImage(77+i);
		            }
                    iconImages[10] = loadImage(88);
	                iconImages[11] = loadImage(136);
	                armImages[0] = loadImage(89);

                    // Consecutive indices: slot 5 loads 103 and slot 28 loads 126.
                    for (int i=5; i<29; i++) {
                    	barImages[i] = loadImage(103+i-5);
                    }
	            }
                else
                {
            		iconImages = new Image[14];
		            for (int i=0; i<5; i++) {
		            	iconImages[i] = loadImage(93+i);
		            }
		            // These two icons are read as PNG files from the jar, not from the archive.
		            iconImages[5] = Image.createImage("/r/s12.png");
		            iconImages[6] = Image.createImage("/r/gun.png");
		            iconImages[7] = loadImage(19);
                    iconImages[8] = loadImage(20);
		            iconImages[9] = loadImage(21);
                }

                // Slots 12 and 13 are loaded for both players of the larger set.
                iconImages[12] = loadImage(145);
                iconImages[13] = loadImage(146);
            }
            else
            {
                // Player 0 gets six icons, 77-81 plus 98; any other player gets five slots, with
                // 0-2 from 90-92 and slot 4 from 98.
                if(playerIndex==0)
                {
		            iconImages = new Image[6];
		            for (int i=0; i<5; i++) {
		            	iconImages[i] = loadImage(77+i);
		            }
		            iconImages[5] = loadImage(98);
                }
                else
                {
		            iconImages = new Image[5];
		            for (int i=0; i<3; i++) {
		            	iconImages[i] = loadImage(90+i);
		            }
		            iconImages[4] = loadImage(98);
                }
            }
        } catch (IOException e) {
        }
    }

    // 加载主角的相关图片
    public final void loadPlayerImages() {
        try {

            // hudImages2 has 16 slots, or 18 when subStage is 1, 8, 11, 18, 31 or 32; the two
            // extra slots hold g1 and g2.
            int iBarLen = 0;
            switch(subStage)
            {
            case 1:
            case 8:
            case 11:
            case 18:
            case 31:
            case 32:
                iBarLen = 2;
                break;
            }

	        hudImages2 = new Image[16+iBarLen];
	        // Slots 0-7 come from helpMenu indices 124-131.
	        setResourceLoader(0x87, helpMenu);
            for (int i=0; i<8; i++) {
                hudImages2[i] = loadImage(124+i);
            }

            // Slot 8 alone comes from hudLives, so the archive is switched for one load and
            // switched back before the following loads.
            setResourceLoader(0xf8, hudLives);
            hudImages2[8] = loadImage(239);

	        setResourceLoader(0x87, helpMenu);
        	hudImages2[9] = Image.createImage("/r/view.png");

            hudImages2[10] = loadImage(90);
            hudImages2[11] = loadImage(98);
            hudImages2[12] = loadImage(99);
            hudImages2[13] = loadImage(100);
            hudImages2[14] = loadImage(101);
            hudImages2[15] = loadImage(108);

            // Testing the length rather than subStage again keeps this tied to the size chosen
            // above.
            if (hudImages2.length==18)
            {
                hudImages2[16] = Image.createImage("/r/g1.png");
            	hudImages2[17] = Image.createImage("/r/g2.png");
            }

	        buttonImages2 = new Image[7];
            buttonImages2[0] = loadImage(109);
            buttonImages2[1] = loadImage(110);
            buttonImages2[2] = loadImage(111);
	        // Slots 3-5 are loaded only for levelId 3 or chapter 2; otherwise they stay null.
	        if (levelId == 3 || chapter==2)
	        {
	            buttonImages2[3] = loadImage(113);
                buttonImages2[4] = loadImage(114);
                buttonImages2[5] = loadImage(115);
        	}
            buttonImages2[6] = loadImage(118);

        } catch (IOException e) {
        }
    }

    // 加载动画图片
    public final void loadTileImages() {

        // Clears all three records first so entries from an earlier stage do not remain when the
        // new icon set lacks ids 20-22.
        for (int j=0; j<3; j++)
        {
            bossSlots[j][0] = 0;
            bossSlots[j][1] = 0;
        }

        int i;
        setResourceLoader(0x87, firstLayer);
        tileImages = new Image[6];
        for (i=0; i<6; i++) {
        	// An icon id of 0 leaves tileImages[i] null; a nonzero id j loads archive index j-1.
        	if (gameData.entries[playerIndex].iconIds[i] != 0)
            {
                int j = gameData.entries[playerIndex].iconIds[i];
        		tileImages[i] = loadImage(j-1);

                // 记录需要播放动画的物件
                if (j>=20 && j<=22)
                {
                    // Example: id 21 in slot 4 sets bossSlots[1] to {4, 1}. If two slots hold the
                    // same id, the later slot wins.
                    bossSlots[j-20][0] = i;
                    bossSlots[j-20][1] = 1;
                }
        	}
        }
    }

    // 加载对话数据
    public final void loadDialogs() {

        // id.dat holds one dialog count per level starting at byte 1260; 95 bytes are read, so
        // levelId must be below 95. If the read fails the buffer stays all zero and the level gets
        // no dialog.
        byte[] idBuffer = new byte[95];
        try {
            resourceStream = getResource(getClass(), "/r/id.dat");
            resourceStream.skip(1260L);
            resourceStream.read(idBuffer, 0, 95);
            resourceStream.close();
            resourceStream = null;
        }catch(Exception e){}

        // 获取当前关卡的对话数据
        if (idBuffer[levelId] != 0) {
            System.out.println("有"+idBuffer[levelId]+"个对话");
            // Asks for four pages per dialog: a count of 3 passes 12 to readPages.
            dialogText = audio.readPages("/r/temp.dat", levelId, idBuffer[levelId]*4);
        }else{
            dialogText = null; //用于无对话关卡
        }

        // The code pages are read only for level 3 while dialogFlag is still 0.
        if (levelId==3 && dialogFlag==0) {
            codes = audio.readPages("/r/temp1.dat", 0, 150);
        } else {
            codes = null;
        }
    }

    // 从/r/etc.dat加载字符串
    public final String[] loadStringTable(int type) {
    	// Row number is the type; column 0 is how many strings to read, for example type 8 reads
    	// 69.
    	String[] values = null;
        short[][] codes = {
            {15,0x11},
            {50,0x11},
            {40,0x11},
            {38,0x12},
            {40,0x12},
            {160,15},
            {76,12},
            {0x16,16},
	        {69,12},
	        {5,0x11},
	        {31,0x11},
            {36,0x11},
	        {30,0x11},
        };
        try {
            // On any exception the method returns whatever values holds then: null if readPages
            // failed, otherwise the array filled so far.
            byte[][] buffer = audio.readPages("/r/etc.dat", type, codes[type][0]);
            values = new String[codes[type][0]];
            for (int i=0; i<codes[type][0]; i++) {
                // Each page is decoded as UTF-8; only type 10 strings are trimmed.
                values[i] = new String(buffer[i],"UTF-8");
                // 去除首尾空白
                if(type==10)
                	values[i]=values[i].trim();
            }
            resourceStream.close();
            resourceStream = null;
    	} catch (Exception e) {
    	}
    	return values;
    }

    // 等待唤醒
    public final synchronized void waitForSignal() {
        try {
            // Blocks the calling thread on this canvas's monitor until another thread calls notify
            // on it; an interrupt simply returns.
            wait();
        } catch (InterruptedException ex) {
        }
    }

    /**
    * 初始化角色、敌人与地图。
    */
    public final void initEnemyMap() {
        // Order matters: loadBackground and loadObjects size their grids from flags2, and the byte
        // lists read later are set to null once consumed, so a second run needs them refilled.
        // beginMode is called with rising arguments between phases.
        System.out.println("InitMyChr_Enemy_Map");
	    setResourceLoader(0x87, helpMenu);
        titleImage = loadImage(133);

	    beginMode(0);

        // 初始化相关变量
        resetCounters();
        releaseMapData();

        traps = new Trap[10];
        for (byte i=0; i<10; ++i)
        {
            traps[i] = new Trap();
        }

        beginMode(10);

        mapTileToIcon();
        loadStageData();
        loadBackground();
        loadObjects();

        if (musicData != null) {
            actors = new MovingSprite[musicData.length];

            // Starts at zero for the listed event and level pairs, for example event 25 on level
            // 41, otherwise at the row count; the loop below can still replace it.
            if(eventId>=21 && eventId<=30 && levelId==41){ enemyCount2 = 0; }
            else if(eventId>=29 && levelId==29){ enemyCount2 = 0; }
            else if((eventId==2 || eventId==3) && levelId==41){ enemyCount2 = 0; }
            else if(levelId==19 && eventId!=26){ enemyCount2 = 0; }
            else enemyCount2 = (byte)actors.length;

            for (int i=0; i<actors.length; ++i) {
                // A row starting with 0 ends the list: enemyCount2 becomes that row's index,
                // replacing any zero set above, and later actors stay null. Rows 0-2 valid and row
                // 3 zero gives 3.
                if (musicData[i][0] == 0)
                {
                    enemyCount2 = (byte)i;
                    break;
                }
                // These adjustments write into musicData itself before the actor is built: on
                // level 12 from event 22, row 1's first value rises by 2 and row 2's drops by 1.
                if (eventId>=22 && levelId == 12)
                {
                    if (i==1) musicData[i][0] += 2;
                    else if (i==2) musicData[i][0] -= 1;
                }
                else if (eventId>=2 && eventId<=3 && levelId == 41 && i == 0)
                {
                    musicData[i][8] = 4;
                }

                actors[i] = new MovingSprite(
                		musicData[i][0],
                		musicData[i][1],
                		musicData[i][2],
                		musicData[i][3],
                		musicData[i][4],
                		musicData[i][5],
                		musicData[i][6],
                		musicData[i][7],
                		musicData[i][8]);

                // A nonzero column 7 marks the actor as moving.
                if (musicData[i][7] != 0) {
                    actors[i].moving = true;
                }
            }

            if( eventId == 28 && levelId == 29)
            {
                for(int i = 0; i < actors.length; i++)
                    if(i != 1) actors[i].tileSize = 4;
            }
        } else {
            actors = null;
            enemyCount2 = 0;
        }

        // 加载故事对话
        loadDialogs();

        beginMode(40);

        // The item, config and board arrays and the three 80-entry index maps are created only
        // when configBytes[0] is nonzero; buttonImages is tested later as the marker for this.
        if (configBytes[0] != 0) {
            buttonImages = new Image[7];
            itemImages = new Image[charMapData.length];
            itemImages2 = new Image[configBytes.length];
            boardImages = new Image[effectMapData.length];

            charSlotIndex = new int[80];
            effectSlotIndex = new int[80];
            counts = new int[80];
        }

        sprites = new Image[mapBytes.length];
        frameImages = new Image[mapAttributes.length];

        spriteX = new short[255];
        spriteY = new short[255];

        // flags2[2] picks the archives: types 0 and 1 use bgLoader and hudLives, types 2 and 3 use
        // hudTimer for both lists.
        switch (flags2[2])
        {
        case 0:
        case 1:
            short tempX = 0;
            short tempY = 0;
            setResourceLoader(0xec, bgLoader);
            for (short j=0; j<mapBytes.length; j++) {
                // A stored byte b stands for id b+0x7f and loads index id-1 into the next free
                // slot; spriteX maps the id back to that slot. Example: b = -126 gives id 1, index
                // 0.
                sprites[tempX] = loadImage((mapBytes[j]+0x7f)-1);
                spriteX[mapBytes[j]+0x7f] = tempX++;
            }
            mapBytes = null;
            beginMode(50);

            setResourceLoader(0xf8, hudLives);
            for (short j=0; j<mapAttributes.length; j++) {
                // Id 0 attributes are skipped in this branch, so trailing frameImages slots can
                // stay null.
                if ((mapAttributes[j]+0x7f) != 0) {
                    frameImages[tempY] = loadImage((mapAttributes[j]+0x7f)-1);
                    spriteY[mapAttributes[j]+0x7f] = tempY++;
                }
            }
            mapAttributes = null;
            beginMode(0x3c);
            break;

        case 2:
        case 3:
            tempX = 0;
            tempY = 0;
            int index = 0;
            setResourceLoader(319, hudTimer);
            for (short j=0; j<mapBytes.length; j++) {
                sprites[tempX] = loadImage((mapBytes[j]+0x7f)-1);
                spriteX[mapBytes[j]+0x7f] = tempX++;
            }
            mapBytes = null;
            beginMode(0x32);

            for (int i=0; i<mapAttributes.length; i++)
            {
                // 这些物件的图片取自hudLives
                switch (mapAttributes[i]+0x7f)
                {
                    // Ids 0x78-0x7d are remapped to hudLives indices; every other id gets 0 and
                    // stays in hudTimer.
                    case 0x78: {index = 0xef;} break;
                    case 0x79: {index = 0xf0;} break;
                    case 0x7a: {index = 0xf7;} break;
                    case 0x7b: {index = 0xf2;} break;
                    case 0x7c: {index = 0xf4;} break;
                    case 0x7d: {index = 0xf3;} break;
                    default: index = 0;
                }

                // index is either 0 or above 0x77, so this separates the remapped ids.
                if (index > 0x77)
                {
                    try
                    {
                        setResourceLoader(0xf8, hudLives);
                        frameImages[tempY] = loadImage(index-1);
                    }catch (Exception ex) {}

                	// Switches back after every remapped load so the next iteration reads hudTimer
                	// again.
                	setResourceLoader(319, hudTimer);
                }
                else
                {
                    // Unmapped ids load index id+0xc7, since b+0x147-1 equals (b+0x7f)+0xc7; id 5
                    // loads 204.
                    frameImages[tempY] = loadImage((mapAttributes[i]+0x147)-1);
                }

                // Unlike the branch above, every attribute takes a slot here, including id 0.
                spriteY[mapAttributes[i]+0x7f] = tempY++;
            }
            mapAttributes = null;
            beginMode(0x3c);
            break;
        }

        if (buttonImages != null) {

            // 加载地图精灵图片
            setResourceLoader(84, hudCenter);
            // Button images come from hudCenter indices 0x1e-0x24.
            for (byte i=0; i<7; i++) {
                buttonImages[i] = loadImage(0x1e+i);
            }

            for (byte i=0; i<charMapData.length; i++) {
                if (charMapData[i] != 0) {
                    // Item value v loads index 0x28+v-1 and records its slot; v = 3 loads 42 and
                    // sets charSlotIndex[2] to i.
                    itemImages[i] = loadImage((0x28+(charMapData[i]-1)));
                    charSlotIndex[charMapData[i]-1] = i;
                }
            }
            charMapData = null;
            beginMode(0x46);

            for (byte i=0; i<configBytes.length; i++) {
                if (configBytes[i] != 0) {

                    // Ids are aliased so several share one image, for example 19 and 20 both load
                    // index 17, while effectSlotIndex stays keyed by the original id.
                    cursorIndex3 = configBytes[i];

            	 	if (cursorIndex3 == 5 || cursorIndex3 == 6) {
                		cursorIndex3 = 1;
            		} else if (cursorIndex3 == 11) {
            			cursorIndex3 = 10;
            		} else if (cursorIndex3 == 14) {
            			cursorIndex3 = 4;
            		} else if (cursorIndex3 == 19 || cursorIndex3 == 20) {
            			cursorIndex3 = 18;
            		} else if (cursorIndex3 == 22 || cursorIndex3 == 23) {
            			cursorIndex3 = 24;
            		} else if (cursorIndex3 == 57) {
            			cursorIndex3 = 56;
            		} else if (cursorIndex3 == 65 || cursorIndex3 == 66) {
            			cursorIndex3 = 61;
            		} else if (cursorIndex3 == 71) {
            			cursorIndex3 = 70;
            		} else if (cursorIndex3 == 79 || cursorIndex3 == 80) {
            			cursorIndex3 = 78;
            		}

                    itemImages2[i] = loadImage(cursorIndex3 - 1);
                    effectSlotIndex[configBytes[i] - 1] = i;
                }
            }
            configBytes = null;

            for (byte i=0; i<effectMapData.length; i++) {
                if (effectMapData[i] != 0) {
                    // Board ids are offset by 60 before aliasing, so for positive values only the
                    // branches from 65 up can match: value 5 becomes 65, aliased to 61, loading
                    // index 60, and counts[4] gets i.
                    cursorIndex3 = 60 + effectMapData[i];

                    if (cursorIndex3 == 5 || cursorIndex3 == 6) {
                		cursorIndex3 = 1;
            		} else if (cursorIndex3 == 11) {
            			cursorIndex3 = 10;
            		} else if (cursorIndex3 == 14) {
            			cursorIndex3 = 4;
            		} else if (cursorIndex3 == 19 || cursorIndex3 == 20) {
            			cursorIndex3 = 18;
            		} else if (cursorIndex3 == 22 || cursorIndex3 == 23) {
            			cursorIndex3 = 24;
            		} else if (cursorIndex3 == 57) {
            			cursorIndex3 = 56;
            		} else if (cursorIndex3 == 65 || cursorIndex3 == 66) {
            			cursorIndex3 = 61;
            		} else if (cursorIndex3 == 71) {
            			cursorIndex3 = 70;
            		} else if (cursorIndex3 == 79 || cursorIndex3 == 80) {
            			cursorIndex3 = 78;
            		}

                    boardImages[i] = loadImage(cursorIndex3-1);
                    counts[effectMapData[i]-1] = i;
                }
            }
            effectMapData = null;
            beginMode(0x50);
        }

	    updateCamera();

        // loadImages3 runs only for chapters 1 and 3.
        if (chapter == 1 || chapter==3)
        {
            loadImages3();
            beginMode(0x60);
        }

        // Drops these buffers and requests collection before the large image loads that follow.
        packetBytes = null;
        scratchB = null;
        System.gc();

        // 加载游戏中的图片
        loadStageImages();
        beginMode(0x64);
        // 加载主角的相关图片
        loadPlayerImages();
        // 加载动画图片
        loadTileImages();

        beginMode(0x71);

        try{ Thread.sleep(30); }catch (Exception e) {}

        costs[0] = 0;
        costs[1] = 0;
        costs[2] = 0;
        choiceTime = 1;

        choiceCount = frameCounter;

        // 关卡名称
        message = (loadStringTable(8)[subStage]).trim();

        hoverItem = -1;

        // Only screenId 0 and 3 open a menu, 0 and 1 respectively.
        if (screenId == 0)
            showNextMenu(0);
        else if (screenId == 3)
            showNextMenu(1);

        stage = 1;
    }

    // 加载角色状态图片
    public final void loadHudImages(int type)
    {
        try
        {
            // Besides the images, player 1 outside event 26 sets ended and scrollY to 1.
            int index;

            if (playerIndex == 1 && eventId != 26 )
            {
                this.ended = true;
                scrollY = 1;
            }

            // Events 10, 12, 15 and 30 get a fourth slot.
            if ((eventId != 10)&&(eventId != 12)&&(eventId != 15) && eventId != 30)
                effectImages = new Image[3];
            else
                effectImages = new Image[4];

            // Type 1 shifts the base by 13 in chapter 0 and by 16 otherwise.
            if (type == 1)
            {
                if (chapter == 0)
                    index = 13;
                else
                    index = 16;
            }
            else index = 0;

            setResourceLoader(0x87, firstLayer);
            for (int i=0; i<effectImages.length; ++i) {
                // Loads index 77+offset+i: type 0 gives 77, 78, 79, and type 1 in chapter 0 gives
                // 90, 91, 92.
                effectImages[i] = loadImage(0x4e+index+i-1);
            }
            // The last slot, filled by the loop, is then replaced by 88 or 0x46 for these events.
            if ((eventId == 10)||(eventId == 12)||(eventId == 15))
                effectImages[effectImages.length-1] = loadImage(88);
            else if (eventId == 30)
                effectImages[effectImages.length-1] = loadImage(0x46);

        } catch (Exception ex) {
        }
    }

    // 按actionType加载效果图片
    public final void loadSubImages()
    {
        // Drops the previous images before the new array is allocated.
        effectImages = null;

        // The grids are recreated only for actionType 1 and 4, the two cases that also call
        // helpers below.
        if( actionType == 1 || actionType == 4 )
        {
            effectCounts = new int[3];
            attackTiles = new int[8][3];
            effectSlotsB = new int[16][3];
            effectSlotsC = new int[24][3];
        }

        setResourceLoader(0x87, firstLayer);
        // Always eight slots: case 1 fills one, case 4 six (0x8d-0x92), case 3 eight (0x80-0x87),
        // case 7 four (0x89-0x8c); any other actionType leaves all null.
        effectImages = new Image[8];

        switch (actionType)
        {
        case 1:
            buildRingCells();
            effectImages[0]=loadImage(0x7f);
            break;
        case 4:
            collectNearbySprites();
            for (int i=0,tempi =0x8d; i< 6; i++,tempi++)
	        effectImages[i] = loadImage(tempi);
            break;
        case 3:
            for (int i=0,tepmi=0x80; i<8; i++,tepmi++)
 	        effectImages[i] = loadImage(tepmi);
            break;
        case 7:
            for (int i = 0,tpompi = 0x89; i < 4; i++,tpompi++)
                effectImages[i] = loadImage(tpompi);
            break;
        }
    }

    // 加载相关背景
    public final void loadBackground() {
        // Reads /r/bg<subStage>.dat row by row into a flags2[0] by flags2[1] grid; subStage 7
        // reads /r/bg7.dat. On failure the stream is dropped and unread cells stay 0.
        mapTiles = new byte[flags2[0]][flags2[1]];

        resourceStream = getResource(getClass(), new StringBuffer("/r/bg")
                .append(subStage).append(".dat").toString());
        try {
            for (int i=0; i<mapTiles.length; i++) {
                resourceStream.read(mapTiles[i], 0, mapTiles[mapTiles.length-1].length);
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
            resourceStream = null;
        }
    }

    // 加载相关暗器和机关
    public final void loadObjects() {
        // Same layout as loadBackground, read from /r/obj<subStage>.dat.
        mapData = new byte[flags2[0]][flags2[1]];
        resourceStream = getResource(getClass(), new StringBuffer("/r/obj")
                .append(subStage).append(".dat").toString());
        try {
            for (int i=0; i<mapData.length; i++) {
                resourceStream.read(mapData[i], 0, mapData[mapData.length-1].length);
            }
            resourceStream.close();
            resourceStream = null;
        }catch(Exception e){
            resourceStream = null;
        }

        // 清除已吃的暗器和机关
        if (buttonType == 2 || buttonType == 3) {
            // Values compare as signed bytes, so only codes in the listed ranges from 0x01 to 0x76
            // are cleared: 0x15 becomes 0, 0x0d stays.
            int len = mapData[mapData.length-1].length;
            for (int i=0; i<mapData.length; i++) {
                for (int j=0; j<len; j++) {
                	byte cMapData = mapData[i][j];
                    if (cMapData >= 0x01 && cMapData <= 0x0c ||
                        cMapData >= 0x10 && cMapData <= 0x18 ||
                        cMapData >= 0x28 && cMapData <= 0x29 ||
                        cMapData >= 0x37 && cMapData <= 0x39 ||
                        cMapData >= 0x4a && cMapData <= 0x5a ||
                        cMapData >= 0x5e && cMapData <= 0x60 ||
                        cMapData >= 0x70 && cMapData <= 0x76)
                    {
                        mapData[i][j] = 0;
                    }
                }
            }
        }
    }

    //设置当前资源类
    public final void setResourceLoader(int arriveTime, ImageArchive loader)
    {
        // The selection persists after a method returns, so every loader method selects its
        // archive before its first loadImage.
        hudTop = loader;
    }

    //加载菜单图片
    public final void loadMenuImages()
    {
        // Slot counter for tileImages; it starts at 1, so slot 0 is never filled.
        int tempmm = 1;

        try
        {
            // Screen 7 needs four slots, every other screen two.
            if (screenId == 7)
                effectImages2 = new Image[4];
            else
                effectImages2 = new Image[2];
            effectImages2[0] = Image.createImage("/r/clr.png");
            effectImages2[1] = Image.createImage("/r/exit.png");

            // Screens 7 and 13 also load the title image from helpMenu.
            if (screenId == 7 || screenId == 13)
            {
                setResourceLoader(0x87, helpMenu);
                titleImage = loadImage(133);
                beginMode(0);
                if (screenId == 7)
                {
                    effectImages2[3] = loadImage(94);
                    beginMode(58);
                    effectImages2[2] = loadImage(95);
                }
                else if (screenId == 13)
                {
                    backImage = Image.createImage("/r/m.png");
                }
                beginMode(0x71);
            }
        } catch(IOException e) {
        }

        // Icons always come from firstLayer, even when the PNG loads above fail.
        setResourceLoader(0x87, firstLayer);
        if (screenId == 8 || screenId == 9 || screenId == 11)
        {
            // Ids 1-4 are forced nonzero so their icons always load; iconIndex must hold at least
            // 80 entries.
            for (int i = 1; i < 5; i++)
            	iconIndex[i] = 1;

            tileImages = new Image[76];
            // Each nonzero id is replaced by its tileImages slot: first nonzero id to slot 1, next
            // to slot 2. Ranges share an icon, for example ids 0x17-0x20 all load index 0x16.
            for (int i = 1; i < 80; i++)
            {
	            if( iconIndex[i] != 0 )
	            {
		            int id = i;

		            // 同一组编号共用一个图标
		            if( i >= 0x17 && id <= 0x20 ) { id = 0x17; }
		            else if( id >= 0x21 && id <= 42 ) { id = 0x25; }
		            else if( id >= 0x2b && id <= 0x33 ) { id = 0x2e; }
		            else if( id >= 0x34 && id <= 0x3b ) { id = 0x38; }
		            else if( id >= 60 && id <= 0x41 ) { id = 0x3e; }

		            tileImages[tempmm] = loadImage(id-1);
		            iconIndex[i] = tempmm++;
		        }
            }
        }
    }

    public final Image loadImage(int i)
    {
        try
        {
            // Any exception, including a null hudTop, is printed and null is returned, so callers
            // store null instead of stopping.
            return hudTop.loadImage(i);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    //加载商店图片
    public final void loadShopImages()
    {
        // Slot counter for tileImages, starting at 1 as in loadMenuImages.
        int tempjj = 1;

        try
        {
            setResourceLoader(0x87, helpMenu);
	        // Ten images: seven from helpMenu and three PNGs from the jar; an IOException from a
	        // PNG skips the icon loop below.
	        effectImages2 = new Image[10];
            effectImages2[0] = loadImage(0x63);
            effectImages2[1] = loadImage(0x65);
            effectImages2[2] = loadImage(0x66);
            effectImages2[3] = loadImage(0x67);
	        effectImages2[4] = loadImage(0x68);
            effectImages2[5] = loadImage(0x74);
	        effectImages2[6] = Image.createImage("/r/g3.png");
            effectImages2[7] = loadImage(0x75);
            effectImages2[8] = Image.createImage("/r/clr.png");
            effectImages2[9] = Image.createImage("/r/exit.png");

	        setResourceLoader(0x87, firstLayer);
            for (int i = 1; i < 5; i++)
            	iconIndex[i] = 1;

            tileImages = new Image[76];
            for (int i = 1; i < 80; i++)
            {
	            if( iconIndex[i] != 0 )
	            {
		            int id = i;

		            // 同一组编号共用一个图标
		            if( i >= 0x17 && id <= 0x20 ) { id = 0x17; }
		            else if( id >= 0x21 && id <= 42 ) { id = 0x25; }
		            else if( id >= 0x2b && id <= 0x33 ) { id = 0x2e; }
		            else if( id >= 0x34 && id <= 0x3b ) { id = 0x38; }
		            else if( id >= 60 && id <= 0x41 ) { id = 0x3e; }

		            tileImages[tempjj] = loadImage(id-1);
		            iconIndex[i] = tempjj++;
		        }
            }

        } catch(IOException e) {
        }
    }

    /**
     * 设置地图光标的位置并校正光标位置
     */
    public final void setCursor(int x, int y)
    {
        // Tile to pixel: x to the tile's centre, y to its bottom edge. Tile (3, 2) gives (56, 48).
        playerX = x*16+8;
        playerY = (y+1)*16;

        // These values are recomputed by updateCursorTile at once; for (56, 48) both give tile (3,
        // 2).
        cursorX = (playerX - 8)/16;
        cursorY = playerY/16 - 1;

        //修正.
        updateCursorTile();
    }

    /**
     * 根据像素坐标更新光标所在的图块
     */
    public final void updateCursorTile()
    {
        cursorX = playerX/16;
        // A bottom edge exactly on a multiple of 16 belongs to the tile above: playerY 48 gives 2,
        // 49 gives 3.
        cursorY = ((playerY%16==0) ? playerY/16 - 1 : playerY/16);
    }

    /**
     * 游戏地图中的光标移动操作
     * @param speed 移动速度
     * @param direction 方向
     */
    public final void moveCursor(int speed, int direction)
    {
            // Directions are 0 up, 1 down, 2 left, 3 right; only up and left check chunkOffset+7,
            // and they check before the step.
            switch (direction)
            {
            case 0: if(playerY>chunkOffset+7) playerY -= speed; break;
            case 1: playerY += speed; break;
            case 2: if(playerX>chunkOffset+7) playerX -= speed; break;
            case 3: playerX += speed; break;
            }
        // Advances on every call, whether or not the position changed.
        if (classId == 3)
            classId = 0;
        else
            classId++;
    }

    private void initLoaders() {
        // Opens and caches seven archives; the first failure is printed and leaves that loader and
        // all later ones null.
        try {
            bgLoader = new ImageArchive("/r/bg.p");
            enemyLoader = new ImageArchive("/r/enemy.p");
            firstLayer = new ImageArchive("/r/ic.p");
            hudCenter = new ImageArchive("/r/npc.p");
            helpMenu = new ImageArchive("/r/nsu.p");
            hudLives = new ImageArchive("/r/obj.p");
            hudTimer = new ImageArchive("/r/rm.p");

            bgLoader.cacheData();
            enemyLoader.cacheData();
            firstLayer.cacheData();
            hudCenter.cacheData();
            helpMenu.cacheData();
            hudLives.cacheData();
            hudTimer.cacheData();
        } catch (Exception ex){
        	ex.printStackTrace();
        }
    }
}
