package kd.fi.bcm.formplugin.report.csl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.merge.thread.MergeSumThread;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.AnalysisMemberUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant, ITableChangeTrackerSupplier {

    /**
     * Maps each float data area to its converted MyCompany number. The map is empty when
     * isMycompany is false, and areas without base points are skipped.
     */
    public Map<List<RangeModel>, String> getFloatRanges2MyCompanyAutoConvent(boolean isMycompany, String cube, SpreadManager sm) {
        // floatDataArea----basePoint自主转换维度 映射
        Map<List<RangeModel>, String> floatRanges2MyCompanyAutoConvent = new HashMap<>(10);
        if (isMycompany) {
            for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
                List<RangeModel> rangeModels = p.getFloatDataArea();
                List<BasePointInfo> basePoints = p.getBasePoints();
                if (!basePoints.isEmpty()) {
                    // Only the first base point of an area decides the conversion number for the
                    // whole area.
                    String covertNum = MDDataHandleService.getMCConvertNum(basePoints.get(0).getMyCompanyAutoConvent(p), cube);
                    floatRanges2MyCompanyAutoConvent.put(rangeModels, covertNum);
                }
            }
        }
        return floatRanges2MyCompanyAutoConvent;
    }

    private void collectMddInfo(boolean isMycompany, List<Map<String, String>> selectDimCell, List<Map<String, String>> floatSelectDimCell, String cube,
                                Map<List<RangeModel>, String> floatRanges2MyCompanyAutoConvent, Cell cell) {
        // Cells outside the multidimensional data domain, or without members, are ignored. A null
        // cell value is recorded as an empty string.
        if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
            Map<String, String> dimmemMap = new HashMap<>(16);
            Object value = cell.getValue();
            dimmemMap.put("cellvalue", value == null ? "" : value.toString());
            List<IDimMember> dims = cell.getMemberFromUserObject();
            for (IDimMember mem : dims) {
                if ("Entity".equals(mem.getDimension().getNumber())) {
                    // Entity is looked up by its parent-son number, and the value is stored as
                    // "number|id", for example "E01|1001".
                    IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(cube, mem.getPar_SonNum());
                    dimmemMap.put(mem.getDimension().getNumber(), mem.getNumber() + "|" + entity.getId());
                } else {
                    dimmemMap.put(mem.getDimension().getNumber(), mem.getNumber());
                }
            }
            if (isMycompany) {
                boolean isInFloat = false;
                // The first float area containing the cell wins. The cell then goes into
                // floatSelectDimCell with a MyCompany entry, otherwise into selectDimCell, so each
                // cell lands in exactly one list.
                for (Map.Entry<List<RangeModel>, String> floatRange2num : floatRanges2MyCompanyAutoConvent.entrySet()) {
                    List<RangeModel> key = floatRange2num.getKey();
                    if (PositionInfo.isInArea(key, cell)) {
                        dimmemMap.put("MyCompany", floatRange2num.getValue());
                        floatSelectDimCell.add(dimmemMap);
                        isInFloat = true;
                        break;
                    }
                }
                if (!isInFloat) {
                    selectDimCell.add(dimmemMap);
                }
            } else {
                selectDimCell.add(dimmemMap);
            }
        }
    }

    /*
     * 收集扩展参数
     */
    public Map<String, Object> collectExtParams(PositionInfo position) {
        Map<String, Object> selectColNumAndExtModelNum = new HashMap<>(16);
        ExtendInfo extendInfo = position.getExtendInfo();
        String cellExtModelNumber = extendInfo.getExtModelNumber();
        String extGroup = extendInfo.getExtGroup();

        selectColNumAndExtModelNum.put("extModelNumber", cellExtModelNumber);
        // The key is spelled "extGroupr"; anything reading this map must use that exact spelling.
        selectColNumAndExtModelNum.put("extGroupr", extGroup);
        List<String> floatDimNums = extendInfo.getFloatDimNums();
        selectColNumAndExtModelNum.put("floatDimNums", floatDimNums);
        // Float dimension columns are excluded from extcols, which is stored as a String[] while
        // floatDimNums stays a List.
        List<String> extcols = extendInfo.getCols().stream().filter(c -> !floatDimNums.contains(c)).collect(Collectors.toList());
        selectColNumAndExtModelNum.put("extcols", extcols.toArray(new String[0]));
        return selectColNumAndExtModelNum;
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, String> collectExtRowMemMap(Sheet sheet, Map<Integer, String> extHeadInfo, PositionInfo position, int rowIndex, Map<String, String> colsFieldMapped, Map<String, Map<String, MultiF7Results>> pos2multF7) {
        LinkedHashMap<String, String> extDimMemMap = new LinkedHashMap<>(16);
        // Only the column span of the area range is used, so for "B3:E9" columns B through E are
        // read, inclusive.
        String[] range = position.getAreaRange().split(":");
        int startX = ExcelUtils.pos2Point(range[0]).x;
        int endX = ExcelUtils.pos2Point(range[1]).x;
        List<Cell> row = sheet.getRow(rowIndex);
        for (int i = startX; i <= endX; i++) {
            Cell c = row.get(i);
            Object v = c.getValue();
            String extCol = extHeadInfo.get(i);
            // Dimension members are used only when the column has no mapped field, or its mapping
            // is null. Members of the same dimension overwrite each other in order.
            if (c.getUserObject("KEY_DIM_FLAG") != null && (!colsFieldMapped.containsKey(extCol) || colsFieldMapped.get(extCol) == null)) {
                List<DimMember> dims = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
                for (DimMember mem : dims) {
                    String dimNum = mem.getDimension().getNumber();
                    String memNum = mem.getNumber();
                    extDimMemMap.put(dimNum, memNum);
                }
            } else if (v != null && DateTimeUtils.isOADate(v.toString())) {
                try {
                    Date date = DateTimeUtils.parseStrDate(v.toString());
                    extDimMemMap.put(extHeadInfo.get(i), new Timestamp(date.getTime()).toString());
                } catch (ParseException e) {
                    String msg = String.format(ResManager.loadKDString("日期格式不正确不可表式调整%s。", "ExtTableAdjustPlugin_3", "fi-bcm-formplugin", new Object[0]), v);
                    throw new KDBizException(msg);
                }
            } else if (v instanceof BigDecimal) {
                // Trailing zeros are dropped and plain notation is used, so 12.500 becomes "12.5"
                // and 1E+2 becomes "100".
                extDimMemMap.put(extHeadInfo.get(i), ((BigDecimal) c.getValue()).stripTrailingZeros().toPlainString());
            } else {
                String colExt = extHeadInfo.get(i);
                // An empty cell in a column mapped to a field starting with "numext" is written as
                // "0" rather than "".
                if (v == null && colsFieldMapped.get(colExt) != null && colsFieldMapped.get(colExt).startsWith("numext")) {
                    extDimMemMap.put(colExt, "0");
                } else {
                    String value = v != null ? v.toString() : "";
                    // For multi-F7 columns the text is replaced by the member number. With several
                    // members, the last one wins.
                    if (pos2multF7.get(position.getAreaRange()) != null) {
                        Map<String, MultiF7Results> col2multF7 = pos2multF7.get(position.getAreaRange());
                        MultiF7Results multiF7Results = col2multF7.get(colExt);
                        if (multiF7Results != null) {
                            List<DimMember> dims = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
                            if (dims != null) {
                                for (DimMember mem : dims) {
                                    value = mem.getNumber();
                                }
                            }
                        }
                    }

                    extDimMemMap.put(colExt, value);
                }

            }
        }
        return extDimMemMap;
    }

    /**
     * The first call passes null and adopts the cell's area. Any later cell in a different area,
     * including no area, aborts the adjustment.
     */
    private static PositionInfo getPositionInfo(SpreadManager sm, PositionInfo position, int i, int j) {
        PositionInfo positionByCell = sm.getInAreaPositionByRow(i, j);
        // 选择多个数据区域，不支持拓展调整
        if (position != null && position != positionByCell) {
            throw new KDBizException(ResManager.loadKDString("选择多个数据区域时不能进行表式调整。", "CslReportProcessPlugin_303", "fi-bcm-formplugin", new Object[0]));
        } else {
            position = positionByCell;
        }
        return position;
    }

    @Override
    protected void checkAndFixHideMember(Cell cell, boolean addMem) {
        SpreadManager sm = getSpreadModel();
        // The period supplier must be cached on the model before hidden-member logic reads special
        // period variables.
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, (IRelaMembSupplier) getPeriodRelaMembSupplier());
        HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, addMem);
    }

    /**
     * <p>
     * 获取跳转公式和检查报告所标注的待修复单元格。
     */

    @Override
    public Cell getCHKReportFixCell() {

        // The cached value has the form "row@col", so "5@3" means row 5, column 3.
        String chk_selectcell = getPageCache().get("chk_SelectCell");
        if (org.apache.commons.lang3.StringUtils.isEmpty(chk_selectcell)) {
            return null;
        }
        // 定位-- row、col
        int row = Integer.parseInt(chk_selectcell.split("@")[0]);
        int col = Integer.parseInt(chk_selectcell.split("@")[1]);
        // The marker is consumed once, so later calls return null until it is set again.
        getPageCache().remove("chk_SelectCell");
        SpreadSelector selector = new SpreadSelector(row, col, 1, 1);
        String sj = ObjectSerialUtil.toByteSerialized(selector);
        // 需要重新记录下缓存中的selector
        getPageCache().put("spread_selector", sj);
        return getEffectiveSheet().getCell(row, col);

    }

    @Override
    protected boolean setMsgBack2Cell(int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem) {
        SpreadManager sm = getSpreadModel();
        // Same period-supplier caching as for hidden members, needed before the float utility
        // runs.
        ReportSpecialVariableUtil.cachePeriodSupplier(sm, (IRelaMembSupplier) getPeriodRelaMembSupplier());
        return TemplateFloatUtil.setMsgBack2Cell(getModelId(), sm, r, c, entitynumber, noUpdateSeq, isnewMem, null, null, true);
    }

    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        // Binds key A on the report to showDetailMsg.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "showDetailMsg",
                "A", true, true, true);
    }

    public void showDetailMsg() {
        // Only the top-left cell of the selection is analysed. If it has no member map, nothing is
        // shown.
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        Map<String, String> cellInfo = getCellDimMemberMap(cell, false);
        if (cellInfo == null) {
            return;
        }
        String msg = AnalysisMemberUtil.analyMember(getModelId(), cell, getSpreadModel(), cellInfo);
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setParentPageId(this.getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("showMessage", msg);
        this.getView().showForm(formparam);
    }


    /**
     * <p>
     * 拓展取数-选择合计类型。
     */
    private void selectExtMergeType() {
        // Extension aggregation is refused when the organization's data period is closed or not
        // opened.
        if (checkPeriodCanNotSave()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_extmergetype");
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_extmergetype");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    /**
     * <p>
     * 拓展取数。
     *
     * @param keepEntity 保留来源组织标识
     */
    private void extTY(boolean keepEntity) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_datacollect_progress");
        param.setCaption(ResManager.loadKDString("数据汇总", "CslReportProcessPlugin_295", "fi-bcm-formplugin", new Object[0]));
        // 设置主页面id
        String pageId = this.getView().getPageId();
        param.setCustomParam("ppageId", pageId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "extty_callback");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
        // The progress form is opened first with the page id. The background thread reports
        // through that id, and the callback fires when the form closes.
        ExtMergeThread dt = new ExtMergeThread(getSpreadModel(), MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier(), pageId, keepEntity);
        ThreadPoolService.runExtMergeThread(dt::run);
        OPDescMultiLangEnumBridge msg;
        if (keepEntity) {
            msg = new OPDescMultiLangEnumBridge("%s 汇总拓展数据-保留来源组织。", "CslReportProcessPlugin_38", "fi-bcm-formplugin", new String[]{getReportMsgForLog()});
        } else {
            msg = new OPDescMultiLangEnumBridge("%s 汇总拓展数据-不保留来源组织。", "CslReportProcessPlugin_39", "fi-bcm-formplugin", new String[]{getReportMsgForLog()});
        }
        // The log is written once the thread is submitted, not when aggregation finishes.
        writeMultiLangLog(new OpNameMultiLangEnumBridge("汇总拓展数据", "CslReportProcessPlugin_37", "fi-bcm-formplugin", "mergeExtData"), msg);
    }

    /**
     * <p>
     * 拓展取数回调。
     */
    private void extTYCallback() {
        // "exterror" is put by the background work. It is removed after being shown for 5000 ms so
        // it is not repeated, and the report is not refreshed in that case.
        Object error = this.getPageCache().get("exterror");
        if (error != null) {
            getView().showTipNotification(error.toString(), 5000);
            getPageCache().remove("exterror");
        } else {
            if (getPageCache().get("isTop") != null) {
                // A page-level "isTop" flag is carried into the thread cache as "0" before
                // refresh.
                ThreadCache.put("isTop", "0");
            }
            // Confirmation flags are cleared because refreshed data replaces the pending state.
            getPageCache().remove("isClosePageConfirm");
            getPageCache().remove("before_convert_change_confirm");
            refresh();
            // 设置内部往来成员背景色
            setICMemeberBackgroundColor();
            // 设置悬浮样式
            controlSpreadStyle(null);
        }
    }

    /**
     * <p>
     * 模板合并。
     */
    private void showMergeParma() {
        // Template merge is also blocked for a closed or unopened period.
        if (checkPeriodCanNotSave()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_choosemergepparam");
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
        this.getView().showForm(showParameter);
    }

    /**
     * <p>
     * 模板合并手动汇总。
     *
     * @param selectParam 是否包含未合并成员和选择表单标识
     */

    private void execMergeSumBYTemplate(Pair<Boolean, Boolean> selectParam) {
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> orgPair = currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber());
        IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgPair.p1);
        // 选择的是叶子节点，不允许合并
        if (orgTreeNode.isLeaf()) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_datacollect_progress");
        param.setCaption(ResManager.loadKDString("按表合并汇总", "CslReportProcessPlugin_298", "fi-bcm-formplugin", new Object[0]));
        // 设置主页面id
        String pageId = this.getView().getPageId();
        param.setCustomParam("ppageId", pageId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "mergesum_callback");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
        Pair<Long, String> modelPair = Pair.onePair(getModelId(), getModelNumber());
        Long currentTplId = (Long) this.getCurrentReportTabInfo().getTemplateId();
        MergeSumThread mergeSumThread = new MergeSumThread(modelPair, currentTplId, currentReportCommonParam4Pair, pageId);
        mergeSumThread.setContainNotMergeMember(selectParam.p1);
        // 是否保留来源组织
        mergeSumThread.setKeepEntity(!selectParam.p2);
        ThreadPoolService.runExtMergeThread(mergeSumThread::run);
    }

    /**
     * <p>
     * 按表合并汇总回调
     */
    private void execMergeSumByTplCallBack() {
        extTYCallback();
        // Runs the same refresh as extension aggregation, then saves a record of the merge.
        saveRecord("");
    }

    /**
     * <p>
     * 插入行列时，为只显示一次的维度成员复制拓展前的成员设置
     */

    @Override
    public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo) {
        // Only insert operations copy members; delete row and delete column are skipped.
        if (excuteInfo.getMethod() != RowColExcuteEnum.DELETEROW && excuteInfo.getMethod() != RowColExcuteEnum.DELETECOL) {
            List<Integer> opDatas = excuteInfo.getOperationdata();
            if (opDatas.isEmpty()) {
                return;
            }
            // 插入操作时，opData为操作行列号
            int insertIndex = opDatas.get(0);
            int opSize = excuteInfo.getOperationdata().size();
            List<Integer> rcIndex = getSpreadModel().getAreaShowOnceRCIndex(insertIndex);
            if (rcIndex.isEmpty()) {
                return;
            }
            BasePointInfo basePointInfo = getSpreadModel().getInAreaBasePosInfo(insertIndex);
            if (basePointInfo == null) {
                return;
            }
            RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());
            // A horizontal base point extends along columns, so its X range applies; otherwise its
            // Y range does.
            int startIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_start() : rangeModel.getY_start();
            int endIndex = basePointInfo.isDirectHoriz() ? rangeModel.getX_end() : rangeModel.getY_end();
            Sheet sheet = getEffectiveSheet();
            // 取插入行的值，包括隐藏成员
            for (int i = 1; i <= opSize; i++) {
                int currentLoopIndex = insertIndex + i;
                // Copying stops at the first inserted index outside the dynamic range.
                if (startIndex > currentLoopIndex || endIndex < currentLoopIndex) {
                    break;
                }
                for (Integer index : rcIndex) {
                    Cell cell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, currentLoopIndex) : sheet.getCell(currentLoopIndex, index);
                    // 获取插入元素的成员
                    Cell extendedCell = basePointInfo.isDirectHoriz() ? sheet.getCell(index, insertIndex) : sheet.getCell(insertIndex, index);
                    for (IDimMember e : extendedCell.getNotNullMemberUserObject()) {
                        // A deep copy keeps the inserted cell from sharing member objects with the
                        // source cell.
                        IDimMember copyDim = (IDimMember) ObjectSerialUtil.deepCopy((DimMember) e);
                        cell.addDim2UserObject(copyDim);

                    }
                }
                // The message is refreshed only through the first show-once row or column of each
                // inserted line.
                int r = basePointInfo.isDirectHoriz() ? rcIndex.get(0) : currentLoopIndex;
                int c = basePointInfo.isDirectHoriz() ? currentLoopIndex : rcIndex.get(0);
                TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), r, c);
            }

            // The model is cached again after the cells' members were changed.
            cacheSpreadModel();
        }
    }


}
