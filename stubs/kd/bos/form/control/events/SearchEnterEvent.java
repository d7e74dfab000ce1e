// Stand-in for the host platform's search box event (kd.bos), written from its callers.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String text;
    private final List<String> fieldNames = new ArrayList<>();

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private List<Map<String, Object>> searchFields;

    /** The fields the user searched by, when given. */
    public void setSearchFields(List<Map<String, Object>> searchFields) {
        this.searchFields = searchFields;
    }

    public List<Map<String, Object>> getSearchFields() {
        if (searchFields != null) {
            return searchFields;
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        for (String f : fieldNames) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("fieldName", f);
            fields.add(m);
        }
        return fields;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }
}
