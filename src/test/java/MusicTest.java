/*
 * Follows one path through the game and reads musicTrack, the track the game last asked for, after
 * each step. The path runs from the menu to level 0, a death in the pit at x 1764, the restart,
 * the level's end past x 2250, and then level 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Each screen asks the MIDI player for its own track. */
public class MusicTest {

    static int track() {
        return Game.getInt("musicTrack");
    }

    @Test
    public void eachScreenAsksForItsTrack() throws Exception {
        Game.start();
        Game.toMenu();
        assertEquals("title and menu", 0, track());
        Game.toLevel(0);
        assertEquals("a level", 3, track());
        Game.teleport(1764, 360);
        Game.until(() -> GameCanvas.gameState == 12, 100);
        assertEquals("the restart dialog", 2, track());
        Game.press(Game.FIRE);
        assertEquals(3, track());
        Game.teleport(2250, 360);
        Game.hold(Game.RIGHT, 10);
        assertEquals("the stats", 1, track());
        Game.quitLevel();
        Game.toLevel(4);
        assertEquals("level 5 has its own", 4, track());
    }
}
