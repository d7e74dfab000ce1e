package kd.fi.bcm.common.oplog;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The description of an operation for the operation log: a format text (%1$s, %2$s, ...) in the
 * current language filled with its arguments.
 */
public class OPDescMultiLangEnumBridge extends MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    private final String[] args;

    public OPDescMultiLangEnumBridge(String description, String resourceID, String systemType, String... args) {
        super(description, resourceID, systemType);
        this.args = args;
    }

    public OPDescMultiLangEnumBridge(MultiLangEnumBridge bridge, String... args) {
        this(bridge.getDescriptionText(), bridge.getResourceID(), bridge.getSystemType(), args);
    }

    @Override
    public String loadKDString() {
        String text = super.loadKDString();
        return args == null || args.length == 0 ? text : String.format(text, (Object[]) args);
    }

    public String[] getArgs() {
        return args;
    }

    public static String[] genBridgeArgs(String... args) {
        return args;
    }

    public static String[] genObjectBridgeArgs(Object... args) {
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = String.valueOf(args[i]);
        }
        return result;
    }

    /**
     * The description of the bridge's text filled with the arguments.
     */
    public static OPDescMultiLangEnumBridge genOpDescBridge(MultiLangEnumBridge bridge, String... args) {
        return new OPDescMultiLangEnumBridge(bridge, args);
    }

    /**
     * A description already in its final words, shown as it is.
     */
    public static OPDescMultiLangEnumBridge genUnTransBridge(String text) {
        return new OPDescMultiLangEnumBridge(text, null, null);
    }
}
