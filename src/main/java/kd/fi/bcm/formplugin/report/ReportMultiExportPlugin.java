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

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    protected static final String SPLITSTR = "|";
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

    public final static String DEFINEDPROP_NUMBER = "definedprop_number";
    public static final String CONCRETECY = "concretecy";
    public static final String SHEETCONCRETECY = "sheetconcretecy";

    public final static String SHEETCONECTSTR = "sheetconnectstr";
    public static final String RULE_ID = "ruleId";
    public static final String RULE_DY = "rule_dy";
    protected String periodKey = "startperiod";
    protected String iniRuleCode = "";

    protected final static List<String> dimKeys;

    static {
        // Keys of the single-member F7 fields that initialize sets up.
        dimKeys = Lists.newArrayList("scenario", "startyear", "startperiod", "endyear", "endperiod", "currency");
    }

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

    protected DynamicObject audittrial;
    protected DynamicObject process;
    protected DynamicObject scene;
    protected DynamicObject cyDy;
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    protected boolean isFloat = false;
    protected boolean isSaveByDim = false;
    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");
    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");
    protected String fileDefaultName = ResManager.loadKDString("\u8d22\u5e74\u540d\u79f0_\u671f\u95f4\u540d\u79f0_\u7ec4\u7ec7\u7f16\u7801",
            "ReportMultiExportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
    protected String sheetDefaultName = ResManager.loadKDString("\u62a5\u8868\u540d\u79f0", "ReportMultiExportPlugin_1",
            FI_BCM_FORMPLUGIN, new Object[0]);
    protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();
    protected String fileAddress;
    protected String entityflowstatus;

    public boolean isPackDownload = false;
    protected boolean isExportINI = false;
    protected boolean isMergeINI = false;
    protected boolean isExportXml = false;
    protected boolean isFormatEnum = false;
    Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);
    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);

    protected static final Map<String, String> fileTypeMap = new LinkedHashMap<>(3);
    private static final String DOWNLOADED = "downloaded";

    public enum FileSuffixEnum {
        XLS("xls", 0), XLSX("xlsx", 1);
        String suffix;
        int index;

        FileSuffixEnum(String suffix, int index) {
            this.suffix = suffix;
            this.index = index;
        }

        /**
         * An unknown index falls back to xls, e.g. getSuffix(1) returns "xlsx" and getSuffix(5)
         * returns "xls".
         */
        public static String getSuffix(int index) {
            for (FileSuffixEnum value : values()) {
                if (value.index == index) {
                    return value.suffix;
                }
            }
            return XLS.suffix;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SHEET_CLICK, FILE_CLICK, INICLICK, "bar_confirm", "filterdim", "filtercommdim", SCHEME_NAME_COMBOITEM);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        super.initialize();
        // spread 模板超级表头 数据模型注册
        this.getView().addService(ISpreadAction.class, new SpreadDataModel(this));
        // Every key in dimKeys is set up as a single-member F7 of type LEAF.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, ATTACHMENT, SCHEME_NAME_COMBOITEM, ENTITY_FLOWSTATUS, MERGEINIFILE, CREATEINIFILE, INI_ENTITYCODERULE, INICLICK);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        getPageCache().put(CONNECT_STR, MultiExportFileRulePlugin.Joiner.getJoiner('1'));
        getModel().setValue(MODEL, getModelId());
        QFilter filter = new QFilter(MODEL, "=", getModelId());
        filter.and(new QFilter("user", "=", LongUtil.toLong(RequestContext.get().getUserId())));
        filter.and(new QFilter("isdefaultplan", "=", Boolean.TRUE));
        // Default plans are kept apart by model, user and export type, with "1" for work papers
        // and "0" otherwise. At most one is loaded.
        filter.and(new QFilter("exporttype", "=", isFromWorkPaper() ? "1" : "0"));
        DynamicObject defaultPlan = BusinessDataServiceHelper.loadSingle("bcm_batchexportplan", "id,plan", new QFilter[]{filter});
        // The "selecttemplate" parameter must be passed as a JSONArray, because the cast and
        // toArray run without a null check.
        final Object[] tempIds = ((JSONArray) this.getView().getFormShowParameter().getCustomParam("selecttemplate")).toArray();
        // This open's template ids replace the cached list. bindEntry replaces them again with the
        // plan's report ids, but only when the plan has report rows.
        getPageCache().put("templateIdList", SerializationUtils.toJsonString(Arrays.asList(tempIds)));// 去掉上次打开时的历史模板，
        initDataScheme();
        // A default plan without plan detail is treated like no plan, so the form falls back to
        // built-in defaults.
        if (null != defaultPlan && defaultPlan.getDynamicObject("plan") != null) {
            getPageCache().put("planId", String.valueOf(defaultPlan.getPkValue()));
            String planDetailId = String.valueOf(defaultPlan.getDynamicObject("plan").getPkValue());
            initData(planDetailId);
            // Only the first id is checked. A null or "0" there means no real template was passed,
            // so the plan's rows are kept.
            if (tempIds.length > 0 && tempIds[0] != null && !"0".equals(String.valueOf(tempIds[0]))) {//报表列表上，不给参数会初始化一条空的模板条目
                initEntry();
            }
            this.getView().updateView();
        } else {
            this.initFilterControl();
            // Without a plan, dataunit starts at '1' and scale stays disabled until scale handling
            // is turned on.
            getModel().setValue("dataunit", '1');
            getView().setEnable(false, "scale");
            initEntry();
            bindUserSelectData();
        }

        // The defined number and name columns are shown only on the bcm_reportlistmultiexport
        // form.
        if (!getView().getFormShowParameter().getFormId().equalsIgnoreCase("bcm_reportlistmultiexport")) {
            this.getView().setVisible(false, "definednumber", "definedname");
        }

        // Combo item "3" is removed from excelfiletype for work papers and RPT, and the rebuilt
        // list keeps the original order.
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
            if (isFromWorkPaper()) {
                getView().setVisible(false, "flexpanelap4", "flexpanelap6", "stylesource", "flexpanelap711", "filterdim", "filtercommdim");
            }
        }
    }

    // 是否工作底稿
    public boolean isFromWorkPaper() {
        // True only when the parameter is exactly the string "1".
        return this.getFormCustomParam("isFromWorkPaper") != null &&
                "1".equals(this.getFormCustomParam("isFromWorkPaper"));
    }

    public Long getSchemeId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("cslscheme");
    }

    /**
     * 获取导出ini使用的模板schemeId
     *
     */
    public Long getIsSchemeId() {
        // Returns 0 when no scheme is chosen. A non-numeric value makes parseLong throw.
        return getView().getModel().getValue("schemename") == null ? 0 : Long.parseLong(getView().getModel().getValue("schemename").toString());
    }

    private void initData(String planDetailId) {
        initDataModel();
        getPageCache().put("planDetailId", planDetailId);
        IDataModel model = getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDetailId, "bcm_batchexportplandetail");
        String oriExcelfiletype = String.valueOf(model.getValue("excelfiletype"));
        model.setValue("currentplan", dynamicObject.get("name"));
        // The scenario is written only when the plan has one that differs from the current value.
        if (null != dynamicObject.get("scenario") && (model.getValue("scenario") == null || !model.getValue("scenario").equals(dynamicObject.get("scenario")))) {
            model.setValue("scenario", dynamicObject.get("scenario"));
        }
        // 场景与期间不匹配时清空期间
        DynamicObject startObj = (DynamicObject) this.getModel().getValue("startperiod");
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
        // Stored report data "0", "1" and "2" are all shown as "ERpt#ATTotal". Any other stored
        // value is copied as is.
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
        // The stored boolean becomes the radio value "1" or "2", and isDealScale reads "1" as
        // true. The scale field is enabled to match.
        model.setValue("isdealscalegroup", dynamicObject.getBoolean("isdealscale") ? "1" : "2");
        model.setValue("pack_download", dynamicObject.get("pack_download"));
        model.setValue("isformula", dynamicObject.get("isformula"));
        model.setValue("stylesource", dynamicObject.get("stylesource"));
        model.setValue("floatdisplay", dynamicObject.get("floatdisplay"));
        model.setValue("language", dynamicObject.get("language"));
        // Set only on forms whose model has a watermark property.
        if (model.getProperty("watermark") != null) {
            model.setValue("watermark", dynamicObject.get("watermark"));
        }
        getView().setEnable(dynamicObject.getBoolean("isdealscale"), "scale");
        this.bindUserSelectData();
        // Written again after bindUserSelectData, so the plan's excelfiletype is the value left in
        // the model.
        model.setValue("excelfiletype", dynamicObject.get("excelfiletype"));
        final DynamicObjectCollection reportEntry = dynamicObject.getDynamicObjectCollection("reportentry");
        final DynamicObjectCollection orgEntry = dynamicObject.getDynamicObjectCollection("orgentry");
        checkData(reportEntry);
        checkData(orgEntry);
        bindEntry(dynamicObject, reportEntry, "reportentry", "report_number");
        bindEntry(dynamicObject, orgEntry, "orgentry", "org_number");
        //初始化文件类型
        if(!oriExcelfiletype.equalsIgnoreCase(dynamicObject.getString("excelfiletype"))){
            this.setControlVisible();
            this.loadFileTypeCombo(dynamicObject.getString("excelfiletype"));
            if (!"3".equals(dynamicObject.getString("excelfiletype")))
                model.setValue(FILETYPE, StringUtil.isEmptyString(dynamicObject.getString(FILETYPE)) ? "3" : dynamicObject.getString(FILETYPE));
        }else {
            model.setValue(FILETYPE, StringUtils.isEmpty(dynamicObject.getString(FILETYPE)) ? "3" : dynamicObject.getString(FILETYPE));
        }
        // Runs after the filetype defaults above, so for excelfiletype "3" the INI fields are
        // loaded and filetype always ends as "0".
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
        // A show parameter is applied only when it arrives as a Long. The same year and period
        // fill both the start and end fields.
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
        final String key = (String) getModel().getValue("isdealscalegroup");
        return "1".equals(key);
    }

    /**
     * The entry is always cleared first. When the plan holds no rows for it, the grid stays empty
     * and the cached template ids are left unchanged.
     */
    private void bindEntry(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, String entryName, String entryNumber) {
        IDataModel model = getModel();
        final DynamicObjectCollection entryNews = dynamicObject.getDynamicObjectCollection(entryName);
        model.deleteEntryData(entryName);
        if (!entryNews.isEmpty()) {
            // Rows are created in one batch and filled by index j between beginInit and endInit.
            // endInit must run before the controls and view are refreshed.
            model.beginInit();
            model.batchCreateNewEntryRow(entryName, entryNews.size());
            List<Object> templateIdList = new ArrayList<>();
            for (int j = 0; j < entryNews.size(); j++) {
                model.setValue(entryNumber, entryNews.get(j).get(entryNumber), j);// 组织编码和报表编码
                if (ORG_ENTRY.equals(entryName)) {
                    model.setValue("membrange", entryNews.get(j).get("membrange"), j);
                    model.setValue(DEFINEDPROP_NUMBER, entryNews.get(j).get(DEFINEDPROP_NUMBER), j);
                } else if (REPORT_ENTRY.equals(entryName)) {
                    model.setValue("definednumber", entryNews.get(j).get("definednumber"), j);
                    model.setValue("definedname", entryNews.get(j).get("definedname"), j);
                    model.setValue("filterdimdata", entryNews.get(j).getString("filterdim"), j);
                    model.setValue("filtercommdimdata", entryNews.get(j).getString("filtercommdim"), j);
                    // The stored filter JSON is turned into display text, while the raw JSON stays
                    // in the *data fields. A null parse result leaves the text empty.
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
                            // Overwrites the trailing comma with a semicolon, giving text like
                            // "Org:A,B;" for a dimension named Org with members A and B. If a
                            // dimension has no members, the colon is overwritten instead, giving
                            // "Org;".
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
                    getModel().setValue("filterdim", sb.toString(), j);
                    getModel().setValue("filtercommdim", commonsb.toString(), j);

                    templateIdList.add(entryNews.get(j).getLong("report_number_id"));
                }
            }

            if (REPORT_ENTRY.equals(entryName)) {
                getPageCache().put("templateIdList", SerializationUtils.toJsonString(templateIdList));
            }

            model.endInit();
            this.initShowFiledControl();
            getView().updateView(entryName);
        }
    }
}
