package kd.fi.bcm.business.adjust.model.scope;

import kd.fi.bcm.business.permission.cache.VersionParam;

/**
 * The conditions a member scope is resolved under: the scenario, year and period whose member
 * versions (of the intercompany and org dimensions) apply.
 */
public class FilterCondition {

    private VersionParam icVersionParam;

    public VersionParam getICVersionParam() {
        return icVersionParam;
    }

    public void setICVersionParam(VersionParam icVersionParam) {
        this.icVersionParam = icVersionParam;
    }
}
