/*
 * Mutable holder of one filter condition: all three parts start null, are filled through setters,
 * and are joined into text by toString.
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.io.Serializable;

/**
 * One condition on a field of an analysis area: property, operator and value.
 */
public class RFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String prop;

    private String op;

    private Object value;

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // A null prop or value is dropped along with its space, e.g. prop "a", op "=", value 5
        // gives "a = 5"; a null op prints as "null".
        return (prop == null ? "" : prop + " ") + op + (value == null ? "" : " " + value);
    }
}
