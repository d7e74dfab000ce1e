package kd.fi.bcm.formplugin.report;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {
    protected String iniRuleCode = "";

    protected String fileAddress;

    protected String entityflowstatus;

    /**
     * 是否打包所有下载
     */
    public boolean isPackDownload = false;

    protected boolean isExportINI = false;

    protected boolean isMergeINI = false;

    protected boolean isExportXml = false;

    protected boolean isFormatEnum = false;

    /**
     * Keys are the codes stored in filetype, mapped to display labels. A LinkedHashMap keeps
     * insertion order, and the capacity of 3 fits the three entries added in the static block.
     */
    protected static final Map<String, String> fileTypeMap = new LinkedHashMap<String, String>(3);

    /**
     * Public and also read through isReport().
     */
    public boolean isReport = false;
    // EXCEL类型
    String excelfiletype;

    List<FYPeriodPair> fyPeriodPairs;

    Map<String, DynamicObject> auditMap = new HashMap<>(16);

    Map<String, DynamicObject> processMap = new HashMap<>(16);

    String rptType = null;

    protected DynamicObject startYear;

    protected DynamicObject endYear;

    protected DynamicObject startPeriod;

    protected DynamicObject endPeriod;

    protected DynamicObjectCollection tempDoc;

    protected DynamicObjectCollection orgDoc;

    protected String sourcestyle = "1";

    protected String floatdisplay = "0";

    protected String language = "";
    // 导出文件格式，取值为 fileTypeMap 的键
    protected String filetype = "3";

    protected String reportDataType = "ERpt#ATTotal";

    // 水印
    protected String watermark;

    protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);

    Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>(16);

    Map<String, Set<String>> reportData2OrgMap = new HashMap<>(16);

    boolean unweave = false;

    private final HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    // 是否为币别换算
    boolean isCsl = true;

    // 视图默认币别
    DynamicObject cyObj_view = null;

    public boolean isReport() {
        return isReport;
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    public boolean isUnweave() {
        return unweave;
    }

    /**
     * Returns the live map, not a copy, so entries a caller adds or removes change this plugin's
     * state. The field is final, so the same map is kept for the plugin's lifetime.
     */
    public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
        return dataTypeMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    public String getRptType() {
        return rptType;
    }

    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    DynamicObject scene_view;

    public String getFileruleStr() {
        return fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public DynamicObject getScene_view() {
        return scene_view;
    }

    public DynamicObject getStartYear() {
        return startYear;
    }

    public void setStartYear(DynamicObject startYear) {
        this.startYear = startYear;
    }

    public DynamicObject getEndYear() {
        return endYear;
    }

    public void setEndYear(DynamicObject endYear) {
        this.endYear = endYear;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public DynamicObjectCollection getTempDoc() {
        return tempDoc;
    }

    public void setTempDoc(DynamicObjectCollection tempDoc) {
        this.tempDoc = tempDoc;
    }

    public DynamicObjectCollection getOrgDoc() {
        return orgDoc;
    }

    public void setOrgDoc(DynamicObjectCollection orgDoc) {
        this.orgDoc = orgDoc;
    }

    public boolean isPackDownload() {
        return isPackDownload;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
    }

    public boolean isExportINI() {
        return isExportINI;
    }

    public void setExportINI(boolean exportINI) {
        isExportINI = exportINI;
    }

    public boolean isMergeINI() {
        return isMergeINI;
    }

    public void setMergeINI(boolean mergeINI) {
        isMergeINI = mergeINI;
    }

    public boolean isExportXml() {
        return isExportXml;
    }

    public boolean isFormatEnum() {
        return isFormatEnum;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Set<String>> getReportData2OrgMap() {
        return reportData2OrgMap;
    }

    public Map<String, Map<String, String>> getJqOrgMappingsingleMap() {
        return jqOrgMappingsingleMap;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public String getFloatdisplay() {
        return floatdisplay;
    }


    public String getFileAddress() {
        return fileAddress;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public String getEntityFlowstatus() {
        return entityflowstatus;
    }

    public String getReportDataType() {
        return reportDataType;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getIniRuleCode() {
        return iniRuleCode;
    }

    public void setIniRuleCode(String iniRuleCode) {
        this.iniRuleCode = iniRuleCode;
    }

    DynamicObject cslScheme_view;

    public DynamicObject getCslScheme_view() {
        return cslScheme_view;
    }

    /**
     * Replaces the reference held here and does not copy the object.
     */
    public void setCslScheme_view(DynamicObject cslScheme_view) {
        this.cslScheme_view = cslScheme_view;
    }

    public String getSchemeName() {
        // Reads the "currentplan" field from the form model on every call, so it follows later
        // edits. A value there that is not a String fails the cast.
        return (String) this.getModel().getValue("currentplan");
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public String getWatermark() {
        return watermark;
    }

    /**
     * Returns the live map, not a copy, so callers can fill it in place.
     */
    public Map<String, List<Map<String, DynamicObject>>> getDefDimNum2ItemsMap() {
        return defDimNum2ItemsMap;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    protected boolean isExportAttachment = false;

    public boolean isExportAttachment() {
        return isExportAttachment;
    }

    public void setExportAttachment(boolean exportAttachment) {
        isExportAttachment = exportAttachment;
    }

    static {
        // Insertion order is the order callers see when iterating, so the .xlsx entry "3" comes
        // first, then .xls "0", then the zip package "4". The labels are fetched once, when the
        // class is first loaded.
        fileTypeMap.put("3", ResManager.loadKDString("Microsoft Excel 工作表 (.xlsx)", "ReportMultiExportPlugin_43", "fi-bcm-formplugin", new Object[0]));
        fileTypeMap.put("0", ResManager.loadKDString("Microsoft Excel 97-2003 工作表 (.xls)", "ReportMultiExportPlugin_42", "fi-bcm-formplugin", new Object[0]));
        fileTypeMap.put("4", ResManager.loadKDString("文件包 (*.zip)", "ReportMultiExportPlugin_44", "fi-bcm-formplugin", new Object[0]));
    }

    private static final NumberFormat format;
    static {
        format = NumberFormat.getInstance();
        format.setGroupingUsed(true);
    }
}
