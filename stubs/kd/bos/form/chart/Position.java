// Stand-in for the host platform's chart margin sides (kd.bos), written from its callers.
package kd.bos.form.chart;

public enum Position {
    left, top, right, bottom;
}
