package kd.fi.bcm.business.adjust.operation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;

import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * What an operation on adjustment entries works in: the model, scenario, year and period, the
 * model's dimensions, and values the caller hands down (e.g. the process and merge node of the
 * adjustment being handled).
 */
public class AdjustOperationContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private long modelId;
    private long scenarioId;
    private long fyId;
    private long periodId;
    private transient SchemeContext sctx;
    private final Multimap<String, Object> userObject = ArrayListMultimap.create();

    public AdjustOperationContext() {
    }

    /** An operation in the model, before a scenario, year and period are known. */
    public AdjustOperationContext(long modelId) {
        this.modelId = modelId;
    }

    /** An operation in the model's scenario, year and period. */
    public AdjustOperationContext(long modelId, Long scenarioId, Long fyId, Long periodId) {
        this.modelId = modelId;
        setScenarioId(scenarioId);
        setFyId(fyId);
        setPeriodId(periodId);
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        if (modelId == null || modelId != this.modelId) {
            sctx = null;
        }
        this.modelId = modelId == null ? 0L : modelId;
    }

    public String getModelNum() {
        return MemberReader.findModelNumberById(modelId);
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId == null ? 0L : scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    public void setFyId(Long fyId) {
        this.fyId = fyId == null ? 0L : fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId == null ? 0L : periodId;
    }

    /**
     * The model's dimensions.
     */
    public SchemeContext getSctx() {
        if (sctx == null) {
            sctx = SchemeContext.getInstanceThreadCahce(modelId);
        }
        return sctx;
    }

    public Multimap<String, Object> getUserObject() {
        return userObject;
    }

    /**
     * The last value handed down under the key, or null.
     */
    public Object getProperty(String key) {
        List<Object> values = new ArrayList<>(userObject.get(key));
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    public void addUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    private Long cslId;

    private AdjustDataSaveParam dataSaveParam;

    /** Whether the operation comes from the Excel add-in (EPM client). */
    private boolean fromEmpClient;

    /** The consolidation scheme (org view) the operation runs in, 0 when none. */
    public long getCslId() {
        return cslId == null ? 0L : cslId;
    }

    public void setCslId(Long cslId) {
        this.cslId = cslId;
    }

    /** The number of the year member. */
    public String getFyNum() {
        return MemberReader.findMemberById(modelId, MemberReader.YEAR, fyId).getNumber();
    }

    /** The number of the period member. */
    public String getPeriodNum() {
        return MemberReader.findMemberById(modelId, MemberReader.PERIOD, periodId).getNumber();
    }

    /** The batch save / continue options chosen for the operation. */
    public AdjustDataSaveParam getDataSaveParam() {
        return dataSaveParam;
    }

    public void setDataSaveParam(AdjustDataSaveParam dataSaveParam) {
        this.dataSaveParam = dataSaveParam;
    }

    public boolean isFromEmpClient() {
        return fromEmpClient;
    }

    public void setFromEmpClient(boolean fromEmpClient) {
        this.fromEmpClient = fromEmpClient;
    }
}
