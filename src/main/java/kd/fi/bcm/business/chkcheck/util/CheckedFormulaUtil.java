package kd.fi.bcm.business.chkcheck.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;

/**
 * Rules of the validation formulas (bcm_chkformulasetting).
 */
public final class CheckedFormulaUtil {

    private CheckedFormulaUtil() {
    }

    /** Refuses a value of the field that another formula of the model (not the one of the id) already has. */
    public static void existsFormula(String field, Object value, String fieldName, long id, long modelId) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter(field, "=", value)).and(new QFilter("id", "!=", id));
        if (QueryServiceHelper.exists("bcm_chkformulasetting", new QFilter[]{filter})) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s“%2$s”已存在。", "CheckedFormulaUtil_0", "fi-bcm-business"),
                    fieldName, value));
        }
    }

    /** The comparison operators of a formula, longest first. */
    private static final String[] COMPARATORS = {">=", "<=", "<>", "!=", "==", "=", ">", "<"};

    /** The editor's token of a factor: {"sign":"shown name"}. */
    private static final Pattern TOKEN = Pattern.compile("\\{\"([^\"]+)\":\"([^\"]*)\"\\}");

    /** A formula split at its comparison: the left side, the operator (empty when there is none) and the right side. */
    public static class FormulaBuilder {
        private final StringBuilder leftsb = new StringBuilder();
        private final StringBuilder compsb = new StringBuilder();
        private final StringBuilder rigntsb = new StringBuilder();

        public StringBuilder getLeftsb() {
            return leftsb;
        }

        public StringBuilder getCompsb() {
            return compsb;
        }

        public StringBuilder getRigntsb() {
            return rigntsb;
        }
    }

    /**
     * The editor text as a formula: each factor token replaced by the factor text the page cache keeps for its
     * sign (a token without one stays), split at the first comparison outside quotes and brackets. Gives
     * {the split formula, the whole formula text}.
     */
    public static Object[] changeVFuntionToNumber(String text, IPageCache pageCache) {
        Matcher m = TOKEN.matcher(text == null ? "" : text);
        StringBuffer formula = new StringBuffer();
        while (m.find()) {
            String cached = pageCache.get(m.group(1));
            m.appendReplacement(formula, Matcher.quoteReplacement(cached == null ? m.group() : cached));
        }
        m.appendTail(formula);
        String whole = formula.toString().trim();
        FormulaBuilder builder = new FormulaBuilder();
        int depth = 0;
        boolean quoted = false;
        int at = -1;
        String comparator = "";
        for (int i = 0; i < whole.length() && at < 0; i++) {
            char ch = whole.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0) {
                for (String c : COMPARATORS) {
                    if (whole.startsWith(c, i)) {
                        at = i;
                        comparator = c;
                        break;
                    }
                }
            }
        }
        if (at < 0) {
            builder.getLeftsb().append(whole);
        } else {
            builder.getLeftsb().append(whole, 0, at);
            builder.getCompsb().append(comparator);
            builder.getRigntsb().append(whole.substring(at + comparator.length()));
        }
        return new Object[]{builder, whole};
    }

    /** The whole formula text of a result of changeVFuntionToNumber. */
    public static String getFormulaFromObjectResult(Object[] result) {
        return (String) result[1];
    }

    /**
     * Refuses a formula that can't decide a difference processing: with isDiff, a formula without a comparison
     * (it must be a condition).
     */
    public static void checkCanExcecuteDiff(String formula, String comparator, boolean isDiff) {
        if (isDiff && (comparator == null || comparator.trim().isEmpty())) {
            throw new KDBizException(String.format(ResManager.loadKDString("公式“%s”不是条件表达式，请检查公式。", "CheckedFormulaUtil_1", "fi-bcm-business"),
                    formula));
        }
    }

    /** Makes the formula control send its text back (event "getText"). */
    public static com.alibaba.fastjson.JSONObject packGetText() {
        return FormulaServiceHelper.packGetText();
    }

    /** Inserts a factor's token (sign and shown name) that the user can't edit at the control's cursor. */
    public static com.alibaba.fastjson.JSONObject packAddTextNoEdit(String sign, String name) {
        com.alibaba.fastjson.JSONObject command = FormulaServiceHelper.packAddText(sign, name);
        command.put("noEdit", true);
        return command;
    }
}
