/*
 * Wraps one cell value of any type and treats it as a number whenever it is a Number or its text
 * parses as a BigDecimal. Arithmetic goes through toBigDecimal, where a null or blank value counts
 * as zero. Comparison, equality and hashing all pick numeric or text semantics by the same
 * isNumeric test, so equal numbers hash alike.
 */
package kd.fi.bcm.spread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.Objects;

/**
 * A cell value of any kind (number, text, date, empty) with number arithmetic and comparison.
 */
public class Variant implements Serializable, Comparable<Variant> {

    private static final long serialVersionUID = 1L;

    public static final Variant zeroVariant = new Variant(BigDecimal.ZERO);

    private final Object value;

    public Variant(Object value) {
        // Unwrapping a Variant argument means value never holds another Variant.
        this.value = value instanceof Variant ? ((Variant) value).value : value;
    }

    public Variant(double value) {
        // BigDecimal.valueOf goes through the double's shortest text, so 0.1 is kept as 0.1 and
        // not as its binary expansion.
        this.value = BigDecimal.valueOf(value);
    }

    public Object getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isEmpty() {
        return value == null || value.toString().trim().isEmpty();
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    /**
     * A number, or a text that reads as one.
     */
    public boolean isNumeric() {
        if (value instanceof Number) {
            return true;
        }
        if (value == null) {
            return false;
        }
        try {
            new BigDecimal(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isDate() {
        return value instanceof Date;
    }

    /**
     * The value as a number; empty gives 0.
     */
    public BigDecimal toBigDecimal() {
        // Blank text counts as zero here, but text that is not a number makes the last conversion
        // throw NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return new BigDecimal(value.toString().trim());
    }

    public Variant add(Variant other) {
        return new Variant(toBigDecimal().add(other.toBigDecimal()));
    }

    public Variant multiply(Variant other) {
        return new Variant(toBigDecimal().multiply(other.toBigDecimal()));
    }

    public Variant divide(Variant other) {
        // DECIMAL128 caps the quotient at 34 digits, so 1 divided by 3 rounds instead of throwing;
        // a zero divisor still throws ArithmeticException.
        return new Variant(toBigDecimal().divide(other.toBigDecimal(), MathContext.DECIMAL128));
    }

    /**
     * 10 to the power n, as a number.
     */
    public static Variant getTenPow(int n) {
        // For a negative n the exact quotient terminates, so n = -2 gives 1 / 100 = 0.01.
        return new Variant(n >= 0 ? BigDecimal.TEN.pow(n) : BigDecimal.ONE.divide(BigDecimal.TEN.pow(-n)));
    }

    public static Variant stringToNumberVar(String text) {
        return new Variant(new BigDecimal(text.trim()));
    }

    @Override
    public int compareTo(Variant other) {
        // Numeric values compare by amount, so "10" sorts after "9"; any pair with a non-numeric
        // value falls back to text order.
        if (isNumeric() && other.isNumeric()) {
            return toBigDecimal().compareTo(other.toBigDecimal());
        }
        return String.valueOf(value).compareTo(String.valueOf(other.value));
    }

    @Override
    public boolean equals(Object o) {
        Variant other = o instanceof Variant ? (Variant) o : new Variant(o);
        if (isNumeric() && other.isNumeric()) {
            // compareTo ignores scale, so 1.0 equals 1; two null values are equal through the text
            // branch.
            return toBigDecimal().compareTo(other.toBigDecimal()) == 0;
        }
        return Objects.equals(value == null ? null : value.toString(), other.value == null ? null : other.value.toString());
    }

    @Override
    public int hashCode() {
        // Stripping trailing zeros makes 1.0 and 1 hash the same, keeping hashCode consistent with
        // equals.
        return isNumeric() ? toBigDecimal().stripTrailingZeros().hashCode() : Objects.hashCode(value == null ? null : value.toString());
    }

    @Override
    public String toString() {
        if (value instanceof BigDecimal) {
            // Both 100.00 and 1E+2 print as 100 without exponent or trailing zeros.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
