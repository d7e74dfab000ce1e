/*
 * Runs the list page for bcm_intelschedule schemes of the currently selected model: it filters the
 * list by model and per-user permission, opens add and edit forms, and carries out the toolbar
 * actions (enable, disable, execute, copy, delete, view log). Enabling or disabling keeps three
 * records in step: the scheme's isenable flag, its sch_schedule record and that schedule's job,
 * and only then switches the schedule and job through ScheduleManager. Deleting removes the
 * scheme, its schedule and its job after a confirm dialog. Copying clones a scheme and its
 * bcm_dspparamentity parameter rows under new ids, disabled and with no schedule. Per-scheme
 * access is checked only for scope "2" schemes, and every check is skipped when the model is in
 * the list from getLimitedModelListByUser. A showexecutor column is set up when the list data
 * provider is created and filled with the executor's name when each page is packaged.
 */
package kd.fi.bcm.formplugin.schedule;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.task.IntelligentScheduleHelper;

public class IntellScheduleListPlugin extends AbstractBaseListPlugin{

    /**
     * 操作工具栏
     */
    private static final String TOOL_BAR_AP = "toolbarap1";

    /**
     * Toolbar item keys, matched against evt.getItemKey() in itemClick.
     */
    private static final String BTN_ADD_NEW = "btn_addnew";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISABLE= "btn_disable";
    private static final String BTN_EXEC = "btn_exec";
    private static final String BTN_LOG = "btn_log";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "btn_close";
    private static final String BTN_COPY = "btn_copy";

    private static final String BILL_LIST_AP = "billlistap";
    /**
     * Key of the model field on this page; it is also the custom parameter name passed to the add
     * form and the log list.
     */
    private static final String M_MODEL = "model";
    private static final String IS_ENABLE = "isenable";
    /**
     * Callback id of the delete confirm dialog; confirmCallBack runs the delete only for this id.
     */
    private static final String DELETE_CALL_BACK = "deleteCallback";
    /**
     * Close-callback ids for the edit and add forms; closedCallBack refreshes the list for either
     * of them.
     */
    private static final String EDIT_PLAN = "editPlan";
    private static final String ADD_PLAN = "addPlan";
    private static final String FORM_PLUGIN = "fi-bcm-formplugin";
    /**
     * Name of a list column with no stored property; its value is computed in beforePackageData.
     */
    private static final String SHOW_EXECUTOR = "showexecutor";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    /**
     * Written by the list data provider's setListFields and read in beforePackageData, so the
     * provider must have set the fields before a page is packaged for the showexecutor property to
     * exist on the rows.
     */
    private List<ListField> newListFields = new ArrayList<>(10);

    @Override
    public void initialize() {
        super.initialize();

        // Routes the bill list's hyperlink, package-data and data-provider events to this plugin's
        // own handlers, which the list would not call otherwise.
        BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
        billList.addHyperClickListener(this::hyperLinkClick);
        billList.addBeforePackageDataListener(this::beforePackageData);
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes itemClick receive the clicks of the operation toolbar.
        this.addItemClickListeners(TOOL_BAR_AP);
    }

    /**
     * 列表超链接打开方案编辑页面
     */
    private void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        // The inherited permission check runs before any form is opened, using the add-new button
        // key.
        checkPerm(BTN_ADD_NEW);

        BillList list  = (BillList) hyperLinkClickEvent.getSource();
        Object focusRowPkId = list.getFocusRowPkId();

        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // The page id is built from class name, this page id, app id, user id and the row's
        // primary key, so clicking the same scheme again finds the tab that is already open
        // instead of opening a second one.
        String pageId = this.getClass().getSimpleName() + getView().getPageId() + getBizAppId() + getUserId() + "-" + focusRowPkId;

        // When a tab with that id already exists under the main view, it is brought to the front,
        // and sendFormAction pushes the activation to the client.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            BillShowParameter param = new BillShowParameter();
            param.setPageId(pageId);
            param.setPkId(focusRowPkId);
            param.setFormId("bcm_intelschedule");
            // The scheme opens in edit status; the EDIT_PLAN callback makes closedCallBack refresh
            // the list when the form closes.
            param.setBillStatus(BillOperationStatus.EDIT);
            param.setCloseCallBack(new CloseCallBack(this, EDIT_PLAN));
            // With no parent view the form opens from this view; otherwise it opens from the
            // parent, and the parent's pending action is sent from here so the client shows it.
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(),param);
                getView().showForm(param);
            } else {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView,param);
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Model id taken from the user's saved selection; null or "0" means no model is chosen
        // yet.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(),M_MODEL);
        if (modelId == null || Objects.equals("0",modelId)){
            FilterParameter fp = new FilterParameter();
            // The condition 1 != 1 matches no rows, so the list stays empty until a model is
            // picked.
            fp.setFilter(new QFilter("1","!=",1));
            this.getBillListAp().setFilterParameter(fp);
        } else {
            getModel().setValue(M_MODEL,modelId);
            // Sets the model first, because getRefreshFilter reads the model id to build its
            // filter.
            this.getBillListAp().setFilterParameter(getRefreshFilter());

        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swaps in an anonymous data provider whose only change is to give the showexecutor column
        // a property of its own before the normal field setup runs.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public void setListFields(List<ListField> listFields) {
                for (ListField listField : listFields) {
                    if (SHOW_EXECUTOR.equals(listField.getFieldName())){
                        // A bare property named showexecutor lets the column be carried on the
                        // page data even though the entity has no such field; each such field is
                        // kept in newListFields for beforePackageData.
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName(SHOW_EXECUTOR);
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                    }
                }

                super.setListFields(listFields);
            }

        });
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        for (ListField newListField : newListFields) {
            // The properties remembered by the data provider are added to the page's row type
            // first; without this, setting showexecutor on a row below would have no property to
            // write to.
            e.getPageData().getDynamicObjectType().addProperty(newListField.getFieldProp());
        }
        for (DynamicObject pageDatum : e.getPageData()) {
            // Each row shows its executor's name, or an empty string when no executor is set.
            pageDatum.set(SHOW_EXECUTOR,setShowType(pageDatum.getDynamicObject("executor")));
        }
    }

    private String setShowType(DynamicObject dy) {
        // Returns "" for a null reference, so rows without an executor show a blank cell.
        return dy == null ? "" : dy.getString(NAME);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case BTN_ADD_NEW:
                showIntelligentSchedulePage();
                break;
            case BTN_DELETE:
                beforeDeleteRow();
                break;
            case BTN_ENABLE:
                changeStatus(Boolean.TRUE);
                break;
            case BTN_DISABLE:
                changeStatus(Boolean.FALSE);
                break;
            case BTN_EXEC:
                execSchedulePlan();
                break;
            case BTN_LOG:
                showLogList();
                break;
            case BTN_REFRESH:
                refresh();
                break;
            case BTN_CLOSE:
                getView().close();
                break;
            case BTN_COPY:
                copyPlan();
                // Refreshes after copying so the new disabled copy appears in the list.
                refresh();
                break;
            default:
                break;
        }

    }

    /**
     * Read access to a single scheme: true outright when the current model is in the user's
     * limited model list; otherwise true only when the id is in the permission map's write-in or
     * read entries for this model and user. Null lists are skipped, so a user with no entries has
     * no access.
     */
    private boolean hasPermission(long id) {
        if (MemberPermHelper.getLimitedModelListByUser().contains(getModelId())) {
            return true;
        }
        ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_intelschedule", String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId()));
        List<Long> writePerm = permissionMap.get(DataTypeEnum.WRITEIN.getIndex());
        List<Long> readPerm = permissionMap.get(DataTypeEnum.READ.getIndex());
        Set<Long> ids = new HashSet<>(16);
        if (writePerm!=null){
            ids.addAll(writePerm);
        }
        if (readPerm!=null){
            ids.addAll(readPerm);
        }
        return ids.contains(id);
    }

    /**
     * Like hasPermission but counts only write-in entries; a read-only scheme returns false here.
     */
    private boolean hasWritePermission(long id) {
        if (MemberPermHelper.getLimitedModelListByUser().contains(getModelId())) {
            return true;
        }
        ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_intelschedule", String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId()));
        List<Long> writePerm = permissionMap.get(DataTypeEnum.WRITEIN.getIndex());
        return writePerm!=null && writePerm.contains(id);
    }

    private void execSchedulePlan() {
        // Throws a business exception with a tip when nothing is selected, so the steps below
        // always have at least one id.
        ListSelectedRowCollection selectedRows = getSelectedRowsOrTips();
        List<Long> ids = selectedRows.stream().map(lsr -> Long.valueOf(lsr.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_intelschedule", "id,number,name,isenable,executor,scope", qFilter.toArray());
        ArrayList<String> disableNumbers = new ArrayList<>(10);
        List<String> numbers = new ArrayList<>(16);
        for (DynamicObject dy : dys) {
            // Only scope "2" schemes are checked for permission; other scopes pass through. Every
            // selected scheme is checked before any is run.
            if ("2".equals(dy.getString("scope")) && !hasPermission(dy.getLong("id"))){
                numbers.add(dy.getString("number"));
            }
            if ("0".equals(dy.getString(IS_ENABLE))) {
                disableNumbers.add(dy.getString(NUMBER));
            }
        }
        // The permission tip takes precedence over the disabled tip; either way, none of the
        // selected schemes is executed if any one fails.
        if (!numbers.isEmpty()){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("您无权操作该方案%s。", "IntellScheduleListPlugin_18", FORM_PLUGIN, new Object[0]),String.join(", ",numbers)));
            return;
        }
        if (!disableNumbers.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("方案“%1$s”为禁用状态，不能手动执行。", "IntellScheduleListPlugin_4", FORM_PLUGIN, new Object[0]),String.join(", ",disableNumbers)));
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        // Runs each selected scheme by primary key with the current app id; this happens only
        // after the whole selection passed both checks.
        selectedRows.forEach(row -> IntelligentScheduleHelper.execPlan(Long.parseLong(row.getPrimaryKeyValue().toString()),appId));

        StringBuilder sb = new StringBuilder();
        for (DynamicObject schedule : dys) {
            // Builds the log text from every queried scheme; for schemes A1 "Daily" and B2 "Month"
            // it yields " A1 Daily , B2 Month ,".
            sb.append(" ").append(schedule.getString(NUMBER)).append(" ").append(schedule.getString(NAME)).append(" ,");
        }
        writeMultiLangLog(new OpNameMultiLangEnumBridge("执行","IntellScheduleListPlugin_12",FORM_PLUGIN,"Execute")
            , new OPDescMultiLangEnumBridge("%s执行成功","IntellScheduleListPlugin_16",FORM_PLUGIN,new String[]{sb.toString()}));
        this.getView().showSuccessNotification(ResManager.loadKDString("方案已全部手动执行。", "IntellScheduleListPlugin_5", FORM_PLUGIN, new Object[0]));
    }


    private ListSelectedRowCollection getSelectedRowsOrTips() {
        ListSelectedRowCollection selectedRows = this.getBillListAp().getSelectedRows();
        if (selectedRows.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("请先选择需要执行操作的方案。", "IntellScheduleListPlugin_6", FORM_PLUGIN, new Object[0]));
        }
        return selectedRows;
    }

    private void showLogList() {
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String pageId = this.getClass().getSimpleName() + getView().getPageId() + getBizAppId() + getUserId() + "-showLogList";
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        }else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setPageId(pageId);
            showParameter.setBillFormId("bcm_intelschedule_log");
            showParameter.setFormId("bcm_intelschedule_logtemp");
            showParameter.setCustomParam(M_MODEL, getModelId());
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(),showParameter);
                getView().showForm(showParameter);
            } else {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView,showParameter);
                parentView.showForm(showParameter);
                getView().sendFormAction(parentView);
            }
        }


    }

    private void changeStatus(Boolean enable) {
        String status = "status";
        // Maps the flag to the stored values: TRUE gives "1" and FALSE gives "0", the same values
        // isenable is compared against elsewhere.
        String enableStatus = Boolean.TRUE.equals(enable) ? "1" : "0";
        ListSelectedRowCollection selectedRows = getSelectedRowsOrTips();
        List<Long> ids = selectedRows.stream().map(lsr -> Long.valueOf(lsr.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        List<String> numbers = new ArrayList<>(16);
        // Full objects are loaded here instead of a query, because they are changed and written
        // back with SaveServiceHelper.update below.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_intelschedule",
                "id,name,number,isenable,scheduleplanid,scope",
                qFilter.toArray());
        for (DynamicObject obj : dys) {
            // Changing status needs write permission, stricter than execution, which accepts read
            // access; only scope "2" schemes are checked.
            if ("2".equals(obj.getString("scope")) && !hasWritePermission(obj.getLong("id"))){
                        numbers.add(obj.getString("number"));
            }
        }
        if (!numbers.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("您无权操作该方案%s。", "IntellScheduleListPlugin_18", FORM_PLUGIN, new Object[0]),String.join(", ",numbers)));
            return;
        }

        //更新调度计划的状态,id-》name&number
        ArrayList<String> schedulePlanIds = new ArrayList<>();
        ArrayList<String> jobIds = new ArrayList<>();
        Map<String, String> schemeNumAndName = new HashMap<>(dys.length);
        Map<String, Long> idmap = new HashMap<>(16);
        List<String> emptyScheduleIdNumbers = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dys) {
            // The flag is only changed in memory here; nothing is saved if one of the checks below
            // returns or throws.
            dynamicObject.set("isenable", enableStatus);
            String schedulePlanId = dynamicObject.getString("scheduleplanid");

            //若启用方案，再验证一遍调度计划是否为空。
            if(enable && StringUtils.isEmpty(schedulePlanId)){
                emptyScheduleIdNumbers.add(dynamicObject.getString(NUMBER));
            }
            schedulePlanIds.add(schedulePlanId);
            // Maps each schedule plan id back to its scheme id, so the error below can name the
            // scheme whose schedule has lost its job.
            idmap.put(schedulePlanId, dynamicObject.getLong("id"));
            schemeNumAndName.put(dynamicObject.getString(NUMBER), dynamicObject.getString(NAME));
        }

        if(enable && !emptyScheduleIdNumbers.isEmpty()){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("方案 %s 的调度计划为空，无法启用方案，请配置调度计划。",
                "IntellScheduleListPlugin_20", FORM_PLUGIN, new Object[0]),String.join(", ",emptyScheduleIdNumbers)));
            return;
        }

        //系统调度计划一起保存起来
        qFilter = new QFilter("id", "in", schedulePlanIds);
        // Loads the system schedule records behind the schemes; their status and their job's
        // status are kept equal to the scheme's isenable value.
        DynamicObject[] scheduleDys = BusinessDataServiceHelper.load("sch_schedule", "id,status,job", qFilter.toArray());
        for (DynamicObject scheduleDy : scheduleDys) {
            // Enabling a scheme whose schedule has no job throws and stops the batch before
            // anything is saved, naming the affected scheme.
            if (scheduleDy.getDynamicObject("job") == null && enable) {


                QFilter schemeQf = new QFilter("id", "=", idmap.get(scheduleDy.getString("id")));
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_intelschedule", "name", new QFilter[]{schemeQf});

                String name = query.get(0).getString("name");
                throw new KDBizException(String.format(ResManager.loadKDString("方案%1$s调度被删除，请删除方案重新设置。", "IntellScheduleListPlugin_13", FORM_PLUGIN, new Object[0]), name));
            }
            // Past the check above, this block is entered only when the job exists: on disable, a
            // schedule with no job is left as is, though its plan id is still passed to
            // disableSchedule below.
            if (scheduleDy.getDynamicObject("job") != null || enable){
                scheduleDy.set(status, enableStatus);
                jobIds.add(scheduleDy.getString("job.id"));
                scheduleDy.getDynamicObject("job").set(status, enableStatus);
            }
        }
        // Schemes are saved before schedules; both saves run before the scheduler calls, so the
        // stored status already matches when schedules and jobs are switched.
        SaveServiceHelper.update(dys);
        SaveServiceHelper.update(scheduleDys);

        //开启或停用任务调度
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        // Every collected plan id is switched on or off, followed by every job id collected in the
        // loop above.
        for (String schedulePlanId : schedulePlanIds) {
            if (Boolean.TRUE.equals(enable)) {
                scheduleManager.enableSchedule(schedulePlanId);
            }else {
                scheduleManager.disableSchedule(schedulePlanId);
            }
        }
        for (String jobId : jobIds) {
            if (Boolean.TRUE.equals(enable)) {
                scheduleManager.enableJob(jobId);
            }else {
                scheduleManager.disableJob(jobId);
            }
        }
        String operation = Boolean.TRUE.equals(enable) ? ResManager.loadKDString("启用", "IntellScheduleListPlugin_8", FORM_PLUGIN, new Object[0]) : ResManager.loadKDString("禁用", "IntellScheduleListPlugin_9", FORM_PLUGIN, new Object[0]);
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("方案%1$s成功。", "IntellScheduleListPlugin_7", FORM_PLUGIN, new Object[0]), operation));
        // One operation log entry is written per scheme, keyed by number with its name.
        schemeNumAndName.forEach((k,v)-> this.writeOperationLog(operation, k,v,this.getOperationStstusSuccess()));
        refresh();

    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功","IntellScheduleListPlugin_10",FORM_PLUGIN,new Object[0]);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case M_MODEL:
                // Clearing the model is undone by putting the old value back, so the page never
                // stays without a model; only a real change refreshes the list and saves the
                // choice.
                if(e.getChangeSet()[0].getNewValue() == null) {
                    this.setValue(M_MODEL,e.getChangeSet()[0].getOldValue());
                }else {
                    refresh();
                    saveUserSelect(e);
                }
                break;
            default:
                break;
        }
    }

    private void saveUserSelect(PropertyChangedArgs e) {
        // Reads the user's saved selection for the CM application so the chosen model is
        // remembered for the next visit.
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ApplicationTypeEnum.CM);
        DynamicObject dobj = (DynamicObject) e.getChangeSet()[0].getNewValue();
        String modelId = dobj.getString("id");
        // With no saved selection a new one is created with onlyModel false and the application
        // found from the view; an existing one is updated with onlyModel true.
        if (user == null) {
            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            UserSelectModel userSelectModel = new UserSelectModel();
            userSelectModel.setModifier(RequestContext.get().getUserId());
            userSelectModel.setApplication(application);
            userSelectModel.setModel(modelId);
            userSelectModel.setOnlyModel(false);
            UserSelectServiceHelper.saveUserSelect(userSelectModel);
        } else {
            user.setModel(modelId);
            user.setOnlyModel(true);
            UserSelectServiceHelper.saveUserSelect(user);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        switch (callBackId) {
            case DELETE_CALL_BACK:
                // Only a Yes result deletes; any other answer closes the dialog and leaves the
                // data as it is.
                if (result.equals(MessageBoxResult.Yes)) {
                    execDeleteRow();
                    refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","RptAdjustdListPlugin_52",FORM_PLUGIN,new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    //删除计划方案，系统调度计划方案和job
    private void execDeleteRow() {
        // Reads the selection again when the dialog is answered; beforeDeleteRow has already
        // checked permission and status for the rows selected then.
        ListSelectedRowCollection selectedRows = this.getBillListAp().getSelectedRows();
        List<Long> ids = selectedRows.stream().map(lsr -> Long.valueOf(lsr.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        DynamicObjectCollection intellScheduleDys = QueryServiceHelper.query("bcm_intelschedule", "id,scheduleplanid,number,name", new QFilter[]{new QFilter("id", "in", ids.toArray())});
        List<String> schedulePlanIds = intellScheduleDys.stream().map(dy -> dy.getString("scheduleplanid")).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", schedulePlanIds);
        DynamicObjectCollection scheduleDys = QueryServiceHelper.query("sch_schedule", "job", new QFilter[]{qf});
        // Job ids are read from the schedules before anything is deleted, since once the schedules
        // are gone there is no way to find their jobs.
        Object[] jobIds = scheduleDys.stream().map(dy -> dy.getString("job")).toArray();

        // Delete order is scheme, then schedule, then job; the schedule and job deletes go through
        // the standard delete operation of their own entities.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_intelschedule"), ids.toArray());
        OperationServiceHelper.executeOperate("delete","sch_schedule",schedulePlanIds.toArray(),null);
        OperationServiceHelper.executeOperate("delete","sch_job",jobIds,null);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject schedule : intellScheduleDys) {
            sb.append(" ").append(schedule.getString(NUMBER)).append(" ").append(schedule.getString(NAME)).append(" ,");
        }
        writeMultiLangLog(new OpNameMultiLangEnumBridge("删除","IntellScheduleListPlugin_11",FORM_PLUGIN,"Delete")
                , new OPDescMultiLangEnumBridge("%s"+"删除成功", "IntellScheduleListPlugin_17",
                FORM_PLUGIN, new String[]{sb.toString()}));

    }

    private void beforeDeleteRow() {

        BillList billListAp = this.getBillListAp();
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        List<Long> ids = selectedRows.stream().map(lsr -> Long.valueOf(lsr.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // The id list above is built even when nothing is selected, but it is used only in the
        // non-empty branch.
        if (selectedRows.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要操作的行。", "IntellScheduleListPlugin_0", FORM_PLUGIN, new Object[0]));
        }else {
            // The confirm dialog appears only when every selected scheme passes permission and
            // status checks; its answer comes back in confirmCallBack under DELETE_CALL_BACK.
            if (checkPlanStatusAndTips(ids)){
                this.getView().showConfirm(ResManager.loadKDString("确认删除此方案？", "IntellScheduleListPlugin_1", FORM_PLUGIN, new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_CALL_BACK));
            }
        }
    }

    private boolean checkPlanStatusAndTips(List<Long> ids) {
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_intelschedule", "id,isenable,number,scope", new QFilter("id", "in", ids).toArray());
        List<String> noPerm = new ArrayList<>(16);
        List<String> numbers = new ArrayList<>(16);
        for (DynamicObject dy : dys) {
            String status = dy.getString(IS_ENABLE);
            // isenable "1" marks an enabled scheme; enabled schemes must be disabled before they
            // can be deleted.
            if ("1".equals(status)) {
                numbers.add(dy.getString(NUMBER));
            }
            if ("2".equals(dy.getString("scope")) && !hasWritePermission(dy.getLong("id"))){
                noPerm.add(dy.getString("number"));
            }
        }
        // Missing write permission is reported before the enabled-state tip, and either one
        // returns false so no confirm dialog is shown.
        if (!noPerm.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("您无权操作该方案%s。", "IntellScheduleListPlugin_18", FORM_PLUGIN, new Object[0]),String.join(", ",noPerm)));
            return false;
        }
        if (!numbers.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("方案 %1$s 状态为启用，请禁用后再进行后续操作。", "IntellScheduleListPlugin_2", FORM_PLUGIN, new Object[0]), String.join(",",numbers)));
            return false;
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Both the add and the edit form refresh the list when they close; other action ids are
        // ignored.
        switch (actionId) {
            case ADD_PLAN:
            case EDIT_PLAN:
                refresh();
                break;
            default:
                break;
        }
    }


    /**
     * Returns the numbers of the given schemes whose isenable is "1", in query order; an empty
     * list means none of them is enabled.
     */
    private ArrayList<String> getEnablePlanNumber(List<Long> ids) {

        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_intelschedule", "isenable,number",
                new QFilter("id", "in", ids).toArray());
        ArrayList<String> numbers = new ArrayList<>(10);

        for (DynamicObject dy : dys) {
            String status = dy.getString(IS_ENABLE);
            if ("1".equals(status)) {
                numbers.add(dy.getString(NUMBER));
            }
        }
        return numbers;
    }

    private BillList getBillListAp() {
        return (BillList) this.getView().getControl(BILL_LIST_AP);
    }

    private void refresh() {
        // With no model chosen, a tip is shown and the list keeps its current filter.
        if (checkModelIsNull()) {
            return;
        }
        this.getBillListAp().setFilterParameter(getRefreshFilter());
        this.getBillListAp().refresh();
        // The selection is cleared after reloading, so actions after a refresh cannot act on rows
        // picked before it.
        this.getBillListAp().clearSelection();
    }

    private FilterParameter getRefreshFilter() {
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter(M_MODEL, "=", getModelId());
        fp.setFilter(filter);
        // When the current model is in the user's limited model list, the model filter alone is
        // used and every scheme of the model is listed.
        if (MemberPermHelper.getLimitedModelListByUser().contains(getModelId())) {
            return fp;
        }
        Set<Long> ids = new HashSet<>(16);

        // scope 为 1 且创建人不是当前用户的方案
        QFilter filter1 = new QFilter("scope", "=", "1");
        filter1.and("creator", "!=", RequestContext.get().getCurrUserId());
        ids.addAll(QueryServiceHelper.query("bcm_intelschedule", "id", new QFilter[]{filter,filter1}).stream().map(m -> m.getLong("id")).collect(Collectors.toSet()));


        ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_intelschedule", String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId()));
        // Schemes marked as no access for this user and model are excluded as well; a null or
        // empty list adds nothing.
        List<Long> noPerm = permissionMap.get(DataTypeEnum.NO.getIndex());
        if (noPerm!=null && !noPerm.isEmpty()){
            ids.addAll(noPerm);
        }
        if (!ids.isEmpty()){
            // The exclusion is added to the same filter that fp already holds; with nothing
            // collected, only the model condition applies.
            filter.and("id","not in",ids);
        }
        return fp;
    }

    private void showIntelligentSchedulePage() {
        // A model must be selected, because its id is passed to the add form as a custom
        // parameter.
        if (checkModelIsNull()) {
            return;
        }
        FormShowParameter params = new FormShowParameter();
        params.setStatus(OperationStatus.ADDNEW);
        params.setFormId("bcm_intelschedule");
        // 选择的模型传到弹出分录单
        params.setCustomParam(M_MODEL,getModelId());

        params.setCloseCallBack(new CloseCallBack(this, ADD_PLAN));

        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), params);
        getView().showForm(params);
    }

    private boolean checkModelIsNull() {
        // A model id of 0 means no model is selected.
        if (this.getModelId() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "IntellScheduleListPlugin_3", FORM_PLUGIN, new Object[0]));
            return true;
        }
        return false;
    }

    private void copyPlan() {

        BillList billListAp = this.getBillListAp();
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        List<Long> ids = selectedRows.stream().map(lsr -> Long.valueOf(lsr.getPrimaryKeyValue().toString())).collect(Collectors.toList());

        // Copying works on exactly one scheme; zero or several selected rows give an error tip.
        if (ids.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据进行复制。", "IntellScheduleListPlugin_19", FORM_PLUGIN, new Object[0]));
            return;
        }

        // 获取原来的调度方案
        DynamicObject[] sourceSchedulePlanArray = BusinessDataServiceHelper.load(
                ids.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_intelschedule"));

        // The copy is made only when the scheme could be loaded; otherwise nothing happens and no
        // message is shown.
        if (sourceSchedulePlanArray.length > 0) {
            // 克隆原来的调度方案
            CloneUtils cloneUtils = new CloneUtils(true, true);

            // 复制调度方案
            DynamicObject newSchedulePlan = (DynamicObject) cloneUtils.clone(sourceSchedulePlanArray[0]);
            // The clone gets a new id, a disabled status and a number of "Copy" plus a generated
            // id, so it does not clash with the source's number, and it is owned and stamped by
            // the current user.
            long newPlanId = GlobalIdUtil.genGlobalLongId();
            newSchedulePlan.set("id", newPlanId);
            newSchedulePlan.set("isenable", "0");
            newSchedulePlan.set("number", "Copy" + GlobalIdUtil.genStringId());
            newSchedulePlan.set("creator", RequestContext.get().getCurrUserId());
            newSchedulePlan.set("modifier", RequestContext.get().getCurrUserId());
            newSchedulePlan.set("createtime", TimeServiceHelper.now());
            newSchedulePlan.set("modifydate", TimeServiceHelper.now());
            //复制的方案为禁用状态，执行计划和调度计划置空

            newSchedulePlan.set("execplan", "");
            // Clearing the execution plan and schedule plan id keeps the copy from sharing the
            // source's system schedule; it has to be given its own schedule before it can be
            // enabled.
            newSchedulePlan.set("scheduleplanid", "");
            DynamicObjectCollection scheduleOpList = newSchedulePlan.getDynamicObjectCollection("intelscheduleentry");
            Set<Long> paramIds = new HashSet<>(16);
            // The set removes repeated parameter ids, so each source parameter record is loaded
            // once.
            for (DynamicObject op : scheduleOpList) {
                paramIds.add(op.getLong("execparamid"));
            }
            DynamicObject[] sourceParamList = BusinessDataServiceHelper.load(paramIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("bcm_dspparamentity"));

            Map<Long, DynamicObject> paramMap = new HashMap<>(16);
            for (DynamicObject param : sourceParamList) {
                paramMap.put(param.getLong("id"), param);
            }

            List<DynamicObject> newParamList = new ArrayList<>(16);
            // Each entry row gets its own cloned parameter with a new id, so editing the copy
            // cannot change the source's parameters; entries whose parameter was not found keep
            // their old id.
            for (DynamicObject op : scheduleOpList) {
                long execParamId = op.getLong("execparamid");
                DynamicObject paramDy = paramMap.get(execParamId);
                if (paramDy != null) {
                    DynamicObject newParamDy = (DynamicObject) cloneUtils.clone(paramDy);
                    long newParamId = GlobalIdUtil.genGlobalLongId();
                    newParamDy.set("id", newParamId);
                    newParamList.add(newParamDy);
                    op.set("execparamid", newParamId);
                }
            }

            // Parameters are saved before the scheme that points to them; this step is skipped
            // when no parameter was cloned.
            if (!newParamList.isEmpty()) {
                SaveServiceHelper.save(newParamList.get(0).getDataEntityType(),
                        newParamList.toArray(new DynamicObject[0]));
            }

            SaveServiceHelper.save(newSchedulePlan.getDataEntityType(),
                    new Object[]{newSchedulePlan});

            this.getView().showSuccessNotification(ResManager.loadKDString("复制方案成功。", "IntellScheduleListPlugin_21", FORM_PLUGIN, new Object[0]));

            String operation = ResManager.loadKDString("复制", "IntellScheduleListPlugin_22", FORM_PLUGIN, new Object[0]);

            // The log entry records the copy's new number together with the name copied from the
            // source.
            writeOperationLog(operation,newSchedulePlan.getString("number"),newSchedulePlan.getString("name"),this.getOperationStstusSuccess());
        }
    }
}
