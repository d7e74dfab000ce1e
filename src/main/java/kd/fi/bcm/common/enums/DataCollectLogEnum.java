package kd.fi.bcm.common.enums;

/**
 * Type of a data collection log record (bcm_datacollectlog.type).
 */
public enum DataCollectLogEnum {

    ERROR("0"),
    TIP("1");

    public final String index;

    DataCollectLogEnum(String index) {
        this.index = index;
    }
}
