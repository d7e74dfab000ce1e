package kd.fi.bcm.business.integration.di.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.datasource.DatasouceColumnExt;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * Helpers of the data integration (DI) schemes (bcm_isscheme), whose access is given by their
 * permission classes.
 */
public class DIIntegrationUtil {

    private static final String SCHEME = "bcm_isscheme";

    private DIIntegrationUtil() {
    }

    /**
     * The schemes of the model the current user may not see.
     */
    public static List<Long> getCurrentUserNoPermDIScheme(long modelId) {
        return getCurrentUserNoPermDIScheme(modelId, RequestContext.get().getCurrUserId());
    }

    /** The schemes of the model the user may not see. */
    public static List<Long> getCurrentUserNoPermDIScheme(Long modelId, Long userId) {
        return new ArrayList<>(new LinkedHashSet<>(PermClassEntityHelper.getPermissionMap(SCHEME, String.valueOf(modelId),
                String.valueOf(userId)).get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));
    }

    public static boolean isWriteSchemePerm(long schemeId, long modelId) {
        return PermClassEntityHelper.PermClassEnum.READWRITE.getValue().equals(PermClassEntityHelper.getPermission(SCHEME, modelId,
                schemeId, RequestContext.get().getCurrUserId()));
    }

    /**
     * The base data lists of the scheme (bcm_isbaseentlist: id, number, name, entitynumber, issys) by number; the
     * system lists (e.g. "$metric$") only when includeSys.
     */
    public static List<DynamicObject> getBaseEntListBySchemeId(long schemeId, boolean includeSys) {
        QFilter filter = new QFilter("scheme", "=", schemeId);
        if (!includeSys) {
            filter.and("issys", "=", Boolean.FALSE);
        }
        return new ArrayList<>(QueryServiceHelper.query("bcm_isbaseentlist", "id,number,name,entitynumber,issys",
                new QFilter[]{filter}, "number"));
    }

    /** Whether the scheme shows and keeps its special dimension mappings (bcm_isscheme.specialmapping). */
    public static Boolean getSpecialMappingStatus(Long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne(SCHEME, "specialmapping",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        return scheme != null && scheme.getBoolean("specialmapping");
    }

    /** Whether the scheme has stored table routes (bcm_istableroute: scheme, ...) of its mapped dimensions. */
    public static boolean existTableRouteData(Long schemeId) {
        return QueryServiceHelper.exists("bcm_istableroute", new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /** Removes the scheme's stored table routes. */
    public static void clearTableRoute(Long schemeId) {
        DeleteServiceHelper.delete("bcm_istableroute", new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /**
     * The dimension mappings whose number ("target-source-...") has the same parts as the split number, in any
     * order after the first (target) part.
     */
    public static List<DynamicObject> filterScheme(String[] split, List<DynamicObject> dimMappings) {
        Set<String> parts = new HashSet<>(Arrays.asList(split).subList(1, split.length));
        List<DynamicObject> result = new ArrayList<>(dimMappings.size());
        for (DynamicObject dimMapping : dimMappings) {
            String[] numberParts = dimMapping.getString("number").split("-");
            if (numberParts.length == split.length && numberParts[0].equals(split[0])
                    && parts.equals(new HashSet<>(Arrays.asList(numberParts).subList(1, numberParts.length)))) {
                result.add(dimMapping);
            }
        }
        return result;
    }

    /** Where the import rows of a scheme for a year and period are kept (bcm_istableroute). */
    public static final String TABLE_ROUTE = "bcm_istableroute";

    /**
     * The import table and its copy (convert/export rows) of the scheme for the year and period, from the scheme's
     * table routes (bcm_istableroute: scheme, year, period, tablename, tablenamecp); false when there is no route
     * or its tables are gone.
     */
    public static Pair<Boolean, Pair<String, String>> getLevelTable(Long schemeId, String yearNumber, String periodNumber) {
        DynamicObject route = QueryServiceHelper.queryOne(TABLE_ROUTE, "tablename,tablenamecp", new QFilter[]{
                new QFilter("scheme", "=", schemeId), new QFilter("year", "=", yearNumber),
                new QFilter("period", "=", periodNumber)});
        if (route == null || !DB.exitsTable(BCMConstant.DBROUTE, route.getString("tablename"))
                || !DB.exitsTable(BCMConstant.DBROUTE, route.getString("tablenamecp"))) {
            return Pair.onePair(Boolean.FALSE, Pair.onePair(null, null));
        }
        return Pair.onePair(Boolean.TRUE, Pair.onePair(route.getString("tablename"), route.getString("tablenamecp")));
    }

    /** Drops a table of the scheme (its extends table) when it exists. */
    public static void dropTable(String tableName) {
        if (tableName != null && !tableName.trim().isEmpty() && DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            DB.execute(BCMConstant.DBROUTE, "drop table " + tableName);
        }
    }

    /** The metric fields of the scheme (its value and text fields), lower case. */
    public static Set<String> getMetricsByScheme(long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne(SCHEME, "singlemetric,textfield",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        Set<String> metrics = new LinkedHashSet<>(4);
        if (scheme != null) {
            for (String key : new String[]{"singlemetric", "textfield"}) {
                String field = scheme.getString(key);
                if (field != null && !field.trim().isEmpty()) {
                    metrics.add(field.toLowerCase(Locale.ENGLISH));
                }
            }
        }
        return metrics;
    }

    /**
     * The fields of an EPM data model (epdm_dm) as maps {field, datatype, content}: the columns of its table, the
     * part of its number before "@" (e.g. T_BCM_MDDATA@FI).
     */
    public static List<Map<String, Object>> getFieldsByModel(Long epmModelId) {
        DynamicObject dataModel = BusinessDataServiceHelper.loadSingle(epmModelId, "epdm_dm", "number");
        String table = dataModel.getString("number").split("@")[0];
        List<Map<String, Object>> fields = new ArrayList<>(16);
        for (FieldInfo info : DB.getFieldInfo(BCMConstant.DBROUTE, table)) {
            Map<String, Object> field = new HashMap<>(4);
            field.put("field", info.getFieldName());
            field.put("datatype", info.getDataType());
            field.put("content", null);
            fields.add(field);
        }
        return fields;
    }

    /** The schemes among schemeIds that are assigned to the org (bcm_isschemeassignentity ranges). */
    public static Set<Long> filterSchemeAssignOrg(long modelId, List<Long> schemeIds, String orgNumber) {
        Map<String, Long> orgMap = Collections.singletonMap(orgNumber, 0L);
        return new HashSet<>(IntegrateServiceHelper.getSchemeOrgIdTable(modelId, orgMap,
                IntegrateServiceHelper.getSchemeAssignRecords(modelId, schemeIds)).rowKeySet());
    }

    /**
     * The schemes among schemeIds having a member mapping (group or single map) onto the member number of the
     * target dimension; with mappingNumber only in the dimension mappings of that number.
     */
    public static Set<Long> filterSchemeByDimNumber(Long dimensionId, String number, List<Long> schemeIds,
            String mappingNumber) {
        QFilter filter = new QFilter("scheme", "in", schemeIds);
        if (mappingNumber != null) {
            filter.and("number", "=", mappingNumber);
        }
        Map<Long, Long> dimMapSchemes = new HashMap<>(16);
        for (DynamicObject dimMap : BusinessDataServiceHelper.load("bcm_isdimmap", "scheme,isdimmaptargentry.tagdimension",
                new QFilter[]{filter})) {
            for (DynamicObject target : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
                DynamicObject tagDim = target.getDynamicObject("tagdimension");
                if (tagDim != null && tagDim.getLong("id") == dimensionId) {
                    dimMapSchemes.put(dimMap.getLong("id"), dimMap.getDynamicObject("scheme").getLong("id"));
                }
            }
        }
        Set<Long> result = new HashSet<>(16);
        if (dimMapSchemes.isEmpty()) {
            return result;
        }
        QFilter[] mapFilter = {new QFilter("dimmapid", "in", dimMapSchemes.keySet())};
        for (DynamicObject groupMap : BusinessDataServiceHelper.load("bcm_isgroupmap",
                "dimmapid,isgrouptargmapentry.tarmembnumber", mapFilter)) {
            for (DynamicObject target : groupMap.getDynamicObjectCollection("isgrouptargmapentry")) {
                if (number.equals(target.getString("tarmembnumber"))) {
                    result.add(dimMapSchemes.get(groupMap.getLong("dimmapid")));
                }
            }
        }
        for (DynamicObject singleMap : QueryServiceHelper.query("bcm_issinglemap", "dimmapid,targmembnumber", mapFilter)) {
            if (number.equals(singleMap.getString("targmembnumber"))) {
                result.add(dimMapSchemes.get(singleMap.getLong("dimmapid")));
            }
        }
        return result;
    }

    /** The schemes among schemeIds whose target default mappings set the member number. */
    public static Set<Long> filterSchemeByDimNumberDef(String number, List<Long> schemeIds) {
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject dimMap : BusinessDataServiceHelper.load("bcm_isdimmap", "scheme,mappedtype,isdimmaptargentry",
                new QFilter[]{new QFilter("scheme", "in", schemeIds),
                        new QFilter("mappedtype", "=", DimMappTypeEnum.TARGET_DEFAULT.getCode())})) {
            for (DynamicObject target : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
                DynamicObjectCollection defaults = target.getDynamicObjectCollection("isdimmaptargdefval");
                for (DynamicObject def : defaults) {
                    if (number.equals(def.getString("targetmemnum"))) {
                        result.add(dimMap.getDynamicObject("scheme").getLong("id"));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The fields of the extended model that hold numbers (amount, non-amount, proportion) and those
     * that hold dates, by field number.
     */
    public static Pair<Set<String>, Set<String>> getIsNumericalValue(long extModelId, Long modelId) {
        Set<String> numeric = new HashSet<>(16);
        Set<String> dates = new HashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("extmodel", "=", extModelId);
        for (DynamicObject field : QueryServiceHelper.query("bcm_structofextend", "number,datatype", new QFilter[] {filter})) {
            String type = field.getString("datatype");
            if (DataTypeEnum.CURRENCY.getOIndex().equals(type) || DataTypeEnum.UNCURRENCY.getOIndex().equals(type)
                    || DataTypeEnum.PROPORTION.getOIndex().equals(type)) {
                numeric.add(field.getString("number"));
            } else if (DataTypeEnum.DATETP.getOIndex().equals(type)) {
                dates.add(field.getString("number"));
            }
        }
        return Pair.onePair(numeric, dates);
    }

    /**
     * The columns of the registered data source (bcm_isdatasource) of the catalog (its catalog's long
     * number starts with catalogNum), in the order of its field rows; a measure row is a money column.
     * A data source of another catalog has none.
     */
    public static List<DatasouceColumnExt> getDsFieldsFirst(String catalogNum, long dsId) {
        List<DatasouceColumnExt> columns = new ArrayList<>(16);
        QFilter filter = new QFilter("id", "=", dsId);
        filter.and(new QFilter("catalog.longnumber", "=", catalogNum).or(new QFilter("catalog.longnumber", "like", catalogNum + "!%")));
        for (DynamicObject row : QueryServiceHelper.query("bcm_isdatasource",
                "entryentity.field,entryentity.itemname,entryentity.datatype,entryentity.measure", new QFilter[]{filter}, "entryentity.seq")) {
            String number = row.getString("entryentity.field");
            if (number == null || number.isEmpty()) {
                continue;
            }
            columns.add(new DatasouceColumnExt(number, row.getString("entryentity.itemname"),
                    row.getString("entryentity.datatype"), "1".equals(row.getString("entryentity.measure"))));
        }
        return columns;
    }

    /**
     * The columns of the data source (as getDsFieldsFirst) together with the source parameters the
     * scheme already takes (bcm_isscheme entryentity.srcparamnumber) that the data source no longer
     * has, so that a saved choice stays on offer.
     */
    public static List<DatasouceColumnExt> getDsFieldsQueryAndMerge(Long schemeId, String catalogNum, long dsId) {
        List<DatasouceColumnExt> columns = getDsFieldsFirst(catalogNum, dsId);
        Set<String> numbers = new HashSet<>(columns.size());
        columns.forEach(c -> numbers.add(c.getNumber().toLowerCase(Locale.ENGLISH)));
        for (DynamicObject row : QueryServiceHelper.query(SCHEME, "entryentity.srcparamnumber,entryentity.paramname",
                new QFilter[]{new QFilter("id", "=", schemeId)}, "entryentity.seq")) {
            String number = row.getString("entryentity.srcparamnumber");
            if (number != null && !number.isEmpty() && numbers.add(number.toLowerCase(Locale.ENGLISH))) {
                String name = row.getString("entryentity.paramname");
                columns.add(new DatasouceColumnExt(number, name == null || name.isEmpty() ? number : name, null, false));
            }
        }
        return columns;
    }

    /**
     * Keeps, in place, the DI schemes in effect at the year and period whose scenario mappings take the scenario,
     * as the integration schemes are filtered (isDIScheme: the schemes are data integration ones).
     */
    public static void filterSchemeByScenarioAndDate(Long modelId, String scenarioNum, String periodNum,
            String yearNum, List<Long> schemeIds, Boolean isDIScheme) {
        IntegrationUtil.filterSchemeByScenarioAndDate(modelId, scenarioNum,
                periodNum, yearNum, schemeIds);
    }

    /**
     * The schemes' single maps and target default values onto members of the dimension: p1 the schemes by the
     * target member number they map onto (key "*", all members, also for the schemes mapping no member of the
     * dimension), p2 for each
     * member number given the schemes that map the dimension but onto neither that member nor "*".
     */
    public static Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> getSimpleMapAndDefaultTar(Long dimensionId,
            Collection<Long> schemeIds, List<String> memberNums) {
        Map<String, Set<Long>> byTarget = new HashMap<>(16);
        Map<Long, Set<String>> targetsOfScheme = new HashMap<>(16);
        if (!schemeIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_issinglemap", "schemeid,targmembnumber",
                    new QFilter[]{new QFilter("schemeid", "in", schemeIds),
                            new QFilter("dimmapid.dimension", "=", dimensionId)})) {
                targetsOfScheme.computeIfAbsent(row.getLong("schemeid"), k -> new HashSet<>(4))
                        .add(row.getString("targmembnumber"));
            }
            for (DynamicObject dimMap : BusinessDataServiceHelper.load("bcm_isdimmap", "scheme,isdimmaptargentry",
                    new QFilter[]{new QFilter("scheme", "in", schemeIds)})) {
                for (DynamicObject target : dimMap.getDynamicObjectCollection("isdimmaptargentry")) {
                    DynamicObject tagDim = target.getDynamicObject("tagdimension");
                    if (tagDim == null || tagDim.getLong("id") != dimensionId) {
                        continue;
                    }
                    for (DynamicObject def : target.getDynamicObjectCollection("isdimmaptargdefval")) {
                        targetsOfScheme.computeIfAbsent(dimMap.getDynamicObject("scheme").getLong("id"),
                                k -> new HashSet<>(4)).add(def.getString("targetmemnum"));
                    }
                }
            }
        }
        for (Long schemeId : schemeIds) {
            for (String target : targetsOfScheme.getOrDefault(schemeId, Collections.singleton("*"))) {
                byTarget.computeIfAbsent(target, k -> new HashSet<>(4)).add(schemeId);
            }
        }
        Map<String, Set<Long>> refused = new HashMap<>(4);
        for (String memberNum : memberNums) {
            Set<Long> others = new HashSet<>(4);
            targetsOfScheme.forEach((schemeId, targets) -> {
                if (!targets.contains(memberNum) && !targets.contains("*")) {
                    others.add(schemeId);
                }
            });
            refused.put(memberNum, others);
        }
        return Pair.onePair(byTarget, refused);
    }

    /** The schemes whose scenario single maps, when they have any, take the scenario (or "*"). */
    public static Set<Long> filterByScenario(String modelNumber, List<Long> schemeIds, String scenarioNum) {
        List<Long> kept = new ArrayList<>(schemeIds);
        IntegrationUtil.filterIdSingleMapMems(
                MemberReader.getDimensionIdByNum(
                        MemberReader.findModelIdByNum(modelNumber), "Scenario"),
                kept, scenarioNum);
        return new HashSet<>(kept);
    }
}
