/*
 * Turns per-type query results into a Guava table keyed by a row identifier string and the type
 * key. The constructor takes the offset map, floating measure fields and measure map, and
 * transFloatResult then fills resultTable and keyIndexMetadata. With no floating measure fields
 * each row gives one value, its measure or money figure. Otherwise each row gives one cell per
 * non-null floating measure, with the field name added to the identifier. Later calls add to the
 * same table and keep the field order already recorded.
 */
package kd.fi.bcm.formplugin.report.analyreport;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * 结果
 *
 */
public class AnalyResult {


    /**
     * Appended after each identifying value, so every identifier ends with "@".
     */
    public static final String SPLIT = "@";
    /**
     * 结果返回的类型对应的序列号和下标
     */
    Map<String, Integer> num2offsets = new LinkedHashMap<>(16);
    /**
     * 一般的数字度量字段
     */
    List<String> mesureFields = new ArrayList<>(16);
    /**
     * 浮动度量字段
     */
    List<String> floatMFields = new ArrayList<>(16);
    /**
     * 数字度量和大类的map
     */
    Map<String, Map<String, Object>> measureMaps = new HashMap<>(16);
    /**
     * 每个类型去除度量的结果
     */
    Map<String, Map<String, Object>> floatResult = new LinkedHashMap<>(16);
    /**
     * Row is the identifier string, column the type key from res; a repeated row and column pair
     * overwrites the earlier value.
     */
    Table<String, String, Object> resultTable = HashBasedTable.create();

    /**
     * 对象meta字段以及度量字段的顺序；
     */
    Map<String, Integer> keyIndexMetadata = new LinkedHashMap<>(16);


    /**
     * Stores the given references as they are; the other collections keep their empty defaults.
     */
    public AnalyResult(Map<String, Integer> num2offsets, List<String> floatMFields, Map<String, Map<String, Object>> measureMaps) {
        this.num2offsets = num2offsets;
        this.floatMFields = floatMFields;
        this.measureMaps = measureMaps;
    }



    /**
     * res maps each type key to a map whose "result" entry holds rows, each a LinkedHashMap of
     * field to value; any other row type fails the cast.
     */
    public Table<String, String, Object> transFloatResult(Map<String, Map<String, Object>> res) {

        //1、准备元数据；2、拼接标识；3、构造返回结果
        for (Map.Entry<String, Integer> entry : num2offsets.entrySet()) {
            if (entry.getValue() < 0) {
                //数字型度量不处理；
                continue;
            }
        }
        // Set once for the whole call, so metadata comes from the first row of the first type that
        // has rows.
        boolean isInitMeataData = false;
        //非多类型动态度量、一类的度量
        if (floatMFields.isEmpty()) {
            for (Map.Entry<String, Map<String, Object>> entry : res.entrySet()) {
                //各个类型
                Object o = entry.getValue().get("result");
                if (o instanceof List) {

                    for (Object map : (List) o) {
                        LinkedHashMap<String, Object> oneResult = (LinkedHashMap<String, Object>) map;
                        if (!isInitMeataData) {
                            //初始化数据
                            int index = 0;
                            for (String key : oneResult.keySet()) {
                                //1.1 每个类型的 property字段，非度量字段，按顺序保存，构成其标识；
                                if (measureMaps.containsKey(key) && !floatMFields.contains(key)) {
                                    continue;//非指定的数字型度量排除
                                }
                                if (FacTabFieldDefEnum.FIELD_MONEY.getField().equals(key)) {
                                    continue;//金额字段不作为标识
                                }

                                keyIndexMetadata.put(key, index);
                                index++;
                            }
                            isInitMeataData = true;
                        }
                        //2、根据元数据，拼接标识信息；
                        StringBuilder sb = new StringBuilder();
                        // Holds the last measure or money value in field order, so a later one
                        // replaces an earlier one. Row {entity:E1, account:A1, money:100}, with
                        // neither E1 nor A1 a measure key, gives identifier "E1@A1@" and value
                        // 100.
                        Object value = null;
                        for (Map.Entry<String, Object> kv : oneResult.entrySet()) {
                            if (measureMaps.containsKey(kv.getKey())) {
                                //属于度量则收集,数字型的被记录进来；
                                value = kv.getValue();
                            } else if (FacTabFieldDefEnum.FIELD_MONEY.getField().equals(kv.getKey())) {
                                value = kv.getValue();//赋值金额数据
                            } else {
                                sb.append(kv.getValue() + SPLIT);
                            }
                        }

                        // Rows without a measure or money value, or with a null one, add no cell.
                        if (value == null) {
                            continue;
                        }
                        //3、收集表格数据，entry.getKey()-类型，标识-度量-结果表；
                        resultTable.put(sb.toString(), entry.getKey(), value);
                    }
                }
            }

        } else {
            for (Map.Entry<String, Map<String, Object>> entry : res.entrySet()) {
                //各个类型
                Object o = entry.getValue().get("result");
                // Only a LinkedList result is read in this mode; another List type is skipped.
                if (o instanceof LinkedList) {
                    for (Object map : (LinkedList) o) {
                        LinkedHashMap<String, Object> oneResult = (LinkedHashMap<String, Object>) map;
                        if (!isInitMeataData) {
                            //初始化数据


                            int index = 0;
                            //1.1 每个类型的 property字段，非度量字段，按顺序保存，构成其标识；
                            for (String key : oneResult.keySet()) {
                                // Every measure key, floating ones included, is left out here so
                                // floating fields can be indexed after the plain fields.
                                if (measureMaps.containsKey(key)) {
                                    continue;
                                }
                                keyIndexMetadata.put(key, index);
                                index++;
                            }
                            //浮动度量字段都放在最后一列
                            for (String key : oneResult.keySet()) {
                                if (floatMFields.contains(key)) {
                                    keyIndexMetadata.put(key, index);
                                }
                            }
                            isInitMeataData = true;
                        }
                        //2、根据元数据，拼接标识信息；
                        StringBuilder sb = new StringBuilder();
                        // Unlike the first branch, the money field is not handled separately, so
                        // it becomes part of the identifier unless measureMaps holds it.
                        for (Map.Entry<String, Object> kv : oneResult.entrySet()) {
                            if (!measureMaps.containsKey(kv.getKey())) {
                                sb.append(kv.getValue() + SPLIT);
                            }
                        }
                        for (String floatMField : floatMFields) {
                            if (oneResult.get(floatMField) == null) {
                                continue;
                            }
                            //3、收集表格数据，entry.getKey()-类型，标识-度量-结果表；
                            resultTable.put(sb.toString() + floatMField, entry.getKey(), oneResult.get(floatMField));
                        }
                    }
                }
            }

        }
        // Returns the field itself, so callers see later changes and repeated calls add into the
        // same table.
        return resultTable;
    }


    public Map<String, Integer> getNum2offsets() {
        return num2offsets;
    }

    public void setNum2offsets(Map<String, Integer> num2offsets) {
        this.num2offsets = num2offsets;
    }

    public List<String> getMesureFields() {
        return mesureFields;
    }

    public void setMesureFields(List<String> mesureFields) {
        this.mesureFields = mesureFields;
    }

    public List<String> getFloatMFields() {
        return floatMFields;
    }

    public void setFloatMFields(List<String> floatMFields) {
        this.floatMFields = floatMFields;
    }

    public Map<String, Map<String, Object>> getMeasureMaps() {
        return measureMaps;
    }

    public void setMeasureMaps(Map<String, Map<String, Object>> measureMaps) {
        this.measureMaps = measureMaps;
    }

    public Map<String, Map<String, Object>> getFloatResult() {
        return floatResult;
    }

    public void setFloatResult(Map<String, Map<String, Object>> floatResult) {
        this.floatResult = floatResult;
    }

    public Table<String, String, Object> getResultTable() {
        return resultTable;
    }

    public void setResultTable(Table<String, String, Object> resultTable) {
        this.resultTable = resultTable;
    }

    public Map<String, Integer> getKeyIndexMetadata() {
        return keyIndexMetadata;
    }

    public void setKeyIndexMetadata(Map<String, Integer> keyIndexMetadata) {
        this.keyIndexMetadata = keyIndexMetadata;
    }
}
