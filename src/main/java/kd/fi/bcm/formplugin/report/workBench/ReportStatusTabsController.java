package kd.fi.bcm.formplugin.report.workBench;

import kd.fi.bcm.formplugin.report.easyworkbench.controller.EasyReportStatusTabsController;

/**
 * Feeds the status tab control of the classic report workbench with one status tab per report tab
 * (its template name and report status); a status tab's id is its report tab's key, so selecting a
 * status tab selects the report tab ("tabap"). The classic workbench hosts its status tabs in the
 * same control ("customcontrolap") as the easy workbench, so the easy workbench's controller serves
 * it unchanged.
 */
public class ReportStatusTabsController extends EasyReportStatusTabsController {

    public ReportStatusTabsController(ReportWorkBenchPlugin plugin) {
        super(plugin);
    }
}
