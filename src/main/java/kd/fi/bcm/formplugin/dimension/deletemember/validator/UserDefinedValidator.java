/*
 * Refuses deleting members that some other member of the same dimension entity names as its
 * associated storage member (assostoremem). The query runs on ctx.getEntityId() within the model.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Members that other members of the dimension name as their associated storage member
 * (assostoremem) cannot be deleted.
 */
public class UserDefinedValidator extends AbstractDeleteMemberValidator {

    public UserDefinedValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        QFilter refer = new QFilter("assostoremem", "in", getMemberIds());
        // The id not in clause skips referring members that are being deleted too, so a reference
        // inside the deletion set does not block it.
        if (QueryServiceHelper.exists(ctx.getEntityId(), new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), refer, new QFilter("id", "not in", getMemberIds())})) {
            return refuse("成员或者下级成员被其他成员设置为关联存储成员，删除失败。", "UserDefinedValidator_1");
        }
        return Optional.empty();
    }
}
