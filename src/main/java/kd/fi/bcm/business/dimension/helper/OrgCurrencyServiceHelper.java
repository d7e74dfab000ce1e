package kd.fi.bcm.business.dimension.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The currencies of organisations: an org's currency (bcm_entitymembertree.currency), and by
 * period its currency change records (currencychangerds: currencyrds from currencyeffdate until
 * currencyexpdate).
 */
public class OrgCurrencyServiceHelper {

    private static final String ORG = "bcm_entitymembertree";

    private OrgCurrencyServiceHelper() {
    }

    /**
     * Org id to its currency member.
     */
    public static Map<Long, DynamicObject> getOrgDefaultCurrencys(long modelId, Collection<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>(orgIds.size());
        for (DynamicObject org : BusinessDataServiceHelper.load(ORG, "id,currency", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("id", "in", orgIds)})) {
            if (org.getDynamicObject("currency") != null) {
                result.put(org.getLong("id"), org.getDynamicObject("currency"));
            }
        }
        return result;
    }

    /**
     * Org id to the currency of its parent org.
     */
    public static Map<Long, DynamicObject> getOrgParentCurrencys(long modelId, Collection<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>(orgIds.size());
        for (DynamicObject org : BusinessDataServiceHelper.load(ORG, "id,parent,parent.currency", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("id", "in", orgIds)})) {
            DynamicObject parent = org.getDynamicObject("parent");
            if (parent != null && parent.getDynamicObject("currency") != null) {
                result.put(org.getLong("id"), parent.getDynamicObject("currency"));
            }
        }
        return result;
    }

    /**
     * The currency of the org at the end of the period, null when it has none.
     */
    public static DynamicObject getCurrencyDynById(long orgId, long yearId, long periodId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, ORG, "id,currency,currencychangerds,currencychangerds.currencyrds,"
                + "currencychangerds.currencyeffdate,currencychangerds.currencyexpdate");
        return org == null ? null : currencyAt(org, EntityVersioningUtil.getPeriodEndDate(yearId, periodId));
    }

    /**
     * The org with its currency at the end of the period (currency.id, currency.number).
     */
    public static DynamicObject getOrgById(long orgId, long yearId, long periodId) {
        DynamicObjectCollection rows = getOrgModelAndCurrency(Collections.singleton(orgId), yearId, periodId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The org with its currency at the end of the period of the year with the number (a year of
     * the org's model), null when the org or year is not found.
     */
    public static DynamicObject getOrgModelAndCurrency(long orgId, String yearNumber, long periodId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "model", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null) {
            return null;
        }
        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "id", new QFilter[]{
                new QFilter("model", "=", org.getLong("model")), new QFilter("number", "=", yearNumber)});
        return fy == null ? null : getOrgById(orgId, fy.getLong("id"), periodId);
    }

    /**
     * The orgs (id, number, name, model) with their currency at the end of the period
     * (currency.id, currency.number, currency.name).
     */
    public static DynamicObjectCollection getOrgModelAndCurrency(Collection<Long> orgIds, long yearId, long periodId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ORG, "id,number,name,model,level,parent.id,currency.id,currency.number,currency.name",
                new QFilter[]{new QFilter("id", "in", orgIds)});
        Date day = EntityVersioningUtil.getPeriodEndDate(yearId, periodId);
        Map<Long, DynamicObject> versioned = new HashMap<>(rows.size());
        for (DynamicObject org : BusinessDataServiceHelper.load(ORG, "id,currency,currencychangerds,currencychangerds.currencyrds,"
                + "currencychangerds.currencyeffdate,currencychangerds.currencyexpdate", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            DynamicObject currency = currencyAt(org, day);
            if (currency != null) {
                versioned.put(org.getLong("id"), currency);
            }
        }
        for (DynamicObject row : rows) {
            DynamicObject currency = versioned.get(row.getLong("id"));
            if (currency != null) {
                row.set("currency.id", currency.getLong("id"));
                row.set("currency.number", currency.getString("number"));
                row.set("currency.name", currency.getString("name"));
            }
        }
        return rows;
    }

    public static Map<Object, DynamicObject> getOrgModelAndCurrencyMap(Collection<Long> orgIds, long yearId, long periodId) {
        Map<Object, DynamicObject> result = new HashMap<>(orgIds.size());
        for (DynamicObject row : getOrgModelAndCurrency(orgIds, yearId, periodId)) {
            result.put(row.getLong("id"), row);
        }
        return result;
    }

    /**
     * The currency of the org at the end of the period; refused when the org has none.
     */
    public static DynamicObject getCurrencyDynByIdThrow(long orgId, long yearId, long periodId) {
        DynamicObject currency = getCurrencyDynById(orgId, yearId, periodId);
        if (currency == null) {
            DynamicObject org = QueryServiceHelper.queryOne(ORG, "number", new QFilter[]{new QFilter("id", "=", orgId)});
            throw new KDBizException(String.format(ResManager.loadKDString("组织“%s”没有设置本位币。", "OrgCurrencyServiceHelper_0",
                    "fi-bcm-business"), org == null ? String.valueOf(orgId) : org.getString("number")));
        }
        return currency;
    }

    /**
     * getCurrencyDynByIdThrow with the year given by its number.
     */
    public static DynamicObject getCurrencyDynByIdThrow(long orgId, String yearNumber, long periodId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, ORG, "id,number,currency,currencychangerds,currencychangerds.currencyrds,"
                + "currencychangerds.currencyeffdate,currencychangerds.currencyexpdate");
        DynamicObject currency = org == null ? null : currencyAt(org, EntityVersioningUtil.getPeriodEndDate(yearNumber, periodId));
        if (currency == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织“%s”没有设置本位币。", "OrgCurrencyServiceHelper_0",
                    "fi-bcm-business"), org == null ? String.valueOf(orgId) : org.getString("number")));
        }
        return currency;
    }

    /**
     * The parent of the org with its currency at the end of the period (currency.id,
     * currency.number), null for a root org.
     */
    public static DynamicObject getParentOrgModelAndCurrency(long orgId, long yearId, long periodId) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "parent.id", new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null || org.getLong("parent.id") == 0L ? null : getOrgById(org.getLong("parent.id"), yearId, periodId);
    }

    /**
     * The currency member a currency number stands for at the org: EC and DC the org's currency,
     * PC its parent's, any other number that currency.
     */
    public static DynamicObject getOrgDefaultCurrency(long modelId, long orgId, String currencyNumber) {
        if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
            return getOrgDefaultCurrencys(modelId, Collections.singleton(orgId)).get(orgId);
        }
        if ("PC".equals(currencyNumber)) {
            return getOrgParentCurrencys(modelId, Collections.singleton(orgId)).get(orgId);
        }
        return getCurrencyDyn(currencyNumber, modelId);
    }

    public static long getOrgDefaultCyId(long modelId, long orgId, String currencyNumber) {
        DynamicObject currency = getOrgDefaultCurrency(modelId, orgId, currencyNumber);
        return currency == null ? 0L : currency.getLong("id");
    }

    /**
     * Whether the currency member (by id) is EC or DC, which stand for each org's own currency.
     */
    public static boolean isOrgOwnCurrency(long currencyId) {
        DynamicObject currency = currencyId == 0L ? null : QueryServiceHelper.queryOne("bcm_currencymembertree", "number",
                new QFilter[]{new QFilter("id", "=", currencyId)});
        return currency != null && ("EC".equals(currency.getString("number")) || "DC".equals(currency.getString("number")));
    }

    /**
     * The currency member of the model with the number.
     */
    public static DynamicObject getCurrencyDyn(String currencyNumber, long modelId) {
        return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", currencyNumber)});
    }

    /**
     * The currency member of the org's parent, NotFoundTreeNode when it has none.
     */
    public static IDNumberTreeNode getParentCurrencyById(long orgId, long modelId) {
        DynamicObject currency = getOrgParentCurrencys(modelId, Collections.singleton(orgId)).get(orgId);
        return currency == null ? IDNumberTreeNode.NotFoundTreeNode
                : MemberReader.findMemberById(modelId, "bcm_currencymembertree", currency.getLong("id"));
    }

    private static DynamicObject currencyAt(DynamicObject org, Date day) {
        DynamicObjectCollection records = org.getDynamicObjectCollection("currencychangerds");
        if (day != null && records != null) {
            for (DynamicObject record : records) {
                Date eff = record.getDate("currencyeffdate");
                Date exp = record.getDate("currencyexpdate");
                if ((eff == null || !eff.after(day)) && (exp == null || exp.after(day)) && record.getDynamicObject("currencyrds") != null) {
                    return record.getDynamicObject("currencyrds");
                }
            }
        }
        return org.getDynamicObject("currency");
    }

    /**
     * The first org matching the filters, with its currency at the end of the period of the year (both given by
     * number in the model); null when no org matches.
     */
    public static DynamicObject getOrgCurrency(QFilter[] orgFilters, long modelId, String yearNumber, String periodNumber) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "id", orgFilters);
        if (org == null) {
            return null;
        }
        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", yearNumber)});
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", periodNumber)});
        if (fy == null || period == null) {
            return null;
        }
        DynamicObjectCollection rows = getOrgModelAndCurrency(Collections.singleton(org.getLong("id")), fy.getLong("id"), period.getLong("id"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The org with its currency at the end of the period of the year, both given by id. */
    public static DynamicObject getOrgModelAndCurrency(long orgId, long yearId, long periodId) {
        return getOrgById(orgId, yearId, periodId);
    }
}
