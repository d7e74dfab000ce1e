/*
 * Describes one organization within a ParamData run: its identity, currency, report data type,
 * template entries, a dimension-number lookup and attachments. A non-empty message excludes the
 * organization from ParamData's collectors. The getters for template data, dimension items and
 * attachments create an empty mutable container on first call, so callers can add to the returned
 * object directly. getTemplateIds only reads and never creates one.
 */
package kd.fi.bcm.formplugin.regularreport.helper.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqAttachment;

public class ParamOrgData {

    private long orgId;
    private String orgNumber;
    private String jqOrgCode;
    private String reportDataType;
    private long currencyId;
    private String currencyNumber;
    private List<ParamTemplateData> templateDatas;


    private Map<String, DynamicObject> dimNum2Items;
    private Map<String, List<JqAttachment>> attachments;
    /**
     * ParamData.setOrgMsg writes this only while it is empty. Once it is set, ParamData.getOrgIds
     * and getTemplateIds skip this organization.
     */
    private String message;

    /**
     * Returns a fresh set on each call, so adding to it does not touch templateDatas. Null
     * template data yields an empty set without initializing the field, and repeated template ids
     * collapse into one.
     */
    public Set<Long> getTemplateIds() {
        if (templateDatas == null) {
            return new HashSet<>(0);
        }
        return templateDatas.stream().map(ParamTemplateData::getTemplateId).collect(Collectors.toSet());
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getJqOrgCode() {
        return jqOrgCode;
    }

    public void setJqOrgCode(String jqOrgCode) {
        this.jqOrgCode = jqOrgCode;
    }

    public String getReportDataType() {
        return reportDataType;
    }

    public void setReportDataType(String reportDataType) {
        this.reportDataType = reportDataType;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    /**
     * Creates the list lazily so callers may append to it directly. After the first call,
     * getTemplateIds reads this same list.
     */
    public List<ParamTemplateData> getTemplateDatas() {
        if (templateDatas == null) {
            templateDatas = new ArrayList<>(16);
        }
        return templateDatas;
    }

    public void setTemplateDatas(List<ParamTemplateData> templateDatas) {
        this.templateDatas = templateDatas;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Creates the map on first access. setDimNum2Items can replace it, even with null, and the
     * next getter call then starts a new empty map.
     */
    public Map<String, DynamicObject> getDimNum2Items() {
        if (dimNum2Items == null) {
            dimNum2Items = new HashMap<>(16);
        }
        return dimNum2Items;
    }

    public void setDimNum2Items(Map<String, DynamicObject> dimNum2Items) {
        this.dimNum2Items = dimNum2Items;
    }

    public Map<String, List<JqAttachment>> getAttachments() {
        if (attachments == null) {
            attachments = new HashMap<>(16);
        }
        return attachments;
    }

    public void setAttachments(Map<String, List<JqAttachment>> attachments) {
        this.attachments = attachments;
    }
}
