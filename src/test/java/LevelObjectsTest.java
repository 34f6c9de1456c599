/*
 * Plays levels 2 and 3 in one MIDlet run and checks the moving and breakable objects by driving
 * the player with keys, then reading actor state and tiles. NAME_ASCENDING makes the letter
 * prefixes the run order. Each test starts where the last one left the player and the level: d_
 * quits level 2 for level 3, and e_ and f_ play level 3 as d_ left it. Actors are found by type
 * through Game.actor, which returns the first actor of that type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Lifts, platforms, floors, weights, switches, hazards, walls, doors and pushing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelObjectsTest {

    /**
     * Runs once for the class, so the tests share this level instead of reloading it.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMenu();
        Game.toLevel(2);
    }

    @Test
    public void a_theLiftCarriesThePlayerUpItsTrack() {
        Game.teleport(380, 360);
        Game.hold(Game.RIGHT, 7);
        GameObject lift = Game.actor(33);
        // Waits up to 30 frames for the lift to reach state 102 after the player walks onto it,
        // then gives it 300 frames to finish its track.
        assertTrue(Game.until(() -> lift.state == 102, 30));
        Game.frames(300);
        assertEquals("at the top of its track", 120, lift.bounds[1]);
        assertTrue("with the player on it", GameCanvas.player.posY < 130);
    }

    @Test
    public void b_aPlatformSwingsOnItsRope() {
        Game.teleport(800, 360);
        GameObject swing = Game.actor(50);
        assertEquals(101, swing.state);
        int x = swing.posX;
        int y = swing.posY;
        Game.frames(10);
        assertNotEquals(x, swing.posX);
        assertNotEquals(y, swing.posY);
    }

    @Test
    public void c_aHitRopeDropsThePlatformAndTheFloorCollapses() {
        Game.teleport(1300, 360);
        Game.hold(Game.RIGHT, 6);
        Game.frames(5);
        Game.press(Game.FIRE);
        Game.frames(40);
        // actor(45) is null once no type-45 actor is left in the table.
        assertNull("the floor collapsed", Game.actor(45));
        assertTrue("and the player fell", GameCanvas.player.posY > 360);
    }

    @Test
    public void d_aWeightLandsOnTheSwitchThatTurnsTheHazardOff() {
        Game.quitLevel();
        Game.toLevel(3);
        GameObject hazard = Game.actor(5);
        Game.teleport(420, 360);
        Game.hold(Game.RIGHT, 3);
        Game.frames(3);
        Game.press(Game.FIRE);
        Game.frames(20);
        assertEquals("landed", 102, Game.actor(53).state);
        assertEquals("switched on", 100, Game.actor(38).state);
        assertEquals("the hazard is off", 3, hazard.state);
        // With the hazard off, standing at x 540 must leave healthCurrent unchanged.
        int health = GameCanvas.healthCurrent;
        Game.teleport(540, 360);
        assertEquals(health, GameCanvas.healthCurrent);
    }

    @Test
    public void e_attacksBreakTheWallAndOpenTheDoor() {
        Game.teleport(780, 360);
        // Six rounds of walking right and then attacking. Afterwards two tiles are read to see
        // whether the wall's cells broke.
        for (int i = 0; i < 6; i++) {
            Game.hold(Game.RIGHT, 4);
            Game.press(Game.FIRE);
            Game.frames(8);
        }
        assertEquals("the lower cells broke", 0, GameCanvas.getTile(36, 14));
        assertEquals(24, GameCanvas.getTile(34, 11));
        Game.hold(Game.RIGHT, 20);
        assertTrue("through the gap", GameCanvas.player.posX > 900);
        Game.teleport(1060, 360);
        Game.hold(Game.RIGHT, 10);
        assertTrue("the door blocks", GameCanvas.player.posX < 1104);
        // Two attacks, each given 20 frames, must remove the type-30 actor, which lets the player
        // walk past x 1130.
        for (int i = 0; i < 2; i++) {
            Game.press(Game.FIRE);
            Game.frames(20);
        }
        assertNull("opened", Game.actor(30));
        Game.hold(Game.RIGHT, 20);
        assertTrue(GameCanvas.player.posX > 1130);
    }

    @Test
    public void f_thePlayerAndAnEnemyPushEachOther() {
        GameObject enemy = Game.actor(1);
        Game.teleport(enemy.posX - 60, 360);
        assertTrue(enemy.pushable);
        // Thirty frames of walking right must still leave the player to the left of the enemy's
        // posX.
        Game.hold(Game.RIGHT, 30);
        assertTrue("the player does not walk through it", GameCanvas.player.posX < enemy.posX);
    }
}
