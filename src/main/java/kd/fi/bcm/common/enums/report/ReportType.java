package kd.fi.bcm.common.enums.report;

import kd.bos.orm.query.QFilter;

/**
 * Kinds of report record (bcm_reportentity.reporttype): an ordinary report or a consolidation
 * working-sheet report. Old records may hold a blank type, which counts as ordinary.
 */
public enum ReportType {

    NORMAL("1"),
    CSTE("2");

    public final String index;

    ReportType(String index) {
        this.index = index;
    }

    /** Filter on bcm_reportentity that keeps the ordinary report records. */
    public static QFilter getFilter() {
        return new QFilter("reporttype", "!=", CSTE.index);
    }
}
