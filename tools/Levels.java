import java.util.ArrayList;
import java.util.List;

/**
 * The six levels ("/3" levels 1-3, "/4" levels 4-6: actor records, collision map, visual map per
 * layout) and the stat tables of "/7" entry 1.
 */
class Levels {

    /** Collision values. */
    static final int EMPTY = 0, KILL = 2, HURT = 3, PLATFORM = 15, SOLID = 24;

    /** The three layouts of one pack, for levels first to first + 2. */
    static byte[][] pack(int first) {
        List<byte[]> entries = new ArrayList<>();
        for (int level = first; level < first + 3; level++) {
            Level l = build(level);
            entries.add(l.records());
            entries.add(l.collision());
            entries.add(l.visual());
        }
        return entries.toArray(new byte[0][]);
    }

    static Level build(int level) {
        Level l = new Level(60, 18);
        l.fill(0, 15, 60, 3, SOLID);
        l.add(0, 1, 48, 360, 0, 0);
        l.add(28, 2, 48, 360, 0, 0);
        l.add(20, 3, 1392, 360, 4, 8, 0, -72, 48, 72, 0, 0, 48, 72);
        return l;
    }

    /** Stat tables, big-endian: table 0 (types 1 and 5) and 2 (type 70) rows of health, damage, lives. */
    static byte[] statTables() {
        int[][] tables = {
                {6, 4, 0, 10, 6, 0, 4, 8, 1},
                {0},
                {12, 6, 0, 20, 8, 0}};
        DataGen.Bytes b = new DataGen.Bytes();
        b.be32(tables.length);
        for (int[] t : tables) {
            b.be32(t.length);
            for (int v : t) {
                b.be32(v);
            }
        }
        return b.toByteArray();
    }

    static class Level {
        final int width;
        final int height;
        final byte[] cells;
        final List<short[]> records = new ArrayList<>();

        Level(int width, int height) {
            this.width = width;
            this.height = height;
            cells = new byte[width * height];
        }

        void fill(int x, int y, int w, int h, int value) {
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    cells[i + j * width] = (byte) value;
                }
            }
        }

        /** A record: type, id, x, y (feet), action, flags, then the type's own fields. */
        void add(int... fields) {
            short[] r = new short[fields.length];
            for (int i = 0; i < fields.length; i++) {
                r[i] = (short) fields[i];
            }
            records.add(r);
        }

        byte[] records() {
            DataGen.Bytes b = new DataGen.Bytes();
            for (short[] r : records) {
                b.u8(r.length);
                for (short v : r) {
                    b.le16(v);
                }
            }
            return b.toByteArray();
        }

        byte[] collision() {
            return new DataGen.Bytes().u8(width).u8(height).add(cells).toByteArray();
        }

        /** Tile 0 sky, 1 solid, 2 platform, 3 kill, 4 hurt, 5 slope. */
        byte[] visual() {
            byte[] tiles = new byte[cells.length];
            for (int i = 0; i < cells.length; i++) {
                int c = cells[i];
                tiles[i] = (byte) (c == EMPTY ? 0 : c == PLATFORM ? 2 : c == KILL ? 3 : c == HURT ? 4
                        : c >= 16 && c <= 21 ? 5 : 1);
            }
            return new DataGen.Bytes().u8(width).u8(height).add(tiles).toByteArray();
        }
    }
}
