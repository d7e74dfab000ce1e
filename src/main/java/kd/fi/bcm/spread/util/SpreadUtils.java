package kd.fi.bcm.spread.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import com.grapecity.documents.excel.DeserializationOptions;
import com.grapecity.documents.excel.OpenFileFormat;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import kd.bos.cache.CacheFactory;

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

    /**
     * The workbook of an xlsx file kept in the temp file cache under the url.
     */
    public static Workbook getWorkBookByUrl(String url) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Workbook workbook = new Workbook();
            workbook.open(in, OpenFileFormat.Xlsx);
            return workbook;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text of the stream in the charset. */
    public static String getStrFromInsByCode(InputStream in, Charset charset) {
        try {
            return new String(in.readAllBytes(), charset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The Excel file (xlsx) of the spreadsheet JSON read from the stream.
     */
    public static byte[] fromJson(InputStream json) {
        Workbook workbook = new Workbook();
        workbook.fromJson(json);
        return getByteArrayOutputStream(workbook, SaveFileFormat.Xlsx).toByteArray();
    }

    /**
     * The PDF file of the spreadsheet JSON.
     */
    public static ByteArrayOutputStream getByteArrayOutputStream(String json) {
        return getByteArrayOutputStream(getWorkbook(json), SaveFileFormat.Pdf);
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
