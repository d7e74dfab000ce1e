package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * The areas of a sheet, each with the dimensions laid out along its rows and columns.
 */
public class MultiAreaPositionsManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> areas = new LinkedHashMap<>(4);

    public void addPositionInfo(PositionInfo position, RowDimDomain rowDomain, ColumnDimDomain colDomain) {
        areas.put(position, new Tuple<>(rowDomain, colDomain));
    }

    public Set<PositionInfo> getPostionInfoSet() {
        return areas.keySet();
    }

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
