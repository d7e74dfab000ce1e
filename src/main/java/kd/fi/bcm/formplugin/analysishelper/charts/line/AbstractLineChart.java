/*
 * Draws the data as lines sharing a category x axis. draw sets up both axes first, then builds one
 * series per data entry, aligned to the category list. Each series gets the common line styling
 * and then the subclass's own styling. Subclasses supply only setItemCustomStyle, and because it
 * runs last it can override the type or line style set before it.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.line;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.fi.bcm.formplugin.analysishelper.charts.abstractchart.AnalysisChart;

/**
 * A chart of lines: categories on the x axis, one line per series; highlighted members are drawn
 * thicker, and each kind of line chart adds its own styling per series.
 */
public abstract class AbstractLineChart extends AnalysisChart {

    /**
     * Kept in fields so a subclass can adjust the axes after setXYAxisStyle has created them
     * during draw.
     */
    protected Axis xAxis;
    protected Axis yAxis;

    protected AbstractLineChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    protected void draw() {
        setXYAxisStyle();
        List<String> categories = getCategories();
        for (Map.Entry<String, LinkedHashMap<String, Number>> entry : chartData.entrySet()) {
            Series series = chart.createSeries(entry.getKey());
            Number[] values = new Number[categories.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = entry.getValue().get(categories.get(i));
            }
            series.setData(values);
            setItemNormalStyle(series);
            setItemCustomStyle(series);
        }
    }

    public void setXYAxisStyle() {
        xAxis = chart.createXAxis("", AxisType.category);
        xAxis.setCategorys(getCategories());
        // Without a boundary gap, the first and last categories sit on the axis ends instead of in
        // the middle of a band.
        xAxis.setPropValue("boundaryGap", false);
        yAxis = chart.createYAxis(subText == null ? "" : subText, AxisType.value);
        if (percentage) {
            Map<String, Object> axisLabel = new HashMap<>(2);
            axisLabel.put("formatter", "{value}%");
            yAxis.setPropValue("axisLabel", axisLabel);
        }
    }

    public void setItemNormalStyle(Series series) {
        series.setPropValue("type", "line");
        // The comparison is with the series name, so the highlighted members must use the same
        // text as the chart data keys.
        if (blingMembers.contains(series.getName())) {
            Map<String, Object> lineStyle = new HashMap<>(2);
            lineStyle.put("width", 4);
            series.setPropValue("lineStyle", lineStyle);
        }
    }

    /**
     * Called once per series, after setItemNormalStyle.
     */
    public abstract void setItemCustomStyle(Series series);
}
