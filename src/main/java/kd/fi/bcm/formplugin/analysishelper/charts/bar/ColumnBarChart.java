/*
 * Draws the data as grouped bars: one x-axis category list built from all series, and one bar
 * series per data series with its values aligned to those categories. With percentage set, the
 * y-axis labels get a "%" suffix. A series whose name is among the highlighted members is coloured
 * red.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.bar;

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
 * A column bar chart: categories on the x axis, one bar per series and category; highlighted
 * members are drawn in a stronger colour.
 */
public class ColumnBarChart extends AnalysisChart {

    public ColumnBarChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    protected void draw() {
        List<String> categories = getCategories();
        Axis xAxis = chart.createXAxis("", AxisType.category);
        xAxis.setCategorys(categories);
        Axis yAxis = chart.createYAxis(subText == null ? "" : subText, AxisType.value);
        if (percentage) {
            Map<String, Object> axisLabel = new HashMap<>(2);
            axisLabel.put("formatter", "{value}%");
            yAxis.setPropValue("axisLabel", axisLabel);
        }
        for (Map.Entry<String, LinkedHashMap<String, Number>> entry : chartData.entrySet()) {
            Series series = chart.createSeries(entry.getKey());
            Number[] values = new Number[categories.size()];
            for (int i = 0; i < values.length; i++) {
                // A series lacking a category gets null in that slot, so every value array has the
                // length of the category list; for example, B without Q1 gives [null, 5].
                values[i] = entry.getValue().get(categories.get(i));
            }
            series.setData(values);
            series.setPropValue("type", "bar");
            // The match is on the series name, so a highlight takes effect only when blingMembers
            // holds exactly the same text as the chart data's series keys.
            if (blingMembers.contains(entry.getKey())) {
                Map<String, Object> itemStyle = new HashMap<>(2);
                itemStyle.put("color", "red");
                series.setPropValue("itemStyle", itemStyle);
            }
        }
    }
}
