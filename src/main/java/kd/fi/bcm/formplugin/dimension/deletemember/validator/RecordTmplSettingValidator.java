/*
 * Maps the context's dimension to the matching field of report records and refuses the deletion
 * when any report record of the model holds a checked member there. Dimensions without such a
 * field pass.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Organisations, scenarios, years, periods and currencies that report records of a template
 * (bcm_reportentity) are kept under cannot be deleted.
 */
public class RecordTmplSettingValidator extends AbstractDeleteMemberValidator {

    public RecordTmplSettingValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        String field;
        // Each supported dimension number selects one report record field. Year is stored in the
        // field fyear.
        switch (ctx.getDimensionNum()) {
            case "Entity":
                field = "entity";
                break;
            case "Scenario":
                field = "scenario";
                break;
            case "Year":
                field = "fyear";
                break;
            case "Period":
                field = "period";
                break;
            case "Currency":
                field = "currency";
                break;
            // Any other dimension, for example Account, has no report record field to check and
            // passes.
            default:
                return Optional.empty();
        }
        // A single report record holding any checked id in that field is enough to refuse the
        // deletion.
        if (QueryServiceHelper.exists("bcm_reportentity", new QFilter[]{new QFilter("model", "=", ctx.getModelId()),
                new QFilter(field, "in", getMemberIds())})) {
            return refuse("成员或者下级成员已有报表记录，删除失败。", "RecordTmplSettingValidator_1");
        }
        return Optional.empty();
    }
}
