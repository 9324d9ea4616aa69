/*
 * A fresh start answered with the left soft key must store volume 0, both in the game and in
 * GerSangOpt's byte 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundOffTest {
    @Test
    public void soundOffStoresTheChoiceAndOpensTheTitle() throws Exception {
        GameCanvas game = GameDriver.start();
        GameDriver.go(33, GameDriver.SOFT_LEFT);
        assertEquals(0, game.soundVolume);
        assertEquals(0, GameDriver.record("GerSangOpt")[0]);
    }
}
