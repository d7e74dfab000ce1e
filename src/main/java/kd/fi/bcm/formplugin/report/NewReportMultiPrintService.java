package kd.fi.bcm.formplugin.report;

/**
 * The multi-report print service: it builds the report sheets as the export service does (cell
 * values are taken as displayed, see createClientValues_All) and its results are PDF files for
 * printing, so no download rows are written for them.
 */
public class NewReportMultiPrintService extends NewReportMultiExportService {

    private static final long serialVersionUID = 1L;
}
