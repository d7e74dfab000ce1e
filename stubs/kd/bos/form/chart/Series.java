// Stand-in for the host platform's chart series (kd.bos), written from its callers.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {
    private final Map<String, Object> props = new LinkedHashMap<>();
    private String name;
    private List<Number> data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(Number[] values) {
        data = Arrays.asList(values);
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
