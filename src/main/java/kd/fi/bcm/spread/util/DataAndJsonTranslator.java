package kd.fi.bcm.spread.util;

import com.alibaba.fastjson.JSONObject;

/**
 * Reading parts of a spread control's workbook json ({"sheets": {name: {"data": {"dataTable":
 * {row: {col: cell}}}}}}, possibly wrapped in {"spread": ...}).
 */
public class DataAndJsonTranslator {

    private DataAndJsonTranslator() {
    }

    private static JSONObject getSheets(JSONObject book) {
        JSONObject spread = book.getJSONObject("spread");
        JSONObject sheets = (spread == null ? book : spread).getJSONObject("sheets");
        return sheets == null ? new JSONObject() : sheets;
    }

    /**
     * The first sheet of the workbook, null when it has none.
     */
    public static JSONObject getSheetInfo(JSONObject book) {
        JSONObject sheets = getSheets(book);
        return sheets.isEmpty() ? null : sheets.getJSONObject(sheets.keySet().iterator().next());
    }

    /**
     * The cell table of the named sheet (the first sheet when no sheet has the name), null when
     * the sheet has no cells.
     */
    public static JSONObject getDataTable(JSONObject book, String sheetName) {
        JSONObject sheet = getSheets(book).getJSONObject(sheetName);
        if (sheet == null) {
            sheet = getSheetInfo(book);
        }
        JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
        return data == null ? null : data.getJSONObject("dataTable");
    }

    /**
     * The Base64 part of a stored spread JSON: the text after its "base64" prefix (the text itself without one).
     */
    public static String dealBase64Str(String json) {
        return json != null && json.startsWith("base64") ? json.substring("base64".length()) : json;
    }
}
