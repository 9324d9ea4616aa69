import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    static GameCanvas game;

    @BeforeClass
    public static void startOnTheEnemyMap() throws Exception {
        game = GameDriver.start();
        // hero 0 with weapon item 23 in equipment slot 0 (entries[0].equipGrid[0] at 245 + 16)
        // hp 28 of 29 and mp 2, so the level-up's refill shows
        GameDriver.writeRecord(GameDriver.saveRecord(1, 19, 3, 3, 261, 23, 246, 28, 247, 2));
        game = GameDriver.continueGame();
    }

    /** Waits for enemy i to stand next to the player, turns to it and presses select. */
    static void attack(int i) {
        Enemy e = game.enemyActors[i];
        int dx = e.tileX - game.cursorX, dy = e.tileY - game.cursorY;
        if (Math.abs(dx) + Math.abs(dy) != 1) {
            GameDriver.pause(300);
            return;
        }
        faceAndSelect(e.tileX, e.tileY);
    }

    /** Turns to the next tile (x, y) and presses select. */
    static void faceAndSelect(int x, int y) {
        int dx = x - game.cursorX, dy = y - game.cursorY;
        int dir = dy < 0 ? 0 : dy > 0 ? 1 : dx < 0 ? 2 : 3;
        if (game.facing != dir) {
            GameDriver.press(new int[] { GameDriver.UP, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT }[dir]);
            GameDriver.stop();      // a turn onto a free tile walks on (on level 19, towards its exits)
        }
        GameDriver.press(GameDriver.SELECT);
    }

    @Test
    public void a1_attacksHurtAndKillTheEnemyForGoldAndExperienceAndRaiseTheLevel() throws Exception {
        assertEquals(19, game.levelId);
        Enemy e = game.enemyActors[0];
        assertEquals(4, e.hp);
        boolean shown = false;
        for (int i = 0; i < 80 && e.mode != 4 && e.active == 1; i++) {
            attack(0);
            shown |= e.showDamage == 1 && e.hp < e.maxHp;
        }
        assertTrue("the damage number shows", shown);
        GameDriver.waitUntil("the enemy to die", () -> e.active == 0);
        assertTrue(e.hp <= 0);
        assertEquals("the gold of its stats row (1)", 20, game.money);
        FrameData.Entry hero = game.gameData.entries[0];
        GameDriver.waitUntil("the level-up", () -> hero.charLevel == 2);
        assertEquals(10 - 4, hero.expPoints);
        assertEquals(4, hero.statPoints);
        assertEquals(2 * 3 + 7 * 4, hero.maxHitPoints);
        assertEquals(hero.maxHitPoints, hero.hitPoints);
        assertEquals(hero.maxManaPoints, hero.manaPoints);
        assertTrue(hero.manaPoints > 2);
    }

    @Test
    public void a2_theEnemyComesBackChasesAndHitsUntilTheGameIsOver() throws Exception {
        Enemy e = game.enemyActors[0];
        GameDriver.waitUntil("the respawn", () -> e.active == 1 && e.hp > 0);
        FrameData.Entry hero = game.gameData.entries[0];
        int hp = hero.hitPoints;
        GameDriver.waitUntil("a hit", () -> hero.hitPoints < hp);
        long end = System.currentTimeMillis() + 120000;
        while (game.screenId == 0 && System.currentTimeMillis() < end) {
            GameDriver.pause(200);
        }
        assertEquals(17, game.screenId);
        GameDriver.waitUntil("the main menu", () -> game.screenId == 40 && game.stage == 1);
    }

    @Test
    public void a3_aDeadEnemyCanLeaveADropThatThePlayerPicksUp() throws Exception {
        // a sturdy hero (hp 100000, at level 99, where no level-up resets it) fights the respawning
        // enemy until one leaves a drop
        GameDriver.writeRecord(GameDriver.saveRecord(1, 19, 3, 3, 261, 23, 245, 100000, 246, 100000, 256, 99));
        game = GameDriver.continueGame();
        int drop = -1;
        for (int kill = 0; kill < 30 && drop < 0; kill++) {
            Enemy e = game.enemyActors[0];
            GameDriver.waitUntil("the enemy", () -> e.active == 1 && e.hp > 0);
            for (int i = 0; i < 80 && e.mode != 4 && e.active == 1; i++) {
                attack(0);
            }
            GameDriver.waitUntil("the enemy to go", () -> e.active == 0);
            for (int k = 0; k < 5; k++) {
                if (game.traps[k].active == 1) {
                    drop = k;
                }
            }
        }
        assertTrue("a drop", drop >= 0);
        Trap t = game.traps[drop];
        int money = game.money;
        for (int i = 0; i < 20 && t.active == 1; i++) {
            if (Math.abs(t.tileX - game.cursorX) + Math.abs(t.tileY - game.cursorY) > 1) {
                int dy = t.tileY - game.cursorY;
                GameDriver.press(dy != 0 ? (dy < 0 ? GameDriver.UP : GameDriver.DOWN) : (t.tileX < game.cursorX ? GameDriver.LEFT : GameDriver.RIGHT));
                GameDriver.pause(300);
                continue;
            }
            GameDriver.stop();
            faceAndSelect(t.tileX, t.tileY);
        }
        assertEquals(0, t.active);
        assertTrue(t.type == 100 ? game.money > money : game.countItem(t.type) > 0);
    }

    @Test
    public void a4_aRangedEnemyFiresBulletsThatHurtFromAfar() throws Exception {
        GameDriver.load(GameDriver.saveRecord(1, 19, 12, 17, 261, 23, 245, 500, 246, 500));
        Enemy shooter = game.enemyActors[1];
        FrameData.Entry hero = game.gameData.entries[0];
        boolean flying = false;
        long end = System.currentTimeMillis() + 30000;
        while (hero.hitPoints == 500 && System.currentTimeMillis() < end) {
            for (Bullet b : game.bullets) {
                flying |= b.active == 1 && b.owner == 1;
            }
            GameDriver.pause(20);
        }
        assertTrue("a bullet flies", flying);
        assertTrue("the hero is hit", hero.hitPoints < 500);
        assertTrue("from afar", Math.abs(shooter.tileX - game.cursorX) + Math.abs(shooter.tileY - game.cursorY) > 1);
    }

    @Test
    public void a5_anAreaEnemyDrainsHpInTheTilesAroundIt() throws Exception {
        GameDriver.load(GameDriver.saveRecord(1, 19, 15, 11, 261, 23, 245, 500, 246, 500));
        Enemy area = game.enemyActors[2];
        FrameData.Entry hero = game.gameData.entries[0];
        GameDriver.waitUntil("the drain", () -> game.drainActive == 1);
        int hp = hero.hitPoints;
        GameDriver.waitUntil("a tick", () -> hero.hitPoints <= hp - 500 / 25);
    }

    /** Presses a key and returns the refusal notice it starts (noticeKind), then releases it. */
    static int notice(int key) {
        GameDriver.waitUntil("the game to take keys", () -> game.stage == 1);
        GameDriver.display().keyPressed(key);
        int shown = 0;
        for (int i = 0; i < 40 && shown == 0; i++) {
            GameDriver.pause(25);
            shown = game.noticeKind;
        }
        GameDriver.display().keyReleased(key);
        GameDriver.pause(250);
        return shown;
    }

    /** Holds a skill's hotkey until its charge is full, then releases it. */
    static void charge(int key) {
        GameDriver.display().keyPressed(key);
        GameDriver.pause(2300);
        GameDriver.display().keyReleased(key);
    }

    @Test
    public void a6_fieldHotkeysUsePotionsItemSkillsBonusesChargedSkillsAndTheEnergySkill() throws Exception {
        // slots 1-6: charged skill 1 (learned, level 1), potion 5 (x2), item skill 15, bonus 20, charged
        // skills 2 and 3 (level 1); hp 100 of 500, mp 21
        GameDriver.load(GameDriver.saveRecord(1, 19, 3, 16, 261, 23, 245, 500, 246, 100, 247, 21, 253, 5, 269, 1, 270, 5, 271, 15, 272, 20, 273, 2, 274, 3,
                9, 1, 10, 1, 11, 1, 13, 1, 14, 1, 15, 1, 17, 5, 93, 2, 18, 15, 94, 1, 19, 20, 95, 1));
        FrameData.Entry hero = game.gameData.entries[0];
        GameDriver.press('2');
        assertEquals(130, hero.hitPoints);
        assertEquals(1, game.gameData.bagItems[1][0]);

        GameDriver.press('3');
        assertEquals(15, game.actionType);
        assertEquals(0, game.gameData.bagItems[1][1]);
        assertEquals(0, hero.quickSlots[2]);

        GameDriver.press('4');
        GameDriver.waitUntil("the bonus to run out", () -> game.bonusActive == 0 && game.cellHeight == 10);

        // skill 1 at level 1 costs 8 mp (a skill needs more mp than it costs): it charges while '1' is held and fires on release
        GameDriver.display().keyPressed('1');
        GameDriver.pause(300);
        assertEquals("charging", 1, game.chargingSkill);
        GameDriver.pause(2000);
        GameDriver.display().keyReleased('1');
        GameDriver.waitUntil("the skill's mp cost", () -> hero.manaPoints == 21 - 8);
        GameDriver.waitUntil("the skill to end", () -> game.actionRunning == 0 && game.stage == 1);
        // skill 2 (4 mp) starts a buff that runs out; skill 3 (8 mp) heals 60 hp when its effect ends
        charge('5');
        GameDriver.waitUntil("the buff", () -> hero.manaPoints == 13 - 4 && game.buffActive == 1);
        GameDriver.waitUntil("the buff to end", () -> game.buffActive == 0);
        charge('6');
        GameDriver.waitUntil("the effect", () -> hero.manaPoints == 9 - 8);
        GameDriver.waitUntil("the effect to end", () -> game.actionRunning == 0 && game.stage == 1);
        assertEquals(130 + 60, hero.hitPoints);
        assertEquals("魔法不足", 2, notice('1'));

        // the energy skill costs a fifth of max hp, refused once hp is not above that
        GameDriver.press('7');
        assertEquals(190 - 100, hero.hitPoints);
        assertEquals("生命不足", 1, notice('7'));
    }

    @Test
    public void a7_aPostGameMissionPicksADungeonWhoseBossWinRaisesTheCountAndPicksANewTarget() throws Exception {
        // eventId 37 on level 19; a hero strong enough for the boss (attack 60000, hit 1000, defence 1000, hp 100000)
        GameDriver.load(GameDriver.saveRecord(37, 19, 8, 14, 261, 23, 245, 100000, 246, 100000, 251, 1000, 254, 60000, 255, 1000));
        int target = game.targetLevel;
        int k = java.util.Arrays.asList(21, 7, 23, 6, 35, 40, 28, 25, 15, 9).indexOf(target);
        assertTrue("a dungeon is picked: " + target, k >= 0);
        // level 19's exit tile (3 + k, 12) leads to dungeon k
        GameDriver.walkTo(3 + k, 13);
        GameDriver.waitUntil("the step to end", () -> !game.moving);
        Enemy[] field = game.enemyActors;
        GameDriver.press(GameDriver.UP);
        // levelId changes before the map is loaded: wait for the dungeon's own enemies
        GameDriver.waitUntil("the dungeon", () -> game.levelId == target && game.screenId == 0 && game.stage == 1
                && game.enemyActors != null && game.enemyActors != field);
        Enemy boss = game.enemyActors[0];
        assertEquals(50000, boss.hp);
        assertEquals(0, game.questProgress);
        // the boss strikes from afar and knocks the hero back: walk up to it between strikes
        for (int i = 0; i < 120 && boss.mode != 4 && boss.active == 1; i++) {
            int dx = boss.tileX - game.cursorX, dy = boss.tileY - game.cursorY;
            if (Math.abs(dx) + Math.abs(dy) > 1) {
                GameDriver.press(dy != 0 ? (dy < 0 ? GameDriver.UP : GameDriver.DOWN) : (dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT));
            }
            attack(0);
        }
        GameDriver.waitUntil("the win", () -> game.questProgress == 1);
        assertTrue("a new target", game.targetLevel != target);
        GameDriver.go(10, '9');
        GameDriver.go(0, GameDriver.SOFT_LEFT);
    }

    @Test
    public void a8_onAnAlertLevelABomberPlantsTimedBombsThatHurtWhoStandsInThem() throws Exception {
        // level 93, story stage 35: the bomber (type 8) two tiles north of the hero, who stands in
        // a walled nook that no blow reaches
        GameDriver.load(GameDriver.saveRecord(35, 93, 6, 6, 261, 23, 245, 5000, 246, 5000));
        assertEquals(1, game.alertFlag);
        FrameData.Entry hero = game.gameData.entries[0];
        GameDriver.waitUntil("a bomb's blast", () -> hero.hitPoints < 5000);
        assertEquals("no push back", 6, game.cursorX);
    }

    @Test
    public void a9_onAnAlertLevelTheMeleeEnemiesHuntFromTheStart() throws Exception {
        // the hero far from the five enemies on row 10, out of the 96 px that would wake them
        GameDriver.load(GameDriver.saveRecord(35, 93, 10, 1, 261, 23, 245, 5000, 246, 5000));
        int hunters = 0;
        for (int i = 0; i < game.enemyCount; i++) {
            Enemy e = game.enemyActors[i];
            if (e.kind < 2 && (e.type < 5 || e.type > 8)) {
                hunters++;
                assertTrue("enemy " + i + " hunts (not idle in mode 0)", e.mode != 0);
            }
        }
        assertEquals(5, hunters);
    }
}
