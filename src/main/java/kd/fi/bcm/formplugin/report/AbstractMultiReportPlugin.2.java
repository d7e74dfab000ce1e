/*
 * Handles spreadsheet events for a multi-report entry form, keeping the server-side spread model,
 * the browser grid and the form's modified flag in step. Formula edits are blocked on locked data
 * cells, and clearing the first line of a floating area clears that whole line. Single-value edits
 * are rescaled by the sheet's data unit in beforeUpdateValue and normalised by data type in
 * afterUpdateValue. Pastes go through beforeUpdateMultiValue, which refreshes the shared fields
 * result, inScopeMember, dataTypeMap and currencyScale before later handlers and FloatLogicImpl
 * read them. It also sets isSyncSaveUpdate, which afterUpdateValue checks.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.CheckValueUtil;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.util.ExcutorAdjustHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.FormulaChecker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab,IActiveReportTab, BeforeF7SelectListener {
    /**
     * Member map built by FloatLogicImpl.getMemObjMapByCells from the pasted cells; each paste in
     * beforeUpdateMultiValue replaces it whole.
     */
    protected Map<String, Map<String,Map<String,String>>> result = new HashMap<>(8);
    /**
     * Replaced with an empty map on every paste and filled only on the dynamic floating-area path,
     * so other paths see it empty rather than stale.
     */
    protected Map<String, Set<String>> inScopeMember;
    /**
     * Data-type info per key, reloaded from FloatLogicImpl.getAllDataType at the start of each
     * paste.
     */
    protected  HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    /**
     * Starts at 2 and is overwritten by getCurrencyScale() on every paste; the paste comparison
     * uses it when scaling numeric input.
     */
    protected  int currencyScale = 2;// 表模型保留小数位数
    /**
     * FloatLogicImpl.showTip adds to this list; afterUpdateValue compares its size before and
     * after that call to detect the first addition.
     */
    private List<Object> isShowTip = new ArrayList<>();// 是否弹出关联浮动提示，有关联则只执行一次
    /**
     * Set to true when a paste arrives with the syncSpreadJsData2SpreadModel page-cache marker;
     * while true, afterUpdateValue skips handleUpdateValueEvent and the linked-float tips.
     */
    private boolean isSyncSaveUpdate = false;
    /**
     * Model id passed to the extension-area paste, dimension-value lookups and extension enum
     * lookups; it is 0 until something assigns it.
     */
    protected long modelId = 0L;
    /**
     * Runs when a cell's formula changes. A locked data cell has its formula removed in the
     * browser and the save is cancelled. Deleting the formula on the first row or column of a
     * floating area removes the formulas of that entire line. The form is marked modified in every
     * case, including a cancelled save.
     */
    @Override
    protected void invokeUpdateFormula(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        Object locked = cell.getUserObject().get("locked");
        // Only a non-null "locked" entry whose text parses as true by Boolean.parseBoolean
        // (case-insensitive "true") counts as locked.
        if(cell.isMdDataDomain() && cell.getUserObject().containsKey("locked") && locked !=null && Boolean.parseBoolean(locked.toString())){
            getView().showTipNotification(ResManager.loadKDString("数据填报区域不可设置公式。", "AbstractMultiReportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            // 锁定的数据区域不能设置公式，清除前台公式
            Map<String, Object> formula = new HashMap<>(3);
            // A null F entry for this row and column makes the browser drop the formula it just
            // accepted.
            formula.put(SpreadProperties.SetFormulaMethod.R.k(),cell.getRow());
            formula.put(SpreadProperties.SetFormulaMethod.C.k(),cell.getCol());
            formula.put(SpreadProperties.SetFormulaMethod.F.k(),null);
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", Lists.newArrayList(formula));
            // Cancelling here also stops the floating-area clean-up below, because that block
            // requires the event not to be cancelled.
            e.setCancel(true);// 取消本次的公式保存
        }
        // A null parameter is treated as a formula deletion.
        if(!e.isCancel() && e.getParam() == null) {
            // 浮动区域第一行/列删除公式时，需要将该行/列的所有公式都删除
            SpreadManager spreadModel = getSpreadModel();
            PositionInfo posInfo = spreadModel.getInAreaPositionByRow(cell.getRow(),cell.getCol());
            if(posInfo != null) {
                BasePointInfo baseInfo = posInfo.getBasePoint(cell);
                if(baseInfo != null) {
                    RangeModel rangeModel = new RangeModel(baseInfo.getDynaRange());
                    boolean directHoriz = baseInfo.isDirectHoriz();
                    // For a horizontal float the first column of the dynamic range is the base,
                    // otherwise the first row. Example: horizontal range with x 3..8, cell at row
                    // 10 column 3 gives isFirstIndex true and index 10.
                    boolean isFirstIndex = directHoriz ? rangeModel.getX_start() == cell.getCol() : rangeModel.getY_start() == cell.getRow();
                    int index = directHoriz ? cell.getRow() : cell.getCol();
                    if (isFirstIndex) {
                        Map<Integer, String> originFormulaByCellPosition = baseInfo.getOriginFormulaByCellPosition();
                        // Drops the stored source formula keyed by this line index from the base
                        // point.
                        originFormulaByCellPosition.remove(index);
                        int startIndex = directHoriz ? rangeModel.getX_start() : rangeModel.getY_start();
                        int endIndex = directHoriz ? rangeModel.getX_end() : rangeModel.getY_end();
                        // RangeModel takes the x span first and then the y span. In the example
                        // above, loopRange covers columns 3..8 of row 10.
                        RangeModel loopRange = directHoriz ? new RangeModel(startIndex, endIndex, index, index) : new RangeModel(index, index, startIndex, endIndex);
                        List<Map<String,Object>> features = new ArrayList<>(16);
                        // Clears each formula on the server model and builds one matching clear
                        // command per cell for the browser.
                        spreadModel.getBook().getSheet(0).iteratorRangeCells(loopRange,c -> {
                            c.setFormula(null);// 后台更改公式
                            // 前台删除公式
                            Map<String, Object> formula = new HashMap<>(3);
                            formula.put(SpreadProperties.SetFormulaMethod.R.k(),c.getRow());
                            formula.put(SpreadProperties.SetFormulaMethod.C.k(),c.getCol());
                            formula.put(SpreadProperties.SetFormulaMethod.F.k(),null);
                            features.add(formula);
                        });
                        // All clears for the line go to the browser in one batched call.
                        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", features);
                    }
                }
            }
        }
        setModified(true);
    }

    @Override
    protected void afterUpdateMultiValue(NotifyEvent e) {
        List<String> numbers = new ArrayList<>(16);
        getEffectiveSheet().iteratorCells(c -> {
            if (!c.isMdDataDomain() && c.isChangeVal() && !(c.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(c.getFormula()))) {
                // 获取成员编码
                if (c.getMemberFromUserObject() != null) {
                    for (IDimMember m : c.getMemberFromUserObject()) {
                        if (m != null) {
                            numbers.add(m.getNumber());
                        }
                    }
                }
            }
        });
        if (getTemplateModel().isSaveByDim() && getSpreadModel().getAreaManager().getPostionInfoSet().stream().anyMatch(ps -> ps.isFloatPosition()) && !numbers.isEmpty()) {
            // 如果模板区域是浮动
            List<LinkedHashMap<String, Object>> linkedHashMaps = ((SpreadPostDataInfo) e.getSource()).getValues();
            // Maps the posted commands to the affected area ranges in the spread model.
            List<RangeModel> rs = FloatLogicImpl.getRangeByCommands(getSpreadModel(),linkedHashMaps.stream().collect(Collectors.toList()));
            // The set removes duplicate ranges, so controlFloatStyle runs once per distinct range.
            for (RangeModel rangeModel : rs.stream().collect(Collectors.toSet())) {
                controlFloatStyle(numbers, rangeModel);
            }
        }
    }

    @Override
    protected void invokeAddOrRemove(NotifyEvent notifyEvent) {

        // The order matters. Position info is adjusted first, then the subclass hook runs, front
        // formulas are copied into the model, and only then are sequence columns rebuilt from the
        // updated model.
        AskExcuteInfo excuteinfo = (AskExcuteInfo) notifyEvent.getSource();

        this.adjustPositonInfo(excuteinfo);
        this.dealShowOnceDimMembSetExtends(excuteinfo);
        this.updateFrontFormulaToData();

        AutoFloatUtil.reGenerateSeqCol(this.getSpreadModel(), new SpreadEasyInvoker(this.getClientViewProxy(), "report"));

        // Maps each start row of a contiguous inserted or removed block to its row count.
        Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(excuteinfo.getOperationdata());
        if(isInExtAreaRecord(excuteinfo.getOperationdata())){
            for(Map.Entry<Integer, Integer> entry: index2Sum.entrySet()){
                EXTReportStyleHandle extStyleHandle = new EXTReportStyleHandle(this);
                // Example: entry (5, 3) restyles rows 5..8 across every column, from 0 to the
                // sheet's maximum column count. This happens only when the operation touched an
                // extension area.
                extStyleHandle.setRangeModel(new RangeModel(0, getEffectiveSheet().getMaxColumnCount(), entry.getKey(), entry.getKey() + entry.getValue()));
                extStyleHandle.statusControl();
            }
        }
    }

    /**
     * Empty hook called from invokeAddOrRemove after positions are adjusted and before front
     * formulas are synchronised.
     */
    public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo){

    }
    /**
     * 子类重写
     */
    protected void beforeUpdateValue4big(NotifyEvent event) {
    }

    /**
     * 子类重写
     */
    protected void beforeCellSelect4big(NotifyEvent event) {
    }

    @Override
    protected void beforeUpdateValue(NotifyEvent e) {
        // The cell's current stored value; get0UnitValue compares the typed value against it.
        Variant data = ((Cell) e.getSource()).getCellData().getData();
        Cell cell = (Cell) e.getSource();
        //判断是否有权限更改，有权限才更改
        if (checkChangeFloatF7ByPerm(cell)) {
            e.setCancel(true);
            throw new KDBizException(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
        // Without a parameter, only the common handler at the end runs.
        if (e.getParam() != null) {

            Variant paramData = new Variant(e.getParam());
            // A null result means the cell needs no unit conversion, and the check parameter is
            // left as it is.
            Variant checkParam = get0UnitValue(paramData, data, cell);
            if (checkParam != null && checkParam.isNumeric()) {
                int dataunit = getReportUnitInfo();
                // Data unit 0 means no scaling: a numeric input is passed on as a BigDecimal and
                // anything else as the Variant.
                if (dataunit == 0) {
                    if (paramData.isNumeric()) {
                        //数字类型使用BigDecimal
                        e.setCheckParam(paramData.toBigDecimal());
                    } else {
                        e.setCheckParam(paramData);
                    }
                } else {
                    // The update is cancelled when the converted value equals the raw input.
                    // Example: unit 3, input 5, stored 12000 gives check parameter 5000.
                    if (checkParam.equals(paramData)) {
                        e.setCancel(true);
                    } else {
                        //数字类型使用BigDecimal
                        e.setCheckParam(checkParam.toBigDecimal());
                    }
                }
            }
        }

        // Runs for every event that got this far, including ones cancelled above.
        handleUpdateValueBeforeEvent(e);
    }

    /**
     * Converts a displayed number back to the stored magnitude. It returns null when the cell is
     * in an extension float, the input is not numeric, or the template's save mode does not call
     * for unit change.
     */
    public Variant get0UnitValue(Variant param, Variant data, Cell cell) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(getExtFloatNumber(cell.getRow(),cell.getCol())) && param != null&& param.isNumeric() && ((!getTemplateModel().isSaveByDim() && isNeedUnitChange(cell.getCellFormatter()) ) ||
                (getTemplateModel().isSaveByDim() && isChangeUnitType(cell)))) {
            int dataunit = getReportUnitInfo();
            if (dataunit == 0) {
                // With unit 0 the input is already at stored magnitude.
                return param;
            }
            Variant right = Variant.getTenPow(dataunit);
            // Only numeric stored data is divided down for the comparison; other data is compared
            // as it is.
            Variant newData = data.isNumber()?new Variant(data).divide(right):data;
            // An unchanged display value returns the original stored value. Example: unit 3,
            // stored 12000, typed 12 gives back 12000.
            if (newData.equals(param)) {
                return data;
            }
            // Otherwise the input is multiplied by the power of ten for the unit, for example 7
            // with unit 2 becomes 700.
            return new Variant(param).multiply(right);
        }
        return null;
    }

    @Override
    protected void afterUpdateValue(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        // The data type is read before any handler runs and is used for the type normalisation
        // below.
        DataTypeEnum datatype = getCellDataType(cell);
        if(!isSyncSaveUpdate) {
            handleUpdateValueEvent(cell);
            // 关联事件
            int isShowTipSize = isShowTip.size();
            FloatLogicImpl.showTip(this, getSpreadModel(), cell, isShowTip);
            // showTip2 fires only when this edit took the list from empty to one entry, so the
            // follow-up tip appears once.
            if (isShowTipSize == 0 && isShowTip.size() == 1) FloatLogicImpl.showTip2(this);
        }
        // Type normalisation always runs, even during a synchronised save.
        afterUpdateValueByDataType(cell, datatype, false);
        //左偏移模板的更新值处理
        rptAdjustOffsetTemplateUpdateValue(cell);
    }

    protected void afterUpdateValueByDataType(Cell cell, DataTypeEnum datatype, boolean isIgnoreEnum) {
        // The enum-typed value becomes a BigDecimal only when getCellDataType(cell, true) reports
        // DEFAULT. A value that does not parse is logged and left unchanged.
        if (datatype == DataTypeEnum.ENUMTP && !isIgnoreEnum) {
            try {
                if (DataTypeEnum.DEFAULT == getCellDataType(cell, true)) {
                    BigDecimal value = new BigDecimal(cell.getValue().toString());
                    cell.setValue(value);
                }
            } catch (Exception ex) {
                log.error(ex);
            }
        } else if (datatype == DataTypeEnum.DATETP) {
            if (cell.getValue() != null) {
                String dateStr = cell.getValue().toString();
                // Three date parsers are tried in order, and the first success is stored as an OA
                // date string.
                try {
                    Date date = DateTimeUtils.parseStrDate(dateStr);
                    dateStr = DateTimeUtils.convertToOADate(date);
                } catch (Exception ex) {
                    try {
                        Date date = DateTimeUtils.parseStrDate2(dateStr);
                        dateStr = DateTimeUtils.convertToOADate(date);
                    } catch (Exception ex2) {
                        try {
                            Date date = DateTimeUtils.parseStrDate3(dateStr);
                            dateStr = DateTimeUtils.convertToOADate(date);
                        } catch (Exception ex3) {
                            log.error(ex3);
                            // When no parser succeeds and the cell has no formula, the browser
                            // value is cleared and the model value becomes null. Cells with
                            // formulas keep their original text.
                            if (!cell.hasFormula()) {
                                mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                                dateStr = null;
                            }
                        }
                    }
                } finally {
                    // Runs on every path, so the model always receives the converted, original or
                    // null string.
                    cell.setValue(dateStr);
                }
            }
        }

        // Numeric and currency cells in an extension area are scaled even when they hold a
        // formula; elsewhere only cells without a formula are scaled.
        if (datatype == DataTypeEnum.DEFAULT) {
            PositionInfo extPos = getSpreadModel().getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
            boolean isExtPos = null != extPos && null != extPos.getExtendInfo();
            if (isExtPos) {
                handleCurrencyScale4Ext(extPos,cell);
            } else {
                if (!cell.hasFormula()) {
                    // 这里处理取值，保留小数位数
                    handleCurrencyScale(cell);
                }
            }
        } else if (datatype == DataTypeEnum.CURRENCY) {
            PositionInfo extPos = getSpreadModel().getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
            boolean isExtPos = null != extPos && null != extPos.getExtendInfo();
            if (isExtPos) {
                handleCurrencyScale4Ext(extPos, cell);
            } else {
                if (!cell.hasFormula()) {
                    // 这里处理取值，保留小数位数
                    handleCurrencyScale(cell);
                }
            }
        }
    }

    /**
     * 处理粘贴的数据
     */
    @Override
    protected void beforeUpdateMultiValue(NotifyEvent e) {
        // A paste with no values returns without cancelling and without touching any shared field.
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        if (CollectionUtil.isEmpty(data.getValues())) {
            return;
        }
        // The permission check is skipped in adjust mode. A failing check cancels the whole paste.
        if (!isAdjust() && isHasReadOrNoPerm(data)) {//这个是判断是不是没权限的情况
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // When checkbyRedirectMembers returns true, processing stops here without recomputing
        // result or changing the modified flag.
        if (getTemplateModel().isSaveByDim() && checkbyRedirectMembers(e)) {
            return;
        }
        dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(),getSpreadModel(),getTemplateModel());
        currencyScale = getCurrencyScale();//关联事件会因为切换表间而变化
        // 矩形左上的点
        int firstr = Integer.parseInt(data.getValues().get(0).get("r").toString());
        int firstc = Integer.parseInt(data.getValues().get(0).get("c").toString());
        PositionInfo ps = getSpreadModel().getInAreaPositionByRow(firstr,firstc);
        inScopeMember = new HashMap<>(16);

        // The float path runs for dynamic templates outside a synchronised save, and for fixed
        // templates whose first pasted cell lies in an extension area. All other pastes only
        // rebuild result.
        if((TemplateTypeEnum.DYNA.getType()==getTemplateModel().getTemplateType().intValue() && getPageCache().get("syncSpreadJsData2SpreadModel") == null)//同步填报粘贴不走浮子逻辑，但是走这里的服务端事件
                || (TemplateTypeEnum.FIX.getType()==getTemplateModel().getTemplateType().intValue() && ps!=null && ps.getExtendInfo()!=null)) {//护翼粘贴
            BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(this.getSpreadModel(), firstr, firstc);
            if(ps!=null && ps.getExtendInfo()!=null) {//护翼区域不走浮动逻辑
                // In an extension area the pasted member values are rewritten and pushed to the
                // browser, and no floating-member save happens.
                List<LinkedHashMap<String, Object>> clearvalues = ExtReportModelHandle.pasteExtFloatMember(getModelId(), spread, e);// 只更改数据
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", clearvalues);// 更新前台的值
                result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, this.getSpreadModel(), modelId), ps, getTemplateModel(), false);
            } else {
                // ps is re-read through TemplateFloatUtil, so the rest of the method uses this
                // position.
                ps = TemplateFloatUtil.getPositionInfoByRowAndCol(this.getSpreadModel(), firstr, firstc);
                // 根据用户选择扩展到基点的矩形，
                result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(),refBasePointInfo,ps), getTemplateModel());
                inScopeMember = FloatLogicImpl.getInScopeMember(getSpreadModel(), refBasePointInfo, getModelId());
                // With silent saving configured, neither a save nor a prompt happens here.
                // Otherwise isNoTipFloatMem chooses a direct save over pasteFloat.
                if (!ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {// 未配置静默保存
                    if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {// 不需要提示框则直接保存
                        FloatLogicImpl.checkAndsaveMember(this, getSelectorRect(), getSpreadModel(), e, this.getPageCache(), result, inScopeMember);
                    } else {
                        FloatLogicImpl.pasteFloat(this, getSelectorRect(), getSpreadModel(), e, this.getPageCache(), result, inScopeMember);
                    }
                }
            }
        } else {
            result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, this.getSpreadModel(), modelId), ps, getTemplateModel(), false);
        }
        // The sync marker is consumed, so only the paste that carried it takes this branch.
        if (getPageCache().get("syncSpreadJsData2SpreadModel") != null) {
            isSyncSaveUpdate = true;
            getPageCache().remove("syncSpreadJsData2SpreadModel");
        }
        // 处理数据保存
        Table<Integer, Integer, Object> tables = HashBasedTable.create();// 记录被修改的cell

        // For duplicate positions the later entry wins, and a null value removes any earlier value
        // at that cell.
        data.getValues().forEach(c->{
            if(c.get("v") != null){// 这里只处理给值的
                tables.put((Integer)c.get("r"),(Integer)c.get("c"),c.get("v"));
            } else{
                tables.remove(c.get("r"),c.get("c"));
            }
        });

        // ps is reassigned above, so the lambda cannot capture it directly; the Recorder carries
        // it in.
        Recorder<PositionInfo> psRecord = new Recorder(ps);
        List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
        // Cells rejected by enum validation are queued to be cleared in the browser.
        List<LinkedHashMap<String, Object>> validataCells = CellEventService.validateEnumValues(getModelId(),getSpreadModel(),getPageCache(),data);
        clearvalues.addAll(validataCells);

        FormulaChecker formulaChecker = new FormulaChecker();//创建一个校验器
        // anyMatch stops at the first cell found modified. The per-cell work below, including
        // clearing extension enum values, therefore runs only up to that cell.
        boolean isModified =data.getValues().stream().anyMatch(map -> {
            int row = (int)map.get("r");
            int col = (int)map.get("c");
            Cell c = getEffectiveSheet().getCell(row, col);
            Object updatevalue = tables.get(row,col);
            //非数据区域有公式的情况下，不用更新
            if(!c.isMdDataDomain() && c.hasFormula()) {
                return false;
            }
            if(c.isMdDataDomain() && c.hasFormula() && formulaChecker.checkIsOnlyExcel(c.getFormula())){
                return false;
            }

            // Reads the sheet's "dataunit" user object and casts it to int.
            int dataunit = (int) getEffectiveSheet().getUserObject("dataunit");
            Variant updateValue_Var = new Variant(updatevalue);
            Variant value_Var = new Variant(c.getValue());
            Variant pow = Variant.getTenPow(dataunit);
            if (c.isMdDataDomain()) {
                DataTypeEnum datatype = getCellDataType(c);
                if ((datatype == DataTypeEnum.DEFAULT || datatype == DataTypeEnum.CURRENCY)) {
                    if ((updatevalue instanceof BigDecimal) || updateValue_Var.isNumeric()) {
                        // Example: unit 2, input 1.234 gives 123.4, which is then passed to
                        // CurrencyScaleHandler with currencyScale. That rounded value is what
                        // later comparisons in this call use if the cell's current value is not
                        // numeric.
                        Variant result = updateValue_Var.multiply(pow);
                        updatevalue = CurrencyScaleHandler.handleByScaleEnum(result.toBigDecimal(), currencyScale);
                        if ((c.getValue() instanceof BigDecimal) || value_Var.isNumeric()) {
                            return updateValue_Var.compareTo(value_Var) != 0;
                        }
                    }
                } else if (DataTypeEnum.PROPORTION == datatype
                &&( (updatevalue instanceof BigDecimal) || updateValue_Var.isNumeric())){
                    // Proportions are rounded half-up to 15 decimal places before comparing.
                    updateValue_Var = new Variant(updateValue_Var.toBigDecimal().setScale(15, RoundingMode.HALF_UP));
                    if ((c.getValue() instanceof BigDecimal) || value_Var.isNumeric()) {
                        return updateValue_Var.compareTo(value_Var) != 0;
                    }
                }
            } else if(psRecord.getRecord() != null && ((PositionInfo)psRecord.getRecord()).getExtendInfo() != null) {// 护翼区域
                DataTypeEnum datatype = getCellDataType(c);
                if (datatype == DataTypeEnum.ENUMTP) {
                    String headCol = getSpreadModel().getExtHeadCol2(c.getRow(),c.getCol());
                    ExtendInfo extendInfo = ((PositionInfo)psRecord.getRecord()).getExtendInfo();
                    List<Object> enumItems = CellEventService.getExtColEnumItems(modelId, extendInfo.getExtGroup(),headCol,extendInfo.getEnumValueRange(headCol));// 然后过滤枚举
                    // 是护翼并且是枚举要判断是否再给定范围内
                    if (!enumItems.contains(updatevalue)) {
                        // 不在枚举值范围内数据清空
                        LinkedHashMap<String, Object> cellMap = new LinkedHashMap<>(4);
                        cellMap.put("r", row);
                        cellMap.put("c", col);
                        cellMap.put("v", null);
                        clearvalues.add(cellMap);
                        tables.remove(row, col);// 清除后就不保存这个值
                    }
                }
            }
            // 数字类型按数据单位换算后比较，否则直接比较对象
            if(updatevalue != null && ((updatevalue instanceof BigDecimal)||updateValue_Var.isNumeric())){
                if((c.getValue() instanceof BigDecimal)||value_Var.isNumeric()){
                    Variant result = updateValue_Var.multiply(pow);
                    return result.compareTo(value_Var)!=0;
                }
            }
            // Non-numeric values fall back to CheckValueUtil.compareObject.
            return !CheckValueUtil.compareObject(c.getValue(),updatevalue);
        });

        // All clears, from enum validation and extension enums, go to the browser in one call.
        if (!clearvalues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", clearvalues);
        }
        // A paste only ever sets the modified flag; it never resets it.
        if(isModified) {
            setModified(true);
        }
    }


    protected void checkAndSendMsgToAnalysisHelper() {
    }


    /**
     * 获取当前单元格的所有维度值
     */
    public Map<String, String> getCellDimMemberMap(Cell cell, boolean isParSon) {
        // Delegates to SpreadMemberUtil with the current report's "number" parameter and this
        // form's model id.
        return SpreadMemberUtil.getCellDimMemberMap(getSpreadModel(), getCurrentReportCommonParam("number"), cell, getModelId(), isParSon);
    }

}
