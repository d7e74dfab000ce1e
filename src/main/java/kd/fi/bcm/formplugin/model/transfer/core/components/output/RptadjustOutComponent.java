/*
 * Lists five entities for AbstractModelOutComponent, bcm_rptadjust first; bcm_rptadjustqueryplan
 * and bcm_rptadjustshare are the entity numbers RptAdjustQueryPlanInputComponent and
 * RptAdjustShareInputComponent carry. Its annotation, like CheckrecordOutComponent's, sets
 * isOptional and isOnlyForData to true.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the adjustments with their data, query plans, shares and linked mappings.
 */
@TransferComponent(entityNumber = "bcm_rptadjust", isOptional = true, isOnlyForData = true)
public class RptadjustOutComponent extends AbstractModelOutComponent {

    /**
     * Static and fixed-size, with the order as written.
     */
    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_rptadjust",
            "bcm_rptadjustdata",
            "bcm_rptadjustqueryplan",
            "bcm_rptadjustshare",
            "bcm_linkadjust_mapping");

    public RptadjustOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
