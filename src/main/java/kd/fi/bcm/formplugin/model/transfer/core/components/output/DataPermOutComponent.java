/*
 * Supplies AbstractModelOutComponent with the permission class entity named by the annotation and
 * bcm_permissionclass, and nothing more.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the data permission classes.
 */
@TransferComponent(entityNumber = "bcm_permclass_entity")
public class DataPermOutComponent extends AbstractModelOutComponent {

    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_permclass_entity",
            "bcm_permissionclass");

    public DataPermOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Returns the class-wide list; since it comes from Arrays.asList, add or remove on the result
     * throws UnsupportedOperationException, and a set would change it for every instance.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
