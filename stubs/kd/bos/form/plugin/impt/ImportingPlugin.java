// Stand-in for the host platform's import page (kd.bos: the page the import start form opens to run an import).
// A host engine, kept to the least its callers need: when the page opens it reads the workbook of the Url (a file
// uploaded to the temporary file cache, else a file path on this machine), takes the first sheet's first row as the
// field keys of the columns ("parent.number" fills {"parent": {"number": ...}}) and every other row as one bill,
// creates the import plugin named by ImportPlugin for the entity of the BillFormId form and runs it on the bills (setContext, beforeSave, save,
// afterImport) with the page's parameters as the import options (Type as importtype); the rows the plugin refuses
// are shown with their reasons, then how many rows were imported.
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ImportingPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String url = String.valueOf(params.get("Url"));
        ImportContext ctx = new ImportContext();
        ctx.getOption().putAll(params);
        ctx.getOption().put("importtype", params.get("Type"));
        ctx.getAllUrls().add(url);
        List<ImportBillData> bills = read(url);
        bills.forEach(b -> ctx.addBillData(url, b));
        ImportLogger logger = ctx.getLogger(url);
        try {
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(String.valueOf(params.get("ImportPlugin")))
                    .getDeclaredConstructor().newInstance();
            plugin.entityName = kd.bos.form.FormMetadataCache.getFormConfig(String.valueOf(params.get("BillFormId"))).getEntityTypeId();
            plugin.setContext(RequestContext.get(), ctx, Collections.singletonList(url));
            plugin.beforeSave(bills, logger);
            ApiResult result = plugin.save(bills, logger);
            plugin.afterImport();
            standin.Shown.add(getView().getFormShowParameter().getFormId(), "import", String.format("%s rows, %s failed%s", bills.size(),
                    logger.getFailed(), Boolean.TRUE.equals(params.get("IsDryRunPattern")) ? " (dry run)" : "")
                    + (result != null && result.getMessage() != null ? ": " + result.getMessage() : ""));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static List<ImportBillData> read(String url) {
        List<ImportBillData> bills = new ArrayList<>();
        try (InputStream in = open(url); Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter text = new DataFormatter();
            Row keys = sheet.getRow(sheet.getFirstRowNum());
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                JSONObject data = new JSONObject(true);
                for (Cell key : keys) {
                    String value = text.formatCellValue(row.getCell(key.getColumnIndex())).trim();
                    if (value.isEmpty()) {
                        continue;
                    }
                    String[] path = key.getStringCellValue().trim().split("\\.", 2);
                    if (path.length == 2) {
                        JSONObject ref = data.getJSONObject(path[0]);
                        if (ref == null) {
                            ref = new JSONObject(true);
                            data.put(path[0], ref);
                        }
                        ref.put(path[1], value);
                    } else {
                        data.put(path[0], value);
                    }
                }
                bills.add(new ImportBillData(data, r + 1, r + 1));
            }
        } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
        return bills;
    }

    private static InputStream open(String url) throws java.io.IOException {
        kd.bos.cache.TempFileCache cache = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (cache.exists(url)) {
            return cache.getInputStream(url);
        }
        return Files.newInputStream(Paths.get(url));
    }
}
