// Stand-in for the host platform's cube query command (kd.bos): dimensions, measures and member filters of a query.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo {
    private List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();
    private boolean includeDynamicMemberWhenNullFilter;

    public void addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public void setDimensions(List<String> dims) {
        this.dimensions = new ArrayList<>(dims);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public List<String> getMeasures() {
        return measures;
    }

    /** Adds members to the dimension's filter. */
    public void addFilter(String dimension, String... members) {
        for (DimensionFilterItem f : filter) {
            if (f.getName().equals(dimension)) {
                f.getValues().addAll(Arrays.asList(members));
                return;
            }
        }
        filter.add(new DimensionFilterItem(dimension, new ArrayList<>(Arrays.asList(members))));
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public boolean isIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean include) {
        this.includeDynamicMemberWhenNullFilter = include;
    }
}
