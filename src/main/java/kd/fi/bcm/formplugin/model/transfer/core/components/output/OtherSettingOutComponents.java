/*
 * Gives AbstractModelOutComponent five entity names, the carry map named by the annotation first;
 * bcm_aggshieldrule among them is the entity number ShieldRuleInputComponent carries.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the carry maps, shield rules, data collect plans and authorisations.
 */
@TransferComponent(entityNumber = "bcm_carrymap")
public class OtherSettingOutComponents extends AbstractModelOutComponent {

    /**
     * The shield rule and its distribution entity sit next to each other; the list is static and
     * fixed-size, so add and remove throw UnsupportedOperationException.
     */
    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_carrymap",
            "bcm_aggshieldrule",
            "bcm_aggshieldruledis",
            "bcm_datacollectplan",
            "bcm_auth_info");

    public OtherSettingOutComponents(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
