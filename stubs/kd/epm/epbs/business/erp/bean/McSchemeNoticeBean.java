// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** A notice of a distributed scheme (entity epbs_mcschemenotice). */
public class McSchemeNoticeBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final Long tarModelId;
    private final Long srcBizModelId;
    private final Long batchId;
    private final String tenantinfo;
    private final String status;

    public McSchemeNoticeBean(DynamicObject row) {
        this.id = row.getLong("id");
        this.tarModelId = row.getLong("tarmodel");
        this.srcBizModelId = row.getLong("srcbizmodel");
        this.batchId = row.getLong("batchid");
        this.tenantinfo = row.getString("tenantinfo");
        this.status = row.getString("status");
    }

    /** The bean as it comes back from its JSON form (the receiving wizard's parameter). */
    @com.alibaba.fastjson.annotation.JSONCreator
    public McSchemeNoticeBean(@com.alibaba.fastjson.annotation.JSONField(name = "id") Long id,
            @com.alibaba.fastjson.annotation.JSONField(name = "tarModelId") Long tarModelId,
            @com.alibaba.fastjson.annotation.JSONField(name = "srcBizModelId") Long srcBizModelId,
            @com.alibaba.fastjson.annotation.JSONField(name = "batchId") Long batchId,
            @com.alibaba.fastjson.annotation.JSONField(name = "tenantinfo") String tenantinfo,
            @com.alibaba.fastjson.annotation.JSONField(name = "status") String status) {
        this.id = id;
        this.tarModelId = tarModelId;
        this.srcBizModelId = srcBizModelId;
        this.batchId = batchId;
        this.tenantinfo = tenantinfo;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public Long getTarModelId() {
        return tarModelId;
    }

    public Long getSrcBizModelId() {
        return srcBizModelId;
    }

    public Long getBatchId() {
        return batchId;
    }

    public String getTenantinfo() {
        return tenantinfo;
    }

    public String getStatus() {
        return status;
    }
}
