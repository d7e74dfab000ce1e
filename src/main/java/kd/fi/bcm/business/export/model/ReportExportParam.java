package kd.fi.bcm.business.export.model;

import java.io.Serializable;

/**
 * What a report export covers, by member numbers (model, scenario, year, period, currency, the orgs and templates,
 * and the members of the other dimensions): the open API's request body under the name the print service uses.
 */
public class ReportExportParam extends kd.fi.bcm.formplugin.report.export.util.ReportExportParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
