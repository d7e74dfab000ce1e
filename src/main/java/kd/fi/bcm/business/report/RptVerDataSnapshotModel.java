package kd.fi.bcm.business.report;

import java.io.Serializable;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The data of a report kept in a report version (serialized into the version row's rowmap): the
 * cube result sets the floating rows were built from, the extended-data result sets per
 * position, the result sets of the refreshed cells and the filter the report was opened with.
 * Put in the thread cache ("snapshotModel"), it replaces the live queries when the version is
 * viewed.
 */
public class RptVerDataSnapshotModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, MDResultSet> olapSetMap;

    private Map<PositionInfo, EDResultSet> extSetMap;

    private Map<String, MDResultSet> cellSets;

    private FilterView filterView;

    public Map<String, MDResultSet> getOlapSetMap() {
        return olapSetMap;
    }

    public void setOlapSetMap(Map<String, MDResultSet> olapSetMap) {
        this.olapSetMap = olapSetMap;
    }

    public Map<PositionInfo, EDResultSet> getExtSetMap() {
        return extSetMap;
    }

    public void setExtSetMap(Map<PositionInfo, EDResultSet> extSetMap) {
        this.extSetMap = extSetMap;
    }

    public Map<String, MDResultSet> getCellSets() {
        return cellSets;
    }

    public void setCellSets(Map<String, MDResultSet> cellSets) {
        this.cellSets = cellSets;
    }

    public FilterView getFilterView() {
        return filterView;
    }

    public void setFilterView(FilterView filterView) {
        this.filterView = filterView;
    }
}
