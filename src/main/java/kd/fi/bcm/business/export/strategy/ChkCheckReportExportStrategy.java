/*
 * Turns the rows given in parameter exportDyns, as an array or a list, into a workbook through
 * NewExportUtil, using the entity name as the sheet name. The file name comes from parameter
 * fileName with any .xlsx ending removed, because NewExportUtil adds that ending itself.
 */
package kd.fi.bcm.business.export.strategy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.export.NewExportUtil;

/**
 * Exports check report rows (bcm_chkreport; parameter "exportDyns") to a workbook named by
 * parameter "fileName".
 */
public class ChkCheckReportExportStrategy implements IExportStrategy {

    @Override
    @SuppressWarnings("unchecked")
    public String export(String appId, Long id, String entityId, String entityName, Map<String, Object> params) {
        Object rows = params.get("exportDyns");
        // Any other value, null included, gives an empty array, so the workbook has one sheet with
        // an empty header row.
        DynamicObject[] dys = rows instanceof DynamicObject[] ? (DynamicObject[]) rows
                : rows instanceof List ? ((List<DynamicObject>) rows).toArray(new DynamicObject[0]) : new DynamicObject[0];
        String fileName = String.valueOf(params.getOrDefault("fileName", entityName));
        if (fileName.endsWith(".xlsx")) {
            fileName = fileName.substring(0, fileName.length() - ".xlsx".length());
        }
        return NewExportUtil.export(appId, dys, entityName, entityName, fileName);
    }
}
