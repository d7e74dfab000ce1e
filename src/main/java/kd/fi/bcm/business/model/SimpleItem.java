package kd.fi.bcm.business.model;

import java.io.Serializable;

/**
 * A member (or model) by id and number.
 */
public class SimpleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public final Long id;

    public final String number;

    private SimpleItem(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public static SimpleItem newOne(Long id, String number) {
        return new SimpleItem(id, number);
    }

    /** An id read as an object (a long, a number or its text). */
    public static SimpleItem newOne(Object id, String number) {
        return new SimpleItem(id == null ? null : Long.valueOf(String.valueOf(id)), number);
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return id + ":" + number;
    }
}
