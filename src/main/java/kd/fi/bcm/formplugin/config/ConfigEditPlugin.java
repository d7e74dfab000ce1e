/*
 * Keeps a parameter's child settings in one json text field and shows them as separate form
 * fields. After load, the json is parsed and its keys are written into matching simple fields.
 * Before a save, the non-null field values are serialized back into json. Forms that hold an entry
 * collection skip the save half.
 */
package kd.fi.bcm.formplugin.config;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Edit form of a parameter (bcm_configsetting). Its own fields are the record's; every other simple
 * field of the form is a child setting of the parameter, kept as a key of the json field. A form that
 * keeps its settings in an entry writes the json itself.
 */
public class ConfigEditPlugin extends AbstractBaseFormPlugin {
    private static final String JSON = "json";
    /**
     * Names are compared in lower case, so a field named Number is excluded too; every other
     * simple field counts as a child setting.
     */
    private static final Set<String> OWN_FIELDS = Set.of("id", "number", "name", "model", "config", JSON);

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String json = (String) getModel().getValue(JSON);
        // Anything that is not a json object, such as an empty value or an array, leaves the
        // fields at their defaults.
        if (StringUtils.isEmpty(json) || !json.trim().startsWith("{")) {
            return;
        }
        Map<String, Object> values = SerializationUtils.fromJsonString(json, Map.class);
        getModel().beginInit();
        for (String key : childFields()) {
            // Keys missing from the json leave their fields untouched, and json keys with no
            // matching field are ignored.
            if (values.containsKey(key)) {
                getModel().setValue(key, values.get(key));
            }
        }
        getModel().endInit();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if ("save".equals(((AbstractOperate) args.getSource()).getOperateKey()) && !hasEntry()) {
            Map<String, Object> json = getjsonDATA((String) getModel().getValue("number"));
            // When every child field is null the map is empty, and the stored json is kept rather
            // than replaced by {}.
            if (!json.isEmpty()) {
                getModel().setValue(JSON, SerializationUtils.toJsonString(json));
            }
        }
    }

    /**
     * The child settings of the parameter as they stand on the form.
     */
    protected Map<String, Object> getjsonDATA(String configNumber) {
        Map<String, Object> json = new HashMap<>(16);
        for (String key : childFields()) {
            Object value = getModel().getValue(key);
            // Null values are left out, so after the next load those fields keep their defaults.
            if (value != null) {
                json.put(key, value);
            }
        }
        return json;
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    private boolean hasEntry() {
        for (IDataEntityProperty property : getModel().getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                return true;
            }
        }
        return false;
    }

    private Set<String> childFields() {
        Set<String> keys = new LinkedHashSet<>(16);
        // LinkedHashSet keeps the entity's property order, and keys keep their original case for
        // getValue and setValue.
        for (IDataEntityProperty property : getModel().getDataEntityType().getProperties()) {
            if (property instanceof ISimpleProperty && !OWN_FIELDS.contains(property.getName().toLowerCase())) {
                keys.add(property.getName());
            }
        }
        return keys;
    }
}
