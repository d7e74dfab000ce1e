/*
 * Names three entities, the helper first, for AbstractModelOutComponent to export; the
 * annotation's entity number matches the first name, and nothing else is overridden.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the analysis helpers, schemes and solutions.
 */
@TransferComponent(entityNumber = "bcm_analysishelper")
public class AnalysisHelperOutComponent extends AbstractModelOutComponent {

    /**
     * Arrays.asList keeps the order as written; the list is fixed-size, so add or remove on it
     * throws UnsupportedOperationException.
     */
    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_analysishelper",
            "bcm_analyticsscheme_base",
            "bcm_analyticssolution");

    public AnalysisHelperOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
