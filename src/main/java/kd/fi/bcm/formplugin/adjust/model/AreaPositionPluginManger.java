/*
 * Binds an area position manager to an adjust plugin's view and, when no spread manager is set,
 * takes the plugin's spread model and stores it.
 */
package kd.fi.bcm.formplugin.adjust.model;

import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBasePlugin;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class AreaPositionPluginManger extends AreaPositionManger {

    private AbstractAdjustBasePlugin plugin;

    public AreaPositionPluginManger(AbstractAdjustBasePlugin plugin) {
        super(plugin.getView(), null);
        this.plugin = plugin;
    }

    @Override
    public SpreadManager getSpreadManager() {
        SpreadManager sm = super.getSpreadManager();
        if(sm==null){
            sm = plugin.getSpreadModel();
            setSpreadManager(sm,false);
        }
        return sm;
    }

}
