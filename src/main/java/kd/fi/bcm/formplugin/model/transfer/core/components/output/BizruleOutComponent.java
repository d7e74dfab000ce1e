/*
 * Hands AbstractModelOutComponent five entity names, the rule entity first and then its catalog,
 * allocation process, scope and distribution entities; the annotation's entity number repeats the
 * first name.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the business rules with their catalogs, processes, scopes and distribution.
 */
@TransferComponent(entityNumber = "bcm_bizruleentity")
public class BizruleOutComponent extends AbstractModelOutComponent {

    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_bizruleentity",
            "bcm_bizrulecatalog",
            "bcm_bizrulealloprocess",
            "bcm_bizrulescope",
            "bcm_bizruledistribution");

    public BizruleOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Returns the static list itself rather than a copy, so every instance and every call see the
     * same object.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
