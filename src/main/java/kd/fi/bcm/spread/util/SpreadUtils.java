package kd.fi.bcm.spread.util;

import java.io.ByteArrayOutputStream;

import com.grapecity.documents.excel.DeserializationOptions;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

/**
 * Spreadsheet JSON turned into server-side workbooks (GcExcel) and saved as files.
 */
public class SpreadUtils {

    private SpreadUtils() {
    }

    /**
     * A workbook built from the spreadsheet control's JSON.
     */
    public static Workbook getWorkbook(String json) {
        Workbook workbook = new Workbook();
        workbook.fromJson(json);
        return workbook;
    }

    public static ByteArrayOutputStream getByteArrayOutputStream(Workbook workbook, SaveFileFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.save(out, format);
        return out;
    }

    /**
     * Whether the workbook library reads JSON with options (version 7 and later), which also
     * takes row filters and validations.
     */
    public static boolean hasVer7Method() {
        try {
            Workbook.class.getMethod("fromJson", String.class, DeserializationOptions.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
