package kd.fi.bcm.spread.model;

import java.util.List;

/**
 * A dimension as a spreadsheet sees it: number, name, the entity of its members and the members
 * placed on the sheet.
 */
public interface IDimension {

    String getNumber();

    String getName();

    void setName(String name);

    /**
     * The entity holding the dimension's members.
     */
    String getUqCode();

    List<IDimMember> getMembers();

    void addMember(IDimMember member);
}
