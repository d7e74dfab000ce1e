package kd.fi.bcm.spread.domain.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Where an analysis area of a report template takes its data from. type is the value of the
 * source field; mark is the field holding the chosen source; formId the entity it is chosen from.
 */
public enum DataSourceTypeEnum {

    MERGE_MODEL("1", "合并模型", "DataSourceTypeEnum_0", "bcmmodel", "bcm_model"),
    RPT_MODEL("2", "报表模型", "DataSourceTypeEnum_1", "rptmodel", "bcm_model"),
    EB_MODEL("3", "预算模型", "DataSourceTypeEnum_2", "ebmodel", "epm_model"),
    ISC_METADATA("4", "集成元数据", "DataSourceTypeEnum_3", "iscmetadata", "isc_metadata_schema"),
    EPM_DATAMANAGE("5", "EPM数据管理", "DataSourceTypeEnum_4", "epmmodel", "epdm_dm");

    private final String type;

    private final String name;

    private final String resId;

    private final String mark;

    private final String formId;

    DataSourceTypeEnum(String type, String name, String resId, String mark, String formId) {
        this.type = type;
        this.name = name;
        this.resId = resId;
        this.mark = mark;
        this.formId = formId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-spread");
    }

    public String getMark() {
        return mark;
    }

    public String getFormId() {
        return formId;
    }

    public static DataSourceTypeEnum getByType(String type) {
        for (DataSourceTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
