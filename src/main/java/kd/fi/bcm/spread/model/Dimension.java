package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dimension with the members placed on a sheet.
 */
public class Dimension implements IDimension, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private final String number;

    private final String memberEntityNumber;

    private final List<IDimMember> members = new ArrayList<>(4);

    public Dimension(String name, String number, String memberEntityNumber) {
        this.name = name;
        this.number = number;
        this.memberEntityNumber = memberEntityNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getMemberEntityNumber() {
        return memberEntityNumber;
    }

    @Override
    public String getUqCode() {
        return memberEntityNumber;
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }

    @Override
    public void addMember(IDimMember member) {
        members.add(member);
    }

    @Override
    public String toString() {
        return number;
    }
}
