/*
 * Gives the first and last day of the current month, each at midnight in the system time zone. It
 * also turns the time between two dates into localized text of hours, minutes and seconds.
 */
package kd.fi.bcm.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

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

    /**
     * The time from begin to end as text: hours and minutes where there are any, then seconds, e.g. 3725 s
     * gives "1 小时 2 分钟 5 秒".
     */
    public static String dealCostTime(Date beginTime, Date endTime) {
        // Whole seconds; leftover milliseconds are dropped.
        long total = (endTime.getTime() - beginTime.getTime()) / 1000;
        long hours = total / 3600;
        // E.g. 61 s: hours 0, min 61 / 60 = 1, second 61 - 60 = 1, so only minutes and seconds
        // show.
        long min = (total - hours * 3600) / 60;
        long second = total - hours * 3600 - min * 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(String.format(ResManager.loadKDString("%s 小时 ", "DateUtils_0", "fi-bcm-common"), hours));
        }
        if (min > 0) {
            text.append(String.format(ResManager.loadKDString("%s 分钟 ", "DateUtils_1", "fi-bcm-common"), min));
        }
        // Seconds are always added, so a span under one second still gives 0 seconds.
        text.append(String.format(ResManager.loadKDString("%s 秒", "DateUtils_2", "fi-bcm-common"), second));
        return text.toString();
    }

    private static Date toDate(LocalDate day) {
        // The instant depends on the server's default time zone.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
