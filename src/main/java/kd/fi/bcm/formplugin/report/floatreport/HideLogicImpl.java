/*
 * Fills in and checks members for hidden dimensions in floated base points. checkAndFixHideMember
 * finds the base point behind a cell and resolves a member for each hidden inner line: a given
 * number, or else the filter value of the line's source dimension. Each member is attached to the
 * first cell of the base point's dynamic range, and can be created as a float member when addMem
 * is set. filterRows removes query rows whose hidden dimension value differs from the value of its
 * source dimension. When the filter's process and audit-trail members are both in the listed sets,
 * an entity source instead accepts the organization itself and its children.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.SpecialCellObjectUtil;

/**
 * 隐藏行的修复成员逻辑
 */
public class HideLogicImpl {

    /**
     * Process members that, together with an audit-trail member from the next list, switch
     * entity-sourced hidden dimensions to organization subtree matching.
     */
    private static List<String> allChildbp = Arrays.asList("Rpt", "IRpt", "RAdj", "ERpt", "EIRpt", "ERAdj");
    private static List<String> allChildat = Arrays.asList("EntityInput", "ATTotal");

    /**
     * Cells in the data domain, and cells whose base point is missing or has no hide info, are
     * left untouched; otherwise members are fixed first and the cell's message is written back
     * after.
     */
    public static void checkAndFixHideMember(long modelid, SpreadManager sm, Cell cell, boolean addMem) {
        if (cell.isMdDataDomain())
            return;
        BasePointInfo basePointInfo = TemplateFloatUtil.getBasePointInfoByMdCell(sm, cell.getRow(), cell.getCol());
        if (basePointInfo == null || basePointInfo.getHideInfo().isEmpty())
            return;
        fixHideMember(sm, cell, basePointInfo, addMem, modelid);
        TemplateFloatUtil.setMsgBack2Cell(modelid, sm, cell.getRow(), cell.getCol(), null, false, true, null, basePointInfo, true);
    }

    public static void fixHideMember(SpreadManager sm, Cell cell, BasePointInfo basePointInfo, boolean addMem, Long modelId) {
        fixHideMember(sm, cell, basePointInfo, addMem, modelId, null);
    }

    public static void fixHideMember(SpreadManager sm, Cell cell, BasePointInfo basePointInfo, String membernumber) {
        fixHideMember(sm, cell, basePointInfo, false, null, membernumber);
    }

    private static void fixHideMember(SpreadManager sm, Cell cell, BasePointInfo basePointInfo, boolean addMem, Long modelId, String membernumber) {
        Map<String, String> memmap = new HashMap<>(16);
        sm.getFilter().getPageDomain().getAllMembers().forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));
        // View point members are put after page members, so on a shared dimension number the view
        // point value wins.
        sm.getFilter().getViewPointDomain().getAllMembers().forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));
        RangeModel spreadAreaRange = new RangeModel(basePointInfo.getDynaRange());
        /**
         *  x y  是模板的点位
         */
        int x = spreadAreaRange.getY_start();
        // x takes the range's Y start and is used as a row index below; y takes its X start and is
        // used as a column index.
        int y = spreadAreaRange.getX_start();
        for (BasePointInnerLineInfo innerInfo : basePointInfo.getBasePointInnerLineInfo()) {
            if (!innerInfo.isIshide()) {
                continue;
            }
            // An explicit membernumber wins; otherwise the filter value of the line's numberfrom
            // dimension is used, and with neither the number stays null or empty.
            String number = membernumber;
            if(StringUtils.isEmpty(number) && memmap.containsKey(innerInfo.getNumberfrom())){
                number = memmap.get(innerInfo.getNumberfrom());
            }
            IDimension dim = innerInfo.getDimension();
            DimMember member = new DimMember(null, number, null, dim);
            // With addMem, the member comes only from addMember and may be null, which skips the
            // line; otherwise a member existing in the cube gains its name, and an unknown number
            // keeps a name-less member.
            if (addMem) {
                member = addMember(modelId, innerInfo, number);
            } else if (modelId != null) {
                String cube = QueryDimensionServiceHelper.getModelNumber(modelId);
                if (MemberReader.isExistMember(cube, innerInfo.getDimension().getNumber(), number)) {
                    IDNumberTreeNode mem = MemberReader.findMemberByNumber(cube, innerInfo.getDimension().getNumber(), number);
                    member = new DimMember(mem.getName(), mem.getNumber(), null, innerInfo.getDimension());
                }
            }
            if (member != null) {
                Cell first;
                // For direction 2 the target cell is on the current row at column y; otherwise it
                // is at row x in the current column.
                if (basePointInfo.getDirect() == 2) {
                    first = sm.getBook().getSheet(0).getCell(cell.getRow(), y);
                } else {
                    first = sm.getBook().getSheet(0).getCell(x, cell.getCol());
                }
                SpecialCellObjectUtil.addHideMembers(first, member);
            }
        }
    }

    /**
     * Returns null without a model. An existing member is returned with its name. A missing member
     * is created as a float member only for a user-defined tree dimension that has a memberAddOf
     * parent, taking its name from the source dimension's record with the same number; in any
     * other case the result is null.
     */
    private static DimMember addMember(Long modelid, BasePointInnerLineInfo innerInfo, String number) {
        if (modelid == null)
            return null;
        String cube = QueryDimensionServiceHelper.getModelNumber(modelid);
        if (MemberReader.isExistMember(cube, innerInfo.getDimension().getNumber(), number)) {
            IDNumberTreeNode mem = MemberReader.findMemberByNumber(cube, innerInfo.getDimension().getNumber(), number);
            return new DimMember(mem.getName(), mem.getNumber(), null, innerInfo.getDimension());
        } else {
            if (innerInfo.getMemberAddOf() != null &&
                    DimEntityNumEnum.getEntieyNumByNumber(innerInfo.getDimension().getNumber()).equals("bcm_userdefinedmembertree")) {
                DynamicObject from = BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber(innerInfo.getNumberfrom()), "name",
                        new QFilter[]{new QFilter("model.number", "=", cube), new QFilter("number", "=", number)});
                if (from == null)
                    return null;
                Map<String, String> member = new HashMap<>(16);
                String name = from.getString("name");
                member.put(number, name);
                MemberServiceHelper.createMember(modelid, innerInfo.getDimension().getNumber(), member, innerInfo.getMemberAddOf().getId(), DimMemTypeEnum.FLOATMEM);
                return new DimMember(name, number, null, innerInfo.getDimension());
            }
        }
        return null;
    }

    /**
     * 过滤不符合的行
     */
    public static void filterRows(List<Row> rows, BasePointInfo basePointInfo, SpreadManager sm, long modelId, long orgId) {
        Map<String, String> nums = new HashMap<>(16);
        // 整合，放入聚合维和隐藏维度
        sm.getFilter().getViewPointDomain().getAllMembers().forEach(v -> nums.put(v.getDimension().getNumber(), v.getNumber()));
        sm.getFilter().getPageDomain().getAllMembers().forEach(v -> nums.put(v.getDimension().getNumber(), v.getNumber()));
        // Page members are put after view point members here, so the page value wins on a shared
        // dimension, the reverse of fixHideMember.
        String bp = nums.get(DimTypesEnum.PROCESS.getNumber());
        String at = nums.get(DimTypesEnum.AUDITTRIAL.getNumber());
        //提取隐藏维度
        Map<String, String> hides = new HashMap<>(16);
        for (BasePointInnerLineInfo bin : basePointInfo.getBasePointInnerLineInfo()) {
            if (bin.isIshide()) {
                hides.put(bin.getDimension().getNumber(), bin.getNumberfrom());
            }
        }
        // Nothing is filtered when the base point has no hidden lines or there are no rows.
        if (hides.isEmpty() || rows.isEmpty())
            return;
        // 过滤成员
        List<String> orgAllChilds = getOrgAllChilds(modelId, orgId);
        // The strict rule is used when orgId is 0 or the process and audit-trail pair is not in
        // the lists: every hidden dimension's value in the row must equal its source dimension's
        // value in that row.
        if (orgId == 0 || !checkBpAndAt(bp, at)) {
            // 直接过滤
            filterRows(rows, r -> {
                for (Map.Entry<String, String> h : hides.entrySet()) {
                    if (!r.getString(h.getKey()).equals(r.getString(h.getValue())))
                        return false;
                }
                return true;
            });
        } else {
            filterRows(rows, r -> {
                for (Map.Entry<String, String> h : hides.entrySet()) {
                    // With an entity source, the row's hidden value only has to be in the
                    // organization's list; for example, with org E1 and child E2, a row holding E2
                    // is kept.
                    if (h.getValue().equals(DimTypesEnum.ENTITY.getNumber())) {
                        //成员包括数组内的成员
                        String roworg = r.getString(h.getKey());
                        if (!orgAllChilds.contains(roworg))
                            return false;
                    } else {
                        if (!r.getString(h.getKey()).equals(r.getString(h.getValue())))
                            return false;
                    }
                }
                return true;
            });

        }

    }

    private static boolean checkBpAndAt(String bp, String at) {
        return allChildbp.contains(bp) && allChildat.contains(at);
    }

    /**
     * 获取单位本身及其下的所有子单位
     */
    private static List<String> getOrgAllChilds(long modelId, long orgId) {
        // The organization's own number goes first, followed by the numbers of the items that
        // TreeStructureServiceHelper.getChild returns for it within the model.
        List<String> list = new ArrayList<>(10);
        DynamicObject self = TreeStructureServiceHelper.getSelfById(DimEntityNumEnum.ENTITY.getEntityNum(), orgId, "number");
        list.add(self.getString("number"));
        List<SimpleItem> items = TreeStructureServiceHelper.getChild(DimEntityNumEnum.ENTITY.getEntityNum(), orgId, modelId);
        items.forEach(m -> list.add(m.number));
        return list;
    }

    /**
     * Removes, in place, every row for which the predicate is false, so rows must be a mutable
     * list.
     */
    public static void filterRows(List<Row> rows, Predicate<Row> function) {
        rows.removeIf(r -> !function.test(r));

    }
}
