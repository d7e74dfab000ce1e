/*
 * Applies business-status controls to the extended areas of the first sheet of a multi-report
 * spreadsheet. statusControl first unlocks each extended area and relocks cells the template marks
 * locked. It then queries the status server for extended columns and floating-dimension members,
 * locks whole areas or single rows, and overwrites values with "******" where the status is
 * NoPermControl. All client calls go through the plugin's view proxy. An optional rangeModel
 * narrows the whole-area locks. isAreaLock decides separately, from process, audit trial,
 * currency, organization and merge settings, whether an extended area counts as locked, using a
 * lazily loaded cwpAt set.
 */
package kd.fi.bcm.formplugin.report.style;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 扩展报表样式处理
 *
 */
public class EXTReportStyleHandle {

    /**
     * Source of the spread model, view proxy, model id and report parameters for every query and
     * client call made here.
     */
    private AbstractMultiReportPlugin plugin;

    /**
     * Status query types put on every command built by getQueryStatusCommonCommandInfo; filled
     * once by the static block below and shared by all instances.
     */
    public static final List<Integer> types = new ArrayList<>(16);

    /**
     * Null until the first isAreaLock call on this instance. It then holds the numbers of audit
     * trial members whose datasource equals the TABLEADJUSTMENT index.
     */
    private Set<String> cwpAt; // 要排除的授权穿透数据表

    /**
     * When set, this range replaces each extended area's own range in whole-area unlocks and
     * locks. The floating-dimension loop in statusControl also skips areas whose rows do not fully
     * contain it.
     */
    private RangeModel rangeModel;

    static {
        // Nine status codes are registered, and every status query asks for all of them.
        types.add(BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode());
    }

    public EXTReportStyleHandle(AbstractMultiReportPlugin plugin){
        // Only the plugin is stored; rangeModel stays null until setRangeModel is called.
        this.plugin = plugin;
    }

    /**
     * 检查前端场景下状态
     * <P>
     *  扩展报表前端 场景下 状态控制：
     *  1、列分组
     *  2、行分组
     *  3、取数属性
     *
     *  协议：
     *  1、列分组和行分组过滤维度为ExtGroup则在行表列表头上查找
     *  2、都未找到则在遍历列表头下每行的每个格子
     * </P>
     *
     */
    public void statusControl(){
        // Becomes true if at least one position has extend info; with none, statusControl does
        // nothing at all.
        boolean hasExt = false;
        for(PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()){
            if(positionInfo.getExtendInfo() != null){
                hasExt = true;
            }
        }
        if(!hasExt){
            return;
        }
        // Only the first sheet is read; every cell scan and lock below works on it.
        Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);

        //锁单元格，让没有的场景下单元格的不能编辑
        Map<String, Map<String, Object>> cellsMap = lockCellByTemplateStyle(sheet, null);
        //先将所有操作都解锁
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        // Every extended area is unlocked first. The template locks are then reapplied, so a cell
        // the template marks locked stays locked. If rangeModel is set, that same range is
        // unlocked once per extended area.
        for(PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()){
            if(positionInfo.getExtendInfo() != null){
                RangeModel areaRangeModel = new RangeModel(positionInfo.getAreaRange());
                if (rangeModel != null) {
                    areaRangeModel = rangeModel;
                }
                invoker.unlockCell(areaRangeModel.getY_start(), areaRangeModel.getX_start(), areaRangeModel.getRowSize(), areaRangeModel.getColSize());
            }
        }
        // The template-lock map is keyed by "row:Rcol:C", so each locked cell is sent once as a
        // 1x1 range.
        invoker.lockCell(cellsMap.values().stream().collect(Collectors.toList()));
        // Collects status results from all queries. Keys come from each command's key packer, and
        // a later putAll overwrites an equal earlier key.
        Map<String, StatusResult> re = new HashMap<>(16);
        //1、列分组 2、行分组
        for(PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()){
            // Runs for every position, including ones without extend info; their command then
            // carries only the common fixed members and the report id.
            QueryStatusCommandInfo extComm = getQueryStatusExtCommandInfo(positionInfo);
            BizStatusContext extCT = new BizStatusContext(extComm);
            extCT.setExtendInfo(positionInfo.getExtendInfo());
            // For extended positions the keys are the extend group number joined to the column
            // member, the form lockCell and invisibleCell look up.
            re.putAll(BizStatusServer.queryStatus(extCT));
        }
        //3、取数属性
        for(PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()){
            if(positionInfo.getExtendInfo() != null){
                RangeModel curPosRangeModel = new RangeModel(positionInfo.getAreaRange());
                // Skips the area when rangeModel is set and its rows reach outside the area. For
                // example, area rows 5 to 10 with range rows 6 to 8 is kept, while range rows 4 to
                // 8 is skipped.
                if(rangeModel != null && (rangeModel == null
                        || rangeModel.getY_start() < curPosRangeModel.getY_start()
                        || rangeModel.getY_end() > curPosRangeModel.getY_end())){
                    continue;
                }
                // One status query per floating dimension, each limited to the members that
                // dimension shows inside this area.
                for(String floatDimNum : positionInfo.getExtendInfo().getFloatDimNums()){
                    QueryStatusCommandInfo mddComm = getQueryStatusMddCommandInfo(floatDimNum, positionInfo);
                    BizStatusContext mddCT = new BizStatusContext(mddComm);
                    mddCT.setExtendInfo(positionInfo.getExtendInfo());
                    Map<String, StatusResult> mddRE = BizStatusServer.queryStatus(mddCT);
                    re.putAll(mddRE);
                }
            }
        }
        // Locking must follow all queries, since it reads the merged result map.
        lockCell(sheet, re);

        // The view handle's column locks run after the status locks, and setPlugin comes before
        // lockStageLockCols, which is the only call after it.
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(plugin.getClientViewProxy(), plugin.getSpreadKey(), plugin.getView());
        viewHandle.lockExtSourceCols(plugin.getSpreadModel());
        viewHandle.lockExtTextCols(plugin.getSpreadModel(), plugin.getModelId());
        viewHandle.setPlugin(plugin);
        viewHandle.lockStageLockCols(plugin.getSpreadModel(), true);
        // 上面几个方法调用之后，才能处理权限管控
        if(plugin.getTemplateModel().getIsOnlyRead()){
            // A read-only template locks the whole sheet last, so nothing unlocked earlier stays
            // editable.
            invoker.lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        }
        // Masking runs last, on values already placed in the sheet.
        invisibleCell(sheet, re);
    }

    /**
     * Starts from the common command. For an extended position it adds each non-floating extended
     * column as its own cross member and reads whether the extend structure with number extGroup
     * takes part in merge. It also packs result keys as extGroup plus member, e.g. group "G1" and
     * member "C1" give "G1C1", joined by commas across cross dimensions.
     */
    private QueryStatusCommandInfo getQueryStatusExtCommandInfo(PositionInfo positionInfo) {
        QueryStatusCommandInfo comm = getQueryStatusCommonCommandInfo();
        if(positionInfo.getExtendInfo() != null){
            List<String> extCols = new ArrayList<>(positionInfo.getExtendInfo().getCols());
            // Floating dimensions are queried separately in getQueryStatusMddCommandInfo, so they
            // are dropped from the column members here.
            extCols.removeAll(positionInfo.getExtendInfo().getFloatDimNums());//非取数属性
            for(String extCol : extCols){
                comm.addCrossMembers(Lists.newArrayList(extCol));
            }
            String extGroup = positionInfo.getExtendInfo().getExtGroup();
            QFilter modelQF = new QFilter("model.id", "=", plugin.getModelId());
            QFilter numQF = new QFilter("number", "=", extGroup);
            // Looks up the extend structure by model id and number; only its isparticipmerge flag
            // is used.
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge", new QFilter[]{modelQF , numQF});
            comm.setBizGroupInMerge(dy.getBoolean("isparticipmerge"));
            // Dimensions with no member in the given map are skipped, so a key never holds an
            // empty part.
            comm.setKeyPacker(membs -> {
                List<String> list = new ArrayList<>(10);
                comm.getCrossDimensions().forEach(dim -> {
                    if(membs.get(dim) != null){
                        list.add(extGroup + membs.get(dim));
                    }
                });
                return Joiner.on(',').join(list);
            });
        }
        ReportTabInfo reportTabInfo = plugin.getCurrentReportTabInfo();
        Object reportId = reportTabInfo.getReportId();
        // A tab without a report id is sent as report id 0.
        if(reportId == null){
            reportId = 0L;
        }
        comm.setReportId(LongUtil.toLong(reportId));
        return comm;
    }

    /**
     * 根据模板设置的单元格的锁形样式生成锁单元格
     */
    private Map<String, Map<String, Object>> lockCellByTemplateStyle(Sheet sheet, RangeModel rangeModel) {
        Map<String, Map<String, Object>> cellsMap = new HashMap<>(16);
        // The rangeModel parameter shadows the field; statusControl passes null here.
        sheet.iteratorRangeCells(rangeModel, cell -> {
            // Only cells whose user object has "locked" set to true are collected; a missing flag
            // counts as false.
            if (cell.getUserObject() != null && (Boolean) cell.getUserObject("locked", false)) {
                cellsMap.putAll(createLockMap(cell));
            }
        });
        return cellsMap;
    }

    /**
     * 锁定单元格
     */
    private Map<String, Map<String, Object>> createLockMap(Cell cell) {
        Map<String, Map<String, Object>> maps = new HashMap<>(16);
        // A key such as "row:3col:5" lets a cell found twice collapse into one entry.
        String keyMap = "row:" +cell.getRow()+"col:"+cell.getCol();
        Map<String,Object> map = new HashMap<>(16);
        map.put(SpreadProperties.UnlockCellMethod.R.k(), cell.getRow());
        map.put(SpreadProperties.UnlockCellMethod.C.k(), cell.getCol());
        // Row count and column count of 1 make each entry cover exactly one cell.
        map.put(SpreadProperties.UnlockCellMethod.RC.k(), 1);
        map.put(SpreadProperties.UnlockCellMethod.CC.k(), 1);
        maps.put(keyMap, map);
        return maps;
    }

    /**
     * Fixed members come from the view point first and then the page, so a page member replaces a
     * view-point member of the same dimension. Cross dimensions are fixed to Extends, and the
     * status types come from the static list.
     */
    private QueryStatusCommandInfo getQueryStatusCommonCommandInfo() {
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(plugin.getModelNumber());
        Map<String, String> dim2Membs = new HashMap<>(16);
        for(IDimMember member : plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()){
            dim2Membs.put(member.getDimension().getNumber(), member.getNumber());
        }
        for(IDimMember member : plugin.getSpreadModel().getFilter().getPageDomain().getAllMembers()){
            dim2Membs.put(member.getDimension().getNumber(), member.getNumber());
        }
        String cyNum = dim2Membs.get(DimTypesEnum.CURRENCY.getNumber());
        String bpNum = dim2Membs.get(DimTypesEnum.PROCESS.getNumber());
        // The DC and EC currencies are replaced by the concrete currency that TransMemberUtil
        // returns for the current organization and process.
        if(cyNum.equals("DC") || cyNum.equals("EC")){
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(), plugin.getCurrentOrgId(), bpNum, cyNum, 0L , 0L);
            dim2Membs.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
        }

        for(Map.Entry<String, String> entry : dim2Membs.entrySet()){
            comm.addFixDimension(entry.getKey(), entry.getValue());
        }

        comm.setBizStatusQueryTypes(types);
        comm.setCrossDimensions(Collections.singletonList("Extends"));
        return comm;
    }

    /**
     * Scans the area for cells whose first user-object member belongs to dim and collects their
     * member numbers in a set-valued multimap, so duplicates drop out. The cross dimensions end up
     * as either [dim] or empty, and each member becomes a separate cross member.
     */
    public QueryStatusCommandInfo getQueryStatusMddCommandInfo(String dim, PositionInfo positionInfo) {
        QueryStatusCommandInfo comm = getQueryStatusCommonCommandInfo();
        Sheet sheet = plugin.getSpreadModel().getBook().getSheet(0);
        if(positionInfo.getExtendInfo() != null){
            HashMultimap<String, String> mddDim2Membsets = HashMultimap.create();
            // The area range is a start and end reference separated by ':'; in the resulting
            // points y is the row and x the column, as used for the row and column bounds below.
            String[] range = positionInfo.getAreaRange().split(":");
            Point start = ExcelUtils.pos2Point(range[0]);
            Point end = ExcelUtils.pos2Point(range[1]);
            sheet.iteratorRangeCells(start.y, end.y, start.x, end.x, (cell)-> {
                if(cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()){
                    if (dim.equals(cell.getMemberFromUserObject().get(0).getDimension().getNumber())) {
                        mddDim2Membsets.put(cell.getMemberFromUserObject().get(0).getDimension().getNumber(), cell.getMemberFromUserObject().get(0).getNumber());
                    }
                }
            });
            List<String> dims = Lists.newArrayList(mddDim2Membsets.keySet());
            comm.setCrossDimensions(dims);
            for(String mddDim : dims){
                for(String s: mddDim2Membsets.get(mddDim)){
                    comm.addCrossMembers(Lists.newArrayList(s));
                }
            }
        }
        return comm;
    }

    /**
     * Calls are batched and sent together by startToInvoke. If any header cell's column key is in
     * the results, the whole area is locked. Otherwise only the rows whose member matches a result
     * key are locked, across the area's width.
     */
    private void lockCell(Sheet sheet, Map<String, StatusResult> re) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        invoker.setBatch(true);
        for(PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()){
            if(positionInfo.getExtendInfo() != null){
                // The extended column header is the row just above the area's first row.
                int headRow = positionInfo.getFirstRow() - 1;
                boolean isLockCol = false;
                for(Cell cell : sheet.getRow(headRow, true)){
                    // Only header cells with an EXT column number are checked, prefixed by the
                    // extend group to match the key packer's form.
                    if(!cell.getEXTColNumber().isEmpty() && re.containsKey(positionInfo.getExtendInfo().getExtGroup() + cell.getEXTColNumber())) {
                        isLockCol = true;
                        break;
                    }
                }
                if(isLockCol){
                    RangeModel posRangeModel = new RangeModel(positionInfo.getAreaRange());
                    if (rangeModel != null) {
                        posRangeModel = rangeModel;
                    }
                    // As in the unlock step, a set rangeModel replaces the area's own range.
                    invoker.lockCell(posRangeModel.getY_start(), posRangeModel.getX_start(), posRangeModel.getRowSize(), posRangeModel.getColSize());
                }else{
                    /** 行存在锁定，只锁该行 */
                    List<Integer> lockRows = new ArrayList<>(16);

                    String[] range = positionInfo.getAreaRange().split(":");
                    Point start = ExcelUtils.pos2Point(range[0]);
                    Point end = ExcelUtils.pos2Point(range[1]);
                    // Width in columns of the area, e.g. columns 2 to 5 give 4.
                    int columnCount = end.x - start.x + 1;
                    sheet.iteratorRangeCells(start.y, end.y, start.x, end.x,(cell)-> {
                        // lockRows keeps a row from being locked again when several of its cells
                        // match.
                        if (!lockRows.contains(cell.getRow())
                                && cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()){
                            // A member matches either with the extend group prefix (column
                            // queries) or bare (floating-dimension queries).
                            if (re.containsKey(positionInfo.getExtendInfo().getExtGroup() + cell.getMemberFromUserObject().get(0).getNumber())
                                    || re.containsKey(cell.getMemberFromUserObject().get(0).getNumber())) {
                                invoker.lockCell(cell.getRow(), start.x, 1, columnCount);
                                lockRows.add(cell.getRow());
                            }
                        }
                    });
                }
            }
        }
        // Sends all locks batched above in one call.
        invoker.startToInvoke();
    }

    private void invisibleCell(Sheet sheet, Map<String, StatusResult> re) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        invoker.setBatch(true);
        // Status masking is skipped when no status result came back; the permission masking
        // further down still runs.
        if(!re.isEmpty()){
            for(PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()){
                if(positionInfo.getExtendInfo() != null){
                    int headRow = positionInfo.getFirstRow() - 1;
                    for(Cell cell : sheet.getRow(headRow, true)){
                        if(!cell.getEXTColNumber().isEmpty()){
                            // Only header cells whose group-prefixed key has status NoPermControl
                            // are masked.
                            if(re.containsKey(positionInfo.getExtendInfo().getExtGroup() + cell.getEXTColNumber())){
                                int code = re.get(positionInfo.getExtendInfo().getExtGroup() + cell.getEXTColNumber()).getStatusCode();
                                if(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == code){
                                    // Masks the rowSize cells below the header in that column; a
                                    // header on row 4 with rowSize 3 masks rows 5, 6 and 7.
                                    for(int i = 0; i < positionInfo.getRowSize();i++){
                                        invoker.updataValue(cell.getRow() + 1 + i, cell.getCol(), "******");
                                    }
                                }
                            }
                        }
                    }

                    String[] range = positionInfo.getAreaRange().split(":");
                    Point start = ExcelUtils.pos2Point(range[0]);
                    Point end = ExcelUtils.pos2Point(range[1]);
                    sheet.iteratorRangeCells(start.y, end.y, start.x, end.x,(cell)-> {
                        if(cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()){
                            String number = cell.getMemberFromUserObject().get(0).getNumber();
                            // Looked up by the bare member number, the form floating-dimension
                            // queries return.
                            StatusResult statusResult = re.get(number);
                            if (statusResult != null) {
                                int code = statusResult.getStatusCode();
                                if(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == code){
                                    // Masks colSize cells starting at this cell and moving right
                                    // along its row.
                                    for(int i = 0; i < positionInfo.getColSize();i++){
                                        invoker.updataValue(cell.getRow(), cell.getCol() + i, "******");
                                    }
                                }
                            }
                        }
                    });
                }
                // Flushes the batched masks once per position.
                invoker.startToInvoke();
            }
        }

        // 权限管控
        boolean isNoPerm = (boolean) ThreadCache.get("checkMGStatus_noperm_" + RequestContext.get().getCurrUserId() + plugin.getModelId(), () -> {
            // Both flags are cached per thread under keys built from the user id and model id, so
            // repeated calls in one request reuse them. The no-permission flag is true only when
            // the check is required and checkECSubmitStatus_allCY returns false.
            boolean checkMGStatus = (boolean) ThreadCache.get("checkMGStatus_" + RequestContext.get().getCurrUserId() + plugin.getModelId(), () -> BcmFunPermissionHelper.needCheckMGStatus(RequestContext.get().getCurrUserId(), plugin.getModelId()));
            if (checkMGStatus) {
                return  !plugin.checkECSubmitStatus_allCY();
            } else {
                return false;
            }
        });

        for(PositionInfo positionInfo : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()){
            if(positionInfo.getExtendInfo() != null){
                String[] range = positionInfo.getAreaRange().split(":");
                Point start = ExcelUtils.pos2Point(range[0]);
                Point end = ExcelUtils.pos2Point(range[1]);
                // With no permission, every cell of each extended area is masked, whatever its
                // status.
                if (isNoPerm) {
                    sheet.iteratorRangeCells(start.y, end.y, start.x, end.x, (cell) -> {
                        invoker.updataValue(cell.getRow(), cell.getCol(), "******");
                    });
                }
            }
        }
        // Sends the permission masks; if none were added there is nothing to send.
        invoker.startToInvoke();
    }

    /**
     * Audit trial members treated as input tables by the input-process rules in isAreaLock.
     */
    private static Set<String> inputATs;
    static {
        inputATs = Sets.newHashSet("EntityInput", "DataCollection");
    }
    /**
     * 是否区域/行是锁定的
     */
    public boolean isAreaLock(PositionInfo positionInfo){
        // Returns true only for an extended position whose fixed members include all seven checked
        // dimensions and which matches none of the early-return rules below.
        if(positionInfo != null && positionInfo.getExtendInfo() != null){
            // 要排除的审计试算表
            if (cwpAt == null) {
                // Loaded once per instance and reused on later calls.
                DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree",
                        "number,datasource",
                        new QFilter[]{new QFilter("model.id", "=", plugin.getModelId())});
                // 需要解除锁定的表是授权穿透数据
                cwpAt = atDoc.stream().filter(d -> d.getString("datasource")
                        .equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex())).map(m -> m.getString("number")).collect(Collectors.toSet());
            }
            // Rebuilt here only to read the fixed members and the merge flag.
            QueryStatusCommandInfo extComm = getQueryStatusExtCommandInfo(positionInfo);
            BizStatusContext extCT = new BizStatusContext(extComm);
            Map<String, String> fixDimension = extCT.getQueryCommandInfo().getFixDimension();
            // If any of entity, scenario, year, period, currency, process or audit trial is
            // missing, the area is not treated as locked.
            if(!(fixDimension.containsKey(DimTypesEnum.ENTITY.getNumber()) && fixDimension.containsKey(DimTypesEnum.SCENARIO.getNumber())
                && fixDimension.containsKey(DimTypesEnum.YEAR.getNumber()) && fixDimension.containsKey(DimTypesEnum.PERIOD.getNumber())
                && fixDimension.containsKey(DimTypesEnum.CURRENCY.getNumber()) && fixDimension.containsKey(DimTypesEnum.PROCESS.getNumber())
                && fixDimension.containsKey(DimTypesEnum.AUDITTRIAL.getNumber()))) {
                return false;
            }
            // Page members are read first and view-point members second, so here a view-point
            // process or audit trial replaces a page one; empty strings remain when neither is
            // found.
            String processNumber = "";
            String at = "";
            for(IDimMember member : plugin.getSpreadModel().getFilter().getPageDomain().getAllMembers()){
                if(member.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())){
                    processNumber = member.getNumber();
                }
                if(member.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())){
                    at = member.getNumber();
                }
            }
            for(IDimMember member : plugin.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()){
                if(member.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())){
                    processNumber = member.getNumber();
                }
                if(member.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())){
                    at = member.getNumber();
                }
            }
            // 时间 场景 等维度 和 审计试算表对单元格锁定的处理
            Map<DimTypesEnum, Object> reportParamIds = plugin.getCurrentReportCommonParam("id");
            Map<DimTypesEnum, Object> reportParamNums = plugin.getCurrentReportCommonParam("number");
            Long orgId = (Long)reportParamIds.get(DimTypesEnum.ENTITY);
            Long sceneId = (Long)reportParamIds.get(DimTypesEnum.SCENARIO);
            Long yearId = (Long)reportParamIds.get(DimTypesEnum.YEAR);
            Long periodId = (Long)reportParamIds.get(DimTypesEnum.PERIOD);
            String currencyNum = (String) reportParamNums.get(DimTypesEnum.CURRENCY);
            //如果币别是合并币或者记账本位币，适用此单元格对应启用币
            if(currencyNum.equals("DC") || currencyNum.equals("EC")){
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(), orgId, processNumber, currencyNum, 0L , 0L);
                currencyNum = pair.p2;
            }
            String entityNum = (String) reportParamNums.get(DimTypesEnum.ENTITY);
            // Whether automatic currency conversion is on for this organization, scenario, year
            // and period; used by the IRpt rules.
            boolean isAutoConvert = ExchangeQueryHelper.getAutoConvert(plugin.getModelId(), sceneId, yearId, periodId, SimpleVo.newOne(entityNum, orgId));
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(extCT.getQueryCommandInfo().getModelNumber(), entityNum);
            // True when the resolved currency equals the organization's own currency.
            boolean isEC = currencyNum.equals(orgNode.getCurrency());
            TransMemberUtil.transOrgAndCurbyOrgId(plugin.getModelId(), orgId, processNumber, currencyNum, 0L , 0L);
            // Organizations with children count as parent organizations.
            boolean isPOrg = !orgNode.isLeaf();
            boolean isInMerge = extCT.getQueryCommandInfo().isBizGroupInMerge();

            // Example: a leaf organization, process EIRpt, own currency and audit trial
            // EntityInput returns false. A parent organization needs the same but only when the
            // extend group does not take part in merge.
            if(!isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)){
                return false;
            }
            if(isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at) && !isInMerge) {
                return false;
            }
            // IRpt in a foreign currency on an input audit trial returns false only without
            // automatic conversion; a parent organization also needs the group to stay out of
            // merge.
            if(!isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert){
                return false;
            }
            if(isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert && !isInMerge) {
                return false;
            }
            // ERAdj on an audit trial from cwpAt returns false.
            if("ERAdj".equals(processNumber) && cwpAt.contains(at)){
                return false;
            }

            // Merge data source per organization id for this scenario, year and period; a missing
            // organization gives null, which fails the CSTE check.
            Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(plugin.getModelId(), sceneId, yearId, periodId);
            String mdSource = mdsMap.get(orgNode.getId());
            // A parent organization with CSTE source, extend group in merge, EIRpt, EntityInput
            // and own currency returns false.
            if(isPOrg && MergeDataSourceEnum.CSTE.getIndex().equals(mdSource) && isInMerge && "EIRpt".equals(processNumber) && "EntityInput".equals(at) && isEC) {
                return false;
            }

            // 对RAdj 的处理
            if("RAdj".equals(processNumber) && cwpAt.contains(at)){
                return false;
            }
            // 权限穿透只处理允许录入/提交的单元格,其他单元格不允许改.
             Object isWithCwp = ThreadCache.get("isWithCwp");
             // Only a Boolean true under "isWithCwp" in the thread cache applies; any other value
             // or absence is ignored.
             if(isWithCwp instanceof Boolean && (boolean)isWithCwp){
                 return false;
             }
        }else{
            // A null position or one without extend info is never treated as locked.
            return false;
        }
        // Reached only when the seven dimensions are present and no rule above returned false.
        return true;
    }


    public RangeModel getRangeModel() {
        return rangeModel;
    }

    public void setRangeModel(RangeModel rangeModel) {
        // Must be set before statusControl for the unlock, lock and floating-dimension steps to
        // use it; null restores per-area ranges.
        this.rangeModel = rangeModel;
    }
}
