package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Members chosen in a report template's page, viewpoint or filter dimensions (bcm_templateentity)
 * cannot be deleted; the templates are kept for the member reference report ("delete_refer").
 */
public class TemplateQuoteValidator extends AbstractDeleteMemberValidator {

    public TemplateQuoteValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if (collectReferences("bcm_templateentity", "delete_refer", "pagemembentry.pagemembid",
                "viewpointentry.vpmembid", "filterentry.filtermembid")) {
            return refuse("成员或者下级成员被报表模板引用，删除失败。", "TemplateQuoteValidator_1");
        }
        return Optional.empty();
    }
}
