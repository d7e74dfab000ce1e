package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;

/**
 * Dimension views: a dimension with views open (bcm_dimension.opendimview) shows its members by
 * view (bcm_cslscheme), each view made of root members (bcm_cslrootnode: cslscheme, member) with
 * the members below them.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * Whether the dimension has its views open.
     */
    public static boolean isOpenDimView(Long dimId) {
        if (dimId == null || dimId == 0L) {
            return false;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "opendimview", new QFilter[]{new QFilter("id", "=", dimId)});
        return dim != null && dim.getBoolean("opendimview");
    }

    /**
     * The members of the view by its root members: each root (only rootId unless it is 0) with
     * the ids of itself and the members below it in the member tree entity; with onlyUsable the
     * disabled members are left out.
     */
    public static Map<Long, Set<Long>> getAllMemberNodes(long modelId, long cslId, long rootId, String entityName, boolean onlyUsable) {
        QFilter rootFilter = new QFilter("cslscheme", "=", cslId);
        if (rootId != 0L) {
            rootFilter.and(new QFilter("member", "=", rootId));
        }
        Map<Long, Set<Long>> result = new HashMap<>(8);
        for (DynamicObject root : QueryServiceHelper.query("bcm_cslrootnode", "member", new QFilter[]{rootFilter})) {
            long memberId = root.getLong("member");
            DynamicObject member = QueryServiceHelper.queryOne(entityName, "longnumber", new QFilter[]{new QFilter("id", "=", memberId)});
            if (member == null) {
                continue;
            }
            QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("id", "=", memberId)
                    .or(new QFilter("longnumber", "like", member.getString("longnumber") + "!%")));
            if (onlyUsable) {
                filter.and(new QFilter("status", "!=", OrgStoreStatusEnum.DISABLE.getValue()));
            }
            Set<Long> ids = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query(entityName, "id", new QFilter[]{filter})) {
                ids.add(row.getLong("id"));
            }
            result.put(memberId, ids);
        }
        return result;
    }
}
