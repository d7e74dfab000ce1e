/*
 * Refuses the deletion when any checked member is the shareholder or the investee company of a
 * share relation in the current model. There is no dimension test, so the check runs for every
 * dimension.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Companies in a share relation (bcm_invsharerela: shareholder or investee), which the investment
 * queries show, cannot be deleted.
 */
public class InvQueryValidator extends AbstractDeleteMemberValidator {

    public InvQueryValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // Both fields are joined with OR, so a member on either side of any relation is enough to
        // refuse.
        QFilter refer = new QFilter("shareholder", "in", getMemberIds())
                .or("investeecompany", "in", getMemberIds());
        if (QueryServiceHelper.exists("bcm_invsharerela", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), refer})) {
            return refuse("成员或者下级成员被股权关系引用，删除失败。", "InvQueryValidator_1");
        }
        return Optional.empty();
    }
}
