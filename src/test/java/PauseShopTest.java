/*
 * Runs one level 0 session after typing the menu code 1026, checking the pause menu's rows, the
 * shop and the in-play cheat keys in the order of the name prefixes. pause(row) opens the pause
 * menu with the left soft key and confirms a row after DOWN presses from the top, so it relies on
 * the selection starting at the first row. Each test leaves the game in play, state 8, for the
 * next, except g_, which exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu, the shop and the cheat keys during play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseShopTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMenu();
        // The same code that unlocks every level on the main menu, typed before the level loads.
        for (char key : "1026".toCharArray()) {
            Game.press(key);
        }
        Game.toLevel(0);
    }

    /** Opens the pause menu and picks a row. */
    static void pause(int row) {
        Game.press(Game.LEFT_SOFT);
        assertEquals(14, GameCanvas.gameState);
        for (int i = 0; i < row; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void a_pauseMenuResumesRestartsAndTogglesSound() {
        pause(0);
        assertEquals(8, GameCanvas.gameState);
        Game.hold(Game.RIGHT, 20);
        pause(1);
        assertEquals("restart asks first", 6, Game.getInt("dialogType"));
        // Accepting restart puts the player back at x 60 after the 20 frames of walking right.
        Game.press(Game.LEFT_SOFT);
        assertEquals(8, GameCanvas.gameState);
        assertEquals("back at the start", 60, GameCanvas.player.posX);
        Game.play(300);
        boolean sound = (Boolean) Game.get("soundEnabled");
        pause(2);
        assertEquals(!sound, Game.get("soundEnabled"));
        // Two UPs from the sound row bring the selection back to the first row, and FIRE there
        // resumes play.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(8, GameCanvas.gameState);
    }

    @Test
    public void b_pauseMenuHelpReturnsToIt() {
        pause(3);
        assertEquals(5, GameCanvas.gameState);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(14, GameCanvas.gameState);
        // Reset to 0 so FIRE picks the first row, whatever row returning from help left selected.
        Game.set("menuIndex", 0);
        Game.press(Game.FIRE);
        assertEquals(8, GameCanvas.gameState);
    }

    @Test
    public void c_hidingTheCanvasPauses() {
        Game.canvas.hideNotify();
        assertEquals(14, GameCanvas.gameState);
        Game.canvas.showNotify();
        // showNotify lets the MIDlet's thread paint again: the test drives the frames.
        GameCanvas.pause();
        Game.press(Game.FIRE);
        assertEquals(8, GameCanvas.gameState);
    }

    @Test
    public void d_shopTransfersCoinsUpToTheGoalAndLevelsUp() {
        // 600 coins is more than the combo goal. Holding FIRE spends coins until the goal is met
        // and then stops, and the 100 left over show that 500 were spent.
        GameCanvas.coinCount = 600;
        Game.press(Game.RIGHT_SOFT);
        assertEquals(31, GameCanvas.gameState);
        Game.press(Game.DOWN);
        assertEquals("the combo row", 1, Game.getInt("menuSelection"));
        // FIRE is held, not pressed, and frames run for up to 400 until upgradeMessageShown turns
        // true.
        Game.canvas.keyPressed(Game.FIRE);
        assertTrue(Game.until(() -> (Boolean) Game.get("upgradeMessageShown"), 400));
        Game.canvas.keyReleased(Game.FIRE);
        assertEquals(1, GameObject.comboLevel);
        assertEquals("exactly the goal was spent", 100, GameCanvas.coinCount);
        assertEquals("the next level starts from 0", 0, GameCanvas.upgradeScores[1]);
        Game.press(Game.LEFT_SOFT);
        assertFalse((Boolean) Game.get("upgradeMessageShown"));
        // With no coins the same FIRE opens dialog type 2 instead. Then the left soft key and the
        // right soft key bring the game back to play.
        GameCanvas.coinCount = 0;
        Game.press(Game.FIRE);
        assertEquals("no coins", 2, Game.getInt("dialogType"));
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(8, GameCanvas.gameState);
    }

    @Test
    public void e_cheatKeysGiveGodModeAndFlight() {
        // STAR sets invincibility and 9999 coins, and POUND sets flightMode. Pressing each again
        // clears it, and 60 frames of play follow before f_ opens the pause menu.
        Game.press(Game.STAR);
        assertTrue(GameObject.invincible);
        assertEquals(9999, GameCanvas.coinCount);
        Game.press(Game.POUND);
        assertTrue(GameObject.flightMode);
        int y = GameCanvas.player.posY;
        Game.hold(Game.UP, 5);
        assertTrue("flies up", GameCanvas.player.posY < y - 50);
        Game.press(Game.POUND);
        Game.press(Game.STAR);
        assertFalse(GameObject.invincible);
        assertFalse(GameObject.flightMode);
        Game.play(60);
    }

    @Test
    public void f_quitToMenuUnloadsTheLevel() {
        // Row 4 quits to the menu once the left soft key accepts, and tileMap is then null. Level
        // 0 is loaded again so g_ starts in play.
        pause(4);
        Game.press(Game.LEFT_SOFT);
        assertEquals(2, GameCanvas.gameState);
        assertNull(Game.get("tileMap"));
        Game.toLevel(0);
    }

    @Test
    public void g_exitFromThePauseMenuEndsTheGame() {
        // Row 5 exits; accepting it reaches state 11, the state ExitTest reaches from the main
        // menu.
        pause(5);
        Game.press(Game.LEFT_SOFT);
        assertEquals(11, GameCanvas.gameState);
    }
}
