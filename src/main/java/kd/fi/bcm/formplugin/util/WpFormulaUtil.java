package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ExcelUtils;

/**
 * Workpaper column formulas: a formula column refers to other columns by their column numbers;
 * on each data row those numbers become cell coordinates.
 */
public class WpFormulaUtil {

    private WpFormulaUtil() {
    }

    /**
     * The formula of one row: each column number is replaced by its cell on the row. A column that
     * expands (index pair flagged true) covers every column up to the next column's index, and is
     * replaced by the bracketed sum of those cells, e.g. (D7+E7+F7).
     *
     * @param row          row index (0-based)
     * @param formula      formula in column numbers
     * @param number_index column number to (first column index, expands), in column order
     */
    public static String transFormula2Coordinate(int row, String formula, LinkedHashMap<String, Pair<Integer, Boolean>> number_index) {
        if (formula == null || number_index == null || number_index.isEmpty()) {
            return formula;
        }
        List<String> numbers = new ArrayList<>(number_index.keySet());
        String alternation = numbers.stream().sorted((a, b) -> b.length() - a.length()).map(Pattern::quote)
                .collect(Collectors.joining("|"));
        Matcher matcher = Pattern.compile("(?<![A-Za-z0-9_@])(" + alternation + ")(?![A-Za-z0-9_])").matcher(formula);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String number = matcher.group(1);
            Pair<Integer, Boolean> index = number_index.get(number);
            String coordinate = ExcelUtils.xy2Pos(index.p1, row);
            int next = numbers.indexOf(number) + 1;
            if (Boolean.TRUE.equals(index.p2) && next < numbers.size()) {
                int endCol = number_index.get(numbers.get(next)).p1 - 1;
                if (endCol > index.p1) {
                    StringBuilder sum = new StringBuilder("(");
                    for (int col = index.p1; col <= endCol; col++) {
                        sum.append(ExcelUtils.xy2Pos(col, row)).append(col < endCol ? "+" : ")");
                    }
                    coordinate = sum.toString();
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(coordinate));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
