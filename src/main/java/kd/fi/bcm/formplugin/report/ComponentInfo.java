/*
 * Holds one tab component's data immutably: the constructor fixes all four final fields, and the
 * getters only read them back.
 */
package kd.fi.bcm.formplugin.report;

import java.io.Serializable;

/**
 * A component shown on a report tab beside the sheet: its key, caption, kind and value.
 */
public class ComponentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final String caption;

    private final MultiTabReportProcess4TaskPlugin.ComponentType type;

    /**
     * Kept as a plain Object; nothing here checks that it matches the component's type.
     */
    private final Object value;

    /**
     * No argument is checked, so any of them may be null and is returned as given.
     */
    public ComponentInfo(String key, String caption, MultiTabReportProcess4TaskPlugin.ComponentType type, Object value) {
        this.key = key;
        this.caption = caption;
        this.type = type;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    public MultiTabReportProcess4TaskPlugin.ComponentType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
