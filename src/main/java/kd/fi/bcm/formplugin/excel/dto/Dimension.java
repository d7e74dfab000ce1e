/*
 * Holds one dimension of a template: its id, number, name, sequence and the members chosen in it.
 * Callers fill the members either all at once with setMembers or one at a time with addMember.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A template dimension with its chosen members.
 */
public class Dimension extends AbstractDimension {

    private Long id;

    private String number;

    private String name;

    private int dseq;

    /**
     * Starts as an empty list so addMember works on a new object. setMembers replaces the list
     * itself rather than its contents, and addMember needs the list to be non-null.
     */
    private List<DimMember> members = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public List<DimMember> getMembers() {
        return members;
    }

    public void setMembers(List<DimMember> members) {
        this.members = members;
    }

    public void addMember(DimMember member) {
        members.add(member);
    }
}
