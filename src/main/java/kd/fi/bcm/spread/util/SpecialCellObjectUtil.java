package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Special objects kept on a cell besides its members: the members of the hidden lines of a float,
 * kept on the first cell of the float line ("hidemembers"), one per dimension.
 */
public class SpecialCellObjectUtil {

    public static final String HIDE_MEMBERS = "hidemembers";

    private SpecialCellObjectUtil() {
    }

    /** Puts the hidden member on the cell, in place of one of the same dimension. */
    @SuppressWarnings("unchecked")
    public static void addHideMembers(Cell cell, IDimMember member) {
        Object old = cell.getUserObject(HIDE_MEMBERS);
        List<IDimMember> members = old instanceof List ? new ArrayList<>((List<IDimMember>) old) : new ArrayList<>(2);
        members.removeIf(m -> m.getDimension() != null && member.getDimension() != null
                && m.getDimension().getNumber().equals(member.getDimension().getNumber()));
        members.add(member);
        cell.setUserObject(HIDE_MEMBERS, members);
    }

    /** The hidden members kept on the cell, or null. */
    @SuppressWarnings("unchecked")
    public static List<IDimMember> getHideMembers(Cell cell) {
        Object members = cell.getUserObject(HIDE_MEMBERS);
        return members instanceof List ? (List<IDimMember>) members : null;
    }
}
