// Stand-in for the door into the application's business-rule engine (its script engine is not in this tree), written
// from the schedule operator that calls it: for each org and each process given (none given: each process the model's
// enabled rules are allocated to), the enabled rules allocated to that process are run by the runner of
// BizRuleExecStarter on the org, scenario, year, period and currency (where given); what ran is recorded for the start
// to print.
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

public class BizRuleExecuteHelper {

    private BizRuleExecuteHelper() {
    }

    public static void executeBizRule(long modelId, List<Long> entityIds, long scenarioId, long yearId, long periodId,
            List<Long> processIds, long currencyId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<Long> processes = processIds == null || processIds.isEmpty()
                ? new ArrayList<>(BizRuleExecStarter.allocatedProcesses(modelId)) : processIds;
        // the rules allocated to a process (as the run's param carries it) don't depend on the org: worked out once
        Map<Long, List<Long>> allocated = new HashMap<>(processes.size());
        Map<Long, String> numbers = new HashMap<>(8);
        for (Long processId : processes) {
            BizRuleExecParam process = new BizRuleExecParam(modelNumber);
            add(process, "Process", MemberReader.findProcessMemberById(modelNumber, processId));
            List<Long> ruleIds = BizRuleExecStarter.allocatedToProcess(modelId, process);
            allocated.put(processId, ruleIds);
            numbers.putAll(BizRuleExecStarter.numbers(ruleIds));
        }
        StringBuilder ran = new StringBuilder();
        for (Long entityId : entityIds) {
            for (Long processId : processes) {
                BizRuleExecParam param = new BizRuleExecParam(modelNumber);
                add(param, "Entity", MemberReader.findEntityMemberById(modelNumber, entityId));
                add(param, "Scenario", MemberReader.findScenaMemberById(modelNumber, scenarioId));
                add(param, "Year", MemberReader.findFyMemberById(modelNumber, yearId));
                add(param, "Period", MemberReader.findPeriodMemberById(modelNumber, periodId));
                if (currencyId != 0L) {
                    add(param, "Currency", MemberReader.findCurrencyMemberById(modelNumber, currencyId));
                }
                add(param, "Process", MemberReader.findProcessMemberById(modelNumber, processId));
                Map<String, String> rules = BizRuleExecStarter.runAllocated(allocated.get(processId), numbers, param);
                if (rules.isEmpty()) {
                    continue;
                }
                Pair<Long, String> process = param.getCommonParam().getDimMemberPair("Process");
                ran.append(ran.length() > 0 ? "; " : "").append("org ").append(param.getEntityNumber()).append(", process ")
                        .append(process == null ? processId : process.p2).append(":");
                rules.forEach((number, failure) -> ran.append(' ').append(number)
                        .append(failure == null ? " success" : " failed (" + failure + ")"));
            }
        }
        standin.Shown.add(null, "business rules", "model " + modelId + ", orgs " + entityIds + ", scenario " + scenarioId
                + ", year " + yearId + ", period " + periodId + ", processes " + processIds + ", currency " + currencyId
                + ": " + (ran.length() == 0 ? "no rule allocated to the processes" : ran));
    }

    private static void add(BizRuleExecParam param, String dimension, IDNumberTreeNode member) {
        if (member != null && member != IDNumberTreeNode.NotFoundTreeNode && member.getNumber() != null) {
            param.getCommonParam().addCommonParamPair(dimension, member.getId(), member.getNumber());
        }
    }
}
