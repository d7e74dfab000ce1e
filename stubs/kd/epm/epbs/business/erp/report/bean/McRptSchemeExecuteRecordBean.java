// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.erp.report.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class McRptSchemeExecuteRecordBean {
    private final DynamicObject row;

    public McRptSchemeExecuteRecordBean(DynamicObject row) {
        this.row = row;
    }

    public Long getId() {
        return row.getLong("id");
    }

    public Long getModelId() {
        return row.getLong("model");
    }

    public String getConfig() {
        return row.getString("config");
    }
}
