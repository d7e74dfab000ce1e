package kd.fi.bcm.formplugin.report;

/**
 * The multi-report print form: the export form's plugin, where being a print form takes the
 * watermark from the form and skips the export permission check.
 */
public class ReportMultiPrintPlugin extends ReportMultiExportPlugin {
}
