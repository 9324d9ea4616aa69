/*
 * Plays one new game through three of its facilities in a fixed order: the forge and the weapon
 * shop on level 3, then the docks of level 5. All three tests share the game that newGame starts,
 * so each test begins where the previous one left the player and the gold. The forge test starts
 * three attempts and expects checksum to fall by one with each attempt (499, 498, 497). pressWhen
 * and forgeWell time select presses against values that move on screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The facilities of a new game, in order: the forge and a shop on level 3, then the docks of level 5. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacilityTest {
    static GameCanvas game;

    @BeforeClass
    public static void newGame() {
        // Runs once for the class. Tests run in name order and depend on this game's state, so
        // renaming a test changes what the next one starts from.
        game = GameDriver.newGame();
    }

    /** Bag slot holding the item, or -1. */
    static int slotOf(int id) {
        // Scans the 72 bag slots of row 0 (item ids) and returns the first match. Callers read row
        // 1 of that slot for the count and row 2 for the quality.
        for (int i = 0; i < 72; i++) {
            if (game.gameData.bagItems[0][i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Presses and releases with no pause in between, so select lands at the moment pressWhen
     * picked.
     */
    static void key(int code) {
        GameDriver.display().keyPressed(code);
        GameDriver.display().keyReleased(code);
    }

    /** Presses select as soon as a moving value has just changed and the condition holds. */
    static void pressWhen(String what, java.util.function.IntSupplier moving, java.util.function.BooleanSupplier condition) {
        // Each check reads the value, then spins for up to a second until it changes. The
        // condition is therefore judged just after a fresh update rather than on an older frame,
        // and waitUntil repeats this until it holds.
        GameDriver.waitUntil(what, () -> {
            int value = moving.getAsInt();
            long end = System.currentTimeMillis() + 1000;
            while (moving.getAsInt() == value && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            return condition.getAsBoolean();
        });
        key(GameDriver.SELECT);
    }

    /** One forge attempt played well: card, markers on the centre, the bar stopped on its marks. */
    static void forgeWell() {
        // Minus binds tighter than >>, so cy is ((screenHeight - 40) >> 1) + 33; with a height of
        // 200 that is 80 + 33 = 113.
        int cx = GameCanvas.screenWidth >> 1;
        int cy = (GameCanvas.screenHeight - 40 >> 1) + 33;
        GameDriver.waitUntil("the power", () -> game.collisionY > 80);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil("a card", () -> game.phase == 2);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, game.phase);
        // Column 3 of the chosen card gives the number of markers. Even markers are judged by
        // their x (buttonTable[m][0]) against cx and odd ones by their y (buttonTable[m][1])
        // against cy, each within 5 pixels. drawMode == m makes sure the marker being judged is
        // the one in play.
        int markers = game.cardTable[game.chosenCard][3];
        for (int i = 0; i < markers; i++) {
            int m = i;
            pressWhen("marker " + m, () -> game.buttonTable[m][m % 2 == 0 ? 0 : 1], () -> game.drawMode == m
                    && Math.abs(game.buttonTable[m][m % 2 == 0 ? 0 : 1] - (m % 2 == 0 ? cx : cy)) <= 5);
        }
        GameDriver.waitUntil("the bar", () -> game.phase == 4);
        // The first press needs forgeStep 0, barDirection 0 and barPos within 2 of barX. The
        // second press needs forgeStep 1 and barPos exactly at cx - 70.
        pressWhen("the mark", () -> game.barPos, () -> game.forgeStep == 0 && game.barDirection == 0 && Math.abs(game.barPos - game.barX) <= 2);
        pressWhen("the end", () -> game.barPos, () -> game.forgeStep == 1 && game.barPos == cx - 70);
        GameDriver.waitUntil("the result", () -> game.phase == 5);
    }

    @Test
    public void a_forgeAttempts() {
        GameDriver.standFacing(5, 6, GameDriver.LEFT);
        GameDriver.go(14, GameDriver.SELECT);
        assertEquals(4, game.mode);
        GameDriver.go(50, GameDriver.SELECT);
        assertEquals(499, game.checksum);

        // a poor attempt: the first marker is set off the centre
        GameDriver.waitUntil("the power", () -> game.collisionY > 80);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil("a card", () -> game.phase == 2);
        GameDriver.press(GameDriver.SELECT);
        // Presses as soon as the first marker's x is more than 20 pixels from the centre; the loop
        // below then presses until phase leaves 3.
        pressWhen("the marker off centre", () -> game.buttonTable[0][0],
                () -> Math.abs(game.buttonTable[0][0] - (GameCanvas.screenWidth >> 1)) > 20);
        while (game.phase == 3) {
            GameDriver.press(GameDriver.SELECT);
        }
        GameDriver.waitUntil("the result", () -> game.phase == 5);
        assertEquals(0, game.barSuccess);
        GameDriver.go(28, GameDriver.SELECT);
        // Starting a new attempt takes checksum from 499 to 498.
        GameDriver.go(50, '1');
        assertEquals(498, game.checksum);

        // give up? no: the same attempt goes on, then succeeds
        GameDriver.go(29, GameDriver.SOFT_LEFT);
        GameDriver.go(50, '2');
        // Choosing '2' goes on with the same attempt, back at phase 1, without lowering checksum.
        assertEquals(1, game.phase);
        forgeWell();
        assertEquals(1, game.barSuccess);
        int item = game.cardTable[game.chosenCard][1];
        // The count before is 0 when the item is not in the bag yet, so the assertion below holds
        // for a new slot as well as an existing one.
        int before = slotOf(item) < 0 ? 0 : game.gameData.bagItems[1][slotOf(item)];
        GameDriver.go(28, GameDriver.SELECT);
        assertEquals(before + 1, game.gameData.bagItems[1][slotOf(item)]);
        GameDriver.go(0, '2');

        // a third attempt given up
        GameDriver.go(14, GameDriver.SELECT);
        GameDriver.go(50, GameDriver.SELECT);
        assertEquals(497, game.checksum);
        GameDriver.go(29, GameDriver.SOFT_LEFT);
        GameDriver.go(0, '1');
    }

    /** The weapon shop (mode 2, facing up at 11-13,4): a normal sword is bought, a dearer one refused, the sword sold at half. */
    @Test
    public void b_shopBuysAndSells() {
        GameDriver.walkTo(5, 4);
        GameDriver.standFacing(12, 5, GameDriver.UP);
        GameDriver.go(14, GameDriver.SELECT);
        assertEquals(2, game.mode);
        GameDriver.go(48, GameDriver.SELECT);
        assertEquals(23, game.shopStock[0]);
        assertEquals(100, game.money);

        // The first stock item, 23, costs all 100 gold: money goes to 0 and the slot shows count 1
        // and quality 1.
        GameDriver.press(GameDriver.SELECT);
        assertEquals("已买入", game.messages[0]);
        assertEquals(0, game.money);
        int slot = slotOf(23);
        assertEquals(1, game.gameData.bagItems[1][slot]);
        assertEquals(1, game.gameData.bagItems[2][slot]);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        // With 0 gold, item 34 is refused and no slot is made for it.
        assertEquals(34, game.shopStock[game.menuCursor]);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("金钱不足", game.messages[0]);
        assertEquals(0, game.money);
        assertEquals(-1, slotOf(34));

        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        // Two RIGHT presses and then UP move the focus to the bag grid (menuIndex 2) with its
        // cursor on cell 0. The loop below walks the cursor to the cell that shows the sword's
        // slot.
        GameDriver.press(GameDriver.UP);
        assertEquals(2, game.menuIndex);
        assertEquals(0, game.bagCursor);
        while (game.bagSlots[game.bagCursor] != slot) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.SELECT);
        assertEquals("已卖出.", game.messages[0]);
        // 50 gold back, half of the 100 that was paid.
        assertEquals(50, game.money);
        assertEquals(-1, slotOf(23));
        GameDriver.go(0, GameDriver.SOFT_LEFT);
    }

    @Test
    public void c_docksCarryThePlayer() {
        GameDriver.walkTo(4, 10);
        GameDriver.walkTo(36, 30);
        GameDriver.press(GameDriver.RIGHT);
        // levelId alone is not enough: pendingMode -1 and stage 1 mean the move to the new map has
        // finished and keys are taken.
        GameDriver.waitUntil("the port", () -> game.levelId == 5 && game.screenId == 0 && game.pendingMode == -1 && game.stage == 1);
        GameDriver.standFacing(7, 17, GameDriver.UP);
        GameDriver.go(32, GameDriver.SELECT);
        assertEquals(0, game.menuCursor);
        assertEquals("仁　川 码头", game.dialogLines[0]);
        assertEquals("釜　山", game.dialogLines[1]);
        // The fare to the first port is 50, exactly the gold held.
        assertEquals(50, game.travelTable[game.destPorts[0]][1]);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        // The second row is refused and the money stays the same.
        assertEquals("没法去.", game.dialogLines[5]);
        assertEquals(50, game.money);

        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil("the other port", () -> game.levelId == 31 && game.screenId == 0 && game.pendingMode == -1 && game.stage == 1);
        // The trip costs the 50 gold and lands the player on tile (34, 30) of level 31.
        assertEquals(0, game.money);
        assertEquals(34, game.cursorX);
        assertEquals(30, game.cursorY);

        GameDriver.standFacing(34, 30, GameDriver.UP);
        GameDriver.go(32, GameDriver.SELECT);
        assertEquals("釜　山 码头", game.dialogLines[0]);
        GameDriver.press(GameDriver.SELECT);
        // With 0 gold the trip back is refused, and leaving the menu keeps the player on level 31.
        assertEquals("钱不够!", game.dialogLines[5]);
        GameDriver.go(0, GameDriver.SOFT_LEFT);
        assertEquals(31, game.levelId);
        assertEquals(0, game.money);
    }
}
