/*
 * Holds one batch export plan of adjustments as plain getters and setters. getDataConfig,
 * getRowConfig and getColumnConfig turn its file, line and column settings into three JSON texts
 * of string values. When the data settings are built, the connectors and rule lists stored in
 * fileAndSheetCache take precedence over the rule texts, while file type, packing and the fixed
 * texts are always taken from the fields. The export task reads the plan's org set, statuses,
 * field lists, naming settings and chosen-entry filter after it is deserialized with its service.
 */
package kd.fi.bcm.formplugin.adjust.export;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * A batch export plan of adjustments (bcm_adjustexportplan): the model, scenario and period range, the
 * organisations, how files and sheets are named and split, which statuses and columns are exported. Stored
 * as three settings texts: data (files), row (lines) and column (fields).
 */
public class AdjustBatchExportPlan implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys copied from fileAndSheetCache into the data settings; excelFileType, fileType,
     * isPackDownload, fileruletxt and sheetruletxt are then overwritten from the fields, so the
     * cache only decides the connectors and the rule lists.
     */
    private static final List<String> DATA_CONFIG_KEYS = Arrays.asList("excelFileType", "fileType", "isPackDownload",
            "connectstr", "sheetconectstr", "fileRuleList", "sheetRuleList", "fileruletxt", "sheetruletxt");

    private Long id;
    private String name;
    private String applyScope;
    private Long modelId;
    private Long scenarioId;
    private Long startYearId;
    private Long startPeriodId;
    private Long endYearId;
    private Long endPeriodId;
    private String excelFileType;
    private String fileType;
    private boolean packDownload;
    /**
     * Stored data settings by key, such as the connectors and the rule lists as JSON arrays; when
     * it is null the rule texts and the "_" connector are used instead.
     */
    private Map<String, String> fileAndSheetCache;
    /**
     * Rule texts: option numbers joined by the connector, used only when the cache holds no rule
     * list.
     */
    private String fileruleStr;
    private String sheetruleStr;
    /**
     * Fixed texts that stand in for the "txt" option in file and sheet names.
     */
    private String filetxt;
    private String sheettxt;
    /**
     * False makes the export drop entry rows whose entrysource is one of the link sources.
     */
    private boolean includeLink;
    private boolean repeatHead;
    /**
     * Statuses exported; a null or empty set adds no status filter, so every status is exported.
     */
    private Set<String> selectStatus;
    /**
     * Every base field with whether it is chosen, kept for the column settings.
     */
    private List<Pair<String, Boolean>> allBaseFieldList;
    /**
     * Chosen base fields of the entry head: p1 is the property loaded, p2 its column title.
     */
    private List<Pair<String, String>> baseFieldList;
    private List<Tuple<String, String, Boolean>> allDimFieldList;
    /**
     * Chosen dimension fields of the entry rows: p1 is the property, p2 the column title, p3 the
     * display mode (number, name or both).
     */
    private List<Tuple<String, String, String>> dimFieldList;
    private List<Pair<String, Boolean>> allAmountFieldList;
    /**
     * Chosen amount fields of the entry rows: p1 is the property, p2 the column title; BigDecimal
     * values are written as numeric cells.
     */
    private List<Pair<String, String>> amountFieldList;
    private List<Map<String, String>> orgList;
    /**
     * Org ids the entry heads are filtered to; null adds no org filter.
     */
    private Set<Long> effectOrgs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApplyScope() {
        return applyScope;
    }

    public void setApplyScope(String applyScope) {
        this.applyScope = applyScope;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getStartYearId() {
        return startYearId;
    }

    public void setStartYearId(Long startYearId) {
        this.startYearId = startYearId;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getEndYearId() {
        return endYearId;
    }

    public void setEndYearId(Long endYearId) {
        this.endYearId = endYearId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public String getExcelFileType() {
        return excelFileType;
    }

    public void setExcelFileType(String excelFileType) {
        this.excelFileType = excelFileType;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public boolean isPackDownload() {
        return packDownload;
    }

    public void setPackDownload(boolean packDownload) {
        this.packDownload = packDownload;
    }

    public Map<String, String> getFileAndSheetCache() {
        return fileAndSheetCache;
    }

    public void setFileAndSheetCache(Map<String, String> fileAndSheetCache) {
        this.fileAndSheetCache = fileAndSheetCache;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    public void setFileruleStr(String fileruleStr) {
        this.fileruleStr = fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    public void setSheetruleStr(String sheetruleStr) {
        this.sheetruleStr = sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    public void setFiletxt(String filetxt) {
        this.filetxt = filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    public void setSheettxt(String sheettxt) {
        this.sheettxt = sheettxt;
    }

    public boolean isIncludeLink() {
        return includeLink;
    }

    public void setIncludeLink(boolean includeLink) {
        this.includeLink = includeLink;
    }

    public boolean isRepeatHead() {
        return repeatHead;
    }

    public void setRepeatHead(boolean repeatHead) {
        this.repeatHead = repeatHead;
    }

    public Set<String> getSelectStatus() {
        return selectStatus;
    }

    public void setSelectStatus(Set<String> selectStatus) {
        this.selectStatus = selectStatus;
    }

    public List<Pair<String, Boolean>> getAllBaseFieldList() {
        return allBaseFieldList;
    }

    public void setAllBaseFieldList(List<Pair<String, Boolean>> allBaseFieldList) {
        this.allBaseFieldList = allBaseFieldList;
    }

    public List<Pair<String, String>> getBaseFieldList() {
        return baseFieldList;
    }

    public void setBaseFieldList(List<Pair<String, String>> baseFieldList) {
        this.baseFieldList = baseFieldList;
    }

    public List<Tuple<String, String, Boolean>> getAllDimFieldList() {
        return allDimFieldList;
    }

    public void setAllDimFieldList(List<Tuple<String, String, Boolean>> allDimFieldList) {
        this.allDimFieldList = allDimFieldList;
    }

    public List<Tuple<String, String, String>> getDimFieldList() {
        return dimFieldList;
    }

    public void setDimFieldList(List<Tuple<String, String, String>> dimFieldList) {
        this.dimFieldList = dimFieldList;
    }

    public List<Pair<String, Boolean>> getAllAmountFieldList() {
        return allAmountFieldList;
    }

    public void setAllAmountFieldList(List<Pair<String, Boolean>> allAmountFieldList) {
        this.allAmountFieldList = allAmountFieldList;
    }

    public List<Pair<String, String>> getAmountFieldList() {
        return amountFieldList;
    }

    public void setAmountFieldList(List<Pair<String, String>> amountFieldList) {
        this.amountFieldList = amountFieldList;
    }

    public List<Map<String, String>> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<Map<String, String>> orgList) {
        this.orgList = orgList;
    }

    public Set<Long> getEffectOrgs() {
        return effectOrgs;
    }

    public void setEffectOrgs(Set<Long> effectOrgs) {
        this.effectOrgs = effectOrgs;
    }

    /**
     * The file settings: file type, packing, and the naming rules of files and sheets (option
     * numbers joined by their connector, "txt" standing for the fixed text).
     */
    public String getDataConfig() {
        Map<String, String> config = new HashMap<>(16);
        // Cached settings go in first, so the putIfAbsent calls below keep the cached connectors
        // and rule lists.
        if (fileAndSheetCache != null) {
            DATA_CONFIG_KEYS.forEach(k -> {
                if (fileAndSheetCache.get(k) != null) {
                    config.put(k, fileAndSheetCache.get(k));
                }
            });
        }
        // These three are always taken from the fields, whatever the cache holds.
        config.put("excelFileType", excelFileType);
        config.put("fileType", fileType);
        config.put("isPackDownload", String.valueOf(packDownload));
        // Without a cached connector, both connectors default to "_".
        config.putIfAbsent("connectstr", "_");
        config.putIfAbsent("sheetconectstr", "_");
        // Rule lists are built from the rule texts only when the cache lacks them; the text is
        // split by its connector, so with "_" the text "yearname_txt" gives ["yearname","txt"],
        // and a null or empty text gives [].
        config.putIfAbsent("fileRuleList", ruleList(fileruleStr, config.get("connectstr")));
        config.putIfAbsent("sheetRuleList", ruleList(sheetruleStr, config.get("sheetconectstr")));
        // Null fixed texts are stored as empty strings, never as null.
        config.put("fileruletxt", filetxt == null ? "" : filetxt);
        config.put("sheetruletxt", sheettxt == null ? "" : sheettxt);
        return JSON.toJSONString(config);
    }

    /**
     * The line settings: links, repeated header and the statuses exported (joined by ",").
     */
    public String getRowConfig() {
        Map<String, String> config = new HashMap<>(4);
        config.put("isIncludeLink", String.valueOf(includeLink));
        config.put("isRepeatHead", String.valueOf(repeatHead));
        // A null status set is stored as an empty text.
        config.put("selectStatus", selectStatus == null ? "" : String.join(",", selectStatus));
        return JSON.toJSONString(config);
    }

    /**
     * The column settings: every base, dimension and amount field with whether it is exported.
     */
    public String getColumnConfig() {
        Map<String, String> config = new HashMap<>(4);
        // A null list leaves its key out rather than writing a null value.
        if (allBaseFieldList != null) {
            // Each list is serialized to its own JSON text first, so the result is a JSON object
            // whose values are JSON strings.
            config.put("allBaseFieldList", JSON.toJSONString(allBaseFieldList));
        }
        if (allDimFieldList != null) {
            config.put("allDimFieldList", JSON.toJSONString(allDimFieldList));
        }
        if (allAmountFieldList != null) {
            config.put("allAmountFieldList", JSON.toJSONString(allAmountFieldList));
        }
        return JSON.toJSONString(config);
    }

    private static String ruleList(String rule, String connector) {
        // Pattern.quote makes the connector literal, so a "." or "|" connector splits on that
        // character instead of acting as a regex.
        return JSON.toJSONString(rule == null || rule.isEmpty() ? new String[0] : rule.split(Pattern.quote(connector)));
    }

    private QueryOrgRange orgRange;

    /**
     * p1 holds the chosen entry ids and p2 an order-by text; the export filters the entries by
     * these ids and sorts by p2 unless it is empty.
     */
    private Pair<Set<Long>, String> adjustFilter;

    /** The orgs the export covers, each with its range scope. */
    public QueryOrgRange getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(QueryOrgRange orgRange) {
        this.orgRange = orgRange;
    }

    /** The entries to export (ids) and their order, when the export is of chosen entries. */
    public Pair<Set<Long>, String> getAdjustFilter() {
        return adjustFilter;
    }

    public void setAdjustFilter(Pair<Set<Long>, String> adjustFilter) {
        this.adjustFilter = adjustFilter;
    }
}
