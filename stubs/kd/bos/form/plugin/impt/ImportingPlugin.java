// Stand-in for the host platform's import page (kd.bos: the page the import start form opens to run an import).
// A host engine, kept to the least its callers need: when the page opens it reads the workbook of the Url (a file
// uploaded to the temporary file cache, else a file path on this machine), takes the first sheet's first row as the
// field keys of the columns ("parent.number" fills {"parent": {"number": ...}} and is kept under its column key too,
// with the cell's text, empty for an empty cell) and every other row as one bill
// (columns of the entity's entries fill its entry rows, a row of entry cells only going on with the bill above),
// creates the import plugin named by ImportPlugin for the entity of the BillFormId form and runs it on the bills (setContext, beforeSave, save,
// afterImport; a row-by-row IImportPlugin: beforeImportData, then importData, a bill at a time) with the page's parameters as the import options (Type as importtype) and the page's view on the
// context; the rows the plugin refuses (logged, or handed back in its result) are shown with their reasons, then how
// many rows were imported.
package kd.bos.form.plugin.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;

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
        ctx.setView(getView());
        List<ImportBillData> bills = read(url, EntityMetadataCache.getDataEntityType(
                FormMetadataCache.getFormConfig(String.valueOf(params.get("BillFormId"))).getEntityTypeId()));
        bills.forEach(b -> ctx.addBillData(url, b));
        ImportLogger logger = ctx.getLogger(url);
        try {
            Object instance = Class.forName(String.valueOf(params.get("ImportPlugin"))).getDeclaredConstructor().newInstance();
            if (!(instance instanceof BatchImportPlugin) && instance instanceof IImportPlugin) {
                // a row-by-row import plugin: each bill is checked (beforeImportData), then imported (importData)
                IImportPlugin rowPlugin = (IImportPlugin) instance;
                if (instance instanceof IFormPlugin) {
                    // a form plugin that imports works on the import page's view
                    ((IFormPlugin) instance).setView(getView());
                }
                for (ImportBillData bill : bills) {
                    List<ImportLogger.ImportLog> logs = new ArrayList<>();
                    if (rowPlugin.beforeImportData(bill.getData(), ctx.getOption(), logs)) {
                        rowPlugin.importData(bill.getData(), ctx.getOption(), logs);
                    }
                    if (!logs.isEmpty()) {
                        logger.logAll(bill.getStartIndex(), logs).fail();
                    }
                }
                standin.Shown.add(getView().getFormShowParameter().getFormId(), "import",
                        String.format("%s rows, %s failed", bills.size(), logger.getFailed()));
                return;
            }
            BatchImportPlugin plugin = (BatchImportPlugin) instance;
            plugin.entityName = FormMetadataCache.getFormConfig(String.valueOf(params.get("BillFormId"))).getEntityTypeId();
            plugin.setContext(RequestContext.get(), ctx, Collections.singletonList(url));
            plugin.beforeSave(bills, logger);
            ApiResult result = plugin.save(bills, logger);
            logRefusedBills(result, bills, logger);
            plugin.afterImport();
            standin.Shown.add(getView().getFormShowParameter().getFormId(), "import", String.format("%s rows, %s failed%s", bills.size(),
                    logger.getFailed(), Boolean.TRUE.equals(params.get("IsDryRunPattern")) ? " (dry run)" : "")
                    + (result != null && result.getMessage() != null ? ": " + result.getMessage() : ""));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A plugin may hand its bills' outcomes back in the result ({index, success, message} a bill) instead of logging
     * them: a refused bill the log holds nothing for is logged with its message and counted as failed.
     */
    private static void logRefusedBills(ApiResult result, List<ImportBillData> bills, ImportLogger logger) {
        if (result == null || !(result.getData() instanceof List)) {
            return;
        }
        for (Object o : (List<?>) result.getData()) {
            if (o instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) o).get("success")) && ((Map<?, ?>) o).get("index") instanceof Integer) {
                int index = (Integer) ((Map<?, ?>) o).get("index");
                if (index >= 0 && index < bills.size() && !logger.getLogCache().containsKey(bills.get(index).getStartIndex())) {
                    logger.log(bills.get(index).getStartIndex(), String.valueOf(((Map<?, ?>) o).get("message"))).fail();
                }
            }
        }
    }

    /**
     * A column "<entry>.<field>" (or "<entry>.<subentry>.<field>") of an entry of the bill's entity fills the
     * bill's entry rows, as the host's import template lays them out: a row with entry cells only goes on with the
     * bill above it; a row with cells of an entry starts a new row of that entry, one with cells of its sub-entry
     * only a new sub-entry row of the entry row above.
     */
    private static List<ImportBillData> read(String url, IDataEntityType type) {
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
                // the column keys of references as they stand in the first row ("parent.number": the cell's text,
                // empty for an empty cell): the import plugins read a reference both ways
                Map<String, Object> columns = new LinkedHashMap<>();
                Map<String, JSONObject> entryRows = new LinkedHashMap<>();
                Map<String, JSONObject> subRows = new LinkedHashMap<>();
                for (Cell key : keys) {
                    String value = text.formatCellValue(row.getCell(key.getColumnIndex())).trim();
                    String column = key.getStringCellValue().trim();
                    if (column.indexOf('.') > 0 && entryType(type, column.substring(0, column.indexOf('.'))) == null) {
                        columns.put(column, value);
                    }
                    if (value.isEmpty()) {
                        continue;
                    }
                    String[] entryPath = key.getStringCellValue().trim().split("\\.", 3);
                    DynamicObjectType entryType = entryType(type, entryPath[0]);
                    if (entryType != null && entryPath.length > 1) {
                        if (entryPath.length == 3 && entryType(entryType, entryPath[1]) != null) {
                            subRows.computeIfAbsent(entryPath[0] + "." + entryPath[1], k -> new JSONObject(true)).put(entryPath[2], value);
                        } else {
                            JSONObject entryRow = entryRows.computeIfAbsent(entryPath[0], k -> new JSONObject(true));
                            if (entryPath.length == 3) {
                                // a reference of the entry row, "<entry>.<field>.number": {"<field>": {"number": ...}}
                                child(entryRow, entryPath[1]).put(entryPath[2], value);
                            } else {
                                entryRow.put(entryPath[1], value);
                            }
                        }
                        continue;
                    }
                    String[] path = key.getStringCellValue().trim().split("\\.", 2);
                    if (path.length == 2) {
                        child(data, path[0]).put(path[1], value);
                    } else {
                        data.put(path[0], value);
                    }
                }
                boolean goesOn = data.isEmpty() && !bills.isEmpty() && !(entryRows.isEmpty() && subRows.isEmpty());
                ImportBillData bill = goesOn ? bills.get(bills.size() - 1) : new ImportBillData(data, r + 1, r + 1);
                if (!goesOn) {
                    data.putAll(columns);
                }
                entryRows.forEach((entry, entryRow) -> rows(bill.getData(), entry).add(entryRow));
                subRows.forEach((path, subRow) -> {
                    String[] entrySub = path.split("\\.");
                    JSONArray rows = rows(bill.getData(), entrySub[0]);
                    if (rows.isEmpty()) {
                        rows.add(new JSONObject(true));
                    }
                    JSONObject entryRow = rows.getJSONObject(rows.size() - 1);
                    rows(entryRow, entrySub[1]).add(subRow);
                });
                if (!goesOn) {
                    bills.add(bill);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bills;
    }

    /** The object under the key of the holder (a reference: {"number": ...}), put there empty when it has none. */
    private static JSONObject child(JSONObject holder, String key) {
        JSONObject child = holder.getJSONObject(key);
        if (child == null) {
            child = new JSONObject(true);
            holder.put(key, child);
        }
        return child;
    }

    /** The rows under the key of the holder (an entry's), put there empty when it has none. */
    private static JSONArray rows(JSONObject holder, String key) {
        JSONArray rows = holder.getJSONArray(key);
        if (rows == null) {
            rows = new JSONArray();
            holder.put(key, rows);
        }
        return rows;
    }

    /** The row type of the entry property of that name, or null when the name is no entry of the type (a multi-value
     *  base data field, "<field>.number", is read as a reference). */
    private static DynamicObjectType entryType(IDataEntityType type,
            String name) {
        Object property = type == null ? null : type.getProperties().get(name);
        return property instanceof EntryProp
                ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : null;
    }

    private static InputStream open(String url) throws IOException {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (cache.exists(url)) {
            return cache.getInputStream(url);
        }
        return Files.newInputStream(Paths.get(url));
    }
}
