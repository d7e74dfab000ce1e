package kd.fi.bcm.common.oplog;

import kd.bos.form.control.events.ItemClickEvent;

/**
 * A plugin that registers its toolbar item listeners through a proxy that watches the clicks;
 * afterItemClick runs once the plugin has handled an item click.
 */
public interface IWatchableItemClickPlugin {

    void addItemClickListeners(String... keys);

    /** the page the watched clicks are logged under */
    String getSourceKey();

    /** number of the model the page works on, empty without one */
    String getCurModelNumber();

    default void afterItemClick(ItemClickEvent evt) {
    }
}
