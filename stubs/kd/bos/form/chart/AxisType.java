// Stand-in for the host platform's chart axis kinds (kd.bos), written from its callers.
package kd.bos.form.chart;

public enum AxisType {
    category, value;
}
