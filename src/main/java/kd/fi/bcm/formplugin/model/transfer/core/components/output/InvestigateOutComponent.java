/*
 * Gives AbstractModelOutComponent three entity names: the change case entity that the annotation
 * also names, bcm_invchangestatus and bcm_invrelation.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the investment change cases, their statuses and the investment relations.
 */
@TransferComponent(entityNumber = "bcm_invchangecaseentity")
public class InvestigateOutComponent extends AbstractModelOutComponent {

    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_invchangecaseentity",
            "bcm_invchangestatus",
            "bcm_invrelation");

    public InvestigateOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Each call returns the one static list, not a copy; it is fixed-size, so add or remove on it
     * throws UnsupportedOperationException.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
