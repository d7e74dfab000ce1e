package kd.fi.bcm.spread.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The facts a cell carries besides its value, by key; the dimension members the cell stands for
 * are kept under {@link #MEMBERS}.
 */
public class UserObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static final String MEMBERS = "members";

    public Object getUserObject(String key) {
        return get(key);
    }

    /**
     * The members the cell stands for, one per dimension; the list is the one kept, so changes
     * to it change the cell.
     */
    @SuppressWarnings("unchecked")
    public List<IDimMember> getMemberFromUserObject() {
        Object members = get(MEMBERS);
        if (members == null) {
            List<IDimMember> list = new ArrayList<>(4);
            put(MEMBERS, list);
            return list;
        }
        return (List<IDimMember>) members;
    }
}
