/*
 * Tests the game's lower layers through Game helpers that take a method or field name: pack
 * entries read from two chunk files in any order, frame boxes with facing and flips, a nested
 * part, a part over 127 px wide, and text wrapping and paging. The game is started and moved to
 * the menu once, before any test, so every test shares the same loaded sprite sheets and font.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: the pack reader, sprite boxes and flips, text wrapping and paging. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMenu();
    }

    /**
     * Writes the low bytes of value, least significant first; write keeps only the low 8 bits of
     * each shifted int, so 0x0102 over two bytes gives 02 then 01.
     */
    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** A chunk's offset table and its entries, each after one skipped byte. */
    static byte[] chunk(byte[] header, byte[]... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        // The first entry starts after the header and one 4-byte offset per entry plus a closing
        // one: 8 + 3 * 4 = 20 for the first file here, and 0 + 3 * 4 = 12 for the second.
        int offset = header.length + (entries.length + 1) * 4;
        for (byte[] e : entries) {
            le(out, offset, 4);
            // Each entry takes one byte more than its length because of the byte written before
            // it, so entries of 2 and 3 bytes give offsets 20 and 23 and an end of 27.
            offset += e.length + 1;
        }
        le(out, offset, 4);
        for (byte[] e : entries) {
            out.write(0xEE);
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    static byte[] read(int entry) {
        return (byte[]) Game.call("readEntry", new Class<?>[]{int.class}, entry);
    }

    @Test
    public void packEntriesComeFromTheirChunkInAnyOrder() throws Exception {
        File dir = new File(RulesTest.class.getResource("/censored.jad").toURI()).getParentFile();
        byte[] header = {4, 0, 2, 0, 0, 0, 2, 0};
        try (FileOutputStream f = new FileOutputStream(new File(dir, "pk"))) {
            f.write(chunk(header, new byte[]{1, 1}, new byte[]{2, 2, 2}));
        }
        try (FileOutputStream f = new FileOutputStream(new File(dir, "pk.1"))) {
            f.write(chunk(new byte[0], new byte[]{3}, new byte[]{4, 4, 4, 4}));
        }
        Game.call("openResource", new Class<?>[]{String.class}, "/pk");
        assertArrayEquals(new byte[]{4, 4, 4, 4}, read(3));
        assertArrayEquals(new byte[]{3}, read(2));
        assertArrayEquals("back to chunk 0, through its header", new byte[]{2, 2, 2}, read(1));
        assertArrayEquals("behind the stream: reopened", new byte[]{1, 1}, read(0));
        assertArrayEquals(new byte[]{2, 2, 2}, read(1));
        Game.call("closeResource", new Class<?>[0]);
    }

    @Test
    public void boxesFollowTheFrameAndMirrorWithTheFacing() {
        SpriteSheet player = GameCanvas.sprites[3];
        int[] box = new int[4];
        // Boxes return as left, top, right, bottom: the player's body is 22 by 44 px placed from
        // (-11, -44), so its right edge is -11 + 22 = 11 and its bottom -44 + 44 = 0.
        player.computeFrameBounds(box, 0, 0, 0, 0, 0, 0);
        assertArrayEquals("the body", new int[]{-11, -44, 11, 0}, box);
        player.computeFrameBounds(box, 0, 0, 1, 0, 0, 0);
        assertArrayEquals("no attack box while standing", new int[4], box);
        player.computeFrameBounds(box, 15, 0, 1, 0, 0, 0);
        assertArrayEquals("the attack reaches in front", new int[]{0, -44, 40, 0}, box);
        player.computeFrameBounds(box, 15, 0, 1, 1, 0, 0);
        assertArrayEquals("facing left, mirrored", new int[]{-40, -44, 0, 0}, box);
        player.computeFrameBounds(box, 14, 0, 0, 2, 0, 0);
        // Action 14 is a crouch, 28 px tall, so the body spans -28 to 0; the vertical flip turns
        // that into 0 to 28.
        assertArrayEquals("flipped vertically", new int[]{-11, 0, 11, 28}, box);
        // Slot 1 holds part 0 (8 x 4); slot 2 holds slot 1 nested at (10, 5), mirrored.
        SpriteSheet nested = new SpriteSheet();
        nested.parseData(new byte[]{0, 0, 1, 1, 0, 0, 1, 0, 8, 4, 2, 0, 0, 0, 0, 0, 1, 10, 5, 0x11, 0, 0, 3, 0,
                0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0}, 0, (byte) 1);
        nested.computeBounds(box, 2, -1, 0, 0, 0);
        assertArrayEquals("a nested part at its offset, mirrored", new int[]{0, 0, 10, 9}, box);
    }

    @Test
    public void aPartWiderThan127PixelsDrawsWhole() {
        SpriteSheet menus = GameCanvas.sprites[4];
        byte[] widths = (byte[]) Game.get(SpriteSheet.class, menus, "widths");
        Image image = Image.createImage(640, 60);
        // A width of 200 does not fit a signed byte and is stored as -56; the draw must still
        // cover all 200 px.
        widths[0] = (byte) 200;
        menus.drawFrame(image.getGraphics(), 0, 0, 0, 0);
        // Puts back part 0's width, 100 in the generated menus sheet, since later tests share that
        // sheet.
        widths[0] = 100;
        int[] pixel = new int[1];
        // The menus sheet fills its image in 128-px colour bands, so column 150 falls in band 1
        // and takes the second colour, 0xE0A040.
        image.getRGB(pixel, 0, 1, 150, 10, 1, 1);
        assertEquals("the image's second band, past 128 px", 0xE0A040, pixel[0] & 0xFFFFFF);
    }

    /** Whether the font drew on a row of a black image. */
    static boolean inked(Image image, int row) {
        int[] pixels = new int[640];
        image.getRGB(pixels, 0, 640, 0, row, 640, 1);
        for (int p : pixels) {
            if ((p & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void textWrapsUnderTheScreenWidthAndPagesByLines() {
        SpriteSheet font = GameCanvas.fontSprite;
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            words.append("AAAAAAAAA ");
        }
        // With a null Graphics the call still sets lineCount, which is all the next three checks
        // read.
        font.drawWrapped(null, words.toString().trim(), 0, 0, 0);
        assertEquals("six 96 px words fit in a line", 2, SpriteSheet.lineCount);
        font.drawWrapped(null, "A^B^C", 0, 0, 0);
        assertEquals("a caret breaks the line", 3, SpriteSheet.lineCount);
        // Sixty-nine characters are six full words and a seventh, so the seventh overflows onto
        // line two and the caret then opens line three.
        font.drawWrapped(null, words.substring(0, 69) + "^B", 0, 0, 0);
        assertEquals("a caret breaks the line that overflowed before it", 3, SpriteSheet.lineCount);
        Image image = Image.createImage(640, 60);
        image.getGraphics().setColor(0);
        image.getGraphics().fillRect(0, 0, 640, 60);
        // These paging values are static, so they are reset straight after the draw to leave later
        // text unpaged.
        SpriteSheet.maxLines = 1;
        SpriteSheet.startLine = 1;
        font.drawWrapped(image.getGraphics(), "A^B^C", 0, 0, 0);
        SpriteSheet.maxLines = 0;
        SpriteSheet.startLine = 0;
        // Glyphs sit 2 px down and are 12 px tall in 16-px lines, so row 5 lies in the first line
        // and row 22 in the second; ink only at row 5 means the one page drew B at the top.
        assertEquals(true, inked(image, 5));
        assertEquals("one line per page", false, inked(image, 22));
    }
}
