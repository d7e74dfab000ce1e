package kd.fi.bcm.business.innertrade.model;

import java.util.Map;

import kd.fi.bcm.business.papertemplate.PaperTemplateExportModel;

/**
 * An inner trade paper template as an import file holds it.
 */
public class IntrTemplate extends PaperTemplateExportModel {

    private static final long serialVersionUID = 1L;

    public IntrTemplate(String number, String name, String versionNumber, Map<String, Object> values) {
        super(number, name, versionNumber, values);
    }
}
