package kd.fi.bcm.formplugin.report.util;

import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Period and year variables in the filters of a report query.
 */
public class ReportPeriodUtil {

    private ReportPeriodUtil() {
    }

    /**
     * Replaces the period and year variables among the query's period and year filter members by
     * the members they stand for: through the report's period supplier, else from the sheet's
     * period and year.
     */
    public static void addSingleDimSpecialSqlFilter(SpreadManager sm, SQLBuilder sql, String modelNumber,
            IRelaMembSupplier<String, String> periodSupplier) {
        IRelaMembSupplier<String, String> supplier = periodSupplier != null ? periodSupplier
                : ReportSpecialVariableUtil.getPeriodSupplierFromSm(sm);
        String runtimePeriod = sm.getFilter().getCommonFilterNum(PresetConstant.PERIOD_DIM);
        String runtimeYear = sm.getFilter().getCommonFilterNum(PresetConstant.FY_DIM);
        for (String dim : new String[] {PresetConstant.PERIOD_DIM, PresetConstant.FY_DIM}) {
            Pair<String, String[]> filter = sql.getFilter(dim);
            if (filter == null || filter.p2 == null) {
                continue;
            }
            for (int i = 0; i < filter.p2.length; i++) {
                String member = filter.p2[i];
                if (!ReportSpecialVariableUtil.isSpecialVar(dim, member)) {
                    continue;
                }
                String real = supplier != null ? supplier.access(member) : null;
                if (real == null) {
                    real = PresetConstant.PERIOD_DIM.equals(dim)
                            ? PeriodUtils.trans2SpecificPeriod(modelNumber, runtimePeriod, member, false).orElse(null)
                            : PeriodUtils.trans2SpecificFy(modelNumber, runtimeYear, member).orElse(null);
                }
                if (real != null) {
                    filter.p2[i] = real;
                }
            }
        }
    }
}
