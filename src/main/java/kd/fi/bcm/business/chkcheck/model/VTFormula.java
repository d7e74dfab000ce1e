package kd.fi.bcm.business.chkcheck.model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;

/**
 * A check formula read for its V(...) value references. Each reference names its template
 * ("@TMP.number") and its members as "dimShortNumber.memberNumber" arguments, e.g.
 * V("@TMP.T01","E.A01","A.1001").
 */
public class VTFormula {

    /** A V(...) value reference, its arguments in group 1. */
    public static final Pattern V_REF = Pattern.compile("V\\(([^()]*)\\)");

    private static final String TMP = "@TMP.";

    private final String formula;

    private final Map<String, FormulaWithTempMemStr> formulaToMemStr = new LinkedHashMap<>(8);

    public VTFormula(String formula) {
        this.formula = formula;
        Matcher m = V_REF.matcher(formula);
        while (m.find()) {
            formulaToMemStr.put(m.group(), parse(m.group(1)));
        }
    }

    public String getFormula() {
        return formula;
    }

    /**
     * The formula and its V(...) references in order, each a part with an id (the same for the same
     * text at the same place, so a list showing the parts can name the one clicked).
     */
    public Pair<String, List<IFormula>> getPair() {
        List<IFormula> parts = new ArrayList<>(formulaToMemStr.size());
        Matcher m = V_REF.matcher(formula);
        int index = 0;
        while (m.find()) {
            String text = m.group();
            String uuid = UUID.nameUUIDFromBytes((index++ + ":" + text).getBytes(StandardCharsets.UTF_8)).toString();
            parts.add(new IFormula() {
                @Override
                public String getUUID() {
                    return uuid;
                }

                @Override
                public String toString() {
                    return text;
                }
            });
        }
        return Pair.onePair(formula, parts);
    }

    /** Each V(...) reference of the formula with its template and members. */
    public Map<String, FormulaWithTempMemStr> getFormulaToMemStr() {
        return formulaToMemStr;
    }

    /**
     * The template and members of the given part of this formula: of its V(...) reference when it
     * is one, else of its first reference that names a template (else its first reference).
     */
    public FormulaWithTempMemStr getFormulaToMemStr(String part) {
        FormulaWithTempMemStr own = formulaToMemStr.get(part);
        if (own != null) {
            return own;
        }
        FormulaWithTempMemStr first = null;
        Matcher m = V_REF.matcher(part);
        while (m.find()) {
            FormulaWithTempMemStr fs = formulaToMemStr.containsKey(m.group()) ? formulaToMemStr.get(m.group()) : parse(m.group(1));
            if (fs.getTempNum() != null) {
                return fs;
            }
            if (first == null) {
                first = fs;
            }
        }
        return first == null ? new FormulaWithTempMemStr(null, new LinkedHashMap<>(0)) : first;
    }

    private static FormulaWithTempMemStr parse(String args) {
        String tmp = null;
        Map<String, String> dimToMem = new LinkedHashMap<>(16);
        for (String arg : args.replace("\"", "").split("[,|;]")) {
            String token = arg.trim();
            if (token.startsWith(TMP)) {
                tmp = token.substring(TMP.length());
            } else if (token.indexOf('.') > 0) {
                dimToMem.put(token.substring(0, token.indexOf('.')), token.substring(token.indexOf('.') + 1));
            }
        }
        return new FormulaWithTempMemStr(tmp, dimToMem);
    }

    /** The template number and the members (by dimension short number) of one V(...) reference. */
    public static class FormulaWithTempMemStr {

        private final String tempNumber;

        private final Map<String, String> dimToMem_Num;

        public FormulaWithTempMemStr(String tempNumber, Map<String, String> dimToMem_Num) {
            this.tempNumber = tempNumber;
            this.dimToMem_Num = dimToMem_Num;
        }

        public String getTempNum() {
            return tempNumber;
        }

        public Map<String, String> getDimToMem_Num() {
            return dimToMem_Num;
        }
    }
}
