package kd.fi.bcm.business.formula.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Helpers of the formula functions shown to users.
 */
public class FormulaUtils {

    private FormulaUtils() {
    }

    /**
     * The text of a formula, catalog or parameter in the user's language, looked up by its
     * resource key (e.g. "acct.name", "acct.description"); the text itself when it has no
     * translation, null for no text.
     */
    public static String getFormulaI18nText(String text, String resKey) {
        if (text == null) {
            return null;
        }
        return ResManager.loadKDString(text, resKey, "fi-bcm-business", new Object[0]);
    }
}
