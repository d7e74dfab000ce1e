/*
 * Answers lookups of models, dimensions and dimension members for the consolidation code by
 * querying bcm_model, bcm_dimension and the member tree entities. Member lookups first turn a
 * model id into its number and a dimension into the entity that holds its members. They then call
 * getTree, which takes a MemberTree from ThreadCache under the entity and model number and builds
 * it with loadTree on a miss. Answers are read from the tree's three indexes: by id, by number,
 * and by dimension and number. A member that is not found is returned as
 * IDNumberTreeNode.NotFoundTreeNode, not null, and callers test for it by identity.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.entity.EntityNameRecord;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;

/**
 * Reads models, their dimensions (bcm_dimension) and the dimension members of a model from the
 * member tree entities (bcm_entitymembertree, bcm_scenemembertree, bcm_fymembertree, ...). A
 * member tree is read once per request (thread cache) and answered from there.
 */
public class MemberReader {

    /**
     * The org tree entity: it selects the org extra fields in EXTRA_FIELDS, triggers the cslscheme
     * rewrite in loadTree and is the entity findEntityMemberByPredicate scans.
     */
    public static final String ENTITY = "bcm_entitymembertree";
    public static final String SCENARIO = "bcm_scenemembertree";
    public static final String YEAR = "bcm_fymembertree";
    public static final String PERIOD = "bcm_periodmembertree";
    public static final String CURRENCY = "bcm_currencymembertree";
    public static final String PROCESS = "bcm_processmembertree";

    /**
     * Columns loadTree reads for every member entity. id, number, name, parent, model and
     * dimension go into the node's constructor and setters; the rest are copied through
     * NODE_FIELDS.
     */
    private static final String MEMBER_FIELDS = "id,number,name,parent,level,dseq,isleaf,longnumber,storagetype,"
            + "copyfrom,aggoprt,simplename,model,model.number,dimension,dimension.number";

    /**
     * Columns of MEMBER_FIELDS that loadTree copies as-is into node properties, read later by
     * getProperty, getStorageType and similar.
     */
    private static final String[] NODE_FIELDS = {"isleaf", "level", "dseq", "longnumber", "storagetype", "copyfrom",
        "aggoprt", "simplename"};

    /**
     * Fields that only some member entities have, kept on the nodes for getProperty.
     */
    private static final Map<String, String[]> EXTRA_FIELDS = new HashMap<>(8);

    static {
        // cslscheme.number is read here so that loadTree can replace the org's cslscheme property
        // with the view number.
        EXTRA_FIELDS.put(ENTITY, new String[] {"currency.number", "cslscheme", "cslscheme.id", "cslscheme.number", "belongscheme.id",
            "isversioned", "isparticipmerge", "isgroupnode"});
        EXTRA_FIELDS.put("bcm_accountmembertree", new String[] {"datatype", "drcrdirect", "accountpart.isaccountoffset", "iscaltype"});
        EXTRA_FIELDS.put(PERIOD, new String[] {"isadjust"});
        EXTRA_FIELDS.put(PROCESS, new String[] {"datasource"});
        EXTRA_FIELDS.put("bcm_audittrialmembertree", new String[] {"datasource"});
        EXTRA_FIELDS.put("bcm_structofextend", new String[] {"datatype", "isparticipmerge"});
    }

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private MemberReader() {
    }

    // ---------------------------------------------------------------- models

    public static String findModelNumberById(long modelId) {
        // queryModel gives null when no bcm_model row has this id, and the method then returns
        // null, not an empty string.
        DynamicObject model = queryModel("id", modelId);
        return model == null ? null : model.getString("number");
    }

    /** The model id as any value (a Long or its text, also a generic custom parameter). */
    public static String findModelNumberById(Object modelId) {
        // The value is turned into text and parsed, so a Long 42 and the text "42" give the same
        // model. null or non-numeric text throws NumberFormatException.
        return findModelNumberById(Long.parseLong(String.valueOf(modelId)));
    }

    public static long findModelIdByNum(String modelNumber) {
        DynamicObject model = queryModel("number", modelNumber);
        // 0L stands for "no model with this number"; callers that pass it on get lookups by model
        // id 0.
        return model == null ? 0L : model.getLong("id");
    }

    /**
     * The number the model is shown under (bcm_model.shownumber).
     */
    public static String findModelSNumberById(long modelId) {
        DynamicObject model = queryModel("id", modelId);
        return model == null ? null : model.getString("shownumber");
    }

    public static long findModelIdByShowNum(String showNumber) {
        DynamicObject model = queryModel("shownumber", showNumber);
        return model == null ? 0L : model.getLong("id");
    }

    public static String findModelNumberByShowNum(String showNumber) {
        DynamicObject model = queryModel("shownumber", showNumber);
        return model == null ? null : model.getString("number");
    }

    /**
     * Every model finder reads from this one query shape (id, number, shownumber) and matches only
     * the one field it is given.
     */
    private static DynamicObject queryModel(String field, Object value) {
        return QueryServiceHelper.queryOne("bcm_model", "id,number,shownumber",
                new QFilter[] {new QFilter(field, "=", value)});
    }

    // ---------------------------------------------------------------- dimensions

    private static final String DIM_FIELDS = "id,number,name,shortnumber,membermodel,dseq,issysdimension,fieldmapped";

    private static DynamicObjectCollection queryDimensions(QFilter filter) {
        // Ordering by dseq is what gives the LinkedHashMap results of the callers their dimension
        // order.
        return QueryServiceHelper.query("bcm_dimension", DIM_FIELDS, new QFilter[] {filter}, "dseq");
    }

    public static Long getDimensionIdByNum(long modelId, String dimNumber) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        // A missing dimension gives 0L rather than null, and the isExist methods below rely on
        // that by comparing with 0L.
        return dim == null ? 0L : dim.getLong("id");
    }

    public static DynamicObject getDimensionDynById(long dimId) {
        // Unlike the other dimension finders, this loads the full bcm_dimension object with all
        // its fields, not a query row.
        return BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
    }

    public static String getDimensionNameById(long dimId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "name", new QFilter[] {new QFilter("id", "=", dimId)});
        return dim == null ? null : dim.getString("name");
    }

    public static String getDimensionNumById(long dimId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[] {new QFilter("id", "=", dimId)});
        return dim == null ? null : dim.getString("number");
    }

    /**
     * The dimensions of the model by number, in dimension order.
     */
    public static Map<String, DynamicObject> getDimDyoByModelId(long modelId) {
        Map<String, DynamicObject> dims = new LinkedHashMap<>(16);
        // Keyed by dimension number in dseq order; if two rows had the same number, the later one
        // would replace the earlier.
        for (DynamicObject dim : queryDimensions(new QFilter("model", "=", modelId))) {
            dims.put(dim.getString("number"), dim);
        }
        return dims;
    }

    /**
     * Dimension number to dimension name, in dimension order.
     */
    public static Map<String, String> getDimNumberMapNameById(long modelId) {
        Map<String, String> map = new LinkedHashMap<>(16);
        // Built from getDimDyoByModelId, so it costs one bcm_dimension query and keeps its order.
        getDimDyoByModelId(modelId).forEach((number, dim) -> map.put(number, dim.getString("name")));
        return map;
    }

    /**
     * Number to name of the dimensions that are not system dimensions.
     */
    public static Map<String, String> getUsetDefineDimNumberMapNameById(long modelId) {
        Map<String, String> map = getDimNumberMapNameById(modelId);
        // Removing through keySet removes the whole entry from the map and keeps the order of the
        // rest. Any number that SysDimensionEnum knows counts as a system dimension.
        map.keySet().removeIf(number -> SysDimensionEnum.getEnumByNumber(number) != null);
        return map;
    }

    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNumber) {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DynamicObject dim : queryDimensions(new QFilter("model.number", "=", modelNumber))) {
            // A short number shared by two dimensions keeps the one later in dseq order, because
            // put overwrites.
            map.put(dim.getString("shortnumber"), dim.getString("number"));
        }
        return map;
    }

    /**
     * Dimension number to "number;name".
     */
    public static Map<String, String> getDimensionNumber2nameMap(String modelNumber) {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DynamicObject dim : queryDimensions(new QFilter("model.number", "=", modelNumber))) {
            // For a dimension numbered N with name X the value is "N;X".
            map.put(dim.getString("number"), dim.getString("number") + ";" + dim.getString("name"));
        }
        return map;
    }

    /**
     * The entity holding the members of the dimension (bcm_dimension.membermodel).
     */
    public static String getEntityNumberByDim(String modelNumber, String dimNumber) {
        // The key holds both the model and the dimension number, so the bcm_dimension query below
        // runs once per pair while the thread cache keeps the entry.
        return ThreadCache.get("bcm_dimentity|" + modelNumber + "|" + dimNumber, () -> queryEntityNumberByDim(modelNumber, dimNumber));
    }

    private static String queryEntityNumberByDim(String modelNumber, String dimNumber) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[] {
            new QFilter("model.number", "=", modelNumber), new QFilter("number", "=", dimNumber)});
        // membermodel counts only when the dimension exists and the field is neither null nor
        // empty. Otherwise the entity comes from the system dimension table.
        if (dim != null && dim.getString("membermodel") != null && !dim.getString("membermodel").isEmpty()) {
            return dim.getString("membermodel");
        }
        // A dimension number SysDimensionEnum does not know gives whatever
        // getMemberTreemodelByNumber returns for it; getTree is then called with that entity.
        return SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
    }

    public static boolean isExistDimension(String modelNumber, String dimNumber) {
        return QueryServiceHelper.exists("bcm_dimension", new QFilter[] {
            new QFilter("model.number", "=", modelNumber), new QFilter("number", "=", dimNumber)});
    }

    public static boolean isExistMyCompanyDimension(long modelId) {
        // Relies on getDimensionIdByNum returning 0L, not null, for a missing dimension. The same
        // holds for the three checks below.
        return getDimensionIdByNum(modelId, SysDimensionEnum.MyCompany.getNumber()) != 0L;
    }

    public static boolean isExistDatasortDimension(long modelId) {
        return getDimensionIdByNum(modelId, SysDimensionEnum.DataSort.getNumber()) != 0L;
    }

    public static boolean isExistChangeTypeDimension(String modelNumber) {
        // Costs two queries: the model id by number, then the dimension under that id.
        return isExistChangeTypeDimension(findModelIdByNum(modelNumber));
    }

    public static boolean isExistChangeTypeDimension(long modelId) {
        return getDimensionIdByNum(modelId, SysDimensionEnum.ChangeType.getNumber()) != 0L;
    }

    public static boolean isExistAuditTrailDimension(long modelId) {
        return getDimensionIdByNum(modelId, SysDimensionEnum.AuditTrail.getNumber()) != 0L;
    }

    // ---------------------------------------------------------------- member trees

    /**
     * Every member of the model in the entity, by id.
     */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entity, String modelNumber) {
        // Returns the tree's own byId map, not a copy, in level then dseq order. It holds base
        // members and shares of every dimension in the entity.
        return getTree(entity, modelNumber).byId;
    }

    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entity, long modelId) {
        // An unknown model id gives a null model number; loadTree then builds an empty tree, so
        // the result is an empty map.
        return getAllNodeFromCache(entity, findModelNumberById(modelId));
    }

    /**
     * Every member of the model in the entity, by dimension number and then by member number (of a
     * member and its shares, the member): an entity may hold the members of several dimensions.
     */
    public static Map<String, Map<String, IDNumberTreeNode>> getAllNodeByNumberFromCache(String entity, String modelNumber) {
        Map<String, Map<String, IDNumberTreeNode>> byDim = new HashMap<>(8);
        // Each byDimNumber key is "dimension|number", cut at its first '|' to get the dimension.
        // Members without a dimension number are never put in byDimNumber, so they are missing
        // here. A new map is built on every call.
        getTree(entity, modelNumber).byDimNumber.forEach((key, node) -> byDim
                .computeIfAbsent(key.substring(0, key.indexOf('|')), k -> new HashMap<>(64)).put(node.getNumber(), node));
        return byDim;
    }

    /**
     * Every member of one dimension of the model.
     */
    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNumber, String modelNumber) {
        // The entity comes from the dimension, so one tree can hold other dimensions' members,
        // which the test below filters out.
        MemberTree tree = getTree(getEntityNumberByDim(modelNumber, dimNumber), modelNumber);
        List<IDNumberTreeNode> nodes = new ArrayList<>(tree.byId.size());
        for (IDNumberTreeNode node : tree.byId.values()) {
            // A member with no dimension number is treated as part of any dimension asked for.
            if (node.getDimNumber() == null || dimNumber.equals(node.getDimNumber())) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public static IDNumberTreeNode findMemberById(String modelNumber, String entity, Long memberId) {
        // A null id or entity returns NotFoundTreeNode before any tree is loaded.
        if (memberId == null || entity == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        // getOrDefault turns a missing id into NotFoundTreeNode.
        return getTree(entity, modelNumber).byId.getOrDefault(memberId, IDNumberTreeNode.NotFoundTreeNode);
    }

    /** The numbers of the members of the ids (those found), in the order of the ids. */
    public static List<String> change2MemberNumsById(Long modelId, String entity, List<Long> memberIds) {
        // A null list gives an empty result; ids that are not found are skipped, so the result can
        // be shorter than the input.
        List<String> numbers = new ArrayList<>(memberIds == null ? 0 : memberIds.size());
        if (memberIds != null) {
            for (Long id : memberIds) {
                // This overload looks up the model number for each id, which is one bcm_model
                // query per id.
                IDNumberTreeNode node = findMemberById(modelId, entity, id);
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                    numbers.add(node.getNumber());
                }
            }
        }
        return numbers;
    }

    public static IDNumberTreeNode findMemberById(long modelId, String entity, Long memberId) {
        return findMemberById(findModelNumberById(modelId), entity, memberId);
    }

    /**
     * The member of the dimension with the number; of a member and its shares, the member itself.
     */
    public static IDNumberTreeNode findMemberByNumber(String modelNumber, String dimNumber, String number) {
        MemberTree tree = getTree(getEntityNumberByDim(modelNumber, dimNumber), modelNumber);
        // The first try is the exact dimension|number key, which loadTree fills with base members
        // ahead of shares.
        IDNumberTreeNode node = tree.byDimNumber.get(dimNumber + "|" + number);
        if (node == null) {
            node = tree.byNumber.get(number);
            // Fallback by number alone, for members stored without a dimension number. A hit from
            // another dimension is rejected, so member M of dimension A is not returned when
            // dimension B is asked for.
            if (node != null && node.getDimNumber() != null && !dimNumber.equals(node.getDimNumber())) {
                node = null;
            }
        }
        // Always a node, never null: a miss gives NotFoundTreeNode.
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    /**
     * The entity members with the number (the member and its shares) that pass the test.
     */
    public static List<IDNumberTreeNode> findEntityMemberByPredicate(String modelNumber, String number,
            Predicate<IDNumberTreeNode> predicate) {
        List<IDNumberTreeNode> nodes = new ArrayList<>(2);
        // A linear scan of every org in level then dseq order, with no index. Base members and
        // shares with the number are each tested.
        for (IDNumberTreeNode node : getTree(ENTITY, modelNumber).byId.values()) {
            if (node.getNumber().equals(number) && predicate.test(node)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Those of the ids that are not members of the dimension.
     */
    public static Set<Long> filterNotExistIds(long modelId, long dimId, Collection<Long> ids) {
        // An unknown dimension id gives a null dimension number, which then feeds
        // getEntityNumberByDim and the test below.
        String dimNumber = getDimensionNumById(dimId);
        String modelNumber = findModelNumberById(modelId);
        Map<Long, IDNumberTreeNode> nodes = getTree(getEntityNumberByDim(modelNumber, dimNumber), modelNumber).byId;
        Set<Long> notExist = new HashSet<>(ids.size());
        for (Long id : ids) {
            IDNumberTreeNode node = nodes.get(id);
            // An id counts as a member when it is in the tree and has no dimension number or the
            // requested one. A null ids collection throws NullPointerException.
            if (node == null || node.getDimNumber() != null && !node.getDimNumber().equals(dimNumber)) {
                notExist.add(id);
            }
        }
        return notExist;
    }

    /**
     * The shared members of the entity's tree, by dimension number and by member number.
     */
    public static Map<String, Map<String, List<IDNumberTreeNode>>> getAllNodeByNumber2ShareNodeFromCache(String entity,
            String modelNumber) {
        Map<String, Map<String, List<IDNumberTreeNode>>> shares = new HashMap<>(4);
        for (IDNumberTreeNode node : getTree(entity, modelNumber).byId.values()) {
            // Only shares are collected, grouped by dimension number and then by member number; a
            // member with several shares gives a list of several nodes.
            if (node.isShare()) {
                shares.computeIfAbsent(node.getDimNumber(), k -> new HashMap<>(16))
                        .computeIfAbsent(node.getNumber(), k -> new ArrayList<>(2)).add(node);
            }
        }
        return shares;
    }

    /**
     * The data type of each member of the dimension, by "dimension number_member number".
     */
    public static Map<String, DataTypeEnum> getMemberDataType(long modelId, String entity, String dimNumber) {
        Map<String, DataTypeEnum> types = new HashMap<>(16);
        for (IDNumberTreeNode node : getAllNodeFromCache(entity, modelId).values()) {
            // Members without a dimension number are included, as in getAllNodeByDimNum.
            if (node.getDimNumber() == null || dimNumber.equals(node.getDimNumber())) {
                Object type = node.getProperty("datatype");
                // Key example: dimension D and member M give "D_M". A member without a datatype
                // property is kept with a null value, not left out.
                types.put(dimNumber + "_" + node.getNumber(), type == null ? null : DataTypeEnum.getDataTypeEnumByIndex(type.toString()));
            }
        }
        return types;
    }

    public static boolean isExistMember(String modelNumber, String dimNumber, String memberNumber) {
        return findMemberByNumber(modelNumber, dimNumber, memberNumber) != IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * Member number to name for the members of a dimension of the model.
     */
    public static Map<String, String> getMemberNumber2NameMap(long modelId, String dimNumber) {
        Map<String, String> names = new LinkedHashMap<>(64);
        // putIfAbsent keeps the first node with each number in level then dseq order, so a later
        // share does not replace the name.
        getAllNodeByDimNum(dimNumber, findModelNumberById(modelId)).forEach(n -> names.putIfAbsent(n.getNumber(), n.getName()));
        return names;
    }

    /**
     * Member number to short name (the name where there is none) for a dimension of the model.
     */
    public static Map<String, String> getMemberNumber2SimpleNameMap(long modelId, String dimNumber) {
        Map<String, String> names = new LinkedHashMap<>(64);
        getAllNodeByDimNum(dimNumber, findModelNumberById(modelId)).forEach(n -> {
            Object simple = n.getProperty("simplename");
            // A null or empty simplename falls back to the member name.
            names.putIfAbsent(n.getNumber(), simple == null || simple.toString().isEmpty() ? n.getName() : simple.toString());
        });
        return names;
    }

    public static boolean isDynamicStorageType(String modelNumber, String dimNumber, String memberNumber) {
        // An unknown member is NotFoundTreeNode here, and its storage type is compared as well.
        return findMemberByNumber(modelNumber, dimNumber, memberNumber).getStorageType() == StorageTypeEnum.DYNAMIC;
    }

    public static IDNumberTreeNode findEntityMemberById(String modelNumber, Long memberId) {
        return findMemberById(modelNumber, ENTITY, memberId);
    }

    public static IDNumberTreeNode findEntityMemberById(long modelId, Long memberId) {
        return findMemberById(modelId, ENTITY, memberId);
    }

    public static IDNumberTreeNode findScenaMemberById(String modelNumber, Long memberId) {
        return findMemberById(modelNumber, SCENARIO, memberId);
    }

    public static IDNumberTreeNode findScenaMemberById(long modelId, Long memberId) {
        return findMemberById(modelId, SCENARIO, memberId);
    }

    public static IDNumberTreeNode findFyMemberById(String modelNumber, Long memberId) {
        return findMemberById(modelNumber, YEAR, memberId);
    }

    public static IDNumberTreeNode findFyMemberById(long modelId, Long memberId) {
        return findMemberById(modelId, YEAR, memberId);
    }

    public static IDNumberTreeNode findPeriodMemberById(String modelNumber, Long memberId) {
        return findMemberById(modelNumber, PERIOD, memberId);
    }

    public static IDNumberTreeNode findPeriodMemberById(long modelId, Long memberId) {
        return findMemberById(modelId, PERIOD, memberId);
    }

    public static IDNumberTreeNode findCurrencyMemberById(String modelNumber, Long memberId) {
        return findMemberById(modelNumber, CURRENCY, memberId);
    }

    public static IDNumberTreeNode findProcessMemberById(String modelNumber, Long memberId) {
        return findMemberById(modelNumber, PROCESS, memberId);
    }

    /**
     * The org with the number; an org as it stands under its merge parent ("parent_son", see
     * IDNumberTreeNode.getParent_SonNumber) is the son member (or its share) below that parent.
     */
    public static IDNumberTreeNode findEntityMemberByNum(String modelNumber, String number) {
        // The plain number is tried first, so an org whose own number contains '_' is found
        // directly.
        IDNumberTreeNode node = findMemberByNumber(modelNumber, SysDimensionEnum.Entity.getNumber(), number);
        // Only the first '_' splits the number: "P_S_X" gives parent "P" and son "S_X". A leading
        // '_' (split 0) or no '_' skips the parent_son lookup.
        int split = number == null ? -1 : number.indexOf('_');
        if (node == IDNumberTreeNode.NotFoundTreeNode && split > 0) {
            String parent = number.substring(0, split);
            List<IDNumberTreeNode> sons = findEntityMemberByPredicate(modelNumber, number.substring(split + 1),
                    son -> son.getParent() != null && parent.equals(son.getParent().getNumber()));
            if (!sons.isEmpty()) {
                return sons.get(0);
            }
        }
        return node;
    }

    public static IDNumberTreeNode findScenaMemberByNum(String modelNumber, String number) {
        return findMemberByNumber(modelNumber, SysDimensionEnum.Scenario.getNumber(), number);
    }

    public static IDNumberTreeNode findFyMemberByNum(String modelNumber, String number) {
        return findMemberByNumber(modelNumber, SysDimensionEnum.Year.getNumber(), number);
    }

    public static IDNumberTreeNode findPeriodMemberByNum(String modelNumber, String number) {
        return findMemberByNumber(modelNumber, SysDimensionEnum.Period.getNumber(), number);
    }

    /**
     * The name record of the org in effect at the end of the year's period (namechangerds:
     * namerds from nameeffdate until nameexpdate), null when it has none then.
     */
    public static EntityNameRecord getEntNameRecs(String modelNumber, Long entityId,
            long yearId, Long periodId) {
        // The period's end date is the day every name record is checked against; without one there
        // is no record.
        Date day = EntityVersioningUtil.getPeriodEndDate(yearId, periodId);
        if (day == null) {
            return null;
        }
        // Loads the full org, not a query row, so that namechangerds can be read as a collection.
        for (DynamicObject org : BusinessDataServiceHelper.load("bcm_entitymembertree",
                "id,namechangerds,namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[]{new QFilter("id", "=", entityId)})) {
            for (DynamicObject record : org.getDynamicObjectCollection("namechangerds")) {
                Date eff = record.getDate("nameeffdate");
                Date exp = record.getDate("nameexpdate");
                // A record matches when it starts on or before the day, ends strictly after it and
                // has a name. One that expires on the day itself does not match, and a null date
                // leaves that side open.
                if ((eff == null || !eff.after(day)) && (exp == null || exp.after(day)) && record.getString("namerds") != null) {
                    // The first matching record in collection order wins, even if later ones also
                    // match.
                    return new EntityNameRecord(record.getString("namerds"), eff, exp);
                }
            }
        }
        return null;
    }

    public static IDNumberTreeNode findCurrencyMemberByNum(String modelNumber, String number) {
        return findMemberByNumber(modelNumber, SysDimensionEnum.Currency.getNumber(), number);
    }

    public static IDNumberTreeNode findProcessMemberByNum(String modelNumber, String number) {
        return findMemberByNumber(modelNumber, SysDimensionEnum.Process.getNumber(), number);
    }

    /**
     * The system variables kept as members of the member tree entity (rows under the variables'
     * ids, SystemVarsEnum), by id.
     */
    public static Map<Long, IDNumberTreeNode> getDimVariables(String entityName) {
        List<Long> ids = new ArrayList<>(8);
        // Collects the id of each system variable; only those ids are queried.
        for (SystemVarsEnum var : SystemVarsEnum.values()) {
            ids.add(Long.valueOf(var.getId()));
        }
        Map<Long, IDNumberTreeNode> vars = new LinkedHashMap<>(8);
        // Only ids that have a row in the entity appear; the map follows the query's row order, as
        // no sort is given.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,number,name,dseq", new QFilter[]{new QFilter("id", "in", ids)})) {
            IDNumberTreeNode node = new IDNumberTreeNode(row.getLong("id"), row.getString("number"), row.getString("name"));
            // These nodes carry only dseq, with no parent, model or dimension, and are not put
            // into any MemberTree.
            node.setProperty("dseq", row.get("dseq"));
            vars.put(node.getId(), node);
        }
        return vars;
    }

    private static MemberTree getTree(String entity, String modelNumber) {
        // One tree per entity and model number; a null model number gives the key text "null" and
        // an empty tree.
        String key = "bcm_membertree|" + entity + "|" + modelNumber;
        return (MemberTree) ThreadCache.get(key, () -> loadTree(entity, modelNumber));
    }

    private static MemberTree loadTree(String entity, String modelNumber) {
        MemberTree tree = new MemberTree();
        // A null model number (such as an unknown model id turned into a number) gives an empty
        // tree without a query.
        if (modelNumber == null) {
            return tree;
        }
        // An entity without extra fields reads only MEMBER_FIELDS.
        String[] extra = EXTRA_FIELDS.getOrDefault(entity, new String[0]);
        // Rows are sorted by level and then dseq, which fixes the order of byId and so the order
        // every scan of it sees.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity,
                extra.length == 0 ? MEMBER_FIELDS : MEMBER_FIELDS + "," + String.join(",", extra),
                new QFilter[] {new QFilter("model.number", "=", modelNumber)}, "level,dseq");
        // Parents are linked only after all rows are read, because a parent row may not have been
        // made into a node yet when its child is.
        Map<Long, Long> parentIds = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            IDNumberTreeNode node = new IDNumberTreeNode(row.getLong("id"), row.getString("number"), row.getString("name"));
            for (String field : NODE_FIELDS) {
                node.setProperty(field, row.get(field));
            }
            for (String field : extra) {
                node.setProperty(field, row.get(field));
            }
            // an org's "cslscheme" is read as the number of its view (org view), "cslscheme.id" as the view's id
            if (ENTITY.equals(entity) && row.get("cslscheme.number") != null) {
                // For orgs, cslscheme is replaced by the view number when there is one; without a
                // view the raw value copied above stays.
                node.setProperty("cslscheme", row.get("cslscheme.number"));
            }
            node.setModel(row.getLong("model"), row.getString("model.number"));
            node.setDimension(row.getLong("dimension"), row.getString("dimension.number"));
            tree.byId.put(node.getId(), node);
            // The raw parent id is stored now and resolved in the next pass.
            parentIds.put(node.getId(), row.getLong("parent"));
        }
        for (IDNumberTreeNode node : tree.byId.values()) {
            // A parent id with no row here, such as 0 for a root, finds nothing and leaves the
            // node without a parent.
            IDNumberTreeNode parent = tree.byId.get(parentIds.get(node.getId()));
            // A row naming itself as parent is not linked to itself.
            if (parent != null && parent != node) {
                node.setParent(parent);
            }
            // A share is linked to the member it copies, and only when that member is in the same
            // tree. Shares stay out of the number indexes in this pass.
            if (node.isShare()) {
                IDNumberTreeNode base = tree.byId.get(node.getCopyfromId());
                if (base != null) {
                    node.setBaseTreeNode(base);
                }
            } else {
                // Base members are indexed first and put overwrites, so of two base members with
                // the same number the later in level then dseq order stays in byNumber.
                tree.byNumber.put(node.getNumber(), node);
                if (node.getDimNumber() != null) {
                    tree.byDimNumber.put(node.getDimNumber() + "|" + node.getNumber(), node);
                }
            }
        }
        for (IDNumberTreeNode node : tree.byId.values()) {
            // sortChildren runs only in this third pass, after every parent link has been set.
            node.sortChildren();
            if (node.isShare()) {
                // putIfAbsent adds a share only when no base member has its number, so the base
                // member always wins; a share whose base is missing can still be found by number.
                tree.byNumber.putIfAbsent(node.getNumber(), node);
                if (node.getDimNumber() != null) {
                    tree.byDimNumber.putIfAbsent(node.getDimNumber() + "|" + node.getNumber(), node);
                }
            }
        }
        return tree;
    }

    /**
     * Holds the three indexes of one loaded tree. loadTree fills them and they are then only read.
     */
    private static class MemberTree {

        /**
         * Every node, base member and share, by id in level then dseq order.
         */
        private final Map<Long, IDNumberTreeNode> byId = new LinkedHashMap<>(64);

        /**
         * Base member by number, or a share where no base member has the number; it spans all
         * dimensions of the entity.
         */
        private final Map<String, IDNumberTreeNode> byNumber = new HashMap<>(64);

        /**
         * Same as byNumber, keyed by "dimension|number"; nodes without a dimension number are
         * absent.
         */
        private final Map<String, IDNumberTreeNode> byDimNumber = new HashMap<>(64);
    }

    /**
     * The id of the org's base member: the member a shared org is copied from, else the org itself
     * (the org id when it is not found).
     */
    public static Long change2BaseMember(String modelNumber, Long orgId) {
        IDNumberTreeNode node = findEntityMemberById(modelNumber, orgId);
        // A null orgId becomes NotFoundTreeNode in findMemberById, so null is returned. An unknown
        // id comes back unchanged.
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? orgId : node.getBaseTreeNode().getId();
    }
}
