package kd.fi.bcm.formplugin.template.multiview.validators;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

/**
 * Checks on a template's sheet: where its header areas lie, which data rows are not bound to a
 * member of every row dimension (such rows take formulas), and where the client's spread differs
 * from the server's sheet.
 */
public class TemplateVerification {

    private TemplateVerification() {
    }

    /**
     * The header areas of a data range: the row header columns left of it and the column header
     * rows above it, as many as the dimensions on each header.
     */
    public static List<RangeModel> getHeaderRangeModel(Sheet sheet, RangeModel dataRange) {
        List<RangeModel> ranges = new ArrayList<>(2);
        int rowDims = sheet.getRowHeader() == null ? 0 : sheet.getRowHeader().getDimNumsSize();
        int colDims = sheet.getColHeader() == null ? 0 : sheet.getColHeader().getDimNumsSize();
        if (rowDims > 0 && dataRange.getX_start() - rowDims >= 0) {
            ranges.add(new RangeModel(dataRange.getX_start() - rowDims, dataRange.getX_start() - 1,
                    dataRange.getY_start(), dataRange.getY_end()));
        }
        if (colDims > 0 && dataRange.getY_start() - colDims >= 0) {
            ranges.add(new RangeModel(dataRange.getX_start(), dataRange.getX_end(),
                    dataRange.getY_start() - colDims, dataRange.getY_start() - 1));
        }
        return ranges;
    }

    /**
     * The rows of the template's data areas whose row header does not hold a member of every row
     * dimension.
     */
    public static Set<Integer> getCanSetFormulDataArea(TemplateModel template, SpreadManager sm) {
        Set<Integer> rows = new HashSet<>(16);
        Header rowHeader = sm.getBook().getSheet(0).getRowHeader();
        if (rowHeader == null) {
            return rows;
        }
        List<String> dimNums = rowHeader.getDimNums();
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            RangeModel range = new RangeModel(area.getAreaRange());
            rowHeader.iteratorObjects(range.getY_start(), range.getY_end(), h -> {
                if (MDQADataQueryHelper.isNotCompleteDimMem(h, dimNums, true)) {
                    rows.add(h.getIndex());
                }
            });
        }
        return rows;
    }

    /**
     * The cells whose formula (and, with compareValue, whose value) differ between the client's
     * spread JSON and the server's sheet of the same name (the first sheet when none has it): row,
     * col, pos, clientformula, serverformula, clientvalue, clientrawvalue (the client value as
     * given), servervalue.
     */
    public static List<Map<String, Object>> showManagerAndSpreadJsonDiff(String json, SpreadManager sm, boolean compareValue) {
        List<Map<String, Object>> diffs = new ArrayList<>(16);
        JSONObject book = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(json));
        JSONObject sheets = book == null ? null : book.getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return diffs;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        JSONObject clientSheet = sheets.getJSONObject(sheet.getSheetName());
        if (clientSheet == null) {
            clientSheet = sheets.getJSONObject(sheets.keySet().iterator().next());
        }
        JSONObject data = clientSheet.getJSONObject("data");
        JSONObject table = data == null ? null : data.getJSONObject("dataTable");
        Map<Integer, Map<Integer, JSONObject>> clientCells = new HashMap<>(16);
        Set<Integer> rowSet = new TreeSet<>();
        if (table != null) {
            for (String r : table.keySet()) {
                JSONObject row = table.getJSONObject(r);
                for (String c : row.keySet()) {
                    clientCells.computeIfAbsent(Integer.parseInt(r), k -> new HashMap<>(16)).put(Integer.parseInt(c), row.getJSONObject(c));
                }
                rowSet.add(Integer.parseInt(r));
            }
        }
        for (int r = 0; r < sheet.getMaxRowCount(); r++) {
            rowSet.add(r);
        }
        for (int r : rowSet) {
            Set<Integer> cols = new TreeSet<>(clientCells.getOrDefault(r, new HashMap<>(0)).keySet());
            List<Cell> serverRow = sheet.getRow(r);
            if (serverRow != null) {
                for (Cell cell : serverRow) {
                    if (cell != null) {
                        cols.add(cell.getCol());
                    }
                }
            }
            for (int c : cols) {
                JSONObject clientCell = clientCells.getOrDefault(r, new HashMap<>(0)).get(c);
                Cell cell = sheet.getCell(r, c, false);
                String clientFormula = clientCell == null ? null : clientCell.getString("formula");
                String serverFormula = cell == null ? null : cell.getFormula();
                Object clientValue = clientCell == null ? null : clientCell.get("value");
                Object serverValue = cell == null ? null : cell.getValue();
                boolean formulaDiff = !Objects.equals(emptyToNull(clientFormula), emptyToNull(serverFormula));
                boolean valueDiff = compareValue && !sameValue(clientValue, serverValue);
                if (formulaDiff || valueDiff) {
                    Map<String, Object> diff = new HashMap<>(8);
                    diff.put("row", r);
                    diff.put("col", c);
                    diff.put("pos", ExcelUtils.xy2Pos(c, r));
                    diff.put("clientformula", clientFormula);
                    diff.put("serverformula", serverFormula);
                    diff.put("clientvalue", clientValue == null ? null : clientValue.toString());
                    diff.put("clientrawvalue", clientValue);
                    diff.put("servervalue", serverValue == null ? null : serverValue.toString());
                    diffs.add(diff);
                }
            }
        }
        return diffs;
    }

    /**
     * Takes the client's formulas (spread JSON) over to the server's sheet where they differ. Returns the
     * changed cells ("A1: old -> new", "; " between them); empty when the sheet already matched or there is
     * no sheet or no JSON.
     */
    public static String syncFormulaToSm(String json, SpreadManager sm, String templateName) {
        if (sm == null || json == null || json.isEmpty()) {
            return "";
        }
        StringBuilder changed = new StringBuilder();
        Sheet sheet = sm.getBook().getSheet(0);
        for (Map<String, Object> diff : showManagerAndSpreadJsonDiff(json, sm, false)) {
            String clientFormula = (String) diff.get("clientformula");
            Cell cell = sheet.getCell((Integer) diff.get("row"), (Integer) diff.get("col"), true);
            if (changed.length() > 0) {
                changed.append("; ");
            }
            changed.append(diff.get("pos")).append(": ").append(Objects.toString(diff.get("serverformula"), ""))
                    .append(" -> ").append(Objects.toString(clientFormula, ""));
            cell.setFormula(emptyToNull(clientFormula));
        }
        return changed.toString();
    }

    /** Whether the cell lies in the sequence (line number) range of an area of the sheet. */
    public static boolean isSeqDataAreaRange(int row, int col, SpreadManager sm) {
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            SequenceInfo seq = ps.getSequenceInfo();
            if (seq != null && seq.getSeqArea() != null && !seq.getSeqArea().isEmpty()
                    && new RangeModel(seq.getSeqArea()).isInArea(col, row)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the values the data cells of the template's areas show (the cells right of and below
     * an area's header row and column): the client commands that clear the values (p1) and that
     * set the formulas of the cells that have one again (p2); null when no cell had a value.
     */
    public static Pair<List<Map<String, Object>>, List<Map<String, Object>>> clearValueOfDataArea(TemplateModel template, SpreadManager sm) {
        List<Map<String, Object>> values = new ArrayList<>(16);
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        Sheet sheet = sm.getBook().getSheet(0);
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            RangeModel range = new RangeModel(area.getAreaRange());
            sheet.iteratorRangeCells(range.getY_start() + 1, range.getY_end(), range.getX_start() + 1, range.getX_end(), cell -> {
                if (cell.getValue() != null) {
                    cell.setValue(null);
                    values.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    if (cell.hasFormula()) {
                        formulas.add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), cell.getFormula()));
                    }
                }
            });
        }
        return values.isEmpty() ? null : Pair.onePair(values, formulas);
    }

    /**
     * Makes the sheet's data areas those of the template model: areas the model has and the sheet
     * lacks are added, areas the model no longer has are taken off. Whether anything changed.
     */
    public static boolean syncAreaRangeByModel(SpreadManager sm, TemplateModel template) {
        boolean changed = false;
        MultiAreaPositionsManager manager = sm.getAreaManager();
        Set<PositionInfo> kept = new HashSet<>(8);
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            PositionInfo ps = manager.findPositionInfo(area.getStartPosition(), area.getAreaRange());
            if (ps == null) {
                ps = new PositionInfo(area.getStartPosition(), area.getAreaRange());
                manager.addArea(ps, null, null);
                changed = true;
            }
            kept.add(ps);
        }
        for (PositionInfo ps : new ArrayList<>(manager.getPostionInfoSet())) {
            if (!kept.contains(ps)) {
                manager.removeArea(ps);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Takes the client's values (spread JSON) over to the server's sheet where they differ, outside
     * the data cells of the template's areas (their values come from the model). Whether a cell
     * changed.
     */
    public static boolean syncValueToSm(String json, SpreadManager sm, TemplateModel template) {
        if (sm == null || json == null || json.isEmpty()) {
            return false;
        }
        boolean changed = false;
        Sheet sheet = sm.getBook().getSheet(0);
        for (Map<String, Object> diff : showManagerAndSpreadJsonDiff(json, sm, true)) {
            int row = (Integer) diff.get("row");
            int col = (Integer) diff.get("col");
            if (isDataCell(template, row, col) || sameValue(diff.get("clientvalue"), diff.get("servervalue"))) {
                continue;
            }
            sheet.getCell(row, col, true).setValue(diff.get("clientrawvalue"));
            changed = true;
        }
        return changed;
    }

    private static boolean isDataCell(TemplateModel template, int row, int col) {
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            RangeModel range = new RangeModel(area.getAreaRange());
            if (range.isInArea(col, row) && row > range.getY_start() && col > range.getX_start()) {
                return true;
            }
        }
        return false;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static boolean sameValue(Object a, Object b) {
        String sa = a == null ? null : emptyToNull(a.toString());
        String sb = b == null ? null : emptyToNull(b.toString());
        if (sa == null || sb == null) {
            return sa == sb;
        }
        try {
            return new BigDecimal(sa).compareTo(new BigDecimal(sb)) == 0;
        } catch (NumberFormatException e) {
            return sa.equals(sb);
        }
    }
}
