package kd.fi.bcm.formplugin.datatrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.extdatatrace.ExtDataTraceHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;

/**
 * Helpers of the data trace pages, whose cells expand into the rows (or columns) right after
 * them. An expanded cell keeps how many lines it opened under the user object "openCount" and
 * shows "▽ "; a folded one shows "▶ ".
 */
public final class DataTraceHelper {

    private static final String EXPAND_PLUS = "▶ ";

    private static final String EXPAND_SUB = "▽ ";

    private DataTraceHelper() {
    }

    /**
     * Folds the cell at row r, column c: removes the lines it opened (the rows below it, or with
     * isCol the columns right of it) from the sheet and the client, and with changeSign shows the
     * cell as folded again. Returns how many lines were removed.
     */
    public static int packUpRowOrCol(IClientViewProxy proxy, String spreadKey, int r, int c, Sheet sheet, Cell cell,
            boolean isCol, boolean changeSign) {
        Object open = cell.getUserObject("openCount");
        int count = open instanceof Integer ? (Integer) open : 0;
        if (count > 0) {
            List<Integer> lines = new ArrayList<>(count);
            int first = isCol ? c + 1 : r + 1;
            for (int i = 0; i < count; i++) {
                lines.add(first);
                if (isCol) {
                    delCol(sheet, first);
                } else {
                    sheet.delRow(first);
                }
            }
            Map<String, Object> data = new LinkedHashMap<>(4);
            data.put("status", true);
            data.put("data", lines);
            if (isCol) {
                SpreadClientInvoker.invokeDelCol(proxy, spreadKey, data);
            } else {
                SpreadClientInvoker.invokeDelRow(proxy, spreadKey, data);
            }
        }
        cell.setUserObject("openCount", 0);
        if (changeSign && cell.getValue() != null && cell.getValue().toString().contains(EXPAND_SUB)) {
            String value = cell.getValue().toString().replace(EXPAND_SUB, EXPAND_PLUS);
            cell.setValue(value);
            List<Map<String, Object>> values = new ArrayList<>(1);
            values.add(SpreadClientInvoker.packedUpdateCellMap(r, c, value));
            SpreadClientInvoker.invokeUpdataValueMethod(proxy, spreadKey, values);
        }
        return count;
    }

    /**
     * Dimension number to member number of each selected cell of a header-mode sheet (row and
     * column header members over the page members); cells outside the data range are left out.
     */
    private static List<Map<String, String>> getSelectedCellMembers(long modelId, Sheet sheet, Map<String, String> pageDimNums,
            SpreadSelector selector, RangeModel areaRange, Map<String, Pair<String, String>> specialYear) {
        List<Map<String, String>> cells = new ArrayList<>(10);
        for (int r = selector.getStartRow(); r <= selector.getEndRow(); r++) {
            for (int c = selector.getStartCol(); c <= selector.getEndCol(); c++) {
                Map<String, String> members = MDQADataQueryHelper.getCellDimMemberMap(modelId, sheet.getRowHeader(),
                        sheet.getColHeader(), r, c, new HashMap<>(pageDimNums), areaRange, specialYear);
                if (members != null && !members.isEmpty()) {
                    cells.add(members);
                }
            }
        }
        return cells;
    }

    private static void showTraceForm(IFormView view, String formId, String caption, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.setCustomParams(params);
        XkMergeUtils.setMainNewTabPage(view.getFormShowParameter().getAppId(), view, parameter);
        view.showForm(parameter);
    }

    /**
     * Opens the extended-data trace of the selection when every selected cell is an extended-data
     * row cell (user object extrowpkid); returns false, opening nothing, otherwise.
     */
    public static boolean openExtDataTrace(long modelId, Sheet sheet, IFormView view, Map<String, DynamicObject> dimMemDyo,
            Map<String, String> pageDimNums, SpreadSelector selector, String caption, RangeModel areaRange,
            Map<String, Pair<String, String>> specialYear) {
        List<Map<String, String>> cells = new ArrayList<>(10);
        for (int r = selector.getStartRow(); r <= selector.getEndRow(); r++) {
            for (int c = selector.getStartCol(); c <= selector.getEndCol(); c++) {
                Cell cell = sheet.getCell(r, c, false);
                Object extRowPkId = cell == null ? null : cell.getUserObject(ExtDataTraceHelper.EXTROWPKID);
                if (extRowPkId == null) {
                    return false;
                }
                Map<String, String> members = MDQADataQueryHelper.getCellDimMemberMap(modelId, sheet.getRowHeader(),
                        sheet.getColHeader(), r, c, new HashMap<>(pageDimNums), areaRange, specialYear);
                members.put(ExtDataTraceHelper.EXTROWPKID, extRowPkId.toString());
                cells.add(members);
            }
        }
        if (cells.isEmpty()) {
            return false;
        }
        Map<String, String> commonDims = new HashMap<>(16);
        pageDimNums.forEach((dim, member) -> {
            if (ExtDataTraceHelper.COM_DIM.contains(dim)) {
                commonDims.put(dim, member);
            }
        });
        Map<String, Object> params = new HashMap<>(16);
        params.put(ExtDataTraceHelper.MODEL, modelId);
        params.put(ExtDataTraceHelper.SELECT_DIM_CELL, cells);
        params.put(ExtDataTraceHelper.COMMON_DIM_INFO, commonDims);
        String entity = commonDims.containsKey("Entity") ? commonDims.get("Entity") : cells.get(0).get("Entity");
        IDNumberTreeNode org = entity == null ? null : MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), entity);
        if (org != null && org != IDNumberTreeNode.NotFoundTreeNode) {
            params.put(ExtDataTraceHelper.COMMON_ENTITY_ID, org.getId());
        }
        showTraceForm(view, "bcm_extdatatrace", caption, params);
        return true;
    }

    /**
     * Opens the data trace of the selected cells of a header-mode sheet (their members, the page
     * members as common members, the scenario, year and period ids and the org); returns false,
     * opening nothing, when no selected cell lies in the data.
     */
    public static boolean openDataTraceFromHeaderMode(long modelId, Sheet sheet, IFormView view, Map<String, DynamicObject> dimMemDyo,
            Map<String, String> pageDimNums, SpreadSelector selector, String caption, RangeModel areaRange,
            Map<String, Pair<String, String>> specialYear) {
        List<Map<String, String>> cells = getSelectedCellMembers(modelId, sheet, pageDimNums, selector, areaRange, specialYear);
        if (cells.isEmpty()) {
            return false;
        }
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", modelId);
        params.put("selectDimCell", cells);
        params.put("commonMemberList", new HashMap<>(pageDimNums));
        if (dimMemDyo != null) {
            dimMemDyo.forEach((dim, member) -> {
                if (member != null) {
                    params.put(dim.toLowerCase(Locale.ENGLISH), member.getLong("id"));
                }
            });
        }
        String entity = pageDimNums.containsKey("Entity") ? pageDimNums.get("Entity") : cells.get(0).get("Entity");
        IDNumberTreeNode org = entity == null ? null : MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), entity);
        if (org != null && org != IDNumberTreeNode.NotFoundTreeNode) {
            Map<String, Long> orgNumberIdMap = new HashMap<>(2);
            orgNumberIdMap.put(org.getNumber(), org.getId());
            params.put("orgNumberIdMap", orgNumberIdMap);
        }
        showTraceForm(view, "bcm_datatrace", caption, params);
        return true;
    }

    /**
     * Opens the worksheet-style trace (bcm_linkdata) of the selected cells of a header-mode sheet:
     * each cell's members and value, the page members (id and number) and the org; returns false,
     * opening nothing, when no selected cell lies in the data.
     */
    public static boolean openLinkData(long modelId, Sheet sheet, IFormView view, Map<String, DynamicObject> dimMemDyo,
            Map<String, String> pageDimNums, SpreadSelector selector, String caption, RangeModel areaRange) {
        List<Map<String, Object>> cells = new ArrayList<>(10);
        for (int r = selector.getStartRow(); r <= selector.getEndRow(); r++) {
            for (int c = selector.getStartCol(); c <= selector.getEndCol(); c++) {
                Map<String, String> members = MDQADataQueryHelper.getCellDimMemberMap(modelId, sheet.getRowHeader(),
                        sheet.getColHeader(), r, c, new HashMap<>(pageDimNums), areaRange, null);
                if (members != null && !members.isEmpty()) {
                    Map<String, Object> cell = new HashMap<>(members);
                    Cell sheetCell = sheet.getCell(r, c, false);
                    cell.put("cellValue", sheetCell == null ? null : sheetCell.getValue());
                    cells.add(cell);
                }
            }
        }
        if (cells.isEmpty()) {
            return false;
        }
        Map<String, Pair<Long, String>> pageMemberMap = new LinkedHashMap<>(10);
        if (dimMemDyo != null) {
            dimMemDyo.forEach((dim, member) -> {
                if (member != null) {
                    pageMemberMap.put(dim, Pair.onePair(member.getLong("id"), member.getString("number")));
                }
            });
        }
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", modelId);
        params.put("selectDimCell", cells);
        params.put("pageMemberMap", pageMemberMap);
        params.put("hideMemberMap", new LinkedHashMap<>(2));
        String entity = pageDimNums.containsKey("Entity") ? pageDimNums.get("Entity") : (String) cells.get(0).get("Entity");
        IDNumberTreeNode org = entity == null ? null : MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), entity);
        if (org != null && org != IDNumberTreeNode.NotFoundTreeNode) {
            params.put("orgId", org.getId());
        }
        showTraceForm(view, "bcm_linkdata", caption, params);
        return true;
    }

    /**
     * Opens the detail sources of the one selected cell: its value and its members (id and
     * number) by dimension. A multi-cell selection or a cell outside the data gets a tip.
     */
    public static void openLinkDataSource(long modelId, Sheet sheet, IFormView view, Map<String, DynamicObject> dimMemDyo,
            Map<String, String> pageDimNums, SpreadSelector selector, String caption, RangeModel areaRange,
            Map<String, Pair<String, String>> specialYear) {
        if (selector.getStartRow() != selector.getEndRow() || selector.getStartCol() != selector.getEndCol()) {
            view.showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持单一单元格。", "AbstractMultiReportPlugin_280", "fi-bcm-formplugin"));
            return;
        }
        List<Map<String, String>> cells = getSelectedCellMembers(modelId, sheet, pageDimNums, selector, areaRange, specialYear);
        if (cells.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择有效的多维数据单元格后重试。", "AbstractMultiReportPlugin_281", "fi-bcm-formplugin"));
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", modelId);
        Cell cell = sheet.getCell(selector.getStartRow(), selector.getStartCol(), false);
        params.put("redata", cell == null ? null : cell.getValue());
        cells.get(0).forEach((dim, number) -> {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, number);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                params.put(dim, Pair.onePair(node.getId(), node.getNumber()));
            }
        });
        showTraceForm(view, "bcm_sourcedetail", caption, params);
    }

    private static void delCol(Sheet sheet, int col) {
        for (List<Cell> row : sheet.getTable()) {
            if (col < row.size()) {
                row.remove(col);
                for (int i = col; i < row.size(); i++) {
                    if (row.get(i) != null) {
                        row.get(i).setRowAndCol(row.get(i).getRow(), i);
                    }
                }
            }
        }
    }
}
