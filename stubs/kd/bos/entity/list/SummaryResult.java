// Stand-in for the host platform's list summary row (kd.bos), written from its callers.
package kd.bos.entity.list;

import java.math.BigDecimal;

public class SummaryResult {
    private final String fieldKey;
    private final BigDecimal value;
    private final NumberPrecision numberPrecision = new NumberPrecision();

    public SummaryResult(String fieldKey, BigDecimal value) {
        this.fieldKey = fieldKey;
        this.value = value;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public BigDecimal getValue() {
        return value;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    /** Digits shown after the point. */
    public static class NumberPrecision {
        private int precision = 2;

        public int getPrecision() {
            return precision;
        }

        public void setPrecision(int precision) {
            this.precision = precision;
        }
    }
}
