// Stand-in for the host platform's operation log list plugin (kd.bos), written from its callers.
package kd.bos.log.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/** The list of the platform's operation log; a subclass narrows it by its own filters. */
public class LogOperactionListPlugin extends AbstractListPlugin {
}
