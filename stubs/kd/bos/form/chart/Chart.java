// Stand-in for the host platform's chart control (kd.bos), written from its callers.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private final Map<Position, String> margins = new LinkedHashMap<>();

    private final Map<String, Object> tooltip = new LinkedHashMap<>();
    private final List<Axis> axes = new ArrayList<>();
    private final List<Series> allSeries = new ArrayList<>();

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }

    public void addTooltip(String prop, Object value) {
        tooltip.put(prop, value);
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis("x", name, type);
        axes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis("y", name, type);
        axes.add(axis);
        return axis;
    }

    public Series createSeries(String name) {
        Series series = new Series();
        series.setName(name);
        allSeries.add(series);
        return series;
    }

    /** Drops the axes and series drawn so far. */
    public void clearData() {
        axes.clear();
        allSeries.clear();
    }

    /** Shows the chart as drawn: its axes and each series with its values. */
    public void refresh() {
        for (Axis axis : axes) {
            show(axis.getDirection() + "axis " + axis.getName(), axis.getCategorys());
        }
        for (Series s : allSeries) {
            show("series " + s.getName(), s.getData());
        }
    }
}
