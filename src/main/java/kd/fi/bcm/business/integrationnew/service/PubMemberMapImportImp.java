/*
 * Imports member mappings from an uploaded workbook, read from the temp file cache, into
 * bcm_issinglemap rows. importData matches each sheet to one chosen mapping entry and, when asked,
 * clears that entry's stored rows first. It then hands the sheet to importSheet, which checks each
 * row and replaces the stored mapping of that source number. Rejected rows and sheets go into
 * errorMsgs as ImportFailData, and saved rows are counted in successCount. Neither is reset, so
 * both accumulate over repeated importData calls on the same instance.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.cache.CacheFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.model.ImportFailData;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Imports public member mappings (bcm_issinglemap: pubmappingid, or pubattrid for attribute mappings when
 * fromType is "attr"; srcmembnumber, srcmembname, targmembnumber, targmembid, targmembname, scope) from the
 * workbook of PubMemberMapExportImp. With deleteBeforeSave the stored mappings of an imported sheet's entry are
 * removed first; otherwise a row replaces the stored mapping of its source member. A row whose target member (for
 * an attribute mapping: target attribute) is not in the entry's dimension fails.
 */
public class PubMemberMapImportImp {

    private static final String SINGLE_MAP = "bcm_issinglemap";
    private static final String ATTR = "attr";

    private final List<Object> errorMsgs = new ArrayList<>(16);
    private int successCount;

    public List<Object> getErrorMsgs() {
        return errorMsgs;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void importData(String url, List<Long> entryIds, boolean deleteBeforeSave, Long modelId, String fromType) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // The key column chosen here links a mapping row to its entry; the same column is used for
        // the bulk delete, the per-row delete and the saved row, so all three stay consistent.
        String idField = ATTR.equals(fromType) ? "pubattrid" : "pubmappingid";
        List<DynamicObject> entries = PubMemberMapExportImp.getMappingEntries(modelId);
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                XSSFSheet sheet = workbook.getSheetAt(s);
                DynamicObject entry = null;
                // The loop does not break, so when several entries match a sheet, the last one in
                // entries wins; for example, a sheet named "123" that matches one entry's sheet
                // name and another entry's id 123.
                for (DynamicObject candidate : entries) {
                    // a name that is no valid or free sheet name was exported as the entry's id
                    if ((PubMemberMapExportImp.sheetName(candidate).equals(sheet.getSheetName())
                            || String.valueOf(candidate.getLong("id")).equals(sheet.getSheetName()))
                            && chosen(entryIds, candidate.getLong("id"))) {
                        entry = candidate;
                    }
                }
                // A sheet with no matching chosen entry is reported once, at row 1, and none of
                // its rows are read.
                if (entry == null) {
                    errorMsgs.add(new ImportFailData(sheet.getSheetName(), 1, "no chosen mapping"));
                    continue;
                }
                if (deleteBeforeSave) {
                    // The delete runs before any row is checked, so a sheet whose rows all fail
                    // still loses the entry's stored mappings.
                    DeleteServiceHelper.delete(SINGLE_MAP, new QFilter[]{new QFilter(idField, "=", entry.getLong("id"))});
                }
                importSheet(sheet, entry, idField, modelNumber, formatter);
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Whether the id is among the chosen ones (the dialog hands them as parsed from JSON: whole numbers of any size). */
    private static boolean chosen(List<?> entryIds, long id) {
        for (Object chosenId : entryIds) {
            // Any Number type is compared through longValue, so Integer 5 and Long 5 both match id
            // 5; a String such as "5" never matches.
            if (chosenId instanceof Number && ((Number) chosenId).longValue() == id) {
                return true;
            }
        }
        return false;
    }

    private void importSheet(XSSFSheet sheet, DynamicObject entry, String idField, String modelNumber,
            DataFormatter formatter) {
        long entryId = entry.getLong("id");
        DynamicObject dimension = entry.getDynamicObject("dimension");
        String dimNumber = dimension == null ? null : dimension.getString("number");
        // an attribute mapping maps onto the attributes (fields) of the dimension's members, as the attribute sheet does
        Map<String, String> attributes = "pubattrid".equals(idField) && dimNumber != null
                ? IntegrationUtil.getAttrMapByEntityNumber(
                        MemberReader.getEntityNumberByDim(modelNumber, dimNumber)) : null;
        // Row 0 is the header. getLastRowNum is zero-based, so the bound is inclusive. Errors
        // report r + 1, the row number a user sees: r = 1 is reported as row 2.
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            XSSFRow row = sheet.getRow(r);
            // DataFormatter returns the cell's displayed text, so a numeric cell shown as 1001
            // yields "1001". A missing row reads as blank in all three columns.
            String srcNumber = row == null ? "" : formatter.formatCellValue(row.getCell(0)).trim();
            String srcName = row == null ? "" : formatter.formatCellValue(row.getCell(1)).trim();
            String targNumber = row == null ? "" : formatter.formatCellValue(row.getCell(2)).trim();
            // A row with both numbers blank is skipped silently; a row with only one of them
            // filled is reported.
            if (srcNumber.isEmpty() && targNumber.isEmpty()) {
                continue;
            }
            if (srcNumber.isEmpty() || targNumber.isEmpty()) {
                errorMsgs.add(new ImportFailData(sheet.getSheetName(), r + 1, "source and target member are required"));
                continue;
            }
            // attributes is non-null only for attribute mappings whose entry has a dimension. Its
            // keys are field names, and targNumber must equal one of them exactly.
            if (attributes != null && !attributes.containsKey(targNumber)) {
                errorMsgs.add(new ImportFailData(sheet.getSheetName(), r + 1, "target attribute " + targNumber
                        + " is not in dimension " + dimNumber));
                continue;
            }
            // Without a dimension, attributes is null and target is null, so the row fails the
            // next check with "dimension null" in its message.
            IDNumberTreeNode target = dimNumber == null || attributes != null ? null
                    : MemberReader.findMemberByNumber(modelNumber, dimNumber, targNumber);
            if (attributes == null && (target == null || target == IDNumberTreeNode.NotFoundTreeNode)) {
                errorMsgs.add(new ImportFailData(sheet.getSheetName(), r + 1, "target member " + targNumber
                        + " is not in dimension " + dimNumber));
                continue;
            }
            // Deleting by entry and source number makes a later sheet row with the same source
            // replace an earlier one; both rows still add to successCount.
            QFilter same = new QFilter(idField, "=", entryId);
            same.and("srcmembnumber", "=", srcNumber);
            DeleteServiceHelper.delete(SINGLE_MAP, new QFilter[]{same});
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(SINGLE_MAP);
            mapping.set(idField, entryId);
            mapping.set("srcmembnumber", srcNumber);
            mapping.set("srcmembname", srcName);
            mapping.set("targmembnumber", targNumber);
            // An attribute target has no member, so 0 is stored as its id and the field's display
            // name as its name.
            mapping.set("targmembid", attributes != null ? Long.valueOf(0L) : target.getBaseTreeNode().getId());
            mapping.set("targmembname", attributes != null ? attributes.get(targNumber) : target.getName());
            mapping.set("scope", "1");
            mapping.set("creator", RequestContext.get().getUserId());
            mapping.set("createtime", TimeServiceHelper.now());
            DynamicObjectCollection singleEntries = mapping.getDynamicObjectCollection("issinglemapentry");
            // The null check lets the row save even when the entity has no issinglemapentry
            // collection.
            if (singleEntries != null) {
                DynamicObject single = singleEntries.addNew();
                single.set("srcmemnumber", srcNumber);
                single.set("seq", 0);
            }
            // Each row is saved on its own, right after its delete.
            SaveServiceHelper.save(new DynamicObject[]{mapping});
            successCount++;
        }
    }
}
