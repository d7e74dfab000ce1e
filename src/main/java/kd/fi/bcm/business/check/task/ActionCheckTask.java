package kd.fi.bcm.business.check.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The reconciliation job of the check main page (CheckMainPagePlugin.doCommitJob): for each merge node of
 * "entities" (id, number, long number) the run's check parameter ("checkParam") is set on that node and the
 * reconciliation engine checks it; task type "1" (check and offset, with elimination entries allowed) then
 * processes the differences of the node's new records. It feeds back what CheckHelper.handleCheckResult reads:
 * success, message, modelId, taskType, permInfo and "executeCheckRes" (serialized: node number -> the control
 * codes it hit or its record ids, "newCheckRecordIds" -> the records made, "errorInfo" on a failed node).
 */
public class ActionCheckTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        CheckParam checkParam = ObjectSerialUtil.deSerializedBytes((String) params.get("checkParam"));
        List<Tuple<Long, String, String>> entities = ObjectSerialUtil.deSerializedBytes((String) params.get("entities"));
        String taskType = (String) params.get("taskType");
        Map<String, Object> executeCheckRes = new LinkedHashMap<>(8);
        Set<Long> newCheckRecordIds = new HashSet<>(16);
        List<Long> checkedNodes = new ArrayList<>(entities.size());
        int done = 0;
        for (Tuple<Long, String, String> entity : entities) {
            checkParam.setEntity(Pair.onePair(entity.p1, entity.p2));
            CheckContext ctx = new CheckContext(checkParam);
            CheckResult result = CheckServiceHelper.check(ctx);
            if (!result.getSuccess()) {
                executeCheckRes.put("errorInfo", result.getMessage());
                break;
            }
            Map<String, Object> data = (Map<String, Object>) result.getData();
            Set<Long> nodeIds = (Set<Long>) data.remove("newCheckRecordIds");
            executeCheckRes.putAll(data);
            if (nodeIds != null && !nodeIds.isEmpty()) {
                newCheckRecordIds.addAll(nodeIds);
                checkedNodes.add(entity.p1);
                if ("1".equals(taskType) && checkParam.isGenerateElim()) {
                    CheckParam elimParam = ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(checkParam));
                    elimParam.put("checkRecordIds", new HashSet<>(nodeIds));
                    Pair<DiffModeEnum, DiffMethodEnum> diffPair = checkParam.getDiffPair() != null ? checkParam.getDiffPair()
                            : Pair.onePair(DiffModeEnum.BIG, DiffMethodEnum.DIFFITEM);
                    CheckResult elimResult = CheckServiceHelper.check(new CheckContext(elimParam), diffPair);
                    if (!elimResult.getSuccess()) {
                        executeCheckRes.put("errorInfo", elimResult.getMessage());
                        break;
                    }
                    ((Map<String, Object>) elimResult.getData()).forEach((node, flags) ->
                            ((Set<Long>) executeCheckRes.computeIfAbsent(node, k -> new HashSet<Long>(4))).addAll((Set<Long>) flags));
                }
            }
            feedbackProgress(100 * ++done / entities.size());
        }
        executeCheckRes.put("newCheckRecordIds", newCheckRecordIds);
        if (!checkedNodes.isEmpty()) {
            CheckUtil.updateSmartMergeCheckStatus(checkParam.getModel().p1, checkParam.getScene().p1, checkParam.getYear().p1,
                    checkParam.getPeriod().p1, checkedNodes);
        }
        Map<String, Object> feedback = new HashMap<>(8);
        feedback.put("success", true);
        feedback.put("message", "");
        feedback.put("modelId", checkParam.getModel().p1);
        feedback.put("taskType", taskType);
        feedback.put("permInfo", params.get("permInfo"));
        feedback.put("executeCheckRes", ObjectSerialUtil.toByteSerialized(executeCheckRes));
        feedbackCustomdata(feedback);
    }
}
