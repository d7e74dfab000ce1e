package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks a dimension's member structure for cycles: with shared members one member can stand below
 * another in one place and above it in another, which no aggregation can resolve.
 */
public final class DimensionCircleCheckAlgorithm {

    private DimensionCircleCheckAlgorithm() {
    }

    /**
     * The members that lie on a cycle of the structure given by the members' long numbers
     * ("Root!A!B": B below A below Root, members joined by "!"); empty when there is none.
     */
    public static Collection<String> staticCheckCycle(List<String> longNumbers) {
        Map<String, Set<String>> children = new HashMap<>(64);
        for (String longNumber : longNumbers) {
            if (longNumber == null) {
                continue;
            }
            String[] path = longNumber.split("!");
            for (int i = 1; i < path.length; i++) {
                children.computeIfAbsent(path[i - 1], k -> new LinkedHashSet<>()).add(path[i]);
            }
        }
        Set<String> onCycle = new LinkedHashSet<>();
        Set<String> done = new HashSet<>(children.size());
        for (String start : children.keySet()) {
            visit(start, children, new ArrayList<>(), new HashSet<>(), done, onCycle);
        }
        return onCycle;
    }

    private static void visit(String member, Map<String, Set<String>> children, List<String> path, Set<String> onPath,
            Set<String> done, Set<String> onCycle) {
        if (onPath.contains(member)) {
            onCycle.addAll(path.subList(path.indexOf(member), path.size()));
            return;
        }
        if (!done.add(member)) {
            return;
        }
        path.add(member);
        onPath.add(member);
        for (String child : children.getOrDefault(member, new LinkedHashSet<>())) {
            visit(child, children, path, onPath, done, onCycle);
        }
        path.remove(path.size() - 1);
        onPath.remove(member);
    }

    /**
     * Whether sharing the member sourceId below the member targetId (both of the entity's tree in
     * the model) would close a cycle: the structure of the source's dimension, by the members'
     * long numbers, with the source's number added below the target's path. Hands back the
     * source's number when it would, empty otherwise.
     */
    public static Optional<String> check(long modelId, String entityName, Long sourceId, long targetId) {
        DynamicObject source = QueryServiceHelper.queryOne(entityName, "number,dimension", new QFilter[]{new QFilter("id", "=", sourceId)});
        DynamicObject target = QueryServiceHelper.queryOne(entityName, "number,longnumber", new QFilter[]{new QFilter("id", "=", targetId)});
        if (source == null || target == null) {
            return Optional.empty();
        }
        String number = source.getString("number");
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", source.getLong("dimension")));
        List<String> longNumbers = new ArrayList<>(64);
        for (DynamicObject member : QueryServiceHelper.query(entityName, "longnumber", new QFilter[]{filter})) {
            longNumbers.add(member.getString("longnumber"));
        }
        String targetPath = target.getString("longnumber") == null ? target.getString("number") : target.getString("longnumber");
        longNumbers.add(targetPath + "!" + number);
        return staticCheckCycle(longNumbers).contains(number) ? Optional.of(number) : Optional.empty();
    }
}
