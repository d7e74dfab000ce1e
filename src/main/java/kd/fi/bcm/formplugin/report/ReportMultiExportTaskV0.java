package kd.fi.bcm.formplugin.report;

/**
 * The batch export task of the old (V0) export, named by ReportMultiExportPlugin.getTaskClassNameV0
 * for models with the parameter isExportV0 on. It takes the same job parameters as
 * ReportMultiExportTask (the export service, or the id of its bcm_exportparam row, under
 * "service") and runs the same export steps, feedback and download rows.
 */
public class ReportMultiExportTaskV0 extends ReportMultiExportTask {
}
