// Stand-in for the application's formula calculation engine (kd.fi.bcm.business.formula): the calculation context of
// one report (model, org, year, period, scenario, currency numbers) with its free properties.
package kd.fi.bcm.business.formula.calculate.ctx;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

public class CalContext implements ICalContext, Serializable {

    private final String modelNumber;
    private final String orgNumber;
    private final String year;
    private final String period;
    private final String scenario;
    private final String currency;
    private final Map<String, Object> properties = new HashMap<>(16);
    private String process;
    private List<Pair<String, Long>> orgs = Collections.emptyList();

    public CalContext(String modelNumber, String orgNumber, String year, String period, String scenario) {
        this(modelNumber, orgNumber, year, period, scenario, null);
    }

    /** The context of the model at the year, period and scenario given by member ids (no org). */
    public CalContext(String modelNumber, Long modelId, Long yearId, Long periodId, Long scenarioId) {
        this(modelNumber, null, MemberReader.findFyMemberById(modelNumber, yearId).getNumber(),
                MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber(),
                MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber(), null);
    }

    public CalContext(String modelNumber, String orgNumber, String year, String period, String scenario,
            String currency) {
        this.modelNumber = modelNumber;
        this.orgNumber = orgNumber;
        this.year = year;
        this.period = period;
        this.scenario = scenario;
        this.currency = currency;
    }

    /**
     * The context of several orgs (number, id) of one process at the year, period and scenario (numbers).
     * Period and scenario come as a variable argument (period, scenario) so that a call of six values with
     * null for the orgs goes to the plain six-text constructor.
     */
    public CalContext(String modelNumber, String process, List<Pair<String, Long>> orgs,
            String year, String... periodAndScenario) {
        this(modelNumber, null, year, periodAndScenario.length > 0 ? periodAndScenario[0] : null,
                periodAndScenario.length > 1 ? periodAndScenario[1] : null, null);
        this.process = process;
        this.orgs = orgs;
    }

    public String getProcess() {
        return process;
    }

    public List<Pair<String, Long>> getOrgs() {
        return orgs;
    }

    @Override
    public String getModelNumber() {
        return modelNumber;
    }

    @Override
    public String getOrgNumber() {
        return orgNumber;
    }

    @Override
    public String getYear() {
        return year;
    }

    @Override
    public String getPeriod() {
        return period;
    }

    @Override
    public String getScenario() {
        return scenario;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }
}
