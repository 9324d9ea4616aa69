import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Facilities that need a later story stage or items a new game lacks, from save records in the game's layout. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacilitySaveTest {
    /** A save record with story stage, level, tile, gold and bag (id, count, quality), the tutorial done. */
    static int[] saveRecord(int eventId, int level, int x, int y, int money, int[][] bag) {
        int[] v = GameDriver.saveRecord(eventId, level, x, y, 7, money, 485, 7, 486, 500);
        for (int i = 0; i < bag.length; i++) {
            for (int k = 0; k < 3; k++) {
                v[17 + 76 * k + i] = bag[i][k];
            }
        }
        return v;
    }

    /** Count of an item of a quality in the bag, or, with a save record, in the record. */
    static int count(int[] bag, int id, int quality) {
        int n = 0;
        for (int i = 0; i < 72; i++) {
            if (bag[i] == id && bag[152 + i] == quality) {
                n += bag[76 + i];
            }
        }
        return n;
    }

    static int[] bag(GameCanvas game) {
        int[] bag = new int[228];
        for (int k = 0; k < 3; k++) {
            System.arraycopy(game.gameData.bagItems[k], 0, bag, 76 * k, 76);
        }
        return bag;
    }

    static int[] savedBag() throws Exception {
        return java.util.Arrays.copyOfRange(GameDriver.savedRecord(), 17, 17 + 228);
    }

    /** Moves the bag cursor to the cell holding the item and places it on the bench. */
    static void place(GameCanvas game, int id, int quality) {
        int cell = -1;
        for (int k = 0; k < 12 && cell < 0; k++) {
            int slot = game.bagSlots[k];
            if (slot != 99 && game.gameData.bagItems[0][slot] == id && game.gameData.bagItems[2][slot] == quality) {
                cell = k;
            }
        }
        assertTrue("item " + id + " in the bag", cell >= 0);
        while (game.bagCursor != cell) {
            GameDriver.press(game.bagCursor < cell ? GameDriver.RIGHT : GameDriver.LEFT);
        }
        GameDriver.press(GameDriver.SELECT);
    }

    /** Filled cells of the bag grid's first page. */
    static int filledCells(GameCanvas game) {
        int n = 0;
        for (int k = 0; k < 12; k++) {
            if (game.bagSlots[k] != 99) {
                n++;
            }
        }
        return n;
    }

    /** From a saved game at story stage 21 in the workbench room: a wrong recipe, an empty cell, smelting, then crafting once well and once badly. */
    @Test
    public void a_workbenchSmeltsAndCrafts() throws Exception {
        GameDriver.start();
        // woodsword (23) normal and worn, iron sword (30) excellent, three iron (73), two special (76)
        GameDriver.writeRecord(saveRecord(21, 47, 5, 4, 1000, new int[][] { { 23, 1, 1 }, { 30, 1, 2 }, { 23, 1, 0 }, { 73, 3, 0 }, { 76, 2, 0 } }));
        GameCanvas game = GameDriver.continueGame();
        assertEquals(47, game.levelId);
        GameDriver.standFacing(5, 4, GameDriver.UP);
        GameDriver.go(14, GameDriver.SELECT);
        assertEquals(5, game.mode);
        GameDriver.go(51, GameDriver.SELECT);
        GameDriver.go(48, GameDriver.SELECT);
        assertEquals(0, game.phase);

        // a wrong recipe (23 smelts with 73): the items go back to the bag and its grid shows them again
        int shown = filledCells(game);
        place(game, 23, 1);
        place(game, 76, 0);
        assertEquals(shown - 1, filledCells(game));
        GameDriver.press('*');
        assertEquals("材料错误", game.messages[0]);
        assertEquals(99, game.craftSlots[0]);
        assertEquals(shown, filledCells(game));
        while (game.bagCursor != shown) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.SELECT);
        assertEquals("不是有关品种", game.messages[0]);
        assertEquals(99, game.craftSlots[0]);

        place(game, 23, 1);
        place(game, 73, 0);
        assertEquals(23, game.craftSlots[0]);
        assertEquals(73, game.craftSlots[1]);
        GameDriver.press('*');
        assertEquals(1, game.recipeAccepted);
        GameDriver.waitUntil("the bar", () -> game.recipeAccepted == 0 && game.craftSlots[0] == 99);
        assertEquals("成功了", game.messages[0]);
        assertEquals(1, count(bag(game), 23, 2));
        assertEquals(0, count(bag(game), 23, 1));
        assertEquals(2, count(bag(game), 73, 0));
        assertEquals(1, count(savedBag(), 23, 2));

        GameDriver.go(0, GameDriver.SOFT_LEFT);
        GameDriver.go(14, GameDriver.SELECT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.go(51, GameDriver.SELECT);
        GameDriver.go(48, GameDriver.SELECT);
        assertEquals(1, game.phase);
        place(game, 30, 2);
        place(game, 73, 0);
        place(game, 76, 0);
        GameDriver.press('*');
        GameDriver.waitUntil("the bar", () -> game.recipeAccepted == 0 && game.craftSlots[0] == 99);
        assertEquals("成功了", game.messages[0]);
        assertEquals(1, count(bag(game), 32, 2));
        assertEquals(0, count(bag(game), 30, 2));

        place(game, 23, 0);
        place(game, 73, 0);
        place(game, 76, 0);
        GameDriver.press('*');
        GameDriver.waitUntil("the bar", () -> game.recipeAccepted == 0 && game.craftSlots[0] == 99);
        assertEquals("失败了", game.messages[0]);
        assertEquals(1, count(bag(game), 23, 0));
        assertEquals(0, count(bag(game), 73, 0));
        assertEquals(0, count(bag(game), 76, 0));
        assertEquals(1, count(savedBag(), 32, 2));
        assertEquals(0, count(savedBag(), 76, 0));
    }

    /** A quest item (a letter, 66) is refused at the weapon shop of level 3; a saved game loaded from the system menu. */
    @Test
    public void b_shopKeepsQuestItems() throws Exception {
        GameCanvas game = GameDriver.game();
        GameDriver.go(0, GameDriver.SOFT_LEFT);
        GameDriver.load(saveRecord(1, 3, 12, 5, 100, new int[][] { { 66, 1, 0 } }));
        GameDriver.standFacing(12, 5, GameDriver.UP);
        GameDriver.go(14, GameDriver.SELECT);
        GameDriver.go(48, GameDriver.SELECT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, game.menuIndex);
        GameDriver.press(GameDriver.SELECT);
        assertEquals("不能卖掉", game.messages[1]);
        assertEquals(100, game.money);
        assertEquals(1, count(bag(game), 66, 0));
    }
}
