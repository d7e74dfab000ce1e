// Stand-in for the host platform's chart axis (kd.bos), written from its callers.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String direction;
    private final String name;
    private final AxisType type;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private List<String> categorys;

    public Axis(String direction, String name, AxisType type) {
        this.direction = direction;
        this.name = name;
        this.type = type;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public String getDirection() {
        return direction;
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }
}
