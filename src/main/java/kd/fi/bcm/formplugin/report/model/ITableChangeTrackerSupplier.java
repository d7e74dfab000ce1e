/*
 * Lets a holder expose and store its table change tracker.
 */
package kd.fi.bcm.formplugin.report.model;

public interface ITableChangeTrackerSupplier {
    TableChangeTracker getTableChangeTracker();

    void cacheTableChangeTracker(TableChangeTracker tableChangeTracker);
}
