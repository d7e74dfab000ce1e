/*
 * Checks the dimension-combination columns of one imported row and turns each filled column into a
 * JSON list of matched members. On the first validate call the instance loads the model's mapped
 * dimensions, ordered by dseq, and the set of columns they map to; every later row reuses both.
 * creatDmEntry rejects a row whose id is invalid, or a row that fills an allowed combination
 * column with no mapped dimension. For each dimension whose column has a value, it splits the cell
 * on ";", resolves the members through getEntryStrFromCache and getEntryStr, and records the JSON,
 * the dimension and a running seq. The list is attached to the row as "existingDmEntry".
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.account;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.export.EffectiveDimensionEnum;
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class DimensionEffectiveCombinationValidator extends AbstractDimensionImportValidator {
    /**
     * 允许导入的维度组合列，默认预置的维度数据
     */
    private static Set<String> ALLOW_DIMENSION_COLS =
            Arrays.stream(EffectiveDimensionEnum.values()).map(x -> x.getColName()).collect(Collectors.toSet());
    /**
     * Null until the first validate call and used as the "already loaded" flag; effectiveCols is
     * filled in the same locked block.
     */
    private volatile DynamicObject[] allDimensions = null;
    /**
     * Column names mapped from the loaded dimensions' short numbers; a column in
     * ALLOW_DIMENSION_COLS that is missing here must be left empty.
     */
    private Set<String> effectiveCols = null;

    /**
     * 维护维度成员sql的缓存，防止重复的sql,重复的建立相同的成员组合的jsonArray
     */
    private Map<String, JSONArray> entryBuildCache = Collections.synchronizedMap(new HashMap<>(16));


    @Override
    public Optional<String> validate(ImportBillData bill) {
        // 获取有效组合列
        synchronized (this) {
            // The lock on this ensures that rows validated at the same time trigger only one load.
            if (Objects.isNull(allDimensions)) {
                allDimensions = loadDimension();
                effectiveCols = Arrays.stream(allDimensions)
                        .map(x -> {
                            String sName = x.getString("shortnumber");
                            DimShortNumAndFieldMap dimShortNumAndFieldMap = BatchImportReadOnlyCache.getDimShortNumAndFieldMap(String.valueOf(getModelId()));
                            return dimShortNumAndFieldMap.getColFieldByDimShortNumber(sName);
                        })
                        .collect(Collectors.toSet());
            }
        }

        Pair<String, List<Map<String, Object>>> entryResult = creatDmEntry(bill);
        // A non-empty p1 is the error message, and in that case p2 is null.
        if (StringUtils.isNotEmpty(entryResult.p1)) {
            return Optional.of(entryResult.p1);
        }
        RowDataExtUtil.addExtObject(bill, entryResult.p2, "existingDmEntry");

        return Optional.empty();
    }

    private static String NUMBER_MARK = "number";
    private static String NAME_MARK = "name";
    private static String PID_MARK = "pid";
    private static String ID_MARK = "id";
    private static String DIMENSION_MARK = "dimension";
    private static String MODEL_MARK = "model";
    private static String EMPTY_STRING = "";
    private static String COLON_STRING = ":";
    private static String LEFT_BRACKETS = "(";
    private static String RIGHT_BRACKETS = ")";
    private static String SELECT_PROPERTIES = "id,name,number";

    // 组合维度数据成员
    // 返回两个参数，一个是错误信息，一个是维度组合列表
    private Pair<String, List<Map<String, Object>>> creatDmEntry(ImportBillData billData) {
        Map<String, Object> data = billData.getData();
        // 异常数据校验，id不存在情况下，成员视为不合法数据
        if (!RowDataExtUtil.isIdValid(billData)) {
            // Returns at once with a null list, so no combination columns are examined for this
            // row.
            return new Pair<>(ResManager.loadKDString("异常数据，成员不存在。", "DimensionEffectiveCombinationValidator_0", "fi-bcm-formplugin", new Object[0]), null);
        }
        // 如果维度对应的枚举不包含，且存在值的情况下给出相关异常
        for (String col : data.keySet().stream().filter(col -> ALLOW_DIMENSION_COLS.contains(col)).collect(Collectors.toSet())) {
            Object colValue = data.get(col);
            if (Objects.nonNull(colValue) && StringUtils.isNotEmpty(colValue.toString()) && !effectiveCols.contains(col)) {
                return new Pair<>(String.format(ResManager.loadKDString("当前体系中不存在有效组合“%s”。 ",
                        "DimensionEffectiveCombinationValidator_1", "fi-bcm-formplugin", new Object[0]), col), null);
            }
        }
        List<Map<String, Object>> dynamicObjectList = new ArrayList<>(16);
        int seq = 1;
        // Walks the dimensions in dseq order, so seq numbers follow that order; a dimension with
        // no value in the row is skipped and does not use up a seq.
        for (DynamicObject dyn : allDimensions) {
            String sName = dyn.getString("shortnumber");
            //从缓存中获取
            DimShortNumAndFieldMap dimShortNumAndFieldMap = BatchImportReadOnlyCache.getDimShortNumAndFieldMap(String.valueOf(getModelId()));
            String value = dimShortNumAndFieldMap.getColFieldByDimShortNumber(sName);
            if (data.containsKey(value) && data.get(value) != null) {
                String singCellValue = (String) data.get(value);
                List<String> entryList = getListFromValue(singCellValue);
                Map<String, Object> singMap = new HashMap<>(8);

                // 获取维度组合的字符串索引
                JSONArray entry = getEntryStrFromCache(entryList, dyn.getString("memberform"), getModelId(), dyn.getLong(ID_MARK));
                // Null means no listed member was found at all; the message names the offending
                // column.
                if (Objects.isNull(entry)) {
                    // 前端提示错误
                    return new Pair<>(String.format(ResManager.loadKDString("%s列的自定义维度组合设置值异常，请检查值是否存在。",
                            "DimensionEffectiveCombinationValidator_3", "fi-bcm-formplugin", new Object[0]), value), null);
                }
                // The member list is stored as JSON text beside its dimension object.
                singMap.put("dm_val", entry.toJSONString());
                singMap.put("dm_dim", dyn);
                singMap.put("seq", seq);
                seq++;
                dynamicObjectList.add(singMap);
            }
        }
        return new Pair<>(null, dynamicObjectList);
    }

    /**
     * 缓存维度成员的查询结果，防止重复执行
     *
     * @param entryList   导入的列表
     * @param mark        成员表的标识
     * @param modelId     模型id
     * @param dimensionId 维度id
     */
    private JSONArray getEntryStrFromCache(List<String> entryList, String mark, long modelId, long dimensionId) {
        // Sorting makes the key independent of typing order: "B;A" and "A;B" share one key and one
        // query, and getEntryStr then emits members in sorted order.
        Collections.sort(entryList);
        String cacheKey = String.format("entry:%s_mark:%s_model:%s_dimension:%s", CollectionUtils.isEmpty(entryList) ? "" : String.join("|", entryList), mark, modelId, dimensionId);
        // Only one thread builds a given key; because containsKey also returns true for a stored
        // null, a lookup that found nothing is cached and not queried again.
        synchronized (this) {
            if (!entryBuildCache.containsKey(cacheKey)) {
                JSONArray entryResult = getEntryStr(entryList, mark, modelId, dimensionId);
                entryBuildCache.put(cacheKey, entryResult);
            }
        }
        return entryBuildCache.get(cacheKey);
    }

    // 加载模型下的映射维度
    private DynamicObject[] loadDimension() {
        // 获取模型维度
        QFilter modelFilter = new QFilter(MODEL_MARK, "=", getModelId());
        // Selects dimensions whose number is in dimMapNumbers, or whose fieldmapped is non-empty.
        QFilter typeFilter = new QFilter(NUMBER_MARK, "in", AccountMemberUtil.dimMapNumbers);
        typeFilter.or(new QFilter("fieldmapped","!=",""));
        return BusinessDataServiceHelper.load("bcm_dimension", "id,dseq,isuseddataperm,masterid,memberform,membermodel,name,number,shortnumber",
                new QFilter[]{modelFilter, typeFilter}, "dseq");
    }

    // 组合维度字段到数据库成员 的匹配 并且生成字符串
    private JSONArray getEntryStr(List<String> entryList, String mark, long modelId, long dimensionId) {
        QFBuilder qf = new QFBuilder();
        qf.add(MODEL_MARK, "=", modelId);
        qf.add(DIMENSION_MARK, "=", dimensionId);
        List<String> sList = new ArrayList<>(entryList.size());
        for (String s : entryList) {
            // Strips a function wrapper, so "Child(A01)" becomes "A01"; an entry without both
            // brackets is kept as is.
            sList.add(s.contains(LEFT_BRACKETS) && s.contains(RIGHT_BRACKETS) ?
                    s.substring(s.indexOf(LEFT_BRACKETS) + 1, s.indexOf(RIGHT_BRACKETS)) : s);
        }
        String pId = EMPTY_STRING;
        String pNumber = EMPTY_STRING;
        String pName = EMPTY_STRING;
        DynamicObjectCollection objects;
        // The first entry decides the mode: with a colon, the cell is read as property:value pairs
        // such as "P1:V1;P1:V2", entries without a colon are ignored, and pNumber ends up as the
        // prefix of the last pair.
        if (sList.get(0).contains(COLON_STRING)) {
            List<String> tempList = new ArrayList<>(sList.size());
            for (int i = 0; i < sList.size(); i++) {
                String tempNumber = sList.get(i);
                if (tempNumber.contains(COLON_STRING)) {
                    pNumber = tempNumber.split(COLON_STRING)[0];
                    tempList.add(tempNumber.split(COLON_STRING)[1]);
                }
            }
            qf.add(NUMBER_MARK, "=", pNumber);
            // Fetches the property's id and name; if it is not found, pId and pName stay empty and
            // the value names get no prefix.
            DynamicObject dyo = QueryServiceHelper.queryOne("bcm_definedproperty", SELECT_PROPERTIES, qf.toArray());
            if (dyo != null) {
                pId = Long.toString(dyo.getLong(ID_MARK));
                pName = dyo.getString(NAME_MARK);
            }
            // Value numbers are matched within the model and dimension given in the filter.
            objects = QueryServiceHelper.query("bcm_definedpropertyvalue", SELECT_PROPERTIES, creatBuilder(modelId, dimensionId, tempList).toArray());
        } else {
            qf.add(NUMBER_MARK, "in", sList);
            // Members with share storage are left out of the match.
            qf.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
            objects = QueryServiceHelper.query(mark, SELECT_PROPERTIES, qf.toArray());
        }
        // An empty result makes the caller report the column; a partial match still returns an
        // array holding only the members that were found.
        if (objects.size() == 0) {
            return null;
        }
        Map<String, Map<String, String>> dynamicObjectMap = new HashMap<>(entryList.size());
        for (DynamicObject dynamicObject : objects) {
            Map<String, String> tempMap = new HashMap<>(8);
            // In property mode the key becomes "P1:V1", which matches the bracket-stripped entry
            // in the loop below.
            String tempNumber = EMPTY_STRING.equals(pNumber) ?
                    dynamicObject.getString(NUMBER_MARK) : pNumber + COLON_STRING + dynamicObject.getString(NUMBER_MARK);
            tempMap.put(NUMBER_MARK, tempNumber);
            tempMap.put(NAME_MARK, EMPTY_STRING.equals(pName) ?
                    dynamicObject.getString(NAME_MARK) : pName + COLON_STRING + dynamicObject.getString(NAME_MARK));
            tempMap.put(ID_MARK, dynamicObject.getString(ID_MARK));
            tempMap.put(PID_MARK, pId);
            dynamicObjectMap.put(tempNumber, tempMap);
        }
        JSONArray jsonArray = new JSONArray();
        for (String s : entryList) {
            s = s.trim();
            // The lookup key is derived from each original, trimmed entry in the same way as the
            // query list was built.
            pNumber = s.contains(LEFT_BRACKETS) && s.contains(RIGHT_BRACKETS) ?
                    s.substring(s.indexOf(LEFT_BRACKETS) + 1, s.indexOf(RIGHT_BRACKETS)) : s;
            if (dynamicObjectMap.containsKey(pNumber)) {
                JSONObject valueJson;
                // Scope codes come from case-sensitive prefixes: Child 20, Ichild 30, Descendant
                // 40, Hierarchy 50, Sibling 60, Isibling 70, Base 90, any other 10; for example
                // "Descendant(A01)" gives number A01 with scope "40".
                if (s.startsWith("Child")) {
                    valueJson = creatJsonObject("20", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Ichild")) {
                    valueJson = creatJsonObject("30", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Descendant")) {
                    valueJson = creatJsonObject("40", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Hierarchy")) {
                    valueJson = creatJsonObject("50", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Sibling")) {
                    valueJson = creatJsonObject("60", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Isibling")) {
                    valueJson = creatJsonObject("70", dynamicObjectMap.get(pNumber));
                } else if (s.startsWith("Base")) {
                    valueJson = creatJsonObject("90", dynamicObjectMap.get(pNumber));
                } else {
                    valueJson = creatJsonObject("10", dynamicObjectMap.get(pNumber));
                }
                jsonArray.add(valueJson);
            }
        }
        return jsonArray;
    }

    /**
     * The same model and dimension filter, narrowed to the given value numbers.
     */
    private QFBuilder creatBuilder(long modelId, Long dimensionId, List<String> lNumber) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(MODEL_MARK, "=", modelId);
        qfBuilder.add(DIMENSION_MARK, "=", dimensionId);
        qfBuilder.add(NUMBER_MARK, "in", lNumber);
        return qfBuilder;
    }

    private JSONObject creatJsonObject(String scope, Map<String, String> dynamicObject) {
        JSONObject jsonObject = new JSONObject();
        // Copies number, name, pid and id from the matched member and adds the scope code.
        jsonObject.put(NUMBER_MARK, dynamicObject.get(NUMBER_MARK));
        jsonObject.put("scope", scope);
        jsonObject.put(NAME_MARK, dynamicObject.get(NAME_MARK));
        jsonObject.put(PID_MARK, dynamicObject.get(PID_MARK));
        jsonObject.put(ID_MARK, dynamicObject.get(ID_MARK));
        return jsonObject;
    }

    /**
     * 处理含有；的字符串
     *
     * @param entryValue 单元格的值
     */
    private List<String> getListFromValue(String entryValue) {
        List<String> list = new ArrayList<>(2);
        // Splits on ";", so "A;B" gives [A, B]; String.split drops trailing empty parts, so "A;"
        // gives [A].
        if (entryValue.contains(";")) {
            return Arrays.asList(entryValue.split(";"));
        } else {
            list.add(entryValue);
        }
        return list;
    }

}
