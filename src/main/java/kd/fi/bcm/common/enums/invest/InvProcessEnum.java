package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

/**
 * The process members an equity elimination template may post to, each with the one-character
 * index the template's process combo stores.
 */
public enum InvProcessEnum {

    EJE("EJE", '1'),
    EOE("EOE", '2'),
    CCADJ("CCADJ", '3'),
    CADJ("CADJ", '4'),
    ADJ("ADJ", '5'),
    RADJ("RAdj", '6'),
    ERADJ("ERAdj", '7');

    private final String number;

    private final char index;

    InvProcessEnum(String number, char index) {
        this.number = number;
        this.index = index;
    }

    public String getProcessNumber() {
        return number;
    }

    /** The combo index of the process number; ' ' for a number not listed. */
    public static char getIndex(String number) {
        for (InvProcessEnum value : values()) {
            if (value.number.equals(number)) {
                return value.index;
            }
        }
        return ' ';
    }

    /** The process number of a combo index; null for an index not listed. */
    public static String getNumber(char index) {
        for (InvProcessEnum value : values()) {
            if (value.index == index) {
                return value.number;
            }
        }
        return null;
    }

    public static List<String> getAllNumber() {
        List<String> numbers = new ArrayList<>(values().length);
        for (InvProcessEnum value : values()) {
            numbers.add(value.number);
        }
        return numbers;
    }
}
