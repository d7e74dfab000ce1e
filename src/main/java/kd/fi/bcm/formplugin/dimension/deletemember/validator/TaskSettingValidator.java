/*
 * Refuses deleting Year or Period members that a task setting of the model uses. Every other
 * dimension passes at once, and the dimension decides which task setting field is searched.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Years and periods a task setting (bcm_taskconfig) runs in cannot be deleted.
 */
public class TaskSettingValidator extends AbstractDeleteMemberValidator {

    public TaskSettingValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if (!("Year".equals(ctx.getDimensionNum()) || "Period".equals(ctx.getDimensionNum()))) {
            return Optional.empty();
        }
        // Year members are matched on fyear and Period members on period. For example, deleting a
        // Year member builds fyear in (ids).
        QFilter refer = new QFilter("Year".equals(ctx.getDimensionNum()) ? "fyear" : "period", "in", getMemberIds());
        if (QueryServiceHelper.exists("bcm_taskconfig", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()), refer})) {
            return refuse("成员或者下级成员被任务设置引用，删除失败。", "TaskSettingValidator_1");
        }
        return Optional.empty();
    }
}
