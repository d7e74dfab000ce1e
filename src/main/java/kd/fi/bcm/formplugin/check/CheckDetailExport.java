/*
 * Use it in two steps. initService loads the records into the records field, then exportDetail
 * writes them into an HSSF (.xls) sheet and passes the workbook to ExportUtil.writeFile. The sheet
 * has one fixed header row, then one line per entry row of each record, in record order. show
 * renders template and organisation members, and amount renders the debit and credit values.
 * Constructor arguments are kept as they are, and each is read only by the step that needs it.
 */
package kd.fi.bcm.formplugin.check;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;

/**
 * Exports the detail reconciliation report of the chosen reconciliation records: a line per
 * entry row of each record (record number, template, own and counterparty organisation, debit,
 * credit), members shown as the page shows them (number, name or both), amounts rounded to the
 * user's scale. The file is kept as a temporary file; exportDetail gives its address.
 */
public class CheckDetailExport {

    private final long modelId;

    private final List<Long> ids;

    private final String createType;

    private final String showStyle;

    private final Integer userScale;

    private final Object progress;

    private DynamicObject[] records;

    public CheckDetailExport(long modelId, List<Long> ids, String createType, String showStyle, Integer userScale, Object progress) {
        this.modelId = modelId;
        this.ids = ids;
        this.createType = createType;
        this.showStyle = showStyle;
        this.userScale = userScale;
        this.progress = progress;
    }

    /** Reads the records of the model (of the create type) to export. */
    public void initService() {
        // A record is exported only if it belongs to the model and its id is among ids.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("id", "in", ids));
        // A null or empty create type leaves out the createtype condition.
        if (createType != null && !createType.isEmpty()) {
            filter.and(new QFilter("createtype", "=", createType));
        }
        // Only these properties are selected, so a record field that exportDetail starts reading
        // must be added to this list too.
        records = BusinessDataServiceHelper.load("bcm_checkrecord", "id,number,checktmpl,entryentity", new QFilter[]{filter});
    }

    /** Writes the workbook and gives its download address. */
    public String exportDetail() {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet(ResManager.loadKDString("明细对账报告", "CheckDetailPlugin_21", "fi-bcm-formplugin"));
        String[] heads = {ResManager.loadKDString("编码", "CheckSumReportPlugin_1", "fi-bcm-formplugin"),
                ResManager.loadKDString("对账模板", "CheckSumReportPlugin_2", "fi-bcm-formplugin"),
                ResManager.loadKDString("本方单位", "CheckSumReportPlugin_4", "fi-bcm-formplugin"),
                ResManager.loadKDString("对方单位", "CheckSumReportPlugin_7", "fi-bcm-formplugin"),
                ResManager.loadKDString("借方", "CheckDetailExport_0", "fi-bcm-formplugin"),
                ResManager.loadKDString("贷方", "CheckDetailExport_1", "fi-bcm-formplugin")};
        // Row 0 holds the six headers and data starts at row 1. r advances once per entry row
        // across all records, so a record with three entries fills three consecutive rows.
        HSSFRow head = sheet.createRow(0);
        for (int c = 0; c < heads.length; c++) {
            head.createCell(c).setCellValue(heads[c]);
        }
        int r = 1;
        // A null records array, as before initService has run, is treated as empty and gives a
        // header-only sheet.
        for (DynamicObject record : records == null ? new DynamicObject[0] : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                // Values are added in the same order as heads, so a new column needs a header and
                // a line value at the same index.
                List<String> line = new ArrayList<>(heads.length);
                line.add(record.getString("number"));
                line.add(show(record.getDynamicObject("checktmpl")));
                line.add(show(entry.getDynamicObject("entrymycompany")));
                line.add(show(entry.getDynamicObject("entrycompany")));
                line.add(amount(entry.getBigDecimal("entrydebit")));
                line.add(amount(entry.getBigDecimal("entrycredit")));
                HSSFRow row = sheet.createRow(r++);
                for (int c = 0; c < line.size(); c++) {
                    row.createCell(c).setCellValue(line.get(c));
                }
            }
        }
        // The address from writeFile is the result. CheckDetailExportTask catches the unchecked
        // wrapper of an IOException and reports its message as a failure.
        try {
            return ExportUtil.writeFile(wb, ResManager.loadKDString("明细对账报告", "CheckDetailPlugin_21", "fi-bcm-formplugin"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String show(DynamicObject member) {
        if (member == null) {
            return "";
        }
        // showStyle "number" or "name" shows that field alone. Any other value, null included,
        // joins number and name with a space, e.g. "1001 Head office".
        if ("number".equals(showStyle)) {
            return member.getString("number");
        }
        if ("name".equals(showStyle)) {
            return member.getString("name");
        }
        return member.getString("number") + " " + member.getString("name");
    }

    private String amount(BigDecimal value) {
        BigDecimal v = value == null ? BigDecimal.ZERO : value;
        // A null amount counts as zero. With a scale it rounds half up, e.g. 2.345 at scale 2
        // gives 2.35. Without a scale the value keeps its own scale. toPlainString avoids exponent
        // forms such as 1E+3.
        return userScale == null ? v.toPlainString() : v.setScale(userScale, RoundingMode.HALF_UP).toPlainString();
    }
}
