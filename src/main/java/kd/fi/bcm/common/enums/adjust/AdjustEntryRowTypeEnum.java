package kd.fi.bcm.common.enums.adjust;

/**
 * The kind of a line of an adjustment entry (entryrowtype): an ordinary line, or the exchange
 * difference line a conversion adds ("2", as the editor's styles mark it).
 */
public enum AdjustEntryRowTypeEnum {

    COMMON(1),
    RATE_DIFF(2);

    private final Integer value;

    AdjustEntryRowTypeEnum(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
