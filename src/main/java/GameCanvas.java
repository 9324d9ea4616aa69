/*
 * Holds game state for a MIDP screen: a final lcdui Canvas subclass that is also Runnable and
 * implements GameTables, with player, map, menu, battle, image and input data declared as fields.
 * Most members are public instance fields, so any class with a reference to the canvas can read
 * and change them directly. The static fields are shared by every instance and reachable through
 * the class name. Instance fields without initializers start at Java defaults (zero, false or
 * null), so arrays, images and objects must be assigned before use.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extending Canvas makes instances lcdui screens that the platform paints and sends key events to.
 * Implementing Runnable lets an instance serve as the body of a Thread. final forbids subclasses.
 */
public final class GameCanvas extends Canvas implements Runnable, GameTables {

    /**
     * When true, playSound plays nothing and run closes the connection, resets the menu and blocks
     * instead of ticking.
     */
    public boolean paused;
    public SaveStore saveStore;
    public GerSang game;
    /**
     * Shared by every draw helper, so it must be assigned before any drawing method runs.
     *
     * Shared by the draw helpers; drawFrame narrows its clip and restores it to the full screen.
     *
     * Static drawing context; its colour is set on it directly before drawText calls, which take
     * no colour argument.
     *
     * Static and shared, so every draw helper writes through the same Graphics; the clip changes in
     * drawScreen affect all drawing until the clip is reset.
     *
     * Shared by every draw helper here, so it must be set before any of them runs.
     */
    /** 游戏唯一图形操作对象。 */
    /**
     * Static, so one drawing context is shared by all instances. It stays null until something
     * assigns it, so any code that draws through it must run after that assignment.
     */
    public static Graphics graphics;
    /**
     * Starts at 204, the height the constructor sets again. The derived constants below read this
     * field during class initialization, not later.
     *
     * Screen size in pixels; the overlays and status bar are laid out relative to it, with >> 1
     * giving the centre.
     */
    public static int screenHeight = 204;
    public int cameraX;
    public String[] menuLabels;
    public String[] helpLabels;
    public byte[][] edgeExits;
    public short[] tileFrameSlots;
    public Image[] frameImages;
    public Image[] buttonImages;
    public Image[] boardImages;
    public Image[] itemIcons;
    public Image[] buttonIcons;
    public Image[] hudImages;
    public Image[] iconImages;
    public Image[] armImages;
    public Image[] barImages;
    public Image[] craftImages;
    public Image[] tileImages;
    public Image[] panelImages;
    public Image[] playerHudImages;
    public byte[][] warpAreas;
    /**
     * Reseeded from getTime() before each random skill pick for hero 0.
     */
    public Random random;                     // 随机数对象
    public short onlineCraftSuccess;
    public int activeEnemyIndex;
    public int enemyHpBarShown;
    public int levelUpShown;
    public int[] destPorts;
    public int captionStep;
    public int levelLocation;
    public int targetLevel;
    public int worldMapShown;
    public int eventEnemyIndex;
    public int actionType;
    public int countdown;
    public int dotTickFrame;
    public int shopScrollRow;
    public int itemCount;
    public int[] shopStock;
    public String[] messages;
    public int mode;
    public int blinkPhase;
    public int clickCount;
    public int itemDescKind;
    public int[] spawnCounts;
    public int bonusTimer;
    public int killCount;
    public int menuIndexA;
    public int menuIndex2;
    public int menuMode;
    public int[] cursorPos2;
    public int pageIndex;
    public int bonusActive;
    public int bonusType;
    public int barX;
    public int craftProgress;
    public int chosenCard;
    public int hitFlag;
    public int leftReach;
    public int rightReach;
    public int barTarget;
    public int barPos;
    public int barSuccess;
    public byte[][] enemyStatBytes;
    public byte[] configBytes;
    public byte[] effectMapData;
    public byte[] packetBytes;
    public byte[] trapBytes;
    public byte[] mapAttributes;
    public Image logoImage;
    public Image[] bannerImages;
    public Image[] mainImages;
    public Image[] bossImages;
    public Image[] gameOverImages;
    public Image[] creditImages;
    public GameConnection connection;
    public int actionPhase;
    public int damageTaken;
    public int cellHeight;
    public int attackDir;
    public int attackIndex;
    public int buffDuration;
    public int buffTime;
    /**
     * buffCharges counts charges that destroy an incoming bullet when bonus is non-zero.
     */
    public int buffCharges;
    public short levelId;
    public int money;
    public byte bonusCount;
    public byte charClass;
    public int damageNumber;
    public int damageShown;
    public MusicPlayer musicPlayer;
    public boolean active;
    public boolean confirmExit;
    public int hoverItem;
    public boolean menuActive;
    public int titleScrollX;
    public int textScrollX;
    public int offsetY;
    public int barDirection;
    public byte tileSetType;
    public Image titleImage;
    public ImageArchive enemyLoader;
    public ImageArchive iconLoader;
    public ImageArchive npcLoader;
    public ImageArchive nsuLoader;
    public ImageArchive objLoader;
    public ImageArchive rmLoader;
    public Image[] logoImages;
    public int logoFrame;
    public Font font;  // 字体
    public static boolean sinTableReady;
    public Image[] exitImages;
    public int recordCount;
    public int selectedNameWidth;
    public int listScrollY;
    public PlayerRecord[] playerRecords;
    public int cursorX2;
    public int cursorY2;
    public int cursorStep;
    public boolean autoTick;
    /**
     * Index of the next stringTable entry to decode; paint stops decoding once it reaches 20, so it
     * is only read and increased there.
     *
     * Explicitly set to 0, which matches the default. Each instance gets its own counter.
     */
    private int decodeCount = 0;
    /**
     * A long holds values past the int limit of 2147483647, which an int would wrap to a negative
     * number.
     */
    private long deadline;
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

    /**
     * bitCount is a long, while buffer and keyInts start null and must be created before they are
     * indexed.
     */
    private long bitCount;
    private byte[] buffer;
    private int[] keyInts;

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

    /*
     * Declares a final MIDP Canvas that is also a Runnable. It keeps game settings, screen dimensions,
     * key codes and limit values in fields that are mostly static, so every instance and any other
     * class share one copy. When the class is loaded, a static initializer writes a fixed 1083-byte
     * table into the private data array, one index at a time, before any instance exists or any static
     * member can be used. Constants derived from the screen size are computed during that same load,
     * so their values depend on what the size fields hold at that moment.
     *
     * The class is final, so no subclass can override its painting or key handling. As a Runnable, an
     * instance can be handed to a Thread. As a Canvas, it gets paint calls and key events from the
     * lcdui display. Implementing GameTables brings that interface's constants into scope here, so
     * they can be used without qualification.
     */

    /**
     * Bytes hold only -128 to 127, so wider values stored here wrap around: assigning (byte) 130
     * gives -126.
     *
     * Static; drawIntroScroll uses it as the first of six visible name lines and advances it up to
     * 18.
     *
     * Compared with 18 on screen 3, where it decides whether the action key may close the pages
     * when actionType is 36 and moveMode is 2.
     *
     * Static, so one value is shared by every instance and outlives any single one. As a byte it
     * can hold -128..127. It stays 0 until some code assigns it.
     */
    public static byte introScrollLine = 0;
    /**
     * Another shared byte that starts at 0. It is public and not final, so any class can overwrite
     * it, and readers see whichever value was written last.
     */
    public static byte loadSaved = 0;
    /**
     * Pending mode for applyScreenChange: the same value picks which assets are released and which are
     * loaded; applyScreenChange resets it to -1, which matches neither switch.
     *
     * Set together with nextScreen when a key asks for a screen change: 3 when a menu is opened or
     * left to screen 6, 5 when returning to the field or to the scripted dialogue, 4 for screen
     * 48. The field screen ignores its menu shortcuts unless this is -1.
     *
     * Set together with nextScreen to request a screen change: 7 when leaving the shop or
     * workbench, 8 when opening a menu entry or leaving the attribute screen, 5 when leaving the
     * menu.
     *
     * A per-instance short, 0 at construction. Unlike the static fields above, each GameCanvas
     * keeps its own copy, so two instances can hold different values.
     */
    public short pendingMode;
    /**
     * A per-instance int, also 0 when an instance is constructed, and independent of every other
     * instance.
     */
    public int itemValue;
    /**
     * Starts at 176, the width the constructor sets again. LEVEL_MENU_X and LEVEL_MENU_WIDTH take their
     * values from this field at class load time.
     */
    public static int screenWidth = 176;
    /**
     * These static input fields are shared across instances. sinTable is null and sinTableReady is false
     * until they are assigned.
     *
     * Null until an array is assigned, so any reader must check for null before indexing or taking
     * its length. As shorts, entries can range over -32768..32767.
     */
    public static short[] sinTable = null;
    /**
     * Starts at 360 rather than 0. It is public and mutable, so other classes can replace it at any
     * time.
     */
    public static int fullCircle = 360;
    /**
     * This field and quarterCircle below both start at 0 and keep that value until some code assigns
     * them.
     */
    public static int halfCircle = 0;
    public static int quarterCircle = 0;
    /**
     * These are blank static finals. Java requires each to be assigned exactly once during class
     * initialization, and they cannot change afterward. They are not compile-time constants, so
     * other classes read their values at run time instead of inlining them.
     *
     * Computed once, at class initialization, from whatever screenWidth holds then: 176 gives 33.
     * Because the field is final, later assignments to screenWidth never change it. Multiplying
     * before dividing keeps precision: a width of 240 would give 720/16 = 45, whereas 3/16 alone
     * truncates to 0.
     */
    public static final int LEVEL_MENU_X = screenWidth * 3 / 16;
    /**
     * Follows the same load-time rule, but uses screenHeight: 204 gives 612/16 = 38.
     */
    public static final int LEVEL_MENU_Y = screenHeight * 3 / 16;
    /**
     * Takes five eighths of screenWidth at load time. A width of 176 gives 880/8 = 110, while
     * 176*(5/8) would give 0, because 5/8 truncates to 0 in integer arithmetic.
     */
    public static final int LEVEL_MENU_WIDTH = screenWidth * 5 / 8;
    /**
     * Takes five eighths of screenHeight at load time, so a height of 204 gives 1020/8 = 127.
     * It stays fixed afterwards, however screenHeight changes.
     */
    public static final int LEVEL_MENU_HEIGHT = screenHeight * 5 / 8;
    /**
     * Twenty slots, each null until filled. Any index outside 0..19 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] stringTable = new String[20];
    /**
     * The length is exactly 1083, one more than the highest index (1082) written in the static
     * block. The field is private, so after class load its contents change only through code in
     * this class.
     */
    private static byte[] data = new byte[1083];
    /**
     * Static, so a single position is shared by all instances rather than kept per canvas.
     *
     * Static switch for run: below 1 selects the paced start-up loop, otherwise the endless game
     * loop.
     *
     * Static and never assigned here; while it is below 1, paint stays in the splash branch.
     *
     * A private position that starts at 0. Being static, it is shared by all instances rather than
     * kept per canvas.
     */
    private static int cursorPos = 0;

    static {
        // The static block runs after the field initializers above, in source order. By the time
        // it starts, data already refers to a 1083-byte array filled with zeros, and the stores
        // below replace those zeros.
        Object placeholder = null;
        byte[] scratch = new byte[1083];
        // fills the packed data table
        data[0] = 2;
        // Each value is a constant int literal that fits the byte range -128..127, so Java narrows
        // it to byte without an explicit cast. A literal outside that range, such as 200, would
        // need a (byte) cast and would be stored as -56.
        data[1] = -18;
        data[2] = -18;
        data[3] = 43;
        data[4] = -6;
        data[5] = -64;
        data[6] = -20;
        data[7] = 63;
        data[8] = -113;
        data[9] = 89;
        data[10] = -52;
        data[11] = 115;
        data[12] = -93;
        data[13] = 92;
        data[14] = -12;
        data[15] = 117;
        data[16] = -1;
        data[17] = -63;
        data[18] = -12;
        data[19] = 12;
        data[20] = -46;
        data[21] = -71;
        data[22] = -3;
        data[23] = -51;
        data[24] = 125;
        data[25] = 7;
        data[26] = -97;
        data[27] = 100;
        data[28] = 100;
        data[29] = -39;
        data[30] = 53;
        data[31] = -51;
        data[32] = -111;
        data[33] = 87;
        data[34] = -10;
        data[35] = -47;
        data[36] = -52;
        data[37] = -10;
        data[38] = -9;
        data[39] = -96;
        data[40] = -91;
        data[41] = 67;
        data[42] = 47;
        data[43] = 38;
        data[44] = 59;
        data[45] = 1;
        data[46] = -27;
        data[47] = 125;
        data[48] = 4;
        data[49] = 8;
        data[50] = 125;
        data[51] = -62;
        data[52] = 101;
        data[53] = 72;
        data[54] = -52;
        data[55] = -70;
        data[56] = -91;
        data[57] = 58;
        data[58] = -116;
        data[59] = 91;
        data[60] = 74;
        data[61] = -38;
        data[62] = 78;
        data[63] = 109;
        data[64] = 19;
        data[65] = -17;
        data[66] = -69;
        data[67] = 105;
        data[68] = -25;
        data[69] = 83;
        data[70] = -96;
        data[71] = -1;
        data[72] = 43;
        data[73] = -42;
        data[74] = 85;
        data[75] = -93;
        data[76] = 108;
        data[77] = 90;
        data[78] = 59;
        data[79] = 51;
        data[80] = -85;
        data[81] = -42;
        data[82] = 94;
        data[83] = 26;
        data[84] = 90;
        data[85] = 17;
        data[86] = 76;
        data[87] = 31;
        data[88] = 55;
        data[89] = -24;
        data[90] = 22;
        data[91] = 85;
        data[92] = 47;
        data[93] = 119;
        data[94] = -68;
        // Storing 0 leaves this slot exactly as the array's default left it, but it is still a
        // write. It keeps the run of indexes from 0 upward unbroken.
        data[95] = 0;
        data[96] = -27;
        data[97] = -89;
        data[98] = -58;
        data[99] = -116;
        data[100] = 32;
        data[101] = 46;
        data[102] = 119;
        data[103] = -73;
        data[104] = -25;
        data[105] = -125;
        data[106] = -33;
        data[107] = -93;
        data[108] = 14;
        data[109] = -117;
        data[110] = -105;
        data[111] = -104;
        data[112] = 113;
        data[113] = -40;
        data[114] = -69;
        data[115] = -109;
        data[116] = 91;
        data[117] = -41;
        data[118] = 90;
        data[119] = 88;
        data[120] = -47;
        data[121] = -103;
        data[122] = -62;
        data[123] = -94;
        data[124] = -75;
        data[125] = 76;
        data[126] = 22;
        data[127] = 99;
        data[128] = -5;
        data[129] = -105;
        data[130] = -55;
        data[131] = 39;
        data[132] = 63;
        data[133] = -122;
        data[134] = -84;
        data[135] = -57;
        data[136] = -123;
        data[137] = 7;
        data[138] = -122;
        data[139] = 18;
        data[140] = -12;
        data[141] = -110;
        data[142] = 7;
        data[143] = 23;
        data[144] = -74;
        data[145] = 81;
        data[146] = -30;
        data[147] = -47;
        data[148] = 19;
        data[149] = -78;
        data[150] = 54;
        data[151] = -82;
        data[152] = 66;
        data[153] = 49;
        data[154] = 31;
        data[155] = -74;
        data[156] = 125;
        data[157] = -18;
        data[158] = 20;
        data[159] = 105;
        data[160] = 82;
        data[161] = -33;
        data[162] = -46;
        data[163] = -50;
        data[164] = 98;
        data[165] = -49;
        data[166] = 53;
        data[167] = 76;
        data[168] = 104;
        data[169] = -106;
        data[170] = -44;
        data[171] = -34;
        data[172] = -33;
        data[173] = 125;
        data[174] = -34;
        data[175] = -42;
        data[176] = -36;
        data[177] = 81;
        data[178] = 117;
        data[179] = -41;
        data[180] = -32;
        data[181] = -35;
        data[182] = 125;
        data[183] = -68;
        data[184] = -124;
        data[185] = -87;
        data[186] = 54;
        data[187] = 98;
        data[188] = 35;
        data[189] = 41;
        data[190] = -88;
        data[191] = 89;
        data[192] = -77;
        data[193] = -9;
        data[194] = 48;
        data[195] = -42;
        data[196] = -63;
        data[197] = 50;
        data[198] = -68;
        data[199] = -20;
        data[200] = 57;
        data[201] = -12;
        data[202] = 117;
        data[203] = -69;
        data[204] = -31;
        data[205] = 76;
        data[206] = 97;
        data[207] = -60;
        data[208] = 125;
        data[209] = 57;
        data[210] = -126;
        data[211] = -102;
        data[212] = 30;
        data[213] = -120;
        data[214] = -96;
        data[215] = -126;
        data[216] = 102;
        data[217] = -112;
        data[218] = -21;
        data[219] = 104;
        data[220] = -104;
        data[221] = 116;
        data[222] = 75;
        data[223] = -125;
        data[224] = -120;
        data[225] = 86;
        data[226] = -82;
        data[227] = -52;
        data[228] = 55;
        data[229] = 111;
        data[230] = 74;
        data[231] = 75;
        data[232] = 22;
        data[233] = -31;
        data[234] = -89;
        data[235] = 97;
        data[236] = 71;
        data[237] = -21;
        data[238] = -76;
        data[239] = 80;
        data[240] = 41;
        data[241] = -102;
        data[242] = -11;
        data[243] = 20;
        data[244] = -82;
        data[245] = 74;
        data[246] = -87;
        data[247] = -41;
        data[248] = -37;
        data[249] = 115;
        data[250] = 91;
        data[251] = -102;
        data[252] = 103;
        data[253] = -73;
        data[254] = -120;
        data[255] = -34;
        data[256] = -32;
        data[257] = 89;
        data[258] = -116;
        data[259] = -4;
        data[260] = 74;
        data[261] = -125;
        data[262] = -1;
        data[263] = 77;
        data[264] = -88;
        data[265] = 98;
        data[266] = 103;
        data[267] = 5;
        data[268] = -55;
        data[269] = -91;
        data[270] = 122;
        data[271] = 74;
        data[272] = 12;
        data[273] = 83;
        data[274] = 62;
        data[275] = -92;
        data[276] = 26;
        data[277] = 102;
        data[278] = 126;
        data[279] = -21;
        data[280] = -114;
        data[281] = 87;
        data[282] = -73;
        data[283] = -44;
        data[284] = -117;
        data[285] = 113;
        data[286] = 90;
        data[287] = -50;
        // 127 is the largest value a byte can hold. Anything larger has to be written as its
        // wrapped negative form.
        data[288] = 127;
        data[289] = 120;
        data[290] = 41;
        data[291] = 118;
        // Reading any of these values into an int sign-extends it. Code that wants a value in
        // 0..255 must mask it: for example -18 & 0xFF is 238, and -1 & 0xFF is 255.
        data[292] = -14;
        data[293] = -74;
        data[294] = 45;
        data[295] = 50;
        data[296] = 32;
        data[297] = -60;
        data[298] = 4;
        data[299] = -86;
        data[300] = -93;
        data[301] = -14;
        data[302] = -80;
        data[303] = 83;
        data[304] = 57;
        data[305] = -20;
        data[306] = 22;
        data[307] = 38;
        data[308] = -59;
        data[309] = -125;
        data[310] = 111;
        data[311] = -100;
        data[312] = -93;
        data[313] = 56;
        data[314] = -21;
        data[315] = -9;
        data[316] = 81;
        data[317] = -23;
        data[318] = -20;
        data[319] = -39;
        data[320] = 41;
        data[321] = -60;
        data[322] = -57;
        data[323] = 3;
        data[324] = 78;
        data[325] = 83;
        data[326] = -49;
        data[327] = -22;
        data[328] = 99;
        data[329] = 20;
        data[330] = 114;
        data[331] = 92;
        data[332] = 62;
        data[333] = -51;
        data[334] = 10;
        data[335] = 68;
        data[336] = 34;
        data[337] = -91;
        data[338] = -118;
        data[339] = 53;
        data[340] = -80;
        data[341] = -37;
        data[342] = 77;
        data[343] = -108;
        data[344] = -78;
        data[345] = -108;
        data[346] = 121;
        data[347] = 95;
        data[348] = -53;
        data[349] = -18;
        data[350] = 102;
        data[351] = -49;
        data[352] = 9;
        data[353] = -73;
        data[354] = -85;
        data[355] = -58;
        data[356] = -18;
        data[357] = 72;
        data[358] = 7;
        data[359] = -45;
        data[360] = 2;
        data[361] = -45;
        data[362] = -54;
        data[363] = 33;
        data[364] = -54;
        data[365] = 80;
        data[366] = -86;
        data[367] = 106;
        data[368] = -103;
        data[369] = -101;
        data[370] = -72;
        data[371] = 1;
        data[372] = 33;
        data[373] = 51;
        data[374] = 126;
        data[375] = 72;
        data[376] = 50;
        data[377] = -38;
        data[378] = 102;
        data[379] = -105;
        data[380] = -117;
        data[381] = -107;
        data[382] = 118;
        data[383] = 71;
        data[384] = 99;
        data[385] = -42;
        data[386] = 70;
        data[387] = 99;
        data[388] = 102;
        data[389] = 85;
        data[390] = -105;
        data[391] = 98;
        data[392] = 65;
        data[393] = 62;
        data[394] = -71;
        data[395] = 57;
        data[396] = -82;
        data[397] = -69;
        data[398] = -49;
        data[399] = -48;
        data[400] = -20;
        data[401] = -98;
        data[402] = 127;
        data[403] = 124;
        data[404] = 89;
        data[405] = -15;
        data[406] = -5;
        data[407] = -115;
        data[408] = -67;
        data[409] = -12;
        data[410] = 110;
        data[411] = -80;
        data[412] = 52;
        data[413] = 32;
        data[414] = 44;
        data[415] = -25;
        data[416] = -92;
        data[417] = -115;
        data[418] = -97;
        data[419] = -101;
        data[420] = 23;
        data[421] = -73;
        data[422] = 25;
        data[423] = -69;
        data[424] = 15;
        data[425] = -27;
        data[426] = -122;
        data[427] = -16;
        data[428] = 115;
        data[429] = 11;
        data[430] = 100;
        data[431] = -86;
        data[432] = -30;
        data[433] = 11;
        data[434] = -111;
        data[435] = -6;
        data[436] = -9;
        data[437] = 25;
        // -128 is the smallest byte value and also needs no cast. Masked with 0xFF it reads as
        // 128.
        data[438] = -128;
        data[439] = 9;
        data[440] = 126;
        data[441] = -60;
        data[442] = 71;
        data[443] = 18;
        data[444] = 86;
        data[445] = -101;
        data[446] = -105;
        data[447] = -95;
        data[448] = -10;
        data[449] = 30;
        data[450] = -7;
        data[451] = 25;
        data[452] = 82;
        data[453] = -89;
        data[454] = -104;
        data[455] = 21;
        data[456] = -20;
        data[457] = 101;
        data[458] = -98;
        data[459] = -97;
        data[460] = 51;
        data[461] = 108;
        data[462] = -101;
        data[463] = -35;
        data[464] = 19;
        data[465] = -9;
        data[466] = 48;
        data[467] = -107;
        data[468] = 37;
        data[469] = 54;
        data[470] = 66;
        data[471] = -91;
        data[472] = -59;
        data[473] = 44;
        data[474] = 122;
        data[475] = 67;
        data[476] = -71;
        data[477] = 16;
        data[478] = 104;
        data[479] = -82;
        data[480] = -31;
        data[481] = 58;
        data[482] = -116;
        data[483] = 21;
        data[484] = -47;
        data[485] = 18;
        data[486] = 75;
        data[487] = -106;
        data[488] = -5;
        data[489] = 98;
        data[490] = -25;
        data[491] = -81;
        data[492] = 23;
        data[493] = -53;
        data[494] = 34;
        data[495] = 17;
        data[496] = -77;
        data[497] = -95;
        data[498] = 33;
        data[499] = 4;
        data[500] = 47;
        data[501] = 48;
        data[502] = -94;
        data[503] = 47;
        data[504] = 48;
        data[505] = 112;
        data[506] = -61;
        data[507] = 71;
        data[508] = -127;
        data[509] = 59;
        data[510] = -42;
        data[511] = -65;
        data[512] = 62;
        data[513] = 94;
        data[514] = -73;
        data[515] = 71;
        data[516] = 26;
        data[517] = 44;
        data[518] = -28;
        data[519] = -18;
        data[520] = 9;
        data[521] = 20;
        data[522] = 68;
        data[523] = -64;
        data[524] = 12;
        data[525] = -23;
        data[526] = 1;
        data[527] = -110;
        data[528] = 40;
        data[529] = -87;
        data[530] = -105;
        data[531] = 122;
        data[532] = 78;
        data[533] = 5;
        data[534] = -70;
        data[535] = 76;
        data[536] = 76;
        data[537] = -58;
        data[538] = 22;
        data[539] = 62;
        data[540] = -63;
        data[541] = 103;
        data[542] = -92;
        data[543] = -21;
        data[544] = 121;
        data[545] = 110;
        data[546] = 11;
        data[547] = -41;
        data[548] = -9;
        data[549] = 31;
        data[550] = -108;
        data[551] = 17;
        data[552] = 36;
        data[553] = 83;
        data[554] = 90;
        data[555] = 108;
        data[556] = 75;
        data[557] = -10;
        data[558] = 93;
        data[559] = 108;
        data[560] = 64;
        data[561] = 34;
        data[562] = 86;
        data[563] = -32;
        data[564] = -97;
        data[565] = -108;
        data[566] = 115;
        data[567] = -34;
        data[568] = -38;
        data[569] = -66;
        data[570] = 12;
        data[571] = -105;
        // The JVM limits any method's bytecode, the static initializer included, to 65535 bytes.
        // Every element store here costs several bytes of bytecode, so growing this block by many
        // more entries can exceed that limit and stop the class from compiling.
        data[572] = 77;
        data[573] = 21;
        data[574] = 119;
        data[575] = 86;
        data[576] = -8;
        data[577] = 81;
        data[578] = 17;
        data[579] = -37;
        data[580] = -125;
        data[581] = 99;
        data[582] = -11;
        data[583] = -63;
        data[584] = 93;
        data[585] = 100;
        data[586] = 18;
        data[587] = 111;
        data[588] = -63;
        data[589] = -6;
        data[590] = -118;
        data[591] = -107;
        data[592] = 56;
        data[593] = -31;
        data[594] = -72;
        data[595] = -113;
        data[596] = -10;
        data[597] = -111;
        data[598] = 20;
        data[599] = -69;
        data[600] = -35;
        data[601] = -12;
        data[602] = 75;
        data[603] = 40;
        data[604] = -123;
        data[605] = -98;
        data[606] = -1;
        data[607] = 93;
        data[608] = 35;
        data[609] = 47;
        data[610] = 73;
        data[611] = 3;
        data[612] = -117;
        data[613] = 3;
        data[614] = 23;
        data[615] = 37;
        data[616] = -95;
        data[617] = 57;
        data[618] = -49;
        data[619] = -90;
        data[620] = -97;
        data[621] = 20;
        data[622] = 40;
        data[623] = -54;
        data[624] = 73;
        data[625] = -11;
        data[626] = 31;
        data[627] = 125;
        data[628] = 127;
        data[629] = -89;
        data[630] = 3;
        data[631] = 122;
        data[632] = 117;
        data[633] = 26;
        data[634] = -89;
        data[635] = -69;
        data[636] = -111;
        data[637] = -71;
        data[638] = 26;
        data[639] = -45;
        data[640] = 63;
        data[641] = 106;
        data[642] = -72;
        data[643] = 35;
        data[644] = 33;
        data[645] = 83;
        data[646] = -128;
        data[647] = 125;
        data[648] = 85;
        data[649] = -27;
        data[650] = -4;
        data[651] = -2;
        data[652] = -100;
        data[653] = 85;
        data[654] = -97;
        data[655] = 114;
        data[656] = -124;
        data[657] = 24;
        data[658] = 97;
        data[659] = -65;
        data[660] = 50;
        data[661] = -62;
        data[662] = -2;
        data[663] = 18;
        data[664] = 116;
        data[665] = -6;
        data[666] = 88;
        data[667] = -79;
        data[668] = 25;
        data[669] = 60;
        data[670] = -105;
        data[671] = -46;
        data[672] = 89;
        data[673] = 75;
        data[674] = -64;
        data[675] = 105;
        data[676] = -14;
        data[677] = -98;
        data[678] = 67;
        data[679] = -101;
        data[680] = -9;
        data[681] = -59;
        data[682] = 45;
        data[683] = -59;
        data[684] = -118;
        data[685] = 106;
        data[686] = -11;
        data[687] = 102;
        data[688] = -125;
        data[689] = -111;
        data[690] = -107;
        data[691] = 78;
        data[692] = 55;
        data[693] = 71;
        data[694] = -74;
        data[695] = 58;
        data[696] = -8;
        data[697] = 50;
        data[698] = 58;
        data[699] = -74;
        data[700] = 53;
        data[701] = -35;
        data[702] = -41;
        data[703] = -92;
        data[704] = -122;
        data[705] = -103;
        data[706] = -108;
        data[707] = -99;
        data[708] = 63;
        data[709] = 91;
        data[710] = 76;
        data[711] = -8;
        data[712] = 55;
        data[713] = 6;
        data[714] = 125;
        data[715] = -113;
        data[716] = -70;
        data[717] = 26;
        data[718] = -78;
        data[719] = -122;
        data[720] = 85;
        data[721] = 122;
        data[722] = -34;
        data[723] = -16;
        data[724] = 127;
        data[725] = -65;
        data[726] = -107;
        data[727] = 60;
        data[728] = 1;
        data[729] = -59;
        data[730] = 35;
        data[731] = -11;
        data[732] = -99;
        data[733] = -94;
        data[734] = 84;
        data[735] = -10;
        data[736] = -100;
        data[737] = -102;
        data[738] = -44;
        data[739] = -58;
        data[740] = -23;
        data[741] = 126;
        data[742] = -8;
        data[743] = 76;
        data[744] = 126;
        data[745] = 67;
        data[746] = 126;
        data[747] = 3;
        data[748] = -116;
        data[749] = 38;
        data[750] = -85;
        data[751] = 65;
        data[752] = -61;
        data[753] = 26;
        data[754] = -26;
        data[755] = 105;
        data[756] = -79;
        data[757] = 115;
        data[758] = 50;
        data[759] = -125;
        data[760] = -47;
        data[761] = 6;
        data[762] = 81;
        data[763] = 80;
        data[764] = -93;
        data[765] = -43;
        data[766] = -68;
        data[767] = -29;
        data[768] = 103;
        data[769] = -72;
        data[770] = 67;
        data[771] = -71;
        // To write past index 1082, first enlarge the array on its declaration. Otherwise the
        // store throws ArrayIndexOutOfBoundsException while the class loads, which surfaces as
        // ExceptionInInitializerError, and every later use of GameCanvas fails.
        data[772] = 63;
        data[773] = -48;
        data[774] = -46;
        data[775] = -55;
        data[776] = -99;
        data[777] = 34;
        data[778] = 109;
        data[779] = 88;
        data[780] = -6;
        data[781] = -102;
        data[782] = -77;
        data[783] = 72;
        data[784] = 98;
        data[785] = -13;
        data[786] = -46;
        data[787] = -98;
        data[788] = 80;
        data[789] = 69;
        data[790] = 109;
        data[791] = 69;
        data[792] = -90;
        data[793] = 54;
        data[794] = -24;
        data[795] = -104;
        data[796] = 19;
        data[797] = 27;
        data[798] = -52;
        data[799] = 45;
        data[800] = -100;
        data[801] = -17;
        data[802] = -19;
        data[803] = 17;
        data[804] = 36;
        data[805] = -10;
        data[806] = -87;
        data[807] = 127;
        data[808] = 77;
        data[809] = -14;
        data[810] = -50;
        data[811] = 84;
        data[812] = 109;
        data[813] = -66;
        data[814] = -19;
        data[815] = -16;
        data[816] = -59;
        data[817] = 19;
        data[818] = -10;
        data[819] = 24;
        data[820] = 46;
        data[821] = 16;
        data[822] = -73;
        data[823] = 127;
        data[824] = 28;
        data[825] = 97;
        data[826] = -109;
        data[827] = 95;
        data[828] = -55;
        data[829] = 98;
        data[830] = 125;
        data[831] = -48;
        data[832] = 92;
        data[833] = -107;
        data[834] = 52;
        data[835] = -10;
        data[836] = 27;
        data[837] = 125;
        data[838] = -113;
        data[839] = 107;
        data[840] = -7;
        data[841] = -53;
        data[842] = 83;
        data[843] = -64;
        data[844] = -83;
        data[845] = 38;
        data[846] = 30;
        data[847] = -9;
        data[848] = -125;
        data[849] = 71;
        data[850] = 36;
        data[851] = -43;
        data[852] = 87;
        data[853] = 1;
        data[854] = 9;
        data[855] = -62;
        data[856] = 71;
        data[857] = 40;
        data[858] = 107;
        data[859] = 32;
        data[860] = 69;
        data[861] = -50;
        data[862] = -75;
        data[863] = 18;
        data[864] = -70;
        data[865] = 47;
        data[866] = -110;
        data[867] = 33;
        data[868] = -41;
        data[869] = 115;
        data[870] = -56;
        data[871] = -37;
        data[872] = 119;
        data[873] = -22;
        data[874] = 123;
        data[875] = -3;
        data[876] = 28;
        data[877] = -114;
        data[878] = 99;
        data[879] = 60;
        data[880] = 36;
        data[881] = -108;
        data[882] = 117;
        data[883] = 10;
        data[884] = 32;
        data[885] = -8;
        data[886] = -79;
        data[887] = 94;
        data[888] = 82;
        data[889] = 50;
        data[890] = -116;
        data[891] = -84;
        data[892] = 35;
        data[893] = -80;
        data[894] = 31;
        data[895] = 64;
        data[896] = -81;
        data[897] = -33;
        data[898] = -44;
        data[899] = -23;
        data[900] = -24;
        data[901] = 99;
        data[902] = 121;
        data[903] = -17;
        data[904] = 9;
        data[905] = 86;
        data[906] = -127;
        data[907] = -69;
        data[908] = 26;
        data[909] = 100;
        data[910] = -86;
        data[911] = 66;
        data[912] = 75;
        data[913] = -71;
        data[914] = -115;
        data[915] = 22;
        data[916] = -49;
        data[917] = 57;
        data[918] = -36;
        data[919] = -49;
        data[920] = 1;
        data[921] = -70;
        data[922] = -90;
        data[923] = 62;
        data[924] = -127;
        data[925] = 9;
        data[926] = -15;
        data[927] = -111;
        data[928] = 91;
        data[929] = 84;
        data[930] = 115;
        data[931] = -9;
        data[932] = 105;
        data[933] = 76;
        data[934] = 35;
        data[935] = -123;
        data[936] = -46;
        data[937] = -33;
        data[938] = 95;
        data[939] = -6;
        data[940] = 73;
        data[941] = -114;
        data[942] = 43;
        data[943] = -31;
        data[944] = -128;
        data[945] = -21;
        data[946] = -82;
        data[947] = -67;
        data[948] = 47;
        data[949] = 89;
        data[950] = -9;
        data[951] = -7;
        data[952] = 59;
        data[953] = -102;
        data[954] = -85;
        data[955] = -73;
        data[956] = -17;
        data[957] = -119;
        data[958] = -35;
        data[959] = -89;
        data[960] = -60;
        data[961] = 69;
        data[962] = 127;
        data[963] = -36;
        data[964] = 66;
        data[965] = 125;
        data[966] = -42;
        data[967] = -52;
        data[968] = -22;
        data[969] = 110;
        data[970] = 62;
        data[971] = -117;
        // Each index is written exactly once, so the final contents do not depend on the order of
        // these stores. Class initialization finishes before other code can read data, so no
        // reader ever sees the array half-filled.
        data[972] = -79;
        data[973] = 35;
        data[974] = 62;
        data[975] = -29;
        data[976] = 33;
        data[977] = 4;
        data[978] = 13;
        data[979] = 75;
        data[980] = -121;
        data[981] = -126;
        data[982] = -3;
        data[983] = -32;
        data[984] = -91;
        data[985] = 76;
        data[986] = 79;
        data[987] = 13;
        data[988] = -41;
        data[989] = -94;
        data[990] = -51;
        data[991] = -35;
        data[992] = 99;
        data[993] = -17;
        data[994] = -40;
        data[995] = -64;
        data[996] = -56;
        data[997] = -6;
        data[998] = 1;
        data[999] = 78;
        data[1000] = -46;
        data[1001] = 112;
        data[1002] = 112;
        data[1003] = -37;
        data[1004] = -27;
        data[1005] = -36;
        data[1006] = -107;
        data[1007] = -53;
        data[1008] = 90;
        data[1009] = 96;
        data[1010] = 76;
        data[1011] = 104;
        data[1012] = 106;
        data[1013] = -26;
        data[1014] = 47;
        data[1015] = 81;
        data[1016] = 87;
        data[1017] = -74;
        data[1018] = 102;
        data[1019] = -29;
        data[1020] = -67;
        data[1021] = 5;
        data[1022] = 73;
        data[1023] = 6;
        data[1024] = 66;
        data[1025] = 125;
        data[1026] = 95;
        data[1027] = -43;
        data[1028] = -60;
        data[1029] = 17;
        data[1030] = 126;
        data[1031] = -29;
        data[1032] = -31;
        data[1033] = 126;
        data[1034] = -65;
        data[1035] = -75;
        data[1036] = 1;
        data[1037] = 106;
        data[1038] = -105;
        data[1039] = 120;
        data[1040] = 98;
        data[1041] = 107;
        data[1042] = -42;
        data[1043] = 87;
        data[1044] = -86;
        data[1045] = 35;
        data[1046] = 46;
        data[1047] = 70;
        data[1048] = -95;
        data[1049] = -31;
        data[1050] = -95;
        data[1051] = 48;
        data[1052] = -2;
        data[1053] = -13;
        data[1054] = -88;
        data[1055] = -32;
        data[1056] = 70;
        data[1057] = 78;
        data[1058] = 29;
        data[1059] = -76;
        data[1060] = -1;
        data[1061] = 48;
        data[1062] = -52;
        data[1063] = 121;
        data[1064] = 57;
        data[1065] = 54;
        data[1066] = -120;
        data[1067] = 88;
        data[1068] = -39;
        data[1069] = 39;
        data[1070] = 15;
        data[1071] = -119;
        data[1072] = -25;
        data[1073] = -120;
        data[1074] = -71;
        data[1075] = -97;
        data[1076] = 115;
        data[1077] = 47;
        data[1078] = -127;
        data[1079] = 61;
        data[1080] = -60;
        data[1081] = 39;
        // This store to the last slot, index 1082 (length minus one), completes the table. From
        // here on every element of data holds its listed value.
        data[1082] = 124;
    }

    /*
     * Runs a MIDP full-screen game canvas that keeps almost all game state in public fields and drives
     * it from a background thread. The constructor fixes the screen size, reads three option bytes
     * from the "GerSangOpt" record and creates the music player and resource reader. run() either
     * paces a fixed-rate frame loop against a deadline and then calls startGame, or loops forever: it
     * sleeps according to speed, paints, and on pause closes the connection and blocks. initShop fills
     * dialogLines, travelTable and counters, which drawShopMenu only reads, so initShop must run before
     * the shop is drawn.
     */
    public String netMessage;
    public String itemName;
    public byte soundVolume;
    public byte speed;
    public byte difficultyLevel;
    public byte anchor;
    public byte hintIndex;
    public String[] mainMenuItems;
    public String[] helpMenuItems;
    public volatile boolean buttonDown;
    public int fontHeight;
    public boolean dirty;
    /**
     * A value of -1 means no countdown; otherwise run decrements it each tick and resumes the
     * music player when it reaches zero.
     */
    public int autoTimer;
    /**
     * Milliseconds allotted to one frame in the paced loop at the top of run.
     */
    private int frameDelay;
    /**
     * Static, so the paced loop's progress toward deadline is shared by every instance; each frame
     * advances it by exactly frameDelay, not by measured time.
     */
    private static long baseTime;
    private byte launchState = 2;
    private int tickCounter;
    private int tickLimit;

    /**
     * Forwards the key to the music player, not to game logic. It sets autoTimer to -1 so that a
     * pending countdown in run cannot resume the player afterwards.
     */
    public final void playSound(int key, boolean pressed) {
        if (paused) return;
        musicPlayer.play(key);
        autoTimer = -1;
    }

    /**
     * Stops the music player and cancels the auto countdown and the hover highlight. menuActive is
     * cleared only when the player reports it was looping.
     */
    public final void stopMusic() {
        if (musicPlayer.looping) {
            menuActive = false;
        }
        autoTimer = -1;
        hoverItem = -1;
        musicPlayer.stop();
    }

    /**
     * Initialises every field to a fixed default before touching the record store. The three
     * option values from the stored record then overwrite the defaults for soundVolume, speed and
     * difficultyLevel.
     */
    public GameCanvas(GerSang game) {
        paused = false;
        backImage = null;
        switchHero = 0;
        stage = 0;
        cameraX2 = 0;
        cameraY = 0;
        enemyCount = 0;
        actorsInUse = 0;
        incomingStrikes = 0;
        worldMapShown = 0;
        enemyIntervals = new int[3];
        bagSlots = new int[76];
        shopStock = new int[27];
        messages = new String[2];
        bonusTable = new int[5];
        itemName = "";
        nextScreen = 99;
        spawnCounts = new int[3];
        bonusTimer = 0;
        autoMove = false;
        busy = false;
        confirmOpen = false;
        soundVolume = 0;
        speed = 3;
        difficultyLevel = 0;
        killCount = 0;
        screenId = 33;
        cursorPos2 = new int[3];
        ended = false;
        pageIndex = 0;
        pageTotal = 0;
        pendingFacing = -1;
        pendingJump = 0;
        cameraFollows = true;
        animatedIconSlots = new int[3][2];
        digits = new int[10];
        connection = null;
        forcedFacing = -1;
        playerStep = 8;
        attackCharges = 10;
        cellHeight = 10;
        walkPhase = 0;
        chapter = 1;
        dialogFlag = 0;
        talkTarget = 0;
        levelId = 3;
        eventId = 0;
        anchor = 0;
        scriptStep = 0;
        hintIndex = 0;
        dialogPages = 0;
        dialogIndex = 0;
        dialogStart = 0;
        hasSaveData = 0;
        mainMenuItems = new String[] { "游戏开始", "游戏帮助", "游戏设置", "关于", "游戏结束" };
        helpMenuItems = new String[] { "故事剧情", "游戏帮助", "按键说明" };
        titleMenuCursor = 0;
        active = false;
        loadProgress = 0;
        confirmExit = false;
        hoverItem = -1;
        menuActive = false;
        titleScrollX = 0;
        textScrollX = 0;
        buttonTable = new int[3][3];
        titleImage = null;
        aliasedImageId = -1;
        logoImages = new Image[3];
        logoFrame = 0;
        exitRequested = false;
        exitImages = new Image[3];
        dirty = false;
        pageReader = new ResourceReader();
        cursorX2 = 140;
        cursorY2 = 170;
        cursorStep = 10;
        autoTick = true;
        autoTimer = -1;
        setFullScreenMode(true);
        this.game = game;
        musicPlayer = new MusicPlayer(this);
        // The screen size is hard-coded at 176x204 rather than read from the canvas, and every
        // layout in this class centres on these two static values.
        screenWidth = 176;
        screenHeight = 204;
        random = new Random();
        menuLabels = new String[5];
        helpLabels = new String[5];
        saveStore = new SaveStore();
        // The returned record must hold at least three bytes, or the next lines throw and
        // construction fails.
        byte[] config = saveStore.readRecord("GerSangOpt", true);
        soundVolume = config[0];
        speed = config[1];
        difficultyLevel = config[2];
        saveStore = null;
        menuIndex = -1;
        // initLoaders runs while screenId still holds its default of 33; screenId is set to -1
        // only afterwards, and the sine table is built last.
        initLoaders();
        screenId = -1;
        initSinTable();
    }

    /**
     * Reads UTF-8 strings from "/r/strDef.dat", and the meaning of count depends on index. For
     * index 0 it reads exactly two records at 79+start and 79+count, so with start 1 and count 3
     * it reads records 80 and 82. For index 1 the base is start*6, and a start of 0 forces count
     * to 12. Any other index uses base 24+start*5, so start 2 reads count records from 34. On an
     * exception the trace is printed and the array is returned with its undecoded entries still
     * null, or null itself if it was never allocated.
     */
    public final String[] loadStrings(int index, int start, int count) {
        String[] names = null;
        byte[][] records = null;

        try {
            int base;
            if (index == 0) {
                base = 0x4f;
            } else if (index == 1) {
                base = start * 6;
                if (start == 0) {
                    count = 0xc;
                }
            } else {
                base = 0x18 + (start * 5);
            }

            if (index == 0) {
                records = new byte[2][];
                names = new String[2];
                records[0] = pageReader.readRecord("/r/strDef.dat", base + start);
                records[1] = pageReader.readRecord("/r/strDef.dat", base + count);
            } else {
                names = new String[count];
                records = pageReader.readPageRange("/r/strDef.dat", base, base + count, count);
            }

            // Decodes only as many entries as records came back, so names is never read past
            // records.length.
            for (int i = 0; i < records.length; i++) {
                names[i] = new String(records[i], "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Builds the dock travel menu for the current port. travelTable has one row per port: column 0
     * is the open flag, column 1 the price shown with "金币", and columns 2 to 5 are copied from
     * itemTypes. counters maps the four menu rows to the other ports.
     */
    public final void initShop() {
        stopMusic();
        dialogLines = new String[6];
        int currentShop = 0;
        int idx = 0;
        String[] shopNames = new String[] { "仁　川", "釜　山", "浦　项", "西归浦", "大马岛" };
        int[][] itemTypes = new int[][] {
                { 5, 7, 17, 1 },
                { 0x1f, 0x22, 30, 1 },
                { 0x20, 0x25, 13, 1 },
                { 0x23, 4, 0x23, 3 },
                { 0x24, 5, 13, 1 }
        };

        travelTable = new int[5][6];
        destPorts = new int[4];
        menuCursor = 0;

        // levelId selects the current port and sets prices for the other four; the current port's
        // own price stays 0. A levelId matching no case leaves idx at 0 and every price at 0.
        switch (levelId) {
            case 5:
                idx = 0;
                travelTable[1][1] = 0x32;
                travelTable[2][1] = 0xc8;
                travelTable[3][1] = 0x96;
                travelTable[4][1] = 100;
                break;
            case 31:
                idx = 1;
                travelTable[0][1] = 0x32;
                travelTable[2][1] = 0x32;
                travelTable[3][1] = 0x96;
                travelTable[4][1] = 0x5a;
                break;
            case 32:
                idx = 2;
                travelTable[0][1] = 100;
                travelTable[1][1] = 0x32;
                travelTable[3][1] = 0x96;
                travelTable[4][1] = 0x96;
                break;
            case 35:
                idx = 3;
                travelTable[0][1] = 100;
                travelTable[1][1] = 0x5a;
                travelTable[2][1] = 0x96;
                travelTable[4][1] = 0x96;
                break;
            case 36:
                idx = 4;
                travelTable[0][1] = 0x96;
                travelTable[1][1] = 0x96;
                travelTable[2][1] = 0x96;
                travelTable[3][1] = 0x96;
                break;
        }

        dialogLines[0] = shopNames[idx] + " 码头";

        for (int dst = 0; dst < 5; dst++) {
            for (int slot = 0; slot < 4; slot++) {
                travelTable[dst][2 + slot] = itemTypes[dst][slot];
            }
        }

        // The first two ports are always open; the others open once eventId reaches 16 (port 4),
        // 19 (port 2) and 20 (port 3).
        travelTable[0][0] = 1;
        travelTable[1][0] = 1;

        if (eventId >= 0x10) travelTable[4][0] = 1;
        if (eventId >= 0x13) travelTable[2][0] = 1;
        if (eventId >= 20) travelTable[3][0] = 1;

        // Lists the four ports other than the current one in ascending order, so idx 2 gives
        // counters {0, 1, 3, 4}. Their names go into dialogLines[1..4], after the title in slot 0.
        for (int i = 0; i < 5; i++) {
            if (idx != i) {
                destPorts[currentShop] = i;
                currentShop++;
                dialogLines[currentShop] = shopNames[i];
            }
        }

        dialogLines[5] = "确定键:移动";
    }

    /**
     * Draws the dock menu from state prepared by initShop. panelImages[0..2] form the top, seven
     * repeated side pieces and the bottom of two side columns. The side pieces step 17 px, so the
     * bottom sits 7*17 = 119 px down, matching the 119 px panel height.
     */
    public final void drawShopMenu() {
        int offset = 0;
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;

        drawImage(panelImages[offset], centerX - 60, centerY - 65);
        drawImage(panelImages[offset], centerX + 54, centerY - 65);
        
        for (int k = 0; k < 7; k++) {
            drawImage(panelImages[offset + 1], centerX - 60, centerY - 59 + (17 * k));
            drawImage(panelImages[offset + 1], centerX + 54, centerY - 59 + (17 * k));
        }

        drawImage(panelImages[offset + 2], centerX - 60, (centerY - 59) + 119);
        drawImage(panelImages[offset + 2], centerX + 54, (centerY - 59) + 119);
        fillRectColor(centerX - 54, centerY - 59, 108, 119, 0);
        drawRectColor(centerX - 54, centerY - 59, 108, 119, 0x651812);
        fillRectColor(centerX - 54, centerY - 40, 108, 80, 0x220203);
        drawRectColor(centerX - 54, centerY - 40, 108, 80, 0x651812);
        // Anchor 0x11 is Graphics.HCENTER|TOP, so the title is centred on the screen's midline.
        drawString(dialogLines[0], (screenWidth >> 1), centerY - 56, 0x11, 0xffffff);

        // Rows are 18 px apart from centerY-35. The row at menuCursor gets a highlight bar and
        // white text if its port is open. Other open ports are drawn in gold, and closed ports are
        // grey in either case.
        for (int i = 0; i < 4; i++) {
            // The price is looked up through destPorts, so row i shows the fare of port
            // destPorts[i], not of port i.
            String priceStr = travelTable[destPorts[i]][1] + "金币";
            if (i == menuCursor) {
                fillRectColor(centerX - 50, (18 * i) + centerY - 35, 100, 18, 0x882406);
                int itemColor = (travelTable[destPorts[i]][0] == 1) ? 0xffffff : 0x7e7e7c;
                drawString(dialogLines[i + 1], centerX - 40, (18 * i) + centerY - 33, 20, itemColor);
                drawText(priceStr, centerX + 5, (18 * i) + centerY - 33, 20);
            } else {
                int itemColor = (travelTable[destPorts[i]][0] == 1) ? 0xfddb55 : 0x7e7e7c;
                drawString(dialogLines[i + 1], centerX - 40, (18 * i) + centerY - 33, 20, itemColor);
                drawText(priceStr, centerX + 5, (18 * i) + centerY - 33, 20);
            }
        }

        drawString(dialogLines[5], (screenWidth >> 1), centerY + 42, 17, 0xffffff);
    }

    /**
     * Places a nine-cell pattern around actor idx's tile into the first bombs slot whose phase
     * is 0. If all three slots are busy, nothing happens.
     */
    public final void plantBomb(int idx) {
        int slot = 0;
        boolean found = false;

        // The three patterns are a 3x3 square, a plus shape of arm length 2 and an X shape of arm
        // length 2, each with nine (dx, dy) offsets.
        int[][][] directions = new int[][][] {
                { new int[] { -1, -1 }, new int[] { 0, -1 }, new int[] { 1, -1 }, new int[] { -1, 0 }, new int[] { 0, 0 },
                        new int[] { 1, 0 }, new int[] { -1, 1 }, new int[] { 0, 1 }, new int[] { 1, 1 } },
                { new int[] { 0, -2 }, new int[] { 0, -1 }, new int[] { 0, 0 }, new int[] { 0, 1 }, new int[] { 0, 2 },
                        new int[] { -2, 0 }, new int[] { -1, 0 }, new int[] { 1, 0 }, new int[] { 2, 0 } },
                { new int[] { -2, -2 }, new int[] { -1, -1 }, new int[] { 0, 0 }, new int[] { 1, 1 }, new int[] { 2, 2 },
                        new int[] { 2, -2 }, new int[] { 1, -1 }, new int[] { -1, 1 }, new int[] { -2, 2 } }
        };

        int baseX = enemyActors[idx].tileX;
        int baseY = enemyActors[idx].tileY;

        // Take the first free slot, if any
        while (!found && slot < 3) {
            if (bombs[slot].inUse == 0) {
                found = true;
            } else {
                slot++;
            }
        }

        if (found) {
            // The remainder of a signed int can be negative, so abs folds it into 0..2; for
            // example -7 % 3 is -1, giving pattern 1.
            int pattern = Math.abs(random.nextInt() % 3);
            bombs[slot].blastShape = pattern;

            for (int k = 0; k < 9; k++) {
                bombs[slot].cells[k][0] = baseX + directions[pattern][k][0];
                bombs[slot].cells[k][1] = baseY + directions[pattern][k][1];
            }

            bombs[slot].originTileX = baseX;
            bombs[slot].originTileY = baseY;
            bombs[slot].blastTime = 4;
            bombs[slot].exploded = 0;
            bombs[slot].fuseTime = 5;
            // Setting phase to 1 marks the slot as taken, so the next call skips it.
            bombs[slot].inUse = 1;
        }
    }

    /**
     * The thread body. When cursorPos is below 1 it runs a paced start-up loop until baseTime
     * reaches deadline, then calls incrementStarted and startGame and ends. Otherwise it runs the
     * game loop until an exception escapes.
     */
    public final void run() {
        if (cursorPos < 1) {
            // Fixed-rate loop until the deadline is reached
            while (baseTime < deadline) {
                // While the canvas is hidden the loop spins without advancing baseTime, so hidden
                // time does not count toward the deadline.
                if (!isShown()) continue;
                long startTime = System.currentTimeMillis();
                init();
                repaint();
                this.serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                // Sleeps away the rest of the frame budget; with frameDelay 50, a frame that took
                // 20 ms sleeps 30 ms. An overlong frame is not made up, but baseTime still grows
                // by frameDelay.
                if (elapsed < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (Exception ignored) {}
                    baseTime += frameDelay;
                    continue;
                } else {
                    baseTime += frameDelay;
                }
            }

            incrementStarted();
            try {
                startGame();
            } catch (Exception ignored) {}
            return;
        }

        try {
            // With pendingMode at -1, painting in the loop happens only when nextScreen or switchHero
            // requests it.
            pendingMode = -1;
            while (true) {
                // While exitRequested is set the loop only repaints and skips the rest of the tick. If
                // autoTick is false it spins without sleeping.
                if (exitRequested) {
                    repaint();
                }
                if (!autoTick || exitRequested) continue;

                if (autoTimer > -1) {
                    autoTimer--;
                    if (autoTimer <= 0) {
                        musicPlayer.resume();
                        autoTimer = -1;
                    }
                }

                if (!paused) {
                    // The tick length comes from the stored speed option: the default of 3 gives
                    // 3*31+70 = 163 ms, and 0 gives 70 ms.
                    Thread.sleep(speed * 31 + 70);
                    if (pendingMode != -1 || nextScreen != 99 || switchHero == 1) {
                        applyScreenChange();
                    }
                    Thread.yield();
                    // The value 99 means no screen change is pending, so the frame clears the
                    // button state, repaints and blocks in waitUntilFinished before the next tick.
                    if (nextScreen == 99) {
                        buttonDown = false;
                        repaint();
                        waitUntilFinished();
                    }
                    Thread.yield();
                } else {
                    // On pause, any connection's streams are closed and its status becomes 3
                    // unless it is already 2. The thread then blocks in waitForSignal until it is
                    // woken.
                    if (connection != null) {
                        connection.closeStreams();
                        if (connection.status != 2) {
                            connection.status = 3;
                        }
                    }
                    stopMusic();
                    waitForSignal();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the panel and then three help lines centred on the screen, one fontHeight apart, with
     * the middle line on the vertical centre.
     */
    public final void drawItemMenu() {
        drawPanel();
        drawText("*:冶炼,制造", (screenWidth >> 1), (screenHeight >> 1) - fontHeight, 0x11);
        drawText("0:丢弃材料", (screenWidth >> 1), (screenHeight >> 1), 0x11);
        drawText("取消:退出", (screenWidth >> 1), (screenHeight >> 1) + fontHeight, 0x11);
    }

    /*
     * Draws the screens of a MIDP canvas game: a forging mini-game, the title screen and the menu
     * screens, all through one static Graphics and the screen size kept in static fields. drawForgeGame
     * is one animation step: while screenId is 50 it first advances the mini-game state kept in phase,
     * hitFlag, forgeStep, collisionY, drawMode and the card and button tables, then paints the board
     * from that state. The small draw helpers set a colour only when given one, and otherwise reuse
     * the colour the Graphics last held, so the order of calls decides colours. The title screen hands
     * over to the main menu once menuIndex reaches 5, and drawMenuScreen picks its layout from
     * screenId.
     *
     * Same row layout as attackTiles; action 1 counts its entries down.
     *
   * Nine effect rows of x, y and a countdown; a row is drawn only while its countdown is 1 to 4,
   * and the frame column is 4 minus the countdown.
   */
  public int[][] effectSlotsB;
  /**
   * Thirty scrolling cards: column 0 indexes bossImages, 1 is passed to loadItem, 2 is the x
   * position, 3 is how many material icons to show and 4 picks the difficulty tier (0, 1, or
   * anything else).
   */
  public int[][] cardTable;
  public int forgeStep;
  public int collisionY;
  /**
   * One row per drawMode: x, y, and a direction flag where 0 moves toward the positive side and 1
   * toward the negative side.
   */
  public int[][] buttonTable;
  public int charWidth;

  // Top of the play area, below the header strip.
  private static final int PLAY_TOP = 33;

  // Forging mini-game: advances the current phase, then draws the board, the
  // power bar, the result box and any pending prompt.
  public final void drawForgeGame() {
    String upperLine = "";
    String lowerLine = "";
    int centerX = screenWidth >> 1;
    // The power bar's left end; the sweep runs from here to barLeft + 135.
    int barLeft = centerX - 55;
    int showPrompt = 0;
    int showArrow = 0;
    int barEnd = 0;
    int bounceSide = 0;
    int materialIcons[] = new int[3];
    // State only advances on screen 50; other screens reuse this drawing but only add a prompt.
    if (screenId == 50) {
      switch (phase) {
        case 1:
          // Ramps by 10 per frame from 0, so it stops exactly at 100.
          if (collisionY < 100)
            collisionY += 10;
          // Cards move right 10 px per frame, and a card that passes the right edge is put 20 px
          // behind the card before it. Card 0 uses card 29 minus 10 because card 29 has not yet
          // moved this frame; after its own step the gap is also 20.
          for (int i = 0; i < 30; i++) {
            cardTable[i][2] += 10;
            if (cardTable[i][2] >= screenWidth)
              if (i == 0)
                cardTable[i][2] = cardTable[29][2] - 10;
              else
                cardTable[i][2] = cardTable[i - 1][2] - 20;
            // A card is chosen only when its x equals the screen centre exactly, so this needs
            // card positions and the centre to share the same 10 px grid.
            if (hitFlag == 1 && cardTable[i][2] == screenWidth >> 1) {
              phase = 2;
              collisionY = 0;
              chosenCard = i;
              loadItem(cardTable[i][1], 0);
            }
          }

          break;

        case 3:
          // Before the hit, the active button swings along the cross: even drawMode rows move in
          // x, odd ones in y, between centre - leftReach and centre + rightReach, stepping by
          // collisionY.
          if (hitFlag == 0) {
            if (drawMode % 2 == 0) {
              if (buttonTable[drawMode][2] == 0) {
                if (buttonTable[drawMode][0] < (screenWidth >> 1) + rightReach)
                  buttonTable[drawMode][0] += collisionY;
                else {
                  buttonTable[drawMode][2] = 1;
                  bounceSide = 1;
                }
              } else if (buttonTable[drawMode][0] > (screenWidth >> 1)
                  - leftReach)
                buttonTable[drawMode][0] -= collisionY;
              else {
                buttonTable[drawMode][2] = 0;
                bounceSide = 2;
              }
            } else if (buttonTable[drawMode][2] == 0) {
              // Additive operators bind tighter than shifts, so screenHeight - 40 >> 1 is half the
              // play-area height; adding PLAY_TOP gives the play area's vertical centre.
              if (buttonTable[drawMode][1] < (screenHeight - 40 >> 1) + PLAY_TOP
                  + rightReach)
                buttonTable[drawMode][1] += collisionY;
              else {
                buttonTable[drawMode][2] = 1;
                bounceSide = 1;
              }
            } else if (buttonTable[drawMode][1] > (screenHeight - 40 >> 1) + PLAY_TOP
                - leftReach)
              buttonTable[drawMode][1] -= collisionY;
            else {
              buttonTable[drawMode][2] = 0;
              bounceSide = 2;
            }
            // On each turn a new reach is rolled for the opposite side. Math.abs(nextInt() % 4) is
            // 0 to 3, so tier 0 gives 35 to 50, tier 1 gives 20 to 50 and other tiers give 15 to
            // 45.
            if (bounceSide > 0) {
              int range = 0;
              if (cardTable[chosenCard][4] == 0)
                range = (Math.abs(random.nextInt() % 4) + 7) * 5;
              else if (cardTable[chosenCard][4] == 1)
                range = (Math.abs(random.nextInt() % 4) + 2) * 10;
              else
                range = (Math.abs(random.nextInt() % 3) + 1) * 15;
              // Turning at the positive end sets the reach for the way back (leftReach); turning
              // at the negative end sets rightReach.
              if (bounceSide == 1)
                leftReach = range;
              else
                rightReach = range;
            }
          }
          else if (forgeStep < 2)
            forgeStep++;
          else {
            stopMusic();
            phase = 4;
            hitFlag = 0;
            forgeStep = 0;
          }
          break;

        case 4:
          // forgeStep 0: the marker sweeps back and forth in 10 px steps; the break stops the
          // checks below from running in the same frame.
          if (forgeStep == 0) {
            if (barDirection == 0) {
              if (barPos < barLeft + 135)
                barPos += 10;
              else
                barDirection = 1;
            } else if (barDirection == 1)
              if (barPos > barLeft)
                barPos -= 10;
              else
                barDirection = 0;
            break;
          }
          // forgeStep 1: the marker slides back to barLeft, then in 5 px steps until it is no
          // longer past barLeft - 30, and then the result stage starts.
          if (forgeStep == 1) {
            if (barPos > barLeft)
              barPos -= 10;
            else if (barPos > barLeft - 30)
              barPos -= 5;
            else {
              forgeStep = 2;
              barSuccess = 0;
            }
            break;
          }
          // With barSuccess 0 the result is handed to playSound(1, false) at once; otherwise drawMode
          // climbs one per frame to 7, ticking each effect countdown down, before playSound(6, false).
          if (forgeStep == 2)
            if (barSuccess == 0) {
              phase = 5;
              playSound(1, false);
            } else if (drawMode < 7) {
              drawMode++;
              for (int i = 0; i < 9; i++)
                if (effectSlotsB[i][2] > 0)
                  effectSlotsB[i][2]--;

            } else {
              phase = 5;
              playSound(6, false);
            }
          break;

        default:
          break;
      }
    }
    // One extra tile covers a partial column or row; a width of 176 gives 12 tiles, or 192 px.
    int tilesAcross = screenWidth / 16 + 1;
    int tilesDown = (screenHeight - 40) / 16 + 1;
    for (int row = 0; row < tilesDown; row++)
      for (int col = 0; col < tilesAcross; col++)
        drawImage(bannerImages[0], col * 16, row * 16 + PLAY_TOP);

    for (int col = 0; col < tilesAcross; col++)
      drawImage(bannerImages[1], col * 16, 13);

    fillRectColor(0, 0, screenWidth, 23, 0);
    drawRectColor(0, 0, screenWidth - 1, 23, 7631988);
    // Cards are drawn centred on their x, so any card with x below -6 would be fully off screen
    // and is skipped.
    for (int i = 0; i < 30; i++)
      if (cardTable[i][2] >= -6)
        drawImage(bossImages[cardTable[i][0]], cardTable[i][2] - 6, 4);

    drawImage(gameOverImages[0], (screenWidth >> 1) - 8, 2);
    // Horizontal and vertical arms of the cross board, each 116 by 20, centred on the play area.
    fillRectColor((screenWidth >> 1) - 58, (screenHeight - 40 >> 1) - 10 + PLAY_TOP,
        116, 20, 0);
    // No colour is set here, so this fill reuses the black set by the fill just above it.
    fillRect((screenWidth >> 1) - 10, (screenHeight - 40 >> 1) - 58 + PLAY_TOP, 20,
        116);
    drawRectColor((screenWidth >> 1) - 10, (screenHeight - 40 >> 1) - 58 + PLAY_TOP,
        20, 116, 6174745);
    drawRectColor((screenWidth >> 1) - 9, (screenHeight - 40 >> 1) - 57 + PLAY_TOP, 18,
        114, 4137994);
    drawRectColor((screenWidth >> 1) - 58, (screenHeight - 40 >> 1) - 10 + PLAY_TOP,
        116, 20, 6174745);
    drawRectColor((screenWidth >> 1) - 57, (screenHeight - 40 >> 1) - 9 + PLAY_TOP,
        114, 18, 4137994);
    drawImage(gameOverImages[5], (screenWidth >> 1) - 10,
        (screenHeight - 40 >> 1) - 10 + PLAY_TOP);
    // Material icon indexes for the current card; only cards 6 and 9 have a third icon. Both the
    // material row and the swinging buttons read from these three entries, so neither count may go
    // past three.
    switch (chosenCard) {
      case 0:
        materialIcons[0] = 12;
        materialIcons[1] = 10;
        materialIcons[2] = 0;
        break;

      case 1:
        materialIcons[0] = 10;
        materialIcons[1] = 11;
        materialIcons[2] = 0;
        break;

      case 6:
      case 9:
        materialIcons[0] = 13;
        materialIcons[1] = 15;
        materialIcons[2] = 14;
        break;

      default:
        materialIcons[0] = 13;
        materialIcons[1] = 15;
        materialIcons[2] = 0;
        break;
    }
    fillRectColor((screenWidth >> 1) - 88, screenHeight - 17, 176, 17, 0);
    drawRectColor((screenWidth >> 1) - 88, screenHeight - 16, 174, 15, 4137994);
    drawRectColor((screenWidth >> 1) - 87, screenHeight - 15, 173, 13, 13012555);
    drawRectColor((screenWidth >> 1) - 86, screenHeight - 12, 170, 7, 7077888);
    fillRectColor((screenWidth >> 1) - 85, screenHeight - 11, 30, 6, 9437440);
    // The filled part of the bar ends at the live marker while it sweeps, and at barTarget once it
    // has stopped.
    if (phase >= 4) {
      if (forgeStep == 0)
        barEnd = barPos;
      else
        barEnd = barTarget;
      for (int i = 0; i < 6; i++)
        drawClippedImage(gameOverImages[7], barLeft, screenHeight - 11 + i, barEnd - barLeft,
            1, 0, 0);
      fillRectColor(barX - 4, screenHeight - 11, 10, 6, 2349824);
      fillRectColor((screenWidth >> 1) - 70 - (barWidth >> 1),
          screenHeight - 11, barWidth, 6, 16645632);
      if (forgeStep == 2) {
        for (int i = 0; i < 9; i++)
          if (effectSlotsB[i][2] > 0 && effectSlotsB[i][2] < 5)
            drawClippedImage(gameOverImages[4], effectSlotsB[i][0] - 8,
                effectSlotsB[i][1] - 11, 16, 16, (4 - effectSlotsB[i][2])
                    * 16, 0);

      }
    }
    // Before phase 4 the marker is pinned at the bar's left end.
    int markerX;
    if (phase >= 4)
      markerX = barPos - 1;
    else
      markerX = barLeft - 1;
    drawClippedImage(gameOverImages[6], markerX, screenHeight - 12, 5, 8, 0, 0);
    if (phase == 2 || phase == 5) {
      int boxHalfWidth = 60;
      int boxHalfHeight = 42;
      // Half-width is at least 60 and grows to half the wider of the difficulty label plus 78 or
      // the reward line.
      if (boxHalfWidth < (font.stringWidth("难易度:") + 78 > font.stringWidth("获得" + itemName)
          ? font.stringWidth("难易度:") + 78
          : font.stringWidth("获得" + itemName)) / 2)
        boxHalfWidth = (font.stringWidth("难易度:") + 78 > font.stringWidth("获得" + itemName)
            ? font.stringWidth("难易度:") + 78
            : font.stringWidth("获得" + itemName)) / 2;
      // Half-height fits four lines plus the larger of fontHeight and 15: a fontHeight of 16 gives
      // 40, so 42 stays, while 20 gives 50.
      if (boxHalfHeight <
          (4 * fontHeight + (15 <= fontHeight ? fontHeight : 15))
              / 2)
        boxHalfHeight = (4 * fontHeight + (15 <= fontHeight ? fontHeight : 15))
            / 2;
      fillRectColor((screenWidth >> 1) - boxHalfWidth,
          ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight, 2 * boxHalfWidth, 2 * boxHalfHeight, 0);
      drawRectColor((screenWidth >> 1) - boxHalfWidth + 6,
          ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight, 2 * boxHalfWidth - 12, 2 * boxHalfHeight, 6756112);
      drawClippedImage(gameOverImages[1], (screenWidth >> 1) - boxHalfWidth,
          ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight - 6, 6, 6, 0, 0);
      drawClippedImage(gameOverImages[1], (screenWidth >> 1) + boxHalfWidth - 6,
          ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight - 6, 6, 6, 0, 0);
      // The side border is tiled in 17 px pieces and the clip trims the last piece; with a
      // half-height of 42 that is 85 / 17 + 1 = 6 tiles cut to 85 px.
      graphics.setClip((screenWidth >> 1) - boxHalfWidth,
          ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight, 2 * boxHalfWidth + 6, 2 * boxHalfHeight + 1);
      for (int i = 0; i < (2 * boxHalfHeight + 1) / 17 + 1; i++) {
        drawClippedImage(gameOverImages[2], (screenWidth >> 1) - boxHalfWidth,
            ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight + i * 17, 6, 17, 0, 0);
        drawClippedImage(gameOverImages[2], (screenWidth >> 1) + boxHalfWidth - 6,
            ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight + i * 17, 6, 17, 0, 0);
      }

      // The clip must be restored to the full screen, or everything drawn after this would be cut
      // to the box.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawClippedImage(gameOverImages[3], (screenWidth >> 1) - boxHalfWidth, ((screenHeight - 40) >> 1) + PLAY_TOP + boxHalfHeight + 1, 6, 6, 0, 0);
      drawClippedImage(gameOverImages[3], (screenWidth >> 1) + boxHalfWidth - 6, ((screenHeight - 40) >> 1) + PLAY_TOP + boxHalfHeight + 1, 6, 6, 0, 0);
      if (phase == 2) {
        drawString("[" + itemName + "]", screenWidth >> 1, ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight + fontHeight / 2, 17, 0xffda00);
        String prefix = "难易度:";
        if (cardTable[chosenCard][4] == 0)
          upperLine = prefix + "低";
        else if (cardTable[chosenCard][4] == 1)
          upperLine = prefix + "中";
        else
          upperLine = prefix + "高";
        drawString(upperLine, (screenWidth >> 1) - boxHalfWidth + 9, ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight + 3 * fontHeight / 2, 20, 0xffffff);
        drawText("材料:", (screenWidth >> 1) - boxHalfWidth + 9, ((screenHeight - 40) >> 1) + PLAY_TOP- boxHalfHeight + 5 * fontHeight / 2, 20);
        // Material icons sit 20 px apart, starting just past the width of the difficulty label.
        for (int i = 0; i < cardTable[chosenCard][3]; i++)
          drawImage(bossImages[materialIcons[i]], (screenWidth >> 1) - boxHalfWidth + 9 + font.stringWidth("难易度:") + i * 20, ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight + 6 * fontHeight / 2 - 6);

      } else {
        String title;
        // barSuccess of 0 selects the failure title and line; any other value shows the reward
        // line with itemName.
        if (barSuccess == 0)
          title = "锻造失败";
        else
          title = "锻造成功";
        drawString(title, screenWidth >> 1, ((screenHeight - 40) >> 1) + PLAY_TOP - boxHalfHeight + fontHeight / 2, 17, 0xffda00);
        if (barSuccess == 0)
          lowerLine = "下次再来!";
        else
          lowerLine = "获得" + itemName;
        drawString(lowerLine, screenWidth >> 1, ((screenHeight - 40) >> 1) + PLAY_TOP- boxHalfHeight + 4 * fontHeight / 2, 17, 0xffffff);
      }
    }
    if (phase == 3) {
      // Buttons 0 to drawMode are drawn, so earlier placed buttons stay visible; after the hit a
      // burst frame chosen by forgeStep is shown instead.
      if (hitFlag == 0) {
        for (int i = 0; i < drawMode + 1; i++)
          drawImage(bossImages[materialIcons[i]], buttonTable[i][0] - 6, buttonTable[i][1] - 6);

      } else if (forgeStep < 2)
        drawClippedImage(gameOverImages[4], (screenWidth >> 1) - 8,
            (screenHeight - 40 >> 1) + PLAY_TOP - 8, 16, 16, (forgeStep + 2) * 16, 0);
      int arrowX;
      int arrowY;
      // The arrow marks the end the active button is heading toward, and it is shown only when
      // that side's reach is under 45.
      if (buttonTable[drawMode][2] == 0) {
        if (drawMode % 2 == 0) {
          arrowX = (screenWidth >> 1) + rightReach + 10;
          arrowY = (screenHeight - 40 >> 1) + PLAY_TOP - 10;
        } else {
          arrowX = (screenWidth >> 1) - 10;
          arrowY = (screenHeight - 40 >> 1) + PLAY_TOP + rightReach + 6;
        }
        if (rightReach < 45)
          showArrow = 1;
      } else {
        if (drawMode % 2 == 0) {
          arrowX = (screenWidth >> 1) - leftReach - 6;
          arrowY = (screenHeight - 40 >> 1) + PLAY_TOP - 10;
        } else {
          arrowX = (screenWidth >> 1) - 10;
          arrowY = (screenHeight - 40 >> 1) + PLAY_TOP - leftReach - 10;
        }
        if (leftReach < 45)
          showArrow = 1;
      }
      if (showArrow == 1) {
        int arrowImage;
        if (drawMode % 2 == 0)
          arrowImage = 8;
        else
          arrowImage = 9;
        drawImage(gameOverImages[arrowImage], arrowX, arrowY);
      }
    }
    if (screenId == 28) {
      showPrompt = 1;
      upperLine = "继续吗?";
      lowerLine = "1:好  2:不了";
    } else if (screenId == 29) {
      showPrompt = 1;
      upperLine = "放弃了?";
      lowerLine = "1:是  2:否";
    } else if (screenId == 31) {
      showPrompt = 1;
      upperLine = "材料不足";
      lowerLine = "无法生产!";
    }
    if (showPrompt == 1 && screenId != 50) {
      drawPanel();
      drawText(upperLine, screenWidth >> 1, (screenHeight >> 1) - fontHeight, 17);
      drawText(lowerLine, screenWidth >> 1, (screenHeight >> 1) + fontHeight, 17);
    }
    // Keeps the counter in 0 to 9999.
    if (frameCounter < 9999)
      frameCounter++;
    else
      frameCounter = 0;
  }

  /**
   * The colour stays set on the shared Graphics, so later drawText, fillRect and drawRect calls
   * draw in it.
   */
  public final void drawString(String text, int x, int y, int anchor, int color) {
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Anchor 17 is HCENTER|TOP and 20 is LEFT|TOP, the two values used by the callers.
   */
  public final void drawText(String text, int x, int y, int anchor) {
    graphics.drawString(text, x, y, anchor);
  }

  public final void drawImage(Image image, int x, int y, int anchor) {
    // A missing image is skipped without error.
    if (image == null)
      return;
    graphics.drawImage(image, x, y, anchor);
  }

  public final void drawImage(Image image, int x, int y) {
    if (image == null)
      return;
    graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
  }

  public final void fillRectColor(int x, int y, int width, int height, int color) {
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }

  public final void fillRect(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }

  public final void drawRectColor(int x, int y, int width, int height, int color) {
    graphics.setColor(color);
    graphics.drawRect(x, y, width, height);
  }

  public final void drawRect(int x, int y, int width, int height) {
    graphics.drawRect(x, y, width, height);
  }

  /**
   * The title is drawn on every call; when menuIndex is 5 the screen switches to the main menu
   * after this frame's drawing.
   */
  public final void drawTitleScreen() {
    fillRectColor(0, 0, screenWidth, screenHeight, 0);
    drawString("巨商", screenWidth >> 1, screenHeight / 4, 17, 16711680);
    drawString("之", screenWidth >> 1, screenHeight / 4 + 25, 17, 16711680);
    drawString("樱花阴谋", screenWidth >> 1, screenHeight / 4 + 50, 17, 16711680);
    drawString("按任意键继续", screenWidth >> 1, screenHeight - 30, 17, 16777215);
    if (menuIndex == 5) {
      screenId = 40;
      stage = 0;
      initSelectScreen();
      drawMode = 4;
      pendingMode = 0;
      stopMusic();
    }
  }

  public final void drawMenuScreen() {
    drawFrame();
    // The cursor sits two character widths plus 5 px left of centre.
    int cursorOffset = 2 * charWidth + 5;
    switch (screenId) {
      case 40:
        for (int j = 0; j < mainMenuItems.length; j++)
          drawString(mainMenuItems[j], screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight * j, 17, 16777215);

        drawString(">>", screenWidth / 2 - cursorOffset, (screenHeight - 5 * fontHeight) / 2 + fontHeight * titleMenuCursor, 17, 16777215);
        break;

      case 41:
        drawString("重新开始", screenWidth >> 1, screenHeight / 2 - 15, 17, 16777215);
        drawString("继续游戏", screenWidth >> 1, screenHeight / 2 + 15, 17, 16777215);
        drawString(">>", screenWidth / 2 - cursorOffset, screenHeight / 2 - 15 + 30 * titleMenuCursor, 17, 16777215);
        break;

      case 42:
        drawString(mainMenuItems[1], screenWidth >> 1, screenHeight / 7, 17, 16777215);
        for (int k = 0; k < helpMenuItems.length; k++)
          drawString(helpMenuItems[k], screenWidth >> 1, screenHeight / 2 - 25 + 25 * k, 17, 16777215);

        drawString(">>", screenWidth / 2 - cursorOffset, screenHeight / 2 - 25 + 25 * titleMenuCursor, 17, 16777215);
        break;

      case 43:
        drawString(mainMenuItems[2], screenWidth >> 1, screenHeight / 7, 17, 16777215);
        drawString("声音 < " + soundVolume + " >", screenWidth / 2, screenHeight / 2 - 15, 17, 16777215);
        // Speed is shown reversed, so a speed of 1 reads as 3.
        drawString("速度 < " + (4 - speed) + " >", screenWidth / 2, screenHeight / 2 + 15, 17, 16777215);
        drawString(">>", screenWidth / 4, screenHeight / 2 - 15 + 30 * titleMenuCursor, 17, 16777215);
        break;

      case 44:
        drawString(helpMenuItems[titleMenuCursor], screenWidth >> 1, screenHeight / 7, 17, 16777215);
        // Help pages hold five lines each, read from dialogLines starting at pageIndex * 5, so
        // dialogLines needs at least pageTotal * 5 entries.
        int textTop = (screenHeight - 30 >> 1) + 25;
        for (int line = 0; line < 5; line++)
          drawText(dialogLines[pageIndex * 5 + line], (screenWidth >> 1) - (7 * charWidth) / 2, textTop - 50 + line * 21, 20);

        // pageTotal acts as the page count: the first page shows only the next arrow, the last page
        // only the previous arrow, and middle pages show both.
        if (pageIndex == 0)
          drawText(">", (screenWidth >> 1) + 40, (screenHeight >> 1) + 88 - fontHeight / 2, 17);
        else if (pageIndex == pageTotal - 1)
          drawText("<", (screenWidth >> 1) - 40, (screenHeight >> 1) + 88 - fontHeight / 2, 17);
        else {
          drawText(">", (screenWidth >> 1) + 40, (screenHeight >> 1) + 88 - fontHeight / 2, 17);
          drawText("<", (screenWidth >> 1) - 40, (screenHeight >> 1) + 88 - fontHeight / 2, 17);
        }
        break;

      case 45:
      case 46:
      default:
        break;

      case 47:
        // A fixed page of six centred lines laid out on the same five-row grid as the main menu.
        drawString("网站地址", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2, 17, 16777215);
        drawString("www.gamestudio.example", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight, 17, 16777215);
        drawString("电话号码", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight * 2, 17, 16777215);
        drawString("(000)12345678", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight * 3, 17, 16777215);
        drawString("邮箱", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight * 4, 17, 16777215);
        drawString("game@gamestudio.example", screenWidth >> 1, (screenHeight - 5 * fontHeight) / 2 + fontHeight * 5, 17, 16777215);
        break;
    }
  }

    /*
     * Runs the game's screens and menus. handleTitleMenuKey moves a wrapping cursor on menu screens and queues
     * a target in nextScreen. applyScreenChange later copies that target into screenId, frees the assets of
     * the mode held in pendingMode, sets up state for the new screen and loads what pendingMode asks for. Save
     * data moves through saveBytes: saveGame packs the game state into 487 big-endian ints with
     * writeInt, and loadSaveSlots reads a stored block back with readInt. drawFrame, drawIntroScroll
     * and drawConfirmDialog paint from images and fields prepared earlier, so initSelectScreen must
     * run before drawFrame.
     *
	 * Raw save bytes: 487 ints of 4 bytes each (1948 bytes) when written by saveGame, read back by
	 * readInt.
	 */
	public byte[] saveBytes;
    /**
     * Set to 1 by the '#' key on the field screen, and only outside attacks and for certain
     * actionType ranges.
     *
     * Set to 1 by updateScene when an event ends while modeChangePending is true. This method
     * never writes any other value to it.
     *
	 * When 1, applyScreenChange swaps playerIndex and reloads stage, player and tile images before
	 * anything else, then clears it.
	 */
	public short switchHero;
    /**
     * Gate for keyPressed, which acts only while this is 1. Starting an attack, an item skill or a
     * dialogue close sets it to 0. A cancelled charge, or a type 2 skill firing, sets it to 1.
     *
     * Set to 1 whenever an action finishes.
     *
     * updateScene sets this to 1 whenever a dialog block opens or an event finishes. It never
     * clears it.
     *
     * initEnemyMap sets this to 1 only after every load it performs has run.
     *
	 * applyScreenChange sets this to 0 on entry and to 1 only when it reaches its end without an
	 * exception.
	 */
	public byte stage;
	public int delay;
	public byte state;
	public byte subState;
	public String[] textLines;
	public String[] helpLines;
	public byte[][] tileMap;
	public Image[] spriteImages;
	public Image[] faceImages;
	public byte[][] eventTable;
	public byte[][] idTable;
	public int loadStep;
	public int loadedCount;
	public int[][] positions;
	public int titleFrame;
	public int stageIndex;
	public int playerFrame;
	public int tileFrame;
	public int imageIndex;
	public int[] shopItems;
	public int imageCount;
	public String itemDesc;
	/**
	 * Screen queued by handleTitleMenuKey or applyScreenChange; 99 means nothing is pending.
	 */
	public int nextScreen;
	public int selectCount;
    /**
     * Chooses the pane drawScreen draws: 6, 7, 8, 9, 10, 11 and 13 have their own branches, and 12
     * and 49 share the system branch.
     *
     * When this is 3, getCollision reports every move as blocked (1), whatever the tiles and
     * occupants are.
     *
     * Reset to 0 when an event finishes.
     *
	 * Screen now shown; handleTitleMenuKey dispatches on it, and applyScreenChange sets it from nextScreen.
	 */
	public int screenId;
	/**
	 * Page count for screen 44, set by loadSaveSlots; handleTitleMenuKey clamps pageIndex to 0..pageTotal-1.
	 */
	public int pageTotal;
	public int forgeReady;
	public int cursorY;
	/**
	 * 1 when the init save data exists and 0 otherwise, set by applyScreenChange on screen 40; screen 41
	 * reads it.
	 */
	public byte hasSaveData;
	/**
	 * Cursor shared by the menu screens; when a screen returns to 40 it sets the cursor back to
	 * the entry that opened it (1, 2, 3 or 0).
	 */
	public int titleMenuCursor;

	/**
	 * Only acts on screens 40 to 44 and 47. Screen changes are only queued in nextScreen and take
	 * effect at the next applyScreenChange. Keys -1 and -6 step the cursor down and up with wraparound;
	 * for example, on the five-entry screen 40, stepping down from 0 gives 4.
	 */
	public final void handleTitleMenuKey(int keyCode) {

		switch (screenId) {
			case 40 :
				if (keyCode == -20 || keyCode == -22) {
					switch (titleMenuCursor) {
						case 0 :
							nextScreen = 41;
							// Starts the next screen's cursor on entry 1 when save data exists,
							// because hasSaveData is then 1.
							this.titleMenuCursor = this.hasSaveData;
							break;
						case 1 :
							this.titleMenuCursor = 0;
							nextScreen = 42;
							break;
						case 2 :
							this.titleMenuCursor = 0;
							nextScreen = 43;
							break;
						case 3 :
							nextScreen = 47;
							break;
						case 4 :
							// Entry 4 asks the game to exit and queues no screen.
							game.requestExit();
							break;	
					}

				} else if (keyCode == -1) {
					titleMenuCursor--;
					if (titleMenuCursor < 0) {
						titleMenuCursor = 4;
					}
				} else if (keyCode == -6) {
					titleMenuCursor++;
					if (titleMenuCursor > 4) {
						titleMenuCursor = 0;
					}
				}
				break;
			case 42 :
				if (keyCode == -20 || keyCode == -22) {
					// loadSaveSlots reads menuIndex2, so it must be set before the call.
					this.menuIndex2 = this.titleMenuCursor;
					this.loadSaveSlots();
					nextScreen = 44;
				} else if (keyCode == -21) {
					this.titleMenuCursor = 1;
					nextScreen = 40;
				} else if (keyCode == -1) {
					this.titleMenuCursor--;
					if (this.titleMenuCursor < 0) {
						this.titleMenuCursor = 2;
					}
				} else if (keyCode == -6) {
					this.titleMenuCursor++;
					if (this.titleMenuCursor > 2) {
						this.titleMenuCursor = 0;
					}
				}
				break;

			case 44 :
				// Pages move one step per key and stop at both ends; with pageTotal 8 the index
				// stays within 0..7.
				if (keyCode == 52 || keyCode == -2) {
					this.pageIndex--;
					if (this.pageIndex < 0) {
						this.pageIndex = 0;
					}
				} else if (keyCode == 54 || keyCode == -5) {
					this.pageIndex++;
					if (this.pageIndex > this.pageTotal - 1) {
						this.pageIndex = this.pageTotal - 1;
					}
				} else if (keyCode == -21) {
					this.pageIndex = 0;
					nextScreen = 42;

				}
				break;
			case 43 :
				if (keyCode == -20 || keyCode == -22) {
					switch (titleMenuCursor) {
						case 0 :
							// Difficulty counts up 0..5 and wraps to 0, then applyOption applies
							// the new value.
							if (soundVolume < 5) {
								soundVolume++;
							} else {
								soundVolume = 0;
							}
							playSound(1, false);
							break;
						case 1 :
							// Speed counts down 3, 2, 1, 0 and wraps back to 3.
							if (speed > 0) {
								speed--;
							} else {
								speed = 3;
							}
							break;

					}

				} else if (keyCode == -1) {
					titleMenuCursor--;
					if (titleMenuCursor < 0) {
						titleMenuCursor = 1;
					}
				} else if (keyCode == -6) {
					titleMenuCursor++;
					if (titleMenuCursor > 1) {
						titleMenuCursor = 0;
					}
				} else if (keyCode == -21) {
					nextScreen = 40;
					titleMenuCursor = 2;

				}
				break;
			case 41 :
				if (keyCode == -20 || keyCode == -22) {
					switch (titleMenuCursor) {
						case 0 :
							// With no save data the choice only sets loadSaved and pendingMode;
							// otherwise screen 52 opens with its dialog text.
							if (hasSaveData == 0) {
								GameCanvas.loadSaved = 0;
								this.pendingMode = 1;
							} else {
								this.subIndex = 1;
								this.nextScreen = 52;
								this.dialogLines = this.loadStrings(1, 2, 6);
							}
							break;
						case 1 :
							this.pendingMode = 1;
							GameCanvas.loadSaved = 1;
							break;
						
					}

				} else if (keyCode == -1) {
					titleMenuCursor--;
					if (titleMenuCursor < 0) {
						titleMenuCursor = 1;
					}
				} else if (keyCode == -6) {
					titleMenuCursor++;
					if (titleMenuCursor > 1) {
						titleMenuCursor = 0;
					}

				} else if (keyCode == -21) {
					nextScreen = 40;
					titleMenuCursor = 0;

				}
				break;
			case 47 :
				if (keyCode == -21) {
					nextScreen = 40;
					titleMenuCursor = 3;
				}
				break;

		}

	}

	/**
	 * Draws a prompt that warns of a call charge for connecting and offers 1 (yes) and 2 (no), all
	 * offset from the screen centre. The outline box sits at y = centre - 31 + (3 + index) * 15:
	 * index 0 gives centre + 14, just above the "1." line at centre + 16, and index 1 gives centre
	 * + 29, framing the "2." line.
	 */
	public final void drawConfirmDialog(int index) {
		drawString("连接时要扣除", (screenWidth >> 1) - 51, (screenHeight >> 1) - 30, Graphics.TOP | Graphics.LEFT, 0xffffff);
		drawText("通话费用.", (screenWidth >> 1) - 51, (screenHeight >> 1) - 30 + 15, Graphics.TOP | Graphics.LEFT);
		drawText("要连接吗?", (screenWidth >> 1) - 51, (screenHeight >> 1) - 30 + 30, Graphics.TOP | Graphics.LEFT);
		drawText("1.要", (screenWidth >> 1) - 51, (screenHeight >> 1) - 29 + 45, Graphics.TOP | Graphics.LEFT);
		drawText("2.不要", (screenWidth >> 1) - 51, (screenHeight >> 1) - 29 + 60, Graphics.TOP | Graphics.LEFT);
		drawRectColor((screenWidth >> 1) - 53, (screenHeight >> 1) - 31 + (3 + index) * 15, 52, 15, 0xff);
	}

	/**
	 * Outside menuMode 2 it only chooses a page count and string table for the help pages shown on
	 * screen 44 and returns. In menuMode 2 the branch depends on menuIndex2: branch 0 builds a
	 * code from the saved block, branch 1 checks saved money, and branch 2 checks for an option
	 * record. Each branch either loads dialog text or creates a GameConnection.
	 */
	public final void loadSaveSlots()
	{
		if(this.menuMode != 2) {
			switch(this.menuIndex2) {
			case 0:
				this.pageTotal = 8;
				this.dialogLines = this.loadStringTable(2);
				break;
			case 1:
				this.pageTotal = 10;
				this.dialogLines = this.loadStringTable(1);
				break;
			case 2:
				this.pageTotal = 3;
				this.dialogLines = this.loadStringTable(0);
				break;
			case 4:
				this.pageTotal = 1;
				this.dialogLines = this.loadStringTable(9);
				break;
			}
			return;
		}

		// Clears the values the connection branches may fill, so a branch that finds nothing
		// leaves them at zero.
		this.bagCursor = 0;
		this.menuCursor = 0;
		this.subIndex = 0;
		this.confirmStep = 1;
		if(this.menuIndex2 == 0) {
			int found = 0;
			int[] values = new int[487];
			this.saveStore = new SaveStore();
			this.saveBytes = this.saveStore.readSave();
			this.saveStore = null;
			if(this.saveBytes != null) {
				// Offsets follow saveGame's layout: values[7] is money, 248 and 256 are entry 0's
				// flags and hp, and 278 and 286 are entry 1's flags and hp.
				for(int slot = 0; slot < 487; ++slot) {
					values[slot] = this.readInt(slot * 4);
				}

				this.subIndex = 1;
				found = 1;
			}

			if(found != 0) {
				this.subIndex = 1;
				// Each value is zero-padded to a fixed width before being joined
				String firstText = new StringBuffer().append(values[256] * 10000 + values[248]).toString();
				StringBuffer firstPadded = new StringBuffer("0000000000");
				firstPadded.insert(10 - firstText.length(), firstText);
				firstPadded.setLength(10);
				this.netMessage = new StringBuffer().append(firstPadded.toString()).toString();
				String secondText = new StringBuffer().append(values[286] * 10000 + values[278]).toString();
				StringBuffer secondPadded = new StringBuffer("0000000000");
				secondPadded.insert(10 - secondText.length(), secondText);
				secondPadded.setLength(10);
				this.netMessage = new StringBuffer(String.valueOf(this.netMessage)).append(secondPadded.toString()).toString();
				String thirdText = new StringBuffer().append(values[7]).toString();
				StringBuffer thirdPadded = new StringBuffer("000000000000");
				thirdPadded.insert(12 - thirdText.length(), thirdText);
				thirdPadded.setLength(12);
				this.netMessage = new StringBuffer(String.valueOf(this.netMessage)).append(thirdPadded.toString()).toString();
				this.connection = new GameConnection(this);
			} else {
				this.subIndex = 0;
				this.dialogLines = this.loadStrings(2, 0, 5);
			}
		} else if(this.menuIndex2 == 1) {
			int found = 0;
			int[] values = new int[487];
			this.saveStore = new SaveStore();
			this.saveBytes = this.saveStore.readSave();
			this.saveStore = null;
			if(this.saveBytes != null) {
				for(int slot = 0; slot < 487; ++slot) {
					values[slot] = this.readInt(slot * 4);
				}

				// Only money above 10000 counts; 12500 would set menuCursor to 2500 with
				// bagCursor fixed at 10000.
				if(values[7] > 10000) {
					found = 1;
				}
			}

			if(found != 0) {
				this.bagCursor = 10000;
				this.menuCursor = values[7] - 10000;
				this.dialogLines = this.loadStrings(2, 2, 5);
				this.connection = new GameConnection(this);
			} else {
				this.menuCursor = 0;
				this.bagCursor = 0;
				this.dialogLines = this.loadStrings(2, 1, 5);
			}
		} else if(this.menuIndex2 == 2) {
			int found = 0;
			this.saveStore = new SaveStore();
			this.saveBytes = this.saveStore.readRecord("GerSangOpt1", false);
			if(this.saveBytes == null) {
				found = 0;
			} else {
				// If the option record exists, its bytes become netMessage and no connection is
				// made; a connection is opened only when the record is absent.
				this.netMessage = new String(this.saveBytes);
				found = 1;
			}

			if(found != 0) {
				this.subIndex = 0;
				this.dialogLines = this.loadStrings(2, 4, 5);
			} else {
				this.subIndex = 1;
				this.connection = new GameConnection(this);
			}
		}
	}

	/**
	 * Resets the selection state and loads the three frame images that drawFrame uses: the top
	 * corner, the side tile and the bottom corner.
	 */
	public final void initSelectScreen() {
		this.drawMode = 0;
		this.menuIndex2 = 0;
		this.menuIndexA = 0;
		this.menuMode = 0;
		panelImages = null;
		panelImages = new Image[3];
		setResourceLoader(135, nsuLoader);
		panelImages[0] = loadImage(109);
		panelImages[1] = loadImage(110);
		panelImages[2] = loadImage(111);

	}

	/**
	 * Sizes a framed box around the screen centre. The half-width is at least 64 but widens to
	 * half of the widest label plus 16; the half-height is at least 79 or 5 font lines. Side tiles
	 * are 17 px tall, so with halfHeight 79 it draws 158/17 + 1 = 10 tiles, and the clip trims
	 * them to the 153 px body.
	 */
	public final void drawFrame() {
		fillRectColor(0, 0, screenWidth, screenHeight, 0x000000);

		int halfWidth = 64;
		int halfHeight = 79;
		if(64 < (font.stringWidth(">><<开始游戏") + 16) / 2) {
			halfWidth = (font.stringWidth(">><<开始游戏") + 16) / 2;
		}

		if(79 < 5 * fontHeight) {
			halfHeight = 5 * fontHeight;
		}

		drawImage(panelImages[0], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight - 6);
		drawImage(panelImages[0], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight - 6);
		int rows = 2 * halfHeight / 17 + 1;
		GameCanvas.graphics.setClip(0, (screenHeight >> 1) - halfHeight, screenWidth, 2 * halfHeight - 5);
		for(int row = 0; row < rows; ++row) {
			drawImage(panelImages[1], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight + row * 17);
			drawImage(panelImages[1], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight + row * 17);
		}

		// The clip is restored first so the bottom corners, which lie below the tiled band, are
		// drawn in full.
		GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
		drawImage(panelImages[2], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) + halfHeight - 5);
		drawImage(panelImages[2], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) + halfHeight - 5);
		drawRectColor((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight, 2 * halfWidth - 1, 2 * halfHeight - 5, 0x671710);
	}

	/**
	 * Scrolls six lines of gameData.textPages through the middle of the screen. After frame 10 the
	 * start line advances every 8 frames until it reaches 18, so names needs at least 24 entries.
	 * Once scrolling stops, the continue prompt shows on even frames only, which makes it blink.
	 */
	public final void drawIntroScroll() {
		fillRectColor(0, 0, screenWidth, screenHeight, 0x000000);
		drawRectColor(1, 1, screenWidth - 2, screenHeight - 2, 0xFFF4B1);
		drawRectColor(2, 2, screenWidth - 4, screenHeight - 4, 0xEDCD51);

		if(animFrame % 8 == 0 && introScrollLine < 18 && animFrame > 10) {
			introScrollLine++;
		}
		for(int line = 0; line < 6; line++) {
			drawString(gameData.textPages[introScrollLine + line], screenWidth >> 1, (screenHeight >> 1) - 3 * fontHeight + line * fontHeight, Graphics.TOP | Graphics.HCENTER, 0xffffff);

		}
		if(animFrame % 2 == 0 && introScrollLine == 18) {
			drawText("按确定键继续", screenWidth >> 1, (screenHeight >> 1) - 3 * fontHeight + 6 * fontHeight, Graphics.TOP | Graphics.HCENTER);
		}
		animFrame++;
	}

	/**
	 * Each release method drops its references so the images can be garbage collected before the
	 * next mode loads its own.
	 */
	public final void releaseCharacterImages() {
		mainImages = null;
		bossImages = null;
		creditImages = null;
		gameOverImages = null;
	}

	public final void releaseLevelData() {
		// eventActors is kept while screenId is 3 or eventId is 0.
		if(screenId != 3 && eventId != 0) {
			eventActors = null;
		}
		logoImage = null;
		dialogLines = null;
		iconImages = null;
		armImages = null;
		barImages = null;
		playerHudImages = null;
		releaseMapData();
	}

	public final void releaseFrameImages() {
		backImage = null;
		tileImages = null;
	}

	public final void releaseIconImages() {
		craftImages = null;
		tileImages = null;
	}

	/**
	 * The order of steps matters: commit the queued screen, optionally swap players and reload,
	 * release by the old pendingMode, set up the new screen, lay it out, load by pendingMode, then clear
	 * pendingMode. Any exception stops the rest silently and leaves stage 0 and pendingMode unchanged.
	 */
	public final void applyScreenChange() {
		try {
			stage = 0;
			moving = false;
			pendingFacing = -1;
			playerHit = 0;
			switch(nextScreen) {
				case 99 :
					break;
				default :
					screenId = nextScreen;
					nextScreen = 99;
			}

			if(switchHero == 1) {
				// Events 24 and 33 force player 0 and event 26 forces player 1; any other event
				// toggles between the two.
				if (eventId == 24 || eventId == 33){
					playerIndex = 0;
				
				}else if(eventId == 26){
					playerIndex = 1;
				
				}else if(playerIndex == 0){
					playerIndex = 1;
				}else{
					playerIndex = 0;
				}
				
				iconImages = null;

				if(screenId != 3) {
					effectImages = null;
				}

				stopMusic();
				setResourceLoader(135, nsuLoader);
				titleImage = loadImage(133);
				beginMode(0);
				loadStageImages();
				beginMode(41);
				loadPlayerImages();
				beginMode(66);
				loadTileImages();
				beginMode(113);
			}

			switchHero = 0;
			// Release what the previous screen held
			switch(pendingMode) {
				
				case 14 :
					releaseFrameImages();
					releaseLevelData();
					break;
				case 13 :
					logoImage = null;
					break;
				case 12 :
				case 9 :
				case 2 :
					releaseLevelData();
					break;
				case 11 :
					unloadForgeImages();
					break;
				case 8 :
				case 6 :
				case 5 :
					releaseFrameImages();
					break;
				case 7 :
					releaseIconImages();
					break;
				case 1 :
				case 0 :
					releaseCharacterImages();
					break;

			}

			boolean needsLayout = false;
			switch(screenId) {
				case 17 :
					animFrame = 0;
					break;
				case 38 :
					stage = 0;
					resetDialog();
					break;		
				case 7 :
					// Screen 7 clears subIndex and then falls through into the shared setup for
					// screens 6 to 13.
					subIndex = 0;
				case 13 :
				case 12 :
				case 11 :
				case 10 :
				case 8 :
				case 6 :
				case 9 :
					messages = new String[2];
					mode = 0;
					bagCursor = 0;
					confirmStep = 0;
					menuCursor = 0;
					// subIndex is cleared on screen 12 only while a mode change is pending in this
					// same call.
					if (pendingMode != -1 && screenId == 12){
						subIndex = 0;
					}
					messages[0] = "替换人物:#";
					messages[1] = "";
					blinkPhase = 2;
					clickCount = 1;
					
					if(bonusTable != null) {
						for(int slot = 0; slot < bonusTable.length; ++slot) {
							bonusTable[slot] = 0;
						}
					}
					if(screenId == 8) {
						subIndex = playerIndex;
						computeVisibleSlots(0);
					}else if(screenId == 10){
						dialogLines = loadStringTable(4);
						if (eventId == 13 && questProgress == 0)
						{
							itemName = dialogLines[eventId - 1].trim();
						}
						else if (eventId >= 36 && questProgress == 0)
						{
							itemName = dialogLines[35].trim();
						}
						else
						{
							itemName = dialogLines[eventId].trim();
						}
						dialogLines = null;
						if (eventId < 37)
						{
							dialogLines = loadStringTable(5);
						}
						else
						{
							dialogLines = loadStringTable(8);
						}
					}else if(screenId == 11){
						buildInventoryList();
						pageOffset = 0;
						// An inventory value of 0 is treated as an empty slot and shows no name.
						if (gameData.entries[playerIndex].quickSlots[pageOffset] != 0)
						{
							loadItem(gameData.entries[playerIndex].quickSlots[pageOffset], 0);
							messages[0] = itemName;
						}
						else
						{
							messages[0] = "";
						}
					}else if(screenId == 12){
						messages[0] = "";
					}
					pageOffset = 0;
					itemCount = 18;
					animFrame = 0;
					countdown = 0;
					blinkPhase = 0;
					buildOwnedItems();
					break;
				case 14 :
					dialogLines = loadStrings(1, 0, 6);
					break;
				case 52 :
					subIndex = 1;
					break;	
				case 50 :
					stopMusic();
					if(forgeReady == 0) {
						initTables();
						forgeReady = 1;
					} else {
						initTables();
					}
					break;

				case 47 :

					pageTotal = 1;

					menuMode = 0;
					needsLayout = true;
					break;
				case 44 :
					if(menuMode == 1) {
						if(menuIndex2 == 3) {
							logoImage = mainImages[1];
						} else {
							logoImage = mainImages[5];
						}
					} else {
						logoImage = mainImages[7];
					}

					drawMode = 4;
					cursorPos2[0] = screenWidth - 75;
					// For example, on a 320 px tall screen with menuIndex2 1 the cursor y is 320 -
					// 238 + 26 + 35 = 143.
					cursorPos2[1] = screenHeight - 238 + 26 + menuIndex2 * 35;
					if(menuMode == 1 && menuIndex2 == 3){
						cursorPos2[2] = menuIndex2 - 1;
					}else{
						cursorPos2[2] = menuIndex2;
					}
					
					break;

				case 41 :
				case 42 :
				case 43 :
				case 100 :
					// Entry 2 switches to the framed select screen, so initSelectScreen loads the
					// frame images before drawFrame can run.
					if(menuIndex2 == 2) {
						initSelectScreen();
						drawMode = 5;
						menuMode = 3;
						menuIndex2 = 2;

						if(subIndex == 1) {
							menuIndex2 = 1;
						}
					} else {
						menuIndex2 = 0;
						needsLayout = true;
						if(screenId == 41) {
							if(hasSaveData == 0) {
								menuIndex2 = 0;
							} else {
								menuIndex2 = 1;
							}
						}
					}
					
					break;

				case 48 :
				case 51 :
					// Trade mode 2 starts three slots filled with 99 and skips the item preview;
					// the other modes preview the first owned item.
					if (mode != 5) {
						menuIndex = 0;
					} else {
						menuIndex = 2;
						craftSlots = new int[3];
						craftSlots[0] = 99;
						craftSlots[1] = 99;
						craftSlots[2] = 99;
					}
					bagCursor = 0;
					confirmStep = 0;
					menuCursor = 0;
					subIndex = 0;
					shopScrollRow = 0;
					animFrame = 0;
					countdown = 0;
					drawMode = 1;
					craftProgress = 0;
					recipeAccepted = 0;
					chosenCard = 0;
					barWidth = 0;
					// Screens taller than 130 px list 9 items per page, smaller ones list 6.
					if (screenHeight > 130) {
						itemCount = 9;
					} else {
						itemCount = 6;
					}
					pageOffset = 0;
					messages = new String[2];
					messages[0] = "还没选";
					messages[1] = "择物品.";
					clickCount = 1;
					noticeShown = 0;
					blinkPhase = 0;
					buildOwnedItems();
					if (mode == 5) {
						computeVisibleSlots(0);
						break;
					}
					computeVisibleSlots(1);
					loadItem(shopStock[0], 1);
					messages[0] = itemName;
					// Joins the item detail, a space and its first bonus value, for example "x 3"
					// for detail "x" and bonus 3.
					messages[1] = itemDesc + " " + bonusTable[0];
					break;

				case 1 :
					dialogLines = loadStringTable(3);
					break;
				case 101 :
					recordCount = 0;
					playerRecords = null;
					playerRecords = new PlayerRecord[10];

					// Builds ten records named User1 to User10 numbered 1 to 10, so recordCount ends
					// at 10.
					for(int number = 1; number < playerRecords.length + 1; ++number) {
						playerRecords[number - 1] = new PlayerRecord("User" + number, number);
						recordCount++;
					}
					break;
				case 40 :
					saveStore = new SaveStore();
					// Checks only whether init data exists; handleTitleMenuKey later uses hasSaveData to
					// route "continue".
					if(saveStore.readSave() == null) {
						hasSaveData = 0;
					} else {
						hasSaveData = 1;
					}
					saveStore = null;
					// A nonzero bonusTimer skips setting drawMode 4 once and is then cleared.
					if(bonusTimer == 0) {
						drawMode = 4;
					} else {
						bonusTimer = 0;
					}
					break;
			}

			if(needsLayout) {
				layoutSelection();
			}

			// Load what the new screen needs
			switch(pendingMode) {
				case 0 :
					loadTitleAssets();
					break;
				case 1 :
				case 14 :
					// Modes 1 and 14 load state and then fall through to build the enemy map as
					// mode 9 does.
					loadState(false);
				case 9 :
					initEnemyMap();
					break;
				case 2 :
				case 6 :
				case 13 :
					loadTitleAssets();
					break;
				case 3 :
				case 8 :
					loadMenuImages();
					break;
				case 4 :
					loadShopImages();
					break;
				case 5 :
				case 7 :
				case 11 :
					setResourceLoader(135, nsuLoader);
					titleImage = loadImage(133);
					beginMode(0);
					loadStageImages();
					beginMode(65);
					loadTileImages();
					beginMode(113);
					break;
				case 10 :
					loadForgeImages();
					break;
				case 12 :
					logoImage = Image.createImage("/r/135.png"); 
					
					break;
				case 102 : {
					// Unlike modes 1 and 14, this passes true to loadState and then reloads title,
					// general and tile images.
					loadState(true);
					setResourceLoader(135, nsuLoader);
					titleImage = loadImage(133);
					beginMode(0);
					loadImages();
					System.out.println("img here~!");
					beginMode(65);
					loadTileImages();
					System.out.println("no img here~!");
					beginMode(113);
					break;	
				}
				
				
			}

			// Clearing pendingMode stops the next call from releasing or reloading the same assets
			// again.
			pendingMode = -1;
			stage = 1;
		} catch(Exception ex) {
			;
		}
		
	}

	// Stores an int big-endian into the save buffer
	public final void writeInt(int index, int value) {
		// The cast keeps the low 8 bits, so 0x01020304 is stored as bytes 1, 2, 3, 4.
		saveBytes[index] = (byte)(value >> 24);
		saveBytes[index + 1] = (byte)(value >> 16 & 255);
		saveBytes[index + 2] = (byte)(value >> 8 & 255);
		saveBytes[index + 3] = (byte)(value & 255);
	}

	// Reads a big-endian int from the save buffer
	public final int readInt(int index) {
		// Masking with 255 undoes byte sign extension, so bytes FF FF FF FE read back as -2.
		return (saveBytes[index] & 255) << 24 | (saveBytes[index + 1] & 255) << 16
                        | (saveBytes[index + 2] & 255) << 8
                        | saveBytes[index + 3] & 255;
	}

	// Packs the game state into 487 ints and writes them as the save record
	public final void saveGame() {
		int[] values;
		(values = new int[487])[0] = holdToMove;
		values[1] = eventId;
		values[2] = levelId;
		values[3] = playerIndex;
		values[4] = cursorX;
		values[5] = cursorY;
		values[6] = charClass;
		values[7] = money;
		values[8] = bonusCount;
		int pos = 9;

		int outer;
		int inner;
		for(outer = 0; outer < 2; ++outer) {
			for(inner = 0; inner < 4; ++inner) {
				values[pos] = gameData.skillTable[outer][inner];
				++pos;
			}
		}

		for(outer = 0; outer < 3; ++outer) {
			for(inner = 0; inner < 76; ++inner) {
				values[pos] = gameData.bagItems[outer][inner];
				++pos;
			}
		}

		for(outer = 0; outer < 2; ++outer) {
			values[pos++] = gameData.entries[outer].maxHitPoints;
			values[pos++] = gameData.entries[outer].hitPoints;
			values[pos++] = gameData.entries[outer].manaPoints;
			values[pos++] = gameData.entries[outer].expPoints;
			values[pos++] = gameData.entries[outer].comboType;

			for(inner = 0; inner < 6; ++inner) {
				values[pos++] = gameData.entries[outer].baseStats[inner];
			}

			values[pos++] = gameData.entries[outer].charLevel;
			values[pos++] = gameData.entries[outer].statPoints;
			values[pos++] = gameData.entries[outer].levelUpCount;
			values[pos++] = gameData.entries[outer].expToNext;
			values[pos++] = gameData.entries[outer].delay;

			for(inner = 0; inner < 4; ++inner) {
				for(int part = 0; part < 2; ++part) {
					values[pos++] = gameData.entries[outer].equipGrid[inner][part];
				}
			}

			for(inner = 0; inner < 6; ++inner) {
				values[pos++] = gameData.entries[outer].quickSlots[inner];
			}
		}

		values[pos++] = cellHeight;
		values[pos++] = attackCharges;

		// Writes pickupStates column by column: all 35 rows of column 0 first, then column 1, and so
		// on.
		for(outer = 0; outer < 5; ++outer) {
			for(inner = 0; inner < 35; ++inner) {
				values[pos++] = pickupStates[inner][outer];
			}
		}

		values[pos++] = questProgress;
		values[pos++] = skillRangeLevel;
		// Stores entry 0's fourth stat multiplied by 4, which is not the raw value.
		values[pos++] = gameData.entries[0].baseStats[3] * 4;
		values[pos++] = dialogFlag;
		values[pos] = checksum;
		// 487 ints at 4 bytes each give 1948 bytes.
		saveBytes = new byte[1948];

		for(outer = 0; outer < 487; ++outer) {
			writeInt(outer * 4, values[outer]);
		}

		saveStore = new SaveStore();
		saveStore.writeSave(saveBytes);
		saveStore = null;
	}

	/**
	 * Sets screenId directly, so the change takes effect without going through nextScreen or
	 * applyScreenChange.
	 */
	public final void prepareLevel() {
		loadIdTable();
		initEvents();
		screenId = 3;
	}

    /*
     * Turns key presses and releases into changes of the shared game-state fields of this canvas.
     * keyPressed hands every key to handleExitScreenKey while exitRequested is set. Otherwise it acts only when
     * stage is 1 and dispatches on screenId. The field screen (0) handles walking, attacks, talking,
     * pickups and hotkey items itself, while screen 32 steps a scripted dialogue through a chain of
     * dialogFlag states. Most other screens pass the key to their own handler, and screen changes are
     * usually requested through nextScreen and pendingMode. keyReleased fires or cancels a skill charged by
     * a hotkey press, onMenuKey serves a cost-checked four-row list, and layoutSelection places a
     * cursor.
     */


    public int timerLimit;

    /**
     * How many extraSprites entries are in use. Event 21 sets the state of each one to 4, and
     * event 28 sets this count to 0.
     *
     * Count of actors treated as active: zero for some event and level pairs, otherwise the row
     * count, cut short at the first actorRecords row whose first byte is 0.
     *
     * Number of leading actors entries that are woken when walking starts while direction still
     * names an actor.
     */
    public byte actorsInUse;

    public String[] texts;

    public String[] names;

    public String title;

    public int[] indexList;

    public int[] slotValues;

    /**
     * Some declarations put two fields of the same type on one line. Each is a separate reference,
     * and both start null.
     *
     * getCollision scans only the first mapObjectCount entries and sets visible to false on the
     * object the player walks into.
     *
     * One entry per actorRecords row; entries after the first row whose first byte is 0 stay null.
     *
     * Indexed by direction minus one. An entry whose type is 1 opens the shop list instead of a
     * dialogue.
     */
    public MovingSprite[] actors;

    /**
     * Frame clock advanced once per updateFrame and reset to 0 after reaching 10000, so it ranges
     * from 0 to 10000; several fields below store a copy of it as a start stamp.
     *
     * Copied into statusFrame by action 4 as the start frame of the status.
     *
     * Frame clock used to time-stamp hits, damage numbers and effect countdowns.
     *
     * Current frame stamp. Actors copy it into attackTime, timerStart, holdTime and stunStart and
     * measure elapsed frames as the difference; 10000 is added to a negative difference.
     *
     * Copied into the last actor's target field when event 17 finishes.
     *
     * Frame count used as a timestamp for charge start, notices, buffs and pickups.
     */
    public int frameCounter;

    /**
     * Rows are picked through destPorts[menuCursor]. Column 0 equal to 1 marks a row as selectable,
     * and column 1 is compared with money as its cost.
     */
    public int[][] travelTable;

    public String message;

    /**
     * Magic taken from the active hero when a charged skill of type 2 or 3 fires on key release.
     */
    public int skillMpCost;

    /**
     * 1 while a hotkey skill is being charged. keyPressed sets it once checkLevelUp allows the
     * skill, and keyReleased clears it whether the skill fires or not.
     */
    public int chargingSkill;

    /**
     * Number of frames a charge must exceed before releasing the key fires the skill.
     */
    public int chargeFrames;

    /**
     * Frame at which the current charge started, used with chargeFrames on release.
     */
    public int chargeStartFrame;

    /**
     * Set to 1 whenever a dialog block opens and to 2 at the start of the fades in events 17, 24
     * and 36. Event 17 sets it to 0 when its reverse count ends.
     *
     * Screen 3 reacts to keys only while this is non-zero, and closing its pages sets it back to
     * 0.
     */
    public int moveMode;

    /**
     * getCollision always scans indices 0 to 9 here and counts only entries whose active field is
     * 1, so the array needs at least ten entries.
     *
     * canStep reads the first 10 entries; an entry with active 1 blocks its tileX/tileY cell.
     *
     * Ten new Trap objects are created on every initEnemyMap call, discarding the previous ones.
     *
     * Pickups addressed by touchedTrap. Entries below 5 give one of their item. Later entries give
     * amount of their item, or money for item 100, and also clear their pickupStates cell.
     */
    public Trap[] traps;

    /**
     * Rows are area numbers minus one and columns are touchedTrap minus 5; a taken pickup from
     * index 5 up gets its cell set to 0.
     */
    public short[][] pickupStates;

    /**
     * Set by every direction key; cleared on key release only when holdToMove is 1.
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

    /**
     * Direction index 0 to 3 asked for by the last direction key: code -1 gives 0 and -4 gives 3.
     */
    public int pendingFacing;

    /**
     * Pending jump code read at the end of updateFrame and reset to 0 there, so each value acts
     * once.
     *
     * Stage number written by a script: 7 in event 3, 10 in event 25 and 9 in event 31.
     *
     * Set to 1 when onMenuKey accepts an affordable row.
     */
    public int pendingJump;

    /**
     * Slot 5 receives the refusal text from onMenuKey. The whole array is dropped when screens 1
     * or 4 close.
     */
    public String[] dialogLines;

    /**
     * Selects the workbench recipe rules: 0 and 1 are checked locally on key 42, while 2 goes
     * through a GameConnection.
     *
     * While 1, the skill screen ignores every key except fire, and fire only clears it.
     */
    // card phase
    /**
     * 0 when a menu was opened through screen 6 and 1 when opened by a direct shortcut. It decides
     * where a back key returns.
     */
    public int phase;

    /**
     * noticeStartFrame records the frame a refusal notice starts and noticeKind picks the notice: 2
     * when checkLevelUp refuses a skill, 1 when the '7' skill lacks energy.
     */
    public int noticeStartFrame;

    /**
     * Direction code used by both methods: 0 steps y down by one tile, 1 steps y up, 2 steps x
     * down, 3 steps x up; any other value leaves the adjacent tile at (0,0) and skips every
     * direction branch.
     *
     * Direction code: 0 steps to y - 1, 1 to y + 1, 2 to x - 1, 3 to x + 1.
     *
     * Pose the scripts force during scenes. Events 14 and 21 use 3, event 32 uses 1, and event 14
     * sets 0 again afterwards.
     *
     * Compared with the requested direction so that a second press toward it can stop walking.
     */
    public int facing;

    /**
     * A value other than -1 replaces facing as the direction drawPlayer uses, so the sprite can
     * point one way while facing keeps another.
     *
     * Copied from playerPose at the end of every updateScene call, so it holds the pose left by
     * the most recent step.
     *
     * Reset to -1 on every field key press and set to facing when dialogue state 3 ends.
     */
    public int forcedFacing;

    /**
     * Must be 0 for menu shortcuts and attacks to start; set to 1 when an attack begins.
     */
    public int attackRunning;

    /**
     * Used in the second variant of action 7 as a frame countdown between turns; that variant
     * resets it to 0 when it ends.
     *
     * playerHit 1 marks the player as being hit; attackDir is the direction of that hit and of
     * the later knockback.
     *
     * 0 means no attack is running and the resting arm is drawn. A positive value n makes
     * drawPlayer read moveTable at index n - 1 for the current party member's typ.
     *
     * Must be 0 for menu shortcuts and attacks; an attack sets it to 3, 4, 5 or 6.
     */
    public int attackLevel;

    /**
     * Attack charges for hero 1, spent one per attack.
     */
    public int attackCharges;

    /**
     * Picks the random skill range for hero 0's attacks: 0, 1 or 2.
     */
    public int skillRangeLevel;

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
     * Holds the index of the touched map object plus one, as set by getCollision.
     *
     * One-based index into actors of the actor being talked to. It is rewritten to choose another
     * dialogue block and reset to 0 once walking starts.
     */
    public byte talkTarget;

    /**
     * Index into the area table built for pickups.
     */
    public short subStage;

    /**
     * Usually the size of the next dialog block, which the tail passes on as rangeEnd * 2. Events
     * 17 and 24 reuse it as a fade limit or a pan counter.
     *
     * Number of pages in the current dialogue; every call that loads one asks readTexts for twice
     * this many entries.
     */
    public byte dialogPages;

    /**
     * Fade counter. Events 17 and 24 count it up from 0 to rangeEnd - 1, and event 17 then counts
     * it down from 4. The tail resets it to 0 whenever a dialog opens.
     *
     * Page currently shown, from 0 to dialogPages - 1.
     */
    public byte dialogIndex;

    /**
     * Start of the dialog block, read by the tail as rangeStart * 2. Within updateScene only event
     * 36 assigns it, to 12.
     *
     * Counts pages advanced on screen 3, including pages skipped with '#', plus one on close.
     */
    public byte dialogStart;

    /**
     * Index into gameData.characters; action 7 chooses its variant by whether this is 0.
     *
     * Index into gameData.entries; drawPlayer reads that entry's typ for the move table and its
     * options[0][0] to decide whether the weapon layers are drawn.
     *
     * Active hero, 0 or 1 in the code here; it selects the hero entry whose hotkeys, energy and
     * skill are used.
     */
    public byte playerIndex;

    /**
     * 1 makes walking hold-to-move, since key release clears autoMove. 0 instead lets a second
     * press in the facing direction stop walking.
     */
    public byte holdToMove;

    /**
     * While true, every key press goes to handleExitScreenKey and nothing else in keyPressed runs.
     */
    public boolean exitRequested;

    private int seedBase;

    /**
     * Synchronized with keyReleased so the two never change the shared state at the same time. The
     * dispatch depends on screenId being set before the key arrives.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (exitRequested) {
            handleExitScreenKey(keyCode);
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
                    forcedFacing = -1;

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
                    // already faced while walking stops, but only when holdToMove is 0; any other
                    // direction press starts walking toward pendingFacing.
                    if (keyCode >= -4 && keyCode <= -1) {
                        if (holdToMove == 0 && moving && facing == (-keyCode) - 1) {
                            moving = false;
                        } else {
                            moving = true;
                            autoMove = true;
                            pendingFacing = (-keyCode) - 1;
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
                            if (pendingMode != -1) {
                                return;
                            }
                            // No menu opens during an attack. When one does, -21 and -8 open
                            // screen 6 with phase 0, and the other keys go straight to their
                            // screens with phase 1.
                            if (attackLevel == 0 && attackRunning == 0) {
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
                                    pendingMode = 3;
                                }
                                // stopMusic runs for every shortcut that passes the attack checks.
                                stopMusic();
                            }
                            break;
                        case -20:
                            // One map spot, level 12 at cell 20,37 with actionType 5, makes the
                            // action key start a level change instead of the usual checks.
                            if (eventId == 5 && levelId == 12 && cursorX == 20 && cursorY == 37) {
                                prepareLevel();
                            } else {

                                // When checkFacility returns 0, the result of checkMove for the
                                // faced cell picks the action. Any other result falls through to
                                // the mode checks further down.
                                if (checkFacility() == 0) {

                                    switch (getCollision(facing, playerStep)) {

                                        // Results 0 to 2 stop walking and may start an attack.
                                        // That needs no attack running, chapter 1 or 3, and the
                                        // hero's equip[0][0] set.
                                        case 0:
                                        case 1:
                                        case 2:
                                            moving = false;

                                            if (attackRunning == 0 && (chapter == 1 || chapter == 3)
                                                    && gameData.entries[playerIndex].equipGrid[0][0] != 0) {
                                                if (playerIndex == 0) {
                                                    // Hero 0 gets a random skill. Counter 0 gives
                                                    // skillIndex 0 to 2 with attackLevel 4, 1 gives 3 to
                                                    // 8 with level 5, and 2 gives 9 with level 6.
                                                    // Math.abs keeps the remainder positive, so
                                                    // nextInt() % 6 = -4 gives 4, plus 3 makes 7. Any
                                                    // other counter leaves skillIndex and attackLevel
                                                    // unchanged but still marks the attack started.
                                                    random.setSeed(getTime());

                                                    if (skillRangeLevel == 0) {
                                                        gameData.entries[playerIndex].comboType = Math.abs(random.nextInt() % 3);
                                                        attackLevel = 4;
                                                    } else if (skillRangeLevel == 1) {
                                                        gameData.entries[playerIndex].comboType = Math.abs(random.nextInt() % 6) + 3;
                                                        attackLevel = 5;
                                                    } else if (skillRangeLevel == 2) {
                                                        gameData.entries[playerIndex].comboType = 9;
                                                        attackLevel = 6;
                                                    }

                                                    actionPhase = 0;
                                                    attackRunning = 1;

                                                    stage = 0;

                                                    playSound(2, false);
                                                } else {

                                                    // Hero 1 attacks only while resistCount is above
                                                    // zero and bonusActive is 0, spending one charge at
                                                    // attackLevel 3.
                                                    if (attackCharges > 0 && bonusActive == 0) {
                                                        attackRunning = 1;

                                                        stage = 0;

                                                        attackLevel = 3;

                                                        attackCharges--;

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

                                            if (levelId == 3 && talkTarget == 12) {
                                                special = 1;
                                            }

                                            System.out.println("stageNum" + levelId + "qqq=" + special + ":" + eventId + ":" + talkTarget);

                                            // Actor 1 starts a level change for a few actionType
                                            // values when their condition holds: 7 needs questProgress
                                            // 10 or more, 8 needs hero 0's equip[1][0], 9 needs
                                            // hero 0 at level 7, 13 needs questProgress 1 on level 46,
                                            // and 16 or 18 need level 31.
                                            if (special == 0) {
                                                if ((eventId == 7) && talkTarget == 1 && questProgress >= 10) {
                                                    prepareLevel();
                                                } else if ((eventId == 8) && talkTarget == 1 && gameData.entries[0].equipGrid[1][0] != 0) {
                                                    prepareLevel();
                                                } else if ((eventId == 9) && talkTarget == 1 && gameData.entries[0].charLevel >= 7) {
                                                    prepareLevel();
                                                } else if ((eventId == 13) && talkTarget == 1 && questProgress == 1 && levelId == 46) {
                                                    prepareLevel();
                                                } else if (((eventId == 16) || (eventId == 18)) && talkTarget == 1 && levelId == 31) {
                                                    prepareLevel();
                                                } else {

                                                    // An actor of type 1 opens the shop on screen 32.
                                                    // busy is false so that onMenuKey takes the keys
                                                    // there.
                                                    if (actors[talkTarget - 1].imageIndex == 1) {
                                                        initShop();
                                                        busy = false;

                                                        screenId = 32;
                                                    } else {

                                                        // For the listed actionType and level pairs, the
                                                        // dialogue block is swapped by rewriting direction.
                                                        // For example, level 12 with actionType 22 sends
                                                        // actor 1 to block 20 and actor 2 to block 21.
                                                        if (eventId == 22 && talkTarget == 1 && levelId == 12) {
                                                            talkTarget = 20;
                                                        } else if (eventId == 22 && talkTarget == 2 && levelId == 12) {
                                                            talkTarget = 21;
                                                        } else if (eventId == 4 && levelId == 41) {
                                                            talkTarget = 1;
                                                        } else if (eventId == 15 && levelId == 41) {
                                                            talkTarget = 2;
                                                        } else if (eventId == 7 && levelId == 46) {
                                                            talkTarget = 1;
                                                        } else if (eventId == 8 && levelId == 46) {
                                                            talkTarget = 2;
                                                        } else if (eventId == 9 && levelId == 46) {
                                                            talkTarget = 3;
                                                        } else if (eventId >= 10 && eventId <= 13 && levelId == 46) {
                                                            talkTarget = 4;
                                                        } else if (eventId == 14 && levelId == 46) {
                                                            talkTarget = 5;
                                                        } else if ((eventId == 16) && levelId == 44) {
                                                            talkTarget = 1;
                                                        } else if (levelId == 31 && talkTarget == 1 && eventId > 18) {
                                                            talkTarget = 19;
                                                        } else if (levelId == 18 && talkTarget == 1 && eventId == 26) {
                                                            talkTarget = 16;
                                                        } else if (levelId == 18 && talkTarget == 2 && eventId == 26) {
                                                            talkTarget = 17;
                                                        }

                                                        dialogIndex = 0;
                                                        dialogPages = 2;
                                                        // Each dialogue block starts (direction - 1) * 4
                                                        // into set 0 and is read as two pages of two
                                                        // entries, so actor 3 starts at 12 - 4 = 8.
                                                        gameData.textPages = readTexts((talkTarget - 1) * 4, 4, 0);

                                                        System.out.println("\u5bf9\u8bdd" + gameData.textPages[0]);

                                                        moving = false;
                                                        busy = true;

                                                        // Screen 4 turns the pages with the action key and
                                                        // returns to the field after the last one.
                                                        screenId = 4;
                                                    }
                                                }
                                            } else if (special == 1 && dialogFlag != 7) {
                                                dialogIndex = 0;
                                                dialogPages = 11;

                                                // The scripted blocks in set 1 lie end to end: 11
                                                // pages (22 entries) from 0, then 4 pages at 22, 16
                                                // at 30, 2 at 62, 13 at 66, 7 at 92 (0x5c) and 20 at
                                                // 106 (0x6a).
                                                gameData.textPages = readTexts(0, dialogPages * 2, 1);
                                                busy = true;
                                                dialogFlag = 1;

                                                screenId = 32;
                                            }
                                            break;

                                        case 4:
                                            // area number for each map index, 0 where the map has no area
                                            short[] areaNumbers = new short[41];

                                            areaNumbers[0] = 1;
                                            areaNumbers[1] = 2;
                                            areaNumbers[2] = 3;
                                            areaNumbers[4] = 4;
                                            areaNumbers[5] = 5;
                                            areaNumbers[6] = 6;
                                            areaNumbers[7] = 7;
                                            areaNumbers[8] = 8;
                                            areaNumbers[9] = 9;
                                            areaNumbers[11] = 10;
                                            areaNumbers[12] = 11;
                                            areaNumbers[13] = 12;
                                            areaNumbers[14] = 13;
                                            areaNumbers[15] = 14;
                                            areaNumbers[16] = 15;
                                            areaNumbers[17] = 16;
                                            areaNumbers[18] = 17;
                                            areaNumbers[19] = 18;
                                            areaNumbers[21] = 19;
                                            areaNumbers[23] = 20;
                                            areaNumbers[24] = 21;
                                            areaNumbers[25] = 22;
                                            areaNumbers[26] = 23;
                                            areaNumbers[27] = 24;
                                            areaNumbers[28] = 25;
                                            areaNumbers[29] = 26;
                                            areaNumbers[30] = 27;
                                            areaNumbers[31] = 28;
                                            areaNumbers[32] = 29;
                                            areaNumbers[33] = 30;
                                            areaNumbers[34] = 31;
                                            areaNumbers[35] = 32;
                                            areaNumbers[37] = 33;
                                            areaNumbers[38] = 34;
                                            areaNumbers[40] = 35;

                                            // The pickup time is recorded in messageBoxStart, with
                                            // messageBoxOpen set to 1.
                                            messageBoxOpen = 1;
                                            messageBoxStart = frameCounter;
                                            // The first five pickups give one of their item. Later
                                            // pickups give amount of their item or, for item id
                                            // 100, money.
                                            if (touchedTrap < 5) {
                                                loadItem(traps[touchedTrap].type, 0);
                                                addItem(traps[touchedTrap].type, 0, 1);
                                                traps[touchedTrap].active = 0;
                                            } else {
                                                if (traps[touchedTrap].type != 100) {
                                                    loadItem(traps[touchedTrap].type, 0);
                                                    addItem(traps[touchedTrap].type, 0, traps[touchedTrap].amount);

                                                } else {
                                                    // For item id 100 the gain is 100 times amount, so
                                                    // amount 3 adds 300, and itemName shows the same 300
                                                    // followed by a fixed text.
                                                    money = money + (traps[touchedTrap].type * traps[touchedTrap].amount);
                                                    itemName = "" + (traps[touchedTrap].amount * 100) + "\u91d1\u5e01";

                                                }
                                                traps[touchedTrap].active = 0;
                                                // The row is the area number less one and the column
                                                // is touchedTrap - 5. For example, areaIndex 4 maps
                                                // to area 4, so row 3 is used.
                                                pickupStates[areaNumbers[subStage] - 1][touchedTrap - 5] = 0;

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
                                    if (eventId >= 21 || (eventId == 20 && countItem(68) == 0)) {
                                        int textIndex = 0;

                                        if (eventId >= 21) {
                                            textIndex = 1;
                                        }

                                        dialogIndex = 0;
                                        dialogPages = 2;
                                        gameData.textPages = readTexts(textIndex * 4, 4, 0);
                                        moving = false;
                                        busy = true;

                                        screenId = 4;
                                    }
                                    // Below 21, actionType 19, or 20 with item 68 held, changes
                                    // level, and mode returns to 0 either way.
                                    if (eventId < 21) {
                                        if ((eventId == 19) || ((eventId == 20) && (countItem(68) > 0))) {
                                            prepareLevel();
                                        }
                                        mode = 0;
                                    }
                                } else if (mode == 7) {
                                    nextScreen = 14;
                                    menuIndex = 0x0;
                                    menuCursor = 0x3;
                                    moving = false;
                                } else if (eventId >= 21 || mode != 5) {
                                    nextScreen = 14;
                                    menuIndex = 0x0;
                                    menuCursor = 0x0;
                                    moving = false;
                                }
                            }
                            break;
                        case 35:
                            // '#' sets switchHero only outside attacks and for actionType 10 to 23,
                            // 27 to 31, or 35 and up.
                            if (attackLevel == 0 && attackRunning == 0 && (eventId > 9 && eventId < 24 || eventId > 26 && eventId < 32 || eventId > 34)) {
                                switchHero = 1;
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
                            itemId = gameData.entries[playerIndex].quickSlots[keyCode - 49];

                            fromSlot = 1;

                            moving = false;
                            break;
                        case 55:
                            // '7' uses the fixed item 7, handled below as an energy skill, and
                            // only when equip[0][0] is set.
                            if (gameData.entries[playerIndex].equipGrid[0][0] != 0) {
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
                            if (gameData.bagItems[1][itemIndex] > 0) {
                                boolean usable = false;

                                // Items 15 to 19 are skills as well as stock, so they need the
                                // weapon slot and chapter 1 or 3.
                                if (itemId >= 15 && itemId <= 19) {
                                    if (gameData.entries[playerIndex].equipGrid[0][0] != 0 && (chapter == 1 || chapter == 3)) {
                                        usable = true;
                                    }
                                } else {
                                    usable = true;
                                }

                                if (usable) {
                                    setupForm(itemId);

                                    gameData.bagItems[1][itemIndex]--;

                                    // Using one of these starts its skill at once: attackActive
                                    // and actionIndex are cleared and skillId takes the item id.
                                    if (itemId >= 15 && itemId <= 19) {
                                        attackActive = 0;

                                        stage = 0;

                                        actionIndex = 0;

                                        actionType = itemId;
                                        actionRunning = 1;
                                    }
                                }
                            }
                            // When the count reaches 0, the id is dropped from stock and from both
                            // heroes' hotkey slots. keyCode is reused as the loop counter, so the
                            // pressed key is lost from here on.
                            if (gameData.bagItems[1][itemIndex] == 0) {
                                for (keyCode = 0; keyCode < 6; keyCode++) {
                                    if (gameData.entries[0].quickSlots[keyCode] == gameData.bagItems[0][itemIndex]) {
                                        gameData.entries[0].quickSlots[keyCode] = 0;
                                    }
                                    if (gameData.entries[1].quickSlots[keyCode] == gameData.bagItems[0][itemIndex]) {
                                        gameData.entries[1].quickSlots[keyCode] = 0;
                                    }
                                }
                                gameData.bagItems[0][itemIndex] = 0;
                            }

                            // Items 5 to 14 play sound 18 whether or not the press consumed one.
                            if (itemId >= 5 && itemId <= 14 && (chapter == 1 || chapter == 3)) {
                                playSound(18, false);
                            }

                        } else if (itemId > 0 && itemId < 5 && (chapter == 1 || chapter == 3) && gameData.entries[playerIndex].equipGrid[0][0] != 0) {
                            // Items 1 to 4 are charged skills. If checkLevelUp returns 1 and no
                            // charge is running, the press records chargeStartFrame and keyReleased
                            // decides later. A 0 result starts notice 2 instead.
                            int levelUp = checkLevelUp(itemId);

                            if (levelUp == 1 && chargingSkill == 0) {
                                chargeStartFrame = frameCounter;
                                chargingSkill = 1;
                                stage = 0;
                                actionType = itemId;
                                playSound(5, true);
                            } else if (levelUp == 0) {
                                noticeStartFrame = frameCounter;
                                noticeKind = 2;
                            }
                        }
                    } else if (itemId == 7) {
                        // The '7' skill costs a fifth of maxEnergy and needs more energy than
                        // that. With maxEnergy 50 the cost is 10, so energy 10 is refused and 11
                        // allowed. A maxEnergy below 5 gives cost 0 and is refused with notice 1.
                        if (gameData.entries[playerIndex].maxHitPoints / 5 > 0 && gameData.entries[playerIndex].maxHitPoints / 5 < gameData.entries[playerIndex].hitPoints) {
                            if (gameData.entries[playerIndex].equipGrid[0][0] != 0 && (chapter == 1 || chapter == 3)) {

                                // Hero 1 also marks an attack as running with attackLevel 3.
                                if (playerIndex == 1) {
                                    attackLevel = 3;
                                    attackRunning = 1;
                                }
                                attackActive = 0;
                                actionRunning = 1;

                                stage = 0;

                                actionIndex = 0;

                                actionType = itemId;
                                gameData.entries[playerIndex].hitPoints -= gameData.entries[playerIndex].maxHitPoints / 5;
                            }
                        } else {
                            noticeStartFrame = frameCounter;
                            noticeKind = 1;
                        }
                    }

                    // Walking off while direction still names an actor wakes the first actorsInUse
                    // actors and forgets that actor.
                    if (moving && talkTarget > 0) {
                        for (int i = 0; i < actorsInUse; i++) {
                            actors[i].moving = true;
                        }

                        talkTarget = 0;
                    }
                    break;
                case 1:
                case 4:
                    // The action keys turn pages. After the last page the screen returns to the
                    // field and dialogLines is dropped.
                    switch (keyCode) {
                        case -22:
                        case -20:
                            if (dialogIndex < dialogPages - 1) {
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
                        boolean closePages = false;

                        if (keyCode == -20) {

                            // With actionType 36 and moveMode 2, the action key never turns pages
                            // and closes them only when difficulty is 18.
                            if ((eventId == 36 && moveMode == 2)) {
                                if (introScrollLine == 18) {
                                    closePages = true;
                                }
                            } else if (dialogIndex < dialogPages - 1) {
                                dialogIndex++;
                                dialogStart++;
                            } else {
                                closePages = true;
                            }
                        } else if (keyCode == 35) {
                            // '#' jumps to the last page and counts the skipped pages. For
                            // dialogPages 5 at dialogIndex 1 that adds 3, and closing adds one
                            // more.
                            dialogStart += dialogPages - 1 - dialogIndex;
                            dialogIndex = (byte) (dialogPages - 1);
                            closePages = true;
                        }

                        // Closing counts a message, clears moveMode and sets stage to 0, so keys
                        // wait until stage returns to 1.
                        if (closePages) {
                            scriptStep++;
                            dialogStart++;
                            moveMode = 0;
                            stage = 0;
                        }
                    }
                    break;
                case 6:
                    // Screens whose case sets handled also get the shared back-key handling after
                    // this switch.
                    handleGameMenuKey(keyCode);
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
                    handleSystemMenuKey(keyCode);
                    handled = true;
                    break;
                case 13:
                    handleToggleKey(keyCode);
                    handled = true;
                    break;
                case 14:
                    handleFacilityDialogKey(keyCode);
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
                                if (dialogIndex < dialogPages - 1) {
                                    dialogIndex++;

                                    if (busy && dialogIndex == dialogPages - 1) {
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
                                        forcedFacing = facing;
                                        moving = false;
                                        confirmOpen = false;
                                        screenId = 0;

                                        addItem(23, 1, 1);

                                        dialogFlag = 7;

                                        eventPages = null;
                                    }

                                    // With the choice open, state 4 sends the player to screen 11
                                    // (menu 4) and state 5 to screen 8 (menu 1), each moving to
                                    // the next state. The dialogue resumes when a back key leaves
                                    // that menu.
                                    if (confirmOpen) {
                                        if (dialogFlag == 4) {
                                            nextScreen = 11;
                                            pendingMode = 3;
                                            phase = 1;
                                            menuIndex = 4;
                                            dialogFlag = 5;
                                        } else if (dialogFlag == 5) {
                                            nextScreen = 8;
                                            pendingMode = 3;
                                            phase = 1;
                                            menuIndex = 1;
                                            dialogFlag = 6;
                                        }
                                        buildInventoryList();
                                    } else if (dialogFlag == 6) {
                                        money += 500;
                                        screenId = 0;
                                        dialogFlag = 7;
                                        eventPages = null;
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
                                        dialogPages = 16;
                                        gameData.textPages = readTexts(30, dialogPages * 2, 1);
                                        dialogFlag = 2;
                                        dialogIndex = 0;
                                        confirmOpen = false;
                                    } else if (dialogFlag == 2 || dialogFlag == 8) {
                                        dialogPages = 13;
                                        gameData.textPages = readTexts(66, dialogPages * 2, 1);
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
                                        dialogPages = 4;
                                        gameData.textPages = readTexts(22, dialogPages * 2, 1);
                                        System.out.println("select:setcon");
                                        confirmOpen = false;
                                        dialogFlag = 3;
                                    } else if (dialogFlag == 2 || dialogFlag == 8) {
                                        System.out.println("select:O");
                                        dialogIndex = 0;
                                        dialogPages = 2;
                                        gameData.textPages = readTexts(62, dialogPages * 2, 1);
                                        confirmOpen = false;
                                        dialogFlag = 8;
                                    }
                                }
                                break;
                            case 51:
                                // '3' repeats what '2' does in states 2 and 8.
                                if (confirmOpen && (dialogFlag == 2 || dialogFlag == 8)) {
                                    dialogIndex = 0;
                                    dialogPages = 2;
                                    gameData.textPages = readTexts(62, dialogPages * 2, 1);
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
                    handleTitleMenuKey(keyCode);
                    break;
                case 48:
                    onActionKey(keyCode);
                    break;
                case 49:
                    handleOptionsKey(keyCode);
                    break;
                case 50:
                    handleForgeKey(keyCode);
                    break;
                case 51:
                    // Any key on screen 51 requests screen 48.
                    nextScreen = 48;
                    pendingMode = 4;
                    break;
                case 52:
                    handleRestartConfirmKey(keyCode);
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
                    pendingMode = 3;
                } else {

                    // While the scripted chain waits, the back key resumes it only if its
                    // condition is met: state 5 needs any hotkey set for hero 0, and state 6 needs
                    // hero 0's equip[0][0]. Otherwise nothing happens and the menu stays.
                    if (confirmOpen) {
                        boolean hasEquip = false;

                        if (dialogFlag == 5) {
                            for (int i = 0; i < 6; i++) {
                                if (gameData.entries[0].quickSlots[i] != 0) {
                                    hasEquip = true;
                                }
                            }

                            if (hasEquip) {
                                dialogIndex = 0;
                                dialogPages = 7;

                                gameData.textPages = readTexts(0x5c, dialogPages * 2, 1);
                                confirmOpen = false;

                                nextScreen = 32;
                                pendingMode = 5;
                            }

                        } else if (dialogFlag == 6) {
                            if (gameData.entries[0].equipGrid[0][0] != 0) {
                                hasEquip = true;
                            }

                            if (hasEquip) {
                                dialogIndex = 0;
                                dialogPages = 20;

                                gameData.textPages = readTexts(0x6a, dialogPages * 2, 1);
                                confirmOpen = false;

                                nextScreen = 32;
                                pendingMode = 5;
                            }
                        }
                    } else {
                        nextScreen = 0;
                        pendingMode = 5;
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
                // With holdToMove 1, walking lasts only while a key is held.
                if (holdToMove == 1) {
                    autoMove = false;
                }

                // A charge started in keyPressed is resolved on any key release on the field, but
                // only while no skill is running, in chapter 1 or 3.
                if (actionRunning == 0 && attackActive == 0 && chargingSkill == 1 && (chapter == 1 || chapter == 3)) {
                    int itemType;

                    // Keys other than '1' to '6' resolve as type 6, which never fires and only
                    // cancels the charge.
                    if (keyCode >= 49 && keyCode <= 54) {
                        itemType = gameData.entries[playerIndex].quickSlots[keyCode - 49];
                    } else {
                        itemType = 6;
                    }

                    if (itemType > 0 && itemType < 5 && chargingSkill == 1) {

                        int elapsed;
                        if ((elapsed = frameCounter - chargeStartFrame) < 0) {
                            elapsed = 10000 + elapsed;
                        }

                        // the skill fires only once the charge bar has been held long enough
                        if (elapsed > chargeFrames) {
                            // Types 1 and 4 fire by setting attackActive. Types 2 and 3 take
                            // skillCost magic: 2 starts a buff timed from buffTime, with its
                            // duration and charges from the skill's level, and 3 loads its effect
                            // images as it enters action mode.
                            switch (itemType) {
                                case 1:
                                    attackActive = 1;
                                    break;
                                case 2:
                                    loadTimeSettings();
                                    buffActive = 1;
                                    stage = 1;
                                    buffTime = frameCounter;
                                    gameData.entries[playerIndex].manaPoints -= skillMpCost;
                                    break;
                                case 3:
                                    loadSubImages();
                                    actionRunning = 1;
                                    gameData.entries[playerIndex].manaPoints -= skillMpCost;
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
                            actionType = itemType;
                            chargingSkill = 0;

                            stopMusic();
                            return;
                        }
                    }

                    // A release that did not fire cancels the charge. stage returns to 1 so keys
                    // are accepted again, and skillId records the type, 6 for other keys.
                    actionIndex = 0;
                    stage = 1;
                    actionType = itemType;
                    chargingSkill = 0;
                    stopMusic();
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
     * menuCursor picks one of four rows, each naming a travelTable entry through counters.
     */
    public final void onMenuKey(int keyCode) {
        switch (keyCode) {
            case -22:
            case -20:
                // If destPorts[2] is 5 and travelTable[5] is {1, 300}, the row is accepted when money
                // is 300 or more. Acceptance only sets pendingJump, and money is not changed here. A
                // shortfall, or column 0 not equal to 1, puts a fixed text in dialogLines[5].
                if (travelTable[destPorts[menuCursor]][0] == 1) {
                    if (money >= travelTable[destPorts[menuCursor]][1]) {
                        pendingJump = 1;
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

    /*
     * Draws every screen of the game on a MIDP canvas and holds the level state those screens read.
     * The paint method first runs a splash phase that decodes one string-table entry per repaint, then
     * draws according to screenId: a loading bar, logo, menus, dialogs or the game world. The
     * world-drawing methods read shared arrays such as enemyActors, iconImages, itemIcons, mapTiles and
     * edgeExits, which are filled elsewhere and cleared together by releaseMapData. Drawing is keyed to
     * animFrame and frameCounter, so blinking, fading and label cycling move forward only as those
     * counters change between repaints.
     */
   public boolean enabled;
   public Image[] overlayImages;
   public Image[] entitySheets;
   /**
    * Width in pixels of the loading bar and the source of its percentage; 113 is the value paint
    * treats as finished.
    */
   public int loadProgress;
    /**
     * Meaning depends on the screen: the selected member on the bag screen, the skill row (0-3) on
     * the skill screen, the quick slot (0-5) on the quick-slot screen and the menu entry (0-5) on
     * the main menu.
     *
    * Two-way choice index used by handleRestartConfirmKey and by the dialog highlight in paint; those methods
    * only ever set it to 0 or 1.
    */
   public int subIndex;

   /**
    * Key handler for a yes/no prompt: it moves subIndex between its two choices and decides
    * whether to confirm. Keys 49 and 50 are the standard Canvas KEY_NUM1 and KEY_NUM2 codes and
    * pick choice 0 or 1 directly.
    */
   public final void handleRestartConfirmKey(int keyCode) {
      int confirm = 0;
      switch (keyCode) {
         case -22:
         case -20:
            // With choice 0 selected, these two keys reset loadSaved and pendingMode and do not
            // confirm; with choice 1 they confirm.
            if (this.subIndex == 0) {
               this.loadSaved = 0;
               this.pendingMode = 1;
               break;
            }

            confirm = 1;
            break;
         case -21:
         case -8:
            confirm = 1;
            break;
         case -6:
         case -1:
            // The navigation keys just toggle, so pressing either one twice returns to the first
            // choice.
            if (this.subIndex == 0) {
               this.subIndex = 1;
            } else {
               this.subIndex = 0;
            }
            break;
         case 49:
            this.subIndex = 0;
            break;
         case 50:
            this.subIndex = 1;
      }

      // Confirming always leads to the same place, playSound(21, false) then screen 41 with
      // menuIndex2 2, whichever choice was selected.
      if (confirm == 1) {
         this.playSound(21, false);
         this.nextScreen = 41;
         this.menuIndex2 = 2;
      }

   }

   public final void paint(Graphics g) {
      // Each splash repaint decodes at most one entry in place, so all 20 entries are decoded only
      // after 20 repaints; a repaint after that just draws the splash.
      if (cursorPos < 1) {
         // decode one table entry per frame while the splash is shown
         if (this.decodeCount < 20) {
            stringTable[this.decodeCount] = decodeString(stringTable[this.decodeCount]);
            ++this.decodeCount;
         }

         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(-1);
         if (this.splashImage != null) {
            // Anchor 3 is HCENTER|VCENTER, so the splash image is centered on the canvas.
            g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
         }

      } else {
         if (!this.confirmExit) {
            this.confirmExit = true;
         }

         // The static graphics field is used by the helper draw calls below, so it must be
         // assigned before any of them run.
         graphics = g;
         if (this.exitRequested) {
            drawExitScreen(g);
         } else {
            // Screen 99 is the loading screen: only repaints with active set draw the bar, and
            // each of those repaints clears active again.
            if (this.nextScreen == 99) {
               if (this.active) {
                  fillRectColor(0, 0, screenWidth, screenHeight, 0);
                  drawImage(this.titleImage, (screenWidth >> 1) - this.titleImage.getWidth() / 2, screenHeight >> 1);
                  fillRectColor((screenWidth >> 1) - 57, (screenHeight >> 1) + 4, this.loadProgress, 1, 16711680);
                  fillRectColor((screenWidth >> 1) - 57, (screenHeight >> 1) + 5, this.loadProgress, 1, 9568256);
                  // Percentage is loadProgress scaled to 113; for example loadProgress 56 gives
                  // 5600 / 113 = 49 in integer division, and 113 gives 100.
                  drawString(new StringBuffer().append(this.loadProgress * 100 / 113).append("%").toString(), screenWidth >> 1, (screenHeight >> 1) - this.fontHeight, 17, 16711680);
                  // At full progress menuActive is cleared, which lets playLevelMusic run again, and
                  // titleImage is released, so later repaints of this screen must not reach the
                  // drawImage above.
                  if (this.loadProgress == 113) {
                     this.menuActive = false;
                     this.titleImage = null;
                  }

                  this.active = false;
               } else {
                  switch (this.screenId) {
                     case -2:
                        this.drawSoundPrompt(graphics);
                        break;
                     case -1:
                        this.drawSplash(graphics);
                        break;
                     case 6:
                     case 7:
                     case 8:
                     case 9:
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 49:
                        this.drawScreen();
                        break;
                     case 14:
                        this.paintWorld();
                        this.drawStatusBar();
                        this.drawCraftDialog();
                        break;
                     case 17:
                        // The logo is drawn on the first repaint only, then nine more repaints
                        // only count animFrame; on the eleventh repaint the select screen is set
                        // up with pendingMode 13 and nextScreen 40.
                        if (this.animFrame == 0) {
                           this.stopMusic();
                           fillRectColor(0, 0, screenWidth, screenHeight, 0);
                           drawImage(this.logoImage, screenWidth >> 1, (screenHeight >> 1) - this.logoImage.getHeight() / 2, 17);
                           ++this.animFrame;
                        } else if (this.animFrame < 10) {
                           ++this.animFrame;
                        } else {
                           this.pendingMode = 13;
                           this.nextScreen = 40;
                           this.initSelectScreen();
                           this.drawMode = 4;
                           this.bonusTimer = 1;
                        }
                        break;
                     case 27:
                     case 28:
                     case 29:
                     case 30:
                     case 31:
                     case 50:
                        this.drawForgeGame();
                        break;
                     case 33:
                        this.drawTitleScreen();
                        break;
                     case 38:
                        if (this.loadSaved == 0) {
                        }
                        break;
                     case 40:
                     case 41:
                     case 42:
                     case 43:
                     case 44:
                     case 47:
                     case 100:
                        this.drawMenuScreen();
                        break;
                     case 48:
                        this.drawCraftPanel();
                        break;
                     case 51:
                        this.drawItemMenu();
                        break;
                     case 52:
                        this.drawFrame();
                        // Centered dialog box 8 characters wide and 6 lines tall, with a fill and
                        // two outlines drawn a few pixels outside the text area.
                        fillRectColor((screenWidth >> 1) - 4 * charWidth - 9, (screenHeight >> 1) - 3 * fontHeight - 12, 8 * charWidth + 18, 6 * fontHeight + 24, 1114369);
                        drawRectColor((screenWidth >> 1) - 4 * charWidth - 7, (screenHeight >> 1) - 3 * fontHeight - 10, 8 * charWidth + 14, 6 * fontHeight + 20, 6690576);
                        drawRect((screenWidth >> 1) - 4 * charWidth - 6, (screenHeight >> 1) - 3 * fontHeight - 9, 8 * charWidth + 12, 6 * fontHeight + 18);

                        for(int i = 0; i < this.dialogLines.length; ++i) {
                           drawString(this.dialogLines[i], (screenWidth >> 1) - 4 * charWidth, (screenHeight >> 1) - 3 * fontHeight + i * fontHeight, 20, 16637008);
                        }

                        drawRectColor((screenWidth >> 1) - 4 * charWidth - 1, (screenHeight >> 1) - 3 * fontHeight - 1 + (4 + this.subIndex) * fontHeight, 4 * charWidth + 2, fontHeight + 2, 6690576);
                        drawRect((screenWidth >> 1) - 4 * charWidth - 2, (screenHeight >> 1) - 3 * fontHeight - 2 + (4 + this.subIndex) * fontHeight, 4 * charWidth + 4, fontHeight + 4);
                        break;
                     case 101:
                        this.drawLevelMenu(LEVEL_MENU_X, LEVEL_MENU_Y, LEVEL_MENU_WIDTH, LEVEL_MENU_HEIGHT);
                        break;
                     case 102:
                        this.drawCursor();
                        break;
                     default:
                        this.updateFrame();
                  }
               }

            }

            // Set after every repaint that is not the exit screen.
            this.buttonDown = true;
         }
      }
   }

   /**
    * Drops the references to all level assets and actor arrays and zeroes enemyCount. Draw methods
    * such as drawActor and drawPlayerSprite use these arrays directly, so they must be refilled
    * before the world is drawn again.
    */
   public final void releaseMapData() {
      this.dialogText = null;
      this.mapTiles = null;
      this.mapData = null;
      this.sprites = null;
      this.tileSpriteSlots = null;
      this.frameImages = null;
      this.tileFrameSlots = null;
      this.warpAreas = null;
      this.actors = null;
      this.buttonImages = null;
      this.overlayImages = null;
      this.entitySheets = null;
      this.boardImages = null;
      this.charSlotIndex = null;
      this.configSlotIndex = null;
      this.boardSlotIndex = null;
      this.iconImages = null;
      this.armImages = null;
      this.barImages = null;
      this.effectImages = null;
      this.enemyCount = 0;
      this.enemyActors = null;
      this.bombs = null;
      this.itemIcons = null;
      this.buttonIcons = null;
      this.hudImages = null;
      this.bullets = null;
      this.edgeExits = null;
      this.playerHudImages = null;
      this.tileImages = null;
      this.enemyStats = null;
      this.traps = null;
      this.panelImages = null;
   }

   /**
    * Zeroes the per-level timers, counters and action state used by the player and minimap
    * drawing; captionStep, message and the camera and position fields are not touched.
    */
   public final void resetCounters() {
      this.frameCounter = 0;
      this.chargeStartFrame = 0;
      this.attackLevel = 0;
      this.actionRunning = 0;
      this.actionIndex = 0;
      this.actionRunning = 0;
      this.chargeFrames = 0;
      this.actionType = 0;
      this.buffActive = 0;
      this.buffCharges = 0;
      this.damageTaken = 0;
      this.damageShown = 0;
      this.damageTick = 0;
      this.incomingStrikes = 0;
      this.countdown = 0;
      this.animFrame = 0;
      this.messageBoxOpen = 0;
      this.hoverItem = 0;
      this.levelUpStartFrame = 0;
   }

   /**
    * Picks a menu for the current level (mode 0) or event (mode 1) and plays it with playSound.
    * The menuActive guard makes the call run only once until menuActive is cleared, as paint does
    * when loading finishes; menuActive is set even when no menu is opened.
    */
   public final void playLevelMusic(int mode) {
      if (!this.menuActive) {
         this.menuActive = true;
         boolean done = true;
         // 33 means no menu; any mode other than 0 or 1 leaves it at 33, so playSound is not
         // called.
         int menuId = 33;
         if (mode == 0) {
            switch (this.levelId) {
               case 0:
               case 12:
               case 19:
                  menuId = 14;
                  break;
               case 1:
               case 3:
               case 11:
               case 18:
                  menuId = 12;
                  break;
               case 8:
               case 31:
               case 32:
                  menuId = 13;
                  break;
               case 10:
               case 46:
                  menuId = 15;
                  break;
               default:
                  // Unlisted levels below 40 get menu 17 with done false; unlisted levels of 40
                  // and above keep 33 and open nothing.
                  if (this.levelId < 40) {
                     menuId = 17;
                     done = false;
                  }
            }
         } else if (mode == 1) {
            switch (this.eventId) {
               case 3:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               case 17:
               case 24:
               case 27:
               case 29:
               case 30:
               case 34:
               case 35:
               case 36:
                  menuId = 20;
                  break;
               default:
                  menuId = 19;
            }
         }

         // A menu already showing is not opened again; for example mode 0 with levelId 3 gives
         // menu 12 with done true, and playSound(12, true) runs only if currentMenuId is not
         // already 12.
         if (menuId != 33 && (mode != 0 && mode != 1 || menuId != this.musicPlayer.currentTrack)) {
            this.playSound(menuId, done);
         }

      }
   }

   /**
    * Draws a map overlay. With worldMapShown 0 it draws the current area as a grid of cells with
    * walls, exits, the cursor and a marker; otherwise it draws a fixed image with 32 points. Both
    * modes cycle a one-line caption every 10 animFrame steps by changing captionStep and message.
    */
   public final void drawMinimap() {
      int cellSize = 0;

      if (this.worldMapShown == 0) {
         int originX;
         int originY;
         // mapHeader[0] is the row count and mapHeader[1] the column count. The origin subtracts half
         // the grid size, so the grid is centered: with 4-pixel cells half a column count is cols
         // * 2, and with 2-pixel cells it is cols. For example a 15 by 10 grid uses 4-pixel cells
         // and starts 30 pixels left of center.
         if (this.mapHeader[0] <= 20 && this.mapHeader[1] <= 20) {
            originX = (screenWidth >> 1) - this.mapHeader[1] * 2;
            originY = (screenHeight >> 1) - this.mapHeader[0] * 2;
         } else {
            originX = (screenWidth >> 1) - this.mapHeader[1];
            originY = (screenHeight >> 1) - this.mapHeader[0];
         }

         for(int col = 0; col < this.mapHeader[1]; ++col) {
            for(int row = 0; row < this.mapHeader[0]; ++row) {
               int solid = 0;
               int exitSide = 0;
               // For area types other than 2 and 3, the signed tile bytes are shifted by 128 into
               // the range 0..255 before they are compared; types 2 and 3 compare the raw signed
               // bytes.
               if (this.mapHeader[2] != 2 && this.mapHeader[2] != 3) {
                  int ground = this.mapTiles[row][col] + 128;
                  int overlay = this.mapData[row][col] + 128;
                  if (overlay >= 180 && overlay <= 188 || overlay >= 191 && overlay <= 195) {
                     solid = 1;
                  }

                  // Low ground under a low overlay, or overlay 121..122, counts as solid unless
                  // the ground or overlay is one of the listed passable values.
                  if (ground < 101 && overlay < 111 || overlay >= 121 && overlay <= 122) {
                     solid = 1;
                     if (ground == 3 || ground == 8) {
                        solid = 0;
                     }

                     switch(overlay) {
                        case 3:
                        case 8:
                        case 72:
                        case 73:
                        case 75:
                        case 76:
                           solid = 0;
                     }
                  }
               } else {
                  byte ground = this.mapTiles[row][col];
                  byte overlay = this.mapData[row][col];
                  if (ground < 60 && overlay < 30) {
                     solid = 1;
                  }
               }

               // Same threshold as the origin test above, so cell size and centering always agree.
               if (this.mapHeader[0] > 20 || this.mapHeader[1] > 20) {
                  cellSize = 2;
               } else {
                  cellSize = 4;
               }

               if (solid == 1) {
                  fillRectColor(originX + col * cellSize, originY + row * cellSize, cellSize, cellSize, 11955200);
               }

               // exits along the border: 1 north, 2 south, 3 west, 4 east
               if (col > 0 && col < this.mapHeader[1] - 1) {
                  if (row == 0) {
                     if (col >= this.edgeExits[0][0] && col <= this.edgeExits[0][1] && (this.edgeExits[0][0] != 0 || this.edgeExits[0][1] != 0)) {
                        exitSide = 1;
                     }
                  } else if (row == this.mapHeader[0] - 1 && col >= this.edgeExits[1][0] && col <= this.edgeExits[1][1] && (this.edgeExits[1][0] != 0 || this.edgeExits[1][1] != 0)) {
                     exitSide = 2;
                  }
               }

               if (row > 0 && row < this.mapHeader[0] - 1) {
                  if (col == 0) {
                     if (row >= this.edgeExits[2][0] && row <= this.edgeExits[2][1] && (this.edgeExits[2][0] != 0 || this.edgeExits[2][1] != 0)) {
                        exitSide = 3;
                     }
                  } else if (col == this.mapHeader[1] - 1 && row >= this.edgeExits[3][0] && row <= this.edgeExits[3][1] && (this.edgeExits[3][0] != 0 || this.edgeExits[3][1] != 0)) {
                     exitSide = 4;
                  }
               }

               if (exitSide != 0) {
                  // Exit cells pulse in blue at 55, 155, then 255 as animFrame % 3 moves through
                  // 0, 1, 2.
                  graphics.setColor(0, 0, this.animFrame % 3 * 100 + 55);
                  fillRect(originX + col * cellSize, originY + row * cellSize, cellSize, cellSize);
               }

               // The cursor cell is drawn one pixel larger than a normal cell and only on even
               // frames, so it blinks.
               if (col == this.cursorX && row == this.cursorY && this.animFrame % 2 == 0) {
                  fillRectColor(originX + col * cellSize - 1, originY + row * cellSize - 1, cellSize + 1, cellSize + 1, 16777215);
               }
            }
         }

         // The marker is shown only when gameData.eventRecord[10] names this level; eventRecord[11] and
         // eventRecord[12] hold its column and row.
         if (this.gameData.eventRecord[10] == this.levelId) {
            switch(this.eventId) {
               // Event 7 at questProgress 10 moves the marker to cell 20, 7.
               case 7:
                  if (this.questProgress == 10) {
                     this.gameData.eventRecord[11] = 20;
                     this.gameData.eventRecord[12] = 7;
                  }
                  break;
               case 27:
                  // Event 27 follows the first actor whose typeId is 2000, copying its tile
                  // position into the marker.
                  for(int k = 0; k < this.enemyActors.length; ++k) {
                     if (this.enemyActors[k].maxHp == 2000) {
                        this.gameData.eventRecord[11] = (byte)this.enemyActors[k].tileX;
                        this.gameData.eventRecord[12] = (byte)this.enemyActors[k].tileY;
                        break;
                     }
                  }
            }

            if (this.animFrame % 2 == 0) {
               drawString("*", originX + this.gameData.eventRecord[11] * cellSize + 1, originY + this.gameData.eventRecord[12] * cellSize - 2, 17, 16711680);
            }
         }

         // Every 10 frames captionStep steps 0, 1, 2, 3, 4, 0. Step 0 shows the name of the current
         // area, and steps 1 to 4 show what lies past the matching edgeExits side.
         if (this.animFrame % 10 == 0) {
            if (this.captionStep < 4) {
               ++this.captionStep;
            } else {
               this.captionStep = 0;
            }

            if (this.captionStep == 0) {
               this.message = loadStringTable(8)[this.subStage].trim();
            } else if (this.edgeExits[this.captionStep - 1][0] == 0 && this.edgeExits[this.captionStep - 1][1] == 0) {
               this.message = "\u4e0d\u80fd\u79fb\u52a8";
            } else {
               byte target;
               // Targets 94 and 93 are shown with the names at 68 and 67 in string table 8.
               if ((target = this.edgeExits[this.captionStep - 1][2]) == 94) {
                  target = 68;
               } else if (target == 93) {
                  target = 67;
               }

               this.message = loadStringTable(8)[target].trim();
            }
         }

         // Indexed by captionStep, so its five entries line up with the current area and the four
         // sides.
         String[] labels = new String[]{"\u5f53\u524d", "\u5317\u90e8", "\u5357\u90e8", "\u897f\u90e8", "\u4e1c\u90e8"};
         drawString(labels[this.captionStep] + " : " + this.message, screenWidth >> 1, (screenHeight >> 1) + 50, 17, 16777215);
      } else {
         int targetIndex;
         // During event 13 or 36 at questProgress 0 the target point is fixed at 14 or 0; otherwise it
         // follows targetLevel.
         if (this.eventId == 13 && this.questProgress == 0) {
            targetIndex = 14;
         } else if (this.eventId == 36 && this.questProgress == 0) {
            targetIndex = 0;
         } else {
            targetIndex = this.targetLevel;
         }

         drawImage(this.backImage, (screenWidth >> 1) - 38, (screenHeight >> 1) - 45);

         // GameTables.indexMap turns a location index into one of the 32 points in pointPairs,
         // which holds offsets inside backImage. The levelLocation point blinks in red on even frames
         // and the target point in blue on odd frames.
         for(int i = 0; i < 32; ++i) {
            if (i == GameTables.indexMap[this.levelLocation] && this.animFrame % 2 == 0) {
               fillRectColor((screenWidth >> 1) - 38 + GameTables.pointPairs[i][0] - 1, (screenHeight >> 1) - 45 + GameTables.pointPairs[i][1] - 1, 4, 4, 16711680);
            }

            if (i == GameTables.indexMap[targetIndex] && this.animFrame % 2 == 1) {
               fillRectColor((screenWidth >> 1) - 38 + GameTables.pointPairs[i][0] - 1, (screenHeight >> 1) - 45 + GameTables.pointPairs[i][1] - 1, 4, 4, 255);
            }

            fillRectColor((screenWidth >> 1) - 38 + GameTables.pointPairs[i][0], (screenHeight >> 1) - 45 + GameTables.pointPairs[i][1], 2, 2, 4399107);
         }

         // In this mode captionStep only alternates 0 and 1. If it is still 2..4 from the grid mode,
         // no caption is drawn until the next 10th frame resets it to 0.
         if (this.animFrame % 10 == 0) {
            String[] names = loadStringTable(8);
            if (this.captionStep == 0) {
               this.captionStep = 1;
               this.message = names[targetIndex].trim();
            } else {
               this.captionStep = 0;
               this.message = names[this.subStage].trim();
            }
         }

         String label = null;
         switch(this.captionStep) {
            case 0:
               label = "\u5f53\u524d";
               break;
            case 1:
               label = "\u76ee\u6807";
         }

         if (label != null) {
            drawString(label + " : " + this.message, screenWidth >> 1, (screenHeight >> 1) + 50, 17, 16777215);
         }
      }

   }

   /**
    * Draws the player at its world position minus the camera, plus the screen offset. It picks a
    * body sheet from the class or attack level and takes the frame column for the facing
    * direction.
    */
   public final void drawPlayerSprite() {
      int bodyOffsetX = 0;
      int bodyOffsetY = 0;
      int weaponOffsetX = 0;
      int weaponOffsetY = 0;
      int screenX = this.playerX - this.cameraX2 + this.offsetX;
      int screenY = this.playerY - this.cameraY + this.offsetY;
      int dir;
      // forcedFacing other than -1 overrides facing as the drawing direction.
      if (this.forcedFacing != -1) {
         dir = this.forcedFacing;
      } else {
         dir = this.facing;
      }

      int imageIndex;
      int frameWidth;
      // Without an action the body comes from GameTables.flags[walkPhase] with 27-pixel frames
      // anchored 13, 30 above-left of the feet.
      if (this.attackRunning == 0) {
         imageIndex = GameTables.flags[this.walkPhase];
         bodyOffsetX = 13;
         bodyOffsetY = 30;
         frameWidth = 27;
      } else {
         // The anchor and weapon offsets depend on direction 0..3; any other direction keeps them
         // at 0.
         if (dir == 0) {
            weaponOffsetX = 1;
            weaponOffsetY = 38;
            bodyOffsetX = 20;
            bodyOffsetY = 30;
         } else if (dir == 1) {
            weaponOffsetX = 9;
            weaponOffsetY = 1;
            bodyOffsetX = 20;
            bodyOffsetY = 30;
         } else if (dir == 2) {
            weaponOffsetX = 30;
            weaponOffsetY = 19;
            bodyOffsetX = 22;
            bodyOffsetY = 30;
         } else if (dir == 3) {
            weaponOffsetX = -18;
            weaponOffsetY = 19;
            bodyOffsetX = 17;
            bodyOffsetY = 30;
         }

         // attackLevel 2 and 1 use the wider 41-pixel sheets 4 and 3; any other level uses sheet 0
         // with 27-pixel frames.
         if (this.attackLevel == 2) {
            imageIndex = 4;
            frameWidth = 41;
         } else if (this.attackLevel == 1) {
            imageIndex = 3;
            frameWidth = 41;
         } else {
            imageIndex = 0;
            frameWidth = 27;
         }
      }

      // During attacks 15 and 16 the body switches between sheets 3 and 4 on each actionIndex
      // step, which overrides the choice above.
      if (this.actionRunning == 1 && (this.actionType == 15 || this.actionType == 16)) {
         if (dir == 0) {
            bodyOffsetX = 20;
            bodyOffsetY = 30;
         } else if (dir == 1) {
            bodyOffsetX = 20;
            bodyOffsetY = 30;
         } else if (dir == 2) {
            bodyOffsetX = 22;
            bodyOffsetY = 30;
         } else if (dir == 3) {
            bodyOffsetX = 17;
            bodyOffsetY = 30;
         }

         if (this.actionIndex % 2 != 0) {
            imageIndex = 4;
            frameWidth = 41;
         } else {
            imageIndex = 3;
            frameWidth = 41;
         }
      }

      // Each sheet holds one 34-pixel-tall frame per direction side by side, so direction 2 with
      // 41-pixel frames starts at column 82.
      drawClippedImage(this.iconImages[imageIndex], screenX - bodyOffsetX, screenY - bodyOffsetY, frameWidth, 34, dir * frameWidth, 0);
      // The 13 by 11 weapon overlay is added only at attackLevel 1, one frame per direction.
      if (this.attackLevel == 1) {
         drawClippedImage(this.iconImages[6], screenX - weaponOffsetX, screenY - weaponOffsetY, 13, 11, dir * 13, 0);
      }

      if (this.damageShown == 1) {
         drawCountIcons(this.damageNumber, screenX, screenY - 3);
      }

      if (this.hoverItem == 1) {
         drawImage(this.barImages[4], screenX - 17, screenY - 38);
      }

   }

   /**
    * Draws one entry of enemyActors relative to the camera, dispatching on drawType; drawType 4 or any
    * value not listed draws no body, though the status and label overlays still run.
    */
   public final void drawActor(int index) {
      int visible = 1;
      int x = this.enemyActors[index].pixelX - this.cameraX2 + this.offsetX;
      int y = this.enemyActors[index].pixelY - this.cameraY + this.offsetY;
      if (this.enemyActors[index].mode == 4) {
         // blink: drawn every other frame
         visible = this.frameCounter % 2;
      }

      if (visible == 1) {
         switch(this.enemyActors[index].kind) {
            case 0:
               this.drawBodyFrame(index, x, y);
               break;
            case 1:
               this.drawActorWithIcons(index, x, y);
               break;
            case 2:
               this.drawActorShadow(index, x, y);
               break;
            case 3:
               this.drawActorBody(index, x, y);
               break;
            case 5:
               this.drawActorHead(index, x, y);
               break;
            case 6:
               this.drawActorFeet(index, x, y);
         }
      }

      // Status 3 adds two overlay icons above the actor whatever its visibility.
      if (this.enemyActors[index].mode == 3) {
         drawImage(this.iconImages[12], x - 11, y - 28);
         drawImage(this.iconImages[13], x - 8, y - 25);
      }

      if (this.enemyActors[index].showDamage == 1) {
         this.drawCountIcons(this.enemyActors[index].shownDamage, x, y);
      }

   }

   /**
    * Draws a number above a point as 5 by 7 digit cells taken from one strip, where digit d starts
    * at column d * 5. Digit i is drawn at x - 5i, so digits[0] is the rightmost digit and the rest
    * go left; the loop uses the count countItem returns and reads this.digits. A value of 0 draws
    * the barImages[1] icon instead.
    */
   public final void drawCountIcons(int value, int x, int y) {
      if (value != 0) {
         int digitCount = splitDigits(this.digits, value);

         for(int i = 0; i < digitCount; ++i) {
            drawClippedImage(this.barImages[2], x - i * 5, y - 32, 5, 7, this.digits[i] * 5, 0);
         }
      } else {
         drawImage(this.barImages[1], x - 8, y - 32);
      }

   }

   /**
    * Draws a one-sheet actor. itemIcons has five sheets per spriteSet, and each sheet holds four
    * equal frames, one per direction, which are chosen by enemyActors[index].direction.
    */
   public final void drawBodyFrame(int index, int x, int y) {
      int spriteSet = this.enemyActors[index].imageIndex;
      int imageIndex = spriteSet * 5 + 4;
      int baseline;
      // During an action, phase 2 uses sheet 3 and sinks the sprite 5 pixels, and any other phase
      // keeps sheet 4 and sinks it 3 pixels; when not in an action the sheet comes from
      // GameTables.flags[stepIndex] with no sink.
      if (this.enemyActors[index].attacking != 0 && this.enemyActors[index].countdown != 0) {
         if (this.enemyActors[index].countdown == 2) {
            imageIndex = spriteSet * 5 + 3;
            baseline = 5;
         } else {
            baseline = 3;
         }
      } else {
         imageIndex = spriteSet * 5 + GameTables.flags[this.enemyActors[index].frame];
         baseline = 0;
      }

      // For example a 96-pixel-wide sheet gives 24-pixel frames drawn from x - 12, so the body is
      // centered on x with its bottom at y plus the baseline.
      int frameWidth = this.itemIcons[imageIndex].getWidth() / 4;
      int height = this.itemIcons[imageIndex].getHeight();
      int halfWidth = frameWidth / 2;
      drawClippedImage(this.itemIcons[imageIndex], x - halfWidth, y - (height - baseline), frameWidth, height, this.enemyActors[index].direction * frameWidth, 0);
   }

   /**
    * Draws an actor that holds an item: a 2 by 15 shaft from buttonIcons[5] at the hand, and one
    * of the gear icons buttonIcons[0..3] chosen by gearIndex % 4. Both are drawn before or after
    * the body depending on direction, so they appear behind or in front of it.
    */
   public final void drawActorWithIcons(int index, int x, int y) {
      int lift = 0;
      int spriteSet = this.enemyActors[index].imageIndex;
      int gearX = 0;
      int gearY = 0;
      boolean gearInFront = false;
      int gear = this.enemyActors[index].gearIndex % 4;
      int imageIndex = spriteSet * 5 + 4;
      int handX;
      int handY;
      int gearFrame;
      // In an action the gear frame follows the direction, and the gear is in front for every
      // direction but 0.
      if (this.enemyActors[index].attacking != 0 && this.enemyActors[index].countdown != 0) {
         gearFrame = this.enemyActors[index].direction;
         switch(this.enemyActors[index].countdown) {
            case 1:
               lift = 1;
               break;
            case 2:
               imageIndex = spriteSet * 5 + 3;
         }

         if (this.enemyActors[index].direction != 0) {
            gearInFront = true;
         }

         // The hand position comes from row 2 - actionPhase of the offset tables, so phase 1 reads
         // row 1 and phase 2 reads row 0; variant 2 facing direction 2 or 3 moves it 2 pixels
         // higher.
         handX = GameTables.attackHandX[2 - this.enemyActors[index].countdown][this.enemyActors[index].direction];
         handY = GameTables.attackHandY[2 - this.enemyActors[index].countdown][this.enemyActors[index].direction];
         if (this.enemyActors[index].variant == 2 && this.enemyActors[index].direction > 1) {
            handY -= 2;
         }

         // The gear sits off the hand toward the facing side: for example direction 3 puts it 7
         // pixels right of the hand and 5 pixels up.
         switch(this.enemyActors[index].direction) {
            case 0:
               gearX = handX - 5;
               gearY = handY - 13;
               break;
            case 1:
               gearX = handX - 5;
               gearY = handY + 7;
               break;
            case 2:
               gearX = handX - 13;
               gearY = handY - 5;
               break;
            case 3:
               gearX = handX + 7;
               gearY = handY - 5;
         }
      } else {
         // When walking, the hand x comes from GameTables.walkHandX for the direction, and the hand y
         // is -21, or -20 on step frames with a non-zero sheet. The gear sits 5 pixels left of the
         // hand and 13 pixels up, is in front only for directions 1 and 2, and always uses frame
         // 0.
         imageIndex = spriteSet * 5 + GameTables.flags[this.enemyActors[index].frame];
         handX = GameTables.walkHandX[this.enemyActors[index].direction];
         handY = -21;
         if (GameTables.flags[this.enemyActors[index].frame] != 0) {
            handY = -20;
         }

         gearX = handX - 5;
         gearY = handY - 13;
         if (this.enemyActors[index].direction == 1 || this.enemyActors[index].direction == 2) {
            gearInFront = true;
         }

         gearFrame = 0;
      }

      int frameWidth = this.itemIcons[imageIndex].getWidth() / 4;
      int height = this.itemIcons[imageIndex].getHeight();
      int halfWidth = frameWidth / 2;
      // lift is 1 only in action phase 1, and it moves the body 1 pixel down because it shortens
      // the height taken off y.
      int drawOffsetY = height - lift;
      if (!gearInFront) {
         drawClippedImage(this.buttonIcons[5], x + handX, y + handY, 2, 15, 0, 0);
         drawClippedImage(this.buttonIcons[gear], x + gearX, y + gearY, 13, 13, 13 * gearFrame, 0);
      }

      drawClippedImage(this.itemIcons[imageIndex], x - halfWidth, y - drawOffsetY, frameWidth, height, this.enemyActors[index].direction * frameWidth, 0);
      if (gearInFront) {
         drawClippedImage(this.buttonIcons[5], x + handX, y + handY, 2, 15, 0, 0);
         drawClippedImage(this.buttonIcons[gear], x + gearX, y + gearY, 13, 13, 13 * gearFrame, 0);
      }

   }

    /*
     * Runs one frame of a tile-based game screen and draws it on a MIDP Canvas. updateFrame drives
     * each frame: it expires short timers stamped against frameCounter, then advances movement,
     * enemies, combat, a three-step attack sequence and level-ups. It then paints the world, the
     * status bar and any message, warning or dialog overlay, and finally applies a pending exit,
     * trigger or pendingJump jump. The actor drawing methods pick one image from itemIcons by
     * imageIndex, direction, kind and variant, and offset it from a given screen point. State is
     * shared through public fields, so the order of steps inside updateFrame matters.
     *
     * 主游戏画布类
     */
    public Image[] icons;
    public Image[] animImages;
    public Image[] animImages2;
    public byte[][] layerData;
    /**
     * Start stamp for enemyHpBarShown, which clears once more than 5 frames have passed.
     */
    public int hitStartFrame;
    /**
     * Start stamp for the levelUpShown flag set on level-up.
     */
    public int levelUpStartFrame;
    public int level2;
    /**
     * 0 runs the normal per-frame update in updateFrame, 1 hands the frame to updateAction
     * instead; set to 1 at the third step of the attack sequence.
     */
    public int actionRunning;
    /**
     * Frame counter of the running action. updateAction only increments it, and the cases rely on
     * it starting at 0 for their first-frame setup.
     *
     * Step of the attack sequence, advanced once per frame while attackActive is 1; the step from
     * 2 to 3 is where MP is spent.
     */
    public int actionIndex;
    /**
     * Counts calls to drawScreen and goes back to 0 after 9999; the hint toggle on screen 8
     * compares it with number1.
     *
     * Start stamp for bonusActive.
     */
    public int animFrame;
    /**
     * 1 while the centred message box is shown; messageBoxStart holds its start stamp.
     */
    public int messageBoxOpen;
    /**
     * Shared scratch buffer for splitDigits; it is reused for every number drawn, so a count must
     * be read before the next number is split into it.
     *
     * Scratch buffer filled by splitDigits; digits[0] is always drawn rightmost.
     */
    public int[] digits;
    /**
     * A positive value selects which shortage warning is shown at the bottom of the screen;
     * noticeStartFrame is its start stamp.
     */
    public int noticeKind;
    /**
     * Start stamp for damageShown.
     */
    public int damageTick;

    /**
     * Draws one frame of actor i's directional sheet, centred on x with its bottom edge on y, plus
     * an overlay for kind 1 variant 1. Each actor's images sit five apart in itemIcons from
     * imageIndex*5. The slot is 4 by default and 3 for variant 2; when kind or variant is 0, it is
     * the flags entry for the actor's typeId. The sheet holds four frames side by side, so frame
     * width is a quarter of the image width and direction selects the frame.
     */
    public final void drawActorShadow(int i, int x, int y) {
        int overlayX, i1, overlayY, i3, frameWidth, height;
        int i8 = height = 0;
        int sheet = frameWidth = 0;
        int i10 = i1 = 0;
        overlayY = overlayX = i3 = 0;
        i8 = enemyActors[i].imageIndex;
        sheet = (i8 * 5) + 4;

        if (enemyActors[i].attacking != 0 && enemyActors[i].countdown != 0) {
            if (enemyActors[i].countdown == 2) {
                sheet = (i8 * 5) + 3;
            }
        } else {
            // Example: imageIndex 2 with a flags value of 1 picks itemIcons[11].
            sheet = (i8 * 5) + flags[enemyActors[i].frame];
        }
        // Example: a 96-pixel-wide sheet gives 24-pixel frames, so direction 2 reads from source x
        // 48 and the frame is drawn from x minus 12.
        frameWidth = itemIcons[sheet].getWidth() / 4;
        height = itemIcons[sheet].getHeight();
        i8 = frameWidth / 2;

        if (enemyActors[i].attacking == 1 && enemyActors[i].countdown == 1) {
            // Overlay offsets per direction; a direction outside 0 to 3 leaves them at 0, so the
            // overlay's top-left lands on (x, y).
            switch (enemyActors[i].direction) {
                case 0:
                    overlayX = 9;
                    overlayY = 35;
                    break;
                case 1:
                    overlayX = 9;
                    overlayY = 6;
                    break;
                case 2:
                    overlayX = 18;
                    overlayY = 20;
                    break;
                case 3:
                    overlayX = -2;
                    overlayY = 20;
                    break;
            }
            // Drawn before the main frame, so the frame covers the overlay where they overlap.
            drawClippedImage(hudImages[0], x - overlayX, y - overlayY, 18, 19, enemyActors[i].direction * 18, 0);
        }

        drawClippedImage(itemIcons[sheet], x - i8, y - height, frameWidth, height, enemyActors[i].direction * frameWidth, 0);
    }

    /**
     * Draws the same directional frame as drawActorShadow, chosen by the same five-per-actor rule,
     * but anchors it differently per direction. An overlay is then added for kind 1 variant 1, and
     * a badge when hasBadge is 1.
     */
    public final void drawActorBody(int i, int x, int y) {
        int sink, overlayY, height, anchorX, lift, overlayX, frameWidth, sheet, spriteSet;
        sheet = overlayX = 0;
        sheet = frameWidth = 0;
        spriteSet = sink = 0;
        height = overlayY = 0;
        lift = anchorX = 0;

        spriteSet = enemyActors[i].imageIndex;
        sheet = (spriteSet * 5) + 4;

        if (enemyActors[i].attacking != 0 && enemyActors[i].countdown != 0) {
            if (enemyActors[i].countdown == 2) {
                sheet = (spriteSet * 5) + 3;
            }
        } else {
            sheet = (spriteSet * 5) + flags[enemyActors[i].frame];
        }

        // sink is how far the frame's bottom sits below y: 5 facing direction 1 (3 for variant 1),
        // otherwise 0.
        if (enemyActors[i].direction == 1) {
            sink = 5;
            if (enemyActors[i].countdown == 1) {
                sink = 3;
            }
        }
        frameWidth = itemIcons[sheet].getWidth() / 4;
        height = itemIcons[sheet].getHeight();
        // Directions 0 and 1 centre the frame on x; 2 and 3 use fixed left offsets of 23 and 9.
        if (enemyActors[i].direction < 2) {
            anchorX = frameWidth / 2;
        } else if (enemyActors[i].direction == 2) {
            anchorX = 23;
        } else {
            anchorX = 9;
        }

        lift = height - sink; // y offset of the body image

        if (enemyActors[i].direction == 0) {
            overlayX = 2;
            overlayY = 40;
        } else if (enemyActors[i].direction == 1) {
            overlayX = 10;
            overlayY = 0;
        } else if (enemyActors[i].direction == 2) {
            overlayX = 35;
            overlayY = 18;
        } else if (enemyActors[i].direction == 3) {
            overlayX = -23;
            overlayY = 18;
        }

        // Example: a frame 40 high facing direction 1 with variant 0 gives lift = 35, so it spans y
        // - 35 to y + 5.
        drawClippedImage(itemIcons[sheet], x - anchorX, y - lift, frameWidth, height, enemyActors[i].direction * frameWidth, 0);

        // Drawn after the main frame, so this 13 by 11 overlay sits on top; its source x steps by
        // 13 per direction.
        if (enemyActors[i].attacking == 1 && enemyActors[i].countdown == 1) {
            drawClippedImage(hudImages[1], x - overlayX, y - overlayY, 13, 11, enemyActors[i].direction * 13, 0);
        }
        // The badge sits 15 pixels above the top of the frame, reusing the same lift.
        if (enemyActors[i].hasBadge == 1) {
            drawImage(hudImages[2], x - 4, y - lift - 15);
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

        offsetIndex = enemyActors[actorIndex].imageIndex;

        if (enemyActors[actorIndex].direction == 0) {
            offset = 0;
            offset1 = 10;
            offset2 = 7;
            offset3 = 24;
            offsetXHead = 11;

        } else if (enemyActors[actorIndex].direction == 1) {
            offset = 2;
            offset1 = 10;
            offset2 = 35;
            offset3 = 24;
            offsetXHead = 38;

        } else if (enemyActors[actorIndex].direction == 2) {
            offset = 4;
            offset1 = 4;
            offset2 = 37;
            offset3 = 4;
            offsetXHead = 19;

        } else if (enemyActors[actorIndex].direction == 3) {
            offset = 6;
            offset1 = 27;
            offset2 = 37;
            offset3 = 27;
            offsetXHead = 19;
        }

        // A flags value of 0 uses the even slot with (offset1, offset2); any other value uses the
        // next slot with (offset3, offsetXHead). Example: direction 1 with a nonzero flag draws
        // itemIcons[imageIndex*5 + 3] at (screenX - 24, screenY - 38).
        if (flags[enemyActors[actorIndex].frame] == 0) {
            drawImage(itemIcons[offsetIndex * 5 + offset], screenX - offset1, screenY - offset2);
        } else {
            drawImage(itemIcons[offsetIndex * 5 + offset + 1], screenX - offset3, screenY - offsetXHead);
        }

        if (enemyActors[actorIndex].attacking == 1) {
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

        offsetIndex2 = enemyActors[actorIndex].imageIndex;

        if (enemyActors[actorIndex].countdown == 0) {
            if (enemyActors[actorIndex].direction == 0) {
                offset = 0;
                offset1 = 23;
                offset2 = 30;
                offset3 = 23;
                // offset4 is derived from offset3, giving an alternate y anchor of 24 here, 21 for
                // direction 1 and 33 for directions 2 and 3.
                offset4 = offset3 + 1;

            } else if (enemyActors[actorIndex].direction == 1) {
                offset = 2;
                offset1 = 23;
                offset2 = 29;
                offset3 = 23;
                offset4 = offset3 - 2;

            } else if (enemyActors[actorIndex].direction == 2) {
                offset = 4;
                offset1 = 17;
                offset2 = 40;
                offset3 = 15;
                offset4 = offset3 + 18;

            } else if (enemyActors[actorIndex].direction == 3) {
                offset = 6;
                offset1 = 17;
                offset2 = 40;
                offset3 = 15;
                offset4 = offset3 + 18;
            }

            // Example: variant 0, direction 2 and a nonzero flag pick slot 5 and draw at (screenX
            // - 15, screenY - 33).
            if (flags[enemyActors[actorIndex].frame] == 0) {
                offsetEx0 = 0;
            } else {
                offsetEx0 = 1;
                offset1 = offset3;
                offset2 = offset4;
            }

        } else {
            offsetEx0 = 0;
            if (enemyActors[actorIndex].direction == 0) {
                offset = 8;
                offset1 = 23;
                offset2 = 21;
            } else if (enemyActors[actorIndex].direction == 1) {
                offset = 9;
                offset1 = 23;
                offset2 = 17;
            } else if (enemyActors[actorIndex].direction == 2) {
                offset = 10;
                offset1 = 15;
                offset2 = 34;
            } else if (enemyActors[actorIndex].direction == 3) {
                offset = 11;
                offset1 = 15;
                offset2 = 34;
            }
        }
        drawImage(itemIcons[offsetIndex2 * 5 + offset + offsetEx0], screenX - offset1, screenY - offset2);
    }

    /**
     * Locals exitCode and trigger carry an exit code and a trigger result; they are set only on screen 0 and
     * stay 0 elsewhere.
     */
    public final void updateFrame() {

        int exitCode = 0;
        int trigger = 0;
        int i2 = 0;

        // Clears the whole screen to colour 0 first, so every later draw layers over black.
        fillRectColor(exitCode, trigger, screenWidth, screenHeight, 0);

        // With actionRunning 0 the normal simulation runs; with 1 only updateAction runs, so these
        // timers and the level-up check pause while an action plays.
        if (actionRunning == 0) {

            // Screen 3 skips the timers below and runs updateScene instead.
            if (screenId != 3) {
                // elapsed frames are measured on a counter that wraps at 10000
                if (bonusActive == 1) {
                    // Each timer block measures frames since its stamp and clears its flag once
                    // the gap passes a threshold. Example: stamp 3 and frameCounter 10 give 7,
                    // which is over 5. 10000 is added to a negative difference from a wrapped
                    // counter to make it positive.
                    int elapsed = frameCounter - animFrame;

                    if (elapsed < 0) {
                        elapsed = 10000 + elapsed;
                    }

                    if (elapsed > 5) {
                        bonusActive = 0;
                        // Example: bonusType 2 sets both cell dimensions to 50.
                        cellHeight = bonusType * 20 + 10;
                        attackCharges = bonusType * 20 + 10;
                        if (chapter == 1 || chapter == 3) {
                            playSound(23, false);
                        }
                    }
                }

                if (damageShown == 1) {
                    int elapsed = frameCounter - damageTick;
                    if (elapsed < 0) {
                        elapsed = 10000 + elapsed;
                    }
                    if (elapsed > 5) {
                        damageShown = 0;
                        damageNumber = 0;
                    }
                }
                // Every one of the enemyCount actors has its hit state cleared once its hitStamp
                // is more than 5 frames old, checked each frame.
                for (int i = 0; i < enemyCount; i++) {
                    int elapsed = frameCounter - enemyActors[i].damageTime;
                    if (elapsed < 0) {
                        elapsed = 10000 + elapsed;
                    }
                    if (elapsed > 5) {
                        enemyActors[i].showDamage = 0;
                        enemyActors[i].shownDamage = 0;
                    }
                }

                if (enemyHpBarShown == 1) {
                    int elapsed = frameCounter - hitStartFrame;
                    if (elapsed < 0) {
                        elapsed = 10000 + elapsed;
                    }
                    if (elapsed > 5) {
                        enemyHpBarShown = 0;
                    }
                }

                if (levelUpShown == 1) {
                    int elapsed = frameCounter - levelUpStartFrame;
                    if (elapsed < 0) {
                        elapsed = 10000 + elapsed;
                    }
                    if (elapsed > 5) {
                        levelUpShown = 0;
                    }
                }

                if (messageBoxOpen == 1) {
                    int elapsed = frameCounter - messageBoxStart;
                    if (elapsed < 0) {
                        elapsed = 10000 + elapsed;
                    }
                    // The message box uses a longer limit (over 10 frames) than the other timers
                    // and also resets mode.
                    if (elapsed > 10) {
                        messageBoxOpen = 0;
                        mode = 0;
                    }
                }

                if (noticeKind > 0) {
                    int elapsed = frameCounter - noticeStartFrame;
                    if (elapsed < 0) {
                        elapsed = 10000 + elapsed;
                    }
                    if (elapsed > 5) {
                        noticeKind = 0;
                    }
                }
            } else {
                updateScene();
            }

            if (moving) {
                updateMovement();
            }
            updateCursorTile();

            if (screenId == 3 && eventActors != null) {
                updateSprites();
            }

            if (enemyCount > 0) {
                updateEnemies();
            }

            if (screenId != 3) {
                // Sweep for chapters 1 and 3: attackLevel counts down one per frame, with
                // flagEnemiesInFront each time. Example: from 3, enemies are flagged on three
                // frames, stage is set to 1 on the second, and attackRunning clears on the third.
                if (attackRunning == 1 && (chapter == 1 || chapter == 3)) {
                    if (attackLevel > 0) {
                        attackLevel--;
                        flagEnemiesInFront();
                        if (attackLevel == 1) {
                            stage = 1;
                        }
                    }

                    if (attackLevel == 0) {
                        attackRunning = 0;
                    }
                }

                updateCombat();

                // Steps 0 and 1 only advance. Step 2 enters action mode by setting actionRunning,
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
                            actionRunning = 1;

                            // consume MP
                            gameData.entries[playerIndex].manaPoints -= skillMpCost;
                            loadSubImages();
                            if (actionType == 1) {
                                playSound(9, false);
                            } else if (actionType == 4) {
                                playSound(10, false);
                            }
                            break;
                    }
                }

                // A buff ends once more than buffDuration frames have passed since buffTime, or at
                // once if buffCharges is 0.
                if (buffActive == 1) {
                    int elapsed = frameCounter - buffTime;
                    if (elapsed < 0) {
                        elapsed = 10000 + elapsed;
                    }
                    if (elapsed > buffDuration || buffCharges == 0) {
                        buffActive = 0; //buff结束
                    }
                }

                // level up
                if (gameData.entries[playerIndex].expPoints >= gameData.entries[playerIndex].expToNext && gameData.entries[playerIndex].charLevel < 99) {
                    // At most one level is gained per frame; surplus exp is kept, so the check can
                    // pass again on the next frame.
                    int newLevel = gameData.entries[playerIndex].charLevel;
                    newLevel++;
                    // Every fifth level grants 8 bonus points and others grant 4, so going from 9
                    // to 10 gives 8.
                    if (newLevel % 5 == 0) {
                        gameData.entries[playerIndex].statPoints += 8;
                    } else {
                        gameData.entries[playerIndex].statPoints += 4;
                    }
                    gameData.entries[playerIndex].levelUpCount++;
                    // levelUpShown, stamped by levelUpStartFrame, marks a level-up for just over 5
                    // frames.
                    levelUpShown = 1;
                    levelUpStartFrame = frameCounter;

                    // update status
                    gameData.entries[playerIndex].baseStats[4] = newLevel * 3 / 2 + gameData.entries[playerIndex].baseStats[0];
                    // Example: newLevel 10 with stats[0] 20 gives stats[4] = 15 + 20 = 35 and
                    // stats[5] = 15 + 6 = 21; integer division drops fractions.
                    gameData.entries[playerIndex].baseStats[5] = newLevel * 3 / 2 + gameData.entries[playerIndex].baseStats[0] * 3 / 10;

                    // Example: newLevel 10 and stats[2] 8 give maxHp 30 + 32 = 62.
                    gameData.entries[playerIndex].maxHitPoints = newLevel * 3 + gameData.entries[playerIndex].baseStats[2] * 4;

                    // bonusTable[0] feeds maxMp: it is zeroed when gear slot 3 is empty, otherwise
                    // loadItem runs first with that slot's two values.
                    if (gameData.entries[playerIndex].equipGrid[3][0] > 0) {
                        loadItem(gameData.entries[playerIndex].equipGrid[3][0], gameData.entries[playerIndex].equipGrid[3][1]);
                    } else {
                        bonusTable[0] = 0;
                    }

                    gameData.entries[playerIndex].maxManaPoints = newLevel * 3 / 2 + gameData.entries[playerIndex].baseStats[3] * 4 + bonusTable[0];
                    // Level-up fully restores HP and MP to the new maxima.
                    gameData.entries[playerIndex].hitPoints = gameData.entries[playerIndex].maxHitPoints;
                    gameData.entries[playerIndex].manaPoints = gameData.entries[playerIndex].maxManaPoints;

                    // Entry 0 earns an extra bonusCount on even levels above 7, while the four
                    // values in gameData.skillTable[0] total under 32.
                    if (playerIndex == 0 && gameData.skillTable[0][0] + gameData.skillTable[0][1] + gameData.skillTable[0][2] + gameData.skillTable[0][3] < 32 && newLevel > 7 && newLevel % 2 == 0) {
                        bonusCount++;
                    }

                    gameData.entries[playerIndex].charLevel = newLevel;

                    // Checks entry 0's level, which is the new level only when playerIndex is 0;
                    // counter stops at 2.
                    if ((gameData.entries[0].charLevel % 10 == 0) && skillRangeLevel < 2) {
                        skillRangeLevel++;
                    }

                    // Below the cap the surplus exp is kept; on reaching 99, exp is set equal to
                    // nextExp, so the exp bar shows full while the level limit blocks further
                    // level-ups.
                    if (gameData.entries[playerIndex].charLevel < 99) {
                        gameData.entries[playerIndex].expPoints = gameData.entries[playerIndex].expPoints - gameData.entries[playerIndex].expToNext;
                    } else {
                        gameData.entries[playerIndex].expPoints = gameData.entries[playerIndex].expToNext;
                    }

                    computeRecipeExp();
                    playSound(6, false);

                }
            }
        } else if (actionRunning == 1) {
            updateAction();
        }

        // Painting follows all state updates, so the frame shows this frame's results.
        paintWorld();

        drawStatusBar();

        // Width is the text width plus two character widths. Example: 60-pixel text with 6-pixel
        // characters gives 72, so the box spans 36 pixels either side of centre, with 6-pixel edge
        // images at both ends.
        if (messageBoxOpen == 1 && screenId != 3 && mode != 8) {
            i2 = font.stringWidth(message) + charWidth * 2;
            //edge img
            drawImage(panelImages[0], ((screenWidth >> 1) - i2 / 2), ((screenHeight >> 1) - 23));
            drawImage(panelImages[0], (((screenWidth >> 1) + i2 / 2) - 6), ((screenHeight >> 1) - 23));

            drawImage(panelImages[2], ((screenWidth >> 1) - i2 / 2), ((screenHeight >> 1) + 17));
            drawImage(panelImages[2], (((screenWidth >> 1) + i2 / 2) - 6), ((screenHeight >> 1) + 17));
            fillRectColor((screenWidth >> 1) - i2 / 2, (screenHeight >> 1) - 17, i2 - 6, 34, 0x000000);
            drawRectColor((screenWidth >> 1) - i2 / 2 + 6, (screenHeight >> 1) - 16, i2 - 6 * 2 - 1, 32 - 1, 0x942400);

            for (int index = 0; index < 2; index++) {
                drawImage(panelImages[1], (screenWidth >> 1) - i2 / 2, (screenHeight >> 1) - 17 + index * 17);
                drawImage(panelImages[1], (screenWidth >> 1) + i2 / 2 - 6, (screenHeight >> 1) - 17 + index * 17);
            }
            drawString(message, screenWidth >> 1, (screenHeight >> 1) - 8, Graphics.HCENTER | Graphics.TOP, 0xffffff);
        } else {
            // Whenever the box is not shown, its flag and text are cleared, so a message set while
            // on screen 3 or in mode 8 is dropped.
            messageBoxOpen = 0;
            message = "";
        }

        // The text blinks by drawing only on even frames; noticeKind 1 shows the not-enough-HP
        // text, and any other positive value the not-enough-MP text.
        if (noticeKind > 0) {
            fillRectColor((screenWidth >> 1) - 59, screenHeight - 21, 118, 20, 0x000000);
            drawRectColor((screenWidth >> 1) - 59, screenHeight - 21, 118, 20, 0xff0000); // red
            if (frameCounter % 2 == 0) {
                if (noticeKind == 1) {
                    drawString("生命不足", (screenWidth >> 1), (screenHeight - 18), Graphics.HCENTER | Graphics.TOP, 0xFFFF55);
                } else {
                    drawString("魔法不足", (screenWidth >> 1), (screenHeight - 18), Graphics.HCENTER | Graphics.TOP, 0xB6FFFF);
                }
            }
        }

        if (screenId == 3) {
            drawEventOverlay();
            // On screen 3, playLevelMusic(1) fires once every 20 frames.
            if (frameCounter % 20 == 0) {
                playLevelMusic(1);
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

                // Reads gameData.textPages at dialogIndex * 2 and the next index, so names needs at
                // least dialogIndex * 2 + 2 entries.
                drawText(gameData.textPages[dialogIndex * 2], 8, screenHeight - 2 - fontHeight - i2, Graphics.LEFT | Graphics.BOTTOM);
                drawString(gameData.textPages[dialogIndex * 2 + 1], 8, screenHeight - 2 - i2, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);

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
                playLevelMusic(0);
            }

            // The menu index is consulted only when no edge exit was found, and either mapHeader[2]
            // is neither 2 nor 3 or subStage is 45.
            if ((exitCode = getEdgeExit()) == 0 && (mapHeader[2] != 2 && mapHeader[2] != 3 || subStage == 45)) {
                exitCode = getZoneExit();
            }

            trigger = checkEventTrigger();

            if (exitCode > 0) {
                exitCode = handleMove(exitCode);
            }
        }

        // A nonzero trigger takes the trigger path. Otherwise exitCode below 10 reads row exitCode - 1 of edgeExits
        // (code 9 reuses row 0), exitCode 10 requests screen 1, and exitCode of 11 or more reads row exitCode - 11
        // of warpAreas. Each row supplies level id, cursor cell and facing; for example, exitCode 12
        // reads warpAreas[1][4] to [1][7].
        if (exitCode != 0 || trigger != 0) {
            if (trigger == 0) {

                if (exitCode < 10) {
                    System.out.println("hreee!!");
                    if (exitCode == 9) {
                        exitCode = 1;
                    }

                    levelId = edgeExits[exitCode - 1][2];
                    setCursor(edgeExits[exitCode - 1][3], edgeExits[exitCode - 1][4]);
                    facing = edgeExits[exitCode - 1][5];
                    forcedFacing = facing;
                    pendingMode = 9;
                    moving = false;
                } else if (exitCode == 10) {
                    nextScreen = 1;
                    stage = 1;
                    moving = false;
                } else {
                    System.out.println("hreee?");
                    levelId = warpAreas[exitCode - 11][4];
                    setCursor(warpAreas[exitCode - 11][5], warpAreas[exitCode - 11][6]);
                    facing = warpAreas[exitCode - 11][7];
                    // Once eventId reaches 35, an exit to level 42 is redirected to level 93 at
                    // cell (12, 24) facing 0.
                    if (eventId >= 35 && levelId == 42) {
                        levelId = 93;
                        setCursor(12, 24);
                        facing = 0;
                    }
                    forcedFacing = facing;
                    pendingMode = 9;
                    moving = false;
                }
            } else {
                // The trigger moves the player to eventRecord[5] to [8] only when eventRecord[5] differs
                // from eventRecord[0], or always during eventId 27; either way screen 3 is entered and
                // events are initialised.
                if (gameData.eventRecord[5] != gameData.eventRecord[0] || (eventId == 27 && gameData.eventRecord[5] == gameData.eventRecord[0])) {

                    levelId = gameData.eventRecord[5];
                    setCursor(gameData.eventRecord[6], gameData.eventRecord[7]);
                    facing = gameData.eventRecord[8];
                    forcedFacing = facing;
                    updateCursorTile();

                    pendingMode = 9;
                    moving = false;
                    attackLevel = 0;
                    attackRunning = 0;
                    damageShown = 0;
                }

                screenId = 3;

                initEvents();
            }
            stopMusic();
        }

        // Case 1 travels to the travelTable row chosen by destPorts[menuCursor] and pays its column-1
        // cost from money. Cases 7 to 10 go to fixed places, 7 also advancing eventId and
        // reloading the id table. Case 11 only sets pendingMode and nextScreen; every other value then
        // returns to screen 0 with movement stopped.
        if (pendingJump != 0) {
            switch (pendingJump) {

                case 1:
                    levelId = (short) travelTable[destPorts[menuCursor]][2];
                    setCursor(travelTable[destPorts[menuCursor]][3], travelTable[destPorts[menuCursor]][4]);
                    facing = travelTable[destPorts[menuCursor]][5];
                    money -= travelTable[destPorts[menuCursor]][1];
                    break;

                case 7:
                    levelId = 1;
                    setCursor(9, 27);
                    facing = 1;
                    eventId++;

                    loadIdTable();

                    questProgress = 0;
                    stage = 1;
                    stopMusic();
                    break;

                case 8:
                    levelId = 18;
                    setCursor(0, 1);
                    facing = 3;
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
                    pendingMode = 12;
                    nextScreen = 17;
                    break;
            }

            if (pendingJump != 11) {
                forcedFacing = facing;
                pendingMode = 9;
                moving = false;
                screenId = 0;
            }
            pendingJump = 0;
        }
    }

    // 在格子 (i, j) 处绘制 bombs[bombIndex] 的标记
    public final void drawBomb(int i, int j, int bombIndex) {
        int centerX, digitCount, bottomY;
        centerX = bottomY = 0;
        // Cell (i, j) maps to the horizontal centre and bottom edge of a 16-pixel tile, shifted by
        // the camera. Example: cell (3, 4) with camera (16, 0) gives (40, 80).
        centerX = i * 16 - cameraX2 + 8;
        bottomY = (j + 1) * 16 - cameraY;
        // exploded 0 shows an icon chosen by the bomb's blastShape plus the digits of fuseTime;
        // otherwise a frame from hudImages[6] is shown only when blastTime is positive.
        if (bombs[bombIndex].exploded == 0) {
            drawImage(hudImages[3 + bombs[bombIndex].blastShape], centerX - 6, bottomY - 13);
            digitCount = splitDigits(digits, bombs[bombIndex].fuseTime);
            for (int digit = 0; digit < digitCount; digit++) {
                drawClippedImage(barImages[2], centerX - 2 - digit * 5, bottomY - 20, 5, 7, digits[digit] * 5, 0);
            }
        } else {
            if (bombs[bombIndex].blastTime > 0) {
                // Frames are 16 pixels wide and run backwards: blastTime 1 reads source x 48,
                // and 4 reads source x 0.
                drawClippedImage(hudImages[6], centerX - 8, bottomY - 16, 16, 16, (4 - bombs[bombIndex].blastTime) * 16, 0);
            }
        }
    }

    /**
     * Draws the bottom 36-pixel panel with HP and MP bars, a thin exp line, six equipment slots
     * and a two-digit level. maxHp, maxMp and nextExp are divisors, so each must be nonzero.
     */
    public final void drawStatusBar() {

        int levelX, i_5;
        i_5 = levelX = 0;

        int hpWidth, mpWidth, expWidth, i5, slotGap;
        hpWidth = mpWidth = expWidth = 0;

        int i7 = 0;
        slotGap = i5 = 0;

        fillRectColor(0, screenHeight - 36, screenWidth, 36, 0);

        // Example: screenWidth 176 gives half bars of 79 pixels, so 50 of 100 HP gives 39 pixels,
        // rounded down.
        hpWidth = gameData.entries[playerIndex].hitPoints * ((screenWidth - 18) / 2) / gameData.entries[playerIndex].maxHitPoints;
        mpWidth = gameData.entries[playerIndex].manaPoints * ((screenWidth - 18) / 2) / gameData.entries[playerIndex].maxManaPoints;
        expWidth = gameData.entries[playerIndex].expPoints * (screenWidth - 4) / gameData.entries[playerIndex].expToNext;

        drawClippedImage(playerHudImages[0], 2 + ((screenWidth - 20) / 2 - hpWidth), (screenHeight - 34), hpWidth, 100, (screenWidth - 20) / 2 - hpWidth, 0);

        // HP comes from the right-hand part of playerHudImages[0], moving both destination and source x
        // as it falls, so its right end stays near the centre; MP grows rightward from 9 pixels
        // right of centre.
        drawClippedImage(playerHudImages[1], ((screenWidth >> 1) + 9), (screenHeight - 34), mpWidth, 100, 0, 0);

        drawRectColor(0, screenHeight - 36, screenWidth - 1, 35, 0x6D4900);
        drawRectColor(1, screenHeight - 35, screenWidth - 3, 33, 0xD9B755);

        // The exp line reaches screenWidth - 4 pixels when exp equals nextExp.
        fillRectColor(2, screenHeight - 26, expWidth, 2, 0xff0000); // exp bar

        drawImage(playerHudImages[2], ((screenWidth >> 1) - playerHudImages[2].getWidth() / 2), screenHeight - 46);

        i7 = 0;
        // Gap between six 21-pixel slots, with seven equal gaps. Example: width 176 gives (176 -
        // 126) / 7 = 7, so slot k starts at 7 + 28k.
        slotGap = (screenWidth - 21 * 6) / 7;
        int digitCount;
        for (i_5 = 0; i_5 < 6; i_5++) {
            drawImage(playerHudImages[3], slotGap + i_5 * (slotGap + 21), screenHeight - 22);
            // The slot number uses glyph slot + 1 from a 3-pixel strip, so slot 0 shows the second
            // glyph.
            drawClippedImage(playerHudImages[6], slotGap + i_5 * (slotGap + 21) + 2, screenHeight - 20, 3, 5, (i_5 + 1) * 3, 0);
            if (gameData.entries[playerIndex].quickSlots[i_5] != 0) {
                drawImage(tileImages[i_5], slotGap + i_5 * (slotGap + 21) + 7, screenHeight - 20);

                // For equipped values above 4, the count from gameData.bagItems[1] at the
                // matching item index is drawn right to left, 4 pixels per digit; nothing is drawn
                // when findItemIndex returns a negative index.
                if (gameData.entries[playerIndex].quickSlots[i_5] > 4) {
                    i7 = findItemIndex(gameData.entries[playerIndex].quickSlots[i_5], 0);
                    if (i7 >= 0) {
                        digitCount = splitDigits(digits, gameData.bagItems[1][i7]);
                        for (int i = 0; i < digitCount; i++) {
                            drawClippedImage(playerHudImages[14], slotGap + i_5 * (slotGap + 21) - i * 4 + 17, (screenHeight - 11), 3, 5, digits[i] * 3, 0);
                        }
                    }
                }
            }
        }

        /* LEVEL */
        levelX = (screenWidth >> 1) - 5;
        // Two 4-pixel glyphs 6 pixels apart; a single-digit level gets the glyph at source x 0 on
        // the left, so level 7 is shown as 07, and only two digits fit, matching the cap of 99.
        i_5 = screenHeight - 36;
        i7 = splitDigits(digits, gameData.entries[playerIndex].charLevel);
        if (i7 == 1) {
            drawClippedImage(playerHudImages[5], levelX, i_5, 4, 5, 0, 0);
            drawClippedImage(playerHudImages[5], levelX + 6, i_5, 4, 5, digits[0] * 4, 0);
        } else {
            drawClippedImage(playerHudImages[5], levelX, i_5, 4, 5, digits[1] * 4, 0);
            drawClippedImage(playerHudImages[5], levelX + 6, i_5, 4, 5, digits[0] * 4, 0);
        }
    }

    /*
     * Draws one frame of a tile-based world onto an MIDP canvas, viewed through a pixel camera
     * (cameraX2/cameraY) that every draw also shifts by offsetX/offsetY. paintWorld scans the visible
     * map row by row. For each cell it draws the ground tile from mapTiles, then the mapData object
     * two rows behind the current row, then traps, enemies, sprite lists, bombs and the player on
     * that object row, and finally a second set of mapData objects four rows behind. Anything drawn
     * for a lower row therefore overlaps what was drawn for rows above it. drawTile and drawLandmarks
     * help with objects and labelled map points, and HUD counters plus an enemy health bar are painted
     * last; when actionRunning is 1 a full-screen effect scene is drawn instead of the world.
     */

	/**
	 * Every position is computed as (tile - camera tile) * 16 - camera pixel remainder. For
	 * example, cameraX2 = 40 and column x = 3 give (3 - 2) * 16 - 8 = 8 before offsetX is added.
	 */
	public final void paintWorld() {
		int drawX = 0;
		int drawY = 0;
		int sceneIndex = 0;
		// When cameraFollows is false the camera is not moved, so the frame reuses the previous
		// camera position.
		if (cameraFollows) {
			updateCamera();
		}
		int tileOffset = 0;
		// Only mapHeader[2] values 2 and 3 use the first tileset; any other value adds 128 to every
		// map byte before it indexes tileSpriteSlots/tileFrameSlots.
		if (mapHeader[2] == 2 || mapHeader[2] == 3) {
			tileOffset = 0;
		} else {
			// для второго тайлсета индексы начинаются со 128
			tileOffset = 128;
		}
		// One past the last visible column: cameraX2 = 40 with screenWidth = 176 gives 2 + 11 + 2
		// = 15. Rows are counted from screenHeight minus 36 pixels.
		int endColumn = (cameraX2 / 16 + (screenWidth / 16 + 2));
		int endRow = ((cameraY / 16) + ((screenHeight - 36) / 16 + 2));
		// Both limits are clamped to the map; the column limit uses the last row's length, so rows
		// are taken to be equally long.
		if (endRow > mapTiles.length) {
			endRow = mapTiles.length;
		}
		if (endColumn > mapTiles[mapTiles.length - 1].length) {
			endColumn = mapTiles[mapTiles.length - 1].length;
		}
		if (actionRunning == 0) {
			// Rows run four past endRow so the object passes, which read mapData two and four
			// rows behind y, still reach the bottom visible rows. The ground pass stops at
			// endRow.
			for (int y = (cameraY / 16); y < (endRow + 4); y++) {
				for (int x = (cameraX2 / 16); x < endColumn; x++) {
					// An out-of-range index throws here and is swallowed, so cells beyond the map
					// edge are simply skipped.
					try {
						if ((y < endRow)) {
							// Tile 116 is drawn nudged 2 px left and 6 px up. Tile 0 gets a black
							// square only in the second tileset and nothing at all in the first.
							if ((mapTiles[y][x] + tileOffset == 0) || (mapTiles[y][x] + tileOffset == 116)) {
								if (mapTiles[y][x] + tileOffset == 116) {
									drawX = (x - (cameraX2 / 16)) * 16
											- (cameraX2 % 16) + offsetX -2;
									drawY = (y - (cameraY / 16)) * 16
											- (cameraY % 16) + offsetY -6;
									drawImage(sprites[tileSpriteSlots[mapTiles[y][x]
											+ tileOffset]], drawX, drawY);
								} else if (tileOffset == 128) {
									// если второй тайл то отрисовываем черный примоугольник
									fillRectColor((x - (cameraX2 / 16)) * 16
											- (cameraX2 % 16)+ offsetX, (y - (cameraY / 16))
											* 16 - (cameraY % 16)+ offsetY, 16, 16, 0);
								}
							} else {
								drawX = (x - (cameraX2 / 16)) * 16
										- (cameraX2 % 16)+ offsetX;
								drawY = (y - (cameraY / 16)) * 16
										- (cameraY % 16)+ offsetY;
								drawImage(sprites[tileSpriteSlots[mapTiles[y][x]
										+ tileOffset]], drawX, drawY);
							}
						}
					} catch (Exception e) {
					}
					// This object pass draws mapData row y - 2, and only while that row lies
					// inside the visible band.
					if ((y >= (cameraY / 16 + 2) && y < (endRow + 2))
							&& (y >=  2)) {
						try {
							if (tileOffset == 128) {
								if ((mapData[y - 2][x]
										+ tileOffset != 0)
										&& ((mapData[y - 2][x]
												+ tileOffset < 46)
												|| (mapData[y - 2][x]
														+ tileOffset > 99)
												|| (mapData[y - 2][x]
														+ tileOffset == 72)
												|| (mapData[y - 2][x]
														+ tileOffset == 73))) {
									drawTile(
											mapData[(y - 2)][x]
													+ tileOffset, x * 16
													- ((cameraX2 / 16) * 16)
													- (cameraX2 % 16),
											(y - 2 - (cameraY / 16))
													* 16 - (cameraY % 16), 0);
								}
							} else {
								if ((mapData[y - 2][x]
										+ tileOffset != 0)
										&& ((mapData[y - 2][x]
												+ tileOffset < 14)
												|| (mapData[y - 2][x]
														+ tileOffset >= 30)
												|| (mapData[y - 2][x]
														+ tileOffset >= 22 && mapData[y
														- 2][x]
														+ tileOffset <= 24))) {
									// Images larger than 16x16 are anchored at their bottom-right
									// to the cell. A 24x32 image gives extraW 8 and extraH 16, so
									// it is drawn 8 px left and 16 px up.
									int extraH = frameImages[tileFrameSlots[mapData[y
											- 2][x]
											+ tileOffset]].getHeight()
											- 16;
									int extraW = frameImages[tileFrameSlots[mapData[y
											- 2][x]
											+ tileOffset]].getWidth()
											- 16;
									drawImage(frameImages[tileFrameSlots[mapData[y
											- 2][x]
											+ tileOffset]],
											x * 16 - ((cameraX2 / 16) * 16)
													- extraW - (cameraX2 % 16) + offsetX,
											(y - 2 - (cameraY / 16))
													* 16 - extraH
													- (cameraY % 16) + offsetY);

								}
							}
						} catch (Exception e) {
						}
						// Ten trap slots are always scanned, so traps needs at least ten non-null
						// entries.
						for (int i = 0; i < 10; i++) {
							if (traps[i].active == 1
									&& traps[i].tileX == x
									&& (traps[i].tileY == y
											- 2)) {
								drawTrap(i);
							}

						}
						try {
							if (chapter == 1 || chapter == 3) {
								// отрисовка монстров
								for (int i = 0; i < enemyCount; i++) {
									if (((screenId == 3 && (enemyActors[i].mode == 5))
											|| (screenId != 3))
											&& enemyActors[i].active == 1
											&& enemyActors[i].kind < 5)
									{
										if ((enemyActors[i].tileX == x)
												&& (enemyActors[i].tileY == (y - 2))) {
											drawActor(i);
										}
									}
								}
							}
						}
						catch (Exception e) {
						}

						try {
							if (actorsInUse > 0) {
								drawEntities(actors, y - 2, x, actorsInUse, 0);
							}
							if (screenId == 3 && eventActors != null) {
								drawEntities(eventActors, y - 2,
										x, eventActors.length, 1);
							}
						} catch (Exception e) {
						}

						// When a monster's pending is nonzero, each of its nine cells is drawn
						// where it lies. Otherwise only its single originTileX/originTileY cell is used.
						if (alertFlag == 1) {
							for (int i = 0; i < 3; i++) {
								if (bombs[i].inUse == 1) {
									if (bombs[i].exploded != 0) {
										for (int j = 0; j < 9; j++) {
											if (bombs[i].cells[j][0] == x
													&& (bombs[i].cells[j][1] == y
															- 2)) {
												drawBomb(
														bombs[i].cells[j][0],
														bombs[i].cells[j][1],
														i);
											}
										}
									} else {
										if (bombs[i].originTileX == x
												&& (bombs[i].originTileY == y
														- 2)) {
											drawBomb(bombs[i].originTileX,
													bombs[i].originTileY, i);
										}
									}
								}
							}
						}
						// The player is drawn on the cell at cursorX/cursorY. In the normal state
						// nothing is drawn when eventId is 3 and levelId is 42, and playerIndex
						// chooses between the two drawing methods.
						if (cursorX == x
								&& (cursorY == y - 2)) {
							if (chargingSkill == 0) {								
								if (!(eventId == 3 && levelId == 42)) {
									if (playerIndex == 0) {
										drawPlayer();
									} else {
										drawPlayerSprite();
									}
								}
							} else {
								int frame = 0;

								// frame alternates 0/1 each tick and picks the sprite-sheet
								// column: 18 * frame, 27 * frame, and 104 + 13 * frame.
								if ((frameCounter % 2) == 0) {
									frame = 0;
								} else {
									frame = 1;
								}
								drawClippedImage(
										iconImages[10],
										playerX - cameraX2 + offsetX - 9,
										playerY - cameraY + offsetY - 28 -10,
										18,
										33,
										(18 * frame),
										0);
								drawClippedImage(
										iconImages[9],
										playerX - cameraX2 + offsetX - 13,
										playerY - cameraY + offsetY - 10 - 8,
										27,
										18,
										(27 * frame),
										0);
								drawClippedImage(
										iconImages[0],
										playerX - cameraX2 + offsetX - 6,
										playerY - cameraY + offsetY - 18
												- 8,
										13,
										12,
										(13 * frame) + 104,
										0);
								// полоска таймера
								int delta;
								// Below the player a black strip 2 * chargeFrames + 2 px wide is
								// drawn. The red fill grows 2 px per frame since chargeStartFrame, so
								// chargeFrames 10 with delta 4 gives 8 of 20 px. Once delta reaches
								// chargeFrames the full bar shows only on even frames.
								if((delta=frameCounter - chargeStartFrame)<0){
									delta = 10000+delta;
								}
								fillRectColor(playerX - cameraX2 + offsetX - chargeFrames - 1, playerY - cameraY + offsetY + 1, chargeFrames*2+2, 3, 0);
								if(delta>=chargeFrames){

									if((frameCounter%2)==0)                     
										fillRectColor(playerX - cameraX2 + offsetX - chargeFrames, playerY - cameraY + offsetY + 2, chargeFrames*2, 1, 0xFF0000);
								}else{
									fillRectColor(playerX - cameraX2 + offsetX - chargeFrames, playerY - cameraY + offsetY + 2, delta*2, 1, 0xFF0000);
								}

							}
						}
					}

					// This pass lies outside any try block, so mapData must contain every row and
					// column the loop reaches here.
					if ((y >= (cameraY / 16 + 4))
							&& (y >= 4)) {

							if (tileOffset == 128) {
								if (((mapData[(y - 4)][x]
										+ tileOffset >= 46) && (mapData[(y - 4)][x]
										+ tileOffset <= 99))
										|| (mapData[(y - 4)][x]
												+ tileOffset == 121)
										|| (mapData[(y - 4)][x]
												+ tileOffset == 122)) {

									drawTile(
											mapData[(y - 4)][x]
													+ tileOffset, x * 16
													- ((cameraX2 / 16) * 16)
													- (cameraX2 % 16), (y
													- 4 - (cameraY / 16))
													* 16 - (cameraY % 16), 1);

								}
							} else {
								if ((mapData[(y - 4)][x]
										+ tileOffset >= 14)
										&& (mapData[(y - 4)][x]
												+ tileOffset <= 21))
								{
									int extraH = frameImages[tileFrameSlots[mapData[(y - 4)][x]
											+ tileOffset]].getHeight() - 16;
									int extraW = frameImages[tileFrameSlots[mapData[(y - 4)][x]
											+ tileOffset]].getWidth() - 16;
									drawImage(
											frameImages[tileFrameSlots[mapData[(y - 4)][x]
													+ tileOffset]],
											x * 16
													- ((cameraX2 / 16) * 16)
													- extraW - (cameraX2 % 16) + offsetX,
											(y - 4 - (cameraY / 16))
													* 16 - extraH
													- (cameraY % 16) + offsetY);
								}
							}
					}
				}
			}
			// Enemies with layer 5 or more are drawn after the whole grid, on top of all scenery.
			if ((chapter == 1 || chapter == 3)) {
				for (int i = 0; i < enemyCount; i++) {
					if (((screenId == 3 && (enemyActors[i].mode == 5))
							|| (screenId != 3)) && enemyActors[i].active == 1
							&& enemyActors[i].kind >= 5) {
						drawActor(i);
					}
				}

				// barImages[0] is drawn above each active enemy whose alert is positive, except on
				// screenId 3.
				if (screenId != 3) {

					for (int i = 0; i < enemyCount; i++) {
						if (enemyActors[i].active == 1) {
							if(enemyActors[i].hitType>0){
							drawImage(barImages[0], enemyActors[i].pixelX - cameraX2
									+ offsetX - 12, enemyActors[i].pixelY - cameraY
									+ offsetY - 26);
							}
						}
					}
				}

				if (bullets != null) {
					drawEffects();
				}
				// The same marker appears above the player when playerHit is 1.
				if (playerHit == 1 && screenId != 3) {
					drawImage(barImages[0], playerX - cameraX2
							+ offsetX - 12, playerY - cameraY
							+ offsetY - 26);
				}
			}
		}
		if (actionRunning == 1) {
			// Any actionType not listed keeps sceneIndex 0, the same scene as actionType 1.
			switch (actionType) {
			case 1:
				sceneIndex = 0;
				break;
			case 4:
				sceneIndex = 1;
				break;
			case 3:
				sceneIndex = 2;
				break;
			case 7:
				sceneIndex = 3;
				break;
			case 15:
				sceneIndex = 4;
				break;
			case 16:
				sceneIndex = 5;
				break;
			case 17:
			case 18:
				sceneIndex = 6;
				break;
			case 19:
				sceneIndex = 7;
				break;
			}

			fillRectColor(0, 0, screenWidth, screenHeight, 0);
			drawEffects(sceneIndex);
		}
		if (actionRunning == 0) {
			// The HUD box shows an icon picked by bonusType (0, 1, or 2 for any other value) and
			// the numbers attackCharges and cellHeight. digits[i] is drawn 5 px further left for each
			// i, so index 0 is the rightmost digit.
			if (playerIndex == 1 && (chapter == 1 || chapter == 3)
					&& gameData.entries[1].equipGrid[0][0] != 0) {
				fillRectColor(0, 0, 43, 17, 0);
				drawRectColor(0, 0, 43, 17, 0xfff4b1);
				int iconIndex;
				if (bonusType == 0) {
					iconIndex = 0;
				} else if (bonusType == 1) {
					iconIndex = 1;
				} else {
					iconIndex = 2;
				}
				drawImage(iconImages[7 + iconIndex], 1, 2);
				int digitCount = splitDigits(digits, attackCharges);
				for (int i = 0; i < digitCount; i++) {
					drawClippedImage(barImages[2], (20 - i * 5), 3, 5, 7,
							digits[i] * 5, 0);
				}
				drawImage(iconImages[5], 25, 7);
				int heightDigitCount = splitDigits(digits, cellHeight);
				for (int i = 0; i < heightDigitCount; i++) {
					drawClippedImage(barImages[2], (36 - i * 5), 8, 5, 7,
							digits[i] * 5, 0);
				}
			}
			if (enemyHpBarShown == 1) {
				// The 20 px bar is scaled by hp / maxHp: hp 15 of 60 gives 5 px. maxHp must be
				// nonzero.
				int hpWidth = 20
						* enemyActors[activeEnemyIndex].hp
						/ enemyActors[activeEnemyIndex].maxHp;
				fillRectColor(screenWidth - 42, 5, 22, 4, 0);
				drawRectColor(screenWidth - 42, 5, 22, 4, 0xffffa6); 
				fillRectColor(screenWidth - 41, 6, hpWidth, 2, 0xff0000);
			}
			// Landmarks are painted after the HUD, so they overlap it.
			drawLandmarks();
		}
	}

	/**
	 * Labels fixed map points for the current subStage. Every entry whose tile falls inside the
	 * visible tile rectangle is drawn, and any exception skips the remaining landmarks.
	 */
	public final void drawLandmarks() {
		try {
			int left = cameraX2 / 16;
			int top = cameraY / 16;
			int right = left + ((screenWidth / 16) + 1);
			int bottom = top + (((screenHeight - 36) / 16) + 2);
			// каждая запись: x и y в тайлах, кадр подписи, флаг сдвига влево
			int[][] landmarks = null;
			switch (subStage) {
			case 1: {
				landmarks = new int[][] { { 7, 4, 0, 1 }, { 8, 24, 4, 1 },
						{ 17, 24, 3, 0 }, { 22, 4, 2, 1 } };
				break;
			}
			case 8: {
				int[][] tempArr = { { 13, 22, 0, 0 }, { 33, 26, 0, 0 },
						{ 16, 13, 0, 0 }, { 18, 30, 0, 0 }, { 30, 13, 0, 0 } };
				// For stages 8 and 11 every label frame is 0, so each is replaced by its row
				// index, giving frames 0..4.
				for (int i = 0; i < tempArr.length; i++) {
					if (tempArr[i][2] == 0) {
						tempArr[i][2] = i;
					}
				}
				landmarks = tempArr;
				break;
			}
			case 11: {
				int[][] tempArr = { { 5, 10, 0, 0 }, { 18, 26, 0, 0 },
						{ 7, 26, 0, 0 }, { 19, 6, 0, 0 }, { 14, 17, 0, 0 } };
				for (int i = 0; i < tempArr.length; i++) {
					if (tempArr[i][2] == 0) {
						tempArr[i][2] = i;
					}
				}
				landmarks = tempArr;
				break;
			}
			case 18: {
				landmarks = new int[][] { { 4, 16, 0, 0 }, { 29, 15, 1, 1 },
						{ 12, 4, 2, 1 }, { 20, 4, 3, 0 }, { 8, 30, 4, 1 } };
				break;
			}
			case 31: {
				landmarks = new int[][] { { 12, 8, 0, 1 }, { 21, 6, 1, 0 },
						{ 11, 17, 2, 0 }, { 23, 16, 3, 0 }, { 11, 26, 4, 1 } };
				break;
			}
			case 32: {
				landmarks = new int[][] { { 6, 30, 0, 0 }, { 15, 32, 1, 0 },
						{ 19, 20, 2, 0 }, { 29, 23, 3, 0 }, { 28, 2, 4, 0 } };
				break;
			}
			}
			
			if (landmarks != null) {

				for (int i = 0; i < landmarks.length; i++) {
					int margin = 3;
					if (landmarks[i][3] == 1) {
						margin = 2;
					}
					// The left test is widened by 3 tiles, or 2 for shifted entries, because the
					// label extends right of its tile. It stays visible while the tile itself has
					// scrolled off the left edge.
					if (left <= (landmarks[i][0] + margin) && right >= landmarks[i][0]
							&& top <= landmarks[i][1] && bottom >= landmarks[i][1]) {
						drawLandmark(landmarks[i]);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws playerHudImages[16] beside the landmark tile, then a 35x12 label cut from row landmark[2] *
	 * 12 of playerHudImages[17]. Both are moved 12 px left when the shift flag is 1.
	 */
	public final void drawLandmark(int[] landmark) {
		int adjust = 0;
		if (landmark[3] == 1) {
			adjust = 12;
		}
		drawImage(playerHudImages[16], ((landmark[0] - (cameraX2 / 16))
				* 16 - (cameraX2 % 16)) + 14 - adjust, (landmark[1]
				- (cameraY / 16)) * 16 - (cameraY % 16) + 5);
		drawClippedImage(playerHudImages[17],
				((landmark[0] - (cameraX2 / 16)) * 16 - (cameraX2 % 16))
						+ 17 - adjust, (landmark[1] - (cameraY / 16)) * 16
						- (cameraY % 16) + 2 + 5, 35, 12, 0, landmark[2] * 12);
	}

	public final void resetDialog() {
		pageIndex = 0;
		pageTotal = 6;
		// Loads string table 11 into dialogLines and restarts at page 0.
		dialogLines = loadStringTable(11);
	}

	/**
	 * Draws one object tile as one or two frame images, each anchored at its bottom-right to the
	 * 16x16 cell given by x and y. offsetX/offsetY are added here, so callers pass unshifted
	 * positions. Indices of 0 or below draw nothing.
	 */
	public final void drawTile(int index, int x, int y, int layer) {
		int extraParts = 0;
		int visible = 0;
		int[] parts = new int[2];
		if (index > 0) {
			parts[0] = index;
			// Only for levels 40 or lower, or level 94, are some indices replaced by other images
			// or split into two; otherwise the index is drawn as it is.
			if (levelId <= 40 || levelId == 94) {
				// некоторые тайлы рисуются из двух картинок
				switch (index) {
				case 72:
					parts[0] = 137;
					parts[1] = 49;
					extraParts = 1;
					break;
				case 73:
					parts[0] = 137;
					parts[1] = 53;
					extraParts = 1;
					break;
				case 75:
					parts[0] = 111;
					parts[1] = 49;
					extraParts = 1;
					break;
				case 76:
					parts[0] = 112;
					parts[1] = 53;
					extraParts = 1;
					break;
				case 77:
					parts[0] = 88;
					parts[1] = 49;
					extraParts = 1;
					break;
				case 78:
					parts[0] = 88;
					parts[1] = 53;
					extraParts = 1;
					break;
				case 80:
					parts[0] = 88;
					parts[1] = 49;
					extraParts = 1;
					break;
				case 81:
					parts[0] = 88;
					parts[1] = 53;
					extraParts = 1;
					break;
				case 228:
					parts[0] = 115;
					break;
				case 229:
					parts[0] = 116;
					break;
				case 230:
				case 231:
				case 232:
				case 233:
				case 234:
					parts[0] = 235;
					parts[1] = index;
					extraParts = 1;
					break;
				}

			}

			// parts[0] is drawn first and parts[1] on top of it when extraParts is 1.
			for (int i = 0; i < extraParts + 1; i++) {
				int width = frameImages[tileFrameSlots[parts[i]]].getWidth();
				int height = frameImages[tileFrameSlots[parts[i]]]
						.getHeight();
				int drawX = x - (width - 16);
				int drawY = y - (height - 16);
				
				if (levelId <= 40 || levelId == 94) {

					// In those levels some images get a fixed extra shift upward, and some also to
					// the left.
					switch (parts[i]) {
					case 113:
					case 114:
					case 137:
					case 199:
					case 228:
					case 229:
					case 243:
					case 244:
						drawY -= 7;
						break;
					case 230:
					case 231:
					case 232:
					case 233:
					case 234:
						drawY -= 6;
						drawX -= 2;
						break;
					}

				}

				// Layer 0 hides parts in 46..99. Index 72 in layer 0 therefore draws part 137 but
				// not part 49; with layer 1 every part is drawn.
				if (layer == 0) {
					if (parts[i] >= 46 && parts[i] <= 99) {
						visible = 0;
					} else {
						visible = 1;
					}
				} else if (layer == 1) {
					if (parts[i] < 46 && parts[i] > 99) {
						visible = 0;
					} else {
						visible = 1;
					}
				}
				if (visible == 1) {
					drawImage(frameImages[tileFrameSlots[parts[i]]], drawX
							+ offsetX, drawY + offsetY);
				}
			}
		}
	}

    /*
     * Spawns traps into a pool of five slots and draws those traps and moving entities at positions
     * relative to the camera. spawnDrop takes the first trap whose active is 0 and gives it the
     * tile of an actor in enemyActors and a type from one of three tables, counting every spawn in costs
     * by category. drawTrap draws one trap's HUD image on its tile. drawEntities is called for
     * one grid cell (row, layer) at a time and draws only the entities inside that cell, choosing
     * sheets and frames by kind and spriteType, then may add an objective marker. Camera fields,
     * offsetX/offsetY, levelId, eventId and frameCounter are state that these methods share.
     */



    // Places a trap on the source actor's tile; a type of 0 picks a random category and type
    public final void spawnDrop(int sourceActorId, int specificType)
    {
        int chosenType = 0;
        boolean inactiveFound = false;
        boolean spawnProjectile = false;
        int projectileCategory = 0;
        int freeSlot = 0;
        // Indexed by nextInt() % 27, so repeated values are picked more often: 5 appears five
        // times, giving it a 5/27 chance.
        int[] tacticalPattern = { //Category 0
                5, 6, 20, 9, 5,
                10, 5, 20, 5, 5,
                73, 74, 75, 13, 20,
                23, 6, 24, 9, 9,
                73, 74, 75, 6, 35,
                43, 44
        };
        // 25 entries indexed by nextInt() % 25; 17 and 18 each appear three times, so each has a
        // 3/25 chance.
        int[] actorPattern = { //Category 1
                7, 8, 11, 17, 18,
                12, 13, 16, 17, 18,
                21, 25, 26, 27, 36,
                17, 18, 37, 38, 45,
                46, 52, 53, 60, 61
        };
        // All 25 values are distinct; 76 is lowered to 75 further down while eventId is below 20.
        int[] geometricPattern = { //Category 2
                14, 19, 22, 28, 29,
                30, 31, 39, 40, 41,
                42, 47, 48, 49, 50,
                51, 55, 56, 57, 58,
                62, 63, 64, 65, 76
        };
        if(specificType == 0)
        {
            random.setSeed(getTime());
            // nextInt() can be negative, so the remainder can be too (-7 % 3 is -1); Math.abs maps
            // it into 0..2.
            projectileCategory = Math.abs(random.nextInt() % 3);
            // Level 10 always uses category 0, and the type is then fixed to 72 below.
            if(levelId == 10)
                projectileCategory = 0;
            if(projectileCategory == 0) //Category 0
            {
                // costs caps each category: 0 spawns while its count is under 5 with chance 1/2, 1
                // under 2 with 1/10, 2 under 1 with 1/20. With no cap reached, one call spawns
                // with chance 1/3·(1/2 + 1/10 + 1/20) ≈ 0.217.
                if(spawnCounts[0] < 5)
                {
                    if(Math.abs(random.nextInt() % 2) == 0) //50%
                        spawnProjectile = true;
                }
            }
            else if(projectileCategory == 1) //Category 1
            {
                if(spawnCounts[1] < 2)
                {
                    if(Math.abs(random.nextInt() % 10) == 9) //10%
                        spawnProjectile = true;
                }
            }
            else if(projectileCategory == 2) //Category 2
            {
                if(spawnCounts[2] < 1)
                {
                    if(Math.abs(random.nextInt() % 20) == 19) //5%
                        spawnProjectile = true;
                }
            }
            if(spawnProjectile == true)
            {
                // Scans slots 0..4 in order; freeSlot ends as the first free index, or at 5 with
                // inactiveFound false when every slot is busy, in which case nothing spawns on
                // this path.
                while(inactiveFound == false)
                {
                    if (freeSlot < 5)
                    {
                        if (traps[freeSlot].active == 0)
                            inactiveFound = true;
                        else
                            freeSlot++;
                    }
                    else break;
                }
                if(inactiveFound == true)
                {
                    // The trap copies the source actor's tile, so sourceActorId must be a valid
                    // index into enemyActors.
                    traps[freeSlot].tileX = enemyActors[sourceActorId].tileX;
                    traps[freeSlot].tileY = enemyActors[sourceActorId].tileY;
                    if(projectileCategory == 0) //Category 0
                    {
                        if (levelId == 10)
                            traps[freeSlot].type = 72;
                        else {
                            chosenType = Math.abs(random.nextInt() % 27);
                            traps[freeSlot].type = tacticalPattern[chosenType];
                        }
                    }
                    else if(projectileCategory == 1) //Category 1
                    {
                        chosenType = Math.abs(random.nextInt() % 25);
                        traps[freeSlot].type = actorPattern[chosenType];
                    }
                    else if(projectileCategory == 2) //Category 2
                    {
                        chosenType = Math.abs(random.nextInt() % 25);
                        traps[freeSlot].type = geometricPattern[chosenType];
                        if(eventId < 20 && traps[freeSlot].type == 76)
                            traps[freeSlot].type--;
                    }
                    if(inactiveFound == true)
                    {
                        spawnCounts[projectileCategory]++;
                        traps[freeSlot].active = 1;
                        // Only traps spawned on this random path have spawnedRandomly set; the
                        // given-type path leaves that field as it was.
                        traps[freeSlot].spawnedRandomly = 1;
                    }
                }
            }
        }
        else { //Spawn the given type, reusing the last slot when all are taken
            // Same first-free scan over five slots; when all are active, slot 4 is overwritten
            // below instead of the call giving up.
            while(inactiveFound == false)
            {
                if (freeSlot < 5)
                {
                    if (traps[freeSlot].active == 0)
                        inactiveFound = true;
                    else
                        freeSlot++;
                }
                else break;
            }
            if(inactiveFound == true)
            {
                traps[freeSlot].tileX = enemyActors[sourceActorId].tileX;
                traps[freeSlot].tileY = enemyActors[sourceActorId].tileY;
                    // The given type is stored as passed and is not checked against the three
                    // tables.
                    traps[freeSlot].type = specificType;
                // Every given-type spawn is counted under category 0, whatever the type.
                spawnCounts[0]++;
                traps[freeSlot].active = 1;
            }
            else {
                traps[4].tileX = enemyActors[sourceActorId].tileX;
                traps[4].tileY = enemyActors[sourceActorId].tileY;
                    traps[4].type = specificType;
                spawnCounts[0]++;
                traps[4].active = 1;
            }
        }
    }

    public final void drawTrap(int index)
    {
        // spriteX is the tile's horizontal centre and spriteY its bottom edge, both in screen
        // space.
        int spriteX = traps[index].tileX * 16 - cameraX2 + 8;
        int spriteY = (traps[index].tileY + 1) * 16 - cameraY;
        // Subtracting 8 and 16 brings the point back to the tile's top-left corner: with tileX 3
        // and cameraX2 20, spriteX is 36 and the image lands at x 28 plus offsetX.
        drawImage(playerHudImages[8], spriteX - 8 + offsetX, spriteY - 16 + offsetY);
    }


    /**
     * Swaps 0 with 1 and 2 with 3 (flipDirection(2) returns 3); any other value is returned
     * unchanged.
     */
    public final int flipDirection(int direction) {
        switch (direction)
        {
            case 0:
                direction = 1;
                break;
            case 1:
                direction = 0;
                break;
            case 2:
                direction = 3;
                break;
            case 3:
                direction = 2;
                break;
            default:
                break;
        }
        return direction;
    }
    public final void drawEntities(MovingSprite[] entities, int row, int layer, int entityCount, int reserved)
    {
        int sheetIndex = 0;
        int slotIndex = 0;
        int entityHeight = 0;
        int entityWidth = 0;
        for(int i = 0; i < entityCount; i++)
        {
            // Integer division picks the entities in this cell; y is shifted by 4 first, so an
            // entity at y 36 belongs to row 2 ((36-4)/16).
            if((entities[i].pixelX / 16) == layer && ((entities[i].pixelY - 4) / 16) == row)
            {
                int frameDirection = entities[i].direction;
                int spriteX = entities[i].pixelX - cameraX2 + offsetX;
                int spriteY = entities[i].pixelY - cameraY + offsetY;
                slotIndex = 0;
                entityHeight = 0;
                entityWidth = 0;
                int nudgeY = 0;
                int nudgeX = 0;
                boolean drawExtras = false;
                // The direction field is a 1-based entity index, so 0 matches no entity; on screen
                // 4 that entity faces the reverse of facing, or of forcedFacing when it is not -1.
                if(talkTarget - 1 == i && screenId == 4) {
                    int facingDirection = facing;
                    if (forcedFacing != -1)
                        facingDirection = forcedFacing;
                    frameDirection = flipDirection(facingDirection);
                }
                sheetIndex = 0;
                // Keeps the facing before the spriteType switch may zero frameDirection, so button
                // overlays still follow the real facing; kind 1 shifts it by 3 to a later set of
                // button images.
                int baseDirection = frameDirection;
                // Kinds 2 and up are drawn 13 px left of and 30 px above the entity position.
                if(entities[i].imageIndex >= 2)
                {
                    entityWidth = 13;
                    entityHeight = 30;
                }
                if (entities[i].imageIndex < 2)
                {
                    // Kinds 0 and 1 look up their sheet through imageIndexes by spriteType and
                    // their overlay image through charSlotIndex by charSlot.
                    sheetIndex = configSlotIndex[entities[i].sheetType];
                    slotIndex = charSlotIndex[entities[i].overlaySlot];
                    if(entities[i].imageIndex == 1)
                        baseDirection += 3;
                    // Types 24 and 26 switch between two neighbouring sheets on alternate frames.
                    if(entities[i].sheetType == 24 || entities[i].sheetType == 26)
                        sheetIndex += frameCounter % 2;
                    int spriteWidth = entitySheets[sheetIndex].getWidth();
                    int spriteHeight = entitySheets[sheetIndex].getHeight();
                    // The listed types use a single frame with facing 0, and only type 16 keeps
                    // the overlays. Type 24 moves up by nudgeY and left by nudgeX, 15 px on an
                    // even sheet index or 21 on an odd one.
                    switch(entities[i].sheetType)
                    {
                        case 6:
                        case 7:
                        case 11:
                        case 12:
                        case 16:
                        case 25:
                        case 26:
                        case 27:
                            drawExtras = false;
                            frameDirection = 0;
                            if(entities[i].sheetType == 16)
                                drawExtras = true;
                            break;
                        case 24:
                            nudgeY = 6;
                            if(sheetIndex % 2 == 0)
                                nudgeX = -15;
                            else nudgeX = -21;
                            break;
                        default:
                            // Sheet holds four frames side by side
                            spriteWidth = spriteWidth / 4;
                            drawExtras = true;
                            break;
                    }
                    // 20 | 4 is still 20, which is TOP | LEFT in MIDP Graphics.
                    if(entities[i].sheetType == 24)
                        drawImage(entitySheets[sheetIndex], spriteX - (spriteWidth / 2) - nudgeX, spriteY - spriteHeight - nudgeY, 20 | 4);
                    else {
                        // A zero flag draws frame frameDirection from entitySheets. Otherwise the board
                        // frame is frameDirection*2 + flag - 1 (frameDirection 1 with flag 2 gives frame
                        // 3), taken from a boardImages sheet chosen through counts, without the
                        // type-24 nudges.
                        if (GameTables.flags[entities[i].stepCount] == 0)
                            drawClippedImage(entitySheets[sheetIndex], spriteX - (spriteWidth / 2) - nudgeX, spriteY - spriteHeight - nudgeY, spriteWidth, spriteHeight, spriteWidth * frameDirection, 0);
                        else
                        {
                            int boardFrame = (frameDirection * 2) + GameTables.flags[entities[i].stepCount] - 1;
                            sheetIndex = boardSlotIndex[entities[i].sheetType];
                            drawClippedImage(boardImages[sheetIndex], spriteX - (spriteWidth / 2), spriteY - spriteHeight, spriteWidth, spriteHeight, spriteWidth * boardFrame, 0);
                        }
                    }
                    if(drawExtras == true)
                    {
                        // Type 14 facing 0 draws the whole first button image. Otherwise an 11x15
                        // frame chosen by buttonFrame is drawn only when not facing 0, or always
                        // for type 16.
                        if(entities[i].sheetType == 14 && frameDirection == 0)
                            graphics.drawImage(buttonImages[0], spriteX - 5, (spriteY + nudgeY) - spriteHeight - 10, 20);
                        else {
                            if(frameDirection != 0 || entities[i].sheetType == 16)
                                drawClippedImage(buttonImages[baseDirection], spriteX - 5, (spriteY + nudgeY) - spriteHeight - 10, 11, 15, 11 * entities[i].buttonFrameIndex, 0);
                        }
                        if(entities[i].sheetType != 14)
                        {
                            // Char slots 15 and 16 have their overlay drawn 5 px lower by
                            // shrinking the height used for placement.
                            if(entities[i].overlaySlot >= 15 && entities[i].overlaySlot <= 16)
                                spriteHeight -= 5;
                            // Overlay frames are 17 px wide and chosen by frameDirection.
                            drawClippedImage(overlayImages[slotIndex], spriteX - 8, (spriteY - spriteHeight) - 15, 17, overlayImages[slotIndex].getHeight(), 17 * frameDirection, 0);
                        }
                    }
                }
                if(entities[i].imageIndex == 2)
                {
                    // The effect sheet index is the entity's flag value, with 27x34 frames; event
                    // 26 instead draws two fixed pieces of effect images 1 and 0.
                    if(eventId != 26)
                        drawClippedImage(effectImages[GameTables.flags[entities[i].stepCount]], spriteX - entityWidth, spriteY - entityHeight, 27, 34, frameDirection * 27, 0);
                    else {
                        drawClippedImage(effectImages[1], spriteX - 13, spriteY - 18, 27, 18, 0, 0);
                        drawClippedImage(effectImages[0], spriteX - 6, spriteY - 18 - 8, 13, 12, 13, 0);
                    }
                }
                else if(entities[i].imageIndex == 3)
                {
                    // Kind 3 always uses the last effect image: whole during event 30, otherwise
                    // an 18 px frame where an even flagIndex selects frame 1 and an odd one frame
                    // 0.
                    if(eventId == 30)
                        drawImage(effectImages[effectImages.length - 1], spriteX - entityWidth + 2, spriteY - entityHeight);
                    else drawClippedImage(effectImages[effectImages.length - 1], spriteX - entityWidth + 2, spriteY - entityHeight, 18, 33, (((entities[i].stepCount + 1) % 2) * 18), 0);
                }
                else if(entities[i].imageIndex == 6)
                {
                    // Snaps to the tile grid: with cameraX2 37 and tileX 5, (5-2)*16 - 5 gives 43,
                    // the same as 80 - 37.
                    drawImage(frameImages[this.tileFrameSlots[137]], (entities[i].tileX - (cameraX2 / 16)) * 16 - (cameraX2 % 16) + offsetX, (entities[i].tileY - (cameraY / 16)) * 16 - (cameraY % 16) + offsetY - 10);
                }
            }
        }
        // Drawn once per call after the loop, outside screen 3, above entities[0] or entities[11],
        // so for level 3 the array must hold at least 12 entities.
        if(screenId != 3)
        {
            boolean showObjective = false;
            int objectivePosition = 0;
            switch (levelId) {
                case 3:
                    if ((dialogFlag != 7) && (eventId == 1))
                    {
                        showObjective = true;
                        objectivePosition = 11;
                    }
                    break;
                case 18:
                    if (eventId == 26)
                    {
                        showObjective = true;
                        objectivePosition = 0;
                    }
                    break;
                case 31:
                    if ((eventId == 16) || (eventId == 18))
                    {
                        showObjective = true;
                        objectivePosition = 0;
                    }
                    break;
            }
            if(showObjective == true)
                drawImage(playerHudImages[9], entities[objectivePosition].pixelX - cameraX2 + offsetX - 4, entities[objectivePosition].pixelY - cameraY + offsetY - 47);
        }
    }

    /*
     * Draws one frame of the in-game menu overlay onto the shared static Graphics, choosing a pane
     * from screenId. Each call clears the screen, builds a frame from buttonImages sized to the font,
     * and then draws the pane for screenId 6 to 13 or 49 from the hero data in profile and from cursor
     * fields such as menuIndex, subIndex, menuCursor, phase and bagCursor. Numbers are drawn as
     * glyphs cut from hudImages strips after splitDigits fills a digit buffer and returns a count. The
     * stat rows call loadItem first and then read indexBufer. The method ends by advancing aniFrame,
     * which drives timed effects on later frames.
     *
     * A MIDP Canvas that also runs as a Runnable; in drawScreen its fields serve as cursor and pane
     * state, and the images are indexed by fixed slot numbers.
     */
   public boolean isRunning;
   public FrameData profile;
   public byte[] dataBytes;
    /**
     * Maps each bag grid cell to a column of gameData.bagItems, or holds 99 when the cell is
     * empty.
     *
     * On the bag screen each cell holds an inventory slot index, with 99 meaning an empty cell;
     * buildInventoryList instead fills it with item ids for the quick-slot screen.
     *
     * Holds 76 entries: the history indices of non-empty items come first, then 99 marks every
     * unused entry (see computeVisibleSlots).
     *
    * Holds indexes into profile.allItems for the bag on screen 8, where 99 marks an empty cell,
    * and holds icon ids for the skill list on screen 11.
    */
   public int[] bagSlots;

   public final void drawScreen() {
      String[] menuItems = new String[]{"1.\u72b6\u6001\u4fe1\u606f", "2.\u6240\u6301\u7269\u54c1", "3.\u7279\u6b8a\u6280\u80fd",
            "4.\u5bdf\u770b\u4efb\u52a1", "5.\u5feb\u6377\u952e", "6.\u6e38\u620f\u9009\u9879",
            "7.\u67e5\u770b\u5730\u56fe"};
      String[] statNames = new String[]{"\u529b\u91cf", "\u654f\u6377", "\u751f\u547d", "\u667a\u529b"};
      String[] systemItems = new String[]{"1.\u4fdd\u5b58", "2.\u8bfb\u53d6\u6e38\u620f", "3.\u6309\u952e\u8bf4\u660e",
            "4.\u6e38\u620f\u8bbe\u7f6e", "5.\u4e3b\u83dc\u5355", "6.\u9000\u51fa\u6e38\u620f"};
      String[] settingNames = new String[]{"\u901f\u5ea6", "\u58f0\u97f3", "\u79fb\u52a8"};
      // Second buffer for the right-hand number of a "current / maximum" pair, so both numbers can
      // be held while one row is drawn.
      int[] secondDigits = new int[9];
      int[] digitCounts = new int[4];
      // Colour 0 is black. Filling the whole screen first removes the previous pane before
      // anything else is drawn.
      fillRectColor(0, 0, screenWidth, screenHeight, 0);
      // Half-width of the frame is at least 64 and widens to fit nine characters plus 16 pixels.
      // For example, charWidth 12 gives (108+16)/2 = 62, so 64 stays; charWidth 14 gives 71.
      int halfWidth = 64;
      int halfHeight = 79;
      if (64 < (9 * this.charWidth + 16) / 2) {
         halfWidth = (9 * this.charWidth + 16) / 2;
      }

      // Half-height is at least 79 and grows to five font lines. fontHeight 16 gives 80, which
      // replaces 79.
      if (79 < 5 * this.fontHeight) {
         halfHeight = 5 * this.fontHeight;
      }

      // frame corners and sides
      this.drawImage(this.panelImages[0], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight - 6);
      // The top-right corner piece starts at +halfWidth, while the left one starts 6 pixels
      // further left, so both pieces fit outside the border rectangle drawn later.
      this.drawImage(this.panelImages[0], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight - 6);
      // Counts the 17-pixel side tiles needed to cover 2*halfHeight. With 79: 158/17 = 9, plus 1
      // gives 10 tiles (170 pixels), which runs past the gap.
      int sideTiles = 2 * halfHeight / 17 + 1;
      // The clip stops the extra side tile from overlapping the bottom corners; it is reset to the
      // full screen straight after the loop, and the later drawing depends on that.
      graphics.setClip(0, (screenHeight >> 1) - halfHeight, screenWidth, 2 * halfHeight - 5);

      for(int row = 0; row < sideTiles; ++row) {
         this.drawImage(this.panelImages[1], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight + row * 17);
         this.drawImage(this.panelImages[1], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight + row * 17);
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.drawImage(this.panelImages[2], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) + halfHeight - 5);
      this.drawImage(this.panelImages[2], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) + halfHeight - 5);
      // The inner border, in 0x671710 as an RGB int, spans the frame width and stops 5 pixels
      // above the bottom corner pieces.
      this.drawRectColor((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight, 2 * halfWidth - 1, 2 * halfHeight - 5, 6756112);
      // Screen 6 lists all seven menuItems, with the row at menuIndex drawn in white (16777215)
      // and the others in gray (7829367).
      if (this.screenId == 6) {
         for(int row = 0; row < 7; ++row) {
            if (row != this.menuIndex) {
               // Rows are centred on the screen. With fontHeight 16 the block starts 7*16/2 = 56
               // pixels above the middle, one line per row. Anchor 17 is HCENTER|TOP.
               this.drawString(menuItems[row], screenWidth >> 1, (screenHeight >> 1) - menuItems.length * this.fontHeight / 2 + row * this.fontHeight, 17, 7829367);
            } else {
               this.drawString(menuItems[row], screenWidth >> 1, (screenHeight >> 1) - menuItems.length * this.fontHeight / 2 + row * this.fontHeight, 17, 16777215);
            }
         }

         // The markers sit 2 pixels outside the chosen item's text width: ">>" is anchored
         // TOP|RIGHT (24) on the left edge and "<<" TOP|LEFT (20) on the right. drawText takes no
         // colour, so "<<" uses the colour the Graphics already holds.
         this.drawString(">>", (screenWidth >> 1) - this.font.stringWidth(menuItems[this.menuIndex]) / 2 - 2, (screenHeight >> 1) - menuItems.length * this.fontHeight / 2 + this.menuIndex * this.fontHeight, 24, 16777215);
         this.drawText("<<", (screenWidth >> 1) + this.font.stringWidth(menuItems[this.menuIndex]) / 2 + 2, (screenHeight >> 1) - menuItems.length * this.fontHeight / 2 + this.menuIndex * this.fontHeight, 20);
      } else if (this.screenId != 49 && this.screenId != 12) {
         // Every other pane except 12 and 49 shows the chosen menu item as a title above the
         // frame.
         this.drawString(menuItems[this.menuIndex], screenWidth >> 1, (screenHeight >> 1) - 55 - this.fontHeight, 17, 16777215);
      }

      // Screen 7 shows stats for playerIndex: a name, stat names with values, and bars of paired
      // numbers.
      if (this.screenId == 7) {
         // status screen of the selected hero
         if (this.playerIndex == 0) {
            this.drawString("\u660e\u82b1", (screenWidth >> 1) - 30, (screenHeight >> 1) - 40, 17, 16777215);
         } else {
            this.drawString("\u7533\u7acb", (screenWidth >> 1) - 30, (screenHeight >> 1) - 40, 17, 16777215);
         }

         // The "<" and ">" arrows are drawn only when level is 10–23, 27–31 or above 34.
         if (this.eventId > 9 && this.eventId < 24 || this.eventId > 26 && this.eventId < 32 || this.eventId > 34) {
            this.drawString("<", (screenWidth >> 1) - 50, (screenHeight >> 1) - 40, 20, 16777215);
            this.drawString(">", (screenWidth >> 1) - 10, (screenHeight >> 1) - 40, 20, 16777215);
         }

         int statCount;
         // The hero at index 0 has four rows and the other hero has three.
         if (this.playerIndex == 0) {
            statCount = 4;
         } else {
            statCount = 3;
         }

         // The 39-pixel column is split evenly between rows: 39/4 = 9 or 39/3 = 13. rowTop adds
         // half a step, 4 or 6, so the rows sit centred in their slots.
         int rowStep = 39 / statCount;
         int rowTop = (screenHeight >> 1) - 50 + rowStep / 2;
         // Half the width of the first stat name followed by the digits 1234, plus 29 pixels.
         // Names are left-aligned at minus this offset and values right-aligned near plus it.
         int columnOffset = (this.font.stringWidth(statNames[0] + 1234) + 9 + 20) / 2;

         for(int stat = 0; stat < statCount; ++stat) {
            this.drawString(statNames[stat], (screenWidth >> 1) - columnOffset, (screenHeight >> 1) + 2 + stat * this.fontHeight, 20, 16777215);
            this.drawString("" + this.gameData.entries[this.playerIndex].baseStats[stat], (screenWidth >> 1) + columnOffset - 19, (screenHeight >> 1) + 2 + stat * this.fontHeight, 24, 16777215);
            this.drawRectColor((screenWidth >> 1) + columnOffset - 9, (screenHeight >> 1) + 2 + stat * this.fontHeight + this.fontHeight / 2 - 4, 9, 8, 16777215);
            this.fillRectColor((screenWidth >> 1) + columnOffset - 7, (screenHeight >> 1) + 4 + this.subIndex * this.fontHeight + this.fontHeight / 2 - 4, 6, 5, 16177829);

            // The buffer is cleared on each row so digits from a longer earlier number cannot
            // remain in entries that the next split does not reach.
            for(int k = 0; k < this.digits.length; ++k) {
               this.digits[k] = 0;
            }

            digitCounts[stat] = splitDigits(this.digits, this.gameData.entries[this.playerIndex].baseStats[stat]);
            int statIndex;
            // For hero 1, rows 1 and 2 become cases 2 and 3, so that hero never gets the case 1
            // (mp) row. For example, stat 1 becomes statIndex 2.
            if (stat > 0 && this.playerIndex == 1) {
               statIndex = stat + 1;
            } else {
               statIndex = stat;
            }

            switch(statIndex) {
            case 0:
               digitCounts[0] = splitDigits(this.digits, this.gameData.entries[this.playerIndex].hitPoints);
               digitCounts[1] = splitDigits(secondDigits, this.gameData.entries[this.playerIndex].maxHitPoints);
               break;
            case 1:
               digitCounts[0] = splitDigits(this.digits, this.gameData.entries[this.playerIndex].manaPoints);
               digitCounts[1] = splitDigits(secondDigits, this.gameData.entries[this.playerIndex].maxManaPoints);
               break;
            case 2:
               // loadItem is called with the equipment slot's two values. The next lines read
               // indexBufer[1] and indexBufer[0], so they depend on this call having filled
               // indexBufer for this item.
               this.loadItem(this.gameData.entries[this.playerIndex].equipGrid[0][0], this.gameData.entries[this.playerIndex].equipGrid[0][1]);
               digitCounts[0] = splitDigits(this.digits, this.gameData.entries[this.playerIndex].baseStats[4] + this.bonusTable[1]);
               digitCounts[1] = splitDigits(secondDigits, this.gameData.entries[this.playerIndex].baseStats[4] + this.bonusTable[0]);
               break;
            case 3:
               this.loadItem(this.gameData.entries[this.playerIndex].equipGrid[1][0], this.gameData.entries[this.playerIndex].equipGrid[1][1]);
               digitCounts[0] = splitDigits(this.digits, this.gameData.entries[this.playerIndex].baseStats[5] + this.bonusTable[0]);
               break;
            default:
               break;
            }

            // The label is cut from an 11-pixel-wide strip at x = (statIndex+2)*11; statIndex 0
            // uses x 22 and statIndex 3 uses x 55.
            this.drawClippedImage(this.playerHudImages[10], (screenWidth >> 1) + 2, rowTop - 2 + stat * rowStep, 11, 5, (statIndex + 2) * 11, 0);

            for(int digit = 0; digit < digitCounts[0]; ++digit) {
               // Digits are read from the last filled entry down to entry 0, left to right, 4
               // pixels apart, each cut from a strip of 3-pixel glyphs at value*3. With a count of
               // 2, entry 1 lands at +20 and entry 0 at +24.
               this.drawClippedImage(this.playerHudImages[14], (screenWidth >> 1) + 20 + digit * 4, rowTop - 2 + stat * rowStep, 3, 5, this.digits[digitCounts[0] - 1 - digit] * 3, 0);
            }

            // statIndex 3 shows one number only; the others add a separator and a second number.
            if (statIndex != 3) {
               // The separator follows the first number. With a first count of 2 it sits at +28,
               // and the second number starts at (2+1)*4 = +32.
               this.drawClippedImage(this.playerHudImages[13], (screenWidth >> 1) + 20 + digitCounts[0] * 4, rowTop - 2 + stat * rowStep, 5, 5, 0, 0);

               for(int digit = 0; digit < digitCounts[1]; ++digit) {
                  this.drawClippedImage(this.playerHudImages[14], (screenWidth >> 1) + 20 + (digitCounts[0] + 1) * 4 + digit * 4, rowTop - 2 + stat * rowStep, 3, 5, secondDigits[digitCounts[1] - 1 - digit] * 3, 0);
               }
            }
         }

         // The hudImages[15] piece is drawn with a 100×100 source area, so the cut is not limited
         // to a small icon.
         this.drawClippedImage(this.playerHudImages[15], (screenWidth >> 1) + 2, (screenHeight >> 1) - 12, 100, 100, 0, 0);
         digitCounts[0] = splitDigits(this.digits, this.gameData.entries[this.playerIndex].charLevel);

         for(int digit = 0; digit < digitCounts[0]; ++digit) {
            // A black 3×5 block is filled under each level digit so the glyph is drawn on a plain
            // background.
            this.fillRectColor((screenWidth >> 1) + 33 + digit * 4, (screenHeight >> 1) - 12, 3, 5, 0);
            this.drawClippedImage(this.playerHudImages[6], (screenWidth >> 1) + 33 + digit * 4, (screenHeight >> 1) - 12, 3, 5, this.digits[digitCounts[0] - digit - 1] * 3, 0);
         }
      } else if (this.screenId == 8) {
         // equipment slots, stats and bag
         this.fillRectColor((screenWidth >> 1) - 58, (screenHeight >> 1) - 17 + 5, 113, 1, 7566708);

         // Four equipment slots form a 2×2 grid: slots 0 and 1 on the top row and slots 2 and 3
         // below. Slot 2 maps to column 0, row 1.
         for(int slot = 0; slot < 4; ++slot) {
            int column;
            int row;
            if (slot < 2) {
               column = slot;
               row = 0;
            } else {
               column = slot - 2;
               row = 1;
            }

            this.drawRectColor((screenWidth >> 1) - 47 + column * 19, (screenHeight >> 1) - 56 + 5 + row * 19, 17, 17, 7566707);
            // Here subIndex picks the hero in profile.heroes, unlike on screen 7. An item id of 0
            // means the slot is empty and no icon is drawn.
            if (this.gameData.entries[this.subIndex].equipGrid[slot][0] != 0) {
               this.drawImage(this.tileImages[this.iconIndex[this.gameData.entries[this.subIndex].equipGrid[slot][0]]], (screenWidth >> 1) - 45 + column * 18 + 2, (screenHeight >> 1) - 54 + 5 + row * 18 + 2);
            }

            // phase 0 puts the cursor on the equipment grid, where menuCursor picks the slot.
            // phase 1 moves it to the bag, where bagCursor picks the cell.
            if (slot == this.menuCursor && this.confirmStep == 0) {
               this.drawRectColor((screenWidth >> 1) - 47 + column * 19, (screenHeight >> 1) - 56 + 5 + row * 19, 17, 17, 15650386);
            }
         }

         for(int stat = 0; stat < 4; ++stat) {
            switch(stat) {
            case 0:
               digitCounts[0] = splitDigits(this.digits, this.gameData.entries[this.subIndex].hitPoints);
               digitCounts[1] = splitDigits(secondDigits, this.gameData.entries[this.subIndex].maxHitPoints);
               break;
            case 1:
               digitCounts[0] = splitDigits(this.digits, this.gameData.entries[this.subIndex].manaPoints);
               digitCounts[1] = splitDigits(secondDigits, this.gameData.entries[this.subIndex].maxManaPoints);
               break;
            case 2:
               this.loadItem(this.gameData.entries[this.subIndex].equipGrid[0][0], this.gameData.entries[this.subIndex].equipGrid[0][1]);
               digitCounts[0] = splitDigits(this.digits, this.gameData.entries[this.subIndex].baseStats[4] + this.bonusTable[1]);
               digitCounts[1] = splitDigits(secondDigits, this.gameData.entries[this.subIndex].baseStats[4] + this.bonusTable[0]);
               break;
            case 3:
               this.loadItem(this.gameData.entries[this.subIndex].equipGrid[1][0], this.gameData.entries[this.subIndex].equipGrid[1][1]);
               digitCounts[0] = splitDigits(this.digits, this.gameData.entries[this.subIndex].baseStats[5] + this.bonusTable[0]);
               break;
            default:
               break;
            }

            this.drawClippedImage(this.playerHudImages[10], (screenWidth >> 1) + 3, (screenHeight >> 1) - 51 + 5 + stat * 8, 11, 5, (stat + 2) * 11, 0);
            // Numbers for hero 1's second row (mp) are skipped, though its label is still drawn.
            if (this.subIndex != 1 || stat != 1) {
               for(int digit = 0; digit < digitCounts[0]; ++digit) {
                  this.drawClippedImage(this.playerHudImages[14], (screenWidth >> 1) + 20 + digit * 4, (screenHeight >> 1) - 51 + 5 + stat * 8, 3, 5, this.digits[digitCounts[0] - 1 - digit] * 3, 0);
               }

               if (stat != 3) {
                  this.drawClippedImage(this.playerHudImages[13], (screenWidth >> 1) + 20 + digitCounts[0] * 4, (screenHeight >> 1) - 51 + 5 + stat * 8, 5, 5, 0, 0);

                  for(int digit = 0; digit < digitCounts[1]; ++digit) {
                     this.drawClippedImage(this.playerHudImages[14], (screenWidth >> 1) + 20 + (digitCounts[0] + 1) * 4 + digit * 4, (screenHeight >> 1) - 51 + 5 + stat * 8, 3, 5, secondDigits[digitCounts[1] - 1 - digit] * 3, 0);
                  }
               }
            }
         }

         // number2 is the count of visible bag cells. Cells wrap six to a row 19 pixels apart;
         // cell 7 gives column 7 - 6 = 1 and rowOffset 19.
         for(int cell = 0; cell < this.itemCount; ++cell) {
            int column = cell - cell / 6 * 6;
            int rowOffset = cell / 6 * 19;
            this.drawRectColor((screenWidth >> 1) - 58 + column * 19, (screenHeight >> 1) - 14 + 5 + rowOffset, 17, 17, 7566707);
            if (this.confirmStep == 1 && cell == this.bagCursor) {
               this.drawRectColor((screenWidth >> 1) - 58 + column * 19, (screenHeight >> 1) - 14 + 5 + rowOffset, 17, 17, 15650386);
            }

            // 99 marks an empty bag cell
            if (this.bagSlots[cell + this.pageOffset * 6] != 99) {
               this.drawImage(this.tileImages[this.iconIndex[this.gameData.bagItems[0][this.bagSlots[cell + this.pageOffset * 6]]]], (screenWidth >> 1) - 56 + column * 19, (screenHeight >> 1) - 12 + 5 + rowOffset);
               int itemId;
               // Only item ids 5–65 and 72–76 show a count, taken from profile.allItems[1] at the
               // same index.
               if ((itemId = this.gameData.bagItems[0][this.bagSlots[cell + this.pageOffset * 6]]) >= 5 && itemId <= 65 || itemId >= 72 && itemId <= 76) {
                  digitCounts[0] = splitDigits(this.digits, this.gameData.bagItems[1][this.bagSlots[cell + this.pageOffset * 6]]);

                  for(int digit = 0; digit < digitCounts[0]; ++digit) {
                     // Count digits are read from entry 0 up while x moves 4 pixels left each
                     // time, so entry 0 is rightmost and the number ends at the cell's right edge.
                     this.drawClippedImage(this.playerHudImages[14], (screenWidth >> 1) - 44 + column * 19 - digit * 4, (screenHeight >> 1) - 3 + 5 + rowOffset, 3, 5, this.digits[digit] * 3, 0);
                  }
               }
            }
         }

         // alternate between the two hint lines
         if (this.clickCount > 1 && this.animFrame - this.countdown > 8) {
            this.countdown = this.animFrame;
            if (this.blinkPhase == 0) {
               this.blinkPhase = 1;
            } else {
               this.blinkPhase = 0;
            }
         }

         String hint;
         if (this.blinkPhase == 1) {
            // The second hint gets number3 added only while messageStep is below 6.
            if (this.itemDescKind < 6) {
               hint = this.messages[1] + " " + this.itemValue;
            } else {
               hint = this.messages[1];
            }
         } else {
            hint = this.messages[0];
         }

         this.drawString(hint, screenWidth >> 1, (screenHeight >> 1) + 50, 17, 16777215);
      } else if (this.screenId == 9) {
         // skill point allocation
         for(int skill = 0; skill < 4; ++skill) {
            // Each of the four skills has eight boxes 8 pixels apart, in rows 23 pixels apart.
            // Boxes below profile.skills[0][skill] are filled, so a value of 3 fills boxes 0–2.
            for(int box = 0; box < 8; ++box) {
               this.drawRectColor((screenWidth >> 1) - 6 + box * 8, (screenHeight >> 1) - 50 + 5 + skill * 23, 8, 13, 7566195);
               if (box < this.gameData.skillTable[0][skill]) {
                  this.fillRectColor((screenWidth >> 1) - 4 + box * 8, (screenHeight >> 1) - 48 + 5 + skill * 23, 5, 10, 16177829);
               }
            }

            this.drawImage(this.tileImages[skill + 1], (screenWidth >> 1) - 33, (screenHeight >> 1) - 52 + 5 + skill * 23);
            // With magicWarning at 1, a black box with a light border and a fixed message is drawn
            // over the middle of the skill list.
            if (this.phase == 1) {
               this.fillRectColor((screenWidth >> 1) - 55, (screenHeight >> 1) - 10, 110, 20, 0);
               this.drawRectColor((screenWidth >> 1) - 55, (screenHeight >> 1) - 10, 110, 20, 16774321);
               this.drawString("\u6700\u5927\u9b54\u6cd5\u4e0d\u8db3", screenWidth >> 1, (screenHeight >> 1) - 8, 17, 16777215);
            }

            this.drawRectColor((screenWidth >> 1) - 52, (screenHeight >> 1) - 49 + 5 + skill * 23, 9, 8, 16777215);
            this.fillRectColor((screenWidth >> 1) - 50, (screenHeight >> 1) - 47 + 5 + this.subIndex * 23, 6, 5, 16177829);
         }

         // redPoint is drawn as a number after the fixed label at the bottom of the pane.
         this.drawString("\u5269\u4f59\u70b9\u6570:" + this.bonusCount, screenWidth >> 1, (screenHeight >> 1) + 50, 17, 16777215);
      } else if (this.screenId == 10) {
         // quest description
         int questRow = this.eventId;
         if (this.eventId == 13 && this.questProgress == 0) {
            questRow = this.eventId - 1;
         } else if (this.eventId >= 36 && this.questProgress == 0) {
            questRow = 35;
         }

         // textHalfWidth is the widest half-width among the title and the quest lines. Every line
         // is left-aligned at centre minus this value, so the block is centred on its widest line.
         int textHalfWidth;
         if (this.eventId == 7) {
            textHalfWidth = this.font.stringWidth("\u548c\u6355\u5feb\u5207\u78cb(" + this.questProgress + "/10)") / 2;
         } else if (this.eventId == 37) {
            textHalfWidth = this.font.stringWidth("\u80dc\u5229" + this.questProgress + "\u6b21") / 2;
         } else {
            textHalfWidth = this.font.stringWidth(this.itemName) / 2;
         }

         if (this.eventId < 37) {
            for(int line = 0; line < 4; ++line) {
               if (textHalfWidth < this.font.stringWidth(this.dialogLines[questRow * 4 + line]) / 2) {
                  textHalfWidth = this.font.stringWidth(this.dialogLines[questRow * 4 + line]) / 2;
               }
            }
         } else {
            textHalfWidth = this.font.stringWidth("\u654c\u4eba\u6d88\u706d\u5e72\u51c0!") / 2;
         }

         // drawText takes no colour, so the title colour (16773632) is set first and then white
         // for the body lines.
         graphics.setColor(16773632);
         int top = (screenHeight >> 1) - 52;
         if (this.eventId == 7) {
            this.drawText("\u548c\u6355\u5feb\u5207\u78cb(" + this.questProgress + "/10)", (screenWidth >> 1) - textHalfWidth, top, 20);
         } else if (this.eventId == 37) {
            this.drawText("\u80dc\u5229" + this.questProgress + "\u6b21", (screenWidth >> 1) - textHalfWidth, top, 20);
         } else {
            this.drawText(this.itemName, (screenWidth >> 1) - textHalfWidth, top, 20);
         }

         graphics.setColor(16777215);
         if (this.eventId < 37) {
            for(int line = 0; line < 4; ++line) {
               this.drawText(this.dialogLines[questRow * 4 + line], (screenWidth >> 1) - textHalfWidth, top + (line + 1) * this.fontHeight, 20);
            }
         } else {
            this.drawText("\u7279\u6b8a\u4efb\u52a1", (screenWidth >> 1) - textHalfWidth, top + this.fontHeight, 20);
            // placeIndex indexes messages2 directly rather than a four-line block, and trim()
            // removes padding around that entry before it joins the fixed prefix.
            this.drawText("\u53bb" + this.dialogLines[this.targetLevel].trim(), (screenWidth >> 1) - textHalfWidth, top + 2 * this.fontHeight, 20);
            this.drawText("\u628a\u6270\u4e71\u6c11\u5fc3\u7684", (screenWidth >> 1) - textHalfWidth, top + 3 * this.fontHeight, 20);
            this.drawText("\u654c\u4eba\u6d88\u706d\u5e72\u51c0!", (screenWidth >> 1) - textHalfWidth, top + 4 * this.fontHeight, 20);
         }
      } else if (this.screenId == 11) {
         // shortcut slots and the skills that can be assigned
         for(int slot = 0; slot < 6; ++slot) {
            int column;
            int rowOffset;
            if (slot < 3) {
               column = slot;
               rowOffset = 0;
            } else {
               column = slot - 3;
               rowOffset = 22;
            }

            this.drawClippedImage(this.playerHudImages[3], (screenWidth >> 1) - 43 + column * 31, (screenHeight >> 1) - 56 + 5 + rowOffset, 25, 21, 0, 0);
            int icon;
            // The slot's magic id is mapped through iconIndex, and an icon is drawn only when the
            // result is above 0.
            if ((icon = this.iconIndex[this.gameData.entries[this.playerIndex].quickSlots[slot]]) > 0) {
               this.drawImage(this.tileImages[icon], (screenWidth >> 1) - 37 + column * 31, (screenHeight >> 1) - 54 + 5 + rowOffset);
            }

            if (slot == this.subIndex) {
               this.drawClippedImage(this.playerHudImages[11], (screenWidth >> 1) - 43 + column * 31, (screenHeight >> 1) - 56 + 5 + rowOffset, 25, 21, 0, 0);
            }

            // Each slot is labelled with its number slot+1, cut from the hudImages[6] digit strip
            // at (slot+1)*3.
            this.drawClippedImage(this.playerHudImages[6], (screenWidth >> 1) - 41 + column * 31, (screenHeight >> 1) - 54 + 5 + rowOffset, 3, 5, (slot + 1) * 3, 0);
         }

         // The skill list below uses 20-pixel columns of six, scrolled by mapIndex rows like the
         // bag on screen 8; 0 or below marks an empty cell. phase 1 with menuCursor marks
         // the chosen cell.
         for(int cell = 0; cell < this.itemCount; ++cell) {
            int column = cell - cell / 6 * 6;
            int rowOffset = cell / 6 * 20;
            this.drawRectColor((screenWidth >> 1) - 57 + column * 20, (screenHeight >> 1) - 9 + 5 + rowOffset, 17, 17, 7566707);
            if (this.confirmStep == 1 && cell == this.menuCursor) {
               this.drawRectColor((screenWidth >> 1) - 57 + column * 20, (screenHeight >> 1) - 9 + 5 + rowOffset, 17, 17, 15650386);
            }

            if (this.bagSlots[cell + this.pageOffset * 6] > 0) {
               this.drawImage(this.tileImages[this.iconIndex[this.bagSlots[cell + this.pageOffset * 6]]], (screenWidth >> 1) - 55 + column * 20, (screenHeight >> 1) - 7 + 5 + rowOffset);
            }
         }

         this.drawString(this.messages[0], screenWidth >> 1, (screenHeight >> 1) + 54, 17, 16777215);
      } else if (this.screenId != 12 && this.screenId != 49) {
         if (this.screenId == 13) {
            this.drawMinimap();
         }
      } else {
         int lineHeight = this.fontHeight;
         // Screen 12 lists the six systemItems with the same centred layout and ">>"/"<<" markers
         // as screen 6, keyed on subIndex.
         if (this.screenId == 12) {
            for(int row = 0; row < 6; ++row) {
               if (row == this.subIndex) {
                  this.drawString(systemItems[row], screenWidth >> 1, (screenHeight >> 1) - systemItems.length * lineHeight / 2 + lineHeight * row, 17, 16777215);
                  this.drawString(">>", (screenWidth >> 1) - this.font.stringWidth(systemItems[this.subIndex]) / 2 - 2, (screenHeight >> 1) - systemItems.length * lineHeight / 2 + lineHeight * row, 24, 16777215);
                  this.drawText("<<", (screenWidth >> 1) + this.font.stringWidth(systemItems[this.subIndex]) / 2 + 2, (screenHeight >> 1) - systemItems.length * lineHeight / 2 + lineHeight * row, 20);
               } else {
                  this.drawString(systemItems[row], screenWidth >> 1, (screenHeight >> 1) - systemItems.length * lineHeight / 2 + lineHeight * row, 17, 7829367);
               }
            }
         } else if (this.subIndex == 2) {
            // key help pages
            this.drawMode = 4;
            this.drawString("\u6309\u952e\u8bf4\u660e", screenWidth >> 1, (screenHeight >> 1) - 7 * this.fontHeight / 2, 17, 16777215);

            for(int line = 0; line < 5; ++line) {
               // Each help page is five lines of messages2 starting at helpPage*5. The arrow
               // checks allow pages 0 to 2, with "<" hidden on page 0 and ">" hidden on page 2.
               this.drawString(this.dialogLines[this.pageIndex * 5 + line], screenWidth >> 1, (screenHeight >> 1) - 7 * this.fontHeight / 2 + (line + 1) * this.fontHeight, 17, 16777215);
            }

            if (this.pageIndex != 0) {
               this.drawString("<", (screenWidth >> 1) - 40, (screenHeight >> 1) - 7 * this.fontHeight / 2 + 7 * this.fontHeight, 17, 16777215);
            }

            if (this.pageIndex < 2) {
               this.drawString(">", (screenWidth >> 1) + 40, (screenHeight >> 1) - 7 * this.fontHeight / 2 + 7 * this.fontHeight, 17, 16777215);
            }
         } else {
            // game settings
            this.drawString("\u6e38\u620f\u8bbe\u7f6e", screenWidth >> 1, (screenHeight >> 1) - 7 * this.fontHeight / 2, 17, 16777215);

            for(int row = 0; row < settingNames.length; ++row) {
               if (row == this.menuCursor) {
                  this.drawString(settingNames[row], (screenWidth >> 1) - 47, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 20, 16777215);
                  // The arrows frame a 35-pixel-right value column and are spaced by the width of
                  // one fixed word, so they do not move when the shown value changes.
                  this.drawString("<", (screenWidth >> 1) + 35 - this.font.stringWidth("\u81ea\u52a8") / 2 - 2, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 24, 16777215);
                  this.drawString(">", (screenWidth >> 1) + 35 + this.font.stringWidth("\u81ea\u52a8") / 2 + 2, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 20, 16777215);
               } else {
                  this.drawString(settingNames[row], (screenWidth >> 1) - 47, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 20, 7829367);
               }

               switch(row) {
               case 0:
                  // speed is shown as 4 - speed, so a stored 1 is drawn as 3.
                  this.drawString(4 - this.speed + "", (screenWidth >> 1) + 35, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 17, 16777215);
                  break;
               case 1:
                  this.drawString(this.soundVolume + "", (screenWidth >> 1) + 35, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 17, 16777215);
                  break;
               case 2:
                  // isAutoMove 0 draws one fixed word and any other value draws the other.
                  if (this.holdToMove == 0) {
                     this.drawString("\u81ea\u52a8", (screenWidth >> 1) + 35, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 17, 16777215);
                     break;
                  }

                  this.drawString("\u624b\u52a8", (screenWidth >> 1) + 35, (screenHeight >> 1) - 5 * this.fontHeight / 2 + lineHeight * row, 17, 16777215);
                  break;
               case 3:
                  if (this.holdToMove == 0) {
                     this.drawString("\u81ea\u52a8", (screenWidth >> 1) + 35, (screenHeight >> 1) - 50 + 15 + lineHeight * row, 17, 16777215);
                     break;
                  }

                  this.drawString("\u624b\u52a8", (screenWidth >> 1) + 35, (screenHeight >> 1) - 50 + 15 + lineHeight * row, 17, 16777215);
                  break;
               default:
                  break;
               }
            }
         }

         if (this.messages[0] != "") {
            // A black strip under the message line clears whatever the pane drew there before the
            // message is drawn.
            this.fillRectColor(0, screenHeight - 5 - this.fontHeight, screenWidth, this.fontHeight, 0);
            this.drawString(this.messages[0], screenWidth >> 1, screenHeight - 5 - this.fontHeight, 17, 16777215);
         }
      }

      // aniFrame increases once per drawScreen call and goes back to 0 at 9999, so it stays within
      // int range.
      if (this.animFrame < 9999) {
         ++this.animFrame;
         return;
      }

      this.animFrame = 0;
   }

    /*
     * Draws the crafting and smelting screens, runs the timed progress bar, and settles each attempt
     * once the bar is full. drawCraftPanel is meant to be called once per frame, because it advances
     * animFrame, craftCount and the titleScrollX/textScrollX scroll offsets. When craftCount reaches 100, it
     * rolls success with a Random reseeded from getTime, adds the product or returns the base item
     * through addItem, saves, and empties craftSlots. drawCraftDialog draws the modal box that goes
     * with each mode, and drawResultBar draws a framed strip at the bottom of the screen.
     * computeRecipeExp stores the experience the current player needs for their level.
     */
    // Main game screen; this part draws the smelting/crafting dialogs and panels.
    public Image bufferImage;
    public short sceneId;
    public Image[] mapImages;
    public Image[] characterImages;
    public int panelState;
    private int elapsedTicks;

    /**
     * Sizes a box to fit two dialogLines picked by mode, then draws its frame, a title strip and
     * two or four buttons in the mode's layout, and finally the two text lines. menuCursor selects
     * which button is drawn highlighted.
     */
    public final void drawCraftDialog() {
       int index;
       int column;
       // These are minimum half-sizes, and either one grows to fit the text or a tall font.
       int halfWidth = 55;
       int halfHeight = 60;
       // Each row is used as buttonIds[layout - 1] and holds 1-based rows of a button strip that
       // are 12 px tall, so id 7 crops from source y 72.
       int[][] buttonIds = new int[][]{{1, 7}, {1, 7}, {1, 7}, {3, 7}, {4, 5, 6, 7}};
       int layout;
       // Modes below 7 use the mode number as their layout, and mode 7 or higher falls back to
       // layout 5, the four-slot layout.
       if (this.mode < 7) {
          layout = this.mode;
       } else {
          layout = 5;
       }

       int firstLine;
       int secondLine;
       int buttonTop;
       if (this.mode != 7) {
          firstLine = (this.mode - 1) * 2;
          secondLine = (this.mode - 1) * 2 + 1;
           if(this.mode == 4 && checksum == 0) {
                this.dialogLines[firstLine] = "材料不足";
                this.dialogLines[secondLine] = "下次再来吧.";
           }
       } else {
          firstLine = (this.mode - 2) * 2;
          secondLine = (this.mode - 2) * 2 + 1;
       }

       if (55 < this.font.stringWidth(this.dialogLines[firstLine]) / 2) {
          halfWidth = this.font.stringWidth(this.dialogLines[firstLine]) / 2;
       }

       if (halfWidth < this.font.stringWidth(this.dialogLines[secondLine]) / 2) {
          halfWidth = this.font.stringWidth(this.dialogLines[secondLine]) / 2;
       }

       // Once fontHeight exceeds 15, the box height follows the font. At fontHeight 16, halfHeight
       // is 61 and the box is 122 px tall.
       if (2 * this.fontHeight > 30) {
          halfHeight = 45 + this.fontHeight;
       }

       // The whole box sits 10 px above screen centre, and the second fill is a 60 px band that
       // starts 30 px below the box top.
       this.fillRectColor((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight - 10, 2 * halfWidth, 2 * halfHeight, 0);
       this.fillRectColor((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight + 30 - 10, 2 * halfWidth, 60, 2228739);
       this.drawRectColor((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight - 10, 2 * halfWidth - 1, 2 * halfHeight - 1, 6755858);
       this.drawRect((screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight + 30 - 10, 2 * halfWidth - 1, 60);
       // Corner images sit 6 px outside the left edge and at the right edge, and the top pair is
       // raised 6 px.
       this.drawImage(this.panelImages[0], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight - 6 - 10);
       this.drawImage(this.panelImages[0], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight - 6 - 10);
       this.drawImage(this.panelImages[2], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - 1 + halfHeight - 10);
       this.drawImage(this.panelImages[2], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - 1 + halfHeight - 10);
       // Enough 17 px side tiles are drawn to cover the height. At halfHeight 60 that is 8 tiles
       // covering 136 px, and the clip trims the overflow to the 120 px box.
       int sideCount = 2 * halfHeight / 17 + 1;
       graphics.setClip(0, (screenHeight >> 1) - halfHeight - 10, screenWidth, 2 * halfHeight);

       for(index = 0; index < sideCount; ++index) {
          this.drawImage(this.panelImages[1], (screenWidth >> 1) - halfWidth - 6, (screenHeight >> 1) - halfHeight + index * 17 - 10);
          this.drawImage(this.panelImages[1], (screenWidth >> 1) + halfWidth, (screenHeight >> 1) - halfHeight + index * 17 - 10);
       }

       // Restoring the full-screen clip keeps the title, buttons and text from being cut to the
       // side strip.
       graphics.setClip(0, 0, screenWidth, screenHeight);
       // The title is a 44x12 crop at row (mode-1)*12. Mode 7 reuses row 48, the same row mode 5
       // uses.
       if (this.mode != 7) {
          this.drawClippedImage(this.panelImages[5], (screenWidth >> 1) - 22, (screenHeight >> 1) - halfHeight, 44, 12, 0, (this.mode - 1) * 12);
       } else {
          this.drawClippedImage(this.panelImages[5], (screenWidth >> 1) - 22, (screenHeight >> 1) - halfHeight, 44, 12, 0, 48);
       }

       int buttonCount;
       // Layout 5 starts the buttons higher, at +33, because a second row is placed at +60. The
       // other layouts draw one row at +45.
       if (layout == 5) {
          buttonCount = 4;
          buttonTop = (screenHeight >> 1) - halfHeight + 33;
       } else {
          buttonCount = 2;
          buttonTop = (screenHeight >> 1) - halfHeight + 45;
       }

       // Slot 2 is never drawn, so the four-slot layout shows three buttons. Image 4 marks the
       // button under menuCursor, and image 3 is used for the rest.
       for(index = 0; index < buttonCount; ++index) {
          if (index != 2) {
             int imageIndex;
             if (this.menuCursor == index) {
                imageIndex = 4;
             } else {
                imageIndex = 3;
             }
             // Column 0 or 1 maps to x = centre - 40 + column*47, so the two columns start 47 px
             // apart. Index 3 falls to column 1 on the second row.
             if (this.mode != 4) {
                if (index < 2) {
                   column = index;
                } else {
                   column = index - 2;
                   buttonTop = (screenHeight >> 1) - halfHeight + 60;
                }

                this.drawClippedImage(this.panelImages[imageIndex], (screenWidth >> 1) - 40 + column * 47, buttonTop, 33, 12, 0, (buttonIds[layout - 1][index] - 1) * 12);
             }else {
                // In mode 4 the x is computed directly. Any index of 2 or more would be centred on
                // the second row at centre - 17, which is half of the 33 px button width.
                if (index < 2) {
                   column = (screenWidth >> 1) - 40 + index * 47;
                } else {
                   column = (screenWidth >> 1) - 17;
                   buttonTop = (screenHeight >> 1) - halfHeight + 60;
                }
                this.drawClippedImage(this.panelImages[imageIndex], column, buttonTop, 33, 12, 0, (buttonIds[layout - 1][index] - 1) * 12);
             }
          }
       }
        if(this.mode != 7) {
            firstLine = (this.mode - 1) * 2;
            secondLine = (this.mode - 1) * 2 + 1;
            if(this.mode == 4 && checksum == 0) {
                this.dialogLines[firstLine] = "材料不足";
                this.dialogLines[secondLine] = "下次再来吧.";
            }
        }else {
            firstLine = (this.mode - 2) * 2;
            secondLine = (this.mode - 2) * 2 + 1;
        }
       // The first line is drawn in a fixed colour and the second through drawText, at 82 px and
       // 82 + fontHeight px below the box top.
       this.drawString(this.dialogLines[firstLine], (screenWidth >> 1) - halfWidth + 2, (screenHeight >> 1) - halfHeight + 92 - 10, 20, 16777215);
       this.drawText(this.dialogLines[secondLine], (screenWidth >> 1) - halfWidth + 2, (screenHeight >> 1) - halfHeight + 92 + this.fontHeight - 10, 20);

    }

    /**
     * Draws the full-screen craft panel every frame and advances its animation and progress state.
     * The left grid shows shopStock, or the base-plus-materials layout in mode 5, and the right
     * grid shows the bag. When the progress bar completes, the same call also resolves the
     * attempt.
     */
    public final void drawCraftPanel() {
       // finished is set to 1 on the frame where the bar has already reached 100. result holds
       // addItem's return value, and recipeItem is the crafted product's id.
       int finished = 0;
       int result = 0;
       boolean success = false;
       int recipeItem = 0;
       int col;
       int rowY;
       int count;
       int index;

       // Smelting success threshold per item (id - 23); 10 always succeeds.
       int[] smeltChance = {10, 8, 8, 8, 7, 7, 6, 6, 5, 9, 9, 9, 9, 8, 7, 7, 7, 7, 7, 7, 10, 8, 8, 8, 7, 7, 7, 7, 10, 10, 8, 8,
               7, 7, 7, 7, 10, 10, 9, 9, 8, 8, 8};

       // Crafting success threshold per item (id - 23), out of 10.
       int[] craftChance = new int[43];
         // Entries left at 0 always fail unless barWidth is 2, which lifts the threshold to 2.
         craftChance[1] = 3;
         craftChance[2] = 4;
         craftChance[3] = 5;
         craftChance[4] = 6;
         craftChance[5] = 7;
         craftChance[6] = 8;
         craftChance[7] = 9;
         craftChance[8] = 9;
         craftChance[10] = 9;
         craftChance[11] = 9;
         craftChance[21] = 3;
         craftChance[22] = 4;
         craftChance[23] = 5;
         craftChance[24] = 6;
         craftChance[25] = 7;
         craftChance[26] = 8;
         craftChance[27] = 9;
         craftChance[29] = 4;
         craftChance[30] = 5;
         craftChance[31] = 6;
         craftChance[32] = 7;
         craftChance[33] = 8;
         craftChance[34] = 9;
         craftChance[35] = 9;

       // The frame is 140 px wide, centred on the screen, with its top 79 px above centre.
       this.fillRectColor(0, 0, screenWidth, screenHeight, 0);
       this.drawImage(this.panelImages[0], (screenWidth >> 1) - 70, (screenHeight >> 1) - 85);
       this.drawImage(this.panelImages[0], (screenWidth >> 1) + 64, (screenHeight >> 1) - 85);
       // Side tiles repeat every 17 px to cover 116 + 2*fontHeight + 6 px. At fontHeight 16 that
       // is 10 tiles for 154 px, and the clip cuts off the excess.
       int rowCount = (116 + 2 * this.fontHeight + 6) / 17 + 1;
       graphics.setClip((screenWidth >> 1) - 70, (screenHeight >> 1) - 79, 140, 116 + 2 * this.fontHeight + 6);

       for(index = 0; index < rowCount; ++index) {
          this.drawImage(this.panelImages[1], (screenWidth >> 1) - 70, (screenHeight >> 1) - 79 + index * 17);
          this.drawImage(this.panelImages[1], (screenWidth >> 1) + 64, (screenHeight >> 1) - 79 + index * 17);
       }

       graphics.setClip(0, 0, screenWidth, screenHeight);
       // The bottom corners land just under the frame. At fontHeight 16 both the frame bottom and
       // the corner top are 75 px below centre.
       this.drawImage(this.panelImages[2], (screenWidth >> 1) - 70, (screenHeight >> 1) + 37 + 2 * this.fontHeight + 6);
       this.drawImage(this.panelImages[2], (screenWidth >> 1) + 64, (screenHeight >> 1) + 37 + 2 * this.fontHeight + 6);
       this.drawRectColor((screenWidth >> 1) - 64, (screenHeight >> 1) - 79, 128, 116 + 2 * this.fontHeight + 6, 6756112);
       // Grid lines: a centre divider 116 px tall, a 23 px header row, and the left half 64 px
       // wide.
       this.drawRect(screenWidth >> 1, (screenHeight >> 1) - 79, 0, 116);
       this.drawRect((screenWidth >> 1) - 64, (screenHeight >> 1) - 79, 128, 23);
       this.drawRect((screenWidth >> 1) - 64, (screenHeight >> 1) - 79, 64, 116);
       this.drawRect((screenWidth >> 1) - 64, (screenHeight >> 1) - 79, 128, 116);
       // The left header row is picked by mode, and the right header by playerIndex in 13 px rows.
       this.drawClippedImage(this.panelImages[5], (screenWidth >> 1) - 35 - 22, (screenHeight >> 1) - 72, 44, 12, 0, (this.mode - 1) * 12);
       this.drawClippedImage(this.craftImages[5], (screenWidth >> 1) + 35 - 18, (screenHeight >> 1) - 72, 37, 13, 0, this.playerIndex * 13);
       // Mode 5 replaces the 14 px row at +102 with a single line at +116.
       if (this.mode != 5) {
          this.drawRect((screenWidth >> 1) - 64, (screenHeight >> 1) - 79 + 102, 128, 14);
       } else {
          this.drawRect((screenWidth >> 1) - 64, (screenHeight >> 1) - 79 + 102 + 14, 128, 0);
       }

       int cell;
       // Cells run three per row, 18 px apart. For example, cell 4 is column 1 of row 1, which
       // sits 18 px lower. pageOffset scrolls by whole rows, so with pageOffset 2 cell 0 shows
       // bagSlots[6].
       for(cell = 0; cell < this.itemCount + 3; ++cell) {
          col = cell - cell / 3 * 3;
          rowY = cell / 3 * 18;
          this.drawImage(this.craftImages[3], (screenWidth >> 1) + 6 + col * 18, (screenHeight >> 1) - 51 + rowY);
          // The bag cursor is drawn only when menuIndex is 2.
          if (this.menuIndex == 2 && cell == this.bagCursor) {
             this.drawImage(this.craftImages[4], (screenWidth >> 1) + 6 + col * 18, (screenHeight >> 1) - 51 + rowY);
          }

          // A value of 99 marks an empty bag slot. bagItems[0][slot] is an item id mapped through
          // iconIndex to a tile, and bagItems[1][slot] is drawn as 3x5 digit glyphs from
          // splitDigits, with entry 0 rightmost and each further entry 4 px to the left.
          if (this.bagSlots[cell + this.pageOffset * 3] != 99) {
             this.drawImage(this.tileImages[this.iconIndex[this.gameData.bagItems[0][this.bagSlots[cell + this.pageOffset * 3]]]], (screenWidth >> 1) + 8 + col * 18, (screenHeight >> 1) - 49 + rowY);
             count = splitDigits(this.digits, this.gameData.bagItems[1][this.bagSlots[cell + this.pageOffset * 3]]);

             for(int digit = 0; digit < count; ++digit) {
                this.drawClippedImage(this.craftImages[1], (screenWidth >> 1) + 17 + col * 18 - digit * 4, (screenHeight >> 1) - 41 + rowY, 3, 5, this.digits[digit] * 3, 0);
             }
          }
       }

       // Two 6x6 crops are placed on the right border, level with the top of the bag grid and 67
       // px below it.
       this.drawClippedImage(this.panelImages[1], (screenWidth >> 1) + 64, (screenHeight >> 1) - 51, 6, 6, 0, 0);
       this.drawClippedImage(this.panelImages[1], (screenWidth >> 1) + 64, (screenHeight >> 1) - 51 + 54 + 13, 6, 6, 0, 0);
       // Outside mode 5 the left grid lists shopStock, scrolled by shopScrollRow rows. Here 0
       // marks an empty cell, unlike the 99 used for bag slots.
       if (this.mode != 5) {
          for(index = 0; index < this.itemCount + 3; ++index) {
             col = index - index / 3 * 3;
             rowY = index / 3 * 18;
             this.drawImage(this.craftImages[3], (screenWidth >> 1) - 58 + col * 18, (screenHeight >> 1) - 51 + rowY);
             if (this.shopStock[index + this.shopScrollRow * 3] != 0) {
                this.drawImage(this.tileImages[this.iconIndex[this.shopStock[index + this.shopScrollRow * 3]]], (screenWidth >> 1) - 56 + col * 18, (screenHeight >> 1) - 49 + rowY);
             }

             if (this.menuIndex == 0 && index == this.menuCursor) {
                this.drawImage(this.craftImages[4], (screenWidth >> 1) - 58 + col * 18, (screenHeight >> 1) - 51 + rowY);
             }
          }

          // Money is drawn with 5x7 glyphs spaced 6 px apart, ending at centre + 48.
          this.drawImage(this.craftImages[0], (screenWidth >> 1) + 4, (screenHeight >> 1) - 79 + 136 - 20 - 9);
          count = splitDigits(this.digits, this.money);

          for(index = 0; index < count; ++index) {
             this.drawClippedImage(this.craftImages[2], (screenWidth >> 1) + 48 - index * 6, (screenHeight >> 1) - 79 + 136 - 20 - 10, 5, 7, this.digits[index] * 5, 0);
          }
       } else {
          // In mode 5, craftSlots[0] goes in the slot above the plus sign. Phase 0 shows one
          // material slot below it, and other phases show two side by side.
          int slotY = (screenHeight >> 1) - 35;
          this.drawImage(this.craftImages[3], (screenWidth >> 1) - 41, slotY);
          this.drawString("+", (screenWidth >> 1) - 33, slotY + 26 - this.fontHeight / 2, 17, 15584593);
          int leftX;
          if (this.phase == 0) {
             leftX = (screenWidth >> 1) - 41;
             this.drawImage(this.craftImages[3], leftX, slotY + 36);
          } else {
             // cell becomes the x of the second material slot
             leftX = (screenWidth >> 1) - 51;
             cell = (screenWidth >> 1) - 31;
             this.drawImage(this.craftImages[3], leftX, slotY + 36);
             this.drawImage(this.craftImages[3], cell, slotY + 36);
          }

          // 99 means the slot is empty. craftSlots[0] is the base item, and [1] and [2] are the
          // materials the recipes check.
          if (this.craftSlots[0] != 99) {
             this.drawImage(this.tileImages[this.iconIndex[this.craftSlots[0]]], (screenWidth >> 1) - 39, slotY + 2);
          }

          if (this.craftSlots[1] != 99) {
             this.drawImage(this.tileImages[this.iconIndex[this.craftSlots[1]]], leftX + 2, slotY + 38);
          }

          if (this.craftSlots[2] != 99) {
             this.drawImage(this.tileImages[this.iconIndex[this.craftSlots[2]]], cell + 2, slotY + 38);
          }
       }

       // recipeAccepted 0 is the idle view with a price and scrolling text. recipeAccepted 1 overlays
       // the progress bar or the phase 2 network flow.
       if (this.recipeAccepted == 0) {
          if (this.mode != 5) {
             int price;
             // The two menuIndex branches draw different label rows (0 or 10). With menuIndex 0
             // the price is bonusTable[2] whenever an item is selected in bonusTable[3].
             if (this.menuIndex == 0) {
                price = 0;
                this.drawClippedImage(this.craftImages[6], (screenWidth >> 1) - 57, (screenHeight >> 1) - 79 + 136 - 20 - 12, 17, 10, 0, 0);
                if (this.bonusTable[3] != 0) {
                   price = this.bonusTable[2];
                }

                count = splitDigits(this.digits, price);
             } else {
                price = 0;
                this.drawClippedImage(this.craftImages[6], (screenWidth >> 1) - 57, (screenHeight >> 1) - 79 + 136 - 20 - 12, 17, 10, 0, 10);
                if (this.bonusTable[3] != 0) {
                   // loadItem is called with the id and bonusTable[4] before the price is worked
                   // out. Ids 23 to 65 scale bonusTable[2] by bonusTable[4]: 0 gives a quarter, 1
                   // gives half, 2 gives the full value, and any other value gives 0. Other ids
                   // give a fifth. For example, 200 with level 1 gives 100, and 200 for id 70
                   // gives 40.
                   this.loadItem(this.bonusTable[3], this.bonusTable[4]);
                   if (this.bonusTable[3] >= 23 && this.bonusTable[3] <= 65) {
                      if (this.bonusTable[4] == 0) {
                         price = this.bonusTable[2] >> 2;
                      } else if (this.bonusTable[4] == 1) {
                         price = this.bonusTable[2] >> 1;
                      } else if (this.bonusTable[4] == 2) {
                         price = this.bonusTable[2];
                      }
                   } else {
                      price = this.bonusTable[2] / 5;
                   }
                }

                count = splitDigits(this.digits, price);
             }

             for(index = 0; index < count; ++index) {
                this.drawClippedImage(this.craftImages[2], (screenWidth >> 1) - 12 - index * 6, (screenHeight >> 1) - 79 + 136 - 20 - 10, 5, 7, this.digits[index] * 5, 0);
             }
          }

          String text;
          // With an item selected and messageMode not 1, bonusTable[0] is appended to itemDesc
          // while itemDescKind is below 6, and itemDesc is shown alone after that.
          if (this.noticeShown == 1) {
             text = this.messages[1];
          } else if (this.bonusTable[3] != 0) {
             if (this.itemDescKind < 6) {
                text = this.itemDesc + " " + this.bonusTable[0];
             } else {
                text = this.itemDesc;
             }
          } else {
             text = this.messages[1];
          }

          // Lines wider than the panel scroll horizontally.
          int titleWidth;
          // A title wider than 106 px scrolls inside a 106 px clip. A second copy is drawn
          // titleWidth + 10 px to the right, so the wrap has no gap. titleScrollX grows by 3 per frame
          // modulo titleWidth + 10, so a 150 px title cycles through offsets 0 to 159.
          if ((titleWidth = this.font.stringWidth(this.messages[0])) > 106) {
             graphics.setClip((screenWidth >> 1) - 53, 0, 106, screenHeight);
             this.drawString(this.messages[0], (screenWidth >> 1) - 53 - this.titleScrollX, (screenHeight >> 1) - 79 + 120, 20, 15454724);
             this.drawString(this.messages[0], (screenWidth >> 1) - 53 + titleWidth + 10 - this.titleScrollX, (screenHeight >> 1) - 79 + 120, 20, 15454724);
             graphics.setClip(0, 0, screenWidth, screenHeight);
             this.titleScrollX = (this.titleScrollX + 3) % (titleWidth + 10);
          } else {
             this.drawString(this.messages[0], (screenWidth >> 1) - 53, (screenHeight >> 1) - 79 + 120, 20, 15454724);
          }

          int textWidth;
          // The second line scrolls the same way, using its own offset in textScrollX.
          if ((textWidth = this.font.stringWidth(text)) > 106) {
             graphics.setClip((screenWidth >> 1) - 53, 0, 106, screenHeight);
             this.drawText(text, (screenWidth >> 1) - 53 - this.textScrollX, (screenHeight >> 1) - 79 + 120 + this.fontHeight, 20);
             this.drawText(text, (screenWidth >> 1) - 53 + textWidth + 10 - this.textScrollX, (screenHeight >> 1) - 79 + 120 + this.fontHeight, 20);
             graphics.setClip(0, 0, screenWidth, screenHeight);
             this.textScrollX = (this.textScrollX + 3) % (textWidth + 10);
          } else {
             this.drawText(text, (screenWidth >> 1) - 53, (screenHeight >> 1) - 79 + 120 + this.fontHeight, 20);
          }
       }

       if (this.recipeAccepted == 1) {
          this.fillRectColor((screenWidth >> 1) - 53, (screenHeight >> 1) - 15 - this.fontHeight, 106, this.fontHeight + 30, 0);
          this.drawRectColor((screenWidth >> 1) - 53, (screenHeight >> 1) - 15 - this.fontHeight, 106, this.fontHeight + 30, 15584593);
          // Outside phase 2, craftCount grows by craftStep each frame until it is at least 100.
          // The bar's fill width is craftCount, and the status label blinks on even animFrame
          // values.
          if (this.phase != 2) {
             this.fillRectColor((screenWidth >> 1) - 51, (screenHeight >> 1) - 5, 102, 10, 0);
             this.drawRectColor((screenWidth >> 1) - 51, (screenHeight >> 1) - 5, 102, 10, 15584593);
             // finished is raised only on the frame after craftCount reaches 100, so the full bar
             // is drawn at least once before the outcome appears.
             if (this.craftProgress < 100) {
                this.craftProgress += this.craftStep;
             } else {
                finished = 1;
             }

             if (this.animFrame % 2 == 0) {
                graphics.setColor(15584593);
                if (this.phase == 0) {
                   this.drawText("冶炼中..", screenWidth >> 1, (screenHeight >> 1) - 10 - this.fontHeight, 17);
                } else if (this.phase == 1) {
                   this.drawText("制造中..", screenWidth >> 1, (screenHeight >> 1) - 10 - this.fontHeight, 17);
                }
             }

             this.fillRectColor((screenWidth >> 1) - 50, (screenHeight >> 1) - 4, this.craftProgress, 8, 16711680);
          } else {
             // In phase 2, craftStep selects what is drawn: 0 shows the confirm dialog and 1 runs
             // the rs exchange. Status 0 sends request 4, 1 shows a connecting message, 2 shows
             // the reply in netMessage, and 3 shows a network error.
             this.drawPanel();
             switch(this.craftStep) {
             case 0:
                this.drawConfirmDialog(this.confirmStep);
                break;
             case 1:
                switch(this.connection.status) {
                case 0:
                   this.connection.send(4, "", "", "");
                   break;
                case 1:
                   this.drawText("连接中", (screenWidth >> 1) - 43, (screenHeight >> 1) - 35 + 30, 20);
                   break;
                case 2: {
                   int paren;
                   // A reply containing character 88 shows a no-item message. A reply containing
                   // '(' (40) is split into two lines, and the second line starts at the
                   // parenthesis.
                   if (this.netMessage.indexOf(88) >= 0) {
                      this.drawText("没有道具", (screenWidth >> 1) - 43, (screenHeight >> 1) - 35 + 30, 20);
                   } else if ((paren = this.netMessage.indexOf(40)) >= 0) {
                      this.drawText(this.netMessage.substring(0, paren), (screenWidth >> 1) - 43, (screenHeight >> 1) - 35 + 30, 20);
                      this.drawText(this.netMessage.substring(paren, this.netMessage.length()), (screenWidth >> 1) - 43, (screenHeight >> 1) - 35 + 45, 20);
                   } else {
                      this.drawText(this.netMessage, (screenWidth >> 1) - 43, (screenHeight >> 1) - 35 + 30, 20);
                   }
                   break;
                }
                case 3:
                   this.drawText("(网络错误)", (screenWidth >> 1) - 43, (screenHeight >> 1) - 40 + 30, 20);
                   break;
                default:
                   break;
                }
                break;
             default:
                break;
             }
          }
       }

       // animFrame wraps from 9999 back to 0. Its parity drives the label blink and the choice
       // between products 33 and 34.
       if (this.animFrame < 9999) {
          ++this.animFrame;
       } else {
          this.animFrame = 0;
       }

       // Settling pins the bar at 100 and returns to the idle view. The thresholds are indexed by
       // craftSlots[0] - 23, so the base id must be between 23 and 65.
       if (finished == 1) {
          this.craftProgress = 100;
          this.recipeAccepted = 0;
          int chance;
          if (this.phase == 0) {
             // Smelting with threshold 10 always succeeds. Otherwise Math.abs(nextInt() % 9) gives
             // 0 to 8, which must not exceed the threshold. For example, a threshold of 7 succeeds
             // on 8 of 9 outcomes.
             chance = smeltChance[this.craftSlots[0] - 23];
             if (chance == 10) {
                success = true;
             } else {
                this.random.setSeed(getTime());
                if (Math.abs(this.random.nextInt() % 9) <= chance) {
                   success = true;
                } else {
                   success = false;
                }
             }
          } else if (this.phase == 1) {
             // barWidth 0 lowers the crafting threshold by 2, with a floor of 0, and barWidth 2
             // raises it by 2. The roll is 1 to 10 and must not exceed the threshold. For example,
             // craftChance[3] = 5 with barWidth 0 becomes 3, a 3 in 10 chance.
             chance = craftChance[this.craftSlots[0] - 23];
             if (this.barWidth == 0) {
                chance -= 2;
                if (chance < 0) {
                   chance = 0;
                }
             } else if (this.barWidth == 2) {
                chance += 2;
             }

             if (chance == 0) {
                success = false;
             } else {
                this.random.setSeed(getTime());
                if (Math.abs(this.random.nextInt() % 10) + 1 <= chance) {
                   success = true;
                } else {
                   success = false;
                }
             }
          } else if (this.phase == 2) {
             // Phase 2 uses no roll: it succeeds only when onlineCraftSuccess is 1.
             if (this.onlineCraftSuccess == 1) {
                success = true;
             } else {
                success = false;
             }
          }

          if (success) {
             if (this.phase == 0) {
                result = this.addItem(this.craftSlots[0], 2, 1);
             } else if (this.phase == 1) {
                // The product depends on the base id range and a material pair in either order.
                // 23–34 with 73 and 76 gives 32. 23–34 with 73 and 75 gives 33 on an even
                // animFrame and 34 on an odd one. 43–50 with 74 and 76 gives 51. 52–58 with 75 and
                // 76 gives 59. Any other combination leaves recipeItem at 0.
                if (this.craftSlots[0] >= 23 && this.craftSlots[0] <= 34) {
                   if (this.craftSlots[1] == 76 && this.craftSlots[2] == 73 || this.craftSlots[1] == 73 && this.craftSlots[2] == 76) {
                      recipeItem = 32;
                   } else if (this.craftSlots[1] == 73 && this.craftSlots[2] == 75 || this.craftSlots[1] == 75 && this.craftSlots[2] == 73) {
                      if (this.animFrame % 2 == 0) {
                         recipeItem = 33;
                      } else {
                         recipeItem = 34;
                      }
                   }
                } else if (this.craftSlots[0] >= 43 && this.craftSlots[0] <= 50) {
                   if (this.craftSlots[1] == 74 && this.craftSlots[2] == 76 || this.craftSlots[1] == 76 && this.craftSlots[2] == 74) {
                      recipeItem = 51;
                   }
                } else if (this.craftSlots[0] >= 52 && this.craftSlots[0] <= 58 && (this.craftSlots[1] == 75 && this.craftSlots[2] == 76 || this.craftSlots[1] == 76 && this.craftSlots[2] == 75)) {
                   recipeItem = 59;
                }

                result = this.addItem(recipeItem, 2, 1);
             } else if (this.phase == 2) {
                result = 1;
             }

             // Only a return value of 1 from addItem counts as success. Otherwise, and on a failed
             // roll, a base id below 67 is given back through addItem with barWidth as its second
             // argument.
             if (result == 1) {
                this.messages[0] = "成功了";
             } else {
                this.messages[0] = "失败了";
                if (this.craftSlots[0] < 67) {
                   this.addItem(this.craftSlots[0], this.barWidth, 1);
                }
             }
          } else {
             this.messages[0] = "失败了";
             if (this.craftSlots[0] < 67) {
                this.addItem(this.craftSlots[0], this.barWidth, 1);
             }
          }

          // The game is saved before the slots are reset to 99. computeVisibleSlots(1), blinkPhase
          // 0 and clickCount 1 then refresh the panel for the next attempt.
          this.saveGame();
          this.craftSlots[0] = 99;
          this.craftSlots[1] = 99;
          this.craftSlots[2] = 99;
          this.computeVisibleSlots(1);
          this.blinkPhase = 0;
          this.clickCount = 1;
       }

    }

    /**
     * Fills a full-width bar of the given height whose bottom sits bottom px above the screen
     * edge. Corner images go at both ends 4 px above the bar, and 17 px side tiles run down from
     * under them. The graphics colour is left set for any text drawn next.
     */
    public final void drawResultBar(int height, int bottom) {
        this.fillRectColor(0, screenHeight-height-bottom, screenWidth, height, 0);
        this.drawRectColor(6, screenHeight-height-bottom, screenWidth-13, height-1, 9708544);
        this.drawImage(this.panelImages[0], 0, screenHeight-4-height-bottom);
        this.drawImage(this.panelImages[0], screenWidth-this.panelImages[0].getWidth(), screenHeight-4-height-bottom);
        for(int row=0; row < height/17+1; ++row) {
            this.drawImage(this.panelImages[1], 0, screenHeight-4+this.panelImages[0].getHeight()+row*17-height-bottom);
            this.drawImage(this.panelImages[1], screenWidth-this.panelImages[1].getWidth(), screenHeight-4+this.panelImages[0].getHeight()+row*17-height-bottom);
        }
        graphics.setColor(16777215);
    }

    /**
     * Stores in the current player's entry the experience needed at their level, using a piecewise
     * rule that is continuous at its joins: level 15 needs 250, 36 needs 880 and 57 needs 1930.
     * For example, level 20 needs 250 + 30*5 = 400. Levels of 0 or below store 0.
     */
    public final void computeRecipeExp() {
       int exp = 0;
       int level = gameData.entries[this.playerIndex].charLevel;
       if (level < 6) {
          switch(level) {
          case 1:
             exp = 4;
             break;
          case 2:
             exp = 8;
             break;
          case 3:
             exp = 16;
             break;
          case 4:
             exp = 32;
             break;
          case 5:
             exp = 50;
             break;
          default:
             break;
          }
       } else if (level > 5 && level < 16) {
          exp = 50 + 20 * (level - 5);
       } else if (level > 15 && level < 37) {
          exp = 250 + 30 * (level - 15);
       } else if (level > 36 && level < 58) {
          exp = 880 + 50 * (level - 36);
       } else if (level > 57) {
          exp = 1930 + 60 * (level - 57);
       }

       gameData.entries[this.playerIndex].expToNext = exp;
    }

    /*
     * Draws one frame of a tile-based scene on 16-pixel tiles and marks which actors sit in the
     * player's line of attack. `flagEnemiesInFront` reads the cursor tile, `facing`, `attackLevel` and
     * `playerIndex`, and sets or clears each live actor's `targeted` flag. `drawEffects` first draws
     * every active actor near the screen. It then draws the overlay chosen by `effectType`, then the
     * player on top. Positions throughout are world pixels minus the camera (`cameraX2`, `cameraY`)
     * plus `offsetX`/`offsetY`. Some effect modes decrement slot timers as they draw, so each call
     * advances those animations one frame.
     */
   public short mapWidth;

   /**
    * Only actors that are active with hp above zero are touched; inactive or dead actors keep
    * whatever `targeted` value they already had.
    */
   public final void flagEnemiesInFront() {
      int aheadX = 0;
      int aheadY = 0;
      short moveResult = 0;
      int step = 0;
      int distance = 0;
      if (this.playerIndex == 0) {
         // For player 0, (aheadX, aheadY) becomes the tile directly ahead of the cursor tile.
         if (this.facing == 0) {
            aheadX = this.cursorX;
            aheadY = this.cursorY - 1;
         } else if (this.facing == 1) {
            aheadX = this.cursorX;
            aheadY = this.cursorY + 1;
         } else if (this.facing == 2) {
            aheadX = this.cursorX - 1;
            aheadY = this.cursorY;
         } else if (this.facing == 3) {
            aheadX = this.cursorX + 1;
            aheadY = this.cursorY;
         }

         // Nothing is flagged or cleared unless attackLevel is above 1 and the move table entry
         // for this step count and level is not 1.
         if (this.attackLevel > 1 && GameTables.moveTable[this.gameData.entries[this.playerIndex].comboType][this.attackLevel - 1] != 1) {
            for(int index = 0; index < this.enemyCount; ++index) {
               if (this.enemyActors[index].active == 1 && this.enemyActors[index].hp > 0) {
                  // An actor on the tile ahead or on the cursor tile itself is always targeted;
                  // any other actor goes through the pixel-range test for the current facing.
                  if ((this.enemyActors[index].tileX != aheadX || this.enemyActors[index].tileY != aheadY) && (this.enemyActors[index].tileX != this.cursorX || this.enemyActors[index].tileY != this.cursorY)) {
                     if (this.facing == 0) {
                        // Targeted when the actor is 1 to 20 pixels ahead along the facing axis
                        // and shares the cursor's column (or row for facing 2 and 3). Example:
                        // facing 0, playerY 100, actor pixelY 85 gives 15, so it is flagged if its
                        // tileX equals cursorX; pixelY 100 gives 0 and clears it.
                        if (this.playerY - this.enemyActors[index].pixelY > 0 && this.playerY - this.enemyActors[index].pixelY <= 20 && this.enemyActors[index].tileX == this.cursorX) {
                           this.enemyActors[index].hitType = 1;
                        } else {
                           this.enemyActors[index].hitType = 0;
                        }
                     } else if (this.facing == 1) {
                        if (this.enemyActors[index].pixelY - this.playerY > 0 && this.enemyActors[index].pixelY - this.playerY <= 20 && this.enemyActors[index].tileX == this.cursorX) {
                           this.enemyActors[index].hitType = 1;
                        } else {
                           this.enemyActors[index].hitType = 0;
                        }
                     } else if (this.facing == 2) {
                        if (this.playerX - this.enemyActors[index].pixelX > 0 && this.playerX - this.enemyActors[index].pixelX <= 20 && this.enemyActors[index].tileY == this.cursorY) {
                           this.enemyActors[index].hitType = 1;
                        } else {
                           this.enemyActors[index].hitType = 0;
                        }
                     } else if (this.facing == 3) {
                        if (this.enemyActors[index].pixelX - this.playerX > 0 && this.enemyActors[index].pixelX - this.playerX <= 20 && this.enemyActors[index].tileY == this.cursorY) {
                           this.enemyActors[index].hitType = 1;
                        } else {
                           this.enemyActors[index].hitType = 0;
                        }
                     }
                  } else {
                     this.enemyActors[index].hitType = 1;
                  }
               }
            }
         }
      } else {
         // Other player indexes start the scan at the cursor tile itself and only act at
         // attackLevel 1; flags are only ever set here, never cleared.
         aheadX = this.cursorX;
         aheadY = this.cursorY;
         if (this.attackLevel == 1) {
            // Walk up to four tiles ahead until something blocks the way
            while(step < 4 && moveResult == 0) {
               // `distance` grows by 16 each step (0, 16, 32, 48), so every check looks one tile
               // further out. A result of 1 counts as open ground and the scan continues.
               if ((moveResult = this.getCollision(this.facing, distance)) == 1) {
                  moveResult = 0;
               }

               // On a result of 2 the tile is not advanced, so (aheadX, aheadY) stays on the last tile
               // reached before that check. Any other nonzero result advances one more tile and
               // then ends the loop.
               if (moveResult != 2) {
                  switch(this.facing) {
                  case 0:
                     --aheadY;
                     break;
                  case 1:
                     ++aheadY;
                     break;
                  case 2:
                     --aheadX;
                     break;
                  case 3:
                     ++aheadX;
                  }
               }

               distance += 16;
               ++step;
            }

            // Only a 2 flags anything. Example: facing 3, cursorX 5. The check at distance 0
            // passes and aheadX becomes 6; the check at 16 returns 2, so live actors on (6, cursorY)
            // are flagged. Four clear checks leave aheadX 4 tiles out and flag nothing.
            if (moveResult == 2) {
               for(int index = 0; index < this.enemyCount; ++index) {
                  if (this.enemyActors[index].active == 1 && this.enemyActors[index].hp > 0 && this.enemyActors[index].tileX == aheadX && this.enemyActors[index].tileY == aheadY) {
                     this.enemyActors[index].hitType = 1;
                  }
               }
            }
         }
      }

   }

   /**
    * `effectType` picks the overlay: 0 timed tile marks, 1 area or per-target bursts, 2 a
    * substitute player image, 3 aura or marks, 4 and 5 directional beams, 6 swing images with
    * marks. Type 7 adds marks drawn at raw screen coordinates. Array indexes assume `actionIndex`,
    * `actionType` and `facing` are in the ranges each case expects.
    */
   public final void drawEffects(int effectType) {
      int extraX = 0;
      int extraY = 0;
      int markCount = 0;
      int tileX = 0;
      int tileY = 0;
      int timer = 0;
      int shiftX = 0;
      int shiftY = 0;
      int[] cornerX = new int[4];
      int[] cornerY = new int[4];
      int[] cornerTileX = new int[4];
      int[] cornerTileY = new int[4];
      int auraShiftX = 0;
      int auraShiftY = 0;
      // Sprite offsets per facing direction and animation frame
      int[][][] swingOffsets = new int[][][]{{{-1, 35}, {-1, 40}, {-1, 45}, {-1, 44}, {-1, 42}}, {{3, -2}, {3, -4}, {3, -11}, {3, -17}, {3, -30}}, {{15, 21}, {18, 26}, {21, 28}, {24, 22}, {26, 11}}, {{-20, 21}, {-23, 26}, {-26, 28}, {-29, 22}, {-31, 11}}};

      for(int index = 0; index < this.enemyCount; ++index) {
         // Culls actors whose screen position lies more than 10 pixels outside the screen on any
         // side. Actors are drawn before the effects, so effects overlay them.
         if (this.enemyActors[index].active == 1 && this.enemyActors[index].pixelX - this.cameraX2 + this.offsetX > -10 && this.enemyActors[index].pixelX - this.cameraX2 + this.offsetX < screenWidth + 10 && this.enemyActors[index].pixelY - this.cameraY + this.offsetY > -10 && this.enemyActors[index].pixelY - this.cameraY + this.offsetY < screenHeight + 10) {
            this.drawActor(index);
         }
      }

      switch(effectType) {
      case 0:
         // Groups 0, 1 and 2 read attackTiles, effectSlotsB and effectSlotsC, with
         // effectCounts[group] rows each; a row holds tile x, tile y and a timer. This mode only
         // reads the timers and never counts them down.
         for(int group = 0; group < 3; ++group) {
            if (this.effectCounts[group] > 0) {
               for(int slot = 0; slot < this.effectCounts[group]; ++slot) {
                  if (group == 0) {
                     tileX = this.attackTiles[slot][0];
                     tileY = this.attackTiles[slot][1];
                     timer = this.attackTiles[slot][2];
                  } else if (group == 1) {
                     tileX = this.effectSlotsB[slot][0];
                     tileY = this.effectSlotsB[slot][1];
                     timer = this.effectSlotsB[slot][2];
                  } else if (group == 2) {
                     tileX = this.effectSlotsC[slot][0];
                     tileY = this.effectSlotsC[slot][1];
                     timer = this.effectSlotsC[slot][2];
                  }

                  if (timer > 0) {
                     // The player's sub-tile x offset is added so marks keep the same alignment
                     // within a tile as the player.
                     int screenX = tileX * 16 - this.cameraX2 + this.offsetX + this.playerX % 16;
                     int playerOffset = this.playerY % 16;
                     // Mapping a remainder of 0 to 16 puts the base at tileY*16 + playerY%16,
                     // within 1 to 16 pixels. Example: tileY 3 with playerY 64 gives 64; with
                     // playerY 70 it gives 54.
                     if (playerOffset == 0) {
                        playerOffset = 16;
                     }

                     int screenY = (tileY + 1) * 16 - this.cameraY + this.offsetY - (16 - playerOffset);
                     // The 16x16 mark is anchored at its bottom centre. Its frame is picked by the
                     // timer: timer 4 reads source x 0 and timer 1 reads source x 48.
                     this.drawClippedImage(this.effectImages[0], screenX - 8, screenY - 16, 16, 16, (4 - timer) * 16, 0);
                  }
               }
            }
         }
         break;
      case 1:
         // Four points 40 pixels diagonally out from the player; they are used when no targets are
         // listed in effectSlotsC.
         cornerX[0] = this.playerX - 40;
         cornerX[1] = this.playerX + 40;
         cornerX[2] = this.playerX - 40;
         cornerX[3] = this.playerX + 40;
         cornerY[0] = this.playerY - 40;
         cornerY[1] = this.playerY - 40;
         cornerY[2] = this.playerY + 40;
         cornerY[3] = this.playerY + 40;

         for(int corner = 0; corner < 4; ++corner) {
            cornerTileX[corner] = cornerX[corner] / 16;
            cornerTileY[corner] = cornerY[corner] / 16 - 1;
         }

         // Offsets exist only for action indexes 3 to 8; any other value leaves both shifts at 0.
         switch(this.actionIndex) {
         case 3:
            shiftX = 10;
            shiftY = 53;
            break;
         case 4:
            shiftX = 8;
            shiftY = 46;
            break;
         case 5:
            shiftX = 18;
            shiftY = 34;
            break;
         case 6:
            shiftX = 11;
            shiftY = 25;
            break;
         case 7:
            shiftX = 11;
            shiftY = 28;
            break;
         case 8:
            shiftX = 8;
            shiftY = 25;
         }

         // Here effectSlotsC[0][1] is read as a count of rows, and column 0 of each row is an
         // index into enemyActors, so the burst is drawn on each listed actor.
         if (this.effectSlotsC[0][1] > 0) {
            for(int slot = 0; slot < this.effectSlotsC[0][1]; ++slot) {
               // Indexes 3 to 6 map to effectImages 0 to 3. Index 7 draws only icon 13, while 8
               // draws icon 12 and then icon 13 over it.
               if (this.actionIndex < 7) {
                  this.drawImage(this.effectImages[this.actionIndex - 3], this.enemyActors[this.effectSlotsC[slot][0]].pixelX - this.cameraX2 + this.offsetX - shiftX, this.enemyActors[this.effectSlotsC[slot][0]].pixelY - this.cameraY + this.offsetY - shiftY);
               } else {
                  if (this.actionIndex == 8) {
                     this.drawImage(this.iconImages[12], this.enemyActors[this.effectSlotsC[slot][0]].pixelX - this.cameraX2 + this.offsetX - shiftX, this.enemyActors[this.effectSlotsC[slot][0]].pixelY - this.cameraY + this.offsetY - shiftY);
                  }

                  this.drawImage(this.iconImages[13], this.enemyActors[this.effectSlotsC[slot][0]].pixelX - this.cameraX2 + this.offsetX - shiftX, this.enemyActors[this.effectSlotsC[slot][0]].pixelY - this.cameraY + this.offsetY - shiftY);
               }
            }
         } else {
            for(int corner = 0; corner < 4; ++corner) {
               if (this.actionIndex < 7) {
                  this.drawImage(this.effectImages[this.actionIndex - 3], cornerX[corner] - this.cameraX2 + this.offsetX - shiftX, cornerY[corner] - this.cameraY + this.offsetY - shiftY);
               } else {
                  // Without targets, indexes 7 and 8 use effectImages 1 and 2 at the corners.
                  this.drawImage(this.effectImages[this.actionIndex - 6], cornerX[corner] - this.cameraX2 + this.offsetX - shiftX, cornerY[corner] - this.cameraY + this.offsetY - shiftY);
               }
            }
         }
         break;
      case 2:
         // Only sets the shifts; the drawing for this type happens after the switch, in place of
         // the player.
         switch(this.actionIndex) {
         case 0:
            shiftX = 9;
            shiftY = 8;
            break;
         case 1:
            shiftX = 8;
            shiftY = 11;
            break;
         case 2:
            shiftX = 10;
            shiftY = 20;
            break;
         case 3:
            shiftX = 11;
            shiftY = 35;
            break;
         case 4:
            shiftX = 10;
            shiftY = 41;
            break;
         case 5:
            shiftX = 15;
            shiftY = 35;
            break;
         case 6:
            shiftX = 14;
            shiftY = 41;
            break;
         case 7:
            shiftX = 14;
            shiftY = 32;
         }
         break;
      case 3:
         if (this.playerIndex == 0) {
            switch(this.actionIndex) {
            case 1:
               auraShiftX = 15;
               auraShiftY = 5;
               break;
            case 2:
               auraShiftX = 13;
               auraShiftY = 15;
               break;
            case 3:
               auraShiftX = 31;
               auraShiftY = 18;
               break;
            case 4:
               auraShiftX = 35;
               auraShiftY = 19;
            }

            // Aura frames 1 to 4 use effectImages 0 to 3; index 0 draws nothing.
            if (this.actionIndex > 0) {
               this.drawImage(this.effectImages[this.actionIndex - 1], this.playerX - this.cameraX2 + this.offsetX - auraShiftX, this.playerY - this.cameraY + this.offsetY - auraShiftY);
            }
         } else {
            // Each mark drawn here decrements its timer, so a mark starting at 4 plays frames 0,
            // 16, 32 and 48 over four calls and then stops.
            for(int slot = 0; slot < 5; ++slot) {
               if (this.attackTiles != null && this.attackTiles[slot][2] > 0) {
                  int markX = this.attackTiles[slot][0] * 16 + this.playerX % 16;
                  int playerOffset = this.playerY % 16;
                  if (playerOffset == 0) {
                     playerOffset = 16;
                  }

                  int markY = (this.attackTiles[slot][1] + 1) * 16 - (16 - playerOffset);
                  this.drawClippedImage(this.effectImages[0], markX - 8 - this.cameraX2 + this.offsetX, markY - 16 - this.cameraY + this.offsetY, 16, 16, (4 - this.attackTiles[slot][2]) * 16, 0);
                  --this.attackTiles[slot][2];
               }
            }
         }
         break;
      case 4: {
         int frame;
         // Odd action indexes use head frame 0 and even ones frame 1; the two tables differ by a
         // pixel or two in the head position and in where the body starts.
         if (this.actionIndex % 2 == 1) {
            switch(this.facing) {
            case 0:
               shiftX = 3;
               shiftY = 47;
               extraX = 3;
               extraY = 60;
               break;
            case 1:
               shiftX = 11;
               shiftY = -2;
               extraX = 11;
               extraY = -15;
               break;
            case 2:
               shiftX = 38;
               shiftY = 22;
               extraX = 53;
               extraY = 22;
               break;
            case 3:
               shiftX = -21;
               shiftY = 22;
               extraX = -36;
               extraY = 22;
            }

            frame = 0;
         } else {
            switch(this.facing) {
            case 0:
               shiftX = 3;
               shiftY = 46;
               extraX = 3;
               extraY = 51;
               break;
            case 1:
               shiftX = 11;
               shiftY = -3;
               extraX = 11;
               extraY = -8;
               break;
            case 2:
               shiftX = 36;
               shiftY = 22;
               extraX = 41;
               extraY = 22;
               break;
            case 3:
               shiftX = -22;
               shiftY = 22;
               extraX = -27;
               extraY = 22;
            }

            frame = 1;
         }

         // From index 2 on, five 18-pixel body segments are drawn. Each steps 18 pixels further
         // along the facing; for facing 0 the growing extraY moves segments up the screen. Source
         // x `facing * 18` picks the direction's column in the strip.
         if (this.actionIndex > 1) {
            for(int segment = 0; segment < 5; ++segment) {
               this.drawClippedImage(this.effectImages[2], this.playerX - this.cameraX2 + this.offsetX - extraX, this.playerY - this.cameraY + this.offsetY - extraY, 18, 18, this.facing * 18, 0);
               switch(this.facing) {
               case 0:
                  extraY += 18;
                  break;
               case 1:
                  extraY -= 18;
                  break;
               case 2:
                  extraX += 18;
                  break;
               case 3:
                  extraX -= 18;
               }
            }
         }

         // Indexes below 3 draw one head frame. From index 3, odd indexes draw frame 0 and then
         // frame 1 over it, and even indexes draw frame 1 alone.
         if (this.actionIndex < 3) {
            this.drawClippedImage(this.effectImages[frame], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY, 18, 18, this.facing * 18, 0);
         } else {
            if (this.actionIndex % 2 == 1) {
               this.drawClippedImage(this.effectImages[0], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY, 18, 18, this.facing * 18, 0);
            }

            this.drawClippedImage(this.effectImages[1], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY, 18, 18, this.facing * 18, 0);
         }
         break;
      }
      case 5: {
         int frame;
         if (this.actionIndex % 2 == 1) {
            switch(this.facing) {
            case 0:
               shiftX = 0;
               shiftY = 70;
               // In this mode extraX and extraY are the clip width and height: 13x42 for vertical
               // facings and 42x13 for horizontal ones.
               extraX = 13;
               extraY = 42;
               break;
            case 1:
               shiftX = 8;
               shiftY = -2;
               extraX = 13;
               extraY = 42;
               break;
            case 2:
               shiftX = 62;
               shiftY = 20;
               extraX = 42;
               extraY = 13;
               break;
            case 3:
               shiftX = -21;
               shiftY = 20;
               extraX = 42;
               extraY = 13;
            }

            frame = 0;
         } else {
            switch(this.facing) {
            case 0:
               shiftX = 0;
               shiftY = 69;
               extraX = 13;
               extraY = 42;
               break;
            case 1:
               shiftX = 8;
               shiftY = -3;
               extraX = 13;
               extraY = 42;
               break;
            case 2:
               shiftX = 60;
               shiftY = 20;
               extraX = 42;
               extraY = 13;
               break;
            case 3:
               shiftX = -22;
               shiftY = 20;
               extraX = 42;
               extraY = 13;
            }

            frame = 1;
         }

         // Three 42-pixel segments alternate source frames. Example: facing 0, odd index, gives
         // shiftY 70, 112 and 154, so the segments sit 70, 112 and 154 pixels above the player.
         for(int segment = 0; segment < 3; ++segment) {
            this.drawClippedImage(this.effectImages[0], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY, extraX, extraY, frame * extraX, 0);
            if (frame == 0) {
               frame = 1;
            } else {
               frame = 0;
            }

            switch(this.facing) {
            case 0:
               shiftY += 42;
               break;
            case 1:
               shiftY -= 42;
               break;
            case 2:
               shiftX += 42;
               break;
            case 3:
               shiftX -= 42;
            }
         }
         break;
      }
      case 6:
         // Swing images only draw for action indexes 2 to 6, which index the five offset frames,
         // plus a fixed 6-pixel adjustment; actionType picks the image from 14 upward.
         if (this.actionIndex < 7 && this.actionIndex > 1) {
            shiftX = swingOffsets[this.facing][this.actionIndex - 2][0] + 6;
            shiftY = swingOffsets[this.facing][this.actionIndex - 2][1] + 6;
            this.drawImage(this.hudImages[this.actionType - 14], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY);
         }

         // The mark count depends on actionType: 17 gives 5, 18 gives 15, and 19 or anything else
         // gives none.
         if (this.actionType == 17) {
            markCount = 5;
         } else if (this.actionType == 18) {
            markCount = 15;
         } else if (this.actionType == 19) {
            markCount = 0;
         }

         for(int slot = 0; slot < markCount; ++slot) {
            // Same bottom-centre placement and countdown as the marks in type 3, but read from
            // effectSlotsC.
            if (this.effectSlotsC != null && this.effectSlotsC[slot][2] > 0) {
               int markX = this.effectSlotsC[slot][0] * 16 + this.playerX % 16;
               int playerOffset = this.playerY % 16;
               if (playerOffset == 0) {
                  playerOffset = 16;
               }

               int markY = (this.effectSlotsC[slot][1] + 1) * 16 - (16 - playerOffset);
               this.drawClippedImage(this.effectImages[0], markX - this.cameraX2 + this.offsetX - 8, markY - this.cameraY + this.offsetY - 16, 16, 16, (4 - this.effectSlotsC[slot][2]) * 16, 0);
               --this.effectSlotsC[slot][2];
            }
         }
         break;
      default:
         break;
      }

      // The player is drawn last so it sits above the effects; player 0 and other indexes use
      // different draw routines.
      if (effectType != 2) {
         if (this.playerIndex == 0) {
            this.drawPlayer();
         } else {
            this.drawPlayerSprite();
         }
      } else {
         // Type 2 swaps the player for two icon strips that alternate frames with frameCounter:
         // source x 0 or 27 for the 27-wide strip and 104 or 117 for the 13-wide one.
         this.drawClippedImage(this.iconImages[9], this.playerX - this.cameraX2 + this.offsetX - 13, this.playerY - this.cameraY + this.offsetY - 18, 27, 18, this.frameCounter % 2 * 27, 0);
         this.drawClippedImage(this.iconImages[0], this.playerX - this.cameraX2 + this.offsetX - 6, this.playerY - this.cameraY + this.offsetY - 18 - 8, 13, 12, this.frameCounter % 2 * 13 + 104, 0);
         // The range check skips the overlay when actionIndex is 0 or past the end of
         // effectImages.
         if (this.actionIndex - 1 >= 0 && this.actionIndex - 1 <= this.effectImages.length - 1) {
            this.drawImage(this.effectImages[this.actionIndex - 1], this.playerX - this.cameraX2 + this.offsetX - shiftX, this.playerY - this.cameraY + this.offsetY - shiftY);
         }
      }

      // These eight slots hold screen pixel positions, drawn without camera or offset, and this
      // pass runs after the player so it appears on top.
      if (effectType == 7) {
         for(int slot = 0; slot < 8; ++slot) {
            if (this.attackTiles[slot][2] != 0) {
               int markX = this.attackTiles[slot][0] - 6;
               int markY = this.attackTiles[slot][1] - 6;
               this.drawImage(this.hudImages[this.actionType - 14], markX, markY);
            }

            if (this.effectSlotsC[slot][2] > 0) {
               int markX = this.effectSlotsC[slot][0] - 8;
               int markY = this.effectSlotsC[slot][1] - 16;
               this.drawClippedImage(this.effectImages[0], markX, markY, 16, 16, (4 - this.effectSlotsC[slot][2]) * 16, 0);
               --this.effectSlotsC[slot][2];
            }
         }
      }
   }

    /*
     * Runs the special actions of a tile-based battle, one frame per call to updateAction, on state
     * shared through the fields of this canvas. The code switches on actionType and uses actionIndex
     * as that action's frame counter. At fixed frames it calls playSound, loads images, or writes
     * effect entries into attackTiles, effectSlotsB and effectSlotsC. On an action's last frame it
     * sets state 2, hitType and hitFlag on each enemy in enemyActors whose tile or pixel position falls
     * inside the action's area. It then drops the effect tables and images and resets the action
     * fields, returning stage to 1. Apart from the second branch of action 7, the cases index the
     * effect tables without allocating them, so those tables must exist before such an action starts.
     */

    /**
     * Rows of {tileX, tileY, ring marker} for the first ring; effectSlotsB and effectSlotsC hold
     * the second and third rings the same way.
     *
	 * Each row holds an x, a y and a third value. In most actions the third value is a countdown
	 * that starts at 4, and 0 means the row is inactive. In action 19 x and y are pixel positions
	 * and the third value is the target y.
	 */
	public int[][] attackTiles;

    /**
     * playerX, playerY are pixel positions and cursorX, cursorY the tile they occupy; forcedFacing
     * is the side-step direction used to slide around a blocked corner, or -1 when not sliding.
     */
    // Player position in pixels and the tile the player stands on
    /**
     * Player pixel position, compared against actor posX and posY to choose headings and check
     * ranges.
     *
     * Pixel coordinates, compared against the probed pixel position in canStep through absDiff.
     *
     * Player x in pixels. playerX % 16 == 8 is the test for standing on the centre of a tile
     * column. For column 6 that is x = 6 * 16 + 8 = 104.
     *
     * Pixel position: playerX is a tile's horizontal centre, playerY its bottom edge; cursorX and
     * cursorY hold the tile.
     *
	 * Pixel position of the player; actions 15 and 16 compare enemy posX and posY against it.
	 */
	public int playerX;

    /**
     * Camera origin in pixels; drawEffects subtracts cameraX2 and cameraY from bullet positions to
     * get screen coordinates.
     *
     * Horizontal view offset in pixels. Events 24 and 30 move it by hand while cameraFollow is
     * false. For example, event 24 adds 8 four times, a 32-pixel pan.
     *
	 * Pixel origin of the view; with screenWidth and screenHeight it bounds the visible area used
	 * by actions 15, 16 and 19.
	 */
	public int cameraX2;

    /**
     * Tile coordinates compared against actor tileX and tileY for same-row or same-column checks
     * and for the kind 5 catch area.
     *
     * Tile coordinates, compared with cell indices in canStep and used to place event sprites in
     * initEvents.
     *
     * Tile column and row of the player. Scripts compare them with fixed or relative tiles to
     * decide when a step has reached its target.
     *
	 * Tile the current action is centred on; the areas of actions 7, 15, 16, 17 and 18 are all
	 * offsets from it.
	 */
	public int cursorX;

	/**
	 * Filled by action 7 on its first frame and set to null when any action finishes.
	 */
	public Image[] effectImages;

	/**
	 * Copied into each affected enemy's statusLimit by action 4.
	 */
	public int skillStunTime;

    /**
     * Cell counts of the three rings, as copied from sizeTable for the current level.
     *
	 * Number of live rows in attackTiles, effectSlotsB and effectSlotsC, at indexes 0, 1 and 2. A
	 * null value means no tables are allocated, and the cleanup at the end checks for it.
	 */
	public int[] effectCounts;

	/**
	 * Advances the running special action by one frame; once it has finished,
	 * marks the enemies it hits and clears the action state.
	 */
	public final void updateAction() {
		// doneFlag becomes 1 only on an action's last frame, which triggers hit checks and cleanup
		// after the switch. nextX and nextY hold the target tile derived from facing.
		int doneFlag = 0;
		int nextX = 0;
		int nextY = 0;
		switch (actionType) {
		case 1:
			switch (actionIndex) {
			// Action 1 works only when actionIndex is 3. While cameraX is positive, each call
			// spends one frame counting down every live entry. For example, cameraX 3 gives three
			// ticking calls, and the fourth call resolves hits.
			case 3:
				if (attackActive > 0) {
					attackActive--;
					for (int i = 0; i < effectCounts[0]; i++)
						if (attackTiles[i][2] > 0)
							attackTiles[i][2]--;
					for (int i = 0; i < effectCounts[1]; i++) {
						// Fires playSound(9, false) when the first entry still holds its starting value
						// 4, so it fires on the first tick after the entry is placed.
						if (i == 0 && effectSlotsB[i][2] == 4)
							playSound(9, false);
						if (effectSlotsB[i][2] > 0)
							effectSlotsB[i][2]--;
					}
					for (int i = 0; i < effectCounts[2]; i++) {
						if (i == 0 && effectSlotsC[i][2] == 4)
							playSound(9, false);
						if (effectSlotsC[i][2] > 0)
							effectSlotsC[i][2]--;
					}
					break;
				}
				// After the countdown, every live entry of the three tables is matched against
				// enemy tiles, and each match is hit with hitType 2 (skill 1).
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < effectCounts[i]; j++) {
						int x = 0;
						int y = 0;
						if (i == 0) {
							x = attackTiles[j][0];
							y = attackTiles[j][1];
						} else if (i == 1) {
							x = effectSlotsB[j][0];
							y = effectSlotsB[j][1];
						} else {
							x = effectSlotsC[j][0];
							y = effectSlotsC[j][1];
						}
						if (x != 0 || y != 0)
							for (int k = 0; k < enemyCount; k++)
								if (x == enemyActors[k].tileX && y == enemyActors[k].tileY) {
									enemyActors[k].hitType = 2;
									enemyActors[k].hitSkill = 1;
									enemyActors[k].hitFlag = 1;
								}
					}
				doneFlag = 1;
				break;
			}
			break;
		case 3:
			// Action 3 spends eight frames (actionIndex 0 to 7), calling playSound(11, false) on the
			// first, then heals the current character.
			if (actionIndex == 0)
				playSound(11, false);
			if (actionIndex < 7) {
				actionIndex++;
				break;
			}
			int curHP = gameData.entries[playerIndex].hitPoints;
			int maxHP = gameData.entries[playerIndex].maxHitPoints;
			// The heal depends on gameData.items[0][2]: values 1 to 6 add fixed amounts, 7 adds
			// two thirds of max, 8 fills, and any other value adds nothing. For example, hp 120,
			// maxHp 300 and value 7 give 120 + 200 = 320, clamped to 300.
			switch (gameData.skillTable[0][2]) {
			case 1:
				curHP += 60;
				break;
			case 2:
				curHP += 100;
				break;
			case 3:
				curHP += 140;
				break;
			case 4:
				curHP += 200;
				break;
			case 5:
				curHP += 250;
				break;
			case 6:
				curHP += 300;
				break;
			case 7:
				// Multiplies before dividing in integer math, so a maxHP of 100 adds 66.
				curHP += maxHP * 2 / 3;
				break;
			case 8:
				curHP = maxHP;
				break;
			}
			if (curHP >= maxHP)
				curHP = maxHP;
			gameData.entries[playerIndex].hitPoints = curHP;
			doneFlag = 1;
			break;
		case 4:
			// After eight frames, applies a status to the enemies listed in effectSlotsC. Row 0's
			// second value is the count, and each row's first value is an index into enemyActors.
			if (actionIndex < 8) {
				actionIndex++;
				break;
			}
			if (effectSlotsC[0][1] > 0)
				for (int i = 0; i < effectSlotsC[0][1]; i++) {
					// Status type 3 and mode 4, starting at the current frameCounter with its
					// counters zeroed.
					enemyActors[effectSlotsC[i][0]].mode = 3;
					enemyActors[effectSlotsC[i][0]].stunStart = frameCounter;
					enemyActors[effectSlotsC[i][0]].stunDuration = skillStunTime;
					enemyActors[effectSlotsC[i][0]].attackFrame = 0;
					enemyActors[effectSlotsC[i][0]].animDir = 4;
					enemyActors[effectSlotsC[i][0]].attacking = 0;
					enemyActors[effectSlotsC[i][0]].countdown = 0;
				}
			doneFlag = 1;
			break;
		case 7:
			if (playerIndex == 0) {
				// Variant for playerIndex 0: loads four images on the first frame, waits until
				// actionIndex reaches 4, then hits two three-tile columns beside the cursor.
				if (actionIndex == 0) {
					setResourceLoader(135, iconLoader);
					effectImages = new Image[4];
					for (int i = 0; i < 4; i++)
						effectImages[i] = loadImage(138 + i - 1);
				}
				if (actionIndex >= 4) {
					for (int i = 0; i < 2; i++) {
						int x = 0;
						int y = 0;
						if (i == 0) {
							x = cursorX - 1;
							y = cursorY - 1;
						} else {
							x = cursorX + 1;
							y = cursorY - 1;
						}
						// y + j spans rows cursorY - 1 to cursorY + 1; the left column gets
						// hitDirection 2 and the right column 3.
						for (int j = 0; j < 3; j++)
							for (int k = 0; k < enemyCount; k++)
								if (x == enemyActors[k].tileX && y + j == enemyActors[k].tileY) {
									enemyActors[k].hitType = 2;
									enemyActors[k].hitSkill = 7;
									enemyActors[k].hitFlag = 1;
									if (i == 0)
										enemyActors[k].hitDir = 2;
									else
										enemyActors[k].hitDir = 3;
								}
					}
					doneFlag = 1;
				} else {
					actionIndex++;
				}
			} else {
				// This variant allocates its own effect tables on the first frame. It then spins
				// for twelve frames and hits the tiles left and right of the cursor at the end.
				if (actionIndex == 0) {
					setResourceLoader(135, iconLoader);
					effectImages = new Image[1];
					effectImages[0] = loadImage(127);
					effectCounts = new int[3];
					attackTiles = new int[8][3];
					playSound(9, false);
				}
				if (actionIndex >= 12) {
					for (int i = 0; i < 2; i++) {
						int x = 0;
						int y = 0;
						if (i == 0) {
							x = cursorX - 1;
							y = cursorY;
						} else {
							x = cursorX + 1;
							y = cursorY;
						}
						for (int j = 0; j < enemyCount; j++)
							if (x == enemyActors[j].tileX && y == enemyActors[j].tileY) {
								enemyActors[j].hitType = 2;
								enemyActors[j].hitSkill = 7;
								enemyActors[j].hitFlag = 1;
								if (i == 0)
									enemyActors[j].hitDir = 2;
								else
									enemyActors[j].hitDir = 3;
							}
					}
					// Only this variant resets turnState and attackLevel.
					attackRunning = 0;
					attackLevel = 0;
					doneFlag = 1;
				} else {
					actionIndex++;
					// attackLevel counts down from 2, so facing advances every second call through
					// 0, 3, 1, 2 and back to 0, up to frame 9.
					if (actionIndex < 10) {
						if (attackLevel > 1)
							attackLevel--;
						else {
							// turn to the next direction
							if (facing == 0)
								facing = 3;
							else if (facing == 1)
								facing = 2;
							else if (facing == 2)
								facing = 0;
							else
								facing = 1;
							attackLevel = 2;
						}
					}
					switch (actionIndex) {
					case 1:
					case 3:
					case 5:
					case 7:
					case 9:
						switch (facing) {
						case 0:
							nextX = cursorX;
							nextY = cursorY - 1;
							break;
						case 1:
							nextX = cursorX;
							nextY = cursorY + 1;
							break;
						case 2:
							nextX = cursorX - 1;
							nextY = cursorY;
							break;
						case 3:
							nextX = cursorX + 1;
							nextY = cursorY;
							break;
						}
						// Odd frames 1, 3, 5, 7 and 9 map to rows 0 to 4, each recording the tile
						// in front of the current facing with countdown 4.
						attackTiles[actionIndex / 2][0] = nextX;
						attackTiles[actionIndex / 2][1] = nextY;
						attackTiles[actionIndex / 2][2] = 4;
						break;
					}
				}
			}
			// Both variants of action 7 end by also hitting the tiles directly above and below the
			// cursor, with hitDirection 0 and 1.
			if (doneFlag == 1)
				for (int i = 0; i < 2; i++) {
					int x = 0;
					int y = 0;
					if (i == 0) {
						x = cursorX;
						y = cursorY - 1;
					} else {
						x = cursorX;
						y = cursorY + 1;
					}
					for (int j = 0; j < enemyCount; j++)
						if (x == enemyActors[j].tileX && y == enemyActors[j].tileY) {
							enemyActors[j].hitType = 2;
							enemyActors[j].hitSkill = 7;
							enemyActors[j].hitFlag = 1;
							if (i == 0)
								enemyActors[j].hitDir = 0;
							else
								enemyActors[j].hitDir = 1;
						}
				}
			break;
		case 15:
			// Actions 15 and 16 end once actionIndex has reached 9. playSound(22, false) fires when the
			// stepped index is 1, 5 or 9, including on the final call where it stays at 9.
			if (actionIndex < 9)
				actionIndex++;
			else
				doneFlag = 1;
			if (actionIndex % 4 == 1)
				playSound(22, false);
			break;
		case 16:
			if (actionIndex < 9)
				actionIndex++;
			else
				doneFlag = 1;
			if (actionIndex % 4 == 1)
				playSound(22, false);
			break;
		case 17:
			// Action 17 ends after actionIndex reaches 11. The target is two tiles ahead of the
			// cursor along facing.
			if (actionIndex < 11)
				actionIndex++;
			else
				doneFlag = 1;
			if (actionIndex == 1)
				playSound(7, false);
			else if (actionIndex == 10)
				stopMusic();
			switch (facing) {
			case 0:
				nextX = cursorX;
				nextY = cursorY - 2;
				break;
			case 1:
				nextX = cursorX;
				nextY = cursorY + 2;
				break;
			case 2:
				nextX = cursorX - 2;
				nextY = cursorY;
				break;
			case 3:
				nextX = cursorX + 2;
				nextY = cursorY;
				break;
			}
			// Frame 6 places the centre in row 0, and frame 8 adds its four neighbours in rows 1
			// to 4, making a plus shape. For example, cursor (5,5) facing 3 gives centre (7,5)
			// with (6,5), (8,5), (7,4) and (7,6).
			if (actionIndex == 6) {
				playSound(9, false);
				effectSlotsC[0][0] = nextX;
				effectSlotsC[0][1] = nextY;
				effectSlotsC[0][2] = 4;
			} else if (actionIndex == 8) {
				playSound(9, false);
				effectSlotsC[1][0] = nextX - 1;
				effectSlotsC[1][1] = nextY;
				effectSlotsC[1][2] = 4;
				effectSlotsC[2][0] = nextX + 1;
				effectSlotsC[2][1] = nextY;
				effectSlotsC[2][2] = 4;
				effectSlotsC[3][0] = nextX;
				effectSlotsC[3][1] = nextY - 1;
				effectSlotsC[3][2] = 4;
				effectSlotsC[4][0] = nextX;
				effectSlotsC[4][1] = nextY + 1;
				effectSlotsC[4][2] = 4;
			}
			break;
		case 18:
			// Action 18 ends after 14 frames and builds a 5 by 3 block in rows 0 to 14. Frame 6
			// places a three-tile line along facing through the target, frame 8 adds lines offset
			// by 1 on each side, and frame 10 adds lines offset by 2. For example, cursor (5,5)
			// facing 0 targets (5,3): column x=5, then 4 and 6, then 3 and 7, each covering y 2 to
			// 4.
			if (actionIndex < 14)
				actionIndex++;
			else
				doneFlag = 1;
			if (actionIndex == 1)
				playSound(7, false);
			switch (facing) {
			case 0:
				nextX = cursorX;
				nextY = cursorY - 2;
				break;
			case 1:
				nextX = cursorX;
				nextY = cursorY + 2;
				break;
			case 2:
				nextX = cursorX - 2;
				nextY = cursorY;
				break;
			case 3:
				nextX = cursorX + 2;
				nextY = cursorY;
				break;
			}
			if (actionIndex == 6) {
				playSound(9, false);
				switch (facing) {
				case 0:
				case 1:
					effectSlotsC[1][0] = nextX;
					effectSlotsC[1][1] = nextY - 1;
					effectSlotsC[2][0] = nextX;
					effectSlotsC[2][1] = nextY + 1;
					break;
				case 2:
				case 3:
					effectSlotsC[1][0] = nextX - 1;
					effectSlotsC[1][1] = nextY;
					effectSlotsC[2][0] = nextX + 1;
					effectSlotsC[2][1] = nextY;
					break;
				}
				effectSlotsC[0][0] = nextX;
				effectSlotsC[0][1] = nextY;
				effectSlotsC[0][2] = 4;
				effectSlotsC[1][2] = 4;
				effectSlotsC[2][2] = 4;
			} else if (actionIndex == 8) {
				playSound(9, false);
				switch (facing) {
				case 0:
				case 1:
					nextX--;
					break;
				case 2:
				case 3:
					nextY--;
					break;
				}
				switch (facing) {
				case 0:
				case 1:
					effectSlotsC[4][0] = nextX;
					effectSlotsC[4][1] = nextY - 1;
					effectSlotsC[5][0] = nextX;
					effectSlotsC[5][1] = nextY + 1;
					break;
				case 2:
				case 3:
					effectSlotsC[4][0] = nextX - 1;
					effectSlotsC[4][1] = nextY;
					effectSlotsC[5][0] = nextX + 1;
					effectSlotsC[5][1] = nextY;
					break;
				}
				effectSlotsC[3][0] = nextX;
				effectSlotsC[3][1] = nextY;
				effectSlotsC[3][2] = 4;
				effectSlotsC[4][2] = 4;
				effectSlotsC[5][2] = 4;
				switch (facing) {
				case 0:
				case 1:
					nextX += 2;
					break;
				case 2:
				case 3:
					nextY += 2;
					break;
				}
				switch (facing) {
				case 0:
				case 1:
					effectSlotsC[7][0] = nextX;
					effectSlotsC[7][1] = nextY - 1;
					effectSlotsC[8][0] = nextX;
					effectSlotsC[8][1] = nextY + 1;
					break;
				case 2:
				case 3:
					effectSlotsC[7][0] = nextX - 1;
					effectSlotsC[7][1] = nextY;
					effectSlotsC[8][0] = nextX + 1;
					effectSlotsC[8][1] = nextY;
					break;
				}
				effectSlotsC[6][0] = nextX;
				effectSlotsC[6][1] = nextY;
				effectSlotsC[6][2] = 4;
				effectSlotsC[7][2] = 4;
				effectSlotsC[8][2] = 4;
			} else if (actionIndex == 10) {
				playSound(9, false);
				switch (facing) {
				case 0:
				case 1:
					// nextX and nextY are recomputed from facing each call, so an offset of -2
					// then +4 reaches both outer lines.
					nextX -= 2;
					break;
				case 2:
				case 3:
					nextY -= 2;
					break;
				}
				switch (facing) {
				case 0:
				case 1:
					effectSlotsC[10][0] = nextX;
					effectSlotsC[10][1] = nextY - 1;
					effectSlotsC[11][0] = nextX;
					effectSlotsC[11][1] = nextY + 1;
					break;
				case 2:
				case 3:
					effectSlotsC[10][0] = nextX - 1;
					effectSlotsC[10][1] = nextY;
					effectSlotsC[11][0] = nextX + 1;
					effectSlotsC[11][1] = nextY;
					break;
				}
				effectSlotsC[9][0] = nextX;
				effectSlotsC[9][1] = nextY;
				effectSlotsC[9][2] = 4;
				effectSlotsC[10][2] = 4;
				effectSlotsC[11][2] = 4;
				switch (facing) {
				case 0:
				case 1:
					nextX += 4;
					break;
				case 2:
				case 3:
					nextY += 4;
					break;
				}
				switch (facing) {
				case 0:
				case 1:
					effectSlotsC[13][0] = nextX;
					effectSlotsC[13][1] = nextY - 1;
					effectSlotsC[14][0] = nextX;
					effectSlotsC[14][1] = nextY + 1;
					break;
				case 2:
				case 3:
					effectSlotsC[13][0] = nextX - 1;
					effectSlotsC[13][1] = nextY;
					effectSlotsC[14][0] = nextX + 1;
					effectSlotsC[14][1] = nextY;
					break;
				}
				effectSlotsC[12][0] = nextX;
				effectSlotsC[12][1] = nextY;
				effectSlotsC[12][2] = 4;
				effectSlotsC[13][2] = 4;
				effectSlotsC[14][2] = 4;
			}
			break;
		case 19:
			// Action 19 starts up to eight pieces at set frames as pixel x, start y and target y,
			// some beginning at screenWidth.
			switch (actionIndex) {
			case 1:
				attackTiles[0][0] = 98;
				attackTiles[0][1] = 9;
				attackTiles[0][2] = 85;
				playSound(7, false);
				break;
			case 3:
				attackTiles[1][0] = screenWidth;
				attackTiles[1][1] = 33;
				attackTiles[1][2] = 95;
				playSound(7, false);
				break;
			case 5:
				attackTiles[2][0] = 80;
				attackTiles[2][1] = 0;
				attackTiles[2][2] = 41;
				playSound(7, false);
				break;
			case 6:
				attackTiles[3][0] = screenWidth;
				attackTiles[3][1] = 0;
				attackTiles[3][2] = 57;
				break;
			case 8:
				attackTiles[4][0] = 66;
				attackTiles[4][1] = 1;
				attackTiles[4][2] = 17;
				attackTiles[5][0] = screenWidth;
				attackTiles[5][1] = 50;
				attackTiles[5][2] = 85;
				break;
			case 10:
				attackTiles[6][0] = screenWidth;
				attackTiles[6][1] = 0;
				attackTiles[6][2] = 25;
				attackTiles[7][0] = screenWidth;
				attackTiles[7][1] = 40;
				attackTiles[7][2] = 57;
				break;
			}
			// move each falling piece diagonally until it reaches its target height
			boolean soundPlayed = false;
			// An active piece moves 16 left and 16 down per frame. One that starts at y 0 with
			// target 41 moves to 16, 32 and 48 and lands on the next call. Landing zeroes its
			// target, copies the point into the matching effectSlotsC row with countdown 4, and
			// fires playSound(7, false) at most once per frame.
			for (int i = 0; i < 8; i++) {
				if (attackTiles[i][2] == 0)
					continue;
				if (attackTiles[i][1] < attackTiles[i][2]) {
					attackTiles[i][0] -= 16;
					attackTiles[i][1] += 16;
					continue;
				}
				attackTiles[i][2] = 0;
				effectSlotsC[i][0] = attackTiles[i][0];
				effectSlotsC[i][1] = attackTiles[i][1];
				effectSlotsC[i][2] = 4;
				if (!soundPlayed) {
					playSound(7, false);
					soundPlayed = true;
				}
			}
			// Runs until actionIndex reaches 20; the hit check at the end covers every enemy on
			// screen.
			if (actionIndex < 20)
				actionIndex++;
			else
				doneFlag = 1;
			break;
		}
		if (doneFlag == 1) {
			// Actions 15 and 16 hit enemies in the cursor's column or row that lie between the
			// player's pixel position and the view edge in the facing direction, inclusive at the
			// player.
			if (actionType == 15 || actionType == 16)
				switch (facing) {
				case 0:
					for (int i = 0; i < enemyCount; i++)
						if (enemyActors[i].tileX == cursorX && enemyActors[i].pixelY > cameraY && enemyActors[i].pixelY <= playerY) {
							enemyActors[i].hitType = 2;
							enemyActors[i].hitSkill = actionType;
							enemyActors[i].hitFlag = 1;
							enemyActors[i].hitDir = 0;
						}
					break;
				case 1:
					for (int i = 0; i < enemyCount; i++)
						if (enemyActors[i].tileX == cursorX && enemyActors[i].pixelY <= cameraY + screenHeight - 32 && enemyActors[i].pixelY >= playerY) {
							enemyActors[i].hitType = 2;
							enemyActors[i].hitSkill = actionType;
							enemyActors[i].hitFlag = 1;
							enemyActors[i].hitDir = 1;
						}
					break;
				case 2:
					for (int i = 0; i < enemyCount; i++)
						if (enemyActors[i].tileY == cursorY && enemyActors[i].pixelX > cameraX2 && enemyActors[i].pixelX <= playerX) {
							enemyActors[i].hitType = 2;
							enemyActors[i].hitSkill = actionType;
							enemyActors[i].hitFlag = 1;
							enemyActors[i].hitDir = 2;
						}
					break;
				case 3:
					for (int i = 0; i < enemyCount; i++)
						if (enemyActors[i].tileY == cursorY && enemyActors[i].pixelX <= cameraX2 + screenWidth && enemyActors[i].pixelX >= playerX) {
							enemyActors[i].hitType = 2;
							enemyActors[i].hitSkill = actionType;
							enemyActors[i].hitFlag = 1;
							enemyActors[i].hitDir = 3;
						}
					break;
				}
			else if (actionType == 19) {
				// Action 19 hits every enemy whose pixel position lies inside the view rectangle,
				// edges included.
				for (int i = 0; i < enemyCount; i++)
					if (enemyActors[i].pixelX <= cameraX2 + screenWidth && enemyActors[i].pixelX >= cameraX2 && enemyActors[i].pixelY <= cameraY + screenHeight && enemyActors[i].pixelY >= cameraY) {
						enemyActors[i].hitType = 2;
						enemyActors[i].hitSkill = actionType;
						enemyActors[i].hitFlag = 1;
					}
			} else if (actionType == 17) {
				// Action 17 checks rows 0 to 4 and action 18 checks rows 0 to 14; an enemy
				// matching several rows just receives the same values again.
				for (int i = 0; i < enemyCount; i++) {
					for (int j = 0; j < 5; j++)
						if (effectSlotsC[j][0] == enemyActors[i].tileX && effectSlotsC[j][1] == enemyActors[i].tileY) {
							enemyActors[i].hitType = 2;
							enemyActors[i].hitSkill = actionType;
							enemyActors[i].hitFlag = 1;
						}
				}
			} else if (actionType == 18) {
				for (int i = 0; i < enemyCount; i++) {
					for (int j = 0; j < 5 * 3; j++)
						if (effectSlotsC[j][0] == enemyActors[i].tileX && effectSlotsC[j][1] == enemyActors[i].tileY) {
							enemyActors[i].hitType = 2;
							enemyActors[i].hitSkill = actionType;
							enemyActors[i].hitFlag = 1;
						}
				}
			}
			// Drops all four effect tables together, keyed on effectCounts being set.
			if (effectCounts != null) {
				effectCounts = null;
				attackTiles = null;
				effectSlotsB = null;
				effectSlotsC = null;
			}
			actionRunning = 0;
			chargingSkill = 0;
			attackActive = 0;
			stage = 1;
			effectImages = null;
		}
	}

	/**
	 * Used by action 1 as a countdown of ticking frames.
	 */
	public int attackActive;

    /**
     * Number of leading enemyActors slots that updateEnemies processes on each call.
     *
     * Number of entries in actors that the loops visit. Events 12, 17 and 29 address
     * actors[actorCount - 1], so those events need actorCount of at least 1.
     *
	 * Number of entries in enemyActors that the hit checks scan.
	 */
	public byte enemyCount;

    /**
     * Shared game record that scripts edit. eventFlags[0][n] and eventFlags[1][n] are always set
     * together when a script completes. entries hold item slots and tables. dialogLines receives
     * each text block loaded through readTexts.
     *
     * Its entries are indexed by playerIndex; stats[0][0] and iconIds are read by the image
     * loaders.
     *
	 * Supplies each character's hp and maxHp and the heal selector items[0][2] used by action 3.
	 */
	public FrameData gameData;

	/**
	 * Same row layout as attackTiles. Action 4 reads it as a list of enemy indexes, and actions
	 * 17, 18 and 19 write their hit tiles into it.
	 */
	public int[][] effectSlotsC;

    /*
     * Runs the skill, item and reward logic of a tile-based game canvas, reading levels from the
     * counters in gameData. setupForm loads effect images and allocates the ring-cell arrays that
     * buildRingCells later fills around the cursor, so for forms 15 to 19 it must run first.
     * collectNearbySprites reuses effectSlotsC as a list of visible enemy indices, overwriting any
     * ring cells stored there. checkLevelUp sets damage and chargeFrames when its threshold is passed,
     * and onEnemyDefeated pays money and experience from enemyStats.
     */

	/** Fills the three rings of tile offsets around the cursor according to the current level. */
	public final void buildRingCells() {
		final int[][] ring4 = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};
		final int[][] ring8 = {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
		final int[][] ring16 =
				{{-2, -2}, {-1, -2}, {0, -2}, {1, -2}, {2, -2}, {-2, -1}, {2, -1}, {-2, 0}, {2, 0},
						{-2, 1}, {2, 1}, {-2, 2}, {-1, 2}, {0, 2}, {1, 2}, {2, 2}};
		final int[][] ring24 = {{-3, -3}, {-2, -3}, {-1, -3}, {0, -3}, {1, -3}, {2, -3}, {3, -3},
				{-3, -2}, {3, -2}, {-3, -1}, {3, -1}, {-3, 0}, {3, 0}, {-3, 1}, {3, 1}, {-3, 2},
				{3, 2}, {-3, 3}, {-2, 3}, {-1, 3}, {0, 3}, {1, 3}, {2, 3}, {3, 3}};
		// cell counts of the first, second and third ring per level
		final int[][] sizeTable = {{4, 0, 0}, {8, 0, 0}, {4, 4, 0}, {8, 8, 0}, {8, 16, 0},
				{4, 4, 4}, {8, 8, 8}, {8, 16, 24}};
		// Ends as 4, 5 or 6 for the outermost ring filled, or stays 0 if no ring matched.
		attackActive = 0;

		for (int pass = 0; pass < 3; pass++) {
			// The level in skillTable[0][0] must be 1 to 8 to index sizeTable; for example level 5
			// picks {8, 16, 0}, giving eight cells in attackTiles, sixteen in effectSlotsB, none
			// in effectSlotsC, and cameraX 5.
			effectCounts[0] = sizeTable[gameData.skillTable[0][0] - 1][0];
			effectCounts[1] = sizeTable[gameData.skillTable[0][0] - 1][1];
			effectCounts[2] = sizeTable[gameData.skillTable[0][0] - 1][2];
		}

		switch (effectCounts[0]) {
			case 4:
				for (int cell = 0; cell < 4; cell++) {
					this.attackTiles[cell][0] = this.cursorX + ring4[cell][0];
					this.attackTiles[cell][1] = this.cursorY + ring4[cell][1];
					// The third column marks the ring: 4 for the first, 5 for the second, 6 for
					// the third.
					this.attackTiles[cell][2] = 4;
				}
				attackActive = 4;
			default:
				break;
			case 8:
				for (int cell = 0; cell < 8; cell++) {
					this.attackTiles[cell][0] = this.cursorX + ring8[cell][0];
					this.attackTiles[cell][1] = this.cursorY + ring8[cell][1];
					this.attackTiles[cell][2] = 4;
				}
				attackActive = 4;
		}

		switch (effectCounts[1]) {
			case 4:
				for (int cell = 0; cell < 4; cell++) {
					// Scaling the four offsets by 2 puts the cells two tiles away on the axes;
					// with the cursor at (5,5) they are (5,3), (3,5), (7,5) and (5,7).
					this.effectSlotsB[cell][0] = this.cursorX + ring4[cell][0] * 2;
					this.effectSlotsB[cell][1] = this.cursorY + ring4[cell][1] * 2;
					this.effectSlotsB[cell][2] = 5;
				}
				attackActive = 5;
			default:
				break;
			case 8:
				for (int cell = 0; cell < 8; cell++) {
					this.effectSlotsB[cell][0] = this.cursorX + ring8[cell][0] * 2;
					this.effectSlotsB[cell][1] = this.cursorY + ring8[cell][1] * 2;
					this.effectSlotsB[cell][2] = 5;
				}
				attackActive = 5;
				break;
			case 16:
				for (int cell = 0; cell < 16; cell++) {
					// ring16 already holds the full border at distance 2, so it is not scaled.
					this.effectSlotsB[cell][0] = this.cursorX + ring16[cell][0];
					this.effectSlotsB[cell][1] = this.cursorY + ring16[cell][1];
					this.effectSlotsB[cell][2] = 5;
				}
				attackActive = 5;
		}

		switch (effectCounts[2]) {
			case 4:
				for (int cell = 0; cell < 4; cell++) {
					this.effectSlotsC[cell][0] = this.cursorX + ring4[cell][0] * 3;
					this.effectSlotsC[cell][1] = this.cursorY + ring4[cell][1] * 3;
					this.effectSlotsC[cell][2] = 6;
				}
				attackActive = 6;
				return;
			default:
				break;
			case 8:
				for (int cell = 0; cell < 8; cell++) {
					this.effectSlotsC[cell][0] = this.cursorX + ring8[cell][0] * 3;
					this.effectSlotsC[cell][1] = this.cursorY + ring8[cell][1] * 3;
					this.effectSlotsC[cell][2] = 6;
				}
				attackActive = 6;
				return;
			case 24:
				for (int cell = 0; cell < 24; cell++) {
					this.effectSlotsC[cell][0] = this.cursorX + ring24[cell][0];
					this.effectSlotsC[cell][1] = this.cursorY + ring24[cell][1];
					this.effectSlotsC[cell][2] = 6;
				}
				attackActive = 6;
		}

	}

	public final void loadTimeSettings() {
		final int[] durationTable = {15, 20, 30, 40, 50, 60, 77, 99};
		final int[] buffTable = {3, 6, 9, 12, 15, 18, 30, 40, 27, 30};
		// The level in skillTable[0][1] indexes both tables; level 3 gives buffDuration 30 and
		// buffCharges 9.
		buffDuration = durationTable[gameData.skillTable[0][1] - 1];
		buffCharges = buffTable[gameData.skillTable[0][1] - 1];
	}

	/** Collects the indices of active enemies on the visible tiles into effectSlotsC; the count goes to effectSlotsC[0][1]. */
	public final void collectNearbySprites() {
		int found = 0;
		final int[] maxSpawnTable = {12, 15, 20, 25, 30, 40, 50, 60, 0, 0};

		// Tiles are 16 pixels, so the scan covers 15 columns and 16 rows from the camera's tile;
		// cameraX2 40 starts at column 2 and stops before 17.
		int endColumn = this.cameraX2 / 16 + 15;
		int endRow;
		if ((endRow = this.cameraY / 16 + 16) > this.mapTiles.length) {
			endRow = this.mapTiles.length;
		}

		// The column limit is taken from the last row's length.
		if (endColumn > this.mapTiles[this.mapTiles.length - 1].length) {
			endColumn = this.mapTiles[this.mapTiles.length - 1].length;
		}

		for (int row = this.cameraY / 16; row < endRow; ++row) {
			for (int column = this.cameraX2 / 16; column < endColumn; ++column) {
				for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
					if (this.enemyActors[enemy].active == 1 && this.enemyActors[enemy].tileX == column
							&& this.enemyActors[enemy].tileY == row) {
						// Only enemies with state 1 are listed, in row, column, then index order.
						this.effectSlotsC[found][0] = enemy;
						++found;
					}
				}
			}
		}

		// The count shares row 0 with the first index, so readers take indices from column 0 of
		// rows 0 to count minus 1.
		this.effectSlotsC[0][1] = found;
		// skillTable[0][3] is a level from 1 upward that picks the spawn cap.
		this.skillStunTime = maxSpawnTable[gameData.skillTable[0][3] - 1];
	}

	public final int checkLevelUp(final int skill) {
		int result = 0;
		final int[][] radiusTable =
				{{10, 9, 8, 7, 6, 5, 4, 3, 3, 3}, {10, 7, 5, 3, 3, 3, 5, 3, 3, 3},
						{9, 8, 7, 6, 5, 4, 3, 3, 3, 3}, {9, 8, 7, 6, 5, 4, 3, 3, 3, 3}};
		// Both the threshold and the radius use the skill's level in skillTable[0]; the result is 1
		// only when skillTable[1] marks the skill with 1 and the player's power exceeds levelParams
		// for that level, otherwise 0 with damage and chargeFrames unchanged.
		if (gameData.skillTable[1][skill - 1] == 1 && gameData.entries[this.playerIndex].manaPoints >
				levelParams[skill - 1][gameData.skillTable[0][skill - 1] - 1]) {
			this.skillMpCost = levelParams[skill - 1][gameData.skillTable[0][skill - 1] - 1];
			this.chargeFrames = radiusTable[skill - 1][gameData.skillTable[0][skill - 1] - 1];
			result = 1;
		}

		return result;
	}

	public final void setupForm(final int form) {
		if (form < 15) {
			this.activateItemEffect(form, this.playerIndex);
		} else {
			switch (form) {
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					// Forms 15 to 19 share loader 135 and differ only in which effect images they
					// load.
					this.setResourceLoader(135, this.iconLoader);
					int index;
					// Form 15 loads three images starting at 147; form 16 picks one by facing, and
					// forms 17 to 19 use 127.
					if (form == 15) {
						this.effectImages = new Image[3];

						for (index = 0; index < 3; ++index) {
							this.effectImages[index] = this.loadImage(147 + index);
						}
					} else {
						this.effectImages = new Image[1];
						if (form == 16) {
							this.effectImages[0] = this.loadImage(150 + this.facing);
						} else {
							this.effectImages[0] = this.loadImage(127);
						}
					}

					// Sized for the largest rings, 8, 16 and 24 cells, so buildRingCells can fill
					// any level without reallocating.
					this.effectCounts = new int[3];
					this.attackTiles = new int[8][3];
					this.effectSlotsB = new int[16][3];
					this.effectSlotsC = new int[24][3];
					return;
				case 20:
				case 21:
				case 22:
					// animFrame records the start frame of the bonus, and bonusType maps forms 20
					// to 22 onto 0 to 2.
					this.bonusActive = 1;
					this.animFrame = this.frameCounter;
					this.bonusType = form - 20;
				default:
					break;
			}

		}
	}

	public final void onEnemyDefeated(final int enemy) {
		this.enemyActors[enemy].hp = 0;
		this.playerHit = 0;
		// Column 6 of the enemy's stats row is its money reward and column 5 its experience.
		this.money += this.enemyStats[this.enemyActors[enemy].statId][6];
		// experience is only gained below level 99, or at 99 until it is full
		if (gameData.entries[this.playerIndex].charLevel < 99 || gameData.entries[this.playerIndex].charLevel == 99
				&& gameData.entries[this.playerIndex].expPoints < gameData.entries[this.playerIndex].expToNext) {
			gameData.entries[this.playerIndex].expPoints += this.enemyStats[this.enemyActors[enemy].statId][5];
		}

		// The defeat frame and animation state 4 let later frames time the defeat animation.
		this.enemyActors[enemy].spawnFrame = this.frameCounter;
		this.enemyActors[enemy].mode = 4;
	}

    /*
     * Runs per-frame combat and grid movement, with all state kept in the public fields below.
     * updateCombat gathers every source of player damage into damageTaken: timed damage over time,
     * melee enemies, ranged bullets and area effects. It also settles the player's own hits on enemies
     * flagged through hitType. Only at the end does it subtract the total from the player's hp and
     * apply knockback or grid alignment. monsterNormalAttack and addRandomDamage feed damageTaken, and
     * updateMovement steps the player and slides around corners. getZoneExit and getEdgeExit test the
     * current tile cursorX, cursorY against zones and map edges.
     *
     * Three area-effect slots, each with a delay phase (phase 0), an active phase (phase 1) with a
     * duration, a level and nine target cells.
     */
    public GameState[] bombs;
    /**
     * Scratch row shared with loadItem: index 3 holds the item id and index 4 its level, and after
     * loadItem runs this code reads index 2 as the price and index 0 as a bonus.
     *
     * After loadItem, slot 0 holds the item's value used for stat changes; slots 3 and 4 hold the
     * id and variant of the item under the cursor.
     *
     * bonusTable[1] is added to the player's damage, and bonusTable[0] minus bonusTable[1] is the
     * span of the random extra; bonusTable[0] is also subtracted from enemy attacks.
     */
    public int[] bonusTable;
    /**
     * Indexed by an enemy's statId; column 1 serves as dodge against the player and as bullet
     * accuracy, while columns 0 and 9 build attack and defence.
     */
    public int[][] enemyStats;
    /**
     * drawEffects reads slots 0 to 9, so the array needs at least 10 non-null entries.
     *
     * spawnPath scans the first 10 slots, and active 0 marks a slot as free.
     *
     * Bullet slots: phase 2 means flying, and phase 1 means a hit whose result is applied on the
     * next frame.
     */
    public Bullet[] bullets;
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
        int noKnockback = 0;
        int naturalAttack = 0;
        int battleLock = 0;
        int pushable = 0;
        int attackDefense = 0;
        // Any source that sets this makes the final block apply damageTaken to hp and show it.
        int playerDamaged = 0;
        // Missed attacks this frame, compared with incomingStrikes near the end.
        int missCount = 0;
        damageTaken = 0;
        //持续伤害,每隔 drainInterval 帧结算一次
        if (drainActive == 1) {
            int result;
            if ((result = frameCounter - dotTickFrame) < 0)
                result = 10000 + result;
            // Example: with drainInterval 30 and dotTickFrame 100, the tick comes at frame 131; with maxHp
            // 500, each tick costs 20 hp.
            if (result > drainInterval) {
                damageTaken += gameData.entries[playerIndex].maxHitPoints / 25;
                playerDamaged = 1;
                noKnockback = 1;
                dotTickFrame = frameCounter;
            }
        }
        //遍历怪物
        for (int i = 0; i < enemyCount; i++) {
            //跳过无效或已倒下的怪物
            if (enemyActors[i].active != 1 || enemyActors[i].hp <= 0)
                continue;
            naturalAttack = 0;
            pushable = 0;
            // Enemies in state 2 skip attacking but can still be hit below.
            if (enemyActors[i].countdown != 2) {
                //攻击行为
                switch (enemyActors[i].kind) {
                    case 0:
                    case 1:
                        //怪物处于攻击状态时攻击主角
                        if (enemyActors[i].hitResult == 1)
                            monsterNormalAttack(i);
                        //统计落空的攻击
                        if (enemyActors[i].countdown == 1 && enemyActors[i].hitResult == 2)
                            missCount++;
                        // Ends the hit state this enemy caused, so that this frame's damage is
                        // applied and stage returns to 1.
                        if (enemyActors[i].countdown == 1 && attackIndex == i && playerHit == 1) {
                            playerHit = 0;
                            playerDamaged = 1;
                            stage = 1;
                        }
                        break;
                    case 3:
                        // Type 3 acts only in state 0, and only attacks while it is the enemy that
                        // put the player in the hit state.
                        if (enemyActors[i].countdown != 0)
                            break;
                        if (attackIndex == i && playerHit == 1) {
                            if (enemyActors[i].hitResult == 1)
                                monsterNormalAttack(i);
                            playerHit = 0;
                            playerDamaged = 1;
                            stage = 1;
                        }
                        //统计落空的攻击
                        if (enemyActors[i].hitResult == 2)
                            missCount++;
                        break;
                    case 5:
                        // strikeFlag is a one-shot trigger, cleared once its damage is added.
                        if (enemyActors[i].attackReady == 1) {
                            monsterNormalAttack(i);
                            enemyActors[i].attackReady = 0;
                            playerDamaged = 1;
                        } else if (attackIndex == i && playerHit == 1) {
                            playerHit = 0;
                            stage = 1;
                        }
                            // Set for every type 5 enemy on each pass, so while one is checked
                            // here the player is not knocked back this frame.
                            noKnockback = 1;
                        break;
                }
            }
            // hitType 1 is a player normal attack on this enemy. pushable records whether the
            // enemy may be pushed, tested in the player's facing direction unless its type is 5 or
            // more.
            if (enemyActors[i].hitType == 1) {
                if (enemyActors[i].kind < 5) {
                    if (canStep(enemyActors[i].tileX, enemyActors[i].tileY, enemyActors[i].pixelX, enemyActors[i].pixelY, facing, 16) > 0)
                        pushable = 1;
                } else
                    pushable = 1;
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
                    loadItem(gameData.entries[playerIndex].equipGrid[0][0], gameData.entries[playerIndex].equipGrid[0][1]);
                    int enemyDodge, hitRate;
                    // Event 37 on the matching level and enemy slot eventEnemyIndex uses fixed values
                    // instead of the stat table.
                    if (eventId == 37 && targetLevel == levelId && i == eventEnemyIndex)
                        enemyDodge = 100;
                    else
                        enemyDodge = enemyStats[enemyActors[i].statId][1];
                    // Example: player stat 50 against dodge 50 gives 50*100/100/10 = 5, so a roll
                    // of 0..8 hits when it is at most 7, eight chances in nine.
                    hitRate = gameData.entries[playerIndex].baseStats[1] * 100 / (enemyDodge + gameData.entries[playerIndex].baseStats[1]) / 10;
                    random.setSeed(getTime());
                    int key;
                    if (Math.abs(random.nextInt() % 9) <= hitRate + 2) {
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
                        if (eventId == 37 && targetLevel == levelId && i == eventEnemyIndex)
                            attackDefense = 200;
                        else
                            attackDefense = enemyStats[enemyActors[i].statId][9] * 3 / 2 + enemyStats[enemyActors[i].statId][0] * 3 / 10;
                        // Example: stats[4] 40, bonusTable[1] 5 and ranNum 3 against stats 9 and 0
                        // of 10 and 20 (defence 15 + 6 = 21) give damage 27; any result at or
                        // below 0 becomes 1.
                        if (gameData.entries[playerIndex].baseStats[4] + bonusTable[1] + ranNum - attackDefense <= 0)
                            enemyActors[i].damage = 1;
                        else
                            enemyActors[i].damage = gameData.entries[playerIndex].baseStats[4] + bonusTable[1] + ranNum - attackDefense;
                        enemyActors[i].hp -= enemyActors[i].damage;
                    } else
                        enemyActors[i].damage = 0;
                    // A miss still shows a 0; activeEnemyIndex and hitStartFrame record which enemy and
                    // frame the display belongs to.
                    enemyActors[i].shownDamage = enemyActors[i].damage;
                    enemyActors[i].showDamage = 1;
                    enemyActors[i].damageTime = frameCounter;
                    activeEnemyIndex = i;
                    hitStartFrame = frameCounter;
                    enemyHpBarShown = 1;
                }
                //击退怪物
                if (pushable == 1) {
                    int moveOffset = 0;
                    // Player 0 pushes the enemy playerStep pixels at attackLevel above 2 and a
                    // full 16-pixel tile at level 2; other players push a tile at level 1. Damage
                    // 0 never pushes.
                    if (playerIndex == 0) {
                        //是否可以击退怪物
                        if (attackLevel > 2 && enemyActors[i].damage > 0)
                            moveOffset = 1;
                        else if (attackLevel == 2 && enemyActors[i].damage > 0)
                            moveOffset = 2;
                    } else {
                        if (attackLevel == 1 && enemyActors[i].damage > 0)
                            moveOffset = 2;
                    }
                    if (moveOffset > 0) {
                        int moveStep = playerStep;
                        if (moveOffset == 2)
                            moveStep = 16;
                        moveEnemy(facing, moveStep, i);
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
                    enemyActors[i].hitType = 0;
                if (enemyActors[i].hp <= 0)
                    onEnemyDefeated(i);
                // Called on every hit pass, whether the enemy moved or not.
                updateEnemyTile(i);
            } else if (enemyActors[i].hitType == 2) {//处理技能攻击
                // A skill hit always lands, with no dodge roll; unlike the normal attack, a
                // negative bonus span is also rolled through abs.
                loadItem(gameData.entries[playerIndex].equipGrid[0][0], gameData.entries[playerIndex].equipGrid[0][1]);
                int ranNum = bonusTable[0] - bonusTable[1];
                random.setSeed(getTime());
                if (ranNum != 0)
                    ranNum = Math.abs(random.nextInt() % ranNum);
                switch (enemyActors[i].hitSkill) {
                    case 1:
                        // Skill 1 multiplies the base by 2 plus (skillTable[0][0] - 1) / 3, so a
                        // counter of 7 gives 4 times the base.
                        int multiplier = (gameData.skillTable[0][0] - 1) / 3;
                        multiplier += 2;
                        attackDefense = (gameData.entries[playerIndex].baseStats[4] + bonusTable[1] + ranNum) * multiplier;
                        naturalAttack = 0;
                        break;
                    case 7:
                        attackDefense = (gameData.entries[playerIndex].baseStats[4] + bonusTable[1] + ranNum) * 15 / 10;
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
                enemyActors[i].damage = attackDefense;
                enemyActors[i].hp -= attackDefense;
                enemyActors[i].shownDamage = attackDefense;
                enemyActors[i].showDamage = 1;
                enemyActors[i].damageTime = frameCounter;
                activeEnemyIndex = i;
                hitStartFrame = frameCounter;
                enemyHpBarShown = 1;
                // naturalAttack here means the skill also pushes the enemy one tile along its
                // hitDir, not the player's facing.
                if (naturalAttack == 1) {
                    //击退怪物
                    if (enemyActors[i].kind < 5) {
                        if (canStep(enemyActors[i].tileX, enemyActors[i].tileY, enemyActors[i].pixelX, enemyActors[i].pixelY, enemyActors[i].hitDir, 16) > 0)
                            pushable = 1;
                    } else
                        pushable = 1;
                    if (pushable == 1) {
                        moveEnemy(enemyActors[i].hitDir, 16, i);
                        updateEnemyTile(i);
                    }
                }
                if (enemyActors[i].hp <= 0)
                    onEnemyDefeated(i);
                // Skill hits are always cleared after one pass, so each one settles once.
                enemyActors[i].hitType = 0;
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
				if (bullets[i].life == 2)
				{
					// A flying bullet is removed once it leaves the camera view; the bottom 16
					// pixels of the screen count as outside.
					if (bullets[i].pixelX - cameraX2 >= 0 && bullets[i].pixelY - cameraY >= 0 && bullets[i].pixelX - cameraX2 <= screenWidth && bullets[i].pixelY - cameraY <= screenHeight - 16)
					{
						// canStep 0 means blocked and 1 free to advance one 16-pixel tile; 2 is
						// handled as a hit below.
						if ((result = canStep(bullets[i].tileX, bullets[i].tileY, bullets[i].pixelX, bullets[i].pixelY, bullets[i].direction, 16)) == 0)
						{
							bullets[i].active = 0;
						}
						else if (result == 1)
						{
							switch (bullets[i].direction)
							{
								case 0:
								{
									bullets[i].pixelY -= 16;
									break;
								}
								case 1:
								{
									bullets[i].pixelY += 16;
									break;
								}
								case 2:
								{
									bullets[i].pixelX -= 16;
									break;
								}
								case 3:
								{
									bullets[i].pixelX += 16;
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
							if (buffActive == 0)
							{
								incomingStrikes++;
								int hitRate;
								if (eventId == 37 && targetLevel == levelId && bullets[i].owner == eventEnemyIndex)
									hitRate = 6;
								else
									//命中率
									hitRate = (enemyStats[enemyActors[bullets[i].owner].statId][1] * 100 / (enemyStats[enemyActors[bullets[i].owner].statId][1] + gameData.entries[playerIndex].baseStats[1])) / 10;
								int landed;
								if (Math.abs(random.nextInt() % 9) <= hitRate + 2)
									landed = 1;
								else
									landed = 0;
								if (buffActive == 0)
								{
									if (landed == 1)
										bullets[i].result = 1;
									else
										bullets[i].result = 2;
								}
								//主角被击中,进入受击状态
								if (playerHit == 0 && landed == 1)
								{
									playerHit = 1;
									attackDir = bullets[i].direction;
									stage = 0;
									attackActive = 0;
									chargingSkill = 0;
									stopMusic();
								}
								// Damage is applied on the next frame, in phase 1.
								bullets[i].life = 1;
							}
							else if (buffCharges > 0)
							{
								buffCharges--;
								bullets[i].active = 0;
							}
						}
					}
					else
					{
						bullets[i].active = 0;
					}
				}
				else if (bullets[i].life == 1)
				{
					// A hit adds the owner's normal attack and ends the hit state; playerDamaged makes
					// the final block apply it.
					if (bullets[i].result == 1)
					{
						monsterNormalAttack(bullets[i].owner);
						bullets[i].result = 0;
						playerHit = 0;
						playerDamaged = 1;
						stage = 1;
					}
					// A type 6 owner starts damage over time at its holdPriority even when the
					// bullet missed.
					if (enemyActors[bullets[i].owner].kind == 6)
					{
						drainActive = 1;
						drainInterval = enemyActors[bullets[i].owner].holdPriority;
						dotTickFrame = frameCounter;
					}
					if (bullets[i].result == 2)
						missCount++;
					bullets[i].active = 0;
				}
			}
			//范围效果
			if (alertFlag == 1)
			{
				for (int i = 0; i < 3; i++)
				{
					if (bombs[i].inUse == 1)
					{
						//倒计时阶段
						if (bombs[i].exploded == 0)
						{
							// Example: delay 6 needs six frames whose counter is a multiple of 3,
							// about eighteen frames, before the effect turns on.
							if (bombs[i].fuseTime > 0)
							{
								//每3次,冷却减一
								if (frameCounter % 3 == 0)
								{
									bombs[i].fuseTime--;
								}
							}
							else
							{
								bombs[i].exploded = 1;
								battleLock = 1;
							}
						}
						//生效阶段
						else
						{
							// Active effects lose one duration per frame and switch off at 0.
							battleLock = 1;
							//这个效果持续时间-1
							if (bombs[i].blastTime > 0)
							{
								bombs[i].blastTime--;
							}
							//如果时间效果已经结束
							if (bombs[i].blastTime == 0)
							{
								bombs[i].inUse = 0;
							}
						}
						//效果生效中
						if (battleLock == 1 && bombs[i].exploded == 1 && bombs[i].inUse == 1)
						{
							//遍历效果矩阵
							for (int j = 0; j < 9; j++)
							{
								//如果当前地图坐标在效果矩阵中
								if (bombs[i].cells[j][0] == cursorX && bombs[i].cells[j][1] == cursorY)
								{
									// Damage lands only while the decremented duration is 4 (full)
									// or 3 (half): 30/15, 60/30 or 90/45 for levels 0 to 2.
									switch (bombs[i].blastShape)
									{
										case 0:
										{
											if (bombs[i].blastTime == 4)
											{
												damageTaken += 30;
											}
											else if (bombs[i].blastTime == 3)
											{
												damageTaken += 15;
											}
											break;
										}
										case 1:
										{
											if (bombs[i].blastTime == 4)
											{
												damageTaken += 60;
											}
											else if (bombs[i].blastTime == 3)
											{
												damageTaken += 30;
											}
											break;
										}
										case 2:
										{
											if (bombs[i].blastTime == 4)
											{
												damageTaken += 90;
											}
											else if (bombs[i].blastTime == 3)
											{
												damageTaken += 45;
											}
											break;
										}
									}
									// While more than two frames remain, standing in the cells
									// keeps the player in the hit state with no push back, and
									// the blast's damage is applied.
									if (bombs[i].blastTime > 2)
									{
										playerHit = 1;
										noKnockback = 1;
										playerDamaged = 1;
									}
								}
							}
						}
						// Once the effect is nearly over and nothing hurt the player this frame,
						// the hit state is released.
						if (bombs[i].blastTime <= 2 && damageTaken == 0)
						{
							playerHit = 0;
						}
					}
				}
			}
			// When the missed attacks counted this frame equal incomingStrikes and no damage arrived, a
			// 0 is shown and the count restarts.
			if (incomingStrikes > 0 && incomingStrikes == missCount && damageTaken == 0 && playerDamaged == 0)
			{
				incomingStrikes = 0;
				damageNumber = 0;
				damageShown = 1;
				damageTick = frameCounter;
			}
		}
        //主角伤害状态
        if (playerDamaged == 1) {
            incomingStrikes = 0;
            // damageNumber is the damage number shown; hp at 0 or below sets pendingJump 11 and resets the
            // menu, and the rest of this block still runs.
            damageNumber = damageTaken;
            damageShown = 1;
            damageTick = frameCounter;
            gameData.entries[playerIndex].hitPoints -= damageTaken;
            if (gameData.entries[playerIndex].hitPoints <= 0) {
                pendingJump = 11;
                stopMusic();
            }
            if (noKnockback == 0) {
                // Knockback of one tile along attackDir if free; otherwise the player is snapped
                // back onto the grid.
                if (getCollision(attackDir, 16) == 1) {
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
            // With no damage, player 0's attack at level above 1 lunges playerStep pixels forward
            // unless moveTable holds 1 for this move type and level; the tile is refreshed even
            // when blocked.
            if (playerIndex == 0 && attackLevel > 1 && GameTables.moveTable[gameData.entries[playerIndex].comboType][attackLevel - 1] != 1) {
                if (getCollision(facing, playerStep) == 1)
                    shiftPosition(facing, playerStep);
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
    public final void moveEnemy(int dir, int step, int active) {
        // Uses the same direction codes as shiftPosition on enemy slot active; the callers decide
        // whether the enemy may move.
        if (dir == 0) {
            enemyActors[active].pixelY -= step;
        } else if (dir == 1) {
            enemyActors[active].pixelY += step;
        } else if (dir == 2) {
            enemyActors[active].pixelX -= step;
        } else if (dir == 3) {
            enemyActors[active].pixelX += step;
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
        loadItem(gameData.entries[playerIndex].equipGrid[1][0], gameData.entries[playerIndex].equipGrid[1][1]);
        int baseAttack, attack;
        if (eventId == 37 && targetLevel == levelId && index == eventEnemyIndex)
            baseAttack = 200;
        else
            baseAttack = enemyStats[enemyActors[index].statId][9];
        if (eventId == 37 && targetLevel == levelId && index == eventEnemyIndex)
            attack = 375;
        else
            attack = enemyStats[enemyActors[index].statId][9] * 3 / 2 + enemyStats[enemyActors[index].statId][0];
        // Example: stat 9 of 20 and stat 0 of 30 give 30 + 30 = 60 attack, so against defence 40
        // and bonusTable[0] 10 the player takes 10. At 0 or below, stat 9 of 20 gives 8..14
        // instead.
        if (attack - gameData.entries[playerIndex].baseStats[5] - bonusTable[0] <= 0)
            addRandomDamage(baseAttack);
        else
            damageTaken += attack - gameData.entries[playerIndex].baseStats[5] - bonusTable[0];
        // Cleared so the attack lands once; another hit needs hitResult set to 1 again.
        enemyActors[index].hitResult = 0;
    }

    public final int getZoneExit() {
        int exit = 0;
        if (warpAreas != null) {
            for (int i = 0; i < warpAreas.length; i++) {
                // Each row is an inclusive tile rectangle x1, y1, x2, y2; the result is 11 plus
                // the index of the last row containing the cursor (row 2 gives 13), or 0 when none
                // match.
                if (warpAreas[i][0] <= cursorX && cursorX <= warpAreas[i][2] && warpAreas[i][1] <= cursorY && cursorY <= warpAreas[i][3]) {
                    exit = i + 11;
                }
            }
            return exit;
        }
        return exit;
    }

    /**
     * 检测角色是否位于边界区域，获取边界区域的触发功能
     */
    public final int getEdgeExit() {
        int edge = 0;
        // While sliding around a corner, the slide direction is tested instead of facing.
        int direction = forcedFacing != -1 ? forcedFacing : facing;
        // edgeExits[d] holds the from/to range along edge d, and a from value of 0 turns that exit
        // off. Results 1 to 4 are top, bottom, left and right; the bottom and right edges come
        // from the row count and the last row's length.
        if (direction == 0) {
            if (edgeExits[0][0] != 0 && cursorY == 0 && cursorX >= edgeExits[0][0] && cursorX <= edgeExits[0][1])
                edge = 1;
        } else if (direction == 1) {
            if (edgeExits[1][0] != 0 && cursorY == mapTiles.length - 1 && cursorX >= edgeExits[1][0] && cursorX <= edgeExits[1][1])
                edge = 2;
        } else if (direction == 2) {
            if (edgeExits[2][0] != 0 && cursorX == 0 && cursorY >= edgeExits[2][0] && cursorY <= edgeExits[2][1])
                edge = 3;
        } else if (direction == 3) {
            if (edgeExits[3][0] != 0 && cursorX == mapTiles[mapTiles.length - 1].length - 1 && cursorY >= edgeExits[3][0] && cursorY <= edgeExits[3][1])
                edge = 4;
        }

        return edge;
    }

    //更新人物行动
    public final void updateMovement() {
        // pendingFacing is a queued facing, applied once and reset to -1.
        if (pendingFacing != -1) {
            facing = pendingFacing;
            pendingFacing = -1;
        }
        short result;
        //检测是否可以移动
        if ((result = getCollision(facing, playerStep)) == 1) {
            forcedFacing = -1;
            moveCursor(playerStep, facing);
        } else if (result == 0) {
            // Already sliding: keep going while free, otherwise stop.
            if (forcedFacing != -1) {
                if (getCollision(forcedFacing, playerStep) == 1)
                    moveCursor(playerStep, forcedFacing);
                else {
                    forcedFacing = -1;
                    moving = false;
                }
            } else if (forcedFacing == -1) {
                forcedFacing = facing;
                // Blocked vertically: slide left or right; when both are free, the half of the
                // tile picks the side, so playerX 37 (37 % 16 = 5) slides left. If neither side is
                // free, no slide starts.
                if (forcedFacing == 0 || forcedFacing == 1) {
                    short leftResult, rightResult;
                    leftResult = getCollision(2, playerStep);
                    rightResult = getCollision(3, playerStep);
                    if (leftResult == 1 && rightResult == 1) {
                        if (playerX % 16 < 8)
                            forcedFacing = 2;
                        else
                            forcedFacing = 3;
                    } else if (leftResult == 1 && rightResult == 0)
                        forcedFacing = 2;
                    else if (leftResult == 0 && rightResult == 1)
                        forcedFacing = 3;
                    else
                        forcedFacing = -1;
                } else if (forcedFacing == 2 || forcedFacing == 3) {
                    // Blocked horizontally: the same choice between up and down, made by playerY
                    // within its tile.
                    short upResult, downResult;
                    upResult = getCollision(0, playerStep);
                    downResult = getCollision(1, playerStep);
                    if (upResult == 1 && downResult == 1) {
                        if (playerY % 16 < 8)
                            forcedFacing = 0;
                        else
                            forcedFacing = 1;
                    } else if (upResult == 1 && downResult == 0)
                        forcedFacing = 0;
                    else if (upResult == 0 && downResult == 1)
                        forcedFacing = 1;
                    else
                        forcedFacing = -1;
                }
                if (forcedFacing != -1)
                    moveCursor(playerStep, forcedFacing);
            }
        }
        // With holdToMove 1, outside screen 3 and without autoMove, each call moves one step and
        // then stops.
        if (holdToMove == 1 && !autoMove && screenId != 3)
            moving = false;
    }

    /*
     * Handles the player's side of a tile-based game on a javax.microedition Canvas: movement
     * collision against the map and its occupants, drawing the layered player sprite, loading
     * per-level sprite index tables from a bundled resource, and a 72-slot item store. getCollision
     * combines checkBounds, checkTile and scans of the shared traps, actors and mapObjects arrays into
     * one result code. As side effects it records trapIndex and touchedObject and hides the object it
     * hits. drawPlayer only reads state that other code leaves in facing, attackStep, actionType,
     * poseIndex and related fields, and expects gameData, the image arrays and the camera to be set
     * first. loadSpriteTable needs levelId and mode set before it runs, and addItem and removeItem
     * share the slot layout kept in gameData.bagItems.
     */
    public boolean stateFlag;
    public byte[] dataBuffer;
    public static Graphics g;
    public short stateCode;
    public byte tileGroup;

    /** 地图物件值。 */
    // Map layers and the map header (rows, columns, tile format)
    public byte[][] mapData;
    /**
     * Indexed [row][column], that is [cellY][cellX]; checkTile adds an offset to the signed bytes
     * that depends on mapHeader[2].
     */
    /** 地图图块值。 */
    /**
     * Second tile layer, indexed [row][column] like mapData and read with the same offset rule in
     * getCollision. Its values pick which tiles count as special.
     */
    public byte[][] mapTiles;
    public Image[] imNums;
    public int[] scores;
    public int auxCounter;
    /**
     * Set by getCollision to the index of the trap that produced result 4; it is left unchanged
     * when no trap is hit.
     */
    public int touchedTrap;
    /**
     * Enemy slots referred to by index through attackIndex, spawnActor and bossActorIndex, so an
     * actor's position in the array must not change while those are in use.
     *
     * Actor records that scripts drive by writing tile, pixel, state, direction, behavior and hp
     * directly. Event 35 indexes up to 13, so it needs at least 14 entries.
     *
     * getCollision treats an actor as blocking only when its state is 1 and its life is above 0,
     * and it looks at the first actorCount entries.
     */
    public Enemy[] enemyActors;
    /**
     * Margins that center a map smaller than the view; both stay zero when the map fills the
     * screen.
     *
     * Added to the camera-relative position in drawPlayer, so it shifts the whole sprite on screen
     * without moving the player in the world.
     */
    public int offsetX;
    private int spareCounter;

    /**
     * Checks the tiles the player would enter when moving in the given direction.
     * Returns 0 when free, 1 when blocked, 2 for an actor, 3 for a map object,
     * 4 for a trap and 5 for a special tile.
     */
    public final short getCollision(int direction, int distance) {
        int result = 0;
        int trap = 0;
        int row2 = 0;
        int row1 = 0;
        int col2 = 0;
        int col1 = 0;
        // Local copies shadow the fields of the same names, so the method works on one snapshot of
        // the position. Bounds are still checked against this.cursorX and this.cursorY.
        int playerX = this.playerX;
        int playerY = this.playerY;
        int cursorX = this.cursorX;
        int cursorY = this.cursorY;
        int step = distance;
        int checkTerrain = 1;
        // Direction 0 moves toward smaller y. The probe is two tiles side by side, taken from the
        // player's left and right edges at x - 7 and x + 7.
        if (direction == 0) {
            col1 = (playerX - 7) / 16;
            col2 = (playerX + 7) / 16;
            // A probe edge that lands exactly on a tile boundary belongs to the tile above it. For
            // example, with playerY 48 and step 8 the edge is 32, which gives row 2 - 1 = 1. With
            // playerY 40 and step 8 the edge is 24, which gives row 1 directly.
            if ((playerY - step - 8) % 16 == 0) {
                row2 = row1 = (playerY - step - 8) / 16 - 1;
            } else {
                row2 = row1 = (playerY - step - 8) / 16;
            }
            // When the probed row equals cursorY, checkTile is skipped and the result starts as
            // blocked (1). Later occupant or special-tile checks can still replace that value.
            if (row1 == cursorY) {
                checkTerrain = 0;
            }
        } else if (direction == 1) {
            col1 = (playerX - 7) / 16;
            col2 = (playerX + 7) / 16;
            // Moving toward larger y probes at playerY + step, with no 8-pixel margin, so the two
            // vertical directions use different edges of the player box.
            if ((playerY + step) % 16 == 0) {
                row2 = row1 = (playerY + step) / 16 - 1;
            } else {
                row2 = row1 = (playerY + step) / 16;
            }
            if (row1 == cursorY) {
                checkTerrain = 0;
            }
        } else if (direction == 2) {
            // Sideways moves probe a single column at the leading edge, x - 7 - step or x + 7 +
            // step, and a single row taken from playerY with the same exact-boundary rule. That is
            // why col1 equals col2 and row1 equals row2.
            col1 = col2 = (playerX - 7 - step) / 16;
            if (playerY % 16 == 0) {
                row1 = row2 = playerY / 16 - 1;
            } else {
                row1 = row2 = playerY / 16;
            }
            if (col1 == cursorX) {
                checkTerrain = 0;
            }
        } else if (direction == 3) {
            col1 = col2 = (playerX + 7 + step) / 16;
            if (playerY % 16 == 0) {
                row1 = row2 = playerY / 16 - 1;
            } else {
                row1 = row2 = playerY / 16;
            }
            if (col1 == cursorX) {
                checkTerrain = 0;
            }
        }
        // Any exception thrown inside this block is swallowed. The result then keeps whatever
        // value was set before the failure, and the checks after it are skipped.
        try {
            // Tiles and occupants are examined only when every probed coordinate, and the current
            // tile, lies inside the map. Otherwise the result stays 0.
            if (checkBounds(col1, col2, row1, row2, this.cursorX, this.cursorY) == 0) {
                // Tiles are stored as signed bytes unless the map uses format 2 or 3
                int tileOffset;
                // Adding 128 moves a signed byte into 0..255 for formats other than 2 and 3. For
                // example, byte -128 becomes 0 and byte 36 becomes 164. Formats 2 and 3 compare
                // the raw signed values.
                if (mapHeader[2] != 2 && mapHeader[2] != 3) {
                    tileOffset = 128;
                } else {
                    tileOffset = 0;
                }
                int tile1 = mapData[row1][col1] + tileOffset;
                int tile2 = mapData[row2][col2] + tileOffset;
                int layer1 = mapTiles[row1][col1] + tileOffset;
                int layer2 = mapTiles[row2][col2] + tileOffset;
                // Any value checkTile returns is kept, not only 1. The assignment of 1 inside the
                // inner if leaves the value unchanged.
                if (checkTerrain != 0) {
                    if ((result = checkTile(playerX, playerY, col1, col2, row1, row2, this.cursorX, this.cursorY, direction)) == 1) {
                        result = 1;
                    }
                } else {
                    result = 1;
                }
                // Checks run in a fixed order and each later hit overwrites the earlier one. The
                // final priority is playerState 3, then special tile, then map object, then actor,
                // then trap, then terrain.
                while (trap < 10) {
                    if (traps[trap].active != 1) {
                        trap++;
                        continue;
                    }
                    // A hit means either probed tile matches the occupant's tile. For vertical
                    // moves that covers both the left-edge and the right-edge column.
                    if (row1 == traps[trap].tileY && col1 == traps[trap].tileX || row2 == traps[trap].tileY && col2 == traps[trap].tileX) {
                        touchedTrap = trap;
                        result = 4;
                        break;
                    }
                    trap++;
                }
                int actor = 0;
                while (enemyActors != null && actor < enemyCount) {
                    if (enemyActors[actor].active != 1 || enemyActors[actor].hp <= 0) {
                        actor++;
                        continue;
                    }
                    if (row1 == enemyActors[actor].tileY && col1 == enemyActors[actor].tileX || row2 == enemyActors[actor].tileY && col2 == enemyActors[actor].tileX) {
                        result = 2;
                        break;
                    }
                    actor++;
                }
                // Unlike traps and actors, map objects are not filtered by any flag, so an object
                // that is already hidden still matches its tile.
                for (int obj = 0; actors != null && obj < actorsInUse; obj++) {
                    if (row1 == actors[obj].tileY && col1 == actors[obj].tileX || row2 == actors[obj].tileY && col2 == actors[obj].tileX) {
                        result = 3;
                        // Walking into an object hides it and records it at once, even when a
                        // special tile later replaces result 3.
                        actors[obj].moving = false;
                        this.talkTarget = (byte) (obj + 1);
                        break;
                    }
                }
                // Chapter 3 uses its own set of special tile values, taken from both layers. Other
                // chapters check mapTiles only, and the 30 to 36 range applies only to maps in
                // format 2 or 3.
                if (subStage == 3) {
                    if (tile1 == 164 || tile2 == 164) {
                        result = 5;
                    }
                    if (layer1 >= 236 && layer1 <= 238 || layer2 >= 236 && layer2 <= 238) {
                        result = 5;
                    }
                } else {
                    if ((mapHeader[2] == 2 || mapHeader[2] == 3) && (layer1 >= 30 && layer1 <= 36 || layer2 >= 30 && layer2 <= 36)) {
                        result = 5;
                    }
                    if (layer1 == 206 || layer1 == 217 || layer2 == 206 || layer2 == 217) {
                        result = 5;
                    }
                }
            }
        } catch (Exception ex) {}
        // Applied after the try block, so it also overrides results left by a swallowed exception.
        if (screenId == 3) {
            result = 1;
        }
        return (short) result;
    }

    /**
     * Returns 0 when the columns and rows lie inside the map, otherwise a code
     * telling which coordinate is out of range (rows are checked last).
     */
    public final int checkBounds(int col1, int col2, int row1, int row2, int tileX, int tileY) {
        int result = 0;
        // Both sizes are read as bytes from the map header: index 0 gives rows and index 1 gives
        // columns.
        byte columns = mapHeader[1];
        byte rows = mapHeader[0];
        if (col1 >= 0 && col1 < columns) {
            if (col2 >= 0 && col2 < columns) {
                if (tileX < 0 || tileX >= columns) {
                    result = 3;
                }
            } else {
                result = 2;
            }
        } else {
            result = 1;
        }
        // The row checks run after the column checks and overwrite their code. For example, col1 =
        // -1 together with row2 = rows gives 5, not 1. The current tile (tileX, tileY) is tested
        // only when both probe coordinates on that axis are in range.
        if (row1 >= 0 && row1 < rows) {
            if (row2 >= 0 && row2 < rows) {
                if (tileY < 0 || tileY >= rows) {
                    result = 6;
                }
            } else {
                result = 5;
            }
        } else {
            result = 4;
        }
        return result;
    }

    public final void drawPlayer() {
        int bodyFrame = 0;
        int headX = 0;
        int headY = 0;
        int pose = 0;
        int headFrame = 0;
        int armX = 0;
        int armY = 0;
        int armFrame = 0;
        int effectX = 0;
        int effectY = 0;
        int effectImage = 0;
        int showEffect = 0;
        // (playerX, playerY) is the bottom centre of the body. The body is drawn 13 pixels to the
        // left and 18 pixels up from it, and the head sits above the body.
        int x = playerX - cameraX2 + offsetX;
        int y = playerY - cameraY + offsetY;
        int dir;
        if (this.forcedFacing != -1) {
            dir = this.forcedFacing;
        } else {
            dir = facing;
        }
        // The class flag chooses which 27-pixel-wide body cell is used at rest. During an attack
        // it is replaced by the attack pose, 0 or 1.
        int bodyPose = GameTables.flags[walkPhase];
        if (dir == 0) {
            bodyFrame = 1;
            headX = 6;
            headY = 9;
            headFrame = 0;
            // At rest the arm offsets depend on direction and body pose. For example, facing 0
            // with bodyPose 1 keeps armX at -4 and moves armY to 9.
            if (attackLevel == 0) {
                armFrame = 7;
                armX = -4;
                armY = 8;
                if (bodyPose == 0) {
                    armX = -5;
                } else if (bodyPose == 1) {
                    armY = 9;
                } else if (bodyPose == 2) {
                    armY = 10;
                }
            } else if (attackRunning == 1 && actionPhase == 0) {
                // moveTable[typ][attackStep - 1] gives the move kind 1 to 7. Kinds 2 to 7 pick an
                // effect image from barImages and the offset to draw it at, and each kind chooses
                // pose 0 or 1.
                switch (GameTables.moveTable[gameData.entries[playerIndex].comboType][attackLevel - 1]) {
                    case 1:
                        // Only in direction 0 does kind 1 look at the step before, so attackStep
                        // must be at least 2 whenever this kind appears here. Kind 4 on the step
                        // before gives pose 1.
                        if (GameTables.moveTable[gameData.entries[playerIndex].comboType][attackLevel - 2] != 4) {
                            pose = 0;
                        } else {
                            pose = 1;
                        }
                        showEffect = 0;
                        break;
                    case 2:
                        pose = 1;
                        showEffect = 1;
                        effectX = 13;
                        effectY = 47;
                        effectImage = 5;
                        break;
                    case 3:
                        pose = 1;
                        showEffect = 1;
                        effectX = 12;
                        effectY = 34;
                        effectImage = 6;
                        break;
                    case 4:
                        pose = 0;
                        showEffect = 1;
                        effectX = 13;
                        effectY = 28;
                        effectImage = 13;
                        break;
                    case 5:
                        pose = 0;
                        showEffect = 1;
                        effectX = 8;
                        effectY = 28;
                        effectImage = 14;
                        break;
                    case 6:
                        pose = 1;
                        showEffect = 1;
                        effectX = 17;
                        effectY = 43;
                        effectImage = 15;
                        break;
                    case 7:
                        pose = 1;
                        showEffect = 1;
                        effectX = 13;
                        effectY = 44;
                        effectImage = 16;
                        break;
                    default:
                        break;
                }
                // The two poses use the same body frame (5 here) but different head heights and
                // arm cells and offsets. The arm values are still computed, but the arm is drawn
                // only when attackStep is 0.
                if (pose == 0) {
                    headY = 9;
                    bodyFrame = 5;
                    headFrame = 0;
                    armX = 5;
                    armY = 27;
                    armFrame = 1;
                } else {
                    headY = 8;
                    bodyFrame = 5;
                    headFrame = 0;
                    armX = 16;
                    armY = 10;
                    armFrame = 4;
                }
                bodyPose = pose;
            }
        } else if (dir == 1) {
            bodyFrame = 2;
            headX = 6;
            headY = 8;
            headFrame = 1;
            if (attackLevel == 0) {
                armX = 17;
                armFrame = 6;
                armY = 8;
                if (bodyPose == 1) {
                    armY = 11;
                } else if (bodyPose == 2) {
                    armX = 16;
                }
            } else if (attackRunning == 1 && actionPhase == 0) {
                switch (GameTables.moveTable[gameData.entries[playerIndex].comboType][attackLevel - 1]) {
                    case 1:
                        // In the other directions kind 1 chooses its pose from the member's typ
                        // instead: typ 0 gives pose 0 and any other typ gives pose 1.
                        if (gameData.entries[playerIndex].comboType == 0) {
                            pose = 0;
                        } else {
                            pose = 1;
                        }
                        showEffect = 0;
                        break;
                    case 2:
                        pose = 1;
                        showEffect = 1;
                        effectX = 20;
                        effectY = 46;
                        effectImage = 7;
                        break;
                    case 3:
                        pose = 1;
                        showEffect = 1;
                        effectX = 14;
                        effectY = 21;
                        effectImage = 8;
                        break;
                    case 4:
                        pose = 0;
                        showEffect = 1;
                        effectX = 11;
                        effectY = 24;
                        effectImage = 17;
                        break;
                    case 5:
                        pose = 0;
                        showEffect = 1;
                        effectX = 11;
                        effectY = 24;
                        effectImage = 18;
                        break;
                    case 6:
                        pose = 1;
                        showEffect = 1;
                        effectX = 18;
                        effectY = 25;
                        effectImage = 19;
                        break;
                    case 7:
                        pose = 1;
                        showEffect = 1;
                        effectX = 12;
                        effectY = -4;
                        effectImage = 20;
                        break;
                    default:
                        break;
                }
                if (pose == 0) {
                    headY = 8;
                    bodyFrame = 6;
                    headFrame = 4;
                    armX = 15;
                    armY = 24;
                    armFrame = 0;
                } else {
                    headY = 7;
                    bodyFrame = 6;
                    headFrame = 5;
                    armX = -2;
                    armY = 10;
                    armFrame = 5;
                }
                bodyPose = pose;
            }
        } else if (dir == 2) {
            bodyFrame = 3;
            headX = 6;
            headFrame = 2;
            headY = 7;
            if (walkPhase == 0) {
                headY = 8;
            }
            if (attackLevel == 0) {
                armFrame = 2;
                armX = 9;
                armY = 13;
                if (bodyPose == 0) {
                    armX = 10;
                } else if (bodyPose == 1) {
                    armX = 13;
                    armY = 12;
                }
            } else if (attackRunning == 1 && actionPhase == 0) {
                switch (GameTables.moveTable[gameData.entries[playerIndex].comboType][attackLevel - 1]) {
                    case 1:
                        if (gameData.entries[playerIndex].comboType == 0) {
                            pose = 0;
                        } else {
                            pose = 1;
                        }
                        showEffect = 0;
                        break;
                    case 2:
                        pose = 1;
                        showEffect = 1;
                        effectX = 31;
                        effectY = 48;
                        effectImage = 9;
                        break;
                    case 3:
                        pose = 1;
                        showEffect = 1;
                        effectX = 15;
                        effectY = 15;
                        effectImage = 10;
                        break;
                    case 4:
                        pose = 0;
                        showEffect = 1;
                        effectX = 20;
                        effectY = 30;
                        effectImage = 21;
                        break;
                    case 5:
                        pose = 0;
                        showEffect = 1;
                        effectX = 14;
                        effectY = 30;
                        effectImage = 22;
                        break;
                    case 6:
                        pose = 1;
                        showEffect = 1;
                        effectX = 40;
                        effectY = 20;
                        effectImage = 23;
                        break;
                    case 7:
                        pose = 1;
                        showEffect = 1;
                        effectX = 41;
                        effectY = 17;
                        effectImage = 24;
                        break;
                    default:
                        break;
                }
                if (pose == 0) {
                    headY = 9;
                    bodyFrame = 7;
                    headFrame = 6;
                    armX = 3;
                    armY = 24;
                    armFrame = 1;
                } else {
                    headY = 8;
                    bodyFrame = 7;
                    headFrame = 6;
                    armX = -7;
                    armY = 10;
                    armFrame = 3;
                }
                // While attacking to the left the head moves one pixel right and one pixel up.
                // Facing right, further down, moves it one pixel left and one pixel up instead.
                headX++;
                headY--;
                bodyPose = pose;
            }
        } else if (dir == 3) {
            bodyFrame = 4;
            headX = 6;
            headY = 7;
            headFrame = 3;
            if (walkPhase == 0 || walkPhase == 2) {
                headY = 8;
            }
            if (attackLevel == 0) {
                armX = 2;
                armY = 9;
                armFrame = 3;
                if (bodyPose == 1) {
                    armX = 1;
                    armY = 8;
                } else if (bodyPose == 2) {
                    armX = 3;
                }
            } else if (attackRunning == 1 && actionPhase == 0) {
                switch (GameTables.moveTable[gameData.entries[playerIndex].comboType][attackLevel - 1]) {
                    case 1:
                        if (gameData.entries[playerIndex].comboType == 0) {
                            pose = 0;
                        } else {
                            pose = 1;
                        }
                        showEffect = 0;
                        break;
                    case 2:
                        pose = 1;
                        showEffect = 1;
                        effectX = 17;
                        effectY = 48;
                        effectImage = 11;
                        break;
                    case 3:
                        pose = 1;
                        showEffect = 1;
                        effectX = 17;
                        effectY = 15;
                        effectImage = 12;
                        break;
                    case 4:
                        pose = 0;
                        showEffect = 1;
                        effectX = 9;
                        effectY = 30;
                        effectImage = 25;
                        break;
                    case 5:
                        pose = 0;
                        showEffect = 1;
                        effectX = 9;
                        effectY = 30;
                        effectImage = 26;
                        break;
                    case 6:
                        pose = 1;
                        showEffect = 1;
                        effectX = 26;
                        effectY = 20;
                        effectImage = 27;
                        break;
                    case 7:
                        pose = 1;
                        showEffect = 1;
                        effectX = -15;
                        effectY = 17;
                        effectImage = 28;
                        break;
                    default:
                        break;
                }
                if (pose == 0) {
                    headY = 9;
                    bodyFrame = 8;
                    headFrame = 7;
                    armX = 9;
                    armY = 24;
                    armFrame = 0;
                } else {
                    headY = 8;
                    bodyFrame = 8;
                    headFrame = 7;
                    armX = 20;
                    armY = 10;
                    armFrame = 2;
                }
                headX--;
                headY--;
                bodyPose = pose;
            }
        }
        // Fixed poses override the facing-based ones
        if (attackActive == 1) {
            showEffect = 0;
            // poseIndex 1 and 2 copy the facing-1 attack poses 0 and 1 exactly, except headX,
            // which keeps the value from the direction branch. poseIndex 3 uses pose 1 only for
            // specialType 1 or 7; for any other value the direction frames stay.
            if (actionIndex == 1) {
                headY = 8;
                bodyFrame = 6;
                headFrame = 4;
                bodyPose = 0;
                armX = 15;
                armY = 24;
                armFrame = 0;
            } else if (actionIndex == 2) {
                headY = 7;
                bodyFrame = 6;
                headFrame = 5;
                bodyPose = 1;
                armX = -2;
                armY = 10;
                armFrame = 5;
            } else if (actionIndex == 3 && (actionType == 1 || actionType == 7)) {
                headY = 7;
                bodyFrame = 6;
                headFrame = 5;
                bodyPose = 1;
                armX = -2;
                armY = 10;
                armFrame = 5;
            }
        }
        // Runs after the override block, so it wins over it. poseIndex 1 to 3 copy the pose-1
        // attack frames of directions 3, 0 and 2. Case 4 takes the direction-1 head and arm but
        // keeps the current body frame, and any other index keeps the direction frames with a
        // fixed head and arm.
        if (actionRunning == 1 && actionType == 7) {
            showEffect = 0;
            headY = 8;
            armFrame = 2;
            armY = 10;
            headFrame = 6;
            switch (actionIndex) {
                case 1:
                    bodyFrame = 8;
                    headFrame = 7;
                    armX = 20;
                    break;
                case 2:
                    bodyFrame = 5;
                    headFrame = 0;
                    armX = 16;
                    armFrame = 4;
                    break;
                case 3:
                    bodyFrame = 7;
                    armX = -7;
                    armFrame = 3;
                    break;
                case 4:
                    headY = 7;
                    headFrame = 5;
                    armX = -2;
                    armFrame = 5;
                    break;
                default:
                    break;
            }
            bodyPose = 1;
        }
        // Weapon and effect behind the body when facing up or left
        if ((chapter == 1 || chapter == 3) && gameData.entries[playerIndex].equipGrid[0][0] != 0) {
            if ((dir == 0 || dir == 2) && attackLevel == 0) {
                // The resting arm is drawn before the body for directions 0 and 2 so that the body
                // covers it. The source offset armFrame * 13 selects the 13-by-16 cell.
                drawClippedImage(armImages[0], x - armX, y - armY, 13, 16, armFrame * 13, 0);
            }
            if (showEffect == 1 && dir == 0) {
                drawImage(barImages[effectImage], x - effectX, y - effectY);
            }
        }
        // Layer order is arm and effect behind, then body, then head, then the front layers. The
        // body cell is chosen by bodyPose * 27 within the 27-by-18 strip of the frame image.
        drawClippedImage(iconImages[bodyFrame], x - 13, y - 18, 27, 18, bodyPose * 27, 0);
        drawClippedImage(iconImages[0], x - headX, y - 18 - headY, 13, 12, headFrame * 13, 0);
        if (chapter == 1 || chapter == 3) {
            // Weapon and effect in front of the body when facing down or right
            if (gameData.entries[playerIndex].equipGrid[0][0] != 0) {
                if ((dir == 1 || dir == 3) && attackLevel == 0) {
                    drawClippedImage(armImages[0], x - armX, y - armY, 13, 16, armFrame * 13, 0);
                }
                // Only direction 0 draws its effect behind the body. Every other direction,
                // including 2, draws the effect after the body and head.
                if (showEffect == 1 && dir != 0) {
                    drawImage(barImages[effectImage], x - effectX, y - effectY);
                }
            }
            if (buffActive == 1) {
                // Alternates between two 27-pixel cells of image 11 on even and odd frameCounter
                // values, which makes a two-frame flicker.
                drawClippedImage(iconImages[11], x - 14, y - 29, 27, 28, frameCounter % 2 * 27, 0);
            }
            if (levelUpShown == 1) {
                drawImage(barImages[4], x - 17, y - 32);
            }
        }
        if (damageShown == 1) {
            // The number is drawn 3 pixels below the sprite's anchor point, and only while
            // damageShown is 1.
            drawCountIcons(damageNumber, x, y + 3);
        }
    }

    /**
     * Loads one of seven 5-by-27 index tables for the current level and mode. It copies the chosen
     * row into indices and sets iconIndex to 1 for every non-zero value in that row. mode must be
     * between 1 and 5, because it selects row mode - 1. iconIndex entries are only ever set here,
     * never cleared.
     */
    public final void loadSpriteTable() {
        int tableIndex = 0;
        int[][][] table = new int[7][5][27];
        byte[][] raw = new byte[7][135];
        try {
            resourceStream = getResource(getClass(), "/r/id.dat");
            // The tables begin 1450 bytes into the resource and take up 7 × 135 = 945 bytes. Each
            // 135-byte block holds one table of 5 rows of 27 entries.
            resourceStream.skip(1450L);
            for (int i = 0; i < raw.length; i++) {
                // Every read asks for 135 bytes, the length of the last buffer, which matches
                // every buffer here.
                resourceStream.read(raw[i], 0, raw[raw.length - 1].length);
            }
            resourceStream.close();
            resourceStream = null;
            int row = 0;
            int col = 0;
            // The unpacking walks the raw bytes in order, so raw[i] fills table[i] row by row. For
            // example, byte 30 of block 0 becomes table[0][1][3]. Values keep their byte sign.
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int k = 0; k < 27; k++) {
                        table[i][j][k] = raw[row][col];
                        if (++col == 135) {
                            col = 0;
                            row++;
                        }
                    }
                }
            }
        } catch (Exception ex) {}
        // Maps level ids to tables, for example levels 48, 49 and 57 to table 1. Any level not
        // listed, as well as level 3, uses table 0. If loading failed, every table is all zeros,
        // so indices is zeroed and iconIndex is left unchanged.
        switch (levelId) {
            case 3:
                tableIndex = 0;
                break;
            case 48:
            case 49:
            case 57:
                tableIndex = 1;
                break;
            case 53:
            case 54:
            case 82:
                tableIndex = 6;
                break;
            case 67:
            case 76:
            case 85:
                tableIndex = 3;
                break;
            case 68:
            case 73:
            case 84:
                tableIndex = 5;
                break;
            case 72:
            case 75:
            case 83:
                tableIndex = 2;
                break;
            case 74:
            case 77:
            case 86:
                tableIndex = 4;
                break;
            default:
                break;
        }
        for (int i = 0; i < 27; i++) {
            if (table[tableIndex][mode - 1][i] != 0) {
                // A value of 0 means an empty entry and marks nothing. Any other value v sets
                // iconIndex[v].
                iconIndex[table[tableIndex][mode - 1][i]] = 1;
            }
            shopStock[i] = table[tableIndex][mode - 1][i];
        }
    }

    /**
     * Only the first slot whose type and variant both match is changed. If the slot holds more
     * than amount it is reduced, so 5 minus 3 leaves 2. Otherwise, with 5 minus 5 or 5 minus 7,
     * the slot's type is set to 0, which marks it free. When nothing matches, nothing happens.
     */
    public final void removeItem(int type, int variant, int amount) {
        int slot = 0;
        int found = 0;
        while (slot < 72 && found == 0) {
            if (gameData.bagItems[0][slot] == type && gameData.bagItems[2][slot] == variant) {
                if (gameData.bagItems[1][slot] > amount) {
                    gameData.bagItems[1][slot] -= amount;
                } else {
                    gameData.bagItems[0][slot] = 0;
                }
                found = 1;
                // Setting found ends the loop before slot is incremented, so slot keeps pointing
                // at the matching entry.
                continue;
            }
            slot++;
        }
    }

    /**
     * Adds an item to the inventory, stacking it onto an existing slot when possible.
     * Returns 1 on success and 0 when no free slot is left.
     */
    public final int addItem(int type, int variant, int amount) {
        int found = 0;
        int freeFound = 0;
        int freeSlot = 0;
        int slot = 0;
        // Items 23 to 65 only stack with the same variant
        if (type >= 23 && type <= 65) {
            // For types 23 to 65 a different variant takes a slot of its own. The loop stops on a
            // match with slot still at that index, which is why the stacking step below can use it
            // directly.
            while (slot < 72 && found == 0) {
                if (gameData.bagItems[0][slot] == type && gameData.bagItems[2][slot] == variant) {
                    found = 1;
                    continue;
                }
                slot++;
            }
        } else {
            // Other types stack on the first slot with the same type, whatever its variant. For
            // example, adding type 10, variant 2, amount 3 to a slot holding type 10, variant 1,
            // amount 5 gives amount 8 and keeps variant 1.
            while (slot < 72 && found == 0) {
                if (gameData.bagItems[0][slot] == type) {
                    found = 1;
                    continue;
                }
                slot++;
            }
        }
        int result;
        if (found == 0) {
            // A free slot is one whose type is 0. The lowest free index is used, and the method
            // returns 0 only when all 72 slots hold items.
            while (freeFound == 0 && freeSlot < 72) {
                if (gameData.bagItems[0][freeSlot] != 0) {
                    freeSlot++;
                    continue;
                }
                freeFound = 1;
            }
            if (freeFound == 1) {
                gameData.bagItems[0][freeSlot] = type;
                gameData.bagItems[1][freeSlot] = amount;
                gameData.bagItems[2][freeSlot] = variant;
                result = 1;
            } else {
                result = 0;
            }
        } else {
            // Stacking has no upper limit here; the amount is simply added to the existing int
            // count.
            gameData.bagItems[1][slot] += amount;
            result = 1;
        }
        return result;
    }

    /*
     * A J2ME Canvas that also runs as a Runnable and draws on the GameTables interface, holding shared
     * game state in public fields. loadItem turns a 1-based item id and a quality level into display
     * text, writing its numbers into bonusTable and its text into itemName and itemDesc. handleFacilityDialogKey
     * moves menuCursor on a menu whose layout depends on mode, and on confirm or cancel it sets
     * nextScreen, phase and pendingMode for the screen change. flushEquipSlots hands each filled entry of
     * the three-entry craftSlots list to addItem and then marks that entry empty with 99.
     *
     * 
     * 游戏画布
     * 
     *
     * Result buffer of loadItem: index 0 and 1 get the item's two numbers and index 2 its price,
     * so it must hold at least three entries before that call.
     */
    public int[] slots;
    /**
     * Workbench slots, where 99 means empty; slot 0 takes the base item (ids 23 to 65) and slots 1
     * and 2 take materials (ids 73 to 76).
     *
     * Only the first three entries are read by flushEquipSlots, where 99 means an empty entry.
     */
    public int[] craftSlots;

    /**
     * 取得道具信息，返回道具说明的类别
     */
    public final int loadItem(int itemId, int quality) {

        int[] bonus = new int[4];

        // 食物的恢复量（第9、10项为0）
        int[] recoveryValues = {
                30, 80, 120, 240, 22, 68, 100, 210, 0, 0
        };

        // 武器的攻击力
        int[] weaponAttack = {
                9, 15, 21, 27, 38, 46, 55, 67, 57, 100, 82, 90, 13, 16, 23, 38, 43, 48, 63, 68
        };
        // 武器的第二项数值
        int[] weaponSecond = {
                4, 10, 16, 22, 28, 34, 40, 46, 52, 90, 72, 80, 3, 6, 13, 18, 23, 28, 33, 38
        };
        // 价格
        int[] prices = new int[77];
        prices[5] = 40;
        prices[6] = 90;
        prices[7] = 180;
        prices[8] = 300;

        prices[9] = 30;
        prices[10] = 70;
        prices[11] = 150;
        prices[12] = 350;
        prices[13] = 30;
        prices[14] = 800;

        prices[15] = 50;
        prices[16] = 60;
        prices[17] = 30;
        prices[18] = 40;
        prices[19] = 400;

        prices[20] = 30;
        prices[21] = 100;
        prices[22] = 210;
        prices[23] = 100;

        prices[24] = 700;
        prices[25] = 1000;
        prices[26] = 1600;
        prices[27] = 2500;
        prices[28] = 4800;
        prices[29] = 7000;
        prices[30] = 9000;
        prices[31] = 13000;
        prices[32] = 25000;
        prices[33] = 16000;
        prices[34] = 19000;
        prices[35] = 390;
        prices[36] = 1000;
        prices[37] = 1700;
        prices[38] = 2900;
        prices[39] = 3900;
        prices[40] = 5000;
        prices[41] = 7500;
        prices[42] = 9900;
        prices[43] = 350;
        prices[44] = 700;
        prices[45] = 1200;
        prices[46] = 2300;
        prices[47] = 4500;
        prices[48] = 6800;
        prices[49] = 8700;
        prices[50] = 9900;
        prices[51] = 15000;
        prices[52] = 1000;
        prices[53] = 2000;
        prices[54] = 3000;
        prices[55] = 4000;
        prices[56] = 5000;
        prices[57] = 6000;
        prices[58] = 7000;
        prices[59] = 9000;
        prices[60] = 400;
        prices[61] = 1000;
        prices[62] = 1600;
        prices[63] = 2400;
        prices[64] = 4600;
        prices[65] = 6800;

        // 盔甲、戒指、靴子的能力值
        int[] gearValues = {
                5, 13, 19, 23, 29, 37, 41, 47, 64,
                10, 20, 30, 40, 50, 60, 70, 100, 3, 16, 22, 31, 39, 47
        };
        int kind = 0;

        String[] itemNames = {
                "攻击术", "防御术", "恢复术", "捕获术",
                "苹果", "柿子", "干鱼", "狗肉", "沙参", "薄荷糖", "鹿茸", "十全大补汤", "甘草", "山参",
                "穿透弹", "天籁弹", "火田炮弹", "深水炮弹 ", "天棚炮弹", "弹匣10", "弹匣30", "弹匣50",
                "木剑", "短剑", "新剑", "铁剑", "长剑", "七星剑", "烽火剑", "阔剑", "鬼面刀", "星云剑", "流星剑", "冰川剑",
                "鸟枪", "金装鸟枪", "前锋鸟枪", "火枪", "金装火枪", "双管猎枪", "双管火枪", "龙头猎枪",
                "木头盔甲", "皮盔甲", "铁质盔甲", "千手武甲", "飞虎盔甲", "水龙王盔甲", "白盔甲", "龙鳞盔甲", "水晶盔甲",
                "梧桐戒指", "铜戒指", "银戒指", "金戒指", "九龙戒指", "明王戒指", "三天指环", "星云戒指",
                "极", "翡翠靴", "军靴", "钢铁鞋", "疾风靴", "无影风", "书信", "钱包裹", "归化的誓言", "斧子", "铲子",
                "樱花团纹章号牌", "蜜蜂针", "稀有的铁", "神秘的皮子", "奇怪的石头", "星云金属"
        };

        // 能力值
        String[] descTexts = {
                "体力 +", "魔法 +", "攻击力 +", "防御力 +", "智力 +", "敏捷 +", "状态恢复", // 0--6
                "全部恢复", // 7
                "穿心弹", "雷暴闪电弹", "大炮火药", "毒炮火药", "大范围爆药", "任务道具", "能力值 +10", "铁料", "皮料",
                "石料", "特殊材料", // 8--18
                "10发炮弹", "30发炮弹", "50发炮弹" // 19--21
        };

        // An id of 0 or less clears the numbers and itemDesc but leaves itemName unchanged, and
        // returns kind 0.
        if (itemId > 0) {

            // Ids 13 and 14 read the two zero entries, so their first number is 0. Ids 1 to 4
            // match no range and keep kind 0 with both numbers 0.
            if (itemId > 4 && itemId < 15) {
                bonus[0] = recoveryValues[itemId - 5];
                bonus[1] = 0;
                if (itemId >= 5 && itemId <= 8) {
                    kind = 0;
                } else if (itemId >= 9 && itemId <= 12) {
                    kind = 1;
                } else if (itemId == 13) {
                    kind = 6;
                } else if (itemId == 14) {
                    kind = 7;
                }
            } else if (itemId >= 23 && itemId < 43) {

                // Quality 0 shows a tenth of the value, floored and raised to at least 1. Id 23
                // gives 9/10 = 0, shown as 1, and 4/10 shown as 1. Id 27 gives 38/10 = 3 and 28/10
                // = 2. Quality 2 adds 2 and 10, so id 23 becomes 11 and 14.
                if (quality == 0) {
                    if (weaponAttack[itemId - 23] / 10 != 0) {
                        bonus[0] = weaponAttack[itemId - 23] / 10;
                    } else {
                        bonus[0] = 1;
                    }
                    if (weaponSecond[itemId - 23] / 10 != 0) {
                        bonus[1] = weaponSecond[itemId - 23] / 10;
                    } else {
                        bonus[1] = 1;
                    }
                } else if (quality == 1) {
                    bonus[0] = weaponAttack[itemId - 23];
                    bonus[1] = weaponSecond[itemId - 23];
                } else if (quality == 2) {
                    bonus[0] = weaponAttack[itemId - 23] + 2;
                    bonus[1] = weaponSecond[itemId - 23] + 10;
                }
                kind = 2;
            } else if (itemId >= 43 && itemId < 66) {

                if (itemId >= 43 && itemId <= 51) {
                    kind = 3;
                } else if (itemId >= 52 && itemId <= 59) {
                    kind = 4;
                } else if (itemId >= 60 && itemId <= 65) {
                    kind = 5;
                }

                // Same quality rule with one number only; bonus[1] stays 0. Id 60 with quality == 0
                // gives gearValues[17] = 3, 3/10 = 0, shown as 1.
                if (quality == 0) {
                    if (gearValues[itemId - 43] / 10 != 0) {
                        bonus[0] = gearValues[itemId - 43] / 10;
                    } else {
                        bonus[0] = 1;
                    }
                } else if (quality == 1) {
                    bonus[0] = gearValues[itemId - 43];
                } else if (quality == 2) {
                    bonus[0] = gearValues[itemId - 43] + 2;
                }
            } else if (itemId >= 66 && itemId <= 76) {

                if (itemId >= 66 && itemId <= 72) {
                    kind = 13;
                } else if (itemId <= 76) {
                    // Ids 73 to 76 give kinds 15 to 18. The ranges below give ids 15 to 19 kinds 8
                    // to 12 and ids 20 to 22 kinds 19 to 21.
                    kind = itemId - 58;
                }
            } else if (itemId >= 15 && itemId <= 19) {
                kind = itemId - 7;
            } else if (itemId >= 20 && itemId <= 22) {
                kind = itemId - 1;
            }

            // Only weapons and armour get a quality prefix; any quality outside 0 to 2 leaves the prefix
            // empty.
            if (itemId >= 23 && itemId <= 65) {
                itemName = "";
                if (quality == 0) {
                    itemName = "(破旧)";
                } else if (quality == 1) {
                    itemName = "(普通)";
                } else if (quality == 2) {
                    itemName = "(卓越)";
                }
            } else {
                itemName = "";
            }

            bonusTable[0] = bonus[0];
            bonusTable[1] = bonus[1];
            bonusTable[2] = prices[itemId];
            itemName = itemName + itemNames[itemId - 1];
            itemDesc = descTexts[kind];
        } else {

            bonusTable[0] = 0;
            bonusTable[1] = 0;
            bonusTable[2] = 0;
            itemDesc = "";
        }
        return kind;
    }

    /**
     * 处理菜单的按键
     * 
     * @param i
     *            键码
     */
    public final void handleFacilityDialogKey(int i) {
        // flag means confirm, which goes to screen 51 or 48. flag1 means cancel, which goes to
        // screen 0. No path sets both.
        boolean flag = false;
        boolean flag1 = false;
        switch (i) {
        case -5: // '\ufffb'
            // In mode 5 the cursor cycles over 0, 1 and 3, stepping past 2 either way. Forward
            // goes 1 → 3 and 3 → 0; backward goes 0 → 3 and 3 → 1. The other modes, except mode 7,
            // just toggle between 0 and 1.
            if (mode == 5) {
                if (menuCursor < 3) {
                    menuCursor++;
                } else {
                    menuCursor = 0;
                }
                if (menuCursor == 2) {
                    menuCursor++;
                }
            } else if (mode != 7) {
                if (menuCursor == 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 0;
                }
            }
            break;
        case -2: // '\uFFFE'
            if (mode == 5) {
                if (menuCursor > 0) {
                    menuCursor--;
                } else {
                    menuCursor = 3;
                }
                if (menuCursor == 2) {
                    menuCursor--;
                }
            } else if (mode != 7) {
                if (menuCursor == 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 0;
                }
            }
            break;
        case -1: // '\uFFFF'
        case -6: // '\uFFFA'
            // Jumps between 1 and 3 in mode 5; cursor 0 stays put, and no other mode reacts to
            // these keys.
            if (mode == 5) {
                if (menuCursor > 1) {
                    menuCursor -= 2;
                } else if (menuCursor != 0) {
                    menuCursor += 2;
                }
            }
            break;
        case -21:
        case -8:
            flag1 = true;
            break;
        case -22: // '\uFFEA'
        case -20: // '\uFFEC'
            // In mode 5, cursor 3 acts as cancel, and any other cursor is passed on as phase. Mode
            // 7 also reaches the branch below, though these keys never move its cursor.
            if (mode == 5) {
                if (menuCursor == 3) {
                    flag1 = true;
                } else {
                    flag = true;
                    phase = menuCursor;
                }
            } else if (menuCursor == 0) {
                if (mode == 4) {
                    // Mode 4 at cursor 0 changes screen only while checksum is positive; otherwise
                    // the key does nothing.
                    if (checksum > 0) {
                        forgeReady = 0;
                        nextScreen = 50;
                        pendingMode = 10;
                    }
                } else {
                    flag = true;
                    phase = 0;
                }
            } else {
                flag1 = true;
            }
            break;
        }
        if (flag1) {
            nextScreen = 0;
        }
        if (flag) {
            if (mode == 5) {
                nextScreen = 51;
            } else {
                nextScreen = 48;
                pendingMode = 4;
            }
        }
    }

    /**
     * 清空随机物品列表并加入角色道具栏
     */
    public final void flushEquipSlots() {
        // Resetting each entry to 99 after it is handed over means a second call adds nothing
        // again. Ids below 70 pass barWidth as the second argument, and all others pass 0.
        for (int j = 0; j < 3; j++) {
            if (craftSlots[j] != 99) {
                if (craftSlots[j] < 70) {
                    addItem(craftSlots[j], barWidth, 1);
                } else {
                    addItem(craftSlots[j], 0, 1);
                }
                craftSlots[j] = 99;
            }
        }
    }

    /*
     * Handles key input for the shop, the bag, a crafting workbench, a seven-entry menu and an
     * attribute screen, and writes every result into the public fields of this canvas. onActionKey
     * works a three-column grid with two panes: a shop list read through shopStock and a bag read
     * through bagSlots into the gameData.bagItems rows. In mode 5 the same grid fills the craftSlots
     * workbench, and recipeAccepted, craftStep and confirmStep then step it through checking and
     * confirmation. Each handler asks for a screen change by setting nextScreen and pendingMode together,
     * and reports to the player through messages with noticeShown, clickCount and blinkPhase.
     *
     * Key handling here only changes fields and calls helpers such as loadItem, addItem, removeItem,
     * computeVisibleSlots, resetShop and saveGame, so the order of field writes within each branch is
     * what callers observe.
     */
    public byte[] rawData;
    public Image image;
    public static int globalValue;
    public int primaryValue;
    public int secondaryValue;
    public String[] labels;
    public byte[][] tables;
    public Image[] images;
    public int[] values;
    /**
     * Holds the level of the item in craftSlots[0], so that when another item replaces it, the old
     * one goes back to the bag at the same level.
     */
    public int barWidth;
    /**
     * 0 while items are being chosen or placed; 1 once a recipe has been accepted, which locks
     * grid navigation and turns the up and down keys into toggles of confirmStep.
     */
    public int recipeAccepted;
    /**
     * Progress of an accepted craft: 0 waiting for confirmation, 1 after the connection step
     * starts, and 10 after a phase 0 or phase 1 recipe passes.
     */
    public int craftStep;
    /**
     * In onActionKey this selects the pane, 0 for the shop and 2 for the bag; handleGameMenuKey reuses it
     * as the highlighted menu entry, from 0 to 6.
     */
    public int menuIndex;
    /**
     * Shop cursor within the visible rows; the shop cell is menuCursor + shopScrollRow * 3.
     */
    public int menuCursor;
    /**
     * 0 while the upper area (equipment slots or quick slots) has focus, 1 while the scrolling
     * item list has focus; every navigation branch tests this first.
     *
     * Toggled between 0 and 1 while recipeAccepted is nonzero; with 0 the confirm key proceeds and
     * with 1 it cancels.
     */
    public int confirmStep;
    /**
     * Number of whole six-cell rows scrolled past, so the absolute list index is always listScroll
     * * 6 + cell.
     *
     * Rows the bag view is scrolled down; the bag cell is bagCursor + pageOffset * 3.
     */
    public int pageOffset;
    /**
     * Reset to 0 at the start of onActionKey and set to 1 by every branch that writes a notice
     * into messages.
     */
    public int noticeShown;
    /**
     * Chooses which material slot, 1 or 2, the next material fills in phase 1; it flips after each
     * placement.
     */
    public int drawMode;

    /**
     * Dispatches one key press for the shop, bag and workbench screens. Navigation keys set
     * bagChanged, and the block at the end then loads the item under the cursor and shows its name
     * and description. All other branches report through messages.
     */
    public final void onActionKey(int key) {
        boolean bagChanged = false;
        boolean addedItem = false;
        // Cleared first so that a notice shows only when a branch below sets it again.
        noticeShown = 0;
        switch (key) {
            case -22:
            case -20:
                // Outside the workbench, confirm buys in the shop pane or sells in the bag pane.
                if (mode != 5) {
                    if (menuIndex == 0) {
                        // Picks the shop cell under the cursor. For example, menuCursor 4 with
                        // shopScrollRow 2 reads shopStock[10], and an id of 0 does nothing.
                        bonusTable[3] = shopStock[menuCursor + shopScrollRow * 3];
                        if (bonusTable[3] > 0) {
                            // The item is loaded at level 1 before bonusTable[2] is compared with
                            // money as its price.
                            itemDescKind = loadItem(bonusTable[3], 1);
                            if (money >= bonusTable[2]) {
                                blinkPhase = 0;
                                messages[0] = "\u5df2\u4e70\u5165";
                                messages[1] = "";
                                noticeShown = 1;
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
                                noticeShown = 1;
                            }
                        }
                    } else if (menuIndex == 2) {
                        // 99 marks an empty bag slot
                        int slotIndex = bagSlots[bagCursor + pageOffset * 3];
                        // The rows of bagItems are used as item id (row 0), count (row 1) and
                        // level (row 2), and an empty cell is treated as id 0.
                        int itemDef = slotIndex != 99 ? gameData.bagItems[0][slotIndex] : 0;
                        // Only ids 5 to 65 can be sold; any other positive id gets a refusal
                        // notice, and id 0 does nothing.
                        if (itemDef >= 5 && itemDef < 66) {
                            bonusTable[3] = gameData.bagItems[0][slotIndex];
                            bonusTable[4] = gameData.bagItems[2][slotIndex];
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
                            if (gameData.bagItems[1][slotIndex] <= 1) {
                                for (int slot = 0; slot < 6; slot++) {
                                    if (gameData.entries[0].quickSlots[slot] == gameData.bagItems[0][slotIndex]) {
                                        gameData.entries[0].quickSlots[slot] = 0;
                                    }
                                    if (gameData.entries[1].quickSlots[slot] == gameData.bagItems[0][slotIndex]) {
                                        gameData.entries[1].quickSlots[slot] = 0;
                                    }
                                }
                                gameData.bagItems[0][slotIndex] = 0;
                                gameData.bagItems[1][slotIndex] = 0;
                            } else {
                                gameData.bagItems[1][slotIndex]--;
                            }
                            messages[0] = "\u5df2\u5356\u51fa.";
                            messages[1] = "";
                            noticeShown = 1;
                            blinkPhase = 0;
                            clickCount = 1;
                            computeVisibleSlots(1);
                        } else if (itemDef > 0) {
                            messages[0] = "\u4efb\u52a1\u9053\u5177";
                            messages[1] = "\u4e0d\u80fd\u5356\u6389";
                            clickCount = 2;
                            blinkPhase = 0;
                            noticeShown = 1;
                        }
                    }
                } else if (recipeAccepted == 0) {
                    if (menuIndex == 2) {
                        // Unlike the sell branch, slotIndex here is the grid cell, and fromIndex
                        // is the bagItems column it maps to.
                        int slotIndex = bagCursor + pageOffset * 3;
                        int fromIndex = bagSlots[slotIndex];
                        int itemDef = fromIndex != 99 ? gameData.bagItems[0][fromIndex] : 0;
                        int craftLevel = fromIndex != 99 ? gameData.bagItems[2][fromIndex] : 0;
                        if (itemDef >= 23 && itemDef < 66) {
                            boolean wearable = false;
                            // Phase 0 takes only base items of level 0 or 1.
                            if (phase == 0) {
                                if (craftLevel < 2) {
                                    wearable = true;
                                } else {
                                    messages[0] = "\u5353\u8d8a\u7269\u54c1\u4e0d\u80fd\u51b6\u70bc";
                                    messages[1] = "";
                                    noticeShown = 1;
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
                                    noticeShown = 1;
                                }
                            } else if (phase == 2) {
                                messages[0] = "\u4e0d\u662f\u6709\u5173\u54c1\u79cd";
                                messages[1] = "";
                                noticeShown = 1;
                            }
                            if (wearable == true) {
                                // The item already in slot 0 is returned to the bag with its saved
                                // level barWidth before the new one and its level replace it.
                                if (craftSlots[0] != 99) {
                                    addItem(craftSlots[0], barWidth, 1);
                                }
                                craftSlots[0] = itemDef;
                                barWidth = craftLevel;
                                removeItem(itemDef, craftLevel, 1);
                            }
                        } else if (itemDef >= 73 && itemDef <= 76) {
                            if (phase == 0) {
                                if (craftSlots[1] != 99) {
                                    addItem(craftSlots[1], 0, 1);
                                }
                                craftSlots[1] = itemDef;
                                removeItem(itemDef, 0, 1);
                            } else if (phase == 1) {
                                if (craftSlots[drawMode] != 99) {
                                    addItem(craftSlots[drawMode], 0, 1);
                                }
                                craftSlots[drawMode] = itemDef;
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
                                        noticeShown = 1;
                                        break;
                                    default:
                                        break;
                                }
                                if (addedItem == true && craftSlots[itemDef - 73] == 99) {
                                    craftSlots[itemDef - 73] = itemDef;
                                    removeItem(itemDef, craftLevel, 1);
                                }
                            }
                        } else {
                            messages[0] = "\u4e0d\u662f\u6709\u5173\u54c1\u79cd";
                            messages[1] = "";
                            noticeShown = 1;
                        }
                        computeVisibleSlots(1);
                    } else {
                        messages[0] = "\u53ef\u4ee5\u7a7f\u7684\u9664\u5916";
                        messages[1] = "";
                        noticeShown = 1;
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
                            recipeAccepted = 0;
                            flushEquipSlots();
                        }
                    } else if (phase == 2 && craftStep == 1) {
                        // Status 3, or status 2 when netMessage contains character code 88, resets
                        // the workbench. Either way the game is saved and the shop screen is left.
                        if (connection.status == 3 || connection.status == 2 && netMessage.indexOf(88) >= 0) {
                            flushEquipSlots();
                        }
                        saveGame();
                        nextScreen = 0;
                        pendingMode = 7;
                    }
                }
                break;
            case -21:
            case -8:
                // Back leaves only while nothing is locked in; on the workbench the slots are
                // reset before leaving.
                if (recipeAccepted == 0) {
                    if (mode == 5) {
                        flushEquipSlots();
                    }
                    nextScreen = 0;
                    pendingMode = 7;
                }
                break;
            case -6:
                if (recipeAccepted == 0) {
                    bagChanged = true;
                    if (menuIndex == 0) {
                        // Moves down one row while menuCursor is below itemCount; otherwise it
                        // scrolls the shop, as long as the cell index stays below 24.
                        if (menuCursor < itemCount - 3 + 3) {
                            menuCursor += 3;
                        } else if (shopScrollRow * 3 + menuCursor < 24) {
                            shopScrollRow++;
                        }
                    } else if (menuIndex == 2) {
                        if (bagCursor < itemCount - 3 + 3) {
                            bagCursor += 3;
                        } else if (pageOffset * 3 + bagCursor < bagLimit - 3) {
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
                if (recipeAccepted == 0) {
                    bagChanged = true;
                    if (menuIndex == 0) {
                        // In the last column of the shop pane, moving right jumps to the first
                        // column of the same row in the bag. For example, menuCursor 5 gives
                        // bagCursor 3.
                        if (menuCursor % 3 != 2) {
                            if (menuCursor < itemCount - 1 + 3) {
                                menuCursor++;
                            } else if (shopScrollRow * 3 + menuCursor < 24) {
                                shopScrollRow++;
                                // After a scroll the cursor is set to itemCount + 3, not one cell
                                // forward.
                                menuCursor = itemCount - 3 + 6;
                            }
                        } else {
                            menuIndex = 2;
                            bagCursor = menuCursor - 2;
                        }
                    } else if (menuIndex == 2) {
                        if (bagCursor < itemCount - 1 + 3) {
                            bagCursor++;
                        } else if (pageOffset * 3 + bagCursor < bagLimit - 3) {
                            pageOffset++;
                            bagCursor = itemCount - 3 + 6;
                        }
                    }
                }
                break;
            case -2:
                if (recipeAccepted == 0) {
                    bagChanged = true;
                    if (menuIndex == 0) {
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else if (shopScrollRow > 0) {
                            shopScrollRow--;
                            menuCursor = 2;
                        }
                    } else if (menuIndex == 2) {
                        if (bagCursor > 0) {
                            if (mode == 5) {
                                bagCursor--;
                            } else if (bagCursor % 3 == 0) {
                                menuIndex = 0;
                                menuCursor = bagCursor + 2;
                            } else {
                                bagCursor--;
                            }
                        } else if (mode == 5) {
                            if (pageOffset > 0) {
                                pageOffset--;
                                bagCursor = 2;
                            }
                        } else {
                            menuIndex = 0;
                            menuCursor = bagCursor + 2;
                        }
                    }
                }
                break;
            case -1:
                if (recipeAccepted == 0) {
                    bagChanged = true;
                    if (menuIndex == 0) {
                        // Moves up one row when not in the top row; otherwise it scrolls back
                        // while any row is scrolled.
                        if (menuCursor > 2) {
                            menuCursor -= 3;
                        } else if (shopScrollRow > 0) {
                            shopScrollRow--;
                        }
                    } else if (menuIndex == 2) {
                        if (bagCursor > 2) {
                            bagCursor -= 3;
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
                if (recipeAccepted == 0) {
                    // Clears the workbench without leaving, but only before a recipe is accepted.
                    flushEquipSlots();
                    computeVisibleSlots(1);
                }
                break;
            case 49:
                // Shortcut for the phase 2 confirmation, the same as confirm with confirmStep 0.
                if (recipeAccepted != 0 && phase == 2 && craftStep == 0) {
                    craftStep = 1;
                    connection.status = 0;
                }
                break;
            case 50:
                // Shortcut for the phase 2 cancel, the same as confirm with confirmStep 1.
                if (phase == 2 && craftStep == 0) {
                    recipeAccepted = 0;
                    flushEquipSlots();
                }
                break;
            case 42:
                // Checks the workbench recipe. If it passes, recipeAccepted becomes 1. If the
                // materials are wrong, the workbench is reset with a notice. If slots are empty,
                // only a notice is shown.
                if (mode == 5 && recipeAccepted == 0) {
                    if (phase == 0) {
                        if (craftSlots[0] != 99 && craftSlots[1] != 99) {
                            boolean requirementsMet = false;
                            // Phase 0 pairs a base item range with one material: 23 to 42 with 73,
                            // 43 to 51 or 60 to 65 with 74, and 52 to 58 with 75.
                            if (craftSlots[0] >= 23 && craftSlots[0] <= 42) {
                                if (craftSlots[1] == 73) {
                                    requirementsMet = true;
                                }
                            } else if (craftSlots[0] >= 43 && craftSlots[0] <= 51 || craftSlots[0] >= 60 && craftSlots[0] <= 65) {
                                if (craftSlots[1] == 74) {
                                    requirementsMet = true;
                                }
                            } else if (craftSlots[0] >= 52 && craftSlots[0] <= 58) {
                                if (craftSlots[1] == 75) {
                                    requirementsMet = true;
                                }
                            }
                            // Ids 32, 51 and 59 override the range rule and pass only with 76. For
                            // example, 51 with 74 passes the range test but fails here.
                            switch (craftSlots[0]) {
                                case 32:
                                case 51:
                                case 59:
                                    if (craftSlots[1] == 76) {
                                        requirementsMet = true;
                                    } else {
                                        requirementsMet = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (requirementsMet == true) {
                                recipeAccepted = 1;
                            } else {
                                messages[0] = "\u6750\u6599\u9519\u8bef";
                                messages[1] = "";
                                noticeShown = 1;
                                flushEquipSlots();
                                computeVisibleSlots(1);
                            }
                        } else {
                            messages[0] = "\u54c1\u79cd\u4e0d\u8db3";
                            messages[1] = "";
                            noticeShown = 1;
                        }
                    } else if (phase == 1) {
                        if (craftSlots[0] != 99 && craftSlots[1] != 99 && craftSlots[2] != 99) {
                            boolean requirementsMet = false;
                            if (craftSlots[0] >= 23 && craftSlots[0] <= 34) {
                                // Phase 1 needs two materials in either order: 23 to 34 take 73
                                // with 76 or 73 with 75, 43 to 50 take 74 with 76, and 52 to 58
                                // take 75 with 76.
                                if (craftSlots[1] == 76 && craftSlots[2] == 73 || craftSlots[1] == 73 && craftSlots[2] == 76 || craftSlots[1] == 73 && craftSlots[2] == 75 || craftSlots[1] == 75 && craftSlots[2] == 73) {
                                    requirementsMet = true;
                                }
                            } else if (craftSlots[0] >= 43 && craftSlots[0] <= 50) {
                                if (craftSlots[1] == 74 && craftSlots[2] == 76 || craftSlots[1] == 76 && craftSlots[2] == 74) {
                                    requirementsMet = true;
                                }
                            } else if (craftSlots[0] >= 52 && craftSlots[0] <= 58) {
                                if (craftSlots[1] == 75 && craftSlots[2] == 76 || craftSlots[1] == 76 && craftSlots[2] == 75) {
                                    requirementsMet = true;
                                }
                            }
                            // Ids 32, 51 and 59 never pass in phase 1, and 33 and 34 accept only
                            // 73 with 76, not 73 with 75.
                            switch (craftSlots[0]) {
                                case 32:
                                case 51:
                                case 59:
                                    requirementsMet = false;
                                    break;
                                case 33:
                                case 34:
                                    if (craftSlots[1] == 76 && craftSlots[2] == 73 || craftSlots[1] == 73 && craftSlots[2] == 76) {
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
                                recipeAccepted = 1;
                            } else {
                                messages[0] = "\u6750\u6599\u9519\u8bef";
                                messages[1] = "";
                                noticeShown = 1;
                                flushEquipSlots();
                                computeVisibleSlots(1);
                            }
                        } else {
                            messages[0] = "\u54c1\u79cd\u4e0d\u8db3";
                            messages[1] = "";
                            noticeShown = 1;
                        }
                    } else if (phase == 2) {
                        // Phase 2 does not check a recipe here. With all three slots filled it
                        // opens a GameConnection, and confirmStep starts at 1, so confirm cancels
                        // until it is toggled.
                        if (craftSlots[0] != 99 && craftSlots[1] != 99 && craftSlots[2] != 99) {
                            recipeAccepted = 1;
                            craftStep = 0;
                            confirmStep = 1;
                            connection = new GameConnection(this);
                        }
                    }
                    // Only the locally checked phases start the craft animation, by setting
                    // craftStep to 10 and clearing craftProgress.
                    if (phase != 2) {
                        if (recipeAccepted == 1) {
                            craftStep = 10;
                            craftProgress = 0;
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
                bonusTable[3] = shopStock[menuCursor + shopScrollRow * 3];
                bonusTable[4] = 1;
            } else {
                if (bagSlots[bagCursor + pageOffset * 3] != 99) {
                    bonusTable[3] = gameData.bagItems[0][bagSlots[bagCursor + pageOffset * 3]];
                    bonusTable[4] = gameData.bagItems[2][bagSlots[bagCursor + pageOffset * 3]];
                }
            }
            if (bonusTable[3] != 0) {
                // loadItem fills itemName and itemDesc, which become the two message lines;
                // countdown restarts from animFrame.
                itemDescKind = loadItem(bonusTable[3], bonusTable[4]);
                messages[0] = itemName;
                messages[1] = itemDesc;
                countdown = animFrame;
            } else {
                messages[0] = "\u8fd8\u6ca1\u9009";
                messages[1] = "\u62e9\u7269\u54c1.";
                noticeShown = 1;
                clickCount = 1;
            }
            blinkPhase = 0;
        }
    }

    /**
     * Handles the seven-entry menu. Number keys 49 to 55 select entries 0 to 6 and open them at
     * once. The up and down keys move the highlight with wraparound but do not open anything.
     * Confirm opens the highlighted entry, and back returns to pendingMode 5 with phase 1.
     */
    public final void handleGameMenuKey(int key) {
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
                pendingMode = 5;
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
                // players nextScreen keeps its old value while pendingMode still becomes 8.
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
        pendingMode = 8;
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
                if (gameData.entries[playerIndex].statPoints > 0) {
                    gameData.entries[playerIndex].statPoints--;
                    gameData.entries[playerIndex].baseStats[subIndex]++;
                    if (subIndex == 0) {
                        // Row 0 updates two derived stats with integer division. For example, rank
                        // 10 and stats[0] 20 give stats[4] = 15 + 20 = 35 and stats[5] = 15 + 60 /
                        // 10 = 21.
                        gameData.entries[playerIndex].baseStats[4] = gameData.entries[playerIndex].charLevel * 3 / 2 + gameData.entries[playerIndex].baseStats[0];
                        gameData.entries[playerIndex].baseStats[5] = gameData.entries[playerIndex].charLevel * 3 / 2 + gameData.entries[playerIndex].baseStats[0] * 3 / 10;
                    } else if (subIndex == 2) {
                        // For example, rank 10 and stats[2] 5 give slots = 30 + 20 = 50.
                        gameData.entries[playerIndex].maxHitPoints = gameData.entries[playerIndex].charLevel * 3 + gameData.entries[playerIndex].baseStats[2] * 4;
                    } else if (subIndex == 3) {
                        // The item in skills[3] supplies bonusTable[0] through loadItem; with no
                        // item the bonus is 0. Rank 5 contributes 5 * 3 / 2 = 7.
                        if (gameData.entries[playerIndex].equipGrid[3][0] > 0) {
                            loadItem(gameData.entries[playerIndex].equipGrid[3][0], gameData.entries[playerIndex].equipGrid[3][1]);
                        } else {
                            bonusTable[0] = 0;
                        }
                        gameData.entries[playerIndex].maxManaPoints = gameData.entries[playerIndex].charLevel * 3 / 2 + gameData.entries[playerIndex].baseStats[3] * 4 + bonusTable[0];
                    }
                }
                // Set after every confirm, whether or not a point was spent; row 1 has no derived
                // value to recompute.
                menuCursor = 1;
                break;
            case -21:
            case -8:
                nextScreen = 6;
                pendingMode = 8;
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
                // they set switchHero to 1 and return to row 0.
                if (eventId > 9 && eventId < 24 || eventId > 26 && eventId < 32 || eventId > 34) {
                    switchHero = 1;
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

    /*
     * Handles key input for several menu screens by changing shared cursor fields (cursor, subCursor,
     * focusArea, listCursor, listScroll) and message fields (eventText, messageLineCount, messageMode,
     * messageDeadline). Nothing is drawn here. On the bag screen, equipping and unequipping move an
     * id/variant pair between gameData.inventory (row 0 id, row 1 count, row 2 variant) and a member's
     * equipment slots. loadItem is called just before each stat change because it refills itemInfo[0]
     * with the value to add or remove. On the quick-slot screen, buildInventoryList must fill
     * listItems with candidate ids before handleEquipKey pages through them in rows of six.
     * buildOwnedItems turns the bag, equipment and quick slots into a flag table indexed by item id,
     * while checkFacility decides from the player's tile and facing whether an interaction is available.
     */
    // Game canvas: key handling for the item, equipment, skill, quick-slot, main menu and option
    // screens, plus the routines that build the inventory list and the owned-item table.
    public boolean running;
    public Image backBuf;
    public static int globalCounter;
    public int loopCount;
    public byte actorCount;
    public String[] scrInfo;
    public byte[] areaRecord;
    public byte[][] scrRMS;
    public short[] bgX;
    public short[] bgY;
    public Image[] bgImages;
    public int[] gridInfo;
    public int[] emitInfo;
    public MovingSprite[] block;
    public MovingSprite[] linePoint;
    /**
     * Cell index inside the visible part of the bag grid, counted row by row with six cells per
     * row, so it stays below visibleSlots.
     */
    public int bagCursor;
    /**
     * Total grid cells, kept a multiple of six and never below visibleSlots by buildInventoryList,
     * so scrolling stops once the last row is visible.
     */
    public int bagLimit;
    /**
     * Flag table indexed directly by item id (1 = owned), so every id stored anywhere must stay
     * below its length of 100.
     */
    public int[] iconIndex;

    /**
     * Fire acts on the focused area; the four arrows move within a 2x2 equipment grid or a
     * six-column bag grid. Key 35 switches members. Any move sets showInfo so the highlighted
     * item's name and description are reloaded at the end.
     */
    public final void handleItemKey(int eventId) {
        int showInfo = 0, equippable = 0, targetSlot = 0, newItem[] = new int[2], oldItem[] = new int[2];

        switch (eventId) {
            case -22:
            case -20:
                {
                    // Read before the focus test, so it is computed even when the equipment area
                    // has focus and is then unused.
                    int entry = bagSlots[pageOffset * 6 + bagCursor];
                    if (confirmStep == 0) {//脱掉装备
                        if (gameData.entries[subIndex].equipGrid[menuCursor][0] != 0) {
                            // The item goes back into the bag first; only when addItem reports 1
                            // is the slot emptied, so a full bag leaves the gear equipped and
                            // shows the no-room message.
                            if (addItem(gameData.entries[subIndex].equipGrid[menuCursor][0], gameData.entries[subIndex].equipGrid[menuCursor][1], 1) == 1) {
                                if (menuCursor == 3 || menuCursor == 2) {
                                    // Only slots 3 and 2 carry a stat bonus; loadItem refills
                                    // itemInfo[0] with this item's value so the exact amount it
                                    // added can be taken back.
                                    loadItem(gameData.entries[subIndex].equipGrid[menuCursor][0], gameData.entries[subIndex].equipGrid[menuCursor][1]);
                                    if (menuCursor == 3) {
                                        gameData.entries[subIndex].maxManaPoints -= bonusTable[0];
                                        // Clamps current mp to the reduced maximum, e.g. maxMp
                                        // 100, mp 95, item value 20 gives maxMp 80 and mp 80.
                                        if (gameData.entries[subIndex].maxManaPoints < gameData.entries[subIndex].manaPoints) {
                                            gameData.entries[subIndex].manaPoints = gameData.entries[subIndex].maxManaPoints;
                                        }
                                    } else {
                                        gameData.entries[subIndex].baseStats[1] -= bonusTable[0];
                                    }
                                }
                                messages[0] = "已经卸下.";
                                clickCount = 1;
                                blinkPhase = 2;
                                computeVisibleSlots(0);
                                // Cleared after refreshInventory so the bag is rebuilt from the
                                // new inventory; the break leaves the switch before the shared
                                // message lines below.
                                gameData.entries[subIndex].equipGrid[menuCursor][0] = 0;
                                break;
                            }
                            messages[0] = "没有空位";
                            clickCount = 1;
                            blinkPhase = 2;
                        }
                        break;
                    }
                    //取出道具或装备
                    if (entry != 99) {
                        newItem[0] = gameData.bagItems[0][entry];
                        newItem[1] = gameData.bagItems[2][entry];
                    } else {
                        newItem[0] = 0;
                    }

                    // Ids 23-65 are equipment; the nested tests pick targetSlot: 23-34 slot
                    // 0 for member 0 only, 35-42 slot 0 for member 1 only, 43-51 slot 1, 52-59
                    // slot 3, 60-65 slot 2. For example, id 55 gives targetSlot = 3.
                    if (newItem[0] > 22 && newItem[0] < 66) {
                        if (newItem[0] > 22 && newItem[0] < 35) {
                            if (subIndex == 0) {
                                // These values are overwritten at the common swap step below,
                                // which reads targetSlot of the selected member again.
                                oldItem[0] = gameData.entries[0].equipGrid[0][0];
                                oldItem[1] = gameData.entries[0].equipGrid[0][1];
                                equippable = 1;
                                targetSlot = 0;
                            } else {
                                messages[0] = "只能明花装备!";
                                clickCount = 1;
                                blinkPhase = 2;
                            }
                        } else {
                            if (newItem[0] > 34 && newItem[0] < 43) {
                                if (subIndex == 1) {
                                    equippable = 1;
                                    targetSlot = 0;
                                } else {
                                    messages[0] = "只能申立装备!";
                                    clickCount = 1;
                                    blinkPhase = 2;
                                }
                            } else {
                                if (newItem[0] > 42 && newItem[0] < 52) {
                                    equippable = 1;
                                    targetSlot = 1;
                                } else {
                                    if (newItem[0] > 51 && newItem[0] < 60) {
                                        equippable = 1;
                                        targetSlot = 3;
                                    } else {
                                        if (newItem[0] > 59 && newItem[0] < 66) {
                                            equippable = 1;
                                            targetSlot = 2;
                                        }
                                    }
                                }
                            }
                        }

                        if (equippable == 1) {
                            oldItem[0] = gameData.entries[subIndex].equipGrid[targetSlot][0];
                            oldItem[1] = gameData.entries[subIndex].equipGrid[targetSlot][1];
                            // The gear currently in targetSlot goes into the bag first; this call is
                            // made even when the slot is empty and oldItem[0] is 0. Nothing
                            // changes unless addItem returns 1.
                            if (addItem(oldItem[0], oldItem[1], 1) == 1) {
                                if (targetSlot == 3) {
                                    // Adds the new item's bonus before the old one is subtracted.
                                    // Each loadItem overwrites itemInfo[0], so every bonus must be
                                    // applied right after its own loadItem call.
                                    loadItem(newItem[0], newItem[1]);
                                    gameData.entries[subIndex].maxManaPoints += bonusTable[0];
                                } else {
                                    if (targetSlot == 2) {
                                        loadItem(newItem[0], newItem[1]);
                                        gameData.entries[subIndex].baseStats[1] += bonusTable[0];
                                    }
                                }

                                if (oldItem[0] > 0) {
                                    loadItem(oldItem[0], oldItem[1]);
                                    if (targetSlot == 3) {
                                        gameData.entries[subIndex].maxManaPoints -= bonusTable[0];
                                    } else {
                                        if (targetSlot == 2) {
                                            gameData.entries[subIndex].baseStats[1] -= bonusTable[0];
                                        }
                                    }
                                }
                                gameData.entries[subIndex].equipGrid[targetSlot][0] = newItem[0];
                                gameData.entries[subIndex].equipGrid[targetSlot][1] = newItem[1];

                                messages[0] = "已装备.";
                                clickCount = 1;
                                blinkPhase = 2;

                                // Takes one unit from the stack, or clears the slot's id when it
                                // held the last one.
                                if (gameData.bagItems[1][entry] > 1) {
                                    --gameData.bagItems[1][entry];
                                } else {
                                    gameData.bagItems[0][entry] = 0;
                                }
                                computeVisibleSlots(0);
                            }
                        }
                        // Every equipment id ends the fire handling here, whether or not it was
                        // equipped, so only ids outside 23-65 reach the consumable branch.
                        break;
                    }

                    if (entry != 99 && gameData.bagItems[0][entry] != 0) {
                        int itemId = gameData.bagItems[0][entry];
                        // Only ids 5-14 can be used from the bag; activateItemEffect applies them
                        // to the selected member.
                        if (itemId >= 5 && itemId <= 14) {
                            messages[0] = "已使用.";
                            activateItemEffect(itemId, subIndex);
                            // When the last unit is used, the id is also removed from both
                            // members' six quick slots so they do not point at an item that is
                            // gone.
                            if (gameData.bagItems[1][entry] <= 1) {
                                for (int x = 0; x < 6; x++) {
                                    if (gameData.entries[0].quickSlots[x] == gameData.bagItems[0][entry]) {
                                        gameData.entries[0].quickSlots[x] = 0;
                                    }

                                    if (gameData.entries[1].quickSlots[x] == gameData.bagItems[0][entry]) {
                                        gameData.entries[1].quickSlots[x] = 0;
                                    }
                                }
                                gameData.bagItems[0][entry] = 0;
                            } else {
                                --gameData.bagItems[1][entry];
                            }
                            computeVisibleSlots(0);
                        } else {
                            messages[0] = "不能装备.";
                        }
                    } else {
                        messages[0] = "替换人物:#";
                    }

                    clickCount = 1;
                    blinkPhase = 2;
                    break;
                }

            case -6://DOWN
                showInfo = 1;
                if (confirmStep == 0) {//page选择
                    if (menuCursor < 2) {
                        menuCursor += 2;
                    } else {
                        confirmStep = 1;// 进入BAG模式
                        bagCursor = 0;
                    }
                } else {//浏览BAG模式
                    // With visibleSlots 18, listCursor 0-11 moves down one row; from 12-17 the
                    // view scrolls one row instead, but only while another row lies beyond the
                    // view (listScroll * 6 + listCursor < listSize - 6).
                    if (bagCursor < itemCount - 6) {
                        bagCursor += 6;
                    } else {
                        // At the bottom of a list that fits in view, the cursor stays where it is.
                        if (pageOffset * 6 + bagCursor < bagLimit - 6) {
                            ++pageOffset;
                        }
                    }
                }
                break;
            case -5://RIGHT
                showInfo = 1;
                if (confirmStep == 0) {//page选择
                    if (menuCursor < 3) {
                        ++menuCursor;
                    } else {//进入BAG模式
                        confirmStep = 1;
                        bagCursor = 0;
                    }
                } else {//浏览BAG模式
                    // At the last visible cell the view scrolls one row and the cursor jumps to
                    // the first cell of the bottom row, e.g. visibleSlots 18, listCursor 17
                    // becomes listScroll + 1 and listCursor 12.
                    if (bagCursor < itemCount - 1) {
                        ++bagCursor;
                    } else {
                        if (pageOffset * 6 + bagCursor < bagLimit - 6) {
                            ++pageOffset;
                            bagCursor = itemCount - 6;
                        }
                    }
                }
                break;

            case -2://LEFT
                showInfo = 1;
                if (confirmStep == 0) {//page选择
                    if (menuCursor > 0) {
                        --menuCursor;
                    }
                } else {//浏览BAG模式
                    if (bagCursor > 0) {
                        --bagCursor;
                    } else {
                        // Scrolling back one row puts the cursor on the last cell (5) of the top
                        // row; at the very first cell, focus returns to equipment slot 3.
                        if (pageOffset > 0) {
                            --pageOffset;
                            bagCursor = 5;
                        } else {//进入page选择模式
                            confirmStep = 0;
                            menuCursor = 3;
                        }
                    }
                }
                break;

            case -1://UP
                showInfo = 1;
                if (confirmStep == 0) {//page选择
                    if (menuCursor > 1) {
                        menuCursor -= 2;
                    }
                } else {//浏览BAG模式
                    if (bagCursor > 5) {
                        bagCursor -= 6;
                    } else {
                        if (pageOffset > 0) {
                            --pageOffset;
                        } else {//进入page选择模式
                            confirmStep = 0;
                            menuCursor = 3;
                        }
                    }
                }
                break;

            case 35://select: switch character once the story allows it
                // Switching members is only allowed while storyStage is in 10-23, 27-31 or above
                // 34.
                if (eventId > 9 && eventId < 24 || eventId > 26 && eventId < 32 || eventId > 34) {
                    if (subIndex == 0) {
                        subIndex = 1;
                    } else {
                        subIndex = 0;
                    }
                    showInfo = 1;
                }
                break;
        }

        // Shows the highlighted entry: the selected member's equipment slot when focus is on the
        // equipment area, or the bag cell's inventory entry when focus is on the list.
        if (showInfo == 1) {
            bonusTable[3] = 0;
            if (confirmStep == 0) {
                bonusTable[3] = gameData.entries[subIndex].equipGrid[menuCursor][0];
                bonusTable[4] = gameData.entries[subIndex].equipGrid[menuCursor][1];
            } else {
                if (bagSlots[bagCursor + pageOffset * 6] != 99) {
                    bonusTable[3] = gameData.bagItems[0][bagSlots[bagCursor + pageOffset * 6]];
                    bonusTable[4] = gameData.bagItems[2][bagSlots[bagCursor + pageOffset * 6]];
                }
            }

            if (bonusTable[3] != 0) {
                // loadItem fills itemName, itemDesc and itemInfo[0]; its return value is kept as
                // itemKind.
                itemDescKind = loadItem(bonusTable[3], bonusTable[4]);
                messages[0] = itemName;
                messages[1] = itemDesc;
                itemValue = bonusTable[0];
                clickCount = 2;
            } else {
                messages[0] = "替换人物:#";
                clickCount = 1;
                blinkPhase = 2;
            }

            // Whichever branch ran, messageMode ends at 0 and messageDeadline restarts from the
            // current tick.
            countdown = animFrame;
            blinkPhase = 0;
        }

        // Recomputed after every key, because the equipment can change on any fire press: member
        // 0's weaponFlag is 1 only while its slot 0 holds item 32.
        if (gameData.entries[0].equipGrid[0][0] == 32) {
            gameData.entries[0].delay = 1;
        } else {
            gameData.entries[0].delay = 0;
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
                gameData.entries[member].hitPoints += bonus;
                if (gameData.entries[member].hitPoints > gameData.entries[member].maxHitPoints) {
                    gameData.entries[member].hitPoints = gameData.entries[member].maxHitPoints;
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
                gameData.entries[member].manaPoints += bonus;

                if (gameData.entries[member].manaPoints > gameData.entries[member].maxManaPoints) {
                    gameData.entries[member].manaPoints = gameData.entries[member].maxManaPoints;
                }
                break;
            case 13:
                // The ailment fields belong to the canvas, not to a member, so this clears them no
                // matter which member is passed.
                drainActive = 0;
                drainInterval = 0;
                dotTickFrame = 0;
                break;
            case 14:
                drainActive = 0;
                drainInterval = 0;
                dotTickFrame = 0;
                gameData.entries[member].hitPoints = gameData.entries[member].maxHitPoints;
                gameData.entries[member].manaPoints = gameData.entries[member].maxManaPoints;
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
                if (phase == 0) {
                    // The skill must be unlocked (skills[1] > 0) and a point must be available;
                    // its current level in skills[0] must be at least 1, since level - 1 indexes
                    // the requirement table.
                    if (gameData.skillTable[1][subIndex] > 0 && bonusCount > 0) {
                        // The active member's maxMp must reach the table value for the current
                        // level; otherwise the warning flag is set and no point is spent.
                        if (gameData.entries[playerIndex].maxManaPoints >= GameTables.levelParams[subIndex][gameData.skillTable[0][subIndex] - 1]) {
                            // Levels stop at 8, and the point is kept when the skill is already at
                            // the cap.
                            if (gameData.skillTable[0][subIndex] < 8) {
                                gameData.skillTable[0][subIndex]++;
                                bonusCount--;
                            }
                        } else {
                            phase = 1;
                        }
                    }
                    menuCursor = 1;

                } else {
                    phase = 0;

                }
                break;

            case -21:
            case -8:
                if (phase == 0) {
                    // Screen 6 and game state 3 are set together when leaving; the back keys do
                    // nothing while the warning is shown.
                    screenId = 6;
                    pendingMode = 3;
                }
                break;

            case -6://DOWN
                if (phase == 0) {
                    // Wraps around the four skill rows, 0 to 3.
                    if (subIndex < 3) {
                        subIndex++;
                    } else {
                        subIndex = 0;
                    }
                }
                break;
            case -1://UP
                if (phase == 0) {
                    if (subIndex > 0) {
                        subIndex--;
                    } else {
                        subIndex = 3;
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
        int showInfo = 0, allowed = 0;

        switch (eventId) {
            case -22:
            case -20:
                // The first fire only moves focus from the quick slots to the list, starting at
                // its first cell.
                if (confirmStep == 0) {//选择快捷栏后进入道具列表
                    confirmStep = 1;
                    menuCursor = 0;
                    showInfo = 1;
                    break;
                }

                allowed = 1;
                // Ids 15-22 cannot go into member 0's slots, and ids 1-4 (the ids
                // buildInventoryList gives the four skills) cannot go into member 1's slots; a
                // refusal only sets the message text.
                if (bagSlots[menuCursor + pageOffset * 6] >= 15 && bagSlots[menuCursor + pageOffset * 6] <= 22) {
                    if (playerIndex == 0) {
                        allowed = 0;
                        messages[0] = "只能申立装备!";
                    }
                } else {
                    if (bagSlots[menuCursor + pageOffset * 6] >= 1 && bagSlots[menuCursor + pageOffset * 6] <= 4 && playerIndex == 1) {
                        allowed = 0;
                        messages[0] = "只能明花装备!";
                    }
                }

                if (allowed == 1) {
                    int previous = bagSlots[menuCursor + pageOffset * 6];
                    // Swaps the two values, so whatever the slot held goes back into the list cell
                    // and an empty slot leaves 0 there.
                    bagSlots[menuCursor + pageOffset * 6] = gameData.entries[playerIndex].quickSlots[subIndex];
                    gameData.entries[playerIndex].quickSlots[subIndex] = previous;
                    confirmStep = 0;

                    // Messages by outcome: something placed gets the set message, a slot emptied
                    // by putting 0 into it gets the cleared message, and nothing on either side
                    // gets a blank line.
                    if (previous > 0 && bagSlots[menuCursor + pageOffset * 6] > 0) {
                        messages[0] = "已设置";
                    } else {
                        if (previous <= 0 && bagSlots[menuCursor + pageOffset * 6] <= 0) {
                            messages[0] = " ";
                        } else {
                            if (previous > 0) {
                                messages[0] = "已设置";
                            } else {
                                if (bagSlots[menuCursor + pageOffset * 6] > 0) {
                                    messages[0] = "已清空";
                                }
                            }
                        }
                    }
                }
                break;

            case -6://DOWN
                showInfo = 1;
                if (confirmStep == 0) {//快捷栏选择
                    // Up and down move between the two rows of three and wrap, e.g. slot 1 goes to
                    // 4 and slot 4 back to 1.
                    if (subIndex < 3) {
                        subIndex += 3;
                    } else {
                        subIndex -= 3;
                    }
                } else {//浏览BAG模式
                    if (menuCursor < itemCount - 6) {
                        menuCursor += 6;
                    } else {
                        if (pageOffset * 6 + menuCursor < bagLimit - 6) {
                            ++pageOffset;
                        }
                    }

                }
                break;
            case -5://RIGHT
                showInfo = 1;
                if (confirmStep == 0) {//快捷栏选择
                    if (subIndex < 5) {
                        ++subIndex;
                    } else {
                        subIndex = 0;
                    }
                } else {//浏览BAG模式
                    // As on the bag screen, moving right past the last visible cell scrolls one
                    // row and puts the cursor on the first cell of the bottom row.
                    if (menuCursor < itemCount - 1) {
                        ++menuCursor;
                    } else {
                        if (pageOffset * 6 + menuCursor < bagLimit - 6) {
                            ++pageOffset;
                            menuCursor = itemCount - 6;
                        }
                    }

                }
                break;

            case -2://LEFT
                showInfo = 1;
                if (confirmStep == 0) {//快捷栏选择
                    if (subIndex > 0) {
                        --subIndex;
                    } else {
                        subIndex = 5;
                    }
                } else {//浏览BAG模式
                    if (menuCursor > 0) {
                        --menuCursor;
                    } else {
                        if (pageOffset > 0) {
                            --pageOffset;
                            menuCursor = 5;
                        }
                    }
                }
                break;
            case -1://UP
                showInfo = 1;
                if (confirmStep == 0) {//快捷栏选择
                    if (subIndex > 2) {
                        subIndex -= 3;
                    } else {
                        subIndex += 3;
                    }
                } else {//浏览BAG模式
                    if (menuCursor > 5) {
                        menuCursor -= 6;
                    } else {
                        if (pageOffset > 0) {
                            --pageOffset;
                        }
                    }
                }
                break;
        }

        if (showInfo == 1) {
            bonusTable[3] = 0;
            if (confirmStep == 0) {
                bonusTable[3] = gameData.entries[playerIndex].quickSlots[subIndex];
            } else {
                // The shown entry uses the absolute list index, including the scrolled rows.
                bonusTable[3] = bagSlots[menuCursor + pageOffset * 6];
            }

            if (bonusTable[3] != 0) {
                // Variant 0 is passed because listItems and quick slots hold only ids; the text is
                // cleared when the slot or cell is empty.
                loadItem(bonusTable[3], 0);
                messages[0] = itemName;
                itemValue = bonusTable[0];
                return;
            }
            messages[0] = "";
        }
    }

    /**
     * Up and down cycle through six entries and clear the message. Fire, or number keys 1-6, runs
     * the entry at cursor; any other key returns without doing anything.
     */
    public final void handleSystemMenuKey(int eventId) {
        switch (eventId) {
            case -22:
            case -20:
                break;
            case -6://DOWN
                if (subIndex < 5) {
                    subIndex++;
                } else {
                    subIndex = 0;
                }
                messages[0] = "";
                return;
            case -1://UP
                if (subIndex > 0) {
                    subIndex--;
                } else {
                    subIndex = 5;
                }
                messages[0] = "";
                return;
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                // number keys 1-6 pick a menu entry directly
                subIndex = eventId - 49;
                break;
            default:
                return;
        }

        switch (subIndex) {
            case 0:
                // The first message is replaced as soon as saveGame returns; the second stays
                // until tick + 8.
                messages[0] = "正在保存.";
                saveGame();
                messages[0] = "已经保存.";
                countdown = animFrame + 8;
                break;
            case 1:
                // A new store is made only for this check and dropped afterwards; loading goes
                // ahead only when readSave returns data, by setting loadFlag and switching to
                // screen 0, state 1.
                saveStore = new SaveStore();
                if (saveStore.readSave() != null) {
                    messages[0] = "正在下载游戏.";
                    loadSaved = 1;
                    screenId = 0;
                    pendingMode = 1;
                } else {
                    messages[0] = "没有数据.";
                    countdown = animFrame + 8;
                }
                saveStore = null;
                break;

            case 2:
                screenId = 49;
                pageIndex = 0;
                menuMode = 0;
                menuIndex2 = 2;
                // Entry 2 opens screen 49 with two pages and cursor 2, loading the save slots for
                // it; entry 3 opens the same screen without any of that setup.
                loadSaveSlots();
                subIndex = 2;
                menuCursor = 0;
                break;

            case 3:
                screenId = 49;
                menuCursor = 0;
                break;

            case 4:
                // Entry 4 resets the menu and opens the selection screen at step 4 with
                // newGameFlag set.
                stopMusic();
                screenId = 40;
                pendingMode = 6;
                initSelectScreen();
                drawMode = 4;
                bonusTimer = 1;
                titleMenuCursor = 0;
                break;

            case 5:
                game.requestExit();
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
                if (worldMapShown == 0) {
                    worldMapShown = 1;
                } else {
                    worldMapShown = 0;
                }
                animFrame = 1;
                captionStep = 0;
                break;
        }
    }

    /**
     * cursor picks the options page: 2 is an info view paged by infoPage up to 2, and 3 is a
     * settings list where subCursor 0-2 picks speed, sound or the switch. Left and right change
     * the chosen value, and the back keys leave to screen 12.
     */
    public final void handleOptionsKey(int eventId) {
        int toggle = 0;
        switch (eventId) {
            case -22://fire
            case -20:
                if (subIndex == 2 && pageIndex < 2) {
                    ++pageIndex;
                }
                break;

            case -21:
            case -8:
                if (subIndex == 3) {
                    // The settings are saved only when leaving the settings page, as three bytes
                    // under "GerSangOpt" in the order sound, speed, extra.
                    byte ccdd[] = new byte[3];
                    ccdd[0] = soundVolume;
                    ccdd[1] = speed;
                    ccdd[2] = difficultyLevel;
                    saveStore = new SaveStore();
                    saveStore.writeRecord("GerSangOpt", ccdd);
                    saveStore = null;
                }
                screenId = 12;
                break;

            case -6://DOWN
                if (subIndex == 3) {
                    if (menuCursor < 2) {
                        ++menuCursor;
                    } else {
                        menuCursor = 0;
                    }
                }
                break;
            case -5://right
                if (subIndex == 2) {
                    if (pageIndex < 2) {
                        ++pageIndex;
                    }
                    break;
                }
                // Right lowers speedLevel and left raises it, both wrapping within 0-3.
                if (menuCursor == 0) {
                    if (speed > 0) {
                        --speed;
                    } else {
                        speed = 3;
                    }
                } else if (menuCursor == 1) {
                    // soundVolume wraps within 0-5, and playSound(1, false) runs after every
                    // change.
                    if (soundVolume < 5) {
                        ++soundVolume;
                    } else {
                        soundVolume = 0;
                    }
                    playSound(1, false);
                } else {
                    // Left and right both flip the switch on row 2 through the toggle block
                    // below.
                    toggle = 1;
                }
                break;
            case -2://left
                if (subIndex == 2) {
                    if (pageIndex > 0) {
                        --pageIndex;
                    }
                    break;
                }
                if (menuCursor == 0) {
                    if (speed < 3) {
                        ++speed;
                    } else {
                        speed = 0;
                    }
                } else if (menuCursor == 1) {
                    if (soundVolume > 0) {
                        --soundVolume;
                    } else {
                        soundVolume = 5;
                    }
                    playSound(1, false);
                } else {
                    toggle = 1;
                }
                break;
            case -1://UP
                if (subIndex == 3) {
                    if (menuCursor > 0) {
                        --menuCursor;
                    } else {
                        menuCursor = 2;
                    }
                }
                break;
        }

        if (toggle == 1) {
            switch (menuCursor) {
                case 2:
                    if (holdToMove == 0) {
                        holdToMove = 1;
                    } else {
                        holdToMove = 0;
                    }
                    break;
                case 4:
                    if (charClass == 0) {
                        charClass = 1;
                    } else {
                        charClass = 0;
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
    public final int checkFacility() {
        int found = 0;
        if (levelId < 40) {
            int point[][];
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
            if (levelId == 3) {
                for (int i = 0; i < 4; ++i) {
                    if (point[i][0] <= cursorX && cursorX <= point[i][2] && point[i][1] <= cursorY && cursorY <= point[i][3] && point[i][4] == facing) {
                        found = 1;

                        mode = (short) point[i][5];
                    }
                }
                // Maps below 40 other than map 3 return 0 without changing interactionType.
                return found;
            }
        } else {
            // the tile in front of the player must be in the 30-39 range
            switch (facing) {
                // Facing 0 checks the tile above (y - 1), 2 the tile to the left and 3 the tile to
                // the right; any other facing never matches.
                case 0:
                    if (mapTiles[cursorY - 1][cursorX] >= 30 && mapTiles[cursorY - 1][cursorX] < 40) {
                        found = 1;
                    }
                    break;
                case 2:
                    if (mapTiles[cursorY][cursorX - 1] >= 30 && mapTiles[cursorY][cursorX - 1] < 40) {
                        found = 1;
                    }
                    break;
                case 3:
                    if (mapTiles[cursorY][cursorX + 1] >= 30 && mapTiles[cursorY][cursorX + 1] < 40) {
                        found = 1;
                    }
                    break;
            }

            if (found == 1) {
                // The kind is chosen by map; on maps 47 and 52 it depends on the story. A map not
                // listed still returns 1 but leaves interactionType as it was.
                switch (levelId) {
                    case 43:
                        mode = 6;
                        break;
                    case 47:
                    case 52:
                        if (eventId < 21) {
                            mode = 7;
                        } else {
                            mode = 5;
                        }
                        break;
                    case 48:
                    case 53:
                        mode = 1;
                        break;
                    case 49:
                    case 54:
                        mode = 2;
                        break;
                    case 50:
                    case 55:
                        mode = 4;
                        break;
                    case 57:
                        mode = 3;
                        break;
                }
            }
        }
        return found;
    }

    /**
     * Scans slots 0-72 in order and returns the first one whose id and variant both match, or -1
     * when none match.
     */
    public final int findItemIndex(int itemId, int variant) {
        int found = 0,  i = 0,  f = 0;
        while (found == 0 && i <= 72) {
            if (gameData.bagItems[0][i] == itemId && gameData.bagItems[2][i] == variant) {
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
            bagSlots[i] = 0;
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
                if (gameData.bagItems[0][i] < 23 && gameData.bagItems[0][i] != 0) {
                    usable = 1;
                    myItem = gameData.bagItems[0][i];
                }
            } else if (gameData.skillTable[1][i - 72] != 0) {
                usable = 1;
                // An unlocked skill at index 72-75 gets the list id i - 71, which is 1-4.
                myItem = i - 71;
            }
            if (usable == 1) {
                // Entries already placed in one of the active member's six quick slots are left
                // out.
                for (; slot < 6 && assigned == 0; ++slot) {
                    if (gameData.entries[playerIndex].quickSlots[slot] == myItem) {
                        assigned = 1;
                    }
                }

                if (assigned == 0) {
                    bagSlots[count] = myItem;
                    ++count;
                }
            }
        }
        pageOffset = 0;

        // listSize never drops below visibleSlots and is rounded up to whole rows, e.g. count 14
        // gives 14 % 6 = 2, so (14 / 6 + 1) * 6 = 18; count 5 with visibleSlots 12 gives 12.
        if (count < itemCount) {
            bagLimit = itemCount;
        } else {
            if (count % 6 > 0) {
                bagLimit = (count / 6 + 1) * 6;
            } else {
                bagLimit = count;
            }
        }
    }

    /**
     * Builds a fresh flag table marking every id held in bag slots 0-75, in either member's four
     * equipment slots or in either member's six quick slots. Five fixed ids are always marked, and
     * the sprite table is then loaded unless interactionType is 0 or 5.
     */
    public final void buildOwnedItems() {
        iconIndex = new int[100];
        for (int i = 0; i < iconIndex.length; ++i) {
            iconIndex[i] = 0;
        }

        for (int i = 0; i < 76; ++i) {
            if (gameData.bagItems[0][i] != 0) {
                // The id is used directly as the index, so any stored id must be 0-99.
                iconIndex[gameData.bagItems[0][i]] = 1;
            }
        }

        for (int i = 0; i < 4; ++i) {
            if (gameData.entries[0].equipGrid[i][0] != 0) {
                iconIndex[gameData.entries[0].equipGrid[i][0]] = 1;
            }
            if (gameData.entries[1].equipGrid[i][0] != 0) {
                iconIndex[gameData.entries[1].equipGrid[i][0]] = 1;
            }
        }

        for (int i = 0; i < 6; ++i) {
            if (gameData.entries[0].quickSlots[i] != 0) {
                iconIndex[gameData.entries[0].quickSlots[i]] = 1;
            }
            if (gameData.entries[1].quickSlots[i] != 0) {
                iconIndex[gameData.entries[1].quickSlots[i]] = 1;
            }
        }
        // These ids are marked whether or not they are held anywhere.
        iconIndex[32] = 1;
        iconIndex[33] = 1;
        iconIndex[34] = 1;
        iconIndex[51] = 1;
        iconIndex[59] = 1;

        if (mode != 0 && mode != 5) {
            loadSpriteTable();
        }
    }

    /*
     * Runs the per-frame enemy update and draws bullets for a tile-based game canvas. updateEnemies
     * walks the first enemyCount actors once per call and moves each through numbered states by
     * comparing frameCounter stamps. It relies on canStep, scanPath and moveEnemy for movement and sight
     * checks, and on chooseEnemyDirection for headings. A tile-aligned actor sits at x = tileX*16+8
     * and y = (tileY+1)*16, and updateEffectCell maps bullets back to tiles with the same rule. Attack
     * outcomes reach the rest of the game through shared fields such as playerHit, attackIndex,
     * hitResult, attackSignal, buffCharges and questProgress.
     *
     * Canvas that is also a Runnable; the members shown here handle bullet drawing and the per-frame
     * enemy state machine.
     */
    public byte[] saveData;
    public Image offscreen;
    public short mapHeight;
    public byte selection;
    public String[] menuTexts;
    public String[] dialogTexts;
    public byte[][] objectMap;
    public byte[] tileAttributes;
    public byte[][] collisionMap;
    public short[] pathX;
    public short[] pathY;
    public Image[] playerImages;
    public Image[] enemyImages;
    public Image[] npcImages;
    public Image[] menuImages;
    public byte[][] eventMap;
    public byte[][] triggerMap;
    public byte[][] itemMap;
    /**
     * incomingStrikes counts bullets that reached the player; it is compared with missed attacks to
     * decide whether a zero damage number is shown.
     *
     * Incremented once for each kind 0 or kind 1 strike that fires while bonus is 0, whether or
     * not it hits.
     */
    public int incomingStrikes;
    /**
     * Set to 1 and then back to 0 by a state 7 actor during its attack countdown; state 6 actors
     * begin their own attack when they see it at 1.
     */
    public int attackSignal;
    /**
     * When 1, actors whose category is 5 to 8 call plantBomb at intervals of enemyIntervals[0] frames.
     */
    public int alertFlag;
    /**
     * Read here only as frame thresholds: index 0 is the alert interval and index 2 is the state 7
     * attack interval.
     */
    public int[] enemyIntervals;
    /**
     * drainActive 1 turns on damage over time: every drainInterval frames the player loses maxHp/25,
     * and dotTickFrame holds the frame of the last tick.
     *
     * Set only by a kind 5 actor whose 3x3 area contains the cursor tile.
     */
    public int drainActive;
    /**
     * Holds the lowest holdPriority among kind 5 actors currently covering the cursor tile, with 0
     * meaning none is recorded; dotTickFrame stamps the frame on which it was last lowered.
     */
    public int drainInterval;
    /**
     * Set to 1 when an enemy hit or catch registers; while it is 1, kind 0 and kind 1 strikes in
     * state 2 skip their hit handling.
     */
    public int playerHit;
    /**
     * When nonzero, enemy strikes leave hitResult and playerHit untouched, and each successful
     * hit uses up one buffCharges instead.
     */
    public int buffActive;
    /**
     * Reset to 0 by event 6 step 0 and whenever an event finishes.
     *
     * Advanced by quest-specific deaths in state 4; under questId 7 it stops increasing at 10.
     */
    public int questProgress;

    // 绘制处于激活状态的子弹，按方向选取帧和偏移
    public final void drawEffects() {
        // Offsets start at 9 and 13. Each direction replaces one of them: 0 sets the vertical
        // offset to 0, 1 sets it to 19, 2 sets the horizontal offset to 0 and 3 sets it to 18.
        // Exactly 10 slots are scanned, whatever bullets.length is.
        for (int idx = 0; idx < 10; idx++) {
            if (bullets[idx].active == 1) {
                int offsetX = 9;
                int offsetY = 13;
                int relX = bullets[idx].pixelX - cameraX2;
                int relY = bullets[idx].pixelY - cameraY;
                switch (bullets[idx].direction) {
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
                if (bullets[idx].frame == 1) {
                    // A source offset of dir*18 picks one frame per direction from hudImages[0];
                    // direction 2 gives 36. With the starting offsets, a direction 0 bullet at
                    // screen (100, 60) is drawn at (91, 60).
                    drawClippedImage(hudImages[0], relX - offsetX, relY - offsetY, 18, 19, bullets[idx].direction * 18, 0);
                } else {
                    bullets[idx].frame = 1;
                }
            }
        }
    }

    // 由像素坐标计算子弹所在的格子
    public final void updateEffectCell(int i) {
        // x is treated as the centre of a tile: x=40 gives (40-8)/16 = 2. Java division rounds
        // toward zero, so x=0 gives -8/16 = 0.
        bullets[i].tileX = (bullets[i].pixelX - 8) / 16;
        // y marks the bottom edge of a tile: y=48 lies on a boundary and maps to tile 2, while
        // y=50 maps to tile 3. This matches actors placed at (tileY+1)*16.
        if (bullets[i].pixelY % 16 == 0) {
            bullets[i].tileY = bullets[i].pixelY / 16 - 1;
        } else {
            bullets[i].tileY = bullets[i].pixelY / 16;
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
                enemyActors[index].nextDir = 3;
            } else {
                enemyActors[index].nextDir = 2;
            }
        } else if (dy > 0) {
            enemyActors[index].nextDir = 1;
        } else {
            enemyActors[index].nextDir = 0;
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
            if (screenId != 3 || enemyActors[index].mode == 5) {
                if (enemyActors[index].active == 1) {
                    // A spawn queued by an earlier actor in this loop is cancelled when a later
                    // living actor stands on the same tile as the actor that queued it.
                    if (spawnPending == 1 && enemyActors[index].tileX == enemyActors[spawnActor].tileX && enemyActors[index].tileY == enemyActors[spawnActor].tileY) {
                        spawnPending = 0;
                    }
                }
                // Disabled actors skip both state handling and animation.
                if (enemyActors[index].visible == 1) {
                    // Distances to the player are refreshed here only for states 0 and 1; states 6
                    // and 7 recompute them when their attack ends.
                    if (enemyActors[index].mode < 2) {
                        dx = playerX - enemyActors[index].pixelX;

                        dy = playerY - enemyActors[index].pixelY;

                        absDx = dx > 0 ? dx : -dx;

                        absDy = dy > 0 ? dy : -dy;
                    }
                    switch (enemyActors[index].mode) {
                        // State 5 keeps moving along dir on every update with no turning, unless
                        // animDir is 4.
                        case 5:
                            if (enemyActors[index].animDir != 4) {
                                moveEnemy(enemyActors[index].direction, enemyActors[index].speed, index);
                            }
                            break;
                        // State 7 waits enemyIntervals[2] frames after attackTime, then runs a two-step
                        // countdown. attackSignal is 1 between the update where the countdown
                        // reaches 1 and the one where it reaches 0, and state 6 actors pick it up
                        // during that time.
                        case 7:
                            if (enemyActors[index].attacking == 0) {
                                if ((elapsed = frameCounter - enemyActors[index].attackTime) < 0) {
                                    elapsed = 10000 + elapsed;
                                }
                                if (elapsed > enemyIntervals[2]) {
                                    enemyActors[index].attacking = 1;
                                    enemyActors[index].countdown = 2;
                                }
                            } else if (enemyActors[index].countdown > 0) {
                                enemyActors[index].countdown--;
                                if (enemyActors[index].countdown == 1) {
                                    attackSignal = 1;
                                } else if (enemyActors[index].countdown == 0) {
                                    attackSignal = 0;
                                }
                            } else {
                                // After the countdown, the actor returns to state 1 only if the
                                // player is within 80 px along the axis it faces. For example, an
                                // actor facing direction 2 with the player 90 px away in x stays
                                // in state 7 and waits for the next interval.
                                enemyActors[index].attacking = 0;
                                enemyActors[index].attackTime = frameCounter;
                                dx = playerX - enemyActors[index].pixelX;

                                dy = playerY - enemyActors[index].pixelY;

                                absDx = dx > 0 ? dx : -dx;

                                absDy = dy > 0 ? dy : -dy;

                                if (enemyActors[index].direction < 2) {
                                    if (absDy <= 80) {
                                        enemyActors[index].mode = 1;
                                    }
                                } else if (absDx <= 80) {
                                    enemyActors[index].mode = 1;
                                }
                                enemyActors[index].spawnFrame = frameCounter;
                            }
                            break;
                        case 8:
                            // State 8 is the respawn wait. Once more frames than column 7 of the
                            // actor's enemyStats row have passed since timerStart, the actor is
                            // restored from spawnInfo (tile x, tile y, direction, base hp) and its
                            // attack and stun bookkeeping is cleared.
                            if ((elapsed = frameCounter - enemyActors[index].spawnFrame) < 0) {
                                elapsed = 10000 + elapsed;
                            }
                            if (elapsed > enemyStats[enemyActors[index].statId][7]) {
                                enemyActors[index].tileX = enemyActors[index].params[0];
                                enemyActors[index].tileY = enemyActors[index].params[1];
                                enemyActors[index].direction = enemyActors[index].params[2];
                                // hp is the stored base value times hpScale; for example, 12 * 2 =
                                // 24.
                                enemyActors[index].hp = enemyActors[index].params[3] * enemyActors[index].level;
                                enemyActors[index].active = 1;
                                enemyActors[index].speed = 4;
                                enemyActors[index].mode = 1;

                                enemyActors[index].frame = 0;

                                enemyActors[index].hurt = 0;

                                enemyActors[index].attackFrame = 0;

                                enemyActors[index].stunStart = 0;

                                enemyActors[index].stunDuration = 0;

                                enemyActors[index].attacking = 0;

                                enemyActors[index].countdown = 0;

                                enemyActors[index].attackTime = frameCounter;

                                // The pixel position is rebuilt from the tile: tile (3, 4) gives
                                // posX 56 and posY 80, which is the tile centre horizontally and
                                // its lower edge vertically.
                                enemyActors[index].pixelX = enemyActors[index].tileX * 16 + 8;

                                enemyActors[index].pixelY = (enemyActors[index].tileY + 1) * 16;

                                // On level 61 a respawned actor goes straight to state 1; on other
                                // levels it returns to idle state 0.
                                if (levelId == 61) {
                                    enemyActors[index].mode = 1;
                                    break;
                                }
                                enemyActors[index].mode = 0;
                            }
                            break;
                        case 0:
                            // State 0 wakes when the player is less than 96 px away on both axes.
                            // The actor then faces along the dominant axis and enters state 1.
                            if (absDx < 96 && absDy < 96) {
                                chooseEnemyDirection(absDx, absDy, dx, dy, index);
                                enemyActors[index].animDir = enemyActors[index].direction = enemyActors[index].nextDir;

                                enemyActors[index].mode = 1;
                            }
                            break;
                        case 1:
                            // Headings are re-chosen only when the actor is aligned on a tile (x
                            // at the tile centre, y on a multiple of 16), which keeps movement on
                            // the grid.
                            if (enemyActors[index].pixelX % 16 == 8 && enemyActors[index].pixelY % 16 == 0) {
                                // Within sightRange on both axes, an actor that shares a tile row
                                // or column with the cursor heads along the dominant axis.
                                // Otherwise it heads along the shorter axis first. Example: dx=64,
                                // dy=-16 with no shared row or column gives a vertical heading,
                                // nextDir 0.
                                if (absDx <= enemyActors[index].sightRange && absDy <= enemyActors[index].sightRange) {
                                    if (enemyActors[index].tileX == cursorX || enemyActors[index].tileY == cursorY) {
                                        chooseEnemyDirection(absDx, absDy, dx, dy, index);
                                    } else if (absDx < absDy) {
                                        if (dx > 0) {
                                            enemyActors[index].nextDir = 3;
                                        } else {
                                            enemyActors[index].nextDir = 2;
                                        }
                                    } else if (dy > 0) {
                                        enemyActors[index].nextDir = 1;

                                    } else {
                                        enemyActors[index].nextDir = 0;
                                    }
                                } else {
                                    // Outside sightRange the actor simply heads along the dominant
                                    // axis.
                                    chooseEnemyDirection(absDx, absDy, dx, dy, index);
                                }
                                // canStep results 0, 1 and 2 are handled below. For kinds 5 and
                                // above, a 0 is promoted to 1, so those actors are never turned
                                // aside here.
                                int stepResult = canStep(enemyActors[index].tileX, enemyActors[index].tileY, enemyActors[index].pixelX, enemyActors[index].pixelY, enemyActors[index].nextDir, enemyActors[index].speed);
                                if (enemyActors[index].kind >= 5 && stepResult == 0) {
                                    stepResult = 1;
                                }
                                // When the step is refused, the actor tries the perpendicular
                                // direction that points toward the player: horizontal by dx if
                                // nextDir was vertical, vertical by dy otherwise. If canStep
                                // refuses that as well, it takes the opposite perpendicular, and
                                // that last choice is not tested again.
                                if (stepResult == 0) {
                                    if (enemyActors[index].nextDir < 2) {
                                        if (dx > 0) {
                                            enemyActors[index].direction = 3;
                                        } else {
                                            enemyActors[index].direction = 2;
                                        }
                                    } else if (dy > 0) {
                                        enemyActors[index].direction = 1;

                                    } else {
                                        enemyActors[index].direction = 0;
                                    }
                                    if (canStep(enemyActors[index].tileX, enemyActors[index].tileY, enemyActors[index].pixelX, enemyActors[index].pixelY, enemyActors[index].direction, enemyActors[index].speed) == 0) {
                                        if (enemyActors[index].nextDir < 2) {
                                            if (enemyActors[index].direction == 3) {
                                                enemyActors[index].direction = 2;
                                            } else {
                                                enemyActors[index].direction = 3;
                                            }
                                        } else if (enemyActors[index].direction == 0) {
                                            enemyActors[index].direction = 1;

                                        } else {
                                            enemyActors[index].direction = 0;
                                        }
                                    }
                                    enemyActors[index].animDir = enemyActors[index].direction;
                                } else if (stepResult == 1) {
                                    enemyActors[index].animDir = enemyActors[index].direction = enemyActors[index].nextDir;
                                } else if (stepResult == 2) {
                                    inLine = 1;

                                    enemyActors[index].direction = enemyActors[index].nextDir;

                                    enemyActors[index].animDir = 4;

                                }
                            } else if (enemyActors[index].direction != 0 && enemyActors[index].direction != 1) {
                                if (enemyActors[index].pixelY % 16 != 0) {
                                    enemyActors[index].direction = Math.abs(random.nextInt() % 2);
                                    enemyActors[index].animDir = enemyActors[index].direction;
                                }
                            } else if (enemyActors[index].pixelX % 16 != 8) {
                                enemyActors[index].direction = Math.abs(random.nextInt() % 2) + 2;
                                enemyActors[index].animDir = enemyActors[index].direction;
                            }
                            // Actors of category 5 to 8 call plantBomb while alertFlag is 1, at
                            // most once per enemyIntervals[0] frames measured from timerStart.
                            if (enemyActors[index].type >= 5 && enemyActors[index].type <= 8 && alertFlag == 1 && ((elapsed = frameCounter - enemyActors[index].spawnFrame) < 0 ? 10000 + elapsed : elapsed) > enemyIntervals[0]) {
                                plantBomb(index);
                                enemyActors[index].spawnFrame = frameCounter;
                            }
                            // scanPath receives 1 as its last argument for kinds 5 and up and 0
                            // otherwise. A result of 2 further down moves the actor to state 2.
                            pathResult = scanPath(enemyActors[index].sightRange, enemyActors[index].tileX, enemyActors[index].tileY, enemyActors[index].pixelX, enemyActors[index].pixelY, enemyActors[index].direction, enemyActors[index].kind >= 5 ? 1 : 0);
                            blocked = 0;
                            // Kind 5 alternates between a rest phase of column 3 frames after
                            // attackTime and an active phase of column 8 frames after holdTime;
                            // trigger stays 1 for the whole active phase.
                            if (enemyActors[index].kind == 5) {
                                // pathResult 在这里被用作计时
                                int trigger = 0;
                                if (enemyActors[index].attacking == 0) {
                                    if ((pathResult = frameCounter - enemyActors[index].attackTime) < 0) {
                                        pathResult = 10000 + pathResult;
                                    }
                                    if (pathResult > enemyStats[enemyActors[index].statId][3]) {
                                        trigger = 1;
                                    }
                                } else {
                                    if ((pathResult = frameCounter - enemyActors[index].holdTime) < 0) {
                                        pathResult = 10000 + pathResult;
                                    }
                                    if (pathResult > enemyStats[enemyActors[index].statId][8]) {
                                        enemyActors[index].attackTime = frameCounter;

                                        enemyActors[index].attacking = 0;
                                        enemyActors[index].animDir = enemyActors[index].direction;

                                    } else {
                                        trigger = 1;
                                    }
                                }
                                if (trigger == 1) {
                                    // While triggered, the 3x3 block of tiles centred on the actor
                                    // is checked against the cursor tile; an actor at (5, 7)
                                    // covers columns 4 to 6 and rows 6 to 8.
                                    int baseX = enemyActors[index].tileX - 1;
                                    int baseY = enemyActors[index].tileY - 1;
                                    for (int ox = 0; ox < 3; ox++) {
                                        for (int oy = 0; oy < 3; oy++) {
                                            if (baseX + ox >= 0 && baseY + oy >= 0 && baseX + ox == cursorX && baseY + oy == cursorY) {
                                                // Only the first contact of an active phase
                                                // (attacking still 0) with bonus at 0 registers the
                                                // catch and resets the menu; later updates in the
                                                // same phase only adjust drainInterval.
                                                if (buffActive == 0 && enemyActors[index].attacking == 0) {
                                                    drainActive = 1;
                                                    playerHit = 1;
                                                    attackIndex = index;
                                                    chargingSkill = 0;
                                                    attackActive = 0;
                                                    enemyActors[index].attackReady = 1;
                                                    stopMusic();
                                                }
                                                if (drainInterval == 0) {
                                                    drainInterval = enemyActors[index].holdPriority;
                                                    dotTickFrame = frameCounter;
                                                } else if (drainInterval > enemyActors[index].holdPriority) {
                                                    drainInterval = enemyActors[index].holdPriority;

                                                    dotTickFrame = frameCounter;
                                                }
                                            }
                                        }
                                    }
                                    // The active phase starts on the first triggered update, and
                                    // its start frame is stored in holdTime.
                                    if (enemyActors[index].attacking == 0) {
                                        enemyActors[index].attacking = 1;
                                        enemyActors[index].animDir = enemyActors[index].direction;

                                        enemyActors[index].holdTime = frameCounter;
                                    }
                                }
                            }
                            // blocked comes either from a scanPath result of 2 or from a canStep
                            // result of 2. Only a canStep result of 1 moves the actor, and it
                            // moves along animDir.
                            if (pathResult == 2) {
                                blocked = 1;
                            } else {
                                int stepResult = canStep(enemyActors[index].tileX, enemyActors[index].tileY, enemyActors[index].pixelX, enemyActors[index].pixelY, enemyActors[index].direction, enemyActors[index].speed);
                                if (enemyActors[index].kind >= 5 && stepResult == 0) {
                                    stepResult = 1;
                                }
                                if (stepResult == 1) {
                                    moveEnemy(enemyActors[index].animDir, enemyActors[index].speed, index);
                                } else if (stepResult == 2) {
                                    blocked = 1;
                                }
                            }
                            // A blocked actor that is not hurt switches to state 2 with
                            // attackReady set and its wind-up timer starting now. Kind 5 actors
                            // never enter state 2 this way.
                            if (blocked == 1 && enemyActors[index].hurt == 0) {
                                if (enemyActors[index].kind != 5) {
                                    enemyActors[index].attacking = 0;
                                    enemyActors[index].mode = 2;
                                    enemyActors[index].attackReady = 1;
                                    enemyActors[index].attackTime = frameCounter;
                                }
                            }
                            break;
                        case 2:
                            // In state 2, while no strike is in progress, the time since
                            // attackTime drives the wind-up frame at exactly 2 frames and the
                            // strike once column 3 of the stats row is exceeded.
                            if (enemyActors[index].attacking == 0) {
                                if ((elapsed = frameCounter - enemyActors[index].attackTime) < 0) {
                                    elapsed = 10000 + elapsed;
                                }
                                // attackReady is set when the actor arrives from state 1, so its
                                // first strike fires without the line-up test; later strikes
                                // require inLine.
                                if (enemyActors[index].attackReady == 1) {
                                    if (elapsed == 2) {
                                        enemyActors[index].attackFrame = 1;

                                    }
                                    if (elapsed > enemyStats[enemyActors[index].statId][3]) {
                                        enemyActors[index].attacking = 1;
                                        enemyActors[index].attackReady = 0;
                                        enemyActors[index].countdown = 2;

                                        enemyActors[index].attackTime = frameCounter;

                                        if (2 == scanPath(enemyActors[index].sightRange, enemyActors[index].tileX, enemyActors[index].tileY, enemyActors[index].pixelX, enemyActors[index].pixelY, enemyActors[index].direction, blocked)) {
                                            // Hit chance is column 1 of the enemy row times 100,
                                            // divided by its sum with index 1 of the player's
                                            // stats, divided by 10. With 30 and 20: 3000/50 = 60,
                                            // then 6, and a roll of 0 to 8 hits when at most 8, so
                                            // always. With 10 and 30 the chance is 2 and rolls 0
                                            // to 4 hit, 5 out of 9.
                                            int chance = enemyStats[enemyActors[index].statId][1] * 100 / (enemyStats[enemyActors[index].statId][1] + gameData.entries[playerIndex].baseStats[1]) / 10;
                                            int hit;
                                            if (Math.abs(random.nextInt() % 9) <= chance + 2) {
                                                hit = 1;
                                            } else {
                                                hit = 0;
                                            }
                                            // With bonus at 0 the outcome is stored in hitResult
                                            // as 1 for a hit or 2 for a miss; otherwise hitResult
                                            // keeps its old value.
                                            if (buffActive == 0) {
                                                if (hit == 1) {
                                                    enemyActors[index].hitResult = 1;
                                                } else {
                                                    enemyActors[index].hitResult = 2;

                                                }
                                            }
                                            // Only kinds 0 and 1 apply hit handling here, and only
                                            // while playerHit is still 0. With bonus at 0, each
                                            // strike counts in incomingStrikes and a hit records the
                                            // attacker's index and direction and resets the menu.
                                            // With bonus set, a hit uses up one buffCharges instead.
                                            if (playerHit == 0) {
                                                switch (enemyActors[index].kind) {
                                                    case 0:
                                                    case 1:
                                                        if (buffActive == 0) {
                                                            incomingStrikes++;
                                                            if (hit == 1) {
                                                                playerHit = 1;
                                                                attackDir = enemyActors[index].direction;

                                                                stage = 0;
                                                                attackIndex = index;
                                                                chargingSkill = 0;
                                                                attackActive = 0;
                                                                stopMusic();

                                                            }
                                                        } else if (buffCharges > 0 && hit == 1) {
                                                            buffCharges--;
                                                        }
                                                }
                                            }
                                        } else if (enemyActors[index].countdown == 0) {
                                            enemyActors[index].attackFrame = 0;
                                            enemyActors[index].mode = 1;
                                            enemyActors[index].attacking = 0;
                                            enemyActors[index].animDir = enemyActors[index].direction;
                                        }
                                    }
                                } else {
                                    // inLine requires the player to be within 30 px along the
                                    // facing axis and the cursor to be in the same tile column
                                    // (vertical facing) or row (horizontal facing).
                                    if (enemyActors[index].direction == 0 || enemyActors[index].direction == 1) {
                                        inLine = 0;
                                        if (absDiff(playerY, enemyActors[index].pixelY) <= 30 && cursorX == enemyActors[index].tileX) {
                                            inLine = 1;
                                        }
                                    } else if (enemyActors[index].direction == 2 || enemyActors[index].direction == 3) {
                                        inLine = 0;
                                        if (absDiff(playerX, enemyActors[index].pixelX) <= 30 && cursorY == enemyActors[index].tileY) {
                                            inLine = 1;
                                        }
                                    }
                                    // When lined up with a scan result of 2, the actor runs the
                                    // same wind-up and strike as above. When lined up without one,
                                    // it keeps walking along dir and runs the alert check at
                                    // tile-aligned positions.
                                    if (inLine == 1) {
                                        if (2 == scanPath(enemyActors[index].sightRange, enemyActors[index].tileX, enemyActors[index].tileY, enemyActors[index].pixelX, enemyActors[index].pixelY, enemyActors[index].direction, blocked)) {
                                            if (elapsed == 2) {
                                                enemyActors[index].attackFrame = 1;

                                            }
                                            if (elapsed > enemyStats[enemyActors[index].statId][3]) {
                                                enemyActors[index].attacking = 1;
                                                enemyActors[index].attackReady = 0;
                                                enemyActors[index].countdown = 2;

                                                enemyActors[index].attackTime = frameCounter;

                                                int chance = enemyStats[enemyActors[index].statId][1] * 100 / (enemyStats[enemyActors[index].statId][1] + gameData.entries[playerIndex].baseStats[1]) / 10;
                                                int hit;
                                                if (Math.abs(random.nextInt() % 9) <= chance + 2) {
                                                    hit = 1;
                                                } else {
                                                    hit = 0;
                                                }
                                                if (buffActive == 0) {
                                                    if (hit == 1) {
                                                        enemyActors[index].hitResult = 1;
                                                    } else {
                                                        enemyActors[index].hitResult = 2;

                                                    }
                                                }
                                                if (playerHit == 0) {
                                                    switch (enemyActors[index].kind) {
                                                        case 0:
                                                        case 1:
                                                            if (buffActive == 0) {
                                                                incomingStrikes++;
                                                                if (hit == 1) {
                                                                    playerHit = 1;
                                                                    attackDir = enemyActors[index].direction;

                                                                    stage = 0;
                                                                    attackIndex = index;
                                                                    chargingSkill = 0;
                                                                    attackActive = 0;
                                                                    stopMusic();

                                                                }
                                                            } else if (buffCharges > 0 && hit == 1) {
                                                                buffCharges--;
                                                            }
                                                    }
                                                }
                                            }
                                        } else {
                                            moveEnemy(enemyActors[index].direction, enemyActors[index].speed, index);
                                            enemyActors[index].animDir = enemyActors[index].direction;

                                            if (enemyActors[index].pixelX % 16 == 8 && enemyActors[index].pixelY % 16 == 0) {
                                                if (enemyActors[index].type >= 5 && enemyActors[index].type <= 8 && alertFlag == 1) {
                                                    if ((elapsed = frameCounter - enemyActors[index].spawnFrame) < 0) {
                                                        elapsed = 10000 + elapsed;
                                                    }
                                                    if (elapsed > enemyIntervals[0]) {
                                                        plantBomb(index);
                                                        enemyActors[index].spawnFrame = frameCounter;
                                                    }
                                                }
                                            }
                                        }
                                    } else if (enemyActors[index].countdown == 0) {
                                        enemyActors[index].attackFrame = 0;
                                        enemyActors[index].mode = 1;
                                        enemyActors[index].attacking = 0;
                                        enemyActors[index].animDir = enemyActors[index].direction;
                                    }
                                }
                            } else if (enemyActors[index].countdown > 0) {
                                enemyActors[index].countdown--;
                                if (enemyActors[index].countdown == 1) {
                                    switch (enemyActors[index].kind) {
                                        case 3:
                                            if (2 == scanPath(enemyActors[index].sightRange, enemyActors[index].tileX, enemyActors[index].tileY, enemyActors[index].pixelX, enemyActors[index].pixelY, enemyActors[index].direction, blocked)) {
                                                int chance;
                                                // For the actor at bossActorIndex on bossLevelId
                                                // under questId 37 the chance is fixed at 6, so
                                                // every roll from 0 to 8 hits.
                                                if (eventId == 37 && targetLevel == levelId && index == eventEnemyIndex) {
                                                    chance = 6;
                                                } else {
                                                    chance = enemyStats[enemyActors[index].statId][1] * 100 / (enemyStats[enemyActors[index].statId][1] + gameData.entries[playerIndex].baseStats[1]) / 10;
                                                }
                                                int hit;
                                                if (Math.abs(random.nextInt() % 9) <= chance + 2) {
                                                    hit = 1;
                                                } else {
                                                    hit = 0;
                                                }
                                                if (buffActive == 0) {
                                                    if (hit == 1) {
                                                        enemyActors[index].hitResult = 1;
                                                    } else {
                                                        enemyActors[index].hitResult = 2;

                                                    }
                                                }
                                                // Unlike kinds 0 and 1, this path does not check
                                                // playerHit first.
                                                if (buffActive == 0) {
                                                    if (hit == 1) {
                                                        playerHit = 1;
                                                        attackDir = enemyActors[index].direction;

                                                        stage = 0;
                                                        attackIndex = index;
                                                        chargingSkill = 0;
                                                        attackActive = 0;
                                                        stopMusic();

                                                    }
                                                } else if (buffCharges > 0 && hit == 1) {
                                                    buffCharges--;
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
                                enemyActors[index].attackFrame = 0;

                                enemyActors[index].attacking = 0;

                                enemyActors[index].attackReady = 0;

                                enemyActors[index].attackTime = frameCounter;
                            }
                            break;
                        case 3:
                            // State 3 keeps the actor stunned until stunDuration frames after
                            // stunStart, then returns it to state 1 with its attack state cleared.
                            if ((elapsed = frameCounter - enemyActors[index].stunStart) < 0) {
                                elapsed = 10000 + elapsed;
                            }
                            if (elapsed > enemyActors[index].stunDuration) {
                                enemyActors[index].attackFrame = 0;

                                enemyActors[index].mode = 1;

                                enemyActors[index].attacking = 0;

                                enemyActors[index].animDir = enemyActors[index].direction;

                                enemyActors[index].countdown = 0;

                                enemyActors[index].attacking = 0;
                            }
                            break;
                        case 4:
                            // State 4 is dying. animDir 4 freezes the animation, and after more
                            // than 5 frames the actor is removed and a spawn of kind 0 at its
                            // index is queued.
                            enemyActors[index].animDir = 4;

                            if ((elapsed = frameCounter - enemyActors[index].spawnFrame) < 0) {
                                elapsed = 10000 + elapsed;
                            }
                            if (elapsed > 5) {
                                killCount++;

                                enemyActors[index].active = 0;

                                stage = 1;

                                spawnPending = 1;

                                spawnActor = index;

                                spawnKind = 0;
                                // Column 7 of the stats row is the respawn delay used by state 8;
                                // a value of zero disables the actor instead.
                                if (enemyStats[enemyActors[index].statId][7] > 0) {
                                    enemyActors[index].mode = 8;

                                    enemyActors[index].spawnFrame = frameCounter;

                                } else {
                                    enemyActors[index].visible = 0;

                                }
                                // Quest- and level-specific deaths advance questProgress. Only one
                                // branch applies, matched on questId first.
                                if (eventId == 7) {
                                    if (questProgress < 10) {
                                        questProgress++;
                                    }
                                } else if (eventId == 13 && levelId == 14) {
                                    if (index == 4) {
                                        questProgress = 1;

                                    }
                                } else if (eventId == 20 && levelId == 37) {
                                    if (enemyActors[index].maxHp == 1000) {
                                        spawnPending = 1;
                                        spawnActor = index;
                                        spawnKind = 68;
                                    }
                                } else if (eventId == 27 && levelId == 22) {
                                    if (enemyActors[index].maxHp == 2000) {
                                        questProgress = 1;

                                    }
                                } else if (eventId == 31 && levelId == 94) {
                                    if (enemyActors[index].maxHp == 3000) {
                                        questProgress = 1;

                                    }
                                } else if (eventId == 36 && levelId == 93) {
                                    if (index == 0) {
                                        questProgress = 1;

                                    }
                                } else if (eventId == 37 && index == eventEnemyIndex && targetLevel == levelId) {
                                    // The questId 37 boss queues spawn kind 76 and calls
                                    // loadIdTable. It stays in state 4 with enabled cleared and
                                    // then calls playSound(6, false).
                                    questProgress++;

                                    loadIdTable();
                                    spawnPending = 1;

                                    spawnActor = index;

                                    spawnKind = 76;
                                    enemyActors[index].active = 0;

                                    enemyActors[index].visible = 0;

                                    enemyActors[index].mode = 4;

                                    playSound(6, false);
                                }
                            } else if (elapsed == 2) {
                                // Exactly 2 frames into dying, the hurt flag is cleared.
                                enemyActors[index].hurt = 0;

                            }
                            break;
                        case 6:
                            // State 6 starts a two-step attack whenever attackSignal is 1, and kind
                            // 2 calls spawnPath when the countdown reaches 1. Afterwards the actor
                            // returns to state 1 only if the player is within 48 px along the
                            // facing axis.
                            if (enemyActors[index].attacking == 0) {
                                if (attackSignal == 1) {
                                    enemyActors[index].attacking = 1;
                                    enemyActors[index].countdown = 2;

                                }
                            } else if (enemyActors[index].countdown > 0) {
                                enemyActors[index].countdown--;
                                if (enemyActors[index].countdown == 1 && enemyActors[index].kind == 2) {
                                    spawnPath(index);
                                }
                            } else {
                                enemyActors[index].attacking = 0;

                                dx = playerX - enemyActors[index].pixelX;

                                dy = playerY - enemyActors[index].pixelY;

                                absDx = dx > 0 ? dx : -dx;

                                absDy = dy > 0 ? dy : -dy;

                                if (enemyActors[index].direction < 2) {
                                    if (absDy <= 48) {
                                        enemyActors[index].mode = 1;
                                    }
                                } else if (absDx <= 48) {
                                    enemyActors[index].mode = 1;
                                }
                            }
                            break;
                    }
                    // Unless animDir is 4, actors with kind >= 0 call updateEnemyTile, and their
                    // frame cycles 0, 1, 2, 3, 0.
                    if (enemyActors[index].animDir != 4) {
                        if (enemyActors[index].kind >= 0) {
                            updateEnemyTile(index);

                            if (enemyActors[index].frame < 3) {
                                enemyActors[index].frame++;
                            } else {
                                enemyActors[index].frame = 0;
                            }
                        }
                    }
                }
            }
        }
        // At most one spawn is issued per update; a later death in the same loop overwrites the
        // spawnActor and spawnKind of an earlier one.
        if (spawnPending == 1) {
            spawnDrop(spawnActor, spawnKind);
        }
    }

    /*
     * Decides whether actors can step between cells on a 16-pixel tile grid, fires enemy bullets, and
     * loads per-event sprites, id records and text from resource files. canStep turns a pixel position
     * and direction into the cell ahead. It asks classifyTile, then checkTile, about that cell, lets
     * active traps veto the step, and reports 2 when the cursor tile is reached; scanPath repeats
     * canStep tile by tile. initEvents and loadIdTable both read records chosen by eventId, so eventId
     * must be set before either is called. They share resourceStream, the actor arrays and the map
     * layers with the movement code.
     */
	public byte[] imageData;
    /**
     * Index 0 is the map height and index 1 the map width, both counted in 16-pixel tiles, as
     * updateCamera reads them.
     *
     * Three bytes read from /r/id.dat for the current subStage; element 2 becomes both chapter and
     * tileSetType.
     */
    /** 0：地图行数，1：地图列数，2：图块资源类型。 */
    /**
	 * Element 2 selects which rule set checkTile uses: values 2 and 3 take the first branch,
	 * everything else the second.
	 */
	public byte[] mapHeader;
    /**
     * A single shared stream, reopened for each section because skip only moves forward from the
     * current position.
     *
     * Shared by every file reader here; each sets it to null after closing.
     *
	 * Opened and closed inside initEvents and loadIdTable and set back to null after each read.
	 */
	public InputStream resourceStream;
	private int resourceState;

	// Returns 0 when the step is blocked, 1 when it is free and 2 when it reaches the cursor tile.
	public final int canStep(int cellX, int cellY, int pixelX, int pixelY, int direction, int size) {
		// The catch at the end discards exceptions, so anything thrown before status is assigned,
		// such as an out-of-range cell index, leaves the step blocked at 0.
		int status = 0;
		// Set to 0 when the probed cell equals the current cell; checkTile is then skipped and the
		// step counts as free.
		int needCheck = 1;
		int nextCellX = 0;
		int nextCellY = 0;
		int nextPixelX = pixelX;
		int nextPixelY = pixelY;
		try {
			if (direction == 0) {
				nextCellX = cellX;
				// Probes the row above the tile. For pixelY 40, 24 % 16 is not 0, so nextCellY is
				// 1; for pixelY 48, 32 divides evenly and gives 32/16 - 1 = 1. A pixel on an exact
				// line belongs to the cell that ends there, the same rule updateEnemyTile uses.
				if ((nextPixelY - 16) >= 0) {
					if (((nextPixelY - 16) % 16) == 0) {
						nextCellY = ((nextPixelY - 16) / 16) - 1;
					} else {
						nextCellY = (nextPixelY - 16) / 16;
					}
				} else {
					// -1 is passed on as a row index outside the map.
					nextCellY = -1;
				}
				if (nextCellY == cellY) {
					needCheck = 0;
				}
			} else if (direction == 1) {
				nextCellX = cellX;
				// Uses the lower edge pixelY + size. For pixelY 40 and size 16, 56/16 is 3; for
				// pixelY 48, 64 divides evenly and gives 3.
				if (((nextPixelY + size) % 16) == 0) {
					nextCellY = ((nextPixelY + size) / 16) - 1;
				} else {
					nextCellY = (nextPixelY + size) / 16;
				}
				if (nextCellY == cellY) {
					needCheck = 0;
				}
			} else if (direction == 2) {
				// Uses the left edge pixelX - 7 - size: pixelX 40 with size 16 gives 17/16 = 1.
				if ((nextPixelX - 7 - size) >= 0) {
					nextCellX = (nextPixelX - 7 - size) / 16;
				} else {
					nextCellX = -1;
				}
				nextCellY = cellY;
				if (nextCellX == cellX) {
					needCheck = 0;
				}
			} else if (direction == 3) {
				// Uses the right edge: pixelX 40 with size 16 gives 63/16 = 3. From cellX 2 that
				// differs, so the tile is checked.
				nextCellX = (nextPixelX + 7 + size) / 16;
				nextCellY = cellY;
				if (nextCellX == cellX) {
					needCheck = 0;
				}
			}
			// The same cell is passed for both the left/right and the top/bottom arguments. Any
			// result other than 0 leaves status at 0.
			if (checkBounds(nextCellX, nextCellX, nextCellY, nextCellY, cellX, cellY) == 0) {
				if (needCheck == 1) {
					status = checkTile(nextPixelX, nextPixelY, nextCellX, nextCellX, nextCellY, nextCellY, cellX, cellY, direction);
				} else {
					status = 1;
				}
				// An active trap on the target cell blocks the step, even when needCheck was 0 and
				// the step had counted as free.
				for (int i = 0; i < 10; i++) {
					if (traps[i].active == 1) {
						if (nextCellY == traps[i].tileY && nextCellX == traps[i].tileX) {
							status = 0;
							break;
						}
					}
				}
				if (direction == 0 || direction == 1) {
					// Vertical steps turn into 2 only when the player is within 16 pixels
					// vertically (exactly 16 still passes) and the cursor is in the actor's
					// column, on its row or the row ahead.
					if (absDiff(playerY, nextPixelY) > 16 || cursorX != cellX) {
						return status;
					}
					if (direction == 0) {
						if (cursorY == cellY - 1 || cursorY == cellY) {
							status = 2;
						}
					} else if (cursorY == cellY + 1 || cursorY == cellY) {
						status = 2;
					}
				} else if (direction == 2 || direction == 3) {
					// Horizontal steps use a strict bound: a distance of exactly 16 does not
					// qualify. The cursor must be on the actor's row.
					if (absDiff(playerX, nextPixelX) < 16 && cursorY == cellY) {
						if (direction == 2) {
							if (cursorX == cellX - 1 || cursorX == cellX) {
								status = 2;
							}
						} else if (cursorX == cellX + 1 || cursorX == cellX) {
							status = 2;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * For example, absDiff(24, 40) and absDiff(40, 24) both give 16.
	 */
	public final int absDiff(int value1, int value2) {
		int result;
		if ((result = value1 - value2) < 0) {
			result = -1 * result;
		}
		return result;
	}

	public final int scanPath(int distance, int startCellX, int startCellY, int startPixelX, int startPixelY,
			int direction, int mode) {
		// Walks in 16-pixel steps, keeping cell and pixel positions in step with each other.
		// Probes use size 16 and return the result of the last probe.
		int pixelX = startPixelX;
		int pixelY = startPixelY;
		int cellX = startCellX;
		int cellY = startCellY;
		int result = 0;
		int scanned = 0;
		boolean stopped = false;
		// A distance of 0 means one tile.
		if (distance == 0) {
			distance = 16;
		}
		while (stopped == false && scanned < distance) {
			// Probes from the current position, then advances one tile.
			result = canStep(cellX, cellY, pixelX, pixelY, direction, 16);
			switch (direction) {
			case 0:
				cellY -= 1;
				pixelY -= 16;
				break;
			case 1:
				cellY += 1;
				pixelY += 16;
				break;
			case 2:
				cellX -= 1;
				pixelX -= 16;
				break;
			case 3:
				cellX += 1;
				pixelX += 16;
				break;
			}
			// Counts pixels, so a distance that is not a multiple of 16 rounds up: 20 allows
			// probes at 0 and 16, two tiles.
			scanned += 16;
			// Mode 0 stops at the first result that is not free (0 or 2); any other mode passes
			// over blocked tiles and stops only on 2.
			if (mode == 0) {
				if (result != 1) {
					stopped = true;
				}
			} else if (result == 2) {
				stopped = true;
			}
		}
		return result;
	}

	// Returns 1 when the given tiles can be entered in the given direction, else 0.
	public final int checkTile(int pixelX, int pixelY, int cellLeft, int cellRight, int cellTop, int cellBottom,
			int actorCellX, int actorCellY, int direction) {
		// Starts blocked, so any tile matching no rule below stays impassable.
		int passable = 0;
		// Never reassigned, so every passable = specialTile below blocks the step.
		int specialTile = 0;
		int offset;
		// Tile bytes are signed; shift them into 0..255 except on map types 2 and 3.
		if (mapHeader[2] == 2 || mapHeader[2] == 3) {
			offset = 0;
		} else {
			offset = 128;
		}
		// The top/left and bottom/right values are the corners of the probed area; centerSub (from
		// mapTiles) and centerRaw (from mapData) come from the actor's own cell.
		int topMain = mapTiles[cellTop][cellLeft] + offset;
		int bottomMain = mapTiles[cellBottom][cellRight] + offset;
		int topSub = mapData[cellTop][cellLeft] + offset;
		int bottomSub = mapData[cellBottom][cellRight] + offset;
		int centerSub = mapTiles[actorCellY][actorCellX] + offset;
		int centerRaw = mapData[actorCellY][actorCellX] + offset;
		if (mapHeader[2] == 2 || mapHeader[2] == 3) {
			// Both layers must lie under their limits before the exclusions apply. Main 11 and sub
			// 22–24 always block; main 45–49 blocks only leftward moves and main 40–44 only
			// rightward. For example, topMain 45 passes when moving right but is blocked when
			// moving left.
			if (topMain < 60 && bottomMain < 60 && (topSub < 30 && bottomSub < 30)) {
				passable = 1;
				if (topMain == 11) {
					passable = 0;
				}
				if (bottomMain == 11) {
					passable = 0;
				}
				if ((topSub >= 22 && topSub <= 24) || (bottomSub >= 22 && bottomSub <= 24)) {
					passable = 0;
				}
				if (direction == 2) {
					if ((topMain >= 45 && topMain <= 49) || (bottomMain >= 45 && bottomMain <= 49)) {
						passable = 0;
					}
				} else if (direction == 3) {
					if ((topMain >= 40 && topMain <= 44) || (bottomMain >= 40 && bottomMain <= 44)) {
						passable = 0;
					}
				}
			}
		} else {
			// Both corners in sub ranges 180–188 or 191–195 make the tile passable. This stands
			// unless the next test also holds and then blocks.
			if (((topSub >= 180 && topSub <= 188) || (topSub >= 191 && topSub <= 195))
					&& ((bottomSub >= 180 && bottomSub <= 188) || (bottomSub >= 191 && bottomSub <= 195))) {
				passable = 1;
			}
			// Main values under 101 on both corners are required, plus subs under 111 on both
			// corners or 121–122 on either corner.
			if (topMain < 101 && bottomMain < 101 && ((topSub < 111 && bottomSub < 111)
					|| (topSub >= 121 && topSub <= 122) || (bottomSub >= 121 && bottomSub <= 122))) {
				passable = 1;
				// These main and sub codes block the step in every direction.
				switch (topMain) {
				case 3:
					passable = specialTile;
					break;
				case 8:
					passable = specialTile;
					break;
				}
				switch (bottomMain) {
				case 3:
					passable = specialTile;
					break;
				case 8:
					passable = specialTile;
					break;
				}
				switch (topSub) {
				case 72:
					passable = specialTile;
					break;
				case 73:
					passable = specialTile;
					break;
				case 75:
					passable = specialTile;
					break;
				case 76:
					passable = specialTile;
					break;
				}
				switch (bottomSub) {
				case 72:
					passable = specialTile;
					break;
				case 73:
					passable = specialTile;
					break;
				case 75:
					passable = specialTile;
					break;
				case 76:
					passable = specialTile;
					break;
				}
				if (direction == 0) {
					// Sub 105–107 blocks a vertical move unless pixelX % 16 is 8, the column
					// centre: pixelX 40 passes this test. The later checks in the same branch can
					// still block.
					if ((topSub >= 105 && topSub <= 107) || (bottomSub >= 105 && bottomSub <= 107)) {
						passable = specialTile;
						if ((pixelX % 16) == 8) {
							passable = 1;
						}
					}
					if ((centerSub >= 75 && centerSub <= 78) || (centerRaw >= 100 && centerRaw <= 104)) {
						passable = specialTile;
					}
					// Moving up needs both corners in 100–104 to block; moving down (below) blocks
					// when either corner is in that range.
					if ((topSub >= 100 && topSub <= 104) && (bottomSub >= 100 && bottomSub <= 104)) {
						passable = specialTile;
					}
				} else if (direction == 1) {
					if ((topSub >= 105 && topSub <= 107) || (bottomSub >= 105 && bottomSub <= 107)) {
						passable = specialTile;
						if ((pixelX % 16) == 8) {
							passable = 1;
						}
					}
					if (centerSub >= 100 && centerSub <= 104) {
						passable = specialTile;
					}
					if ((topMain >= 75 && topMain <= 78) || (bottomMain >= 75 && bottomMain <= 78)) {
						passable = specialTile;
					}
					if ((topSub >= 100 && topSub <= 104) || (bottomSub >= 100 && bottomSub <= 104)) {
						passable = specialTile;
					}
				} else if (direction == 2) {
					// Horizontal moves test the actor's own cell as well as the target corners.
					// Sub 105–107 blocks them with no centring exception.
					if ((centerSub >= 79 && centerSub <= 82) || (centerSub == 87)
							|| (centerRaw >= 105 && centerRaw <= 107)) {
						passable = specialTile;
					}
					if ((topMain >= 83 && topMain <= 87) || (bottomMain >= 83 && bottomMain <= 87)) {
						passable = specialTile;
					}
					if ((topSub >= 105 && topSub <= 107) || (bottomSub >= 105 && bottomSub <= 107)) {
						passable = specialTile;
					}
				} else if (direction == 3) {
					if ((centerSub >= 83 && centerSub <= 87) || (centerRaw >= 105 && centerRaw <= 107)) {
						passable = specialTile;
					}
					if ((topMain >= 79 && topMain <= 82) || (bottomMain >= 79 && bottomMain <= 82)
							|| topMain == 87 || bottomMain == 87) {
						passable = specialTile;
					}
					if ((topSub >= 105 && topSub <= 107) || (bottomSub >= 105 && bottomSub <= 107)) {
						passable = specialTile;
					}
				}
			}
		}
		return passable;
	}

	public final void updateEnemyTile(int npcIndex) {
		// Uses the same rounding as canStep. Actors stand with pixelY on the bottom edge of their
		// tile, so pixelY 48 gives tileY 2, and pixelX 40 gives tileX 2.
		enemyActors[npcIndex].tileX = enemyActors[npcIndex].pixelX / 16;
		if ((enemyActors[npcIndex].pixelY % 16) == 0) {
			enemyActors[npcIndex].tileY = (enemyActors[npcIndex].pixelY / 16) - 1;
		} else {
			enemyActors[npcIndex].tileY = enemyActors[npcIndex].pixelY / 16;
		}
	}

	// Places a bullet in the first free slot, one tile ahead of the enemy.
	public final void spawnPath(int npcIndex) {
		int freeIndex = -1;
		boolean found = false;
		// Takes the first slot with active 0. When all 10 are active, nothing is spawned.
		for (int i = 0; found == false && i < 10; i++) {
			if (bullets[i].active == 0) {
				freeIndex = i;
				found = true;
			}
		}
		if (freeIndex != -1) {
			// kind sets the direction: 0 lowers tileY, 1 raises it, 2 lowers tileX, 3 raises it.
			// Any other kind keeps whatever tile the slot held before.
			switch (enemyActors[npcIndex].direction) {
			case 0:
				bullets[freeIndex].tileX = enemyActors[npcIndex].tileX;
				bullets[freeIndex].tileY = enemyActors[npcIndex].tileY - 1;
				break;
			case 1:
				bullets[freeIndex].tileX = enemyActors[npcIndex].tileX;
				bullets[freeIndex].tileY = enemyActors[npcIndex].tileY + 1;
				break;
			case 2:
				bullets[freeIndex].tileX = enemyActors[npcIndex].tileX - 1;
				bullets[freeIndex].tileY = enemyActors[npcIndex].tileY;
				break;
			case 3:
				bullets[freeIndex].tileX = enemyActors[npcIndex].tileX + 1;
				bullets[freeIndex].tileY = enemyActors[npcIndex].tileY;
				break;
			}
			bullets[freeIndex].direction = enemyActors[npcIndex].direction;
			// Places the bullet at the tile centre: tileX 3 and tileY 2 give pixel (56, 40),
			// unlike actors, which sit on the bottom edge.
			bullets[freeIndex].pixelX = bullets[freeIndex].tileX * 16 + 8;
			bullets[freeIndex].pixelY = 16 * (bullets[freeIndex].tileY + 1) - 8;
			// Records the firing enemy's index and resets the life and animation frame for the
			// reused slot.
			bullets[freeIndex].owner = npcIndex;
			bullets[freeIndex].life = 2;
			bullets[freeIndex].active = 1;
			bullets[freeIndex].frame = 0;
		}
	}

	public final void initEvents() {
		System.out.println("InitAutoEvent");
		// Resets shared state first, then loads records chosen by eventId. eventId must lie in
		// 0..36 because sizes has 37 entries.
		resetCounters();
		bonusActive = 0;
		damageShown = 0;
		enemyHpBarShown = 0;
		levelUpShown = 0;
		messageBoxOpen = 0;
		attackRunning = 0;
		attackLevel = 0;
		buffActive = 0;
		actionRunning = 0;
		checksum = 500;
		playerStep = 8;
		scriptStep = 0;
		dialogStart = 0;
		stage = 0;
		messageBoxOpen = 0;
		itemName = "";
		moving = false;
		int index = 0;
		// Only entries 0..36 are filled; the rest of the 45 stay 0.
		int[] counts = new int[45];
		counts[0] = 56;
		counts[1] = 20;
		counts[2] = 54;
		counts[3] = 84;
		counts[4] = 70;
		counts[5] = 10;
		counts[6] = 24;
		counts[7] = 10;
		counts[8] = 20;
		counts[9] = 90;
		counts[10] = 6;
		counts[11] = 18;
		counts[12] = 58;
		counts[13] = 62;
		counts[14] = 144;
		counts[15] = 102;
		counts[16] = 60;
		counts[17] = 38;
		counts[18] = 42;
		counts[19] = 48;
		counts[20] = 44;
		counts[21] = 6;
		counts[22] = 70;
		counts[23] = 38;
		counts[24] = 86;
		counts[25] = 24;
		counts[26] = 28;
		counts[27] = 32;
		counts[28] = 30;
		counts[29] = 14;
		counts[30] = 4;
		counts[31] = 72;
		counts[32] = 48;
		counts[33] = 42;
		counts[34] = 48;
		counts[35] = 18;
		counts[36] = 68;

		int offset = 0;
		System.out.println("AECnt" + eventId);
		// eventPages becomes text source 2 for readTexts.
		eventPages = this.pageReader.readPages("/r/event.dat", eventId, counts[eventId] * 2);
		int[] sizes = new int[37];
		sizes[0] = 9;
		sizes[1] = 9;
		sizes[2] = 9;
		sizes[3] = 108;
		sizes[4] = 9;
		sizes[5] = 18;
		sizes[6] = 9;
		sizes[7] = 9;
		sizes[8] = 18;
		sizes[9] = 18;
		sizes[10] = 18;
		sizes[11] = 9;
		sizes[12] = 0;
		sizes[13] = 27;
		sizes[14] = 27;
		sizes[15] = 18;
		sizes[16] = 9;
		sizes[17] = 9;
		sizes[18] = 9;
		sizes[19] = 9;
		sizes[20] = 9;
		sizes[21] = 9;
		sizes[22] = 9;
		sizes[23] = 9;
		sizes[24] = 144;
		sizes[25] = 54;
		sizes[26] = 54;
		sizes[27] = 9;
		sizes[28] = 9;
		sizes[29] = 27;
		sizes[30] = 18;
		sizes[31] = 108;
		sizes[32] = 18;
		sizes[33] = 9;
		sizes[34] = 27;
		sizes[35] = 9;
		sizes[36] = 9;
		// Each event's sprite records are 9 bytes; skip the records of the earlier events.
		for (int i = 0; i < eventId; i++) {
			offset += sizes[i];
		}
		// Event 12 has size 0, so eventActors is null; its case below touches only enemyActors. For
		// eventId 5, offset is 9+9+9+108+9 = 144 and two records are read.
		if (sizes[eventId] / 9 >= 1) {
			byte[][] table = new byte[(sizes[eventId] / 9)][9];
			// Read failures are discarded, which leaves table rows zero-filled, so sprites are
			// still built from zeros.
			try {
				resourceStream = getResource(getClass(), "/r/gusangdata.dat");
				resourceStream.skip(offset);
				for (int i = 0; i < sizes[eventId] / 9; i++) {
					resourceStream.read(table[i], 0, 9);
				}
				resourceStream.close();
				resourceStream = null;
			} catch (Exception e) {
			}
			eventActors = new MovingSprite[(sizes[eventId] / 9)];
			for (index = 0; index < sizes[eventId] / 9; index++) {
				// The 9 bytes of each record are passed to the MovingSprite constructor in order.
				eventActors[index] = new MovingSprite(table[index][0], table[index][1], table[index][2], table[index][3],
						table[index][4], table[index][5], table[index][6], table[index][7], table[index][8]);
			}
		} else {
			eventActors = null;
		}
		switch (eventId) {
		case 3:
			// Event 3 has 108 bytes, or 12 records. Sprites 0 and 11 align to their tile's right
			// edge (+16), the others to its centre (+8), all on the bottom edge.
			for (index = 0; index < eventActors.length; index++) {
				if (index != 0 && index != 11) {
					eventActors[index].pixelX = eventActors[index].tileX * 16 + 8;
				} else {
					eventActors[index].pixelX = eventActors[index].tileX * 16 + 16;
				}
				eventActors[index].pixelY = (eventActors[index].tileY + 1) * 16;
				eventActors[index].stepSize = 8;
			}
			break;
		case 9:
			loadHudImages(1);
			// Events 9, 10 and 30 use eventActors[1]; their 18-byte sizes supply exactly two records.
			eventActors[1].direction = 0;
			eventActors[1].tileSize = 4;
			break;
		case 10:
			eventActors[0].tileX = cursorX;
			eventActors[0].tileY = cursorY;
			eventActors[0].updatePixelFromTile();
			// Puts the second sprite two tiles left of the cursor.
			eventActors[1].tileX = cursorX - 2;
			eventActors[1].tileY = cursorY;
			eventActors[1].updatePixelFromTile();
			eventActors[0].tileSize = 4;
			loadHudImages(1);
			break;
		case 11:
			eventActors[0].tileX = cursorX;
			eventActors[0].tileY = cursorY;
			eventActors[0].updatePixelFromTile();
			loadHudImages(1);
			// Assumes enemyActors holds at least five enemies; these fixed placements are separate
			// from the enemyCount loop below.
			enemyActors[0].tileX = 1;
			enemyActors[0].tileY = 35;
			enemyActors[1].tileX = 2;
			enemyActors[1].tileY = 35;
			enemyActors[2].tileX = 3;
			enemyActors[2].tileY = 35;
			enemyActors[3].tileX = 4;
			enemyActors[3].tileY = 35;
			enemyActors[4].tileX = 2;
			enemyActors[4].tileY = 34;
			for (index = 0; index < 5; index++) {
				enemyActors[index].pixelX = enemyActors[index].tileX * 16 + 8;
				enemyActors[index].pixelY = (enemyActors[index].tileY + 1) * 16;
			}
			for (index = 0; index < enemyCount; index++) {
				enemyActors[index].mode = 5;
				enemyActors[index].speed = 4;
			}
			break;
		case 12:
			for (index = 0; index < enemyCount; index++) {
				enemyActors[index].mode = 5;
				enemyActors[index].speed = 4;
			}
			enemyActors[4].direction = 1;
			break;
		case 17:
			eventActors[0].tileX = cursorX;
			eventActors[0].tileY = cursorY;
			eventActors[0].updatePixelFromTile();
			loadHudImages(1);
			break;
		case 26:
			loadHudImages(0);
			for (index = 0; index < enemyCount; index++) {
				enemyActors[index].animDir = 0;
				enemyActors[index].mode = 5;
			}
			break;
		case 28:
			// Changes the actors array, not the event sprites.
			actors[0].tileSize = 4;
			actors[2].tileSize = 4;
			break;
		case 29:
			eventActors[0].tileX = cursorX;
			eventActors[0].tileY = cursorY;
			eventActors[0].updatePixelFromTile();
			loadHudImages(1);
			break;
		case 30:
			eventActors[0].tileX = cursorX;
			eventActors[0].tileY = cursorY;
			eventActors[0].updatePixelFromTile();
			eventActors[1].tileX = cursorX;
			eventActors[1].tileY = cursorY;
			eventActors[1].updatePixelFromTile();
			loadHudImages(1);
			break;
		case 35:
			eventActors[0].tileX = cursorX;
			eventActors[0].tileY = cursorY;
			eventActors[0].tileSize = 4;
			eventActors[0].updatePixelFromTile();
			loadHudImages(1);
			enemyActors[0].tileX = 12;
			enemyActors[0].tileY = 18;
			enemyActors[0].pixelX = enemyActors[0].tileX * 16 + 8;
			enemyActors[0].pixelY = (enemyActors[0].tileY + 1) * 16;
			enemyActors[0].direction = 1;
			enemyActors[0].mode = 5;
			enemyActors[0].speed = 4;
			break;
		}
	}

	public final void loadIdTable() {
		// Cleared before the read so the old record is dropped even if loading fails.
		gameData.eventRecord = null;
		int i = 0;
		byte[][] table = new byte[38][13];
		try {
			resourceStream = getResource(getClass(), "/r/id.dat");
			// Skips 559 bytes, then reads 38 records of 13 bytes; eventId must be 0..37. Byte 9 of
			// the chosen record gives targetLevel, except for event 37.
			resourceStream.skip(559);
			for (i = 0; i < 38; i++) {
				resourceStream.read(table[i], 0, 13);
			}
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
		gameData.eventRecord = new byte[13];
		for (i = 0; i < 13; i++) {
			gameData.eventRecord[i] = table[eventId][i];
		}
		if (eventId == 37) {
			// Pick a random target that differs from the current level.
			int dungeonCount = 9;
			int[] dungeonIds = new int[dungeonCount + 1];
			dungeonIds[0] = 21;
			dungeonIds[1] = 7;
			dungeonIds[2] = 23;
			dungeonIds[3] = 6;
			dungeonIds[4] = 35;
			dungeonIds[5] = 40;
			dungeonIds[6] = 28;
			dungeonIds[7] = 25;
			dungeonIds[8] = 15;
			dungeonIds[dungeonCount] = 9;
			// The remainder lies in -9..9, so idx is 0..9. On a match with levelId the next entry
			// is taken, and 10 wraps to 0. The ten ids are distinct, so the result always differs
			// from levelId: levelId 9 with idx 9 moves to idx 0, which is 21.
			int idx = Math.abs(random.nextInt() % 10);
			if (dungeonIds[idx] == levelId) {
				idx++;
			}
			if (idx > 9) {
				idx = 0;
			}
			targetLevel = dungeonIds[idx];
		} else {
			targetLevel = table[eventId][9];
		}
	}

	public final String[] readTexts(int startIndex, int count, int sourceType) {
		String[] texts = new String[count];
		byte[][] sourceArray = null;
		// sourceType must be 0, 1 or 2; any other value leaves sourceArray null, and its length
		// check throws.
		if (sourceType == 0) {
			sourceArray = dialogText;
		} else if (sourceType == 1) {
			sourceArray = codes;
		} else if (sourceType == 2) {
			sourceArray = eventPages;
		}
		int destIndex = 0;
		// An out-of-range request returns dot placeholders that grow by two dots each: count 3
		// gives "..", "....", "......".
		if (startIndex + count > sourceArray.length) {
			texts[0] = "..";
			for (int i = 1; i < count; i++) {
				texts[i] = ".." + texts[i - 1];
			}
			return texts;
		}
		for (int j = startIndex; j < startIndex + count; j++) {
			// Null rows become empty strings. A row that fails UTF-8 decoding leaves its slot
			// null.
			if (sourceArray[j] != null) {
				try {
					texts[destIndex] = new String(sourceArray[j], "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				texts[destIndex] = "";
			}
			destIndex++;
		}
		if (sourceType == 1) {
			// With sourceType 1 and dialogFlag 1, the fourth character of entry 7 goes into
			// dialogLines[0], whose 5-element array is created on first use. This requires count
			// to be at least 8.
			if (dialogFlag == 1) {
				if (dialogLines == null) {
					dialogLines = new String[5];
				}
				if ((texts[7]).length() < 4) {
					texts[6].substring(3, 4);
				} else {
					dialogLines[0] = (texts[7]).substring(3, 4);
				}
			}
		}
		return texts;
	}

	public final int walkPlayerTo(int tileX, int tileY) {
		int npcHp = 0;
		// Chooses a facing from where the cursor lies relative to the tile, and returns 1 only
		// when the cursor is in row tileY + 1. For example, tile (4, 5), cursor (5, 6) and playerX
		// 88 (88 % 16 is 8) face direction 2 and return 1.
		if (cursorX >= tileX) {
			if (tileX + 1 == cursorX && playerX % 16 == 8) {
				if (tileY + 1 != cursorY) {
					setDirection(1, true, 0);
				} else {
					setDirection(2, true, 0);
					npcHp = 1;
				}
			} else {
				setDirection(3, true, 0);
			}
		} else if (tileY + 1 != cursorY) {
			setDirection(1, true, 0);
		} else {
			setDirection(3, true, 0);
			npcHp = 1;
		}
		return npcHp;
	}

	public final void setEvent(int eventIndex, int direction, boolean visible) {
		eventActors[eventIndex].moving = visible;
		eventActors[eventIndex].direction = direction;
		// Every call resets the step size to 8.
		eventActors[eventIndex].stepSize = 8;
	}

	public final void setEventPos(int eventIndex, int pixelX, int pixelY, int tileSize) {
		eventActors[eventIndex].pixelX = pixelX;
		eventActors[eventIndex].pixelY = pixelY;
		// Must follow the pixel assignment, since the tile is derived from the new pixels;
		// setEventTile below does the reverse.
		eventActors[eventIndex].updateTileFromPixel();
		eventActors[eventIndex].tileSize = tileSize;
	}

	public final void setEventTile(int eventIndex, int tileX, int tileY, int tileSize) {
		eventActors[eventIndex].tileX = tileX;
		eventActors[eventIndex].tileY = tileY;
		eventActors[eventIndex].tileSize = tileSize;
		eventActors[eventIndex].updatePixelFromTile();
	}

	public final void setDirection(int direction, boolean moving, int eventMode) {
		this.moving = moving;
		facing = direction;
		if (eventMode == 1) {
			// scriptStep is a byte, so after 127 the increment wraps to -128.
			scriptStep++;
		}
	}

    /*
     * Runs the game's scripted cutscenes on an MIDP Canvas. Each call to updateScene performs one step
     * of the script chosen by eventId. A step checks the player's and sprites' pixel and tile
     * positions, gives movement and facing orders, and changes items, flags and actor fields. Each
     * script is a small state machine keyed on eventStep. A step either waits, advances eventStep
     * itself, or raises showText; the shared tail then opens a dialog block and adds one to eventStep.
     * When a script raises endCode 1, the tail clears per-event state and moves eventId to the next
     * script, so scripts run in numeric order.
     *
     * All cutscene state lives in public fields. updateScene reads and changes them in place, and
     * other code can read or write them directly at any time.
     */

    /**
     * Vertical view offset in pixels. Event 35 subtracts it from actors[0].y to get that actor's
     * height on screen.
     */
    public int cameraY;

    /**
     * Scripted figures that the events address by index 0 to 4, so some events need five entries.
     * Event 12 replaces this array with a new two-element one. After that, its later steps touch
     * only sprites[0] and sprites[1].
     */
    public MovingSprite[] eventActors;

    /**
     * Set to null whenever an event finishes.
     */
    public byte[][] eventPages;

    public int[] tableValues;

    public int cycleCount;

    /**
     * Countdown that drops by one per updateScene call. Event 15 uses it for a 20-call blink.
     * Events 19 and 20 use it for a wait of 0 or 20 calls.
     */
    public int timer;

    /**
     * Set by events 23, 25 and 32 as they end. The end-of-event tail turns it into modeRequest = 1
     * and clears it in the same step, so each pending change produces a single request.
     */
    public boolean ended;

    /**
     * Turned off while events 24 and 30 move cameraX by hand. Turned back on when those camera
     * moves end: event 24 at step 3, event 30 at step 16.
     */
    public boolean cameraFollows;

    /**
     * Player y in pixels. playerY % 16 == 0 marks the player aligned on a row. Placed actors use y
     * = (tileY + 1) * 16, so row 5 aligns at y 96.
     */
    public int playerY;

    /**
     * moveCursor lets playerX or playerY decrease only while above playerStep plus 7.
     *
     * Event 3 switches it between 16 for its long walks and 8 when a walk ends.
     */
    public int playerStep;

    /**
     * Cleared by the tail whenever a dialog opens, and by many steps directly. Within updateScene
     * only event 3 step 7 sets it back to true.
     */
    public boolean moving;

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
    public byte scriptStep;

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
                switch (scriptStep) {
                    case 0:
                        // Step 0 only issues this order and does not change eventStep. updateScene
                        // keeps repeating it until eventStep reads 1.
                        setDirection(1, true, 1);
                        break;

                    case 1:
                        // Requiring playerY % 16 == 0 makes the turn happen exactly on row 11, not
                        // while the player is still moving through it.
                        if (cursorY == 11 && playerY % 16 == 0) {
                            setDirection(3, true, 1);
                        }
                        break;

                    case 2:
                        if (cursorX == 9) {
                            setDirection(3, false, 0);
                            // Control is taken here as well as in the tail. The tail then moves
                            // eventStep from 2 to 3, which has no case, so nothing runs until it
                            // reaches 4.
                            moving = false;
                            dialogPages = 23;
                            showText = 1;
                        }
                        break;

                    case 4:
                        // Gives sprites[0] order 0 until it reaches row 4, then switches to order
                        // 2 and moves on. Steps 5 to 7 repeat this pattern for column 4, row 2 and
                        // column 0.
                        if (eventActors[0].tileY != 4) {
                            setEvent(0, 0, true);
                        } else {
                            setEvent(0, 2, true);
                            ++scriptStep;
                        }
                        break;

                    case 5:
                        if (eventActors[0].tileX == 4 && eventActors[0].pixelX % 16 == 0) {
                            setEvent(0, 0, true);
                            ++scriptStep;
                        }
                        break;

                    case 6:
                        if (eventActors[0].tileY == 2) {
                            setEvent(0, 2, true);
                            ++scriptStep;
                        }
                        break;

                    case 7:
                        if (eventActors[0].tileX == 0 && eventActors[0].pixelX % 16 == 0) {
                            // Marks sprites[0] inactive once it reaches column 0 aligned, then
                            // opens the 5 closing lines. The tail moves to 8, and step 9 ends the
                            // event.
                            eventActors[0].moving = false;
                            dialogPages = 5;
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
                switch (scriptStep) {
                    case 0:
                        // Three-way choice on each call. If the player is not aligned on a row, it
                        // keeps moving until it is. If it stands centred on column 35 (x % 16 ==
                        // 8), it turns with direction 1 and sprites[0] is started. Otherwise it
                        // gets direction 3.
                        if (playerY % 16 != 0) {
                            setDirection(1, true, 0);
                        } else if (cursorX == 35 && playerX % 16 == 8) {
                            setDirection(1, true, 1);
                            setEvent(0, 0, true);
                        } else {
                            setDirection(3, true, 0);
                        }
                        break;

                    case 1:
                        // At row 29 aligned, sprites[0] is marked inactive before the 10 lines
                        // open. The tail moves to 2, which has no case.
                        if (cursorY == 29 && playerY % 16 == 0) {
                            eventActors[0].moving = false;
                            setDirection(1, false, 0);
                            dialogPages = 10;
                            showText = 1;
                        }
                        break;

                    case 3:
                        // Row 36 or beyond (tileY > 35) counts as done: item 66 is added with
                        // addItem(66, 0, 1) and the event ends. Until then sprites[0] keeps
                        // getting order 1.
                        if (eventActors[0].tileY > 35) {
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
                switch (scriptStep) {
                    case 0:
                        if (cursorY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 1:
                        if (cursorX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                        }
                        break;

                    case 2:
                        if (cursorY == 8) {
                            setDirection(0, false, 0);
                            // Item 66, added in event 1, is taken back with removeItem(66, 0, 1)
                            // before the 27 lines open.
                            removeItem(66, 0, 1);
                            dialogPages = 27;
                            showText = 1;
                        }
                        break;

                    case 4:
                        // Step 4 gives sprites[0] its order and moves to 5 in the same call, so
                        // the order is issued only once.
                        setEvent(0, 3, true);
                        ++scriptStep;
                        break;

                    case 5:
                        if (eventActors[0].tileX == 11 && playerX % 16 == 8) {
                            setEvent(0, 1, true);
                            ++scriptStep;
                        }
                        break;

                    case 6:
                        // tileY > 14 ends the event as soon as sprites[0] passes row 14. Alignment
                        // is not checked here.
                        if (eventActors[0].tileY > 14) {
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
                switch (scriptStep) {
                    case 0:
                        if (cursorX == 21 && playerX % 16 == 0) {
                            setDirection(1, true, 1);
                        } else {
                            setDirection(3, true, 0);
                        }
                        break;

                    case 1:
                        if (cursorY != 34) {
                            // The long downward walk runs at speed 16. At row 34 the speed drops
                            // back to 8, the player turns with direction 0 and sprites[0] gets
                            // order 0.
                            setDirection(1, true, 0);
                            playerStep = 16;
                        } else {
                            setDirection(0, true, 1);
                            playerStep = 8;
                            setEvent(0, 0, true);
                        }
                        break;

                    case 2:
                        if (cursorY == 29) {
                            setEvent(0, 2, true);
                            ++scriptStep;
                        }
                        break;

                    case 3:
                        if (eventActors[0].tileX == 18) {
                            // At column 18, sprites[0] gets order 3 with false, and the player
                            // walks with direction 0 at speed 16 toward row 15.
                            setEvent(0, 3, false);
                            setDirection(0, true, 1);
                            playerStep = 16;
                        }
                        break;

                    case 4:
                        if (cursorY == 15) {
                            setDirection(0, false, 0);
                            dialogPages = 3;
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
                        playerStep = 16;
                        break;

                    case 7:
                        if (cursorY == 26) {
                            // Control goes back to the player here and sprites[0] gets order 3.
                            // Step 8 waits until the sprite stands on column 20 with x a multiple
                            // of 16, then walks the player on at speed 8.
                            moving = true;
                            setEvent(0, 3, true);
                            ++scriptStep;
                        }
                        break;

                    case 8:
                        if (eventActors[0].tileX == 20 && eventActors[0].pixelX % 16 == 0) {
                            setEvent(0, 0, true);
                            setDirection(0, true, 1);
                            playerStep = 8;
                        }
                        break;

                    case 9:
                        if (cursorY == 20) {
                            // At row 20, control is taken and sprites[0] is marked inactive before
                            // 6 lines.
                            moving = false;
                            eventActors[0].moving = false;
                            dialogPages = 6;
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
                        playerStep = 16;
                        break;

                    case 12:
                        if (cursorY == 15) {
                            setDirection(0, false, 0);
                            dialogPages = 2;
                            showText = 1;
                        }
                        break;

                    case 15:
                        if (cursorY == 20) {
                            // In steps 15, 18, 21 and 24, the facing of sprites[1] alternates
                            // between 0 and 2 before each block. Steps 27 and 30 do the same for
                            // sprites[2].
                            eventActors[1].direction = 0;
                            dialogPages = 6;
                            showText = 1;
                        }
                        break;

                    case 18:
                        if (cursorY == 19) {
                            eventActors[1].direction = 2;
                            dialogPages = 10;
                            showText = 1;
                        }
                        break;

                    case 21:
                        if (cursorY == 20) {
                            eventActors[1].direction = 0;
                            dialogPages = 2;
                            showText = 1;
                        }
                        break;

                    case 24:
                        if (cursorY == 19) {
                            eventActors[1].direction = 2;
                            dialogPages = 4;
                            showText = 1;
                        }
                        break;

                    case 27:
                        if (cursorY == 22) {
                            eventActors[2].direction = 0;
                            dialogPages = 5;
                            showText = 1;
                        }
                        break;

                    case 30:
                        if (cursorY == 15) {
                            eventActors[2].direction = 2;
                            dialogPages = 3;
                            showText = 1;
                        }
                        break;

                    case 33:
                        if (cursorY == 20) {
                            dialogPages = 1;
                            showText = 1;
                        }
                        break;

                    case 35:
                        // Step 35 restores speed 8 and gives sprites[0] order 1. It does not
                        // advance eventStep, so it repeats until eventStep changes.
                        setDirection(1, true, 1);
                        playerStep = 8;
                        setEvent(0, 1, true);
                        break;

                    case 36:
                        if (cursorY == 35) {
                            // endCode 2 is not 1, so the tail's end-of-event block does not run on
                            // this call. Only nextStage becomes 7, and control stays off.
                            pendingJump = 7;
                            endCode = 2;
                            moving = false;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                switch (scriptStep) {
                    case 0:
                        if (cursorY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 1:
                        if (cursorX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                        }
                        break;

                    case 2:
                        if (cursorY == 8) {
                            // Same approach as event 2, but here item 66 is added instead of
                            // removed and 35 lines open. Step 4 then ends the event.
                            moving = false;
                            addItem(66, 0, 1);
                            dialogPages = 35;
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
                switch (scriptStep) {
                    case 0:
                        // Step 0 only gives the player an order. Step 1 gives two sprite orders
                        // and opens 2 lines in the same call.
                        setDirection(2, false, 1);
                        break;

                    case 1:
                        setEvent(0, 3, false);
                        setEvent(1, 2, false);
                        dialogPages = 2;
                        showText = 1;
                        break;

                    case 3:
                        moving = false;
                        dialogPages = 1;
                        showText = 1;
                        break;

                    case 5:
                        // Both sprites are turned to facing 1 before the last 2 lines. The tail
                        // moves 5 to 6, and step 7 ends the event.
                        eventActors[0].direction = 1;
                        eventActors[1].direction = 1;
                        dialogPages = 2;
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
                switch (scriptStep) {
                    case 0:
                        if (cursorY == 7) {
                            // Reaching row 7 removes item 66 again and resets eventTimer before 12
                            // lines. On every other row the player keeps getting direction 0.
                            moving = false;
                            removeItem(66, 0, 1);
                            questProgress = 0;
                            dialogPages = 12;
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
                switch (scriptStep) {
                    case 0:
                        // Waits until walkPlayerTo(6, 7) returns exactly 1. Any other value keeps the
                        // script at step 0.
                        if (walkPlayerTo(6, 7) == 1) {
                            ++scriptStep;
                        }
                        break;

                    case 1:
                        // Centred on column 6 means playerX = 6 * 16 + 8 = 104.
                        if (cursorX == 6 && playerX % 16 == 8) {
                            setDirection(0, false, 0);
                            if (eventId == 7) {
                                dialogPages = 5;
                            } else {
                                dialogPages = 10;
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
                switch (scriptStep) {
                    case 0:
                        if (walkPlayerTo(6, 7) == 1) {
                            ++scriptStep;
                        }
                        break;

                    case 1:
                        if (cursorX == 6 && playerX % 16 == 8) {
                            setDirection(0, false, 0);
                            dialogPages = 14;
                            showText = 1;
                        }
                        break;

                    case 3:
                        dialogPages = 1;
                        showText = 1;
                        break;

                    case 5:
                        // sprites[1] gets order 0 and state 2 each call until it reaches row 7.
                        // Then it is stopped, and step 6 walks it to the centre of column 7.
                        if (eventActors[1].tileY == 7) {
                            setEvent(1, 0, false);
                            ++scriptStep;
                        } else {
                            setEvent(1, 0, true);
                            eventActors[1].tileSize = 2;
                        }
                        break;

                    case 6:
                        if (eventActors[1].tileX == 7 && eventActors[1].pixelX % 16 == 8) {
                            setEvent(1, 0, false);
                            ++scriptStep;
                        }
                        break;

                    case 7:
                        moving = false;
                        dialogPages = 30;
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
                        gameData.skillTable[0][0] = 1;
                        gameData.skillTable[1][0] = 1;
                        gameData.entries[0].quickSlots[1] = 1;
                        loadTileImages();
                        // Adds items 15 to 20, each with addItem(id, 0, 2), and writes the same
                        // ids into entries[1].items[0] to [5]. For index 3 that is item 18.
                        for (int index = 0; index < 6; index++) {
                            addItem(15 + index, 0, 2);
                            gameData.entries[1].quickSlots[index] = 15 + index;
                        }
                        // Sets row 0 of entry 1's itemTable to {35, 1}.
                        gameData.entries[1].equipGrid[0][0] = 35;
                        gameData.entries[1].equipGrid[0][1] = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 10:
                switch (scriptStep) {
                    case 0:
                        // Steers sprites[1] in three legs. Order 0 runs until it is one row above
                        // the player. Order 1 runs until it is one row below. Order 2 runs until
                        // it is five columns left of the player; with the player on column 12,
                        // that is column 7.
                        if (eventActors[1].tileY == cursorY - 1) {
                            ++scriptStep;
                        } else {
                            moving = false;
                            setEvent(1, 0, true);
                        }
                        break;

                    case 1:
                        if (eventActors[1].tileY == cursorY + 1) {
                            ++scriptStep;
                        } else {
                            setEvent(1, 1, true);
                        }
                        break;

                    case 2:
                        if (eventActors[1].tileX == cursorX - 5) {
                            eventActors[1].moving = false;
                            // When the third leg ends, sprites[1] is marked inactive and
                            // sprites[0] takes state 2, before step 3 calls tryStep on index 0.
                            eventActors[0].tileSize = 2;
                            ++scriptStep;
                        } else {
                            setEvent(1, 2, true);
                        }
                        break;

                    case 3:
                        tryStep(0, 3, 3, 2, 0);
                        break;

                    case 4:
                        dialogPages = 3;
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
                switch (scriptStep) {
                    case 0:
                        // Many scripts bracket their dialog with this pair of calls. tryStep with
                        // 3 as the second argument opens the scene part, and a later tryStep with
                        // 2 and last argument 1 closes it, as step 8 does here.
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 1:
                        dialogPages = 2;
                        showText = 1;
                        break;

                    case 3:
                        // The player and sprites[0] both keep moving until the player is aligned
                        // on row 37. Then both are given false orders and 5 lines open.
                        if (cursorY == 37 && playerY % 16 == 0) {
                            setDirection(0, false, 0);
                            setEvent(0, 0, false);
                            dialogPages = 5;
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
                        if (enemyActors[0].tileY == 37 && enemyActors[0].pixelY % 16 == 0) {
                            enemyActors[0].animDir = 4;
                            enemyActors[0].direction = 3;
                        }
                        if (enemyActors[1].tileY == 36 && enemyActors[1].pixelY % 16 == 0) {
                            enemyActors[1].animDir = 4;
                        }
                        if (enemyActors[2].tileY == 36 && enemyActors[2].pixelY % 16 == 0) {
                            enemyActors[2].animDir = 4;
                        }
                        if (enemyActors[3].tileY == 37 && enemyActors[3].pixelY % 16 == 0) {
                            enemyActors[3].animDir = 4;
                            enemyActors[3].direction = 2;
                        }
                        // wait until every actor has reached its place
                        for (int slot = 0; slot < enemyCount; slot++) {
                            // With actorCount 0 the loop never runs, busy stays 0, and the text
                            // opens at once.
                            if (enemyActors[slot].animDir != 4) {
                                busy = 1;
                                break;
                            }
                            // busy is rewritten for each slot that passes, so only the break
                            // leaves it at 1.
                            busy = 0;
                        }
                        if (busy == 0) {
                            dialogPages = 2;
                            showText = 1;
                        }
                        break;
                    }

                    case 7:
                        // Once actors[4] reaches row 29, it is placed at tile (14, 6). That gives
                        // x = 14 * 16 + 8 = 232 and y = (6 + 1) * 16 = 112: the column's centre
                        // and the row's lower edge. Until then it is held at state 0 with
                        // direction 0.
                        if (enemyActors[4].tileY == 29) {
                            ++scriptStep;
                            enemyActors[4].tileX = 14;
                            enemyActors[4].tileY = 6;
                            enemyActors[4].pixelX = enemyActors[4].tileX * 16 + 8;
                            enemyActors[4].pixelY = (enemyActors[4].tileY + 1) * 16;
                            enemyActors[4].direction = 1;
                            enemyActors[4].animDir = 0;
                        } else {
                            enemyActors[4].animDir = 0;
                            enemyActors[4].direction = 0;
                        }
                        break;

                    case 8:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 9:
                        // Behavior 0 is written to every actor before the event ends. Events 12,
                        // 16, 18, 29 and 30 also end this way.
                        for (int index = 0; index < enemyCount; index++) {
                            enemyActors[index].mode = 0;
                        }
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 12:
                switch (scriptStep) {
                    case 0:
                        // Keeps giving direction 2 until the player is on column 14, then
                        // direction 1 toward row 6.
                        if (cursorX == 14) {
                            setDirection(1, true, 1);
                        } else {
                            setDirection(2, true, 0);
                        }
                        break;

                    case 1:
                        if (cursorY == 6 && playerY % 16 == 0) {
                            setDirection(1, false, 1);
                            // At row 6 aligned, sprites becomes a new two-element array. One
                            // sprite starts on the player's tile and one on tile (14, 8), and then
                            // setSceneMode(1) is called. Any earlier sprites are no longer
                            // reachable through this field.
                            eventActors = new MovingSprite[2];
                            eventActors[0] = new MovingSprite(cursorX, cursorY, 1, 15, 1, 13, 0, 0, 2);
                            eventActors[1] = new MovingSprite(14, 8, 1, 15, 1, 13, 0, 0, 3);
                            loadHudImages(1);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 1, 1, 0);
                        break;

                    case 3:
                        dialogPages = 12;
                        showText = 1;
                        break;

                    case 5:
                        // sprites[1] goes with order 0 until row 6, where 1 line opens. In step 7
                        // it goes with order 1 back to row 8 and is marked inactive before 16
                        // lines.
                        if (eventActors[1].tileY == 6) {
                            setEvent(1, 1, false);
                            dialogPages = 1;
                            showText = 1;
                        } else {
                            setEvent(1, 0, true);
                        }
                        break;

                    case 7:
                        if (eventActors[1].tileY == 8) {
                            eventActors[1].moving = false;
                            dialogPages = 16;
                            showText = 1;
                        } else {
                            setEvent(1, 1, true);
                        }
                        break;

                    case 9:
                        tryStep(0, 2, 1, 1, 1);
                        break;

                    case 10:
                        for (int index = 0; index < enemyCount; index++) {
                            enemyActors[index].mode = 0;
                        }
                        // The last actor's hp is halved with integer division, so 7 becomes 3 and
                        // 1 becomes 0.
                        enemyActors[enemyCount - 1].hp = enemyActors[enemyCount - 1].hp / 2;
                        endCode = 1;
                        // Sets flag pair 1 in both eventFlags rows.
                        gameData.skillTable[0][1] = 1;
                        gameData.skillTable[1][1] = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 13:
                switch (scriptStep) {
                    case 0:
                        if (walkPlayerTo(6, 7) == 1) {
                            ++scriptStep;
                        }
                        break;

                    case 1:
                        if (cursorX == 6 && playerX % 16 == 8) {
                            setDirection(0, false, 1);
                            // Sprite 1 is placed at the player's pixel position with last argument
                            // 2, then setSceneMode(1) is called. This step does not change
                            // eventStep.
                            setEventPos(1, playerX, playerY, 2);
                            loadHudImages(1);
                        }
                        break;

                    case 2:
                        tryStep(1, 3, 0, 0, 0);
                        break;

                    case 3:
                        dialogPages = 25;
                        showText = 1;
                        break;

                    case 5:
                        setDirection(3, false, 1);
                        setEvent(1, 2, false);
                        // Sprite 2 is placed on sprites[1]'s pixel position with last argument 5.
                        // Step 6 then sets its state to 4 before 3 lines open.
                        setEventPos(2, eventActors[1].pixelX, eventActors[1].pixelY, 5);
                        break;

                    case 6:
                        eventActors[2].tileSize = 4;
                        dialogPages = 3;
                        showText = 1;
                        break;

                    case 8:
                        setDirection(0, false, 0);
                        // The player faces direction 0 and sprites[1] gets order 0 before the last
                        // 3 lines. Step 10 closes with tryStep on index 1.
                        setEvent(1, 0, false);
                        dialogPages = 3;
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
                switch (scriptStep) {
                    case 0:
                        if (cursorY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 1:
                        if (cursorX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                        }
                        break;

                    case 2:
                        if (cursorY == 8) {
                            // Uses the same approach as event 2. At row 8 the scene mode is set
                            // and sprite 1 is placed on the player.
                            setDirection(0, false, 1);
                            loadHudImages(1);
                            setEventPos(1, playerX, playerY, 2);
                        }
                        break;

                    case 3:
                        tryStep(1, 3, 0, 0, 0);
                        break;

                    case 4:
                        dialogPages = 3;
                        showText = 1;
                        break;

                    case 6:
                        setDirection(3, false, 1);
                        setEvent(1, 2, false);
                        // As in event 13, sprite 2 is placed on sprites[1] with last argument 5,
                        // and step 7 parks it with state 4 for 1 line.
                        setEventPos(2, eventActors[1].pixelX, eventActors[1].pixelY, 5);
                        break;

                    case 7:
                        eventActors[2].tileSize = 4;
                        dialogPages = 1;
                        showText = 1;
                        break;

                    case 9:
                        facing = 0;
                        setEvent(1, 0, false);
                        dialogPages = 8;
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
                        facing = 3;
                        setEvent(1, 2, false);
                        ++scriptStep;
                        if (scriptStep % 2 == 0) {
                            setEventPos(2, eventActors[1].pixelX, eventActors[1].pixelY, 5);
                        } else {
                            setEventPos(2, playerX, playerY, 5);
                        }
                        if (scriptStep == 14) {
                            dialogPages = 1;
                            showText = 1;
                        }
                        break;

                    case 16:
                        eventActors[2].tileSize = 4;
                        // Pose returns to 0 and sprites[1] gets order 0 before a 59-line block.
                        // Step 18 closes the scene, and step 19 adds item 32.
                        facing = 0;
                        setEvent(1, 0, false);
                        dialogPages = 59;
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
                switch (scriptStep) {
                    case 0:
                        if (cursorY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            // At row 10 the player stops, the scene mode is set and sprite 0 is
                            // placed on the player.
                            setDirection(0, false, 1);
                            loadHudImages(1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 1:
                    // Steps 1 and 2 only add one each, so the script waits two calls before
                    // tryStep runs in step 3.
                    case 2:
                        ++scriptStep;
                        break;

                    case 3:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 4:
                        dialogPages = 48;
                        showText = 1;
                        break;

                    case 6:
                        setDirection(0, false, 1);
                        eventActors[1].moving = false;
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
                            dialogPages = 3;
                            showText = 1;
                        } else {
                            // blink between two states
                            if (timer % 2 == 1) {
                                eventActors[1].tileSize = 4;
                            } else {
                                eventActors[1].tileSize = 5;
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
                        gameData.skillTable[0][2] = 1;
                        gameData.skillTable[1][2] = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 16:
                switch (scriptStep) {
                    case 0:
                        // Events 16 and 18 wait on walkPlayerTo(35, 29) returning 1. Then they stop
                        // the player on the centre of column 35 and run the same opening and
                        // closing tryStep pair.
                        if (walkPlayerTo(35, 29) == 1) {
                            ++scriptStep;
                        }
                        break;

                    case 1:
                        if (cursorX == 35 && playerX % 16 == 8) {
                            setDirection(0, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                            loadHudImages(1);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 3:
                        dialogPages = 30;
                        showText = 1;
                        break;

                    case 5:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 6:
                        for (int index = 0; index < enemyCount; index++) {
                            enemyActors[index].mode = 0;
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
                int last = enemyCount - 1;
                switch (scriptStep) {
                    case 0:
                        // Starts a fade of four counts. Here rangeEnd holds the limit 4, not a
                        // dialog size.
                        moveMode = 2;
                        dialogIndex = 0;
                        dialogPages = 4;
                        ++scriptStep;
                        break;

                    case 1:
                        // position goes 0, 1, 2, 3. Once it equals rangeEnd - 1 = 3, the last
                        // actor is placed and the count is reversed.
                        if (dialogIndex < dialogPages - 1) {
                            dialogIndex++;
                            break;
                        }
                        enemyActors[last].tileX = 22;
                        enemyActors[last].tileY = 19;
                        enemyActors[last].direction = 1;
                        enemyActors[last].active = 1;
                        enemyActors[last].visible = 1;
                        // x 360 and y 320 follow the placement rule: 22 * 16 + 8 = 360 and (19 +
                        // 1) * 16 = 320.
                        enemyActors[last].pixelX = 360;
                        enemyActors[last].pixelY = 320;
                        enemyActors[last].hp = 0;
                        enemyActors[last].animDir = 4;
                        enemyActors[last].mode = 5;
                        enemyActors[last].frame = 0;
                        enemyActors[last].frameTimer = 0;
                        setDirection(0, false, 1);
                        setCursor(22, 21);
                        moveMode = 2;
                        // position 4 with rangeEnd 0 sets up the reverse count for step 2. This
                        // branch does not advance eventStep itself.
                        dialogIndex = 4;
                        dialogPages = 0;
                        setEventPos(0, playerX, playerY, 2);
                        break;

                    case 2:
                        // Counts down while position - 1 differs from rangeEnd: 4, 3, 2. At
                        // position 1 the step moves on and fadeMode returns to 0.
                        if (dialogIndex - 1 != dialogPages) {
                            dialogIndex--;
                            break;
                        }
                        ++scriptStep;
                        moveMode = 0;
                        break;

                    case 3:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 4:
                        dialogPages = 19;
                        showText = 1;
                        break;

                    case 6:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 7:
                        // On finish, the last actor gets behavior 4 and storedTarget as its
                        // target, and item 67 is added. Event 18 later removes item 67 and adds
                        // item 70.
                        enemyActors[last].mode = 4;
                        enemyActors[last].spawnFrame = frameCounter;
                        addItem(67, 0, 1);
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;
            }

            case 18:
                switch (scriptStep) {
                    case 0:
                        if (walkPlayerTo(35, 29) == 1) {
                            ++scriptStep;
                        }
                        break;

                    case 1:
                        if (cursorX == 35 && playerX % 16 == 8) {
                            setDirection(0, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                            loadHudImages(1);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 3:
                        dialogPages = 21;
                        showText = 1;
                        break;

                    case 5:
                        tryStep(0, 2, 0, 0, 1);
                        break;

                    case 6:
                        for (int index = 0; index < enemyCount; index++) {
                            enemyActors[index].mode = 0;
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
                switch (scriptStep) {
                    case 0:
                        // Events 19 and 20 share every step. On row 7 the step advances at once,
                        // and the horizontal order depends on the column. Right of column 4 uses
                        // direction 2, centred on column 4 stops with false, and left of it uses
                        // direction 3.
                        if (cursorY != 7) {
                            setDirection(1, true, 0);
                        } else {
                            ++scriptStep;
                            if (cursorX > 4) {
                                setDirection(2, true, 0);
                            } else if (cursorX == 4 && playerX % 16 == 8) {
                                setDirection(0, false, 0);
                            } else {
                                setDirection(3, true, 0);
                            }
                        }
                        break;

                    case 1:
                        if (cursorX == 4 && playerX % 16 == 8) {
                            setDirection(0, false, 1);
                        }
                        break;

                    case 2:
                        setDirection(0, false, 1);
                        loadHudImages(1);
                        setEventPos(0, playerX, playerY, 2);
                        break;

                    case 3:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 4:
                        // Event 19 opens 24 lines and leaves timer at 0. Event 20 opens 5 lines
                        // and sets a 20-call wait for step 6.
                        if (eventId == 19) {
                            dialogPages = 24;
                            timer = 0;
                        } else if (eventId == 20) {
                            dialogPages = 5;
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
                                dialogPages = 17;
                                showText = 1;
                            } else {
                                scriptStep += 2;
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
                switch (scriptStep) {
                    case 0:
                        if (cursorY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                            // Every extra sprite gets state 4 once the player reaches row 10. The
                            // count check only skips an empty loop.
                            if (actorsInUse > 0) {
                                for (int index = 0; index < actorsInUse; index++) {
                                    actors[index].tileSize = 4;
                                }
                            }
                        }
                        break;

                    case 1:
                        if (cursorX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                            loadHudImages(1);
                        }
                        break;

                    case 2:
                        if (cursorY == 8) {
                            setDirection(0, false, 1);
                            loadHudImages(1);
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
                        eventActors[0].direction = 2;
                        break;

                    case 5:
                        setDirection(2, false, 1);
                        eventActors[0].direction = 3;
                        break;

                    case 6:
                        setDirection(0, false, 1);
                        eventActors[0].direction = 1;
                        break;

                    case 7:
                        facing = 3;
                        eventActors[0].direction = 2;
                        dialogPages = 3;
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
                switch (scriptStep) {
                    case 0:
                        if (cursorY != 7) {
                            setDirection(1, true, 0);
                        } else {
                            setDirection(3, true, 1);
                        }
                        break;

                    case 1:
                        if (cursorX == 25 && playerX % 16 == 8) {
                            setDirection(1, false, 1);
                            loadHudImages(1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 1, 1, 0);
                        break;

                    case 3:
                        dialogPages = 33;
                        showText = 1;
                        break;

                    case 5:
                        tryStep(0, 2, 1, 1, 1);
                        break;

                    case 6:
                        endCode = 1;
                        // Sets flag pair 3 in both eventFlags rows.
                        gameData.skillTable[0][3] = 1;
                        gameData.skillTable[1][3] = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 23:
                switch (scriptStep) {
                    case 0:
                        // In one call, the scene mode is set, the step moves to 1 and sprite 0 is
                        // placed on the player.
                        loadHudImages(1);
                        ++scriptStep;
                        setEventPos(0, playerX, playerY, 2);
                        break;

                    case 1:
                        // tryStep runs on every call of step 1. After it, sprites[0] keeps order 3
                        // until it stands centred one column right of the player, and then gets a
                        // false order 2.
                        tryStep(0, 3, 3, 2, 0);
                        if (eventActors[0].tileX == cursorX + 1 && eventActors[0].pixelX % 16 == 8) {
                            setEvent(0, 2, false);
                        } else {
                            setDirection(3, false, 0);
                            setEvent(0, 3, true);
                        }
                        break;

                    case 2:
                        dialogPages = 19;
                        showText = 1;
                        break;

                    case 4:
                        if (eventActors[0].tileY == 9) {
                            endCode = 1;
                            // Ending at row 9 also raises modeChangePending, which the tail turns
                            // into modeRequest = 1.
                            ended = true;
                        } else {
                            setEvent(0, 1, true);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 24:
                switch (scriptStep) {
                    case 0:
                        // At the centre of column 15, rangeEnd is set to 4 to count the pan in
                        // step 1, not to open text.
                        if (cursorX == 15 && playerX % 16 == 8) {
                            setDirection(3, false, 1);
                            dialogPages = 4;
                        } else {
                            setDirection(3, true, 0);
                        }
                        break;

                    case 1:
                        // Each call pans 8 pixels right and counts rangeEnd down from 4, giving a
                        // 32-pixel pan over four calls. At 0 the 23-line block opens. The view
                        // stays detached from the player until step 3 turns cameraFollow back on.
                        if (dialogPages == 0) {
                            dialogPages = 23;
                            showText = 1;
                        } else {
                            cameraFollows = false;
                            dialogPages--;
                            cameraX2 += 8;
                        }
                        break;

                    case 3:
                        if (cursorX == 17 && playerX % 16 == 8) {
                            setDirection(0, false, 0);
                            dialogPages = 20;
                            showText = 1;
                            cameraFollows = true;
                        } else {
                            setDirection(3, true, 0);
                        }
                        break;

                    case 5:
                        // Both sprites walk with order 1 until sprites[1] is on the player's row.
                        // Then both get final false orders and a four-count fade starts.
                        if (eventActors[1].tileY == cursorY) {
                            setEvent(0, 3, false);
                            setEvent(1, 2, false);
                            ++scriptStep;
                            moveMode = 2;
                            dialogIndex = 0;
                            dialogPages = 4;
                        } else {
                            setEvent(0, 1, true);
                            setEvent(1, 1, true);
                        }
                        break;

                    case 6:
                        // position runs 0 to 3 as in event 17. The fade counters are then reset to
                        // the same start values and the event ends.
                        if (dialogIndex < dialogPages - 1) {
                            dialogIndex++;
                            break;
                        }
                        moveMode = 2;
                        dialogIndex = 0;
                        dialogPages = 4;
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 25:
                switch (scriptStep) {
                    case 0:
                        dialogPages = 8;
                        showText = 1;
                        break;

                    case 2:
                        // Index 4 addresses a fifth sprite, so sprites needs at least five entries
                        // here.
                        setEvent(4, 0, false);
                        dialogPages = 4;
                        showText = 1;
                        break;

                    case 4:
                        endCode = 1;
                        // Sets nextStage to 10, takes control and requests a mode change, which
                        // the tail turns into modeRequest = 1.
                        pendingJump = 10;
                        moving = false;
                        ended = true;
                        break;

                    default:
                        break;
                }
                break;

            case 26:
                switch (scriptStep) {
                    case 0:
                        if (cursorX == 21 && playerX % 16 == 8) {
                            setDirection(1, true, 1);
                        } else {
                            setDirection(3, true, 0);
                        }
                        break;

                    case 1:
                        if (cursorY == 25) {
                            setDirection(3, true, 1);
                        }
                        break;

                    case 2:
                        if (cursorX == 25 && playerX % 16 == 8) {
                            setDirection(0, false, 1);
                        }
                        break;

                    case 3:
                        // sprites[4] is parked with state 4 before 14 lines open. The event then
                        // ends with control off.
                        eventActors[4].tileSize = 4;
                        dialogPages = 14;
                        showText = 1;
                        break;

                    case 5:
                        endCode = 1;
                        moving = false;
                        break;

                    default:
                        break;
                }
                break;

            case 27:
                switch (scriptStep) {
                    case 0:
                        // In one call, actors[0] is held at state 4, control is taken, the step
                        // moves on and sprite 0 is placed on the player.
                        enemyActors[0].animDir = 4;
                        loadHudImages(1);
                        moving = false;
                        ++scriptStep;
                        setEventPos(0, playerX, playerY, 2);
                        break;

                    case 1:
                        // sprites[0] moves with order 0 until it is two rows above the player,
                        // where 16 lines open. In step 3 it moves with order 1 back to the
                        // player's row.
                        if (eventActors[0].tileY == cursorY - 2) {
                            setEvent(0, 3, false);
                            dialogPages = 16;
                            showText = 1;
                        } else {
                            setEvent(0, 0, true);
                        }
                        break;

                    case 3:
                        if (eventActors[0].tileY != cursorY) {
                            setEvent(0, 1, true);
                        } else {
                            // On arrival, sprites[0] is marked inactive with state 4,
                            // actors[0].scripted is cleared, and item 71 is added before step 4
                            // ends the event.
                            eventActors[0].moving = false;
                            eventActors[0].tileSize = 4;
                            enemyActors[0].active = 0;
                            ++scriptStep;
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
                switch (scriptStep) {
                    case 0:
                        if (cursorY != 7) {
                            setDirection(1, true, 0);
                        } else {
                            setDirection(3, true, 1);
                        }
                        break;

                    case 1:
                        if (cursorX == 25 && playerX % 16 == 8) {
                            setDirection(1, false, 1);
                            loadHudImages(1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 1, 1, 0);
                        break;

                    case 3:
                        dialogPages = 15;
                        showText = 1;
                        break;

                    case 5:
                        tryStep(0, 2, 1, 1, 1);
                        break;

                    case 6:
                        endCode = 1;
                        // extraSpriteCount is set to 0 before item 69 is added, so event 21's loop
                        // over extra sprites no longer finds any.
                        actorsInUse = 0;
                        addItem(69, 0, 1);
                        break;

                    default:
                        break;
                }
                break;

            case 29: {
                int last = enemyCount - 1;
                switch (scriptStep) {
                    case 0:
                        enemyActors[last].tileX = 35;
                        enemyActors[last].tileY = 37;
                        enemyActors[last].direction = 3;
                        // hp is refilled as stats[3] times level, for example 12 * 3 = 36.
                        enemyActors[last].hp = enemyActors[last].params[3] * enemyActors[last].level;
                        enemyActors[last].active = 1;
                        enemyActors[last].animDir = 4;
                        enemyActors[last].speed = 4;
                        enemyActors[last].mode = 5;
                        // 568 = 35 * 16 + 8 and 608 = (37 + 1) * 16, which matches tile (35, 37).
                        enemyActors[last].pixelX = 568;
                        enemyActors[last].pixelY = 608;
                        ++scriptStep;
                        break;

                    case 1:
                        if (cursorY != 37) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 2:
                        if (cursorX == 37 && playerX % 16 == 8) {
                            setDirection(2, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 3:
                        // sprites[0] is brought to two rows above the player. Then sprites[2] and
                        // sprites[0] get false orders, sprites[2] is reset to state 0, and 4 lines
                        // open.
                        if (eventActors[0].tileY == cursorY - 2) {
                            setEvent(2, 2, false);
                            setEvent(0, 2, false);
                            eventActors[2].tileSize = 0;
                            setDirection(2, false, 0);
                            dialogPages = 4;
                            showText = 1;
                        } else {
                            setEvent(0, 0, true);
                            moving = false;
                        }
                        break;

                    case 5:
                        // The last actor walks with state 1: direction 0 until aligned on row 37,
                        // then direction 2 until column 27. There scripted and locked are cleared
                        // and 3 lines open.
                        if (enemyActors[last].tileY == 37 && enemyActors[last].pixelY % 16 == 0) {
                            ++scriptStep;
                        } else {
                            enemyActors[last].animDir = 1;
                            enemyActors[last].direction = 0;
                        }
                        break;

                    case 6:
                        if (enemyActors[last].tileX != 27) {
                            enemyActors[last].animDir = 1;
                            enemyActors[last].direction = 2;
                        } else {
                            enemyActors[last].active = 0;
                            enemyActors[last].visible = 0;
                            dialogPages = 3;
                            showText = 1;
                        }
                        break;

                    case 8:
                        // sprites[0] walks back with order 1 to the player's row. Then every
                        // actor's behavior is reset and the event ends.
                        if (eventActors[0].tileY == cursorY) {
                            setEvent(0, 2, false);
                            for (int slot = 0; slot < enemyCount; slot++) {
                                enemyActors[slot].mode = 0;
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
                switch (scriptStep) {
                    case 0:
                        // 96 is (5 + 1) * 16, the aligned y for row 5. So playerY > 96 means the
                        // player is below that row and gets direction 0; otherwise it gets
                        // direction 1.
                        if (cursorY == 5 && playerY % 16 == 0) {
                            setDirection(2, true, 1);
                        } else if (playerY > 96) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(1, true, 0);
                        }
                        break;

                    case 1:
                        if (cursorX == 12 && playerX % 16 == 8) {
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
                        ++scriptStep;
                        break;

                    case 4:
                        if (eventActors[1].tileY == 7 && eventActors[1].pixelY % 16 == 0) {
                            eventActors[1].tileSize = 4;
                            eventActors[1].moving = false;
                            ++scriptStep;
                            cameraFollows = false;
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
                        if (scriptStep % 2 == 0) {
                            cameraX2 += 10;
                        } else {
                            cameraX2 -= 10;
                        }
                        if (scriptStep == 16) {
                            cameraFollows = true;
                            dialogPages = 2;
                            showText = 1;
                        } else {
                            ++scriptStep;
                        }
                        break;

                    case 18:
                        tryStep(0, 2, 1, 1, 1);
                        break;

                    case 19:
                        for (int index = 0; index < enemyCount; index++) {
                            enemyActors[index].mode = 0;
                        }
                        endCode = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 31:
                switch (scriptStep) {
                    case 0:
                        setDirection(0, true, 1);
                        break;

                    case 1:
                        if (cursorY == 22) {
                            loadHudImages(1);
                            setDirection(0, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 2:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 3:
                        dialogPages = 36;
                        showText = 1;
                        break;

                    case 5:
                        // Sets nextStage to 9 and takes control. Unlike event 25, no mode change
                        // is requested.
                        pendingJump = 9;
                        endCode = 1;
                        moving = false;
                        break;

                    default:
                        break;
                }
                break;

            case 32:
                switch (scriptStep) {
                    case 0:
                        if (cursorY != 3) {
                            setDirection(1, true, 0);
                        } else {
                            loadHudImages(1);
                            setDirection(3, false, 1);
                            setEventPos(0, playerX, playerY, 2);
                        }
                        break;

                    case 1:
                        tryStep(0, 3, 3, 2, 0);
                        break;

                    case 2:
                        dialogPages = 21;
                        showText = 1;
                        break;

                    case 4:
                        // Sprite 1 is placed 80 pixels below sprites[0], which is five rows of 16
                        // pixels, with last argument 0.
                        setEventPos(1, eventActors[0].pixelX, eventActors[0].pixelY + 80, 0);
                        ++scriptStep;
                        break;

                    case 5:
                        // sprites[1] walks with order 0 until it is one row below the player. Then
                        // pose 1 is set and both sprites stop for 2 lines.
                        if (eventActors[1].tileY == cursorY + 1) {
                            facing = 1;
                            setEvent(0, 1, false);
                            setEvent(1, 0, false);
                            dialogPages = 2;
                            showText = 1;
                        } else {
                            setEvent(1, 0, true);
                        }
                        break;

                    case 7:
                        // Both sprites then walk with order 1 until sprites[1] is six rows below
                        // the player. Step 9 ends the event with a mode change request.
                        if (eventActors[1].tileY != cursorY + 6) {
                            setEvent(0, 1, true);
                            setEvent(1, 1, true);
                        } else {
                            dialogPages = 1;
                            showText = 1;
                        }
                        break;

                    case 9:
                        endCode = 1;
                        ended = true;
                        break;

                    default:
                        break;
                }
                break;

            case 33:
                switch (scriptStep) {
                    case 0:
                        if (cursorY != 10) {
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 1:
                        if (cursorX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                        }
                        break;

                    case 2:
                        // Same approach as event 2. At row 8, control is taken and 21 lines open.
                        // Step 4 ends the event.
                        if (cursorY == 8) {
                            moving = false;
                            dialogPages = 21;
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
                switch (scriptStep) {
                    case 0:
                        if (cursorY != 10) {
                            // While the player walks to row 10, sprites[0] is put back to state 4
                            // on every call. Step 4 later sets it to 2.
                            eventActors[0].tileSize = 4;
                            setDirection(0, true, 0);
                        } else {
                            setDirection(2, true, 1);
                        }
                        break;

                    case 1:
                        if (cursorX == 8 && playerX % 16 == 8) {
                            setDirection(0, true, 1);
                        }
                        break;

                    case 2:
                        if (cursorY == 8) {
                            moving = false;
                            dialogPages = 16;
                            showText = 1;
                        }
                        break;

                    case 4:
                        eventActors[0].tileSize = 2;
                        loadHudImages(1);
                        ++scriptStep;
                        break;

                    case 5:
                        // sprites[0] walks to row 10, then to the centre of column 9, then with
                        // order 0 until its y equals playerY exactly. There it is marked inactive
                        // before 5 lines.
                        if (eventActors[0].tileY != 10) {
                            setEvent(0, 0, true);
                        } else {
                            setEvent(0, 2, true);
                            ++scriptStep;
                        }
                        break;

                    case 6:
                        if (eventActors[0].tileX == 9 && eventActors[0].pixelX % 16 == 8) {
                            setEvent(0, 0, true);
                            ++scriptStep;
                        }
                        break;

                    case 7:
                        if (eventActors[0].pixelY == playerY) {
                            eventActors[0].moving = false;
                            dialogPages = 5;
                            showText = 1;
                        }
                        break;

                    case 9:
                        // sprites[2] walks with order 3 to the centre of column 11, then with
                        // order 1 to row 14. There it gets order 4 and 3 lines open.
                        if (eventActors[2].tileX == 11 && eventActors[2].pixelX % 16 == 8) {
                            ++scriptStep;
                        } else {
                            setEvent(2, 3, true);
                        }
                        break;

                    case 10:
                        if (eventActors[2].tileY != 14) {
                            setEvent(2, 1, true);
                        } else {
                            setEvent(2, 4, true);
                            dialogPages = 3;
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
                switch (scriptStep) {
                    case 0:
                        if (cursorY == 21 && playerY % 16 == 0) {
                            // setEventTile places sprite 0 by tile (the player's own tile) rather
                            // than by pixel position.
                            setEventTile(0, cursorX, cursorY, 2);
                            moving = false;
                            ++scriptStep;
                        } else {
                            setDirection(0, true, 0);
                        }
                        break;

                    case 1:
                        tryStep(0, 3, 0, 0, 0);
                        break;

                    case 2:
                        dialogPages = 9;
                        showText = 1;
                        break;

                    case 4:
                        // actors[0].y - cameraY is the actor's height on screen, and a negative
                        // value means it has moved past the top of the view. It is then placed at
                        // tile (13, 4): 13 * 16 + 8 = 216 and (4 + 1) * 16 = 80.
                        if (enemyActors[0].pixelY - cameraY < 0) {
                            enemyActors[0].tileX = 13;
                            enemyActors[0].tileY = 4;
                            enemyActors[0].pixelX = 216;
                            enemyActors[0].pixelY = 80;
                            enemyActors[0].mode = 7;
                            enemyActors[0].direction = 1;
                            enemyActors[0].animDir = 4;
                            // The two loops together reset actors 1 to 13 to behavior 0 and state
                            // 0, so actors needs at least 14 entries.
                            for (int index = 1; index < 6; index++) {
                                enemyActors[index].mode = 0;
                                enemyActors[index].animDir = 0;
                            }
                            for (int index = 6; index < 14; index++) {
                                enemyActors[index].mode = 0;
                                enemyActors[index].animDir = 0;
                            }
                            ++scriptStep;
                        } else {
                            enemyActors[0].animDir = 0;
                            enemyActors[0].direction = 0;
                            enemyActors[0].animDir = enemyActors[0].direction;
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
                switch (scriptStep) {
                    case 0:
                        // Loads the first block straight away as readTexts(0, 24, 2), without
                        // going through showText. Step 1 has no case.
                        moveMode = 2;
                        ++scriptStep;
                        dialogPages = 12;
                        gameData.textPages = readTexts(0, dialogPages * 2, 2);
                        break;

                    case 2:
                        // With rangeStart 12 and rangeEnd 7, the tail calls readTexts(24, 14, 2).
                        dialogStart = 12;
                        dialogPages = 7;
                        showText = 1;
                        break;

                    case 4:
                        // Sprite 0 is placed on tile (11, 13) and then walks the same route as in
                        // event 34 steps 5 to 7.
                        setEventTile(0, 11, 13, 2);
                        loadHudImages(1);
                        ++scriptStep;
                        break;

                    case 5:
                        if (eventActors[0].tileY != 10) {
                            setEvent(0, 0, true);
                        } else {
                            setEvent(0, 2, true);
                            ++scriptStep;
                        }
                        break;

                    case 6:
                        if (eventActors[0].tileX == 9 && eventActors[0].pixelX % 16 == 8) {
                            setEvent(0, 0, true);
                            ++scriptStep;
                        }
                        break;

                    case 7:
                        if (eventActors[0].pixelY == playerY) {
                            eventActors[0].moving = false;
                            dialogPages = 4;
                            showText = 1;
                        }
                        break;

                    case 9:
                        // sprites[0] goes with order 3 to the centre of column 10, then on to the
                        // centre of column 13. The player gets direction 3 on every call.
                        if (eventActors[0].tileX == 10 && eventActors[0].pixelX % 16 == 8) {
                            ++scriptStep;
                        } else {
                            setEvent(0, 3, true);
                            setDirection(3, false, 0);
                        }
                        break;

                    case 10:
                        if (eventActors[0].tileX == 13 && eventActors[0].pixelX % 16 == 8) {
                            setEvent(0, 2, false);
                            moving = false;
                            dialogPages = 4;
                            showText = 1;
                        } else {
                            setEvent(0, 3, true);
                            setDirection(3, true, 0);
                        }
                        break;

                    case 12:
                        // The player walks with direction 2 to the centre of column 9 for 1 line,
                        // then to the centre of column 8 for the last 6 lines.
                        if (cursorX == 9 && playerX % 16 == 8) {
                            moving = false;
                            dialogPages = 1;
                            showText = 1;
                        } else {
                            setDirection(2, true, 0);
                        }
                        break;

                    case 14:
                        if (cursorX == 8 && playerX % 16 == 8) {
                            setDirection(0, false, 0);
                            dialogPages = 6;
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
        forcedFacing = facing;
        // Turns a showText request into a dialog. eventStep moves on by one so the same step is
        // not repeated, control is taken, and fadeMode 1 with position 0 restarts the display. The
        // block is read from rangeStart * 2 to rangeEnd * 2; with rangeStart 0 and rangeEnd 23
        // that is readTexts(0, 46, 2).
        if (showText == 1) {
            ++scriptStep;
            moving = false;
            moveMode = 1;
            dialogIndex = 0;
            stage = 1;
            gameData.textPages = readTexts(dialogStart * 2, dialogPages * 2, 2);
        }
        // Only endCode 1 finishes a script. Event 3's endCode 2 does not enter this block.
        if (endCode == 1) {
            screenId = 0;
            // modeChangePending is cleared as it becomes modeRequest = 1, so one pending change
            // produces one request.
            if (ended) {
                ended = false;
                switchHero = 1;
            }
            // eventId advances by exactly one, so the scripts form a fixed sequence. loadIdTable
            // is called only after the new id is set.
            ++eventId;
            loadIdTable();
            questProgress = 0;
            stage = 1;
            stopMusic();
            // sceneData is dropped last, after the menu reset, when a script finishes.
            eventPages = null;
        }
    }

    /*
     * A MIDP Canvas for a tile-based game that keeps all game state in public fields shared by the
     * methods below. Each frame, actors are moved, the camera is placed over the tile map (mapHeader
     * gives its size in 16-pixel tiles, and the bottom 36 pixels stay outside the map view), and
     * dialogue or hint lines are drawn through the static Graphics g. Story progress runs on
     * eventCode2: checkEventTrigger decides when the current event fires, and handleMove can turn an
     * exit code into a blocked move with a hint. loadState either starts a new game or rebuilds state
     * from a saved record, and screenId, nextScreen and pendingMode select what runs next.
     */
	public Image[] charImages;
	public static byte soundFlag;
	public short tick;
	public int keyState;
	public int keyRepeat;
	public int frameTick;
	public int blinkTick;
	public int scrollTick;
	/**
	 * Chooses screen 28 over 31 in handleSoftKey while it is above zero; it is read from the save
	 * and lowered by one on every initTables call.
	 */
	public int checksum;

	/**
	 * Moves script actor index toward its target column. With flag 0 the target is cursorX+1, or
	 * cursorX+2 while scriptStep is 23; with any other flag it is cursorX, and yTile is also set
	 * to 4. The actor counts as arrived only on that column with mapX % 16 == 8, the middle of a
	 * 16-pixel tile. On arrival act is set, facing changes and scriptStep goes up once; otherwise
	 * idleAct is kept with the true flag.
	 */
	public final void tryStep(int index, int idleAct, int newFacing, int act, int flag)
	{
		int targetCol = this.cursorX + 1;

		if (flag == 0)
		{
			if(this.scriptStep == 23)
				targetCol = this.cursorX + 2;
		
			if (this.eventActors[index].tileX == targetCol && this.eventActors[index].pixelX % 16 == 8)
			{
				setEvent(index, act, false);
				this.facing = newFacing;
				this.scriptStep++;
			}
			else
			{
				setEvent(index, idleAct, true);
			}
		}
		else if (this.eventActors[index].tileX == this.cursorX && this.eventActors[index].pixelX % 16 == 8)
		{
			setEvent(index, act, false);
			this.eventActors[index].tileSize = 4;
			this.facing = newFacing;
			this.scriptStep++;
		}
		else
		{
			setEvent(index, idleAct, true);
		}
	}

	/**
	 * Only moving actors step, but every actor resyncs its tile from its pixel position, so tile
	 * coordinates stay right after any outside change to pixels.
	 */
	public final void updateSprites()
	{
		for (int i = 0; i < eventActors.length; i++)
		{
			if (eventActors[i].moving == true)
				eventActors[i].move();
				
			eventActors[i].updateTileFromPixel();
		}
	}

	/**
	 * Events 17 and 24 in moveMode 2 fill the screen with black lines every 4 pixels, starting at
	 * offsets 0..dialogIndex. Example: dialogIndex 1 paints rows 0,1,4,5,8,9..., and dialogIndex 3
	 * covers every row.
	 */
	public final void drawEventOverlay()
	{
		if (this.eventId == 36 && this.moveMode == 2)
		{
			drawIntroScroll();
			return;
		}
		if (this.eventId == 17 && this.moveMode == 2 || this.eventId == 24 && this.moveMode == 2)
		{
			for (int i = 0; i <= this.dialogIndex; i++)
			{
				graphics.setColor(0);
				for (int j = i; j <= screenHeight; j += 4)
					graphics.drawLine(0, j, GameCanvas.screenWidth, j);
			}
			return;
		}
		if (this.moveMode == 1)
		{
			drawDialogueText();
			// Puts the button icon near the right edge, just above the two text lines.
			drawImage(this.panelImages[6], GameCanvas.screenWidth - 50 + 11, GameCanvas.screenHeight - 2 - 2 * this.fontHeight - this.panelImages[6].getHeight() - 1);
		}
	}

	/**
	 * dialogIndex picks a pair from names: entry 2k is the upper line and 2k+1 the lower one.
	 * Anchor 36 is Graphics.LEFT | BOTTOM, so y is each line's baseline edge.
	 */
	public final void drawDialogueText()
	{
		drawResultBar(this.fontHeight * 2 + 4, 0);
		boolean special = false;
		// A first line holding an apostrophe or '<' switches to another color; otherwise the color
		// set earlier stays in use.
		if (this.gameData.textPages[this.dialogIndex * 2].indexOf("'") > -1 || this.gameData.textPages[this.dialogIndex * 2].indexOf("<") > -1)
			special = true;

		if (special == true)
			graphics.setColor(6619135);

		drawText(this.gameData.textPages[this.dialogIndex * 2], 8, GameCanvas.screenHeight - 2 - this.fontHeight, 36);
		drawText(this.gameData.textPages[this.dialogIndex * 2 + 1], 8, GameCanvas.screenHeight - 2, 36);
	}

	/**
	 * Resets dialogIndex and dialogPages, then draws hint pair hintIndex (entries 2k and 2k+1) in
	 * white for indices 3, 8, 16 and 17 and in another color for the rest.
	 */
	public final void drawMenuLabel()
	{
		 dialogIndex = 0;
		 dialogPages = 1;
		drawResultBar(this.fontHeight * 2 + 4, 0);
		switch (this.hintIndex)
		{
		case 3: 
		case 8: 
		case 16: 
		case 17: 
			graphics.setColor(16777215);
			break;
		default:
			graphics.setColor(11862015);
			break;
		}
		drawText(this.dialogLines[this.hintIndex * 2], 8, GameCanvas.screenHeight - 2 - this.fontHeight, 36);
		drawText(this.dialogLines[this.hintIndex * 2 + 1], 8, GameCanvas.screenHeight - 2, 36);
	}

	// Returns 1 when the current event's trigger condition is met, else 0.
	public final int checkEventTrigger()
	{
		int triggered = 0;
		boolean ready = false;
		// First stage: a per-event precondition; codes without a case are always ready.
		switch (this.eventId)
		{
		case 7:
			if (this.questProgress >= 10)
				ready = true;
			break;
		case 27:
		case 31:
		case 36:
			if (this.questProgress == 1)
				ready = true;
			break;
		case 34:
			if (countItem(72) >= 5)
				ready = true;
			break;
		default:
			ready = true;
			break;
		}
		if (ready == true)
		{
			// A zone with both corner values 1 and 2 at zero means the event has no map area, so
			// only the level checks below can fire it.
			if (this.gameData.eventRecord[1] == 0 && this.gameData.eventRecord[2] == 0)
			{
				switch (this.eventId)
				{
				case 7:
				case 9:
					if (this.levelId == 46 && this.anchor == 1)
					{
						triggered = 1;
						// Clearing eventTrigger means one trigger fires events 7 and 9 only once.
						this.anchor = 0;
					}
					break;
				case 17:
					// Needs enemyCount of at least 1, since the last enemy's hp is read.
					if (this.levelId == 38 && this.enemyActors[this.enemyCount - 1].hp <= 0)
						triggered = 1;
					break;
				case 36:
					triggered = 1;
					break;
				default:
					break;
				}
			}
			else if (this.levelId == this.gameData.eventRecord[0]
					&& this.gameData.eventRecord[1] <= this.cursorX && this.cursorX <= this.gameData.eventRecord[3]
					&& this.gameData.eventRecord[2] <= this.cursorY && this.cursorY <= this.gameData.eventRecord[4])
			{
				if (this.eventId == 3)
				{
					if (this.facing == 1)
						triggered = 1;
				}
				else
				{
					triggered = 1;
				}
			}
		}
		return triggered;
	}

	/**
	 * Returns code, or 10 when the move is refused. A refusal flips facing and, for codes above 10,
	 * also shifts the position back 16 pixels; hintIndex is set to the hint to show.
	 */
	public final int handleMove(int code)
	{
		int tableRow = -1, direction = 0, limit = 0, j = 0;
		boolean matched = false;
		if (code < 10)
		{
			if (this.eventId < 14 && this.levelId == 1 && code == 1)
			{
				code = 10;
				this.hintIndex = 3;
			}
			// Ranges of eventCode2 choose a frameTable row and how many of its entries to search.
			// For example eventCode2 10 uses row 3 with 4 entries, and codes of 31 or more skip
			// the search.
			if (this.eventId < 2)
			{
				tableRow = 0;
				limit = 2;
			}
			else if (this.eventId < 3)
			{
				tableRow = 1;
				limit = 2;
			}
			else if (this.eventId < 5)
			{
				tableRow = 2;
				limit = 1;
			}
			else if (this.eventId < 15)
			{
				tableRow = 3;
				limit = 5;
				if (this.eventId >= 9)
					limit = 4;
			}
			else if (this.eventId < 19)
			{
				tableRow = 4;
				limit = 5;
			}
			else if (this.eventId < 22)
			{
				tableRow = 5;
				limit = 3;
			}
			else if (this.eventId < 23)
			{
				tableRow = 6;
				limit = 5;
			}
			else if (this.eventId < 28)
			{
				tableRow = 7;
				limit = 5;
				if (this.eventId >= 25)
					limit = 4;
			}
			else if (this.eventId < 31)
			{
				tableRow = 8;
				limit = 1;
			}
			if (tableRow >= 0)
			{
				while (!matched && j < limit)
				{
					if (this.levelId == GameTables.frameTable[tableRow][j][0] && code == GameTables.frameTable[tableRow][j][1])
					{
						matched = true;
						// Setting matched ends the loop, so j stays on the matching entry that
						// indexes tileCodes.
						continue;
					}
					j++;
				}
				if (matched == true)
				{
					code = 10;
					this.hintIndex = GameTables.tileCodes[this.eventId][j];
				}
			}
			// While dialogFlag is 0, every code below 10 is refused with hint 0, whatever the
			// tables say.
			if (this.dialogFlag == 0)
			{
				code = 10;
				this.hintIndex = 0;
			}
			direction = 0;
		}
		else if (code > 10)
		{
			if (this.eventId < 33 && this.levelId == 9 && code == 11)
			{
				code = 10;
				this.hintIndex = 6;
			}
			if ((this.eventId > 15 && this.eventId < 30) && this.levelId == 0 && code == 11)
			{
				code = 10;
				if (this.eventId < 30)
					this.hintIndex = 16;
				else
					this.hintIndex = 17;
			}
			if (this.eventId < 27 && this.levelId == 21 && code == 11)
			{
				code = 10;
				this.hintIndex = 6;
			}
			direction = 1;
		}
		if (code == 10)
		{
			this.facing = flipDirection(this.facing);
			if (direction == 1)
				shiftPosition(this.facing, 16);
			forcedFacing = this.facing;
		}
		return code;
	}

	// Writes the decimal digits of value into digitsOut, least significant first; returns the digit count.
	public final int splitDigits(int[] digitsOut, int value)
	{
		// Finds the highest power of ten not above value, starting at 10^8, so at most nine digits are
		// written. Example: 12345 stops at j = 10000 with i = 5 and writes 5,4,3,2,1. Any value below
		// 10 ends with i = 1, so 0 writes one digit.
		boolean found = false;
		int i = 9;
		int j = 100000000;
		int pos = 0;
		while (!found && i > 1)
		{
			if (value / j > 0)
			{
				found = true;
			}
			else
			{
				j /= 10;
				i--;
			}
		}
		for (int k = i; k > 0; k--)
		{
			digitsOut[pos] = value - value / 10 * 10;
			value /= 10;
			pos++;
		}
		return i;
	}

	/**
	 * Maps several levels onto one shared subStage value, for example 73 to 53; levels without a
	 * case keep their own number.
	 */
	public final void mapLevelToSubStage()
	{
		switch (this.levelId)
		{
		case 56: 
		case 71: 
		case 92: 
			this.subStage = 52;
			break;
		case 67: 
			this.subStage = 48;
			break;
		case 68: 
			this.subStage = 49;
			break;
		case 69: 
			this.subStage = 50;
			break;
		case 70: 
		case 81: 
			this.subStage = 56;
			break;
		case 72: 
		case 73: 
		case 74: 
			this.subStage = 53;
			break;
		case 75: 
		case 76: 
		case 77: 
			this.subStage = 54;
			break;
		case 78: 
		case 79: 
		case 80: 
			this.subStage = 55;
			break;
		case 82: 
		case 83: 
		case 84: 
		case 85: 
		case 86: 
			this.subStage = 57;
			break;
		case 87: 
			this.subStage = 62;
			break;
		case 88: 
			this.subStage = 63;
			break;
		case 89: 
			this.subStage = 64;
			break;
		case 90: 
			this.subStage = 65;
			break;
		case 91: 
			this.subStage = 66;
			break;
		case 93: 
			this.subStage = 67;
			break;
		case 94: 
			this.subStage = 68;
			break;
		default: 
			this.subStage = this.levelId;
		}
	}

	public final void updateCamera()
	{
		this.offsetX = 0;
		this.offsetY = 0;
		// Centering only applies when the map, in 16-pixel tiles, is smaller than the view; the
		// view height excludes the bottom 36 pixels.
		if (GameCanvas.screenWidth - this.mapHeader[1] * 16 > 0)
			this.offsetX = (GameCanvas.screenWidth - this.mapHeader[1] * 16) / 2;
		if (GameCanvas.screenHeight - this.mapHeader[0] * 16 - 36 > 0)
			this.offsetY = (GameCanvas.screenHeight - this.mapHeader[0] * 16 - 36) / 2;
			
		int[] center = new int[2];
		center[0] = GameCanvas.screenWidth >> 1;
		// The vertical center point is the middle of the map view plus 16.
		center[1] = (GameCanvas.screenHeight - 36) / 2 + 16;
		
		// Clamps the camera to the map edges. Example: screenWidth 176 and a map 20 tiles (320
		// pixels) wide give center 88; a player at x = 200 gets camera 112, and x = 250, past 232,
		// gets the right-edge limit 144.
		if (this.playerX <= center[0])
		{
			this.cameraX2 = 0;
		}
		else if (this.playerX >= this.mapHeader[1] * 16 - center[0])
		{
			if (this.mapHeader[1] * 16 > screenWidth)
				this.cameraX2 = this.mapHeader[1] * 16 - screenWidth;
			else
				this.cameraX2 = 0;
		}
		else
		{
			this.cameraX2 = this.playerX - (GameCanvas.screenWidth >> 1);
		}
		if (this.playerY <= center[1])
		{
			this.cameraY = 0;
		}
		else if (this.playerY >= this.mapHeader[0] * 16 - (GameCanvas.screenHeight - center[1] - 36))
		{
			if (this.mapHeader[0] * 16 > GameCanvas.screenHeight - 36)
				this.cameraY = this.mapHeader[0] * 16 - (GameCanvas.screenHeight - 36);
			else
				this.cameraY = 0;
		}
		else
			this.cameraY = this.playerY - center[1];
	}

	/**
	 * Returns bagItems[1] at the last slot among the first 72 whose bagItems[0] equals id, or 0
	 * when none does.
	 */
	public final int countItem(int id)
	{
		int index = 0;
		for (int i = 0; i < 72; i++)
			if (this.gameData.bagItems[0][i] == id)
				index = this.gameData.bagItems[1][i];
		return index;
	}

	/**
	 * Packs the indices of non-empty items into bagSlots and rounds the count up to full rows: 6
	 * per row for type 0, 3 otherwise. Example: 8 items give 12 for type 0 and 9 for other types.
	 * A count below itemCount uses itemCount instead.
	 */
	public final void computeVisibleSlots(int type)
	{
		int limit = 0;
		for (int i = 0; i < 76; i++)
			this.bagSlots[i] = 99;
		for (int i = 0; i < 72; i++)
		{
			if (this.gameData.bagItems[0][i] == 0)
				continue;
			this.bagSlots[limit] = i;
			limit++;
		}
		if (limit < this.itemCount)
		{
			this.bagLimit = this.itemCount;
			return;
		}
		if (type == 0)
		{
			if (limit % 6 > 0)
				this.bagLimit = (limit / 6 + 1) * 6;
			else
				this.bagLimit = limit;
		}
		else
		{
			if (limit % 3 > 0)
				this.bagLimit = (limit / 3 + 1) * 3;
			else
				this.bagLimit = limit;
		}
	}

	/**
	 * clipRect intersects the current clip. The image is offset so that its point (srcX, srcY)
	 * lands at (x, y), and the saved clip is restored afterwards.
	 */
	public final void drawClippedImage(Image img, int x, int y, int width, int height, int srcX, int srcY)
	{
		try
		{
			int clipX = this.graphics.getClipX();
			int clipY = this.graphics.getClipY();
			int clipW = this.graphics.getClipWidth();
			int clipH = this.graphics.getClipHeight();
			this.graphics.clipRect(x, y, width, height);
			drawImage(img, x - srcX, y - srcY);
			this.graphics.setClip(clipX, clipY, clipW, clipH);
		}
		catch(NullPointerException ex)
		{
			ex.printStackTrace();
		}
		catch(IndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * New-game position: cursor (4,3) on level 3. loadIdTable and updateCursorTile run after
	 * levelId and the cursor are set.
	 */
	public final void resetGame()
	{
		setCursor(4, 3);
		this.eventId = 0;
		this.levelId = 3;
		loadIdTable();
		this.facing = 0;
		this.forcedFacing = 0;
		this.dialogFlag = 0;
		updateCursorTile();
		this.moving = false;
		this.screenId = 3;
		initEvents();
	}

	public final void loadState(boolean startNow)
	{

		// Every call starts from this default 35 by 5 table, which a saved record then overwrites.
		this.pickupStates = new short[][] {
		{1, 1, 0, 0, 0 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 1, 1, 1, 1 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 1, 1, 1 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 1, 1, 1, 1 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 0, 0, 0, 0 }, 
		{1, 1, 1, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 0, 0, 0 }, 
		{1, 1, 1, 1, 1 }, 
		{1, 1, 1, 1, 1 }, 
		{1, 1, 1, 1, 0 }, 
		{1, 1, 0, 0, 0 } };
	
		// loadSaved 0 starts a fresh game; any other value tries the saved record and falls back
		// to resetGame when the store returns nothing.
		if (this.loadSaved == 0)
		{
			this.money = 100;
			this.questProgress = 0;
			this.playerStep = 8;
			this.walkPhase = 0;
			this.facing = 1;
			this.charClass = 0;
			this.moving = false;
			this.playerIndex = 0;
			this.bonusCount = 0;
			this.gameData = new FrameData();
			resetGame();
		
		}
		else
		{
		
			this.gameData = new FrameData();
			// Saved game: 487 ints, read in the order below.
			int[] temp3 = new int[487];
			this.saveStore = new SaveStore();
			this.saveBytes = this.saveStore.readSave();
			if (this.saveBytes != null)
			{
			
				for (int k = 0; k < temp3.length; k++)
					temp3[k] = readInt(k * 4);
			
				this.saveBytes = null;
				int i = 0;
				this.holdToMove = (byte)temp3[i++];
				this.eventId = (byte)temp3[i++];
				this.levelId = (byte)temp3[i++];
				this.playerIndex = (byte)temp3[i++];
				this.cursorX = temp3[i++];
				this.cursorY = temp3[i++];
				this.charClass = (byte)temp3[i++];
				this.money = temp3[i++];
				this.bonusCount = (byte)temp3[i++];
				for (int k = 0; k < 2; k++)
				{
					for (int l = 0; l < 4; l++)
						this.gameData.skillTable[k][l] = temp3[i++];
				}
				for (int k = 0; k < 3; k++)
					for (int l = 0; l < 76; l++)
						this.gameData.bagItems[k][l] = temp3[i++];
				for (int k = 0; k < 2; k++)
				{
					this.gameData.entries[k].maxHitPoints = temp3[i++];
					this.gameData.entries[k].hitPoints = temp3[i++];
					this.gameData.entries[k].manaPoints = temp3[i++];
					this.gameData.entries[k].expPoints = temp3[i++];
					this.gameData.entries[k].comboType = temp3[i++];
					for (int l = 0; l < 6; l++)
						this.gameData.entries[k].baseStats[l] = temp3[i++];
					this.gameData.entries[k].charLevel = temp3[i++];
					this.gameData.entries[k].statPoints = temp3[i++];
					this.gameData.entries[k].levelUpCount = temp3[i++];
					this.gameData.entries[k].expToNext = temp3[i++];
					this.gameData.entries[k].delay = temp3[i++];
					for (int l = 0; l < 4; l++)
						for (int i3 = 0; i3 < 2; i3++)
							this.gameData.entries[k].equipGrid[l][i3] = temp3[i++];
					for (int l = 0; l < 6; l++)
						this.gameData.entries[k].quickSlots[l] = temp3[i++];
				}
				
				this.cellHeight = temp3[i++];
				this.attackCharges = temp3[i++];
				// pickupStates is stored column by column: all 35 rows of column 0 come first.
				for (int k = 0; k < 5; k++)
					for (int l = 0; l < 35; l++)
						this.pickupStates[l][k] = (short)temp3[i++];
				this.questProgress = temp3[i++];
				this.skillRangeLevel = (byte)temp3[i++];
				this.gameData.entries[0].maxManaPoints = temp3[i++];
				this.dialogFlag = temp3[i++];
			
				this.checksum = temp3[i];
				setCursor(this.cursorX, this.cursorY);
				this.drainActive = (this.drainInterval = this.dotTickFrame = 0);
				computeRecipeExp();
				loadIdTable();
				this.screenId = 0;
			
				// With no item in equip[3], bonusTable[0] is zeroed so no stale bonus enters the
				// hp formula.
				if (this.gameData.entries[0].equipGrid[3][0] > 0)
					loadItem(this.gameData.entries[0].equipGrid[3][0], this.gameData.entries[0].equipGrid[3][1]);
				else
					this.bonusTable[0] = 0;
				// hp is rebuilt rather than kept from the record. Example: strength 10, stats[3] 5
				// and bonus 0 give 15 + 20 = 35.
				gameData.entries[0].maxManaPoints = gameData.entries[0].charLevel * 3 / 2 + gameData.entries[0].baseStats[3] * 4 + bonusTable[0];
			
			}
			else
				resetGame();
			
			this.saveStore = null;
		}
		// Overrides any screenId chosen above.
		if (startNow == true)
			this.screenId = 102;
	}

	public final void initTables()
	{
		// Three identical groups of ten, so entries i, i+10 and i+20 share a level and icon.
		int[] levels = {10, 12, 20, 21, 17, 18, 22, 15, 16, 19, 10, 12, 20, 21, 17, 18, 22, 15, 16, 19, 10, 12, 20, 21, 17, 18, 22, 15, 16, 19};
		int[] icons = {2, 2, 2, 2, 2, 2, 3, 2, 2, 3, 2, 2, 2, 2, 2, 2, 3, 2, 2, 3, 2, 2, 2, 2, 2, 2, 3, 2, 2, 3};
		this.phase = 1;
		this.frameCounter = 0;
		this.animFrame = 0;
		this.drawMode = 0;
		this.craftProgress = 0;
		this.barX = 0;
		this.forgeStep = 0;
		this.barWidth = 0;
		this.chosenCard = 0;
		this.hitFlag = 0;
		this.collisionY = 0;
	
		this.cardTable = new int[30][5];
		for (int i = 0; i < 30; i++)
		{
		
			this.cardTable[i][0] = i % 10;
			this.cardTable[i][1] = levels[i];
			// Start offsets run 20 apart to the left of zero, shifted by screen width. Example:
			// screenWidth 176 gives 88 % 10 = 8, so card 0 gets -22 and card 1 gets -42.
			this.cardTable[i][2] = - 20 * (i + 1) - (10 - (screenWidth >> 1) % 10);
			this.cardTable[i][3] = icons[i];
			// Column 4 is 1 for positions 6 to 8 within each group, 2 for position 9, and stays 0
			// otherwise.
			if ((i > 5 && i < 9) || (i > 15 && i < 19) || (i > 25 && i < 29))
				this.cardTable[i][4] = 1;
			else if (i == 9 || i == 19 || i == 29)
				this.cardTable[i][4] = 2;
		}
		this.effectSlotsB = new int[9][3];
	
		this.checksum--;
	}

	/**
	 * The box is 2*nW wide, with nW at least 55 or seven character widths, and 95 pixels tall from
	 * 40 pixels above center. White stays set for the text drawn after it.
	 */
	public final void drawPanel()
	{
		int nW = 55;
		int nH = 25;
		if (55 < 7 * this.charWidth)
			nW = 7 * this.charWidth;
		fillRectColor((screenWidth >> 1) - nW, (screenHeight >> 1) - nH - 15, 2 * nW, 95, 0);
		drawRectColor((screenWidth >> 1) - nW, (screenHeight >> 1) - nH - 15, 2 * nW, 95, 16774321);
		graphics.setColor(16777215);
	}

	public final void handleSoftKey(int i)
	{
		switch (i)
		{
		case -22: 
		case -21: 
		case -20: 
		case -8: 
			if (this.checksum > 0)
			{
				this.screenId = 28;
			}
			else
			{
				this.screenId = 31;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 49 and 50 are the MIDP codes of number keys 1 and 2. On screen 28, key 1 sets nextScreen 50
	 * and key 2 leaves; on other screens, key 1 leaves and key 2 opens screen 50.
	 */
	public final void handleNumericKey(int keyCode)
	{
		boolean leave = false;
		switch(keyCode)
		{
		case 49:
			if(this.screenId == 28)
				this.nextScreen = 50;
			else
				leave = true;
			break;
		case 50:
			if(this.screenId == 28)
				leave = true;
			else
				this.screenId = 50;
			break;
		default:
			break;
		}
		
		if(leave == true)
		{
			// Leaving drops both tables, so initTables has to run again before they are used.
			cardTable = null;
			effectSlotsB = null;
			this.nextScreen = 0;
			this.pendingMode = 11;
		}
		
	}

    /*
     * Runs a staged bar mini-game from two pairs of key codes, loads and drops the screen images, and
     * blocks a caller until a mode is released. The phase field picks what a fire key does. Phase 2
     * places the first button slot, phase 3 adds slots up to the level's count and then checks them,
     * and phase 4 stops a moving bar twice. Phase 5 pays out and switches screen. beginMode repaints
     * and then polls buttonDown, so another thread must set that flag.
     */
    // Game canvas: key handling for the bar mini-game, loading and unloading of the
    // screen images, and the wait logic that starts a mode.
	public int[][] matrix;

	/**
	 * Key codes -20 and -22 act by phase, and -8 and -21 set screen 29 and reset the menu. Any
	 * other key does nothing.
	 */
	public final void handleForgeKey( int key )
	{
		// Becomes true as soon as any placed slot lies more than 5 pixels from the centre target
		// on either axis.
		boolean ok = false;		// check variable

		// x offset, y offset and extra size of each effect slot
		int[][] offset = {
			{			0,	0,		0	},
			{			0,	-16,	2	},
			{			0,	16,		2	},
			{		-16,	0,		2	},
			{		 16,	0,		2	},
			{			0,	-32,	4	},
			{			0,	32,		4	},
			{		-32,	0,		4	},
			{		 32,	0,		4	},
		};
		switch ( key )
		{

			case -22:
			case -20: {

				switch (phase) {
				case 5:
					// The item in column 1 of the level's card row is only added after a full hit.
					// The screen then goes to 28 when checksum is positive, else 31.
					if (barSuccess == 1) {
						addItem(cardTable[chosenCard][1], 0, 1);
					}

					if (checksum > 0) {
						screenId = 28;
					} else {
						screenId = 31;
					}
					break;
				case 4:

					// The first press freezes the bar and counts as a hit within 5 pixels of barX.
					// For example, barX 120 accepts barPos 115 to 125.
					if (forgeStep == 0) {
						if (barDirection == 0) {
							barTarget = barPos;
							forgeStep = 1;

							if (barPos >= barX - 5 && barPos <= barX + 5) {
								 barSuccess = 1;
								playSound(18, false);
								break;
							}

							barSuccess = 0;
							playSound(1, false);
							break;
						}

					} else if (forgeStep == 1) {
						 // The second press checks barPos against half of barWidth around the left
						 // edge. With width 240 and barWidth 10, that is 45 to 55. On success the
						 // nine slots get sizes 4, 6 and 8 at 0, 16 and 32 pixels from the centre.
						 drawMode = 0;
						forgeStep = 2;

						if (barSuccess == 1) {
							if (barPos >= (screenWidth >> 1) - 70- (barWidth >> 1)
									&& barPos <= (screenWidth >> 1) - 70 + (barWidth >> 1)) {
								playSound(10, false);
								barSuccess = 1;
								for (int i = 0; i < 9; i++)  {
									 effectSlotsB[i][0] = (screenWidth >> 1) + offset[i][0];
									 effectSlotsB[i][1] = (screenHeight - 40 >> 1) + PLAY_TOP + offset[i][1];
									 effectSlotsB[i][2] = 4 + offset[i][2];
								}
								break;
							}
							barSuccess = 0;
							playSound(1, false);
							break;
						}
						return;
					}
					break;
				case 3:

					// Slot count comes from column 3 of the level row. Even slots sit 50 pixels
					// left of the centre and odd slots 50 pixels above it.
					if (drawMode < (cardTable[chosenCard][3]) - 1) {
						playSound(18, false);
						drawMode++;
						if (drawMode % 2 == 0) {
							buttonTable[drawMode][0] = (screenWidth >> 1) - 50;
							buttonTable[drawMode][1] = (screenHeight - 40 >> 1)
									+ PLAY_TOP;
						} else {
							buttonTable[drawMode][0] = (screenWidth >> 1);
							buttonTable[drawMode][1] = (screenHeight - 40 >> 1)
									+ PLAY_TOP - 50;
						}
						buttonTable[drawMode][2] = 0;
					} else {
						// Every slot from 0 to drawMode must sit within the 5-pixel box before the
						// bar stage can start.
						for (int i = 0; i < drawMode + 1; i++) {
							if (buttonTable[i][0] < (screenWidth >> 1) - 5
									|| buttonTable[i][0] > (screenWidth >> 1)
											+ 5
									|| buttonTable[i][1] < (screenHeight - 40 >> 1)
											+ PLAY_TOP - 5
									|| buttonTable[i][1] > (screenHeight - 40 >> 1)
											+ PLAY_TOP + 5) {
								ok = true;
								break;
							}
						}

						if (ok == false) {
							playSound(18, false);

							hitFlag = 1;
							forgeStep = 0;
							// Math.abs of the remainder gives 0 to 8, so barX lies 50 to 130
							// pixels right of the left edge in steps of 10. With width 240 that is
							// 100 to 180.
							barX = Math.abs(random.nextInt() % 9) * 10
									+ 50
									+ ((screenWidth >> 1) - 70);
							barPos = (screenWidth >> 1) - 70;
							barDirection = 0;

							// Column 4 values 0, 1 and 2 give bar widths 10, 8 and 4. Any other
							// value keeps the previous barWidth.
							if (cardTable[chosenCard][4] == 0) {
								barWidth = 10;
								collisionY = 1;
							} else if (cardTable[chosenCard][4] == 1) {
								barWidth = 8;
								collisionY = 1;
							} else if (cardTable[chosenCard][4] == 2) {
								barWidth = 4;
								collisionY = 1;
							}

						} else {
							playSound(1, false);
							phase = 5;
							barSuccess = 0;
							break;
						}
					}
					break;
				case 2:

					phase++;
					drawMode = 0;
					buttonTable[0][0] = (screenWidth >> 1) - 50;
					buttonTable[0][1] = (screenHeight - 40 >> 1)
							+ PLAY_TOP;
					buttonTable[0][2] = 0;
					hitFlag = 0;
					leftReach = 50;
					rightReach = 50;
					// Any column 4 value other than 0 or 1 gives 15.
					if (cardTable[chosenCard][4] == 0) {
						collisionY = 5;
					} else if (cardTable[chosenCard][4] == 1) {
						collisionY = 10;
					} else {
						collisionY = 15;
					}
					break;

				case 1:

					// A press only counts once collisionY exceeds 80.
					if (collisionY > 80) {
						hitFlag = 1;
						playSound(18, false);
					}
					break;
				default:
				}
			}
				break;

			case -21:
			case -8:
				screenId = 29;
				stopMusic();
				break;

		}
	}

	public final void loadForgeImages()
	{
		// Entries are one-based resource indices, so each is loaded at its value minus one.
		final int[] map = {
				 10,
				 12,
				 20,
				 21,
				 17,
				 18,
				 22,
				 15,
				 16,
				 19,
				 9,
				 11,
				 13,
				 73,
				 74,
				 75,
				 0,
				 0,
		};

		bannerImages = new Image[3];
		gameOverImages = new Image[10];
		bossImages = new Image[18];
		setResourceLoader(319, rmLoader);
		bannerImages[0] = loadImage(325 - 306);
		bannerImages[1] = loadImage(537 - 302);
		setResourceLoader(135, iconLoader);
		gameOverImages[4] = loadImage(227-100);
		// a zero entry means no image
		for(int i=0; i<map.length; i++)
		{
			if (map[i] > 0) bossImages[i] = loadImage(map[i]-1);
		}

		setResourceLoader(135, nsuLoader);
		// Fills gameOverImages slots 5 to 9 from consecutive indices 119 to 123.
		for(int i=0; i<5; i++)
		{
			gameOverImages[5+i] = loadImage(120 - 1 + i);

		}

		gameOverImages[0] = loadImage(208-104);
		gameOverImages[1] = loadImage(213-104);
		gameOverImages[2] = loadImage(214-104);
		gameOverImages[3] = loadImage(215-104);

		// On success this replaces slot 7 filled by the loop. On IOException the earlier image
		// stays.
		try {
			gameOverImages[7] = Image.createImage("/r/122.png");
		} catch (IOException e) {
		}


	}

	/**
	 * Only drops references, so loadForgeImages must run again before these arrays are used.
	 */
	public final void unloadForgeImages()
	{
			bannerImages = null;
			gameOverImages = null;

			bossImages = null;
	}

	public final void beginMode(final int progress)
	{
		active = true;
		buttonDown = false;
		loadProgress = progress;
		repaint();
		// Returns only after buttonDown turns true, so a caller on the event thread would hang.
		waitUntilFinished();

	}



	private void waitUntilFinished() {
		while(!buttonDown) {
			try {
				// Polls every 50 ms and swallows interruptions, so nothing but buttonDown ends the
				// loop.
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}

    /*
     * Loads the data and images for one stage of a Canvas game into public fields that these methods
     * and the rest of the class share. loadStageData reads index tables from /r/id.dat and adds up
     * per-level and per-subStage sizes to get byte offsets. It uses them to read fixed-size records
     * from /r/gusangdata.dat and map blocks from /r/gdata.dat, then builds Enemy, trap, bullet and
     * levelLocation state for the current levelId and subStage. loadCombatImages reads the itemIconCodes codes that
     * loadStageData leaves behind, so it must run after it. loadTitleAssets fills the title and menu
     * image arrays, choosing a set by screenId.
     *
	 * Element 0 is the sum of a second per-level table over all levels before levelId, and element
	 * 1 is that table's entry for levelId.
	 */
	public int[] flags3;
	/**
	 * One 12-byte record per enemy; every byte is stored with a -127 bias and decoded by adding
	 * 127.
	 */
	public byte[][] monsterData;
	/**
	 * Ten per-slot codes read from /r/gusangdata.dat and normalized in loadStageData; loadCombatImages
	 * picks icon images from them.
	 */
	public byte[] itemIconCodes;
	private int digestD;

    /**
     * Reads the tables for levelId and subStage in a fixed order: offsets first, then sections,
     * then map blocks, then enemy objects. Each try block swallows any exception, so a failed read
     * leaves later fields at whatever they held before.
     */
    public final void loadStageData() {
        short edgeOffset = 0;
        short warpOffset = 0;
        short actorOffset = 0;
        short monsterOffset = 0;
        short talentOffset = 0;
        short charMapOffset = 0;
        short configOffset = 0;
        short effectOffset = 0;
        short mapOffset = 0;
        short attrOffset = 0;
        short packetOffset = 0;
        short iconCodeOffset = 0;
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
        mapHeader = new byte[3];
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
            System.out.println("stageNum = " + levelId);

            for (int idx = 0; idx < 95; ++idx) {
                // Per-level sizes are stored biased or scaled: a stored -127 decodes to 0, and a
                // scale byte of 3 gives 12 bytes, one monster record.
                baseValues[idx] = (short) (statBytes[idx] + 127);
                scaledValues[idx] = (short) (scaleBytes[idx] * 4);
            }

            // From byte 559 this moves to 1053 + 3*subStage, the three flag bytes of this
            // subStage; subStage 2 reads bytes 1059 to 1061.
            resourceStream.skip(494 + (3 * subStage));
            resourceStream.read(mapHeader, 0, 3);
            chapter = mapHeader[2];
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
            tileSetType = mapHeader[2];
        } catch (Exception ee) {
        }

        // Builds each section's start offset for levelId by adding the sizes of all earlier
        // levels: 24 bytes each for edgeExits (4×6), variable sizes for floor, music and monster
        // data, 30 bytes of talent data only for levels that have bombs, and 10 bytes each for
        // the five small sections.
        for (int idx = 0; idx < levelId; ++idx) {
            edgeOffset += 24;
            warpOffset += levelBytes[idx];
            actorOffset += baseValues[idx];
            monsterOffset += scaledValues[idx];

            if (scaledValues[idx] > 0) {
                talentOffset += 30;
            }

            charMapOffset += 10;
            configOffset += 10;
            effectOffset += 10;
            packetOffset += 10;
            iconCodeOffset += 10;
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
        warpAreas = null;
        actorRecords = null;
        monsterData = null;
        edgeExits = new byte[4][6];

        if (levelByte / 9 != 0) {
            warpAreas = new byte[levelByte / 9][9];
        }

        if (levelValue / 9 != 0) {
            actorRecords = new byte[levelValue / 9][9];
        }

        if (scaledLevelValue / 12 != 0) {
            monsterData = new byte[scaledLevelValue / 12][12];
        }

        enemyStatBytes = new byte[3][10];
        charMapData = new byte[10];
        configBytes = new byte[10];
        effectMapData = new byte[10];
        packetBytes = new byte[10];
        itemIconCodes = new byte[10];
        trapBytes = new byte[20];

        try {
            // Start positions of the sections in /r/gusangdata.dat; the per-level offsets computed
            // above are added to them.
            int[] offsetTable = new int[]{882, 3162, 3594, 5403, 5413, 12349, 13309, 14259, 15209, 16159, 17109, 18059};
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[0] + edgeOffset);

            for (int idx = 0; idx < 4; ++idx) {
                resourceStream.read(edgeExits[idx], 0, 6);
            }

            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");

            if (warpAreas != null) {
                resourceStream.skip(offsetTable[1] + warpOffset);

                for (int idx = 0; idx < levelByte / 9; ++idx) {
                    resourceStream.read(warpAreas[idx], 0, 9);
                }
            }

            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");

            if (actorRecords != null) {
                resourceStream.skip(offsetTable[2] + actorOffset);

                for (int idx = 0; idx < levelValue / 9; ++idx) {
                    resourceStream.read(actorRecords[idx], 0, 9);
                }
            }
            resourceStream.close();

            // Talent rows are read only when the level has bombs, which matches talentOffset
            // counting 30 bytes only for such levels.
            if (monsterData != null) {
                resourceStream = getResource(getClass(), "/r/gusangdata.dat");
                resourceStream.skip(offsetTable[4] + monsterOffset);

                for (int idx = 0; idx < scaledLevelValue / 12; ++idx) {
                    resourceStream.read(monsterData[idx], 0, 12);
                }

                resourceStream.close();
                resourceStream = null;
                resourceStream = getResource(getClass(), "/r/gusangdata.dat");
                resourceStream.skip(offsetTable[5] + talentOffset);

                for (int idx = 0; idx < 3; ++idx) {
                    resourceStream.read(enemyStatBytes[idx], 0, 10);
                }

                resourceStream.close();
                resourceStream = null;
                enemyStats = new int[3][10];

                for (int idx = 0; idx < 3; ++idx) {
                    for (int sub = 0; sub < 10; ++sub) {
                        // Decodes the biased talent bytes into ints, so a stored -127 becomes 0;
                        // the raw enemyStatBytes is then dropped.
                        enemyStats[idx][sub] = enemyStatBytes[idx][sub] + 127;
                    }
                }

                enemyStatBytes = null;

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
                // other level row 0 entries 3 and 4 become 5.
                if (0 < thresholds.length && levelId != thresholds[0]) {
                    enemyStats[0][4] = 5;
                    enemyStats[0][3] = 5;
                }
            }

            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[6] + charMapOffset);
            resourceStream.read(charMapData, 0, 10);
            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[7] + configOffset);
            resourceStream.read(configBytes, 0, 10);
            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[8] + effectOffset);
            resourceStream.read(effectMapData, 0, 10);
            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[9] + packetOffset);
            resourceStream.read(packetBytes, 0, 10);
            resourceStream.close();
            resourceStream = null;
            resourceStream = getResource(getClass(), "/r/gusangdata.dat");
            resourceStream.skip(offsetTable[10] + iconCodeOffset);
            resourceStream.read(itemIconCodes, 0, 10);
            resourceStream.close();
            resourceStream = null;

            // Normalizes the codes: 18 becomes 19; 13, 17 and 19 stay; any other positive code
            // becomes 1; zero and negative codes stay as read.
            for (int idx = 0; idx < itemIconCodes.length; ++idx) {
                if (itemIconCodes[idx] == 18) {
                    itemIconCodes[idx] = 19;
                } else if (itemIconCodes[idx] != 13 && itemIconCodes[idx] != 17 && itemIconCodes[idx] != 19 && itemIconCodes[idx] > 0) {
                    itemIconCodes[idx] = 1;
                }
            }

            // Uses the same guard as the trap setup below, so trapBytes is read only when that
            // setup will use it.
            if (subStage < 40 && itemIndexes[subStage] > 0) {
                resourceStream = getResource(getClass(), "/r/gusangdata.dat");
                resourceStream.skip(offsetTable[11] + armOffset);
                resourceStream.read(trapBytes, 0, 20);
                resourceStream.close();
                resourceStream = null;
            }
        } catch (Exception ex) {
        }

        beginMode(18);
        int idx;

        // Traps 5 to 9 each take 4 bytes (x, y, width, height) from trapBytes, and a count from the
        // pickupStates row for this item index. trapBytes is then released.
        if (subStage < 40 && itemIndexes[subStage] > 0) {
            for (idx = 0; idx < 5; ++idx) {
                traps[5 + idx].tileX = trapBytes[idx * 4];
                traps[5 + idx].tileY = trapBytes[(idx * 4) + 1];
                traps[5 + idx].type = trapBytes[(idx * 4) + 2];
                traps[5 + idx].amount = trapBytes[(idx * 4) + 3];
                traps[5 + idx].active = pickupStates[itemIndexes[subStage] - 1][idx];
            }

            trapBytes = null;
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
        // and each enemyIntervals entry set to 10.
        if (levelId == 94 || subStage == 22 || levelId == 93) {
            bombs = new GameState[3];

            for (idx = 0; idx < 3; ++idx) {
                bombs[idx] = new GameState();
            }

            alertFlag = 1;
            attackSignal = 0;
            enemyIntervals[2] = 10;
            enemyIntervals[1] = 10;
            enemyIntervals[0] = 10;
        } else {
            alertFlag = 0;
        }

        // Enemies and bullets are rebuilt only for chapters 1 and 3; otherwise enemyActors, enemyCount
        // and bullets keep their earlier values.
        if (chapter == 1 || chapter == 3) {
            if (scaledLevelValue > 0) {
                // The monster section length in bytes divided by the 12-byte record size gives the
                // count.
                enemyCount = (byte) (scaledLevelValue / 12);
                enemyActors = new Enemy[enemyCount];

                for (idx = 0; idx < enemyCount; ++idx) {
                    enemyActors[idx] = new Enemy();
                    // Each field decodes one record byte with +127. maxHp is decoded byte 6 times
                    // level; for example, a stored -117 (10) at level 5 gives 50.
                    enemyActors[idx].tileX = monsterData[idx][0] + 127;
                    enemyActors[idx].tileY = monsterData[idx][1] + 127;
                    enemyActors[idx].direction = monsterData[idx][2] + 127;
                    enemyActors[idx].animDir = monsterData[idx][2] + 127;
                    enemyActors[idx].hp = monsterData[idx][3] + 127;
                    enemyActors[idx].statId = monsterData[idx][4] + 127;
                    enemyActors[idx].kind = monsterData[idx][5] + 127;
                    enemyActors[idx].sightRange = monsterData[idx][7] + 127;
                    enemyActors[idx].drop = monsterData[idx][8] + 127;
                    enemyActors[idx].holdPriority = monsterData[idx][9] + 127;
                    enemyActors[idx].type = monsterData[idx][10] + 127;
                    enemyActors[idx].level = monsterData[idx][11] + 127;
                    enemyActors[idx].maxHp = (monsterData[idx][6] + 127) * enemyActors[idx].level;
                    enemyActors[idx].hp = enemyActors[idx].maxHp;

                    // During event 37, the enemy whose index equals eventEnemyIndex is overridden with
                    // fixed large stats, but only when targetLevel equals levelId.
                    if (eventId == 37 && idx == eventEnemyIndex && targetLevel == levelId) {
                        enemyActors[idx].sightRange = 250;
                        enemyActors[idx].level = 200;
                        enemyActors[idx].maxHp = 50000;
                        enemyActors[idx].hp = 50000;
                    }

                    enemyActors[idx].active = 1;
                    enemyActors[idx].visible = 1;
                    enemyActors[idx].target = 0;
                    enemyActors[idx].speed = 4;

                    // With alertFlag 0 every enemy starts in mode 0. Otherwise kinds 2 and 3 get
                    // mode 6, and types 5 to 8 then get mode 7, which overrides mode 6.
                    if (alertFlag == 0) {
                        enemyActors[idx].mode = 0;
                    } else {
                        if (enemyActors[idx].kind == 2 || enemyActors[idx].kind == 3) {
                            enemyActors[idx].mode = 6;
                        }

                        if (enemyActors[idx].type >= 5 && enemyActors[idx].type <= 8) {
                            enemyActors[idx].mode = 7;
                        }

                        switch (enemyActors[idx].kind) {
                            case 0:
                            case 1:
                                if (enemyActors[idx].type < 5 || enemyActors[idx].type > 8) {
                                    enemyActors[idx].mode = 1;
                                    enemyActors[idx].target = enemyActors[idx].direction;
                                }
                                break;
                        }
                    }

                    enemyActors[idx].moveDelay = 0;
                    enemyActors[idx].animFrame = 0;
                    enemyActors[idx].attackTimer = 0;
                    enemyActors[idx].stepTimer = 0;
                    enemyActors[idx].waitTimer = 0;
                    // Records the frame at which the enemy was created.
                    enemyActors[idx].spawnFrame = frameCounter;
                    enemyActors[idx].hitTimer = 0;
                    enemyActors[idx].deathTimer = 0;
                    // Keeps the decoded spawn tile, range and byte-6 stat apart from the fields
                    // that change during play.
                    enemyActors[idx].params[0] = monsterData[idx][0] + 127;
                    enemyActors[idx].params[1] = monsterData[idx][1] + 127;
                    enemyActors[idx].params[2] = monsterData[idx][2] + 127;
                    enemyActors[idx].params[3] = monsterData[idx][6] + 127;
                    // Tiles are 16 pixels: x is the tile centre and y the tile's bottom edge, so
                    // tile (3, 3) gives (56, 64).
                    enemyActors[idx].pixelX = (enemyActors[idx].tileX * 16) + 8;
                    enemyActors[idx].pixelY = (enemyActors[idx].tileY + 1) * 16;
                }
            } else {
                enemyCount = 0;
            }

            // Story progress turns off fixed enemies on some levels. These levels need at least 5,
            // 7, 21 or 24 enemies, and level 39 needs at least one, because it uses the last
            // index.
            switch (levelId) {
                case 14:
                    if (eventId > 13 || (eventId == 13 && questProgress == 1)) {
                        enemyActors[4].active = 0;
                        enemyActors[4].visible = 0;
                        alertFlag = 0;
                    }
                    break;
                case 22:
                    if (eventId > 27) {
                        alertFlag = 0;

                        for (idx = 0; idx < 7; ++idx) {
                            enemyActors[idx].active = 0;
                            enemyActors[idx].visible = 0;
                        }
                    }
                    break;
                case 37:
                    if (eventId > 20) {
                        alertFlag = 0;
                        enemyActors[20].active = 0;
                        enemyActors[20].visible = 0;
                    }
                    break;
                case 38:
                    if (eventId > 17) {
                        alertFlag = 0;
                        enemyActors[23].active = 0;
                        enemyActors[23].visible = 0;
                    }
                    break;
                case 39:
                    if (eventId > 29) {
                        enemyActors[enemyCount - 1].active = 0;
                        enemyActors[enemyCount - 1].visible = 0;
                    }
                    break;
                case 93:
                    if (eventId > 36 || (eventId == 36 && questProgress == 1)) {
                        alertFlag = 0;

                        for (idx = 0; idx < 6; ++idx) {
                            enemyActors[idx].active = 0;
                            enemyActors[idx].visible = 0;
                        }
                    }
                    break;
                case 94:
                    if (eventId > 31) {
                        alertFlag = 0;

                        for (idx = 0; idx < 7; ++idx) {
                            enemyActors[idx].active = 0;
                            enemyActors[idx].visible = 0;
                        }
                    }
                    break;
            }

            // In event 27 on screen 3, only the enemy with maxHp 2000 stays active and moves to
            // tile (10, 8) with range 2. All others are deactivated, and every enemy gets mode 5.
            if (eventId == 27 && screenId == 3) {
                for (idx = 0; idx < enemyCount; ++idx) {
                    if (enemyActors[idx].maxHp == 2000) {
                        enemyActors[idx].tileX = 10;
                        enemyActors[idx].tileY = 8;
                        enemyActors[idx].direction = 2;
                        enemyActors[idx].animDir = 2;
                        enemyActors[idx].pixelX = (enemyActors[idx].tileX * 16) + 8;
                        enemyActors[idx].pixelY = (enemyActors[idx].tileY + 1) * 16;
                    } else {
                        enemyActors[idx].active = 0;
                    }

                    enemyActors[idx].mode = 5;
                }
            }

            // Ten new bullets on every load, so none carry over from the previous stage.
            bullets = new Bullet[10];

            for (idx = 0; idx < 10; ++idx) {
                bullets[idx] = new Bullet();
            }
        }

        beginMode(35);
        // Maps levelId to levelLocation. Entries not set here (0, 42, 62 to 66 and 93) stay 0; levelId
        // 30, for example, gives 18.
        int[] locationTable = new int[95];
        locationTable[1] = 1;
        locationTable[2] = 2;
        locationTable[3] = 3;
        locationTable[4] = 4;
        locationTable[5] = 5;
        locationTable[6] = 6;
        locationTable[7] = 7;
        locationTable[8] = 8;
        locationTable[9] = 9;
        locationTable[10] = 9;
        locationTable[11] = 11;
        locationTable[12] = 12;
        locationTable[13] = 13;
        locationTable[14] = 14;
        locationTable[15] = 15;
        locationTable[16] = 16;
        locationTable[17] = 17;
        locationTable[18] = 18;
        locationTable[19] = 18;
        locationTable[20] = 18;
        locationTable[21] = 21;
        locationTable[22] = 21;
        locationTable[23] = 23;
        locationTable[24] = 24;
        locationTable[25] = 25;
        locationTable[26] = 26;
        locationTable[27] = 27;
        locationTable[28] = 28;
        locationTable[29] = 29;
        locationTable[30] = 18;
        locationTable[31] = 31;
        locationTable[32] = 32;
        locationTable[33] = 33;
        locationTable[34] = 34;
        locationTable[35] = 35;
        locationTable[36] = 36;
        locationTable[37] = 37;
        locationTable[38] = 38;
        locationTable[39] = 39;
        locationTable[40] = 18;
        locationTable[41] = 1;
        locationTable[43] = 32;
        locationTable[44] = 31;
        locationTable[45] = 19;
        locationTable[46] = 12;
        locationTable[47] = 18;
        locationTable[48] = 1;
        locationTable[49] = 1;
        locationTable[50] = 18;
        locationTable[51] = 1;
        locationTable[52] = 31;
        locationTable[53] = 8;
        locationTable[54] = 8;
        locationTable[55] = 1;
        locationTable[56] = 8;
        locationTable[57] = 1;
        locationTable[58] = 12;
        locationTable[59] = 12;
        locationTable[60] = 12;
        locationTable[61] = 12;
        locationTable[67] = 31;
        locationTable[68] = 18;
        locationTable[69] = 31;
        locationTable[70] = 1;
        locationTable[71] = 32;
        locationTable[72] = 11;
        locationTable[73] = 18;
        locationTable[74] = 32;
        locationTable[75] = 11;
        locationTable[76] = 31;
        locationTable[77] = 32;
        locationTable[78] = 8;
        locationTable[79] = 11;
        locationTable[80] = 32;
        locationTable[81] = 18;
        locationTable[82] = 8;
        locationTable[83] = 11;
        locationTable[84] = 18;
        locationTable[85] = 31;
        locationTable[86] = 32;
        locationTable[87] = 19;
        locationTable[88] = 19;
        locationTable[89] = 19;
        locationTable[90] = 19;
        locationTable[91] = 19;
        locationTable[92] = 11;
        locationTable[94] = 39;
        levelLocation = locationTable[levelId];
    }
	
	/**
	 * Builds itemIcons from the itemIconCodes slot codes that loadStageData normalized, then the button
	 * icons and HUD images, switching the resource loader between archives. Any IOException ends
	 * the method after printing a message, and images loaded so far stay in their arrays.
	 */
	public final void loadCombatImages() {
		try {
			setResourceLoader(165, enemyLoader);
            int imageBase = 0;
            int imageCount = 0;
			int totalImages = 0;

			// Sizes the array to the last image a slot loads, from slot*5: 8 for code 18, 12 for
			// code 19 and 5 for any other non-zero code, so codes {1, 19, 0, ...} need 17.
			for (int slot = 0; slot < 10; ++slot) {
				if (itemIconCodes[slot] == 18) {
					totalImages = Math.max(totalImages, slot * 5 + 8);
				} else if (itemIconCodes[slot] == 19) {
					totalImages = Math.max(totalImages, slot * 5 + 12);
				} else if (itemIconCodes[slot] != 0) {
					totalImages = Math.max(totalImages, slot * 5 + 5);
				}
			}

			itemIcons = new Image[totalImages];

			for (int slot = 0; slot < 10; ++slot) {
				if (itemIconCodes[slot] != 0) {
					if (itemIconCodes[slot] < 18) {
						for (int offset = 0; offset < 5; ++offset) {
							// Codes below 18 take five consecutive images starting at 50 +
							// (code-1)*5, so code 13 loads images 110 to 114 into positions slot*5
							// to slot*5+4.
							itemIcons[(slot * 5) + offset] = loadImage(50 + ((itemIconCodes[slot] - 1) * 5) + offset);
						}
						continue;
					}

					switch(itemIconCodes[slot]) {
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
			setResourceLoader(135, iconLoader);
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
		setResourceLoader(135, nsuLoader);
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

    /*
     * Loads the images, map grids, dialog pages and string tables a stage needs, and keeps the state
     * other game code reads through this canvas's public fields. Every image load goes through
     * loadImage, which reads from whichever ImageArchive setResourceLoader last stored in activeLoader, so
     * each loading method selects an archive before it requests indices. initEnemyMap is the main
     * sequence: it reads the background and object grids, builds actors from actorRecords, loads map,
     * item and board images, then stage, player and tile images, and sets stage to 1 last. The cursor
     * helpers convert between pixel positions and 16-pixel tiles.
     *
     * 游戏核心画布类，继承自Canvas并实现了GameTables接口。
     */
    public byte[] byteBuffer;
    /**
     * Set to /r/m.png by loadMenuImages when screenId is 13.
     */
    public Image backImage;
    /**
     * loadHudImages sets switchHero to 1 when playerIndex is 1 and eventId is not 26.
     */
    public short scrollX;
    public int layerId;
    /**
     * 255-entry lookup from a decoded map id (stored byte plus 0x7f) to that id's slot in sprites;
     * tileFrameSlots does the same for frameImages.
     */
    public short[] tileSpriteSlots;
    /**
     * One slot per mapBytes entry, filled in order of appearance rather than by id.
     */
    public Image[] sprites;
    /**
     * 80 entries; index is a charMapData value minus one, value is the overlayImages slot holding
     * that item.
     */
    public int[] charSlotIndex;
    /**
     * Index is a configBytes value minus one, value is its entitySheets slot; keyed by the original
     * value even when the image is shared.
     */
    public int[] configSlotIndex;
    /**
     * Index is an effectMapData value minus one, value is its boardImages slot.
     */
    public int[] boardSlotIndex;
    /**
     * Null for levels whose count in id.dat is zero.
     */
    public byte[][] dialogText;
    /**
     * Loaded only for levelId 3 while dialogFlag is 0, null otherwise.
     */
    public byte[][] codes;
    public int menuX;
    public int menuY;
    public int menuCount;
    public int menuTimer;
    public int[] menuItems;
    public int pageCount;
    public int scrollOffset;
    public int scrollLimit;
    public int[] pageItems;
    public int trapCount;
    /**
     * initEnemyMap copies frameCounter here when a stage starts and sets messageBoxOpen to 1.
     */
    public int messageBoxStart;
    /**
     * Three rows of {tileImages slot, active flag}, one per icon id 20, 21 and 22, rebuilt by
     * loadTileImages.
     */
    public int[][] animatedIconSlots;
    /**
     * Rows of at least nine bytes, passed column by column to the MovingSprite constructor.
     */
    public byte[][] actorRecords;
    /**
     * charMapData, configBytes and effectMapData are set to null once their images are loaded.
     */
    public byte[] charMapData;
    /**
     * Each byte plus 0x7f gives the map id; both arrays are set to null after their images load.
     */
    public byte[] mapBytes;
    /**
     * Cycles 0, 1, 2, 3, 0 on each moveCursor call.
     */
    public int walkPhase;
    /**
     * Scratch value holding an item or board id after aliasing, before it becomes an archive
     * index.
     */
    public int aliasedImageId;
    /** 当前使用的资源类。 */
    public ImageArchive activeLoader;
    /**
     * Each archive opens one .p file and is cached in initLoaders; loaders are chosen through
     * setResourceLoader.
     */
    public ImageArchive bgLoader;
    /**
     * Source of the page reads for dialog, code and string files.
     */
    public ResourceReader pageReader;
    private int resourceOffset;


    // 加载游戏中的图片
    public final void loadStageImages() {
        // Array sizes and indices depend on chapter, playerIndex and the player's stats[0][0];
        // every archive load uses iconLoader. An IOException from either direct PNG load ends the
        // method silently, leaving the remaining slots null.
        try {

            setResourceLoader(0x87, iconLoader);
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
            if ((chapter == 1 || chapter==3) && gameData.entries[playerIndex].equipGrid[0][0] != 0)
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

            // playerHudImages has 16 slots, or 18 when subStage is 1, 8, 11, 18, 31 or 32; the two
            // extra slots hold g1 and g2.
            int extraSlots = 0;
            switch(subStage)
            {
            case 1:
            case 8:
            case 11:
            case 18:
            case 31:
            case 32:
                extraSlots = 2;
                break;
            }

	        playerHudImages = new Image[16+extraSlots];
	        // Slots 0-7 come from nsuLoader indices 124-131.
	        setResourceLoader(0x87, nsuLoader);
            for (int i=0; i<8; i++) {
                playerHudImages[i] = loadImage(124+i);
            }

            // Slot 8 alone comes from objLoader, so the archive is switched for one load and
            // switched back before the following loads.
            setResourceLoader(0xf8, objLoader);
            playerHudImages[8] = loadImage(239);

	        setResourceLoader(0x87, nsuLoader);
        	playerHudImages[9] = Image.createImage("/r/view.png");

            playerHudImages[10] = loadImage(90);
            playerHudImages[11] = loadImage(98);
            playerHudImages[12] = loadImage(99);
            playerHudImages[13] = loadImage(100);
            playerHudImages[14] = loadImage(101);
            playerHudImages[15] = loadImage(108);

            // Testing the length rather than subStage again keeps this tied to the size chosen
            // above.
            if (playerHudImages.length==18)
            {
                playerHudImages[16] = Image.createImage("/r/g1.png");
            	playerHudImages[17] = Image.createImage("/r/g2.png");
            }

	        panelImages = new Image[7];
            panelImages[0] = loadImage(109);
            panelImages[1] = loadImage(110);
            panelImages[2] = loadImage(111);
	        // Slots 3-5 are loaded only for levelId 3 or chapter 2; otherwise they stay null.
	        if (levelId == 3 || chapter==2)
	        {
	            panelImages[3] = loadImage(113);
                panelImages[4] = loadImage(114);
                panelImages[5] = loadImage(115);
        	}
            panelImages[6] = loadImage(118);

        } catch (IOException e) {
        }
    }

    // 加载动画图片
    public final void loadTileImages() {

        // Clears all three records first so entries from an earlier stage do not remain when the
        // new icon set lacks ids 20-22.
        for (int j=0; j<3; j++)
        {
            animatedIconSlots[j][0] = 0;
            animatedIconSlots[j][1] = 0;
        }

        int i;
        setResourceLoader(0x87, iconLoader);
        tileImages = new Image[6];
        for (i=0; i<6; i++) {
        	// An icon id of 0 leaves tileImages[i] null; a nonzero iconId loads archive index iconId-1.
        	if (gameData.entries[playerIndex].quickSlots[i] != 0)
            {
                int iconId = gameData.entries[playerIndex].quickSlots[i];
        		tileImages[i] = loadImage(iconId-1);

                // 记录需要播放动画的物件
                if (iconId>=20 && iconId<=22)
                {
                    // Example: id 21 in slot 4 sets animatedIconSlots[1] to {4, 1}. If two slots hold the
                    // same id, the later slot wins.
                    animatedIconSlots[iconId-20][0] = i;
                    animatedIconSlots[iconId-20][1] = 1;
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
            dialogText = pageReader.readPages("/r/temp.dat", levelId, idBuffer[levelId]*4);
        }else{
            dialogText = null; //用于无对话关卡
        }

        // The code pages are read only for level 3 while dialogFlag is still 0.
        if (levelId==3 && dialogFlag==0) {
            codes = pageReader.readPages("/r/temp1.dat", 0, 150);
        } else {
            codes = null;
        }
    }

    // 从/r/etc.dat加载字符串
    public final String[] loadStringTable(int type) {
    	// Row number is the type; column 0 is how many strings to read, for example type 8 reads
    	// 69.
    	String[] values = null;
        short[][] tableSizes = {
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
            byte[][] buffer = pageReader.readPages("/r/etc.dat", type, tableSizes[type][0]);
            values = new String[tableSizes[type][0]];
            for (int i=0; i<tableSizes[type][0]; i++) {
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
        // Order matters: loadBackground and loadObjects size their grids from mapHeader, and the byte
        // lists read later are set to null once consumed, so a second run needs them refilled.
        // beginMode is called with rising arguments between phases.
        System.out.println("InitMyChr_Enemy_Map");
	    setResourceLoader(0x87, nsuLoader);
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

        mapLevelToSubStage();
        loadStageData();
        loadBackground();
        loadObjects();

        if (actorRecords != null) {
            actors = new MovingSprite[actorRecords.length];

            // Starts at zero for the listed event and level pairs, for example event 25 on level
            // 41, otherwise at the row count; the loop below can still replace it.
            if(eventId>=21 && eventId<=30 && levelId==41){ actorsInUse = 0; }
            else if(eventId>=29 && levelId==29){ actorsInUse = 0; }
            else if((eventId==2 || eventId==3) && levelId==41){ actorsInUse = 0; }
            else if(levelId==19 && eventId!=26){ actorsInUse = 0; }
            else actorsInUse = (byte)actors.length;

            for (int i=0; i<actors.length; ++i) {
                // A row starting with 0 ends the list: actorsInUse becomes that row's index,
                // replacing any zero set above, and later actors stay null. Rows 0-2 valid and row
                // 3 zero gives 3.
                if (actorRecords[i][0] == 0)
                {
                    actorsInUse = (byte)i;
                    break;
                }
                // These adjustments write into actorRecords itself before the actor is built: on
                // level 12 from event 22, row 1's first value rises by 2 and row 2's drops by 1.
                if (eventId>=22 && levelId == 12)
                {
                    if (i==1) actorRecords[i][0] += 2;
                    else if (i==2) actorRecords[i][0] -= 1;
                }
                else if (eventId>=2 && eventId<=3 && levelId == 41 && i == 0)
                {
                    actorRecords[i][8] = 4;
                }

                actors[i] = new MovingSprite(
                		actorRecords[i][0],
                		actorRecords[i][1],
                		actorRecords[i][2],
                		actorRecords[i][3],
                		actorRecords[i][4],
                		actorRecords[i][5],
                		actorRecords[i][6],
                		actorRecords[i][7],
                		actorRecords[i][8]);

                // A nonzero column 7 marks the actor as moving.
                if (actorRecords[i][7] != 0) {
                    actors[i].moving = true;
                }
            }

            if( eventId == 28 && levelId == 29)
            {
                for(int i = 0; i < actors.length; i++)
                    if(i != 1 && actors[i] != null) actors[i].tileSize = 4;
            }
        } else {
            actors = null;
            actorsInUse = 0;
        }

        // 加载故事对话
        loadDialogs();

        beginMode(40);

        // The item, config and board arrays and the three 80-entry index maps are created only
        // when configBytes[0] is nonzero; buttonImages is tested later as the marker for this.
        if (configBytes[0] != 0) {
            buttonImages = new Image[7];
            overlayImages = new Image[charMapData.length];
            entitySheets = new Image[configBytes.length];
            boardImages = new Image[effectMapData.length];

            charSlotIndex = new int[80];
            configSlotIndex = new int[80];
            boardSlotIndex = new int[80];
        }

        sprites = new Image[mapBytes.length];
        frameImages = new Image[mapAttributes.length];

        tileSpriteSlots = new short[255];
        tileFrameSlots = new short[255];

        // mapHeader[2] picks the archives: types 0 and 1 use bgLoader and objLoader, types 2 and 3 use
        // rmLoader for both lists.
        switch (mapHeader[2])
        {
        case 0:
        case 1:
            short spriteSlot = 0;
            short frameSlot = 0;
            setResourceLoader(0xec, bgLoader);
            for (short j=0; j<mapBytes.length; j++) {
                // A stored byte b stands for id b+0x7f and loads index id-1 into the next free
                // slot; tileSpriteSlots maps the id back to that slot. Example: b = -126 gives id 1, index
                // 0.
                sprites[spriteSlot] = loadImage((mapBytes[j]+0x7f)-1);
                tileSpriteSlots[mapBytes[j]+0x7f] = spriteSlot++;
            }
            mapBytes = null;
            beginMode(50);

            setResourceLoader(0xf8, objLoader);
            for (short j=0; j<mapAttributes.length; j++) {
                // Id 0 attributes are skipped in this branch, so trailing frameImages slots can
                // stay null.
                if ((mapAttributes[j]+0x7f) != 0) {
                    frameImages[frameSlot] = loadImage((mapAttributes[j]+0x7f)-1);
                    tileFrameSlots[mapAttributes[j]+0x7f] = frameSlot++;
                }
            }
            mapAttributes = null;
            beginMode(0x3c);
            break;

        case 2:
        case 3:
            spriteSlot = 0;
            frameSlot = 0;
            int index = 0;
            setResourceLoader(319, rmLoader);
            for (short j=0; j<mapBytes.length; j++) {
                sprites[spriteSlot] = loadImage((mapBytes[j]+0x7f)-1);
                tileSpriteSlots[mapBytes[j]+0x7f] = spriteSlot++;
            }
            mapBytes = null;
            beginMode(0x32);

            for (int i=0; i<mapAttributes.length; i++)
            {
                // 这些物件的图片取自objLoader
                switch (mapAttributes[i]+0x7f)
                {
                    // Ids 0x78-0x7d are remapped to objLoader indices; every other id gets 0 and
                    // stays in rmLoader.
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
                        setResourceLoader(0xf8, objLoader);
                        frameImages[frameSlot] = loadImage(index-1);
                    }catch (Exception ex) {}

                	// Switches back after every remapped load so the next iteration reads rmLoader
                	// again.
                	setResourceLoader(319, rmLoader);
                }
                else
                {
                    // Unmapped ids load index id+0xc7, since b+0x147-1 equals (b+0x7f)+0xc7; id 5
                    // loads 204.
                    frameImages[frameSlot] = loadImage((mapAttributes[i]+0x147)-1);
                }

                // Unlike the branch above, every attribute takes a slot here, including id 0.
                tileFrameSlots[mapAttributes[i]+0x7f] = frameSlot++;
            }
            mapAttributes = null;
            beginMode(0x3c);
            break;
        }

        if (buttonImages != null) {

            // 加载地图精灵图片
            setResourceLoader(84, npcLoader);
            // Button images come from npcLoader indices 0x1e-0x24.
            for (byte i=0; i<7; i++) {
                buttonImages[i] = loadImage(0x1e+i);
            }

            for (byte i=0; i<charMapData.length; i++) {
                if (charMapData[i] != 0) {
                    // Item value v loads index 0x28+v-1 and records its slot; v = 3 loads 42 and
                    // sets charSlotIndex[2] to i.
                    overlayImages[i] = loadImage(0x28+(charMapData[i]-1));
                    charSlotIndex[charMapData[i]-1] = i;
                }
            }
            charMapData = null;
            beginMode(0x46);

            for (byte i=0; i<configBytes.length; i++) {
                if (configBytes[i] != 0) {

                    // Ids are aliased so several share one image, for example 19 and 20 both load
                    // index 17, while effectSlotIndex stays keyed by the original id.
                    aliasedImageId = configBytes[i];

            	 	if (aliasedImageId == 5 || aliasedImageId == 6) {
                		aliasedImageId = 1;
            		} else if (aliasedImageId == 11) {
            			aliasedImageId = 10;
            		} else if (aliasedImageId == 14) {
            			aliasedImageId = 4;
            		} else if (aliasedImageId == 19 || aliasedImageId == 20) {
            			aliasedImageId = 18;
            		} else if (aliasedImageId == 22 || aliasedImageId == 23) {
            			aliasedImageId = 24;
            		} else if (aliasedImageId == 57) {
            			aliasedImageId = 56;
            		} else if (aliasedImageId == 65 || aliasedImageId == 66) {
            			aliasedImageId = 61;
            		} else if (aliasedImageId == 71) {
            			aliasedImageId = 70;
            		} else if (aliasedImageId == 79 || aliasedImageId == 80) {
            			aliasedImageId = 78;
            		}

                    entitySheets[i] = loadImage(aliasedImageId - 1);
                    configSlotIndex[configBytes[i] - 1] = i;
                }
            }
            configBytes = null;

            for (byte i=0; i<effectMapData.length; i++) {
                if (effectMapData[i] != 0) {
                    // Board ids are offset by 60 before aliasing, so for positive values only the
                    // branches from 65 up can match: value 5 becomes 65, aliased to 61, loading
                    // index 60, and boardSlotIndex[4] gets i.
                    aliasedImageId = 60 + effectMapData[i];

                    if (aliasedImageId == 5 || aliasedImageId == 6) {
                		aliasedImageId = 1;
            		} else if (aliasedImageId == 11) {
            			aliasedImageId = 10;
            		} else if (aliasedImageId == 14) {
            			aliasedImageId = 4;
            		} else if (aliasedImageId == 19 || aliasedImageId == 20) {
            			aliasedImageId = 18;
            		} else if (aliasedImageId == 22 || aliasedImageId == 23) {
            			aliasedImageId = 24;
            		} else if (aliasedImageId == 57) {
            			aliasedImageId = 56;
            		} else if (aliasedImageId == 65 || aliasedImageId == 66) {
            			aliasedImageId = 61;
            		} else if (aliasedImageId == 71) {
            			aliasedImageId = 70;
            		} else if (aliasedImageId == 79 || aliasedImageId == 80) {
            			aliasedImageId = 78;
            		}

                    boardImages[i] = loadImage(aliasedImageId-1);
                    boardSlotIndex[effectMapData[i]-1] = i;
                }
            }
            effectMapData = null;
            beginMode(0x50);
        }

	    updateCamera();

        // loadCombatImages runs only for chapters 1 and 3.
        if (chapter == 1 || chapter==3)
        {
            loadCombatImages();
            beginMode(0x60);
        }

        // Drops these buffers and requests collection before the large image loads that follow.
        packetBytes = null;
        itemIconCodes = null;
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

        spawnCounts[0] = 0;
        spawnCounts[1] = 0;
        spawnCounts[2] = 0;
        messageBoxOpen = 1;

        messageBoxStart = frameCounter;

        // 关卡名称
        message = loadStringTable(8)[subStage].trim();

        hoverItem = -1;

        // Only screenId 0 and 3 open a menu, 0 and 1 respectively.
        if (screenId == 0)
            playLevelMusic(0);
        else if (screenId == 3)
            playLevelMusic(1);

        stage = 1;
    }

    // 加载角色状态图片
    public final void loadHudImages(int type)
    {
        try
        {
            // Besides the images, player 1 outside event 26 sets ended and switchHero to 1.
            int index;

            if (playerIndex == 1 && eventId != 26 )
            {
                this.ended = true;
                switchHero = 1;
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

            setResourceLoader(0x87, iconLoader);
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

        setResourceLoader(0x87, iconLoader);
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
            for (int i=0,imageId =0x8d; i< 6; i++,imageId++)
	        effectImages[i] = loadImage(imageId);
            break;
        case 3:
            for (int i=0,imageId=0x80; i<8; i++,imageId++)
 	        effectImages[i] = loadImage(imageId);
            break;
        case 7:
            for (int i = 0,imageId = 0x89; i < 4; i++,imageId++)
                effectImages[i] = loadImage(imageId);
            break;
        }
    }

    // 加载相关背景
    public final void loadBackground() {
        // Reads /r/bg<subStage>.dat row by row into a mapHeader[0] by mapHeader[1] grid; subStage 7
        // reads /r/bg7.dat. On failure the stream is dropped and unread cells stay 0.
        mapTiles = new byte[mapHeader[0]][mapHeader[1]];

        resourceStream = getResource(getClass(), "/r/bg" + subStage + ".dat");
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
        mapData = new byte[mapHeader[0]][mapHeader[1]];
        resourceStream = getResource(getClass(), "/r/obj" + subStage + ".dat");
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
        if (tileSetType == 2 || tileSetType == 3) {
            // Values compare as signed bytes, so only codes in the listed ranges from 0x01 to 0x76
            // are cleared: 0x15 becomes 0, 0x0d stays.
            int len = mapData[mapData.length-1].length;
            for (int i=0; i<mapData.length; i++) {
                for (int j=0; j<len; j++) {
                	byte tileCode = mapData[i][j];
                    if (tileCode >= 0x01 && tileCode <= 0x0c ||
                        tileCode >= 0x10 && tileCode <= 0x18 ||
                        tileCode >= 0x28 && tileCode <= 0x29 ||
                        tileCode >= 0x37 && tileCode <= 0x39 ||
                        tileCode >= 0x4a && tileCode <= 0x5a ||
                        tileCode >= 0x5e && tileCode <= 0x60 ||
                        tileCode >= 0x70 && tileCode <= 0x76)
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
        activeLoader = loader;
    }

    //加载菜单图片
    public final void loadMenuImages()
    {
        // Slot counter for tileImages; it starts at 1, so slot 0 is never filled.
        int nextSlot = 1;

        try
        {
            // Screen 7 needs four slots, every other screen two.
            if (screenId == 7)
                craftImages = new Image[4];
            else
                craftImages = new Image[2];
            craftImages[0] = Image.createImage("/r/clr.png");
            craftImages[1] = Image.createImage("/r/exit.png");

            // Screens 7 and 13 also load the title image from nsuLoader.
            if (screenId == 7 || screenId == 13)
            {
                setResourceLoader(0x87, nsuLoader);
                titleImage = loadImage(133);
                beginMode(0);
                if (screenId == 7)
                {
                    craftImages[3] = loadImage(94);
                    beginMode(58);
                    craftImages[2] = loadImage(95);
                }
                else if (screenId == 13)
                {
                    backImage = Image.createImage("/r/m.png");
                }
                beginMode(0x71);
            }
        } catch(IOException e) {
        }

        // Icons always come from iconLoader, even when the PNG loads above fail.
        setResourceLoader(0x87, iconLoader);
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

		            tileImages[nextSlot] = loadImage(id-1);
		            iconIndex[i] = nextSlot++;
		        }
            }
        }
    }

    public final Image loadImage(int i)
    {
        try
        {
            // Any exception, including a null activeLoader, is printed and null is returned, so callers
            // store null instead of stopping.
            return activeLoader.loadImage(i);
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
        int nextSlot = 1;

        try
        {
            setResourceLoader(0x87, nsuLoader);
	        // Ten images: seven from nsuLoader and three PNGs from the jar; an IOException from a
	        // PNG skips the icon loop below.
	        craftImages = new Image[10];
            craftImages[0] = loadImage(0x63);
            craftImages[1] = loadImage(0x65);
            craftImages[2] = loadImage(0x66);
            craftImages[3] = loadImage(0x67);
	        craftImages[4] = loadImage(0x68);
            craftImages[5] = loadImage(0x74);
	        craftImages[6] = Image.createImage("/r/g3.png");
            craftImages[7] = loadImage(0x75);
            craftImages[8] = Image.createImage("/r/clr.png");
            craftImages[9] = Image.createImage("/r/exit.png");

	        setResourceLoader(0x87, iconLoader);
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

		            tileImages[nextSlot] = loadImage(id-1);
		            iconIndex[i] = nextSlot++;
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
            // Directions are 0 up, 1 down, 2 left, 3 right; only up and left check playerStep+7,
            // and they check before the step.
            switch (direction)
            {
            case 0: if(playerY>playerStep+7) playerY -= speed; break;
            case 1: playerY += speed; break;
            case 2: if(playerX>playerStep+7) playerX -= speed; break;
            case 3: playerX += speed; break;
            }
        // Advances on every call, whether or not the position changed.
        if (walkPhase == 3)
            walkPhase = 0;
        else
            walkPhase++;
    }

    private void initLoaders() {
        // Opens and caches seven archives; the first failure is printed and leaves that loader and
        // all later ones null.
        try {
            bgLoader = new ImageArchive("/r/bg.p");
            enemyLoader = new ImageArchive("/r/enemy.p");
            iconLoader = new ImageArchive("/r/ic.p");
            npcLoader = new ImageArchive("/r/npc.p");
            nsuLoader = new ImageArchive("/r/nsu.p");
            objLoader = new ImageArchive("/r/obj.p");
            rmLoader = new ImageArchive("/r/rm.p");

            bgLoader.cacheData();
            enemyLoader.cacheData();
            iconLoader.cacheData();
            npcLoader.cacheData();
            nsuLoader.cacheData();
            objLoader.cacheData();
            rmLoader.cacheData();
        } catch (Exception ex){
        	ex.printStackTrace();
        }
    }

        public int[] extraIndices;
	private int keyHead;
	private int keyTail;
    /**
     * Six int fields declared together, all starting at 0.
     */
	private int digestA;
	private int digestB;
	private int digestC;
	private int bufferLength;
    public final void drawSplash(Graphics graphics) {
        if (this.logoFrame == 0) {
            this.font = graphics.getFont();
            this.fontHeight = this.font.getHeight() + 1;
            this.charWidth = this.font.stringWidth("新");
            try {
                int i = 0;
                while (i < this.logoImages.length) {
                    this.logoImages[i] = Image.createImage("/r/logo" + i + ".png");
                    i++;
                }
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (this.logoFrame <= 14) {
            graphics.drawImage(this.logoImages[0], screenWidth / 2, screenHeight / 2, 3);
        } else {
            graphics.drawImage(this.logoImages[1], 5, 5, 0);
            if (this.logoFrame - 15 <= 25) {
                drawImageWipe(graphics, this.logoFrame - 15, 25, true, this.logoImages[2], screenWidth - this.logoImages[2].getWidth() >> 1, screenHeight - this.logoImages[2].getHeight() >> 1, 3);
            } else {
                graphics.drawImage(this.logoImages[2], screenWidth - this.logoImages[2].getWidth() >> 1, screenHeight - this.logoImages[2].getHeight() >> 1, 0);
            }
        }
        this.logoFrame++;
        if (this.logoFrame > 50) {
            int j = 0;
            while (j < this.logoImages.length) {
                this.logoImages[j] = null;
                j++;
            }
            this.logoImages = null;
            System.gc();
            this.logoFrame = 0;
            this.screenId = -2;
            this.sinTable = null;
            this.stage = 1;
            return;
        }
    }
    public final void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否开启声音?", screenWidth / 2, screenHeight / 2 - this.fontHeight / 2, 17);
        graphics.drawString("否", 2, screenHeight - 2, 36);
        graphics.drawString("是", screenWidth - 2, screenHeight - 2, 40);
    }
    
    private void setState(int keyCode) {
        switch (keyCode) {
           case -21: 
            case -8: {
                this.soundVolume = 0;
                byte[] rs = new byte[]{this.soundVolume, this.speed, this.difficultyLevel};
                this.saveStore = new SaveStore();
                this.saveStore.writeRecord("GerSangOpt", rs);
                this.saveStore = null;
                this.screenId = 0;
                this.pendingMode = 0;
                this.stage = 0;
                this.screenId = 33;
                break;
            }
            case -22:
            case -20:{
                if(this.soundVolume == 0){
                    this.soundVolume = 5;
                    byte[] rs = new byte[]{this.soundVolume, this.speed, this.difficultyLevel};
                    this.saveStore = new SaveStore();
                    this.saveStore.writeRecord("GerSangOpt", rs);
                    this.saveStore = null;
                }
                this.screenId = 0;
                this.pendingMode = 0;
                this.stage = 0;
                this.screenId = 33;
               this.playSound(20, true);
               break;
            }
            default:{
            }
        }
        System.out.println("iChangeState = " + pendingMode + "sTemp" + nextScreen + "changeState" + switchHero);
    }
    
        public static final void initSinTable() {
        sinTableReady = true;
        halfCircle = fullCircle >> 1;
        quarterCircle = halfCircle >> 1;
        sinTable = new short[fullCircle];
        int stepsPerRadian = fullCircle * 10000 / 2 / 31415;
        int cosScaled = 1024 * stepsPerRadian;
        int sinScaled = 0;
        int angle = 0;
        while (angle < fullCircle) {
            int sinValue = sinScaled / stepsPerRadian;
            sinTable[angle] = (short)sinValue;
            cosScaled -= sinValue;
            sinScaled += cosScaled / stepsPerRadian;
            angle++;
        }
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }
        
    public final void drawImageWipe(Graphics g, int curSlice, int totalSlice, boolean horz, Image image, int x, int y, int waveCount) {
        int sliceLength;
        int sliceCount;
        if (horz == sinTableReady) {
            sliceLength = image.getWidth();
            sliceCount = image.getHeight();
        } else {
            sliceLength = image.getHeight();
            sliceCount = image.getWidth();
        }
        int halfLength = sliceLength / 2;
        int divideLine = sliceCount;
        int spaceW = sliceLength * curSlice / totalSlice;
        int wobbleAmplitude = (sliceLength * (totalSlice - curSlice)) / (totalSlice * 4);
        int angle = (360 * curSlice) / totalSlice;
        int angleStep = (360 * waveCount) / divideLine;
        for (int i = 0; i < divideLine; i++) {
            int wobble = (getSin(angle) * wobbleAmplitude) >> 10;
            if (horz == sinTableReady) {
                g.setClip(x + halfLength - (spaceW / 2) + wobble, (y + i) - wobble, spaceW, 1);
                g.drawImage(image, x + wobble, y - wobble, 0);
            } else {
                g.setClip(x + i - wobble, y + halfLength - (spaceW / 2) + wobble, 1, spaceW);
                g.drawImage(image, x - wobble, y + wobble, 0);
            }
            angle += angleStep;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final short getSin(int angle) {
        return sinTable[angle % 360];
    }

    public final void drawExitScreen(Graphics graphics) {
        if (!this.dirty) {
            try {
                int i = 0;
                while (i < this.exitImages.length) {
                    this.exitImages[i] = Image.createImage("/r/exit[" + i + "].png");
                    i++;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            this.dirty = true;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int i = 0;
        while (i < screenHeight / this.exitImages[1].getHeight()) {
            graphics.drawImage(this.exitImages[1], 0, i * this.exitImages[1].getHeight(), 0);
            i++;
        }

        graphics.drawImage(this.exitImages[0], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.drawImage(this.exitImages[2], 5, screenHeight - 5, 36);
    }

    public final void handleExitScreenKey(int keyCode) {
        switch (keyCode) {
            case -8:
            case -21:{
                this.game.quit();
                break;
            }
            case -22:
            case -20:{
            }
            default:{
            }
        }
    }
    
    public final void handleOptionKey(int keyCode) {
         switch (keyCode) {
             case -21:
            case -8:{
                this.nextScreen = 40;
                this.stage = 0;
                this.menuIndex2 = 0;
                this.playSound(21, false);
                return;
            }
            case -1: {
                this.menuIndex2 = (this.menuIndex2 + 1) % 2;
                break;
            }
            case -6: {
                this.menuIndex2 = (this.menuIndex2 + 1) % 2;
                break;
            }
            case -20:
            case -22:{
                this.nextScreen = 101;
                break;
            }
        }
    }
    
    public final void handleLevelKey(int keyCode) {
        switch (keyCode) {
            case -21:
            case -8:{
                        this.nextScreen = 40;
                        this.stage = 0;
                        this.menuIndex2 = 0;
                        this.playSound(21, false);
                        return;
                    }
            case -1:
            {
                this.menuIndex2 = (this.menuIndex2 + this.recordCount - 1) % this.recordCount;
                if (this.menuIndex2 * 20 + this.listScrollY < 0) {
                    this.listScrollY = -this.menuIndex2 * 20;
                }
                if (this.menuIndex2 * 20 + this.listScrollY > LEVEL_MENU_HEIGHT - 10 - 20) {
                    this.listScrollY = (LEVEL_MENU_HEIGHT - 30) / 20 * 20 - this.menuIndex2 * 20;
                }
                break;
            }// up键
            case -6:
            {
                this.menuIndex2 = (this.menuIndex2 + 1) % this.recordCount;
                if (this.menuIndex2 * 20 + this.listScrollY < 0) {
                    this.listScrollY = -this.menuIndex2 * 20;
                }
                if (this.menuIndex2 * 20 + this.listScrollY > LEVEL_MENU_HEIGHT - 10 - 20) {
                    this.listScrollY = (LEVEL_MENU_HEIGHT - 30) / 20 * 20 - this.menuIndex2 * 20;
                }
                break;
            }// down键
            case -20:
            case -22:{
                this.nextScreen = 102;
                this.pendingMode = 102;
                this.chapter = 1;
            }
            default:{
            }
        }
    }

     public final void drawLevelMenu(int x, int y, int w, int h) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        RoundRectPainter.paintRoundBox(11184810, 16777215, 0, graphics, x, y, w, h);
        graphics.setClip(x + 5, y + 5, w - 5, h - 5);
        int i = 0;
        while (i < this.playerRecords.length) {
            if (this.menuIndex2 == i) {
                this.selectedNameWidth = this.font.stringWidth(this.playerRecords[i].level + "级" + this.playerRecords[i].name);
                drawClippedImage(this.mainImages[8], x + 5, y + 5 + this.menuIndex2 * 20 + this.listScrollY, 100, 20, 0, 0);
                int j = 0;
                while (j < this.selectedNameWidth / 12 + 1) {
                    drawClippedImage(this.mainImages[8], x + 5 + j * 12 + 12, y + 5 + this.menuIndex2 * 20 + this.listScrollY, 12, 20, 12, 0);
                    j++;
                }
                drawClippedImage(this.mainImages[8], x + 5 + (this.selectedNameWidth / 12 + 2) * 12, y + 5 + this.menuIndex2 * 20 + this.listScrollY, 12, 20, 24, 0);
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(this.playerRecords[i].level + "级", x + 10, y + 5 - this.fontHeight / 2 + 10 + (i * 20) + this.listScrollY, 0);
            graphics.drawString(String.valueOf(this.playerRecords[i].name), x + 10 + this.font.stringWidth(this.playerRecords[i].level + "级") + 5, y + 5 - this.fontHeight / 2 + 10 + (i * 20) + this.listScrollY, 0);

            i++;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
     
     public final void handleExtraKey(int keyCode) {
        switch (keyCode) {
            case -21:
            case -8:{
                    this.nextScreen = 40;
                    this.stage = 0;
                    this.menuIndex2 = 0;
                    this.playSound(21, false);
                    return;
            }
            case -5:{
                this.cursorX2 += this.cursorStep;
                break;
            }// right键
            case -2:{
                this.cursorX2 -= this.cursorStep;
                break;
            }// left键
            case -1:{
                this.cursorY2 -= this.cursorStep;
                break;
            }// up键
            case -6:{
                this.cursorY2 += this.cursorStep;
                break;
            }// down键
            case 51:{
                this.cursorStep--;
                break;
            }// 3
            case 57:{
                this.cursorStep++;
                break;
            }// 9
            case -20:
            case -22:
            {
                this.nextScreen = 101;
                break;
            }
            default:{
            }
        }
    }
     
     public final void drawCursor() {

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int frame = this.frameCounter % 2 == 0 ? 0 : 1;
        drawClippedImage(this.iconImages[10], this.cursorX2 - 9, this.cursorY2 - 38, 18, 33, frame * 18, 0);
        drawClippedImage(this.iconImages[9], this.cursorX2 - 13, this.cursorY2 - 18, 27, 18, frame * 27, 0);
        drawClippedImage(this.iconImages[0], this.cursorX2 - 6, this.cursorY2 - 18 - 8, 13, 12, frame * 13 + 104, 0);
    }
        
    public final void loadImages() {
		try {
                    int i;
                    this.setResourceLoader(135, this.iconLoader);
                    if (this.chapter == 1 || this.chapter == 3) {
                        this.barImages = new Image[29];
                        i = 0;
                        while (i < 5) {
                            this.barImages[i] = this.loadImage(98 + i);
                            i++;
                        }
                    } else {
                        this.barImages = new Image[3];
                        this.barImages[2] = this.loadImage(100);
                    }
                    int offset;
                    if (this.playerIndex == 0) {
                        this.iconImages = new Image[14];
                        this.armImages = new Image[1];
                        offset = 77;
                        i = 0;
                        while (i < 10) {
                            this.iconImages[i] = this.loadImage(offset + i);
                            i++;
                        }
                        this.iconImages[10] = this.loadImage(88);
                        this.iconImages[11] = this.loadImage(136);
                        this.armImages[0] = this.loadImage(89);
                        offset = 103;
                        i = 5;
                        while (i < this.barImages.length) {
                            this.barImages[i] = this.loadImage(offset + i - 5);
                            i++;
                        }
                    }else {
                        this.iconImages = new Image[14];
                        i = 0;
                        while (i < 5) {
                            this.iconImages[i] = this.loadImage(93 + i);
                            i++;
                        }
                        this.iconImages[5] = Image.createImage("/r/s12.png");
                        this.iconImages[6] = Image.createImage("/r/gun.png");
                        this.iconImages[7] = this.loadImage(19);
                        this.iconImages[8] = this.loadImage(20);
                        this.iconImages[9] = this.loadImage(21);
                    }
                    this.iconImages[12] = this.loadImage(145);
                    this.iconImages[13] = this.loadImage(146);
                } catch (IOException iOException) {
                }
	}

	public final void showNotify() {

		this.autoTick = true;
		if (this.musicPlayer != null) {
			this.autoTimer = 10;
		}
	}

	public final void hideNotify() {

                if (cursorPos == 1) {
                    cursorPos++;
                    return;
                }
		this.autoTick = false;
		if (this.screenId == 0) {
			this.keyPressed(-21);
		}
		if (this.autoTimer < 0) {
			this.musicPlayer.pause();
		}
                return;
	}

	// RC4 key schedule
	private void initRc4Key(byte[] key) {
		int i;
		for (i = 0; i < 256; ++i) {
			this.keyBuffer[i] = (byte) i;
		}
		int targetIndex = 0;
		for (i = 0; i < 256; ++i) {
			targetIndex = targetIndex + this.keyBuffer[i] + key[i % key.length] & 0xFF;
			final byte temp = this.keyBuffer[i];
			this.keyBuffer[i] = this.keyBuffer[targetIndex];
			this.keyBuffer[targetIndex] = temp;
		}
		this.keyHead = 0;
		this.keyTail = 0;
                return;
	}

	private static final int computeHash(final String s) {
		final byte[] bytes = s.getBytes();
		int hash = 147;
		try {
			int index = bytes.length;
			while (index > 0) {
				index--;
				hash = hash * 147 ^ bytes[index];
			}
			return hash;
		}
		catch (Exception exception) {
			return hash;
		}
	}

	public static long getTime() {

                if (cursorPos < 1) {
                    return 0;
                }
		return System.currentTimeMillis();
	}

	public static   InputStream getResource(final Class class1, final String s) {

		if (cursorPos < 1) {
            return null;
        }
		if (class1 != null) {
			return class1.getResourceAsStream(s);
		}
		String path = s;
		if (!s.startsWith("/")) {
			path = new StringBuffer().append("/").append(s).toString();
		}
		return "".getClass().getResourceAsStream(path);
	}

	private   String decodeString(final String s) {
		final char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		char mask = '\0';
		for (int i = 0; i < chars.length; ++i) {
			chars[i] = (char)(chars[i] - '\u0001' ^ mask++);
		}
		return new String(chars);
	}

	private   void rc4Crypt(final byte[] input, int inOffset, final byte[] output, int outOffset, final int length) {
		int keyHeadLocal = this.keyHead;
		int keyTailLocal = this.keyTail;
		for (int i = 0; i < length; ++i) {
			keyHeadLocal = (keyHeadLocal + 1 & 0xFF);
			keyTailLocal = (keyTailLocal + this.keyBuffer[keyHeadLocal] & 0xFF);
			final byte temp = this.keyBuffer[keyHeadLocal];
			this.keyBuffer[keyHeadLocal] = this.keyBuffer[keyTailLocal];
			this.keyBuffer[keyTailLocal] = temp;
			output[outOffset + i] = (byte)(input[inOffset + i] ^ this.keyBuffer[this.keyBuffer[keyHeadLocal] + this.keyBuffer[keyTailLocal] & 0xFF]);
		}
		this.keyHead = keyHeadLocal;
		this.keyTail = keyTailLocal;
                return;
	}

	private   void sha1Init() {
		this.digestA = 1732584193;
        this.digestB = -271733879;
        this.digestC = -1732584194;
        this.digestD = 271733878;
		this.seedBase = 0;
		this.bitCount = 0L;
		this.bufferLength = 0;
		this.seedBase = -1009589776;
		this.buffer = new byte[64];
		this.keyInts = new int[80];
                return;
	}

	private  static void writeInt(final byte[] target, final int targetOffset, final int intValue) {
		target[targetOffset] = (byte)(intValue >>> 24);
		target[targetOffset + 1] = (byte)(intValue >>> 16);
		target[targetOffset + 2] = (byte)(intValue >>> 8);
		target[targetOffset + 3] = (byte)intValue;
                return;
	}

	// SHA-1 compression of one 64-byte block
	private   void sha1Block(final byte[] input, int inOffset) {
		final int[] w = this.keyInts;
		int t = 0;
		while (t < 16) {{
			w[t] = (input[inOffset] << 24 | (input[inOffset + 1] & 0xFF) << 16 | (input[inOffset + 2] & 0xFF) << 8 | (input[inOffset + 3] & 0xFF));
			++t;
			inOffset += 4;
		}}
		t = 16;
		while (t < 80) {{
			final int temp = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = (temp << 1 | temp >>> 31);
			++t;
		}}
		int a = this.digestA;
		int b = this.digestB;
		int c = this.digestC;
		int d = this.digestD;
		int e = this.seedBase;
		t = 0;
		while (t < 20) {{
			final int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = temp;
			++t;
		}}
		while (t < 40) {{
			final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = temp;
			++t;
		}}
		while (t < 60) {{
			final int temp = (a << 5 | a >>> 27) + (b & c | (b & d | c & d)) + e + w[t] - 1894007588;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = temp;
			++t;
		}}
		while (t < 80) {{
			final int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
			e = d;
			d = c;
			c = (b << 30 | b >>> 2);
			b = a;
			a = temp;
			++t;
		}}
		this.digestA += a;
		this.digestB += b;
		this.digestC += c;
		this.digestD += d;
		this.seedBase += e;
		this.bitCount += 512L;
                return;
	}

	private   void sha1Finish(final byte[] output, int outOffset) {
		if (this.buffer != null) {
			int pos = this.bufferLength;
			final long totalBitsLen = this.bitCount + (pos << 3);
			this.buffer[pos++] = -128;
			if (pos > 56) {{
				while (pos < 64) {{
					this.buffer[pos++] = 0;
				}}
				this.sha1Block(this.buffer, 0);
				pos = 0;
			}}
			while (pos < 56) {{
				this.buffer[pos++] = 0;
			}}
			writeInt(this.buffer, 56, (int)(totalBitsLen >> 32));
			writeInt(this.buffer, 60, (int)totalBitsLen);
			this.sha1Block(this.buffer, 0);
			this.buffer = null;
			this.keyInts = null;
		}
		writeInt(output, outOffset, this.digestA);
		writeInt(output, outOffset + 4, this.digestB);
		writeInt(output, outOffset + 8, this.digestC);
		writeInt(output, outOffset + 12, this.digestD);
		writeInt(output, outOffset + 16, this.seedBase);
                return;
	}

	private   byte[] sha1Digest() {
		final byte[] out = new byte[20];
		this.sha1Finish(out, 0);
		return out;
	}

	private   void sha1Update(final byte[] input, int inOffset, int len) {
		if (this.bufferLength > 0) {
			final int need = 64 - this.bufferLength;
			if (len >= need) {
				System.arraycopy(input, inOffset, this.buffer, this.bufferLength, need);
				this.sha1Block(this.buffer, 0);
				this.bufferLength = 0;
				inOffset += need;
				len -= need;
			}
		}
		while (len >= 64) {{
			this.sha1Block(input, inOffset);
			inOffset += 64;
			len -= 64;
		}}
		System.arraycopy(input, inOffset, this.buffer, this.bufferLength, len);
		this.bufferLength += len;
                return;
	}

	public static Displayable getCurrentDisplayable() {

		return (Display.getDisplay(host).getCurrent()==null) ? null : (
                        (cursorPos < 1) ? null : Display.getDisplay(host).getCurrent()
                );
	}

	private void incrementStarted() {

                cursorPos++;
                return;
	}

	private static int readInt(final byte[] b, final int offset) {
		return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | (b[offset + 3] & 0xFF);
	}

	// Decrypts with RC4 keyed by SHA-1 of the header and key, then checks the trailing SHA-1
	private   byte[] decryptData(final byte[] keyBase, final byte[] encrypted) {
		final int encryptedLen = encrypted.length;
		if (encryptedLen < 36 || encrypted[0] != this.backAlpha) {
			throw new IllegalArgumentException();
		}
		this.sha1Init();
		this.sha1Update(encrypted, 1, 7);
		this.sha1Update(keyBase, 0, keyBase.length);
		this.initRc4Key(this.sha1Digest());
		final byte[] decryptedBody = new byte[encryptedLen - 8];
		this.rc4Crypt(encrypted, 8, decryptedBody, 0, encryptedLen - 8);
		this.sha1Init();
		this.sha1Update(encrypted, 0, 8);
		this.sha1Update(decryptedBody, 0, encryptedLen - 28);
		final byte[] digest = this.sha1Digest();
		for (int i = 0; i < 20; ++i) {{
			if (digest[i] != decryptedBody[encryptedLen - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}}
		final int packedLen = readInt(decryptedBody, 0);
		final int check = readInt(decryptedBody, 4);
		final byte[] plainData = new byte[packedLen];
		if (check != -1) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(decryptedBody, 8, plainData, 0, encryptedLen - 36);
		return plainData;
	}

	private   byte[] loadData() {
                try {
                    final byte[] key = new byte[16];
                    System.arraycopy(decodeString("376gfa?7").getBytes(), 0, key, 0, 8);
                    System.arraycopy(decodeString("::23cb12").getBytes(), 0, key, 8, 8);
                    return decryptData(key, GameCanvas.data);
                } catch (Exception exception) {
                    return null;
                }
	}

   private   void loadResources() {
		try {
			GameCanvas.data = this.loadData();
			int offset = 0;
			for (int index = 0; index < GameCanvas.stringTable.length; ++index) {{
				GameCanvas.stringTable[index] = new StringBuffer().append("").append((GameCanvas.data[offset] & 0xFF) << 24 | (GameCanvas.data[offset + 1] & 0xFF) << 16 | (GameCanvas.data[offset + 2] & 0xFF) << 8 | (GameCanvas.data[offset + 3] & 0xFF)).toString();
				offset += 4;
			}}
			this.splashImage = Image.createImage(GameCanvas.data, 80, GameCanvas.data.length - 80);
			GameCanvas.data = null;
			if (this.splashImage == null) {
				GameCanvas.host.notifyDestroyed();
			}
		}
		catch (Exception exception) {
			GameCanvas.data = null;
			GameCanvas.host.notifyDestroyed();
		}
                return;
	}

    private static final void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y) {
		graphics.setColor(0);
		graphics.drawString(text, x, y - 1, 20);
		graphics.drawString(text, x - 1, y, 20);
		graphics.drawString(text, x + 1, y, 20);
		graphics.drawString(text, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(text, x, y, 20);
	}

    public void startGame() throws Exception{
		((GerSang) host).restartGame();
		((GerSang) host).resumeApp();
    }

    private void init() {
        
    }
    
    public GameCanvas(final MIDlet midlet, final int n) {
		this.backAlpha = 2;
		this.frameDelay = 64;
		this.deadline = 2048L;
		GameCanvas.baseTime = 0L;
		GameCanvas.host = midlet;
		this.loadResources();
		this.setFullScreenMode(true);
		Display.getDisplay(GameCanvas.host).setCurrent(this);
	}

	public void start2() {
		new Thread(this).start();
                return;
	}

	public static boolean checkKeyA() {
		return GameCanvas.checkValue1 != computeHash(GameCanvas.stringTable[1]) - baseTime;
	}

    
   public static boolean checkKeyB() {
       return GameCanvas.checkValue16 != computeHash(GameCanvas.stringTable[16]) - baseTime;
   }

    /*
     * Canvas that keeps a shared string table and base time, used to test one table entry against a
     * stored key.
     */

    // True when the hash of table entry 11, offset by the base time, differs from the expected key.
    public static boolean checkKey() {
        // stringTable must already hold at least twelve entries, or this throws.
        return expectedKey != computeHash(stringTable[11]) - baseTime;
    }
}
