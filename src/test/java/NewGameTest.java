/*
 * Plays one new game through a chain of tests that share a single GameCanvas, created once before
 * any test runs. Each test starts from wherever the previous one left the hero: the level, the
 * position, the items and the open screen. NAME_ASCENDING fixes the order by method name, so
 * renaming a method can reorder the chain and break later steps. For example, "e_" sorts before
 * "ea_" because '_' is 95 and 'a' is 97, so ea_ runs right after e_ and before f_. Most tests wait
 * for the same settled state before asserting: screenId 0, pendingMode -1 and stage 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new game, its jobs in order: the field, talking, the tutorial, an exit, a box, 读取, hiding. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    /**
     * Static so that every test method works on the same running game rather than a fresh one.
     */
    static GameCanvas game;

    @BeforeClass
    public static void newGame() {
        game = GameDriver.newGame();
    }

    @Test
    public void a_newGamePlaysTheOpeningCutsceneThenThePlayerWalks() {
        // A fresh game is expected to start on level 3 with eventId 1.
        assertEquals(3, game.levelId);
        assertEquals(1, game.eventId);
        // The target is offset from wherever the cursor ends up (x - 3, y + 2), so the test does
        // not depend on a fixed start tile.
        GameDriver.walkTo(game.cursorX - 3, game.cursorY + 2);
    }

    @Test
    public void b_selectFacingAnNpcShowsItsPagesThenTheField() {
        GameDriver.walkTo(4, 15);
        // walkInto pushes toward the tile below, so the following SELECT acts on what the hero now
        // faces.
        GameDriver.walkInto(GameDriver.DOWN);
        GameDriver.go(4, GameDriver.SELECT);
        assertEquals(2, game.talkTarget);
        assertEquals("对话3-1-0", game.gameData.textPages[0]);
        GameDriver.press(GameDriver.SELECT);
        // After one more SELECT the game is on screen 4 and dialogIndex has moved from 0 to 1.
        assertEquals(4, game.screenId);
        assertEquals(1, game.dialogIndex);
        GameDriver.go(0, GameDriver.SELECT);
    }

    @Test
    public void c_theTutorialNpcsShortBranchGivesItsWeapon() {
        GameDriver.walkTo(24, 15);
        GameDriver.walkInto(GameDriver.DOWN);
        GameDriver.go(32, GameDriver.SELECT);
        assertEquals(1, game.dialogFlag);
        assertEquals("教学对话000", game.gameData.textPages[0]);
        // Ten SELECT presses step through the opening pages until the confirm prompt is open.
        for (int i = 0; i < 10; i++) {
            GameDriver.press(GameDriver.SELECT);
        }
        assertTrue(game.confirmOpen);
        // Answering '2' takes the short branch: dialogFlag jumps to 3 and the text moves to the
        // 022 page.
        GameDriver.press('2');
        assertEquals(3, game.dialogFlag);
        assertEquals("教学对话022", game.gameData.textPages[0]);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.SELECT);
        }
        // The item must not be given yet; it only arrives once the dialog closes, when dialogFlag
        // reaches 7.
        assertEquals(0, game.countItem(23));
        GameDriver.go(0, GameDriver.SELECT);
        assertEquals(7, game.dialogFlag);
        assertEquals(1, game.countItem(23));
    }

    @Test
    public void d_anExitRegionLoadsTheNextMapAndShowsItsName() {
        // Three waypoints route the hero to the exit region, and walkInto LEFT then triggers the
        // map change.
        GameDriver.walkTo(26, 15);
        GameDriver.walkTo(26, 30);
        GameDriver.walkTo(3, 30);
        GameDriver.walkInto(GameDriver.LEFT);
        GameDriver.waitUntil("level 19", () -> game.levelId == 19 && game.screenId == 0 && game.pendingMode == -1 && game.stage == 1);
        assertEquals("地区19", game.message);
    }

    @Test
    public void e_theGoldBoxGivesAHundredGold() {
        GameDriver.walkTo(2, 2);
        GameDriver.walkInto(GameDriver.UP);
        // Gold is read just before the press, so the check is relative to whatever the earlier
        // tests left.
        int money = game.money;
        GameDriver.press(GameDriver.SELECT);
        assertEquals(money + 100, game.money);
        assertEquals("100金币", game.message);
        // The box's entry in pickupStates drops to 0 once taken, which keeps it from paying out
        // again.
        assertEquals(0, game.pickupStates[17][0]);
    }

    @Test
    public void ea_theMapsRightEdgeLeadsBackToTown() {
        GameDriver.walkTo(18, 9);
        GameDriver.walkInto(GameDriver.RIGHT);
        GameDriver.waitUntil("level 3", () -> game.levelId == 3 && game.screenId == 0 && game.pendingMode == -1 && game.stage == 1);
        // Leaving level 19 by its right edge puts the hero back in level 3 at (30, 20).
        assertEquals(30, game.cursorX);
        assertEquals(20, game.cursorY);
        assertEquals("地区3", game.message);
    }

    @Test
    public void f_loadingWithoutASaveSaysSo() throws Exception {
        // This game was never saved, so the load choice ('2') must report no data and stay on
        // screen 12.
        GameDriver.go(12, GameDriver.SOFT_RIGHT);
        GameDriver.press('2');
        assertEquals("没有数据.", game.messages[0]);
        assertEquals(12, game.screenId);
        // CLEAR goes back to the field that g_ waits for.
        GameDriver.go(0, GameDriver.CLEAR);
    }

    @Test
    public void g_hidingTheCanvasOpensTheMenuAndShowingItResumesTheMusic() {
        GameDriver.waitUntil("the field", () -> game.screenId == 0 && game.pendingMode == -1 && game.stage == 1);
        // hideNotify's -21 is dropped like any key while a paint holds stage at 0: hide again then.
        for (int i = 0; i < 5 && game.nextScreen != 6 && game.screenId != 6; i++) {
            if (i > 0) {
                GameDriver.display().setCurrent(game);
                GameDriver.display().repaint();
                GameDriver.waitUntil("the canvas to show", () -> game.autoTick);
                // The 300 ms pause gives the shown canvas time to be painted before it is hidden
                // again.
                GameDriver.pause(300);
            }
            // Putting a Form on the display hides the canvas, and the loop then waits for autoTick
            // to go false.
            GameDriver.display().setCurrent(new javax.microedition.lcdui.Form("call"));
            GameDriver.waitUntil("the canvas to hide", () -> !game.autoTick);
        }
        // The failure message prints stage, pendingMode and the attack fields, so a timeout shows
        // what blocked the hide.
        assertTrue("stage " + game.stage + " pendingMode " + game.pendingMode + " attack " + game.attackLevel + "/" + game.attackRunning,
                game.nextScreen == 6 || game.screenId == 6);
        GameDriver.display().setCurrent(game);
        GameDriver.display().repaint();   // a shown canvas gets painted; the game loop may wait for it
        GameDriver.waitUntil("the menu", () -> game.screenId == 6 && game.stage == 1);
        // Once the canvas is shown again, autoTimer is expected to settle at -1.
        GameDriver.waitUntil("the music to resume", () -> game.autoTimer == -1);
    }

    @Test
    public void i_aDoorLeadsToTheWorkbenchRoomWhoseCounterOpensItsDialog() {
        // CLEAR first closes the menu that g_ left open.
        GameDriver.go(0, GameDriver.CLEAR);
        GameDriver.walkTo(21, 32);
        GameDriver.walkTo(7, 32);
        GameDriver.walkInto(GameDriver.DOWN);
        GameDriver.waitUntil("level 47", () -> game.levelId == 47 && game.screenId == 0 && game.pendingMode == -1 && game.stage == 1);
        assertEquals("地区47", game.message);
        GameDriver.walkTo(5, 3);
        GameDriver.walkInto(GameDriver.UP);
        GameDriver.go(14, GameDriver.SELECT);
        // Pressing SELECT at the counter is expected to set mode 7.
        assertEquals(7, game.mode);
    }
}
