package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
        IRefreshList, MainPage {
    private boolean withoutOrgTree = false;




    /**
     * 构建，缓存树
     */
    private AbstractTreeNode<Object> buildTreeCache(String currentTab) {
        String showType = getShowType();
        if (StringUtils.equals("tabpageap_template", currentTab)
                || StringUtils.equals("tabpageap_stage", currentTab)
                || StringUtils.equals("tabpageap_cycletables", currentTab)
                || StringUtils.equals("tabpageap_usertask", currentTab)) {
            DynamicObjectCollection rootNodecollection = getTreeListORM(currentTab, getModelId());
            AbstractTreeNode<Object> root;
            // When there are no rows, nothing is cached and null is returned, after the tip.
            if (rootNodecollection == null || rootNodecollection.isEmpty()) {
                showNullTreeTip(currentTab);
                return null;
            }
            // This synthetic root has id "root", which cacheTabInfo skips when recording the
            // selected node.
            root = (AbstractTreeNode) new TemplateTreeNode("root", ResManager.loadKDString("全部", "ReportListPlugin_83", "fi-bcm-formplugin",
                    new Object[0]));
            // 模板 和套表需要把模板架构也加载出来
            if (StringUtils.equals("tabpageap_template", currentTab) || StringUtils.equals("tabpageap_cycletables", currentTab)) {
                // 获取有查看权限的模板id
                QFilter qFilter = TemplatePermCrossUtil.getCommonTemplateQfilter(true, getModelId(), true);
                // 根据模板树选中模板过滤查询的模板
                GuidePageUtils.filterCatalogTree(this.getView(), qFilter);
                // 获取上方过滤成员
                HashMap<String, Long> f7IdMap = getF7id(null);
                Set<Long> rTempIds = new HashSet<>(16);

                boolean isCycleTables = StringUtils.equals("tabpageap_cycletables", currentTab);
                boolean flag = false;
                // Cycle tables skip this version filter and work out their template ids from org
                // distribution below.
                if (f7IdMap != null && !isCycleTables) {
                    flag = true;
                    TemplatePermCrossUtil.getTemplateQFilterForReportList(qFilter, rTempIds, f7IdMap);
                }
                Set<Long> orgrange = new HashSet<>(10);
                Map<Long, Set<Long>> disMaps = new HashMap<>(16);
                if (hasSelectOrg() && isCycleTables) {
                    // 获取当前组织树上的组织成员
                    TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
                    OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
                    Set<Long> orgIds = getSelectedOrgIds(orgroot);

                    orgrange = getOrgRangeBaseMember(orgIds);
                    Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(getModelId(), isFromReportQuery(), false);
                    // 该模型下所有套表对应的组织
                    disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
                    // Drops distribution entries whose orgs are outside orgrange, so the key set
                    // holds only templates reachable from the selected orgs.
                    disMaps = delNoOrgMember(disMaps, orgrange);
                    Set<Long> tempIds = new HashSet<>();
                    tempIds.addAll(disMaps.keySet());
                    // 从报表获取所有的模板
                    DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),
                            "bcm_reportentity", "id,template.id", new QFilter[]{new QFilter("entity", "in", orgrange),
                                    getFilter(getF7id(null)), getReportTypeFilter()}, null);
                    // Templates that already have a report for an org in range are kept even when
                    // they are no longer distributed there.
                    if (reportColls != null) {
                        Set<Long> exitReportTmpIds = reportColls.stream().map(r -> r.getLong("template.id"))
                                .collect(Collectors.toSet());
                        tempIds.addAll(exitReportTmpIds);
                    }
                    // This replaces any earlier set. For cycle tables the ids are the versioned
                    // forms of distributed templates plus templates that already have reports.
                    rTempIds = new HashSet<>(16);
                    if (f7IdMap != null) {
                        // Maps each source template id to its versioned id for the selected model,
                        // year and period. Only the mapped values go on to filterNoPermTemplates.
                        Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
                                f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tempIds);
                        Set<Long> orgrange_final = new HashSet<>(orgIds);
                        orgrange_final.addAll(orgrange);
                        // The returned value is discarded. The call only matters for its entry
                        // under "org_curr" in the thread cache, keyed for both the selected orgs
                        // and their base members.
                        ThreadCache.get("org_curr", () -> DimensionUtil.getCurrencyDynasByModelId(getModelId(), orgrange_final,
                                f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id")));
                        rTempIds = new HashSet<>(source2Right.values());
                        handleTemplates(rTempIds);
                        flag = true;
                    }
                }
                // flag tells the filter whether rTempIds was filled by a version or distribution
                // step. isFromReportQuery only counts for cycle tables; other tabs always pass
                // true.
                TemplatePermCrossUtil.filterNoPermTemplates(qFilter, rTempIds, getModelId(), isCycleTables,
                        isCycleTables ? isFromReportQuery() : true, flag);
                if (withoutOrgTree) {
                    root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) (Object) root, showType);
                } else if (isCycleTables) {
                    Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
                    Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
                    QFilter currencyfilter = booleanQFilterPair.p2;
                    boolean isEcCurrency = booleanQFilterPair.p1;
                    root = (AbstractTreeNode) TreeBuilder.getCycleTablesTree(rootNodecollection, (TemplateTreeNode) (Object) root, () -> new QFilter[]{qFilter},
                            showType, null, getModelId(), orgrange, getFilter(getF7id(null)), rTempIds, isEcCurrency,
                            org_curr, currencyfilter, isFromReportQuery());
                } else {
                    root = (AbstractTreeNode) TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) (Object) root, () -> {
                        return new QFilter[]{qFilter};
                    }, showType, null);
                    // An empty template tree still shows the tip, and the empty root is still
                    // cached.
                    if (root != null && root.getChildren().isEmpty()) {
                        showNullTreeTip(currentTab);
                    }
                }
                root = (AbstractTreeNode) TreeBuilder.setOpen(root);
            } else if (StringUtils.equals("tabpageap_stage", currentTab)) {
                // The root was just created with id "root", so the stage tree always gets a root
                // with id "0" that keeps the localized name.
                if ("root".equals(root.getId())) {
                    root = (AbstractTreeNode) new TemplateTreeNode("0", root.getName(), "root", false);
                }
                root = (AbstractTreeNode) TreeBuilder.getStageTreeRoot(rootNodecollection, (TemplateTreeNode) (Object) root, showType);
            }
        } else {// 组织
            // The org tab reads its own display type and does not use getShowType.
            showType = getPageCache().get("showorgtype");
            OrgTreeNode root = initOrgTree(getModelId(), showType, false, true);
            if (root == null) {
                showNullTreeTip(currentTab);
                return null;
            }
            fillReportStatus(root);
            fillDisposedMark(root);
            // When the root is the entity dimension node, its first child is expanded instead, so
            // the second level opens. The root itself is expanded only when it has no children.
            if (DimTypesEnum.ENTITY.getNumber().equals(root.getNumber())) {
                if (root.getChildren() != null && !root.getChildren().isEmpty()) {
                    TreeBuilder.setOpen((ITreeNode) root.getChildren().get(0));
                } else {
                    TreeBuilder.setOpen(root);
                }
            } else {
                TreeBuilder.setOpen(root);
            }
            // The org tab caches and returns here. Template-style tabs fall through to the shared
            // cacheRoot below.
            cacheRoot(currentTab, (AbstractTreeNode) root);
            return (AbstractTreeNode) root;
        }
        // For the user-task tab, the bare synthetic root with no children is what gets cached.
        cacheRoot(currentTab, root);

        return root;
    }

    /**
     * The stage view always uses display type "2".
     */
    private String getShowType() {
        if (isCycleTablesView()) {
            return getPageCache().get("showcttype");
        }
        if (isStageView()) {
            return "2";
        }
        return getPageCache().get("showtmptype");
    }

    /**
     * 处理模板（移除被页面维度过滤的模板）
     *
     * @param rTempIds 模板id集合
     */
    private void handleTemplates(Set<Long> rTempIds) {
        List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), false);
        for (TemplateModel templateModel : templateModelList) {
            boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
            if (flag) {
                rTempIds.remove(templateModel.getId());
            }
        }
    }

    private void showNullTreeTip(String currentTab) {
        // The user-task tab never clears its tree or shows a tip.
        if ("tabpageap_usertask".equals(currentTab)) {
            return;
        }
        Map<String, String> tabMap = getTabMap(currentTab);
        String treeId = getPageCache().get("treeEntity");
        treeId = StringUtil.isEmptyString(treeId) ? "treeview_entity" : treeId;
        TreeView tree = this.getControl(treeId);

        // The tree is cleared only when it is the tree bound to this tab.
        if (tabMap != null && treeId.equals(tabMap.get("tree_key"))) {
            tree.deleteAllNodes();
        }
        // The tip shows at most once per thread, and not at all while "isnotips" is set in the
        // page cache.
        if (getPageCache().get("isnotips") == null && ThreadCache.get("istiped") == null) {
            if ("treeview_entity".equals(currentTab)) {
                this.getView().showTipNotification(
                        isCycleTablesView()
                                ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有套表权限。请前往报表模板页面进行设置。", "ReportListPlugin_144", "fi-bcm-formplugin",
                                new Object[0])
                                : ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(
                        isCycleTablesView()
                                ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有套表权限。请前往报表模板页面进行设置。", "ReportListPlugin_144", "fi-bcm-formplugin",
                                new Object[0])
                                : ResManager.loadKDString("当前用户无可编制的报表。", "ReportListPlugin_143", "fi-bcm-formplugin",
                                new Object[0]));
            }
            ThreadCache.put("istiped", 1);
        }
    }

    /**
     * 缓存根节点
     */
    private void cacheRoot(String currentTab, AbstractTreeNode<Object> root) {
        if (root != null) {
            cacheTabInfo(root, currentTab);
            root.SetIsOpened(true);
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.ache2page(getPageCache(), getTabMap(currentTab).get("cache_key"));
        }
    }

    /**
     * 根据所选币种获取过滤条件和组织-币种对应关系
     */
    private Pair<Boolean, QFilter> dealEcOrDc(Set<Long> orgrange, Map<Long, Pair<Long, String>> org_curr) {
        HashMap<String, Long> map = getF7id(null);
        boolean isEcCurrency = false;
        QFilter currencyfilter = new QFilter("1", "=", 1);
        if (map != null) {
            IDataModel dataModel = getModel();
            DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
            if (currencyDyn != null) {
                DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
                isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number"))
                        || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
                if (!isEcCurrency) {
                    currencyfilter.clearNests();
                    currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
                    orgrange.forEach(id -> {
                        Pair p = org_curr.put(id, Pair.onePair(currencyF7model.getLong("id"),
                                currencyF7model.getString("number")));
                    });
                } else {
                    Map<Long, DynamicObject> currencyDynasByModelId = DimensionUtil.getCurrencyDynasByModelId(map.get("modelf7id"),
                            orgrange, map.get("yearf7id"), map.get("periodf7id"));
                    currencyDynasByModelId.entrySet().forEach(entry -> {
                        DynamicObject dynamicObject = entry.getValue();
                        org_curr.put(entry.getKey(), Pair.onePair(dynamicObject.getLong("id"), dynamicObject.getString("number")));
                    });
                }
            }
        }
        return Pair.onePair(isEcCurrency, currencyfilter);
    }

    /**
     * 缓存页签信息
     */
    private void cacheTabInfo(AbstractTreeNode<Object> root, String cacheTab) {
        TreeNode treeNode = findCacheNode(root, cacheTab, null);
        String cacheTabinfo = getTabMap(cacheTab).get("tabinfo_key");
        TabInfo tabInfo = getTabInfo(cacheTab);
        if (!treeNode.getId().equals("root")) {
            tabInfo.id = Long.parseLong(treeNode.getId());
            tabInfo.name = treeNode.getText();
            try {
                this.getPageCache().put(cacheTabinfo, SerializationUtils.toJsonString(tabInfo));
            } catch (KDException e) {
                log.error(e);
            }
            if (!"tabpageap_entity".equals(cacheTab)) {
                Label orgLabel = (Label) this.getView().getControl("templatelabel");
                if (orgLabel != null) {
                    String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9",
                            "fi-bcm-formplugin", new Object[0]);
                    String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112",
                            "fi-bcm-formplugin", new Object[0]);
                    orgLabel.setText((isCycleTablesView() ? ctMessage : tempMessage) + getTabInfo(getTabLabelInfo()).name);
                }
            } else if (ThreadCache.get("itemclick_refresh") != null) {
                this.refreshTabInfo(getPageCache().get("tabSelected"));
                ThreadCache.remove("itemclick_refresh");
            }

        }
    }

    /**
     * Template and stage tabs share the "rlist" row cache and "rfocus" focus key. An unknown tab
     * maps every key to null.
     */
    private Map<String, String> getTabMap(String tabpageap) {
        Map<String, String> map = new HashMap<>(10);
        String tree = null, tabInfo = null, cache = null, rowcache = null, focus = null;
        switch (tabpageap) {
            case "tabpageap_template":
                tabInfo = "tempTabInfo";
                tree = "treeview_template";
                cache = "cache_treetemplate";
                rowcache = "rlist";
                focus = "rfocus";

                break;
            case "tabpageap_entity":
                tabInfo = "orgTabInfo";
                tree = "treeview_entity";
                cache = "cache_treeentity";
                rowcache = "llist";
                focus = "lfocus";

                break;
            case "tabpageap_stage":
                tabInfo = "stageTabInfo";
                tree = "treeview_stage";
                cache = "cache_treestage";
                rowcache = "rlist";
                focus = "rfocus";
                break;
            case "tabpageap_cycletables":
                tabInfo = "ctTabInfo";
                tree = "treeview_cycletables";
                cache = "cache_treecycletables";
                rowcache = "clist";
                focus = "cfocus";
                break;
            case "tabpageap_usertask":
                tabInfo = "tabpageap_usertask_tabinfo";
                tree = "tabpageap_usertask_tree";
                cache = "tabpageap_usertask_cache";
                rowcache = "tabpageap_usertask_rowcache";
                focus = "tabpageap_usertask_focus";
                break;
            default:
                break;
        }
        map.put("tree_key", tree);
        map.put("tabinfo_key", tabInfo);
        map.put("cache_key", cache);
        map.put("focus_key", focus);
        map.put("rowcache_key", rowcache);
        return map;
    }



    /**
     * Returns true when no org is selected. Otherwise it reports whether the org's flow is
     * submitted.
     */
    private boolean checkMCStatus() {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        DynamicObject orgDy = getSelectedEntity();
        boolean result = true;
        if (orgDy != null) {
            String orgId = orgDy.getString("id");
            McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
            result = mcStatus.getFlow().isSubmit();

        }
        return result;
    }


    /**
     * 获取导入需要的报表状态
     *
     * @param reportList 报表列表
     */
    private void setAllReportStatus4Import(List<DynamicObject> reportList) {
        // Clears the previous value first, so a stale map cannot outlive this call.
        this.getPageCache().put("all4Import", null);
        Map<Long, String> all4Import = new HashMap<>(16);
        for (DynamicObject report : reportList) {
            if (ReportStatusEnum.UNWEAVE.status().equals(report.getString("reportstatus")) ||
                    ReportStatusEnum.WEAVING.status().equals(report.getString("reportstatus")) ||
                    ReportStatusEnum.BACK.status().equals(report.getString("reportstatus"))
            ) {
                // Only unweave, weaving and back statuses are kept. Keys are template ids, so a
                // later report with the same template overwrites an earlier one. An empty list
                // stores "{}".
                all4Import.put(report.getLong("template"), report.getString("reportstatus"));
            }
        }
        this.getPageCache().put("all4Import", JSON.toJSONString(all4Import));
    }

    /**
     * 检查是否选择了某些维度
     *
     * @param needOrg 是否需要判断组织
     */
    private boolean checkDimOfUserSelected(boolean needOrg) {
        // 没有选择体系返回
        String modelid = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            return false;
        }

        // 获取模型下拉所选的值
        IDataModel dataModel = getModel();
        DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
        if (scenceDyn == null) {
            return false;
        }
        DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
        if (yearDyn == null) {
            return false;
        }
        DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
        if (periodDyn == null) {
            return false;
        }
        if (needOrg && getSelectedEntity() == null) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // 设置导出文件名
        LocalDate now = LocalDate.now();

        // The month and day are joined without padding. For example, 5 March gives "35", while 1
        // December and 21 January both give "121".
        String fileName = String.format(
                ResManager.loadKDString("引出列表_报表编制_%1$s%2$s", "ReportListPlugin_117", "fi-bcm-formplugin", new Object[0]),
                now.getMonthValue(), now.getDayOfMonth());
        e.setFileName(fileName);
    }
}
