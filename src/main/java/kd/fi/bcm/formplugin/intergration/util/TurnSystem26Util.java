package kd.fi.bcm.formplugin.intergration.util;

/**
 * Column numbers in the letters of a spreadsheet.
 */
public class TurnSystem26Util {

    private TurnSystem26Util() {
    }

    /**
     * The letters of a 1-based column number: 1 is "A", 26 "Z", 27 "AA", 703 "AAA".
     */
    public static String ToNumberSystem26(int n) {
        StringBuilder letters = new StringBuilder();
        while (n > 0) {
            int m = (n - 1) % 26;
            letters.insert(0, (char) ('A' + m));
            n = (n - 1) / 26;
        }
        return letters.toString();
    }
}
