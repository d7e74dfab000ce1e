/*
 * Routes toolbar clicks on a report page to save, calculation, data collection, status changes,
 * unit changes, exports, linking and floating-area display, after first running shared guards.
 * Status actions (complete, cancel completion, commit, send back, and their batch forms) store a
 * localized operation name under "opName" in the page cache, run the action, then set the
 * list-refresh flag, refresh the status bar and restyle the spread. Data collection runs a fixed
 * chain of dimension, archive, ledger-closing and running-state checks before collecting. The
 * formula-aware Excel export is a two-step round trip: the client is asked for its spread JSON,
 * and exportExcelTakeFormula later receives it, rebuilds a workbook, writes the formulas back and
 * offers it as a download.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import com.grapecity.documents.excel.IRange;
import com.grapecity.documents.excel.IWorksheet;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.helper.ReportLinkDataTraceHelper;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.DataCollectUtils;
import kd.fi.bcm.spread.util.GZIPUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * @Description: 报表的Plugin子类，实现各功能菜单的逻辑
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage,IIncreaseReportTab,IActiveReportTab, BeforeF7SelectListener {

    /**
     * Five dimension types handed to checkDimType during data collection; if that check returns
     * false, collection stops silently.
     */
    private static DimTypesEnum[] CHECKDIMTYPS = new DimTypesEnum[]{
            DimTypesEnum.CHANGETYPE, DimTypesEnum.INTERCOMPANY,
            DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP
    };

    /**
     * Page cache key; cancelling completion and sending a report back both set it to "false" just
     * before the client sheet is unlocked.
     */
    public String NOT_UNIT_SHEET_LOCK = "notUnitSheetLock";

    /**
     * 工具条 事件
     *
     * @param evt
     */

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs first and check-cell marks are cleared for every toolbar key,
        // before any key-specific work.
        super.itemClick(evt);
        clearCellMark4Chk(null);
        String itemKey = evt.getItemKey();

        if (getView().getEntityId().equals("bcm_executetask") && "btn_close".equals(itemKey)) {
            getView().close();
            return;
        }

        // Keys that change report data or status, and so must be blocked when the organisation's
        // data period is closed or not yet open.
        List<String> itemKeys = Lists.newArrayList("btn_commit", "btn_weaving", "btn_complete", "btn_back",
                "btn_allcomplete", "btn_allweaving", "btn_allcommit", "btn_allback", "btn_convert", "btn_datacollect",
                "btn_checkupchk","btn_schemecollec","btn_ybcarried","btn_copyhis");
        if (itemKeys.contains(itemKey)) {
            // The period guard returns before tracing and before the switch, so a blocked click
            // records no trace span.
            if (checkPeriodCanNotSave()) {
                getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                        "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
                return;
            }
        }

        // Both spans are created and closed at once by try-with-resources; they only record that
        // the item was clicked and do not time the action below.
        try (MemSpanTrace span = MemSpanTrace.create("bcm_event_" + itemKey, "itemClick"); TraceSpan ts = Tracer.create("bcm_event_" + itemKey, "itemClick")) {
            ts.addTag("itemClick", itemKey);
        }
        String opName = "";
        // Task type read from the page cache; type "5" switches saving to actionSaveNotFin instead
        // of the normal sync-and-save.
        String tasktype = getPageCache().get("tasktype");

        switch (itemKey) {
            case "btn_save_cwp":
                checkPerm("btn_save", "bcm_cslreportprocess");
                // Big-data reports end the click here, after the permission check but before any
                // save.
                if (isBigData()) {
                   return;
                }
                boolean check = checkCwp(getModelId(), false, true);
                // When checkCwp passes there is no break, so control falls through into the
                // "btn_save" case and performs the normal save.
                if (!check) return;
            case "btn_save": //保存
                if("5".equals(tasktype)){
                	actionSaveNotFin();
                }else{
                	syncDataAndSave();
                }
                break;
            case "btn_calculate":
                // Calculation reloads the report and then reapplies spread styling for all cells
                // (null argument).
                refresh();
                controlSpreadStyle(null);
                break;
            //数据采集
            case "btn_datacollect_merge":
            case "btn_datacollect":
                // Collection runs through a confirm that may first clear data;
                // invokeDataCollectEvent is passed as the action, and "bcm_confirm_getdata" is the
                // close-callback key.
                DataCollectUtil.datacollectWithConfirmClearData(getModelId(), getView(), new CloseCallBack(this, "bcm_confirm_getdata"),
                        () -> invokeDataCollectEvent());
                setReportStausBar(null);
                break;
            case "btn_complete": //编制完成 一 单张
                if (checkSelectTabIsSave()) {
                    //判断报表当前是否新增态 先保存上活动sheet
                    if (getReportRecord(tasktype) == null) {
                        getPageCache().put("afsa_cmp", "true");
                        syncDataAndSave();
                        return;
                    }else {
                        complete();
                    }
                }
                break;
            case "btn_allcomplete": //编制完成 二 全表
                opName = ResManager.loadKDString("批量编制完成", "AbstractMultiReportPlugin_72",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                if (checkSelectTabIsSave()) {
                    // Batch completion only moves reports that are in WEAVING or BACK status to
                    // COMPLETE, and only when the selected tab passes checkSelectTabIsSave.
                    actionAllCompleteReport(new ReportStatusEnum[]{ReportStatusEnum.WEAVING, ReportStatusEnum.BACK}, ReportStatusEnum.COMPLETE);
                    setRefreshListFlag();
                }
                break;
            case "btn_weaving": //取消编制完成 一 单张
                opName = ResManager.loadKDString("取消编制完成", "AbstractMultiReportPlugin_73",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                actionWeavingReport("btn_weaving", null);
                setRefreshListFlag();
                setReportStausBar(null);
                // After completion is cancelled the sheet is editable again, so the lock flag is
                // cleared and the active sheet is unlocked on the client.
                getPageCache().put(NOT_UNIT_SHEET_LOCK, "false");
                SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
                        Collections.singletonList(getEffectiveSheet().getSheetName()));
                controlSpreadStyle(null);
                break;
            case "btn_allweaving": //取消 编制完成 二
                opName = ResManager.loadKDString("批量取消编制完成。", "AbstractMultiReportPlugin_74",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                actionAllWeaving(new ReportStatusEnum[]{ReportStatusEnum.COMPLETE}, ReportStatusEnum.WEAVING);
                setRefreshListFlag();
                setReportStausBar(null);
                controlSpreadStyle(null);
                break;
            case "btn_commit": // 上报 一 单张
                // When model parameter "CM037" is true, commit goes through actionCommitOrCallback
                // and skips the opName, refresh flag, status bar and styling steps below.
                if (ConfigServiceHelper.getBoolParam(getModelId(), "CM037")) {
                    actionCommitOrCallback("commit_callback");
                    break;
                }
                opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                actionCommitReport("btn_commit", null);
                setRefreshListFlag();
                setReportStausBar(null);
                controlSpreadStyle(null);
                break;
            case "btn_allcommit": // 批量上报 二
                opName = ResManager.loadKDString("批量上报", "AbstractMultiReportPlugin_76",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                setRefreshListFlag();
                // Only reports in COMPLETE status are moved to COMMIT; unlike the other batch
                // actions, the refresh flag is set before the action runs.
                actionSetReportCommit(new ReportStatusEnum[]{ReportStatusEnum.COMPLETE}, ReportStatusEnum.COMMIT);
                setReportStausBar(null);
                controlSpreadStyle(null);
                break;
            case "btn_back": //打回 一 单张
                if (ConfigServiceHelper.getBoolParam(getModelId(), "CM037")) {
                    // Member permission is checked in both the "CM037" branch and the normal
                    // branch, so it always runs before any send-back.
                    checkMemberPerm();
                    actionCommitOrCallback("sendback_callback");
                    break;
                }
                checkMemberPerm();
                opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                actionBackReport("btn_back", null);
                setRefreshListFlag();
                setReportStausBar(null);
                getPageCache().put(NOT_UNIT_SHEET_LOCK, "false");
                SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
                        Collections.singletonList(getEffectiveSheet().getSheetName()));
                controlSpreadStyle(null);
                //打回后重新释放公式取数按钮，允许重新取数
                setRPTEnable(true,"btn_datacollect");
                break;
            case "btn_allback": //批量打回 二
                checkMemberPerm();
                opName = ResManager.loadKDString("批量打回", "AbstractMultiReportPlugin_78",
                        "fi-bcm-formplugin");
                getPageCache().put("opName", opName);
                // Batch send-back moves only COMMIT reports to BACK.
                actionAllBack(new ReportStatusEnum[]{ReportStatusEnum.COMMIT}, ReportStatusEnum.BACK);
                setRefreshListFlag();
                setReportStausBar(null);
                controlSpreadStyle(null);
                break;
            case "btn_checkupchk": // 勾稽检查
                // With unsaved data and permission, the user must confirm (callback
                // "chkcheck_confirm") that results will use the saved history; otherwise the check
                // runs at once.
                if (needAutoSave() && isHasPerm()){
                    this.showConfirm(ResManager.loadKDString("报表数据未保存，将按照历史数据生成勾稽结果，是否继续执行？", "AbstractMultiReportPlugin_267", "fi-bcm-formplugin"), "chkcheck_confirm");
                    return;
                }
                this.actionCheckUpChk(true);
                setRefreshListFlag();
                setReportStausBar(null);
                break;
            case "btn_ybcarried":
                this.actionYbCarried();
                break;
            case "btn_alltaskcompleted":
                TreeView tree0 = (TreeView) this.getControl("tasktree");
                Map<String, Object> focusnode0 = tree0.getTreeState().getFocusNode();
                // Task marking needs a focused tree node whose parentid is not "0", so top-level
                // nodes and an empty focus do nothing.
                if (focusnode0 != null && !"0".equals(focusnode0.get("parentid"))) {
                    markTaskComplete(false);
                }
                break;
            case "btn_alltaskuncompleted":
                TreeView tree1 = (TreeView) this.getControl("tasktree");
                Map<String, Object> focusnode1 = tree1.getTreeState().getFocusNode();
                if (focusnode1 != null && !"0".equals(focusnode1.get("parentid"))) {
                    markCancelTaskComplete(false);
                }
                break;
            case "floatmember":
                floatMemberClickEvent();
                break;
            case "export_pdf":
                invokeExportPDFEvent("exportPDF");
                break;
            case "print_pdf":
                invokeExportPDFEvent("printPDF");
                break;
            case "btn_convert": //货币换算
                // Unsaved changes raise a save prompt whose callback
                // "before_convert_change_confirm" decides what follows; conversion runs directly
                // only when nothing has changed.
                if(isModified()){
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？",
                            "AbstractMultiReportPlugin_82", "fi-bcm-formplugin"),
                            "before_convert_change_confirm");
                    break;
                }
                doConvert();
                break;
            case "allclean":
                actionAllClean();
                break;
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit7":
            case "btn_unit8":
                // Each unit key ends in its unit size digit, which invokeUnitChangeClickEvent
                // parses from the key.
                invokeUnitChangeClickEvent(itemKey);
                break;
            case "btn_copyhis":
                actionCopyHis();
                break;
            case "linkgl":
            case "linkdetailaccount":
            case "linkcashflow":
                linkData(itemKey);
                break;
            case "linkquery":
                ReportLinkDataTraceHelper.linkData(this);
                break;
            case "bar_txtfloat":
            case "bar_nullzerofloat":
            case "bar_floatarea":
                // The text, null/zero and floating-area filters call hideArea with false, while
                // "bar_allfloat" below passes true.
                FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), false);
                break;
            case "bar_allfloat":
                FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), true);
                // Showing all floating rows resets "isTop" to "0" in both the page cache and the
                // thread cache before the refresh, so the refresh reads the reset value.
                getPageCache().put("isTop", "0");
                ThreadCache.put("isTop", "0");
                itemClickFresh();
                break;
            case "btn_showdim":
                setDimVisible(true);
                // The dimension panel choice is also saved as a user preference under "isShowDim".
                saveUserSelect("isShowDim", true);
                break;
            case "btn_hidedim":
                setDimVisible(false);
                saveUserSelect("isShowDim", false);
                break;
            default:
                break;
        }
    }

    public void invokeDataCollectEvent() {
        // Read once and passed to every check below, so all of them apply the same
        // with-or-without-dimension input setting.
        boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(getModelId(), "isConInputWithOutDim");
        // Each check runs in order and the first failure ends collection without throwing; the
        // archive checks after them throw instead.
        if(isBydimAndNotLeaf()){
            return;
        }
        if(!checkAtIsEntityInput(isConInputWithDim)){ //取数方式
            return;
        }
        if(!checkAtCurrency(isConInputWithDim)){ //币种
            return;
        }
        if (!checkAtProcess(isConInputWithDim)) { //流程
            return;
        }
        if (!checkAtUserDefine(isConInputWithDim)){ //自定义
            return;
        }
        if(!checkDimType(CHECKDIMTYPS, isConInputWithDim)){ //五类维度
            return;
        }

        // 归档不允许公式取数
        OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
        if (orgCommit2Archive.isStageArchive) {
            throw new KDBizException(ResManager.loadKDString("当前情景财年期间已归档，不允许公式取数。", "AbstractMultiReportPlugin_853",
                                                             "fi-bcm-formplugin"));
        }

        //组织流程归档管控
        if (orgCommit2Archive.isFlowCommit || orgCommit2Archive.isFlowArchive) {
            throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许公式取数。", "AbstractMultiReportPlugin_201",
                                                             "fi-bcm-formplugin"));
        }

        //取数时期间管理判断 非会计期间 给提示
        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("number");
        String error = null;
        try {
            // Ledger-closing is checked only when the template enables it; a thrown KDBizException
            // stops collection with a tip, but a returned error message is only shown and
            // collection goes on.
            if (getTemplateModel().isGlBookClosing()) {
                error = DataCollectUtils.checkGlBookClosing(getModelId(), (String) params.get(DimTypesEnum.ENTITY),
                        (String) params.get(DimTypesEnum.SCENARIO),
                        (String) params.get(DimTypesEnum.YEAR), (String) params.get(DimTypesEnum.PERIOD));
            }
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
            return;
        }
        if (error != null) {
            getView().showTipNotification(error);
        }
        // A collection already running for this report blocks a new one and shows a wait dialog
        // instead.
        if(checkIsExcute()){//检查公式取数在执行中
            String msg = null;
            //当前报表在公式取数菜单中处于执行中状态，不可执行当前操作。%s可尝试重置执行状态后重试。
            List<MessageBoxLink> msgLinkList = new ArrayList<>();
            MessageBoxLink msgLink = new MessageBoxLink();
            //点击此处跳转
            msgLink.setText(ResManager.loadKDString("点击此处跳转","AbstractMultiReportPlugin_208",
                    "fi-bcm-formplugin"));
            msgLink.setValue("clickthis");
            msgLinkList.add(msgLink);
            // "#{0}" is put into the %s slot so the message box can place the "clickthis" link
            // inside the text; the click comes back through the "datacollect_redirect" listener.
            msg = String.format(ResManager.loadKDString("当前报表在公式取数菜单中处于执行中状态，不可执行当前操作。%s可尝试重置执行状态后重试。",
                    "AbstractMultiReportPlugin_209", "fi-bcm-formplugin"), "#{0}");
            getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait,
                    new ConfirmCallBackListener("datacollect_redirect", this));
            return;
        }
        //取数前按全部浮动处理浮动区域
        FloatLogicImpl.hideArea(getSpreadModel(),"bar_allfloat",getClientViewProxy(),true);

        actionDataCollect();
    }

    public void invokeUnitChangeClickEvent(String itemKey) {
        // The first eight characters, "btn_unit", are removed, so "btn_unit6" gives 6 and
        // "btn_unit0" gives 0; a key without a trailing number would make parseInt throw.
        int newUnitSize = Integer.parseInt(itemKey.substring(8));
        // The old unit is read before putUserObject replaces it, since the reload path needs both
        // values.
        int oldUnitSize = getReportUnitInfo();

        getEffectiveSheet().putUserObject("dataunit", newUnitSize);
        changeDataUnitDisplay();
        writeDataUnitLog();

        // Without save-by-dimension the old size is cached under "oldunitsize" for
        // invokeUnitChangeEvent to reload values; with it, only the client values are updated in
        // place. Both paths then cache the spread model.
        if (!this.getTemplateModel().isSaveByDim()) {// 按维度存值下，不重载数据
            Map<String, String> cache = new HashMap<>(2);
            cache.put("oldunitsize", oldUnitSize + "");
            getPageCache().put(cache);
            invokeUnitChangeEvent();
            cacheSpreadModel();
        } else {
            updateClientValuesWhenUnitChange();
            cacheSpreadModel();
        }
    }

    public void invokeExportEvent(String bizEntityNum) {
        Map<String, Object> map = new HashMap<>(16);
        // The client exports the "report" spread itself, with the template name as the file name;
        // the server only writes the log using the template number and name.
        map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), getTemplateModel().getName());
        SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "report", map);

        Object number = getTemplateModel().getNumber();
        Object name = getTemplateModel().getName();
        this.writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_80",
                "fi-bcm-formplugin"),
                String.format(ResManager.loadKDString("“%1$s %2$s”,导出成功。",
                        "AbstractMultiReportPlugin_81", "fi-bcm-formplugin"), number, name), bizEntityNum);
    }

    public void invokeExportEventAddFormula() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        // The invokemethod value names exportExcelTakeFormula, which is the method that receives
        // the spread JSON once the client returns it through "invokeAction".
        params.put("invokemethod", "exportExcelTakeFormula");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(),"report",params);
    }
    /**
     * 导出公式取数的Excel
     * @param spreadJson
     */
    public void exportExcelTakeFormula(String spreadJson) {
        // The first six characters of the payload are skipped, the rest is Base64-decoded and
        // gunzipped, then turned back into a string before being parsed into a workbook.
        spreadJson =  new String( GZIPUtils.uncompress( Base64.getDecoder().decode( spreadJson.substring( 6 ) ) ) );
        Workbook workbook = kd.fi.bcm.spread.util.SpreadUtils.getWorkbook(spreadJson);
        if(workbook==null){
            return;
        }
        //获取表单
        for(IWorksheet worksheet:workbook.getWorksheets()){
            IRange usedRange = worksheet.getUsedRange();
            if(usedRange==null){
                continue;
            }
            // The same i and j index both the worksheet's used range and the effective sheet, so
            // formula cells are matched by position; for each worksheet the formulas come from the
            // effective sheet.
            for (int i = 0; i < usedRange.getRows().getCount() ; i++) {
                for (int j = 0; j < usedRange.getColumns().getCount(); j++) {
                    Cell cell = this.getEffectiveSheet().getCell(i, j);
                    //有公式的才需要
                    if(cell.getFormula()!=null && !cell.getFormula().isEmpty() ){
                        IRange cellWorkbook = usedRange.get(i, j);
                        handleFormulaCell(cell, cellWorkbook);
                    }
                }
            }
        }
        ByteArrayOutputStream spreadJsonOut = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(workbook, SaveFileFormat.Xlsx);
        // The download is skipped without any message if the xlsx stream is empty or the workbook
        // has no first worksheet.
        if(org.apache.commons.lang3.ObjectUtils.isEmpty(spreadJsonOut)
                || org.apache.commons.lang3.ObjectUtils.isEmpty(workbook.getWorksheets())
                || workbook.getWorksheets().get(0)==null){ return;}
        // The temporary file is named after the first worksheet with the xlsx extension, and its
        // URL is handed to downloadFile.
        String pdfURL = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(workbook.getWorksheets().get(0).getName() + "." + XSSFWorkbookType.XLSX.getExtension(),
                        spreadJsonOut.toByteArray(), 5000);
        this.downloadFile(pdfURL,"bcm_report_list","47150e89000000ac");
        Object number = getTemplateModel().getNumber();
        Object name = getTemplateModel().getName();
        this.writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_508",
                "fi-bcm-formplugin"),
                String.format(ResManager.loadKDString("“%1$s %2$s”,导出成功。",
                        "AbstractMultiReportPlugin_509", "fi-bcm-formplugin"), number, name));
    }
    private void handleFormulaCell(Cell cell, IRange cellWorkbook) {
        // The formula is lowercased with Locale.ENGLISH so the Excel-only check does not depend on
        // the server locale; only formulas that fail that check are replaced with the value of
        // getFormula(cell), and Excel-only formulas keep the formula already in the workbook cell.
        if(!TempFormulaUtil.checkIsOnlyExcel(cell.getFormula().toLowerCase(Locale.ENGLISH))){
            cellWorkbook.setFormula(this.getFormula(cell));
        }
    }

}
