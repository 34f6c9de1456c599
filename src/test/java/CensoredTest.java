/*
 * Starts the MIDlet with the properties of a separate JAD, checks that the game reads it as
 * censored, and attacks the first type-1 actor in level 0. After each FIRE it asserts that no hit
 * effect is alive. The loop stops at the first hit that lowers the enemy's health or after ten
 * tries, and the final assertion shows that a hit did land.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CensoredTest {

    /** Hit effects spawned since the level started: type 39 in action 1. */
    static int hitEffects() {
        int n = 0;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            GameObject o = GameCanvas.actors[i];
            if (o != null && o.type == 39 && o.action == 1) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void censoredTurnsTheHitEffectsOff() throws Exception {
        Game.start("src/test/resources/censored.jad");
        Game.toMenu();
        assertTrue(GameCanvas.censored);
        Game.toLevel(0);
        GameObject enemy = Game.actor(1);
        Game.teleport(enemy.posX - 40, 360);
        int health = Game.getInt(enemy, "health");
        for (int i = 0; i < 10 && Game.getInt(enemy, "health") == health; i++) {
            Game.press(Game.FIRE);
            assertEquals(0, hitEffects());
            Game.frames(6);
        }
        assertTrue("the enemy was hit", Game.getInt(enemy, "health") < health);
    }
}
