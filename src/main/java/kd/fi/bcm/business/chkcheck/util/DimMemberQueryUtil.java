package kd.fi.bcm.business.chkcheck.util;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Member queries of the check-up (validation) settings.
 */
public final class DimMemberQueryUtil {

    private DimMemberQueryUtil() {
    }

    /**
     * The ids of every member below the members of the given numbers (children, their children and so on) in
     * the model's member tree of the entity; the members themselves are not included.
     */
    public static Set<Object> findDimAllSonMembs(long modelId, String entityName, Collection<String> numbers) {
        Map<Long, Set<Long>> children = new HashMap<>(64);
        Deque<Long> todo = new ArrayDeque<>(8);
        for (DynamicObject member : QueryServiceHelper.query(entityName, "id,number,parent",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            children.computeIfAbsent(member.getLong("parent"), k -> new LinkedHashSet<>()).add(member.getLong("id"));
            if (numbers.contains(member.getString("number"))) {
                todo.add(member.getLong("id"));
            }
        }
        Set<Object> result = new LinkedHashSet<>(16);
        Set<Long> seen = new HashSet<>(todo);
        while (!todo.isEmpty()) {
            for (Long child : children.getOrDefault(todo.poll(), new HashSet<>())) {
                if (seen.add(child)) {
                    result.add(child);
                    todo.add(child);
                }
            }
        }
        return result;
    }
}
