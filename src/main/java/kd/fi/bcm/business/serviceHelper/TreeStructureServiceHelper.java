package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;

/**
 * The structure of member trees.
 */
public class TreeStructureServiceHelper {

    private static final String ENTITY = "bcm_entitymembertree";

    private TreeStructureServiceHelper() {
    }

    /**
     * Whether the member with the number is a leaf of the model's tree in memberEntity.
     */
    public static boolean isLeafMembNode(String memberEntity, String number, long modelId) {
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "isleaf", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", number)});
        return member != null && member.getBoolean("isleaf");
    }

    public static String getLongNumber(String memberEntity, long memberId) {
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "longnumber", new QFilter[]{new QFilter("id", "=", memberId)});
        return member == null ? null : member.getString("longnumber");
    }

    /**
     * The children (id, number) of the member, in their sequence.
     */
    public static List<SimpleItem> getChild(String memberEntity, long memberId, long modelId) {
        List<SimpleItem> children = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "id,number", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("parent", "=", memberId)}, "dseq")) {
            children.add(SimpleItem.newOne(row.getLong("id"), row.getString("number")));
        }
        return children;
    }

    public static DynamicObject getSelfById(String memberEntity, long memberId, String selectFields) {
        return QueryServiceHelper.queryOne(memberEntity, selectFields, new QFilter[]{new QFilter("id", "=", memberId)});
    }

    /**
     * The org a shared org copies (its base member), the org itself when it is not shared.
     */
    public static Long getEntityBaseMemberId(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne(ENTITY, "copyfrom.id", new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null || org.getLong("copyfrom.id") == 0L ? orgId : org.getLong("copyfrom.id");
    }

    public static Set<Long> getEntityBaseMemberIds(Set<Long> orgIds) {
        Map<Long, Long> base = new HashMap<>(orgIds.size());
        for (DynamicObject org : QueryServiceHelper.query(ENTITY, "id,copyfrom.id", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            base.put(org.getLong("id"), org.getLong("copyfrom.id"));
        }
        Set<Long> result = new HashSet<>(orgIds.size());
        for (Long id : orgIds) {
            Long copyfrom = base.get(id);
            result.add(copyfrom == null || copyfrom == 0L ? id : copyfrom);
        }
        return result;
    }
}
