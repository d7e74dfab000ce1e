// Stand-in for the host platform's export cell styles (kd.bos): the workbook's text style.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
    private final CellStyle textStyle;

    public ExportSheetStyle(SXSSFWorkbook workbook) {
        this.textStyle = workbook.createCellStyle();
        this.textStyle.setWrapText(false);
    }

    public CellStyle getTextStyle() {
        return textStyle;
    }
}
