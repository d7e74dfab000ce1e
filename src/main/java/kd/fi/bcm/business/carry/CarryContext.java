/*
 * Holds the fixed inputs of one carry-forward as a serializable value object: the model as id and
 * number, the report's dimensions as member numbers, and three copied sets of org, account and
 * change-type numbers. Both constructors end in the one that copies, and the getters hand out
 * those copies directly, so a caller changing them changes the context.
 */
package kd.fi.bcm.business.carry;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * What a carry-forward of a report works on: the model, the report's org, scenario, year, period
 * and currency (member numbers), the orgs whose data is carried, and the accounts and change types
 * carried.
 */
public class CarryContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final String modelNumber;
    private final String entity;
    private final String scene;
    private final String year;
    private final String period;
    private final String currency;
    private final Set<String> orgs;
    private final Set<String> accounts;
    private final Set<String> changeTypes;

    public CarryContext(Pair<Long, String> model, String entity, String scene, String year, String period, String currency,
            Set<String> orgs, Set<String> accounts, Set<String> changeTypes) {
        this.modelId = model.p1;
        this.modelNumber = model.p2;
        this.entity = entity;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.currency = currency;
        // Copies give the context sets the caller can no longer change; a null set throws
        // NullPointerException here, duplicates collapse and order is not kept.
        this.orgs = new HashSet<>(orgs);
        this.accounts = new HashSet<>(accounts);
        this.changeTypes = new HashSet<>(changeTypes);
    }

    public CarryContext(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> scene, Pair<Long, String> year,
            Pair<Long, String> period, Pair<Long, String> currency, Set<String> orgs, Set<String> accounts, Set<String> changeTypes) {
        // Only the number of each pair is kept and ids are dropped, so an entity pair (7, "E01")
        // is stored as "E01"; a null pair fails here.
        this(model, entity.p2, scene.p2, year.p2, period.p2, currency.p2, orgs, accounts, changeTypes);
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getEntity() {
        return entity;
    }

    public String getScene() {
        return scene;
    }

    public String getYear() {
        return year;
    }

    public String getPeriod() {
        return period;
    }

    public String getCurrency() {
        return currency;
    }

    public Set<String> getOrgs() {
        return orgs;
    }

    public Set<String> getAccounts() {
        return accounts;
    }

    public Set<String> getChangeTypes() {
        return changeTypes;
    }
}
