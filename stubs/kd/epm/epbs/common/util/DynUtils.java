// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynUtils {
    /** A copy of the object (entries included); without the id when asked to clear it. */
    public static DynamicObject copyDynamicObject(DynamicObject source, boolean clearId) {
        DynamicObject copy = standin.Entities.toObject(source.getDataEntityType(), standin.Entities.toRow(source), null);
        if (clearId) {
            copy.set("id", null);
        }
        return copy;
    }
}
