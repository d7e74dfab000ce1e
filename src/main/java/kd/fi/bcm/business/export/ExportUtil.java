package kd.fi.bcm.business.export;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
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
    private static final java.util.Set<String> CREATE_AND_AUDIT = new java.util.HashSet<>(java.util.Arrays.asList(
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
}
