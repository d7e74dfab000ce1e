package kd.fi.bcm.common.enums.integration;

/**
 * The operator a combined member mapping row applies to its weighted source amount
 * (bcm_isgroupmap.computeoprt): add it, or take it off.
 */
public enum ComputeOprtEnum {

    PLUS("1", "plus", "+"),
    MINUS("2", "minus", "-");

    private final String index;

    private final String number;

    private final String symbol;

    ComputeOprtEnum(String index, String number, String symbol) {
        this.index = index;
        this.number = number;
        this.symbol = symbol;
    }

    public String getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public String getSymbol() {
        return symbol;
    }

    /** The operator stored under the index; null for none. */
    public static ComputeOprtEnum getEnumByid(String index) {
        for (ComputeOprtEnum value : values()) {
            if (value.index.equals(index)) {
                return value;
            }
        }
        return null;
    }

    /** The operator shown as the symbol; null for none. */
    public static ComputeOprtEnum getEnumBySymbol(String symbol) {
        for (ComputeOprtEnum value : values()) {
            if (value.symbol.equals(symbol)) {
                return value;
            }
        }
        return null;
    }
}
