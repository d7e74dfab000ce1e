package kd.fi.bcm.business.olap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The currency member data is kept under for an org: a key "orgNumber|currencyNumber" whose
 * currency is the org's own currency (bcm_entitymembertree.currency) gives "EC" (entity
 * currency), any other key gives its currency number; a key without an org is itself.
 */
public class OrgECTranSupplier implements IRelaMembSupplier<String, String> {

    private static final String EC = "EC";

    private final long modelId;

    public OrgECTranSupplier(long modelId) {
        this.modelId = modelId;
    }

    @Override
    public String access(String key) {
        if (key == null || !key.contains("|")) {
            return key;
        }
        String orgNumber = key.substring(0, key.indexOf('|'));
        String currency = key.substring(key.indexOf('|') + 1);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", orgNumber)});
        if (org != null && currency.equals(org.getString("currency.number"))) {
            return EC;
        }
        return currency;
    }
}
