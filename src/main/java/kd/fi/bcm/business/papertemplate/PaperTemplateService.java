package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.common.enums.TemplateCatalogEnum;

/**
 * Services of the paper templates and their catalogs.
 */
public class PaperTemplateService {

    private static final String SEPARATOR = "!";

    private PaperTemplateService() {
    }

    /**
     * The preset top-level catalog (not the root) a catalog long number lies under, e.g. "root!innertrade!c1"
     * gives INNERTRADE; null when it lies under none.
     */
    public static TemplateCatalogEnum getCatalogEnumByLongnumber(String longnumber) {
        if (longnumber == null) {
            return null;
        }
        for (String segment : longnumber.split(SEPARATOR)) {
            for (TemplateCatalogEnum catalog : TemplateCatalogEnum.values()) {
                if (catalog != TemplateCatalogEnum.ROOT && catalog.getLongnumber().equals(segment)) {
                    return catalog;
                }
            }
        }
        return null;
    }
}
