// Stand-in for the host platform's cube save command (kd.bos): dimensions, measures and fixed members of a save.
package kd.bos.olap.dataSources;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveCommandInfo {
    private String[] dimensions = new String[0];
    private String[] measures = new String[0];
    private final Map<String, String> fixedDimensions = new LinkedHashMap<>();

    public String[] getDimensions() {
        return dimensions;
    }

    public void setDimensions(String[] dimensions) {
        this.dimensions = dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions.toArray(new String[0]);
    }

    public String[] getMeasures() {
        return measures;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    /** Pairs of dimension and member: {"Scenario", "Actual", "Year", "FY2024"}. */
    public void addfixedDimension(String[] dimensionMemberPairs) {
        for (int i = 0; i + 1 < dimensionMemberPairs.length; i += 2) {
            fixedDimensions.put(dimensionMemberPairs[i], dimensionMemberPairs[i + 1]);
        }
    }

    public void addfixedDimension(String dimension, String member) {
        fixedDimensions.put(dimension, member);
    }

    public Map<String, String> getFixedDimensions() {
        return fixedDimensions;
    }

    private final Map<String, Object> fixedMeasures = new LinkedHashMap<>();

    /** A measure saved with one value into every cell of the save, e.g. where the values came from. */
    public void addFixedMeasure(String measure, Object value) {
        fixedMeasures.put(measure, value);
    }

    public Map<String, Object> getFixedMeasures() {
        return fixedMeasures;
    }

    @Override
    public String toString() {
        return "save " + Arrays.toString(dimensions) + " " + Arrays.toString(measures) + " fixed " + fixedDimensions;
    }
}
