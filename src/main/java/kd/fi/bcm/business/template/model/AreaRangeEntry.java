package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A data area of a template: its cell range (e.g. A1:D10), the cell it starts at, and the
 * dimensions on its rows and columns.
 */
public class AreaRangeEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String areaRange;

    private String startPosition;

    private final List<RowDimensionEntry> rowDimEntries = new ArrayList<>(4);

    private final List<ColDimensionEntry> colDimEntries = new ArrayList<>(4);

    private final List<ColDimensionEntryExt> colDimEntriesExt = new ArrayList<>(4);

    /** the id of the entry row the area is stored in (0 while not stored) */
    private long id;

    public AreaRangeEntry(String areaRange, String startPosition) {
        this.areaRange = areaRange;
        this.startPosition = startPosition;
    }

    /** A new, still empty data area of the template (its range and start are set after). */
    public AreaRangeEntry(TemplateModel template) {
        this(null, null);
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public String getStartPosition() {
        return startPosition;
    }

    public List<RowDimensionEntry> getRowDimEntries() {
        return rowDimEntries;
    }

    public List<ColDimensionEntry> getColDimEntries() {
        return colDimEntries;
    }

    public List<ColDimensionEntryExt> getColDimEntriesExt() {
        return colDimEntriesExt;
    }
}
