package kd.fi.bcm.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Dates relative to today.
 */
public class DateUtils {

    private DateUtils() {
    }

    public static Date getThisMonthFirstDay() {
        return toDate(LocalDate.now().withDayOfMonth(1));
    }

    public static Date getThisMonthEndDay() {
        LocalDate today = LocalDate.now();
        return toDate(today.withDayOfMonth(today.lengthOfMonth()));
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
