/*
 * Asks the OLAP service whether any non-shared member number being deleted holds data in the
 * model's cube for the context's dimension. If so, the deletion is refused.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Members that hold multidimensional data cannot be deleted, unless the model turns this check
 * off (isSkipOlapCheck).
 */
public class HasOlapDataValidator extends AbstractDeleteMemberValidator {

    public HasOlapDataValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // The check is skipped when the context turned it off, or when there are no non-shared
        // member numbers to look up.
        if (!ctx.isOlapCheck() || ctx.getMemberNums().isEmpty()) {
            return Optional.empty();
        }
        // The service takes the model's number, so the number is first found from the context's
        // model id.
        if (OlapServiceHelper.hasOlapData(MemberReader.findModelNumberById(ctx.getModelId()),
                ctx.getMemberNums(), ctx.getDimensionNum())) {
            return refuse("成员或者下级成员已存在多维数据，删除失败。", "HasOlapDataValidator_1");
        }
        return Optional.empty();
    }
}
