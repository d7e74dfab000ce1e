package kd.fi.bcm.business.adjust.model.export;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * The orgs an export covers: each item an org id with its range scope (as the org range field
 * gives it), and whether the orgs are taken as base orgs only.
 */
public class QueryOrgRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean baseOnly;
    private final List<Pair<Long, Integer>> rangeItems;

    public QueryOrgRange(boolean baseOnly, List<Pair<Long, Integer>> rangeItems) {
        this.baseOnly = baseOnly;
        this.rangeItems = rangeItems;
    }

    public boolean isBaseOnly() {
        return baseOnly;
    }

    public List<Pair<Long, Integer>> getRangeItems() {
        return rangeItems;
    }
}
