package kd.fi.bcm.common.enums;

/**
 * When a step of an intelligent schedule plan runs, judged by the outcome of the step before it
 * (bcm_intelschedule.intelscheduleentry.execstrategy, chosen as "laststatus" in the step dialog).
 */
public enum DispatchStrategyEnum {

    ALWAYS("0", new MultiLangEnumBridge("无条件执行", "DispatchStrategyEnum_0", "fi-bcm-common")),
    SUCCESS("1", new MultiLangEnumBridge("上一步成功后执行", "DispatchStrategyEnum_1", "fi-bcm-common")),
    FAIL("2", new MultiLangEnumBridge("上一步失败后执行", "DispatchStrategyEnum_2", "fi-bcm-common"));

    private final String value;

    private final MultiLangEnumBridge bridge;

    DispatchStrategyEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * The strategy of a stored value, null for a value no strategy has.
     */
    public static DispatchStrategyEnum getDispatchStrategyEnum(String value) {
        for (DispatchStrategyEnum strategy : values()) {
            if (strategy.value.equals(value)) {
                return strategy;
            }
        }
        return null;
    }
}
