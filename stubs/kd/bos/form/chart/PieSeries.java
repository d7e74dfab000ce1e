// Stand-in for the host platform's pie chart series (kd.bos), written from its callers.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.List;

public class PieSeries extends Series {
    private final String name;
    private List<ItemValue> data;

    public PieSeries(String name) {
        this.name = name;
    }

    public void setRadius(String inner, String outer) {
        setPropValue("radius", Arrays.asList(inner, outer));
    }

    public void setLabel(Label label) {
        setPropValue("label", label);
    }

    public void setData(ItemValue... items) {
        data = Arrays.asList(items);
    }

    public List<ItemValue> getData() {
        return data;
    }

    public String getName() {
        return name;
    }
}
