/*
 * Builds the workbook that DIDeriveRuleImportImp reads back. exportTemplate makes one sheet, named
 * after the rule entity, with the HEAD names in row 0; exportData reuses that template and writes
 * one row per rule from row 1 down. Cell positions follow HEAD's order, and the importer sizes and
 * reads its rows by the same array, so the two must change together.
 */
package kd.fi.bcm.formplugin.intergration.di.importexport;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.service.IDIExportService;

/**
 * Exports the special conversion (derive) rules of a data integration scheme (di_deriverule) to one sheet: a row
 * per rule with its number, name, status, catalog id and base fields (base data list numbers, comma separated).
 */
public class DIDeriveRuleExportImp implements IDIExportService {

    static final String RULE = "di_deriverule";
    /**
     * Index i here is cell i of every row, e.g. basefield is always cell 4.
     */
    static final String[] HEAD = {"number", "name", "status", "templatecatalog", "basefield"};

    @Override
    public XSSFWorkbook exportTemplate(Long schemeId) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFRow head = workbook.createSheet(RULE).createRow(0);
        for (int i = 0; i < HEAD.length; i++) {
            head.createCell(i).setCellValue(HEAD[i]);
        }
        return workbook;
    }

    @Override
    public XSSFWorkbook exportData(Long schemeId, Object[] ids) {
        // Rules are limited to the given scheme and the chosen ids and sorted by number, so the
        // rows come out in number order.
        XSSFWorkbook workbook = exportTemplate(schemeId);
        XSSFSheet sheet = workbook.getSheetAt(0);
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE, "number,name,status,templatecatalog,entryentity",
                new QFilter[]{new QFilter("scheme", "=", schemeId), new QFilter("id", "in", ids)}, "number");
        int r = 1;
        for (DynamicObject rule : rules) {
            XSSFRow row = sheet.createRow(r++);
            row.createCell(0).setCellValue(rule.getString("number"));
            row.createCell(1).setCellValue(rule.getString("name"));
            row.createCell(2).setCellValue(rule.getString("status"));
            DynamicObject catalog = rule.getDynamicObject("templatecatalog");
            // A rule without a catalog gets an empty cell, which the importer leaves unset on a
            // new rule and unchanged on an update.
            row.createCell(3).setCellValue(catalog == null ? "" : String.valueOf(catalog.getLong("id")));
            List<String> fields = new ArrayList<>(4);
            for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
                DynamicObject field = entry.getDynamicObject("basefield");
                if (field != null) {
                    fields.add(field.getString("number"));
                }
            }
            // Entries without a base field are skipped; e.g. base fields A01 and B02 give
            // "A01,B02", and none gives an empty cell.
            row.createCell(4).setCellValue(String.join(",", fields));
        }
        return workbook;
    }
}
