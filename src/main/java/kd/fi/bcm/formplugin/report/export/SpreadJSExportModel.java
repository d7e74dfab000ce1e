/*
 * Turns a Base64, GZIP-compressed SpreadJS workbook JSON into an XLSX file in the temp file cache.
 * It wraps the resulting URL, the report id and the freeze pane counts in a serializable model.
 * getJSExportModel strips keys the Spread server cannot handle. If building the workbook throws an
 * IllegalArgumentException, it retries once without print settings, and it returns null on any
 * failure. Column widths and row heights are not filled at export. getColumns and getRows load
 * them lazily from the cached file through initRowsColums, which needs url, maxRow and maxCol to
 * be set first.
 */
package kd.fi.bcm.formplugin.report.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * SpreadJSExportModel
 *
 */
public class SpreadJSExportModel implements Serializable {
    private static final long serialVersionUID = 1515049851532051434L;
    /** 报表id */
    public long rptId;

    /** 模版id */
    public long tmpId;

    /** 导出文件的临时url */
    public String url;

    /** js列数据 */
    public JSONArray columns = new JSONArray();

    /** js行数据 */
    public JSONArray rows = new JSONArray();

    /**最大行 */
    public int maxRow = 0;

    /**最大列 */
    public int maxCol = 0;

    /**冻结行*/
    int freeRow = 0;

    /**冻结列*/
    int freecol = 0;
    /** 日志 */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, SpreadJSExportModel.class);


    /**
     * 构造器
     */
    public SpreadJSExportModel(long rptId, String url, JSONArray columns) {
        // Leaves tmpId, rows and both freeze counts at their defaults (0 and an empty array), so a
        // later getRows loads row heights from the file at url.
        super();
        this.rptId = rptId;
        this.url = url;
        this.columns = columns;
    }

    /**
     * 构造器
     */
    public SpreadJSExportModel(long rptId, long tmpId, String url, JSONArray columns, JSONArray rows, int freeRow, int freecol) {
        super();
        this.rptId = rptId;
        this.tmpId = tmpId;
        this.url = url;
        this.columns = columns;
        this.rows = rows;
        this.freeRow = freeRow;
        this.freecol = freecol;
    }

    /**
     * Decodes, decompresses and rebuilds the workbook, saves it as XLSX and returns a model for
     * it, or null when conversion or saving fails. The returned model always carries empty columns
     * and rows, so they are filled later by getColumns and getRows; tempId is stored as tmpId.
     */
    public static SpreadJSExportModel getJSExportModel(long rptId, long tempId,  String spreadjson) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Base64 decode, then GZIP decompress, then UTF-8 decode; this line runs before the try
        // block, so a decoding failure propagates to the caller instead of returning null.
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)), StandardCharsets.UTF_8);
        // This is a plain text replace, so only the compact form with no spaces around the colon
        // is flipped to true.
        ssjson=ssjson.replaceAll("\"tabStripVisible\":false","\"tabStripVisible\":true");//强制显示sheetTabview
        ByteArrayOutputStream spreadJsonOut = null;
        int freeRow=0;
        int freecol=0;
        //Spread服务端不支持rowFilter、validations属性时，先过滤掉
        boolean isDealJson = ((ssjson.contains("rowFilter") || ssjson.contains("validations")) && !SpreadUtils.hasVer7Method());
        // isChange stays false unless a key is actually removed; the original text is then used
        // unchanged, so the parse-and-reserialize round trip never alters a workbook that needed
        // no change.
        boolean isChange = false;
        String newJsonString = "";
        JSONArray columns = new JSONArray();
        JSONArray rows = new JSONArray();
        try {
            try {
                if(isDealJson){
                    // OrderedField keeps the JSON key order through toString, so the rebuilt text
                    // lists sheets and properties in their original order.
                    JSONObject jsonMap = JSONObject.parseObject(ssjson,Feature.OrderedField);
                    JSONObject sheets=jsonMap.getJSONObject("sheets");
                    if(sheets!=null) {
                        for (Map.Entry<String, Object> sheet : sheets.entrySet())
                        {
                            JSONObject sheetObj = (JSONObject) sheet.getValue();
                            if (sheetObj.containsKey("rowFilter")) {
                                isChange = true;
                                sheetObj.remove("rowFilter");
                            }
                            if (sheetObj.containsKey("validations")) {
                                isChange = true;
                                sheetObj.remove("validations");
                            }
                        }
                    }
                    newJsonString= jsonMap.toString();
                }

                try {
                    Workbook gcbook =SpreadUtils.getWorkbook(isChange ? newJsonString : ssjson);
                    // Without an active sheet both freeze counts stay 0.
                    if(gcbook.getActiveSheet()!=null){
                        freeRow = gcbook.getActiveSheet().getFreezeRow();
                        freecol = gcbook.getActiveSheet().getFreezeColumn();
                    }
                    spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook,SaveFileFormat.Xlsx);
                } catch (IllegalArgumentException e) {
                    // 去掉打印设置后重试
                    JSONObject jsonMap = JSONObject.parseObject(isChange ? newJsonString : ssjson,Feature.OrderedField);
                    JSONObject sheets=jsonMap.getJSONObject("sheets");
                    if(sheets!=null) {
                        try {
                            for (Map.Entry<String, Object> sheet : sheets.entrySet())
                            {
                                JSONObject sheetObj = (JSONObject) sheet.getValue();
                                sheetObj.remove("printInfo");
                            }
                        }catch (NullPointerException ne) {
                            for (Map.Entry<String,Object> entry:sheets.entrySet()){
                                JSONObject sheetObj = (JSONObject) entry.getValue();
                                sheetObj.remove("printInfo");
                            }
                        }
                    }
                    Workbook gcbook = SpreadUtils.getWorkbook(jsonMap.toString());
                    if(gcbook.getActiveSheet()!=null){
                        freeRow = gcbook.getActiveSheet().getFreezeRow();
                        freecol = gcbook.getActiveSheet().getFreezeColumn();
                    }
                    spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook,SaveFileFormat.Xlsx);
                }
            }catch(IllegalArgumentException e){
                log.warn(rptId+":Style conversion is not supported"+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
            if (spreadJsonOut == null)
                return null;
            // The file name is the report id plus the XLSX extension, e.g. rptId 1001 gives
            // "1001.xlsx". The bytes are copied out of the stream here, before finally closes it.
            String pdfURL = cache.saveAsUrl(rptId + "." + XSSFWorkbookType.XLSX.getExtension(), spreadJsonOut.toByteArray(), 5000);
            return new SpreadJSExportModel(rptId, tempId, pdfURL, columns, rows, freeRow, freecol);
        } catch (Exception e) {
            log.error(rptId+":dealWorkBook:"+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
           return null;
        }
        finally {
            try {
                if (spreadJsonOut != null)
                    spreadJsonOut.close();
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }
    }

    /**
     * Loads widths lazily when the array is null or empty, and the same load also replaces rows.
     * If the load leaves the array empty (maxCol 0, no active sheet, or an
     * IllegalArgumentException), every call reads the workbook from url again.
     */
    public JSONArray getColumns() {
        if (columns==null || columns.isEmpty())
        {
            initRowsColums();
        }
        return columns;
    }

    public void setColumns(JSONArray columns) {
        this.columns = columns;
    }

    /**
     * Follows the same lazy rule as getColumns: a null or empty rows array triggers
     * initRowsColums, which refreshes columns too.
     */
    public JSONArray getRows() {
        if (rows==null || rows.isEmpty())
        {
            initRowsColums();
        }
        return rows;
    }
    /**
     * Reads the XLSX back from url. For each of the first maxCol columns it records the pixel
     * width at row 0, and for each of the first maxRow rows the pixel height at column 0, each as
     * an object with a single "size" key.
     */
    private void initRowsColums() {
        try{
            Workbook gcbook = SpreadUtils.getWorkBookByUrl(url);
            if (gcbook.getActiveSheet() != null) {
                //按最大行列预分配
                JSONArray columns = new JSONArray(getMaxCol());
                JSONArray rows = new JSONArray(getMaxRow());
                //加载js高度列宽
                for (int c = 0; c < getMaxCol(); c++) {
                    double d=gcbook.getActiveSheet().getRange(0,c).getColumnWidthInPixel();
                    // Pixels are rounded to the nearest int, e.g. 64.4 becomes 64 and 64.5 becomes
                    // 65.
                    int columnWidth = (int) Math.round(d);
                    columns.set(c, new JSONObject(MapInitHelper.ofMap("size",columnWidth)));
                }
                setColumns(columns);
                for (int r = 0; r < getMaxRow(); r++) {
                    double d=gcbook.getActiveSheet().getRange(r,0).getRowHeightInPixel();
                    int rowHeight = (int) Math.round(d);
                    rows.set(r, new JSONObject(MapInitHelper.ofMap("size",rowHeight)));
                }
                setRows(rows);
            }
        }catch(IllegalArgumentException ie){
            return;
        }

    }

    public void setRows(JSONArray rows) {
        this.rows = rows;
    }

    public int getFreeRow() {
        return freeRow;
    }

    public void setFreeRow(int freeRow) {
        this.freeRow = freeRow;
    }

    public int getFreecol() {
        return freecol;
    }

    public void setFreecol(int freecol) {
        this.freecol = freecol;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }
}
