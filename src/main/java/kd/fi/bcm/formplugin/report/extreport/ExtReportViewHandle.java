/*
 * Sends client-side spreadsheet commands for the extension (floating) areas of a report. These set
 * cell types and text format on extension columns, lock the entity source column and non-numeric
 * text columns, and lock rows that sealed stages or locked dimension members cover. Each command
 * method walks the SpreadManager areas that carry extend info and reads extension column numbers
 * from the header row just above each area on sheet 0. Commands are addressed through viewProxy
 * and spreadKey, so these must be set by the three-argument constructor or the setters first.
 * lockStageLockCols also needs the plugin.
 */
package kd.fi.bcm.formplugin.report.extreport;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockScope;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockService;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 页面视图处理器
 *
 */
public class ExtReportViewHandle {
    /**
     * Client proxy and spread control key together address every command sent from here;
     * constructors that omit them leave them null until the setters run.
     */
    IClientViewProxy viewProxy;
    String spreadKey;
    /**
     * Form view handed to MarkSpecialCell, and the fallback source of the page cache when none is
     * set.
     */
    IFormView view;
    IPageCache pageCache;
    /**
     * Supplies the model id and number for lockStageLockCols; it is only assigned through
     * setPlugin, and while null that method returns an empty result.
     */
    AbstractMultiReportPlugin plugin;

    public ExtReportViewHandle() {
    }

    /**
     * Leaves proxy, spread key, view and plugin null, so the command methods need the setters
     * before use.
     */
    public ExtReportViewHandle(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * The page cache is then resolved from the view on demand, and the plugin still needs
     * setPlugin.
     */
    public ExtReportViewHandle(IClientViewProxy viewProxy, String spreadKey, IFormView view) {
        this.viewProxy = viewProxy;
        this.spreadKey = spreadKey;
        this.view = view;
    }

    /**
     * 扩展维度单元格样式设置（枚举、日期、基础资料）
     */
    public void setExtPosF7Style(Long modelId, SpreadManager sm) {
        // For each extension area, every header column is checked against three sources (float
        // dimensions, enum/date members, multi-select F7 members), and one cell-type command is
        // sent per source it matches, so a column can receive several commands.
        boolean isDate;
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() == null) {
                continue;
            }

            //区域所处行索引
            int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
            int endRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[1]);
            // The header row is the row above the area, or the area's first row when the area
            // starts at row 0. Example: start 4, end 7 gives header row 3.
            int headerCol = startRowIndex >= 1 ? (startRowIndex - 1) : startRowIndex;

            List<String> headCols = new ArrayList(16);
            List<Integer> headColIndexs = new ArrayList(16);
            // Only header cells with a non-empty extension number are kept; headCols and
            // headColIndexs are filled together, so index i in one matches index i in the other.
            for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
                if (!cell.getEXTColNumber().isEmpty()) {
                    headCols.add(cell.getEXTColNumber());
                    headColIndexs.add(cell.getCol());
                }
            }

            // Dimension numbers of the area's float dimensions; a header column found here is
            // handled as base data.
            List<String> mddColDims = posInfo.getExtendInfo().getFloatdims().stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList());
            Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(headCols, modelId);
            Map<String, DynamicObject> extMemberForEnumType = ExtDimensionHelper.getExtMemberForEnumType(modelId, posInfo.getExtendInfo().getExtGroup(), headCols);

            for (int i = 0; i < headCols.size(); i++) {
                // Row count of the area, the same for every column. Example: rows 4 to 7 give rc =
                // 7 - 4 + 1 = 4.
                int rc = endRowIndex - startRowIndex + 1;
                String headCol = headCols.get(i);
                // Base-data column: F7 cell over all area rows with selectType 0 and displayStyle
                // 0, followed by the text format because isDate is false.
                if (mddColDims.contains(headCol)) {
                    //基础资料
                    invokeJsSetF7TypeCellMethod(startRowIndex, headColIndexs.get(i), rc, 1, 0, 0, false);
                }
                // Enum or date column: a serialized map of column number, field mapping and ext
                // group is stored on the header cell under "extdim_cell_enumtype", then
                // displayStyle 1 is used. A mapping containing "dateext" marks a date column,
                // which skips the text format.
                if (extMemberForEnumType.containsKey(headCol)) {
                    //枚举、日期
                    String mapped = extMemberForEnumType.get(headCol).getString("fieldmapped");
                    Map<String, Object> userObject = Maps.newHashMap();
                    userObject.put("number", headCol);
                    userObject.put("mapped", mapped);
                    userObject.put("extGroup", posInfo.getExtendInfo().getExtGroup());
                    String userObjectStr = ObjectSerialUtil.toByteSerialized(userObject);
                    sm.getBook().getSheet(0).getCell(headerCol, headColIndexs.get(i)).setUserObject("extdim_cell_enumtype", userObjectStr);
                    isDate = mapped.contains("dateext") ? Boolean.TRUE : Boolean.FALSE;
                    invokeJsSetF7TypeCellMethod(startRowIndex, headColIndexs.get(i), rc, 1, 0, 1, isDate);
                }
                // Columns with multi-select F7 values get the same command as base-data columns.
                if (multiF7ValueByExtMems.containsKey(headCol)) {
                    invokeJsSetF7TypeCellMethod(startRowIndex, headColIndexs.get(i), rc, 1, 0, 0, false);
                }
            }
        }

        // The two loops run in sequence, so every area is marked with false before any area is
        // marked with true.
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, false, getView(), spreadKey);
            }
        }
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() != null) {
                MarkSpecialCell.markSpecialCells(posInfo, true, getView(), spreadKey);
            }
        }
    }

    /**
     * 锁定扩展数据源列
     *
     * @param sm sm
     */
    public void lockExtSourceCols(SpreadManager sm) {
        // Locks, over all rows of each area, only the first header column whose extension number
        // equals the entity dimension number. An area without such a column sends nothing;
        // otherwise one command per area is sent.
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() == null) {
                continue;
            }
            //区域所处行索引
            int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
            int endRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[1]);
            int headerCol = startRowIndex >= 1 ? (startRowIndex - 1) : startRowIndex;

            // -1 stays as the marker that no entity column was found in the header row.
            Integer sourceOrgIndex = -1;

            //定位扩展数据源列位置
            for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
                if (!cell.getEXTColNumber().isEmpty()
                        && cell.getEXTColNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                    sourceOrgIndex = cell.getCol();
                    break;
                }
            }
            if (sourceOrgIndex != -1) {
                List<Map<String, Object>> cells = new ArrayList<>();
                Map<String, Object> cell = new HashMap<>();
                cell.put(SpreadProperties.LockCellMethod.R.k(), startRowIndex);
                cell.put(SpreadProperties.LockCellMethod.C.k(), sourceOrgIndex);
                cell.put(SpreadProperties.LockCellMethod.RC.k(), endRowIndex - startRowIndex + 1);
                cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cell);
                SpreadClientInvoker.invokeLockCellMethod(viewProxy, spreadKey, cells);
            }
        }

    }

    /**
     * 锁定扩展文本列
     *
     * @param sm      sm
     * @param modelId modelId
     */
    public void lockExtTextCols(SpreadManager sm, long modelId) {
        // Locking runs only when the thread cache holds Boolean true under "isWithCwp"; a missing
        // or non-Boolean value returns at once.
        Object isWithCwp = ThreadCache.get("isWithCwp");
        if (!(isWithCwp instanceof Boolean) || !(Boolean) isWithCwp) {
            return;
        }
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            ExtendInfo extendInfo = posInfo.getExtendInfo();
            if (extendInfo == null) {
                continue;
            }
            ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extendInfo.getExtGroup());
            // Maps each declared column number of the area to its mapped field, looked up for the
            // area's ext group.
            Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(extendInfo.getCols().toArray(new String[0]));

            //区域所处行索引
            int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
            int endRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[1]);
            int headerCol = startRowIndex >= 1 ? (startRowIndex - 1) : startRowIndex;

            List<Map<String, Object>> locks = new ArrayList<>(16);
            for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
                // Skips header cells with no extension number and columns whose mapping starts
                // with "numext", leaving those editable. A column without a mapping entry is
                // locked.
                if (cell.getEXTColNumber().isEmpty()
                        || (colsFieldMapped.get(cell.getEXTColNumber()) != null && colsFieldMapped.get(cell.getEXTColNumber())
                        .startsWith("numext"))) {
                    continue;
                }
                Map<String, Object> lock = new HashMap<>(16);
                lock.put(SpreadProperties.LockCellMethod.R.k(), startRowIndex);
                lock.put(SpreadProperties.LockCellMethod.C.k(), cell.getCol());
                lock.put(SpreadProperties.LockCellMethod.RC.k(), endRowIndex - startRowIndex + 1);
                lock.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                locks.add(lock);
            }
            // Areas with nothing to lock send no command; otherwise all locked columns of the area
            // go out in one command.
            if (locks.isEmpty()) {
                continue;
            }
            SpreadClientInvoker.invokeLockCellMethod(viewProxy, spreadKey, locks);
        }

    }

    /**
     * 锁定封存行
     *
     * @param sm             sm
     * @param isBuildCommand isBuildCommand
     * @return 要锁定的行
     */
    public Pair<String, List<Integer>> lockStageLockCols(SpreadManager sm, boolean isBuildCommand) {
        // Both guards return an empty lock name and empty row list, and no command is sent even
        // when isBuildCommand is true.
        if (getPlugin() == null) {
            return Pair.onePair("", new ArrayList<>(16));
        }
        if (sm == null || !sm.hasExtArea()) {
            return Pair.onePair("", new ArrayList<>(16));
        }
        // Lock dimensions come from the model, so the same list applies to every area.
        List<String> lockDims = DataLockHelper.getLockDimNumbers(getPlugin().getModelId());
        boolean isHasLockDim = !lockDims.isEmpty();

        // The lock scope is keyed by the page's common filter members. Currency is first converted
        // through TransMemberUtil with the entity id and process member, and p2 of that result is
        // the currency used.
        String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
        String yearNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
        String periodNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());
        String orgNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.ENTITY.getNumber());
        String bpNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PROCESS.getNumber());
        IDNumberTreeNode orgTreeNode = MemberReader.findMemberByNumber(getPlugin().getModelNumber(),
                DimTypesEnum.ENTITY.getNumber(), orgNum);
        String cyNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.CURRENCY.getNumber());
        cyNum = TransMemberUtil.transOrgAndCurbyOrgId(getPlugin().getModelId(), orgTreeNode.getId(), bpNum,
                cyNum, 0L, 0L).p2;

        // One scope is queried for the whole sheet and reused for every area and row.
        MultiDimLockScope lockScope = MultiDimLockService.getInstance().queryMultiDimLockScopeByNumber(
                getPlugin().getModelId(),
                orgTreeNode.getNumber(), sceneNum, yearNum, periodNum, cyNum);

        List<Integer> lockRows = new ArrayList<>(16);

        // Each locked row or area overwrites lockname, so the value returned is the first name
        // from the last lock found.
        String lockname = "";
        List<Map<String, Object>> cells = new ArrayList<>();
        for (PositionInfo posInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (posInfo.getExtendInfo() == null) {
                continue;
            }
            Set<Long> lockStageIds = ExtDataLockServiceHelper.getDataLockStageIds(getPlugin().getModelId(), posInfo.getExtendInfo());
            // The lock-dimension list is shared by all areas, but sealed stages are per area, so
            // only this area is skipped.
            if (!isHasLockDim && lockStageIds.isEmpty()) {
                //既无数据锁定维度也无封存阶段，直接判定为未锁定
                continue;
            }
            //区域所处行索引
            RangeModel rangeModel = new RangeModel(posInfo.getAreaRange());
            // RangeModel also yields the start column and width needed for row-wide locks.
            int startRowIndex = rangeModel.getY_start();
            int endRowIndex = rangeModel.getY_end();
            int startColIndex = rangeModel.getX_start();
            int headerRow = startRowIndex >= 1 ? (startRowIndex - 1) : startRowIndex;

            //存在封存阶段时，按封存阶段判断整个区域是否锁定
            if (!lockStageIds.isEmpty()) {
                // With sealed stages the whole area is decided at once: if locked, every row from
                // start to end is added. Either way the per-row dimension check is skipped. These
                // rows go only into the returned list; no cell command is built for them here.
                Pair<Boolean, List<Pair<String, String>>> lock = lockScope.isLockedForExtendDim(null, lockStageIds);
                if (lock.p1) {
                    for (int i = startRowIndex; i <= endRowIndex; i++) {
                        lockRows.add(i);
                    }
                    lockname = lock.p2.get(0).p1;
                }
                continue;
            }

            //判断浮动维度中是否存在数据锁定维度
            if (!posInfo.getExtendInfo().getFloatDimNums().stream().anyMatch(lockDims::contains)) {
                // Areas whose float dimensions include no lock dimension need no per-row check.
                continue;
            }
            //定位数据锁定维度所在列
            Map<String, Integer> lockDimIdxs = new HashMap<>(16);
            // Maps each lock dimension number to its sheet column; if a number appears twice, the
            // later column wins.
            for (Cell cell : sm.getBook().getSheet(0).getRow(headerRow)) {
                if (!cell.getEXTColNumber().isEmpty() && lockDims.contains(cell.getEXTColNumber())) {
                    lockDimIdxs.put(cell.getEXTColNumber(), cell.getCol());
                }
            }
            if (!lockDimIdxs.isEmpty()) {
                for (int i = startRowIndex; i <= endRowIndex; i++) {
                    // Per-row member map. Cells without a member user object are left out, so the
                    // scope is asked only about dimensions that have a value in this row.
                    Map<String, String> lockDimMembMap = new HashMap<>(16);
                    for (Map.Entry<String, Integer> entry : lockDimIdxs.entrySet()) {
                        Cell cell = sm.getBook().getSheet(0).getCell(i, entry.getValue());
                        if (cell.getNotNullMemberUserObject().isEmpty()) {
                            continue;
                        }
                        // Only the first member of the cell is used.
                        String lockDimMemb = cell.getNotNullMemberUserObject().get(0).getNumber();
                        lockDimMembMap.put(entry.getKey(), lockDimMemb);
                    }
                    Pair<Boolean, List<Pair<String, String>>> lock = lockScope.isLockedForExtendDim(lockDimMembMap, null);
                    if (lock.p1) {
                        // The lock covers one row across the full area width. Example: start
                        // column 2 and colSize 5 lock columns 2 to 6 of row i.
                        if (isBuildCommand) {
                            Map<String, Object> cellMap = new HashMap<>();
                            cellMap.put(SpreadProperties.LockCellMethod.R.k(), i);
                            cellMap.put(SpreadProperties.LockCellMethod.C.k(), startColIndex);
                            cellMap.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                            cellMap.put(SpreadProperties.LockCellMethod.CC.k(), rangeModel.getColSize());
                            cells.add(cellMap);
                        }
                        lockname = lock.p2.get(0).p1;
                        lockRows.add(i);
                    }
                }
            }

        }
        // When building, all collected row ranges are sent in a single command, even if the list
        // is empty.
        if (isBuildCommand) {
            SpreadClientInvoker.invokeLockCellMethod(viewProxy, spreadKey, cells);
        }
        return Pair.onePair(lockname, lockRows);
    }

    public void invokeUpdataValueMethod(Object parameters) {
        SpreadClientInvoker.invokeUpdataValueMethod(viewProxy, spreadKey, parameters);
    }

    /**
     * Wraps the range in a one-item list together with selectType and displayStyle. Unless isDate
     * is true, it then applies the text format to the same range, so such calls send two client
     * commands.
     */
    public void invokeJsSetF7TypeCellMethod(int r, int c, int rc, int cc, int selectType, int displayStyle, boolean isDate) {
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        Map<String, Object> feature = new HashMap<>();

        feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
        feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
        feature.put(SpreadProperties.SetF7TypeCellMethod.RC.k(), rc);
        feature.put(SpreadProperties.SetF7TypeCellMethod.CC.k(), cc);
        items.add(feature);
        features.put(SpreadProperties.SetF7TypeCellMethod.RANGE.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        features.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), displayStyle);

        SpreadClientInvoker.invokeSetF7TypeCellMethod(getViewProxy(), spreadKey, features);
        if (!isDate) {
            setStringStyle(r, c, rc, cc);
        }
    }

    /**
     * 扩展维度/文本扩展列 设置 ‘文本’ 样式
     */
    public void setStringStyle(int r, int c, int rc, int cc) {
        // "@" is the spreadsheet text format code, so entries in the range are kept as text rather
        // than parsed as numbers or dates.
        SpreadEasyInvoker in = new SpreadEasyInvoker(getViewProxy(), spreadKey);
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        in.setStyle(r, c, rc, cc, styleMap);
    }

    public IClientViewProxy getViewProxy() {
        return viewProxy;
    }

    public void setViewProxy(IClientViewProxy viewProxy) {
        this.viewProxy = viewProxy;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public AbstractMultiReportPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractMultiReportPlugin plugin) {
        this.plugin = plugin;
    }

    public IPageCache getPageCache() {
        // Falls back to the view's page cache when none was set; in that case the view must
        // already be set.
        if (pageCache == null) {
            return getView().getPageCache();
        }
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }
}
