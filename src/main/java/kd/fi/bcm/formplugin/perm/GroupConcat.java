/*
 * Collects each group's non-empty values as strings and joins them with the separator when the
 * result is read. For example, "a", null, "", "b" with "," yields "a,b".
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * Aggregate of a grouped data set joining the group's non-empty values as text, in row order, with a
 * separator.
 */
public class GroupConcat extends CustomAggFunction<ArrayList<String>> {

    private static final long serialVersionUID = 1L;

    private final String separator;

    public GroupConcat(String separator) {
        super("groupconcat", DataType.StringType);
        this.separator = separator;
    }

    @Override
    public ArrayList<String> newAggValue() {
        return new ArrayList<>(4);
    }

    @Override
    public ArrayList<String> addValue(ArrayList<String> aggValue, Object value) {
        // Null and empty values are skipped, so they leave no doubled separators, and an all-empty
        // group yields an empty string.
        if (value != null && !value.toString().isEmpty()) {
            aggValue.add(value.toString());
        }
        return aggValue;
    }

    @Override
    public ArrayList<String> combineAggValue(ArrayList<String> aggValue1, ArrayList<String> aggValue2) {
        // Partial lists merge by appending the second to the first, which is reused.
        aggValue1.addAll(aggValue2);
        return aggValue1;
    }

    @Override
    public Object getResult(ArrayList<String> aggValue) {
        return String.join(separator, aggValue);
    }
}
