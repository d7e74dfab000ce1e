package kd.fi.bcm.formplugin.report.style.adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.DataPermService;
import kd.fi.bcm.formplugin.report.util.ReportPeriodUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.RCFilterDimDomian;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 动态值查询相关的Provider
 */
public class FloatDataProvider {

    /**
     * Suffix for a second result set that belongs to the same area; the row readers look up both
     * the area key and that key plus this suffix, so "B3:B5" is also read as "B3:B5unleaf".
     */
    public static final String unleafsign = "unleaf";

    /**
     * 按区域 获取所需行
     *
     * @param setmap 所有区域的数据集
     */
    public static List<Row> getResultRowByArea(Map<String, MDResultSet> setmap, String area, boolean isAddEIrpt, boolean isAddERAdj) {
        // The plain set is read before the suffixed one, so its rows come first in the result;
        // either set may be absent.
        MDResultSet set = setmap.get(area);
        List<Row> rows = new ArrayList<>(10);
        if (set != null) {
            while (set.next()) {
                Row row = set.getRow();
                // Rows whose money value is null are skipped here, unlike the base-point overload,
                // which keeps every row.
                Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
                // 值不为null才加入到返回集合
                if (value != null) {
                    // The E-process copy, if any, is added before the row it was made from, so a
                    // kept IRpt row appears as the EIRpt copy followed by the IRpt original.
                    copyIRptOrRadj2E(isAddEIrpt, isAddERAdj, rows, set);

                    rows.add(set.getRow());
                }
            }
        }
        set = setmap.get(area + unleafsign);
        if (set != null) {
            while (set.next()) {
                Row row = set.getRow();
                Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
                // 值不为null才加入到返回集合
                if (value != null) {
                    copyIRptOrRadj2E(isAddEIrpt, isAddERAdj, rows, set);

                    rows.add(set.getRow());
                }
            }
        }
        return rows;
    }

    /**
     * Adds at most one copy per row: IRpt is checked first, so a row with process IRpt never gets
     * an ERAdj copy even when both flags are set. The copy goes through ObjectUtils.clone and only
     * its process column is changed; the caller still adds the original row afterwards.
     */
    private static void copyIRptOrRadj2E(boolean isAddEIrpt, boolean isAddERAdj, List<Row> rows, MDResultSet set) {
        // 按需将过程为 IRpt / RAdj 的行复制一份，过程改为 EIRpt / ERAdj
        if (isAddEIrpt && "IRpt".equals(set.getRow().getString(DimTypesEnum.PROCESS.getNumber()))) {
            Row copyRow = ObjectUtils.clone(set.getRow());
            int bpIdx = copyRow.getColIndex(DimTypesEnum.PROCESS.getNumber());
            copyRow.replaceColumnValue(bpIdx, "EIRpt");
            rows.add(copyRow);
        } else if (isAddERAdj && "RAdj".equals(set.getRow().getString(DimTypesEnum.PROCESS.getNumber()))) {
            Row copyRow = ObjectUtils.clone(set.getRow());
            int bpIdx = copyRow.getColIndex(DimTypesEnum.PROCESS.getNumber());
            copyRow.replaceColumnValue(bpIdx, "ERAdj");
            rows.add(copyRow);
        }
    }

    /**
     * 按区域 获取所需行
     *
     * @param setmap 所有区域的数据集
     */
    public static List<Row> getResultRowByArea(Map<String, MDResultSet> setmap, String area) {
        // Plain read of an area with neither E-process copy.
        return getResultRowByArea(setmap, area, false, false);
    }

    /**
     * Same as the full overload with both E-process flags off.
     */
    public static List<Row> getResultRowByArea(TemplateModel template, SpreadManager spread, Map<String, MDResultSet> setmap, PositionInfo positionInfo, BasePointInfo basePointInfo, HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        return getResultRowByArea(template, spread, setmap, positionInfo, basePointInfo, dataTypeMap, false, false);
    }


    /**
     * Reads the base point's result sets without a null-money check, then filters twice. The first
     * filter drops rows outside the fixed positions, unless float members are shown. The second
     * filter decides, group by group, whether rows sharing the same float-dimension members are
     * kept. Rows are copied into the result only inside the float-position branch, so the method
     * returns an empty list when the position is not floating, has no base points or has no float
     * dimensions.
     */
    public static List<Row> getResultRowByArea(TemplateModel template, SpreadManager spread, Map<String, MDResultSet> setmap, PositionInfo positionInfo, BasePointInfo basePointInfo, HashMap<String, DataTypeAcctCacheInfo> dataTypeMap, boolean isAddEIrpt, boolean isAddERAdj) {
        MDResultSet set = setmap.get(basePointInfo.getOriginalDynaRange());
        List<Row> rows = new ArrayList<>(10);
        if (set != null) {
            while (set.next()) {

                copyIRptOrRadj2E(isAddEIrpt, isAddERAdj, rows, set);
                rows.add(set.getRow());
            }
        }

        // The suffixed set for the same dynamic range is appended after the plain one, as in the
        // area-keyed overload.
        set = setmap.get(basePointInfo.getOriginalDynaRange() + unleafsign);
        if (set != null) {
            while (set.next()) {
                copyIRptOrRadj2E(isAddEIrpt, isAddERAdj, rows, set);
                rows.add(set.getRow());
            }
        }
        // 无查询结果时直接返回
        if (rows.isEmpty()) {
            return rows;
        }
        // When float members are shown, all rows stay, because the query was already built from
        // the opened member list.
        if (!basePointInfo.getShowFloatMember(positionInfo)) {
            filterRowsByRowOrCol(rows, basePointInfo, spread);
        }
        List<Row> newrows = new ArrayList<>(10);
        // 处理是否显示空值、零值
        if (positionInfo.isFloatPosition() && positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty()) {
            Pair<Set<String>, Set<String>> fix2floatPair = SpreadMemUtil.getFixAndFloatDimByPositionInfo(positionInfo);
            Set<String> floatDims = fix2floatPair.p2;
            Set<String> fixDims = fix2floatPair.p1;
            if (!floatDims.isEmpty()) {
                // Group key is each float dimension's member joined with ';'. With float
                // dimensions Account and MyCompany, a row holding A01 and C1 gets "A01;C1". The
                // order comes from the set's iteration, which stays the same for all rows in one
                // call.
                Map<String, List<Row>> groupRows = rows.parallelStream().collect(Collectors.groupingBy(d -> {
                    StringBuilder sb = new StringBuilder();
                    for (String dim : floatDims) {
                        sb.append(d.getString(dim)).append(';');
                    }
                    // Removing the last character is safe because floatDims is non-empty here, so
                    // at least one ';' was appended.
                    return sb.deleteCharAt(sb.length() - 1).toString();
                }));
                // 处理动态点里的 0 值设置
                // 读取动态表头某一轴的0设置
                List<Map<String, String>> zeroRCs = getZeroSetingMembs(spread, positionInfo, basePointInfo, fixDims);
                Boolean showFloatText = basePointInfo.getShowFloatText(positionInfo, true);
                groupRows.forEach((k, v) -> {
                    // 过滤 0、null 等无数据的行内容
                    boolean isNotAllZero = v.stream().anyMatch(e -> {
                        try {
                            BigDecimal vv = TypeConversionUtils.objToBigDecimal(e.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                            if (vv != null && vv.compareTo(BigDecimal.ZERO) != 0) {
                                // Only the dimensions in dataTypeMap are checked; the first one
                                // whose member is TXT decides the outcome through showFloatText.
                                for (Map.Entry<String, DataTypeAcctCacheInfo> dt : dataTypeMap.entrySet()) {
                                    if (DataTypeEnum.TXT == dt.getValue().getMemberDataTypeEnum(dt.getKey(), e.getString(dt.getKey()))) {
                                        return showFloatText;
                                    }
                                }
                                return true;
                            }
                        } catch (Throwable t) {
                            return showFloatText;
                        }
                        for (Map.Entry<String, DataTypeAcctCacheInfo> dt : dataTypeMap.entrySet()) {
                            if (DataTypeEnum.TXT == dt.getValue().getMemberDataTypeEnum(dt.getKey(), e.getString(dt.getKey()))) {
                                return showFloatText;
                            }
                        }
                        // Reached only for null or zero values that carry no text member.
                        return basePointInfo.getShowFloatNullOrZero(positionInfo, true);
                    });

                    boolean isMatchZeroSetting = false;
                    // The zero-setting check runs only when float text is hidden and at least one
                    // zero-setting combination exists; otherwise isMatchZeroSetting stays false
                    // and cannot hide the group.
                    if (!showFloatText && zeroRCs.size() != 0) {
                        // Every row must match. A row that matches a combination on all its
                        // dimensions passes only if its money is numeric and equals zero. A row
                        // that matches no combination also passes, because isColSet ends false and
                        // the else branch returns true. An empty combination map matches every
                        // row.
                        isMatchZeroSetting = v.stream().allMatch(e -> {
                            boolean isColSet = true;
                            for (Map<String, String> zeroRC : zeroRCs) {
                                isColSet = true;
                                for (Map.Entry<String, String> entry : zeroRC.entrySet()) {
                                    if (!e.getString(entry.getKey()).equals(entry.getValue())) {
                                        isColSet = false;
                                        break;
                                    }
                                }
                                if (isColSet) {
                                    break;
                                }
                            }
                            if (isColSet) {
                                // The Variant test rejects non-numeric money, such as text, before
                                // the BigDecimal conversion, so a text value in a zero-setting
                                // cell keeps the group.
                                Variant val = new Variant(e.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                                if (!val.isNumeric()) {
                                    // 0 设置的单元格必须全部为数字且为零, 否则不匹配0设置
                                    return false;
                                }
                                BigDecimal vv = TypeConversionUtils.objToBigDecimal(e.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                                if (vv != null && vv.compareTo(BigDecimal.ZERO) == 0) {
                                    return true;
                                }
                                return false;
                            } else {
                                return true;
                            }
                        });
                    }


                    // Example: a group with a non-zero amount that sits in a zero-setting cell
                    // fails allMatch and is kept; a group whose matching rows are all numeric zero
                    // is dropped.
                    if (isNotAllZero && !isMatchZeroSetting) {
                        newrows.addAll(v);
                    }
                });
            }
        }
        return newrows;
    }


    /**
     * 获取所有零设置的维度成员组合
     */
    private static List<Map<String, String>> getZeroSetingMembs(SpreadManager spread, PositionInfo positionInfo, BasePointInfo basePointInfo,
                                                                Set<String> fixDims) {
        List<Map<String, String>> zeroRCs = new ArrayList<>(16);
        List<Cell> header = spread.getBook().getSheet(0).getRow(positionInfo.getFirstRow());
        if (basePointInfo.isDirectHoriz()) {
            header = spread.getBook().getSheet(0).getCol(positionInfo.getFirstCol());
        }
        RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
        // For a horizontal base point the bounds are the area's row range (Y), otherwise its
        // column range (X); the header cells are tested against that range.
        final int i = basePointInfo.isDirectHoriz() ? rangeModel.getY_start() : rangeModel.getX_start();
        final int j = basePointInfo.isDirectHoriz() ? rangeModel.getY_end() : rangeModel.getX_end();
        // Horizontal base points test the cell's row and vertical ones its column, matching the
        // axis chosen for the bounds above.
        Predicate<Cell> testInArea = cell1 -> {
            if (basePointInfo.isDirectHoriz()) {
                if (cell1.getRow() >= i && cell1.getRow() <= j) {
                    return true;
                }
            } else {
                if (cell1.getCol() >= i && cell1.getCol() <= j) {
                    return true;
                }
            }
            return false;
        };
        for (Cell cell : header) {
            if (!testInArea.test(cell)) {
                continue;
            }
            Map<String, String> dim2Membs = new HashMap<>(16);
            for (IDimMember member : cell.getNotNullMemberUserObject()) {
                if (fixDims.contains(member.getDimension().getNumber())) {
                    dim2Membs.put(member.getDimension().getNumber(), member.getNumber());
                }
            }
            if (basePointInfo.isDirectHoriz()) {
                // The zero setting lists row indexes for horizontal base points and column indexes
                // otherwise, the same axis that testInArea uses.
                if (basePointInfo.getZeroSetting(positionInfo).contains(cell.getRow())) {
                    zeroRCs.add(dim2Membs);
                }
            } else {
                if (basePointInfo.getZeroSetting(positionInfo).contains(cell.getCol())) {
                    zeroRCs.add(dim2Membs);
                }
            }
        }
        return zeroRCs;
    }

    /**
     * Keeps only rows whose members on the fixed dimensions equal the members of some fixed
     * position. The dimension order is taken from the first position, and lists are compared with
     * equals, so every position must list its dimensions in that same order. Any translated
     * currency, or a period or fiscal year that resolves to LastPeriod, makes the method return
     * before removeIf runs, leaving the rows untouched.
     */
    private static void filterRowsByRowOrCol(List<Row> rows, BasePointInfo basePointInfo, SpreadManager spread) {
        if (basePointInfo.getFixMemberPosition().size() == 0) {
            return;
        }
        List<String> dims = new ArrayList<>(10);
        basePointInfo.getFixMemberPosition().values().iterator().next().forEach(d -> dims.add(d.getDimension().getNumber()));
        // Holds one list of member numbers for each fixed position; a row passes when its values,
        // read in dims order, equal one of these lists.
        ConcurrentHashSet<List<String>> set = new ConcurrentHashSet<>(16);
        IRelaMembSupplier<String, String> periodSupplier = ReportSpecialVariableUtil.getPeriodSupplierFromSm(spread);
        boolean fyIsPV = ReportSpecialVariableUtil.isPageAndViewFilterForFp(spread, PresetConstant.FY_DIM);
        for (List<IDimMember> fix : basePointInfo.getFixMemberPosition().values()) {
            List<String> fixDimMembs = new ArrayList<>(fix.size());
            for (IDimMember mem : fix) {
                String memNumber = mem.getNumber();
                if (DimTypesEnum.CURRENCY.getNumber().equals(mem.getDimension().getNumber()) && CurrencyTool.isTransCurrency(memNumber)) {
                    // 含有折算币,跳过过滤
                    return;
                }
                if (Sets.newHashSet(PresetConstant.PERIOD_DIM, PresetConstant.FY_DIM).contains(mem.getDimension().getNumber())) {
                    // Period and fiscal-year variables are resolved through the period supplier,
                    // so the set holds concrete numbers that compare directly with the row values.
                    memNumber = ReportSpecialVariableUtil.getRealMemNumber(mem.getDimension().getNumber(), memNumber, fyIsPV, periodSupplier);
                    if ("LastPeriod".equals(memNumber)) {
                        // 含有特殊期间,跳过过滤
                        return;
                    }
                }
                fixDimMembs.add(memNumber);
            }
            set.add(fixDimMembs);
        }
        // Example: positions [Rpt, CNY] and [Rpt, USD] keep a row with Rpt and CNY but drop one
        // with Rpt and HKD.
        rows.removeIf(r -> {
            List<String> rowFixMembs = dims.stream().map(dim -> r.getString(dim)).collect(Collectors.toList());
            return !set.contains(rowFixMembs);
        });
    }

    /**
     * 对数据集中的行 根据排序维来排序
     */
    public static List<Row> sortRowByDim(List<Row> rows, String... dimnum) {
        // A null or empty input, or no sort dimensions, returns the argument itself. Otherwise the
        // result is a new fixed-size list backed by the sorted array.
        if (rows == null || rows.isEmpty() || dimnum == null || dimnum.length == 0) {
            return rows;
        }
        Row[] rowArray = rows.toArray(new Row[0]);
        // Lexicographic String comparison, dimension by dimension, where the first difference
        // decides, so "A10" sorts before "A2". Each row must hold a non-null string for each sort
        // dimension.
        Arrays.parallelSort(rowArray, (o1, o2) -> {
            for (String num : dimnum) {
                String mem01 = o1.getString(num);
                String mem02 = o2.getString(num);
                if (mem01.compareTo(mem02) != 0) {
                    return mem01.compareTo(mem02);
                }
            }
            return 0;
        });
        return Arrays.asList(rowArray);
    }

    /**
     * 按页面维和视图维查询各动态点的数据
     */
    public static Map<String, MDResultSet> queryMDResultSetMapByPageAndView(SpreadManager spread, long modelId, boolean isDirectHoriz, IRelaMembSupplier<String, String> relaMembSupplier, IRelaMembSupplier<String, String> periodSupplier) {
        // Special period and fiscal-year variables on the spread are resolved first, before the
        // page and view domains are read below.
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(spread, periodSupplier, null);
        // 1.首先取出视图维度和页面维度交集的维度和成员
        ViewPointDimDomain viewPointDomain = spread.getFilter().getViewPointDomain();
        PageDimDomain pageDomain = spread.getFilter().getPageDomain();

        boolean isViewCurrency = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Currency");
        boolean isViewEntity = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Entity");
        boolean isViewProcess = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Process");

        // 币别、组织、过程都为视图维度时, 按视图成员确定这三个维度的过滤条件
        boolean isView = isViewCurrency && isViewEntity && isViewProcess;

        List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(viewPointDomain);
        List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(pageDomain);

        Tuple<String, String> pv_currencyTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples, DimTypesEnum.CURRENCY.getNumber());
        Tuple<String, String> pv_entityTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples, DimTypesEnum.ENTITY.getNumber());
        Tuple<String, String> pv_processTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples, DimTypesEnum.PROCESS.getNumber());

        List<IDimension> pageAndViewDim = new ArrayList<>(spread.getFilter().getPageDomain().getDimensions());
        pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());
        // 按照基点信息数量 和区域个数填充map
        Map<String, MDResultSet> mdResultSetMap = new HashMap<>(16);
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        // Consolidated query: the process page or view dimension lists EIRpt. In that case,
        // positions whose float summary is NONSUPPORT get no query.
        boolean isCS = isCS(pageAndViewDim);
        String[] dimNumList = getDimensionNums(modelId);
        List<String> pvDims = pageAndViewDim.stream().map(d -> d.getNumber()).collect(Collectors.toList());
        // 必须作为查询列的维度
        List<String> mustSelDims = Lists.newArrayList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
                DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.PROCESS.getNumber(),
                DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.CURRENCY.getNumber());
        List<String> selDims = null;
        // Select columns are the model dimensions outside page and view. If page and view lack any
        // of the six required dimensions, the required ones are selected as well. Example: page
        // and view hold Scenario, Year, Period, Entity and Currency but not Process, so all five
        // are added to the select columns together with Process.
        if (pvDims.containsAll(mustSelDims)) {
            // 若过滤条件包含所需维度，则只查询页面维和视图维之外的维度
            selDims = Lists.newArrayList(dimNumList).stream().filter(d -> !pvDims.contains(d)).collect(Collectors.toList());
        } else {
            // 若缺少所需维度, 则把所需维度也作为查询列
            selDims = Lists.newArrayList(dimNumList).stream().filter(d -> !pvDims.contains(d) || mustSelDims.contains(d)).collect(Collectors.toList());
        }

        List<PositionInfo> postionInfolist = FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(), isDirectHoriz);
        for (PositionInfo positionInfo : postionInfolist) {
            if (positionInfo.getBasePoints() == null || !positionInfo.getBasePoints().isEmpty()) {
                List<BasePointInfo> basePoints = FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints());
                for (BasePointInfo bp : basePoints) {
                    RCFilterDimDomian rcFilterDimDomian = spread.getFilter().getRcFilterDimDomian();
                    // When a row or column filter domain exists, only the base point whose
                    // original range matches the filter's current base point is queried, and the
                    // others get no entry in the map.
                    if (spread.getFilter().isExitRCFilterDimDomian() && !bp.getOriginalDynaRange().equals(rcFilterDimDomian.getCurBaseInfo().getOriginalDynaRange())
                    ) {
                        continue;
                    }
                    if (isCS) {
                        // 合并查询 被过滤掉了
                        if (positionInfo.getFloatSummaryWay() == PositionInfo.FloatSummaryWay.NONSUPPORT) {
                            continue;
                        }
                    }
                    SQLBuilder sql = new SQLBuilder(modelNumber);
                    sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                    for (IDimension dim : pageAndViewDim) {
                        String[] values = new String[dim.getMembers().size()];
                        for (int i = 0; i < values.length; i++) {
                            String memnum = dim.getMembers().get(i).getNumber();
                            // Entity members that carry a parent-son number filter on that number
                            // instead of their plain number.
                            if (DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber()) && dim.getMembers().get(i).getPar_SonNum() != null) {
                                memnum = dim.getMembers().get(i).getPar_SonNum();
                            }
                            values[i] = memnum;
                        }
                        if (isView) {
                            // 视图币别: 获取当前组织的本位币放入sql过滤条件
                            if (dim.getNumber().equals("Currency")) {
                                // View currency comes from the main org's currency for the viewed
                                // process and currency, the second value of the returned pair. The
                                // cast means that, in view mode, relaMembSupplier must be an
                                // OrgRelaMembSupplier.
                                String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId, ((OrgRelaMembSupplier) (Object) relaMembSupplier).get_mainOrgId(), pv_processTuple.v, pv_currencyTuple.v, 0L, 0L).p2;
                                sql.addFilter(dim.getNumber(), new String[]{currencyNumber});
                            } else if (dim.getNumber().equals("Entity")) {
                                // Under a relation process, the entity filter is the related
                                // company that the supplier maps the viewed entity to.
                                if (OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)) {
                                    sql.addFilter(dim.getNumber(), new String[]{relaMembSupplier.access(pv_entityTuple.v)});
                                } else {
                                    sql.addFilter(dim.getNumber(), values);
                                }
                            } else if (dim.getNumber().equals("Process")) {
                                sql.addFilter(dim.getNumber(), new String[]{pv_processTuple.v});
                            } else {
                                sql.addFilter(dim.getNumber(), values);
                            }
                        } else {
                            sql.addFilter(dim.getNumber(), values);
                        }
                    }

                    // The flag lives only for the addFixMemberFilter call. While it is set,
                    // getFloatDimMemberFilter handles InternalCompany like the other float
                    // dimensions instead of using the lazy filter. Removing it right after the
                    // call keeps later base points from inheriting it.
                    if (bp.getShowFloatMember(positionInfo)) {
                        // 动态放开标志
                        ThreadCache.put("isShowAllMember", true);
                    }
                    addFixMemberFilter(spread, bp, sql, modelId);
                    ThreadCache.remove("isShowAllMember");
                    // 获取特殊期间变量的动态偏移期间
                    ReportPeriodUtil.addSingleDimSpecialSqlFilter(spread, sql, modelNumber, periodSupplier);
                    // 设置要加载的数据维度
                    sql.addSelectField(selDims.toArray(new String[0]));
                    // Related companies are added to the entity filter before rebuildSqlFilter, so
                    // the currency and entity rebuild also covers them; removePeriod runs last, on
                    // the rebuilt period filter.
                    appendOrgRelaMemb(sql, relaMembSupplier);
                    rebuildSqlFilter(sql, modelId, relaMembSupplier);
                    removePeriod(spread, modelNumber, sql, periodSupplier);
                    // 处理过程
                    Pair<String, String[]> bpFilter = sql.getFilter(DimTypesEnum.PROCESS.getNumber());
                    // 显示空值、零值时，将 E 开头的过程替换为对应的过程
                    if (bp.getShowFloatNullOrZero(positionInfo, true) && isViewProcess && bpFilter != null && bpFilter.p2 != null) {
                        for (int i = 0; i < bpFilter.p2.length; i++) {
                            if (bps.containsKey(bpFilter.p2[i])) {
                                bpFilter.p2[i] = bps.get(bpFilter.p2[i]);
                            }
                        }
                    }
                    MDResultSet set;
                    // When float members are shown, madeUpData builds the result from the
                    // inner-line dimensions; otherwise the data is queried directly.
                    if (bp.getShowFloatMember(positionInfo)) {
                        // 动态放开，构建数据
                        List<String> carsdim = new ArrayList<>();
                        bp.getBasePointInnerLineInfo().forEach(i -> carsdim.add(i.getDimension().getNumber()));
                        set = OlapServiceHelper.madeUpData(sql, carsdim);
                    } else {
                        set = OlapServiceHelper.queryData(sql);
                    }
                    // Base points that share an original dynamic range overwrite each other's
                    // entry; the last one in sorted order wins.
                    mdResultSetMap.put(bp.getOriginalDynaRange(), set);
                }
            }
        }
        return mdResultSetMap;
    }

    /**
     * 按页面维和视图维查询各动态点的数据，同时返回各动态点的查询命令信息
     */
    public static Pair<Map<String, MDResultSet>, Map<String, SelectCommandInfo>> queryMDResultSetMapByPageAndView2(SpreadManager spread, long modelId, boolean isDirectHoriz, IRelaMembSupplier<String, String> relaMembSupplier, IRelaMembSupplier<String, String> periodSupplier) {
        ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(spread, periodSupplier, null);
        ViewPointDimDomain viewPointDomain = spread.getFilter().getViewPointDomain();
        PageDimDomain pageDomain = spread.getFilter().getPageDomain();

        boolean isViewCurrency = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Currency");
        boolean isViewEntity = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Entity");
        boolean isViewProcess = MDDataHandleService.isViewDim(viewPointDomain, pageDomain, "Process");
        boolean isView = isViewCurrency && isViewEntity && isViewProcess;

        List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(viewPointDomain);
        List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(pageDomain);

        Tuple<String, String> pv_currencyTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples, DimTypesEnum.CURRENCY.getNumber());
        Tuple<String, String> pv_entityTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples, DimTypesEnum.ENTITY.getNumber());
        Tuple<String, String> pv_processTuple = MDDataHandleService.getTupleDim(viewTuples, pageTuples, DimTypesEnum.PROCESS.getNumber());

        List<IDimension> pageAndViewDim = new ArrayList<>(spread.getFilter().getPageDomain().getDimensions());
        pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());
        Map<String, MDResultSet> mdResultSetMap = new HashMap<>(16);
        Map<String, SelectCommandInfo> mdRsSelInfoMap = new HashMap<>(16);
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        boolean isCS = isCS(pageAndViewDim);
        String[] dimNumList = getDimensionNums(modelId);
        List<String> pvDims = pageAndViewDim.stream().map(d -> d.getNumber()).collect(Collectors.toList());
        List<String> selDims = Lists.newArrayList(dimNumList).stream().filter(d -> !pvDims.contains(d)).collect(Collectors.toList());

        List<PositionInfo> postionInfolist = FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(), isDirectHoriz);
        for (PositionInfo positionInfo : postionInfolist) {
            if (positionInfo.getBasePoints() == null || !positionInfo.getBasePoints().isEmpty()) {
                List<BasePointInfo> basePoints = FloatLogicImpl.sortBasePoint(positionInfo.getBasePoints());
                for (BasePointInfo bp : basePoints) {
                    RCFilterDimDomian rcFilterDimDomian = spread.getFilter().getRcFilterDimDomian();
                    if (spread.getFilter().isExitRCFilterDimDomian() && !bp.getOriginalDynaRange().equals(rcFilterDimDomian.getCurBaseInfo().getOriginalDynaRange())
                    ) {
                        continue;
                    }
                    if (isCS) {
                        // 合并查询 被过滤掉了
                        if (positionInfo.getFloatSummaryWay() == PositionInfo.FloatSummaryWay.NONSUPPORT) {
                            continue;
                        }
                    }
                    SQLBuilder sql = new SQLBuilder(modelNumber);
                    sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                    if (spread.getBook().getSheet(0).getUserObject().containsKey("issource")) {
                        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_SOURCE.getField()});
                    }
                    for (IDimension dim : pageAndViewDim) {
                        String[] values = new String[dim.getMembers().size()];
                        for (int i = 0; i < values.length; i++) {
                            String memnum = dim.getMembers().get(i).getNumber();
                            if (DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber()) && dim.getMembers().get(i).getPar_SonNum() != null) {
                                memnum = dim.getMembers().get(i).getPar_SonNum();
                            }
                            values[i] = memnum;
                        }
                        if (isView) {
                            // 视图币别: 获取当前组织的本位币放入sql过滤条件
                            if (dim.getNumber().equals("Currency")) {
                                String currencyNumber = TransMemberUtil.transOrgAndCurbyOrgId(modelId, ((OrgRelaMembSupplier) (Object) relaMembSupplier).get_mainOrgId(), pv_processTuple.v, pv_currencyTuple.v, 0L, 0L).p2;
                                sql.addFilter(dim.getNumber(), new String[]{currencyNumber});
                            } else if (dim.getNumber().equals("Entity")) {
                                if (OrgRelaProcessMembPool.isRelaProcess(pv_processTuple.v)) {
                                    sql.addFilter(dim.getNumber(), new String[]{relaMembSupplier.access(pv_entityTuple.v)});
                                } else {
                                    sql.addFilter(dim.getNumber(), values);
                                }
                            } else if (dim.getNumber().equals("Process")) {
                                sql.addFilter(dim.getNumber(), new String[]{pv_processTuple.v});
                            } else {
                                sql.addFilter(dim.getNumber(), values);
                            }
                        } else {
                            sql.addFilter(dim.getNumber(), values);
                        }
                    }

                    if (bp.getShowFloatMember(positionInfo)) {
                        // 动态放开标志
                        ThreadCache.put("isShowAllMember", true);
                    }
                    addFixMemberFilter(spread, bp, sql, modelId);
                    ThreadCache.remove("isShowAllMember");
                    sql.addSelectField(selDims.toArray(new String[0]));
                    appendOrgRelaMemb(sql, relaMembSupplier);
                    removePeriod(spread, modelNumber, sql, periodSupplier);
                    // Command info is taken before the E-process replacement loop below runs on
                    // the process filter.
                    SelectCommandInfo commandInfo = OlapServiceHelper.getSelectCommandInfo(sql);
                    Pair<String, String[]> bpFilter = sql.getFilter(DimTypesEnum.PROCESS.getNumber());
                    // 显示空值、零值时，将 E 开头的过程替换为对应的过程
                    if (bp.getShowFloatNullOrZero(positionInfo, true) && isViewProcess && bpFilter != null && bpFilter.p2 != null) {
                        for (int i = 0; i < bpFilter.p2.length; i++) {
                            if (bps.containsKey(bpFilter.p2[i])) {
                                bpFilter.p2[i] = bps.get(bpFilter.p2[i]);
                            }
                        }
                    }
                    MDResultSet set;
                    if (bp.getShowFloatMember(positionInfo)) {
                        // 动态放开，构建数据
                        List<String> carsdim = new ArrayList<>();
                        bp.getBasePointInnerLineInfo().forEach(i -> carsdim.add(i.getDimension().getNumber()));
                        set = OlapServiceHelper.madeUpData(sql, carsdim);
                    } else {
                        // Needs relaMembSupplier to be an OrgRelaMembSupplier here even when not
                        // in view mode, because of the cast.
                        set = DCQueryHelper.queryMDResultSet(sql, modelNumber, ((OrgRelaMembSupplier) (Object) relaMembSupplier).get_mainOrgId(), periodSupplier);
                    }
                    mdResultSetMap.put(bp.getOriginalDynaRange(), set);
                    mdRsSelInfoMap.put(bp.getOriginalDynaRange(), commandInfo);
                }
            }
        }
        return Pair.onePair(mdResultSetMap, mdRsSelInfoMap);
    }

    // E 开头的过程与对应过程的映射
    public static Map<String, String> bps = new HashMap<>(16);

    static {
        bps.put("ERpt", "Rpt");
        bps.put("EIRpt", "IRpt");
        bps.put("ERAdj", "RAdj");
    }

    /**
     * 排序设置
     */
    public static class SortSetting {
        protected int top;
        protected int orderLevel;
        protected int sortder;
        protected String dimNum;

        public SortSetting(int top, int orderLevel, int sortder, String dim) {
            this.top = top;
            this.orderLevel = orderLevel;
            this.sortder = sortder;
            dimNum = dim;
        }

        /**
         * Leaves orderLevel at 0, so a value sort built this way uses index 0 minus the range
         * span.
         */
        public SortSetting(int top, int sortder, String dim) {
            this.top = top;
            this.sortder = sortder;
            dimNum = dim;
        }

        public int getSortder() {
            return sortder;
        }

        public int getTop() {
            return top;
        }

        public String getDimNum() {
            return dimNum;
        }

        public int getOrderLevel() {
            return orderLevel;
        }
    }

    /**
     * 按拼音比较字符串
     */
    public static class PinYinComparator implements Comparator<String> {
        Map<String, String> ch2Pinyins = new HashMap<>(16);

        @Override
        public int compare(String o1, String o2) {
            return ToPinYinString(o1).compareTo(ToPinYinString(o2));
        }

        /**
         * Each character that pinyin4j knows is replaced by all of its readings concatenated, so a
         * character with two readings contributes both. A character for which the helper returns
         * null is kept as it is. An empty array adds nothing for that character.
         */
        protected String ToPinYinString(String str) {
            if (!ch2Pinyins.containsKey(str)) {
                StringBuilder sb = new StringBuilder();
                String[] arr = null;
                for (int i = 0; i < str.length(); i++) {
                    arr = PinyinHelper.toHanyuPinyinStringArray(str.charAt(i));
                    if (arr != null && arr.length > 0) {
                        for (String string : arr) {
                            sb.append(string);
                        }
                    } else if (arr == null) {
                        // 非汉字保留原字符
                        sb.append(str.charAt(i));
                    }
                }
                String pyval = sb.toString();
                ch2Pinyins.put(str, pyval);
                return pyval;
            }
            return ch2Pinyins.get(str);
        }
    }

    /**
     * 动态行排序
     */
    public static class Sorter {
        protected List<SortSetting> sortSettings;
        protected List<Row> rows;
        protected int floatSize;
        protected BasePointInfo baseInfo;
        protected PositionInfo posInfo;
        protected long modelId;
        protected long schemeId;
        public Pair<Long, String> currentOrgInfo;
        Supplier<Integer> sortByer;
        /**
         * Filled only when the display pattern is SIMPLENAME; sortBySortMedal reads it for that
         * pattern.
         */
        Map<String, Map<String, String>> dim_Num2SimpleNames = new HashMap<>(16);
        /**
         * Member-to-sequence maps for sortder 2 settings, filled in sortByStream before any
         * comparator reads them.
         */
        Map<String, Map<String, Integer>> dim_Num2Sequences = new HashMap<>(16);
        Map<String, Set<String>> baseInfoFloatScope;
        List<String> flineDims = new ArrayList<>(16);
        List<String> floatAllDim = new ArrayList<>(16);
        CMHKReportService service = CMHKReportService.getInstance();

        public Sorter(List<SortSetting> dims, List<Row> rows, BasePointInfo baseInfo, long modelNum,
                      Supplier<Integer> sortByer, PositionInfo posInfo) {
            sortSettings = dims;
            this.rows = rows;
            // Counts inner lines that are floated and not hidden; floatAllDim gets every
            // inner-line dimension, flineDims only the floated ones.
            int floatSize = 0;
            this.baseInfo = baseInfo;
            this.posInfo = posInfo;
            modelId = modelNum;
            this.sortByer = sortByer;
            for (BasePointInnerLineInfo lineInfo : baseInfo.getBasePointInnerLineInfo()) {
                if (lineInfo.isFloated() && !lineInfo.isIshide()) {
                    floatSize++;
                }
                floatAllDim.add(lineInfo.getDimension().getNumber());
                if (lineInfo.isFloated()) {
                    flineDims.add(lineInfo.getDimension().getNumber());
                }
            }
            this.floatSize = floatSize;
        }

        public Pair<Long, String> getCurrentOrgInfo() {
            return currentOrgInfo;
        }

        public void setCurrentOrgInfo(Pair<Long, String> currentOrgInfo) {
            this.currentOrgInfo = currentOrgInfo;
        }

        /**
         * 获取动态点各维度的成员范围
         */
        public final Map<String, Set<String>> getFloatScope() {
            Map<String, Set<String>> map = new HashMap<>(16);
            for (BasePointInnerLineInfo info : baseInfo.getBasePointInnerLineInfo()) {
                String scopeKey = "fdp.gfdf.sort." + info.toScopeString();
                if (ThreadCache.exists(scopeKey)) {
                    // A cache hit is used only if no earlier line already filled this dimension,
                    // because of putIfAbsent.
                    map.putIfAbsent(info.getDimension().getNumber(), (Set<String>) ThreadCache.get(scopeKey));
                    continue;
                }
                List<String> numbers = new ArrayList<>();
                List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
                if (scope.isEmpty()) {
                    // 未设置范围的浮动维度取维度下所有成员
                    if (info.isFloated()) {
                        String modelNumber = MemberReader.findModelNumberById(modelId);
                        IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber,
                                info.getDimension().getNumber(), info.getDimension().getNumber());
                        Set<String> numberSet = memberNode.getAllChildren().stream()
                                .map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                        numbers.addAll(numberSet);
                        // The set already in the map for this dimension is extended and cached
                        // again, so two lines on one dimension end up sharing a single set.
                        Set<String> li = map.get(info.getDimension().getNumber());
                        if (li == null) {
                            li = new HashSet<>();
                        }
                        li.addAll(numbers);
                        ThreadCache.put(scopeKey, li);
                        map.put(info.getDimension().getNumber(), li);
                    }
                    continue;
                }
                for (DynaMembScopeInfo scinfo : scope) {
                    if (scinfo.isCustom()) {
                        if (SystemVarsEnum.PR_NONE.getNumber().equals(scinfo.getMember().getNumber())) {
                            // 所有属性值都为空的成员
                            QFBuilder qb = new QFBuilder("model", "=", modelId);
                            qb.and("dimension.number", "=", scinfo.getMember().getDimension().getNumber())
                                    .and("dpropertyid1", "=", 0)
                                    .and("dpropertyid2", "=", 0)
                                    .and("dpropertyid3", "=", 0)
                                    .and("dpropertyid4", "=", 0)
                                    .and("dpropertyid5", "=", 0)
                                    .and("dpropertyid6", "=", 0)
                                    .and("dpropertyid7", "=", 0)
                                    .and("dpropertyid8", "=", 0)
                                    .and("dpropertyid9", "=", 0)
                                    .and("dpropertyid10", "=", 0);
                            DynamicObjectCollection doc = QueryServiceHelper.query(scinfo.getMember().getDimension().getUqCode(),
                                    "number", qb.toArray(), null, -1);
                            numbers.addAll(doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet()));
                            continue;
                        }
                        numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(scinfo.getMember().getDimension().getUqCode(),
                                scinfo.getMember().getId(), scinfo.getMember().getNumber(), scinfo.getRangeId(),
                                String.valueOf(modelId), DetailTypeEnum.OTHERS));
                        continue;
                    }
                    numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(scinfo.getMember().getDimension().getUqCode(),
                            scinfo.getMember().getId(), scinfo.getMember().getNumber(), scinfo.getRangeId(),
                            String.valueOf(modelId), DetailTypeEnum.OTHERS));
                }
                Set<String> li = map.get(info.getDimension().getNumber());
                if (li == null) {
                    li = new HashSet<>();
                }
                li.addAll(numbers);
                ThreadCache.put(scopeKey, li);
                map.put(info.getDimension().getNumber(), li);
            }
            return map;
        }

        public List<Row> getRows() {
            return rows;
        }

        /**
         * Sorting runs in four steps: group rows by all inner-line members, build one SortMedal
         * per group, chain one comparator per setting in list order, then sort, apply the top
         * count and flatten the groups back into rows. With no settings, rows stay as they are.
         */
        public void sortByStream() {
            if (sortSettings.isEmpty()) {
                return;
            }
            boolean isCmhkShowMcPath = ConfigServiceHelper.getBoolParam(modelId, "isCmhkShowMcPath")
                    || ConfigServiceHelper.getBoolParam(modelId, "isShowMcPath");
            // Simple names are preloaded only for that display pattern, one map for each dimension
            // that has a sort setting.
            if (sortByer.get() == PositionInfo.FloatMemDisplayPattern.SIMPLENAME.getIndex()) {
                for (SortSetting sort : sortSettings) {
                    if (sort.dimNum != null) {
                        dim_Num2SimpleNames.put(sort.dimNum, MemberReader.getMemberNumber2SimpleNameMap(modelId, sort.dimNum));
                    }
                }
            }
            for (SortSetting sort : sortSettings) {
                // Sequence maps need the base point's float scope, which is computed once and
                // reused for every sortder 2 setting.
                if (sort.dimNum != null && sort.sortder == 2) {
                    if (baseInfoFloatScope == null) {
                        baseInfoFloatScope = getFloatScope();
                    }
                    dim_Num2Sequences.put(sort.dimNum, DimMemberSortUtil.getMemberNumber2SequenceMap(modelId, sort.dimNum,
                            schemeId, baseInfoFloatScope.get(sort.getDimNum())));
                }
            }
            // 按动态点所有维度成员分组
            Map<String, List<Row>> groupRows = rows.stream().collect(Collectors.groupingBy(r -> {
                StringBuilder sb = new StringBuilder();
                for (String dim1 : floatAllDim) {
                    sb.append(r.getString(dim1)).append(';');
                }
                return sb.toString();
            }));
            List<SortMedal> groups = new ArrayList<>(16);
            for (Map.Entry<String, List<Row>> groupEntry : groupRows.entrySet()) {
                Map<String, String> map = new HashMap<>(floatAllDim.size());
                for (String dim : floatAllDim) {
                    // The group's member map is read from its first row; all rows in a group share
                    // these members because they share the key.
                    map.put(dim, groupEntry.getValue().get(0).getString(dim));
                }
                SortMedal sortMedal = new SortMedal(map, groupEntry.getKey(), groupEntry.getValue());
                groups.add(sortMedal);
            }
            buildFixGroup(groups);
            PinYinComparator pyComparator = new PinYinComparator();
            Comparator<SortMedal> rowComparator = null;
            String modelNum = MemberReader.findModelNumberById(modelId);
            // Org node lookup uses id 0 when no current org is set; orgNode and its child ids are
            // used only for company path display.
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId,
                    getCurrentOrgInfo() == null ? 0L : getCurrentOrgInfo().p1);
            Set<Long> orgAllChilds = orgNode.getAllChildrenIds();
            for (SortSetting sort : sortSettings) {
                if (StringUtils.isNotEmpty(sort.dimNum)) {
                    if (sort.sortder == 2 && !sort.dimNum.equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                        // 按成员顺序排序
                        Function<SortMedal, Integer> function1 = s -> dim_Num2Sequences.get(sort.dimNum)
                                .get(s.getModalDim2Mem().get(sort.dimNum));
                        Comparator<Integer> keyComparator = (m1, m2) -> {
                            if (m1 == null) {
                                if (m2 == null) {
                                    return 0;
                                }
                                return -1;
                            }
                            if (m2 == null) {
                                return 1;
                            }
                            return m1.compareTo(m2);
                        };
                        rowComparator = rowComparator != null ? rowComparator.thenComparing(function1, keyComparator)
                                : Comparator.comparing(function1, keyComparator);
                        continue;
                    }
                    // 按显示文本的拼音排序
                    Function<SortMedal, String> function = s -> sortBySortMedal(sort, s, modelNum, isCmhkShowMcPath, orgNode, orgAllChilds);
                    // sortder 0 compares pinyin ascending; any other value, including 2 on the
                    // audit-trail dimension, negates the result.
                    Comparator<String> keyComparator = (m1, m2) -> sort.sortder == 0 ? pyComparator.compare(m1, m2)
                            : -pyComparator.compare(m1, m2);
                    rowComparator = rowComparator != null ? rowComparator.thenComparing(function, keyComparator)
                            : Comparator.comparing(function, keyComparator);
                    continue;
                }
                // 按固定成员位置上的数值排序
                // The position index is orderLevel minus the span of the dynamic range. For
                // "B3:B5" with direct 1, the span is 5 - 3 + 1 = 3, so an orderLevel of 5 gives
                // index 2. A negative index or an index without fixed members adds no sort key.
                String[] points = baseInfo.getDynaRange().split(":");
                int index = baseInfo.getDirect() == 1
                        ? sort.orderLevel - (ExcelUtils.pos2Y(points[1]) - ExcelUtils.pos2Y(points[0]) + 1)
                        : sort.orderLevel - (ExcelUtils.pos2X(points[1]) - ExcelUtils.pos2X(points[0]) + 1);
                if (index < 0) {
                    continue;
                }
                // Fixed positions are keyed by index; the group's row for that position is looked
                // up by the concatenated numbers of its fixed members, for example "RptCNY".
                List<IDimMember> dims = baseInfo.getFixMemberPosition().get(index);
                if (dims == null) {
                    continue;
                }
                StringBuilder fixKey = new StringBuilder();
                for (IDimMember dimMember : dims) {
                    fixKey.append(dimMember.getNumber());
                }
                // A missing row, a null value or a value equal to zero all sort as zero, so groups
                // without data at that position rank with zero amounts.
                Function<SortMedal, Variant> function = s -> {
                    if (s.getDim2Row().get(fixKey.toString()) == null) {
                        return Variant.zeroVariant;
                    }
                    Object originalValue = ((Row) s.getDim2Row().get(fixKey.toString()))
                            .getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
                    if (originalValue != null && !Variant.zeroVariant.equals(new Variant(originalValue))) {
                        return new Variant(originalValue);
                    }
                    return Variant.zeroVariant;
                };
                Comparator<Variant> dataComparator = (o1, o2) -> sort.sortder == 0 ? o1.compareTo(o2) : -o1.compareTo(o2);
                // Ascending uses Variant.compareTo; any other sortder uses Comparator.reverseOrder
                // on the Variant keys.
                Comparator<Variant> keyComparator = sort.sortder == 0 ? ((o1, o2) -> dataComparator.compare(o1, o2))
                        : Comparator.reverseOrder();
                if (rowComparator != null) {
                    rowComparator = rowComparator.thenComparing(function, keyComparator);
                    continue;
                }
                rowComparator = Comparator.comparing(function, keyComparator);
            }
            // Without any comparator, groups keep the iteration order of the grouping map.
            if (rowComparator != null) {
                groups.sort(rowComparator);
            }
            // A null cache value is not "0", so trimming applies unless "isTop" is explicitly "0".
            if (!"0".equals(ThreadCache.get("isTop"))) {
                groups = topsort(groups);
            }
            List<Row> endRows = new ArrayList<>(16);
            for (SortMedal group : groups) {
                endRows.addAll(group.getGroup());
            }
            rows = endRows;
        }

        /**
         * 获取排序维度成员用于排序的显示文本
         */
        public String sortBySortMedal(SortSetting sort, SortMedal s, String modelNum, boolean isCmhkShowMcPath,
                                      IDNumberTreeNode orgNode, Set<Long> orgAllChilds) {
            IDNumberTreeNode member = BcmThreadCache.findMemberByNum(modelNum, sort.dimNum, (String) s.getModalDim2Mem().get(sort.dimNum));
            String name = member != null ? member.getName() : "";
            if (isCmhkShowMcPath && DimTypesEnum.MYCOMPANY.getNumber().equals(sort.dimNum)) {
                Map<String, String> cacheMap;
                // The cache map is created once per model and org key and then filled in place, so
                // later calls with the same member and pattern return early.
                if (ThreadCache.get("getMCPath" + modelId + currentOrgInfo.p1) != null) {
                    cacheMap = (Map<String, String>) ThreadCache.get("getMCPath" + modelId + currentOrgInfo.p1);
                } else {
                    cacheMap = new HashMap<>(16);
                    ThreadCache.put("getMCPath" + modelId + currentOrgInfo.p1, cacheMap);
                }
                String displayCacheKey = (String) s.getModalDim2Mem().get(sort.dimNum)
                        + PositionInfo.FloatMemDisplayPattern.getPattern(sortByer.get());
                String cacheDisplayStr = cacheMap.get(displayCacheKey);
                if (cacheDisplayStr != null) {
                    return cacheDisplayStr;
                }
                List<IDNumberTreeNode> children = orgNode.getChildren();
                name = service.getMCPath(modelNum, orgNode, orgAllChilds, children, (String) s.getModalDim2Mem().get(sort.dimNum),
                        PositionInfo.FloatMemDisplayPattern.getPattern(sortByer.get()));
                if (name == null) {
                    name = member != null ? member.getName() : "";
                    String displayStr = sortByer.get() == PositionInfo.FloatMemDisplayPattern.NAME.getIndex() ? name
                            : sortByer.get() == PositionInfo.FloatMemDisplayPattern.SIMPLENAME.getIndex()
                            ? dim_Num2SimpleNames.get(sort.dimNum).get(s.getModalDim2Mem().get(sort.dimNum))
                            : (String) s.getModalDim2Mem().get(sort.dimNum);
                    cacheMap.put(displayCacheKey, displayStr);
                    return displayStr;
                }
                cacheMap.put(displayCacheKey, name);
                return name;
            }
            return sortByer.get() == PositionInfo.FloatMemDisplayPattern.NAME.getIndex() ? name
                    : sortByer.get() == PositionInfo.FloatMemDisplayPattern.SIMPLENAME.getIndex()
                    ? dim_Num2SimpleNames.get(sort.dimNum).get(s.getModalDim2Mem().get(sort.dimNum))
                    : (String) s.getModalDim2Mem().get(sort.dimNum);
        }

        private void buildFixGroup(List<SortMedal> groups) {
            for (SortMedal sortMedal : groups) {
                // Each group builds its map from fixed positions to rows, which value sorts read
                // through getDim2Row.
                sortMedal.buildDim2Group(baseInfo);
            }
        }

        /**
         * Only the first setting with a non-zero top counts, using its absolute value: a top of -3
         * keeps the first three groups in sorted order. Without one, all groups stay.
         */
        private List<SortMedal> topsort(List<SortMedal> groups) {
            for (SortSetting sort : sortSettings) {
                if (sort.top != 0) {
                    return groups.stream().limit(Math.abs(sort.top)).collect(Collectors.toList());
                }
            }
            return groups;
        }

        public long getSchemeId() {
            return schemeId;
        }

        public void setSchemeId(long schemeId) {
            this.schemeId = schemeId;
        }
    }

    /**
     * 只显示当前期间及之前的数据时，去掉当前期间之后的期间过滤
     */
    private static void removePeriod(SpreadManager spreadManager, String cube, SQLBuilder sql,
                                     IRelaMembSupplier<String, String> s) {
        if (s != null && ConfigServiceHelper.getBoolParam(cube, "isOnlyShowBefCurPeriod")) {
            boolean isOnlyShowBefCurPeriod = spreadManager.getBook().getSheet(0).getUserObject("isonlyshowbefcurperiod") == null ?
                    false : (boolean) spreadManager.getBook().getSheet(0).getUserObject("isonlyshowbefcurperiod");
            if (isOnlyShowBefCurPeriod) {
                for (Pair<String, String[]> pair : sql.getFilters()) {
                    if (DimTypesEnum.PERIOD.getNumber().equals(pair.p1)) {
                        Set<String> periods = Stream.of(pair.p2).collect(Collectors.toSet());
                        PeriodUtils.getAfterPeriod(cube, s.access("CurrentPeriod")).forEach(periods::remove);
                        if (periods.isEmpty()) {
                            sql.setCancel(true);
                        }
                        sql.replaceOrAddFilter(DimTypesEnum.PERIOD.getNumber(), periods.toArray(new String[0]));
                    }
                }
            }
        }
    }


    /**
     * 按币别、过程、组织的组合重构sql中的币别和组织过滤条件
     */
    private static void rebuildSqlFilter(SQLBuilder sql, long modelId, IRelaMembSupplier<String, String> relaMembSupplier) {

        Set<String> oriCurrencyNum = new HashSet<>(16);
        Set<String> oriEntityNum = new HashSet<>(16);
        Set<String> oriProcessNum = new HashSet<>(16);
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (Pair<String, String[]> pair : sql.getFilters()) {
            if ("Currency".equals(pair.p1)) {
                oriCurrencyNum = Stream.of(pair.p2).collect(Collectors.toSet());
            }
            if ("Entity".equals(pair.p1)) {
                oriEntityNum = Stream.of(pair.p2).collect(Collectors.toSet());
            }
            if ("Process".equals(pair.p1)) {
                oriProcessNum = Stream.of(pair.p2).collect(Collectors.toSet());
            }
        }
        sql.setCheckPar_Son(false);
        // The Entity dimension root is dropped, so it never reaches the rebuilt entity filter.
        oriEntityNum.remove("Entity");
        Set<String> newCurrencyNums = new HashSet<>(16);
        Set<String> newEntityNums = new HashSet<>(16);
        // 每个公司的币别都依据当前公司来定
        for (String c : oriCurrencyNum) {
            for (String p : oriProcessNum) {
                for (String e : oriEntityNum) {
                    // 取数公司，所选过程为关联过程时可能是关联公司
                    String child_parent = relaMembSupplier.access(e);
                    IDNumberTreeNode entityMemberNode = MemberReader.findEntityMemberByNum(modelNum, child_parent);
                    Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, entityMemberNode.getId(), p,
                            c, 0L, 0L);
                    String currencyNumber = pair.p2;
                    if (currencyNumber != null) {
                        newCurrencyNums.add(currencyNumber);
                    }
                    // 得到的公司可能是公司关系：公司_公司
                    if (pair.p1.contains("_")) {
                        newEntityNums.add(pair.p1);
                    }
                }
            }
        }
        // Each original entity, or the part after '_' in a two-part number, is added unless a
        // relation already ends with it. Example: original C1 with resolved relation P1_C1 gives
        // {P1_C1}; without the relation it gives {C1}.
        for (String e : oriEntityNum) {
            String[] strs = e.split("_");
            String orgNum;
            if (strs.length == 2) {
                orgNum = strs[1];
            } else {
                orgNum = e;
            }
            boolean hasInCP = newEntityNums.stream().anyMatch(s -> s.endsWith("_" + orgNum));
            if (!hasInCP) {
                newEntityNums.add(orgNum);
            }
        }
        if (!newCurrencyNums.isEmpty()) {
            sql.replaceOrAddFilter("Currency", newCurrencyNums.stream().toArray(String[]::new));
        }
        // The entity filter is always replaced, even when the new set holds only the original
        // companies.
        sql.replaceOrAddFilter("Entity", newEntityNums.stream().toArray(String[]::new));
    }


    /**
     * 过程过滤条件中含有关联过程时，将关联公司追加至公司维度过滤条件
     */
    private static void appendOrgRelaMemb(SQLBuilder sql, IRelaMembSupplier<String, String> relaMembSupplier) {
        AtomicBoolean existRelaProcess = new AtomicBoolean(false);
        // 判断是否只设置了关联过程
        List<String> allProcess = new ArrayList<>(2);
        sql.getFilters().forEach(e -> {
            if (DimTypesEnum.PROCESS.getNumber().equals(e.p1)) {
                for (String processNum : e.p2) {
                    if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                        existRelaProcess.set(true);
                    }
                    allProcess.add(processNum);
                }
            }
        });
        if (existRelaProcess.get()) {
            List<Pair<String, String[]>> filters = sql.getFilters();
            boolean isOnlyRelaEntityFilter = allProcess.stream().allMatch(p -> OrgRelaProcessMembPool.isRelaProcess(p));
            for (int i = 0; i < filters.size(); i++) {
                if (DimTypesEnum.ENTITY.getNumber().equals(filters.get(i).p1)) {
                    String[] p2Array = filters.get(i).p2;
                    Set<String> orgs = Sets.newHashSetWithExpectedSize(p2Array.length);
                    for (String s : p2Array) {
                        orgs.add(relaMembSupplier.access(s));
                        // 只设置了关联过程 则不用加入本身
                        if (!isOnlyRelaEntityFilter) {
                            orgs.add(s);
                        }
                    }
                    Pair<String, String[]> of = Pair.onePair(filters.get(i).p1, orgs.toArray(new String[0]));
                    filters.set(i, of);
                }
            }
        }
    }

    /**
     * 判断是否是合并查询
     */
    private static boolean isCS(List<IDimension> pageAndViewDim) {
        String processNumber = DimTypesEnum.PROCESS.getNumber();
        for (IDimension dim : pageAndViewDim) {
            if (processNumber.equals(dim.getNumber())) {
                for (IDimMember mem : dim.getMembers()) {
                    if ("EIRpt".equals(mem.getNumber())) {
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * 获取动态点内轴所使用的固定成员
     */
    private static Map<String, String> getBasePointInlineFixMemberFilter(BasePointInfo bp, SQLBuilder sql) {
        Map<String, String> dim2MembMap = new HashMap<>(16);
        bp.getBasePointInnerLineInfo().forEach(l -> {
            if (!l.isFloated() && !l.getDynaMembScopes().isEmpty()) {
                dim2MembMap.put(l.getDimension().getNumber(), l.getDynaMembScopes().get(0).getMember().getNumber());
            }
        });
        return dim2MembMap;
    }

    /**
     * Numbers of all dimensions defined for the model, in query order; the query builders derive
     * their select columns from them.
     */
    public static String[] getDimensionNums(long modelId) {
        QFilter qf = new QFilter("model.id", "=", modelId);
        QFilter[] qfs = new QFilter[]{qf};
        Collection<DynamicObject> dcs = QueryServiceHelper.query("bcm_dimension", "number", qfs);
        List<String> list = new ArrayList<>(10);
        dcs.forEach(p -> list.add(p.getString("number")));
        return list.toArray(new String[0]);
    }

    /**
     * 对结果集进行过滤
     *
     * @param isInclude 是否要把包含了 valsSet中 值的行过滤出来
     */
    public static List<Row> filterRow(List<Row> rows, String colname, boolean isInclude, Set<String> valsSet) {
        List<Row> rs = new ArrayList<>(10);
        if (rows.isEmpty()) return rs;
        int colIndex = rows.get(0).getColIndex(colname);
        for (Row row : rows) {
            if (isInclude) {
                if (valsSet.contains(row.getValue(colIndex))) {
                    rs.add(row);
                }
                continue;
            }
            if (!valsSet.contains(row.getValue(colIndex))) {
                rs.add(row);
            }
        }
        return rs;
    }

    /**
     * 处理合并返回的值到cell中
     *
     * @param rowMap        合并后的数据集
     * @param key           待更新cell的键
     * @param cell          待更新的cell（合并后的相同维度组合的数据赋值到这里）
     * @param moneyColIndex 取值列的下标
     */
    public static void dealRowByPack(Map<MemberGroupKey, List<Row>> rowMap, MemberGroupKey key, Cell cell,
                                     int moneyColIndex) {
        // 取该维度组合的第一行数据
        List<Row> rows = rowMap.get(key);
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Row row = rows.get(0);
        Object value = row.getValue(moneyColIndex);
        Object oldvalue = cell.getValue();
        if (value == null) {
            if (oldvalue != null) {
                cell.setValue(value);
            }
        } else if (oldvalue == null || !value.toString().equals(oldvalue.toString())) {
            cell.setValue(value);
        }
        cell.setUserObject("floatmd", true);
        rowMap.remove(key);
    }

    /**
     * 生成 更新一个cell的数据后的 打包数据包
     */
    public static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * 获取到值后，给一个cell设置值
     */
    public static void setValByPack(List<Row> rows, List<Pair<String, String>> filter, Cell cell) {
        for (Row row : rows) {
            boolean is = true;
            for (Pair<String, String> f : filter) {
                if (!row.getString(f.p1).equals(f.p2)) {
                    is = false;
                    break;
                }
            }
            if (is) {
                cell.setValue(row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                cell.setUserObject("notupdata", true);
                return;
            }
        }
    }

    /**
     * 添加固定成员查询
     */
    public static void addFixMemberFilter(SpreadManager sm, BasePointInfo bs, SQLBuilder sql, long modelId) {
        Map<String, Set<String>> dim2mem = getFixMembers(bs);
        if (dim2mem.isEmpty()) {
            sql.setCancel(true);
            return;
        }
        for (String dim : dim2mem.keySet()) {
            // 查询维度 动态点固定的数据维过滤
            Set<String> value = dim2mem.get(dim);
            if ("Currency".equals(dim) &&
                    "Process".equals(dim)) {
                continue;
            }
            if (value != null) {
                if (value.isEmpty()) {
                    sql.setCancel(true);
                }
                sql.addFilter(dim, value.toArray(new String[0]));
            }
        }
        Map<String, String> dim2MembMap = getBasePointInlineFixMemberFilter(bs, sql);
        dim2MembMap.entrySet().forEach(e -> sql.addFilter(e.getKey(), new String[]{e.getValue()}));

        Map<String, String[]> membScope = getFloatDimMemberFilter(sm, bs, sql, modelId);
        // 判断一下是否有设置公司为当前
        boolean hasCur = bs.getBasePointInnerLineInfo().stream().anyMatch(l -> {
            if (DimTypesEnum.MYCOMPANY.getNumber().equals(l.getDimension().getNumber())) {
                return ThreadCache.get("hasCur" + l.toScopeString()) != null;
            }
            return false;
        });
        if (membScope.get(DimTypesEnum.MYCOMPANY.getNumber()) != null) {
            // 只有关联公司或当前公司时，不按该维度过滤
            String[] mcs = membScope.get(DimTypesEnum.MYCOMPANY.getNumber());
            // A MyCompany scope made of just the related-entity or current variable gives no
            // filter, since such a variable is not a stored member number.
            if (mcs.length == 1 && (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(mcs[0]) ||
                    SystemVarsEnum.CURRENT.getNumber().equals(mcs[0]))) {
                membScope.remove(DimTypesEnum.MYCOMPANY.getNumber());
            }
        }
        if (hasCur) {
            membScope.remove(DimTypesEnum.MYCOMPANY.getNumber());
        }
        membScope.entrySet().forEach(e -> {
            if (e.getValue().length != 0) {
                sql.addFilter(e.getKey(), e.getValue());
            } else {
                sql.setCancel(true);
            }
        });

    }

    /**
     * 获取浮动维度的成员范围
     */
    private static Map<String, String[]> getFloatDimMemberFilter(SpreadManager sm, BasePointInfo bs, SQLBuilder sql, long modelId) {
        Map<String, String[]> membScope = new HashMap<>(16);
        boolean cm033 = isCm033(modelId);
        // The permission service is created once per model and then reused from ThreadCache by
        // later calls.
        DataPermService service = (DataPermService) ThreadCache.get("DataPermService" + modelId, () -> new DataPermService(modelId));
        if (!cm033) {
            for (Pair<String, String[]> filter : sql.getFilters()) {
                Set<String> members = Sets.newHashSet(filter.p2);
                // Permitted members are cached under the model, dimension and joined member list,
                // so repeated base points with the same filters skip the permission lookup.
                Set<String> membs = (Set<String>) ThreadCache.get("getFloatDimMemberFilter-" + modelId + filter.p1 + "-" + String.join(",", filter.p2),
                        () -> service.filterNoPermData(filter.p1, members, modelId));
                if (membs == null || membs.isEmpty()) {
                    sql.setCancel(true);
                }
            }
        }
        String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
        String periodNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());
        long sceneId = sm.getFilter().getCommonFilterId(DimTypesEnum.SCENARIO.getNumber());
        long yearId = sm.getFilter().getCommonFilterId(DimTypesEnum.YEAR.getNumber());
        long periodId = sm.getFilter().getCommonFilterId(DimTypesEnum.PERIOD.getNumber());
        if (0 == sceneId) {
            sceneId = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(modelId), sceneNum).getId();
        }
        if (0 == yearId) {
            yearId = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelId), yearNum).getId();
        }
        if (0 == periodId) {
            periodId = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(modelId), periodNum).getId();
        }
        // Scopes are resolved without a version whenever the year or period is missing from the
        // common filter; otherwise the scenario, year and period version decides them.
        boolean isYPNotInPV = StringUtils.isEmpty(yearNum) || StringUtils.isEmpty(periodNum);
        VersionParam param = new VersionParam(modelId, sceneId, yearId, periodId);
        for (BasePointInnerLineInfo l : bs.getBasePointInnerLineInfo()) {
            if (l.isFloated()) {
                String dimNum = l.getDimension().getNumber();
                if ("InternalCompany".equals(dimNum) && !ThreadCache.exists("isShowAllMember")) {
                    // The lazy filter accepts a member only if it is in the scope set and, when a
                    // row or column filter exists, also in that filter's set.
                    Pair<Set<String>, Set<String>> result = getICMembLazyFilter(sm, modelId, l, isYPNotInPV, param, cm033,
                            service, dimNum);
                    // 往来公司维度,单独采用懒加载模式
                    sql.addLazyFilter(dimNum, (ISqlLazyFilter & Serializable) member -> getICMembLazyFilter(result, member));
                } else {
                    // Scopes are cached per scope string, so the same inner line on another base
                    // point reuses the members, including the "hasCur" flag set during the first
                    // build.
                    String[] ns = (String[]) ThreadCache.get("fdp.gfdf" + l.toScopeString(),
                            () -> getLineInfoScopeMembs(sm, sql, modelId, l, isYPNotInPV, param, dimNum, cm033, service));
                    if (ns == null || ns.length == 0) {
                        sql.setCancel(true);
                    } else {
                        membScope.put(dimNum, ns);
                    }
                }
            } else if (!cm033) {
                List<DynaMembScopeInfo> membScopes = l.getDynaMembScopes();
                if (!cm033 && !membScopes.isEmpty()) {
                    String dimNum = l.getDimension().getNumber();
                    Set<String> members = new HashSet<>(16);
                    members.add(membScopes.get(0).getMember().getNumber());
                    Set<String> membs = new HashSet<>(1);
                    if (service != null) {
                        membs = service.filterNoPermData(dimNum, members, modelId);
                    }
                    if (membs.isEmpty()) {
                        sql.setCancel(true);
                    }
                }
            }
        }
        return membScope;
    }

    /**
     * 获取维度范围的成员编码
     */
    public static String[] getLineInfoScopeMembs(SpreadManager sm, SQLBuilder sql,
                                                 long modelId, BasePointInnerLineInfo l, boolean isYPNotInPV,
                                                 VersionParam param, String dimNum, boolean cm033, DataPermService service) {
        Set<String> numbers;
        // 根据版本区分逻辑
        if (isYPNotInPV) {
            numbers = TemplateFloatUtil.getNumbersByInnerInfo(l, modelId);
        } else {
            numbers = TemplateFloatUtil.getNumbersByInnerInfo_All(param, l, modelId);
        }
        if (numbers != null) {
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                // 公司需要按照公司合并的结构过滤
                Set<Long> orgIds = TemplateFloatUtil.getIdsByInnerInfo_allCS(l, modelId, RangeEnum.VALUE_50.getValue());
                Set<Long> floatRangeOrgIds = TemplateFloatUtil.getIdsByInnerInfo_allCS(l, modelId, -1);
                numbers = filterRangeOrgMergeStruct(sql, modelId, numbers, floatRangeOrgIds, orgIds);
            }

            if (!numbers.isEmpty()) {
                // 组织维度去掉汇率公司
                if ("Entity".equals(dimNum)) {
                    // Exchange-rate companies are removed in place, so the scope set must be
                    // modifiable.
                    List<String> rateEntityNums = getRateEntityNums(modelId);
                    Iterator<String> iterator = numbers.iterator();
                    while (iterator.hasNext()) {
                        if (rateEntityNums.contains(iterator.next())) {
                            iterator.remove();
                        }
                    }
                }
                if (!cm033 && service != null) {
                    numbers = service.filterNoPermData(dimNum, numbers, modelId);
                }
                if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum) && numbers.contains(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                    ThreadCache.put("hasCur" + l.toScopeString(), true);
                }
            }

            // Keeps scope members consistent with the row or column filter of the same dimension;
            // the intersection changes the set in place.
            if (sm.getFilter().isExitRCFilterDimDomian()) {
                BasePointInnerLineInfo lineInfo = sm.getFilter().getRcFilterDimDomian().getBaseLineInfo(dimNum);
                if (lineInfo != null) {
                    Set<String> inMembers = TemplateFloatUtil.getNumbersByInnerInfo(lineInfo, modelId);
                    // 过滤行列过滤设置的维度成员，保持和取数一致
                    numbers.retainAll(inMembers);
                }
            }
            return numbers.toArray(new String[0]);
        }
        return null;
    }

    /**
     * 往来公司维度的懒加载校验
     */
    private static boolean getICMembLazyFilter(Pair<Set<String>, Set<String>> result, String member) {
        boolean isInFilter = result.p2 == null || result.p2.contains(member);
        return result.p1 != null && result.p1.contains(member) && isInFilter;
    }


    /**
     * 缓存获取 往来公司维度的懒加载校验集合
     */
    private static Pair<Set<String>, Set<String>> getICMembLazyFilter(SpreadManager sm, long modelId, BasePointInnerLineInfo l, boolean isYPNotInPV,
                                                                      VersionParam param, boolean cm033, DataPermService service, String dimNum) {
        Set<String> numbers = (Set<String>) ThreadCache.get("float-lazy-filter" + l.toScopeString(), () -> {
            Set<String> members;
            if (isYPNotInPV) {
                members = TemplateFloatUtil.getNumbersByInnerInfo(l, modelId);
            } else {
                members = TemplateFloatUtil.getNumbersByInnerInfo_All(param, l, modelId);
            }
            if (!cm033 && service != null) {
                members = service.filterNoPermData(dimNum, members, modelId);
            }
            return members;
        });

        Set<String> inMembers = (Set<String>) ThreadCache.get("float-lazy-filter-RC" + l.toScopeString(), () -> {
            Set<String> members = null;
            if (sm.getFilter().isExitRCFilterDimDomian()) {
                BasePointInnerLineInfo lineInfo = sm.getFilter().getRcFilterDimDomian().getBaseLineInfo(dimNum);
                if (lineInfo != null) {
                    members = TemplateFloatUtil.getNumbersByInnerInfo(lineInfo, modelId);

                }
            }
            return members;
        });

        return Pair.onePair(numbers, inMembers);
    }

    /**
     * When the system property bcm_unittest equals "false", the result is false; otherwise it is
     * true if the CM033 model parameter is on or the current user has root permission on the
     * model. A true result skips every permission filter in this class.
     */
    private static boolean isCm033(long modelId) {
        if ("false".equals(System.getProperty("bcm_unittest"))) {
            return false;
        }
        return ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM033.getNumber())
                || MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
    }

    /**
     * 公司合并视图---只处理查询条件为视图时候
     */
    private static Set<String> filterOrgMergeStruct(SQLBuilder sql, long modelId, Set<Long> orgIds, Set<String> numbers) {
        Predicate<Pair<String, String[]>> isInCommonDomain = pair -> pair != null && pair.p2 != null && pair.p2.length == 1;
        if (isInCommonDomain.test(sql.getFilter(DimTypesEnum.SCENARIO.getNumber()))
                && isInCommonDomain.test(sql.getFilter(DimTypesEnum.YEAR.getNumber()))
                && isInCommonDomain.test(sql.getFilter(DimTypesEnum.PERIOD.getNumber()))) {
            DynamicObjectCollection orgTrees = getOrgMergeStruct(sql.getFilter(DimTypesEnum.SCENARIO.getNumber()).p2[0],
                    sql.getFilter(DimTypesEnum.YEAR.getNumber()).p2[0], sql.getFilter(DimTypesEnum.PERIOD.getNumber()).p2[0],
                    modelId, orgIds);
            return orgTrees.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
        }
        return numbers;
    }


    /**
     * 按公司合并结构过滤后，取在浮动范围内的组织编码
     */
    public static Set<String> filterRangeOrgMergeStruct(SQLBuilder sql, long modelId, Set<String> numbers, Set<Long> floatRangeOrgIds, Set<Long> orgIds) {
        Predicate<Pair<String, String[]>> isInCommonDomain = pair -> pair != null && pair.p2 != null && pair.p2.length == 1;
        if (isInCommonDomain.test(sql.getFilter(DimTypesEnum.SCENARIO.getNumber()))
                && isInCommonDomain.test(sql.getFilter(DimTypesEnum.YEAR.getNumber()))
                && isInCommonDomain.test(sql.getFilter(DimTypesEnum.PERIOD.getNumber()))) {
            DynamicObjectCollection orgTrees = getOrgMergeStruct(sql.getFilter(DimTypesEnum.SCENARIO.getNumber()).p2[0],
                    sql.getFilter(DimTypesEnum.YEAR.getNumber()).p2[0], sql.getFilter(DimTypesEnum.PERIOD.getNumber()).p2[0],
                    modelId, orgIds);

            Map<Long, String> effOrgIdNumberMap = orgTrees.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("number")));
            // Retaining on the key set removes the other entries from the map, so values() then
            // holds only numbers inside the float range.
            effOrgIdNumberMap.keySet().retainAll(floatRangeOrgIds);
            return new HashSet<>(effOrgIdNumberMap.values());
        }
        return numbers;
    }


    /**
     * 通过公司合并视图方案 获取在这个方案里的组织树
     */
    public static DynamicObjectCollection getOrgMergeStruct(String sceneNum, String fyNum, String periodNum, long modelId, Set<Long> orgIds) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Collection<IDNumberTreeNode> allOrgs = MemberReader.getAllNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), modelNum);
        // 1. 找出范围内的公司
        Recorder<Set<Long>> recorder = new Recorder(orgIds);
        Collection<IDNumberTreeNode> areaOrgs = allOrgs.stream().filter(o -> recorder.getRecord().contains(o.getId())).collect(Collectors.toSet());
        // 2. 封装为组织树对象
        DynamicObjectCollection orgTrees = new DynamicObjectCollection();
        for (IDNumberTreeNode areaOrg : areaOrgs) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
            dy.set("id", areaOrg.getId());
            dy.set("number", areaOrg.getNumber());
            orgTrees.add(dy);
        }
        long scenario = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.SCENARIO.getNumber(), sceneNum).getId();
        long year = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.YEAR.getNumber(), fyNum).getId();
        long period = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.PERIOD.getNumber(), periodNum).getId();
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenario, year, period);
        // 按照合并结构做一次过滤
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTrees);
        OrgServiceHelper.dealNoMergeOrgList(orgTrees, param.getModelId(), scenario, year, period);
        return orgTrees;
    }

    /**
     * 获取汇率公司编码，取数时需要把它去掉
     */
    private static List<String> getRateEntityNums(long modelId) {
        List<String> rateEntityNums = new ArrayList<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter2 = new QFilter("ISEXCHANGERATE", "=", '1');
        DynamicObjectCollection eneitys = QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[]{qFilter, qFilter2});
        if (eneitys != null && !eneitys.isEmpty()) {
            for (DynamicObject obj : eneitys) {
                rateEntityNums.add(obj.getString("number"));
            }
        }
        return rateEntityNums;
    }

    /**
     * Reads the model number for a model id through a single-row query on bcm_model.
     */
    private static String getModelNumberById(long cubeId) {
        QFilter qfilter = new QFilter("id", "=", cubeId);
        DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[]{qfilter});
        return md.getString("number");
    }

    /**
     * 判断维度是否不是我方公司和往来公司
     */
    public static boolean isIncludeFilterDim(String dimNum) {
        return !PresetConstant.MYCOMPANY_DIM.equals(dimNum) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum);
    }

    /**
     * 获取动态点中的固定成员
     */
    private static Map<String, Set<String>> getFixMembers(BasePointInfo bp) {
        Map<Integer, List<IDimMember>> map = bp.getFixMemberPosition();
        Map<String, Set<String>> dimMap = new HashMap<>(16);
        for (List<IDimMember> mems : map.values()) {
            for (IDimMember mem : mems) {
                String dim = mem.getDimension().getNumber();
                Set<String> memnums = dimMap.get(dim);
                if (memnums == null) {
                    memnums = new HashSet<>(16);
                    dimMap.put(dim, memnums);
                }
                memnums.add(mem.getNumber());
                if (PresetConstant.FY_DIM.equals(dim)) {
                    String oriNumber = ((DimMember) mem).getOriNumber();
                    if ("LastYear".equals(oriNumber)) {
                        memnums.add(oriNumber);
                    }
                }
            }
        }
        return dimMap;
    }

}
