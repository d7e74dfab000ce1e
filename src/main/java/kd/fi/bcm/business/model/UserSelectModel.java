/*
 * Carries a user's selection for a screen as a plain mutable holder with no checks or defaults.
 * Every selection field starts null and every flag starts false until a setter fills it. Members
 * are held as text rather than typed ids, so callers convert them. The config map and the
 * application enum ride along for the screen to read back.
 */
package kd.fi.bcm.business.model;

import java.util.Map;

import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * A user's last selection on the screens of an application (bcm_userselect): model, scenario,
 * year, period, org, currency and org view as member ids, plus screen settings (config).
 */
public class UserSelectModel {

    /**
     * Each of these holds a member id as text; none is parsed or checked here, so an empty or
     * non-numeric value passes through unchanged.
     */
    private String model;
    private String dmmodel;
    private String scene;
    private String year;
    private String period;
    private String org;
    private String currency;
    private String cslScheme;
    private String modifier;
    private String formid;
    /**
     * Stays null until setApplication is called; nothing here derives it from formid.
     */
    private ApplicationTypeEnum application;
    private boolean onlyModel;
    /**
     * Read by isSummury and written by setIsSummury, so callers setting it must use that setter
     * name.
     */
    private boolean isSummury;
    /**
     * Read and written through isSPConfig and setSPConfig; false until set.
     */
    private boolean spConfig;
    private Map<String, Object> config;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDmmodel() {
        return dmmodel;
    }

    public void setDmmodel(String dmmodel) {
        this.dmmodel = dmmodel;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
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

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCslScheme() {
        return cslScheme;
    }

    public void setCslScheme(String cslScheme) {
        this.cslScheme = cslScheme;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }

    public ApplicationTypeEnum getApplication() {
        return application;
    }

    public void setApplication(ApplicationTypeEnum application) {
        this.application = application;
    }

    public boolean isOnlyModel() {
        return onlyModel;
    }

    public void setOnlyModel(boolean onlyModel) {
        this.onlyModel = onlyModel;
    }

    public boolean isSummury() {
        return isSummury;
    }

    public void setIsSummury(boolean isSummury) {
        this.isSummury = isSummury;
    }

    /**
     * Whether the selected scenario limits its periods (the stored period must then be one of
     * them).
     */
    public boolean isSPConfig() {
        return spConfig;
    }

    public void setSPConfig(boolean spConfig) {
        this.spConfig = spConfig;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    /**
     * Keeps the caller's map itself, not a copy, so changes made through getConfig or to the
     * original map are seen by both; null is accepted and returned as is.
     */
    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }
}
