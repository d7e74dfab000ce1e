package kd.fi.bcm.business.check.task;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Multimap;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The batch difference processing of the check main page and the detail report (taskType "2"): for each merge node
 * of "mulEntityMap" (node (id, number) -> (template id, record id) of its unconfirmed records) the run's check
 * parameter ("checkParam", carrying the difference mode and method) is set on that node and its records, automatic
 * elimination off, as the page's synchronous branch does, and the engine processes them. The engine's flags -3 (no
 * template) and -4 (quote-locked) go back as the control codes CheckHelper.handleCheckResult reads; a failed node's
 * message is joined into the task's message.
 */
public class BatchDiffProcessTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        CheckParam checkParam = ObjectSerialUtil.deSerializedBytes((String) params.get("checkParam"));
        Multimap<Pair<Long, String>, Pair<Long, Long>> mulMap = ObjectSerialUtil.deSerializedBytes((String) params.get("mulEntityMap"));
        Map<String, Object> executeCheckRes = new LinkedHashMap<>(8);
        StringBuilder msg = new StringBuilder();
        Map<Pair<Long, String>, Collection<Pair<Long, Long>>> groups = mulMap.asMap();
        int done = 0;
        for (Map.Entry<Pair<Long, String>, Collection<Pair<Long, Long>>> group : groups.entrySet()) {
            if (!group.getValue().isEmpty()) {
                CheckParam nodeParam = ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(checkParam));
                nodeParam.setEntity(group.getKey());
                nodeParam.put("checkRecordIds", group.getValue().stream().map(e -> e.p2).collect(Collectors.toSet()));
                nodeParam.setIsAutoElim("0");
                CheckResult result = CheckServiceHelper.check(new CheckContext(nodeParam), checkParam.getDiffPair());
                if (CheckResult.FAIL.equals(result.getErrorCode())) {
                    msg.append(result.getMessage()).append("\n");
                } else if (result.getData() instanceof Map) {
                    ((Map<String, Object>) result.getData()).forEach((node, flags) -> {
                        Set<Long> codes = new HashSet<>(4);
                        for (Long flag : (Set<Long>) flags) {
                            codes.add(flag == -3L ? CheckConstant.CHECKCONTEXT_CONTROL_NOTEMPLATE
                                    : flag == -4L ? CheckConstant.CHECKCONTEXT_CONTROL_SCENEVERSION : flag);
                        }
                        ((Set<Long>) executeCheckRes.computeIfAbsent(node, k -> new HashSet<Long>(4))).addAll(codes);
                    });
                }
            }
            feedbackProgress(100 * ++done / groups.size());
        }
        Map<String, Object> feedback = new HashMap<>(8);
        feedback.put("success", true);
        feedback.put("message", msg.toString());
        feedback.put("modelId", checkParam.getModel().p1);
        feedback.put("taskType", "2");
        feedback.put("executeCheckRes", ObjectSerialUtil.toByteSerialized(executeCheckRes));
        feedbackCustomdata(feedback);
    }
}
