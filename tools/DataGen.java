import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's data files: the packs "/1" to "/7" and the PNG images, into the folder given
 * as the first argument (src/main/resources). The art is plain single-colour placeholders; the
 * layouts, tables, texts and levels are what the game's code reads.
 *
 * Run: javac -d target/datagen tools/*.java && java -cp target/datagen DataGen src/main/resources
 */
public class DataGen {

    public static void main(String[] args) throws IOException {
        File out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        write(out, "1", pack(font(), blank(), hud(), Actors.player(), menus(), touchPad()));
        write(out, "2", pack(Actors.sheets()));
        write(out, "3", pack(Levels.pack(0)));
        write(out, "4", pack(Levels.pack(3)));
        write(out, "5", pack(tiles(0x3060A0, 0x806040), tiles(0x202050, 0x505060)));
        byte[][] tracks = new byte[9][];
        for (int i = 0; i < 9; i++) {
            tracks[i] = midi(i);
        }
        write(out, "6", pack(tracks));
        write(out, "7", pack(cosineTable(), Levels.statTables(), Texts.strings()));
        write(out, "logo.png", png(200, 80, 0x2040C0));
        write(out, "splash.png", png(640, 360, 0x203048));
        write(out, "new.png", png(40, 14, 0xE02020));
        write(out, "cDpad.png", png(120, 120, 0x80606060));
        write(out, "cDpadlocked.png", png(120, 120, 0x80303030));
        write(out, "cButton.png", png(70, 70, 0x80606060));
        write(out, "cButton_pressed.png", png(70, 70, 0x80909090));
        write(out, "cButtonlocked.png", png(70, 70, 0x80303030));
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    /** A pack: little-endian header, one chunk, absolute offsets, each entry after one skipped byte. */
    static byte[] pack(byte[]... entries) {
        Bytes b = new Bytes();
        b.le16(entries.length).le16(1).le16(0);
        int offset = 6 + (entries.length + 1) * 4;
        for (byte[] e : entries) {
            b.le32(offset);
            offset += e.length + 1;
        }
        b.le32(offset);
        for (byte[] e : entries) {
            b.u8(0).add(e);
        }
        return b.toByteArray();
    }

    static byte[] blank() {
        return new byte[]{0};
    }

    /**
     * The table cosLookup reads: 256 little-endian ints, 90 degrees at index 64. It holds 256 cos:
     * at angle 0 a rope hangs straight down (drawRope steps by (cosLookup(90 - a), cosLookup(a)),
     * which must move down for a hanging weight, and a rope enemy starts its swing right below its
     * anchor).
     */
    static byte[] cosineTable() {
        Bytes b = new Bytes();
        for (int i = 0; i < 256; i++) {
            b.le32((int) Math.round(256 * Math.cos(2 * Math.PI * i / 256)));
        }
        return b.toByteArray();
    }

    /** Font: slot 0 names one part per glyph; part 1 is the space (advance and line height). */
    static byte[] font() {
        int glyphCount = 104;
        Sheet s = new Sheet(16, 16, 0xFFFFFF, 0xFFD040);
        s.part(0, 0, 0, 0);
        s.part(0, 0, 6, 16);
        s.part(0, 0, 9, 12);
        int[][] sub = new int[glyphCount][];
        for (int i = 0; i < glyphCount; i++) {
            sub[i] = new int[]{2, 1, 2, 0};
        }
        s.slot(sub);
        return s.bytes();
    }

    /** HUD: frame corners 2-5, sides 22-23, icons 6, 7, 19-21, 27, digits 8-17 and '/' 18. */
    static byte[] hud() {
        Sheet s = new Sheet(40, 40, 0xC0C0C0);
        int corner = s.part(0, 0, 12, 12);
        int icon = s.part(0, 0, 20, 20);
        int digit = s.part(0, 0, 5, 8);
        int bar = s.part(0, 0, 3, 4);
        int[][] shapes = {
                {icon, 0, 0}, {icon, 0, 0},
                {corner, 0, 0}, {corner, -12, 0}, {corner, -12, -12}, {corner, 0, -12},
                {icon, 0, 0}, {icon, 0, 0}};
        for (int[] p : shapes) {
            s.slot(new int[][]{{p[0], p[1], p[2], 0}});
        }
        for (int i = 8; i <= 18; i++) {
            s.slot(new int[][]{{digit, 0, 0, 0}});
        }
        for (int i = 19; i <= 21; i++) {
            s.slot(new int[][]{{icon, 0, 0, 0}});
        }
        s.slot(new int[][]{{bar, 0, 0, 0}});
        s.slot(new int[][]{{bar, 0, 0, 0}});
        for (int i = 24; i <= 27; i++) {
            s.slot(new int[][]{{icon, 0, 0, 0}});
        }
        return s.bytes();
    }

    /** Menus: slots 1-3, 8 and 14 (rows, soft keys), sequences 1, 5, 7, 9, 11, 12, 13 (arrows). */
    static byte[] menus() {
        Sheet s = new Sheet(256, 40, 0x8090B0, 0xE0A040);
        s.band = 128;
        int key = s.part(0, 0, 100, 30);
        int arrow = s.part(0, 0, 16, 16);
        int wide = s.part(0, 0, 89, 30);
        int lit = s.part(128, 0, 89, 30);
        for (int i = 0; i < 16; i++) {
            if (i == 0 || i == 1 || i == 8) {
                s.slot(new int[][]{{key, 0, 0, 0}});
            } else if (i == 2 || i == 3) {
                s.slot(new int[][]{{wide, 0, 0, 0}, {wide, 89, 0, 0}});
            } else if (i == 14 || i == 15) {
                s.slot(new int[][]{{lit, 0, 0, 0}, {lit, 89, 0, 0}});
            } else {
                s.slot(new int[][]{{arrow, -8, -8, 0}});
            }
        }
        for (int q = 0; q < 14; q++) {
            int frames = q == 13 ? 6 : q == 1 || q == 7 ? 4 : 2;
            int slot = q == 1 ? 0 : q == 7 ? 15 : 4;
            int[][] f = new int[frames][];
            for (int i = 0; i < frames; i++) {
                f[i] = new int[]{slot, 1, 0, i, 0};
            }
            s.seq(f);
        }
        return s.bytes();
    }

    /** Touch-pad arrows: slots 0-7. */
    static byte[] touchPad() {
        Sheet s = new Sheet(32, 32, 0xA0A0A0);
        int p = s.part(0, 0, 30, 30);
        for (int i = 0; i < 8; i++) {
            s.slot(new int[][]{{p, 0, 0, 0}});
        }
        return s.bytes();
    }

    /** Tiles 0-127, 24x24: 0 sky; others from the collision kind named by the level generator. */
    static byte[] tiles(int sky, int ground) {
        Sheet s = new Sheet(24 * 6, 24, sky, ground, 0xA08060, 0xC03020, 0xE08020, 0x6a8a3a);
        for (int i = 0; i < 128; i++) {
            int kind = i < 6 ? i : 1;
            s.part(kind * 24, 0, 24, 24);
        }
        s.band = 24;
        return s.bytes();
    }

    /** A short type 0 MIDI file: a few notes, a different tune per track. */
    static byte[] midi(int track) {
        Bytes t = new Bytes();
        t.u8(0).u8(0xC0).u8((track * 8) % 128);
        int[] steps = {0, 4, 7, 12};
        for (int i = 0; i < 4; i++) {
            int note = 60 + track + steps[(i + track) % 4];
            t.u8(0).u8(0x90).u8(note).u8(96);
            t.u8(48).u8(0x80).u8(note).u8(0);
        }
        t.u8(0).u8(0xFF).u8(0x2F).u8(0);
        byte[] events = t.toByteArray();
        Bytes b = new Bytes();
        b.ascii("MThd").be32(6).be16(0).be16(1).be16(96);
        b.ascii("MTrk").be32(events.length).add(events);
        return b.toByteArray();
    }

    /** A PNG of one colour, with its alpha in the top byte where that is not 0. */
    static byte[] png(int w, int h, int color) {
        return png(w, h, new int[]{color}, (x, y) -> 0);
    }

    interface Pixels {
        int at(int x, int y);
    }

    /** An indexed PNG: IHDR, then PLTE with exactly the palette's colours, then tRNS (index 0 clear). */
    static byte[] png(int w, int h, int[] palette, Pixels pixels) {
        Bytes ihdr = new Bytes().be32(w).be32(h).u8(8).u8(3).u8(0).u8(0).u8(0);
        Bytes plte = new Bytes();
        Bytes trns = new Bytes();
        for (int c : palette) {
            plte.u8(c >> 16).u8(c >> 8).u8(c);
            trns.u8(c >>> 24 == 0 ? 0xFF : c >>> 24);
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(pixels.at(x, y));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Bytes b = new Bytes();
        b.u8(0x89).ascii("PNG").u8(13).u8(10).u8(26).u8(10);
        chunk(b, "IHDR", ihdr.toByteArray());
        chunk(b, "PLTE", plte.toByteArray());
        chunk(b, "tRNS", trns.toByteArray());
        chunk(b, "IDAT", raw.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(Bytes b, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        b.be32(data.length).ascii(type).add(data).be32((int) crc.getValue());
    }

    /**
     * A sprite sheet in the single-image form: parts (region x, y, w, h), slots (sub-parts and
     * boxes), frames and sequences, then one PNG whose palette is patched per sheet palette.
     */
    static class Sheet {
        final int width;
        final int height;
        final int[] colors;
        final List<int[]> parts = new ArrayList<>();
        final List<int[][]> subParts = new ArrayList<>();
        final List<int[][]> boxes = new ArrayList<>();
        final List<int[][]> sequences = new ArrayList<>();
        /** With a band width, one palette whose colours fill the image in columns that wide. */
        int band;

        /** Without a band width, one palette per colour given: each draws every part in it. */
        Sheet(int width, int height, int... colors) {
            this.width = width;
            this.height = height;
            this.colors = colors;
        }

        int part(int x, int y, int w, int h) {
            parts.add(new int[]{x, y, w, h});
            return parts.size() - 1;
        }

        int slot(int[][] sub, int[]... box) {
            subParts.add(sub);
            boxes.add(box);
            return subParts.size() - 1;
        }

        /** Frames: slot, duration, dx, dy, attributes. */
        int seq(int[]... frames) {
            sequences.add(frames);
            return sequences.size() - 1;
        }

        byte[] bytes() {
            Bytes b = new Bytes();
            b.u8(0).u8(0).le32(1 | 2 | 0x100 | 0x10000 | 0x20000000);
            b.le16(parts.size());
            for (int[] p : parts) {
                b.u8(p[0]).u8(p[1]).u8(p[2]).u8(p[3]);
            }
            int subCount = 0;
            int boxCount = 0;
            for (int i = 0; i < subParts.size(); i++) {
                subCount += subParts.get(i).length;
                boxCount += boxes.get(i).length;
            }
            b.le16(subCount);
            for (int[][] slot : subParts) {
                for (int[] sp : slot) {
                    b.u8(sp[0]).u8(sp[1]).u8(sp[2]).u8(sp[3]);
                }
            }
            b.le16(boxCount);
            for (int[][] slot : boxes) {
                for (int[] box : slot) {
                    b.u8(box[0]).u8(box[1]).u8(box[2]).u8(box[3]);
                }
            }
            b.le16(subParts.size());
            int start = 0;
            for (int i = 0; i < subParts.size(); i++) {
                b.u8(subParts.get(i).length).u8(0).le16(start).u8(boxes.get(i).length);
                start += subParts.get(i).length;
            }
            int frameCount = 0;
            for (int[][] q : sequences) {
                frameCount += q.length;
            }
            b.le16(frameCount);
            for (int[][] q : sequences) {
                for (int[] f : q) {
                    b.u8(f[0]).u8(f[1]).u8(f[2]).u8(f[3]).u8(f[4]);
                }
            }
            b.le16(sequences.size());
            start = 0;
            for (int[][] q : sequences) {
                b.u8(q.length).u8(0).le16(start);
                start += q.length;
            }
            int count = band > 0 ? colors.length : 2;
            int[][] palettes = new int[band > 0 ? 1 : colors.length][count];
            for (int i = 0; i < palettes.length; i++) {
                if (band > 0) {
                    palettes[i] = colors;
                } else {
                    palettes[i][0] = 0;
                    palettes[i][1] = colors[i];
                }
            }
            byte[] image = png(width, height, palettes[0],
                    (x, y) -> band > 0 ? Math.min(x / band, count - 1) : 1);
            b.le16(image.length).add(image).u8(palettes.length).u8(count);
            for (int[] palette : palettes) {
                byte[] p = png(1, 1, palette, (x, y) -> 0);
                int plte = 33 + 8;
                b.add(java.util.Arrays.copyOfRange(p, plte, plte + count * 3 + 4));
                int trns = plte + count * 3 + 4 + 8;
                b.add(java.util.Arrays.copyOfRange(p, trns, trns + count + 4));
            }
            return b.toByteArray();
        }
    }

    /** A little growing byte buffer with the orders the formats need. */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v & 0xFF);
            return this;
        }

        Bytes le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes le32(int v) {
            return le16(v).le16(v >> 16);
        }

        Bytes be16(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Bytes ascii(String s) {
            return add(s.getBytes());
        }

        Bytes add(byte[] data) {
            write(data, 0, data.length);
            return this;
        }
    }

    static byte[] utfTable(String[] strings) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream d = new DataOutputStream(buffer)) {
            d.write(new byte[6]);
            d.writeShort(strings.length);
            for (String s : strings) {
                d.writeUTF(s == null ? "" : s);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return buffer.toByteArray();
    }
}
