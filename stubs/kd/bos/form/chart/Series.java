// Stand-in for the host platform's chart series (kd.bos), written from its callers.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Series {
    private final Map<String, Object> props = new LinkedHashMap<>();
    private String name;
    private java.util.List<Number> data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(Number[] values) {
        data = java.util.Arrays.asList(values);
    }

    public Object getData() {
        return data;
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
