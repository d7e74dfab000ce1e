/*
 * One enumeration value, kept as its name; EnumItemServiceHelper builds each from the enumvalue
 * field of a bcm_enumvalue row.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;

/**
 * One value of an enumeration (bcm_enumitem).
 */
public class Enumvalue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Enumvalue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
