/*
 * Builds a detail grid of non-zero fact amounts for one model and the members chosen in a map of
 * custom parameters. DataDetailQueryParam does its work once, in its constructor: it resolves each
 * dimension's chosen member and expands it into a list of member numbers that hold data, keeping
 * dimList, dimensionValue and dimNameMap as parallel lists in which index j always refers to the
 * same dimension. buildDataResult then builds the column headers and queries the OLAP store,
 * filtering on those lists. Each non-zero result becomes a row: an optional source, the amount,
 * then one "number|name" cell per expanded dimension. The process numbers EIRpt and ERAdj are
 * swapped to IRpt and RAdj for the query and swapped back for display.
 */
package kd.fi.bcm.formplugin.ai.vector.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.ISqlLazyFilter;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

public class DataDetailQueryUtil {

    private DataDetailQueryUtil() {
    }

    /**
     * Storage types whose members count as holding data. Members of other types, such as dynamic
     * ones, are not added themselves, but collectValidChildren may walk through them to reach
     * their children.
     */
    private static final Set<String> VALID_STORAGE_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    StorageTypeEnum.STORAGE.getOIndex(),
                    StorageTypeEnum.SHARE.getOIndex(),
                    StorageTypeEnum.UNSHARE.getOIndex()
            )
    ));

    private static final String PROCESS_DIM_NUMBER = SysDimensionEnum.Process.getNumber();

    /**
     * A custom dimension with more member numbers than this is filtered by a lazy set-membership
     * predicate rather than by an explicit value array.
     */
    private static final int LAZY_FILTER_THRESHOLD = 5000;

    /**
     * Returns four entries: dataList, colNames, colNums and rowSourceMap. The headers are always
     * built, but rows only when at least one dimension was expanded. The column order (optional
     * source, data, then one column per dimList entry) matches the cell order that buildSingleRow
     * produces.
     */
    public static Map<String, Object> buildDataResult(DataDetailQueryParam param) {
        List<List<Object>> dataList = new ArrayList<>(10);
        List<String> colNames = new ArrayList<>(10);
        List<String> colNums = new ArrayList<>(10);
        Map<String, String> rowSourceMap = new HashMap<>(16);

        Map<String, String> dimensionNumMapped = param.getDimensionNumMapped();
        // Inverts dimensionNumMapped so that a mapped column name leads back to its dimension
        // number. If two dimensions map to the same value, the one iterated last wins.
        Map<String, String> mapToDim = new HashMap<>(16);
        dimensionNumMapped.forEach((key, val) -> {
            String s = mapToDim.put(val, key);
        });
        // Holds the mapped name of each expanded dimension in dimList order, or null where a
        // dimension has no mapping, so header j lines up with row cell j.
        List<String> appears = param.getDimList().stream()
                .map(dimensionNumMapped::get)
                .collect(Collectors.toList());

        buildColumnHeaders(param, colNames, colNums, appears, param.getDimNumNameMap(), mapToDim);

        if (!param.getDimensionValue().isEmpty()) {
            buildDataRows(param, dataList, rowSourceMap);
        }

        Map<String, Object> result = new LinkedHashMap<>(8);
        result.put("dataList", dataList);
        result.put("colNames", colNames);
        result.put("colNums", colNums);
        result.put("rowSourceMap", rowSourceMap);
        return result;
    }

    /**
     * Reads a member reference that uses either the keys id and number or the keys p1 and p2. It
     * returns (0, "") for input that is not a map, or when the chosen number key is absent. For
     * example, {"number":"E01"} with no id gives id 0, which is then resolved by looking up E01 in
     * the dimension.
     */
    private static Pair<Long, String> transferJSONObjectToPair(Object pairObject,
                                                                String modelNum,
                                                                String dimNum) {
        Map<String, Object> map;
        if (pairObject instanceof JSONObject) {
            map = (JSONObject) pairObject;
        } else if (pairObject instanceof Map) {
            map = (Map<String, Object>) pairObject;
        } else {
            return Pair.onePair(0L, "");
        }

        // The key "id" takes precedence; only when it is absent is "p1" read, and the same holds
        // for "number" over "p2".
        String idKey = map.containsKey("id") ? "id" : "p1";
        String numberKey = map.containsKey("number") ? "number" : "p2";

        if (!map.containsKey(numberKey)) {
            return Pair.onePair(0L, "");
        }

        long id = parseAsLong(map.get(idKey));
        // A number that is not a String becomes empty, which also prevents the lookup by number
        // below.
        String number = map.get(numberKey) instanceof String ? (String) map.get(numberKey) : "";

        // Resolve the id from the member number when only the number is given
        if (id == 0L && !number.isEmpty() && modelNum != null && dimNum != null) {
            id = lookupIdByNumber(modelNum, dimNum, number);
        }

        return Pair.onePair(id, number);
    }

    /**
     * Only numeric values convert. Strings and null give 0, so a textual id falls back to the
     * lookup by number in the caller.
     */
    private static long parseAsLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0L;
    }

    private static long lookupIdByNumber(String modelNum, String dimNum, String number) {
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNum, number);
        // NotFoundTreeNode is a shared sentinel, so it is compared by identity, just as null is.
        return (node == null || node == IDNumberTreeNode.NotFoundTreeNode) ? 0L : node.getId();
    }

    private static boolean isValidStorageNode(IDNumberTreeNode node) {
        return VALID_STORAGE_TYPES.contains(node.getStorageType().getOIndex())
                && !AggOprtEnum.SKIP.name.equals(node.getAggOprt());
    }

    /**
     * Collects number→name pairs for members that hold data, into a map where a repeated number
     * overwrites the earlier name. A leaf start node adds only itself, and only if valid. For each
     * child of a non-leaf node: a valid shared non-leaf child is replaced by the children of its
     * base node, recursively; any other valid child is added as-is without descending; a dynamic,
     * non-SKIP child is descended into; every other child is dropped.
     */
    private static void collectValidChildren(IDNumberTreeNode node, Map<String, String> result) {
        if (node.isLeaf()) {
            if (isValidStorageNode(node)) {
                result.put(node.getNumber(), node.getName());
            }
            return;
        }
        for (IDNumberTreeNode child : node.getChildren()) {
            if (isValidStorageNode(child)) {
                if (child.isShare() && !child.isLeaf()) {
                    child.getBaseTreeNode().getChildren()
                            .forEach(gc -> collectValidChildren(gc, result));
                } else {
                    result.put(child.getNumber(), child.getName());
                }
            } else if (child.getStorageType() == StorageTypeEnum.DYNAMIC
                    && !AggOprtEnum.SKIP.name.equals(child.getAggOprt())) {
                child.getChildren().forEach(gc -> collectValidChildren(gc, result));
            }
        }
    }

    /**
     * Only for the intercompany dimension: narrows memberNameMap to the numbers that MembRangeItem
     * matches with RANGE VALUE_90, within the scenario/year/period context. A missing context
     * member resolves to id 0. An exception thrown while resolving or matching leaves the map as
     * collected.
     */
    private static void matchIC(long modelId, String modelNum, Map<String, Object> customParams,
                                 String dim, Map<String, String> memberNameMap) {
        if (!DimTypesEnum.INTERCOMPANY.getNumber().equals(dim)) {
            return;
        }
        try {
            long sceneId = transferJSONObjectToPair(
                    customParams.get(DimTypesEnum.SCENARIO.getNumber()),
                    modelNum, DimTypesEnum.SCENARIO.getNumber()).p1;
            long yearId = transferJSONObjectToPair(
                    customParams.get(DimTypesEnum.YEAR.getNumber()),
                    modelNum, DimTypesEnum.YEAR.getNumber()).p1;
            long periodId = transferJSONObjectToPair(
                    customParams.get(DimTypesEnum.PERIOD.getNumber()),
                    modelNum, DimTypesEnum.PERIOD.getNumber()).p1;
            Pair<Long, String> icPair = transferJSONObjectToPair(
                    customParams.get(DimTypesEnum.INTERCOMPANY.getNumber()),
                    modelNum, DimTypesEnum.INTERCOMPANY.getNumber());

            VersionParam param = new VersionParam(modelId, sceneId, yearId, periodId);
            Set<String> icValidNums = new HashSet<>(16);
            // The callback fills icValidNums with every matched number, and retainAll then drops
            // collected members that are not in it.
            new MembRangeItem("bcm_icmembertree", icPair.p1, icPair.p2, RangeEnum.VALUE_90,
                    false, modelId).matchItem4Ic(param, item -> icValidNums.add(item.getNumber()));
            memberNameMap.keySet().retainAll(icValidNums);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when the process dimension was expanded, its root member resolves by
     * number, and some descendant of it is numbered EIRpt or ERAdj. appendDimensionColumns uses
     * this flag to restore those numbers in the process column.
     */
    private static boolean resolveAppearDynProcess(String modelNum, List<String> dimList,
                                                    Map<String, Pair<String, String>> rootDimMap) {
        if (!dimList.contains(PROCESS_DIM_NUMBER)) {
            return false;
        }
        Pair<String, String> processPair = rootDimMap.get(PROCESS_DIM_NUMBER);
        if (processPair == null) {
            return false;
        }
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, processPair.p1);
        if (processNode == null || IDNumberTreeNode.NotFoundTreeNode == processNode) {
            return false;
        }
        return processNode.getAllChildren().stream()
                .anyMatch(child -> "EIRpt".equals(child.getNumber())
                        || "ERAdj".equals(child.getNumber()));
    }

    /**
     * For each appear value there are two branches. A value starting with "dim" is treated as a
     * custom dimension: its header is the dimension name, and its colNum is the lower-cased
     * dimension number. Any other value is treated as a lower-case system dimension number: its
     * header is the model's name for that dimension, or the raw value when no enum matches. In
     * this branch colNum is the dimension number from mapToDim, which may be null.
     */
    private static void buildColumnHeaders(DataDetailQueryParam param,
                                            List<String> colNames,
                                            List<String> colNums,
                                            List<String> appears,
                                            Map<String, String> dimNumNameMap,
                                            Map<String, String> mapToDim) {
        // The source column has to come first, because buildSingleRow adds the source cell before
        // the amount.
        if (param.isShowDataSource()) {
            colNames.add(ResManager.loadKDString("来源类型", "DataDetailPlugin_14", "fi-bcm-formplugin", new Object[0]));
            colNums.add("source");
        }

        colNames.add(ResManager.loadKDString("数据", "DataDetailPlugin_15", "fi-bcm-formplugin", new Object[0]));
        colNums.add("data");

        for (String appear : appears) {
            if (appear != null && appear.startsWith("dim")) {
                String dimKey = mapToDim.get(appear);
                colNames.add(dimNumNameMap.get(dimKey));
                colNums.add(dimKey != null ? dimKey.toLowerCase() : null);
            } else {
                String safeAppear = appear != null ? appear : "";
                SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByLowerCaseNumber(safeAppear);
                if (dimensionEnum == null) {
                    colNames.add(safeAppear);
                } else {
                    colNames.add(MemberReader.getDimensionNameById(
                            MemberReader.getDimensionIdByNum(param.getModelId(),
                                    dimensionEnum.getNumber())));
                }
                colNums.add(mapToDim.get(safeAppear));
            }
        }
    }

    /**
     * The steps run in this order: query, then collapse the results into moneyMap keyed by joined
     * member numbers, then turn each entry into a row. Entries whose key no longer splits into one
     * part per dimension are dropped.
     */
    private static void buildDataRows(DataDetailQueryParam param,
                                       List<List<Object>> dataList,
                                       Map<String, String> rowSourceMap) {
        MDResultSet olapData = queryOlapData(param);

        Map<String, BigDecimal> moneyMap = new LinkedHashMap<>(16);
        // The immutable empty map is written to only when showDataSource is true, and in that case
        // a HashMap is chosen instead.
        Map<String, String> sourceMap = param.isShowDataSource()
                ? new HashMap<>(16)
                : Collections.emptyMap();

        parseOlapResults(olapData, param, moneyMap, sourceMap);
        if (moneyMap.isEmpty()) {
            return;
        }

        // This is -1 when the process dimension was not expanded, so no column is then treated as
        // the dynamic process.
        int processIndex = param.getDimList().indexOf(PROCESS_DIM_NUMBER);

        for (Map.Entry<String, BigDecimal> entry : moneyMap.entrySet()) {
            List<Object> row = buildSingleRow(entry, param, processIndex, sourceMap, rowSourceMap);
            if (row != null) {
                dataList.add(row);
            }
        }
    }

    /**
     * Joins each result row's member numbers in dimList order with "|". For example, E01, A100 and
     * IRpt give "E01|A100|IRpt". A later row with the same key overwrites the earlier amount and
     * source. Rows whose amount is missing, unparsable or zero are skipped, and no source is
     * recorded for them.
     */
    private static void parseOlapResults(MDResultSet olapData,
                                          DataDetailQueryParam param,
                                          Map<String, BigDecimal> moneyMap,
                                          Map<String, String> sourceMap) {
        while (olapData.next()) {
            StringJoiner key = new StringJoiner("|");
            for (String dim : param.getDimList()) {
                key.add(olapData.getString(dim));
            }

            BigDecimal amount = parseAmount(olapData.getString(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            if (amount == null) {
                continue;
            }

            String keyStr = key.toString();
            moneyMap.put(keyStr, amount);
            if (param.isShowDataSource()) {
                sourceMap.put(keyStr,
                        olapData.getString(FacTabFieldDefEnum.FIELD_SOURCE.getField()));
            }
        }
    }

    // Returns null for missing, unparsable or zero amounts
    private static BigDecimal parseAmount(String money) {
        if (money == null) {
            return null;
        }
        try {
            BigDecimal amount = new BigDecimal(money);
            return BigDecimal.ZERO.compareTo(amount) == 0 ? null : amount;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Splits the key back on "|" and returns null when the number of parts differs from the number
     * of dimensions. For example, "E01|A100|" gives only two parts for three dimensions, because
     * String.split drops trailing empty strings.
     */
    private static List<Object> buildSingleRow(Map.Entry<String, BigDecimal> entry,
                                                DataDetailQueryParam param,
                                                int processIndex,
                                                Map<String, String> sourceMap,
                                                Map<String, String> rowSourceMap) {
        String key = entry.getKey();
        String[] split = key.split("\\|");
        if (split.length != param.getDimList().size()) {
            return null;
        }

        List<Object> row = new ArrayList<>(param.getDimList().size() + 2);

        if (param.isShowDataSource()) {
            // A missing or null source defaults to "0". Any stored value must be a numeric string
            // for Long.parseLong.
            String srcVal = sourceMap.getOrDefault(key, "0");
            if (srcVal == null) {
                srcVal = "0";
            }
            row.add(OlapSourceEnum.getName(Long.parseLong(srcVal)));
            // rowSourceMap uses the same joined key as moneyMap, so the caller can match each row
            // to its raw source code.
            rowSourceMap.put(key, srcVal);
        }

        row.add(entry.getValue());

        appendDimensionColumns(row, split, param, processIndex);
        return row;
    }

    /**
     * Writes one "number|name" cell per dimension. In the dynamic process column, the queried
     * number is first restored (IRpt→EIRpt) and the name comes only from getMemberName. In other
     * columns, an empty looked-up name falls back to the name collected during expansion.
     */
    private static void appendDimensionColumns(List<Object> row,
                                                String[] split,
                                                DataDetailQueryParam param,
                                                int processIndex) {
        for (int j = 0; j < param.getDimList().size(); j++) {
            String memberNum = split[j];

            boolean isDynProcess = processIndex == j && param.isAppearDynProcess();
            if (isDynProcess) {
                memberNum = restoreProcessCode(memberNum);
            }

            String name = getMemberName(param.getModelNum(), param.getDimList().get(j), memberNum);
            // getMemberName returns a non-empty string whenever the member exists, so this
            // fallback applies only to numbers that the lookup cannot find.
            if (!isDynProcess && name.isEmpty()) {
                name = param.getDimNameMap().get(j).getOrDefault(memberNum, "");
            }
            row.add(memberNum + "|" + name);
        }
    }

    // Maps queried process numbers back to their elimination process numbers
    private static String restoreProcessCode(String process) {
        if ("IRpt".equals(process)) {
            return "EIRpt";
        }
        if ("RAdj".equals(process)) {
            return "ERAdj";
        }
        return process;
    }

    /**
     * Selects the money measure, adds the source measure when the model has one, and selects one
     * field per expanded dimension. Every dimension of the model is filtered. An unexpanded
     * dimension is filtered to its root member number, or to an empty number when it has no root
     * entry. An expanded dimension is filtered to its expanded member list.
     */
    private static MDResultSet queryOlapData(DataDetailQueryParam param) {
        SQLBuilder sql = new SQLBuilder(param.getModelNum());
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        if (param.isShowDataSource()) {
            sql.addMeasures(FacTabFieldDefEnum.FIELD_SOURCE.getField());
        }
        sql.addSelectField(param.getDimList().toArray(new String[0]));

        for (String dim : param.getDimNumNameMap().keySet()) {
            int index = param.getDimList().indexOf(dim);
            if (index < 0) {
                addRootValueFilter(sql, param, dim);
            } else {
                addMemberListFilter(sql, param, dim, index);
            }
        }

        return OlapServiceHelper.queryData(sql, true);
    }

    /**
     * The process root is translated, for example EIRpt to IRpt, to match the numbers used in the
     * query. An entity filter also admits the entity's parent_son number, which is null when the
     * entity is not found.
     */
    private static void addRootValueFilter(SQLBuilder sql, DataDetailQueryParam param, String dim) {
        Pair<String, String> rootPair = param.getRootDimMap().get(dim);
        String value = rootPair != null ? rootPair.p1 : "";
        if (PROCESS_DIM_NUMBER.equals(dim)) {
            value = switchProcess(value);
        }

        if (SysDimensionEnum.Entity.getNumber().equals(dim)) {
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(param.getModelNum(), value);
            String parentSonNum = entityNode != null ? entityNode.getParent_SonNumber() : null;
            sql.addFilter(dim, new String[]{value, parentSonNum});
        } else {
            sql.addFilter(dim, new String[]{value});
        }
    }

    /**
     * A system dimension, or a dimension that cannot be read, always gets an explicit value
     * filter. A custom dimension with more than LAZY_FILTER_THRESHOLD members gets a predicate
     * backed by a HashSet. The intersection cast makes that method reference Serializable as well
     * as an ISqlLazyFilter.
     */
    private static void addMemberListFilter(SQLBuilder sql, DataDetailQueryParam param,
                                             String dim, int index) {
        DynamicObject dimDyn = MemberReader.getDimensionDynById(
                MemberReader.getDimensionIdByNum(param.getModelId(), dim));
        boolean isSysDim = dimDyn == null || dimDyn.getBoolean("issysdimension");

        // index is the dimension's position in dimList, which is also its position in the parallel
        // dimensionValue list.
        List<String> members = param.getDimensionValue().get(index);
        // Large member lists of custom dimensions are filtered lazily
        if (!isSysDim && members.size() > LAZY_FILTER_THRESHOLD) {
            Set<String> vs = new HashSet<>(members);
            sql.addLazyFilter(dim, (ISqlLazyFilter & Serializable) vs::contains);
        } else {
            sql.addFilter(dim, members.toArray(new String[0]));
        }
    }

    // Maps elimination process numbers to the process numbers used in the query
    private static String switchProcess(String process) {
        if ("EIRpt".equals(process)) {
            return "IRpt";
        }
        if ("ERAdj".equals(process)) {
            return "RAdj";
        }
        return process;
    }

    /**
     * Returns "name-aggregation description", or "name-" when the aggregation operator is unknown,
     * and an empty string when the member is not found.
     */
    private static String getMemberName(String modelNumber, String dimNumber, String memberNumber) {
        IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        if (memberNode == null || IDNumberTreeNode.NotFoundTreeNode == memberNode) {
            return "";
        }
        AggOprtEnum aggoprt = AggOprtEnum.getAggOprtEnumBynameNoThrow(memberNode.getAggOprt());
        return memberNode.getName() + "-" + (aggoprt != null ? aggoprt.getDescription() : "");
    }

    /**
     * Field order matters in the constructor. dimNumNameMap must be set before expandDimensions,
     * which sets dimList and rootDimMap, and resolveAppearDynProcess reads both of these, so
     * appearDynProcess is set last.
     */
    public static class DataDetailQueryParam {

        private final long modelId;
        private final String modelNum;
        private final Map<String, String> dimNumNameMap;
        private List<String> dimList;
        private List<List<String>> dimensionValue;
        private List<Map<String, String>> dimNameMap;
        private Map<String, Pair<String, String>> rootDimMap;
        private final Map<String, String> dimensionNumMapped;
        private final boolean showDataSource;
        private final boolean appearDynProcess;

        public DataDetailQueryParam(String modelNum, Map<String, Object> customParams) {
            this.modelNum = modelNum;
            this.modelId = MemberReader.findModelIdByNum(modelNum);
            this.dimNumNameMap = MemberReader.getDimNumberMapNameById(modelId);
            expandDimensions(customParams);
            this.dimensionNumMapped = DimensionServiceHelper.getDimensionNumMapped(modelId);
            this.showDataSource = OlapCommandUtil.checkMeasure(modelNum,
                    FacTabFieldDefEnum.FIELD_SOURCE.getField());
            this.appearDynProcess = resolveAppearDynProcess(modelNum, dimList, rootDimMap);
        }

        /**
         * Walks dimensions in dimNumNameMap key order and stops at the first one whose chosen
         * member is not found, so later dimensions get neither a root entry nor a member list. A
         * dimension that resolves but expands to nothing keeps its root entry, and queryOlapData
         * then filters it on that root value. For the process dimension, EIRpt and ERAdj are
         * renamed to IRpt and RAdj in the member list, while memberNameMap keeps the original
         * numbers.
         */
        private void expandDimensions(Map<String, Object> customParams) {
            List<String> allDims = new ArrayList<>(dimNumNameMap.keySet());
            List<String> tempDimList = new ArrayList<>(allDims.size());
            List<List<String>> tempDimensionValue = new ArrayList<>(allDims.size());
            List<Map<String, String>> tempDimNameMap = new ArrayList<>(allDims.size());
            Map<String, Pair<String, String>> tempRootDimMap = new LinkedHashMap<>(allDims.size());

            for (String dim : allDims) {
                Pair<Long, String> pair = transferJSONObjectToPair(
                        customParams.get(dim), modelNum, dim);
                IDNumberTreeNode node = MemberReader.findMemberById(modelId,
                        MemberReader.getEntityNumberByDim(modelNum, dim), pair.p1);
                if (node == IDNumberTreeNode.NotFoundTreeNode) {
                    break;
                }
                // The root's number (p1) drives the root filter and the process check, and its
                // long number is kept alongside it.
                tempRootDimMap.put(dim, Pair.onePair(node.getNumber(), node.getLongNumber()));

                Map<String, String> memberNameMap = new HashMap<>(16);
                List<String> memberNumbers = expandDimMembers(node, dim, customParams, memberNameMap);

                if (!memberNumbers.isEmpty()) {
                    if (PROCESS_DIM_NUMBER.equals(dim)) {
                        replaceProcessCode(memberNumbers, "EIRpt", "IRpt");
                        replaceProcessCode(memberNumbers, "ERAdj", "RAdj");
                    }
                    tempDimensionValue.add(memberNumbers);
                    tempDimList.add(dim);
                    tempDimNameMap.add(memberNameMap);
                }
            }

            this.dimList = tempDimList;
            this.dimensionValue = tempDimensionValue;
            this.dimNameMap = tempDimNameMap;
            this.rootDimMap = tempRootDimMap;
        }

        /**
         * Chooses the expansion from the node. A process root numbered Rpt takes all of its valid
         * descendants, including non-leaf ones. A dynamic node, or the dimension's own root
         * (number equal to the dimension number), goes through collectValidChildren and then the
         * intercompany narrowing. A shared non-leaf node whose base is dynamic is looked up again
         * by number and then collected. Any other node yields an empty list. Members taken from
         * memberNameMap come out in HashMap order.
         */
        private List<String> expandDimMembers(IDNumberTreeNode node, String dim,
                                               Map<String, Object> customParams,
                                               Map<String, String> memberNameMap) {
            List<String> members = new ArrayList<>(10);
            if (PROCESS_DIM_NUMBER.equals(dim) && "Rpt".equals(node.getNumber())) {
                node.getAllChildren().stream()
                        .filter(DataDetailQueryUtil::isValidStorageNode)
                        .forEach(child -> {
                            members.add(child.getNumber());
                            memberNameMap.put(child.getNumber(), child.getName());
                        });
            } else if (node.getStorageType() == StorageTypeEnum.DYNAMIC
                    || node.getNumber().equals(dim)) {
                collectValidChildren(node, memberNameMap);
                matchIC(modelId, modelNum, customParams, dim, memberNameMap);
                members.addAll(memberNameMap.keySet());
            } else if (node.getStorageType() == StorageTypeEnum.SHARE
                    && node.getBaseTreeNode().getStorageType() == StorageTypeEnum.DYNAMIC
                    && !node.isLeaf()) {
                IDNumberTreeNode resolvedNode = MemberReader.findMemberByNumber(
                        this.modelNum, dim, node.getNumber());
                collectValidChildren(resolvedNode, memberNameMap);
                members.addAll(memberNameMap.keySet());
            }
            return members;
        }

        /**
         * Replaces only the first occurrence of from. With the Rpt expansion a number can appear
         * more than once.
         */
        private static void replaceProcessCode(List<String> members, String from, String to) {
            int idx = members.indexOf(from);
            if (idx >= 0) {
                members.set(idx, to);
            }
        }

        public long getModelId() {
            return modelId;
        }

        public String getModelNum() {
            return modelNum;
        }

        public Map<String, String> getDimNumNameMap() {
            return dimNumNameMap;
        }

        public List<String> getDimList() {
            return dimList;
        }

        public List<List<String>> getDimensionValue() {
            return dimensionValue;
        }

        public List<Map<String, String>> getDimNameMap() {
            return dimNameMap;
        }

        public Map<String, Pair<String, String>> getRootDimMap() {
            return rootDimMap;
        }

        public Map<String, String> getDimensionNumMapped() {
            return dimensionNumMapped;
        }

        public boolean isShowDataSource() {
            return showDataSource;
        }

        public boolean isAppearDynProcess() {
            return appearDynProcess;
        }
    }
}
