/*
 * Fills the extension areas of a report sheet with rows from
 * ExtDataHandleService.queryExtDataByDataSet. Each value is written into the sheet model and, when
 * a view proxy is present, the same r/c/v updates are pushed to the client. autoLoadExtReport does
 * the first load and records in loaded how many rows each area got. nextPageExtDataFloat queries
 * again with a larger limit and writes only the rows past that count. Model id and number may
 * start unset and are filled from the organisation supplier by cube. pasteExtFloatMember is static
 * and separate: it maps pasted text back to member numbers.
 */
package kd.fi.bcm.formplugin.report.extreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

/**
 * Loads the stored rows of the extends models into the extension areas of a report sheet: one
 * sheet row per stored row under the area's head row (whose cells name the extended fields),
 * members of the float dimensions shown by the display pattern, and rows added when an area is
 * too short. A page size above 0 loads that many rows at a time.
 */
public class ExtReportModelHandle {

    private long modelId;

    private String modelShowNumber;

    private SpreadManager sm;

    private TemplateModel templateModel;

    private final ExtReportViewHandle viewHandle;

    /**
     * Zero or below, as by default, means no paging, and the query is then passed -1 as its limit.
     */
    private long pageSize = -1;

    private PositionInfo.FloatMemDisplayPattern floatDisplayPattern;

    /** Rows loaded so far per area (by its original range), for the next page. */
    private final Map<String, Integer> loaded = new HashMap<>(4);

    public ExtReportModelHandle(long modelId, String modelShowNumber, SpreadManager sm, TemplateModel templateModel,
            ExtReportViewHandle viewHandle) {
        this.modelId = modelId;
        this.modelShowNumber = modelShowNumber;
        this.sm = sm;
        this.templateModel = templateModel;
        this.viewHandle = viewHandle;
    }

    /**
     * Leaves modelId at 0 and the model number null. cube fills both from the supplier on the
     * first query, before fillArea uses modelId to find the dimension of each head field.
     */
    public ExtReportModelHandle(SpreadManager sm, ExtReportViewHandle viewHandle) {
        this.sm = sm;
        this.viewHandle = viewHandle;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public void setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern floatDisplayPattern) {
        this.floatDisplayPattern = floatDisplayPattern;
    }

    /** Loads the rows of the extension areas (only of the given one when not null) and returns them by area. */
    public Map<PositionInfo, EDResultSet> autoLoadExtReport(SpreadManager sm, IRelaMembSupplier<String, String> relaMembSupplier,
            PositionInfo only) {
        Map<PositionInfo, EDResultSet> result = new LinkedHashMap<>(4);
        // Only an OrgRelaMembSupplier can be queried here; any other supplier, null included,
        // gives an empty map.
        if (!(relaMembSupplier instanceof OrgRelaMembSupplier)) {
            return result;
        }
        // Clamps a long page size into int range; for example, 5000000000 becomes
        // Integer.MAX_VALUE.
        int limit = pageSize > 0 ? (int) Math.min(pageSize, Integer.MAX_VALUE) : -1;
        for (ExtDataHandleService.DataModelDataSetInfo info : ExtDataHandleService.queryExtDataByDataSet(true, sm, cube(relaMembSupplier),
                (OrgRelaMembSupplier) relaMembSupplier, false, ExtMergeEnum.UNKEEPENTITY, limit, false)) {
            // This is an identity check, so only must be the same PositionInfo instance the query
            // returns for the sheet, not an equal copy.
            if (only != null && info.positionInfo != only) {
                continue;
            }
            fillArea(sm, info.positionInfo, info.edResultSet.getRows(), 0);
            // Records the row count under the area's original range. nextPageExtDataFloat uses it
            // as the offset of the next page.
            loaded.put(info.positionInfo.getOriginalAreaRange(), info.edResultSet.getRows().size());
            result.put(info.positionInfo, info.edResultSet);
        }
        return result;
    }

    private String cube(IRelaMembSupplier<String, String> supplier) {
        // 0 and null mark values the constructor did not get; they are read from the supplier once
        // and then kept.
        if (modelId == 0L) {
            modelId = ((OrgRelaMembSupplier) supplier).get_modelId();
        }
        if (modelShowNumber == null) {
            modelShowNumber = MemberReader.findModelNumberById(((OrgRelaMembSupplier) supplier).get_modelId());
        }
        return modelShowNumber;
    }

    /** Loads the next page of the extension area holding the cell, after the rows already shown. */
    public void nextPageExtDataFloat(boolean readOnly, SpreadManager sm, int row, int col, IRelaMembSupplier<String, String> relaMembSupplier) {
        PositionInfo pos = sm.getInAreaPositionByRow(row, col);
        if (pos == null || pos.getExtendInfo() == null || !(relaMembSupplier instanceof OrgRelaMembSupplier)) {
            return;
        }
        // When this area has no earlier load, its current row size counts as the rows already
        // shown.
        int shown = loaded.getOrDefault(pos.getOriginalAreaRange(), pos.getRowSize());
        // Asks for everything up to one page past what is shown. For example, with 20 shown and a
        // page size of 20 the limit is 40, and records 20 to 39 are written after the first 20.
        int limit = pageSize > 0 ? (int) Math.min(shown + pageSize, Integer.MAX_VALUE) : -1;
        for (ExtDataHandleService.DataModelDataSetInfo info : ExtDataHandleService.queryExtDataByDataSet(true, sm, cube(relaMembSupplier),
                (OrgRelaMembSupplier) relaMembSupplier, false, ExtMergeEnum.UNKEEPENTITY, limit, false)) {
            if (info.positionInfo != pos) {
                continue;
            }
            List<EDRow> rows = info.edResultSet.getRows();
            // If the query gives no more rows than are already shown, nothing is written and the
            // stored count stays as it was.
            if (rows.size() > shown) {
                fillArea(sm, pos, rows.subList(shown, rows.size()), shown);
                loaded.put(pos.getOriginalAreaRange(), rows.size());
            }
        }
        // Locks the source columns again only for a read-only view that is attached to a client.
        if (readOnly && viewHandle != null && viewHandle.getViewProxy() != null) {
            viewHandle.lockExtSourceCols(sm);
        }
    }

    /** Sends the values of the extension areas to the client again and locks their source columns. */
    public void refleshExt(SpreadManager sm) {
        List<Map<String, Object>> values = new ArrayList<>();
        Sheet sheet = sm.getEffectiveSheet();
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            if (pos.getExtendInfo() != null) {
                // Collects an r/c/v update for each cell the range iteration gives, in the same
                // shape fillArea sends.
                sheet.iteratorRangeCells(new RangeModel(pos.getAreaRange()), cell -> values.add(update(cell.getRow(), cell.getCol(), cell.getValue())));
            }
        }
        if (viewHandle != null && viewHandle.getViewProxy() != null) {
            viewHandle.invokeUpdataValueMethod(values);
            viewHandle.lockExtSourceCols(sm);
        }
    }

    /**
     * Keys r, c and v are the row, column and value of one client cell update; LinkedHashMap keeps
     * that key order.
     */
    private static Map<String, Object> update(int r, int c, Object v) {
        Map<String, Object> m = new LinkedHashMap<>(4);
        m.put("r", r);
        m.put("c", c);
        m.put("v", v);
        return m;
    }

    /** Writes the rows under the area's head row from the offset on, adding sheet rows when the area is too short. */
    private void fillArea(SpreadManager sm, PositionInfo pos, List<EDRow> rows, int offset) {
        Sheet sheet = sm.getEffectiveSheet();
        Map<Integer, String> heads = sm.getExtHeadInfo(pos);
        // A head field is mapped to its dimension only when that dimension is one of the area's
        // float dimensions, so only those columns get member display text.
        Map<String, String> dimOfField = new HashMap<>(8);
        List<String> floatDims = new ArrayList<>();
        for (FloatDimInfo f : pos.getExtendInfo().getFloatdims()) {
            floatDims.add(f.getDimension().getNumber());
        }
        for (String field : heads.values()) {
            // A null head field is skipped; the field's dimension is resolved through modelId.
            DynamicObject dimDy = field == null ? null : TemplateFloatUtil.getExtNumWithDim(modelId, field).getDimDy();
            if (dimDy != null) {
                String dim = dimDy.getString("number");
                if (floatDims.contains(dim)) {
                    dimOfField.put(field, dim);
                }
            }
        }
        String modelNumber = modelShowNumber;
        List<Map<String, Object>> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Sheet row of the i-th record is the area's first row plus the rows already filled.
            // For example, an area starting at row 5 with offset 20 writes its first new record at
            // row 25.
            int r = pos.getFirstRow() + offset + i;
            // The range is read again for each record, so the end check sees the area as it stands
            // after any earlier insert.
            RangeModel area = new RangeModel(pos.getAreaRange());
            if (r > area.getY_end()) {
                sm.insertAreaRow(r);
            }
            EDRow row = rows.get(i);
            for (Map.Entry<Integer, String> head : heads.entrySet()) {
                Object v = row.getOriginalValue(head.getValue());
                String dim = dimOfField.get(head.getValue());
                // Members are looked up only for float-dimension columns with a known model
                // number. A value that matches no member keeps its stored value.
                if (v != null && dim != null && modelNumber != null) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, v.toString());
                    if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                        v = display(node);
                    }
                }
                Cell cell = sheet.getCell(r, head.getKey(), true);
                cell.setValue(v);
                values.add(update(r, head.getKey(), v));
            }
        }
        // One batched client update is sent per fill, and it is skipped when nothing was written
        // or no view is attached.
        if (viewHandle != null && viewHandle.getViewProxy() != null && !values.isEmpty()) {
            viewHandle.invokeUpdataValueMethod(values);
        }
    }

    private String display(IDNumberTreeNode node) {
        // When no pattern was set, member numbers are shown.
        PositionInfo.FloatMemDisplayPattern pattern = floatDisplayPattern == null ? PositionInfo.FloatMemDisplayPattern.NUMBER
                : floatDisplayPattern;
        switch (pattern) {
            case NAME:
                return node.getName();
            case NAMEANDNUMBER:
                // Gives number|name, the same form pasteExtFloatMember splits at the first '|'.
                return node.getNumber() + "|" + node.getName();
            case SIMPLENAME:
                Object simple = node.getProperty("simplename");
                // A member without a simplename property falls back to its name.
                return simple == null ? node.getName() : simple.toString();
            default:
                return node.getNumber();
        }
    }

    /**
     * Turns pasted members of the extension area's dimension columns ("number|name", a number or
     * a name) into the member numbers and returns the values to show again.
     */
    public static List<LinkedHashMap<String, Object>> pasteExtFloatMember(long modelId, SpreadManager sm, NotifyEvent e) {
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        List<LinkedHashMap<String, Object>> values = new ArrayList<>();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (LinkedHashMap<String, Object> v : data.getValues()) {
            // Cleared cells with a null value are skipped: they are neither changed in the sheet
            // nor returned.
            if (v.get("v") == null) {
                continue;
            }
            int r = Integer.parseInt(v.get("r").toString());
            int c = Integer.parseInt(v.get("c").toString());
            String field = sm.getExtHeadCol2(r, c);
            // Cells outside an extension head's columns, or whose field has no dimension, are left
            // as pasted.
            if (field == null || TemplateFloatUtil.getExtNumWithDim(modelId, field).getDimDy() == null) {
                continue;
            }
            String dim = TemplateFloatUtil.getExtNumWithDim(modelId, field).getDimDy().getString("number");
            String text = v.get("v").toString().trim();
            // Text before the first '|' is tried as a member number, so A01|Cash looks up A01;
            // text without a '|' is tried whole.
            String number = text.contains("|") ? text.substring(0, text.indexOf('|')) : text;
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, number);
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                // If no member has that number, the whole trimmed text is matched against member
                // names and the first match is taken. When neither lookup matches, the cell gets
                // null.
                node = MemberReader.getAllNodeByDimNum(dim, modelNumber).stream().filter(n -> text.equals(n.getName()))
                        .findFirst().orElse(null);
            }
            LinkedHashMap<String, Object> cmd = new LinkedHashMap<>(4);
            cmd.put("r", r);
            cmd.put("c", c);
            cmd.put("v", node == null ? null : node.getNumber());
            // The sheet model gets the number or null, and the same value goes back to the client
            // in the returned list.
            sm.getEffectiveSheet().getCell(r, c, true).setValue(cmd.get("v"));
            values.add(cmd);
        }
        return values;
    }
}
