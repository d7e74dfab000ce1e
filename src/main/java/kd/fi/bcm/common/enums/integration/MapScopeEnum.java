package kd.fi.bcm.common.enums.integration;

/**
 * How a source member of a member mapping is matched (bcm_isgroupmap / bcm_issinglemap scope):
 * equal, in a list, between two members, like a pattern, or the negation of these. The index
 * follows the priority of the kind (equal first, the negated pattern last).
 */
public enum MapScopeEnum {

    EQUALS("1"),
    INCLUDE("2"),
    RANGE("3"),
    LIKE("4"),
    NOT_EQUALS("5"),
    NOT_INCLUDE("6"),
    NOT_RANGE("7"),
    NOT_LIKE("8");

    private final String index;

    MapScopeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** The kind with the index; null for an unknown one. */
    public static MapScopeEnum getEnumByindex(int index) {
        String text = String.valueOf(index);
        for (MapScopeEnum value : values()) {
            if (value.index.equals(text)) {
                return value;
            }
        }
        return null;
    }
}
