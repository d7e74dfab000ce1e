// Stand-in for the host platform's dynamic entity type (kd.bos), written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setOrdinal(properties.size());
            ((DynamicProperty) property).setParent(this);
        }
        properties.add(property);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get("id");
        if (!(pk instanceof ISimpleProperty)) {
            pk = new DynamicSimpleProperty("id", Long.class, 0L);
            addProperty(pk);
        }
        return (ISimpleProperty) pk;
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** Name of the entity a reference or multi-reference property of this type points to, else null. */
    public String getRefEntity(String field) {
        IDataEntityProperty p = properties.get(field);
        if (p instanceof DynamicComplexProperty) {
            DynamicObjectType t = ((DynamicComplexProperty) p).getComplexType();
            return t == null ? null : t.getName();
        }
        if (p != null || name == null) {
            return null;
        }
        return standin.DataStore.get().refEntity(name, field);
    }

    @Override
    public String toString() {
        return name;
    }
}
