/*
 * Base plugin for report pages that show several report tabs in one form. It holds shared
 * constants and per-page state, wires toolbar, tab and spreadsheet events, and reacts when the
 * user selects a cell. It also keeps an edit mutex for each combination of entity, template,
 * scenario, year, period and currency. `mutexControl` first releases the key stored in the main
 * view's page cache, then requests the new key and stores it, and `pageRelease` releases whatever
 * key is stored. `initialize` must run before anything uses `cacheService`, because that is where
 * the service is created over this page's cache.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mutexRequest.AppCacheMutexRequestService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.style.LockSheetLogic;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * Besides the report base behaviour, the class is the main page, accepts new report tabs, reacts
 * to tab activation and listens before F7 selection, so one instance serves every tab of the page.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab,
        IActiveReportTab, BeforeF7SelectListener {
    // 关闭提示缓存key
    public static final String TIP_SAVE_CONFIRM = "TipSaveConfirm";

    // 任务树控件
    private static final String TASKTREE = "tasktree";

    private static final String R = "r";
    private static final String C = "c";

    private static final String V = "v";

    protected static final String DELEXTS = "delExts";

    public static final String ENUM_TREE_F_7_PARAM = "enumTreeF7Param";

    public static final String EXCEED_MAX = "exceedMax";

    /**
     * Created in `initialize` over this page's cache; it is null until then.
     */
    protected ReportCacheService cacheService;

    private ReportTabManager manager;
    private ReportTabModel currTabModel;
    private Map<Long, Boolean> entityIsLeafMap;
    protected static final String REPORT_TAB = "reporttab";

    // 是否模拟创建报表页签
    private boolean isMockCreateNewData = false;

    protected static final String ISVISIBLE_RPT_TAB = "ISVISIBLE_RPT_TAB";

    // 将基础动态列与基础动态行进行绑定
    private static final String MATCHBASEINFOWITHROWCOL = "matchbaseinfowithrowcol";
    public Map<String, DataTypeAcctCacheInfo> dimCacheInfo;
    protected static final String CLOSESIGNCACHEKEY = "is_confirmsave_closetab";
    private static final String CLOSECACHEKEY = "confirmsave_tabkey";
    public static final String tabkey_selected = "tabkey_selected";
    private static final String CMDNAMEKEY = "closeTab";
    private static final String CMDNAMEKEYS = "closeTabs";

    public static final String IS_MODIFY = "is_modify";

    // 是否表示全部清除
    private boolean inAllClean;
    private static final String NOTICE_ALLCLEAN = "notice_allclean";
    public static final String NOTICE_COMMON = "notice_common";
    public static final String NOTICE_COLLECT = "notice_collect";

    protected static final String VARDIM = "vardimension";

    public static final String CHK_MARK_CELL = "chkMarkCell";

    protected static final String callback_change_confirm = "change_confirm";

    protected static final String callback_change_confirm_refresh = "change_confirm_refresh";

    protected static final String callback_chkcheck_confirm = "chkcheck_confirm";

    private static final String MODEL = "model";

    // 展开
    protected static final String SHOW_MORE = "show_more";
    // 折叠
    protected static final String SHOW_LESS = "show_less";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String OPNAME = "opName";

    private static final String ISHIDEFLOATTEXT = "isHideText";

    private static final String ISHIDEFLOATNULLORZERO = "isHideNullOrZero";

    private static final String SUCCUNUMS = "succnums";

    private static final String FAILNUMS = "failnums";

    private static final String TIPNUMS = "tipnums";
    protected final static String ADJ_CHECK_MSG = "adjcheckmsg";

    /**
     * Fixed names of the two formulas "get_dim_attr" and "getjlentry"; the list is built once per
     * class load.
     */
    private static final List<String> canCalFormulas = Lists.newArrayList(new String[]{"get_dim_attr", "getjlentry"});

    private boolean unnum = false;
    private boolean overlimit = false;

    /**
     * Read once from the global parameter when the plugin instance is built, so a change to the
     * parameter only takes effect for later instances.
     */
    private final boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

    /**
     * Nested map, initially empty, created for each plugin instance with a small starting
     * capacity.
     */
    protected Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
    // 需要清空数据的Cell集合
    private List<Cell> needToClearCell = new ArrayList<>();

    // 维度成员信息
    protected Map<String, Set<String>> inScopeMember;
    /**
     * Cache of data type and account information, keyed by string, owned by this instance.
     */
    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    // 数值精度
    protected int currencyScale = 2;
    private List<Object> isShowTip = new ArrayList<>();

    private List<Integer> updateenumindex;

    /**
     * Form numbers of the five member-tree forms for entity, scenario, year, currency and period.
     */
    private static String[] entityNums = {"bcm_entitymembertree", "bcm_scenemembertree", "bcm_fymembertree", "bcm_currencymembertree", "bcm_periodmembertree"};
    /**
     * Dimension types grouped for checks: change type, intercompany, data sort, my company and
     * multi-GAAP.
     */
    private static DimTypesEnum[] CHECKDIMTYPS = {DimTypesEnum.CHANGETYPE, DimTypesEnum.INTERCOMPANY, DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP};

    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

    public final static String SHORTCUT_RELEASE_MUTEX = "shift+m";

    /**
     * Event argument text paired with the shortcut in `SHORTCUT_RELEASE_MUTEX`.
     */
    public final static String SHORTCUT_RELEASE_MUTEX_EVENT_ARGS = "[16,77]";

    private boolean isTip = true;

    public static final String MEMBER_GROUP_CELL = "getMemberGroupCells";

    public String NOT_UNIT_SHEET_LOCK = "notUnitSheetLock";

    /**
     * Shared static list filled once by the static block below with four numeric data types; every
     * instance sees the same list.
     */
    public static List<DataTypeEnum> numExtFields = new ArrayList<>(16);

    static {
        numExtFields.add(DataTypeEnum.UNCURRENCY);
        numExtFields.add(DataTypeEnum.DEFAULT);
        numExtFields.add(DataTypeEnum.CURRENCY);
        numExtFields.add(DataTypeEnum.PROPORTION);
    }

    /**
     * Toolbar item keys collected into one fixed array; they include the close and more buttons.
     */
    public static final String[] CWP_HIDE_BTN = {"btn_saveversion", "btn_complete", "btn_weaving", "btn_commit",
            "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect", "btn_checkupchk", "btn_selectdynaitem",
            "btn_exec_bizrule", "btn_postil", "btn_convert", "btn_mergesum", "btn_dataunit",
            "linkgl", "btn_link_integration", "query_export", "linkquery", "btn_more_float",
            "ext_showmore", "b1tn_showall", "btn_showdim", "btn_hidedim", "btn_analysishelper", "btn_newtap",
            "btn_more", "btn_more_normal", "btn_close"};

    private boolean isForConvert = false;

    private AppCacheMutexRequestService appCacheMutexRequestService;

    private boolean isSyncSaveUpdate = false;

    private static final String PERMRCKEYS = "rcPerms";
    // 过滤维度信息
    private String filterDimensinInfo = null;

    /**
     * Defaults to 0 until a subclass or load step assigns the real model id.
     */
    protected long modelId = 0L;

    private boolean iscallStyle = false;

    public static final String NOTSAVE = "notSave";

    // 是否进行校验
    protected boolean checkRep;

    private boolean isNewDisplayStyle = false;

    /**
     * Status codes filled once in the static block below; the list is static and mutable, so every
     * page shares the same contents.
     */
    public static List<Integer> lockTypes = new ArrayList<Integer>(16);

    static {
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.DataStageArchiveAccess.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.DataStageStatusAccess.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
    }

    private boolean hascheck;
    // 加载维度默认值构成的json
    private JSONObject defaultDimInfo;
    // 缓存的币别值
    private String parentCurrency;
    private List<String> pathNodes;

    private boolean isCacheSpreadModel = false;

    /**
     * Loads the localized "too many cells" message on each call, so it follows the current user's
     * language.
     */
    public static String getBigDataTip() {
        return ResManager.loadKDString("单元格数量超过限制进入大表模式，功能暂不支持。", "AbstractMultiReportPlugin_859", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Builds the mutex key by joining the number of each dimension with commas, with the template
     * id in second place. Example: entity "E1", template 100, scenario "S", year "FY", period
     * "M01" and currency "CNY" give "E1,100,S,FY,M01,CNY". Entity, scenario, year, period and
     * currency must all be present, because each is converted with `toString()`.
     */
    private String getMutexKey() {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam(NUMBER);
        String org = map.get(DimTypesEnum.ENTITY).toString();
        String template = String.valueOf(this.getTemplateId());
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // When the currency number is "EC", the key uses the real currency number instead. It is
        // looked up from the entity id, the year and the period id, so two "EC" reports of
        // different organizations can get different keys.
        if ("EC".equals(currency)) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year, Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
            currency = memberTree.getString("currency.number");
        }

        return String.format("%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency);
    }

    /**
     * Created lazily on first use and then reused. The view and the mutex cache key are fixed at
     * that first call.
     */
    protected AppCacheMutexRequestService getAppCacheMutexRequestService() {
        if (appCacheMutexRequestService == null)
            appCacheMutexRequestService = new AppCacheMutexRequestService(this.getView(), getMutexCacheKey());
        return appCacheMutexRequestService;
    }

    /**
     * Does nothing in view-only mode or when locking is switched off. Otherwise it releases the
     * previously stored key before requesting the new one, so moving to other dimensions does not
     * keep the old combination locked. The request result only drives `lockToolbar`. The key is
     * stored even when the request fails, so the next call will release that key.
     */
    protected void mutexControl() {
        if (isView())
            return;
        if (!isNeedMutexLock())
            return;

        releaseOldMutexLock();

        String mutexKey = getMutexKey();
        boolean success = getAppCacheMutexRequestService().requestMutex(mutexKey);
        lockToolbar(success);
        setLocalMutexKey(mutexKey);
    }

    /**
     * The entry lives in the main view's page cache. Its cache key is this page id, plus the
     * template number, plus a fixed suffix, so every report page and template has its own stored
     * key.
     */
    protected void setLocalMutexKey(String mutexKey) {
        this.getView().getMainView().getPageCache().put(this.getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY, mutexKey);
    }

    protected String getLocalMutexKey() {
        // Returns null when nothing is stored yet for this page and template.
        return this.getView().getMainView().getPageCache().get(this.getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY);
    }

    protected boolean isSortByEntity() {
        return false;
    }

    /**
     * All three must hold for locking: the global parameter "P001" is on, a mutex cache key was
     * passed to the form, and a main view exists.
     */
    protected boolean isNeedMutexLock() {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001"))// 进行互斥控制参数
            return false;
        if (StringUtils.isEmpty(getMutexCacheKey())) {
            return false;
        }
        if (ObjectUtils.isEmpty(getView().getMainView())) {
            return false;
        }
        return true;
    }

    /**
     * Releases the key stored by `setLocalMutexKey`, passing true as the service flag; it is a
     * no-op when locking is off.
     */
    protected void releaseOldMutexLock() {
        if (!isNeedMutexLock())
            return;
        getAppCacheMutexRequestService().releaseMutexLock(getLocalMutexKey(), true);
    }

    /**
     * Reads the whole mutex map from the app cache under the mutex cache key. The confirm dialog
     * only appears when the current key is present in that map. The answer comes back to this
     * plugin under the callback id "forceReleaseMutex".
     */
    public void forceReleaseMutex() {
        if (!isNeedMutexLock())
            return;
        Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
        if (mutexCache == null || !mutexCache.containsKey(getMutexKey())) {
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("请确认是否强制解锁。", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
                ConfirmTypes.Default, new ConfirmCallBackListener("forceReleaseMutex", this));
    }

    /**
     * Taken from the form's custom parameter "mutexisolation". A missing or empty value disables
     * locking through `isNeedMutexLock`.
     */
    protected String getMutexCacheKey() {
        return (String) this.getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    /**
     * Empty hook; subclasses override it to enable or disable toolbar items according to whether
     * the mutex was obtained.
     */
    protected void lockToolbar(boolean success) {
    }

    /**
     * 页面卸载时释放互斥锁
     */
    @Override
    public void pageRelease(EventObject e) {
        // The base release runs first, then this page's stored mutex key is released so the lock
        // does not outlive the page.
        super.pageRelease(e);
        releaseOldMutexLock();
    }

    @Override
    public void initialize() {
        super.initialize();
        // Control mapping is bound before the cache service is created; both run on every
        // initialize, before any listeners are registered.
        bindCtrlMapping();
        cacheService = new ReportCacheService(this.getPageCache());
    }

    /**
     * 获得单据实体模型
     */
    @Override
    public IDataModel getModel() {
        IDataModel model = super.getModel();
        return model;
    }

    /**
     * 清除校验标记单元格
     *
     * @param cell cell
     */
    private void clearCellMark4Chk(Cell cell) {
        // 原标记单元格与当前单元格对比，如果不同则清除原单元格标记
        if (getPageCache().get(CHK_MARK_CELL) != null) {
            String[] split = getPageCache().get(CHK_MARK_CELL).split("@");
            int row = Integer.parseInt(split[0]);
            int col = Integer.parseInt(split[1]);
            // 如果被标记单元为当前单元，则不需要消除标记
            if (cell != null && cell.getRow() == row && cell.getCol() == col) {
                return;
            }
            List<Map<String, Object>> markRedPoints = Collections.singletonList(TemplateExtDataAreaUtil.packedCellMap4AllPoint(row, col, false));
            SpreadClientInvoker.invokeMethod(getView().getService(IClientViewProxy.class), "setCellTag", "report", markRedPoints);
            getPageCache().remove(CHK_MARK_CELL);
        }
    }

    protected boolean isCsl() {
        return false;
    }

    protected boolean isCSTE() {
        // Reads the custom parameter "processtype"; only the exact text "cste" counts, and a
        // missing value gives false.
        Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            return "cste".equals(type.toString());
        }
        return false;
    }

    /**
     * "cste" is always normal. "rpt" is normal only when the entity is a leaf node. Any other
     * value, or a missing value, gives false.
     */
    protected boolean isNormal() {
        Object type = this.getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            if ("cste".equals(type.toString())) {
                return true;
            } else if ("rpt".equals(type.toString()) && isLeafNodeOfEntity()) {
                return true;
            }
        }
        return false;
    }

    protected boolean isView() {
        // Only the exact string "true" in "isonlyquery" means view-only mode; any other value or a
        // missing value means editable.
        return "true".equals(this.getView().getFormShowParameter().getCustomParam("isonlyquery"));
    }

    protected boolean isSource() {
        // Only presence matters; any value of "issource", even false, makes this true.
        return getFormCustomParam("issource") != null;
    }

    /**
     * 是否为新页签
     *
     * @return
     */
    public boolean isNewTab() {
        // Like `isSource`, true whenever the custom parameter "isewtap" exists, whatever its
        // value.
        return getFormCustomParam("isewtap") != null;
    }

    protected boolean isCWPPortProcess() {
        // The check is computed once per thread under the key "isCWPPortProcess" and reused
        // afterwards. It reads the process and audit trail members from the spread model's filter.
        // In adjust mode no organization is passed.
        boolean cwpComb = (boolean) ThreadCache.get("isCWPPortProcess", () -> {
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            String audittrail = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
            String org = (String) getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.ENTITY);
            return LockSheetLogic.checkCWP(getModelId(), process, audittrail, isAdjust() ? null : org);
        });
        // True as well whenever the form itself is "bcm_cwpportproces", whatever the cached check
        // returned.
        return cwpComb || "bcm_cwpportproces".equals(this.getView().getFormShowParameter().getFormId());

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "toolbarap1");
        this.addClickListeners("taskcomplete", "taskcancelcomplete");
        // The show more and show less buttons only get click listeners in the new display style.
        if (isNewDisplayStyle()) {
            this.addClickListeners(SHOW_MORE, SHOW_LESS);
        }
        Tab reporttab = this.getControl(REPORT_TAB);
        // Not every form has the report tab control, so the tab select listener is only added when
        // the control exists.
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
        initSpreadListener();
    }

    /**
     * Before-handlers check and prepare edits, formulas and big-table actions; after-handlers
     * follow up on them. Adding or removing a row or column goes through `checkRowColCanDeal`
     * before and `invokeAddOrRemove` after, and cell selection is only handled after the event.
     */
    protected void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE_4BIG, e -> beforeUpdateValue4big(e));
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT_4BIG, e -> beforeCellSelect4big(e));
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> invokeUpdateFormula(e));
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> beforeUpdateMultiValue(e));
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> beforeUpdateValue(e));
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> checkRowColCanDeal(e));

        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> afterUpdateValue(e));
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> afterUpdateMultiValue(e));

        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, this::invokeCellSelect);
    }

    /**
     * Stops at once when there is no entity or no report tab is selected, since the steps below
     * need the current sheet. The status bar is refreshed on every selection.
     */
    protected void invokeCellSelect(NotifyEvent e) {
        if (noEntity())
            return;
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
            return;
        }
        setReportStausBar(e);
        // When "lockReportCellSize" is set in the page cache, the note check and the analysis
        // helper update are both skipped. A cell without the "needseq" user object gets its note
        // checked, based on the first cell of the selection.
        if (getPageCache().get("lockReportCellSize") == null) {
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            if (cell.getUserObject("needseq") == null) {
                chkNote(e);
            }
            checkAndSendMsgToAnalysisHelper();
        }
        // The float paging and the filter panel are refreshed only when there was no earlier
        // selection or the selection has changed, so clicking the same cell again does not reload
        // them.
        if (getLastSpreadSelector() == null || !getLastSpreadSelector().isEqual(getSpreadSelector())) {
            // 选定区域变化时刷新浮动分页与过滤面板
            handlePagingFloat(null);
            refreshFilterPanel();
        }
    }
}
