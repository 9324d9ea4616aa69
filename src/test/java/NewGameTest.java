import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGamePlaysTheOpeningCutsceneThenThePlayerWalks() {
        GameCanvas game = GameDriver.newGame();
        assertEquals(3, game.levelId);
        assertEquals(1, game.eventId);
        GameDriver.walkTo(game.cursorX - 3, game.cursorY + 2);
    }
}
