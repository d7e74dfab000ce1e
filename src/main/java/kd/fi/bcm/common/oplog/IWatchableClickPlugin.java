package kd.fi.bcm.common.oplog;

/**
 * A plugin that registers its click listeners through a proxy that watches the clicks.
 */
public interface IWatchableClickPlugin {

    void addClickListeners(String... keys);

    /** the page the watched clicks are logged under */
    String getSourceKey();

    /** number of the model the page works on, empty without one */
    String getCurModelNumber();
}
