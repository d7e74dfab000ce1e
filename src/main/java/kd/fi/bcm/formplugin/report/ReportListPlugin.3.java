package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period", "currency", "entity");

    // 无组织树模式
    private boolean withoutOrgTree = false;

    @Override
    @SdkDeprecated
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 保存标记位，标记是否从任务管理菜单打开
        String isFromTaskManage = TaskOpenMenuHelper.getJumpFrom(this.getView().getFormShowParameter().getFormId());
        // The flag is taken from the form id before any early return. It is removed again below,
        // after the user-task tab has been activated.
        this.getPageCache().put("isFromTaskManage", isFromTaskManage);

        // 无组织树模式，则隐藏树和面板
        if (withoutOrgTree) {
            this.getView().setVisible(false, "tabpageap_entity", "flexpanelap24", "flexpanelap231");
            Tab tab = this.getControl("tabap");
            tab.selectTab(isCycleTablesView() ? "ctTabInfo" : "tabpageap_template");
        } else {
            this.getView().setVisible(false, "entity");
        }

        // 提取形态
        String showType = (String) this.getModel().getValue("showtmptype");
        this.getPageCache().put("showtmptype", showType);

        boolean isOpenReportList = false;
        String modelId = "";
        // 其它单据打开报表列表界面 不取多维模型初始化值
        if (this.getFormCustomParam("lefttreetype") != null && this.getFormCustomParam("model") != null) {
            // The "model" custom param must hold a Long here, or the cast throws. With
            // "lefttreetype" present, the passed model overrides the user's last selection.
            modelId = Long.toString((Long) this.getFormCustomParam("model"));
            isOpenReportList = true;
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        }

        // With no model id, the cached id is cleared and initialization stops before any tree, tab
        // or list is touched.
        if (kd.bos.util.StringUtils.isEmpty(modelId)) {
            this.getPageCache().put("KEY_MODEL_ID", null);
            this.getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "ReportListPlugin_4", "fi-bcm-formplugin"));
            return;
        }

        // 从报表查询界面跳转过来，隐藏确定,重置,提交,返回等按钮
        if (this.isFromReportQuery()) {
            this.getView()
                    .setVisible(false, "baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return", "btn_delete", "btn_convert",
                            "initperiodlist", "btn_report_merge", "btn_datacollect", "btn_report_calculate", "btn_stageback", "btn_stagecommit");
        }

        // 默认选中全部
        this.setAllCheckbox(true);
        this.setCheckbox("box_all", true);

        // 排除汇率过程表
        this.getPageCache().put("excludeRate", "true");

        if (isOpenReportList) {
            this.initF7FromExternalPage();
        } else {
            refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
            this.initCslschemeValue(modelId, false);
        }

        // 币种处理
        if (!this.dealCurrencyF7()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前体系没有默认币, 请升级体系。", "ReportListPlugin_5", "fi-bcm-formplugin"));
            return;
        }

        // Re-read from the page cache, so the tree and list below use the cached model id rather
        // than the value resolved earlier.
        modelId = this.getPageCache().get("KEY_MODEL_ID");
        // rpt的模型隐藏合并配置按钮
        if (this.isRPT()) {
            this.getView().setVisible(false, "onekeymerge", "cslscheme", "btn_start_rpa", "btn_rpa_log");
        }
        if (this.isFromReportQuery()) {
            this.getView().setVisible(false, "btn_saveversion", "btn_rpadataimport", "btn_copyhis", "btn_report_merge");
        }
        this.visiableViewControl();

        // 组织视图按钮状态
        String showOrgType = this.getModel().getValue("showorgtype").toString();
        this.getPageCache().put("showorgtype", showOrgType);

        // 初始化界面数据
        if (!StringUtils.isEmpty(modelId)) {

            // Captured before refreshTree, which fills "tabSelected" only when it is absent. An
            // empty value here therefore means first load, and the default tab is chosen below.
            String currentTab = this.getPageCache().get("tabSelected");
            // 刷新树
            this.refreshTree(Long.valueOf(modelId));
            // 没有选中页签时，按默认页签刷新树缓存
            this.refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab)
                    ? (withoutOrgTree
                            ? (isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template")
                            : "tabpageap_entity")
                    : currentTab);

            // 从其它单据打开报表列表，默认在对应组织树页签进行查询
            if (isOpenReportList && this.getFormCustomParam("lefttreetype") != null) {
                String tab = (String) this.getFormCustomParam("lefttreetype");
                // Only switches when no tab was chosen before. The entity tab is skipped because
                // the entity tab needs no switch.
                if (StringUtil.isEmptyString(currentTab) && !"tabpageap_entity".equals(tab)) {
                    Tab tabAp = this.getControl("tabap");
                    tabAp.activeTab(tab);
                    tabAp.selectTab(tab);
                }
            }
            this.loadTemplateSelectNode();
            // 刷新列表
            this.refreshBillList(this.getF7id(null));
        }
        // Failures while finding the selected org node are only logged, so the remaining buttons
        // and tabs are still set up.
        try {
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(getSelectTreeNodeId());
            if (orgNode != null) {
                setBtnVisableBySelectOrg(orgNode, this.getView().getEntityId());
            }
        } catch (Exception exp) {
            log.error(exp);
        }

        // 分级组织方案控制隐藏按钮、提示
        this.checkGradeOrgScheme();

        this.getView().setEnable(false, "btn_rpadataimport");

        // 是否展示我的任务页签
        TaskReportHelper.showUsertaskTabpage(this.getView(), isCycleTablesView(), "tabpageap_usertask");
        // 是否从任务管理菜单打开
        if (this.getPageCache().get("isFromTaskManage") != null) {
            Tab tabAp = this.getControl("tabap");
            tabAp.activeTab("tabpageap_usertask");
            this.getPageCache().remove("isFromTaskManage");
        }

        if (this.isRPT()) {
            Map<String, Object> map = new HashMap<>();
            map.put("text", new LocaleString(ResManager.loadKDString("流程处理", "ReportListPlugin_168", "fi-bcm-formplugin")));
            this.getView().updateControlMetadata("btn_merge", map);
        }

        // 检查按组织按钮状态
        setOrgCommitArchiveEnable();

        this.getView().setVisible(!GuidePageUtils.isFromGuide(getView()), "baritemap_exit");

        // The commit-version log button shows only when model parameter CM069 is true.
        this.getView().setVisible(ParamSettingServiceHelper.getBoolean(getModelId(), "CM069"), "btn_commitrptverlog");

    }

    /**
     * 是否展示“打开方式”列
     */
    private boolean visibleOpenWay() {
        // Returns true only when a saved layout entry has listFieldKey "openway" and its "visible"
        // is not "0". A missing "visible" counts as visible. No setting, bad JSON or a non-object
        // entry gives false.
        try {
            String key = "openway";
            String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), "bcm_reportlistentitylay");
            if (org.apache.commons.lang3.StringUtils.isEmpty(setting)) {
                return false;
            }
            JSONArray array = JSON.parseArray(setting);
            Optional<Object> openWayObj = array.stream().filter(obj -> key.equals(((JSONObject) obj).getString("listFieldKey"))).findFirst();
            if (openWayObj.isPresent() && openWayObj.get() instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) openWayObj.get();
                if (!"0".equals(jsonObject.getString("visible"))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.error(e);
            return false;
        }
    }


    @Override
    @SdkDeprecated
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    /**
     * The three views are exclusive: cycle tables, stage, otherwise template. Each view's toolbar
     * item and tree tab are toggled together.
     */
    protected void visiableViewControl() {
        boolean isCycleTablesView = this.isCycleTablesView();
        boolean isStageView = this.isStageView();
        this.getView().setVisible(isCycleTablesView, "cycletable_viewap");
        this.getView().setVisible(!isCycleTablesView && !isStageView, "template_viewap");
        this.getView().setVisible(isStageView, "stage_viewap");

        this.getView().setVisible(isCycleTablesView, "tabpageap_cycletables");
        this.getView().setVisible(!isCycleTablesView && !isStageView, "tabpageap_template");
        this.getView().setVisible(isStageView, "tabpageap_stage");

    }

    /**
     * At most one flag becomes "true". An unknown item key sets all three to "false", which shows
     * the template view.
     */
    protected void updateViewItemClickCache(String itemKey) {
        this.getPageCache().put("is_cycletables_view_key", Boolean.toString("cycletable_view".equals(itemKey)));
        this.getPageCache().put("is_template_view_key", Boolean.toString("template_view".equals(itemKey)));
        this.getPageCache().put("is_stage_view_key", Boolean.toString("stage_view".equals(itemKey)));
    }

    private void loadTemplateSelectNode() {
        String currentTab = this.getPageCache().get("tabSelected");
        // Only runs on the entity tab when the caller passed "templateselectedNodeId".
        if (ReportLeftTreeTabEnum.ENTITY.getKey().equals(currentTab) && this.getFormCustomParam("templateselectedNodeId") != null) {
            Label orgLabel = (Label) this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin");
                this.treeNodeClickCache(OpenReportListHelper.getTemplateselectedNodeId(this.getView()), "treeview_template");
                TabInfo tabInfo = this.getTabInfo("tempTabInfo");
                // The label is left unchanged while the selected template node is the root
                // category.
                if (!tabInfo.getName().equals(ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin"))) {
                    orgLabel.setText(tempMessage + tabInfo.name);
                    this.getView().updateView("templatelabel");
                }
            }
        }

    }

    /**
     * 检查当前体系是否有默认币
     */
    private boolean dealCurrencyF7() {
        boolean dealStatus = true;
        QFilter qf = QFilter.of("model =? and dimension.number=? and number=?", getModelId(), DimTypesEnum.CURRENCY.getNumber(), "DC");
        DynamicObject cur = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]{qf});
        if (cur == null) {
            dealStatus = false;
        }
        return dealStatus;
    }

    /**
     * 是否从报表查询界面打开
     */
    protected boolean isFromReportQuery() {
        String used = (String) this.getView().getFormShowParameter().getCustomParam("used");
        return "queryreport".equals(used);
    }

    /**
     * 是否以cwpreport用途打开
     */
    private boolean isCWPReport() {
        String used = (String) this.getView().getFormShowParameter().getCustomParam("used");
        return "cwpreport".equals(used);
    }

    /**
     * A missing period counts as non-leaf.
     */
    protected boolean isLeafPeriod() {
        DynamicObject period = (DynamicObject) this.getValue("period");
        if (period == null) {
            return false;
        }
        return period.getBoolean("isleaf");
    }

    private void refreshTree(Long modelid) {
        // Falls back to the model field when no id is given.
        if (modelid == null) {
            DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
            if (modelDynamicObject != null) {
                modelid = modelDynamicObject.getLong("id");
            }
        }
        String currentTab = this.getPageCache().get("tabSelected");
        // The current tab and its tree control key are cached only once. Later calls reuse them.
        if (currentTab == null) {
            Tab tab = this.getControl("tabap");
            currentTab = tab.getCurrentTab();
            this.getPageCache().put("tabSelected", currentTab);
            // 将左树形id put进缓存
            this.getPageCache().put("treeEntity", this.getTabMap(currentTab).get("tree_key"));
        }
        // Without a model or a consolidation scheme the tree is emptied and nothing is built.
        if (modelid == null || this.getModel().getValue("cslscheme") == null) {
            TreeView tree = this.getControl(this.getPageCache().get("treeEntity"));
            tree.deleteAllNodes();
            return;
        }
        buildLeftTree(currentTab);

    }

    private void buildLeftTree(String currentTab) {
        String formId = this.getView().getFormShowParameter().getFormId();
        AbstractTreeNode<Object> root = buildTreeCache(currentTab);
        if (root != null) {
            // Real parent org names are saved only for the entity tab of these three list forms.
            // An absent thread cache entry gives an empty map.
            if ("tabpageap_entity".equals(currentTab) && formId != null && ("bcm_report_list".equals(formId)
                    || "bcm_cslreport_list".equals(formId) || "bcm_report_search".equals(formId))) {
                // 记录父组织真实名称
                Map<String, String> treeCacheMap = (Map<String, String>) ThreadCache.get("orgrealnames", HashMap::new);
                this.getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(treeCacheMap));
            }

            initTree(root, currentTab);
        } else {
            // A null root on the user-task tab means that tab is filled by TaskReportHelper
            // instead of a tree.
            if ("tabpageap_usertask".equals(currentTab)) {
                // 我的任务
                String orgScope = (String) this.getModel().getValue("combofield");
                TaskReportHelper.refreshUserTaskByImmediate(this, "tabpageap_usertask", getModelId(), this.getTabInfo("orgTabInfo").name, this.getTabInfo("orgTabInfo").id, isCycleTablesView(), getF7id(null),isShowCTStatus(),orgScope);
            }
        }
    }

    /**
     * 按缓存中的模板编码过滤模板树节点
     */
    private void mergeTemplateIds(AbstractTreeNode<Object> root) {

        // No cached template number set, or an empty one, leaves the tree unfiltered.
        if (this.getPageCache().get("templateNumberSet") == null) {
            return;
        }
        Set<String> templateNumberSet = SerializationUtils.fromJsonString(this.getPageCache().get("templateNumberSet"), Set.class);
        if (CollectionUtils.isEmpty(templateNumberSet)) {
            return;
        }

        List<ITreeNode<Object>> children = root.getChildren();
        this.dealRootChildren(templateNumberSet, children);
    }

    private void dealRootChildren(Set<String> templateNumberSet, List<ITreeNode<Object>> children) {
        List<ITreeNode<Object>> removeList = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            ITreeNode<Object> node = children.get(i);
            // The first non-template node ends processing of this level, and nodes already
            // collected at this level are not removed.
            if (!(node instanceof TemplateTreeNode)) {
                return;
            }
            // A branch whose children were all filtered out is removed too, so no empty folders
            // remain.
            if (!CollectionUtils.isEmpty(node.getChildren())) {
                // 处理过程
                this.dealRootChildren(templateNumberSet, node.getChildren());
                if (CollectionUtils.isEmpty(node.getChildren())) {
                    removeList.add(node);
                }
            } else {
                // 没有儿子节点 非周期表时要判断是否有权限模板
                if (!this.isCycleTablesView() && !templateNumberSet.contains(((TemplateTreeNode) node).getNumber())) {
                    removeList.add(node);
                }
            }
        }
        // Removal happens after the loop, so indexing over children is not disturbed.
        if (!CollectionUtils.isEmpty(removeList)) {
            children.removeAll(removeList);
        }
    }

    /**
     * Get the tree construction data
     */
    private DynamicObjectCollection getTreeListORM(String currentTab, Long modelid) {
        DynamicObjectCollection doc = null;
        // Any other tab returns null.
        switch (currentTab) {
            case "tabpageap_template" :
                // Catalogs come from the permission-cross path only when that option is on and an
                // org is selected.
                if (ConfigServiceHelper.getBoolParam(modelid, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) && this.hasSelectOrg()) {
                    doc = TemplatePermCrossUtil.getCatalogDyos(modelid);
                } else {
                    doc = TemplatePermCrossUtil.hasPermCatalogs(modelid, "bcm_templatecatalog", null);
                }
                return doc;

            case "tabpageap_cycletables" :
                doc = getCTTreeListORM();
                return doc;

            case "tabpageap_stage" :
                ReportListContextProvider provider = new ReportListContextProvider(this, false);
                ReportListContext context = provider.getReportListContext(this, false);
                // Without a report list context the stage tree gets no data.
                if (context == null) {
                    return doc;
                }
                doc = StageServiceHelper.queryModelSceneStages(getModelId(), context.getScenarioDy().getLong("id"));
                return doc;

            default :
                return doc;
        }
    }

    private DynamicObjectCollection getCTTreeListORM() {
        DynamicObjectCollection doc = null;
        // The root row is OR-ed into the final filter, so the tree always keeps its root.
        QFilter rootFilter = new QFilter("model", "=", Long.valueOf(getModelId())).and("number", "=", "root");
        try {
            this.checkmodel();
        } catch (Exception e) {
            // 报表权限类型时 如果组织类型权限和组织单选权限只选择一个的情况下，没有设置选中组织
            // 下面抛出异常，先这里加个补丁处理
            return ReportListUtil.getCollection("bcm_cycletable", new QFilter[]{rootFilter}, "sequence");
        }
        TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        // A missing cached org tree means the user has no org member permission. A tip is shown
        // and null returned.
        if (tm == null) {
            getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin"));
            return null;
        }

        OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
        Set<Long> orgIds = this.getSelectedOrgIds(orgroot);
        Set<Long> orgrange = getOrgRangeBaseMember(orgIds);

        // The user-task tab takes every cycle table of the model. Other tabs take only tables
        // distributed to the selected orgs' range.
        Set<Long> cycleTablesSetDisByOrg = isTabUserTask() ? TaskReportHelper.getAllCycleTables(Long.valueOf(getModelId())) : CycleTablesServiceHelper.getCycleTablesSetDisByOrg(Long.valueOf(getModelId()), orgrange);
        // No tables leaves the tree without data.
        if (cycleTablesSetDisByOrg == null || cycleTablesSetDisByOrg.isEmpty()) {
            return doc;
        }
        // Adds tables already reported for the orgs into this set in place.
        getExitCtReport(orgrange, cycleTablesSetDisByOrg);

        QFilter qFilter = new QFilter("id", "in", cycleTablesSetDisByOrg);

        HashMap<String, Long> f7id = this.getF7id(null);
        if (f7id != null) {
            // Restricts to the selected scenario when F7 ids exist.
            qFilter.and("scenario", "=", f7id.get("scenariof7id"));
        }

        doc = TemplatePermCrossUtil.hasPermCatalogsByDB(getModelId(), "bcm_cycletable", qFilter.or(rootFilter));
        return doc;
    }

    /**
     * 取出方案，年，期间过滤上报过的数据表
     */
    private void getExitCtReport(Set<Long> orgrange, Set<Long> cycleTablesSetDisByOrg) {
        HashMap<String, Long> f7id = this.getF7id(null);
        IDataModel dataModel = this.getModel();

        // 币种是否EC或DC
        DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
        // EC and DC both mean the org's own currency, so reports are then matched per org instead
        // of against one fixed currency.
        boolean isEcCurrency = false;
        if (currencyDyn != null) {
            DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
            currencyF7model.getLong("id");
            isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
        }

        // 组织功能币种
        Map<Long, Pair<Long, String>> orgId2CyDys = new HashMap<>(16);
        if (isEcCurrency) {
            orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(getModelId(), orgrange.stream().collect(Collectors.toList()));
        }

        // Reports matching the F7 selection, limited to the org range.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_cycletablereport", "entity,cycletable,currency", new QFilter[]{getFilter(f7id), new QFilter("entity", "in", orgrange)});

        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            for (DynamicObject dyo : dynamicObjects) {
                long orgId = dyo.getLong("entity");

                // Under EC/DC, a report is skipped when its currency differs from the org's entry
                // in orgId2CyDys. Orgs without an entry are not filtered.
                if (isEcCurrency && !orgId2CyDys.isEmpty() && orgId2CyDys.containsKey(orgId)
                        && dyo.getLong("currency") != orgId2CyDys.get(orgId).p1) {
                    continue;
                }
                // Mutates the caller's set, which then feeds the id filter of the cycle-table
                // query.
                cycleTablesSetDisByOrg.add(dyo.getLong("cycletable"));
            }
        }
    }


    /**
     * 展开树形节点的儿子节点
     */
    private void expandTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        String curNodeId = (String) treeNodeEvent.getNodeId();
        // Children are filled lazily at expansion time. Icons are then rebuilt over the whole
        // root, so newly shown nodes get one too.
        TreeNode expandNode = treeModel.fillAndExpandChildren(treeView, curNodeId);

        // 组织树加载后生成组织前景色icon
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isBuildOrgTreeNodeIcon")) {
            this.buildOrgTreeNodeIcon((AbstractTreeNode<Object>) treeModel.getRoot(), treeModel, expandNode);
        }
    }
}
