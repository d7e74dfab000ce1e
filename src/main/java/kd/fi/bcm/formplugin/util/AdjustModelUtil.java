package kd.fi.bcm.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Helpers that build adjustment entries (AdjustModel): their business types and the dimensions of
 * their header (commembentry) and spread (spreadmembentry).
 */
public class AdjustModelUtil {

    private AdjustModelUtil() {
    }

    /**
     * The business types of the model (display name, BusinessTypeEnum name): those set by parameter
     * CM005 and shown there first, with their names there, then the others. For a detail (leaf) org
     * the types posting to a process of an org relation are left out.
     */
    @SuppressWarnings("unchecked")
    public static List<Pair<LocaleString, String>> getBussinessType(long modelId, boolean isLeaf) {
        List<Pair<LocaleString, String>> items = new ArrayList<>(10);
        Set<String> configured = new HashSet<>(16);
        for (Object e : ConfigServiceHelper.getConfigCM005(modelId)) {
            JSONObject entry = (JSONObject) e;
            String value = entry.getString("businesstypevalue");
            configured.add(value);
            if (entry.getBooleanValue("isshow") && fitsOrg(BusinessTypeEnum.searchByName(value), isLeaf)) {
                items.add(Pair.onePair(LocaleString.fromMap((Map<String, String>) entry.get("showname")), value));
            }
        }
        for (BusinessTypeEnum type : BusinessTypeEnum.values()) {
            if (!configured.contains(type.name()) && fitsOrg(type, isLeaf)) {
                items.add(Pair.onePair(new LocaleString(type.getText()), type.name()));
            }
        }
        return items;
    }

    /**
     * Offers the business types of the model for the org in the combo (see getBussinessType); with
     * setValue the entry's bussnesstype becomes the given type, else the one it has when still
     * offered and keepCurrent is set, else the first offered.
     */
    public static List<ComboItem> setBusinessType(IDataModel model, ComboEdit comboEdit, long modelId, Boolean isLeaf,
                                                  boolean setValue, String value, boolean keepCurrent) {
        List<ComboItem> items = new ArrayList<>(10);
        for (Pair<LocaleString, String> type : getBussinessType(modelId, Boolean.TRUE.equals(isLeaf))) {
            items.add(new ComboItem(type.p1, type.p2));
        }
        comboEdit.setComboItems(items);
        if (setValue && !items.isEmpty()) {
            Object current = model.getValue("bussnesstype");
            boolean offered = items.stream().anyMatch(item -> item.getValue().equals(current));
            model.setValue("bussnesstype", value != null ? value : keepCurrent && offered ? current : items.get(0).getValue());
        }
        return items;
    }

    /** The business types (values) offered by the combo items. */
    public static Set<String> getBussnesstypesFromCombo(List<ComboItem> items) {
        Set<String> types = new LinkedHashSet<>(items.size());
        items.forEach(item -> types.add(item.getValue()));
        return types;
    }

    private static boolean fitsOrg(BusinessTypeEnum type, boolean isLeaf) {
        return !isLeaf || type == null || !OrgRelaProcessMembPool.isRelaProcess(type.getProcessNumber());
    }

    /** The highest group number of the adjustment's entry rows (bcm_rptadjustdata); 0 when it has none. */
    public static int getMaxGroupIndex(long adjustId) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "groupnum",
                new QFilter[]{new QFilter("adjust", "=", adjustId)})) {
            String group = row.getString("groupnum");
            if (group != null && group.trim().matches("\\d+")) {
                max = Math.max(max, Integer.parseInt(group.trim()));
            }
        }
        return max;
    }

    /** A workbook JSON of one empty sheet of the given row and column counts. */
    public static String getEmptyJson(int maxrow, int maxcol) {
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow
                + "\",\"columnCount\":\"" + maxcol + "\"}}}";
    }

    /**
     * Sets the header dimensions of the adjustment (commembentry rows), one per map: entity (the
     * member entity), seq, dimension (bcm_dimension) and viewmemb_Id (the member id).
     */
    /**
     * A setCellStyle entry painting the block of cells (top-left row and column, row and column
     * counts) with the background colour.
     */
    public static Map<String, Object> packedUpdateCellBackColorMap(int row, int col, int rowCount, int colCount, String color) {
        Map<String, Object> style = new HashMap<>(2);
        style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        Map<String, Object> entry = new HashMap<>(8);
        entry.put(SpreadProperties.SetCellStyleMethod.R.k(), row);
        entry.put(SpreadProperties.SetCellStyleMethod.C.k(), col);
        entry.put(SpreadProperties.SetCellStyleMethod.RC.k(), rowCount);
        entry.put(SpreadProperties.SetCellStyleMethod.CC.k(), colCount);
        entry.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
        return entry;
    }

    public static void handleCommomEntryFilltoAdjustModel(AdjustModel adjust, List<Map<String, Object>> commons) {
        adjust.set("commembentry", toEntryRows("commembentry", "com", commons));
    }

    /**
     * Sets the spread dimensions of the adjustment (its spread dimension entries and spreadmembentry
     * rows), one per map, as for the header dimensions.
     */
    public static void handleSpreadEntryFilltoAdjustModel(AdjustModel adjust, List<Map<String, Object>> spreads) {
        SchemeContext sctx = SchemeContext.getInstanceThreadCahce(adjust.getModelId());
        for (Map<String, Object> spread : spreads) {
            adjust.getSpreadDimensionEntries().add(new SpreadDimensionEntry((String) spread.get("entity"),
                    sctx.getDimensionById(((DynamicObject) spread.get("dimension")).getLong("id"))));
        }
        adjust.set("spreadmembentry", toEntryRows("spreadmembentry", "spread", spreads));
    }

    /**
     * A spread dimension entry of the adjustment (or template) for a dimension (its bcm_dimension
     * row) under the sign, its column caption the name given.
     */
    public static SpreadDimensionEntry createSpreadEntry(AdjustModel adjust, String sign, String name, int seq, DynamicObject dimension) {
        return new SpreadDimensionEntry(sign, toDimension(dimension, name));
    }

    /**
     * A common dimension entry of the adjustment (or template) for a dimension (its bcm_dimension
     * row) under the sign, taking the member of that id (none for a null id or an id the dimension
     * has not).
     */
    public static CommDimensionEntry createCommomEntry(AdjustModel adjust, String sign, String name, int seq, DynamicObject dimension, Long memberId) {
        CommDimensionEntry entry = new CommDimensionEntry(sign, toDimension(dimension, name));
        if (memberId != null && memberId != 0L) {
            IDNumberTreeNode node = BcmThreadCache.findNodeById(
                    MemberReader.findModelNumberById(adjust.getModelId()), entry.getDimension().getNumber(), memberId);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                Member member = new Member(node.getId(), node.getNumber(),
                        node.getName(), RangeEnum.VALUE_10.getValue(), null);
                member.setDimension(entry.getDimension());
                entry.setMember(member);
            }
        }
        return entry;
    }

    private static Dimension toDimension(DynamicObject dimension, String name) {
        Dimension dim = new Dimension(dimension);
        if (name != null) {
            dim.setName(name);
        }
        return dim;
    }

    private static DynamicObjectCollection toEntryRows(String entry, String prefix, List<Map<String, Object>> dims) {
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject(AdjustModel.ENTITY).getDynamicObjectCollection(entry);
        for (Map<String, Object> dim : dims) {
            DynamicObject row = rows.addNew();
            row.set("seq", dim.get("seq"));
            row.set(prefix + "dimension", dim.get("dimension"));
            row.set(prefix + "entitysign", dim.get("entity"));
            row.set(prefix + "membid", LongUtil.toLong(dim.get("viewmemb_Id")));
        }
        return rows;
    }

    /** The signs of the editor's columns that hold no dimension. */
    public static final Set<String> NOT_DIMENSION = new HashSet<>(Arrays.asList("groupnum", "dseq", "description", "debit", "credit",
            "summoney", "rate", "cvtbeforedebit", "cvtbeforecredit", "cvtbeforesummoney", "cvtbeforecurrency", "entryrowtype", "entrysource",
            "ischanged", "linksource", "calculatecontent", "olaporg"));

    /** The signs of the amount columns (a column sign may carry a suffix after "_"). */
    public static final List<String> moneyCols = Collections.unmodifiableList(Arrays.asList("debit", "credit", "summoney",
            "cvtbeforedebit", "cvtbeforecredit", "cvtbeforesummoney"));

    /**
     * The columns of the editor's sheet by sign, read from its header row: a dimension column (sign
     * "bcm_...") under its dimension's number, any other under its sign.
     */
    public static Map<String, Integer> createOrGetIndexMap(Sheet sheet) {
        Map<String, Integer> indexMap = new LinkedHashMap<>(16);
        createOrGetSignMap(sheet).forEach((col, sign) -> indexMap.put(sign, col));
        return indexMap;
    }

    /** The signs of the editor's sheet by column (see createOrGetIndexMap). */
    public static Map<Integer, String> createOrGetSignMap(Sheet sheet) {
        Map<Integer, String> signMap = new LinkedHashMap<>(16);
        sheet.iteratorRangeCells(0, 0, 0, sheet.getMaxColumnCount(), cell -> {
            String sign = (String) cell.getUserObject("entitysign");
            if (sign != null && !sign.isEmpty()) {
                signMap.put(cell.getCol(), sign.startsWith("bcm_") && !cell.getDimensions().isEmpty() ? cell.getDimension(0).getNumber() : sign);
            }
        });
        return signMap;
    }

    /** A value the client writes into the cell. */
    public static Map<String, Object> packedUpdateCellMap(int row, int col, Object value) {
        return SpreadEasyInvoker.packedUpdateCellMap(row, col, value);
    }

    /** What the group number cell of an entry line holds of its saved row (its id), null for a new line. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getAdjustDataFromGroupNumCell(Cell cell) {
        return cell == null ? null : (Map<String, Object>) cell.getUserObject("adjustDataInfo");
    }

    public static void setBigDecimalValue(Cell cell, BigDecimal value) {
        cell.setValue(value);
    }

    /**
     * The lines of the sheet (rows below the header holding any value), by row number as text: each
     * column's sign to the member id of a dimension cell or the value of another; with formulas, a
     * cell holding a formula gives its formula and value.
     */
    public static LinkedHashMap<String, Map<String, Object>> transSheetToEntry(Sheet sheet, boolean withFormula) {
        Map<Integer, String> signMap = createOrGetSignMap(sheet);
        LinkedHashMap<String, Map<String, Object>> entries = new LinkedHashMap<>(16);
        for (int row = 1; row < sheet.getMaxRowCount(); row++) {
            Map<String, Object> entry = new LinkedHashMap<>(signMap.size());
            boolean filled = false;
            for (Map.Entry<Integer, String> col : signMap.entrySet()) {
                Cell cell = sheet.getCell(row, col.getKey());
                int cut = col.getValue().indexOf('_');
                boolean suffixed = cut > 0 && NOT_DIMENSION.contains(col.getValue().substring(0, cut));
                Object value = cell == null ? null : NOT_DIMENSION.contains(col.getValue()) || suffixed ? cell.getValue() : cell.getUserObject("membid");
                if (cell != null && withFormula && cell.hasFormula()) {
                    Map<String, Object> formula = new HashMap<>(2);
                    formula.put("formula", cell.getFormula());
                    formula.put("value", value);
                    value = formula;
                }
                filled = filled || value != null && !value.toString().isEmpty();
                entry.put(col.getValue(), value);
            }
            if (filled) {
                entries.put(Integer.toString(row), entry);
            }
        }
        return entries;
    }
}
