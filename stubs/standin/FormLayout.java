// Stand-in for the host's form metadata: a screen's layout read from src/main/resources/forms/<formId>.json.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;

/*
 * Layout file, every section optional:
 * {
 *   "entity":     "<entity>"        the store entity an edit screen loads and saves (default: the form id)
 *   "fields":     { "<field>": <field spec> }     spec as in standin.Types: "text", "decimal", "ref:<entity>", ...
 *                                                 or {"type": "decimal", "min": 0, "max": 10}
 *   "entries":    { "<entry>": ["<field>", ...] }  entry grids and the fields of their rows (specs in "fields")
 *   "controls":   { "<key>": "<type>" }            button, label, toolbar, tab, tree, treeentrygrid, entrygrid, billlist,
 *                                                 container, text, basedata, mulbasedata, itemclass, itemclasstype, combo, decimal, date, progressbar, ...
 *                                                 "tab:<page key>" = a tab opened on that page
 *                                                 "<class name>" = a control built with that class (e.g. a field's F7 edit)
 *   "operations": { "<operation key>": "<type>" } save, delete, donothing, close, newentry, deleteentry, refresh, ...
 *   "reportDataPlugin": "<class>"                 a report screen's data plugin (AbstractReportListDataPlugin)
 *   "newEntryRows": "<entry>[,<entry>]"           entries that a new form opens with one empty row
 *   "formPlugins": "<class>[,<class>]"            the form plugins of a page that another page opens
 *                                                 (see Session.view)
 *   "billFormId": "<entity>"                      a list page: a page that another page opens lists that entity
 * }
 * A field of the model that has no control entry gets the edit control of its type; an entry gets an entry grid.
 */
public final class FormLayout {
    private final String formId;
    private final JSONObject json;

    private FormLayout(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
    }

    public static FormLayout load(String formId) {
        JSONObject json = new JSONObject(true);
        if (formId != null) {
            try (InputStream in = FormLayout.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
                if (in != null) {
                    json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read layout of " + formId, e);
            }
        }
        return new FormLayout(formId, json);
    }

    public String entity() {
        String e = json.getString("entity");
        return e == null ? formId : e;
    }

    /** A top-level text setting of the layout (e.g. "reportDataPlugin"), or null. */
    public String setting(String key) {
        return json.getString(key);
    }

    /** The control type named for a key, or null. */
    public String controlType(String key) {
        JSONObject c = json.getJSONObject("controls");
        return c == null ? null : c.getString(key);
    }

    /** A control of the class a layout names for a key. */
    public static Control newControl(String className) {
        try {
            return (Control) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build control " + className, e);
        }
    }

    /** Whether the layout binds an operation to the key (a button or toolbar item that runs it). */
    public boolean hasOperation(String key) {
        JSONObject o = json.getJSONObject("operations");
        return o != null && o.containsKey(key);
    }

    /** The operation type of an operation key (the key itself when not listed). */
    public String operationType(String key) {
        JSONObject o = json.getJSONObject("operations");
        String t = o == null ? null : o.getString(key);
        return t == null ? key : t;
    }

    /** The defaults that the layout's head fields declare for a new record ("default" in a field's spec), by field. */
    public Map<String, Object> defaults() {
        Map<String, Object> defaults = new LinkedHashMap<>();
        JSONObject fields = json.getJSONObject("fields");
        JSONObject entries = json.getJSONObject("entries");
        if (fields != null) {
            fields.forEach((f, spec) -> {
                if (spec instanceof Map && ((Map<?, ?>) spec).get("default") != null
                        && (entries == null || entries.values().stream().noneMatch(e -> ((List<?>) e).contains(f)))) {
                    defaults.put(f, ((Map<?, ?>) spec).get("default"));
                }
            });
        }
        return defaults;
    }

    /** The model's entity type: the layout's fields and entries, plus the fields the store knows for the entity. */
    public MainEntityType entityType() {
        JSONObject fields = json.getJSONObject("fields");
        JSONObject entries = json.getJSONObject("entries");
        DataStore store = DataStore.get();
        boolean stored = store.hasEntity(entity());
        if (fields == null && entries == null) {
            return stored ? store.entityType(entity()) : Types.build(entity(), new LinkedHashMap<>());
        }
        Map<String, Object> spec = new LinkedHashMap<>();
        Map<String, String> entryOf = new LinkedHashMap<>();
        if (entries != null) {
            for (String entry : entries.keySet()) {
                Map<String, Object> rowSpec = new LinkedHashMap<>();
                rowSpec.put("_entry", true); // an entry even when one of its fields is named "type"
                JSONArray names = entries.getJSONArray(entry);
                for (int i = 0; i < names.size(); i++) {
                    String f = names.getString(i);
                    rowSpec.put(f, fields != null && fields.containsKey(f) ? fields.get(f) : "text");
                    entryOf.put(f, entry);
                }
                spec.put(entry, rowSpec);
            }
        }
        if (fields != null) {
            fields.forEach((f, s) -> {
                if (!entryOf.containsKey(f)) {
                    spec.put(f, s);
                }
            });
        }
        if (stored) {
            for (IDataEntityProperty p : store.entityType(entity()).getProperties()) {
                if (!spec.containsKey(p.getName()) && !entryOf.containsKey(p.getName()) && specOf(p) != null) {
                    spec.put(p.getName(), specOf(p));
                }
            }
        }
        return Types.build(entity(), spec);
    }

    private static String specOf(IDataEntityProperty p) {
        if (p instanceof MulBasedataProp) {
            return "mulref:" + ((MulBasedataProp) p).getBaseEntityId();
        }
        if (p instanceof BasedataProp) {
            return "ref:" + ((BasedataProp) p).getBaseEntityId();
        }
        if (p instanceof DynamicCollectionProperty || RefIdProperty.is(p)) {
            return null;
        }
        Class<?> c = p.getPropertyType();
        return c == Long.class ? "long" : c == Integer.class ? "int" : c == BigDecimal.class ? "decimal"
                : c == Boolean.class ? "boolean" : c == Date.class ? "date" : "text";
    }

    /** The entry an entry operation works on: "newentry:<entry>" names it, else the model's first entry. */
    public static String entryParam(String type, IDataModel model) {
        if (type != null && type.indexOf(':') > 0) {
            return type.substring(type.indexOf(':') + 1);
        }
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }
}
