/**
 * The string table ("/7" entry 2), by the ids the game's code asks for.
 */
class Texts {

    /**
     * Builds a sparse array of 104 slots where the index is the id the game asks for; ids never
     * assigned below, such as 4, 17 and 24 to 26, stay null in the array.
     */
    static byte[] strings() {
        // The length fixes the largest usable id at 103, which the ending loop reaches; assigning
        // a higher id would throw ArrayIndexOutOfBoundsException.
        String[] t = new String[104];
        t[0] = "Quit to menu";
        t[1] = "New game";
        t[2] = "Continue";
        t[3] = "Select level";
        t[5] = "Help";
        t[6] = "About";
        t[7] = "Exit";
        t[8] = "Press 5";
        t[9] = "Level";
        t[10] = "Resume";
        t[11] = "Restart level";
        t[12] = "Do you really want to quit?";
        t[13] = "Yes";
        t[14] = "No";
        t[15] = "OK";
        t[16] = "Back";
        t[18] = "Skip";
        t[19] = "Enable sound?";
        t[20] = "on";
        t[21] = "off";
        t[22] = "Sound";
        t[23] = "Connecting";
        t[27] = "OK";
        t[28] = "Restart the level?";
        t[29] = "Version X.X.X. A side-scrolling action game for touch screens and keypads.";
        t[30] = "More games";
        t[32] = "Move with the arrows or 4 and 6. Jump with up or 2, crouch with down or 8, "
                + "and drop through a platform with down. Attack with 5; attack again in time to "
                + "chain a combo, and in the air for an air attack.^Collect health, stars and "
                + "coins. Four stars raise your health. Spend coins in the shop, with the right "
                + "soft key, on attack and combo levels.^Touch a checkpoint to save. The left "
                + "soft key pauses the game.^Boxes and chests hold pickups: break them with an "
                + "attack. Switches stop traps and open gates. Lifts, swinging and falling "
                + "platforms carry you; some floors give way, and cracked walls break under "
                + "attacks.^Red cells hurt, and a fall into a pit costs a life. When you die, "
                + "restart from the last checkpoint.";
        t[33] = "You died";
        t[34] = "Level complete";
        t[38] = "Thank you for playing. Find more games?";
        t[41] = "The story";
        t[42] = "A new game erases your progress. Go on?";
        t[44] = "Long ago the valley was quiet. Then the fortress woke, and its guards came down "
                + "the hills. One fighter set out to reach the fortress gate, with a sword, a "
                + "few coins and no map. The road runs through the woods, the caves and the "
                + "walls. Every level ends at a gate. Find it.";
        // Six names, one per level, in level order; the loop below reads exactly indices 0 to 5.
        String[] names = {"The woods", "The river", "The caves", "The walls", "The towers",
                "The gate"};
        // Fills three parallel blocks of six from one index: names at 46 to 51, goals at 56 to 61
        // and star texts at 82 to 87. For example, i = 2 sets t[48] to "The caves", t[58] to the
        // goal text and t[84] to "Level 3. Find the stars: # still missing."
        for (int i = 0; i < 6; i++) {
            t[46 + i] = names[i];
            t[56 + i] = "Reach the gate at the end of the level.";
            t[82 + i] = "Level " + (i + 1) + ". Find the stars: # still missing.";
        }
        // The loop never writes 45 or 52 to 55, so these assignments do not depend on being placed
        // after it.
        t[45] = "Level";
        t[52] = "Health restores part of your life bar.";
        t[53] = "A star. Collect # more for a bonus.";
        t[54] = "Coins buy upgrades in the shop.";
        t[55] = "Four stars! Your health grows.";
        t[62] = "Attack";
        t[63] = "Combo";
        t[64] = "Level ";
        t[65] = "Hold 5 to spend coins";
        t[66] = "You have no coins.";
        t[67] = "Attack level # reached.";
        t[68] = "Combo level # reached.";
        t[69] = "A second hit is added to the combo.";
        t[70] = "A third hit is added to the combo.";
        t[71] = "A fourth hit is added to the combo.";
        t[72] = "max";
        t[73] = "This is already at its maximum.";
        t[77] = "Enemies defeated";
        t[78] = "Tries";
        t[79] = "Coins";
        t[80] = "Stars";
        t[81] = "Time";
        // Writes a generic page text for ids 88 to 103, numbered i - 87, which gives pages 1 to
        // 16.
        for (int i = 88; i <= 103; i++) {
            t[i] = "The gate is open. Page " + (i - 87) + " of the ending.";
        }
        // Overwrites the first generic page, so this line must stay after the loop or the loop
        // would replace it.
        t[88] = "The last guard falls and the gate of the fortress opens.";
        // Overwrites page 16 for the same reason; pages 2 to 15 keep their generic text.
        t[103] = "The valley is quiet again. The end.";
        // The whole array is passed with its null gaps, so each string's position in it stays
        // equal to its id.
        return DataGen.utfTable(t);
    }
}
