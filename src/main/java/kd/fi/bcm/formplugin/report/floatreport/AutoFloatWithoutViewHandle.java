/*
 * Floats the report areas of a spreadsheet model and fills them with data. For each position area
 * and each of its base points, autoFloat pulls rows from OLAP result sets (queried here, or taken
 * from a snapshot in the thread cache). It filters, sorts and groups those rows by floated
 * dimension members, then inserts rows or columns into sheet 0 and writes member details into the
 * new cells. A final pass writes cell values from the same result sets. The fields positionInfo,
 * basePointInfo, rowslimitfix, result and deledata hold per-base-point state, and autoFloat must
 * set them before the private helpers run. Sheet inserts and deletes are followed by
 * adjustPositonInfo so that every area range follows the shift, and each step is recorded as a
 * FloatArea list in the thread cache under the floatarea key.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.report.RptVerDataSnapshotModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.business.sql.DimGroupKey;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

/**
 * float逻辑处理
 *
 */
public class AutoFloatWithoutViewHandle implements Serializable {

    public static final String DIMENDIONAME           = "dinemsioname";

    public static final String CLEARDATA              = "cleardata";

    /**
     * Thread-cache key whose value "col" makes isDirectHoriz report horizontal (column) floating;
     * cacheFloatType writes it.
     */
    public static final String FLOATTYPE              = "floattype";

    public static final String UPADTEEVT              = "updateevt";

    public static final String PROCESSING             = "processing";

    public static final String PASTEINDEX             = "pasteindex";

    /**
     * Thread-cache key for the list of AutoFloatLogicImpl.FloatArea records that clearNoDataRC,
     * clearNoValueRowOrCol and checkAndFloat each append to and store back.
     */
    public static final String floatarea              = "floatarea";

    /**
     * Thread-cache key set to true by clearNoDataRC when an insert was capped (the exceedMax flag
     * is present) and the net row or column change is not negative.
     */
    public static final String recordMax              = "recordMax";

    private static final long  serialVersionUID       = -7672698375019063787L;

    private TemplateModel                                             templateModel;

    private SpreadManager                                             sm;

    /**
     * Member details per dimension number, then per member number, as an attribute map;
     * checkAndFloat fills it through collectMemMsg and updateSheetModel reads its "simplename"
     * entries.
     */
    private Map<String, Map<String, Map<String, String>>>             result;

    private String                                                    reportOrgNumber;

    /**
     * Working row list for the current base point; checkAndFloat assigns it, checkHasFloat may
     * replace its contents, and collectMemMsg reads the final list.
     */
    private List<Row>                                                 rowslimitfix;

    /**
     * Area currently being floated; autoFloat sets it before any per-area helper runs, and the
     * helpers read it instead of taking a parameter.
     */
    private PositionInfo                                              positionInfo;

    /**
     * Base point currently being floated, set by autoFloat before each call to
     * clearFloatMemberAndValue, getRows, checkAndFloat and clearNoValueRowOrCol.
     */
    private BasePointInfo                                             basePointInfo;

    /**
     * Organization scheme id handed to the sorter in sortRowsBySetting; it stays 0 unless
     * setOrgSchemeId is called.
     */
    private long                                                      orgSchemeId             = 0L;

    /**
     * Resolves entity numbers through access() in updateSheetModel and supplies the main org id.
     * autoFloat casts it to OrgRelaMembSupplier whenever a result set has rows, so it must be of
     * that type in that case.
     */
    private IRelaMembSupplier<String, String>                         relaMembSupplier;

    private IRelaMembSupplier<String, String>                         periodSupplier;

    private String                                                    sceneNumber;

    private long                                                      modelId;

    /**
     * Recomputed from the template at the start of each autoFloat call; it controls alternate
     * ordering and drops intercompany sort settings in sortRowsBySetting.
     */
    private boolean                                                   isAlternateFloat        = false;

    /**
     * Data type cache for the model, fetched by autoFloat through getDataTypeThreadCache and
     * passed on to FloatDataProvider row queries.
     */
    private HashMap<String, DataTypeAcctCacheInfo>                    dataTypeMap;
    /**
     * When non-null, this pattern overrides the base point's own display pattern both in
     * checkAndFloat and when cell text is built in updateSheetModel.
     */
    private  PositionInfo.FloatMemDisplayPattern floatDisplayPattern = null;
    
    /**
     * When set, areas that carry extend info are loaded through it during autoFloat; when null,
     * those areas only run the float logic.
     */
    private ExtReportModelHandle extModelHandle;
    
    // 当前登录上下文组织信息
    public Pair<Long, String> currentOrgInfo;

    public PositionInfo.FloatMemDisplayPattern getFloatDisplayPattern() {
        return floatDisplayPattern;
    }
    public void setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern floatDisplayPattern) {
        this.floatDisplayPattern = floatDisplayPattern;
    }

    @SdkDeprecated
    public void clearEffectiveThreadCache() {
        // Removes the cached FloatArea list and the base-point match list, so a later run does not
        // append to or read the records of an earlier one.
        ThreadCache.remove(floatarea);
        ThreadCache.remove(MATCHBASEINFOWITHROWCOL);
    }

    @SdkDeprecated
    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public AutoFloatWithoutViewHandle() {

    }

    @SdkDeprecated
    public AutoFloatWithoutViewHandle(SpreadManager sm, TemplateModel templateModel) {
        this.sm = sm;
        this.templateModel = templateModel;
    }

    @SdkDeprecated
    public void setRelaMembSupplier(IRelaMembSupplier<String, String> relaMembSupplier) {
        this.relaMembSupplier = relaMembSupplier;
    }

    public void setPeriodSupplier(IRelaMembSupplier<String, String> periodSupplier) {
        this.periodSupplier = periodSupplier;
        // Also registers the supplier against sm, so sm must already be set, for example through
        // the two-argument constructor, before this is called.
        ReportSpecialVariableUtil.cachePeriodSupplier(this.sm, this.periodSupplier);
    }

    public RptVerDataSnapshotModel autoFloat(boolean isCsl, String orgNumber) {
        // Runs the full float without collecting a data snapshot.
        return autoFloat(isCsl, orgNumber, false);

    }

    public RptVerDataSnapshotModel autoFloat(boolean isCsl, String orgNumber, boolean isDataSnapshot ) {
        // Both values are computed once per call; dataTypeMap depends on modelId, so setModelId
        // has to be called first.
        isAlternateFloat = AutoFloatUtil.isAlternateFloat(templateModel);
        this.dataTypeMap = getDataTypeThreadCache(modelId);
        this.reportOrgNumber = orgNumber;
        // 1、主表按view查询分支
        Pair<Map<String, MDResultSet>, Map<String, SelectCommandInfo>> rsPair=Pair.onePair(new HashMap<>(16), new HashMap<>(16));
        Map<String, MDResultSet> setmap;
        // A snapshot model stored in the thread cache under "snapshotModel" supplies the result
        // sets in place of a fresh query.
        if(ThreadCache.exists("snapshotModel")) {
        	RptVerDataSnapshotModel snapshotModel= (RptVerDataSnapshotModel)ThreadCache.get("snapshotModel");
        	setmap=snapshotModel.getOlapSetMap();
        }else {
        rsPair = FloatDataProvider.queryMDResultSetMapByPageAndView2(sm, modelId, isDirectHoriz(),
                    relaMembSupplier, periodSupplier);
        setmap=rsPair.p1;
        }
        // The returned snapshot carries the OLAP result map only when isDataSnapshot is true;
        // otherwise an empty model is returned.
        RptVerDataSnapshotModel snapshotModel= new RptVerDataSnapshotModel();
        if(isDataSnapshot) {
        	snapshotModel.setOlapSetMap(setmap);
        }
        // Areas are visited in the order FloatLogicImpl gives for the current direction, because
        // each insert shifts the ranges of the areas that follow it.
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(),
                isDirectHoriz())) {
            this.positionInfo = ps;
            // 2、扩展体及其他关联报表自动加载
            if(this.positionInfo.getExtendInfo()!=null&&this.extModelHandle!=null) {
            	// In snapshot mode the method returns right after the first area with extend info,
            	// holding only that area's extended result map; later areas and the value pass do
            	// not run.
            	if(isDataSnapshot) {
            		Map<PositionInfo, EDResultSet> edResultSetMap= this.extModelHandle.autoLoadExtReport(sm, relaMembSupplier, positionInfo);
            		snapshotModel.setExtSetMap(edResultSetMap);
            		return snapshotModel;
            	}            		
            	this.extModelHandle.autoLoadExtReport(sm, relaMembSupplier, positionInfo);
            }
            // 3、浮动逻辑
            if (ps.getBasePoints() == null || ps.getBasePoints().isEmpty())
                continue;
            for (BasePointInfo bpi : FloatLogicImpl.sortBasePoint(ps.getBasePoints())) {
                this.basePointInfo = bpi;
                // 3.1、清除浮动成员及数据
                if (basePointInfo.getTopSettingOrder() != null && !basePointInfo.getTopSettingOrder().isEmpty()) {
                    List<String> floatnumber = new ArrayList<>();
                    for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
                        if (info.isFloated()) {
                            floatnumber.add(info.getDimension().getNumber());
                        }
                    }
                    clearFloatMemberAndValue(floatnumber);
                }
                List<String> dmNumberLis = getDmNumberLis();
                // A null list means the base point has no fixed-member position, so it is skipped.
                if (dmNumberLis == null)
                    continue;
                boolean isAddEIrpt = false;
                boolean isAddERAdj = false;
                // Finds the first floated process dimension that has a cached scope list under
                // "fdp.gfdf" plus its scope string. The flags then record whether that list
                // includes the member numbers EIRpt or ERAdj, and they are passed on to the row
                // query.
                for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
                    if (info.isFloated()
                            && info.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                        Object ns = ThreadCache.get("fdp.gfdf" + info.toScopeString());
                        if (ns == null)
                            continue;

                        String[] nums = (String[]) ns;
                        if (Lists.newArrayList(nums).contains("EIRpt"))
                            isAddEIrpt = true;
                        if (Lists.newArrayList(nums).contains("ERAdj"))
                            isAddERAdj = true;
                        break;
                    }
                }
                List<Row> rows = getRows(isCsl, setmap, isAddEIrpt, isAddERAdj);
                // 无数据且区域内没有数据域单元格时，按参数清理无值的行或列
                if (rows.isEmpty() && isNoRecord(setmap, bpi)
                        && !isBlankAreaNoCrossDimCell(bpi.getDataArea(ps))) {
                    if (ConfigServiceHelper.getBoolParam(modelId, "clearNoValueRowOrCol"))
                        clearNoValueRowOrCol();
                }
                           
                // 3.2、修正基准点信息
                AutoFloatUtil.fixBaseInfo(modelId, bpi);
                           
                // 3.3、校验当前的行列是否能浮动起来
                checkAndFloat(rows);
            }
            // 3.4、清除当前行列上已不存在的维度
            clearUnExitMember(ps);
        }
        // 4、根据realvalue填充单元格值
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Second pass: each area's base points are revisited after every insert has finished, so
        // the float data ranges read here are the final ones.
        for (PositionInfo pos : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), isDirectHoriz())) {

        	// 处理特殊期间或财年变量
        	 ReportSpecialVariableUtil.dealSpecialPeriodOrFyForSm(sm, periodSupplier, pos);

            for (BasePointInfo bp : FloatLogicImpl.sortBasePoint(pos.getBasePoints())) {
                // Result sets are keyed by each base point's original dynamic range, which stays
                // fixed while the sheet grows.
                SelectCommandInfo queryInfo = rsPair.p2.get(bp.getOriginalDynaRange());
                // MD查询结果集
                MDResultSet rs = rsPair.p1.get(bp.getOriginalDynaRange());
                // Skips base points with no result set or an empty fetch. Otherwise the rows are
                // converted to cell data and written into the area's float data range through
                // MDDataHandleService.
                if (rs == null || rs.getFetchSize() == 0)
                    continue;
                // MD查询结果集transfer
                Map<String, Object> dcResult = DCQueryHelper
                        .transMDRs2Data(queryInfo, rs, modelNumber, ((OrgRelaMembSupplier)relaMembSupplier).get_mainOrgId(), periodSupplier);
                // 浮动区域
                RangeModel floatDataRange = pos.getFloatdataArea(bp);
                // 通过MDDataHandler更新
                MDDataHandleService.updateCellValues(this.sm, floatDataRange,
                        MapInitHelper.ofMap(pos.getAreaRange(), dcResult),
                        relaMembSupplier);
            }
        }
        // Holds the OLAP map only when isDataSnapshot was requested.
        return snapshotModel;
    }

    /**
     * function: 主表浮动后，排查有维度而没有值的区域<br>
     *
     * @param sm
     */
    public void clearNoDataRC(SpreadManager sm) {
        // The direction comes from the sheet's own isHorizon flag here, not from the FLOATTYPE
        // thread-cache entry used by autoFloat.
        boolean isDir = sm.isHorizon() == 1;
        // Net row or column change over every base point: deletions subtract and repair insertions
        // add back.
        int finalSize = 0;
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), isDir)) {
            for (BasePointInfo basePointInfo : FloatLogicImpl.sortBasePoint(ps.getBasePoints())) {
                // Indices of rows or columns outside the original range that carry members but no
                // value.
                List<Integer> deledata = FloatLogicImpl.getHasMemNotValueRC_OutOriRange(sm, ps, basePointInfo);
                RangeModel range = new RangeModel(basePointInfo.getDynaRange());
                String rangeStr = basePointInfo.getDynaRange();
                RangeModel oriRange = new RangeModel(basePointInfo.getOriginalDynaRange());
                String originalDynaRange = basePointInfo.getOriginalDynaRange();
                RangeModel filloriRange = new RangeModel(originalDynaRange);
                int areaFloatSize = isDir ? range.getColSize() : range.getRowSize();
                int ori_AreaFloatSize = isDir ? oriRange.getColSize() : oriRange.getRowSize();
                // Skips when nothing is to be deleted, or when the area still has its original
                // size and every index would go. For example, an original size of 3, a current
                // size of 3 and 3 candidates is skipped.
                if (deledata.isEmpty() || areaFloatSize == ori_AreaFloatSize && deledata.size() == areaFloatSize) {
                    continue;
                }
                // Keeps one row or column when every index in the area would be deleted. For
                // example, 5 rows with 5 candidates drops the first candidate and deletes 4, so
                // the area never disappears.
                if (areaFloatSize == deledata.size() && areaFloatSize > 0) {
                    deledata.remove(0);
                }
                finalSize -= deledata.size();
                AskExcuteInfo excuteinfo = isDir
                        ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                        : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
                // The sheet is changed first and the position ranges second, so that the dynamic
                // range read below reflects the deletion.
                SpreadDataModel.adjustSheet(excuteinfo, sm);
                adjustPositonInfo(excuteinfo);
                List<AutoFloatLogicImpl.FloatArea> cache;
                if (ThreadCache.get(floatarea) != null) {
                    cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
                } else {
                    cache = new ArrayList<>(16);
                }
                // Records the deletion with an insert count of 0 and the indices that were
                // removed.
                cache.add(new AutoFloatLogicImpl.FloatArea(rangeStr, 0, basePointInfo.isDirectHoriz(), originalDynaRange,
                        basePointInfo.getDynaRange(), deledata));

                List<Integer> insertData = new ArrayList<>(16);
                // If the deletion leaves fewer rows or columns than the original range, the gap is
                // refilled at the current end. For example, an original size of 4, an area of 6
                // and 3 deletions gives 3 after deletion, so one row is inserted at the end index.
                if (areaFloatSize - deledata.size() < ori_AreaFloatSize) {
                    // Re-read after adjustPositonInfo, so it holds the size after the deletion and
                    // not the size captured above.
                    RangeModel cur_range = new RangeModel(basePointInfo.getDynaRange());
                    int cur_areaFloatSize = isDir ? cur_range.getColSize() : cur_range.getRowSize();
                    int repairRowSum = ori_AreaFloatSize - cur_areaFloatSize;
                    int endIndex = isDir ? cur_range.getX_end() : cur_range.getY_end();
                    for (int i = 0; i < repairRowSum; i++) {
                        insertData.add(endIndex);
                    }
                }
                // No repair is needed, so only the deletion record is stored.
                if (insertData.isEmpty()) {
                    ThreadCache.put(floatarea, cache);
                    continue;
                }
                originalDynaRange = basePointInfo.getOriginalDynaRange();
                finalSize += insertData.size();
                AskExcuteInfo insertExcuteinfo = isDir
                        ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertData)
                        : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertData);
                // Reverse insertion is used for the repair rows, which are added at the current
                // end index.
                insertExcuteinfo.setRev(true);
                SpreadDataModel.adjustSheet(insertExcuteinfo, sm);
                adjustPositonInfo(insertExcuteinfo);
                rangeStr = basePointInfo.getDynaRange();
                // Second record for the same base point, carrying the number of inserted rows or
                // columns and the range after both steps.
                cache.add(new AutoFloatLogicImpl.FloatArea(rangeStr, insertData.size(), basePointInfo.isDirectHoriz(),
                        originalDynaRange, basePointInfo.getDynaRange(), deledata));

                ThreadCache.put(floatarea, cache);
            }
        }
        // The exceedMax flag is set by insertRank when an insert was capped.
        if (finalSize >= 0 && ThreadCache.exists("exceedMax")) {
            ThreadCache.put(recordMax, true);
        }
    }

    /**
     * function: 清除单元格上已经不存在的维度<br>
     * 收集区域内所有单元格上的维度成员，从行或列维度域中移除单元格上已不存在的成员
     *
     * @param ps
     */
    private void clearUnExitMember(PositionInfo ps) {
        if(ps.getBasePoints()==null||ps.getBasePoints().isEmpty())
            return;
        // The direction of the first base point decides which domain is pruned: the column domain
        // for horizontal floating, otherwise the row domain.
        boolean isH = ps.getBasePoints().get(0).isDirectHoriz();
        Tuple<RowDimDomain, ColumnDimDomain> tu = sm.getAreaManager().getRowAndColDomainByPosition(ps);
        Multimap<String, String> map = HashMultimap.create();
        RangeModel pom = new RangeModel(ps.getAreaRange());
        // Here x walks columns and y walks rows, and getCell takes (row, column), which is why the
        // arguments appear as (y, x).
        for (int x = pom.getX_start(); x <= pom.getX_end(); x++) {
            for (int y = pom.getY_start(); y <= pom.getY_end(); y++) {
                Cell cell = sm.getBook().getSheet(0).getCell(y, x);
                if (cell.getMemberFromUserObject() != null){
                    cell.getMemberFromUserObject().forEach(m -> map.put(m.getDimension().getNumber(), m.getNumber()));
                }
            }
        }
        if(isH){
            if(tu.v != null){
                // HashMultimap returns an empty collection for a dimension with no hits, so every
                // member of a dimension absent from all cells is removed from the domain.
                tu.v.getDimensions().forEach(d -> d.getMembers().removeIf(next -> !map.get(d.getNumber()).contains(next.getNumber())));
            }
        }else {
            if(tu.k != null){
                tu.k.getDimensions().forEach(d -> d.getMembers().removeIf(next -> !map.get(d.getNumber()).contains(next.getNumber())));
            }
        }
    }
    //清除行或列
    private void clearFloatMemberAndValue(List<String> floatnumber){
        // Points returned by getFloatFirst keep their fixed-dimension members in collectCell;
        // every other cell in the cleared ranges loses all of its members.
        TemplateScanMemberService service=new TemplateScanMemberService(this.sm, this.templateModel);
        Set<Point> points= service.getFloatFirst(this.sm);
        String dynaRange = this.basePointInfo.getDynaRange();
        String areaRange = this.positionInfo.getAreaRange();
        RangeModel dynaRangeModel = SpreadAreaUtil.getRangModel(dynaRange);
        RangeModel areaRangModel = SpreadAreaUtil.getRangModel(areaRange);
        String realRange = "";
        // Builds the band that crosses the whole area: horizontal floating takes the dynamic
        // range's columns with the area's rows, and vertical floating takes the area's columns
        // with the dynamic range's rows. For example, dynamic C5:E5 in area A1:F10 gives columns C
        // to E over rows 1 to 10.
        if (basePointInfo.isDirectHoriz()) {
            realRange = ExcelUtils.xy2Pos(dynaRangeModel.getX_start(), areaRangModel.getY_start())+":"+ExcelUtils.xy2Pos(dynaRangeModel.getX_end(), areaRangModel.getY_end());
        } else {
            realRange = ExcelUtils.xy2Pos(areaRangModel.getX_start(), dynaRangeModel.getY_start())+":"+ExcelUtils.xy2Pos(areaRangModel.getX_end(), dynaRangeModel.getY_end());
        }
        collectCell(points, SpreadAreaUtil.getRangModel(realRange),floatnumber);
        // A second pass over the dynamic range itself also covers any of its cells that lie
        // outside the band.
        collectCell(points, dynaRangeModel,floatnumber);
    }
    /**
     * Clears the value, the change flag and the data-domain flag of every cell in the range. Cells
     * in points lose only their members of the listed floated dimensions, while all other cells
     * lose every member plus their floatmember and seqobject entries.
     */
    private void collectCell(Set<Point> points, RangeModel rangeModel,List<String> floatnumber){
        for (int rowIndex = rangeModel.getY_start(); rowIndex <= rangeModel.getY_end(); rowIndex++) {
            for (int colIndex = rangeModel.getX_start(); colIndex <= rangeModel.getX_end(); colIndex++) {
                Cell cell = getEffectiveSheet().getCell(rowIndex, colIndex);
                // Point takes the column before the row, matching how the points set is built.
                Point point=new Point(cell.getCol(),cell.getRow());
                cell.setValue(null);
                cell.setChangeVal(false);
                cell.setMdDataDomain(false);
                if(points.contains(point)){
                    List<IDimMember> userObject = cell.getMemberFromUserObject();
                    if(null != userObject){
                        Iterator<IDimMember> iterator = userObject.iterator();
                        while (iterator.hasNext()){
                            IDimMember dimMember = iterator.next();
                            // Removal goes through the iterator because the member list is being
                            // walked at the same time.
                            if(floatnumber.contains(dimMember.getDimension().getNumber())){
                                iterator.remove();
                            }
                        }
                    }
                }else{
                    cell.clearMembersOfUserObject();
                    if(cell.getUserObject().containsKey("floatmember")){
                        cell.removeUserObject("floatmember");
                    }
                    if(cell.getUserObject().containsKey("seqobject")){
                        cell.removeUserObject("seqobject");
                    }
                }
            }
        }
    }

    /**
     * function: 主表返回查询维度没有数据判断<br>
     *
     * @param valueMap
     * @param bp
     * @return
     */
    private boolean isNoRecord(Map<String, MDResultSet> valueMap, BasePointInfo bp) {
        // Looks at the leaf result set first and then at the one keyed with the "unleaf" suffix;
        // the method returns true only when both are missing or have a count of 0 or less.
        MDResultSet rs = valueMap.get(bp.getOriginalDynaRange());
        boolean isNoRecord = rs == null || rs.getCount() <= 0;

        rs = valueMap.get(bp.getOriginalDynaRange() + "unleaf");

        return isNoRecord && (rs == null || rs.getCount() <= 0);
    }

    /**
     * function: 非合并单元格非空白校验<br>
     *
     * @param range
     * @return
     */
    private boolean isBlankAreaNoCrossDimCell(RangeModel range) {
        // 区域内没有数据域单元格时返回true
        Recorder<Boolean> bool = new Recorder<>(false);
        // The predicate returns true at the first data-domain cell, which ends the walk, so the
        // recorder ends true exactly when such a cell exists. An empty range therefore counts as
        // blank.
        getEffectiveSheet().iteratorRangeByPredicateBreak(range.getY_start(), range.getY_end(),
                range.getX_start(), range.getX_end(), cell -> {
                    bool.setRecord(cell.isMdDataDomain());
                    return cell.isMdDataDomain();
                });
        return !bool.getRecord();
    }

    /**
     * function: 浮动区域合并单元格整行整列清空<br>
     */
    private void clearNoValueRowOrCol() {
        // Rebuilds the dynamic range as empty rows or columns of the original size: rows are
        // inserted at the current end first, then every old index is deleted.
        String range = this.basePointInfo.getDynaRange();
        RangeModel rangeModel = new RangeModel(this.basePointInfo.getDynaRange());
        RangeModel originaldynaRange = new RangeModel(this.basePointInfo.getOriginalDynaRange());
        List<Integer> deledata = new ArrayList<>(10);
        List<Integer> insertdata = new ArrayList<>(10);
        // Size of the original dynamic range along the float direction. For example, original rows
        // 10 to 11 give 2.
        int originacolorrow = basePointInfo.isDirectHoriz()
                ? (originaldynaRange.getX_end() - originaldynaRange.getX_start() + 1)
                : (originaldynaRange.getY_end() - originaldynaRange.getY_start() + 1);

        if (basePointInfo.isDirectHoriz()) {
            // Marks every old index except the last for deletion. The last index is added shifted
            // by the original size, which is where it ends up after the insert below runs first.
            // For example, rows 10 to 14 with an original size of 2 give 10, 11, 12, 13 and 16.
            for (int i = rangeModel.getX_start(); i < rangeModel.getX_end(); i++) {
                deledata.add(i);
            }
            deledata.add(rangeModel.getX_end() + originacolorrow);
        } else {
            for (int i = rangeModel.getY_start(); i < rangeModel.getY_end(); i++) {
                deledata.add(i);
            }
            deledata.add(rangeModel.getY_end() + originacolorrow);
        }

        // Every new row or column goes in at the current end index, once per original slot.
        int start2insert = basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end();
        for (int i = 0; i < originacolorrow; i++) {
            insertdata.add(start2insert);
        }

        // 1.执行插入操作
        AskExcuteInfo insexcuteinfo = basePointInfo.isDirectHoriz()
                ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
                : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        // The continuation flag is set only for row inserts.
        if (!basePointInfo.isDirectHoriz()) {
            insexcuteinfo.setCon(true);
        }
        insexcuteinfo.setRev(AutoFloatLogicImpl.isRev);
        adjustSheetModelAndJs(insexcuteinfo);

        // 2.执行删除操作
        AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz()
                ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
                : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
        // Deletion runs after the insertion because the shifted last index computed above assumes
        // the inserted rows are already present.
        adjustSheetModelAndJs(excuteinfo);

        // 3.缓存当前操作浮动信息
        List<AutoFloatLogicImpl.FloatArea> cache;
        if (ThreadCache.get(floatarea) != null) {
            cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
        } else {
            cache = new ArrayList<>(16);
        }
        // Indices are sorted ascending before they are recorded.
        deledata.sort(Comparator.naturalOrder());
        AutoFloatLogicImpl.FloatArea floatArea = new AutoFloatLogicImpl.FloatArea(range, insertdata.size(),
                basePointInfo.isDirectHoriz(), this.basePointInfo.getOriginalDynaRange(),
                this.basePointInfo.getDynaRange(), deledata);
        // Marks this record as an insert followed by a deletion and not a deletion first.
        floatArea.setDel_pre(false);
        cache.add(floatArea);
        ThreadCache.put(floatarea, cache);
    }

    /**
     * function: 校验当前的行列是否能浮动起来 {@code checkAndFloat<br>}
     *
     * @param rows
     */
    private void checkAndFloat(List<Row> rows) {
        // 1、得到浮动位置和浮动区域
        Map<Integer, List<IDimMember>> fixmem = this.basePointInfo.getFixMemberPosition();
        Set<Map.Entry<Integer, List<IDimMember>>> fixmemset = fixmem.entrySet();
        String range = this.basePointInfo.getDynaRange();
        String originalDynaRange = this.basePointInfo.getOriginalDynaRange();
        // Start and end of the dynamic range along the float direction: columns for horizontal
        // floating, rows otherwise.
        int rangestartindex = this.basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[0])
                : ExcelUtils.pos2Y(range.split(":")[0]);
        int rangeendindex = this.basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
        // Cross-axis index of the area's start position, which is added to the fixed-member offset
        // to locate the scanned line.
        int startvalueindex = this.basePointInfo.isDirectHoriz()
                ? ExcelUtils.pos2Y(this.positionInfo.getStartPosition().split(":")[0])
                : ExcelUtils.pos2X(this.positionInfo.getStartPosition().split(":")[0]);
        // Size of the dynamic range across the float direction. For example, horizontal C3:F5
        // gives 5 - 3 + 1 = 3; sortRowsBySetting uses it to tell float-line sort settings from
        // fixed-dimension ones.
        int floatAreaNumber = this.basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(range.split(":")[1]) - ExcelUtils.pos2Y(range.split(":")[0]) + 1
                : ExcelUtils.pos2X(range.split(":")[1]) - ExcelUtils.pos2X(range.split(":")[0]) + 1;
        List<String> floatnumber = new ArrayList<>();
        // Returns before floatnumber is filled, so nothing is filtered or inserted when the base
        // point has no fixed positions.
        if (fixmemset.isEmpty())
            return;
        // 2、过滤根据隐藏成员和过滤条件得到的数据
        filterFloatDim(rows, floatnumber);

        // 3、展示显示数据为固定维度成员的存量数据
        if (!this.basePointInfo.getShowFloatMember(this.positionInfo)) {
            // When floated members are hidden, only rows matching a fixed member combination on
            // some cell are kept.
            rows = filterByFixMembers(rows);
        }
        // An empty row list clears the floated members and values in the area; floatnumber is
        // already filled at this point.
        if (rows.isEmpty()) {
        	 // 清空行或列
            clearFloatMemberAndValue(floatnumber);
            return;
        }

        // A top sort setting is applied before the check below, so checkHasFloat merges rows that
        // are already in sorted order.
        if (this.basePointInfo.getTopSettingOrder() != null && !this.basePointInfo.getTopSettingOrder().isEmpty()) {
            rows = sortRowsBySetting(rows, floatAreaNumber);
        }

        // 4.行列高效校验逻辑
        this.rowslimitfix = rows;
        // A true result means data-domain cells were found but no grouped rows were left. The base
        // point is then recorded with zero inserts and the deleted indices, and floating stops.
        if (checkHasFloat(fixmem.keySet().iterator().next(), floatnumber, rangestartindex, rangeendindex,
                startvalueindex)) {
            // 4.1 存储没有值的浮动列
            List<AutoFloatLogicImpl.FloatArea> cache;
            if (ThreadCache.get(floatarea) != null) {
                cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
            } else {
                cache = new ArrayList<>(16);
            }
            cache.add(new AutoFloatLogicImpl.FloatArea(range, 0, basePointInfo.isDirectHoriz(), originalDynaRange,
                    this.basePointInfo.getDynaRange(), this.deledata));
            ThreadCache.put(floatarea, cache);
            // Cleared after use so that deletions from this base point do not leak into the next
            // one.
            this.deledata.clear();
            return;
        }

        // 5. 未定义浮动维度排序时，按浮动维度默认排序
        if (this.basePointInfo.getTopSettingOrder() == null || basePointInfo.getTopSettingOrder().isEmpty()) {
            // Without a sort setting, rows fall back to the default ordering of the floated
            // dimensions.
            this.rowslimitfix = FloatDataProvider.sortRowByDim(this.rowslimitfix, floatnumber.toArray(new String[0]));
            rows = this.rowslimitfix;
        }
        // 字段交替排序
        rows = AutoFloatUtil.alternateFloatData(rows, floatnumber, isAlternateFloat);

        // Keeps the alternated order for collectMemMsg.
        this.rowslimitfix = rows;
        
        // 6.根据浮动维度集合分组
        Map<MemberGroupKey, List<Row>> rowMap = toRowMap(rows, floatnumber);
        // Gives each floated dimension's position inside the group keys built from floatnumber,
        // which updateSheetModel uses to read a member number.
        DimGroupKey dimkey = new DimGroupKey(floatnumber);
        // 7.获取到插入位置
        int start2insert = findStart2insertIndex(this.basePointInfo.getDynaRange(),
                this.basePointInfo.isDirectHoriz());
        // The display pattern stored on the base point comes from the handler-level override when
        // one is set, otherwise from the base point's pattern for this area.
        if(floatDisplayPattern != null) {
            this.basePointInfo.setFloatMemDisplayPattern(floatDisplayPattern);
        }else{
            this.basePointInfo.setFloatMemDisplayPattern(this.basePointInfo.getFloatMemDisplayPattern(this.positionInfo));
        }
		
        // Member details, including short names, for the final rows, filtered by the sheet's
        // common filter members.
        this.result = FloatLogicImpl.collectMemMsg(this.rowslimitfix,this.basePointInfo,this.modelId,this.sm.getFilter().getCommonFilterDim2MembNums());
        // 8.行列插入逻辑
        List<AutoFloatLogicImpl.FloatArea> cache;
        if (ThreadCache.get(floatarea) != null) {
            cache = (List<AutoFloatLogicImpl.FloatArea>) ThreadCache.get(floatarea);
        } else {
            cache = new ArrayList<>(16);
        }
        // Inserts enough rows or columns for one per group, less those already in place, and
        // returns how many were actually inserted after the size cap.
        int insertSum = insertRank(start2insert, rowMap.size(), this.basePointInfo.getDynaRange(),
                this.basePointInfo.isDirectHoriz(), AutoFloatLogicImpl.isRev);
        cache.add(new AutoFloatLogicImpl.FloatArea(range, insertSum, basePointInfo.isDirectHoriz(), originalDynaRange,
                this.basePointInfo.getDynaRange(), this.deledata));
        this.deledata.clear();
        ThreadCache.put(floatarea, cache);
        // 9.更新sheetModel
        RangeModel rangeModel = new RangeModel(this.basePointInfo.getDynaRange());
        // One row or column per group, starting at the insert point; the LinkedHashMap keeps the
        // sorted first-seen order of the groups.
        for (MemberGroupKey dimlist : rowMap.keySet()) {
            updateSheetModel(dimlist, start2insert, rangeModel, dimkey);
            start2insert++;
        }
    }

    /**
     * Turns the base point's top settings, each with top, orderby and sortorder values, into sort
     * settings and sorts the rows with FloatDataProvider.Sorter. With no usable setting the rows
     * are returned unchanged.
     */
    private List<Row> sortRowsBySetting(List<Row> rows, int floatAreaNumber) {
        // 浮动维度排序
        List<Map<String, Object>> maps = basePointInfo.getTopSettingOrder();
        // Maps every inner line offset, floated or not, to its dimension number, so that an
        // orderby value can be resolved to a dimension.
        Map<Integer, String> floatnumbers = new HashMap<>(16);
        boolean isOrgFloat = false;
        boolean isIcFloat = false;
        int index = -1;
        // 将偏移量和浮动维度相对应
        for (BasePointInnerLineInfo info : basePointInfo.getBasePointInnerLineInfo()) {
            String dimNum = info.getDimension().getNumber();
            floatnumbers.put(info.getOffset(), dimNum);
            // Records the offset of a floated intercompany line; an offset of -1 stays when there
            // is none.
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) && info.isFloated()) {
                index = info.getOffset();
                isIcFloat = true;
            }
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && info.isFloated()) {
                isOrgFloat = true;
            }
        }

        List<FloatDataProvider.SortSetting> sortSettings = new ArrayList<>(16);
        // 收集预排序的维度
        for (Map<String, Object> topSetting : maps) {
            Integer top = Integer.parseInt(String.valueOf(topSetting.get("top")));
            Integer orderby = Integer.parseInt(String.valueOf(topSetting.get("orderby")));
            String sortorder = String.valueOf(topSetting.get("sortorder"));
            // orderby超过了浮动排序行/列数，说明是固定维度排序（存量数据维度排序）
            if (orderby >= floatAreaNumber) {
                if (isAlternateFloat && isIcFloat && isOrgFloat && index == orderby) {
                    continue;
                }
                sortSettings.add(new FloatDataProvider.SortSetting(top, orderby, Integer.parseInt(sortorder), ""));
            } else {
                // 没有在浮动行/列找到该序号相应的维度，则直接过滤
                if (floatnumbers.get(orderby) != null) {
                    if (isAlternateFloat && isIcFloat && isOrgFloat
                            && DimTypesEnum.INTERCOMPANY.getNumber().equals(floatnumbers.get(orderby))) {
                        continue;
                    }
                    sortSettings.add(new FloatDataProvider.SortSetting(top, orderby, Integer.parseInt(sortorder),
                            floatnumbers.get(orderby)));
                }
            }
        }
        if (CollectionUtils.isEmpty(sortSettings)) {
            return rows;
        }
        // The pattern index is read once and handed to the sorter through a supplier that always
        // returns it.
        int pattern = basePointInfo.getFloatMemDisplayPattern(positionInfo).getIndex();
        Supplier<Integer> sortbyer = () -> {
            return pattern;
        };
        FloatDataProvider.Sorter sorter = new FloatDataProvider.Sorter(sortSettings, rows, basePointInfo, modelId,
                sortbyer, positionInfo);
        // The scheme id and current org info are passed to the sorter before sortByStream runs.
        sorter.setSchemeId(orgSchemeId);
        sorter.setCurrentOrgInfo(getCurrentOrgInfo());
        sorter.sortByStream();
        return sorter.getRows();
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    /**
     * 浮动区域坐标
     * */
    public static class FloatArea implements Serializable {
        private static final long serialVersionUID  = -1747362576387113944L;

        /**
         * True only when set through the two-argument constructor; the range constructor leaves it
         * false.
         */
        private                 boolean isHasFloat                  = false;

        private                 String  dynaRange;

        private                 String  originalDynaRange;

        /**
         * 浮动区域的始X
         */
        private                 int     originalStartIndex          = 0;

        /**
         * 浮动区域终X
         */

        private                 int     originalendIndex            = 0;

        /**
         * 浮动最终区域的始X、Y轴坐标
         *
         */
        private                 int     dynaStartindex              = 0;

        /**
         * 浮动最终区域的终X、Y轴坐标
         */
        private                 int     dynaEndindex                = 0;

        /**
         * 浮动大小
         */
        private                 int     floatSize                   = 0;

        /**
         * 行列字典表长度
         */
        private                 int     rowMapSize                  = 0;

        /**
         * 浮动后剩余空格的填充类型
         *
         */
        private                 int     needBlankFloat              = 0;

        private                 boolean isCol                       = false;

        private                 List<Integer> deledata             = new ArrayList<>();

        /**
         * Derives the dynamic start, end and size from dynaRange, which must be in "start:end"
         * form. needBlankFloat compares the original size to rowMapSize: 0 when the original is
         * larger by 2 or more, 1 when larger by exactly 1, and 2 when equal or smaller. For
         * example, an original range 3 to 7 (size 5) gives 0 with 3 groups, 1 with 4, and 2 with 5
         * or 6.
         */
        public FloatArea(int originalStartIndex, int originalendIndex, int rowMapSize, boolean isCol,
                         String originalDynaRange, String dynaRange, List<Integer> deledata) {
            this.originalDynaRange = originalDynaRange;
            this.dynaRange = dynaRange;
            this.originalStartIndex = originalStartIndex;
            this.originalendIndex = originalendIndex;
            this.rowMapSize = rowMapSize;
            int tempfloatsize = originalendIndex - originalStartIndex + 1;
            // isCol selects column letters (X) and otherwise row numbers (Y).
            dynaStartindex = isCol ? ExcelUtils.pos2X(dynaRange.split(":")[0]) : ExcelUtils.pos2Y(dynaRange.split(":")[0]);
            dynaEndindex = isCol ? ExcelUtils.pos2X(dynaRange.split(":")[1]) : ExcelUtils.pos2Y(dynaRange.split(":")[1]);
            floatSize = dynaEndindex - dynaStartindex + 1;
            if (tempfloatsize - rowMapSize >= 2) {
                needBlankFloat = 0;
            } else if (tempfloatsize == rowMapSize) {
                needBlankFloat = 2;
            } else if (tempfloatsize - rowMapSize == 1) {
                needBlankFloat = 1;
            } else {
                needBlankFloat = 2;
            }
            this.isCol = isCol;
            // Copies the elements into this record's own list, so later changes to the caller's
            // list do not reach it.
            this.deledata.addAll(deledata);
        }

        public FloatArea(List<Integer> deledata, boolean isHasFloat) {
            // Stores the caller's list itself rather than a copy.
            this.deledata = deledata;
            this.isHasFloat = isHasFloat;
        }

        public boolean isHasFloat() {
            return isHasFloat;
        }

        public String getDynaRange() {
            return dynaRange;
        }

        public String getOriginalDynaRange() {
            return originalDynaRange;
        }

        public int getOriginalStartIndex() {
            return originalStartIndex;
        }

        public int getOriginalendIndex() {
            return originalendIndex;
        }

        public int getDynaStartindex() {
            return dynaStartindex;
        }

        public int getDynaEndindex() {
            return dynaEndindex;
        }

        public int getFloatSize() {
            return floatSize;
        }

        public int getRowMapSize() {
            return rowMapSize;
        }

        public int getNeedBlankFloat() {
            return needBlankFloat;
        }

        public boolean isCol() {
            return isCol;
        }

        public List<Integer> getDeledata() {
            return deledata;
        }
    }

    /**
     * function: 展示显示数据为固定维度成员的存量数据<br>
     *
     * @param rows
     * @return
     */
    private List<Row> filterByFixMembers(List<Row> rows) {
        // Collects, in fixed-position order, the rows whose fixed-dimension members match some
        // fixed position's members.
        List<Row> realrows = new ArrayList<>(10);
        // 1、根据单元格固定值数的比较情况生成rowMap
        List<IDimMember> samplemems = this.basePointInfo.getFixMemberPosition().values().iterator().next();
        if(samplemems.isEmpty()) {
            return rows;
        }
        List<String> fixdim = new ArrayList<>(samplemems.size());
        for (IDimMember m : samplemems) {
            fixdim.add(m.getDimension().getNumber());
        }
        Map<MemberGroupKey, List<Row>> rowMap = toRowMap(rows, fixdim);
        // 2、获取每个单元格上维度组合的唯一组合键key
        for (List<IDimMember> members : this.basePointInfo.getFixMemberPosition().values()) {
            List<Object> objMembers = new ArrayList<>(10);
            for (IDimMember m : members) {
                String memNum = m.getNumber();
                // Any translation currency, the LastPeriod period, any process member, or LastYear
                // on the fiscal year when period is not a fixed dimension makes the method return
                // the rows unfiltered.
                if (DimTypesEnum.CURRENCY.getNumber().equals(m.getDimension().getNumber())
                        && CurrencyTool.isTransCurrency(memNum))
                    return rows;
                if (PresetConstant.PERIOD_DIM.equals(m.getDimension().getNumber())
                        && "LastPeriod".equals(memNum))
                    return rows;
                if (PresetConstant.PROCESS_DIM.equals(m.getDimension().getNumber()))
                    return rows;
                if (!fixdim.contains(PresetConstant.PERIOD_DIM)
                        && PresetConstant.FY_DIM.equals(m.getDimension().getNumber())
                        && "LastYear".equals(memNum))
                    return rows;
                objMembers.add(memNum);
            }
            MemberGroupKey key = MemberGroupKey.create(objMembers);
            // 3、过滤到rowMap与key相应的维度组合列key的集合
            List<Row> list = rowMap.get(key);
            if (list != null) {
                realrows.addAll(list);
            }
        }
        return realrows;
    }

    /**
     * function: 过滤根据隐藏成员和过滤条件得到的数据<br>
     * 1、按照隐藏成员递归过滤
     * 2、按照过滤条件过滤
     */
    private void filterFloatDim(List<Row> rows, List<String> floatnumber) {
        // 1、将各个行列偏移量集合相应的浮动维度后存入floatnumber中
        for (BasePointInnerLineInfo info : this.basePointInfo.getBasePointInnerLineInfo()) {
            // Filled in inner line order, which later fixes the column order of the group keys and
            // DimGroupKey.
            if (info.isFloated()) {
                floatnumber.add(info.getDimension().getNumber());
            }
        }
        // 2、根据隐藏逻辑过滤无用“系统”行，再按过滤条件过滤
        long orgId = 0l;
        if (this.relaMembSupplier instanceof OrgRelaMembSupplier)
            orgId = ((OrgRelaMembSupplier) this.relaMembSupplier).get_mainOrgId();

        // Returns nothing, so its filtering reaches the caller through the rows list.
        HideLogicImpl.filterRows(rows, this.basePointInfo, this.sm, this.modelId, orgId);
    }

    /**
     * function: 获取到单元格上的固定维度的集合<br>
     *
     * @return
     */
    private List<String> getDmNumberLis() {
        // Only the first fixed position is read, so its dimension numbers stand for all positions.
        Iterator<List<IDimMember>> it = this.basePointInfo.getFixMemberPosition().values().iterator();
        List<String> dmNumberLis = new ArrayList<>(10);
        if (it.hasNext()) {// 全固定浮动时，存在获取为空的情况
            List<IDimMember> dmList = it.next();
            for (IDimMember dm : dmList) {
                dmNumberLis.add(dm.getDimension().getNumber());
            }
            return dmNumberLis;
        }
        // Null, not an empty list, signals that there is no fixed position; autoFloat skips the
        // base point on null.
        return null;
    }

    /**
     * function: 获取到数据<br>
     *
     * @param isCsl
     * @param setmap
     */
    private List<Row> getRows(boolean isCsl, Map<String, MDResultSet> setmap) {
        return getRows(isCsl, setmap, false, false);
    }

    /**
     * The consolidation path always queries by area and then cleans offset data with the main org
     * id, marking whether an "Offset" entry is in the thread cache. Otherwise directions 1 and 2
     * query by area, and any other direction reads the result set stored under the original
     * dynamic range.
     */
    private List<Row> getRows(boolean isCsl, Map<String, MDResultSet> setmap, boolean isAddEIrpt, boolean isAddERAdj) {
        List<Row> rows;
        // 流量表与非流量表处置逻辑区分
        if (isCsl) {
            rows = FloatDataProvider.getResultRowByArea(this.templateModel, this.sm, setmap, positionInfo,
                    basePointInfo, dataTypeMap, isAddEIrpt, isAddERAdj);
            //对抵消数据做处理
            long orgId = 0;
            if (this.relaMembSupplier instanceof OrgRelaMembSupplier)
                orgId = ((OrgRelaMembSupplier) this.relaMembSupplier).get_mainOrgId();
            OffsetLogicImpl.cleanMdData(sm, templateModel, positionInfo, basePointInfo, rows, ThreadCache.get("Offset") != null, orgId);
        } else {
            if (this.basePointInfo.getDirect() == 1 || this.basePointInfo.getDirect() == 2) {
                rows = FloatDataProvider.getResultRowByArea(this.templateModel, this.sm, setmap, positionInfo,
                        basePointInfo, dataTypeMap, isAddEIrpt, isAddERAdj);
            } else {
                rows = FloatDataProvider.getResultRowByArea(setmap, this.basePointInfo.getOriginalDynaRange(), isAddEIrpt, isAddERAdj);
            }
        }

        return rows;
    }

    /**
     * Indices deleted by checkHasFloat for the current base point, passed into the FloatArea
     * record and then cleared by checkAndFloat.
     */
    private List<Integer> deledata = new ArrayList<>();

    /**
     * Thread-cache key for the base-point match list built during insertRank;
     * clearEffectiveThreadCache removes it.
     */
    private static final String            MATCHBASEINFOWITHROWCOL      = "matchbaseinfowithrowcol";

    /**
     * function: 校验当前高效行列及数据提取情况<br>
     *
     * @param entryKey
     * @param floatnumber
     * @param rangestartindex
     * @param rangeendindex
     * @param startvalueindex
     * @return
     */
    private boolean checkHasFloat(int entryKey, List<String> floatnumber, int rangestartindex,
                                  int rangeendindex, int startvalueindex) {
        // 1、变量初始化
        Map<MemberGroupKey, List<Row>> mapData = null;
        // Local list of unmatched indices, kept apart from the field of the same name, which
        // receives only those actually deleted.
        List<Integer> deledata = new ArrayList<>(10);
        int moneyColIndex = -1;
        boolean gobyfilter = false;
        List<Pair<String, String>> k = new ArrayList<>(10);
        boolean floatEntity;
        // 2、遍历起始点与终点之间的区域，比较维度与MD得到的维度组合结果
        for (int i = rangestartindex; i <= rangeendindex; i++) {
            Cell cell = this.basePointInfo.isDirectHoriz()
                    ? getEffectiveSheet().getCell(startvalueindex + entryKey, i)
                    : getEffectiveSheet().getCell(i, startvalueindex + entryKey);
            // Only data-domain cells take part; other cells neither match nor get deleted.
            if (cell.isMdDataDomain()) {
                gobyfilter = true;
                // a、获取单元格上所有维度
                List<IDimMember> mems = cell.getMemberFromUserObject();
                if (mems == null || mems.isEmpty())
                    continue;
                // b、获取各个维度的numberPair
                floatEntity = false;
                // Builds (dimension, member) pairs for the cell's floated dimensions, followed by
                // an extra entity pair when the cell holds an "entity" user object.
                for (IDimMember mem : mems) {
                    if (floatnumber.contains(mem.getDimension().getNumber())) {
                        k.add(Pair.onePair(mem.getDimension().getNumber(), mem.getNumber()));
                        if (DimTypesEnum.ENTITY.getNumber().equals(mem.getDimension().getNumber())) {
                            floatEntity = true;
                        }
                    }
                }
                if (cell.getUserObject("entity") != null) {
                    k.add(Pair.onePair(DimTypesEnum.ENTITY.getNumber(),
                            (String) cell.getUserObject("entity")));
                }
                // c、根据数据分组映射得到mapData
                if (mapData == null) {
                    moneyColIndex = rowslimitfix.get(0).getColIndex(FacTabFieldDefEnum.FIELD_MONEY.getField());
                    List<String> dims = new ArrayList<>(k.size());
                    for (Pair<String, String> p : k) {
                        dims.add(p.p1.toString());
                    }
                    mapData = toRowMap(rowslimitfix, dims);
                }
                // d、构建MemberGroupKey进行查询merge条件
                List<Object> members = new ArrayList<>(k.size());
                for (Pair<String, String> p : k) {
                    members.add(p.p2);
                }
                MemberGroupKey key = MemberGroupKey.create(members);
                // map中能查询到则进行merge操作，不存在则记录
                if (mapData.containsKey(key)) {
                    FloatDataProvider.dealRowByPack(mapData, key, cell, moneyColIndex);
                } else {
                    deledata.add(i);
                }
            }
            // Cleared for every index, so pairs never carry over to the next cell.
            k.clear();
        }
        if (!deledata.isEmpty()) {
            // Only deletion indices before the last row or column that still has a value are
            // actually removed.
            List<Integer> clearData = dealFloatBlankRowCol(rangestartindex, rangeendindex, deledata);// 真正删除无数据的行或列
            this.deledata.addAll(clearData);
        }
        if (gobyfilter) {
            if (mapData == null || mapData.isEmpty()) {
                return true;
            }
            // rowslimitfix is replaced by the rows still held in mapData after the merges.
            rowslimitfix.clear();
            for (List<Row> rs : mapData.values()) {
                rowslimitfix.addAll(rs);
            }
        }
        return false;
    }

    /**
     * function: 处理浮动合并单元格是否还存储单元格上维度，权限过滤后是否为空<br>
     *
     * @param rangestartindex
     * @param rangeendindex
     * @param deledata
     */
    private List<Integer> dealFloatBlankRowCol(int rangestartindex, int rangeendindex, List<Integer> deledata) {
        // Always works on sheet 0.
        Sheet sheet = sm.getBook().getSheet(0);
        // 1、重置无数据的行列
        if (this.basePointInfo.isDirectHoriz()) {
            for (Integer del_num : deledata) {
                sheet.resetColumn(del_num);
            }
        } else {
            for (Integer del_num : deledata) {
                sheet.resetRow(del_num);
            }
        }

        // 2、从末尾向前查找最后一个有值的行列
        int lastHasVauleIndex = 0;
        if (this.basePointInfo.isDirectHoriz()) {
            for (int cur_Index = rangeendindex; cur_Index >= rangestartindex; cur_Index--) {
                for (Cell cell : sheet.getCol(cur_Index)) {
                    if (cell.getValue() != null) {
                        lastHasVauleIndex = cur_Index;
                        break;
                    }
                }
                if (lastHasVauleIndex != 0) {
                    break;
                }
            }
        } else {
            for (int cur_Index = rangeendindex; cur_Index >= rangestartindex; cur_Index--) {
                for (Cell cell : sheet.getRow(cur_Index)) {
                    if (cell.getValue() != null) {
                        lastHasVauleIndex = cur_Index;
                        break;
                    }
                }
                if (lastHasVauleIndex != 0) {
                    break;
                }
            }
        }
        int final_LastHasVauleRow = lastHasVauleIndex;
        // Keeps only indices below that last value. For example, a range of 5 to 9 with candidates
        // 6, 8 and 9 and a value left in 7 deletes only 6; when nothing holds a value, none is
        // deleted.
        List<Integer> clearData = deledata.stream().filter(d -> d.intValue() < final_LastHasVauleRow)
                .collect(Collectors.toList());
        AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz()
                ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, clearData)
                : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, clearData);
        adjustSheetModelAndJs(excuteinfo);
        return clearData;
    }

    /**
     * function: 更新SheetModel<br>
     *
     * @param dimlist
     * @param startIndex
     * @param rangeModel
     * @param dimkey
     */
    private void updateSheetModel(MemberGroupKey dimlist, int startIndex, RangeModel rangeModel, DimGroupKey dimkey) {
        // Row and column are worked out per inner line: one axis from the insert index and the
        // other from the range start plus the line offset.
        int row = 0;
        int col = 0;
        List<IDimMember> members = new ArrayList<>(10);
        // 1、行列浮动
        for (BasePointInnerLineInfo info : this.basePointInfo.getBasePointInnerLineInfo()) {
            if (info.isFloated()) {
                members.clear();
                int offset = info.getOffset();
                // Hidden lines are written at offset 0, and sequence lines with offset -1 are too.
                if (info.isIshide())
                    offset = 0;
                if (info.isSeq() && offset == -1)
                    offset = 0;
                // a、获取行列索引
                if (this.basePointInfo.isDirectHoriz()) {
                    row = rangeModel.getY_start() + offset;
                    col = startIndex;
                } else {
                    col = rangeModel.getX_start() + offset;
                    row = startIndex;
                }

                // b、获取浮动的Member
                IDimension dimension = info.getDimension();
                // The member number comes from the group key, at the position of this dimension
                // within the floated dimension list.
                String numbernum = dimlist.getValue(dimkey.getIndex(info.getDimension().getNumber())).toString();
                // Entity numbers are mapped through relaMembSupplier before lookup. The tree node
                // must exist in the model, because its name and number are used without a null
                // check.
                String findNum = DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber())
                        ? this.relaMembSupplier.access(numbernum)
                        : numbernum;
                IDNumberTreeNode node = MemberReader.findMemberByNumber(
                        MemberReader.findModelNumberById(this.modelId), dimension.getNumber(), findNum);
                String simpleName = "";
                Map<String, Map<String, String>> mems = this.result.get(dimension.getNumber());
                // The short name stays empty when the dimension has no details in result or the
                // member is missing from them.
                if (mems != null && mems.size() > 0) {
                    Map<String, String> membermsg = mems.get(numbernum);
                    if (membermsg == null) {
                        // 维度成员已不存在时简称置空
                        simpleName = "";
                    } else {
                        simpleName = membermsg.get("simplename");
                    }
                }
                // Built from the tree node, so an entity cell shows the mapped number rather than
                // the number held in the group key.
                IDimMember member = new DimMember(node.getName(), node.getNumber(), simpleName, dimension);
                if (DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber()) && node.getParent() != null)
                    member.setPar_SonNum(node.getParent_SonNumber());
                members.add(member);
                // c、设置序时簿单元格主键
                Cell cur_cell = getEffectiveSheet().getCell(row, col);
                // Sequence lines always get a seqobject entry; they also receive the member unless
                // their configured offset is -1.
                if (info.isSeq()) {
                    cur_cell.setUserObject("seqobject", member);
                    if (info.getOffset() != -1) {
                        // 单元格上已有同维度成员时替换，否则追加
                        if (cur_cell.isMembUserObjContainMember(members)) {
                            cur_cell.replaceDims2UserObject(members);
                        } else {
                            cur_cell.addDims2UserObject(members);
                        }
                    }
                } else {
                    if (info.isIshide()) {
                        HideLogicImpl.fixHideMember(this.sm, cur_cell, this.basePointInfo, numbernum);
                    } else {
                        if (cur_cell.isMembUserObjContainMember(members)) {
                            cur_cell.replaceDims2UserObject(members);
                        } else {
                            cur_cell.addDims2UserObject(members);
                        }
                    }
                }

                // d.显示格式
                PositionInfo.FloatMemDisplayPattern pattern = this.floatDisplayPattern != null
                        ? this.floatDisplayPattern
                        : this.basePointInfo.getFloatMemDisplayPattern(this.positionInfo);
                // 0 means no pattern; otherwise the enum ordinal plus 1 is used, so the first
                // pattern gives 1.
                int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
                // 设置单元格值
                String msg = cur_cell.displayDimMsg(ordinal);
                cur_cell.setValue(msg);
                // e.填报属性
                TemplateFloatUtil.setMsgBack2Cell(this.modelId, this.sm, row, col, null, true, false,
                        this.positionInfo, this.basePointInfo, true);
            } else {
                // 2、行列固定
                if (!info.isFloated() && info.getDynaMembScopes().isEmpty())
                    continue;
                // Fixed lines with dynamic member scopes are repeated onto each new row or column
                // using the first scope's member.
                members.clear();
                int offset = info.getOffset();
                // Fixed lines with offset -1 have no cell of their own and are skipped.
                if (offset == -1)
                    continue;
                if (info.isIshide())
                    offset = 0;
                // a、获取浮动索引
                if (this.basePointInfo.isDirectHoriz()) {
                    row = rangeModel.getY_start() + offset;
                    col = startIndex;
                } else {
                    col = rangeModel.getX_start() + offset;
                    row = startIndex;
                }
                Cell currentCell = getEffectiveSheet().getCell(row, col);
                // b、获取浮动的Member
                IDimMember member = info.getDynaMembScopes().get(0).getMember();
                String numbernum = member.getNumber();
                String findNum = DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber())
                        ? this.relaMembSupplier.access(numbernum)
                        : numbernum;
                IDNumberTreeNode node = MemberReader.findMemberByNumber(
                        MemberReader.findModelNumberById(this.modelId), member.getDimension().getNumber(), findNum);
                String simpleName = "";
                Map<String, Map<String, String>> mems = this.result.get(member.getDimension().getNumber());
                if (mems != null && mems.size() > 0) {
                    Map<String, String> membermsg = mems.get(numbernum);
                    // The member is absent from the collected details, so this cell keeps what it
                    // had.
                    if (membermsg == null) {
                        // 维度成员改变了，单元格上维度成员删除了，跳过
                        continue;
                    }
                    simpleName = membermsg.get("simplename");
                }
                // Writes the short name back onto the base point's scope member, so the change
                // persists beyond this call.
                info.getDynaMembScopes().get(0).getMember().setSimpleName(simpleName);
                member = new DimMember(node.getName(), node.getNumber(), simpleName, member.getDimension());
                if (DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber())
                        && node.getParent() != null)
                    member.setPar_SonNum(node.getParent_SonNumber());
                members.add(member);
                // c、设置序时簿单元格主键
                if (info.isSeq()) {
                    getEffectiveSheet().getCell(row, col).setUserObject("seqobject", member);
                } else {
                    if (info.isIshide()) {
                        HideLogicImpl.fixHideMember(this.sm, getEffectiveSheet().getCell(row, col),
                                this.basePointInfo, numbernum);
                    } else {
                        // A fixed line always replaces the cell's members rather than appending.
                        getEffectiveSheet().getCell(row, col).replaceDims2UserObject(members);
                    }
                }

                // d.显示格式
                PositionInfo.FloatMemDisplayPattern pattern = this.floatDisplayPattern != null
                        ? this.floatDisplayPattern
                        : this.basePointInfo.getFloatMemDisplayPattern(this.positionInfo);
                int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
                // 设置单元格值
                String msg = currentCell.displayDimMsg(ordinal);
                currentCell.setValue(msg);
                // e.填报属性
                TemplateFloatUtil.setMsgBack2Cell(this.modelId, this.sm, row, col, null, true, false,
                        this.positionInfo, this.basePointInfo, true);
            }
        }
    }

    /**
     * Wraps a cell update as row, column and value under the spread property keys.
     */
    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * function: 行浮动数据根据浮动维度分组映射<br>
     *
     * @param rows
     * @param dims
     * @return
     */
    private Map<MemberGroupKey, List<Row>> toRowMap(List<Row> rows, List<String> dims) {
        // An empty input gives an empty map, so callers never read row 0 of an empty list.
        if (rows.isEmpty())
            return new LinkedHashMap<>();

        // Column positions are resolved from the first row only, so every row must share that
        // layout.
        int[] colIndeies = new int[dims.size()];
        for (int i = 0; i < dims.size(); i++) {
            colIndeies[i] = rows.get(0).getColIndex(dims.get(i));// TODO 这里应该从领域模型来取。
        }

        // Groups keep first-seen order. For example, rows keyed A, B, A give groups A (two rows)
        // and B.
        Map<MemberGroupKey, List<Row>> rowMap = new LinkedHashMap<>(16);
        for (Row row : rows) {
            MemberGroupKey key = MemberGroupKey.create(colIndeies, row);
            List<Row> rs = rowMap.computeIfAbsent(key, k -> new ArrayList<>(10));
            rs.add(row);
        }
        return rowMap;
    }

    /**
     * function: 获取浮动插入行/列索引<br>
     *
     * @param range
     * @param isCol
     * @return
     */
    public int findStart2insertIndex(String range, boolean isCol) {
        // Scans from the end of the range backward and returns one past the last row or column
        // with members or a value. For example, vertical rows 10 to 14 with content ending at row
        // 12 return 13; an empty range returns its start.
        String start = range.split(":")[0];
        String end = range.split(":")[1];
        int start2insert = isCol ? ExcelUtils.pos2X(start) : ExcelUtils.pos2Y(start);
        int endInsert = isCol ? ExcelUtils.pos2X(end) : ExcelUtils.pos2Y(end);
        // 1、从终点往起点查找，只要其中有个单元格有维度或内容，就用其索引+1作为浮动起始索引
        if (isCol) {
            for (int i = ExcelUtils.pos2X(end); i >= ExcelUtils.pos2X(start); i--) {
                for (int j = ExcelUtils.pos2Y(end); j >= ExcelUtils.pos2Y(start); j--) {
                    Cell cell = getEffectiveSheet().getCell(j, i);
                    if ((cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty())
                            || !cell.isNullValue()) {
                        return i + 1;
                    }
                }
            }
        } else {
            for (int i = ExcelUtils.pos2Y(end); i >= ExcelUtils.pos2Y(start); i--) {
                for (int j = ExcelUtils.pos2X(end); j >= ExcelUtils.pos2X(start); j--) {
                    Cell cell = getEffectiveSheet().getCell(i, j);
                    if ((cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty())
                            || !cell.isNullValue()) {
                        return i + 1;
                    }
                }
            }
        }

        return start2insert;
    }

    private Sheet getEffectiveSheet() {
        // Every read and write in this handler uses the first sheet of the book.
        return this.sm.getBook().getSheet(0);
    }

    /**
     * function: 更新SheetModel和浮动信息<br>
     * (excuteinfo 行列浮动)
     *
     * @param excuteinfo
     *            {@code AskExcuteInfo}
     */
    public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
        // The sheet is adjusted before the area ranges, which is the order the rest of the code
        // relies on.
        SpreadDataModel.adjustSheet(excuteinfo, this.sm);
        adjustPositonInfo(excuteinfo);
    }

    /**
     * function: 批量增删行列时自动调整浮动信息范围<br>
     *
     * 根据操作信息中的位置调整所有浮动信息的范围，批量操作按操作的行列数调整
     */
    private void adjustPositonInfo(AskExcuteInfo excuteinfo){
        // Deletions shift ranges by -1 per index and insertions by +1. A batch entry shifts by its
        // size in one event, so inserting 4 at row 20 gives a single +4 event, and each event is
        // applied to every area.
        boolean deleteOrAdd = (excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW);
        // 1、删增行列
        excuteinfo.getOperationdata().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd ? -1 : 1);
            adjust.setCheck(excuteinfo.isCheck());
            adjust.setRev(excuteinfo.isRev());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
        });
        // 2、行列批量删增操作
        excuteinfo.getBatchOperationData().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(),dealdata.getSize() * (deleteOrAdd ? -1 : 1));
            adjust.setCheck(excuteinfo.isCheck());
            adjust.setRev(excuteinfo.isRev());
            sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
        });
    }
    /**
     * function: 批量行列插入数据<br>
     *
     * @param start2insert
     * @param num
     * @param range
     * @param isCol
     */

    public void insertRank(int start2insert, int num, String range, boolean isCol) {
        // The count of inserted rows or columns is dropped here.
        insertRank(start2insert, num, range, isCol, false);
    }

    public int insertRank(int start2insert, int num, String range, boolean isCol, boolean isrev){
        List<Integer> insertdata = new ArrayList<>(10);
        boolean ischeck = true;
        // Size rules apply only when a range is given; with an empty range the requested count is
        // inserted as is, which then needs a range once num is positive.
        if (StringUtils.isNotEmpty(range)) {
            int beginindex = isCol ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
            int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
            // 1.行列插入的个数需要减去浮动末尾与插入的起始位置的差值，正反向插入逻辑不同，需要区分。
            num = endindex < start2insert ? num : num - (endindex - start2insert + (isrev ? 1 : 0));
            // 2.区分行列插入最大数量
            int colCount = this.getEffectiveSheet().getMaxColumnCount();
            int rowCount = this.getEffectiveSheet().getMaxRowCount();
            Long exportSheetSize = ParamSettingServiceHelper.getInt(modelId, "exportSheetCellMaxLimit");
            int maxSize = exportSheetSize.intValue();
			int size2Max = maxSize - colCount * rowCount;
			int maxInsert = isCol ? size2Max / rowCount : size2Max / colCount;
			if (num > maxInsert) {
				ThreadCache.put("exceedMax", true);
			}
			num = Math.min(num, maxInsert);

            // 3.处理插入空行逻辑
            if (start2insert == beginindex || start2insert == endindex) {// 依据复制的位置插入时处理
                List<Integer> tem = new ArrayList<>(10);
                tem.add(start2insert);
                if (!isrev && start2insert == beginindex) {
                    start2insert = start2insert + 1;
                }
                AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem)
                        : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
                ThreadCache.put(MATCHBASEINFOWITHROWCOL, matchBasePositonWithOperationdata(isCol, excuteinfo));
                ischeck = isrev;
            }
        }
        if (num > 0) {
            // a、确定插入起点
            int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]); // A1:D12
            // Inserts begin at the range end or the insert point, whichever is smaller; every
            // insert uses the same index.
            int startInsertIndex = endindex < start2insert ? endindex : start2insert;
            for (int i = 0; i < num; i++) {
                insertdata.add(startInsertIndex);
            }
        } else {
            num = 0;
        }

        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
                : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        excuteinfo.setRev(isrev);
        //初始化浮动逻辑时候需要调整的行列index信息（正向处理）
        if(!isrev && StringUtils.isNotEmpty(range)){
            adjustInsertIndex(excuteinfo, range);
        }

        // Identical repeated indices are folded into one batch entry of that size, so
        // adjustPositonInfo shifts ranges once by the whole count.
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }

        SpreadDataModel.adjustSheet(excuteinfo, this.sm);

        adjustPositonInfo(excuteinfo);
        // The number actually inserted, 0 when none.
        return num;
    }

    private List<AutoFloatLogicImpl.FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct,
                                                                   AskExcuteInfo excuteinfo) {
        // A serialize round trip gives a separate list, so the removals during matching leave the
        // operation's own index list untouched.
        List<Integer> operationdata = (List<Integer>) ObjectSerialUtil
                .deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
        return matchBasePositonWithOperationdata(direct, operationdata);
    }

    /**
     * Each index is claimed by the first base point, in iteration order, whose dynamic range
     * contains it: columns when direct is true, rows otherwise. Unclaimed indices go into a final
     * entry with no position or base point, and the whole list is also stored in the thread cache.
     */
    private List<AutoFloatLogicImpl.FMatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata) {
        List<AutoFloatLogicImpl.FMatchBaseInfo> matchbaseinfos = new ArrayList<>(10);
        this.sm.getAreaManager().getPostionInfoSet().forEach(position -> {
            position.getBasePoints().forEach(basepoint -> {
                AutoFloatLogicImpl.FMatchBaseInfo matchbaseinfo = new AutoFloatLogicImpl.FMatchBaseInfo(position,
                        basepoint, new ArrayList<>(10));
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                Iterator<Integer> dataiterator = operationdata.iterator();
                while (dataiterator.hasNext()) {
                    Integer data = dataiterator.next();
                    if (direct) {
                        if (data >= rangemodel.getX_start() && data <= rangemodel.getX_end()) {
                            matchbaseinfo.getRowOrcols().add(data);
                            dataiterator.remove();
                        }
                        // Flags base points whose range is one row or column wide; this is only
                        // evaluated while indices remain to check.
                        if (rangemodel.getX_start() == rangemodel.getX_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    } else {
                        if (data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
                            matchbaseinfo.getRowOrcols().add(data);
                            dataiterator.remove();
                        }
                        if (rangemodel.getY_start() == rangemodel.getY_end()) {
                            matchbaseinfo.setOnlyOneRowCol(true);
                        }
                    }
                }
                if (!matchbaseinfo.getRowOrcols().isEmpty()) {
                    matchbaseinfos.add(matchbaseinfo);
                }
            });
        });
        // 未匹配到基准点的索引归入空基准点
        matchbaseinfos.add(new AutoFloatLogicImpl.FMatchBaseInfo(null, null, operationdata));
        ThreadCache.put(MATCHBASEINFOWITHROWCOL, matchbaseinfos);
        return matchbaseinfos;

    }

    /**
     * 调整初始化浮动的时候需要需要调整到的行列信息
     *
     * @param excuteinfo
     * @param range
     */
    private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {

        // Reverse inserts and all deletions keep their indices.
        if(excuteinfo.isRev() == true) {
            return;
        }

        if(RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
            return;
        }

        String startPoint = range.split(":")[0];
        int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);
        // A single insert at the range start moves to start + 1. For example, range starting at
        // row 10 with one insert at 10 becomes 11.
        if(excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {// 只有一个插入点且位于起点时，插入位置后移一位
            excuteinfo.getOperationdata().clear();
            excuteinfo.getOperationdata().add(start + 1);
        }
    }

    /**
     * function: 获取数据类型缓存信息<br>
     *
     * @param modelId
     * @return
     */
    public static HashMap<String, DataTypeAcctCacheInfo> getDataTypeThreadCache(long modelId) {
        // Extends the thread-cached data type map with an entry for each dimension not yet
        // present, and stores it back only when something was added.
        HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeThreadCache();
        List<String> dims = new ArrayList<>(getDataTypeDimNums(modelId));
        dims.removeAll(cachemap.keySet());
        dims.forEach(dim -> {
            if (!cachemap.containsKey(dim)) {
                DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(modelId,
                        DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
                cachemap.put(dim, acctCacheInfo);
            }
        });
        if (!dims.isEmpty()) {
            CellDataTypeUtil.cacheDataTypeInfo2Thread(cachemap);
        }
        return cachemap;
    }

    public static List<String> getDataTypeDimNums(Object modelId) {
        // The cache key carries no model id, so within one thread the list built on the first call
        // is returned on every later call.
        return (List<String>) ThreadCache.get("dataTypeDimNums", () -> {
            List<String> dims = DataTypeEnum.getDataTypePerSetDims(modelId);
            // Adds the numbers of the model's non-system dimensions to the preset data type
            // dimensions.
            Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache(
                    "bcm_dimension", "number",
                    new QFilter[] { new QFilter("model.id", "=", modelId),
                            new QFilter("issysdimension", "=", "0") }, null)
                    .values();
            coll.forEach(dy -> {
                dims.add(dy.getString("number"));
            });
            return dims;
        });
    }

    /**
     * function: 判断浮动是否为横向<br>
     *
     * @return
     */
    public static boolean isDirectHoriz() {
        // Only "col" means horizontal; a missing entry or any other value counts as vertical.
        String type = (String) ThreadCache.get(FLOATTYPE);
        return "col".equals(type);
    }

    /**
     * function: 缓存浮动类型<br>
     *
     * @param isH
     */
    @SdkDeprecated
    public static void cacheFloatType(boolean isH) {
        if (isH) {
            ThreadCache.put(FLOATTYPE, "col");
        } else {
            ThreadCache.put(FLOATTYPE, "row");
        }
    }

    public long getOrgSchemeId() {
        return orgSchemeId;
    }

    public void setOrgSchemeId(long orgSchemeId) {
        // Read by sortRowsBySetting when it builds the sorter.
        this.orgSchemeId = orgSchemeId;
    }

    public ExtReportModelHandle getExtModelHandle() {
        return extModelHandle;
    }

    public void setExtModelHandle(ExtReportModelHandle extModelHandle) {
        // Setting this turns on extended report loading in autoFloat for areas with extend info.
        this.extModelHandle = extModelHandle;
    }

    public Pair<Long, String> getCurrentOrgInfo() {
        return currentOrgInfo;
    }

    public void setCurrentOrgInfo(Pair<Long, String> currentOrgInfo) {
        // Passed to the sorter in sortRowsBySetting.
        this.currentOrgInfo = currentOrgInfo;
    }
}
