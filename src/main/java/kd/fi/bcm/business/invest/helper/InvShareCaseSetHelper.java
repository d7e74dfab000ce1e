package kd.fi.bcm.business.invest.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Which share case (bcm_invsharecase) the shareholdings of an org follow in a scenario: the case set
 * for the org and scenario (bcm_invsharecaseset), else the model's default case (marked isdefault,
 * else its first).
 */
public class InvShareCaseSetHelper {

    private InvShareCaseSetHelper() {
    }

    /** Org id to its share case id; orgs with no case (the model has none) are left out. */
    public static Map<Long, Long> findShareCaseByOrg(long modelId, long scenarioId, Collection<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>(orgIds.size() * 2);
        for (DynamicObject set : QueryServiceHelper.query("bcm_invsharecaseset", "org,sharecase", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("org", "in", orgIds)})) {
            long caseId = LongUtil.toLong(set.get("sharecase"));
            if (caseId != 0L) {
                result.put(LongUtil.toLong(set.get("org")), caseId);
            }
        }
        Long defaultCase = null;
        for (DynamicObject shareCase : QueryServiceHelper.query("bcm_invsharecase", "id,isdefault",
                new QFilter[]{new QFilter("model", "=", modelId)}, "id")) {
            if (defaultCase == null || shareCase.getBoolean("isdefault")) {
                defaultCase = shareCase.getLong("id");
                if (shareCase.getBoolean("isdefault")) {
                    break;
                }
            }
        }
        for (Long orgId : orgIds) {
            if (!result.containsKey(orgId) && defaultCase != null) {
                result.put(orgId, defaultCase);
            }
        }
        return result;
    }
}
