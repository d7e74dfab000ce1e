// Stand-in for the host platform's multi-language field value (kd.bos): the texts of one field by language.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.lang.Lang;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public void setLocaleValue_zh_CN(String value) {
        put(Lang.zh_CN.name(), value);
    }

    /** Reads the field's text from each language row ("localeid" names the language). */
    public OrmLocaleValue(LocaleDynamicObjectCollection rows, DynamicSimpleProperty property) {
        for (DynamicObject row : rows) {
            put(row.getString("localeid"), row.getString(property.getName()));
        }
    }
}
