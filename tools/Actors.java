/**
 * The player's sheet ("/1" entry 3) and the thirteen actor sheets ("/2", sprites 6 to 18). Each
 * sequence stands for an action; its frames draw plain parts anchored at the feet, with box 0 the
 * body and box 1, where the action attacks, the attack box.
 */
class Actors {
    static final int SEQUENCES = 24;

    /** The player: actions 0-21, crouching 13, 14 and 20 lower, box 1 only in attacks 15-20. */
    static byte[] player() {
        Sheet s = new Sheet(0xE04040);
        for (int action = 0; action < SEQUENCES; action++) {
            int h = action == 13 || action == 14 || action == 20 ? 28 : 44;
            boolean attack = action >= 15 && action <= 20;
            s.action(action == 11 ? 2 : 3, 2, 22, h, attack ? new int[]{0, -h, 40, h} : null);
        }
        return s.bytes();
    }

    /**
     * Sheets 6 to 18: 6 enemies (type 1), 7 hazards (5), 8 trigger areas (21), 9 level triggers
     * (20), 10 hit and pickup effects (39), 11 the attack effect (28), 12 lifts, switches,
     * platforms, weights and spawn effects (33, 38, 50, 51, 53, 56), 13 pickups and chests (35),
     * 14 item boxes (52), 15 doors and floor segments (30, 45), 16 wall debris and breakable walls
     * (61), 17 rope enemies (70), 18 rollers (73).
     */
    static byte[][] sheets() {
        byte[][] sheets = new byte[13][];
        int[] colors = {0x40A040, 0xB03030, 0x30B0B0, 0x30B030, 0xFFFFA0, 0xFFFFFF, 0xC09030,
                0xF0D020, 0x8080F0, 0x806050, 0xA07050, 0xD04090, 0x709070};
        for (int sheet = 0; sheet < 13; sheet++) {
            Sheet s = new Sheet(colors[sheet]);
            for (int action = 0; action < SEQUENCES; action++) {
                int[] size = size(sheet + 6, action);
                int w = size[0];
                int h = size[1];
                boolean contact = sheet + 6 == 6 || sheet + 6 == 17;
                int frames = sheet + 6 == 12 && action == 17 || sheet + 6 == 15 && action == 5 ? 5 : 3;
                // An enemy's attacks (actions 2 and 3) reach 20 px past its front.
                int reach = action == 2 || action == 3 ? 20 : 0;
                if (sheet + 6 == 16 && action == 1) {
                    s.wall(w, h);
                } else {
                    s.action(frames, 2, w, h, contact ? new int[]{-w / 2, -h, w + reach, h} : null);
                }
            }
            sheets[sheet] = s.bytes();
        }
        return sheets;
    }

    /** The part size of an action on a sheet. */
    static int[] size(int sheet, int action) {
        switch (sheet) {
            case 6:
            case 17:
                return new int[]{24, 40};
            case 10:
                return new int[]{16, 16};
            case 11:
                return new int[]{30, 20};
            case 12:
                if (action == 7 || action >= 12 && action <= 16) {
                    return new int[]{48, 12};
                }
                return action >= 9 && action <= 11 ? new int[]{24, 40} : new int[]{24, 24};
            case 13:
                return action >= 4 ? new int[]{32, 24} : new int[]{16, 16};
            case 15:
                return action <= 3 ? new int[]{24, 96} : new int[]{32, 24};
            case 16:
                return action == 1 ? new int[]{72, 96} : new int[]{24, 24};
            case 18:
                return new int[]{32, 32};
            default:
                return new int[]{24, 24};
        }
    }

    /** A sheet whose parts all stand on (0, 0) of one plain image. */
    static class Sheet extends DataGen.Sheet {
        Sheet(int color) {
            super(127, 127, color);
        }

        /** One slot and one sequence of frames for the next action. */
        void action(int frames, int duration, int w, int h, int[] attack) {
            int part = part(0, 0, w, h);
            int[] body = {-w / 2, -h, w, h};
            int slot = attack == null ? slot(new int[][]{{part, -w / 2, -h, 0}}, body)
                    : slot(new int[][]{{part, -w / 2, -h, 0}}, body, attack);
            frames(slot, frames, duration);
        }

        /** A breakable wall: one 24 px sub-part per cell, row by row, in a w by h body. */
        void wall(int w, int h) {
            int part = part(0, 0, 22, 22);
            int[][] cells = new int[(w / 24) * (h / 24)][];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = new int[]{part, -w / 2 + (i % (w / 24)) * 24 + 1, -h + (i / (w / 24)) * 24 + 1, 0};
            }
            frames(slot(cells, new int[]{-w / 2, -h, w, h}), 3, 2);
        }

        void frames(int slot, int frames, int duration) {
            int[][] f = new int[frames][];
            for (int i = 0; i < frames; i++) {
                f[i] = new int[]{slot, duration, 0, 0, 0};
            }
            seq(f);
        }
    }
}
