// Stand-in for the door into the application's business-rule engine (rule scripts and their runner are not in this
// tree), written from its callers. No rule is run: each call reports that no rule executed; a run started by hand is
// recorded as an execution record of each rule (bcm_brexecuteinfoentity) with the members it was started on, the script
// itself not evaluated.
package kd.fi.bcm.business.computing;

import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

public class BizRuleExecStarter {

    public static boolean execBizRuleNew(BizRuleExecuteTypeEnum type, Long templateId, BizRuleExecMethodEnum method,
            BizRuleExecParam param) {
        return false;
    }

    /** The rules of an integration scheme at the given point of its run: as execBizRuleNew, no rule is run. */
    public static boolean execBizRuleNewByScheme(BizRuleExecuteTypeEnum type, Long schemeId, BizRuleExecMethodEnum method,
            BizRuleExecParam param) {
        return execBizRuleNew(type, schemeId, method, param);
    }

    /**
     * A run of the rules started by hand on the members of the parameter: one execution record per rule, by the
     * current user, now; the status says the script was not evaluated (no engine).
     */
    public static void execBizRule(java.util.List<Long> bizRuleIds, BizRuleExecParam param, boolean isDebug, boolean isLog) {
        long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(param.getModelNum());
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = new java.util.ArrayList<>(bizRuleIds.size());
        for (Long ruleId : bizRuleIds) {
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
            row.set("model", modelId);
            row.set("bizrule", ruleId);
            row.set("executor", kd.bos.context.RequestContext.get().getCurrUserId());
            row.set("exectime", kd.bos.servicehelper.TimeServiceHelper.now());
            row.set("execstatus", kd.fi.bcm.common.enums.BRExecStatusEnum.FAILED.getIndex());
            row.set("errorinfo", "no business-rule engine: the script was not evaluated");
            for (java.util.Map.Entry<String, kd.fi.bcm.common.Pair<Long, String>> member : param.getCommonParam().getParams().entrySet()) {
                String field = member.getKey().toLowerCase(java.util.Locale.ROOT);
                if (member.getValue() != null && member.getValue().p1 != null
                        && java.util.Arrays.asList("entity", "scenario", "year", "period", "currency", "process").contains(field)) {
                    row.set(field, member.getValue().p1);
                }
            }
            rows.add(row);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }
}
