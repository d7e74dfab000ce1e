package kd.fi.bcm.business.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Member lists: named member ranges a picker offers with range values of 1000 and above (static
 * lists from 10000, dynamic ones from 20000). A list (bcm_memberlist: model, membermodel,
 * rangevalue, filter) keeps the condition on the member tree entity that picks its members.
 */
public final class MemberListUtil {

    private MemberListUtil() {
    }

    /**
     * The condition picking the members of the model's list with the range value; null for a
     * range below 1000 or an unknown list.
     */
    public static QFilter buildFilter(long modelId, String entityName, Object rangeValue) {
        if (rangeValue == null || rangeValue.toString().isEmpty() || Integer.parseInt(rangeValue.toString()) < 1000) {
            return null;
        }
        DynamicObject list = QueryServiceHelper.queryOne("bcm_memberlist", "filter", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("membermodel", "=", entityName),
                new QFilter("rangevalue", "=", Integer.parseInt(rangeValue.toString()))});
        if (list == null) {
            return null;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        String condition = list.getString("filter");
        return condition == null || condition.isEmpty() ? filter : filter.and(QFilter.fromSerializedString(condition));
    }
}
