package kd.fi.bcm.spread.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Dates in cells: the spreadsheet (OLE automation) serial form, days since 1899-12-30 written as a
 * number, and the text forms "yyyy-MM-dd" (optionally with time) and UTC.
 */
public class DateTimeUtils {

    private static final Pattern OA_DATE = Pattern.compile("^\\d+$");

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private DateTimeUtils() {
    }

    /**
     * Whether the text is a date in serial form (pure digits: a number with a fraction, such as an
     * amount's, is none).
     */
    public static boolean isOADate(String text) {
        return text != null && OA_DATE.matcher(text.trim()).matches();
    }

    /**
     * The date of a serial number, in local time.
     */
    public static Date parseOADate(String text) throws ParseException {
        if (!isOADate(text)) {
            throw new ParseException(text, 0);
        }
        Calendar base = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        base.clear();
        base.set(1899, Calendar.DECEMBER, 30);
        double days = Double.parseDouble(text.trim());
        base.setTimeInMillis(base.getTimeInMillis() + Math.round(days * DAY_MILLIS));
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(base.get(Calendar.YEAR), base.get(Calendar.MONTH), base.get(Calendar.DAY_OF_MONTH),
                base.get(Calendar.HOUR_OF_DAY), base.get(Calendar.MINUTE), base.get(Calendar.SECOND));
        local.set(Calendar.MILLISECOND, base.get(Calendar.MILLISECOND));
        return local.getTime();
    }

    /**
     * The serial number of the date (whole days, plus the fraction of a day for a time).
     */
    public static String convertToOADate(Date date) {
        Calendar base = Calendar.getInstance();
        base.clear();
        base.set(1899, Calendar.DECEMBER, 30);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        long localMillis = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        long baseMillis = base.getTimeInMillis() + base.get(Calendar.ZONE_OFFSET) + base.get(Calendar.DST_OFFSET);
        long millis = localMillis - baseMillis;
        if (millis % DAY_MILLIS == 0) {
            return String.valueOf(millis / DAY_MILLIS);
        }
        return String.valueOf((double) millis / DAY_MILLIS);
    }

    /**
     * The date of a text in serial form or in one of the forms yyyy-MM-dd[ HH:mm:ss],
     * yyyy/MM/dd[ HH:mm:ss].
     */
    public static Date parseStrDate(String text) throws ParseException {
        if (isOADate(text)) {
            return parseOADate(text);
        }
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new ParseException(text, 0);
    }

    /**
     * The date of a text written the Chinese way, yyyy年M月d日.
     */
    public static Date parseStrDate2(String text) throws ParseException {
        return parseStrict(text, "yyyy年M月d日");
    }

    /**
     * The date of a text in the form yyyy.MM.dd or yyyyMMdd.
     */
    public static Date parseStrDate3(String text) throws ParseException {
        String t = text.trim();
        return parseStrict(t, t.contains(".") ? "yyyy.MM.dd" : "yyyyMMdd");
    }

    private static Date parseStrict(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /**
     * The date of a text in the UTC timestamp form (yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z') or in any
     * form parseStrDate reads.
     */
    public static Date parseStrDateTryAll(String text) throws ParseException {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            SimpleDateFormat utc = new SimpleDateFormat(pattern);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            utc.setLenient(false);
            try {
                return utc.parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return parseStrDate(text);
    }

    /**
     * The date of a text in any form parseStrDateTryAll reads.
     */
    public static Date parseDate(String text) throws ParseException {
        return parseStrDateTryAll(text);
    }

    /**
     * A date text (serial or written) as a UTC timestamp text, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; a
     * text that is no date comes back as it is.
     */
    public static String formatDateToUTC(String text) {
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(parseStrDate(text));
        } catch (ParseException e) {
            return text;
        }
    }

    /**
     * The day of a UTC time stamp as formatDateToUTC writes it, as yyyy-MM-dd; text that is no
     * such time stamp comes back unchanged.
     */
    public static String parseUTC(String utcText) {
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format(utc.parse(utcText));
        } catch (ParseException e) {
            return utcText;
        }
    }

    public static String format(Date date) {
        return format(date, DATE_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern == null || pattern.isEmpty() ? DATE_PATTERN : pattern).format(date);
    }

    /**
     * The date at the start of its day.
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /**
     * The month, 1 to 12.
     */
    public static int getMonth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    /**
     * Whether both dates fall on the same day (false when either is null).
     */
    public static boolean dayEquals(Date one, Date other) {
        return one != null && other != null && truncateDate(one).equals(truncateDate(other));
    }

    /**
     * The start of the day before the date's day.
     */
    public static Date getDayBefore(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(truncateDate(date));
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    public static int getDay(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    private static int field(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }
}
