/*
 * Plays level 0 in one MIDlet run, checking movement, damage and death, pickups, the checkpoint
 * and the level's end against fixed x positions. Before each test, levelOne quits any level in
 * play, calls the private resetProgress, clears flagBits and the short at offset 14 of saveData,
 * and reloads level 0, so pickups and the checkpoint start fresh. d2_ and f_ then quit to levels 1
 * and 5. The positions 1212 (checkpoint), 1764 (pit) and 2250 (end) recur, and teleport lets the
 * camera catch up before play goes on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play in level 1: moves, harm and death, pickups, the checkpoint and the level's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMenu();
    }

    /** Level 1 afresh, as after New game. */
    @Before
    public void levelOne() {
        if (GameCanvas.gameState == 8 || GameCanvas.gameState == 33) {
            Game.quitLevel();
        }
        // resetProgress is private and takes no parameters, so it is called through reflection
        // with an empty type array.
        Game.call("resetProgress", new Class<?>[0]);
        GameCanvas.flagBits = 0;
        GameCanvas.writeShort(GameCanvas.saveData, 14, (short) 0);
        Game.toLevel(0);
    }

    /**
     * Runs frames and returns the smallest posY seen, the top of a jump, since y grows downward
     * here: the ground is 360 and a platform is at 288.
     */
    static int lowestY(int frames) {
        int top = GameCanvas.player.posY;
        for (int i = 0; i < frames; i++) {
            Game.frame();
            top = Math.min(top, GameCanvas.player.posY);
        }
        return top;
    }

    @Test
    public void a_walkJumpCrouchDropAttackComboAndTouchPad() throws Exception {
        GameObject p = GameCanvas.player;
        Game.frames(20);
        // UP held for 12 frames makes a held jump, and UP released after one frame makes a tapped
        // jump. Comparing the tops of the two shows that the held jump goes higher.
        Game.canvas.keyPressed(Game.UP);
        int high = lowestY(12);
        Game.canvas.keyReleased(Game.UP);
        Game.frames(30);
        Game.canvas.keyPressed(Game.UP);
        Game.frame();
        Game.canvas.keyReleased(Game.UP);
        int low = lowestY(30);
        Game.frames(10);
        // FIRE two frames after a jump attacks in the air, action 19.
        Game.press(Game.UP);
        Game.frames(2);
        Game.press(Game.FIRE);
        assertEquals("air attack", 19, p.action);
        Game.frames(40);
        Game.hold(Game.RIGHT, 20);
        assertTrue(p.posX > 100);
        assertTrue("a held jump goes higher than a tap: " + high + " " + low, high < low);
        Game.teleport(300, 288);
        assertEquals("on the platform", 288, p.posY);
        // DOWN is held until action 14, crouch, and is then released and held again for 10 frames,
        // which drops the player from 288 through the platform to 360.
        Game.canvas.keyPressed(Game.DOWN);
        assertTrue("crouching", Game.until(() -> p.action == 14, 20));
        Game.canvas.keyReleased(Game.DOWN);
        Game.hold(Game.DOWN, 10);
        Game.frames(10);
        assertEquals("dropped through the platform", 360, p.posY);
        Game.frames(10);
        Game.press(Game.FIRE);
        assertEquals(15, p.action);
        Game.frames(10);
        // With comboLevel set to 1, two quick FIREs reach action 16 within 10 frames.
        GameObject.comboLevel = 1;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(Game.until(() -> p.action == 16, 10));
        Game.frames(20);
        int x = p.posX;
        // A touch at 150,280 is on the pad's right arrow. posX is then compared across five frames
        // after the release to show that walking stopped.
        Game.canvas.pointerPressed(150, 280);
        Game.frames(10);
        assertTrue("the touch pad's right arrow walks", p.posX > x);
        Game.canvas.pointerReleased(150, 280);
        Game.frames(5);
        x = p.posX;
        Game.frames(5);
        assertEquals("and stops when released", x, p.posX);
    }

    @Test
    public void b_enemiesAndHazardsHurtAndDeathOffersARestart() {
        // Waits up to 200 frames for the enemy near x 800 to lower health; x 1332 then stands on
        // harmful cells.
        Game.teleport(800, 360);
        int health = GameCanvas.healthCurrent;
        assertTrue("the enemy comes and hurts", Game.until(() -> GameCanvas.healthCurrent < health, 200));
        Game.teleport(1332, 360);
        int hurt = GameCanvas.healthCurrent;
        Game.frames(30);
        assertTrue("hurt cells", GameCanvas.healthCurrent < hurt);
        Game.teleport(1764, 360);
        // State 12 offers the restart after death, with track 2. FIRE restarts at the level's
        // start, x 60, with full health.
        assertTrue("a fall in the pit kills", Game.until(() -> GameCanvas.gameState == 12, 100));
        assertEquals(2, Game.getInt("musicTrack"));
        Game.press(Game.FIRE);
        assertEquals(8, GameCanvas.gameState);
        assertEquals("restarted from the level's start", 60, GameCanvas.player.posX);
        assertEquals(GameCanvas.healthMax, GameCanvas.healthCurrent);
    }

    @Test
    public void c_pickupsStarsCoinsChestAndItemBox() {
        // flagBits is cleared before the health pickup at 252,288, and the assertion expects text
        // 52, which dismissTexts records in Game.lastText. Health goes from 30 to 40.
        GameCanvas.healthCurrent = 30;
        GameCanvas.flagBits = 0;
        Game.teleport(252, 288);
        Game.play(20);
        assertEquals("the first health shows its text", 52, Game.lastText);
        assertEquals(40, GameCanvas.healthCurrent);
        int max = GameCanvas.healthMax;
        // Four stars 48 apart from x 396. After the fourth, state 32 is awaited, healthMax rises
        // by 20 and bonusStars is back at 0.
        for (int i = 0; i < 4; i++) {
            Game.teleport(396 + 48 * i, 360);
        }
        Game.until(() -> GameCanvas.gameState == 32, 20);
        Game.frames(15);
        Game.play(5);
        assertEquals("four stars raise health", max + 20, GameCanvas.healthMax);
        assertEquals(0, GameCanvas.bonusStars);
        int coins = GameCanvas.coinCount;
        Game.teleport(732, 360);
        Game.play(20);
        assertTrue(GameCanvas.coinCount > coins);
        // The item box, type 52, is fetched before the attack at 980 and must reach state 101. The
        // chest at 1050 is judged by a rise in the count of type-35 actors.
        GameObject box = Game.actor(52);
        Game.teleport(980, 360);
        Game.press(Game.FIRE);
        Game.frames(3);
        assertEquals("the item box opens", 101, box.state);
        Game.frames(30);
        Game.teleport(1050, 360);
        int drops = Game.count(35);
        Game.press(Game.FIRE);
        Game.frames(3);
        assertTrue("the chest drops coins", Game.count(35) > drops);
    }

    @Test
    public void d_checkpointSavesAndARestartRestoresIt() throws Exception {
        // Star id 5 near x 396 is collected first, so the restart later shows whether the
        // checkpoint remembers collected pickups.
        Game.teleport(396, 360);
        Game.play(20);
        GameObject star = GameCanvas.findActorById(5);
        assertNull("collected", star);
        // 77 coins at the checkpoint and 5 before dying let the restored value show which one was
        // saved.
        GameCanvas.coinCount = 77;
        Game.teleport(1212, 360);
        Game.frames(2);
        // saveData in memory holds the checkpoint x at offset 16, while the stored record still
        // has the level's start, 60, as its save point.
        assertEquals("the checkpoint is kept", 1212, GameCanvas.readShortAt(GameCanvas.saveData, 16));
        assertEquals(77, GameCanvas.readShortAt(GameCanvas.saveData, 29));
        byte[] saved = Game.record();
        assertEquals("the record keeps the level's start save point", 60, GameCanvas.readShortAt(saved, 16));
        assertNotEquals(0, GameCanvas.readShortAt(saved, 14));
        assertNull("a checkpoint works once", Game.actor(23));
        GameCanvas.coinCount = 5;
        Game.teleport(1764, 360);
        assertTrue(Game.until(() -> GameCanvas.gameState == 12, 100));
        Game.press(Game.FIRE);
        assertEquals(1212, GameCanvas.player.posX);
        assertEquals(77, GameCanvas.coinCount);
        assertNull("the collected star stays gone", GameCanvas.findActorById(5));
        assertTrue("an uncollected star is back", GameCanvas.findActorById(6) != null);
    }

    @Test
    public void d1_aPickupBackAfterARestartStaysAtTheNextCheckpoint() {
        // The star is collected before any checkpoint, so the death brings it back. Reaching 1212
        // after that saves it as present, and the next death keeps it there.
        Game.teleport(396, 360);
        Game.play(20);
        assertNull("collected", GameCanvas.findActorById(5));
        Game.teleport(1764, 360);
        assertTrue(Game.until(() -> GameCanvas.gameState == 12, 100));
        Game.press(Game.FIRE);
        assertTrue("back from the level's start", GameCanvas.findActorById(5) != null);
        Game.teleport(1212, 360);
        Game.teleport(1764, 360);
        assertTrue(Game.until(() -> GameCanvas.gameState == 12, 100));
        Game.press(Game.FIRE);
        assertEquals(1212, GameCanvas.player.posX);
        assertTrue("still there after the next checkpoint", GameCanvas.findActorById(5) != null);
    }

    @Test
    public void d2_anEnemyWithALifeLeftComesBackWithItsHealth() {
        Game.quitLevel();
        Game.toLevel(1);
        // Enemy id 5 in level 1 starts with one life. invincible keeps the player alive through up
        // to 40 attack rounds, which stop when lives reaches 0.
        GameObject enemy = GameCanvas.findActorById(5);
        assertEquals(1, Game.getInt(enemy, "lives"));
        GameObject.invincible = true;
        Game.teleport(enemy.posX - 30, 360);
        for (int i = 0; i < 40 && Game.getInt(enemy, "lives") == 1; i++) {
            // Set each round so the attack faces the enemy on whichever side it now is.
            GameCanvas.player.facingLeft = enemy.posX < GameCanvas.player.posX;
            Game.press(Game.FIRE);
            Game.frames(6);
        }
        GameObject.invincible = false;
        assertEquals("killed once", 0, Game.getInt(enemy, "lives"));
        assertEquals("rebuilt from its record", 30, Game.getInt(enemy, "health"));
    }

    @Test
    public void e_levelEndSavesAndTheNextLevelRestartsFromItsStart() throws Exception {
        // 340 coins and healthMax 80 go into the checkpoint at 1212, then 400 coins before the
        // end, so later checks can tell which save was restored.
        GameCanvas.coinCount = 340;
        GameCanvas.healthMax = 80;
        Game.teleport(1212, 360);
        GameCanvas.coinCount = 400;
        Game.teleport(2250, 360);
        Game.hold(Game.RIGHT, 10);
        // State 15 is the stats screen with track 1. After 25 frames, currentLevel is already 1
        // and byte 13 of the record is 1.
        assertEquals(15, GameCanvas.gameState);
        assertEquals(1, Game.getInt("musicTrack"));
        Game.frames(25);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(1, Game.record()[13]);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(9, GameCanvas.gameState);
        assertTrue(Game.until(() -> GameCanvas.gameState == 8, 100));
        assertEquals(1, GameCanvas.currentLevel);
        int coins = GameCanvas.coinCount;
        Game.until(() -> GameCanvas.gameState == 33, 300);
        Game.play(10);
        GameCanvas.coinCount = 5;
        // Pause menu row 1, restart, accepted with the left soft key. It must put the player at x
        // 60 with the coins level 2 began with, not the 5 set just before.
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        assertEquals("the pause menu's restart puts the player at level 2's start", 60, GameCanvas.player.posX);
        assertEquals("with the coins level 2 began with", coins, GameCanvas.coinCount);
        GameCanvas.coinCount = 5;
        // With health 1 the player is killed near x 300, and the restart there must again restore
        // the starting coins and keep healthMax 80.
        GameCanvas.healthCurrent = 1;
        Game.teleport(300, 360);
        assertTrue("killed before column 50", Game.until(() -> GameCanvas.gameState == 12, 200));
        Game.press(Game.FIRE);
        assertEquals(coins, GameCanvas.coinCount);
        assertEquals(80, GameCanvas.healthMax);
    }

    @Test
    public void f_theSixthLevelEndsInTheEnding() {
        Game.quitLevel();
        // Past the stats, level index 5 leads to state 100. Sixteen rounds of one frame and a FIRE
        // step through it to state 27, and FIRE with the right soft key then return to the main
        // menu.
        Game.toLevel(5);
        Game.teleport(2250, 360);
        Game.hold(Game.RIGHT, 10);
        Game.frames(25);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(100, GameCanvas.gameState);
        for (int i = 0; i < 16; i++) {
            Game.frame();
            Game.press(Game.FIRE);
        }
        assertEquals("the ending invites to more games", 27, GameCanvas.gameState);
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, GameCanvas.gameState);
    }
}
