package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBasePlugin;

/**
 * The check runner of an adjustment page: runs on the page's error catcher, context, adjustment
 * and spread as they are when the checks run, and after the checks of the operation finds the
 * entry lines (AdjustAfterSpreadValidator), which the page keeps for the operation.
 */
public class AdjustSpreadValidatorPluginExecute extends AdjustSpreadValidatorExecute {

    private final AbstractAdjustBasePlugin plugin;

    public AdjustSpreadValidatorPluginExecute(AbstractAdjustBasePlugin plugin) {
        super(plugin.getErrorCatcher(), plugin.getCtx(), null, null);
        this.plugin = plugin;
    }

    @Override
    public void excute() {
        reset(plugin.getErrorCatcher(), plugin.getCtx(), plugin.getAdjustModel(), plugin.getEffectiveSheet());
        addValidator(new AdjustAfterSpreadValidator());
        super.excute();
    }
}
