/*
 * For the Account dimension only, refuses the deletion when any checked account is set as an
 * investment change account of the current model. Every other dimension passes.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Accounts set as investment change accounts (bcm_invchangeacct) cannot be deleted.
 */
public class InvAccountSetValidator extends AbstractDeleteMemberValidator {

    public InvAccountSetValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // The match on the dimension number is exact and case-sensitive.
        if (!("Account".equals(ctx.getDimensionNum()))) {
            return Optional.empty();
        }
        // The checked ids are the ones set through setIdNameMap when present. Otherwise they are
        // all the members to delete, descendants included.
        QFilter refer = new QFilter("account", "in", getMemberIds());
        if (QueryServiceHelper.exists("bcm_invchangeacct", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), refer})) {
            return refuse("成员或者下级成员被投资变动科目设置引用，删除失败。", "InvAccountSetValidator_1");
        }
        return Optional.empty();
    }
}
