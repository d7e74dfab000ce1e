/*
 * Drives a list page of reporting tasks that is scoped to one model at a time. The model id is
 * kept in the page cache under "KEY_MODEL_ID": afterCreateNewData sets it, and propertyChanged
 * updates it when the model field changes. refresh and setFilter both narrow the list to the
 * current model. Toolbar clicks go through itemClick to the add, copy, delete, enable/disable,
 * execute and open actions. execute opens a modal parameter form, and closedCallBack later stamps
 * the executor and reports the result. open packs the session context into a Base64 JSON
 * custom-scheme URL.
 */
package kd.fi.bcm.formplugin.regularreport;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * @Description 报表任务列表插件
 */
public class ReportingTaskListPlugin extends AbstractBaseListPlugin {

    /**
     * Toolbar item keys that itemClick compares against evt.getItemKey(); each must equal the key
     * of the matching toolbar item on the list form.
     */
    private static final String BTN_ADD = "btn_add";
    private static final String BTN_COPY = "btn_copy";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_EXECUTE = "btn_execute";
    private static final String BTN_OPEN = "btn_open";
    /**
     * Action id that links the modal form opened by execute to its handling in closedCallBack.
     */
    private static final String EXECUTE_CALLBACK = "executeCallback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
        billList.addHyperClickListener(args -> {
            if ("number".equals(args.getFieldName())) {
                Object pkId = ((BillListHyperLinkClickEvent) args).getCurrentRow().getPrimaryKeyValue();
                this.edit(String.valueOf(pkId));
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_REFRESH:
                refresh();
                break;
            case BTN_DELETE:
                delete();
                break;
            case BTN_ENABLE:
            case BTN_DISABLE:
                setUsageState(key);
                break;
            case BTN_ADD:
                add();
                break;
            case BTN_COPY:
                copy();
                break;
            case BTN_EXECUTE:
                execute();
                break;
            case BTN_OPEN:
                open();
                break;
            default:
                break;

        }
    }

    /**
     * Needs exactly one selected row, then checks in order that the task is enabled, its scheme
     * exists, the scheme status is true, and an RPA scheme row refers to that scheme; the first
     * check that fails shows a tip and returns before any form opens.
     */
    private void execute() {
        Object rowId = getCurrentSelectedRow();
        if (null == rowId) return;
        DynamicObject task = QueryServiceHelper.queryOne("bcm_reporting_task", "id,scheme.id,enable", new QFilter[]{new QFilter("id", "=", rowId)});
        if (!task.getBoolean("enable")) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态。", "ProjectRoleDisableValidator_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id,status", new QFilter[]{new QFilter("id", "=", task.getLong("scheme.id"))});
        if (scheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("方案不存在或已被删除。", "CM-W-788036", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        if (!scheme.getBoolean("status")) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("所选任务中的 “配置方案” 处于禁用状态，请前往相关配置页面检查并启用 “配置方案” 。", "CM-E-635377", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_isrpascheme", "id", new QFilter[]{new QFilter("scheme", "=", scheme.getLong("id"))});
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("方案不存在或已被删除。", "CM-W-788036", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, EXECUTE_CALLBACK);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("bcm_reporting_taskparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("actionType", "rpa");
        // The row key is passed as a Long, and closedCallBack reads "taskId" back from the return
        // data with a Long cast.
        formShowParameter.setCustomParam("taskId", (Long) rowId);
        formShowParameter.setCustomParam("rpaScheme", dynamicObject.getLong("id"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("model".equals(propName)) {
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            if (modelId == null) {
                this.getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
            } else {
                if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) return;
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                this.refresh();
                getPageCache().put("KEY_MODEL_ID", modelId);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        getPageCache().put("KEY_MODEL_ID", modelId);
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            BillList billList = this.getView().getControl("billlistap");
            QFilter filter = QFilter.of("1!=1", new Object[0]);
            billList.getFilterParameter().getQFilters().add(filter);
        } else {
            this.getModel().setValue("model", modelId);
            this.refresh();
        }
    }

    /**
     * Needs exactly one selected row. Opens the task form in ADDNEW status with operation "copy"
     * and the source row id, and passes the model currently chosen in the F7 field.
     */
    private void copy() {
        Object rowId = getCurrentSelectedRow();
        if (null == rowId) return;
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "bcm_reporting_task");
        openParameter.put("operation", "copy");
        openParameter.put("selectedRowId", rowId);
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCustomParam("KEY_MODEL_ID", UserSelectUtil.getF7SelectId(this.getView(), "model"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * getModelId returning 0 means no model is chosen, and a KDBizException stops the add before
     * any form opens.
     */
    private void add() {
        if (0L == getModelId()) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择体系。", "VersionCopyRecordListPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "bcm_reporting_task");
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCustomParam("KEY_MODEL_ID", UserSelectUtil.getF7SelectId(this.getView(), "model"));
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
        this.getView().showForm(formShowParameter);
    }

    /**
     * All-or-nothing: if any selected task is enabled, nothing is deleted and a tip is shown.
     * Example: with three rows selected and one of them enabled, none is deleted. Otherwise every
     * selected row is deleted and the list refreshed.
     */
    private void delete() {
        Object[] selectedRows = getListSelectedRows();
        if (null == selectedRows) return;
        QFilter qFilter = new QFilter("id", "in", selectedRows);
        QFilter enable = new QFilter("enable", "=", '1');
        QFilter[] qFilters = {qFilter, enable};
        boolean exists = QueryServiceHelper.exists("bcm_reporting_task", qFilters);
        if (exists) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("数据为已启用状态。", "ProjTeamRoleCptRelHelper_20", "fi-bcm-formplugin", new Object[0]),
                    1500);
        } else {
            DeleteServiceHelper.delete(
                    EntityMetadataCache.getDataEntityType("bcm_reporting_task"),
                    selectedRows
            );
            this.getView()
                    .showSuccessNotification(
                            ResManager.loadKDString("删除成功。", "ParamListFormPlugin_13", "fi-bcm-formplugin", new Object[0]));
            refresh();
        }
    }

    /**
     * BTN_ENABLE maps to true and BTN_DISABLE to false. A null row array means nothing is
     * selected, and getListSelectedRows has already shown the tip.
     */
    private void setUsageState(String key) {
        Object[] rows = getListSelectedRows();
        if (null != rows) {
            updateUsageStatus(BTN_ENABLE.equals(key), rows);
            this.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.addCustomQFilter(new QFilter(this.getModelSign(), "=", getModelId()));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case EXECUTE_CALLBACK:
                Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
                if (returnData != null) {
                    String noEffOrgs = (String) returnData.get("noEffOrgs");
                    Long id = (Long) returnData.get("taskId");
                    // Saving here, before the result checks, records the run even when nothing was
                    // exported.
                    DynamicObject task = BusinessDataServiceHelper.loadSingle(id, "bcm_reporting_task");
                    task.set("executor", RequestContext.get().getCurrUserId());
                    task.set("executiontime", TimeServiceHelper.now());
                    SaveServiceHelper.save(new DynamicObject[]{task});

                    JSONObject fileNm2OrgMap = (JSONObject) returnData.get("fileNm2OrgMap");
                    if (fileNm2OrgMap.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "ReconciliactionAssistResultFormPlugin_10", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    if (StringUtils.isNotEmpty(noEffOrgs)) {
                        String detail = IsRpaSchemeUtil.getMessageDetail(noEffOrgs);

                        this.getView().showMessage(ResManager
                                .loadKDString("执行完毕，部分组织因未在映射配置中分配关联关系，对应操作未执行。", "CM-N-522703",
                                        "fi-bcm-formplugin", new Object[0]), detail, MessageTypes.Default);
                        return;
                    }
                    // 操作日志
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("导出成功",
                            "VchTemplateConfigsListPlugin_31", "fi-bcm-formplugin", "Export data"),
                            new OPDescMultiLangEnumBridge("“%s”方案数据导出成功。",
                                    "ISRpaSchemeListPlugin_16", "fi-bcm-formplugin", new String[]{task.getString("number")}));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the selection first keeps row ids from a previous model from staying selected after
     * the filter changes.
     */
    private void refresh() {
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.setFilter(new QFilter(getModelSign(), "=", getModelId()));
        billList.refresh();
    }

    /**
     * The page id joins the list page id, app id, user id and task key. If the main view already
     * holds a page with that id, that tab is activated instead of opening a second one. Otherwise
     * the task is loaded: an enabled task opens in VIEW status (read-only), a disabled one in
     * EDIT.
     */
    private void edit(String pkId) {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IFormView mainPageView = view.getMainView();
        String pageId = view.getPageId() + this.getBizAppId() + this.getUserId() + '-' + pkId;

        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            // Sends the queued activation to the child view.
            view.sendFormAction(childFormView);
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "bcm_reporting_task");
            Map<String, Object> openParameter = new HashMap<>(2);
            openParameter.put("formId", "bcm_reporting_task");
            openParameter.put("pkId", pkId);
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
            formShowParameter.setPageId(pageId);
            formShowParameter.setStatus(dynamicObject.getBoolean("enable") ? OperationStatus.VIEW : OperationStatus.EDIT);
            formShowParameter.setCustomParam("KEY_MODEL_ID", UserSelectUtil.getF7SelectId(this.getView(), "model"));
            // Without a parent view the form opens from this list. With a parent view it opens
            // from the parent, and the parent receives the form action so the new tab is shown.
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), view, formShowParameter);
                view.showForm(formShowParameter);
            } else {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }
        }
    }

    /**
     * Loads only id and enable for the given keys and sets enable to 1 or 0 on each, whatever its
     * current value. All rows are saved in one call, and the success message appears even when a
     * row was already in that state.
     */
    private void updateUsageStatus(boolean enabled, Object[] pKValue) {
        QFilter filter = new QFilter("id", "in", pKValue);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_reporting_task", "id, enable", new QFilter[]{filter});

        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("enable", enabled ? 1 : 0);
        }

        SaveServiceHelper.save(dynamicObjects);
        this.getView()
                .showSuccessNotification(
                        ResManager.loadKDString("启用/禁用成功。", "ExamineListPlugin_2", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Returns the primary keys of all selected rows. With none selected it shows a tip and returns
     * null, which every caller treats as "stop".
     */
    private Object[] getListSelectedRows() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "TripReqBillBookList_0", "fi-bcm-formplugin", new Object[0]), 1500);
            return null;
        } else {
            return rows.getPrimaryKeyValues();
        }
    }

    /**
     * Accepts exactly one selected row. For zero or several rows it shows a tip and returns null;
     * for example, with two rows selected execute and copy stop here.
     */
    private Object getCurrentSelectedRow() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行数据。", "ControlVersionListPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return null;
        } else {
            return rows.get(0).getPrimaryKeyValue();
        }
    }

    /**
     * Needs no selection: with none, TaskId is 0, and with several, the first selected row is
     * used.
     */
    private void open() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // LongUtil turns the row's primary key object into a long for the TaskId field.
        long rowId = rows.isEmpty() ? 0 : LongUtil.toLong(rows.get(0).getPrimaryKeyValue());
        String epmUrl = "EpmRrClient://";
        JSONObject epmObject = new JSONObject();
        epmObject.put("Url", RequestContext.get().getClientFullContextPath());
        epmObject.put("DataCenterId", RequestContext.get().getAccountId());
        epmObject.put("ModelId", getModelId());
        epmObject.put("UserId", RequestContext.get().getCurrUserId());
        epmObject.put("AccessToken", RequestContext.get().getGlobalSessionId());
        // The JSON carries the server path, data center id, model, user, session id, app number,
        // language, task id and logo, so the client receives the context it needs.
        epmObject.put("App", getApplicationType().getAppnum());
        epmObject.put("Language", RequestContext.get().getLang().name());
        epmObject.put("TaskId", rowId);
        epmObject.put("LeftTopLogo", EPMUtils.getLeftTopLogoImg());

        epmUrl += new String(Base64.getEncoder().encode(epmObject.toJSONString().getBytes(StandardCharsets.UTF_8)));
        // download hands the built URL to the browser instead of fetching a file.
        this.getView().download(epmUrl);
    }
}
