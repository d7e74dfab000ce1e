// Stand-in for the host platform's permission utilities (kd.bos): data rules to filters.
package kd.bos.permission.cache.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.OrgProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;
import standin.DataStore;

public class PermCommonUtil {
    /** The entity's organisation field that permissions are checked on, or null. */
    public static String getCheckPermOrg(MainEntityType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof OrgProp) {
                return p.getName();
            }
        }
        return null;
    }

    /** The rules' filter conditions joined with "or"; null when no rule has a condition. */
    public static QFilter convertDataRuleResultToQFilter(DataRuleResult result, long userId, String appId, String entityName) {
        QFilter all = null;
        for (DataRuleSingleResult r : result.getSingleResultList()) {
            if (r.getFilterJson() == null || r.getFilterJson().isBlank()) {
                continue;
            }
            FilterBuilder b = new FilterBuilder(DataStore.get().entityType(entityName),
                    SerializationUtils.fromJsonString(r.getFilterJson(), FilterCondition.class));
            b.buildFilter();
            if (b.getQFilter() != null) {
                all = all == null ? b.getQFilter() : all.or(b.getQFilter());
            }
        }
        return all;
    }

    /** The filter as it applies to the entity's rows (paths already name the entity's fields). */
    public static QFilter convertQFilter(String entityName, QFilter filter) {
        return filter == null ? null : filter.copy();
    }
}
