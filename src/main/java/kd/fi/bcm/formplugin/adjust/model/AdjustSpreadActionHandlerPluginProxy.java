package kd.fi.bcm.formplugin.adjust.model;

import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBasePlugin;

/**
 * The spread edit buffer of an adjustment page: on the page's spread model, column positions and
 * spread control.
 */
public class AdjustSpreadActionHandlerPluginProxy extends AdjustSpreadActionHandlerProxy {

    public AdjustSpreadActionHandlerPluginProxy(AbstractAdjustBasePlugin plugin) {
        super(plugin.getView(), plugin.getSpreadModel(), plugin.getAreaPositionManger(), plugin.getSpreadKey());
    }
}
