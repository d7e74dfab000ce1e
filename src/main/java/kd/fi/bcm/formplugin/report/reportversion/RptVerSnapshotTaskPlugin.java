/*
 * Job-form click handler that RptVerSnapshotHelper names; it adds nothing to AbstractTaskClick.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import kd.bos.schedule.form.AbstractTaskClick;

public class RptVerSnapshotTaskPlugin extends AbstractTaskClick {
}
