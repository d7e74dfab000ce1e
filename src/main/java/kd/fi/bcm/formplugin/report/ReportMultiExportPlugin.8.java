package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integrationnew.util.IsRpaSchemeUtil;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.export.csv.ReportExportCsvFileTaskService;

/**
 * Reads the export form's settings, checks organisations, templates and
 * scheme validity, then builds and dispatches the export job.
 */
public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    /**
     * ini规则编码
     */
    protected String iniRuleCode = "";

    protected String fileAddress;

    protected String entityflowstatus;

    /**
     * 是否打包下载
     */
    public boolean isPackDownload = false;

    /**
     * 是否导出ini文件
     */
    protected boolean isExportINI = false;

    /**
     * 是否合并ini文件
     */
    protected boolean isMergeINI = false;

    /**
     * 是否导出xml
     */
    protected boolean isExportXml = false;

    protected boolean isFormatEnum = false;

    /**
     * 组织和JQ组织的映射关系
     */
    Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);

    /**
     * 报表和JQ组织的相交关系
     */
    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);

    String excelfiletype;

    /**
     * fyPeriodPairs
     */
    List<FYPeriodPair> fyPeriodPairs;

    Map<String, DynamicObject> auditMap = new HashMap<>(16);

    Map<String, DynamicObject> processMap = new HashMap<>(16);

    String rptType = null;

    protected DynamicObject startYear;

    protected DynamicObject endYear;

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


    protected String floatdisplay = "0";

    /**
     * 语言
     */
    protected String language = "";

    /**
     * 导出文件类型
     */
    protected String filetype = "3";

    protected static final String defalutDataType = "ERpt#ATTotal";

    /**
     * 报表数据类型
     */
    protected String reportDataType = "ERpt#ATTotal";

    protected String watermark;


    protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);

    /**
     * Validates the form, reads the export settings into fields, builds the export service and
     * either dispatches it at once or stores it and asks the user to confirm first. Every
     * validation failure calls hideLoading before throwing, so the loading mask is not left on
     * screen.
     */
    public void initAndRefreshSpeadReport() {
        getPageCache().remove("downloaded");
        //数据合法性校验
        orgDoc = checkCommonFilterNullValue();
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

        // Excel file type "3" adds its own checks. Start and end must be the same year and period,
        // an enabled integration scheme must be chosen, an organisation flow status must be set,
        // and the scheme must be valid for the start period.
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
            // Only the start year and period are checked here, which is enough because the check
            // above already forces start and end to match.
            if (!TemplateStartPeriodUtil.isRangeForStartPeriod(getModelId(), dates[0], dates[1], isscheme, EntityVersioningUtil.getPeriodFilter(startPeriod.getLong("id")), null)) {
                getView().hideLoading();
                throw new KDBizException(ResManager.loadKDString("当前报表导出期间没有有效集成方案，请检查后再导出。", "ReportMultiExportPlugin_51", "fi-bcm-formplugin", new Object[]{}));
            }
            this.isFormatEnum = isscheme.getBoolean("formatenum");
            checkOrgForJQ(orgDoc);
            this.isPackDownload = true;
            Long isSchemeId = getIsSchemeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");
            //判断是否是Csv导出
            boolean isExportCsv = getView().getControl("filetype") == null ? false : "4".equals(this.getModel().getValue("filetype"));
            if (!isExportCsv) {
                this.fileAddress = (String) this.getModel().getValue("fileaddress");
                //Windows绝对路径格式，不以反斜杠结尾
                String pattern = "^[A-z]:(\\\\[^|><?*\":\\/]*)*(?<!\\\\)$";
                if (StringUtils.isEmpty(this.fileAddress)) {
                    getView().hideLoading();
                    throw new KDBizException(ResManager.loadKDString("请输入文件保存地址。", "ReportMultiExportPlugin_35", "fi-bcm-formplugin", new Object[]{}));
                }
                if (!fileAddress.matches(pattern)) {
                    getView().hideLoading();
                    throw new KDBizException(String.format(ResManager.loadKDString("文件保存地址格式不正确，可以参照例子，例如：%s。", "ReportMultiExportPlugin_36", "fi-bcm-formplugin", new Object[]{}), "D:\\RPA"));
                }
                // INI creation and merging are honoured only when the scheme's source number is
                // "JQ". For any other source both flags stay false whatever the checkboxes say.
                this.isExportINI = "JQ".equals(scheme.get("issrc.number")) && (boolean) this.getModel().getValue("createinifile");
                this.isMergeINI = "JQ".equals(scheme.get("issrc.number")) && (boolean) this.getModel().getValue("mergeinifile");
                this.isExportAttachment = (boolean) this.getModel().getValue("attachment");
            } else {
                this.isExportXml = true;
            }
            // 获取组织和JQ实体直接的映射关系
            IsRpaSchemeUtil.buildJqExportParamMap(getModelId(), isSchemeId, jqOrgMappingsingleMap, reportData2OrgMap);
        }

        this.cyObj_view = (DynamicObject) this.getModel().getValue("currency");
        this.scene_view = (DynamicObject) this.getModel().getValue("scenario");
        this.cslScheme_view = (DynamicObject) this.getModel().getValue("cslscheme");
        unweave = (boolean) this.getModel().getValue("box_unweave");
        rptType = String.valueOf(this.getModel().getValue("reportdata"));
        isCsl = isCsl("bcm_cslreport_list", this.getView().getFormShowParameter().getParentFormId());
        initCurrencyDy();
        initAuditMember(auditMap);
        initSceneDy();
        initProcessMember(processMap);
        //命名规则
        fileruleStr = (String) getPageCache().get("filerule");
        sheetruleStr = (String) getPageCache().get("sheetrule");
        filetxt = (String) getPageCache().get("fileruletxt");
        sheettxt = (String) getPageCache().get("sheetruletxt");
        //ini对应的规则编码
        if (getPageCache().get("iniruleselect") != null) {
            // iniRuleCode keeps its default "" when nothing was cached under "iniruleselect".
            iniRuleCode = (String) deSerializedBytes(getPageCache().get("iniruleselect"));
        }
        //是否打包下载
        this.isPackDownload = (boolean) getModel().getValue("pack_download");
        floatdisplay = (String) getModel().getValue("floatdisplay");
        language = (String) getModel().getValue("language");
        sourcestyle = (String) getModel().getValue("stylesource");
        boolean keepSomeSetting = false;
        // The style source from the form is kept only when floatdisplay is "3". Any other float
        // display forces sourcestyle to "0", and keepSomeSetting is true only in the "3" case.
        if (!floatdisplay.equals("3")) {
            sourcestyle = "0";
        } else {
            keepSomeSetting = true;
            sourcestyle = (String) getModel().getValue("stylesource");
        }
        ReportMultiExportService service = getTaskComsumerService();
        service.setKeepSomeSetting(keepSomeSetting);
        if ("3".equals(excelfiletype)) {
            // For file type "3" the service does not filter organisations down to effective ones.
            service.setFilterEfftiveOrg(false);
        }
        service.setFormulaDownload((boolean) getModel().getValue("isformula"));
        ExportServiceConstructor.buildService(service, this);
        boolean isConcreteCy = Boolean
                .parseBoolean(getPageCache().get("concretecy"));
        service.setConcretecy(isConcreteCy);
        DynamicObjectCollection reportDoc = getModel().getEntryEntity("reportentry");
        // Each report entry row must have a report_number, because its number is read without a
        // null check.
        service.setrNumbers(reportDoc.stream().map(r -> r.getDynamicObject("report_number").getString("number")).collect(Collectors.toList()));
        boolean canDispatch = true;
        if ("3".equals(excelfiletype)) {
            TempReportInfo tempReportInfo = service.getTempReportInfo(getOrgDoc(), getFyPeriodPairs());
            Map<Object, DynamicObject> templateInfo = tempReportInfo.getAllTemps();
            // Template ids are cast to Long, so the keys returned by getAllTemps must be Long
            // values.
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
                // A template that is not the versioned template for the start year and period is
                // skipped. Its number+version key is also removed from every sheet's set, so an
                // unused version neither counts as a sheet conflict nor gets reported as unmapped.
                // Example: with number "T1" and version "2", the key "T1" + "2" is removed.
                if (!id2Right.containsValue(template.getLong("id"))) {
                    sheetTemplate.values().forEach((set) -> {
                        set.remove(number + versionNum);
                    });
                    continue;
                }
                // A usable template is reported when the scheme maps no version, or a different
                // version, of its number.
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
            // A sheet mapped to more than one template replaces the unmapped-version message. Only
            // the first such sheet found is named.
            for (Map.Entry<String, Set<String>> entry : sheetTemplate.entrySet()) {
                if (entry.getValue().size() > 1) {
                    message = String.format(ResManager.loadKDString("当前期间%s sheet页可能映射了不同模板，是否继续？",
                            "ReportMultiExportPlugin_49", "fi-bcm-formplugin", new Object[0]), entry.getKey());
                    break;
                }
            }

            // When a message exists, the service is serialized into the page cache under "service"
            // and dispatch waits for confirmCallBack. Without the cache entry, dispatchService
            // would have nothing to resume.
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
            // Only a Yes result resumes the export. Any other answer leaves the cached service
            // unused.
            if (MessageBoxResult.Yes == evt.getResult()) {
                dispatchService();
            }
        }
    }

    /**
     * 接着分发服务
     */
    private void dispatchService() {
        // Does nothing when no service is cached. The entry is removed after dispatch, so a
        // repeated callback cannot start a second job.
        String serviceStr = (String) getPageCache().get("service");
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
        NewReportMultiExportService service = new NewReportMultiExportService();
        // Relies on excelfiletype and filetype having been read from the form before this call.
        // The CSV task service is used only for file type "3" combined with filetype "4".
        if ("3".equals(excelfiletype) && "4".equals(this.filetype)) {
            return new ReportExportCsvFileTaskService();
        }
        return service;
    }

    /**
     * 后台任务类名
     */
    public String getTaskClassName() {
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
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassName());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        // The serialized service is saved as a bcm_exportparam record under a newly generated
        // global id. The job parameters carry only that long id under "service", so the task has
        // to load the record by id.
        String paramStr = toByteSerialized(service);
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_exportparam");
        long serviceId = GlobalIdUtil.genGlobalLongId();
        dy.set("id", serviceId);
        dy.set("param", paramStr);
        SaveServiceHelper.save(new DynamicObject[]{dy});
        params.put("service", serviceId);
        jobInfo.setParams(params);
        // The job runs under the current language and user, so the task sees the same language and
        // user as the person who started the export.
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        // The close callback id "taskcloseback" is the key this plugin receives when the job form
        // closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, getView(), closeCallBack);
    }

    /**
     * 执行任务
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(true);
        clientJobInfo.setTimeout(14400);
        // The job form is tied to this page and may be sent to the background or stopped. Clicks
        // on it are handled by ReportExportTaskClickPlugin.
        clientJobInfo.setParentPageId(getView().getPageId());
        clientJobInfo.setClickClassName("kd.fi.bcm.formplugin.report.ReportExportTaskClickPlugin");
        JobForm.dispatch(clientJobInfo, view);
    }

}
