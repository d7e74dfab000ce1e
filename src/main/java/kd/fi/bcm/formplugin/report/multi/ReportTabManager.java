package kd.fi.bcm.formplugin.report.multi;

/**
 * The tabs of a multi-tab report page in their order, with the selected one.
 */
public class ReportTabManager extends AbstractTabManager<ReportTabInfo> {

    private static final long serialVersionUID = 1L;
}
