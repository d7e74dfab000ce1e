/*
 * Maps a chart type to the analysis chart object that draws on the given chart control, passing on
 * whether details are shown; plain pie and ring pie share one class and differ only by its flag.
 */
package kd.fi.bcm.formplugin.analysishelper.chartconfig;

import kd.bos.form.chart.Chart;
import kd.fi.bcm.formplugin.analysishelper.chartenums.ChartType;
import kd.fi.bcm.formplugin.analysishelper.charts.abstractchart.AnalysisChart;
import kd.fi.bcm.formplugin.analysishelper.charts.bar.ColumnBarChart;
import kd.fi.bcm.formplugin.analysishelper.charts.line.LineChart;
import kd.fi.bcm.formplugin.analysishelper.charts.line.StackedAreaChart;
import kd.fi.bcm.formplugin.analysishelper.charts.pie.PieAnalysisChart;

/**
 * Makes the analysis chart of a chart type on a chart control.
 */
public class AnalysisChartsFactory {

    private AnalysisChartsFactory() {
    }

    public static AnalysisChart getChartInstace(Chart chart, ChartType type, boolean isDisplayDetail) {
        // A null type throws NullPointerException here, because a switch on an enum dereferences
        // it.
        switch (type) {
            case LINE:
                return new LineChart(chart, isDisplayDetail);
            case STACKED_AREA:
                return new StackedAreaChart(chart, isDisplayDetail);
            case PIE:
                return new PieAnalysisChart(chart, isDisplayDetail, false);
            case CIRCULAR_PIE:
                return new PieAnalysisChart(chart, isDisplayDetail, true);
            default:
                // Every type not matched above, COLUMN_BAR included, gets a column bar chart.
                return new ColumnBarChart(chart, isDisplayDetail);
        }
    }
}
