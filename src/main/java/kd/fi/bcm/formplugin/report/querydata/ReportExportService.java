/*
 * Builds a NewReportMultiExportService configured from the export parameters through
 * ReportExportControllerUtil, then runs it to render the report as an Excel stream and returns the
 * sheet info with the streaming workbook.
 */
package kd.fi.bcm.formplugin.report.querydata;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.util.ReportExportControllerUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 获得模板对应的数据
 */
public class ReportExportService {

    /**
     * 生成Excel文件
     */
    public Pair<SheetInfo, SXSSFWorkbook> getReportFile(ReportExportParam param) {
        NewReportMultiExportService service = getExportService(param);
        // initService must run after the service is configured and before the export call.
        service.initService();
        return service.doExport_ExcelsStream();
    }

    public NewReportMultiExportService getExportService(ReportExportParam param) {
        NewReportMultiExportService service = new NewReportMultiExportService();
        // 构建service
        buildService(service, param);
        return service;
    }

    /**
     * 构建导出Service
     */
    public void buildService(ReportMultiExportService service, ReportExportParam param) {
        // Configuration is delegated entirely to the shared util, which accepts the base service
        // type.
        ReportExportControllerUtil.buildService(service, param);

    }

}
