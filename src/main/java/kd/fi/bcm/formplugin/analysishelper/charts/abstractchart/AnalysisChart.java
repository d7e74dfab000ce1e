/*
 * Holds the state every analysis chart shares: the target chart control, display flags, axis
 * subtitle, highlighted members, alert numbers and the series data. It also fixes the redraw
 * cycle, in which refresh clears the control, lets the subclass draw, then refreshes the control.
 * The list and map setters copy what they are given, so later changes by the caller do not reach
 * the chart. Data must be set before refresh, or an empty chart is drawn.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.abstractchart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.Chart;

/**
 * A chart of the analysis helper drawn on a chart control: data by series name, then by category
 * (axis item) and value.
 */
public abstract class AnalysisChart {

    protected Chart chart;
    protected boolean isDisplayDetail;
    protected boolean percentage;
    protected String subText;
    protected List<String> blingMembers = new ArrayList<>(10);
    protected List<String> alterNum = new ArrayList<>(10);
    /**
     * Series name -> category -> value; insertion order fixes the order of the series and, through
     * getCategories, of the x axis.
     */
    protected Map<String, LinkedHashMap<String, Number>> chartData = new LinkedHashMap<>(16);

    protected AnalysisChart(Chart chart, boolean isDisplayDetail) {
        this.chart = chart;
        this.isDisplayDetail = isDisplayDetail;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public void setBlingMembers(List<String> blingMembers) {
        this.blingMembers = blingMembers == null ? new ArrayList<>(10) : new ArrayList<>(blingMembers);
    }

    public void setAlterNum(List<String> alterNum) {
        this.alterNum = alterNum == null ? new ArrayList<>(10) : new ArrayList<>(alterNum);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setChartData(Map<String, LinkedHashMap<String, Number>> chartData) {
        this.chartData = new LinkedHashMap<>(16);
        if (chartData != null) {
            // data read back from the page cache holds plain JSON maps
            for (Map.Entry<String, ? extends Map> series : ((Map<String, ? extends Map>) (Map) chartData).entrySet()) {
                // Each series map is copied into a LinkedHashMap in its own key order; because of
                // the unchecked casts, the values are not checked to be Numbers here.
                this.chartData.put(series.getKey(), new LinkedHashMap<>((Map<String, Number>) series.getValue()));
            }
        }
    }

    public void clearData() {
        chartData = new LinkedHashMap<>(16);
        chart.clearData();
    }

    /**
     * Draws the data anew and shows it.
     */
    public void refresh() {
        chart.clearData();
        draw();
        chart.refresh();
    }

    protected abstract void draw();

    /**
     * The categories of all series in their first-seen order.
     */
    protected List<String> getCategories() {
        List<String> categories = new ArrayList<>(16);
        for (LinkedHashMap<String, Number> values : chartData.values()) {
            for (String category : values.keySet()) {
                // Example: series A with Q1, Q2 and series B with Q2, Q3 give [Q1, Q2, Q3].
                if (!categories.contains(category)) {
                    categories.add(category);
                }
            }
        }
        return categories;
    }
}
