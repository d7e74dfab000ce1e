package kd.fi.bcm.formplugin.intergration.util;

import java.util.Locale;

import kd.bos.form.FormShowParameter;
import kd.fi.bcm.business.model.formula.Formula;

/**
 * Opening the guide of a formula function.
 */
public class ShowFormulaUtil {

    private ShowFormulaUtil() {
    }

    /**
     * Points the parameter at the guide form of the formula: the single-value guide for V, else
     * the formula's own guide "bcm_<number>formula"; the guide gets the model.
     */
    public static void selectGuidePage(Formula formula, FormShowParameter parameter, long modelId) {
        String number = formula.getNumber().toLowerCase(Locale.ENGLISH);
        parameter.setFormId("v".equals(number) ? "bcm_singleformula" : "bcm_" + number + "formula");
        parameter.setCustomParam("KEY_MODEL_ID", modelId);
    }

    /**
     * The formula with its function names in lower case (e.g. ACCT("A01",V("x")) gives
     * acct("A01",v("x"))); quoted text is kept as written.
     */
    public static String formula2LowerCase(String formula) {
        if (formula == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(formula.length());
        int i = 0;
        while (i < formula.length()) {
            char ch = formula.charAt(i);
            if (ch == '"' || ch == '\'') {
                int end = formula.indexOf(ch, i + 1);
                end = end < 0 ? formula.length() : end + 1;
                sb.append(formula, i, end);
                i = end;
            } else if (Character.isLetter(ch) || ch == '_') {
                int start = i;
                while (i < formula.length() && (Character.isLetterOrDigit(formula.charAt(i)) || formula.charAt(i) == '_' || formula.charAt(i) == '.')) {
                    i++;
                }
                String word = formula.substring(start, i);
                sb.append(i < formula.length() && formula.charAt(i) == '(' ? word.toLowerCase(Locale.ENGLISH) : word);
            } else {
                sb.append(ch);
                i++;
            }
        }
        return sb.toString();
    }
}
