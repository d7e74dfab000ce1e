package kd.fi.bcm.business.convert.convertor;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.common.enums.YearScopeEnum;

/**
 * Conversion differences: the years an effective-period setting of a year covers.
 */
public final class ConvertDifferenceHandle {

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
}
