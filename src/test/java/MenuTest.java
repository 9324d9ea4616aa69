import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (6) and its screens 7-11 and 13, on the field of a game continued from a save
 * record: hero 0 with three stat points, five skill points, four unlocked skills at level 1 and
 * a bag of a sword, armour, a ring, apples, ginseng and one of each other item up to id 22. Every test starts and ends on the field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas game;

    /** A save in saveGame's layout: story stage 10 (members may switch), level 3. */
    static int[] saveRecord() {
        // 500 gold, five skill points; hero 0 with hp 10, mp 4 and three stat points
        int[] v = GameDriver.saveRecord(10, 3, 10, 12, 7, 500, 8, 5, 246, 10, 247, 4, 257, 3);
        for (int s = 0; s < 4; s++) {
            v[9 + s] = 1;               // counters[0]: skill levels
            v[13 + s] = 1;              // counters[1]: skills unlocked
        }
        int[][] bag = { { 23, 1, 1 }, { 51, 1, 1 }, { 52, 1, 1 }, { 5, 3, 0 }, { 9, 2, 0 } };
        for (int i = 0; i < bag.length; i++) {
            v[17 + i] = bag[i][0];      // bagItems[0]: id
            v[17 + 76 + i] = bag[i][1]; // bagItems[1]: count
            v[17 + 152 + i] = bag[i][2];// bagItems[2]: variant
        }
        int[] more = { 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };
        for (int i = 0; i < more.length; i++) {
            v[17 + 5 + i] = more[i];    // one each: with the skills, more than 18 hotkey entries
            v[17 + 76 + 5 + i] = 1;
        }
        return v;
    }

    @BeforeClass
    public static void continueFromSave() throws Exception {
        GameDriver.start();
        GameDriver.writeRecord(saveRecord());
        game = GameDriver.continueGame();
        assertEquals(10, game.eventId);
    }

    @Test
    public void a_menuCursorMovesAndEachEntryOpensAndReturns() throws Exception {
        GameDriver.go(6, GameDriver.SOFT_LEFT);
        assertEquals(0, game.menuIndex);
        GameDriver.press(GameDriver.UP);
        assertEquals(6, game.menuIndex);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, game.menuIndex);
        GameDriver.go(8, GameDriver.SELECT);
        GameDriver.go(6, GameDriver.CLEAR);
        int[] screens = { 7, 8, 9, 10, 11, 0, 13 };
        for (int entry = 0; entry < 7; entry++) {
            if (entry == 5) {
                continue;   // 6.游戏选项 is the system menu (12)
            }
            GameDriver.go(screens[entry], '1' + entry);
            GameDriver.go(6, GameDriver.SOFT_LEFT);
        }
        GameDriver.go(0, GameDriver.SOFT_LEFT);
    }

    @Test
    public void b_statusSpendsAPointAndTheDerivedValuesChange() throws Exception {
        GameDriver.go(6, GameDriver.SOFT_LEFT);
        GameDriver.go(7, GameDriver.SELECT);
        GameCanvas g = game;
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, g.gameData.entries[0].statPoints);
        assertEquals(11, g.gameData.entries[0].baseStats[0]);
        assertEquals(1 * 3 / 2 + 11, g.gameData.entries[0].baseStats[4]);
        assertEquals(1 * 3 / 2 + 11 * 3 / 10, g.gameData.entries[0].baseStats[5]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(8, g.gameData.entries[0].baseStats[2]);
        assertEquals(1 * 3 + 8 * 4, g.gameData.entries[0].maxHitPoints);
        GameDriver.go(6, GameDriver.SOFT_LEFT);
        GameDriver.go(0, GameDriver.SOFT_LEFT);
    }

    @Test
    public void c_skillsRiseWhilePointsAndMaxMpAllow() throws Exception {
        GameDriver.go(6, GameDriver.SOFT_LEFT);
        GameDriver.go(9, '3');
        GameCanvas g = game;
        GameDriver.press(GameDriver.DOWN);
        int row = g.subIndex, maxMp = g.gameData.entries[0].maxManaPoints;
        int level = 1;
        while (maxMp >= GameTables.levelParams[row][level - 1]) {
            GameDriver.press(GameDriver.SELECT);
            level++;
            assertEquals(level, g.gameData.skillTable[0][row]);
        }
        assertEquals(5 - (level - 1), g.bonusCount);
        assertTrue(g.bonusCount > 0);
        BufferedImage before = GameDriver.screenshot();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(level, g.gameData.skillTable[0][row]);
        assertEquals(1, g.phase);
        BufferedImage warned = GameDriver.screenshot();
        int w = warned.getWidth(), h = GameCanvas.screenHeight;
        assertTrue("最大魔法不足 is shown", GameDriver.light(warned, 20, h / 2 - 8, w - 40, 14)
                > GameDriver.light(before, 20, h / 2 - 8, w - 40, 14) + 20);
        GameDriver.press(GameDriver.SELECT);     // closes the warning
        assertEquals(0, g.phase);
        GameDriver.go(6, GameDriver.SOFT_LEFT);
        GameDriver.go(0, GameDriver.SOFT_LEFT);
    }

    @Test
    public void d_itemsEquipUnequipAndUse() throws Exception {
        GameCanvas g = game;
        GameDriver.go(8, '0');                    // straight from the field
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);        // into the bag, cell 0: the sword
        GameDriver.press(GameDriver.SELECT);
        assertEquals(23, g.gameData.entries[0].equipGrid[0][0]);
        assertEquals(0, g.gameData.bagItems[0][0]);
        int defence = lit(GameDriver.screenshot(), GameCanvas.screenWidth / 2 + 20, GameCanvas.screenHeight / 2 - 22, 20, 5);
        GameDriver.press(GameDriver.SELECT);      // the armour moved up to cell 0
        assertEquals(51, g.gameData.entries[0].equipGrid[1][0]);
        assertTrue("defence 4 becomes 4 + 64", lit(GameDriver.screenshot(), GameCanvas.screenWidth / 2 + 20, GameCanvas.screenHeight / 2 - 22, 20, 5) > defence);
        int maxMp = g.gameData.entries[0].maxManaPoints;
        GameDriver.press(GameDriver.SELECT);      // the ring raises max MP
        assertEquals(52, g.gameData.entries[0].equipGrid[3][0]);
        assertTrue(g.gameData.entries[0].maxManaPoints > maxMp);
        GameDriver.press(GameDriver.SELECT);      // an apple: HP +30
        assertEquals(Math.min(10 + 30, g.gameData.entries[0].maxHitPoints), g.gameData.entries[0].hitPoints);
        assertEquals(2, g.gameData.bagItems[1][3]);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);      // ginseng: MP +16
        assertEquals(Math.min(4 + 16, g.gameData.entries[0].maxManaPoints), g.gameData.entries[0].manaPoints);
        assertEquals(1, g.gameData.bagItems[1][4]);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);        // back to the equipment, slot 3
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.LEFT);
        }
        GameDriver.press(GameDriver.SELECT);      // takes the sword off
        assertEquals(0, g.gameData.entries[0].equipGrid[0][0]);
        assertEquals(23, g.gameData.bagItems[0][0]);
        GameDriver.press('#');
        assertEquals(1, g.subIndex);
        GameDriver.go(0, GameDriver.CLEAR);
    }

    @Test
    public void e_questsShowTheCurrentQuest() throws Exception {
        GameDriver.go(10, '9');
        assertEquals("文字4-10", game.itemName);
        BufferedImage shot = GameDriver.screenshot();
        assertTrue(GameDriver.light(shot, 20, GameCanvas.screenHeight / 2 - 40, shot.getWidth() - 40, 50) > 40);  // the four white lines below the title
        GameDriver.go(0, GameDriver.CLEAR);
    }

    @Test
    public void f_hotkeyShowsOnTheStatusBar() throws Exception {
        GameCanvas g = game;
        GameDriver.go(11, '8');
        int slot = g.subIndex;
        BufferedImage slots = GameDriver.screenshot();
        assertTrue("the chosen slot is marked", drawn(slots, slot) > drawn(slots, (slot + 1) % 6));
        GameDriver.press(GameDriver.SELECT);      // into the list
        GameDriver.press(GameDriver.SELECT);      // its first entry: the apples
        assertEquals(5, g.gameData.entries[0].quickSlots[slot]);
        GameDriver.go(0, GameDriver.SOFT_LEFT);
        assertNotNull(g.tileImages[slot]);
        BufferedImage shot = GameDriver.screenshot();
        int gap = (GameCanvas.screenWidth - 6 * 21) / 7;
        int rgb = shot.getRGB(gap + slot * (gap + 21) + 7 + 8, GameCanvas.screenHeight - 20 + 8) & 0xFFFFFF;
        assertEquals(0x5A5A8C, rgb);              // the item icon's colour
    }

    @Test
    public void g_mapShowsThePlayerAndToggles() throws Exception {
        GameCanvas g = game;
        GameDriver.go(13, '*');
        if (g.worldMapShown != 0) {
            GameDriver.press(GameDriver.SELECT);
        }
        assertEquals(0, g.worldMapShown);
        int x = GameCanvas.screenWidth / 2 - 40 + g.cursorX * 2 - 1, y = GameCanvas.screenHeight / 2 - 36 + g.cursorY * 2 - 1;
        int lit = 0;
        for (int i = 0; i < 12 && lit == 0; i++) {
            lit = GameDriver.light(GameDriver.screenshot(), x, y, 3, 3);
        }
        assertTrue("the player's cell blinks", lit > 0);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, g.worldMapShown);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, g.worldMapShown);
        GameDriver.go(0, GameDriver.CLEAR);
    }

    @Test
    public void h_hotkeyListScrollsToItsLastEntries() throws Exception {
        GameCanvas g = game;
        GameDriver.go(11, '8');
        int slot = g.subIndex;
        GameDriver.press(GameDriver.SELECT);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);    // the third press scrolls one row
        }
        assertEquals(1, g.pageOffset);
        assertEquals("防御术", g.messages[0]);    // cell 18 of 21: skill 2
        BufferedImage shot = GameDriver.screenshot();
        int x = GameCanvas.screenWidth / 2 - 55 + 8, y = GameCanvas.screenHeight / 2 - 2 + 2 * 20 + 8;
        assertEquals("cell 12 shows entry 18", 0x5A5A8C, shot.getRGB(x, y) & 0xFFFFFF);
        assertEquals("cell 15 shows the empty entry 21", 0, shot.getRGB(x + 3 * 20, y) & 0xFFFFFF);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, g.gameData.entries[0].quickSlots[slot]);
        assertEquals("已设置", g.messages[0]);
        GameDriver.go(0, GameDriver.CLEAR);
    }

    /** Presses select until the last page of the tutorial's block opens its number-key choice. */
    static void toTheChoice() {
        for (int i = 0; i < 25 && !game.confirmOpen; i++) {
            GameDriver.press(GameDriver.SELECT);
        }
        assertTrue(game.confirmOpen);
    }

    @Test
    public void i_theTutorialsLongBranchTeachesHotkeysAndEquipmentThenPays() throws Exception {
        GameCanvas g = game;
        GameDriver.load(GameDriver.saveRecord(1, 3, 24, 15, 7, 100));   // the tutorial not begun, in front of its NPC
        GameDriver.walkInto(GameDriver.DOWN);
        GameDriver.go(32, GameDriver.SELECT);
        toTheChoice();
        GameDriver.press('1');                           // the long branch: apples and a sword
        assertEquals(2, g.dialogFlag);
        assertEquals("教学对话030", g.gameData.textPages[0]);
        assertEquals(3, g.countItem(5));
        assertEquals(1, g.countItem(23));
        toTheChoice();
        GameDriver.press('3');                           // asks again
        assertEquals(8, g.dialogFlag);
        toTheChoice();
        GameDriver.press('1');
        assertEquals(4, g.dialogFlag);
        toTheChoice();
        GameDriver.go(11, GameDriver.SELECT);            // the hotkeys
        assertEquals(5, g.dialogFlag);
        GameDriver.go(11, GameDriver.CLEAR);             // no hotkey yet: the menu stays
        GameDriver.press(GameDriver.SELECT);
        GameDriver.press(GameDriver.SELECT);             // the apples
        GameDriver.go(32, GameDriver.CLEAR);
        toTheChoice();
        GameDriver.go(8, GameDriver.SELECT);             // the equipment
        assertEquals(6, g.dialogFlag);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.SELECT);             // the sword
        assertEquals(23, g.gameData.entries[0].equipGrid[0][0]);
        GameDriver.go(32, GameDriver.CLEAR);
        for (int i = 0; i < 19; i++) {
            GameDriver.press(GameDriver.SELECT);
        }
        assertEquals(6, g.dialogFlag);
        GameDriver.go(0, GameDriver.SELECT);             // the last page pays
        assertEquals(7, g.dialogFlag);
        assertEquals(100 + 500, g.money);
    }

    /** Pixels that are not black in hotkey slot k's 25 x 21 box on screen 11. */
    static int drawn(BufferedImage shot, int k) {
        return lit(shot, GameCanvas.screenWidth / 2 - 43 + k % 3 * 31, GameCanvas.screenHeight / 2 - 51 + k / 3 * 22, 25, 21);
    }

    /** Pixels that are not black in a rectangle (the digits are blank art: only their count shows). */
    static int lit(BufferedImage shot, int x0, int y0, int w, int h) {
        int n = 0;
        for (int x = x0; x < x0 + w; x++) {
            for (int y = y0; y < y0 + h; y++) {
                n += (shot.getRGB(x, y) & 0xFFFFFF) != 0 ? 1 : 0;
            }
        }
        return n;
    }
}
