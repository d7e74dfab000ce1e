/*
 * Builds an .xlsx workbook in memory with a single sheet: a header row, then one row per
 * adjustment data row, each repeating its entry's chosen header fields before the debit and credit
 * columns. The finished bytes are stored in the common temp file cache, and the url it returns is
 * handed back.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.export.AdjustExportConstant;
import kd.fi.bcm.business.adjust.operation.AbstractAdjustOperation;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Exports the adjustment entries of the list to an Excel file: one line per entry row, the entry's
 * header fields (the default plan's) followed by the row's debit and credit; without isLink the
 * linkage rows are left out.
 */
public class AbjustExportUtil {

    private AbjustExportUtil() {
    }

    /**
     * The download url of the file of the entries matching the filter, in the order given.
     */
    public static String export(long modelId, String appId, QFBuilder filter, boolean isDefaultPlan, boolean isLink, String orderBy)
            throws IOException {
        // Only fields whose pair flag p2 is TRUE are exported, in the map's iteration order, with
        // p1 as the column heading; a null flag leaves the field out.
        Map<String, Pair<String, Boolean>> baseFields = AdjustExportConstant.getBaseFields(isDefaultPlan);
        List<String> fields = new ArrayList<>(baseFields.size());
        baseFields.forEach((field, label) -> {
            if (Boolean.TRUE.equals(label.p2)) {
                fields.add(field);
            }
        });
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(ResManager.loadKDString("调整抵销分录", "AbjustExportUtil_0", "fi-bcm-formplugin"));
            Row head = sheet.createRow(0);
            for (int i = 0; i < fields.size(); i++) {
                head.createCell(i).setCellValue(baseFields.get(fields.get(i)).p1);
            }
            // Debit and credit take the two columns after the fields: with three fields they land
            // in columns 3 and 4.
            head.createCell(fields.size()).setCellValue(ResManager.loadKDString("借方", "AbjustExportUtil_1", "fi-bcm-formplugin"));
            head.createCell(fields.size() + 1).setCellValue(ResManager.loadKDString("贷方", "AbjustExportUtil_2", "fi-bcm-formplugin"));
            int line = 1;
            // The entry's id is always selected, even when it is not an exported field, because it
            // is needed to find the entry's data rows.
            for (DynamicObject adjust : QueryServiceHelper.query(AbstractAdjustOperation.ADJUST, "id," + String.join(",", fields), filter.toArray(), orderBy)) {
                QFilter rowFilter = new QFilter("adjust", "=", adjust.getLong("id"));
                if (!isLink) {
                    rowFilter.and("entrysource", "not in", EntrySourceEnum.getLinkListToString());
                }
                // Rows come in dseq order; an entry with two rows writes two lines, both repeating
                // its header values, and an entry with no matching rows writes none.
                for (DynamicObject data : QueryServiceHelper.query(AbstractAdjustOperation.ADJUST_DATA, "debit,credit", rowFilter.toArray(), "dseq")) {
                    Row row = sheet.createRow(line++);
                    for (int i = 0; i < fields.size(); i++) {
                        Object value = adjust.get(fields.get(i));
                        // A null field value becomes an empty string; any other value is written
                        // as its toString form.
                        row.createCell(i).setCellValue(value == null ? "" : value.toString());
                    }
                    row.createCell(fields.size()).setCellValue(amount(data.getBigDecimal("debit")));
                    row.createCell(fields.size() + 1).setCellValue(amount(data.getBigDecimal("credit")));
                }
            }
            book.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("adjust_" + modelId + ".xlsx", out.toByteArray(), 5000);
        }
    }

    /**
     * A null amount is written as 0.
     */
    private static double amount(BigDecimal value) {
        return value == null ? 0d : value.doubleValue();
    }
}
