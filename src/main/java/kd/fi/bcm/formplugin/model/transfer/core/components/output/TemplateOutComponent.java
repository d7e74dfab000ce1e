/*
 * Lists four entities for AbstractModelOutComponent: the template first, then bcm_templatecatalog,
 * bcm_reportdata_custseting and bcm_pageselect; bcm_templateentity is also the entity number
 * TemplateEntityInputComponent carries.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Exports the report templates with their catalogs, data settings and page selections.
 */
@TransferComponent(entityNumber = "bcm_templateentity")
public class TemplateOutComponent extends AbstractModelOutComponent {

    private static final List<String> ENTITIES = Arrays.asList(
            "bcm_templateentity",
            "bcm_templatecatalog",
            "bcm_reportdata_custseting",
            "bcm_pageselect");

    public TemplateOutComponent(TransferContext context) {
        super(context);
    }

    /**
     * Hands out the class's one fixed-size list, not a copy, so all instances and calls share it.
     */
    @Override
    public List<String> listRelativeMainEntityNames() {
        return ENTITIES;
    }
}
