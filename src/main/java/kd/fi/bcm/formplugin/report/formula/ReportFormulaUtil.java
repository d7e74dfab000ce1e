package kd.fi.bcm.formplugin.report.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * Formula helpers of opened and exported reports.
 */
public class ReportFormulaUtil {

    /** Sheet user object holding the float areas' Excel formulas as they were before floating, by "row:col". */
    private static final String ORIGIN_FLOAT_FORMULA = "originfloatformula";

    /** A relative cell reference such as B3 (a "$" before the row or column keeps that part fixed). */
    private static final Pattern REF = Pattern.compile("(?<![A-Za-z0-9_])(\\$?)([A-Z]{1,3})(\\$?)([0-9]+)(?![0-9(])");

    /**
     * Copies the Excel-only formulas of the first line of each float area to the other lines the
     * area floated into, with their relative references moved by the line offset (for a vertical
     * float, =B5*C5 on row 5 becomes =B6*C6 on row 6). A first line that lost its formula in the
     * float takes the one collectOriginFloatFormula kept. Lines that already hold a formula keep it.
     * With a client proxy the copied formulas are also sent to the spread control spreadKey.
     */
    public static void copyExcel(SpreadManager sm, IClientViewProxy proxy, String spreadKey) {
        Sheet sheet = sm.getBook().getSheet(0);
        @SuppressWarnings("unchecked")
        Map<String, String> origin = sheet.getUserObject(ORIGIN_FLOAT_FORMULA) instanceof Map
                ? (Map<String, String>) sheet.getUserObject(ORIGIN_FLOAT_FORMULA) : new HashMap<>(0);
        List<Map<String, Object>> copied = new ArrayList<>(16);
        for (PositionInfo position : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basePoint : position.getBasePoints()) {
                if (basePoint.getDynaRange() == null) {
                    continue;
                }
                RangeModel range = new RangeModel(basePoint.getDynaRange());
                boolean horiz = basePoint.isDirectHoriz();
                int lines = horiz ? range.getColSize() : range.getRowSize();
                int width = horiz ? range.getRowSize() : range.getColSize();
                for (int w = 0; w < width; w++) {
                    int row = horiz ? range.getY_start() + w : range.getY_start();
                    int col = horiz ? range.getX_start() : range.getX_start() + w;
                    Cell first = sheet.getCell(row, col);
                    String firstFormula = first.hasFormula() ? first.getFormula() : origin.get(row + ":" + col);
                    if (firstFormula == null || !TempFormulaUtil.checkIsOnlyExcel(firstFormula)) {
                        continue;
                    }
                    for (int line = 1; line < lines; line++) {
                        Cell target = horiz ? sheet.getCell(row, col + line) : sheet.getCell(row + line, col);
                        if (target == null || target.hasFormula()) {
                            continue;
                        }
                        String formula = move(firstFormula, horiz ? 0 : line, horiz ? line : 0);
                        target.setFormula(formula);
                        copied.add(SpreadEasyInvoker.packedFormulaCellMap(target.getRow(), target.getCol(), formula));
                    }
                }
            }
        }
        if (proxy != null && !copied.isEmpty()) {
            SpreadClientInvoker.invokeSetFormulaMethod(proxy, spreadKey, copied);
        }
    }

    /** Sheet user object holding the data cells that stand for the same members, by their members. */
    public static final String MEMBER_GROUP_CELLS = "membergroupcells";

    /**
     * Finds the data cells of the sheet that stand for the same member combination (and so show
     * the same cube cell) and keeps them in the sheet's user object, member combination
     * ("dim:member;...") to the cells ("row:col"); combinations of a single cell are left out.
     */
    public static void getMemberGroupCell(SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        Map<String, List<String>> groups = new HashMap<>(16);
        sheet.iteratorCells(cell -> {
            if (!cell.isMdDataDomain()) {
                return;
            }
            Map<String, String> members = new TreeMap<>(cell.getMemberFromUserObjectDimNumbers());
            if (members.isEmpty()) {
                return;
            }
            StringBuilder key = new StringBuilder();
            members.forEach((dim, member) -> key.append(dim).append(':').append(member).append(';'));
            groups.computeIfAbsent(key.toString(), k -> new ArrayList<>(2)).add(cell.getRow() + ":" + cell.getCol());
        });
        groups.values().removeIf(cells -> cells.size() < 2);
        sheet.putUserObject(MEMBER_GROUP_CELLS, groups);
    }

    /**
     * Keeps, before a float, the Excel-only formulas of the first line of each float area (see
     * copyExcel).
     */
    public static void collectOriginFloatFormula(SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        Map<String, String> origin = new HashMap<>(16);
        for (PositionInfo position : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basePoint : position.getBasePoints()) {
                if (basePoint.getDynaRange() == null) {
                    continue;
                }
                RangeModel range = new RangeModel(basePoint.getDynaRange());
                boolean horiz = basePoint.isDirectHoriz();
                int width = horiz ? range.getRowSize() : range.getColSize();
                for (int w = 0; w < width; w++) {
                    int row = horiz ? range.getY_start() + w : range.getY_start();
                    int col = horiz ? range.getX_start() : range.getX_start() + w;
                    Cell cell = sheet.getCell(row, col, false);
                    if (cell != null && cell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
                        origin.put(row + ":" + col, cell.getFormula());
                        basePoint.getOriginFormulaByCellPosition().put(horiz ? row : col, cell.getFormula());
                    }
                }
            }
        }
        sheet.putUserObject(ORIGIN_FLOAT_FORMULA, origin);
    }

    /** The formula with its relative references moved down by rows and right by cols. */
    private static String move(String formula, int rows, int cols) {
        Matcher m = REF.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String col = m.group(2);
            int row = Integer.parseInt(m.group(4));
            if (m.group(1).isEmpty() && cols != 0) {
                col = ExcelUtils.int2pos(ExcelUtils.pos2X(col) + cols);
            }
            if (m.group(3).isEmpty()) {
                row += rows;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + col + m.group(3) + row));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Clears onlyExcel when the parsed formula calls a function a spreadsheet program can't
     * calculate (one of excelNotSupportFormulas, compared in lower case).
     */
    public static void isOnlyExcel(List<String> excelNotSupportFormulas, AtomicBoolean onlyExcel,
            Expression expression) {
        ExcelFormulaPaserHelper.walk(expression, e -> {
            if (e instanceof FunctionExpr && excelNotSupportFormulas.contains(
                    ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH))) {
                onlyExcel.set(false);
            }
        });
    }
}
