/*
 * Holds the fixed coordinates of a job as SimpleItem members and exposes their ids and numbers
 * through getters that read straight through to each item. Model, scenario, year and period are
 * final and set once through one of the two newOne factories. The org, org view (scheme) and org
 * list stay mutable and may be filled in later. Id getters unbox the SimpleItem's Long id.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fixed coordinates a job works on: model, scenario, year and period, and the organisation
 * (or organisations) and org view it applies to.
 */
public class FixedItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private final SimpleItem scenario;
    private final SimpleItem year;
    private final SimpleItem period;
    private SimpleItem org;
    private SimpleItem scheme;
    private List<SimpleItem> orgList = new ArrayList<>(0);

    /**
     * Private, so the newOne factories are the only way to build one; the four-argument factory
     * passes a null org.
     */
    private FixedItem(SimpleItem model, SimpleItem scenario, SimpleItem year, SimpleItem period, SimpleItem org) {
        this.model = model;
        this.scenario = scenario;
        this.year = year;
        this.period = period;
        this.org = org;
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem year, SimpleItem period) {
        return new FixedItem(model, scenario, year, period, null);
    }

    public static FixedItem newOne(SimpleItem model, SimpleItem scenario, SimpleItem year, SimpleItem period, SimpleItem org) {
        return new FixedItem(model, scenario, year, period, org);
    }

    /**
     * The SimpleItem id is a Long; a member built with a null id makes this unboxing throw
     * NullPointerException.
     */
    public long getModelId() {
        return model.getId();
    }

    public String getModelNum() {
        return model.getNumber();
    }

    public long getScenarioId() {
        return scenario.getId();
    }

    public String getScenarioNum() {
        return scenario.getNumber();
    }

    public long getFyId() {
        return year.getId();
    }

    public String getFyNum() {
        return year.getNumber();
    }

    public long getPeriodId() {
        return period.getId();
    }

    public String getPeriodNum() {
        return period.getNumber();
    }

    public SimpleItem getEntity() {
        return org;
    }

    /**
     * Returns 0 when no org is set, e.g. after the four-argument newOne and before any setOrg
     * call.
     */
    public long getEntityId() {
        return org == null ? 0L : org.getId();
    }

    public long getOrgId() {
        return getEntityId();
    }

    public void setOrg(SimpleItem org) {
        this.org = org;
    }

    public List<SimpleItem> getOrgList() {
        return orgList;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show through getOrgList; a null
     * passed here is kept as null.
     */
    public void setOrgList(List<SimpleItem> orgList) {
        this.orgList = orgList;
    }

    public SimpleItem getScheme() {
        return scheme;
    }

    public void setScheme(SimpleItem scheme) {
        this.scheme = scheme;
    }
}
