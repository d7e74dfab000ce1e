package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Decimal places (scales) of amounts: per account (bcm_accountscale) and per currency of a
 * scenario (the scenario member's scaleentry); amounts are rounded half up to them.
 */
public class CurrencyScaleHandler {

    /** The scale of a currency with no scale set on its scenario. */
    private static final int DEFAULT_SCALE = 2;

    /** The scales set on accounts of the model, by account number. */
    public static Map<String, Integer> getAccountScale(long modelId) {
        return getAccountScale(modelId, null);
    }

    /** The scales set on the given accounts of the model (all accounts when null), by account number. */
    public static Map<String, Integer> getAccountScale(long modelId, Collection<String> accountNumbers) {
        QFilter filter = new QFilter("model", "=", modelId);
        if (accountNumbers != null) {
            filter.and(new QFilter("accountnumber", "in", accountNumbers));
        }
        Map<String, Integer> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_accountscale", "accountnumber,scale", new QFilter[]{filter})) {
            result.putIfAbsent(row.getString("accountnumber"), row.getInt("scale"));
        }
        return result;
    }

    /** The scale the scenario sets for the currency; 2 when it sets none. */
    public static int getCurrencyScale(String sceneNumber, String currencyNumber, String cube) {
        Long modelId = MemberReader.findModelIdByNum(cube);
        DynamicObject[] scenes = BusinessDataServiceHelper.load("bcm_scenemembertree", "number,scaleentry.currency,scaleentry.scale",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", sceneNumber)});
        for (DynamicObject scene : scenes) {
            DynamicObjectCollection entries = scene.getDynamicObjectCollection("scaleentry");
            if (entries == null) {
                continue;
            }
            for (DynamicObject entry : entries) {
                DynamicObject currency = entry.getDynamicObject("currency");
                if (currency != null && currencyNumber.equals(currency.getString("number"))) {
                    return entry.getInt("scale");
                }
            }
        }
        return DEFAULT_SCALE;
    }

    /**
     * The scale of an amount of the account in the currency of the scenario: the account's own
     * scale when one is set, else the scale the scenario sets for the currency.
     */
    public static Integer getNewCurrencyScale(long modelId, String sceneNumber, String currencyNumber, String accountNumber) {
        Integer accountScale = getAccountScale(modelId, Collections.singleton(accountNumber)).get(accountNumber);
        if (accountScale != null) {
            return accountScale;
        }
        return getCurrencyScale(sceneNumber, currencyNumber, MemberReader.findModelNumberById(modelId));
    }

    /** The amount rounded half up to the scale; null stays null. */
    public static BigDecimal handleByScaleEnum(BigDecimal value, int scale) {
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }
}
