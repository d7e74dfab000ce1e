/*
 * Picks the linkage mapping entry field that holds the context's dimension and refuses the
 * deletion when any mapping of the model has a checked member there. For a user-defined dimension,
 * all six userdefined fields are searched.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Members used in a linkage mapping line (bcm_linkagemapping entry: account, audittrial,
 * changetype, intercompany, multigaap, mycompany or userdefined1..6) cannot be deleted.
 */
public class LinkMappingValidator extends AbstractDeleteMemberValidator {

    public LinkMappingValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        QFilter refer;
        // The dimension number must not be null, because a switch on a null string throws
        // NullPointerException.
        switch (ctx.getDimensionNum()) {
            case "Account":
                refer = new QFilter("entryentity.account", "in", getMemberIds());
                break;
            // The AuditTrail dimension is stored in the entry field spelled audittrial.
            case "AuditTrail":
                refer = new QFilter("entryentity.audittrial", "in", getMemberIds());
                break;
            case "ChangeType":
                refer = new QFilter("entryentity.changetype", "in", getMemberIds());
                break;
            // InternalCompany and MyCompany are reached when the organisation check has set the
            // context's dimension number to one of them.
            case "InternalCompany":
                refer = new QFilter("entryentity.intercompany", "in", getMemberIds());
                break;
            case "MultiGAAP":
                refer = new QFilter("entryentity.multigaap", "in", getMemberIds());
                break;
            case "MyCompany":
                refer = new QFilter("entryentity.mycompany", "in", getMemberIds());
                break;
            default:
                // In the default case, only members of bcm_userdefinedmembertree are checked.
                // Other dimensions, such as Entity or Scenario, pass here.
                if (!"bcm_userdefinedmembertree".equals(ctx.getEntityId())) {
                    return Optional.empty();
                }
                // The dimension's own member number alone does not tell which of the six
                // user-defined fields holds it. So a filter is built over userdefined1 to
                // userdefined6, a hit in any of them blocks the deletion, and all six fields are
                // searched with the same ids.
                refer = new QFilter("entryentity.userdefined1", "in", getMemberIds());
                for (int i = 2; i <= 6; i++) {
                    refer.or("entryentity.userdefined" + i, "in", getMemberIds());
                }
        }
        if (QueryServiceHelper.exists("bcm_linkagemapping", new QFilter[]{new QFilter("model", "=", ctx.getModelId()), refer})) {
            return refuse("成员或者下级成员被联动映射引用，删除失败。", "LinkMappingValidator_1");
        }
        return Optional.empty();
    }
}
