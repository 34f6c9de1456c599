/*
 * Checks that the main menu's sixth item opens a confirmation dialog, leads to game state 11, and
 * that the canvas's run loop then stops. loopRuns finds the loop by searching every live thread's
 * stack for GameCanvas.run, so it needs no handle on the MIDlet's thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    static boolean loopRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exitAsksThenEndsTheLoopAndTheMidlet() throws Exception {
        Game.start();
        Game.toMenu();
        assertTrue(loopRuns());
        for (int i = 0; i < 5; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertTrue("a confirmation first", (Boolean) Game.get("dialogActive"));
        // The right soft key answers no and keeps the menu in state 2, so FIRE reopens the dialog
        // for the left soft key's yes.
        Game.press(Game.RIGHT_SOFT);
        assertEquals("no keeps the game", 2, GameCanvas.gameState);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        assertEquals(11, GameCanvas.gameState);
        // Polls at most 50 times 20 ms, since the loop ends on its own thread.
        for (int i = 0; i < 50 && loopRuns(); i++) {
            Thread.sleep(20);
        }
        assertFalse("the run loop ended and destroyed the MIDlet", loopRuns());
    }
}
