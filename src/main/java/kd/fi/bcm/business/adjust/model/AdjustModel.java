/*
 * Holds one adjustment entry's header as a map from bcm_rptadjust field name to value, next to its
 * header dimensions with their members, its spread dimensions and page settings that are never
 * saved. loadDynaObj2Model fills the map from a saved row, turning each reference into its primary
 * key, and then reads the two dimension collections. genDynamicObject goes the other way: it sets
 * every map key on a new bcm_rptadjust object and adds one collection row per dimension entry. The
 * typed getters and setters read and write the same map under fixed field names, so a value put
 * through set and one put through a typed setter share one slot.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * One adjustment entry (a bcm_rptadjust header) being edited or imported: its header fields by
 * field name, and the dimensions laid out on its spread.
 */
public class AdjustModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_rptadjust";

    /**
     * Insertion-ordered, so genDynamicObject sets the fields on the new header in the order they
     * were put; each key is used there as a property name of bcm_rptadjust.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>(32);

    /**
     * Filled by loadDimensionEntries only while it is empty; genDynamicObject writes one
     * spreadmembentry row per entry, in list order.
     */
    private final List<SpreadDimensionEntry> spreadDimensionEntries = new ArrayList<>(8);

    /**
     * Filled by loadDimensionEntries only while it is empty; genDynamicObject writes one
     * commembentry row per entry, in list order, with the member's id or 0.
     */
    private final List<CommDimensionEntry> commDimensionEntries = new ArrayList<>(8);

    /** Page settings handed to the entry page with the model (view only, linkage, ...). */
    private final Map<String, Object> pageParams = new LinkedHashMap<>(8);

    /**
     * The header field value (reference fields as ids); a key that is no header field gives the
     * page setting put under it.
     */
    public Object get(String field) {
        // containsKey is used rather than a null check, so a field put with a null value still
        // hides a page setting of the same key; after set("x", null) and put("x", 1), get("x")
        // gives null.
        return fields.containsKey(field) ? fields.get(field) : pageParams.get(field);
    }

    public void set(String field, Object value) {
        // Any key may be put here; genDynamicObject later sets each one on the header under this
        // name.
        fields.put(field, value);
    }

    /**
     * A new header object of bcm_rptadjust holding the fields and the dimensions laid out (as
     * loadDimensionEntries reads them).
     */
    public DynamicObject genDynamicObject() {
        // The entity comes from getDataEntityNumber, and every map key is then set by name as a
        // property of that entity.
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject(getDataEntityNumber());
        fields.forEach(header::set);
        // The dimension entries are written only when the entity declares these collections;
        // otherwise the two lists are left off the header.
        if (header.getDataEntityType().getProperties().containsKey("commembentry")) {
            DynamicObjectCollection rows = header.getDynamicObjectCollection("commembentry");
            for (CommDimensionEntry entry : commDimensionEntries) {
                DynamicObject row = rows.addNew();
                // An id of 0 marks an entry not yet saved, whose row keeps the id addNew gave it;
                // a saved entry's id is copied onto the row.
                if (entry.getId() != 0L) {
                    row.set("id", entry.getId());
                }
                row.set("comdimension", entry.getDimension().getId());
                row.set("comentitysign", entry.getNumber());
                // A header dimension without a member, or with a member whose id is null, gets
                // commembid 0, which loadDimensionEntries reads back as no member.
                row.set("commembid", entry.getMember() == null || entry.getMember().getId() == null ? 0L : entry.getMember().getId());
            }
        }
        if (header.getDataEntityType().getProperties().containsKey("spreadmembentry")) {
            DynamicObjectCollection rows = header.getDynamicObjectCollection("spreadmembentry");
            for (SpreadDimensionEntry entry : spreadDimensionEntries) {
                DynamicObject row = rows.addNew();
                // Same rule as for commembentry: a saved spread dimension keeps its row id, a new
                // one (id 0) is left to addNew.
                if (entry.getId() != 0L) {
                    row.set("id", entry.getId());
                }
                row.set("spreaddimension", entry.getDimension().getId());
                row.set("spreadentitysign", entry.getNumber());
            }
        }
        return header;
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return spreadDimensionEntries;
    }

    public long getId() {
        return LongUtil.toLong(fields.get("id"));
    }

    public void setId(long id) {
        fields.put("id", id);
    }

    public String getNumber() {
        return (String) fields.get("number");
    }

    public void setNumber(String number) {
        fields.put("number", number);
    }

    public String getName() {
        Object name = fields.get("name");
        return name == null ? null : name.toString();
    }

    public long getModelId() {
        return LongUtil.toLong(fields.get("model"));
    }

    public void setModelId(long modelId) {
        fields.put("model", modelId);
    }

    public long getScenarioId() {
        return LongUtil.toLong(fields.get("scenario"));
    }

    public void setScenarioId(long scenarioId) {
        fields.put("scenario", scenarioId);
    }

    public long getYearId() {
        return LongUtil.toLong(fields.get("year"));
    }

    public void setYearId(long yearId) {
        fields.put("year", yearId);
    }

    public long getPeriodId() {
        return LongUtil.toLong(fields.get("period"));
    }

    public void setPeriodId(long periodId) {
        fields.put("period", periodId);
    }

    /**
     * The merge node (org) the adjustment is made at.
     */
    public long getMergeId() {
        // The merge node is kept under the header field entity, the same slot loadDynaObj2Model
        // fills from a saved row.
        return LongUtil.toLong(fields.get("entity"));
    }

    public void setMergeId(long mergeId) {
        fields.put("entity", mergeId);
    }

    public void setBelongOrg(long belongOrg) {
        fields.put("belongorg", belongOrg);
    }

    /**
     * The process member number (e.g. RAdj, ERAdj).
     */
    public String getProcess() {
        return (String) fields.get("process");
    }

    public void setProcess(String process) {
        fields.put("process", process);
    }

    public String getTemplatecatalog() {
        Object catalog = fields.get("templatecatalog");
        return catalog == null ? null : catalog.toString();
    }

    public void setTemplatecatalog(String templatecatalog) {
        fields.put("templatecatalog", templatecatalog);
    }

    public String getBussnesstype() {
        return (String) fields.get("bussnesstype");
    }

    public void setBussnesstype(String bussnesstype) {
        fields.put("bussnesstype", bussnesstype);
    }

    public String getEntrySource() {
        Object source = fields.get("entrysource");
        return source == null ? null : source.toString();
    }

    public void setEntrySource(String entrySource) {
        fields.put("entrysource", entrySource);
    }

    public long getCvtBeforeCurrencyId() {
        return LongUtil.toLong(fields.get("cvtbeforecurrency"));
    }

    public void setCvtBeforeCurrencyId(long currencyId) {
        fields.put("cvtbeforecurrency", currencyId);
    }

    /**
     * Whether the adjustment may use orgs outside the merge structure (no org structure check).
     */
    public boolean isIgnoreOrgStruct() {
        // Only a stored Boolean TRUE counts, so a text value such as "1" reads as false here,
        // unlike isMergeinspread.
        return Boolean.TRUE.equals(fields.get("ischeckolaporg"));
    }

    public void setIgnoreOrgStruct(boolean ignoreOrgStruct) {
        fields.put("ischeckolaporg", ignoreOrgStruct);
    }

    /**
     * Whether the adjustment is open to the base (detail) orgs below its merge node.
     */
    public boolean isBaseAccessible() {
        return Boolean.TRUE.equals(fields.get("isbaseaccessible"));
    }

    public void setLinkCreateType(String linkCreateType) {
        fields.put("linkcreatetype", linkCreateType);
    }

    public void setCreateTime(Date createTime) {
        fields.put("createtime", createTime);
    }

    public void setCreatorId(long creatorId) {
        fields.put("creator", creatorId);
    }

    public void setModifyTime(Date modifyTime) {
        fields.put("modifytime", modifyTime);
    }

    public void setModifierId(long modifierId) {
        fields.put("modifier", modifierId);
    }

    public String getStatus() {
        Object status = fields.get("status");
        return status == null ? null : status.toString();
    }

    public void setStatus(String status) {
        fields.put("status", status);
    }

    public void setCheckStatus(String checkStatus) {
        fields.put("checkstatus", checkStatus);
    }

    public void setBalancetype(int balancetype) {
        fields.put("balancetype", balancetype);
    }

    public void setJournaltype(int journaltype) {
        fields.put("journaltype", journaltype);
    }

    public void setSpreadJson(String spreadJson) {
        fields.put("spreadjson", spreadJson);
    }

    public void setIsContinuous(String isContinuous) {
        fields.put("iscontinuous", isContinuous);
    }

    public void setInputMode(String inputMode) {
        fields.put("inputmode", inputMode);
    }

    public void setUpdatecycle(String updatecycle) {
        fields.put("updatecycle", updatecycle);
    }

    public String getMultiplecurrency() {
        return (String) fields.get("multiplecurrency");
    }

    public void setMultiplecurrency(String multiplecurrency) {
        fields.put("multiplecurrency", multiplecurrency);
    }

    /**
     * Takes the header fields of a saved bcm_rptadjust row (reference fields as ids).
     */
    public void loadDynaObj2Model(DynamicObject adjust) {
        // Walks every property of the row's entity type, so each scalar header field ends up in
        // the map under its own property name.
        for (IDataEntityProperty prop : adjust.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if (name.endsWith("_id") && adjust.getDataEntityType().getProperties().get(name.substring(0, name.length() - 3))
                    instanceof BasedataProp) {
                // the id column of a reference: the reference itself is taken as its id
                continue;
            }
            // A reference value is reduced to its primary key, so genDynamicObject later sets the
            // id back on the same property; a model loaded as an object is stored as its id, which
            // getModelId then reads.
            Object value = adjust.get(prop.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Entry collections are not put in the map, so genDynamicObject never sets a
            // collection directly; the two dimension collections are read by loadDimensionEntries
            // instead.
            if (!(value instanceof DynamicObjectCollection)) {
                fields.put(prop.getName(), value);
            }
        }
        // Must run after the loop: loadDimensionEntries takes the model id from the map to find
        // the scheme and the model number.
        loadDimensionEntries(adjust);
    }

    /**
     * The dimensions the saved entry lays out (when it keeps them): its header dimensions with their
     * members (commembentry: comdimension, comentitysign, commembid) and its spread dimensions
     * (spreadmembentry: spreaddimension, spreadentitysign), in their order.
     */
    private void loadDimensionEntries(DynamicObject adjust) {
        IDataEntityProperty com = adjust.getDataEntityType().getProperties().get("commembentry");
        IDataEntityProperty spread = adjust.getDataEntityType().getProperties().get("spreadmembentry");
        // An entity with neither collection keeps no dimension layout, and the scheme and model
        // lookups below are skipped.
        if (com == null && spread == null) {
            return;
        }
        SchemeContext sctx = SchemeContext.getInstanceThreadCahce(getModelId());
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        // Filled only while empty, so loading a second row into the same model adds no duplicate
        // entries and keeps the entries already built.
        if (com != null && commDimensionEntries.isEmpty()) {
            for (DynamicObject row : adjust.getDynamicObjectCollection("commembentry")) {
                Dimension dim = sctx.getDimensionById(LongUtil.toLong(pk(row.get("comdimension"))));
                // A dimension id the model's scheme does not know drops the row instead of failing
                // the load.
                if (dim == null) {
                    continue;
                }
                CommDimensionEntry entry = new CommDimensionEntry(row.getString("comentitysign"), dim);
                long memberId = row.getLong("commembid");
                // commembid 0 means no member and skips the lookup; a member the model's tree does
                // not find also leaves the entry without a member.
                IDNumberTreeNode node = memberId == 0L ? null
                        : BcmThreadCache.findNodeById(modelNumber, dim.getNumber(), memberId);
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    // The member is taken as itself (range VALUE_10) and tied to the entry's
                    // dimension, so later readers see the same dimension object as the entry.
                    Member member = new Member(node.getId(), node.getNumber(),
                            node.getName(), RangeEnum.VALUE_10.getValue(), null);
                    member.setDimension(entry.getDimension());
                    entry.setMember(member);
                }
                commDimensionEntries.add(entry);
            }
        }
        if (spread != null && spreadDimensionEntries.isEmpty()) {
            for (DynamicObject row : adjust.getDynamicObjectCollection("spreadmembentry")) {
                // Spread rows carry no member, only the dimension and its sign; a dimension the
                // scheme does not know is dropped as above.
                Dimension dim = sctx.getDimensionById(LongUtil.toLong(pk(row.get("spreaddimension"))));
                if (dim != null) {
                    spreadDimensionEntries.add(new SpreadDimensionEntry(row.getString("spreadentitysign"), dim));
                }
            }
        }
    }

    private static Object pk(Object value) {
        // Reference columns may come back as loaded objects or as plain ids, and both give the id.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public List<CommDimensionEntry> getCommDimensionEntries() {
        return commDimensionEntries;
    }

    public void put(String key, Object value) {
        // Page settings stay outside the field map, so genDynamicObject never writes them to the
        // header; get falls back to them only for keys the map lacks.
        pageParams.put(key, value);
    }

    /**
     * The reconciliation record the entry was made from, 0 when none.
     */
    public long getCheckrecordId() {
        // Read from the field checkrecord, the same field LinkageMappingService copies from an
        // entry onto its linkage entry.
        return LongUtil.toLong(fields.get("checkrecord"));
    }

    public void setPermClass(Object permClass) {
        fields.put("permclass", permClass);
    }

    public void setBaseAccessible(boolean baseAccessible) {
        fields.put("isbaseaccessible", baseAccessible);
    }

    public long getTemplateId() {
        return LongUtil.toLong(fields.get("template"));
    }

    public void setTemplateId(Long templateId) {
        fields.put("template", templateId);
    }

    public String getData() {
        return (String) fields.get("data");
    }

    public void setData(String data) {
        fields.put("data", data);
    }

    public String getLinkCreateType() {
        Object type = fields.get("linkcreatetype");
        return type == null ? null : type.toString();
    }

    /** The entry this linkage entry was made from, 0 when it is no linkage entry. */
    public Long getLinkagelinksourceId() {
        return LongUtil.toLong(fields.get("linkagelinksource"));
    }

    public void setAudittrail(Long audittrail) {
        fields.put("audittrail", audittrail);
    }

    /** The orgs the entry's rows belong to (besides its own org), as the editor collects them. */
    private final List<Long> belongOrgList = new ArrayList<>(4);

    public void setName(String name) {
        fields.put("name", name);
    }

    public String getDescription() {
        return (String) fields.get("description");
    }

    public void setDescription(String description) {
        fields.put("description", description);
    }

    /** How the entry came about (ElimRptAdjSourceTypeEnum value, as text). */
    public String getSourceType() {
        Object type = fields.get("sourcetype");
        return type == null ? null : type.toString();
    }

    public void setSourceType(String sourceType) {
        fields.put("sourcetype", sourceType);
    }

    /** The org the entry belongs to, 0 when none was set. */
    public long getBelongOrg() {
        return LongUtil.toLong(fields.get("belongorg"));
    }

    public List<Long> getBelongOrgList() {
        // Kept in memory only: genDynamicObject writes the field map and the dimension entries,
        // not this list.
        return belongOrgList;
    }

    /** The entry's permission class (a loaded object or its id), null when it has none. */
    public Object getPermClass() {
        return fields.get("permclass");
    }

    public int getJournaltype() {
        // toInt parses the text of the stored value, so a number and its text both work; a missing
        // or empty value gives 0.
        return toInt(fields.get("journaltype"));
    }

    public String getUpdatecycle() {
        Object cycle = fields.get("updatecycle");
        return cycle == null ? null : cycle.toString();
    }

    public int getBalancetype() {
        return toInt(fields.get("balancetype"));
    }

    public String getSpreadJson() {
        return (String) fields.get("spreadjson");
    }

    /** Whether the merge node is entered on each row of the spread (not once on the header). */
    public boolean isMergeinspread() {
        // Accepts a Boolean TRUE or anything whose text is "1", such as the text "1" or the
        // integer 1; a null value becomes the text "null" and gives false.
        return Boolean.TRUE.equals(fields.get("mergeinspread")) || "1".equals(String.valueOf(fields.get("mergeinspread")));
    }

    /** Whether the entry is a report adjustment (business type RADJ). */
    public boolean isRADJ() {
        // Compares the stored business type with the enum constant's name, so only the text "RADJ"
        // makes this true.
        return BusinessTypeEnum.RADJ.name().equals(getBussnesstype());
    }

    /** The entity the entry's data is saved in. */
    public String getDataEntityNumber() {
        // genDynamicObject builds its header from the entity returned here.
        return ENTITY;
    }

    public Long getAudittrail() {
        return LongUtil.toLong(fields.get("audittrail"));
    }

    public void setModifyStatus(String modifyStatus) {
        // LinkageMappingService.rebuildLinkage leaves a linkage entry whose modifystatus is "1" in
        // place when asked to keep entries the user changed.
        fields.put("modifystatus", modifyStatus);
    }

    public void setLinkagelinksourceId(long linkagelinksourceId) {
        // A nonzero source id marks this entry as that entry's linkage entry;
        // LinkageMappingService finds, and on rebuild deletes, linkage entries by this field.
        fields.put("linkagelinksource", linkagelinksourceId);
    }

    public void setSubmitterId(long submitterId) {
        fields.put("submitter", submitterId);
    }

    public void setSubmitTime(Date submitTime) {
        fields.put("submittime", submitTime);
    }

    public void setCancelSubmitterId(long cancelSubmitterId) {
        fields.put("cancelsubmitter", cancelSubmitterId);
    }

    public void setCancelSubmitTime(Date cancelSubmitTime) {
        fields.put("cancelsubmittime", cancelSubmitTime);
    }

    public void setReviewerId(long reviewerId) {
        fields.put("reviewer", reviewerId);
    }

    public void setReviewTime(Date reviewTime) {
        fields.put("reviewtime", reviewTime);
    }

    public void setRatifierId(long ratifierId) {
        fields.put("ratifier", ratifierId);
    }

    public void setRatifyTime(Date ratifyTime) {
        fields.put("ratifytime", ratifyTime);
    }

    public void setCallBackerId(long callBackerId) {
        fields.put("callbacker", callBackerId);
    }

    public void setCallBackTime(Date callBackTime) {
        fields.put("callbacktime", callBackTime);
    }

    private static int toInt(Object value) {
        // Integer.parseInt throws NumberFormatException for text that is not a whole number, such
        // as "1.0", so journaltype and balancetype must be stored as whole numbers.
        return value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }
}
