/*
 * Holds the inputs of one consolidation run (model, org, year, period and scenario) together with
 * flags, scopes and template ids that callers set after construction, and builds its request text
 * from them in toString. The five items come in through the constructor, and of these only the org
 * can be replaced later, through setOrg. toString reads the fields at the moment it is called, so
 * every setter meant to affect the request has to run before it. The reports and the progress id
 * stay on the object but are not written into that text.
 */
package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.model.SimpleItem;

/**
 * What one consolidation run (calculation, conversion, merge) works on and how: the model, org,
 * year, period and scenario, and the steps to skip. Its string form is the request sent to the
 * consolidation service.
 */
public class ExecuteContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private SimpleItem org;
    private final SimpleItem fy;
    private final SimpleItem period;
    private final SimpleItem scenario;
    /**
     * isCsl keeps the mode the constructor was given; csl starts from the same value but setCsl
     * can change it, and the request carries both keys.
     */
    private final boolean isCsl;
    private long userId;
    private boolean csl;
    private boolean fromRpt;
    private boolean singleCalc;
    private boolean skipCheck;
    private boolean skipEcRule;
    private boolean skipPcRule;
    private boolean skipInvElim;
    private boolean containNotMergeMember;
    private boolean keepEntity;
    private boolean entryCtx;
    private boolean mergeSum;
    private String pcCurrencyNumber;
    /**
     * Empty collections rather than null, so a context whose scopes are never set writes [] and {}
     * for them; a setter given null makes toString write that key as null.
     */
    private List<?> nowPaths = new ArrayList<>(0);
    private Map<?, ?> tmpscope = new HashMap<>(0);

    /** the scope of organisations a conversion covers */
    private String cvtScope;
    /**
     * Raw element type: any list is accepted here, and its elements are only treated as Long when
     * read through getTempids.
     */
    private List<?> tempids = new ArrayList<>(0);
    private String templateNumber;
    private DynamicObject[] reports;
    private long progressId;

    public ExecuteContext(SimpleItem model, SimpleItem org, SimpleItem fy, SimpleItem period, SimpleItem scenario, boolean isCsl) {
        this.model = model;
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        this.isCsl = isCsl;
        // Both flags start equal, so new ExecuteContext(..., true) followed by setCsl(false)
        // yields "isCsl":true and "csl":false in the request.
        this.csl = isCsl;
    }

    public SimpleItem getModel() {
        return model;
    }

    public SimpleItem getOrg() {
        return org;
    }

    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getScenario() {
        return scenario;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setCsl(boolean csl) {
        this.csl = csl;
    }

    public void setFromRpt(boolean fromRpt) {
        this.fromRpt = fromRpt;
    }

    public void setSingleCalc(boolean singleCalc) {
        this.singleCalc = singleCalc;
    }

    public void setSkipCheck(boolean skipCheck) {
        this.skipCheck = skipCheck;
    }

    public void setSkipEcRule(boolean skipEcRule) {
        this.skipEcRule = skipEcRule;
    }

    public void setSkipPcRule(boolean skipPcRule) {
        this.skipPcRule = skipPcRule;
    }

    public void setSkipInvElim(boolean skipInvElim) {
        this.skipInvElim = skipInvElim;
    }

    public boolean isContainNotMergeMember() {
        return containNotMergeMember;
    }

    public void setContainNotMergeMember(boolean containNotMergeMember) {
        this.containNotMergeMember = containNotMergeMember;
    }

    public boolean isKeepEntity() {
        return keepEntity;
    }

    public void setKeepEntity(boolean keepEntity) {
        this.keepEntity = keepEntity;
    }

    public void setEntryCtx(boolean entryCtx) {
        this.entryCtx = entryCtx;
    }

    public void setMergeSum(boolean mergeSum) {
        this.mergeSum = mergeSum;
    }

    public String getPcCurrencyNumber() {
        return pcCurrencyNumber;
    }

    public void setPcCurrencyNumber(String pcCurrencyNumber) {
        this.pcCurrencyNumber = pcCurrencyNumber;
    }

    /**
     * The conversion paths (org id, currency number) of the run.
     */
    public void setNowPaths(List<?> nowPaths) {
        // The list itself is kept, not a copy, so changes the caller makes to it later still show
        // up in toString.
        this.nowPaths = nowPaths;
    }

    public List<?> getNowPaths() {
        return nowPaths;
    }

    public void setCvtScope(String cvtScope) {
        this.cvtScope = cvtScope;
    }

    public String getCvtScope() {
        return cvtScope;
    }

    /**
     * Like nowPaths, the given map is stored as is and may be null.
     */
    public void setTmpscope(Map<?, ?> tmpscope) {
        this.tmpscope = tmpscope;
    }

    @SuppressWarnings("unchecked")
    public List<Long> getTempids() {
        // The cast is unchecked, so elements are not tested here; a list set with other element
        // types fails only when one of them is used as a Long.
        return (List<Long>) tempids;
    }

    /**
     * The template whose member scope (tmpscope) a merge by template works on.
     */
    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public Map<?, ?> getTmpscope() {
        return tmpscope;
    }

    public void setTempids(List<?> tempids) {
        this.tempids = tempids;
    }

    public DynamicObject[] getReports() {
        return reports;
    }

    public void setReports(DynamicObject[] reports) {
        this.reports = reports;
    }

    /**
     * The merge progress record (bcm_mergeprogressentity) the run reports to.
     */
    public long getProgressId() {
        return progressId;
    }

    public void setProgressId(long progressId) {
        this.progressId = progressId;
    }

    /**
     * The request as JSON.
     */
    @Override
    public String toString() {
        // A LinkedHashMap keeps the keys in the order they are put below; the 24 entries stay
        // within the resize threshold of a capacity of 32 (32 × 0.75 = 24).
        Map<String, Object> json = new LinkedHashMap<>(32);
        json.put("model", model);
        json.put("org", org);
        json.put("fy", fy);
        json.put("period", period);
        json.put("scenario", scenario);
        json.put("isCsl", isCsl);
        json.put("csl", csl);
        json.put("userId", userId);
        json.put("fromRpt", fromRpt);
        json.put("singleCalc", singleCalc);
        json.put("skipCheck", skipCheck);
        json.put("skipEcRule", skipEcRule);
        json.put("skipPcRule", skipPcRule);
        json.put("skipInvElim", skipInvElim);
        json.put("containNotMergeMember", containNotMergeMember);
        json.put("keepEntity", keepEntity);
        json.put("entryCtx", entryCtx);
        json.put("mergeSum", mergeSum);
        json.put("pcCurrencyNumber", pcCurrencyNumber);
        json.put("nowPaths", nowPaths);
        json.put("cvtScope", cvtScope);
        json.put("tmpscope", tmpscope);
        json.put("tempids", tempids);
        json.put("templateNumber", templateNumber);
        // reports and progressId are never put into the map, so they stay out of the request text
        // while remaining available through their getters.
        return JSON.toJSONString(json);
    }
}
