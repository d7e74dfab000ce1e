/*
 * Runs a list page of task templates for the model picked in the MODEL field. registerListener
 * sends the model field's F7 events to beforeF7Select and list hyperlink clicks to hyperLinkClick.
 * After the page is created, the model choices are limited to the ids from MemberPermHelper, a
 * preset model is restored if allowed, and the list is loaded. Toolbar clicks go through itemClick
 * to new and edit dialogs, enable or disable, delete, and copy. Dialog results come back through
 * closedCallBack and confirmCallBack, and most paths end in refreshBillList, which re-filters the
 * list and writes the model id to the page cache under "KEY_MODEL_ID".
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskTemplateHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务模板
 */
public class TaskTemplateListPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener {

    /**
     * MODEL is both the key of the model basedata field on the page and the property that
     * refreshBillList filters list rows by.
     */
    private static final String MODEL = "model";
    private static final String BILLLISTAP = "billlistap";
    /**
     * The list shows only rows whose comefrom is 0, so the copy action sets comeFrom to 0L to make
     * new copies appear.
     */
    private static final String COMEFROM = "comefrom";
    private static final String BTN_NEW = "btn_new";
    private static final String BTN_NEW_STANDARD = "btn_new_standard";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_DELETE = "btn_delete";
    public static final String BTN_ENABLE = "btn_enable";
    public static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_BASEINFO = "btn_baseinfo";
    public static final String BTN_COPY = "btn_copy";
    
    /**
     * These values are compared with the "enable" field of loaded template rows: delete refuses
     * any row equal to ENABLE, and enable() skips rows already in the requested state.
     */
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";

    @Override
    public void initialize() {
        super.initialize();
    }
    
    @Override
    public void registerListener(EventObject e) {
        // The list's own default hyperlink handling is cancelled in billListHyperLinkClick, so
        // hyperLinkClick is the only handler that acts on a link click.
        super.registerListener(e);
        ((BasedataEdit) this.getControl(MODEL)).addBeforeF7SelectListener(this);
        ((BillList) this.getControl(BILLLISTAP)).addHyperClickListener(this::hyperLinkClick);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The standard-template button is hidden whenever isRPT() returns true.
        this.getView().setVisible(!this.isRPT(),BTN_NEW_STANDARD);
        // The same permitted id set limits the model F7 choices and decides whether
        // loadByUserSelect may preset a model, so a preset model is never one the F7 would refuse.
        Set<Long> limitedModelIds = MemberPermHelper.getLimitedModelListByUser();
        ((BasedataEdit) this.getControl(MODEL)).setQFilter(new QFilter("id","in",limitedModelIds));
        // 从特定id参数加载数据
        loadByUserSelect(limitedModelIds);
        // 刷新数据
        refreshBillList();
    }
    
    /**
     * 字段值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Only a change to the model field reloads the list; other property changes are ignored
        // here.
        switch (keyName) {
            case MODEL: refreshBillList();break;//体系字段
            default:break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String keyName = beforeF7SelectEvent.getProperty().getName();
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_NEW:
            case BTN_NEW_STANDARD:
                openNew(itemKey);
                break;
            case BTN_BASEINFO:
                openEdit(itemKey);
                break;
            case BTN_ENABLE:
            case BTN_DISABLE:
                enable(itemKey);
                refreshBillList();
                break;
            case BTN_REFRESH:
                refreshBillList();
                break;
            case BTN_DELETE:
                // Deletion needs at least one selected row. If any selected template is enabled,
                // the action stops with a tip; otherwise a confirmation opens whose callback id
                // BTN_DELETE is handled in confirmCallBack.
                if (!isSelect()) {
                    return;
                }
                DynamicObjectCollection list = getDynBySelectIds();
                // Picks the first selected row whose enable value is "1", or null when none is
                // enabled.
                DynamicObject dyn = list.stream().filter(e -> Objects.equals(ENABLE, e.getString("enable")))
                        .findFirst().orElseGet(() -> null);
                if (Objects.nonNull(dyn)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的模板包含处于启用状态下的模板，不可删除。", "TaskTemplateListPlugin_11", "fi-bcm-formplugin"));
                    return;
                }
                String msg = ResManager.loadKDString("确认要删除选中的模板吗？", "TaskTemplateListPlugin_3", "fi-bcm-formplugin");
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE, this));
                break;
            case BTN_COPY:
                // The permission check runs before the selection checks. The copy then needs
                // exactly one selected row, because the two checks together reject zero rows and
                // more than one row.
                doCheckPermission("bcm_tasktemplatelist", "4715a0df000000ac");
                if (!isSelect() || isSelectMulti()) {
                    return;
                }
                Object taskTplId = ((BillList) this.getControl(BILLLISTAP)).getSelectedRows().get(0).getPrimaryKeyValue();
                // Builds a model from the stored template, then resets its origin, number, status,
                // users and timestamps, so the copy is saved as a new disabled template owned by
                // the current user.
                TaskTemplateModel taskTemplateModel = TaskTemplateHelper.copyTaskTemplate(LongUtil.toLong(taskTplId));
                taskTemplateModel.setComeFrom(0L);
                // The new number is "Copy" followed by a generated string id, which keeps repeated
                // copies of one template from sharing a number.
                taskTemplateModel.setNumber("Copy" + GlobalIdUtil.genStringId());
                taskTemplateModel.setEnable(TaskTemplateModel.EnableEnum.DISABLE.getStatusValue());
                taskTemplateModel.setCreatorId(getUserId());
                taskTemplateModel.setModifierId(getUserId());
                taskTemplateModel.setEnableTime(null);
                taskTemplateModel.setCreateTime(null);
                taskTemplateModel.setModifyTime(null);
                
                // The template row and its activity rows are generated from the reset model before
                // the transaction opens, so the transaction only performs writes.
                DynamicObject copyTaskTemplate = taskTemplateModel.genDynamicObject();
                List<DynamicObject> actList = taskTemplateModel.genActDynamicObject();
                // Inside a new transaction, any existing row with the copy's key is deleted and
                // replaced, and then its bcm_tasktplactivity rows are deleted and rewritten. Any
                // Throwable marks the transaction for rollback and is rethrown as KDBizException,
                // so the list refresh after the block runs only after a successful copy.
                try(TXHandle tx = TX.requiresNew()){
                    try {
                        BusinessDataWriter.delete(copyTaskTemplate.getDataEntityType(), new Object[] { copyTaskTemplate.getPkValue() });
                        BusinessDataWriter.save(copyTaskTemplate.getDataEntityType(), new Object[] { copyTaskTemplate });

                        BusinessDataWriter.delete("bcm_tasktplactivity", new QFilter("tasktemplate", "=", copyTaskTemplate.getPkValue()).toArray());
                        // The entity type is taken from the first activity, so the save is skipped
                        // when the list is empty.
                        if (!actList.isEmpty()) {
                            BusinessDataWriter.save(actList.get(0).getDataEntityType(), actList.toArray());
                        }
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw new KDBizException(e, new ErrorCode("copy taskTemplate error", e.getMessage()));
                    }
                }

                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Closing the confirmation with any result other than Yes ends here, so nothing is
        // deleted.
        if (!MessageBoxResult.Yes.equals(evt.getResult())) {
            return;
        }
        switch (callBackId) {
            case BTN_DELETE://删除
                delete();
                refreshBillList();
                break;
            default:
                break;
        }
    }
    
    /**
     * 关联关闭后的结果处理
     *
     * @param e 关联关闭后的相应事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case BTN_NEW:
            case BTN_NEW_STANDARD:
            case BTN_BASEINFO:
                // The list refreshes only when the dialog returns data that LongUtil accepts as a
                // valid long. An edit shows a saved message and stops; a new template opens its
                // setting page.
                if (LongUtil.isvalidLong(e.getReturnData())) {
                    refreshBillList();
                    if (Objects.equals(BTN_BASEINFO, actionId)) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskTemplateListPlugin_4", "fi-bcm-formplugin"));
                        break;
                    }
                    // The returned data is cast to Long, so the new and edit dialogs are expected
                    // to return the saved template id as a Long.
                    Long taskTemplateId = (Long) e.getReturnData();
                    TaskCommonHelper.openSettingPage(this.getView(), getModelId(), taskTemplateId, getTaskTemplateName(taskTemplateId));
                }
                break;
            default:
                break;
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The clicked row's primary key is cast to Long and opens the same setting page that is
        // shown after a template is created.
        Long taskTemplateId = (Long) ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();
        TaskCommonHelper.openSettingPage(this.getView(), getModelId(), taskTemplateId, getTaskTemplateName(taskTemplateId));
    }

    /**
     * 取消列表默认的超链接事件
     * @param args 超链接点击参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
    }

    protected void loadByUserSelect(Set<Long> limitedModelIds) {
        String modelId;
        // A "KEY_MODEL_ID" form parameter takes precedence over the value from UserSelectUtil.
        // Example: parameter 100 with permitted set {100, 200} sets the model field to "100" and
        // caches it; parameter 300 leaves the field empty.
        Long modelIdFromConfigPage = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        if(null != modelIdFromConfigPage){
            modelId =  String.valueOf(modelIdFromConfigPage);
        }else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        }
        if (StringUtils.isNotEmpty(modelId) && limitedModelIds.contains(Long.valueOf(modelId))) {
            this.setValue(MODEL, modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId);
        }
    }

    /**
     * 刷新
     */
    private void refreshBillList() {
        // With no model chosen the filter uses 0, so the list shows only rows whose model is 0,
        // and "0" is cached under "KEY_MODEL_ID".
        Long modelId = 0L;
        if (null != this.getValue(MODEL)) {
            modelId = getModelId();
        }
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        FilterParameter fp = new FilterParameter();
        fp.getQFilters().add(new QFilter(MODEL, "=", modelId));
        fp.getQFilters().add(new QFilter(COMEFROM, "=", 0L));
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        // Selection is cleared before the new filter is applied, so toolbar actions cannot act on
        // rows picked under a previous model.
        billList.clearSelection();
        billList.setQueryFilterParameter(fp);
        // The dimension column header is updated for the current model before the list reloads.
        setColumnDimName();
        billList.refresh();
    }

    /**
     * 验证是否选择模型
     *
     * @return
     */
    private boolean validateModel() {
        if (Objects.isNull(getValue(MODEL))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。","TaskTemplateListPlugin_0","fi-bcm-formplugin"));
            return false;
        }
        return true;
    }
    
    /**
     * 验证是否选择记录
     *
     * @return
     */
    private boolean isSelect() {
        // Shows a tip when nothing is selected. Callers combine this with isSelectMulti to require
        // exactly one row.
        boolean isSelect = ((BillList) this.getControl(BILLLISTAP)).getSelectedRows().size() > 0;
        if (!isSelect) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择记录。","TaskTemplateListPlugin_5","fi-bcm-formplugin"));
        }
        return isSelect;
    }

    /**
     * 验证是否是选择了多条
     * @return
     */
    private boolean isSelectMulti() {
        // Shows a tip when more than one row is selected and returns true, which callers treat as
        // a reason to stop.
        boolean isSelect = ((BillList) this.getControl(BILLLISTAP)).getSelectedRows().size() > 1;
        if (isSelect) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。","TaskTemplateListPlugin_6","fi-bcm-formplugin"));
        }
        return isSelect;
    }

    /**
     * 打开模板新增页面
     */
    private void openNew(String actionId) {
        // A model must be chosen first. The last argument is true only for the standard-template
        // button.
        if (!validateModel()) {
            return;
        }
        TaskCommonHelper.openNew(this, actionId, getModelId(), Objects.equals(BTN_NEW_STANDARD, actionId));
    }
    
    /**
     * 打开模板编辑页面
     */
    private void openEdit(String actionId) {
        if (!isSelect() || isSelectMulti()) {
            return;
        }
        // Both checks have passed, so exactly one row is selected and index 0 is that row.
        Object pkId = ((BillList)this.getControl(BILLLISTAP)).getSelectedRows().get(0).getPrimaryKeyValue();
        TaskCommonHelper.openEdit(this, actionId, pkId, getModelId());
    }

    /**
     * 删除模板数据
     */
    private void delete() {
        // Rows are loaded before deletion so their numbers are still available for the log. The
        // numbers are joined with "|", for example "T1|T2".
        List<Object> ids = getSelectIds();
        DynamicObjectCollection list = TaskTemplateHelper.getDynByIds(ids);
        TaskTemplateHelper.delete(ids);
        String objNumber = org.apache.commons.lang3.StringUtils.join(list.stream().map(e -> e.getString("number")).collect(Collectors.toList()), "|");
        OpNameMultiLangEnumBridge opName = OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DELETE.getMultiLangEnumBridge(), OpItemEnum.DELETE.getCode());
        writeSuccessLog(opName, objNumber);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","TaskTemplateListPlugin_2","fi-bcm-formplugin"));
    }

    private List<Object> getSelectIds() {
        // Collects the primary keys of the selected rows, in the order the list reports them.
        return ((BillList) this.getControl(BILLLISTAP)).getSelectedRows().stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    private DynamicObjectCollection getDynBySelectIds() {
        return TaskTemplateHelper.getDynByIds(getSelectIds());
    }
    
    private String getTaskTemplateName(Long templateId) {
        List<Object> ids = new ArrayList<>(1);
        ids.add(templateId);
        DynamicObjectCollection list = TaskTemplateHelper.getDynByIds(ids);
        // Returns an empty string when no row is found for the id.
        return CollectionUtils.isNotEmpty(list) ? list.get(0).getString("name") : "";
    }
    
    /**
     * 启用/禁用
     *
     * @param itemKey
     */
    private void enable(String itemKey) {
        if (!isSelect()) {
            return;
        }
        // Enabling accepts exactly one row, while disabling accepts any number of rows.
        boolean isEnable = Objects.equals(BTN_ENABLE, itemKey);
        //启用只能是单个
        if (isEnable && isSelectMulti()) {
            return;
        }
        // The target status string drives both the filter for rows already in that state and the
        // update value.
        String updateEnable = isEnable ? ENABLE : DISABLE;
        OpNameMultiLangEnumBridge opName = isEnable ? OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.ENABLE.getMultiLangEnumBridge(), OpItemEnum.ENABLE.getCode())
                : OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DISABLE.getMultiLangEnumBridge(), OpItemEnum.DISABLE.getCode());
        List<Object> ids = getSelectIds();
        DynamicObjectCollection list = TaskTemplateHelper.getDynByIds(ids);
        // Rows already in the target state are removed from the update. Example: disabling
        // selected ids {1, 2, 3} when row 2 is already "0" updates only {1, 3}.
        List<DynamicObject> hasDyn = list.stream().filter(e -> Objects.equals(updateEnable, e.getString("enable"))).collect(Collectors.toList());
        List<Long> hasIds = hasDyn.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        ids.removeAll(hasIds);
        // When enabling a row that is not already enabled, a true result from the organization
        // repeat check aborts the action before anything is updated.
        if(isEnable && ids.size() > 0 && TaskTemplateHelper.checkMergeTaskTemplateOrgRepeat((Long) ids.get(0), this.getView())){
            return;
        }
        TaskTemplateHelper.updateStatus(ids, isEnable, updateEnable);
        // The log lists the numbers of every selected row, including rows skipped because they
        // were already in the target state.
        String objNumber = org.apache.commons.lang3.StringUtils.join(list.stream().map(e -> e.getString("number")).collect(Collectors.toList()), "|");
        writeSuccessLog(opName, objNumber);
        // The operation name from opName fills the placeholder, so the message reads as either
        // enable or disable success.
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。","TaskTemplateListPlugin_13","fi-bcm-formplugin"), opName.loadKDString()));
    }
    
    /**
     * 设置维度名称
     */
    private void setColumnDimName() {
        // Passes the current model id and the "scene.name" and "scenario" keys to
        // TaskCommonHelper, which sets the dimension column name.
        TaskCommonHelper.setColumnDimName(this.getView(), getModelId(), "scene.name", "scenario");
    }
}
