/*
 * Describes a drop-down field with field type "combo" and its list of caption and value items. The
 * constructor and setItems both turn a null list into an empty one, so items is never null when
 * toMetadata walks it. toMetadata adds one entry per item to the base field metadata.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.ComboItem;

/**
 * A drop-down field of a page built at run time, offering its items (caption and value).
 */
public class ComboEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private List<ComboItem> items;

    /**
     * Takes the sign before the name, the reverse of Element's order, and swaps them back when
     * passing them on.
     */
    public ComboEditElement(String sign, String name, List<ComboItem> items) {
        super(name, sign, null);
        this.items = items == null ? new ArrayList<>(0) : items;
    }

    @Override
    protected String getFieldType() {
        return "combo";
    }

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items == null ? new ArrayList<>(0) : items;
    }

    public void setMustinput(boolean mustInput) {
        setMustInput(mustInput);
    }

    @Override
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = super.toMetadata();
        // An empty item list still puts an empty "items" list into the metadata.
        List<Map<String, Object>> values = new ArrayList<>(items.size());
        for (ComboItem item : items) {
            // Insertion order keeps caption before value in each entry.
            Map<String, Object> entry = new LinkedHashMap<>(2);
            entry.put("caption", item.getCaption());
            entry.put("value", item.getValue());
            values.add(entry);
        }
        meta.put("items", values);
        return meta;
    }
}
