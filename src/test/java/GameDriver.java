import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts GerSang in MicroEmulator the way the emulator does (the MIDlet's startApp, its
 * start-up screen and game thread) and drives it with the handset key codes. One start serves a
 * test class: surefire gives every class its own JVM.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, CLEAR = -8;

    private GameDriver() {
    }

    /** Starts the MIDlet and waits for the sound prompt, the first screen that takes keys. */
    static GameCanvas start() {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/default/gersang.xml", "GerSang" });
        waitUntil("the sound prompt", () -> game() != null && game().screenId == -2 && game().stage == 1);
        return game();
    }

    /** From a fresh start to the field of a new game: sound on, title, 游戏开始, 重新开始, the
     *  opening cutscene skipped with #. */
    static GameCanvas newGame() {
        GameCanvas game = start();
        go(33, SELECT);
        go(40, '5');
        go(41, SELECT);
        go(3, SELECT);
        for (int i = 0; i < 10 && game.screenId == 3; i++) {
            press('#');
            pause(500);
        }
        waitUntil("the field", () -> game.screenId == 0 && game.stage == 1);
        return game;
    }

    /** Walks on the field until the player stands on tile (x, y): walking goes on by itself, so each
     *  leg starts with an arrow key and ends with stop() on or past the target. A leg goes along x
     *  first, along y after a blocked one. Gives up when the map changes on the way. */
    static void walkTo(int x, int y) {
        GameCanvas game = game();
        int level = game.levelId;
        boolean yFirst = false;
        for (int i = 0; i < 40 && game.levelId == level && (game.cursorX != x || game.cursorY != y); i++) {
            int dx = x - game.cursorX, dy = y - game.cursorY, fromX = game.cursorX, fromY = game.cursorY;
            boolean alongX = dx != 0 && !(yFirst && dy != 0);
            int key = alongX ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN);
            int facing = key == UP ? 0 : key == DOWN ? 1 : key == LEFT ? 2 : 3;
            if (!game.moving || game.facing != facing) {
                waitUntil("the game to take keys", () -> game.stage == 1);
                display().keyPressed(key);
                display().keyReleased(key);
                pause(30);
            }
            long end = System.currentTimeMillis() + 8000;
            while (game.moving && game.levelId == level && System.currentTimeMillis() < end
                    && (alongX ? (x - game.cursorX) * dx : (y - game.cursorY) * dy) > 0) {
                pause(10);
            }
            if (game.levelId == level) {
                stop();
            }
            yFirst = game.cursorX == fromX && game.cursorY == fromY && !yFirst;
        }
        if (game.levelId == level && (game.cursorX != x || game.cursorY != y)) {
            throw new AssertionError("could not walk to " + x + "," + y + " (at " + game.cursorX + "," + game.cursorY + ")");
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The game's canvas while it is the current screen, else null. */
    static GameCanvas game() {
        if (MIDletBridge.getMIDletAccess() == null || display() == null) {
            return null;
        }
        Displayable current = display().getCurrent();
        return current instanceof GameCanvas ? (GameCanvas) current : null;
    }

    /** Presses and releases a key once the game takes keys again (stage 1). */
    static void press(int key) {
        waitUntil("the game to take keys", () -> game() != null && game().stage == 1);
        DisplayAccess display = display();
        display.keyPressed(key);
        display.keyReleased(key);
        pause(250);
    }

    /** Presses each key, then waits until the screen shows. */
    static void go(int screen, int... keys) {
        for (int key : keys) {
            press(key);
        }
        waitUntil("screen " + screen, () -> game() != null && game().screenId == screen && game().stage == 1);
    }

    static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what
                        + (game() == null ? "" : " (screen " + game().screenId + ")"));
            }
            pause(50);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The first record of an RMS record store, or null when it has none. */
    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** What the emulator's display shows, once two captures in a row agree. */
    static BufferedImage screenshot() throws Exception {
        BufferedImage last = capture();
        for (int i = 0; i < 20; i++) {
            pause(150);
            BufferedImage next = capture();
            if (java.util.Arrays.equals(pixels(last), pixels(next))) {
                return next;
            }
            last = next;
        }
        return last;
    }

    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    private static BufferedImage capture() throws Exception {
        Object deviceDisplay = DeviceFactory.getDevice().getDeviceDisplay();
        Field context = deviceDisplay.getClass().getDeclaredField("context");
        context.setAccessible(true);
        Object component = EmulatorContext.class.getMethod("getDisplayComponent").invoke(context.get(deviceDisplay));
        Object image = component.getClass().getMethod("getDisplayImage").invoke(component);
        java.awt.Image awt = (java.awt.Image) image.getClass().getMethod("getImage").invoke(image);
        BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(awt, 0, 0, null);
        return copy;
    }

    /** Counts the light pixels (text and cursors) inside a rectangle of a screenshot. */
    static int light(BufferedImage image, int x, int y, int w, int h) {
        int n = 0;
        for (int i = Math.max(0, x); i < Math.min(image.getWidth(), x + w); i++) {
            for (int j = Math.max(0, y); j < Math.min(image.getHeight(), y + h); j++) {
                int rgb = image.getRGB(i, j);
                if ((rgb >> 16 & 0xFF) > 0xA0 && (rgb >> 8 & 0xFF) > 0xA0 && (rgb & 0xFF) > 0xA0) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A save record in saveGame's layout (487 ints): heroes 0 and 1 at level 1 as FrameData builds
     *  them, the box flags all set, and the given overrides (index, value pairs). */
    static int[] saveRecord(int eventId, int levelId, int x, int y, int... overrides) {
        int[] v = new int[487];
        v[1] = eventId;
        v[2] = levelId;
        v[4] = x;
        v[5] = y;
        // base, current, manaPoints, index, mode, values[6], charLevel, phase, count, width, delay
        System.arraycopy(new int[] { 29, 29, 16, 0, 0, 10, 6, 7, 4, 10, 3, 1, 0, 0, 4, 0 }, 0, v, 245, 16);
        System.arraycopy(new int[] { 82, 82, 16, 0, 0, 21, 20, 19, 4, 24, 9, 6, 0, 0, 80, 0 }, 0, v, 275, 16);
        java.util.Arrays.fill(v, 307, 482, 1);
        for (int i = 0; i < overrides.length; i += 2) {
            v[overrides[i]] = overrides[i + 1];
        }
        return v;
    }

    /** Writes 487 ints as record 1 of store "GerSang", four big-endian bytes each as saveGame does. */
    static void writeRecord(int[] v) throws Exception {
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(1948);
        bytes.asIntBuffer().put(v);
        RecordStore rs = RecordStore.openRecordStore("GerSang", true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes.array(), 0, 1948);
            } else {
                rs.setRecord(1, bytes.array(), 0, 1948);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /** The 487 ints of the save record in store "GerSang". */
    static int[] savedRecord() throws Exception {
        int[] v = new int[487];
        java.nio.ByteBuffer.wrap(record("GerSang")).asIntBuffer().get(v);
        return v;
    }

    /** Writes a save record and loads it from the system menu (-22, 2 读取), until the field shows its
     *  level and tile. */
    static void load(int[] v) throws Exception {
        writeRecord(v);
        go(12, SOFT_RIGHT);
        press('2');
        GameCanvas game = game();
        waitUntil("the saved game", () -> game.levelId == v[2] && game.cursorX == v[4] && game.cursorY == v[5]
                && game.screenId == 0 && game.pendingMode == -1 && game.stage == 1);
    }

    /** From the sound prompt or the main menu to the field of the saved game: 游戏开始, 继续游戏. */
    static GameCanvas continueGame() {
        waitUntil("the sound prompt or the main menu", () -> game() != null && game().stage == 1
                && (game().screenId == -2 || game().screenId == 40));
        GameCanvas game = game();
        if (game.screenId != 40) {
            go(33, SELECT);
            go(40, '5');
        }
        while (game.titleMenuCursor != 0) {
            press(UP);
        }
        go(41, SELECT);
        while (game.titleMenuCursor != 1) {
            press(DOWN);
        }
        press(SELECT);
        waitUntil("the field", () -> game.screenId == 0 && game.stage == 1);
        return game;
    }

    /** Field walking goes on until the same arrow is pressed again: presses the arrow of the
     *  player's facing if the player walks, and waits until the player stands. */
    static void stop() {
        GameCanvas game = game();
        if (game.moving) {
            int[] arrows = { UP, DOWN, LEFT, RIGHT };
            display().keyPressed(arrows[game.facing]);
            display().keyReleased(arrows[game.facing]);
        }
        waitUntil("the player to stand", () -> !game().moving);
    }

    /** Walks to tile (x, y) and stops there, then takes one step with the arrow key and stops on
     *  the next tile, facing that way (a facility spot is used facing its counter). */
    static void standFacing(int x, int y, int key) {
        GameCanvas game = game();
        for (int i = 0; i < 5 && (game.moving || game.cursorX != x || game.cursorY != y); i++) {
            walkTo(x, y);
            stop();
        }
        int tx = x + (key == LEFT ? -1 : key == RIGHT ? 1 : 0), ty = y + (key == UP ? -1 : key == DOWN ? 1 : 0);
        display().keyPressed(key);
        display().keyReleased(key);
        waitUntil("tile " + tx + "," + ty, () -> game.cursorX == tx && game.cursorY == ty);
        stop();
        if (game.cursorX != tx || game.cursorY != ty) {
            throw new AssertionError("could not stop on " + tx + "," + ty + " (at " + game.cursorX + "," + game.cursorY + ")");
        }
    }

    /** Walks on in the direction of an arrow key until something stops the player, so that the
     *  player stands against what lies ahead (with walking that goes on by itself, move mode 0). */
    static void walkInto(int key) {
        GameCanvas game = game();
        int facing = key == UP ? 0 : key == DOWN ? 1 : key == LEFT ? 2 : 3;
        if (!game.moving || game.facing != facing) {
            press(key);
        }
        pause(1000);
    }
}
