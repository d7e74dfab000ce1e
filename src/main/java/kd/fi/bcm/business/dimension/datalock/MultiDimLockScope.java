package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;

/**
 * The data locks of one organisation, scenario, year, period and currency: each lock holds a
 * member (or nothing, meaning every member) for each lock dimension.
 */
public class MultiDimLockScope {

    private final Map<String, String> dim2Field;

    private final List<DynamicObject> locks;

    public MultiDimLockScope(Map<String, String> dim2Field, List<DynamicObject> locks) {
        this.dim2Field = dim2Field;
        this.locks = new ArrayList<>(locks);
    }

    /**
     * Whether the members (lock dimension number to member number) of an extended data row fall in
     * a lock, and the names of the locks they fall in (as (name, id) pairs). With stage ids only
     * the locks of those sealing stages count; without members every lock dimension matches.
     */
    public Pair<Boolean, List<Pair<String, String>>> isLockedForExtendDim(Map<String, String> members, Set<Long> stageIds) {
        List<Pair<String, String>> hit = new ArrayList<>(2);
        for (DynamicObject lock : locks) {
            if (stageIds != null && !stageIds.contains(lock.getLong("stage"))) {
                continue;
            }
            boolean in = true;
            for (Map.Entry<String, String> e : dim2Field.entrySet()) {
                if (members == null) {
                    break;
                }
                String locked = lock.getString(e.getValue());
                if (locked != null && !locked.isEmpty() && !locked.equals(members.get(e.getKey()))) {
                    in = false;
                    break;
                }
            }
            if (in) {
                hit.add(Pair.onePair(lock.getString("name"), String.valueOf(lock.get("id"))));
            }
        }
        return Pair.onePair(!hit.isEmpty(), hit);
    }
}
