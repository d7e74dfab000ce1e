package kd.fi.bcm.common.enums;

import kd.bos.orm.query.QFilter;

/**
 * Kinds of template catalog (catalogtype).
 */
public enum TemplateCatalogTypeEnum {

    TEMPLATECATALOG('0'),
    ADJCATALOG('1'),
    INVCATALOG('2'),
    WPCATALOG('3');

    private final char type;

    TemplateCatalogTypeEnum(char type) {
        this.type = type;
    }

    public char getType() {
        return type;
    }

    /**
     * The condition for catalogs of report templates.
     */
    public static QFilter getTemplateCalcogFilter() {
        return new QFilter("catalogtype", "=", String.valueOf(TEMPLATECATALOG.type));
    }
}
