package kd.fi.bcm.business.invest.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;

/**
 * The static (shareholding) relation types of a model: the bcm_invrelatype rows of the relation
 * category, in the order of their numbers.
 */
public class InvRelationTypeHelper {

    private InvRelationTypeHelper() {
    }

    /** Hands each static relation type of the model to the action: its number, name and whether it is enabled. */
    public static void consumeStaticRelationsType(long modelId, TripleConsumer<String, ILocaleString, Boolean> action) {
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode()));
        for (DynamicObject row : QueryServiceHelper.query("bcm_invrelatype", InvRelationTypeConstant.getSelectFields(),
                new QFilter[]{filter}, "number")) {
            Object name = row.get("name");
            ILocaleString localeName = name instanceof ILocaleString ? (ILocaleString) name
                    : new LocaleString(name == null ? null : String.valueOf(name));
            action.accept(row.getString("number"), localeName,
                    InvRelationTypeConstant.StatusEnum.ENABLE.getCode().equals(row.getString("status")));
        }
    }

    /** The numbers of the model's enabled static relation types. */
    public static Set<String> getEnableStaticTypeNumbers(long modelId) {
        Set<String> numbers = new LinkedHashSet<>(16);
        consumeStaticRelationsType(modelId, (number, name, isUse) -> {
            if (Boolean.TRUE.equals(isUse)) {
                numbers.add(number);
            }
        });
        return numbers;
    }

    /** Whether the model has an enabled static relation type. */
    public static boolean haveUsingStaticRlt(long modelId) {
        return !getEnableStaticTypeNumbers(modelId).isEmpty();
    }
}
