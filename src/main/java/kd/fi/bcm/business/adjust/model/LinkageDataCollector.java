package kd.fi.bcm.business.adjust.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What building linkage entries gave: each source entry's linkage entry, and the sources whose
 * linkage entry has lines without all their members.
 */
public class LinkageDataCollector {

    private final Map<Long, Long> sourceId2LinkageIdMap = new LinkedHashMap<>(4);

    private final Set<Long> incomplete = new HashSet<>(2);

    /** Notes the source's linkage entry (0 when none was built) and whether its lines are complete. */
    public void collect(long sourceId, long linkageId, boolean complete) {
        if (linkageId != 0L) {
            sourceId2LinkageIdMap.put(sourceId, linkageId);
        }
        if (!complete) {
            incomplete.add(sourceId);
        }
    }

    public Map<Long, Long> getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }

    /** Whether the source's linkage entry (if one was built) has all members on its lines. */
    public boolean createLinkageIsOk(long sourceId) {
        return !incomplete.contains(sourceId);
    }
}
