// Stand-in for the host platform's chart series (kd.bos), written from its callers.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Series {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
