/*
 * Drives a workbench home page where the user picks a work scheme, an organization, an
 * organization scope and, when available, a stage. Each change reloads the workflow board, the
 * organization and report progress tables with their pie charts, and the warning panel. The chosen
 * scheme id is kept in the page cache under CACHE_SCHEME_ID. schemeChanged is the only writer of
 * that entry; refresh, the click handlers, the F7 setup and getModelId all read it back. Per-user
 * memory (scheme, org, scope, stage) is read when schemes load and written at the end of each
 * successful refresh, so reopening the page restores the last choice.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.BCMFuture;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlMonitorService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.report.easyworkbench.WorkSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.report.easyworkbench.service.WarningCenterServiceHelper;
import kd.fi.bcm.formplugin.report.easyworkbench.service.WorkCalendarServiceHelper;
import kd.fi.bcm.formplugin.report.easyworkbench.service.WorkFlowBoardServiceHelper;
import kd.fi.bcm.formplugin.report.easyworkbench.warning.IWarningCenter;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

public class WorkBenchHomePagePlugin extends AbstractBaseFormPlugin {

    /**
     * Label showing the current scheme name. Clicking it opens the scheme list, or the scheme
     * editor when no scheme exists yet.
     */
    private static final String LABEL_SCHEME = "label_scheme";

    /**
     * Model field and F7 key of the organization picker. initialize registers it as a NOLEAF
     * single-member F7, and afterCreateNewData maps it to the entity dimension.
     */
    private static final String COMBO_ORG = "org";

    /**
     * Organization scope combo; getOrgScope falls back to "directlevel" when its value is null or
     * empty.
     */
    private static final String COMBO_ORG_SCOPE = "org_scope";

    /**
     * Stage combo. loadSchemes hides it first, and only loadComboStage makes it visible again,
     * when the scheme's model and scenario have enabled stages.
     */
    private static final String COMBO_STAGE = "stage";

    /**
     * 工作台方案id缓存键前缀，WB_SCHEME_ID+userId，打开工作台表单时放入appcache
     */
    private static final String APPCACHE_WB_SCHEME_ID = "wb_scheme_id_";

    /**
     * Opens the report workbench in a new browser page, handing over the scheme id through the app
     * cache instead of a saved user selection.
     */
    private static final String BTN_WORKBENCH = "btn_workbench";

    /**
     * Opens its list form in a main tab after the scheme context is saved as the user's selection.
     */
    private static final String BTN_ADJUST_BENCH = "btn_adjustbench";

    /**
     * Handled by the same openWorkBench path as BTN_ADJUST_BENCH, differing only in the target
     * form id.
     */
    private static final String BTN_COMBINE_BENCH = "btn_combinebench";

    /**
     * Pie chart of organization commit status, redrawn on every refresh by loadPieChart4Org.
     */
    private static final String ORG_CHART_PIE = "org_chart_pie";

    /**
     * Label beside the organization pie showing one of its three counts; the pie's own slice
     * labels are hidden.
     */
    private static final String LABEL_UNCOMMITTED_COUNT = "uncommitted_count";

    private static final String LABEL_SUBMITTED_COUNT = "submitted_count";

    private static final String LABEL_REJECTED_COUNT = "rejected_count";

    /**
     * Slice color for the organization pie. All slices switch to COLOR_GRAY when the total count
     * is zero.
     */
    private static final String COLOR_UNCOMMITTED = "#EF4444";

    private static final String COLOR_SUBMITTED = "#10B981";

    private static final String COLOR_REJECTED = "#F59E0B";

    /**
     * Replacement color for every slice of either pie when that pie's total is zero, so an empty
     * chart is drawn in gray only.
     */
    private static final String COLOR_GRAY = "#E6E6E6";

    /**
     * Pie chart of report compilation status, redrawn on every refresh by loadPieChart4Report.
     */
    private static final String REPORT_CHART_PIE = "report_chart_pie";

    /**
     * Count labels next to the report pie, one per status slice, set from the same numbers as the
     * slices.
     */
    private static final String LABEL_UNWEAVE_COUNT = "unweave_count";

    private static final String LABEL_WEAVING_COUNT = "weaving_count";

    private static final String LABEL_COMPLETE_COUNT = "complete_count";

    private static final String LABEL_COMMITTED_COUNT = "committed_count";

    private static final String LABEL_BACK_COUNT = "back_count";

    /**
     * 未编制
     */
    private static final String COLOR_UNWEAVE = "#F59E0B";

    /**
     * 编制中
     */
    private static final String COLOR_WEAVING = "#3B82F6";

    /**
     * 编制完成
     */
    private static final String COLOR_COMPLETE = "#10B981";

    /**
     * 已上报
     */
    private static final String COLOR_COMMITTED = "#6366F1";

    /**
     * 报表被打回
     */
    private static final String COLOR_BACK = "#EF4444";

    /**
     * 组织进展表格
     */
    private static final String ORG_ENTITY = "org_entity";

    /**
     * 报表进展表格
     */
    private static final String REPORT_ENTITY = "report_entity";

    /**
     * Outer warning container, hidden when no warning items are registered at all.
     */
    private static final String PANEL_WARNING = "panel_warning";

    /**
     * Inner panel whose metadata is rebuilt on each refresh from the panels returned by the
     * warning items.
     */
    private static final String PANEL_WARNING_ITEM = "panel_warning_item";

    /**
     * Custom control whose events customEvent forwards to WorkCalendarServiceHelper.
     */
    private static final String CM_WORK_CALENDAR = "cm_work_calendar";

    /**
     * 当前方案是否显示阶段
     */
    private static final String IS_SHOW_STAGE = "isShowStage";

    /**
     * 当前缓存的schemeId
     */
    private static final String CACHE_SCHEME_ID = "Cache_SchemeId";

    /**
     * Registers "org" with the base class as a NOLEAF single-member F7 before any data is bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        super.asMapF7toType(Lists.newArrayList("org"), SingleF7TypeEnum.NOLEAF, map);
        super.initSingleMemberF7(map);
    }

    /**
     * loadSchemes restores the remembered selection and ends in a first refresh, so the panels are
     * filled before binding completes; the work calendar is initialized afterwards.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        loadSchemes();
        WorkCalendarServiceHelper.init(this);
    }

    /**
     * Stores a serialized map from the org F7 key to the entity dimension number in the page cache
     * under "f7Key2Dim".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, String> f7Key2Dim = new HashMap<>(16);
        f7Key2Dim.put("org", DimTypesEnum.ENTITY.getNumber());
        getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
    }

    /**
     * Only the static controls are registered here; click listeners for warning item controls are
     * added in loadWarningPanel each time that panel is rebuilt.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(LABEL_SCHEME, BTN_WORKBENCH, BTN_ADJUST_BENCH, BTN_COMBINE_BENCH);
    }

    /**
     * For any key the warning center recognizes, a Button bound to this view, model and plugin is
     * supplied. Clicks on the dynamically built warning controls then arrive in click() and take
     * its default branch.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String ctrlKey = e.getKey();
        if (WarningCenterServiceHelper.contains(ctrlKey)) {
            Button button = new Button();
            button.setKey(ctrlKey);
            button.setView(this.getView());
            button.setModel(this.getModel());
            button.addClickListener(this);
            e.setControl(button);
        }
    }

    /**
     * Any change of org, scope or stage reloads every panel. schemeChanged sets these fields
     * between beginInit and endInit and then calls refresh once itself.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        switch (key) {
            case COMBO_ORG:
            case COMBO_ORG_SCOPE:
            case COMBO_STAGE:
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Only the "Entity" F7 is customized. Fixed flags go into its custom data, and the map is
     * created if the F7 has none. When a scheme is cached and still loads, its cslscheme,
     * scenario, year and period ids and the year number are added, with enableScheme set to false.
     */
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        if ("Entity".equals(f7Key)) {
            Map<String, Object> customData = f7.getCustomData();
            if (customData == null) {
                customData = new HashMap<>(16);
                f7.setCustomData(customData);
            }
            customData.put("isContainShare", false);
            customData.put("disableRateCls", true);
            customData.put("isNotLeaf", true);
            customData.put("isNotPermFilterF7", true);
            customData.put("org_fuzzySearch_flag", 1);

            // Scheme id as written by schemeChanged; it is 0 when no scheme exists, so no scheme
            // values are added.
            long schemeId = LongUtil.toLong(getPageCache().get(CACHE_SCHEME_ID));
            if (schemeId > 0) {
                DynamicObject scheme = BusinessDataServiceHelper
                        .loadSingle(schemeId, "bcm_report_workscheme");
                if (scheme != null) {
                    customData.put("enableScheme", false);
                    customData.put("cslscheme", scheme.getLong("cslscheme.id"));
                    customData.put("scenarioId", scheme.getLong("scenario.id"));
                    customData.put("yearId", scheme.getLong("year.id"));
                    customData.put("yearNum", scheme.getString("year.number"));
                    customData.put("periodId", scheme.getLong("period.id"));
                }
            }
        }
    }

    /**
     * Static keys open the scheme list or one of the three workbenches. Any other key is checked
     * against the warning center.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case LABEL_SCHEME:
                showSchemeList();
                break;
            case BTN_WORKBENCH:
                // Only the report workbench uses its caption; openWorkBench ignores the caption
                // for the other two forms.
                String caption1 = ResManager.loadKDString("报表工作台。",
                        "WorkBenchHomePagePlugin_1", "fi-bcm-formplugin", new Object[0]);
                openWorkBench("bcm_report_workbench", caption1);
                break;
            case BTN_ADJUST_BENCH:
                String caption2 = ResManager.loadKDString("抵消工作台。",
                        "WorkBenchHomePagePlugin_2", "fi-bcm-formplugin", new Object[0]);
                openWorkBench("bcm_rptadjust_list", caption2);
                break;
            case BTN_COMBINE_BENCH:
                String caption3 = ResManager.loadKDString("合并工作台。",
                        "WorkBenchHomePagePlugin_3", "fi-bcm-formplugin", new Object[0]);
                openWorkBench("bcm_mergecontrollist", caption3);
                break;
            default:
                if (WarningCenterServiceHelper.contains(key)) {
                    // Rebuilds the same context refresh uses (scheme, or null when the id is 0;
                    // org; scope; stage) so the detail view matches what the panel showed.
                    long schemeId = LongUtil.toLong(getPageCache().get(CACHE_SCHEME_ID));
                    DynamicObject scheme =
                            schemeId == 0L ? null : BusinessDataServiceHelper.loadSingle(schemeId, "bcm_report_workscheme");
                    DynamicObject org = (DynamicObject) getModel().getValue(COMBO_ORG);
                    String orgScope = getOrgScope();
                    long stageId = getStageId();
                    WarningCenterServiceHelper.clickGotoDetail(this, key, scheme, org, orgScope, stageId);
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Each dialog opened by showSchemeList uses its form id as the action id, which is how the
        // two cases are told apart.
        String actionId = e.getActionId();
        Object data = e.getReturnData();
        switch (actionId) {
            case "bcm_report_workschemelist":
                // 选择方案弹窗关闭回调
                if (data != null) {
                    // A null return from the list leaves the page unchanged. Any non-null value is
                    // converted to a scheme id, and 0 is also accepted.
                    long schemeId = LongUtil.toLong(data);
                    // Prompt text kept when the returned id is 0 or the scheme no longer loads.
                    // For a return of 0, the label shows the prompt and schemeChanged(0, null)
                    // leaves the org empty.
                    String schemeName = ResManager.loadKDString("请点击新增方案",
                            "WorkBenchHomePagePlugin_6",
                            "fi-bcm-formplugin",
                            new Object[0]);
                    if (schemeId > 0L) {
                        DynamicObject scheme = WorkSchemeServiceHelper.getWorkSchemeById(schemeId);
                        if (scheme != null) {
                            schemeName = scheme.getString("name");
                        }
                    }
                    Label label = this.getView().getControl(LABEL_SCHEME);
                    label.setText(schemeName);
                    // Passing null memory makes schemeChanged load the memory stored for this
                    // particular scheme id.
                    schemeChanged(schemeId, null);
                }
                break;
            case "bcm_report_workschemeedit":
                // After the editor closes, the scheme list is reread from scratch, so a first
                // scheme created there becomes the current one.
                loadSchemes();
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        super.customEvent(eventArgs);
        String key = eventArgs.getKey();
        String eventName = eventArgs.getEventName();
        // Only events from the work calendar control are forwarded, together with their name and
        // arguments.
        if (CM_WORK_CALENDAR.equals(key)) {
            WorkCalendarServiceHelper.customEvent(this, eventName, eventArgs.getEventArgs());
        }
    }

    @Override
    public long getModelId() {
        // Resolves the model from the cached scheme on every call, so the result follows scheme
        // switches; it returns 0 when the scheme cannot be loaded.
        long schemeId = LongUtil.toLong(getPageCache().get(CACHE_SCHEME_ID));
        DynamicObject scheme = WorkSchemeServiceHelper.getWorkSchemeById(schemeId);
        return scheme != null ? scheme.getLong("model") : 0L;
    }

    private void showSchemeList() {
        // The editor is opened only when no scheme is cached and the scheme list is empty. A
        // cached id of 0 with existing schemes still opens the list.
        boolean isAdd = false;
        long schemeId = LongUtil.toLong(getPageCache().get(CACHE_SCHEME_ID));
        if (schemeId == 0L) {
            DynamicObjectCollection schemes = WorkSchemeServiceHelper.getWorkSchemes();
            // 新增
            isAdd = schemes.isEmpty();
        }
        if (isAdd) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_report_workschemeedit");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, "bcm_report_workschemeedit"));
            this.getView().showForm(param);
        } else {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_report_workschemelist");
            // The list receives the current id, or 0 when none is cached.
            param.setCustomParam("schemeId", schemeId);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, "bcm_report_workschemelist"));
            this.getView().showForm(param);
        }
    }

    private void loadSchemes() {
        // Hidden first so the stage combo stays hidden unless loadComboStage finds enabled stages.
        this.getView().setVisible(false, COMBO_STAGE);

        long schemeId = 0L;
        // Memory is fetched with id 0. The map is passed unchanged to schemeChanged, so org, scope
        // and stage are also taken from it rather than from a per-scheme lookup.
        Map<String, Object> userMemory = getUserMemory(0L);
        DynamicObjectCollection schemes = WorkSchemeServiceHelper.getWorkSchemes();
        if (!schemes.isEmpty()) {
            DynamicObject scheme = schemes.get(0);
            Object savedSchemeId = userMemory.getOrDefault("schemeId", null);
            if (LongUtil.isvalidLong(savedSchemeId)) {
                long finalSchemeId = LongUtil.toLong(savedSchemeId);
                // Uses the remembered scheme only if it is still in the list, otherwise the first
                // one. For example, with schemes 5 and 9, a remembered 9 selects 9, while a
                // remembered 7 falls back to 5.
                scheme = schemes.stream().filter(s -> s.getLong("id") == finalSchemeId).findFirst().orElse(scheme);
            }

            Label label = this.getView().getControl(LABEL_SCHEME);
            label.setText(scheme.getString("name"));
            schemeId = scheme.getLong("id");
        }
        // With no schemes, the id stays 0, the label keeps its text, and the panels load without a
        // scheme.
        schemeChanged(schemeId, userMemory);
    }

    /**
     * 方案变更, userMemory == null，需要重新获取记忆数据
     *
     * @param schemeId
     * @param userMemory
     */
    private void schemeChanged(long schemeId, Map<String, Object> userMemory) {
        //更新缓存的schemeId
        getPageCache().put(CACHE_SCHEME_ID, String.valueOf(schemeId));

        // Null means the caller holds no memory (the scheme list callback), so it is read for this
        // scheme id.
        if (userMemory == null) {
            userMemory = getUserMemory(schemeId);
        }
        // Values are set in init mode and the three controls are then updated explicitly. refresh
        // runs once at the end instead of once for each changed field.
        getModel().beginInit();
        // Scope defaults to "directlevel" when nothing is remembered.
        getModel().setValue(COMBO_ORG_SCOPE, userMemory.getOrDefault("orgScope", "directlevel"));
        // 阶段
        Object stage = userMemory.getOrDefault("stage", null);
        // Must run before the org is set, because it also decides stage visibility and the
        // IS_SHOW_STAGE flag that getStageId reads during refresh.
        loadComboStage(schemeId, stage);
        long orgId = 0L;
        if (schemeId > 0L) {
            Object userSelectOrg = userMemory.getOrDefault("orgId", null);
            if (LongUtil.isvalidLong(userSelectOrg)) {
                long userSelectOrgId = LongUtil.toLong(userSelectOrg);
                Set<Long> orgIds = WorkSchemeServiceHelper.getOrgIds(schemeId);
                // The remembered org is kept only if the scheme still contains it. For example, a
                // remembered 101 with scheme orgs {100, 102} leaves the org empty.
                if (orgIds.contains(userSelectOrgId)) {
                    orgId = userSelectOrgId;
                }
            }
        }
        // Null, not 0, is written to clear the picker when no valid org remains.
        getModel().setValue(COMBO_ORG, orgId <= 0L ? null : orgId);

        getModel().endInit();
        this.getView().updateView(COMBO_ORG);
        this.getView().updateView(COMBO_ORG_SCOPE);
        this.getView().updateView(COMBO_STAGE);

        refresh();
    }

    private void loadComboStage(long schemeId, Object stage) {
        boolean isShowStage = false;
        // Stages come from the scheme's model and scenario; without a loadable scheme, the combo
        // ends hidden and empty.
        DynamicObject scheme = WorkSchemeServiceHelper.getWorkSchemeById(schemeId);
        if (scheme != null) {
            List<Tuple<Long, String, String>> stageList =
                    StageServiceHelper.getEnableStageInfo(scheme.getLong("model"), scheme.getLong("scenario"));
            if (!stageList.isEmpty()) {
                isShowStage = true;
                // The first enabled stage is the default, replaced by the remembered stage when
                // one matches.
                String defaultStage = stageList.get(0).p1.toString();
                ComboEdit comboStage = (ComboEdit) this.getControl(COMBO_STAGE);
                List<ComboItem> data = new ArrayList<>(stageList.size());
                for (Tuple<Long, String, String> tuple : stageList) {
                    data.add(new ComboItem(new LocaleString(tuple.p3), tuple.p1.toString()));
                    // Compared as strings because memory stores the stage as a long while combo
                    // values are strings. For stages 11 and 12 with a remembered 12, the combo
                    // selects "12".
                    if (stage != null && tuple.p1.toString().equals(stage.toString())) {
                        defaultStage = tuple.p1.toString();
                    }
                }
                comboStage.setComboItems(data);
                getModel().setValue(COMBO_STAGE, defaultStage);
            }
        }
        this.getView().setVisible(isShowStage, COMBO_STAGE);
        if (isShowStage) {
            // The flag is only ever set to "true" here.
            this.getPageCache().put(IS_SHOW_STAGE, "true");
        } else {
            // Clearing the value makes getStageId return 0 whatever the flag holds, because it
            // only parses non-empty String values.
            getModel().setValue(COMBO_STAGE, null);
        }
    }

    private void refresh() {
        // The scheme is reloaded on each refresh, so edits to it are picked up.
        long schemeId = LongUtil.toLong(getPageCache().get(CACHE_SCHEME_ID));
        DynamicObject scheme =
                schemeId <= 0L ? null : BusinessDataServiceHelper.loadSingle(schemeId, "bcm_report_workscheme");
        String orgScope = getOrgScope();
        long stageId = getStageId();
        FixedItem fixedItem = getFixedItem(scheme);
        Map<Long, Set<Long>> orgChildIdsMap = null;
        // The org child map is built only when an org is chosen. Without one it stays null, the
        // progress tables are left empty, and the warning and workflow loaders receive null.
        if (fixedItem != null && fixedItem.getEntityId() > 0) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(fixedItem.getModelId(), fixedItem.getEntityId());
            orgChildIdsMap = MergeControlMonitorService.getOrgChildIdsMap(fixedItem, orgNode, orgScope);
        }

        this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中，请稍候...",
                "WorkBenchHomePagePlugin_4",
                "fi-bcm-formplugin",
                new Object[0])));
        try {
            // Extra arguments handed to the workflow board loader: the fixed dimensions, the form
            // model and the scope.
            Map<String, Object> param = new HashMap<>(2);
            param.put("fixedItem", fixedItem);
            param.put("dataModel", getModel());
            param.put("orgScope", orgScope);

            // 加载工作流模块
            WorkFlowBoardServiceHelper.loadData(this, scheme, orgChildIdsMap, stageId, param);

            // 加载组织进展面板
            loadOrgProgressPanel(fixedItem, orgChildIdsMap, stageId);

            // 预警面板
            loadWarningPanel(scheme, fixedItem, orgChildIdsMap, stageId);
            // Memory is saved last, so a panel that throws leaves the previous memory in place; it
            // is also skipped when no scheme is loaded.
            saveUserMemory(scheme, orgScope, stageId);
        } catch (Exception e) {
            // Any failure in the three loaders ends up here: it is logged and the user is
            // notified. The finally block always removes the loading overlay.
            log.error("工作台面板加载异常", e);
            this.getView().showErrorNotification(ResManager.loadKDString("面板加载失败，请重试",
                    "WorkBenchHomePagePlugin_5",
                    "fi-bcm-formplugin",
                    new Object[0]));
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 根据方案id获取记忆数据
     *
     * @param schemeId
     */
    private Map<String, Object> getUserMemory(long schemeId) {
        // userselect
        String entityId = this.getView().getEntityId();
        // Memory is looked up by the current user, this form's entity id, the application and the
        // given scheme id.
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        String selectFields =
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel,config";
        UserSelectModel userSelect =
                UserSelectServiceHelper.getUserSelectByForm(userId, selectFields, app, entityId, schemeId);
        // Never returns null, so callers use getOrDefault directly; an absent record or config
        // yields an empty map.
        if (userSelect != null && userSelect.getConfig() != null) {
            return userSelect.getConfig();
        } else {
            return new HashMap<>(0);
        }
    }

    /**
     * 保存记忆数据
     *
     * @param scheme
     * @param orgScope
     * @param stageId
     */
    private void saveUserMemory(DynamicObject scheme, String orgScope, long stageId) {
        // Without a scheme there is nothing to remember, so memory from an earlier scheme stays
        // untouched.
        if (scheme == null) {
            return;
        }
        // The org id is stored as 0 when the picker is empty; schemeChanged only accepts valid
        // ids, so 0 restores no org.
        long orgId = 0L;
        if (getModel().getValue(COMBO_ORG) != null) {
            orgId = ((DynamicObject) getModel().getValue(COMBO_ORG)).getLong("id");
        }
        String entityId = this.getView().getEntityId();
        ApplicationTypeEnum app = ModelUtil.queryApp(this.getView());
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        UserSelectModel usm = new UserSelectModel();
        usm.setOnlyModel(false);
        usm.setApplication(app);
        usm.setModifier(userId);
        usm.setFormid(entityId);
        usm.setModel(scheme.getString("model.id"));
        // Keys must match those read by loadSchemes and schemeChanged: schemeId, orgId, orgScope
        // and stage.
        Map<String, Object> configObj = new HashMap<>(4);
        configObj.put("schemeId", scheme.getLong("id"));
        configObj.put("orgId", orgId);
        configObj.put("orgScope", orgScope);
        // The stage is stored as a long (0 when no stage applies), which loadComboStage matches
        // against combo values by string.
        configObj.put("stage", stageId);
        usm.setConfig(configObj);
        UserSelectServiceHelper.saveUserSelect(usm);
    }

    /**
     * Combines the scheme's model, scenario, year, period and consolidation scheme with the
     * selected org. An empty org becomes id 0 and an empty number, which refresh treats as "no
     * org". Returns null without a scheme.
     */
    private FixedItem getFixedItem(DynamicObject scheme) {
        if (scheme != null) {
            DynamicObject entityDy = (DynamicObject) getModel().getValue(COMBO_ORG);
            FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(scheme.getLong("model.id"), scheme.getString("model.number")),
                    SimpleItem.newOne(scheme.getLong("scenario.id"), scheme.getString("scenario.number")),
                    SimpleItem.newOne(scheme.getLong("year.id"), scheme.getString("year.number")),
                    SimpleItem.newOne(scheme.getLong("period.id"), scheme.getString("period.number")),
                    SimpleItem.newOne(entityDy == null ? 0L : entityDy.getLong("id"), entityDy == null ? "" : entityDy.getString("number")));
            fixedItem.setScheme(SimpleItem.newOne(scheme.getLong("cslscheme.id"), scheme.getString("cslscheme.number")));
            return fixedItem;
        }
        return null;
    }

    private void openWorkBench(String formId, String caption) {
        // Every form except the report workbench receives the scheme context through a saved user
        // selection. The report workbench takes the app cache path further down.
        if (!"bcm_report_workbench".equals(formId)) {
            ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(this.getView());
            long schemeId = LongUtil.toLong(getPageCache().get(CACHE_SCHEME_ID));
            // 将选择的方案传递给工作台
            if (schemeId > 0) {
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_report_workscheme");
                // If the cached scheme no longer loads, nothing is opened. With no cached scheme,
                // the form opens without any selection being saved.
                if (scheme == null) {
                    return;
                }
                UserSelectModel userModel = new UserSelectModel();
                userModel.setApplication(applicationTypeEnum);
                userModel.setModel(String.valueOf(scheme.getLong("model.id")));
                userModel.setScene(String.valueOf(scheme.getLong("scenario.id")));
                userModel.setYear(String.valueOf(scheme.getLong("year.id")));
                userModel.setPeriod(String.valueOf(scheme.getLong("period.id")));
                userModel.setCurrency(String.valueOf(scheme.getLong("currency.id")));
                // The org is added only when one is picked; all other values come from the scheme.
                DynamicObject org = (DynamicObject) getModel().getValue(COMBO_ORG);
                if (org != null) {
                    userModel.setOrg(String.valueOf(org.getLong("id")));
                }
                userModel.setModifier(String.valueOf(RequestContext.getOrCreate().getCurrUserId()));
                UserSelectUtil.savetUserSelect(userModel);
            }
            FormShowParameter param = new FormShowParameter();
            // 表单标识
            param.setFormId(formId);
            param.setAppId(applicationTypeEnum.getAppnum());
            // The target form receives process "rpt" as a custom parameter and is shown full
            // screen, opened as a new main tab or not according to XkMergeUtils.
            param.setCustomParam("process", "rpt");
            // 是否显示成新的主页签
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(),
                    param);
            param.setShowFullScreen(true);
            getView().showForm(param);
            return;
        }

        // 放入appcache
        String cacheKey = APPCACHE_WB_SCHEME_ID + RequestContext.get().getCurrUserId();
        long schemeId = LongUtil.toLong(getPageCache().get(CACHE_SCHEME_ID));
        AppCacheServiceHelper.put(cacheKey, String.valueOf(schemeId), 300);
        FormShowParameter rptParam = new FormShowParameter();
        rptParam.setFormId(formId);
        rptParam.setCaption(caption);
        rptParam.getOpenStyle().setShowType(ShowType.NewBrowserPage);
        rptParam.setShowFullScreen(true);
        // An existing custom parameter map on the open style is reused, and isFullScreen is added
        // to it.
        Map<String, String> openStyleCustomParam =
                rptParam.getOpenStyle().getCustParam() != null ? rptParam.getOpenStyle().getCustParam() : new HashMap<>();
        openStyleCustomParam.put("isFullScreen", "true");
        rptParam.getOpenStyle().setCustParam(openStyleCustomParam);
        this.getView().showForm(rptParam);

    }

    /**
     * 加载组织进展
     */
    private void loadOrgProgressPanel(FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, long stageId) {
        // Start empty, so tables and charts are still redrawn, with no rows, when model, org or
        // child map is missing.
        DynamicObjectCollection dynamicObjects4Org = new DynamicObjectCollection();
        DynamicObjectCollection dynamicObjects4Report = new DynamicObjectCollection();
        if (fixedItem != null && fixedItem.getModelId() > 0 && fixedItem.getEntityId() > 0 && orgChildIdsMap != null) {
            // Both tables use the entry types of this form, so the built rows carry the property
            // names createEntryRow copies by name.
            dynamicObjects4Org =
                    MergeControlMonitorService.buildEntityCommitTableData(getEntryType(ORG_ENTITY), fixedItem,
                            orgChildIdsMap, stageId);
            dynamicObjects4Report =
                    MergeControlMonitorService.buildReportEntityTableData(getEntryType(REPORT_ENTITY), fixedItem,
                            orgChildIdsMap, stageId);
        }
        // Chart counts are derived from the row sets just built, so the pies always agree with the
        // tables.
        LinkedHashMap<String, Integer> entityChartData4Org =
                MergeControlMonitorService.buildEntityChartData(dynamicObjects4Org);
        LinkedHashMap<String, Integer> entityChartData4Report =
                MergeControlMonitorService.buildReportEntityChartData(dynamicObjects4Report);

        // Existing rows are deleted before new ones are created; otherwise rows would pile up on
        // each refresh.
        getModel().deleteEntryData(ORG_ENTITY);
        createEntryRow(ORG_ENTITY, new ArrayList<>(dynamicObjects4Org));

        getModel().deleteEntryData(REPORT_ENTITY);
        createEntryRow(REPORT_ENTITY, new ArrayList<>(dynamicObjects4Report));

        loadPieChart4Org(entityChartData4Org);

        loadPieChart4Report(entityChartData4Report);

    }

    /**
     * 加载饼图进展组织
     */
    private void loadPieChart4Org(LinkedHashMap<String, Integer> entityChartData) {
        // Cleared before the series is rebuilt, so the series does not pile up over repeated
        // refreshes.
        PieChart pieChart = this.getView().getControl(ORG_CHART_PIE);
        pieChart.clearData();
        // 数量
        int committedCount = entityChartData.get("chart_commited");
        int rejectedCount = entityChartData.get("chart_returned");
        int uncommittedCount = entityChartData.get("chart_uncommit");
        // Shown as the chart's subtext. For example, 3 committed, 1 rejected and 2 uncommitted
        // give 6.
        int totalCount = committedCount + rejectedCount + uncommittedCount;

        pieChart.setShowTitle(true);
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        pieChart.setTitlePropValue("text", ResManager.loadKDString("总计",
                "WorkBenchHomePagePlugin_7",
                "fi-bcm-formplugin",
                new Object[0]));
        pieChart.setTitlePropValue("subtext", String.valueOf(totalCount));

        PieSeries pieSeries = pieChart.createPieSeries(ResManager.loadKDString("提交状态",
                "WorkBenchHomePagePlugin_8",
                "fi-bcm-formplugin",
                new Object[0]));

        // The inner and outer radius draw a ring around the centered title. Slice labels are
        // hidden because the counts appear in separate labels.
        pieSeries.setRadius("50%", "70%");
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(false);
        pieSeries.setLabel(label);

        // With a total of 0, all three slices take COLOR_GRAY.
        boolean noData = totalCount == 0;

        pieSeries.setData(
                new ItemValue(ResManager.loadKDString("已提交",
                        "WorkBenchHomePagePlugin_9",
                        "fi-bcm-formplugin",
                        new Object[0]), committedCount, noData ? COLOR_GRAY : COLOR_SUBMITTED),
                new ItemValue(ResManager.loadKDString("已打回",
                        "WorkBenchHomePagePlugin_10",
                        "fi-bcm-formplugin",
                        new Object[0]), rejectedCount, noData ? COLOR_GRAY : COLOR_REJECTED),
                new ItemValue(ResManager.loadKDString("未提交",
                        "WorkBenchHomePagePlugin_11",
                        "fi-bcm-formplugin",
                        new Object[0]), uncommittedCount, noData ? COLOR_GRAY : COLOR_UNCOMMITTED));
        pieChart.refresh();

        // Each label repeats its slice count, so the numbers stay readable while the slice labels
        // are off.
        Label labelCommittedCount = this.getView().getControl(LABEL_SUBMITTED_COUNT);
        labelCommittedCount.setText(String.valueOf(committedCount));

        Label labelRejectedCount = this.getView().getControl(LABEL_REJECTED_COUNT);
        labelRejectedCount.setText(String.valueOf(rejectedCount));

        Label labelUncommittedCount = this.getView().getControl(LABEL_UNCOMMITTED_COUNT);
        labelUncommittedCount.setText(String.valueOf(uncommittedCount));
    }

    /**
     * 加载饼图进展报表
     */
    private void loadPieChart4Report(LinkedHashMap<String, Integer> entityChartData) {
        // Cleared before the series is rebuilt, as in loadPieChart4Org.
        PieChart pieChart = this.getView().getControl(REPORT_CHART_PIE);
        pieChart.clearData();
        // 数量
        int unWeavedCount = entityChartData.get("chart_reportunweaven");
        int weavingCount = entityChartData.get("chart_reportweaving");
        int completeCount = entityChartData.get("chart_reportcomplete");
        int commitCount = entityChartData.get("chart_reportcommit");
        int backCount = entityChartData.get("chart_reportback");
        // For example, 2 unweaved, 4 weaving, 1 complete, 3 committed and 0 back give 10 in the
        // title subtext.
        int totalCount = unWeavedCount + weavingCount + completeCount + commitCount + backCount;

        pieChart.setShowTitle(true);
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        pieChart.setTitlePropValue("text", ResManager.loadKDString("总计",
                "WorkBenchHomePagePlugin_12",
                "fi-bcm-formplugin",
                new Object[0]));
        pieChart.setTitlePropValue("subtext", String.valueOf(totalCount));

        PieSeries pieSeries = pieChart.createPieSeries(ResManager.loadKDString("编制状态",
                "WorkBenchHomePagePlugin_13",
                "fi-bcm-formplugin",
                new Object[0]));

        pieSeries.setRadius("50%", "70%");
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(false);
        pieSeries.setLabel(label);

        // With a total of 0, all five slices are gray, as in the organization chart.
        boolean noData = totalCount == 0;

        pieSeries.setData(
                new ItemValue(ResManager.loadKDString("未编制",
                        "WorkBenchHomePagePlugin_14",
                        "fi-bcm-formplugin",
                        new Object[0]), unWeavedCount, noData ? COLOR_GRAY : COLOR_UNWEAVE),
                new ItemValue(ResManager.loadKDString("编制中",
                        "WorkBenchHomePagePlugin_15",
                        "fi-bcm-formplugin",
                        new Object[0]), weavingCount, noData ? COLOR_GRAY : COLOR_WEAVING),
                new ItemValue(ResManager.loadKDString("编制完成",
                        "WorkBenchHomePagePlugin_16",
                        "fi-bcm-formplugin",
                        new Object[0]), completeCount, noData ? COLOR_GRAY : COLOR_COMPLETE),
                new ItemValue(ResManager.loadKDString("已上报",
                        "WorkBenchHomePagePlugin_17",
                        "fi-bcm-formplugin",
                        new Object[0]), commitCount, noData ? COLOR_GRAY : COLOR_COMMITTED),
                new ItemValue(ResManager.loadKDString("被打回",
                        "WorkBenchHomePagePlugin_18",
                        "fi-bcm-formplugin",
                        new Object[0]), backCount, noData ? COLOR_GRAY : COLOR_BACK));
        pieChart.refresh();

        // Five labels mirror the five slice counts in the same order as the series data.
        Label labelUnWeavedCount = this.getView().getControl(LABEL_UNWEAVE_COUNT);
        labelUnWeavedCount.setText(String.valueOf(unWeavedCount));

        Label labelWeavingCount = this.getView().getControl(LABEL_WEAVING_COUNT);
        labelWeavingCount.setText(String.valueOf(weavingCount));

        Label labelCompleteCount = this.getView().getControl(LABEL_COMPLETE_COUNT);
        labelCompleteCount.setText(String.valueOf(completeCount));

        Label labelCommitCount = this.getView().getControl(LABEL_COMMITTED_COUNT);
        labelCommitCount.setText(String.valueOf(commitCount));
        Label labelBackCount = this.getView().getControl(LABEL_BACK_COUNT);
        labelBackCount.setText(String.valueOf(backCount));
    }

    /**
     * 加载预警面板
     *
     * @param scheme
     * @param fixedItem
     * @param orgChildIdsMap
     * @param stageId
     */
    private void loadWarningPanel(DynamicObject scheme, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap,
                                  long stageId) {
        // With no registered items the whole warning container is hidden, and the inner panel is
        // left as it was.
        List<IWarningCenter> items = WarningCenterServiceHelper.getWarningItems();
        if (items.isEmpty()) {
            getView().setVisible(false, PANEL_WARNING);
        } else {
            // Every item builds its panel asynchronously with the same context. The results are
            // then joined in item order, so panels keep the registration order.
            List<BCMFuture<FlexPanelAp>> futures = items.stream()
                    .map(item -> BCMFuture.supplyAsync(() -> item.getFlexPanelAp(scheme, fixedItem, orgChildIdsMap, stageId)))
                    .collect(Collectors.toList());
            Set<String> keys = new HashSet<>(items.size());
            FlexPanelAp panelAp = new FlexPanelAp();
            panelAp.setKey(PANEL_WARNING_ITEM);
            for (int i = 0; i < items.size(); i++) {
                try {
                    // An exception from one item is logged and only that item is skipped; a null
                    // panel is skipped silently.
                    FlexPanelAp itemPanelAp = futures.get(i).join();
                    if (itemPanelAp != null) {
                        panelAp.getItems().add(itemPanelAp);
                        // Control keys are collected only from items that returned a panel, and
                        // these are the keys onGetControl and click later recognize.
                        keys.addAll(items.get(i).getControlKey(itemPanelAp));
                    }
                } catch (Exception e) {
                    log.error(e);
                }
            }
            // Without any control key the inner panel is hidden, even if some panel was returned.
            if (keys.isEmpty()) {
                getView().setVisible(false, PANEL_WARNING_ITEM);
            } else {
                getView().setVisible(true, PANEL_WARNING_ITEM);
                // Replaces the inner panel's metadata with the newly assembled container, then
                // registers clicks for the new keys.
                getView().updateControlMetadata(PANEL_WARNING_ITEM, panelAp.createControl());
                addClickListeners(keys.toArray(new String[0]));
            }
        }
    }

    private EntryType getEntryType(String entity) {
        MainEntityType maintype = getModel().getDataEntityType();
        // The key must name an entry entity of this form; the result is cast to EntryType.
        return (EntryType) maintype.getAllEntities().get(entity);

    }

    private String getOrgScope() {
        Object orgScope = getValue(COMBO_ORG_SCOPE);
        // Null or empty values fall back to "directlevel", the same default schemeChanged writes.
        return orgScope != null && !StringUtils.isEmpty(orgScope.toString()) ? orgScope.toString() : "directlevel";
    }

    private long getStageId() {
        // A missing flag parses to false, giving 0 until loadComboStage has found stages.
        boolean isShowStage = Boolean.parseBoolean(getPageCache().get(IS_SHOW_STAGE));
        if (isShowStage) {
            Object stageId = getValue(COMBO_STAGE);
            // Only non-empty String values count. For example, "12" gives 12, while null or ""
            // gives 0.
            if (stageId instanceof String && StringUtils.isNotEmpty(stageId.toString())) {
                return LongUtil.toLong(stageId);
            }
        }
        return 0L;
    }

    private void createEntryRow(String entity, List<DynamicObject> dynamicObjects) {

        // An empty list creates no rows and skips updateView; the caller has already deleted the
        // old rows.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            EntryType entityType = getEntryType(entity);
            // 根据字段名称获取表单控件名称
            List<String> properties =
                    entityType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
            // seq and id are not copied, so each new row keeps the values the model gives it.
            properties.remove("seq");
            properties.remove("id");

            IDataModel dataModel = getModel();
            // Values are written in init mode, and the entry is then refreshed once with
            // updateView.
            dataModel.beginInit();
            // 批量创建行数
            int[] rows = dataModel.batchCreateNewEntryRow(entity, dynamicObjects.size());
            for (int i = 0; i < dynamicObjects.size(); i++) {
                int rowIndex = rows[i];
                DynamicObject dynamicObject = dynamicObjects.get(i);
                for (String property : properties) {
                    // Every remaining property is copied by name, so the source rows must expose
                    // the same property names as the entry type.
                    dataModel.setValue(property, dynamicObject.get(property), rowIndex);
                }
            }
            dataModel.endInit();
            getView().updateView(entity);
        }
    }
}
