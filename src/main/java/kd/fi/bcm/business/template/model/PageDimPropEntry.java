package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.scheme.Dimension;

/**
 * A page dimension chosen by member property: the property values (members of the property with
 * their scope) that select its members.
 */
public class PageDimPropEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    private final List<Member> membProperties = new ArrayList<>(4);

    private final List<String> customProperties = new ArrayList<>(2);

    public PageDimPropEntry(Dimension dimension) {
        super(dimension);
    }

    public List<Member> getAllMembProperties() {
        return membProperties;
    }

    /**
     * The properties (numbers) the members are selected by.
     */
    public List<String> getCustomProperties() {
        return customProperties;
    }
}
