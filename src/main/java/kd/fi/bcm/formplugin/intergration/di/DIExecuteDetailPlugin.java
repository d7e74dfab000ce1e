/*
 * Drives a report page that shows the detail rows of one data-integration execution record in
 * three steps, import, conversion and export, each on its own tab and read from the scheme's
 * import table (step one) or its copy table (steps two and three). The page cache holds the state
 * the methods share: property changes and show parameters fill it with the chosen model, scheme,
 * scenario, year, period, currency and organization, resolve or create the execution record, and
 * look up both table names. beforeQuery then turns that cache into custom query parameters,
 * including column names, captions and an extra SQL filter. Toolbar buttons run the import or
 * submit conversion and export tasks, after which the matching tab is activated and queried. The
 * link button moves a selected row back one step or opens a trace page.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.service.DIDataHandleFactory;
import kd.fi.bcm.business.integration.di.service.DIDataQueryFactory;
import kd.fi.bcm.business.integration.di.service.DIExtendDim4SchemeService;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integration.di.service.DIServiceFlowService;
import kd.fi.bcm.business.integration.di.util.DIImportDataUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.FlowStatusEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.intergration.di.utils.DIUserSelectUtil;

/**
 * 数据集成明细表
 */
public class DIExecuteDetailPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, TabSelectListener {
    /**
     * Shared by all instances; used to log import failures and the trace parameters sent from
     * showEpmPage.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExecuteDetailPlugin.class);

    private static final String BTN_LOOK = "btn_look";
    private static final String BTN_REFRESH = "refresh";
    private static final String BTN_IMPORT = "btn_import";
    private static final String BTN_TURN = "btn_turn";
    private static final String BTN_EXPORT = "btn_export";
    private static final String BTN_LINK = "btn_link";
    /**
     * Page cache key for the active step. STEP1, STEP2 and STEP3 are set by the import, conversion
     * and export tab handlers and decide which table and filter beforeQuery uses.
     */
    public static final String CURSTEP = "curStep";
    public static final String STEP1 = "step1";
    public static final String STEP2 = "step2";
    public static final String STEP3 = "step3";
    /**
     * Value matched against templatecatalog.type when the scheme picker is filtered, so only
     * schemes of that catalog type can be chosen.
     */
    private static final String DI_CATALOG_TYPE = "2";
    private static final String SCHEME = "scheme";
    private static final String MODEL = "model";
    public static final String EXECUTEID = "executeId";
    public static final String EXTENDSTABLE = "extendstable";
    public static final String EXTENDSTABLE_CP = "extendstable_cp";
    public static final String COLUMNNAMES = "columnNames";
    public static final String MONEY_ATTR = "money_attr";
    private static final String TEXT_ATTR = "text_attr";
    /**
     * Column suffixes: a field number gets "f" in front and one of these behind. Metric amount
     * yields famount_s for the source value and famount_sum_s for the summed source value, while
     * target-side dimension columns end in _t.
     */
    private static final String FILED_SOURCE = "_s";
    private static final String FILED_TARGET = "_t";
    private static final String FILED_SUM = "_sum";
    public static final String NAMELABLE = "nameLable";
    public static final String ISSRC = "isSrc";
    public static final String OTHERFILTER = "otherFilter";
    public static final String REPORT_LINK_ID = "report_link_id";
    /**
     * SQL fragment appended to the query filter on the export step and on refresh there; it keeps
     * rows whose fidnew equals their ftraceid. The leading and trailing spaces let it be
     * concatenated after other fragments.
     */
    public static final String OTHERFILTER_CONDITION = " and " + "fidnew" + " = " + "ftraceid" + " ";

    private static final String IMPORT_TAB = "tabpageap";
    private static final String TURN_TAB = "tabpageap1";
    private static final String EXPORT_TAB = "tabpageap2";
    private static final String REPORTFILTERAP = "reportfilterap";
    private static final String TABAP = "tabap";
    /**
     * Execution id column of the import table. It is part of that table's primary key, so it is
     * removed from the key list to find the row key, and it is compared with the cached execution
     * id in getTaskNumber.
     */
    private static final String DEFAULT_PK = "fexecuteid";
    /**
     * FROM_LINK marks that the next tab switch comes from the link button, so the tab handler
     * keeps the link filter instead of clearing it; FROM_LINK_REPORT marks that the page was
     * opened with a linkId show parameter.
     */
    public static final String FROM_LINK = "fromLink";
    public static final String FROM_LINK_REPORT = "fromLink_report";
    /**
     * Set when the first search must run without setup; beforeQuery consumes it and returns before
     * building any parameters.
     */
    private static final String IS_FIRST_SEARCH = "isFirstSearch";
    private static final String EXT_FIELD_TYPE_SET = "extFieldTypeSet";
    /**
     * Prefix for label-map keys that mark a source field whose target extended dimension is in the
     * extended field type set; the value stored under such a key is the lowercased target
     * dimension number.
     */
    private static final String EXT_FIELD_PRE_MARK = "$src$";
    public static final String FIELD_TYPE_MAP = "fieldTypeMap";
    public static final String METRIC = "metric";


    /**
     * Registers this plugin as F7 listener on eight basedata fields so beforeF7Select can narrow
     * their lists, as tab listener for the step tabs, and as click listener for the toolbar
     * buttons handled in itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit model = this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit scheme = this.getControl(SCHEME);
        scheme.addBeforeF7SelectListener(this);
        BasedataEdit entity = this.getControl("entity");
        entity.addBeforeF7SelectListener(this);
        BasedataEdit scene = this.getControl("scenario");
        scene.addBeforeF7SelectListener(this);
        BasedataEdit year = this.getControl("year");
        year.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);
        BasedataEdit cslScheme = this.getControl("cslscheme");
        cslScheme.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getControl("currency");
        currency.addBeforeF7SelectListener(this);
        Tab bizTab = this.getControl(TABAP);
        bizTab.addTabSelectListener(this);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }


    /**
     * Runs once when the report opens. The step is cached before fillUserSelect because the search
     * triggered there reads it. If fillUserSelect cannot prepare a complete selection with an
     * import table, the first-search flag makes the following beforeQuery return without building
     * parameters.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // 后台设置查询条件,影藏列表上侧过滤条件界面
        this.getView().setVisible(false, REPORTFILTERAP);
        getPageCache().put(CURSTEP, getCurStepByShowParam());
        if (!fillUserSelect()) {
            getPageCache().put(IS_FIRST_SEARCH, "1");
        }
        doSearch();
    }

    /**
     * The starting step is always the import step. A linkId show parameter is cached for the link
     * filters built in beforeQuery, and the import, conversion and export buttons are disabled.
     */
    private String getCurStepByShowParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long linkId = (Long) formShowParameter.getCustomParam("linkId");
        String curStep = STEP1;
        if (linkId != null) {
            getPageCache().put(FROM_LINK_REPORT, "1");
            getPageCache().put(REPORT_LINK_ID, linkId.toString());
            getView().setEnable(false, BTN_IMPORT, BTN_TURN, BTN_EXPORT);
        }
        return curStep;
    }

    /**
     * Filter for the conversion and export steps when the page was opened from a report link;
     * linkId "123" gives " and ftraceid = 123", inserted unquoted.
     */
    private String getTurnExpLinkFilter(String linkId) {
        return " and " + "ftraceid" + " = " + linkId;
    }

    private void doSearch() {
        ReportFilter rf = this.getControl(REPORTFILTERAP);
        rf.search();
    }

    /**
     * Replaces stored codes with display text per column: fdatafrom "0" shows as import and any
     * other value as rule, fmatchingstatus and folapstatus show success or yes only for "1", and
     * fmsg shows the DIOlapDescEnum name for its index or the raw value when that name is empty.
     * Other columns keep their formatting.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        ReportColumn rc = (ReportColumn) e.getSource();
        if ("fdatafrom".equals(rc.getFieldKey())) {
            //0 为导入 1为规则
            String data = (String) e.getFormatValue();
            e.setFormatValue("0".equals(data)
                    ? ResManager.loadKDString("导入", "IDIDataQueryService_2", "fi-bcm-business", new Object[0])
                    : ResManager.loadKDString("规则", "IDIDataQueryService_3", "fi-bcm-business", new Object[0]));
        } else if ("fmatchingstatus".equals(rc.getFieldKey())) {
            String data = (String) e.getFormatValue();
            e.setFormatValue("1".equals(data)
                    ? ResManager.loadKDString("成功", "BizRuleConstant_10", "fi-bcm-common", new Object[0])
                    : ResManager.loadKDString("失败", "BizRuleConstant_11", "fi-bcm-common", new Object[0]));
        } else if ("folapstatus".equals(rc.getFieldKey())) {
            String data = (String) e.getFormatValue();
            e.setFormatValue("1".equals(data)
                    ? ResManager.loadKDString("是", "IDIDataQueryService_4", "fi-bcm-business", new Object[0])
                    : ResManager.loadKDString("否", "IDIDataQueryService_5", "fi-bcm-business", new Object[0]));
        } else if ("fmsg".equals(rc.getFieldKey())) {
            String data = (String) e.getFormatValue();
            e.setFormatValue(
                    StringUtils.isEmpty(DIOlapDescEnum.getNameByIndex(data)) ? data : DIOlapDescEnum.getNameByIndex(data));
        }
    }

    /**
     * Builds the three money column names for a metric field with the same suffixes the captions
     * use; "amount" gives famount, famount_s and famount_sum_s.
     */
    public static Set<String> getMoneyAttrSet(String moneyStr) {
        Set<String> moneyAttrSet = new HashSet<>(3);
        moneyAttrSet.add("f" + moneyStr);
        moneyAttrSet.add("f" + moneyStr + FILED_SOURCE);
        moneyAttrSet.add("f" + moneyStr + FILED_SUM + FILED_SOURCE);
        return moneyAttrSet;
    }

    /**
     * Turns the page cache into the custom parameters the query side reads. Parameters are added
     * in stages, and the method returns early when the first-search flag is set, when no execution
     * id is cached or when no import table is cached, so the query may receive only some of them.
     * It also writes MONEY_ATTR, TEXT_ATTR, METRIC and COLUMNNAMES to the cache, which
     * initNameLable and getTarFields read later.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // 第一次取数，缓存有值，不执行表名，columnNames缓存
        if (getPageCache().get(IS_FIRST_SEARCH) != null) {
            getPageCache().put(IS_FIRST_SEARCH, null);
            return;
        }

        String executeId = getPageCache().get(EXECUTEID);
        Map<String, Object> customParam = queryParam.getCustomParam();
        // The execution id is passed even when null, before the early return below.
        customParam.put(EXECUTEID, executeId);

        if (executeId == null) {
            // 没加载数据,直接返回
            return;
        }

        String extendstable_cp = getPageCache().get(EXTENDSTABLE_CP);
        String extendstable = getPageCache().get(EXTENDSTABLE);
        // An empty import table name means getTableAndSendMsg found no table for the scheme, year
        // and period, so the query receives only the execution id.
        if (StringUtils.isEmpty(extendstable)) {
            return;
        }

        //获取度量字段
        DynamicObject scheme = getScheme();
        String singlemetric = scheme.getString("singlemetric");
        String textfield = scheme.getString("textfield");
        getPageCache().put(MONEY_ATTR, singlemetric);
        getPageCache().put(TEXT_ATTR, textfield);
        customParam.put(MONEY_ATTR, singlemetric);
        //获取方案来源类型
        String isSrc = getSchemeSrc(scheme);
        customParam.put(ISSRC, isSrc);
        //获取当前步骤
        String curStep = getPageCache().get(CURSTEP);
        customParam.put(CURSTEP, curStep);

        customParam.put(EXTENDSTABLE_CP, extendstable_cp);
        customParam.put(EXTENDSTABLE, extendstable);

        // 获取查询表名
        String tableName = extendstable_cp;
        // The import step reads the import table; conversion and export read the copy table.
        if (STEP1.equals(curStep)) {
            tableName = extendstable;
        }
        //获取度量
        Set<String> metricSet = null;
        // Metrics are loaded from the scheme on the first query and on later queries parsed back
        // from the cached JSON.
        String metricStr = getPageCache().get(METRIC);
        if (metricStr == null) {
            metricSet = DIIntegrationUtil.getMetricsByScheme(scheme.getLong("id"));
            getPageCache().put(METRIC, JSONObject.toJSONString(metricSet));
        } else {
            metricSet = JSONObject.parseObject(metricStr, Set.class);
        }

        // The metric set travels wrapped in a map under METRIC, both into getColumnNames and into
        // the query parameters.
        Map<String, Object> metricMap = new HashMap<>(16);
        metricMap.put(METRIC, metricSet);
        customParam.put(METRIC, metricMap);

        // The query service is chosen by the scheme's source product number. The column list is
        // also cached as JSON because getTarFields builds its dataField entry from it.
        List<String> columnNames = DIDataQueryFactory.getDataQueryService(isSrc)
                .getColumnNames(curStep, Long.parseLong(executeId), tableName, metricMap);
        customParam.put(COLUMNNAMES, columnNames);
        getPageCache().put(COLUMNNAMES, JSONObject.toJSONString(columnNames));
        // Column types of both tables, the extended field type set and the caption map are
        // prepared on every query; the type set and metrics come from the cache after their first
        // load.
        Map<String, String> fieldTypeMap = getFildTypeMap();
        customParam.put(FIELD_TYPE_MAP, fieldTypeMap);
        Set<String> extFieldTypeSet = getExtFieldTypeSet(scheme, isSrc);
        customParam.put(EXT_FIELD_TYPE_SET, extFieldTypeSet);
        Map<String, String> nameLable = initNameLable(scheme.getLong("id"), isSrc, extFieldTypeSet);
        // 中文名称
        customParam.put(NAMELABLE, nameLable);

        // 附加过滤条件，从报表联查进入时追加联查条件
        String otherFilter = getPageCache().get(OTHERFILTER) == null ? "" : getPageCache().get(OTHERFILTER);
        if ("1".equals(getPageCache().get(FROM_LINK_REPORT))) {
            if (STEP1.equals(curStep)) {
                otherFilter = otherFilter + getImpLinkFilter(getPageCache().get(REPORT_LINK_ID), 2);
            } else {
                otherFilter = otherFilter + getTurnExpLinkFilter(getPageCache().get(REPORT_LINK_ID));
            }
        }
        customParam.put(OTHERFILTER, otherFilter);
    }

    /**
     * Returns lowercased numbers of extended fields whose data type code equals
     * DataTypeEnum.DEFAULT or UNCURRENCY. Results are cached per scheme id as JSON; for products
     * that isExtDi rejects, an empty set is cached and returned without building the extended
     * dimension service.
     */
    private Set<String> getExtFieldTypeSet(DynamicObject scheme, String isSrc) {
        String cacheKey = EXT_FIELD_TYPE_SET + scheme.getLong("id");
        String typeSetStr = getPageCache().get(cacheKey);
        if (typeSetStr != null) {
            return JSONObject.parseObject(typeSetStr, Set.class);
        }
        Set<String> extFieldTypeSet = new HashSet<>(16);
        if (!isExtDi(isSrc)) {
            getPageCache().put(cacheKey, JSONObject.toJSONString(extFieldTypeSet));
            return extFieldTypeSet;
        }
        DIExtendDim4SchemeService des = new DIExtendDim4SchemeService(scheme);
        des.getFieldNumber2Name_DT_ID().forEach((key, value) -> {
            if (String.valueOf(DataTypeEnum.DEFAULT.getCode()).equals(value.p2) || String.valueOf(
                    DataTypeEnum.UNCURRENCY.getCode()).equals(value.p2)) {
                extFieldTypeSet.add(key.toLowerCase());
            }
        });
        getPageCache().put(cacheKey, JSONObject.toJSONString(extFieldTypeSet));
        return extFieldTypeSet;
    }

    /**
     * Builds the map from column key to caption sent as NAMELABLE. Later puts replace earlier ones
     * for the same key, so the fixed metric and status captions win over template field names, and
     * setExtLable and setPriKey run last before all keys are lowercased. Requires MODEL,
     * MONEY_ATTR, TEXT_ATTR and EXTENDSTABLE in the cache, which beforeQuery and the selection
     * code set before it is called.
     */
    protected Map<String, String> initNameLable(Long schemeId, String isSrc, Set<String> extFieldTypeSet) {
        Map<String, String> nameLableMap = new HashMap<>(16);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isbaseentlist", "number, name",
                new QFilter[]{new QFilter("scheme", "=", schemeId)});
        String preStr = "f";
        // Each template field gives a caption for both its plain column and its _s column; number
        // "Amt" gives fAmt and fAmt_s, lowercased at the end.
        for (DynamicObject obj : load) {
            //模板表字段款标
            nameLableMap.put(preStr + obj.getString("number"), obj.getString("name"));
            nameLableMap.put(preStr + obj.getString("number") + FILED_SOURCE, obj.getString("name"));
        }

        // Each dimension of the model gets a target column caption; dimension Account becomes
        // faccount_t.
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(Long.parseLong(getPageCache().get(MODEL)));
        for (Map.Entry<String, String> map : dimMap.entrySet()) {
            nameLableMap.put(preStr + map.getKey().toLowerCase() + FILED_TARGET, map.getValue());
        }

        // Keys are built from the cached metric and text field numbers with the same _s and _sum_s
        // suffixes that getMoneyAttrSet uses.
        nameLableMap.put(preStr + getPageCache().get(MONEY_ATTR) + FILED_SOURCE,
                ResManager.loadKDString("度量数值", "DIDataHandleService_4", "fi-bcm-business", new Object[0]));
        nameLableMap.put(preStr + getPageCache().get(MONEY_ATTR),
                ResManager.loadKDString("度量数值", "DIDataHandleService_4", "fi-bcm-business", new Object[0]));
        nameLableMap.put(preStr + getPageCache().get(TEXT_ATTR) + FILED_SOURCE,
                ResManager.loadKDString("度量文本", "DIDataHandleService_5", "fi-bcm-business", new Object[0]));
        nameLableMap.put(preStr + getPageCache().get(TEXT_ATTR),
                ResManager.loadKDString("度量文本", "DIDataHandleService_5", "fi-bcm-business", new Object[0]));

        nameLableMap.put(preStr + getPageCache().get(MONEY_ATTR) + FILED_SUM + FILED_SOURCE,
                ResManager.loadKDString("汇总度量数值", "DIDataHandleService_8", "fi-bcm-business", new Object[0]));
        nameLableMap.put(preStr + getPageCache().get(TEXT_ATTR) + FILED_SUM + FILED_SOURCE,
                ResManager.loadKDString("汇总度量文本", "DIDataHandleService_9", "fi-bcm-business", new Object[0]));
        // System columns get fixed captions whatever the scheme.
        nameLableMap.put("fmatchingstatus",
                ResManager.loadKDString("匹配状态", "DIDataHandleService_6", "fi-bcm-business", new Object[0]));
        nameLableMap.put("folapstatus",
                ResManager.loadKDString("入库状态", "DIDataHandleService_7", "fi-bcm-business", new Object[0]));

        nameLableMap.put("fidnew",
                ResManager.loadKDString("ID_转换", "DIDataHandleService_11", "fi-bcm-business", new Object[0]));
        nameLableMap.put("fmsg",
                ResManager.loadKDString("备注_转换", "DIDataHandleService_12", "fi-bcm-business", new Object[0]));
        nameLableMap.put("fdatafrom",
                ResManager.loadKDString("来源", "DIDataHandleService_13", "fi-bcm-business", new Object[0]));
        setExtLable(nameLableMap, schemeId, isSrc, extFieldTypeSet);
        setPriKey(nameLableMap);
        return nameLableMapToLow(nameLableMap);
    }

    /**
     * Takes the import table's primary keys minus fexecuteid and treats the first remaining one as
     * the row key. It is cached as PriKey for getPriIdsBySelect, getTarFields, getPriId and
     * getTaskNumber, so those need a query to have run first. The removal compares exact names,
     * and get(0) throws when no other key remains.
     */
    private void setPriKey(Map<String, String> nameLableMap) {
        String tableName = getPageCache().get(EXTENDSTABLE);
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, tableName);
        primaryKeys.remove(DEFAULT_PK);
        getPageCache().put("PriKey", primaryKeys.get(0));
        nameLableMap.put(primaryKeys.get(0),
                ResManager.loadKDString("ID_源", "DIDataHandleService_17", "fi-bcm-business", new Object[0]));
    }

    /**
     * Copies into a new map with lowercased keys to match the lowercased column names; keys that
     * differ only in case collapse to one entry, whichever the HashMap iteration visits last.
     */
    private Map<String, String> nameLableMapToLow(Map<String, String> nameLableMap) {
        Map<String, String> resMap = new HashMap<>(16);
        for (Map.Entry<String, String> map : nameLableMap.entrySet()) {
            resMap.put(map.getKey().toLowerCase(), map.getValue());
        }
        return resMap;
    }

    /**
     * Only for extended products. Each mapping of mapped type 5 contributes labels from its first
     * target and first source entry, so both collections must be non-empty. Source Acct to target
     * Account gives __Acct__Account captioned with both names, faccount_sum after lowercasing,
     * and, when account is in the extended field type set, the marker $src$facct mapped to
     * account.
     */
    private void setExtLable(Map<String, String> nameLableMap, Long schemeId, String isSrc,
            Set<String> extFieldTypeSet) {
        if (!isExtDi(isSrc)) {
            return;
        }
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        DynamicObject[] dimMapping = BusinessDataServiceHelper.load("bcm_isdimmap",
                "id, number, tagdimension, srcdimension, mappedtype", new QFilter[]{schemeQf});

        for (DynamicObject dynamicObject : dimMapping) {
            int mappedtype = dynamicObject.getInt("mappedtype");
            if (mappedtype == 5) {
                DynamicObject isdimmaptargentry = dynamicObject.getDynamicObjectCollection("isdimmaptargentry").get(0);
                DynamicObject isdimmapsrcentry = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry").get(0);

                String srcdimensionNumber = isdimmapsrcentry.getDynamicObject("srcdimension").getString("number");
                String srcdimensionName = isdimmapsrcentry.getDynamicObject("srcdimension").getString("name");

                String tagdimensionNumber = isdimmaptargentry.getDynamicObject("tagdimension").getString("number");
                String tagdimensionName = isdimmaptargentry.getDynamicObject("tagdimension").getString("name");

                nameLableMap.put("__" + srcdimensionNumber + "__" + tagdimensionNumber,
                        srcdimensionName + "_" + tagdimensionName);

                nameLableMap.put("f" + tagdimensionNumber + "_sum",
                        String.format(ResManager.loadKDString("%s_汇总", "DIDataHandleService_14", "fi-bcm-business",
                                new Object[0]), tagdimensionName));

                if (extFieldTypeSet.contains(tagdimensionNumber.toLowerCase())) {
                    nameLableMap.put(EXT_FIELD_PRE_MARK + "f" + srcdimensionNumber, tagdimensionNumber.toLowerCase());
                }
            }
        }
    }

    /**
     * True for the three extended product numbers DIMIDEX, DIISCEX and DIEPMMODELEX; only these
     * get extended field labels and type sets.
     */
    private static boolean isExtDi(String isSrc) {
        return IntegrateProductEnum.DIMIDEXProduct.getNumber().equals(isSrc)
                || IntegrateProductEnum.DIISCEXProduct.getNumber().equals(isSrc)
                || IntegrateProductEnum.DIEPMMODELEXProduct.getNumber().equals(isSrc);
    }

    private String getSchemeSrc(DynamicObject scheme) {
        return scheme.getDynamicObject("issrc").getString("number");
    }

    /**
     * Loads the scheme with the fields read in beforeQuery and importData; Long.valueOf fails if
     * SCHEME has not been cached.
     */
    protected DynamicObject getScheme() {
        Long id = Long.valueOf(getPageCache().get(SCHEME));
        return BusinessDataServiceHelper.loadSingle("bcm_isscheme", "number,name,extendstable,singlemetric,textfield,"
                + "issrc,extendsmodel", new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Stores the selection as strings in the page cache, where collect, importData,
     * checkPeriodStatus and the query code read it back. The year and period numbers serve the
     * import table lookup and the entity number the period-open check. All ids must be non-null
     * because toString is called on them.
     */
    private void setParentCache(Long modelId, Long sceneId, Long yearId, String yearNumber, Long periodId,
            String periodNumber, Long currencyId, Long schemeId, Long entityId, String entityNumber) {
        getPageCache().put(SCHEME, schemeId.toString());
        // 设置集成页面模型缓存
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        getPageCache().put(MODEL, modelId.toString());
        getPageCache().put("scenario", sceneId.toString());
        getPageCache().put("year", yearId.toString());
        getPageCache().put("yearNumber", yearNumber);
        getPageCache().put("period", periodId.toString());
        getPageCache().put("periodNumber", periodNumber);
        getPageCache().put("currency", currencyId.toString());
        getPageCache().put("entity", entityId.toString());
        getPageCache().put("entityNumber", entityNumber);
    }

    /**
     * Enables header filtering for columns whose database type contains char, plus the two status
     * columns. Composite names are mapped back first, so __acct__account is checked as facct, and
     * a facct of type varchar gets a filter.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        Map<String, String> fildTypeMap = getFildTypeMap();

        for (SortAndFilterEvent event : allColumns) {
            String columnName = getRealColumnName(event.getColumnName());
            if ((fildTypeMap.get(columnName) != null && fildTypeMap.get(columnName).contains("char"))
                    || "fmatchingstatus".equals(columnName)
                    || "folapstatus".equals(columnName)) {
                event.setFilter(true);
            }
        }
    }

    /**
     * Splitting "__acct__account" on "__" gives "", "acct" and "account", so the result is facct;
     * a name such as "__acct" yields only two parts and is returned unchanged.
     */
    private String getRealColumnName(String columnName) {
        if (columnName.startsWith("__")) {
            String[] split = columnName.split("__");
            if (split.length > 2) {
                columnName = "f" + split[1];
            }
        }
        return columnName;
    }

    /**
     * Reads column metadata of the import table and then of the copy table, so a column present in
     * both gets the copy table's type. A table name missing from the cache is skipped, giving an
     * empty map before the first import.
     */
    protected Map<String, String> getFildTypeMap() {
        String extendstable = getPageCache().get(EXTENDSTABLE);
        Map<String, String> fildTypeMap = new HashMap<>();
        addFildTypeMap(fildTypeMap, extendstable);
        String extendstable_cp = getPageCache().get(EXTENDSTABLE_CP);
        addFildTypeMap(fildTypeMap, extendstable_cp);
        return fildTypeMap;
    }

    /**
     * Names and types are lowercased; Collectors.toMap throws IllegalStateException if two columns
     * of one table share a lowercased name.
     */
    private void addFildTypeMap(Map<String, String> fildTypeMap, String table) {
        if (table != null) {
            List<FieldInfo> fieldInfo = DB.getFieldInfo(BCMConstant.DBROUTE, table);
            fildTypeMap.putAll(fieldInfo.stream()
                    .collect(Collectors.toMap(fild -> fild.getFieldName().toLowerCase(),
                            fild -> fild.getDataType().toLowerCase())));
        }
    }

    /**
     * Import passes "1" as the service parameter; conversion and export share collect and differ
     * only in the operation enum.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BTN_LINK:
                linkData();
                break;
            case BTN_LOOK:
                lookData();
                break;
            case BTN_IMPORT:
                importData("1");
                break;
            case BTN_TURN:
                collect(DIOperationEnum.OpConvert);
                break;
            case BTN_EXPORT:
                collect(DIOperationEnum.OpExport);
                break;
            case BTN_REFRESH:
                actionRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * Year, scenario, org view and currency pickers are all limited to the selected model through
     * setSceneFilter; period also needs the scenario, entity needs the org view, and scheme needs
     * the model plus catalog and status conditions.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (e.getSource() instanceof BasedataEdit) {
            BasedataEdit baseData = (BasedataEdit) e.getSource();

            if (SCHEME.equals(baseData.getKey())) {
                setSchemeFilter(e);
            } else if ("entity".equals(baseData.getKey())) {
                setEntityFilter(e);
            } else if ("scenario".equals(baseData.getKey())) {
                setSceneFilter(e);
            } else if ("year".equals(baseData.getKey())) {
                setSceneFilter(e);
            } else if ("period".equals(baseData.getKey())) {
                setPeriodMemberByRange(e);
            } else if ("cslscheme".equals(baseData.getKey())) {
                setSceneFilter(e);
            } else if ("currency".equals(baseData.getKey())) {
                setSceneFilter(e);
            } else if (MODEL.equals(baseData.getKey())) {
                setModelFilter(e);
            }
        }
    }

    /**
     * Limits periods to those assigned to the chosen scenario. Model and scenario are required,
     * otherwise the picker is cancelled with a tip. When the scenario has no period entries, or
     * the helper returns null, no filter is added and the unfiltered list appears.
     */
    private void setPeriodMemberByRange(BeforeF7SelectEvent e) {
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        if (model == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // 情景缺失
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        if (scenario == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择“情景”。", "BCMBaseFunction_9", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(model.getLong("id"),
                scenario.getLong("id"));
        if (coll != null && coll.size() > 0) {
            List<Long> list = new ArrayList<>();
            QFilter filter = new QFilter("model", "=", model.getLong("id"));
            // Entries without an fbasedataid period are skipped.
            coll.forEach(p -> {
                DynamicObject period = p.getDynamicObject("fbasedataid");
                if (period != null) {
                    list.add(period.getLong("id"));
                }
            });
            filter.and("id", "in", list.toArray());
            e.getCustomQFilters().add(filter);
        }
    }

    /**
     * Offers models from the union of three id sets: the user's limited model list, models with
     * effective permission on this form, and models where the user's role holds the function
     * permission given by the fixed permission item id. The custom filter list is replaced, not
     * appended to.
     */
    private void setModelFilter(BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        Set<Long> superid = MemberPermHelper.getLimitedModelListByUser();
        // 具有体系权限的可以操作
        Set<Long> haspermid = BcmFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(),
                ModelUtil.queryApp(view));
        // 具有体系数据集成功能权限的可以操作
        Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
                "bcm_model", ModelUtil.queryApp(view), view.getEntityId(), "47150e89000000ac");
        superid.addAll(haspermid);
        superid.addAll(perRoleids);
        List<QFilter> qfilters = new ArrayList<>();
        QFilter qf = new QFilter("id", "in", superid);
        qfilters.add(qf);
        e.setCustomQFilters(qfilters);
    }

    // 按照模型过滤数据集成方案
    private void setSchemeFilter(BeforeF7SelectEvent e) {
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        if (model == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Schemes must belong to the model, sit in the data-integration catalog type and have
        // status "1"; checkExistDisableScheme treats status "0" as disabled.
        e.getCustomQFilters().add(new QFilter("model", "=", model.getLong("id")));
        e.getCustomQFilters().add(new QFilter("templatecatalog.type", "=", DI_CATALOG_TYPE));
        e.getCustomQFilters().add(new QFilter("status", "=", "1"));
    }

    // 按照模型过滤情景
    private void setSceneFilter(BeforeF7SelectEvent e) {
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        if (model == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        e.getCustomQFilters().add(new QFilter("model", "=", model.getLong("id")));
    }

    // 按照组织视图过滤组织
    private void setEntityFilter(BeforeF7SelectEvent e) {
        // The org view must be chosen first; organizations are then limited to that view.
        DynamicObject cslScheme = (DynamicObject) getModel().getValue("cslscheme");
        if (cslScheme == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        QFilter cslQf = new QFilter("cslscheme", "=", cslScheme.getLong("id"));
        e.getCustomQFilters().add(cslQf);
    }


    /**
     * Reruns the query for the current step after resetting its extra filter, which drops any link
     * filter. Export is refused while the execution record has collectstatus "2"; import and
     * conversion are not checked. An unknown step leaves the filter untouched.
     */
    private void actionRefresh() {
        String executeIdStr = getPageCache().get(EXECUTEID);
        if (executeIdStr == null) {
            getView().showTipNotification(ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_3",
                    "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        Long executeId = Long.valueOf(executeIdStr);
        String curStep = getPageCache().get(CURSTEP);
        List<String> statusList = new ArrayList<>();
        statusList.add("2");

        if (STEP3.equals(curStep) && checkExecuting(executeId, statusList)) {
            getView().showTipNotification(ResManager.loadKDString("当前记录正在执行，请稍后操作。",
                    "DIExecuteDetailPlugin_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (STEP1.equals(curStep) || STEP2.equals(curStep)) {
            getPageCache().put(OTHERFILTER, null);
        } else if (STEP3.equals(curStep)) {
            getPageCache().put(OTHERFILTER, OTHERFILTER_CONDITION);
        }

        doSearch();
    }

    /**
     * Submits a conversion or export task for the cached selection. Checks run in order and each
     * stops with a tip: an execution id is cached, the record's collectstatus is neither "2" nor
     * "8", the scheme is not disabled, and the period is open. The dimension ids are then resolved
     * to member numbers through MemberReader, so the cached ids must belong to the cached model.
     */
    private void collect(DIOperationEnum operation) {
        //校验在排队和执行中取消集成
        if (getPageCache().get(EXECUTEID) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_3",
                    "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        Long executeId = Long.valueOf(getPageCache().get(EXECUTEID));
        List<String> statusList = new ArrayList<>();
        statusList.add("2");
        statusList.add("8");
        if (checkExecuting(executeId, statusList)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前记录正在排队或执行，不能操作。",
                    "DIExecuteDetailPlugin_22", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //校验方案是否启用
        Long schemeId = Long.valueOf(getPageCache().get(SCHEME));
        if (checkExistDisableScheme(schemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案已禁用，不能操作。",
                    "DIExecuteDetailPlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //检验期间是否开启
        Long modelId = Long.valueOf(getPageCache().get(MODEL));
        Long yearId = Long.valueOf(getPageCache().get("year"));
        Long periodId = Long.valueOf(getPageCache().get("period"));
        Long scenarioId = Long.valueOf(getPageCache().get("scenario"));
        if (!checkPeriodStatus(modelId, scenarioId, yearId, periodId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前期间未开启，无法操作。", "DIExecuteDetailPlugin_27", "fi-bcm-formplugin",
                            new Object[0]));
            return;
        }

        // The loading mask text matches the operation.
        String tip;
        if (operation == DIOperationEnum.OpConvert) {
            tip = ResManager.loadKDString("转换中......", "ISImpModeSetPlugin_6", "fi-bcm-formplugin", new Object[0]);
        } else {
            tip = ResManager.loadKDString("导出中......", "ISImpModeSetPlugin_5", "fi-bcm-formplugin", new Object[0]);
        }
        LocaleString str = new LocaleString(tip);
        getView().showLoading(str);

        try {
            Long currencyId = Long.valueOf(getPageCache().get("currency"));
            Long orgId = Long.valueOf(getPageCache().get("entity"));
            String modelNumber = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelNumber, yearId);
            IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelNumber, periodId);
            IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberById(modelNumber, currencyId);
            IDNumberTreeNode scenMember = MemberReader.findScenaMemberById(modelNumber, scenarioId);
            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, orgId);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme", "id,number");

            // One task is built for one organization and scheme pair. A currency id of 0 means no
            // currency, so an empty number is used instead of a member lookup. FIRST_TYPE is set
            // to 2 and the execution id is passed so the task works on the record this page shows.
            IntegrateEntity intEntity = new IntegrateEntity();
            intEntity.setModel(modelId, modelNumber);
            intEntity.setScene(scenarioId, scenMember.getNumber());
            intEntity.setYear(yearId, fyMember.getNumber());
            intEntity.setPeriod(periodId, periodMember.getNumber());
            intEntity.setCurrency(currencyId, currencyId == 0 ? "" : currencyMember.getNumber());
            intEntity.putCustomParam("operation", operation);
            intEntity.putCustomParam(DIContextParam.FIRST_TYPE, 2);
            intEntity.putCustomParam(EXECUTEID, executeId);
            intEntity.addOrgSchemePair(orgId, entityMember.getNumber(), scheme.getLong("id"),
                    scheme.getString("number"));
            // When submitTask2 returns false a notice says the task runs in the background; the
            // completion message and tab switch below still follow.
            if (!DIIntegrateDispatcher2.submitTask2(intEntity, true)) {
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "执行时间较长，已进入后台执行中。请查看具体日志以了解执行情况。", "ISSchemeDataCollectPlugin2_21",
                        "fi-bcm-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            // Any failure is rethrown as a business exception carrying the first cause's message
            // from ThrowableHelper.
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
        String s = operation == DIOperationEnum.OpConvert ? ResManager.loadKDString("转换完成。", "DIExecuteDetailPlugin_28",
                "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("导出完成。",
                "DIExecuteDetailPlugin_29", "fi-bcm-formplugin", new Object[0]);
        getView().showSuccessNotification(s);
        // isCurTab is read before CURSTEP is overwritten. When the target tab is already active
        // the query is rerun here; otherwise the search is left to the tab switch. Conversion
        // enables the look button, export disables it, and both enable the link button.
        if (operation == DIOperationEnum.OpConvert) {
            boolean isCurTab = STEP2.equals(getPageCache().get(CURSTEP));
            getPageCache().put(CURSTEP, STEP2);
            getPageCache().put(OTHERFILTER, null);
            if (isCurTab) {
                // 当前页签再次查询
                doSearch();
            }
            activeTab(TURN_TAB);
            setLookEnable(true);
        } else {
            boolean isCurTab = STEP3.equals(getPageCache().get(CURSTEP));
            getPageCache().put(CURSTEP, STEP3);
            getPageCache().put(OTHERFILTER, OTHERFILTER_CONDITION);
            if (isCurTab) {
                // 当前页签再次查询
                doSearch();
            }
            activeTab(EXPORT_TAB);
            setLookEnable(false);
        }

        setLinkEnable(Boolean.TRUE);
        getView().hideLoading();
    }


    /**
     * Runs the import synchronously for the cached selection and the given service parameter. It
     * repeats the checks of collect, then creates the plan, records the flow start, imports,
     * writes a collect log and refreshes the import tab. Every failure path writes a log with
     * CollectStatusEnum.FAIL, hides the loading mask and returns.
     */
    protected void importData(String serviceParam) {
        //校验在排队和执行中不能导入
        if (getPageCache().get(EXECUTEID) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("存在必填项未填。", "GuideMenuInitializePlugin_3",
                    "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        Long executeId = Long.valueOf(getPageCache().get(EXECUTEID));
        List<String> statusList = new ArrayList<>();
        statusList.add("2");
        statusList.add("8");
        if (checkExecuting(executeId, statusList)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前记录正在排队或执行，不能操作。",
                    "DIExecuteDetailPlugin_22", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //校验方案是否启用
        Long schemeId = Long.valueOf(getPageCache().get(SCHEME));
        if (checkExistDisableScheme(schemeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案已禁用，不能操作。",
                    "DIExecuteDetailPlugin_23", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //检验期间是否开启
        Long modelId = Long.valueOf(getPageCache().get(MODEL));
        Long yearId = Long.valueOf(getPageCache().get("year"));
        Long periodId = Long.valueOf(getPageCache().get("period"));
        Long scenarioId = Long.valueOf(getPageCache().get("scenario"));
        if (!checkPeriodStatus(modelId, scenarioId, yearId, periodId)) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前期间未开启，无法操作。", "DIExecuteDetailPlugin_27", "fi-bcm-formplugin",
                            new Object[0]));
            return;
        }

        // startTime feeds the spend field of the collect log; callId ties the flow status record
        // created in addFlowStatus to the one closed in updateFlowStatus.
        long startTime = new Date().getTime();
        LocaleString str = new LocaleString(
                ResManager.loadKDString("导入中...", "ISImpModeSetPlugin_1", "fi-bcm-formplugin", new Object[0]));
        getView().showLoading(str);
        Long currencyId = Long.valueOf(getPageCache().get("currency"));
        Long orgId = Long.valueOf(getPageCache().get("entity"));
        DynamicObject scheme = getScheme();
        String issrc = getSchemeSrc(scheme);
        long callId = System.currentTimeMillis();
        Map<String, Object> result;
        try {
            // Services are chosen by the scheme's source product. createPlan runs before the flow
            // status record and the import; an exception from any of them goes to the catch below.
            DIDataHandleFactory.getDataHandleService(issrc).createPlan(schemeId, yearId, periodId);
            Map<String, Object> otherParam = new HashMap<>(16);
            otherParam.put("serviceParam", serviceParam);
            otherParam.put("callid", callId);
            otherParam.put("selfExeId", executeId);
            addFlowStatus(modelId, scenarioId, yearId, periodId, currencyId, schemeId, orgId, executeId, callId);
            result = DIImportDataFactory.getImportDataService(issrc)
                    .importData(schemeId, executeId, modelId, scenarioId, yearId, periodId, currencyId, orgId,
                            otherParam);
        } catch (Exception e) {
            String errorMgs = "data import error";
            // Business exceptions show and log their own message; other exceptions show a generic
            // text, log the stack and store a message derived from the first cause.
            if (e instanceof KDBizException) {
                getView().showErrorNotification(e.getMessage());
                errorMgs = e.getMessage();
            } else {
                getView().showErrorNotification(
                        ResManager.loadKDString("数据导入失败，请查看日志。", "DIExecuteDetailPlugin_20", "fi-bcm-formplugin",
                                new Object[0]));
                errorMgs = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
                log.error("data import error:", e);

            }
            writeExecuteLogs(callId, executeId, modelId, yearId, periodId, currencyId, orgId, schemeId,
                    CollectStatusEnum.FAIL.getValue(), errorMgs, startTime, scenarioId);
            getView().hideLoading();
            return;
        }
        // The import result map carries success, msg, import_count and derive_count; a false
        // success logs the service message as a failure.
        boolean success = (Boolean) result.get("success");
        if (!success) {
            String errorMgs = "import failed" + result.get("msg");
            writeExecuteLogs(callId, executeId, modelId, yearId, periodId, currencyId, orgId, schemeId,
                    CollectStatusEnum.FAIL.getValue(), errorMgs, startTime, scenarioId);
            getView().showErrorNotification(String.valueOf(result.get("msg")));
            getView().hideLoading();
            return;
        }
        Integer importCount = (Integer) result.get("import_count");
        Integer deriveCount = (Integer) result.get("derive_count");

        String successLog = ResManager.loadKDString("导入完成。", "DIExecuteDetailPlugin_1", "fi-bcm-formplugin",
                new Object[0]);
        this.getView().showSuccessNotification(successLog);

        // The success log text combines the completion message, the imported and derived counts
        // and the service message, which the format labels as the filter conditions.
        writeExecuteLogs(callId, executeId, modelId, yearId, periodId, currencyId, orgId, schemeId,
                CollectStatusEnum.SUCCESS.getValue(), String.format(
                        ResManager.loadKDString(
                                "%1$s，导入数据：%2$s，规则派生数据：%3$s，过滤条件为：%4$s。", "DIExecuteDetailPlugin_21",
                                "fi-bcm-formplugin", new Object[0]), successLog, importCount, deriveCount,
                        result.get("msg")), startTime, scenarioId);
        // The table names are cached again after the import so beforeQuery and the tab checks see
        // them; cacheTable throws when none are found.
        cacheTable(schemeId, getPageCache().get("yearNumber"), getPageCache().get("periodNumber"));
        boolean isCurTab = STEP1.equals(getPageCache().get(CURSTEP));
        getPageCache().put(CURSTEP, STEP1);
        getPageCache().put(OTHERFILTER, null);
        if (isCurTab) {
            // 当前页签再次查询
            doSearch();
        }
        // Same tab switch pattern as collect: the query runs here only when the import tab was
        // already active.
        activeTab(IMPORT_TAB);
        getView().hideLoading();
        setLookEnable(false);
        // 显示结果表格
        getView().setVisible(true, "reportlistap");
    }

    /**
     * Creates one flow status record when the scheme has a service flow, with status and exestatus
     * START. The inputs come from DIServiceFlowService built with the scheme's dimension mapping
     * filters; their JSON is stored as is up to 150 characters and as its MD5 digest when longer.
     * Without a service flow nothing is written, and updateFlowStatus later finds no record.
     */
    private static void addFlowStatus(Long modelId, Long sceneId, Long fyId, Long periodId, Long currencyId,
            Long schemeId, Long orgId, long exeid, long callId) {
        List<DynamicObject> logs = new ArrayList<>(16);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");

        // 方案未配置服务流时不记录
        DynamicObject serviceFlow = scheme.getDynamicObject("serviceflow");
        if (serviceFlow == null) {
            return;
        }

        Map<String, List<DimMappingFilter>> filterMap = DIImportDataUtil.getParamMap(scheme, modelId, sceneId, fyId,
                periodId, currencyId, orgId);
        Map<String, Object> otherParam = new HashMap<>(16);
        otherParam.put("serviceParam", "");
        otherParam.put("callid", callId);
        otherParam.put("selfExeId", exeid);
        DIServiceFlowService flowService = new DIServiceFlowService(scheme, filterMap, otherParam);
        List<Object> inputs = flowService.getInputs();

        String inputsStr = JSON.toJSONString(inputs);
        if (inputsStr.length() > 150) {
            inputsStr = kd.fi.bcm.fel.common.StringUtils.stringToMD5(inputsStr);
        }

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("di_flowexestatus");
        log.set("id", GlobalIdUtil.genGlobalLongId());
        log.set("callid", callId);
        log.set("exeid", exeid);
        log.set("flownumber", serviceFlow.getString("number"));
        log.set("param", inputsStr);
        log.set("status", FlowStatusEnum.START.getValue());
        log.set("exestatus", FlowStatusEnum.START.getValue());
        logs.add(log);
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * When the model's CM012 parameter is false no period check is made. Otherwise the cached
     * entity number must be among the organizations whose datastatus is open for the scenario,
     * year and period.
     */
    private boolean checkPeriodStatus(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        boolean periodManage = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        if (!periodManage) {
            return true;
        }
        Set<String> orgnumberset = new HashSet<>();
        String orgNumber = getPageCache().get("entityNumber");
        orgnumberset.add(orgNumber);
        Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgnumberset, scenarioId,
                yearId, periodId, "datastatus");
        return periodOpenOrgSet.contains(orgNumber);
    }

    private void activeTab(String curTab) {
        Tab bizTab = this.getControl(TABAP);
        bizTab.activeTab(curTab);
    }

    /**
     * Same lookup as getTableAndSendMsg, but for the import path a missing table is an error. The
     * loading mask is hidden first because the exception skips the hideLoading at the end of
     * importData.
     */
    private void cacheTable(Long schemeId, String yearNumber, String periodNumber) {
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNumber,
                periodNumber);
        if (!levelTable.p1) {
            getView().hideLoading();
            throw new KDBizException(
                    ResManager.loadKDString("导入表初始化失败。", "DIExecuteDetailPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        getPageCache().put(EXTENDSTABLE, levelTable.p2.p1);
        getPageCache().put(EXTENDSTABLE_CP, levelTable.p2.p2);
    }


    /**
     * True when a scheme with this id has status "0"; a missing scheme returns false.
     */
    private boolean checkExistDisableScheme(Long schemeId) {
        return QueryServiceHelper.exists("bcm_isscheme",
                new QFilter[]{new QFilter("id", "=", schemeId), new QFilter("status", "=", "0")});
    }


    /**
     * Writes one collect log row with step C for the import. spend is the time elapsed since
     * startTime, formatted by IntegrationNewServiceHelper.calculate. After saving it closes the
     * flow status record for the same callId and execution id.
     */
    private static void writeExecuteLogs(Long callId, long executeId, long modelId, long yearId, long periodId,
            long currencyId, long orgId, long schemeId, int status, String errorMsg, long startTime, long scenarioId) {
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
        dyObj.set("id", GlobalIdUtil.genGlobalLongId());
        dyObj.set("model", modelId);
        dyObj.set("fy", yearId);
        dyObj.set("period", periodId);
        dyObj.set("scenario", scenarioId);
        dyObj.set("currency", currencyId);
        dyObj.set("org", orgId);
        dyObj.set("scheme", schemeId);
        dyObj.set("importmode", ISImportModeUtil.getImportModeBySchemeDI(schemeId));
        dyObj.set("error", errorMsg);
        dyObj.set("result", " ");
        dyObj.set("collector", RequestContext.get().getCurrUserId());
        dyObj.set("collectorstate", status);
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", executeId);
        dyObj.set("step", "C");
        long spend = new Date().getTime() - startTime;
        StringBuilder sb = IntegrationNewServiceHelper.calculate(spend);
        dyObj.set("spend", sb.toString());
        SaveServiceHelper.save(new DynamicObject[]{dyObj});
        updateFlowStatus(callId, executeId);
    }

    /**
     * Sets exestatus END on the flow record matching both callid and exeid, and returns without
     * change when no such record exists, as when the scheme has no service flow.
     */
    private static void updateFlowStatus(Long callid, long executeId) {
        QFilter exeidQf = new QFilter("exeid", "=", executeId);
        QFilter callidQf = new QFilter("callid", "=", callid);
        DynamicObject data = QueryServiceHelper.queryOne("di_flowexestatus", "id", new QFilter[]{callidQf, exeidQf});
        if (data == null) {
            return;
        }

        DynamicObject log = BusinessDataServiceHelper.loadSingle(data.getLong("id"), "di_flowexestatus");
        if (log == null) {
            return;
        }
        log.set("exestatus", FlowStatusEnum.END.getValue());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * True when the execution record with this id has collectstatus in the given list; callers
     * pass "2" alone or "2" and "8".
     */
    private boolean checkExecuting(Long executeId, List<String> status) {
        QFBuilder filters = new QFBuilder();
        filters.add("id", "=", executeId);
        filters.add("collectstatus", "in", status);
        return QueryServiceHelper.exists("bcm_isschemeexecuterec", filters.toArray());
    }


    /**
     * Opens the mapping detail dialog for one converted row. It requires the conversion step and
     * exactly one selected row, whose fidnew is passed as the match data id. Scheme and model ids
     * come from the page's show parameters, not from the cache.
     */
    private void lookData() {
        String curStep = getPageCache().get(CURSTEP);
        if (!STEP2.equals(curStep)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条导出的数据。", "DIExecuteDetailPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ReportList reportList = this.getControl("reportlistap");
        int[] rows = reportList.getEntryState().getSelectedRows();
        if (rows.length == 0 || rows.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条导出的数据。", "DIExecuteDetailPlugin_3",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
        String idStr = (String) rowData.get("fidnew");
        String executeId = getView().getPageCache().get(EXECUTEID);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("di_mappingdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("exeid", executeId);
        formShowParameter.setCustomParam("matchdataid", idStr);
        formShowParameter.setCustomParam("schemeid", this.getView().getFormShowParameter().getCustomParam("schemeId"));
        formShowParameter.setCustomParam("modelid", this.getView().getFormShowParameter().getCustomParam("modelId"));
        this.getView().showForm(formShowParameter);

    }

    /**
     * needSetExeId runs first and resets dependent fields; checkNumberMapping runs only when it
     * returns true. Only when both pass is the execution record resolved and the query rerun.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (needSetExeId(name) && checkNumberMapping(name)) {
            setExeIdFromPropertyChanged();
        }
    }

    /**
     * Validates a changed field. A cleared field drops the cached execution id and fails, except
     * currency, where empty means no currency. Scenario, entity, year, period and currency need a
     * scheme, and a value chosen without one is cleared with a tip. Entity must also be assigned
     * to the scheme and writable for the user. The value then needs a member mapping in the
     * scheme. Other fields pass unchecked.
     */
    private boolean checkNumberMapping(String name) {
        DynamicObject obj = (DynamicObject) getModel().getValue(name);
        if (obj == null) {
            if (!"currency".equals(name)) {
                getView().getPageCache().put(EXECUTEID, null);
                return false;
            }
            return true;
        }
        if ("scenario".equals(name) || "entity".equals(name) || "year".equals(name) || "period".equals(name)
                || "currency".equals(name)) {
            // 判断方案，如果没有方案返回，并提示‘请选择方案’
            DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
            if (scheme == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择方案。", "DIExecuteDetailPlugin_13", "fi-bcm-formplugin",
                                new Object[0]));
                getModel().setValue(name, null);
                return false;
            }
            DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
            List<Long> ids = new ArrayList<>(16);
            ids.add(scheme.getLong("id"));
            long modelId = model.getLong("id");
            // 判断方案分配
            if ("entity".equals(name)) {
                obj = (DynamicObject) getModel().getValue("entity");
                Set<Long> assIds = DIIntegrationUtil.filterSchemeAssignOrg(modelId, ids, obj.getString("number"));
                if (assIds.size() == 0) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("%s未分配给当前方案。", "DIExecuteDetailPlugin_14",
                                    "fi-bcm-formplugin", new Object[0]), obj.getString("name")));
                    getModel().setValue(name, null);
                    return false;
                }

                // Write permission is checked against the organization member tree for the
                // selected member only.
                Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.ENTITY.getNumber());
                List<Long> memList = new ArrayList<>();
                memList.add(obj.getLong("id"));
                if (!PermissionServiceImpl.getInstance(modelId)
                        .isAllWritePerm(dimensionId, "bcm_entitymembertree", memList)) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("没有该组织读写权限。", "DIExecuteDetailPlugin_25",
                                    "fi-bcm-formplugin", new Object[0]), obj.getString("name")));
                    getModel().setValue(name, null);
                    return false;
                }
            }
            return checkNumberMappingByNumber(name, modelId, obj, ids);
        } else {
            return true;
        }
    }

    /**
     * Tries three sources of a member mapping in order and stops at the first hit: a mapping in
     * the scheme for the dimension, a default member mapping, and a mapping inherited from another
     * scheme. A hit refreshes dependent dropdowns via DIUserSelectUtil; no hit shows a tip and
     * clears the field. The first parameter holds the field key, such as year, not a member
     * number.
     */
    private Boolean checkNumberMappingByNumber(String entityNumber, long modelId, DynamicObject obj, List<Long> ids) {
        if (obj == null) {
            return false;
        }
        String number = obj.getString("number");
        String name = obj.getString("name");
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, getRealDimenNum(entityNumber));
        Set<Long> mapIds = DIIntegrationUtil.filterSchemeByDimNumber(dimensionId, number, ids, null);
        if (mapIds.size() > 0) {
            // 最后赋值到界面
            DIUserSelectUtil.propertyChangedUse(getView(), entityNumber,
                    (DynamicObject) getModel().getValue(entityNumber), true, false);
            return true;
        }
        // 判断默认成员映射
        Set<Long> defIds = DIIntegrationUtil.filterSchemeByDimNumberDef(number, ids);
        if (defIds.size() > 0) {
            // 最后赋值到界面
            DIUserSelectUtil.propertyChangedUse(getView(), entityNumber,
                    (DynamicObject) getModel().getValue(entityNumber), true, false);
            return true;
        }

        // 判断继承
        mapIds = handleInherit(dimensionId, number, ids);
        if (mapIds.size() > 0) {
            // 最后赋值到界面
            DIUserSelectUtil.propertyChangedUse(getView(), entityNumber,
                    (DynamicObject) getModel().getValue(entityNumber), true, false);
            return true;
        }

        getView().showTipNotification(
                String.format(ResManager.loadKDString("%s未查询到成员映射。", "DIExecuteDetailPlugin_15", "fi-bcm-formplugin",
                        new Object[0]), name));
        getModel().setValue(entityNumber, null);
        return false;
    }

    /**
     * Uses only the first scheme id. For each simple mapping of that scheme that targets this
     * dimension and names an inheritance scheme, the member is looked up in the inherited scheme
     * with the mapping number; the first non-empty result is returned, otherwise an empty set.
     */
    private Set<Long> handleInherit(Long dimensionId, String number, List<Long> schemeIds) {
        Long id = schemeIds.get(0);
        QFilter schemeQf = new QFilter("scheme.id", "=", id);
        QFilter tagdimensionQf = new QFilter("isdimmaptargentry.tagdimension.id", "=", dimensionId);
        QFilter mappedType = new QFilter("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());
        DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap",
                "id, inheritancescheme.id, number,isdimmaptargentry.tagdimension",
                new QFilter[]{schemeQf, tagdimensionQf, mappedType});

        for (DynamicObject doj : dimMapping) {
            Long inheritanceschemeId = doj.getLong("inheritancescheme.id");
            if (inheritanceschemeId != null && inheritanceschemeId != 0) {
                List<Long> ids = new ArrayList<>(16);
                ids.add(inheritanceschemeId);
                Set<Long> resSetTemp = DIIntegrationUtil.filterSchemeByDimNumber(dimensionId, number, ids,
                        doj.getString("number"));
                if (resSetTemp.size() > 0) {
                    return resSetTemp;
                }
            }
        }
        return new HashSet<>(16);
    }

    /**
     * Maps a field key to its dimension number; any other key returns null.
     */
    private String getRealDimenNum(String entityNumber) {
        switch (entityNumber) {
            case "scenario":
                return DimTypesEnum.SCENARIO.getNumber();
            case "year":
                return DimTypesEnum.YEAR.getNumber();
            case "period":
                return DimTypesEnum.PERIOD.getNumber();
            case "entity":
                return DimTypesEnum.ENTITY.getNumber();
            case "currency":
                return DimTypesEnum.CURRENCY.getNumber();
            default:
                return null;
        }
    }

    /**
     * Clears fields that depend on the changed one and tells whether the execution record must be
     * recomputed. Model reloads six dependent dropdowns; scenario clears year and period; org view
     * clears entity and refreshes its dropdown; scheme clears the six selection fields. Year,
     * period, currency and entity return true with no reset, and any other field returns false.
     */
    private boolean needSetExeId(String name) {
        if (MODEL.equals(name)) {
            // 初始化模型的下拉列表框
            DIUserSelectUtil.propertyChangedModelUse(getView(),
                    Arrays.asList("scenario", "year", "period", "currency", "cslscheme", "entity"));
            return true;
        } else if ("scenario".equals(name)) {
            getModel().setValue("year", null);
            getModel().setValue("period", null);
            return true;
        } else if ("cslscheme".equals(name)) {
            getModel().setValue("entity", null);
            DIUserSelectUtil.propertyChangedUse(getView(), name, (DynamicObject) getModel().getValue(name), true, false);
            return true;
        } else if (SCHEME.equals(name)) {
            getModel().setValue("cslscheme", null);
            getModel().setValue("entity", null);
            getModel().setValue("scenario", null);
            getModel().setValue("year", null);
            getModel().setValue("period", null);
            getModel().setValue("currency", null);
            return true;
        } else {
            boolean flag =
                    "year".equals(name) || "period".equals(name) || "currency".equals(name) || SCHEME.equals(name)
                            || "entity".equals(name);
            // 设置方案，重新初始化下拉列表框
            if (flag && getModel().getValue(name) != null && SCHEME.equals(name)) {
                DIUserSelectUtil.propertyChangedUse(getView(), name, (DynamicObject) getModel().getValue(name), true,
                        false);
            }
            return flag;
        }
    }

    /**
     * Steps back one stage from the selected row. On the import step all selected rows go to the
     * trace page. On conversion or export exactly one row is needed: export goes to conversion
     * filtered by ftraceid equal to the row's fidnew, so fidnew "42" gives " and ftraceid = 42";
     * conversion goes to import through the source primary key found by getImpLinkFilter type 1.
     * FROM_LINK keeps this filter when the tab handler runs.
     */
    private void linkData() {
        ReportList reportList = this.getControl("reportlistap");
        int[] rows = reportList.getEntryState().getSelectedRows();

        if (rows.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择数据。", "DIExecuteDetailPlugin_32", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 获取当前是那张表
        String curStep = getPageCache().get(CURSTEP);

        if (STEP1.equals(curStep)) {
            // 导入步骤打开数据追溯页面，其他步骤联查上一步骤
            showEpmPage(rows);
            return;
        }

        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);

        if (rows.length > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据。", "DIExecuteDetailPlugin_31", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String idStr = (String) rowData.get("fidnew");
        String linkFilter = null;
        String curTab = null;
        if (STEP3.equals(curStep)) {
            getPageCache().put(CURSTEP, STEP2);
            linkFilter = " and " + "ftraceid" + " = " + LongUtil.toLong(idStr);
            getPageCache().put(FROM_LINK, "1");
            curTab = TURN_TAB;
        } else if (STEP2.equals(curStep)) {
            getPageCache().put(CURSTEP, STEP1);
            linkFilter = getImpLinkFilter(idStr, 1);
            getPageCache().put(FROM_LINK, "1");
            curTab = IMPORT_TAB;
        }
        getPageCache().put(OTHERFILTER, linkFilter);
        activeTab(curTab);
    }

    /**
     * Opens the trace page in a new main tab for the selected import rows. Schemes without an
     * epmmodel are refused. The ETL task id is set only when the data model number equals the
     * fixed number checked here, and then comes from the first selected row's ffssid. The target
     * fields list the mapped dimension values of the rows plus the data columns.
     */
    protected void showEpmPage(int[] selects) {
        List<String> ids = getPriIdsBySelect(selects);

        Long schemeId = ((DynamicObject) getModel().getValue(SCHEME)).getLong("id");
        Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "targtype, issrc.number, epmmodel",
                filter.toArray());
        long id = scheme.getLong("epmmodel");
        if (id == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("该数据不支持联查。", "DIExecuteDetailPlugin_33", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String etlTaskId = null;
        DynamicObject modelEpm = BusinessDataServiceHelper.loadSingle(id, "epdm_dm");
        String tarDatamodelNumber = modelEpm.getString("number");
        if ("T_BCM_MDDATA@FI".equals(tarDatamodelNumber)) {
            etlTaskId = getTaskNumber(ids.get(0)); // 获取与选中行对应的任务编号
        }

        String issrc = scheme.getString("issrc.number");
        String targtype = scheme.getString("targtype");

        Map<String, Set<Object>> tarFields = getTarFields(issrc, targtype, schemeId, modelId, ids);
        log.info("showEpmPage is :" + etlTaskId + ":" + tarDatamodelNumber + ":" + JSONObject.toJSONString(tarFields));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epdm_trace_main");
        formShowParameter.setCustomParam("etlTaskId", etlTaskId);
        formShowParameter.setCustomParam("tarDatamodelNumber", tarDatamodelNumber);
        formShowParameter.setCustomParam("tarFields", tarFields);
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), formShowParameter);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reads the cached PriKey column of each selected row as a String, in selection order; PriKey
     * is set by setPriKey during a query.
     */
    protected List<String> getPriIdsBySelect(int[] rows) {
        List<String> ids = new ArrayList<>(16);
        ReportList reportList = this.getControl("reportlistap");
        for (int i = 0; i < rows.length; i++) {
            DynamicObject rowData = reportList.getReportModel().getRowData(rows[i]);
            ids.add((String) rowData.get(getPageCache().get("PriKey")));
        }
        return ids;
    }

    /**
     * 获取导入表中选中行的映射维度值及数据列，作为联查参数
     */
    protected Map<String, Set<Object>> getTarFields(String issrc, String targtype, Long schemeId, Long modelId,
            List<String> priIds) {
        String extendstable = getView().getPageCache().get(EXTENDSTABLE);

        // Source dimension fields come from the data handle service when targtype is "1" and from
        // the type 5 mappings otherwise.
        Set<String> srcFields = null;
        if ("1".equals(targtype)) {
            srcFields = DIDataHandleFactory.getDataHandleService(issrc).getMappingDim(schemeId, modelId).p1;
        } else {
            srcFields = getMappingDimEx(schemeId, modelId);
        }
        Map<String, Set<Object>> tarFields = new HashMap<>(16);

        // 先获取映射的列的数据
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        for (String src : srcFields) {
            sql.append(" f").append(src).append(",");
        }
        priIds = getPriId(priIds, extendstable);
        String sqlStr = sql.substring(0, sql.length() - 1);
        sql.setLength(0);
        sql.append(sqlStr);
        sql.append(" from ").append(extendstable).append(" where ");
        sql.append(" fexecuteid").append(" = ").append(getPageCache().get(EXECUTEID));
        sql.append(" and ").append(getPageCache().get("PriKey")).append(" in (").append(placeholders(priIds.size()))
                .append(");");
        DataSet ds = DB.queryDataSet("getTarFields", BCMConstant.DBROUTE, sql.toString(), priIds.toArray());
        if (ds != null) {
            while (ds.hasNext()) {
                Row row = ds.next();
                for (String src : srcFields) {
                    Object value = row.get("f" + src);
                    // 目前只支持String类型
                    if (value instanceof String) {
                        // Each source field collects its distinct string values over all rows; a
                        // field with only non-string values gets no entry.
                        Set<Object> objects = tarFields.computeIfAbsent(src, e -> new HashSet<>(16));
                        objects.add(value);
                    }
                }
            }
        }
        // 再获取数据列
        String columnNamesStr = getPageCache().get(COLUMNNAMES);
        List<String> fieldList = JSONObject.parseObject(columnNamesStr, List.class);

        // 去掉列名前缀 f
        tarFields.put("dataField", fieldList.stream().map(s -> s.substring(1)).collect(Collectors.toSet()));
        return tarFields;
    }

    /**
     * Collects the lowercased source dimension numbers of the scheme's type 5 mappings, parsed
     * from each mapping number.
     */
    protected Set<String> getMappingDimEx(long id, long modelId) {
        QFilter schemeQf = new QFilter("scheme", "=", id);
        QFilter typeQf = new QFilter("mappedtype", "in", new String[]{"5"});
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap",
                "number,name,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension",
                new QFilter[]{schemeQf, typeQf}, "mappedtype asc");
        Set<String> srcDim = new HashSet<>(16);
        for (DynamicObject obj : load) {
            fillDimMap(obj.getString("number"), srcDim);
        }
        return srcDim;
    }

    /**
     * The second hyphen-separated part of the number lists source numbers separated by commas;
     * "M-Acct,Org" adds acct and org. A number without a hyphen makes numbers[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private void fillDimMap(String number, Set<String> srcDim) {
        String[] numbers = number.split("-");
        String[] srcNumbers = numbers[1].split(",");
        for (String srcNumber : srcNumbers) {
            srcDim.add(srcNumber.toLowerCase());
        }
    }

    /**
     * A row whose fdatafromid is set (non-null and non-zero) contributes that id, otherwise its
     * own key. The result follows the query's row order, not the selection order. When the table
     * has no fdatafromid column, the selected keys are returned unchanged.
     */
    private List<String> getPriId(List<String> priIds, String extendstable) {
        // The column check is made on lowercased names.
        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, extendstable);
        Set<String> columnNamesLow = new HashSet<>(16);
        columnNames.forEach(e -> columnNamesLow.add(e.toLowerCase()));
        List<String> newPriIds = new ArrayList<>(16);
        if (columnNamesLow.contains("fdatafromid")) {
            String priKey = getPageCache().get("PriKey");
            StringBuilder sql = new StringBuilder();
            sql.append("select ");
            sql.append(priKey);
            sql.append(", fdatafromid from ");
            sql.append(extendstable).append(" where ");
            sql.append(" fexecuteid").append(" = ").append(getPageCache().get(EXECUTEID));
            sql.append(" and ").append(priKey).append(" in (").append(placeholders(priIds.size())).append(");");
            DataSet ds = DB.queryDataSet("getPriId", BCMConstant.DBROUTE, sql.toString(), priIds.toArray());
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // A null or zero fdatafromid keeps the row's own key; selected keys not found
                    // for the execution produce no entry.
                    if (row.get("fdatafromid") == null || row.getLong("fdatafromid") == 0) {
                        newPriIds.add(row.get(priKey).toString());
                    } else {
                        newPriIds.add(row.get("fdatafromid").toString());
                    }
                }
            }
            return newPriIds;
        }
        return priIds;
    }

    /**
     * A count of three gives "?,?,?"; zero gives an empty string.
     */
    private static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }


    /**
     * Returns ffssid of the first row matching the execution id and key, or an empty string when
     * no row or no value is found; the key is bound as a parameter.
     */
    private String getTaskNumber(String priId) {
        String extendstable = getView().getPageCache().get(EXTENDSTABLE);
        String sql = "select " + "ffssid" + " from " + extendstable + " where " + DEFAULT_PK + " = " + getPageCache().get(EXECUTEID)
                + " and " + getPageCache().get("PriKey") + " = ?;";
        DataSet ds = DB.queryDataSet("getTaskNumber", BCMConstant.DBROUTE, sql, new Object[]{priId});
        if (ds != null) {
            while (ds.hasNext()) {
                Row row = ds.next();
                if (row != null) {
                    return row.get("ffssid") == null ? "" : row.get("ffssid").toString();
                }
            }
        }
        return "";
    }

    /**
     * 获取明细的联查条件
     */
    private String getImpLinkFilter(String idStr, int type) {
        String extendstable = getView().getPageCache().get(EXTENDSTABLE);
        // The row key is the single primary key other than fexecuteid; none or several stop with
        // an error.
        List<String> pkFileds = DB.getPrimaryKeys(BCMConstant.DBROUTE, extendstable);
        pkFileds = pkFileds.stream().filter(x -> !DEFAULT_PK.equals(x)).collect(Collectors.toList());

        if (pkFileds.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("源表主键信息未找到。", "DIExecuteDetailPlugin_16", "fi-bcm-formplugin",
                            new Object[0]));
        } else if (pkFileds.size() > 1) {
            throw new KDBizException(
                    ResManager.loadKDString("源表主键超过两个，无法联查导入表。", "DIExecuteDetailPlugin_17", "fi-bcm-formplugin",
                            new Object[0]));
        }
        String primaryFiled = pkFileds.get(0);
        // Field names are matched exactly here, unlike the lowercased maps elsewhere.
        List<FieldInfo> filedInfos = DB.getFieldInfo(BCMConstant.DBROUTE, extendstable);
        Optional<FieldInfo> fieldInfoOpt = filedInfos.stream()
                .filter(x -> x.getFieldName().equals(primaryFiled))
                .findFirst();
        if (!fieldInfoOpt.isPresent()) {
            throw new KDBizException(
                    ResManager.loadKDString("主键字段信息未找到。", "DIExecuteDetailPlugin_18", "fi-bcm-formplugin",
                            new Object[0]));
        }
        FieldInfo fieldInfo = fieldInfoOpt.get();
        String dataType = fieldInfo.getDataType();
        // A type counts as long when its name contains int and as string when it contains char, so
        // bigint and varchar both match; a type matching neither reaches the unsupported-type
        // error in the builders.
        boolean isLongType = "bigint".equalsIgnoreCase(dataType) || "integer".equalsIgnoreCase(dataType)
                || dataType.toLowerCase().contains("int");
        boolean isStringType =
                "character varying".equalsIgnoreCase(dataType) || "varchar".equalsIgnoreCase(dataType) || "character".equalsIgnoreCase(
                        dataType)
                        || dataType.toLowerCase().contains("char");
        // Type 1 links one converted row back to its import row through fidnew; type 2 collects
        // every import row traced to the id through ftraceid; any other type gives an empty
        // filter.
        if (type == 1) {
            // 联查源表
            return idNewLink(idStr, primaryFiled, isLongType, isStringType, dataType);
        } else if (type == 2) {
            return idTraceLink(idStr, primaryFiled, isLongType, isStringType, dataType);
        }
        return "";
    }

    /**
     * 创建ID翻译过滤条件并返回
     *
     * @param idStr          从联查传递的ID字段
     * @param primaryFiled   主键字段
     * @param isLongType     是否为Long类型
     * @param isStringType   是否为String类型
     * @param dataType       数据类型
     * @return 返回拼接的过滤条件
     */
    private String idTraceLink(String idStr, String primaryFiled, boolean isLongType, boolean isStringType,
            String dataType) {
        // Import ids 7 and 9 give " and K in (7,9)" for a numeric key and " and K in ('7','9')"
        // for a text key, with single quotes doubled inside each value.
        List<String> idImportList = getIdImportList(idStr);
        StringBuilder sb = new StringBuilder(16);
        sb.append(" and ").append(primaryFiled).append(" in (");
        if (isLongType) {
            for (int i = 0; i < idImportList.size(); i++) {
                sb.append(LongUtil.toLong(idImportList.get(i)));
                if (i < idImportList.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            return sb.toString();
        } else if (isStringType) {
            for (int i = 0; i < idImportList.size(); i++) {
                String importId = idImportList.get(i) == null ? null : idImportList.get(i).replace("'", "''");
                sb.append("'").append(importId).append("'");
                if (i < idImportList.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            return sb.toString();
        } else {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("主键类型“%1$s”不支持联查。", "DIExecuteDetailPlugin_19", "fi-bcm-formplugin",
                                    new Object[0]), dataType));
        }
    }

    /**
     * Reads every fimpid in the copy table whose ftraceid equals the id, bound as a parameter.
     */
    private List<String> getIdImportList(String idStr) {
        String table = getView().getPageCache().get(EXTENDSTABLE_CP);
        List<String> ids = new ArrayList<>(16);
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append("fimpid").append(" from ").append(table);
        sql.append(" where ").append("ftraceid").append(" = ?");
        DataSet ds = DB.queryDataSet("getCompositeMapping", BCMConstant.DBROUTE, sql.toString(), new Object[]{idStr});
        if (ds != null) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getString("fimpid"));
            }
        }
        return ids;
    }

    /**
     * Uses the one import id matched through fidnew; a text key gets it quoted, so 42 gives " and
     * K = '42'".
     */
    private String idNewLink(String idStr, String primaryFiled, boolean isLongType, boolean isStringType,
            String dataType) {
        Long idImport = getIdImport(idStr);
        if (isLongType) {
            return " and " + primaryFiled + " = " + idImport;
        } else if (isStringType) {
            return " and " + primaryFiled + " = '" + idImport + "'";
        } else {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("主键类型“%1$s”不支持联查。", "DIExecuteDetailPlugin_19", "fi-bcm-formplugin",
                                    new Object[0]), dataType));
        }
    }

    /**
     * Looks up fimpid in the copy table by fidnew and converts it with LongUtil.toLong.
     */
    private Long getIdImport(String idStr) {
        String extendstable = getView().getPageCache().get(EXTENDSTABLE_CP);
        String impId = getMatchDataId(extendstable, idStr);
        return LongUtil.toLong(impId);
    }

    /**
     * Returns the first matching fimpid, or an empty string when no row matches.
     */
    private String getMatchDataId(String table, String fidNew) {
        String fimpid = "";
        StringBuilder sql = new StringBuilder();
        sql.append("select ").append("fimpid").append(" from ").append(table);
        sql.append(" where ").append("fidnew").append(" = ?");
        DataSet ds = DB.queryDataSet("getCompositeMapping", BCMConstant.DBROUTE, sql.toString(), new Object[]{fidNew});
        if (ds != null && ds.hasNext()) {
            Row row = ds.next();
            fimpid = row.getString("fimpid");
        }
        return fimpid;
    }

    /**
     * Prepares the selection when the page opens. With a schemeId show parameter the fields are
     * set from the parameters between beginInit and endInit, validated by
     * checkNumberMappingFromPage, cached, and given the passed execution id; the result tells
     * whether an import table exists. Without it the dropdowns are initialized,
     * setExeIdFromPropertyChanged resolves whatever is selected, and false is returned.
     */
    private boolean fillUserSelect() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        Long modelId;
        Long yearId;
        String yearNumber;
        Long periodId;
        String periodNumber;
        Long currencyId;
        Long scenarioId;

        Long executeId;
        Long cslschemeId;
        Long entityId;
        if (schemeId != null) {
            modelId = (Long) formShowParameter.getCustomParam("modelId");
            yearId = (Long) formShowParameter.getCustomParam("yearId");
            yearNumber = (String) formShowParameter.getCustomParam("yearNumber");
            periodId = (Long) formShowParameter.getCustomParam("periodId");
            periodNumber = (String) formShowParameter.getCustomParam("periodNumber");
            // A missing currencyId becomes 0, the no-currency id used elsewhere; a present value
            // is parsed from its string form.
            currencyId = Long.valueOf(
                    formShowParameter.getCustomParam("currencyId") == null ? "0"
                            : formShowParameter.getCustomParam("currencyId") + "");
            scenarioId = (Long) formShowParameter.getCustomParam("scenarioId");
            executeId = (Long) formShowParameter.getCustomParam(EXECUTEID);
            entityId = (Long) formShowParameter.getCustomParam("orgId");
            cslschemeId = (Long) formShowParameter.getCustomParam("cslschemeId");

            getModel().beginInit();
            getModel().setValue(MODEL, modelId);
            getModel().setValue(SCHEME, schemeId);
            getModel().setValue("cslscheme", cslschemeId);
            getModel().setValue("entity", entityId);
            getModel().setValue("scenario", scenarioId);
            getModel().setValue("year", yearId);
            getModel().setValue("period", periodId);
            //取不到币种认为是无币种
            getModel().setValue("currency", currencyId);
            getView().updateView();
            getModel().endInit();
            // Validation needs the model and scheme values set above, because checkNumberMapping
            // reads them.
            if (!checkNumberMappingFromPage()) {
                return false;
            }
            // 设置缓存
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");
            setParentCache(modelId, scenarioId, yearId, yearNumber, periodId, periodNumber, currencyId, schemeId,
                    entityId, entity.getString("number"));
            getView().getPageCache().put(EXECUTEID, executeId + "");
            return getTableAndSendMsg(schemeId, yearNumber, periodNumber);
        } else {
            // 界面打开时，触发模型下拉列表框时间，初始化相关下拉列表框
            DIUserSelectUtil.useSelectAfterCreateNewData(getView(),
                    Arrays.asList(MODEL, "scenario", "year", "period", "currency", "cslscheme", "entity"));
            setExeIdFromPropertyChanged();
            // 返回false，由首次查询标志跳过一次查询
            return false;
        }
    }

    /**
     * 校验界面带出数据的成员映射
     *
     * @return 是否通过
     */
    private boolean checkNumberMappingFromPage() {
        // Checks entity, scenario, year and period in that order and stops at the first failure,
        // which has already cleared the field and shown a tip. Currency is not checked here.
        boolean isEntityRight = checkNumberMapping("entity");
        if (!isEntityRight) {
            return false;
        }
        boolean isSceneRight = checkNumberMapping("scenario");
        if (!isSceneRight) {
            return false;
        }
        boolean isYearRight = checkNumberMapping("year");
        if (!isYearRight) {
            return false;
        }
        boolean isPeriodRight = checkNumberMapping("period");
        if (!isPeriodRight) {
            return false;
        }
        return true;
    }

    /**
     * Resolves the execution record for the full selection and caches its id, then refreshes the
     * table names and reruns the query when an import table exists. Every field except currency is
     * required; a missing one clears the cached id and returns. Currency defaults to 0.
     */
    private void setExeIdFromPropertyChanged() {
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        DynamicObject cslScheme = (DynamicObject) getModel().getValue("cslscheme");
        DynamicObject entity = (DynamicObject) getModel().getValue("entity");
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);

        if (model == null || scene == null || year == null || period == null || cslScheme == null || entity == null
                || scheme == null) {
            getView().getPageCache().put(EXECUTEID, null);
            return;
        }

        Long modelId = model.getLong("id");
        Long sceneId = scene.getLong("id");
        Long yearId = year.getLong("id");
        Long periodId = period.getLong("id");
        Long currencyId = currency == null ? 0 : currency.getLong("id");
        Long schemeId = scheme.getLong("id");
        Long entityId = entity.getLong("id");
        // 通过这里的properChanged事件获取到的entityid是基数据id，需要判断一个数据是否存在，就需要先转换为成员id
        IDNumberTreeNode entityMem = MemberReader.findEntityMemberById(modelId, entityId);
        entityId = entityMem.getBaseTreeNode().getId();

        QFBuilder filters = getExeFilter(modelId, sceneId, yearId, periodId, currencyId, schemeId, entityId);
        setParentCache(modelId, sceneId, yearId, year.getString("number"), periodId, period.getString("number"),
                currencyId, schemeId, entityId, entity.getString("number"));
        //校验集成并发
        String currencyNumber = currency == null ? "" : currency.getString("number");
        // A distributed lock keyed by the model short number plus the scenario, year, period and
        // currency numbers covers the existence check and the insert; tryLock waits up to 1000 ms.
        DLock lock = DLock.create(
                "DIIntegrateDispatcher2." + MemberReader.findModelSNumberById(modelId) + scene.getString("number") + year.getString(
                        "number") + period.getString("number") + currencyNumber);
        try {
            if (!lock.tryLock(1000L)) {
                throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。",
                        "DIIntegrationNewServiceHelper_16", "fi-bcm-business",
                        new Object[]{}));
            }

            // An existing record for the seven ids is reused, otherwise a new one is inserted. Any
            // Throwable, including a failed tryLock, is logged and rethrown as the
            // busy-integration message, and the lock is released in finally.
            DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id", filters.toArray());
            if (existLogs.length > 0) {
                getView().getPageCache().put(EXECUTEID, existLogs[0].getLong("id") + "");
            } else {
                getView().getPageCache().put(EXECUTEID,
                        insertExeLog(model.getLong("id"), scene.getLong("id"), year.getLong("id"), period.getLong("id"),
                                currencyId, entityId, scheme.getLong("id")) + "");
            }
        } catch (Throwable e) {
            log.error("update executeLog fail:", e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。",
                    "DIIntegrationNewServiceHelper_16", "fi-bcm-business",
                    new Object[]{}));
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

        if (getTableAndSendMsg(schemeId, year.getString("number"), period.getString("number"))) {
            doSearch();
        }

    }

    /**
     * 生成执行记录
     */
    private Long insertExeLog(long model, long scene, long fy, long period, Long currency, long org, long scheme) {
        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
        dynaObj.set("model", model);
        dynaObj.set("scheme", scheme);
        dynaObj.set("org", org);
        dynaObj.set("scenario", scene);
        dynaObj.set("checkstatus", CheckStatusEnum.READY.getValue());
        dynaObj.set("collectstatus", CollectStatusEnum.READY.getValue());
        dynaObj.set("fy", fy);
        dynaObj.set("period", period);
        dynaObj.set("currency", currency);
        dynaObj.set("paramjson", " ");
        SaveServiceHelper.save(new DynamicObject[]{dynaObj});
        return dynaObj.getLong("id");
    }



    /**
     * Seven equality conditions, one per selection field; currency is 0 when none is chosen,
     * matching the value insertExeLog stores.
     */
    private QFBuilder getExeFilter(Long modelId, Long sceneId, Long yearId, Long periodId, Long currencyId,
            Long schemeId, Long entityId) {
        QFBuilder filters = new QFBuilder();
        filters.add(MODEL, "=", modelId);
        filters.add("scenario", "=", sceneId);
        filters.add("fy", "=", yearId);
        filters.add("period", "=", periodId);
        filters.add("currency", "=", currencyId);
        filters.add("scheme", "=", schemeId);
        filters.add("org", "=", entityId);
        return filters;
    }

    /**
     * 获取导入表名并更新缓存
     */
    private boolean getTableAndSendMsg(Long schemeId, String yearNumber, String periodNumber) {
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNumber,
                periodNumber);
        // On failure both names are cleared, so beforeQuery returns early and checkCanChandgeLable
        // blocks tab switches.
        if (levelTable.p1) {
            getPageCache().put(EXTENDSTABLE, levelTable.p2.p1);
            getPageCache().put(EXTENDSTABLE_CP, levelTable.p2.p2);
        } else {
            getPageCache().put(EXTENDSTABLE, null);
            getPageCache().put(EXTENDSTABLE_CP, null);
        }
        return levelTable.p1;
    }

    /**
     * Clears the model's data-changed flag, then runs the handler for the chosen step tab; other
     * tab keys do nothing.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.setDataChanged(false);
        switch (tabKey) {
            case IMPORT_TAB:
                showImportEntryGridData();
                break;
            case TURN_TAB:
                showTurnEntryGridData();
                break;
            case EXPORT_TAB:
                showExportEntryGridData();
                break;
            default:
                break;
        }

    }

    /**
     * Import tab: sets STEP1, clears the extra filter unless arriving from a link, consumes
     * FROM_LINK, clears header filters and queries. The look button is disabled.
     */
    private void showImportEntryGridData() {
        // 点击明细tab，显示明细数据
        if (!checkCanChandgeLable()) {
            return;
        }
        getPageCache().put(CURSTEP, STEP1);

        if (getPageCache().get(FROM_LINK) == null) {
            getPageCache().put(OTHERFILTER, null);
        }
        getPageCache().put(FROM_LINK, null);
        // 去掉当前表头过滤
        clearTableHeadFilter();
        doSearch();
        setLookEnable(false);
    }



    /**
     * Same sequence as the import tab for the conversion step; look and link are enabled.
     */
    private void showTurnEntryGridData() {
        // 点击转换数据tab，显示转换数据
        if (!checkCanChandgeLable()) {
            return;
        }
        if (getPageCache().get(FROM_LINK) == null) {
            getPageCache().put(OTHERFILTER, null);
        }
        getPageCache().put(FROM_LINK, null);
        getPageCache().put(CURSTEP, STEP2);
        clearTableHeadFilter();
        doSearch();
        setLookEnable(true);
        setLinkEnable(Boolean.TRUE);
    }

    // 去掉当前表头过滤
    private void clearTableHeadFilter() {
        ReportQueryParam queryParam = getQueryParam();
        if (queryParam.getFilter() == null || queryParam.getFilter().getTableHeadFilterItems() == null) {
            return;
        }
        queryParam.getFilter().getTableHeadFilterItems().clear();
    }

    /**
     * The export tab always applies the fidnew equals ftraceid condition and leaves FROM_LINK
     * unchanged.
     */
    private void showExportEntryGridData() {
        // 点击 导出数据tab， 显示导出数据
        if (!checkCanChandgeLable()) {
            return;
        }

        getPageCache().put(CURSTEP, STEP3);
        getPageCache().put(OTHERFILTER, OTHERFILTER_CONDITION);
        // 查询前清除当前表头过滤
        clearTableHeadFilter();
        doSearch();
        setLinkEnable(Boolean.TRUE);
        setLookEnable(false);
    }

    /**
     * Tab switches need a cached execution id and an import table name; the first one missing
     * shows its tip.
     */
    private boolean checkCanChandgeLable() {
        if (getPageCache().get(EXECUTEID) == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择完整维度。", "DIExecuteDetailPlugin_6", "fi-bcm-formplugin", new Object[0]),
                    2000);
            return false;
        }
        if (getPageCache().get(EXTENDSTABLE) == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先导入数据。", "DIExecuteDetailPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private void setLinkEnable(boolean enable) {
        this.getView().setEnable(enable, BTN_LINK);
    }

    private void setLookEnable(boolean enable) {
        this.getView().setEnable(enable, BTN_LOOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getPageCache().put("showall", "true");
    }


}
