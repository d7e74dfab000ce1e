// Stand-in for the application's formula calculation engine (kd.fi.bcm.business.formula): the context a sheet's
// formulas are calculated in (model, org, year, period, scenario, currency and free properties).
package kd.fi.bcm.business.formula.calculate.ctx;

public interface ICalContext {

    String getModelNumber();

    String getOrgNumber();

    String getYear();

    String getPeriod();

    String getScenario();

    String getCurrency();

    void setProperty(String key, Object value);

    Object getProperty(String key);
}
