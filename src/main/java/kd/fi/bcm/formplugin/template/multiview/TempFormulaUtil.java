package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * Carries the formulas and locks of a report's spreadsheet model into the spread JSON the client
 * shows. The JSON is either plain or "base64" followed by the Base64 of its gzip; it keeps that
 * form. Its cells are sheets.&lt;sheet name&gt;.data.dataTable.&lt;row&gt;.&lt;col&gt;, with the
 * formula under "formula" and the lock under style.locked.
 */
public final class TempFormulaUtil {

    private static final String BASE64 = "base64";

    private static final String FORMULA = "formula";

    /** The account formulas (ACCT, ACCTCF, ...) that only the server computes. */
    private static final Pattern ACC_FORMULA = Pattern.compile("(?i)\\bACC[A-Z]*\\s*\\(");

    private TempFormulaUtil() {
    }

    /**
     * Whether the formula calls the spreadsheet's own functions only (cell references and
     * operators alone count too), so the client computes it without the server. Text in quotes is
     * skipped.
     */
    public static boolean checkIsOnlyExcel(String formula) {
        return new FormulaCheckModel().isOnlyExcel(formula);
    }

    /** Function calls in a formula: a name right before "(". */
    private static final Pattern FUNCTION_CALL = Pattern.compile("([A-Za-z_][A-Za-z0-9_.]*)\\s*\\(");

    /**
     * Whether the formula calls one of the application's own formula functions (those the server
     * computes). Text in quotes is skipped.
     */
    public static boolean checkFormulaExits(String formula) {
        if (formula == null) {
            return false;
        }
        List<String> formulas = FormulaRegister.getExcelNotSupportFormulas();
        Matcher matcher = FUNCTION_CALL.matcher(formula.replaceAll("\"[^\"]*\"", "\"\""));
        while (matcher.find()) {
            if (formulas.contains(matcher.group(1).toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the formulas of every sheet of the model into the JSON.
     */
    public static String dealSpreadJson(SpreadManager sm, String spreadJson) {
        String json = spreadJson;
        for (int i = 0; i < sm.getBook().getSheetCount(); i++) {
            Sheet sheet = sm.getBook().getSheet(i);
            List<Cell> cells = new ArrayList<>(16);
            sheet.iteratorCells(cell -> {
                if (cell.hasFormula()) {
                    cells.add(cell);
                }
            });
            json = dealSpreadJson(cells, sheet.getSheetName(), json);
        }
        return json;
    }

    /**
     * Puts the cells' formulas, and the locks of the cells marked "locked", into the named sheet
     * of the JSON.
     */
    public static String dealSpreadJson(List<Cell> cells, String sheetName, String spreadJson) {
        if (cells == null || cells.isEmpty() || spreadJson == null || spreadJson.isEmpty()) {
            return spreadJson;
        }
        JSONObject book = parse(spreadJson);
        for (Cell cell : cells) {
            JSONObject cellJson = cellJson(book, sheetName, cell.getRow(), cell.getCol(), true);
            if (cellJson == null) {
                continue;
            }
            if (cell.hasFormula()) {
                cellJson.put(FORMULA, cell.getFormula());
            }
            if (Boolean.TRUE.equals(cell.getUserObject("locked"))) {
                JSONObject style = cellJson.getJSONObject("style");
                if (style == null) {
                    style = new JSONObject(true);
                    cellJson.put("style", style);
                }
                style.put("locked", true);
            }
        }
        return write(book, spreadJson);
    }

    /**
     * Takes the account formulas of the model's cells out of the JSON: the client can't compute
     * them, the model keeps them for the server.
     */
    public static String removeAccFormula(SpreadManager sm, String spreadJson) {
        if (sm == null || spreadJson == null || spreadJson.isEmpty()) {
            return spreadJson;
        }
        JSONObject book = parse(spreadJson);
        for (int i = 0; i < sm.getBook().getSheetCount(); i++) {
            Sheet sheet = sm.getBook().getSheet(i);
            sheet.iteratorCells(cell -> {
                if (cell.hasFormula() && ACC_FORMULA.matcher(cell.getFormula()).find()) {
                    JSONObject cellJson = cellJson(book, sheet.getSheetName(), cell.getRow(), cell.getCol(), false);
                    if (cellJson != null) {
                        cellJson.remove(FORMULA);
                    }
                }
            });
        }
        return write(book, spreadJson);
    }

    /** removeAccFormula on the spread JSON given as an object; the JSON in the compressed form the client sends. */
    public static String removeAccFormula(SpreadManager sm, JSONObject spreadJson) {
        return spreadJson == null ? null : removeAccFormula(sm, write(spreadJson, BASE64));
    }

    /**
     * Takes the formulas of the cells (row, col) off the named sheet of the JSON; the JSON in its
     * own form.
     */
    public static String removeFormulas(String spreadJson, String sheetName, List<Map<String, Object>> cells) {
        if (cells == null || cells.isEmpty() || spreadJson == null || spreadJson.isEmpty()) {
            return spreadJson;
        }
        JSONObject book = parse(spreadJson);
        for (Map<String, Object> c : cells) {
            JSONObject cellJson = cellJson(book, sheetName, ((Number) c.get("r")).intValue(), ((Number) c.get("c")).intValue(), false);
            if (cellJson != null) {
                cellJson.remove(FORMULA);
            }
        }
        return write(book, spreadJson);
    }

    /**
     * The formulas the org keeps on the template's cells (bcm_cellformula, by cell id, on the
     * first sheet), by row and column; null when it keeps none.
     */
    public static Table<Integer, Integer, String> collectFormulas(TemplateModel template, SpreadManager sm, long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "=", orgId)});
        if (sm == null || org == null || sm.getBook().getSheetCount() == 0) {
            return null;
        }
        QFilter filter = new QFilter("model", "=", template.getModelId()).and("template", "=", template.getId())
                .and("orgnumber", "=", org.getString("number"));
        Map<Integer, String> formulas = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_cellformula", "cellid,formula", filter.toArray())) {
            formulas.put(row.getInt("cellid"), row.getString(FORMULA));
        }
        Table<Integer, Integer, String> table = HashBasedTable.create();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (formulas.containsKey(cell.getCellId())) {
                table.put(cell.getRow(), cell.getCol(), formulas.get(cell.getCellId()));
            }
        });
        return table.isEmpty() ? null : table;
    }

    /**
     * Sets the formulas (by row and column) on the model's first sheet and in the JSON. Returns
     * the JSON under "spreadjson" and the model's serial under "data".
     */
    public static Map<String, String> dealSpreadManagerAndSpreadJson(Table<Integer, Integer, String> table, SpreadManager sm, String spreadJson) {
        Sheet sheet = sm.getBook().getSheet(0);
        List<Cell> cells = new ArrayList<>(table.size());
        for (Table.Cell<Integer, Integer, String> formula : table.cellSet()) {
            Cell cell = sheet.getCell(formula.getRowKey(), formula.getColumnKey());
            cell.setFormula(formula.getValue());
            cells.add(cell);
        }
        Map<String, String> result = new HashMap<>(4);
        result.put("spreadjson", dealSpreadJson(cells, sheet.getSheetName(), spreadJson));
        result.put("data", JsonSerializerUtil.toJson(sm));
        return result;
    }

    private static JSONObject parse(String spreadJson) {
        String json = spreadJson;
        if (json.startsWith(BASE64)) {
            json = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(BASE64.length()))), StandardCharsets.UTF_8);
        }
        return JSON.parseObject(json, Feature.OrderedField);
    }

    private static String write(JSONObject book, String original) {
        String json = JSON.toJSONString(book);
        if (original.startsWith(BASE64)) {
            return BASE64 + Base64.getEncoder().encodeToString(GZIPUtils.compress(json.getBytes(StandardCharsets.UTF_8)));
        }
        return json;
    }

    /** The JSON of the cell; with create the missing levels are made, but never a sheet. */
    private static JSONObject cellJson(JSONObject book, String sheetName, int row, int col, boolean create) {
        JSONObject sheets = book.getJSONObject("sheets");
        JSONObject sheet = sheets == null ? null : sheets.getJSONObject(sheetName);
        if (sheet == null) {
            return null;
        }
        JSONObject level = sheet;
        for (String key : new String[]{"data", "dataTable", String.valueOf(row), String.valueOf(col)}) {
            JSONObject next = level.getJSONObject(key);
            if (next == null) {
                if (!create) {
                    return null;
                }
                next = new JSONObject(true);
                level.put(key, next);
            }
            level = next;
        }
        return level;
    }
}
