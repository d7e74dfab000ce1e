// Stand-in for the host platform's pie chart control (kd.bos), written from its callers.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

/** A pie chart: its series are recorded as shown when the chart refreshes. */
public class PieChart extends Chart {
    private final List<PieSeries> series = new ArrayList<>();

    public void clearData() {
        series.clear();
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setTitleAlign(XAlign x, YAlign y) {
    }

    public void setTitlePropValue(String prop, String value) {
        show("title " + prop, value);
    }

    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    public void refresh() {
        for (PieSeries s : series) {
            show("series " + s.getName(), s.getData());
        }
    }
}
