/*
 * Checks the three ways from the main menu into a level, all in one MIDlet run. The @Before method
 * puts every test back on the main menu, quitting through the pause menu first when a level is in
 * play or showing text. unlock() fakes progress by setting unlockedLevels, which gives the long
 * menu with continue and level select. loads() asserts that loading, state 9, has already dropped
 * the previous tileMap before it waits for play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, continue and level select, each from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMenu();
    }

    /** Quits a level through the pause menu, back to the main menu. */
    @Before
    public void menu() {
        if (GameCanvas.gameState == 8 || GameCanvas.gameState == 33) {
            Game.quitLevel();
        }
        // Forced even after quitLevel, so a test that stopped on another screen still starts from
        // the menu; two frames run before the first key.
        GameCanvas.setGameState(2);
        Game.frames(2);
    }

    /** The main menu again, with the given levels unlocked. */
    static void unlock(int levels) {
        Game.set("unlockedLevels", levels);
        GameCanvas.setGameState(2);
        // Zeroed so the DOWN presses that follow count from the first row.
        Game.set("menuIndex", 0);
        Game.set("menuTopIndex", 0);
        Game.frames(2);
    }

    static void loads(int level) {
        assertEquals(9, GameCanvas.gameState);
        assertEquals("the last level was unloaded", null, Game.get("tileMap"));
        assertTrue(Game.until(() -> GameCanvas.gameState == 8, 100));
        assertEquals(level, GameCanvas.currentLevel);
        assertNotNull(GameCanvas.player);
        assertNotNull("the level's attack effect", GameCanvas.attackEffect);
    }

    @Test
    public void a_newGameTellsTheStoryThenLoadsLevelOne() {
        Game.press(Game.FIRE);
        assertEquals(22, GameCanvas.gameState);
        // RIGHT_SOFT on state 22 turns the story to its second page, and FIRE then starts level 0.
        Game.press(Game.RIGHT_SOFT);
        assertEquals("the story pages", 1, Game.getInt("currentPage"));
        Game.press(Game.FIRE);
        loads(0);
        assertEquals(3, Game.getInt("musicTrack"));
        Game.hold(Game.RIGHT, 30);
        assertTrue("play runs", GameCanvas.player.posX > 60);
    }

    @Test
    public void b_newGameWithProgressAsksFirst() {
        unlock(3);
        assertEquals(3, Game.getInt("screenMode"));
        Game.press(Game.FIRE);
        assertTrue((Boolean) Game.get("dialogActive"));
        // Dialog type 5 asks before discarding progress. The left soft key accepts, so
        // unlockedLevels falls back to 1 and the story opens.
        assertEquals(5, Game.getInt("dialogType"));
        Game.press(Game.LEFT_SOFT);
        assertEquals(22, GameCanvas.gameState);
        assertEquals("progress starts again", 1, Game.getInt("unlockedLevels"));
    }

    @Test
    public void c_continueStartsTheLastUnlockedLevel() {
        unlock(3);
        // With three levels unlocked, the second row continues at level index 2, the last unlocked
        // one.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        loads(2);
    }

    @Test
    public void d_levelSelectListsUnlockedLevels() {
        unlock(4);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2, Game.getInt("screenMode"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals("back returns to the menu", 3, Game.getInt("screenMode"));
        // Reopens the level list; three DOWNs from its first row pick level index 3, the fourth of
        // the four unlocked.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        loads(3);
        Game.until(() -> GameCanvas.gameState == 33, 300);
        Game.play(10);
        // After the intro text is confirmed, the left soft key opens the pause menu and FIRE on
        // its first row resumes.
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.FIRE);
        assertEquals("the pause menu's first row resumes", 8, GameCanvas.gameState);
    }
}
