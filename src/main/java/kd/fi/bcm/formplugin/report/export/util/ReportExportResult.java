package kd.fi.bcm.formplugin.report.export.util;

/**
 * One exported file: where it can be downloaded and its file name.
 */
public class ReportExportResult {

    private final String url;

    private final String fileName;

    public ReportExportResult(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }
}
