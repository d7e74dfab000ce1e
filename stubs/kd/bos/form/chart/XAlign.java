// Stand-in for the host platform's chart horizontal alignment (kd.bos), written from its callers.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right;
}
