/*
 * Names the flow step entity from the annotation and bcm_flowtask for AbstractModelOutComponent,
 * overriding nothing but listRelativeMainEntityNames.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the flow steps and their tasks.
 */
@TransferComponent(entityNumber = "bcm_flowstep")
public class FlowStepSettingOutComponent extends AbstractModelOutComponent {

    /**
     * Two elements, the step first; the backing array is fixed, so add or remove throws
     * UnsupportedOperationException.
     */
    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_flowstep",
            "bcm_flowtask");

    public FlowStepSettingOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
