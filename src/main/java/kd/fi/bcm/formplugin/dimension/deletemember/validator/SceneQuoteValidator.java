/*
 * Refuses deleting Scenario members while another scenario of the model still refers to one of
 * them through scenequote. Other dimensions pass at once.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Scenarios that a versioned scenario refers to (scenequote) cannot be deleted.
 */
public class SceneQuoteValidator extends AbstractDeleteMemberValidator {

    public SceneQuoteValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if (!("Scenario".equals(ctx.getDimensionNum()))) {
            return Optional.empty();
        }
        QFilter refer = new QFilter("scenequote", "in", getMemberIds());
        // The id not in clause ignores referring scenarios that are themselves being deleted. For
        // example, deleting {A, B} where B quotes A passes, while deleting {A} while C quotes A is
        // refused.
        if (QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), refer, new QFilter("id", "not in", getMemberIds())})) {
            return refuse("成员或者下级成员被版本化情景引用，删除失败。", "SceneQuoteValidator_1");
        }
        return Optional.empty();
    }
}
