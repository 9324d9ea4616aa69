/*
 * Holds game state for a MIDP screen: a final lcdui Canvas subclass that is also Runnable and
 * implements GameTables, with player, map, menu, battle, image and input data declared as fields.
 * Most members are public instance fields, so any class with a reference to the canvas can read
 * and change them directly. The static fields are shared by every instance and reachable through
 * the class name. Instance fields without initializers start at Java defaults (zero, false or
 * null), so arrays, images and objects must be assigned before use.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extending Canvas makes instances lcdui screens that the platform paints and sends key events to.
 * Implementing Runnable lets an instance serve as the body of a Thread. final forbids subclasses.
 */
public final class GameCanvas extends Canvas implements Runnable, GameTables {

    ///////////////////////////////////////////////////
// 公共成员变量
///////////////////////////////////////////////////

    public boolean paused;
    public byte[] buffer2;
    public SaveStore menu;
    public GerSang game;
    /**
     * Static, so one drawing context is shared by all instances. It stays null until something
     * assigns it, so any code that draws through it must run after that assignment.
     */
    public static Graphics graphics;
    public Image backImage;
    /**
     * The static screen size fields start at 0, so layout math done before they are set yields
     * zero-sized areas.
     */
    public static int screenHeight;
    public static int screenWidth;
    public short mode2;
    public short scrollY;
    public byte stage;
    public int cameraX2;
    public int cameraY;
    public int cameraX;
    public FrameData gameData;
    public byte enemyCount, enemyCount2;
    public String[] menuLabels;
    public String[] helpLabels;
    public String message2,
            message;
    public byte[][] mapTiles;
    public byte[][] mapData;
    public byte[] flags2;
    public byte[][] animData;
    public short[] spriteX;
    public short[] spriteY;
    public Image[] sprites;
    public Image[] frameImages;
    public Image[] buttonImages;
    public Image[] itemImages, itemImages2;
    public Image[] boardImages;
    public Image[] itemIcons;
    public Image[] buttonIcons;
    public Image[] hudImages;
    public Image[] iconImages;
    public Image[] armImages;
    public Image[] barImages;
    public Image[] effectImages;
    public Image[] effectImages2;
    public Image[] tileImages;
    public Image[] buttonImages2;
    public Image[] hudImages2;
    public int[] charSlotIndex;
    public int[] tileIndexes;
    public int[] counts;
    /**
     * Some declarations put two fields of the same type on one line. Each is a separate reference,
     * and both start null.
     */
    public MovingSprite[] actors, actors2;
    public byte[][] floorTiles;
    public byte[][] dialogText;
    public byte[][] codes;
    public byte[][] dropTable;
    public int[] flags3;
    public int frameCounter;
    /**
     * Bytes hold only -128 to 127, so wider values stored here wrap around: assigning (byte) 130
     * gives -126.
     */
    public static byte difficulty, inputState;
    public Random random;                     // 随机数对象
    public short comboCount2;
    public int frameCount;
    public int activeEnemyIndex;
    public int attackActive2;
    public int endX;
    public int actionTimer2;
    public int frameIndex;
    public int[][] gridCells;
    public int[] counters;
    public int fadeTime;
    public int hpValue;
    public int cursorIndex;
    public int attackPower;
    public int barWidth;
    public int bonusTime;
    public int[] equipSlots;
    public int actionType2;
    public int craftStep;
    public int battleTurn;
    public int alertFlag;
    public int[] npcHp;
    public GameState[] monsters;
    public int damage;
    public int actionTimer;
    public int actionType;
    public int actionIndex;
    public int attackFlag;
    public int barRadius;
    public int[][] attackTiles;
    public int[][] effectSlotsB;
    public int[][] effectSlotsC;
    public int[] effectCounts;
    public int attackActive;
    public int maxSpawn;
    public int barStartFrame;
    public int countdown;
    public int animFrame;
    public int comboCount;
    public int hitCount;
    public int animTimer;
    public int menuIndex;
    public int subIndex;
    public int menuCursor, confirmStep;
    public int bagCursorX;
    public int pageOffset;
    public int bagLimit;
    public int releasedKeys;
    public int itemCount;
    public int[] bagSlots;
    public int[] frameIndices;
    public String[] messages;
    public int countValue;
    public int moveMode;
    public int mode;
    public int[] bonusTable;
    public String itemName, itemDesc;
    public int blinkPhase;
    public int clickCount;
    public int[] iconIndex;
    public int nextScreen;
    public int[][] enemyStats;
    public Trap[] traps;
    public int countdown2;
    public int dialogTime;
    public int[] costs;
    public int choiceIndex;
    public int choiceCount;
    public int choiceTime;
    public int bonusTimer;
    public short[][] counters2;
    public boolean autoMove, busy, confirmOpen;
    public byte speed, difficultyLevel, difficulty2;
    public int comboCount3;
    public int screenId;
    public int menuIndexA;
    public int menuIndex2;
    public int menuMode;
    public int[] cursorPos2;
    public boolean ended;
    public int pageIndex;
    public int bestTime, bestLevel, bestCount;

    public String[] dialogLines;
    public boolean drawEnabled;
    public int[][] bossSlots;
    public int bonusActive;
    public int bonusType;
    public int[] digits;
    public int phase;
    public int barX;
    public int drawMode;
    public int animTimer2;
    public int currentLevel;
    public int hitFlag;
    public int[][] cardTable;
    public int collisionX, collisionY, collisionW,  checksum;
    public int leftReach;
    public int pickupTime;
    public int barTarget;
    public int barPos;
    public int effectTime;
    public int effectLimit;
    public int effectLevel;
    public byte[][] monsterData;
    public byte[][] musicData;
    public byte[][] talentData;
    public byte[] charMapData;
    public byte[] configBytes;
    public byte[] effectMapData;
    public byte[] packetBytes;
    public byte[] scratchB;
    public byte[] slotData;
    public byte[] mapBytes;
    public byte[] mapAttributes;
    public Image logoImage;
    public Image[] bannerImages;
    public Image[] mainImages;
    public Image[] bossImages;
    public Image[] gameOverImages;
    public Image[] creditImages;
    public GameConnection connection;
    public InputStream resourceStream;
    public int playerX;
    public int playerY;
    public int cursorX;
    public int cursorY, facing;
    public int chunkIndex;
    public int chunkOffset;
    public int actionPhase;
    public int actionType3;
    public int attackLevel;
    public int damageTaken;
    public int cellWidth;
    public int cellHeight;
    public int attackFlag2;
    public int attackDir;
    public int attackIndex;
    public int counter;
    public int bonus;
    public int buffDuration;
    public int buffTime;
    public int buffMode;
    public int classId;
    public int chapter;
    public int dialogFlag;
    public byte direction;
    public short levelId;
    public short subStage;
    public boolean moving, eventFlag;
    public byte eventId, anchor, actionCount, menuIndex3, optionCount, dialogIndex, blendMode;
    public int money;
    public byte bonusCount;
    public int bossStage;
    public byte playerIndex;
    public byte charClass;
    public int dropX;
    public int damageShown;
    public int damageTick;
    public byte baseFlag;
    public byte cursorFrame;
    public MusicPlayer mainMenu;
    public Enemy[] actors3;
    public Bullet[] bullets;
    public String[] mainMenuItems, helpMenuItems;
    public int cursorIndex2;
    public boolean active;
    public int loadProgress;
    public boolean confirmExit;
    public int hoverItem;
    public boolean menuActive;
    public int buttonX;
    public int buttonY;
    public int offsetX;
    public int offsetY;
    public int[][] buttonTable;
    public int barDirection;
    public boolean buttonDown, dirty;
    public byte buttonType;
    public Image titleImage;
    public int cursorIndex3;
    public ImageArchive hudTop;
    public ImageArchive bgLoader;
    public ImageArchive enemyLoader;
    public ImageArchive firstLayer;
    public ImageArchive hudCenter;
    public ImageArchive helpMenu;
    public ImageArchive hudLives;
    public ImageArchive hudTimer;
    public Image[] hudImages3;
    public int hudCount;
    public Font font;  // 字体
    public int fontHeight, charWidth;
    /**
     * These static input fields are shared across instances. keyCodes is null and keyDown is false
     * until they are assigned.
     */
    public static short[] keyCodes;
    public static int angleLimit;
    public static int halfLength;
    public static int keyLimit;
    public static boolean keyDown;
    public Image[] exitImages;
    public ResourceReader audio;
    /**
     * These are blank static finals. Java requires each to be assigned exactly once during class
     * initialization, and they cannot change afterward. They are not compile-time constants, so
     * other classes read their values at run time instead of inlining them.
     */
    public static final int ORIGIN_X;
    public static final int ORIGIN_Y;
    public static final int VIEW_WIDTH;
    public static final int VIEW_HEIGHT;
    public int gameTime;
    public int gameSpeed;
    public int gameScale;
    public PlayerRecord[] levels;
    public int cursorX2;
    public int cursorY2;
    public int cursorStep;
    public boolean autoTick;
    public int autoTimer;

    ///////////////////////////////////////////////////
// 私有/内部数据结构
///////////////////////////////////////////////////

    private static String[] stringTable;
    private static byte[] data;
    /**
     * Explicitly set to 0, which matches the default. Each instance gets its own counter.
     */
    private int decodeCount = 0;
    private int frameDelay;
    /**
     * A long holds values past the int limit of 2147483647, which an int would wrap to a negative
     * number.
     */
    private long deadline;
    private static long baseTime;
    /**
     * Static reference to a MIDlet, the object the MIDP platform uses to start, pause and destroy
     * an application. It is null until assigned.
     */
    private static MIDlet host;
    private Image splashImage;
    /**
     * Starts at 2 rather than the default 0. The literal already fits a byte, so the cast does not
     * alter the value.
     */
    private byte backAlpha = (byte) 2;

    /**
     * final fixes the array reference per instance, but its 256 bytes start at zero and can be
     * overwritten. Valid indices are 0 to 255, so keyHead and keyTail must stay in that range
     * whenever they index it.
     */
    private final byte[] keyBuffer = new byte[256];
    private int keyHead, keyTail;

    /**
     * Six int fields declared together, all starting at 0.
     */
    private int digestA, digestB, digestC, digestD, seedBase, bufferLength;

    /**
     * bitCount is a long, while buffer and keyInts start null and must be created before they are
     * indexed.
     */
    private long bitCount;
    private byte[] buffer;
    private int[] keyInts;

    /**
     * Static, so a single position is shared by all instances rather than kept per canvas.
     */
    private static int cursorPos;

    /**
     * These static fields are not final, so code in the class can change them at run time, and
     * every instance sees the change. Some pairs hold equal starting values: key5 and expectedKey,
     * key7 and key15, and key0 as an int with key19 as a long. Because ints and longs are mixed,
     * comparing one of each widens the int to long first.
     */
    private static int key0 = 19526;
    private static long checkValue1 = 318171201;
    private static int key2 = -1620181059;
    private static long key3 = -126577053;
    private static int key4 = 299178279;
    private static long key5 = -136150828;
    private static int key6 = -150754113;
    private static long key7 = 1333439271;
    private static int key8 = -1814324598;
    private static long key9 = 1319798952;
    private static int key10 = 19546;
    private static long expectedKey = -136150828;
    private static int key12 = -1923111440;
    private static long key13 = 285017570;
    private static int key14 = 1402502940;
    private static long key15 = 1333439271;
    private static int checkValue16 = -500986963;
    private static long key17 = 163930757;
    private static int key18 = 456141970;
    private static long key19 = 19526;

}
