/*
 * Drives a list page that shows the steps of one user task as bcm_usertaskinfo rows, ordered by
 * executeseq, with a wizard and a row of tabs that mirror those steps. It lets the user finish or
 * cancel a step, open a step's menu page, and switch the organisation or the task record. A
 * usertask id, activity id and org id are resolved when the page is created or re-shown in a
 * slide. They come from the form's custom parameters, from a session-keyed application cache entry
 * in merge-combine mode, or from the parent page cache, and are kept as JSON in the page cache.
 * refreshAll must reload the list before the wizard, because the wizard and tabs are built from
 * the list's loaded rows. After a finish or cancel, the parent task list is told to refresh.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.taskmanage.notice.TaskTplNoticeService;
import kd.fi.bcm.business.taskmanage.status.TaskOperateResult;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOperateHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 任务流程查看界面
 */
public class UserTaskInfoListPlugin extends AbstractBaseListPlugin implements SubPage {
    // 组件 key
    private final static String BILLLISTAP = "billlistap";
    /**
     * Key of the wizard control; it is also sent to the front-end custom control as wizardId.
     */
    private final static String WIZARDAP = "usertaskinfowizardap";
    /**
     * Key of the tab control, whose metadata is rebuilt on every initWizard call with one page per
     * wizard step.
     */
    private final static String TABAP = "tabap";
    // 操作 列 标识
    private final static String OPERATE = "operate";
    // 流程名称列
    private final static String ACTIVITY_NAME = "activity.name";
    // 刷新
    private final static String BTN_USERTASK_REFRESH = "btn_usertask_refresh";
    /**
     * Page-cache key holding the id of the row that currently offers Cancel, or "0" when none
     * does; finish compares the clicked row against it.
     */
    public final static String KEY_CANCEL_USERTASKINFOID = "KEY_CANCEL_USERTASKINFOID";

    /**
     * Custom-parameter key that is also a page-param key; when the opener leaves it out, the page
     * treats itself as shown in a slide.
     */
    private final static String KEY_USERTASKID = "usertaskId";
    private final static String KEY_ACTIVITYID = "activityId";
    private final static String KEY_ORGID = "orgId";
    /**
     * Page-cache key under which the whole pageParams map is stored as JSON.
     */
    private final static String KEY_PAGEPARAMS = "KEY_PAGEPARAMS";
    /**
     * Per-instance copy of the cached page params, loaded lazily; the getters go through
     * String.valueOf before parsing so any numeric type read back from JSON converts to Long.
     */
    private Map<String, Long> pageParams;

    /**
     * Dimension numbers for scenario, year and period; in merge-combine mode each number plus the
     * suffix "Id" is looked up in the cached parameters, and missing ones map to 0.
     */
    private static final List<String> dimF7KeyMap = Lists.newArrayList(SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber());

    /**
     * Page-cache key of the serialized dimension-number-to-id map read by getDimF7IdMap.
     */
    private static final String DIMF7ID = "DIMF7ID";


    /**
     * Filter panel shown only in merge-combine mode.
     */
    private static final String FILTER_PANELAP = "filterpanelap";

    /**
     * Used as the task-name field key, the click-listener key and the close-callback action id of
     * the task record picker.
     */
    private static final String TASK_NAME = "taskname";

    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");

    /**
     * Page-cache key and picker custom-parameter key holding the selected task record id.
     */
    public static final String TASK_RECORD = "taskRecord";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the entity field as a common single-member F7 through the base class.
        Map<String, SingleF7TypeEnum> map = new HashMap();
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        super.initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        // Resolves the app id before the base class registers its listeners.
        resetAppId();
        super.registerListener(e);
        addClickListeners(BTN_USERTASK_REFRESH, TASK_NAME);
        // Hyperlinks in the list go to hyperLinkClick; billListHyperLinkClick cancels the default
        // handling.
        this.<BillList>getControl(BILLLISTAP).addHyperClickListener(this::hyperLinkClick);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: page params must be set before refreshAll, which reads the usertask id
        // from them.
        getView().setVisible(isMergeCombine(), FILTER_PANELAP);
        initPageParams();
        refreshAll();
        // 非侧滑显示时，显示【关闭】按钮；侧滑显示时隐藏
        getView().setVisible(!isShowSlide(), "btn_usertask_close");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case BTN_USERTASK_REFRESH:
                refreshAll();
                break;
            case TASK_NAME:
                openTaskRecordSelect();
                break;
            default:
                break;
        }
    }

    /**
     * @Description 打开实例记录账单选择
     * @Param []
     * @return void
     **/
    public void openTaskRecordSelect() {
        // Opens a modal picker of bcm_taskrecord limited to the task records of user tasks that
        // match the cached model, entity and dimension ids; the choice comes back to
        // closedCallBack under the TASK_NAME action id. The page cache must hold numeric "model"
        // and "entity" values, or Long.parseLong throws.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("830");
        inlineStyleCss.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("bcm_taskrecord");
        listShowParameter.setStatus(OperationStatus.EDIT);
        // Passes the currently selected task record id, which may be absent.
        listShowParameter.setCustomParam(TASK_RECORD, getFormPageCache(TASK_RECORD));
        CloseCallBack closeCallBack = new CloseCallBack(this, TASK_NAME);
        listShowParameter.setCloseCallBack(closeCallBack);
        List<QFilter> qFilters = new ArrayList<>();
        Long modelId = Long.parseLong(getFormPageCache("model"));
        Map<String, Long> dimF7IdMap = getDimF7IdMap();
        List<UserTaskModel> usertaskList = UserTaskHelper.getTaskRecordListByDimMap(modelId, Collections.singleton(Long.parseLong(getFormPageCache("entity"))), dimF7IdMap);

        Set<Long> taskrecordIds;
        taskrecordIds = usertaskList.stream().map(UserTaskModel::getTaskrecord).collect(Collectors.toSet());
        qFilters.add(new QFilter("id", "in", taskrecordIds));

        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        listFilterParameter.setQFilters(qFilters);
        getView().showForm(listShowParameter);
    }

    /**
     * The operate column triggers finish and the activity name opens the step's page; both act on
     * the first selected list row.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        switch (fieldName) {
            case OPERATE:
                finish();
                break;
            case ACTIVITY_NAME:
                openActivityPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the list's own hyperlink handling so only the listener registered above reacts.
        args.setCancel(true);
    }


    /**
     * Resolves usertask, activity and org ids from one of three sources and writes all three to
     * page params, zeros included; org id stays 0 when the opener supplies the ids directly.
     */
    public void initPageParams() {
        Long usertaskId;
        Long activityId;
        Long orgId = 0L;
        if (isShowSlide()) {
            if (isMergeCombine()) {
                // Merge-combine parameters are read once; both session keys are then removed, so
                // later isMergeCombine calls return false until the flag is written again.
                String seria = AppCacheServiceHelper.getString("bcm_usertaskinfolist_" + RequestContext.get().getGlobalSessionId());
                AppCacheServiceHelper.remove("bcm_usertaskinfolist_" + RequestContext.get().getGlobalSessionId());
                AppCacheServiceHelper.remove("bcm_usertaskinfolist_mergeCombine" + RequestContext.get().getGlobalSessionId());
                if (StringUtils.isNotEmpty(seria)) {
                    Map<String, Object> params = JacksonUtils.fromJson(seria, Map.class);
                    getPageCache().put("model", String.valueOf(params.get("ModelId")));
                    setValue("model", params.get("ModelId"));
                    getPageCache().put("scenario", String.valueOf(params.get("ScenarioId")));
                    getPageCache().put("year", String.valueOf(params.get("YearId")));
                    getPageCache().put("period", String.valueOf(params.get("PeriodId")));
                    getPageCache().put("entity", String.valueOf(params.get("orgId")));
                    // Runs after model, scenario, year, period and entity are cached, because
                    // saveUserSelect reads them from the page cache.
                    saveUserSelect();
                    Map<String, Long> dimF7IdMap = new HashMap<>(6);
                    dimF7KeyMap.forEach(e -> {
                        Long l = dimF7IdMap.put(e, null != params.get(e + "Id") ? Long.parseLong(String.valueOf(params.get(e + "Id"))) : 0L);
                    });
                    // Must be stored before initUserTask, which reads the dimension map through
                    // getDimF7IdMap.
                    getPageCache().put(DIMF7ID, toByteSerialized(dimF7IdMap));
                    setValue("entity", params.get("orgId"));
                    orgId = Long.parseLong(String.valueOf(params.get("orgId")));
                    // Picks the first user task for this org and returns its id with its current
                    // activity, or (0, 0) when none exists.
                    Pair<Long, Long> ids = this.initUserTask(orgId);
                    usertaskId = ids.p1;
                    activityId = ids.p2;
                } else {
                    usertaskId = 0L;
                    activityId = 0L;
                    orgId = 0L;
                }
            } else {
                // Slide display without merge-combine takes the three ids from the parent page
                // cache.
                Tuple<Long, Long, Long> ids = TaskCommonHelper.getUsertaskListParam(getPageCache());
                usertaskId = ids.p1;
                activityId = ids.p2;
                orgId = ids.p3;
            }
        } else {
            // The opener must pass usertaskId as a Long and must pass activityId; a missing
            // activityId becomes the string "null", which fails to parse.
            usertaskId = (Long) getFormCustomParam(KEY_USERTASKID);
            Object tempId = getFormCustomParam(KEY_ACTIVITYID);
            activityId = Long.valueOf(String.valueOf(tempId));
        }

        updatePageParam(KEY_USERTASKID, usertaskId);
        updatePageParam(KEY_ACTIVITYID, activityId);
        updatePageParam(KEY_ORGID, orgId);
    }

    private Map<String, Long> getPageParams() {
        if (null == pageParams) {
            String seria = getPageCache().get(KEY_PAGEPARAMS);
            if (StringUtils.isNotEmpty(seria)) {
                pageParams = JacksonUtils.fromJson(seria, Map.class);
            } else {
                pageParams = new HashMap<>(4);
            }
        }
        return pageParams;
    }

    /**
     * @Description 更新页面参数并写入缓存
     * @Param [key 字段缓存key] [id key对应的id值]
     * @return void
     **/
    private void updatePageParam(String key, Long id) {
        // The whole map is re-serialized on each update, so the cached JSON always matches the
        // in-memory copy.
        Map<String, Long> map = getPageParams();
        map.put(key, id);
        getPageCache().put(KEY_PAGEPARAMS, JacksonUtils.toJson(map));
    }

    /**
     * Takes the current activity from the stored user task record rather than from the stored
     * KEY_ACTIVITYID; returns 0 when no user task is set.
     */
    private Long getCurActivityId() {
        Long usertaskId = getUsertaskId();
        if (usertaskId == 0L) return 0L;

        return UserTaskModel.dynToModel(usertaskId).getActivity();
    }

    private Long getUsertaskId() {
        Object usertaskId = getPageParams().get(KEY_USERTASKID);
        return null != usertaskId ? Long.parseLong(String.valueOf(usertaskId)) : 0L;
    }

    private Long getOrgId() {
        Object orgId = getPageParams().get(KEY_ORGID);
        return null != orgId ? Long.parseLong(String.valueOf(orgId)) : 0L;
    }


    /**
     * Returns 0 when the list has not yet stored a cancellable row.
     */
    private Long getCancelUsertaskinfoId() {
        String seria = getPageCache().get(KEY_CANCEL_USERTASKINFOID);
        return StringUtils.isNotEmpty(seria) ? Long.parseLong(seria) : 0L;
    }

    /**
     * List first: initWizard builds its steps from the rows this refresh loads.
     */
    public void refreshAll() {
        this.refreshBillList();
        this.initWizard();
    }

    /**
     * @Description 刷新账单列表
     * @Param []
     * @return void
     **/
    private void refreshBillList() {
        IPageCache pageCache = getPageCache();
        Long usertaskId = getUsertaskId();
        // getUsertaskId already defaults to 0, so this branch only guards a null.
        if (null == usertaskId) {
            usertaskId = 0L;
        }
        FilterParameter fp = new FilterParameter();
        QFilter filter = UserTaskHelper.getUsertaskinfoFilter(usertaskId);
        fp.getQFilters().add(filter);

        BillList billList = this.<BillList>getControl(BILLLISTAP);
        billList.clearSelection();
        // Wraps the data provider so each fetched page gains a computed operate column.
        billList.getListModel().setProvider(new ListDataProvider() {
            private DynamicSimpleProperty operateProperty = new DynamicSimpleProperty();

            {
                operateProperty.setName(OPERATE);
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns before the cancel key is reset, so an earlier value stays
                // cached.
                if (rows.isEmpty()) return rows;
                // Adds the column to the row type so the row.set calls below can write it.
                rows.getDynamicObjectType().getProperties().add(operateProperty);

                // 设置每行的操作按钮标识
                int index = 0;
                // Reset on every fetch; only the loop below can set a cancellable row.
                pageCache.put(KEY_CANCEL_USERTASKINFOID, "0");
                for (DynamicObject row : rows) {
                    // An unfinished row offers Finish; a finished row offers Cancel only if it is
                    // the last row or the next row is unfinished, otherwise it gets no link. For
                    // statuses F, F, P: row 0 is blank, row 1 gets Cancel and its id is cached,
                    // row 2 gets Finish. For F, F, F: rows 0 and 1 are blank and row 2 gets
                    // Cancel.
                    if (!Objects.equals(TaskStatusEnum.FINISH.getCode(), (row.getString("status")))) {
                        row.set(OPERATE, OpItemEnum.FINISH.getName());
                    } else {
                        // 最后一个完成的节点，支持取消
                        if ((index != rows.size() - 1) && ((index + 1 >= rows.size()) || Objects.equals(TaskStatusEnum.FINISH.getCode(), rows.get(index + 1).getString("status")))) {
                            row.set(OPERATE, "");
                        } else {
                            row.set(OPERATE, OpItemEnum.CANCEL.getName());
                            // When several rows qualify, as in F, P, F, P, the id cached last
                            // wins.
                            pageCache.put(KEY_CANCEL_USERTASKINFOID, row.getString("id"));
                        }
                    }
                    index++;
                }
                return rows;
            }
        });
        // The Cancel rule compares each row with the next, so rows must come in execution order.
        billList.setOrderBy("executeseq");
        // With more than 20 steps, the page size is raised to the total so every step sits on one
        // page; the wizard and the next-row check only see the loaded page.
        int totalSize = QueryServiceHelper.queryOne("bcm_usertaskinfo", "count(1)", filter.toArray()).getInt(0);
        if (totalSize > 20) {
            billList.setPageRow(totalSize);
            billList.setPageRows(totalSize);
        }
        billList.setQueryFilterParameter(fp);
        billList.refresh();
    }

    /**
     * @Description 初始化向导 及 绘制tab页
     * @Param []
     * @return void
     **/
    private void initWizard() {
        // Current step defaults to index 0 with status "process" when no row's activity matches.
        Long activityId = getCurActivityId();

        Wizard ap = this.getControl(WIZARDAP);
        List<StepsOption> stepsOptions = ap.getStepsOptions();
        stepsOptions.clear();

        BillList billList = this.<BillList>getControl(BILLLISTAP);
        DynamicObjectCollection list = billList.getListModel().getQueryResult().getCollection();
        // tab 关联的 变量，当前状态，当前 step
        int curStepIndex = 0;
        String curStatus = "process";
        for (int i = 0; i < list.size(); i++) {
            DynamicObject e = list.get(i);
            TaskStatusEnum statusEnum = TaskStatusEnum.getEnumByCode(e.getString("status"));

            StepsOption step = new StepsOption(new LocaleString(statusEnum.getName()), new LocaleString(""));
            // Steps in other statuses keep no explicit step status.
            if (statusEnum == TaskStatusEnum.PROCESSING) {
                step.setStatus("process");
            } else if (statusEnum == TaskStatusEnum.FINISH) {
                step.setStatus("finish");
            }

            stepsOptions.add(step);
            // If several rows share the activity, the last one becomes current.
            if (Objects.equals(e.getLong("activity.id"), activityId)) {
                curStepIndex = i;
                curStatus = step.getStatus();
            }
        }
        // Steps after the current one are retitled with the READY name; with 4 steps and current
        // index 1, steps 2 and 3 are retitled.
        for (int i = 0; i < stepsOptions.size(); i++) {
            if (i > curStepIndex) {
                stepsOptions.get(i).setTitle(new LocaleString(TaskStatusEnum.READY.getName()));
            }
        }
        ap.setStepsOptions(stepsOptions);
        ap.setWizardStepsOptions(stepsOptions);
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", curStepIndex);
        currentStepMap.put("currentStatus", curStatus);
        ap.setWizardCurrentStep(currentStepMap);

        // 初始化 tab 组件，绑定 wizard 的 step
        String curTabPage = "";
        TabAp tabAp = new TabAp();
        tabAp.setKey(TABAP);
        for (int i = 0; i < stepsOptions.size(); i++) {
            TabPageAp page = new TabPageAp();
            page.setKey("tabpageap" + i);
            page.setName(stepsOptions.get(i).getTitle());
            tabAp.getItems().add(page);
            if (i == curStepIndex) {
                curTabPage = page.getKey();
            }
        }
        getView().updateControlMetadata(TABAP, tabAp.createControl());
        Tab tab = this.getControl(TABAP);
        tab.activeTab(curTabPage);

        this.customControl(String.valueOf(curStepIndex), curStatus, stepsOptions.size());
    }

    /**
     * @Description 完成操作：对选中行执行完成或取消
     * @Param []
     * @return void
     **/
    private void finish() {
        // Does nothing without a selection; only the first selected row is used.
        if (this.<BillList>getControl(BILLLISTAP).getSelectedRows().size() == 0) return;
        Long usertaskinfoId = (Long) this.<BillList>getControl(BILLLISTAP).getSelectedRows().get(0).getPrimaryKeyValue();

        // Cancels only when the row is the one the list marked cancellable; for example, with
        // cached id 42, clicking row 42 cancels and any other row finishes.
        boolean isFinishOper = !Objects.equals(getCancelUsertaskinfoId(), usertaskinfoId);
        long orgId = getOrgId();
        TaskOperateResult result = TaskOperateHelper.finish(orgId, usertaskinfoId, isFinishOper);
        showResultBoxInfo(result);
        List<UserTaskInfoModel> usertaskinfoList = result.getSuccessList();
        // The result message is shown first; nothing more happens if no step changed.
        if (CollectionUtils.isEmpty(usertaskinfoList)) return;

        // 更新当前activityId
        if (null != result.getCurActivityId()) {
            updatePageParam(KEY_ACTIVITYID, result.getCurActivityId());
        }
        String opName = isFinishOper ? OpItemEnum.FINISH.getName() : OpItemEnum.CANCEL.getName();
        OpNameMultiLangEnumBridge opNameBridge = isFinishOper ? OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.FINISH.getMultiLangEnumBridge(), "finish")
                : OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.CANCEL.getMultiLangEnumBridge(), "cancel");
        // The result's description is a format string filled with the operation name.
        writeLogWithEntityNumber("bcm_usertasklist", opNameBridge, OPDescMultiLangEnumBridge.genUnTransBridge(String.format(result.getOperDescriotion(), opName)));

        this.refreshAll();
        // The parent also refreshes its record when the operation reports a new record status.
        this.refreshParentList(StringUtils.isNotEmpty(result.getNewRecordStatus()));
        // 发送消息
        if(isFinishOper == Boolean.TRUE) {
            TaskTplNoticeService.sendMsgByUserTaskInfo(usertaskinfoList);
        }
        getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "UserTaskInfoListPlugin_0", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * @Description 如果当前选中行的环节设置了表单或菜单, 则打开对应页面
     * @Param []
     * @return void
     **/
    private void openActivityPage() {
        // Opens a page only when the step's activity type defines a menu form id; the callback
        // closes this page when it is shown in a slide.
        if (this.<BillList>getControl(BILLLISTAP).getSelectedRows().size() == 0) return;

        Long usertaskinfoId = (Long) this.<BillList>getControl(BILLLISTAP).getSelectedRows().get(0).getPrimaryKeyValue();
        UserTaskInfoModel usertaskinfo = UserTaskInfoModel.dynToModel(usertaskinfoId);
        TaskActivityTypeEnum actType = usertaskinfo.getActivityModel().getActType();
        if (StringUtils.isNotEmpty(actType.getMenuFormId())) {
            UserSelectModel userSelectModel = TaskOperateHelper.builtUserSelectModel(getView(), getModelId(), usertaskinfo, getOrgId());
            TaskOpenMenuHelper.openActMenuPage(getView(), usertaskinfo.getActivityModel(), userSelectModel, t -> TaskCommonHelper.closeUsertaskinfolistBySlide(t));
        }
    }

    /**
     * @Description 刷新 任务流程列表 列表
     * @Param []
     * @return void
     **/
    private void refreshParentList(boolean refreshRecord) {
        // Asks bcm_usertasklist to run refreshlist for the current usertask; in slide display the
        // parent view is found through the page id kept in the page cache.
        CommandParam backCom = new CommandParam("bcm_usertaskinfolist", "bcm_usertasklist", "refreshlist", getUsertaskId(), refreshRecord);
        if (isShowSlide()) {
            IFormView parentFormView = getView().getView(TaskCommonHelper.getParentPageId(getPageCache()));
            this.sendMsg(getView(), backCom, parentFormView);
        } else {
            this.sendMsg(getView(), backCom);
        }
    }

    /**
     * @Description 向前端页面发送参数， 控制生成样式
     * @Param [currentStep, curStatus, stepSize]
     * @return void
     **/
    private void customControl(String currentStep, String curStatus, int stepSize) {
        // Sends wizard state to the front-end custom control; the current time makes each payload
        // differ from the previous one even when the step values repeat.
        CustomControl custom = getView().getControl("customcontrolap");
        JSONObject data = new JSONObject();
        data.put("wizardId", WIZARDAP);
        data.put("currentStep", currentStep);
        data.put("currentStatus", curStatus);
        data.put("stepSize", stepSize);
        data.put("time", TimeServiceHelper.now());
        custom.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        // When the page is re-shown in a slide, it reruns the same sequence as afterCreateNewData.
        if (Objects.equals("afterShowSlideBill", key)) {
            getView().setVisible(isMergeCombine(), FILTER_PANELAP);
            initPageParams();
            refreshAll();
        }
    }

    /**
     * @Description 未传入 usertaskId 参数时， 表示当前为侧滑显示
     * @Param []
     * @return boolean
     **/
    private boolean isShowSlide() {
        return null == getFormCustomParam(KEY_USERTASKID);
    }

    /**
     * Titles the message with the operation name and lists each message of the result on its own
     * line.
     */
    public void showResultBoxInfo(ResultBox result, String operName) {
        String title = String.format(ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32",
                "fi-bcm-formplugin", new Object[0]), operName);
        List<MessageInfo> messageList = result.getMessageList();
        List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
        getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
    }

    public void showResultBoxInfo(TaskOperateResult result) {
        // On failure, shows only the first error, or else the first tip; the matching list must
        // hold at least one entry.
        if (!result.getResult().isSuccess()) {
            if (result.getResult().isError()) {
                getView().showErrorNotification(result.getResult().getErrorList().get(0).getMessage());
            } else {
                getView().showTipNotification(result.getResult().getTipList().get(0).getMessage());
            }
            return;
        }
        // Data of true on the last-status result means there is nothing pending to report.
        if (null != result.getLastStatusResult().getData() && (boolean) result.getLastStatusResult().getData()) {
            return;
        }
        this.showResultBoxInfo(result.getLastStatusResult(), result.getOperName());
    }

    private void sendMsg(IFormView curview, CommandParam com, IFormView pv) {

        // Dispatches the command to every plugin of the parent view that implements MainPage, then
        // passes the parent to sendFormAction on the current view; does nothing when the parent or
        // its plugin proxy is missing.
        if (pv != null) {
            FormViewPluginProxy proxy = pv.getService(FormViewPluginProxy.class);
            if (proxy != null) {
                List<IFormPlugin> fps = proxy.getPlugIns();
                fps.forEach(e -> {
                    if (MainPage.class.isAssignableFrom(e.getClass()))
                        {MainPage.class.cast(e).disPatchMsg(pv, com);}
                });
                curview.sendFormAction(pv);
            }
        }
    }


    /**
     * @Description 重置当前页面的应用 ID
     * @Param []
     * @return void
     **/
    private void resetAppId() {
        // The app id falls back from the business app id to the page-cache "appId" and then to
        // "cm", and is stored on the show parameter and in the thread cache.
        String appId = this.getBizAppId();
        if (StringUtils.isEmpty(appId)) {
            appId = getPageCache().get("appId");
            if (StringUtils.isEmpty(appId)) {
                appId = "cm";
            }
        }
        getView().getFormShowParameter().setAppId(appId);
        ThreadCache.put("appId", appId);
    }

    private boolean isMergeCombine() {
        // The flag is keyed by global session id; any value whose text parses as true enables
        // merge-combine mode.
        Object isMerge = AppCacheServiceHelper.get("bcm_usertaskinfolist_mergeCombine" + RequestContext.get().getGlobalSessionId());
        return (isMerge != null && Boolean.parseBoolean(isMerge.toString()));
    }

    private void saveUserSelect() {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), getFormPageCache("model"));
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), getFormPageCache("scenario"));
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), getFormPageCache("year"));
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), getFormPageCache("period"));
        String entityId = UserSelectUtil.getF7SelectId((this.getView()), getFormPageCache("entity"));

        // Saves nothing unless all five selections resolve to non-blank ids.
        if (StringUtils.isBlank(modelId) || StringUtils.isBlank(sceneId) || StringUtils.isBlank(yearId)
                || StringUtils.isBlank(periodId) || StringUtils.isBlank(entityId)) {
            return;
        }

        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(ModelUtil.queryApp(this.getView()));
        userModel.setModel(modelId);
        userModel.setScene(sceneId);
        userModel.setPeriod(periodId);
        userModel.setYear(yearId);
        userModel.setOrg(entityId);
        userModel.setModifier(RequestContext.getOrCreate().getUserId());

        UserSelectUtil.savetUserSelect(userModel);

    }

    private String getFormPageCache(String sign) {
        return getPageCache().get(sign);
    }

    /**
     * Needs a numeric "model" in the page cache and the dimension map stored before the call. When
     * the org has no task, it shows a tip, clears the task name and returns (0, 0); otherwise it
     * uses the first user task, shows and caches its task record, and returns its id and current
     * activity.
     */
    public Pair<Long, Long> initUserTask(Long orgId) {
        List<UserTaskModel> usertaskList;

        Long modelId = Long.parseLong(getFormPageCache("model"));
        Map<String, Long> dimF7IdMap = getDimF7IdMap();
        usertaskList = UserTaskHelper.getTaskRecordListByDimMap(modelId, Collections.singleton(orgId), dimF7IdMap);
        if (CollectionUtils.isEmpty(usertaskList)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未分配任务流程。", "UserTaskInfoListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            this.setValue(TASK_NAME,"");
            return new Pair<>(0L, 0L);
        }
        UserTaskModel userTaskModel = usertaskList.get(0);
        long usertaskId = userTaskModel.getId();
        long taskrecordId = userTaskModel.getTaskrecord();
        this.setValue(TASK_NAME,getTemplateName(taskrecordId));
        this.getPageCache().put(TASK_RECORD,String.valueOf(taskrecordId));
        return new Pair<>(usertaskId, UserTaskModel.dynToModel(usertaskId).getActivity());
    }


    private Map<String, Long> getDimF7IdMap() {
        String seria = getFormPageCache(DIMF7ID);
        // Returns an empty map when no dimension ids were stored, as in non-merge display.
        return StringUtils.isNotEmpty(seria) ? (Map<String, Long>) deSerializedBytes(seria) : Collections.emptyMap();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        // A new entity re-resolves the user task and org, and caches the entity for the task
        // record picker; clearing the field changes nothing.
        if(changeName.equals("entity")){
            DynamicObject entityDy = (DynamicObject) this.getValue("entity");
            if(entityDy != null){
                long orgId = entityDy.getLong("id");
                Pair<Long, Long> ids = initUserTask(orgId);
                updatePageParam(KEY_USERTASKID,ids.p1);
                updatePageParam(KEY_ACTIVITYID,ids.p2);
                updatePageParam(KEY_ORGID,orgId);
                getPageCache().put("entity", String.valueOf(orgId));
                refreshAll();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The task name and record are updated before the user-task lookup, so when the lookup is
        // empty the name shows the new record while the list keeps the previous task.
        if(closedCallBackEvent.getActionId().equals(TASK_NAME)){
            Object returnData = closedCallBackEvent.getReturnData();

            if(returnData instanceof ListSelectedRowCollection &&
                    CollectionUtils.isNotEmpty((ListSelectedRowCollection)returnData)){
                ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
                Long taskRecordId = (Long) listSelectedRow.getPrimaryKeyValue();
                this.setValue(TASK_NAME,getTemplateName(taskRecordId));
                this.getPageCache().put(TASK_RECORD, String.valueOf(taskRecordId));
                // Uses the model id from the base class instead of the cached "model" value, with
                // the entity from the page cache.
                List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTask(getModelId(), Collections.singleton(Long.parseLong(getFormPageCache("entity"))), Collections.singleton(taskRecordId));
                if (CollectionUtils.isEmpty(usertaskList)){
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织未分配任务流程。", "UserTaskInfoListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Org id is left unchanged because the entity did not change.
                updatePageParam(KEY_USERTASKID,usertaskList.get(0).getId());
                updatePageParam(KEY_ACTIVITYID,usertaskList.get(0).getActivity());

                refreshAll();
            }
        }
    }

    /**
     * Loads the task record and returns the name of its task template.
     */
    public String getTemplateName(Long taskRecordId) {
        TaskRecordModel recordModel = UserTaskHelper.loadTaskRecord(taskRecordId);
        return recordModel.getTaskTemplateModel().getName();
    }

}
