// Stand-in for the multidimensional cube server behind the application (the door the project's code uses to reach it):
// the least in-memory version its callers need. Cube cells are kept by OlapCube (store entity "olap_cell"); cube members
// are rows of "bcm_olapmember" ({cube, dimension, number, parent}) and cube measures of "bcm_olapmeasure" ({cube,
// measure, locked}; FMONEY always exists).
package kd.fi.bcm.business.serviceHelper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.google.common.collect.Multimap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Tuple;
import standin.DataStore;

public class OlapServiceHelper {

    private static final String DATA = OlapCube.ENTITY;
    private static final String MEMBER = "bcm_olapmember";
    private static final String MEASURE = "bcm_olapmeasure";
    private static final String DEFAULT_MEASURE = "FMONEY";

    private OlapServiceHelper() {
    }

    // ---------------------------------------------------------------- data

    public static MDResultSet queryData(SQLBuilder sql) {
        return OlapCube.query(sql);
    }

    public static MDResultSet queryData(SQLBuilder sql, boolean withNullFilter) {
        return OlapCube.query(sql);
    }

    /**
     * A cube select command run on the model's cube: the first measure of each cell group by its members joined
     * with "|" in the command's dimension order.
     */
    public static Map<String, Object> queryData(SelectCommandInfo info, String modelNumber) {
        SQLBuilder sql = new SQLBuilder(modelNumber);
        sql.addSelectField(info.getDimensions().toArray(new String[0]));
        sql.addMeasures(info.getMeasures().toArray(new String[0]));
        for (DimensionFilterItem filter : info.getFilter()) {
            sql.addFilter(filter.getName(), filter.getValues().toArray(new String[0]));
        }
        return OlapCube.query(sql).asMap();
    }

    /** The query of the builder as a cube select command: its select fields, measures and filters. */
    public static SelectCommandInfo getSelectCommandInfo(SQLBuilder sql) {
        SelectCommandInfo info = new SelectCommandInfo();
        info.addDims(sql.getSelectField());
        info.addMeasures(sql.getMeasures());
        for (Pair<String, String[]> filter : sql.getFilters()) {
            if (filter.p2 != null) {
                info.addFilter(filter.p1, filter.p2);
            }
        }
        return info;
    }

    /**
     * The query's data completed with a row (without measures) for every combination of the filter members of the
     * dimensions that has no data, so each member shows even when empty.
     */
    public static MDResultSet madeUpData(SQLBuilder sql, List<String> dims) {
        MDResultSet set = OlapCube.query(sql);
        List<String> columns = new ArrayList<>(Arrays.asList(sql.getSelectField()));
        columns.addAll(Arrays.asList(sql.getMeasures()));
        List<Row> rows = new ArrayList<>(set.getRows());
        Set<String> present = new HashSet<>();
        for (Row row : rows) {
            StringBuilder key = new StringBuilder();
            dims.forEach(d -> key.append(row.getString(d)).append('|'));
            present.add(key.toString());
        }
        List<Map<String, String>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (String dim : dims) {
            Pair<String, String[]> filter = sql.getFilter(dim);
            if (filter == null || filter.p2 == null) {
                continue;
            }
            List<Map<String, String>> next = new ArrayList<>();
            for (Map<String, String> combo : combos) {
                for (String member : filter.p2) {
                    Map<String, String> c = new LinkedHashMap<>(combo);
                    c.put(dim, member);
                    next.add(c);
                }
            }
            combos = next;
        }
        for (Map<String, String> combo : combos) {
            StringBuilder key = new StringBuilder();
            dims.forEach(d -> key.append(combo.get(d)).append('|'));
            if (combo.isEmpty() || !present.add(key.toString())) {
                continue;
            }
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < sql.getSelectField().length; i++) {
                String col = columns.get(i);
                Pair<String, String[]> filter = sql.getFilter(col);
                values[i] = combo.containsKey(col) ? combo.get(col)
                        : filter != null && filter.p2 != null && filter.p2.length == 1 ? filter.p2[0] : null;
            }
            rows.add(new Row(columns, values));
        }
        return new MDResultSet(sql.getSelectField(), sql.getMeasures(), rows);
    }

    public static MDResultSetReader queryDataReader(SQLBuilder sql) {
        return OlapCube.reader(sql);
    }

    /**
     * Writes the cells: each cell's members (for the command's dimensions) plus the fixed members
     * name the cube cell whose measures are set. The stand-in cube checks no write, so the result
     * carries no message.
     */
    public static VerifyResult saveData(SaveCommandInfo info, CellSet cells, String cube) {
        String[] dims = info.getDimensions();
        for (Map.Entry<List<String>, Map<String, Object>> cell : cells.getCells().entrySet()) {
            Map<String, String> coordinate = new LinkedHashMap<>(info.getFixedDimensions());
            for (int i = 0; i < dims.length && i < cell.getKey().size(); i++) {
                coordinate.put(dims[i], cell.getKey().get(i));
            }
            cell.getValue().forEach((measure, value) -> OlapCube.write(cube, coordinate, measure, value));
            if (cell.getValue().values().stream().anyMatch(v -> v != null)) {
                info.getFixedMeasures().forEach((measure, value) -> OlapCube.write(cube, coordinate, measure, value));
            }
        }
        return new VerifyResult();
    }

    public static void saveData(SaveCommandInfo info, CellSet cells, String cube, boolean checkLock) {
        saveData(info, cells, cube);
    }

    /** As saveData, for a save that may check the cell locks and write the cube's change log. */
    public static void saveData(SaveCommandInfo info, CellSet cells, String cube, boolean checkLock, boolean writeLog) {
        saveData(info, cells, cube);
    }

    /**
     * Whether the cube holds data on any of the dimension's members.
     */
    public static boolean hasOlapData(String cube, Collection<String> members, String dimension) {
        return judgeExistMDDataByMember(cube, dimension, new HashSet<>(members)).containsValue(Boolean.TRUE);
    }

    /** Whether the cube holds data on the member of the dimension. */
    public static boolean hasOlapData(String cube, String member, String dimension) {
        return hasOlapData(cube, Collections.singleton(member), dimension);
    }

    /**
     * Member to whether the cube holds data on it.
     */
    public static Map<String, Boolean> judgeExistMDDataByMember(String cube, String dimension, Set<String> members) {
        Map<String, Boolean> result = new HashMap<>(members.size());
        members.forEach(m -> result.put(m, Boolean.FALSE));
        for (Map<String, Object> cell : cells(cube)) {
            Object member = cell.get(dimension);
            if (member != null && members.contains(member.toString())) {
                result.put(member.toString(), Boolean.TRUE);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- members

    public static void createMember(String cube, String dimension, String number, int storageType, String parent) {
        if (!memberExists(cube, dimension, number)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", DataStore.get().newId());
            row.put("cube", cube);
            row.put("dimension", dimension);
            row.put("number", number);
            row.put("parent", parent);
            row.put("storagetype", storageType);
            DataStore.get().put(MEMBER, row);
        }
    }

    /** A member without a parent (stored, adding). */
    public static void createMember(String cube, String dimension, String number) {
        createMember(cube, dimension, number, 1, null);
    }

    /** Makes each member of the list aggregate into the parent with its factor. */
    public static void createAggFactor(String cube, String dimension, String parent,
            List<AggFactorMetadataItem> factors) {
        factors.forEach(item -> createAggFactor(cube, dimension, parent, (int) item.getFactor(), item.getName()));
    }

    /** Takes each member of the list out of the parent (the member stays, without a parent). */
    public static void dropAggFactor(String cube, String dimension, String parent,
            List<AggFactorMetadataItem> factors) {
        Set<String> children = new HashSet<>();
        factors.forEach(item -> children.add(item.getName()));
        updateMembers(cube, dimension, row -> parent.equals(String.valueOf(row.get("parent"))) && children.contains(String.valueOf(row.get("number"))),
                updated -> updated.put("parent", null));
    }

    /** Takes the child out of the parent (the member stays, without a parent). */
    public static void dropAggFactor(String cube, String dimension, String parent, int factor, String child) {
        AggFactorMetadataItem item = new AggFactorMetadataItem(child, factor);
        dropAggFactor(cube, dimension, parent, Collections.singletonList(item));
    }

    /**
     * Makes the child aggregate into the parent with the factor (1 adds, -1 subtracts); a missing child member is
     * created.
     */
    public static void createAggFactor(String cube, String dimension, String parent, int factor, String child) {
        createMember(cube, dimension, child, 0, parent);
        updateMembers(cube, dimension, row -> child.equals(row.get("number")), updated -> {
            updated.put("parent", parent);
            updated.put("factor", factor);
        });
    }

    /**
     * Changes the storage type of the cube member (stored or dynamically calculated).
     */
    public static void alterMemberStorageType(String cube, String dimension, String number, MemberStorageTypes type) {
        updateMembers(cube, dimension, row -> number.equals(String.valueOf(row.get("number"))), updated -> updated.put("storagetype", type.name()));
    }

    /**
     * The in-memory cube reads its members from the store each time, so it keeps no member cache to clear.
     */
    public static void clearDimMemberCache(String cube, String dimension) {
    }

    public static void batchCreateDimensionMembers(String cube, String dimension, List<String> numbers) {
        numbers.forEach(number -> createMember(cube, dimension, number, 0, null));
    }

    /** The numbers of the cube's members of the dimension. */
    public static List<String> getMembersOfDimFromOlap(String dimension, String cube) {
        List<String> numbers = new ArrayList<>();
        for (Map<String, Object> row : DataStore.get().rows(MEMBER)) {
            if (cube.equals(row.get("cube")) && dimension.equals(row.get("dimension"))) {
                numbers.add(String.valueOf(row.get("number")));
            }
        }
        return numbers;
    }

    /** Renames the cube's member of the dimension (its data keeps the old member name in the in-memory cube). */
    public static void alterMemberName(String cube, String dimension, String oldNumber, String newNumber) {
        updateMembers(cube, dimension, row -> oldNumber.equals(String.valueOf(row.get("number"))), updated -> updated.put("number", newNumber));
    }

    /** Adds a dimension to the cube (a row of bcm_olapdimension: cube, dimension, shortnumber), once. */
    public static void createDimensionSchemes(String cube, String dimension, String shortNumber) {
        for (Map<String, Object> r : DataStore.get().rows("bcm_olapdimension")) {
            if (cube.equals(r.get("cube")) && dimension.equals(r.get("dimension"))) {
                return;
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", DataStore.get().newId());
        row.put("cube", cube);
        row.put("dimension", dimension);
        row.put("shortnumber", shortNumber);
        DataStore.get().put("bcm_olapdimension", row);
    }

    /** Gives the cube the short numbers of the model's dimensions (rows of bcm_olapdimension: cube, dimension, shortnumber). */
    public static void syncDimensionShortNumber2Cube(String cube) {
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,shortnumber",
                new QFilter[]{new QFilter("model.number", "=", cube)})) {
            Map<String, Object> row = null;
            for (Map<String, Object> r : DataStore.get().rows("bcm_olapdimension")) {
                if (cube.equals(r.get("cube")) && dim.getString("number").equals(r.get("dimension"))) {
                    row = new LinkedHashMap<>(r);
                }
            }
            if (row == null) {
                row = new LinkedHashMap<>();
                row.put("id", DataStore.get().newId());
                row.put("cube", cube);
                row.put("dimension", dim.getString("number"));
            } else if (Objects.equals(row.get("shortnumber"), dim.getString("shortnumber"))) {
                continue;
            }
            row.put("shortnumber", dim.getString("shortnumber"));
            DataStore.get().put("bcm_olapdimension", row);
        }
    }

    /** Creates the members (number, aggregation operator, parent number) under their parents. */
    public static void batchCreateDimensionMembers(String cube, String dimension, Collection<Tuple<String, Integer, String>> members) {
        for (Tuple<String, Integer, String> member : members) {
            createMember(cube, dimension, member.p1, 0, member.p3);
            updateMembers(cube, dimension, row -> member.p1.equals(String.valueOf(row.get("number")))
                    && !(Objects.equals(row.get("parent"), member.p3) && Objects.equals(row.get("aggoprt"), member.p2)), updated -> {
                        updated.put("parent", member.p3);
                        updated.put("aggoprt", member.p2);
                    });
        }
    }

    public static void batchCreateDimensionMembers(String cube, String dimension, String[] numbers) {
        batchCreateDimensionMembers(cube, dimension, Arrays.asList(numbers));
    }

    /**
     * Keeps the member's versions (maps of type and dates) on its cube member, dates as text; a missing member is
     * created.
     */
    public static void setMemberVersions(String cube, String dimension, String number, List<Map<String, Object>> versions) {
        createMember(cube, dimension, number, 0, null);
        List<Map<String, Object>> stored = new ArrayList<>(versions.size());
        for (Map<String, Object> version : versions) {
            Map<String, Object> v = new LinkedHashMap<>(version);
            v.replaceAll((k, x) -> x instanceof Date ? DataStore.Values.formatDate((Date) x) : x);
            stored.add(v);
        }
        updateMembers(cube, dimension, row -> number.equals(String.valueOf(row.get("number"))), updated -> updated.put("versions", stored));
    }

    /**
     * The members (of those given) the cube does not have.
     */
    public static Set<String> batCheckMemberIsExistOlap(String dimension, String[] numbers, String cube) {
        Set<String> missing = new LinkedHashSet<>(numbers.length);
        for (String number : numbers) {
            if (!memberExists(cube, dimension, number)) {
                missing.add(number);
            }
        }
        return missing;
    }

    public static void batchDropDimensionMembers(String cube, String dimension, Set<String> numbers) {
        List<Map<String, Object>> rows = DataStore.get().rows(MEMBER);
        for (Map<String, Object> row : new ArrayList<>(rows)) {
            if (cube.equals(row.get("cube")) && dimension.equals(row.get("dimension")) && numbers.contains(String.valueOf(row.get("number")))) {
                DataStore.get().remove(MEMBER, row.get("id"));
            }
        }
    }

    /**
     * Drops the members and the cube data on them.
     */
    /** batchDropDimensionMembers for one member. */
    public static void dropDimensionMember(String cube, String dimension, String number) {
        batchDropDimensionMembers(cube, dimension, Collections.singleton(number));
    }

    /** batchDropDimensionMembersForce for one member: its cells go with it. */
    public static void dropDimensionMemberForce(String cube, String dimension, String number) {
        batchDropDimensionMembersForce(cube, dimension, Collections.singleton(number));
    }

    public static void batchDropDimensionMembersForce(String cube, String dimension, Set<String> numbers) {
        for (Map<String, Object> cell : new ArrayList<>(cells(cube))) {
            Object member = cell.get(dimension);
            if (member != null && numbers.contains(member.toString())) {
                DataStore.get().remove(DATA, cell.get("id"));
            }
        }
        batchDropDimensionMembers(cube, dimension, numbers);
    }

    /**
     * Removes the aggregation factors (parent to child links) given: parent number to (child number,
     * aggregation operator).
     */
    public static void batchDropAggFactor(String cube, String dimension, Multimap<String, Pair<String, Integer>> parentChildren) {
        updateMembers(cube, dimension, row -> parentChildren.get(String.valueOf(row.get("parent"))).stream()
                .anyMatch(child -> String.valueOf(row.get("number")).equals(child.p1)), updated -> updated.put("parent", null));
    }

    // ---------------------------------------------------------------- measures

    public static Set<String> getCubeMeasures(String cube) {
        Set<String> measures = new LinkedHashSet<>();
        measures.add(DEFAULT_MEASURE);
        for (Map<String, Object> row : DataStore.get().rows(MEASURE)) {
            if (cube.equals(row.get("cube"))) {
                measures.add(String.valueOf(row.get("measure")));
            }
        }
        return measures;
    }

    public static boolean checkMeasure(String cube, String measure) {
        return getCubeMeasures(cube).contains(measure);
    }

    public static void createMeasureSchemes(String cube, boolean allowNull, String measure) {
        if (!checkMeasure(cube, measure)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", DataStore.get().newId());
            row.put("cube", cube);
            row.put("measure", measure);
            row.put("locked", false);
            DataStore.get().put(MEASURE, row);
        }
    }

    public static void lockMeasure(String cube, String measure, boolean locked) {
        createMeasureSchemes(cube, true, measure);
        for (Map<String, Object> row : new ArrayList<>(DataStore.get().rows(MEASURE))) {
            if (cube.equals(row.get("cube")) && measure.equals(row.get("measure"))) {
                Map<String, Object> updated = new LinkedHashMap<>(row);
                updated.put("locked", locked);
                DataStore.get().put(MEASURE, updated);
            }
        }
    }

    /**
     * The in-memory cube keeps data-lock scopes (see createLockDataScope) for any model.
     */
    public static boolean canOpenDataLock(long modelId) {
        return true;
    }

    /**
     * The cube server's parameter CubeDataLockRuleDimensionMaxCount: how many dimensions a data-lock rule may
     * hold. The in-memory cube keeps lock scopes on any dimensions; its limit is a setting of its own, 17.
     */
    public static int getDataLockRuleDimensionMaxCount(long modelId) {
        return 17;
    }

    /**
     * The in-memory cube takes any measure.
     */
    public static boolean canAddMeasure(long dataSourceId) {
        return true;
    }

    // ---------------------------------------------------------------- lock scopes and functions

    private static final String LOCK_SCOPE = "bcm_olaplockscope";

    /**
     * The names of the cube's data-lock scopes as a JSON array (rows of "bcm_olaplockscope": {cube, name, scope},
     * scope a JSON object {"dimensions":[...],"members":[[...]]}).
     */
    public static String queryLockScope(String cube) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : DataStore.get().rows(LOCK_SCOPE)) {
            if (cube.equals(row.get("cube"))) {
                names.add(String.valueOf(row.get("name")));
            }
        }
        return SerializationUtils.toJsonString(names);
    }

    /** Adds the named lock scopes to the cube (per name, the members per dimension; "*" is every member). */
    public static void createLockDataScope(String cube, Map<String, Map<String, String[]>> scopes) {
        scopes.forEach((name, members) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", DataStore.get().newId());
            row.put("cube", cube);
            row.put("name", name);
            row.put("scope", lockScopeJson(members));
            DataStore.get().put(LOCK_SCOPE, row);
        });
    }

    /** Replaces the members of the cube's named lock scopes. */
    public static void updateLockDataScope(String cube, Map<String, Map<String, String[]>> scopes) {
        dropLockDataScope(cube, scopes.keySet());
        createLockDataScope(cube, scopes);
    }

    /** Drops the cube's named lock scopes. */
    public static void dropLockDataScope(String cube, Set<String> names) {
        for (Map<String, Object> row : new ArrayList<>(DataStore.get().rows(LOCK_SCOPE))) {
            if (cube.equals(row.get("cube")) && names.contains(String.valueOf(row.get("name")))) {
                DataStore.get().remove(LOCK_SCOPE, row.get("id"));
            }
        }
    }

    private static String lockScopeJson(Map<String, String[]> members) {
        Map<String, Object> scope = new LinkedHashMap<>();
        List<String> dimensions = new ArrayList<>(members.keySet());
        List<List<String>> values = new ArrayList<>();
        dimensions.forEach(d -> values.add(Arrays.asList(members.get(d))));
        scope.put("dimensions", dimensions);
        scope.put("members", values);
        return SerializationUtils.toJsonString(scope);
    }

    /**
     * The named lock scope of the cube as a JSON list of its scope objects; an empty list when there is none.
     */
    public static String queryLockScopeDetail(String cube, String name) {
        List<String> scopes = new ArrayList<>();
        for (Map<String, Object> row : DataStore.get().rows(LOCK_SCOPE)) {
            if (cube.equals(row.get("cube")) && name.equals(row.get("name"))) {
                scopes.add(String.valueOf(row.get("scope")));
            }
        }
        return "[" + String.join(",", scopes) + "]";
    }

    /**
     * Runs a cube function: "getFactors" lists the children of the member named by param with their aggregation
     * factor ("child:factor", a factor of 1 when none is set); any other function is unknown to the in-memory cube
     * and says so.
     */
    public static String excuteCustomFunction(String cube, String function, String param) {
        if (!"getFactors".equals(function)) {
            return "unknown function: " + function;
        }
        List<String> factors = new ArrayList<>();
        for (Map<String, Object> row : DataStore.get().rows(MEMBER)) {
            if (cube.equals(row.get("cube")) && param.equals(String.valueOf(row.get("parent")))) {
                Object factor = row.get("factor");
                factors.add(row.get("number") + ":" + (factor == null ? 1 : factor));
            }
        }
        return param + " = " + String.join(", ", factors);
    }

    // ---------------------------------------------------------------- server

    /**
     * The in-memory cube is always reachable.
     */
    public static boolean checkIsOnline(String dataConnect, String userName, String password) {
        return true;
    }

    /**
     * The in-memory cube of a model is always reachable; a model that is not in the store (by its
     * number) has no cube to connect to.
     */
    public static boolean checkConnection(String modelNumber) {
        return DataStore.get().rows("bcm_model").stream().anyMatch(m -> String.valueOf(m.get("number")).equalsIgnoreCase(modelNumber));
    }

    /**
     * The in-memory cube keeps members of any dimension, so dynamic dimensions are supported.
     */
    public static boolean checkDSIsEnableDynamic(String address, String port, String userName, String password) {
        return true;
    }

    /**
     * The id of the first cube data source (epbs_datasource), 0 without one.
     */
    public static long selectDatasource(boolean includeDisabled) {
        List<Map<String, Object>> rows = DataStore.get().rows("epbs_datasource");
        return rows.isEmpty() ? 0L : Long.parseLong(String.valueOf(rows.get(0).get("id")));
    }

    public static boolean isSandBoxCube(String cube) {
        return false;
    }

    /**
     * The in-memory cube keeps IC versions like any other members.
     */
    public static boolean canOpenIcVersion(long modelId) {
        return true;
    }

    /**
     * The in-memory cube has no partitions to add.
     */
    public static void addPartitions(String cube) {
    }

    /**
     * The in-memory cube does not shield processes from aggregation.
     */
    public static void setProcessShieldRule(String cube) {
    }

    // ---------------------------------------------------------------- cube backup (model transfer)

    /** The store entities that hold a cube's parts, each row keyed by "cube". */
    private static final String[] CUBE_PARTS = {DATA, MEMBER, MEASURE, "bcm_olapdimension", "bcm_olaplockscope", "bcm_olapcube"};

    /**
     * Writes the cube (its cells, members, measures, dimensions and lock scopes) to a file, as JSON of
     * rows by part.
     */
    public static void backupCube(String cube, File file) throws IOException {
        com.alibaba.fastjson.JSONObject dump = new com.alibaba.fastjson.JSONObject(true);
        for (String part : CUBE_PARTS) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> row : DataStore.get().rows(part)) {
                if (cube.equals(row.get("cube"))) {
                    Map<String, Object> copy = new LinkedHashMap<>(row);
                    copy.remove("id");
                    copy.remove("cube");
                    rows.add(copy);
                }
            }
            dump.put(part, rows);
        }
        Files.write(file.toPath(), dump.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** Fills the cube, on the data source, from a file backupCube wrote; what the cube held is replaced. */
    public static void restoreCubeFromFile(String cube, long datasourceId, File file) {
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        com.alibaba.fastjson.JSONObject dump = com.alibaba.fastjson.JSON.parseObject(text);
        dropCubeSchemes(cube);
        for (String part : CUBE_PARTS) {
            com.alibaba.fastjson.JSONArray rows = dump.getJSONArray(part);
            if (rows == null) {
                continue;
            }
            for (Object o : rows) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", DataStore.get().newId());
                row.put("cube", cube);
                row.putAll(DataStore.castMap(o));
                if ("bcm_olapcube".equals(part)) {
                    row.put("datasource", datasourceId);
                }
                DataStore.get().put(part, row);
            }
        }
    }

    /** Sets the cube's caption (a row of bcm_olapcube: cube, caption, shownumber). */
    public static void updateCubeCaption(String cube, String caption, String showNumber) {
        Map<String, Object> row = null;
        for (Map<String, Object> r : DataStore.get().rows("bcm_olapcube")) {
            if (cube.equals(r.get("cube"))) {
                row = new LinkedHashMap<>(r);
            }
        }
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("id", DataStore.get().newId());
            row.put("cube", cube);
        }
        row.put("caption", caption);
        row.put("shownumber", showNumber);
        DataStore.get().put("bcm_olapcube", row);
    }

    /** Whether the cube holds anything. */
    public static boolean isExistCube(String cube) {
        for (String part : CUBE_PARTS) {
            for (Map<String, Object> row : DataStore.get().rows(part)) {
                if (cube.equals(row.get("cube"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drops the cube: all its parts. */
    public static void dropCubeSchemes(String cube) {
        for (String part : CUBE_PARTS) {
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> row : DataStore.get().rows(part)) {
                if (cube.equals(row.get("cube"))) {
                    ids.add(row.get("id"));
                }
            }
            ids.forEach(id -> DataStore.get().remove(part, id));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static List<Map<String, Object>> cells(String cube) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : DataStore.get().rows(DATA)) {
            if (cube != null && cube.equals(row.get("cube"))) {
                result.add(row);
            }
        }
        return result;
    }



    /** Changes each member row of the cube's dimension that passes the test (a changed copy replaces the row). */
    private static void updateMembers(String cube, String dimension, Predicate<Map<String, Object>> test,
            Consumer<Map<String, Object>> change) {
        for (Map<String, Object> row : new ArrayList<>(DataStore.get().rows(MEMBER))) {
            if (cube.equals(row.get("cube")) && dimension.equals(row.get("dimension")) && test.test(row)) {
                Map<String, Object> updated = new LinkedHashMap<>(row);
                change.accept(updated);
                DataStore.get().put(MEMBER, updated);
            }
        }
    }

    /** Whether the cube has the member; member names are not case sensitive in the cube. */
    private static boolean memberExists(String cube, String dimension, String number) {
        for (Map<String, Object> row : DataStore.get().rows(MEMBER)) {
            if (cube.equals(row.get("cube")) && dimension.equals(row.get("dimension")) && number.equalsIgnoreCase(String.valueOf(row.get("number")))) {
                return true;
            }
        }
        return false;
    }

}
