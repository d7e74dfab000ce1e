package kd.fi.bcm.business.serviceHelper;

/**
 * Reading a parsed formula, in which each factor (function call) stands as a code of uppercase letters.
 */
public final class ExpressionServiceHelper {

    private ExpressionServiceHelper() {
    }

    /** Whether the character at the index is the last letter of a factor's code (an uppercase letter not followed by another). */
    public static boolean checkFactorComplete(int index, String coded) {
        if (index < 0 || index >= coded.length() || !isCodeLetter(coded.charAt(index))) {
            return false;
        }
        return index + 1 == coded.length() || !isCodeLetter(coded.charAt(index + 1));
    }

    private static boolean isCodeLetter(char ch) {
        return ch >= 'A' && ch <= 'Z';
    }
}
