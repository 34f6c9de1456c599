import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    /** Starts the MIDlet once per test JVM, with the JAD's properties (or another JAD). */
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
}
