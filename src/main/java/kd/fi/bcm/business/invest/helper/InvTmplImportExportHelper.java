package kd.fi.bcm.business.invest.helper;

import java.util.Map;

import kd.fi.bcm.business.invest.model.InvTemplate;
import kd.fi.bcm.business.papertemplate.PaperTmplImportResult;
import kd.fi.bcm.business.papertemplate.PaperTmplImporter;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;

/**
 * Import of investment elimination paper templates.
 */
public class InvTmplImportExportHelper {

    private InvTmplImportExportHelper() {
    }

    /**
     * Imports the investment elimination templates of the file's text into the catalog of the model, for the
     * scenario; numberMap gives a template's new number by "number_version".
     */
    public static PaperTmplImportResult importTmpls(long modelId, Long sceneId, Long catalogId, String content,
            Map<String, String> numberMap) {
        return PaperTmplImporter.importTmpls(modelId, sceneId, catalogId, content, numberMap, InvTemplate.class,
                TemplateCatalogEnum.INVELIM);
    }
}
