/*
 * Converts data as a scheduled background task, one org at a time, in the same way as the
 * calculate handler. For each org it points both the ExecuteContext and the FixedItem at that org
 * and looks up its conversion paths. If any paths exist, it first converts the extended-dimension
 * data models through ExtConvertServiceHelper, and then it calls the standard conversion
 * microservice. An org counts as succeeded only when neither step reported an error and nothing
 * threw. Results go back through feedbackCustomdata and an operation log entry, built the same way
 * as for calculation.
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
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class RealTimeJobConvertHandler extends AbstractTask {

    private static final Log log = LogFactory.getLog(RealTimeJobConvertHandler.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        OperationContext context = OperationContext.get();
        if (context != null) {
            context.setFormId("bcm_mergecontrollist");
        }
        OlapTraceServiceHelper.setTraceOpInfo(ResManager.loadKDString("折算", "RealTimeJobConvertHandler_4", "fi-bcm-formplugin"));
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobConvertHandler_0", "fi-bcm-formplugin"), null);
        String fixeItemSerial = (String)map.get("fixedItem");
        FixedItem fixedItem = (FixedItem)ObjectSerialUtil.deSerializedBytes(fixeItemSerial);
        String executeContextSerial = (String)map.get("executeContext");
        ExecuteContext ctx = (ExecuteContext)ObjectSerialUtil.deSerializedBytes(executeContextSerial);
        // Cast to List so orgs can be read by index for the i/time progress text.
        List<SimpleItem> orgList = (List)fixedItem.getOrgList();
        Set<String> successOrgList = new HashSet(orgList.size());
        Set<String> failOrgList = new HashSet(orgList.size());
        int time = orgList.size();
        // A TreeMap keeps errors sorted by org number, so the msg text lists them in that order.
        TreeMap<String, String> errorInfo = new TreeMap();

        String desc;
        int progress;
        for(int i = 0; i < orgList.size(); ++i) {
            // The stop flag is checked only before each org starts, not between its two conversion
            // steps.
            if (isStop()) {
                stop();
            }

            SimpleItem org = orgList.get(i);
            ctx.setOrg(org);
            // fixedItem is passed to getOrgConvertPath below, so it is pointed at the current org
            // along with ctx.
            fixedItem.setOrg(org);
            desc = String.format(ResManager.loadKDString("正在进行第 %1$s / %2$s 次执行，组织“ %3$s”", "RealTimeJobConvertHandler_1", "fi-bcm-formplugin"), i + 1, time, org.getNumber());
            // The same percentage is reused for all three messages of one org: with 4 orgs the
            // second org reports 25 throughout.
            progress = 100 * i / time;
            feedbackProgress(progress, desc, null);
            ctx.setSingleCalc(true);

            try {
                // 拓展维度数据模型折算
                PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath(fixedItem, ctx.getPcCurrencyNumber());
                // The paths are stored on ctx even when empty, so the context sent to the standard
                // step carries this org's paths and not those of the previous org.
                ctx.setNowPaths(cvtPaths.toList());
                // The extended-model conversion runs only when the org has at least one conversion
                // path.
                if (cvtPaths.size() > 0) {
                    desc = String.format(ResManager.loadKDString("组织“ %s ”正在执行拓展维数据模型折算。", "RealTimeJobConvertHandler_3", "fi-bcm-formplugin"), org.getNumber());
                    feedbackProgress(progress, desc, null);
                    ResultBox resultBox = ExtConvertServiceHelper.convertExtModels(ctx, true);
                    // A failed extended step records the error but does not skip the standard
                    // step. If that step also fails, its message replaces this one in errorInfo.
                    if (!resultBox.isSuccess()) {
                        errorInfo.put(org.getNumber(), resultBox.getMessageText());
                        failOrgList.add(org.getNumber());
                    }
                }
                // 标准折算
                desc = String.format(ResManager.loadKDString("组织 “%s” 开始执行标准折算。", "RealTimeJobConvertHandler_2", "fi-bcm-formplugin"), org.getNumber());
                feedbackProgress(progress, desc, null);
                // The standard conversion runs for every org that reaches this point, whether or
                // not the extended step ran or succeeded.
                String error = MsServiceHelper.invokeMcConvertService(ctx.toString());
                // An org succeeds only when both steps did.
                if (StringUtils.isEmpty(error)) {
                    if (!failOrgList.contains(org.getNumber())) {
                        successOrgList.add(org.getNumber());
                    }
                } else {
                    errorInfo.put(org.getNumber(), error);
                    failOrgList.add(org.getNumber());
                }
            } catch (Exception e) {
                failOrgList.add(org.getNumber());
                errorInfo.put(org.getNumber(), e.getMessage());
                log.error(org.getNumber() + " Convert error:" + e.getMessage());
                log.error(e);
            }
        }

        HashMap<String, Object> result = new HashMap(4);
        // success is true exactly when no org wrote to errorInfo, whichever step failed.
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
        String op = MergeTaskTypeEnum.Convert.getText();
        StringBuilder detail = new StringBuilder();
        // The detail text is the scenario, year and period numbers, then either all succeeded orgs
        // with the success status or, if any error exists, only the failed orgs with the fail
        // status.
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
