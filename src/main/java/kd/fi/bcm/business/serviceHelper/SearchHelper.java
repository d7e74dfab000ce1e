package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers for searching and showing member trees.
 */
public final class SearchHelper {

    private SearchHelper() {
    }

    /**
     * The member rows by the id of their parent, each parent's children in their order (dseq,
     * then id).
     */
    public static Map<Long, TreeSet<DynamicObject>> fillParentMapChild(DynamicObjectCollection members) {
        Map<Long, TreeSet<DynamicObject>> result = new HashMap<>(16);
        Comparator<DynamicObject> order = Comparator.<DynamicObject>comparingLong(d -> d.getLong("dseq"))
                .thenComparingLong(d -> d.getLong("id"));
        for (DynamicObject member : members) {
            result.computeIfAbsent(parentId(member), k -> new TreeSet<>(order)).add(member);
        }
        return result;
    }

    /**
     * The ids of the ancestors of the member (its parent first, up to the root) as text.
     */
    public static List<String> getOrgParentNodeList(String modelId, String dimensionId, String memberId, String entityName) {
        List<String> result = new ArrayList<>(8);
        Set<Long> seen = new HashSet<>(8);
        long id = Long.parseLong(memberId);
        while (seen.add(id)) {
            DynamicObject row = QueryServiceHelper.queryOne(entityName, "id,parent", new QFilter[]{new QFilter("id", "=", id)});
            if (row == null || row.getLong("parent") == 0L) {
                break;
            }
            id = row.getLong("parent");
            result.add(String.valueOf(id));
        }
        return result;
    }

    private static long parentId(DynamicObject member) {
        if (member.getDataEntityType().getProperties().get("parent.id") != null) {
            return member.getLong("parent.id");
        }
        Object parent = member.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        }
        return parent == null ? 0L : Long.parseLong(parent.toString());
    }
}
