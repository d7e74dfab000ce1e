package kd.fi.bcm.formplugin.report.record;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.business.util.SpreadMemUtil;

/**
 * The kind of report record a sheet is saved as: a consolidation working-sheet report when its
 * process member is CSTE, else an ordinary report.
 */
public class MultiRecordImpl {

    private static final String CSTE_PROCESS = "CSTE";

    private MultiRecordImpl() {
    }

    private static boolean isCste(SpreadManager sm) {
        return CSTE_PROCESS.equals(SpreadMemUtil.getMemFromFilter(sm, "Process"));
    }

    public static String getReportType(SpreadManager sm) {
        return isCste(sm) ? ReportType.CSTE.index : ReportType.NORMAL.index;
    }

    /**
     * Filter on bcm_reportentity keeping the records of the sheet's kind.
     */
    public static QFilter getReportTypeFilter(SpreadManager sm) {
        return isCste(sm) ? new QFilter("reporttype", "=", ReportType.CSTE.index) : ReportType.getFilter();
    }
}
