package kd.fi.bcm.business.invest.model;

import java.util.Map;

import kd.fi.bcm.business.papertemplate.PaperTemplateExportModel;

/**
 * An investment elimination paper template as an import file holds it.
 */
public class InvTemplate extends PaperTemplateExportModel {

    private static final long serialVersionUID = 1L;

    public InvTemplate(String number, String name, String versionNumber, Map<String, Object> values) {
        super(number, name, versionNumber, values);
    }
}
