package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage  {

    /**
     * 更新报表状态，并将操作结果添加到operationResult中，以提示用户，同时记录操作日志
     */
    private void actionComplete(List<Object> successIds, List<String> WrongStatusTemplateName,
                                List<String> CheckErrorTemplateName, OperationResult operationResult,
                                ReportStatusEnum reportStatus, String itemkey, Set<String> wrongStatusCycleTableName,
                                Set<String> failCtList, Map<String, String> data) {
        // The operation name cached on the page is used as the title of every error entry and
        // result dialog below.
        String opName = getPageCache().get("opName");
        if (!successIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", successIds);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "model, id",
                    new QFilter[]{filter});
            // The return is refused before any status change when the version check reports
            // pending work, so nothing is written in that case.
            if (itemkey.equals("baritemap_return") && ReportServiceHelper.checkCommitRptVerLog(reports)) {
                throw new KDBizException(
                        ResManager.loadKDString("报表保存版本未完成，请稍后再试。", "ReportListPlugin_179",
                                "fi-bcm-formplugin", new Object[0]));
            }
            // Status update, description save and task sync share one transaction, so they commit
            // or roll back together. Any Throwable marks a rollback and is rethrown as a
            // KDBizException that keeps only the message.
            try (TXHandle tx = TX.required()) {
                try {
                    getAfterEvents().addAll(ReportServiceHelper.updateReportStatus(reportStatus, successIds.toArray()));
                    // 更新上报描述
                    if ((itemkey.equals("baritemap_submit") || itemkey.equals("baritemap_return")) && data != null) {
                        ReportServiceHelper.updateDescription(successIds.toArray(), data);
                        ReportServiceHelper.saveDescriptionData(getModelId(), successIds.toArray(), data, itemkey);
                    }
                    // 同步报表任务状态
                    DynamicObject[] successRec = new DynamicObject[successIds.size()];
                    for (int i = 0; i < successIds.size(); i++) {
                        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
                        report.set("id", successIds.get(i));
                        successRec[i] = report;
                    }
                    MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // Runs outside the transaction above and also when successIds is empty.
        if (itemkey.equals("baritemap_submit")) {
            ReportServiceHelper.synCommitMergeStatus(getModelId(), successIds, getView());
            doRptVerSnapTask(successIds);
        }

        if (itemkey.equals("baritemap_submit") || itemkey.equals("baritemap_return")) {
            // 同步更新流程任务状态
            long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
            String errorMsgByUserTask;
            // On the user-task tab, the commit is driven by the org node cached on the page rather
            // than by the successful report ids.
            if(isTabUserTask()){
                errorMsgByUserTask = TaskReportHelper.commitByUserTask(orgId, isTabUserTask(),getPageCache(),
                        "baritemap_submit".equals(itemkey));
            }else{
                errorMsgByUserTask = TaskReportHelper.syncModifyUserTaskStatus(getModelId(), successIds,
                        "baritemap_submit".equals(itemkey));
            }

            if (StringUtils.isNotEmpty(errorMsgByUserTask)) {
                dealOperationResult(operationResult, errorMsgByUserTask, opName);
            }
        }

        int error = 0;
        for (String ss : WrongStatusTemplateName) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setTitle(opName);
            operateErrorInfo.setMessage(String.format(
                    ResManager.loadKDString(" %s:只可对状态为编制中、已打回的报表执行编制完成操作。", "ReportListPlugin_51", "fi-bcm-formplugin",
                            new Object[0]),
                    ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        for (String ss : CheckErrorTemplateName) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setTitle(opName);
            operateErrorInfo.setMessage(String.format(
                    ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。", "ReportListPlugin_52", "fi-bcm-formplugin",
                            new Object[0]),
                    ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }

        // Replaces the 0 above with selected rows minus successes: 5 selected and 3 succeeded give
        // 2. The cycle-table block below may raise it further.
        error = getSelectedPks().length - successIds.size();
        for (Object obj : successIds) {
            operationResult.addSuccessPkId(obj);
        }
        String message = null;
        switch (itemkey) {
            case "baritemap_ok":
                message = String.format(ResManager.loadKDString("%s：只能对状态为未编制、编制中和已打回的套表执行编制完成操作。", "ReportListPlugin_91", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_cancel":
                message = String.format(ResManager.loadKDString("%s：只能对状态为编制完成的套表执行取消编制完成的操作。", "ReportListPlugin_92", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_submit":
                message = String.format(ResManager.loadKDString("%s：只能上报编制完成状态的套表。", "ReportListPlugin_93", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_return":
                message = String.format(ResManager.loadKDString("%s：只能打回已上报状态的套表。", "ReportListPlugin_94", "fi-bcm-formplugin", new Object[0]), "");
                break;
            default:
                break;
        }

        // In the cycle-table view, each failed cycle table adds to the error count. Names also
        // found in wrongStatusCycleTableName are skipped in the first loop, because the second
        // loop reports them with the status rule message. This way each name gets one message.
        if (isCycleTablesView() && isShowCTStatus()) {
            error += failCtList.size();
            failCtList.forEach(failNumber -> {
                if (wrongStatusCycleTableName == null || wrongStatusCycleTableName.isEmpty() || !wrongStatusCycleTableName.contains(failNumber)) {
                    OperateErrorInfo operateErrorInfo1 = new OperateErrorInfo();
                    operateErrorInfo1.setMessage(
                            String.format(ResManager.loadKDString("套表“%s”：执行失败。", "ReportListPlugin_97", "fi-bcm-formplugin",
                                    new Object[0]), failNumber));
                    operateErrorInfo1.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo1);
                }
            });
            for (String ss : wrongStatusCycleTableName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                // The message template starts with "%s" formatted with an empty string, so
                // appending it to the name gives "name：rule text".
                operateErrorInfo.setMessage(ss + message);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error++;
            }
        }

        // In the cycle-table view with no failed cycle tables, this pads the success list until
        // bill count equals successes plus errors. For example, 4 bills with 1 success and 1 error
        // give count 2, and adds 0 and 1. The added values are loop indices, not report ids.
        if (failCtList.isEmpty() && isCycleTablesView() && isShowCTStatus()) {
            int count = operationResult.getBillCount() - operationResult.getSuccessPkIds().size() - operationResult.getAllErrorInfo().size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    operationResult.addSuccessPkId(i);
                }
            }
        }

        // Global switch: when true, a fully successful operation shows only a brief notice instead
        // of the result dialog.
        boolean skip = ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt");
        if ("baritemap_ok".equals(itemkey)) {
            if (isCycleTablesView() && isShowCTStatus()) {
                // For "ok" in the cycle-table view, the error count is rebuilt from the collected
                // error infos. Entries whose error code equals the UNWEAVE status are not counted.
                error=0;
                for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                    if (errorInfo.getErrorCode() != null) {
                        if (ReportStatusEnum.UNWEAVE.status().equals(errorInfo.getErrorCode())) {
                            continue;
                        }
                    }
                    error++;
                }
            }
            // With the prompt-skip parameter on and no counted errors, only a short success notice
            // is shown. Otherwise the statistics dialog is shown with the computed error count.
            if (skip && error <= 0) {// 跳过提示且没有异常信息时，只显示操作成功的信息
                getView().showSuccessNotification(this.getSuccessPrompt(itemkey));
            } else {// 否则显示操作结果的统计信息
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, this.getView(), null, error, 5);
            }
        } else {
            // For other operations, the short notice is shown only when every bill ended up among
            // the success ids.
            if (skip && operationResult.getBillCount() <= operationResult.getSuccessPkIds().size()){
                getView().showSuccessNotification(this.getSuccessPrompt(itemkey));
            }else{
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, opName, this.getView(), null);
            }
        }

        if ("baritemap_submit".equals(itemkey) || "baritemap_return".equals(itemkey)) {
            String currentTab = getPageCache().get("tabSelected");
            // && binds tighter than ||. The tree is refreshed when the cycle-tables tab is
            // selected, or when on the user-task tab with commit by user task enabled.
            if (currentTab != null && "tabpageap_cycletables".equals(currentTab) || isTabUserTask() && TaskReportHelper.isCommitByUserTask()) {
                refreshTree(getModelId());
            }
        }
        // 更新列表
        refreshBillListWithSelectRows(itemkey);

        boolean flag = isCycleTablesView() && isShowCTStatus();

        HashMap<String, String> reportIdMap = new HashMap<>(16);
        // The cycle-table view reads the report entity directly by id. Otherwise the report list
        // entity is read through its report.id reference.
        QFilter filter = new QFilter(flag ? "id" : "report.id", "in", successIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(
                flag ? "bcm_reportentity"
                        : "bcm_reportlistentity",
                flag ? "template.id,id,entity.number" : "template.id, report.id,entity.number",
                new QFilter[]{filter});
        for (DynamicObject col : collection) {
            // The key has the form "<template id>_<entity number>", so it can be matched against
            // the keys stored in billlist_chose_cache.
            reportIdMap.put(String.join("_", col.getString("template.id"), col.getString("entity.number")),
                    flag ? col.getString("id") : col.getString("report.id"));
        }

        List selectIds = new ArrayList<>();
        String billChoseCache = getPageCache().get("billlist_chose_cache");
        if (StringUtils.isNotEmpty(billChoseCache)) {
            // Each cache entry maps a key to a list. Index 0 is the org, 1 the report id (null
            // means look it up in reportIdMap), 2 the number and 3 the name. A list of size 5
            // marks a cycle table, which gets no log entry here.
            Map<String, ArrayList<Object>> listMap = (Map) SerializationUtils.fromJsonString(billChoseCache, Map.class);

            Iterator<Map.Entry<String, ArrayList<Object>>> it = listMap.entrySet().iterator();
            while (it.hasNext()) {
                selectIds.add(it.next().getKey());
            }

            String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
            for (Object selectId : selectIds) {
                Object org = listMap.get(selectId.toString()).get(0);
                Object number = listMap.get(selectId.toString()).get(2);
                Object name = listMap.get(selectId.toString()).get(3);
                Object reportId = listMap.get(selectId.toString()).get(1) == null ?
                        reportIdMap.get(selectId.toString()) : listMap.get(selectId.toString()).get(1);
                boolean isCt = listMap.get(selectId.toString()).size() == 5;
                if (!isCt) {
                    if ("baritemap_cancel".equals(itemkey)) {
                        // A row is logged as successful when its report id text occurs in the
                        // printed successIds list; otherwise the failure entry is written.
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", "cancelComplete"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，取消编制完成成功。", "ReportListPlugin_53", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        } else {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", "cancelComplete"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，取消编制完成失败。", "ReportListPlugin_54", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        }
                    }

                    if ("baritemap_ok".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", "complete"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，编制完成成功。", "ReportListPlugin_55", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        } else {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", "complete"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，编制完成失败。", "ReportListPlugin_56", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        }
                    }

                    if ("baritemap_submit".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin", "submit"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，上报成功。", "ReportListPlugin_139", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        } else {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("上报", "ReportListPlugin_40", "fi-bcm-formplugin", "submit"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，上报失败。", "ReportListPlugin_140", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        }

                    }

                    if ("baritemap_return".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin", "return"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回成功。", "ReportListPlugin_45", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        } else {
                            writeMultiLangLog(new OpNameMultiLangEnumBridge("打回", "ReportListPlugin_44", "fi-bcm-formplugin", "return"),
                                    new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s,打回失败。", "ReportListPlugin_46", "fi-bcm-formplugin",
                                            OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[]{yearNum, periodNum, org, number, name})));
                        }
                    }
                }
            }
        }
        // The selection cache is kept in the cycle-table view and cleared otherwise.
        if(!flag){
            getPageCache().remove("billlist_chose_cache");
        }
    }

    /**
     * Refreshes the list and restores the selection. Rows are reselected by template id and entity
     * id taken before the refresh, not by their row id.
     */
    private void refreshBillListWithSelectRows(String itemKey) {
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        String selectFields = "id,template.id,entity.id,template.number,entity.number,report.id,report.reportstatus";
        DynamicObjectCollection selectedDoc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});
        Set<String> keys = selectedDoc.stream().map(d -> d.getString("template.id") + "|" + d.getString("entity.id")).collect(Collectors.toSet());
        // Submit and return skip the full list refresh. They copy the status of the referenced
        // report into each selected list row and save it.
        if (!"baritemap_submit".equals(itemKey) && !"baritemap_return".equals(itemKey)) {
            refreshBillList(getF7id(null));
        } else {
            DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_reportlistentity", "reportstatus,report.id,report.reportstatus", filter.toArray());
            for (DynamicObject dy : dys) {
                if (dy.getString("report.reportstatus") != null) {
                    dy.set("reportstatus", dy.getString("report.reportstatus"));
                }
            }

            SaveServiceHelper.save(dys);
        }

        List<Long> newAllrows = this.getBilllistAllPkIds();
        filter = new QFilter("id", "in", newAllrows);
        DynamicObjectCollection newAllDoc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});
        Set<Long> selIds = Sets.newHashSet();
        for (DynamicObject obj : newAllDoc) {
            if (keys.contains(obj.getString("template.id") + "|" + obj.getString("entity.id"))) {
                selIds.add(obj.getLong("id"));
            }
        }

        // New rows are appended to the selection the list already holds, so earlier selections
        // stay selected.
        ListSelectedRowCollection ls = billList.getSelectedRows();
        for (Long newRow : newAllrows) {
            if (selIds.contains(newRow)) {
                ListSelectedRow selectedRow = new ListSelectedRow(newRow);
                selectedRow.setSelected(true);
                ls.add(selectedRow);
            }
        }

        billList.putSelectedRows(ls);
        billList.refresh();
    }

    /**
     * Returns the primary keys of every row in the list model. If reading the model fails, it
     * falls back to the rows of the current list.
     */
    private List<Long> getBilllistAllPkIds() {
        List<Long> pks = new ArrayList<>(16);

        try {
            BillList billList = (BillList)this.getView().getControl("billlistap");
            Map<String, Object> allData = billList.getListModel().getData(0, billList.getListModel().getRealCount());
            Map<String, Object> dataIndex = (Map)allData.get("dataindex");
            // The key column position comes from the "dataindex" map under "<entityId>_id". Its
            // cell is read as a String and parsed to Long.
            int pkIndex = (Integer)dataIndex.get(billList.getEntityId() + "_id");
            List<List<Object>> rows = (List)allData.get("rows");
            for (List<Object> row : rows) {
                pks.add(Long.valueOf((String)row.get(pkIndex)));
            }
        } catch (Exception e) {
            // 读取列表数据失败时，退回到当前列表的全部行
            log.error(e);
            ListSelectedRowCollection allrows = this.getCurrentListAllRowCollection();
            for (ListSelectedRow row : allrows) {
                pks.add((Long)row.getPrimaryKeyValue());
            }
        }

        return pks;
    }
}
