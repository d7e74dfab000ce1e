// Stand-in for the host platform's id column of a reference property: "<reference>_id" (e.g. "model_id"), a simple
// property that an entity type holds next to each reference (Types adds it). It keeps no value of its own: a
// DynamicObject reads and writes the reference's id through it. Listings of a type's fields that the start shows or
// stores (printout, list columns, SQL mirror, data loading) skip it, as the reference already stands there.
package standin;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class RefIdProperty extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;
    private final DynamicComplexProperty reference;

    public RefIdProperty(DynamicComplexProperty reference) {
        super(reference.getName() + "_id", Long.class, null);
        this.reference = reference;
    }

    /** The reference whose id this column holds. */
    public DynamicComplexProperty getReference() {
        return reference;
    }

    /** Whether the property is the id column of a reference (and no field of its own). */
    public static boolean is(IDataEntityProperty p) {
        return p instanceof RefIdProperty;
    }
}
