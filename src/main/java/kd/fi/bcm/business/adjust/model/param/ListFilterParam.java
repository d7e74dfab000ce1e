/*
 * Mutable carrier of the adjustment list query: the model, scheme, scenario, year and period ids,
 * the resolved org ids, the catalog, org tree type, order and extra filters. Setters store values
 * as given, without copying. The only logic is isEmpty, which treats a 0 id as unset.
 */
package kd.fi.bcm.business.adjust.model.param;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * What the adjustment list shows: the model, scheme, scenario, year and period, the resolved orgs
 * of the selected org range, the selected catalog, the org tree type, the order and any further
 * filters.
 */
public class ListFilterParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive ids default to 0, which isEmpty reads as not chosen.
     */
    private long modelId;
    private long cslId;
    private long fyId;
    private long scenarioId;
    private long periodId;
    /**
     * Defaults to null and is stored without copying. Callers must handle null as well as an empty
     * set.
     */
    private Set<Long> resolveScopeOrgIds;
    private String caltlogId;
    private String showorgtype;
    private String orderBy;
    /**
     * Null until set; nothing replaces it with an empty list.
     */
    private List<QFilter> extFilterList;

    /**
     * Without a model, scenario, year or period there is nothing to list.
     */
    public boolean isEmpty() {
        // Only these four ids are checked, so a missing scheme (cslId 0) or an empty org set still
        // counts as something to list. Model 5, scenario 7, year 9 and period 0 gives true.
        return modelId == 0 || scenarioId == 0 || fyId == 0 || periodId == 0;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getCslId() {
        return cslId;
    }

    public void setCslId(long cslId) {
        this.cslId = cslId;
    }

    public long getFyId() {
        return fyId;
    }

    public void setFyId(long fyId) {
        this.fyId = fyId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getResolveScopeOrgIds() {
        return resolveScopeOrgIds;
    }

    public void setResolveScopeOrgIds(Set<Long> resolveScopeOrgIds) {
        this.resolveScopeOrgIds = resolveScopeOrgIds;
    }

    public String getCaltlogId() {
        return caltlogId;
    }

    public void setCaltlogId(String caltlogId) {
        this.caltlogId = caltlogId;
    }

    public String getShoworgtype() {
        return showorgtype;
    }

    public void setShoworgtype(String showorgtype) {
        this.showorgtype = showorgtype;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public List<QFilter> getExtFilterList() {
        return extFilterList;
    }

    public void setExtFilterList(List<QFilter> extFilterList) {
        this.extFilterList = extFilterList;
    }
}
