/*
 * Lists four entities for AbstractModelOutComponent: the template named by the annotation,
 * bcm_invtemplatecatalog, and two sheet entities, bcm_invlimsheetentity and
 * bcm_invsheetttplentrys.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the equity elimination templates with their catalogs and sheets.
 */
@TransferComponent(entityNumber = "bcm_invelimtemplate")
public class InvelimtemplateOutComponent extends AbstractModelOutComponent {

    /**
     * A fixed-size list from Arrays.asList, built once for the class; elements can be replaced
     * with set, but not added or removed.
     */
    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_invelimtemplate",
            "bcm_invtemplatecatalog",
            "bcm_invlimsheetentity",
            "bcm_invsheetttplentrys");

    public InvelimtemplateOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
