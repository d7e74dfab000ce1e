// Stand-in for the host platform's control design metadata (kd.bos): a key and a bag of display properties.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T> {
    protected final Map<String, Object> props = new LinkedHashMap<>();
    private String key;
    private String id;
    private LocaleString name;

    protected void put(String prop, Object value) {
        props.put(prop, value);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        put("style", style);
    }

    public void setWidth(LocaleString width) {
        put("width", width == null ? null : width.toString());
    }

    public void setHeight(LocaleString height) {
        put("height", height == null ? null : height.toString());
    }

    public void setLabelWidth(LocaleString width) {
        put("labelWidth", width == null ? null : width.toString());
    }

    public void setTextAlign(String align) {
        put("textAlign", align);
    }

    public void setBackColor(String color) {
        put("backColor", color);
    }

    public void setForeColor(String color) {
        put("foreColor", color);
    }

    public void setFontSize(int size) {
        put("fontSize", size);
    }

    public void setRadius(String radius) {
        put("radius", radius);
    }

    public void setGrow(int grow) {
        put("grow", grow);
    }

    public void setShrink(int shrink) {
        put("shrink", shrink);
    }

    public void setAlignSelf(String alignSelf) {
        put("alignSelf", alignSelf);
    }

    public void setVisible(String visible) {
        put("visible", visible);
    }

    public void setHidden(boolean hidden) {
        put("hidden", hidden);
    }

    public void setLock(String lock) {
        put("lock", lock);
    }

    public void setCustomeStyles(String styles) {
        put("customeStyles", styles);
    }

    /** The control's client description: key, name and the properties set. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        if (name != null) {
            m.put("name", name.toString());
        }
        props.forEach((k, v) -> m.put(k, v instanceof ControlAp ? ((ControlAp<?>) v).createControl() : v));
        return m;
    }

    public Control buildRuntimeControl() {
        Control c = new Control();
        c.setKey(key);
        return c;
    }
}
