package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Preset template catalogs; the root catalog is the top of every catalog tree.
 */
public enum TemplateCatalogEnum {

    ROOT("root", "0", "全部", "TemplateCatalogEnum_0"),
    INVELIM("invelim", "1", "投资抵销", "TemplateCatalogEnum_1"),
    INNERTRADE("innertrade", "2", "内部交易", "TemplateCatalogEnum_2"),
    PRTADJUST("prtadjust", "3", "调整", "TemplateCatalogEnum_3"),
    // catalogs of working papers (catalogtype WPCATALOG); they hold no paper templates, so no paper template type
    MERGE_WP("mergewp", null, "合并工作底稿", "TemplateCatalogEnum_4"),
    ADJUST_WP("adjustwp", null, "调整工作底稿", "TemplateCatalogEnum_5"),
    RULE_WP("rulewp", null, "规则工作底稿", "TemplateCatalogEnum_6");

    private final String number;

    private final String templatetype;

    private final String name;

    private final String nameResId;

    TemplateCatalogEnum(String number, String templatetype, String name, String nameResId) {
        this.number = number;
        this.templatetype = templatetype;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getNumber() {
        return number;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    public String getLongnumber() {
        return number;
    }
}
