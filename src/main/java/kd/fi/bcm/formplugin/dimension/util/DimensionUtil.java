/*
 * Static helpers for maintaining dimensions and members of a consolidation model. They run
 * single-field lookups, pick the next free custom-dimension slot, resolve organisation currencies,
 * walk member trees depth first, check fiscal-year tree edits, validate member numbers, and
 * compute which consolidation schemes a stored member belongs to. The deletion helpers remove tree
 * rows and member rows first and then drop the same numbers from the OLAP cube. No mutable state
 * is shared; the only field is the fixed slot list that getMappedSeq reads.
 */
package kd.fi.bcm.formplugin.dimension.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class DimensionUtil {
    /**
     * The six column slots a non-system dimension can map to, tried in this order by getMappedSeq;
     * six is also the limit checked by isViable.
     */
    private static String[] fieldmappeds = {"dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};

    /**
     * QueryServiceHelper封装的查询
     *
     * @param selectField 查询字段
     * @param filter      过滤条件
     * @param filvalue    过滤值
     * @param form        查询的表单
     * @return
     */
    public static String search(String selectField, String filter, Object filvalue, String form) {
        // A single equality filter is used, and only the first column of the first returned row is
        // read; with no rows the result is "".
        QFilter fmodelid = new QFilter(filter, "=", filvalue);
        QFilter[] filters = {fmodelid};
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", form, selectField, filters, null);
        String result = "";
        if (dcs != null && dcs.size() > 0) {
            // String.valueOf turns a null cell into the text "null", not into an empty string.
            result = String.valueOf( dcs.get(0).get(0));
        }
        return result;
    }

    /**
     * Takes the model from the dimension's record, loads every template of that model, and returns
     * true as soon as one template uses dimId in its viewpoint entries, its page entries, or the
     * row or column entries of any area range; a model with no templates gives false.
     */
    public static boolean isExistTemplate(long dimId) {
        boolean is = false;
        long mid = QueryDimensionServiceHelper.getMsgByDimId(dimId).getLong("model");
        QFilter fmodelid = new QFilter("model", "=", mid);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{fmodelid});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }
        DynamicObject[] oo = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bcm_templateentity"));
        // One TemplateModel instance is reused, loaded from each template in turn, so only the
        // template being checked is read by the matching below.
        TemplateModel template = new TemplateModel();
        for (DynamicObject tem : oo) {
            // 将动态对象加载为模型
            template.loadDynaObj2Model(tem);
            // 如果匹配，直接退出
            is = template.getViewPointDimensionEntries().stream().anyMatch(p -> p.getDimension().getId() == dimId)
                    || template.getPageDimensionEntries().stream().anyMatch(p -> p.getDimension().getId() == dimId)
                    || template.getAreaRangeEntries().stream().anyMatch(p -> p.getColDimEntries().stream().anyMatch(c -> c.getDimension().getId() == dimId) || p.getRowDimEntries().stream().anyMatch(r -> r.getDimension().getId() == dimId));
            if (is) {
                break;
            }
        }
        return is;
    }

    /**
     * 是否展开二级成员
     *
     * @return
     */
    public static boolean isExpand2SecondLevel(String membermodel) {
        boolean is = false;
        // The caller must pass a non-null name, because equals is called on the argument; unlisted
        // member entities give false.
        if (membermodel.equals("bcm_entitymembertree") || membermodel.equals("bcm_accountmembertree") ||
                membermodel.equals("bcm_changetypemembertree") ||
                membermodel.equals("bcm_userdefinedmembertree")) {
            is = true;
        }
        return is;
    }

    /**
     * 是否展开二级成员（成员多选F7）
     *
     * @return
     */
    public static boolean isExpand2SecondLevel4MultiMemberF7(String membermodel) {
        boolean is = false;
        // Unlike isExpand2SecondLevel, this list also includes "bcm_icmembertree".
        if (membermodel.equals("bcm_entitymembertree") || membermodel.equals("bcm_accountmembertree") ||
                membermodel.equals("bcm_changetypemembertree") || membermodel.equals("bcm_icmembertree") ||
                membermodel.equals("bcm_userdefinedmembertree")) {
            is = true;
        }
        return is;
    }


    /**
     * 维度是否还可以添加以及添加维度的个数
     *
     * @param modelId
     * @return
     */
    public static boolean isViable(String modelId) {
        String selectFields = "id";
        // Counts only non-system dimensions of the model: with five such dimensions one more can
        // be added (true); with six it returns false, matching the six slots in fieldmappeds.
        QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter fmodelid2 = new QFilter("issysdimension", "=", "0");
        QFilter[] filters = {fmodelid, fmodelid2};
        DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, null);
        boolean is = false;
        if (dcs.size() < 6) {
            is = true;
        }
        return is;
    }


    /**
     * 每次添加一个维度，否循环查数据库，得到一维度对应关系
     *
     * @param modelId
     * @return
     */
    public static String getMappedSeq(String modelId) {
        String selectFields = "fieldmapped";
        // Collects the slots already used by non-system dimensions of the model and returns the
        // first free one in fieldmappeds order, e.g. used {dim1, dim3} gives dim2; a model with no
        // such dimension gives dim1.
        QFilter fmodelid = new QFilter("model.id", "=", LongUtil.toLong(modelId));
        QFilter fmodelid2 = new QFilter("issysdimension", "=", "0");
        QFilter[] filters = {fmodelid, fmodelid2};
        DynamicObject[] dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters).toArray(new DynamicObject[0]);
        String fieldmapped = "dim1";
        Set<String> mapSet = new HashSet<>();
        if (dcs != null && dcs.length > 0) {
            for (DynamicObject dynamicObject : dcs) {
                mapSet.add(dynamicObject.getString("fieldmapped"));
            }
            for (String i : fieldmappeds) {
                if (!mapSet.contains(i)) {
                    fieldmapped = i;
                    return fieldmapped;
                }
            }
            return fieldmapped;
        } else {
            return fieldmapped;
        }
    }


    /**
     * 快速获取表单保存后的币种
     *
     * @param currency
     * @param orgId
     * @param yearId
     * @return
     */
    @Deprecated
    public static Object getOrgCurrency(DynamicObject currency, Long orgId, Long yearId, Long periodId) {
        // DC and EC are replaced by the organisation's currency for the given year and period; any
        // other currency's own id is returned unchanged.
        if (CurrencyEnum.DC.number.equals(currency.getString("number")) ||
                CurrencyEnum.EC.number.equals(currency.getString("number"))) {
            DynamicObject dycurrency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
            // The Optional serves only to throw a KDBizException carrying the org id when no
            // currency is found; the id is then read from dycurrency directly.
            Optional.ofNullable(dycurrency)
                    .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("当前组织“%s”没有默认币种。", "DimensionUtil_0", "fi-bcm-formplugin", new Object[0]), orgId)));
            return dycurrency.get("id");
        }
        return currency.get("id");
    }


    /**
     * 根据模型id，获取组织的记账币种
     *
     * @param modelid
     * @return
     */
    public static Map<Long, DynamicObject> getCurrencyDynasByModelId(long modelid, Set<Long> orgrange, Long yearId, Long periodId) {
        // Result maps org id to the currency member of this model whose number equals the org's
        // currency number, e.g. org 10 with currency number "A" maps to the model's member
        // numbered "A"; an org whose number has no member in the model is left out.
        Map<Long, DynamicObject> orgCurr = new HashMap<>();
        QFilter modelFilter = new QFilter("model", "=", modelid);
        Map<Long, String> orgMap = new HashMap<>();
        DynamicObjectCollection orgCurrencys = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgrange, yearId, periodId);
        for (DynamicObject orgCurrency : orgCurrencys) {
            // Each org id is a key only once, so a later row for the same org overwrites the
            // earlier currency number.
            orgMap.put(orgCurrency.getLong("id"), orgCurrency.getString("currency.number"));
        }
        // Returning early here skips the member load when no organisation currencies were found.
        if (orgMap.isEmpty()) {
            return orgCurr;
        }
        Map<String, DynamicObject> currencyMap = new HashMap<>(16);
        QFilter numberFilter = new QFilter("number", "in", orgMap.values());
        // Members are keyed by number, so the join below matches on the currency number, not on
        // id.
        Collection<DynamicObject> dyCurrencyCol = BusinessDataServiceHelper
                .loadFromCache("bcm_currencymembertree", "id,number", new QFilter[]{modelFilter, numberFilter}).values();
        for (DynamicObject item : dyCurrencyCol) {
            currencyMap.put(item.getString("number"), item);
        }

        if (currencyMap.isEmpty()) {
            return orgCurr;
        }
        Long orgId = 0L;
        for (Map.Entry<Long, String> orgEntry : orgMap.entrySet()
        ) {
            orgId = orgEntry.getKey();
            if (!orgCurr.containsKey(orgId) && currencyMap.get(orgEntry.getValue()) != null) {
                orgCurr.put(orgId, currencyMap.get(orgEntry.getValue()));
            }
        }
        return orgCurr;
    }

    /**
     * 根据number获取id
     *
     * @param modelid 模型id
     * @param number  编码
     * @param entity  实体名称
     * @return
     */
    public static long getIdByNum(String entity, long modelid, String number) {

        // Looks the number up within one model only; returns 0 when no row matches.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelid);
        qfBuilder.add("number", "=", number);
        DynamicObject dy = QueryServiceHelper.queryOne(entity, "id", qfBuilder.toArray());
        if (dy == null) {
            return 0;
        }

        return dy.getLong("id");
    }

    /**
     * Next sort position for a new child of parent id: children are read in ascending dseq order
     * and the last value plus one is returned, e.g. dseq 1, 2, 5 gives 6; no children gives 1.
     */
    public static int getDSeq(long id, String entity) {
        QFilter filter = new QFilter("parent", "=", id);
        QFilter[] filters = {filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(DimensionUtil.class.getName(), entity, "dseq",
                filters, "dseq");
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 1;
            }
            return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
        } else {
            return 1;
        }
    }

    /**
     * Sets on dy a model reference that holds only the id and a dimension reference; the dimension
     * id is filled in only when exactly one dimension with this number exists in the model,
     * otherwise the reference carries no id.
     */
    public static void initModelAndDimension(DynamicObject dy, String number, long modelId) {
        DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        DynamicObject dimensionOb = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");

        modelOb.set("id", modelId);

        String selectFields = "id";
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", modelId);
        QFilter[] filters = {filter1, filter2};

        DynamicObjectCollection dcs = QueryServiceHelper.query(DimensionUtil.class.getName(), "bcm_dimension",
                selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            String dimensionId = dcs.get(0).getString("id");
            dimensionOb.set("id", dimensionId);
        }

        dy.set("model", modelOb);
        dy.set("dimension", dimensionOb);
    }

    public static String getDimMembEntityNumByDimNum(String dimNum) {
        return ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNum);
    }

    /**
     * 判断是否是自定义维度
     *
     * @param dimNum
     * @return
     */
    public static boolean isUserDefinedDim(String dimNum) {
        // True only when the dimension's member entity is the user-defined member tree.
        if (getDimMembEntityNumByDimNum(dimNum).equals("bcm_userdefinedmembertree")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds key-column to value-column pairs for every row of the entity in the model; a repeated
     * key keeps the last row's value.
     */
    public static Map<Object, Object> getDimMap(String entity, String key, String value, long modelid) {
        QFilter qFilter = new QFilter("model", "=", modelid);
        Map<Object, Object> map = new HashMap<>();
        // try-with-resources closes the DataSet even when reading fails.
        try (DataSet col = QueryServiceHelper.queryDataSet("queryDimension", entity, key + "," + value, new QFilter[]{qFilter}, null)) {
            while (col.hasNext()) {
                Row row = col.next();
                map.put(row.get(key), row.get(value));
            }
        } catch (Exception e) {
            // Any failure is rethrown as a KDBizException carrying only the original message.
            throw new KDBizException(e.getMessage());
        }
        return map;
    }

    /**
     * 获取忽略大小写的维度编码map
     *
     * @param modelId
     * @return
     */
    public static Map<String, String> getDimIgnoreCaseMapByModelId(long modelId) {
        // Maps each dimension number, lower-cased, to its original spelling for case-insensitive
        // lookup; two numbers that differ only in case leave just the one iterated last.
        Map<String, String> dimIgnoreCaseMap = new HashMap<>(16);
        Map<String, DynamicObject> map = MemberReader.getDimDyoByModelId(modelId);
        if (map == null) {
            // Returns null rather than an empty map when the reader has no dimensions for the
            // model.
            return null;
        }
        for (Map.Entry<String, DynamicObject> entry : map.entrySet()
        ) {
            String number = entry.getValue().getString("number");
            // Locale.ENGLISH keeps lower-casing independent of the server locale, e.g. for the
            // Turkish dotted and dotless i.
            dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
        }
        return dimIgnoreCaseMap;
    }

    /**
     * 获取排好序的成员
     *
     * @param modelId
     * @param entityNum
     * @param filterIds
     * @return
     */

    public static List<DynamicObject> getOrderedMembers(long modelId, String entityNum, Set<Long> filterIds) {
        // Members are loaded sorted by level then dseq and grouped by parent id, then walked depth
        // first from parent id 0, keeping only ids in filterIds. Example: A(1) with children B(2,
        // dseq 1) and C(3, dseq 2), and B with child D(4); filter {1, 3, 4} gives [A, D, C].
        DynamicObject[] members = BusinessDataServiceHelper.load(entityNum, "id,number,parent.id,isleaf,isadjust,useyear,dseq", new QFilter("model.id", "=",
                modelId).toArray(), "level,dseq");
        //维护父id和成员列表的映射
        Map<Long, List<DynamicObject>> parentMap = new LinkedHashMap<>(16);
        for (DynamicObject member : members) {
            long parentId = member.getLong("parent.id");
            // Each parent's list keeps the load order, so siblings stay in dseq order during the
            // walk.
            parentMap.computeIfAbsent(parentId, k -> new LinkedList<>());
            parentMap.get(parentId).add(member);
        }
        List<DynamicObject> afterFilter = new LinkedList<>();
        getAllChildren(parentMap, 0, afterFilter, filterIds);
        return afterFilter;
    }

    /**
     * 获取排好序的成员id
     *
     * @param modelId
     * @param entityNum
     * @param filterIds
     * @return
     */
    public static List<Long> getOrderedMemberIds(long modelId, String entityNum, Set<Long> filterIds) {
        // Same tree walk as getOrderedMembers, returning ids in the same parent-before-children
        // order.
        DynamicObject[] members = BusinessDataServiceHelper.load(entityNum, "id,number,parent.id,isleaf,isadjust,useyear,dseq", new QFilter("model.id", "=",
                modelId).toArray(), "level,dseq");
        //维护父id和成员列表的映射
        Map<Long, List<DynamicObject>> parentMap = new LinkedHashMap<>(16);
        for (DynamicObject member : members) {
            long parentId = member.getLong("parent.id");
            parentMap.computeIfAbsent(parentId, k -> new LinkedList<>());
            parentMap.get(parentId).add(member);
        }
        List<DynamicObject> afterFilter = new LinkedList<>();
        getAllChildren(parentMap, 0, afterFilter, filterIds);
        return afterFilter.stream().map(after -> after.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Recursive pre-order walk. A member is added before its subtree is visited, and members
     * flagged isleaf are not descended into.
     */
    private static void getAllChildren(Map<Long, List<DynamicObject>> parentMap, long parent, List<DynamicObject> result, Set<Long> filterIds) {
        List<DynamicObject> members = parentMap.get(parent);
        // Stops descending once as many members as filterIds holds have been collected. An empty
        // filterIds therefore yields an empty result at once, and a null filterIds throws.
        if (filterIds.size() != result.size() && members != null) {
            for (DynamicObject member : members) {
                if (filterIds.contains(member.getLong("id"))) {
                    result.add(member);
                }
                if (!member.getBoolean("isleaf")) {
                    getAllChildren(parentMap, member.getLong("id"), result, filterIds);
                }
            }
        } else {
            return;
        }
    }

    /**
     * 判断添加多个一般年是否可用
     *
     * @param algoKey
     * @param actionName
     * @param id
     * @return true为可用，false为不可用
     */
    public static boolean isAddGeneralFY(String algoKey, String actionName, long id) {
        // Reads the member and, unless it is "Year", its parent. With a level-1 parent,
        // "baritemaddsub" is allowed unless the member is "AllYear", and "baritemaddlevel" only
        // when it is "AllYear". With a level-2 parent the action is allowed unless the parent
        // starts with "FY" or is "AllYear". Every other case gives false.
        String selectFields = "parent,number";
        QFilter fdimenId = new QFilter("id", "=", id);
        QFilter[] filters = {fdimenId};
        // 如果是系统默认成员，直接返回true
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, "bcm_fymembertree",
                selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            String number = dcs.get(0).getString("number");
            if ("Year".equals(number)) {
                return true;
            }
            selectFields = "number,level";
            // The parent is read as a raw value and converted with LongUtil before it becomes the
            // id filter.
            fdimenId = new QFilter("id", "=", LongUtil.toLong(dcs.get(0).get("parent")));
            filters = new QFilter[]{fdimenId};
            dcs = QueryServiceHelper.query(algoKey, "bcm_fymembertree",
                    selectFields, filters, "");
            if (dcs != null && dcs.size() == 1) {
                int level = dcs.get(0).getInt("level");
                if (level == 1) {
                    if ("baritemaddsub".equals(actionName)) {
                        if (!"AllYear".equals(number)) {
                            return true;
                        }
                        return false;
                    } else if ("baritemaddlevel".equals(actionName)) {
                        if ("AllYear".equals(number)) {
                            return true;
                        }
                    }
                } else if (level == 2) {
                    // From here on, number holds the parent's number, not the member's.
                    number = dcs.get(0).getString("number");
                    if (number.startsWith("FY") || "AllYear".equals(number)) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取父id
     *
     * @param number
     * @return
     */
    public static String getParentid(String model, String entityform, String number, String algoNmae) {
        // Returns the id of the member that has this number in the model itself, as text. The
        // result is "" unless exactly one row matches.
        String parentid = "";
        String selectFields = "id";
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(model));

        QFilter[] filters = {filter1, filter2};
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoNmae, entityform, selectFields,
                filters, "");
        if (dcs != null && dcs.size() == 1) {
            parentid = dcs.get(0).getString("id");
        }
        return parentid;
    }

    /**
     * 查询自己和所有子节点id
     *
     * @param nodeId
     * @return
     */
    public static List<String> getpks(String nodeId, String algoName) {
        // Reads id and parent of every row of the entity member tree with no filter, as text, then
        // collects nodeId followed by its descendants in depth-first order.
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoName, "bcm_entitymembertree", "id,parent", null, null);
        List<Map<String, String>> treeList = new ArrayList<>();
        for (DynamicObject dyRow : dcs) {
            Map<String, String> map = new HashMap<>();
            // Ids and parents are stored as strings so they compare by equals with the String
            // nodeId.
            map.put("id", String.valueOf( dyRow.get(0)));
            map.put("parent", String.valueOf( dyRow.get(1)));
            treeList.add(map);
        }
        List<String> allnodelist = new ArrayList<>();
        allnodelist.add(nodeId);
        return queryAllChildNodeList(nodeId, treeList, allnodelist);
    }


    /**
     * Each call scans the whole list for direct children and recurses into each, appending to and
     * returning the same allnodelist.
     */
    public static List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        for (Map<String, String> m : treeList) {
            if (m.get("parent").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    /**
     * 查询会计年度起始月和起始期间数据
     *
     * @param className
     * @return
     */
    public static DynamicObjectCollection queryFYFirstDay(String className, long modelId) {
        // Returns the model's start fiscal year, begin month and begin period, with one row for
        // the matching model id.
        String selectFields = "startfy,beginyearofmonth,beginperiod";
        QFilter filter1 = new QFilter("id", "=", modelId);
        QFilter[] filters = {filter1};
        return QueryServiceHelper.query(className, "bcm_model",
                selectFields, filters, "");
    }

    /**
     * 初始化bizchangetype
     */
    public static void initBizChangeType(Long modelId, ComboEdit comboEdit) {
        Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
        // Keeps change types whose number fails TreeEntryEntityUtil.isContainsNumber and that are
        // either default or have a change value other than "0".
        List<ChangeTypeModel> dcs = invChangetypeModel.values().stream()
                .filter(x -> !TreeEntryEntityUtil.isContainsNumber(x.number())
                        && (x.GetIsdefault() || !"0".equals(x.change()))).collect(Collectors.toList());
        // A fixed entry numbered BD000 with the localized "disabled" name is always appended as
        // the last combo item.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
        dy.set("name", ResManager.getLocaleString("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
        dy.set("number", "BD000");
        dcs.add(new ChangeTypeModel(dy));
        if (dcs.size() > 0) {
            List<ComboItem> items = new ArrayList<>(dcs.size());
            for (ChangeTypeModel dynamicObject : dcs) {
                String name = dynamicObject.name();
                String number = dynamicObject.number();
                items.add(new ComboItem(new LocaleString(name), number));
            }
            comboEdit.setComboItems(items);
        }
    }

    /**
     * 根据实体标识获取成员标识
     *
     * @return
     */
    public static String getMemberName(String entityName) {
        // Maps a tree entity name to its member entity. Intercompany names go to
        // bcm_intercompanymember. Other names lose their last four characters, so
        // "bcm_entitymembertree" becomes "bcm_entitymember", and "member" is appended when
        // missing, so "abctree" becomes "abcmember".
        String member;
        if ("bcm_icmembertree".equals(entityName) || "bcm_icmember".equals(entityName)) {
            member = "bcm_intercompanymember";
        } else {
            member = entityName.substring(0, entityName.length() - 4);
        }
        if (!member.endsWith("member")) {
            member = member + "member";
        }
        return member;
    }

    public static void deleteMembers(String entityName, List<String> members) {
        // A null or empty list returns before any deletion.
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        String member = getMemberName(entityName);
        // The strings are passed as primary keys of the member entity derived from entityName.
        BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(member), members.toArray());

    }

    public static void deleteAccountYA(Set<String> accountNumber, String modelNum, String dimNum) {
        // Nothing happens for an empty set. Otherwise the tree rows are deleted first, then their
        // member rows, then the aggregation factors, and finally the numbers are dropped from the
        // OLAP dimension.
        if (accountNumber.size() > 0) {
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_accountmembertree", "id, member, parent.number, aggoprt, number",
                    new QFilter("number", "in", accountNumber)
                            .and(QFilter.of("model.number = ?", new Object[]{modelNum})).toArray());
            Set<Long> ids = new HashSet<>(16);
            Set<Long> memberids = new HashSet<>(16);
            // One parent number can carry several (number, aggoprt) pairs, one for each deleted
            // child.
            Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
            if (query.size() > 0) {
                query.forEach(v -> {
                    ids.add(v.getLong("id"));
                    memberids.add(v.getLong("member"));
                    multimap.put(v.getString("parent.number"), Pair.onePair(v.getString("number"), v.getInt("aggoprt")));
                });
            }
            DeleteServiceHelper.delete("bcm_accountmembertree", new QFilter("id", "in", ids).toArray());
            DeleteServiceHelper.delete("bcm_accountmember", new QFilter("id", "in", memberids).toArray());
            OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
            // The drop uses the numbers as requested, including any that matched no row.
            OlapServiceHelper.batchDropDimensionMembers(modelNum, dimNum, accountNumber);
        }
    }

    //删除辅助维度成员
    public static void deleteAdditionalMember(String dimNum, String memberName, Set<String> numbers, long modelId) {
        // Resolves the model number and the tree entity, then collects tree ids, member ids and
        // numbers for the requested numbers.
        String modelNum = MemberReader.findModelNumberById(modelId);
        String entityName = getDimMembEntityNumByDimNum(dimNum);
        Set<Long> ids = new HashSet<>(16);
        Set<Long> memberIds = new HashSet<>(16);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "in", numbers);
        String field = "id, number, member.id, aggoprt, parent.number,storagetype";
        if ("bcm_icmembertree".equals(entityName)) {
            field += ",forbiddenrecords";
        }
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, field, qf.toArray());
        Set<String> exitsNumber = Sets.newHashSet();
        for (DynamicObject member : members) {
            // Intercompany members directly under ICOEntity whose forbiddenrecords is 0 are
            // skipped, so they are neither deleted nor dropped from OLAP.
            if ("bcm_icmembertree".equals(entityName) && "ICOEntity".equals(member.getString("parent.number"))
                    && member.getLong("forbiddenrecords") == 0L) {
                continue;
            }
            ids.add(member.getLong("id"));
            memberIds.add(member.getLong("member.id"));
            exitsNumber.add(member.getString("number"));
        }
        // When every requested number was skipped or absent, nothing is cached, deleted or
        // dropped.
        if (exitsNumber.isEmpty()) {
            return ;
        }
        // 删除成员之前同步增量缓存
        if (SyncCacheUtil.isIncrementCache(entityName)) {
            long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            SyncCacheUtil.saveMemberCache(modelId, dimId, ids);
        }
        // Tree rows are deleted before the member rows named by memberName.
        BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(entityName), ids.toArray());
        BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(memberName), memberIds.toArray());
        // Only numbers that were actually deleted are force-dropped, unlike deleteAccountYA, which
        // drops every requested number.
        OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, exitsNumber);
    }

    public static String checkNumber(String number) {
        // The pattern requires a non-empty number made only of ASCII letters, digits, "_" and "."
        // that does not start with "_". The check below also rejects a leading dot and "..".
        String regEx = "^(?!_)[a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点和半角下划线以外的字符，" +
                            "不可以半角小数点和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "DefinedPropertyEdit_8", "fi-bcm-formplugin");
        }
        if (number.contains("..") || number.startsWith(".")) {
            return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点和半角下划线以外的字符，" +
                            "不可以半角小数点和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "DefinedPropertyEdit_8", "fi-bcm-formplugin");
        }
        // An empty string means the number is valid; otherwise the localized error text is
        // returned. For example "A_1.B" gives "", while "_A", ".A" and "A..B" each return the
        // message.
        return "";
    }

    /**
     * 获取所有非共享成员的归属整合方案范围，返回成员编码到整合方案id集合的映射
     */
    public static Map<String, Set<Long>> getAllBelongScopesOfAllStoMembers(long modelId, long dimId, long cslId, String entityName) {
        // For each non-shared member, the result starts from cslId and adds schemes from two
        // sources. One is the root nodes placed on the member, its shared copies, or related
        // members. The other is the cslscheme stored on the rows of the member and its copies. The
        // set is passed through the permission filter and stored under the member's number.
        Map<String, Set<Long>> map = new HashMap<>(64); //成员编码对应归属的整合方案
        Collection<IDNumberTreeNode> allMems = MemberReader.getAllNodeFromCache(entityName, modelId).values();//查出所有成员
        Set<IDNumberTreeNode> stoMems = allMems.stream()
                .filter(x -> StorageTypeEnum.SHARE != x.getStorageType()).collect(Collectors.toSet());//筛选出所有非共享成员
        if (CollectionUtils.isNotEmpty(stoMems)) {
            //bcm_cslrootnode 根节点实体 member cslscheme
            QFilter qf = new QFilter("dimension", "=", dimId);
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_cslrootnode", "member, cslscheme", qf.toArray(), "id");//查出所有根节点的成员和方案
            QFilter qFilter = new QFilter("model", "=", modelId);
            DynamicObjectCollection memDys = QueryServiceHelper.query(entityName, "id, cslscheme", qFilter.toArray());//查出所有成员和方案
            for (IDNumberTreeNode stoMem : stoMems) {
                Set<Long> belongCslIds = new HashSet<>(10);
                belongCslIds.add(cslId); // 归属范围始终包含主数据所在的整合方案
                String dimNum = MemberReader.getDimensionNumById(dimId);
                Map<String, Map<String, List<IDNumberTreeNode>>> dim2number2Shares = MemberReader.getAllNodeByNumber2ShareNodeFromCache(
                        entityName, MemberReader.findModelNumberById(modelId));
                Set<IDNumberTreeNode> allStoAndShareMems = new HashSet<>(32);
                allStoAndShareMems.add(stoMem);
                if (MapUtils.isNotEmpty(dim2number2Shares)) {
                    Map<String, List<IDNumberTreeNode>> number2Shares = dim2number2Shares.get(dimNum);
                    if (MapUtils.isNotEmpty(number2Shares) && number2Shares.get(stoMem.getNumber()) != null) {
                        // Shared copies are found by the stored member's number within this
                        // dimension.
                        allStoAndShareMems.addAll(number2Shares.get(stoMem.getNumber()));
                    }
                }
                Set<Long> allIds = new HashSet<>(16);
                for (IDNumberTreeNode memNode : allStoAndShareMems) {
                    String longNumber = memNode.getLongNumber();
                    // Collects every member other than level 1 whose long number occurs as text
                    // inside this node's long number, so the node itself and members whose long
                    // numbers prefix it are included.
                    allIds.addAll(allMems.stream().filter(x -> x.getLevel() != 1).filter(x -> longNumber.contains(x.getLongNumber())).map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
                belongCslIds.addAll(doc.stream().filter(x -> allIds.contains(x.getLong("member")))
                        .map(x -> x.getLong("cslscheme"))
                        .collect(Collectors.toSet()));
                Set<Long> ids = allStoAndShareMems.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
                belongCslIds.addAll(memDys.stream().filter(x -> ids.contains(x.getLong("id")))
                        .map(x -> x.getLong("cslscheme"))
                        .collect(Collectors.toSet()));
                // The set is handed to CslSchemeServiceHelper.filterByPerm before storing, and no
                // return value is used.
                CslSchemeServiceHelper.filterByPerm(belongCslIds, modelId, dimId);
                map.put(stoMem.getNumber(), belongCslIds);
            }
        }
        return map;
    }

    public static boolean checkHasDataB4DelMemb(String modelNum, List<String> memberNums, String dimensionNum) {
        // Delegates to the OLAP service; the caller uses the result to decide whether members
        // still hold data before deleting them.
        return OlapServiceHelper.hasOlapData(modelNum, memberNums, dimensionNum);
    }

    public static OpNameMultiLangEnumBridge getOperationView() {
        // This label and the ones below are localized operation names and statuses, loaded from
        // the fi-bcm-formplugin resources.
        return new OpNameMultiLangEnumBridge("查看", "DimensionDisplayList_0", "fi-bcm-formplugin", "View");
    }

    public static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "DimensionDisplayList_9", "fi-bcm-formplugin");
    }

    public static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "DimensionDisplayList_8", "fi-bcm-formplugin");
    }

    public static String getOperationCreateandmodify() {
        return ResManager.loadKDString("同步成员（新增、修改）", "DimensionDisplayList_4", "fi-bcm-formplugin");
    }

    public static String getOperationSynchronousDynamicComputing() {
        return ResManager.loadKDString("同步动态计算", "DimensionDisplayList_1", "fi-bcm-formplugin");
    }

}
