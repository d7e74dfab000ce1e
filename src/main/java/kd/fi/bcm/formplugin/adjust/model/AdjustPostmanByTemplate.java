package kd.fi.bcm.formplugin.adjust.model;

import kd.fi.bcm.formplugin.report.postman.ReportPostmanByTemplate;

/**
 * The tabs of the paper template editor: one template opened for each chosen org (org, report 0),
 * as a report sorted by template.
 */
public class AdjustPostmanByTemplate extends ReportPostmanByTemplate {

    private static final long serialVersionUID = 1L;

    public AdjustPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK, Object modelPK) {
        super(templatePK, scenarioPK, yearPK, periodPK, currencyPK, modelPK);
    }
}
