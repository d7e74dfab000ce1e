/*
 * Describes a dimension by name, number and member entity number, and gathers the members added to
 * it in a list. Its identity rests on the number alone, and getUqCode returns the member entity
 * number.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A dimension with the members placed on a sheet.
 */
public class Dimension implements IDimension, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private final String number;

    private final String memberEntityNumber;

    /**
     * getMembers returns this list as is, and addMember appends without checking for duplicates,
     * so adding the same member twice lists it twice.
     */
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

    /**
     * The same dimension when the numbers are the same (the report's page and view point domains look their
     * dimensions up by it).
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof IDimension && Objects.equals(number, ((IDimension) obj).getNumber());
    }

    @Override
    public int hashCode() {
        // Matches equals: a null number hashes to 0 and equals any IDimension whose number is also
        // null.
        return Objects.hashCode(number);
    }

    @Override
    public String toString() {
        return number;
    }
}
