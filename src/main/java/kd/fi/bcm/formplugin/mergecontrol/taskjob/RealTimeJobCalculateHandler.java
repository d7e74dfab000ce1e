/*
 * Runs a calculation as a scheduled background task, one org at a time. It rebuilds a FixedItem
 * and an ExecuteContext from serialized job parameters, points the shared context at each org in
 * turn and calls the merge-control calculate microservice, reporting progress before each call. An
 * org goes to failOrgList, with its message in errorInfo, when the call returns a non-empty
 * message or throws; otherwise it goes to successOrgList. After the loop a result map is sent back
 * through feedbackCustomdata, and an operation log entry records the scenario, year, period and
 * the orgs that succeeded or failed.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.OperationContext;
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
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class RealTimeJobCalculateHandler extends AbstractTask {

    private static final Log log = LogFactory.getLog(RealTimeJobCalculateHandler.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // When this thread has an operation context, it is tagged with the merge control list form
        // id; with none, tagging is skipped.
        OperationContext context = OperationContext.get();
        if (context != null) {
            context.setFormId("bcm_mergecontrollist");
        }
        OlapTraceServiceHelper.setTraceOpInfo(ResManager.loadKDString("计算", "RealTimeJobCalculateHandler_3", "fi-bcm-formplugin"));
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobCalculateHandler_0", "fi-bcm-formplugin"), null);
        // Both parameters arrive as serialized strings; the org list is read from the FixedItem,
        // while the work itself is driven by the ExecuteContext.
        String fixeItemSerial = (String)map.get("fixedItem");
        FixedItem fixedItem = (FixedItem)ObjectSerialUtil.deSerializedBytes(fixeItemSerial);
        String executeContextSerial = (String)map.get("executeContext");
        ExecuteContext ctx = (ExecuteContext)ObjectSerialUtil.deSerializedBytes(executeContextSerial);
        // Cast to List so the loop can read orgs by index and report a position such as 2/5.
        List<SimpleItem> orgList = (List)fixedItem.getOrgList();
        Set<String> successOrgList = new HashSet(orgList.size());
        Set<String> failOrgList = new HashSet(orgList.size());
        int time = orgList.size();
        // A TreeMap keeps errors sorted by org number, so the msg text built later lists them in
        // that order.
        TreeMap<String, String> errorInfo = new TreeMap();

        String desc;
        int progress;
        for(int i = 0; i < orgList.size(); ++i) {
            // The stop flag is checked only at the start of each org, so this check does not
            // interrupt an org whose service call is already running.
            if (this.isStop()) {
                this.stop();
            }

            SimpleItem org = orgList.get(i);
            // One ctx is reused for every org; setOrg overwrites the previous org, and
            // ctx.toString() is what the service receives, so this must run before the call.
            ctx.setOrg(org);
            desc = String.format(ResManager.loadKDString("正在进行第%1$s/%2$s次执行，组织：%3$s。", "RealTimeJobCalculateHandler_1", "fi-bcm-formplugin"), i + 1, time, org.getNumber());
            // Progress counts the orgs finished before this one: with 4 orgs it reports 0, 25, 50
            // and 75, and the loop never sends 100.
            progress = 100 * i / time;
            this.feedbackProgress(progress, desc, null);
            ctx.setSingleCalc(true);

            try {
                // A non-empty returned string is treated as the org's error text; an empty one
                // counts as success.
                String errorMsg = MsServiceHelper.invokeMcCalculateService(ctx.toString());
                if (StringUtils.isNotEmpty(errorMsg)) {
                    errorInfo.put(org.getNumber(), errorMsg);
                    failOrgList.add(org.getNumber());
                } else {
                    successOrgList.add(org.getNumber());
                }
            } catch (Exception e) {
                errorInfo.put(org.getNumber(), e.getMessage());
                failOrgList.add(org.getNumber());
                log.error(org.getNumber() + " Calculate error:" + e.getMessage());
                log.error(e);
            }
        }

        HashMap<String, Object> result = new HashMap(4);
        // Overall success depends only on errorInfo, so it is true exactly when no org recorded an
        // error.
        boolean success = errorInfo.isEmpty();
        result.put("success", success);
        result.put("successOrgList", successOrgList);
        result.put("error", errorInfo);
        result.put("failOrgList", failOrgList);
        StringBuilder msg = new StringBuilder();

        // msg joins the error texts one per line, in org-number order.
        for (Map.Entry<String, String> entry : errorInfo.entrySet()) {
            msg.append(entry.getValue()).append("\n");
        }

        result.put("msg", msg.toString());
        this.feedbackCustomdata(result);
        String op = MergeTaskTypeEnum.Calculate.getText();
        StringBuilder detail = new StringBuilder();
        // The log detail starts with the scenario, year and period numbers, e.g. "S FY P: ". On
        // success it lists every succeeded org, then the operation name and success status ending
        // in ";". On failure it lists only the failed orgs with the fail status. With an empty org
        // list only the header remains.
        detail.append(MemberReader.findScenaMemberById(ctx.getModel().getId(), ctx.getScenario().getId()).getNumber()).append(" ");
        detail.append(MemberReader.findFyMemberById(ctx.getModel().getId(), ctx.getFy().getId()).getNumber()).append(" ");
        detail.append(MemberReader.findPeriodMemberById(ctx.getModel().getId(), ctx.getPeriod().getId()).getNumber()).append(": ");
        if (success) {
            if (successOrgList.size() > 0) {
                for (Object org : successOrgList) {
                    detail.append(org).append(" ");
                }

                detail.append(op).append(ResultStatusEnum.SUCCESS.getName()).append(";");
            }
        } else if (failOrgList.size() > 0) {
            for (Object org : failOrgList) {
                detail.append(org).append(" ");
            }

            detail.append(op).append(ResultStatusEnum.FAIL.getName()).append(";");
        }

        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(op, detail.toString(), ctx.getModel().getId(), "bcm_mergecontrollist");
        // Client type and client name are both filled from the "loginClient" parameter.
        logInfo.setClientType((String)map.get("loginClient"));
        logInfo.setClientName((String)map.get("loginClient"));
        logInfo.setClientIP((String)map.get("loginClientIP"));
        logService.addLog(logInfo);
    }
}
