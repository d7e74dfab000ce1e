/*
 * Runs a merge summary as a real-time job for one organization, with its direct children loaded,
 * using the fixed item and execute context that the helper serialized into the job parameters. It
 * reports start and progress, then runs the summary inside a try block so a failure is recorded
 * instead of thrown. A result map is sent back through feedbackCustomdata. Finally, an operation
 * log is written naming the scenario, fy and period numbers, the organization and the outcome.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.epm.epbs.business.log.trace.BaseOlapOpTarget;
import kd.epm.epbs.business.log.trace.BaseOlapOpType;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.report.MergeSumExecuteService;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class RealTimeJobMergeSumHandler extends AbstractTask {

    private static final Log log = LogFactory.getLog(RealTimeJobMergeSumHandler.class);


    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Tags the OLAP trace with a merge_sum operation on bcm_mergecontrollist before any data
        // work starts.
        OlapTraceServiceHelper.setTraceOpInfo(new BaseOlapOpType("merge_sum"),
                new BaseOlapOpTarget("bcm_mergecontrollist"), ResManager.loadKDString("合并汇总", "RealTimeJobMergeSumHandler_2", "fi-bcm-formplugin"));
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobMergeSumHandler_0", "fi-bcm-formplugin"), null);
        // Values arrive as the serialized strings the helper put under the same keys.
        String fixeItemSerial = (String) map.get(RealTimeJobHelper.PARAM_FIXEDITEM);
        FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes(fixeItemSerial);
        String executeContextSerial = (String) map.get(RealTimeJobHelper.PARAM_CTX);
        ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextSerial);
        // The organization tree is built for the context's model, scenario, fy and period. Only
        // the node's direct children are then loaded before the summary runs.
        OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId());
        OrgNode node = build.genOrgNode(ctx.getOrg().getId());
        build.extendDirectChildren(node);
        String desc = String.format(ResManager.loadKDString("正在对组织“%s”进行合并汇总", "RealTimeJobMergeSumHandler_1", "fi-bcm-formplugin"), node.getNumber());
        feedbackProgress(0, desc, null);
        if (isStop()) {
            stop();
        }

        // Only one organization is processed, so each collection holds at most the node's number.
        Map<String, String> errorInfo = new HashMap<>(1);
        Set<String> successOrgList = new HashSet<>(1);
        Set<String> failOrgList = new HashSet<>(1);
        try {
            // Fills the progress ID for the MergeSum task type into the context before the context
            // is flagged as entry and merge-sum.
            MergeControlService.getInstance().fillCtxProgressIdForMergeSum(fixedItem, ctx, MergeTaskTypeEnum.MergeSum.getCode());
            ctx.setEntryCtx(true);
            ctx.setMergeSum(true);
            new MergeSumExecuteService(node).executeService(ctx);
            successOrgList.add(node.getNumber());
        } catch (Exception e) {
            failOrgList.add(node.getNumber());
            errorInfo.put(node.getNumber(), e.getMessage());
            log.error(node.getNumber()+ " Merge Sum error:" + e.getMessage());
            log.error(e);
        }
        //------返回结果------
        HashMap<String, Object> result = new HashMap<>(4);
        // Success means no error was stored. A failure entry is present even when the exception
        // message is null, since its key is the organization number.
        boolean success = errorInfo.isEmpty();
        result.put("success", success);
        result.put("successOrgList", successOrgList);
        result.put("error", errorInfo);
        result.put("failOrgList", failOrgList);
        feedbackCustomdata(result);

        String op = MergeTaskTypeEnum.MergeSum.getText();
        StringBuilder detail = new StringBuilder();
        // Detail begins with the scenario, fy and period numbers and a colon. The organization
        // number follows, then the operation text with the success or fail label and a semicolon,
        // giving for example "S F P: A01 " plus op, label and ";".
        detail.append(MemberReader.findScenaMemberById(ctx.getModel().getId(), ctx.getScenario().getId()).getNumber()).append(" ").
                append(MemberReader.findFyMemberById(ctx.getModel().getId(), ctx.getFy().getId()).getNumber()).append(" ").
                append(MemberReader.findPeriodMemberById(ctx.getModel().getId(), ctx.getPeriod().getId()).getNumber()).append(": ");
        if (success) {
            if (successOrgList.size() > 0) {
                for (Object org : successOrgList) {
                    detail.append(org).append(" ");
                }
                detail.append(op).append(ResultStatusEnum.SUCCESS.getName()).append(";");
            }
        } else {
            if (failOrgList.size() > 0) {
                for (Object org : failOrgList) {
                    detail.append(org).append(" ");
                }
                detail.append(op).append(ResultStatusEnum.FAIL.getName()).append(";");
            }
        }
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(op, detail.toString(), ctx.getModel().getId(), "bcm_mergecontrollist");
        // Client type and client name both take the loginClient value captured by the helper, and
        // the IP takes its loginClientIP.
        logInfo.setClientType((String) map.get("loginClient"));
        logInfo.setClientName((String) map.get("loginClient"));
        logInfo.setClientIP((String) map.get("loginClientIP"));
        logService.addLog(logInfo);
    }
}
