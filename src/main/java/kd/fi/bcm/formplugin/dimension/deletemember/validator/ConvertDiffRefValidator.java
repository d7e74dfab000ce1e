package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Members used in a conversion difference setting (bcm_convertdiffentity, entry member) cannot be
 * deleted; the settings are kept for the reference report ("convertDiff").
 */
public class ConvertDiffRefValidator extends AbstractDeleteMemberValidator {

    public ConvertDiffRefValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if (collectReferences("bcm_convertdiffentity", "convertDiff", "entryentity.member")) {
            return refuse("成员或者下级成员被折算差额设置引用，删除失败。", "ConvertDiffRefValidator_1");
        }
        return Optional.empty();
    }
}
