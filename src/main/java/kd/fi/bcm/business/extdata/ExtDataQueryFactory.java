package kd.fi.bcm.business.extdata;

import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * Gives the query service for an extended data query.
 */
public class ExtDataQueryFactory {

    private static final ExtDataQueryService SERVICE = new ExtDataQueryService();

    private ExtDataQueryFactory() {
    }

    /** Every extends model is read the same way, so all queries share one service. */
    public static ExtDataQueryService getQueryService(EdQueryComInfo info) {
        return SERVICE;
    }
}
