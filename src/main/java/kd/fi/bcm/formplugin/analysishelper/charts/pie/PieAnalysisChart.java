/*
 * Draws each series as its own pie of name/value slices, in series order, with the pies placed
 * side by side across the chart. The ring variant differs only in having an inner and an outer
 * radius. The axis, percentage and highlight settings of the base class are not read here.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.pie;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.fi.bcm.formplugin.analysishelper.charts.abstractchart.AnalysisChart;

/**
 * A pie (or ring) chart of proportions: one pie per series, a slice per category.
 */
public class PieAnalysisChart extends AnalysisChart {

    private final boolean circular;

    public PieAnalysisChart(Chart chart, boolean isDisplayDetail, boolean circular) {
        super(chart, isDisplayDetail);
        this.circular = circular;
    }

    @Override
    protected void draw() {
        int count = chartData.size();
        int index = 0;
        for (Map.Entry<String, LinkedHashMap<String, Number>> entry : chartData.entrySet()) {
            Series series = chart.createSeries(entry.getKey());
            series.setPropValue("type", "pie");
            List<Map<String, Object>> slices = new ArrayList<>(entry.getValue().size());
            for (Map.Entry<String, Number> value : entry.getValue().entrySet()) {
                Map<String, Object> slice = new LinkedHashMap<>(2);
                slice.put("name", value.getKey());
                slice.put("value", value.getValue());
                slices.add(slice);
            }
            series.setPropValue("data", slices);
            // A ring gets an inner radius of 40% and an outer radius of 60%, while a full pie has
            // only the outer radius.
            series.setPropValue("radius", circular ? new String[]{"40%", "60%"} : "60%");
            // the pies side by side
            series.setPropValue("center", new String[]{(100 * (2 * index + 1) / (2 * count)) + "%", "50%"});
            index++;
        }
    }
}
