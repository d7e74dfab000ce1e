package kd.fi.bcm.formplugin.report.querydata;

// 报表查询-导出参数
public class ReportExportParam extends kd.fi.bcm.formplugin.report.export.util.ReportExportParam {

}
