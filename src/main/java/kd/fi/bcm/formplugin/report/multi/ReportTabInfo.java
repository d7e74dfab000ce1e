package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * One tab of a multi-tab report page: the report and template it shows, the page-view members
 * chosen for it (by member entity), the common parameters, the selected cell and what the report
 * list knows about it.
 */
public class ReportTabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ORG_ENTITY = "bcm_entitymembertree";

    private String tabKey;

    private String tabName;

    private Object reportId;

    private Object templateId;

    /** Whether the tab's template saves by dimension members, once set; null asks the template. */
    private Boolean saveDim;

    private boolean selected;

    private int selRow = -1;

    private int selCol = -1;

    private ReportModelTypeEnum modelType = ReportModelTypeEnum.REPORT;

    private boolean onlyRead;

    private String sourcetype;

    /** page-view member by member entity, e.g. bcm_entitymembertree -> {id, number, name} */
    private final Map<String, Object> filters = new LinkedHashMap<>(8);

    private final Map<String, Object> commonParams = new HashMap<>(8);

    /** what the report list row of this tab holds: its id, modifier, modify time, status... */
    private final Map<String, Object> listRecordInfo = new HashMap<>(8);

    /** whether the list row values were changed on this page since the tab was opened */
    private boolean listRecordModified;

    public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId) {
        this.tabKey = tabKey;
        this.tabName = tabName;
        this.reportId = reportId;
        this.templateId = templateId;
    }

    public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId, ReportModelTypeEnum modelType) {
        this(tabKey, tabName, reportId, templateId);
        this.modelType = modelType;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public Object getReportId() {
        return reportId;
    }

    public void setReportId(Object reportId) {
        this.reportId = reportId;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getSelRow() {
        return selRow;
    }

    public int getSelCol() {
        return selCol;
    }

    public void setSelectCell(int row, int col) {
        this.selRow = row;
        this.selCol = col;
    }

    public ReportModelTypeEnum getModelType() {
        return modelType;
    }

    public void setModelType(ReportModelTypeEnum modelType) {
        this.modelType = modelType;
    }

    public boolean isOnlyRead() {
        return onlyRead;
    }

    public void setOnlyRead(boolean onlyRead) {
        this.onlyRead = onlyRead;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public void putFilter(String memberEntity, Map<String, Object> member) {
        filters.put(memberEntity, member);
    }

    public boolean containsFilterKey(String memberEntity) {
        return filters.containsKey(memberEntity);
    }

    /**
     * The page-view members of the tab, member entity to {id, number, name}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<Map.Entry<String, Map<String, Object>>> filterIterator() {
        return (Iterator) filters.entrySet().iterator();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getFilterVal(String memberEntity) {
        return (Map<String, Object>) filters.get(memberEntity);
    }

    /**
     * Whether page-view members were remembered for the tab.
     */
    public boolean hasPageFilterCache() {
        return !filters.isEmpty();
    }

    /**
     * Id of the organisation the tab shows, null without one. A tab of a template-sorted postman
     * holds its org as a filter; the key of an entity-sorted tab begins with its org (org|template|n).
     */
    @SuppressWarnings("unchecked")
    public String getOrg() {
        Object org = filters.get(ORG_ENTITY);
        if (org instanceof Map) {
            Object id = ((Map<String, Object>) org).get("id");
            return id == null ? null : id.toString();
        }
        if (org == null && tabKey != null && tabKey.indexOf('|') > 0) {
            return tabKey.substring(0, tabKey.indexOf('|'));
        }
        return org == null ? null : org.toString();
    }

    public void putCommonParam(String memberEntity, Map<String, Object> member) {
        commonParams.put(memberEntity, member);
    }

    /**
     * The page-view members as JSON, for a page that opens another report on the same view.
     */
    public String getPageViewFilterString() {
        return SerializationUtils.toJsonString(filters);
    }

    @SuppressWarnings("unchecked")
    public void revertPageViewFromString(String pageView) {
        Map<String, Object> view = SerializationUtils.fromJsonString(pageView, Map.class);
        if (view != null) {
            filters.putAll(view);
        }
    }

    public Map<String, Object> getListRecordInfo() {
        return listRecordInfo;
    }

    public void setReportListInfo(String key, Object value) {
        listRecordInfo.put(key, value);
        listRecordModified = true;
    }

    public void setReportListStatus(String status) {
        setReportListInfo("reportstatus", status);
    }

    public boolean isModifiedReportListRecord() {
        return listRecordModified;
    }

    public void setReportListId(Long reportListId) {
        listRecordInfo.put("id", reportListId);
    }

    public void setReportListModifier(long modifier) {
        listRecordInfo.put("modifier", modifier);
        listRecordModified = true;
    }

    public void setReportListModifytime(Date modifytime) {
        listRecordInfo.put("modifytime", modifytime);
        listRecordModified = true;
    }

    public void setSaveDim(boolean saveDim) {
        this.saveDim = saveDim;
    }

    /**
     * Whether the tab's template saves its data by dimension members.
     */
    public boolean isSaveDim() {
        if (saveDim != null) {
            return saveDim;
        }
        long id = LongUtil.toLong(templateId);
        if (id == 0L) {
            return false;
        }
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "issavebydim", new QFilter[] {new QFilter("id", "=", id)});
        return template != null && template.getBoolean("issavebydim");
    }
}
