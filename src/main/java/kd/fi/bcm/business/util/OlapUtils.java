package kd.fi.bcm.business.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;

/**
 * Helpers to build the cube's metadata items from the member tree.
 */
public class OlapUtils {

    private OlapUtils() {
    }

    /**
     * The aggregation factor of a member from its aggregation operator (the stored sign, aggoprt of the member
     * tree: 1 adds into the parent, -1 subtracts, 0 is left out).
     */
    public static AggFactorMetadataItem createAggFactorMetadataItem(String number, int aggOprt) {
        return new AggFactorMetadataItem(number, aggOprt);
    }
}
