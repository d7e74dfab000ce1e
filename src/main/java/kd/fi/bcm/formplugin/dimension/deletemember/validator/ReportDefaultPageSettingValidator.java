/*
 * Refuses the deletion when any default page-dimension scheme of the model chooses a checked
 * member in its detail rows. There is no dimension test, so the check runs for every dimension.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Members chosen in a report's default page-dimension scheme (bcm_reportdata_custseting, detail
 * member) cannot be deleted.
 */
public class ReportDefaultPageSettingValidator extends AbstractDeleteMemberValidator {

    public ReportDefaultPageSettingValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // Only the detail row's dimensionmember field is matched, against the checked ids.
        QFilter refer = new QFilter("detail.dimensionmember", "in", getMemberIds());
        if (QueryServiceHelper.exists("bcm_reportdata_custseting", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), refer})) {
            return refuse("成员或者下级成员被报表默认页面维设置引用，删除失败。", "ReportDefaultPageSettingValidator_1");
        }
        return Optional.empty();
    }
}
