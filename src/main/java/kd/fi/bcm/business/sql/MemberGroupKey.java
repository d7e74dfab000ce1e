package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups cube rows by the members of some columns; two keys with the same members are equal.
 */
public class MemberGroupKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> members;

    private MemberGroupKey(List<Object> members) {
        this.members = members;
    }

    public static MemberGroupKey create(List<?> members) {
        return new MemberGroupKey(new ArrayList<>(members));
    }

    public static MemberGroupKey create(int[] colIndexes, Row row) {
        List<Object> members = new ArrayList<>(colIndexes.length);
        for (int index : colIndexes) {
            members.add(row.getValue(index));
        }
        return new MemberGroupKey(members);
    }

    /** The member at the position of a dimension in the key. */
    public Object getValue(int index) {
        return members.get(index);
    }

    public List<Object> getMembers() {
        return members;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemberGroupKey && members.equals(((MemberGroupKey) o).members);
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    @Override
    public String toString() {
        return members.toString();
    }
}
