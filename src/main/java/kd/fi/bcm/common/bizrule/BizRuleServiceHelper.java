package kd.fi.bcm.common.bizrule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

/**
 * Queries of the distributions of business rules (bcm_bizruledistribution).
 */
public final class BizRuleServiceHelper {

    private BizRuleServiceHelper() {
    }

    /**
     * The keys "objectId|processId|execValue" of the model's distributions already stored for the objects,
     * moments and processes; of the objects' kind (the entity the execute type stands for) where one is
     * given.
     */
    public static Set<String> getAmountedBizRuleKeys(long modelId, List<Long> objectIds, BizRuleExecuteTypeEnum executeType,
                                                     List<String> execValues, List<Long> processIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("object", "in", objectIds));
        filter.and(new QFilter("exectype", "in", execValues));
        filter.and(new QFilter("process", "in", processIds));
        String objectType = objectType(executeType);
        if (objectType != null) {
            filter.and(new QFilter("objecttype", "=", objectType));
        }
        Set<String> keys = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_bizruledistribution", "object,process,exectype",
                new QFilter[]{filter})) {
            keys.add(String.join("|", row.getString("object"), row.getString("process"), row.getString("exectype")));
        }
        return keys;
    }

    /** The entity of the objects that rules of this execute type are distributed to. */
    public static String objectType(BizRuleExecuteTypeEnum executeType) {
        if (executeType == null) {
            return null;
        }
        switch (executeType) {
            case RPT_ONLY:
                return "bcm_templateentity";
            case EQUITY_ONLY:
                return "bcm_papertemplate_inv";
            case INTR_ONLY:
                return "bcm_papertemplate_intr";
            case INT_ONLY:
                return "bcm_isscheme";
            case CHECKTMPL_ONLY:
                return "bcm_checktmpl";
            default:
                return null;
        }
    }
}
