// Stand-in for the host platform's property list of an entity type (kd.bos), written from its callers.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The id columns of references (standin.RefIdProperty) are derived from the references and are not written out:
     * a serialized type holds its fields only (reading and writing "<reference>_id" still goes through the reference).
     */
    private Object writeReplace() {
        if (stream().noneMatch(standin.RefIdProperty::is)) {
            return this;
        }
        DataEntityPropertyCollection fields = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : this) {
            if (!standin.RefIdProperty.is(p)) {
                fields.add(p);
            }
        }
        return fields;
    }
}
