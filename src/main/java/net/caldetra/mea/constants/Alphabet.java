/*
 * Maps a zero-based index to an uppercase Latin letter: 0 gives "A" and 25 gives "Z", while
 * out-of-range indices give an empty string.
 */
package net.caldetra.mea.constants;

public class Alphabet {
    private static String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String getLetter(int index) {
        if (index < 0 || index >= letters.length()) {
            return "";
        }
        return String.valueOf(letters.charAt(index));
    }

    public static String getAlphabet() {
        return letters;
    }
}
