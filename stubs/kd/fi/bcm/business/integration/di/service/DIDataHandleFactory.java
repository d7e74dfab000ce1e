// Stand-in for the application's data integration (DI) engine: gives the engine's step handler of a source product.
package kd.fi.bcm.business.integration.di.service;

/**
 * Every source product is handled by the one in-memory engine of DIDataHandleService.
 */
public class DIDataHandleFactory {

    private static final DIDataHandleService SERVICE = new DIDataHandleService();

    private DIDataHandleFactory() {
    }

    public static DIDataHandleService getDataHandleService(String isSrc) {
        return SERVICE;
    }
}
