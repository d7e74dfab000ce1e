package kd.fi.bcm.business.chkcheck.serviceHelper;

import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;

/**
 * Services of the data checks (check formulas).
 */
public final class ChkCheckServiceHelper {

    private ChkCheckServiceHelper() {
    }

    /** The member tree entity of the dimension with the number. */
    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        return DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
    }

    /** Whether the text holds a Chinese character or Chinese (full-width) punctuation. */
    public static boolean isChinese(String text) {
        if (text == null) {
            return false;
        }
        for (char c : text.toCharArray()) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    || block == Character.UnicodeBlock.GENERAL_PUNCTUATION && (c == '\u201c' || c == '\u201d' || c == '\u2018' || c == '\u2019')) {
                return true;
            }
        }
        return false;
    }
}
