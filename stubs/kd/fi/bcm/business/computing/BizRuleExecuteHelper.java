// Stand-in for the door into the application's business-rule engine (rule scripts and their runner are not in this
// tree), written from the schedule operator that calls it. No rule is run: the call is recorded for the start to print.
package kd.fi.bcm.business.computing;

import java.util.List;

public class BizRuleExecuteHelper {

    private BizRuleExecuteHelper() {
    }

    public static void executeBizRule(long modelId, List<Long> entityIds, long scenarioId, long yearId, long periodId,
            List<Long> processIds, long currencyId) {
        standin.Shown.add(null, "business rules", "model " + modelId + ", orgs " + entityIds + ", scenario " + scenarioId
                + ", year " + yearId + ", period " + periodId + ", processes " + processIds + ", currency " + currencyId
                + ": no rule run");
    }
}
