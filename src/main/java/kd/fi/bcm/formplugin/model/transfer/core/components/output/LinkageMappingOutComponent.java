/*
 * Names the single entity bcm_linkagemapping, the same one its annotation carries, for
 * AbstractModelOutComponent.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the linkage mappings.
 */
@TransferComponent(entityNumber = "bcm_linkagemapping")
public class LinkageMappingOutComponent extends AbstractModelOutComponent {

    /**
     * A one-element list shared by all instances; Arrays.asList makes it fixed-size, so entities
     * are added to these arguments rather than at run time.
     */
    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_linkagemapping");

    public LinkageMappingOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
