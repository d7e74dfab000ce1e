/*
 * Names three entities for AbstractModelOutComponent: the config setting from the annotation,
 * epbs_preset_param, the only name here without the bcm_ prefix, and bcm_adjsetting.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the model's parameters and settings.
 */
@TransferComponent(entityNumber = "bcm_configsetting")
public class SystemConfigsOutComponent extends AbstractModelOutComponent {

    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_configsetting",
            "epbs_preset_param",
            "bcm_adjsetting");

    public SystemConfigsOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Returns the same static list every time; it is fixed-size, so add or remove throws
     * UnsupportedOperationException.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
