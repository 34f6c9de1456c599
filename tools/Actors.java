/**
 * The player's sheet ("/1" entry 3) and the thirteen actor sheets ("/2", sprites 6 to 18). Each
 * sequence stands for an action; its frames draw one plain part anchored at the feet, with box 0
 * the body and box 1, where the action attacks, the attack box.
 */
class Actors {
    static final int SEQUENCES = 24;

    /** The player: actions 0-21, crouching 13, 14 and 20 lower, box 1 only in attacks 15-20. */
    static byte[] player() {
        Sheet s = new Sheet(0xE04040, 22, 44);
        for (int action = 0; action < SEQUENCES; action++) {
            int h = action == 13 || action == 14 || action == 20 ? 28 : 44;
            boolean attack = action >= 15 && action <= 20;
            int frames = action == 11 ? 2 : 3;
            s.action(frames, 2, 22, h, attack ? new int[]{4, -h, 30, h} : null);
        }
        return s.bytes();
    }

    static byte[][] sheets() {
        return new byte[][]{
                enemies(),
                generic(0xB03030, 24, 24, null),
                generic(0x30B0B0, 24, 24, null),
                generic(0x30B030, 24, 24, null),
                generic(0x9050C0, 24, 24, null),
                effect(),
                generic(0xC09030, 48, 16, null),
                generic(0xF0D020, 16, 16, null),
                generic(0x8080F0, 24, 24, null),
                generic(0x606090, 32, 24, null),
                generic(0xA07050, 72, 48, null),
                generic(0xD04090, 24, 40, new int[]{-12, -40, 24, 40}),
                generic(0x709070, 48, 24, null)};
    }

    /** Type 1, the enemies: a body box and a contact-damage box in every action. */
    static byte[] enemies() {
        return generic(0x40A040, 24, 40, new int[]{-12, -40, 24, 40});
    }

    /** Type 28, the player's attack effect: actions 0-5 follow attacks 15-20. */
    static byte[] effect() {
        return generic(0xFFFFFF, 30, 20, null);
    }

    static byte[] generic(int color, int w, int h, int[] attack) {
        Sheet s = new Sheet(color, w, h);
        for (int action = 0; action < SEQUENCES; action++) {
            s.action(3, 2, w, h, attack);
        }
        return s.bytes();
    }

    /** A sheet whose parts all stand on (0, 0) of one plain image. */
    static class Sheet extends DataGen.Sheet {
        Sheet(int color, int w, int h) {
            super(127, 127, color);
        }

        /** One slot and one sequence of frames for the next action. */
        void action(int frames, int duration, int w, int h, int[] attack) {
            int part = part(0, 0, w, h);
            int[] body = {-w / 2, -h, w, h};
            int slot = attack == null ? slot(new int[][]{{part, -w / 2, -h, 0}}, body)
                    : slot(new int[][]{{part, -w / 2, -h, 0}}, body, attack);
            int[][] f = new int[frames][];
            for (int i = 0; i < frames; i++) {
                f[i] = new int[]{slot, duration, 0, 0, 0};
            }
            seq(f);
        }
    }
}
