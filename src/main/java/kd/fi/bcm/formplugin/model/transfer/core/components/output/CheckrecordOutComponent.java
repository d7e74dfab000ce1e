/*
 * Lists three check record entities, the record, its sum and its link entities, for
 * AbstractModelOutComponent; its annotation also sets isOptional and isOnlyForData to true, as
 * RptadjustOutComponent's does.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the check records.
 */
@TransferComponent(entityNumber = "bcm_checkrecord", isOptional = true, isOnlyForData = true)
public class CheckrecordOutComponent extends AbstractModelOutComponent {

    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_checkrecord",
            "bcm_checkrecordsum",
            "bcm_checkrecordlink");

    public CheckrecordOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * The same static list on each call; nothing here narrows it by the context.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
