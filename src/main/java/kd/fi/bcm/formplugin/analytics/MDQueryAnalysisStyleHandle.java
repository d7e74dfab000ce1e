/*
 * Locks, colors and masks the cells of a multidimensional query spreadsheet's data area, based on
 * a save-data model parameter and on business status results. statusControl first locks or unlocks
 * the whole data area (or a given range) and paints one background over it. It then builds a
 * QueryStatusCommandInfo from the page dimensions and from every complete row-by-column member
 * combination, sends it to BizStatusServer, and matches each returned result back to a cell by a
 * combined dimension-member key. Cells that have a status result are recolored with that result's
 * color and locked in merged rectangles, and cells under no-permission status show asterisks. All
 * client changes are queued on one batched SpreadEasyInvoker and sent together by startToInvoke,
 * while getLockMsg repeats the status query for a single cell to explain why it is read-only.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CellColorRange;
import kd.fi.bcm.common.util.CellColorRangeUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * <pre>
 * 多维查询分析样式处理类
 * </pre>
 */
public class MDQueryAnalysisStyleHandle {

    /**
     * Separator appended after each dimension-member pair in a combined key, so every non-empty
     * key ends with it.
     */
    public static final String DIMDELIMITER = ";";
    
    /**
     * Separator between a dimension number and its member number inside one pair of a combined
     * key.
     */
    public static final String MEMDELIMITER = ",";

    /**
     * Status codes queried when the save-data parameter is on; the static block fills it with
     * sixteen codes, and it is handed as is to each command.
     */
    protected static final List<Integer> types = new ArrayList<>(1 << 4);
    
    /**
     * Status codes queried when saving is off and the user lacks root permission on the model:
     * entity validity plus no-permission control.
     */
    protected static final List<Integer> typeNoPerm = new ArrayList<>(1 << 4);
    
    /**
     * Status codes queried when saving is off but the user holds root permission on the model:
     * only entity validity, so no-permission results are not requested.
     */
    protected static final List<Integer> orgValid = new ArrayList<>(1 << 4);
    
    /**
     * Client proxy that every SpreadEasyInvoker is built on; only the first constructor sets it,
     * and only when a view is given.
     */
    private IClientViewProxy iClientViewProxy;

    /**
     * Used to show a tip when the status query fails inside statusControl.
     */
    private IFormView view;

    /**
     * Key of the spread control that the invoker's commands target.
     */
    private String spreadKey;

    /**
     * Used to read the CM008 parameter, to resolve the model number, to check root permission and
     * to convert currency members.
     */
    private long modelId;

    /**
     * First sheet of the book; its row and column headers supply both the dimension lists and the
     * header objects, indexed by sheet row and column.
     */
    private Sheet sheet;
    
    /**
     * Supplies the area manager, whose position info bounds the rows that lockCell walks.
     */
    private SpreadManager spreadManager;

    /**
     * Maps a dimension number to a pair of member ID (p1) and member number (p2); entity uses p1,
     * process and currency use p2, and each entry becomes a fixed dimension of the status query.
     */
    private Map<String, Pair<Long, String>> pageDims;
    
    static {
        orgValid.add(BizStatusAccessFactory.StatusCodeEnum.ValidEntityControl.getCode());
        
        typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.ValidEntityControl.getCode());
        typeNoPerm.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());

        types.add(BizStatusAccessFactory.StatusCodeEnum.RootEntity.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.ValidEntityControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.MemberSelfControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode());
        types.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());
    }

    /**
     * Resolves the client proxy from the view only when a view is given; every status and styling
     * method then works on sheet 0 of the manager's book.
     */
    public MDQueryAnalysisStyleHandle(IFormView view, String spreadKey, long modelId, SpreadManager spreadManager, Map<String, Pair<Long, String>> pageDims) {
        this.modelId = modelId;
        this.view = view;
        this.spreadManager = spreadManager;
        this.sheet = spreadManager.getBook().getSheet(0);
        this.spreadKey = spreadKey;
        if (view != null) {
            this.iClientViewProxy = view.getService(IClientViewProxy.class);
        }
        this.pageDims = pageDims;
    }
    
    /**
     * Leaves view, spreadKey and the client proxy unset; the status query and getLockMsg need only
     * the model, the sheet and the page dimensions set here.
     */
    public MDQueryAnalysisStyleHandle(long modelId, SpreadManager spreadManager, Map<String, Pair<Long, String>> pageDims) {
        this.modelId = modelId;
        this.spreadManager = spreadManager;
        this.sheet = spreadManager.getBook().getSheet(0);
        this.pageDims = pageDims;
    }
    
    /**
     * Sets no fields; getCombineKey is the one method that needs none of them.
     */
    public MDQueryAnalysisStyleHandle() {
        
    }

    /**
     * 按保存数据参数及业务状态锁定单元格并着色
     */
    public void statusControl() {
        // Every call below only queues commands on the batched invoker, and nothing reaches the
        // client until startToInvoke; an early return therefore sends nothing, and a failed status
        // query still sends the base lock and color.
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        // CM008 is the model's save-data parameter. When it is on, the data area is unlocked and
        // keeps the default background; when it is off, the area is locked, painted #C5D9F1 and
        // queried with fewer status codes.
        boolean canSaveData = ConfigServiceHelper.getBoolParam(modelId, "CM008");
        // Without dimensions on both axes there is no data area and no cross key to match, so
        // nothing is queued.
        if (rowHeader.getDimNums().isEmpty() || colHeader.getDimNums().isEmpty()) {
            return;
        }
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        int rc = rowHeader.getObjects().size();
        int cc = colHeader.getObjects().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(iClientViewProxy, spreadKey);
        invoker.setBatch(true);
        if (canSaveData) {
            // Arguments are start row, start column, row count and column count; the start skips
            // the header rows (one per column dimension) and the header columns (one per row
            // dimension).
            invoker.unlockCell(colDimSize, rowDimSize, rc, cc);
            setColorForMDDomain(sheet, invoker, MultiDimQAStyleService.DEFAULT_BACKCOLOR);
        }
        else {
            // Locks the same block that the other branch unlocks.
            invoker.lockCell(colDimSize, rowDimSize, rc, cc);
            setColorForMDDomain(sheet, invoker, "#C5D9F1");
        }

        // Status-driven locks are queued after the base lock or unlock, so they override it on the
        // affected cells.
        try {
            lockCell(invoker, sheet, queryStatus(null, canSaveData), false);
        }
        catch (Exception e) {
            // A query failure becomes a tip built from the exception's cause message rather than
            // an exception, so the base styling is still flushed below.
            view.showTipNotification(String.format(ResManager.loadKDString("流程状态控出错%s", "MDQueryAnalysisStyleHandle_1", "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10)));
        }

        // Sends every queued command to the client in one batch.
        invoker.startToInvoke();
    }
    
    /**
     * Range-limited variant of statusControl: the lock, the color and the status query cover only
     * rangeModel's rows and columns, clipped so they never start inside the header rows or
     * columns.
     */
    public void statusControl(RangeModel rangeModel) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        boolean canSaveData = ConfigServiceHelper.getBoolParam(modelId, "CM008");
        if (rowHeader.getDimNums().isEmpty() || colHeader.getDimNums().isEmpty()) {
            return;
        }
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        
        // X is the column axis and Y the row axis. The start is pushed past the header columns:
        // rowDimSize 3 with X_start 1 gives x_start 3, while X_start 5 stays 5.
        int x_start = rowDimSize >= rangeModel.getX_start() ? rowDimSize : rangeModel.getX_start();
        int y_start = colDimSize >= rangeModel.getY_start() ? colDimSize : rangeModel.getY_start(); 
        
        // Counts include both ends: Y_start 2 and Y_end 11 with colDimSize 2 give 10 rows.
        int rc = rangeModel.getY_end() - y_start + 1;
        int cc = rangeModel.getX_end() - x_start + 1;
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(iClientViewProxy, spreadKey);
        invoker.setBatch(true);
        if (canSaveData) {
            invoker.unlockCell(y_start, x_start, rc, cc);
            setColorForMDDomain(sheet, invoker, MultiDimQAStyleService.DEFAULT_BACKCOLOR, rangeModel);
        }
        else {
            invoker.lockCell(y_start, x_start, rc, cc);
            setColorForMDDomain(sheet, invoker, "#C5D9F1", rangeModel);
        }

        try {
            lockCell(invoker, sheet, rangeModel, queryStatus(null, rangeModel, canSaveData), false);
        }
        catch (Exception e) {
            view.showTipNotification(String.format(ResManager.loadKDString("流程状态控出错%s", "MDQueryAnalysisStyleHandle_1", "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10)));
        }

        invoker.startToInvoke();
    }

    /**
     * 查询状态，返回<String,StatusResult>,String拼接
     */
    public Map<String, StatusResult> queryStatus(Pair<Integer, Integer> pair, boolean canSaveData) {
        // A pair of (row index, column index) asks about one cell; null asks about every complete
        // row and column combination of the sheet.
        QueryStatusCommandInfo queryStatusCommandInfo = initQueryStatusCommandInfo(pair, canSaveData);
        return queryStatus(queryStatusCommandInfo);
    }
    
    /**
     * With a null pair the command covers rangeModel's rows instead of the whole sheet.
     */
    public Map<String, StatusResult> queryStatus(Pair<Integer, Integer> pair, RangeModel rangeModel, boolean canSaveData) {
        QueryStatusCommandInfo queryStatusCommandInfo = initQueryStatusCommandInfo(pair, rangeModel, canSaveData);
        return queryStatus(queryStatusCommandInfo, rangeModel);
    }

    /**
     * When the command has no cross dimensions, an empty mutable map is returned without calling
     * the server; otherwise the server's map is returned, keyed by the packer that setKeyPacker
     * installs.
     */
    public Map<String, StatusResult> queryStatus(QueryStatusCommandInfo info) {
        Map<String, StatusResult> results = new HashMap<>(1 << 4);
        if (info.hasCrossDims()) {
            BizStatusContext ct = new BizStatusContext(info);
            results = BizStatusServer.queryStatus(ct);
        }
        return results;
    }
    
    /**
     * Behaves exactly like the single-argument form; rangeModel is not read here, because the
     * range was already applied when the command was built.
     */
    public Map<String, StatusResult> queryStatus(QueryStatusCommandInfo info, RangeModel rangeModel) {
        Map<String, StatusResult> results = new HashMap<>(1 << 4);
        if (info.hasCrossDims()) {
            BizStatusContext ct = new BizStatusContext(info);
            results = BizStatusServer.queryStatus(ct);
        }
        return results;
    }

    /**
     * 锁定单元格
     */
    private void lockCell(SpreadEasyInvoker invoker, Sheet sheet, Map<String, StatusResult> re, boolean isVissible) {
        // Walks the data rows, locking incomplete header combinations, and looks up each complete
        // row-column combination's status result by the same combined key the key packer produced;
        // isVissible true suppresses all locking and recoloring and leaves only the asterisk
        // masking.
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        List<String> rowColDims = new ArrayList<>(1 << 4);
        rowColDims.addAll(rowDims);
        rowColDims.addAll(colDims);

        int rowDimSize = rowDims.size();
        int colDimSize = colDims.size();
        int rc = rowHeader.getObjects().size();
        int cc = colHeader.getObjects().size();
        
        // By default the rows run from the first data row up to rc, inclusive.
        int startIdx = colDimSize;
        int endIdx = rc;
        // When the sheet has exactly one area, that area's Y range bounds the rows. With several
        // areas only the start moves, to the smallest Y_start among them, and the end stays rc.
        if (getPositionInfo() != null && spreadManager.getAreaManager().getPostionInfoSet().size() == 1) {
            RangeModel rangeModel = new RangeModel(getPositionInfo().getAreaRange());
            startIdx = rangeModel.getY_start();
            endIdx = rangeModel.getY_end();
        }
        else {
            if (spreadManager.getAreaManager() != null) {
                for (PositionInfo positionInfo : spreadManager.getAreaManager().getPostionInfoSet()) {
                    RangeModel rangeModel  = new RangeModel(positionInfo.getAreaRange());
                    startIdx = Math.min(startIdx, rangeModel.getY_start());
                }
            }
        }
        Map<String, List<String>> colorLockMap = new HashMap<>(1 << 4);
        // Holds columns already found complete, so later rows skip their check; an incomplete
        // column is checked, and locked, again on every complete row.
        Set<Integer> notMoreCols = new HashSet<>(1 << 4);
        // Holds the cells masked for lack of permission; colorLockMergeCell reads it to set their
        // alignment.
        Table<Integer, Integer, String> lockCells = HashBasedTable.create();
        for (int i = startIdx; i <= endIdx; i++) {
            // A row whose header members don't fill every row dimension has no cell key, so the
            // whole row is locked from column 0 across cc columns.
            HeadObject rObj = rowHeader.get(i, false);
            if (MDQADataQueryHelper.isNotCompleteDimMem(rObj, rowDims)) {
                if (!isVissible) {
                    invoker.lockCell(i, 0, 1, cc);
                }
                continue;
            }
            List<String> list = rObj.getCombineList(rowDims);
            // Data columns start after the header columns, one per row dimension.
            for (int j = rowDimSize; j < cc; j++) {
                HeadObject cObj = colHeader.get(j, false);
                if (!notMoreCols.contains(j) && MDQADataQueryHelper.isNotCompleteDimMem(cObj, colDims)) {
                    if (!isVissible) {
                        invoker.lockCell(0, j, rc, 1);
                    }
                    continue;
                }
                notMoreCols.add(j);
                List<String> mems = new ArrayList<>(1 << 4);
                mems.addAll(list);
                mems.addAll(cObj.getCombineList(colDims));
                // Row members come first and then column members, in rowColDims order, matching
                // setKeyPacker; otherwise lookups miss. For example, dims D1,D2 with members M1,M2
                // give "D1,M1;D2,M2;".
                String colDimMem = getCombineKey(rowColDims, mems);
                if (re.containsKey(colDimMem)) {
                    // A no-permission result hides the value behind asterisks and records the cell
                    // for the alignment set later.
                    if (BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == re.get(colDimMem).getStatusCode()) {
                        invoker.updataValue(i, j, "******");
                        lockCells.put(i, j, "");
                    }
                    if (!isVissible) {
                        // Groups the cell under its status color; the actual lock happens later,
                        // per merged rectangle.
                        CellColorRangeUtils.addColorLockCell(colorLockMap, re.get(colDimMem).getColor(), i, j);
                    }
                }
            }
        }
        // Style and lock commands for status cells are queued last, after any whole-row or
        // whole-column locks.
        colorLockMergeCell(invoker, colorLockMap, lockCells);
    }
    
    /**
     * Same walk as the other lockCell, but limited to the clipped rangeModel rows and columns,
     * with rc and cc as the range's row and column counts; area position info is not consulted.
     */
    private void lockCell(SpreadEasyInvoker invoker, Sheet sheet, RangeModel rangeModel, Map<String, StatusResult> re, boolean isVissible) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        List<String> rowColDims = new ArrayList<>(1 << 4);
        rowColDims.addAll(rowDims);
        rowColDims.addAll(colDims);

        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        
        // Clipped exactly as in statusControl(RangeModel), so the cells walked here are the ones
        // styled there.
        int x_start = rowDimSize >= rangeModel.getX_start() ? rowDimSize : rangeModel.getX_start();
        int y_start = colDimSize >= rangeModel.getY_start() ? colDimSize : rangeModel.getY_start(); 
        
        int rc = rangeModel.getY_end() - y_start  + 1;
        int cc = rangeModel.getX_end() - x_start + 1;
        
        Map<String, List<String>> colorLockMap = new HashMap<>(1 << 4);
        Set<Integer> notMoreCols = new HashSet<>(1 << 4);
        Table<Integer, Integer, String> lockCells = HashBasedTable.create();
        for (int i = y_start; i < y_start + rc; i++) {
            HeadObject rObj = rowHeader.get(i, false);
            if (MDQADataQueryHelper.isNotCompleteDimMem(rObj, rowDims)) {
                if (!isVissible) {
                    invoker.lockCell(i, 0, 1, cc);
                }
                continue;
            }
            List<String> list = rObj.getCombineList(rowDims);
            for (int j = x_start; j < x_start + cc; j++) {
                HeadObject cObj = colHeader.get(j, false);
                if (!notMoreCols.contains(j) && MDQADataQueryHelper.isNotCompleteDimMem(cObj, colDims)) {
                    if (!isVissible) {
                        invoker.lockCell(0, j, rc, 1);
                    }
                    continue;
                }
                notMoreCols.add(j);
                List<String> mems = new ArrayList<>(1 << 4);
                mems.addAll(list);
                mems.addAll(cObj.getCombineList(colDims));
                String colDimMem = getCombineKey(rowColDims, mems);
                if (re.containsKey(colDimMem)) {
                    if (BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode() == re.get(colDimMem).getStatusCode()) {
                        invoker.updataValue(i, j, "******");
                        lockCells.put(i, j, "");
                    }
                    if (!isVissible) {
                        CellColorRangeUtils.addColorLockCell(colorLockMap, re.get(colDimMem).getColor(), i, j);
                    }
                }
            }
        }
        colorLockMergeCell(invoker, colorLockMap, lockCells);
    }
    
    //合并单元格设置只读
    private void colorLockMergeCell(SpreadEasyInvoker invoker, Map<String, List<String>> colorLockMap, Table<Integer, Integer, String> lockCells) {
        // For each status color, that color's cell positions are merged into rectangles, so that
        // one style command and one lock command cover a whole rectangle instead of a single cell.
        if (MapUtils.isNotEmpty(colorLockMap)) {
            List<String> sameColorCellList = null;
            for (Map.Entry<String, List<String>> color : colorLockMap.entrySet()) {
                sameColorCellList = color.getValue();
                if (CollectionUtils.isNotEmpty(sameColorCellList)) {
                    List<CellColorRange> colorCellLockList = CellColorRangeUtils.mergeCell(sameColorCellList);
                    Map<String, Object> styleMap = new HashMap<>(1 << 4);
                    styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color.getKey());
                    for (CellColorRange cellRange : colorCellLockList) {
                        // Copied per rectangle so that the alignment added for one rectangle does
                        // not carry over to the next.
                        Map<String, Object> rangeStyleMap = new HashMap<>(styleMap);
                        // Only the rectangle's top-left cell is checked against lockCells; when it
                        // is there, alignment value 2 is added.
                        if (lockCells != null && lockCells.contains(cellRange.getR(), cellRange.getC())) {
                            rangeStyleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
                        }
                        invoker.setStyle(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc(), rangeStyleMap);
                        invoker.lockCell(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc());
                    }
                }
            }
        }
    }
    

    /**
     * 设置多维域背景色
     * 
     * @param sheet
     * @param invoker
     * @param color
     */
    private void setColorForMDDomain(Sheet sheet, SpreadEasyInvoker invoker, String color) {
        // Paints the whole data area below and right of the headers. For example, 2 column
        // dimensions, 3 row dimensions, 12 row objects and 8 column objects paint 10 rows by 5
        // columns, starting at row 2, column 3.
        Map<String, Object> styleMap = new HashMap<>(1 << 4);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        int rc = rowHeader.getObjects().size() - colDimSize;
        int cc = colHeader.getObjects().size() - rowDimSize;
        invoker.setStyle(colDimSize, rowDimSize, rc, cc, styleMap);
    }
    
    /**
     * Paints only the clipped range, computed as in statusControl(RangeModel).
     */
    private void setColorForMDDomain(Sheet sheet, SpreadEasyInvoker invoker, String color, RangeModel rangeModel) {
        Map<String, Object> styleMap = new HashMap<>(1 << 4);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), color);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        
        int x_start = rowDimSize >= rangeModel.getX_start() ? rowDimSize : rangeModel.getX_start();
        int y_start = colDimSize >= rangeModel.getY_start() ? colDimSize : rangeModel.getY_start();
        
        int rc = rangeModel.getY_end() - y_start + 1;
        int cc = rangeModel.getX_end() - x_start + 1;
        invoker.setStyle(y_start, x_start, rc, cc, styleMap);
    }

    /**
     * 初始化组装，状态查询命令
     * 
     * @param pair
     */
    private QueryStatusCommandInfo initQueryStatusCommandInfo(Pair<Integer, Integer> pair, boolean canSaveData) {
        // Builds the status command from four parts: fixed dimensions from pageDims, cross
        // dimensions from the row then column header dimensions, cross member lists for the wanted
        // cells, and a key packer that makes result keys comparable with getCombineKey.
        String modelNum = MemberReader.findModelNumberById(modelId);
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(modelNum);
        setBizStatusQueryTypes(comm, canSaveData);

        String cyNum = "";
        String bpNum = "";
        Long orgId = null;
        // Each page dimension becomes a fixed dimension, and the entity, process and currency
        // values are also captured for the currency conversion below.
        for (Map.Entry<String, Pair<Long, String>> entry : pageDims.entrySet()) {
            String k = entry.getKey();
            Pair<Long, String> v = entry.getValue();
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                orgId = v.p1;
            } else if (DimTypesEnum.PROCESS.getNumber().equals(k)) {
                bpNum = v.p2;
            } else if (DimTypesEnum.CURRENCY.getNumber().equals(k)) {
                cyNum = v.p2;
            }
            String memNum = v.p2;
            // The entity is added by its parent-son number when its ID resolves in the model, and
            // by its plain member number otherwise.
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelNum, v.p1);
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    memNum = treeNode.getParent_SonNumber();
                }
            }
            comm.addFixDimension(k, memNum);
        }
        // For a DC or EC currency member with a known entity and process, the currency dimension
        // is added again with the converted number, but only when the conversion returns one.
        if (("DC".equals(cyNum) || "EC".equals(cyNum)) && orgId != null && StringUtils.isNotEmpty(bpNum)){
            Pair<String, String> cpair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, cyNum, 0L, 0L);
            if ( cpair.p2 != null) {
                comm.addFixDimension(DimTypesEnum.CURRENCY.getNumber(), cpair.p2);
            }
        }
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        // Row dimensions come first; lockCell and setKeyPacker rely on this same order.
        List<String> rowColDims = new ArrayList<>(rowDims);
        rowColDims.addAll(colDims);
        comm.setCrossDimensions(rowColDims);

        // A single cell is added only when both its headers fill all their dimensions, so an
        // incomplete cell yields a command with no cross members.
        if (pair != null) {
            final HeadObject r = rowHeader.get(pair.p1, false);
            final HeadObject c = colHeader.get(pair.p2, false);
            if (!MDQADataQueryHelper.isNotCompleteDimMem(r, rowDims) && !MDQADataQueryHelper.isNotCompleteDimMem(c, colDims)) {
                List<String> list = r.getCombineList(rowDims);
                list.addAll(c.getCombineList(colDims));
                comm.addCrossMembers(list);
            }
        }
        else {
            // Whole-sheet query: every complete row header is crossed with every complete column
            // header.
            rowHeader.iteratorObjects(r -> {
                if (MDQADataQueryHelper.isNotCompleteDimMem(r, rowDims)) {
                    return;
                }
                List<String> list = r.getCombineList(rowDims);
                colHeader.iteratorObjects(c -> {
                    if (MDQADataQueryHelper.isNotCompleteDimMem(c, colDims)) {
                        return;
                    }
                    List<String> mems = new ArrayList<>(1 << 4);
                    mems.addAll(list);
                    mems.addAll(c.getCombineList(colDims));
                    comm.addCrossMembers(mems);
                });
            });
        }
        setKeyPacker(comm, rowColDims);
        return comm;
    }
    
    /**
     * Same as above, except that with a null pair the cross members come from rows Y_start to
     * Y_end and columns 0 to X_end of rangeModel, both inclusive, skipping incomplete headers.
     */
    private QueryStatusCommandInfo initQueryStatusCommandInfo(Pair<Integer, Integer> pair, RangeModel rangeModel, boolean canSaveData) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(modelNum);
        setBizStatusQueryTypes(comm, canSaveData);

        String cyNum = "";
        String bpNum = "";
        Long orgId = null;
        for (Map.Entry<String, Pair<Long, String>> entry : pageDims.entrySet()) {
            String k = entry.getKey();
            Pair<Long, String> v = entry.getValue();
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                orgId = v.p1;
            } else if (DimTypesEnum.PROCESS.getNumber().equals(k)) {
                bpNum = v.p2;
            } else if (DimTypesEnum.CURRENCY.getNumber().equals(k)) {
                cyNum = v.p2;
            }
            String memNum = v.p2;
            if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelNum, v.p1);
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    memNum = treeNode.getParent_SonNumber();
                }
            }
            comm.addFixDimension(k, memNum);
        }
        if (("DC".equals(cyNum) || "EC".equals(cyNum)) && orgId != null && StringUtils.isNotEmpty(bpNum)){
            Pair<String, String> cpair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, cyNum, 0L, 0L);
            if ( cpair.p2 != null) {
                comm.addFixDimension(DimTypesEnum.CURRENCY.getNumber(), cpair.p2);
            }
        }
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        List<String> rowColDims = new ArrayList<>(rowDims);
        rowColDims.addAll(colDims);
        comm.setCrossDimensions(rowColDims);

        if (pair != null) {
            final HeadObject r = rowHeader.get(pair.p1, false);
            final HeadObject c = colHeader.get(pair.p2, false);
            if (!MDQADataQueryHelper.isNotCompleteDimMem(r, rowDims) && !MDQADataQueryHelper.isNotCompleteDimMem(c, colDims)) {
                List<String> list = r.getCombineList(rowDims);
                list.addAll(c.getCombineList(colDims));
                comm.addCrossMembers(list);
            }
        }
        else {
            for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
                for (int j = 0; j <= rangeModel.getX_end(); j++) {
                    HeadObject headObject = rowHeader.get(i, false);
                    if (!MDQADataQueryHelper.isNotCompleteDimMem(headObject, rowDims)) {
                       List<String> list = headObject.getCombineList(rowDims);
                       HeadObject colObject = colHeader.get(j, false);
                       if (!MDQADataQueryHelper.isNotCompleteDimMem(colObject, colDims)) {
                           List<String> mems = new ArrayList<>(1 << 4);
                           mems.addAll(list);
                           mems.addAll(colObject.getCombineList(colDims));
                           comm.addCrossMembers(mems);
                       }
                    }
                }
            }
        } 
        setKeyPacker(comm, rowColDims);
        return comm;
    }

    /**
     * 设置查询类型
     * 
     * @param comm
     */
    public void setBizStatusQueryTypes(QueryStatusCommandInfo comm, boolean canSaveData) {
        // With saving on, all sixteen codes in types are queried. With saving off, users with root
        // permission on the model query only entity validity, while others also query
        // no-permission control.
        if (canSaveData) {
            comm.setBizStatusQueryTypes(types);
        }
        else {
            if (true == MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId))) {
                comm.setBizStatusQueryTypes(orgValid);
            }
            else {
                comm.setBizStatusQueryTypes(typeNoPerm);
            }
        }
    }

    /**
     * 定义组合key,对状态结果包装
     * 
     * @param comm
     */
    public void setKeyPacker(QueryStatusCommandInfo comm, List<String> rowColDims) {
        // For each result, the packer receives a dimension-to-member map and rebuilds the key in
        // rowColDims order with getCombineKey, so result keys equal the keys lockCell builds from
        // the headers.
        comm.setKeyPacker(membs -> {
            List<String> members = new ArrayList<>(1 << 4);
            rowColDims.forEach(dim -> members.add(membs.get(dim)));
            return getCombineKey(rowColDims, members);
        });
    }

    /**
     * key组合成规则
     * 
     * @param dims
     * @param members
     */
    public String getCombineKey(List<String> dims, List<String> members) {
        // Appends "dim,member;" for each position in order; when the two lists differ in size it
        // returns an empty string, which matches no key built from lists of equal size.
        StringBuilder sb = new StringBuilder();
        if (dims.size() == members.size()) {
            for (int i = 0; i < dims.size(); i++) {
                sb.append(dims.get(i)).append(MEMDELIMITER).append(members.get(i)).append(DIMDELIMITER);
            }
        }
        return sb.toString();
    }

    /**
     * 锁定轴原因
     * 
     * @param r
     * @param c
     */
    public String getLockMsg(int r, int c) {
        // This default message is returned when saving is off, when the status query fails or
        // returns nothing, or when no message is found for the code.
        boolean canSaveData = ConfigServiceHelper.getBoolParam(modelId, "CM008");
        String lockMsg = ResManager.loadKDString("单元格已被锁定，请检查多维保存数据参数是否开启。", "MDQueryAnalysisStyleHandle_2", "fi-bcm-formplugin", new Object[0]);
        if (canSaveData) {
            Header rowHeader = sheet.getRowHeader();
            Header colHeader = sheet.getColHeader();
            // Cells on incomplete header combinations get the partial-lock message without any
            // query.
            if (MDQADataQueryHelper.isNotCompleteDimMem(rowHeader.get(r, false), rowHeader.getDimNums()) || MDQADataQueryHelper.isNotCompleteDimMem(colHeader.get(c, false), colHeader.getDimNums())) {
                return ResManager.loadKDString("维度组合部分锁定。", "MDQueryAnalysisStyleHandle_0", "fi-bcm-formplugin", new Object[0]);
            }
        
            // Queries with canSaveData true because this branch runs only when saving is on, so
            // the full status code list applies.
            QueryStatusCommandInfo comm = initQueryStatusCommandInfo(Pair.onePair(r, c), true);
            BizStatusContext ct = new BizStatusContext(comm);
            try {
                Map<String, StatusResult> re = BizStatusServer.queryStatus(ct);
                if (!re.isEmpty()) {
                    // The message is built from the status code of the first result in the map.
                    int code = re.values().iterator().next().getStatusCode();
                    String msg = BizStatusServer.getLockMsg(ct, code);
                    if (StringUtils.isNotEmpty(msg)) {
                        // Strips one trailing full-width or ASCII period, since the message is
                        // placed inside a sentence that ends with its own period.
                        if (msg.endsWith("。") || msg.endsWith(".")) {
                            msg = msg.substring(0, msg.length() - 1);
                        }
                        lockMsg = String.format(ResManager.loadKDString("所选单元格是“只读”状态，%s。", "AbstractMultiReportPlugin_207", "fi-bcm-formplugin", new Object[0]), msg);
                    }
                }
                return lockMsg;
            }
            catch (Exception e) {
                return lockMsg;
            }
        }
        return lockMsg;
    }
    
    /**
     * Masks no-permission values with asterisks across the whole sheet, using the save-off query
     * types; because isVissible is true, nothing is locked or recolored.
     */
    public void unitDataControl() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(iClientViewProxy, spreadKey);
        invoker.setBatch(true);
        lockCell(invoker, sheet, queryStatus(null, false), true);
        invoker.startToInvoke();
    }
    
    /**
     * Returns the area manager's first position info; lockCell uses its range only when it is the
     * sole area.
     */
    public PositionInfo getPositionInfo() {
        return spreadManager.getAreaManager().getFirstPositionInfo();
    }
}
