package kd.fi.bcm.formplugin.olap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Reads what a traced cube write came from.
 */
public class OlapOpTraceUtil {

    private OlapOpTraceUtil() {
    }

    /**
     * The number of the model's business rule with the id, empty when there is none.
     */
    public static String queryRule(long modelId, String ruleId) {
        long id = LongUtil.toLongNoThrow(ruleId);
        if (id == 0L) {
            return "";
        }
        DynamicObject rule = QueryServiceHelper.queryOne("bcm_bizruleentity", "number",
                new QFilter[] {new QFilter("id", "=", id), new QFilter("model", "=", modelId)});
        return rule == null ? "" : rule.getString("number");
    }
}
