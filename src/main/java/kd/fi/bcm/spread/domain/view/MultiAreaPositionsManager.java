package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * The areas of a sheet, each with the dimensions laid out along its rows and columns.
 */
public class MultiAreaPositionsManager implements Serializable, Iterable<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> {

    private static final long serialVersionUID = 1L;

    private final Map<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> areas = new LinkedHashMap<>(4);

    /** member combinations of floating lines deleted on the page, whose data a save removes */
    private final List<DynaDelVal> dynaDelVals = new ArrayList<>(4);

    /**
     * A deleted floating line: its area, its members in the area's dimension order, what goes
     * with it, and whether its data is to be cleared.
     */
    public static class DynaDelVal implements Serializable {

        private static final long serialVersionUID = 1L;

        private final PositionInfo position;

        private final String[] members;

        private final Object value;

        private final boolean clearData;

        public DynaDelVal(PositionInfo position, String[] members, Object value, boolean clearData) {
            this.position = position;
            this.members = members;
            this.value = value;
            this.clearData = clearData;
        }

        public PositionInfo getPosition() {
            return position;
        }

        public String[] getMembers() {
            return members;
        }

        public Object getValue() {
            return value;
        }

        public boolean isClearData() {
            return clearData;
        }
    }

    public List<DynaDelVal> getDynaDelVal() {
        return dynaDelVals;
    }

    public void putDynaDelVal(PositionInfo position, String[] members, Object value, boolean clearData) {
        dynaDelVals.add(new DynaDelVal(position, members, value, clearData));
    }

    public void clearDynaDelVals() {
        dynaDelVals.clear();
    }

    /**
     * The stored area with the range of the given area (see searchStorePositionInfo(String)).
     */
    public PositionInfo searchStorePositionInfo(PositionInfo position) {
        return searchStorePositionInfo(position.getAreaRange());
    }

    /**
     * The stored area that the given area (as the designer handed it over) was made from: the one with the same
     * original range, else the one found by its range (see searchStorePositionInfo(String)).
     */
    public PositionInfo searchStorePositionInfodev(PositionInfo position) {
        for (PositionInfo stored : areas.keySet()) {
            if (stored.getOriginalAreaRange() != null && stored.getOriginalAreaRange().equals(position.getOriginalAreaRange())) {
                return stored;
            }
        }
        return searchStorePositionInfo(position.getAreaRange());
    }

    public void addPositionInfo(PositionInfo position, RowDimDomain rowDomain, ColumnDimDomain colDomain) {
        areas.put(position, new Tuple<>(rowDomain, colDomain));
    }

    /** Adds the area with its row and column domains (as addPositionInfo). */
    public void addArea(PositionInfo position, RowDimDomain rowDomain, ColumnDimDomain colDomain) {
        addPositionInfo(position, rowDomain, colDomain);
    }

    public void removeArea(PositionInfo position) {
        areas.remove(position);
    }

    /** The stored area starting at the cell with the range, null when there is none. */
    public PositionInfo findPositionInfo(String startPosition, String areaRange) {
        for (PositionInfo position : areas.keySet()) {
            if (Objects.equals(position.getStartPosition(), startPosition)
                    && Objects.equals(position.getAreaRange(), areaRange)) {
                return position;
            }
        }
        return null;
    }

    public Set<PositionInfo> getPostionInfoSet() {
        return areas.keySet();
    }

    /**
     * The area added first, or null when there is none.
     */
    public PositionInfo getFirstPositionInfo() {
        return areas.isEmpty() ? null : areas.keySet().iterator().next();
    }

    @Override
    public Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> iterator() {
        return areas.entrySet().iterator();
    }

    public Tuple<RowDimDomain, ColumnDimDomain> getRowAndColDomainByPosition(PositionInfo position) {
        return areas.get(position);
    }

    public RowDimDomain getRowDimDoman(PositionInfo position) {
        Tuple<RowDimDomain, ColumnDimDomain> t = areas.get(position);
        return t == null ? null : t.k;
    }

    public ColumnDimDomain getColDimDomain(PositionInfo position) {
        Tuple<RowDimDomain, ColumnDimDomain> t = areas.get(position);
        return t == null ? null : t.v;
    }

    /**
     * The stored area with the range, else the stored area that holds it, else null.
     */
    public PositionInfo searchStorePositionInfo(String range) {
        for (PositionInfo position : areas.keySet()) {
            if (position.getAreaRange().equals(range)) {
                return position;
            }
        }
        RangeModel wanted = new RangeModel(range);
        for (PositionInfo position : areas.keySet()) {
            if (new RangeModel(position.getAreaRange()).checkIsInArea(wanted)) {
                return position;
            }
        }
        return null;
    }
}
