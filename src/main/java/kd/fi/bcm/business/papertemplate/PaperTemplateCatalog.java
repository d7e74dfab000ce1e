package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * A catalog of paper templates (bcm_papertemplatecatalog): its id, number and name.
 */
public class PaperTemplateCatalog extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_papertemplatecatalog";

    public String getDataEntityNumber() {
        return ENTITY;
    }
}
