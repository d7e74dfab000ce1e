/*
 * For the Entity dimension only, refuses the deletion when any checked organisation has an
 * investment elimination working sheet in the current model. Every other dimension passes.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Organisations that have an investment elimination working sheet (bcm_invlimsheetentity) cannot
 * be deleted.
 */
public class InveLimSheetRefValidator extends AbstractDeleteMemberValidator {

    public InveLimSheetRefValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // The dimension number must match Entity exactly.
        if (!"Entity".equals(ctx.getDimensionNum())) {
            return Optional.empty();
        }
        // A single sheet row whose entity is one of the checked ids is enough to refuse the
        // deletion.
        if (QueryServiceHelper.exists("bcm_invlimsheetentity", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), new QFilter("entity", "in", getMemberIds())})) {
            return refuse("成员或者下级成员被投资抵销工作底稿引用，删除失败。", "InveLimSheetRefValidator_1");
        }
        return Optional.empty();
    }
}
