package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * A set of dimensions with their members, playing one part on a sheet (page, view point, filter,
 * rows or columns of an area).
 */
public class Domain implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IDimension> dimensions = new ArrayList<>(4);

    /** the members of all the dimensions, kept once gathered until reset */
    private transient List<IDimMember> cachedMembers;

    public Iterator<IDimension> getDimIterator() {
        return getDimensions().iterator();
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public void addDimension(IDimension dimension) {
        dimensions.add(dimension);
        cachedMembers = null;
    }

    /**
     * The dimension of the domain with the number of the given one, null when none.
     */
    public IDimension getDimension(IDimension dimension) {
        return dimensions.stream().filter(d -> d.getNumber().equals(dimension.getNumber())).findFirst().orElse(null);
    }

    /**
     * Forgets the gathered member list, after members of the dimensions were changed.
     */
    public void resetCachedMemberList() {
        cachedMembers = null;
    }

    public boolean containsDimension(IDimension dimension) {
        return containsDimension(dimension.getNumber());
    }

    /**
     * Puts the dimension in place of the one with its number, or adds it.
     */
    public void replaceDimension(IDimension dimension) {
        cachedMembers = null;
        for (int i = 0; i < dimensions.size(); i++) {
            if (dimensions.get(i).getNumber().equals(dimension.getNumber())) {
                dimensions.set(i, dimension);
                return;
            }
        }
        dimensions.add(dimension);
    }

    public boolean containsDimension(String number) {
        return dimensions.stream().anyMatch(d -> d.getNumber().equals(number));
    }

    /**
     * The members of all the dimensions, dimension by dimension.
     */
    public List<IDimMember> getAllMembers() {
        if (cachedMembers == null) {
            List<IDimMember> members = new ArrayList<>(8);
            dimensions.forEach(d -> members.addAll(d.getMembers()));
            cachedMembers = members;
        }
        return new ArrayList<>(cachedMembers);
    }
}
