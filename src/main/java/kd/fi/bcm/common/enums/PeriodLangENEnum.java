package kd.fi.bcm.common.enums;

/**
 * English names of the months, for period texts.
 */
public enum PeriodLangENEnum {

    JAN(1, "January"), FEB(2, "February"), MAR(3, "March"), APR(4, "April"), MAY(5, "May"), JUN(6, "June"),
    JUL(7, "July"), AUG(8, "August"), SEP(9, "September"), OCT(10, "October"), NOV(11, "November"), DEC(12, "December");

    private final int index;

    private final String name;

    PeriodLangENEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    /**
     * The name of month 1 to 12; "" for another number.
     */
    public static String getMouthByIndex(int index) {
        for (PeriodLangENEnum month : values()) {
            if (month.index == index) {
                return month.name;
            }
        }
        return "";
    }

    /**
     * A day of a month as text, e.g. month 1 and day 15 give "January 15".
     */
    public static String getMouthDayByIndex(int month, int day) {
        return getMouthByIndex(month) + " " + day;
    }
}
