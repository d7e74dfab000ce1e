package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Exports the import template of a model's public member mappings: one sheet per mapping entry of the model's
 * mapping set (bcm_bdmapping.entryentity), named by its name (at most 31 characters; its id when unnamed, invalid or
 * taken), with the columns of PubMemberMapImportImp.
 */
public class PubMemberMapExportImp {

    public static final String SRC_NUMBER_HEAD = "srcmembnumber";
    public static final String SRC_NAME_HEAD = "srcmembname";
    public static final String TARG_NUMBER_HEAD = "targmembnumber";

    private final List<String> errors = new ArrayList<>(4);

    /** The mapping entries (id, cusname, dimension) of the model's mapping set. */
    public static List<DynamicObject> getMappingEntries(Long modelId) {
        DynamicObject set = BusinessDataServiceHelper.loadSingle("bcm_bdmapping",
                "entryentity.id,entryentity.cusname,entryentity.dimension",
                new QFilter[]{new QFilter("model", "=", modelId)});
        return set == null ? new ArrayList<>() : new ArrayList<>(set.getDynamicObjectCollection("entryentity"));
    }

    public static String sheetName(DynamicObject entry) {
        String name = entry.getString("cusname");
        // the workbook keeps at most 31 characters of a sheet name
        return name == null || name.trim().isEmpty() ? String.valueOf(entry.getLong("id")) : name.substring(0, Math.min(name.length(), 31));
    }

    private static String freeSheetName(XSSFWorkbook workbook, DynamicObject entry) {
        String name = sheetName(entry);
        try {
            WorkbookUtil.validateSheetName(name);
        } catch (IllegalArgumentException e) {
            return String.valueOf(entry.getLong("id"));
        }
        return workbook.getSheet(name) == null ? name : String.valueOf(entry.getLong("id"));
    }

    public XSSFWorkbook exportTemplate(Long modelId) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        for (DynamicObject entry : getMappingEntries(modelId)) {
            XSSFSheet sheet = workbook.createSheet(freeSheetName(workbook, entry));
            XSSFRow head = sheet.createRow(0);
            head.createCell(0).setCellValue(SRC_NUMBER_HEAD);
            head.createCell(1).setCellValue(SRC_NAME_HEAD);
            head.createCell(2).setCellValue(TARG_NUMBER_HEAD);
        }
        return workbook;
    }

    /**
     * The chosen mapping entries with their stored maps (bcm_issinglemap by pubmappingid, or by pubattrid for
     * type "attr"): a sheet per entry, a row per source member; a chosen id that is no mapping entry is reported
     * in getErrors.
     */
    public XSSFWorkbook exportData(List<Long> entryIds, String type) {
        String idField = "attr".equals(type) ? "pubattrid" : "pubmappingid";
        // the selection form hands the ids over as numbers read from its JSON answer
        List<Long> wanted = new ArrayList<>(entryIds.size());
        for (Object id : entryIds) {
            wanted.add(((Number) id).longValue());
        }
        XSSFWorkbook workbook = new XSSFWorkbook();
        DynamicObject[] sets = BusinessDataServiceHelper.load("bcm_bdmapping",
                "entryentity.id,entryentity.cusname,entryentity.dimension",
                new QFilter[]{new QFilter("entryentity.id", "in", wanted)});
        Set<Long> found = new HashSet<>(wanted.size());
        for (DynamicObject set : sets) {
            for (DynamicObject entry : set.getDynamicObjectCollection("entryentity")) {
                if (!wanted.contains(entry.getLong("id")) || !found.add(entry.getLong("id"))) {
                    continue;
                }
                XSSFSheet sheet = workbook.createSheet(freeSheetName(workbook, entry));
                XSSFRow head = sheet.createRow(0);
                head.createCell(0).setCellValue(SRC_NUMBER_HEAD);
                head.createCell(1).setCellValue(SRC_NAME_HEAD);
                head.createCell(2).setCellValue(TARG_NUMBER_HEAD);
                int r = 1;
                for (DynamicObject map : QueryServiceHelper.query("bcm_issinglemap",
                        "srcmembnumber,srcmembname,targmembnumber",
                        new QFilter[]{new QFilter(idField, "=", entry.getLong("id"))}, "srcmembnumber")) {
                    XSSFRow row = sheet.createRow(r++);
                    row.createCell(0).setCellValue(map.getString("srcmembnumber"));
                    row.createCell(1).setCellValue(map.getString("srcmembname"));
                    row.createCell(2).setCellValue(map.getString("targmembnumber"));
                }
            }
        }
        for (Long id : wanted) {
            if (!found.contains(id)) {
                errors.add("mapping " + id + " does not exist");
            }
        }
        return workbook;
    }

    public List<String> getErrors() {
        return errors;
    }
}
