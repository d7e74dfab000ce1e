/*
 * Base form plugin for editing and saving multi-tab consolidation reports, and for exporting or
 * previewing them as PDF. Saving runs in two round trips. actionSave runs beforeSaveCheck, saves
 * cell data, runs save rules and data generation, and then asks the client spread control for its
 * JSON. The client calls back actionSaveSpreadJson, which stores the report record and calls
 * endSave to release the page lock. PDF export and print also start from spread JSON that the
 * client sends back, and both clean it with correctSpreadJson. Page-cache flags such as
 * "syncSpreadJsData2SpreadModel", "isClose" and the close-confirm keys carry state between these
 * calls.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatSilentMemImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.GZIPUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * Read directly by correctSpreadJson, while other methods go through getModelId(); it stays 0
     * unless something sets it.
     */
    protected long modelId = 0;
    /**
     * Once checkmodelWhenSave has run on this instance, this is true and later calls return false
     * without validating again.
     */
    private boolean hascheck;

    /**
     * 保存前是否需要查询已有报表记录
     *
     * @return
     */
    protected boolean willBeReferenceReportRecord() {
        return true;
    }


    /**
     * Returns true when saving must be blocked: parameter CM012 is enabled and the period status
     * check for the page's entity, scenario, year and period reports "not open". If CM012 is off,
     * the result is false whatever the period state.
     */
    protected boolean checkPageDimPeriod() {
        Map<DimTypesEnum, Object> commonIds = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> commonNums = this.getCurrentReportCommonParam("number");

        boolean isEnable = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");

        // The entity is passed by number and the scenario, year and period by id, so both
        // page-member maps are read; the casts assume those map entries hold String and Long
        // values.
        boolean isOpen = PeriodSettingHelper.checkPeriodStatus(this.getModelId(), (String) commonNums.get(DimTypesEnum.ENTITY),
                (Long) commonIds.get(DimTypesEnum.SCENARIO), (Long) commonIds.get(DimTypesEnum.YEAR), (Long) commonIds.get(DimTypesEnum.PERIOD), "datastatus");

        return isEnable && !isOpen;
    }


    /**
     * Every path that ends a save, whether it fails, is blocked or succeeds, goes through here so
     * that the loading mask is hidden and the report lock held for this page id is released.
     */
    protected void endSave() {
        this.getView().hideLoading();
        BcmDLockUtil.unLockOpenReportWhenSave(this.getView().getPageId());

    }

    protected void actionSave() {

        // beforeSaveCheck returns true when saving must stop, and it has already called endSave on
        // that path.
        if (this.beforeSaveCheck()) return;
        calculateNewrptinfoFormulas();

        // 保存数据
        boolean sucess = saveData(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin"));
        // If the cell data is not saved, nothing after this point runs: no rules, no generation,
        // and no spread JSON round trip.
        if (!sucess) {
            endSave();
            return;
        }

        // 更新保存数据的状态
        this.setModified(false);

        // 执行保存规则
        boolean hasExecRule = this.execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);

        // 生成本期或累计数据及期初结转数据
        boolean hasGenData = this.generateDataOfCurrPeriodOrYDT();
        // All three steps always run; their results are only combined afterwards to decide whether
        // a refresh is needed.
        boolean hasGenBeginPeriodData = this.generateBeginPeriodCarry();

        String selectKey = this.getPageCache().get("tabkey_selected");
        String currentKey = this.getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();

        // The refresh is done only when no tab selection is cached or the cached tab is the
        // current one. For example, if the user has already moved to another tab, the report on
        // screen is not reloaded here.
        if (selectKey == null || selectKey.equals(currentKey)) {
            // 规则执行或数据生成后刷新当前页签报表
            if (hasExecRule || hasGenData || hasGenBeginPeriodData) {
                // When the save came from the "confirm save and close tab" flow, the refresh is
                // skipped because the tab is about to close.
                if (!this.isTrueFlagInCache("is_confirmsave_closetab")) {
                    this.refreshReport();
                    // 将模型中的单元格值更新到界面
                    this.updateClientSpreadValues();
                }
            }
        }

        // A conversion that was waiting on a confirm before the save is run now, and its flag is
        // cleared so it runs only once.
        if (this.isTrueFlagInCache("before_convert_change_confirm")) {
            doConvert();
            this.getPageCache().remove("before_convert_change_confirm");
        }
        this.cacheSpreadModel();
        afterSaveReportData();
        // Sends the request to the client; the save ends later in the callback named by
        // getSaveSpreadJsonMethodName.
        this.invokeSaveSpreadJsonEvent();
    }

    /**
     * Returns true to abort the save. Some blocking cases throw KDBizException instead; each
     * blocking path calls endSave first.
     */
    protected boolean beforeSaveCheck() {
        cacheOrgNum();
        if (checkmodelWhenSave()) {

            endSave();
            return true;
        }
        // The "isClose" page-cache flag is set only when the period is closed and is removed on
        // every other path that gets past this check.
        if (checkPageDimPeriod()) {
            endSave();
            this.getView().getPageCache().put("isClose", "true");
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return true;
        }
        this.getView().getPageCache().remove("isClose");

        // 只有编制中和打回状态的报表可以保存
        DynamicObject record = null;
        // A report with no stored record may be saved. An existing record must be in WEAVING or
        // BACK status; any other status throws.
        if (this.willBeReferenceReportRecord()) {
            record = this.queryReportRecord(commonFilterMap());
            if (record != null) {
                if (!ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
                    endSave();
                    throw new KDBizException(
                            ResManager.loadKDString("只有编制中或者打回状态的报表才可以保存。", "AbstractMultiReportPlugin_139", "fi-bcm-formplugin"));
                }
            }
        }

        // 判断组织流程状态
        OrgFlowArchiveStatus orgCommit2Archive = this.checkECSubmitStatus();

        // Archiving of the stage is checked before the flow status, so an archived stage shows its
        // own message even when the flow is also committed.
        if (orgCommit2Archive.isStageArchive) {
            endSave();
            this.getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，不允许保存。", "AbstractMultiReportPlugin_855", "fi-bcm-formplugin"));
            return true;
        }
        if (orgCommit2Archive.isFlowCommit || orgCommit2Archive.isFlowArchive) {
            endSave();
            this.getView().showTipNotification(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许保存。", "AbstractMultiReportPlugin_140", "fi-bcm-formplugin"));
            return true;
        }
        if (!this.checkCSTECanEdit()) {
            endSave();
            throw new KDBizException(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可保存。", "AbstractMultiReportPlugin_141", "fi-bcm-formplugin"));
        }
        if (this.checkIsExcute()) {
            endSave();
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不允许保存。", "AbstractMultiReportPlugin_206", "fi-bcm-formplugin"));
        }

        return false;
    }

    /**
     * Asks the client spread for its JSON. The client replies through "invokeAction" to the method
     * named here, which subclasses can change by overriding getSaveSpreadJsonMethodName.
     */
    public void invokeSaveSpreadJsonEvent() {
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", this.getSaveSpreadJsonMethodName());
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    /**
     * Same request as the save, but the caller picks the callback method, for example exportPDF or
     * printPDF.
     */
    public void invokeExportPDFEvent(String method) {
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", method);
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    /**
     * Renders the cleaned spread JSON to PDF bytes, puts them in the temp file cache under the
     * template name, and starts a browser download.
     */
    public void exportPDF(String json) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream out = null;
        try {

            String spreadjson = correctSpreadJson(json);
            out = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(spreadjson);
            String pdfURL = cache.saveAsUrl(this.getTemplateModel().getName() + ".pdf", out.toByteArray(), 100);
            downloadFile(pdfURL, "bcm_report_list", "47150e89000000ac");
            writeOpLog(OpItemEnum.EXPORTPDF.getName(), ResultStatusEnum.SUCCESS.getName(), this.getEntityNumber());

        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("GcExCel不支持，请联系研发分析。", "AbstractMultiReportPlugin_850", "fi-bcm-formplugin"));

        } finally {
            try {
                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }

        }

    }


    /**
     * The client payload skips its first six characters, then is Base64-decoded and
     * GZIP-uncompressed. The bytes become a String using the platform default charset. A payload
     * shorter than six characters throws here.
     */
    private String correctSpreadJson(String json) {
        String spreadjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))));

        // 判断是否清除过滤条件
        if (!ConfigServiceHelper.getBoolParam(this.modelId, "isRemoveFilter") && spreadjson.contains("rowFilter")) {
            // OrderedField keeps the original key order when the JSON is written back.
            JSONObject obj = JSONObject.parseObject(spreadjson, Feature.OrderedField);
            JSONObject sheets = ((JSONObject) obj.get("sheets"));
            Iterator<Map.Entry<String, Object>> it = sheets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> k = it.next();
                JSONObject sheet = (JSONObject) k.getValue();
                sheet.remove("rowFilter");
            }
            spreadjson = obj.toJSONString();
        }
        return spreadjson;
    }

    /**
     * Renders the PDF like exportPDF but, instead of a download, copies it from the temp cache
     * into the attachment file service and opens it in the bcm_printpreview form.
     */
    public void printPDF(String json) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream out = null;
        try {
            String spreadjson = correctSpreadJson(json);

            out = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(spreadjson);
            String pdfURL = cache.saveAsUrl(this.getTemplateModel().getName() + ".pdf", out.toByteArray(), 100);
            RequestContext rc = RequestContext.getOrCreate();
            InputStream inputStream = cache.getInputStream(pdfURL);
            // A random UUID is appended to the form id so that each preview gets its own export
            // file name.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(),
                    this.getView().getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId() + UUID.randomUUID().toString(), "preview");
            FileService service = FileServiceFactory.getAttachmentFileService();
            pdfURL = service.upload(new FileItem("preview", path + ".pdf", inputStream));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_printpreview");
            // Opens the preview as a new tab of the main page; the page loads the PDF from the
            // attachment preview URL passed in "src".
            XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
            showParameter.setShowTitle(false);
            showParameter.getCustomParams().put("src", UrlService.getAttachmentPreviewUrl(pdfURL));
            this.getView().showForm(showParameter);

        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("GcExCel不支持，请联系研发分析。", "AbstractMultiReportPlugin_850", "fi-bcm-formplugin"));

        } finally {
            try {
                if (out != null) {
                    out.close();
                }

            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }

        }
    }

    public String getSaveSpreadJsonMethodName() {
        return "actionSaveSpreadJson";
    }

    /**
     * Second half of the save, called by the client with the spread JSON. The report record is
     * queried again at this point and is updated or created from the JSON.
     */
    public void actionSaveSpreadJson(String spreadJson) {

        DynamicObject record = null;
        if (this.willBeReferenceReportRecord()) {
            // 查询已有报表记录
            record = this.queryReportRecord(commonFilterMap());
        }

        saveReportRecord(spreadJson, record);
        endSave();
        afterSaveReportData();

        // A close that was waiting on the save confirm is done only now, after the record is
        // stored, and its flag is then cleared.
        if (this.isTrueFlagInCache("isClosePageConfirm")) {
            this.getView().close();
            this.getPageCache().remove("isClosePageConfirm");
        }

    }

    /**
     * Finds duplicate floating rows (or columns) in dynamic reports. A duplicate is two lines of
     * the same base point that have the same members in every floated, visible dimension. The
     * method shows a message and returns true when any are found.
     */
    private boolean checkExistsReappearCross() {

        if (DynamicUtils.isDynamicReport(this.getSpreadModel())) {
            Map<String, Integer> crossDims = new HashMap<>(16);
            StringBuilder sb = new StringBuilder();
            StringBuilder warmMsg = new StringBuilder();
            for (PositionInfo p : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (p.isFloatPosition()) {
                    for (BasePointInfo basePoint : p.getBasePoints()) {
                        SeqLogicImpl sl = new SeqLogicImpl(basePoint);
                        // 配置序号的单元格不做验证
                        if (StringUtils.isNotEmpty(sl.getDimnumber())) continue;
                        // The dynamic range is an "A1:B2" style area; pos2XY gives [column, row]
                        // as 0-based indexes, judging by how the results are used in getCell
                        // below.
                        String[] range = basePoint.getDynaRange().split(":");
                        int[] startXY = ExcelUtils.pos2XY(range[0]);
                        int[] endXY = ExcelUtils.pos2XY(range[1]);
                        // Keys are cleared for each base point, so the same members in two
                        // different base points are not reported.
                        crossDims.clear();
                        List<BasePointInnerLineInfo> baseInfos = basePoint.getBasePointInnerLineInfo();
                        // Mode 2 floats by rows: each row in the range is one line, and a
                        // dimension's cell is offset by column from the range start. Other modes
                        // float by columns.
                        if (this.getSpreadModel().isHorizon() == 2) {
                            for (int r = startXY[1]; r <= endXY[1]; r++) {
                                sb.setLength(0);
                                boolean isFloatAllInput = true;
                                for (BasePointInnerLineInfo line : baseInfos) {
                                    if (!line.isFloated() || line.isIshide()) continue;
                                    Cell cell = this.getEffectiveSheet().getCell(r, startXY[0] + line.getOffset());

                                    // A MYCOMPANY line filled from another field ("numberfrom")
                                    // whose value has changed is left out of the key.
                                    if (DimTypesEnum.MYCOMPANY.getNumber().equals(line.getDimension().getNumber()) &&
                                            org.apache.commons.lang3.StringUtils.isNotEmpty(line.getNumberfrom()) && cell.getUserObject("numberfrom") != null && cell.isChangeVal()) {
                                        continue;
                                    }

                                    // A line whose considered cells all have members gets a key
                                    // joined by "|", for example "1001|CNY|". Any empty cell
                                    // excludes the whole line from the check.
                                    if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty()) {
                                        for (IDimMember m : cell.getMemberFromUserObject()) {
                                            sb.append(m.getNumber()).append("|");
                                        }
                                    } else {
                                        isFloatAllInput = false;
                                    }
                                }
                                if (isFloatAllInput && sb.length() > 0) {
                                    // The map holds the 1-based index of the first line seen with
                                    // each key. For example, 0-based rows 4 and 7 with the same
                                    // key give "row 5 and row 8".
                                    if (crossDims.containsKey(sb.toString())) {
                                        warmMsg.append(String.format(ResManager.loadKDString("第%1$d行与%2$d行浮动项重复。",
                                                        "AbstractMultiReportPlugin_137", "fi-bcm-formplugin"),
                                                crossDims.get(sb.toString()), r + 1));
                                    } else {
                                        crossDims.put(sb.toString(), r + 1);
                                    }
                                }
                            }
                        } else {
                            for (int c = startXY[0]; c <= endXY[0]; c++) {
                                sb.setLength(0);
                                boolean isFloatAllInput = true;
                                for (BasePointInnerLineInfo line : baseInfos) {
                                    if (!line.isFloated() || line.isIshide()) continue;
                                    // Same as the row branch, but columns are the lines and each
                                    // dimension's cell is offset by row.
                                    Cell cell = this.getEffectiveSheet().getCell(startXY[1] + line.getOffset(), c);

                                    if (DimTypesEnum.MYCOMPANY.getNumber().equals(line.getDimension().getNumber()) &&
                                            org.apache.commons.lang3.StringUtils.isNotEmpty(line.getNumberfrom()) && cell.getUserObject("numberfrom") != null && cell.isChangeVal()) {
                                        continue;
                                    }

                                    if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) {
                                        isFloatAllInput = false;
                                        continue;
                                    }
                                    for (IDimMember m : cell.getMemberFromUserObject()) {
                                        sb.append(m.getNumber()).append("|");
                                    }
                                }
                                if (isFloatAllInput && sb.length() > 0) {
                                    if (crossDims.containsKey(sb.toString())) {
                                        warmMsg.append(String.format(ResManager.loadKDString("第%1$s列与%2$s列浮动项重复。", "AbstractMultiReportPlugin_827", "fi-bcm-formplugin"), crossDims.get(sb.toString()), c + 1));
                                    } else {
                                        crossDims.put(sb.toString(), c + 1);
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // Removing the sync flag on failure is done on every failing path of the save checks,
            // not only here.
            if (warmMsg.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("出现重复浮动项填报，请检查。", "AbstractMultiSheetPlugin_22", "fi-bcm-formplugin"), warmMsg.toString(),
                        MessageTypes.Default);
                this.getPageCache().remove("syncSpreadJsData2SpreadModel");
            }
            return warmMsg.length() > 0;
        }
        return false;
    }

    /**
     * 保存时存在的校验
     */
    protected boolean checkmodelWhenSave() {
        boolean isRepeat = false;

        // 只校验一次
        if (this.hascheck) {
            return isRepeat;
        }
        this.hascheck = true;

        // checkAndSaveMember reports its problem by throwing KDBizException; the message is shown
        // and the save is aborted by returning true.
        try {
            FloatSilentMemImpl.checkAndSaveMember(this.getModelId(), this.getSpreadModel());
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            this.getPageCache().remove("syncSpreadJsData2SpreadModel");
            return true;
        }

        // 缓存报表模型
        this.cacheSpreadModel();

        // The sequence helper is built for the whole model, using the page's float direction and
        // the second value of getRealOrgInfo().
        SeqLogicImpl sl = new SeqLogicImpl(this.getSpreadModel(), this.getModelId(),
                FloatLogicImpl.isDirectHoriz(this.getPageCache()),
                this.getRealOrgInfo().p2);

        Boolean haveSeq = true;
        findSeq:
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bs : ps.getBasePoints()) {
                for (BasePointInnerLineInfo line : bs.getBasePointInnerLineInfo()) {
                    if (line.isSeq()) {
                        haveSeq = true;
                        break findSeq;
                    }
                }

            }
        }

        isRepeat = this.checkExistsReappearCross();
        // When a sequence dimension is set, sequence numbers are filled back before the duplicate
        // result is acted on. Duplicates are reported before a shortage of sequence numbers.
        if (StringUtils.isNotEmpty(sl.getDimnumber()) && haveSeq) {
            boolean isFix = sl.fillBackSeq();
            if (isRepeat) {
                this.getPageCache().remove("syncSpreadJsData2SpreadModel");
                return isRepeat;
            }
            // fillBackSeq returning false means there are not enough sequence numbers for the
            // floating lines, so the save is aborted.
            if (!isFix) {
                this.getView().showTipNotification(ResManager.loadKDString("序号不足。", "AbstractMultiReportPlugin_143", "fi-bcm-formplugin"));
                this.getPageCache().remove("syncSpreadJsData2SpreadModel");
                return true;
            }
        }
        return isRepeat;
    }

}
