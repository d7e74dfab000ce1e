package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Tab;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateEntryFormulaCheck;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * description: 多视图，报表模板设计处理类
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    /**
     * Defaults to the template spread. It is switched to the target spread when the redirect
     * listeners see a click on tar_spreadap.
     */
    private String CLICK_SPREAD_KEY = "template_spread";


    protected void initSpreadListener() {

        // 修改单元格值前校验
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Object result = e.getParam();
            Cell cell = (Cell)e.getSource();
            if (isIncludeViewsOnCurrView("tab_style")) {
                //数据区域不可填写数值
                if (!new TemplateEntryFormulaCheck(getTemplateModel(), getSpreadModel()).singleCellValueCheck(cell) && result != null && !cell.hasFormula()) {
                    cell.setValue(null);
                    // Pushes the empty value to the client so the browser sheet matches the server
                    // cell.
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                    e.setCancel(true);
                    // The flag is read and cleared in the UPDATE_MULVALUE after-handler. This
                    // means one tip per batch edit rather than one per cell.
                    getPageCache().put("update_value_fail", "true");
                }

                //序号区取消修改数据
                if (TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), getSpreadModel())) {
                    Object value = cell.getValue();
                    // Reassigns the cell's current value, so the entered value in the event param
                    // is discarded. The old value is then pushed back to the client.
                    cell.setValue(value);
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(),
                            value)));
                    e.setCancel(true);
                    getPageCache().put("update_value_fail_for_seq", "true");
                }
            } else {
                // 非样式页签清空单元格值时，先清理单元格维度成员
                if (Objects.isNull(result) || kd.bos.util.StringUtils.isEmpty(result.toString())) {
                    beforeCleanCellDimMember(cell);
                }
            }
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            String colNumber = cell.getEXTUserObject();
            // A cell carrying an ext column number that no longer lies on an ext header loses its
            // ext_col marker. The rest of the handler is then skipped for that cell.
            if (kd.bos.util.StringUtils.isNotEmpty(colNumber) && isIncludeViewsOnCurrView("tab_style")) {
                PositionInfo position = TemplateUtil.getExtPosByExtHeader(cell.getRow(), cell.getCol(), getSpreadModel());
                if (position == null) {
                    cell.removeUserObject("ext_col");
                    return;
                }
            }
            //仅成员页签更新单元格成员到模型
            if (isIncludeViewsOnCurrView("tab_memb")) {
                handleUpdateValueEvent(cell);
            }
            if (isIncludeViewsOnCurrView("tab_style")) {
                if (cell.hasFormula()) {
                    if (cell.getValue() == null || kd.bos.util.StringUtils.isEmpty(cell.getValue().toString())) {
                        // Clearing a formula cell's value also drops its formula.
                        cell.setFormula(null);
                    }
                }
            }
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            if (getPageCache().get("update_value_fail") != null) {
                getView().showTipNotification(ResManager.loadKDString("报表模板中数据区域不可填写数值。", "MultiViewTemplateProcess_4", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("update_value_fail");
            }
            if (getPageCache().get("update_value_fail_for_seq") != null) {
                getView().showTipNotification(ResManager.loadKDString("行次设置区域的单元格只能在行次设置界面设置值。", "MultiViewTemplateProcess_108", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("update_value_fail_for_seq");
            }
        });

        //单元格选中监听
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            sendMsg();
            // A selection cached from another view is restored when leaving the style tab.
            // reSelectCell then shows dim members itself, so this handler returns early.
            String select = getPageCache().get("spread_selector_view");
            if (kd.bos.util.StringUtils.isNotEmpty(select)) {
                if (!isIncludeViewsOnCurrView("tab_style")) {
                    reSelectCell();
                    return;
                } else {
                    getPageCache().remove("spread_selector_view");
                }
            }
            showdiplayCellDimMember();
        });


        //单元格选中重定向监听
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT_4REDIRECT, e -> {
            //点击的是目标表格时记录表格标识
            if ("tar_spreadap".equals(e.getParam())) {
                // Cancelling keeps the template spread's selection logic from running for clicks
                // on the target spread. The double-click redirect below only records the key and
                // does not cancel.
                CLICK_SPREAD_KEY = "tar_spreadap";
                e.setCancel(true);
            }
        });
        registerBeforeEvent(EventConstant.ActionName.DOUBLECLICK_CELL_4REDIRECT, e -> {
            //双击的是目标表格时记录表格标识
            if ("tar_spreadap".equals(e.getParam())) {
                CLICK_SPREAD_KEY = "tar_spreadap";
            }
        });

        //监听修改公式事件
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e->{
            Cell cell = (Cell) e.getSource();
            //拓展数据区域禁止修改公式
            PositionInfo position = TemplateUtil.getOverlapPosition(cell.getRow(), cell.getCol(),  getSpreadModel());
            // Expand areas reject formulas outright. The early return also skips the c_f marking
            // below.
            if (position != null && position.getExtendInfo() != null) {
                cell.setFormula(null);
                SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
                e.setCancel(true);
                getPageCache().put("update_formula_fail", "true");
                return;
            }

            //序号区取消修改公式，并还原单元格值
            if (TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), getSpreadModel())) {
                // The value is captured before the formula is cleared, then restored on both
                // server and client.
                Object value = cell.getValue();
                cell.setFormula(null);
                SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(),
                        null)));
                cell.setValue(value);
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(),
                        value)));
                e.setCancel(true);
                getPageCache().put("update_formula_fail_for_seq", "true");
                return;
            }


            String value = cell.getFormula();
            if (kd.bos.util.StringUtils.isEmpty(value)) {
                // If the param is null, String.valueOf yields "null", which counts as non-empty
                // here.
                value = String.valueOf(e.getParam());
            }
            if (kd.bos.util.StringUtils.isNotEmpty(value)) {
                String msg = checkCanAddFormula(cell.getRow(), cell.getCol());
                if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
                    getPageCache().put("set_formula_fail", "true");
                    SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(),
                            cell.getCol(), null)));
                    e.setCancel(true);
                }
            }
            // 手动录入公式，普通单元格也有操作，标记一下
            cell.getUserObject().put("c_f", true);
            setModify(true);
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, e->{
            // Only one tip is shown per event, in this priority order. Any other flag set in the
            // same batch stays cached until a later event.
            if (getPageCache().get("update_formula_fail") != null) {
                getView().showTipNotification(ResManager.loadKDString("报表模板中拓展数据区域不可填写公式。", "MultiViewTemplateProcess_91", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("update_formula_fail");
            } else if (getPageCache().get("set_formula_fail") != null) {
                getView().showTipNotification(ResManager.loadKDString("单元格维度组合不可填写公式。", "MultiViewTemplateProcess_99", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("set_formula_fail");
            } else if (getPageCache().get("update_formula_fail_for_seq") != null) {
                getView().showTipNotification(ResManager.loadKDString("报表模板中行次设置区域不可填写公式。", "MultiViewTemplateProcess_104", "fi-bcm-formplugin", new Object[0]));
                getPageCache().remove("update_formula_fail_for_seq");
            }
        });

        //监听行号列号操作事件，触发校验操作
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.INSERT_COPIED_CELL, this::invokeAddOrRemove);
    }

    /**
     * 标记当前模板有修改
     */
    public void setModify(boolean flag) {
        // true stores "1" under isModified and false removes the key.
        if (flag) {
            getPageCache().put("isModified", "1");
        } else {
            getPageCache().remove("isModified");
        }
    }

    /**
     * 重新选中缓存中记录的选区
     */
    private void reSelectCell() {
        String select = getPageCache().get("spread_selector_view");
        if (kd.bos.util.StringUtils.isNotEmpty(select)) {
            SpreadSelector spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(select);
            Map<String, Object> params = new HashMap<>(16);
            params.put(SpreadProperties.FieldInsertMethod.R.k(), spreadSelector.getStartRow());
            params.put(SpreadProperties.FieldInsertMethod.C.k(), spreadSelector.getStartCol());
            // Sizes are inclusive spans. For example, rows 2 to 4 give a row count of 3.
            params.put(SpreadProperties.FieldInsertMethod.RC.k(), spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1);
            params.put(SpreadProperties.FieldInsertMethod.CC.k(), spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
            SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);
            // The restored selection moves from the view key to the main selector key.
            getPageCache().put("spread_selector", select);
            getPageCache().remove("spread_selector_view");
            setSelector(null);
            if (isIncludeViewsOnCurrView("tab_memb", "tab_cross")) {
                showdiplayCellDimMember();
            }
        }
    }

    /**
     * Matches the current tab key exactly. With no arguments it returns false.
     */
    public boolean isIncludeViewsOnCurrView(String... views) {
        Tab reporttab = this.getControl("tab_view");
        String currView = reporttab.getCurrentTab();
        for (String view : views) {
            if (currView.equals(view)) {
                return true;
            }
        }
        return false;
    }


    private void operationCheck(NotifyEvent notifyEvent) {
        //行列增删前校验：删列校验列字段，删行后拓展数据区域至少保留两行，列头行不允许删除，拓展数据区域不允许插列
        MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();

        // Column deletes are checked only when the operation code is 1. The row-delete two-row
        // rule needs code 0. The header-row and insert-column checks ignore the code.
        if (info.getOperation() == 1 && info.getMethod() == RowColExcuteEnum.DELETECOL) {
            Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
            if (!postionInfoSet.isEmpty()) {
                List<Integer> operationdata = info.getOperationdata();
                //若区域显示在当前维度行或列中，则需要弹出提示框。
                String tips = this.checkColField(operationdata);
                if (kd.bos.util.StringUtils.isNotEmpty(tips)) {
                    notifyEvent.setCancel(true);
                    getView().showTipNotification(tips);
                    return;
                }
                //删除列信息，若删除列包含扩展成员列，则删除改列对应的扩展字段信息
                postionInfoSet.forEach(ps -> {
                    if (ps != null) {
                        operationdata.forEach(index -> {
                            this.deleteExtColField(ps, index);
                        });
                    }
                });
            }
        } else {
            // The two-row rule is tested before the header-row rule, so only the first failing
            // rule's tip is shown.
            if (info.getOperation() == 0 && info.getMethod() == RowColExcuteEnum.DELETEROW && isNotAllowDeleteRow(info)) {
                notifyEvent.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("删行失败，拓展数据区域至少保留两行。", "MultiViewTemplateProcess_87", "fi-bcm-formplugin", new Object[0]));
            } else if (info.getMethod() == RowColExcuteEnum.DELETEROW && this.isDeleteExtColHeaderRow(info.getOperationdata())) {
                notifyEvent.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("删行失败，拓展数据区域列头行不允许删除。", "MultiViewTemplateProcess_86", "fi-bcm-formplugin", new Object[0]));
            } else if (info.getMethod() == RowColExcuteEnum.INSERTCOL && this.isInsetExtDataAreaCol(info)) {
                notifyEvent.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("插列失败，拓展数据区域不允许插入列。", "MultiViewTemplateProcess_98", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    /**
     *插列,是否涉及拓展数据区域,不允许插列
     */
    private boolean isInsetExtDataAreaCol(AskExcuteInfo info) {
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        for (PositionInfo ps : postionInfoSet) {
            // 如果是展开区域，则判断所选的列是否在展开区域内
            if (ps.getExtendInfo() == null)
                continue;
            RangeModel rangeModel = new RangeModel(ps.getAreaRange());

            // 当前区域是否有所选列
            if (info.getOperationdata().stream().anyMatch(index -> (index >= rangeModel.getX_start() && index <= rangeModel.getX_end()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否不允许删行
     * 所选的行号删除后，若某个拓展数据区域剩余不足两行，则不允许删行
     */
    private boolean isNotAllowDeleteRow(AskExcuteInfo info) {
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        if (postionInfoSet.isEmpty())
            return false;
        // Only expand areas take part in the two-row rule.
        return postionInfoSet.stream().anyMatch(positionInfo -> positionInfo.getExtendInfo() != null && isDoExtAreaRange(positionInfo, info.getOperationdata(), true));
    }

    /**
     *isDoRow=true,表示行操作，返回区域删除所选行后是否剩余不足两行
     *isDoRow=false,表示列操作，返回所选列是否都在区域列范围内
     */
    private boolean isDoExtAreaRange(PositionInfo ps, List<Integer> operationdata, boolean isDoRow) {
        if (isDoRow) {
            String[] rows = ExcelUtils.calRowAxisSerial(ps.getAreaRange());
            int count = 0;
            for (String row : rows) {
                // Area rows come back as 1-based serials, but the operation indices are 0-based,
                // hence the minus one. Example: for area A3:D6 the rows are 3 to 6; deleting
                // indices 2, 3 and 4 removes three of the four rows.
                if (operationdata.contains(Integer.parseInt(row) - 1)) {
                    count++;
                }
            }
            // Refuses when fewer than two rows of the area would remain. In the example above, 4 -
            // 3 = 1, so the delete is refused.
            return (rows.length - count) < 2;
        } else {
            String[] split = ps.getAreaRange().split(":");
            int minCol = ExcelUtils.pos2X(split[0]);
            int maxCol = ExcelUtils.pos2X(split[1]);
            // Only the first and last selected columns are compared with the area bounds, so the
            // selection is taken as ascending and contiguous.
            return minCol <= operationdata.get(0) && maxCol >= operationdata.get(operationdata.size() - 1);
        }
    }


    /**
     * 行列增删后，同步前端表格并调整模板区域
     */
    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();

        //插行后会错乱处理特殊单元格
        MarkSpecialCell.dealSpecialCells(getModelId(), this.getView(), this.getSpreadModel(), "template_spread", false);

        //行列插入, 在模板开启直接保存到数据库的情况下,需要走撤销处理
        boolean isSupportUndo = ConfigServiceHelper.getBoolParam(getModelId(), "isSupportUndo");
        boolean isMatchArea = true;
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if ((RowColExcuteEnum.DELETECOL == info.getMethod() || RowColExcuteEnum.INSERTCOL == info.getMethod())) {
                isMatchArea = SpreadAreaUtil.matchColsInArea(info.getOperationdata(), positionInfo);
            } else if ((RowColExcuteEnum.DELETEROW == info.getMethod() || RowColExcuteEnum.INSERTROW == info.getMethod())) {
                isMatchArea = SpreadAreaUtil.matchRowsInArea(info.getOperationdata(), positionInfo);
            }
            if (isMatchArea) {
                break;
            }
        }
        // 不是针对模版模型直接保存的情况下, 不走普通的撤销动作
        if (!getTemplateModel().isSaveByDim()) {
            isMatchArea = false;
        }

        // 模板区域为空,不走普通的撤销动作
        if (getSpreadModel().getAreaManager().getPostionInfoSet().isEmpty()) {
            isMatchArea = false;
        }
        // A replay to the client happens at most once. An operation already flagged as undo is
        // never sent again by either branch.
        if (isSupportUndo && !info.isUndo() && !isMatchArea) {
            // The undo flag is set before the map is built, so the client receives isUndo = true
            // on this path.
            info.setUndo(true);
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("status", true);
            map.put("data", info.getOperationdata());
            map.put("isUndo", info.isUndo());
            //复制行插列不应用样式
            if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
                map.put("copyStyle", false);
            }

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
        } else {
            if (!info.isUndo()) {
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                map.put("status", true);
                map.put("data", info.getOperationdata());
                map.put("isUndo", info.isUndo());
                //复制行插列不应用样式
                if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
                    map.put("copyStyle", false);
                }
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
            }
        }

        // These steps run in order. adjustPosition returns the sequences it removed, and both the
        // ext-range and sequence-area adjustments below consume that list. The model is cached
        // only after all of them.
        TemplateSeqUtil.updateSequenceInfo(getSpreadModel());

        List<SequenceInfo> removeSequenceInfo = adjustPosition(info);

        TemplateFloatUtil.setRightFloatModel(getSpreadModel(), getTemplateModel());

        // 给包括当前区域以及后面区域添加或删除展开区域的偏移量
        adjustExtRange(removeSequenceInfo);

        //行列移动后，调整序号区域边界
        TemplateSeqUtil.adjustSeqArea(getSpreadModel(), removeSequenceInfo);

        cacheTemplateModel();

        MarkSpecialCell.dealSpecialCells(getModelId(), this.getView(), this.getSpreadModel(), "template_spread", true);

        updateFrontFormulaToData();

        uodateOffset(notifyEvent);

        copyCellsTo(info);
        // This stores "true" where setModify stores "1", so readers should test for presence of
        // the key rather than its value.
        getPageCache().put("isModified", "true");

    }

}
