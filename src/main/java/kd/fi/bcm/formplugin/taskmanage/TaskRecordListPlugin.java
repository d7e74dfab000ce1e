/*
 * Drives the task-instance list page for the chosen model, which is filtered by scenario, year,
 * period and row permissions. The page's toolbar buttons create, start, stop, reset, delete and
 * refresh instances. Each action on selected rows first checks that rows are chosen, that none has
 * a read-only permission and that their statuses allow the action. Then it calls
 * TaskRecordServiceHelper and refreshes the list. Create and start open modal forms whose close
 * callbacks come back through closedCallBack by action id, and delete goes through a confirm
 * dialog handled in confirmCallBack.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.enums.TaskRecordStartModeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskPermHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskScheduleHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务实例列表
 *
 */
public class TaskRecordListPlugin extends AbstractBaseListPlugin {

    /**
     * Toolbar item keys matched in itemClick; BTN_NEW and BTN_START also serve as close-callback
     * action ids, and BTN_DELETE as the confirm-callback id, so these strings tie each button to
     * its later callback.
     */
    private static final String BTN_NEW = "btn_new";
    private static final String BTN_START = "btn_start";
    private static final String BTN_STOP = "btn_stop";
    private static final String BTN_RESET = "btn_reset";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_REFRESH = "btn_refresh";

    /**
     * BILLLISTAP is the key of the list control, and MODEL the field key holding the selected
     * model.
     */
    private static final String BILLLISTAP = "billlistap";
    private static final String MODEL = "model";

    /**
     * Field keys of the three dimension filters: set up as single-member F7s in initialize,
     * preselected in afterCreateNewData, and any change to one of them makes propertyChanged
     * reload the list.
     */
    private static final List<String> dimKeys = Arrays.asList(new String[] { "scenario", "year", "period" });


    @Override
    public void initialize() {
        super.initialize();
        // 场景、年、期间使用叶子成员单选F7
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Each dimension key is paired with the LEAF type in this map, which is then used to set
        // up the single-member F7 fields.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks in the list are routed to hyperLinkClick, which opens the detail form
        // of the clicked instance.
        createListDataProviderListener();
        ((BillList)this.getControl(BILLLISTAP)).addHyperClickListener(this::hyperLinkClick);
    }

    /**
     * getModelId() runs inside the lambda, so the provider gets the model id current when the list
     * asks for it, not when the listener was added; the method is called again in
     * afterCreateNewData, confirmCallBack and closedCallBack before they refresh.
     */
    private void createListDataProviderListener() {
        ((BillList)this.getControl(BILLLISTAP)).addCreateListDataProviderListener(args -> args.setListDataProvider(new TaskRecordListProvider(getModelId(), false)));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The provider listener is added again here so that the first load below goes through
        // TaskRecordListProvider.
        createListDataProviderListener();

        // 默认选中用户的维度值
        refreshBillByUserSelect(dimKeys, true);
        // The refresh runs after the preselection so that the first load already uses the
        // preselected dimension values.
        refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_NEW:
                createNewTaskRecord(itemKey);
                break;
            case BTN_START:
                startTaskRecord();
                break;
            case BTN_STOP:
                stopTaskRecord();
                break;
            case BTN_RESET:
                resetTaskRecord();
                break;
            case BTN_REFRESH:
                refreshBillList();
                break;
            case BTN_DELETE:
                // Deletion needs at least one selected row, no read-only row, and every selected
                // instance in SUSPEND status; only then the confirm dialog is shown, and the real
                // deletion happens in confirmCallBack under the BTN_DELETE id.
                if (!checkSelectRows() || !validatePerm(getSelectRows())) {
                    return;
                }
                // validateStatusReverse fails as soon as one record's status differs from SUSPEND,
                // e.g. a selection of one suspended and one running instance is rejected.
                if (!validateStatusReverse(Arrays.asList(getSelectTaskRecords()) , TaskReocrdStatusEnum.SUSPEND)) {
                    return;
                }
                getView().showConfirm(ResManager.loadKDString("确认要删除选中的实例吗？", "TaskRecordListPlugin_3", "fi-bcm-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETE, this));
                break;
            default:
                break;
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        createListDataProviderListener();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case BTN_DELETE:
                // Only a Yes answer deletes; on Cancel nothing changes beyond the provider
                // listener added above.
                if (MessageBoxResult.Yes.name().equals(messageBoxClosedEvent.getResultValue())) {
                    // 删除
                    deleteTaskRecord();
                    refreshBillList();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        createListDataProviderListener();

        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case BTN_NEW:
                // 新建窗口关闭后刷新列表
                refreshBillList();
                break;
            case BTN_START:
                // Reached when the end-time form opened by openEndTimePage closes; the records are
                // reloaded from the still-selected rows.
                DynamicObject[] records = getSelectTaskRecords();
                // If the form returns no data, end times stay untouched but the records are still
                // set to RUNNING below.
                if (null != closedCallBackEvent.getReturnData()) {
                    // These are the same record objects passed to modifyTaskRecordStatus next, so
                    // the endtime and scheduleid set on them travel with that call.
                    modifyTaskRecordEndTime(records, (Map<String, Object>)closedCallBackEvent.getReturnData());
                }
                modifyTaskRecordStatus(TaskReocrdStatusEnum.RUNNING, records);
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // A change to the model or any of the three dimension fields reloads the list with the new
        // filter.
        if (keyName.equals(MODEL) || dimKeys.contains(keyName)) {
            refreshBillList();
        }
    }

    private void refreshBillList() {
        Long modelId = getModelId();
        // 切换体系情况缓存的当前体系Id
        this.getPageCache().put("KEY_MODEL_ID",modelId.toString());
        BillList billList = (BillList)this.getControl(BILLLISTAP);
        // Selection is cleared so that no action runs on rows the new filter may hide.
        billList.clearSelection();
        // With no model, the "1 != 1" filter matches no row, so the list is shown empty together
        // with a tip.
        if (null == this.getValue(MODEL)) {
            FilterParameter noneFilter = new FilterParameter();
            noneFilter.getQFilters().add(QFilter.of("1 != 1"));
            billList.setQueryFilterParameter(noneFilter);
            billList.refresh();
            this.getView().showTipNotification(ResManager.loadKDString("请输入体系。", "TaskRecordListPlugin_12", "fi-bcm-formplugin"));
            return;
        }
        FilterParameter fp = new FilterParameter();
        fp.getQFilters().add(new QFilter("model", "=", modelId));
        // Maps a system dimension number to the chosen member id; only the fields that have a
        // value get an entry, e.g. year and period chosen gives two entries.
        Map<String, Long> dimMap = new HashMap<>(3);
        DynamicObject sceneDy = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
        if (sceneDy != null) {
            dimMap.put(SysDimensionEnum.Scenario.getNumber(), sceneDy.getLong("id"));
        }
        if (yearDy != null) {
            dimMap.put(SysDimensionEnum.Year.getNumber(), yearDy.getLong("id"));
        }
        if (periodDy != null) {
            dimMap.put(SysDimensionEnum.Period.getNumber(), periodDy.getLong("id"));
        }

        if (dimMap.isEmpty()) {
            // 未选择维度 => 只过滤无权限的实例
            Set<Long> noPremTaskRecordIdSet = TaskPermHelper.getPerm(modelId, "bcm_taskrecord",
                    DataTypeEnum.NO);
            fp.getQFilters().add(new QFilter("id", "not in", noPremTaskRecordIdSet));
        } else {
            // 已选择维度 => 按维度取实例，再去除无权限的
            Set<Long> taskRecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimMap, null);
            // The permission lookup is skipped when no instance matches the dimensions, since
            // there is nothing to remove.
            if (!taskRecordIds.isEmpty()) {
                Set<Long> noPremTaskRecordIdSet = TaskPermHelper.getPerm(modelId, "bcm_taskrecord",
                        DataTypeEnum.NO);
                // Example: instances {1,2,3} match the dimensions and {2} has no permission, so
                // the filter becomes id in {1,3}; if every id is removed, the "1 != 1" filter
                // empties the list.
                taskRecordIds.removeAll(noPremTaskRecordIdSet);
            }

            if (taskRecordIds.isEmpty()) {
                fp.getQFilters().add(QFilter.of("1 != 1"));
            } else {
                fp.getQFilters().add(new QFilter("id", "in", taskRecordIds));
            }
        }


        billList.setQueryFilterParameter(fp);
        // Newest instances are listed first.
        billList.setOrderBy("createtime desc");
        billList.refresh();
    }


    /**
     * actionId becomes the close-callback id, so when the wizard closes, closedCallBack refreshes
     * the list under BTN_NEW.
     */
    private void createNewTaskRecord(String actionId) {

        // A model must be chosen first, because its id is passed to the wizard.
        if (!validateModel()) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setFormId("bcm_createtaskrecord_new");
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setCaption(ResManager.loadKDString("创建任务向导", "TaskRecordListPlugin_1", "fi-bcm-formplugin"));
        this.getView().showForm(formShowParameter);
    }


    private boolean checkSelectRows() {
        return checkSelectRows(false);
    }


    /**
     * When single is true, more than one selected row is also rejected with its own tip; with
     * false only an empty selection fails.
     */
    private boolean checkSelectRows(boolean single) {
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            // 选定行数为0
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录。", "TaskRecordListPlugin_2", "fi-bcm-formplugin"));
            return false;
        }
        if (single && selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "TaskRecordListPlugin_6", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Primary keys of the selected rows are cast to Long; the set drops duplicate ids.
     */
    private Set<Long> getSelectRows() {
        Set<Long> selectIds = new HashSet<>();
        BillList billList = (BillList) this.getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        for (ListSelectedRow row : selectedRows) {
            selectIds.add((Long)row.getPrimaryKeyValue());
        }
        return selectIds;
    }

    private void startTaskRecord() {
        if (!checkSelectRows() || !validatePerm(getSelectRows())) {
            return;
        }

        DynamicObject[] records = getSelectTaskRecords();
        // Starting is refused if any selected instance is already RUNNING or COMPLETE.
        DynamicObject dyn = Arrays.asList(records).stream().filter(e -> Objects.equals(TaskReocrdStatusEnum.RUNNING.getValue(), e.getString("status")) ||
                        Objects.equals(TaskReocrdStatusEnum.COMPLETE.getValue(), e.getString("status")))
                .findFirst().orElseGet(() -> null);
        if (null != dyn) {
            getView().showTipNotification(ResManager.loadKDString("选择的实例中存在已开始的实例，请重新选择。", "TaskRecordListPlugin_7", "fi-bcm-formplugin"));
            return;
        }

        // Instances flagged isforceclose need an end time first: the end-time form is opened and
        // the start finishes in closedCallBack; otherwise every record is set to RUNNING right
        // away.
        List<DynamicObject> needModifyEndTimes = needModifyEndTime(Arrays.asList(records));
        if (CollectionUtils.isNotEmpty(needModifyEndTimes)) {
            openEndTimePage(needModifyEndTimes);
        } else {
            modifyTaskRecordStatus(TaskReocrdStatusEnum.RUNNING, records);
        }
    }



    /**
     * Opens the detail form of one instance modally, passing the model id and the instance id as
     * custom parameters.
     */
    private void getTaskRecordDetail(Long taskRecordId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId("bcm_viewtaskrecord");
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("taskRecordId", taskRecordId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("任务详情", "TaskRecordListPlugin_9", "fi-bcm-formplugin"));
        this.getView().showForm(formShowParameter);
    }

    private void stopTaskRecord() {
        if (!checkSelectRows() || !validatePerm(getSelectRows())) {
            return;
        }
        DynamicObject[] records = getSelectTaskRecords();
        // Stopping is refused if any selected instance is already SUSPEND; the others are set to
        // SUSPEND.
        if (!validateStatus(Arrays.asList(records) , TaskReocrdStatusEnum.SUSPEND)) {
            return;
        }
        modifyTaskRecordStatus(TaskReocrdStatusEnum.SUSPEND, records);
    }

    private void resetTaskRecord() {
        if (!checkSelectRows() || !validatePerm(getSelectRows())) {
            return;
        }
        DynamicObject[] records = getSelectTaskRecords();
        // Reset, like delete, is allowed only when every selected instance is SUSPEND.
        if (!validateStatusReverse(Arrays.asList(records) , TaskReocrdStatusEnum.SUSPEND)) {
            return;
        }
        TaskRecordServiceHelper.resetTaskRecord(getSelectRows());
        refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskRecordListPlugin_5", "fi-bcm-formplugin"));
    }

    private void deleteTaskRecord() {

        // The helper returns the schedule ids of the deleted instances, and those schedules are
        // then removed by TaskScheduleHelper.
        Set<String> scheduleIds = TaskRecordServiceHelper.deleteTaskRecord(getSelectRows());
        TaskScheduleHelper.deleteSchedule(scheduleIds);

        refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskRecordListPlugin_5", "fi-bcm-formplugin"));
    }


    /**
     * Writes the new status through the helper, then reloads the list and shows a success tip;
     * used by start, stop and the end-time callback.
     */
    private void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
        TaskRecordServiceHelper.modifyTaskRecordStatus(statusEnum, records);
        refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskRecordListPlugin_5", "fi-bcm-formplugin"));
    }

    private void modifyTaskRecordEndTime(DynamicObject[] records, Map<String, Object> returnData) {
        Date endTime = (Date) returnData.get("endtime");
        // Only records flagged isforceclose receive the returned end time; the rest of the
        // selection keeps its value.
        List<DynamicObject> needModifyEndTimes = needModifyEndTime(Arrays.asList(records));
        List<String> updateScheduleIds = new ArrayList<>(needModifyEndTimes.size());
        for (DynamicObject e : needModifyEndTimes) {
            e.set("endtime", endTime);
            String scheduleId = e.getString("scheduleid");
            // Records that already have a schedule are collected and updated in one call after the
            // loop; those without one get a new schedule only when an end time was returned.
            if (StringUtils.isNotEmpty(scheduleId)) {
                updateScheduleIds.add(scheduleId);
            } else {
                // 尚无调度计划时按结束时间新建调度计划
                if (null != endTime) {
                    scheduleId = TaskScheduleHelper.createSchedule(e.getLong("id"), null, endTime);
                    e.set("scheduleid", scheduleId);
                    TaskScheduleHelper.addSchedule(scheduleId);
                }
            }
        }
        // Runs even when the list is empty or endTime is null; the value is passed on as returned
        // by the form.
        TaskScheduleHelper.updateTaskRecordEndTime(updateScheduleIds, endTime);
    }

    private DynamicObject[] getSelectTaskRecords() {
        // Records are loaded again on each call, for the ids currently selected in the list.
        return TaskRecordServiceHelper.loadTaskRecords(getSelectRows());
    }

    private boolean validateModel() {
        if (Objects.isNull(getValue(MODEL))) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择“体系”。", "TaskTemplateListPlugin_0", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    private List<DynamicObject> needModifyEndTime(List<DynamicObject> records) {
        // Keeps only the records whose isforceclose flag is true.
        return records.stream().filter(e -> e.getBoolean("isforceclose")).collect(Collectors.toList());
    }

    private boolean validateStatus(List<DynamicObject> records, TaskReocrdStatusEnum statusEnum) {
        // Fails when at least one record has the given status; it is the opposite check of
        // validateStatusReverse.
        DynamicObject dyn = records.stream().filter(e -> Objects.equals(statusEnum.getValue(), e.getString("status")))
                .findFirst().orElseGet(() -> null);
        if (null != dyn) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("选择的实例中存在“暂挂”状态，请重新选择。", "TaskRecordListPlugin_10", "fi-bcm-formplugin")));
            return false;
        }
        return true;
    }

    private boolean validateStatusReverse(List<DynamicObject> records, TaskReocrdStatusEnum statusEnum) {
        DynamicObject dyn = records.stream().filter(e -> !Objects.equals(statusEnum.getValue(), e.getString("status")))
                .findFirst().orElseGet(() -> null);
        if (null != dyn) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("选择的数据的状态必须是“暂挂”，请重新选择。", "TaskRecordListPlugin_4", "fi-bcm-formplugin")));
            return false;
        }
        return true;
    }

    private void openEndTimePage(List<DynamicObject> needModifyEndTimes) {
        // A default end time is offered only when exactly one row is selected and its endtime lies
        // in the future; e.g. with two rows, or a past endtime, the form opens without one.
        Date endTime = getSelectRows().size() == 1 ? needModifyEndTimes.get(0).getDate("endtime") : null;
        endTime = null != endTime && endTime.getTime() > System.currentTimeMillis() ? endTime: null;

        // Among records started by schedule plan that have a begin time, the pairs are sorted by
        // begin time newest first, so the first pair holds the latest begin time.
        List<Pair<Long, Date>> beginTimeList = needModifyEndTimes.stream().filter(e -> Objects.equals(TaskRecordStartModeEnum.SCHEDULE_PLAN.getValue(),
                        e.getString("startmode")) && null != e.getDate("begintime"))
                .map(e -> Pair.onePair(e.getLong("id"), e.getDate("begintime")))
                .collect(Collectors.toList());
        beginTimeList.sort((o1, o2) -> Long.compare(o2.p2.getTime(), o1.p2.getTime()));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_taskrecord_endtime");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (null != endTime) {
            formShowParameter.setCustomParam("endtime", endTime);
        }
        if (CollectionUtils.isNotEmpty(beginTimeList)) {
            formShowParameter.setCustomParam("maxBeginTime", beginTimeList.get(0).p2);
            // The latest begin time and the template name of that instance are passed to the
            // end-time form as custom parameters.
            formShowParameter.setCustomParam("taskRecordName", TaskRecordModel.dynObjToTaskRecordModel(beginTimeList.get(0).p1).getTaskTemplateModel().getName());
        }
        // BTN_START is the callback id, so closing the form leads to modifyTaskRecordEndTime and
        // then the RUNNING status in closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BTN_START));
        this.getView().showForm(formShowParameter);
    }


    private boolean validatePerm(Set<Long> ids) {
        // Ids of instances bound to a read-only permission class; if any selected id is among
        // them, the whole action is refused.
        Set<Long> onlyRead = TaskPermHelper.getPerm(getModelId(), "bcm_taskrecord",
                DataTypeEnum.READ);

        Long exist = ids.stream().filter(e -> onlyRead.contains(e)).findFirst().orElseGet(() -> null);
        if (null != exist) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的实例中存在绑定了“只读”权限类的实例，请重新选择。", "TaskRecordListPlugin_8", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {
        BillList billList = (BillList)e.getSource();
        // The focused row's primary key is cast to Long and passed to the detail form.
        Object taskRecordId = billList.getFocusRowPkId();
        getTaskRecordDetail((Long) taskRecordId);
    }
}
