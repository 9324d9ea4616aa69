/**
 * GameTables 接口
 * 包含游戏中使用的各种数据表
 */
public interface GameTables {
    /**
     * Nine rows of exactly five byte pairs; new byte[2] fills unused slots with {0, 0}, so rows 2
     * and 8 hold one non-zero pair and rows 0 and 1 hold two.
     */
    byte[][][] frameTable = {
        { {2, 1}, {2, 3}, new byte[2], new byte[2], new byte[2] },
        { {2, 3}, {4, 2}, new byte[2], new byte[2], new byte[2] },
        { {1, 2}, new byte[2], new byte[2], new byte[2], new byte[2] },
        { {2, 3}, {15, 2}, {15, 3}, {15, 4}, {12, 3} },
        { {11, 2}, {31, 1}, {33, 1}, {33, 3}, {29, 4} },
        { {33, 3}, {11, 2}, {29, 4}, new byte[2], new byte[2] },
        { {33, 3}, {15, 2}, {17, 2}, {25, 1}, {29, 4} },
        { {25, 1}, {29, 4}, {33, 3}, {39, 1}, {18, 3} },
        { {39, 1}, new byte[2], new byte[2], new byte[2], new byte[2] }
    };

    /**
     * Interface fields are implicitly public static final and are set in declaration order when
     * the interface is initialized; final fixes only the reference, so array elements stay
     * writable.
     */
    byte[][] tileCodes = initTileCodes();
    int[] flags = initFlags();
    int[][] moveTable = initMoveTable();
    /**
     * walkHandX has four values, and attackHandX and attackHandY are both two rows of four, so the
     * same [row][column] index fits both attack tables.
     */
    int[] walkHandX = new int[]{-6, 5, -3, 3};
    int[][] attackHandX = new int[][]{
        {4, -4, -20, 14},
        {4, -4, -16, 10}
    };
    int[][] attackHandY = initAttackHandY();
    /**
     * 32 pairs; the pair {24, 55} appears at both index 11 and index 14.
     */
    int[][] pointPairs = new int[][]{
        {29, 42}, {32, 45}, {32, 49}, {27, 50}, {41, 53}, {26, 45}, {20, 35},
        {20, 27}, {38, 9}, {52, 5}, {27, 55}, {24, 55}, {32, 55}, {30, 58},
        {24, 55}, {23, 64}, {18, 69}, {30, 74}, {17, 75}, {33, 68}, {26, 71},
        {40, 58}, {50, 46}, {46, 41}, {44, 63}, {52, 56}, {52, 73}, {57, 54},
        {50, 62}, {59, 65}, {6, 82}, {70, 73}
    };
    int[] indexMap = initIndexMap();
    int[][] levelParams = initLevelParams();

    // 初始化 tileCodes
    static byte[][] initTileCodes() {
        // 37 rows, each exactly five bytes long, so index 0 to 4 is valid on every row; rows 31 to
        // 36 are all zero.
        byte[][] tileCodes = new byte[37][];
        tileCodes[0] = new byte[]{0, 0, 0, 0, 0};
        tileCodes[1] = new byte[]{2, 10, 0, 0, 0};
        tileCodes[2] = new byte[]{11, 11, 0, 0, 0};
        tileCodes[3] = new byte[]{4, 0, 0, 0, 0};
        tileCodes[4] = new byte[]{7, 0, 0, 0, 0};

        // Rows 5 to 7 are identical, and row 8 differs from them only in its middle three values.
        tileCodes[5] = new byte[]{6, 1, 1, 1, 8};
        tileCodes[6] = new byte[]{6, 1, 1, 1, 8};
        tileCodes[7] = new byte[]{6, 1, 1, 1, 8};
        tileCodes[8] = new byte[]{6, 6, 6, 6, 8};

        tileCodes[9] = new byte[]{6, 12, 12, 12, 0};
        tileCodes[10] = new byte[]{1, 6, 12, 12, 0};
        tileCodes[11] = new byte[]{1, 6, 12, 12, 0};
        tileCodes[12] = new byte[]{13, 13, 13, 13, 0};
        tileCodes[13] = new byte[]{1, 6, 12, 12, 0};
        tileCodes[14] = new byte[]{7, 7, 7, 7, 0};

        // In this group, rows 15 to 18 have five non-zero bytes, while rows 19 to 21 have only
        // three, followed by two zeros.
        tileCodes[15] = new byte[]{15, 9, 5, 14, 14};
        tileCodes[16] = new byte[]{6, 9, 5, 14, 14};
        tileCodes[17] = new byte[]{6, 9, 15, 14, 14};
        tileCodes[18] = new byte[]{6, 9, 5, 14, 14};
        tileCodes[19] = new byte[]{14, 6, 14, 0, 0};
        tileCodes[20] = new byte[]{14, 6, 14, 0, 0};
        tileCodes[21] = new byte[]{14, 7, 14, 0, 0};
        tileCodes[22] = new byte[]{14, 13, 13, 14, 14};

        // Rows 23 to 27 share the prefix 14, 14, 14, 18; only rows 23 and 24 have a non-zero fifth
        // byte, 3.
        tileCodes[23] = new byte[]{14, 14, 14, 18, 3};
        tileCodes[24] = new byte[]{14, 14, 14, 18, 3};
        tileCodes[25] = new byte[]{14, 14, 14, 18, 0};
        tileCodes[26] = new byte[]{14, 14, 14, 18, 0};
        tileCodes[27] = new byte[]{14, 14, 14, 18, 0};
        tileCodes[28] = new byte[]{18, 0, 0, 0, 0};
        tileCodes[29] = new byte[]{18, 0, 0, 0, 0};
        tileCodes[30] = new byte[]{18, 0, 0, 0, 0};

        tileCodes[31] = new byte[5];
        tileCodes[32] = new byte[5];
        tileCodes[33] = new byte[5];
        tileCodes[34] = new byte[5];
        tileCodes[35] = new byte[5];
        tileCodes[36] = new byte[5];

        return tileCodes;
    }

    // 初始化 flags
    static int[] initFlags() {
        // Yields {0, 1, 0, 2}; slots 0 and 2 keep Java's default zero.
        int[] flags = new int[4];
        flags[1] = 1;
        flags[3] = 2;
        return flags;
    }

    // 初始化 moveTable
    static int[][] initMoveTable() {
        int[][] moveTable = new int[10][];
        // Ten rows of six; every row starts with a pair n+1, n (3,2 or 5,4 or 7,6), ends its
        // non-zero run with 1 and pads with zeros, e.g. row 9 is 7, 6, 2, 4, 1, 0.
        moveTable[0] = new int[]{3, 2, 1, 0, 0, 0};
        moveTable[1] = new int[]{5, 4, 1, 0, 0, 0};
        moveTable[2] = new int[]{7, 6, 1, 0, 0, 0};
        moveTable[3] = new int[]{5, 4, 2, 1, 0, 0};
        moveTable[4] = new int[]{7, 6, 2, 1, 0, 0};
        moveTable[5] = new int[]{3, 2, 4, 1, 0, 0};
        moveTable[6] = new int[]{7, 6, 4, 1, 0, 0};
        moveTable[7] = new int[]{3, 2, 6, 1, 0, 0};
        moveTable[8] = new int[]{5, 4, 6, 1, 0, 0};
        moveTable[9] = new int[]{7, 6, 2, 4, 1, 0};
        return moveTable;
    }

    // 初始化 attackHandY
    static int[][] initAttackHandY() {
        int[][] handY = new int[2][];
        // Rows 0 and 1 share their last two values, -9 and -9, and differ only in the first two.
        handY[0] = new int[]{-14, 0, -9, -9};
        handY[1] = new int[]{-11, -4, -9, -9};
        return handY;
    }

    // 初始化 indexMap
    static int[] initIndexMap() {
        // 41 entries mapping onto values 0 to 31, not one to one: 9 and 10 both give 9, 18, 19,
        // 20, 30 and 40 all give 17, and 21 and 22 give 18.
        int[] indexMap = new int[41];
        indexMap[0] = 0;
        indexMap[1] = 1;
        indexMap[2] = 2;
        indexMap[3] = 3;
        indexMap[4] = 4;
        indexMap[5] = 5;
        indexMap[6] = 6;
        indexMap[7] = 7;
        indexMap[8] = 8;
        indexMap[9] = 9;
        indexMap[10] = 9;
        indexMap[11] = 10;
        indexMap[12] = 11;
        indexMap[13] = 12;
        indexMap[14] = 13;
        indexMap[15] = 14;
        indexMap[16] = 15;
        indexMap[17] = 16;
        indexMap[18] = 17;
        indexMap[19] = 17;
        indexMap[20] = 17;
        indexMap[21] = 18;
        indexMap[22] = 18;
        indexMap[23] = 19;
        indexMap[24] = 20;
        indexMap[25] = 21;
        indexMap[26] = 22;
        indexMap[27] = 23;
        indexMap[28] = 24;
        indexMap[29] = 25;
        indexMap[30] = 17;
        indexMap[31] = 26;
        indexMap[32] = 27;
        indexMap[33] = 28;
        indexMap[34] = 29;
        indexMap[35] = 30;
        indexMap[36] = 31;
        indexMap[37] = 30;
        indexMap[38] = 31;
        // Later entries reuse earlier targets: indexMap[39] equals indexMap[27] at 23, and 37 and
        // 38 repeat the 30 and 31 of 35 and 36.
        indexMap[39] = 23;
        indexMap[40] = 17;
        return indexMap;
    }

    // 初始化 levelParams
    static int[][] initLevelParams() {
        int[][] levelParams = new int[18][];
        levelParams[0] = new int[]{5, 1};
        levelParams[1] = new int[]{9, 0};
        levelParams[2] = new int[]{2, 2};
        levelParams[3] = new int[]{2, 10};
        levelParams[4] = new int[]{2, 17};
        levelParams[5] = new int[]{6, 7};
        levelParams[6] = new int[]{5, 12};
        levelParams[7] = new int[]{5, 19};
        levelParams[8] = new int[]{6, 0};
        levelParams[9] = new int[]{2, 4};
        levelParams[10] = new int[]{3, 7};
        levelParams[11] = new int[]{9, 7};
        levelParams[12] = new int[]{0, 12};
        levelParams[13] = new int[]{7, 11};
        levelParams[14] = new int[]{10, 15};
        levelParams[15] = new int[]{3, 12};
        levelParams[16] = new int[]{5, 14};
        levelParams[17] = new int[]{6, 17};
        int[][] groupParams = new int[4][];
        groupParams[0] = new int[]{8, 12, 24, 36, 42, 48, 56, 68};
        groupParams[1] = new int[]{4, 6, 8, 12, 24, 32, 48, 96};
        groupParams[2] = new int[]{8, 17, 32, 52, 66, 72, 86, 99};
        groupParams[3] = new int[]{6, 9, 12, 21, 28, 36, 48, 59};
        return groupParams;
    }
}
