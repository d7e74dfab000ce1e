// Stand-in for the door into the application's business-rule engine (rule scripts and their runner are not in this
// tree), written from its callers. No rule is run: each call reports that no rule executed.
package kd.fi.bcm.business.computing;

import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

public class BizRuleExecStarter {

    public static boolean execBizRuleNew(BizRuleExecuteTypeEnum type, Long templateId, BizRuleExecMethodEnum method,
            BizRuleExecParam param) {
        return false;
    }
}
