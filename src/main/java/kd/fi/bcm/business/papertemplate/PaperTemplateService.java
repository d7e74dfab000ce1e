package kd.fi.bcm.business.papertemplate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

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

    /**
     * The paper template type ("1" investment elimination, "2" inner trade, ...) of the preset catalog a
     * paper-template catalog (bcm_papertemplatecatalog, by id) lies under; null for the root or a catalog
     * under none.
     */
    public static String getTemplateType(String catalogId) {
        DynamicObject catalog = QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "longnumber",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(catalogId))});
        TemplateCatalogEnum type = catalog == null ? null : getCatalogEnumByLongnumber(catalog.getString("longnumber"));
        return type == null ? null : type.getTemplatetype();
    }

    /**
     * The paper template type of the preset catalog a catalog long number lies under (e.g.
     * "root!prtadjust!c1" gives PRTADJUST); null for the root or a catalog under none.
     */
    public static PaperTemplateTypeEnum getTemplateTypeByLongnumber(String longnumber) {
        TemplateCatalogEnum catalog = getCatalogEnumByLongnumber(longnumber);
        if (catalog == null) {
            return null;
        }
        for (PaperTemplateTypeEnum type : PaperTemplateTypeEnum.values()) {
            if (type.getCode().equals(catalog.getTemplatetype())) {
                return type;
            }
        }
        return null;
    }
}
