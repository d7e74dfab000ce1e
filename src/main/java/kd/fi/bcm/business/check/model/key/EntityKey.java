package kd.fi.bcm.business.check.model.key;

/**
 * The key of a pair of companies of a reconciliation: own company and counterparty numbers.
 */
public final class EntityKey {

    private static final String SEPARATOR = "|";

    private EntityKey() {
    }

    public static String genKey(String myEntity, String oppositeEntity) {
        return myEntity + SEPARATOR + oppositeEntity;
    }
}
