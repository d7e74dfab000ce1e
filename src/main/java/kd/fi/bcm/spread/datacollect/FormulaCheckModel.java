package kd.fi.bcm.spread.datacollect;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks on the formulas of report cells.
 */
public class FormulaCheckModel {

    /** Function calls in a formula: a name right before "(". */
    private static final Pattern FUNCTION_CALL = Pattern.compile("([A-Za-z_][A-Za-z0-9_.]*)\\s*\\(");

    /** The spreadsheet's own functions, which the client computes. */
    private static final Set<String> EXCEL_FUNCTIONS = new HashSet<>(Arrays.asList(
            "SUM", "SUMIF", "SUMIFS", "SUMPRODUCT", "PRODUCT", "AVERAGE", "AVERAGEA", "AVERAGEIF", "MEDIAN", "COUNT",
            "COUNTA", "COUNTBLANK", "COUNTIF", "COUNTIFS", "MAX", "MIN", "ABS", "ROUND", "ROUNDUP", "ROUNDDOWN", "INT",
            "TRUNC", "CEILING", "FLOOR", "MOD", "POWER", "SQRT", "SIGN", "IF", "IFERROR", "IFS", "AND", "OR", "NOT",
            "XOR", "TRUE", "FALSE", "CHOOSE", "CONCATENATE", "CONCAT", "LEFT", "RIGHT", "MID", "LEN", "TEXT", "VALUE",
            "TRIM", "UPPER", "LOWER", "SUBSTITUTE", "REPLACE", "FIND", "SEARCH", "EXACT", "REPT", "VLOOKUP",
            "HLOOKUP", "LOOKUP", "INDEX", "MATCH", "OFFSET", "INDIRECT", "ROW", "COLUMN", "ROWS", "COLUMNS", "TODAY",
            "NOW", "DATE", "YEAR", "MONTH", "DAY", "ISBLANK", "ISNUMBER", "ISTEXT", "ISERROR", "ISNA", "NA"));

    /**
     * Whether the formula calls the spreadsheet's own functions only (cell references and
     * operators alone count too), so the client computes it without the server. Text in quotes is
     * skipped.
     */
    public boolean isOnlyExcel(String formula) {
        if (formula == null) {
            return false;
        }
        Matcher matcher = FUNCTION_CALL.matcher(formula.replaceAll("\"[^\"]*\"", "\"\""));
        while (matcher.find()) {
            if (!EXCEL_FUNCTIONS.contains(matcher.group(1).toUpperCase(Locale.ENGLISH))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the formula refers to the column field (its number as a whole name, in any case;
     * text in quotes is skipped).
     */
    public boolean isHaveColField(String formula, String colField) {
        if (formula == null || colField == null || colField.isEmpty()) {
            return false;
        }
        Pattern name = Pattern.compile("(?<![A-Za-z0-9_.])" + Pattern.quote(colField) + "(?![A-Za-z0-9_])", Pattern.CASE_INSENSITIVE);
        return name.matcher(formula.replaceAll("\"[^\"]*\"", "\"\"")).find();
    }
}
