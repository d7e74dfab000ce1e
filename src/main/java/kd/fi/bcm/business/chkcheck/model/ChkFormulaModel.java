package kd.fi.bcm.business.chkcheck.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A validation (cross-check) formula being edited (bcm_chkformulasetting), as its screens hand it to each other
 * serialized: number and names, tolerance, effect of a failed check, creating organisation, whether it links, the
 * templates it applies to (or the stages, without templates), the organisation views it is limited to, its
 * description and effective periods; further values under a key.
 */
public class ChkFormulaModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long modelId;
    private String number;
    private String name;
    private ILocaleString multiLangName;
    private double allowamount;
    private String chkeffecttype;
    private long org;
    private boolean link;
    private boolean umtemp;
    private List<MultiTemplateModel> multiTemplate = new ArrayList<>(0);
    private DynamicObjectCollection mulStage;
    private boolean isdistcslscheme;
    private DynamicObjectCollection mulCslscheme = new DynamicObjectCollection();
    private Object description;
    private String periodTxt;
    private boolean edit;
    private String status;
    private Date createTime;
    private Object effectivePeriod;
    private final List<MemberRangeEntry> memberRangeEntries = new ArrayList<>(4);
    private ILocaleString multiNameRangeTxt;
    private ILocaleString multiNameFixDimTxt;
    private String vFixDimTxt;
    private String mFixDimTxt;
    private final Map<String, Object> values = new HashMap<>(8);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ILocaleString getMultiLangName() {
        return multiLangName;
    }

    public void setMultiLangName(ILocaleString multiLangName) {
        this.multiLangName = multiLangName;
    }

    /** The difference a check tolerates. */
    public double getAllowamount() {
        return allowamount;
    }

    public void setAllowamount(double allowamount) {
        this.allowamount = allowamount;
    }

    public String getChkeffecttype() {
        return chkeffecttype;
    }

    public void setChkeffecttype(String chkeffecttype) {
        this.chkeffecttype = chkeffecttype;
    }

    /** The creating organisation (id). */
    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public boolean isLink() {
        return link;
    }

    public void setIsLink(Boolean link) {
        this.link = Boolean.TRUE.equals(link);
    }

    /** Whether the formula applies to templates (else to stages). */
    public boolean getUmtemp() {
        return umtemp;
    }

    public void setUmtemp(boolean umtemp) {
        this.umtemp = umtemp;
    }

    public List<MultiTemplateModel> getMultiTemplate() {
        return multiTemplate;
    }

    public void setMultiTemplate(List<MultiTemplateModel> multiTemplate) {
        this.multiTemplate = multiTemplate;
    }

    public DynamicObjectCollection getMulStage() {
        return mulStage;
    }

    public void setMulStage(DynamicObjectCollection mulStage) {
        this.mulStage = mulStage;
    }

    public boolean isDistcslscheme() {
        return isdistcslscheme;
    }

    public void setIsdistcslscheme(boolean isdistcslscheme) {
        this.isdistcslscheme = isdistcslscheme;
    }

    public DynamicObjectCollection getMulCslscheme() {
        return mulCslscheme;
    }

    public void setMulCslscheme(DynamicObjectCollection mulCslscheme) {
        this.mulCslscheme = mulCslscheme;
    }

    public Object getDescription() {
        return description;
    }

    public void setDescription(Object description) {
        this.description = description;
    }

    public String getPeriodTxt() {
        return periodTxt;
    }

    public void setPeriodTxt(String periodTxt) {
        this.periodTxt = periodTxt;
    }

    /** Whether a stored formula is edited (not a new one). */
    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** A value kept under the key; "id" is the formula's id. */
    public Object get(String key) {
        return "id".equals(key) ? Long.valueOf(id) : values.get(key);
    }

    /** Whether the formula is in use (CHKFormulaStatusEnum). */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /** The effective periods as the basic-info page keeps them. */
    public Object getEffectivePeriod() {
        return effectivePeriod;
    }

    public void setEffectivePeriod(Object effectivePeriod) {
        this.effectivePeriod = effectivePeriod;
    }

    /** The member ranges of the formula, a row per dimension field of the basic-info page. */
    public List<MemberRangeEntry> getMemberRangeEntries() {
        return memberRangeEntries;
    }

    public void addMemberRangeEntries(MemberRangeEntry entry) {
        memberRangeEntries.add(entry);
    }

    /** The range as shown, by language. */
    public ILocaleString getMultiNameRangeTxt() {
        return multiNameRangeTxt;
    }

    public void setMultiNameRangeTxt(ILocaleString multiNameRangeTxt) {
        this.multiNameRangeTxt = multiNameRangeTxt;
    }

    /** The fixed dimensions as shown, by language. */
    public ILocaleString getMultiNameFixDimTxt() {
        return multiNameFixDimTxt;
    }

    public void setMultiNameFixDimTxt(ILocaleString multiNameFixDimTxt) {
        this.multiNameFixDimTxt = multiNameFixDimTxt;
    }

    /** The fixed dimensions by numbers ("Num@{m1,m2@R}; "). */
    public String getVFixDimTxt() {
        return vFixDimTxt;
    }

    public void setVFixDimTxt(String vFixDimTxt) {
        this.vFixDimTxt = vFixDimTxt;
    }

    /** The fixed dimensions by numbers and names. */
    public String getMFixDimTxt() {
        return mFixDimTxt;
    }

    public void setMFixDimTxt(String mFixDimTxt) {
        this.mFixDimTxt = mFixDimTxt;
    }

    /**
     * The formula as a record of bcm_chkformulasetting (its id, or a new one): the basic information, the
     * member ranges as rows of "memberrange" (member, range, dimension, member kind, limit kind, property), the
     * range and fixed-dimension texts, and the formula values kept under their field names (lformulatemp,
     * rformulatemp, comparetype, leftformula, rightformula) when the formula page put them.
     */
    public DynamicObject genDynamicObject() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
        row.set("id", id != 0L ? id : DB.genGlobalLongId());
        row.set("model", modelId);
        row.set("number", number);
        row.set("name", name);
        row.set("status", status == null ? "1" : status);
        row.set("allowamount", BigDecimal.valueOf(allowamount));
        row.set("chkeffecttype", chkeffecttype);
        row.set("org", org);
        row.set("islink", link);
        row.set("description", description);
        row.set("createtime", createTime);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("rangetxt", multiNameRangeTxt == null ? null : multiNameRangeTxt.getLocaleValue());
        row.set("fixdimtxt", multiNameFixDimTxt == null ? null : multiNameFixDimTxt.getLocaleValue());
        row.set("mfixdimtxt", mFixDimTxt);
        for (String field : new String[]{"lformulatemp", "rformulatemp", "comparetype", "leftformula", "rightformula"}) {
            if (values.containsKey(field)) {
                row.set(field, values.get(field));
            }
        }
        DynamicObjectCollection ranges = row.getDynamicObjectCollection("memberrange");
        for (MemberRangeEntry entry : memberRangeEntries) {
            for (ChkMember member : entry.getAllMembProperties()) {
                DynamicObject r = ranges.addNew();
                r.set("memberid", member.getId());
                r.set("membbound", member.getScope());
                r.set("dimension", entry.getDimension() == null ? null : entry.getDimension().getId());
                r.set("membboundtype", member.getMembboundtype());
                r.set("limittype", member.getLimittype());
                r.set("propertyid", member.getCustomProperty() == null ? null : member.getCustomProperty().getId());
            }
        }
        return row;
    }
}
