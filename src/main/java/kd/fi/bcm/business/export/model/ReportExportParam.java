package kd.fi.bcm.business.export.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a report export covers, by member numbers: model, scenario, year, period, currency, the orgs and
 * templates, and the members of the other dimensions (dimension number -> member number).
 */
public class ReportExportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelNum;
    private String sceneNum;
    private String year;
    private String period;
    private String currency;
    private List<String> orgs = new ArrayList<>();
    private List<String> tmps = new ArrayList<>();
    private Map<String, String> dim2Mems = new HashMap<>();

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getSceneNum() {
        return sceneNum;
    }

    public void setSceneNum(String sceneNum) {
        this.sceneNum = sceneNum;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public List<String> getTmps() {
        return tmps;
    }

    public void setTmps(List<String> tmps) {
        this.tmps = tmps;
    }

    public Map<String, String> getDim2Mems() {
        return dim2Mems;
    }

    public void setDim2Mems(Map<String, String> dim2Mems) {
        this.dim2Mems = dim2Mems;
    }
}
