package kd.fi.bcm.business.member;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * The ids of the members of the dimension's list with the range value; empty for an unknown
     * dimension or list.
     */
    public static List<Long> getMemberList(long modelId, long dimensionId, int rangeValue) {
        List<Long> ids = new ArrayList<>(16);
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{
                new QFilter("id", "=", dimensionId)});
        if (dimension == null) {
            return ids;
        }
        String entityName = dimension.getString("membermodel");
        QFilter filter = buildFilter(modelId, entityName, rangeValue);
        if (filter == null) {
            return ids;
        }
        for (DynamicObject member : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter})) {
            ids.add(member.getLong("id"));
        }
        return ids;
    }
}
