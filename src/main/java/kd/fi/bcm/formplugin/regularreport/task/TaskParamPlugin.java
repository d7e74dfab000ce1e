/*
 * Collects a fiscal year, a period and a set of organisations for an integration (RPA) scheme run
 * of a reporting task, then builds a report multi-export service from the task, the scheme and the
 * form values and dispatches it as a realtime background job. The page cache links the steps:
 * "ISScheme" and "entity" are written when the page binds or the organisation picker closes, and
 * are read by validation, by organisation setup and when results return. When the OK button is
 * clicked, checkParm and checkReport run first, then initRpa fills the member and document fields
 * that buildService reads. When the job's progress form closes, closedCallBack reads the task
 * result, may trigger downloads or an upload to a web endpoint, and returns the file details to
 * the parent page.
 */
package kd.fi.bcm.formplugin.regularreport.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.regularreport.consts.TaskParamConst;
import kd.fi.bcm.common.regularreport.enums.JqTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.vo.RpaFileModel;
import kd.fi.bcm.formplugin.regularreport.dto.JqWebResult;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.csv.ReportExportCsvFileTaskService;

/**
 * Form plugin for the task parameter dialog; the fields below are filled by initRpa's init steps
 * and then copied into the export service by buildService.
 */
public class TaskParamPlugin extends AbstractBaseFormPlugin {

    /**
     * Each initRpa call appends at most one year/period pair, and only when both the year and the
     * period are set.
     */
    public List<FYPeriodPair> fyPeriodPairs = new ArrayList<>(1);
    // 审计调整维成员
    private Map<String, DynamicObject> auditMap = new HashMap<>(16);
    /**
     * Cache of process dimension members keyed by member number, filled by initProcessMember and
     * handed to the export service.
     */
    private Map<String, DynamicObject> processMap = new HashMap<>(16);
    /**
     * Currency member number to member object for the current model, filled by initCurrencyDy.
     */
    public  Map<String, DynamicObject> cyNumber2Dy=new HashMap<>(16);
    private final List<Long> unExportOrg = new ArrayList<>(10);
    /**
     * Set by initProcessMember and initAuditMember; each stays null if its member lookup finds
     * nothing.
     */
    public DynamicObject process;
    public DynamicObject audittrial;
    /**
     * Entry collections built on new, unsaved bcm_batchexportplandetail objects; they only carry
     * template and organisation rows into the service.
     */
    public DynamicObjectCollection tempDoc;
    public DynamicObjectCollection orgDoc;

    private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, TaskParamPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(6);
        // Each key in TaskParamConst.f7keys gets a single-member F7 that allows only leaf members.
        asMapF7toType(TaskParamConst.f7keys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "entity" field is not a plain F7: clicking it opens the custom multi-member picker
        // in showMulTiF7.
        addClickListeners("btnok", "entity");
        BasedataEdit yearf7 = (BasedataEdit)this.getControl("year");
        // Registers this plugin for the before-select events of the year and period F7s; the
        // handling of those events is inherited.
        yearf7.addBeforeF7SelectListener(this);
        BasedataEdit periodf7 = (BasedataEdit)this.getControl("period");
        periodf7.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btnok".equals(key)) {
            // Nothing happens without an "rpaScheme" parameter. checkParm aborts by throwing
            // KDBizException. checkReport returns false after showing a confirm dialog, and a Yes
            // there resumes the run through confirmCallBack instead of this branch.
            Long rpaSchemeId = (Long)getView().getFormShowParameter().getCustomParam("rpaScheme");
            if (rpaSchemeId!=null) {
                checkParm();
                if(this.checkReport()){
                    initRpa(rpaSchemeId);
                }
            }
        } else if("entity".equals(key)){
            this.showMulTiF7("entity","Entity");
        }

    }

    /**
     * The order matters: the init steps fill the fields that buildService copies, and the service
     * must be fully built before dispatch serialises it.
     */
    public void initRpa(Long rpaSchemeId){
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        NewReportMultiExportService service;
        // A scheme filetype of "4" selects the CSV task service; the same value makes buildService
        // switch on XML export.
        if(rpaScheme.getString("filetype")!=null&&"4".equals(rpaScheme.getString("filetype"))){
            service=new ReportExportCsvFileTaskService();
        }else{
            service=new NewReportMultiExportService();
        }

        initFyPeriodPairs();
        initAuditMember(auditMap);
        initProcessMember(processMap);

        initOrgDoc();
        initTempDoc();

        initCurrencyDy();
        buildService(service);
        // Clearing the "downloaded" flag lets closedCallBack process this new job's result once;
        // the flag then blocks repeated handling of the same finished task.
        getPageCache().remove("downloaded");
        dispatch(service);
    }


    /**
     * Opens the multi-member picker for the dimension whose number is given; if the model has no
     * such dimension, no picker opens.
     */
    public void showMulTiF7(String key,String number){
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(this.getModelId(),  number);
        if (dim == null) {
            return;
        }
        // A blank field also drops the cached selection, so the picker and later steps do not use
        // an outdated organisation list.
        if(this.getModel().getValue(key) == null || StringUtils.isEmpty(this.getModel().getValue(key).toString())){
            this.setValue(key,null);
            this.getPageCache().remove(key);
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String,Object> params = new HashMap<>(16);
        // The dimension is passed by its sequence number as a string, and only leaf members may be
        // picked.
        params.put("dimension",dim.getInt("dseq")+"");
        params.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        params.put("resourceKey",key);
        params.put("sign",key);
        params.put("onlyleaf",true);
        params.put("isHiddenLocalradio",Boolean.TRUE.toString());
        params.put("pageFrom", "RPA");
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));

        // The "entity" action id routes the picker result to the matching case in closedCallBack,
        // which rewrites the field text and the cached list.
        CloseCallBack closeCallBack = new CloseCallBack(this, "entity");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The "rpaScheme" parameter is required here, because initPage calls toString on it.
        Long rpaSchemeId = (Long)getView().getFormShowParameter().getCustomParam("rpaScheme");
        initPage(rpaSchemeId);
    }

    private void initPage(Long rpaSchemeId){
        // Stores the scheme id and the organisations of the scheme, so the dialog starts with the
        // scheme's own selection.
        this.getPageCache().put("rpaschemeid",  rpaSchemeId.toString());
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        DynamicObjectCollection entitys = rpaScheme.getDynamicObjectCollection("entryentity");
        getSelectEntityNumber(entitys);
        // "ISScheme" holds the scheme id as text; checkParm and checkReport parse it from the
        // cache instead of reloading the RPA scheme.
        this.getPageCache().put("ISScheme",rpaScheme.getString("scheme.id"));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(rpaScheme.getLong("scheme.id"), "bcm_regrscheme_web");
        // The web panel is shown, and exportfile defaults to false, only when the jqtype is web or
        // NvWare, hasJqWebPlugin accepts it and a URL is configured. In every other case
        // exportfile is forced to true and hidden, so the result files are always offered for
        // download.
        if(scheme!=null&&JqTypeEnum.isWebOrNvWare(scheme.getString("jqtype"))) {
            if (hasJqWebPlugin(scheme.getString("jqtype")) && StringUtils.isNotEmpty(scheme.getString("jqweburl"))) {
                this.getModel().setValue("jqweburl", scheme.getString("jqweburl"));
                this.getModel().setValue("exportfile",false);
                this.getView().setVisible(true, "jqpanelap","exportfile");
            } else {
                this.getModel().setValue("exportfile",true);
                this.getView().setVisible(false, "jqpanelap","exportfile");
            }
        }else{
            this.getModel().setValue("exportfile",true);
            this.getView().setVisible(false, "jqpanelap","exportfile");
        }

    }
    /**
     * 显示方案中的组织并缓存到页面
     * @return 空集合
     */
    private  Set<Long> getSelectEntityNumber(DynamicObjectCollection entitys){
        // Each scheme entry becomes an id/scope/number/name map, the same shape that the picker
        // callback writes, so initOrgDoc, checkParm and closedCallBack can read either source.
        Set<Long> selectEntityId = new HashSet<>();
        List<Map<String,String>> list=new ArrayList<>(10);
        StringBuilder sb=new StringBuilder();
        for(DynamicObject dyn:entitys){
            String id = dyn.getString("entity.id");
            String scope = dyn.getString("entityscope");
            String number = dyn.getString("entity.number");
            String name = dyn.getString("entity.name");
            Map<String,String> map=new HashMap<>();
            map.put("id",id);
            map.put("scope",scope);
            map.put("number",number);
            map.put("name",name);
            list.add(map);
            // Display text example: entry A with range value 10 and entry B with another range
            // give "A,B" followed by a localised joiner and that range's name, then a trailing
            // comma.
            buildPageViewShowName(sb,name,dyn.getInt("entityscope"));
        }
        String entityShow = sb.toString();
        // Drops the trailing comma that buildPageViewShowName always appends; no entries give an
        // empty string.
        this.setValue("entity",StringUtils.isEmpty(entityShow)? "" :entityShow.substring(0,entityShow.length()-1));
        this.getPageCache().put("entity",SerializationUtils.toJsonString(list));
        return selectEntityId;
    }


    public void initAuditMember(Map<String, DynamicObject> map) {

        // The audit trial member looked up is always "ATTotal" in the current model; the map
        // serves as a cache, so a repeat call skips the query.
        String number = "ATTotal";
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", this.getModelId());
            QFilter filter2 = new QFilter("number", "=", number);
            // The query fetches only the id; the full member is then loaded, because the service
            // needs the complete object.
            DynamicObject queryId = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id", new QFilter[]{ filter1, filter2 });
            if(queryId == null){
                // When the model lacks the member, the method returns and leaves audittrial as it
                // was.
                return;
            }
            DynamicObject memDy = BusinessDataServiceHelper.loadSingle(queryId.getLong("id"), "bcm_audittrialmembertree");
            map.put(number, memDy);
            this.audittrial=  memDy;
        }else{
            this.audittrial=  dy;
        }
    }

    public void initProcessMember(Map<String, DynamicObject> map) {

        // Same lookup-then-load caching as initAuditMember, but the member number depends on the
        // scheme currency.
        String number = getRealProcess();
        DynamicObject dy =  map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", this.getModelId());
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_processmembertree", "id", new QFilter[]{ filter1, filter2 });
            if(queryOne == null){
                return;
            }
            DynamicObject memDy = BusinessDataServiceHelper.loadSingle(queryOne.getLong("id"), "bcm_processmembertree");
            map.put(number, memDy);
            this.process=  memDy;
        }else{
            this.process=  dy;
        }
    }

    /**
     * 根据币种确定流程维成员
     * @return 流程维
     */
    private String getRealProcess(){
        // Example: a scheme currency numbered "EC" gives "EIRpt", "DC" gives "ERpt", and any other
        // currency, or none, gives "IRpt".
        Long rpaSchemeId = (Long)getView().getFormShowParameter().getCustomParam("rpaScheme");
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        if(rpaScheme.get("currency")==null){
            return "IRpt";
        }
        String cyNum=rpaScheme.getDynamicObject("currency").getString("number");
        String processNumber;
        if ("EC".equals(cyNum)) {
            processNumber = "EIRpt";
        } else if ("DC".equals(cyNum)) {
            processNumber = "ERpt";
        } else {
            processNumber = "IRpt";
        }
        return processNumber ;
    }

    private void initFyPeriodPairs(){
        String selectProperties = "id,number,name,dimension.membermodel";
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // With year number Y and period number P the pair key is "Y|P". Both lookups share the
        // model filter, and either may return null when no member matches.
        if(year!=null&&period!=null) {
            QFilter filter1 = new QFilter("model", "=", this.getModelId());
            QFilter filter2 = new QFilter("number", "=", year.getString("number"));
            QFilter filter3 = new QFilter("number", "=", period.getString("number"));
            DynamicObject queryFy = QueryServiceHelper.queryOne("bcm_fymembertree", selectProperties, new QFilter[]{filter1, filter2});
            DynamicObject queryPeriod = QueryServiceHelper.queryOne("bcm_periodmembertree", selectProperties, new QFilter[]{filter1, filter3});
            FYPeriodPair pair = new FYPeriodPair(year.getString("number") + "|" + period.getString("number"), queryFy, queryPeriod);
            fyPeriodPairs.add(pair);
        }
    }

    private void initOrgDoc(){
        Long rpaSchemeId = (Long)getView().getFormShowParameter().getCustomParam("rpaScheme");
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        DynamicObject exportBaseData = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        DynamicObjectCollection orgs = exportBaseData.getDynamicObjectCollection("orgentry");
        // With no cached selection, the scheme's own entries are used directly. Otherwise the
        // cached list is used, which the picker may have changed since the page was bound.
        if(this.getPageCache().get("entity")==null){
            DynamicObjectCollection entryentity = rpaScheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryentity) {
                DynamicObject newobj = orgs.addNew();
                newobj.set("org_number", dyn.getDynamicObject("entity"));
                newobj.set("org_number_id", dyn.getLong("entity.id"));
                newobj.set("membrange", dyn.getLong("entityscope"));
            }
        }else{
        // Cached ids are parsed back to longs so that all organisation members can be fetched in
        // one query.
        List<Map<String,String>> list = (List<Map<String, String>>) JSON.parseObject(this.getPageCache().get("entity"), List.class);
            List<Long> ids = list.stream().map(m -> Long.parseLong(m.get("id"))).collect(Collectors.toList());
            DynamicObjectCollection entityDyns = QueryServiceHelper.query("bcm_entitymembertree", "id,number,isleaf,orgcode,simplename,currency.id,currency.name,currency.number", new QFilter[]{new QFilter("id", "in", ids)});
            Map<Long, DynamicObject> org2IdMap = entityDyns.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
            for (Map<String, String> map : list) {
                DynamicObject newobj = orgs.addNew();
                // The member comes from the batch query and may be null when an id no longer
                // exists; id and scope are stored as the cached strings.
                newobj.set("org_number", org2IdMap.get(Long.parseLong(map.get("id"))));
                newobj.set("org_number_id", map.get("id"));
                newobj.set("membrange", map.get("scope"));
            }
        }
        orgDoc=orgs;
    }

    private void initTempDoc(){
        // Templates come from the task's report entries; each becomes a reportentry row that
        // points to the template's queried summary fields.
        Long taskId = (Long)getView().getFormShowParameter().getCustomParam("taskId");
        DynamicObject task =  BusinessDataServiceHelper.loadSingle(taskId,"bcm_reporting_task");
        DynamicObjectCollection multitemplate = task.getDynamicObjectCollection("reportentry");
        ArrayList<Long> longs = new ArrayList<>(16);
        for(DynamicObject dy:multitemplate){
            longs.add(dy.getDynamicObject("basedatafield").getLong("id"));
        }
        String selectProperties = "id,number,name,templatecatalog.number,templatecatalog.name";
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", selectProperties, new QFilter[]{new QFilter("id", "in", longs)});

        DynamicObject orgEntry = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        DynamicObjectCollection temps = orgEntry.getDynamicObjectCollection("reportentry");
        for (DynamicObject temp : templates) {
            DynamicObject newobj = temps.addNew();
            newobj.set("report_number", temp);
            newobj.set("report_number_id", temp.getLong("id"));
        }
        tempDoc=temps;
    }

    private void initCurrencyDy(){
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        QFilter f = new QFilter("model", "=", this.getModelId());
        // Loads every currency member of the model from the cache; a later member with the same
        // number overwrites an earlier one in cyNumber2Dy.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{ f });
        for(DynamicObject value:map.values()){
            cyNumber2Dy.put(value.getString("number"),value);
        }
    }

    /**
     * Copies the form values, the task, the scheme and the fields filled by initRpa into the
     * service; the values set here are what the background job will use.
     */
    public void buildService(NewReportMultiExportService  service){
        Long rpaSchemeId = (Long) getView().getFormShowParameter().getCustomParam("rpaScheme");
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");

        Long taskId = (Long)getView().getFormShowParameter().getCustomParam("taskId");
        DynamicObject task =  BusinessDataServiceHelper.loadSingle(taskId,"bcm_reporting_task");

        IDataModel iDataModel = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getModelId(), "bcm_model");

        service.setAuditMap(auditMap);
        service.setAudittrial(audittrial);
        service.setCsl(false);
        service.setCube(dynamicObject.getString("number"));
        service.setCyNumber2Dy(cyNumber2Dy);
        service.setCyObj_view(rpaScheme.getDynamicObject("currency"));
        service.setViewDataunit(1);
        service.setDivisor(BigDecimal.ONE);
        service.setExcelfiletype("0");
        // Second-precision timestamp; the zip name becomes "<task name>_<year name>_<period
        // name>_<timestamp>", so runs in different seconds get different names.
        String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // The first part of the pair is the file naming rule and the second is the sheet naming
        // rule.
        Pair<String,String> codeStr = RpaFileModel.getCodeStr(rpaSchemeId);
        service.setFileruleStr(codeStr.p1);
        service.setZipFileName(task.getString("name")+"_"+((DynamicObject)this.getModel().getValue("year")).getString("name")
                +"_"+((DynamicObject)this.getModel().getValue("period")).getString("name")+"_"+timeStr);
        service.setFloat(false);
        service.setFyPeriodPairs(fyPeriodPairs);
        service.setModelId(this.getModelId());
        service.setProcess(process);
        service.setProcessMap(processMap);
        service.setReport(false);
        service.setRptType("2");
        service.setSaveByDim(false);
        service.setScale(-1);
        service.setScaleStr("");
        service.setScene_view(task.getDynamicObject("scenario"));
        DynamicObject scene = BusinessDataServiceHelper
                .loadSingle(task.getDynamicObject("scenario").getLong("id"), "bcm_scenemembertree");
        service.setScene(scene);
        service.setSheetruleStr(codeStr.p2);
        // Example: reportstatus "A,B" gives unweave true and the report statuses [B]; without "A",
        // remove returns false and the list is unchanged.
        String status = task.getString("reportstatus");
        List<String> reportStatus = Lists.newArrayList(status.split(","));
        boolean inculdeUnWeave = reportStatus.remove("A");
        service.setUnweave(inculdeUnWeave);
        service.setReportStatus(reportStatus);
        List<String> mcStatus = Lists.newArrayList(task.getString("entityflowstatus").split(","));
        service.setMcStatus(mcStatus);
        // Start and end are the same year and period, so every run exports a single period.
        service.setStartYear((DynamicObject) iDataModel.getValue("year"));
        service.setStartPeriod((DynamicObject) iDataModel.getValue("period"));
        service.setEndYear((DynamicObject) iDataModel.getValue("year"));
        service.setEndPeriod((DynamicObject) iDataModel.getValue("period"));
        service.setTempDoc(tempDoc);
        service.setOrgDoc(orgDoc);
        service.setUnExportOrgs(unExportOrg);
        service.setPageSourceEnum(ExportPageSourceEnum.RPA);
        service.setSchemeId(0L);
        service.setExcelfiletype("0");
        service.setIsSchemeId(rpaScheme.getLong("scheme.id"));

        service.setJQExport(true);
        service.setFiletype(StringUtils.isEmpty(rpaScheme.getString("filetype"))?"0":rpaScheme.getString("filetype"));

        // An empty filetype defaults to "0". Filetype "4" turns on XML export with float display
        // "3". Any other filetype uses the scheme's INI flags and an INI rule code.
        String filetype=StringUtils.isEmpty(rpaScheme.getString("filetype"))?"0":rpaScheme.getString("filetype");
        service.setFiletype(filetype);
        if("4".equals(filetype)){
            service.setExportXml(Boolean.TRUE);
            service.setFloatdispay("3");
        }else{
            boolean exportINI = rpaScheme.getBoolean("createinifile");
            service.setExportINI(exportINI);
            boolean mergeINI = rpaScheme.getBoolean("mergeinifile");
            service.setMergeINI(mergeINI);
            // When the scheme has no INI rule rows, the code falls back to
            // "enterpriseCode&reportTypeCode".
            String iniRoleCole = getIniRuleCode(rpaScheme.getLong("scheme.id"));
            if(iniRoleCole==null){
                iniRoleCole="enterpriseCode&reportTypeCode";
            }
            service.setIniRuleCode(iniRoleCole);
        }

        //打包下载
        service.setPackDownload(true);

        //文件导出地址
        service.setFileAddress(task.getString("exportpath"));

        DynamicObjectCollection reportDoc = task.getDynamicObjectCollection("reportentry");
        // The report numbers follow the task's report entry order.
        service.setrNumbers(reportDoc.stream().map(r->r.getDynamicObject("basedatafield").getString("number")).collect(Collectors.toList()));
        Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);
        Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);
        // The utility fills both maps in place; they are empty until this call returns.
        IsRpaSchemeUtil.buildJqExportParamMap(getModelId(), rpaScheme.getLong("scheme.id"), jqOrgMappingsingleMap, reportData2OrgMap);
        buildJQOrgMapping(service, jqOrgMappingsingleMap);
        service.setReportData2OrgMap(reportData2OrgMap);
        service.setFromRegularReport(true);
        service.setZipCharset("GBK");
        // Sheet mappings are keyed by template number, pairing the sheet name with its target
        // sheet name.
        service.setJqSheetMappingMap(getTemplateMapping(rpaScheme.getLong("scheme.id")));

        // Annotation and attachment export follow two flags on the regular report scheme.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_regrscheme", "isimportannotation,isimportattachment",
                new QFilter[]{new QFilter("id", "=",rpaScheme.getLong("scheme.id"))});
        service.setExportChkNote(scheme.getBoolean("isimportannotation"));
        service.setExportAttachment(scheme.getBoolean("isimportattachment"));
    }

    /**
     * Public hook for setting the organisation mapping, so a subclass can replace or adjust it
     * before it reaches the service.
     */
    public void buildJQOrgMapping(NewReportMultiExportService service, Map<String, Map<String, String>> map) {
        service.setJqOrgMappingsingleMap(map);
    }

    private Map<String, Pair<String, String>> getTemplateMapping(long schemeId) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_issheetmapping", "template.number,sheetname,jqsheetname",
                new QFilter[] { new QFilter("scheme", "=", schemeId) });
        // A later mapping row for the same template overwrites an earlier one. ConcurrentHashMap
        // rejects null keys, so each row needs a template number.
        Map<String, Pair<String, String>> map = new ConcurrentHashMap<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.put(dynamicObject.getString("template.number"),
                    Pair.onePair(dynamicObject.getString("sheetname"), dynamicObject.getString("jqsheetname")));
        }
        return map;
    }
    private String getIniRuleCode(long id){
        QFilter pf = new QFilter("scheme","=", id);
        // Example: rule values "a" then "b" in ordernum order give "a&b"; no rows give an empty
        // join, and then null is returned.
        DynamicObjectCollection load = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
        if(load!=null){
            String joinStr = load.stream().map(r->r.getString("value")).collect(Collectors.joining("&"));
            if(StringUtil.isNotEmpty(joinStr)){
                return joinStr;
            }
        }
        return null;
    }

    private void dispatch(NewReportMultiExportService service) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        // The export service travels to the job as bytes under "service", and the task class
        // rebuilds it there; closing the progress form returns to closedCallBack with
        // "taskcloseback".
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.report.ReportMultiExportTask");
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, this.getView(), closeCallBack);
    }

    public void dispatch(JobInfo jobInfo,IFormView view,CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        // The progress form can be sent to the background and is tied to this page as its parent,
        // so the close callback comes back here.
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Resumes the run that checkReport stopped; only the Yes result of the template version
        // confirmation restarts initRpa.
        if ("templateversion_confirm".equals(callBackId) && MessageBoxResult.Yes == mbce.getResult()) {
            Long rpaSchemeId = (Long)getView().getFormShowParameter().getCustomParam("rpaScheme");
            initRpa(rpaSchemeId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId){
            case "taskcloseback":
                if (e.getReturnData() != null) {
                    Object returnData = e.getReturnData();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> result = (Map<String, Object>) returnData;
                    if (result.containsKey("taskinfo")) {
                        String taskInfoStr = (String) result.get("taskinfo");
                        if (StringUtils.isNotEmpty(taskInfoStr)) {
                            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                            // Handles only a finished task, and only once: "downloaded" is set
                            // before any other work, so a repeated close does not download or
                            // upload twice.
                            if (taskInfo.isTaskEnd() && this.getPageCache().get("downloaded") == null) {
                                String data = taskInfo.getData();
                                JSONObject dataObj = (JSONObject) JSONObject.parse(data);

                                // The task data JSON has "data" (file URLs), "message", and the
                                // fileList, noEffOrgs, zipName and fileNm2OrgMap entries that are
                                // passed back to the parent.
                                JSONArray urls = dataObj.getJSONArray("data");
                                String message = (String) dataObj.get("message");
                                this.getPageCache().put("downloaded","1");
                                if(StringUtils.isNotEmpty(message)){
                                    this.getView().showTipNotification(message);
                                }
                                // Null or empty URLs are dropped, so an empty list means no file
                                // was produced.
                                List<String> urlFiles = new ArrayList<>(urls.size());
                                for (Object o : urls.toArray()) {
                                    String url = (o == null) ? "" : o.toString();
                                    if (StringUtils.isNotEmpty(url)) {
                                        urlFiles.add(url);
                                    }
                                }
                                boolean exportFile = (Boolean)this.getModel().getValue("exportfile");
                                // Browser downloads are triggered only when exportfile is true;
                                // with the web panel on and exportfile false, the files go only to
                                // the upload.
                                if (exportFile) {
                                    for (String url : urlFiles) {
                                        getView().getService(IClientViewProxy.class).addAction(
                                                "download", url);
                                    }
                                }
                                if(!urlFiles.isEmpty()){
                                    long rpaSchemeId = (Long)getView().getFormShowParameter().getCustomParam("rpaScheme");
                                    DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
                                    DynamicObject scheme = BusinessDataServiceHelper.loadSingle(rpaScheme.getLong("scheme.id"), "bcm_regrscheme_web");
                                    if(JqTypeEnum.isWebOrNvWare(scheme.getString("jqtype"))) {
                                        // The upload runs only when files exist and the same web
                                        // conditions as in initPage hold. A non-empty result
                                        // message is shown and the method returns early, so the
                                        // dialog stays open and nothing is returned to the parent.
                                        if (hasJqWebPlugin(scheme.getString("jqtype")) && StringUtils.isNotEmpty(scheme.getString("jqweburl"))) {
                                            logger.info("upload-jq-web");
                                            JqWebResult jqWebResult = uploadDataToJqWeb(scheme, urlFiles);
                                            if(StringUtils.isNotEmpty(jqWebResult.getMessage())){
                                                this.getView().showTipNotification(jqWebResult.getMessage());
                                                return;
                                            }
                                        }
                                    }
                                }
                                HashMap<String,Object> returnParam=new HashMap<>();
                                returnParam.put("fileList",dataObj.get("fileList"));
                                returnParam.put("actionType",this.getView().getFormShowParameter().getCustomParam("actionType"));
                                returnParam.put("rpaScheme",this.getView().getFormShowParameter().getCustomParam("rpaScheme"));
                                returnParam.put("taskId",this.getView().getFormShowParameter().getCustomParam("taskId"));
                                returnParam.put("noEffOrgs",dataObj.get("noEffOrgs"));
                                returnParam.put("zipName",dataObj.get("zipName"));
                                returnParam.put("fileNm2OrgMap",dataObj.get("fileNm2OrgMap"));
                                DynamicObject year = (DynamicObject)this.getModel().getValue("year");
                                DynamicObject period = (DynamicObject) this.getModel().getValue("period");
                                // A missing year or period is reported to the parent as id 0.
                                returnParam.put("year",year==null ? 0L : year.getLong("id"));
                                returnParam.put("period",period==null ? 0L : period.getLong("id"));
                                // The organisation numbers come from the cached selection, so the
                                // parent receives what was actually exported, including picker
                                // changes.
                                List<Map<String,String>> list = (List<Map<String, String>>) JSON.parseObject(this.getPageCache().get("entity"), List.class);
                                Set<String> entityNumberSet = list.stream().map(m -> m.get("number")).collect(Collectors.toSet());
                                returnParam.put("entityNumberSet",entityNumberSet);

                                this.getView().setReturnData(returnParam);
                                this.getView().returnDataToParent(returnParam);

                                this.getView().close();

                            }

                        }
                    }

                }
                break;
            case "entity":
                // A null result means the picker was closed without a choice, and the current
                // selection stays.
                DynamicObjectCollection doc=(DynamicObjectCollection)e.getReturnData();
                if(doc!=null){
                    StringBuilder sb=new StringBuilder();
                    List<Map<String,String>> list=new ArrayList<>(10);
                    for(DynamicObject dot:doc){
                        Map<String,String> map=new HashMap<>();
                     // Picker rows are read by position: index 4 is the id, 5 the range scope, 2
                     // the number and 3 the name.
                     map.put("id",dot.get(4).toString());
                        map.put("scope",dot.get(5).toString());
                        map.put("number",dot.get(2).toString());
                        map.put("name",dot.get(3).toString());
                        buildPageViewShowName(sb,dot.get(3).toString(),dot.getInt(5));
                        list.add(map);
                    }
                    // An empty selection clears both the field text and the cached list, so later
                    // steps see no organisations.
                    if(StringUtils.isEmpty(sb.toString())){
                        this.setValue(actionId,sb.toString());
                        this.getPageCache().remove(actionId);
                        break;
                    }
                    this.setValue(actionId,sb.substring(0,sb.length()-1));
                    this.getPageCache().put(actionId,SerializationUtils.toJsonString(list));
                }
                break;
            default:
                break;
        }
    }
    private void buildPageViewShowName(StringBuilder sb,String name,int val){
        // Range value 10 shows the bare name; any other range shows the name, a localised joiner
        // and the range name. Each item ends with a comma that callers strip.
        if(RangeEnum.getRangeByVal(val)== RangeEnum.VALUE_10){
            sb.append(name).append(',');
        }else {
            sb.append(name).append(ResManager.loadKDString("的","TemplatePageSettingPlugin_5", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(",");
        }
    }

    /**
     * Validates before dispatch by throwing KDBizException: year, period and organisations must be
     * set, and the scheme must be enabled.
     */
    public void checkParm() {

        if (this.getModel().getValue("year") == null) {
            throw new KDBizException(ResManager.loadKDString("财年不允许为空。", "ISRpaExecuteParamPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        if (this.getModel().getValue("period") == null) {
            throw new KDBizException(ResManager.loadKDString("期间不允许为空。", "ISRpaExecuteParamPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        if (this.getModel().getValue("entity") == null || ("").equals(this.getModel().getValue("entity"))) {
            throw new KDBizException(ResManager.loadKDString("组织不允许为空。", "ISRpaExecuteParamPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        String schemeIdStr = this.getPageCache().get("ISScheme");
        long isSchemeId = Long.parseLong(schemeIdStr);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(isSchemeId, "bcm_regrscheme_web");
        if (scheme!=null&&!scheme.getBoolean("status")) {
            throw new KDBizException(ResManager.loadKDString("所选任务中的 “配置方案” 处于禁用状态，请前往相关配置页面检查并启用 “配置方案” 。","CM-E-635377", "fi-bcm-formplugin", new Object[0]));
        }
        Set<Long> mappingOrgs = new HashSet<>(10);
        Set<Long> selectOrgs = new HashSet<>(10);

        List<?> orgs = getOrgs();
        QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[]{new QFilter("schemeid", "=", isSchemeId)}).forEach(dyn -> mappingOrgs.add(dyn.getLong("targmembid")));

        boolean exportFile = (Boolean) this.getModel().getValue("exportfile");
        // When the web upload is the only output (plugin present, exportfile false), a user name
        // and a password are required.
        if (scheme!=null && hasJqWebPlugin(scheme.getString("jqtype")) && !exportFile) {
            String userName = (String) this.getModel().getValue("jqusername");
            String password = (String) this.getModel().getValue("jqpassword");
            if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
                throw new KDBizException(ResManager.loadKDString("不生成导出文件时，用户名和密码不能为空。", "TaskParamPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
        }

        // Each cached organisation is expanded through its range scope, for example to its leaf
        // members, by MembRangeItem.
        for (int i = 0; i < orgs.size(); i++) {
            HashMap<String, String> org = (HashMap<String, String>) orgs.get(i);
            MembRangeItem memRange = new MembRangeItem("bcm_entitymembertree", LongUtil.toLong(org.get("id")), org.get("number"), Integer.parseInt(org.get("scope")), false, this.getModelId());
            memRange.matchItems(item -> {
                selectOrgs.add(LongUtil.toLong(item.id));
            });
        }
    }

    public List<?> getOrgs() {
        // Reads the cached selection back as a list of maps with id, scope, number and name keys.
        return SerializationUtils.fromJsonStringToList(this.getPageCache().get("entity"), HashMap.class);
    }

    /**
     * Returns true when export may start at once. It returns false after showing a confirm dialog
     * when a template version lacks a scheme mapping or a sheet maps to several templates.
     */
    private boolean checkReport(){
        Boolean canDispatch = true;
        DynamicObject yearDyn=(DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDyn=(DynamicObject) this.getModel().getValue("period");
        Long taskId=(Long)getView().getFormShowParameter().getCustomParam("taskId");
        DynamicObject task =  BusinessDataServiceHelper.loadSingle(taskId,"bcm_reporting_task");
        DynamicObjectCollection multitemplate = task.getDynamicObjectCollection("reportentry");
        List<String> templateNumbers = new ArrayList<>();
        for(DynamicObject dy:multitemplate){
            templateNumbers.add(dy.getDynamicObject("basedatafield").getString("number"));
        }
        QFilter filter = new QFilter("number", "in", templateNumbers);
        filter.and("model","=",this.getModelId());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number,versionnumber",filter.toArray());
        Set<Long> templateIds = templates.stream().map(temp -> temp.getLong("id")).collect(Collectors.toSet());
        // Asks which template ids are valid under version control for the chosen year and period;
        // templates outside the returned values are skipped below.
        Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), yearDyn.getLong("id"), periodDyn.getLong("id"), templateIds);

        Set<String> exportTemplates = templates.stream().map(t -> t.getString("number")).collect(Collectors.toSet());
        String schemeIdStr = this.getPageCache().get("ISScheme");
        // A task without a scheme cannot be exported and is stopped here.
        if(StringUtils.isEmpty(schemeIdStr)){
            throw new KDBizException(ResManager.loadKDString("所选任务中的 “配置方案” 为空，请前往方案配置页面，补充配置方案内容。","CM-E-325748", "fi-bcm-formplugin", new Object[0]));
        }
        long  isSchemeId = LongUtil.toLong(schemeIdStr);
        // Schemes of the JQ online product skip the version and sheet checks.
        if(isJqOnline(isSchemeId)){
            return true;
        }
        Pair<Map<String, List<String>>, Map<String, Set<String>>> pair = queryMapTemplateVersion(exportTemplates, isSchemeId);
        Map<String, List<String>> templateVersionMap = pair.p1;
        Map<String, Set<String>> sheetTemplate = pair.p2;

        List<String> templateNums=new ArrayList<>(10);
        for (DynamicObject temp : templates) {
            String number = temp.getString("number");
            String versionNum = temp.getString("versionnumber");
            // 不在控制策略内，删除
            if (!id2Right.containsValue(temp.getLong("id"))) {
                // Removes this template's "number+version" key from every sheet set, so an
                // inactive version cannot cause a false multi-template warning.
                sheetTemplate.values().forEach(set -> set.remove(number + versionNum));
                continue;
            }
            List<String> versions = templateVersionMap.get(number);
            // Example: template T with version V2 and mapped versions [V1, V2] passes; with only
            // [V1], T is listed in the warning.
            if(versions!=null&&versions.contains(versionNum)){
                continue;
            }
            templateNums.add(number);
        }
        String message = null;
        if (!templateNums.isEmpty()) {
            message=String.format(ResManager.loadKDString("当前期间报表模板%s对应版本未在集成方案映射，不能导出，是否继续？", "ReportMultiExportPlugin_48", "fi-bcm-formplugin", new Object[0]), String.join("、", templateNums));
        }
        // A sheet whose set holds more than one template-version key triggers the second warning,
        // which replaces the missing-version message.
        for (Map.Entry<String, Set<String>> entry : sheetTemplate.entrySet()) {
            if(entry.getValue().size() > 1){
                message = String.format(ResManager.loadKDString("当前期间%s sheet页可能映射了不同模板，是否继续？", "ReportMultiExportPlugin_49", "fi-bcm-formplugin", new Object[0]), entry.getKey());
                break;
            }
        }
        if(StringUtils.isNotEmpty(message)){
            // Dispatch is deferred to confirmCallBack under "templateversion_confirm".
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("templateversion_confirm", this));
            canDispatch = false;
        }
        return canDispatch;
    }

    /**
     * 判断方案是否是JQONLINEProduct
     * @param schemeId 集成方案
     * @return boolean
     */
    private boolean isJqOnline(long schemeId){
        boolean flag=false;
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObject product = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", filter.toArray());
        // True only when the scheme's source product number equals the JQ online product number.
        if(product!=null&& IntegrateProductEnum.JQONLINEProduct.getNumber().equals(product.getString("issrc.number"))){
            flag=true;
        }
        return flag;
    }

    private Pair<Map<String, List<String>>, Map<String, Set<String>>> queryMapTemplateVersion(Set<String> exportTemplates, Long isSchemeId) {
        QFilter qf = new QFilter("scheme", "=", isSchemeId);
        // Only mapping rows whose mapping status and effect status are both "1" count.
        qf.and("mappingstatus", "=", "1");
        qf.and("effectstatus", "=", "1"); // 生效的映射平台
        DynamicObjectCollection sheetMapping = QueryServiceHelper.query(
                "bcm_issheetmapping",
                "id,sheetname,mappingstatus,effectstatus,template.number,template.versionnumber,floatmapping",
                new QFilter[] { qf });
        Map<String, List<String>> sheetMap = new HashMap<>(sheetMapping.size());
        Map<String, Set<String>> sheetTemplate = new HashMap<>(16);
        for (DynamicObject object : sheetMapping) {
            String templateNum = object.getString("template.number");
            String sheetNum = object.getString("sheetname");
            // Lists the mapped versions per template for every template in the scheme, not only
            // the exported ones.
            sheetMap.computeIfAbsent(templateNum ,(l)-> new ArrayList<>());
            List<String> verions = sheetMap.get(templateNum);
            String versionNum = object.getString("template.versionnumber");
            verions.add(versionNum);
            sheetTemplate.computeIfAbsent(sheetNum, s->new HashSet<>());
            Set<String> templates = sheetTemplate.get(sheetNum);
            // Sheet sets hold only exported templates, as number and version joined without a
            // separator, for example "T"+"V2" gives "TV2"; this matches the key that checkReport
            // removes. A sheet mapped only to other templates keeps an empty set.
            if(exportTemplates.contains(templateNum)){
                templates.add(templateNum+versionNum);
            }
        }
        return Pair.onePair(sheetMap, sheetTemplate);
    }

    private JqWebResult uploadDataToJqWeb(DynamicObject scheme, List<String> fileUrls) {
        String url = (String) this.getModel().getValue("jqweburl");
        String userName = (String) this.getModel().getValue("jqusername");
        String password = (String) this.getModel().getValue("jqpassword");
        String year = ((DynamicObject) this.getModel().getValue("year")).getString("number");
        String periodNumber = ((DynamicObject) this.getModel().getValue("period")).getString("number");
        long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
        // The period sent is the scheme's source period for the chosen period when the scheme has
        // a matching row; otherwise the period's own number is used.
        for (DynamicObject dyPeriod : scheme.getDynamicObjectCollection("periodentity")) {
            if (dyPeriod.getLong("period.id") == periodId) {
                periodNumber = dyPeriod.getString("srcperiod");
                break;
            }
        }
        Map<String, String> params = new HashMap<>(16);
        params.put("url", url);
        params.put("userName", userName);
        params.put("password", password);
        params.put("jqType", scheme.getString("jqtype"));
        // The file URLs go as a serialised string because the parameter map holds only strings.
        params.put("fileUrls", toByteSerialized(fileUrls));
        params.put("schemeType", scheme.getString("jqschemetype"));
        params.put("scheme", scheme.getString("jqschemename"));
        params.put("year", year);
        params.put("period", periodNumber);
        return uploadDataToJqWeb(params);
    }

    @SDKMark
    public boolean hasJqWebPlugin(String jqType) {
        // Returns false here, so every web panel, credential and upload branch depends on a
        // subclass overriding it.
        return false;
    }

    @SDKMark
    public JqWebResult uploadDataToJqWeb(Map<String, String> params) {
        // Default upload result; closedCallBack shows its message and stops only when that message
        // is non-empty.
        return new JqWebResult();
    }
}
