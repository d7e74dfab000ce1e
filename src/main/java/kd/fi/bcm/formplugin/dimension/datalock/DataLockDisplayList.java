/*
 * Backs a page for maintaining lock plans and their lock ranges. A left tree lists each stage of
 * the chosen model and scenario, with the plans under it, and the selected plan id is kept in the
 * page cache. Each row of the editable grid keeps a serialized map from dimension number to the
 * chosen member range in its hidden "scheme" field, and shows a readable copy of each range in
 * that dimension's column. Saving writes those rows as unsubmitted setting records. Submitting
 * copies the saved records over the submitted version, which is shown read-only in the second
 * grid. Unsaved edits are tracked by a page-cache flag, which is checked before switching plans or
 * submitting.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 数据锁定列表界面
 */
public class DataLockDisplayList extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * Shared logger for the transaction and export failures logged below.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataLockDisplayList.class);
    /**
     * Dimension fields that behave as single-select leaf F7s and that follow the user's last
     * selection; a model change clears them.
     */
    public static final List<String> dimKeys = Lists.newArrayList(new String[] { "scenario" });
    /**
     * Key of the left tree holding stage nodes with plan nodes beneath them.
     */
    public static final String TREE_VIEW_AP = "treeviewap";
    /**
     * Editable grid holding the unsubmitted (edit) version of the selected plan's lock ranges.
     */
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * Read-only grid for the submitted version; its dimension columns use the edit grid's field
     * keys with "1" appended.
     */
    public static final String ENTRY_ENTITY_SUBMIT = "entryentity1";
    /**
     * Page-cache key of the selected tree node id, stored as a string; it can be a stage id as
     * well as a plan id.
     */
    public static final String PLAN_ID = "planId";

    /**
     * Close-callback id of the plan add/edit form; closedCallBack reloads the page only when that
     * form returns data.
     */
    public static final String ACTION_ID_REFRESH = "research";
    /**
     * Confirm id for deleting the selected plan.
     */
    public static final String ACTION_ID_DELETE = "delete";
    /**
     * Page-cache flag set to "1" when the grid has unsaved edits; saving, submitting and reloading
     * remove it.
     */
    public static final String DATA_CHANGED_CACHE = "datachangedcache";
    /**
     * Confirm id for the "save before switching plan" prompt raised from a tree click.
     */
    public static final String ACTION_ID_CHANGE1 = "datachange1";
    /**
     * Confirm id for the "submit without saving" prompt.
     */
    public static final String ACTION_ID_CHANGE2 = "datachange2";
    /**
     * Close-callback id of the import dialog; it always triggers a full refresh.
     */
    public static final String ACTION_ID_IMPORT = "IMPORT_CALL_BACK";

    @Override
    public void initialize() {
        // The parent class must initialize first, because the single-member F7 setup below relies
        // on its state.
        super.initialize();
        // Maps each key in dimKeys to LEAF, so the scenario F7 allows only one leaf member to be
        // picked.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        //默认开启单选F7字段
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items are handled in itemClick; the buttons and every lock-dimension column
        // below are handled in click.
        addItemClickListeners("toolbarap");
        addClickListeners("btnedit", "btndel", "btnadd", "btnup", "btndown");
        ((TreeView) getView().getControl(TREE_VIEW_AP)).addTreeNodeClickListener(this);
        ((BasedataEdit) this.getControl("stage")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("scenario")).addBeforeF7SelectListener(this);
        // Each lock dimension's grid column is clickable, so clicking a cell opens the
        // multi-member F7 for that dimension in click().
        DataLockHelper.getLockDims(getModelId()).forEach(p -> addClickListeners(p.getFieldmapped()));

        ((BasedataEdit) this.getControl("stage")).addBeforeF7SelectListener(e1 -> {
            // The stage lookup is always limited to the current model, and also to the chosen
            // scenario when there is one.
            QFilter qf = new QFilter("model", "=", getModelId());
            DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
            // Without a scenario, the condition 1 = 2 matches no record, so the stage list opens
            // empty after the tip is shown.
            if (scenario == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择情景。", "DataLockDisplayList_1", "fi-bcm-formplugin", new Object[0]));
                qf.and("1", "=", 2);
            } else {
                qf.and("scenario", "=", scenario.getLong("id"));
            }
            e1.addCustomQFilter(qf);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent runs first so the model and dimension fields are ready before they are used
        // below.
        super.afterCreateNewData(e);
        //为是否有数据做已存在处理
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        // An empty id means the user has no model to work in, so the grid, selection and tree are
        // left untouched.
        if (StringUtils.isEmpty(modelId)) {
            //当模型无数据，直接结束初始化数据处理
            return;
        }
        // The model has to be set before the grid columns and tree are built, because both query
        // by this model.
        this.getModel().setValue("model", modelId);
        refreshEntryGrid();
        // Restores the user's last scenario selection; the tree is built only after that, because
        // it needs a scenario.
        refreshBillByUserSelect(dimKeys, false);
        initLeftTree();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshEntryGrid();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent handles its own field linkage before the plan-related handling below.
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        //模型变了，场景和阶段控制
        if ("model".equals(propertyName)) {
            //联动置空影响的维度：情景、阶段
            propertyChangedModelUse(new ArrayList<>(dimKeys));
            this.getModel().setValue("stage", null);
        }

        // Any of these three fields changes which stages and plans apply, so the selection is
        // dropped and the tree and grids are rebuilt; e.g. switching scenario leaves no plan
        // selected and an empty grid.
        if ("model".equals(propertyName) || "scenario".equals(propertyName) || "stage".equals(propertyName)) {
            setSelectPlanId(null);
            this.refresh();
        } else {
            // Any other field change comes from editing the grid, so the page is marked dirty for
            // the save prompts.
            this.getPageCache().put(DATA_CHANGED_CACHE, "1");
        }

        // When a dimension cell is emptied, that dimension's range is also removed from the row's
        // serialized scheme, so the hidden map stays in step with the visible text.
        if (ObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue())) {
            Dimension dim = SchemeContext.getInstanceThreadCahce(getModelId()).getDimensionByField(propertyName);
            if (dim != null) {
                setDimensionScope(dim, null, e.getChangeSet()[0].getRowIndex(), false);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clicks on the root node carry no id and are ignored.
        if (evt.getNodeId() != null) {
            String planId = String.valueOf(evt.getNodeId());
            String oldPlanId = IDUtils.toString(getSelectPlanId());
            // The prompt appears only when there are unsaved edits and the user clicks a different
            // node; e.g. with plan 100 selected and dirty, clicking 200 asks first, while clicking
            // 100 again just reloads it.
            if (this.getPageCache().get(DATA_CHANGED_CACHE) != null && StringUtils.isNotEmpty(oldPlanId)
                && !oldPlanId.equals(planId)) {
                // The clicked id is stored so confirmCallBack can switch to it after the user
                // answers.
                this.getPageCache().put("newPlanId", planId);
                this.getView().showConfirm(ResManager.loadKDString("当前页面数据已经发生变化，是否需要保存？", "DataLockDisplayList_2",
                    "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(ACTION_ID_CHANGE1));
            } else {
                // A stage node id is stored the same way; later checks reject it as a plan because
                // it exists in bcm_datalockscene.
                setSelectPlanId(IDUtils.toLong2(planId));
                refreshPlanEntryData();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Lets the parent handle its own clicks first.
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();

        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject stage = (DynamicObject) this.getModel().getValue("stage");
        // Every button and dimension cell needs a scenario, so nothing runs until one is chosen.
        if (scene == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“情景”。", "DataLockDisplayList_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // A key that maps to a dimension means a lock-dimension cell was clicked rather than a
        // button.
        Dimension dimension = SchemeContext.getInstanceThreadCahce(getModelId()).getDimensionByField(key);
        if (dimension != null) {
            // The F7 result is written back to the first selected row.
            int currentRow = this.getEditEntryGrid().getSelectRows()[0];
            FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(this.getPageCache(), this.getModelId(), dimension.getNumber(), null);
            // The row's current range for this dimension is placed in the page cache under the
            // dimension number, so the F7 opens with those members already selected; an old entry
            // is removed first so another row's range never carries over.
            DimensionVersionScope dimensionScope = getLockScopeScheme(currentRow).get(dimension.getNumber());
            this.getPageCache().remove(dimension.getNumber());
            //赋值回写
            if (dimensionScope != null) {
                this.getPageCache().put(dimension.getNumber(), SerializationUtils.toJsonString(dimensionScope.getSelectRangeList()));
            }
            this.getPageCache().put("bcm_isrpascheme", "1");

            if (para != null) {
                para.setCustomParam("sign", dimension.getNumber());
                // The callback id carries the row and dimension number, e.g. row 2 and dimension
                // number D give "MulTiF7|2|D", which doClosedCallBack_MulTiF7 splits apart again.
                CloseCallBack closeCallBack = new CloseCallBack(this, String.format("%s|%s|%s", "MulTiF7", currentRow, dimension.getNumber()));
                para.setCloseCallBack(closeCallBack);
                getView().showForm(para);
            }
        } else if ("btnadd".equals(key)) {//新增方案
            // Opens the plan form as a modal dialog in add mode, passing the model, scenario and
            // optional stage so the new plan belongs to the current context.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_datalockplan");
            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            showParameter.setCustomParam("KEY_SCENE_ID", scene.getLong("id"));
            showParameter.setCustomParam("stage", stage == null ? null : stage.getLong("id"));
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("锁定方案", "DataLockDisplayList_4", "fi-bcm-formplugin", new Object[0]));
            CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ID_REFRESH);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if ("btndel".equals(key)) {
            // The cached selection must be an existing plan record; a stage node id or no
            // selection fails this lookup.
            long planId = LongUtil.toLong(this.getPageCache().get(PLAN_ID));
            if (!QueryServiceHelper.exists("bcm_datalockplanentity", planId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的锁定方案。", "DataLockDisplayList_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (!canWrite(planId)) {
                return;
            }
            // A plan that already has records in bcm_lockscope cannot be deleted; otherwise
            // deletion waits for a Yes in confirmCallBack.
            QFilter mFilter = new QFilter("scheme", "=", planId);
            if (QueryServiceHelper.exists("bcm_lockscope", mFilter.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("所选锁定方案已有锁定记录，不允许删除。", "DataLockDisplayList_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("是否删除已选锁定方案？", "DataLockDisplayList_7", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(ACTION_ID_DELETE));
        } else if ("btnedit".equals(key)) {
            // Editing uses the same checks as delete: an existing plan and write permission.
            long planId = LongUtil.toLong(this.getPageCache().get(PLAN_ID));
            if (!QueryServiceHelper.exists("bcm_datalockplanentity", planId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要修改的锁定方案。", "DataLockDisplayList_8", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (!canWrite(planId)) {
                return;
            }
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("pkId", String.valueOf(planId));
            openParameter.put("formId", "bcm_datalockplan");

            // Builds the show parameter from the plan's primary key and form id, so the plan form
            // opens on the stored record.
            FormShowParameter showParameter = BaseShowParameter.createFormShowParameter(openParameter);

            CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ID_REFRESH);
            showParameter.setCloseCallBack(closeCallBack);

            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            showParameter.setCustomParam("KEY_SCENE_ID", scene.getLong("id"));
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(ResManager.loadKDString("锁定方案", "DataLockDisplayList_4", "fi-bcm-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else if ("btnup".equals(key) || "btndown".equals(key)) {
            // Moving also requires an existing, writable plan; the swap itself is done in
            // moveUpAndDown.
            long planId = LongUtil.toLong(this.getPageCache().get(PLAN_ID));
            if (!QueryServiceHelper.exists("bcm_datalockplanentity", planId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的锁定方案。", "DataLockDisplayList_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if (!canWrite(planId)) {
                return;
            }
            moveUpAndDown(planId, "btnup".equals(key) ? true : false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Lets the parent handle its own callbacks before the checks below.
        super.closedCallBack(event);
        // Dimension F7 callbacks are matched by prefix because their ids also carry the row and
        // dimension number.
        if (event.getActionId().startsWith("MulTiF7|")) {//维度F7
            this.doClosedCallBack_MulTiF7(event);
        } else if (ACTION_ID_IMPORT.equals(event.getActionId()) || (ACTION_ID_REFRESH.equals(event.getActionId()) && event.getReturnData() != null)) {
            //导入或者重新编辑
            this.refresh();
        }
    }

    public void doClosedCallBack_MulTiF7(ClosedCallBackEvent event) {
        // A null result means the F7 was closed without confirming, so the row keeps its old
        // range.
        if (event.getReturnData() == null) {
            return;
        }
        String[] actions = event.getActionId().split("\\|");
        int row = Integer.parseInt(actions[1]);
        String dimNum = actions[2];
        // The preselection cached by click() is dropped once the F7 has returned.
        this.getPageCache().remove(dimNum);
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) event.getReturnData();
        DimensionVersionScope dimensionScope = null;
        Dimension dim = SchemeContext.getInstanceThreadCahce(getModelId()).getDimensionByNumber(dimNum);
        // An empty but non-null selection leaves the scope null, which clears that dimension from
        // the row.
        if (!dynamicObjects.isEmpty()) {
            dimensionScope = new DimensionVersionScope(getModelId(), dim.getId());
            for (DynamicObject memDyn : dynamicObjects) {
                // Every selected member is added as an applicable range, using the member and
                // range data carried by the returned row.
                dimensionScope.addSelectMemberRange(memDyn, ExceptEnum.APPLICABLE);
            }
        }
        setDimensionScope(dim, dimensionScope, row, false);
    }

    /**
     * Writes one dimension's range into a grid row. For the edit grid it also updates the row's
     * serialized scheme map, which saveSetting reads; for the submit grid (isSubmit) only the
     * display column with the "1" suffix is set.
     */
    public void setDimensionScope(Dimension dim, DimensionVersionScope dimensionScope, int row, boolean isSubmit) {
        if (!isSubmit) {
            // The map is rebuilt from the row's stored bytes, so any change must be serialized
            // back into "scheme" below to take effect.
            Map<String, DimensionVersionScope> rowLockScopeScheme = getLockScopeScheme(row);
            //设置方案
            if (dimensionScope == null) {
                rowLockScopeScheme.remove(dim.getNumber());
            } else {
                rowLockScopeScheme.put(dim.getNumber(), dimensionScope);//存储到单列
            }
            // The whole map is written back, so the other dimensions in this row keep their
            // ranges.
            this.getModel().setValue("scheme", toByteSerialized(rowLockScopeScheme), row);
        }
        //设置显示范围
        this.getModel().setValue(dim.getFieldmapped() + (isSubmit ? "1" : ""),
                dimensionScope == null ? null : dimensionScope.toPlantString(false), row);
    }

    /**
     * Reads a row's serialized dimension-number-to-range map. An empty field gives a new empty
     * map, so callers never get null; e.g. a new blank row returns {}.
     */
    public Map<String, DimensionVersionScope> getLockScopeScheme(int index) {
        //取锁定结构方案
        Object lcs = this.getModel().getValue("scheme", index);
        if (ObjectUtils.isEmpty(lcs)) {
            return new HashMap<>(16);
        }
        // Expects "scheme" to have been written by toByteSerialized in setDimensionScope.
        return (Map<String, DimensionVersionScope>) deSerializedBytes(lcs.toString());

    }

    //刷新分录的标题
    public void refreshEntryGrid() {
        //默认先关闭所有的维度
        this.getView().setVisible(Boolean.FALSE, getEditEntryGrid().getFieldEdits().stream().map(FieldEdit::getFieldKey).toArray(String[]::new));
        // Every column of both grids is hidden first, so only dimensions that are lock dimensions
        // for the current model show up.
        this.getView().setVisible(Boolean.FALSE, getSubmitEntryGrid().getFieldEdits().stream().map(FieldEdit::getFieldKey).toArray(String[]::new));
        //显示锁定维度列
        for (Dimension dim : DataLockHelper.getLockDims(getModelId())) {
            // The column headers take the dimension names, and the matching "1" column in the
            // submit grid gets the same header.
            this.getEditEntryGrid().setColumnProperty(dim.getFieldmapped(), "header", new LocaleString(dim.getName()));
            this.getSubmitEntryGrid().setColumnProperty(dim.getFieldmapped() + "1", "header", new LocaleString(dim.getName()));
            this.getView().setVisible(Boolean.TRUE, new String[] { dim.getFieldmapped(), dim.getFieldmapped() + "1" });
        }
    }

    /**
     * 初始化左侧阶段及锁定方案树
     */
    public void initLeftTree() {
        // The tree is cleared first, so a missing model or scenario leaves it empty instead of
        // showing stale plans.
        TreeView treeView = getView().getControl(TREE_VIEW_AP);
        treeView.deleteAllNodes();
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        if (model == null || scenario == null) {
            return;
        }
        // Stage records are matched by model and scenario, and by the chosen stage field when set;
        // that field holds a bcm_datalockscene record id.
        QFilter filter = new QFilter("model", "=", model.getLong("id"));
        filter.and("scenario", "=", scenario.getLong("id"));

        DynamicObject stageDyn = (DynamicObject) this.getModel().getValue("stage");
        if (stageDyn != null) {
            filter.and("id", "=", stageDyn.getLong("id"));
        }
        // Stages are sorted by their stage value, which sets the order of the stage nodes.
        DynamicObjectCollection stages = QueryServiceHelper.query("bcm_datalockscene", "id,number,name,stage", filter.toArray(), "stage asc");
        if (CollectionUtils.isEmpty(stages)) {
            return;
        }

        filter = new QFilter("model", "=", model.getLong("id"));
        filter.and("scenario", "=", scenario.getLong("id"));
        // Plans are fetched only for the stages found above, then grouped by stage id in dseq
        // order; e.g. stages 10 and 11 give a map such as {10:[plan A, plan B]} and no entry for
        // 11.
        filter.and("stage", "in", stages.stream().map(p -> p.getLong("id")).collect(Collectors.toSet()));
        Map<Long, List<DynamicObject>> plansByStage = QueryServiceHelper.query("bcm_datalockplanentity", "id,number,name,stage", filter.toArray(), "dseq asc")
                .stream().collect(Collectors.groupingBy(p -> p.getLong("stage")));

        // The root node has no id, so clicking it does nothing in treeNodeClick.
        TreeNode root = new TreeNode();
        treeView.addNode(root);
        treeView.expand("");
        for (DynamicObject stage : stages) {
            TreeNode stageNode = new TreeNode();
            stageNode.setIcon("kdfont kdfont-fenpei");
            // Stage nodes use the bcm_datalockscene id, so a clicked stage id is stored like a
            // plan id and rejected later by the existence checks.
            stageNode.setId(stage.getString("id"));
            stageNode.setText(stage.getString("number") + " " + stage.getString("name"));
            root.addChild(stageNode);

            List<DynamicObject> planList = plansByStage.get(stage.getLong("id"));
            // Only stages that have plans are expanded; stages without plans are shown collapsed
            // and without children.
            if (planList != null) {
                for (DynamicObject plan : planList) {
                    TreeNode childNode = new TreeNode();
                    childNode.setId(plan.getString("id"));
                    childNode.setText(plan.getString("number") + " " + plan.getString("name"));
                    stageNode.addChild(childNode);
                }
                treeView.expand(stageNode.getId());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Adding or deleting grid rows is cancelled when nothing is selected or the selection is a
        // stage node.
        if ((args.getSource() instanceof NewEntry || args.getSource() instanceof DeleteEntry)
                && (IDUtils.isNull(getSelectPlanId()) || QueryServiceHelper.exists("bcm_datalockscene", getSelectPlanId()))) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要操作的方案。", "DataLockDisplayList_10", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    @SdkDeprecated
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Deleting a row does not fire a field change, so the dirty flag is set here by hand.
        if (args.getSource() instanceof DeleteEntry) {
            this.getPageCache().put(DATA_CHANGED_CACHE, "1");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The selected id is read once here and passed on to the submit, export and import steps.
        long planId = LongUtil.toLong(this.getPageCache().get(PLAN_ID));
        switch (key) {
            case "baritemsetting":
                this.openSceneSetting();
                break;
            case "baritemrefresh":
                this.refresh();
                break;
            case "baritemsave":
                this.saveSetting();
                break;
            case "baritemsubmit":
                // Submit runs the same invalid-plan and permission checks as save.
                if (isInvalidPlan(planId)) return;
                if (!canWrite(planId)) {
                    return;
                }
                // With unsaved edits the user is warned that submit copies the last saved version,
                // not the grid; both confirm ids lead to submit in confirmCallBack.
                if (this.getPageCache().get(DATA_CHANGED_CACHE) != null) {
                    this.getView().showConfirm(ResManager.loadKDString("当前页面数据已经发生变化，是否不保存直接提交？", "DataLockDisplayList_11", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(ACTION_ID_CHANGE2));
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("提交后编辑版内容将会覆盖到运行版，确定提交？", "DataLockDisplayList_12", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("commitCallBack", this));
                }
                break;
            case "barexport":
                exportSetting(planId);
                break;
            case "barimport":
                importSetting(planId);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true for id 0 or for model managers. Otherwise it collects the plan ids that the
     * user's permission groups list under any key other than WRITEIN; e.g. plan 100 listed only
     * under a read-only key is refused with a notification. A stage id is refused with the
     * invalid-plan message.
     */
    public boolean canWrite(Long planId) {
        if (planId == 0 || MemberPermHelper.isModelManager(getModelId())) {
            return true;
        }
        //用户权限组
        ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap("bcm_datalockplanentity", String.valueOf(this.getModelId()),
                String.valueOf(RequestContext.get().getCurrUserId()));
        // Each permission entry is a permission-type index paired with a plan id; only WRITEIN
        // entries are left out of the refusal set.
        Set<Long> ids = permMap.entries().stream().filter(e -> !DataTypeEnum.WRITEIN.getIndex().equals(e.getKey())).map(m -> m.getValue()).collect(Collectors.toSet());
        if (ids.contains(planId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有此操作权限。", "DataLockDisplayList_13", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (QueryServiceHelper.exists("bcm_datalockscene", planId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择有效的方案。", "DataLockDisplayList_14", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Unlike canWrite, this only looks at the NO permission type, so read-only plans can still be
     * exported.
     */
    public boolean noPermission(long planId) {//只禁止查看
        if (MemberPermHelper.isModelManager(getModelId())) {
            return false;
        }
        //用户权限组
        ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap("bcm_datalockplanentity", String.valueOf(this.getModelId()),
                String.valueOf(RequestContext.get().getCurrUserId()));
        List<Long> ids = permMap.get(DataTypeEnum.NO.getIndex());
        return CollectionUtils.isNotEmpty(ids) && ids.contains(planId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Read before the branches, so the delete and submit paths act on the plan selected when
        // the prompt was shown.
        long planId = LongUtil.toLong(this.getPageCache().get(PLAN_ID));
        String callBackId = event.getCallBackId();
        if (ACTION_ID_DELETE.equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {//删除锁定方案
            // The plan number is read before the delete so the operation log can still name the
            // plan.
            String number = QueryServiceHelper.queryOne("bcm_datalockplanentity", "number",
                    new QFilter("id", "=", planId).toArray()).getString("number");
            // Deleting the plan, deleting all its setting rows of both versions, and renumbering
            // the remaining plans happen in one transaction; any failure rolls back all three and
            // is rethrown as a business exception.
            try (TXHandle tx = TX.required()) {
                try {
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_datalockplanentity"), new Object[] { planId });
                    DeleteServiceHelper.delete("bcm_datalocksetting_new", new QFilter("plan", "=", planId).toArray());
                    resetSeq();
                } catch (Exception ex) {
                    tx.markRollback();
                    log.error("delete fail.cause by:" + ThrowableHelper.toString(ex));
                    throw new KDBizException(ex.getMessage());
                }
            }
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("锁定方案", "DataLockDisplayList_1",
                    "fi-bcm-formplugin", "lockScheme");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("锁定方案：%s删除成功。", "DataLockDisplayList_29",
                    "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(number));
            writeMultiLangLog(opName, opDes);
            // The deleted id is removed from the cache so the refresh that follows shows no
            // selection.
            this.getPageCache().remove(PLAN_ID);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DataLockDisplayList_15", "fi-bcm-formplugin", new Object[0]));
            refresh();
        } else if (ACTION_ID_CHANGE1.equals(callBackId)) {//保存未保存数据
            // The switch to the clicked plan happens whatever the user answers; declining discards
            // the edits. If saveSetting throws, the switch is not reached.
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                saveSetting();
            }
            // Reloads the grids for the node stored by treeNodeClick.
            setSelectPlanId(IDUtils.toLong2(getPageCache().get("newPlanId")));
            refreshPlanEntryData();
        } else if ((ACTION_ID_CHANGE2.equals(callBackId) || "commitCallBack".equals(callBackId)) && MessageBoxResult.Yes.equals(event.getResult())) {
            submit(planId);
        }
    }

    //遍历更新序列号
    public void resetSeq() {
        // Renumbers all plans of the current model and scenario, across all stages, as 1..n in
        // their current dseq order; e.g. dseq 1, 3, 4 left after a delete become 1, 2, 3.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        // Without a model and scenario there is nothing to renumber.
        if (model == null || scene == null) {
            return;
        }
        QFilter filter = new QFilter("model", "=", model.getLong("id"));
        filter.and("scenario", "=", scene.getLong("id"));
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_datalockplanentity", "id,dseq", filter.toArray(), "dseq");
        int i = 0;
        for (DynamicObject record : records) {
            i++;
            record.set("dseq", i);
        }
        SaveServiceHelper.update(records);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        // Only the editstage lookup is filtered; other F7s keep their default filters.
        if (key.equals("editstage")) {
            this.getView().getFormShowParameter().setCustomParam("KEY_MODEL_ID", getModelId());

            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listParameter = parameter.getListFilterParameter();
            DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
            // Limits stage choices to the current model and scenario; with no scenario, id 0 is
            // used as the scenario filter.
            listParameter.getQFilters().add(
                    new QFilter("model", "=", getModelId()).and("scenario", "=", scene == null ? 0 : scene.getLong("id"))
            );
        }
    }

    //上移下移最近的锁定方案
    public void moveUpAndDown(long planId, boolean moveUp) {
        // Finds the nearest plan in the same model, scenario and stage and swaps dseq values with
        // it. Plans of other stages are never touched.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "bcm_datalockplanentity");
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and("scenario", "=", ((DynamicObject) this.getModel().getValue("scenario")).getLong("id"));
        filter.and("stage", "=", plan.getLong("stage.id"));
        String orderBy = "dseq desc";
        OPDescMultiLangEnumBridge opDes;
        // Moving up looks for the largest smaller dseq (descending, top 1); moving down looks for
        // the smallest larger dseq (ascending).
        if (moveUp) {//上移找比自己序号小的第一个
            filter.and("dseq", "<", plan.getInt("dseq"));
            opDes = new OPDescMultiLangEnumBridge("锁定方案：%s上移成功。", "DataLockDisplayList_27",
                    "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(plan.getString("number")));
        } else {//下移找比自己序号大的第一个
            filter.and("dseq", ">", plan.getInt("dseq"));
            orderBy = "dseq";
            opDes = new OPDescMultiLangEnumBridge("锁定方案：%s下移成功。", "DataLockDisplayList_28",
                    "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(plan.getString("number")));
        }
        // Only the first match is fetched; e.g. dseq 2, 5, 7 with the plan at 5 finds 2 going up
        // and 7 going down.
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_datalockplanentity", "id", filter.toArray(), orderBy, 1);
        // No neighbour means the plan is already first or last in its stage.
        if (docs == null || docs.size() == 0) {
            if (moveUp) {
                this.getView().showTipNotification(ResManager.loadKDString("选中行包含首行，无法上移。", "DataLockDisplayList_16", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("选中行包含末行，无法下移。", "DataLockDisplayList_17", "fi-bcm-formplugin", new Object[0]));
            }
            return;
        }
        DynamicObject next = BusinessDataServiceHelper.loadSingle(docs.get(0).getLong("id"),
                "bcm_datalockplanentity");
        // The two values are swapped and both records saved together; e.g. 5 and 2 become 2 and 5,
        // so the plans trade places in the tree after the refresh.
        int planSeq = plan.getInt("dseq");
        int nextSeq = next.getInt("dseq");
        plan.set("dseq", nextSeq);
        next.set("dseq", planSeq);
        SaveServiceHelper.save(new DynamicObject[] { plan, next });

        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("锁定方案", "DataLockDisplayList_1",
                "fi-bcm-formplugin", "lockScheme");
        writeMultiLangLog(opName, opDes);

        refresh();
    }

    //打开情景分阶段设置
    public void openSceneSetting() {
        // Stops early when the multidimensional database cannot support staged locking, and shows
        // the upgrade tip instead of the form.
        if (!OlapServiceHelper.canOpenDataLock(getModelId())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前多维库版本不支持分阶段锁定功能，请升级多维库到客户端版本2.8.17，服务端版本9.13.0及以上。",
                    "DataLockDisplayList_27", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_datalockscenelist");
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCaption(ResManager.loadKDString("情景启用阶段列表", "DataLockDisplayList_19", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    //保存设置
    public void saveSetting() {
        long planId = LongUtil.toLong(this.getPageCache().get(PLAN_ID));
        if (isInvalidPlan(planId)) return;
        if (!canWrite(planId)) {
            return;
        }
        //从锁定结构方案提取到锁定方案
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
        List<DynamicObject> planList = new ArrayList<>(16);
        // One setting record is built per grid row whose scheme map is not empty.
        for (int row = 0; row < rowCount; row++) {
            Map<String, DimensionVersionScope> lockScopeScheme = getLockScopeScheme(row);
            if (lockScopeScheme.isEmpty()) {//空行不保存
                continue;
            }
            // The check runs before a row is added, so fifteen non-empty rows are accepted and a
            // sixteenth throws before anything is written.
            if (planList.size() == 15) {
                throw new KDBizException(ResManager.loadKDString("分阶段锁定方案最多只能维护15行锁定范围。", "DataLockDisplayList_21", "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject planSetting = BusinessDataServiceHelper.newDynamicObject("bcm_datalocksetting_new");
            planList.add(planSetting);
            planSetting.set("model", getModelId());
            planSetting.set("plan", planId);
            // dseq is the grid row index, so skipped empty rows leave gaps; e.g. filled rows 0 and
            // 2 are saved with dseq 0 and 2.
            planSetting.set("dseq", row);
            planSetting.set("issubmit", false);
            // Every dimension of the model is checked, not only the lock dimensions; each selected
            // member becomes one memscope entry with dimension id, member id and numeric range
            // type.
            for (Dimension dim : schemeContext.getDimensions()) {
                DimensionVersionScope dimensionScope = lockScopeScheme.get(dim.getNumber());
                if (dimensionScope != null) {
                    for (Map<String, String> member : dimensionScope.getSelectRangeList()) {
                        DynamicObject addNew = planSetting.getDynamicObjectCollection("memscope").addNew();
                        addNew.set("dimension", dim.getId());
                        addNew.set("member", LongUtil.toLong(member.get("id")));
                        addNew.set("scope", Integer.parseInt(member.get("scope")));
                    }
                }
            }
        }
        // The dirty flag is cleared before the write, so the prompts no longer fire once the save
        // is under way.
        this.getPageCache().remove(DATA_CHANGED_CACHE);
        // Delete-then-insert runs in one transaction, so the plan never shows a half-replaced edit
        // version.
        PlatUtil.executeWithTX(txHandle -> {
            QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
            qfBuilder.and("plan", "=", planId);
            qfBuilder.and("issubmit", "=", "0");
            DeleteServiceHelper.delete("bcm_datalocksetting_new", qfBuilder.toArray());
            SaveServiceHelper.save(planList.toArray(new DynamicObject[0]));
        });

        // The cached lock ranges for this plan are dropped so later reads load the new records.
        DataLockHelper.clearLockScopeSettingCache(planId);

        DynamicObject plan = QueryServiceHelper.queryOne("bcm_datalockplanentity", "number",
                new QFilter("id", "=", planId).toArray());
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("分段设置", "SceneEnableStageList_1",
                "fi-bcm-formplugin", "stageSet");
        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("方案：%s保存成功。", "DataLockDisplayList_26",
                "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(plan.getString("number")));
        writeMultiLangLog(opName, opDes);

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataLockDisplayList_22", "fi-bcm-formplugin", new Object[0]));
        // Reloads from storage, so the grid shows the saved records rather than the in-memory
        // rows.
        refreshPlanEntryData();
    }

    /**
     * Makes the saved edit version the submitted version: existing issubmit = 1 rows are deleted
     * and replaced by copies of the issubmit = 0 rows. The edit rows themselves stay, so both
     * grids match afterwards. Unsaved grid edits are not included.
     */
    public void submit(long planId) {
        this.getPageCache().remove(DATA_CHANGED_CACHE);
        List<DynamicObject> planList = new ArrayList<>(16);

        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        qfBuilder.and("plan", "=", planId);
        qfBuilder.and("issubmit", "=", "0");
        // Loads the stored unsubmitted records, not the grid, which is why the prompt warns about
        // unsaved changes.
        DynamicObject[] records = BusinessDataServiceHelper.load("bcm_datalocksetting_new",
                "model,plan,dseq,issubmit,memscope.dimension,memscope.member,memscope.scope",
                qfBuilder.toArray());

        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject record : records) {
                    // Each copy is flagged as submitted; the originals stay as the edit version.
                    DynamicObject entryPlan = DynUtils.copyDynamicObject(record, true);
                    entryPlan.set("issubmit", "1");
                    planList.add(entryPlan);
                }
                qfBuilder = new QFBuilder("model", "=", getModelId());
                qfBuilder.and("plan", "=", planId);
                qfBuilder.and("issubmit", "=", "1");
                // Old submitted rows are deleted in the same transaction as the new copies are
                // saved; any failure rolls back both and is rethrown.
                DeleteServiceHelper.delete("bcm_datalocksetting_new", qfBuilder.toArray());
                SaveServiceHelper.save(planList.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                tx.markRollback();
                log.error("submit fail.cause by:" + ThrowableHelper.toString(ex));
                throw new KDBizException(ex.getMessage());
            }
        }

        saveLog(planId);//保存方案日志
        DataLockHelper.clearLockScopeSettingCache(planId);//清理缓存

        refreshPlanEntryData();
        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "DataLockDisplayList_23", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Writes an operation log and a JSON-like audit entry for a submitted plan. Any error here is
     * only logged, so a submit that already succeeded is not undone.
     */
    public void saveLog(long planId) {
        DynamicObject plan = QueryServiceHelper.queryOne("bcm_datalockplanentity", "number",
                new QFilter("id", "=", planId).toArray());
        // A missing plan produces no log at all.
        if (plan == null) {
            return;
        }
        try {
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("分段设置", "SceneEnableStageList_1",
                    "fi-bcm-formplugin", "stageSet");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("方案：%s提交成功。", "DataLockDisplayList_25",
                    "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(plan.getString("number")));
            writeMultiLangLog(opName, opDes);

            QFilter filter = new QFilter("plan", "=", planId);
            Map<String, String> setting = new HashMap<>(16);
            DynamicObjectCollection settings = QueryServiceHelper.query("bcm_datalocksettingentity",
                    "id,number,submitstage.number", filter.toArray());
            // Maps each setting number to its submit-stage number; if two settings share a number,
            // the later one wins.
            settings.forEach(s -> setting.put(s.getString("number"), s.getString("submitstage.number")));
            // Produces text such as {"plan number":"P1","plan id":100,"setting":{...}}; the plan
            // number is inserted as it is, without JSON escaping.
            StringBuilder sb = new StringBuilder("{\"plan number\":\"");
            sb.append(plan.getString("number")).append("\",\"plan id\":").append(planId).append(",\"setting\":");
            sb.append(JSONObject.toJSONString(setting)).append("}");
            ErrorLogServiceHelper.saveErrorLog(getModelId(),
                    ResManager.loadKDString("分段设置提交", "DataLockDisplayList_24", "fi-bcm-formplugin", new Object[0]),
                    sb.toString());
        } catch (Exception ex) {
            log.error("save log error.cause by:" + ThrowableHelper.toString(ex));
        }
    }

    /**
     * Full reload: rebuilds the tree for the current filters, then reloads both grids for the
     * cached plan.
     */
    public void refresh() {
        getModel().deleteEntryData(ENTRY_ENTITY);
        initLeftTree();
        refreshPlanEntryData();
    }

    //刷新设置数据
    public void refreshPlanEntryData() {
        // Clears both grids and, when a plan is selected, refills them: the edit grid from
        // unsubmitted records with their scheme maps, the submit grid from submitted records with
        // display text only.
        getModel().deleteEntryData(ENTRY_ENTITY);
        getModel().deleteEntryData(ENTRY_ENTITY_SUBMIT);
        long selectPlanId = getSelectPlanId();
        if (IDUtils.isNotNull(selectPlanId)) {
            SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
            List<Map<String, DimensionVersionScope>> editList = DataLockHelper.queryEditLockScopeSetting(getModelId(), selectPlanId);
            if (!editList.isEmpty()) {
                int row = 0;
                // The rows are created in one batch, then filled by index in list order; e.g. two
                // saved settings fill rows 0 and 1.
                getModel().batchCreateNewEntryRow(ENTRY_ENTITY, editList.size());
                for (Map<String, DimensionVersionScope> lockScopeSetting : editList) {
                    // Only dimensions present in a setting's map are written; the others stay
                    // empty in that row.
                    for (Dimension dim : schemeContext.getDimensions()) {
                        DimensionVersionScope scope = lockScopeSetting.get(dim.getNumber());
                        if (scope != null) {
                            setDimensionScope(dim, scope, row, false);
                        }
                    }
                    row++;
                }
            }
            List<Map<String, DimensionVersionScope>> submitList = DataLockHelper.querySubmitLockScopeSetting(getModelId(), selectPlanId);
            if (!submitList.isEmpty()) {
                int row = 0;
                getModel().batchCreateNewEntryRow(ENTRY_ENTITY_SUBMIT, submitList.size());
                for (Map<String, DimensionVersionScope> lockScopeSetting : submitList) {
                    for (Dimension dim : schemeContext.getDimensions()) {
                        DimensionVersionScope scope = lockScopeSetting.get(dim.getNumber());
                        if (scope != null) {
                            setDimensionScope(dim, scope, row, true);
                        }
                    }
                    row++;
                }
            }
        }
        // Filling rows sets field values, so the model's changed state and the dirty flag are
        // cleared last to keep a fresh load from counting as an unsaved edit.
        getModel().setDataChanged(false);
        this.getPageCache().remove(DATA_CHANGED_CACHE);
    }


    /**
     * Returns true, after showing a tip, when nothing is selected or the selection is a stage node
     * (its id exists in bcm_datalockscene); only plan ids pass.
     */
    public boolean isInvalidPlan(long planId) {
        if (IDUtils.isNull(planId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择锁定方案。", "DataLockDisplayList_20", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        if (QueryServiceHelper.exists("bcm_datalockscene", planId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的方案。", "DataLockDisplayList_14", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Exports the submitted version of a plan, one import-template record per setting row with the
     * plan number and name, so the file can be loaded back through importSetting.
     */
    public void exportSetting(long planId) {
        if (isInvalidPlan(planId)) {
            return;
        }
        if (noPermission(planId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有此操作权限。", "DataLockDisplayList_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Only submitted settings are exported; unsaved or unsubmitted edits are not included.
        List<Map<String, DimensionVersionScope>> submitList = DataLockHelper.querySubmitLockScopeSetting(getModelId(), planId);

        DynamicObject plan = QueryServiceHelper.queryOne("bcm_datalockplanentity", "number,name",
                new QFilter("id", "=", planId).toArray());

        List<DynamicObject> exportList = new ArrayList<>(submitList.size());
        for (Map<String, DimensionVersionScope> setting : submitList) {
            DynamicObject exportDyn = BusinessDataServiceHelper.newDynamicObject("bcm_datalocksettingimpt");
            exportDyn.set("plannumber", plan.getString("number"));
            exportDyn.set("planname", plan.getString("name"));
            DynamicObjectCollection lockscope = exportDyn.getDynamicObjectCollection("lockscope");
            // Only lock dimensions are exported; each dimension is written as a new object holding
            // just its number and name, so it is matched by number on import.
            for (Dimension dimension : DataLockHelper.getLockDims(getModelId())) {
                DynamicObject dimDyn = BusinessDataServiceHelper.newDynamicObject(dimension.getEntity());
                dimDyn.set("number", dimension.getNumber());
                dimDyn.set("name", dimension.getName());
                DimensionVersionScope dimensionVersionScope;
                if ((dimensionVersionScope = setting.get(dimension.getNumber())) != null) {
                    // Each selected member becomes one lockscope row with its number and range
                    // type; e.g. two members of one dimension give two rows.
                    dimensionVersionScope.getSelectRangeList().forEach(selectRange -> {
                        DynamicObject beforeDimension = lockscope.addNew();
                        beforeDimension.set("dimension", dimDyn);
                        beforeDimension.set("membernum", selectRange.get("number"));
                        beforeDimension.set("scope", selectRange.get("scope"));
                    });
                }
            }
            exportList.add(exportDyn);
        }
        try {
            FormView formView = (FormView) getView();
            DynamicObject[] result = exportList.toArray(new DynamicObject[0]);
            //导出前 处理一下多语言 兼容新数据库
            handleDys(result);
            String url = ExportUtil.export(result, formView.getFormShowParameter().getServiceAppId(), "bcm_datalocksettingimpt");
            downloadFile(url, "bcm_dimensionmanager", "485ADI/O38HB");
        } catch (Exception e) {
            watchlogger.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在。", "DataLockDisplayList_25", "fi-bcm-formplugin", new Object[0])));
        }
    }

    //导入
    public void importSetting(long planId) {
        // Import needs only a valid plan; write permission is not checked here.
        if (isInvalidPlan(planId)) {
            return;
        }
        String plugin = "kd.fi.bcm.formplugin.dimension.datalock.DataLockSettingImportPlugin";
        // Closing the import dialog always triggers refresh in closedCallBack, so imported rows
        // show up.
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTION_ID_IMPORT);
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(getBizAppId());
        AbsCommonImport.invokeOperation("bcm_datalocksettingimpt", plugin, closeCallBack, getModelId(),
                typeEnum, getView(), ResManager.loadKDString("分段设置导入", "DataLockDisplayList_26", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Reads the cached selection as a long; a stage node id comes back the same way as a plan id.
     */
    public long getSelectPlanId() {
        return LongUtil.toLong(this.getPageCache().get(PLAN_ID));
    }

    public void setSelectPlanId(Long planId) {
        // A null-like id removes the selection by storing null rather than a string.
        this.getPageCache().put(PLAN_ID, IDUtils.isNull(planId) ? null : IDUtils.toString(planId));
    }

    /**
     * Grid control of the edit version; its selected row is the target of dimension F7 results.
     */
    public EntryGrid getEditEntryGrid() {
        return this.getControl(ENTRY_ENTITY);
    }

    /**
     * Grid control of the submitted version; it is only filled by refreshPlanEntryData.
     */
    public EntryGrid getSubmitEntryGrid() {
        return this.getControl(ENTRY_ENTITY_SUBMIT);
    }
}
