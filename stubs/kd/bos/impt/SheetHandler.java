// Stand-in for the host platform's spreadsheet row reader (kd.bos): cell parse state and the row being built.
package kd.bos.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.helpers.DefaultHandler;

public class SheetHandler extends DefaultHandler {
    private XSSFDataType nextDataType = XSSFDataType.NUMBER;
    private String lastContents = "";
    private int formatIndex = -1;
    private String formatString;
    private String formatter;
    private int index;
    private final ParsedRow rowHolder = new ParsedRow();

    public ParsedRow getRowHolder() {
        return rowHolder;
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if ("c".equals(name) && lastContents != null && !lastContents.isEmpty()) {
            rowHolder.getData().put(index, lastContents);
            rowHolder.getTypes().put(index, nextDataType);
        }
    }

    /** Kinds of cell content. */
    public enum XSSFDataType {
        BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER
    }

    /** One row: cell values, kinds and styles by column index. */
    public static class ParsedRow {
        private final Map<Integer, Object> data = new LinkedHashMap<>();
        private final Map<Integer, XSSFDataType> types = new LinkedHashMap<>();
        private final Map<Integer, Object> styles = new LinkedHashMap<>();

        public Map<Integer, Object> getData() {
            return data;
        }

        public Map<Integer, XSSFDataType> getTypes() {
            return types;
        }

        public Map<Integer, Object> getStyles() {
            return styles;
        }
    }
}
