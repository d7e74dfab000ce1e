/*
 * Mutable holder of one offset document for the add-in: header codes and names, its owning org and
 * classification, and a list of AdjustDataModel lines, plus a spreadDims list and a commonDims
 * map. Each accessor stores or returns its field as given, so lists and maps are handed over by
 * reference and object fields stay null until set.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.formplugin.excel.dto.DimMember;

/**
 * DTO of the Excel add-in API.
 */
public class AdjustOffsetModel {

    /**
     * Boxed Long, so an unset id is null, while the other numeric fields are primitives that read
     * as 0.
     */
    private Long id;
    private String name;
    private String code;
    /**
     * status, balanceCtrl, journalType, entrySource, sourceType and linkCreateType are int codes
     * with default 0; this class does not interpret them.
     */
    private int status;
    private String bussnessType;
    private int balanceCtrl;
    private int journalType;
    private int entrySource;
    private int sourceType;
    private String sourceCode;
    /**
     * belongOrg and belongOrgId are set separately; nothing here keeps the name matching the id.
     */
    private String belongOrg;
    private long belongOrgId;
    /**
     * The classification is held three ways, name, id and classificationNumber further down, each
     * set on its own with no link between them.
     */
    private String classificationName;
    private long classificationId;
    private String description;
    private int linkCreateType;
    /**
     * Plain strings, null until set.
     */
    private List<String> spreadDims;
    /**
     * Not created here, so getEntrys returns null until setEntrys runs; the getter returns the
     * list itself, so adding lines through it changes this object.
     */
    private List<AdjustDataModel> entrys;
    private String classificationNumber;
    /**
     * Null until set; the getter returns the caller's map itself, not a copy.
     */
    private Map<String, DimMember> commonDims;
    private String queryKey;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBussnessType() {
        return bussnessType;
    }

    public void setBussnessType(String bussnessType) {
        this.bussnessType = bussnessType;
    }

    public int getBalanceCtrl() {
        return balanceCtrl;
    }

    public void setBalanceCtrl(int balanceCtrl) {
        this.balanceCtrl = balanceCtrl;
    }

    public int getJournalType() {
        return journalType;
    }

    public void setJournalType(int journalType) {
        this.journalType = journalType;
    }

    public int getEntrySource() {
        return entrySource;
    }

    public void setEntrySource(int entrySource) {
        this.entrySource = entrySource;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public String getBelongOrg() {
        return belongOrg;
    }

    public void setBelongOrg(String belongOrg) {
        this.belongOrg = belongOrg;
    }

    public long getBelongOrgId() {
        return belongOrgId;
    }

    public void setBelongOrgId(long belongOrgId) {
        this.belongOrgId = belongOrgId;
    }

    public String getClassificationName() {
        return classificationName;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public long getClassificationId() {
        return classificationId;
    }

    public void setClassificationId(long classificationId) {
        this.classificationId = classificationId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLinkCreateType() {
        return linkCreateType;
    }

    public void setLinkCreateType(int linkCreateType) {
        this.linkCreateType = linkCreateType;
    }

    public List<String> getSpreadDims() {
        return spreadDims;
    }

    public void setSpreadDims(List<String> spreadDims) {
        this.spreadDims = spreadDims;
    }

    public List<AdjustDataModel> getEntrys() {
        return entrys;
    }

    public void setEntrys(List<AdjustDataModel> entrys) {
        this.entrys = entrys;
    }

    public String getClassificationNumber() {
        return classificationNumber;
    }

    public void setClassificationNumber(String classificationNumber) {
        this.classificationNumber = classificationNumber;
    }

    public Map<String, DimMember> getCommonDims() {
        return commonDims;
    }

    public void setCommonDims(Map<String, DimMember> commonDims) {
        this.commonDims = commonDims;
    }

    public String getQueryKey() {
        return queryKey;
    }

    public void setQueryKey(String queryKey) {
        this.queryKey = queryKey;
    }
}
