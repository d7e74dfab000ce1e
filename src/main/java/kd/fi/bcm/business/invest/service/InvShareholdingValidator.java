package kd.fi.bcm.business.invest.service;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The checks of a shareholding row of a model's relation page. A field may be a path through
 * references ("shareholder1.number"); each check gives the reason a row fails it, or null.
 */
public class InvShareholdingValidator<T extends DynamicObject> {

    private static final String FI_BCM_BUSINESS = "fi-bcm-business";

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    private final long modelId;

    public InvShareholdingValidator(long modelId) {
        this.modelId = modelId;
    }

    /** The field must hold a value. */
    public Function<T, String> notNull(String field, String name) {
        return row -> isEmpty(value(row, field)) ? String.format(ResManager.loadKDString("%s不能为空。",
                "InvShareholdingValidator_0", FI_BCM_BUSINESS), name) : null;
    }

    /** A ratio given must lie between 0 and 100. */
    public Function<T, String> ratioBetween0To100(String field, String name) {
        return row -> {
            BigDecimal ratio = decimal(value(row, field));
            return ratio != null && (ratio.signum() < 0 || ratio.compareTo(HUNDRED) > 0) ? String.format(ResManager.loadKDString(
                    "%s必须在0到100之间。", "InvShareholdingValidator_1", FI_BCM_BUSINESS), name) : null;
        };
    }

    /** The ratios' sum must not pass 100. */
    public Function<T, String> stockRadioSumLessThen100(String name, String[] fields) {
        return row -> {
            BigDecimal sum = BigDecimal.ZERO;
            for (String field : fields) {
                BigDecimal ratio = decimal(value(row, field));
                sum = ratio == null ? sum : sum.add(ratio);
            }
            return sum.compareTo(HUNDRED) > 0 ? String.format(ResManager.loadKDString("%s不能大于100。",
                    "InvShareholdingValidator_2", FI_BCM_BUSINESS), name) : null;
        };
    }

    /**
     * The org of the number (a path to it) must be an independent legal entity: a leaf org or one marked
     * isindependentorg. A number of no org of the model (a company outside) passes.
     */
    public Function<T, String> independentOrg(String numberField, String name) {
        return row -> {
            Object number = value(row, numberField);
            if (isEmpty(number)) {
                return null;
            }
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "isleaf,isindependentorg", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("number", "=", number.toString())});
            return org == null || org.getBoolean("isleaf") || org.getBoolean("isindependentorg") ? null : String.format(
                    ResManager.loadKDString("%1$s%2$s不是独立法人。", "InvShareholdingValidator_3", FI_BCM_BUSINESS), name, number);
        };
    }

    /** The two fields must not hold the same value. */
    public Function<T, String> notEquals(String field, String otherField) {
        return row -> {
            Object value = value(row, field);
            return !isEmpty(value) && value.equals(value(row, otherField)) ? ResManager.loadKDString(
                    "投资单位和被投资单位不能相同。", "InvShareholdingValidator_4", FI_BCM_BUSINESS) : null;
        };
    }

    /** The combination of the fields must come once among the rows checked (of one relation type). */
    public Function<T, String> uniqueCombo(String relaType, String[] fields) {
        Set<String> seen = new HashSet<>(16);
        return row -> repeated(seen, relaType, row, fields);
    }

    /** The combination of the key field's value and the fields must come once among the rows checked. */
    public Function<T, String> uniqueComboByKey(String keyField, String[] fields) {
        Set<String> seen = new HashSet<>(16);
        return row -> repeated(seen, String.valueOf(value(row, keyField)), row, fields);
    }

    /**
     * The field must hold a value; when it is empty on a row of a stored relation (its id under rowPkKey)
     * whose stored reference (dbField of the entity) points at a member that no longer exists, the
     * member is named as deleted.
     */
    public Function<T, String> nonEmptyAndUndeletedDependentSource(String entity, String rowPkKey, String field, String dbField,
            String name) {
        return row -> {
            if (!isEmpty(value(row, field))) {
                return null;
            }
            long pk = LongUtil.toLong(value(row, rowPkKey));
            if (pk != 0L) {
                DynamicObject stored = QueryServiceHelper.queryOne(entity, dbField, new QFilter[]{new QFilter("id", "=", pk)});
                if (stored != null && LongUtil.toLong(stored.get(dbField)) != 0L) {
                    return String.format(ResManager.loadKDString("%s已被删除，不能引用。", "InvShareholdingValidator_5",
                            FI_BCM_BUSINESS), name);
                }
            }
            return String.format(ResManager.loadKDString("%s不能为空。", "InvShareholdingValidator_0", FI_BCM_BUSINESS), name);
        };
    }

    private String repeated(Set<String> seen, String key, T row, String[] fields) {
        StringJoiner combo = new StringJoiner(", ");
        for (String field : fields) {
            Object value = value(row, field);
            if (isEmpty(value)) {
                return null;
            }
            combo.add(value.toString());
        }
        return seen.add(key + "|" + combo) ? null : String.format(ResManager.loadKDString("组合（%s）重复。",
                "InvShareholdingValidator_6", FI_BCM_BUSINESS), combo);
    }

    private static Object value(DynamicObject row, String path) {
        Object value = row;
        for (String part : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(part);
        }
        return value;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return isEmpty(value) ? null : new BigDecimal(value.toString());
    }
}
