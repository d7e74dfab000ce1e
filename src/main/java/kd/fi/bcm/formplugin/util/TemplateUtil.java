package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.TemplateSyncFormulaStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Helpers of the template designer's pages.
 */
public class TemplateUtil {

    private TemplateUtil() {
    }

    /**
     * The text that shows a cell's dimension members in the member view, one "dimension: number
     * name" line per member; null when the cell has no member.
     */
    public static String getMemberMessage(long modelId, Cell cell) {
        return getMemberMessage(cell.getMemberFromUserObject());
    }

    /** The text of the members, as getMemberMessage of a cell holding them. */
    public static String getMemberMessage(List<IDimMember> members) {
        if (members == null || members.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (IDimMember member : members) {
            if (member == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (member.getDimension() != null) {
                sb.append(member.getDimension().getName()).append(": ");
            }
            sb.append(member.getNumber()).append(' ').append(member.getName());
        }
        return sb.toString();
    }

    /**
     * The area the template's data areas have in common, when they all put the same dimensions on
     * their rows and columns: the first area, with those dimension numbers (rows, then columns)
     * in a list the caller may extend; null when the template has no area or its areas differ.
     */
    public static Pair<AreaRangeEntry, List<String>> getCommonAreaRangeEntry(TemplateModel template) {
        List<String> common = null;
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            List<String> dims = new ArrayList<>(8);
            area.getRowDimEntries().forEach(entry -> dims.add(entry.getDimension().getNumber()));
            area.getColDimEntries().forEach(entry -> dims.add(entry.getDimension().getNumber()));
            if (common != null && !common.equals(dims)) {
                return null;
            }
            common = dims;
        }
        return common == null ? null : Pair.onePair(template.getAreaRangeEntries().get(0), common);
    }

    /**
     * The area of the sheet (its header rows and columns included) that the cell lies in; null
     * when none does.
     */
    public static PositionInfo getOverlapPosition(int r, int c, SpreadManager sm) {
        return sm.getInAreaPositionByRow(r, c);
    }

    /**
     * The order of the report list rows: by org then template, or (entityFirst false) by template
     * then org.
     */
    public static String getListEntryOrderBy(boolean entityFirst) {
        return entityFirst ? "entity.dseq,template.sequence,template.number" : "template.sequence,template.number,entity.dseq";
    }

    /**
     * The report list rows grouped for opening, one group per window: by org when opened from the
     * org tab (its templates become the tabs), else by template; groups keep the rows' order.
     */
    public static LinkedHashMap<Long, List<DynamicObject>> groupTemplate(
            List<DynamicObject> rows, boolean byEntity) {
        LinkedHashMap<Long, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            long key = row.getLong(byEntity ? "entity.id" : "template.id");
            groups.computeIfAbsent(key, k -> new ArrayList<>(8)).add(row);
        }
        return groups;
    }

    /**
     * The templates with the ids (id, number, name, status, versionnumber), by id in the order of the ids.
     */
    public static Map<Long, DynamicObject> getTemplateStatus(Object[] templateIds) {
        Map<Long, DynamicObject> byId = new HashMap<>(templateIds.length);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity",
                "id,number,name,status,versionnumber", new QFilter[]{
                    new QFilter("id", "in", Arrays.asList(templateIds))})) {
            byId.put(row.getLong("id"), row);
        }
        Map<Long, DynamicObject> result = new LinkedHashMap<>(templateIds.length);
        for (Object id : templateIds) {
            Long key = LongUtil.toLong(id);
            if (byId.containsKey(key)) {
                result.put(key, byId.get(key));
            }
        }
        return result;
    }

    /**
     * Gives the templates the status: one already in it fails with a message (naming a working-paper
     * template as such when isWorkPaper), the others are saved with it and counted as successes;
     * then the model's cached template models of them are dropped.
     */
    public static void updateReportStatus(TemplateModel.TplStatus status,
            Map<Long, DynamicObject> templates,
            OperationResult result, boolean isWorkPaper, long modelId) {
        String kind = isWorkPaper ? ResManager.loadKDString("工作底稿模板", "TemplateUtil_2", "fi-bcm-formplugin")
                : ResManager.loadKDString("模板", "TemplateUtil_3", "fi-bcm-formplugin");
        String state = status == TemplateModel.TplStatus.ENABLE
                ? ResManager.loadKDString("启用", "TemplateUtil_4", "fi-bcm-formplugin")
                : ResManager.loadKDString("禁用", "TemplateUtil_5", "fi-bcm-formplugin");
        List<Object> changed = new ArrayList<>(templates.size());
        templates.forEach((id, row) -> {
            if (status.getStatuValue().equals(row.getString("status"))) {
                OperateErrorInfo error = new OperateErrorInfo(
                        "", ErrorLevel.Error, id);
                error.setMessage(String.format(ResManager.loadKDString("%1$s“%2$s %3$s”已是%4$s状态。",
                        "TemplateUtil_6", "fi-bcm-formplugin"), kind, row.getString("number"), row.getString("name"), state));
                result.addErrorInfo(error);
            } else {
                changed.add(id);
            }
        });
        if (!changed.isEmpty()) {
            DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_templateentity",
                    "id,status", new QFilter[]{new QFilter("id", "in", changed)});
            for (DynamicObject row : rows) {
                row.set("status", status.getStatuValue());
            }
            SaveServiceHelper.save(rows);
            changed.forEach(result::addSuccessPkId);
            TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, changed.toArray());
        }
    }

    /**
     * Takes the locks of the client layout's cell table (row -> column -> cell, locked in its style)
     * over to the cells of the first sheet ("locked") and marks the sheet as following its layout.
     */
    public static void setTemplateLockedCellStatus(com.alibaba.fastjson.JSONObject dataTable, SpreadManager sm) {
        Sheet sheet = sm.getBook().getSheet(0);
        if (dataTable != null) {
            for (String row : dataTable.keySet()) {
                com.alibaba.fastjson.JSONObject cols = dataTable.getJSONObject(row);
                if (cols == null) {
                    continue;
                }
                for (String col : cols.keySet()) {
                    com.alibaba.fastjson.JSONObject cellJson = cols.getJSONObject(col);
                    com.alibaba.fastjson.JSONObject style = cellJson == null ? null : cellJson.getJSONObject("style");
                    if (style != null && style.getBooleanValue("locked")) {
                        sheet.getCell(Integer.parseInt(row), Integer.parseInt(col), true).setUserObject("locked", Boolean.TRUE);
                    }
                }
            }
        }
        sheet.putUserObject(AutoFloatUtil.SYNC_LOCK_STATUS, Boolean.TRUE);
    }

    /** Adds the message to the result as an error. */
    public static void addOperateErrorInfo(String message, OperationResult result) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setLevel(ErrorLevel.Error);
        error.setMessage(message);
        result.addErrorInfo(error);
    }

    /**
     * The numbers of the copies of the templates, by source id: the source number with "copy", then "copy1",
     * "copy2", ... until the number is free in the model and among the other copies. An empty number when it
     * would be longer than 50 characters.
     */
    public static Map<Long, String> generateNumbersForTemplate(long modelId,
            Collection<DynamicObject> templates) {
        Set<String> taken = new HashSet<>(16);
        QueryServiceHelper.query("bcm_templateentity", "number",
                new QFilter[]{new QFilter("model", "=", modelId)})
                .forEach(row -> taken.add(row.getString("number")));
        Map<Long, String> result = new HashMap<>(templates.size());
        for (DynamicObject template : templates) {
            String number = template.getString("number") + "copy";
            int i = 1;
            while (taken.contains(number)) {
                number = template.getString("number") + "copy" + i++;
            }
            if (number.length() > 50) {
                result.put(template.getLong("id"), "");
            } else {
                taken.add(number);
                result.put(template.getLong("id"), number);
            }
        }
        return result;
    }

    /**
     * Puts the templates' rows of bcm_sync_formulas_report into the status, making a row for a template
     * that has none.
     */
    public static void updateSyncFormulasStatus(List<Object> templateIds, Long modelId,
            TemplateSyncFormulaStatusEnum status) {
        if (templateIds.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_sync_formulas_report",
                "id,model,template,status", new QFilter("model", "=", modelId).and("template", "in", templateIds).toArray());
        Set<Object> present = new HashSet<>(16);
        List<DynamicObject> save = new ArrayList<>(templateIds.size());
        for (DynamicObject row : rows) {
            row.set("status", status.getIndex());
            present.add(row.getLong("template"));
            save.add(row);
        }
        for (Object id : templateIds) {
            if (!present.contains(Long.valueOf(id.toString()))) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_sync_formulas_report");
                row.set("model", modelId);
                row.set("template", id);
                row.set("status", status.getIndex());
                save.add(row);
            }
        }
        SaveServiceHelper.save(save.toArray(new DynamicObject[0]));
    }

    /** The extension data area whose head row (its first row) holds the cell; null when none does. */
    public static PositionInfo getExtPosByExtHeader(int row, int col, SpreadManager sm) {
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            RangeModel range = new RangeModel(ps.getAreaRange());
            if (ps.getExtendInfo() != null && row == range.getY_start() && col >= range.getX_start() && col <= range.getX_end()) {
                return ps;
            }
        }
        return null;
    }

    /**
     * Takes the member numbers typed into a head cell of a data area (its first column holds the
     * row members, its first row the column members; numbers apart by spaces or commas) as the
     * cell's members, each of the first of the area's dimensions on that side that has a member of
     * the number; the command entry that shows the cell's members on the client. Another cell keeps
     * its value.
     */
    public static Map<String, Object> updateCellDimMems(TemplateModel template, SpreadManager sm, Cell cell) {
        Object value = cell.getValue();
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            RangeModel range = new RangeModel(area.getAreaRange());
            if (!range.isInArea(cell.getCol(), cell.getRow())) {
                continue;
            }
            List<? extends MembSettingBaseDetail> dims;
            if (cell.getCol() == range.getX_start() && cell.getRow() > range.getY_start()) {
                dims = area.getRowDimEntries();
            } else if (cell.getRow() == range.getY_start() && cell.getCol() > range.getX_start()) {
                dims = area.getColDimEntries();
            } else {
                break;
            }
            List<IDimMember> members = new ArrayList<>(4);
            String text = value == null ? "" : value.toString().trim();
            for (String number : text.isEmpty() ? new String[0] : text.split("[\\s,]+")) {
                for (MembSettingBaseDetail entry : dims) {
                    Dimension dim = entry.getDimension();
                    DynamicObject member = QueryServiceHelper.queryOne(dim.getMemberEntityNumber(),
                            "id,number,name", new QFilter[]{new QFilter("model", "=", template.getModelId()),
                                    new QFilter("number", "=", number)});
                    if (member != null) {
                        DimMember m = new DimMember(member.getString("name"), member.getString("number"),
                                "", new kd.fi.bcm.spread.model.Dimension(dim.getName(), dim.getNumber(), dim.getMemberEntityNumber()));
                        m.setId(member.getLong("id"));
                        members.add(m);
                        break;
                    }
                }
            }
            cell.clearMembersOfUserObject();
            cell.addDims2UserObject(members);
            return SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), getMemberMessage(members));
        }
        return SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), value);
    }

    /**
     * Puts a template that lies in no catalog of its model (or, with {@code orRoot}, in a catalog
     * that is gone) into the model's root template catalog.
     */
    public static void dealTemplateCatalog(TemplateModel template, boolean orRoot) {
        Object catalog = template.get("templatecatalog");
        long catalogId = catalog instanceof DynamicObject ? ((DynamicObject) catalog).getLong("id")
                : catalog == null || catalog.toString().isEmpty() ? 0L : Long.parseLong(catalog.toString());
        if (catalogId != 0L && (!orRoot || QueryServiceHelper.exists("bcm_templatecatalog", catalogId))) {
            return;
        }
        DynamicObject root = QueryServiceHelper.queryOne("bcm_templatecatalog", "id",
                new QFilter[]{new QFilter("model", "=", template.getModelId()),
                        new QFilter("parent", "=", 0L)});
        if (root != null) {
            template.put("templatecatalog", root.getLong("id"));
        }
    }

    /**
     * Refuses a float of an analysis area that does not lie in the area or is not one line across
     * the area's float direction (a row of a row float, a column of a column float).
     */
    public static void checkAnalyFloatArea(String area, SpreadManager sm, PositionInfo ps) {
        RangeModel sel = new RangeModel(area);
        RangeModel pos = new RangeModel(ps.getAreaRange());
        boolean inside = pos.isInArea(sel.getX_start(), sel.getY_start()) && pos.isInArea(sel.getX_end(), sel.getY_end());
        boolean oneLine = ps.getAnalyPosInfo().isDirectHoriz() ? sel.getX_start() == sel.getX_end() : sel.getY_start() == sel.getY_end();
        if (!inside || !oneLine) {
            throw new KDBizException(ResManager.loadKDString(
                    "浮动区域须为分析区域内的一行或一列。", "TemplateUtil_1", "fi-bcm-formplugin", new Object[0]));
        }
    }
}
