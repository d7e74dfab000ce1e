package kd.fi.bcm.business.integrationnew.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * One data integration run: the model, scenario, year, period and currency (id and number each), the
 * (org, scheme) pairs to collect, the rate currencies of rate orgs and custom parameters.
 */
public class IntegrateEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Pair<Long, String> model;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    private final List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = new ArrayList<>(16);
    private final List<Pair<Long, String>> currency4Rate = new ArrayList<>(4);
    private final Map<String, Object> customParams = new LinkedHashMap<>(8);

    public void setModel(long id, String number) {
        model = Pair.onePair(id, number);
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setScene(long id, String number) {
        scene = Pair.onePair(id, number);
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public void setYear(long id, String number) {
        year = Pair.onePair(id, number);
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public void setPeriod(long id, String number) {
        period = Pair.onePair(id, number);
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public void setCurrency(long id, String number) {
        currency = Pair.onePair(id, number);
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    /** Adds an org to collect with a scheme. */
    public void addOrgSchemePair(long orgId, String orgNumber, long schemeId, String schemeNumber) {
        orgSchemePairs.add(Pair.onePair(Pair.onePair(orgId, orgNumber), Pair.onePair(schemeId, schemeNumber)));
    }

    /** (org id and number, scheme id and number), in the order added. */
    public List<Pair<Pair<Long, String>, Pair<Long, String>>> getOrgSchemePairs() {
        return orgSchemePairs;
    }

    /** The rate currencies (id, number) collected for rate orgs. */
    public List<Pair<Long, String>> getCurrency4Rate() {
        return currency4Rate;
    }

    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
