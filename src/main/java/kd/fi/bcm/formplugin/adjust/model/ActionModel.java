package kd.fi.bcm.formplugin.adjust.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One command for the client's spread, queued by AdjustSpreadActionHandlerProxy: the spread method
 * (action sign) and its properties; createInstruction gives the argument the method is called with.
 */
public abstract class ActionModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String actionSign;

    private final Map<String, Object> properties = new LinkedHashMap<>(8);

    protected ActionModel(String actionSign) {
        this.actionSign = actionSign;
    }

    public String getActionSign() {
        return actionSign;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public ActionModel setProperties(Map<String, Object> properties) {
        this.properties.clear();
        if (properties != null) {
            this.properties.putAll(properties);
        }
        return this;
    }

    protected Map<String, Object> getProperties() {
        return properties;
    }

    /** The argument of the spread method: a list of the command's entries. */
    public abstract Object createInstruction();
}
