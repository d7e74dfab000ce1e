/*
 * Drives a list page of investment change-case page records (bcm_invcasepagedim) that are filtered
 * by the header's model, scenario, year, consolidation scheme, period and entity, with a left tree
 * of the change cases that apply to the chosen scheme and scenario. Header changes, tree clicks
 * and the refresh button all end in buildLeftTree and/or refrushBillList, which rebuild the tree
 * and the list filter from the header values of that moment. The page cache key "focusCase"
 * carries the case node to refocus after the tree is rebuilt, and "KEY_MODEL_ID" supplies the
 * model id used to query cases. Toolbar buttons open a load-org dialog whose close callback feeds
 * handleLoadOrg, delete non-successful records after a confirm under a lock, and run execute or
 * recall through viewAction under a distributed lock. List listeners add entity names to the
 * number columns and route filters on those columns to name fields.
 */
package kd.fi.bcm.formplugin.invest.changecase;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.changecase.InvCasePageDimLoadOrgService;
import kd.fi.bcm.business.invest.changecase.InvCasePageDimRunService;
import kd.fi.bcm.business.invest.changecase.InvChangeHandleServiceHelper;
import kd.fi.bcm.business.invest.helper.InvLockHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityNameRecord;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.invest.util.TreeBillPermUtil;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 投资变动处理页面
 */
public class InvCaseHandleListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
    /**
     * Key of the left case tree; its root node id is "0" and every child node id is a change-case
     * id.
     */
    private static final String CTL_TEMCATALOGTREE = "temcatalogtree";
    /**
     * Action id of the load-org dialog's close callback; closedCallBack matches on it to call
     * handleLoadOrg.
     */
    public static final String LOADORG = "loadorg";
    public static final String BILLLISTAP = "billlistap";
    public static final String TARPERIOD = "period";
    public static final String TARENTITY = "entity";
    /**
     * Header fields whose single-member F7 is limited to leaf members; afterCreateNewData also
     * restores these from the user's saved selection.
     */
    private final static List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * The entity field gets the COMMON F7 type, so non-leaf members can be picked.
     */
    private final static List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");
    /**
     * Fields whose non-null change is saved as the user selection; the whole list is also passed
     * on when the model changes.
     */
    private static final List<String> ALL_KEYS = Arrays.asList("scenario", "year", "period", "entity");
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvCaseHandleListPlugin.class);

    /**
     * Builds the F7 type map, with scenario, year and period set to LEAF and entity set to COMMON,
     * and hands it to initSingleMemberF7. It then attaches the list's package-data and set-filter
     * listeners so entity number cells and filters are rewritten.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        this.initSingleMemberF7(map);
        BillList billList = getView().getControl(BILLLISTAP);
        billList.addPackageDataListener(this::packageData);
        billList.addSetFilterListener(this::setFilter);
    }

    /**
     * A click on a tree node caches a non-empty node id as "focusCase", so buildLeftTree can
     * refocus it later, and then refreshes the list. The list reads the focused case from the tree
     * state, not from this cache. Before-F7 listeners are added for entity and cslscheme, although
     * beforeF7Select only narrows the entity field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getControl(CTL_TEMCATALOGTREE);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent event) {
                String nodeId = (String) event.getNodeId();
                if (StringUtils.isNotEmpty(nodeId)) {
                    getPageCache().put("focusCase", nodeId);
                }
                refrushBillList();
            }
        });
        BasedataEdit entityEdit = (BasedataEdit)this.getControl("entity");
        entityEdit.addBeforeF7SelectListener(this);
        BasedataEdit cslEdit = (BasedataEdit)this.getControl("cslscheme");
        cslEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Returns the first selected tree node id as a long, or 0 when nothing is selected or the root
     * "0" is selected; handleLoadOrg passes this value as the selected case.
     */
    private long getTreeNodeSelectedId() {
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        List<String> checkedNodeIds = treeView.getTreeState().getSelectedNodeId();
        if (!checkedNodeIds.isEmpty() && !"0".equals(checkedNodeIds.get(0))) {
            return Long.parseLong(checkedNodeIds.get(0));
        } else {
            return 0L;
        }
    }

    /**
     * Order matters here: the saved selection for scenario, year and period is restored first,
     * then the scheme choices for the model, and the tree is built before the list because
     * refrushBillList reads the tree's focus state.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshBillByUserSelect(dimKeys, false);
        String modelId =  String.valueOf(this.getModelId());
        // Scheme choices are initialised only when the model id string is non-empty.
        if (!org.apache.commons.lang.StringUtils.isEmpty(modelId)){
            initCslschemeValue(modelId,false);
        }
        buildLeftTree();
        refrushBillList();
    }

    /**
     * On a model change, the header fields are reapplied and the scheme dropdown is refilled from
     * the model id cached under "KEY_MODEL_ID".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            propertyChangedModelUse(ALL_KEYS);
            //修改业务模型，刷新 体系下拉框
            String modelid = getPageCache().get("KEY_MODEL_ID");
            initCslschemeValue(modelid, false);
        }
        // Only a non-null new value is saved as the user selection, so clearing a field does not
        // overwrite the saved choice.
        if (ALL_KEYS.contains(key) || "cslscheme".equals(key)) {
            // Reads the first entry of the change set, so at least one change is expected.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                savetUserSelectWhenOtherChange(key, new UserSelectModel());
            }
        }
        // Every property change, including showorgtype (which buildShowName reads), rebuilds the
        // tree and reloads the list.
        buildLeftTree();
        refrushBillList();
    }
    /**
     * For the entity F7, offers only members of the chosen model and scheme, and only those the
     * user can read and write by id. Both ids are parsed with Long.valueOf, so model and scheme
     * must be chosen before the entity picker opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if ("entity".equals(f7Key)) {
            String modelId = UserSelectUtil.getF7SelectId(getView(),"model");
            String cslschemeId = UserSelectUtil.getF7SelectId(getView(),"cslscheme");
            QFilter qFilters = new QFilter("model","=", Long.valueOf(modelId));
            qFilters.and(new QFilter("cslscheme","=",Long.valueOf(cslschemeId)));
            this.permFilter(PermEnum.READWRITE,qFilters,"id",ConvertUtil.convertStrToLong(modelId));
            BasedataEdit entityEdit = (BasedataEdit)this.getControl("entity");
            entityEdit.setQFilter(qFilters);
        }
    }

    /**
     * For the entity F7, passes year number and id, period id and scenario id when each is set,
     * plus fixed flags for shared members, rate class and fuzzy search. Any other key gets null.
     */
    @Override
    protected Map<String,Object> getF7CustomData(String f7Key){
        if ("entity".equals(f7Key)){
            Map<String,Object> customData = new HashMap<>(16);
            DynamicObject yearDy = getCtrl("year");
            String periodId = UserSelectUtil.getF7SelectId(getView(),"period");
            DynamicObject scenarioDy = getCtrl("scenario");
            if (yearDy != null){
                customData.put("yearNum",yearDy.getString("number"));
                customData.put("yearId",yearDy.getLong("id"));
            }
            if (periodId != null){
                customData.put("periodId",periodId);
            }
            if (scenarioDy != null){
                customData.put("scenarioId",scenarioDy.getLong("id"));
            }
            customData.put("isContainShare",true);
            customData.put("disableRateCls",true);
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        }
        return null;
    }

    /**
     * Returns the header value cast to DynamicObject, which is null when the field is empty.
     */
    private DynamicObject getCtrl(String ctl){
        return (DynamicObject)this.getModel().getValue(ctl);
    }


    /**
     * Every toolbar key is first checked against model, scenario, year and scheme; when any is
     * empty, a tip is shown and neither super.itemClick nor the switch runs. Period and entity are
     * not required.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        //点击界面上的用户选择、加载组织、删除、刷新、执行、撤回、日志(查看执行记录)，提示请选择体系，过程模型，情景，年度，组织视图
        String key = evt.getItemKey();
        if (getModel().getValue("model") == null  || getModel().getValue("scenario") == null || getModel().getValue("year") == null
                || getModel().getValue("cslscheme") == null) {
            //请选择完整体系、情景、财年、组织视图。
            getView().showTipNotification(ResManager.loadKDString("请选择完整体系、情景、财年、组织视图。", "InvCaseHandleListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        super.itemClick(evt);
        switch (key) {
            case "btn_loadorg":
                openLoadOrg();
                writeOperationLog(OpItemEnum.LOADORG.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_delete":
                BillList billList = getView().getControl(BILLLISTAP);
                if (billList.getSelectedRows().isEmpty()) {
                    //请至少选择一条记录进行操作。
                    getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行操作。", "InvCaseHandleListPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The load keeps only the selected rows whose status is SUCCESS. Equal counts mean
                // every selected row succeeded: with 3 selected and 3 successful the delete is
                // refused, while with 3 selected and 2 successful the confirm is shown and only
                // the one other row is deleted later.
                Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
                //只能删除状态不为成功的
                DynamicObject[] pages = BusinessDataServiceHelper.load("bcm_invcasepagedim", "id",
                        new QFilter("id", "in", ids).and("status", "=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()).toArray());
                // The confirm uses callback id "delete_confirm", which confirmCallBack matches
                // before it deletes.
                if (ids.length == pages.length) {
                    //成功执行记录无法删除。
                    getView().showTipNotification(ResManager.loadKDString("成功执行记录，无法删除。", "InvCaseHandleListPlugin_27", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                //将要删除组织变动数据处理记录，是否继续删除？
                getView().showConfirm(ResManager.loadKDString("将要删除组织变动数据处理记录，是否继续删除？", "InvCaseHandleListPlugin_14", "fi-bcm-formplugin", new Object[0])
                        , MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete_confirm", this));
                break;
            case "btn_refresh":
                //刷新组织树 记录选中节点id
                TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
                // Caches the focused case id before the tree is rebuilt, so buildLeftTree can
                // refocus the same case after it deletes all nodes.
                Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
                if (focusNode != null && focusNode.get("id") != null && !"0".equals(focusNode.get("id"))) {
                    getPageCache().put("focusCase", focusNode.get("id").toString());
                }
                buildLeftTree();
                refrushBillList();
                writeOperationLog(OpItemEnum.REFRESH.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            // execute and recall report their own outcome; the list refresh afterwards shows the
            // updated statuses.
            case "btn_handle":
                execute();
                refrushBillList();
                writeOperationLog(OpItemEnum.EXCUTE.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_back":
                recall();
                refrushBillList();
                writeOperationLog(OpItemEnum.CALLBACK.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_log":
                openLogPage();
                writeOperationLog(OpItemEnum.OPENLOG.getName(), ResultStatusEnum.SUCCESS.getName());
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Runs only when the user answers Yes. The selected ids are read again and only
        // non-SUCCESS rows are loaded, matching the rows the delete below removes.
        if ("delete_confirm".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            BillList billList = getView().getControl(BILLLISTAP);
            Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
            String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
            DynamicObject[] pages = BusinessDataServiceHelper.load("bcm_invcasepagedim", "case,scenario,year,period,tarperiod,org,tarparentorg",
                    new QFilter("id", "in", ids).and("status", "!=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()).toArray());
            // Builds one log entry per deleted row in the form 【scenario|year|case|（period ->
            // target period）|(org -> target parent org)】, for example 【Actual|FY|C01|（P1 ->
            // P2）|(E1 -> E2)】.
            List<String> processedRecords = Arrays.stream(pages)
                    .map(page -> {
                        String scenarioName = page.getString("scenario.name");
                        String caseNumber = page.getString("case.number");
                        String yearName = page.getString("year.name");
                        String periodName = page.getString("period.name");
                        String tarPeriodName = page.getString("tarperiod.name");
                        String orgName = page.getString("org.number");
                        String tarOrgName = page.getString("tarparentorg.number");
                        String periodPart = "（" + periodName + " -> " + tarPeriodName + "）";
                        String orgPart = "(" + orgName + " -> " + tarOrgName + ")";
                        return "【" + String.join("|", scenarioName, yearName, caseNumber, periodPart, orgPart) + "】";
                    })
                    .collect(Collectors.toList());
            // Deletion runs inside the page-dim lock helper, keyed with the year id and 1L. A
            // present Optional carries a message and is treated as failure; an empty one as
            // success.
            Optional<String> rs = InvLockHelper.newAddOrRemoveCasePageDimTryLock(LongUtil.toLong(yearId), 1L, () ->
                    DeleteServiceHelper.delete("bcm_invcasepagedim",
                            new QFilter("id", "in", ids).and("status", "!=", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()).toArray())
            );
            rs.ifPresent(msg -> getView().showTipNotification(msg));
            refrushBillList();
            // The operation log text is the entries joined with a full-width comma, followed by
            // the FAIL or SUCCESS name, depending on whether the lock helper returned a message.
            String result = String.join("，", processedRecords) + (rs.isPresent() ? ResultStatusEnum.FAIL.getName()
                    : ResultStatusEnum.SUCCESS.getName());
            writeOperationLog(OpItemEnum.DELETE.getName(), result);
        }
    }

    /**
     * Opens the execution log list in a main new tab. It passes model, scenario and year ids as
     * strings and the scheme id as a Long; parsing the scheme id requires it to be set, which
     * itemClick already checks.
     */
    private void openLogPage() {
        //打开执行记录列表
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_invcasehandleloglist");
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        Long cslSchemeId = Long.valueOf(UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("scenarioId", scenarioId);
        formShowParameter.setCustomParam("yearId", yearId);
        formShowParameter.setCustomParam("cslSchemeId", cslSchemeId);
        formShowParameter.setCaption(ResManager.loadKDString("执行日志列表", "InvCaseHandleLogListPlugin_4", "fi-bcm-formplugin", new Object[0]));
        getView().showForm(formShowParameter);
    }

    /**
     * 执行
     */
    private void execute() {
        // Validates each selected page record with executeCheck, writing failures into the shared
        // message set. When the first map of the id pair is empty, only the logs are saved and the
        // message count is returned; otherwise run data is gathered, doExecute runs, and the
        // reason of each FAIL log is added. The returned size is used as the failure count, and
        // because the messages form a set, identical reasons count once.
        String operationName = ResManager.loadKDString("执行", "InvCaseHandleListPlugin_28", "fi-bcm-formplugin", new Object[0]);
        ExecuteContext context = getCovertContext();
        viewAction(context, operationName, (t, u) -> {
            InvCasePageDimRunService invCasePageDimRunService = new InvCasePageDimRunService(context);
            //数据校验
            List<DynamicObject> logList = invCasePageDimRunService.verifyChangeCase(t, u, (pageDim, change) ->
                    invCasePageDimRunService.executeCheck(u, pageDim, change));
            if (t.p1.isEmpty()) {
                SaveServiceHelper.save(logList.toArray(new DynamicObject[]{}));
                return u.size();
            }
            //获取执行需要的组织变更数据
            List<DynamicObject> allPageDimRun =
                    invCasePageDimRunService.getPageDimRunLogDys(t, logList);
            //执行组织变更数据
            invCasePageDimRunService.doExecute(t, logList, allPageDimRun);
            //数据校验失败加入错误信息
            logList.stream().filter(dy -> InvCaseHandleRunStatusEnum.FAIL.getIndex().equals(dy
                    .getString("status"))).forEach(dy -> u.add(dy.getString("reason")));
            return u.size();
        });

    }

    /**
     * 撤回
     */
    private void recall() {
        // Follows the same shape as execute but uses recallCheck. doRecall is called only when
        // getRecallPageDimIds returns at least one id, and FAIL log reasons are added to the
        // message set afterwards.
        String operationName = ResManager.loadKDString("撤回", "InvCaseHandleListPlugin_29", "fi-bcm-formplugin", new Object[0]);
        ExecuteContext context = getCovertContext();
        viewAction(context, operationName, (t, u) -> {
            InvCasePageDimRunService invCasePageDimRunService = new InvCasePageDimRunService(context);
            //数据校验
            List<DynamicObject> logList = invCasePageDimRunService.verifyChangeCase(t, u, (pageDim, change) ->
                    invCasePageDimRunService.recallCheck(u, pageDim, change));
            if (t.p1.isEmpty()) {
                SaveServiceHelper.save(logList.toArray(new DynamicObject[]{}));
                return u.size();
            }
            //获取撤回需要的组织变更数据
            List<Long> pageIds = invCasePageDimRunService.getRecallPageDimIds(t, logList);
            //执行组织变更撤回
            if (!pageIds.isEmpty()) {
                invCasePageDimRunService.doRecall(t, logList, pageIds);
            }
            //数据校验失败加入错误信息
            logList.stream().filter(dy -> InvCaseHandleRunStatusEnum.FAIL.getIndex().equals(dy
                    .getString("status"))).forEach(dy -> u.add(dy.getString("reason")));
            return u.size();
        });
    }

    /**
     * 获取转换上下文
     */
    private ExecuteContext getCovertContext() {
        // Builds the execution context from the model's shownumber, the year number and the
        // scenario number, leaving the two other slots null and the flag false. All three header
        // values must be non-null, which itemClick guarantees before execute or recall runs.
        DynamicObject modelDo = (DynamicObject) getModel().getValue("model");
        DynamicObject scenarioDo = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearDo = (DynamicObject) getModel().getValue("year");
        return new ExecuteContext(
                SimpleItem.newOne(modelDo.get("id"), modelDo.getString("shownumber")),
                null,
                SimpleItem.newOne(yearDo.get("id"), yearDo.getString("number")),
                null,
                SimpleItem.newOne(scenarioDo.get("id"), scenarioDo.getString("number")),
                false
        );
    }

    /**
     * Shared runner for execute and recall: the action gets the id pair from getDim2CaseMap and a
     * set that collects messages, and returns the failure count.
     */
    private void viewAction(ExecuteContext context, String operationName, BiFunction<Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>>, Set<String>, Integer> action) {
        BillList billList = getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With no rows selected, a tip is shown and no lock is taken.
        int selectedRowsNum = selectedRows.size();
        if (selectedRowsNum == 0) {
            //请至少选择一条记录进行操作。
            getView().showTipNotification(ResManager.loadKDString("请至少选择一条记录进行操作。", "InvCaseHandleListPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //存放执行失败信息并提示给用户。
        Set<String> dealInfo = new HashSet<>(16);
        Object[] selectedKey = selectedRows.getPrimaryKeyValues();
        // The lock key comes from the context (model, year, scenario), so concurrent runs for the
        // same context wait on each other; unlock sits in finally and the lock is closed by
        // try-with-resources.
        try (DLock lock = DLock.create(InvChangeHandleServiceHelper.getLockKey(context))) {
            try {
                lock.lock();
                //获取符合条件的案例方案-组织变更数据
                Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase = InvChangeHandleServiceHelper.getDim2CaseMap(selectedKey);
                int fail = action.apply(dimAndCase, dealInfo);
                // Success is the selected count minus the failures, for example 5 selected with 2
                // messages gives success 3 and fail 2.
                int success = selectedRowsNum - fail;
                // With messages, a dialog lists each one on its own CRLF-terminated line under the
                // count summary; without messages, only a success notification with the counts is
                // shown.
                if (!dealInfo.isEmpty()) {
                    StringBuilder message = new StringBuilder();
                    dealInfo.forEach(s -> message.append(s).append("\r\n"));
                    getView().showMessage(String.format(ResManager.loadKDString("成功%1$s %2$s 条，失败%3$s条。", "InvCaseHandleListPlugin_30", "fi-bcm-formplugin", new Object[0]), operationName, success, fail),
                            message.toString(), MessageTypes.Default
                    );
                } else {
                    getView().showSuccessNotification(String.format(ResManager.loadKDString("成功%1$s %2$s 条，失败%3$s条。", "InvCaseHandleListPlugin_30", "fi-bcm-formplugin", new Object[0]), operationName, success, fail));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Opens the load-org dialog modally with the four header ids; its close callback carries
     * LOADORG, so the returned data reaches handleLoadOrg.
     */
    private void openLoadOrg() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_invcaseloadorg");
        param.getOpenStyle().setShowType(ShowType.Modal);
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String cslschemeId = UserSelectUtil.getF7SelectId(getView(), "cslscheme");
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("scenarioId", scenarioId);
        param.setCustomParam("yearId", yearId);
        param.setCustomParam("cslschemeId", cslschemeId);
        param.setCloseCallBack(new CloseCallBack(this, LOADORG));
        getView().showForm(param);
    }

    /**
     * Rebuilds the case tree from scratch. With no scheme or scenario chosen, it leaves the tree
     * empty. Cases are kept when they belong to the cached model, are among the templates that
     * apply to the scenario, are distributed to the chosen scheme and are not in the user's
     * no-permission list; they are sorted by number.
     */
    private void buildLeftTree() {
        TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
        treeView.deleteAllNodes();
        TreeNode focusNode = null;
        String focusCase = getPageCache().get("focusCase");
        Long modelId = LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        // This early return happens after deleteAllNodes, so missing selections leave an empty
        // tree rather than a stale one.
        if (org.apache.commons.lang.StringUtils.isEmpty(UserSelectUtil.getF7SelectId(getView(), "cslscheme")) || org.apache.commons.lang.StringUtils.isEmpty(UserSelectUtil.getF7SelectId(getView(), "scenario"))) {
            return;
        }
        Long cslSchemeId = Long.valueOf(UserSelectUtil.getF7SelectId(getView(), "cslscheme")), scenarioId = Long.valueOf(UserSelectUtil.getF7SelectId(getView(), "scenario"));
        //先获取所有案例方案
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", CheckUtil.getApplySceneTmpls(modelId, scenarioId, "bcm_invchangecaseentity"));
        filter.and("distributeentry.cslscheme", "=", cslSchemeId);
        List<Long> noPermCase = getNoPermCase(modelId);
        //获取案例方案权限
        if (!noPermCase.isEmpty()) {
            filter.and("id", "not in", noPermCase);
        }
        //只获取案例方案的id name number
        DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity", "id,number,name", filter.toArray(), "number");
        //添加左侧树结构
        TreeNode tempNode = new TreeNode();
        // The root node "0" groups all cases; refrushBillList and getTreeNodeSelectedId treat "0"
        // as "all cases".
        tempNode.setId("0");
        tempNode.setParentid("");
        //方案分类
        tempNode.setText(ResManager.loadKDString("方案分类", "InvCaseHandleListPlugin_25", "fi-bcm-formplugin", new Object[0]));
        tempNode.setExpend(true);
        tempNode.setIsOpened(true);
        for (DynamicObject aCase : cases) {
            TreeNode childNode = new TreeNode();
            childNode.setId(aCase.getString("id"));
            childNode.setParentid(tempNode.getId());
            //组装显示方案名称
            childNode.setText(buildShowName(aCase));
            tempNode.addChild(childNode);
            // Only a case that is still in the query result can be refocused; if the cached case
            // is gone, no node is focused and the list falls back to all cases.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(focusCase) && aCase.getString("id").equals(focusCase)){
                focusNode = childNode;
            }
        }
        treeView.addNode(tempNode);
        if (focusNode != null){
            treeView.focusNode(focusNode);
        }
    }

    /**
     * showorgtype "1" shows the number, "2" shows the name, and any other value shows number and
     * name separated by four spaces, for example "C01    Merger".
     */
    private String buildShowName(DynamicObject aCase) {
        String showType = (String)this.getModel().getValue("showorgtype");
        String showName;
        if ("1".equals(showType)) {
            showName = aCase.getString("number");
        } else if ("2".equals(showType)) {
            showName = aCase.getString("name");
        } else {
            //编号和名称之间空着四个空格
            showName = aCase.getString("number") + "    " + aCase.getString("name");
        }
        return showName;
    }

    /**
     * Load-org results are handled only for the LOADORG action with a non-null return map; a
     * KDBizException is shown as an OK dialog. The list is refreshed after any callback, including
     * a dialog closed without data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (LOADORG.equals(closedCallBackEvent.getActionId())) {
            Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            try {
                handleLoadOrg(returnData);
            } catch (KDBizException ex) {
                getView().showConfirm(ex.getMessage(), MessageBoxOptions.OK);
            }
        }
        refrushBillList();
    }

    private void handleLoadOrg(Map<?, ?> returnData) {
        //弹窗返回后，获取数据
        Long modelId = Optional.ofNullable(UserSelectUtil.getF7SelectId(getView(), "model")).map(LongUtil::toLong).orElseGet(() -> 0L);
        // Any header id that is missing becomes 0 instead of failing the parse.
        Long cslSchemeId = Optional.ofNullable(UserSelectUtil.getF7SelectId(getView(), "cslscheme")).map(LongUtil::toLong).orElseGet(() -> 0L);
        Long scenarioId = Optional.ofNullable(UserSelectUtil.getF7SelectId(getView(), "scenario")).map(LongUtil::toLong).orElseGet(() -> 0L);
        Long yearId = Optional.ofNullable(UserSelectUtil.getF7SelectId(getView(), "year")).map(LongUtil::toLong).orElseGet(() -> 0L);
        // The selected case is the focused tree node, where 0 stands for the root or no selection;
        // isAllCase from the dialog decides how it is used by the service.
        long selectedId = getTreeNodeSelectedId();
        String isAllCase = (String) returnData.get("isAllCase");
        String entityNumber = (String) returnData.get("entityNumber");
        String periodStr = (String) returnData.get("period");

        // The service is built for one model, scheme, scenario and year. It receives the dialog's
        // period string, a single entity number and the selected case, and skips cases listed by
        // getNoPermCase.
        InvCasePageDimLoadOrgService loadOrgService = new InvCasePageDimLoadOrgService(modelId, cslSchemeId, scenarioId, yearId);
        //加载资料
        ResultBox resultBox = loadOrgService.doHandleLoadOrg(periodStr, Collections.singleton(entityNumber), Collections.singleton(selectedId), isAllCase, getNoPermCase(modelId));
        //提示
        String messageText = resultBox.getMessageText();
        // A blank result message is replaced by the "no change records" text, so the user always
        // gets a dialog.
        if (org.apache.commons.lang.StringUtils.isBlank(messageText)) {
            //无变动记录
            messageText = ResManager.loadKDString("无变动记录", "InvCaseHandleListPlugin_43",
                    "fi-bcm-formplugin", new Object[0]);
        }
        getView().showConfirm(messageText, MessageBoxOptions.OK);
    }

    /**
     * Builds the list filter from the header and the tree focus, then refreshes the list.
     */
    protected void refrushBillList() {
        //选定的体系、情景、财年、组织视图、期间、被投资组织组成过滤条件。
        BillList billList = getView().getControl(BILLLISTAP);
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String cslschemeId = UserSelectUtil.getF7SelectId(getView(), "cslscheme");
        String tarperiodId = UserSelectUtil.getF7SelectId(getView(), "period");
        String tarentityId = UserSelectUtil.getF7SelectId(getView(), "entity");
        // An invalid model id becomes 0 here; the list is still emptied below in that case.
        QFilter filter = new QFilter("model", "=", LongUtil.isvalidLong(modelId) ? Long.valueOf(modelId) : 0L);
        String dimEntity = "bcm_entitymembertree";
        // When model, scenario, year or scheme is not a valid long, a tip is shown and "1 = 0" is
        // added so the list shows no rows.
        if (!LongUtil.isvalidLong(modelId) || !LongUtil.isvalidLong(scenarioId) ||
                !LongUtil.isvalidLong(yearId) || !LongUtil.isvalidLong(cslschemeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择完整体系、情景、财年、组织视图。",
                    "InvCaseHandleListPlugin_26", "fi-bcm-formplugin", new Object[0]));
            filter.and("1", "=",0);
        } else {
            //过滤当前模型体系下所有投资组织id
            DynamicObject[] entityMemberTrees = BusinessDataServiceHelper.load(dimEntity, "id,number",
                    new QFilter[]{new QFilter("model", "=", Long.valueOf(modelId)), new QFilter("cslscheme", "=", Long.valueOf(cslschemeId))});
            // A model and scheme with no entity member tree rows also give an empty list.
            if (entityMemberTrees == null || entityMemberTrees.length == 0) {
                filter.and("1", "=",0);
            } else {
                // Restricts the investing org to members of the chosen model's scheme, and applies
                // the target parent org and target period only when those optional header fields
                // are set.
                Set<Long> orgIds = Arrays.stream(entityMemberTrees).map(o -> o.getLong("id")).collect(Collectors.toSet());
                TreeView treeView = this.getControl(CTL_TEMCATALOGTREE);
                Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();

                if (org.apache.commons.lang.StringUtils.isNotEmpty(scenarioId)) {
                    filter.and("scenario", "=", Long.valueOf(scenarioId));
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(yearId)) {
                    filter.and("year", "=", Long.valueOf(yearId));
                }
                //投资组织和被投资组织。均在当前投资组织视图下的数据，且在选定组织树下的组织和案例方案内的数据
                if (org.apache.commons.lang.StringUtils.isNotEmpty(cslschemeId)) {
                    filter.and("org", "in", orgIds);
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(tarentityId)) {
                    filter.and("tarparentorg","=", Long.valueOf(tarentityId));
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(tarperiodId)) {
                    filter.and("tarperiod","=", Long.valueOf(tarperiodId));
                }
                // With no focus or the root focused, the list is limited to all cases that apply
                // to the scenario and scheme, matching the tree's case query apart from the
                // permission exclusion, which is applied right after for both branches. With a
                // case focused, only that case's records are kept.
                if (focusNode==null || focusNode.get("id") == null || "0".equals(focusNode.get("id"))) {
                    //获取所有案例方案，这里直接过滤案例方案
                    Long cslSchemeId = Long.valueOf(cslschemeId);
                    QFilter caseFilter = new QFilter("model", "=", Long.valueOf(modelId));
                    caseFilter.and("id", "in", CheckUtil.getApplySceneTmpls(Long.valueOf(modelId), Long.valueOf(scenarioId), "bcm_invchangecaseentity"));
                    caseFilter.and("distributeentry.cslscheme", "=", cslSchemeId);
                    //只获取案例方案的id name number
                    DynamicObjectCollection cases = QueryServiceHelper.query("bcm_invchangecaseentity", "id,number,name", caseFilter.toArray(), "number");
                    Set<Long> casesIds = cases.stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
                    filter.and("case", "in", casesIds);
                } else {
                    //过滤选中方案的数据
                    filter.and("case", "=", Long.valueOf(focusNode.get("id").toString()));
                }
                // Cases the user has no permission for are removed in both branches, and the
                // target parent org is then limited to entities the user can write.
                List<Long> noPermCase = getNoPermCase(Long.valueOf(modelId));
                //获取案例方案权限
                if (!noPermCase.isEmpty()) {
                    filter.and("case", "not in", noPermCase);
                }
                //按被投资组织过滤权限
                permFilter(PermEnum.READWRITE, filter, "tarparentorg", ConvertUtil.convertStrToLong(modelId));
            }
        }
        // Rows are ordered by case number, org number, target org number and target period number.
        billList.setFilterParameter(new FilterParameter(filter, "case.number,org.number,tarorgnumber,tarperiod.number"));
        billList.refresh();
    }

    /**
     * Looks up the Entity dimension id of the model and ANDs the write-permission filter on
     * bcm_entitymembertree, keyed by filterKey, into the caller's filter in place.
     */
    private void permFilter(PermEnum permenum, QFilter filter, String filterKey, Long modelId) {
        Long dimId = MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.Entity.getNumber());
        QFilter permFilter = PermissionServiceImpl.getInstance(modelId)
                .getWritePermFilter(dimId, "bcm_entitymembertree", filterKey);
        filter.and(permFilter);
    }

    /**
     * Returns the ids of change cases the user may not access, worked out over the template
     * catalog tree and the change-case bill.
     */
    private List<Long> getNoPermCase(Long modelId) {
        return new TreeBillPermUtil(getView()).setModelId(String.valueOf(modelId))
                .setEntityNameLTree("bcm_templatecatalog")
                .setEntityNameRBill("bcm_invchangecaseentity")
                .noPermEntryIds();
    }


    @Override
    public void packageData(PackageDataEvent e) {
        // Acts only on column cells; the org and target parent org number columns get the entity
        // name appended.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            switch (key) {
                case "org.number":
                case "tarparentorg.number":
                    addEntityName(e, key);
                    break;
                default:
            }
        }
    }

    private void addEntityName(PackageDataEvent e, String key) {
        String periodNum;
        // The org column takes its name at the record's period, while the target parent org column
        // takes it at the target period.
        if (key.equals("org.number")) {
            periodNum = e.getRowData().getString("period.number");
        } else {
            periodNum = e.getRowData().getString("tarperiod.number");
        }

        // Cells are left unchanged when no year is selected or the cell has no value.
        if (getModel().getValue("year") == null || e.getFormatValue() == null) {
            return;
        }
        DynamicObject yearDy = getCtrl("year");
        String entityNum = e.getFormatValue().toString();
        String modelNum = getCurModelNumber();
        IDNumberTreeNode entityTreeNode = MemberReader.findEntityMemberByNum(modelNum, entityNum);
        IDNumberTreeNode periodTreeNode = MemberReader.findPeriodMemberByNum(modelNum, periodNum);
        // If either the entity or the period number is not found in the model's members, the plain
        // number stays.
        if (IDNumberTreeNode.NotFoundTreeNode == entityTreeNode || IDNumberTreeNode.NotFoundTreeNode == periodTreeNode) {
            return;
        }
        // The name is looked up by model, entity id, selected year id and period id; for example
        // "E01" becomes "E01 Head Office" when a record exists, and stays "E01" when none does.
        EntityNameRecord entNameRecs = MemberReader.getEntNameRecs(modelNum, entityTreeNode.getId(), yearDy.getLong("id"), periodTreeNode.getId());
        if (entNameRecs != null) {
            e.setFormatValue(entityNum + " " + entNameRecs.getName());
        }
    }

    /**
     * Passes FormUtils.rebuildSetFilter a map from each org number column to its matching name
     * field, so filters on those columns are rebuilt against the name fields.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, String> properties = new HashMap<>(2);
        properties.put("org.number", "org.name");
        properties.put("tarparentorg.number", "tarparentorg.name");
        FormUtils.rebuildSetFilter(e, properties);
    }


}
