/*
 * For the Entity dimension only, refuses the deletion when any checked member is the shareholder,
 * investee company or organisation unit of an investment relation in the current model.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Organisations in an investment relation (bcm_invrelation: shareholder, investee or organisation
 * unit) cannot be deleted.
 */
public class InvRelationSetValidator extends AbstractDeleteMemberValidator {

    public InvRelationSetValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // Any other dimension number, including InternalCompany or MyCompany, passes without a
        // query.
        if (!("Entity".equals(ctx.getDimensionNum()))) {
            return Optional.empty();
        }
        // All three fields are joined with OR, so a member appearing in any one of them blocks the
        // deletion.
        QFilter refer = new QFilter("shareholder", "in", getMemberIds())
                .or("investeecompany", "in", getMemberIds())
                .or("orgunit", "in", getMemberIds());
        if (QueryServiceHelper.exists("bcm_invrelation", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), refer})) {
            return refuse("成员或者下级成员被投资关系设置引用，删除失败。", "InvRelationSetValidator_1");
        }
        return Optional.empty();
    }
}
