package kd.fi.bcm.business.integrationnew.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.model.ImportFailData;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Imports member mappings (bcm_membermapentity: dimmapid, model, bcmdim, bcmmember, asstmember, formula) from
 * the workbook of MemberMappingExportImpl: each sheet named by a chosen dimension mapping's mark code, rows of
 * source member and target member. A row replaces the stored mapping of its source member; a row whose target
 * member is not in the mapping's dimension fails.
 */
public class MemberMappingImportImpl {

    private static final String FORMULA = "acct,acctcf,acctage";

    private final List<Object> errorMsgs = new ArrayList<>(16);
    private int successCount;

    public List<Object> getErrorMsgs() {
        return errorMsgs;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    /**
     * url: the uploaded file (in the temporary file cache); selectedIds: the dimension mappings to import; allIds:
     * those the user may see. A sheet naming a mapping outside selectedIds is reported only when the user chose the
     * mappings (isManualSelect).
     */
    public void importData(String url, List<Long> selectedIds, List<Long> allIds, Long modelId,
            boolean isManualSelect) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        List<DynamicObject> dimMappings = new ArrayList<>(QueryServiceHelper.query("bcm_dimensionmapnew",
                "id,markcode,dimension,dimension.number", new QFilter[]{new QFilter("id", "in", allIds)}));
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                XSSFSheet sheet = workbook.getSheetAt(s);
                DynamicObject dimMapping = null;
                for (DynamicObject candidate : dimMappings) {
                    if (MemberMappingExportImpl.sheetName(candidate).equals(sheet.getSheetName())) {
                        dimMapping = candidate;
                    }
                }
                if (dimMapping == null || !isChosen(selectedIds, dimMapping.getLong("id"))) {
                    if (isManualSelect || dimMapping == null) {
                        errorMsgs.add(new ImportFailData(sheet.getSheetName(), 1, "no chosen dimension mapping"));
                    }
                    continue;
                }
                importSheet(sheet, dimMapping, modelId, modelNumber, formatter);
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** Whether the id is a chosen one: the dialog hands the ids it parsed from its page cache (Integer or Long). */
    private static boolean isChosen(List<Long> selectedIds, long id) {
        for (Object chosen : selectedIds) {
            if (chosen instanceof Number && ((Number) chosen).longValue() == id) {
                return true;
            }
        }
        return false;
    }

    private void importSheet(XSSFSheet sheet, DynamicObject dimMapping, long modelId, String modelNumber,
            DataFormatter formatter) {
        long dimMapId = dimMapping.getLong("id");
        String dimNumber = dimMapping.getString("dimension.number");
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            XSSFRow row = sheet.getRow(r);
            String source = row == null ? "" : formatter.formatCellValue(row.getCell(0)).trim();
            String target = row == null ? "" : formatter.formatCellValue(row.getCell(1)).trim();
            if (source.isEmpty() && target.isEmpty()) {
                continue;
            }
            if (source.isEmpty() || target.isEmpty()) {
                errorMsgs.add(new ImportFailData(sheet.getSheetName(), r + 1, "source and target member are required"));
                continue;
            }
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, dimNumber, target);
            if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
                errorMsgs.add(new ImportFailData(sheet.getSheetName(), r + 1, "target member " + target
                        + " is not in dimension " + dimNumber));
                continue;
            }
            QFilter same = new QFilter("dimmapid", "=", dimMapId);
            same.and("asstmember", "=", source);
            DeleteServiceHelper.delete("bcm_membermapentity", new QFilter[]{same});
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_membermapentity");
            mapping.set("dimmapid", dimMapId);
            mapping.set("model", modelId);
            mapping.set("bcmdim", dimMapping.get("dimension"));
            mapping.set("bcmmember", target);
            mapping.set("asstmember", source);
            mapping.set("formula", FORMULA);
            SaveServiceHelper.save(new DynamicObject[]{mapping});
            successCount++;
        }
    }
}
