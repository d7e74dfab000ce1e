package kd.fi.bcm.formplugin.prepare;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodConstant;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 *
 * 期间开关
 *
 */
public class PeriodSettingPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener {

    /**
     * Dimension fields that use a leaf-only single-member picker in initialize; a change to any of
     * them is handled by the dimension branch of propertyChanged.
     */
    private static List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    /**
     * The entity field uses a common single-member picker, so non-leaf organisations can be chosen
     * as the root of the grid.
     */
    private static List<String> noLeafKeys = Lists.newArrayList("entity");
    /**
     * Passed as a list to propertyChangedModelUse when the model changes, so all four selections
     * are handled together.
     */
    private static Set<String> allKeys = Sets.newHashSet("scenario", "year", "period", "entity");
    private static final String TREEENTRYENTITY = "treeentryentity";
    /**
     * Page cache key that this class only removes, when the model changes.
     */
    private static final String KEY_NO_PERM_MEMBERS = "noPermMembers";
    /**
     * Page cache key cleared at the start of every loadEntityMember, because the rows are rebuilt
     * and any stored row index would no longer match.
     */
    private static final String KEY_ROWINDEX = "rowIndex";
    /**
     * When the key is absent the view is tree style, because isShowTable only checks for
     * show_table.
     */
    private static final String SHOW_STYLE = "showStyle"; // 显示类型：show_tree | show_table
    /**
     * Sentinel compared by identity in queryTreeNodeChildren; addChildRows returns a fresh new
     * int[0] for "no children", which is a different object, so == tells "already loaded" apart
     * from "nothing found" even though both are empty.
     */
    private static final int[] CHILDREN_LOADED = new int[0];

    @Override
    public void initialize() {
        // Listens to the toolbar, to cell clicks and to row clicks on the grid, then sets up the
        // single-member pickers from dimKeys and noLeafKeys.
        super.initialize();
        addItemClickListeners("toolbarap");
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
        treeEntry.addCellClickListener(this);
        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                // Each row click re-evaluates which open/close buttons are enabled for the current
                // selection.
                rowClick();
            }
        });
        // Scenario, year and period are mapped to LEAF and entity to COMMON before
        // initSingleMemberF7 applies the types.
        Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(noLeafKeys, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        // The entity picker is hooked so beforeF7Select can check the dimensions and adjust its
        // filters before it opens.
        super.registerListener(e);
        //注册beforeF7Select事件
        BasedataEdit basedataEdit = this.getControl("entity");
        // The listener is only added when the form actually has an entity control.
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the entity picker is handled here; other pickers keep the base behaviour.
        super.beforeF7Select(beforeF7SelectEvent);
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("entity")) {
            // Picking an organisation needs year, period and scenario, because the organisation
            // list depends on them; if any is empty, a tip is shown and the picker is cancelled.
            if (getModel().getValue("year") == null || getModel().getValue("period") == null || getModel().getValue("scenario") == null) {
                getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "PeriodSettingPlugin_23", "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
            // Each list filter is split by recombine, and every piece whose property mentions
            // isexchangerate is dropped; the remaining pieces are set back, so the organisation
            // list is not narrowed by that property.
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                List<QFilter> result = new ArrayList<>(filters.size());
                filters.forEach(s -> {
                    QFilter[] origin = s.recombine();
                    Arrays.stream(origin).forEach(v -> {
                        if (!v.getProperty().contains("isexchangerate")) {
                            result.add(v);
                        }
                    });
                });
                ((ListShowParameter) showParameter).getListFilterParameter().setQFilters(result);
            }
            // These custom parameters ask the picker not to show or require a consolidation
            // scheme.
            showParameter.setCustomParam("isShowCslScheme", "false");
            showParameter.setCustomParam("needSchemeFlag", "false");
        }
    }

    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // For the entity picker the current year number and id, period id and scenario id are
        // passed when set, plus a fuzzy-search flag; every other key gets an empty map.
        if ("entity".equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
            DynamicObject scenarioDynamicObject = (DynamicObject) getModel().getValue("scenario");
            // The period is read as the selected id from the view, not from the model value, and
            // is only added when an id exists.
            String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDynamicObject != null) {
                customData.put("scenarioId", scenarioDynamicObject.getLong("id"));
            }
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        }
        return Collections.emptyMap();
    }

    // 异步获取下级节点成员
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // A row key at or past the entry size, for example key 5 when only 5 rows exist, is
        // ignored, since there is no row whose children could be loaded.
        if (getModel().getEntryEntity(TREEENTRYENTITY).size() < evt.getRowKey() + 1) {
            return;
        }
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
        //插入下级行并收起新插入的节点
        int[] re = this.addChildRows(evt.getRowKey());
        // Identity check against the shared sentinel: the next row already holds children of this
        // node, so nothing is inserted and the node is left as the client shows it.
        if (re == CHILDREN_LOADED) {
            return;
        }
        // Null or empty means no child passed the filters or a selection was missing; the user is
        // told and the node is collapsed again so it does not show as open and empty.
        if (re == null || re.length < 1) {
            getView().showTipNotification(ResManager.loadKDString("当前财年期间下，没有有效的下级组织节点。", "PeriodSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
            treeEntry.collapse(evt.getRowKey());
            return;
        }
        // The inserted row indexes go to the client in one call so every new child starts
        // collapsed and can be expanded later; then the expanded row is selected again.
        IClientViewProxy po = getView().getService(IClientViewProxy.class);
        po.invokeControlMethod(TREEENTRYENTITY, "collapseAllNode", new Object[]{re});
        treeEntry.selectRows(evt.getRowKey());

    }

    /**
     * Uses the clicked row's id as the parent, loads that parent's children, drops the ones not in
     * the merge structure, attaches their period statuses and inserts them below rowKey; returns
     * the inserted row indexes, CHILDREN_LOADED, or an empty array.
     */
    private int[] addChildRows(int rowKey) {
        DynamicObject obj = getModel().getEntryRowEntity(TREEENTRYENTITY, rowKey);
        if (obj == null) {
            return new int[0];
        }
        long pid = (Long) obj.get("id");
        try {
            //单层下钻情况下：有异步成员说明当前节点已经加载完了某一级子节点，直接返回
            DynamicObject next = getModel().getEntryRowEntity(TREEENTRYENTITY, rowKey + 1);
            if (next != null && next.getLong("pid") == pid && StringUtils.isNotEmpty(next.getString("number").trim())) {
                return CHILDREN_LOADED;
            }
        } catch (Throwable t) {
            log.error(String.format("PeriodSettingPlugin - addChildRows:\n%s", ThrowableHelper.toString(t)));
        }

        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
        // All four selections are needed to filter by merge structure; without them no rows are
        // inserted and the caller shows the "no valid child" tip.
        if (modelId == null || sceneId == null || yearId == null || periodId == null) {
            return new int[0];
        }
        DynamicObjectCollection orgChildren = PeriodSettingHelper.getOrgChildren(false, LongUtil.toLong(modelId), pid, null, true);
        //判断节点是否参与合并
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(LongUtil.toLong(modelId), LongUtil.toLong(sceneId),
                ((DynamicObject) getModel().getValue("year")).getString("number"), LongUtil.toLong(periodId));
        // The children are filtered first by the merge structure of the scenario, year and period,
        // then by the non-merge organisation rules, before their statuses are read.
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgChildren);
        OrgServiceHelper.dealNoMergeOrgList(orgChildren, modelId, sceneId, yearId, periodId);
        // The "org" property list is used only when no child is left; otherwise statuses are
        // attached and the full list (type null) includes the status columns.
        String entityType = "org";
        if (!orgChildren.isEmpty()) {
            //当前节点成员情景、年、期间下执行状态
            entityType = null;
            orgChildren = queryPeriodManagementEntity(orgChildren, modelId, sceneId, yearId, periodId);
        }
        List<String> properties = PeriodConstant.getProperties(entityType);
        // The rows are inserted under rowKey with pid as their parent; the returned indexes are
        // what queryTreeNodeChildren collapses.
        return TreeEntryEntityUtil.insertTreeEntry(getView(), orgChildren, properties, rowKey, pid, false);
    }

    /**
     * 获取组织执行状态数据
     *
     * @param orgTree      组织集合
     * @param modelId      模型ID
     * @param scenarioId   情景ID
     * @param yearId       年ID
     * @param periodId     期间ID
     * @return 期间管理数据集
     */
    private DynamicObjectCollection queryPeriodManagementEntity(DynamicObjectCollection orgTree, String modelId, String scenarioId,
                                                                String yearId, String periodId) {
        // Rows are created with the grid entry's own type, so every column set below exists on the
        // row.
        EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get("treeentryentity");
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Numbers are collected so that one query with "in" loads the stored records for every
        // organisation at once.
        Set<String> orgNumbers = new HashSet<>();
        for (DynamicObject org : orgTree) {
            orgNumbers.add(org.getString("number"));
        }
        //获取期间管理
        QFBuilder qf = new QFBuilder();
        qf.add("scenario", "=", ConvertUtil.convertStrToLong(scenarioId));
        qf.add("year", "=", ConvertUtil.convertStrToLong(yearId));
        qf.add("period", "=", ConvertUtil.convertStrToLong(periodId));
        qf.add("model", "=", ConvertUtil.convertStrToLong(modelId));
        qf.add("orgnumber", "in", orgNumbers);
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity",
                "id,datastatus,entrystatus,checkstatus,executeaction,operator,optime,org.number,orgnumber", qf.toArray());
        // Records are keyed by orgnumber; if two records share a number, the later one loaded
        // wins.
        Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
        for (DynamicObject mc : docs) {
            mcMap.put(mc.getString("orgnumber"), mc);
        }
        // The CM012 initial-status setting decides the default statuses for organisations that
        // have no stored record.
        boolean initPeriodStatus = ConfigServiceHelper.getCM012InitPeriodStatus(ConvertUtil.convertStrToLong(modelId));
        Set<String> showOrgNumber = new HashSet<>(16);
        for (DynamicObject org : orgTree) {
            // In table style an organisation number already added is skipped, so each number
            // appears once; tree style keeps duplicates.
            if (isShowTable() && !showOrgNumber.add(org.getString("number"))) {
                continue;
            }
            DynamicObject rowObj = new DynamicObject(entityType);
            for (String col : PeriodConstant.getProperties("org")) {
                rowObj.set(col, org.get(col));
            }
            // Defaults without a record: with the initial setting on, data is "A" and entry and
            // check are "A", or "D" for an exchange-rate organisation; with it off, data is "C"
            // and entry and check are "C" or "D". For example, an exchange-rate organisation with
            // the setting off gets C, D, D.
            rowObj.set("datastatus", initPeriodStatus ? "A" : "C");
            rowObj.set("entrystatus", initPeriodStatus ? org.getBoolean("isexchangerate") ? "D" : "A" : org.getBoolean("isexchangerate") ? "D" : "C");
            rowObj.set("checkstatus", initPeriodStatus ? org.getBoolean("isexchangerate") ? "D" : "A" : org.getBoolean("isexchangerate") ? "D" : "C");
            rowObj.set("executeaction", "E");
            // A stored record overrides the defaults for every column listed under
            // "periodsetting".
            if (mcMap.containsKey(org.getString("number"))) {
                DynamicObject mc = mcMap.get(org.getString("number"));
                for (String col : PeriodConstant.getProperties("periodsetting")) {
                    rowObj.set(col, mc.get(col));
                }
            }
            // The member numbered "Entity" gets all status, operator and time columns cleared, so
            // that row never shows a status even if a record exists.
            if ("Entity".equals(org.getString("number"))) {
                rowObj.set("datastatus", null);
                rowObj.set("entrystatus", null);
                rowObj.set("checkstatus", null);
                rowObj.set("executeaction", null);
                rowObj.set("operator", null);
                rowObj.set("optime", null);
            }
            result.add(rowObj);
        }
        return result;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: the saved dimension selections are restored first, then the default
        // organisation, and only then is the grid loaded with them.
        super.afterCreateNewData(e);
        refreshBillByUserSelect(dimKeys, true);
        setDefaultEntityValue(Long.toString(getModelId()), this.getView());
        this.refreshData();
        // Button visibility depends on the model, so it is set after the model selection is
        // restored.
        hideButton();
    }

    // 隐藏按钮开关
    private void hideButton() {
        // The reconciliation buttons and column are shown only when the CM012 child parameter
        // checkstatus is set for the model.
        this.getView().setVisible(ConfigServiceHelper.getBoolChildParam(getModelId(), "CM012", "checkstatus"), "opencheckperiod", "closecheckperiod", "checkstatus");
        // For RPT the adjustment and reconciliation buttons and columns are hidden whatever the
        // parameter says.
        if (this.isRPT()) {
            this.getView().setVisible(Boolean.FALSE, "openadjustperiod", "closeadjustperiod", "entrystatus", "opencheckperiod", "closecheckperiod", "checkstatus");
        }
    }

    /**
     * Single entry point for reloading the grid, used after creation, on refresh, on a style
     * switch and after table-style status changes.
     */
    private void refreshData() {
        loadEntityMember();
    }

    private void setDefaultEntityValue(String modelId, IFormView iFormView) {
        IDataModel iDataModel = iFormView.getModel();
        Object orgId = null;
        // The user's last selections are read for this user and the CM application; only the
        // organisation is used here.
        UserSelectModel userSelectByForm = UserSelectServiceHelper.getUserSelectByForm(RequestContext.get().getUserId(),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ApplicationTypeEnum.CM, " ");
        if (userSelectByForm != null) {
            orgId = userSelectByForm.getOrg();
        }
        // The value is set between beginInit and endInit, so it is applied as initial data rather
        // than as an edit by the user.
        iDataModel.beginInit();
        // A saved organisation is kept only if it is set, is not "0" and exists in the current
        // model's member tree; otherwise the entity is set to null.
        if (orgId == null || "0".equals(orgId) || !existsOrg(orgId, Long.valueOf(modelId))) {
            orgId = null;
        }
        iDataModel.setValue("entity", orgId);
        iDataModel.endInit();
    }

    private boolean existsOrg(Object orgId, Long modelId) {
        // Checks that the member id exists in bcm_entitymembertree for this model.
        return QueryServiceHelper.exists("bcm_entitymembertree", QFilter.of("id = ? and model = ? ", LongUtil.toLong(orgId), modelId).toArray());
    }

    // 按当前选择加载组织成员及其期间状态
    private void loadEntityMember() {
        getPageCache().remove(KEY_ROWINDEX);
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
        String entityId = UserSelectUtil.getF7SelectId(getView(), "entity");
        // The entry is cleared before the selections are checked, so a missing selection leaves an
        // empty grid instead of stale rows.
        getModel().deleteEntryData(TREEENTRYENTITY);
        if (modelId == null || sceneId == null || yearId == null || periodId == null || entityId == null) {
            return;
        }
        QFilter qcf = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
        QFilter qcf1 = new QFilter("id", "=", ConvertUtil.convertStrToLong(entityId));
        DynamicObject root = QueryServiceHelper.queryOne("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(), new QFilter[]{qcf, qcf1});
        // A saved organisation that no longer exists in the model is cleared instead of being
        // loaded.
        if (null == root) {
            getModel().setValue("entity", null);
            return;
        }
        // 校验组织权限
        PermissionService instance = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId));
        Long dimId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity");
        if (instance.hasNoPerm(dimId, LongUtil.toLong(entityId))) {
            getView().showTipNotification(ResManager.loadKDString("当前组织无权，请选择其他有权限的组织。", "PeriodSettingPlugin_27", "fi-bcm-formplugin", new Object[0]));
            getModel().setValue("entity", null);
            return;
        }
        DynamicObjectCollection orgTree = queryEntityData(LongUtil.toLong(modelId), root);
        // queryEntityData always adds the root first, so the list is empty only when the merge
        // structure filters remove even the root.
        if (!orgTree.isEmpty()) {
            List<String> properties = PeriodConstant.getProperties(null);
            //期间管理状态数据
            orgTree = queryPeriodManagementEntity(orgTree, modelId, sceneId, yearId, periodId);
            // Table style writes a flat list in one batch; the operator column is a reference, so
            // its id is written instead of the object.
            if (isShowTable()) {
                BatchInsertService<DynamicObject> bs = new BatchInsertService<>(TREEENTRYENTITY, properties.toArray(new String[0]));
                bs.batchCreateNewEntryRow(getView(), orgTree, mcData -> {
                    List<Object> rowData = new ArrayList<>(10);
                    properties.forEach(p -> {
                        if ("operator".equals(p)) {
                            rowData.add(mcData.getLong(p + ".id"));
                        } else {
                            rowData.add(mcData.get(p));
                        }
                    });
                    return rowData.toArray();
                });
            } else {
                TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
                // Tree style builds the rows starting at the root's level, collapses the returned
                // rows so only the first level is shown, and selects the first row.
                int parentLevel = (Integer) root.get("level");
                int[] re = TreeEntryEntityUtil.createTreeEntryFp(getView(), orgTree, properties, String.valueOf(parentLevel), false);
                treeEntry.setCollapse(false);
                treeEntry.collapse(re);
                treeEntry.selectRows(0);
            }
        }

        // The rebuilt or emptied entry is sent to the client in one update.
        this.getView().updateView(TREEENTRYENTITY);
    }

    DynamicObjectCollection queryEntityData(long modelId, DynamicObject rootOrg) {
        // Returns the root first, then the permitted members below it: all descendants from the
        // member cache in table style, or only direct children in tree style.
        DynamicObjectCollection orgTree = new DynamicObjectCollection();
        orgTree.add(rootOrg);
        long parentId = rootOrg.getLong("id");
        String sceneId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
        // 过滤权限
        QFilter qFilter = new QFilter("model", "=", modelId);
        long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());

        // Only members the user can read or write in the Entity dimension pass this filter.
        qFilter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(orgDimId, "bcm_entitymembertree", "id"));

        if (isShowTable()) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, parentId);
            // Every descendant id of the root is taken from the cached member tree, so table style
            // needs no tree expansion.
            List<Long> ids = new ArrayList<>(orgNode.getAllChildrenIds());
            qFilter.and("id", "in", ids); // 获取全部下级组织
        } else {
            qFilter.and("parent", "=", parentId); // 仅获取下一层
        }
        // 过滤出有权限的方案id（排除汇率方案）
        qFilter.and("cslscheme", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(modelId), true));
        // Results are ordered by dseq and appended after the root.
        orgTree.addAll(QueryServiceHelper.query("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(), qFilter.toArray(), "dseq"));
        // 过滤合并组织
        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, LongUtil.toLong(sceneId), yearNum, LongUtil.toLong(periodId));
        // The whole list, root included, is filtered by the merge structure of the selected
        // scenario, year and period, then by the non-merge organisation rules.
        EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgTree);
        OrgServiceHelper.dealNoMergeOrgList(orgTree, Long.valueOf(modelId), LongUtil.toLong(sceneId), LongUtil.toLong(yearId), LongUtil.toLong(periodId));
        return orgTree;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The year, scenario and period are read up front because the dimension branch needs all
        // three after they have changed.
        String propName = e.getProperty().getName();
        DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
        DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
        DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
        DynamicObjectCollection doc = new DynamicObjectCollection();
        // Status columns edited in the grid by refreshView(Set) return here, so those setValue
        // calls never reload the grid.
        if (PeriodConstant.getProperties(null).contains(propName)) {
            return;
        }
        // Only the first change is read, and its values are cast to DynamicObject, so any property
        // reaching this point is a reference field.
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        // Choosing the same member again, judged by id, changes nothing.
        if (newValue != null && oldValue != null && newValue.getLong("id") == oldValue.getLong("id")) {
            return;
        }

        if ("model".equals(propName)) {
            // The chooseBackModel flag skips the reset; the finally block clears it in either case
            // so it applies to one change only.
            if (getPageCache().get("chooseBackModel") != null) {
                return;
            }
            try {
                // A new model resets all four selections and button visibility, and the old grid
                // rows are dropped.
                propertyChangedModelUse(new ArrayList<String>(allKeys));
                hideButton();
            } finally {
                getPageCache().remove("chooseBackModel");
            }
            getPageCache().remove(KEY_NO_PERM_MEMBERS);
            getModel().deleteEntryData(TREEENTRYENTITY);
        } else if (dimKeys.contains(propName)) {
            // If the base handling of the dimension change returns false, nothing more is done and
            // the grid is not reloaded.
            Boolean isSureReturn = propertyChangedDimUse(propName, newValue, false, false);
            if (!isSureReturn) {
                return;
            }
            // Without all three dimensions no grid can be built, so the organisation is cleared.
            if (getModel().getValue("year") == null || getModel().getValue("scenario") == null || getModel().getValue("period") == null) {
                getModel().setValue("entity", null);
                return;
            }
            // 维度变更时过滤合并树
            DynamicObject entityOld = (DynamicObject) getModel().getValue("entity");
            if (entityOld == null) {
                return;
            }
            doc.add(entityOld);
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(getModelId(), scenarioDy.getLong("id"), yearDy.getString("number"), periodDy.getLong("id"));
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, doc);
            if (doc.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "PeriodSettingPlugin_22", "fi-bcm-formplugin", new Object[0]));
                getModel().setValue("entity", null);
                return;
            }
            // An organisation that does not take part in merging in this period is reported by
            // name.
            DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(doc, getModelId(), scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"));
            if (!noMerge.isEmpty()) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s，在此期间不参与合并。", "PeriodSettingPlugin_24", "fi-bcm-formplugin", new Object[0]), noMerge.get(0).getString("name")));
                // The organisation is cleared whenever CM030 is off; when CM030 is on, the
                // selection is kept.
                if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM030") || (!ConfigServiceHelper.getBoolParam(getModelId(), "CM030") && !ConfigServiceHelper.getNonLeafOfCM030(getModelId()))) {
                    getModel().setValue("entity", null);
                    return;
                }
            }

        } else if ("cslscheme".equals(propName)) {
            // A new consolidation scheme is saved to the user's selection and the organisation is
            // cleared.
            saveUserChangedCslscheme(newValue);
            getModel().setValue("entity", null);
        } else if ("entity".equals(propName)) {
            // 查询变更后的组织是否存在
            long modelId = loadModelId();
            // The chosen organisation must exist in the current model's tree; if not, it is
            // cleared with a tip. The user selection is saved in either case.
            if (null != newValue && modelId > 0L) {
                QFilter changeOrgFilter = new QFilter("model", "=", modelId).and("id", "=", newValue.getLong("id"));
                DynamicObject changeToOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(), changeOrgFilter.toArray());
                if (null == changeToOrg) {
                    getView().showTipNotification(ResManager.loadKDString("当前体系不存在该组织，已重置清空，请重新选择。", "PeriodSettingPlugin_16", "fi-bcm-formplugin", new Object[0]));
                    getModel().setValue("entity", null);
                }
                savetUserSelectWhenOtherChange("entity", new UserSelectModel());
            }

        }
        // Every branch that did not return reloads the grid with the current selections.
        loadEntityMember();
        // doc is non-empty only when the dimension branch kept a remembered organisation; its name
        // then comes from doc after the non-merge handling.
        if (!doc.isEmpty()) {
            OrgUtils.dealNoMergeOrgList(doc, getModel());
            DynamicObject entityDyn = (DynamicObject) getModel().getValue("entity");
            if (entityDyn != null) {
                entityDyn.set("name", doc.get(0).getString("name"));
                getView().updateView("entity");
            }
        } else {
            // Otherwise the entity's displayed name is taken from row 0, which loadEntityMember
            // fills with the root organisation.
            DynamicObject entityDyn = (DynamicObject) getModel().getValue("entity");
            DynamicObject entryRowEntity = getView().getControl(TREEENTRYENTITY).getModel().getEntryRowEntity(TREEENTRYENTITY, 0);
            if (entityDyn != null && entryRowEntity != null) {
                entityDyn.set("name", entryRowEntity.getString("name"));
                getView().updateView("entity");
            }
        }

    }



    @Override
    public long getModelId() {
        // The model id is always read through loadModelId.
        return loadModelId();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) getView().getControl(TREEENTRYENTITY);
        int[] selectRows = treeEntryGrid.getSelectRows();
        // Every item except refresh and the two style switches needs at least one selected row.
        if (!("refresh".equals(key) || "show_table".equals(key) || "show_tree".equals(key)) && selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "PeriodSettingPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // All six open/close items need the CM012 parameter; other items work without it.
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && (key.equals("opendataperiod") || key.equals("closedataperiod") ||
                key.equals("openadjustperiod") || key.equals("closeadjustperiod") || key.equals("opencheckperiod") || key.equals("closecheckperiod"))) {
            getView().showTipNotification(ResManager.loadKDString("使用期间管理功能需开启系统参数，请联系体系管理员前往参数列表开启参数CM012。", "PeriodSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Each open/close key is mapped to the status column it changes and to true for open or
        // false for close.
        switch (key) {
            case "opendataperiod":
                refreshView(treeEntryGrid, "datastatus", true, key);
                break;
            case "closedataperiod":
                refreshView(treeEntryGrid, "datastatus", false, key);
                break;
            case "openadjustperiod":
                refreshView(treeEntryGrid, "entrystatus", true, key);
                break;
            case "closeadjustperiod":
                refreshView(treeEntryGrid, "entrystatus", false, key);
                break;
            case "opencheckperiod":
                refreshView(treeEntryGrid, "checkstatus", true, key);
                break;
            case "closecheckperiod":
                refreshView(treeEntryGrid, "checkstatus", false, key);
                break;
            case "refresh":
                this.refreshData();
                break;
            case "show_tree":
            case "show_table":
                // The style is stored before reloading, because loadEntityMember and
                // queryEntityData read it.
                setShowStyle(key);
                this.refreshData();
                break;
            default:
                break;
        }
    }

    private void setShowStyle(String key) {
        getPageCache().put(SHOW_STYLE, key);
    }

    private boolean isShowTable() {
        // Tree style is the default: any value other than show_table, including none, is tree
        // style.
        return "show_table".equals(getPageCache().get(SHOW_STYLE));
    }

    private void rowClick() {
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
        int[] selects = treeEntry.getSelectRows();
        // The open/close buttons are enabled only when something is selected.
        boolean showBtn = selects.length > 0;
        // In table style, a single selected row numbered "Entity" disables them, because that row
        // has no status.
        if (isShowTable() && selects.length == 1
                && "Entity".equals(getModel().getEntryRowEntity(TREEENTRYENTITY, selects[0]).get("number"))) {
            showBtn = false;
        }
        getView().setEnable(showBtn, new String[]{"opendataperiod", "closedataperiod", "openadjustperiod", "closeadjustperiod", "opencheckperiod", "closecheckperiod"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the range confirmation dialog is handled; it returns the chosen range as an
        // Integer, and null means it was closed without a choice.
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_rangeconfirm")) {
            Integer orgRange = (Integer) evt.getReturnData();
            if (orgRange == null) {
                return;
            }

            TreeEntryGrid treeentry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
            int[] selects = treeentry.getSelectRows();
            // With no selected row left there is nothing to widen, so the cached operation is not
            // applied.
            if (selects.length == 0) {
                return;
            }

            DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
            DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) getModel().getValue("period");

            if (modelDy == null || scenarioDy == null || yearDy == null || periodDy == null) {
                return;
            }

            long modelId = modelDy.getLong("id");
            long sceneId = scenarioDy.getLong("id");
            long yearId = yearDy.getLong("id");
            long periodId = periodDy.getLong("id");

            // The column name and the open/close flag stored by refreshView(grid, ...) are read
            // back here; the column name, such as datastatus, is what modifyStatus receives as
            // operationKey.
            String operationKey = getPageCache().get("selectButton_period");
            boolean switchFlag = Boolean.parseBoolean(getPageCache().get("switch_period"));

            //处理组织的范围数据
            DynamicObjectCollection orgs = dealOrgDataByRange(modelId, sceneId, yearId, periodId,  orgRange);

            //修改组织相关的状态
            modifyStatus(modelId, sceneId, yearId, periodId, operationKey, switchFlag, orgs);
        }
    }


    /**
     * operationKey is a status column name (datastatus, entrystatus or checkstatus). Each
     * organisation is either skipped into a message list or gets a new or updated
     * bcm_periodmanageentity record. The records are then saved, the grid refreshed, logs written
     * and one notification shown.
     */
    private void modifyStatus(long modelId, long sceneId, long yearId, long periodId, String operationKey, boolean switchFlag,  DynamicObjectCollection orgs) {
        Set<String> orgNumbers = new HashSet<>();
        for (DynamicObject org : orgs) {
            // The "Entity" root has no period record, so it is left out of the query.
            if (!"Entity".equals(org.getString("number"))) {
                orgNumbers.add(org.getString("number"));
            }
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("scenario", "=", sceneId);
        qfBuilder.add("year", "=", yearId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("orgnumber", "in", orgNumbers);
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity",
                "id,datastatus,entrystatus,checkstatus,executeaction,operator,optime,org.id,org.number,orgnumber",
                qfBuilder.toArray());
        Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
        for (DynamicObject dmc : docs) {
            mcMap.put(dmc.getString("orgnumber"), dmc);
        }
        Date time = TimeServiceHelper.now();

        List<DynamicObject> dynamicUpdateList = new ArrayList<>(orgs.size());
        List<DynamicObject> dynamicSaveList = new ArrayList<>(orgs.size());

        String msg1 = ResManager.loadKDString("数据期间", "PeriodSettingPlugin_9", "fi-bcm-formplugin", new Object[0]);
        String msg2 = ResManager.loadKDString("调整分录期间", "PeriodSettingPlugin_10", "fi-bcm-formplugin", new Object[0]);
        String msg3 = ResManager.loadKDString("对账期间", "PeriodSettingPlugin_11", "fi-bcm-formplugin", new Object[0]);

        // Any column other than datastatus or entrystatus is labelled as the reconciliation period
        // in the messages.
        String message = operationKey.equals("datastatus") ? msg1 : (operationKey.equals("entrystatus") ? msg2 : msg3);
        // The set is reused: it is cleared here and then holds the numbers already processed, so a
        // repeated organisation is handled once and refreshView(Set) later patches only these
        // rows.
        orgNumbers.clear();
        DynamicObject dyo;

        StringBuilder sbr = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        StringBuilder sbf = new StringBuilder();
        boolean defaultInitPeriod = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        List<String> rateOrgNumberList = new ArrayList<>(10);
        // For example, closing (switchFlag false) an organisation whose stored value is "B" adds
        // it to sbf as already closed; opening one that is "A" also goes to sbf; closing one that
        // is "C" goes to sb as not yet opened.
        for (DynamicObject org : orgs) {
            if (orgNumbers.contains(org.getString("number")) || "Entity".equals(org.getString("number"))) {
                continue;
            }
            DynamicObject mc = null;
            if (mcMap.containsKey(org.getString("number"))) {
                mc = mcMap.get(org.getString("number"));
                String status = mc.getString(operationKey);
                if (!switchFlag && "B".equals(status)) {
                    sbf.append(mc.getString("orgnumber")).append(" ");
                    continue;
                } else if (switchFlag && "A".equals(status)) {
                    sbf.append(mc.getString("orgnumber")).append(" ");
                    continue;
                } else if (!switchFlag && "C".equals(status)) {
                    sb.append(mc.getString("orgnumber")).append(" ");
                    continue;
                } else if ("true".equals(org.getString("isexchangerate")) && ("entrystatus".equals(operationKey) || "checkstatus".equals(operationKey))) {
                    rateOrgNumberList.add(mc.getString("orgnumber"));
                    continue;
                } else if (("entrystatus".equals(operationKey) || "checkstatus".equals(operationKey)) && !"A".equals(mc.get("datastatus"))) {
                    sbr.append(mc.getString("orgnumber")).append(" ");
                    continue;
                }

            } else { // 无对应期间管理记录
                // Without a record, an entry or reconciliation change lists exchange-rate
                // organisations; if the initial-status setting is off, opening goes to sbr and
                // closing goes to sb, and nothing is saved.
                if ("entrystatus".equals(operationKey) || "checkstatus".equals(operationKey)) {
                    if ("true".equals(org.getString("isexchangerate"))) {
                        rateOrgNumberList.add(org.getString("number"));
                        continue;
                    }
                    if (!defaultInitPeriod) {
                        if (switchFlag) {
                            sbr.append(org.getString("number")).append(" ");
                            continue;
                        } else {
                            sb.append(org.getString("number")).append(" ");
                            continue;
                        }
                    }
                }
            }
            // In this branch mc is always null, so a new record takes its organisation number from
            // the grid organisation.
            if (!mcMap.containsKey(org.getString("number"))) {
                dyo = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanageentity");
                dyo.set("model", modelId);
                dyo.set("scenario", sceneId);
                dyo.set("year", yearId);
                dyo.set("period", periodId);
                dyo.set("orgnumber", mc == null ? org.getString("number") : mc.getString("orgnumber"));
            } else {
                dyo = mc;
            }
            orgNumbers.add(org.getString("number"));
            if (dyo != null) {
                // Opening or closing the data period sets the entry and reconciliation statuses to
                // the same value for organisations whose isexchangerate is the string "false";
                // others get "D" for both.
                if ("datastatus".equals(operationKey)) {
                    dyo.set("datastatus", switchFlag ? "A" : "B");
                    if ("false".equals(org.getString("isexchangerate"))) {
                        dyo.set("entrystatus", switchFlag ? "A" : "B");
                        dyo.set("checkstatus", switchFlag ? "A" : "B");
                    } else {
                        dyo.set("entrystatus", "D");
                        dyo.set("checkstatus", "D");
                    }
                    dyo.set("executeaction", switchFlag ? "A" : "B");
                } else if ("entrystatus".equals(operationKey)) {
                    dyo.set("entrystatus", switchFlag ? "A" : "B");
                    // For an entry change, data and reconciliation statuses are copied from the
                    // stored record; without one, they take the default of the initial-status
                    // setting, "A" or "C".
                    String dataStatusFlag;
                    if (mc == null) {
                        dataStatusFlag = defaultInitPeriod ? "A" : "C";
                    } else {
                        dataStatusFlag = mc.getString("datastatus");
                    }
                    dyo.set("datastatus", dataStatusFlag);
                    String checkStatusFlag;
                    if (mc == null) {
                        checkStatusFlag = defaultInitPeriod ? "A" : "C";
                    } else {
                        checkStatusFlag = mc.getString("checkstatus");
                    }
                    dyo.set("checkstatus", checkStatusFlag);

                    dyo.set("executeaction", switchFlag ? "C" : "D");
                } else {
                    dyo.set("checkstatus", switchFlag ? "A" : "B");
                    String dataStatusFlag;
                    if (mc == null) {
                        dataStatusFlag = defaultInitPeriod ? "A" : "C";
                    } else {
                        dataStatusFlag = mc.getString("datastatus");
                    }
                    dyo.set("datastatus", dataStatusFlag);
                    String entryStatusFlag;
                    if (mc == null) {
                        entryStatusFlag = defaultInitPeriod ? "A" : "C";
                    } else {
                        entryStatusFlag = mc.getString("entrystatus");
                    }
                    dyo.set("entrystatus", entryStatusFlag);
                    dyo.set("executeaction", switchFlag ? "F" : "G");
                }
                // One timestamp is shared by all records of this operation; the operator is the
                // current user's id.
                dyo.set("optime", time);
                dyo.set("operator", RequestContext.getOrCreate().getUserId());
            }
            // Existing records go to update and new ones to save, so each list needs its own call
            // below.
            if (mcMap.containsKey(org.getString("number"))) {
                dynamicUpdateList.add(dyo);
            } else {
                dynamicSaveList.add(dyo);
            }
        }

        StringBuilder notificationMessage = new StringBuilder();

        // Messages are joined in a fixed order: blocked by a closed data period, then not yet
        // opened, then already in the requested state.
        if (sbr.length() > 0) {
            String message1 = "entrystatus".equals(operationKey) ? ResManager.loadKDString("组织的数据期间已经关闭，不能单独开启分录期间,如需操作请先打开数据期间。", "PeriodSettingPlugin_12", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("组织的数据期间已经关闭，不能单独开启对账期间,如需操作请先打开数据期间。", "PeriodSettingPlugin_13", "fi-bcm-formplugin", new Object[0]);
            notificationMessage.append(sbr).append(message1);
        }

        if (sb.length() > 0) {
            String message1 = String.format(ResManager.loadKDString("组织的%s为未开启，不能直接关闭，如需关闭请先打开后再关闭。", "PeriodSettingPlugin_13", "fi-bcm-formplugin", new Object[0]), message);
            notificationMessage.append(sb).append(message1);
        }

        if (sbf.length() > 0) {
            String message1;
            if (switchFlag) {
                message1 = String.format(ResManager.loadKDString("组织的%s已经打开，不需要重复打开。", "PeriodSettingPlugin_14", "fi-bcm-formplugin", new Object[0]), message);
            } else {
                message1 = String.format(ResManager.loadKDString("组织的“%s”已经关闭，不需要再关闭。", "PeriodSettingPlugin_15", "fi-bcm-formplugin", new Object[0]), message);
            }
            notificationMessage.append(sbf).append(message1);
        }

        // Saving happens even when messages were collected, so the organisations that passed are
        // changed while the others are only reported.
        if (!dynamicSaveList.isEmpty()) {
            SaveServiceHelper.save(dynamicSaveList.toArray(new DynamicObject[0]));
        }
        if (!dynamicUpdateList.isEmpty()) {
            SaveServiceHelper.update(dynamicUpdateList.toArray(new DynamicObject[0]));
        }
        // Table style reloads from the database; tree style patches the processed rows in place
        // and pushes the grid to the client.
        if (isShowTable()) {
            refreshData();
        } else {
            refreshView(orgNumbers);
            getView().updateView(TREEENTRYENTITY);
        }

        // The log and result names come from the toolbar key cached as "operationKey", not from
        // the column name.
        String opName = getOpName(getPageCache().get("operationKey"));
        try {
            PairList<String, String> logs = new PairList<String, String>();
            String sceneNumber = MemberReader.findScenaMemberById(modelId, sceneId).getNumber();
            String fyNumber = MemberReader.findFyMemberById(modelId, yearId).getNumber();
            String periodNumber = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
            // Each log line starts with the scenario, year and period numbers, followed by the
            // organisation number, the operation name and a success suffix, with one line per
            // saved or updated record.
            String opDesPre = String.format("%s %s %s", sceneNumber, fyNumber, periodNumber);
            if (!dynamicSaveList.isEmpty()) {
                for (DynamicObject record : dynamicSaveList) {
                    String orgNumber = record.getString("orgnumber");
                    String logDes = String.format("%s %s %s%s", opDesPre, orgNumber, opName, ResultStatusEnum.SUCCESS.getName());
                    logs.addPair(opName, logDes);
                }
            }
            if (!dynamicUpdateList.isEmpty()) {
                for (DynamicObject record : dynamicUpdateList) {
                    String orgNumber = record.getString("orgnumber");
                    String logDes = String.format("%s %s %s%s", opDesPre, orgNumber, opName, ResultStatusEnum.SUCCESS.getName());
                    logs.addPair(opName, logDes);
                }
            }
            writeBatchLogs(logs, modelId);
        } catch (Exception e) {
            log.error("batch insert log error:", e);
        }
        // Only one notification is shown: collected messages come first, then the exchange-rate
        // list, and success only when neither exists; the cache keys are cleared on all three
        // paths.
        if (notificationMessage.length() > 0) {
            getView().showTipNotification(notificationMessage.toString());
            removeCacheKey();
            return;
        } else if (rateOrgNumberList.size() > 0) {
            String msg = "entrystatus".equals(operationKey) ? String.format(ResManager.loadKDString("%1$s 汇率组织不适用分录期间管理。", "PeriodSettingPlugin_11", "fi-bcm-formplugin", new Object[0]), String.join(",", rateOrgNumberList)) :
                    String.format(ResManager.loadKDString("%1$s 汇率组织不适用对账期间管理。", "PeriodSettingPlugin_12", "fi-bcm-formplugin", new Object[0]), String.join(",", rateOrgNumberList)) ;
            getView().showTipNotification(msg);
            removeCacheKey();
            return;
        }
        showOpResult(opName, ResultStatusEnum.SUCCESS);
        removeCacheKey();
    }


    /**
     * Applies to the grid the same values modifyStatus wrote, reading the column and flag from the
     * page cache.
     */
    private void refreshView(Set<String> orgNumbers) {
        String key = getPageCache().get("selectButton_period");
        boolean switchFlag = Boolean.parseBoolean(getPageCache().get("switch_period"));
        int size = getModel().getEntryEntity(TREEENTRYENTITY).size();
        int count = 0;
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(TREEENTRYENTITY);
        // For each row whose number was processed, every grid row with the same memberid is found
        // by a full scan and updated, so a member shown in several rows changes in all of them.
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (orgNumbers.contains(dynamicObject.getString("number"))) {
                for (int i = 0; i < size; i++) {
                    if (dynamicObject.get("memberid").equals(getModel().getValue("memberid", i))) {
                        count = i;
                        if ("datastatus".equals(key)) {
                            getModel().setValue("datastatus", switchFlag ? "A" : "B", count);
                            // Only rows whose isexchangerate is the string "false" get their entry
                            // and reconciliation statuses changed here.
                            if ("false".equals(dynamicObject.getString("isexchangerate"))) {
                                getModel().setValue("entrystatus", switchFlag ? "A" : "B", count);
                                getModel().setValue("checkstatus", switchFlag ? "A" : "B", count);
                            }
                            getModel().setValue("executeaction", switchFlag ? "A" : "B", count);
                        } else if ("entrystatus".equals(key)) {
                            getModel().setValue("entrystatus", switchFlag ? "A" : "B", count);
                            getModel().setValue("executeaction", switchFlag ? "C" : "D", count);
                        } else {
                            getModel().setValue("checkstatus", switchFlag ? "A" : "B", count);
                            getModel().setValue("executeaction", switchFlag ? "F" : "G", count);
                        }
                        // Operator and time are set in the grid to match the saved records,
                        // without reloading.
                        getModel().setValue("operator", RequestContext.getOrCreate().getUserId(), count);
                        getModel().setValue("optime", TimeServiceHelper.now(), count);
                    }

                }
            }
        }
    }

    /**
     * Clears the three keys written by refreshView(grid, ...), so the next operation starts
     * without stale values.
     */
    private void removeCacheKey() {
        getPageCache().remove("operationKey");
        getPageCache().remove("selectButton_period");
        getPageCache().remove("switch_period");
    }

    // 根据”仅此组织“、”包含下级“、”包含下级及其子级“获取有权限的组织列表
    private DynamicObjectCollection dealOrgDataByRange(long modelId, long sceneId, long yearId, long periodId,  int orgRange) {
        Set<Long> orgIdSet = new HashSet<>(16);
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
        int[] selects = treeEntry.getSelectRows();
        for (int i : selects) {
            DynamicObject selectOrgDy = getModel().getEntryRowEntity(TREEENTRYENTITY, i);
            long orgId = selectOrgDy.getLong("id");
            orgIdSet.add(orgId);

            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            // Children are only added when the member is found in the cache with a positive id.
            if (orgNode.getId() > 0) {
                if (orgRange == 2) {
                    orgIdSet.addAll(orgNode.getChildrenIds());
                } else if (orgRange == 3) {
                    orgIdSet.addAll(orgNode.getAllChildrenIds());
                }
            }
        }

        //获取有权限的组织列表
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, yearId);
        // The widened ids are reduced to organisations the user has permission on, then filtered
        // by the merge structure of the year number and period.
        DynamicObjectCollection orgList = PeriodSettingHelper.getHasPermOrgListByIds(modelId, orgIdSet);
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, sceneId, fyNode.getNumber(), periodId);
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        return orgList;
    }


    private void refreshView(TreeEntryGrid treeEntryGrid, String key, boolean flag, String operationKey) {
        // Records the operation, then applies it directly or asks for a range first, depending on
        // the style and on whether any selected row is a non-leaf organisation.
        int[] selectRows = treeEntryGrid.getSelectRows();
        boolean existUnitOrg = false;
        for (int i : selectRows) {
            // A selected row whose isleaf value equals the string "false" counts as a parent
            // organisation and makes the range question necessary.
            if (getModel().getEntryRowEntity(TREEENTRYENTITY, i).get("isleaf").equals("false")) {
                existUnitOrg = true;
                break;
            }
        }

        // These keys are written before either path, because modifyStatus, closedCallBack and
        // refreshView(Set) all read them back.
        getPageCache().put("selectButton_period", key);
        getPageCache().put("switch_period", Boolean.toString(flag));
        getPageCache().put("operationKey", operationKey);

        // Table style, or a selection of leaves only, applies the change straight to the selected
        // permitted organisations without asking for a range.
        if (isShowTable() || !existUnitOrg) {
            DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
            DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) getModel().getValue("period");

            if (modelDy == null || scenarioDy == null || yearDy == null || periodDy == null) {
                return;
            }

            long modelId = modelDy.getLong("id");
            long sceneId = scenarioDy.getLong("id");
            long yearId = yearDy.getLong("id");
            long periodId = periodDy.getLong("id");

            Set<Long> orgIdSet = new HashSet<>(selectRows.length);
            for (int i : selectRows) {
                DynamicObject selectOrgDy = getModel().getEntryRowEntity(TREEENTRYENTITY, i);
                long orgId = selectOrgDy.getLong("id");
                orgIdSet.add(orgId);
            }
            DynamicObjectCollection orgList = PeriodSettingHelper.getHasPermOrgListByIds(modelId, orgIdSet);
            this.modifyStatus(modelId, sceneId, yearId, periodId, key, flag, orgList);
            return;
        }

        // Otherwise a modal range dialog opens and closedCallBack continues the operation; a lone
        // "Entity" root row is flagged with isOnlyEntity.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_rangeconfirm");
        if (selectRows.length == 1 && "Entity".equals(getModel().getEntryRowEntity(TREEENTRYENTITY, selectRows[0]).get("number"))) {
            param.setCustomParam("isOnlyEntity", "true");
        }
        param.setCaption(ResManager.loadKDString("操作确认", "PeriodSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "bcm_rangeconfirm"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    private String getOpName(String operationKey) {
        String opName = "";
        // Unknown keys give an empty name, which is then used in the log and result texts as is.
        switch (operationKey) {
            case "opendataperiod":
                opName = OpItemEnum.OPEN_PERIOD.getName();
                break;
            case "closedataperiod":
                opName = OpItemEnum.CLOSE_PERIOD.getName();
                break;
            case "openadjustperiod":
                opName = OpItemEnum.OPEN_ADJUSTPERIOD.getName();
                break;
            case "closeadjustperiod":
                opName = OpItemEnum.CLOSE_ADJUSTPERIOD.getName();
                break;
            case "opencheckperiod":
                opName = OpItemEnum.OPEN_CHECKPERIOD.getName();
                break;
            case "closecheckperiod":
                opName = OpItemEnum.CLOSE_CHECKPERIOD.getName();
                break;
        }
        return opName;
    }

    private void showOpResult(String opName, ResultStatusEnum statusEnum) {
        // Only SUCCESS is passed from modifyStatus; any other status shows the failure text.
        if (statusEnum == ResultStatusEnum.SUCCESS) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "PeriodSettingPlugin_25", "fi-bcm-formplugin", new Object[0]), opName));
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("%s失败。", "PeriodSettingPlugin_26", "fi-bcm-formplugin", new Object[0]), opName));
        }
    }

}
