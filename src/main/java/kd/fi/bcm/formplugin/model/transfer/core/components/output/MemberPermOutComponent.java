/*
 * Supplies AbstractModelOutComponent with one entity name, bcm_memberperm, which its annotation
 * repeats.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the member permissions.
 */
@TransferComponent(entityNumber = "bcm_memberperm")
public class MemberPermOutComponent extends AbstractModelOutComponent {

    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_memberperm");

    public MemberPermOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Returns the shared list itself; a set on the result would change it for every instance of
     * this class.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
