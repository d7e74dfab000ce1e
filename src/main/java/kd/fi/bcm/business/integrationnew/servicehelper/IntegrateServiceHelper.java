package kd.fi.bcm.business.integrationnew.servicehelper;

import java.util.Collection;
import java.util.Map;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Services of the data collection (integration) schemes.
 */
public class IntegrateServiceHelper {

    private static final String ASSIGN_ENTITY = "bcm_isschemeassignentity";

    private IntegrateServiceHelper() {
    }

    /**
     * The assignments of schemes to orgs (bcm_isschemeassignentity: scheme, entity or property value, range) of
     * the model's schemes, or of the given schemes when schemeIds is not null.
     */
    public static DynamicObject[] getSchemeAssignRecords(long modelId, Collection<Long> schemeIds) {
        QFilter filter = new QFilter("scheme.model", "=", modelId);
        if (schemeIds != null) {
            filter.and("scheme", "in", schemeIds);
        }
        return BusinessDataServiceHelper.load(ASSIGN_ENTITY, "scheme,entity,property,propertyvalue,range,applytype",
                new QFilter[]{filter});
    }

    /**
     * Scheme id x org id -> scheme, for the orgs (number -> id) that fall in the range of an assignment: an org
     * member and its range, or the members having a property value.
     */
    public static Table<Long, Long, DynamicObject> getSchemeOrgIdTable(long modelId, Map<String, Long> orgMap,
            DynamicObject[] assignRecords) {
        Table<Long, Long, DynamicObject> table = HashBasedTable.create();
        for (DynamicObject assign : assignRecords) {
            DynamicObject scheme = assign.getDynamicObject("scheme");
            if (scheme == null) {
                continue;
            }
            DynamicObject entity = assign.getDynamicObject("entity");
            boolean isCustom = entity == null;
            DynamicObject member = isCustom ? assign.getDynamicObject("propertyvalue") : entity;
            if (member == null) {
                continue;
            }
            MembRangeItem range = new MembRangeItem("bcm_entitymembertree", member.getLong("id"),
                    member.getString("number"), RangeEnum.getRangeByVal(assign.getInt("range")), isCustom, modelId);
            range.matchItems(item -> {
                Long orgId = orgMap.get(item.number);
                if (orgId != null) {
                    table.put(scheme.getLong("id"), orgId, scheme);
                }
            });
        }
        return table;
    }
}
