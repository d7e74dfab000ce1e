// Stand-in for the host platform's decimal list column (kd.bos), written from its callers.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean noDisplayScaleZero;
    private boolean zeroShow = true;

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
