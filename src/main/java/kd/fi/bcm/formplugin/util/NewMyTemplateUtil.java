package kd.fi.bcm.formplugin.util;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * "My templates" of the newer kind: an organisation's own template (bcm_orgrpttemplate) with the
 * cell formulas (bcm_cellformula) and cell locks (bcm_mytemplate_celllock) it puts on a report
 * template.
 */
public final class NewMyTemplateUtil {

    private NewMyTemplateUtil() {
    }

    /**
     * Deletes every organisation's own template of the model's templates, with their cell
     * formulas and cell locks.
     */
    public static void clearAllMytemplateRecords(Long modelId, List<Object> templateIds) {
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("template", "in", templateIds)};
        DeleteServiceHelper.delete("bcm_cellformula", filters);
        DeleteServiceHelper.delete("bcm_mytemplate_celllock", filters);
        DeleteServiceHelper.delete("bcm_orgrpttemplate", filters);
    }
}
