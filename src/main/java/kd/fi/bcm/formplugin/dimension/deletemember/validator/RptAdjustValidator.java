/*
 * Refuses a member deletion when adjustments of the current model still reference the members. For
 * the Entity dimension it first checks the adjustment headers' entity field. Then, for any
 * dimension, it checks the adjustment lines' field given by getDimField(). Both hits return the
 * same refusal, and an empty Optional means no adjustment reference was found.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Members used on an adjustment's lines (bcm_rptadjustdata, field of the dimension) or as the
 * organisation of an adjustment (bcm_rptadjust) cannot be deleted.
 */
public class RptAdjustValidator extends AbstractDeleteMemberValidator {

    public RptAdjustValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        QFilter model = new QFilter("model", "=", ctx.getModelId());
        // The short-circuit && means bcm_rptadjust is queried only for the Entity dimension; every
        // other dimension goes straight to the line check below.
        if ("Entity".equals(ctx.getDimensionNum()) && QueryServiceHelper.exists("bcm_rptadjust",
                new QFilter[]{model, new QFilter("entity", "in", getMemberIds())})) {
            return refuse("成员或者下级成员被调整分录引用，删除失败。", "RptAdjustValidator_1");
        }
        // Lines are tied to the model through their adjust header (adjust.model).
        if (QueryServiceHelper.exists("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust.model", "=", ctx.getModelId()),
                new QFilter(getDimField(), "in", getMemberIds())})) {
            return refuse("成员或者下级成员被调整分录引用，删除失败。", "RptAdjustValidator_1");
        }
        return Optional.empty();
    }
}
