package kd.fi.bcm.common.enums;

/**
 * Data type of an extension model's field (bcm_structofextend.datatype), as the codes of the member
 * data types ({@link DataTypeEnum}).
 */
public enum MetricDatatypeEnum {

    TEXT(DataTypeEnum.TXT.index);

    private final String index;

    MetricDatatypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
