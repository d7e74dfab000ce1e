package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * One check that may refuse the deletion of dimension members; validate gives the refusal
 * message. Checks with a higher weight run first.
 */
public abstract class AbstractDeleteMemberValidator {

    protected final DelMembContext ctx;

    /** the members this check looks at, when it is not the context's own members */
    private Map<Long, String> idNameMap;

    public AbstractDeleteMemberValidator(DelMembContext ctx) {
        this.ctx = ctx;
    }

    abstract Optional<String> validate();

    /**
     * Runs the check; no members to delete means nothing to refuse.
     */
    public Optional<String> doValidate() {
        if (getIdNameMap().isEmpty() && ctx.getAllMemberIds().isEmpty() && ctx.getSelectMemberIds().isEmpty()) {
            return Optional.empty();
        }
        return validate();
    }

    public int getWeight() {
        return 0;
    }

    /**
     * Makes the check look at other members, e.g. the intercompany members with the numbers of the
     * organisations being deleted.
     */
    public void setIdNameMap(Map<Long, String> idNameMap) {
        this.idNameMap = idNameMap;
    }

    protected Map<Long, String> getIdNameMap() {
        return idNameMap != null ? idNameMap : ctx.getIdNameMap();
    }

    /**
     * Ids of the members this check looks at.
     */
    protected List<Long> getMemberIds() {
        return idNameMap != null ? new ArrayList<>(idNameMap.keySet()) : ctx.getAllMemberIds();
    }
}
