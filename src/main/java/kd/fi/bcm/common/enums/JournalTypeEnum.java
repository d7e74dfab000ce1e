package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Nature of an adjustment entry (journaltype): a normal entry, or one continued into every later
 * period or into the same period of the next year.
 */
public enum JournalTypeEnum {

    NORMAL("1", "常规分录", "JournalTypeEnum_0"),
    PERIOD("2", "按期延续", "JournalTypeEnum_1"),
    YEAR("3", "按年延续", "JournalTypeEnum_2");

    private final String key;
    private final String value;
    private final String valueResId;

    JournalTypeEnum(String key, String value, String valueResId) {
        this.key = key;
        this.value = value;
        this.valueResId = valueResId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return ResManager.loadKDString(value, valueResId, "fi-bcm-common");
    }

    public static JournalTypeEnum getEumByKey(String key) {
        for (JournalTypeEnum type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
