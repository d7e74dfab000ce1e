package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Exports the member mappings (bcm_isgroupmap, srctype "1") of a data integration scheme: one sheet per dimension
 * mapping (bcm_isdimmap), named by its number, with a column per source field (base data list number) and then
 * per target dimension number; a row per member mapping with its source and target member numbers.
 */
public class DIMemberMapExportImp implements IDIExportService {

    /** The dimension mappings of the scheme that have source fields, by number. */
    static DynamicObject[] getDimMappings(Long schemeId) {
        return Arrays.stream(BusinessDataServiceHelper.load("bcm_isdimmap", "id,number,isdimmapsrcentry,isdimmaptargentry",
                new QFilter[]{new QFilter("scheme", "=", schemeId)}, "number"))
                .filter(m -> !m.getDynamicObjectCollection("isdimmapsrcentry").isEmpty()).toArray(DynamicObject[]::new);
    }

    static String sheetName(DynamicObject dimMapping) {
        return WorkbookUtil.createSafeSheetName(dimMapping.getString("number"));
    }

    /** Source field numbers, then target dimension numbers of the dimension mapping. */
    static List<String> header(DynamicObject dimMapping) {
        List<String> head = new ArrayList<>(8);
        dimMapping.getDynamicObjectCollection("isdimmapsrcentry").forEach(s -> head.add(
                s.getDynamicObject("srcdimension").getString("number")));
        dimMapping.getDynamicObjectCollection("isdimmaptargentry").forEach(t -> head.add(
                t.getDynamicObject("tagdimension").getString("number")));
        return head;
    }

    static int sourceCount(DynamicObject dimMapping) {
        return dimMapping.getDynamicObjectCollection("isdimmapsrcentry").size();
    }

    @Override
    public XSSFWorkbook exportTemplate(Long schemeId) {
        return exportData(schemeId, new Object[0]);
    }

    /** The template with the member mappings of the given dimension mappings. */
    @Override
    public XSSFWorkbook exportData(Long schemeId, Object[] ids) {
        Set<Long> chosen = new HashSet<>(16);
        Arrays.stream(ids).forEach(id -> chosen.add(Long.valueOf(id.toString())));
        XSSFWorkbook workbook = new XSSFWorkbook();
        for (DynamicObject dimMapping : getDimMappings(schemeId)) {
            XSSFSheet sheet = workbook.createSheet(sheetName(dimMapping));
            List<String> head = header(dimMapping);
            XSSFRow headRow = sheet.createRow(0);
            for (int i = 0; i < head.size(); i++) {
                headRow.createCell(i).setCellValue(head.get(i));
            }
            if (!chosen.contains(dimMapping.getLong("id"))) {
                continue;
            }
            int r = 1;
            for (DynamicObject groupMap : BusinessDataServiceHelper.load("bcm_isgroupmap",
                    "isgroupsrcmapentry,isgrouptargmapentry", new QFilter[]{new QFilter("dimmapid", "=",
                            dimMapping.getLong("id")), new QFilter("srctype", "=", "1")}, "dseq")) {
                XSSFRow row = sheet.createRow(r++);
                for (DynamicObject src : groupMap.getDynamicObjectCollection("isgroupsrcmapentry")) {
                    DynamicObject srcDim = BusinessDataServiceHelper.loadSingleFromCache(src.getLong("srcdimension"),
                            "bcm_isbaseentlist");
                    row.createCell(head.indexOf(srcDim.getString("number"))).setCellValue(src.getString("srcmembnumber"));
                }
                for (DynamicObject tar : groupMap.getDynamicObjectCollection("isgrouptargmapentry")) {
                    int col = head.lastIndexOf(MemberReader.getDimensionNumById(tar.getLong("tardimension")));
                    if (col >= 0) {
                        row.createCell(col).setCellValue(tar.getString("tarmembnumber"));
                    }
                }
            }
        }
        return workbook;
    }
}
