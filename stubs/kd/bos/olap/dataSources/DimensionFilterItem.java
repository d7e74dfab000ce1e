// Stand-in for the host platform's cube query filter (kd.bos): the members wanted of one dimension.
package kd.bos.olap.dataSources;

import java.util.List;

public class DimensionFilterItem {
    private final String name;
    private final List<String> values;

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }
}
