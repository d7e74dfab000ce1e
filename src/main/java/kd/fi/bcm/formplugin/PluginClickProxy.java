package kd.fi.bcm.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.IWatchableClickPlugin;

/**
 * Click listener registered on a button in place of the plugin itself: it passes the events on to
 * the plugin and, for a watchable plugin, logs the clicked key with its page, model and time spent.
 */
public class PluginClickProxy implements ClickListener {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, PluginClickProxy.class);

    private final IFormPlugin plugin;

    public PluginClickProxy(IFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        plugin.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        if (!(plugin instanceof IWatchableClickPlugin)) {
            plugin.click(evt);
            return;
        }
        IWatchableClickPlugin watchable = (IWatchableClickPlugin) plugin;
        String key = evt.getSource() instanceof Control ? ((Control) evt.getSource()).getKey() : "";
        log.startWatch();
        try {
            plugin.click(evt);
        } finally {
            log.infoEnd(String.format("click[%s] on [%s], model[%s]", key, watchable.getSourceKey(), watchable.getCurModelNumber()));
        }
    }

    /** A proxy of the same plugin is the same listener: registering the plugin twice (by a base class and a subclass) adds it once. */
    @Override
    public boolean equals(Object o) {
        return o instanceof PluginClickProxy && ((PluginClickProxy) o).plugin == plugin;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(plugin);
    }
}
