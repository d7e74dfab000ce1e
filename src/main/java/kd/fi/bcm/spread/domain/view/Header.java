package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.fi.bcm.spread.model.HeadObject;

/**
 * The row or column header of a sheet: the dimensions laid out along it.
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> dimNums = new ArrayList<>(4);

    /** The header entries by sheet row (row header) or column (column header); a gap holds null. */
    private final List<HeadObject> objects = new ArrayList<>(16);

    public List<String> getDimNums() {
        return dimNums;
    }

    public void setDimNums(List<String> dimNums) {
        this.dimNums = dimNums;
    }

    public int getDimNumsSize() {
        return dimNums.size();
    }

    public void clear() {
        dimNums.clear();
        objects.clear();
    }

    public List<HeadObject> getObjects() {
        return objects;
    }

    /**
     * The entry at the index; with create a missing one is made (the list grows to reach it).
     */
    public HeadObject get(int index, boolean create) {
        HeadObject obj = index >= 0 && index < objects.size() ? objects.get(index) : null;
        if (obj == null && create) {
            while (objects.size() <= index) {
                objects.add(null);
            }
            obj = new HeadObject();
            objects.set(index, obj);
        }
        if (obj != null) {
            obj.setIndex(index);
        }
        return obj;
    }

    public void remove(int index) {
        if (index >= 0 && index < objects.size()) {
            objects.remove(index);
        }
    }

    /**
     * Inserts count empty entries at the index (the later entries move on).
     */
    public void insert(int index, int count) {
        while (objects.size() < index) {
            objects.add(null);
        }
        for (int i = 0; i < count; i++) {
            objects.add(index, new HeadObject());
        }
    }

    public void iteratorObjects(Consumer<HeadObject> action) {
        iteratorObjects(0, objects.size() - 1, action);
    }

    /**
     * Runs the action on the entries from start to end (both included), skipping gaps.
     */
    public void iteratorObjects(int start, int end, Consumer<HeadObject> action) {
        for (int i = Math.max(start, 0); i <= end && i < objects.size(); i++) {
            HeadObject obj = get(i, false);
            if (obj != null) {
                action.accept(obj);
            }
        }
    }

    /**
     * Whether the entity ("Entity") is laid out along this header.
     */
    public boolean isWithOrg() {
        return dimNums.contains("Entity");
    }

    /**
     * Whether the currency ("fmoney") is laid out along this header.
     */
    public boolean isWithFmoney() {
        return dimNums.contains("fmoney");
    }
}
