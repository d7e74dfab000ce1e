// Stand-in for the host platform's chart control (kd.bos), written from its callers.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private final Map<Position, String> margins = new LinkedHashMap<>();

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }
}
