package kd.fi.bcm.business.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * Helpers of the dimension member exports.
 */
public class ExportUtil {

    private ExportUtil() {
    }

    /**
     * The model's rate accounts (id, number, name) in member order: ClosingRate, AverageRate, UserdefinedRate and
     * the user-defined rates under it (UserdefinedRate01, ...).
     */
    public static DynamicObjectCollection getAllRates(long modelId) {
        QFilter rates = new QFilter("number", "in", new String[]{"ClosingRate", "AverageRate"});
        rates.or(new QFilter("number", "like", "UserdefinedRate%"));
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(rates);
        return QueryServiceHelper.query("bcm_accountmembertree", "id,number,name", new QFilter[]{filter}, "dseq");
    }

    /** The fields an export leaves out: who created, changed and audited a record, and when. */
    private static final Set<String> CREATE_AND_AUDIT = new HashSet<>(Arrays.asList(
            "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"));

    /**
     * The column layout of an export of the entity's records, its head written into the sheet: one column per
     * field of the entity and its entries (an entry field names its entry), the creation and audit fields left
     * out; row 0 holds the fields' names, row 1 their keys, row 2 the entry they belong to. A drop-down field
     * offers its choices as "name # value" (InputType), which adjuster may then change. Null when the entity has
     * no layout.
     */
    public static ExportWriterFormat getExportWriterFormatAndWriteHeadAndClearCTAndAT(SXSSFWorkbook wb, SXSSFSheet sheet,
            ExportSheetStyle styles, String routeAppId, String formId, Long template, String entityName, DynamicObject[] rows,
            Consumer<Object> adjuster) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type == null) {
            return null;
        }
        ExportWriterFormat format = new ExportWriterFormat();
        int col = 0;
        for (EntityType entity : type.getAllEntities().values()) {
            String entry = entity == type ? null : entity.getName();
            for (Map.Entry<String, IDataEntityProperty> field : entity.getFields().entrySet()) {
                if (CREATE_AND_AUDIT.contains(field.getKey())) {
                    continue;
                }
                Map<String, Object> attrs = new HashMap<>(8);
                attrs.put("col", col);
                if (entry != null) {
                    attrs.put("entry", entry);
                }
                attrs.put("DisplayName", field.getValue().getDisplayName() == null ? field.getKey()
                        : field.getValue().getDisplayName().getLocaleValue());
                if (field.getValue() instanceof ComboProp) {
                    JSONArray choices = new JSONArray();
                    for (ValueMapItem item : ((ComboProp) field.getValue()).getComboItems()) {
                        choices.add((item.getName() == null ? "" : item.getName().getLocaleValue()) + " # " + item.getValue());
                    }
                    attrs.put("InputType", choices);
                }
                format.properties.put(field.getKey(), attrs);
                col++;
            }
        }
        if (adjuster != null) {
            adjuster.accept(format);
        }
        String[][] head = new String[3][col];
        for (Map.Entry<String, Object> field : format.properties.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> attrs = (Map<String, Object>) field.getValue();
            int c = (Integer) attrs.get("col");
            head[0][c] = String.valueOf(attrs.get("DisplayName"));
            head[1][c] = field.getKey();
            head[2][c] = attrs.get("entry") == null ? "" : attrs.get("entry").toString();
        }
        for (int r = 0; r < head.length; r++) {
            Row row = sheet.getRow(r) != null ? sheet.getRow(r) : sheet.createRow(r);
            for (int c = 0; c < col; c++) {
                Cell cell = row.createCell(c);
                cell.setCellStyle(styles.getTextStyle());
                cell.setCellValue(head[r][c]);
            }
        }
        return format;
    }

    /** Keeps the workbook as a temporary file (.xls) and gives its download address. */
    public static String writeFile(org.apache.poi.hssf.usermodel.HSSFWorkbook wb, String fileName) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xls",
                    new ByteArrayInputStream(out.toByteArray()), 10000);
        }
    }

    /**
     * Exports the rows of the entity as a workbook in the form its import reads back (a column per
     * field of the rows, then a column per field of each entry, "entry.field"; a line per entry
     * row, the row's own fields on its first line), and returns the file's download URL. The
     * appId names the app the file is served for.
     */
    public static String export(DynamicObject[] rows, String appId, String entityNumber) {
        List<String> heads = new ArrayList<>(16);
        List<String> entries = new ArrayList<>(4);
        Map<String, List<String>> entryFields = new LinkedHashMap<>(4);
        if (rows.length > 0) {
            for (IDataEntityProperty p : rows[0].getDataEntityType().getProperties()) {
                if (p instanceof DynamicCollectionProperty
                        && !(p instanceof MulBasedataProp)) {
                    entries.add(p.getName());
                    List<String> fields = new ArrayList<>(8);
                    for (IDataEntityProperty ep : ((DynamicCollectionProperty) p).getItemType().getProperties()) {
                        if (!"id".equals(ep.getName()) && !"seq".equals(ep.getName())) {
                            fields.add(ep.getName());
                        }
                    }
                    entryFields.put(p.getName(), fields);
                } else if (!"id".equals(p.getName())) {
                    heads.add(p.getName());
                }
            }
        }
        org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
        org.apache.poi.xssf.usermodel.XSSFSheet sheet = wb.createSheet(entityNumber);
        Row head = sheet.createRow(0);
        int col = 0;
        for (String field : heads) {
            head.createCell(col++).setCellValue(field);
        }
        for (String entry : entries) {
            for (String field : entryFields.get(entry)) {
                head.createCell(col++).setCellValue(entry + "." + field);
            }
        }
        int line = 1;
        for (DynamicObject dy : rows) {
            int lines = 1;
            for (String entry : entries) {
                lines = Math.max(lines, dy.getDynamicObjectCollection(entry).size());
            }
            for (int i = 0; i < lines; i++) {
                Row row = sheet.createRow(line++);
                col = 0;
                for (String field : heads) {
                    Cell cell = row.createCell(col++);
                    if (i == 0) {
                        cell.setCellValue(text(dy.get(field)));
                    }
                }
                for (String entry : entries) {
                    DynamicObjectCollection entryRows = dy.getDynamicObjectCollection(entry);
                    for (String field : entryFields.get(entry)) {
                        Cell cell = row.createCell(col++);
                        if (i < entryRows.size()) {
                            cell.setCellValue(text(entryRows.get(i).get(field)));
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            wb.write(out);
            wb.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(entityNumber + ".xlsx", out.toByteArray(), 10000);
    }

    /**
     * Exports rows given as JSON objects (a column per key of the first row, a line per row) as a
     * workbook named fileName and returns its download URL. A base data value is written as its
     * number, several as their numbers joined by ",", an amount given as {result, precision} as
     * its result. The template names the import template the file is meant for; the adjusted
     * fields are those written as text.
     */
    public static String export(JSONArray rows, Object template, String appId, String entityNumber, String fileName,
            Map<String, Map> adjustFields) throws IOException {
        List<String> heads = new ArrayList<>(16);
        if (!rows.isEmpty()) {
            heads.addAll(rows.getJSONObject(0).keySet());
        }
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            org.apache.poi.xssf.usermodel.XSSFSheet sheet = wb.createSheet(entityNumber);
            Row head = sheet.createRow(0);
            for (int col = 0; col < heads.size(); col++) {
                head.createCell(col).setCellValue(heads.get(col));
            }
            for (int i = 0; i < rows.size(); i++) {
                com.alibaba.fastjson.JSONObject json = rows.getJSONObject(i);
                Row row = sheet.createRow(i + 1);
                for (int col = 0; col < heads.size(); col++) {
                    row.createCell(col).setCellValue(jsonText(json.get(heads.get(col))));
                }
            }
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, out.toByteArray(), 10000);
        }
    }

    private static String jsonText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof com.alibaba.fastjson.JSONObject) {
            com.alibaba.fastjson.JSONObject json = (com.alibaba.fastjson.JSONObject) value;
            return json.containsKey("result") ? jsonText(json.get("result")) : jsonText(json.get("number"));
        }
        if (value instanceof JSONArray) {
            StringJoiner numbers = new StringJoiner(",");
            for (Object item : (JSONArray) value) {
                numbers.add(jsonText(item));
            }
            return numbers.toString();
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObjectCollection) {
            StringJoiner numbers = new StringJoiner(",");
            for (DynamicObject item : (DynamicObjectCollection) value) {
                for (IDataEntityProperty p : item.getDataEntityType().getProperties()) {
                    Object ref = item.get(p);
                    if (ref instanceof DynamicObject) {
                        numbers.add(text(ref));
                    }
                }
            }
            return numbers.toString();
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : String.valueOf(value);
    }

    /**
     * The name of an export file of the import template (bos_importtemplate, its name; the
     * entity's number when it has none) without extension, after the prefix.
     */
    public static String genFileName(long templateId, String entityNumber, String prefix) {
        DynamicObject template = QueryServiceHelper.queryOne("bos_importtemplate", "name", new QFilter[]{new QFilter("id", "=", templateId)});
        String name = template == null || template.getString("name") == null || template.getString("name").isEmpty()
                ? entityNumber : template.getString("name");
        return (prefix == null ? "" : prefix) + name;
    }

    /** genFileName with the workbook's extension. */
    public static String genFullFileName(long templateId, String entityNumber, String prefix) {
        return genFileName(templateId, entityNumber, prefix) + ".xlsx";
    }

    /**
     * Packs the temporary files (file name to download address) into one zip archive named
     * fileName.zip, kept as a temporary file; returns its download address.
     */
    public static String zipFile(String fileName, Map<String, String> fileNameUrls) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> file : new TreeMap<>(fileNameUrls).entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                try (InputStream in = cache.getInputStream(file.getValue())) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return cache.saveAsUrl(fileName + ".zip", new ByteArrayInputStream(out.toByteArray()), 10000);
    }
}
