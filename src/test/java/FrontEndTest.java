/*
 * Walks the front end of one started game through the sound prompt, title, main menu, help,
 * settings, about and quit, in name order. Each test relies on the cursor and screen left by the
 * one before. Screenshots are compared by counts of light pixels, either over one menu row or over
 * the whole image, to check that a change is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end, played in order on one start: sound prompt, title, main menu, help, settings,
 * about and quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    private static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        // Started once for the class; the menu cursor carries over between tests.
        game = GameDriver.start();
    }

    @Test
    public void a1_soundOnStoresTheChoiceAndOpensTheTitle() throws Exception {
        GameDriver.go(33, GameDriver.SELECT);
        assertTrue(game.soundVolume > 0);
        // The chosen volume is stored as the first value of the "GerSangOpt" record.
        assertEquals(game.soundVolume, GameDriver.record("GerSangOpt")[0]);
    }

    @Test
    public void a2_anyKeyOnTheTitleOpensTheMainMenu() {
        GameDriver.go(40, 53);
        assertEquals(0, game.titleMenuCursor);
    }

    @Test
    public void a3_mainMenuCursorMovesWrapsAndIsDrawnAtTheSelection() throws Exception {
        // The highlighted row has more light pixels, so after DOWN row 0 gets darker and row 1
        // lighter.
        BufferedImage first = GameDriver.screenshot();
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, game.titleMenuCursor);
        BufferedImage second = GameDriver.screenshot();
        assertTrue(menuRowWhite(first, 0) > menuRowWhite(second, 0));
        assertTrue(menuRowWhite(second, 1) > menuRowWhite(first, 1));
        GameDriver.press(GameDriver.UP);
        // From row 1, two UP presses wrap to row 4 of the five rows, and DOWN from row 4 wraps
        // back to 0.
        GameDriver.press(GameDriver.UP);
        assertEquals(4, game.titleMenuCursor);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, game.titleMenuCursor);
    }

    @Test
    public void a4_helpTopicsOpenTheirPagesWhichTurnAndGoBack() throws Exception {
        GameDriver.go(42, GameDriver.DOWN, GameDriver.SELECT);
        // Pages per help topic; dialogLines holds five lines for each page.
        int[] pages = { 8, 10, 3 };
        for (int topic = 0; topic < 3; topic++) {
            assertEquals(topic, game.titleMenuCursor);
            GameDriver.go(44, GameDriver.SELECT);
            assertEquals(pages[topic], game.pageTotal);
            assertEquals(pages[topic] * 5, game.dialogLines.length);
            BufferedImage page1 = GameDriver.screenshot();
            GameDriver.press(GameDriver.RIGHT);
            assertEquals(1, game.pageIndex);
            assertNotEquals(light(page1), light(GameDriver.screenshot()));
            for (int i = 0; i < pages[topic]; i++) {
                // Pressing 54 as many times as there are pages, starting from page 1, stops on the
                // last page (pages - 1): the index does not wrap.
                GameDriver.press(54);
            }
            assertEquals(pages[topic] - 1, game.pageIndex);
            GameDriver.press(GameDriver.LEFT);
            assertEquals(pages[topic] - 2, game.pageIndex);
            GameDriver.go(42, GameDriver.SOFT_LEFT);
            assertEquals(0, game.pageIndex);
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.go(40, GameDriver.SOFT_LEFT);
        assertEquals(1, game.titleMenuCursor);
    }

    @Test
    public void a5_settingsChangeVolumeAndSpeedAndShowThem() throws Exception {
        GameDriver.go(43, GameDriver.DOWN, GameDriver.SELECT);
        int volume = game.soundVolume;
        BufferedImage before = GameDriver.screenshot();
        GameDriver.press(GameDriver.SELECT);
        // Volume steps up and wraps from 5 to 0. Speed steps down and wraps from 0 to 3.
        assertEquals(volume < 5 ? volume + 1 : 0, game.soundVolume);
        BufferedImage louder = GameDriver.screenshot();
        assertNotEquals(light(before), light(louder));
        GameDriver.press(GameDriver.DOWN);
        int speed = game.speed;
        GameDriver.press(GameDriver.SELECT);
        assertEquals(speed > 0 ? speed - 1 : 3, game.speed);
        assertNotEquals(light(louder), light(GameDriver.screenshot()));
        GameDriver.go(40, GameDriver.SOFT_LEFT);
        assertEquals(2, game.titleMenuCursor);
    }

    @Test
    public void a6_aboutOpensAndGoesBack() {
        GameDriver.go(47, GameDriver.DOWN, GameDriver.SELECT);
        GameDriver.go(40, GameDriver.SOFT_LEFT);
        assertEquals(3, game.titleMenuCursor);
    }

    @Test
    public void a7_quitShowsTheExitScreenThenEndsTheMidlet() {
        // Row 4 is quit. SOFT_LEFT on the exit screen ends the MIDlet, after which
        // GameDriver.game() returns null.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SELECT);
        assertTrue(game.exitRequested);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitUntil("the MIDlet to end", () -> GameDriver.game() == null);
    }

    /** Light pixels in row r of the five-row main menu. */
    private static int menuRowWhite(BufferedImage image, int r) {
        // The five rows are centred vertically: with a screen height of 208 and a font height of
        // 16, top is (208 - 80) / 2 = 64 and row r starts at 64 + 16r.
        int top = (GameCanvas.screenHeight - 5 * game.fontHeight) / 2;
        return GameDriver.light(image, 0, top + r * game.fontHeight, GameCanvas.screenWidth, game.fontHeight);
    }

    private static int light(BufferedImage image) {
        return GameDriver.light(image, 0, 0, image.getWidth(), image.getHeight());
    }
}
