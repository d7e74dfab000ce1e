package kd.fi.bcm.business.chkcheck.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.template.model.Dimension;

/**
 * The members of one dimension in a validation formula's range (a row of its member entry).
 */
public class MemberRangeEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long formulaId;
    private Dimension dimension;
    private final List<ChkMember> allMembProperties = new ArrayList<>(4);

    public MemberRangeEntry(ChkFormulaModel model) {
        this.formulaId = model == null ? 0L : model.getId();
    }

    /** The id of the formula the range belongs to (0 for a new one). */
    public long getFormulaId() {
        return formulaId;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public List<ChkMember> getAllMembProperties() {
        return allMembProperties;
    }

    public void addMembProperty(ChkMember member) {
        allMembProperties.add(member);
    }
}
