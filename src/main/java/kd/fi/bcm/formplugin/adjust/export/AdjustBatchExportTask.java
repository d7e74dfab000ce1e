/*
 * Exports adjustment entries by plan in a background task: execute deserializes the service, walks
 * the plan's fiscal year and period pairs, and asks exportFile for one workbook for each pair.
 * exportFile loads the entries that pass the plan's filters, then each entry's rows; it adds a
 * sheet for an org the first time that org has rows, and a line for each row. fileName and
 * sheetName feed byRule, which builds names from the plan's stored rule list or from its rule
 * text. The workbooks go to the temp file cache, either one url each or one zip, and the urls and
 * error texts are sent back through feedbackCustomdata.
 */
package kd.fi.bcm.formplugin.adjust.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.operation.AbstractAdjustOperation;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

/**
 * Background task of the batch export of adjustment entries by a plan (AdjustBatchExportPlanHelper
 * dispatches it with the serialized AdjustBatchExportService under "service"). One workbook per
 * fiscal year and period of the plan, named by the plan's file rule; in it one sheet per org of
 * the entries, named by the sheet rule; a line per entry row with the plan's header fields,
 * dimension fields (by their display mode) and amount fields. Packed download gives one zip.
 * It sends back "data" (the urls), "message" (why the export failed) and "excelMsg" (the files
 * that could not be built), which taskCompleteCallback reads.
 */
public class AdjustBatchExportTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(AdjustBatchExportTask.class);

    /**
     * Passed to saveAsUrl as the timeout argument of each saved file.
     */
    private static final int TIMEOUT = 5000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Progress is reported before the plan is read, so the caller sees that the task has
        // started even if deserializing fails.
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "AdjustBatchExportTask_0", "fi-bcm-formplugin"), null);
        List<String> urls = new ArrayList<>(16);
        StringBuilder excelMsg = new StringBuilder();
        // Stays empty unless the whole export fails; failures of single periods go to excelMsg and
        // do not stop the loop.
        String message = "";
        try {
            // A missing or unreadable "service" value throws here, and the failure is reported
            // through message with no files.
            AdjustBatchExportService service = (AdjustBatchExportService) ObjectSerialUtil.deSerializedBytes((String) params.get("service"));
            AdjustBatchExportPlan plan = service.getPlan();
            List<FYPeriodPair> fyPeriods = AdjustBatchExportPlanHelper.getFyPeriodPairs(plan);
            String suffix = ".xlsx";
            Map<String, byte[]> files = new LinkedHashMap<>(16);
            for (int i = 0; i < fyPeriods.size(); i++) {
                // Checked before each period, so a stop request keeps any later period from being
                // exported.
                if (isStop()) {
                    stop();
                    break;
                }
                FYPeriodPair fyPeriod = fyPeriods.get(i);
                // Percent reached before this period is exported: with 3 periods the steps are 0,
                // 33 and 66, because integer division rounds down.
                feedbackProgress(100 * i / fyPeriods.size(), String.format(ResManager.loadKDString("正在导出%1$s%2$s的分录。", "AdjustBatchExportTask_1", "fi-bcm-formplugin"),
                        fyPeriod.getFy().getString("name"), fyPeriod.getPeriod().getString("name")), null);
                try {
                    // Null means the period had no line to write, so no file is added for it.
                    byte[] file = exportFile(plan, fyPeriod);
                    if (file != null) {
                        String name = fileName(plan, fyPeriod);
                        // When two periods get the same name from the rule (for example a rule
                        // made only of the fixed text), the later file gets "_" and its period key
                        // appended, so neither file is lost.
                        if (files.containsKey(name + suffix)) {
                            name = name + "_" + fyPeriod.getKey();
                        }
                        files.put(name + suffix, file);
                    }
                } catch (Exception e) {
                    // A failing period is logged and listed as "key: message" on its own line; the
                    // remaining periods still export.
                    log.error(e);
                    excelMsg.append(fyPeriod.getKey()).append(": ").append(e.getMessage()).append("\n");
                }
            }
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            if (!files.isEmpty()) {
                // Packed download stores one zip named after the plan, or after a default text
                // when the plan has no name; otherwise each workbook gets its own url, in period
                // order, because the LinkedHashMap keeps insertion order.
                if (plan.isPackDownload()) {
                    String zipName = StringUtils.defaultIfEmpty(plan.getName(), ResManager.loadKDString("调整抵销分录", "AdjustBatchExportTask_2", "fi-bcm-formplugin")) + ".zip";
                    urls.add(cache.saveAsUrl(zipName, zip(files), TIMEOUT));
                } else {
                    files.forEach((name, bytes) -> urls.add(cache.saveAsUrl(name, bytes, TIMEOUT)));
                }
            }
        } catch (Exception e) {
            log.error(e);
            message = e.getMessage();
        }
        // The result is sent after a success and after a caught failure alike, so the callback
        // receives all three keys in both cases.
        Map<String, Object> result = new HashMap<>(4);
        result.put("data", urls);
        result.put("message", message);
        result.put("excelMsg", excelMsg.toString());
        feedbackCustomdata(result);
    }

    /** The workbook of one fiscal year and period, or null when it has no entry row. */
    private byte[] exportFile(AdjustBatchExportPlan plan, FYPeriodPair fyPeriod) throws IOException {
        // Entries are limited to the plan's model and scenario and to this pair's year and period.
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("model", "=", plan.getModelId()));
        filters.add(new QFilter("scenario", "=", plan.getScenarioId()));
        filters.add(new QFilter("year", "=", fyPeriod.getFy().getLong("id")));
        filters.add(new QFilter("period", "=", fyPeriod.getPeriod().getLong("id")));
        if (plan.getEffectOrgs() != null) {
            filters.add(new QFilter("entity", "in", plan.getEffectOrgs()));
        }
        if (plan.getSelectStatus() != null && !plan.getSelectStatus().isEmpty()) {
            filters.add(new QFilter("status", "in", plan.getSelectStatus()));
        }
        String orderBy = "entity,number";
        // Chosen entries narrow the query to their ids, and their order text replaces
        // "entity,number" unless it is empty.
        if (plan.getAdjustFilter() != null) {
            filters.add(new QFilter("id", "in", plan.getAdjustFilter().p1));
            orderBy = StringUtils.defaultIfEmpty(plan.getAdjustFilter().p2, orderBy);
        }
        List<Pair<String, String>> baseFields = plan.getBaseFieldList() == null ? new ArrayList<>(0) : plan.getBaseFieldList();
        List<Tuple<String, String, String>> dimFields = existing(plan.getDimFieldList(), AbstractAdjustOperation.ADJUST_DATA);
        List<Pair<String, String>> amountFields = existingPairs(plan.getAmountFieldList(), AbstractAdjustOperation.ADJUST_DATA);
        // id and entity are always loaded, because the row query and the choice of sheet need
        // them; the LinkedHashSet drops a base field that repeats them and keeps the remaining
        // order.
        List<String> headSelect = new ArrayList<>(Arrays.asList("id", "entity"));
        baseFields.forEach(f -> headSelect.add(f.p1));
        DynamicObject[] adjusts = BusinessDataServiceHelper.load(AbstractAdjustOperation.ADJUST,
                String.join(",", new LinkedHashSet<>(headSelect)), filters.toArray(new QFilter[0]), orderBy);
        // No matching entry means no workbook, so this period yields no file.
        if (adjusts.length == 0) {
            return null;
        }
        List<String> dataSelect = new ArrayList<>(Arrays.asList("id", "adjust"));
        dimFields.forEach(f -> dataSelect.add(f.p1));
        amountFields.forEach(f -> dataSelect.add(f.p1));
        // The workbook and the stream are closed on every return, including the null return when
        // no line was written.
        try (Workbook book = new XSSFWorkbook();
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Map<Long, Sheet> sheets = new LinkedHashMap<>(16);
            int lines = 0;
            for (DynamicObject adjust : adjusts) {
                // Rows are queried separately for each entry, by that entry's id, and ordered by
                // dseq.
                QFilter rowFilter = new QFilter("adjust", "=", adjust.getLong("id"));
                if (!plan.isIncludeLink()) {
                    rowFilter.and("entrysource", "not in", EntrySourceEnum.getLinkListToString());
                }
                DynamicObject[] rows = BusinessDataServiceHelper.load(AbstractAdjustOperation.ADJUST_DATA,
                        String.join(",", new LinkedHashSet<>(dataSelect)), rowFilter.toArray(), "dseq");
                // An entry with no remaining row creates no sheet, so an org whose entries have no
                // rows gets no empty sheet.
                if (rows.length == 0) {
                    continue;
                }
                DynamicObject org = adjust.getDynamicObject("entity");
                // Entries without an org share the sheet stored under key 0.
                long orgId = org == null ? 0L : org.getLong("id");
                Sheet sheet = sheets.get(orgId);
                if (sheet == null) {
                    // Sheets follow the order in which orgs first appear; the rule name is made
                    // safe for a sheet and then unique, and the index is the number of sheets so
                    // far, so the fallback name of the first sheet is Sheet1.
                    sheet = book.createSheet(uniqueSheetName(book, WorkbookUtil.createSafeSheetName(sheetName(plan, org, sheets.size()))));
                    sheets.put(orgId, sheet);
                    // The header goes into row 0 when the sheet is created, so data starts at row
                    // 1.
                    writeHead(sheet.createRow(0), baseFields, dimFields, amountFields);
                }
                for (DynamicObject data : rows) {
                    // Each line is appended after the sheet's last row, so the lines of several
                    // entries of one org follow each other.
                    Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    int col = 0;
                    for (Pair<String, String> f : baseFields) {
                        // Base fields are read from the entry, so every line of one entry repeats
                        // them; they are shown by name.
                        row.createCell(col++).setCellValue(text(adjust.get(f.p1), IntrDimDisplayModeEnum.NAME.value));
                    }
                    for (Tuple<String, String, String> f : dimFields) {
                        row.createCell(col++).setCellValue(text(data.get(f.p1), f.p3));
                    }
                    for (Pair<String, String> f : amountFields) {
                        Object value = data.get(f.p1);
                        // BigDecimal amounts become numeric cells holding a double; any other
                        // value is written as text.
                        if (value instanceof BigDecimal) {
                            row.createCell(col++).setCellValue(((BigDecimal) value).doubleValue());
                        } else {
                            row.createCell(col++).setCellValue(text(value, IntrDimDisplayModeEnum.NAME.value));
                        }
                    }
                    lines++;
                }
            }
            if (lines == 0) {
                return null;
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Appends "(2)", "(3)" and so on until no sheet has the name, cutting the base so the name
     * stays within 31 characters: a taken 31-character name becomes its first 28 characters plus
     * "(2)".
     */
    private static String uniqueSheetName(Workbook book, String name) {
        String result = name;
        for (int n = 2; book.getSheet(result) != null; n++) {
            String suffix = "(" + n + ")";
            result = name.substring(0, Math.min(name.length(), 31 - suffix.length())) + suffix;
        }
        return result;
    }

    private static void writeHead(Row head, List<Pair<String, String>> baseFields, List<Tuple<String, String, String>> dimFields,
            List<Pair<String, String>> amountFields) {
        // Column titles are the p2 of each field, written in the same order the lines write their
        // values, so titles and values line up.
        int col = 0;
        for (Pair<String, String> f : baseFields) {
            head.createCell(col++).setCellValue(f.p2);
        }
        for (Tuple<String, String, String> f : dimFields) {
            head.createCell(col++).setCellValue(f.p2);
        }
        for (Pair<String, String> f : amountFields) {
            head.createCell(col++).setCellValue(f.p2);
        }
    }

    /** A member by the display mode (number, name, or "number name"); other values as text. */
    private static String text(Object value, String displayMode) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject member = (DynamicObject) value;
            // number and name are read only when the member's type has such a property; otherwise
            // they count as empty.
            String number = member.getDataEntityType().getProperty("number") == null ? "" : StringUtils.defaultString(member.getString("number"));
            String name = member.getDataEntityType().getProperty("name") == null ? "" : StringUtils.defaultString(member.getString("name"));
            // With number 1001 and name Cash, NUMBER gives "1001" and NUMBERANDNAME gives "1001
            // Cash"; any other mode gives "Cash", or "1001" when the name is empty.
            if (IntrDimDisplayModeEnum.NUMBER.value.equals(displayMode)) {
                return number;
            }
            if (IntrDimDisplayModeEnum.NUMBERANDNAME.value.equals(displayMode)) {
                return (number + " " + name).trim();
            }
            return StringUtils.isEmpty(name) ? number : name;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    /**
     * Builds the file name from the year's and the period's number and name; the period key is
     * used when the rule leaves nothing.
     */
    private static String fileName(AdjustBatchExportPlan plan, FYPeriodPair fyPeriod) {
        Map<String, String> values = new HashMap<>(8);
        values.put("yearnumber", fyPeriod.getFy().getString("number"));
        values.put("yearname", fyPeriod.getFy().getString("name"));
        values.put("periodnumber", fyPeriod.getPeriod().getString("number"));
        values.put("periodname", fyPeriod.getPeriod().getString("name"));
        return byRule(plan, "fileRuleList", "connectstr", plan.getFileruleStr(), plan.getFiletxt(), values, fyPeriod.getKey());
    }

    /**
     * Builds the sheet name from the org's number and name; without an org only the fixed text or
     * the system time can fill it, and otherwise the name falls back to "Sheet" plus the sheet's
     * position.
     */
    private static String sheetName(AdjustBatchExportPlan plan, DynamicObject org, int index) {
        Map<String, String> values = new HashMap<>(8);
        if (org != null) {
            values.put("orgnumber", org.getString("number"));
            values.put("orgname", org.getString("name"));
        }
        return byRule(plan, "sheetRuleList", "sheetconectstr", plan.getSheetruleStr(), plan.getSheettxt(), values, "Sheet" + (index + 1));
    }

    /**
     * A name from a naming rule: the rule's option numbers (the plan's stored list, else its rule
     * text split by "_") each replaced by its value, "txt" by the fixed text, joined by the rule's
     * connector; the fallback when nothing is left.
     */
    private static String byRule(AdjustBatchExportPlan plan, String listKey, String joinerKey, String ruleStr, String txt,
            Map<String, String> values, String fallback) {
        Map<String, String> cache = plan.getFileAndSheetCache();
        List<String> numbers;
        String joiner;
        // The plan's stored list and connector take precedence; without them the rule text is
        // split by "_" and the parts are joined by "_".
        if (cache != null && StringUtils.isNotEmpty(cache.get(listKey))) {
            numbers = JSON.parseArray(cache.get(listKey), String.class);
            joiner = cache.getOrDefault(joinerKey, "");
        } else {
            numbers = StringUtils.isEmpty(ruleStr) ? new ArrayList<>(0) : Arrays.asList(ruleStr.split("_"));
            joiner = "_";
        }
        List<String> parts = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            // systemtime gives the current time as yyyyMMddHHmmss, and an option with a missing or
            // empty value is dropped, so no double connector appears: the list yearname, txt,
            // periodname with year name Y1, fixed text Adj, period name P3 and connector "-" gives
            // "Y1-Adj-P3".
            String part = "txt".equals(number) ? txt : "systemtime".equals(number)
                    ? new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) : values.get(number);
            if (StringUtils.isNotEmpty(part)) {
                parts.add(part);
            }
        }
        return parts.isEmpty() ? fallback : String.join(joiner, parts);
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Entry names are encoded in UTF-8; the bytes are read only after the zip stream is
        // closed, because closing writes the end of the archive.
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** The plan's dimension columns that the entry rows hold. */
    private static List<Tuple<String, String, String>> existing(List<Tuple<String, String, String>> fields, String entity) {
        List<Tuple<String, String, String>> result = new ArrayList<>(16);
        if (fields != null) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            // Fields that the entry rows' metadata lacks are dropped, so both the select and the
            // columns name only defined properties; a null list gives no columns.
            fields.stream().filter(f -> type.getProperty(f.p1) != null).forEach(result::add);
        }
        return result;
    }

    /** The plan's amount columns that the entry rows hold. */
    private static List<Pair<String, String>> existingPairs(List<Pair<String, String>> fields, String entity) {
        List<Pair<String, String>> result = new ArrayList<>(8);
        if (fields != null) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            // Applies the same property check as existing to the two-part amount fields.
            fields.stream().filter(f -> type.getProperty(f.p1) != null).forEach(result::add);
        }
        return result;
    }
}
