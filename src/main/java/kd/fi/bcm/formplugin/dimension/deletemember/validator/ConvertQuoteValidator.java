package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Members used in a currency conversion setting (bcm_convert_setting, entry member) cannot be
 * deleted; the settings are kept for the reference report ("convertSetting").
 */
public class ConvertQuoteValidator extends AbstractDeleteMemberValidator {

    public ConvertQuoteValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if (collectReferences("bcm_convert_setting", "convertSetting", "entryentity.member")) {
            return refuse("成员或者下级成员被折算设置引用，删除失败。", "ConvertQuoteValidator_1");
        }
        return Optional.empty();
    }
}
