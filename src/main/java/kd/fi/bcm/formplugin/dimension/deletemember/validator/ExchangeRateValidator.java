package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * Organisations of the exchange-rate view (the model's DefaultRateScheme) are kept by the
 * exchange-rate management and cannot be deleted in the dimension manager.
 */
public class ExchangeRateValidator extends AbstractDeleteMemberValidator {

    public ExchangeRateValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if (!"Entity".equals(ctx.getDimensionNum()) || ctx.getSchemeId() == null) {
            return Optional.empty();
        }
        if (QueryServiceHelper.exists("bcm_cslscheme", new QFilter[]{new QFilter("model", "=", ctx.getModelId()),
                new QFilter("number", "=", "DefaultRateScheme"), new QFilter("id", "=", ctx.getSchemeId())})) {
            return refuse("汇率组织视图的成员不可删除，请前往汇率管理删除。", "ExchangeRateValidator_1");
        }
        return Optional.empty();
    }
}
