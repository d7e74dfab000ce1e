/*
 * Holds the state of one organisation's data collection run. The model, scenario, year, period and
 * organisation items are fixed when the context is built. The base org, dimension and clear-data
 * flags, the spread, the member maps, the template ids and the success, failure and tip counters
 * are set or read as the collection goes on. The context is Serializable, but the spread is not
 * carried across serialization.
 */
package kd.fi.bcm.spread.datacollect;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Context of one data collection for an organisation: model, scenario, year, period and
 * organisation, the templates collected with their view-point members, and the counts of
 * accounts collected, failed and logged as tips.
 */
public class OrgDCContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;

    private final SimpleItem scenario;

    private final SimpleItem fy;

    private final SimpleItem period;

    private final SimpleItem org;

    /**
     * Null until setBaseOrgId is called.
     */
    private Long baseOrgId;

    private boolean hasDim;

    private boolean needClearData;

    /**
     * Transient, so it is not written when the context is serialized; after deserialization it is
     * null until setSpreadManager is called again.
     */
    private transient SpreadManager spreadManager;

    private Map<Long, Map<String, String>> comMemMaps;

    private List<Long> allExcuteTempIds;

    /**
     * The three counters start at 0 as plain int fields.
     */
    private int successacctSum;

    private int failacctSum;

    private int tipLogSum;

    /**
     * The five items are kept as given; a null item makes its id getter throw
     * NullPointerException.
     */
    public OrgDCContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        this.model = model;
        this.scenario = scenario;
        this.fy = fy;
        this.period = period;
        this.org = org;
    }

    public Long getModelId() {
        return model.getId();
    }

    public Long getScenarioId() {
        return scenario.getId();
    }

    public Long getFyId() {
        return fy.getId();
    }

    public Long getPeriodId() {
        return period.getId();
    }

    public Long getBaseOrgId() {
        return baseOrgId;
    }

    public void setBaseOrgId(Long baseOrgId) {
        this.baseOrgId = baseOrgId;
    }

    public void setHasDim(boolean hasDim) {
        this.hasDim = hasDim;
    }

    public void setNeedClearData(boolean needClearData) {
        this.needClearData = needClearData;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public void setComMemMaps(Map<Long, Map<String, String>> comMemMaps) {
        this.comMemMaps = comMemMaps;
    }

    public void setAllExcuteTempIds(List<Long> allExcuteTempIds) {
        this.allExcuteTempIds = allExcuteTempIds;
    }

    /**
     * Returns the held list itself, so a caller's changes to it show in this context.
     */
    public List<Long> getAllExcuteTempIds() {
        return allExcuteTempIds;
    }

    public int getSuccessacctSum() {
        return successacctSum;
    }

    /**
     * Replaces the count rather than adding to it, so a caller adds by reading getSuccessacctSum
     * first.
     */
    public void setSuccessacctSum(int successacctSum) {
        this.successacctSum = successacctSum;
    }

    public int getFailacctSum() {
        return failacctSum;
    }

    public void setFailacctSum(int failacctSum) {
        this.failacctSum = failacctSum;
    }

    public int getTipLogSum() {
        return tipLogSum;
    }
}
