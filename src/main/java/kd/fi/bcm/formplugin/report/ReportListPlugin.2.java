package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.QFilterUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
        IRefreshList, MainPage {

    private static final String entity = "entity";
    private boolean isCTRoot = false;

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);

    /**
     * 添加搜索回车监听
     */
    private void addSearchEnterListener(String searchKey) {
        // Each search box maps to the page-cache key of its result list; entitysearchap alone
        // searches organisation members. An unknown key leaves the result key null and isOrg
        // false.
        Search sl = this.getControl(searchKey);
        String temp = null;
        boolean isOrg = false;
        switch (searchKey) {
            case "entitysearchap":
                temp = "llist";
                isOrg = true;
                break;
            case "templatesearchap":
                temp = "rlist";
                break;
            case "cycletablessearch":
                temp = "clist";
                break;
            default:
                break;
        }

        String finalTemp = temp;
        boolean finalIsOrg = isOrg;
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // The raw text is kept so the previous/next buttons can refuse to run before any
                // search has been entered.
                getPageCache().put("searchValue", event.getText());
                // Non-empty text is trimmed and lower-cased with a fixed English locale, so case
                // folding does not depend on the server locale. Empty text clears that tab's
                // cached result list instead of searching.
                if (event.getText() != null && ! "".equals(event.getText())) {
                    searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), finalIsOrg);
                } else {
                    getPageCache().put(finalTemp, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
    }



    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        String currentTab = null;
        if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key)
                || "searchnext1".equals(key) || "searchbefore2".equals(key ) || "searchnext2".equals(key)) {
            int rowCount = 0;
            if ("searchbefore".equals(key) || "searchnext".equals(key)) {
                currentTab = "tabpageap_entity";//实体树
            } else if ("searchbefore1".equals(key) || "searchnext1".equals(key)) {
                currentTab = "tabpageap_template";//报表模板
            } else {
                currentTab = "tabpageap_cycletables";//周期表
            }

            // tabMap supplies the tree control key, the tree cache key, the cached search hits
            // (rowcache_key) and the current hit position (focus_key) for the tab the button
            // belongs to.
            Map<String, String> tabMap = getTabMap(currentTab);

            if(tabMap == null || tabMap.isEmpty()){
                return;
            }
            TreeView treeView = this.getControl(tabMap.get("tree_key"));
            TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get("cache_key"));
            String rowcache = getPageCache().get(tabMap.get("rowcache_key"));
            String count = getPageCache().get(tabMap.get("focus_key"));
            // With no stored position the walk starts from index 0.
            if(count != null){
                rowCount = Integer.parseInt(count);
            }
            if(rowcache == null){
                this.getView().showTipNotification(MessageConstant.getNO_DATA());
                return;
            }
            if(getPageCache().get("searchValue") == null || "".equals(getPageCache().get("searchValue"))){
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "ReportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // rowcache is a JSON list of matching node ids from the last search, in display order.
            @SuppressWarnings("unchecked")
            List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);

            if("searchbefore".equals(key )|| "searchbefore1".equals(key) || "searchbefore2".equals(key)){
                // Position 0 is the first hit, so there is nothing before it.
                if (0 == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ReportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount--;
            }else if("searchnext".equals(key) || "searchnext1".equals(key) || "searchnext2".equals(key)){
                // Position size-1 is the last hit. For example, with 3 hits and position 2, "next"
                // stops here.
                if ((rowList.size() - 1) == rowCount) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                rowCount++;
            }

            if(!ObjectUtils.isEmpty(rowList.get(rowCount))){
                String focusNode = String.valueOf(rowList.get(rowCount));
                // The new position is stored only once a non-empty node id is found at it, so an
                // empty slot leaves the stored position unchanged.
                getPageCache().put(tabMap.get("focus_key"), String.valueOf(rowCount));
                treeModel.expandNodeByTreeModel(treeView, focusNode);
                ITreeNode<Object> parent = treeModel.searchByNodeId(focusNode).getParent();
                // A node without a parent is expanded but not focused or clicked.
                if(parent != null) {
                    String parentId = parent.getId();
                    treeView.focusNode(new TreeNode(parentId, focusNode, ""));
                    treeView.treeNodeClick(parentId, focusNode);
                }
            }
        }
    }

    /**
     * 载入初始数据
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Conversion runs before the group, status and context filters are added below, so those
        // added filters are never rewritten by it.
        changeFilterEvent(e);

        // 按分组和报表状态过滤
        QFilter qFilter = new QFilter("groupid", "=", gainGroupId());
        qFilter.and(new QFilter("reportstatus", "in", getCheckboxStatus()));
        if (isCycleTablesView() && isShowCTStatus()) {
            // In cycle-table view with data-status display, only rows linked to a cycle table are
            // listed.
            qFilter.and("cycletable", "!=", 0);
        }

        if (getModel().getValue("scenario") == null
                || getModel().getValue("year") == null
                || getModel().getValue("period") == null
                || getModel().getValue("currency") == null
                || getModel().getValue("cslscheme") == null) {
            // "1 = 0" matches no rows, so the list stays empty until scenario, year, period,
            // currency and consolidation scheme are all chosen.
            e.getQFilters().add(new QFilter("1", "=", 0));//查询条件首先不能有空。
        }

        e.getQFilters().add(qFilter);
        e.setOrderBy(getListEntryOrderBy());
    }

    /**
     * 改变by id字段筛选为number(名称)
     * @param e
     */
    @SuppressWarnings("unchecked")
    public void changeFilterEvent(SetFilterEvent e) {
        // 获取控件过滤条件
        List<QFilter> qFilters = new ArrayList<>(e.getQFilters());
        String tempKey = "template.id";
        String orgKey = "entity.id";
        int index = 0;
        List<String> fieldNames;
        // The list field names come from the page cache first, then from the thread cache. With
        // neither, the filters are left exactly as the control built them.
        if (getPageCache().get("schemeFilter-fieldNames") != null) {
            String fieldJson = getPageCache().get("schemeFilter-fieldNames");
            fieldNames = (List<String>) ObjectSerialUtil.deSerializedBytes(fieldJson);
        } else {
            if (ThreadCache.get("schemeFilter-fieldNames") == null) {
                return;
            } else {
                fieldNames = (List<String>) ThreadCache.get("schemeFilter-fieldNames");
            }
        }
        try {
            // The incoming filters are copied, and the event's list is only replaced at the end.
            // An early return or an exception therefore leaves the original filters in place.
            List<QFilter> newFilters = new ArrayList<>(e.getQFilters().size());
            for (QFilter filter : qFilters) {
                // 解析拿到List<QFilter>
                List<QFilterUtil.OP_QFilter> opQFilters = QFilterUtil.transQFilterNest(filter);
                QFilter qFilter = null;
                for (QFilterUtil.OP_QFilter opQFilter : opQFilters) {
                    if (tempKey.equals(opQFilter.getFilter().getProperty())) {
                        // 字段为模板名称时按名称过滤，否则按编码过滤
                        Recorder<String> propertyName1 = new Recorder<>("number");
                        Recorder<String> listPropertyName = new Recorder<>("template.number");

                        // Matching is by name when the list field recorded at this position is a
                        // template field other than template.number; otherwise it is by number.
                        if (fieldNames.get(index).startsWith("template") && index < fieldNames.size() && !listPropertyName.getRecord().equals(fieldNames.get(index))) {
                            propertyName1.setRecord("name");
                            listPropertyName.setRecord("template.name");
                        }
                        // The selected template ids are resolved to their numbers or names,
                        // because the list filters on those fields and not on id.
                        QFilter tmpFilter = new QFilter("id", "in", opQFilter.getFilter().getValue());
                        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity",
                                propertyName1.getRecord(), new QFilter[]{tmpFilter});
                        Set<String> nums = doc.stream().map(m -> m.getString(propertyName1.getRecord())).collect(Collectors.toSet());
                        // A single "=" becomes "in" because one id can map to a set. For example,
                        // template.id = 5 becomes template.number in {"T01"}.
                        String cp = transCP(opQFilter.getFilter());
                        QFilter newFilter = new QFilter(listPropertyName.getRecord(), cp, nums);
                        // The rebuilt condition is merged into what this top-level filter has
                        // accumulated so far.
                        qFilter = QFilterUtil.getFilter(opQFilter, qFilter, newFilter);
                    } else if (orgKey.equals(opQFilter.getFilter().getProperty())) {
                        // 字段为组织名称时按名称过滤，否则按编码过滤
                        Recorder<String> propertyName1 = new Recorder<>("entity.number");
                        if (fieldNames.get(index).startsWith(entity) && index < fieldNames.size() && !propertyName1.getRecord().equals(fieldNames.get(index))) {
                            propertyName1.setRecord("entity.name");
                        }
                        // The id lookup keeps the original operator, and the operator is then
                        // widened for the number/name set.
                        QFilter orgFilter = new QFilter("id", opQFilter.getFilter().getCP(), opQFilter.getFilter().getValue());
                        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "name,number", new QFilter[]{orgFilter});
                        // Which column is read depends on whether the target list field is the
                        // number or the name field.
                        Set<String> nums = doc.stream().map(m -> m.getString(propertyName1.getRecord().contains("number") ? "number" : "name")).collect(Collectors.toSet());
                        String cp = transCP(opQFilter.getFilter());
                        QFilter newFilter = new QFilter(propertyName1.getRecord(), cp, nums);
                        qFilter = QFilterUtil.getFilter(opQFilter, qFilter, newFilter);
                    } else if (entity.concat(".name").equals(opQFilter.getFilter().getProperty())) {
                        // 按组织名称查出对应编码，转换为按编码过滤
                        String cp = opQFilter.getFilter().getCP();
                        // 仅支持=,!=,in,not in运算符
                        if (!"=".equalsIgnoreCase(cp) && !"!=".equalsIgnoreCase(cp) && !"in".equalsIgnoreCase(cp) && !"not in".equalsIgnoreCase(cp)) {
                            return;
                        }
                        // treeCacheMap holds organisation number → name, and names are mapped back
                        // to numbers through it.
                        String orgCache = getPageCache().get("treeCacheMap");
                        Object value = opQFilter.getFilter().getValue();
                        // Conversion happens only when that cache exists and the value is a
                        // non-empty list or a non-empty string. Otherwise nothing is added for
                        // this condition.
                        if(StringUtils.isNotEmpty(orgCache) && (value instanceof List && ! CollectionUtils.isEmpty((List<?>) value) || value instanceof String && StringUtils.isNotEmpty((String) value))){
                            Map<String, String> entity = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(orgCache);
                            List<String> names = new ArrayList<>(16);
                            if (value instanceof List) {
                                names.addAll(((List<String>) value));
                            } else if (value instanceof String) {
                                names.add((String) value);
                            }
                            List<String> orgNumByValue = findOrgNumByValue(entity, names);
                            // When no cached name matches, this condition contributes nothing to
                            // the rebuilt filter.
                            if (!CollectionUtils.isEmpty(orgNumByValue)){
                                qFilter = QFilterUtil.getFilter(opQFilter, qFilter, new QFilter("entity.number", transCP(opQFilter.getFilter()), orgNumByValue));
                            }
                        }

                    } else {
                        // Conditions on any other property are carried over as they are.
                        QFilter newFilter = new QFilter(opQFilter.getFilter().getProperty(),
                                opQFilter.getFilter().getCP(),
                                opQFilter.getFilter().getValue());
                        qFilter = QFilterUtil.getFilter(opQFilter, qFilter, newFilter);
                    }
                    // The index advances once per flattened condition, keeping it aligned with the
                    // recorded field names.
                    index++;
                }
                // A top-level filter whose conditions all produced nothing is dropped.
                if (qFilter != null) {
                    newFilters.add(qFilter);
                }
            }
            e.getQFilters().clear();
            e.getQFilters().addAll(newFilters);
        } catch (Exception exp) {
            // 走到这块说明转换此筛选条件失败，直接返回不影响数据查询
            logger.error(exp);
        }
    }

    /**
     * 根据name转换为对应的number
     * @param map 原始Map<number, name>
     * @param values name
     * @return number
     */
    private List<String> findOrgNumByValue(Map<String, String> map, List<String> values){
        List<String> keys = new ArrayList<>(16);
        // Empty or null names give an empty result.
        if (CollectionUtils.isEmpty(values)){
            return keys;
        }
        // Several numbers sharing one name are all returned. Non-string keys are skipped.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (values.contains(entry.getValue())) {
                Object orgNum = entry.getKey();
                if (orgNum instanceof String){
                    keys.add((String)orgNum);
                }
            }
        }
        return keys;
    }

    /**
     * 转换CP
     * 例如：= -> in , != -> not in
     */
    private static String transCP(QFilter filter) {
        String cp = filter.getCP();
        // Operators other than "=" and "!=" are returned unchanged.
        if ("=".equals(cp)) {
            cp = "in";
        }
        if ("!=".equals(cp)) {
            cp = "not in";
        }
        return cp;
    }

    /**
     * 获取list字段排序
     * @return list字段排序
     */
    private String getListEntryOrderBy() {
        return TemplateUtil.getListEntryOrderBy(false);
    }

    /**
     * handle tab page selected
     * 点击tab页
     */
    @Override
    public void tabSelected(TabSelectEvent arg0) {
        boolean fromTabUsertask = isTabUserTask();
        checkmodel(false);
        String currentTab = arg0.getTabKey();
        //add selected tab to cache
        getPageCache().put("tabSelected", currentTab);
        refreshTabInfo(currentTab);
        if (!fromTabUsertask) {
            refreshTree(null);
            refreshLeftTreeOnList();
        } else {
            HashMap<String, Long> f7IdMap = this.getF7id(null);
            if (isCycleTablesView()) {
                // isCTRoot is true only while the cycle-table tree cache and report list are
                // prepared, and is reset right after.
                this.isCTRoot = true;
                this.buildTreeCache(getTabPageAp());
                doPrepareReportListByCt(f7IdMap);
                this.isCTRoot = false;
            }
            refreshTree(null);
            refreshTreeAndBillList(f7IdMap);
        }
    }

    /**
     * 动态创建列表在此处控制
     * 如果不是从报表查询页面过来的页面需要隐藏部分控件
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 设置不可见
        List<IListColumn> columns = args.getListColumns();
        boolean isqueryreport = isFromReportQuery();
        for (IListColumn listColumn : columns) {
            // The template usage column is shown only when the list is opened from report query.
            if (listColumn.toString().equals("template.usage")) {
                if (!isqueryreport) {
                    listColumn.setVisible(0);
                } else {
                    listColumn.setVisible(1);
                }
            } else {
                // openway is left out here; its visibility is set at the end from
                // visibleOpenWay().
                if (!listColumn.toString().equals("openway")) {
                    listColumn.setVisible(1);
                }
            }
        }
        // 根据缓存的报表状态隐藏对应的操作人、操作时间列
        String values = getPageCache().get("reportstatus");
        // Without a cached status selection, no status-specific columns are hidden.
        if (null != values) {
            //修改人和修改时间
            if (!values.contains(ReportStatusEnum.UNWEAVE.status())
                    && !values.contains(ReportStatusEnum.WEAVING.status())
                    && !values.contains(ReportStatusEnum.COMPLETE.status())) {
                // Modifier columns stay visible only when the selection includes the unweaved,
                // weaving or complete status.
                cloumnsVisible(columns, false, "modifier", "modifytime");
            }
            //提交
            if (!values.contains(ReportStatusEnum.COMMIT.status())) {
                cloumnsVisible(columns, false, "commitor", "committime", "firstcommittime");
            }
            //退回
            if (!values.contains(ReportStatusEnum.BACK.status())) {
                cloumnsVisible(columns, false, "sendbacktimes", "sendbacker", "sendbacktime");
            }
            //提交和退回都不存在时隐藏提交次数列
            if (!values.contains(ReportStatusEnum.COMMIT.status()) && !values.contains(ReportStatusEnum.BACK.status())) {
                cloumnsVisible(columns, false, "committimes");
            }
        }
        // 来源于报表查询页面时(不显示审批进度，不显示操作人、操作时间列)
        if (isFromReportQuery()) {
            // isFromReportQuery() is evaluated again here rather than reusing the earlier flag.
            cloumnsVisible(columns, false, "process", "report.sendbacker.name", "report.sendbacktime", "report.commitor.name", "report.committime");
        }

        // 数据状态模式不展示模板列和阶段列
        if (isShowCTStatus() && isCycleTablesView()) {
            cloumnsVisible(columns, false, "template.name", "template.number", "template.usage",
                    "template.templatecatalog.name", "template.versionnumber", "checkresult");
            cloumnsVisible(columns, false, "stage.name");
        } else if (isStageView()) {// 任务时间轴不显示周期表列
            cloumnsVisible(columns, false, "cycletable.number", "cycletable.name", "cycletable.belongtask");
        } else {// 其他模式不显示阶段列和周期表列
            cloumnsVisible(columns, false, "stage.name");
            cloumnsVisible(columns, false, "cycletable.number", "cycletable.name", "cycletable.belongtask");
        }

        // The description column is shown only when model parameter CM037 is on.
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM037")) {
            cloumnsVisible(columns, false, "description");
        }

        // chkresult is always hidden.
        cloumnsVisible(columns, false, "chkresult");
        cloumnsVisible(columns, visibleOpenWay(), "openway");
        args.setListColumns(columns);
    }
    
    private void cloumnsVisible(List<IListColumn> columns, Boolean visiable, String... column) {
        for (IListColumn listColumn : columns) {
            for (String col : column) {
                // The match is by substring, so one name hides every column whose key contains it.
                // For example, "stage.name" also matches longer keys that contain it.
                if (listColumn.toString().contains(col)) {
                    // true maps to 63 and false to 0. Only the first matching name is applied per
                    // column.
                    listColumn.setVisible(visiable ? 63 : 0);
                    break;
                }
            }
        }
    }

    /**
     * A missing cache key reads as false.
     */
    private boolean isCycleTablesView() {
        return getPageCache().get("is_cycletables_view_key") != null
                && Boolean.parseBoolean(getPageCache().get("is_cycletables_view_key"));
    }

    private boolean isTemplateView() {
        return getPageCache().get("is_template_view_key") != null
                && Boolean.parseBoolean(getPageCache().get("is_template_view_key"));
    }

    private boolean isStageView() {
        return getPageCache().get("is_stage_view_key") != null
                && Boolean.parseBoolean(getPageCache().get("is_stage_view_key"));
    }

    private boolean isShowCTStatus() {
        // This is true unless showcttype is exactly "templatestatus", so it is also true when the
        // key is unset.
        return ! "templatestatus".equals(getPageCache().get("showcttype"));
    }

    /**
     * 从外部页面打开时初始化页面f7 数据
     */
    private void initF7FromExternalPage() {
        FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = params.getCustomParams();
        // The members are set between beginInit and endInit, as one initialisation batch.
        getModel().beginInit();
        // 模型
        Long modelId = OpenReportListHelper.getIdFromParams("model", customParams);
        // The model must be set first: every later member is checked against the model id it puts
        // in the page cache.
        setSingleF7Value("model", modelId);
        SingleMemberF7Util.cacheModelPrem(getPageCache(), modelId, getApplicationType());
        // 合并方案
        if (!isRPT()) {
            // The consolidation scheme is skipped for the RPT application.
            setSingleF7Value("cslscheme", OpenReportListHelper.getIdFromParams("cslscheme", customParams));
        }
        // 情景
        setSingleF7Value("scenario", OpenReportListHelper.getIdFromParams("scenario", customParams));
        // 年
        setSingleF7Value("year", OpenReportListHelper.getIdFromParams("year", customParams));
        // 期间
        setSingleF7Value("period", OpenReportListHelper.getIdFromParams("period", customParams));
        // 货币
        setSingleF7Value("currency", OpenReportListHelper.getIdFromParams("currency", customParams));
        getModel().endInit();
    }

    private void setSingleF7Value(String key, Long memberId) {
        String entityName = "";
        String dimNum = "";
        // The model id is read before the switch. In the "model" case it is the previous value,
        // and that case does not use it.
        String modelStr = getPageCache().get("model");
        switch (key) {
            case "model" :
                getModel().setValue("model", memberId);
                getPageCache().put("model", Long.toString(memberId));
                getPageCache().put("KEY_MODEL_ID", Long.toString(memberId));
                break;
            case "cslscheme" :
                // The scheme is applied only if it belongs to the cached model and is not in the
                // user's no-permission set; otherwise the field is left unchanged.
                if (modelStr != null && QueryServiceHelper.exists("bcm_cslscheme", QFilter.of("model = ? and id = ?", Long.parseLong(modelStr), memberId).toArray())) {
                    Set<Long> noPermCslSchemeIds = CslSchemeServiceHelper.getNoPermCslSchemeIds(Long.parseLong(modelStr));
                    if (!noPermCslSchemeIds.contains(memberId)) {
                        getModel().setValue("cslscheme", memberId);
                        getPageCache().put("cslscheme", Long.toString(memberId));
                    }
                }
                break;
            case "scenario" :
                entityName = "bcm_scenemembertree";
                dimNum = DimTypesEnum.SCENARIO.getNumber();
                break;
            case "year" :
                entityName = "bcm_fymembertree";
                dimNum = DimTypesEnum.YEAR.getNumber();
                break;
            case "period" :
                entityName = "bcm_periodmembertree";
                dimNum = DimTypesEnum.PERIOD.getNumber();
                break;
            case "currency" :
                entityName = "bcm_currencymembertree";
                dimNum = DimTypesEnum.CURRENCY.getNumber();
                break;
            default :
                break;
        }
        // Dimension members are applied only when a model id is cached, the member exists in that
        // model's tree, and the user has permission on it.
        if (!StringUtils.isEmpty(entityName) && modelStr != null) {
            long modelId = Long.parseLong(modelStr);
            long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            if (MemberReader.findMemberById(modelId, entityName, memberId) != IDNumberTreeNode.NotFoundTreeNode
                    && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dimensionId, entityName, Collections.singleton(memberId))) {
                getModel().setValue(key, memberId);
                getPageCache().put(key, Long.toString(memberId));
            }
        }
    }
}
