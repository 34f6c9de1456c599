import java.util.ArrayList;
import java.util.List;

/**
 * The six levels ("/3" levels 1-3, "/4" levels 4-6: actor records, collision map, visual map per
 * layout) and the stat tables of "/7" entry 1. Positions are in tiles of 24 px; an actor stands
 * with its feet on the top of the row given.
 */
class Levels {

    /** Collision values. */
    static final int EMPTY = 0, KILL = 2, HURT = 3, PLATFORM = 15, SLOPE_DOWN = 16, SLOPE_UP = 17,
            SOLID = 24;
    static final int WIDTH = 100, FLOOR = 15;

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
        Level l = new Level(WIDTH, level == 5 ? 40 : 18);
        l.fill(0, FLOOR, WIDTH, l.height - FLOOR, SOLID);
        l.fill(0, 0, 1, FLOOR, SOLID);
        l.fill(WIDTH - 1, 0, 1, FLOOR, SOLID);
        l.actor(0, 2, FLOOR, 0, 0);
        l.actor(28, 2, FLOOR, 0, 0);
        // A save point where the player starts: a restart keeps what the level began with.
        l.actor(23, 2, FLOOR, 0, 8, -12, -72, 24, 72);
        switch (level) {
            case 0:
                basics(l);
                break;
            case 1:
                enemies(l);
                break;
            case 2:
                platforms(l);
                break;
            case 3:
                weights(l);
                break;
            case 4:
                ropes(l);
                break;
            default:
                rollers(l);
                break;
        }
        l.pickup(30, FLOOR, 2);
        l.actor(23, 50, FLOOR, 0, 8, -12, -72, 24, 72);
        l.actor(20, 95, FLOOR, 4, 8, 0, -72, 48, 72, 0, 0, 48, 72);
        return l;
    }

    /**
     * Level 1: a platform to drop through, a slope, hurt cells, a pit, an enemy, a box and a chest,
     * health, four stars, and coins enough for the first combo level in the shop.
     */
    static void basics(Level l) {
        l.fill(8, 12, 6, 1, PLATFORM);
        l.pickup(10, 12, 0);
        for (int i = 0; i < 4; i++) {
            l.pickup(16 + 2 * i, FLOOR, 1);
        }
        l.pickup(25, FLOOR, 3);
        l.enemy(36, 0, 0, -1);
        l.actor(52, 42, FLOOR, 0, 0, 2);
        l.actor(35, 45, FLOOR, 4, 0);
        l.fill(55, FLOOR, 2, 1, HURT);
        l.fill(60, 14, 1, 1, SLOPE_UP);
        l.fill(61, 14, 6, 1, SOLID);
        l.fill(67, 14, 1, 1, SLOPE_DOWN);
        l.fill(72, FLOOR, 3, 2, EMPTY);
        l.fill(72, FLOOR + 2, 3, 1, KILL);
        l.pickup(80, FLOOR, 0);
        for (int i = 0; i < 6; i++) {
            l.pickup(26 + i + i / 4, FLOOR, 2);
            l.pickup(82 + i, FLOOR, 2);
            l.pickup(88 + i, FLOOR, 2);
        }
        for (int i = 76; i < 80; i++) {
            l.pickup(i, FLOOR, 2);
        }
    }

    /** Level 2: enemies of every kind, one linked to a 51, a hidden one, a hazard and its switch. */
    static void enemies(Level l) {
        l.enemy(14, 0, 0, -1);
        l.enemy(22, 1, 1, -1);
        int partner = l.actor(51, 40, FLOOR, 0, 0);
        l.enemy(34, 2, 2, partner);
        l.enemy(46, 3, 0, -1);
        l.enemy(58, 4, 1, -1);
        l.actor(38, 64, FLOOR, 0, 0, 1, -1);
        l.actor(5, 66, FLOOR, 0, 0, 0, 1);
        l.actor(21, 75, FLOOR, 0, 8, -24, -96, 48, 96, 96);
        l.pickup(80, FLOOR, 1);
    }

    /** Level 3: a lift, a swinging platform, and a platform that falls on a collapsing floor. */
    static void platforms(Level l) {
        l.fill(20, 6, 10, 9, SOLID);
        l.fill(16, FLOOR, 3, 1, EMPTY);
        l.actor(33, 17, FLOOR + 1, 12, 8, -36, -264, 72, 264, 0, 4, 0);
        l.pickup(25, 6, 1);
        l.fill(36, FLOOR, 6, 3, KILL);
        l.fill(36, FLOOR, 6, 2, EMPTY);
        l.actorAt(50, 936, 360, 7, 0, -96, 512, 8, 40, 1, 1);
        l.fill(55, FLOOR, 8, 2, EMPTY);
        l.actorAt(45, 1320, 384, 4, 8, 0, -24, 192, 24);
        l.actorAt(50, 1404, 330, 7, 0, -72, 512, 8, 40, 0, 1);
        l.pickup(58, FLOOR + 2, 1);
        l.pickup(70, FLOOR, 3);
    }

    /** Level 4: a weight that lands on a switch, a breakable wall, a door, a box to push. */
    static void weights(Level l) {
        int weighed = l.actor(38, 20, FLOOR, 0, 0, 1, -1);
        l.actorAt(53, 492, 330, 8, 0, 30, weighed);
        l.actor(5, 22, FLOOR, 0, 0, 0, 1);
        l.wall(34, FLOOR);
        l.actor(30, 46, FLOOR, 0, 0);
        l.enemy(60, 0, 0, -1);
        l.pickup(70, FLOOR, 0);
    }

    /** Level 5: rope enemies of kinds 1 and 3. */
    static void ropes(Level l) {
        l.actor(70, 20, FLOOR, 0, 8, -160, -120, 320, 144, 1, 0, 0, 0);
        l.fill(36, 6, 9, 1, SOLID);
        l.actor(70, 40, 11, 0, 8, -160, -72, 320, 240, 3, 0, 5, 1);
        l.actor(70, 62, FLOOR, 0, 8, -160, -120, 320, 144, 1, 0, 0, 1);
        l.pickup(75, FLOOR, 1);
    }

    /** Level 6: a roller spawner, and a deep shaft whose bottom is a death trigger. */
    static void rollers(Level l) {
        l.actor(74, 30, 8, 0, 8, -48, -48, 96, 240, 2, 3000, 0, 768, -1, 0);
        l.fill(20, 9, 14, 1, SOLID);
        l.fill(44, FLOOR, 4, 25, EMPTY);
        l.actor(20, 45, 39, 10, 0, 0, 0, 0, 0, 0, 0, 96, 24);
        l.pickup(60, FLOOR, 3);
    }

    /** Stat tables, big-endian: table 0 (types 1 and 5) and 2 (type 70), rows of health, damage, lives. */
    static byte[] statTables() {
        int[][] tables = {
                {20, 5, 0, 30, 8, 1, 40, 10, 0},
                {0},
                {30, 8, 0, 40, 10, 1}};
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

        /**
         * A record: type, the next id, x at the column's centre, y on the row's top (feet), action,
         * flags, then the type's own fields. Returns the id.
         */
        int actor(int type, int column, int row, int action, int flags, int... fields) {
            return actorAt(type, column * 24 + 12, row * 24, action, flags, fields);
        }

        /** The same at a position in pixels. */
        int actorAt(int type, int x, int y, int action, int flags, int... fields) {
            short[] r = new short[6 + fields.length];
            r[0] = (short) type;
            r[1] = (short) (records.size() + 1);
            r[2] = (short) x;
            r[3] = (short) y;
            r[4] = (short) action;
            r[5] = (short) flags;
            for (int i = 0; i < fields.length; i++) {
                r[6 + i] = (short) fields[i];
            }
            records.add(r);
            return r[1];
        }

        void pickup(int column, int row, int action) {
            actor(35, column, row, action, 0);
        }

        /** A type 1 enemy that wakes when the player comes within 7 tiles. */
        void enemy(int column, int variant, int statRow, int linked) {
            actor(1, column, FLOOR, 0, 9, -168, -96, 336, 120, variant, statRow, linked);
        }

        /** A 3 by 4 breakable wall whose cells line up with the tiles. */
        void wall(int column, int row) {
            actorAt(61, column * 24 + 36, row * 24, 1, 0, 0, 0, 0);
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
