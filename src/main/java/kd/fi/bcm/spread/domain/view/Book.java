/*
 * Holds a model's sheets in the order added and writes them out as one JSON text for the
 * spreadsheet control. toJSon walks each sheet's cells row by row and files every cell with a
 * value or formula under its row and column numbers. It then wraps each sheet's cells with its
 * name and size.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * The sheets of a spread model.
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Sheet> sheets = new ArrayList<>(1);

    public Sheet getSheet(int index) {
        return sheets.get(index);
    }

    public int getSheetCount() {
        return sheets.size();
    }

    public void addSheet(Sheet sheet) {
        sheets.add(sheet);
    }

    /**
     * The book in the spreadsheet control's JSON form: sheets by name, each with its row and
     * column count and a data table of cell values (and formulas) by row and column.
     */
    public String toJSon() {
        JSONObject sheetsJson = new JSONObject(true);
        for (Sheet sheet : sheets) {
            JSONObject dataTable = new JSONObject(true);
            sheet.iteratorCells(cell -> {
                // Cells with neither a value nor a formula are left out; a formula cell without a
                // value still appears, with a null value.
                if (cell.getValue() == null && !cell.hasFormula()) {
                    return;
                }
                JSONObject cellJson = new JSONObject(true);
                cellJson.put("value", cell.getValue());
                if (cell.hasFormula()) {
                    cellJson.put("formula", cell.getFormula());
                }
                // Row objects are made on first use, keyed by the row number as text; for example,
                // cells (2,0) and (2,3) both land under "2", as "0" and "3".
                JSONObject row = dataTable.getJSONObject(String.valueOf(cell.getRow()));
                if (row == null) {
                    row = new JSONObject(true);
                    dataTable.put(String.valueOf(cell.getRow()), row);
                }
                row.put(String.valueOf(cell.getCol()), cellJson);
            });
            JSONObject sheetJson = new JSONObject(true);
            sheetJson.put("name", sheet.getSheetName());
            sheetJson.put("rowCount", sheet.getMaxRowCount());
            sheetJson.put("columnCount", sheet.getMaxColumnCount());
            JSONObject data = new JSONObject(true);
            data.put("dataTable", dataTable);
            sheetJson.put("data", data);
            // Sheets are keyed by name, so of two sheets sharing a name only the later one is
            // kept, while sheetCount counts both.
            sheetsJson.put(sheet.getSheetName(), sheetJson);
        }
        JSONObject book = new JSONObject(true);
        book.put("sheetCount", sheets.size());
        book.put("sheets", sheetsJson);
        return book.toJSONString();
    }
}
