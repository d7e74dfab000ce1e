/*
 * Gives AbstractModelOutComponent the paper template entity from its annotation and
 * bcm_papertemplatecatalog.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the paper templates and their catalogs.
 */
@TransferComponent(entityNumber = "bcm_papertemplate")
public class PaperTemplateOutComponent extends AbstractModelOutComponent {

    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_papertemplate",
            "bcm_papertemplatecatalog");

    public PaperTemplateOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * No copy is made: every call and every instance get the same fixed-size list, whose add and
     * remove throw UnsupportedOperationException.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
