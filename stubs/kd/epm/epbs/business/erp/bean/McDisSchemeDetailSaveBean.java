// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.erp.bean;

public class McDisSchemeDetailSaveBean {
    private final Long dataId;
    private final String entityNumber;
    private String config;

    public McDisSchemeDetailSaveBean(Long dataId, String entityNumber, String config) {
        this.dataId = dataId;
        this.entityNumber = entityNumber;
        this.config = config;
    }

    public Long getDataId() {
        return dataId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
