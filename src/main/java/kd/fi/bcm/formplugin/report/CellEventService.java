package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Cell events of the report sheet about enum cells and floating members: the enum values a cell
 * may take (bcm_enumvalue of the enum item, bcm_enumitem, set on its account or, in an extension
 * area, on its extension field in bcm_structofextend), and the members offered while typing in a
 * floating cell.
 */
public class CellEventService {

    private static final String ENUM_VALUE = "bcm_enumvalue";

    private CellEventService() {
    }

    /**
     * The values of the enum item, in the order they are stored.
     */
    private static List<DynamicObject> queryEnumValues(long modelId, long enumItemId) {
        return new ArrayList<>(QueryServiceHelper.query(ENUM_VALUE, "id,enumvalue", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("enumitemid", "=", enumItemId)}));
    }

    /**
     * The enum item of the cell's account when the account holds enum data, 0 otherwise.
     */
    private static long getAccountEnumItem(Cell cell) {
        for (IDimMember member : cell.getMemberFromUserObject()) {
            if ("Account".equals(member.getDimension().getNumber())) {
                DynamicObject account = QueryServiceHelper.queryOne("bcm_accountmembertree", "datatype,enumitem",
                        new QFilter[]{new QFilter("id", "=", member.getId())});
                if (account != null && DataTypeEnum.ENUMTP.getOIndex().equals(account.getString("datatype"))) {
                    return account.getLong("enumitem");
                }
            }
        }
        return 0L;
    }

    /**
     * The enum item of an extension field of the group (the group's id or number), 0 when the
     * field holds no enum data.
     */
    private static long getExtColEnumItem(long modelId, String extGroup, String extCol) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", extCol));
        filter.and(extGroup != null && extGroup.matches("\\d+") ? new QFilter("parent", "=", Long.parseLong(extGroup))
                : new QFilter("parent.number", "=", extGroup));
        DynamicObject field = QueryServiceHelper.queryOne("bcm_structofextend", "datatype,enumitem", filter.toArray());
        return field != null && DataTypeEnum.ENUMTP.getOIndex().equals(field.getString("datatype")) ? field.getLong("enumitem") : 0L;
    }

    /**
     * The enum item that governs the cell, 0 when the cell holds no enum data.
     */
    public static long getCellEnumItem(long modelId, SpreadManager sm, Cell cell) {
        PositionInfo ext = sm.getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
        if (ext != null) {
            String headCol = sm.getExtHeadCol2(cell.getRow(), cell.getCol());
            return headCol == null ? 0L : getExtColEnumItem(modelId, ext.getExtendInfo().getExtGroup(), headCol);
        }
        return getAccountEnumItem(cell);
    }

    /**
     * The values an enum extension field may take; with a range (numbers or values joined by
     * commas) only those of the range.
     */
    public static List<Object> getExtColEnumItems(long modelId, String extGroup, String headCol, String range) {
        List<Object> items = new ArrayList<>(16);
        long enumItem = getExtColEnumItem(modelId, extGroup, headCol);
        if (enumItem == 0L) {
            return items;
        }
        Set<String> allowed = range == null || range.trim().isEmpty() ? null : new HashSet<>(Arrays.asList(range.split(",")));
        for (DynamicObject value : queryEnumValues(modelId, enumItem)) {
            String v = value.getString("enumvalue");
            if (allowed == null || allowed.contains(v) || allowed.contains(value.getString("id"))) {
                items.add(v);
            }
        }
        return items;
    }

    /**
     * The posted cells whose value is not a value of their enum, each as a clearing entry (r, c
     * and v null).
     */
    public static List<LinkedHashMap<String, Object>> validateEnumValues(long modelId, SpreadManager sm, IPageCache pageCache,
            SpreadPostDataInfo data) {
        List<LinkedHashMap<String, Object>> clears = new ArrayList<>(4);
        Map<Long, Set<String>> valuesByItem = new HashMap<>(4);
        for (Map<String, Object> posted : data.getValues()) {
            Object v = posted.get("v");
            if (v == null || v.toString().isEmpty()) {
                continue;
            }
            int r = (int) posted.get("r");
            int c = (int) posted.get("c");
            Cell cell = sm.getEffectiveSheet().getCell(r, c);
            long enumItem = cell == null ? 0L : getCellEnumItem(modelId, sm, cell);
            if (enumItem == 0L) {
                continue;
            }
            Set<String> values = valuesByItem.computeIfAbsent(enumItem, k -> {
                Set<String> set = new HashSet<>(16);
                queryEnumValues(modelId, k).forEach(e -> set.add(e.getString("enumvalue")));
                return set;
            });
            if (!values.contains(v.toString())) {
                LinkedHashMap<String, Object> clear = new LinkedHashMap<>(4);
                clear.put("r", r);
                clear.put("c", c);
                clear.put("v", null);
                clears.add(clear);
            }
        }
        return clears;
    }

    /**
     * The lookup data of an enum cell for the sheet (rows of id, value, value matching the typed
     * text, with the cell's r and c); empty when the cell has no enum values.
     */
    public static Map<String, Object> setEnumValues(long modelId, SpreadManager sm, IPageCache pageCache, LookUpDataArgs args) {
        Map<String, Object> data = new HashMap<>(4);
        Cell cell = sm.getEffectiveSheet().getCell(args.getR(), args.getC());
        long enumItem = cell == null ? 0L : getCellEnumItem(modelId, sm, cell);
        if (enumItem == 0L) {
            return data;
        }
        String typed = args.getValue() == null ? "" : args.getValue().trim();
        List<Object> rows = new ArrayList<>(16);
        for (DynamicObject value : queryEnumValues(modelId, enumItem)) {
            String v = value.getString("enumvalue");
            if (v != null && v.contains(typed)) {
                rows.add(Arrays.asList(value.getString("id"), v, v));
            }
        }
        if (rows.isEmpty()) {
            return data;
        }
        data.put("data", rows);
        data.put("r", args.getR());
        data.put("c", args.getC());
        return data;
    }

    /**
     * The list to pick the value of an enum cell from, null when the cell has no enum.
     */
    public static ListShowParameter getEnumTreeListShowParameter(long modelId, SpreadManager sm, IPageCache pageCache,
            LookUpDataArgs args) {
        Cell cell = sm.getEffectiveSheet().getCell(args.getR(), args.getC());
        long enumItem = cell == null ? 0L : getCellEnumItem(modelId, sm, cell);
        if (enumItem == 0L) {
            return null;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(ENUM_VALUE);
        parameter.setFormId("bos_listf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setListFilterParameter(new ListFilterParameter(new QFilter("enumitemid", "=", enumItem)
                .and(new QFilter("model", "=", modelId)), null));
        parameter.setCustomParam("r", args.getR());
        parameter.setCustomParam("c", args.getC());
        return parameter;
    }

    /**
     * Offers the members of the floating dimension of an extension column while typing in it;
     * false when the cell is in no such column.
     */
    public static boolean extFloatF7LookUpData(LookUpDataArgs args, AbstractMultiReportPlugin plugin, SpreadManager sm,
            String spreadKey, IClientViewProxy proxy, String entityId) {
        PositionInfo ext = sm.getInAreaExtPositionByXY(args.getR(), args.getC());
        if (ext == null) {
            return false;
        }
        String dimNumber = sm.getExtFloatDimInfo(ext).get(args.getC());
        if (dimNumber == null) {
            return false;
        }
        SpreadUtils.spreadF7lookUpData(proxy, spreadKey, DimEntityNumEnum.getEntieyNumByNumber(dimNumber), dimNumber, args,
                plugin.getModelId());
        return true;
    }

    /**
     * Offers the members of the floating line's dimension while typing in a floating cell, within
     * the member scopes of the line when it has some (each scope member and the members under it).
     */
    public static void setFloatLookUpMembers(LookUpDataArgs args, AbstractMultiReportPlugin plugin, String spreadKey,
            IClientViewProxy proxy, String dimNumber, BasePointInnerLineInfo line, List<DynaMembScopeInfo> scopes,
            String entityId) {
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        QFilter scopeFilter = null;
        for (DynaMembScopeInfo scope : scopes) {
            String number = scope.getMember().getNumber();
            DynamicObject member = QueryServiceHelper.queryOne(entity, "longnumber", new QFilter[]{
                    new QFilter("model", "=", plugin.getModelId()), new QFilter("number", "=", number)});
            QFilter one = new QFilter("number", "=", number);
            if (member != null && member.getString("longnumber") != null) {
                one.or(new QFilter("longnumber", "like", member.getString("longnumber") + "!%"));
            }
            scopeFilter = scopeFilter == null ? one : scopeFilter.or(one);
        }
        SpreadUtils.spreadF7lookUpData(proxy, spreadKey, entity, dimNumber, args, plugin.getModelId(), scopeFilter, null, null, null);
    }
}
