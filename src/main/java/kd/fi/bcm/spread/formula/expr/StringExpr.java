package kd.fi.bcm.spread.formula.expr;

/**
 * A text constant of a cell formula; its text is the value in double quotes.
 */
public class StringExpr implements Expression {

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return '"' + (value == null ? "" : value) + '"';
    }
}
