/*
 * Static helpers for the floating areas of a spreadsheet report template. A floating area is a
 * PositionInfo whose BasePointInfo ranges grow by rows or columns as members are added.
 * Area-editing code calls the checks here, which return false or throw KDBizException when a
 * selection collides with existing areas. Cell-editing code finds the base point under a cell and,
 * through setMsgBack2Cell, writes the resolved dimension members into cell user objects and into
 * the SpreadManager's row or column domain. Member-choice code builds QFilters or number and id
 * sets from scopes, caching the sets in the per-thread ThreadCache, and formula code expands '@'
 * placeholders into one formula object per floating member combination.
 */
package kd.fi.bcm.formplugin.template.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.datacollet.DimensionMapModel;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.BlockFloatNode;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.SpecialCellObjectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance state; every member is static. Shared state lives in two places: the
 * SpreadManager and Cell objects passed in, which many methods change in place, and ThreadCache
 * entries that last for the current thread, so a result cached by one call is reused by later
 * calls in the same thread.
 */
public class TemplateFloatUtil {

    /**
     * Control key of the spreadsheet widget, passed to every SpreadClientInvoker and
     * SpreadEasyInvoker call made here.
     */
    protected static final String SPREAD_KEY = "report";

    /**
     * FLOATMEMTEXT, UNFLOATMEM and NEWMEMBAS are the sign keys that collectNotExitMemForFLoat
     * groups members under; getTipsForNotExitMember compares against them to pick the section
     * label of its message.
     */
    public static final String FLOATMEMTEXT = "floatmemtext";
    public static final String UNFLOATMEM = "unfloatmem";
    public static final String NEWMEMBAS = "newmembas";
    public static final String ISTOP = "isTop";

    /**
     * Receives the errors that isMemberChange and the '@' parse in generateFloatAcctDy catch and
     * log instead of rethrowing.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, TemplateFloatUtil.class);

    /**
     * 判断浮动设置时，选中区域与已存在区域是否存在冲突
     */
    public static boolean isCanFloatSet(int direct, String floatAreaRange, String selectArea,
                                        Set<PositionInfo> positionInfos) {
        // pos2XY yields the column at index 0 and the row at index 1. selectArea must contain a
        // colon, or arr[1] throws.
        String[] arr = selectArea.split(":");
        int[] sp1 = ExcelUtils.pos2XY(arr[0]);
        int[] ep1 = ExcelUtils.pos2XY(arr[1]);
        for (PositionInfo e : positionInfos) {
            // An existing area identical to the selection is the one being edited, so it never
            // conflicts with itself.
            if (selectArea.equals(e.getAreaRange())) {
                continue;
            }
            arr = e.getAreaRange().split(":");
            int[] sp2 = ExcelUtils.pos2XY(arr[0]);
            int[] ep2 = ExcelUtils.pos2XY(arr[1]);
            // Direction 2 is the value setMsgBack2Cell treats as vertical (isDirectV). Here it
            // rejects an area that shares at least one row with the selection while lying wholly
            // to its left or right. Example: selection A1:C5 and existing E2:F3 share rows 2 to 3,
            // and the larger start column E lies past the smaller end column C, so the method
            // returns false.
            if (direct == 2) {
                if (Math.max(sp1[1], sp2[1]) <= Math.min(ep1[1], ep2[1])
                        && Math.max(sp1[0], sp2[0]) > Math.min(ep1[0], ep2[0])) {
                    return false;
                }
            } else {
                if (Math.max(sp1[0], sp2[0]) <= Math.min(ep1[0], ep2[0])
                        && Math.max(sp1[1], sp2[1]) > Math.min(ep1[1], ep2[1])) {
                    return false;
                }
            }
        }
        // True when no area met a rejecting condition, which includes an empty positionInfos.
        return true;
    }

    /**
     * 判断新增区域与已存在的浮动区域是否冲突
     */
    public static boolean isAddNewAreaOnFloat(String select1, Set<PositionInfo> positionInfos) {
        // Only areas that already have base points, that is floating areas, are tested; plain data
        // areas never block the new area here.
        String[] arr = select1.split(":");
        int[] sp1 = ExcelUtils.pos2XY(arr[0]);
        int[] ep1 = ExcelUtils.pos2XY(arr[1]);
        for (PositionInfo e : positionInfos) {
            arr = e.getAreaRange().split(":");
            int[] sp2 = ExcelUtils.pos2XY(arr[0]);
            int[] ep2 = ExcelUtils.pos2XY(arr[1]);
            if (e.getBasePoints() != null && e.getBasePoints().size() > 0) {
                // isOverLapping is true when the two rectangles share neither a row nor a column,
                // so a new area placed diagonally to a floating area is rejected.
                if (isOverLapping(sp1, ep1, sp2, ep2)) {
                    return false;
                }
                // The first base point's direction decides the axis: for direction 2 any shared
                // row rejects, otherwise any shared column rejects. Together with the check above,
                // a new area passes only when it shares columns but no rows with a direction-2
                // area, or shares rows but no columns with an area of another direction. Example:
                // float area B2:D4 with direction 2 and new area B6:D8 share columns but no rows,
                // so the area passes.
                if (e.getBasePoints().get(0).getDirect() == 2) {
                    if (Math.max(sp1[1], sp2[1]) <= Math.min(ep1[1], ep2[1])) {
                        return false;
                    }
                } else {
                    if (Math.max(sp1[0], sp2[0]) <= Math.min(ep1[0], ep2[0])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Index 1 is the row and index 0 the column, as in the callers; the result is true only when
     * both axes are disjoint.
     */
    private static boolean isOverLapping(int[] sp1, int[] ep1, int[] sp2, int[] ep2) {
        if (Math.max(sp1[1], sp2[1]) > Math.min(ep1[1], ep2[1])
                && Math.max(sp1[0], sp2[0]) > Math.min(ep1[0], ep2[0])) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 设置区域的F7单元格类型及文本样式
     */
    public static void invokeJsSetF7TypeCellMethod(String areaRange, String startPosition, IClientViewProxy proxy,
                                                   int selectType) {
        // The block starts at startPosition, not at the first cell of areaRange, and ends at
        // areaRange's end cell. Example: areaRange A1:D6 with startPosition B2 gives cc = D - B +
        // 1 = 3 columns and rc = 6 - 2 + 1 = 5 rows.
        String[] splitArr = areaRange.split(":");
        int startRowIndex = ExcelUtils.pos2Y(startPosition);
        int startColIndex = ExcelUtils.pos2X(startPosition);
        int cc = ExcelUtils.pos2X(splitArr[1]) - ExcelUtils.pos2X(startPosition) + 1;
        int rc = ExcelUtils.pos2Y(splitArr[1]) - ExcelUtils.pos2Y(startPosition) + 1;
        //SetF7TypeCellMethod方法参数
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> feature = new HashMap<>();
        feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), startRowIndex);
        feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), startColIndex);
        feature.put(SpreadProperties.SetF7TypeCellMethod.RC.k(), rc);
        feature.put(SpreadProperties.SetF7TypeCellMethod.CC.k(), cc);
        items.add(feature);
        features.put("doSetItemByNumber", true);
        features.put(SpreadProperties.SetF7TypeCellMethod.RANGE.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        // The F7 cell type is set first and the text format second, both over the same rc by cc
        // block that starts at startPosition.
        SpreadClientInvoker.invokeSetF7TypeCellMethod(proxy, SPREAD_KEY, features);

        setStringStyle(startRowIndex, startColIndex, rc, cc, proxy);

    }


    /**
     * '@' is the spreadsheet text format code, so values typed into the block are kept as text.
     */
    public static void setStringStyle(int r, int c, int rc, int cc, IClientViewProxy proxy) {
        SpreadEasyInvoker in = new SpreadEasyInvoker(proxy, SPREAD_KEY);
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        in.setStyle(r, c, rc, cc, styleMap);
    }

    /**
     * 判断单元格位于浮动取数范围内
     */
    public static BasePointInfo getBasePointInfoByRowAndCol(SpreadManager spmodel, int r, int c) {
        // Matches against each base point's current dynaRange, not the position's whole area, so
        // header or fixed cells outside every dynamic range give null. The first hit in the set's
        // iteration order wins, and both loops stop there.
        BasePointInfo base = null;
        // xy2Pos takes the column first and the row second; the single cell is then turned into a
        // one-cell range for isInArea.
        String position = ExcelUtils.xy2Pos(c, r);
        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                spreadArea = basePointInfo.getDynaRange();
                if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    base = basePointInfo;
                    break;
                }
            }
            if (base != null) {
                break;
            }
        }
        return base;
    }

    public static PositionInfo getPositionInfoByRowAndCol(SpreadManager spmodel, int r, int c) {
        // Same search as getBasePointInfoByRowAndCol but returns the owning PositionInfo; null
        // when the cell lies in no base point's dynamic range.
        PositionInfo base = null;
        String position = ExcelUtils.xy2Pos(c, r);
        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                spreadArea = basePointInfo.getDynaRange();
                if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    base = positionInfo;
                    break;
                }
            }
            if (base != null) {
                break;
            }
        }
        return base;
    }

    public static PositionInfo.FloatMemDisplayPattern getExtMcFloatPattern(SpreadManager spmodel, int r, int c) {
        PositionInfo.FloatMemDisplayPattern pattern = null;
        String position = ExcelUtils.xy2Pos(c, r);
        // Only extension areas whose float dimensions include MyCompany and whose area holds the
        // cell are considered. The first such area ends the search: it returns that area's
        // MyCompany pattern if the extension header at (r, c) is MyCompany, and null otherwise,
        // without trying other areas.
        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            ExtendInfo extendInfo = positionInfo.getExtendInfo();
            if (extendInfo == null) {
                continue;
            }
            if (extendInfo.getFloatDimNums()
                    .contains("MyCompany") && SpreadAreaUtil
                    .isInArea(position + ":" + position, positionInfo.getAreaRange())) {
                String extHeadCol = spmodel.getExtHeadCol(r, c);
                if ("MyCompany".equals(extHeadCol)) {
                    pattern = extendInfo.getFloatMemberDisplay("MyCompany");
                }
                return pattern;
            }
        }
        return pattern;
    }

    /**
     * 查找浮动区域的内部信息对象
     */
    public static BasePointInnerLineInfo[] findInnerInfoFromFolatSetting(SpreadManager spmodel, int r, int c) {

        List<BasePointInnerLineInfo> items = new ArrayList<>();
        // Each inner line's offset is counted from the first cell of the dynamic range, along
        // columns for direction 2 and along rows otherwise. Example: with direction 2 and a
        // dynaRange starting at column index 3, an inner line with offset 2 matches only c = 5. An
        // empty array comes back when the cell lies outside every dynamic range.
        BasePointInfo basePointInfo = getBasePointInfoByRowAndCol(spmodel, r, c);
        if (basePointInfo != null) {
            String spreadArea = basePointInfo.getDynaRange();
            for (BasePointInnerLineInfo innerInfo : basePointInfo.getBasePointInnerLineInfo()) {
                if (basePointInfo.getDirect() == 2) {
                    int y = ExcelUtils.pos2X(spreadArea.split(":")[0]);
                    if ((y + innerInfo.getOffset()) == c) {
                        items.add(innerInfo);
                    }
                } else {
                    int x = ExcelUtils.pos2Y(spreadArea.split(":")[0]);
                    if ((x + innerInfo.getOffset()) == r) {
                        items.add(innerInfo);
                    }
                }
            }
        }
        return items.toArray(new BasePointInnerLineInfo[] {});
    }

    /**
     * 设置与r,c 相关的上下文元信息，用于选值使用
     */
    public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c) {
        // Delegates with no entity number.
        return setMsgBack2Cell(modelId, spmodel, r, c, null);
    }

    /**
     * 设置与r,c 相关的上下文元信息，用于选值使用
     */
    public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c, String entitynumber) {
        // Delegates with sequence updates enabled and isnewMem false.
        return setMsgBack2Cell(modelId, spmodel, r, c, entitynumber, false, false);
    }

    public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c, String entitynumber,
                                          boolean noUpdateSeq, boolean isnewMem) {
        // Lets the main overload look up the position and base point itself, and allows the change
        // flag to be set (isMDDChange true).
        return setMsgBack2Cell(modelId, spmodel, r, c, entitynumber, noUpdateSeq, isnewMem, null, null, true);
    }

    /**
     * 设置与r,c 相关的上下文元信息，用于选值使用
     */
    public static boolean setMsgBack2Cell(long modelId, SpreadManager spmodel, int r, int c, String entitynumber,
                                          boolean noUpdateSeq, boolean isnewMem, PositionInfo pInfo, BasePointInfo basePointInfo, boolean isMDDChange) {
        // Resolves every member that identifies data cell (r, c) in a floating area and writes the
        // members back. The base point's inner lines yield the floating members, each fixed
        // position gets the full member list in its user object, and the position's row or column
        // domain gets the floating members. Returns false when no base point holds the cell, when
        // a hidden member is missing, or when a new dynamic cell has no members yet; the last two
        // cases can follow cell changes. Returns true otherwise.
        if (basePointInfo == null) {
            basePointInfo = getBasePointInfoByRowAndCol(spmodel, r, c);
        }
        if (basePointInfo == null) {
            return false;
        }
        // Members of the page domain and then of the viewpoint domain, keyed by dimension number;
        // a viewpoint member replaces a page member of the same dimension. These supply the
        // snapshot values that numberfrom lines copy.
        Map<String, String> memmap = new HashMap<String, String>(16);
        spmodel.getFilter().getPageDomain().getAllMembers()
                .forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));
        spmodel.getFilter().getViewPointDomain().getAllMembers()
                .forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));

        String spreadArea = basePointInfo.getDynaRange();
        String startPoint = "";
        // Without pInfo, the code looks for a position that owns a base point with an equal
        // dynaRange. The break only leaves the inner loop, so the last such position in iteration
        // order is kept; startPoint stays empty if none matches.
        if (pInfo == null) {
            for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo bpi : positionInfo.getBasePoints()) {
                    if (bpi.getDynaRange().equals(spreadArea)) {
                        startPoint = positionInfo.getStartPosition();
                        pInfo = positionInfo;
                        break;
                    }
                }
            }
        } else {
            startPoint = pInfo.getStartPosition();
        }
        List<IDimMember> members = new ArrayList<>(10);
        RangeModel spreadAreaRange = new RangeModel(spreadArea);
        RangeModel rangeModel = null;
        // rangeModel is the single column c (horizontal) or the single row r across the dynamic
        // range; it only bounds the special period and year handling at the end.
        if (basePointInfo.isDirectHoriz()) {
            rangeModel = new RangeModel(c, c, spreadAreaRange.getY_start(), spreadAreaRange.getY_end());
        } else {
            rangeModel = new RangeModel(spreadAreaRange.getX_start(), spreadAreaRange.getX_end(), r, r);
        }

        // x holds the first row of the dynamic range and y its first column; inner-line offsets
        // are added to one of them to reach the member cell.
        int x = spreadAreaRange.getY_start();
        int y = spreadAreaRange.getX_start();

        int col = ExcelUtils.pos2X(startPoint);
        int row = ExcelUtils.pos2Y(startPoint);

        // Maps an offset from the start cell to the members fixed at that offset; after the loop,
        // those cells receive the full member list.
        Map<Integer, List<IDimMember>> map = basePointInfo.getFixMemberPosition();
        Set<Map.Entry<Integer, List<IDimMember>>> set = map.entrySet();
        // Holds offsets already handled by a floated inner line; a later inner line on the same
        // offset only copies members from the cell.
        Set<Integer> checkset = new HashSet<Integer>(16);
        String seqdim = null;
        IDimMember newseqmem = null;
        // Index of the display pattern, which displayDimMsg uses to render member text.
        int showWay = basePointInfo.getFloatMemDisplayPattern().getIndex();
        String modelNum = MemberReader.findModelNumberById(modelId);
        Sheet sheet = spmodel.getBook().getSheet(0);

        // Tracks the last rendered text and row or column for lines with the 'show member once'
        // top setting, so repeats within this call can be left blank; -1 means nothing has been
        // recorded yet.
        BlockFloatNode blockFloatNode = new BlockFloatNode(-1, null);

        // With direction 2, member cells sit in row r at column y + offset; with any other
        // direction they sit in column c at row x + offset.
        boolean isDirectV = basePointInfo.getDirect() == 2;
        for (BasePointInnerLineInfo innerInfo : basePointInfo.getBasePointInnerLineInfo()) {
            Cell cell;
            // Sequence lines reuse the member stored under seqobject in the member cell; an offset
            // of -1 is read as 0.
            if (innerInfo.isSeq()) {
                // 序号
                int offset = innerInfo.getOffset() == -1 ? 0 : innerInfo.getOffset();
                if (isDirectV) {
                    cell = sheet.getCell(r, y + offset);
                } else {
                    cell = sheet.getCell(x + offset, c);
                }
                // isnewMem drops the stored sequence member so that a fresh one is picked below.
                if (isnewMem) {
                    cell.removeUserObject("seqobject");
                }
                // 序号 需要排除已经使用的序号成员
                Object memsO = cell.getUserObject("seqobject");
                // A stored member is kept in newseqmem and later recorded as used on the base
                // point for each fixed cell. Without one, the model's first sequence member is
                // used, and unless noUpdateSeq is set the dimension is recorded so that the fixed
                // cells get a needseq mark.
                if (memsO != null) {
                    newseqmem = (IDimMember) memsO;
                    members.add(newseqmem);
                } else {
                    // A null result from SeqLogicImpl adds no member for this line.
                    DimMember member = SeqLogicImpl.getFirstSeqMem(modelId);
                    if (member != null) {
                        members.add(member);
                    }
                    if (!noUpdateSeq) {
                        seqdim = innerInfo.getDimension().getNumber();
                    }
                }
            } else if (innerInfo.isIshide()) {

                // Hidden members are read from the first member cell (offset 0). If none belongs
                // to this inner line's dimension, the method returns false; sequence user objects
                // changed earlier in the loop stay changed.
                boolean fixHide = false;
                if (isDirectV) {
                    cell = sheet.getCell(r, y + 0);
                } else {
                    cell = sheet.getCell(x + 0, c);
                }
                List<IDimMember> hidem = SpecialCellObjectUtil.getHideMembers(cell);
                if (hidem != null) {
                    for (IDimMember m : hidem) {
                        if (innerInfo.getDimension().getNumber().equals(m.getDimension().getNumber())) {
                            members.add(m);
                            fixHide = true;
                            break;
                        }
                    }
                }
                if (!fixHide) {
                    return false;
                }
            } else {
                // Taken in two independent cases, since && binds tighter than ||. One is an
                // auto-float run (ThreadCache autoflaot_key set) meeting a line with no member
                // scope. The other is a run without that key where a MyCompany line copies its
                // member from another dimension named by numberfrom.
                if (ThreadCache.get("autoflaot_key") != null && innerInfo.getDynaMembScopes().isEmpty()
                        || (ThreadCache.get("autoflaot_key") == null && innerInfo.getNumberfrom() != null
                        && !innerInfo.getNumberfrom().isEmpty()
                        && DimTypesEnum.MYCOMPANY.getNumber().equals(innerInfo.getDimension().getNumber()))) {
                    // When the data cell's formula passes TempFormulaUtil.checkIsOnlyExcel, this
                    // line is skipped and none of its members reach the list.
                    if (sheet.getCell(r, c).hasFormula()) {
                        if (TempFormulaUtil.checkIsOnlyExcel(sheet.getCell(r, c).getFormula())) {
                            continue;
                        }
                    }
                    if (isDirectV) {
                        cell = sheet.getCell(r, y + innerInfo.getOffset());
                    } else {
                        cell = sheet.getCell(x + innerInfo.getOffset(), c);
                    }
                    // The member cell is filled again when it is empty or was last filled from a
                    // snapshot (numberfrom flag); a value set by other means is kept and read in
                    // the else branch.
                    if (cell.getValue() == null || cell.getUserObject("numberfrom") != null) {

                        // membernumber stays empty when the numberfrom dimension is on neither the
                        // page nor the viewpoint. In that case no member is added and only the
                        // display text is rebuilt.
                        String membernumber = "";
                        if (memmap.containsKey(innerInfo.getNumberfrom())) {
                            membernumber = memmap.get(innerInfo.getNumberfrom());
                        }
                        boolean isResetMC2InputMC = false;
                        if (!membernumber.isEmpty()) {
                            IDimension dim = innerInfo.getDimension();
                            IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(
                                    MemberReader.findModelNumberById(modelId), dim.getNumber(), membernumber);
                            DimMember member = new DimMember(treeNode.getName(), membernumber, null, dim);
                            // When the cell already holds this member: with no scope, the snapshot
                            // member replaces it. With a scope, the cell's own member is kept, and
                            // isResetMC2InputMC clears the numberfrom flag so the cell is
                            // afterwards treated as user input.
                            if (cell.isMembUserObjContainMember(member)) {
                                if (innerInfo.getDynaMembScopes().isEmpty()) {
                                    cell.replaceDims2UserObject(member);
                                } else {
                                    //range有值 忽略snap值
                                    isResetMC2InputMC = true;
                                    member = cell.getMemb4UserObject(dim.getNumber());
                                }
                            } else {
                                cell.addDim2UserObject(member);
                            }
                            // floatmember marks the cell as carrying a floating member; numberfrom
                            // is set only when the snapshot value was actually written.
                            cell.setUserObject("floatmember", true);
                            if (isResetMC2InputMC) {
                                cell.removeUserObject("numberfrom");
                            } else {
                                cell.setUserObject("numberfrom", true);
                            }
                            members.add(member);
                        }
                        // The member cell's text is rebuilt from its members in the chosen display
                        // pattern, even when no member was added above.
                        String msg = cell.displayDimMsg(showWay);
                        boolean isHasNode = false;
                        // With the 'show member once' top setting, the text is left unset when
                        // addChildNode returns false for the block node. rcIndex is the row for
                        // horizontal floats and the column otherwise. A first call, or the same
                        // index with different text, resets the node instead.
                        if (basePointInfo.isTopSettingOrder_memShowOne(innerInfo.getOffset())) {
                            int rcIndex = basePointInfo.isDirectHoriz() ? cell.getRow() : cell.getCol();
                            if (blockFloatNode.rcIndex != -1 && (blockFloatNode.rcIndex != rcIndex
                                    || (blockFloatNode.value != null && blockFloatNode.value.equals(msg)))) {
                                isHasNode = !blockFloatNode.addChildNode(rcIndex, msg);
                            } else {
                                blockFloatNode.reSetNode(rcIndex, msg);
                            }
                        }
                        if (!isHasNode) {
                            cell.setValue(msg);
                        }
                    } else {
                        // 单元格已有值，直接使用已经存在的单元格成员信息
                        for (IDimMember member : cell.getNotNullMemberUserObject()) {
                            if (member.getDimension().getNumber().equals(innerInfo.getDimension().getNumber())) {
                                DimMember dimMember = copyDimMember(member);
                                members.add(dimMember);
                            }
                        }
                    }
                } else {
                    // Floated lines take the member the user placed in the member cell.
                    if (innerInfo.isFloated()) {
                        if (isDirectV) {
                            cell = sheet.getCell(r, y + innerInfo.getOffset());
                        } else {
                            cell = sheet.getCell(x + innerInfo.getOffset(), c);
                        }

                        // checkset.add returns false for a repeated offset; that cell was already
                        // handled for an earlier line, so only this dimension's members are
                        // copied. getMemberFromUserObject may return null, hence the check.
                        if (!checkset.add(innerInfo.getOffset())) {
                            if (cell.getMemberFromUserObject() != null) {
                                // 同一偏移已处理过，直接使用已经存在的单元格成员信息
                                for (IDimMember member : cell.getMemberFromUserObject()) {
                                    if (member.getDimension().getNumber().equals(innerInfo.getDimension().getNumber())) {
                                        DimMember dimMember = copyDimMember(member);
                                        members.add(dimMember);
                                    }
                                }
                            }
                            continue;
                        }

                        // An empty member cell means a new dynamic row or column. Every fixed cell
                        // in it loses its members, needseq and entity and is marked outside the
                        // data domain, and the method then returns false.
                        if (cell.getNotNullMemberUserObject().size() == 0) {
                            // 如果单元格没有成员信息，说明是新增动态取数单元格，执行单元格清理的操作
                            for (Map.Entry<Integer, List<IDimMember>> entry : set) {
                                if (isDirectV) {
                                    cell = sheet.getCell(r, col + entry.getKey());
                                } else {
                                    cell = sheet.getCell(row + entry.getKey(), c);
                                }
                                cell.clearMembersOfUserObject();
                                cell.removeUserObject("needseq");
                                cell.removeUserObject("entity");
                                cell.setMdDataDomain(false);
                            }

                            if (isDirectV) {
                                cell = sheet.getCell(r, y + innerInfo.getOffset());
                            } else {
                                cell = sheet.getCell(x + innerInfo.getOffset(), c);
                            }
                            // Applies only when the member cell itself is the edited cell (r, c)
                            // and the current line is not MyCompany. MyCompany cells that were
                            // filled from numberfrom and are flagged as changed then lose their
                            // members.
                            boolean isOP_MC_CELL = isDirectV ? c == cell.getCol() : r == cell.getRow();
                            if (isOP_MC_CELL) {
                                for (BasePointInnerLineInfo inInfo : basePointInfo.getBasePointInnerLineInfo()) {
                                    // 清理自动浮动的单元格信息
                                    if (!DimTypesEnum.MYCOMPANY.getNumber()
                                            .equals(innerInfo.getDimension().getNumber()) && DimTypesEnum.MYCOMPANY
                                            .getNumber().equals(inInfo.getDimension().getNumber())
                                            && StringUtils.isNotEmpty(inInfo.getNumberfrom())
                                            && inInfo.getOffset() != -1) {
                                        if (isDirectV) {
                                            cell = sheet.getCell(r, y + inInfo.getOffset());
                                        } else {
                                            cell = sheet.getCell(x + inInfo.getOffset(), c);
                                        }
                                        if (cell.getUserObject("numberfrom") != null
                                                && cell.isChangeVal()) {
                                            cell.clearMembersOfUserObject();
                                        }
                                    }
                                }
                            }
                            return false;
                        } else {
                            // 直接使用已经存在的单元格成员信息
                            for (IDimMember member : cell.getNotNullMemberUserObject()) {
                                if (member.getDimension().getNumber().equals(innerInfo.getDimension().getNumber())) {
                                    DimMember dimMember = copyDimMember(member);
                                    members.add(dimMember);
                                }
                            }
                        }

                    } else if (innerInfo.getOffset() != -1) {
                        // Not floated but with a real offset: the first scope member is fixed, so
                        // the scope must hold at least one entry. The member's name is refreshed
                        // from the model cache before it is written into the member cell and
                        // rendered.
                        if (basePointInfo.getDirect() == 2) {
                            cell = sheet.getCell(r, y + innerInfo.getOffset());
                        } else {
                            cell = sheet.getCell(x + innerInfo.getOffset(), c);
                        }
                        IDimMember member = innerInfo.getDynaMembScopes().get(0).getMember();
                        member.setName(MemberReader.findMemberByNumber(modelNum, member.getDimension().getNumber(),
                                member.getNumber()).getName());
                        DimMember dimMember = copyDimMember(member);
                        members.add(dimMember);
                        // The fixed member replaces a member of the same kind already on the cell,
                        // or is added.
                        if (cell.isMembUserObjContainMember(member)) {
                            cell.replaceDims2UserObject(member);
                        } else {
                            cell.addDim2UserObject(member);
                        }
                        String msg = cell.displayDimMsg(showWay);
                        cell.setValue(msg);
                    } else {
                        // Offset -1 has no member cell; the first scope member is only added to
                        // the list.
                        IDimMember member = innerInfo.getDynaMembScopes().get(0).getMember();
                        DimMember dimMember = copyDimMember(member);
                        members.add(dimMember);
                    }
                }

            }
        }

        // Each fixed cell receives the floating members plus its own fixed members, appended for
        // direction 2 and put in front otherwise. Example: floating [Entity E1] with [Account A1]
        // fixed at offset 3 gives [Entity E1, Account A1] for direction 2 and [Account A1, Entity
        // E1] otherwise. The fixed members are removed at the end of each pass, so every fixed
        // cell starts from the floating members only.
        for (Map.Entry<Integer, List<IDimMember>> entry : set) {
            Cell cell = null;
            if (isDirectV) {
                cell = sheet.getCell(r, col + entry.getKey());
                members.addAll(entry.getValue());
            } else {
                cell = sheet.getCell(row + entry.getKey(), c);
                members.addAll(0, entry.getValue());
            }
            // The change is measured before the cell is cleared, by comparing its old members with
            // the new list.
            boolean isMemberChange = isMemberChange(cell, members);
            cell.clearMembersOfUserObject();
            cell.removeUserObject("entity");
            cell.addDims2UserObject(members);
            // entitynumber is stored only when given; the entity key was cleared just above, so a
            // call without one removes an earlier value.
            if (kd.bos.util.StringUtils.isNotEmpty(entitynumber)) {
                cell.setUserObject("entity", entitynumber);
            }
            if (seqdim != null) {
                cell.setUserObject("needseq", seqdim);
            }
            // The reused sequence number is registered under the key SeqLogicImpl derives from
            // this base point and cell.
            if (newseqmem != null) {
                basePointInfo.setUsedSeq(SeqLogicImpl.getFloatKey(basePointInfo, cell), newseqmem.getNumber());
            }
            // Fixed cells are marked as part of the data domain; in the new-dynamic-cell branch
            // above they are unmarked.
            cell.setMdDataDomain(true);

            // setChangeVal is only switched on here, never off, and only when the members changed
            // and the caller allows it.
            if (isMemberChange && isMDDChange) {
                //改变成员才取执行一次公式
                cell.setChangeVal(isMemberChange);
            }
            // removeAll drops every element equal to one of the fixed members.
            members.removeAll(entry.getValue());

        }

        // Direction 2 adds the floating members to the row domain (randc.k), other directions to
        // the column domain (randc.v). At this point members holds only floating members.
        Tuple<RowDimDomain, ColumnDimDomain> randc = spmodel.getAreaManager().getRowAndColDomainByPosition(pInfo);

        List<IDimension> dimlist = null;

        if (isDirectV) {
            dimlist = randc.k.getDimensions();
        } else {
            dimlist = randc.v.getDimensions();
        }
        // A member whose dimension is missing from the domain gets a new Dimension, appended with
        // that dimension's name, number and uqCode.
        for (IDimMember mem : members) {
            boolean iscon = false;
            for (IDimension dim : dimlist) {
                if (dim.getNumber().equals(mem.getDimension().getNumber())) {
                    dim.addMember(mem);
                    iscon = true;
                    break;
                }
            }
            if (!iscon) {
                Dimension dim = new Dimension(mem.getDimension().getName(), mem.getDimension().getNumber(),
                        mem.getDimension().getUqCode());
                dim.addMember(mem);
                dimlist.add(dim);
            }

        }
        // Reorders the domain's dimensions to follow the member order when the counts match.
        repairDimListSeq(members, dimlist);
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(spmodel, null, rangeModel);
        return true;
    }

    private static boolean isMemberChange(Cell cell, List<IDimMember> members) {
        // True when the cell has no members yet, or when any member on the cell has a dimension
        // missing from the new list or a different number there. Dimensions that appear only in
        // the new list do not count. Example: cell [Entity E1, Account A1] against [Entity E1,
        // Account A2] gives true; against [Entity E1, Account A1, Currency C1] it gives false.
        boolean isMemberChange = false;
        try {
            Map<String, IDimMember> dimNum2Membs = new HashMap<>(16);
            for (IDimMember member : members) {
                // For a repeated dimension, the later member in the list wins.
                dimNum2Membs.put(member.getDimension().getNumber(), member);
            }
            if (cell.getNotNullMemberUserObject().isEmpty()) {
                isMemberChange = true;
            }
            for (IDimMember member : cell.getNotNullMemberUserObject()) {
                IDimMember oldMember = dimNum2Membs.get(member.getDimension().getNumber());
                if (oldMember == null) {
                    isMemberChange = true;
                    break;
                }
                if (oldMember == null || !oldMember.getNumber().equals(member.getNumber())) {
                    isMemberChange = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure is logged and treated as a change, so the cell is flagged rather than
            // skipped.
            isMemberChange = true;
            log.error(e);
        }
        return isMemberChange;
    }

    /**
     * Builds a detached copy with a new Dimension. Only name, number, simple name, dimension and
     * par_SonNum are set on the copy; the id is not copied.
     */
    private static DimMember copyDimMember(IDimMember member) {
        Dimension dim = new Dimension(member.getDimension().getName(), member.getDimension().getNumber(),
                member.getDimension().getUqCode());
        DimMember dimMember = new DimMember(member.getName(), member.getNumber(), member.getSimpleName(), dim);
        dimMember.setPar_SonNum(member.getPar_SonNum());
        return dimMember;
    }

    public static void repairDimListSeq(List<IDimMember> members, List<IDimension> dimlist) {
        // Works only when the member count equals the dimension count; otherwise dimlist is left
        // as it is. The distinct dimension numbers, in member order, give the new order, and
        // dimlist is cleared and refilled in place, so callers holding the list see the change.
        // Example: members [Account A1, Entity E1] with dimlist [Entity, Account] give [Account,
        // Entity].
        if (members.size() != dimlist.size()) {
            return;
        }
        List<IDimension> repairDimlist = new ArrayList<IDimension>(16);
        List<String> dimForm = new ArrayList<String>(16);
        for (IDimMember member : members) {
            if (!dimForm.contains(member.getDimension().getNumber())) {
                dimForm.add(member.getDimension().getNumber());
            }
        }
        for (String s : dimForm) {
            for (IDimension dim : dimlist) {
                if (s.equals(dim.getNumber())) {
                    repairDimlist.add(dim);
                    break;
                }
            }
        }
        dimlist.clear();
        dimlist.addAll(repairDimlist);
    }

    public static String appendLineArea(BasePointInnerLineInfo basePointInnerLineInfo, BasePointInfo basePointInfo) {
        // Builds the range of one inner line across its base point. rows holds the row numbers and
        // cols the column letters of the dynamic range, as the concatenation below shows.
        // Direction 1 gives a row: dynaRange B3:D5 with offset 1 yields B4:D4. Other directions
        // give a column in the same way. An offset past the range falls back to the first row or
        // column. getAbountCells calls this only for offsets other than -1.
        String basePointRange = basePointInfo.getDynaRange();
        List<String> rows = (List) SpreadAreaUtil.getRow(basePointRange);
        List<String> cols = (List) SpreadAreaUtil.getCol(basePointRange);
        String str;
        if (basePointInfo.getDirect() == 1) {
            if (rows.size() <= basePointInnerLineInfo.getOffset()) {
                str = rows.get(0);
            } else {
                str = rows.get(basePointInnerLineInfo.getOffset());
            }
        } else {
            if (cols.size() <= basePointInnerLineInfo.getOffset()) {
                str = cols.get(0);
            } else {
                str = cols.get(basePointInnerLineInfo.getOffset());
            }
        }
        if (basePointInfo.getDirect() == 1) {
            // An empty column or row list yields an empty string.
            if (cols.isEmpty()) {
                return "";
            } else {
                return cols.get(0) + str + ":" + cols.get(cols.size() - 1) + str;
            }
        } else {
            if (rows.isEmpty()) {
                return "";
            } else {
                return str + rows.get(0) + ":" + str + rows.get(rows.size() - 1);
            }
        }
    }

    // 追加锁定的行（列）区域
    public static String appendGreenLineArea(String originalRange, BasePointInfo basePointInfo) {

        // originalRange is a single start cell. Direction 1 returns the start cell's row across
        // the base point's columns; other directions return the start cell's column across its
        // rows. Example: start cell A2 with dynaRange C3:E8 gives C2:E2 for direction 1 and A3:A8
        // otherwise.
        String basePointRange = basePointInfo.getDynaRange();
        List<String> rows = (List) SpreadAreaUtil.getRow(basePointRange); // 行
        List<String> cols = (List) SpreadAreaUtil.getCol(basePointRange); // 列

        String orignalRangeArea = originalRange + ":" + originalRange;
        String originalRow = SpreadAreaUtil.getRowGreen(orignalRangeArea);
        String originalCol = SpreadAreaUtil.getColGreen(orignalRangeArea);

        if (basePointInfo.getDirect() == 1) {
            return cols.get(0) + originalRow + ":" + cols.get(cols.size() - 1) + originalRow;
        } else {
            return originalCol + rows.get(0) + ":" + originalCol + rows.get(rows.size() - 1);
        }
    }

    /**
     * Same as the overload above, but uses an analysis float area's own range and direction.
     */
    public static String appendGreenLineArea(String originalRange, AnalyFloatAreaInfo basePointInfo) {
        String basePointRange = basePointInfo.getAreaRange();
        List<String> rows = (List) SpreadAreaUtil.getRow(basePointRange); // 行
        List<String> cols = (List) SpreadAreaUtil.getCol(basePointRange); // 列

        String orignalRangeArea = originalRange + ":" + originalRange;
        String originalRow = SpreadAreaUtil.getRowGreen(orignalRangeArea);
        String originalCol = SpreadAreaUtil.getColGreen(orignalRangeArea);

        if (basePointInfo.getDirect() == 1) {
            return cols.get(0) + originalRow + ":" + cols.get(cols.size() - 1) + originalRow;
        } else {
            return originalCol + rows.get(0) + ":" + originalCol + rows.get(rows.size() - 1);
        }
    }

    // 通过维度取单元格可选成员
    public static QFilter getFilterByInnerInfo(BasePointInnerLineInfo info, long modelid, long dimensionId) {
        // Delegates with the inner line's scope and dimension number and a null view sign.
        List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
        String dimNumber = info.getDimension().getNumber();
        return getFloatQFilter(modelid, dimensionId, scope, dimNumber, null);

    }

    public static QFilter getFilterByInnerInfo_All(SpreadManager sm, VersionParam verParam,
                                                   List<DynaMembScopeInfo> scope, long modelid, long dimensionId, String viewSign) {

        // Scenario, year and period ids come from the filter; an id of 0 is looked up by the
        // filter's number instead.
        long sceneId = sm.getFilter().getCommonFilterId(DimTypesEnum.SCENARIO.getNumber());
        long yearId = sm.getFilter().getCommonFilterId(DimTypesEnum.YEAR.getNumber());
        long periodId = sm.getFilter().getCommonFilterId(DimTypesEnum.PERIOD.getNumber());

        String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
        String periodNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());

        if (0 == sceneId) {
            sceneId = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelid), sceneNum).getId();
        }

        if (0 == yearId) {
            yearId = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelid), yearNum).getId();
        }

        if (0 == periodId) {
            periodId = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(modelid), periodNum).getId();
        }
        // True when any of the three still lacks a positive id; then neither the version filter
        // nor the merge-structure filter is built.
        boolean isSYPNotInPV = sceneId <= 0 || yearId <= 0 || periodId <= 0;
        String dimNumber = MemberReader.getDimensionNumById(dimensionId);
        QFilter qFilter;
        // Intercompany with all three ids uses the version-aware filter; a VersionParam is built
        // from the ids when the caller passes none.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber) && !isSYPNotInPV) {
            if (verParam == null) {
                verParam = new VersionParam(modelid, sceneId, yearId, periodId);
            }
            qFilter = getICVerFloatQFilter(verParam, modelid, dimensionId, scope, dimNumber);
        } else {
            qFilter = getFloatQFilter(modelid, dimensionId, scope, dimNumber, viewSign);
            // For entities, the plain filter is run first to get ids, and only ids effective in
            // the merge structure for the chosen scenario, year and period are kept. The filter is
            // then replaced by that id list; with no ids left it becomes 1 = -1, which matches
            // nothing.
            if (!isSYPNotInPV && DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                // 实体维度按合并结构过滤有效组织
                Set<Long> orgIds = new HashSet<>(16);
                QueryServiceHelper.query(DimEntityNumEnum.ENTITY.getEntityNum(), "id", qFilter.toArray())
                        .forEach(v -> orgIds.add(v.getLong("id")));
                Map<Long, String> map = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                        new FilterOrgStructParam(modelid, sceneId, yearId, periodId), orgIds);
                if (map.isEmpty()) {
                    qFilter = new QFilter("1", "=", -1);
                } else {
                    qFilter = new QFilter("id", "in", map.keySet());
                }
            }
        }
        return qFilter;
    }

    // 根据版本筛选内部往来维度可选范围
    public static QFilter getICVerFloatQFilter(VersionParam verParam, long modelid, long dimensionId,
                                               List<DynaMembScopeInfo> scope, String dimNumber) {

        // Limits results to the model and dimension; every branch below ends joined with this
        // filter.
        QFilter modelQF = new QFilter("model", "=", modelid);
        modelQF.and(new QFilter("dimension", "=", dimensionId));

        // With no scope the filter is model and dimension, plus the write permission filter when
        // one exists, plus members valid for the version.
        if (scope.size() == 0) { // 范围未设置
            QFilter permissonFilter = PermissionServiceImpl.getInstance(modelid).getWritePermFilter(dimensionId,
                    DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");

            // 权限过滤为空时不加权限条件
            QFilter defaultFilter = permissonFilter == null ? modelQF : modelQF.and(permissonFilter);
            // 按版本筛选内部往来成员
            QFilter icVerFilter = getICVerByModel(verParam, modelid);
            return defaultFilter.and(icVerFilter);
        } else {

            QFilter qf = null;
            Set<Long> singleids = new HashSet<>();
            // Each scope entry adds an alternative, joined with or. Non-custom entries with range
            // VALUE_10 are collected as single ids. The PR_NONE system member selects members
            // whose dpropertyid1 to dpropertyid10 are all 0 within the version. Any other member
            // expands its range through MembRangeItem with the version.
            for (DynaMembScopeInfo scinfo : scope) {

                if (RangeEnum.VALUE_10.getValue() == scinfo.getRangeId() && !scinfo.isCustom()) {
                    singleids.add(scinfo.getMember().getId());
                } else {
                    if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
                        QFilter qb = new QFilter("model", "=", modelid);
                        qb.and("dimension", "=", dimensionId).and("dpropertyid1", "=", 0)
                                .and("dpropertyid2", "=", 0).and("dpropertyid3", "=", 0)
                                .and("dpropertyid4", "=", 0).and("dpropertyid5", "=", 0)
                                .and("dpropertyid6", "=", 0).and("dpropertyid7", "=", 0)
                                .and("dpropertyid8", "=", 0).and("dpropertyid9", "=", 0)
                                .and("dpropertyid10", "=", 0);
                        QFilter icVerFilter = getICVerByModel(verParam, modelid);
                        qb.and(icVerFilter);
                        if (qf == null) {
                            qf = qb;
                        } else {
                            qf.or(qb);
                        }
                    } else {
                        long id = scinfo.getMember().getId();
                        IDNumberTreeNode membNode = MemberReader.findMemberById(modelid,
                                scinfo.getMember().getDimension().getUqCode(), id);
                        String longnumber = membNode.getLongNumber();
                        MembRangeItem item = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), id,
                                longnumber, scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(), modelid);
                        if (qf == null) {
                            qf = item.buildFilterByScope4Ic(verParam);
                        } else {
                            qf.or(item.buildFilterByScope4Ic(verParam));
                        }
                    }
                }
            }
            // The single ids form one id-in clause, added as one more alternative.
            if (!singleids.isEmpty()) {
                QFilter isd = new QFilter("id", "in", singleids);
                if (qf == null) {
                    qf = isd;
                } else {
                    qf.or(isd);
                }
            }

            // The alternatives are wrapped as model and (...), then narrowed by write permission
            // and, for entity, by isexchangerate = '0'.
            if (qf != null) {
                QFilter model = new QFilter("model", "=", modelid);
                qf = model.and(qf);
                QFilter permissonFilter = PermissionServiceImpl.getInstance(modelid).getWritePermFilter(dimensionId,
                        DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
                qf.and(permissonFilter);
                // 如果是实体成员，只展示'非特殊实体'
                if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                    qf.and(new QFilter("isexchangerate", "=", '0'));
                }
            }

            // With no alternatives at all, the result is just model and dimension.
            if (qf == null) {
                qf = modelQF;
            } else {
                qf.and(modelQF);
            }
            return qf;
        }
    }

    private static QFilter getICVerByModel(VersionParam verParam, long modelid) {
        // The range root is the intercompany member whose number equals the dimension number.
        // Range VALUE_50 from that root on bcm_icmembertree becomes a filter of members valid for
        // verParam.
        String modelNum = MemberReader.findModelNumberById(modelid);
        IDNumberTreeNode rootNode = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(),
                DimTypesEnum.INTERCOMPANY.getNumber());
        String longnumber = rootNode.getLongNumber();
        MembRangeItem item = new MembRangeItem("bcm_icmembertree", rootNode.getId(), longnumber,
                DimTypesEnum.INTERCOMPANY.getNumber(), RangeEnum.VALUE_50.getValue(), false, modelid);
        return item.buildFilterByScope4Ic(verParam);
    }

    private static Set<String> getICVerNumsByModel(VersionParam verParam, long modelid) {
        // Uses the same range as getICVerByModel, but collects the matching member numbers instead
        // of building a filter.
        String modelNum = MemberReader.findModelNumberById(modelid);
        IDNumberTreeNode rootNode = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(),
                DimTypesEnum.INTERCOMPANY.getNumber());
        String longnumber = rootNode.getLongNumber();
        MembRangeItem item = new MembRangeItem("bcm_icmembertree", rootNode.getId(), longnumber,
                DimTypesEnum.INTERCOMPANY.getNumber(), RangeEnum.VALUE_50.getValue(), false, modelid);
        Set<String> numbers = new HashSet<>();
        item.matchItem4Ic(verParam, c -> {
            numbers.add(c.getNumber());
        });
        return numbers;
    }

    public static QFilter getFloatQFilter(long modelid, long dimensionId, List<DynaMembScopeInfo> scope,
                                          String dimNumber, String viewSign) {
        // Forwards to the business-layer TemplateFloatUtil method of the same name.
        return kd.fi.bcm.business.report.TemplateFloatUtil.getFloatQFilter(modelid, dimensionId, scope, dimNumber, viewSign);
    }

    public static QFilter getFloatQFilter(SpreadManager sm, long modelid, long dimensionId,
                                          List<DynaMembScopeInfo> scope, String dimNumber, String viewSign) {
        // defaut holds conditions joined into every result. For most dimensions it is the model;
        // for entity it becomes isexchangerate = '0', and the model is still applied through
        // modelQF or model. Year excludes CurrentYear and LastYear, and period excludes
        // CurrentPeriod and LastPeriod.
        QFilter defaut = new QFilter("model", "=", modelid);
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            // 如果是实体成员，只展示'非特殊实体'
            defaut = new QFilter("isexchangerate", "=", '0');
        }
        if (DimTypesEnum.YEAR.getNumber().equals(dimNumber)) {
            defaut.and(new QFilter("number", "not in", Lists.newArrayList("CurrentYear", "LastYear")));
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
            defaut.and(new QFilter("number", "not in", Lists.newArrayList("CurrentPeriod", "LastPeriod")));
        }
        QFilter modelQF = new QFilter("model", "=", modelid);
        modelQF.and(new QFilter("dimension", "=", dimensionId));

        // With an empty scope the filter is model and dimension plus write permission. The
        // exception is entity in the bcm_cslreportprocess view with the isNewPermVersion parameter
        // on, where no permission filter is added.
        if (scope.size() == 0) { // 范围未设置
            QFilter permissonFilter;
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && "bcm_cslreportprocess".equals(viewSign)
                    && ConfigServiceHelper.getBoolParam(modelid, "isNewPermVersion")) {
                //合并主菜单实体节点不加写权限过滤
                permissonFilter = null;
            } else {
                permissonFilter = PermissionServiceImpl.getInstance(modelid).getWritePermFilter(dimensionId,
                        DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
            }

            return (permissonFilter == null ? modelQF : modelQF.and(permissonFilter)).and(defaut);
        } else {

            QFilter qf = null;
            Set<Long> singleids = new HashSet<>();
            String modelNum = MemberReader.findModelNumberById(modelid);
            // Version ids are looked up from the filter's scenario, year and period numbers; they
            // are used only for intercompany scope members.
            String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
            String yearNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
            String periodNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());

            long sceneId = MemberReader.findScenaMemberByNum(modelNum, sceneNum).getId();
            long yearId = MemberReader.findFyMemberByNum(modelNum, yearNum).getId();
            long periodId = MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId();
            VersionParam verParam = new VersionParam(modelid, sceneId, yearId, periodId);
            for (DynaMembScopeInfo scinfo : scope) {

                // Builds the same alternatives as getICVerFloatQFilter, with two differences:
                // PR_NONE ignores the version, and only intercompany members expand their range
                // with it. Other members use buildFilterByScope.
                if (RangeEnum.VALUE_10.getValue() == scinfo.getRangeId() && !scinfo.isCustom()) {
                    singleids.add(scinfo.getMember().getId());
                } else {
                    if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
                        QFilter qb = new QFilter("model", "=", modelid);
                        qb.and("dimension", "=", dimensionId).and("dpropertyid1", "=", 0)
                                .and("dpropertyid2", "=", 0).and("dpropertyid3", "=", 0)
                                .and("dpropertyid4", "=", 0).and("dpropertyid5", "=", 0)
                                .and("dpropertyid6", "=", 0).and("dpropertyid7", "=", 0)
                                .and("dpropertyid8", "=", 0).and("dpropertyid9", "=", 0)
                                .and("dpropertyid10", "=", 0);
                        if (qf == null) {
                            qf = qb;
                        } else {
                            qf.or(qb);
                        }
                    } else {
                        long id = scinfo.getMember().getId();
                        IDNumberTreeNode membNode = MemberReader.findMemberById(modelid,
                                scinfo.getMember().getDimension().getUqCode(), id);
                        String longnumber = membNode.getLongNumber();
                        MembRangeItem item = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), id,
                                longnumber, scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(), modelid);
                        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(scinfo.getMember().getDimension().getNumber())) {
                            if (qf == null) {
                                qf = item.buildFilterByScope4Ic(verParam);
                            } else {
                                qf.or(item.buildFilterByScope4Ic(verParam));
                            }
                        } else {
                            if (qf == null) {
                                qf = item.buildFilterByScope();
                            } else {
                                qf.or(item.buildFilterByScope());
                            }
                        }
                    }
                }
            }
            if (!singleids.isEmpty()) {
                QFilter isd = new QFilter("id", "in", singleids);
                if (qf == null) {
                    qf = isd;
                } else {
                    qf.or(isd);
                }
            }

            if (qf != null) {
                QFilter model = new QFilter("model", "=", modelid);
                qf = model.and(qf);
                // This condition is the negation of the empty-scope exception above, so the same
                // entity case skips the write permission filter here too.
                if (!DimTypesEnum.ENTITY.getNumber().equals(dimNumber) || !"bcm_cslreportprocess".equals(viewSign) ||
                        !ConfigServiceHelper.getBoolParam(modelid, "isNewPermVersion")) {
                    //合并主菜单实体节点不加写权限过滤
                    QFilter permissonFilter = PermissionServiceImpl.getInstance(modelid).getWritePermFilter(dimensionId,
                            DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
                    qf.and(permissonFilter);
                }
                // 如果是实体成员，只展示'非特殊实体'
                if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                    qf.and(new QFilter("isexchangerate", "=", '0'));
                }
            }

            // defaut is joined last in both branches.
            if (qf == null) {
                qf = defaut;
            } else {
                qf.and(defaut);
            }
            return qf;
        }
    }

    public static List<DynaMembScopeInfo> getDynaMembScopeInfos(MultiF7Results multiF7ValueByExtMem) {
        // Turns multi-select F7 results into scope entries on one Dimension built from the
        // dimension record, with memberModel as uqCode. A result with pid 0 gives a non-custom
        // entry, and any other pid a custom one. A missing dimension record gives an empty list.
        DynamicObject dimDy = multiF7ValueByExtMem.getDimDy();
        List<DynaMembScopeInfo> scope = new ArrayList<>(16);
        if (dimDy == null) {
            return scope;
        }
        String memberModel = dimDy.getString("memberModel");
        String dimNum = dimDy.getString("number");
        String dimName = dimDy.getString("name");
        IDimension dimension = new Dimension(dimName, dimNum, memberModel);
        for (MultiF7Result multiF7Result : multiF7ValueByExtMem.getList()) {
            DimMember mem = new DimMember(multiF7Result.getName(), multiF7Result.getNumber(), "", dimension);
            if (multiF7Result.getPid() == 0) {
                mem.setId(multiF7Result.getId());
                scope.add(new DynaMembScopeInfo(mem, multiF7Result.getScope(), false));
            } else {
                mem.setId(multiF7Result.getId());
                scope.add(new DynaMembScopeInfo(mem, multiF7Result.getScope(), true));
            }
        }
        return scope;
    }

    public static Set<String> getNumbersByInnerInfo(BasePointInnerLineInfo info, long modelid) {

        List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
        // With no scope, the result depends on the dimension. Entity returns parent_number pairs,
        // a fixed set of dimensions returns every member number, and any other dimension returns
        // null.
        if (scope == null || scope.size() == 0) {

            String dimNum = info.getDimension().getNumber();
            // Each entity number is prefixed with its parent's number: member E01 under G1 gives
            // G1_E01. RateEntity, its children and the parentless root are left out. The set is
            // cached per thread under a fixed key.
            if (DimTypesEnum.ENTITY.getNumber().equals(info.getDimension().getNumber())) {
                Set<String> partNumbers = (Set<String>) ThreadCache.get(
                        "getNumbersByInnerInfo" + DimTypesEnum.ENTITY.getNumber(),
                        () -> {
                            Collection<IDNumberTreeNode> nodes = MemberReader
                                    .getAllNodeFromCache(DimEntityNumEnum.ENTITY.getEntityNum(), modelid).values();
                            return nodes.stream().filter(e -> !"RateEntity".equals(e.getNumber()) && e
                                    .getParent() != null && !"RateEntity".equals(e.getParent().getNumber()))
                                    .map(e -> e.getParent().getNumber() + "_" + e.getNumber())
                                    .collect(Collectors.toSet());
                        });

                return partNumbers;
            } else if (dimNum.equals(DimTypesEnum.PROCESS.getNumber()) || dimNum
                    .equals(DimTypesEnum.AUDITTRIAL.getNumber()) || dimNum.equals(DimTypesEnum.CURRENCY.getNumber())
                    || dimNum.equals(DimTypesEnum.MYCOMPANY.getNumber())
                    || dimNum.equals(DimTypesEnum.PERIOD.getNumber())) {
                // Process, audit trail, currency, MyCompany and period return all member numbers
                // from the member cache, without using ThreadCache.
                Set<String> partNumbers = MemberReader
                        .getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNum), modelid).values().stream()
                        .map(v -> {
                            return v.getNumber();
                        }).collect(Collectors.toSet());

                return partNumbers;
            } else {
                return null;
            }
        }

        // The cache key joins dimension number, member number, range id and custom flag for each
        // entry in order, so equal scopes in one thread share one result.
        // getNumbersByInnerInfo_ICVer builds the same key, so both methods read each other's
        // entries.
        StringBuilder genKey = new StringBuilder();
        for (DynaMembScopeInfo scinfo : scope) {
            genKey.append(scinfo.getMember().getDimension().getNumber())
                    .append(scinfo.getMember().getNumber())
                    .append(scinfo.getRangeId())
                    .append(scinfo.isCustom());
        }
        Set<String> numbers = new HashSet<>();
        if (!ThreadCache.exists(genKey.toString())) {
            for (DynaMembScopeInfo scinfo : scope) {
                // PR_NONE selects, by query on the dimension's entity, members whose ten
                // dpropertyid fields are all 0.
                if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
                    QFBuilder qb = new QFBuilder("model", "=", modelid);
                    qb.and("dimension.number", "=", scinfo.getMember().getDimension().getNumber())
                            .and("dpropertyid1", "=", 0)
                            .and("dpropertyid2", "=", 0).and("dpropertyid3", "=", 0)
                            .and("dpropertyid4", "=", 0).and("dpropertyid5", "=", 0)
                            .and("dpropertyid6", "=", 0).and("dpropertyid7", "=", 0)
                            .and("dpropertyid8", "=", 0).and("dpropertyid9", "=", 0)
                            .and("dpropertyid10", "=", 0);

                    DynamicObjectCollection doc = QueryServiceHelper
                            .query(scinfo.getMember().getDimension().getUqCode(), "number", qb.toArray(), null, -1);
                    Set<String> pnumbers = doc.stream().map(d -> {
                        return d.getString("number");
                    }).collect(Collectors.toSet());
                    // For intercompany, each entry's numbers are merged into the cache at once;
                    // other dimensions gather into numbers and are stored once after the loop.
                    if (info.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        if (ThreadCache.exists(genKey.toString())) {
                            numbers.addAll((Set<String>) ThreadCache.get(genKey.toString()));
                            numbers.addAll(pnumbers);
                            ThreadCache.put(genKey.toString(), numbers);
                        } else {
                            ThreadCache.put(genKey.toString(), pnumbers);
                        }
                    } else {
                        numbers.addAll(pnumbers);
                    }
                } else {
                    // Intercompany ranges use matchItem4UnmodifiableSet. When nothing is cached
                    // yet, that set itself is cached; later entries copy it into numbers before
                    // adding their own.
                    if (info.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        Set<String> tempSet = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
                                scinfo.getMember().getId(), scinfo.getMember().getNumber(),
                                scinfo.getRangeId(), scinfo.isCustom(), modelid).matchItem4UnmodifiableSet();
                        if (ThreadCache.exists(genKey.toString())) {
                            numbers.addAll((Set<String>) ThreadCache.get(genKey.toString()));
                            numbers.addAll(tempSet);
                            ThreadCache.put(genKey.toString(), numbers);
                        } else {
                            ThreadCache.put(genKey.toString(), tempSet);
                        }
                    } else {
                        MembRangeItem rangeItem = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
                                scinfo.getMember().getId(),
                                scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(), modelid);
                        // Other dimensions pass the dimension number to the range item before
                        // matching.
                        rangeItem.setDimNumber(scinfo.getMember().getDimension().getNumber());
                        rangeItem.matchItems(c -> numbers.add(c.number));
                    }
                }
            }
            // For year, AllYear and Year are removed before caching; intercompany results were
            // already stored inside the loop.
            if (!info.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                if (info.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                    numbers.remove("AllYear");
                    numbers.remove("Year");
                }
                ThreadCache.put(genKey.toString(), numbers);
            }
        }
        return (Set<String>) ThreadCache.get(genKey.toString());
    }

    public static Set<String> getNumbersByInnerInfo_All(VersionParam param, BasePointInnerLineInfo info, long modelid) {
        // A null inner line gives an empty set. Intercompany goes through the version-aware
        // lookup, and every other dimension through getNumbersByInnerInfo.
        if (info != null) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(info.getDimension().getNumber())) {
                return getNumbersByInnerInfo_ICVer(param, info, modelid);
            } else {
                return getNumbersByInnerInfo(info, modelid);
            }
        }
        return new HashSet<>(16);
    }

    public static Set<String> getNumbersByInnerInfo_ICVer(VersionParam param, BasePointInnerLineInfo info, long modelid) {

        List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
        // A null or empty scope returns null. The key has the same form as in
        // getNumbersByInnerInfo and does not include param, so within one thread the first result
        // for a scope is reused whatever version is passed later.
        if (scope != null && scope.size() != 0) {
            StringBuilder genKey = new StringBuilder();
            for (DynaMembScopeInfo scinfo : scope) {
                genKey.append(scinfo.getMember().getDimension().getNumber())
                        .append(scinfo.getMember().getNumber())
                        .append(scinfo.getRangeId())
                        .append(scinfo.isCustom());
            }
            Set<String> numbers = new HashSet<>();
            if (!ThreadCache.exists(genKey.toString())) {
                for (DynaMembScopeInfo scinfo : scope) {
                    if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
                        QFBuilder qb = new QFBuilder("model", "=", modelid);
                        qb.and("dimension.number", "=", scinfo.getMember().getDimension().getNumber())
                                .and("dpropertyid1", "=", 0)
                                .and("dpropertyid2", "=", 0).and("dpropertyid3", "=", 0)
                                .and("dpropertyid4", "=", 0).and("dpropertyid5", "=", 0)
                                .and("dpropertyid6", "=", 0).and("dpropertyid7", "=", 0)
                                .and("dpropertyid8", "=", 0).and("dpropertyid9", "=", 0)
                                .and("dpropertyid10", "=", 0);

                        DynamicObjectCollection doc = QueryServiceHelper
                                .query(scinfo.getMember().getDimension().getUqCode(), "number", qb.toArray(), null, -1);
                        Set<String> pnumbers = doc.stream().map(d -> {
                            return d.getString("number");
                        }).collect(Collectors.toSet());
                        if (info.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                            if (ThreadCache.exists(genKey.toString())) {
                                numbers.addAll((Set<String>) ThreadCache.get(genKey.toString()));
                                numbers.addAll(pnumbers);
                                ThreadCache.put(genKey.toString(), numbers);
                            } else {
                                ThreadCache.put(genKey.toString(), pnumbers);
                            }
                        } else {
                            numbers.addAll(pnumbers);
                        }
                    } else {
                        // Ranges are matched against the version in param;
                        // getNumbersByInnerInfo_All routes only intercompany lines to this method.
                        if (info.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                            Set<String> tempSet = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
                                    scinfo.getMember().getId(), scinfo.getMember().getNumber(),
                                    scinfo.getRangeId(), scinfo.isCustom(), modelid)
                                    .matchItem4IcUnmodifiableSet_Prop(param);
                            if (ThreadCache.exists(genKey.toString())) {
                                numbers.addAll((Set<String>) ThreadCache.get(genKey.toString()));
                                numbers.addAll(tempSet);
                                ThreadCache.put(genKey.toString(), numbers);
                            } else {
                                ThreadCache.put(genKey.toString(), tempSet);
                            }
                        }
                    }
                }
            }
            return (Set<String>) ThreadCache.get(genKey.toString());
        }
        return null;
    }

    public static Set<Long> getIdsByInnerInfo(BasePointInnerLineInfo info, long modelid) {
        // Uses each scope entry's own range.
        return getIdsByInnerInfo_allCS(info, modelid, null);
    }

    public static Set<Long> getIdsByInnerInfo_allCS(BasePointInnerLineInfo info, long modelid, Integer range) {
        List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
        Set<Long> ids = new HashSet<>();
        if (scope != null && scope.size() != 0) {
            // A range other than null or -1 replaces every entry's range id, both in the cache key
            // and in the match below.
            StringBuilder genKey = new StringBuilder();
            for (DynaMembScopeInfo scinfo : scope) {
                genKey.append(scinfo.getMember().getDimension().getNumber())
                        .append(scinfo.getMember().getNumber())
                        .append(range != null && range != -1 ? range : scinfo.getRangeId())
                        .append(scinfo.isCustom());
            }

            // Ids are cached under the number key followed by -id, kept apart from the number
            // sets.
            if (!ThreadCache.exists(genKey + "-id")) {
                for (DynaMembScopeInfo scinfo : scope) {
                    // 只处理实体维度
                    if (!DimTypesEnum.ENTITY.getNumber().equals(info.getDimension().getNumber())) {
                        continue;
                    }
                    if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
                        QFBuilder qb = new QFBuilder("model", "=", modelid);
                        qb.and("dimension.number", "=", scinfo.getMember().getDimension().getNumber())
                                .and("dpropertyid1", "=", 0)
                                .and("dpropertyid2", "=", 0).and("dpropertyid3", "=", 0)
                                .and("dpropertyid4", "=", 0).and("dpropertyid5", "=", 0)
                                .and("dpropertyid6", "=", 0).and("dpropertyid7", "=", 0)
                                .and("dpropertyid8", "=", 0).and("dpropertyid9", "=", 0)
                                .and("dpropertyid10", "=", 0);

                        DynamicObjectCollection doc = QueryServiceHelper
                                .query(scinfo.getMember().getDimension().getUqCode(), "id", qb.toArray(), null, -1);
                        ids.addAll(doc.stream().map(d -> {
                            return d.getLong("id");
                        }).collect(Collectors.toList()));
                    } else {
                        new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
                                scinfo.getMember().getId(), scinfo.getMember().getNumber(),
                                range != null && range != -1 ? range : scinfo.getRangeId(), scinfo.isCustom(), modelid)
                                .matchItems(c -> {
                                    ids.add(c.getId());
                                });
                    }
                }
                ThreadCache.put(genKey + "-id", ids);
            }
            return (Set<Long>) ThreadCache.get(genKey + "-id");
        } else {
            // Without a scope, entity returns every member id except RateEntity, its children and
            // the root; other dimensions return null.
            if (DimTypesEnum.ENTITY.getNumber().equals(info.getDimension().getNumber())) {
                Collection<IDNumberTreeNode> values = MemberReader
                        .getAllNodeFromCache(DimEntityNumEnum.ENTITY.getEntityNum(), modelid).values();
                Set<Long> idSets = new HashSet<>(values.size());
                values.forEach(e -> {
                    if (!"RateEntity".equals(e.getNumber()) && e.getParent() != null && !"RateEntity".equals(
                            e.getParent().getNumber())) {
                        idSets.add(e.getId());
                    }
                });
                return idSets;
            } else {
                return null;
            }
        }

    }

    public static PositionInfo.FloatMemDisplayPattern findFloatDisplayPattern(SpreadManager spmodel, int r, int c) {
        // The break only leaves the base-point loop, so when several positions match, the last one
        // in iteration order supplies the pattern. Without a match, an extension area at (r, c) is
        // used instead: the float dimension whose number equals the extension header there gives
        // the pattern, and the last such dimension wins.
        PositionInfo.FloatMemDisplayPattern pattern = null;
        String position = ExcelUtils.xy2Pos(c, r);
        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bs : positionInfo.getBasePoints()) {
                String spreadArea = bs.getDynaRange();
                if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    pattern = bs.getFloatMemDisplayPattern(positionInfo);
                    break;
                }
            }
        }
        if (pattern == null) {
            PositionInfo posInfo = spmodel.getInAreaPositionByRow(r, c);
            if (posInfo == null || posInfo.getExtendInfo() == null || posInfo.getExtendInfo()
                    .getFloatdims().isEmpty()) {
                return pattern;
            }
            for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
                if (spmodel.getExtHeadCol2(r, c).equals(floatdim.getDimension().getNumber())) {
                    pattern = floatdim.getFloatMemDisplayPattern();
                }
            }
        }
        return pattern;
    }

    public static Map<String, Set<String>> getFloatDimmembMap(long tempId, String area) {
        // Reads the template's stored spreadsheet JSON and its model id; an unknown template id
        // gives an empty map. The area is matched against each base point's original dynamic
        // range, not its current one.
        Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        String selectFields = "data,model";
        QFilter ftemid = new QFilter("id", "=", tempId);
        QFilter[] filters = new QFilter[] { ftemid };
        DynamicObject doc = QueryServiceHelper.queryOne("bcm_templateentity", selectFields, filters);
        if (doc == null) {
            return map;
        }
        SpreadManager spmodel = JsonSerializerUtil.toSpreadManager(doc.getString("data"));
        BasePointInfo base = null;
        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                String spreadArea = basePointInfo.getOriginalDynaRange();
                if (SpreadAreaUtil.isInArea(area, spreadArea)) {
                    base = basePointInfo;
                    break;
                }
            }
            if (base != null) {
                break;
            }
        }
        if (base != null) {
            // Only floated lines contribute, mapping dimension number to member numbers. A line
            // without scope first gets the dimension root with range VALUE_50 added to its scope
            // list; that list belongs to this deserialized copy, which is dropped after the method
            // returns.
            for (BasePointInnerLineInfo info : base.getBasePointInnerLineInfo()) {
                if (!info.isFloated()) {
                    continue;
                }
                List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
                if (scope.isEmpty()) {
                    setDefaultScope(doc.getLong("model"), info, scope);
                }
                Set<String> numbers = new HashSet<String>();
                for (DynaMembScopeInfo scinfo : scope) {
                    new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
                            scinfo.getMember().getId(), scinfo.getMember().getNumber(),
                            scinfo.getRangeId(), scinfo.isCustom(), doc.getLong("model"))
                            .matchItems(c -> numbers.add(c.number));
                }
                map.put(info.getDimension().getNumber(), numbers);
            }

        }
        return map;
    }

    public static void setDefaultScope(long modelId, BasePointInnerLineInfo info, List<DynaMembScopeInfo> scope) {
        // Looks up the member whose number equals the dimension number and adds it to scope with
        // range VALUE_50, naming it after the dimension. The list passed in is changed.
        DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId,
                info.getDimension().getNumber(), info.getDimension().getUqCode());
        DimMember mem = new DimMember(info.getDimension().getName(), info.getDimension().getNumber(), "",
                info.getDimension());
        mem.setId(member.getLong("id"));
        scope.add(new DynaMembScopeInfo(mem, RangeEnum.VALUE_50.getValue()));
    }

    public static String setSpreadCellFormuala(Cell cell, SpreadManager spmodel) {

        int r = cell.getRow();
        int c = cell.getCol();

        // Type 0 means no floating and returns an empty string; type 1 is read as horizontal.
        int floatType = spmodel.isFloatType();
        if (0 == floatType) {
            return "";
        }

        boolean isDirectHoriz = (1 == floatType);

        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            String position = ExcelUtils.xy2Pos(c, r);
            if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {

                    // The search box spans the dynamic range along the float direction and reaches
                    // from the position's start to the area's end across it.
                    int minrow = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getStartPosition())
                            : ExcelUtils.pos2Y(basePointInfo.getDynaRange().split(":")[0]);

                    int maxrow = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getAreaRange().split(":")[1])
                            : ExcelUtils.pos2Y(basePointInfo.getDynaRange().split(":")[1]);

                    int mincol = isDirectHoriz ? ExcelUtils.pos2X(basePointInfo.getDynaRange().split(":")[0])
                            : ExcelUtils.pos2X(positionInfo.getStartPosition());

                    int maxcol = isDirectHoriz ? ExcelUtils.pos2X(basePointInfo.getDynaRange().split(":")[1])
                            : ExcelUtils.pos2X(positionInfo.getAreaRange().split(":")[1]);

                    if (mincol <= c && minrow <= r && maxcol >= c && maxrow >= r) {
                        // The result is originalDynaRange, then &, then an index. The index is the
                        // row offset from the start position for horizontal floats and the column
                        // offset otherwise. Example: a vertical float with start position B3 and a
                        // cell in column E of the first dynamic row gives index 3.
                        if ((isDirectHoriz && mincol != c) || (!isDirectHoriz && minrow != r)) {
                            // 只处理浮动区域首行（列）的单元格
                            continue;
                        }
                        String floatarea = basePointInfo.getOriginalDynaRange();
                        int startpoint = isDirectHoriz ? ExcelUtils.pos2Y(positionInfo.getStartPosition())
                                : ExcelUtils.pos2X(positionInfo.getStartPosition());

                        int memberindex = isDirectHoriz ? (r - startpoint) : (c - startpoint);
                        return floatarea + "&" + String.valueOf(memberindex);
                    }
                }
            }
        }
        return "";
    }

    /**
     * 解析取数公式中含浮动标识（@）的公式，按浮动成员展开
     */
    public static DynamicObject[] analysisAcct(DynamicObject[] dcs, long modelId) {
        // Returns null for null or empty input. A formula is expanded only when it has a float
        // area and its datafrom holds '@'; others are kept in their order. The result lists the
        // kept formulas first, then the expansions, so a float formula that expands to nothing
        // disappears.
        if (dcs == null || dcs.length == 0) {
            return null;
        }
        // floatAcctList and acctList split dcs; remove drops the first element equal to the float
        // formula.
        List<DynamicObject> floatAcctList = new ArrayList<>();
        List<DynamicObject> acctList = new ArrayList<>(Arrays.asList(dcs));
        for (int i = 0; i < dcs.length; i++) {
            if (kd.fi.bcm.fel.common.StringUtils.isEmpty(dcs[i].getString("floatarea")) || !dcs[i]
                    .getString("datafrom").contains("@")) {
                continue;
            }
            floatAcctList.add(dcs[i]);
            acctList.remove(dcs[i]);
        }
        DimensionMapModel dimensionMapModel = new DimensionMapModel(modelId);
        Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
        List<DynamicObject> acctFloatList = new ArrayList<>();
        for (DynamicObject dynamicObject : floatAcctList) {
            // template.id 为 0 时取 template
            long templateId = dynamicObject.getLong("template.id") != 0 ? dynamicObject.getLong("template.id") : dynamicObject.getLong("template");
            // Each float formula reloads its template to get the member numbers of the matching
            // float area.
            Map<String, Set<String>> dimToMembs = getFloatDimmembMap(templateId, dynamicObject.getString("floatarea"));
            //按照维度排列的成员的顺序
            List<List<String>> dimValue = new ArrayList<List<String>>();
            // dimValue starts empty for each formula and is filled with member lists in dimension
            // order.
            generateFloatAcctDy(glDimToBcmDim, acctFloatList, dynamicObject, dimToMembs, dimValue);
        }
        acctList.addAll(acctFloatList);
        return acctList.toArray(new DynamicObject[acctList.size()]);
    }

    /**
     * 解析报表取数公式中含浮动标识（@）的公式，按浮动成员展开
     */
    public static List<DynamicObject> analysisFloat(List<DynamicObject> formulas, List<List<String>> dimMems4Float,
                                                    List<String> dims, long modelId, Map<String, Map<String, String>> memberMappings) {
        // Only formulas whose datafrom holds '@' are used, taken from last to first; formulas
        // without it are left out of the result. Each one expands against the member combinations
        // in dimMems4Float, whose positions follow dims.
        List<DynamicObject> result = new ArrayList<>(16);
        if (null == formulas || formulas.isEmpty()) {
            return result;
        }

        List<DynamicObject> floatAcctList = new ArrayList<>();
        for (int i = formulas.size() - 1; i >= 0; i--) {
            if (!formulas.get(i).getString("datafrom").contains("@")) {
                continue;
            }
            floatAcctList.add(formulas.get(i));
        }

        DimensionMapModel dimensionMapModel = new DimensionMapModel(modelId);
        Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
        Table<String, String, String> param2BcmDim = AnalysisFormulaUtil.getParam2BcmDim(modelId);
        // Read once and passed to every expansion.
        boolean xkEpm = IntergrationUtil.isXkEpm();
        for (DynamicObject dynamicObject : floatAcctList) {
            List<DynamicObject> floatFormulaDy = generateFloatDy(glDimToBcmDim, dynamicObject, dimMems4Float, dims, param2BcmDim, memberMappings, xkEpm);
            result.addAll(floatFormulaDy);
        }

        return result;
    }


    private static void generateFloatAcctDy(Map<String, String> glDimToBcmDim, List<DynamicObject> acctFloatList,
                                            DynamicObject dynamicObject, Map<String, Set<String>> dimToMembs, List<List<String>> dimValue) {

        // Expands one formula into one clone per combination of floating members. pair.p1 receives
        // tokens such as ORG|@ and pair.p2 their dimension parts such as ORG, in formula order.
        String acct = dynamicObject.getString("datafrom");
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());

        AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);

        List<String> bcmDimSeq = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        List<Integer> seqGlIndex = new ArrayList<>();
        // Keeps only formula dimensions whose mapped dimension has members in dimToMembs. The
        // first formula dimension for each mapped dimension gets its own member list. A later one
        // mapped to the same dimension is recorded in gldim2DimIndex with the first one's list
        // index, so both take the same member.
        for (String key : pair.p2) {
            //筛出用户选择过的浮动维度
            if (dimToMembs.get(glDimToBcmDim.get(key)) == null) {
                continue;
            }
            List<String> floatMembs = new ArrayList<>(dimToMembs.get(glDimToBcmDim.get(key)));
            if (!bcmDimSeq.contains(glDimToBcmDim.get(key))) {
                bcmDimSeq.add(glDimToBcmDim.get(key));
                seqGlIndex.add(pair.p2.indexOf(key));
                dimValue.add(floatMembs);
            } else {
                //重复出现的维度记录其首次出现的次序
                gldim2DimIndex.put(key, bcmDimSeq.indexOf(glDimToBcmDim.get(key)));
            }
        }

        // A non-acct formula with one float dimension and no dimension tokens is expanded directly
        // and needs no combinations.
        if (analyNotAcctFormula(acctFloatList, dynamicObject, dimToMembs, acct, pair.p2)) {
            return;
        }

        if (dimValue.isEmpty()) {
            return;
        }
        // Example: dimValue [[E1, E2], [C1]] gives the combinations [E1, C1] and [E2, C1].
        List<List<String>> result = new ArrayList<>();
        //通过笛卡尔积，计算各维度成员所有可能的组合
        descartes(dimValue, result, 0, new ArrayList<>());
        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
        // Gathers, for each formula dimension, every member used by any combination, including
        // members reused by repeated dimensions, so getAssgrpMapValue resolves them all in one
        // call. Its result keys join dimension and member with _#-.
        for (List<String> list : result) {
            for (int i = 0; i < list.size(); i++) {
                assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(seqGlIndex.get(i)), k -> new HashSet<>()).add(list.get(i));
            }
            //补充重复出现维度的成员
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>())
                                .add(list.get(entry.getValue()));
                    }
                }
            }
        }
        //key为维度与成员以_#-拼接，value为对应的可选值
        HashMultimap<String, String> orgToAssgrpMap = AnalysisFormulaUtil.getAssgrpMapValue(assgrpToDimvalueMap, null, null, false, glDimToBcmDim, new HashMap<>(16));
        // Each combination becomes a multimap from formula token (p1) to dimension|value|member
        // strings; repeated dimensions take the member of their first occurrence.
        for (List<String> list : result) {
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < list.size(); i++) {
                int glIndex = seqGlIndex.get(i);
                String key = String.join("_#-", pair.p2.get(glIndex), list.get(i));
                Set<String> vals = orgToAssgrpMap.get(key);
                for (String val : vals) {
                    group.put(pair.p1.get(glIndex), String.join("|", pair.p2.get(glIndex), val, list.get(i)));
                }
            }
            //重复出现的维度使用首次出现时的成员
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        String key = String.join("_#-", pair.p2.get(i), s);
                        Set<String> vals = orgToAssgrpMap.get(key);
                        for (String val : vals) {
                            group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), val, s));
                        }
                    }
                }
            }
            replaces.add(group);
        }
        String dimkey = dynamicObject.getString("dimkey");
        String membkey = dynamicObject.getString("membkey");
        String notAcctFloatMem = " ";

        // For each group, the '@' entries of membkey whose dimkey dimension is mapped from the
        // token's dimension take the member. The token in datafrom is replaced by dimension|value,
        // with the other values under that key appended after commas. Example: token ORG|@ with
        // entries ORG|v1|E1 and ORG|v2|E1 becomes ORG|v1,v2 in the multimap's order; once it is
        // replaced, later entries of that key find no token left.
        for (HashMultimap<String, String> replace : replaces) {
            String[] dims = dimkey.split("\\|");
            String[] mems = membkey.split("\\|");
            DynamicObject dy = (DynamicObject) OrmUtils.clone(dynamicObject, dynamicObject.getDynamicObjectType(),
                    false, true);
            String datafrom = dy.getString("datafrom");
            for (Map.Entry<String, String> entry : replace.entries()) {
                String[] params = entry.getValue().split("\\|");
                for (int i = 0; i < mems.length; i++) {
                    if ("@".equals(mems[i])) {
                        for (Map.Entry<String, String> dimentry : glDimToBcmDim.entrySet()) {
                            if (dimentry.getKey().equals(params[0]) && dims[i].equals(dimentry.getValue())) {
                                String param = params[2];
                                notAcctFloatMem = params[2];
                                mems[i] = param;
                            }
                        }
                    }
                }
                StringBuilder astMembStr = new StringBuilder(String.join("|", params[0], params[1]));

                for (String v : replace.get(entry.getKey())) {
                    String[] subparams = v.split("\\|");
                    if (params[0].equals(subparams[0]) && !params[1].equals(subparams[1])) {
                        astMembStr.append(",");
                        astMembStr.append(subparams[1]);
                    }
                }
                datafrom = datafrom.replace(entry.getKey(), astMembStr.toString());
            }
            // Any '@' left over is filled with the last member written, or with a single space if
            // none was written.
            if (datafrom.contains("@")) {
                datafrom = datafrom.replace("@", notAcctFloatMem);
            }
            // membkey is rebuilt from mems, with a trailing | when not empty.
            String memberkey = String.join("|", mems);
            if (kd.bos.util.StringUtils.isNotEmpty(memberkey)) {
                memberkey = memberkey + "|";
            }
            dy.set("datafrom", datafrom);
            dy.set("membkey", memberkey);
            acctFloatList.add(dy);
        }
    }

    private static List<DynamicObject> generateFloatDy(Map<String, String> glDimToBcmDim, DynamicObject dynamicObject,
                                                       List<List<String>> dimMems4Float, List<String> dims4Index, Table<String, String, String> param2BcmDim,
                                                       Map<String, Map<String, String>> memberMappings, boolean xkEPM) {
        List<DynamicObject> fillFloatFormulas = new ArrayList<>(16);
        String formulaStr = dynamicObject.getString("datafrom");
        // pair.p1 maps formula names to their parameter names and pair.p2 lists dimension tokens,
        // both cached by formula text. A formula that is not acct(, has no tokens and floats on
        // one dimension is expanded by plain '@' replacement.
        Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formulaStr);
        if (!formulaStr.toLowerCase(Locale.ENGLISH).startsWith("acct(")
                && pair.p2.size() == 0 && dims4Index.size() == 1) {
            return analyNotAcctFormula4report(dynamicObject, dimMems4Float);
        }
        // 多个浮动维度时为双浮动
        boolean isDoubleFloat = dims4Index.size() > 1;
        // floatDimIndex maps each float dimension's index in dims4Index to its position in dimkey,
        // -1 when absent. An empty dimkey gives an empty list.
        Map<Integer, Integer> floatDimIndex = new HashMap<>(10);
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(dynamicObject.getString("dimkey"))
                || dynamicObject.getString("dimkey").split("\\|") == null) {
            return fillFloatFormulas;
        }
        List<String> dimsList = Arrays.asList(dynamicObject.getString("dimkey").split("\\|"));
        for (int i = 0; i < dims4Index.size(); i++) {
            int index = dimsList.indexOf(dims4Index.get(i));
            floatDimIndex.put(i, index);
        }

        Map<String, List<String>> formulaParamMap = FormulaConfig.getInstance().getFormulaParamMap();

        // With several float dimensions, function parameters and no tokens, only the parameters
        // are replaced, once per combination. All other cases go through
        // genAcctFloatParamFormulas.
        if (isDoubleFloat && !pair.p1.isEmpty() && pair.p2.isEmpty()) {
            String[] memNums = dynamicObject.getString("membkey").split("\\|");
            for (List<String> mems : dimMems4Float) {
                //对arg 替换
                DynamicObject formulaDy = genParamFloatFormula(dynamicObject, dims4Index, param2BcmDim, formulaStr, floatDimIndex, formulaParamMap, memNums, mems, memberMappings);
                fillFloatFormulas.add(formulaDy);
            }
        } else {
            List<DynamicObject> acctFloatParamFormulas = genAcctFloatParamFormulas(glDimToBcmDim, dynamicObject, dimMems4Float, dims4Index, param2BcmDim, pair, isDoubleFloat, floatDimIndex, formulaParamMap, memberMappings, xkEPM);
            fillFloatFormulas.addAll(acctFloatParamFormulas);
        }

        return fillFloatFormulas;
    }

    private static DynamicObject genParamFloatFormula(DynamicObject dynamicObject, List<String> dims4Index, Table<String, String, String> param2BcmDim, String formulaStr, Map<Integer, Integer> floatDimIndex, Map<String, List<String>> formulaParamMap, String[] memNums, List<String> mems, Map<String, Map<String, String>> memberMappings) {
        // Clones the formula, fills its '@' parameters and sets each float dimension's member in
        // membkey. memList is backed by memNums, which generateFloatDy shares across combinations;
        // each call overwrites the same float positions, so the previous combination's values are
        // replaced.
        DynamicObject formulaDy = (DynamicObject) OrmUtils.clone(dynamicObject, dynamicObject.getDynamicObjectType(),
                false, true);
        Expression expression = replaceFloatParam(dims4Index, param2BcmDim, formulaParamMap, mems, formulaStr, memberMappings);
        List<String> memList = Arrays.asList(memNums);
        for (Map.Entry<Integer, Integer> dimIndex : floatDimIndex.entrySet()) {
            memList.set(dimIndex.getValue(), mems.get(dimIndex.getKey()));
        }
        String memberkey = String.join("|", memList);
        if (kd.bos.util.StringUtils.isNotEmpty(memberkey)) {
            memberkey = memberkey + "|";
        }
        formulaDy.set("datafrom", expression.toString());
        formulaDy.set("membkey", memberkey);
        return formulaDy;
    }

    public static List<DynamicObject> genAcctFloatParamFormulas(Map<String, String> glDimToBcmDim, DynamicObject dynamicObject, List<List<String>> dimMems4Float, List<String> dims4Index, Table<String, String, String> param2BcmDim, Pair<Map<String, List<String>>, List<String>> pair, boolean isDoubleFloat, Map<Integer, Integer> floatDimIndex, Map<String, List<String>> formulaParamMap, Map<String, Map<String, String>> memberMappings, boolean xkEPM) {
        List<DynamicObject> acctFloatList = new ArrayList<>(16);

        // Follows the same scheme as the acct expansion, but the combinations arrive ready in
        // dimMems4Float, ordered like dims4Index, and group keys take the form token|@, for
        // example ORG|@.
        List<String> bcmDimSeq = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        for (String key : pair.p2) {
            //筛出用户选择过的浮动维度
            if (!dims4Index.contains(glDimToBcmDim.get(key))) {
                continue;
            }
            if (!bcmDimSeq.contains(glDimToBcmDim.get(key))) {
                bcmDimSeq.add(glDimToBcmDim.get(key));
            } else {
                //重复出现的维度记录其首次出现的次序
                gldim2DimIndex.put(key, bcmDimSeq.indexOf(glDimToBcmDim.get(key)));
            }
        }
        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>(10);
        // Maps each formula dimension to the index of its mapped dimension in dims4Index; -1 marks
        // a dimension that does not float, which is skipped.
        Map<String, Integer> glDim2bcmIndex = pair.p2.stream().collect(Collectors.toMap(glDim -> glDim, glDim -> {
            String bcmDim = glDimToBcmDim.get(glDim);
            return dims4Index.indexOf(bcmDim);
        }));
        for (List<String> list : dimMems4Float) {
            for (String glDim : pair.p2) {
                Integer index = glDim2bcmIndex.get(glDim);
                if (index == -1) {
                    continue;
                }
                assgrpToDimvalueMap.computeIfAbsent(glDim, k -> new HashSet<>()).add(list.get(index));
            }
        }
        //key为维度与成员以_#-拼接，value为对应的可选值
        HashMultimap<String, String> orgToAssgrpMap = AnalysisFormulaUtil.getAssgrpMapValue(assgrpToDimvalueMap, null, null, false, glDimToBcmDim, memberMappings);
        for (List<String> list : dimMems4Float) {
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < pair.p2.size(); i++) {
                String glDim = pair.p2.get(i);
                Integer bcmIndex = glDim2bcmIndex.get(glDim);
                if (bcmIndex == -1) {
                    continue;
                }
                String key = String.join("_#-", glDim, list.get(bcmIndex));
                Set<String> vals = orgToAssgrpMap.get(key);
                for (String val : vals) {
                    group.put(pair.p2.get(i) + "|@", String.join("|", glDim, val, list.get(bcmIndex)));
                }
            }
            // Only the first formula's parameters are read; each one mapped to a float dimension
            // adds floatParamMem = dimension|member.
            if (pair.p1 != null) {
                // 只取第一个公式的参数
                Iterator<Map.Entry<String, List<String>>> iterator = pair.p1.entrySet().iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, List<String>> formula2param = iterator.next();

                    List<String> params = formula2param.getValue();
                    String formula = formula2param.getKey();
                    for (String param : params) {
                        String bcmDim = param2BcmDim.get(formula, param);
                        int index = dims4Index.indexOf(bcmDim);
                        if (index == -1) {
                            continue;
                        }
                        group.put("floatParamMem", bcmDim + "|" + list.get(index));
                    }
                }
            }
            //重复出现的维度使用首次出现时的成员
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        String key = String.join("_#-", pair.p2.get(i), s);
                        Set<String> vals = orgToAssgrpMap.get(key);
                        for (String val : vals) {
                            group.put(pair.p2.get(i) + "|@", String.join("|", pair.p2.get(i), val, s));
                        }
                    }
                }
            }
            replaces.add(group);
        }
        String dimkey = dynamicObject.getString("dimkey");
        String membkey = dynamicObject.getString("membkey");
        List<String> bcmDims = Arrays.asList(dimkey.split("\\|"));
        String notAcctFloatMem = " ";

        for (HashMultimap<String, String> replace : replaces) {
            String[] dims = dimkey.split("\\|");
            String[] mems = membkey.split("\\|");
            DynamicObject dy = (DynamicObject) OrmUtils.clone(dynamicObject, dynamicObject.getDynamicObjectType(),
                    false, true);
            String datafrom = dy.getString("datafrom");
            for (Map.Entry<String, String> entry : replace.entries()) {
                String[] params = entry.getValue().split("\\|");
                // floatParamMem entries set the member at that dimension's position in dimkey;
                // other entries fill '@' positions as in the acct expansion.
                if (entry.getKey().equals("floatParamMem") && params.length == 2) {
                    int index = bcmDims.indexOf(params[0]);
                    if (index != -1) {
                        notAcctFloatMem = params[1];
                        mems[index] = params[1];
                    }
                } else {
                    for (int i = 0; i < mems.length; i++) {
                        if ("@".equals(mems[i])) {
                            for (Map.Entry<String, String> dimentry : glDimToBcmDim.entrySet()) {
                                if (dimentry.getKey().equals(params[0]) && dims[i].equals(dimentry.getValue())) {
                                    String param = params[2];
                                    notAcctFloatMem = params[2];
                                    mems[i] = param;
                                }
                            }
                        }
                    }
                }
                StringBuilder astMembStr = new StringBuilder(String.join("|", params[0], params[1]));
                for (String v : replace.get(entry.getKey())) {
                    String[] subparams = v.split("\\|");
                    if (params[0].equals(subparams[0]) && !params[1].equals(subparams[1])) {
                        astMembStr.append(",");
                        astMembStr.append(subparams[1]);
                    }
                }
                // Only a token preceded by | is replaced.
                datafrom = datafrom.replace("|" + entry.getKey(), "|" + astMembStr);
                // 双浮动时替换公式参数
                if (isDoubleFloat && !pair.p1.isEmpty()) {
                    // With several float dimensions, the function parameters are refilled after
                    // each entry, using the current float members taken from mems at their dimkey
                    // positions.
                    List<String> memList = new ArrayList<>(10);
                    for (int i = 0; i < dims4Index.size(); i++) {
                        Integer memIndex = floatDimIndex.get(i);
                        memList.add(mems[memIndex]);
                    }
                    Expression expression = replaceFloatParam(dims4Index, param2BcmDim, formulaParamMap, memList, datafrom, memberMappings);
                    datafrom = expression.toString();
                }
            }
            // Leftover '@' gets the last member unless the xkEpm flag is set or several dimensions
            // float.
            if (!xkEPM && !isDoubleFloat && datafrom.contains("@")) {
                datafrom = datafrom.replace("@", notAcctFloatMem);
            }
            String memberkey = String.join("|", mems);
            if (kd.bos.util.StringUtils.isNotEmpty(memberkey)) {
                memberkey = memberkey + "|";
            }
            dy.set("datafrom", datafrom);
            dy.set("membkey", memberkey);
            acctFloatList.add(dy);
        }
        return acctFloatList;
    }

    private static Expression replaceFloatParam(List<String> dims4Index,
                                                Table<String, String, String> param2BcmDim, Map<String, List<String>> formulaParamMap, List<String> mems, String datafrom, Map<String, Map<String, String>> memberMappings) {
        // Parses datafrom and rewrites the returned expression in place. Each '@' parameter of a
        // batchable function with a known parameter list is replaced. The parameter's name, found
        // by position, gives its dimension, whose index in dims4Index picks the member from mems.
        // A dimension that does not float stops processing of the rest of that function.
        // memberMappings may swap the member for its mapped value, keyed by getIctMemberCacheId.
        Expression expression = AnalysisFormulaUtil.parseExpression(datafrom);
        AnalysisFormulaUtil.handleExpression(expression, e -> {
            FunctionExpr functionExpr = (FunctionExpr) e;
            String funcionName = functionExpr.getFuncionName().toLowerCase();
            List<String> paramLists = formulaParamMap.get(funcionName);
            if (!DataCollectUtil.getCanBatchFormulaNums().contains(funcionName) ||
                    !functionExpr.toString().contains("@") || paramLists == null) {
                return;
            }
            for (int i = 0; i < functionExpr.getParameters().size(); i++) {
                Object param = functionExpr.getParameters().get(i);
                if (!param.toString().contains("@")) {
                    continue;
                }
                String paramNum = paramLists.get(i);
                String bcmDim = param2BcmDim.get(funcionName, paramNum);
                int index = dims4Index.indexOf(bcmDim);
                if (index == -1) {
                    return;
                }
                String mem = mems.get(index);
                if (memberMappings != null) {
                    Map<String, String> memberMaps = memberMappings.get(AnalysisFormulaUtil.getIctMemberCacheId(bcmDim, funcionName, paramNum));
                    if (memberMaps != null && memberMaps.get(mem) != null) {
                        mem = memberMaps.get(mem);
                    }
                }
                StringExpr stringExpr = new StringExpr(mem);
                functionExpr.getParameters().set(i, stringExpr);
            }

        });
        return expression;
    }

    private static boolean analyNotAcctFormula(List<DynamicObject> acctFloatList, DynamicObject dynamicObject,
                                               Map<String, Set<String>> dimToMembs, String acct, List<String> p2) {
        // Applies when the formula is not acct(, has no dimension tokens and has exactly one float
        // dimension. It makes one clone per member, with every '@' in datafrom and membkey
        // replaced, and returns true to tell the caller the formula is handled.
        if (!acct.toLowerCase(Locale.ENGLISH).startsWith("acct(")
                && p2.size() == 0 && dimToMembs.size() == 1) {
            for (Map.Entry<String, Set<String>> entry : dimToMembs.entrySet()) {
                for (String floatMember : entry.getValue()) {
                    DynamicObject dy = (DynamicObject) OrmUtils.clone(dynamicObject,
                            dynamicObject.getDynamicObjectType(), false, true);
                    String datafrom = dy.getString("datafrom");
                    datafrom = datafrom.replaceAll("@", floatMember);
                    String membkey = dynamicObject.getString("membkey");
                    membkey = membkey.replaceAll("@", floatMember);
                    dy.set("datafrom", datafrom);
                    dy.set("membkey", membkey);
                    acctFloatList.add(dy);
                }
            }
            return true;
        }
        return false;
    }

    private static List<DynamicObject> analyNotAcctFormula4report(DynamicObject dynamicObject,
                                                                  List<List<String>> dimMems4Float) {
        // Makes one clone per member of every combination list, each with every '@' replaced by
        // that member.
        List<DynamicObject> acctFloatList = new ArrayList<>(16);
        for (List<String> mems : dimMems4Float) {
            for (String floatMember : mems) {
                DynamicObject dy = (DynamicObject) OrmUtils.clone(dynamicObject,
                        dynamicObject.getDynamicObjectType(), false, true);
                String datafrom = dy.getString("datafrom");
                datafrom = datafrom.replaceAll("@", floatMember);
                String membkey = dynamicObject.getString("membkey");
                membkey = membkey.replaceAll("@", floatMember);
                dy.set("datafrom", datafrom);
                dy.set("membkey", membkey);
                acctFloatList.add(dy);
            }
        }
        return acctFloatList;
    }

    /**
     * 寻找acct函数中的浮动维度，对二元运算递归拆分
     */
    private static void generateFloatAcctDy(String acct, Pair<List<String>, List<String>> pair) {
        // A binary operation is split and both sides are parsed again. For a function, each ACCT
        // call found starts a scan of the whole input string: quotes and brackets are removed and
        // the string is split on commas. In each part holding '@', every piece after a | that
        // contains '@' adds previous|piece to p1 and the previous piece to p2, once per dimension.
        // Parse errors are logged, and pair keeps what was filled so far.
        try {
            Expression exp = ExcelFormulaPaserHelper.parse(acct);
            if (exp instanceof BinaryOperationExpr) {
                Expression leftExp = ((BinaryOperationExpr) exp).getLeft();
                Expression rightExp = ((BinaryOperationExpr) exp).getRight();
                String left = leftExp.toString();
                String right = rightExp.toString();
                generateFloatAcctDy(left, pair);
                generateFloatAcctDy(right, pair);
            } else if (exp instanceof FunctionExpr) {
                ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e -> {
                    if (e instanceof BinaryOperationExpr) {
                        generateFloatAcctDy(e.toString(), pair);
                    } else if (e instanceof FunctionExpr) {
                        if (!((FunctionExpr) e).getFuncionName().startsWith("ACCT")) {
                            return;
                        }
                        String acctStr = acct.replace("\"", "");
                        acctStr = acctStr.replace("[", "");
                        acctStr = acctStr.replace("]", "");
                        String[] strs = acctStr.split(",");
                        for (String str : strs) {
                            if (str.contains("@")) {
                                String[] params = str.split("\\|");
                                for (int i = 0; i < params.length; i++) {
                                    if (params[i].contains("@") && i > 0 && !pair.p2.contains(params[i - 1])) {
                                        pair.p1.add(params[i - 1] + "|" + params[i]);
                                        pair.p2.add(params[i - 1]);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }


    /**
     * 笛卡尔积：通过递归的方式获得各维度成员所有可能的组合
     */
    private static void descartes(List<List<String>> dimvalue, List<List<String>> result, int layer, List<String> curList) {
        // layer walks the dimension lists; an empty list adds nothing at its layer, and the last
        // layer adds finished lists to result. An empty dimvalue adds nothing.
        if (layer < dimvalue.size() - 1) {
            if (dimvalue.get(layer).isEmpty()) {
                descartes(dimvalue, result, layer + 1, curList);
            } else {
                for (int i = 0; i < dimvalue.get(layer).size(); i++) {
                    List<String> list = new ArrayList<>(curList);
                    list.add(dimvalue.get(layer).get(i));
                    descartes(dimvalue, result, layer + 1, list);
                }
            }
        } else if (layer == dimvalue.size() - 1) {
            if (dimvalue.get(layer).isEmpty()) {
                result.add(curList);
            } else {
                for (int i = 0; i < dimvalue.get(layer).size(); i++) {
                    List<String> list = new ArrayList<>(curList);
                    list.add(dimvalue.get(layer).get(i));
                    result.add(list);
                }
            }
        }
    }

    public static void setFloatAreaCellLock(IFormView view, String key, PositionInfo currentPositioninfo, PositionInfo lastPositioninfo) {

        // Unlocks the previous position's line cells, then locks the current position's. Locked
        // cells other than the start position and the analysis float start cells are also cleared
        // by an update with null values. The start cells are neither locked nor cleared here.
        List<Map<String, Object>> unLockCells = getAbountCells(lastPositioninfo);
        List<Map<String, Object>> lockCells = getAbountCells(currentPositioninfo);

        List<Map<String, Object>> startpointCells = new ArrayList<>();

        if (!unLockCells.isEmpty()) {
            SpreadClientInvoker.invokeUnLockCellMethod(view.getService(IClientViewProxy.class), key, unLockCells);
        }

        if (!lockCells.isEmpty()) {
            String startpoint = currentPositioninfo.getStartPosition();
            List<Map<String, Object>> values = new ArrayList<>(lockCells.size());

            List<String> startpoints = new ArrayList<String>(16);
            // 收集分析浮动区域的起始单元格
            if (currentPositioninfo.getAnalyPosInfo() != null && !currentPositioninfo.getAnalyPosInfo()
                    .getaFloatAreas().isEmpty()) {
                // For each analysis float area, the start cell sits in the area's first column on
                // the position's first row when horizontal, or in the area's first row in the
                // position's first column otherwise.
                RangeModel posRangeModel = new RangeModel(currentPositioninfo.getAreaRange());
                for (AnalyFloatAreaInfo floatArea : currentPositioninfo.getAnalyPosInfo().getaFloatAreas()) {

                    RangeModel floatRangeModel = new RangeModel(floatArea.getAreaRange());
                    int firstY_start = currentPositioninfo.getAnalyPosInfo().isDirectHoriz() ? posRangeModel
                            .getY_start() : floatRangeModel.getY_start();
                    int firstX_start = currentPositioninfo.getAnalyPosInfo().isDirectHoriz() ? floatRangeModel
                            .getX_start() : posRangeModel.getX_start();
                    String point = ExcelUtils.xy2Pos(firstX_start, firstY_start);
                    startpoints.add(point);
                }
            }

            for (Map<String, Object> m : lockCells) {
                // Lock items carry the row under r and the column under c.
                int r = (int) m.get("r");
                int c = (int) m.get("c");
                String point = ExcelUtils.xy2Pos(c, r);
                if (!startpoint.equals(point) && !startpoints.contains(point)) {
                    values.add(SpreadEasyInvoker.packedUpdateCellMap(r, c, null));
                } else {
                    startpointCells.add(m);
                }
            }
            // Start cells are removed from the lock list before locking.
            lockCells.removeAll(startpointCells);
            SpreadClientInvoker.invokeLockCellMethod(view.getService(IClientViewProxy.class), key, lockCells);
            SpreadClientInvoker.invokeUpdataValueMethod(view.getService(IClientViewProxy.class), key, values);
        }
    }

    public static List<Map<String, Object>> getAbountCells(PositionInfo lastPositioninfo) {
        // A null position gives an empty list. For each inner line with an offset other than -1,
        // the start cell's line across the base point is added, so that line is added once per
        // such inner line and cells can repeat. Analysis float areas add their lines too.
        List<Map<String, Object>> cells = new ArrayList<>();
        if (lastPositioninfo == null) {
            return cells;
        }
        String originalRange = lastPositioninfo.getStartPosition();
        if (lastPositioninfo.getBasePoints() != null && lastPositioninfo.getBasePoints().size() > 0) {
            for (BasePointInfo basePointInfo : lastPositioninfo.getBasePoints()) {
                for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                    if (basePointInnerLineInfo.getOffset() != -1) {
                        String greenLineRange = appendGreenLineArea(originalRange, basePointInfo);
                        int[] indexs = SpreadAreaUtil.getGreenIndex(greenLineRange);
                        cells.addAll(getLockCellList(indexs));

                        String innerLineRange = appendLineArea(basePointInnerLineInfo, basePointInfo);
                        indexs = SpreadAreaUtil.getGreenIndex(innerLineRange);
                    }
                }
            }
        }
        if (lastPositioninfo.getAnalyPosInfo() != null && lastPositioninfo.getAnalyPosInfo()
                .getaFloatAreas().size() > 0) {
            for (AnalyFloatAreaInfo floatAreaInfo : lastPositioninfo.getAnalyPosInfo()
                    .getaFloatAreas()) {
                String greenLineRange = appendGreenLineArea(originalRange, floatAreaInfo);
                int[] indexs = SpreadAreaUtil.getGreenIndex(greenLineRange);
                cells.addAll(getLockCellList(indexs));
            }
        }
        return cells;
    }

    public static void removeStartPointMem(Cell cell, AreaRangeEntry area, boolean isDirectHoriz) {
        // Removes from the cell's member list every member whose dimension appears among the
        // area's column entries (horizontal) or row entries. j-- keeps the index on the element
        // that shifted into the removed slot.
        List<IDimMember> memlist = cell.getMemberFromUserObject();
        if (memlist == null || memlist.size() == 0) {
            return;
        }
        List<?> aa = isDirectHoriz ? area.getColDimEntries() : area.getRowDimEntries();
        for (int i = 0; i < aa.size(); i++) {
            MembSettingBaseDetail mb = (MembSettingBaseDetail) aa.get(i);
            for (int j = 0; j < memlist.size(); j++) {
                IDimMember mem = memlist.get(j);
                if (mem.getDimension().getNumber().equals(mb.getDimension().getNumber())) {
                    memlist.remove(mem);
                    j--;
                }
            }
        }
    }

    public static List<Map<String, Object>> getLockCellList(int[] indexs) {
        // indexs holds start column, start row, end column and end row, and each cell becomes a 1
        // by 1 lock item. Example: [1, 2, 2, 2] yields (row 2, column 1) and (row 2, column 2).
        List<Map<String, Object>> cells = new ArrayList<>();
        for (int i = indexs[0]; i <= indexs[2]; i++) {
            for (int j = indexs[1]; j <= indexs[3]; j++) {
                Map<String, Object> cell = new HashMap<>();
                cell.put(SpreadProperties.LockCellMethod.R.k(), j);
                cell.put(SpreadProperties.LockCellMethod.C.k(), i);
                cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * 当行列浮动的单元格中有浮动成员的话不允许修改对应成员
     */
    public static boolean checkIfCanChangeMember(PositionInfo ps, String cell) {
        // A null position allows the change. The first base point sets the axis, columns for
        // horizontal floats and rows otherwise. The change is refused when the cell's index on
        // that axis falls inside any base point's dynamic range.
        if (ps == null) {
            return true;
        }
        if (ps.getBasePoints().size() > 0) {
            boolean isColFloat = ps.getBasePoints().get(0).isDirectHoriz();
            for (BasePointInfo bs : ps.getBasePoints()) {
                String area = bs.getDynaRange();
                int selectindex = isColFloat ? ExcelUtils.pos2X(cell) : ExcelUtils.pos2Y(cell);
                int minindex = isColFloat ? ExcelUtils.pos2X(area.split(":")[0]) : ExcelUtils.pos2Y(area.split(":")[0]);
                int maxindex = isColFloat ? ExcelUtils.pos2X(area.split(":")[1]) : ExcelUtils.pos2Y(area.split(":")[1]);
                if (selectindex >= minindex && selectindex <= maxindex) {
                    return false;
                }
            }
        }
        return true;
    }

    public static PositionInfo getPositionInfobyCell(SpreadManager spread, String cell) {
        // Returns the first position whose whole area holds the cell address, or null.
        PositionInfo ps = null;
        for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            if (SpreadAreaUtil.isInArea(cell + ":" + cell, spreadArea)) {
                ps = positionInfo;
                break;
            }
        }
        return ps;
    }

    public static PositionInfo getPositionInfobyMemberCell(SpreadManager spread, int r, int c) {
        // Like getPositionInfobyCell, but matches against base point dynamic ranges instead of
        // whole areas.
        PositionInfo ps = null;
        String position = ExcelUtils.xy2Pos(c, r);
        for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                spreadArea = basePointInfo.getDynaRange();
                if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                    ps = positionInfo;
                    break;
                }
            }
            if (ps != null) {
                break;
            }
        }
        return ps;
    }

    public static Map<String, Long> getMemIdsByCell(Cell cell, long modelid) {
        // Runs one query per member, by number, dimension and model. The result maps dimension
        // number to id, so a later member of the same dimension replaces an earlier one.
        List<IDimMember> mems = cell.getMemberFromUserObject();
        Map<String, Long> dimMemberMap = new HashMap<>(16);
        if (mems != null && mems.size() > 0) {
            int i = 0;
            for (IDimMember mem : mems) {
                QFilter filter = new QFilter("number", "=", mem.getNumber());
                filter.and(new QFilter("dimension.number", "=", mem.getDimension().getNumber()));
                filter.and(new QFilter("model", "=", modelid));
                String entity = DimEntityNumEnum.getEntieyNumByNumber(mem.getDimension().getNumber());
                DynamicObject dynaObj = QueryServiceHelper.queryOne(entity, "id,dimension.number", new QFilter[] { filter });
                dimMemberMap.put(dynaObj.getString("dimension.number"), dynaObj.getLong("id"));
            }
        }
        return dimMemberMap;
    }

    public static void setRightFloatModel(SpreadManager spread, TemplateModel template) {
        // Drops positions whose range has a negative row, is reversed on either axis, or does not
        // start at the start position. It also drops base points with a negative or reversed
        // dynamic range. The same range checks then drop template area entries.
        Set<PositionInfo> removelist = new HashSet<PositionInfo>();
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            String[] area = ps.getAreaRange().split(":");
            int startcol = ExcelUtils.pos2X(area[0]);
            int startrow = ExcelUtils.pos2Y(area[0]);
            int endcol = ExcelUtils.pos2X(area[1]);
            int endrow = ExcelUtils.pos2Y(area[1]);
            if (startrow < 0 || endrow < 0 || startrow > endrow || startcol > endcol || !ps.getStartPosition()
                    .equals(area[0])) {
                removelist.add(ps);
                continue;
            }
            List<BasePointInfo> blist = ps.getBasePoints();
            for (int i = 0; i < blist.size(); i++) {
                BasePointInfo bs = blist.get(i);
                area = bs.getDynaRange().split(":");
                startcol = ExcelUtils.pos2X(area[0]);
                startrow = ExcelUtils.pos2Y(area[0]);
                endcol = ExcelUtils.pos2X(area[1]);
                endrow = ExcelUtils.pos2Y(area[1]);
                if (startrow < 0 || endrow < 0 || startrow > endrow || startcol > endcol) {
                    blist.remove(bs);
                    // 移除后，需将指针返回
                    i--;
                }
            }

        }
        spread.getAreaManager().getPostionInfoSet().removeAll(removelist);

        List<AreaRangeEntry> removetmplist = new ArrayList<AreaRangeEntry>();

        for (AreaRangeEntry a : template.getAreaRangeEntries()) {
            String[] area = a.getAreaRange().split(":");
            int startcol = ExcelUtils.pos2X(area[0]);
            int startrow = ExcelUtils.pos2Y(area[0]);
            int endcol = ExcelUtils.pos2X(area[1]);
            int endrow = ExcelUtils.pos2Y(area[1]);
            if (startrow < 0 || endrow < 0 || startrow > endrow || startcol > endcol || !a.getStartPosition()
                    .equals(area[0])) {
                removetmplist.add(a);
            }

        }
        template.getAreaRangeEntries().removeAll(removetmplist);
    }

    public static BasePointInfo getBasePointInfoByMdCell(SpreadManager spmodel, int r, int c) {

        Boolean isH = null;

        // The direction comes from the first base point of the first position, in set iteration
        // order, that has base points; null when no position floats.
        if (spmodel.getAreaManager().getPostionInfoSet().size() > 0) {

            Optional<PositionInfo> firstPos = spmodel.getAreaManager().getPostionInfoSet().stream()
                    .filter(p -> !p.getBasePoints().isEmpty())
                    .findFirst();

            if (!firstPos.isPresent()) {
                return null;
            }

            List<BasePointInfo> basePointInfos = firstPos.get().getBasePoints();

            if (basePointInfos != null && basePointInfos.size() > 0) {
                isH = basePointInfos.get(0).isDirectHoriz();
            }
        }

        if (isH == null) {
            return null;
        }
        return getBasePointInfoByMdCell(spmodel, r, c, isH);
    }

    /**
     * 根据单元格位置查找其所在的浮动基点
     */
    public static BasePointInfo getBasePointInfoByMdCell(SpreadManager spmodel, int r, int c, boolean isH) {
        BasePointInfo base = null;
        // Each dynamic range is stretched to the data area's last row (horizontal) or last column
        // (other directions), so data cells past the member lines also match. Example: horizontal
        // dynaRange C2:E3 in area A1:F10 becomes C2:E10, which holds D7.
        RangeModel position = new RangeModel(c, c, r, r);
        for (PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()) {
            RangeModel dataarea = new RangeModel(positionInfo.getAreaRange());
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                RangeModel spreadArea = new RangeModel(basePointInfo.getDynaRange());
                if (isH) {
                    spreadArea = new RangeModel(spreadArea.getX_start(), spreadArea.getX_end(), spreadArea
                            .getY_start(), dataarea.getY_end());
                } else {
                    spreadArea = new RangeModel(spreadArea.getX_start(), dataarea.getX_end(), spreadArea.getY_start(),
                            spreadArea.getY_end());
                }
                if (position.checkIsInArea(spreadArea)) {
                    base = basePointInfo;
                    break;
                }
            }
            if (base != null) {
                break;
            }
        }
        return base;
    }

    // 填充单元格公式，由于非首个浮动成员单元格公式为空 填充原数据 然后添加的该公式的成员
    public static String fillMemberToFloatFormula(SpreadManager sm, int r, int c, long modelId, long templateId) {
        // The direction comes from the last base point seen across all positions. Cells outside
        // every stretched base point return their own formula; other cells read the formula at the
        // first column (horizontal) or first row of the dynamic range.
        Boolean isH = null;
        String tempFormula = sm.getBook().getSheet(0).getCell(r, c).getFormula();
        for (PositionInfo position : sm.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basepoint : position.getBasePoints()) {
                isH = basepoint.isDirectHoriz();
            }
        }

        // With no base point anywhere, the cell's own formula is returned.
        if (isH == null) {
            return tempFormula;
        }
        BasePointInfo bs = TemplateFloatUtil.getBasePointInfoByMdCell(sm, r, c, isH);
        if (bs != null) {
            RangeModel rangeModel = new RangeModel(bs.getDynaRange());
            Cell cell = sm.getBook().getSheet(0).getCell(r, c);
            if (isH) {
                tempFormula = sm.getBook().getSheet(0).getCell(r, rangeModel.getX_start()).getFormula();
            } else {
                tempFormula = sm.getBook().getSheet(0).getCell(rangeModel.getY_start(), c).getFormula();
            }
            StringBuilder dimKey = new StringBuilder();
            StringBuilder membKey = new StringBuilder();

            // A formula holding '@' is filled for this cell: each member, using its original
            // number when set, adds a dimension and a member entry. Null is returned when the cell
            // has no members.
            if (tempFormula != null && tempFormula.contains("@")) {
                if (cell.getMemberFromUserObject() != null) {
                    cell.getMemberFromUserObject().forEach(m -> {
                        if (kd.bos.util.StringUtils.isNotEmpty(((DimMember) m).getOriNumber())) {
                            membKey.append(((DimMember) m).getOriNumber()).append('|');
                        } else {
                            membKey.append(m.getNumber()).append('|');
                        }
                        dimKey.append(m.getDimension().getNumber()).append('|');
                    });
                }
                if (kd.fi.bcm.fel.common.StringUtils.isEmpty(dimKey)) {
                    return null;
                }
                List<String> dimList = Arrays
                        .asList(dimKey.deleteCharAt(dimKey.toString().length() - 1).toString().split("\\|"));
                List<String> memberList = Arrays
                        .asList(membKey.deleteCharAt(membKey.toString().length() - 1).toString().split("\\|"));

                Map<String, Set<String>> floatMap = new HashMap<>(10);
                List<String> floatNumber = new ArrayList<>();
                bs.getBasePointInnerLineInfo().forEach(
                        basePointInnerLineInfo -> floatNumber.add(basePointInnerLineInfo.getDimension().getNumber()));
                // Only the base point's inner-line dimensions go into floatMap, each with this
                // cell's single member, so the expansion below yields one formula.
                for (int i = 0; i < dimList.size(); i++) {
                    if (floatNumber.contains(dimList.get(i))) {
                        Set<String> set = new HashSet<>(1);
                        set.add(memberList.get(i));
                        floatMap.put(dimList.get(i), set);
                    }
                }

                DynamicObject formulaDyo = AnalysisFormulaUtil.getCellFormulaDyo(sm, tempFormula, templateId, "", false);
                DynamicObject[] dcs = { formulaDyo };
                // analysisAcct first expands against the template's stored member sets, and its
                // first entry is expanded again with floatMap. No result throws KDBizException.
                dcs = analysisAcct(dcs, modelId);
                if (dcs == null) {
                    return null;
                }
                List<List<String>> dimValue = new ArrayList<>();
                List<DynamicObject> acctFloatList = new ArrayList<>();
                DimensionMapModel dimensionMapModel = new DimensionMapModel(modelId);
                Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
                generateFloatAcctDy(glDimToBcmDim, acctFloatList, dcs[0], floatMap, dimValue);
                if (acctFloatList.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("无效的取数公式。", "AbstractMultiReportPlugin_184", "fi-bcm-formplugin", new Object[0]));
                }
                tempFormula = acctFloatList.get(0).getString("datafrom");
            }
            return tempFormula;
        } else {
            return tempFormula;
        }
    }

    // 根据用户选择配置读取开关值
    public static boolean isTrue(String key, boolean isTrue, ApplicationTypeEnum application, String modelId) {
        // Reads key from the user's saved config JSON for the application and model. A missing
        // record, empty config or missing key returns the default isTrue; a present value is cast
        // to Boolean.
        DynamicObject userSelect = queryUserSelect(application, modelId);
        if (userSelect == null) {
            return isTrue;
        }
        String configJsonStr = userSelect.getString("config");
        if (kd.bos.util.StringUtils.isNotEmpty(configJsonStr)) {
            JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
            Object isShowMore = jsonObject.get(key);
            if (isShowMore != null) {
                return (Boolean) isShowMore;
            }
        }
        return isTrue;
    }

    public static DynamicObject queryUserSelect(ApplicationTypeEnum application, String modelId) {
        String selectFileds = "config";
        return UserSelectUtil.getUserSelectById(String.valueOf(modelId), selectFileds, application);
    }

    public static void collectNotExitMemForFLoat(String floatRange, IDimMember iDimMember, String sign,
                                                 Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember, String number) {
        // A null map makes this a no-op, and system variable members are skipped. Otherwise the
        // member is stored under template number, then float range, then sign.
        if (notExitMember != null) {
            //系统变量成员直接过滤
            if (Arrays.stream(SystemVarsEnum.values()).anyMatch(e -> e.getNumber().equals(iDimMember.getNumber()))) {
                return;
            }
            Map<String, Map<String, List<IDimMember>>> memberAddMap = notExitMember.computeIfAbsent(number,
                    k -> new HashMap<>(16));
            Map<String, List<IDimMember>> map1 = memberAddMap.computeIfAbsent(floatRange, k -> new HashMap<>(16));
            map1.computeIfAbsent(sign, k -> new ArrayList<>(16)).add(iDimMember);
        }
    }

    public static String getTipsForNotExitMember(Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember,
                                                 boolean isImport) {
        StringBuilder message = new StringBuilder();
        // Empty input gives an empty string. For each template (named only on import), float range
        // and sign, a section label and one sentence per member are appended. The last 、 in the
        // text so far is then deleted and ； closes the sign. On import, the last ； of each
        // template becomes 。. A closing sentence asks for the float settings to be set again.
        if (!notExitMember.isEmpty()) {
            notExitMember.forEach((k, v) -> {
                if (isImport) {
                    message.append(String.format(ResManager.loadKDString("编码为【%s】的模板中",
                            "TemplateFloatUtil_0", "fi-bcm-formplugin", new Object[0]), k));
                }
                v.forEach((k1, v1) -> {
                    message.append(
                            String.format(ResManager.loadKDString("浮动区域【%s】：", "TemplateFloatUtil_2", "fi-bcm-formplugin", new Object[0]), k1));
                    v1.forEach((k2, v2) -> {
                        if (k2.equals(FLOATMEMTEXT)) {
                            message.append(String.format(ResManager.loadKDString("浮动成员范围设置中...", "TemplateFloatUtil_3", "fi-bcm-formplugin", new Object[0])));
                        } else if (k2.equals(UNFLOATMEM)) {
                            message.append(String.format(ResManager.loadKDString("非浮动成员设置中...", "TemplateFloatUtil_4", "fi-bcm-formplugin", new Object[0])));
                        } else if (k2.equals(NEWMEMBAS)) {
                            message.append(String.format(ResManager.loadKDString("报表上新增的成员作为设置中", "TemplateFloatUtil_5", "fi-bcm-formplugin", new Object[0])));
                        }
                        v2.forEach(member -> {
                            message.append(String.format(ResManager.loadKDString("维度“%1s”中的编码为“%3s”的成员id不存在，可能已被删除或发生变化。",
                                    "TemplateFloatUtil_6", "fi-bcm-formplugin", new Object[0]), member.getDimension().getName(),
                                    member.getNumber()));
                        });
                        int index1 = message.lastIndexOf("、");
                        if (index1 != -1) {
                            message.deleteCharAt(index1);
                        }
                        message.append("；");
                    });
                });
                if (isImport) {
                    int index = message.lastIndexOf("；");
                    if (index != -1) {
                        message.deleteCharAt(index);
                    }
                    message.append("。");
                }
            });
            message.append(ResManager.loadKDString("请重新设置模板中的浮动设置。", "TemplateFloatUtil_1", "fi-bcm-formplugin", new Object[0]));
        }
        return message.toString();
    }

    public static boolean checkCell(String area) {
        try {
            // cc and rc are the column and row counts; exactly 0 in either, or any parse error,
            // becomes the same KDBizException. Example: B2:A2 gives cc = A - B + 1 = 0 and fails.
            int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);
            int cc = rangeExy[0] - rangeSxy[0] + 1;
            int rc = rangeExy[1] - rangeSxy[1] + 1;
            if (cc == 0 || rc == 0) {
                throw new NumberFormatException();
            }
            return true;
        } catch (Exception e3) {
            throw new KDBizException(
                    ResManager.loadKDString("请输入正确的单元格范围。",
                            "TemplateFloatUtil_7", "fi-bcm-formplugin", new Object[0]));
        }
    }

    public static boolean checkAreaForExt(PositionInfo ps, String startPosition, Set<PositionInfo> postionInfoSet) {
        // Returns true at once when there are no positions, or when ps has the same range as an
        // existing position, which is treated as an update. Otherwise it throws on the first rule
        // that fails and returns true if none fails.
        if (postionInfoSet.isEmpty()) {
            return true;
        }
        int minRow;
        int maxRow;
        String areRange;
        // Without ps, the candidate is one column wide, running from startPosition down 10 rows.
        if (ps == null) {
            Point point = ExcelUtils.pos2Point(startPosition);
            minRow = point.y;
            maxRow = point.y + 10;
            int maxCol = point.x;
            areRange = startPosition + ":" + ExcelUtils.xy2Pos(maxCol, maxRow);
        } else {
            areRange = ps.getAreaRange();
            String[] split = areRange.split(":");
            minRow = ExcelUtils.pos2Y(split[0]);
            maxRow = ExcelUtils.pos2Y(split[1]);
        }
        // 原区域更新时跳过校验
        if (ps != null && postionInfoSet.stream().anyMatch(pos -> ps.getAreaRange().equals(pos.getAreaRange()))) {
            return true;
        }
        // Any position with a horizontal base point forbids extension areas entirely.
        if (postionInfoSet.stream().anyMatch(e -> !e.getBasePoints().isEmpty() && e.getBasePoints().stream()
                .anyMatch(b -> b.isDirectHoriz()))) {
            throw new KDBizException(ResManager
                    .loadKDString("当前模板存在列浮动，不允许设置拓展数据区域。",
                            "MultiViewTemplateProcess_84", "fi-bcm-formplugin", new Object[0]));
        }
        RangeModel seqRangeModel = new RangeModel(areRange);
        // 拓展区域的列头行不允许与其他数据区域重叠
        if (ps != null && ps.getExtendInfo() != null) {
            // The header row is the row above minRow and must not overlap any area; seqRangeModel
            // grows by that row for the sequence check.
            RangeModel rangeModel = new RangeModel(areRange);
            // 拓展列头只在行方向，这边直接取y
            rangeModel.setY_start(minRow - 1);
            rangeModel.setY_end(minRow - 1);
            seqRangeModel.setY_start(minRow - 1);
            showMesage(postionInfoSet, new Predicate<PositionInfo>() {
                @Override
                public boolean test(PositionInfo e) {
                    return ExcelUtils.isOverlap(e.getAreaRange(), rangeModel.getAreaRangeStr());
                }
            }, 0);
        }
        // 拓展数据区域或其列头行与行次区域重合,排除当前区域
        showMesage(postionInfoSet, new Predicate<PositionInfo>() {
            @Override
            public boolean test(PositionInfo pos) {
                // Rules 1 to 3 ignore the position whose range equals ps's original range. Rule 1
                // tests sequence areas, rule 2 plain overlap, and rule 3 any shared row, which
                // rejects areas to the left or right of the candidate.
                return (ps == null || !pos.getAreaRange().equals(ps.getOriginalAreaRange()) || ps == null)
                        && pos.getSequenceInfo() != null && ExcelUtils.isOverlap(pos.getSequenceInfo().getSeqArea(),
                        seqRangeModel.getAreaRangeStr());
            }
        }, 1);
        showMesage(postionInfoSet, new Predicate<PositionInfo>() {
            @Override
            public boolean test(PositionInfo pos) {
                return (ps == null || !pos.getAreaRange().equals(ps.getOriginalAreaRange()) || ps == null) &&
                        ExcelUtils.isOverlap(pos.getAreaRange(), areRange);
            }
        }, 2);
        showMesage(postionInfoSet, new Predicate<PositionInfo>() {
            @Override
            public boolean test(PositionInfo positionInfo) {
                // 如果拓展区域位于任何一个区域的左右侧,排除当前区域
                String[] arr = positionInfo.getAreaRange().split(":");
                Point psstartPoint = ExcelUtils.pos2Point(arr[0]);
                Point psendPoint = ExcelUtils.pos2Point(arr[1]);
                return (ps == null || !positionInfo.getAreaRange().equals(ps.getOriginalAreaRange()) || ps == null)
                        && minRow <= psendPoint.y && maxRow >= psstartPoint.y;
            }
        }, 3);
        return true;
    }

    private static void showMesage(Set<PositionInfo> postionInfoSet, Predicate<PositionInfo> predicate, int i) {
        // Collects the positions matching the rule and lets showMessage throw if there are any.
        List<PositionInfo> infoList = postionInfoSet.stream().filter(predicate).collect(Collectors.toList());
        showMessage(infoList, i);
    }

    public static void showMessage(List<PositionInfo> infoList, int i) {
        // i picks the message: 0 for header row overlap, 1 for sequence area overlap, 2 for data
        // area overlap, 3 for an area beside the candidate. The offending ranges are listed in the
        // message. An empty list or an unknown i returns normally.
        String message = "";
        if (!infoList.isEmpty()) {
            switch (i) {
                case 0:
                    message = String.format(
                            ResManager.loadKDString(
                                    "拓展数据区域列头行已存在数据区域%s，不允许设置拓展数据区域。",
                                    "MultiViewTemplateProcess_103", "fi-bcm-formplugin",
                                    new Object[0]),
                            infoList.stream().map(e -> e.getAreaRange()).collect(Collectors.toList()));
                    break;
                case 1:
                    message = String.format(
                            ResManager.loadKDString(
                                    "拓展数据区域或拓展数据区域列头行与行次区域%s重合，不允许设置拓展数据区域。",
                                    "TemplateFloatUtil_11", "fi-bcm-formplugin",
                                    new Object[0]),
                            infoList.stream().map(e -> e.getSequenceInfo().getSeqArea())
                                    .collect(Collectors.toList()));
                    break;
                case 2:
                    message = String.format(
                            ResManager.loadKDString(
                                    "拓展数据区域与数据区域%s存在重叠，不允许设置拓展数据区域。",
                                    "MultiViewTemplateProcess_83", "fi-bcm-formplugin",
                                    new Object[0]),
                            infoList.stream().map(e -> e.getAreaRange()).collect(Collectors.toList()));
                    break;
                case 3:
                    message = String.format(
                            ResManager.loadKDString(
                                    "拓展区域的左边或者右边已经存在数据区域%s，不允许设置拓展数据区域。",
                                    "MultiViewTemplateProcess_93", "fi-bcm-formplugin",
                                    new Object[0]),
                            infoList.stream().map(e -> e.getAreaRange()).collect(Collectors.toList()));
                    break;
                default:
                    break;
            }
        }
        if (kd.bos.util.StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }

    // 区域合法性校验
    public static void setDataAreaBeforeCheck(String selectArea, Set<PositionInfo> positionInfos, boolean ischeckAnaly) {
        String msg = "";
        // An empty or malformed selection throws; a null or empty set of positions then returns
        // with nothing to check.
        if (kd.bos.util.StringUtils.isEmpty(selectArea)) {
            msg = ResManager.loadKDString("区域不能为空。",
                    "TemplateDataAreaSettingPlugin_2", "fi-bcm-formplugin", new Object[0]);
        } else if (selectArea.indexOf(58) == -1) {
            msg = ResManager.loadKDString("请输入正确的单元格范围。",
                    "TemplateDataAreaSettingPlugin_3", "fi-bcm-formplugin", new Object[0]);
        }
        if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
            throw new KDBizException(msg);
        }
        if (positionInfos == null || positionInfos.isEmpty()) {
            return;
        }
        // 所选区域已存在其他数据区域时， 不允许新增区域
        String[] arr = selectArea.split(":");
        Point startPoint = ExcelUtils.pos2Point(arr[0]);
        Point endPoint = ExcelUtils.pos2Point(arr[1]);
        // For each position, an overlap throws. After that, only one of three rules applies. An
        // extension area forbids any shared row, and a floating area forbids shared columns
        // (horizontal) or shared rows (otherwise). With ischeckAnaly, an analysis float area does
        // the same. A sequence area overlapping the selection throws in every case.
        positionInfos.forEach(ps -> {
            String areaRange = ps.getAreaRange();
            if (ExcelUtils.isOverlap(areaRange, selectArea)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString(
                                "所选区域已存在数据区域(%s)，请先删除后再新增，或选择其他区域新增。",
                                "MultiViewTemplateProcess_15", "fi-bcm-formplugin",
                                new Object[0]),
                        areaRange));
            }
            if (ps.getExtendInfo() != null) {
                String[] split = areaRange.split(":");
                Point extStartPoint = ExcelUtils.pos2Point(split[0]);
                Point extEndPoint = ExcelUtils.pos2Point(split[1]);
                if (startPoint.y <= extEndPoint.y && endPoint.y >= extStartPoint.y) {
                    // 选中行与拓展区域所在行重叠
                    throw new KDBizException(ResManager
                            .loadKDString("选中行存在拓展区域或拓展区域列头行，不支持设置数据区域。",
                                    "MultiViewTemplateProcess_85", "fi-bcm-formplugin",
                                    new Object[0]));
                }
            } else if (!ps.getBasePoints().isEmpty()) {
                // direct is true when any base point of the position is horizontal.
                boolean direct = ps.getBasePoints().stream()
                        .anyMatch(basePointInfo -> basePointInfo.isDirectHoriz());
                // 不允许添加到动态数据区域
                String[] split = areaRange.split(":");
                Point dynaStartPoint = ExcelUtils.pos2Point(split[0]);
                Point dynaEndPoint = ExcelUtils.pos2Point(split[1]);
                if (direct) {
                    if (startPoint.x <= dynaEndPoint.x && endPoint.x >= dynaStartPoint.x) {
                        throw new KDBizException(ResManager
                                .loadKDString("选中列存在浮动的数据区域，不支持在上下新增数据区域。",
                                        "TemplateFloatUtil_8", "fi-bcm-formplugin",
                                        new Object[0]));
                    }
                } else {
                    if (startPoint.y <= dynaEndPoint.y && endPoint.y >= dynaStartPoint.y) {
                        throw new KDBizException(ResManager
                                .loadKDString("选中行存在浮动的数据区域，不支持在左右新增数据区域。",
                                        "TemplateFloatUtil_9", "fi-bcm-formplugin",
                                        new Object[0]));
                    }
                }
            } else if (ischeckAnaly && ps.getAnalyPosInfo() != null && !ps.getAnalyPosInfo()
                    .getaFloatAreas().isEmpty()) {
                boolean direct = ps.getAnalyPosInfo().isDirectHoriz();
                // 不允许添加到动态数据区域
                String[] split = areaRange.split(":");
                Point dynaStartPoint = ExcelUtils.pos2Point(split[0]);
                Point dynaEndPoint = ExcelUtils.pos2Point(split[1]);
                if (direct) {
                    if (startPoint.x <= dynaEndPoint.x && endPoint.x >= dynaStartPoint.x) {
                        throw new KDBizException(ResManager
                                .loadKDString("选中列存在浮动的数据区域，不支持在上下新增数据区域。",
                                        "TemplateFloatUtil_8", "fi-bcm-formplugin",
                                        new Object[0]));
                    }
                } else {
                    if (startPoint.y <= dynaEndPoint.y && endPoint.y >= dynaStartPoint.y) {
                        throw new KDBizException(ResManager
                                .loadKDString("选中行存在浮动的数据区域，不支持在左右新增数据区域。",
                                        "TemplateFloatUtil_9", "fi-bcm-formplugin",
                                        new Object[0]));
                    }
                }
            }
            if (ps.getSequenceInfo() != null && ExcelUtils.isOverlap(selectArea,
                    ps.getSequenceInfo().getSeqArea())) {
                throw new KDBizException(ResManager
                        .loadKDString("选中区域与行次区域重合，无法设置数据区域。",
                                "TemplateFloatUtil_10", "fi-bcm-formplugin", new Object[0]));
            }
        });

    }

    // 区域合法性校验
    public static void setDataAreaBeforeCheck(String selectArea, Set<PositionInfo> positionInfos) {
        // Analysis float areas are not checked.
        setDataAreaBeforeCheck(selectArea, positionInfos, false);
    }

    // 删除浮动区域中有成员无数据的行（列）
    public static void clearNoDataRC(SpreadManager sm) {
        // Runs only for dynamic reports that have ECP in a row or column or a last-period
        // variable.
        if (!DynamicUtils.isDynamicReport(sm)) {
            return;
        }
        if (!DCQueryHelper.isECPInRC(sm) && !ReportSpecialVariableUtil.hasLastPeriodVar(sm)) {
            return;
        }
        // Horizon 1 deletes columns; otherwise rows are deleted.
        boolean isDir = sm.isHorizon() == 1;
        // Positions and base points are taken in FloatLogicImpl's sorted order. Each deletion
        // shifts the ranges of all positions before the next base point is measured, so later
        // ranges are current.
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), isDir)) {
            for (BasePointInfo basePointInfo : FloatLogicImpl.sortBasePoint(ps.getBasePoints())) {
                // Indexes that have members but no values outside the original range; when there
                // are none, nothing is deleted.
                List<Integer> deledata = FloatLogicImpl.getHasMemNotValueRC_OutOriRange(sm, ps, basePointInfo);
                if (deledata.isEmpty()) {
                    continue;
                }
                String range = basePointInfo.getDynaRange();
                AskExcuteInfo excuteinfo = isDir ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                        : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
                adjustSheetModel(excuteinfo, sm);
                // 记录删除的浮动区域信息
                List<AutoFloatLogicImpl.FloatArea> cache;
                if (ThreadCache.get("floatarea") != null) {
                    cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get("floatarea");
                } else {
                    cache = new ArrayList<>(16);
                }
                // Each deletion is appended to the floatarea list in ThreadCache, with the range
                // before and after and the deleted indexes.
                cache.add(new AutoFloatLogicImpl.FloatArea(range, 0, basePointInfo.isDirectHoriz(),
                        basePointInfo.getOriginalDynaRange(), basePointInfo.getDynaRange(), deledata));
                ThreadCache.put("floatarea", cache);
            }
        }
    }

    private static void adjustSheetModel(AskExcuteInfo excuteinfo, SpreadManager sm) {
        // Changes the sheet first, then shifts every position: each single index by -1 for deletes
        // and +1 otherwise, and each batch by its size with that sign. Example: a batch delete of
        // 3 rows shifts by -3.
        SpreadDataModel.adjustSheet(excuteinfo, sm);
        boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL
                || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;
        // 根据操作结果更新rangemodel信息
        excuteinfo.getOperationdata().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(),
                    deleteOrAdd ? -1 : 1);
            adjust.setCheck(excuteinfo.isCheck());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
        });

        excuteinfo.getBatchOperationData().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(),
                    dealdata.getSize() * (deleteOrAdd ? -1 : 1));
            adjust.setCheck(excuteinfo.isCheck());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
        });
    }

    // 动态报表中浮动区域存在 top 设置时不允许全部清空
    public static boolean isNoAllowAllClean(SpreadManager sm, boolean isShowAll) {
        // True only for dynamic reports not showing all, when some base point has a top setting
        // whose top value is not 0.
        if (DynamicUtils.isDynamicReport(sm) && !isShowAll) {
            Predicate<PositionInfo> predicate = new Predicate<PositionInfo>() {
                @Override
                public boolean test(PositionInfo positionInfo) {
                    if (!positionInfo.getBasePoints().isEmpty()) {
                        // 存在非0的top设置
                        return positionInfo.getBasePoints().stream()
                                .anyMatch(b -> !b.getTopSettingOrder().isEmpty() && b.getTopSettingOrder().stream()
                                        .anyMatch(k -> k.get("top") != null && !k.get("top").toString().equals("0")));
                    }
                    return false;
                }
            };
            return sm.getAreaManager().getPostionInfoSet().stream().anyMatch(predicate);
        }
        return false;
    }

    //非法数据清洗
    public static void filterIllegalData(Map<Integer, List<IDimMember>> memberposition) {
        // Removes every entry whose members include year LastYear or period LastPeriod, matched by
        // number or original number; entries without year or period members are skipped. Keys are
        // collected first and removed afterwards, so the map is not changed while it is being
        // iterated.
        List<Integer> indexs = new ArrayList<>(16);
        List<String> list = Lists.newArrayList(DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber());
        for (Map.Entry<Integer, List<IDimMember>> entry : memberposition.entrySet()) {
            if (!entry.getValue().stream().anyMatch(e -> list.contains(e.getDimension().getNumber()))) {
                continue;
            }
            // Year and period members are cast to DimMember to read the original number.
            if (entry.getValue().stream().anyMatch(p -> {
                String dimNum = p.getDimension().getNumber();
                if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
                    return "LastYear".equals(p.getNumber()) || "LastYear".equals(((DimMember) p).getOriNumber());
                } else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
                    return "LastPeriod".equals(p.getNumber()) || "LastPeriod".equals(((DimMember) p).getOriNumber());
                } else {
                    return false;
                }
            })) {
                indexs.add(entry.getKey());
            }
        }
        if (CollectionUtils.isNotEmpty(indexs)) {
            indexs.forEach(k -> {
                List<IDimMember> remove = memberposition.remove(k);
            });
        }
    }

    public static boolean extNumWithDim(long modelId, String number) {
        // True when the extension member number resolves to a dimension record.
        MultiF7Results multiF7ValueByExtMem = ExtDataUtil.getMultiF7ValueByExtMem(number, modelId);
        return multiF7ValueByExtMem.getDimDy() != null;
    }

    public static MultiF7Results getExtNumWithDim(long modelId, String number) {
        // Cached per thread under number followed by modelId, so repeated lookups within one
        // thread reuse the result.
        return (MultiF7Results) ThreadCache.get(number + modelId, () -> {
            return ExtDataUtil.getMultiF7ValueByExtMem(number, modelId);
        });
    }
}
