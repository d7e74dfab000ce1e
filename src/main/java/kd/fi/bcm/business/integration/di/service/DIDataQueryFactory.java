package kd.fi.bcm.business.integration.di.service;

/**
 * Gives the reader of execution rows for the source product of a data integration scheme.
 */
public class DIDataQueryFactory {

    private static final IDIDataQueryService SERVICE = new DIDataQueryService();

    private DIDataQueryFactory() {
    }

    /** Every source product keeps its execution rows the same way, so all share one reader. */
    public static IDIDataQueryService getDataQueryService(String isSrc) {
        return SERVICE;
    }
}
