// Stand-in for the host platform's object cloner (kd.bos): deep copies of objects and their entry rows.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A copy with copied entry rows (references shared); ids cleared when asked. */
    public Object clone(DynamicObject source) {
        return copy(source, source.getDynamicObjectType());
    }

    public Object clone(DynamicObjectType type, DynamicObject source) {
        return copy(source, type);
    }

    /**
     * The onlyDbProperty flag is not used here, so every value is copied; the platform's cloner
     * copies only the database properties when the flag is set.
     */
    public DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), target);
                for (DynamicObject row : src) {
                    DynamicObject r = copy(row, row.getDynamicObjectType());
                    r.setParent(target);
                    rows.add(r);
                }
                v = rows;
            }
            target.getValues().put(e.getKey(), v);
        }
        if (clearPrimaryKeyValue) {
            target.getValues().put("id", 0L);
        }
        return target;
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }
}
