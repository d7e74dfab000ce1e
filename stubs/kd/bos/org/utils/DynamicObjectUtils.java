// Stand-in for the host platform's object copy utility (kd.bos): copies values of same-named properties.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {
    /** Copies every value but the id from source to target (entry rows copied, references shared). */
    public static void copy(DynamicObject source, DynamicObject target) {
        source.getValues().forEach((k, v) -> {
            if ("id".equals(k)) {
                return;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(k);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = new DynamicObject(row.getDynamicObjectType());
                    copy(row, r);
                    r.setParent(target);
                    rows.add(r);
                }
            } else {
                target.set(k, v);
            }
        });
    }
}
