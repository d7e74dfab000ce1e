// Stand-in for the host platform's entity type with fields and entries (kd.bos), written from its callers.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The table the type's rows are kept in (see standin.SqlMirror). */
    public String getAlias() {
        return standin.SqlMirror.tableName(standin.DataStore.get(), getName(), null);
    }

    /** This type's own fields (no entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp) && !standin.RefIdProperty.is(p)) {
                map.put(p.getName(), p);
            }
        }
        return map;
    }

    /** This type and its entries (nested too), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        map.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                map.putAll(((EntityType) ((DynamicCollectionProperty) p).getItemType()).getAllEntities());
            }
        }
        return map;
    }

    /** The fields of this type and of all its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            map.putAll(t.getFields());
        }
        return map;
    }
}
