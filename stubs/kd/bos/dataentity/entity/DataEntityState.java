// Stand-in for the host platform's data entity state (kd.bos): entry paging and init flags of one object.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean initializing;
    private boolean fromDatabase;
    private final Map<String, int[]> entryPaging = new HashMap<>();
    private transient IDataEntityType type;
    private final List<IDataEntityProperty> dirty = new ArrayList<>();

    /** The properties set to a new value since the object was created or loaded. */
    public List<IDataEntityProperty> GetDirtyProperties() {
        return dirty;
    }

    void markDirty(IDataEntityProperty property) {
        if (!initializing && !dirty.contains(property)) {
            dirty.add(property);
        }
    }

    /** Whether the object was loaded from a stored row (not built new). */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }

    void setType(IDataEntityType type) {
        this.type = type;
    }

    /** Marks the property (by ordinal) as changed or not: it joins or leaves the dirty properties. */
    public void setBizChanged(int ordinal, boolean changed) {
        if (type == null || ordinal < 0 || ordinal >= type.getProperties().size()) {
            return;
        }
        IDataEntityProperty p = type.getProperties().get(ordinal);
        if (changed && !dirty.contains(p)) {
            dirty.add(p);
        } else if (!changed) {
            dirty.remove(p);
        }
    }

    private int[] paging(String entry) {
        return entryPaging.computeIfAbsent(entry, k -> new int[3]);
    }

    public void setEntryPageSize(String entry, int size) {
        paging(entry)[0] = size;
    }

    public void setEntryRowCount(String entry, int count) {
        paging(entry)[1] = count;
    }

    public void setEntryStartRowIndex(String entry, int index) {
        paging(entry)[2] = index;
    }

    public int getEntryRowCount(String entry) {
        return paging(entry)[1];
    }
}
