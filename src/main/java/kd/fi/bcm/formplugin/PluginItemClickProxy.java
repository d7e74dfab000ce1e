package kd.fi.bcm.formplugin;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableItemClickPlugin;

/**
 * Toolbar item listener registered in place of the plugin itself: it passes the events on to the
 * plugin; for a watchable plugin it logs the item with its page, model and time spent, and then
 * gives the plugin its afterItemClick.
 */
public class PluginItemClickProxy implements ItemClickListener {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, PluginItemClickProxy.class);

    private final IFormPlugin plugin;

    public PluginItemClickProxy(IFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        plugin.beforeItemClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!(plugin instanceof IWatchableItemClickPlugin)) {
            plugin.itemClick(evt);
            return;
        }
        IWatchableItemClickPlugin watchable = (IWatchableItemClickPlugin) plugin;
        log.startWatch();
        try {
            plugin.itemClick(evt);
        } finally {
            log.infoEnd(String.format("itemClick[%s] on [%s], model[%s]", evt.getItemKey(), watchable.getSourceKey(), watchable.getCurModelNumber()));
        }
        watchable.afterItemClick(evt);
    }

    /** A proxy of the same plugin is the same listener: registering the plugin twice (by a base class and a subclass) adds it once. */
    @Override
    public boolean equals(Object o) {
        return o instanceof PluginItemClickProxy && ((PluginItemClickProxy) o).plugin == plugin;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(plugin);
    }
}
