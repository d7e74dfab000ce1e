package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Exports the import template of a model's public member mappings: one sheet per mapping entry of the model's
 * mapping set (bcm_bdmapping.entryentity), named by its name (its id when unnamed), with the columns of
 * PubMemberMapImportImp.
 */
public class PubMemberMapExportImp {

    public static final String SRC_NUMBER_HEAD = "srcmembnumber";
    public static final String SRC_NAME_HEAD = "srcmembname";
    public static final String TARG_NUMBER_HEAD = "targmembnumber";

    /** The mapping entries (id, cusname, dimension) of the model's mapping set. */
    public static List<DynamicObject> getMappingEntries(Long modelId) {
        DynamicObject set = BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
                "entryentity.id,entryentity.cusname,entryentity.dimension",
                new QFilter[]{new QFilter("model", "=", modelId)});
        return set == null ? new ArrayList<>() : new ArrayList<>(set.getDynamicObjectCollection("entryentity"));
    }

    public static String sheetName(DynamicObject entry) {
        String name = entry.getString("cusname");
        return name == null || name.trim().isEmpty() ? String.valueOf(entry.getLong("id")) : name;
    }

    public XSSFWorkbook exportTemplate(Long modelId) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        for (DynamicObject entry : getMappingEntries(modelId)) {
            XSSFSheet sheet = workbook.createSheet(sheetName(entry));
            XSSFRow head = sheet.createRow(0);
            head.createCell(0).setCellValue(SRC_NUMBER_HEAD);
            head.createCell(1).setCellValue(SRC_NAME_HEAD);
            head.createCell(2).setCellValue(TARG_NUMBER_HEAD);
        }
        return workbook;
    }
}
