package kd.fi.bcm.business.chkcheck.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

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
}
