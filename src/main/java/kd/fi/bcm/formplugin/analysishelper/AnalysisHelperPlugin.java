/*
 * Drives a form that charts and tabulates figures for cells selected on a host page, under a
 * chosen analysis scheme. The host's parameters arrive as form custom parameters or through
 * dealMsg, which stores them in the page cache; checkMsgChange copies them back before each
 * reload. A scheme change or refresh computes data into the CALCULATEDATA cache entry, using
 * getAndCacheMoneyData for saved schemes and initDefaultSchemeData for the scheme numbered
 * default. From that entry the chart type combo, the comparison or proportion table and the chart
 * are rebuilt. A custom control exchanges chat requests, answered from the configured prompt and
 * the cached chart data, while page-cache keys such as CurrAnalysisSchemeType,
 * CurrAnalysisDataType and ISWRONGSCHEME carry state between server round trips.
 */
package kd.fi.bcm.formplugin.analysishelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ClientActions;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analysishelper.ai.AHGptServiceHelper;
import kd.fi.bcm.formplugin.analysishelper.chartconfig.AnalysisChartsFactory;
import kd.fi.bcm.formplugin.analysishelper.chartenums.ChartType;
import kd.fi.bcm.formplugin.analysishelper.charts.abstractchart.AnalysisChart;
import kd.fi.bcm.formplugin.analysishelper.datatable.ComparedDataTable;
import kd.fi.bcm.formplugin.analysishelper.datatable.ProportionDataTable;
import kd.fi.bcm.formplugin.analysishelper.enums.DataType;
import kd.fi.bcm.formplugin.analysishelper.enums.ReceiveMessageType;
import kd.fi.bcm.formplugin.analysishelper.utils.CalServiceHelper;
import kd.fi.bcm.formplugin.analysishelper.utils.ChartDataServiceHelper;
import kd.fi.bcm.formplugin.analysishelper.utils.DataTableUtils;
import kd.fi.bcm.formplugin.analysishelper.utils.NumberDecimalUtils;
import kd.fi.bcm.formplugin.analysishelper.utils.SchemeServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements SubPage so the hosting page can push commands to this form through dealMsg.
 */
public class AnalysisHelperPlugin extends AbstractBaseFormPlugin implements SubPage {

    /**
     * Page-cache key for the model id as text, written by initModel from KEY_MODEL_ID; the same
     * string is the model field name in the scheme filter.
     */
    private static String MODEL = "model";

    private static String CTL_ANALYSIS_SCHEME = "analysis_scheme";

    private static String CTL_ECHARTS_BOX = "echartsbox";

    private static String CTL_CUSTOMCHARTAP = "customchartap";

    private static final String BTN_COMPARED_GROUP = "btn_compared_group";

    private static final String BTN_SWITCHAXIS = "btn_switchaxis";

    private static final String BTN_MAXSIZE = "btn_maxsize";

    private static final String BTN_REFRESH = "btn_refresh";

    private static final String SENDBTN = "sendbtn";

    private static final String ANALYSISBTN = "analysisbtn";

    private static final String SWITCHAXIS = "SwitchAxis";

    private static final String DIMNUMBERANDNAMEMAP = "DimNumberAndNameMap";

    private static String CTL_TABAP = "tabap";

    private static String COMPARED_TAB = "compared_tab";

    private static String PROPORTION_TAB = "proportion_tab";

    /**
     * Used both as the page-cache key for the chart data currently drawn and as the key of the
     * chart series inside the CALCULATEDATA map.
     */
    private static String CHARTDATA = "CHARTDATA";

    private static String TABLEDATA = "TABLEDATA";

    /**
     * Page-cache key for the chart type value currently chosen in the echartsbox combo; every draw
     * reads it.
     */
    private static String CurrChartType = "CurrChartType";

    // 缓存当前分析方案类型:1-对比方案;2-占比方案
    private static String CurrAnalysisSchemeType = "CurrAnalysisSchemeType";

    // 缓存当前选择的对比分析数据类型（金额\余额\占比）
    private static String CurrAnalysisDataType = "CurrAnalysisDataType";

    /**
     * Page-cache key for the current scheme's alert thresholds as JSON, keyed by money, balance,
     * varaibleproportion or proportion; while it is present, flagged table rows are painted red.
     */
    private static String DataAlterValue = "DataAlterValue";

    private static String CTL_COMPARED_DATATABLE = "compared_datatable";

    private static String CTL_PROPORTION_DATATABLE = "proportion_datatable";

    private static String MONEY = "money";

    private static String BALANCE = "balance";

    private static String VARIABLEPROPORTION = "varaibleproportion";

    /**
     * Page-cache key for the processed result map with CHARTDATA and TABLEDATA entries, which
     * every chart and table rebuild reads.
     */
    private static String CALCULATEDATA = "CalculateData";

    /**
     * Page-cache key for the reason the current scheme cannot be shown; while it is non-empty,
     * chart type changes, data type changes and the max view are blocked.
     */
    private static String ISWRONGSCHEME = "iswrongscheme";

    /**
     * Caps the analysis members collected for the default scheme at 12 and sizes several lists and
     * maps.
     */
    private static int MAXSERIES = 12;

    /**
     * Stored under the changeDim cache key when the host sent no changeDim, so checkMsgChange can
     * tell a clear request from a value never sent.
     */
    private static final String CLEARPARAM = "clearparam";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The scheme field also gets the F7 listener so beforeF7Select can restrict which schemes
        // may be picked.
        addClickListeners(BTN_SWITCHAXIS, BTN_MAXSIZE, BTN_REFRESH, SENDBTN, ANALYSISBTN);
        BasedataEdit analysisSettig = getView().getControl(CTL_ANALYSIS_SCHEME);
        analysisSettig.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String operationKey = e.getProperty().getName();//改动监听
        // Chart type changes are applied only while no wrong-scheme message is cached.
        if (CTL_ECHARTS_BOX.equals(operationKey) && StringUtil.isEmptyString(isWrongScheme())) {
            changeEcharts(e);
        } else if (CTL_ANALYSIS_SCHEME.equals(operationKey)) {
            // Pending host parameters are restored and the unit synced before the new scheme's
            // data is computed, because getAndCacheMoneyData reads them from the form parameters.
            checkMsgChange();
            refreshCunit();
            changeAnalysisScheme(e);
        } else if (BTN_COMPARED_GROUP.equals(operationKey) && checkChangedDataType(e) && StringUtil.isEmptyString(isWrongScheme())) {
            refreshCharts();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initModel must run before initDefaultPlan, since computing the default scheme data reads
        // the model id from the cache.
        initModel();
        // 初始化临时选择的成员数据
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        AnalysisPageServiceHelper.initStaticAnalysisTemp(modelId);
        clearDataTable();
        refreshChartsBox();
        initDefaultPlan();
        // Starts in money mode, value 1, in both the toolbar group and the cache.
        resetBtnCurrAnalysisDataType();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case SENDBTN:
                sendContentToGPT(null);
                break;
            case ANALYSISBTN:
                analysisCurrData();
                break;
            case BTN_SWITCHAXIS:
                switchChartAxis();
                break;
            case BTN_MAXSIZE:
                openMaxView();
                break;
            case BTN_REFRESH:
                // Same preparation as a scheme change: restore the host parameters from the cache
                // and sync the unit before reloading.
                checkMsgChange();
                refreshCunit();
                refreshPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        List<Long> ids = new ArrayList<>();
        // 方案过滤
        if (StringUtil.equals(CTL_ANALYSIS_SCHEME, dimKey)) {
            // Only schemes with status 1 that belong to the current model or to model id 0 are
            // offered, ordered by createtime; getPermFIlter then narrows the same filter in place.
            Long modelId = LongUtil.toLong(getPageCache().get(MODEL));
            ids.add(modelId);
            ids.add(0L);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter(MODEL, "in", ids).and(new QFilter("status", "=", "1"));
            getPermFIlter(filter);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.getListFilterParameter().setOrderBy("createtime");
        }
    }

    /**
     * Narrows the passed filter in place by and-ing id exclusions. It leaves the filter unchanged
     * when no model is cached or the user has root permission on the model.
     */
    private void getPermFIlter(QFilter filter) {
        String modelId = getPageCache().get(MODEL);
        if (StringUtil.isEmptyString(modelId)) {
            return;
        }
        // 管理员直接放开
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), modelId);
        if (adminUserBol) {
            return;
        }
        // 过滤个人没权限的
        List<Long> noPermIds = new ArrayList<>(16);
        // Scheme ids the user has no permission on are excluded first, so the load below checks
        // only the schemes left after that step.
        noPermIds.addAll(AnalysisPageServiceHelper.getPermCataLogIds("bcm_analysishelper", LongUtil.toLong(modelId), String.valueOf(getUserId()), "1"));
        if (noPermIds.size() != 0) {
            filter.and(new QFilter("id", "not in", noPermIds));
        }
        // 过滤所在目录或其上级目录没有权限的方案
        List<Long> noPermsCatalogIds = new ArrayList<>(16);
        noPermsCatalogIds.addAll(AnalysisPageServiceHelper.getPermCataLogIds("bcm_anaysiscatalog", LongUtil.toLong(modelId), String.valueOf(getUserId()), "1"));
        // The load uses the already narrowed filter. A scheme with no catalog is kept, and one
        // whose catalog or any ancestor catalog is denied is added to the exclusions.
        DynamicObject[] hasPermIds = BusinessDataServiceHelper.load("bcm_analysishelper", "id,templatecatalog", new QFilter[]{filter});
        Map<Long, DynamicObject> parentMap = buildCataLogParentMap(LongUtil.toLong(modelId));
        for (DynamicObject hasPermDy : hasPermIds) {
            DynamicObject templatecataLog = hasPermDy.getDynamicObject("templatecatalog");
            if (Objects.isNull(templatecataLog)) {
                continue;
            }
            if (isCataLogNoPerm(templatecataLog, noPermsCatalogIds, parentMap)) {
                noPermIds.add(hasPermDy.getLong("id"));
            }
        }
        // When both steps found ids the filter gets two not-in clauses; the second list holds the
        // first list's ids plus the catalog-derived ones.
        if (noPermIds.size() != 0) {
            filter.and(new QFilter("id", "not in", noPermIds));
        }
    }

    /**
     * Maps each catalog id of the model to its parent catalog object, leaving out catalogs without
     * a parent, so isCataLogNoPerm can walk ancestry without further loads.
     */
    private Map<Long, DynamicObject> buildCataLogParentMap(Long modelId) {
        DynamicObject[] allCatalOG = BusinessDataServiceHelper.load("bcm_anaysiscatalog", "id,parent", new QFilter[]{new QFilter("model", "=", modelId)});
        Map<Long, DynamicObject> parentMap = new HashMap<>(allCatalOG.length);
        for (DynamicObject catalog : allCatalOG) {
            if (catalog.get("parent") != null) {
                parentMap.put(catalog.getLong("id"), catalog.getDynamicObject("parent"));
            }
        }
        return parentMap;
    }

    /**
     * Walks up from a catalog through parentMap, returning true at the first denied id and false
     * on reaching a catalog with no parent. Example: catalog 5 has parent 3, which has parent 1,
     * and only 3 is denied: 5 is not denied, its parent 3 is, so the result is true.
     */
    private boolean isCataLogNoPerm(DynamicObject cataLog, List<Long> noPermsCatalogIds, Map<Long, DynamicObject> parentMap) {
        if (noPermsCatalogIds.contains(cataLog.getLong("id"))) {
            return true;
        }
        DynamicObject parent = parentMap.get(cataLog.getLong("id"));
        if (parent == null) {
            return false;
        } else {
            return isCataLogNoPerm(parent, noPermsCatalogIds, parentMap);
        }
    }

    /**
     * 默认方案的初始化
     */
    private void initDefaultPlan() {
        DynamicObject defaultScheme = SchemeServiceHelper.initDefaultScheme();
        // 默认方案
        getView().getPageCache().put(CurrAnalysisSchemeType, defaultScheme.getString("analysistype"));
        // The value 1 overwrites the type read from the scheme record, so isCompared returns true
        // for the default plan.
        getView().getPageCache().put(CurrAnalysisSchemeType, "1");
        // The scheme field, chart and comparison table are filled only when the default data could
        // be computed; otherwise only the toolbar buttons are hidden and the scheme field stays
        // empty.
        if (initDefaultSchemeData()) {
            setBtnVisible(true);
            getModel().setValue(CTL_ANALYSIS_SCHEME, defaultScheme);
            // 渲染图表
            initRenderEcharts();
            // 默认对比方案
            initComparedDataTable();
        } else {
            setBtnVisible(false);
        }
    }

    /**
     * 初始化表格
     */
    private void initDataTable() {
        // 未选分析方案
        if (getModel().getValue(CTL_ANALYSIS_SCHEME) == null) {
            return;
        }
        // 清空
        clearDataTable();
        // 初始化具体表格数据
        if (isCompared()) {
            // The scheme type cached by setCurrAnalysisSchemeType picks the table, and both
            // builders read TABLEDATA from the same CALCULATEDATA entry.
            initComparedDataTable();
        } else {
            initProportionDataTable();
        }
    }

    /**
     * 初始化对比表格
     */
    private void initComparedDataTable() {
        List<ComparedDataTable> comparedDataTableSource = getComparedDataTable();
        int size = comparedDataTableSource.size();
        // An empty source list returns before any alert lookup, leaving the table rows as they
        // were.
        if (size <= 0) {
            return;
        }
        // 当前预警数据
        Map<String, List> alertNumPair = getCurrAlertNumPair();
        Set<Integer> alterSet = new HashSet<>();
        // alterSet is passed for the builder to fill and then serves as the row indexes painted
        // red, but only when the scheme has cached thresholds.
        DataTableUtils.buildComparedDataTable(getView(), comparedDataTableSource, alterSet, alertNumPair);
        if (getView().getPageCache().get(DataAlterValue) != null) {
            setDataAlter(alterSet, CTL_COMPARED_DATATABLE);
        }
    }

    /**
     * 初始化占比表格
     */
    private void initProportionDataTable() {
        List<ProportionDataTable> proportionDataTableSource = getProportionDataTable();
        int size = proportionDataTableSource.size();
        if (size <= 0) {
            return;
        }
        // 获取当前预警
        Map<String, List> alertNumPair = getCurrAlertNumPair();
        Set<Integer> alterSet = new HashSet<>();
        // Same flow as the comparison table, with the proportion threshold entry chosen by
        // getCurrAlertNumPair.
        DataTableUtils.buildProportionDataTable(getView(), proportionDataTableSource, alterSet, alertNumPair);
        if (getView().getPageCache().get(DataAlterValue) != null) {
            setDataAlter(alterSet, CTL_PROPORTION_DATATABLE);
        }
    }

    /**
     * 激活对应表格
     */
    private void activeTab() {
        // Shows the comparison tab for every scheme type except 2.
        Tab tab = getControl(CTL_TABAP);
        if (isCompared()) {
            tab.activeTab(COMPARED_TAB);
        } else {
            tab.activeTab(PROPORTION_TAB);
        }
    }

    // 清空表格
    private void clearDataTable() {
        // Empties both entry tables whatever the scheme type; updateCache and updateView push the
        // deletion to the client.
        IDataModel dataModel = this.getModel();
        // 都清空忽略展示内容
        dataModel.deleteEntryData(CTL_COMPARED_DATATABLE);
        dataModel.deleteEntryData(CTL_PROPORTION_DATATABLE);
        dataModel.updateCache();
        getView().updateView(CTL_COMPARED_DATATABLE);
        getView().updateView(CTL_PROPORTION_DATATABLE);
    }

    // 切换方案触发刷新
    private void changeAnalysisScheme(PropertyChangedArgs e) {
        // A cleared scheme is written back by checkAnalysisSchemeProperty and nothing else runs; a
        // set scheme has its type and alerts cached before either branch below.
        if (checkAnalysisSchemeProperty(e)) {
            // 启用图表类型下拉框
            getView().setEnable(true, CTL_ECHARTS_BOX);
            if (isDefaultScheme()) {
                // A default scheme whose data cannot be built gets an empty chart and tables and
                // hidden buttons, and keeps the wrong-scheme message set by initDefaultSchemeData.
                if (!initDefaultSchemeData()) {
                    refreshChartsBox();
                    clearDataTable();
                    clearChartView();
                    setBtnVisible(false);
                    return;
                } else {
                    getPageCache().remove(ISWRONGSCHEME);
                }
            } else {
                // 其他方案刷新
                if (changeOtherScheme()) {
                    return;
                }
            }
            // The order matters. The type cached above picks the tab and table, the data type is
            // reset to money before refreshChartsBox picks the chart type and refreshCharts draws,
            // and clearCache then removes the data type entry, so later reads fall back to money.
            activeTab();
            initDataTable();
            resetBtnCurrAnalysisDataType();
            refreshChartsBox();
            refreshCharts();
            // The money, balance, percentage and switch-axis buttons are shown only for comparison
            // schemes.
            setBtnVisible(isCompared());
            clearCache();
        }
    }

    /**
     * Returns true when the scheme cannot be shown and the page has been reset. A message from
     * getAndCacheMoneyData is shown as a tip, but an errorMsg pushed by the host takes precedence
     * and is shown as an error; either way it is cached under ISWRONGSCHEME.
     */
    private boolean changeOtherScheme() {
        String msg = getAndCacheMoneyData();
        Boolean isErrorMsg = false;
        if (getPageCache().get("errorMsg") != null) {
            msg = getPageCache().get("errorMsg");
            isErrorMsg = true;
        }
        if (!StringUtil.isEmptyString(msg)) {
            getPageCache().put(ISWRONGSCHEME, msg);
            if (isErrorMsg) {
                getView().showErrorNotification(msg);
            } else {
                getView().showTipNotification(msg);
            }
            refreshChartsBox();
            clearDataTable();
            clearChartView();
            setBtnVisible(false);
            refreshChartsBox();
            return true;
        } else {
            getPageCache().remove(ISWRONGSCHEME);
        }
        return false;
    }

    private boolean checkAnalysisSchemeProperty(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        DynamicObject as = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (as == null) {
            // 方案被清空时恢复原值
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // Clearing the field is not allowed: the old scheme is written back and false stops
            // changeAnalysisScheme from reloading.
            getModel().setValue(CTL_ANALYSIS_SCHEME, oldValue);
            return false;
        }
        Long id = as.getLong("id");
        setCurrAnalysisSchemeType(id);
        return true;
    }

    /**
     * 当前分析方案类型设置
     *
     * @param id
     */
    private void setCurrAnalysisSchemeType(Long id) {
        // 缓存预警数据
        getView().getPageCache().remove(DataAlterValue);
        getView().getPageCache().remove(CurrAnalysisSchemeType);

        // The scheme type is read from the cached scheme record; any value other than 2 is later
        // treated as comparison.
        DynamicObject analysisDy = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_analysishelper");
        getView().getPageCache().put(CurrAnalysisSchemeType, analysisDy.getString("analysistype"));

        // Alert thresholds are stored per data type as JSON; getCurrAlertNumPair later picks one
        // entry by scheme type and data type.
        Map<String, Pair<List<Pair<String, String>>, List<String>>> alertNum = AnalysisPageServiceHelper.getAlertNum(id);
        getView().getPageCache().put(DataAlterValue, SerializationUtils.toJsonString(alertNum));
    }

    /**
     * 当前预警数据：为了图表使用得先去除#号
     *
     * @return
     */
    private List<String> getAlertNumsList() {
        // Collects distinct threshold values for the chart: both strings of each pair in the p1
        // list with # removed, then each entry of the p2 list as it stands. Example: p1 [{p1:#10,
        // p2:20}] and p2 [10, 30] give [10, 20, 30]. Returns an empty list when no thresholds are
        // cached.
        List<String> al = new ArrayList<>();
        Map p = getCurrAlertNumPair();
        if (p != null) {
            List<Map<String, String>> p1 = (List<Map<String, String>>) p.get("p1");
            for (Map<String, String> pair : p1) {
                String p11 = pair.get("p1").replace("#", "");
                String p12 = pair.get("p2").replace("#", "");
                if (!al.contains(p11)) {
                    al.add(p11);
                }
                if (!al.contains(p12)) {
                    al.add(p12);
                }
            }
            List<String> p2 = (List<String>) p.get("p2");
            for (String pb : p2) {
                if (!al.contains(pb)) {
                    al.add(pb);
                }
            }
        }
        return al;
    }

    /**
     * 获取当前预警数据
     *
     * @return
     */
    private Map getCurrAlertNumPair() {
        // Returns null when the scheme has no cached thresholds. Comparison schemes pick balance
        // for data type 2, varaibleproportion for 3 and money otherwise, including when no data
        // type is cached; proportion schemes always use the proportion entry.
        String dataValue = getView().getPageCache().get(DataAlterValue);
        if (dataValue == null) {
            return null;
        }
        Map<String, Map> alert = (Map<String, Map>) SerializationUtils.fromJsonString(dataValue, Map.class);
        String dataType = getView().getPageCache().get(CurrAnalysisDataType);
        if (isCompared()) {
            if (StringUtils.equals(dataType, "2")) {
                return alert.get(BALANCE);
            } else if (StringUtils.equals(dataType, "3")) {
                return alert.get(VARIABLEPROPORTION);
            } else {
                return alert.get(MONEY);
            }
        } else {
            return alert.get("proportion");
        }
    }

    // 判断对比数据类型
    private boolean checkChangedDataType(PropertyChangedArgs e) {
        // The new value is recorded only when it differs from the old one, so setting the same
        // button value again draws nothing.
        String newValue = e.getChangeSet()[0].getNewValue().toString();
        String oldValue = e.getChangeSet()[0].getOldValue().toString();
        if (!StringUtils.equals(oldValue, newValue)) {
            // 记录此时的对比方式
            getView().getPageCache().put(CurrAnalysisDataType, newValue);
            return true;
        }
        return false;
    }

    /**
     * After removal, data readers treat the type as money and isCurrDataTypePercentage returns
     * false.
     */
    private void clearCache() {
        getView().getPageCache().remove(CurrAnalysisDataType);
    }

    private void clearChartView() {
        // The cached chart type picks the chart implementation, which is then emptied and redrawn.
        String type = getPageCache().get(CurrChartType);
        AnalysisChart chart = AnalysisChartsFactory.getChartInstace(getControlChart(), ChartType.getChartType(type), false);
        //再清一次空数据
        chart.clearData();
        chart.refresh();
    }

    private void changeEcharts(PropertyChangedArgs e) {
        // Without a selected scheme a tip is shown and the chart stays as it is; an empty new type
        // is ignored, otherwise it is cached before drawing because initRenderEcharts reads it
        // from the cache.
        if (StringUtils.isNotEmpty(isOperationContinue())) {
            getView().showTipNotification(isOperationContinue());
            return;
        }
        String type = e.getChangeSet()[0].getNewValue().toString();
        if (StringUtils.isEmpty(type)) {
            return;
        }
        getPageCache().put(CurrChartType, type);
        initRenderEcharts();
    }

    /**
     * 初始化绘制图表
     */
    private void initRenderEcharts() {
        String chartType = getView().getPageCache().get(CurrChartType);
        if (StringUtils.isEmpty(chartType)) {
            return;
        }
        // Comparison data is read for the current money, balance or percentage type; for
        // proportion schemes it is replaced by the CHARTDATA entry of the calculated data.
        Map<String, LinkedHashMap<String, Number>> data = getComparedChartData();
        if (!isCompared()) {
            data = getProportionChartData();
        }
        bindChartData(chartType, data);
        // The drawn data is cached so axis switching, the max view and chat analysis all work from
        // what is on screen.
        getPageCache().put(CHARTDATA, SerializationUtils.toJsonString(data));
    }

    private void bindChartData(String chartType, Map<String, LinkedHashMap<String, Number>> data) {
        // Proportion schemes and the percentage data type draw values as percentages. Unit,
        // highlighted members and alert values are set before the data, and refresh sends it all
        // to the client.
        AnalysisChart chart = AnalysisChartsFactory.getChartInstace(getControlChart(), ChartType.getChartType(chartType), false);
        if (!isCompared() || isCurrDataTypePercentage()) {
            chart.setPercentage(true);
        }
        chart.setSubText(getUnitInfo());
        chart.setBlingMembers(getBlingMembers());
        chart.setAlterNum(getAlertNumsList());
        chart.setChartData(data);
        chart.refresh();
    }

    /**
     * 坐标轴切换
     */
    private void switchChartAxis() {
        String chartType = getView().getPageCache().get(CurrChartType);
        String chartData = getPageCache().get(CHARTDATA);
        // Needs both a chart type and drawn data. The cache keeps the full transposed data while
        // only the output of buildLimitedSeriesData is drawn, so a second switch transposes the
        // full data back. A failure is only logged, and the cached data then stays as it was.
        if (StringUtils.isNotEmpty(chartType) && StringUtils.isNotEmpty(chartData)) {
            try {
                Map<String, LinkedHashMap<String, Number>> transformAxisData = ChartDataServiceHelper.transformAxisData((Map<String, LinkedHashMap<String, Number>>) SerializationUtils.fromJsonString(chartData, Map.class));
                bindChartData(chartType, ChartDataServiceHelper.buildLimitedSeriesData(transformAxisData));
                getPageCache().put(CHARTDATA, SerializationUtils.toJsonString(transformAxisData));
            } catch (Exception ex) {
                log.error("Echarts switch axis failed");
            }
        }
    }

    /**
     * 获取突出显示占比列表
     *
     * @return
     */
    private List<String> getBlingMembers() {
        List<String> blingMembers = new ArrayList<>(MAXSERIES);
        DynamicObject dy = (DynamicObject) getModel().getValue(CTL_ANALYSIS_SCHEME);
        //突出显示成员
        if (!isCompared() || StringUtils.equals(dy.getString("number"), "default") || !isBling()) {
            return blingMembers;
        }
        Long analysisId = dy.getLong("id");
        DynamicObject analysisDim = AnalysisPageServiceHelper.getAnalysisDim(analysisId);
        String analysisDimNumber = analysisDim.getString("number");
        // checkMsgChange restores the latest selectedCellsInfoMap from the cache before it is read
        // below.
        checkMsgChange();
        String selectedCellsInfoMapStr = (String) getView().getFormShowParameter().getCustomParam("selectedCellsInfoMap");
        Map<String, Map<String, String>> selectedCellsInfoMap = (Map<String, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(selectedCellsInfoMapStr);
        boolean isDisplayName = isDisplayName();
        // For each selected cell, the member of the scheme's analysis dimension is shown as its
        // name or its number according to displaytype, in first-seen order without duplicates.
        for (Map.Entry<String, Map<String, String>> outerMap : selectedCellsInfoMap.entrySet()) {
            String memberNumber = outerMap.getValue().get(analysisDimNumber);
            IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), analysisDimNumber, memberNumber);
            String member = isDisplayName ? memberByNumber.getName() : memberNumber;
            if (!blingMembers.contains(member)) {
                blingMembers.add(member);
            }
        }
        return blingMembers;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (ReceiveMessageType.SYSTEMBASE.getTypeName().equals(eventName)) {
            // System-base messages bypass the license and GPT checks when CM066 is off; when it is
            // on, they must pass those checks like every other event.
            boolean isOpen = ParamSettingServiceHelper.getBoolean(getModelId(), "CM066");
            if (!isOpen) {//系统基础提示信息不需要校验参数配置
                this.handleSysBase(eventArgs);
                return;
            }
        }
        // A failing check has already sent its own reply, so returning leaves nothing more to
        // send.
        if (!checkLicense(eventArgs)) {
            return;
        }
        if (!checkGptStatus(eventArgs)) {
            return;
        }
        if (ReceiveMessageType.SYSTEMBASE.getTypeName().equals(eventName)) {
            this.handleSysBase(eventArgs);
        } else if (ReceiveMessageType.USERINPUT.getTypeName().equals(eventName)) {
            this.handleUserInput(eventArgs);
        } else if (ReceiveMessageType.FASTANALYSIS.getTypeName().equals(eventName)) {
            this.handleAnalysisCharData(eventArgs);
        }

    }

    /**
     * Replies with empty content and the SYSTEM_RES type, echoing the chartId of the request.
     */
    private void handleSysBase(String eventArgs) {
        JSONObject argsJson = JSON.parseObject(eventArgs);
        this.SendToVue(buildRespondParams("", argsJson.getString("chartId"), DataType.SYSTEM_RES.toString()));
    }

    /**
     * Sends the CM067 prompt and the user's input to the chat service; an exception's message
     * becomes the reply text, so the client always gets an answer.
     */
    private void handleUserInput(String eventArgs) {
        JSONObject argsJson = JSON.parseObject(eventArgs);
        String returnAnswer = "";
        try {
            String prompt = ConfigServiceHelper.getStringParam(getModelId(), "CM067");
            returnAnswer = AHGptServiceHelper.chat(prompt, argsJson.getString("input"));
        } catch (Exception e) {
            //接口返回异常
            returnAnswer = e.getMessage();
        }

        this.SendToVue(buildRespondParams(returnAnswer, argsJson.getString("chartId"), DataType.GPT_RES.toString()));
    }

    /**
     * Analyses the chart data last cached by drawing or axis switching; an empty cache or an empty
     * JSON object gets a fixed no-data reply instead of a service call.
     */
    private void handleAnalysisCharData(String eventArgs) {
        JSONObject argsJson = JSON.parseObject(eventArgs);
        String chartData = getPageCache().get(CHARTDATA);
        if(StringUtils.isEmpty(chartData) || JSONObject.parseObject(chartData).isEmpty()){
            this.SendToVue(buildRespondParams(ResManager.loadKDString("暂无图表数据可以分析。", "AnalysisHelperPlugin_6", "fi-bcm-formplugin", new Object[0]),
                    argsJson.getString("chartId"), DataType.GPT_RES.toString()));
            return;
        }
        String returnAnswer = "";
        try {
            String prompt = ConfigServiceHelper.getStringParam(getModelId(), "CM067");
            returnAnswer = AHGptServiceHelper.analysisChart(prompt, getPageCache().get(CHARTDATA));
        }catch (Exception e) {
            //接口返回异常
            returnAnswer = e.getMessage();
        }
        this.SendToVue(buildRespondParams(returnAnswer, argsJson.getString("chartId"), DataType.GPT_RES.toString()));
    }

    public boolean checkLicense(String eventArgs) {
        return true;
    }

    /**
     * Fails and replies when CM066 is off for the model or CM067 holds no prompt text.
     */
    public boolean checkGptStatus(String eventArgs) {
        JSONObject argsJson = JSON.parseObject(eventArgs);
        boolean isOpen = ParamSettingServiceHelper.getBoolean(getModelId(), "CM066");
        if (!isOpen) {
            this.SendToVue(buildRespondParams(ResManager.loadKDString("请先开启GPT分析小助手参数后重试。", "AnalysisHelperPlugin_8", "fi-bcm-formplugin", new Object[0]),
                    argsJson.getString("chartId"), DataType.GPT_RES.toString()));
            return false;
        }
        String prompt = ConfigServiceHelper.getStringParam(getModelId(), "CM067");
        if (StringUtils.isEmpty(prompt)) {
            this.SendToVue(buildRespondParams(ResManager.loadKDString("请先在参数中配置GPT提示词后重试。", "AnalysisHelperPlugin_9", "fi-bcm-formplugin", new Object[0]),
                    argsJson.getString("chartId"), DataType.GPT_RES.toString()));
            return false;
        }
        return true;
    }

    private JSONObject buildRespondParams(String content, String chartId, String dataType) {
        // {content, dataType, chartId, t}
        JSONObject noticeRespond = new JSONObject(2);
        noticeRespond.put("content", content);
        noticeRespond.put("chartId", chartId);
        noticeRespond.put("dataType", dataType);
        noticeRespond.put("t", TimeServiceHelper.now());
        return noticeRespond;
    }

    private void analysisCurrData() {
    }

    private void sendContentToGPT(String content) {
    }

    /**
     * A reply is delivered by setting it as the data of the customcontrolap control.
     */
    private void SendToVue(Object data) {
        CustomControl custom = getView().getControl("customcontrolap");
        custom.setData(data);
    }

    /**
     * 刷新页面
     */
    public void refreshPage() {
        // Unlike a scheme change it does not reset the data type, and for the default scheme it
        // keeps the current chart type.
        if (StringUtils.isNotEmpty(this.isOperationContinue())) {
            getView().showTipNotification(this.isOperationContinue());
            return;
        }
        // The check above ensures a scheme is set before isDefaultScheme reads its number.
        if (isDefaultScheme()) {
            if (!initDefaultSchemeData()) {
                refreshChartsBox();
                clearDataTable();
                clearChartView();
                setBtnVisible(false);
                return;
            } else {
                setBtnVisible(true);
                getPageCache().remove(ISWRONGSCHEME);
            }
        } else {
            if (refreshPageByOther()) {
                return;
            }
        }
        activeTab();
        initDataTable();
        refreshCharts();
    }

    /**
     * Re-reads the current scheme's type and alerts, recomputes its data and, as in
     * changeOtherScheme, returns true after showing a message and resetting the page. On success
     * the buttons and chart type list follow the scheme type.
     */
    private boolean refreshPageByOther() {
        DynamicObject sch = (DynamicObject) getModel().getValue(CTL_ANALYSIS_SCHEME);
        setCurrAnalysisSchemeType(sch.getLong("id"));
        String msg = getAndCacheMoneyData();
        Boolean isErrorMsg = false;
        if (getPageCache().get("errorMsg") != null) {
            msg = getPageCache().get("errorMsg");
            isErrorMsg = true;
        }
        if (!StringUtil.isEmptyString(msg)) {
            getPageCache().put(ISWRONGSCHEME, msg);
            if (isErrorMsg) {
                getView().showErrorNotification(msg);
            } else {
                getView().showTipNotification(msg);
            }
            clearDataTable();
            clearChartView();
            setBtnVisible(false);
            refreshChartsBox();
            return true;
        } else {
            getPageCache().remove(ISWRONGSCHEME);
        }
        setBtnVisible(isCompared());
        refreshChartsBox();
        return false;
    }

    /**
     * 刷新图表
     */
    private void refreshCharts() {
        // Draws the chart and then the table, but only while a scheme is selected.
        if (StringUtils.isEmpty(isOperationContinue())) {
            initRenderEcharts();
            initDataTable();
        }
    }

    private boolean isCurrDataTypePercentage() {
        // True only for data type 3.
        if (StringUtils.equals(getView().getPageCache().get(CurrAnalysisDataType), "3")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否为对比方案类型
     *
     * @return
     */
    private boolean isCompared() {
        // Only type 2 counts as proportion; a missing type counts as comparison.
        String type = getView().getPageCache().get(CurrAnalysisSchemeType);
        if (StringUtils.equals("2", type)) {
            return false;
        }
        return true;
    }

    /**
     * 是否显示名称
     *
     * @return
     */
    private boolean isDisplayName() {
        return getSchemeFieldDataFromDB("displaytype");
    }

    private boolean isBling() {
        return getSchemeFieldDataFromDB("isbling");
    }

    /**
     * Loads just the requested field of the selected scheme from the cache; with no scheme
     * selected or no record found it returns true, so names are shown and highlighting is on.
     */
    private boolean getSchemeFieldDataFromDB(String field) {
        DynamicObject dy = (DynamicObject) getModel().getValue(CTL_ANALYSIS_SCHEME);
        if (Objects.nonNull(dy)) {
            DynamicObject analysisScheme = BusinessDataServiceHelper.loadSingleFromCache(dy.getLong("id"), "bcm_analysishelper", field);
            if (Objects.nonNull(analysisScheme)) {
                return analysisScheme.getBoolean(field);
            }
        }
        return true;
    }

    // 获取数据之后,根据数据动态绑定图表类型
    private void refreshChartsBox() {
        // 获取下拉框所有的ComboItem
        ComboEdit comboEdit = getControl(CTL_ECHARTS_BOX);
        ComboProp cp = (ComboProp) comboEdit.getProperty();
        // Items are copied so their visibility can be changed and pushed back through
        // setComboItems at the end.
        List<ComboItem> comboItemList = cp.getComboItems().stream().map(item -> new ComboItem(item.getName(), item.getValue(), item.getImageKey())).collect(Collectors.toList());
        // 有分析方案，需要判断当前方案类型。
        if (getModel().getValue(CTL_ANALYSIS_SCHEME) != null && StringUtil.isEmptyString(isWrongScheme())) {
            // 是否为对比方案
            if (isCompared()) {
                // 去掉饼状图
                comboItemList.stream().forEach(v -> {
                    // Comparison schemes hide both pie types and default to the column-bar chart,
                    // as happens with no scheme or a wrong scheme; proportion schemes show every
                    // type and default to pie.
                    if (ChartType.PIE.getType().equals(v.getValue()) || ChartType.CIRCULAR_PIE.getType().equals(v.getValue())) {
                        v.setItemVisible(false);
                    } else {
                        v.setItemVisible(true);
                    }
                });
                // The combo value and the CurrChartType cache are set together so the next draw
                // uses the same type.
                getModel().setValue(CTL_ECHARTS_BOX, ChartType.COLUMN_BAR.getType());
                getPageCache().put(CurrChartType, ChartType.COLUMN_BAR.getType());
            } else {
                // 显示所有
                comboItemList.stream().forEach(v -> v.setItemVisible(true));
                getModel().setValue(CTL_ECHARTS_BOX, ChartType.PIE.getType());
                getPageCache().put(CurrChartType, ChartType.PIE.getType());
            }
        } else {
            // 去掉饼状图
            comboItemList.stream().forEach(v -> {
                if (ChartType.PIE.getType().equals(v.getValue()) || ChartType.CIRCULAR_PIE.getType().equals(v.getValue())) {
                    v.setItemVisible(false);
                } else {
                    v.setItemVisible(true);
                }
            });
            getModel().setValue(CTL_ECHARTS_BOX, ChartType.COLUMN_BAR.getType());
            getPageCache().put(CurrChartType, ChartType.COLUMN_BAR.getType());
        }
        // 组件值设置, 不设置改动无效
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * Does nothing for an empty set; otherwise the foreground of those rows in the given table
     * turns red in one client call.
     */
    private void setDataAlter(Set<Integer> rows, String ctl_Table) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        ClientActions.createRowStyleBuilder().setRows(rows.stream().mapToInt(Integer::intValue).toArray())
                .setForeColor("red")// 设置前景色
                .buildStyle().build().invokeControlMethod(proxy, ctl_Table);
    }

    /**
     * Opens bcm_analysis_max as a modal with the cached chart data and type, so it shows the same
     * series, a switched axis included.
     */
    private void openMaxView() {
        if (StringUtils.isNotEmpty(isOperationContinue())) {
            getView().showTipNotification(isOperationContinue());
            return;
        }
        if (!StringUtil.isEmptyString(isWrongScheme())) {
            getView().showTipNotification(isWrongScheme());
            return;
        }
        String chartData = getPageCache().get(CHARTDATA);
        String chartType = getPageCache().get(CurrChartType);
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bcm_analysis_max");
        param.setCustomParam("chartData", chartData);
        param.setCustomParam("chartType", chartType);
        param.setCustomParam("schemeType", isCompared());
        param.setCustomParam("unit", getUnitInfo());
        // The percentage flag follows the data type for comparison schemes and is always true for
        // proportion ones; highlighted members go only with comparison schemes, and alert values
        // only when thresholds are cached.
        if (isCompared()) {
            param.setCustomParam("isPercentage", isCurrDataTypePercentage());
            List<String> blingMembers = getBlingMembers();
            param.setCustomParam("blingMembers", SerializationUtils.toJsonString(blingMembers));
        } else {
            param.setCustomParam("isPercentage", true);
        }
        if (StringUtils.isNotEmpty(getView().getPageCache().get(DataAlterValue))) {
            List<String> alertNumsList = getAlertNumsList();
            param.setCustomParam(DataAlterValue, SerializationUtils.toJsonString(alertNumsList));
        }
        getView().showForm(param);
    }

    // 设置工具栏按钮是否可见
    private void setBtnVisible(boolean visible) {
        getView().setVisible(visible, "btn_compared_money", "btn_compared_balance", "btn_compared_percentage",BTN_SWITCHAXIS);
    }

    private void resetBtnCurrAnalysisDataType() {
        // Keeps the toolbar group and the cached data type both at money, value 1.
        getModel().setValue(BTN_COMPARED_GROUP, "1");
        getView().getPageCache().put(CurrAnalysisDataType, "1");
    }

    private Chart getControlChart() {
        return (Chart) getControl(CTL_CUSTOMCHARTAP);
    }

    private void initModel() {
        // KEY_MODEL_ID is cast to Long; it is stored as text and read back with LongUtil
        // elsewhere.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        getPageCache().put(MODEL, String.valueOf(modelId));
    }

    /**
     * 获取当前选择的对比展示数据类型的数据
     *
     * @return
     */
    private Map<String, LinkedHashMap<String, Number>> getComparedChartData() {
        // For comparison schemes CHARTDATA holds one series map per data type under money, balance
        // and varaibleproportion.
        Map<String, Object> dataSource = getDataSourceCache();
        String dataType = getView().getPageCache().get(CurrAnalysisDataType);
        if (StringUtils.equals(dataType, "2")) {//余额
            return (Map<String, LinkedHashMap<String, Number>>) ((Map<String, Object>) dataSource.get(CHARTDATA)).get(BALANCE);
        } else if (StringUtils.equals(dataType, "3")) {//占比
            return (Map<String, LinkedHashMap<String, Number>>) ((Map<String, Object>) dataSource.get(CHARTDATA)).get(VARIABLEPROPORTION);
        } else { //默认金额
            return (Map<String, LinkedHashMap<String, Number>>) ((Map<String, Object>) dataSource.get(CHARTDATA)).get(MONEY);
        }
    }

    /**
     * 获取原始表格数据
     *
     * @return
     */
    private List<ComparedDataTable> getComparedDataTable() {
        // Each row is round-tripped through JSON to turn the deserialized map into a
        // ComparedDataTable.
        List list = (List) getDataSourceCache().get(TABLEDATA);
        return (List) list.stream().map(v -> JSONObject.parseObject(SerializationUtils.toJsonString(v), ComparedDataTable.class)).collect(Collectors.toList());
    }

    /**
     * 获取当前占比的图表数据
     *
     * @return
     */
    private Map<String, LinkedHashMap<String, Number>> getProportionChartData() {
        // For proportion schemes CHARTDATA is itself the series map, with no level per data type.
        return (Map<String, LinkedHashMap<String, Number>>) getDataSourceCache().get(CHARTDATA);
    }

    private List<ProportionDataTable> getProportionDataTable() {
        List list = (List) getDataSourceCache().get(TABLEDATA);
        return (List) list.stream().map(v -> JSONObject.parseObject(SerializationUtils.toJsonString(v), ProportionDataTable.class)).collect(Collectors.toList());
    }

    private Map<String, Object> getDataSourceCache() {
        String dataStr = getPageCache().get(CALCULATEDATA);
        return (Map<String, Object>) SerializationUtils.fromJsonString(dataStr, Map.class);
    }

    /**
     * 获取金额数据，处理后缓存
     */
    private String getAndCacheMoneyData() {
        // Returns a message when the scheme cannot be used, and an empty string after caching the
        // processed data under CALCULATEDATA.
        Long analysisId = ((DynamicObject) getModel().getValue(CTL_ANALYSIS_SCHEME)).getLong("id");
        String selectedCellsInfoMapStr = (String) getView().getFormShowParameter().getCustomParam("selectedCellsInfoMap");
        Long modelId = LongUtil.toLong(getPageCache().get(MODEL));
        List<String> changeDimNumber = (List<String>) getView().getFormShowParameter().getCustomParam("changeDim");
        Boolean isMutilChangeDim = (Boolean) getView().getFormShowParameter().getCustomParam("isMutilchangeDim");
        String unit = (String) getView().getFormShowParameter().getCustomParam("unit");
        // Several changing dimensions rule out any saved scheme; the message differs by scheme
        // type.
        if (isMutilChangeDim) {
            if (!isCompared()) {
                return ResManager.loadKDString("占比分析中只能有一个变动维，无法选择此方案。", "AnalysisPageServiceHelper_2", "fi-bcm-formplugin", new Object[0]);
            }
            return ResManager.loadKDString("对比分析中与分析维相同维度之外的变动维只能有一个，无法选择此方案。",
                    "AnalysisPageServiceHelper_0", "fi-bcm-formplugin", new Object[0]);
        }
        String rowCallDimStr = (String) getView().getFormShowParameter().getCustomParam("rowColDims");
        List<String> rowCallDim = (List<String>) ObjectSerialUtil.deSerializedBytes(rowCallDimStr);
        Object data = AnalysisPageServiceHelper.getMoneyData(analysisId, selectedCellsInfoMapStr, modelId, changeDimNumber,rowCallDim, unit);
        // A String from getMoneyData is a message to show, not data.
        if (data instanceof String) {
            return String.valueOf(data);
        }
        Map<String, Object> resData = null;
        if (isCompared()) {
            // 缓存处理后的数据
            resData = CalServiceHelper.calComparedData(data, isDisplayName());
        } else {
            // 缓存处理后的数据
            resData = CalServiceHelper.calProportionData(data, isDisplayName());
            // calProportionData gives null when the analysis members sum to zero, so no shares can
            // be computed.
            if (resData == null) {
                return ResManager.loadKDString("当前分析维成员数据总和为0,无法进行占比分析。", "AnalysisHelperPlugin_3", "fi-bcm-formplugin", new Object[0]);
            }
        }
        // Only a successful result overwrites CALCULATEDATA; when a message is returned the
        // previous calculated data stays cached.
        getPageCache().put(CALCULATEDATA, SerializationUtils.toJsonString(resData));
        return "";
    }


    /**
     * 初始化默认方案
     * data数据格式:
     * {组织成员编码1:{账户A1编码:数值,账户A2编码:数值},组织成员编码1:{账户B1编码:数值,账户B2编码:数值}}
     */
    private boolean initDefaultSchemeData() {
        // A host errorMsg aborts before any query, shown as an error and cached as the
        // wrong-scheme reason.
        if (getPageCache().get("errorMsg") != null) {
            String msg = getPageCache().get("errorMsg");
            getView().showErrorNotification(msg);
            getPageCache().put(ISWRONGSCHEME, msg);
            return false;
        }
        Long modelId = LongUtil.toLong(getPageCache().get(MODEL));
        // The model number is needed for the OLAP query below.
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model");
        String modelNumber = modelDy.getString("number");
        //前端拿到的维度
        String selectedCellsInfoMapStr = (String) getView().getFormShowParameter().getCustomParam("selectedCellsInfoMap");
        List<String> changeDimNumberList = (List<String>) getView().getFormShowParameter().getCustomParam("changeDim");
        Boolean isMutilChangeDim = (Boolean) getView().getFormShowParameter().getCustomParam("isMutilchangeDim");
        String unit = (String) getView().getFormShowParameter().getCustomParam("unit");
        // Each value maps a selected cell's dimension numbers to its member numbers, as the loop
        // below reads it.
        Map<String, Map<String, String>> selectedCellsInfoMap = (Map<String, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(selectedCellsInfoMapStr);
        // The default scheme allows at most two changing dimensions and no
        // multi-changing-dimension flag.
        if (isMutilChangeDim || (changeDimNumberList != null && changeDimNumberList.size() > 2)) {
            String tips = ResManager.loadKDString("当前存在多个变动维度，无法选择默认方案。", "AnalysisHelperPlugin_0", "fi-bcm-formplugin", new Object[0]);
            getView().showTipNotification(tips);
            getPageCache().put(ISWRONGSCHEME, tips);
            return false;
        }
        if (Objects.isNull(changeDimNumberList)) {
            changeDimNumberList = new ArrayList<>(2);
        }
        //兼容单元格分析中是单个单元格或单行或单列的情况
        this.buildSingleCellOrSingleRowColParams(changeDimNumberList, selectedCellsInfoMap, modelId);
        // Fewer than two dimensions returns false; unlike the checks above, no message is shown or
        // cached.
        if (Objects.isNull(changeDimNumberList) || changeDimNumberList.size() < 2) {
            return false;
        }
        //维度排序应跟模型维度dseq一致
        List<String> orderDims = verifyDimensionOrder(changeDimNumberList, modelId);
        // An empty ordered list keeps the original order.
        changeDimNumberList = orderDims.isEmpty() ? changeDimNumberList : orderDims;
        Map<String, Object> resultMap = getDimNumberAndNameMap(changeDimNumberList, selectedCellsInfoMap, modelId);
        // switchAxis is true when the second dimension has more distinct members than the first;
        // the dimension with more members then becomes the analysis dimension and the other the
        // changing one.
        Boolean switchAxis = (Boolean) resultMap.get(SWITCHAXIS);
        Map<String, Map<String, String>> dimNumberAndNameMap = (Map<String, Map<String, String>>) resultMap.get(DIMNUMBERANDNAMEMAP);
        // 默认分析维
        List<String> analysisMembers = new ArrayList<>(16);
        // 处理后的selectedCellsInfoMap, String:变动维成员编码
        Map<String, Map<String, String>> defaultSelectedCellMap = Maps.newLinkedHashMapWithExpectedSize(MAXSERIES);
        //分析维
        String analysisNumber = switchAxis ? changeDimNumberList.get(1) : changeDimNumberList.get(0);
        //变动维
        String changeNumber = switchAxis ? changeDimNumberList.get(0) : changeDimNumberList.get(1);
        // Up to 12 distinct analysis members are collected in cell order. One cell is kept per
        // changing member, first seen wins, with its analysis entry overwritten by the changing
        // member number. Example: cells {org:A, acct:X}, {org:B, acct:X}, {org:A, acct:Y} with
        // analysis org give members [A, B] and kept cells X and Y, whose org entries become X and
        // Y.
        for (Map<String, String> cellInfo : selectedCellsInfoMap.values()) {
            String analysisDimMemberNumber = cellInfo.get(analysisNumber);
            if (analysisMembers.size() < MAXSERIES && !analysisMembers.contains(analysisDimMemberNumber)) {
                analysisMembers.add(analysisDimMemberNumber);
            }
            String changeDimMemberNumber = cellInfo.get(changeNumber);
            if (defaultSelectedCellMap.size() != 0 && defaultSelectedCellMap.containsKey(changeDimMemberNumber)) {
                continue;
            }
            cellInfo.put(analysisNumber, changeDimMemberNumber);
            defaultSelectedCellMap.put(changeDimMemberNumber, cellInfo);
        }
        // 分析维参数key:analysisNumber
        Pair<String, List<String>> dimPair = Pair.onePair(analysisNumber, analysisMembers);
        // A LinkedHashMap keeps the series in the order returned by the query.
        Map<String, List<Pair<String, BigDecimal>>> data = Maps.newLinkedHashMapWithExpectedSize(MAXSERIES);
        // The data is formatted to the unit and checked against members and names before
        // calComparedData; the default scheme always computes comparison data with names shown.
        data.putAll( AnalysisPageServiceHelper.queryOlapDataCONSTRACT(dimPair, defaultSelectedCellMap, analysisNumber, modelNumber));
        NumberDecimalUtils.valDecimalFormatter(data, unit);
        AnalysisPageServiceHelper.validaData(data, analysisMembers, dimNumberAndNameMap, changeNumber, analysisNumber, true);
        Map<String, Object> comparedData =CalServiceHelper.calComparedData(data, true);

        // 缓存处理后的数据
        getPageCache().put(CALCULATEDATA, SerializationUtils.toJsonString(comparedData));
        return true;
    }

    //维度排序应跟模型维度dseq一致
    private List<String> verifyDimensionOrder(List<String> changeDimNumberList, Long modelId) {
        // Returns the given dimension numbers in the model's dseq order, dropping any not among
        // the model's dimensions. Example: [Account, Entity] with Entity first in dseq gives
        // [Entity, Account].
        List<String> tempDimList = (List<String>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(changeDimNumberList), List.class);
        List<String> orderDimensionList = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number", new QFilter("model", "=", modelId).toArray(), "dseq").values().stream().map(v -> v.getString("number")).filter(v -> tempDimList.contains(v)).collect(Collectors.toList());
        return Objects.isNull(orderDimensionList) ? new ArrayList<>(0) : orderDimensionList;
    }

    /*
     * 兼容单元格分析中是单个单元格或单行或单列的情况,将行列中的其他维加入分析维
     * */
    private void buildSingleCellOrSingleRowColParams(List<String> changeDimNumberList, Map<String, Map<String, String>> selectedCellsInfoMap, Long modelId) {
        // Runs only for a single selected cell or a single changing dimension. Row and column
        // dimensions not yet listed are added in dseq order until two are listed; one that comes
        // before the first listed dimension in dseq is inserted in front. Example: [Account] with
        // row dimension Entity earlier in dseq gives [Entity, Account].
        if (!(selectedCellsInfoMap.size() == 1 || changeDimNumberList.size() == 1)) {//非单个单元格或者单行或者单列
            return;
        }
        String rowCallDimStr = (String) getView().getFormShowParameter().getCustomParam("rowColDims");
        List<String> rowCallDim = (List<String>) ObjectSerialUtil.deSerializedBytes(rowCallDimStr);
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number", new QFilter("model", "=", modelId).toArray(), "dseq");
        List<String> dimNums = dimMap.values().stream().map(o -> o.getString("number")).collect(Collectors.toList());
        for (String dimNum : dimNums) {
            if (rowCallDim.contains(dimNum) && !changeDimNumberList.contains(dimNum)) {
                if (changeDimNumberList.size() == 2) {
                    break;
                }
                // With an empty list the new dimension is compared with itself and appended.
                String firstDim = changeDimNumberList.size() != 0 ? changeDimNumberList.get(0) : dimNum;
                int newIndex = dimNums.indexOf(dimNum);
                int oldIndex = dimNums.indexOf(firstDim);
                if (newIndex < oldIndex) {
                    changeDimNumberList.add(0, dimNum);
                } else {
                    changeDimNumberList.add(dimNum);
                }
            }
        }
    }


    /**
     * Builds member number-to-name maps for the first two dimensions and sets SwitchAxis when the
     * second has more entries than the first; a tie keeps the original order.
     */
    private Map<String, Object> getDimNumberAndNameMap(List<String> changeDimNumber, Map<String, Map<String, String>> selectedCellsInfoMap, Long modelId) {
        Map<String, Object> resultMap = new HashMap<>(2);
        Map<String, Map<String, String>> dimNumberAndNameMap = new HashMap<>(12);
        Map<String, String> analysisDimNumberMap = AnalysisPageServiceHelper.getChangeDimNumberMap(selectedCellsInfoMap, changeDimNumber.get(0), modelId);
        Map<String, String> changeDimNumberMap = AnalysisPageServiceHelper.getChangeDimNumberMap(selectedCellsInfoMap, changeDimNumber.get(1), modelId);
        resultMap.put(SWITCHAXIS, false);
        if (analysisDimNumberMap.size() < changeDimNumberMap.size()) {
            resultMap.put(SWITCHAXIS, true);
        }
        dimNumberAndNameMap.put(changeDimNumber.get(0), analysisDimNumberMap);
        dimNumberAndNameMap.put(changeDimNumber.get(1), changeDimNumberMap);
        resultMap.put(DIMNUMBERANDNAMEMAP, dimNumberAndNameMap);
        return resultMap;
    }

    /**
     * 判断此时是否有操作可以继续
     *
     * @return
     */
    private String isOperationContinue() {
        // 未选择分析方案
        if (getModel().getValue(CTL_ANALYSIS_SCHEME) == null) {
            // A non-empty result is the tip to show; callers test the result only for emptiness.
            return ResManager.loadKDString("请先选择方案", "AnalysisHelperPlugin_1", "fi-bcm-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 判断此时方案是否不符合规定
     *
     * @return
     */
    private String isWrongScheme() {
        // A missing entry is returned as an empty string.
        if (StringUtil.isEmptyString(getPageCache().get(ISWRONGSCHEME))) {
            return "";
        }
        return getPageCache().get(ISWRONGSCHEME);
    }

    /**
     * 判断是否为默认方案
     *
     * @return
     */
    private boolean isDefaultScheme() {
        // The default scheme is recognized only by its number default, and the field must hold a
        // scheme.
        DynamicObject sch = (DynamicObject) getModel().getValue(CTL_ANALYSIS_SCHEME);
        if (StringUtils.equals(sch.getString("number"), "default")) {
            return true;
        }
        return false;
    }

    @Override
    public void dealMsg(CommandParam com) {
        // A refresh command copies the host's current form parameters into the page cache;
        // checkMsgChange later writes the cached values back into the form parameters before data
        // is read.
        if ("refresh".equals(com.getOperation())) {
            List<String> changeDim = (List<String>) getView().getFormShowParameter().getCustomParam("changeDim");
            if (changeDim != null) {
                getPageCache().put("changeDim", SerializationUtils.toJsonString(changeDim));
            } else {
                getPageCache().put("changeDim", CLEARPARAM);
            }
            getPageCache().put("selectedCellsInfoMap", (String) getView().getFormShowParameter().getCustomParam("selectedCellsInfoMap"));
            Boolean isMutilChangeDim = (Boolean) getView().getFormShowParameter().getCustomParam("isMutilchangeDim");
            // String.valueOf turns a missing flag into the text null, which checkMsgChange parses
            // as false.
            getPageCache().put("isMutilchangeDim", String.valueOf(isMutilChangeDim));
            String errorMsg = (String) getView().getFormShowParameter().getCustomParam("errorMsg");
            if (!StringUtil.isEmptyString(errorMsg)) {
                getPageCache().put("errorMsg", errorMsg);
            } else {
                getPageCache().remove("errorMsg");
            }
            String unit = (String) getView().getFormShowParameter().getCustomParam("unit");
            if (!StringUtil.isEmptyString(unit)) {
                getPageCache().put("unit", unit);
            } else {
                getPageCache().remove("unit");
            }
            // 首个参数为false时刷新页面
            if (CollectionUtils.isNotEmpty(com.getParam()) && !((Boolean) com.getParam().get(0))) {
                checkMsgChange();
                refreshCunit();
                refreshPage();
            }
        }
    }

    /**
     * Copies each cached host value back into the form parameters, skipping keys never cached; the
     * CLEARPARAM marker for changeDim becomes null. A unit that is absent from the cache is left
     * in the form parameters as it was.
     */
    private void checkMsgChange() {
        if (getPageCache().get("changeDim") != null) {
            String changeDimStr = getPageCache().get("changeDim");
            if (!CLEARPARAM.equals(changeDimStr)) {
                List<String> changeDim = (List<String>) SerializationUtils.fromJsonString(changeDimStr, List.class);
                getView().getFormShowParameter().setCustomParam("changeDim", changeDim);
            } else {
                getView().getFormShowParameter().setCustomParam("changeDim", null);
            }
        }
        if (getPageCache().get("selectedCellsInfoMap") != null) {
            getView().getFormShowParameter().setCustomParam("selectedCellsInfoMap", getPageCache().get("selectedCellsInfoMap"));
        }
        if (getPageCache().get("isMutilchangeDim") != null) {
            String isMutilchangeDim = getPageCache().get("isMutilchangeDim");
            boolean aBoolean = Boolean.parseBoolean(isMutilchangeDim);
            getView().getFormShowParameter().setCustomParam("isMutilchangeDim", aBoolean);
        }
        if (getPageCache().get("unit") != null) {
            String unit = getPageCache().get("unit");
            getView().getFormShowParameter().setCustomParam("unit", unit);
        }
    }

    /**
     * 将缓存的单位同步为当前单位
     */
    public void refreshCunit() {
        // cunit is the unit used for display; without a cached unit it is set to empty rather than
        // left missing.
        if (Objects.nonNull(getPageCache().get("unit"))) {
            String unit = getPageCache().get("unit");
            getPageCache().put("cunit", unit);
        } else {
            getPageCache().put("cunit", "");
        }
    }

    /*
     * 获取单位
     * */
    private String getUnitInfo() {
        // Falls back to the form's unit parameter only while cunit has never been set; after
        // refreshCunit an empty cunit is passed on as it is.
        String unit = Objects.isNull(getPageCache().get("cunit")) ? (String) getView().getFormShowParameter().getCustomParam("unit") : getPageCache().get("cunit");
        return NumberDecimalUtils.getDisplayUnit(unit);
    }

}
