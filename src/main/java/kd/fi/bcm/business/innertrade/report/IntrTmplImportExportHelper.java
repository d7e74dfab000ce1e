package kd.fi.bcm.business.innertrade.report;

import java.util.Map;

import kd.fi.bcm.business.innertrade.model.IntrTemplate;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;
import kd.fi.bcm.business.papertemplate.PaperTmplImporter;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;

/**
 * Import of inner trade paper templates.
 */
public class IntrTmplImportExportHelper {

    private IntrTmplImportExportHelper() {
    }

    /**
     * Imports the inner trade templates of the file's text into the catalog of the model, for the scenario;
     * numberMap gives a template's new number by "number_version".
     */
    public static PaperTmplImportResult importTmpls(long modelId, Long sceneId, Long catalogId, String content,
            Map<String, String> numberMap) {
        return PaperTmplImporter.importTmpls(modelId, sceneId, catalogId, content, numberMap, IntrTemplate.class,
                TemplateCatalogEnum.INNERTRADE);
    }
}
