package kd.fi.bcm.formplugin.report.csl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant, ITableChangeTrackerSupplier {

    /**
     * These system currency placeholders are resolved to a real currency by dealCurrencyByProcess.
     */
    private static final List<String> SYSCURRENCY = Arrays.asList("PC","EC","DC");
    /**
     * These are the only process members that allow table adjustment. The check below compares
     * against them.
     */
    private static final List<String> CAN_ADJUST_PROCESS = Arrays.asList("EIRpt","ERpt","IRpt","Rpt");

    /**
     * 根据维度成员计算单元格数据类型，写入celltype和cellenumkey；无法确定类型时返回false
     */
    private boolean dateTypeCheck(Map<String, String> e, Map<String, String> commonMap, boolean isOne) {
        // The common members go in first and the cell's own members second, so a dimension present
        // in both takes the cell's value.
        HashMap<String, String> dim2mems = new HashMap<>();
        dim2mems.putAll(commonMap);
        dim2mems.putAll(e);
        // When the my-company member is the placeholder "$ECur", it is replaced by the cell's
        // entity member, so the data type lookup sees a real member rather than the placeholder.
        if ("$ECur".equals(dim2mems.get(DimTypesEnum.MYCOMPANY.getNumber()))){
            dim2mems.put(DimTypesEnum.MYCOMPANY.getNumber(), dim2mems.get(DimTypesEnum.ENTITY.getNumber()));
        }
        // The cell value is not a dimension member and must not take part in the data type lookup.
        dim2mems.remove("cellvalue");
        Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
        List<String> dimlist = new ArrayList<>();
        dimlist.addAll(DataTypeEnum.getDataTypePerSetDims(getModelId()));
        dimlist.addAll(userDefines.keySet());
        Map<String, DataTypeEnum> dataTypeCache = MDDataHandleService.getDataTypeMap(getModelId(), dimlist);
        Pair<DataTypeEnum, String> dimCellDataTypeWithEnumKey = MDDataHandleService.getDimCellDataTypeWithEnumKey(dataTypeCache, dim2mems, dimlist);
        DataTypeEnum typeEnum = dimCellDataTypeWithEnumKey.p1;
        // If no type can be resolved, the method returns early and leaves the cell map without
        // celltype or cellenumkey.
        if(typeEnum == null ) return false;
        e.put("celltype",typeEnum.index);
        e.put("cellenumkey",dimCellDataTypeWithEnumKey.p2);
        return true;
    }

    private static boolean yearAndPeriodAndProcessCheck(boolean yearOnRowCol, boolean periodOnRowCol, boolean processOnRowCol, Map<DimTypesEnum, Object> commonParamNumber, Map<String, String> e, boolean isOne, Set<String>processMems) {
        boolean yearResult = true;
        boolean periodResult = true;
        boolean processResult = true;
        if (yearOnRowCol) {
            Object yearNum = e.get(DimTypesEnum.YEAR.getNumber());
            // "CurrentYear" is rewritten to the year the report was opened with and always passes
            // the check. Any other value must equal that year exactly.
            if("CurrentYear".equals(yearNum)){
                e.put(DimTypesEnum.YEAR.getNumber(), commonParamNumber.get(DimTypesEnum.YEAR).toString());
            }else{
                yearResult = commonParamNumber.get(DimTypesEnum.YEAR).equals(yearNum);
            }
        }
        if (periodOnRowCol) {
            Object periodNum = e.get("Period");
            if("CurrentPeriod".equals(periodNum)){
                e.put("Period",commonParamNumber.get(DimTypesEnum.PERIOD).toString());
            }else{
                periodResult = commonParamNumber.get(DimTypesEnum.PERIOD).equals(periodNum);
            }
        }
        if (processOnRowCol) {
            String processNum =  e.get("Process");
            // An empty or missing process is not added to the process set, but it still fails the
            // check below, because it is not in the allowed list.
            if(StringUtils.isNotEmpty(processNum)){
                processMems.add(processNum);
            }
            processResult = CAN_ADJUST_PROCESS.contains(processNum);
        }
        // With several cells (isOne false), a mismatch only caches a message and makes the method
        // return false. With a single cell, it throws instead.
        if (!yearResult || !periodResult) {
            cacheMsg(ResManager.loadKDString("所选单元格的“财年”、“期间”与报表打开时的“财年”、“期间”不匹配时，不可表式调整。", "AbstractMultiReportPlugin_255", "fi-bcm-formplugin", new Object[0]));
            if (isOne)
                throw new KDBizException(ResManager.loadKDString("所选单元格的“财年”、“期间”与报表打开时的“财年”、“期间”不匹配时，不可表式调整。", "AbstractMultiReportPlugin_255", "fi-bcm-formplugin", new Object[0]));
        }
        if(!processResult){
            cacheMsg(ResManager.loadKDString("所选单元格的过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_258", "fi-bcm-formplugin", new Object[0]));
            if (isOne)
                throw new KDBizException(ResManager.loadKDString("所选单元格的过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。", "AbstractMultiReportPlugin_258", "fi-bcm-formplugin", new Object[0]));
        }
        // The process set is shared by the caller across all selected cells. Two distinct
        // processes always throw, even when isOne is false, because quick table adjustment works
        // on one process at a time.
        boolean moreThanOneProcess = processMems.size() > 1;
        if(moreThanOneProcess){
            throw new KDBizException(ResManager.loadKDString( "所选单元格包含多个过程，不同过程不支持在同一界面进行快捷表式调整，请重新选择单元格。","AbstractMultiReportPlugin_279","fi-bcm-formplugin", new Object[0] ));
        }
        return yearResult && periodResult && processResult && !moreThanOneProcess;
    }

    /**
     * 系统币种（PC、EC、DC）按当前组织和过程转换为实际币种
     */
    private void dealCurrencyByProcess(Map<String, String> commonMemberMap) {
        // The conversion runs only when currency, entity and process are all present. Otherwise
        // the currency is left as it is.
        if(commonMemberMap.containsKey("Currency") && commonMemberMap.containsKey("Entity") && commonMemberMap.containsKey("Process")){
            String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
            if(SYSCURRENCY.contains(curNum)){
                long orgId = (Long) getCurrentOrgInfo().p1;
                long modelId = getModelId();
                String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
                // The placeholder currency is replaced by the currency resolved for the current
                // organization and process.
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
                commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(),pair.p2);
            }
        }
    }

    public SelectCell getSelectCell() {
        SelectCell selectCell = new SelectCell();
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                Cell cell = sheet.getCell(i, j);
                if (cell != null) {
                    // Cells from extended rows are grouped first, whatever their formula or lock
                    // state.
                    if (cell.getUserObject("extrowpkid") != null) {
                        selectCell.addExtCell(cell);
                    } else {
                        // Only formula cells with no lock message count as unlocked formula cells.
                        // All other non-extended cells fall into the other group.
                        if (cell.hasFormula() && StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null))) {
                            selectCell.addCellWithFormulaWithoutLock(cell);
                        } else {
                            selectCell.addOtherCell(cell);
                        }

                    }
                }
            }
        }
        return selectCell;
    }

    public SelectCell getLockFormulaCell() {
        SelectCell selectCell = new SelectCell();
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                Cell cell = sheet.getCell(i, j);
                if (cell != null) {
                    // Only cells marked lockFormula that currently have no lock message are
                    // collected.
                    if (cell.getUserObject("lockFormula") != null && StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell, false, false, null))) {
                        selectCell.addLockFormulaCell(cell);
                    }
                }
            }
        }
        return selectCell;
    }


    /**
     * 选中单元格为维度单元格时,获取单元格对应的维度成员、维度设置
     *
     * @param selectColNumAndExtModelNum 选中的列编号
     * @return 选中的维度单元格对应的维度成员
     */
    public Pair<List<Map<String, String>>, List<Map<String, String>>> getSelectCellDim(Map<String, Object> selectColNumAndExtModelNum, boolean isMycompany) {
        Pair<List<Map<String, String>>, List<Map<String, String>>> result = new Pair(new ArrayList(1), new ArrayList(1));
        try {
            Sheet sheet = getEffectiveSheet();
            SpreadSelector selector = getSpreadSelector();
            List<Map<String, String>> selectDimCell = new ArrayList<>(16);
            List<Map<String, String>> floatSelectDimCell = new ArrayList<>(16);
            String cube = getModelNumber();
            boolean isSelectDimCell = false;
            boolean isSelectExtCell = false;
            SpreadManager sm = getSpreadModel();
            int firstExtRowIndex = -1;
            long modelId = getModelId();
            Map<List<RangeModel>, String> floatRanges2MyCompanyAutoConvent = getFloatRanges2MyCompanyAutoConvent(isMycompany, cube, sm);
            PositionInfo position = null;
            Set<String> selects = new HashSet<>(16);
            Map<String, String> colsFieldMapped = new HashMap<>(16);
            Set<Object> distinct = new HashSet<>(16);
            List<Map<String, Integer>> selectorSelections = selector.getSelections();
            Map<String, Map<String, MultiF7Results>> pos2multF7 = new HashMap<>(16);
            // With no multi-selection list, the selector's start and end rows and columns form one
            // inclusive rectangle. Otherwise each selection entry is walked separately.
            if (selectorSelections == null) {
                for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
                    boolean firstExtRowCell = true;
                    for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                        // Cells from extended rows and dimension cells belong to different models.
                        // As soon as both kinds have been seen, the whole result is discarded and
                        // an empty pair is returned.
                        if(isSelectDimCell && isSelectExtCell) {
                            cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                            return new Pair(new ArrayList(1), new ArrayList(1));
                        }
                        Cell cell = sheet.getCell(i, j);
                        // The canTableAdjust marker is consumed here. The cell is skipped this
                        // time, and it is treated normally on any later pass.
                        if(checkCanAdj(cell)) continue;
                        if (cell.getUserObject("extrowpkid") != null) {
                            isSelectExtCell = true;
                            if(isSelectDimCell && isSelectExtCell) {
                                cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                                return new Pair(new ArrayList(1), new ArrayList(1));
                            }

                            // Extended cells whose data type is not default, currency or
                            // non-currency are skipped.
                            if (checkCellDataType4ext(sm, modelId, cell)) continue;
                            // Column information is collected once per row. The first extended
                            // cell of each row triggers the collection.
                            if (firstExtRowCell) {
                                position = getPositionInfo(sm, position, i, j);
                                if (position == null) continue;
                                // Multi-F7 values are looked up once per floating area range and
                                // reused for the other rows of the same area.
                                if (!pos2multF7.containsKey(position.getAreaRange()) && position.getExtendInfo() != null) {
                                    List<String> cols = position.getExtendInfo().getCols();
                                    Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, modelId);
                                    pos2multF7.put(position.getAreaRange(), multiF7ValueByExtMems);
                                }
                                collectEveryColsInfo(sheet, selectDimCell, sm, modelId, position, colsFieldMapped, i, pos2multF7);
                                firstExtRowCell = false;
                            }
                            // Only the columns of the first extended row reached feed "selects"
                            // and the extended-model parameters.
                            if (firstExtRowIndex == -1 || firstExtRowIndex == i) {
                                selects.add(sm.getExtHeadCol2(i, j));
                                selectColNumAndExtModelNum.put("selects", selects);
                                Map<String, Object> extParams = collectExtParams(position);
                                selectColNumAndExtModelNum.putAll(extParams);
                                firstExtRowIndex = i;
                            }
                        } else if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
                            isSelectDimCell = true;
                            if(isSelectDimCell && isSelectExtCell) {
                                cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                                return new Pair(new ArrayList(1), new ArrayList(1));
                            }
                            collectMddInfo(isMycompany, selectDimCell, floatSelectDimCell, cube, floatRanges2MyCompanyAutoConvent, cell);
                        }
                    }
                }
            } else {
                for (Map<String, Integer> selection : selectorSelections) {
                    for (int i = selection.get("row"); i < selection.get("row") + selection.get("rowCount"); i++) {
                        for (int j = selection.get("col"); j < selection.get("col") + selection.get("colCount"); j++) {
                            // Negative row or column indexes in a selection are skipped.
                            if (j < 0 || i < 0) {
                                continue;
                            }
                            if(isSelectDimCell && isSelectExtCell) {
                                cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                                return new Pair(new ArrayList(1), new ArrayList(1));
                            }
                            Cell cell = sheet.getCell(i, j);
                            if(checkCanADj(cell)) continue;
                            if (cell.getUserObject("extrowpkid") != null) {
                                isSelectExtCell = true;
                                if(isSelectDimCell && isSelectExtCell) {
                                    cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                                    return new Pair(new ArrayList(1), new ArrayList(1));
                                }
                                if (checkCellDataType4ext(sm, modelId, cell)) continue;
                                // One set dedupes three kinds of key: row numbers as Integers,
                                // columns as "col"+index strings, and positions. Keys of different
                                // types cannot collide.
                                if (distinct.add(i)) {
                                    position = getPositionInfo(sm, position, i, j);
                                    if (position == null) continue;
                                    if (!pos2multF7.containsKey(position.getAreaRange()) && position.getExtendInfo() != null) {
                                        List<String> cols = position.getExtendInfo().getCols();
                                        Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, modelId);
                                        pos2multF7.put(position.getAreaRange(), multiF7ValueByExtMems);
                                    }
                                    collectEveryColsInfo(sheet, selectDimCell, sm, modelId, position, colsFieldMapped, i, pos2multF7);
                                }
                                if (distinct.add("col" + j)) {
                                    selects.add(sm.getExtHeadCol2(i, j));
                                    selectColNumAndExtModelNum.put("selects", selects);
                                }
                                if (distinct.add(position)) {
                                    Map<String, Object> extParams = collectExtParams(position);
                                    selectColNumAndExtModelNum.putAll(extParams);
                                }
                            } else if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
                                isSelectDimCell = true;
                                if(isSelectDimCell && isSelectExtCell) {
                                    cacheMsg(ResManager.loadKDString("不同模型的数据不允许同时调整，请重新选择单元格。", "AbstractMultiReportPlugin_399", "fi-bcm-formplugin", new Object[0]));
                                    return new Pair(new ArrayList(1), new ArrayList(1));
                                }
                                collectMddInfo(isMycompany, selectDimCell, floatSelectDimCell, cube, floatRanges2MyCompanyAutoConvent, cell);
                            }
                        }
                    }
                }
            }
            // The first element holds cells from floating areas, and the second holds the other
            // dimension cells and extended rows.
            result = new Pair(floatSelectDimCell, selectDimCell);
        } catch (Exception e) {
            log.error(e);
        }
        return result;
    }

    /**
     * Returns true when the cell's type is not default, non-currency or currency. Callers then
     * skip the cell.
     */
    public boolean checkCellDataType4ext(SpreadManager sm, long modelId, Cell cell) {
        DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(modelId, cell, getPageCache(), sm, dataTypeMap);
        return DataTypeEnum.DEFAULT != cellDataType && DataTypeEnum.UNCURRENCY != cellDataType && DataTypeEnum.CURRENCY != cellDataType;
    }

    private static boolean checkCanAdj(Cell cell) {
        if(cell.getUserObject("canTableAdjust") != null){
            cell.removeUserObject("canTableAdjust");
            return true;
        }else{
            return false;
        }
    }

    public boolean checkCanADj(Cell cell) {
        if(cell.getUserObject("canTableAdjust") != null){
            cell.removeUserObject("canTableAdjust");
            return true;
        }else{
            return false;
        }
    }

    public Map<String, String> collectEveryColsInfo(Sheet sheet, List<Map<String, String>> selectDimCell, SpreadManager sm, long modelId, PositionInfo position, Map<String, String> colsFieldMapped, int i, Map<String, Map<String, MultiF7Results>> pos2multF7) {
        String extGroup = position.getExtendInfo().getExtGroup();
        ExtFieldMappedService fieldMappedService = new ExtFieldMappedService(modelId, extGroup);
        List<String> cols = position.getExtendInfo().getCols();
        // The field mapping for the area's columns is looked up only when the given map is empty.
        // The mapping used is returned.
        if (colsFieldMapped.isEmpty()) colsFieldMapped = fieldMappedService.getColsFieldMapped(cols.toArray(new String[0]));
        Map<Integer, String> extHeadInfo = sm.getExtHeadInfo(position);
        // Builds the row's dimension-to-member map from the extended header and adds it to the
        // selected cells.
        LinkedHashMap<String, String> extDimMemMap = collectExtRowMemMap(sheet, extHeadInfo, position, i, colsFieldMapped, pos2multF7);
        selectDimCell.add(extDimMemMap);
        return colsFieldMapped;
    }

}
