/*
 * Dispatches the answers to the report page's confirmation dialogs by callback id, choosing
 * whether to save, reload, discard edits, close, change report status or open another page.
 * confirmCallBack is the single entry point. It reads the dialog result and, for several ids,
 * values an earlier step left in the page cache (f7closeValue, unsaved report names, covertctx,
 * shortcutchangevalue), removing some of them once used. Flags it writes back to the page cache,
 * such as notrefresh, isIgnoreChangeSaved, is_confirmsave_closetab and
 * before_convert_change_confirm, are set before invokeSaveEvent runs, so they are already in the
 * cache during that save. Whether the period can be saved is checked once up front, and the save
 * paths return early when it cannot.
 */
package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.spread.datacollect.OrgDCContext;

import org.apache.commons.collections.CollectionUtils;

/**
 * Combines the report base plugin with the main-page, tab-adding, tab-activating and F7-selection
 * roles; in this class only the message box callback is overridden.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab,
        IActiveReportTab, BeforeF7SelectListener {

    /**
     * Each branch matches an exact callback id, except the close-tab branch, which matches a
     * prefix and carries the tab key after a comma; an id that matches no branch has no effect.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Evaluated before the id is inspected, so it runs for every callback; only the save
        // branches use it, showing the closed-period tip and returning before any save.
        boolean periodCanNotSave = checkPeriodCanNotSave();
        String callBackId = e.getCallBackId();
        // The three change-confirm ids share one branch: Yes always saves first, while a non-Yes
        // answer is handled per id further down.
        if ("change_confirm".equals(callBackId) || "change_confirm_refresh".equals(callBackId) || "quickReportAdjust"
                .equals(callBackId)) {
            // Set only on the Yes path, so the pending page close at the end of this branch
            // happens only when the user did not save.
            boolean isClearChangeStatus = false;
            boolean bigData = isBigData();
            boolean withCwp = isWithCwp();

            if (MessageBoxResult.Yes == e.getResult()) { // 保存后再 刷新
                // With both big data and cwp, the cwp-specific save and refresh replace
                // callBackChangeConfrim; otherwise the normal confirm path runs with the period
                // flag, followed by the cwp refresh if cwp is on.
                if (bigData && withCwp) {
                    actionsave4cwp();
                    exitQuickCwpInitBtn();
                    refresh4cwp();
                } else {
                    callBackChangeConfrim(periodCanNotSave);
                    if (withCwp) {
                        exitQuickCwpInitBtn();
                        refresh4cwp();
                    }
                }
                // Only change_confirm sets notrefresh; change_confirm_refresh and
                // quickReportAdjust leave the cache unchanged.
                if ("change_confirm".equals(callBackId)) {// 设置不刷新标识
                    getPageCache().put("notrefresh", "true");
                }
                isClearChangeStatus = true;
                if ("quickReportAdjust".equals(callBackId)) {
                    quickReportAdjust();
                }
            } else if (withCwp && "change_confirm".equals(callBackId)) {
                exitQuickCwpInitBtn();
                loadReport();
            } else if ("quickReportAdjust".equals(callBackId)) {
                setModified(false);
                quickReportAdjust();
            } else if ("change_confirm_refresh".equals(callBackId)) {
                loadReport();
                if (withCwp) {
                    initQuickCwpBtn(true);
                }
            } else {
                afterSwitchChangeValue(true);
            }
            // When a page close was waiting on this dialog and the user did not save, the cells
            // are marked unchanged before the view is closed.
            if (isTrueFlagInCache("isClosePageConfirm") && !isClearChangeStatus) {
                updateCellValIsNotChangedState();
                getView().close();
            }

        } else if ("beforeChangeMember_confirmSave".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) { // 保存后再切换成员
                if (periodCanNotSave) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                invokeSaveEvent();
            } else {// 缓存标识，忽略未保存的修改
                // The flag stays in the page cache for later reads; on both answers the model is
                // then marked unmodified.
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
            setModified(false);
            // f7closeValue holds a serialized Pair of a field key and two values, the first for
            // Yes and the second for No; for example Pair("org", Pair(11L, 7L)) sets org to 11
            // after saving or to 7 when declining. The entry is removed afterwards so it is
            // applied only once.
            String serStr = getPageCache().get("f7closeValue");
            if (serStr != null && !serStr.isEmpty()) {
                Pair<String, Pair<Long, Long>> old2NewV = (Pair<String, Pair<Long, Long>>) deSerializedBytes(serStr);
                if (MessageBoxResult.Yes == e.getResult()) {
                    getModel().setValue(old2NewV.p1, old2NewV.p2.p1);
                } else {
                    getModel().setValue(old2NewV.p1, old2NewV.p2.p2);
                }
                getPageCache().remove("f7closeValue");
            }
        } else if (callBackId.startsWith("beforeChangeMember_confirmSave_closeTab")) {
            // The tab key is the second comma-separated part of the id; for example
            // "beforeChangeMember_confirmSave_closeTab,tab3" gives "tab3".
            String key = callBackId.split(",")[1];
            if (MessageBoxResult.Yes == e.getResult()) { // 关闭标签页，需要保存之前内容
                if (periodCanNotSave) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // On Yes the tab is not closed here; the two cache entries are stored before
                // invokeSaveEvent so they are present during the save. Only the No path closes the
                // tab directly.
                getPageCache().put("is_confirmsave_closetab", "true");
                getPageCache().put("confirmsave_tabkey", key);
                invokeSaveEvent();
            } else {
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                setModified(false);
                closeTab(key);
            }
        } else if ("confirm_allcompletereport".equals(callBackId)) {
            // The names of tabs that had no saved report are read back from JSON in the page
            // cache; SaveNewReport creates those reports in WEAVING status and collects their ids
            // into unsavereports.
            List<String> notSaveTabName = (List<String>) SerializationUtils
                    .fromJsonString(getPageCache().get("unsaveReportNamesAllCompleteReport"), List.class);
            List<Long> unsavereports = new ArrayList<>();
            SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);
            OperationResult operationResult = new OperationResult();
            // Each auto-created report gets one Error-level entry naming it, so the operation log
            // shows which reports were generated.
            for (String notsave : notSaveTabName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。",
                        "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[]{})
                        , notsave));
                operationResult.addErrorInfo(operateErrorInfo);
            }
            // Reports in UNWEAVE, WEAVING or BACK status are moved to COMPLETE; the status bar and
            // spread style are then refreshed with null arguments.
            allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{
                    ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK,
            }, ReportStatusEnum.COMPLETE);
            setOperationLog(operationResult);
            setReportStausBar(null);
            controlSpreadStyle(null);

        } else if ("confirm_alltaskcompleted".equals(callBackId)) {
            List<String> notSaveTabName = (List<String>) SerializationUtils
                    .fromJsonString(getPageCache().get("unsaveReportNamesTaskCompleted"), List.class);
            // The saveReportIdsTaskCompleted entry may be absent, in which case only the newly
            // created report ids reach task completion.
            String savereports = getPageCache().get("saveReportIdsTaskCompleted");
            List<Long> savereportIds = null;
            if (savereports != null) {
                savereportIds = (List<Long>) SerializationUtils.fromJsonString(savereports, List.class);
            }
            List<Long> unsavereports = new ArrayList<>();
            SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);

            OperationResult operationResult = new OperationResult();
            for (String notsave : notSaveTabName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。",
                        "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[]{})
                        , notsave));
                operationResult.addErrorInfo(operateErrorInfo);
            }

            // Unlike the previous branch, UNWEAVE is not a source status here and COMPLETE is
            // accepted, so reports that are already complete are included.
            allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{
                    ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE
            }, ReportStatusEnum.COMPLETE);
            if (savereportIds != null) {
                unsavereports.addAll(savereportIds);
            }
            // Task completion runs only when the number of error or validation entries equals the
            // number of auto-created reports, meaning allCompleteUpdateStatus added none of its
            // own. For example, 2 generated names and 2 entries proceed, while 3 entries end the
            // branch with nothing further done.
            if (operationResult.getAllErrorOrValidateInfo().size() == notSaveTabName.size()) {
                // The completion call runs inside a required transaction. Any Throwable marks it
                // for rollback and is rethrown as KDBizException with the same message, so the
                // tree, button and log steps below are skipped.
                try (TXHandle tx = TX.required()) {
                    try {
                        MyTaskStatusHelper
                                .completeOrUndo4Report("itemmark", unsavereports.toArray(new Long[unsavereports.size()]),
                                        false);
                    } catch (Throwable e1) {
                        tx.markRollback();
                        throw new KDBizException(e1.getMessage());
                    }
                }
                deleteAndNotRefreshTree();
                updatetaskButton("btn_alltaskcompleted");
                initBtnState();
                // One log entry is written per already saved id; the auto-created reports get no
                // log entry here.
                if (CollectionUtils.isNotEmpty(savereportIds)) {
                    for (Long l : savereportIds) {
                        writeMultiLangLog(new OpNameMultiLangEnumBridge("任务完成", "AbstractMultiReportPlugin_104",
                                        "fi-bcm-formplugin", "task complete"),
                                new OPDescMultiLangEnumBridge("编号%s任务完成成功。",
                                        "AbstractMultiReportPlugin_389", "fi-bcm-formplugin",
                                        OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{String.valueOf(l)})));
                    }
                }
            }
        } else if ("dataCollect_comfirm".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            actionDataCollect();
        } else if ("datacollectlog".equals(callBackId) && MessageBoxResult.CUSTOM == e.getResult()
                && "clickthis".equals(e.getCustomVaule())) {
            // The main view is used when present, otherwise the parent view; the page id is the
            // fixed prefix plus that view's page id, so each main page addresses a single log
            // page.
            IFormView mainPageView = getView().getMainView();
            if (mainPageView == null) {
                mainPageView = getView().getParentView();
            }
            String pageId = "datacollectlog" + mainPageView.getPageId();
            IFormView childView = mainPageView.getView(pageId);
            // An already open log page is reused. Its year, period and scenario parameters are
            // replaced with the current report's, and its model is recreated between beginInit and
            // endInit before the view is sent to the client.
            if (childView != null) {
                childView.activate();
                childView.getFormShowParameter().setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
                childView.getFormShowParameter().setCustomParam(DimTypesEnum.YEAR.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
                childView.getFormShowParameter().setCustomParam(DimTypesEnum.PERIOD.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
                childView.getFormShowParameter().setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
                IDataModel imodel = childView.getModel();
                imodel.beginInit();
                imodel.createNewData();
                childView.updateView();
                imodel.endInit();
                getView().sendFormAction(childView);
            } else {
                // Otherwise a new bcm_datacollectlog list is opened in edit status as a new tab of
                // the parent view, with the same model, scenario, year and period parameters.
                ListShowParameter parameter = new ListShowParameter();
                parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
                parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
                parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
                parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(),
                        getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
                parameter.setBillFormId("bcm_datacollectlog");
                parameter.setPageId(pageId);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCaption(ResManager.loadKDString("执行日志列表", "DataCollectLogPlugin_0", "fi-bcm-formplugin", new Object[0]));
                IFormView appPageView = getView().getParentView();
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), appPageView, parameter);
                appPageView.showForm(parameter);
                getView().sendFormAction(appPageView);
            }
        } else if ("datacollect_redirect".equals(callBackId) && MessageBoxResult.CUSTOM == e.getResult()
                && "clickthis".equals(e.getCustomVaule())) {
            IFormView mainPageView = getView().getMainView();
            // Here the main view is used without the parent fallback, and a new bcm_datacollection
            // form is always shown instead of reusing an open one.
            String pageId = "datacollect_redirect" + mainPageView.getPageId();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(),
                    getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(),
                    getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(),
                    getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
            parameter.setFormId("bcm_datacollection");
            parameter.setPageId(pageId);
            parameter.setStatus(OperationStatus.EDIT);
            IFormView appPageView = getView().getParentView();
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), appPageView, parameter);
            appPageView.showForm(parameter);
            getView().sendFormAction(appPageView);
        } else if ("allClean".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            callBackAllClean();
        } else if ("before_convert_change_confirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) { // 保存后再转换
                if (periodCanNotSave) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The flag is cached before saving so it is present while the save runs; on No,
                // the conversion runs without saving.
                cacheTrueOrFalseFlag("before_convert_change_confirm", true);
                invokeSaveEvent();
            } else {
                doConvert();
            }

        } else if ("datacollect_callback".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) { // 取数
                // A null context is treated as a timeout, and the branch stops before any refresh
                // or update.
                OrgDCContext msg = doDataCollect();
                if (msg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("取数超时", "AbstractMultiReportPlugin_119", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 按维度存储值时，执行刷新业务规则
                if (getTemplateModel().isSaveByDim()) {
                    execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(), false);
                    // 刷新报表
                    refreshReport();
                }
                updateClientSpreadValues();
                // The summary is passed as three counts joined by '!'; for example 5 successes, 1
                // failure and 0 tips give "5!1!0".
                showCalculateTips(msg.getSuccessacctSum() + "!" + msg.getFailacctSum() + "!" + msg.getTipLogSum());
                setRefreshListFlag();
                invokeSaveSpreadJsonAfterCalculate();
            }

        } else if ("shortcutchgcallback".equals(callBackId)) {
            // The cached value is split on ';' and its first part names the scheme loaded when
            // changes are discarded; on Yes the cache entry is kept.
            String values = getPageCache().get("shortcutchangevalue");
            String[] value = values.split(";");
            if (MessageBoxResult.Yes == e.getResult()) {
                invokeSaveEvent();
            } else {
                loadReportDataSelectScheme(value[0], true);
                setModified(false);
                getPageCache().remove("shortcutchangevalue");
            }
        } else if ("defaultMember_deleted".equals(callBackId)) {
            // Closes the view whatever button was pressed.
            getView().close();
        } else if ("confirm_continuebizrule".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            // The context stored earlier as a big object is deserialized, passed to createTask
            // with the argument "3", then removed so it is used only once.
            ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil
                    .deSerializedBytes(getPageCache().getBigObject("covertctx"));
            ReportMergeTaskHelper.createTask(this, ctx, "3");
            getPageCache().removeBigObject("covertctx");
        } else if ("chkcheck_confirm".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            // Runs only on Yes: the check is run with true, then the list refresh flag is set.
            actionCheckUpChk(true);
            setRefreshListFlag();
        }
    }

}
