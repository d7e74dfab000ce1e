package kd.fi.bcm.business.sql.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Period arithmetic on the model's year and period members: the leaf periods in number order make
 * up a year, the years follow in number order.
 */
public class QCfilterUtils {

    private QCfilterUtils() {
    }

    /**
     * The year and period ids (as strings) the given number of periods after the year and period,
     * null when the model has no such year or period.
     */
    public static String[] getNextPeriod(String modelId, String yearId, String periodId, String step) {
        return movePeriod(Long.parseLong(modelId), Long.parseLong(yearId), Long.parseLong(periodId), Integer.parseInt(step));
    }

    /**
     * The year and period ids the given number of periods before the year and period, null when
     * there is none.
     */
    public static String[] getPrevPeriod(String modelId, String yearId, String periodId, String step) {
        return movePeriod(Long.parseLong(modelId), Long.parseLong(yearId), Long.parseLong(periodId), -Integer.parseInt(step));
    }

    private static String[] movePeriod(long modelId, long yearId, long periodId, int step) {
        List<Long> years = leafIds("bcm_fymembertree", modelId);
        List<Long> periods = leafIds("bcm_periodmembertree", modelId);
        int y = years.indexOf(yearId);
        int p = periods.indexOf(periodId);
        if (y < 0 || p < 0 || periods.isEmpty()) {
            return null;
        }
        int index = y * periods.size() + p + step;
        if (index < 0 || index >= years.size() * periods.size()) {
            return null;
        }
        return new String[]{String.valueOf(years.get(index / periods.size())), String.valueOf(periods.get(index % periods.size()))};
    }

    private static List<Long> leafIds(String entity, long modelId) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("isleaf", "=", true)}, "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
