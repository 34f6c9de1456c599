/*
 * Stand-in for the vendor's promotion overlay ("more games"), an ad service that is not rebuilt
 * here. It is enabled, shows a plain screen with the title it was opened with, and closes on back,
 * select or a tap.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Overlay {
    private static final int KEY_SELECT = 25;
    private static final int KEY_BACK = 26;
    private static int width = 640;
    private static int height = 360;
    private static String title = "";
    private static boolean tapped;

    static void init(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    static boolean isEnabled() {
        return true;
    }

    static void open(String text, int mode) {
        title = text;
        tapped = false;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    static boolean handleKey(int key) {
        boolean close = key == KEY_BACK || key == KEY_SELECT || tapped;
        tapped = false;
        return close;
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    static void pointerPressed(int x, int y) {
    }

    static void pointerReleased(int x, int y) {
        tapped = true;
    }

    static void pointerDragged(int x, int y) {
    }
}
