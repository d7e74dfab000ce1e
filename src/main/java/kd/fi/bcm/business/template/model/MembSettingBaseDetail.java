package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;


/**
 * A dimension of a template area with the members set for it (with their scopes): the base of
 * the row and column entries of a data area.
 */
public class MembSettingBaseDetail extends BaseEntry {

    private static final long serialVersionUID = 1L;

    private List<Member> members = new ArrayList<>(4);

    public MembSettingBaseDetail(Dimension dimension) {
        super(dimension);
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }
}
