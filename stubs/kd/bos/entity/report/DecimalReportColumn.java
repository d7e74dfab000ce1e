// Stand-in for the host platform's decimal report column (kd.bos), written from its callers.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
    private int summary;
    private boolean zeroShow;

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
