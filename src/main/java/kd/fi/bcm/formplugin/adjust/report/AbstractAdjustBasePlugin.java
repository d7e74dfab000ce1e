/*
 * Runs a spreadsheet-style adjustment entry page. It keeps an adjustment model and a spread model,
 * each built lazily from the in-memory field, then the page cache, then form parameters or stored
 * data, and written back to the page cache. initSpreadListener hooks before and after handlers
 * onto spread actions. These handlers filter cell edits, refuse row and column changes on the
 * header or on audited or committed entries, and set a page-cache modified flag. Most handlers end
 * in doAfterSpreadEventHandle, which hands collected errors to the error catcher and then invokes
 * the commands queued on the sheet handler proxy. Empty protected hooks are left for overriding
 * classes to fill in.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.inputReader.AdjustInputMemberReader;
import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerPluginProxy;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionPluginManger;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustAfterSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorPluginExecute;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.websocket.IAdjustSpiltScrean;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 分录辅助插件，用来将封装一些重复的代码
 */
public class AbstractAdjustBasePlugin extends SpreadBasePlugin
        implements ISpreadModelSupplier, MainPage, IAdjustSpiltScrean {

    /**
     * Resource project name passed to ResManager.loadKDString for every tip message shown by this
     * class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Cell user-object key that marks a header cell; the header lookups, the F7 styling and the
     * column-removal check all search for it.
     */
    private static final String ENTITY_SIGN = "entitysign";
    /**
     * Page-cache key under which spreadValidate stores the serialized rows reported by the
     * validator executor.
     */
    protected static final String key_effectRow = "effectRow";
    /**
     * Read first from the page cache and then as a form custom parameter by getAdjustModel;
     * cacheAdjustModel writes to the page cache under this key.
     */
    protected String KEY_ADJUST_MODEL = "adjust_model";
    /**
     * Page-cache key of the serialized SpreadManager; clearSpreadModel removes it so the next
     * getSpreadModel rebuilds from the adjustment data.
     */
    protected String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";
    protected boolean isInitPage = false;
    // 操作上下文
    private AdjustOperationContext ctx;
    // 分录实体
    protected AdjustModel adjust;
    // 表格模型
    protected SpreadManager spread;
    // 错误收集保存
    private AdjustErrorCatcher errorCatcher;
    // 区域关系辅助器
    private AreaPositionManger areaPositionManger;
    // 表格事件控制器
    private AdjustSpreadActionHandlerProxy adjustSpreadActionHandlerProxy;
    // 表格计算验证执行器
    private AdjustSpreadValidatorExecute spreadValidatorExecute;
    // 分录维度值读取类
    private AdjustInputMemberReader inputMemberReader;

    // 列名与列索引的映射
    protected Map<String, Integer> indexMap;

    // 表格事件监听的初始化方法,通过它来监听事件
    public void initSpreadListener() {
        //  单元格选中事件
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            // The selected rows are cached first; the shared tail then reports collected errors
            // and invokes queued commands in the same round trip.
            handleCellSelectEvent(e);
            doAfterSpreadEventHandle();// 统一处理
        });
        // 删除列事件前
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::handleDealCol2RowBeforeEvent);

        // 删除行事件前
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::handleDealCol2RowBeforeEvent);
        // 增加行事件前
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::handleDealCol2RowBeforeEvent);

        // 增加列事件前
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::handleDealCol2RowBeforeEvent);

        // 删除列事件执行后
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> {
                    // All four row/column after-events use one handler, which returns early for
                    // events the before-handler cancelled.
                    handleDealCol2RowAfterEvent(e);
                    doAfterSpreadEventHandle();// 统一处理
                }
        );
        //  删除行事件执行后
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
                    handleDealCol2RowAfterEvent(e);
                    doAfterSpreadEventHandle();// 统一处理
                }
        );
        //  增加行事件执行后
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
                    handleDealCol2RowAfterEvent(e);
                    doAfterSpreadEventHandle();// 统一处理
                }
        );
        //  增加列事件执行后
        registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
            handleDealCol2RowAfterEvent(e);
            doAfterSpreadEventHandle();// 统一处理
        });
        //  批量更新值 之前的事件
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            // In the before-event the data is in getParam, while the after-event reads getSource;
            // the handler removes rejected entries from this same values list in place.
            SpreadPostDataInfo postDataInfos = (SpreadPostDataInfo) e.getParam();
            handleUpdateMulvalueBeforeEvent(postDataInfos.getValues());
        });

        //  批量更新值 之后的事件
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            // The modified flag is set only when the update actually carried values, but the
            // shared tail runs even when the source is null or empty.
            SpreadPostDataInfo postDataInfos = (SpreadPostDataInfo) e.getSource();
            if (postDataInfos != null && !CollectionUtil.isEmpty(postDataInfos.getValues())) {
                handleUpdateMulvalueAfterEvent(postDataInfos.getValues());
                setModifyStatus(true);
            }
            doAfterSpreadEventHandle();// 统一处理
        });

        //  批量更新公式之前的事件
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, this::handleUpdateFormulaBeforeEvent);
        //  批量更新公式之后的事件
        registerAfterEvent(EventConstant.ActionName.UPDATE_FORMULA, this::handleUpdateFormulaAfterEvent);
        //批量更新公式后置编辑状态
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, e -> {
            // Batch formula edits always mark the page modified, and do so after the tail has run.
            doAfterSpreadEventHandle();// 统一处理

            setModifyStatus(true);
        });

    }

    /**
     * 详细列表里面某些列不需要手动变化的列名放入该集合
     */
    protected Set<String> getNoNeedManualChangedColNumSet() {
        // An empty default protects no column; an override returns column names, which are then
        // resolved to indexes through the index map.
        return Collections.emptySet();
    }


    /**
     * 表格事件处理后统一抛出收集的错误并发送积压的命令
     */
    protected void doAfterSpreadEventHandle() {
        // Errors go to the error catcher first, and the commands queued on the sheet handler proxy
        // are invoked second.
        afterCollectError();// 抛出已收集的错误
        getAdjustSheetHandler().invokeCommands();
    }

    /**
     * 公式编辑前事件
     */
    protected void handleUpdateFormulaBeforeEvent(NotifyEvent e) {

    }

    /**
     * 公式编辑后事件
     */
    protected void handleUpdateFormulaAfterEvent(NotifyEvent notifyEvent) {

    }

    /**
     * 批量更新之前的单元格事件
     *
     * @param values 编辑的集合值
     */
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {

        // A protected name that is missing from the index map maps to null, and a null in the set
        // matches no column index.
        Set<Integer> noNeedManualChangedColSet = getNoNeedManualChangedColNumSet().stream()
                .map(p -> createOrGetIndexMap().get(p)).collect(Collectors.toSet());

        //  去除掉表头正在编辑的事件和有公式的单元格
        values.removeIf(cellData -> {
            // Each entry is a cell map keyed "r" and "c". Both values are parsed from their string
            // form, so both keys must be present.
            int row = Integer.parseInt(cellData.get("r").toString());
            int col = Integer.parseInt(cellData.get("c").toString());
            // Any row below 1 counts as the header. The sheet's current value is pushed back to
            // the client and the edit is dropped, so an edit at r=0, c=3 restores the old header
            // text.
            if (row < 1) {
                getAdjustSheetHandler().setCellValue(row, col, getEffectiveSheet().getCell(row, col).getValue(), true);
                return true;
            }
            if (noNeedManualChangedColSet.contains(col)) {
                // A protected column is sent back with its previous value, and the edit is
                // discarded.
                getAdjustSheetHandler().setCellValue(row, col, getEffectiveSheet().getCell(row, col).getValue(), true);
                return true;
            }
            // A formula cell is dropped without a value being pushed back. Only header rows and
            // protected columns get their old value resent.
            if (getEffectiveSheet().getCell(row, col).hasFormula()) {
                return true;
            }
            return false;
        });
    }


    /**
     * 监听单元格选中事件，缓存选中的行
     */
    protected void handleCellSelectEvent(NotifyEvent e) {
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
        // Replaced on every selection and stored as serialized bytes under "spread_selectrows".
        getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(data.getSelRows()));
    }

    /**
     * 以单个单元格值的形式触发批量更新后的处理
     */
    protected void handleUpdateCellvalue(int row, int col, Object input) {
        // Wraps one cell into a one-element list, so single-cell changes go through the same batch
        // after-handler as client edits.
        handleUpdateMulvalueAfterEvent(Collections.singletonList(MapInitHelper.ofCvMap(row, col, input)));
    }

    /**
     * 批量更新值之后的处理，由子类实现
     *
     * @param values 编辑的值集合
     */
    public void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> values) {
    }


    /**
     * 处理添加删除行列之前的事件，操作包含分录头时取消
     *
     * @param e 执行的命令
     */
    protected void handleDealCol2RowBeforeEvent(NotifyEvent e) {
        // Index 0 in the operated rows or columns cancels every add or remove action, rows and
        // columns alike, before the status checks in RemoveOrAddRowCol run.
        AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
        if (excuteinfo.getOperationdata().contains(0)) {
            getView().showTipNotification(ResManager.loadKDString("删除时不能包含分录头。", "AbstractAdjustBasePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        RemoveOrAddRowCol(e);
    }

    /**
     * 处理行列操作后触发事件
     */
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        // A cancel set by the before-handler carries into this event. Only an applied change sets
        // the modified flag and reaches updateRowAndCol.
        if (e.isCancel()) {  //如果行列被取消了，就不做处理。
            return;
        }
        // 行列发生了变化,修改标志位
        setModifyStatus(true);
        updateRowAndCol((AskExcuteInfo) e.getSource());
    }

    /**
     * 按钮点击后统一处理
     */
    @Override
    public void afterItemClick(ItemClickEvent evt) {
        // Toolbar clicks end with the same error-and-command flush as the spread events.
        doAfterSpreadEventHandle();
    }

    @Override
    public void destory() {
        // The flush runs before the parent teardown, so pending errors and commands are handled
        // while the view still exists.
        doAfterSpreadEventHandle();
        super.destory();
    }

    @Override
    public void afterDealMsg(CommandParam com) {
        // Page-interaction messages also end with the flush.
        doAfterSpreadEventHandle();
    }


    @Override
    public void doAfterNotify(NotifyEvent event) {
        super.doAfterNotify(event);
    }

    /**
     * 调整表格是否修改过的标志位
     */
    public void setModifyStatus(boolean isModifyStatus) {
        // True stores "1" and false removes the key. Since isModifyStatus compares against "1", a
        // missing key reads as unmodified.
        if (isModifyStatus) {
            getPageCache().put("modifyStatus", "1");
        } else {
            getPageCache().remove("modifyStatus");
        }
    }

    /**
     * 某些操作需要检查是否操作了表格，如关闭等操作
     */
    public boolean isModifyStatus() {
        return "1".equals(getPageCache().get("modifyStatus"));
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // The parent's handling runs first, then the shared flush.
        super.afterSpreadEventHandle(actionName);
        doAfterSpreadEventHandle();
    }

    public AdjustOperationContext getCtx() {
        // Built once per plugin instance and never reset here. Scenario, year and period come from
        // the "op_scene", "op_year" and "op_period" custom parameters, with the adjustment model's
        // values passed as the second argument. The model id always comes from the adjustment
        // model.
        if (ctx == null) {
            long sceneId = this.getFormCustomParam("op_scene", getAdjustModel().getScenarioId());
            long yearId = this.getFormCustomParam("op_year", getAdjustModel().getYearId());
            long periodId = this.getFormCustomParam("op_period", getAdjustModel().getPeriodId());
            ctx = new AdjustOperationContext(getAdjustModel().getModelId(), sceneId, yearId, periodId);
            // The cast accepts a null "cslscheme" parameter; a value of another type would fail
            // with ClassCastException.
            ctx.setCslId((Long) getView().getFormShowParameter().getCustomParam("cslscheme")); // 方案
            // The merge node, a fixed source-page key and the process ride along as user objects
            // for whatever consumes this context.
            ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());
            ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");
            ctx.addUserObject("process", getAdjustModel().getProcess());
        }
        return ctx;
    }


    public AreaPositionManger getAreaPositionManger() {
        if (areaPositionManger == null) {
            // Created lazily around this plugin; clearSpreadModel clears it rather than replacing
            // it.
            areaPositionManger = new AreaPositionPluginManger(this);
        }
        return areaPositionManger;
    }


    public AdjustInputMemberReader getInputMemberReader() {
        if (inputMemberReader == null) {
            // Bound to the context at creation. Because ctx is kept for the plugin's lifetime, the
            // reader always sees the same scenario, year and period.
            inputMemberReader = new AdjustInputMemberReader(getCtx());
        }
        return inputMemberReader;
    }

    /**
     * 对表格信息清零
     */
    public void clearSpreadModel() {
        // After this, getSpreadModel finds neither the field nor the page-cache entry, so it
        // deserializes the adjustment model's data, or builds a new spread when that is empty.
        spread = null;
        indexMap = null;
        getAreaPositionManger().clear();
        // The proxy is discarded because cacheSpreadModel(sm) binds it to a particular
        // SpreadManager; the next getAdjustSheetHandler makes a fresh one.
        adjustSpreadActionHandlerProxy = null;
        getPageCache().remove(KEY_SPREAD_MODEL);
    }

    /**
     * 获取表格事件注册器
     */
    public AdjustSpreadActionHandlerProxy getAdjustSheetHandler() {
        if (this.adjustSpreadActionHandlerProxy == null) {
            // Lazily created; most cell writes and command flushes in this class go through this
            // single proxy.
            this.adjustSpreadActionHandlerProxy = new AdjustSpreadActionHandlerPluginProxy(this);
        }
        return this.adjustSpreadActionHandlerProxy;
    }


    public AdjustErrorCatcher getErrorCatcher() {
        if (this.errorCatcher == null) {
            // Bound to the view so that afterCollectError can report errors through it.
            this.errorCatcher = new AdjustErrorCatcher(getView());
        }
        return this.errorCatcher;
    }


    public AdjustSpreadValidatorExecute getSpreadValidatorExecute() {
        if (this.spreadValidatorExecute == null) {
            // Created once. Form custom parameters are copied into its context only here, so
            // parameters added later are not seen.
            this.spreadValidatorExecute = new AdjustSpreadValidatorPluginExecute(this);
            //把携带参数传递给执行器
            getView().getFormShowParameter().getCustomParams().forEach((k, v) -> {
                spreadValidatorExecute.getCtx().addUserObject(k, v);
            });
        }
        return this.spreadValidatorExecute;
    }

    /**
     * 按钮点击时执行表格校验
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // After the parent's handling, the clicked item key becomes the validation operation key.
        super.itemClick(evt);
        spreadValidate(evt.getItemKey());
    }

    /**
     * 用户操作按钮后，执行表格值的校验，
     *
     * @param itemKey
     */
    protected void spreadValidate(String itemKey) {
        // The same executor is re-keyed and passed to initSpreadValidators on every click. Errors
        // are raised before the rows are cached, and a null row list leaves the previously cached
        // rows in place.
        getSpreadValidatorExecute().setOperationKey(itemKey);
        initSpreadValidators(getSpreadValidatorExecute());
        getSpreadValidatorExecute().excute();
        afterCollectError();
        List<Integer> effectRowList = getSpreadValidatorExecute().getEffectRows();
        if (effectRowList != null) {
            getPageCache().put(key_effectRow, toByteSerialized(effectRowList));
        }
    }

    protected List<Integer> getRealEffectRows() {
        // Unlike spreadValidate, this builds a fresh executor over the current sheet with only
        // AdjustAfterSpreadValidator, and returns its rows without caching them.
        AdjustSpreadValidatorExecute spreadValidatorExecute = new AdjustSpreadValidatorExecute(getErrorCatcher(), getCtx(), getAdjustModel(), getEffectiveSheet());
        spreadValidatorExecute.addValidator(new AdjustAfterSpreadValidator());
        spreadValidatorExecute.excute();
        return spreadValidatorExecute.getEffectRows();
    }

    /**
     * 初始化表格校验器，需要子类添加，将需要校验的加入到执行器内
     */
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {

    }

    /**
     * A member picked in a cell's F7 comes back: its number goes into the cell (the editors work out
     * what the cell then stands for).
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        getAdjustSheetHandler().setCellValue(arg.getR(), arg.getC(), arg.getNumber());
    }


    /**
     * 每次执行表格事件时，都要调用该方法
     */
    protected void afterCollectError() {
        // Every flush path reaches the error catcher through this method.
        getErrorCatcher().throwError();
    }

    /**
     * 撤销提交、撤销审核分别按提交、审核的权限校验
     *
     * @param opkey
     */
    @Override
    public void checkPerm(String opkey) {
        // Undo operations are checked against their forward permissions, so btn_cancel_submit
        // checks btn_submit and btn_cancel_ratify checks btn_ratify; other keys pass unchanged
        // with the view's entity id.
        if ("btn_cancel_submit".equals(opkey)) {
            opkey = "btn_submit";
        } else if ("btn_cancel_ratify".equals(opkey)) {
            opkey = "btn_ratify";
        }
        super.checkPerm(opkey, getView().getEntityId());
    }

    /**
     * 标识行的内容改变。
     *
     * @param rows 需要标识改变的行
     */
    protected void addChangeDataSign(Integer... rows) {
        // The index map must contain "ischanged", because its column index is unboxed for every
        // row. Each given row gets "1" there, then the handler is flagged to invoke.
        Map<String, Integer> indexmap = createOrGetIndexMap();

        for (int row : rows) {
            getEffectiveSheet().getCell(row, indexmap.get("ischanged")).setValue("1");
        }
        cacheSpreadModel();
    }

    /**
     * 批量修改值用此方法来修改值
     */
    @Override
    protected void mergeInvokeUpdateValueCommands(Map<String, Object> e) {
        // R and C are cast to Integer before being handed to the handler proxy, so both must be
        // present.
        getAdjustSheetHandler().setCellValue(
                (Integer) e.get(SpreadProperties.UpdataValueMethod.R.k()),
                (Integer) e.get(SpreadProperties.UpdataValueMethod.C.k()),
                e.get(SpreadProperties.UpdataValueMethod.V.k())
        );
    }

    /**
     * 批量设置单元格值
     *
     * @param item
     */
    @Override
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
        // Each map is routed through the handler proxy one by one, in list order.
        item.forEach(e -> {
            getAdjustSheetHandler().setCellValue(
                    e.get(SpreadProperties.UpdataValueMethod.R.k()),
                    e.get(SpreadProperties.UpdataValueMethod.C.k()),
                    e.get(SpreadProperties.UpdataValueMethod.V.k())
            );
        });
    }

    /**
     * 在添加/删除行列之前进行，处理指定行列被删除事件
     */
    protected void RemoveOrAddRowCol(NotifyEvent e) {
        //已审核、已提交不能行列操作
        if (getAdjustModel() != null) {
            // An audited or committed entry cancels any row/column action with a tip, before the
            // operated indexes are even examined.
            String status = getAdjustModel().getStatus();
            if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("当前分录已审核，不能进行此项操作。", "AbstractAdjustBasePlugin_1",
                        FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("当前分录已提交，不能进行此项操作。", "AbstractAdjustBasePlugin_2",
                        FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }

        }

        AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
        List<Integer> nums = excuteinfo.getOperationdata();
        EventConstant.ActionName actionname = excuteinfo.getActionname();
        // Only the first operated index is checked here, and only for row actions.
        if (CollectionUtils.isNotEmpty(nums) && nums.get(0) == 0 && (EventConstant.ActionName.ADD_ROW == actionname || EventConstant.ActionName.REMOVE_ROW == actionname)) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("不能删除表头或者在表头上方插入行。", "AbstractAdjustBasePlugin_3",
                    FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        Sheet sheet = getEffectiveSheet();
        if (EventConstant.ActionName.REMOVE_COL == actionname) {
            // Every row of each column to be removed is scanned. The first cell carrying a header
            // sign cancels the whole removal, so removing columns [2, 5] fails if either holds a
            // header.
            int MaxRows = sheet.getMaxRowCount();
            for (Integer col : nums) {
                for (int i = 0; i < MaxRows; i++) {
                    Cell cell = sheet.getCell(i, col);
                    if (cell != null && cell.getUserObject(ENTITY_SIGN) != null) {
                        e.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("当前列不可删除。", "AbstractAdjustBasePlugin_4",
                                FI_BCM_FORMPLUGIN, new Object[0]));
                        return;
                    }
                }
            }
        }
    }

    protected void dealUpdateValue(Cell selectCell) {
    }

    /**
     * 通过列的标记获取对应列的表头
     */
    protected Cell getHeaderBySign(String sign) {
        // Scans row by row, left to right, and returns the first cell whose sign equals the
        // argument, or null. The argument must be non-null because equals is called on it.
        Sheet sheet = getEffectiveSheet();
        int maxRow = sheet.getMaxRowCount();
        int maxCol = sheet.getMaxColumnCount();

        //重新获取改变之后的表头
        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                Cell cell = sheet.getCell(row, col);
                if (sign.equals(cell.getUserObject(ENTITY_SIGN))) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * 设置成员的F7单元格格式
     *
     * @param nums
     */
    protected void setF7Cell(List<Integer> nums) {
        // For every listed row, each column whose header sign starts with "bcm_" gets F7 styling
        // on that row. The String cast is safe because getHeader only returns cells with a sign.
        int maxCol = getEffectiveSheet().getMaxColumnCount();
        for (Integer integer : nums) {
            for (int j = 0; j < maxCol; j++) {
                // The header is looked up again for each row, with a full column scan each time.
                Cell cell = getHeader(j);
                if (cell != null && ((String) cell.getUserObject(ENTITY_SIGN)).startsWith("bcm_")) {
                    getAdjustSheetHandler().setCellF7Style(integer, j, 1, 1, 0, 0);
                }
            }
        }
    }

    /**
     * 从PageCache中获取分录模型，没有则新建一个分录，且缓存到PageCache中
     */
    public AdjustModel getAdjustModel() {
        // Lookup order is the field, the page cache, then the form custom parameter. Only a newly
        // created empty model is written to the page cache here; one read from the form parameter
        // is not.
        if (adjust != null) {
            return adjust;
        }
        String serial = getPageCache().get(KEY_ADJUST_MODEL);
        if (StringUtils.isEmpty(serial)) {
            serial = (String) getFormCustomParam(KEY_ADJUST_MODEL);
        }

        if (!StringUtils.isEmpty(serial)) {
            adjust = getAdjustModelFromSerial(serial);
        } else {
            adjust = new AdjustModel();
            cacheAdjustModel(adjust);
        }
        return adjust;
    }

    protected AdjustModel getAdjustModelFromSerial(String serial) {
        // Serialization hooks kept separate from the cache calls so an override can change the
        // format used by both getAdjustModel and cacheAdjustModel.
        return (AdjustModel) deSerializedBytes(serial);
    }

    protected String toSerialAdjustModel(AdjustModel model) {
        return toByteSerialized(model);
    }

    protected void cacheAdjustModel(AdjustModel model) {
        getPageCache().put(KEY_ADJUST_MODEL, toSerialAdjustModel(model));
    }


    public Sheet getEffectiveSheet() {
        // Everything in this class works on the first sheet of the book.
        return getSpreadModel().getBook().getSheet(0);
    }


    @Override
    public SpreadManager getSpreadModel() {
        if (spread != null) {
            return spread;
        }

        // Lookup order is the field, then the page cache, then the adjustment model's stored data,
        // and finally a new spread from buildSpread(false).
        String schema = getPageCache().get(KEY_SPREAD_MODEL);
        boolean hasCache = true;
        if (StringUtils.isEmpty(schema)) {
            schema = getAdjustModel().getData(); // 页面缓存中没有时从分录模型读取
            hasCache = false;
        }
        if (!StringUtils.isEmpty(schema)) {
            spread = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(schema);
        } else {
            // buildSpread sets the field and writes the serialized spread to the page cache
            // itself.
            spread = buildSpread(false);
        }
        // 首次加载时重置单元格的未变更状态并缓存
        if (!hasCache) {
            // Only a spread that did not come from the page cache has its cells reset to the
            // unchanged state, so a reload from the page cache keeps earlier change marks.
            SpreadUtils.updateCellOnUnchangeState(spread.getBook(), false);
            cacheSpreadModel();
        }
        return spread;
    }

    /**
     * 构造一个spread
     *
     * @param hasSpread true时直接将 Spread 数据的setFilter旧数据，
     *                  false时通过adjust 对象新建
     */
    protected SpreadManager buildSpread(boolean hasSpread) {
        SpreadManager spread;
        if (hasSpread) {
            // With true, the current model is reused, through the field or a cache or data lookup,
            // and only its filter view is replaced.
            spread = getSpreadModel();
            spread.setFilter(builderFiltView());
        } else {
            String name = getAdjustModel().getName();
            // An adjustment without a name gets the localized default sheet name.
            if (StringUtils.isEmpty(name)) {
                name = ResManager.loadKDString("底稿式分录", "AbstractAdjustBasePlugin_9",
                        FI_BCM_FORMPLUGIN, new Object[0]);
            }
            spread = new SpreadManager(name, builderFiltView());
        }
        this.spread = spread;
        // Serialized into the page cache at once, unlike cacheSpreadModel, which only flags the
        // handler.
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(spread));
        return spread;
    }


    protected FilterView builderFiltView() {
        // The default is a null filter view; an override supplies the real one.
        return null;
    }

    public String toSerialSpreadModel(SpreadManager spread) {
        return toByteSerialized(spread);
    }


    protected String getSpreadModelSerial() {
        return toSerialSpreadModel(getSpreadModel());
    }

    /**
     * 回写缓存分录表格缓存
     */
    public void cacheSpreadModel() {
        // Writes nothing to the page cache itself; it only sets the handler proxy's need-invoke
        // flag.
        getAdjustSheetHandler().setNeedInvoke(true);
    }


    /**
     * 回写缓存分录表格缓存,重新加载表格对象到缓存
     */
    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        // Replaces both the field and the SpreadManager held by the handler proxy, so later cell
        // writes target the new model.
        spread = sm;
        getAdjustSheetHandler().setSpreadManager(sm);
        getAdjustSheetHandler().setNeedInvoke(true);
    }


    /**
     * 获取默认的方案单位组织对象
     */
    protected DynamicObject getDefaultCslOrg() {
        // Uses the "cslscheme" form parameter first, then the id of the scheme referenced by the
        // "entity" field value.
        Object cslid = getView().getFormShowParameter().getCustomParam("cslscheme");
        if (cslid == null) {
            cslid = ((DynamicObject) getValue("entity")).getLong("cslscheme.id");
        }

        Object finalCslid = cslid;
        // Cached per thread under the scheme id string followed by the model id; for scheme 12 and
        // model 34 the key is "1234", so repeat calls in the same thread skip the query.
        return (DynamicObject) ThreadCache.get(finalCslid.toString() + getAdjustModel().getModelId(), () -> {

            // Returns the entity member tree node directly under the "Entity" root for this model
            // and scheme, with only id, number and longnumber loaded.
            return QueryServiceHelper.queryOne("bcm_entitymembertree",
                    "id,number,longnumber",
                    new QFilter[]{
                            new QFilter("model", "=", getAdjustModel().getModelId()),
                            new QFilter("cslscheme", "=", LongUtil.toLong(finalCslid)),
                            new QFilter("parent.number", "=", "Entity")
                    });
        });

    }

    protected Cell getHeader(int col) {
        // Returns the topmost cell in the column that carries a header sign, or null when none
        // does.
        int maxRow = getEffectiveSheet().getMaxRowCount();
        for (int i = 0; i < maxRow; i++) {
            Cell cell = getEffectiveSheet().getCell(i, col);
            if (cell.getUserObject(ENTITY_SIGN) != null) {
                return cell;
            }
        }
        return null;
    }

    /**
     * 创建indexMap（结构化之后的indexMap）,并缓存到本地
     */
    protected Map<String, Integer> createOrGetIndexMap() {
        // An empty map is not treated as cached, so it is rebuilt from the area position manager
        // on every call until it comes back non-empty.
        if (indexMap != null && !indexMap.isEmpty()) {
            return indexMap;
        }
        indexMap = getAreaPositionManger().createOrGetIndexMap();
        return indexMap;
    }


    protected List<Integer> getDimensionCol(Map<String, Integer> indexmap) {
        // Keeps the index of every key that is not a fixed bookkeeping name or an amount prefix.
        // For example, {"groupnum"→0, "entity"→1, "debitamount"→2} yields [1]; the order follows
        // the map's iteration.
        List<Integer> hasEntityCol = new ArrayList<>(10);
        for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
            String key = entry.getKey();
            if (!"groupnum".equals(key) && !"dseq".equals(key)
                    && !"description".equals(key)
                    && !key.startsWith("debit")
                    && !key.startsWith("credit")
                    && !key.startsWith("summoney")
                    && !key.startsWith("rate")
                    && !"cvtbeforedebit".equals(key)
                    && !"cvtbeforecredit".equals(key)
                    && !"cvtbeforesummoney".equals(key)
                    && !"entryrowtype".equals(key)
                    && !"entrysource".equals(key)
                    && !"ischanged".equals(key)
                    && !"linksource".equals(key)
                    && !"calculatecontent".equals(key)

            ) {
                hasEntityCol.add(entry.getValue());
            }
        }
        return hasEntityCol;
    }

    protected void hideEntryRowTypeColumn(Map<String, Integer> indexmap) {
        // Hides only the "entryrowtype" column on the client, and that key must exist in the map.
        int[] colArray = new int[]{indexmap.get("entryrowtype")};
        SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), getSpreadKey(), colArray, false);
    }


    @Override
    public long getModelId() {
        // Falls back to the "model" form parameter when the parent has none. A found id is written
        // to the form's "model" field if that property exists, and is cached under KEY_MODEL_ID.
        // The result is 0 when nothing is found.
        Long modelId = super.getModelId();
        if (modelId == null || modelId == 0) {
            modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
            if (modelId != null && modelId != 0) {

                if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
                    getModel().setValue("model", modelId);
                }
                getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            }
        }
        if (modelId == null) {
            return 0;
        }
        return modelId;
    }

    @Deprecated
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The callback's action id is used as the permission key. Then the parent, the
        // doClosedCallBack hook and the shared flush run in that order.
        String actionId = closedCallBackEvent.getActionId();
        checkPerm(actionId);
        super.closedCallBack(closedCallBackEvent);
        doClosedCallBack(closedCallBackEvent);
        doAfterSpreadEventHandle();
    }

    public void doClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    /**
     * 是否分屏模式
     */
    @Override
    public boolean isSpiltScreanModel() {
        // Split-screen mode is always off here.
        return false;
    }


}
