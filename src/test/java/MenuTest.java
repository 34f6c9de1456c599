/*
 * Drives one MIDlet run from its logo through every main menu item, in the order given by the test
 * names' letter prefixes, since each test starts on the screen the previous one left. select()
 * moves by keys only, so touch is checked separately in b_. State is read through Game's
 * reflective getters on GameCanvas's private fields, such as menuIndex, screenMode and
 * soundEnabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the main menu's items, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /** Selects the main menu's item at a position by keys, from the top. */
    static void select(int index) {
        // Six UP presses first put the selection on the top row, so select(2) means the third item
        // whatever row was selected before.
        for (int i = 0; i < 6; i++) {
            Game.press(Game.UP);
        }
        for (int i = 0; i < index; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void a_startShowsLogoLoadsResourcesAndReachesTheMenu() {
        // Read before any frame is driven here: Game.start runs a frame itself only when the state
        // is 18.
        assertEquals(0, GameCanvas.gameState);
        Game.frames(2);
        assertNotNull(GameCanvas.fontSprite);
        assertNotNull(GameCanvas.sprites[2]);
        assertNotNull(GameCanvas.sprites[5]);
        assertEquals(3, GameCanvas.intTables.length);
        // cosLookup returns values scaled so that 256 stands for one, which is cos 0.
        assertEquals("a rope hangs straight down at angle 0", 256, GameCanvas.cosLookup(0));
        assertTrue(Game.until(() -> GameCanvas.gameState == 20, 100));
        // Thirty frames without a key show that the title does not leave state 20 on its own.
        Game.frames(30);
        assertEquals("the title waits for 5", 20, GameCanvas.gameState);
        Game.press('5');
        assertTrue(Game.until(() -> GameCanvas.gameState == 2, 60));
        assertNotNull("the player's sheet loads behind the title", GameCanvas.sprites[3]);
        assertEquals("no progress: the short menu", 0, Game.getInt("screenMode"));
    }

    @Test
    public void b_menuMovesByKeysAndTouch() throws Exception {
        Game.frames(2);
        select(0);
        // The first item leads to state 22. setGameState(2) then forces the menu back, whatever
        // the left soft key led to.
        assertEquals(22, GameCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        GameCanvas.setGameState(2);
        Game.frames(2);
        Game.press(Game.DOWN);
        assertEquals(1, Game.getInt("menuIndex"));
        // The third DOWN moves past the visible window, so menuTopIndex becomes 1. Three UPs then
        // bring both back to 0, which is checked as their sum.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals("the window scrolls", 1, Game.getInt("menuTopIndex"));
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(0, Game.getInt("menuTopIndex") + Game.getInt("menuIndex"));
        boolean sound = (Boolean) Game.get("soundEnabled");
        // A tap at y 270 selects the third row at once. The 200 ms sleep lets real time pass
        // before frames are driven, and only then does the tap's confirmation flip soundEnabled.
        // The second tap flips it back.
        Game.tap(320, 270);
        assertEquals(2, Game.getInt("menuIndex"));
        Thread.sleep(200);
        Game.frames(3);
        assertEquals("a tap on the third row confirms it", !sound, Game.get("soundEnabled"));
        Game.tap(320, 270);
        Thread.sleep(200);
        Game.frames(3);
        assertEquals(sound, Game.get("soundEnabled"));
    }

    @Test
    public void c_soundTurnsOffAndOn() {
        // b_ ends with sound as it began, and this test expects that to be on, so select(2) turns
        // it off and FIRE on the same row turns it back on.
        select(2);
        assertFalse((Boolean) Game.get("soundEnabled"));
        Game.press(Game.FIRE);
        assertTrue((Boolean) Game.get("soundEnabled"));
        assertEquals("turning sound on plays its track", 5, Game.getInt("musicTrack"));
    }

    @Test
    public void d_helpPagesForwardAndBack() {
        select(3);
        assertEquals(5, GameCanvas.gameState);
        Game.frames(2);
        assertTrue(Game.getInt("pageCount") >= 2);
        Game.press(Game.RIGHT);
        assertEquals(1, Game.getInt("currentPage"));
        Game.press(Game.LEFT);
        assertEquals(0, Game.getInt("currentPage"));
        // LEFT from page 0 goes to the last page, pageCount - 1.
        Game.press(Game.LEFT);
        assertEquals("paging wraps", Game.getInt("pageCount") - 1, Game.getInt("currentPage"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void e_aboutShowsTheJadVersion() {
        // pageCount is zeroed first, so the value 1 read later can only come from laying out the
        // about text.
        Game.set("pageCount", 0);
        select(4);
        assertEquals(6, GameCanvas.gameState);
        Game.frames(2);
        assertEquals("1.0.0", GloftSOFD.app.getAppProperty("MIDlet-Version"));
        assertEquals("the text with the version in it was laid out", 1, Game.getInt("pageCount"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, GameCanvas.gameState);
    }

    @Test
    public void f_moreGamesOpensClosesAndTheBadgeStaysGone() throws Exception {
        // Starts at 0 because Game.start uses an in-memory record store, created fresh by the
        // --rms memory option.
        assertEquals(0, (byte) Game.get("moreGamesVisited"));
        select(1);
        assertEquals(7, GameCanvas.gameState);
        // Byte 21 of record 1 holds the visit flag, written as soon as the screen opens.
        assertEquals("the visit is saved", 1, Game.record()[21]);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(1, (byte) Game.get("moreGamesVisited"));
        select(1);
        Game.tap(320, 180);
        Game.frame();
        assertEquals("a tap closes it too", 2, GameCanvas.gameState);
    }

    @Test
    public void g_menuCodeUnlocksEveryLevel() {
        // The digits 1, 0, 2, 6 typed on the main menu set cheatActive, unlock all six levels and
        // switch the menu to screenMode 3.
        Game.press('1');
        Game.press('0');
        Game.press('2');
        Game.press('6');
        assertTrue((Boolean) Game.get("cheatActive"));
        assertEquals(6, Game.getInt("unlockedLevels"));
        assertEquals("the long menu with continue and level select", 3, Game.getInt("screenMode"));
    }
}
