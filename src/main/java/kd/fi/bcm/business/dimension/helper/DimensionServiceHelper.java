package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Scenario settings read by the screens: the org views (bcm_scenemembertree.scenecslscheme) and
 * periods (sceneperiod) a scenario applies to.
 */
public class DimensionServiceHelper {

    private DimensionServiceHelper() {
    }

    /**
     * The numbers of the model's adjustment audit-trail members: those whose data source is an
     * entry or a table adjustment (DataSourceEnum 2 or 3).
     */
    public static List<String> getAdjATMember(long modelId) {
        List<String> numbers = new ArrayList<>(8);
        for (DynamicObject at : QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String ds = at.getString("datasource");
            if (ds != null && (ds.contains("2") || ds.contains("3"))) {
                numbers.add(at.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * The org views (bcm_cslscheme ids) usable with the scenario: those it lists, or all views of
     * the model when it lists none.
     */
    public static List<Long> buildCslschemeFilter(long modelId, long sceneId) {
        List<Long> ids = new ArrayList<>(8);
        DynamicObject scene = sceneId == 0L ? null : BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree", "id,scenecslscheme");
        if (scene != null && scene.getDynamicObjectCollection("scenecslscheme") != null) {
            for (DynamicObject row : scene.getDynamicObjectCollection("scenecslscheme")) {
                DynamicObject scheme = row.getDynamicObject("fbasedataid");
                ids.add(scheme != null ? scheme.getLong("id") : row.getLong("fbasedataid_id"));
            }
        }
        if (ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The applicable-period rows (fbasedataid = period) of a scenario.
     */
    public static DynamicObjectCollection getScenePeriod(long modelId, long scenarioId) {
        DynamicObject scene = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,sceneperiod",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "=", scenarioId)});
        return scene == null ? new DynamicObjectCollection() : scene.getDynamicObjectCollection("sceneperiod");
    }

    /**
     * Whether the period is one of the scenario's applicable periods.
     */
    public static boolean checkScenePeriod(long modelId, long scenarioId, long periodId) {
        for (DynamicObject row : getScenePeriod(modelId, scenarioId)) {
            DynamicObject period = row.getDynamicObject("fbasedataid");
            if ((period != null ? period.getLong("id") : row.getLong("fbasedataid_id")) == periodId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a currency member (number, name) under the root of the model's Currency tree and returns
     * it; null when the model has it already.
     */
    public static DynamicObject createCurrencyMember(long modelId, String modelNumber, String number, String name, String source) {
        return createLeafMember("bcm_currencymembertree", "Currency", modelId, number, name);
    }

    /**
     * The process member of the currency (its number and name) under the Process root, unless the
     * model has it; returns the new member or null.
     */
    public static DynamicObject createProcessMember(long modelId, DynamicObject currency, String modelNumber, String source) {
        return createLeafMember("bcm_processmembertree", "Process", modelId, currency.getString("number"), currency.getString("name"));
    }

    /** A stored leaf member with the number and name under the root of the member tree, unless the model has it. */
    private static DynamicObject createLeafMember(String entity, String rootNumber, long modelId, String number, String name) {
        if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)})) {
            return null;
        }
        DynamicObject root = QueryServiceHelper.queryOne(entity, "id,number,longnumber,level,dimension.id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", rootNumber)});
        int seq = 0;
        for (DynamicObject row : QueryServiceHelper.query(entity, "dseq", new QFilter[]{new QFilter("model", "=", modelId)})) {
            seq = Math.max(seq, row.getInt("dseq"));
        }
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
        member.set("model", modelId);
        member.set("number", number);
        member.set("name", name);
        member.set("isleaf", true);
        member.set("dseq", seq + 1);
        member.set("storagetype", StorageTypeEnum.STORAGE.index);
        if (root != null) {
            member.set("dimension", root.getLong("dimension.id"));
            member.set("parent", root.getLong("id"));
            member.set("level", root.getInt("level") + 1);
            member.set("longnumber", (root.getString("longnumber") == null ? root.getString("number") : root.getString("longnumber")) + "!" + number);
        } else {
            member.set("level", 1);
            member.set("longnumber", number);
        }
        SaveServiceHelper.save(new DynamicObject[]{member});
        return member;
    }

    /**
     * The member with the number of the dimension with the short number.
     */
    public static DynamicObject getMemberDy(String dimShortNumber, long modelId, String memberNumber) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("shortnumber", "=", dimShortNumber)});
        if (dim == null) {
            return null;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", memberNumber));
        if ("bcm_userdefinedmembertree".equals(dim.getString("membermodel"))) {
            filter.and(new QFilter("dimension", "=", dim.getLong("id")));
        }
        return QueryServiceHelper.queryOne(dim.getString("membermodel"), "id,number,name,parent,isleaf,longnumber", new QFilter[]{filter});
    }

    public static List<Long> getYearIdsByModel(long modelId) {
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject year : QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            ids.add(year.getLong("id"));
        }
        return ids;
    }

    /**
     * The dimensions of the model in their sequence.
     */
    public static DynamicObjectCollection getAllDimensions(long modelId) {
        return QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,membermodel,fieldmapped,dseq,issysdimension",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
    }

    /**
     * Per dimension number of the model, the members the member tree and the cube do not agree on:
     * {num, name} for a member only in the tree, {onum} for one only in the cube, {numbers: "tree|cube", name}
     * for one the two write differently (in case only). Shared members stand in the cube under their own member,
     * the cube's parent_child org members under their org.
     */
    public static com.google.common.collect.LinkedHashMultimap<String, Map<String, String>> getNotSyncDimensionMember(long modelId) {
        com.google.common.collect.LinkedHashMultimap<String, Map<String, String>> result = com.google.common.collect.LinkedHashMultimap.create();
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter[]{new QFilter("id", "=", modelId)});
        if (model == null) {
            return result;
        }
        String cube = model.getString("number");
        for (DynamicObject dim : getAllDimensions(modelId)) {
            String dimNumber = dim.getString("number");
            QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
            if ("bcm_userdefinedmembertree".equals(dim.getString("membermodel"))) {
                filter.and(new QFilter("dimension", "=", dim.getLong("id")));
            }
            Map<String, String> tree = new LinkedHashMap<>(64);
            for (DynamicObject member : QueryServiceHelper.query(dim.getString("membermodel"), "number,name", new QFilter[]{filter}, "dseq")) {
                tree.put(member.getString("number"), member.getString("name"));
            }
            Map<String, String> cubeByLower = new LinkedHashMap<>(64);
            for (String number : OlapServiceHelper.getMembersOfDimFromOlap(dimNumber, cube)) {
                if (!(SysDimensionEnum.Entity.getNumber().equals(dimNumber) && number.contains("_") && !tree.containsKey(number))) {
                    cubeByLower.put(number.toLowerCase(Locale.ENGLISH), number);
                }
            }
            for (Map.Entry<String, String> member : tree.entrySet()) {
                String inCube = cubeByLower.remove(member.getKey().toLowerCase(Locale.ENGLISH));
                Map<String, String> record = new LinkedHashMap<>(4);
                if (inCube == null) {
                    record.put("num", member.getKey());
                    record.put("name", member.getValue());
                } else if (!inCube.equals(member.getKey())) {
                    record.put("numbers", member.getKey() + "|" + inCube);
                    record.put("name", member.getValue());
                } else {
                    continue;
                }
                result.put(dimNumber, record);
            }
            for (String onlyInCube : cubeByLower.values()) {
                Map<String, String> record = new LinkedHashMap<>(2);
                record.put("onum", onlyInCube);
                result.put(dimNumber, record);
            }
        }
        return result;
    }

    /** The order system dimensions are listed in (dimension numbers in lower case). */
    public static final List<String> sortDims = Collections.unmodifiableList(Arrays.asList("entity", "account",
            "scenario", "year", "period", "process", "changetype", "audittrail", "internalcompany", "currency", "multigaap",
            "mycompany", "datasort"));

    /** The model's dimensions: the system ones in the order of sortDims, then the others in their sequence. */
    public static List<DynamicObject> getSortedDimensionsByModel(long modelId) {
        List<DynamicObject> dims = new ArrayList<>(getAllDimensions(modelId));
        dims.sort(Comparator.comparingInt(d -> {
            int index = sortDims.indexOf(d.getString("number").toLowerCase(Locale.ENGLISH));
            return index < 0 ? sortDims.size() : index;
        }));
        return dims;
    }

    public static List<String> getAllDim(Long modelId) {
        return getDimensionNumListByModel(modelId);
    }

    /**
     * The numbers of the model's user-defined (not system) dimensions, in their sequence.
     */
    public static List<String> getUserDefineDimensionNumListByModel(long modelId) {
        return new ArrayList<>(getUserDefineDimensionNumAndNameByModel(modelId, false).keySet());
    }

    /**
     * The model's user-defined (not system) dimensions, number to name.
     */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(long modelId, boolean withSystem) {
        Map<String, String> result = new LinkedHashMap<>(8);
        for (DynamicObject dim : getAllDimensions(modelId)) {
            if (withSystem || !dim.getBoolean("issysdimension")) {
                result.put(dim.getString("number"), dim.getString("name"));
            }
        }
        return result;
    }

    /**
     * A filter on the periods the scenario applies to; null when it lists none.
     */
    public static QFilter getFilter(long modelId, long scenarioId) {
        DynamicObjectCollection periods = getScenePeriod(modelId, scenarioId);
        if (periods.isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList<>(periods.size());
        for (DynamicObject row : periods) {
            DynamicObject period = row.getDynamicObject("fbasedataid");
            ids.add(period != null ? period.getLong("id") : row.getLong("fbasedataid_id"));
        }
        return new QFilter("id", "in", ids);
    }

    /** Narrows a period picker to the periods the scenario applies to (all periods when it lists none). */
    public static void buildPeriodFilter(long modelId, long scenarioId, FormShowParameter showParameter) {
        QFilter filter = getFilter(modelId, scenarioId);
        if (filter != null && showParameter instanceof ListShowParameter) {
            ((ListShowParameter) showParameter).getListFilterParameter().getQFilters().add(filter);
        }
    }

    public static boolean existsMyCompanyDim(Long modelId) {
        return QueryServiceHelper.exists("bcm_dimension", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", "MyCompany")});
    }

    /**
     * The numbers of all fiscal years of the model, comma separated (a member's useyear).
     */
    public static String getAllUseYear(long modelId) {
        List<String> years = new ArrayList<>(8);
        for (DynamicObject year : QueryServiceHelper.query("bcm_fymembertree", "number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            years.add(year.getString("number"));
        }
        return String.join(",", years);
    }

    /**
     * The member tree of a dimension number: the system dimension's own tree, else the tree of
     * user-defined dimensions.
     */
    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        String entity = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        return entity == null ? "bcm_userdefinedmembertree" : entity;
    }

    public static DynamicObject getDimensionMessage(long modelId, String memberEntity, String selectFields, String dimNumber) {
        return QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", dimNumber)});
    }

    public static List<String> getDimensionNumListByModel(Long modelId) {
        List<String> numbers = new ArrayList<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }

    /**
     * Dimension number to the field its members fill in data tables.
     */
    public static Map<String, String> getDimensionNumMapped(long modelId) {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,fieldmapped",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            map.put(dim.getString("number"), dim.getString("fieldmapped"));
        }
        return map;
    }

    /**
     * The id of the row of entity with the number in the model, 0 when absent.
     */
    public static Long getIdByNum(String entity, long modelId, String number) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", number)});
        return row == null ? 0L : row.getLong("id");
    }

    /**
     * Whether the scenario (a member object or id) has applicable periods. Without them, and with
     * mustExist, the user is told to set them up; with them, a period on the model outside them is
     * cleared.
     */
    public static boolean checkSPConfig(boolean mustExist, Object scenario, long modelId, IDataModel model, String periodKey) {
        long sceneId = scenario instanceof DynamicObject ? ((DynamicObject) scenario).getLong("id")
                : scenario == null ? 0L : Long.parseLong(scenario.toString());
        DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "number",
                new QFilter[]{new QFilter("id", "=", sceneId)});
        List<Long> periods = scene == null ? Collections.emptyList() : ScenePeriodServiceHelper.getScenePeriodByModel(modelId,
                Collections.singletonList(scene.getString("number"))).getOrDefault(scene.getString("number"), Collections.emptyList());
        if (periods.isEmpty()) {
            if (mustExist) {
                throw new KDBizException(ResManager.loadKDString("当前情景未设置适用期间，请先在情景维度设置。",
                        "DimensionServiceHelper_0", "fi-bcm-business"));
            }
            return false;
        }
        Object period = model == null ? null : model.getValue(periodKey);
        if (period instanceof DynamicObject && !periods.contains(((DynamicObject) period).getLong("id"))) {
            model.setValue(periodKey, null);
        }
        return true;
    }

    /**
     * Fills the base information of a new row: creator and modifier (the current user), their
     * times (now), status "C" (audited) and enable "1", for the fields the row has.
     */
    public static void initObject4BaseInfo(DynamicObject dy) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        setIfPresent(dy, "creator", userId);
        setIfPresent(dy, "createtime", now);
        setIfPresent(dy, "modifier", userId);
        setIfPresent(dy, "modifytime", now);
        setIfPresent(dy, "status", "C");
        setIfPresent(dy, "enable", "1");
    }

    /** The base information of a new dimension or member row. */
    public static void initDimensionDyObject(DynamicObject dy) {
        initObject4BaseInfo(dy);
    }

    /** As initDimensionDyObject, and the current organisation as creating and using organisation. */
    public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
        initObject4BaseInfo(dy);
        long orgId = RequestContext.get().getOrgId();
        setIfPresent(dy, "createorg", orgId);
        setIfPresent(dy, "org", orgId);
        setIfPresent(dy, "useorg", orgId);
    }

    private static void setIfPresent(DynamicObject dy, String field, Object value) {
        if (dy.getDataEntityType().getProperties().get(field) != null) {
            dy.set(field, value);
        }
    }

    /**
     * The numbers among numbers that members of the model (and, for user-defined dimensions, of
     * the dimension) already have in the member tree entity.
     */
    public static List<String> existsNumber(String memberEntity, long modelId, long dimensionId, Set<String> numbers) {
        List<String> result = new ArrayList<>(8);
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", numbers));
        if ("bcm_userdefinedmembertree".equals(memberEntity) && dimensionId != 0L) {
            filter.and(new QFilter("dimension", "=", dimensionId));
        }
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "number", new QFilter[]{filter})) {
            if (!result.contains(row.getString("number"))) {
                result.add(row.getString("number"));
            }
        }
        return result;
    }

    /** The model's MyCompany dimension; null when the model has none. */
    public static DynamicObject queryMyCompanyDim(long modelId) {
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", "MyCompany")});
    }

    /** Whether the model has the MultiGAAP dimension. */
    public static boolean existsMGMultiGAAPDim(long modelId) {
        return QueryServiceHelper.exists("bcm_dimension", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", "MultiGAAP")});
    }

    /** Organisation id to the id and number of its currency, for the organisations that have one. */
    public static Map<Long, Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, Collection<Long> orgIds) {
        Map<Long, Pair<Long, String>> result = new HashMap<>(orgIds.size());
        OrgCurrencyServiceHelper.getOrgDefaultCurrencys(modelId, orgIds).forEach((org, currency) ->
                result.put(org, Pair.onePair(currency.getLong("id"), currency.getString("number"))));
        return result;
    }

    public static Map<Long, Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, Long[] orgIds) {
        return getCurrencyDynaByOrgIds(modelId, Arrays.asList(orgIds));
    }

    /**
     * The model's user-defined dimensions: number to the data field they map to (fieldmapped,
     * e.g. dim1), in dimension order. With withName, the key is "number|name".
     */
    public static Map<String, String> getUserDefineDimensionNameAndMapByModel(Long modelId, boolean withName) {
        Map<String, String> result = new LinkedHashMap<>(8);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,name,fieldmapped", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("membermodel", "=", "bcm_userdefinedmembertree")}, "dseq")) {
            String field = dim.getString("fieldmapped");
            if (field != null && !field.isEmpty()) {
                result.put(withName ? dim.getString("number") + "|" + dim.getString("name") : dim.getString("number"), field);
            }
        }
        return result;
    }

    /**
     * The number of the scenario a report of the template opens on when nothing else is chosen: the monthly report
     * scenario, as elsewhere in the module.
     */
    public static String getDefaultScenarioNumber(long modelId, long templateId) {
        return ScenarioMemberEnum.MRPT.number;
    }

    /**
     * Whether the model posts all eliminations to the one elimination process (parameter CM02).
     */
    public static boolean isCM02Model(long modelId) {
        return ConfigServiceHelper.getBoolParam(modelId, "CM02");
    }

    /** The number of the member with the given id (an id or a member record) in the member entity; null when absent. */
    public static String getMemberNumber(String entity, Object member) {
        Object id = member instanceof DynamicObject ? ((DynamicObject) member).getPkValue() : member;
        if (id == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "number",
                new QFilter[] {new QFilter("id", "=", Long.parseLong(id.toString()))});
        return row == null ? null : row.getString("number");
    }

    /**
     * Gives each new member (a copy of the member its copyfrom names, e.g. a share) the custom
     * property values (bcm_dimcustompro_value: model, dimension, member, custompro, value) of the
     * member it was copied from.
     */
    public static void syncCustomValuesOfMembers(long modelId, long dimensionId, String entityName, List<DynamicObject> members) {
        Map<Long, List<Long>> copiesBySource = new LinkedHashMap<>(members.size() * 2);
        for (DynamicObject member : members) {
            Object copyfrom = member.get("copyfrom");
            long source = copyfrom instanceof DynamicObject ? ((DynamicObject) copyfrom).getLong("id")
                    : copyfrom == null ? 0L : Long.parseLong(copyfrom.toString());
            if (source != 0L) {
                copiesBySource.computeIfAbsent(source, k -> new ArrayList<>(2)).add(member.getLong("id"));
            }
        }
        if (copiesBySource.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("dimension", "=", dimensionId));
        filter.and(new QFilter("member", "in", new ArrayList<>(copiesBySource.keySet())));
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject value : QueryServiceHelper.query("bcm_dimcustompro_value", "member,custompro,value", new QFilter[]{filter})) {
            for (Long copy : copiesBySource.getOrDefault(value.getLong("member"), Collections.emptyList())) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_dimcustompro_value");
                row.set("model", modelId);
                row.set("dimension", dimensionId);
                row.set("member", copy);
                row.set("custompro", value.getLong("custompro"));
                row.set("value", value.getString("value"));
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The custom property values (bcm_dimcustompro_value) of the members of the model: member id
     * to custom property id to value.
     */
    public static Map<Long, Map<Long, String>> getCusValuesOfMems(long modelId, Set<Long> memberIds) {
        Map<Long, Map<Long, String>> result = new LinkedHashMap<>(memberIds.size() * 2);
        if (memberIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("member", "in", new ArrayList<>(memberIds)));
        for (DynamicObject value : QueryServiceHelper.query("bcm_dimcustompro_value", "member,custompro,value", new QFilter[]{filter})) {
            result.computeIfAbsent(value.getLong("member"), k -> new LinkedHashMap<>(8)).put(value.getLong("custompro"), value.getString("value"));
        }
        return result;
    }

    /**
     * After a dimension is created: its "none" member becomes the dimension's default value in the model
     * (bcm_dimdefaultvalue, numbered by the dimension), unless the model already has one for it. The flag (a
     * system dimension) does not change that.
     */
    public static void afterCreateDim(long modelId, long dimensionId, long noneMemberId, boolean isSysDimension) {
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number,name",
                new QFilter[]{new QFilter("id", "=", dimensionId)});
        if (dimension == null || QueryServiceHelper.exists("bcm_dimdefaultvalue", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", dimension.getString("number"))})) {
            return;
        }
        DynamicObject value = BusinessDataServiceHelper.newDynamicObject("bcm_dimdefaultvalue");
        value.set("model", modelId);
        value.set("number", dimension.getString("number"));
        value.set("name", dimension.getString("name"));
        value.set("dimension", dimensionId);
        value.set("member", noneMemberId);
        SaveServiceHelper.save(new DynamicObject[]{value});
    }

    /**
     * Gives the model's stored adjustment rows (bcm_rptadjustdata of its bcm_rptadjust) that hold no member in the
     * field of the new dimension its "none" member.
     */
    public static void saveDefaultData4RptAdjust(long modelId, long dimensionId, long noneMemberId, String field) {
        List<Long> adjustIds = new ArrayList<>(16);
        QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{new QFilter("model", "=", modelId)})
                .forEach(row -> adjustIds.add(row.getLong("id")));
        if (adjustIds.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_rptadjustdata", "id," + field,
                new QFilter[]{new QFilter("adjust", "in", adjustIds)})) {
            Object member = row.get(field);
            if (member == null || member instanceof DynamicObject && ((DynamicObject) member).getLong("id") == 0L
                    || !(member instanceof DynamicObject) && "0".equals(String.valueOf(member))) {
                row.set(field, noneMemberId);
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The model's check formulas (bcm_chkformulasetting) take the member of the new dimension (by its short
     * number) as a fixed member: a row (dimension, member) of their entry fixmembers, unless they fix one already.
     */
    public static void addChkFormula(long modelId, String dimShortNumber, String memberNumber) {
        List<DynamicObject> changed = new ArrayList<>(8);
        for (DynamicObject formula : BusinessDataServiceHelper.load("bcm_chkformulasetting", "id,fixmembers",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            DynamicObjectCollection fixed = formula.getDynamicObjectCollection("fixmembers");
            if (fixed.stream().noneMatch(row -> dimShortNumber.equals(row.getString("dimension")))) {
                DynamicObject row = fixed.addNew();
                row.set("dimension", dimShortNumber);
                row.set("member", memberNumber);
                changed.add(formula);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
