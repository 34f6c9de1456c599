import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless launcher, stops its own frame loop, and then drives
 * frames from the test's thread: keys through keyPressed/keyReleased, one paint per frame.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = 42, POUND = 35;
    static GameCanvas canvas;
    static Graphics screen;

    /** Starts the MIDlet once per test JVM, with the properties of the JAD given. */
    static void start(String jad) throws InterruptedException {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad,
                "GloftSOFD"});
        for (int i = 0; i < 200 && (GloftSOFD.canvas == null || !GloftSOFD.canvas.isShown()); i++) {
            Thread.sleep(20);
        }
        canvas = GloftSOFD.canvas;
        GameCanvas.pause();
        Thread.sleep(300);
        screen = Image.createImage(640, 360).getGraphics();
        // On a slow start the MIDlet's thread may not have drawn its first frame before the pause.
        if (GameCanvas.gameState == 18) {
            frame();
        }
    }

    static void start() throws InterruptedException {
        start("app.jad");
    }

    static void frame() {
        canvas.paint(screen);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A press seen by the game as one frame's "just pressed" key. */
    static void press(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    /** Holds a key down for a number of frames. */
    static void hold(int key, int count) {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
        frame();
    }

    /** A touch and its release at one point. */
    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frame();
        canvas.pointerReleased(x, y);
        frame();
    }

    /** Runs frames until the condition holds; false when it did not within the limit. */
    static boolean until(BooleanSupplier condition, int limit) {
        for (int i = 0; i < limit; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            frame();
        }
        return condition.getAsBoolean();
    }

    /** From the start: logo, title, press 5, main menu. */
    static void toMenu() {
        until(() -> GameCanvas.gameState == 20, 100);
        press('5');
        until(() -> GameCanvas.gameState == 2, 60);
        frames(2);
    }

    /** Loads a level as the level menu does and plays until its intro text is confirmed. */
    static void toLevel(int level) {
        GameCanvas.currentLevel = level;
        GameCanvas.setGameState(9);
        until(() -> GameCanvas.gameState == 8, 100);
        until(() -> GameCanvas.gameState == 33, 300);
        press(FIRE);
        frame();
    }

    /** Leaves a level as a player does: pause menu, quit to menu, yes. */
    static void quitLevel() {
        until(() -> GameCanvas.gameState == 33 || getInt("letterboxHeight") == 0, 300);
        frame();
        dismissTexts();
        press(LEFT_SOFT);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(LEFT_SOFT);
    }

    /** The last text that play showed and a helper here confirmed. */
    static int lastText = -1;

    /** Confirms any text shown during play. */
    static void dismissTexts() {
        while (GameCanvas.gameState == 33 || GameCanvas.gameState == 32) {
            if (GameCanvas.gameState == 33) {
                lastText = GameCanvas.pendingTextId;
            }
            press(FIRE);
        }
    }

    /**
     * Puts the player at a point and plays until the camera has caught up, confirming texts on the
     * way.
     */
    static void teleport(int x, int y) {
        GameCanvas.player.posX = x;
        GameCanvas.player.posY = y;
        int camera = Math.max(0, Math.min(x - 320, getInt("worldWidth") - 640));
        for (int i = 0; i < 600 && Math.abs(GameCanvas.cameraX - camera) >= 100; i++) {
            dismissTexts();
            frame();
        }
        play(10);
    }

    /** Frames of play, confirming texts as they come. */
    static void play(int count) {
        for (int i = 0; i < count; i++) {
            dismissTexts();
            frame();
        }
        dismissTexts();
    }

    /** The first actor of a type, or null. */
    static GameObject actor(int type) {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].type == type) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    static int count(int type) {
        int n = 0;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].type == type) {
                n++;
            }
        }
        return n;
    }

    /** A private member of the game's classes. */
    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get(GameCanvas.class, null, name);
    }

    static int getInt(String name) {
        return (Integer) get(name);
    }

    static int getInt(GameObject o, String name) {
        return (Integer) get(GameObject.class, o, name);
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The game's save record as the record store holds it. */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("/dvseed.sav", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
