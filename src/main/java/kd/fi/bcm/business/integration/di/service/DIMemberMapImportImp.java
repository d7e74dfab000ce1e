/*
 * Reads each sheet of an uploaded workbook whose name matches a dimension mapping of the scheme,
 * optionally wipes that mapping's stored member mappings, and saves one member mapping per filled
 * row. Header and column order come from DIMemberMapExportImp, so the source cells come first and
 * the target cells after them. Failed rows are gathered in errorMsgs and saved rows are counted in
 * successCount; both accumulate across calls on one instance.
 */
package kd.fi.bcm.business.integration.di.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Imports the member mappings of a data integration scheme from the workbook of DIMemberMapExportImp into
 * bcm_isgroupmap (srctype "1"): a sheet per dimension mapping (by number), a row per mapping. With
 * deleteBeforeSave the stored mappings of an imported dimension mapping are removed first. A row fails when a
 * cell is empty or a target member is not in its dimension of the model.
 */
public class DIMemberMapImportImp implements IDIImportService {

    private static final String GROUP_MAP = "bcm_isgroupmap";

    /**
     * One ImportFailData per rejected row, with the sheet name and the 1-based row number.
     */
    private final List<Object> errorMsgs = new ArrayList<>(16);
    private int successCount;

    @Override
    public List<Object> getErrorMsgs() {
        return errorMsgs;
    }

    @Override
    public Integer getSuccessCount() {
        return successCount;
    }

    @Override
    public void importData(String url, Long schemeId, String modelNumber, List<Long> dimMappingIds,
            boolean deleteBeforeSave) {
        DataFormatter formatter = new DataFormatter();
        // Only dimension mappings that have source fields can match a sheet, the same set the
        // export writes.
        DynamicObject[] dimMappings = DIMemberMapExportImp.getDimMappings(schemeId);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                XSSFSheet sheet = workbook.getSheetAt(s);
                DynamicObject dimMapping = null;
                // When more than one candidate gives the same safe sheet name, the last one
                // passing the id check is taken.
                for (DynamicObject candidate : dimMappings) {
                    if (DIMemberMapExportImp.sheetName(candidate).equals(sheet.getSheetName())
                            && (dimMappingIds == null || chosen(dimMappingIds, candidate.getLong("id")))) {
                        dimMapping = candidate;
                    }
                }
                if (dimMapping == null) {
                    continue;
                }
                // The delete runs before any row of the sheet is read, so stored mappings go even
                // when every row of the sheet then fails.
                if (deleteBeforeSave) {
                    DeleteServiceHelper.delete(GROUP_MAP, new QFilter[]{new QFilter("dimmapid", "=",
                            dimMapping.getLong("id")), new QFilter("srctype", "=", "1")});
                }
                importSheet(sheet, schemeId, modelNumber, dimMapping, formatter);
            }
        } catch (IOException e) {
            // A file that cannot be read as xlsx ends the import with a business exception; rows
            // of sheets already processed stay saved.
            throw new KDBizException(e.getMessage());
        }
    }

    /** Whether the id is among the chosen ones (the dialog hands them as parsed from JSON: whole numbers of any size). */
    private static boolean chosen(List<?> dimMappingIds, long id) {
        // Compares by long value so Integer and Long entries both match; entries that are not
        // numbers never match.
        for (Object chosenId : dimMappingIds) {
            if (chosenId instanceof Number && ((Number) chosenId).longValue() == id) {
                return true;
            }
        }
        return false;
    }

    private void importSheet(XSSFSheet sheet, Long schemeId, String modelNumber, DynamicObject dimMapping,
            DataFormatter formatter) {
        List<String> head = DIMemberMapExportImp.header(dimMapping);
        int srcCount = DIMemberMapExportImp.sourceCount(dimMapping);
        DynamicObjectCollection srcDims = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tagDims = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        int seq = 0;
        // Row 0 is the header; getLastRowNum is inclusive, so the last row is read.
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            XSSFRow row = sheet.getRow(r);
            List<String> values = new ArrayList<>(head.size());
            for (int c = 0; c < head.size(); c++) {
                // Only the header's columns are read, and a missing row or cell counts as empty.
                values.add(row == null ? "" : formatter.formatCellValue(row.getCell(c)).trim());
            }
            // Blank rows are skipped without an error.
            if (values.stream().allMatch(String::isEmpty)) {
                continue;
            }
            // A partly filled row is rejected whole.
            if (values.stream().anyMatch(String::isEmpty)) {
                errorMsgs.add(new ImportFailData(sheet.getSheetName(), r + 1, "every source and target member is required"));
                continue;
            }
            DynamicObject groupMap = BusinessDataServiceHelper.newDynamicObject(GROUP_MAP);
            String error = null;
            DynamicObjectCollection tars = groupMap.getDynamicObjectCollection("isgrouptargmapentry");
            // Targets are checked before sources are added, and the loop stops at the first
            // unknown member, so a failing row adds nothing. Target t sits in column srcCount + t:
            // with two source fields the first target is column 2.
            for (int t = 0; t < tagDims.size() && error == null; t++) {
                DynamicObject tagDim = tagDims.get(t).getDynamicObject("tagdimension");
                String number = values.get(srcCount + t);
                // The member is looked up by number in the target dimension of the given model;
                // both null and the not-found node count as missing.
                IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, tagDim.getString("number"), number);
                if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
                    error = "target member " + number + " is not in dimension " + tagDim.getString("number");
                    continue;
                }
                DynamicObject tar = tars.addNew();
                tar.set("tardimension", tagDim.getLong("id"));
                tar.set("tarmembnumber", number);
                tar.set("tarmembname", member.getName());
                tar.set("tarmember", member.getId());
                tar.set("seq", t);
            }
            if (error != null) {
                errorMsgs.add(new ImportFailData(sheet.getSheetName(), r + 1, error));
                continue;
            }
            DynamicObjectCollection srcs = groupMap.getDynamicObjectCollection("isgroupsrcmapentry");
            for (int i = 0; i < srcCount; i++) {
                DynamicObject src = srcs.addNew();
                src.set("srcdimension", srcDims.get(i).getDynamicObject("srcdimension").getLong("id"));
                src.set("srcmembnumber", values.get(i));
                // The name of a source member is the cell text, the same as its number.
                src.set("srcmembname", values.get(i));
                src.set("isdynadim", 0);
                src.set("seq", i);
                src.set("scope", "1");
                src.set("priority", 0);
            }
            groupMap.set("schemeid", schemeId);
            groupMap.set("dimmapid", dimMapping.getLong("id"));
            groupMap.set("srctype", "1");
            groupMap.set("isdyna", 0);
            groupMap.set("level", 1000);
            groupMap.set("order", 1);
            groupMap.set("computeoprt", 1);
            // dseq restarts at 1 for each sheet and counts only saved rows: if only rows 2, 4 and
            // 5 are saved, they get 1, 2 and 3.
            groupMap.set("dseq", ++seq);
            groupMap.set("creator", RequestContext.get().getUserId());
            groupMap.set("createtime", TimeServiceHelper.now());
            // Each row is saved on its own, so rows before a failing or throwing one stay saved.
            SaveServiceHelper.save(new DynamicObject[]{groupMap});
            successCount++;
        }
    }
}
