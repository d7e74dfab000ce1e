/*
 * Lists three entities for AbstractModelOutComponent: the formula setting named by the annotation,
 * then bcm_checktmpl and bcm_checktmplcatalog.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the check formulas with their templates and catalogs.
 */
@TransferComponent(entityNumber = "bcm_chkformulasetting")
public class CHKFormulaOutComponent extends AbstractModelOutComponent {

    /**
     * Built once per class; being from Arrays.asList it cannot grow or shrink, and an add on it
     * throws UnsupportedOperationException.
     */
    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_chkformulasetting",
            "bcm_checktmpl",
            "bcm_checktmplcatalog");

    public CHKFormulaOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
