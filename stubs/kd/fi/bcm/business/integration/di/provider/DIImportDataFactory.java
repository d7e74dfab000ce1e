// Stand-in for the application's data integration (DI) engine: gives the import step of a source product.
package kd.fi.bcm.business.integration.di.provider;

/**
 * Every source product is imported by the one in-memory import of DIImportDataService.
 */
public class DIImportDataFactory {

    private static final DIImportDataService SERVICE = new DIImportDataService();

    private DIImportDataFactory() {
    }

    public static DIImportDataService getImportDataService(String isSrc) {
        return SERVICE;
    }
}
