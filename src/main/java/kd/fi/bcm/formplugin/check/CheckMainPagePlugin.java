/*
 * Drives the reconciliation main page: the user picks a model, organisation view, scenario, year,
 * period, own and opposite organisations, currency, offset type, templates and create type, and
 * the plugin lists matching reconciliation records either in a bill list or as a matrix
 * spreadsheet. Selections flow through propertyChanged, which saves them as the user's defaults,
 * rebuilds the template combo and refreshes the display. Shared state lives in the page cache:
 * JSON organisation lists under "myorg"/"opporg", their "id;scope" strings under
 * "myorgCache"/"opporgCache", the display style, the decimal scale and the template permission
 * lists. Toolbar actions build a CheckParam from the current selection and start background tasks,
 * open detail, summary or difference pages, or save schemes; task results return through
 * closedCallBack. The model must be set before templates, permissions or offset types are loaded,
 * because each of these queries by the model id.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.api.CheckRecordEntityHelper;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 合并对账主页面
 */
public class CheckMainPagePlugin extends AbstractTemplateBasePlugin implements DynamicPage, HyperLinkClickListener, IListPlugin {

    /**
     * Keys inside the user-selection config JSON. They hold the saved own-organisation list, the
     * create type and the organisation view, and propertyChanged writes them. setUserSelectF7Value
     * reads the list key and the view key back by their literal strings, so the literals there
     * must stay in step with these constants.
     */
    public static final String MY_ORG_LIST_KEY = "check-myorglist";
    public static final String CREATE_TYPE_KEY = "check-ct";
    public static final String CHECK_CSLSCHEME = "check-cslscheme";
    /**
     * Control key of the spreadsheet. Every SpreadClientInvoker and SpreadEasyInvoker call passes
     * it so that client updates reach the matrix view.
     */
    private static String spreadKey = "report";
    private static final String ctl_billlistap = "billlistap";
    /**
     * Order matters: index 0 is scenario, 1 is year and 2 is period. openCheckDetailPage,
     * openCheckSumPage and actionDiffProcess read the dimension ids by index, and propertyChanged
     * tests membership in this list to decide whether to persist a change.
     */
    private final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Page cache key for the display style. Its value is "number", "name" or "numbername", and
     * packData, the matrix builder and the pages opened from here use it to render organisation
     * and template labels.
     */
    private static String SHOW_STYLE = "showstyle";
    private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
    private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";
    private static final String KEY_SCHEMA_ID = "KEY_SCHEMA_ID";
    /**
     * Page cache keys written by initCheckTmplPerm. They hold the admin flag, the map from
     * template id to permission class, and the JSON lists of template ids with no access,
     * read-only access and read-write access.
     */
    private static final String KEY_ADMINUSERBOL = "adminUserBol";
    private static final String KEY_ALLCHECKTMPLPERMMAP = "allCheckTmplPermMap";
    private static final String KEY_NOPERMCHECKTMPL = "nopermchecktmpl";
    private static final String KEY_READONLYCHECKTMPL = "readonlychecktmpl";
    private static final String KEY_READWRITEHECKTMPL = "readwritechecktmpl";
    private static final String KEY_ISROOT = "isroot";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    /**
     * List columns that matter only when records are created together with adjustments.
     * beforeCreateListColumns hides them for the check-only create type, and loadPageRowFromDB
     * strips them from the user's stored column settings so that the stored settings do not
     * override that visibility.
     */
    private static final List<String> adjColumns = Arrays.asList("adjustnumber",
            "diffmode", "diffmethod", "status", "isautoelim");
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckMainPagePlugin.class);


    @Override
    public void initialize() {
        // The parent initialisation runs first. After it, each dimension in dimKeys is registered
        // as a single-member F7 that accepts leaf members only, and then the list hooks are
        // attached.
        super.initialize();
        // 初始化维度单选F7
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // Fills the map with scenario, year and period, each mapped to SingleF7TypeEnum.LEAF,
        // before initSingleMemberF7 consumes it.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        bcmInit();
        // 不展示的列
        BillList billList = getControl(ctl_billlistap);
        // Wires the bill list to this plugin: column visibility per create type, cell formatting,
        // summary precision, hyperlink handling and the rewriting of the quick filter. All of
        // these must be registered before the list first loads its data.
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addPackageDataListener(evt -> packData(evt));
        addBillCreateListDataProviderListener(billList);
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers the click listeners of the two organisation text fields, which open a
        // multi-select member dialog. It also registers the toolbar and the F7 listeners that
        // restrict the currency and organisation view pickers to the selected model.
        super.registerListener(e);
        addClickListeners("myorg", "opporg");
        addItemClickListeners("toolbarap");
        //页面过滤框
        BasedataEdit currencyEdit = (BasedataEdit) this.getControl("currency");
        currencyEdit.addBeforeF7SelectListener(this);
        BasedataEdit cslschemeEdit = (BasedataEdit) this.getControl("cslscheme");
        cslschemeEdit.addBeforeF7SelectListener(this);
    }

    private void addBillCreateListDataProviderListener(BillList billList) {
        // Wraps the default list data provider so that the totals row uses the same scale as the
        // amount cells. The scale is the user-defined check scale from the page cache, or 2 when
        // none is valid. Summary results whose precision object is null are left unchanged.
        billList.addCreateListDataProviderListener(evt -> evt.setListDataProvider(new AbstractBaseListPlugin.LangListDataProvider() {
            @Override
            public QueryResult getQueryResult() {
                QueryResult qr = super.getQueryResult();
                List sumResults = qr.getSummaryResults();
                if (sumResults != null) {
                    Integer scale = getUserDefineScale();
                    // Falls back to 2 decimals when getUserDefineScale returns null, which happens
                    // for a blank, unparsable or out-of-range value. The cell formatting in
                    // packData uses a different fallback in that case.
                    scale = scale == null ? 2 : scale;
                    for (SummaryResult sumResult : (List<SummaryResult>) sumResults) {
                        if (sumResult.getNumberPrecision() != null) {
                            sumResult.getNumberPrecision().setPrecision(scale);
                        }
                    }
                }
                return qr;
            }
        }));
    }

    @Override
    public IPageCache getPageCache() {
        // Returns the view's own page cache. The DynamicPage helpers and this plugin therefore
        // share one store for the organisation lists, the style and the permissions.
        return this.getView().getPageCache();
    }


    public void setFilter(SetFilterEvent e) {
        // Gives FormUtils.rebuildSetFilter a mapping from each displayed name field to its number
        // field for the template and the three entity references, so the list filter is rebuilt
        // from name fields to number fields.
        Map<String, String> properties = new HashMap<>(2);
        properties.put("checktmpl.name", "checktmpl.number");
        properties.put("entity.name", "entity.number");
        properties.put("myentity.name", "myentity.number");
        properties.put("oppositeentity.name", "oppositeentity.number");
        FormUtils.rebuildSetFilter(e, properties);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Reads the create type once for all columns. Each column listed in adjColumns gets
        // visibility 0 under the check-only create type and 63 otherwise. Other columns are not
        // touched.
        Object createtype = getModel().getValue("createtype");
        args.getListColumns().forEach(e -> {
            if (adjColumns.contains(e.getListFieldKey())) {
                e.setVisible(Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, createtype) ? 0 : 63);
            }
        });
    }

    /**
     * 初始化页面数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Prepares a new page along one of two paths. When it is opened from another page with a
        // "myorg" parameter, it applies the passed model, dimensions, organisation and template
        // and refreshes. Otherwise it restores the user's last selection for the remembered model.
        // Both paths end by configuring the toolbar for the model.
        super.afterCreateNewData(e);
        getView().setStatus(OperationStatus.ADDNEW);
        // Restores the stored page size and removes the adjustment columns from the saved column
        // settings before the list is shown.
        loadPageRowFromDB();
        // 设置默认表格值
        getPageCache().put(SHOW_STYLE, "numbername");
        this.getView().setVisible(false, "matrixshow");
        getView().setEnable(false, "checkschema");
        // 由其他页面带入参数打开
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Entry from another page. The order below matters: the model goes first because
        // initCheckTmplPerm, setOffsetType and the template lookup all use the model id.
        if (customParams.containsKey("myorg")) {
            //设置体系和方案
            getModel().setValue("model", LongUtil.toLong(customParams.get("modelId")));
            initCheckTmplPerm();
            getModel().setValue("cslscheme", LongUtil.toLong(customParams.get("cslscheme")));
            //设置属性中维度值
            getModel().setValue("scenario", LongUtil.toLong(customParams.get("scenarioId")));
            getModel().setValue("year", LongUtil.toLong(customParams.get("yearId")));
            getModel().setValue("period", LongUtil.toLong(customParams.get("periodId")));
            JSONObject myorg = (JSONObject) customParams.get("myorg");
            // The own organisation arrives as a JSON object, and its display name is taken from
            // the zh_CN entry of its localised name.
            String myorgName = myorg.getJSONObject("name").getString("zh_CN");
            // The scope defaults to "10" when the caller passes none. Elsewhere this same value is
            // compared against RangeEnum.VALUE_10, where it gets the plain name without a range
            // suffix.
            String orgScope = customParams.containsKey("orgScope") ? String.valueOf(customParams.get("orgScope")) : "10";
            List<Map<String, String>> list = new ArrayList<>(1);
            Map<String, String> map = new HashMap<>(4);
            map.put(ID, myorg.getString("id"));
            map.put("scope", orgScope);
            map.put(NUMBER, myorg.getString("number"));
            map.put(NAME, myorgName);
            list.add(map);
            // The organisation is cached in the two forms the rest of the plugin reads: a JSON
            // list of id, scope, number and name maps, and an "id;scope" string. checkParams uses
            // the string to decide whether an own organisation is selected, and checkUnEffectOrg
            // splits it.
            getPageCache().put("myorg", SerializationUtils.toJsonString(list));
            getPageCache().put("myorgCache", myorg.getString("id") + ";" + orgScope);
            getModel().setValue("myorg", myorgName);

            if (customParams.containsKey("currencyId")) {
                getModel().setValue("currency", LongUtil.toLong(customParams.get("currencyId")));
            }
            // Sets the process to ARPT before the offset types and templates are loaded. A later
            // changeCreateType for the adjusting create type also forces ARPT.
            getModel().setValue("process", "ARPT"); //设置过程为合并调整
            setOffsetType();
            //设置对账模板
            changeCheckTmpByOffsetType();
            // Finds the template whose number was passed within the same model and scenario. When
            // found, it selects that template's catalog as the offset type and the template id as
            // the only selected template.
            QFilter qf = new QFilter("model", QCP.equals, LongUtil.toLong(customParams.get("modelId")));
            qf.and("scenario", QCP.equals, LongUtil.toLong(customParams.get("scenarioId")));
            qf.and("number", QCP.equals, customParams.get("checkImpdNumber"));
            DynamicObject checkImp = QueryServiceHelper.queryOne("bcm_checktmpl", "id,templatecatalog.number", new QFilter[]{qf});
            if (checkImp != null) {
                getModel().setValue("offsettype", checkImp.get("templatecatalog.number"));
                getModel().setValue("checktmp", checkImp.get("id"));
            }
            //设置创建类型
            changeCreateType(null);
            refreshData(true);
        } else { //带出用户上次选择的默认维度值
            // Restores the model from the user's last selection. Without one, the list is
            // refreshed with no message and shows no records, because checkParams fails on the
            // missing model.
            String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
            if (modelId == null) {
                refreshBillList(false);
                return;
            }
            getModel().setValue("model", modelId);
            setOffsetType();
            initCheckTmplPerm();
            // Order matters: the offset types and template permissions are set up before
            // setUserSelectF7Value restores the dimensions, organisations and create type. The
            // template combo is rebuilt after that.
            setUserSelectF7Value(modelId);
            changeCheckTmpByOffsetType();
            refreshBillList(false);
        }
        // Runs on both paths, so the difference-process buttons, the scale and the update button
        // reflect the model in effect.
        setBtnVisible(this.getModelId());
    }


    private void setBtnVisible(Long modelId) {
        // Builds a toolbar item description for the difference-process button and passes it to
        // CheckHelper.initDiffButton. That helper configures the button for this model and view.
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey("btn_diffprocess");
        barItemAp.setId("btn_diffprocess");
        barItemAp.setName(new LocaleString(ResManager.loadKDString("差异处理", "CheckMainPagePlugin_99", "fi-bcm-formplugin", new Object[0])));
        barItemAp.setOperationStyle(1);
        //按钮控制
        CheckHelper.initDiffButton(modelId, this.getView(), barItemAp, true, 3);
        //获取精度的参数
        this.getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(modelId, "checkScale"));
        //更新对账的参数
        this.getView().setVisible(ConfigServiceHelper.getBoolParam(modelId, "isOpenUpdateCheckRecord"), "btn_updatereport");
    }


    /**
     * 对账明细报告超链接取消超链接跳转
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the list's default hyperlink navigation. hyperLinkClick then opens the page for
        // the clicked field.
        args.setCancel(true);
    }


    /**
     * 处理列表超链接跳转
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Resolves the focused row, reloads the record to make sure it still exists, and opens
        // either the adjustment page or the detail report. A "view" operation log is written with
        // the matching description.
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object pkId = list.getFocusRowPkId();
        DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord", "id,number,adjustnumber",
                new QFilter[]{new QFilter("id", QCP.equals, LongUtil.toLong(pkId))});
        // The row may have been deleted by another user since the list was loaded. The user is
        // asked to refresh instead of opening a page for a missing record.
        if (checkRecord == null) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新。", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        String fieldName = hyperLinkClickEvent.getFieldName();
        OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge("明细报告查看成功。", "CheckMainPagePlugin_1", "fi-bcm-formplugin", null);
        // The "adjustnumber" link opens the adjustment entries, after a permission check against
        // the adjustment list form. Any other linked field opens the detail report for this single
        // record.
        switch (fieldName) {
            //对账分录超链接
            case "adjustnumber":
                this.doCheckPermission("bcm_rptadjust_list", "47150e89000000ac", getModelId(), getBizAppId());
                CheckHelper.openAdjustPage(this.getModelId(), checkRecord.getLong(ID), this);
                opDesc = new OPDescMultiLangEnumBridge("查看对账分录成功。", "CheckMainPagePlugin_87", "fi-bcm-formplugin", null);
                break;
            default:
                openCheckDetailPage(Lists.newArrayList(LongUtil.toLong(pkId)));
                break;
        }
        writeMultiLangLog(new OpNameMultiLangEnumBridge("查看", "CheckMainPagePlugin_0", "fi-bcm-formplugin", "view"), opDesc);
    }


    /**
     * 打包数据，对一些格式化内容做个处理
     *
     * @param e
     */
    private void packData(PackageDataEvent e) {
        // Formats list cells while the data is packaged. Template and entity name columns follow
        // the display style, and amount columns follow the user scale. Other columns keep their
        // default formatting.
        String showStyle = getPageCache().get(SHOW_STYLE);
        // Formatting applies only when the event source is a column descriptor. Other sources keep
        // the value the list supplied.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("myentity.name".equals(key) || "oppositeentity.name".equals(key) || "entity.name".equals(key) || "checktmpl.name".equals(key)) {
                // Takes the reference prefix of the column key, for example "myentity" from
                // "myentity.name". The prefix then addresses the id, number and name fields of the
                // same row.
                String preffix = key.split("\\.")[0];
                String value = CheckRecordEntityHelper.getEntityDisplayValue(preffix, getModelId(), e.getRowData().getLong(preffix + ".id"), showStyle);
                // The helper's display value takes priority. Without one, the row's own fields are
                // used: "numbername" with number "A01" and name "East" renders "A01|East". Any
                // other style leaves the cell unchanged.
                if (StringUtils.isNotBlank(value)) {
                    e.setFormatValue(value);
                } else if (NUMBER.equals(showStyle)) {
                    e.setFormatValue(e.getRowData().getString(preffix + ".number"));
                } else if (NAME.equals(showStyle)) {
                    e.setFormatValue(e.getRowData().getString(preffix + ".name"));
                } else if ("numbername".equals(showStyle)) {
                    e.setFormatValue(e.getRowData().getString(preffix + ".number") + "|" + e.getRowData().getString(preffix + ".name"));
                }
            } else if ("cvtdifmoney".equals(key) || "opcvtmoney".equals(key) || "opecmoney".equals(key) || "mycvtmoney".equals(key) || "myecmoney".equals(key)) {
                BigDecimal bigDecimal = e.getRowData().getBigDecimal(key);
                Integer scale = getUserDefineScale();
                DecimalFormat decimalFormat = null;
                // With a valid user scale, the number gets exactly that many fraction digits,
                // rounded half up: 1234.567 at scale 2 becomes 1234.57 in the locale's default
                // pattern. Without one, up to 15 decimals are shown with no trailing zeros, so
                // 1234.5 becomes "1,234.5".
                if (scale != null) {
                    decimalFormat = new DecimalFormat();
                    decimalFormat.setMinimumFractionDigits(scale);
                    decimalFormat.setMaximumFractionDigits(scale);
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                } else {
                    decimalFormat = new DecimalFormat("#,###.###############");
                }
                e.setFormatValue(decimalFormat.format(bigDecimal));
            }
        }
    }

    /**
     * 获取自定义的精度
     *
     * @return
     */
    private Integer getUserDefineScale() {
        // Parses the cached checkScale parameter. It returns the value only when it is an integer
        // from 0 to 10 after trimming: " 4 " gives 4, while "12" and "abc" give null, and the
        // parse failure for "abc" is logged. Callers choose their own default when null comes
        // back.
        String scaleStr = getPageCache().get("checkScale");
        if (StringUtils.isBlank(scaleStr)) {
            return null;
        }
        try {
            Integer scale = Integer.valueOf(StringUtils.trim(scaleStr));
            if (scale >= 0 & scale <= 10) {
                return scale;
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.error("获取用户自定义的精度出现异常。", e);
            return null;
        }
    }


    /**
     * 打开明细报告界面
     *
     * @param ids
     */
    private void openCheckDetailPage(List<Long> ids) {
        //ids效验
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,diffmode,entity,entity.number", new QFilter[]{new QFilter("id", QCP.in, ids)});
        // Each requested id must still exist. A count mismatch means at least one selected record
        // was deleted since the list was loaded.
        if (dynamicObjects.size() != ids.size()) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
        }
        // Joins the ids with underscores, for example [5, 7] becomes "5_7". Its hash code goes
        // into the page id, so the same selection reuses one tab.
        String obId = String.join("_", ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
        //PageId
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // The page id combines this page, the app id, the user and the hash of the selected ids.
        // Opening the same records again therefore finds the existing child page.
        String pageId = this.getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + obId.hashCode();
        //若已存在缓存中，则激活并显示页面，不再打开新的页面
        if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            //打开新页面
            mainPageView = mainPageView == null ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.setCustomParam("id", ids);
            param.setPageId(pageId);
            param.setCustomParam("model", this.getModelId());
            param.setCustomParam("createtype", getModel().getValue("createtype"));
            param.setCustomParam("KEY_ISROOT", getPageCache().get(KEY_ISROOT));
            // The organisation view is optional here and passed as null when empty. The scenario,
            // year and period are read without null checks, because callers reach this only with
            // dimensions filled in.
            Long cslschemeId = getModel().getValue("cslscheme") == null ? null : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
            param.setCustomParam("cslschemeId", cslschemeId);
            param.setCustomParam("KEY_MODEL_ID", this.getModelId());
            param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) getModel().getValue(this.dimKeys.get(0))).getString(ID));
            param.setCustomParam("KEY_YEAR_ID", ((DynamicObject) getModel().getValue(this.dimKeys.get(1))).getString(ID));
            param.setCustomParam("KEY_PERIOD_ID", ((DynamicObject) getModel().getValue(this.dimKeys.get(2))).getString(ID));
            // The first returned record's entity becomes the organisation in the CheckParam, with
            // elimination requested. getCheckParam still switches elimination off when CM022 is
            // disabled.
            Pair<Long, String> org = Pair.onePair(dynamicObjects.get(0).getLong("entity"), dynamicObjects.get(0).getString("entity.number"));
            CheckParam checkParam = this.getCheckParam(org, true);
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            param.setCustomParam(SHOW_STYLE, getPageCache().get(SHOW_STYLE));
            param.setCloseCallBack(new CloseCallBack(this, "openPage"));
            // Without a parent view the detail page opens from this view. Otherwise it opens from
            // the parent, and the form action goes to the parent so that the new tab is shown
            // there.
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(), param);
                this.getView().showForm(param);
                this.getView().sendFormAction(mainPageView);
            } else {
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),parentView, param);
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * 菜单点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar actions whose key starts with "btn_aobo" are batch difference processes. The
        // rest are dispatched by exact key, and unknown keys do nothing.
        super.itemClick(evt);
        String key = evt.getItemKey();
        String process = (String) getModel().getValue("process");
        if (key.startsWith("btn_aobo")) {
            // Checks the permission for the main page before CheckHelper maps the button key to a
            // difference mode and method pair. The batch process then runs as a background task.
            this.doCheckPermission("bcm_checkmainpage", "1G9LZYEWTWGV", getModelId(), getBizAppId());
            Pair<DiffModeEnum, DiffMethodEnum> diffPair = CheckHelper.getDiffPairByBinSign(key);
            actionBatchDiffProcess(diffPair);
            return;
        }
        switch (key) {
            case "btn_unaudit":
                actionUpdateRecord("0");
                break;
            case "btn_diffprocess":
                // Difference processing opens only when the process is ARPT. Otherwise the user
                // gets a tip and nothing opens.
                if ("ARPT".equals(process)) {
                    actionDiffProcess(getSelectEntry());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("过程为合并调整后才可对账抵销", "CheckMainPagePlugin_2", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_check":
                actionCheck(false);
                break;
            case "btn_checkandadjust":
                // When the process is not ARPT, this does not run the check. It switches the
                // process to ARPT, which runs propertyChanged and refreshes the data, and tells
                // the user to repeat the action.
                if ("ARPT".equals(process)) {
                    actionCheck(true);
                    break;
                } else {
                    getModel().setValue("process", ScenarioMemberEnum.ARPT);
                    this.getView().showTipNotification(ResManager.loadKDString("过程为合并调整后才可对账抵销,已自动调整过程为合并调整后。", "CheckMainPagePlugin_3", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
            case "btn_updatereport":
                actionUpdateRecord("1");
                break;
            case "btn_hidenodata":
                hideNoDataCell();
                break;
            case "btn_refresh":
                // A manual refresh also re-reads the model's button settings and scale before
                // reloading, so parameter changes take effect without reopening the page.
                setBtnVisible(this.getModelId());
                refreshData(true);
                break;
            case "btn_rev":
                refreshData(true);
                break;
            case "detail_report":
                // getSelectRowIds has already shown a tip when nothing is selected, and it returns
                // null in that case.
                List<Long> ids = getSelectRowIds();
                if (ids == null) {
                    return;
                }
                openCheckDetailPage(ids);
                break;
            case "sum_report":
                openCheckSumPage();
                break;
            case "btn_export":
                actionExport();
                break;
            case "btn_oldcheck":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_checkrecordlist");
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(), showParameter);
                this.getView().showForm(showParameter);
                break;
            case "btn_shownumber":
                // Each display style change stores the style and reloads with messages enabled, so
                // packData or the matrix builder render labels in the new style.
                getPageCache().put(SHOW_STYLE, NUMBER);
                refreshData(true);
                break;
            case "btn_showname":
                getPageCache().put(SHOW_STYLE, NAME);
                refreshData(true);
                break;
            case "btn_shownumbername":
                getPageCache().put(SHOW_STYLE, "numbername");
                refreshData(true);
                break;
            case "btn_exportdetail":
                this.exportDetail();
                break;
            // The UnitTest variants run in the current request instead of a background task: the
            // detail export runs directly, and the batch difference process uses the BIG/DIFFITEM
            // pair without a task.
            case "btn_exportdetailUnitTest":
                this.exportDetailUnitTest();
                break;
            case "btn_batchfetchbigUnitTest":
                actionBatchDiffProcess(Pair.onePair(DiffModeEnum.BIG, DiffMethodEnum.DIFFITEM), false);
                break;
            case "btn_smartnotice":
                CheckHelper.openCheckSmartNoticePage(this.getModelId(), this.getSelectRowIds(), this.getView(), this);
                break;
            case "btn_schemalist":
                openCheckSchemaList();
                break;
            case "btn_schemaother":
            case "btn_schemasave":
                openSchemaInfo(key);
                break;
            default:
                break;
        }
    }


    /**
     * 打开方案选择列表
     */
    private void openCheckSchemaList() {
        // Requires a model, because the scheme list is filtered by it. The list opens as a modal
        // single-select dialog.
        if (getModel().getValue("model") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setMultiSelect(false);
        parameter.setFormId("bcm_checkschemalist");
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCustomParam("createtype", getModel().getValue("createtype"));
        // The "openCheckSchemaList" callback goes to changeCheckSchema, which loads the returned
        // scheme id or clears a deleted current scheme.
        parameter.setCloseCallBack(new CloseCallBack(this, "openCheckSchemaList"));
        //模态打开方案列表
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 保存或另存方案
     *
     * @param key 按钮
     */
    private void openSchemaInfo(String key) {
        //检查必录项
        if (!checkParams(true)) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        parameter.setFormId("bcm_checkschema_edit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //获取当前方案id
        Long schemaId = getCurrentCheckSchemaId();
        //另存为方案
        if ("btn_schemaother".equals(key)) {
            if (schemaId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存方案。", "CheckMainPagePlugin_101", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The scheme may have been deleted by someone else, so its existence is checked
            // against the database before it is copied.
            if (!QueryServiceHelper.exists("bcm_checkschema", schemaId)) {
                this.getView().showTipNotification(ResManager.loadKDString("方案已被删除，请先保存方案。", "CheckMainPagePlugin_102", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // The edit dialog gets the current scheme id. Its close callback is the button key, which
        // closedCallBack routes to doSaveCheckSchema.
        parameter.setCustomParam(KEY_SCHEMA_ID, schemaId);
        this.getView().showForm(parameter);
    }

    /**
     * 获取当前选中方案id
     */
    private Long getCurrentCheckSchemaId() {
        // Reads the id from the scheme field, or 0 when the field is empty. Callers treat 0 as "no
        // scheme" and pass it to existence checks.
        if (this.getModel().getValue("checkschema") != null) {
            return ((DynamicObject) getModel().getValue("checkschema")).getLong(ID);
        } else {
            return 0L;
        }
    }

    /**
     * 打开本方汇总表
     */
    private void openCheckSumPage() {
        // Opens the summary report for the selected own organisations. Only merge nodes qualify,
        // and the page id is derived from the selection so that reopening finds the same tab.
        if (!checkParams(true)) {
            return;
        }
        //本方组织，过滤掉无效或无权组织
        Pair<List<Pair<Long, String>>, StringBuilder> mergeEntityPair = filterCompanyByPerm(false, "myorg");
        //有无权组织时，弹出提示框
        if (mergeEntityPair.p2 != null && mergeEntityPair.p2.length() > 0) {
            getView().showTipNotification(mergeEntityPair.p2.toString());
        }
        String modelNum = MemberReader.findModelNumberById(getModelId());
        //找到叶子明细成员
        Set<Pair<Long, String>> leafEntitys = mergeEntityPair.p1.stream().filter(e -> MemberReader.findEntityMemberById(modelNum, e.p1).isLeaf()).collect(Collectors.toSet());
        mergeEntityPair.p1.removeAll(leafEntitys);
        if (CollectionUtils.isEmpty(mergeEntityPair.p1)) {
            getView().showErrorNotification(ResManager.loadKDString("本方单位请选择有效的合并节点。", "CheckMainPagePlugin_93", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The first remaining merge node seeds the CheckParam. All merge node ids are attached
        // later through setMergeEntityIds.
        Pair<Long, String> orgPair = mergeEntityPair.p1.get(0);
        CheckParam checkParam = this.getCheckParam(orgPair, true);
        Long cslschemeId = getModel().getValue("cslscheme") == null ? null : ((DynamicObject) getModel().getValue("cslscheme")).getLong(ID);
        //PageId
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // The page key joins the template ids, model, view, scenario, year and period, skipping
        // nulls. For templates 11 and 12, model 1, no view, scenario 2, year 3 and period 4 it is
        // "11_12_1_2_3_4". The organisation ids "20_21" are appended before hashing.
        List<Long> keys = new ArrayList<>(Arrays.asList(checkParam.getCheckTmpl().p1));
        keys.add(checkParam.getModel().p1);
        keys.add(cslschemeId);
        keys.add(checkParam.getScene().p1);
        keys.add(checkParam.getYear().p1);
        keys.add(checkParam.getPeriod().p1);
        String keyStr = keys.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining("_"));
        String obId = mergeEntityPair.p1.stream().map(e -> e.p1.toString()).collect(Collectors.joining("_"));
        String pageId = this.getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + (keyStr + obId).hashCode();
        //若已存在缓存中，则激活并显示页面，不再打开新的页面
        if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            //打开新页面
            mainPageView = mainPageView == null ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checksumreport");
            param.setPageId(pageId);
            param.setCustomParam("createtype", getModel().getValue("createtype"));
            param.setCustomParam("KEY_ISROOT", getPageCache().get(KEY_ISROOT));
            param.setCustomParam("cslschemeId", cslschemeId);
            //设置维度信息
            param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) getModel().getValue(this.dimKeys.get(0))).getString(ID));
            param.setCustomParam("KEY_YEAR_ID", ((DynamicObject) getModel().getValue(this.dimKeys.get(1))).getString(ID));
            param.setCustomParam("KEY_PERIOD_ID", ((DynamicObject) getModel().getValue(this.dimKeys.get(2))).getString(ID));
            param.setCustomParam("KEY_MODEL_ID", this.getModelId());
            param.setCustomParam(SHOW_STYLE, getPageCache().get(SHOW_STYLE));
            // The merge node ids and the view are set on the CheckParam after the page key is
            // computed, so they travel in the serialised parameter but do not affect the key.
            checkParam.setMergeEntityIds(mergeEntityPair.p1.stream().map(e -> e.p1).collect(Collectors.toList()));
            checkParam.setCslschemeId(cslschemeId);
            //设置被合并组织
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(), param);
                this.getView().showForm(param);
                this.getView().sendFormAction(mainPageView);
            } else {
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),parentView, param);
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    private List<Long> getSelectRowIds() {
        // Returns the selected record ids in on-screen order after checking that all of them still
        // exist. With no selection it shows a tip and returns null.
        BillList billlistap = this.getControl(ctl_billlistap);
        ListSelectedRowCollection idList = billlistap.getSelectedRows();
        if (null == idList || idList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择对账记录。", "CheckMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
            return null;
        } else {
            // Sorting by row key keeps the ids in display order regardless of the order in which
            // they were ticked.
            idList.sort(Comparator.comparingInt(ListSelectedRow::getRowKey));
            Object[] id = idList.getPrimaryKeyValues();
            DynamicObjectCollection allRecords = new DynamicObjectCollection();
            // Looks the ids up in batches of CheckHelper.getBatchQuerySize. A large selection is
            // split into several IN queries, and all results are collected before the count
            // comparison.
            BatchProcessHelper.batchConsume(Arrays.asList(id), CheckHelper.getBatchQuerySize(), t -> allRecords.addAll(QueryServiceHelper.query("bcm_checkrecord", "id", new QFilter[]{new QFilter("id", QCP.in, t)})));
            if (allRecords.size() != id.length) {
                throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新。", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
            }
            return Arrays.stream(id).map(e -> LongUtil.toLong(e)).collect(Collectors.toList());
        }
    }
    private void exportDetailUnitTest() {
        // Exports the detail report synchronously in this request through CheckDetailExport, using
        // the same inputs as the task version. Nothing runs when no row is selected.
        List<Long> ids = getSelectRowIds();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(ids)) {
            return;
        }
        CheckDetailExport export = new CheckDetailExport(getModelId(), ids, getModel().getValue("createtype").toString(), getPageCache().get(SHOW_STYLE), getUserDefineScale(), null);
        export.initService();
        export.exportDetail();
    }

    private void exportDetail() {
        // Packs the model, selected ids, create type, display style and user scale into task
        // parameters. The export runs as a background task, and its result comes back through the
        // "checkdetailexporttaskclose" callback.
        List<Long> ids = getSelectRowIds();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(ids)) {
            return;
        }
        Map<String, Object> params = new HashMap<>(5);
        params.put("modelId", getModelId());
        params.put("ids", ids);
        params.put("createType", getModel().getValue("createtype").toString());
        params.put("showStyle", getPageCache().get(SHOW_STYLE));
        params.put("userScale", getUserDefineScale());
        CheckHelper.createTask(params, ResManager.loadKDString("导出明细对账报告", "CheckMainPagePlugin_84", "fi-bcm-formplugin", new Object[0]), "kd.fi.bcm.formplugin.check.CheckDetailExportTask", "checkdetailexporttaskclose", this);
    }

    @Override
    public String getBizAppId() {
        // Returns the id of the app registered as "cm", or an empty string when that app is not
        // found. Permission checks and page ids use this value.
        String appId = "";
        AppInfo appInfo = AppMetadataCache.getAppInfo("cm");
        if (null != appInfo) {
            appId = appInfo.getId();
        }
        return appId;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Saves the current page size as the user's list setting and clears this page's cached
        // page rows when the page closes.
        super.beforeClosed(e);
        BillList billList = (BillList) (this.getView().getControl(ctl_billlistap));
        ListUserConfig listUserConfig = new ListUserConfig();
        listUserConfig.setPageRows(billList.getPageRow());
        listUserConfig.store(billList.getBillFormId());
        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The currency and organisation view pickers stay closed until a model is chosen. When one
        // is chosen, each picker gets model filters added to the list from the model control's
        // QFilters.
        String conKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Object model = this.getModel().getValue(getModelSign());
        Object sceneDy = this.getModel().getValue("scenario");
        if (("currency".equals(conKey) || "cslscheme".equals(conKey)) && model == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "CheckMainPagePlugin_5", "fi-bcm-formplugin", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
        } else {
            if ("currency".equals(conKey) && beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) (this.getControl(getModelSign()))).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(10);
                }
                // The currency list excludes the listed preset numbers and shows only leaf
                // currencies of the chosen model.
                qFilterList.add(new QFilter("number", QCP.not_in, new Object[]{"EC", "PC", "Currency", "DC", "OC"}));
                qFilterList.add(new QFilter("isleaf", QCP.equals, true));
                qFilterList.add(new QFilter("model", QCP.equals, ((DynamicObject) model).get("id")));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
            // The organisation view picker is filtered only when a scenario is chosen. It offers
            // the ids that DimensionServiceHelper allows for the model and scenario, ordered by
            // dseq and then creation date.
            if ("cslscheme".equals(conKey) && sceneDy != null && beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) (this.getControl(getModelSign()))).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(10);
                }
                qFilterList.add(new QFilter("model", QCP.equals, ((DynamicObject) model).get("id")));
                qFilterList.add(new QFilter(ID, QCP.in, DimensionServiceHelper.buildCslschemeFilter(((DynamicObject) model).getLong("id"), ((DynamicObject) sceneDy).getLong("id"))));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq,createdate"));
            }
        }
    }

    @Override
    public void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // The single-member currency F7 excludes the member numbered "EC".
        if ("currency".equals(f7Key)) {
            f7.setCustomFilter(new QFilter("number", QCP.not_equals, "EC"));
        }
    }

    /**
     * 矩阵表隐藏无数据行列
     */
    private void hideNoDataCell() {
        // Applies only to the matrix view, reporttype "2". Rows are removed first, so the column
        // pass checks only the rows that remain, and the server cache is saved afterwards.
        Sheet sheet = getEffectiveSheet();
        String selectValue = (String) getModel().getValue("reporttype");

        if ("2".equalsIgnoreCase(selectValue)) {
            // 删除无数据的行
            deleteNoDataRow(sheet);

            // 删除无数据的列
            deleteNoDataCol(sheet);

            // 保存服务端缓存
            cacheSpreadModel();
        }
    }

    /**
     * 删除无数据的行
     *
     * @param sheet
     */
    private void deleteNoDataRow(Sheet sheet) {
        // 存放移除的行的行号
        List<Integer> noDataRow = new ArrayList<>(sheet.getMaxRowCount());

        // 遍历单元格无数据的行，并移除
        for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
            // Data rows start at index 2, below the two header rows, and data columns start at 1,
            // after the header column. A row counts as empty when every data cell holds "-", the
            // placeholder that buildMatrixSpreadData writes where no record exists.
            boolean haveData = false;
            for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                if (!"-".equals(cell.getValue())) {
                    haveData = true;
                    break;
                }
            }
            if (!haveData) {
                noDataRow.add(rowNum);
            }
        }

        // 移除无数据的行（从后往前删，避免行号偏移）
        for (int i = noDataRow.size() - 1; i >= 0; i--) {
            sheet.delRow(noDataRow.get(i));
        }

        // 同步前端
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        map.put("data", noDataRow);
        // Sends the collected indexes, ascending as they were scanned, to the spread control so
        // that the client drops the same rows the server sheet dropped.
        SpreadClientInvoker.invokeDelRow(getClientViewProxy(), spreadKey, map);
    }

    /**
     * 删除无数据的列
     *
     * @param sheet
     */
    private void deleteNoDataCol(Sheet sheet) {
        // 存放移除的列的列号
        List<Integer> noDataCol = new ArrayList<>(sheet.getMaxRowCount());
        // 遍历单元格无数据的列
        for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
            // Uses the same "-" rule per column over the remaining data rows. It runs after
            // deleteNoDataRow, so a column is kept if any remaining row has a value in it.
            boolean haveData = false;
            for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                if (!"-".equals(cell.getValue())) {
                    haveData = true;
                    break;
                }
            }
            if (!haveData) {
                noDataCol.add(colNum);
            }
        }

        // 移除无数据的列（从后往前删，避免列号偏移）
        for (int i = noDataCol.size() - 1; i >= 0; i--) {
            sheet.delColumn(noDataCol.get(i));
        }

        // 同步前端
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        map.put("data", noDataCol);
        // Passes the removed column indexes to the client in scan order so that the client sheet
        // matches the server model.
        SpreadClientInvoker.invokeDelCol(getClientViewProxy(), spreadKey, map);
    }


    /**
     * 设置用户上次选择的维度值
     *
     * @param modelId modelId
     */
    private void setUserSelectF7Value(String modelId) {
        // Restores the last saved dimensions, view, own organisations and create type for the
        // model. beginInit suppresses change events so that restoring one field does not clear the
        // others through propertyChanged.
        this.getModel().beginInit();
        // Each dimension adds three fields to the query: the stored member, its member model and
        // the isleaf flag. The saved config JSON is added as well.
        List<String> dimensions = new ArrayList<>(10);
        for (String key : dimKeys) {
            dimensions.add(UserSelectUtil.getDimensionByKey(key));
            dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
            dimensions.add(key + ".isleaf");
        }
        String selectFileds = UserSelectUtil.buildOtherSelectFileds(dimensions) + ",config";
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        DynamicObject userSelect = UserSelectUtil.getUserSelectById(modelId, selectFileds, application);
        JSONObject jsonObject = null;
        if (userSelect != null) {
            String configJsonStr = userSelect.getString("config");
            // The view comes from the config key when the config exists. With no config, the
            // model's default view is applied.
            if (StringUtils.isNotBlank(configJsonStr)) {
                jsonObject = JSONObject.parseObject(configJsonStr);
                //初始化视图
                initCslScheme(jsonObject.getLong("check-cslscheme"));
            } else {
                initCslScheme(null);
            }
            //设置维度值
            for (String key : dimKeys) {
                Long dimensionId = userSelect.getLong(key);
                // A stored id of 0 means no member was saved for that dimension, and the field
                // keeps its current value.
                if (dimensionId != 0) {
                    getModel().setValue(key, dimensionId);
                }
            }
            //视图有效时才恢复本方单位
            if (checkCslscheme() && jsonObject != null) {
                initMyorgSelect(jsonObject.getJSONArray("check-myorglist"));
            }
        }
        // updateView is needed after endInit, because values set during init are not pushed to the
        // client automatically.
        this.getModel().endInit();
        this.getView().updateView("myorg");
        this.getView().updateView("cslscheme");
        this.getView().updateView("scenario");
        this.getView().updateView("year");
        this.getView().updateView("period");
        this.getView().updateView("process");
        if (jsonObject != null) {
            // A config without a saved create type falls back to the adjusting create type.
            // changeCreateType then receives the config, so it can restore that create type's
            // offset type without querying the config again.
            getModel().setValue("createtype", jsonObject.getString(CREATE_TYPE_KEY) == null ? CheckCreateTypeEnum.CHECKADJUST_CREATE.value : jsonObject.getString(CREATE_TYPE_KEY));
            changeCreateType(jsonObject);
        } else {
            changeCreateType(null);
        }
    }

    /**
     * 初始化组织视图。
     *
     * @param cslschemeId 组织视图id。为null时设置默认视图。
     */
    private void initCslScheme(Long cslschemeId) {
        // A null id makes CslSchemeUtils apply the model's default view. Otherwise the saved id is
        // set directly.
        if (cslschemeId != null) {
            getModel().setValue("cslscheme", cslschemeId);
        } else {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            CslSchemeUtils.setDefaultCslSchemeValue(model.getString(ID), false, this.getView());
        }
        this.getView().updateView("cslscheme");
    }

    /**
     * 设置本方单位
     *
     * @param myOrgList 本方单位。可以为空，表示没有设置本方单位。
     */
    private void initMyorgSelect(JSONArray myOrgList) {
        // Rebuilds the own organisation selection from saved ids and scopes. getOrgList decides
        // which ids are still valid for the model, and saved entries without a match are dropped
        // without a message.
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(myOrgList)) {
            int myOrgListSize = myOrgList.size();
            List<Long> idList = new ArrayList<>(myOrgListSize);
            for (int i = 0; i < myOrgListSize; i++) {
                idList.add(myOrgList.getJSONObject(i).getLong(ID));
            }
            DynamicObjectCollection orgs = OrgServiceHelper.getOrgList(getModelId(), idList);
            Map<String, DynamicObject> orgMap = new HashMap<String, DynamicObject>(orgs.size());
            for (Object element : orgs) {
                DynamicObject orgObj = (DynamicObject) element;
                orgMap.put(orgObj.getString(ID), orgObj);
            }
            JSONArray myorgListJson = new JSONArray();
            List<String> myorgCache = new ArrayList<>(myOrgListSize);
            List<String> myorg = new ArrayList<>(myOrgListSize);
            for (int i = 0; i < myOrgListSize; i++) {
                JSONObject item = new JSONObject();
                JSONObject temp = myOrgList.getJSONObject(i);
                String id = temp.getString(ID);
                DynamicObject orgObj = orgMap.get(id);
                // Skips an entry whose id was not returned by getOrgList, so the displayed names,
                // the JSON cache and the "id;scope" string all contain the same organisations.
                if (orgObj != null) {
                    String scope = temp.getString("scope");
                    item.put(ID, id);
                    item.put("pid", temp.getString("pid"));
                    item.put(NUMBER, orgObj.getString(NUMBER));
                    item.put("scope", scope);
                    String orgName = new LocaleString(orgObj.getString(NAME)).toString();
                    item.put(NAME, orgName);
                    myorgListJson.add(item);
                    myorgCache.add(id + ";" + temp.getString("scope"));
                    // Scope 10 shows the plain name. Any other scope shows "name的<range name>",
                    // for example "East" with a range whose name is R becomes "East的R".
                    if (RangeEnum.VALUE_10.getValue() == Integer.parseInt(scope)) {
                        myorg.add(orgName);
                    } else {
                        myorg.add(String.format(ResManager.loadKDString("%1$s的%2$s", "CheckMainPagePlugin_81", "fi-bcm-formplugin", new Object[0]), orgName, RangeEnum.getRangeByVal(Integer.parseInt(scope)).getName()));
                    }
                }
            }
            getPageCache().put("myorg", myorgListJson.toJSONString());
            getPageCache().put("myorgCache", StringUtils.join(myorgCache, ","));
            getModel().setValue("myorg", StringUtils.join(myorg, ","));
            // Checks the restored organisations against the current year and period.
            // checkUnEffectOrg clears them if they are no longer effective.
            this.checkUnEffectOrg();
        }
    }

    @Override
    public void click(EventObject evt) {
        // Both organisation fields open the multi-member dialog, but only after the year, period
        // and scenario are chosen, because the dialog filters members by them.
        String key = ((Control) evt.getSource()).getKey();
        if ("myorg".equals(key) || "opporg".equals(key)) {
            //检查维度数量
            if (this.getPairByCtl("year") == null || this.getPairByCtl("period") == null || this.getPairByCtl("scenario") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "CheckMainPagePlugin_76", "fi-bcm-formplugin", new Object[0]));
            } else {
                FormShowParameter para = new FormShowParameter();
                Map<String, Object> params = new HashMap<>(16);
                params.put("lockcslscheme", true);
                para.setCustomParams(params);
                //弹出多选F7基础资料对比窗口
                this.showMulTiF7(key, "Entity");
            }
        }

    }

    /**
     * 弹出基础资料的多选界面
     *
     * @param key           控件标识
     * @param dimensionName 维度编码
     */
    private void showMulTiF7(String key, String dimensionName) {
        // Opens the modal multi-member picker for the Entity dimension. Its close callback id is
        // the field key, so closedCallBack knows which side to fill. If the dimension cannot be
        // found, nothing opens.
        long modelId = this.getModelId();
        DynamicObject dim =
                MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(modelId, dimensionName));
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // 体系id
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        Map<String, Object> params = new HashMap<>(16);
        params.put("lockcslscheme", true);
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", key);
        // The own side offers scopes 10, 90 and 110, and the opposite side only 10 and 90. The
        // chosen scope comes back as column 5 of the returned rows.
        if ("myorg".equals(key)) {
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 90, 110}));
        } else {
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 90}));
        }
        DynamicObject cslscheme = (DynamicObject) getModel().getValue("cslscheme");
        //组织视图不为空时传入
        if (cslscheme != null) {
            params.put("cslscheme", cslscheme.getLong(ID));
        }
        para.setCustomParams(params);
        // 设置业务参数
        Pair<Long, String> year = this.getPairByCtl("year");
        Pair<Long, String> period = this.getPairByCtl("period");
        if (year != null && period != null) {
            Map<String, Object> customData = new HashMap<>();
            customData.put("yearNum", year.p2);
            customData.put("yearId", year.p1);
            customData.put("periodId", period.p1);
            //设置情景参数
            Pair<Long, String> scene = this.getPairByCtl("scenario");
            if (scene != null) {
                customData.put("sceneId", scene.p1);
            }
            para.setCustomParam("customData", customData);
        }
        // 设置标题
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "CheckMainPagePlugin_6", "fi-bcm-formplugin", new Object[0]), dim.getString("name")));
        // 注册回调函数
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        // 设置回调
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        // Routes each callback by its action id. Results from check tasks, batch difference tasks,
        // update tasks and the export task, scheme saves and list picks each have their own
        // branch, and any other id is treated as an organisation picker result.
        super.closedCallBack(cb);
        //获取传递参数
        String key = cb.getActionId();
        if ("diffpage_close".equals(key)) {
            //关闭页面刷新列表
            refreshData(false);
        } else if ("actionchecktaskclose".equals(key) || "actionBatchDiffProcessClose".equals(key) || "updatechecktaskclose".equals(key)) {
            Map<String, Object> result = (Map<String, Object>) cb.getReturnData();
            if (result != null && result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {//任务结束则直接处理结果。如果任务没有结束，则由任务调度插件处理进度动态。
                        CheckHelper.handleCheckResult(this.getView(), taskInfo);
                        this.refreshData(false);
                    }
                }
            }
        } else if ("checkdetailexporttaskclose".equals(key)) {
            Map<String, Object> result = (Map<String, Object>) cb.getReturnData();
            if (result != null && result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {//任务结束则直接处理结果。如果任务没有结束，则由任务调度插件处理进度动态。
                        String data = taskInfo.getData();
                        if (StringUtils.isNotBlank(data)) {
                            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                            // On success the export file is downloaded with the main page's
                            // permission item and a success log is written. On failure the task's
                            // message is shown and a failure log is written.
                            if (dataObj.getBoolean("success")) {
                                //下载到本地，并提示
                                downloadFile(dataObj.getString("fileUrl"), "bcm_checkmainpage", "1G2FW/G3YIL8");
                                writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", "export"),
                                        new OPDescMultiLangEnumBridge("导出明细对账报告成功。", "CheckMainPagePlugin_85", "fi-bcm-formplugin", null));
                            } else {
                                this.getView().showErrorNotification(dataObj.getString("message"));
                                writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", "export"),
                                        new OPDescMultiLangEnumBridge("导出明细对账报告失败。", "CheckMainPagePlugin_86", "fi-bcm-formplugin", null));
                            }
                        }
                    }
                }
            }
        } else if ("btn_schemaother".equals(key) || "btn_schemasave".equals(key)) {
            //保存方案（另存为方案）
            doSaveCheckSchema(key, cb.getReturnData());
        } else if ("openCheckSchemaList".equals(key)) {
            changeCheckSchema(cb.getReturnData());
        } else {
            // Picker results arrive as rows whose columns 2 to 6 hold the number, name, id, scope
            // and parent id.
            if (cb.getReturnData() != null) {
                DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
                PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
                Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
                // 返回数据效验（本方、对方组织添加的弹窗）
                if (doc.size() > 0 || "myorg".equals(key) || "opporg".equals(key)) {
                    StringBuilder sb = new StringBuilder();
                    List<Map<String, String>> list = new ArrayList<>(doc.size());
                    StringBuilder idSb = new StringBuilder();
                    for (int i = 0; i < doc.size(); i++) {
                        Map<String, String> map = new HashMap<>(16);
                        map.put(ID, doc.get(i).get(4).toString());
                        map.put("scope", doc.get(i).get(5).toString());
                        map.put(NUMBER, doc.get(i).get(2).toString());
                        map.put(NAME, doc.get(i).get(3).toString());
                        map.put("pid", doc.get(i).get(6).toString());
                        // A blank pid marks an ordinary organisation. The first ordinary one the
                        // user has no permission on aborts the whole selection, before any cache
                        // is written.
                        if (StringUtils.isEmpty(map.get("pid"))
                                && permissionService.isAllNoPerm(entityDimensionId, "bcm_entitymembertree", Sets.newHashSet(LongUtil.toLong(doc.get(i).get(4))))) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户对组织%1$s %2$s 无权，请选择其他组织。", "CheckMainPagePlugin_70", "fi-bcm-formplugin", new Object[0]),
                                    doc.get(i).get(2).toString(), doc.get(i).get(3).toString()));
                            return;
                        }
                        // Scope 10 adds the plain name. Other scopes add the name with "的" and the
                        // range name. Each label ends with a comma that is trimmed below.
                        if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10) {
                            sb.append(doc.get(i).get(3).toString()).append(',');
                        } else {
                            sb.append(doc.get(i).get(3).toString()).append(ResManager.loadKDString("的", "CheckMainPagePlugin_7", "fi-bcm-formplugin", new Object[0]))
                                    .append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');
                        }
                        list.add(map);
                        // Builds the "id;scope" string: ids 100 with scope 10 and 200 with scope
                        // 90 give "100;10,200;90," before the trailing comma is cut.
                        idSb.append(doc.get(i).get(4).toString()).append(';').append(doc.get(i).getInt(5)).append(',');
                    }
                    getPageCache().put(key, SerializationUtils.toJsonString(list));
                    // Cuts the trailing comma, and an empty builder stays empty. The JSON list
                    // goes under the field key and the id string under the key plus "Cache", the
                    // pair that checkParams and checkUnEffectOrg read.
                    getPageCache().put(key + "Cache", idSb.substring(0, StringUtils.isEmpty(idSb) ? idSb.length() : idSb.length() - 1));
                    getModel().setValue(key, sb.substring(0, StringUtils.isEmpty(sb) ? sb.length() : sb.length() - 1));
                }
            }
        }
    }

    /**
     * 切换对账方案
     *
     * @param returnData 被选中的方案id
     */
    private void changeCheckSchema(Object returnData) {
        //返回方案id时，加载对应方案
        if (returnData instanceof Long) {
            // A Long return value is a chosen scheme, loaded with all of its fields. Any other
            // return value, including closing without a choice, only clears the current scheme
            // when it no longer exists.
            loadCheckSchema((Long) returnData, true);
            //否则检查当前方案是否已被删除
        } else {
            Long schemaId = getCurrentCheckSchemaId();
            if (!QueryServiceHelper.exists("bcm_checkschema", schemaId)) {
                getModel().setValue("checkschema", null);
                this.getView().updateView("checkschema");
            }
        }
    }

    /**
     * 保存对账方案
     *
     * @param key        按钮标识
     * @param returnData 对账方案基本弹窗返回数据
     */
    private void doSaveCheckSchema(String key, Object returnData) {
        // The edit dialog returns a Map with name, apply scope and description. Any other return
        // value, such as a cancel, saves nothing.
        if (returnData instanceof Map) {
            long currentUserId = RequestContext.get().getCurrUserId();
            Date now = TimeServiceHelper.now();
            //返回值为Map
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) returnData;
            DynamicObject data;
            boolean isSaveOther = "btn_schemaother".equals(key);
            //另存为方案
            if (isSaveOther) {
                Long schemaId = getCurrentCheckSchemaId();
                if (!QueryServiceHelper.exists("bcm_checkschema", schemaId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("方案已被删除，请先保存方案。", "CheckMainPagePlugin_102", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                //获取原来的方案数据
                DynamicObject sourceData = BusinessDataServiceHelper.loadSingle(schemaId, "bcm_checkschema");
                //克隆一条数据（包括分录）
                data = (DynamicObject) OrmUtils.clone(sourceData, true, true);
                data.set("creator", currentUserId);
                data.set("createtime", now);
                //保存方案
            } else {
                // A plain save updates the current scheme when it still exists. Otherwise,
                // including when no scheme is selected (id 0), a new record is created with this
                // user as creator.
                Long schemaId = getCurrentCheckSchemaId();
                if (!QueryServiceHelper.exists("bcm_checkschema", schemaId)) {
                    data = BusinessDataServiceHelper.newDynamicObject("bcm_checkschema");
                    data.set("creator", currentUserId);
                    data.set("createtime", now);
                } else {
                    data = BusinessDataServiceHelper.loadSingle(schemaId, "bcm_checkschema");
                }
            }
            //设置弹窗返回的基本信息
            data.set("name", map.get("name"));
            data.set("applyscope", map.get("applyscope"));
            data.set("description", map.get("description"));
            //设置维度信息
            data.set("model", getModelId());
            // Each F7 dimension is stored as its id, or null when it is empty.
            Pair<Long, String> schemePair = getPairByCtl("cslscheme");
            data.set("cslscheme", schemePair == null ? null : schemePair.p1);
            Pair<Long, String> scenePair = getPairByCtl("scenario");
            data.set("scene", scenePair == null ? null : scenePair.p1);
            Pair<Long, String> yearPair = getPairByCtl("year");
            data.set("year", yearPair == null ? null : yearPair.p1);
            Pair<Long, String> periodPair = getPairByCtl("period");
            data.set("period", periodPair == null ? null : periodPair.p1);
            data.set("createtype", getModel().getValue("createtype"));
            data.set("process", getModel().getValue("process"));
            Pair<Long, String> currencyPair = getPairByCtl("currency");
            data.set("currency", currencyPair == null ? null : currencyPair.p1);
            data.set("offsettype", getModel().getValue("offsettype"));
            //设置分录信息
            DynamicObjectCollection checktmpls = data.getDynamicObjectCollection("checktmpl");
            checktmpls.clear();
            for (Long checkTmplId : getChecktmplFilterId()) {
                DynamicObject checkTmpl = BusinessDataServiceHelper.newDynamicObject("bcm_checktmpl");
                checkTmpl.set("id", checkTmplId);
                //创建数据行
                DynamicObject rowData = checktmpls.addNew();
                rowData.set("fbasedataid", checkTmpl);
            }
            data.set("checktmpl", checktmpls);
            // Organisation entries are rebuilt from the cached JSON lists: type "0" for own and
            // "1" for opposite. A non-blank pid stores the id in propertyvalue instead of entity,
            // and the scope goes to entityrange.
            DynamicObjectCollection entityscope = data.getDynamicObjectCollection("entityscope");
            entityscope.clear();
            Arrays.asList("myorg", "opporg").forEach(orgKey -> {
                String orgString = getPageCache().get(orgKey);
                if (StringUtils.isNotEmpty(orgString)) {
                    List<?> orgList = SerializationUtils.fromJsonStringToList(orgString, Map.class);
                    for (Object orgItem : orgList) {
                        @SuppressWarnings("unchecked") Map<String, String> orgMap = (Map<String, String>) orgItem;
                        DynamicObject orgDyn = entityscope.addNew();
                        orgDyn.set("type", orgKey.equals("myorg") ? "0" : "1");
                        //是否是自定义组织
                        boolean isCus = !StringUtils.isEmpty(orgMap.get("pid"));
                        if (isCus) {
                            orgDyn.set("propertyvalue", LongUtil.toLong(orgMap.get(ID)));
                        } else {
                            orgDyn.set("entity", LongUtil.toLong(orgMap.get(ID)));
                        }
                        orgDyn.set("entityrange", orgMap.get("scope"));
                    }
                }
            });
            data.set("modifier", currentUserId);
            data.set("modifytime", now);
            SaveServiceHelper.save(new DynamicObject[]{data});
            //刷新新方案到页面
            loadCheckSchema(data.getLong(ID), false);
            OpNameMultiLangEnumBridge opName = isSaveOther ? new OpNameMultiLangEnumBridge("另存方案", "CheckMainPagePlugin_103", "fi-bcm-formplugin", "unConfirm") : new OpNameMultiLangEnumBridge("保存方案", "CheckMainPagePlugin_104", "fi-bcm-formplugin", "unConfirm");
            OPDescMultiLangEnumBridge opDesc = new OPDescMultiLangEnumBridge("保存方案%s成功。", "CheckMainPagePlugin_105", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{data.getString(NAME)}));
            writeMultiLangLog(opName, opDesc);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存方案%s成功。", "CheckMainPagePlugin_105", "fi-bcm-formplugin", data.getString(NAME)));
        }
    }

    /**
     * 根据方案id加载对账方案
     *
     * @param id        对账方案id
     * @param isRefresh 是否刷新数据
     */
    private void loadCheckSchema(long id, boolean isRefresh) {
        //如果存在，将方案加载出来
        if (QueryServiceHelper.exists("bcm_checkschema", id)) {
            DynamicObject schemaDyn = BusinessDataServiceHelper.loadSingle(id, "bcm_checkschema");
            getModel().setValue("checkschema", id);
            this.getView().updateView("checkschema");
            // Order matters: the view and scenario changes run propertyChanged, whose clearAllData
            // clears the organisations, currency, offset type and templates. So these are set only
            // after the dimensions.
            if (isRefresh) {
                //设置视图
                getModel().setValue("cslscheme", schemaDyn.getLong("cslscheme.id"));
                //设置维度信息
                getModel().setValue("scenario", schemaDyn.getLong("scene.id"));
                getModel().setValue("year", schemaDyn.getLong("year.id"));
                getModel().setValue("period", schemaDyn.getLong("period.id"));
                getModel().setValue("createtype", schemaDyn.getString("createtype"));
                getModel().setValue("process", schemaDyn.getString("process"));
                //设置本对方组织
                setOrgValueBySchema("myorg",
                        schemaDyn.getDynamicObjectCollection("entityscope").stream().filter(e -> "0".equals(e.getString("type"))).collect(Collectors.toList()));
                setOrgValueBySchema("opporg",
                        schemaDyn.getDynamicObjectCollection("entityscope").stream().filter(e -> "1".equals(e.getString("type"))).collect(Collectors.toList()));
                //设置其他信息
                long currencyId = schemaDyn.getLong("currency.id");
                // A scheme without a currency keeps the page's current currency instead of setting
                // id 0.
                if (currencyId != 0) {
                    getModel().setValue("currency", currencyId);
                }
                getModel().setValue("offsettype", schemaDyn.getString("offsettype"));
                //设置对账模板范围
                Set<Long> checkTmplIds = schemaDyn.getDynamicObjectCollection("checktmpl").stream().map(e -> e.getDynamicObject("fbasedataid").getLong(ID)).collect(Collectors.toSet());
                changeCheckTmpByOffsetType(checkTmplIds);
            }
        }
        //不存在时，清空方案
        else {
            getModel().setValue("checkschema", null);
            this.getView().updateView("checkschema");
        }
    }

    /**
     * 设置本对方组织
     *
     * @param key         本对方标识
     * @param entityscope 本对方组织数据
     */
    private void setOrgValueBySchema(String key, List<DynamicObject> entityscope) {
        // An empty scope list clears the field and both caches. Otherwise the same JSON list,
        // "id;scope" string and label text that closedCallBack produces are rebuilt from the
        // scheme entries.
        if (entityscope.isEmpty()) {
            getPageCache().remove(key);
            getPageCache().remove(key + "Cache");
            getModel().setValue(key, null);
        } else {
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(entityscope.size());
            StringBuilder idSb = new StringBuilder();
            entityscope.forEach(e -> {
                boolean isCus = false;
                Map<String, String> map = new HashMap<>(16);
                DynamicObject entityDyn = e.getDynamicObject("entity");
                // An entry without an entity reference is a custom property value. Its number and
                // name get the property's number or name as a prefix, for example "P1:V1", and its
                // pid holds the property id.
                if (entityDyn == null) {
                    isCus = true;
                    entityDyn = e.getDynamicObject("propertyvalue");
                }
                if (entityDyn != null) {
                    map.put(ID, entityDyn.getString(ID));
                    map.put("scope", e.getString("entityrange"));
                    map.put(NUMBER, isCus ? entityDyn.getString("propertyid.number") + ":" + entityDyn.getString(NUMBER) : entityDyn.getString(NUMBER));
                    map.put(NAME, isCus ? entityDyn.getString("propertyid.name") + ":" + entityDyn.getString(NAME) : entityDyn.getString(NAME));
                    map.put("pid", isCus ? entityDyn.getString("propertyid.id") : "");
                    list.add(map);
                    idSb.append(entityDyn.getString(ID)).append(';').append(e.getString("entityrange")).append(',');
                    if (RangeEnum.getRangeByVal(e.getInt("entityrange")) == RangeEnum.VALUE_10) {
                        sb.append(map.get(NAME)).append(',');
                    } else {
                        sb.append(map.get(NAME)).append(ResManager.loadKDString("的", "CheckMainPagePlugin_7", "fi-bcm-formplugin", new Object[0]))
                                .append(RangeEnum.getRangeByVal(e.getInt("entityrange")).getName()).append(',');
                    }
                }
            });
            getPageCache().put(key, SerializationUtils.toJsonString(list));
            getPageCache().put(key + "Cache", idSb.substring(0, StringUtils.isEmpty(idSb) ? idSb.length() : idSb.length() - 1));
            getModel().setValue(key, sb.substring(0, StringUtils.isEmpty(sb) ? sb.length() : sb.length() - 1));
        }
    }

    /**
     * 刷新数据
     */
    private void refreshData(boolean showMsg) {
        // A missing model stops here with a tip, whether or not messages are requested. The
        // checkScale parameter is re-read so that formatting uses the model's current value.
        if (getModelId() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //获取精度的参数
        getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(this.getModelId(), "checkScale"));
        String selectValue = (String) getModel().getValue("reporttype");
        // reporttype "1" is the list view. Any other value refreshes the matrix spreadsheet.
        if ("1".equalsIgnoreCase(selectValue)) {
            refreshBillList(showMsg);
        } else {
            refreshSpread(showMsg);
        }
    }

    private void refreshBillList(boolean showMsg) {
        // Incomplete parameters produce a filter that no row matches, so the list is emptied
        // instead of showing records for a partial selection. The selection is cleared after each
        // refresh.
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        FilterParameter fp = new FilterParameter();
        if (checkParams(showMsg)) {
            fp.setFilter(setBillListFilter());
            fp.setOrderBy("checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc");
        } else {
            fp.setFilter(new QFilter("1", QCP.equals, 0));
        }
        billList.setFilterParameter(fp);
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * 构建对账记录列表的过滤条件
     *
     * @return QFilter
     */
    private QFilter setBillListFilter() {
        // Combines the model, organisation, dimension, process, create type, offset type, template
        // and difference filters into one query. Each optional part is added only when its field
        // has a value.
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        long modelId = model.getLong("id");
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        // 设置组织信息（本方/对方）
        setOrgFilterForBillList(filter, modelId);
        // 设置本方单位
        setMyEntityFilter(filter);
        // 设置维度信息
        setPageDimFilter(filter, "scene", "scenario");
        setPageDimFilter(filter, "year", "year");
        setPageDimFilter(filter, "period", "period");
        setPageDimFilter(filter, "currency", "currency");
        // 合并调整/本方单体
        List processNums = new ArrayList<>(16);
        // The ARPT process matches records with process ARPT or ADJ and filters by create type.
        // Any other process matches only "Rpt" records, whatever the create type.
        if ("ARPT".equals(getModel().getValue("process").toString())) {
            processNums.add("ARPT");
            processNums.add("ADJ");
            if (Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, getModel().getValue("createtype"))) {
                filter.and("createtype", QCP.equals, CheckCreateTypeEnum.CHECK_CREATE.value);
            } else {
                filter.and("createtype", QCP.equals, CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
            }
        } else {
            processNums.add("Rpt");
        }
        filter.and("process.number", QCP.in, processNums);
        // 设置对账模板类型
        setOffsetAndTmpl(filter, "checktmpl.templatecatalog.number", "offsettype", false);
        // 设置对账模板
        setOffsetAndTmpl(filter, "checktmpl", "checktmp", true);
        // 仅显示有差异
        if ("2".equals(getModel().getValue("showzero"))) {
            filter.and("cvtdifmoney", QCP.not_equals, BigDecimal.ZERO);
        }
        return filter;
    }

    /**
     * 设置对账模板类型、对账模板
     *
     * @param filter          filter
     * @param filterName      过滤属性名称
     * @param selectNumName   选中值属性名称
     * @param isConvertToLong 是否转换成Long类型
     */
    private void setOffsetAndTmpl(QFilter filter, String filterName, String selectNumName, boolean isConvertToLong) {
        // Splits the comma-separated selection. "11,12" becomes an IN filter on both ids, while
        // any "all" or "0" item returns without adding a filter, which means no restriction. Empty
        // pieces from a trailing comma are ignored.
        String selectNum = "";
        if (this.getModel().getValue(selectNumName) != null) {
            selectNum = (String) this.getModel().getValue(selectNumName);
        }
        if (selectNum.length() > 0) {
            String[] split = selectNum.split(",");
            List<String> filterLst = new ArrayList<>(10);
            for (String spt : split) {
                if ("all".equals(spt) || "0".equals(spt)) {
                    return;
                } else if (!"".equals(spt)) {
                    filterLst.add(spt);
                }
            }
            if (isConvertToLong) {
                filter.and(filterName, QCP.in, ConvertUtil.convertListToLong(filterLst));
            } else {
                filter.and(filterName, QCP.in, filterLst);
            }
        }
    }

    /**
     * 设置维度过滤条件
     *
     * @param filter
     * @param filterName
     * @param entity
     */
    private void setPageDimFilter(QFilter filter, String filterName, String entity) {
        // Reads the F7 value of the page field and filters the record property by its id. An empty
        // field adds no condition.
        DynamicObject obj = (DynamicObject) this.getModel().getValue(entity);
        if (obj != null) {
            filter.and(filterName, QCP.equals, obj.getLong("id"));
        }
    }

    /**
     * 本方单位查询条件设置(根据单位视图，确定本方单位范围)
     *
     * @param filter filter
     */
    private void setMyEntityFilter(QFilter filter) {
        // Own organisations that are leaves match records where they are the own or the opposite
        // party. Merge nodes match records whose entity is that node. The two groups are joined
        // with OR.
        Pair<List<Pair<Long, String>>, StringBuilder> myEntityPairs = this.filterCompanyByPerm(false, "myorg");
        if (!CollectionUtils.isEmpty(myEntityPairs.p1)) {
            QFilter qf = null;
            Set<String> leafNums = new HashSet<>(16);
            Set<String> mergeNums = new HashSet<>(16);
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            for (Pair<Long, String> p : myEntityPairs.p1) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, p.p1);
                if (node.isLeaf()) {
                    leafNums.add(node.getNumber());
                } else {
                    mergeNums.add(node.getNumber());
                }
            }
            if (!CollectionUtils.isEmpty(leafNums)) {
                qf = new QFilter("myentity.number", QCP.in, leafNums);
                qf.or("oppositeentity.number", QCP.in, leafNums);
            }
            if (!CollectionUtils.isEmpty(mergeNums)) {
                if (qf == null) {
                    qf = new QFilter("entity.number", QCP.in, mergeNums);
                } else {
                    qf.or("entity.number", QCP.in, mergeNums);
                }
            }
            if (qf != null) {
                // The view condition is added to the whole OR group built above, so both leaf
                // matches and merge-node matches are limited to entities of the selected view.
                Long cslschemeid = getModel().getValue("cslscheme") == null ? null : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
                if (cslschemeid != null) {
                    qf.and("entity.cslscheme", QCP.equals, cslschemeid);
                }
                filter.and(qf);
            }
        } else {
            // No valid own organisation yields an id of -1, which no record has, so the list comes
            // back empty.
            filter.and(new QFilter("entity.id", QCP.equals, -1L));
        }
    }

    /**
     * 对账记录：根据本方单位、对方单位，进行过滤
     *
     * @param filter  filter
     * @param modelId 合并体系id
     */
    private void setOrgFilterForBillList(QFilter filter, long modelId) {
        //根据组织视图，过滤掉无效和无权的单位。
        String[] innerComps = getInnerComps();
        if (innerComps != null) {
            QFilter qf = new QFilter("oppositeentity.number", QCP.in, innerComps);
            qf.or("myentity.number", QCP.in, innerComps);
            filter.and(qf);
        } else if (StringUtils.isNotEmpty(getPageCache().get("opporg"))) {
            //已选对方单位但过滤后为空，则返回空的对账记录列表
            filter.and(new QFilter("oppositeentity.id", QCP.equals, -1L));
        }
    }

    /**
     * 对账操作
     */
    private void actionCheck(boolean isAdjust) {
        // Runs a check, or with isAdjust a check with elimination. Required fields, the CM022
        // parameter for elimination and the archive state are verified before the task is
        // submitted.
        if (!checkParams(true)) {
            return;
        }
        if (isAdjust && !ConfigServiceHelper.getBoolParam(this.getModelId(), "CM022")) {
            this.getView().showTipNotification(ResManager.loadKDString("参数CM022设置为否，无法生成抵销数据。", "CheckMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String selectMC = getPageCache().get("myorgCache");
        //清空对方组织
        if (isAdjust) {
            getPageCache().remove("opporgCache");
            getPageCache().remove("opporg");
            getModel().setValue("opporg", null);
        }
        CheckParam cparam = this.getCheckParam(null, isAdjust);
        // Verifies the archive state for the scenario, year and period numbers before any work is
        // submitted.
        CheckHelper.isExistArchiving(getModelId(), cparam.getScene().p2, cparam.getYear().p2, cparam.getPeriod().p2);
        if (selectMC != null) {
            //过滤无效组织（本方单位）
            Pair<List<Pair<Long, String>>, StringBuilder> orgIdPair = this.filterCompanyByPerm(isAdjust, "myorg");
            List<Long> orgIds = orgIdPair.p1.stream().map(e -> e.p1).collect(Collectors.toList());
            //过滤无效组织后本方单位
            DynamicObjectCollection entityCollection = OrgServiceHelper.getOrgList(getModelId(), orgIds);
            List<Tuple<Long, String, String>> entities = entityCollection.stream()
                    .map(dyna -> Tuple.create(dyna.getLong("id"), dyna.getString("number"), dyna.getString("longnumber"))).collect(Collectors.toList());
            // Sorts by long number in descending string order, so a descendant such as "A.B" comes
            // before "A". The first entry seeds the task's CheckParam.
            entities.sort((t1, t2) -> t2.p3.compareTo(t1.p3));
            String jobName = isAdjust ? ResManager.loadKDString("对账并抵销", "CheckMainPagePlugin_88", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", new Object[0]);
            if (!entities.isEmpty()) {
                CheckParam checkParam = this.getCheckParam(Pair.onePair(entities.get(0).p1, entities.get(0).p2), isAdjust);
                doCommitJob(isAdjust, checkParam, entities, orgIdPair, jobName);
            } else {
                // When no organisation remains, only the skip message is shown and no task starts.
                StringBuilder sb = new StringBuilder(16);
                if (orgIdPair.p2 != null && orgIdPair.p2.length() > 0) {
                    sb.append(orgIdPair.p2).append("\n");
                }
                if (sb.length() > 0) {
                    this.getView().showMessage("", sb.toString(), MessageTypes.Default);
                }
            }
        }
    }

    public void doCommitJob(boolean isAdjust, CheckParam checkParam, List<Tuple<Long, String, String>> entities,
                            Pair<List<Pair<Long, String>>, StringBuilder> orgIdPair, String jobName) {
        // Serialises the CheckParam, the sorted entities, the permission message and the request
        // context into task parameters. Task type "1" means elimination and "0" means check only.
        Map<String, Object> params = new HashMap<>(5);
        //已选对方单位但过滤后没有有效且有权的明细组织时，不提交任务
        if (StringUtils.isNotEmpty(getPageCache().get("opporg")) && checkParam.getIcNumbers() == null) {
            getView().showTipNotification(ResManager.loadKDString("对方单位没有找到有效且有权的明细组织，操作失败。", "CheckMainPagePlugin_96", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //提交异步任务
        params.put("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
        params.put("entities", ObjectSerialUtil.toByteSerialized(entities));
        params.put("permInfo", orgIdPair.p2.toString());
        params.put("taskType", isAdjust ? "1" : "0");
        params.put("requestContext",  RequestContext.get() != null ? ObjectSerialUtil.toByteSerialized(RequestContext.get()) : null);
        CheckHelper.createTask(params, jobName, "kd.fi.bcm.business.check.task.ActionCheckTask", "actionchecktaskclose", this);
    }


    /**
     * 对账及后续操作检查必录项
     *
     * @param showMsg showMsg
     */
    private boolean checkParams(boolean showMsg) {
        // Validates in a fixed order: model, view, scenario, year, period, own organisation cache,
        // then templates. Only the first missing item is reported, and only when showMsg is true.
        Object model = getModel().getValue("model");
        Object scene = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        Object cslscheme = getModel().getValue("cslscheme");
        Object checkTmpl = getModel().getValue("checktmp");
        if (model == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        } else if (cslscheme == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入“视图”。", "CheckMainPagePlugin_69", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        } else if (scene == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入“情景”。", "CheckMainPagePlugin_16", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        } else if (year == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入“财年”。", "CheckMainPagePlugin_17", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        } else if (period == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入“期间”。", "CheckMainPagePlugin_18", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        } else if (getPageCache().get("myorgCache") == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入“本方单位”。", "CheckMainPagePlugin_19", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        } else if (checkTmpl == null) {
            if (showMsg) {
                getView().showTipNotification(ResManager.loadKDString("请输入“对账模板”。", "CheckMainPagePlugin_20", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取对账参数
     *
     * @param entity 组织
     * @return CheckParam
     */
    private CheckParam getCheckParam(Pair<Long, String> entity, boolean isGenerateElim) {
        // Assembles the CheckParam from the page fields. Elimination is requested only if the
        // caller asks for it and the model's CM022 parameter is on, and adjustments are included
        // when the process is ARPT.
        Pair<Long, String> model = getPairByCtl("model");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
        Pair<Long, String> scene = getPairByCtl("scenario");
        Pair<Long, String> year = getPairByCtl("year");
        Pair<Long, String> period = getPairByCtl("period");
        Pair<Long, String> currency = getPairByCtl("currency");
        String elimType = (String) getModel().getValue("offsettype");
        Pair<Long[], String> checkTmpl = getPairByCtlTmpl();
        String[] icNumbers = getInnerComps();
        isGenerateElim = isGenerateElim && ConfigServiceHelper.getBoolParam(model.p1, "CM022");
        boolean isIncludeAdj = "ARPT".equals(getModel().getValue("process"));
        // Any create type other than the adjusting one, including null, maps to CHECK_CREATE.
        CheckCreateTypeEnum createTypeEnum = Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, getModel().getValue("createtype")) ? CheckCreateTypeEnum.CHECKADJUST_CREATE : CheckCreateTypeEnum.CHECK_CREATE;
        return new CheckParam(model, scene, year, period, entity, currency, isIncludeAdj, isGenerateElim, icNumbers, elimType, checkTmpl, createTypeEnum);
    }

    /**
     * 对方单位。
     *
     * @return 明细组织
     */
    private String[] getInnerComps() {
        // Collects the numbers of the leaf members among the permitted opposite organisations. It
        // returns null when there are none, which callers read as "no opposite restriction".
        Pair<List<Pair<Long, String>>, StringBuilder> opporgs = this.filterCompanyByPerm(false, "opporg");
        Set<String> result = new HashSet<>(16);
        opporgs.p1.forEach((Consumer<Pair>) p -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(this.getModelId(), (Long) p.p1);
            if (node.isLeaf()) {
                result.add((String) p.p2);
            }
        });
        if (result.isEmpty()) {
            return null;
        }
        return result.toArray(new String[0]);
    }

    /**
     * 获取F7控件的值
     *
     * @param ctl 控件name
     * @return (id,number)
     */
    private Pair<Long, String> getPairByCtl(String ctl) {
        // Returns the id and number of the F7 value, or null when the field is empty. Callers rely
        // on null to skip optional dimensions.
        DynamicObject dynaObj = (DynamicObject) this.getModel().getValue(ctl);
        if (dynaObj != null) {
            return Pair.onePair(dynaObj.getLong(ID), dynaObj.getString(NUMBER));
        } else {
            return null;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Persists the user's choice for the selection fields when the new value is not null, then
        // runs the field-specific handling. Every change except reporttype ends by pushing the
        // cache and silently refreshing the data.
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        if (e.getChangeSet()[0].getNewValue() != null && ("offsettype".equals(keyName) || "createtype".equals(keyName)
                || "cslscheme".equals(keyName) || "myorg".equals(keyName) || this.dimKeys.contains(keyName))) {
            UserSelectModel usm = new UserSelectModel();
            Map<String, Object> configObj = new HashMap<>(16);
            if ("myorg".equals(keyName)) {
                Object myorgName = getModel().getValue("myorg");
                if (myorgName != null && StringUtils.isNotBlank(myorgName.toString())) {
                    String orgListStr = getPageCache().get("myorg");
                    if (StringUtils.isNotBlank(orgListStr)) {
                        JSONArray orgListTemp = JSONArray.parseArray(orgListStr);
                        JSONArray orgList = new JSONArray();
                        // Only the id, scope and pid of the first 10 own organisations are saved
                        // as the user's default.
                        for (int i = 0; i < orgListTemp.size() && i < 10; i++) {
                            JSONObject item = new JSONObject();
                            JSONObject temp = orgListTemp.getJSONObject(i);
                            item.put(ID, temp.getLong(ID));
                            item.put("scope", temp.getLong("scope"));
                            item.put("pid", temp.getString("pid"));
                            orgList.add(item);
                        }
                        configObj.put(MY_ORG_LIST_KEY, orgList);
                    }
                }
            }
            if ("cslscheme".equals(keyName)) {
                DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (obj != null && StringUtils.isNotBlank(obj.getString(ID))) {
                    configObj.put(CHECK_CSLSCHEME, obj.getLong(ID));
                    // A new view saves an empty own organisation list, because organisations
                    // picked under the previous view may not belong to the new one.
                    configObj.put(MY_ORG_LIST_KEY, new JSONArray());
                }
            }
            if ("createtype".equals(keyName)) {
                Object createtype = getModel().getValue("createtype");
                configObj.put(CREATE_TYPE_KEY, createtype);
            }
            if ("offsettype".equals(keyName)) {
                Object createtype = getModel().getValue("createtype");
                Object offsettype = getModel().getValue("offsettype");
                if (createtype != null && offsettype != null) {
                    // Saves the offset type per create type under "check-ot-" plus the create type
                    // value, splitting on commas with a limit of 15 and joining again.
                    // changeCreateType reads this key back.
                    String[] split = offsettype.toString().split(",", 15);
                    configObj.put(String.join("-", "check-ot", createtype.toString()), String.join(",", split));
                }
            }
            usm.setConfig(configObj);
            this.savetUserSelectWhenOtherChange(keyName, usm);
        }
        switch (keyName) {
            case "reporttype":
                // Toggles between the list panel and the matrix panel. The matrix is rebuilt when
                // it is shown, and the list is not refreshed for this change.
                if ("1".equalsIgnoreCase(e.getChangeSet()[0].getNewValue().toString())) {
                    this.getView().setVisible(true, "threelist");
                    this.getView().setVisible(false, "matrixshow");
                } else {
                    this.getView().setVisible(false, "threelist");
                    this.getView().setVisible(true, "matrixshow");
                    refreshSpread(false);
                }
                break;
            case "model":
                // A new model resets the page in this order: save the model choice, restore the
                // page size, cache the id, clear the dependent fields, reload template permissions
                // and offset types, restore the user's selection, rebuild the templates and the
                // toolbar, and finally clear the scheme.
                DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (obj != null) {
                    long modelId = obj.getLong(ID);
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), String.valueOf(modelId));
                    loadPageRowFromDB();
                    getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
                    clearAllData(keyName);
                    initCheckTmplPerm();
                    setOffsetType();
                    setUserSelectF7Value(String.valueOf(modelId));
                    changeCheckTmpByOffsetType();
                    this.setBtnVisible(this.getModelId());
                    loadCheckSchema(0, false);
                }
                break;
            case "cslscheme":
                clearAllData(keyName);
                break;
            case "scenario":
                // A new scenario can invalidate the view, so the view is checked before the
                // dependent fields are cleared.
                checkCslscheme();
                clearAllData(keyName);
                break;
            case "year":
            case "period":
                // A new year or period can make the chosen organisations ineffective, and the
                // valid templates depend on the period, so both are re-evaluated.
                checkUnEffectOrg();
                changeCheckTmpByOffsetType();
                break;
            case "myorg":
                // Clearing the own organisation text also drops both cached forms, so that
                // checkParams sees no own organisation.
                if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().toString().isEmpty()) {
                    getPageCache().remove("myorgCache");
                    getPageCache().remove("myorg");
                }
                changeCheckTmpByOffsetType();
                break;
            case "opporg":
                if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().toString().isEmpty()) {
                    getPageCache().remove("opporgCache");
                    getPageCache().remove("opporg");
                }
                break;
            case "offsettype":
                changeCheckTmpByOffsetType();
                break;
            case "createtype":
                // A new create type re-applies the button and field states, rebuilds the templates
                // and clears the selected scheme.
                changeCreateType(null);
                changeCheckTmpByOffsetType();
                loadCheckSchema(0, false);
                break;
            default:
        }
        if (!"reporttype".equals(keyName)) {
            pushCache();
            refreshData(false);
        }
    }


    /**
     * 检测视图字段的值是否适应体系和情景字段的值
     *
     * @return true则有效
     */
    private boolean checkCslscheme() {
        // Returns false and clears the view when the view is not among those
        // DimensionServiceHelper allows for the model and scenario. When any of the three fields
        // is empty nothing is checked and true is returned.
        Object modelDy = getModel().getValue(getModelSign());
        Object sceneDy = this.getModel().getValue("scenario");
        Object cslSchemeDy = this.getModel().getValue("cslscheme");
        if (modelDy != null && sceneDy != null && cslSchemeDy != null) {
            List<Long> cslSchemeIds = DimensionServiceHelper.buildCslschemeFilter(((DynamicObject) modelDy).getLong("id"), ((DynamicObject) sceneDy).getLong("id"));
            if (!cslSchemeIds.contains(((DynamicObject) cslSchemeDy).getLong("id"))) {
                getModel().setValue("cslscheme", null);
                return false;
            }
        }
        return true;
    }

    /**
     * 按创建类型设置页面控件状态及抵销类型
     *
     * @param userConfig 用户选择缓存
     */
    private void changeCreateType(JSONObject userConfig) {
        // The adjusting create type locks the opposite organisation, forces the ARPT process and
        // shows the adjustment buttons. Check-only unlocks both fields and shows only the check
        // button.
        this.loadPageRowFromDB();
        Object createtype = getModel().getValue("createtype");
        if (createtype != null) {
            if (Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, createtype)) {
                getPageCache().remove("opporgCache");
                getPageCache().remove("opporg");
                getModel().setValue("opporg", null);
                getView().setEnable(false, "opporg");
                getModel().setValue("process", "ARPT");
                getView().setEnable(false, "process");
                getView().setVisible(true, "btn_checkandadjust", "btn_diffprocess", "btn_unaudit", "sum_report");
                getView().setVisible(ConfigServiceHelper.getBoolParam(this.getModelId(), "isOpenUpdateCheckRecord"), "btn_updatereport");
                getView().setVisible(false, "btn_check");
            } else if (Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, createtype)) {
                getView().setEnable(true, "opporg");
                getView().setEnable(true, "process");
                getView().setVisible(false, "btn_checkandadjust", "btn_updatereport", "btn_diffprocess", "btn_unaudit", "sum_report");
                getView().setVisible(true, "btn_check");
            }
            // Without a passed config, the user-selection config is loaded so that the offset type
            // saved for this create type can be restored.
            if (userConfig == null) {
                ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
                DynamicObject userSelect = UserSelectUtil.getUserSelectById(getModelId() + "", "id,config", application);
                if (userSelect != null) {
                    String configJsonStr = userSelect.getString("config");
                    if (StringUtils.isNotBlank(configJsonStr)) {
                        userConfig = JSONObject.parseObject(configJsonStr);
                    }
                }
            }
            String otKey = String.join("-", "check-ot", createtype.toString());
            if (userConfig != null && userConfig.get(otKey) != null) {
                getModel().setValue("offsettype", userConfig.get(otKey));
            }
        }
    }

    /**
     * 清空页面除模型外的数据
     *
     * @param keyName 字段标识
     */
    private void clearAllData(String keyName) {
        // Clears dependent fields in init mode so that no change events fire. A model change also
        // clears the dimensions and the view, and a scenario change also clears the period.
        this.getModel().beginInit();
        if ("model".equals(keyName)) {
            this.getModel().setValue("scenario", null);
            this.getModel().setValue("year", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("cslscheme", null);
        } else if ("scenario".equals(keyName)) {
            this.getModel().setValue("period", null);
            this.getModel().setValue("myorg", null);
        }
        //清空单位数据
        this.getModel().setValue("myorg", null);
        getPageCache().remove("myorg");
        getPageCache().remove("myorgCache");
        this.getModel().setValue("opporg", null);
        getPageCache().remove("opporgCache");
        getPageCache().remove("opporg");
        this.getModel().setValue("currency", null);
        // The offset type resets to "all", the no-restriction item that setOffsetType adds first.
        this.getModel().setValue("offsettype", "all");
        this.getModel().setValue("checktmp", null);
        this.getModel().endInit();
        this.getView().updateView("cslscheme");
        this.getView().updateView("scenario");
        this.getView().updateView("year");
        this.getView().updateView("period");
        this.getView().updateView("myorg");
        this.getView().updateView("opporg");
        this.getView().updateView("currency");
        this.getView().updateView("offsettype");
        this.getView().updateView("checktmp");
    }

    /**
     * 设置默认视图
     *
     * @param modelId 合并体系id
     */
    private void setCslScheme(long modelId) {
        // Picks a view for the model's Entity dimension, preferring the one numbered
        // "DefaultScheme", case-insensitively, over the first found. The field is cleared when the
        // model has no view.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("dimension", QCP.equals, MemberReader.getDimensionIdByNum(modelId, "Entity"));
        DynamicObjectCollection cslscheme = QueryServiceHelper.query("bcm_cslscheme", "id,name,number", new QFilter[]{qFilter});
        if (cslscheme != null && cslscheme.size() != 0) {
            long cslId = cslscheme.get(0).getLong(ID);
            for (DynamicObject csl : cslscheme) {
                if ("DefaultScheme".equalsIgnoreCase(csl.getString(NUMBER))) {
                    cslId = csl.getLong(ID);
                    break;
                }
            }
            getModel().setValue("cslscheme", cslId);
        } else {
            getModel().setValue("cslscheme", null);
        }
    }

    /**
     * 检查本方单位在所选年度、期间下是否仍然有效，无效则清空本方单位
     */
    private void checkUnEffectOrg() {
        // Re-validates the cached own organisations for the current model, scenario, year and
        // period, and clears the selection when any of them has dropped out.
        if (getModel().getValue("myorg") == null) {
            return;
        }
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        String orgId = getPageCache().get("myorgCache");
        Map<Long, Integer> orgScopeMap = new HashMap<>();
        //选择所有字段不为空的情况下检查无效组织
        if (model != null && year != null && scene != null && period != null && orgId != null) {
            List<Long> orgIdList = new ArrayList<>(16);
            // Splits "id;scope" pairs. Pairs whose id part is not all digits are skipped and play
            // no part in the checks below.
            for (String org : orgId.split(",")) {
                String[] orgScope = org.split(";");
                if (NumberUtils.isDigits(orgScope[0])) {
                    orgIdList.add(Long.valueOf(orgScope[0]));
                    orgScopeMap.put(Long.valueOf(orgScope[0]), Integer.valueOf(orgScope[1]));
                }
            }
            //获取有效的组织Id和组织名称。
            DynamicObjectCollection doc = OrgServiceHelper.getOrgList(getModelId(), orgIdList);
            // getOrgList must return every id. One missing organisation clears the whole selection
            // with a tip.
            if (doc == null || doc.size() != orgIdList.size()) {
                getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "CheckMainPagePlugin_75", "fi-bcm-formplugin", new Object[0]));
                getModel().setValue("myorg", null);
                getPageCache().remove("myorg");
                getPageCache().remove("myorgCache");
                return;
            }

            //根据合并组织结构设置，过滤掉无效组织
            List<DynamicObject> allFilterOrg = findAllParentOrgs(getModelId(), orgIdList);
            FilterOrgStructParam orgParam = new FilterOrgStructParam(model.getLong("id"), scene.getLong(ID), year.getString(NUMBER), period.getLong("id"));
            orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
            EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, allFilterOrg);
            Set<Long> effectOrgIds = allFilterOrg.stream().map(e -> e.getLong(ID)).collect(Collectors.toSet());
            doc.removeIf(e -> !effectOrgIds.contains(e.getLong(ID)));

            if (doc == null || doc.size() != orgIdList.size()) {
                getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "CheckMainPagePlugin_75", "fi-bcm-formplugin", new Object[0]));
                getModel().setValue("myorg", null);
                getPageCache().remove("myorg");
                getPageCache().remove("myorgCache");
                return;
            }
            //不参与合并的组织，名称后加上“(不参与合并)”
            DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(doc, getModelId(), scene.getLong(ID),
                    year.getLong(ID), period.getLong(ID));
            if (noMerge != null && noMerge.size() > 0) {
                Set<Long> noMergeIds = new HashSet<>(16);
                for (DynamicObject dy : noMerge) {
                    noMergeIds.add(dy.getLong(ID));
                }
                for (DynamicObject dyn : doc) {
                    if (noMergeIds.contains(dyn.getLong(ID))) {
                        dyn.set(NAME, String.format(ResManager.loadKDString("%s(不参与合并)", "CheckMainPagePlugin_92", "fi-bcm-formplugin", new Object[0]), dyn.getString(NAME)));
                    }
                }
            }
            List<String> myOrgNameList = new ArrayList<>(doc.size());
            for (DynamicObject dy : doc) {
                // Labels use the scope parsed from the cache string, the same scope-10 rule as
                // initMyorgSelect.
                Integer scope = orgScopeMap.get(dy.getLong(ID));
                if (RangeEnum.VALUE_10.getValue() == scope) {
                    myOrgNameList.add(dy.getString(NAME));
                } else {
                    myOrgNameList.add(String.format(ResManager.loadKDString("%1$s的%2$s", "CheckMainPagePlugin_81", "fi-bcm-formplugin", new Object[0]), dy.getString(NAME), RangeEnum.getRangeByVal(scope).getName()));
                }
            }
            getModel().setValue("myorg", StringUtils.join(myOrgNameList, ","));
        }
    }

    /**
     * 查找组织及其所有父节点
     *
     * @param orgIdList orgIdList
     * @return 组织及父节点
     */
    private List<DynamicObject> findAllParentOrgs(long modelId, List<Long> orgIdList) {
        // Returns the given ids plus their parent ids as objects of the entity member type that
        // carry only an id. This is the list form that filterOrgsByMergeStruct takes.
        List<Long> filterOrgIds = new ArrayList<>(orgIdList);
        filterOrgIds.addAll(OrgServiceHelper.findAllParentOrgIdsFormMemberNode(modelId, orgIdList));
        MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType("bcm_entitymembertree");
        return filterOrgIds.stream().map(e -> new DynamicObject(orgEntityType, e)).collect(Collectors.toList());
    }

    /**
     * spread刷新
     *
     * @param showMsg showMsg
     */
    private void refreshSpread(boolean showMsg) {
        // The sheet is fetched before the parameter check, and incomplete parameters leave it
        // unchanged. Otherwise it is cleared, rebuilt and cached on the server.
        Sheet sheet = getEffectiveSheet();
        if (!checkParams(showMsg)) {
            return;
        }
        //清空sheet
        SearchHelper.clearSheet(sheet, this.spreadKey, getClientViewProxy());
        //矩阵表
        buildMatrixSpreadAndData(sheet);
        //保存服务端缓存
        cacheSpreadModel();
    }

    private void changeCheckTmpByOffsetType() {
        changeCheckTmpByOffsetType(null);
    }

    /**
     * 更改对账模板下拉内容
     *
     * @param defaultCheckTmpls 默认选中的模板范围
     */
    private void changeCheckTmpByOffsetType(Set<Long> defaultCheckTmpls) {
        // Rebuilds the template combo and its default selection. Templates are limited to the
        // offset type, to those assigned to the own organisations and effective in the period,
        // plus those already used by matching records, minus those the user has no permission on.
        Pair<Long, String> year = getPairByCtl("year");
        Pair<Long, String> period = getPairByCtl("period");
        DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
        // Needs a scenario and a cached own organisation list. Without them the combo keeps its
        // current items.
        if (scene != null && !StringUtils.isEmpty(getPageCache().get("myorg"))) {
            String offsettype = getModel().getValue("offsettype") == null ? "" : getModel().getValue("offsettype").toString();
            // "all" anywhere in the offset type means no catalog restriction. Otherwise the
            // comma-separated catalog numbers form an IN filter.
            String[] numbers = offsettype.contains("all") ? null : offsettype.split(",");
            //全部数据
            QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
            if (numbers != null) {
                qFilter.and(new QFilter("templatecatalog.number", QCP.in, numbers));
            }
            DynamicObjectCollection checkTmpCollection = QueryServiceHelper.query("bcm_checktmpl", "id,name,number,elimtype", new QFilter[]{qFilter}, "sequence asc,id asc");
            Set<Long> allAccessTmplIds = new HashSet<>(16);
            Set<Long> orgAccessTmplIds = new HashSet<>(16);
            List<Long> myOrgIds = filterCompanyByPerm(false, "myorg").p1.stream().map(e -> e.p1).collect(Collectors.toList());
            if (myOrgIds.size() > 0 && checkTmpCollection.size() > 0) {
                Set<Long> tmplIds = checkTmpCollection.stream().map(e -> e.getLong(ID)).collect(Collectors.toSet());
                Set<String> orgnums = new HashSet<>(myOrgIds.size());
                for (Long id : myOrgIds) {
                    IDNumberTreeNode memberNode = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", id);
                    orgnums.add(memberNode.getNumber());
                }
                //找到分配后的有效模板
                Set<Long> dispensedTmpls = CheckUtil.queryDispensedTmpls(getModelId(), scene.getLong("id"), tmplIds, offsettype, orgnums);
                //过滤掉无效期间内的模板
                Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(getModelId(), year == null ? null : year.p1, period == null ? null : period.p1, dispensedTmpls);
                orgAccessTmplIds.addAll(tmplIdSet);
                allAccessTmplIds.addAll(tmplIdSet);         //已分配且在有效期内的模板
                // The scheme's template ids restrict only the preselected templates.
                // allAccessTmplIds, which decides what the combo lists, stays unchanged.
                if (defaultCheckTmpls != null) {
                    orgAccessTmplIds.removeIf(e -> !defaultCheckTmpls.contains(e));
                }
            }
            //暂时屏蔽掉值变更事件
            this.getModel().beginInit();
            //临时赋值，使必录项检查通过
            this.getModel().setValue("checktmp", "all");
            if (checkParams(false)) {
                //查询对账记录中的模板
                Set<Long> recordTmplIds = QueryServiceHelper.query("bcm_checkrecord", "id, number, checktmpl.id", new QFilter[]{setBillListFilter()}).stream().map(e -> e.getLong("checktmpl.id")).collect(Collectors.toSet());
                allAccessTmplIds.addAll(recordTmplIds);
            }
            this.getModel().setValue("checktmp", null);
            this.getModel().endInit();
            //保留所有有效的模板
            if (allAccessTmplIds.size() > 0) {
                checkTmpCollection.removeIf(e -> !allAccessTmplIds.contains(e.getLong(ID)));
            } else {
                checkTmpCollection.clear();
            }
            // Users without root permission on the model do not see templates cached as having no
            // access.
            List<Long> noPermCheckTmpIds = getCheckTmplPermByType(KEY_NOPERMCHECKTMPL);
            if (!getAdminUserBol() && !CollectionUtils.isEmpty(noPermCheckTmpIds)) {
                checkTmpCollection.removeIf(e -> noPermCheckTmpIds.contains(e.getLong(ID)));
            }
            ComboEdit comboEdit = this.getControl("checktmp");
            List<ComboItem> data = new ArrayList<ComboItem>(10);
            for (DynamicObject obj : checkTmpCollection) {
                // Each item shows "number|name" and carries the template id as its value.
                data.add(new ComboItem(new LocaleString(String.join("|", obj.getString(NUMBER), obj.getString(NAME))), obj.getString(ID)));
            }
            comboEdit.setComboItems(data);
            //设置默认值
            this.getModel().beginInit();
            // Preselects the listed templates that are also in orgAccessTmplIds. The ids are
            // joined with a trailing comma, for example "11,12,", which getChecktmplFilterId and
            // setOffsetAndTmpl accept.
            if (checkTmpCollection.size() > 0) {
                StringBuilder ids = new StringBuilder();
                checkTmpCollection.forEach(e -> {
                    if (orgAccessTmplIds.contains(e.getLong(ID))) {
                        ids.append(e.getLong(ID)).append(",");
                    }
                });
                if (ids.length() > 0) {
                    this.getModel().setValue("checktmp", ids.toString());
                } else {
                    this.getModel().setValue("checktmp", null);
                }
            } else {
                this.getModel().setValue("checktmp", null);
            }
            this.getModel().endInit();
            this.getView().updateView("checktmp");
        }
    }

    private void buildMatrixSpreadAndData(Sheet sheet) {
        // Builds the matrix from the same filter and order as the list. Records are merged per own
        // and opposite pair, opposite organisations become rows and own organisations become
        // columns.
        QFilter qFilter = setBillListFilter();
        DynamicObjectCollection record = QueryServiceHelper.query("bcm_checkrecord", "id,myentity,myentity.name,myentity.number,oppositeentity,oppositeentity.name,oppositeentity.number,cvtdifmoney", new QFilter[]{qFilter},
                "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc");
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        // Walks backwards so that removals do not shift the unvisited indexes. For pair (A,B) with
        // r0=10 and r1=5, r1 is stored first, r0 adds its 10 to make r1 15, and r0 is removed, so
        // the later record carries the sum.
        for (int i = record.size() - 1; i >= 0; i--) {
            DynamicObject rec = record.get(i);
            String key = rec.getString("myentity") + ":" + rec.getString("oppositeentity");
            DynamicObject recIn = recordMap.get(key);
            if (recIn == null) {
                recordMap.put(key, rec);
            } else {
                recIn.set("cvtdifmoney", recIn.getBigDecimal("cvtdifmoney").add(rec.getBigDecimal("cvtdifmoney")));
                record.remove(i);
            }
        }
        // Collects distinct "id,label" strings in first-seen order. The label follows the display
        // style, for example "100,A01-East" for numbername.
        List<String> myEntityList = new ArrayList<>(record.size());
        List<String> interEntityList = new ArrayList<>(record.size());
        Map<String, DynamicObject> recMap = new HashMap<>(16);
        String showstyle = getPageCache().get(SHOW_STYLE);
        for (DynamicObject rec : record) {
            String myEntity = rec.getString("myentity");
            String interEntity = rec.getString("oppositeentity");
            // Keyed as "ownId,oppositeId", which matches the key that buildMatrixSpreadData builds
            // from the column id followed by the row id.
            recMap.put(myEntity + "," + interEntity, rec);
            String myEntityEle = myEntity + "," + rec.getString("myentity.name");
            if (NUMBER.equals(showstyle)) {
                myEntityEle = myEntity + "," + rec.getString("myentity.number");
            } else if ("numbername".equals(showstyle)) {
                myEntityEle = myEntity + "," + rec.getString("myentity.number") + "-" + rec.getString("myentity.name");
            }
            if (!myEntityList.contains(myEntityEle)) {
                myEntityList.add(myEntityEle);
            }
            String interEntityEle = interEntity + "," + rec.getString("oppositeentity.name");
            if (NUMBER.equals(showstyle)) {
                interEntityEle = interEntity + "," + rec.getString("oppositeentity.number");
            } else if ("numbername".equals(showstyle)) {
                interEntityEle = interEntity + "," + rec.getString("oppositeentity.number") + "-" + rec.getString("oppositeentity.name");
            }
            if (!interEntityList.contains(interEntityEle)) {
                interEntityList.add(interEntityEle);
            }
        }
        // 要更新到前端的值
        List<Map<String, Object>> cellValues = new ArrayList<>((interEntityList.size() + 2) * (myEntityList.size() + 1));
        // 表格头部
        cellValues.add(packedUpdateCellMap(0, 0, ResManager.loadKDString("本方单位", "CheckMainPagePlugin_22", "fi-bcm-formplugin", new Object[0])));
        cellValues.add(packedUpdateCellMap(1, 0, ResManager.loadKDString("对方单位", "CheckMainPagePlugin_23", "fi-bcm-formplugin", new Object[0])));
        // Opposite organisations go down column 0 from row 2, and own organisations go across row
        // 0 from column 1. The id of each header cell is stored on the cell for the data lookup.
        buildTableHead(sheet, interEntityList, 2, cellValues, false);
        buildTableHead(sheet, myEntityList, 1, cellValues, true);
        // 列宽
        setColumnWidth(sheet, 200);
        // 表头居中
        setTableHeadDisplay(sheet, 1);
        // 锁定前2行，前1列
        setFrozen();

        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), spreadKey);
        spreadEasyInvoker.setBatch(true);
        // Merges rows 0 and 1 in each data column, so the own organisation header spans both
        // header rows.
        for (int i = 1; i < sheet.getMaxColumnCount(); i++) {
            spreadEasyInvoker.setSpan(0, i, 2, 1);
        }
        spreadEasyInvoker.startToInvoke();

        // 设置数据
        buildMatrixSpreadData(sheet, recMap, cellValues);

        // 格式化数据
        formatValue(sheet);
        // The values collected for all header and data cells are sent in one batch, and the sheet
        // is then locked.
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.spreadKey, Lists.newArrayList(cellValues));
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), spreadKey, Collections.singletonList(sheet.getSheetName()));
    }

    private void buildMatrixSpreadData(Sheet sheet, Map<String, DynamicObject> recMap, List<Map<String, Object>> cellValues) {
        // Fills each data cell with the merged difference for its column's own organisation and
        // row's opposite organisation, or "-" when no record exists. The server sheet and the
        // client value list are updated together.
        for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
            for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                Cell rowCell = sheet.getCell(rowNum, 0);
                Cell colCell = sheet.getCell(0, colNum);
                String ids = colCell.getUserObject(ID) + "," + rowCell.getUserObject(ID);
                DynamicObject obj = recMap.get(ids);
                if (obj == null) {
                    cellValues.add(packedUpdateCellMap(rowNum, colNum, "-"));
                    cell.setValue("-");
                } else {
                    cell.setValue(obj.get("cvtdifmoney"));
                    cellValues.add(packedUpdateCellMap(rowNum, colNum, obj.get("cvtdifmoney")));
                }
            }
        }
    }

    /**
     * 构建矩阵表头
     *
     * @param sheet        sheet
     * @param entityList   entity List
     * @param num          行列下标
     * @param cellValues   要更新到前端的值
     * @param isH          是否是设置列头
     */
    private void buildTableHead(Sheet sheet, List<String> entityList, int num, List<Map<String, Object>> cellValues, boolean isH) {
        // Splits each entry at the first comma only, so labels that contain commas stay whole. isH
        // writes along row 0 and otherwise down column 0, starting at num and moving one cell per
        // entry.
        for (String str : entityList) {
            String[] entitys = str.split(",", 2);
            Cell cell = sheet.getCell(num, 0);
            if (isH) {
                cell = sheet.getCell(0, num);
                cellValues.add(packedUpdateCellMap(0, num, entitys[1]));
            } else {
                cellValues.add(packedUpdateCellMap(num, 0, entitys[1]));
            }
            cell.setUserObject(ID, entitys[0]);
            num++;
        }
    }

    /**
     * 格式化数据
     */
    private void formatValue(Sheet sheet) {
        // Styles the data area, from row 2 and column 1, with a number format. For a scale of 3
        // the format is "#,##0.000", a scale of 0 gives "#,##0", and when no valid user scale
        // exists 2 is used.
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 2);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), sheet.getMaxRowCount() - 2);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sheet.getMaxColumnCount() - 1);
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);

        //设置用户自定义的小数位数
        Integer scale = getUserDefineScale();
        if (scale == null) {
            scale = 2;
        }
        Map<String, Object> styleMap = new HashMap<>(16);
        StringBuilder sb = new StringBuilder("#,##0");
        if (scale > 0) {
            sb.append(".");
        }
        for (Integer i = 0; i < scale; i++) {
            sb.append("0");
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());

        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), this.spreadKey, Lists.newArrayList(features));
    }

    /**
     * 设置列宽显示
     *
     * @param sheet sheet
     * @param width width
     */
    private void setColumnWidth(Sheet sheet, int width) {
        // Sets the same width on every column index from 0 up to the sheet's column count.
        Map<String, Object> map = new HashMap<>(16);
        int[] colindex = new int[sheet.getMaxColumnCount()];
        for (int i = 0; i < colindex.length; i++) {
            colindex[i] = i;
        }
        map.put("index", colindex);
        map.put("num", width);
        SpreadClientInvoker.invokeSetColumsWidthMethod(getClientViewProxy(), this.spreadKey, map);
    }

    /**
     * 设置表头显示风格
     *
     * @param sheet    sheet
     * @param rowCount rowCount
     */
    private void setTableHeadDisplay(Sheet sheet, int rowCount) {
        // Styles the range from cell (0,0) spanning rowCount rows and all columns with a grey
        // background and centred text. It is called with rowCount 1, so row 0 is styled.
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rowCount);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sheet.getMaxColumnCount());
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);

        Map<String, Object> styleMap = new HashMap<>(16);
        // 背景色
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");
        // 水平居中
        styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);

        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), this.spreadKey, Lists.newArrayList(features));
    }

    /**
     * 锁定前2行，前1列
     */
    private void setFrozen() {
        // Freezes the two header rows and the header column with a black freeze line, so the
        // labels stay visible while scrolling.
        Map<String, Object> features = new HashMap<>(16);
        // 锁定到某行
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), 2);
        // 锁定到某列
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), 1);
        // 冻结线颜色
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), "#000000");
        SpreadClientInvoker.invokeSetFrozenSheetMethod(getClientViewProxy(), this.spreadKey, features);
    }

    /**
     * 反审核或更新对账记录
     *
     * @param type 0:反审核, 1:更新
     */
    private void actionUpdateRecord(String type) {
        // Type "0" unaudits the selected records and "1" updates them. Permission, period status
        // and process submission are all checked before either action runs.
        if (!checkParams(true)) {
            return;
        }
        Long[] ids = getSelectEntry();
        if (ids == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择对账记录。", "CheckMainPagePlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
        // When period management (CM012) is on, CheckHelper verifies that the periods are open and
        // stops here if not.
        boolean periodManage = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
        if (periodManage && !CheckHelper.isStatusAllOpen(Arrays.asList(ids), this, getModelId())) {
            return;
        }
        DynamicObjectCollection dos = QueryServiceHelper.query("bcm_checkrecord",
                "id, number, status, diffmode, isautoelim,entity.id,"
                        + "entity.number,entity.name,myentity.name,myentity.number,oppositeentity.name,oppositeentity.number,"
                        + "checktmpl.id,checktmpl.number,checktmpl.name,checktmpl.isenable", new QFilter[]{new QFilter(ID, QCP.in, ids)});
        if (null == dos || dos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新。", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        //有无组织写权
        for (DynamicObject dy : dos) {
            Pair<Boolean, String> recordWritePermPair = CheckHelper.isCheckRecordWritePerm(getModelId(), dy.getString("entity.number"), dy.getString("myentity.number"), dy.getString("oppositeentity.number"));
            if (!recordWritePermPair.p1) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前用户对组织 %s 无写权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin", new Object[0]), recordWritePermPair.p2));
            }
        }
        //智能合并流程状态校验
        checkAllInOneStatus(dos);
        // The first record's entity seeds the CheckParam used for the whole selection.
        Pair<Long, String> orgPair = Pair.onePair(dos.get(0).getLong("entity.id"), dos.get(0).getString("entity.number"));
        CheckParam checkParam = this.getCheckParam(orgPair, true);
        if ("0".equals(type)) {
            CheckHelper.groupAndUnAuditRecords(this, dos, checkParam);
        } else {
            CheckHelper.doUpdateCheckJob(checkParam, dos, this);
        }
        this.refreshData(false);
    }

    /**
     * 获取对账表格复选框所选行的id
     *
     * @return id
     */
    private Long[] getSelectEntry() {
        // Collects the primary keys of the selected rows in selection order, dropping duplicates.
        // It returns null when nothing is selected.
        BillList billList = this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Set<Long> values = new LinkedHashSet<>(16);
        if (!rows.isEmpty()) {
            for (ListSelectedRow row : rows) {
                Long id = (Long) row.getPrimaryKeyValue();
                values.add(id);
            }
            return values.toArray(new Long[0]);
        } else {
            return null;
        }
    }

    /**
     * 对账差异处理，打开差异处理页面
     *
     * @param rows 对账记录
     */
    private void actionDiffProcess(Long... rows) {
        // Opens the difference page for the selected records after checking that they all still
        // exist. rows is null when nothing is selected, and a tip is shown instead.
        if (!checkParams(true)) {
            return;
        }
        if (rows == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条对账记录进行差异处理。", "CheckMainPagePlugin_34", "fi-bcm-formplugin", new Object[0]));
        } else if (rows != null && rows.length > 0) {
            List<Object> ids = new ArrayList<>(rows.length);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,diffmode,entity,entity.number", new QFilter[]{new QFilter(ID, QCP.in, rows)});
            dynamicObjects.forEach(e -> {
                ids.add(e.get(ID));
            });
            if (ids.size() != rows.length) {
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
            }
            //PageId
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            // The page id is this page id concatenated with the first selected id, so a reopened
            // selection with the same first record reuses the tab.
            String pageId = this.getView().getPageId() + rows[0];
            //若已存在缓存中，则激活并显示页面，不再打开新的页面
            if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            } else {
                //打开新页面
                mainPageView = mainPageView == null ? getView() : mainPageView;
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_checkbalance");
                param.setParentPageId(getView().getPageId());
                param.setPageId(pageId);
                param.setCustomParam("KEY_MODEL_ID", this.getModelId());
                param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) getModel().getValue(this.dimKeys.get(0))).getString(ID));
                param.setCustomParam(KEY_YEAR_ID, ((DynamicObject) getModel().getValue(this.dimKeys.get(1))).getString(ID));
                param.setCustomParam(KEY_PERIOD_ID, ((DynamicObject) getModel().getValue(this.dimKeys.get(2))).getString(ID));
                Pair<Long, String> org = Pair.onePair(dynamicObjects.get(0).getLong("entity"), dynamicObjects.get(0).getString("entity.number"));
                CheckParam checkParam = this.getCheckParam(org, true);
                param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
                param.setCustomParam("rows", rows);
                // 设置所有上级
                param.setCustomParam("parentLongNumber",
                        EntityServiceHelper.getSecondLongNumber(TreeStructureServiceHelper.getLongNumber("bcm_entitymembertree", dynamicObjects.get(0).getLong("entity"))));
                param.setCaption(ResManager.loadKDString("对账差异处理", "CheckMainPagePlugin_38", "fi-bcm-formplugin", new Object[0]));
                // Closing the difference page triggers "diffpage_close", which reloads the data
                // without messages.
                param.setCloseCallBack(new CloseCallBack(this, "diffpage_close"));
                if (parentView == null) {
                    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(), param);
                    this.getView().showForm(param);
                    this.getView().sendFormAction(mainPageView);
                } else {
                    XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),parentView, param);
                    parentView.showForm(param);
                    this.getView().sendFormAction(parentView);
                }
            }
        }

    }


    /**
     * 获取所选对账模板的值
     *
     * @return
     */
    private Pair<Long[], String> getPairByCtlTmpl() {
        // Wraps the selected template ids as an array in a Pair with no number. It returns null
        // when no specific template is selected, including when the value is "0".
        List<Long> pkIds = getChecktmplFilterId();
        if (pkIds.size() > 0) {
            Long[] ids = new Long[pkIds.size()];
            int i = 0;
            for (Long id : pkIds) {
                ids[i] = id;
                i++;
            }
            return Pair.onePair(ids, null);
        }
        return null;
    }

    /**
     * 返回对账模板过滤Id
     *
     * @return
     */
    private List<Long> getChecktmplFilterId() {
        // Parses the comma-separated template ids. "11,12," gives [11,12], and any "0" item
        // returns an empty list, meaning all templates.
        String checktmpls = (String) this.getModel().getValue("checktmp");
        List<Long> pkIds = new ArrayList<>(10);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(checktmpls)) {
            String[] checktmplsArray = checktmpls.split(",");
            for (String id : checktmplsArray) {
                if ("0".equals(id)) {
                    return new ArrayList<Long>(10);
                }
                if (!"".equals(id)) {
                    pkIds.add(Long.parseLong(id));
                }
            }
        }
        return pkIds;
    }

    private void initCheckTmplPerm() {
        // Caches whether the user has root permission on the model. For other users it caches, per
        // permission class, the template ids from PermClassEntityHelper so that later combo
        // rebuilds do not query again.
        Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
        getPageCache().put(KEY_ADMINUSERBOL, adminUserBol.toString());
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> checkTmplPermMap =
                    PermClassEntityHelper.getPermissionMapBatch("bcm_checktmpl", String.valueOf(this.getModelId()),
                            RequestContext.get().getUserId());
            Map<String, String> allCheckTmplPermMap = new HashMap<>();
            for (String key : checkTmplPermMap.keySet()) {
                List<Long> ids = checkTmplPermMap.get(key);
                // Inverts the multimap into id to class. If an id were listed under several
                // classes, the last key visited wins.
                ids.forEach((id) -> allCheckTmplPermMap.put(id.toString(), key));
            }
            getPageCache().put(KEY_ALLCHECKTMPLPERMMAP, SerializationUtils.toJsonString(allCheckTmplPermMap));
            getPageCache().put(KEY_NOPERMCHECKTMPL,
                    SerializationUtils.toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()) == null ? new ArrayList()
                            : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));
            getPageCache().put(KEY_READONLYCHECKTMPL,
                    SerializationUtils.toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()) == null ? new ArrayList()
                            : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue())));
            getPageCache().put(KEY_READWRITEHECKTMPL,
                    SerializationUtils.toJsonString(checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()) == null ? new ArrayList()
                            : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue())));
        }
    }

    private Boolean getAdminUserBol() {
        // A missing flag parses as false, so before initCheckTmplPerm runs the user is treated as
        // non-admin. The no-access list is empty at that point, so nothing is removed.
        return Boolean.parseBoolean(getPageCache().get(KEY_ADMINUSERBOL));
    }

    private List<Long> getCheckTmplPermByType(String key) {
        // Deserialises a cached id list into Longs. A missing key yields an empty list.
        List<Long> result = new ArrayList<>();
        String s = getPageCache().get(key);
        if (StringUtils.isNotEmpty(s)) {
            List<Object> o = SerializationUtils.fromJsonString(s, List.class);
            o.forEach((e) -> result.add(LongUtil.toLong(e)));
        }
        return result;
    }

    private Map<String, String> getAllCheckTmplPermMap() {
        // Returns the cached id-to-class map, or an empty map when none is cached.
        String s = getPageCache().get(KEY_ALLCHECKTMPLPERMMAP);
        if (StringUtils.isNotEmpty(s)) {
            return SerializationUtils.fromJsonString(s, Map.class);
        }
        return new HashMap<>();
    }

    /**
     * 批量差异处理
     *
     * @param diffPair 抵销方式
     */
    private void actionBatchDiffProcess(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
        actionBatchDiffProcess(diffPair, true);
    }

    /**
     * 批量差异处理
     *
     * @param diffPair   抵销方式
     * @param isRunByTask 是否执行后台任务
     */
    private void actionBatchDiffProcess(Pair<DiffModeEnum, DiffMethodEnum> diffPair, boolean isRunByTask) {
        // Validates the selection, permissions, difference mode, period status and process
        // submission. Only records with status 1 are grouped by entity, and the grouped records
        // are processed either in a background task or directly.
        Long[] rows = getSelectEntry();
        if (rows != null && rows.length > 0) {
            if (!checkParams(true)) {
                return;
            }
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checkrecord",
                    "id, entity.id, entity.number, entity.name,myentity.number,oppositeentity.number,number, status, diffmode, isautoelim,createtype,checktmpl.id,checktmpl.isenable,checktmpl.number",
                    new QFilter[]{new QFilter(ID, QCP.in, rows)});
            if (doc.size() != rows.length) {
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
            }
            //校验组织写权
            for (DynamicObject dy : doc) {
                Pair<Boolean, String> recordWritePermPair = CheckHelper.isCheckRecordWritePerm(getModelId(), dy.getString("entity.number"), dy.getString("myentity.number"), dy.getString("oppositeentity.number"));
                if (!recordWritePermPair.p1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前用户对组织 %s 无写权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin", new Object[0]), recordWritePermPair.p2));
                }
            }
            //差异方式为空表示分录已被删除
            boolean diffmode = doc.stream().anyMatch(e -> StringUtils.isEmpty(e.getString("diffmode")));
            if (diffmode) {
                throw new KDBizException(ResManager.loadKDString("分录已被删除，请重新对账。", "CheckMainPagePlugin_66", "fi-bcm-formplugin", new Object[0]));
            }
            boolean periodManage = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
            if (periodManage && !CheckHelper.isStatusAllOpen(Arrays.asList(rows), this, getModelId())) {
                return;
            }
            //智能合并流程状态校验
            checkAllInOneStatus(doc);
            // Groups the records with status 1 by entity, each value being a pair of template id
            // and record id. Records in any other status are left out.
            HashMultimap<Pair<Long, String>, Pair<Long, Long>> mulMap = HashMultimap.create();
            doc.forEach(e -> {
                if (e.getInt("status") == 1) {//未确认
                    mulMap.put(Pair.onePair(e.getLong("entity.id"), e.getString("entity.number")), Pair.onePair(e.getLong("checktmpl.id"), e.getLong("id")));
                }
            });
            if (mulMap.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("只能对启用状态的模板对应的未确认状态的对账记录进行差异处理。", "CheckMainPagePlugin_40", "fi-bcm-formplugin", new Object[0]));
            } else {
                StringBuilder msg = new StringBuilder();
                Map<String, Object> result = new HashMap<>(16);
                List<String> noTmpls = new ArrayList<>(16);            //没有适用模板的组织
                List<String> quoteLocked = new ArrayList<>(16);        //组织版本化未开启
                //是否执行异步任务
                if (isRunByTask) {
                    Map<String, Object> params = new HashMap<>(5);
                    // The task's CheckParam is seeded from one entity group, and the full multimap
                    // travels with it so that the task can cover every group.
                    CheckParam checkParam = this.getCheckParam(mulMap.asMap().keySet().iterator().next(), true);
                    checkParam.setDiffPair(diffPair);
                    params.put("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
                    params.put("mulEntityMap", ObjectSerialUtil.toByteSerialized(mulMap));
                    params.put("requestContext", RequestContext.get() != null ? ObjectSerialUtil.toByteSerialized(RequestContext.get()) : null);
                    CheckHelper.createTask(params, CheckUtil.getDiffPairName(diffPair), "kd.fi.bcm.business.check.task.BatchDiffProcessTask", "actionBatchDiffProcessClose", this);
                } else {
                    // The synchronous path checks each entity group with its own CheckParam
                    // limited to its record ids and automatic elimination off. Failure messages
                    // are collected and the result maps are merged.
                    mulMap.asMap().forEach((entityPair, ids) -> {
                        if (!ids.isEmpty()) {
                            CheckParam checkParam = getCheckParam(entityPair, true);
                            checkParam.put("checkRecordIds", ids.stream().map(e -> e.p2).collect(Collectors.toSet()));
                            checkParam.setIsAutoElim("0");
                            CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam), diffPair);
                            if (checkResult == null) {
                                return;
                            }
                            if ("fail".equals(checkResult.getErrorCode())) {
                                msg.append(checkResult.getMessage());
                                msg.append("\n");
                            } else {
                                //收集处理结果
                                if (checkResult.getData() instanceof Map) {
                                    result.putAll((Map<String, Object>) checkResult.getData());
                                }
                            }
                        }
                    });
                    // The "lockAdjustInfo" entry contributes its first message. For other entries,
                    // entities whose set contains -3 are listed in the no-template message, and
                    // those containing -4 in the versioning message.
                    for (Map.Entry<String, Object> entry : result.entrySet()) {
                        String entity = entry.getKey();
                        if ("lockAdjustInfo".equals(entity)) {
                            Set<String> flag = (Set<String>) entry.getValue();
                            msg.append(flag.iterator().next()).append("\n");
                            continue;
                        }
                        Set<Long> flag = (Set<Long>) entry.getValue();
                        if (flag.size() > 0) {
                            if (flag.stream().anyMatch(e -> e == -3)) {
                                noTmpls.add(entity);
                            }
                            if (flag.stream().anyMatch(e -> e == -4)) {
                                quoteLocked.add(entity);
                            }
                        }
                    }
                    //显示归类的组织编码，只显示五条数据
                    if (noTmpls.size() > 0) {
                        String notification = noTmpls.size() <= 5 ? Joiner.on(",").join(noTmpls) :
                                Joiner.on(",").join(noTmpls.subList(0, 5)) + "......";
                        msg.append(String.format(ResManager.loadKDString("如下组织没有分配已启用且适用当前有效期间的对账模板：%s", "CheckMainPagePlugin_83",
                                "fi-bcm-formplugin", new Object[0]), notification)).append("\n");
                    }
                    if (quoteLocked.size() > 0) {
                        String notification = quoteLocked.size() <= 5 ? Joiner.on(",").join(quoteLocked) :
                                Joiner.on(",").join(quoteLocked.subList(0, 5)) + "......";
                        msg.append(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s", "CheckMainPagePlugin_94",
                                "fi-bcm-formplugin", new Object[0]), notification)).append("\n");
                    }
                    refreshBillList(true);
                    if (msg.length() > 0) {
                        this.getView().showTipNotification(msg.toString());
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("批量差异处理已完成。", "CheckMainPagePlugin_41", "fi-bcm-formplugin", new Object[0]));
                    }
                    writeMultiLangLog(new OpNameMultiLangEnumBridge("差异处理", "CheckMainPagePlugin_99", "fi-bcm-formplugin", "differenceDisposal"),
                            new OPDescMultiLangEnumBridge("批量差异处理已完成。", "CheckMainPagePlugin_41", "fi-bcm-formplugin", null));
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择对账记录。", "CheckMainPagePlugin_42", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 对账报告导出操作
     */
    private void actionExport() {
        // The list view exports the selected records through CheckHelper, and the matrix view asks
        // the spread control to export an Excel file. Either way a success or failure operation
        // log is written.
        String selectValue = (String) getModel().getValue("reporttype");
        try {
            if ("1".equalsIgnoreCase(selectValue)) {
                BillList billlista = (BillList) this.getControl(ctl_billlistap);
                List<Long> idLists = billlista.getSelectedRows().stream().map(p -> (Long) p.getPrimaryKeyValue()).collect(Collectors.toList());
                if (idLists.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择对账记录。", "CheckMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                DynamicObjectCollection record = new DynamicObjectCollection();
                // Loads the export fields in batches, ordered like the list, so the file follows
                // the on-screen order within each batch.
                BatchProcessHelper.batchConsume(idLists, CheckHelper.getBatchQuerySize(), t -> record.addAll(QueryServiceHelper.query("bcm_checkrecord",
                        "checktmpl.name,entity.name,myentity.name,oppositeentity.name,myecmoney,mycvtpath,mycvtmoney,opecmoney,"
                                + "opcvtpath,opcvtmoney,cvtdifmoney,adjustnumber,diffmode,diffmethod,status,isautoelim,modifier.name,"
                                + "modifytime,id,myentity.number,oppositeentity.number,entity.number,checktmpl.number,entity.id,myentity.id,oppositeentity.id",
                        new QFilter[]{new QFilter(ID, QCP.in, t)},
                        "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc")));
                CheckHelper checkHelper = new CheckHelper();
                checkHelper.exportBillList(this.getView(), record, getPageCache().get(SHOW_STYLE), (String) getModel().getValue("createtype"), getModelId());
            } else {
                Map<String, Object> exportParams = new HashMap<String, Object>(16);
                exportParams.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("对账记录", "CheckMainPagePlugin_43", "fi-bcm-formplugin", new Object[0]));
                SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), spreadKey, exportParams);
            }
            writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", "export"),
                    new OPDescMultiLangEnumBridge("导出对账报告成功。", "CheckMainPagePlugin_45", "fi-bcm-formplugin", null));
        } catch (Exception e) {
            writeMultiLangLog(new OpNameMultiLangEnumBridge("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", "export"),
                    new OPDescMultiLangEnumBridge("导出对账报告失败。", "CheckMainPagePlugin_46", "fi-bcm-formplugin", null));
            log.error(ThrowableHelper.toString(e));
        }
    }

    /**
     * 抵销类型下拉框实现
     */
    private void setOffsetType() {
        // Offers "all" first, then every template catalog of the model except the root. The field
        // is reset to "all", which propertyChanged may later replace with the saved offset type.
        ComboEdit offsettype = this.getControl("offsettype");
        List<ComboItem> offsettypes = new ArrayList<ComboItem>(10);
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        qfBuilder.and("longnumber", "!=", "root");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_checktmplcatalog", "number,name", qfBuilder.toArray());
        offsettypes.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "CheckMainPagePlugin_79", "fi-bcm-formplugin", new Object[0])), "all"));
        for (DynamicObject dn : query) {
            offsettypes.add(new ComboItem(new LocaleString(dn.getString(NAME)), dn.getString(NUMBER)));
        }
        offsettype.setComboItems(offsettypes);
        getModel().setValue("offsettype", "all");
    }


    /**
     * 获取组织
     *
     * @param key
     * @return
     */
    private List<Pair<Long, String>> getOrgIds(String key) {
        // Expands each cached organisation by its scope through MembRangeItem and keeps members
        // whose view matches the selected one. The set removes duplicates across overlapping
        // scopes.
        Set<Pair<Long, String>> orgids = new HashSet<>(16);
        String orgString = getPageCache().get(key);
        Long cslschemeid = getModel().getValue("cslscheme") == null ? null : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
        // Without a view the user is warned but the expansion still runs, and members of any view
        // are then kept.
        if (cslschemeid == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“组织视图”。", "CheckMainPagePlugin_98", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isNotEmpty(orgString)) {
            List<?> orgList = SerializationUtils.fromJsonStringToList(orgString, Map.class);
            String modelNum = MemberReader.findModelNumberById(this.getModelId());
            for (Object org : orgList) {
                Map<String, String> map = (Map<String, String>) org;
                // 按范围展开组织成员，并按组织视图过滤
                new MembRangeItem("bcm_entitymembertree", Long.valueOf(Long.parseLong(map.get(ID))), map.get(NUMBER), Integer.parseInt(map.get("scope")),
                        !StringUtils.isEmpty(map.get("pid")), Long.valueOf(this.getModelId())).matchItems(e -> {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, e.id);
                    if (cslschemeid == null || cslschemeid.equals(node.getProperty("cslscheme.id"))) {
                        orgids.add(Pair.onePair(e.id, e.number));
                    }
                });
            }
        }
        return new ArrayList<>(orgids);
    }

    /**
     * 获取有效的组织
     *
     * @param key key
     * @return List<Pair < Long, String>>
     */
    private List<Pair<Long, String>> getOrgIdsByVersion(String key) {
        // 这是耗时步骤,如果一个请求需要频繁调用,可以通过此方法缓存结果
        return (List<Pair<Long, String>>) ThreadCache.get(String.format("CHECK_ORGID_VERDION_%s", key), () -> {
            List<Pair<Long, String>> myOrgIds = getOrgIds(key);
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            DynamicObject year = (DynamicObject) getModel().getValue("year");
            DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            if (myOrgIds.size() > 0 && model != null && year != null && scene != null && period != null) {
                List<DynamicObject> allFilterOrg = findAllParentOrgs(model.getLong("id"), myOrgIds.stream().map(e -> e.p1).collect(Collectors.toList()));
                FilterOrgStructParam orgParam = new FilterOrgStructParam(model.getLong("id"), scene.getLong(ID), year.getString(NUMBER), period.getLong("id"));
                orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
                //按合并组织结构过滤
                EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, allFilterOrg);
                Set<Long> effectOrgIds = allFilterOrg.stream().map(e -> e.getLong(ID)).collect(Collectors.toSet());
                myOrgIds.removeIf(e -> !effectOrgIds.contains(e.p1));
            }
            return myOrgIds;
        });
    }

    /**
     * 组织权限判断过滤
     *
     * @param isRemoveReadOnly isRemoveReadOnly
     * @param key              key
     * @return Pair<List < Pair < Long, String>>, StringBuilder>
     */
    private Pair<List<Pair<Long, String>>, StringBuilder> filterCompanyByPerm(boolean isRemoveReadOnly, String key) {
        // Starts from the version-filtered organisations and removes those without permission, and
        // for isRemoveReadOnly also read-only ones and, on the own side, leaves. The message lists
        // the skipped numbers and ends with a note that they were skipped.
        List<Pair<Long, String>> orgIds = getOrgIdsByVersion(key);
        List<Pair<Long, String>> result = new ArrayList<>(orgIds);
        StringBuilder msg = new StringBuilder();
        boolean isRemoveLeaf = isRemoveReadOnly && "myorg".equals(key);
        if (isRemoveLeaf) {
            String modelNum = MemberReader.findModelNumberById(getModelId());
            Set<Pair<Long, String>> leafEntitys = result.stream().filter(e ->
                    MemberReader.findEntityMemberById(modelNum, e.p1).isLeaf()).collect(Collectors.toSet());
            if (!leafEntitys.isEmpty()) {
                result.removeAll(leafEntitys);
                // At most five leaf numbers are shown, followed by "..." when there are more.
                String leafOrgNums = leafEntitys.size() > 5 ?
                        Joiner.on(",").join(
                                new ArrayList<>(leafEntitys).subList(0, 5).stream().map(e -> e.p2).collect(Collectors.toSet())
                        ) + "..." :
                        Joiner.on(",").join(leafEntitys.stream().map(e -> e.p2).collect(Collectors.toSet()));
                msg.append(String.format(ResManager.loadKDString("如下明细组织 %s 不能直接生成对账并抵销报告,",
                        "CheckMainPagePlugin_106", "fi-bcm-formplugin", new Object[0]), leafOrgNums));
            }
        }
        Set<Pair<Long, String>> noPermOrg = new HashSet<>(16);
        Set<Pair<Long, String>> readOnlyOrg = new HashSet<>(16);
        Set<Long> allOrgIds = result.stream().map(e -> e.p1).collect(Collectors.toSet());
        PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
        Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
        Set<Long> noPermSet = permissionService.matchNoPermMembers(entityDimensionId, "bcm_entitymembertree", allOrgIds);
        Set<Long> readOnlyPermSet = permissionService.matchReadPermMembers(entityDimensionId, "bcm_entitymembertree", allOrgIds);
        // An organisation without permission is counted only as such, even if it also appears in
        // the read-only set.
        for (Pair<Long, String> orgId : result) {
            if (noPermSet.contains(orgId.p1)) {
                noPermOrg.add(orgId);
                continue;
            }
            if (readOnlyPermSet.contains(orgId.p1)) {
                readOnlyOrg.add(orgId);
            }
        }
        // 无权限过滤
        if (noPermOrg.size() > 0) {
            result.removeAll(noPermOrg);
            String nopermOrgNums = Joiner.on(",").join(noPermOrg.stream().map(e -> e.p2).collect(Collectors.toSet()));
            msg.append(String.format(ResManager.loadKDString("当前用户对组织 %s 无权,", "CheckMainPagePlugin_71", "fi-bcm-formplugin", new Object[0]), nopermOrgNums));
        }
        if (readOnlyOrg.size() > 0 && isRemoveReadOnly) {
            result.removeAll(readOnlyOrg);
            String readonlyOrgNums = Joiner.on(",").join(readOnlyOrg.stream().map(e -> e.p2).collect(Collectors.toSet()));
            msg.append(String.format(ResManager.loadKDString("当前用户对组织 %s 只读,", "CheckMainPagePlugin_72", "fi-bcm-formplugin", new Object[0]), readonlyOrgNums));
        }
        if (msg.length() > 0) {
            msg.append(ResManager.loadKDString("已跳过上述组织的操作。", "CheckMainPagePlugin_73", "fi-bcm-formplugin", new Object[0]));
        }
        return Pair.onePair(result, msg);
    }

    private void loadPageRowFromDB() {
        // Applies the stored page size, then removes the adjustment columns from the user's saved
        // column settings for the main list and the detail list, so that their visibility stays
        // under beforeCreateListColumns.
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        ListUserConfig listUserConfig = ListUserConfig.retrieve(billList.getBillFormId());
        if (listUserConfig != null) {
            billList.setPageRow(listUserConfig.getPageRows());
        }
        //对账报告
        String key = "bcm_checkmainpage.bcm_checkrecord.billlistap";
        String setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), key);
        if (!StringUtils.isEmpty(setting)) {
            JSONArray array = JSON.parseArray(setting);
            array.removeIf(e -> adjColumns.contains(((JSONObject) e).getString("listFieldKey")));
            UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), key, array.toJSONString());
        }
        //明细对账报告
        key = "bcm_checkrecord";
        setting = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), key);
        if (!StringUtils.isEmpty(setting)) {
            JSONArray array = JSON.parseArray(setting);
            array.removeIf(e -> adjColumns.contains(((JSONObject) e).getString("listFieldKey")));
            UserConfigServiceHelper.setSetting(Long.parseLong(RequestContext.get().getUserId()), key, array.toJSONString());
        }
    }

    /**
     * 校验所选合并节点的智能合并流程状态，已提交则不允许操作
     *
     * @param dos
     */
    private void checkAllInOneStatus(DynamicObjectCollection dos) {
        // Needs the year, period, scenario and model. It checks archiving, then throws for the
        // first entity whose process has already been submitted, naming its number and name.
        Pair<Long, String> year = getPairByCtl("year");
        Pair<Long, String> period = getPairByCtl("period");
        Pair<Long, String> scene = getPairByCtl("scenario");
        Pair<Long, String> model = getPairByCtl("model");
        if (year != null && period != null && scene != null && model != null) {
            CheckHelper.isExistArchiving(getModelId(), scene.p2, year.p2, period.p2);
            // Maps each entity number to its name for the message. Duplicate numbers keep the
            // later name.
            Map<String, String> nameMap = 
                    dos.stream().collect(Collectors.toMap(e -> e.getString("entity.number"), e -> e.getString("entity.name"), (k1, k2) -> k2));
            // 流程状态校验-不用权限校验
            Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(model.p1,
                    dos.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet()),
                    scene.p1, year.p1, period.p1);
            //判断是否已提交
            for (Map.Entry<String, Boolean> entry : orgStatus.entrySet()) {
                if (entry.getValue()) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("合并节点 %1$s %2$S 智能合并默认币流程状态已提交，不允许操作对账分录数据。",
                                    "CheckMainPagePlugin_80",
                                    "fi-bcm-formplugin", new Object[0]), entry.getKey(), nameMap.get(entry.getKey())));
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "CheckMainPagePlugin_76", "fi-bcm-formplugin", new Object[0]));
        }
    }
}
