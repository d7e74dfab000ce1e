/*
 * Holds one dimension member placed on a sheet: its id, name, short name, a display number, the
 * number it was created with, a link to its dimension and a temp flag. The constructor copies the
 * number into oriNumber, so both agree until setNumber or setOriNumber changes one. Equality and
 * hashing use only the current number and the dimension's number.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A member of a dimension placed on a sheet. The original number is the number it was placed
 * with, kept when the number is changed for display.
 */
public class DimMember implements IDimMember, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String number;

    private String oriNumber;

    private String simpleName;

    private final IDimension dimension;

    private String parSonNum;

    private boolean temp;

    public DimMember(String name, String number, String simpleName, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.oriNumber = number;
        this.simpleName = simpleName;
        this.dimension = dimension;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Changes the result of equals and hashCode, so a member already held as a key in a hash-based
     * set or map is no longer found under its new number; oriNumber keeps the earlier number.
     */
    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    public String getOriNumber() {
        return oriNumber;
    }

    public void setOriNumber(String oriNumber) {
        this.oriNumber = oriNumber;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSimpleName() {
        return simpleName;
    }

    @Override
    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public String getPar_SonNum() {
        return parSonNum;
    }

    @Override
    public void setPar_SonNum(String parSonNum) {
        this.parSonNum = parSonNum;
    }

    @Override
    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IDimMember)) {
            return false;
        }
        IDimMember other = (IDimMember) o;
        // Any IDimMember can match, and id, name, oriNumber and temp are ignored. Example: members
        // numbered "1001" with ids 5 and 9, both under a dimension numbered "Account", are equal.
        return Objects.equals(number, other.getNumber()) && Objects.equals(dimNumber(this), dimNumber(other));
    }

    /**
     * A missing dimension yields null, so two members with no dimension and the same number are
     * equal, and toString prints "null:1001".
     */
    private static String dimNumber(IDimMember member) {
        return member.getDimension() == null ? null : member.getDimension().getNumber();
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, dimNumber(this));
    }

    @Override
    public String toString() {
        return dimNumber(this) + ":" + number;
    }
}
