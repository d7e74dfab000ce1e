package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.formula.ParseException;

/**
 * The kinds of check formulas: formulas on report cells (V(...) references), on extended data
 * (XDM(...) references), and judge formulas that reference no data.
 */
public class ChkFormulaServiceHelper {

    private static final Pattern XDM = Pattern.compile("XDM\\(([^()]*)\\)", Pattern.CASE_INSENSITIVE);

    private ChkFormulaServiceHelper() {
    }

    /** Whether the formula references no data (no V or XDM reference), so it locates no cell. */
    public static boolean isJudgeFormula(String formula) {
        return formula == null || (!formula.contains("V(") && !XDM.matcher(formula).find());
    }

    /** Whether the formula references extended data (XDM). */
    public static boolean isXdmFormula(String formula) {
        return formula != null && XDM.matcher(formula).find();
    }

    /**
     * The arguments of the formula's first XDM reference ("key=value" conditions and
     * "Dimension.member" members), serialized (see ObjectSerialUtil).
     */
    public static String parseXdmFormula(String formula) {
        Matcher m = formula == null ? null : XDM.matcher(formula);
        if (m == null || !m.find()) {
            throw new ParseException("not an XDM formula: " + formula);
        }
        CommonFormulaModel model = new CommonFormulaModel();
        for (String arg : m.group(1).replace("\"", "").split(",")) {
            String token = arg.trim();
            int eq = token.indexOf('=');
            int dot = token.indexOf('.');
            if (eq > 0) {
                model.putCondition(token.substring(0, eq).trim(), token.substring(eq + 1).trim());
            } else if (dot > 0) {
                model.putDim(token.substring(0, dot), token.substring(dot + 1));
            }
        }
        return ObjectSerialUtil.toByteSerialized(model);
    }
}
