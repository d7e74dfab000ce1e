// Stand-in for the host platform's chart vertical alignment (kd.bos), written from its callers.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom;
}
