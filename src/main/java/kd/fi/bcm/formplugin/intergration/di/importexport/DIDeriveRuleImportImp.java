/*
 * Reads the first sheet of an uploaded workbook and turns each row into a saved derive rule of the
 * scheme. importData first maps the scheme's base data list numbers to ids, then hands each row's
 * five trimmed cell texts to importRow, which checks them, loads or creates the rule, fills it and
 * saves it. The error list and success count are fields that only grow, so a second call on the
 * same instance adds to the first call's results.
 */
package kd.fi.bcm.formplugin.intergration.di.importexport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.form.plugin.ImportStartData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.service.IDIImportService;
import kd.fi.bcm.business.integration.model.ImportFailData;

/**
 * Imports special conversion (derive) rules into a data integration scheme from the workbook of
 * DIDeriveRuleExportImp. Import type NEW only adds rules (a number already in the scheme fails), OVERRIDE only
 * updates rules of the same number (an unknown number fails), the others add or update. A row fails without number
 * or name, or with a base field that is not a base data list of the scheme.
 */
public class DIDeriveRuleImportImp implements IDIImportService {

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
    public void importData(String url, Long schemeId, String importType) {
        // Built once per import and read for every row's basefield cell.
        Map<String, Long> baseFields = new HashMap<>(16);
        QueryServiceHelper.query("bcm_isbaseentlist", "id,number", new QFilter[]{new QFilter("scheme", "=", schemeId)})
                .forEach(f -> baseFields.put(f.getString("number"), f.getLong("id")));
        // DataFormatter gives each cell its shown text, so a numeric catalog id comes back as
        // digits and a missing cell as an empty string.
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                XSSFRow row = sheet.getRow(r);
                String[] values = new String[DIDeriveRuleExportImp.HEAD.length];
                for (int c = 0; c < values.length; c++) {
                    // A row never written is null in POI and reads as all empty cells, which
                    // importRow then skips as blank.
                    values[c] = row == null ? "" : formatter.formatCellValue(row.getCell(c)).trim();
                }
                String error = importRow(schemeId, importType, values, baseFields);
                if (error != null) {
                    // r + 1 turns the 0-based row index into the row number seen in the sheet,
                    // e.g. index 1 is row 2.
                    errorMsgs.add(new ImportFailData(sheet.getSheetName(), r + 1, error));
                }
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private String importRow(Long schemeId, String importType, String[] values, Map<String, Long> baseFields) {
        // A row with neither number nor name is blank: it yields no error and is not counted as a
        // success.
        if (values[0].isEmpty() && values[1].isEmpty()) {
            return null;
        }
        if (values[0].isEmpty() || values[1].isEmpty()) {
            return "number and name are required";
        }
        // Whether a rule with this number exists in the scheme decides between update and add, and
        // with the import type whether the row fails.
        DynamicObject[] same = BusinessDataServiceHelper.load(DIDeriveRuleExportImp.RULE, "id", new QFilter[]{
                new QFilter("scheme", "=", schemeId), new QFilter("number", "=", values[0])});
        if (same.length > 0 && ImportStartData.ImportStartTypeEnum.NEW.getType().equals(importType)) {
            return "rule " + values[0] + " already exists";
        }
        if (same.length == 0 && ImportStartData.ImportStartTypeEnum.OVERRIDE.getType().equals(importType)) {
            return "rule " + values[0] + " does not exist";
        }
        List<Long> fieldIds = new ArrayList<>(4);
        // The first number not found among the scheme's base data lists fails the row before
        // anything is loaded or saved; "A01, B02" is checked as A01 and B02.
        for (String number : values[4].isEmpty() ? new String[0] : values[4].split(",")) {
            Long id = baseFields.get(number.trim());
            if (id == null) {
                return "base field " + number + " is not in the scheme";
            }
            fieldIds.add(id);
        }
        DynamicObject rule = same.length > 0 ? BusinessDataServiceHelper.loadSingle(same[0].getLong("id"),
                DIDeriveRuleExportImp.RULE) : BusinessDataServiceHelper.newDynamicObject(DIDeriveRuleExportImp.RULE);
        // Only a new rule gets scheme, number and creation data, so an update keeps its creator
        // and creation time.
        if (same.length == 0) {
            rule.set("scheme", schemeId);
            rule.set("number", values[0]);
            rule.set("creator", RequestContext.get().getUserId());
            rule.set("createtime", TimeServiceHelper.now());
        }
        rule.set("name", values[1]);
        rule.set("status", values[2].isEmpty() ? "0" : values[2]);
        if (!values[3].isEmpty()) {
            // A catalog text that is not a number fails the row; the rule was changed only in
            // memory and is not saved.
            try {
                rule.set("templatecatalog", Long.valueOf(values[3]));
            } catch (NumberFormatException e) {
                return "catalog " + values[3] + " is not a number";
            }
        }
        rule.set("modifier", RequestContext.get().getUserId());
        rule.set("modifytime", TimeServiceHelper.now());
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        // Entries are replaced, not merged: afterwards the rule holds exactly the row's base
        // fields, and an empty basefield cell leaves it with none.
        entries.clear();
        for (Long id : fieldIds) {
            entries.addNew().set("basefield", id);
        }
        // Each valid row is saved by its own call and counted only once that call returns.
        SaveServiceHelper.save(new DynamicObject[]{rule});
        successCount++;
        return null;
    }
}
