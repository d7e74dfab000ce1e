package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;


/**
 * A page dimension chosen by member property: the property values (members of the property with
 * their scope) that select its members.
 */
public class PageDimPropEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    private final List<MembProperty> membProperties = new ArrayList<>(4);

    private final List<CustomProperty> customProperties = new ArrayList<>(2);

    public PageDimPropEntry(Dimension dimension) {
        super(dimension);
    }

    public List<MembProperty> getAllMembProperties() {
        return membProperties;
    }

    /**
     * The properties the members are selected by.
     */
    public List<CustomProperty> getCustomProperties() {
        return customProperties;
    }
}
