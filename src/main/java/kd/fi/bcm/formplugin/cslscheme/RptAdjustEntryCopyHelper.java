package kd.fi.bcm.formplugin.cslscheme;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.BusinessTypeEnum;

/**
 * Currencies of adjustment entries made on a merge node.
 */
public class RptAdjustEntryCopyHelper {

    private RptAdjustEntryCopyHelper() {
    }

    /**
     * The currencies (member ids) of the orgs the merge node consolidates, for an entry of a
     * business type posting to an org-relation process; empty for other types.
     */
    public static Set<Long> getMultipleCurrency(long modelId, Long mergeId, String bussnesstype) {
        Set<Long> currencies = new LinkedHashSet<>(8);
        BusinessTypeEnum type = BusinessTypeEnum.searchByName(bussnesstype);
        if (mergeId == null || type == null || !OrgRelaProcessMembPool.isRelaProcess(type.getProcessNumber())) {
            return currencies;
        }
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,currency", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("parent", "=", mergeId)}, "dseq")) {
            if (org.getLong("currency") != 0L) {
                currencies.add(org.getLong("currency"));
            }
        }
        return currencies;
    }

    /**
     * Whether entries of the model carry exchange differences: the model has a change type member
     * that takes them.
     */
    public static boolean isEntryExchangeRate(long modelId) {
        return QueryServiceHelper.exists("bcm_changetypemembertree", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("isexchange", "=", "1")});
    }
}
