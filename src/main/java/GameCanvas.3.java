/*
 * Runs a MIDP full-screen game canvas that keeps almost all game state in public fields and drives
 * it from a background thread. The constructor fixes the screen size, reads three option bytes
 * from the "GerSangOpt" record and creates the music player and resource reader. run() either
 * paces a fixed-rate frame loop against a deadline and then calls startGame, or loops forever: it
 * sleeps according to speed, paints, and on pause closes the connection and blocks. initShop fills
 * dialogLines, gridCells and counters, which drawShopMenu only reads, so initShop must run before
 * the shop is drawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
    /**
     * When true, handleKey drops input and run closes the connection, resets the menu and blocks
     * instead of ticking.
     */
    public boolean paused;
    public byte[] buffer2;
    public SaveStore menu;
    public GerSang game;
    public Image backImage;
    public static int screenHeight;
    public static int screenWidth;
    public short mode2;
    public short scrollY;
    public byte stage;
    public int cameraX2;
    public int cameraY;
    public FrameData gameData;
    public byte enemyCount;
    public byte enemyCount2;
    public String[] menuLabels;
    public String[] helpLabels;
    public String message2;
    public Image[] buttonImages2;
    public Random random;
    public int frameCount;
    public int actionTimer2;
    public int[][] gridCells;
    public int[] counters;
    public int attackPower;
    public int bonusTime;
    public int[] npcHp;
    public GameState[] monsters;
    public int damage;
    public int actionIndex;
    public int attackFlag;
    public int menuIndex;
    public int menuCursor;
    public int[] bagSlots;
    public int[] frameIndices;
    public String[] messages;
    public int[] bonusTable;
    public String itemName;
    public int nextScreen;
    public int countdown2;
    public int[] costs;
    public int bonusTimer;
    public boolean autoMove;
    public boolean busy;
    public boolean confirmOpen;
    public byte difficulty2;
    public byte speed;
    public byte difficultyLevel;
    public int comboCount3;
    public int screenId;
    public int[] cursorPos2;
    public boolean ended;
    public int pageIndex;
    public int bestTime;
    public int bestLevel;
    public int bestCount;
    public String[] dialogLines;
    public boolean drawEnabled;
    public int[][] bossSlots;
    public int[] digits;
    public Connection connection;
    public int chunkIndex;
    public int chunkOffset;
    public int cellWidth;
    public int cellHeight;
    public int classId;
    public int chapter;
    public int dialogFlag;
    public byte direction;
    public short levelId;
    public byte eventId;
    public byte anchor;
    public byte actionCount;
    public byte menuIndex3;
    public byte optionCount;
    public byte dialogIndex;
    public byte blendMode;
    public byte cursorFrame;
    public MusicPlayer mainMenu;
    public Actor[] actors3;
    public String[] mainMenuItems;
    public String[] helpMenuItems;
    public int cursorIndex2;
    public boolean active;
    public int loadProgress;
    public boolean confirmExit;
    public int hoverItem;
    public boolean menuActive;
    public int buttonX;
    public int buttonY;
    public int[][] buttonTable;
    public boolean buttonDown;
    public Image titleImage;
    public int cursorIndex3;
    public Image[] hudImages3;
    public int hudCount;
    public int fontHeight;
    public boolean eventFlag;
    public Image[] exitImages;
    public boolean dirty;
    public ResourceReader audio;
    public int cursorX2;
    public int cursorY2;
    public int cursorStep;
    public boolean autoTick;
    /**
     * A value of -1 means no countdown; otherwise run decrements it each tick and resumes the
     * music player when it reaches zero.
     */
    public int autoTimer;
    /**
     * Milliseconds allotted to one frame in the paced loop at the top of run.
     */
    private int frameDelay;
    private long deadline;
    /**
     * Static, so the paced loop's progress toward deadline is shared by every instance; each frame
     * advances it by exactly frameDelay, not by measured time.
     */
    private static long baseTime;
    private byte launchState = 2;
    private int tickCounter;
    private int tickLimit;
    /**
     * Static switch for run: below 1 selects the paced start-up loop, otherwise the endless game
     * loop.
     */
    private static int cursorPos;

    /**
     * Forwards the key to the music player, not to game logic. It sets autoTimer to -1 so that a
     * pending countdown in run cannot resume the player afterwards.
     */
    public final void handleKey(int key, boolean pressed) {
        if (paused) return;
        mainMenu.play(key);
        autoTimer = -1;
    }

    /**
     * Stops the music player and cancels the auto countdown and the hover highlight. menuActive is
     * cleared only when the player reports it was looping.
     */
    public final void resetMenu() {
        if (mainMenu.looping) {
            menuActive = false;
        }
        autoTimer = -1;
        hoverItem = -1;
        mainMenu.stop();
    }

    /**
     * Initialises every field to a fixed default before touching the record store. The three
     * option values from the stored record then overwrite the defaults for difficulty2, speed and
     * difficultyLevel.
     */
    public GameCanvas(GerSang game) {
        paused = false;
        backImage = null;
        scrollY = 0;
        stage = 0;
        cameraX2 = 0;
        cameraY = 0;
        enemyCount = 0;
        enemyCount2 = 0;
        frameCount = 0;
        attackPower = 0;
        npcHp = new int[3];
        bagSlots = new int[76];
        frameIndices = new int[27];
        messages = new String[2];
        bonusTable = new int[5];
        itemName = "";
        nextScreen = 99;
        costs = new int[3];
        bonusTimer = 0;
        autoMove = false;
        busy = false;
        confirmOpen = false;
        difficulty2 = 0;
        speed = 3;
        difficultyLevel = 0;
        comboCount3 = 0;
        screenId = 33;
        cursorPos2 = new int[3];
        ended = false;
        pageIndex = 0;
        bestTime = 0;
        bestLevel = -1;
        bestCount = 0;
        drawEnabled = true;
        bossSlots = new int[3][2];
        digits = new int[10];
        connection = null;
        chunkIndex = -1;
        chunkOffset = 8;
        cellWidth = 10;
        cellHeight = 10;
        classId = 0;
        chapter = 1;
        dialogFlag = 0;
        direction = 0;
        levelId = 3;
        eventId = 0;
        anchor = 0;
        actionCount = 0;
        menuIndex3 = 0;
        optionCount = 0;
        dialogIndex = 0;
        blendMode = 0;
        cursorFrame = 0;
        mainMenuItems = new String[] { "游戏开始", "游戏帮助", "游戏设置", "关于", "游戏结束" };
        helpMenuItems = new String[] { "故事剧情", "游戏帮助", "按键说明" };
        cursorIndex2 = 0;
        active = false;
        loadProgress = 0;
        confirmExit = false;
        hoverItem = -1;
        menuActive = false;
        buttonX = 0;
        buttonY = 0;
        buttonTable = new int[3][3];
        titleImage = null;
        cursorIndex3 = -1;
        hudImages3 = new Image[3];
        hudCount = 0;
        eventFlag = false;
        exitImages = new Image[3];
        dirty = false;
        audio = new ResourceReader();
        cursorX2 = 140;
        cursorY2 = 170;
        cursorStep = 10;
        autoTick = true;
        autoTimer = -1;
        setFullScreenMode(true);
        this.game = game;
        mainMenu = new MusicPlayer(this);
        // The screen size is hard-coded at 176x204 rather than read from the canvas, and every
        // layout in this class centres on these two static values.
        screenWidth = 176;
        screenHeight = 204;
        random = new Random();
        menuLabels = new String[5];
        helpLabels = new String[5];
        menu = new SaveStore();
        // The returned record must hold at least three bytes, or the next lines throw and
        // construction fails.
        byte[] config = menu.readRecord("GerSangOpt", true);
        difficulty2 = config[0];
        speed = config[1];
        difficultyLevel = config[2];
        menu = null;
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
                records[0] = audio.readRecord("/r/strDef.dat", base + start);
                records[1] = audio.readRecord("/r/strDef.dat", base + count);
            } else {
                names = new String[count];
                records = audio.readPageRange("/r/strDef.dat", base, base + count, count);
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
     * Builds the dock travel menu for the current port. gridCells has one row per port: column 0
     * is the open flag, column 1 the price shown with "金币", and columns 2 to 5 are copied from
     * itemTypes. counters maps the four menu rows to the other ports.
     */
    public final void initShop() {
        resetMenu();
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

        gridCells = new int[5][6];
        counters = new int[4];

        // levelId selects the current port and sets prices for the other four; the current port's
        // own price stays 0. A levelId matching no case leaves idx at 0 and every price at 0.
        switch (levelId) {
            case 5:
                idx = 0;
                gridCells[1][1] = 0x32;
                gridCells[2][1] = 0xc8;
                gridCells[3][1] = 0x96;
                gridCells[4][1] = 100;
                break;
            case 31:
                idx = 1;
                gridCells[0][1] = 0x32;
                gridCells[2][1] = 0x32;
                gridCells[3][1] = 0x96;
                gridCells[4][1] = 0x5a;
                break;
            case 32:
                idx = 2;
                gridCells[0][1] = 100;
                gridCells[1][1] = 0x32;
                gridCells[3][1] = 0x96;
                gridCells[4][1] = 0x96;
                break;
            case 35:
                idx = 3;
                gridCells[0][1] = 100;
                gridCells[1][1] = 0x5a;
                gridCells[2][1] = 0x96;
                gridCells[4][1] = 0x96;
                break;
            case 36:
                idx = 4;
                gridCells[0][1] = 0x96;
                gridCells[1][1] = 0x96;
                gridCells[2][1] = 0x96;
                gridCells[3][1] = 0x96;
                break;
        }

        dialogLines[0] = new StringBuffer(String.valueOf(shopNames[idx])).append(" 码头").toString();

        for (int dst = 0; dst < 5; dst++) {
            for (int slot = 0; slot < 4; slot++) {
                gridCells[dst][2 + slot] = itemTypes[dst][slot];
            }
        }

        // The first two ports are always open; the others open once eventId reaches 16 (port 4),
        // 19 (port 2) and 20 (port 3).
        gridCells[0][0] = 1;
        gridCells[1][0] = 1;

        if (eventId >= 0x10) gridCells[4][0] = 1;
        if (eventId >= 0x13) gridCells[2][0] = 1;
        if (eventId >= 20) gridCells[3][0] = 1;

        // Lists the four ports other than the current one in ascending order, so idx 2 gives
        // counters {0, 1, 3, 4}. Their names go into dialogLines[1..4], after the title in slot 0.
        for (int i = 0; i < 5; i++) {
            if (idx != i) {
                counters[currentShop] = i;
                currentShop++;
                dialogLines[currentShop] = shopNames[i];
            }
        }

        dialogLines[5] = "确定键:移动";
    }

    /**
     * Draws the dock menu from state prepared by initShop. buttonImages2[0..2] form the top, seven
     * repeated side pieces and the bottom of two side columns. The side pieces step 17 px, so the
     * bottom sits 7*17 = 119 px down, matching the 119 px panel height.
     */
    public final void drawShopMenu() {
        int offset = 0;
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;

        drawImage(buttonImages2[offset], centerX - 60, centerY - 65);
        drawImage(buttonImages2[offset], centerX + 54, centerY - 65);
        
        for (int k = 0; k < 7; k++) {
            drawImage(buttonImages2[offset + 1], centerX - 60, centerY - 59 + (17 * k));
            drawImage(buttonImages2[offset + 1], centerX + 54, centerY - 59 + (17 * k));
        }

        drawImage(buttonImages2[offset + 2], centerX - 60, (centerY - 59) + 119);
        drawImage(buttonImages2[offset + 2], centerX + 54, (centerY - 59) + 119);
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
            // The price is looked up through counters, so row i shows the fare of port
            // counters[i], not of port i.
            String priceStr = new StringBuffer().append(gridCells[counters[i]][1]).append("金币").toString();
            if (i == menuCursor) {
                fillRectColor(centerX - 50, (18 * i) + centerY - 35, 100, 18, 0x882406);
                int itemColor = (gridCells[counters[i]][0] == 1) ? 0xffffff : 0x7e7e7c;
                drawString(dialogLines[i + 1], centerX - 40, (18 * i) + centerY - 33, 20, itemColor);
                drawText(priceStr, centerX + 5, (18 * i) + centerY - 33, 20);
            } else {
                int itemColor = (gridCells[counters[i]][0] == 1) ? 0xfddb55 : 0x7e7e7c;
                drawString(dialogLines[i + 1], centerX - 40, (18 * i) + centerY - 33, 20, itemColor);
                drawText(priceStr, centerX + 5, (18 * i) + centerY - 33, 20);
            }
        }

        drawString(dialogLines[5], (screenWidth >> 1), centerY + 42, 17, 0xffffff);
    }

    /**
     * Places a nine-cell pattern around actor idx's tile into the first monsters slot whose phase
     * is 0. If all three slots are busy, nothing happens.
     */
    public final void loadMenu(int idx) {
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

        int baseX = actors3[idx].tileX;
        int baseY = actors3[idx].tileY;

        // Take the first free slot, if any
        while (!found && slot < 3) {
            if (monsters[slot].phase == 0) {
                found = true;
            } else {
                slot++;
            }
        }

        if (found) {
            // The remainder of a signed int can be negative, so abs folds it into 0..2; for
            // example -7 % 3 is -1, giving pattern 1.
            int pattern = Math.abs(random.nextInt() % 3);
            monsters[slot].counter = pattern;

            for (int k = 0; k < 9; k++) {
                monsters[slot].cells[k][0] = baseX + directions[pattern][k][0];
                monsters[slot].cells[k][1] = baseY + directions[pattern][k][1];
            }

            monsters[slot].scrollX = baseX;
            monsters[slot].scrollY = baseY;
            monsters[slot].selectedIndex = 4;
            monsters[slot].pending = 0;
            monsters[slot].pageIndex = 5;
            // Setting phase to 1 marks the slot as taken, so the next call skips it.
            monsters[slot].phase = 1;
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
            // With mode2 at -1, painting in the loop happens only when nextScreen or scrollY
            // requests it.
            mode2 = -1;
            while (true) {
                // While eventFlag is set the loop only repaints and skips the rest of the tick. If
                // autoTick is false it spins without sleeping.
                if (eventFlag) {
                    repaint();
                }
                if (!autoTick || eventFlag) continue;

                if (autoTimer > -1) {
                    autoTimer--;
                    if (autoTimer <= 0) {
                        mainMenu.resume();
                        autoTimer = -1;
                    }
                }

                if (!paused) {
                    // The tick length comes from the stored speed option: the default of 3 gives
                    // 3*31+70 = 163 ms, and 0 gives 70 ms.
                    Thread.sleep(speed * 31 + 70);
                    if (mode2 != -1 || nextScreen != 99 || scrollY == 1) {
                        paintScreen();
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
                    resetMenu();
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
}
