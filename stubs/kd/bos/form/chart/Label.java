// Stand-in for the host platform's chart label (kd.bos), written from its callers.
package kd.bos.form.chart;

public class Label {
    private boolean show = true;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
