package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports the import template of the member mappings of a model's formula dimension mappings: one sheet per
 * dimension mapping (bcm_dimensionmapnew), named by its mark code, with the columns of MemberMappingImportImpl.
 */
public class MemberMappingExportImpl {

    private final List<String> errors = new ArrayList<>(4);

    /** Header of the source member column. */
    public static final String SOURCE_HEAD = "asstmember";
    /** Header of the target (model) member column. */
    public static final String TARGET_HEAD = "bcmmember";

    /** The dimension mappings of the model for the data source ("1": isfloat 0, 1, 2; else 3), by mark code. */
    public static DynamicObject[] getDimMappings(Long modelId, String datasource) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isfloat", "in", "1".equals(datasource) ? new String[]{"0", "1", "2"} : new String[]{"3"});
        return QueryServiceHelper.query("bcm_dimensionmapnew", "id,markcode,dimension.number", new QFilter[]{filter},
                "markcode").toArray(new DynamicObject[0]);
    }

    /** The sheet name of a dimension mapping: its mark code, or its id when it has none. */
    public static String sheetName(DynamicObject dimMapping) {
        String markCode = dimMapping.getString("markcode");
        return markCode == null || markCode.trim().isEmpty() ? String.valueOf(dimMapping.getLong("id")) : markCode;
    }

    public XSSFWorkbook exportTemplate(Long modelId, String datasource) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        for (DynamicObject dimMapping : getDimMappings(modelId, datasource)) {
            XSSFSheet sheet = workbook.createSheet(sheetName(dimMapping));
            XSSFRow head = sheet.createRow(0);
            head.createCell(0).setCellValue(SOURCE_HEAD);
            head.createCell(1).setCellValue(TARGET_HEAD);
        }
        return workbook;
    }

    /**
     * The chosen dimension mappings of the model with their member mappings (bcm_membermapentity): a sheet per
     * mapping, a row per mapped source member; a chosen id that is no dimension mapping of the model is reported
     * in getErrors.
     */
    public XSSFWorkbook exportData(long modelId, List<Long> dimMapIds) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Set<Long> found = new HashSet<>(dimMapIds.size());
        for (DynamicObject dimMapping : QueryServiceHelper.query("bcm_dimensionmapnew", "id,markcode",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", dimMapIds)}, "markcode")) {
            found.add(dimMapping.getLong("id"));
            XSSFSheet sheet = workbook.createSheet(sheetName(dimMapping));
            XSSFRow head = sheet.createRow(0);
            head.createCell(0).setCellValue(SOURCE_HEAD);
            head.createCell(1).setCellValue(TARGET_HEAD);
            int r = 1;
            for (DynamicObject mapping : QueryServiceHelper.query("bcm_membermapentity", "asstmember,bcmmember",
                    new QFilter[]{new QFilter("dimmapid", "=", dimMapping.getLong("id"))}, "asstmember")) {
                XSSFRow row = sheet.createRow(r++);
                row.createCell(0).setCellValue(mapping.getString("asstmember"));
                row.createCell(1).setCellValue(mapping.getString("bcmmember"));
            }
        }
        for (Long id : dimMapIds) {
            if (!found.contains(id)) {
                errors.add("dimension mapping " + id + " does not exist");
            }
        }
        return workbook;
    }

    public List<String> getErrors() {
        return errors;
    }
}
