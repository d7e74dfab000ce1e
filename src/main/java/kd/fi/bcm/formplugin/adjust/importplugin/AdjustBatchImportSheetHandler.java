/*
 * Reads sheet cells during streaming import and rewrites the text of numeric cells before they
 * reach the row holder, either as a date string or as a plain decimal string. At the end of each
 * "c" (cell) element whose pending type is NUMBER, it reads the parser state kept in private
 * fields of SheetHandler (raw text, format index and string, formatter, column index) through
 * reflection, and stores the value, its type and a style carrying the format string under that
 * column. Every other element, and every non-numeric cell, goes to the superclass. The reflective
 * Field objects are looked up once per name and cached on the handler instance.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 继承BatchImportSheetHandler，自行处理数值单元格
 */
public class AdjustBatchImportSheetHandler extends BatchImportSheetHandler {
    private static final Log logger = LogFactory.getLog(AdjustBatchImportSheetHandler.class);

    public AdjustBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, HeartBeat heartbeat) {
        super(ctx, mainEntityType, url, heartbeat);
    }

    public AdjustBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, Map<String, Object> option, HeartBeat heartbeat) {
        super(ctx, mainEntityType, url, option, heartbeat);
    }

    /**
     * Returns early for numeric cells, so the superclass never sees them and the value, type and
     * style written here are the only record of the cell.
     */
    @Override
    public void endElement(String uri, String localName, String name) {

        if (name.equals("c")) {
            XSSFDataType nextDataType = getFieldValueByName("nextDataType");
            switch (nextDataType) {
                case NUMBER:
                    // A blank numeric cell falls through to the return below without writing
                    // anything, so its column stays absent from the row data.
                    if (StringUtils.isNotBlank(getFieldValueByName("lastContents"))) {
                        String lastContents = Objects.requireNonNull(getFieldValueByName("lastContents"));
                        double n = Double.parseDouble(lastContents);

                        int formatIndex = Integer.parseInt(Objects.requireNonNull(getFieldValueByName("formatIndex")).toString());
                        String formatString = getFieldValueByName("formatString");
                        // POI's format check decides date cells, and format indexes 31 and 28 are
                        // also treated as dates. For example, the serial 45000.5 becomes a date at
                        // 12:00 and is written as "yyyy-MM-dd HH:mm:ss". When the format string is
                        // exactly yyyy\-mm\-dd, only the date part is kept.
                        if (DateUtil.isADateFormat(formatIndex, formatString) || 31 == formatIndex || 28 == formatIndex) {
                            Date date = DateUtil.getJavaDate(n);
                            lastContents = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                            if (StringUtils.equals("yyyy\\-mm\\-dd", formatString)) {
                                lastContents = new SimpleDateFormat("yyyy-MM-dd").format(date);
                            }

                        } else {
                            // *1.处理百分比
                            if (formatIndex >= 0 && StringUtils.isNotBlank(formatString)) {
                                if (lastContents.endsWith("%")) {
                                    String formatter = getFieldValueByName("formatter");
                                    setFieldValue("lastContents", DecimalProp.percentToDoubleString(formatter));
                                }
                                // *2.处理负数
                                boolean isNegative = n < 0;
                                n = Double.parseDouble(lastContents);
                                if (isNegative && n >= 0) {
                                    n = -n;
                                }
                            }
                            // Going through Double.toString and BigDecimal drops trailing zeros
                            // and avoids scientific notation. For example, 1.0E7 becomes
                            // "10000000" and 12.50 becomes "12.5".
                            lastContents = new BigDecimal(Double.toString(n)).stripTrailingZeros().toPlainString();
                        }
                        // 去除乱码
                        setFieldValue("lastContents", lastContents.replaceAll("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]", "").trim());
                        if (lastContents.isEmpty()) {
                            return;
                        }
                        int index = getFieldValueByName("index");
                        // The literal text "NULL" is stored as a Java null. Any other text is
                        // stored as a string keyed by the column index taken from the parser.
                        getRowHolder().getData().put(index, "NULL".equals(lastContents) ? null : lastContents);
                        getRowHolder().getTypes().put(index, nextDataType);
                        JSONObject style = new JSONObject();
                        if (StringUtils.isNotBlank(formatString)) {
                            style.put("fmt", formatString);
                        }
                        // A style is stored for every numeric cell. When the cell has no format
                        // string, that style is an empty JSON object.
                        getRowHolder().getStyles().put(index, (Object) style);
                        return;
                    }
                    return;
                default:
                    break;
            }
        }

        try {
            super.endElement(uri, localName, name);
        } catch (Exception e) {
            // Any failure in the superclass is rethrown as a business exception carrying the full
            // throwable text.
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }


    /**
     * Uses an unchecked cast to whatever type the caller expects. Any failure, including an
     * unknown field name, is logged and returns null.
     */
    private <T> T getFieldValueByName(String fieldName) {
        try {
            Field field = getSheetHandlerField(fieldName);
            return (T)field.get(this);
        } catch (Exception e) {
            logger.error(ThrowableHelper.toString(e));
        }
        return null;
    }

    /**
     * Caches fields per handler instance. computeIfAbsent stores nothing when the lookup returns
     * null, so a missing field name is looked up again, and logged again, on every call.
     */
    Map<String, Field> sheetFieldMap = new HashMap<>(16);
    private Field getSheetHandlerField(String fieldName) {
        return sheetFieldMap.computeIfAbsent(fieldName, k-> {
            try {
                // Only fields declared directly on SheetHandler are found. Fields of its
                // subclasses, such as BatchImportSheetHandler, are not.
                Field field = SheetHandler.class.getDeclaredField(fieldName);
                ReflectionUtils.makeAccessible(field);
                return field;
            } catch (NoSuchFieldException e) {
                logger.error(ThrowableHelper.toString(e));
            }
            return null;
        });
    }

    /**
     * Writes into the superclass's parser state. Failures are logged and otherwise ignored, so the
     * caller cannot tell whether the write happened.
     */
    private void setFieldValue(String fieldName, Object v) {
        try {
            Field field = getSheetHandlerField(fieldName);
            field.set(this, v);
        } catch (Exception e) {
            logger.error(ThrowableHelper.toString(e));
        }
    }
}
