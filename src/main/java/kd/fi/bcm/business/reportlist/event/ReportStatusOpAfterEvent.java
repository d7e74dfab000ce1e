package kd.fi.bcm.business.reportlist.event;

import java.io.Serializable;

import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * A report whose status was changed, for the work that follows once the change is committed.
 */
public class ReportStatusOpAfterEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object reportId;

    private final ReportStatusEnum status;

    public ReportStatusOpAfterEvent(Object reportId, ReportStatusEnum status) {
        this.reportId = reportId;
        this.status = status;
    }

    public Object getReportId() {
        return reportId;
    }

    public ReportStatusEnum getStatus() {
        return status;
    }
}
