/*
 * For organisation members only, refuses the deletion when another organisation of the model names
 * one of the checked members as its controlling organisation. Organisations that are being deleted
 * at the same time are not counted.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Organisations that other organisations name as their controlling organisation (ctrlorg) cannot
 * be deleted.
 */
public class OrgReffedValidator extends AbstractDeleteMemberValidator {

    public OrgReffedValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // The check applies only when the member entity is bcm_entitymembertree. Any other member
        // entity passes.
        if (!("bcm_entitymembertree".equals(ctx.getEntityId()))) {
            return Optional.empty();
        }
        QFilter refer = new QFilter("ctrlorg", "in", getMemberIds());
        // The "not in" filter leaves out organisations deleted together. For example, if A
        // controls B and both are deleted, B's reference does not block the deletion.
        if (QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), refer, new QFilter("id", "not in", getMemberIds())})) {
            return refuse("成员或者下级成员被其他组织设置为控股组织，删除失败。", "OrgReffedValidator_1");
        }
        return Optional.empty();
    }
}
