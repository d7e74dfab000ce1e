package kd.fi.bcm.business.check.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.model.CheckUpdateParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The "update report" job of the check main page (CheckHelper.doUpdateCheckJob, taskType "3"): each update parameter
 * (merge node, template, the own|opposite company keys of its automatic records) checks that node again with that
 * template alone and those pairs alone, so the pairs' records are made again from the current amounts. The caller's
 * note on records left out ("message") opens the task's message; the result is fed back as ActionCheckTask does.
 */
public class BatchUpdateCheckTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        CheckParam checkParam = ObjectSerialUtil.deSerializedBytes((String) params.get("checkParam"));
        Set<CheckUpdateParam> updateParams = ObjectSerialUtil.deSerializedBytes((String) params.get("updateParams"));
        Map<String, Object> executeCheckRes = new LinkedHashMap<>(8);
        Set<Long> newCheckRecordIds = new HashSet<>(16);
        int done = 0;
        for (CheckUpdateParam updateParam : updateParams) {
            CheckParam param = ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(checkParam));
            param.setEntity(updateParam.getEntity());
            param.setCheckTmpl(Pair.onePair(new Long[]{updateParam.getCheckTmpl().p1}, updateParam.getCheckTmpl().p2));
            param.put("entityKeys", new HashSet<>(updateParam.getEntityKeys()));
            CheckResult result = CheckServiceHelper.check(new CheckContext(param));
            if (!result.getSuccess()) {
                executeCheckRes.put("errorInfo", result.getMessage());
                break;
            }
            Map<String, Object> data = (Map<String, Object>) result.getData();
            Set<Long> ids = (Set<Long>) data.remove("newCheckRecordIds");
            if (ids != null) {
                newCheckRecordIds.addAll(ids);
            }
            data.forEach((node, flags) ->
                    ((Set<Long>) executeCheckRes.computeIfAbsent(node, k -> new HashSet<Long>(4))).addAll((Set<Long>) flags));
            feedbackProgress(100 * ++done / updateParams.size());
        }
        executeCheckRes.put("newCheckRecordIds", newCheckRecordIds);
        Object message = params.get("message");
        Map<String, Object> feedback = new HashMap<>(8);
        feedback.put("success", true);
        feedback.put("message", message == null ? "" : message);
        feedback.put("modelId", checkParam.getModel().p1);
        feedback.put("taskType", "3");
        feedback.put("executeCheckRes", ObjectSerialUtil.toByteSerialized(executeCheckRes));
        feedbackCustomdata(feedback);
    }
}
