package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Members used in the lines of an investment elimination template (bcm_invelimtemplate, entry
 * field of the dimension) cannot be deleted.
 */
public class InveLimTemplateRefValidator extends AbstractDeleteMemberValidator {

    public InveLimTemplateRefValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if (QueryServiceHelper.exists("bcm_invelimtemplate", new QFilter[]{new QFilter("model", "=", ctx.getModelId()),
                new QFilter("entryentity." + getDimField(), "in", getMemberIds())})) {
            return refuse("成员或者下级成员被投资抵销模板引用，删除失败。", "InveLimTemplateRefValidator_1");
        }
        return Optional.empty();
    }
}
