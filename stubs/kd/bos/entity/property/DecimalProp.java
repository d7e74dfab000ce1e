// Stand-in for the host platform's decimal property (kd.bos), written from its callers.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private BigDecimal min;
    private BigDecimal max;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefaultValue(BigDecimal.ZERO);
    }

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    /** "12.5%" -> "0.125"; text without a trailing % comes back unchanged. */
    public static String percentToDoubleString(String text) {
        if (text == null || !text.trim().endsWith("%")) {
            return text;
        }
        String s = text.trim();
        return new BigDecimal(s.substring(0, s.length() - 1).trim()).movePointLeft(2).stripTrailingZeros().toPlainString();
    }
}
