/*
 * Canvas that keeps a shared string table and base time, used to test one table entry against a
 * stored key.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, GameTables {
    public short mode;
    private static String[] stringTable;
    private static long baseTime;
    private int digestC;
    private static long expectedKey = -136150828;

    // True when the hash of table entry 11, offset by the base time, differs from the expected key.
    public static boolean checkKey() {
        // stringTable must already hold at least twelve entries, or this throws.
        return expectedKey != computeHash(stringTable[11]) - baseTime;
    }
}
