/*
 * Mutable holder of one data line for the add-in: an id and an adjustId, text fields, a fixed set
 * of DimMember fields, debit and credit amounts, and a map for further dimensions. Every field is
 * set and read through its own accessor, which stores or returns the value as given; nothing is
 * checked, defaulted or computed, so object fields stay null until set.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.bcm.formplugin.excel.dto.DimMember;

/**
 * DTO of the Excel add-in API.
 */
public class AdjustDataModel {

    /**
     * Boxed Long, so it can be null, unlike adjustId below, which is a primitive and reads as 0
     * until set.
     */
    private Long id;
    private long adjustId;
    /**
     * Kept as a String, so any comparison of two seq values is textual: "10" sorts before "9".
     */
    private String seq;
    private String group;
    private String description;
    /**
     * Plain int code, 0 until set; this class gives no meaning to its values.
     */
    private int entrySource;
    /**
     * Each DimMember field from here to datasort is a separate reference, null until set; none is
     * required here.
     */
    private DimMember mergeEntity;
    private DimMember entity;
    private DimMember account;
    private DimMember year;
    private DimMember period;
    private DimMember scenario;
    private DimMember process;
    private DimMember currency;
    private DimMember audittrail;
    private DimMember mycompany;
    private DimMember changetype;
    private DimMember internalcompany;
    private DimMember multigaap;
    private DimMember datasort;
    /**
     * Debit and credit are independent BigDecimal fields; both may be set, or neither, and no
     * balance between them is kept here.
     */
    private BigDecimal debit;
    private BigDecimal credit;
    /**
     * Keyed by String and not created here, so getCustomDims returns null until setCustomDims
     * runs; the getter returns the map itself, so changes made through it alter this object.
     */
    private Map<String, DimMember> customDims;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getAdjustId() {
        return adjustId;
    }

    public void setAdjustId(long adjustId) {
        this.adjustId = adjustId;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getEntrySource() {
        return entrySource;
    }

    public void setEntrySource(int entrySource) {
        this.entrySource = entrySource;
    }

    public DimMember getMergeEntity() {
        return mergeEntity;
    }

    public void setMergeEntity(DimMember mergeEntity) {
        this.mergeEntity = mergeEntity;
    }

    public DimMember getEntity() {
        return entity;
    }

    public void setEntity(DimMember entity) {
        this.entity = entity;
    }

    public DimMember getAccount() {
        return account;
    }

    public void setAccount(DimMember account) {
        this.account = account;
    }

    public DimMember getYear() {
        return year;
    }

    public void setYear(DimMember year) {
        this.year = year;
    }

    public DimMember getPeriod() {
        return period;
    }

    public void setPeriod(DimMember period) {
        this.period = period;
    }

    public DimMember getScenario() {
        return scenario;
    }

    public void setScenario(DimMember scenario) {
        this.scenario = scenario;
    }

    public DimMember getProcess() {
        return process;
    }

    public void setProcess(DimMember process) {
        this.process = process;
    }

    public DimMember getCurrency() {
        return currency;
    }

    public void setCurrency(DimMember currency) {
        this.currency = currency;
    }

    public DimMember getAudittrail() {
        return audittrail;
    }

    public void setAudittrail(DimMember audittrail) {
        this.audittrail = audittrail;
    }

    public DimMember getMycompany() {
        return mycompany;
    }

    public void setMycompany(DimMember mycompany) {
        this.mycompany = mycompany;
    }

    public DimMember getChangetype() {
        return changetype;
    }

    public void setChangetype(DimMember changetype) {
        this.changetype = changetype;
    }

    public DimMember getInternalcompany() {
        return internalcompany;
    }

    public void setInternalcompany(DimMember internalcompany) {
        this.internalcompany = internalcompany;
    }

    public DimMember getMultigaap() {
        return multigaap;
    }

    public void setMultigaap(DimMember multigaap) {
        this.multigaap = multigaap;
    }

    public DimMember getDatasort() {
        return datasort;
    }

    public void setDatasort(DimMember datasort) {
        this.datasort = datasort;
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public Map<String, DimMember> getCustomDims() {
        return customDims;
    }

    public void setCustomDims(Map<String, DimMember> customDims) {
        this.customDims = customDims;
    }
}
