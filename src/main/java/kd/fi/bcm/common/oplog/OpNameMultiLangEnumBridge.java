package kd.fi.bcm.common.oplog;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The name of an operation for the operation log, with the operation key it stands for.
 */
public class OpNameMultiLangEnumBridge extends MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    private final String opKey;

    public OpNameMultiLangEnumBridge(String description, String resourceID, String systemType, String opKey) {
        super(description, resourceID, systemType);
        this.opKey = opKey;
    }

    /**
     * An operation name from a text bridge, with the operation key.
     */
    public static OpNameMultiLangEnumBridge genOpNameBridge(MultiLangEnumBridge bridge, String opKey) {
        return new OpNameMultiLangEnumBridge(bridge.getDescriptionText(), bridge.getResourceID(), bridge.getSystemType(), opKey);
    }

    public String getOpKey() {
        return opKey;
    }
}
