/*
 * Refuses the deletion when any checked member appears as shareholder or as investee company in an
 * investment change entry of the current model. There is no dimension test, so the check runs for
 * every dimension.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Companies in an investment change record (bcm_invchangeentry: shareholder or investee) cannot be
 * deleted.
 */
public class InvChangeValidator extends AbstractDeleteMemberValidator {

    public InvChangeValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // Both fields are joined with OR, so a member on either side of one entry is enough to
        // refuse.
        QFilter refer = new QFilter("shareholder", "in", getMemberIds())
                .or("investeecompany", "in", getMemberIds());
        if (QueryServiceHelper.exists("bcm_invchangeentry", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), refer})) {
            return refuse("成员或者下级成员被投资变动记录引用，删除失败。", "InvChangeValidator_1");
        }
        return Optional.empty();
    }
}
