/*
 * Runs a two-mode data query form: extended-data queries fill a ReportList, and multidimensional
 * (OLAP) queries open a result tab built from one generated text field per model dimension. Most
 * state lives in the page cache: each selector's key stores its JSON list of chosen members. The
 * OLAP field-key → DimensionScope map, the model's dimensions, the field mappings, the extended
 * models and the current scheme id are cached there too. A typical path is: choose a model, fill
 * the scheme combo, then overlay either the selected scheme or the defaults. The query button
 * validates input, builds columns or parameters, runs the query and caches a light-analytics
 * snapshot, which the analysis button later opens in a new tab. Schemes are saved to
 * bcm_analyticsscheme_base, with one entry row for each selected member range.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.DataQueryAnalyticsHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AnalyticsQueryTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dataquery.QueryDataTabManger;
import kd.fi.bcm.formplugin.dataquery.QueryDataTabMangerCache;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.intergration.util.EADataPushUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 数据查询分析：拓展数据查询与多维数据查询，可保存查询方案并跳转轻分析
 */
public class DataQueryAnalyticsPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, BCMBaseFunction, DynamicPage, MainPage {

    /**
     * Used only to log exceptions that are caught while selecting all report rows and while
     * decoding the analytics snapshot.
     */
    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DataQueryAnalyticsPlugin.class);


    private final static String DEFAULTIMAGEPANELAP = "defaultimagepanelap";
    /**
     * Prefix of the generated OLAP field keys, such as "multiaccount". Code strips it with
     * substring(5), because replace("mul", "") would turn "multiaccount" into "tiaccount".
     */
    private final static String SING_PREFIX = "multi";
    /**
     * Prefix of the extended-query selector keys, such as "mulentity". Code strips it with replace
     * or substring(3), which gives "entity".
     */
    private final static String MUL_PRE = "mul";
    /**
     * Suffix for the report column keys of fixed dimensions. For example, "mulscenario" becomes
     * "scenario" and then the column "scenario_fix".
     */
    private final static String FIX_SUF = "_fix";
    private final static String STRETCH_BTN = "stretch";
    private final static String RETRACT_BTN = "retract";
    private final static String RESET_BTN = "reset";
    private final static String QUERY_BTN = "query";
    private final static String REFERSH_BTN = "refresh";
    private final static String EXPORT_EXCEL = "exportexcel";
    private final static String SCHEME_LIST = "schemelist";
    private final static String ADD_SCHEME = "addscheme";
    private final static String SAVE_SCHEME = "savescheme";
    private final static String SAVE_AS_SCHEME = "saveasscheme";

    /**
     * AP或者控件
     */
    protected final static String ORG = "org";
    /**
     * Field key of the model (体系) basedata. It also serves as the "model" property name in
     * QFilters and as the key in the query's custom parameters.
     */
    protected final static String MODEL_DY = "model";
    protected final static String FILTER_SCHEME = "filterscheme";
    /**
     * Holds the query type. Each branch compares this value with AnalyticsQueryTypeEnum.ExtData's
     * index; any other value takes the OLAP path.
     */
    protected final static String COMBO_FIELD = "combofield";
    protected final static String EXT_MODEL = "extmodel";
    protected final static String FILTER_AP = "filterap";
    protected final static String OLAP_PANEL_AP = "olappanelap";
    protected final static String OLAP_FILTER_AP = "olapfilterap";
    protected final static String EXT_FILTER_AP = "extfilterap";
    protected final static String LIGHT_ANALYTICS_AP = "lightanalyticsap";
    protected final static String REPORT_LIST_AP = "reportlistap";
    protected final static String LIST_AP = "listap";
    protected final static String OPEN_AP = "openap";
    protected final static String CLOSE_AP = "cloap";
    protected final static String OPEN_LABLE_AP = "openlabelap";
    protected final static String CLO_LABLE_AP = "clolabelap";
    protected final static String HEIG_FILTER_AP = "highfilterap";
    protected final static String MUL_SCENE_F7 = "mulscenario";
    protected final static String MUL_YEAR_F7 = "mulyear";
    protected final static String MUL_PERIOD_F7 = "mulperiod";
    protected final static String MUL_CURRENCY_F7 = "mulcurrency";
    protected final static String MUL_ENTITY_F7 = "mulentity";
    protected final static String AUDITTRAIL_F7 = "audittrail";
    protected final static String PROCESS_F7 = "process";
    protected final static String LIST_MODEL = "listmodel";
    protected final static String ANALYSIS_MODEL = "analysismodel";
    /**
     * Page cache key for the serialized map from OLAP field key to DimensionScope. The string
     * literal "f7MapCacheKey" used elsewhere in the class refers to the same entry.
     */
    private final static String f7MapCACHEKEY = "f7MapCacheKey";
    private final static String FILTER_GRID_AP = "filtergridap";
    /**
     * Measure sent as "measures" to the OLAP result tab and as "fmoney" in the OLAP analytics
     * snapshot.
     */
    private final static String FMONEY = "FMONEY";
    private final static String RESULT_PANEL_AP = "resultpanelap";
    /**
     * 页面缓存
     */
    private final static String SCHEME_ID_KEY = "scheme_id_key";
    /**
     * Page cache key for the serialized dimension rows of the current model. The entry is removed
     * on each model switch or scheme load, so getAllDimensions queries them again.
     */
    private final static String BCM_DIMENSION_DATA = "bcm_dimension_data";

    /**
     * Entry collection of a saved scheme. Each row holds comdimension (dimension id), commembid
     * (member id), range and pid.
     */
    private final static String ENTRY_ENTITY = "commembentry";

    /**
     * 单维度F7
     */
    private final static List<String> SINGLE_TREE_F7 = Lists.newArrayList(AUDITTRAIL_F7, PROCESS_F7);

    /**
     * The five extended-query selectors. Each key is also the page cache key for its JSON
     * selection and the CloseCallBack action id. Iteration order of this HashSet is not fixed, so
     * it decides column order and which missing dimension is reported first.
     */
    private final static Set<String> MULTI_DIM_KEYS = Sets.newHashSet(MUL_SCENE_F7, MUL_YEAR_F7, MUL_PERIOD_F7, MUL_CURRENCY_F7, MUL_ENTITY_F7);

    /**
     * 必须输入的维度
     */
    private final static List<String> MUSTINPUT = Arrays.asList("Entity", "Account", "Scenario", "Year", "Period");

    /**
     * 单维度F7
     */
    protected final static String F7KEY2DIM = "f7Key2Dim";
    /**
     * 记录F7控件
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap(16);

    /**
     * 维度与关联字段的映射 mapping - > dimNum
     */
    private Map<String, String> mappedToCol = new HashMap<>(16);

    /**
     * 可选条件
     */
    private Set<String> conditions = Sets.newHashSet("67", "17", "59");

    /**
     * 查询标签管理功能
     */
    private QueryDataTabManger queryDataTabManger;

    /**
     * Created in initialize over the page cache, so the tab manager survives across requests.
     * getQueryDataTabManger reads from it and cacheQueryDataTabManger writes back to it.
     */
    protected QueryDataTabMangerCache queryDataTabMangerCache;

    @Override
    public void initialize() {
        super.initialize();
        // Registers the process and audit-trail controls as COMMON single-member F7s before
        // onGetControl is asked for them.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(SINGLE_TREE_F7, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map); // 初始化单一的单维度成员F7

        // The list and analysis Vector buttons are handled in click, which passes their key to
        // jumpIntoAnalysis.
        Vector listModel = this.getControl(LIST_MODEL);
        listModel.addClickListener(this);

        Vector analysisModel = this.getControl(ANALYSIS_MODEL);
        analysisModel.addClickListener(this);

        // When an earlier request generated a dynamic page, its controls are bound again to this
        // request's view so that findElementBySign can resolve them.
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
        // Must exist before getQueryDataTabManger or cacheQueryDataTabManger runs, because both
        // use it without a null check.
        queryDataTabMangerCache = new QueryDataTabMangerCache(getPageCache());
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl(MODEL_DY);
        // The model F7 gets the list filter from beforeF7Select. The extended-model control is
        // optional on the form, so it is guarded.
        basedataEdit.addBeforeF7SelectListener(this);
        BasedataEdit extendModel = this.getControl(EXT_MODEL);
        if (extendModel != null) {
            extendModel.addBeforeF7SelectListener(this);
        }


        // 流程 ，和 审计跟踪
        BasedataEdit proBdData = this.getControl(PROCESS_F7);
        // Process and audit-trail F7s are limited in beforeF7Select to checked, enabled members of
        // the current model.
        proBdData.addBeforeF7SelectListener(this);
        BasedataEdit audiBdData = this.getControl(AUDITTRAIL_F7);
        audiBdData.addBeforeF7SelectListener(this);

        // Toolbar items go to itemClick. The selector fields, panel toggles and scheme buttons
        // below go to click.
        addItemClickListeners("toolbarap");
        addClickListeners(MUL_SCENE_F7, MUL_YEAR_F7, MUL_PERIOD_F7,
                MUL_CURRENCY_F7, MUL_ENTITY_F7, OPEN_AP, CLOSE_AP, STRETCH_BTN, RETRACT_BTN, RESET_BTN, QUERY_BTN, OPEN_LABLE_AP,
                CLO_LABLE_AP, ADD_SCHEME, SAVE_SCHEME, SAVE_AS_SCHEME);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String f7Key = e.getKey();
        // Kept apart from f7Key because buildSingleF7 may swap f7Key for an alias, while the built
        // control is cached under the original page key.
        String pagekey = e.getKey();
        if (getPage(getView()) != null) {
            // Resolution order: an element of the generated page first; then a key registered as a
            // single-member F7. Elements of type TextEditElement get a fresh TextEdit with a click
            // listener, so a click reaches the OLAP branch of click and opens the member selector.
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(getModel());
                edit.setView(getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if (c != null) {
                // Other page elements supply their own control for this view.
                e.setControl(c.getControl(getView()));
            } else if (getDimKeysFromCache().containsKey(f7Key)) {
                buildSingleF7(e, f7Key, pagekey);
            }
        } else if (getDimKeysFromCache().containsKey(f7Key)) {
            buildSingleF7(e, f7Key, pagekey);
        }
    }

    /**
     * 设置体系、拓展模型、流程和审计跟踪F7的过滤条件
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The event source is always one of the BasedataEdit controls registered in
        // registerListener.
        String key = ((BasedataEdit) evt.getSource()).getKey();
        if (MODEL_DY.equals(key)) {
            // The constant check always passes, so this branch runs whenever the model control
            // exists on the form.
            if (StringUtils.isNotEmpty(MODEL_DY) && getControl(MODEL_DY) != null) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                // The control's own QFilters are extended with ModelUtil's filters. The combined
                // list then replaces the list filter of the popup.
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL_DY)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        } else if (EXT_MODEL.equals(key)) {
            // Extended models are limited to the chosen model and to non-equity group types.
            // Without a model the popup is cancelled and a tip is shown.
            Object model = this.getModel().getValue(MODEL_DY);
            if (model != null) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(new QFilter("model", "=", ((DynamicObject) model).getLong("id")),
                        new QFilter("extendsgroup.grouptype", "in", getNoEquityExtendGroupType())), null));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0",
                        "fi-bcm-formplugin", new Object[]{}));
                evt.setCancel(true);
            }
        } else if (PROCESS_F7.equals(key) || AUDITTRAIL_F7.equals(key)) {
            List<QFilter> customQFilters = evt.getCustomQFilters();
            // Process and audit-trail members must belong to the current model, be in checked
            // status and be enabled.
            QFilter qf = new QFilter(MODEL_DY, "=", getModelId());
            qf.and("status", "=", StatusEnum.Checked.toString());
            qf.and("enable", "=", "1");
            customQFilters.add(qf);

        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the user's previous selection. When it is null or "0", the form
        // stays without a model, and panels and schemes are not initialised.
        final String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL_DY);
        if (modelId == null || modelId.equals("0")) {
            return;
        }
        // 设置模型
        this.getModel().setValue(MODEL_DY, modelId);
        // KEY_MODEL_ID is later passed to the member selectors by openDimF7View and refreshed by
        // showExtMultiF7.
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        setVisiableOfPanelAp();
        // Loads the permitted schemes and sets the isHaveScheme flag, which beforeBindData and
        // afterBindData branch on.
        setCombsValueOfScheme(null);
        this.getView().setVisible(Boolean.FALSE, DEFAULTIMAGEPANELAP);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // With a scheme selected, its query type and extended model are applied without firing
        // propertyChanged, so the combo-field handler does not reset the page. An extmodel of 0
        // means the scheme stored no extended model.
        if (Boolean.TRUE.toString().equals(getPageCache().get("isHaveScheme"))) {
            // 按当前方案赋值查询方式和拓展模型
            QFilter qf = new QFilter(MODEL_DY, "=", getModelId());
            qf.and("number", "=", getModel().getValue(FILTER_SCHEME));
            DynamicObject dyn = QueryServiceHelper.queryOne("bcm_analyticsscheme_base", "id, combofield, extmodel", qf.toArray());
            if (dyn != null) {
                updateFieldValueNoProperty(COMBO_FIELD, dyn.getString("combofield"));
                if (dyn.getLong("extmodel") != 0) {
                    updateFieldValueNoProperty(EXT_MODEL, dyn.getLong("extmodel"));
                }
            }
        }
        // 设置高级过滤
        this.setHighFilter();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (Boolean.TRUE.toString().equals(getPageCache().get("isHaveScheme"))) {
            // Scheme case: all selections, the query type and the high filter come from the
            // scheme.
            overValueByScheme((String) getModel().getValue(FILTER_SCHEME));
            this.getView().updateView(EXT_FILTER_AP);
        } else {
            // No-scheme case: the default extended model is set and the OLAP fields are generated,
            // whatever the query type. The visibility set by propertyChangedOfCombField decides
            // which panel shows.
            DynamicObject defaultExtendModel = getDefaultExtendModel(String.valueOf(getModelId()));
            if (defaultExtendModel != null) {
                this.getModel().setValue(EXT_MODEL, defaultExtendModel);
            }
            // choise_model records the view in use; setVisibleOfAnalysis updates it later.
            getPageCache().put("choise_model", LIST_MODEL);

            // 生成多维查询的维度F7
            createMutiF7();
            this.setHighFilter();
            this.setFilterGridName();
        }
        // The list view is always shown after binding.
        setVisibleOfAnalysis(LIST_MODEL);
    }

    /**
     * 将报表分录中的维度成员编码拼接上成员名称
     *
     * @param packageDataEvent
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);

        DynamicObject rowData = packageDataEvent.getRowData();
        // Maps a report column key to a dimension number. It is built once in getMappedToCol and
        // cleared when the filter grid resets.
        Map<String, String> mappedToCol = this.getMappedToCol();
        for (Map.Entry<String, String> entry : mappedToCol.entrySet()) {
            String field = entry.getKey();
            String entityNum = entry.getValue();
            String modelNum = MemberReader.findModelNumberById(getModelId());
            if (StringUtils.isNotEmpty(rowData.getString(field))) {
                // Looks up each non-empty cell as a member number of the mapped dimension. A miss
                // returns the NotFoundTreeNode sentinel, compared by identity, and the cell is
                // left unchanged.
                IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, entityNum, rowData.getString(field));
                // 找不到会返回一个空的
                if (member != IDNumberTreeNode.NotFoundTreeNode) {
                    // 组织编码含“_”时带上父级名称
                    if (entityNum.equals(SysDimensionEnum.Entity.getNumber()) && rowData.getString(field).contains("_")) {
                        // Entity values containing "_" are parent_child pairs, as built in
                        // getDimParamValues. For example, "E01_E02" is shown as "E01_E02 |
                        // ParentName_ChildName".
                        rowData.set(field, rowData.getString(field) + " | " + member.getParent().getName() + "_" + member.getName());
                    } else {
                        rowData.set(field, rowData.getString(field) + " | " + member.getName());
                    }
                }
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 权限控制
        String opkey = evt.getItemKey();
        // Outside EPM, the operation permission is checked before any toolbar action runs.
        if (!this.isEPM()) {
            this.checkPerm(opkey);
        }
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case REFERSH_BTN:
                refresh();
                break;
            case EXPORT_EXCEL:
                exportExcel();
                break;
            case SCHEME_LIST:
                showSchemeList(itemKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The five extended selectors open a member selector only after an extended model is
        // chosen, because the query needs one.
        if (MULTI_DIM_KEYS.contains(key)) {
            if (getModel().getValue(EXT_MODEL) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择拓展模型。", "DataQueryAnalyticsPlugin_0",
                        "fi-bcm-formplugin", new Object[]{}));
                return;
            }
            openDimF7View(key);
        } else if (ANALYSIS_MODEL.equals(key) || LIST_MODEL.equals(key)) {
            jumpIntoAnalysis(key);
        } else if (QUERY_BTN.equals(key)) {
            // The query type decides the query. A value other than the extended-data index runs
            // the OLAP query.
            String value = (String) this.getModel().getValue(COMBO_FIELD);
            if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(value)) {
                queryExtData();
            } else {
                queryOlapData();
            }
        } else if (RESET_BTN.equals(key)) {
            // Reset clears the high-filter grid and rebuilds its fields for the current query
            // type.
            updateFilterGrid();
        } else if (OPEN_AP.equals(key) || OPEN_LABLE_AP.equals(key)) {
            // The filter panel open and close buttons and labels toggle the panel and swap which
            // button is visible. Stretch and retract do the same for the high-filter panel.
            getView().setVisible(Boolean.TRUE, FILTER_AP, CLOSE_AP);
            getView().setVisible(Boolean.FALSE, OPEN_AP);
        } else if (CLOSE_AP.equals(key) || CLO_LABLE_AP.equals(key)) {
            getView().setVisible(Boolean.FALSE, FILTER_AP, CLOSE_AP);
            getView().setVisible(Boolean.TRUE, OPEN_AP);
        } else if (STRETCH_BTN.equals(key)) {
            getView().setVisible(Boolean.TRUE, HEIG_FILTER_AP, RETRACT_BTN);
            getView().setVisible(Boolean.FALSE, STRETCH_BTN);
        } else if (RETRACT_BTN.equals(key)) {
            getView().setVisible(Boolean.FALSE, HEIG_FILTER_AP, RETRACT_BTN);
            getView().setVisible(Boolean.TRUE, STRETCH_BTN);
        } else if (ADD_SCHEME.equals(key)) {
            // Add and save-as both open the scheme dialog; addScheme tells them apart by key.
            addScheme(key);
        } else if (SAVE_SCHEME.equals(key)) {
            saveExistScheme();
        } else if (SAVE_AS_SCHEME.equals(key)) {
            addScheme(key);
        } else {
            // 处理非固定的 F7 的 各项开启 和 展示
            List<String> dimNums = (List<String>) getDims().get("dimsUpperCase");
            String dimLowNum = key.substring(5);
            Optional<String> dimOp = dimNums.stream().filter(x -> x.equalsIgnoreCase(dimLowNum)).findFirst();
            if (dimOp.isPresent()) {
                // The member selector's close callback uses this same key and comes back through
                // the OLAP branch of closedCallBack.
                showExtMultiF7(key, dimOp.get()); // 展示成员F7
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The action id is the selector key that opened the popup, so results go back to the field
        // of the same name.
        if (MULTI_DIM_KEYS.contains(actionId)) {
            getAndSetExtF7Value(actionId, evt);
        } else if ("close".equals(actionId)) {
            this.getView().close();
        } else if (ADD_SCHEME.equals(actionId) || SAVE_AS_SCHEME.equals(actionId)) {
            // Both add and save-as persist a new scheme record from the dialog's return data.
            handleSaveScheme(evt, actionId);
        } else if (SCHEME_LIST.equals(actionId)) {
            schemeListCloseBackEvt(evt);
        } else {
            // 多维查询维度对应的F7
            List<String> dimNums = (List<String>) getDims().get("dimsUpperCase");
            // Same key convention as click: strip "multi" and match a dimension number ignoring
            // case.
            String dimLowNum = actionId.substring(5);
            Optional<String> dimOp = dimNums.stream().filter(x -> x.equalsIgnoreCase(dimLowNum)).findFirst();
            if (dimOp.isPresent()) {
                getAndSetOlapF7Value(actionId, evt);
            } else {
                // For any other callback, a returned map with status "ok" resets the query type to
                // "0"; any other status closes the form.
                Object returnData = evt.getReturnData();
                if (returnData != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) evt.getReturnData();
                    if ("ok".equals(map.get("status"))) {
                        this.getModel().setValue(COMBO_FIELD, "0");
                    } else {
                        this.getView().close();
                    }
                }
            }
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        // Key set of the generated OLAP fields, for example {"multientity", "multiaccount"}, used
        // to recognise a cleared OLAP field.
        Set<String> dimNums = ((List<String>) getDims().get("dims")).stream().map(x -> SING_PREFIX + x).collect(Collectors.toSet());
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 兼容用户在输入框上，直接删除的时候
        if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
            if (MULTI_DIM_KEYS.contains(name)) {
                getPageCache().remove(name);
            } else if (dimNums.contains(name)) {
                // 清空Olap模型
                String f7MapCache = getPageCache().get(f7MapCACHEKEY);
                if (StringUtils.isNotEmpty(f7MapCache)) {
                    @SuppressWarnings("unchecked")
                    Map<String, DimensionScope> multiF7Map = (Map<String, DimensionScope>) deSerializedBytes(f7MapCache);
                    if (multiF7Map != null) {
                        DimensionScope dimensionScope = multiF7Map.get(name);
                        if (dimensionScope != null) {
                            dimensionScope.clear();
                            getPageCache().remove(name);
                            getPageCache().put(f7MapCACHEKEY, toByteSerialized(multiF7Map));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case MODEL_DY:
                // Model switch: all caches and selections are reset and the scheme combo is
                // reloaded.
                updateModel(e);
                break;
            case EXT_MODEL:
                // A new extended model changes which columns can be filtered, so the grid is
                // rebuilt.
                updateFilterGrid();
                break;
            case COMBO_FIELD:
                propertyChangedOfCombField();
                break;
            case FILTER_SCHEME:
                // Picking a scheme in the combo reloads the whole page state from that scheme.
                overValueByScheme((String) this.getModel().getValue(FILTER_SCHEME));
                break;
            default:
                break;
        }
    }

    /**
     * 导出前处理：
     * 1. 只勾选了部分行时，只导出选中的行。
     * 2. 维度字段转成 编码 | 名称。
     *
     * @param exportColumns
     * @param data
     * @param numberFormatProvider
     */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        ReportList reportList = this.getControl(REPORT_LIST_AP);
        // fetch the index selected rows, fetch the first page, page rows size
        ArrayList selRows = (ArrayList) reportList.getEntryState().get("selRows");
        int pageRows = reportList.getEntryState().getPageRows();
        if (!data.isEmpty() && !selRows.isEmpty() && pageRows != selRows.size()) {
            Iterator dataIterator = data.iterator();
            while (dataIterator.hasNext()) {
                DynamicObject dyo = (DynamicObject) dataIterator.next();
                int fseq = (Integer) dyo.get("fseq");
                if (!selRows.contains(fseq)) {
                    dataIterator.remove();
                }
            }
        }

        // Export always writes "member number | member name" from the tree. This differs from
        // packageData, which keeps the raw cell text and uses the parent name for entity pairs.
        Map<String, String> mappedToCol = this.getMappedToCol();
        for (DynamicObject rowData : data) {
            for (Map.Entry<String, String> entry : mappedToCol.entrySet()) {
                String field = entry.getKey();
                String entityNum = entry.getValue();
                String modelNum = MemberReader.findModelNumberById(getModelId());
                // 对单维度根据字段映射过去的拼接成 code ｜ name
                if (StringUtils.isNotEmpty(rowData.getString(field))) {
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, entityNum, rowData.getString(field));
                    // 找不到会返回一个空的
                    if (member != IDNumberTreeNode.NotFoundTreeNode) {
                        rowData.set(field, member.getNumber() + " | " + member.getName());
                    }
                }
            }
        }
        this.writeLog(ResManager.loadKDString("导出", "ExtendDataRptFormPlugin_7",
                "fi-bcm-formplugin", new Object[]{}), ResManager.loadKDString("导出拓展数据成功", "ExtendDataRptFormPlugin_8",
                "fi-bcm-formplugin", new Object[]{}));
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // When the query leaves an "amount" in the thread cache, it is copied to the page cache
        // under "total" for later requests.
        Object amount = ThreadCache.get("amount");
        if (amount != null) {
            getPageCache().put("total", amount.toString());
        }
        this.writeLog(ResManager.loadKDString("查询", "ExtendDataRptFormPlugin_9",
                "fi-bcm-formplugin", new Object[]{}), ResManager.loadKDString("查询拓展数据成功", "ExtendDataRptFormPlugin_10",
                "fi-bcm-formplugin", new Object[]{}));
    }

    /**
     * 组装拓展数据查询的参数
     *
     * @param queryParam
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        // 拓展模型的
        customParam.put("extendsModel", getExtendsModel(((DynamicObject) getModel().getValue(EXT_MODEL)).getLong("id")));
        // 维度成员
        Map<String, Object> dim2Mems = new HashMap<>(16);
        // Each extended selector with a cached selection is expanded to concrete member numbers by
        // getAllMembersOfScope. Empty selections are skipped, and verifyExtQuery has already
        // rejected them.
        for (String multiDimKey : MULTI_DIM_KEYS) {
            String multiStr = getPageCache().get(multiDimKey);
            if (StringUtils.isNotEmpty(multiStr)) {
                @SuppressWarnings("unchecked")
                List<Map<String, String>> results = (List<Map<String, String>>) SerializationUtils.fromJsonString(multiStr, List.class);
                this.getAllMembersOfScope(multiDimKey, this.getModelId(), results, dim2Mems);
            }
        }
        // Process and audit trail are passed as single member numbers; verifyExtQuery has ensured
        // both are set.
        dim2Mems.put(PROCESS_F7, ((DynamicObject) this.getModel().getValue(PROCESS_F7)).getString("number"));
        dim2Mems.put(AUDITTRAIL_F7, ((DynamicObject) this.getModel().getValue(AUDITTRAIL_F7)).getString("number"));
        customParam.put("dim2Mems", dim2Mems);
        customParam.put(MODEL_DY, this.getModel().getValue(MODEL_DY)); // 体系
        // 拓展模型查询高级过滤
        QFilter highFilter = this.getExtHighQFilter();
        // When the grid has conditions, its QFilter replaces the report filter's QFilters with a
        // single element.
        if (highFilter != null) {
            queryParam.getFilter().setQFilters(Collections.singletonList(highFilter));
        }
    }


    /**
     * 体系切换时重置缓存、方案和维度
     */
    private void updateModel(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Clearing the model is not allowed: the old value is put back, and the rest of the switch
        // logic is skipped.
        if (newValue == null) {
            this.setValue(MODEL_DY, oldValue);
        } else {
            // 体系切换，清除线程缓存的体系ID
            ThreadCache.remove("getModelId");
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL_DY);
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            // The query-done flags are cleared, so jumping to analytics requires a new query under
            // the new model.
            getPageCache().remove("ext_query");
            getPageCache().remove("olap_query");
            this.handlePageCache(modelId);
            this.setCombsValueOfScheme(null);
            // With no scheme under the new model, the page falls back to defaults. In OLAP mode
            // the dimension fields are generated again; in extended mode the default extended
            // model is set, which fires propertyChanged and rebuilds the grid.
            if (Boolean.FALSE.toString().equals(getPageCache().get("isHaveScheme"))) {
                String queryType = (String) getModel().getValue(COMBO_FIELD);
                if (AnalyticsQueryTypeEnum.OlapData.getIndex().equals(queryType)) {
                    createMutiF7();
                } else {
                    // 默认拓展模型
                    DynamicObject defaultExtendModel = this.getDefaultExtendModel(modelId);
                    this.getModel().setValue(EXT_MODEL, defaultExtendModel);
                }
            }
        }
    }

    /**
     * 将选择的成员范围展开为成员编码
     *
     * @param dimNum
     * @param modelId
     * @param results
     * @param dim2Mems
     */
    private void getAllMembersOfScope(String dimNum, long modelId, List<Map<String, String>> results, Map<String, Object> dim2Mems) {
        // Collects member numbers in memNums, ids in entIds and an id → number map in id2Nums
        // across all selected rows; duplicates across rows are not removed from memNums.
        List<String> memNums = new ArrayList<>(10);
        List<String> entIds = new ArrayList<>(10);
        Map<Long, String> id2Nums = new HashMap<>(16);
        // The member tree entity comes from the key without "mul". For example, "mulentity" gives
        // "entity", whose enum gives the entity member tree.
        String entityName = SysDimensionEnum.getEnumByNumberIgnoreCase(dimNum.replace(MUL_PRE, "")).getMemberTreemodel();
        for (Map<String, String> map : results) {
            String pid = map.get("pid");
            // A row without a parent (pid empty or "0") is expanded by its range in
            // getAllMemsByScope. A row with a parent is expanded through the defined-range helper
            // into ids, which are then read back as numbers.
            if (StringUtils.isEmpty(pid) || "0".equals(pid)) {
                this.getAllMemsByScope(map, memNums, entIds, id2Nums, entityName);
            } else {
                Set<Long> memIds = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entityName, Long.valueOf(Long.parseLong(map.get("id"))),
                        Integer.parseInt(map.get("scope")), Long.toString(modelId), DetailTypeEnum.OTHERS);
                this.getAllNumsByIds(memIds, memNums, id2Nums, entityName);
            }
        }
        // An empty expansion stops the query with a message naming the dimension, so the report
        // never runs with an empty dimension.
        if (id2Nums.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前选择的范围下，“%s”维度的成员不存在。", "DataQueryAnalyticsPlugin_1",
                    "fi-bcm-formplugin", new Object[]{}), DimTypesEnum.getDimTypesEnumByNumber(dimNum.replace(MUL_PRE, "")).getName()));
        }
        // Entity keeps the id → number map and every other dimension keeps the number list.
        // beforeQuery passes both shapes on unchanged.
        if (MUL_ENTITY_F7.equals(dimNum)) {
            dim2Mems.put(dimNum, id2Nums); // 只有组织存 id -> number
        } else {
            // 其他维度存成员编码
            dim2Mems.put(dimNum, memNums);
        }
    }

    private void showExtMultiF7(String key, String dimNum) {
        // 打开单维度成员框
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), dimNum);
        FormShowParameter para = new FormShowParameter();
        // Intercompany uses its own selector form; every other dimension uses the common one.
        if (dimNum.equalsIgnoreCase(DimTypesEnum.INTERCOMPANY.getNumber())) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);

        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        Map<String, Object> params = new HashMap<>();
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", key);
        // The current JSON selection for this field is passed under the field key, together with
        // the sign the selector returns with.
        params.put(key, this.getPageCache().get(key));
        para.setCustomParams(params);
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "ConvertDiffRangePlugin_11",
                "fi-bcm-formplugin", new Object[]{}), dim.getString("name")));
        // The callback action id is the field key, so closedCallBack sends the result to
        // getAndSetOlapF7Value.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);

    }

    /**
     * 当查询方式切换的值发生变化的时候
     */
    private void propertyChangedOfCombField() {
        // Changing the query type needs a model; without one the page is left as it is.
        Object value = this.getModel().getValue(MODEL_DY);
        if (value == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0",
                    "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        // Switching the query type drops every OLAP and extended selection, because the two modes
        // keep their selections under different keys.
        clearDimValuesAndCache();
        String queryType = (String) this.getModel().getValue(COMBO_FIELD);

        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(queryType)) {
            // Extended mode shows the extended panels and report list and hides the OLAP panels.
            // The default model is set without events and the report grid is emptied.
            this.getView().setVisible(Boolean.TRUE, EXT_MODEL, EXT_FILTER_AP, REPORT_LIST_AP);
            this.getView().setVisible(Boolean.FALSE, OLAP_PANEL_AP, RESULT_PANEL_AP);
            // 默认拓展模型， 高级查询重置 ，清缓存
            DynamicObject defaultExtendModel = this.getDefaultExtendModel(String.valueOf(getModelId()));
            if (defaultExtendModel != null) {
                updateFieldValueNoProperty(EXT_MODEL, defaultExtendModel);
            }
            this.updateFilterGrid();
            ReportList reportList = this.getControl(REPORT_LIST_AP);
            reportList.initEmptyGrid();
        } else {
            // OLAP mode: the dimension fields are generated again and the result tab is told to
            // clear its data through a clearData command.
            this.getView().setVisible(Boolean.FALSE, EXT_MODEL, EXT_FILTER_AP, REPORT_LIST_AP);
            this.getView().setVisible(Boolean.TRUE, OLAP_PANEL_AP, RESULT_PANEL_AP);
            // 高级查询重置 、OLAP 模型单维度
            this.updateFilterGrid();
            this.createMutiF7();
            CommandParam com = new CommandParam("bcm_dataqueryanalytics", "bcm_query_result", "clearData",
                    new Object[0]);
            sendMsg(getView(), com);
        }
        // A query-type switch detaches the page from any scheme: the combo is cleared, saving is
        // disabled and the scheme id is removed.
        updateFieldValueNoProperty(FILTER_SCHEME, null);
        getView().setEnable(Boolean.FALSE, SAVE_SCHEME);
        getPageCache().remove(SCHEME_ID_KEY);
    }

    /**
     * 生成动态页面
     */
    private void createMutiF7() {
        long modelId = this.getModelId();
        // A model id of 0 means no model is selected, so no fields can be generated.
        if (modelId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0",
                    "fi-bcm-formplugin", new Object[]{}));
            return;
        }

        List<DynamicObject> cols = getAllDimensions();
        List<Pair<String, String>> dimensions = new ArrayList<>(10);
        cols.forEach(p -> dimensions.add(Pair.onePair(p.getString("number"), p.getString("name"))));

        Area area = new Area(OLAP_FILTER_AP);
        Map<String, String> sign2DimNumber = new HashMap<>(8);
        Map<String, DimensionScope> f7DimModels = new HashMap<>(8);
        SchemeContext schemeContext = new SchemeContext(modelId);
        // Each dimension gets a text field keyed "multi" plus its lower-case number, for example
        // "Account" → "multiaccount", with an empty DimensionScope. Entity, Account, Scenario,
        // Year and Period are marked as required.
        dimensions.stream().forEach(p -> {
            String sign = SING_PREFIX + p.p1.toLowerCase(Locale.ENGLISH);
            f7DimModels.put(sign, new DimensionScope(String.valueOf(modelId), schemeContext.getDimensionByNumber(p.p1)));
            sign2DimNumber.put(sign, p.p1);
            TextEditElement element = new TextEditElement(p.p2, sign, DimensionServiceHelper.getDimMembEntityNumByDimNum(p.p1));
            Style style = element.getStyle();
            Margin margin = new Margin();
            margin.setTop("1px");
            margin.setBottom("10px");
            margin.setRight("30px");
            style.setMargin(margin);
            if (MUSTINPUT.contains(p.p1)) {
                element.setMustInput(true);
            }
            element.setCustomStyle(fieldAp -> {
                FieldAp newfilap = (FieldAp) fieldAp;
                newfilap.setBackColor("#fafafa");
            });
            element.setNumber(p.p1);
            element.setFontSize(12);
            // 维度控件的宽度设置
            element.setLabelWidth(new LocaleString("50px"));
            element.setWidth(new LocaleString("12%"));
            area.addElement(element);
        });
        // Replaces any earlier scope map, so all previous OLAP range selections are dropped here.
        getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        Page page = new Page();
        page.addArea(area);
        // The page is registered before updatePage so that onGetControl can find the new elements
        // when the client asks for them.
        this.setPage(getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * 功能描述: 查询条件的维度 F7的展示
     *
     * @Param [key]
     */
    private void openDimF7View(String key) {
        // The key without "mul" is matched to the model's dimensions ignoring case, for example
        // "mulyear" → "year" → "Year". When no dimension matches, nothing opens.
        String dimNum = key.replace(MUL_PRE, "");
        Optional<DynamicObject> opDimDy = MemberReader.getDimDyoByModelId(getModelId()).values()
                .stream().filter(x -> dimNum.equalsIgnoreCase(x.getString("number"))).findFirst();
        if (!opDimDy.isPresent()) {
            return;
        }
        DynamicObject dimDy = opDimDy.get();
        String name = dimDy.getString("name");
        FormShowParameter para = new FormShowParameter();

        // 公司间维度使用专用的成员选择框
        if ("InternalCompany".equalsIgnoreCase(dimNum)) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
            para.setCustomParam("sign", key + "_" + DimTypesEnum.INTERCOMPANY.getNumber());
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
            para.setCustomParam("sign", key);
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("dimensionid", dimDy.getLong("id"));
        // A dimension with a dseq of zero or less is passed as "-1".
        para.setCustomParam("dimension", dimDy.getInt("dseq") > 0 ? dimDy.getInt("dseq") : "-1");
        para.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        para.setCaption(String.format(ResManager.loadKDString("成员选择 - %s",
                "ExtDimMemberEdit_06", "fi-bcm-formplugin", new Object[]{}), name));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * 功能描述: 设置高级过滤的可选字段
     */
    private void setHighFilter() {
        // Picks the high-filter field set that matches the current query type.
        String value = (String) this.getModel().getValue(COMBO_FIELD);
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(value)) {
            setExtHighFilter();
        } else {
            setOlapHighFilter();
        }
    }

    private void setOlapHighFilter() {
        FilterGrid filterGrid = (FilterGrid) getView().getControl(FILTER_GRID_AP);
        filterGrid.setEntityNumber("random");
        filterGrid.setEntityNumber("bcm_extenddata");
        // 维度与拓展数据实体字段的对应关系
        List<String> dimNums = (List<String>) getDims().get("dimsUpperCase");
        BiMap<String, String> dimNum2Fields = this.getMappedOfDimensions("bcm_extenddata", dimNums);
        List<String> keys = new ArrayList<>(10);
        // 按维度顺序添加过滤字段
        for (String dimNum : dimNums) {
            keys.add(dimNum2Fields.get(dimNum));
        }
        filterGrid.setFilterFieldKeys(keys);
    }


    private BiMap<String, String> getMappedOfDimensions(String entityName, List<String> dimNums) {
        // 为每个维度分配一个实体的字符型字段，用于高级过滤
        long modelId = this.getModelId();
        // Cached per model id under "field_mapped" plus the id; handlePageCache removes it when
        // the model changes.
        String fieldMappedCache = getPageCache().get("field_mapped" + modelId);
        if (StringUtils.isNotEmpty(fieldMappedCache)) {
            return (BiMap<String, String>) deSerializedBytes(fieldMappedCache);
        }
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        BiMap<String, String> dimNum2Fields = HashBiMap.create();
        Set<String> sets = new HashSet<>(10);
        // Assignment is positional: each dimension in dseq order takes the first string property
        // not yet used. For example, with dimensions [Entity, Account] and string fields [a, b,
        // c], Entity maps to a and Account to b. The used-name set keeps values unique, as the
        // BiMap needs.
        for (String dimNum : dimNums) {
            for (IDataEntityProperty property : properties) {
                String name = property.getName().toLowerCase(Locale.ENGLISH);
                if (property.getPropertyType() == String.class && sets.add(name)) {
                    dimNum2Fields.put(dimNum, name);
                    break;
                }
            }
        }
        getPageCache().put("field_mapped" + modelId, toByteSerialized(dimNum2Fields));
        return dimNum2Fields;
    }

    private void setExtHighFilter() {
        // 根据选择的拓展模型 决定表格展现的样子
        Object extendmodel = this.getModel().getValue(EXT_MODEL);
        if (extendmodel != null) {
            FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_AP);
            long extendModelId = ((DynamicObject) extendmodel).getLong("id");
            ExtendsModel extendsModel = new ExtendsModel(extendModelId);
            // 过滤掉权益类操作
            if (ExtendDimGroupType.EQUITY.getIndex().equals(extendsModel.getExtendsGroupType())) {
                this.getModel().setValue(EXT_MODEL, null);
                return;
            }
            // 缓存拓展模型
            this.getView().getPageCache().put("extendsModel_" + extendModelId, toByteSerialized(extendsModel));
            String extendDataEntity = "bcm_extenddata";
            // 交易类模型使用单独的数据实体
            if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
                extendDataEntity = "bcm_extenddata_bus";
            }
            filterGrid.setEntityNumber("random");
            filterGrid.setEntityNumber(extendDataEntity);
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            List<String> keys = new ArrayList<>(10);
            // Filter fields follow the extended model's field order. Dimension fields use the
            // dimension → column mapping, and extended fields use their own mapped column.
            for (FieldEntry fieldEntry : fieldEntries) {
                if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                    String dataField = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                    keys.add(dataField);
                } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    String dataField = fieldEntry.getExtField().getMapped();
                    keys.add(dataField);
                }
            }
            filterGrid.setFilterFieldKeys(keys);
        }
    }

    /**
     * 过滤不正常的过滤条件
     *
     * @param filterColumns
     */
    private void filterCondition(List<Map<String, Object>> filterColumns) {
        // 只保留可选条件中的操作符
        for (Map<String, Object> map : filterColumns) {
            // Compare types arrive either as CompareTypeDto or as a deserialized LinkedHashMap.
            // Both are matched on id against the allowed set, and all others are removed in place.
            ArrayList compareTypes = (ArrayList) map.get("compareTypes");
            Iterator iterator = compareTypes.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                if (obj instanceof CompareTypeDto) {
                    CompareTypeDto compareType = (CompareTypeDto) obj;
                    boolean contains = conditions.contains(compareType.getId());
                    if (!contains) {
                        iterator.remove();
                    }
                } else {
                    boolean contains = conditions.contains(((LinkedHashMap) obj).get("id"));
                    if (!contains) {
                        iterator.remove();
                    }
                }
            }
        }
    }


    /**
     * 获得维度与字段的映射 ，额外处理单维度字段
     *
     * @return
     */
    private Map<String, String> getDimFieldMapped() {
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        long modelId = this.getModelId();
        QFilter filter = new QFilter("model", "=", modelId);
        // The dimension number → fieldmapped pairs are cached per model under "dimMapping_" plus
        // the id.
        String mappingStr = getPageCache().get("dimMapping_" + modelId);
        Map<String, String> dimsLoadMap;
        if (StringUtils.isEmpty(mappingStr)) {
            // 查询维度与字段映射
            dimsLoadMap = QueryServiceHelper
                    .query("bcm_dimension", "number, fieldmapped", new QFilter[]{filter})
                    .stream()
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
                            dynamicObject -> dynamicObject.getString("fieldmapped")));
            getPageCache().put("dimMapping_" + modelId, toByteSerialized(dimsLoadMap));
        } else {
            dimsLoadMap = (Map<String, String>) deSerializedBytes(mappingStr);
        }
        // 处理没有映射的字段,
        dimsLoadMap.forEach((k, v) -> {
            // A dimension without its own mapping falls back to its system enum sign as the column
            // name.
            String mapped = v;
            if (StringUtils.isEmpty(v)) {
                mapped = SysDimensionEnum.getEnumByNumber(k).getSign();
            }
            fieldMapped.put(k, mapped);
        });
        // 组织字段映射为 org
        fieldMapped.put("org", "org");
        return fieldMapped;
    }

    private void setFilterGridName() {
        // Caption names must be set after setHighFilter, because they are read from the grid's
        // current filter columns.
        String value = (String) this.getModel().getValue(COMBO_FIELD);
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(value)) {
            setExtFilterGridName();
        } else {
            setOlapFilterGridName();
        }
    }

    /**
     * 将多维查询高级过滤的字段名显示为 维度编码-维度名称
     */
    private void setOlapFilterGridName() {
        Map<String, Object> dims = this.getDims();
        List<Pair<String, String>> allDimensions = (List<Pair<String, String>>) dims.get("dimNum2Names");
        List<String> dimNums = (List<String>) dims.get("dimsUpperCase");
        // number - name  -> 维度名称
        Map<String, String> markToNumber = new HashMap<>(16);
        for (Pair<String, String> dim : allDimensions) {
            // Builds a caption of the form "number-name", for example "Account-Account name",
            // keyed by dimension number.
            markToNumber.put(dim.p1, dim.p1 + "-" + dim.p2);
        }
        FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_AP);
        BiMap<String, String> dimNum2Fields = this.getMappedOfDimensions("bcm_extenddata", dimNums);
        BiMap<String, String> field2dimNums = dimNum2Fields.inverse();
        // 根据字段对应关系赋值
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        for (Map<String, Object> col : filterColumns) {
            // compute returns the old fieldName, so the key stays the same. The lambda is used to
            // reach the column, map its physical field back to a dimension and set the caption.
            col.compute("fieldName", (kFN, vFN) -> {
                String value = markToNumber.get(field2dimNums.get(vFN));
                if (value != null) {
                    setColName(col, value);
                }
                return vFN;
            });
        }
        // Removes the operators that are not in the allowed set from every filter column.
        filterCondition(filterColumns);
    }

    private void setExtFilterGridName() {
        Object extendmodel = this.getModel().getValue(EXT_MODEL);
        if (extendmodel != null) {
            long extendModelId = ((DynamicObject) extendmodel).getLong("id");
            // Reads the model cached by setExtHighFilter, which always runs first through
            // setFilterGridName's callers.
            ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(getPageCache().get("extendsModel_" + extendModelId));
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            // number - name
            Map<String, String> markToNumber = new HashMap<>(16);
            for (FieldEntry fieldEntry : fieldEntries) {
                String dataField = "";
                if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                    dataField = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    dataField = fieldEntry.getExtField().getMapped();
                }
                // The caption source is keyed by physical column; fields that are neither
                // dimension nor extended fields fall under an empty key.
                markToNumber.put(dataField, fieldEntry.getNumber() + "-" + fieldEntry.getName());
            }
            // 根据字段对应关系赋值
            FilterGrid filterGrid = this.getView().getControl(FILTER_GRID_AP);
            List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
            for (Map<String, Object> col : filterColumns) {
                col.compute("fieldName", (kFN, vFN) -> {
                    String value = markToNumber.get(vFN);
                    if (value != null) {
                        // The caption suffix tells the two kinds apart: a column that is a
                        // dimension mapping reads as dimension member number, any other column as
                        // extended field value.
                        setColName(col, dimFieldMapped.containsValue(vFN) ?
                                String.format(ResManager.loadKDString("%s 维度成员编码", "ExtendDataRptFormPlugin_1",
                                        "fi-bcm-formplugin", new Object[]{}), value)
                                :
                                String.format(ResManager.loadKDString("%s 拓展字段值", "ExtendDataRptFormPlugin_2",
                                        "fi-bcm-formplugin", new Object[]{}), value));
                    }
                    return vFN;
                });
            }

            this.filterCondition(filterColumns);
        }
    }


    private DynamicObject getDefaultExtendModel(String modelId) {
        // 默认拓展模型
        DynamicObject defaultExtendModel = null;
        if (StringUtils.isNotEmpty(modelId)) {
            // Loads one non-equity extended model of the given model; the filter sets no ordering.
            // Returns null when the id is empty or no model matches.
            defaultExtendModel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number,name",
                    new QFilter("model", "=", Long.parseLong(modelId))
                            .and("extendsgroup.grouptype", "in", getNoEquityExtendGroupType()).toArray());
        }
        return defaultExtendModel;
    }

    private QFilter getQFilterByFilterCondition(String filterGridName, String entityName, long userId, String appNum) {
        FilterGrid filterGrid = (FilterGrid) getControl(filterGridName);
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        // Every filter row's logic is set to "0" before serialising.
        fc.getFilterRow().forEach(ele -> ele.setLogic("0"));
        String ruleStr = "";
        // With no rows, an empty rule string is converted, so callers check toString() for
        // emptiness as well as null.
        if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
            ruleStr = SerializationUtils.toJsonString(fc);
        }
        DataRuleResult dataRuleResult = new DataRuleResult();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        String checkPermOrgKey = PermCommonUtil.getCheckPermOrg(dataEntityType);
        // Entities that define no permission organisation get no dimension control in the
        // converted rule.
        if (StringUtils.isEmpty(checkPermOrgKey)) {
            dataRuleResult.setNeedDimCtrl(false);
        }
        DataRuleSingleResult drsr = new DataRuleSingleResult();
        drsr.setFilterJson(ruleStr);
        dataRuleResult.getSingleResultList().add(drsr);
        // The grid condition is passed through the permission rule converter as a single rule, and
        // the result is turned into a QFilter for the entity.
        QFilter qfilter = PermCommonUtil.convertDataRuleResultToQFilter(dataRuleResult, userId, appNum, entityName);
        return PermCommonUtil.convertQFilter(entityName, qfilter);
    }


    private ReportColumn addDefineColumn(String label, LocaleString localeString, String type) {
        ReportColumn reportColumn = new ReportColumn();
        // Decimal columns show up to 16 decimals, hide trailing zeros and set summary to 1. Every
        // column is 100px wide with centred text.
        if ("decimal".equals(type)) {
            reportColumn = new DecimalReportColumn();
            reportColumn.setScale(16);
            // 不显示小数点后都为零的值
            reportColumn.setNoDisplayScaleZero(true);
            ((DecimalReportColumn) reportColumn).setSummary(1);
        }
        reportColumn.setCaption(localeString);
        reportColumn.setWidth(new LocaleString("100px"));
        reportColumn.setFieldKey(label);
        reportColumn.setFieldType(type);
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("center");
        reportColumn.setStyle(columnStyle);
        return reportColumn;
    }

    /**
     * 获取非权益性拓展模型类型
     *
     * @return List<String>
     */
    private List<String> getNoEquityExtendGroupType() {
        // Every group type except EQUITY, used to filter extended-model lookups and F7 lists.
        return Arrays.stream(ExtendDimGroupType.values())
                .filter(value -> value != ExtendDimGroupType.EQUITY)
                .map(ExtendDimGroupType::getIndex)
                .collect(Collectors.toList());
    }


    private void setVisiableOfPanelAp() {
        // Initial layout: the extended and analytics panels, the open and retract buttons and the
        // report list are hidden.
        getView().setVisible(Boolean.FALSE, EXT_MODEL, EXT_FILTER_AP, LIGHT_ANALYTICS_AP,
                HEIG_FILTER_AP, OPEN_AP, RETRACT_BTN, REPORT_LIST_AP);
    }

    private void setColName(Map<String, Object> col, String name) {
        // Stores the caption as the resolved locale string, not as a LocaleString object.
        col.compute("fieldCaption", (kFC, vFC) -> new LocaleString(name).getLocaleValue());
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * 动态页面使用实体类型的副本
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The class implements DynamicPage, so each form instance receives a clone of the original
        // entity type, and the generated fields are added to the clone.
        if (this instanceof DynamicPage) {
            try {
                MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
                e.setNewEntityType(copy);
            } catch (CloneNotSupportedException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            super.getEntityType(e);
        }
    }

    @Override
    public boolean needCache() {
        // Page data is not cached.
        return Boolean.FALSE;
    }

    private ExtendsModel getExtendsModel(long extId) {
        // Built and cached on first use. Every call returns a freshly deserialized copy, so
        // changes to the returned object are not written back.
        String extStr = this.getView().getPageCache().get("extendsModel_" + extId);
        if (StringUtils.isEmpty(extStr)) {
            ExtendsModel extendsModel = new ExtendsModel(extId);
            this.getView().getPageCache().put("extendsModel_" + extId, toByteSerialized(extendsModel));
        }
        return (ExtendsModel) deSerializedBytes(this.getView().getPageCache().get("extendsModel_" + extId));
    }

    /**
     * 根据成员和范围，取得成员编码和ID，范围10直接取成员本身
     *
     * @param memScope
     * @param entNums
     * @param entIds
     * @param id2Nums
     * @param entityName
     */
    private void getAllMemsByScope(Map<String, String> memScope, List<String> entNums, List<String> entIds,
                                   Map<Long, String> id2Nums, String entityName) {
        String scopeValue = memScope.get("scope");
        // Range 10 adds only the member's own number and id. Any other range is expanded by the
        // range helper, whose result holds numbers, ids and id2Nums.
        if ("10".equals(scopeValue)) {
            String number = memScope.get("number");
            Long id = Long.parseLong(memScope.get("id"));
            entNums.add(memScope.get("number"));
            entIds.add(memScope.get("id"));
            id2Nums.put(id, number);
        } else {
            Map<String, Object> result = QueryMemberDetailsHelper.getMemberInfoByRange(entityName,
                    Long.parseLong(memScope.get("id")), memScope.get("number"), Integer.parseInt(scopeValue), String.valueOf(getModelId()));
            entNums.addAll((Set<String>) result.get("numbers"));
            entIds.addAll((Set<String>) result.get("ids"));
            id2Nums.putAll((Map<Long, String>) result.get("id2Nums"));
        }
    }

    private void getAllNumsByIds(Set<Long> entIds, List<String> entNums, Map<Long, String> id2Nums, String entityName) {
        // Converts member ids to numbers in one query, adding each number to the list and the id →
        // number map.
        QFilter qf = new QFilter("id", "in", entIds);
        DynamicObjectCollection result = QueryServiceHelper.query(entityName, "id, number, storagetype", qf.toArray());
        result.forEach(x -> {
            String number = x.getString("number");
            Long id = x.getLong("id");
            entNums.add(number);
            id2Nums.put(id, number);
        });
    }


    private void writeLog(String opName, String opDescription) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Writes an operation log tied to the current model and this form's entity name.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(), getModel().getDataEntityType().getName());
        logService.addLog(logInfo);
    }

    /**
     * 1. 获取映射的字段集合
     * 2. 缓存全部结果
     *
     * @return
     */
    private Map<String, String> getMappedToCol() {
        // Built only when empty; updateFilterGrid clears it whenever the extended model or query
        // type changes.
        if (mappedToCol.isEmpty()) {
            Map<String, String> dimFieldMapped = this.getDimFieldMapped();
            Object extendmodel = this.getModel().getValue(EXT_MODEL);
            if (extendmodel != null) {
                long extendModelId = ((DynamicObject) extendmodel).getLong("id");
                ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(getPageCache().get("extendsModel_" + extendModelId));
                // Each dimension field of the extended model maps its physical column back to the
                // dimension number, for example a mapped column → "Account".
                for (DimFieldEntry fieldEntry : extendsModel.getDimFieldEntry()) {
                    String mapped = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                    mappedToCol.put(mapped, fieldEntry.getDimension().getNumber());
                }
            }
            // Both organisation columns resolve as Entity members.
            mappedToCol.put("src_entity", DimTypesEnum.ENTITY.getNumber());
            mappedToCol.put("org", DimTypesEnum.ENTITY.getNumber());
            // 增加单维度
            for (String dimKey : MULTI_DIM_KEYS) {
                dimKey = dimKey.replace(MUL_PRE, "");
                if (!DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH).equals(dimKey) && SysDimensionEnum.getEnumByLowerCaseNumber(dimKey) != null) {
                    mappedToCol.put(dimKey.toLowerCase(Locale.ENGLISH) + FIX_SUF, SysDimensionEnum.getEnumByLowerCaseNumber(dimKey).getNumber());
                }
            }
        }
        return mappedToCol;
    }


    /**
     * 拓展查询的高级过滤QFilter
     *
     * @return
     */
    private QFilter getExtHighQFilter() {
        // 创建高级查询的过滤条件
        DynamicObject extDy = (DynamicObject) this.getModel().getValue(EXT_MODEL);
        long extendModelId = extDy.getLong("id");
        ExtendsModel extModel = getExtendsModel(extendModelId);
        String extendDataEntity = "bcm_extenddata";
        // Transaction models are filtered against their own data entity, the same choice made in
        // setExtHighFilter.
        if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extModel.getExtendsGroupType())) {
            extendDataEntity = "bcm_extenddata_bus";
        }
        return this.getQFilterByFilterCondition("filtergridap", extendDataEntity,
                RequestContext.get().getCurrUserId(), this.getApplicationType().getAppnum());
    }

    /**
     * 用高级过滤条件过滤多维查询的维度成员
     */
    private void setOlapHighQFilter(QFilter qFilter, Map<String, Object> paramValues) {
        // 处理条件
        String[] arrays = qFilter.toString().split(" ");
        if (arrays.length > 0) {
            // 字段和维度的关系
            List<String> dimNums = (List<String>) getDims().get("dimsUpperCase");
            // The inverse mapping turns a physical column back into a dimension number, which is
            // the key in paramValues.
            BiMap<String, String> fields2Dims = this.getMappedOfDimensions("bcm_extenddata", dimNums).inverse();

            for (int i = 0; i < arrays.length; i += 4) {
                Set<String> nums = (Set<String>) paramValues.get(fields2Dims.get(arrays[i]));
                // 为空时取全部成员
                if (CollectionUtils.isEmpty(nums)) {
                    String entityNumber = SysDimensionEnum.getMemberTreemodelByNumber(fields2Dims.get(arrays[i]));
                    Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache(entityNumber, this.getModelId());
                    if (allNodeFromCache == null) {
                        throw new KDBizException(ResManager.loadKDString("“%s”维度过滤后没有任何符合条件的成员。",
                                "ExtendDataRptFormPlugin_14", "fi-bcm-formplugin", new Object[]{fields2Dims.get(arrays[i])}));
                    }
                    nums = allNodeFromCache.values().stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                }
                if (nums.size() > 0) {
                    // 按操作符再过滤一次
                    String logic = arrays[i + 1];
                    // "=" keeps exact case-insensitive matches. IN strips the parentheses and
                    // quotes and keeps the listed numbers. Any other operator keeps numbers that
                    // contain the value after quotes and "%" are removed.
                    if ("=".equalsIgnoreCase(logic)) {
                        String value = arrays[i + 2].replace("'", "");
                        nums = nums.stream().filter(x -> x.equalsIgnoreCase(value)).collect(Collectors.toSet());
                    } else if ("IN".equalsIgnoreCase(logic)) {
                        String value = arrays[i + 2];
                        Set<String> values = Sets.newHashSet(value.substring(1, value.length() - 1).split(","));
                        Set<String> trueValues = values.stream().map(x -> x.replace("'", "")).collect(Collectors.toSet());
                        nums = nums.stream().filter(x -> trueValues.contains(x)).collect(Collectors.toSet());
                    } else {
                        String value = arrays[i + 2].replace("'", "").replace("%", "");
                        nums = nums.stream().filter(x -> x.contains(value)).collect(Collectors.toSet());
                    }
                    // A filter that leaves a dimension with no members stops the query rather than
                    // running it empty.
                    if (nums.size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("“%s”维度过滤后没有任何符合条件的成员。",
                                "ExtendDataRptFormPlugin_14", "fi-bcm-formplugin", new Object[]{fields2Dims.get(arrays[i])}));
                    }
                    paramValues.put(fields2Dims.get(arrays[i]), nums);
                }
            }
        }
    }

    /**
     * 获得展开的成员，并放入缓存中
     *
     * @param actionId
     * @param evt
     */
    private void getAndSetExtF7Value(String actionId, ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A null result means the selector closed without confirming, so the current selection is
        // kept.
        if (returnData == null) {
            return;
        }
        DynamicObjectCollection memScopes = (DynamicObjectCollection) evt.getReturnData();
        setAndCacheExtDimsValue(actionId, memScopes);
    }

    private void setAndCacheExtDimsValue(String actionId, DynamicObjectCollection memScopes) {
        // An empty confirmed selection clears both the field and the cache value. verifyExtQuery
        // treats the empty cache string as nothing selected.
        if (memScopes == null || memScopes.size() == 0) {
            this.getModel().setValue(actionId, "");
            this.getPageCache().put(actionId, "");
        } else {
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(10);
            for (DynamicObject dot : memScopes) {
                Map<String, String> map = new HashMap<>(16);
                // Reads returned rows by position: 2 is the number, 3 the name, 4 the id, 5 the
                // scope and 6 the pid.
                map.put("id", dot.get(4).toString());
                map.put("scope", dot.get(5).toString());
                map.put("number", dot.get(2).toString());
                map.put("name", dot.get(3).toString());
                String pid = dot.get(6).toString();
                map.put("pid", pid);
                String name = dot.get(3).toString();
                // A child name of the form "parent:child" is shown only as its child part, and
                // only when it splits into exactly two pieces.
                if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(pid) && !"0".equals(pid) && name.contains(":")) {
                    String[] split = name.split(":");
                    if (split.length == 2) {
                        name = name.split(":")[1];
                    }
                }
                this.buildPageViewShowName(sb, name, dot.get(2).toString(), dot.getInt(5));
                map.put("dimKey", actionId);
                list.add(map);
            }
            // Each entry ends with a separator, so the last character is cut off. For example,
            // "Actual(A);" is shown as "Actual(A)".
            if (StringUtils.isEmpty(sb.toString())) {
                this.getModel().setValue(actionId, sb.toString());
                this.getPageCache().remove(actionId);
            } else {
                this.getModel().setValue(actionId, sb.substring(0, sb.length() - 1));
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            }
        }
    }

    private void setAndCacheOlapDimValue(String actionId, DynamicObjectCollection doc) {
        // 成员F7关闭回调，Sign和值
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get("f7MapCacheKey"));
        DimensionScope dimScope = f7DimModels.get(actionId);
        dimScope.clear();
        if (doc == null || doc.size() == 0) {
            this.getModel().setValue(actionId, "");
            this.getPageCache().put(actionId, "");
        } else {
            List<Map<String, String>> list = new ArrayList<>(10);
            for (DynamicObject dyn : doc) {
                long id = dyn.getLong(4);
                int scope = dyn.getInt(5);
                dimScope.addDimeMemRange(id, scope);
                this.getModel().setValue(actionId, dimScope.toString());
                Map<String, String> map = new HashMap<>(16);
                map.put("id", dyn.get(4).toString());
                map.put("scope", dyn.get(5).toString());
                map.put("number", dyn.get(2).toString());
                map.put("name", dyn.get(3).toString());
                map.put("pid", dyn.get(6).toString());
                list.add(map);
            }
            if (list.size() == 0) {
                getPageCache().remove(actionId);
            } else {
                getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            }
            // The updated scope map is written back so that queries and scheme saves see the new
            // ranges.
            getPageCache().put("f7MapCacheKey", toByteSerialized(f7DimModels));
        }
    }

    /**
     * 功能描述: 获得返回值，成员关键信息，主要是成员ID
     *
     * @Param [actionId, evt]
     */
    private void getAndSetOlapF7Value(String actionId, ClosedCallBackEvent evt) {
        DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
        // A null result is ignored unless an "okbtn" marker is in the thread cache, in which case
        // the empty selection is applied and clears the field.
        if (doc == null && ThreadCache.get("okbtn") == null) {
            return;
        }
        this.setAndCacheOlapDimValue(actionId, doc);
    }

    /**
     * 执行拓展数据查询
     */
    private void queryExtData() {
        // Order matters: validate, build the columns and search, then snapshot the parameters.
        // Only then is ext_query set, which jumpIntoAnalysis requires.
        String msg = verifyExtQuery();
        if (StringUtils.isNotEmpty(msg)) {
            getView().showTipNotification(msg);
            return;
        }
        // 构建列并查询
        queryAndPackageExtDataColumns();
        // 缓存快照
        cacheExtAnalysisSnapData();
        getPageCache().put("ext_query", "true"); // 做缓存查询判断
    }

    private void queryAndPackageExtDataColumns() {
        // 初始化列信息
        DynamicObject extDy = (DynamicObject) this.getModel().getValue(EXT_MODEL);
        long extendModelId = extDy.getLong("id");
        // 设置表格查询内容
        ReportList reportList = this.getControl(REPORT_LIST_AP);
        try {
            // A failure to select all rows is logged and does not stop the query.
            reportList.setSelectedAll(true);
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }

        // Columns are appended in this order: org, src_entity, the non-entity fixed dimensions,
        // then the extended model's fields in model order.
        List<AbstractReportColumn> columns = reportList.getColumns();
        ExtendsModel extendsModel = this.getExtendsModel(extendModelId);
        Map<String, String> dimFieldMapped = this.getDimFieldMapped();
        columns.add(addDefineColumn(ORG, new LocaleString(ResManager.loadKDString("组织", "ExtendDataRptFormPlugin_11",
                "fi-bcm-formplugin", new Object[]{})), "text"));
        columns.add(addDefineColumn("src_entity", new LocaleString(ResManager.loadKDString("来源组织", "ExtendDataRptFormPlugin_4",
                "fi-bcm-formplugin", new Object[]{})), "text"));
        for (String dimKey : MULTI_DIM_KEYS) {
            dimKey = dimKey.replace(MUL_PRE, "");
            if (!dimKey.equals(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH))) {
                // Fixed-dimension captions are the model's dimension names, found through the
                // dimension id for each lower-case number.
                columns.add(
                        addDefineColumn(dimKey.toLowerCase(Locale.ENGLISH) + FIX_SUF, new LocaleString(MemberReader.getDimensionNameById(MemberReader.getDimensionIdByNum
                                (getModelId(), DimEntityNumEnum.getNumberByLowercaseNumber(dimKey)).longValue())), "text"));
            }
        }

        // 拓展模型的维度字段和拓展字段
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            ReportColumn reportColumn;
            if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                String name = fieldEntry.getDimension().getName();
                reportColumn = addDefineColumn(dimFieldMapped.get(fieldEntry.getDimension().getNumber()), new LocaleString(name), "text");
            } else {
                ExtField extField = fieldEntry.getExtField();
                // The column type comes from the mapped physical name: names with "numext" are
                // decimal, names with "dateext" are dates, and all others are text.
                if (extField.getMapped().contains("numext")) {
                    reportColumn = addDefineColumn(extField.getMapped(), new LocaleString(extField.getName()), "decimal");
                } else if (extField.getMapped().contains("dateext")) {
                    reportColumn = addDefineColumn(extField.getMapped(), new LocaleString(extField.getName()), "date");
                } else {
                    reportColumn = addDefineColumn(extField.getMapped(), new LocaleString(extField.getName()), "text");
                }
            }
            columns.add(reportColumn);
        }
        ((ReportFilter) this.getControl("reportfilterap")).search();
    }


    /**
     * Returns the first failing check's message, or "" when the extended query may run.
     */
    private String verifyExtQuery() {
        Object model = this.getModel().getValue(MODEL_DY);
        if (model == null) {
            return ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0", "fi-bcm-formplugin",
                    new Object[]{});
        }
        Object extModel = this.getModel().getValue(EXT_MODEL);
        if (extModel == null) {
            return ResManager.loadKDString("请选择拓展模型。", "DataQueryAnalyticsPlugin_2",
                    "fi-bcm-formplugin", new Object[]{});
        }

        // Every fixed selector needs a cached selection. Which missing one is reported first
        // depends on the set's iteration order.
        for (String ele : MULTI_DIM_KEYS) {
            if (StringUtils.isEmpty(getPageCache().get(ele))) {
                ele = ele.replace(MUL_PRE, "");
                return String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3",
                        "fi-bcm-formplugin", new Object[]{}), DimTypesEnum.getDimTypesEnumByNumber(ele).getName());
            }
        }
        if (getModel().getValue(PROCESS_F7) == null) {
            return String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3",
                    "fi-bcm-formplugin", new Object[]{}), DimTypesEnum.PROCESS.getName());
        }
        if (getModel().getValue(AUDITTRAIL_F7) == null) {
            return String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3",
                    "fi-bcm-formplugin", new Object[]{}), DimTypesEnum.AUDITTRIAL.getName());
        }

        // 拓展模型情况
        ExtendsModel extendsModel = this.getExtendsModel(((DynamicObject) this.getModel().getValue(EXT_MODEL)).getLong("id"));
        Object extendmodel = getModel().getValue(EXT_MODEL);
        if (extendmodel != null) {
            // 拓展字段映射到相同物理字段时给出错误提示
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Set<String> fieldMaps = new HashSet<>();
            // Two extended fields mapped to the same physical column are rejected. For example,
            // two fields both mapped to one numeric column fail here.
            for (FieldEntry fieldEntry : fieldEntries) {
                if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType() && !fieldMaps.add(fieldEntry.getExtField().getMapped())) {
                    return ResManager.loadKDString("拓展模型字段与后台物理表字段映射存在重复错误。", "ExtendDataRptFormPlugin_5",
                            "fi-bcm-formplugin", new Object[]{});
                }

            }
        }
        return "";
    }


    /**
     * 执行OLAP数据查询
     */
    private void queryOlapData() {
        // Unlike the extended path, nothing is cached here; queryAndPackageOlapDataColumns caches
        // the tab manager, the snapshot and the flag itself.
        String msg = verifyOlapQuery();
        if (StringUtils.isNotEmpty(msg)) {
            getView().showTipNotification(msg);
            return;
        }
        queryAndPackageOlapDataColumns();
    }


    /**
     * 校验体系和必录维度
     */
    private String verifyOlapQuery() {
        if (this.getModel().getValue(MODEL_DY) == null) {
            return ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0", "fi-bcm-formplugin",
                    new Object[]{});
        }
        // 必须输入的字段控制
        for (String dim : MUSTINPUT) {
            // Required fields are checked by key, for example "Entity" → "multientity", using the
            // field's display text only.
            String value = (String) this.getModel().getValue(SING_PREFIX + dim.toLowerCase(Locale.ENGLISH));
            if (StringUtils.isEmpty(value)) {
                return String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3",
                        "fi-bcm-formplugin", new Object[]{}), DimTypesEnum.getDimTypesEnumByNumber(dim).getName());
            }
        }
        return "";
    }

    private void queryAndPackageOlapDataColumns() {
        long modelId = getModelId();
        List<String> dimNums = (List<String>) getDims().get("dimsUpperCase");
        Map<String, DynamicObject> dimDyMaps = MemberReader.getDimDyoByModelId(modelId);
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
        // Gives each dimension number its set of selected member numbers after permission
        // filtering, with Entity parent_child pairs and DC/EC currency handling added.
        Map<String, Object> paramValues = getDimParamValues(modelId, dimNums, dimDyMaps, f7DimModels);
        QFilter qFilter = this.getQFilterByFilterCondition(FILTER_GRID_AP, "bcm_extenddata",
                RequestContext.get().getCurrUserId(), getApplicationType().getAppnum());
        // 必须维度进行二次判定，当维度选择后，权限过滤为空的时候，拦截
        for (String dim : MUSTINPUT) {
            Set<String> numbers = (Set<String>) paramValues.get(dim);
            if (CollectionUtils.isEmpty(numbers)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("维度“%s”没有找到有效成员，请重新选择。", "DataQueryAnalyticsPlugin_5",
                        "fi-bcm-formplugin", new Object[]{}), DimTypesEnum.getDimTypesEnumByNumber(dim).getName()));
                return;
            }
        }
        // Applied only when the grid produced a non-empty condition; it narrows the member sets in
        // place.
        if (qFilter != null && StringUtils.isNotEmpty(qFilter.toString())) {
            setOlapHighQFilter(qFilter, paramValues);
        }
        paramValues.put("model", MemberReader.findModelNumberById(modelId));
        paramValues.put("excludeDynaData", this.getModel().getValue("excludedynadata"));
        paramValues.put("includeCalType", false);
        paramValues.put("excludeNullData", this.getModel().getValue("excludeNullData"));
        paramValues.put("measures", FMONEY);

        paramValues.put("hidetabandbtn", Boolean.TRUE);
        List<String> dimensionKey = new ArrayList<>(10);
        dimNums.forEach(p -> dimensionKey.add(p));
        paramValues.put("dimensionKey", dimensionKey);
        // Earlier OLAP tabs are reset before the new result tab is added and shown.
        getQueryDataTabManger().resetOlapExcute(this.getView());

        getQueryDataTabManger().addOlapQueryDataTabInfo(
                getPageIdAndCache(getPageCache(), "bcm_query_result"),
                ResManager.loadKDString("多维查询结果", "OlapQueryDataPlugin_3", "fi-bcm-formplugin", new Object[]{}),
                paramValues).showTabView(this.getView());
        // The tab manager, the analytics snapshot and the olap_query flag are stored so that later
        // requests can find the tab and open analytics.
        cacheQueryDataTabManger();
        cacheOlapAnalysisSnapData();
        getPageCache().put("olap_query", "true");
    }

    /**
     * 过滤无权限成员
     */
    private boolean filterNoPermMembers(Set<Long> ids, Set<String> numbers, Map<String, DynamicObject> dimDyMaps, String dimNum, long modelId) {
        DynamicObject dynamicObject = dimDyMaps.get(dimNum);
        if (dynamicObject == null) {
            throw new KDBizException("the dimension is not found");
        }
        long dimId = dynamicObject.getLong("id");
        String entityName = dynamicObject.getString("membermodel");
        // 取选中的成员节点，转成 ID -> number 的map
        List<IDNumberTreeNode> members = MemberReader.getAllNodeFromCache(entityName, modelId)
                .values().stream().filter(x -> ids.contains(x.getId())).collect(Collectors.toList());
        Map<Long, String> id2Nums = members.stream().collect(Collectors.toMap(x -> x.getId(), y -> y.getNumber()));
        if (id2Nums.size() != ids.size()) {
            throw new KDBizException("the member ids size not equal numbers size");
        }
        Map<Long, List<Long>> relationMap = buildPCRelation(members);
        int formerSize = ids.size();
        // Removes members the user may not see from ids and numbers in place. The return value
        // says whether anything was removed.
        delNoPermMember(id2Nums, relationMap, ids, numbers, modelId, dimId);
        if (ids.size() != formerSize) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Maps a parent id to the ids of its children, counting only members within the selection.
     */
    private Map<Long, List<Long>> buildPCRelation(List<IDNumberTreeNode> members) {
        Map<Long, List<Long>> relationMap = new HashMap<>();
        members.forEach(p -> {
            long id = p.getId();
            IDNumberTreeNode parent = p.getParent();
            if (parent != null && parent != IDNumberTreeNode.NotFoundTreeNode) {
                long parentId = parent.getId();
                if (relationMap.get(parentId) != null) {
                    relationMap.get(parentId).add(id);
                } else {
                    List<Long> children = new ArrayList<>();
                    children.add(id);
                    relationMap.put(parentId, children);
                }
            }
        });
        return relationMap;
    }

    private void delNoPermMember(Map<Long, String> id2Nums, Map<Long, List<Long>> relationMap, Set<Long> ids, Set<String> numbers, long modelId, long dimId) {
        PermissionService service = PermissionServiceImpl.getInstance(modelId);
        // Administrators keep every member. All other users lose each member that memberCanShow
        // rejects, in all three collections.
        if (service.isAdmin()) {
            return;
        }
        Iterator<Map.Entry<Long, String>> iterator = id2Nums.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, String> next = iterator.next();
            Long memId = next.getKey();
            String memNum = next.getValue();
            if (!service.memberCanShow(dimId, memId, relationMap)) {
                iterator.remove();
                ids.remove(memId);
                numbers.remove(memNum);
            }
        }
    }

    protected QueryDataTabManger getQueryDataTabManger() {

        // Memoised per plugin instance; it is restored from the page cache, or a new one is
        // created when nothing is cached.
        if (queryDataTabManger != null) {
            return queryDataTabManger;
        }
        queryDataTabManger = queryDataTabMangerCache.getQueryDataTabManger();
        if (queryDataTabManger == null) {
            queryDataTabManger = new QueryDataTabManger();
        }
        return queryDataTabManger;
    }

    protected void cacheQueryDataTabManger() {
        // Writes the manager back to the page cache unless it is empty.
        if (!ObjectUtils.isEmpty(getQueryDataTabManger())) {
            queryDataTabMangerCache.cacheQueryDataTabManger(getQueryDataTabManger());
        }
    }

    /**
     * 导出Excel
     */
    private void exportExcel() {

        // Extended data is validated, exported from the report list as a file, downloaded and
        // logged.
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(this.getModel().getValue(COMBO_FIELD))) {
            String message = verifyExtQuery();
            if (StringUtils.isNotEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }
            ReportList reportList = (ReportList) this.getControl(REPORT_LIST_AP);
            String url = reportList.exportExcel();
            downloadFile(url, "bcm_dataqueryanalytics", "1G2FW/G3YIL8");
            String opName = ResManager.loadKDString("导出拓展数据", "DataQueryAnalyticsPlugin_15", "fi-bcm-formplugin", new Object[]{});
            String opDes = ResManager.loadKDString("导出拓展数据成功", "DataQueryAnalyticsPlugin_16", "fi-bcm-formplugin", new Object[]{});
            this.writeLog(opName, opDes);
        } else {
            String message = this.verifyOlapQuery();
            if (StringUtils.isNotEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }
            // OLAP export is sent as an exportOlapData command to the result page.
            CommandParam com = new CommandParam("bcm_dataqueryanalytics", "bcm_query_result",
                    "exportOlapData", new Object[]{"bcm_dataqueryanalytics", "1G2FW/G3YIL8"});
            sendMsg(this.getView(), com);
        }
    }

    /**
     * 刷新处理
     */
    private void refresh() {
        // 默认查询
        String value = (String) this.getModel().getValue(COMBO_FIELD);
        // Refresh runs the same path as the query button for the current type.
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(value)) {
            queryExtData();
        } else {
            queryOlapData();
        }
    }

    /**
     * 功能描述: 跳转分析
     *
     * @Param [key]
     */
    private void jumpIntoAnalysis(String key) {
        // Analytics opens only after a successful query of the current type in this model, as
        // recorded by ext_query or olap_query.
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(this.getModel().getValue(COMBO_FIELD))) {
            String extQuery = getPageCache().get("ext_query");
            if (StringUtils.isNotEmpty(extQuery) && Boolean.TRUE.toString().equals(extQuery)) {
                setVisibleOfAnalysis(key);
                queryData();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请查询数据后再执行该操作。",
                        "DataQueryAnalyticsPlugin_6", "fi-bcm-formplugin",
                        new Object[]{}));
            }
        } else {
            String olapQuery = getPageCache().get("olap_query");
            if (StringUtils.isNotEmpty(olapQuery) && Boolean.TRUE.toString().equals(olapQuery)) {
                setVisibleOfAnalysis(key);
                queryData();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请查询数据后再执行该操作。",
                        "DataQueryAnalyticsPlugin_6", "fi-bcm-formplugin",
                        new Object[]{}));
            }
        }
    }

    private void setVisibleOfAnalysis(String key) {
        // Only the list-view key changes visibility. For the analysis key this returns at once and
        // queryData opens a new tab.
        boolean flag = LIST_MODEL.equals(key);
        if (!flag) {
            return;
        }
        this.getView().setVisible(flag, LIST_AP, ANALYSIS_MODEL);
        this.getView().setVisible(!flag, LIGHT_ANALYTICS_AP, LIST_MODEL);
        getPageCache().put("choise_model", key);
    }

    /**
     * 按维度简码组装已选的成员和范围
     *
     * @param multiDimKeys
     * @param isExt
     * @return
     */
    private Map<String, Object> getDimMap(Set<String> multiDimKeys, boolean isExt) {
        // Returns "dim", mapping a dimension short number to a list of {number, range}, and "pro",
        // an empty list, as the analytics snapshot expects.
        Map<String, Object> map = new HashMap<>(16);
        Map<String, List<Map<String, String>>> dimMap = new HashMap<>(16);
        long modelId = this.getModelId();
        SchemeContext schemeContext = new SchemeContext(modelId);
        Collection<DynamicObject> values = MemberReader.getDimDyoByModelId(modelId).values();
        Map<String, String> num2ShortNum = values.stream().collect(Collectors.toMap(x -> x.getString("number").toLowerCase(Locale.ENGLISH),
                y -> y.getString("shortnumber")));
        // 拓展维度key前缀为mul，多维维度key前缀为multi
        int preIndex = isExt ? 3 : 5;

        for (String multiDimKey : multiDimKeys) {
            String multiStr = this.getPageCache().get(multiDimKey);
            String dimLowNum = multiDimKey.substring(preIndex);
            if (StringUtils.isNotEmpty(multiStr)) {
                @SuppressWarnings("unchecked")
                List<Map<String, String>> results = (List<Map<String, String>>) SerializationUtils.fromJsonString(multiStr, List.class);
                List<Map<String, String>> list = new ArrayList<>(10);
                // 没有父节点值,直接放
                if (StringUtils.isEmpty(results.get(0).get("pid"))) {
                    for (Map<String, String> memMap : results) {
                        Map<String, String> rangeMap = new HashMap<>(16);
                        rangeMap.put("number", memMap.get("number"));
                        rangeMap.put("range", memMap.get("scope"));
                        list.add(rangeMap);
                    }
                    dimMap.put(num2ShortNum.get(dimLowNum), list);
                    continue;
                }
                // 有父节点值,展开维度成员
                Dimension dimension = schemeContext.getDimensionByNumber(dimLowNum);
                for (Map<String, String> memMap : results) {
                    DimensionScope dimensionScope = new DimensionScope(String.valueOf(modelId), dimension);
                    dimensionScope.addDimeMemRange(Long.parseLong(memMap.get("id")), RangeEnum.VALUE_10.getValue());
                    Set<String> numbers = dimensionScope.getResolveScopes(); //解析维度成员
                    for (String number : numbers) {
                        Map<String, String> rangeMap = new HashMap<>(16);
                        rangeMap.put("number", number);
                        rangeMap.put("range", String.valueOf(RangeEnum.VALUE_10.getValue()));
                        list.add(rangeMap);
                    }
                }
                dimMap.put(num2ShortNum.get(dimLowNum), list);
            } else {
                // Dimensions without a selection, such as extended-model dimension fields that
                // have no selector, get an empty list.
                dimMap.put(num2ShortNum.get(dimLowNum), Lists.newArrayList());
            }
        }
        // Extended snapshots also carry process and audit trail, each with a single member at
        // range 10; both must be set.
        if (isExt) {
            // 获得流程和审计跟踪的
            Map<String, String> proRangeMap = new HashMap<>(16);
            proRangeMap.put("number", ((DynamicObject) this.getModel().getValue(PROCESS_F7)).getString("number"));
            proRangeMap.put("range", String.valueOf(RangeEnum.VALUE_10.getValue()));
            dimMap.put(SysDimensionEnum.Process.getShortnumber(), Collections.singletonList(proRangeMap));

            Map<String, String> audiRangeMap = new HashMap<>(16);
            audiRangeMap.put("number", ((DynamicObject) this.getModel().getValue(AUDITTRAIL_F7)).getString("number"));
            audiRangeMap.put("range", String.valueOf(RangeEnum.VALUE_10.getValue()));
            dimMap.put(SysDimensionEnum.AuditTrail.getShortnumber(), Collections.singletonList(audiRangeMap));
        }
        map.put("dim", dimMap);
        map.put("pro", new ArrayList<>(0));
        return map;
    }

    /**
     * 获得全部可用的成员
     *
     * @param paramValues
     * @return
     */
    private Map<String, List<Map<String, String>>> addSelfOfAllMembers(Map<String, Object> paramValues) {
        Map<String, List<Map<String, String>>> map = new HashMap<>(16);
        Collection<DynamicObject> values = MemberReader.getDimDyoByModelId(getModelId()).values();
        // Keys are exact dimension numbers here, unlike the lower-case keys in getDimMap, because
        // paramValues is keyed by dimension number.
        Map<String, String> num2ShortNum = values.stream().collect(Collectors.toMap(x -> x.getString("number"),
                y -> y.getString("shortnumber")));
        Iterator<Map.Entry<String, Object>> iterator = paramValues.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            @SuppressWarnings("unchecked")
            Set<String> value = (Set<String>) next.getValue();
            List<Map<String, String>> list = new ArrayList<>(10);
            // Every member is listed on its own, at range 10.
            for (String member : value) {
                Map rangeMap = new HashMap<>(16);
                rangeMap.put("number", member);
                rangeMap.put("range", "10");
                list.add(rangeMap);
            }
            String shortNum = num2ShortNum.get(key);
            map.put(shortNum, list);
        }
        return map;
    }

    private Map<String, Object> getDimParamValues(long modelId, List<String> dimNums, Map<String, DynamicObject> dimDyMaps,
                                                  Map<String, DimensionScope> f7DimModels) {
        // 获得单维度的
        Map<String, Object> resultMap = dimNums.stream().collect(Collectors.toMap(
                dimNum -> dimNum,
                dimNum -> {
                    // Each dimension's field scope supplies resolved numbers and ids; a non-empty
                    // selection is reduced to permitted members.
                    Set<String> numbers = f7DimModels.get(SING_PREFIX + dimNum.toLowerCase(Locale.ENGLISH)).getResolveScopes();
                    Set<Long> ids = f7DimModels.get(SING_PREFIX + dimNum.toLowerCase(Locale.ENGLISH)).getResolveScopeIds();
                    if (CollectionUtils.isNotEmpty(numbers)) {
                        this.filterNoPermMembers(ids, numbers, dimDyMaps, dimNum, modelId);
                    }
                    // Entity also gets "parent_child" numbers for each selected member and each
                    // child of one, excluding temp-saved rows. For example, selecting E01 under R
                    // with child E02 adds "R_E01" and "E01_E02".
                    if ("Entity".equals(dimNum)) {
                        QFilter qf = new QFilter(MODEL_DY, "=", modelId);
                        qf.and(new QFilter("parent.number", "in", numbers)
                                .or("number", "in", numbers));
                        qf.and("status", "!=", StatusEnum.TempSave.toString());
                        QueryServiceHelper.query("bcm_entitymembertree", "parent.number, number", qf.toArray())
                                .forEach(e -> numbers.add(e.getString("parent.number") + "_" + e.getString("number")));
                    }
                    return numbers;
                }));
        // 替换DC和EC币别
        replaceDCAndECOfOrgs(resultMap, modelId);
        return resultMap;
    }

    private void showSchemeList(String itemKey) {
        Object modelDy = this.getModel().getValue(MODEL_DY);
        if (modelDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0", "fi-bcm-formplugin",
                    new Object[]{}));
            return;
        }
        // The scheme list gets the model id; its result comes back through schemeListCloseBackEvt.
        FormShowParameter param = new ListShowParameter();
        param.setFormId("bcm_analyticsscheme_list");
        param.setCustomParam(MODEL_DY, ((DynamicObject) modelDy).getLong("id"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, itemKey));
        getView().showForm(param);
    }

    private void addScheme(String itemKey) {
        Object modelDy = this.getModel().getValue(MODEL_DY);
        if (modelDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0", "fi-bcm-formplugin",
                    new Object[]{}));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        // Save-as passes the current query type and, for extended queries, the required extended
        // model. A plain add passes only the model and sign.
        if (SAVE_AS_SCHEME.equals(itemKey)) {
            Object querytype = this.getModel().getValue(COMBO_FIELD);
            Object extModel = this.getModel().getValue(EXT_MODEL);
            if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(querytype)) {
                if (extModel == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择拓展模型。", "DataQueryAnalyticsPlugin_0",
                            "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                param.setCustomParam("extmodel", ((DynamicObject) extModel).getLong("id"));
            }
            param.setCustomParam(COMBO_FIELD, querytype);
        }
        param.setFormId("bcm_analyticsscheme");
        param.setCustomParam(MODEL_DY, ((DynamicObject) modelDy).getLong("id"));
        param.setCustomParam("sign", itemKey);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, itemKey));
        getView().showForm(param);
    }

    /**
     * 清空体系相关的缓存和维度值
     *
     * @param modelId
     */
    private void handlePageCache(String modelId) {
        // The field mapping, dimension cache and all selections are dropped together, so nothing
        // from the previous model or scheme is kept.
        getPageCache().remove("field_mapped" + modelId);
        getPageCache().remove(BCM_DIMENSION_DATA);
        clearDimValuesAndCache();
    }

    /**
     * 当组织体系和查询方式改变的时候，清空相关缓存和值
     */
    private void clearDimValuesAndCache() {
        // OLAP field keys come from the cached scope map; each field value and its cached
        // selection are cleared.
        String olapDims = getPageCache().get(f7MapCACHEKEY);
        if (StringUtils.isNotEmpty(olapDims)) {
            Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(olapDims);
            getPageCache().remove(f7MapCACHEKEY);
            Set<String> olapDimSets = f7DimModels.keySet();
            for (String mulDim : olapDimSets) {
                this.getModel().setValue(mulDim, null);
                getPageCache().remove(mulDim);
            }
        }
        // 处理拓展的
        for (String multiDimKey : MULTI_DIM_KEYS) {
            getPageCache().remove(multiDimKey);
            this.getModel().setValue(multiDimKey, null);
            this.getModel().setValue(PROCESS_F7, null);
            this.getModel().setValue(AUDITTRAIL_F7, null);
        }
    }

    /**
     * 处理保存和另存方案
     *
     * @param evt
     * @param actionId
     */
    private void handleSaveScheme(ClosedCallBackEvent evt, String actionId) {
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        // A null result means the dialog was cancelled, and nothing is saved.
        if (returnData != null) {
            boolean isAddScheme = ADD_SCHEME.equals(actionId);
            String opName = isAddScheme ? ResManager.loadKDString("新增方案成功。", "DataQueryAnalyticsPlugin_3",
                    "fi-bcm-formplugin", new Object[]{}) :
                    ResManager.loadKDString("另存方案成功。", "DataQueryAnalyticsPlugin_4",
                            "fi-bcm-formplugin", new Object[]{});
            // Creating the scheme, its entries and its permission class run in one transaction;
            // any failure marks it for rollback and rethrows.
            try (TXHandle tx = TX.required("bcm_analyticsscheme_base")) {
                try {
                    DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_analyticsscheme_base");
                    scheme.set("farschemeid", 0L);
                    setDyValues(scheme, returnData);
                    // Only save-as copies the current selections into entry rows; a plain add
                    // saves the header fields alone.
                    if (!isAddScheme) {
                        setDyListValues(scheme, (String) returnData.get(COMBO_FIELD));
                    }
                    Object[] result = SaveServiceHelper.save(new DynamicObject[]{scheme});
                    Object schemeId = ((DynamicObject) result[0]).getPkValue();
                    Object permclass = returnData.get("permclass");
                    if (permclass != null) {
                        PermClassEntityHelper.savePermClass("bcm_analyticsscheme_base", schemeId, this.getModelId(), permclass);
                    }
                    // The new id becomes the current scheme, so that save and the scheme-list
                    // refresh act on it.
                    getPageCache().put(SCHEME_ID_KEY, String.valueOf(schemeId));
                    this.getView().showSuccessNotification(opName);
                    String ope = isAddScheme ? ResManager.loadKDString("新增方案", "DataQueryAnalyticsPlugin_7",
                            "fi-bcm-formplugin", new Object[]{}) : ResManager.loadKDString("另存方案", "DataQueryAnalyticsPlugin_8",
                            "fi-bcm-formplugin", new Object[]{});
                    String opDes = isAddScheme ? ResManager.loadKDString("新增%s方案成功", "DataQueryAnalyticsPlugin_17",
                            "fi-bcm-formplugin", new Object[]{scheme.getString("number")}) :
                            ResManager.loadKDString("另存%s方案成功", "DataQueryAnalyticsPlugin_18",
                                    "fi-bcm-formplugin", new Object[]{scheme.getString("number")});
                    this.writeLog(ope, opDes);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
            // After commit the combo is reloaded, with the new scheme's number selected.
            setCombsValueOfScheme((String) returnData.get("number"));
        }
    }

    private void setCombsValueOfScheme(String number) {
        long modelId = this.getModelId();
        QFilter qf = new QFilter(MODEL_DY, "=", modelId);
        // Schemes of the model in dseq order, limited to those the current user has permission on.
        DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_analyticsscheme_base", "id, number, name", qf.toArray(), "dseq");

        Set<Long> havePermSchemeIds = DataQueryAnalyticsHelper.getHavePermSchemeIds(modelId, RequestContext.get().getCurrUserId());
        List<DynamicObject> havePermSchemeList = schemeList.stream()
                .filter(x -> havePermSchemeIds.contains(x.getLong("id"))).collect(Collectors.toList());

        ComboEdit comboEdit = (ComboEdit) getControl(FILTER_SCHEME);
        if (CollectionUtils.isNotEmpty(havePermSchemeList)) {
            List<ComboItem> items = new ArrayList<>(havePermSchemeList.size());
            for (DynamicObject dynamicObject : havePermSchemeList) {
                String name = dynamicObject.getString("name");
                String num = dynamicObject.getString("number");
                ComboItem comboItem = new ComboItem(new LocaleString(name), num);
                items.add(comboItem);
            }
            comboEdit.setComboItems(items);
            // An explicit number is selected; otherwise the first permitted scheme. isHaveScheme
            // records whether any scheme exists.
            String schemeNum = StringUtils.isEmpty(number) ? items.get(0).getValue() : number;
            this.getModel().setValue(FILTER_SCHEME, schemeNum);
            this.getView().updateView(FILTER_SCHEME);
            getView().setEnable(Boolean.TRUE, SAVE_SCHEME);
            getPageCache().put("isHaveScheme", "true");
        } else {
            comboEdit.setComboItems(null);
            this.getModel().setValue(FILTER_SCHEME, null);
            getView().setEnable(Boolean.FALSE, new String[]{SAVE_SCHEME});
            getPageCache().put("isHaveScheme", "false");
        }
    }

    private void setDyListValues(DynamicObject scheme, String queryType) {
        DynamicObjectCollection coll = scheme.getDynamicObjectCollection(ENTRY_ENTITY);
        // Entry rows are rebuilt from scratch, so a scheme reflects only the current selections.
        coll.clear();
        Map<String, DynamicObject> dimNum2DimDys = MemberReader.getDimDyoByModelId(this.getModelId());
        DynamicObjectType dyType = coll.getDynamicObjectType();


        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(queryType)) {
            for (String multiDimKey : MULTI_DIM_KEYS) {
                String multiStr = getPageCache().get(multiDimKey);
                if (StringUtils.isNotEmpty(multiStr)) {
                    String dimNum = multiDimKey.replace(MUL_PRE, "");
                    String dimKey = dimNum2DimDys.keySet()
                            .stream().filter(x -> x.equalsIgnoreCase(dimNum))
                            .findFirst().get();
                    // 维度ID
                    long dimId = dimNum2DimDys.get(dimKey).getLong("id");
                    @SuppressWarnings("unchecked")
                    List<Map<String, String>> results = (List<Map<String, String>>) SerializationUtils.fromJsonString(multiStr, List.class);
                    // Each cached selection row becomes an entry with its dimension id, member id,
                    // range and pid; a blank pid is stored as 0.
                    for (Map<String, String> map : results) {
                        String pid = map.get("pid") == null ? null : map.get("pid").trim();
                        Long mid = Long.valueOf(map.get("id"));
                        int range = Integer.parseInt(map.get("scope"));
                        DynamicObject entry = new DynamicObject(dyType);
                        entry.set("comdimension", dimId);
                        entry.set("commembid", mid);
                        entry.set("range", range);
                        entry.set("pid", StringUtils.isEmpty(pid) ? 0L : pid);
                        coll.add(entry);
                    }

                }
            }
            // Process and audit trail are stored as single members at range "10" with no parent.
            Object processF7 = getModel().getValue(PROCESS_F7);
            if (processF7 != null) {
                DynamicObject entryPro = new DynamicObject(dyType);
                entryPro.set("comdimension", dimNum2DimDys.get(DimTypesEnum.PROCESS.getNumber()).getLong("id"));
                entryPro.set("commembid", ((DynamicObject) processF7).getLong("id"));
                entryPro.set("range", "10");
                entryPro.set("pid", 0L);
                coll.add(entryPro);
            }
            Object auditF7 = getModel().getValue(AUDITTRAIL_F7);
            if (auditF7 != null) {
                DynamicObject entryAudi = new DynamicObject(dyType);
                entryAudi.set("comdimension", dimNum2DimDys.get(DimTypesEnum.AUDITTRIAL.getNumber()).getLong("id"));
                entryAudi.set("commembid", ((DynamicObject) auditF7).getLong("id"));
                entryAudi.set("range", "10");
                entryAudi.set("pid", 0L);
                coll.add(entryAudi);
            }
        } else {
            // 获得单维度的
            String olapDims = getPageCache().get(f7MapCACHEKEY);
            if (StringUtils.isNotEmpty(olapDims)) {
                Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(olapDims);
                Set<String> multiDims = f7DimModels.keySet();
                for (String multiDim : multiDims) {
                    String dimMemStr = getPageCache().get(multiDim);
                    // OLAP field keys drop "multi" and are matched to a dimension number ignoring
                    // case; fields without a cached selection add no rows.
                    String dimNum = multiDim.substring(5);
                    String dimKey = dimNum2DimDys.keySet()
                            .stream().filter(x -> x.equalsIgnoreCase(dimNum))
                            .findFirst().get();
                    long dimId = dimNum2DimDys.get(dimKey).getLong("id");
                    if (StringUtils.isNotEmpty(dimMemStr)) {
                        @SuppressWarnings("unchecked")
                        List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(dimMemStr, List.class);
                        for (Map<String, String> map : list) {
                            String pid = map.get("pid") == null ? null : map.get("pid").trim();
                            Long mid = Long.valueOf(map.get("id"));
                            int range = Integer.parseInt(map.get("scope"));
                            DynamicObject entry = new DynamicObject(coll.getDynamicObjectType());
                            entry.set("comdimension", dimId);
                            entry.set("commembid", mid);
                            entry.set("range", range);
                            entry.set("pid", StringUtils.isEmpty(pid) ? 0L : pid);
                            coll.add(entry);
                        }
                    }

                }
            }
        }
    }

    /**
     * scheme 是需要设置到bcm_analyticsscheme_base 的普通字段上,
     *
     * @param scheme
     * @param returnData
     */
    private void setDyValues(DynamicObject scheme, Map<String, Object> returnData) {
        scheme.set("name", returnData.get("name"));
        scheme.set("number", returnData.get("number"));
        scheme.set("combofield", returnData.get(COMBO_FIELD));
        scheme.set("description", returnData.get("description"));
        scheme.set(EXT_MODEL, returnData.get(EXT_MODEL));
        scheme.set("permrange", returnData.get("permrange"));
        scheme.set("enable", "1");
        scheme.set(MODEL_DY, getModelId());

        String userId = RequestContext.get().getUserId();
        Date nowDate = TimeServiceHelper.now();
        scheme.set("creator", userId);
        scheme.set("createtime", nowDate);

        QFilter filter = new QFilter(MODEL_DY, "=", this.getModelId());
        // The new scheme's dseq is one past the model's current highest, or 0 when there are none;
        // for example, a maximum of 4 gives 5.
        DynamicObjectCollection dseqs = QueryServiceHelper.query("bcm_analyticsscheme_base", "dseq", filter.toArray(), "dseq desc");
        if (CollectionUtils.isEmpty(dseqs)) {
            scheme.set("dseq", 0);
        } else {
            scheme.set("dseq", new AtomicInteger(dseqs.get(0).getInt("dseq")).incrementAndGet());
        }
        scheme.set("modifier", userId);
        scheme.set("modifytime", nowDate);

        String extendDataEntity = "bcm_extenddata";
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(returnData.get(COMBO_FIELD))) {
            DynamicObject extDy = (DynamicObject) returnData.get(EXT_MODEL);
            if (extDy != null) {
                Long extendModelId = (Long) extDy.get("id");
                ExtendsModel extModel = this.getExtendsModel(extendModelId);
                if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extModel.getExtendsGroupType())) {
                    extendDataEntity = "bcm_extenddata_bus";
                }
            }
        } else {
            // 多维查询保存排除选项
            scheme.set("excludeNullData", this.getModel().getValue("excludeNullData"));
            scheme.set("excludedynadata", this.getModel().getValue("excludedynadata"));
        }
        FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        // An empty filter is stored as a single space; otherwise as the condition's JSON.
        scheme.set("highfilter", filterCondition.getFilterRow().size() == 0 ? " " : SerializationUtils.toJsonString(filterCondition));
    }


    /**
     * 根据方案编码加载方案并赋值
     *
     * @param value
     */
    private void overValueByScheme(String value) {
        // An empty value detaches the page from any scheme and disables saving.
        if (StringUtils.isEmpty(value)) {
            getView().setEnable(Boolean.FALSE, new String[]{SAVE_SCHEME});
            getPageCache().put(SCHEME_ID_KEY, "");
            return;
        }
        long modelId = this.getModelId();
        // All cached selections and mappings are cleared before the scheme's own values are
        // applied.
        this.handlePageCache(String.valueOf(modelId));
        QFilter qf = new QFilter(MODEL_DY, "=", modelId);
        qf.and("number", "=", String.valueOf(value));
        long schemeId = QueryServiceHelper.queryOne("bcm_analyticsscheme_base", "id", qf.toArray()).getLong("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_analyticsscheme_base");
        if (dynamicObject == null) {
            return;
        }
        // The scheme's query type is set without events, so propertyChangedOfCombField does not
        // clear the values that follow.
        updateFieldValueNoProperty("combofield", dynamicObject.getString("combofield"));
        // 选择的方案 赋值值
        changeScheme(dynamicObject);
        getView().setEnable(Boolean.TRUE, new String[]{SAVE_SCHEME});
    }

    /**
     * 更新值，且跳过属性监听
     *
     * @param sign
     * @param value
     */
    private void updateFieldValueNoProperty(String sign, Object value) {
        // beginInit and endInit stop the model firing property-change events, and updateView
        // pushes the value to the client.
        this.getModel().beginInit();
        this.getModel().setValue(sign, value);
        this.getView().updateView(sign);
        this.getModel().endInit();
    }

    /**
     * 根据查询类型绘制界面
     *
     * @param dynamicObject
     */
    private void changeScheme(DynamicObject dynamicObject) {
        String queryType = dynamicObject.getString("combofield");
        if (AnalyticsQueryTypeEnum.ExtData.getIndex().equals(queryType)) {
            this.getView().setVisible(Boolean.TRUE, EXT_MODEL, EXT_FILTER_AP, REPORT_LIST_AP);
            this.getView().setVisible(Boolean.FALSE, OLAP_PANEL_AP, RESULT_PANEL_AP);
            // 方案的拓展模型， 高级查询重置
            updateFieldValueNoProperty("extmodel", dynamicObject.get("extmodel"));
            updateFilterGrid();
            setExtDimAndHighFilterValues(dynamicObject);
        } else {
            this.getView().setVisible(Boolean.FALSE, EXT_MODEL, EXT_FILTER_AP, REPORT_LIST_AP);
            this.getView().setVisible(Boolean.TRUE, OLAP_PANEL_AP, RESULT_PANEL_AP);
            // 高级查询重置 、OLAP 模型单维度
            this.updateFilterGrid();
            // Fields are generated again with empty scopes before the saved ranges are applied to
            // them.
            this.createMutiF7();
            setOlapDimAndHighFilterValues(dynamicObject);
        }
        // The old snapshot is dropped, so analytics needs a fresh query for the loaded scheme.
        getPageCache().remove("snapshot");
        getPageCache().put(SCHEME_ID_KEY, dynamicObject.getString("id"));
    }


    private void setOlapDimAndHighFilterValues(DynamicObject schemeDy) {
        Map<String, List<Map<String, String>>> f7data = EADataPushUtil.buildDefaultF7Data(schemeDy, getModelId());
        if (f7data.size() < 1) {
            return;
        }
        // Reads the scope map that createMutiF7 has just written; each saved dimension is looked
        // up under "multi" plus its key.
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get("f7MapCacheKey"));
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = f7data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, String>>> next = iterator.next();
            String key = SING_PREFIX + next.getKey();
            DimensionScope dimScope = f7DimModels.get(key);
            dimScope.clear();
            List<Map<String, String>> list = next.getValue();
            if (CollectionUtils.isNotEmpty(list)) {
                for (Map<String, String> map : list) {
                    int scope = Integer.parseInt(map.get("scope"));
                    long id = Long.parseLong(map.get("id"));
                    dimScope.addDimeMemRange(id, scope);
                    // Field text is the scope's toString after each range is added; the saved list
                    // is cached under the field key.
                    this.getModel().setValue(key, dimScope.toString());
                }
                getPageCache().put(key, SerializationUtils.toJsonString(list));
                this.getView().updateView(key);
            }
        }
        getPageCache().put(f7MapCACHEKEY, toByteSerialized(f7DimModels));
        overrideHightFilter(schemeDy.getString("highfilter"));
    }


    private void setExtDimAndHighFilterValues(DynamicObject schemeDy) {
        Map<String, List<Map<String, String>>> f7data = EADataPushUtil.buildDefaultF7Data(schemeDy, getModelId());
        if (f7data.size() < 1) {
            return;
        }
        Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = f7data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Map<String, String>>> next = iterator.next();
            String key = next.getKey();
            // "mul" plus the key matches one of the five selectors for fixed dimensions. Any other
            // key, such as process or audit trail, is set as basedata from its first entry's id.
            String action = MUL_PRE + next.getKey();
            List<Map<String, String>> list = next.getValue();
            if (CollectionUtils.isNotEmpty(list)) {
                if (MULTI_DIM_KEYS.contains(action)) {
                    StringBuilder sb = new StringBuilder();
                    for (Map<String, String> map : list) {
                        // Members with a parent are displayed as "parentNumber:number".
                        String number = StringUtils.isEmpty(map.get("pid")) ? map.get("number") : map.get("pNumber") + ":" + map.get("number");
                        this.buildPageViewShowName(sb, map.get("name"), number, Integer.parseInt(map.get("scope")));
                    }
                    if (StringUtils.isEmpty(sb.toString())) {
                        this.getModel().setValue(action, sb.toString());
                        this.getPageCache().remove(action);
                    } else {
                        this.getModel().setValue(action, sb.substring(0, sb.length() - 1));
                        this.getPageCache().put(action, SerializationUtils.toJsonString(list));
                    }
                } else {
                    this.getModel().setValue(key, list.get(0).get("id"));
                }
            }
        }
        overrideHightFilter(schemeDy.getString("highfilter"));
    }

    private void overrideHightFilter(String highfilter) {
        // Nothing is restored when the scheme stored no filter text.
        if (StringUtils.isEmpty(highfilter)) {
            return;
        }
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTER_GRID_AP);
        FilterCondition condition = SerializationUtils.fromJsonString(highfilter, FilterCondition.class);
        filterGrid.SetValue(condition);
        this.getView().updateView(FILTER_GRID_AP);
    }


    /**
     * 保存当前方案，需有方案的编辑权限
     */
    private void saveExistScheme() {
        // 获取当前方案
        Object value = this.getModel().getValue(FILTER_SCHEME);
        // Saving does nothing when no scheme is selected or no scheme id is known.
        if (value == null) {
            return;
        }
        Object modelDy = this.getModel().getValue(MODEL_DY);
        if (modelDy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendDataRptFormPlugin_0", "fi-bcm-formplugin",
                    new Object[]{}));
            return;
        }
        String schemeId = getPageCache().get(SCHEME_ID_KEY);
        if (StringUtils.isEmpty(schemeId) || "0".equals(schemeId)) {
            return;
        }
        // 判断编辑权限
        if (DataQueryAnalyticsHelper.isHavePermOfSchemeOfWrite(Long.parseLong(schemeId),
                this.getModelId(), RequestContext.get().getCurrUserId())) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(schemeId), "bcm_analyticsscheme_base");
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("方案已被删除，请新增方案。", "DataAnalyticsSchemePlugin_3", "fi-bcm-formplugin",
                        new Object[]{}));
                return;
            }
            String combField = (String) this.getModel().getValue(COMBO_FIELD);
            dynamicObject.set(COMBO_FIELD, combField);
            boolean isExtData = AnalyticsQueryTypeEnum.ExtData.getIndex().equals(combField);
            // Non-extended schemes store 0 as the extended model.
            dynamicObject.set(EXT_MODEL, isExtData ? this.getModel().getValue(EXT_MODEL) : 0L);
            FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            dynamicObject.set("highfilter", filterCondition.getFilterRow().size() == 0 ? " " : SerializationUtils.toJsonString(filterCondition));
            dynamicObject.set("farschemeid", 0L);
            // Entries are rebuilt from the current selections before the save; order and creator
            // stay as they were.
            this.setDyListValues(dynamicObject, (String) this.getModel().getValue(COMBO_FIELD));
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DataAnalyticsSchemeListPlugin_0", "fi-bcm-formplugin", new Object[]{}));
            String opName = ResManager.loadKDString("保存方案", "DataQueryAnalyticsPlugin_9", "fi-bcm-formplugin", new Object[]{});
            String opDes = ResManager.loadKDString("保存%s方案成功", "DataQueryAnalyticsPlugin_10", "fi-bcm-formplugin", new Object[]{dynamicObject.getString("number")});
            this.writeLog(opName, opDes);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("无该方案的编辑权限，不能保存。", "DataAnalyticsSchemePlugin_2",
                    "fi-bcm-formplugin", new Object[]{}));
        }
    }

    private void schemeListCloseBackEvt(ClosedCallBackEvent evt) {

        // Runs even when the dialog returns nothing, so the combo follows the current scheme's
        // stored number.
        refreshFilterScheme();

        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        String type = (String) ((Map<String, Object>) returnData).get("type");
        // Only a confirmed pick switches the scheme; the combo and query type are set without
        // events before the page is redrawn.
        if ("btnok".equals(type)) {
            @SuppressWarnings("unchecked")
            Object schemeId = ((Map<String, Object>) returnData).get("schemeId");
            if (schemeId == null) {
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_analyticsscheme_base");
            if (dynamicObject == null) {
                return;
            }
            updateFieldValueNoProperty("filterscheme", dynamicObject.getString("number"));
            updateFieldValueNoProperty(COMBO_FIELD, dynamicObject.getString("combofield"));
            // 切换到所选方案
            changeScheme(dynamicObject);
        }
    }

    private void refreshFilterScheme() {
        // Without a current scheme id there is nothing to refresh.
        String schemeId = getPageCache().get(SCHEME_ID_KEY);
        if (StringUtils.isEmpty(schemeId) || "0".equals(schemeId)) {
            return;
        }
        QFilter qf = new QFilter("id", "=", Long.parseLong(schemeId));
        DynamicObject schemeDy = QueryServiceHelper.queryOne("bcm_analyticsscheme_base", "number", qf.toArray());
        // 赋值方案列表
        if (Boolean.TRUE.toString().equals(getPageCache().get("isHaveScheme"))) {
            // A deleted scheme gives null, which falls back to selecting the first permitted
            // scheme.
            String schemNum = schemeDy == null ? null : schemeDy.getString("number");
            setCombsValueOfScheme(schemNum);
        }
    }

    /**
     * 根据代码、名称和范围 构建viewShow
     *
     * @param sb
     * @param name
     * @param number
     * @param val
     */
    private void buildPageViewShowName(StringBuilder sb, String name, String number, int val) {

        // Appends "name(number)" then either ";" for range 10 or "的" plus the range name and ",".
        // For example, Year(FY2023) with range 10 gives "Year(FY2023);".
        sb.append(name).append("(").append(number).append(")");
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(';');
        } else {
            sb.append(ResManager.loadKDString("的", "EADataPushBillPlugin_9", "fi-bcm-formplugin", new Object[]{}))
                    .append(RangeEnum.getRangeByVal(val).getName()).append(",");
        }
    }

    /**
     * 获得体系下维度的编码、ID、成员模型和名称
     *
     * @return
     */
    private Map<String, Object> getDims() {
        // All lists are parallel and in dseq order. For example, for dimension "Entity", dims
        // holds "entity", dimsUpperCase holds "Entity", and dimNum2Names holds (Entity, name).
        Map<String, Object> mapData = new HashMap<>(16);
        List<String> dims = new ArrayList<>(10);
        List<String> dimsUpperCase = new ArrayList<>(10);
        List<String> dimsIdList = new ArrayList<>(10);
        List<String> dimsMemberModelList = new ArrayList<>(10);
        List<Pair<String, String>> dimNum2Names = new ArrayList<>(10);
        List<DynamicObject> dyObjectList = getAllDimensions();
        dyObjectList.forEach(dyObj -> {
            dimsIdList.add(dyObj.getString("id"));
            dims.add(dyObj.getString("number").toLowerCase(Locale.ENGLISH));
            dimsUpperCase.add(dyObj.getString("number"));
            dimsMemberModelList.add(dyObj.getString("membermodel"));
            dimNum2Names.add(Pair.onePair(dyObj.getString("number"), dyObj.getString("name")));
        });
        mapData.put("dims", dims);
        mapData.put("dimsUpperCase", dimsUpperCase);
        mapData.put("dimsIdList", dimsIdList);
        mapData.put("dimsMemberModelList", dimsMemberModelList);
        mapData.put("dimNum2Names", dimNum2Names);
        return mapData;
    }

    /**
     * 查询体系下的全部维度，结果缓存在页面中
     *
     * @return
     */
    private List<DynamicObject> getAllDimensions() {
        // Cached per page; the cache entry is cleared on model change or scheme load.
        String dimStr = getPageCache().get(BCM_DIMENSION_DATA);
        if (StringUtils.isEmpty(dimStr)) {
            QFilter qFilter = new QFilter(MODEL_DY, "=", getModelId());
            DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,name,number,shortnumber,issysdimension,membermodel,dseq",
                    qFilter.toArray(), "dseq");
            this.getPageCache().put(BCM_DIMENSION_DATA, ObjectSerialUtil.toByteSerialized(dims));
            return dims;
        }
        return (List<DynamicObject>) ObjectSerialUtil.deSerializedBytes(dimStr);

    }

    /**
     * 更新过滤表格
     */
    private void updateFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTER_GRID_AP);
        // Rows are cleared and an empty condition is set before the field list is rebuilt for the
        // current mode.
        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        filterGrid.SetValue(new FilterCondition());
        this.setHighFilter();
        this.getView().updateView(FILTER_GRID_AP);

        // 清空字段与维度的映射
        mappedToCol.clear();
        this.setFilterGridName();
    }


    /**
     * 功能描述:  权限校验
     *
     * @Param [opkey]
     */
    public void checkPerm(String opkey) {

        // Operations without a configured permission entry are not checked.
        String[] perm = this.getPerm(opkey, this.getView().getEntityId());
        if (perm == null) {
            return;
        }
        String bizAppId = getView().getFormShowParameter().getAppId();
        // The BGMD application is checked as EB.
        if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
            bizAppId = ApplicationTypeEnum.EB.appnum;
        }
        this.doCheckPermission(perm[0], perm[1], this.getModelId(), bizAppId);
        this.doCheckUnionPerm(perm);
    }

    protected String[] getPerm(String opkey, String entityId) {
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);
        if (map == null || map.get(opkey) == null) {
            return null;
        }
        // A configured value is split on "@" into at least two parts; fewer parts means no check.
        String[] perm = map.get(opkey).split("@");
        if (perm.length < 2) {
            return null;
        }
        return perm;
    }

    /**
     * 从缓存取出要创建的单维F7的维度key
     *
     * @return
     */
    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        // Returns an empty map when no single-member F7 keys are cached under dimKeyMap2Type.
        String searialDimKeys = this.getPageCache().get("dimKeyMap2Type");
        return StringUtils.isNotEmpty(searialDimKeys) ? (Map<String, SingleF7TypeEnum>) deSerializedBytes(searialDimKeys) : new HashMap<>(0);
    }

    /**
     * 构建anyF7
     *
     * @param e
     * @param f7Key
     * @param pagekey
     */
    protected void buildSingleF7(OnGetControlArgs e, String f7Key, String pagekey) {
        // 建立映射关系
        SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
        Map<String, String> f7Key2Dim = null;
        if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
            f7Key2Dim = (Map<String, String>) deSerializedBytes(getPageCache().get(F7KEY2DIM));
            // The key may be replaced by an alias from the F7KEY2DIM map before lookup.
            f7Key = (f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key))) ? f7Key2Dim.get(f7Key) : f7Key;
        }
        // A control built earlier in this instance is reused; a new one is cached under the page
        // key.
        Control ctrl = cacheControls.get(f7Key);
        if (ctrl != null) {
            e.setControl(ctrl);
        } else {
            // The new F7's before-select handler receives all registered single-F7 keys.
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), f7Key, pagekey, ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet()))
                    .beforeSingleMemberF7Select(ev), false, type);
            f7.setDisplayProp("name");
            e.setControl(f7);
            cacheControls.put(pagekey, f7);
        }
    }


    /**
     * 币别含DC或EC时，按组织和流程替换为实际币别
     */
    private void replaceDCAndECOfOrgs(Map<String, Object> resultMap, long modelId) {
        // Nothing is done without results, a model or a Currency entry.
        if (resultMap == null || resultMap.size() == 0 || modelId == 0) {
            return;
        }
        Object curNumsObj = resultMap.get("Currency");
        if (curNumsObj == null) {
            return;
        }
        // 是否含有DC 和 EC
        Set<String> curNums = (Set<String>) curNumsObj;
        // Only currency sets containing DC or EC need replacement.
        if (curNums.size() == 0 || (!curNums.contains("DC") && !curNums.contains("EC"))) {
            return;
        }
        // 这种情况必须选择公司了的
        Object entNumsObj = resultMap.get("Entity");
        if (entNumsObj == null) {
            return;
        }

        Set<String> proNums;
        Object proNumsObj = resultMap.get("Process");
        // Uses the selected processes, or all cached process members when none are selected.
        if (proNumsObj != null && ((Set<String>) proNumsObj).size() != 0) {
            proNums = (Set<String>) proNumsObj;
        } else {
            proNums = MemberReader.getAllNodeFromCache("bcm_processmembertree", modelId)
                    .values().stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        }

        Set<String> entNums = (Set<String>) entNumsObj;
        EADataPushUtil.analysisDCAndECCurrency(modelId, entNums, proNums, curNums);

    }

    /**
     * 功能描述:缓存有关拓展数据的轻分析参数
     */
    private void cacheExtAnalysisSnapData() {
        ExtendsModel extendsModel = getExtendsModel(((DynamicObject) getModel().getValue(EXT_MODEL)).getLong("id"));
        // Adds "mul" keys for each dimension field of the extended model to a copy of the fixed
        // selectors; those without a cached selection yield empty lists.
        Set<String> multiDims = Sets.newHashSet(MULTI_DIM_KEYS);
        List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
        for (DimFieldEntry fieldEntry : dimFieldEntry) {
            multiDims.add(MUL_PRE + fieldEntry.getDimension().getNumber().toLowerCase(Locale.ENGLISH));
        }
        // 维度和成员
        Map<String, Object> dimMap = this.getDimMap(multiDims, true);
        // 高级过滤
        QFilter highFilter = this.getExtHighQFilter();
        List<ExtFieldEntry> extFieldEntries = extendsModel.getExtFieldEntry();
        Map<String, Object> map = new HashMap<>(16);
        map.put("onlyAnalysis", Boolean.TRUE);
        map.put("modelId", this.getModelId());
        map.put("type", AnalyticsQueryTypeEnum.ExtData.getIndex());
        map.put("dimMap", dimMap.get("dim"));
        map.put("dproMap", dimMap.get("pro"));
        if (highFilter != null) {
            map.put("filter", highFilter.toSerializedString());
        }
        // The snapshot's fmoney holds the number of every extended field in the model.
        map.put("fmoney", extFieldEntries.stream().map(x -> ((ExtField) x.get("extfield")).get("number").toString()).collect(Collectors.toSet()));
        map.put("extendsModelId", extendsModel.getId());
        map.put("extendsModelNumber", extendsModel.getNumber());
        // The map is stored as Base64 under "snapshot" for queryData to read.
        getPageCache().put("snapshot", SerializationUtils.serializeToBase64(map));
    }


    /**
     * 功能描述: 缓存多维数据的轻分析参数
     */
    private void cacheOlapAnalysisSnapData() {
        // 1. 获得高级过滤的查询条件  2. 获得查询模型的可选维
        long modelId = this.getModelId();
        List<String> dimNums = (List<String>) getDims().get("dimsUpperCase");
        Map<String, DynamicObject> dimDyMaps = MemberReader.getDimDyoByModelId(modelId);
        Map<String, DimensionScope> f7DimModels = (Map<String, DimensionScope>) deSerializedBytes(getPageCache().get(f7MapCACHEKEY));
        QFilter qFilter = this.getQFilterByFilterCondition(FILTER_GRID_AP, "bcm_extenddata",
                RequestContext.get().getCurrUserId(), getApplicationType().getAppnum());
        Map<String, Object> map = new HashMap<>(16);
        // Without a high filter the snapshot keeps the selected ranges; with one it holds the
        // filtered member sets, each at range 10.
        if (qFilter == null || StringUtils.isEmpty(qFilter.toString())) {
            map = this.getDimMap(f7DimModels.keySet(), false);
        } else {
            Map<String, Object> paramValues = this.getDimParamValues(modelId, dimNums, dimDyMaps, f7DimModels);
            this.setOlapHighQFilter(qFilter, paramValues);
            map.put("dim", this.addSelfOfAllMembers(paramValues));
            map.put("pro", Lists.newArrayList());
        }

        Map<String, Object> param = new HashMap<>(16);
        param.put("onlyAnalysis", Boolean.TRUE);
        param.put("modelId", this.getModelId());
        param.put("type", AnalyticsQueryTypeEnum.OlapData.getIndex());
        param.put("dimMap", map.get("dim"));
        param.put("dproMap", map.get("pro"));
        param.put("fmoney", FMONEY);
        param.put("excludeDynaData", this.getModel().getValue("excludedynadata"));
        param.put("excludeNullData", this.getModel().getValue("excludeNullData"));
        getPageCache().put("snapshot", SerializationUtils.serializeToBase64(param));
    }

    /**
     * 跳转查询
     */
    private void queryData() {
        this.getView().showLoading(ResManager.getLocaleString("正在准备数据...",
                "DataQueryAnalyticsPlugin_20", "fi-bcm-formplugin"));
        String cacheSnap = getPageCache().get("snapshot");
        if (StringUtils.isNotEmpty(cacheSnap)) {
            try {
                // A snapshot that cannot be decoded hides the loading mask and is reported as an
                // error.
                Object param = SerializationUtils.deSerializeFromBase64(cacheSnap);
                // 跳轻量分析
                this.openQingAnalyticsPage(param);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                this.getView().hideLoading();
                throw new KDBizException("the cache snap data parse error.");
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请查询数据后再执行该操作。",
                    "DataQueryAnalyticsPlugin_6", "fi-bcm-formplugin",
                    new Object[]{}));
        }
        // Also reached when no snapshot exists, so the loading mask always closes.
        this.getView().hideLoading();
    }

    /**
     * 打开轻分析页面
     *
     * @param param
     */
    private void openQingAnalyticsPage(Object param) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("queryParam", param);
        // The analytics form opens as a new tab of the main page, with the snapshot as queryParam.
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), fsp);
        fsp.setFormId("dataquery_qing");
        fsp.setCaption(ResManager.loadKDString("数据汇总查询轻分析", "DataQueryAnalyticsPlugin_21",
                "fi-bcm-formplugin", new Object[]{}));
        this.getView().showForm(fsp);
    }

    /**
     * Subclass whose getModel returns the inherited model unchanged.
     */
    public static class DataQueryAnalyticsPluginProxy extends DataQueryAnalyticsPlugin {
        @Override
        public IDataModel getModel() {
            return super.getModel();
        }
    }
}
