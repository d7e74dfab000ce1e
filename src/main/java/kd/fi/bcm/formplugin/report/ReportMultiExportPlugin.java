package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.common.util.StringUtil;
import java.math.BigDecimal;
import java.util.stream.Collectors;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.util.MultiExportFormUtil;
import java.util.Date;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;
import com.google.common.collect.ArrayListMultimap;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageTypes;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.XkMergeUtils;
import java.util.function.Predicate;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import java.util.HashSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.TextEdit;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import java.util.LinkedList;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.login.model.Language;
import kd.fi.bcm.business.permission.perm.PermPackage;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.export.csv.ReportExportCsvFileTaskService;
import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Collection;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FileInfo;


/**
 * Besides handling form events, the instance carries the export parameters:
 * initAndRefreshSpeadReport fills the protected and package fields, and the export service then
 * reads them through the getters at the end of the class after
 * ExportServiceConstructor.buildService receives this plugin.
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    protected static final String SPLITSTR = "|";
    /**
     * Page cache keys for naming rules: the plain keys hold rule numbers joined by the chosen
     * joiner, the *select keys hold the same numbers as a byte-serialized list, and INIRULESELECT
     * holds the ini rule codes joined by "&".
     */
    protected static final String SHEETRULE = "sheetrule";
    protected static final String FILERULE = "filerule";
    protected static final String INIRULE = "inirule";
    protected static final String SHEETRULESELECT = "sheetruleselect";
    protected static final String FILERULESELECT = "fileruleselect";
    protected static final String INIRULESELECT = "iniruleselect";
    protected static final String EXPORTSETTING = "EXPORTSETTING";
    protected static final String ISSCHEMEID = "isschemeid";
    protected static final String CURRENCY = "currency";
    protected static final String START_YEAR = "startyear";
    protected static final String END_YEAR = "endyear";

    /**
     * Org entry column holding a defined-property value instead of an organization; an org row
     * with neither this nor org_number is dropped by checkData, and initShowFiledControl gives
     * such rows basetype "1".
     */
    public final static String DEFINEDPROP_NUMBER = "definedprop_number";
    public static final String CONCRETECY = "concretecy";
    public static final String SHEETCONCRETECY = "sheetconcretecy";

    public final static String SHEETCONECTSTR = "sheetconnectstr";
    public static final String RULE_ID = "ruleId";
    public static final String RULE_DY = "rule_dy";
    /**
     * Updated by onGetControl to whichever of startperiod or endperiod asked for its control last,
     * and returned by getPeriodLogo and getPeriodKey.
     */
    protected String periodKey = "startperiod";
    /**
     * Filled from the iniruleselect cache entry during export; holds ini rule codes joined by "&",
     * for example "enterpriseCode&reportTypeCode".
     */
    protected String iniRuleCode = "";

    protected final static List<String> dimKeys;

    static {
        // initialize registers each of these fields as a single-member F7 restricted to leaf
        // members.
        dimKeys = Lists.newArrayList("scenario", "startyear", "startperiod", "endyear", "endperiod", "currency");
    }

    /**
     * Report status checkboxes; box_all is kept equal to the AND of these five by propertyChanged,
     * and getReportStatus turns all of them except the unweave box into status values.
     */
    protected static final String BOX_UNWEAVE = "box_unweave";
    protected static final String BOX_WEAVING = "box_weaving";
    protected static final String BOX_COMPLETE = "box_complete";
    protected static final String BOX_COMMIT = "box_commit";
    protected static final String BOX_BACK = "box_back";
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    protected static final String MODEL = "model";
    protected static final String NUMBER = "number";
    protected static final String FORMULA = "formula";
    protected static final String VALUE = "value";
    protected static final String ORG_ENTRY = "orgentry";
    protected static final String ORG_NUMBER = "org_number";
    protected static final String SHEET_CLICK = "sheetclick";
    protected static final String FILE_CLICK = "fileclick";
    protected static final String CONNECT_STR = "connectstr";
    public static final String REPORT_ENTRY = "reportentry";

    protected static final String SCHEME_NAME_COMBOITEM = "schemename";
    protected static final String ENTITY_FLOWSTATUS = "entityflowstatus";
    protected static final String CREATEINIFILE = "createinifile";
    protected static final String ATTACHMENT = "attachment";
    protected static final String MERGEINIFILE = "mergeinifile";
    protected static final String INI_ENTITYCODERULE = "inientitycoderule";
    protected static final String INICLICK = "iniclick";
    protected static final String FILE_ADDRESS = "fileaddress";
    protected static final String REPORT_DATA = "reportdata";
    protected static final String FILETYPE = "filetype";

    /**
     * Members resolved at export time: audittrial by initAuditMember, process by initProcessMember
     * and scene by initSceneDy; the export service reads them through the getters.
     */
    protected DynamicObject audittrial;
    protected DynamicObject process;
    protected DynamicObject scene;
    protected DynamicObject cyDy;
    /**
     * Filled by initCurrencyDy with every currency member of the model keyed by number; a later
     * member with the same number replaces an earlier one.
     */
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    protected boolean isFloat = false;
    protected boolean isSaveByDim = false;
    /**
     * Default rule numbers and their label texts used when no saved naming rule exists;
     * getDefaultNameRule replaces all four together by export style, so the lists and texts must
     * stay in step.
     */
    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");
    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");
    /**
     * Labels come from localized resources keyed ReportMultiExportPlugin_0 and
     * ReportMultiExportPlugin_1, the same keys getDefaultNameRule uses for export style "0".
     */
    protected String fileDefaultName = ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0_\u671f\u95f4\u540d\u79f0_\u7ec4\u7ec7\u7f16\u7801",
            "ReportMultiExportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
    protected String sheetDefaultName = ResManager.loadKDString("\u62a5\u8868\u540d\u79f0", "ReportMultiExportPlugin_1",
            FI_BCM_FORMPLUGIN, new Object[0]);
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();
    /**
     * Target folder for export style "3", read from the fileaddress field and checked against a
     * Windows path pattern before export.
     */
    protected String fileAddress;
    protected String entityflowstatus;

    /**
     * Public because the export service can change it; for export style "3" it is set true during
     * validation, but the pack_download checkbox value read later replaces it.
     */
    public boolean isPackDownload = false;
    protected boolean isExportINI = false;
    protected boolean isMergeINI = false;
    protected boolean isExportXml = false;
    protected boolean isFormatEnum = false;
    /**
     * Both maps are filled by IsRpaSchemeUtil.buildJqExportParamMap for export style "3" and
     * exposed to the export service through getters; they start empty on every plugin instance.
     */
    Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);
    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);

    /**
     * The static block at the end fills this in the order "3", "0", "4"; loadFileTypeCombo walks
     * it in that order, so the order decides the combo's item order.
     */
    protected static final Map<String, String> fileTypeMap = new LinkedHashMap<>(3);
    private static final String DOWNLOADED = "downloaded";

    /**
     * Maps a numeric index to a file suffix; getSuffix(1) returns "xlsx", and any index with no
     * match, such as 7, falls back to "xls".
     */
    public enum FileSuffixEnum {
        XLS("xls", 0), XLSX("xlsx", 1);
        String suffix;
        int index;

        FileSuffixEnum(String suffix, int index) {
            this.suffix = suffix;
            this.index = index;
        }

        public static String getSuffix(int index) {
            for (FileSuffixEnum value : values()) {
                if (value.index == index) {
                    return value.suffix;
                }
            }
            return XLS.suffix;
        }
    }

    /**
     * Toolbar items go to itemClick, while the listed labels and buttons go to click; the naming
     * rule labels reach showFileSheetNameRuleView through click's final branch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SHEET_CLICK, FILE_CLICK, INICLICK, "bar_confirm", "filterdim", "filtercommdim", SCHEME_NAME_COMBOITEM);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Registers the spread data model service for the template header, then marks every dimKeys
     * field as a leaf-only single-member F7 before the form binds its controls.
     */
    @Override
    public void initialize() {
        super.initialize();
        // spread 模板超级表头 数据模型注册
        this.getView().addService(ISpreadAction.class, new SpreadDataModel(this));
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * Sets up the form: hides the style "3" controls, caches the model id and default joiner, then
     * loads the user's default plan for this model and page source or, when none exists, seeds
     * values and entries from the caller's custom params.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, ATTACHMENT, SCHEME_NAME_COMBOITEM, ENTITY_FLOWSTATUS, MERGEINIFILE, CREATEINIFILE, INI_ENTITYCODERULE, INICLICK);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        getPageCache().put(CONNECT_STR, MultiExportFileRulePlugin.Joiner.getJoiner('1'));
        getModel().setValue(MODEL, getModelId());
        // The default plan is looked up by model, current user, the isdefaultplan flag and export
        // type, "1" for the workpaper page and "0" otherwise, so each page source keeps its own
        // default.
        QFilter filter = new QFilter(MODEL, "=", getModelId());
        filter.and(new QFilter("user", "=", LongUtil.toLong(RequestContext.get().getUserId())));
        filter.and(new QFilter("isdefaultplan", "=", Boolean.TRUE));
        filter.and(new QFilter("exporttype", "=", isFromWorkPaper() ? "1" : "0"));
        DynamicObject defaultPlan = BusinessDataServiceHelper.loadSingle("bcm_batchexportplan", "id,plan", new QFilter[]{filter});
        // The selecttemplate custom param is read as a JSON array; its ids replace templateIdList
        // in the page cache, which later entry deletes, scenario refreshes and template picks
        // update.
        final Object[] tempIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("selecttemplate")).toArray();
        getPageCache().put("templateIdList", SerializationUtils.toJsonString(Arrays.asList(tempIds)));// 去掉上次打开时的历史模板，
        // initDataScheme runs before the plan is applied, so a plan's currency, report data and
        // language overwrite the defaults it sets.
        initDataScheme();
        // A plan detail is needed as well as the plan header; without it the form falls back to
        // the parameter path below.
        if (null != defaultPlan && defaultPlan.getDynamicObject("plan") != null) {
            getPageCache().put("planId", String.valueOf(defaultPlan.getPkValue()));
            String planDetailId = String.valueOf(defaultPlan.getDynamicObject("plan").getPkValue());
            initData(planDetailId);
            // When the caller passed real template ids, initEntry replaces the plan's entries with
            // those templates and orgs; a first id of null or "0" keeps the plan's rows.
            if (tempIds.length > 0 && tempIds[0] != null && !"0".equals(String.valueOf(tempIds[0]))) {//报表列表上，不给参数会初始化一条空的模板条目
                initEntry();
            }
            this.getView().updateView();
        } else {
            // No default plan: F7 values come from params, every status box is checked and
            // pack_download cleared, the scale field is disabled, entries come from params, and
            // naming rules come from the user's rule saved with no plan.
            this.initFilterControl();
            getModel().setValue("dataunit", '1');
            getView().setEnable(false, "scale");
            initEntry();
            bindUserSelectData();
        }

        // The defined number and name columns are only shown on the list multi-export form.
        if (!getView().getFormShowParameter().getFormId().equalsIgnoreCase("bcm_reportlistmultiexport")) {
            this.getView().setVisible(false, "definednumber", "definedname");
        }

        // Workpaper and RPT pages drop combo value "3" from the export style list; the new list is
        // built from the property's own combo items minus that value.
        if (isFromWorkPaper() || isRPT()) {
            //工作底稿和RPT不支持ini
            ComboEdit comboEdit = (ComboEdit) this.getControl("excelfiletype");
            List<ValueMapItem> comboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
            List<ComboItem> items = new ArrayList<>(comboItems.size());
            for (ValueMapItem item : comboItems) {
                if (!"3".equals(item.getValue())) {
                    items.add(new ComboItem(item.getName(), item.getValue()));
                }
            }
            comboEdit.setComboItems(items);
            getView().updateView("excelfiletype");
            // The workpaper page also hides several panels, the style source field and both filter
            // buttons.
            if (isFromWorkPaper()) {
                getView().setVisible(false, "flexpanelap4", "flexpanelap6", "stylesource", "flexpanelap711", "filterdim", "filtercommdim");
            }
        }
    }

    // 是否工作底稿
    public boolean isFromWorkPaper() {
        // True only when the isFromWorkPaper custom param equals the string "1"; any other value
        // or a missing param gives false.
        return this.getFormCustomParam("isFromWorkPaper") != null &&
                "1".equals(this.getFormCustomParam("isFromWorkPaper"));
    }

    public Long getSchemeId() {
        // Returns the cslscheme custom param as a Long; it is null when the caller passed none.
        return (Long) this.getView().getFormShowParameter().getCustomParam("cslscheme");
    }

    /**
     * 获取导出ini使用的模板schemeId
     *
     */
    public Long getIsSchemeId() {
        // Parses the selected integration scheme id from the schemename combo and returns 0 when
        // nothing is selected; showFileSheetNameRuleView treats 0 as no scheme chosen.
        return getView().getModel().getValue("schemename") == null ? 0 : Long.parseLong(getView().getModel().getValue("schemename").toString());
    }

    /**
     * Copies a saved plan detail onto the form: header fields, status boxes, number format, entry
     * rows, the file type combo and, for export style "3", the scheme fields; then reloads naming
     * rules for that plan.
     */
    private void initData(String planDetailId) {
        initDataModel();
        // Cached before bindUserSelectData runs, because that method picks the naming rule by this
        // plan detail id.
        getPageCache().put("planDetailId", planDetailId);
        IDataModel model = getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        // The export style shown before loading is kept so that the file type combo is rebuilt
        // only when the plan uses a different style.
        String oriExcelfiletype = String.valueOf(model.getValue("excelfiletype"));
        model.setValue("currentplan", dynamicObject.get("name"));
        // The scenario is written only when it differs, so an equal value does not reach the
        // scenario branch of propertyChanged, which clears both periods and filters the template
        // rows.
        if (null != dynamicObject.get("scenario") && (model.getValue("scenario") == null || !model.getValue("scenario").equals(dynamicObject.get("scenario")))) {
            model.setValue("scenario", dynamicObject.get("scenario"));
        }
        // 场景与期间不匹配时清空期间
        DynamicObject startObj = (DynamicObject) this.getModel().getValue("startperiod");
        // A period outside the plan's scenario is cleared together with the end period; a plan
        // without a scenario clears both as well.
        DynamicObject scenarioObj = (DynamicObject) dynamicObject.get("scenario");
        if (startObj != null && scenarioObj != null) {
            boolean flag = DimensionServiceHelper.checkScenePeriod(getModelId(), scenarioObj.getLong("id"), startObj.getLong("id"));
            if (!flag) {
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            }
        } else if (scenarioObj == null) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        }
        model.setValue(CURRENCY, dynamicObject.get(CURRENCY));
        model.setValue("cslscheme", dynamicObject.get("cslscheme"));
        // Report data codes "0", "1" and "2" are mapped to the default scheme "ERpt#ATTotal"; any
        // other saved value is used as it stands.
        if ("0".equals(dynamicObject.get(REPORT_DATA)) || "1".equals(dynamicObject.get(REPORT_DATA)) || "2".equals(dynamicObject.get(REPORT_DATA))) {
            model.setValue(REPORT_DATA, "ERpt#ATTotal");
        } else {
            model.setValue(REPORT_DATA, dynamicObject.get(REPORT_DATA));
        }
        model.setValue("box_all", dynamicObject.get("box_all"));
        model.setValue(BOX_UNWEAVE, dynamicObject.get(BOX_UNWEAVE));
        model.setValue(BOX_WEAVING, dynamicObject.get(BOX_WEAVING));
        model.setValue(BOX_COMPLETE, dynamicObject.get(BOX_COMPLETE));
        model.setValue(BOX_COMMIT, dynamicObject.get(BOX_COMMIT));
        model.setValue(BOX_BACK, dynamicObject.get(BOX_BACK));
        model.setValue("excelfiletype", dynamicObject.get("excelfiletype"));
        model.setValue("dataunit", dynamicObject.get("dataunit"));
        model.setValue("scale", dynamicObject.get("scale"));
        // The plan stores scale handling as a boolean, while the form uses the radio values "1"
        // (on) and "2" (off) that isDealScale reads.
        model.setValue("isdealscalegroup", dynamicObject.getBoolean("isdealscale") ? "1" : "2");
        model.setValue("pack_download", dynamicObject.get("pack_download"));
        model.setValue("isformula", dynamicObject.get("isformula"));
        model.setValue("stylesource", dynamicObject.get("stylesource"));
        model.setValue("floatdisplay", dynamicObject.get("floatdisplay"));
        model.setValue("language", dynamicObject.get("language"));
        // Only forms that define a watermark field get it; the export form keeps the saved value
        // untouched.
        if (model.getProperty("watermark") != null) {
            model.setValue("watermark", dynamicObject.get("watermark"));
        }
        // The scale field is editable only when the plan handles scale.
        getView().setEnable(dynamicObject.getBoolean("isdealscale"), "scale");
        this.bindUserSelectData();
        // Set a second time because bindUserSelectData writes the saved rule's export style into
        // the same field; this keeps the plan's own style.
        model.setValue("excelfiletype", dynamicObject.get("excelfiletype"));
        final DynamicObjectCollection reportEntry = dynamicObject.getDynamicObjectCollection("reportentry");
        final DynamicObjectCollection orgEntry = dynamicObject.getDynamicObjectCollection("orgentry");
        // Rows whose template or organization no longer resolves are removed before binding, so
        // bindEntry never writes empty references.
        checkData(reportEntry);
        checkData(orgEntry);
        bindEntry(dynamicObject, reportEntry, "reportentry", "report_number");
        bindEntry(dynamicObject, orgEntry, "orgentry", "org_number");
        //初始化文件类型
        if(!oriExcelfiletype.equalsIgnoreCase(dynamicObject.getString("excelfiletype"))){
            // The style changed: controls are shown or hidden for the new style and the file type
            // combo is rebuilt; except for style "3", the plan's file type is used, defaulting to
            // "3" (xlsx) when blank.
            this.setControlVisible();
            this.loadFileTypeCombo(dynamicObject.getString("excelfiletype"));
            if (!"3".equals(dynamicObject.getString("excelfiletype")))
                model.setValue(FILETYPE, StringUtil.isEmptyString(dynamicObject.getString(FILETYPE)) ? "3" : dynamicObject.getString(FILETYPE));
        }else {
            model.setValue(FILETYPE, StringUtils.isEmpty(dynamicObject.getString(FILETYPE)) ? "3" : dynamicObject.getString(FILETYPE));
        }
        // Style "3" restores the integration scheme, flow status, target folder and ini options,
        // and forces file type "0", the xls item of fileTypeMap.
        if ("3".equals(dynamicObject.getString("excelfiletype"))) {
            model.setValue(SCHEME_NAME_COMBOITEM, dynamicObject.getString("scheme.id"));
            model.setValue(ENTITY_FLOWSTATUS, dynamicObject.get("entityflowstatus"));
            model.setValue("fileaddress", dynamicObject.get("fileaddress"));
            model.setValue(CREATEINIFILE, dynamicObject.get(CREATEINIFILE));
            model.setValue(MERGEINIFILE, dynamicObject.get(MERGEINIFILE));
            this.getModel().setValue(FILETYPE, "0");
        }
    }

    /**
     * 删除报表编码或组织编码为空的行
     */
    private static void checkData(DynamicObjectCollection reportEntry) {
        // Works on either entry: a collection with a report_number property loses rows with no
        // template, one with org_number loses rows having neither an organization nor a defined
        // property value; any other collection is left as it is.
        if (reportEntry == null || reportEntry.isEmpty()) {
            return;
        }
        if (reportEntry.getDynamicObjectType().getProperties().containsKey("report_number")) {
            for (Iterator<DynamicObject> it = reportEntry.iterator(); it.hasNext(); ) {
                DynamicObject dy = it.next();
                if (dy.get("report_number") == null) {
                    it.remove();
                }
            }
        } else if (reportEntry.getDynamicObjectType().getProperties().containsKey("org_number")) {
            for (Iterator<DynamicObject> it = reportEntry.iterator(); it.hasNext(); ) {
                DynamicObject dy = it.next();
                if (dy.get("org_number") == null && dy.get(DEFINEDPROP_NUMBER) == null) {
                    it.remove();
                }
            }
        }
    }

    /**
     * 基础资料F7控件加载
     */
    private void initDataModel() {

        // Records which dimension each period, year, scenario and currency F7 belongs to,
        // serialized into the page cache under f7Key2Dim.
        final Map<String, String> f7Key2Dim = new HashMap<>();
        f7Key2Dim.put(START_YEAR, DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("startperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put(END_YEAR, DimTypesEnum.YEAR.getNumber());
        f7Key2Dim.put("endperiod", DimTypesEnum.PERIOD.getNumber());
        f7Key2Dim.put("scenario", "scenario");
        f7Key2Dim.put(CURRENCY, DimTypesEnum.CURRENCY.getNumber());
        // f7控件数据
        getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
        String selectProperties = "id,number,name,dimension.membermodel";
        final Object cslSchemeId = this.getView().getFormShowParameter().getCustomParam("cslscheme");
        final Object sceneId = this.getView().getFormShowParameter().getCustomParam("scenario");
        final Object yearId = this.getView().getFormShowParameter().getCustomParam("year");
        final Object periodId = this.getView().getFormShowParameter().getCustomParam("period");
        // Only Long custom params preselect values; a year param fills both start and end year and
        // a period param fills both start and end period, so a caller gives a single-period range.
        if (cslSchemeId instanceof Long) {
            DynamicObject cslScheme = BusinessDataServiceHelper.loadSingle(cslSchemeId, "bcm_cslscheme", "id,number,name");
            getModel().setValue("cslscheme", cslScheme);
        }
        if (sceneId instanceof Long) {
            DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree", selectProperties);
            getModel().setValue("scenario", scene);
        }
        if (yearId instanceof Long) {
            DynamicObject year = BusinessDataServiceHelper.loadSingle(yearId, "bcm_fymembertree", selectProperties);
            getModel().setValue(START_YEAR, year);
            getModel().setValue(END_YEAR, year);
        }

        if (periodId instanceof Long) {
            DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bcm_periodmembertree", selectProperties);
            getModel().setValue("startperiod", period);
            getModel().setValue("endperiod", period);
        }
    }

    private boolean isDealScale() {
        // True when the scale radio is "1"; the bar_confirm branch then uses the scale field,
        // otherwise scale becomes -1.
        final String key = (String) getModel().getValue("isdealscalegroup");
        return "1".equals(key);
    }

    /**
     * Replaces an entry's rows with the saved plan's rows inside beginInit and endInit, so the
     * writes do not fire change events; afterwards it refreshes the org display columns and
     * redraws the grid.
     */
    private void bindEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName, String entryNumber) {
        IDataModel model = getModel();
        final DynamicObjectCollection entryNews = dynamicObject.getDynamicObjectCollection(entryName);
        model.deleteEntryData(entryName);
        if (!entryNews.isEmpty()) {
            model.beginInit();
            model.batchCreateNewEntryRow(entryName, entryNews.size());
            List<Object> templateIdList = new ArrayList<>();
            for (int j = 0; j < entryNews.size(); j++) {
                // The same column name holds the template reference in report rows and the
                // organization reference in org rows.
                model.setValue(entryNumber, entryNews.get(j).get(entryNumber), j);// 组织编码和报表编码
                if (ORG_ENTRY.equals(entryName)) {
                    model.setValue("membrange", entryNews.get(j).get("membrange"), j);
                    model.setValue(DEFINEDPROP_NUMBER, entryNews.get(j).get(DEFINEDPROP_NUMBER), j);
                } else if (REPORT_ENTRY.equals(entryName)) {
                    model.setValue("definednumber", entryNews.get(j).get("definednumber"), j);
                    model.setValue("definedname", entryNews.get(j).get("definedname"), j);
                    model.setValue("filterdimdata", entryNews.get(j).getString("filterdim"), j);
                    model.setValue("filtercommdimdata", entryNews.get(j).getString("filtercommdim"), j);
                    // The saved filter JSON is rendered as "dim:member,member;" per dimension; for
                    // a dimension named A with members x and y the text is "A:x,y;", since the
                    // last comma is turned into a semicolon.
                    JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(entryNews.get(j).getString("filterdim")));
                    JSONArray commondims = (JSONArray) JSONObject.parse(String.valueOf(entryNews.get(j).getString("filtercommdim")));
                    StringBuilder sb = new StringBuilder();
                    StringBuilder commonsb = new StringBuilder();
                    if (dims != null) {
                        for (Object dim : dims) {
                            JSONObject dimObj = (JSONObject) dim;
                            sb.append(dimObj.getString("name"));
                            sb.append(":");
                            JSONArray membs = dimObj.getJSONArray("members");
                            for (Object memb : membs) {
                                JSONObject membObj = (JSONObject) memb;
                                sb.append(membObj.getString("name"));
                                sb.append(",");
                            }
                            sb.setCharAt(sb.length() - 1, ';');
                        }

                    }
                    if (commondims != null) {
                        for (Object dim : commondims) {
                            JSONObject dimObj = (JSONObject) dim;
                            commonsb.append(dimObj.getString("name"));
                            commonsb.append(":");
                            JSONArray membs = dimObj.getJSONArray("members");
                            for (Object memb : membs) {
                                JSONObject membObj = (JSONObject) memb;
                                commonsb.append(membObj.getString("name"));
                                commonsb.append(",");
                            }
                            commonsb.setCharAt(commonsb.length() - 1, ';');
                        }

                    }
                    // The readable text goes to filterdim and filtercommdim while the raw JSON
                    // stays in the *data columns; buildEntry saves only the JSON.
                    getModel().setValue("filterdim", sb.toString(), j);
                    getModel().setValue("filtercommdim", commonsb.toString(), j);

                    templateIdList.add(entryNews.get(j).getLong("report_number_id"));
                }
            }

            // templateIdList is rebuilt from the plan's template ids, so later deletes and
            // scenario refreshes act on the plan's templates rather than on those the caller
            // passed.
            if (REPORT_ENTRY.equals(entryName)) {
                getPageCache().put("templateIdList", SerializationUtils.toJsonString(templateIdList));
            }

            model.endInit();
            this.initShowFiledControl();
            getView().updateView(entryName);
        }
    }


    /**
     * Number format settings computed in the bar_confirm branch of itemClick: divisor is 10 to the
     * power of the data unit, scale is the decimal count or -1, and scaleStr is "." followed by
     * that many zeros.
     */
    int viewDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";
    int scale = 2;


    /**
     * 加载用户的导出命名规则并写入页面缓存
     */
    public void bindUserSelectData() {
        // Looks up the naming rule to show: by the cached ruleId when set, else by user and plan
        // detail (plan -1 when no plan is open); a ruleId whose row is gone falls back to the
        // serialized rule_dy in the cache. The rule found fills labels and cache keys; without one
        // the defaults are used.
        String userId = RequestContext.getOrCreate().getUserId();
        String planDetailId = this.getPageCache().get("planDetailId");
        String ruleId = this.getPageCache().get("ruleId");
        // 查询
        QFilter filter = new QFilter("user", "=", Long.parseLong(userId));
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject dy = null;
        if (ruleId == null) {
            DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_exportfilenamerule", "id", filter.toArray());
            dy = queryOne == null ? queryOne : BusinessDataServiceHelper.loadSingle(queryOne.getLong("id"),
                    "bcm_exportfilenamerule");
        } else {
            if (QueryServiceHelper.exists("bcm_exportfilenamerule", ruleId)) {
                dy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
            }
            if (dy == null && getPageCache().get("rule_dy") != null) {
                String dyCacheStr = getPageCache().get("rule_dy");
                dy = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("bcm_exportfilenamerule", dyCacheStr);
            }
        }
        // 获取页签标签
        Label sheetclicklabel = getView().getControl("sheetclick");
        Label fileclicklabel = getView().getControl("fileclick");
        // 按已保存的规则设置
        if(dy != null) {
            // Batches every cache key into one map so the page cache is written in a single put.
            Map<String, String> map = new HashMap<String, String>(16);
            String filerule = dy.getString("filerule");
            String sheetrule = dy.getString("sheetrule");
            String joiner = dy.getString("connectstr");
            String sheetjoiner = dy.getString("sheetconnectstr");
            String concretecy = dy.getString("concretecy");
            String sheetconcretecy = dy.getString("sheetconcretecy");

            // Refreshes the defaults for the current export style first, because the fallbacks
            // below read them.
            getDefaultNameRule((String) this.getModel().getValue("excelfiletype"));


            // Saved rules are stored as byte-serialized lists; an empty value uses the default
            // list.
            List<String> filerules = StringUtils.isEmpty(filerule) ? this.fileDefaultRuleNumbers: (List<String>)deSerializedBytes(filerule);
            List<String> sheetrules = StringUtils.isEmpty(sheetrule) ? this.sheetDefaultRuleNumbers : (List<String>)deSerializedBytes(sheetrule);

            // 规则为空时取默认值
            map.put("filerule", StringUtils.isEmpty(filerule) ? String.join(("_"), this.fileDefaultRuleNumbers) : String.join(joiner, filerules));

            // With no saved rule the defaults are joined with "_" for the file name and "" for the
            // sheet, as in yearname_periodname_orgnumber.
            map.put("sheetrule", StringUtils.isEmpty(sheetrule) ? String.join(("" ), (this.sheetDefaultRuleNumbers)) : String.join(sheetjoiner, sheetrules));

            map.put("fileruletxt", StringUtils.isEmpty(dy.getString("fixvalue")) ? "" : dy.getString("fixvalue"));
            map.put("sheetruletxt", StringUtils.isEmpty(dy.getString("sheetfixvalue")) ? "" : dy.getString("sheetfixvalue"));
            map.put("fileruleselect", toByteSerialized(filerules));
            map.put("sheetruleselect", toByteSerialized(sheetrules));
            map.put("connectstr", joiner);
            map.put("sheetconnectstr", sheetjoiner);
            map.put("concretecy", concretecy);
            map.put("sheetconcretecy", sheetconcretecy);
            this.getPageCache().put(map);
            // Wrapped in beginInit so setting the export style does not run the excelfiletype
            // branch of propertyChanged, which would replace these rules with the style defaults.
            this.getModel().beginInit();
            this.getModel().setValue("excelfiletype", dy.getString("excelfiletype"));
            // The label shows the saved name only when both rule and name are present; otherwise
            // it shows the default text.
            fileclicklabel.setText(StringUtils.isEmpty(filerule) || StringUtils.isEmpty(dy.getString("filename")) ? this.fileDefaultName : dy.getString("filename"));
            sheetclicklabel.setText(StringUtils.isEmpty(sheetrule) || StringUtils.isEmpty(dy.getString("sheetname")) ? this.sheetDefaultName : dy.getString("sheetname"));
            // The label texts are also cached, because plan saving stores these cache values as
            // the plan's sheet and file names.
            this.getPageCache().put("sheetclick", StringUtils.isEmpty(sheetrule) ? ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1",
                    "fi-bcm-formplugin", new Object[0]) : dy.getString("sheetname"));
            this.getPageCache().put("fileclick", StringUtils.isEmpty(filerule) ? ResManager.loadKDString("财年名称_期间名称_组织编码",
                    "ReportMultiExportPlugin_0", "fi-bcm-formplugin", new Object[0]) : dy.getString("filename"));
            this.getModel().endInit();
        } else {
            // 取默认的
            fileclicklabel.setText(fileDefaultName);
            // Without a rule the joiner and currency cache keys are not written, so any earlier
            // values stay in the page cache.
            sheetclicklabel.setText(sheetDefaultName);
            this.getPageCache().put("filerule", String.join(("_"), this.fileDefaultRuleNumbers));
            this.getPageCache().put("sheetrule", String.join((""), this.sheetDefaultRuleNumbers));
            this.getPageCache().put("fileruletxt", "");
            this.getPageCache().put("sheetruletxt", "");
            this.getPageCache().put("fileruleselect", toByteSerialized(fileDefaultRuleNumbers));
            this.getPageCache().put("sheetruleselect", toByteSerialized(sheetDefaultRuleNumbers));
        }
    }

    /**
     * 获取默认名称规则
     */
    public Pair<List<String>, List<String>> getDefaultNameRule(String excelfiletype) {
        // Sets the default file and sheet rule lists and their labels for an export style and
        // returns them as a pair of (file rules, sheet rules); for "1" the file rule is yearname,
        // periodname, reportname and the sheet rule is orgnumber. An unknown style leaves the
        // current values and returns them.
        if("0".equals(excelfiletype)) {
            fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");
            sheetDefaultRuleNumbers = Lists.newArrayList("reportname");
            fileDefaultName = ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin", new Object[0]);
            sheetDefaultName = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);
        } else if("1".equals(excelfiletype)) {
            fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "reportname");
            sheetDefaultRuleNumbers = Lists.newArrayList("orgnumber");
            fileDefaultName = ResManager.loadKDString("财年名称_期间名称_报表名称", "ReportMultiExportPlugin_8", "fi-bcm-formplugin", new Object[0]);
            sheetDefaultName = ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9", "fi-bcm-formplugin", new Object[0]);
        } else if("2".equals(excelfiletype)) {
            fileDefaultRuleNumbers = Lists.newArrayList("orgnumber", "reportname");
            sheetDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname");
            fileDefaultName = ResManager.loadKDString("组织编码_报表名称", "ReportMultiExportPlugin_10", "fi-bcm-formplugin", new Object[0]);
            sheetDefaultName = ResManager.loadKDString("财年名称期间名称", "ReportMultiExportPlugin_11", "fi-bcm-formplugin", new Object[0]);
        } else if("3".equals(excelfiletype)) {
            fileDefaultRuleNumbers = Lists.newArrayList(ExportFileRuleEnum.ORG_NAME.getCode(),ExportFileRuleEnum.REPORTDATATYPE.getCode());
            sheetDefaultRuleNumbers = Lists.newArrayList("reportname");
            fileDefaultName = ResManager.loadKDString("组织名称_报表数据", "ReportMultiExportPlugin_41", "fi-bcm-formplugin", new Object[0]);
            sheetDefaultName = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);
        }
        return Pair.onePair(fileDefaultRuleNumbers, sheetDefaultRuleNumbers);
    }



    // 根据情景适配重新设置模板列表
    private void refreshEntryOnScenario(Long scenario) {
        // Filters report rows to templates valid for a scenario; it works from the cached id list,
        // not the grid, so templates removed for one scenario come back when a matching scenario
        // is chosen.
        List<Object> cacheTempIdList = SerializationUtils.fromJsonString(getPageCache().get(
                "templateIdList"), List.class);
        Object[] tempIds = cacheTempIdList.toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
        // When none of the cached templates exists any more the grid is left as it is.
        if (map.size() <= 0)
            return;
        List<Long> tempIdList = Arrays.asList(tempIds).stream().map(o -> Long.parseLong(o.toString()))
                .collect(Collectors.toList());
        List<TemplateModel> templateModelList = ModelDataProvider.batchGetTemplateModel(tempIdList,
                LongUtil.toLong(getModelId()));

        // Only templates saved by dimension are checked; a template whose scenario range excludes
        // the new scenario is removed from the map.
        for (TemplateModel templateModel : templateModelList) {
            if(!templateModel.isSaveByDim()){
                continue;
            }
            if(!TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModel, scenario, true)) {
                map.remove(templateModel.getId());
            }
        }


        // 重新初始化
        EntryGrid reportEntryGrid = getView().getControl("reportentry");
        // Equal counts are taken as no change, for example 5 rows with 5 templates still valid,
        // and the existing rows and their filters are kept.
        if (reportEntryGrid.getModel().getEntryRowCount("reportentry") == map.size()) {
            return;
        }

        // The cached id order is kept, and ids no longer in the map are skipped.
        Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
        for (Object id : tempIds) {
            if (map.get(id) != null)
                sortMap.put(id, map.get(id));
        }
        reportEntryGrid.getModel().deleteEntryData("reportentry");
        // If every template was filtered out the entry stays empty.
        if (sortMap.size() == 0)
            return ;
        reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
        initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
    }


    /**
     * 根据传入的模板和组织参数初始化分录
     */
    public void initEntry() {
        // Fills the report and org entries from the caller's selecttemplate and org params,
        // keeping the order in which the templates were passed, and copies each org's currency
        // number into cynumber.
        Long[] orgIds = ((JSONArray) getView().getFormShowParameter().getCustomParam(
                "org")).toArray(new Long[0]);
        Object[] tempIds = ((JSONArray) getView().getFormShowParameter().getCustomParam(
                "selecttemplate")).toArray();
        Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);

        if (map.size() > 0) {
            // 根据传递进来的模板id顺序，排序放入map
            Map<Object, DynamicObject> sortMap = new LinkedHashMap<>(16);
            // Ids with no loaded template still get a map entry, so the row count matches the
            // number of ids passed.
            for (Object id : tempIds) {
                sortMap.put(id, map.get(id));
            }
            EntryGrid reportEntryGrid = getView().getControl("reportentry");
            reportEntryGrid.getModel().deleteEntryData("reportentry");
            reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
            initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
        }
        // 根据传入的组织ID，初始化组织分录
        if (orgIds != null && orgIds.length > 0) {
            // Organizations are loaded with their currency number so the cynumber loop below needs
            // no second query.
            Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgIds);
            getView().setVisible(true, new String[]{"cynumber"});
            getView().setVisible(true, new String[]{"org_ec"});
            EntryGrid orgEntryGrid = getView().getControl("orgentry");
            orgEntryGrid.getModel().deleteEntryData("orgentry");
            orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
            initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
            initShowFiledControl();

            // 批量设置币种编码
            DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
            // Organizations without a currency keep an empty cynumber.
            for (DynamicObject value : doc) {
                if(value.getDynamicObject("org_number").getDynamicObject("currency") == null){
                    continue;
                }
                String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                value.set("cynumber",cyNumber);
            }
            this.getView().updateView("orgentry");
        }
    }

    private Map<Object, DynamicObject> getBaseOrgMap(Object[] ids) {
        // Loads entity members by id from the cache with number, name, leaf flag and currency
        // number; the map is keyed by id.
        String selectField = "number,name,isleaf,currency.number";
        return BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectField, new QFilter[]{new QFilter("id",
                "in", ids)});
    }


    public void initFilterControl() {
        // Default setup when no plan applies: values from params, every status box checked and
        // pack_download off; setCheckbox skips any box the form lacks.
        initDataModel();
        setAllCheckbox(true);
        setCheckbox("box_all", true);
        // 设置默认压缩打包不选中
        setCheckbox("pack_download", false);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if ("startperiod".equals(key) || "endperiod".equals(key)) {
            periodKey = key;
        }
        super.onGetControl(e);
    }

    @Override
    public String getPeriodLogo() {
        return periodKey;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String planDeatilId = "";

        if(Lists.newArrayList("bar_confirm","bar_plansave","bar_plansaveas","bar_planlist","bar_download").contains(key)){
            QueryAnalysisPermHelper.checkModelFunctionPermForExport(getModelId(), getBizAppId(), !(this instanceof ReportMultiPrintPlugin), isFromWorkPaper());
        }

        switch (key) {
            // Reads the data unit and scale before exporting; the results are kept in fields that
            // the export service reads through getDivisor, getScale and getScaleStr.
            case "bar_confirm":

                // 获取数据单位与精度
                this.viewDataunit = Integer.parseInt(this.getModel().getValue("dataunit").toString());
                // With scale handling off the scale is -1, so the block below builds no decimal
                // pattern.
                boolean isDealScale = this.isDealScale();
                this.scale = isDealScale ? ((BigDecimal) this.getModel().getValue("scale")).intValue() : -1;
                // 获取除以倍数
                this.divisor = BigDecimal.valueOf(Math.pow(10.0D, this.viewDataunit));
                // A scale of 3 gives scaleStr ".000"; a data unit of 4 gives divisor 10000, so a
                // value of 25000 is shown as 2.5.
                if (this.scale > 0) {
                    this.scaleStr = ".";

                    for (int i = 0; i < this.scale; ++i) {
                        this.scaleStr = this.scaleStr + "0";
                    }
                }

                this.initAndRefreshSpeadReport();
                // The print form with a parent view writes a print-success log against the parent;
                // every other case writes an export log on this form.
                IFormView parentView = this.getView().getParentView();
                if(parentView != null && getView().getEntityId().equals("bcm_reportlistmultiprint")) {
                    OperationLogUtil.writeOperationLog(parentView, OpItemEnum.MULTIEXPORT.getName(), OpItemEnum.PRINTSUCCESS.getName(), getModelId());
                } else {
                    this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(
                            OpItemEnum.EXPORT.getMultiLangEnumBridge(), OpItemEnum.EXPORT.getCode()),
                            OPDescMultiLangEnumBridge.genOpDescBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(),
                                    new String[0]));
                }
                break;
            // Saving needs a model; an existing plan detail may only be overwritten by its creator
            // or a model admin.
            case "bar_plansave":

                if(!checkData()) return;
                planDeatilId = this.getPageCache().get("planDetailId");
                if(planDeatilId != null && !checkPlanPerm(planDeatilId)) {
                    getView().showTipNotification(ResManager.loadKDString("当前用户非方案创建人或体系管理员，不支持修改或删除方案。",
                            "ReportMultiExportPlugin_56",
                            "fi-bcm-formplugin",
                            new Object[0]));
                    return ;
                }
                openBillShowView("bcm_batchexportplan", "bar_plansave", planDeatilId, true);
                break;
            // Save-as opens the plan form with an empty detail id, so a new detail is always
            // created.
            case "bar_plansaveas":

                if(!checkData()) return;
                openBillShowView("bcm_batchexportplan", "bar_plansaveas", planDeatilId, false);
                break;
            // Opens the plan list; choosing a plan comes back in closedCallBack under
            // bar_planlist.
            case "bar_planlist":

                if(!checkData()) return;
                openListShowView("bcm_planlist","bar_planlist");
                break;
            // Lists this user's downloadable export files for the model, filtered by page source
            // type (workpaper or default); the same type is passed to the list form.
            case "bar_download":
                ListShowParameter showParameter = MultiExportFormUtil.showDelTempFiles(this);
                ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", getModelId()));
                filters.add(new QFilter("creater", "=", getUserId()));
                int type = isFromWorkPaper()? ExportPageSourceEnum.WORKPAPER.getIndex() : ExportPageSourceEnum.DEFAULT.getIndex();
                filters.add(new QFilter("type", "=", Integer.toString(type)));
                showParameter.setCustomParam("ExportPageSource", Integer.toString(type));
                showParameter.getListFilterParameter().setQFilters(filters);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }

    }

    /**
     * 校验方案权限
     * 创建人 | 体系管理员
     */
    private boolean checkPlanPerm(String planDeatilId) {
        // Model admins may always change a plan; other users only when they created the plan
        // detail. A detail id with no matching row also passes.
        long modelId = getModelId();
        boolean discModelAdmin = MemberPermHelper.isModelAdmin(modelId);
        if(discModelAdmin) {
            return true;
        }

        QFilter qFilter = new QFilter("id", "=", LongUtil.toLong(planDeatilId));
        // 查询方案创建者
        DynamicObject dynamicObject = QueryServiceHelper
                .queryOne("bcm_batchexportplandetail", "id,creator", qFilter.toArray());
        long userId = RequestContext.get().getCurrUserId();
        return dynamicObject == null || dynamicObject.getLong("creator") == userId;
    }

    private String getNewPlanDetailId(boolean isSaveOtherNew) {
        // Saves a new plan detail built from the form and caches its id as the current plan
        // detail, so later rule saves attach to it.
        DynamicObject planDetailDy = savePlan();
        String planDetailId = planDetailDy.getString("id");
        this.getPageCache().put("planDetailId", planDetailId);
        return planDetailId;
    }

    private boolean checkData() {
        // Returns false and shows an error when no model is set on the form.
        boolean result = true;
        DynamicObject obj = (DynamicObject) this.getModel().getValue("model");
        if(obj == null) {
            result = false;
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系","ReportMultiExportPlugin_2",
                    "fi-bcm-formplugin",
                    new Object[0]));
        }
        return result;
    }

    /**
     * Export style read at export start; getTaskComsumerService and the export service depend on
     * it.
     */
    String excelfiletype;

    private void openBillShowView(String formId, String actionId, String planDeatilId, boolean isSave) {
        // Opens the plan header form modally; bar_plansave edits the current header when it still
        // exists and creates one otherwise, while bar_plansaveas always creates one. The close
        // callback carries the action id to closeCallback_SavePlan.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("批量导出方案", "ReportMultiExportPlugin_3", "fi-bcm-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("planDeatilId",planDeatilId);
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ?"1":"0");
        formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);
        formShowParameter.setCustomParam("isSave", isSave ?"1":"0");
        formShowParameter.setShowTitle(true);
        switch (actionId) {
            case "bar_plansaveas":
            case "bar_plansave":
                if (actionId.equals("bar_plansave")) {
                    // planId is cached when a plan is loaded or saved; a header removed meanwhile
                    // turns the save into a new header.
                    Object planId = this.getPageCache().get("planId");
                    boolean flag = QueryServiceHelper.exists("bcm_batchexportplan", planId);
                    if(flag){
                        formShowParameter.setPkId(planId);
                        formShowParameter.setStatus(OperationStatus.EDIT);
                        formShowParameter.setCustomParam("status", OperationStatus.EDIT);
                    }else{
                        formShowParameter.setStatus(OperationStatus.ADDNEW);
                        formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                    }
                } else {
                    //另存为情况，不需要判断方案是否存在，直接新增
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    formShowParameter.setCustomParam("status", OperationStatus.ADDNEW);
                }
                break;
        }
        this.getView().showForm(formShowParameter);
    }

    private void openListShowView(String formId, String actionId) {
        // Opens the plan list modally with model, user, current plan, page source and a print
        // flag; the choice returns under bar_planlist.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案列表", "ReportMultiExportPlugin_4", "fi-bcm-formplugin"));
        formShowParameter.setCustomParam("model",getModelId());
        formShowParameter.setCustomParam("userId", RequestContext.get().getUserId());
        formShowParameter.setCustomParam("planId", getPageCache().get("planId"));
        formShowParameter.setCustomParam("exporttype", isFromWorkPaper() ?"1":"0");
        formShowParameter.setCustomParam("isPrint", this instanceof ReportMultiPrintPlugin);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        formShowParameter.setShowTitle(true);
        formShowParameter.setAppId(getBizAppId());
        this.getView().showForm(formShowParameter);
    }

    private DynamicObject getBatchExportPlanDetail(){
        // Builds an unsaved plan detail from the form; its name is replaced by the plan header's
        // name in closeCallback_SavePlan once the header is saved.
        IDataModel model = getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        dynamicObject.set("isformula", model.getValue("isformula"));
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("model", model.getValue("model"));
        dynamicObject.set("name", "exampleco");
        dynamicObject.set("status", "A");
        dynamicObject.set("enable", "1");
        dynamicObject.set("startyear", model.getValue("startyear"));
        dynamicObject.set("startperiod", model.getValue("startperiod"));
        dynamicObject.set("endyear", model.getValue("endyear"));
        dynamicObject.set("endperiod", model.getValue("endperiod"));
        dynamicObject.set("scenario", model.getValue("scenario"));
        dynamicObject.set("cslscheme", model.getValue("cslscheme"));
        dynamicObject.set("currency", model.getValue("currency"));
        dynamicObject.set("reportdata", model.getValue("reportdata"));
        dynamicObject.set("box_all", model.getValue("box_all"));
        dynamicObject.set("box_unweave", model.getValue("box_unweave"));
        dynamicObject.set("box_weaving", model.getValue("box_weaving"));
        dynamicObject.set("box_complete", model.getValue("box_complete"));
        dynamicObject.set("box_commit", model.getValue("box_commit"));
        dynamicObject.set("box_back", model.getValue("box_back"));
        dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
        dynamicObject.set("filetype", model.getValue("filetype"));
        dynamicObject.set("dataunit", model.getValue("dataunit"));
        dynamicObject.set("scale", model.getValue("scale"));
        dynamicObject.set("stylesource", model.getValue("stylesource"));
        dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));
        dynamicObject.set("language", model.getValue("language"));
        dynamicObject.set("isdealscale", isDealScale());
        dynamicObject.set("pack_download", model.getValue("pack_download"));
        // The names are the label texts cached by bindUserSelectData, setClickLable and
        // setLabelName.
        dynamicObject.set("sheetname", getPageCache().get("sheetclick"));
        dynamicObject.set("filename",getPageCache().get("fileclick"));
        // 表页 表 明细表 信息
        DynamicObjectCollection reportEntry = model.getEntryEntity("reportentry");
        // 组织信息
        DynamicObjectCollection orgEntry = model.getEntryEntity("orgentry");
        // Entry rows are copied as new child objects, so the detail owns its own rows.
        buildEntry(dynamicObject,reportEntry,"reportentry","report_number");
        buildEntry(dynamicObject,orgEntry,"orgentry","org_number");
        // 水印处理
        if(model.getProperty("watermark") != null){
            // Forms without a watermark field copy the watermark from the current plan detail, so
            // saving from the export form does not drop one set from the print form.
            dynamicObject.set("watermark", model.getValue("watermark"));
        }else{
            String planDetailId = getPageCache().get("planDetailId");
            if(StringUtils.isNotEmpty(planDetailId)){
                DynamicObject obj = QueryServiceHelper.queryOne("bcm_batchexportplandetail", "watermark", new QFilter("id", "=", LongUtil.toLong(planDetailId)).toArray());
                if(obj != null){
                    dynamicObject.set("watermark",obj.getString("watermark"));
                }
            }
        }
        // The scheme, flow status, folder and ini flags are saved for every style; they matter
        // only for export style "3".
        dynamicObject.set("scheme", model.getValue("schemename"));//扩展方案
        dynamicObject.set("entityflowstatus", model.getValue("entityflowstatus"));
        //保存导出的目标路径。
        dynamicObject.set("fileaddress", model.getValue("fileaddress"));
        //创建配置文件INI
        dynamicObject.set("createinifile",model.getValue("createinifile"));
        //合并配置文件
        dynamicObject.set("mergeinifile",model.getValue("mergeinifile"));
        return dynamicObject;
    }

    private void buildEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName, String entryNumber) {
        // Appends one new child row per form row, keeping seq; the filter columns are saved from
        // the JSON *data fields into filterdim and filtercommdim, the reverse of bindEntry. An
        // empty entry adds nothing.
        if (!entryEntity.isEmpty()) {
            DynamicObjectCollection reportEntryNews = dynamicObject.getDynamicObjectCollection(entryName);
            for (DynamicObject obj : entryEntity) {
                DynamicObject entryObj = new DynamicObject(reportEntryNews.getDynamicObjectType());
                entryObj.set(entryNumber, obj.get(entryNumber));
                entryObj.set("seq", obj.get("seq"));
                if ("orgentry".equals(entryName)) {
                    entryObj.set("membrange", obj.get("membrange"));
                    entryObj.set("definedprop_number", obj.get("definedprop_number"));
                } else if ("reportentry".equals(entryName)) {
                    entryObj.set("definednumber", obj.get("definednumber"));
                    entryObj.set("definedname", obj.get("definedname"));
                    entryObj.set("filterdim", obj.get("filterdimdata"));
                    entryObj.set("filtercommdim", obj.get("filtercommdimdata"));
                }
                reportEntryNews.add(entryObj);
            }
        }
    }

    private DynamicObject savePlan() {
        // Saves the new detail right away; the returned object carries the generated id.
        DynamicObject obj = getBatchExportPlanDetail();
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private void updatePlan(String planDetailId) {
        // Overwrites an existing plan detail from the form; name, creator and create time stay as
        // saved.
        IDataModel model = getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId,"bcm_batchexportplandetail");
        dynamicObject.set("isformula", model.getValue("isformula"));
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("startyear", model.getValue("startyear"));
        dynamicObject.set("startperiod", model.getValue("startperiod"));
        dynamicObject.set("endyear", model.getValue("endyear"));
        dynamicObject.set("endperiod", model.getValue("endperiod"));
        dynamicObject.set("cslscheme", model.getValue("cslscheme"));
        dynamicObject.set("scenario", model.getValue("scenario"));
        dynamicObject.set("currency", model.getValue("currency"));
        dynamicObject.set("reportdata", model.getValue("reportdata"));
        dynamicObject.set("box_all", model.getValue("box_all"));
        dynamicObject.set("box_unweave", model.getValue("box_unweave"));
        dynamicObject.set("box_weaving", model.getValue("box_weaving"));
        dynamicObject.set("box_complete", model.getValue("box_complete"));
        dynamicObject.set("box_commit", model.getValue("box_commit"));
        dynamicObject.set("box_back", model.getValue("box_back"));
        dynamicObject.set("excelfiletype", model.getValue("excelfiletype"));
        dynamicObject.set("filetype", model.getValue("filetype"));
        dynamicObject.set("dataunit", model.getValue("dataunit"));
        dynamicObject.set("scale", model.getValue("scale"));
        dynamicObject.set("isdealscale",isDealScale());
        dynamicObject.set("stylesource", model.getValue("stylesource"));
        dynamicObject.set("floatdisplay", model.getValue("floatdisplay"));
        dynamicObject.set("language", model.getValue("language"));
        dynamicObject.set("pack_download", model.getValue("pack_download"));
        // 水印更新
        if(model.getProperty("watermark") != null){
            dynamicObject.set("watermark", model.getValue("watermark"));
        }
        dynamicObject.set("scheme", model.getValue("schemename"));//扩展方案
        dynamicObject.set("entityflowstatus", model.getValue("entityflowstatus"));
        //保存导出的目标路径。
        dynamicObject.set("fileaddress", model.getValue("fileaddress"));
        //创建配置文件INI
        dynamicObject.set("createinifile",model.getValue("createinifile"));
        //合并配置文件
        dynamicObject.set("mergeinifile",model.getValue("mergeinifile"));
        dynamicObject.set("sheetname", getPageCache().get("sheetclick"));//表页- 模版批量导出、打印 表页扩展属性支持
        dynamicObject.set("filename", getPageCache().get("fileclick"));//表 -模版批量导出、打印表扩展属性支持

        DynamicObjectCollection reportEntry = model.getEntryEntity("reportentry");
        DynamicObjectCollection orgEntry = model.getEntryEntity("orgentry");
        // The detail's existing report and org child rows are deleted by id before the form rows
        // are appended, so the saved detail ends with exactly the form's rows.
        QFilter filters = new QFilter("id", "=", LongUtil.toLong(planDetailId));
        // 删除旧的私有分录数据, 新的下面会覆盖
        List<Object> entryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "reportentry.id", new QFilter[]{filters}).stream()
                .map(id -> id.get("reportentry.id")).collect(Collectors.toList());
        if (!entryIds.isEmpty()) {
            DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("reportentry").getDynamicObjectType(), entryIds.toArray());
        }
        buildEntry(dynamicObject, reportEntry, "reportentry", "report_number");

        List<Object> orgEntryIds = QueryServiceHelper.query("bcm_batchexportplandetail", "orgentry.id", new QFilter[]{filters}).stream()
                .map(id -> id.get("orgentry.id")).collect(Collectors.toList());
        if (!orgEntryIds.isEmpty()) {
            DeleteServiceHelper.delete(dynamicObject.getDynamicObjectCollection("orgentry").getDynamicObjectType(), orgEntryIds.toArray());
        }
        buildEntry(dynamicObject,orgEntry,"orgentry","org_number");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (args.getSource() instanceof NewEntry) {
            args.setCancel(true);
            if("reportnewentry".equals(operateKey)){
                if(isFromWorkPaper()){
                    showMultiF7("bcm_templateentity", "reportnewentry");
                }else{
                    showSelectReportView();
                }
            }else if("orgnewentry".equals(operateKey)){
                showSelectOrgView();
            }
        } else if (args.getSource() instanceof DeleteEntry) {
            List<Object> templateIdList = (List<Object>) SerializationUtils.fromJsonString(getPageCache().get("templateIdList"), List.class);
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("reportentry");
            int[] selectIndexs = entryGrid.getSelectRows();
            int len = selectIndexs.length;
            for (int i = 0; i < len; i++) {
                DynamicObject dobj = this.getModel().getEntryEntity("reportentry").get(selectIndexs[i]);
                // Removal is by value, so each deleted template id is taken out of the cached list
                // once.
                templateIdList.remove(Long.valueOf(dobj.getLong("report_number_id")));
            }
            getPageCache().put("templateIdList", SerializationUtils.toJsonString(templateIdList));
        }
    }

    private void showSelectOrgView() {
        // Opens the organization member picker with the current org rows preselected, marked for
        // rate scheme filtering, and with custom properties visible for export style "3"; the
        // result returns under selectmember.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        formShowParameter.setCustomParam("sign", "Entity");
        formShowParameter.setCustomParam("isUpDownBtn", true);
        List<Map<String, String>> orgList = getOrgList();
        // getOrgList returns null on an empty entry or an error, in which case an empty list is
        // passed as the preselection.
        if(orgList!=null){
            formShowParameter.setCustomParam("SELECTED_MEMBER_NUMBER_EX", SerializationUtils.toJsonString(orgList));
        }else{
            formShowParameter.setCustomParam("SELECTED_MEMBER_NUMBER_EX", SerializationUtils.toJsonString(new ArrayList<>(10)));
        }
        Object cslscheme = getModel().getValue("cslscheme");
        if(cslscheme !=null){
            formShowParameter.setCustomParam("cslscheme", ((DynamicObject)cslscheme).getLong("id"));
        }
        if (isJQ()) {
            formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
        }
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void showSelectReportView() {
        // Opens the template tree picker for this model; its selection returns under
        // reportnewentry and is applied by fillBackReportEntrys.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempatetreef7");// 表页
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        if (isJQ()) {
            formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
        }
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "reportnewentry");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 导出文件类型是否为 "3"，取值出错时返回 false
     */
    public boolean isJQ() {
        // True only when the export style is "3"; an error reading the field is logged and yields
        // false.
        try {
            String excelfiletype =(String) getModel().getValue("excelfiletype");
            return "3".equals(excelfiletype);
        } catch (Exception e) {
            log.error("isSBJQ" + e);
            return false;
        }
    }

    private List<Map<String, String>> getOrgList() {
        try {
            // 收集分录中已选的成员
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("orgentry");
            // Lists the org rows as the member picker expects; the first row decides the shape:
            // organization rows give id, scope, number and name, and defined-property rows also
            // give pid. Returns null on an empty entry or any error.
            if(entryEntity.isEmpty()){
                return null;
            }
            List<Map<String, String>> maps = new ArrayList<>(entryEntity.size());
            if (entryEntity.get(0).get("org_number") != null) {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong("org_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put("number",object.getString("org_number.number"));
                    m.put("name", object.getString("org_number.name"));
                    maps.add(m);
                }
            } else {
                for (DynamicObject object : entryEntity) {
                    Map<String, String> m = new HashMap<>(10);
                    m.put("id", Long.toString(object.getLong("definedprop_number_id")));
                    m.put("scope", object.getString("membrange"));
                    m.put("number",object.getString("number"));
                    m.put("name", object.getString("name"));
                    m.put("pid", object.getDynamicObject("definedprop_number").getString("propertyid.id"));
                    maps.add(m);
                }
            }
            return maps;
        } catch (Exception e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            return null;
        }
    }

    private void showMultiF7(String entityForm, String closeCallbackkey) {
        // Opens a multi-select list F7 for templates or entity members, preselecting ids already
        // in the entry; entity lists exclude system, exchange-rate and non-stored members,
        // template lists keep only the template types for this page.
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(entityForm);
        ListFilterParameter listFilter = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("model", "=", getModelId()));
        List<Long> ids = new ArrayList<>(16);
        DynamicObjectCollection entryEntity;
        String key = "";
        //如果是组织，需要过滤掉系统组织
        if ("bcm_entitymembertree".equals(entityForm)){
            filters.add(new QFilter("IsSysMember", "!=", 1));
            filters.add(new QFilter("IsExchangeRate", "!=", "1"));
            filters.add(new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.index));
            entryEntity = this.getModel().getEntryEntity("orgentry");
            key = "org_number_id";
        } else {
            if (isFromWorkPaper()){
                filters.add(new QFilter("templatetype", "=", TemplateTypeEnum.MSN.getType()+""));
            } else {
                filters.add(new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
            }
            entryEntity = this.getModel().getEntryEntity("reportentry");
            key = "report_number_id";

            if (isFromWorkPaper()){
                param.setCustomParam("fromworkpaper", true);
            }
        }
        for (DynamicObject object : entryEntity) {
            ids.add(object.getLong(key));
        }
        param.setSelectedRows(ids.toArray());
        // 非管理态，需要使用权限过滤
        boolean modelManager = MemberPermHelper.isModelManager(this.getModelId());
        // Users who are not model managers have the ids under permission key "1" excluded from the
        // list.
        if (!modelManager) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityForm, String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds)) {
                filters.add(new QFilter("id", "not in", noPermIds));
            }
        }
        listFilter.setQFilters(filters);
        param.setListFilterParameter(listFilter);
        param.setShowApproved(true);
        param.setShowUsed(true);
        param.setLookUp(true);
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setShowTitle(false);
        param.setMultiSelect(true);
        param.setCaption(ResManager.loadKDString("", "ReportMultiExportPlugin_5", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setCloseCallBack(new CloseCallBack(this, closeCallbackkey));
        this.getView().showForm(param);
    }

    /**
     * Routes dialog results by the close callback's action id.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionKey = e.getActionId();
        //根据不同的key值及控件更新动态对象
        if ("reportnewentry".equals(actionKey)) {
            // Template picks rebuild the report entry, keeping filters of templates already
            // present.
            this.fillBackReportEntrys(e);
        } else if ("orgnewentry".equals(actionKey)) {
            this.setEntryGrid(e, "orgentry", "org_number", "bcm_entitymembertree", "number,name,isleaf,currency.number");
        } else if ("selectmember".equals(actionKey)){
            // Member picks rebuild the org entry as organization or defined-property rows.
            this.fillBackOrgEntrys(e);
        } else if ("sheetclick".equals(actionKey)) {
            // Naming rule dialogs update the matching label and cache keys; file and sheet rules
            // are also staged in rule_dy.
            this.setClickLable(e, "sheetclick", "sheetrule");
        } else if ("fileclick".equals(actionKey)) {
            this.setClickLable(e, "fileclick", "filerule");
        } else if ("iniclick".equals(actionKey)) {
            this.setClickLable(e, "iniclick", "inirule");
        }else if ("bar_plansave".equals(actionKey) || "bar_plansaveas".equals(actionKey)) {
            // Plan save and save-as persist the plan detail and its naming rule.
            closeCallback_SavePlan(e, actionKey);
        } else if ("bar_planlist".equals(actionKey)) {
            // A plan chosen from the list becomes the current plan; its saved naming rule id is
            // cached before initData so bindUserSelectData loads that rule.
            Map<String,Object> returnData = (Map)e.getReturnData();
            if (returnData != null) {
                Object planDetailId = returnData.get("planDetailId");
                Object planId = returnData.get("planId");
                this.getPageCache().put("planId", String.valueOf(planId));
                if (planId != null) {
                    DynamicObject planFileNameDy = QueryServiceHelper.queryOne("bcm_exportfilenamerule", "id", new QFilter[]{new QFilter("plan", "=", planDetailId)});
                    if (planFileNameDy != null) {
                        this.getPageCache().put("ruleId", planFileNameDy.getString("id"));
                    }
                }

                // initData runs inside beginInit, so copying the plan's values does not fire
                // change events.
                this.getModel().beginInit();
                this.initData(String.valueOf(planDetailId));
                this.getModel().endInit();
                this.getView().updateView();
            }
        } else if ("taskcloseback".equals(actionKey)) {
            this.taskCompleteCallback(e);
        } else if ("filterdim".equals(actionKey)){
            // The filter dialog returns JSON for one dimension filter; it is rendered as
            // "dim:member,member;" and stored on the first selected report row together with the
            // raw JSON.
            Object returnData = e.getReturnData();
            if(returnData == null){
                return;
            }
            JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(returnData));
            StringBuilder sb = new StringBuilder();
            if (dims != null){
               for (Object dim : dims) {
                   JSONObject dimObj = (JSONObject) dim;
                   sb.append(dimObj.getString("name"));
                   sb.append(":");
                   JSONArray membs = dimObj.getJSONArray("members");
                    if (membs != null) {
                        for (Object memb : membs) {
                            JSONObject membObj = (JSONObject) memb;
                            sb.append(membObj.getString("name"));
                            sb.append(",");
                        }
                    }
                   sb.setCharAt(sb.length()-1,';');
               }
            }
            // Only the first selected row is updated; click opened the dialog for that same row.
            int[] selectIndexs = ((EntryGrid)this.getView().getControl("reportentry")).getSelectRows();
            this.getModel().setValue("filterdim",sb.toString(),selectIndexs[0]);
            this.getModel().setValue("filterdimdata",JSONObject.toJSONString(dims),selectIndexs[0]);
        } else if ("filtercommdim".equals(actionKey)){
            // Same as the filterdim branch but for the common dimension filter columns.
            Object returnData = e.getReturnData();
            if(returnData == null){
                return;
            }
            JSONArray dims = (JSONArray) JSONObject.parse(String.valueOf(returnData));
            StringBuilder sb = new StringBuilder();
            if (dims != null){
               for (Object dim : dims) {
                   JSONObject dimObj = (JSONObject) dim;
                   sb.append(dimObj.getString("name"));
                   sb.append(":");
                   JSONArray membs = dimObj.getJSONArray("members");
                    if (membs != null) {
                        for (Object memb : membs) {
                            JSONObject membObj = (JSONObject) memb;
                            sb.append(membObj.getString("name"));
                            sb.append(",");
                        }
                    }
                   sb.setCharAt(sb.length()-1,';');
               }
            }
            int[] selectIndexs = ((EntryGrid)this.getView().getControl("reportentry")).getSelectRows();
            this.getModel().setValue("filtercommdim",sb.toString(),selectIndexs[0]);
            this.getModel().setValue("filtercommdimdata",JSONObject.toJSONString(dims),selectIndexs[0]);
        }
    }

    public void closeCallback_SavePlan(ClosedCallBackEvent e, String actionKey) {
        // Saves the plan after the header form closes: the current detail is updated on save, a
        // new one is created on save-as or when none exists; then the staged naming rule is copied
        // onto that detail, the header is linked to the detail, and the detail takes the header's
        // name.
        boolean isSaveOtherNew = "bar_plansaveas".equals(actionKey);
        String planDetailId = this.getPageCache().get("planDetailId");
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        // A header form closed without data saves nothing.
        if (returnData == null) {
            return;
        }
        String planId = String.valueOf(returnData.get("planId"));
        if (planId != null) {
            this.getPageCache().put("planId", planId);
        }

        if (!isSaveOtherNew && planDetailId != null) {
            this.updatePlan(planDetailId);
        } else {
            planDetailId = this.getNewPlanDetailId(isSaveOtherNew);
        }
        String ruleId = this.getPageCache().get("ruleId");
        if (ruleId != null) {
            DynamicObject ruleDy = null;
            // The serialized rule_dy in the cache wins over the stored rule, since it holds edits
            // not yet saved.
            if (QueryServiceHelper.exists("bcm_exportfilenamerule", ruleId) && (this.getPageCache().get("rule_dy") == null)) {
                ruleDy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
            }
            if (ruleDy == null && this.getPageCache().get("rule_dy") != null) {
                String dyCacheStr = this.getPageCache().get("rule_dy");
                ruleDy = (DynamicObject)ObjectSerialUtil.deSerializedToDynaObj("bcm_exportfilenamerule", dyCacheStr);
            }
            if (ruleDy != null) {
                // A copy with a new id is saved rather than the staged rule, so save-as never
                // moves a rule away from another plan.
                ruleDy = this.cloneRule(ruleDy);
                Throwable e1 = null;
                // Deleting the plan's old rules and saving the copy share one transaction; a
                // failure marks rollback and raises a save-failed error, and an error while
                // closing is added to the first error as suppressed.
                TXHandle tx = TX.required();
                try {
                    try {
                        QFilter filter = new QFilter("plan", "=", Long.parseLong(planDetailId));
                        DeleteServiceHelper.delete("bcm_exportfilenamerule", filter.toArray());
                        ruleDy.set("plan", planDetailId);
                        SaveServiceHelper.save(new DynamicObject[]{ruleDy});
                        // Clearing ruleId makes later lookups find the rule by user and plan.
                        this.getPageCache().remove("ruleId");
                    } catch (Exception exp) {
                        tx.markRollback();
                        log.error(exp);
                        throw new KDBizException(ResManager.loadKDString("保存失败，请退出重试。", "ReportMultiExportPlugin_57", "fi-bcm-formplugin", new Object[0]));
                    }
                } catch (Throwable e2) {
                    e1 = e2;
                    throw e2;
                } finally {
                    if (tx != null) {
                        if (e1 != null) {
                            try {
                                tx.close();
                            } catch (Throwable e2) {
                                e1.addSuppressed(e2);
                            }
                        } else {
                            tx.close();
                        }
                    }
                }
            }
        } else {
            // With no staged rule the defaults for the current style are applied and staged into
            // rule_dy, but nothing is written to the rule table here.
            this.setLabelName(String.valueOf(this.getModel().getValue("excelfiletype")));
        }
        // The header saved by the plan form is linked to the detail id, and the detail then takes
        // the header's name.
        DynamicObject planDy = BusinessDataServiceHelper.loadSingle(returnData.get("planId"), "bcm_batchexportplan");
        planDy.set("plan", planDetailId);
        SaveServiceHelper.save(new DynamicObject[]{planDy});
        DynamicObject planDetailDy = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        if (planDetailDy != null) {
            planDetailDy.set("name", planDy.getString("name"));
            SaveServiceHelper.update(planDetailDy);
        }
        this.getModel().setValue("currentplan", planDetailDy == null ? "" : planDetailDy.getString("name"));
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportMultiExportPlugin_6", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Handles the export job's result: each finished task is processed once, writes a success or
     * failure log, then downloads or previews each returned file and reports organizations that
     * were not exported.
     */
    @SuppressWarnings("unchecked")
    public void taskCompleteCallback(ClosedCallBackEvent e) {
        if (e.getReturnData() == null) {
            return;
        }
        Object v = e.getReturnData();
        Map<String, Object> result = (Map<String, Object>) v;
        log.error("taskCompleteCallback" + result.toString());
        if (result.containsKey("taskinfo")) {
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isNotEmpty(taskInfoStr)) {
                // The task id goes into the page cache when handled, so a result delivered again
                // falls through to the final notice instead of downloading twice.
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                //过滤任务结果多次返回 任务结束且未记录过的结果
                if (taskInfo.isTaskEnd() && this.getPageCache().get(taskInfo.getId()) == null) {
                    String data = taskInfo.getData();
                    JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                    // The task data is JSON with "data" as the list of file URLs, "message" for an
                    // error text and "noEffOrgs" for organizations skipped.
                    JSONArray urls = dataObj.getJSONArray("data");//真正的内容
                    String message = (String) dataObj.get("message");
                    this.getPageCache().put(taskInfo.getId(), "1");//缓存任务id
                    if (StringUtils.isNotEmpty(message)) {
                        // 报表导出日志记录
                        if (isFromWorkPaper()){
                            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT_FROM_WORKPAPER.getMultiLangEnumBridge(),
                                            OpItemEnum.EXPORT_FROM_WORKPAPER.getCode()),
                                    new OPDescMultiLangEnumBridge("工作底稿批量导出失败", "ReportListPlugin_178", "fi-bcm-formplugin", new String[0]));
                        } else {
                            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(),
                                    OpItemEnum.EXPORT.getCode()),
                                    new OPDescMultiLangEnumBridge("导出失败", "ReportListPlugin_176", "fi-bcm-formplugin", new String[0]));
                        }
                        this.getView().showTipNotification(message);
                    } else {
                        if (isFromWorkPaper()){
                            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT_FROM_WORKPAPER.getMultiLangEnumBridge(),
                                            OpItemEnum.EXPORT_FROM_WORKPAPER.getCode()),
                                    new OPDescMultiLangEnumBridge("工作底稿批量导出成功", "ReportListPlugin_177", "fi-bcm-formplugin", new String[0]));
                        } else {
                            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(),
                                    OpItemEnum.EXPORT.getCode()),
                                    new OPDescMultiLangEnumBridge("导出成功", "ReportListPlugin_175", "fi-bcm-formplugin", new String[0]));
                        }
                    }
                    // 下载文件
                    if (urls != null && !urls.isEmpty()) {
                        for (Object o : urls.toArray()) {
                            // When the form has an ispreview field that is checked, each file is
                            // previewed as a PDF instead of downloaded.
                            if (this.getModel().getDataEntityType().getProperties().containsKey("ispreview") && (Boolean) this.getModel().getValue("ispreview")) {
                                this.previewPDF(o);
                            } else {
                                try {
                                    // The download is tied to the search form or the report list
                                    // depending on the parent; a missing parent is logged and that
                                    // file is skipped.
                                    if ("bcm_report_search".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
                                        this.downloadFile(o.toString(), "bcm_report_search", "47150e89000000ac");
                                    } else {
                                        this.downloadFile(o.toString(), "bcm_report_list", "47150e89000000ac");
                                    }
                                } catch (Exception exp) {
                                    log.error("this.getView().getParentView().getFormShowParameter().getFormId() error");
                                }
                            }
                        }
                        String orgs = (String) dataObj.get("noEffOrgs");
                        if (StringUtils.isNotEmpty(orgs)) {
                            String detail = IsRpaSchemeUtil.getMessageDetail(orgs);
                            this.getView().showMessage(ResManager.loadKDString("执行完毕。部分组织未分配集成方案或未在集成方案维度组合映射中维护，导致未导出。", "ReportMultiExportPlugin_38", "fi-bcm-formplugin", new Object[0]), detail, MessageTypes.Default);
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("无可导出的内容。", "ReportMultiExportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    }
                    return;
                }
            }
        }
        // Reached when no finished task info came back or the task was already handled; the user
        // is pointed to the download list.
        this.getView().showTipNotification(ResManager.loadKDString("执行完毕，环境异常无法自动下载文件，请在批量导出-下载列表界面选择对应文件手动下载。", "ReportMultiExportPlugin_54", "fi-bcm-formplugin", new Object[0]));
    }

    private void previewPDF(Object o) {
        // Uploads a temp-cached file as a PDF to attachment storage under a unique export name,
        // closes the source stream whether or not the upload succeeds, and opens the preview form
        // in a new main tab.
        RequestContext rc = RequestContext.getOrCreate();
        String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId() + UUID.randomUUID().toString(), "preview");
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = cache.getInputStream(o.toString());
        String pdfURL;
        try {
            pdfURL = service.upload(new FileItem("preview", path + ".pdf", inputStream));
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_printpreview");
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        showParameter.setShowTitle(false);
        showParameter.getCustomParams().put("src", UrlService.getAttachmentPreviewUrl(pdfURL));
        this.getView().showForm(showParameter);
    }

    private static final String JOIN_STR = "&";

    /**
     * Rebuilds the report entry from a template list pick in the order selected; rows whose
     * template number was already present keep their filter text, filter data and defined number
     * and name.
     */
    public void fillBackReportEntrys(ClosedCallBackEvent e) {
        if(e.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
            List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
            // Selected ids are merged into templateIdList so later scenario refreshes know about
            // them.
            cacheTempidList(ids);

            QFBuilder qf = new QFBuilder("id","in",ids);
            Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "name,templatecatalog.name" , qf.toArray());
            int newSize = ids.size();

            DynamicObjectCollection doc = getModel().getEntryEntity("reportentry");
            // Old rows are keyed by template number before the entry is cleared, since clearing
            // removes them.
            Map<String,DynamicObject> oldEntry = doc.stream().collect(Collectors.toMap(k -> k.getDynamicObject("report_number").getString("number"),v -> v));
            getModel().deleteEntryData("reportentry");
            if(newSize > 0 && id2newDys!= null && !id2newDys.isEmpty()) {
                int[] rows = getModel().batchCreateNewEntryRow("reportentry", newSize);
                int i = 0;
                for(Long id : ids) {
                    DynamicObject newdy = id2newDys.get(id);
                    DynamicObject oldObj = newdy != null ? oldEntry.get(newdy.getString("number")) : null;
                    if(newdy != null) {
                        getModel().setValue("report_number",newdy,rows[i]);
                        if (oldObj != null) {
                            getModel().setValue("filterdim",oldObj.getString("filterdim"),rows[i]);
                            getModel().setValue("filterdimdata",oldObj.getString("filterdimdata"),rows[i]);
                            getModel().setValue("filtercommdim",oldObj.getString("filtercommdim"),rows[i]);
                            getModel().setValue("filtercommdimdata",oldObj.getString("filtercommdimdata"),rows[i]);
                            getModel().setValue("filtercommdimdata",oldObj.getString("filtercommdimdata"),rows[i]);
                            getModel().setValue("filtercommdimdata",oldObj.getString("filtercommdimdata"),rows[i]);
                            getModel().setValue("definednumber",oldObj.getString("definednumber"),rows[i]);
                            getModel().setValue("definedname",oldObj.getString("definedname"),rows[i]);
                        }
                        i++;
                    }
                }
                this.getView().updateView("reportentry");
            }
        }
    }

    private void cacheTempidList(List<Long> ids) {
        // Appends ids not yet in the cached template list, keeping order; an empty or missing list
        // is replaced by the given ids.
        List<Object> cacheTempIdList = SerializationUtils.fromJsonString(this.getPageCache().get("templateIdList"),List.class);
        if(CollectionUtils.isEmpty(cacheTempIdList)){
            this.getPageCache().put("templateIdList",SerializationUtils.toJsonString(ids));
            return;
        }
        int len = ids.size();
        for (int i = 0; i < len; i++){
            if(!cacheTempIdList.contains(ids.get(i))){
                cacheTempIdList.add(ids.get(i));
            }
        }
        this.getPageCache().put("templateIdList",SerializationUtils.toJsonString(cacheTempIdList));
    }

    public void fillBackOrgEntrys(ClosedCallBackEvent e) {
        // An empty pid1 on the first returned row means organization members, otherwise
        // defined-property values; the display columns are refreshed afterwards.
        if(e.getReturnData() != null) {
            DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            if(newdoc == null || newdoc.isEmpty() ) {
                return;
            }
            Object pid1 = newdoc.get(0).get("pid1");
            boolean isOrgProp = org.apache.commons.lang3.StringUtils.isEmpty(pid1 == null ? null : pid1.toString());
            if(isOrgProp){
                fillBackOrgProp(newdoc);
            } else {
                fillBackDefinedProp(newdoc);
            }
            initShowFiledControl();
        }
    }

    /**
     * Fills the org entry's display columns: organization rows get number, name, basetype "0",
     * currency number and an editable range; defined-property rows show "property:value", as
     * "P1:V1" for property P1 with value V1, basetype "1", currency "-" and a locked range.
     */
    private void initShowFiledControl() {
        DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
        int count = this.getModel().getEntryRowCount("orgentry");
        this.getModel().beginInit();
        Map<Long,DynamicObject> id2PropDys = new HashMap<>(16);
        // Property names are loaded in one query, keyed by id, only when the first row is a
        // defined-property row.
        if(count > 0){
            Object pid1 = doc.get(0).getDynamicObject("definedprop_number");
            if(pid1 != null){
                List<Long> pids = doc.stream().filter(d -> d.getDynamicObject("definedprop_number") != null).map(d -> d.getDynamicObject("definedprop_number").getLong("propertyid_id")).collect(Collectors.toList());
                QFBuilder qfBuilder = new QFBuilder("id", "in", pids);
                DynamicObjectCollection customs = QueryServiceHelper.query("bcm_definedproperty",
                        "id,number,name",
                        qfBuilder.toArray());
                for(DynamicObject custom : customs){
                    id2PropDys.put(custom.getLong("id"), custom);
                }
            }
        }
        for (int i=0; i < count; i++){
            if(doc.get(i).get("org_number") != null){
                Object org_number = getModel().getValue("org_number", i);
                if(org_number != null){
                    getModel().setValue("number", ((DynamicObject) org_number).getString("number"), i);
                    getModel().setValue("name", ((DynamicObject) org_number).getString("name"), i);
                    getModel().setValue("basetype", "0", i);
                    getModel().setValue("cynumber", ((DynamicObject) org_number).getString("currency.number"), i);
                    this.getView().setEnable(true,i,"membrange");
                }
            } else {
                Object definedprop_number = getModel().getValue("definedprop_number", i);
                if(definedprop_number != null){
                    DynamicObject definedpropDy = (DynamicObject) definedprop_number;
                    DynamicObject propDy = id2PropDys.get(definedpropDy.getLong("propertyid_id"));
                    String propNumber = propDy != null ? propDy.getString("number") : "";
                    String propName = propDy != null ? propDy.getString("name") : "";
                    getModel().setValue("number", propNumber + ":" + definedpropDy.getString("number"), i);
                    getModel().setValue("name", propName + ":" + definedpropDy.getString("name"), i);
                    getModel().setValue("basetype", "1", i);
                    getModel().setValue("cynumber", "-", i);
                    this.getView().setEnable(false,i,"membrange");
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("orgentry");
    }

    private void fillBackOrgProp(DynamicObjectCollection newdoc) {
        // Rebuilds the org entry from picker rows: mid1 is the member id and filltypevalue1 its
        // range, and the rows follow the picker's order.
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"),v -> v.getString("filltypevalue1")));

        QFBuilder qf = new QFBuilder("id","in",ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "number,name,isleaf,currency.number" , qf.toArray());
        int newSize = ids.size();

        getModel().deleteEntryData("orgentry");
        // Nothing is created when none of the ids resolves, leaving the entry empty.
        if(newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = getModel().batchCreateNewEntryRow("orgentry", newSize);
            getModel().beginInit();
            int i = 0;
            for (Long id : ids) {
                DynamicObject newdy = id2newDys.get(id);
                if (newdy != null) {
                    getModel().setValue("org_number", newdy, rows[i]);
                    getModel().setValue("org_number_id", newdy.getLong("id"), rows[i]);
                    getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    getModel().setValue("cynumber", newdy.getString("currency.number"), rows[i]);
                    i++;
                }
            }
            getModel().endInit();
            this.getView().updateView("orgentry");
        }
    }

    private void fillBackDefinedProp(DynamicObjectCollection newdoc) {
        // Same as fillBackOrgProp but for defined-property values, writing the definedprop_number
        // columns.
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"),v -> v.getString("filltypevalue1")));
        QFBuilder qf = new QFBuilder("id","in",ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "id,number,name,propertyid.number,propertyid.name", qf.toArray());
        int newSize = ids.size();
        getModel().deleteEntryData("orgentry");
        if(newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = getModel().batchCreateNewEntryRow("orgentry", newSize);
            getModel().beginInit();
            int i = 0;
            for (Long id : ids) {
                DynamicObject newdy = id2newDys.get(id);
                if(newdy != null) {
                    getModel().setValue("definedprop_number", newdy, rows[i]);
                    getModel().setValue("definedprop_number_id", newdy.getLong("id"), rows[i]);
                    getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    i++;
                }
            }
            getModel().endInit();
            this.getView().updateView("orgentry");
        }
    }

    /**
     * 设置点击的控件显示。
     */
    private void setClickLable(ClosedCallBackEvent e, String ctrlKey, String cacheKey) {
        // Applies a naming rule dialog's result. For file or sheet rules it caches the joined rule
        // numbers, the serialized list, joiner, currency flag and fixed text, shows the joined
        // rule names, and stages the rule in rule_dy. For ini rules it saves the codes for the
        // current scheme at once.
        if (e.getReturnData() == null) {
            return;
        }

        if ("sheetclick".equals(ctrlKey) || "fileclick".equals(ctrlKey)) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            String joiner = (String) returnData.get("joiner");
            List<String> ruleNumbers = (List<String>) returnData.get("ruleNumbers");
            List<String> ruleNames = (List<String>) returnData.get("ruleNames");
            String fixvalue = (String) returnData.get("txt");
            boolean concreteCy = (Boolean) returnData.get("concretecy");

            // With joiner "-" and numbers yearname and periodname, the cached rule is
            // "yearname-periodname".
            getPageCache().put(cacheKey, String.join(joiner, ruleNumbers));
            if ("sheetclick".equals(ctrlKey)) {
                getPageCache().put("sheetruleselect", toByteSerialized(ruleNumbers));
                getPageCache().put("sheetconnectstr", joiner);
                getPageCache().put("sheetconcretecy", String.valueOf(concreteCy));
            } else if ("fileclick".equals(ctrlKey)) {
                getPageCache().put("fileruleselect", toByteSerialized(ruleNumbers));
                getPageCache().put("connectstr", joiner);
                getPageCache().put("concretecy", String.valueOf(concreteCy));
            }
            getPageCache().put(cacheKey + "txt", fixvalue);

            Label label = this.getView().getControl(ctrlKey);
            label.setText(String.join(joiner, ruleNames));
            getPageCache().put(ctrlKey, String.join(joiner, ruleNames));

            // 保存文件名规则
            saveFileNameRule(cacheKey, concreteCy, joiner, ruleNumbers, fixvalue, String.join(joiner, ruleNames));
        } else if ("iniclick".equals(ctrlKey)) {
            List<String> returnData = (List<String>) e.getReturnData();
            // Ini rules are written to the integration scheme directly, not staged with the plan.
            IntegrationUtil.saveIniRule(returnData, getIsSchemeId());
            if (returnData != null) {
                String ruleNames = returnData.stream().map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining(JOIN_STR));
                String ruleNumbers = returnData.stream().collect(Collectors.joining(JOIN_STR));
                Label iniclickLabel = this.getView().getControl("iniclick");
                iniclickLabel.setText(StringUtils.isEmpty(ruleNames) ? ResManager
                        .loadKDString("INI组织编码规则", "ISDimMemberAndComSettingPlugin_29", "fi-bcm-formplugin", new Object[0]) : ruleNames);
                getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));
            }
        }
    }

    private void saveFileNameRule(String cacheKey, boolean concretecy, String joiner, List<String> ruleNumbers, String fixvalue, String clickName) {
        // Stages one half of the user's naming rule without writing to the database: the half
        // named by cacheKey gets the new values and the other half keeps the rule's current ones.
        // The result is serialized into rule_dy and its id into ruleId for plan saving.
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        QFilter filter = new QFilter("user.id", "=", userId);
        String planDetailId = this.getPageCache().get("planDetailId");
        String ruleId = this.getPageCache().get("ruleId");
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject ruleDy = null;
        if (ruleId == null) {
            DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_exportfilenamerule", "id", filter.toArray());
            ruleDy = queryOne == null ? queryOne :
                    BusinessDataServiceHelper.loadSingle(queryOne.getLong("id"),
                            "bcm_exportfilenamerule");
        } else if (QueryServiceHelper.exists("bcm_exportfilenamerule", ruleId)) {
            ruleDy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
        }
        // A rule for another plan, or none, is replaced by the staged rule_dy or by a fresh rule
        // with a new id for this user and plan.
        if (ruleDy == null || (planDetailId != null && ruleDy.get("plan") != null &&  !planDetailId.equals(ruleDy.getString("plan.id")))) {
            if (this.getPageCache().get("rule_dy") != null) {
                String dyCacheStr = this.getPageCache().get("rule_dy");
                ruleDy = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("bcm_exportfilenamerule", dyCacheStr);
            } else {
                ruleDy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
                ruleDy.set("id", GlobalIdUtil.genGlobalLongId());
                ruleDy.set("user", userId);
                ruleDy.set("plan", LongUtil.toLong(planDetailId));
            }
        }

        ruleDy.set("excelfiletype", getModel().getValue("excelfiletype"));
        ruleDy.set("filerule", "filerule".equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get("filerule"));
        ruleDy.set("sheetrule", "sheetrule".equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get("sheetrule"));
        ruleDy.set("filename", "filerule".equals(cacheKey) ? clickName : ruleDy.get("filename"));
        ruleDy.set("sheetname", "sheetrule".equals(cacheKey) ? clickName : ruleDy.get("sheetname"));
        ruleDy.set("fixvalue", "filerule".equals(cacheKey) ? fixvalue : ruleDy.get("fixvalue"));
        ruleDy.set("sheetfixvalue", "sheetrule".equals(cacheKey) ? fixvalue : ruleDy.get("sheetfixvalue"));
        ruleDy.set("connectstr", "filerule".equals(cacheKey) ? joiner : ruleDy.get("connectstr"));
        ruleDy.set("sheetconnectstr", "sheetrule".equals(cacheKey) ? joiner : ruleDy.get("sheetconnectstr"));
        ruleDy.set("sheetconcretecy", "sheetrule".equals(cacheKey) ? concretecy : ruleDy.getBoolean("sheetconcretecy"));
        ruleDy.set("concretecy", "filerule".equals(cacheKey) ? concretecy : ruleDy.getBoolean("concretecy"));

        String dyCacheStr = ObjectSerialUtil.toSerializedToDynaObj(ruleDy);
        this.getPageCache().put("rule_dy", dyCacheStr);
        this.getPageCache().put("ruleId", String.valueOf(ruleDy.getPkValue()));
    }

    public DynamicObject cloneRule(DynamicObject rule) {
        // Copies a naming rule into a new object with a new id, the current user and the cached
        // plan detail id; the source rule is not changed.
        DynamicObject ruleDy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
        String planDetailId = this.getPageCache().get("planDetailId");
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        ruleDy.set("id", GlobalIdUtil.genGlobalLongId());
        ruleDy.set("user", userId);
        ruleDy.set("plan", LongUtil.toLong(planDetailId));
        ruleDy.set("excelfiletype", rule.getString("excelfiletype"));
        ruleDy.set("filerule", rule.get("filerule"));
        ruleDy.set("sheetrule", rule.get("sheetrule"));
        ruleDy.set("filename", rule.get("filename"));
        ruleDy.set("sheetname", rule.get("sheetname"));
        ruleDy.set("fixvalue", rule.get("fixvalue"));
        ruleDy.set("sheetfixvalue", rule.get("sheetfixvalue"));
        ruleDy.set("connectstr", rule.get("connectstr"));
        ruleDy.set("sheetconnectstr", rule.get("sheetconnectstr"));
        ruleDy.set("sheetconcretecy", rule.getBoolean("sheetconcretecy"));
        ruleDy.set("concretecy", rule.getBoolean("concretecy"));

        return ruleDy;

    }

    /***
     * 报表和组织页签选择后，回填标识
     */
    private void setEntryGrid(ClosedCallBackEvent e, String entryGridKey, String baseDataKey,String entityForm,String entryFiled) {
        // Appends rows for list F7 picks not already in the entry; org rows then get their
        // currency number.
        if (e.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();

            DynamicObjectCollection selectedDoc = getModel().getEntryEntity(entryGridKey);
            EntryGrid reportentry = this.getView().getControl(entryGridKey);

            Set<Object> idSet = DynamicObjectCollectionUtil.getFieldSet(selectedDoc, "orgentry".equals(entryGridKey) ? "org_number_id" : "report_number_id");
            // 筛选不包含的数据
            Predicate<ListSelectedRow> iscontain = listSelectedRow -> idSet.contains(listSelectedRow.getPrimaryKeyValue());
            // Picks already present are removed first, so a duplicate never adds a row.
            lsc.removeIf(iscontain);
            int size = lsc.size();
            if (size == 0){
                return;
            }
            int[] newRowIndex = reportentry.getModel().batchCreateNewEntryRow(entryGridKey,size);
            Map<Object, DynamicObject> tempMap = getSelectedBaseData(lsc,entityForm,entryFiled);

            initEntryModel(baseDataKey, reportentry, size, tempMap, newRowIndex);

            if(entryGridKey.equals("orgentry")){
                this.getView().setVisible(false, "cynumber");
                this.getView().setVisible(true, "org_ec");
                // 设置币种
                DynamicObjectCollection doc = getModel().getEntryEntity(entryGridKey);
                for(DynamicObject value : doc) {
                    String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                    value.set("cynumber",cyNumber);
                }
            }

        }
    }

    private void initEntryModel(String baseDataKey, EntryGrid reportentry, int size, Map<Object, DynamicObject> tempMap, int[] newRowIndex) {
        // With row indexes it fills those rows and their id columns in map order; without them it
        // fills rows 0 to size-1 in map order, so callers pass an ordered map when order matters.
        if(newRowIndex != null){
            int i = 0;
            for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
                getModel().setValue(baseDataKey, objectEntry.getValue(), newRowIndex[i]);
                getModel().setValue("org_number".equals(baseDataKey) ? "org_number_id" : "report_number_id", objectEntry.getKey(), newRowIndex[i]);
                i++;
            }
        } else {
            int i = 0;
            for (Map.Entry<Object, DynamicObject> entrys : tempMap.entrySet()) {
                if (i < size) {
                    reportentry.getModel().setValue(baseDataKey, entrys.getValue(), i);
                    i++;
                }
            }
        }
    }

    private Map<Object, DynamicObject> getSelectedBaseData(ListSelectedRowCollection lsc, String entityForm,String entryFiled) {
        // Loads the picked ids from the cache with the given fields, keyed by id.
        List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
        QFBuilder qf = new QFBuilder("id", "in", ids);
        return BusinessDataServiceHelper.loadFromCache(entityForm, entryFiled, qf.toArray());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }
	
	/**
	 * Default report-data scheme code; initAndRefreshSpeadReport replaces it with the form's
	 * value.
	 */
	protected String reportDataType = "ERpt#ATTotal";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Switching to style "3" makes scheme, flow status and folder mandatory, fills the scheme
		// combo, forces file type "0" and clears template rows until a scheme is chosen. Leaving
		// style "3" clears the scheme and restores the caller's orgs. Either way labels, file type
		// items and visibility are reset.
		if ("excelfiletype".equals(propertyName)) {
			String excelfiletype = (String) e.getChangeSet()[0].getNewValue();
			if ("3".equals(this.getModel().getValue("excelfiletype"))) {
				ComboEdit schemeNm = getControl("schemename");
				ComboEdit entityFlowStatus = getControl("entityflowstatus");
				TextEdit fileAdrs = getControl("fileaddress");
				schemeNm.setMustInput(true);
				entityFlowStatus.setMustInput(true);
				fileAdrs.setMustInput(true);
				setSchemeComboItem();
				this.getModel().setValue("filetype", "0");
				EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
				reportEntryGrid.getModel().deleteEntryData("reportentry");
			}else {
				getModel().setValue("schemename", null);
				Object oldValue = e.getChangeSet()[0].getOldValue();
				if ("3".equals(oldValue)) {
					reduction();
				}
			}
			setLabelName(excelfiletype);
			loadFileTypeCombo(excelfiletype);
			setControlVisible();
		} else if ("filetype".equals(propertyName)) {
			// Changing the file type only changes which controls are visible.
			setControlVisible();
		} else if ("box_unweave".equals(propertyName) || "box_weaving".equals(propertyName)
				|| "box_complete".equals(propertyName) || "box_commit".equals(propertyName) || "box_back".equals(propertyName)) {
			// box_all is checked only when all five status boxes are; it is set inside beginInit
			// so the box_all branch does not run and overwrite the boxes.
			boolean value = (boolean) this.getModel().getValue("box_unweave")
					&& (boolean) this.getModel().getValue("box_weaving") && (boolean) this.getModel().getValue("box_complete")
					&& (boolean) this.getModel().getValue("box_commit")
					&& (boolean) this.getModel().getValue("box_back");
			this.getModel().beginInit();
			setCheckbox("box_all", value);
			this.getModel().endInit();
		} else if ("box_all".equals(propertyName)) {
			// Pushes box_all to every status box, again inside beginInit so the per-box branch
			// does not run for each.
			boolean value = (boolean) this.getModel().getValue("box_all");
			this.getModel().beginInit();
			setAllCheckbox(value);
			this.getModel().endInit();
		} else if ("isdealscalegroup".equals(propertyName)) {
			// Radio value "2" turns scale handling off and locks the scale field.
			String excelfiletype = (String)e.getChangeSet()[0].getNewValue();
			getView().setEnable(!"2".equals(excelfiletype), "scale");
		}else if("pack_download".equals(propertyName)){
			boolean value = (boolean)e.getChangeSet()[0].getNewValue();
			setCheckbox("pack_download",value);
		}else if("schemename".equals(propertyName)){			
			// Choosing an integration scheme caches its id, shows the ini controls (only the ini
			// rule for file type "4"), loads its ini rule codes and mapped templates and orgs, and
			// rebuilds both entries from them.
			String scheme = (String)e.getChangeSet()[0].getNewValue();
			String fileType = (String)getModel().getValue("filetype");
			this.getPageCache().put("isschemeid", scheme);
			if(StringUtils.isNotEmpty(scheme)){
				if("4".equals(fileType)){
					this.getView().setVisible(true, "inientitycoderule","iniclick");
					this.getView().setVisible(false, "createinifile","mergeinifile");
				} else {
					this.getView().setVisible(true, "createinifile","mergeinifile","inientitycoderule","iniclick");
				}
				QFilter qf = new QFilter("scheme", "=", LongUtil.toLong(scheme));
				// Codes are joined with "&"; a scheme without ini rules shows the default label
				// and uses "enterpriseCode&reportTypeCode".
				DynamicObjectCollection values = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{qf});
				String ruleNames = values.stream().map(v ->v.getString("value")).map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining("&"));
				String ruleNumbers = values.stream().map(v ->v.getString("value")).collect(Collectors.joining("&"));
				Label iniclickLabel = this.getView().getControl("iniclick");
				ruleNames =  StringUtils.isEmpty(ruleNames) ? ResManager.loadKDString("本企业代码&报表类型码", "ISDimMemberAndComSettingPlugin_32",
						"fi-bcm-formplugin", new Object[0]) : ruleNames;
				ruleNumbers = StringUtils.isEmpty(ruleNumbers) ? "enterpriseCode&reportTypeCode" : ruleNumbers;
				iniclickLabel.setText(ruleNames);
				getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));
				DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping", "id,template,template.number",
                        new QFilter[] { new QFilter("scheme", "=", Long.parseLong(scheme)),
                                new QFilter("mappingstatus", "=", "1"),
                                new QFilter("effectstatus", "=", "1") },
                                 "seqnum");
				List<Object> templateIds = new ArrayList<Object>(sheetMappings.size());
				Set<String> numbers = new HashSet<String>(16);
				// Active, effective sheet mappings in seqnum order keep the first template per
				// template number, so each template appears once.
				sheetMappings.forEach(dyn ->{	//去除重复表
					if(numbers.contains(dyn.getString("template.number")))
						return;
					numbers.add(dyn.getString("template.number"));
					templateIds.add(dyn.get("template"));
				});
				DynamicObjectCollection dimMappings = QueryServiceHelper.query("bcm_issinglemap",
						"targmembname,targmembnumber,targmembid",
						new QFilter("schemeid", "=", Long.parseLong(scheme)).toArray());
				// Target members of the scheme's dimension mappings become the org list.
				List<Long> orgIds = dimMappings.stream().map(d -> d.getLong("targmembid")).collect(Collectors.toList());
				refreshTempAndOrgWithJQ(templateIds,orgIds);
			}
		}else if("reportdata".equals(propertyName)){
			// A report-data scheme that fixes a currency or scenario member copies it onto the
			// form.
			String reportDataType = (String)e.getChangeSet()[0].getNewValue();
			ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
			Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(reportDataType);
			if(dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()) != null){
				this.getModel().setValue("currency", dimNum2Items.get(DimTypesEnum.CURRENCY.getNumber()));
			}
			if(dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null){
				this.getModel().setValue("scenario", dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()));
			}
		}else if("filterdim".equals(propertyName)){
			// Clearing the filter text also clears the JSON behind it on the first selected row.
			String newValue = (String)e.getChangeSet()[0].getNewValue();
			if(StringUtils.isEmpty(newValue)){
				int[] selectIndexs = ((EntryGrid)this.getView().getControl("reportentry")).getSelectRows();
				this.getModel().beginInit();
				this.getModel().setValue("filterdimdata", null, selectIndexs[0]);
				this.getModel().endInit();
				this.getView().updateView("filterdimdata", selectIndexs[0]);
			}
		}else if("createinifile".equals(propertyName)) {
			// Turning off ini creation also turns off and hides ini merging.
			Boolean createIniFileStatus = (Boolean) getModel().getValue("createinifile");
			if(!(createIniFileStatus)) {
				getModel().setValue("mergeinifile", false);
				getView().setVisible(Boolean.FALSE,"mergeinifile");
			}else {
				getView().setVisible(Boolean.TRUE,"mergeinifile");
			}
		}else if("scenario".equals(propertyName)){
			// A new scenario clears both periods, since periods depend on the scenario, and
			// filters template rows to those valid for it.
			getModel().setValue("startperiod", null);
			getModel().setValue("endperiod", null);
			if(e.getChangeSet()[0].getNewValue()!=null){
				refreshEntryOnScenario(((DynamicObject)e.getChangeSet()[0].getNewValue()).getLong("id"));
			}
		}
	}

	private void reduction() {
		// Restores the org entry from the caller's org param after leaving export style "3".
		EntryGrid orgEntryGrid = (EntryGrid)getView().getControl("orgentry");
		orgEntryGrid.getModel().deleteEntryData("orgentry");
		Long[] orgIds = ((JSONArray) getView().getFormShowParameter().getCustomParam("org")).toArray(new Long[0]);
		if(orgIds != null && orgIds.length > 0){
			Map<Object, DynamicObject> orgMap = getBaseOrgMap(orgIds);
			orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
			initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
			initShowFiledControl();
		}
	}

	private void setSchemeComboItem() {
		// Fills the scheme combo with enabled schemes of this model whose source product number is
		// "JQ", excluding the regularreport data source and schemes the user lacks DI permission
		// for; captions look like "S01-Name-V2". Without that product the combo is left unchanged.
		DynamicObject JQSource = QueryServiceHelper.queryOne("bcm_isproduct", "id",new QFilter[]{
				new QFilter("number", "=", "JQ")
		});
		if(JQSource == null){
			return;
		}
		long id = JQSource.getLong("id");
		List<ComboItem> comboItems = new ArrayList<ComboItem>();
		DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_isscheme", "id,number,name,versionnumber",
				new QFilter[] {new QFilter("model", "=", getModelId()),
						new QFilter("issrc", "=", id),
						new QFilter("status", "=", "1"),
						new QFilter("datasource", "!=", "regularreport"),
						new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()))
				});
		for (DynamicObject dynObj : schemeList) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(dynObj.get("number") + "-" + dynObj.get("name") + "-V" + dynObj.get("versionnumber")));
			comboItem.setValue(dynObj.get("id").toString());
			comboItems.add(comboItem);
		}
		ComboEdit comboEdit = getControl("schemename");
		comboEdit.setComboItems(comboItems);
	}

	private void loadFileTypeCombo(String excelFileType) {
		// Rebuilds the file type combo from fileTypeMap: for style "3" the items are "0", "3",
		// "4"; otherwise "3" and "0", since "4" is left out. A current value of "4" or "0" outside
		// style "3" is reset to "3".
		List<ComboItem> comboItems = new ArrayList<ComboItem>();
		if ("3".equals(excelFileType)) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(fileTypeMap.get("0")));
			comboItem.setValue("0");
			comboItems.add(comboItem);
			setSchemeComboItem();
		}
		fileTypeMap.forEach((k,v)->{
			if(!"3".equals(excelFileType)&&"4".equals(k)){
				return;		//非JQ时无组织代码文件格式
			}
			if("3".equals(excelFileType)&&"0".equals(k)){
				return;
			}
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(v));
			comboItem.setValue(k);
			comboItems.add(comboItem);
		});
		ComboEdit comboEdit = getControl("filetype");
		if (comboEdit != null) {
			comboEdit.setComboItems(comboItems);
			if(("4".equals(this.getModel().getValue("filetype")) || "0".equals(this.getModel().getValue("filetype"))) && !"3".equals(excelFileType)){
				this.getModel().setValue("filetype", "3");	//JQ->非JQ,切换field
			}
		}
	}

	private void setControlVisible() {
		// Shows or hides controls for the style and file type: style "3" shows scheme fields, with
		// file type "4" showing only the ini rule and the others showing ini, naming and folder
		// controls; other styles show naming and report-data controls and hide every scheme field.
		String excelFileType=(String) this.getModel().getValue("excelfiletype");
		String fileType = (String)this.getModel().getValue("filetype");
		if ("3".equals(excelFileType)) {
			this.getView().setVisible(Boolean.TRUE,"schemename","attachment","entityflowstatus");
			this.getView().setVisible(Boolean.FALSE, "createinifile","mergeinifile","inientitycoderule","iniclick","reportdata","pack_download");
			if("4".equals(fileType)){
				this.getView().setVisible(true, "inientitycoderule","iniclick");
				this.getView().setVisible(false,"createinifile","mergeinifile","labelap21221","fileclick","labelap2122","sheetclick","fileaddress");
			}else {
				this.getView().setVisible(true, "createinifile","mergeinifile","inientitycoderule","iniclick","labelap21221","fileclick","labelap2122","sheetclick","fileaddress");
			}
		} else {
			// File type "0" outside style "3" only shows a notice lasting 3000 before continuing.
			if("0".equals(fileType)){
				this.getView().showTipNotification(ResManager.loadKDString("97-2003格式版本较旧，仅作为导出久其格式报表使用，非必要请勿选择。",
						"ReportMultiExportPlugin_55", "fi-bcm-formplugin", new Object[0]),3000);
			}
			if (this.getView().getFormShowParameter().getFormId().equals("bcm_reportlistmultiprint")) {
				this.getView().setVisible(Boolean.FALSE, "pack_download");
				this.getView().setVisible(Boolean.TRUE,"sheetclick","fileclick","reportdata","labelap2122","labelap21221");
			}else{
				this.getView().setVisible(Boolean.TRUE,"sheetclick","fileclick","reportdata","labelap2122","labelap21221","pack_download");
			}

			this.getView().setVisible(Boolean.FALSE,"schemename" ,"entityflowstatus","createinifile","attachment","mergeinifile","inientitycoderule","iniclick","fileaddress");
		}


	}
		
	private void refreshTempAndOrgWithJQ(List<Object> tempList, List<Long> orgList) {
		// Rebuilds both entries from a scheme's mappings: templates are filtered by permission and
		// orgs by read permission for the chosen scenario and period; empty lists clear the
		// matching entry.
		if (tempList.isEmpty()) {
			EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
			reportEntryGrid.getModel().deleteEntryData("reportentry");
		} else {
			//过滤无权限(实体)的模板
			tempList = filterNoPermTemplate(tempList);

			Object[] tempIds = tempList.toArray();
			Map<Object, DynamicObject> map = TemplateServiceHelper.getTemplates(tempIds);
			if (map.size() > 0) {
				Map<Object, DynamicObject> sortMap = new LinkedHashMap<Object, DynamicObject>(16);
				for (Object id : tempIds) {
					sortMap.put(id, map.get(id));
				}
				EntryGrid reportEntryGrid = this.getView().getControl("reportentry");
				reportEntryGrid.getModel().deleteEntryData("reportentry");
				reportEntryGrid.getModel().batchCreateNewEntryRow("reportentry", sortMap.size());
				initEntryModel("report_number", reportEntryGrid, sortMap.size(), sortMap, null);
			}
		}
		if (orgList.isEmpty()) {
			EntryGrid reportEntryGrid = this.getView().getControl("orgentry");
			reportEntryGrid.getModel().deleteEntryData("orgentry");
		} else {
			orgList = getOrgListByPerm(orgList);
			// When no org is permitted the entry is left as getOrgListByPerm left it.
			if (orgList.size() == 0) {
				return;
			}
			Long[] orgIds = orgList.toArray(new Long[0]);
			Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIds,
					"bcm_entitymembertree"); 
			this.getView().setVisible(Boolean.TRUE, "cynumber");
			this.getView().setVisible(Boolean.TRUE, "org_ec");
			EntryGrid orgEntryGrid = this.getView().getControl("orgentry");
			orgEntryGrid.getModel().deleteEntryData("orgentry");
			orgEntryGrid.getModel().batchCreateNewEntryRow("orgentry", orgMap.size());
			initEntryModel("org_number", orgEntryGrid, orgMap.size(), orgMap, null);
			initShowFiledControl();
			DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
			for (DynamicObject value : doc) {
				// Organizations without a currency keep an empty cynumber.
				if (value.getDynamicObject("org_number").getDynamicObject("currency") == null) {
					continue;
				}
				String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
				value.set("cynumber", cyNumber);
			}
			this.getView().updateView("orgentry");
		}
	}

	private List<Object> filterNoPermTemplate(List<Object> tempList) {
		// Model managers keep every template; for others, ids under permission key "1" are
		// removed.
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		if(modelManager) return tempList;
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity",
				String.valueOf(getModelId()), String.valueOf(getUserId()));
			List<Long> noPermIds = map.get("1");
			if(!CollectionUtils.isEmpty(noPermIds)){
				Set<Object> tempSet = tempList.stream().collect(Collectors.toSet());
				Set<Object> noPermSet = noPermIds.stream().collect(Collectors.toSet());
				tempSet.removeAll(noPermSet);
				tempList = tempSet.stream().collect(Collectors.toList());
			}
		return tempList;
	}


	protected String language = "";

	/**
	 * 根据权限获取组织
	 */
	private List<Long> getOrgListByPerm(List<Long> orgList) {

		// 系统管理员和模型管理员特殊处理
		if(isCurModelAdmin(getModelId())){
			// Model admins keep every org; other users need a scenario and exactly one fiscal
			// period, and keep only orgs with read-write or read-only permission there. A missing
			// scenario, no period or more than one period clears the org entry and returns an
			// empty list; errors are logged and give an empty list.
			return orgList;
		}

		List<Long> res = new ArrayList<>(16);

		try {
			DynamicObject tempScene = (DynamicObject)getModel().getValue("scenario");

			if(tempScene == null){

				EntryGrid reportEntryGrid = getView().getControl("orgentry");

				reportEntryGrid.getModel().deleteEntryData("orgentry");

				getView().showTipNotification(ResManager.loadKDString("请选择“情景”。", "ReportListPlugin_78", "fi-bcm-formplugin", new Object[0]));

				return res;
			}

			List<FYPeriodPair> fyPeriodPairsTemp = initAllFYPeriodPair();

			if (fyPeriodPairsTemp == null || fyPeriodPairsTemp.isEmpty()) {
				getView().hideLoading();
				EntryGrid reportEntryGrid = getView().getControl("orgentry");

				reportEntryGrid.getModel().deleteEntryData("orgentry");

				getView().showTipNotification(ResManager.loadKDString("没有有效财年期间范围。", "ReportMultiExportPlugin_17", "fi-bcm-formplugin", new Object[0]));
				return res;
			}

			// A range spanning more than one period is rejected here, as it is in export style
			// "3".
			if(fyPeriodPairsTemp.size() >1 ){//暂时只允许单个年期间查询
				EntryGrid reportEntryGrid = getView().getControl("orgentry");

				reportEntryGrid.getModel().deleteEntryData("orgentry");

				getView().showTipNotification(ResManager.loadKDString("暂不支持跨期间导出。", "ReportMultiExportPlugin_45", "fi-bcm-formplugin", new Object[0]));
				return res;
			}

			FYPeriodPair fyPeriod = fyPeriodPairsTemp.get(0);

			PermPackageList orgPermByVersion = PermissionServiceImpl.getInstance(getModelId()).getOrgPermByVersion(tempScene.getLong("id"), fyPeriod.getFy().getLong("id"), fyPeriod.getPeriod().getLong("id"));

			Set<Long> idSet = new HashSet<>(16);
			if (orgPermByVersion != null && orgPermByVersion.getList() != null) {
				for (PermPackage permPackage : orgPermByVersion.getList()) {
					if (PermEnum.READWRITE != permPackage.getPerm() && PermEnum.READONLY != permPackage.getPerm()) {
						continue;
					}
					idSet.addAll(permPackage.getPermSet());
				}
			}

			Set<Long> idSetOri = new HashSet<>(16);
			idSetOri.addAll(orgList);
			// Intersecting keeps only the requested orgs that carry read permission.
			idSetOri.retainAll(idSet);

			res.addAll(idSetOri);

		}
		catch (Exception e){
			log.error("getOrgListByPerm is error",e);
		}
		return res;
	}

	/**
	 * Each report status maps to a checkbox named "box_" plus the status number.
	 */
	private void setAllCheckbox(boolean value) {
		for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
			String number = reportStatusEnum.number();
			setCheckbox("box_" + number, value);
		}

	}

	private void setCheckbox(String key, boolean value) {
		// Forms without the field are skipped, so a subclass form may omit some boxes.
		DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
		IDataEntityProperty iDataEntityProperty = properties.get(key);
		if (iDataEntityProperty == null) {
			return;
		}
		getModel().setValue(key, value);
		getView().updateView(key);
	}

	/**
	 * Applies the default naming rules for an export style: caches the rule keys, sets both labels
	 * and stages each half through saveFileNameRule with joiner "_" for files and "" for sheets.
	 * Only style "3" also caches connectstr as "_".
	 */
	private void setLabelName(String excelfiletype) {
		Label sheetclicklabel = this.getView().getControl("sheetclick");
		Label fileclicklabel = this.getView().getControl("fileclick");

		if ("0".equals(excelfiletype)) {
			List<String> sheetRuleNumbers = Lists.newArrayList("reportname");
			List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");

			Map<String, String> caches = new HashMap<>(16);
			caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
			caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));

			caches.put("filerule", String.join("_", fileRuleNumbers));
			caches.put("sheetrule", String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);

			String fileClick = ResManager.loadKDString("财年名称_期间名称_组织编码", "ReportMultiExportPlugin_0", "fi-bcm-formplugin", new Object[0]);
			String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);

			saveFileNameRule("filerule", false, "_", fileRuleNumbers,"",fileClick);
			saveFileNameRule("sheetrule", false, "", sheetRuleNumbers,"",sheetClick);
		}
		else if ("1".equals(excelfiletype)) {
			List<String> sheetRuleNumbers = Lists.newArrayList("orgnumber");
			List<String> fileRuleNumbers = Lists.newArrayList("yearname", "periodname", "reportname");

			Map<String, String> caches = new HashMap<>(16);
			caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
			caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));

			caches.put("filerule", String.join("_", fileRuleNumbers));
			caches.put("sheetrule", String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);

			String fileClick = ResManager.loadKDString("财年名称_期间名称_报表名称", "ReportMultiExportPlugin_8", "fi-bcm-formplugin", new Object[0]);
			String sheetClick = ResManager.loadKDString("组织编码", "ReportMultiExportPlugin_9", "fi-bcm-formplugin", new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);

			saveFileNameRule("filerule", false, "_", fileRuleNumbers,"",fileClick);
			saveFileNameRule("sheetrule", false, "", sheetRuleNumbers,"",sheetClick);
		}
		else if ("2".equals(excelfiletype)) {
			List<String> sheetRuleNumbers = Lists.newArrayList("yearname", "periodname");
			List<String> fileRuleNumbers = Lists.newArrayList("orgnumber", "reportname");

			Map<String, String> caches = new HashMap<>(16);
			caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
			caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));

			caches.put("filerule", String.join("_", fileRuleNumbers));
			caches.put("sheetrule", String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);

			String fileClick = ResManager.loadKDString("组织编码_报表名称", "ReportMultiExportPlugin_10", "fi-bcm-formplugin", new Object[0]);
			String sheetClick = ResManager.loadKDString("财年名称期间名称", "ReportMultiExportPlugin_11", "fi-bcm-formplugin", new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);

			saveFileNameRule("filerule", false, "_", fileRuleNumbers,"",fileClick);
			saveFileNameRule("sheetrule", false, "", sheetRuleNumbers,"",sheetClick);
		}else if("3".equals(excelfiletype)){
			List<String> sheetRuleNumbers = Lists.newArrayList("reportname");
			List<String> fileRuleNumbers = Lists.newArrayList(ExportFileRuleEnum.ORG_NAME.getCode(),ExportFileRuleEnum.REPORTDATATYPE.getCode());

			Map<String, String> caches = new HashMap<>(16);
			caches.put("fileruleselect", toByteSerialized(fileRuleNumbers));
			caches.put("connectstr","_");

			caches.put("sheetruleselect", toByteSerialized(sheetRuleNumbers));

			caches.put("filerule", String.join("_", fileRuleNumbers));
			caches.put("sheetrule", String.join("", sheetRuleNumbers));
			this.getPageCache().put(caches);

			String fileClick = ResManager.loadKDString("组织名称_报表数据", "ReportMultiExportPlugin_41", "fi-bcm-formplugin", new Object[0]);
			String sheetClick = ResManager.loadKDString("报表名称", "ReportMultiExportPlugin_1", "fi-bcm-formplugin", new Object[0]);
			fileclicklabel.setText(fileClick);
			sheetclicklabel.setText(sheetClick);

			saveFileNameRule("filerule", false, "_", fileRuleNumbers,"",fileClick);
			saveFileNameRule("sheetrule", false, "", sheetRuleNumbers,"",sheetClick);
		}
	}



	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("bar_confirm".equals(key)) {

			getView().showLoading(new LocaleString(ResManager.loadKDString("导出中", "ReportMultiExportPlugin_7", "fi-bcm-formplugin", new Object[0])));
			if (!ConfigServiceHelper.getBoolParam(getModelId(),"isExportV0"))// 未启用v0旧导出时才走新的导出
				initAndRefreshSpeadReport();

			getView().hideLoading();
		}
		else if ("filterdim".equals(key)) {

			// Needs a selected row; a template id of 0 means the template no longer exists.
			int[] selectIndexs = ((EntryGrid)getView().getControl("reportentry")).getSelectRows();

			if(selectIndexs == null || selectIndexs.length == 0){
				return;
			}

			if(getModel().getEntryEntity("reportentry") == null || getModel().getEntryEntity("reportentry").size() == 0){
				return;
			}

			long tempId = getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getLong("report_number.id");

			if(tempId == 0L){
				getView().showErrorNotification(ResManager.loadKDString("该模板已被删除。", "ReportMultiExportPlugin_53", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			String filterdimdata = getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getString("filterdimdata");

			FormShowParameter fp = new FormShowParameter();
			fp.setFormId("bcm_rptfilterdimsetting");
			fp.setCustomParam("KEY_MODEL_ID", getModelId());
			fp.setCustomParam("tempid", tempId);
			// The row's saved filter JSON is passed so the dialog opens with the current
			// selection.
			fp.setCustomParam("filterdimdata", filterdimdata);//报表关联集中维度
			fp.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			fp.setCloseCallBack(closeCallBack);
			getView().showForm(fp);
		}
		else if ("filtercommdim".equals(key)) {
			// 记录报表数据过滤
			int[] selectIndexs = ((EntryGrid)getView().getControl("reportentry")).getSelectRows();

			// The common-dimension dialog also gets the current report-data scheme and the
			// shortcut items as JSON.
			if(selectIndexs == null || selectIndexs.length == 0){
				return;
			}

			long tempId = getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getLong("report_number.id");

			if(tempId == 0L){
				getView().showErrorNotification(ResManager.loadKDString("该模板已被删除。", "ReportMultiExportPlugin_53", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			String number = getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getString("report_number.number");
			String name = getModel().getEntryEntity("reportentry").get(selectIndexs[0]).getString("report_number.name");

			FormShowParameter fp = new FormShowParameter();
			fp.setFormId("bcm_rptfiltercommdimset");
			fp.setCustomParam("KEY_MODEL_ID", getModelId());
			fp.setCustomParam("tempid", tempId);
			fp.setCustomParam("number", number);
			fp.setCustomParam("name", name);
			fp.setCustomParam("defaultCombo", getModel().getValue("reportdata"));
			List<ComboItem> comboItems = getShortcutSelectItems();
			fp.setCustomParam("comboItems", SerializationUtils.toJsonString(comboItems));

			fp.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			fp.setCloseCallBack(closeCallBack);
			getView().showForm(fp);
		}
		else {
			// 打开文件sheet表名规则页面
			showFileSheetNameRuleView(key);
		}

	}

	public void showFileSheetNameRuleView(String key) {
		// Opens the naming rule dialog with the current style and cached values for file or sheet
		// names; for iniclick it opens the ini rule form with the scheme's codes in ordernum
		// order, defaulting to enterprise code and report type code, and fails when no scheme is
		// selected.
		FormShowParameter fp = new FormShowParameter();
		fp.setFormId("bcm_filesheetnamerule");
		fp.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		fp.setCloseCallBack(closeCallBack);

		Map<String, Object> params = new HashMap<>(16);
		params.put("filestyle", getModel().getValue("excelfiletype"));//规则样式
		if(isFromWorkPaper()){//来自底稿
			params.put("isFromWorkPaper",isFromWorkPaper());
		}
		if("fileclick".equals(key)){
			params.put("connectstr", getPageCache().get("connectstr"));
			params.put("txt", getPageCache().get("fileruletxt"));
			params.put("defaultruleselect", getPageCache().get("fileruleselect"));
			params.put("concretecy",getPageCache().get("concretecy"));
			params.put("issheetclick", false);
			if("3".equals(params.get("filestyle"))){
				params.put("isRpaSchemeType","1");
			}
			fp.setCaption(ResManager.loadKDString("文件命名规则-文件名","ReportMultiExportPlugin_12", "fi-bcm-formplugin", new Object[0]));
		}else if("sheetclick".equals(key)){
			params.put("connectstr", getPageCache().get("sheetconnectstr"));
			params.put("txt", getPageCache().get("sheetruletxt"));
			params.put("concretecy",getPageCache().get("sheetconcretecy"));
			params.put("defaultruleselect", getPageCache().get("sheetruleselect"));
			params.put("issheetclick", true);
			fp.setCaption(ResManager.loadKDString("文件命名规则-文件内sheet工作表名","ReportMultiExportPlugin_13", "fi-bcm-formplugin", new Object[0]));
		}
		else if("iniclick".equals(key)){
			Long schemeid = getIsSchemeId();
			if(schemeid == 0){
				throw new KDBizException(ResManager.loadKDString("请选择集成方案。","ReportMultiExportPlugin_34", "fi-bcm-formplugin", new Object[0]));
			}
			fp.setFormId("bcm_isinienamerule");
			List<String> selectList = new LinkedList<>();
			QFilter pf = new QFilter("scheme","=",schemeid);
			DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[] { pf }, "ordernum asc");
			if(!datas.isEmpty()){
				for(DynamicObject data:datas){
					selectList.add(data.getString("value"));
				}
			}else{
				selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
				selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
			}
			params.put("defaultruleselect",selectList);
			fp.setCaption(ResManager.loadKDString("久其组织编码规则",  "ISDimMemberAndComSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
		}
		fp.setCustomParams(params);
		getView().showForm(fp);
	}


	/**
	 * 初始化数据方案控件
	 */
	public void initDataScheme() {
		// Hides the currency field and defaults it to the model's DC currency, or EC when DC does
		// not exist; then fills report-data shortcuts selecting the first, and the language list
		// selecting the session language. With no shortcut items it returns before languages are
		// set.
		getView().setVisible(false, "currency");

		// 设置默认币种DC
		QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
		qfBuilder.add("number", "=", "DC");
		DynamicObject cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
		if (cyDy == null) {
			qfBuilder = new QFBuilder("model", "=", getModelId());
			qfBuilder.add("number", "=", "EC");
			cyDy = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,name", qfBuilder.toArray());
		}

		getModel().setValue("currency", cyDy); // 币种

		// 设置快捷选择项
		ComboEdit combo = (ComboEdit)getView().getControl("reportdata");
		List<ComboItem> comboItems = getShortcutSelectItems();
		combo.setComboItems(comboItems);
		getView().updateView("reportdata");
		// An empty shortcut list leaves report data and language unset.
		if (comboItems.isEmpty()) {
			return;
		}

		// 设置默认数据方案
		getModel().setValue("reportdata", comboItems.get(0).getValue());

		// 获取所有语言
		List<Language> languages = LanguageUtil.getLanguageSetting();

		// 下拉选框
		ComboEdit comboEdit = (ComboEdit)getView().getControl("language");

		// 下拉选框的项
		List<ComboItem> langComboItems = new ArrayList<>(16);
		try {
			Language currentLanguage = null;
			// 当前语言环境
			Lang currentLang = RequestContext.getOrCreate().getLang();
			for (Language language : languages) {
				ComboItem comboItem = new ComboItem(new LocaleString(language.getName()), language.getNumber());
				langComboItems.add(comboItem);
				if (language.getNumber().equals(currentLang.name())) {
					currentLanguage = language;
				}
			}

			// 该方法设置下拉项集合，必须放置在model动态属性.setValue()方法前面
			comboEdit.setComboItems(langComboItems);
			// Only a language matching the session language name is selected; an error is logged
			// and leaves the combo as filled.
			if (currentLanguage != null) {
				getModel().setValue("language", currentLanguage.getNumber());
			}

		}
		catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * 获取快捷选择项
	 */
	private List<ComboItem> getShortcutSelectItems() {
		// Builds export combo items from the model's report-data scheme and also caches that
		// scheme in the page cache, which ReportDataSelectScheme.getReportDataSelectScheme reads
		// later when resolving currency, scenario, audit trail and process members.
		List<ComboItem> list = new ArrayList<>();

		ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
		list.addAll(rdss.getExportComboItems());

		rdss.cacheReportDataSelectScheme(getPageCache());

		return list;
	}

	public boolean isReport = false;

	/**
	 * Fiscal year and period pairs computed at export start and read by the export service.
	 */
	List<FYPeriodPair> fyPeriodPairs;

	/**
	 * Members resolved per number, cached across exports on this plugin instance.
	 */
	Map<String, DynamicObject> auditMap = new HashMap<>(16);// 数据状态

	Map<String, DynamicObject> processMap = new HashMap<>(16);// 流程状态

	String rptType = null;//报表类型

	protected DynamicObject startYear;

	protected DynamicObject endYear;

    /**
     * Copies of form values taken at export start, so the service reads the values of one moment.
     */
    boolean unweave = false;

    boolean isCsl = true;

    DynamicObject cyObj_view = null;
    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    DynamicObject scene_view;
    DynamicObject cslScheme_view;

    /**
     * 是否导出附件
     */
    protected boolean isExportAttachment = false;

    protected DynamicObject startPeriod;

    protected DynamicObject endPeriod;

    /**
     * 报表模板
     */
    protected DynamicObjectCollection tempDoc;

    /**
     * 范围组织
     */
    protected DynamicObjectCollection orgDoc;

    /**
     * 样式来源
     */
    protected String sourcestyle = "1";


    /**
     * floatdisplay "3" keeps the chosen style source; any other value forces style source "0".
     */
    protected String floatdisplay = "0";

    /**
     * 导出文件类型
     */
    protected String filetype = "3";

    protected static final String defalutDataType = "ERpt#ATTotal";

    protected String watermark;


    protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);

    /**
     * Validates the form, copies its values into fields, picks and configures the export service
     * and dispatches it; for style "3" a template version conflict first asks for confirmation and
     * parks the service in the page cache. Each failed check hides the loading mask and throws a
     * business error.
     */
    public void initAndRefreshSpeadReport() {
        getPageCache().remove("downloaded");
        //数据合法性校验
        orgDoc = checkCommonFilterNullValue();
        // checkCommonFilterNullValue throws when a year, period or currency is missing, or when no
        // org row exists.
        filetype = (String) getModel().getValue("filetype");
        if (getModel().getValue("scenario") == null) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("请选择“情景”。", "ReportListPlugin_78", "fi-bcm-formplugin", new Object[]{}));
        }
        fyPeriodPairs = initAllFYPeriodPair();
        if (fyPeriodPairs == null || fyPeriodPairs.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("没有有效财年期间范围。", "ReportMultiExportPlugin_17", "fi-bcm-formplugin", new Object[]{}));
        }
        tempDoc = getModel().getEntryEntity("reportentry");

        if (orgDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。", "ReportMultiExportPlugin_16", "fi-bcm-formplugin", new Object[]{}));
        }
        if (tempDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(
                    ResManager.loadKDString("模板不可为空。", "ReportMultiExportPlugin_32", "fi-bcm-formplugin", new Object[]{}));
        }
        startYear = (DynamicObject) this.getModel().getValue("startyear");
        endYear = (DynamicObject) this.getModel().getValue("endyear");
        startPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        endPeriod = (DynamicObject) this.getModel().getValue("endperiod");
        excelfiletype = (String) this.getModel().getValue("excelfiletype");
        reportDataType = (String) this.getModel().getValue("reportdata");
        if (this instanceof ReportMultiPrintPlugin) {
            watermark = (String) getModel().getValue("watermark");
        }

        // Style "3" needs one period, an enabled scheme effective in that period, a flow status,
        // and orgs both assigned to the scheme and mapped in it.
        if ("3".equals(excelfiletype)) {
            if (!((startYear.getString("number")).equals(endYear.getString("number")))
                    || !((startPeriod.getString("number")).equals(endPeriod.getString("number")))) {
                getView().hideLoading();
                throw new KDBizException(
                        ResManager.loadKDString("暂不支持跨期间导出。", "ReportMultiExportPlugin_45", "fi-bcm-formplugin",
                                new Object[]{}));
            }
            if (StringUtils.isEmpty((String) this.getModel().getValue("schemename"))) {
                getView().hideLoading();
                throw new KDBizException(
                        ResManager.loadKDString("请选择集成方案。", "ReportMultiExportPlugin_34", "fi-bcm-formplugin",
                                new Object[]{}));
            }

            DynamicObject isscheme = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("schemename"), "bcm_isscheme");
            if ("0".equals(isscheme.getString("status"))) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("选择的集成方案已经禁用，请检查。", "ReportMultiExportPlugin_46", "fi-bcm-formplugin", new Object[]{}));
            }
            entityflowstatus = (String) this.getModel().getValue("entityflowstatus");
            if (StringUtils.isEmpty(entityflowstatus)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("请选择组织流程状态。", "ReportMultiExportPlugin_40", "fi-bcm-formplugin", new Object[]{}));
            }
            //判断启用时期
            final Date[] dates = PeriodUtils.calcStartAndEndDate(getModelId(), startYear.getString("number"), startPeriod.getString("number"));
            if (!TemplateStartPeriodUtil.isRangeForStartPeriod(getModelId(), dates[0], dates[1], isscheme, EntityVersioningUtil.getPeriodFilter(startPeriod.getLong("id")), null)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("当前报表导出期间没有有效集成方案，请检查后再导出。", "ReportMultiExportPlugin_51", "fi-bcm-formplugin", new Object[]{}));
            }
            this.isFormatEnum = isscheme.getBoolean("formatenum");
            checkOrgForJQ(orgDoc);
            // Marked true for this style, but the pack_download checkbox value read after this
            // block replaces it.
            this.isPackDownload = true;
            Long isSchemeId = getIsSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");
            //判断是否是Csv导出
            boolean isExportCsv = getView().getControl("filetype") == null ? false : "4".equals(this.getModel().getValue("filetype"));
            // File type "4" exports XML through the CSV service; other types write files under the
            // target folder and may add ini files.
            if (!isExportCsv) {
                this.fileAddress = (String) this.getModel().getValue("fileaddress");
                //Windows绝对路径格式，不以反斜杠结尾
                String pattern = "^[A-z]:(\\\\[^|><?*\":\\/]*)*(?<!\\\\)$";
                if (StringUtils.isEmpty(this.fileAddress)) {
                    getView().hideLoading();
                    throw new KDBizException(ResManager.loadKDString("请输入文件保存地址。", "ReportMultiExportPlugin_35", "fi-bcm-formplugin", new Object[]{}));
                }
                // The folder must be an absolute Windows path without a trailing backslash:
                // "D:\RPA" passes, while "D:\RPA\" and "RPA" fail.
                if (!fileAddress.matches(pattern)) {
                    getView().hideLoading();
                    throw new KDBizException(String.format(ResManager.loadKDString("文件保存地址格式不正确，可以参照例子，例如：%s。", "ReportMultiExportPlugin_36", "fi-bcm-formplugin", new Object[]{}), "D:\\RPA"));
                }
                // Ini creation and merging only apply to schemes whose source number is "JQ".
                this.isExportINI = "JQ".equals(scheme.get("issrc.number")) && (boolean) this.getModel().getValue("createinifile");
                this.isMergeINI = "JQ".equals(scheme.get("issrc.number")) && (boolean) this.getModel().getValue("mergeinifile");
                this.isExportAttachment = (boolean) this.getModel().getValue("attachment");
            } else {
                this.isExportXml = true;
            }
            // 获取组织和JQ实体直接的映射关系
            IsRpaSchemeUtil.buildJqExportParamMap(getModelId(), isSchemeId, jqOrgMappingsingleMap, reportData2OrgMap);
        }

        // Snapshots of the form; initProcessMember uses isCsl, cyObj_view and rptType, so these
        // assignments must come first.
        this.cyObj_view = (DynamicObject) this.getModel().getValue("currency");
        this.scene_view = (DynamicObject) this.getModel().getValue("scenario");
        this.cslScheme_view = (DynamicObject) this.getModel().getValue("cslscheme");
        unweave = (boolean) this.getModel().getValue("box_unweave");
        rptType = String.valueOf(this.getModel().getValue("reportdata"));
        // Consolidation mode is on when the parent form is the consolidated report list.
        isCsl = isCsl("bcm_cslreport_list", this.getView().getFormShowParameter().getParentFormId());
        initCurrencyDy();
        initAuditMember(auditMap);
        initSceneDy();
        initProcessMember(processMap);
        //命名规则
        fileruleStr = getPageCache().get("filerule");
        // Naming rules come from the page cache, written by bindUserSelectData, setClickLable or
        // setLabelName.
        sheetruleStr = getPageCache().get("sheetrule");
        filetxt = getPageCache().get("fileruletxt");
        sheettxt = getPageCache().get("sheetruletxt");
        //ini对应的规则编码
        if (getPageCache().get("iniruleselect") != null) {
            // The ini codes are stored as a byte-serialized string and restored here.
            iniRuleCode = (String) deSerializedBytes(getPageCache().get("iniruleselect"));
        }
        //是否打包下载
        this.isPackDownload = (boolean) getModel().getValue("pack_download");
        floatdisplay = (String) getModel().getValue("floatdisplay");
        language = (String) getModel().getValue("language");
        sourcestyle = (String) getModel().getValue("stylesource");
        // floatdisplay "3" keeps some settings and the chosen style source; any other value uses
        // style source "0".
        boolean keepSomeSetting = false;
        if (!floatdisplay.equals("3")) {
            sourcestyle = "0";
        } else {
            keepSomeSetting = true;
            sourcestyle = (String) getModel().getValue("stylesource");
        }
        // Style "3" turns off filtering to effective orgs, since checkOrgForJQ has already checked
        // them.
        ReportMultiExportService service = getTaskComsumerService();
        service.setKeepSomeSetting(keepSomeSetting);
        if ("3".equals(excelfiletype)) {
            service.setFilterEfftiveOrg(false);
        }
        service.setFormulaDownload((boolean) getModel().getValue("isformula"));
        // buildService receives this plugin, so every field set above must be in place first.
        ExportServiceConstructor.buildService(service, this);
        boolean isConcreteCy = Boolean
                .parseBoolean(getPageCache().get("concretecy"));
        service.setConcretecy(isConcreteCy);
        DynamicObjectCollection reportDoc = getModel().getEntryEntity("reportentry");
        // The service gets the template number of each report row in entry order.
        service.setrNumbers(reportDoc.stream().map(r -> r.getDynamicObject("report_number").getString("number")).collect(Collectors.toList()));
        boolean canDispatch = true;
        // For style "3" the exported templates are checked against the scheme's sheet mappings for
        // the start period's valid template versions.
        if ("3".equals(excelfiletype)) {
            TempReportInfo tempReportInfo = service.getTempReportInfo(getOrgDoc(), getFyPeriodPairs());
            Map<Object, DynamicObject> templateInfo = tempReportInfo.getAllTemps();
            Set<Long> templateIds = templateInfo.keySet().stream().map(id -> (Long) id).collect(Collectors.toSet());
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(),
                    startYear.getLong("id"), startPeriod.getLong("id"), templateIds);
            Set<String> templates = new HashSet<>(16);

            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                templates.add(number);
            }
            Pair<Map<String, List<String>>, Map<String, Set<String>>> pair = queryMapTemplateVersion(templates);
            Map<String, List<String>> templateVersionMap = pair.p1;
            Map<String, Set<String>> sheetTemplate = pair.p2;
            List<String> templateNums = new ArrayList<>(10);
            for (DynamicObject template : templateInfo.values()) {
                String number = template.getString("number");
                String versionNum = template.getString("versionnumber");
                // A template that is not the valid version for the period is skipped and removed
                // from every sheet's template set.
                if (!id2Right.containsValue(template.getLong("id"))) {
                    sheetTemplate.values().forEach((set) -> {
                        set.remove(number + versionNum);
                    });
                    continue;
                }
                // Templates whose version is not mapped are collected for the warning.
                List<String> versions = templateVersionMap.get(number);
                if (versions != null && versions.contains(versionNum)) {
                    continue;
                }
                templateNums.add(number);
            }
            String message = null;
            if (!templateNums.isEmpty()) {
                message = String.format(ResManager.loadKDString("当前期间报表模板%s对应版本未在集成方案映射，不能导出，是否继续？", "ReportMultiExportPlugin_48",
                        "fi-bcm-formplugin", new Object[0]), String.join("、", templateNums));
            }
            // A sheet mapped to more than one number-plus-version, such as {"T011","T012"},
            // replaces the template warning with a sheet warning.
            for (Map.Entry<String, Set<String>> entry : sheetTemplate.entrySet()) {
                if (entry.getValue().size() > 1) {
                    message = String.format(ResManager.loadKDString("当前期间%s sheet页可能映射了不同模板，是否继续？",
                            "ReportMultiExportPlugin_49", "fi-bcm-formplugin", new Object[0]), entry.getKey());
                    break;
                }
            }

            // With a warning the service is serialized into the cache under "service" and
            // dispatched only if the user confirms.
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("templateversion_confirm", this));
                canDispatch = false;
                getPageCache().put("service", toByteSerialized(service));
            }
        }
        if (canDispatch) {
            dispatch(service);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("templateversion_confirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == evt.getResult()) {
                dispatchService();
            }
        }
    }

    /**
     * 接着分发服务
     */
    private void dispatchService() {
        // Restores the parked service, dispatches it and removes it from the cache; with nothing
        // parked it does nothing.
        String serviceStr = getPageCache().get("service");
        if (StringUtils.isNotEmpty(serviceStr)) {
            ReportMultiExportService service = (ReportMultiExportService) ObjectSerialUtil.deSerializedBytes(serviceStr);
            dispatch(service);
            getPageCache().remove("service");
        }

    }

    /**
     * 获取导出服务类
     */
    public ReportMultiExportService getTaskComsumerService() {
        // Style "3" with file type "4" uses the CSV file service; every other case uses the new
        // export service.
        NewReportMultiExportService service = new NewReportMultiExportService();
        if ("3".equals(excelfiletype) && "4".equals(this.filetype)) {
            return new ReportExportCsvFileTaskService();
        }
        return service;
    }

    /**
     * 后台任务类名
     */
    public String getTaskClassName() {
        // Class run by the job when the model does not use isExportV0.
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTask";
    }

    /**
     * 后台任务类名
     */
    public String getTaskClassNameV0() {
        return "kd.fi.bcm.formplugin.report.ReportMultiExportTaskV0";
    }

    /**
     * 获取任务名称
     */
    public String getTaskJobInfoName() {
        return ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[]{});
    }

    /**
     * 分发任务
     *
     * @param service 导出打印服务
     */
    public void dispatch(ReportMultiExportService service) {
        // Stores the serialized service in a bcm_exportparam row and passes only its id to the
        // job, with the user's language and id; the job class depends on the isExportV0 setting.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        // 启用v0旧导出时由v0任务导出
        jobInfo.setTaskClassname(ConfigServiceHelper.getBoolParam(getModelId(), "isExportV0") ? getTaskClassNameV0() : getTaskClassName());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        String paramStr = toByteSerialized(service);
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_exportparam");
        long serviceId = GlobalIdUtil.genGlobalLongId();
        dy.set("id", serviceId);
        dy.set("param", paramStr);
        SaveServiceHelper.save(new DynamicObject[]{dy});
        params.put("service", serviceId);
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);
    }

    /**
     * 执行任务
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        // Shows the job progress form, allowing background running and stopping, with a timeout of
        // 14400; on close the result returns under taskcloseback.
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        clientJobInfo.setTimeout(14400);
        clientJobInfo.setParentPageId(getView().getPageId());
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.report.ReportExportTaskClickPlugin");
        JobForm.dispatch(clientJobInfo, view);
    }


    /**
     * Throws when none of the selected orgs, expanded by their member range and turned into base
     * ids, is both mapped in the scheme and assigned to it.
     */
    private void checkOrgForJQ(final DynamicObjectCollection orgs) {
        final Long isSchemeId = getIsSchemeId();
        final Set<Long> mappingOrgs = new HashSet<>(10);  //从集成方案组织维映射取组织
        final Set<Long> assignIds = new HashSet<>(10);     //从方案分配取出的组织
        final Set<Long> selectOrgs = new HashSet<>(10);    //用户选的组织

        QueryServiceHelper.query("bcm_issinglemap", "targmembid",
                new QFilter[]{new QFilter("schemeid", "=", isSchemeId)}).forEach(dyn1 -> mappingOrgs.add(dyn1.getLong("targmembid")));
        //选择了集成方案 获取方案分配
        final DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range,applytype",
                new QFilter[]{new QFilter("model", "=", getModelId()),
                        new QFilter("scheme", "=", isSchemeId)}, "scheme, applytype desc");

        // Assignment rows come sorted by applytype descending; each row expands its range,
        // applytype "0" removes the members and any other value adds them, so later rows win.
        for (final DynamicObject dyn : assignOrgs) {
            final String applytype = dyn.getString("applytype");
            final MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"), dyn.getString("entity.number"), dyn.getInt("range"), false, getModelId());
            membRangeItem.matchItems(item -> {
                final Long orgId = LongUtil.toLong(item.id);
                Set<Long> orgIds = new HashSet<>(16);
                orgIds.add(orgId);
                orgIds = getBaseIdSet(orgIds);
                if ("0".equals(applytype)) {
                    assignIds.removeAll(orgIds);
                } else {
                    assignIds.addAll(orgIds);
                }
            });
        }


        for (final DynamicObject orgentry : orgs) {
            final DynamicObject org = orgentry.getDynamicObject("org_number");
            final MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", Long.valueOf(org.getLong("id")), org.getString("number"), orgentry.getInt("membrange"), false, getModelId());

            membRangeItem.matchItems(item -> selectOrgs.add(LongUtil.toLong(item.id)));
        }
        // Both sets are turned into base ids before comparing, so different entity nodes of one
        // base org match.
        final Set<Long> newSelectOrgs = getBaseIdSet(selectOrgs);
        final Set<Long> newMappingOrgs = getBaseIdSet(mappingOrgs);
        newSelectOrgs.removeIf(e -> !newMappingOrgs.contains(e) || !assignIds.contains(e));
        if (newSelectOrgs.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("所选组织全部未分配集成方案或者未在集成方案维度组合映射中维护，请检查。",
                    "ReportMultiExportPlugin_39", "fi-bcm-formplugin", new Object[0]));
        }


    }

    /**
     * 将entity 节点转换为 basedata 节点 ,并去重
     *
     * @return 转换后的id
     */
    public Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
        // Turns entity member ids into the ids of their base tree nodes; ids not found (id -1) are
        // dropped and duplicates merge. An empty input returns an empty set.
        final String modelCube = MemberReader.findModelNumberById(getModelId());
        final Set<Long> newSet = new HashSet<>(10);
        if (selectOrgs.isEmpty())
            return newSet;
        for (final Long id : selectOrgs) {
            final IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
            if (entityMemberById.getId() != -1L) {
                newSet.add(entityMemberById.getBaseTreeNode().getId());
            }
        }
        return newSet;
    }


    protected List<String> rNumbers = new ArrayList<>(16);


    /**
     * 返回给前台zip
     */
    public void downloadFile(final ByteArrayOutputStream outputStream, final FileInfo fileInfo) {
        // Saves the zip bytes to the temp file cache with a timeout of 100 and downloads it under
        // the report list.
        final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        final String zipUrl = cache.saveAsUrl(fileInfo.getFileName() + ".zip", outputStream.toByteArray(), 100);
        downloadFile(zipUrl, "bcm_report_list", "47150e89000000ac");
    }


    public DynamicObjectCollection checkCommonFilterNullValue() {

        // Each of these fields must be set; the org rows are copied into a new collection so the
        // export works on its own list.
        if (getModel().getValue("startyear") == null ||
                getModel().getValue("endyear") == null ||
                getModel().getValue("startperiod") == null ||
                getModel().getValue("endperiod") == null ||
                getModel().getValue("currency") == null) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("财年期间不可为空。", "ReportMultiExportPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }


        // 取组织到在DynamicObjectCollection 里面
        final DynamicObjectCollection orgDoc_entry = getModel().getEntryEntity("orgentry");

        final DynamicObjectCollection orgDoc = new DynamicObjectCollection();

        for (final DynamicObject org : orgDoc_entry) {
            orgDoc.add(org);
        }


        if (orgDoc.isEmpty()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。", "ReportMultiExportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        return orgDoc;
    }

    private final HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /**
     * Picks the audit trail member for the report data: legacy codes "0", "1", "2" map to
     * EntityInput, ADJE and ATTotal, anything else to ATTotal. Models without that dimension get
     * an unsaved member holding only the number. A scheme member, when the scheme defines one,
     * replaces it; an unknown scheme throws.
     */
    public void initAuditMember(final Map<String, DynamicObject> map) {

        String number;

        final String reportdata = (String) getModel().getValue("reportdata");
        switch (reportdata) {
            case "0":
                number = "EntityInput";
                break;
            case "1":
                number = "ADJE";
                break;
            case "2":
                number = "ATTotal";
                break;
            default:
                number = "ATTotal";
        }

        final DynamicObject dy = map.get(number);

        if (dy == null) {
            final boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(getModelId());
            if (existAuditTrailDimension) {
                final QFilter filter1 = new QFilter("model", "=", getModelId());
                final QFilter filter2 = new QFilter("number", "=", number);
                final DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", new QFilter[]{filter1, filter2});
                audittrial = memDy;
            } else {
                audittrial = BusinessDataServiceHelper.newDynamicObject("bcm_audittrialmembertree");
                audittrial.set("number", number);

            }
            map.put(number, audittrial);
        } else {
            audittrial = dy;
        }
        final ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        final Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());

        if (dimNum2Items == null) {
            throw new KDBizException(ResManager.loadKDString("请选择报表数据。", "ReportMultiExportPlugin_50", "fi-bcm-formplugin", new Object[0]));
        }

        if (dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null) {
            audittrial = dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber());
        }
    }

    /**
     * The process member is CSTE in consolidation mode, otherwise from getRealProcess; each number
     * is loaded once and kept in the map.
     */
    public void initProcessMember(final Map<String, DynamicObject> map) {

        String number;
        if (isCsl) {
            number = "CSTE";
        } else {
            number = getRealProcess();
        }


        final DynamicObject dy = map.get(number);

        if (dy == null) {
            final QFilter filter1 = new QFilter("model", "=", getModelId());
            final QFilter filter2 = new QFilter("number", "=", number);

            final DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", new QFilter[]{filter1, filter2});

            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }
    }
    private static final NumberFormat format;

    /**
     * Picks the process by report data and currency: for "1" with EC the result is ERAdj, with DC
     * ERpt and otherwise RAdj. A scheme's process member replaces it; other codes give null unless
     * the scheme has one.
     */
    private String getRealProcess() {
        String processNumber = null;
        final String cyNum = cyObj_view.getString("number");

        switch (rptType) {
            case "0":
                if ("EC".equals(cyNum)) {
                    processNumber = "EIRpt";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "IRpt";
                }
                break;
            case "1":
                if ("EC".equals(cyNum)) {
                    processNumber = "ERAdj";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "RAdj";
                }
                break;
            case "2":
                if ("EC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "Rpt";
                }
                break;
        }

        final ReportDataSelectScheme reportDataSelectScheme = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        final Map<String, DynamicObject> dimNum2Items = reportDataSelectScheme.searchSchemeByNumber(getModel().getValue("reportdata").toString());
        if (dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()) != null) {
            return dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()).getString("number");
        }
        return processNumber;
    }

    /**
     * True only when the parent form id equals the given form id.
     */
    public boolean isCsl(final String formBcmCslreportList, final String parentFormId) {
        return formBcmCslreportList.equals(parentFormId);
    }


    public void refreshSpread(final String fileName, final byte[] bytes) {

    }


    /**
     * Years of this model whose number lies between the start and end year numbers, compared as
     * strings.
     */
    private List<DynamicObject> getEffectiveYear() {
        final String selectProperties = "id,number,name,dimension.membermodel";
        final DynamicObject startYear = (DynamicObject) getModel().getValue("startyear");     //起止年度
        final DynamicObject endYear = (DynamicObject) getModel().getValue("endyear");
        final QFilter filter3 = new QFilter("model", "=", getModelId());
        final QFilter filter1 = new QFilter("number", ">=", startYear.getString("number"));
        final QFilter filter2 = new QFilter("number", "<=", endYear.getString("number"));
        final Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", selectProperties, new QFilter[]{filter3, filter1, filter2});
        return Lists.newArrayList(map.values());
    }

    /**
     * Periods valid for the chosen scenario, loaded with their effective dates and ordered by
     * dseq.
     */
    public List<DynamicObject> getEffectivePeriod() {
        final String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";
        final DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
        final DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(getModelId(), scenarioDy.getLong("id"));
        final Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        final QFilter filter3 = new QFilter("model", "=", getModelId());
        final QFilter filter0 = new QFilter("id", "in", periodIds);

        final Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", selectProperties,
                new QFilter[]{filter3, filter0}, "dseq");
        return Lists.newArrayList(map.values());
    }


    /**
     * Keeps periods whose number is not below the start period's number, by string comparison;
     * "M03" is below "M10".
     */
    public List<DynamicObject> getLargeEffectivePeriod(final Collection<DynamicObject> dys) {
        final DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        final String startPNumber = startPeriod.getString("number");
        final List<DynamicObject> speriods = new ArrayList<>(dys.size());
        for (final DynamicObject dy : dys) {
            if (startPNumber.compareTo(dy.getString("number")) <= 0) {
                speriods.add(dy);
            }
        }
        return speriods;
    }

    /**
     * Keeps periods whose number is not above the end period's number, by string comparison.
     */
    public List<DynamicObject> getLessEffectivePeriod(final Collection<DynamicObject> dys) {
        final DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        final String endPNumber = endPeriod.getString("number");
        final List<DynamicObject> endperiods = new ArrayList<>(dys.size());
        for (final DynamicObject dy : dys) {
            if (endPNumber.compareTo(dy.getString("number")) >= 0) {
                endperiods.add(dy);
            }
        }
        return endperiods;
    }


    /**
     * 批量获取全版本的WorkSheet Mapping
     */
    private Pair<Map<String, List<String>>, Map<String, Set<String>>> queryMapTemplateVersion(final Set<String> exportTemplates) {
        // From the scheme's active, effective sheet mappings builds template number to mapped
        // versions, and sheet name to the set of number-plus-version of exported templates;
        // template T01 version 1 on sheet BS gives {"BS": {"T011"}}.
        final QFilter qf = new QFilter("scheme", "=", Long.parseLong(getModel().getValue("schemename").toString()));
        qf.and("mappingstatus", "=", "1");
        qf.and("effectstatus", "=", "1");

        final DynamicObject[] sheetMapping = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,sheetname,mappingstatus,effectstatus,template,floatmapping", new QFilter[]{qf});
        final Map<String, List<String>> sheetMap = new HashMap<>(sheetMapping.length);

        final Map<String, Set<String>> sheetTemplate = new HashMap<String, Set<String>>(16);
        for (final DynamicObject object : sheetMapping) {
            final String templateNum = object.getString("template.number");
            final String sheetNum = object.getString("sheetname");
            sheetMap.computeIfAbsent(templateNum, l -> new ArrayList<>());
            final List<String> verions = sheetMap.get(templateNum);
            final String versionNum = object.getString("template.versionnumber");
            verions.add(versionNum);
            sheetTemplate.computeIfAbsent(sheetNum, s -> new HashSet<>());
            final Set<String> templates = sheetTemplate.get(sheetNum);
            // 存在一对多的情况
            if (exportTemplates.contains(templateNum)) {
                templates.add(templateNum + versionNum);
            }

        }
        return Pair.onePair(sheetMap, sheetTemplate);
    }

    /**
     * 获取勾选的报表状态值(编制、完成、提交、打回)
     */
    public List<String> getReportStatus() {
        // The unweave box is not turned into a status value here; it reaches the service through
        // isUnweave.
        final List<String> status = new ArrayList<>(10);
        if ((boolean) this.getModel().getValue("box_weaving")) {
            status.add(ReportStatusEnum.WEAVING.status());
        }
        if ((boolean) this.getModel().getValue("box_complete")) {
            status.add(ReportStatusEnum.COMPLETE.status());
        }
        if ((boolean) this.getModel().getValue("box_commit")) {
            status.add(ReportStatusEnum.COMMIT.status());
        }
        if ((boolean) this.getModel().getValue("box_back")) {
            status.add(ReportStatusEnum.BACK.status());
        }
        return status;
    }

    /**
     * 获取全部生效的FY Period key,格式为财年|期间
     */
    public List<FYPeriodPair> initAllFYPeriodPair() {
        // Builds year and period pairs keyed "year|period": for 2023 M10 to 2024 M02 it keeps 2023
        // periods from M10 up, 2024 periods up to M02 and every period of years in between; within
        // one year it keeps M10 to M02 bounds directly.
        final List<DynamicObject> years = getEffectiveYear();
        final List<DynamicObject> periods = getEffectivePeriod();

        final DynamicObject startYear = (DynamicObject) getModel().getValue("startyear");
        final String startYearNumber = startYear.getString("number");
        final DynamicObject endYear = (DynamicObject) getModel().getValue("endyear");
        final String endYearNumber = endYear.getString("number");

        final boolean isOneYear = startYearNumber.equals(endYearNumber);


        final DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        final String endPeriodNumber = endPeriod.getString("number");

        final DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        final String startPeriodNumber = startPeriod.getString("number");

        //按起止期间双向过滤
        final List<DynamicObject> lessPs = getLessEffectivePeriod(periods);
        final List<DynamicObject> largePs = getLargeEffectivePeriod(periods);


        final List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);
        for (final DynamicObject year : years) {

            final String yearStr = year.getString("number");
            if (startYearNumber.equals(yearStr)) {
                for (final DynamicObject largeP : largePs) {
                    final String periodNumber = largeP.getString("number");
                    // 查询的起始财年和结束财年为一个
                    if (isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0 && periodNumber.compareTo(endPeriodNumber) <= 0) {
                        final FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    } else if (!isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0) {
                        // 不一致先展示起始期间到末尾
                        final FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else if (endYearNumber.equals(yearStr)) {
                for (final DynamicObject lessP : lessPs) {
                    final String periodNumber = lessP.getString("number");
                    if (periodNumber.compareTo(endPeriodNumber) <= 0) {
                        final FYPeriodPair fyPeriodPair = new FYPeriodPair(endYearNumber + "|" + lessP.getString("number"), year, lessP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else {
                for (final DynamicObject period : periods) {
                    final FYPeriodPair fyPeriodPair = new FYPeriodPair(yearStr + "|" + period.getString("number"), year, period);
                    fyPeriodKeys.add(fyPeriodPair);
                }
            }
        }
        return fyPeriodKeys;
    }

    /**
     * Loads every currency member of the model into cyNumber2Dy keyed by number.
     */
    protected void initCurrencyDy() {
        final String selectProperties = "id,number,name,dimension,dimension.membermodel";
        final QFilter f = new QFilter("model", "=", getModelId());
        final Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{f});
        for (final DynamicObject value : map.values()) {
            cyNumber2Dy.put(value.getString("number"), value);
        }
    }

    /**
     * The scenario is loaded only when not yet set on this instance; a scheme's scenario member
     * then replaces it.
     */
    protected void initSceneDy() {
        final String selectProperties = "id,number,name,dimension,dimension.membermodel";

        if (scene == null) {
            scene = BusinessDataServiceHelper.loadSingleFromCache(scene_view.getLong("id"), "bcm_scenemembertree",
                    selectProperties);
        }

        final ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        final Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());

        if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
            scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
        }

    }

    @Override
    public void destory() {
        getView().hideLoading();
        super.destory();
    }

    public String getPeriodKey() {
        return periodKey;
    }

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public DynamicObject getProcess() {
        return process;
    }

    public DynamicObject getScene() {
        return scene;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public List<String> getSheetDefaultRuleNumbers() {
        return sheetDefaultRuleNumbers;
    }

    public List<String> getFileDefaultRuleNumbers() {
        return fileDefaultRuleNumbers;
    }

    public int getViewDataunit() {
        // Set in the bar_confirm branch of itemClick; 0 until then.
        return viewDataunit;
    }

    public BigDecimal getDivisor() {
        // 10 to the power of the data unit; 1 before any confirm.
        return divisor;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    public int getScale() {
        return scale;
    }

    public boolean isReport() {
        return isReport;
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    public boolean isUnweave() {
        return unweave;
    }

    public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
        return dataTypeMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    public String getRptType() {
        return rptType;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public DynamicObject getScene_view() {
        return scene_view;
    }

    public DynamicObject getStartYear() {
        return startYear;
    }

    public void setStartYear(DynamicObject startYear) {
        this.startYear = startYear;
    }

    public DynamicObject getEndYear() {
        return endYear;
    }

    public void setEndYear(DynamicObject endYear) {
        this.endYear = endYear;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public DynamicObjectCollection getTempDoc() {
        return tempDoc;
    }

    public void setTempDoc(DynamicObjectCollection tempDoc) {
        this.tempDoc = tempDoc;
    }

    public DynamicObjectCollection getOrgDoc() {
        return orgDoc;
    }

    public void setOrgDoc(DynamicObjectCollection orgDoc) {
        this.orgDoc = orgDoc;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
    }

    public boolean isExportINI() {
        return isExportINI;
    }

    public void setExportINI(boolean exportINI) {
        isExportINI = exportINI;
    }

    public boolean isMergeINI() {
        return isMergeINI;
    }

    public void setMergeINI(boolean mergeINI) {
        isMergeINI = mergeINI;
    }

    public boolean isExportXml() {
        return isExportXml;
    }

    public boolean isFormatEnum() {
        return isFormatEnum;
    }

    public Map<String, Set<String>> getReportData2OrgMap() {
        return reportData2OrgMap;
    }

    public Map<String, Map<String, String>> getJqOrgMappingsingleMap() {
        return jqOrgMappingsingleMap;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public String getFloatdisplay() {
        return floatdisplay;
    }


    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public String getEntityFlowstatus() {
        return entityflowstatus;
    }

    public String getReportDataType() {
        return reportDataType;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getIniRuleCode() {
        return iniRuleCode;
    }

    public void setIniRuleCode(String iniRuleCode) {
        this.iniRuleCode = iniRuleCode;
    }

    public DynamicObject getCslScheme_view() {
        return cslScheme_view;
    }

    public void setCslScheme_view(DynamicObject cslScheme_view) {
        this.cslScheme_view = cslScheme_view;
    }

    /**
     * Returns the current plan name shown on the form, empty or null when no plan is loaded.
     */
    public String getSchemeName() {
        return (String) this.getModel().getValue("currentplan");
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public String getWatermark() {
        return watermark;
    }

    public Map<String, List<Map<String, DynamicObject>>> getDefDimNum2ItemsMap() {
        return defDimNum2ItemsMap;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isExportAttachment() {
        return isExportAttachment;
    }

    public void setExportAttachment(boolean exportAttachment) {
        isExportAttachment = exportAttachment;
    }

    static {
        // Insertion order "3", "0", "4" sets the order of the file type combo items built by
        // loadFileTypeCombo.
        fileTypeMap.put("3", ResManager.loadKDString("Microsoft Excel 工作表 (.xlsx)", "ReportMultiExportPlugin_43", "fi-bcm-formplugin", new Object[0]));
        fileTypeMap.put("0", ResManager.loadKDString("Microsoft Excel 97-2003 工作表 (.xls)", "ReportMultiExportPlugin_42", "fi-bcm-formplugin", new Object[0]));
        fileTypeMap.put("4", ResManager.loadKDString("文件包 (*.zip)", "ReportMultiExportPlugin_44", "fi-bcm-formplugin", new Object[0]));
    }
    static {
        // Shared number format with grouping separators, created once for the class.
        format = NumberFormat.getInstance();
        format.setGroupingUsed(true);
    }
}
