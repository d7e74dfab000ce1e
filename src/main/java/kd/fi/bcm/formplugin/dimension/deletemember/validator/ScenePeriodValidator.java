/*
 * Refuses deleting Period members that any scenario of the model lists among its periods. Every
 * other dimension passes at once. One matching bcm_scenemembertree row is enough to refuse.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Periods that a scenario lists in its periods (sceneperiod) cannot be deleted.
 */
public class ScenePeriodValidator extends AbstractDeleteMemberValidator {

    public ScenePeriodValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // Only Period members can appear in sceneperiod; an empty Optional means no objection from
        // this check.
        if (!("Period".equals(ctx.getDimensionNum()))) {
            return Optional.empty();
        }
        // The ids are matched through the fbasedataid sub-field of sceneperiod rather than the
        // field itself.
        QFilter refer = new QFilter("sceneperiod.fbasedataid", "in", getMemberIds());
        if (QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), refer})) {
            return refuse("成员或者下级成员被情景的期间引用，删除失败。", "ScenePeriodValidator_1");
        }
        return Optional.empty();
    }
}
