/*
 * Checks the save record and the settings record through one game shared by all tests, run in name
 * order. a_ saves and checks record fields at fixed indices, and b_ edits that record, writes it
 * back and continues from the title. b_ then saves again and expects the identical array, so every
 * int has to round-trip. c_ and d_ rely on the state b_ loaded: position (5, 15), 1234 gold and
 * eventId 10. e_ changes the settings and checks the bytes stored in GerSangOpt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving, continuing, 读取, switching the hero, the in-game settings and 主菜单, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static GameCanvas game;

    @BeforeClass
    public static void newGame() {
        game = GameDriver.newGame();
    }

    /**
     * Saves through choice '1' on screen 12, checks the confirmation and returns to the field, so
     * callers resume on screen 0.
     */
    static void save() {
        GameDriver.go(12, GameDriver.SOFT_RIGHT);
        GameDriver.press('1');
        assertEquals("已经保存.", game.messages[0]);
        GameDriver.go(0, GameDriver.CLEAR);
    }

    @Test
    public void a_savingWritesTheGameInto487Ints() throws Exception {
        GameDriver.walkTo(6, 13);
        save();
        // Record layout used here: [1] eventId, [2] level, [4] and [5] position, [7] gold; 100 is
        // the gold of a new game.
        int[] v = GameDriver.savedRecord();
        assertEquals(1, v[1]);
        assertEquals(3, v[2]);
        assertEquals(6, v[4]);
        assertEquals(13, v[5]);
        assertEquals(100, v[7]);
        // Index 484 holds four times hero 0's fourth base stat; a base stat of 25, for example,
        // would be stored as 100.
        assertEquals(game.gameData.entries[0].baseStats[3] * 4, v[484]);
    }

    @Test
    public void b_continuingFromTheTitleBringsBackEverySavedInt() throws Exception {
        int[] v = GameDriver.savedRecord();
        v[1] = 10;            // eventId: a story stage that allows switching the hero
        v[2] = 19;            // level
        v[4] = 5;
        v[5] = 15;
        v[7] = 1234;          // gold
        // Bag slots are parallel: item ids start at 17 and counts at 93, so slot 5 uses indices 22
        // and 98.
        v[17 + 5] = 6;        // bag slot 5: item 6, four of them
        v[93 + 5] = 4;
        v[250] += 3;          // hero 0's first stat
        v[307 + 17] = 0;      // level 19's box is taken
        v[482] = 2;           // questProgress
        v[485] = 7;           // the tutorial is done
        GameDriver.writeRecord(v);

        GameDriver.go(12, GameDriver.SOFT_RIGHT);
        GameDriver.go(40, '5');
        GameDriver.go(41, GameDriver.SELECT);
        // With a record present, the title cursor starts at 1 instead of 0.
        assertEquals(1, game.titleMenuCursor);   // with a save, the cursor starts on 继续游戏
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil("the saved field", () -> game.screenId == 0 && game.pendingMode == -1 && game.stage == 1);
        assertEquals(19, game.levelId);
        assertEquals(5, game.cursorX);
        assertEquals(15, game.cursorY);
        assertEquals(1234, game.money);
        assertEquals(4, game.countItem(6));
        assertEquals(v[250], game.gameData.entries[0].baseStats[0]);
        // Index 324 (307 + 17) was zeroed, and on level 19 that shows up as traps[5] being
        // inactive.
        assertEquals(0, game.traps[5].active);

        save();
        // An exact match shows that loading and then saving changes none of the 487 ints.
        assertArrayEquals(v, GameDriver.savedRecord());
    }

    @Test
    public void c_loadingInTheGameGoesBackToTheSave() throws Exception {
        // Walking away from (5, 15) first makes the load visible as a jump back to the saved tile.
        GameDriver.walkTo(3, 15);
        GameDriver.go(12, GameDriver.SOFT_RIGHT);
        GameDriver.press('2');
        GameDriver.waitUntil("the loaded field", () -> game.screenId == 0 && game.pendingMode == -1 && game.stage == 1);
        assertEquals(5, game.cursorX);
        assertEquals(15, game.cursorY);
        assertEquals(1234, game.money);
    }

    @Test
    public void d_poundSwitchesTheHeroWhereTheStoryAllows() {
        assertEquals(0, game.playerIndex);
        // '#' only switches the hero because the record set eventId to 10.
        GameDriver.press('#');
        GameDriver.waitUntil("hero 1", () -> game.playerIndex == 1 && game.stage == 1);
        GameDriver.press('#');
        GameDriver.waitUntil("hero 0", () -> game.playerIndex == 0 && game.stage == 1);
    }

    @Test
    public void e_settingsChangeSpeedSoundAndMoveModeAndBackStoresThem() throws Exception {
        GameDriver.go(12, GameDriver.SOFT_RIGHT);
        GameDriver.go(49, '4');
        // The old values are kept so the checks hold whatever settings the game starts with.
        int speed = game.speed, sound = game.soundVolume, move = game.holdToMove;
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        // One LEFT per row: speed goes up with wrap (3 becomes 0), volume goes down with wrap (0
        // becomes 5), and holdToMove flips between 0 and 1.
        assertEquals((speed + 1) % 4, game.speed);
        assertEquals((sound + 5) % 6, game.soundVolume);
        assertEquals(1 - move, game.holdToMove);
        GameDriver.go(12, GameDriver.SOFT_LEFT);
        // Leaving with SOFT_LEFT writes GerSangOpt, with byte 0 for the volume and byte 1 for the
        // speed.
        byte[] opt = GameDriver.record("GerSangOpt");
        assertEquals(game.soundVolume, opt[0]);
        assertEquals(game.speed, opt[1]);
        GameDriver.go(40, '5');
        assertNotNull(GameDriver.record("GerSang"));
    }
}
