/*
 * Stores a hand-built save record under the game's record-store name, then builds a new canvas as
 * a fresh start would and checks that coins, maximum health, combo level and the menu's unlock and
 * screen settings come back from it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void savedProgressIsReadBackAtTheNextStart() throws Exception {
        Game.start();
        byte[] saved = new byte[200];
        saved[13] = 2;
        GameCanvas.writeShort(saved, 14, (short) 7);
        // By the assertions below, the short at 29 returns as the coin count, at 23 as maximum
        // health and at 33 as the combo level.
        GameCanvas.writeShort(saved, 29, (short) 345);
        GameCanvas.writeShort(saved, 23, (short) 80);
        GameCanvas.writeShort(saved, 33, (short) 2);
        RecordStore rs = RecordStore.openRecordStore("/dvseed.sav", true);
        rs.addRecord(saved, 0, 200);
        rs.closeRecordStore();
        // A new start: fresh save data and screen flag, as the class's own initialisers set them.
        GameCanvas.saveData = new byte[200];
        Game.set("needsRedraw", true);
        // Building the canvas is what reads the stored record back into the static fields checked
        // next.
        Game.canvas = new GameCanvas();
        assertEquals(345, GameCanvas.coinCount);
        assertEquals(80, GameCanvas.healthMax);
        assertEquals(2, GameObject.comboLevel);
        Game.toMenu();
        assertEquals(2, GameCanvas.gameState);
        assertEquals("three levels unlocked", 3, Game.getInt("unlockedLevels"));
        assertEquals("continue and level select are offered", 3, Game.getInt("screenMode"));
    }
}
