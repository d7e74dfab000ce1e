/*
 * Shifts and resizes a sheet's merged cells so they follow the rows or columns that each float
 * area gained or lost. doAdjust works on copies of the spans. The copies sit in a map keyed by
 * each span's original position, so every area is tested against the unchanged originals while its
 * shifts build up on the copies. Areas are handled in list order, and the sizes of the areas
 * already handled move the index window of the next one. At the end the span array is refilled
 * with the adjusted copies.
 */
package kd.fi.bcm.formplugin.report.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl.FloatArea;

/**
 * Description A服务类，的功能：获取浮动区域行数差，比如浮动区域300-600，原报表浮动区域只有20行，那么调整行数差为 20 -（600-300+1）= -281
 * 		  B、A类的方法进行调整（需要和给浮动区域的行调整一样的调整）
 * 		   原如果是210-220 ，那么B调整为-71行-81行：  原如果是230-240 ，那么B调整为-61行-71行：  原如果是590-600 ，那么B不进行调整：
 */
public class FixRangeAdjustService implements Serializable {
    private static final long serialVersionUID = 3032691094077683011L;

    private List<FloatArea> floatAreas;
    private String key ; //col or row

    public FixRangeAdjustService(List<FloatArea> floatArea) {
        this.floatAreas = floatArea;
        // The axis is set once from the first area, so every area is handled along the same axis.
        // An empty list throws IndexOutOfBoundsException here.
        key = floatAreas.get(0).isCol() ?"col": "row";
    }

    /**
     * 非区域合并单元格调整
     *
     * @param spansObj
     */
    public void doAdjust(Object spansObj) {
        // A null argument leaves everything untouched. Otherwise it must be a JSONArray of objects
        // with integer row, rowCount, col and colCount, and a missing one throws
        // NullPointerException on unboxing.
        if (spansObj != null) {
            JSONArray spans = (JSONArray) spansObj;

            int dynaFloatSize = 0; //动态浮动数
            int dynaDelSize = 0; //动态删除数

            Map<String, Object> hash2Span = new LinkedHashMap<>(16);  //合并单元格备份表
            for (Object span : spans) {
                JSONObject spanJObj = (JSONObject) span;
                int row = spanJObj.getInteger("row");
                int rowCount = spanJObj.getInteger("rowCount");
                int col = spanJObj.getInteger("col");
                int colCount = spanJObj.getInteger("colCount");
                String copyRowJson = spanJObj.toJSONString();
                // Going through a JSON string makes an independent copy, so the changes below
                // never touch the span being tested.
                JSONObject value = JSONObject.parseObject(copyRowJson, Feature.OrderedField);
                // Spans with the same four values share one key, so they collapse into a single
                // entry in the result. The map keeps the order in which keys were first seen.
                hash2Span.put(row + "@" + rowCount + "@" + col + "@" + colCount, value);
            }

            for (FloatArea floatArea : floatAreas) {
                int fixRangeDelSize = floatArea.getDeledata().size();
                int fixRangeAdjSize = floatArea.getRowMapSize();
                for (Object span : spans) {
                    //data的动态：多(原值)-少（动态値）   浮动多=动态值-原值
                    JSONObject spanJObj = (JSONObject) span;
                    // The position test reads the untouched original, not the copy, so earlier
                    // areas' shifts do not change which case a span falls into.
                    int row = spanJObj.getInteger(key);
                    int rowCount = spanJObj.getInteger(key + "Count");
                    // These are the area's original bounds, moved back by the sizes of earlier
                    // areas and forward by their deletions. For the first area both sums are 0, so
                    // the bounds are used as given.
                    int startIndex = floatArea.getOriginalStartIndex_report() - dynaFloatSize + dynaDelSize;
                    int endIndex = floatArea.getOriginalendIndex_report() - dynaFloatSize + dynaDelSize;
                    /**
                     * 外部合并单元格，避免重复调整的情况：
                     * 1、区域框住合并单元格：250-300，合并单元格为260-280
                     * 2、合并单元格框住区域：280-300，合并单元格为260-320
                     * 3、合并单元格在区域右侧没有交集
                     * 4、合并单元格在区域左侧没有交集
                     */
                    boolean isOriInMerge = ((row <= startIndex && row + rowCount - 1 >= endIndex)  //原合并单元格框住区域(startRow, endRow)
                            || (row >= startIndex && (row + rowCount - 1) <= endIndex)); //原区域框住合并单元格(startRow, endRow)
                    // A span that starts after the area's start and ends after its end counts as
                    // lying after the area. One that starts before the area and ends inside it
                    // fits neither case and is left alone.
                    boolean isOriAfterMerge = (row > startIndex && (row + rowCount - 1) > endIndex); //原合并单元格在区域右侧没有交集(startRow, endRow),

                    //刷新合并单数体索引
                    int row1 = spanJObj.getInteger("row");
                    int rowCount1 = spanJObj.getInteger("rowCount");
                    int col = spanJObj.getInteger("col");
                    int colCount = spanJObj.getInteger("colCount");
                    // The original four values always find the copy, because the originals are
                    // never changed.
                    JSONObject newSpan = (JSONObject) hash2Span.get(row1 + "@" + rowCount1 + "@" + col + "@" + colCount);

                    int newRow = newSpan.getInteger(key);
                    int newRowCount = newSpan.getInteger(key + "Count");
                    // Example for the first area with bounds 300-600, getRowMapSize() of 5 and two
                    // deleted entries: a span at 250 with count 400 ends at 649, so it encloses
                    // the area and its count grows to 400 + 5 - 2 = 403.
                    if (isOriInMerge) {  //合并单元格框住整个动态区域
                        if (rowCount > 1) {
                            newSpan.put(key + "Count", newRowCount + fixRangeAdjSize - fixRangeDelSize);
                        } else {
                            // A one-cell span in this case sits within the area bounds, so it is
                            // moved by the net change instead of stretched.
                            newSpan.put(key, newRow + fixRangeAdjSize - fixRangeDelSize);
                        }
                    } else if(isOriAfterMerge){ //合并单元格在区域右方
                        if (rowCount > 1) {
                            // With the same figures, a span at 610 moves to 613 and keeps its
                            // size.
                            newSpan.put(key , newRow + fixRangeAdjSize - fixRangeDelSize);
                            newSpan.put(key + "Count", newRowCount);
                        } else {
                            newSpan.put(key, newRow + fixRangeAdjSize - fixRangeDelSize);
                        }
                    }
                    //合并单元格在区域的左侧没有相交时不调整
                }
                // These sums grow only after all spans are handled, so they affect only the
                // windows of later areas.
                dynaFloatSize += fixRangeAdjSize;
                dynaDelSize += fixRangeDelSize;
            }
            // The array is rebuilt in place, so the caller's reference sees the adjusted spans.
            spans.clear();
            for (Object value : hash2Span.values()) {
                spans.add(value);
            }

        }
    }
}
