package kd.fi.bcm.common.enums.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The preset catalogs of the integration data sources (bcm_datasourcecatalog): the root, the general-ledger
 * sources, the custom (integration schema) sources and the fast-report sources. Each has a fixed id and its long
 * number (the root's number, then "!" and the catalog's own number); DatasourceHelper.init stores them.
 */
public enum DatasourceCatalogEnum {

    ROOT("1", "DS", new MultiLangEnumBridge("数据源", "DatasourceCatalogEnum_0", "fi-bcm-common")),
    GL("2", "DS!GL", new MultiLangEnumBridge("总账", "DatasourceCatalogEnum_1", "fi-bcm-common")),
    CUSTOM("3", "DS!CUSTOM", new MultiLangEnumBridge("自定义", "DatasourceCatalogEnum_2", "fi-bcm-common")),
    FAST_REPORT("4", "DS!FASTREPORT", new MultiLangEnumBridge("快速报表", "DatasourceCatalogEnum_3", "fi-bcm-common"));

    private final String id;

    private final String number;

    private final MultiLangEnumBridge bridge;

    DatasourceCatalogEnum(String id, String number, MultiLangEnumBridge bridge) {
        this.id = id;
        this.number = number;
        this.bridge = bridge;
    }

    public String getId() {
        return id;
    }

    /** The catalog's long number. */
    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The ids of the preset catalogs. */
    public static List<Long> getIdList() {
        List<Long> ids = new ArrayList<>(values().length);
        for (DatasourceCatalogEnum value : values()) {
            ids.add(Long.valueOf(value.id));
        }
        return ids;
    }
}
