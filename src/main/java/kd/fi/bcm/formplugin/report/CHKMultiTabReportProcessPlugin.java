package kd.fi.bcm.formplugin.report;

/**
 * The report page with its checks: the middle of the report page chain, between the multi-tab
 * report page and the consolidation report page.
 */
public class CHKMultiTabReportProcessPlugin extends MultiTabReportProcessPlugin {
}
