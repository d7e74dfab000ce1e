package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import java.util.function.Function;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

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

    public static Map<Long, Long> getEntityBaseMemberIds(Set<Long> orgIds) {
        Map<Long, Long> base = new HashMap<>(orgIds.size());
        for (DynamicObject org : QueryServiceHelper.query(ENTITY, "id,copyfrom.id", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            base.put(org.getLong("id"), org.getLong("copyfrom.id"));
        }
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        for (Long id : orgIds) {
            Long copyfrom = base.get(id);
            result.put(id, copyfrom == null || copyfrom == 0L ? id : copyfrom);
        }
        return result;
    }

    /**
     * The organisations of the model's consolidation scheme in effect at the end of the period,
     * by id; extra.p1 gives further fields to read (each followed by a comma) and extra.p2 turns
     * a row into the values the node keeps.
     */
    public static Map<Long, MemberTreeNode> getOrgInYearAndPeriod(long modelId, long schemeId, long scenarioId, long yearId,
            long periodId, Pair<Supplier<String>, ? extends Function<DynamicObject, ? extends Map>> extra) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (schemeId != 0L) {
            filter.and(new QFilter("cslscheme", "=", schemeId));
        }
        List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query(ENTITY, extra.p1.get() + "id,number,name,parent",
                new QFilter[]{filter}));
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(modelId, scenarioId, yearId, periodId), orgs);
        Map<Long, MemberTreeNode> nodes = new HashMap<>(orgs.size());
        for (DynamicObject org : orgs) {
            nodes.put(org.getLong("id"), new MemberTreeNode(org.getLong("id"), org.getString("number"), org.getString("name"),
                    org.getLong("parent"), extra.p2.apply(org)));
        }
        return nodes;
    }
}
