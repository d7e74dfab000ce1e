package kd.fi.bcm.business.convert.convertor;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.enums.YearScopeEnum;

/**
 * Conversion differences: the years an effective-period setting of a year covers.
 */
public final class ConvertDifferenceHandle {

    /** applytype of an effective row that includes its year and period. */
    private static final String APPLY = "1";

    private ConvertDifferenceHandle() {
    }

    /**
     * The years, of allYearIds (in year order), that a setting on the year covers: the year alone (this year),
     * or the year and every year after it (all years).
     */
    public static Set<Long> getEffectiveYears(long yearId, String yearScope, Collection<Long> allYearIds) {
        Set<Long> years = new LinkedHashSet<>(8);
        if (YearScopeEnum.getEnumByType(yearScope) != YearScopeEnum.ALLYEAR) {
            years.add(yearId);
            return years;
        }
        boolean from = false;
        for (Long id : allYearIds) {
            from = from || id == yearId;
            if (from) {
                years.add(id);
            }
        }
        return years;
    }

    /**
     * Whether a setting with these effective rows is in effect in the period of the year: each row
     * includes (applytype "1") or excludes a year and period, a row without a year standing for every
     * year (its year scope: this year, or this and later ones) and one without a period for every
     * period; with no include row every pair is in before the excludes. No rows: always in effect.
     */
    public static boolean isApply(long yearId, long periodId, DynamicObjectCollection effective, List<Long> allYearIds) {
        if (effective == null || effective.isEmpty()) {
            return true;
        }
        boolean in = effective.stream().noneMatch(r -> APPLY.equals(r.getString("applytype")));
        for (DynamicObject row : effective) {
            long year = id(row.get("effectiveyear"));
            long period = id(row.get("effectiveperiod"));
            boolean yearHit = year == 0L || getEffectiveYears(year, row.getString("yearscope"), allYearIds).contains(yearId);
            if (yearHit && (period == 0L || period == periodId)) {
                in = APPLY.equals(row.getString("applytype"));
                if (!in) {
                    break;
                }
            }
        }
        return in;
    }

    private static long id(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }
}
