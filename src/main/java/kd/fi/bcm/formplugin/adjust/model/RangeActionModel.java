/*
 * Builds an instruction with one entry: the command's properties plus, under the range key, the
 * list of every block added so far.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * A spread command applied to cell blocks: its properties with the blocks (r, c, rc, cc) under the
 * range key.
 */
public class RangeActionModel extends ActionModel {

    private static final long serialVersionUID = 1L;

    private final String rangeKey;

    private final List<Map<String, Object>> ranges = new ArrayList<>(8);

    public RangeActionModel(String actionSign) {
        // Without a given key, the blocks go under the cell-style method's range key.
        this(actionSign, SpreadProperties.SetCellStyleMethod.RANGE.k());
    }

    public RangeActionModel(String actionSign, String rangeKey) {
        super(actionSign);
        this.rangeKey = rangeKey;
    }

    /**
     * Each call appends one block, a map of the four values under the lock-cell method's keys,
     * kept in the order added; duplicate blocks are kept too.
     */
    public void addRange(int r, int c, int rc, int cc) {
        Map<String, Object> range = new LinkedHashMap<>(4);
        range.put(SpreadProperties.LockCellMethod.R.k(), r);
        range.put(SpreadProperties.LockCellMethod.C.k(), c);
        range.put(SpreadProperties.LockCellMethod.RC.k(), rc);
        range.put(SpreadProperties.LockCellMethod.CC.k(), cc);
        ranges.add(range);
    }

    @Override
    public Object createInstruction() {
        // Properties are copied first, so a property with the range key's name is overwritten by
        // the blocks; the block list is copied so later addRange calls leave a built instruction
        // unchanged.
        Map<String, Object> entry = new LinkedHashMap<>(getProperties());
        entry.put(rangeKey, new ArrayList<>(ranges));
        List<Map<String, Object>> entries = new ArrayList<>(1);
        entries.add(entry);
        return entries;
    }
}
