/*
 * Gives AbstractModelOutComponent five entity names, from the exchange rate named by the
 * annotation through bcm_annualaccount; bcm_specialrate among them is the entity number
 * SpecialRateInputComponent carries.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the exchange rates and the conversion settings.
 */
@TransferComponent(entityNumber = "bcm_exchangerate")
public class ExchangeOutComponent extends AbstractModelOutComponent {

    /**
     * Order follows the written arguments; the list is one static fixed-size instance shared by
     * every ExchangeOutComponent.
     */
    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_exchangerate",
            "bcm_specialrate",
            "bcm_ratecvtset",
            "bcm_entrycvtcurrency",
            "bcm_annualaccount");

    public ExchangeOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
