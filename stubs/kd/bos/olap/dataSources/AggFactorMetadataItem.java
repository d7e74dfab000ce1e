// Stand-in for the host platform's cube aggregation factor (kd.bos): a member and its aggregation sign.
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem {
    private final String name;
    private final double factor;

    public AggFactorMetadataItem(String name, double factor) {
        this.name = name;
        this.factor = factor;
    }

    public String getName() {
        return name;
    }

    public double getFactor() {
        return factor;
    }
}
