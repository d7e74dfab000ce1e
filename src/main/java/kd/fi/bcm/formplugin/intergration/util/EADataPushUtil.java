/*
 * Helpers for pushing EA data into a database table. They turn scheme entries into default F7
 * selections grouped by dimension, order dimensions, resolve member lists from SQLBuilder filters
 * and expand the EC/DC currency tokens. They also create or truncate the target table, batch
 * insert rows and build a dimension log line. dealWithDataByProcess and transformSqlByECOrDC
 * rewrite the SQLBuilder filter list in place; insertData prepends "fid" to the caller's field
 * list; analysisDCAndECCurrency adds to the caller's currency set. Rows are written by insertData
 * or pollAndInsertData into a table prepared by truncateAndCreateTable.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * EA数据推送工具
 */
public class EADataPushUtil {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(EADataPushUtil.class);
    private static final String COMMEN_ENTRY = "commembentry";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_SCOPE = "scope";
    /**
     * FMONEY is the one column that keeps its name without an "f" prefix in addFToFieId and gets a
     * 2048-character column in createTable.
     */
    private static final String FMONEY="FMONEY";
    /**
     * Fixed order of the system dimensions used by sortDims; a system dimension whose number is
     * not listed here is left out of its result.
     */
    private static final List<String> sortDims =
            Arrays.asList("entity", "account", "scenario", "year", "period", "process", "changetype", "audittrail", "internalcompany", "currency", "multigaap", "mycompany", "datasort");


    /**
     * 构建默认数据
     *
     * @param scheDy
     * @param modelId
     * @return
     */
    public static Map<String, List<Map<String, String>>> buildDefaultF7Data(DynamicObject scheDy, long modelId) {
        // Walks the commembentry rows and resolves each to a member or a property value. It throws
        // if any row no longer resolves. Otherwise it groups the resolved rows by lower-cased
        // dimension number into lists of field maps.
        LOG.info("param is " + scheDy);
        Map<String, List<Map<String, String>>> f7datas = new HashMap<>(16);
        DynamicObjectCollection entryDys = scheDy.getDynamicObjectCollection(COMMEN_ENTRY);
        for (DynamicObject entry : entryDys) {
            DynamicObject dimension = entry.getDynamicObject("comdimension");
            String dimNumber = dimension.getString(FIELD_NUMBER);
            String memberModel = dimension.getString("membermodel");
            // pid 0 marks a plain member; any other pid means commembid is the id of a property
            // value row.
            long pid = entry.getLong("pid");
            Long mid = entry.getLong("commembid");
            int range = entry.getInt("range");

            DynamicObject memOrPro = queryMemberById(memberModel, mid, pid, modelId);
            if (memOrPro == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("方案中的“%s”维度有成员已被删除，请重新设置方案。",
                        "EADataPushBillPlugin_14", "fi-bcm-formplugin", new Object[0]), dimNumber));
            }

            // The integer range is stored as text under "scope"; the key is lower-cased with the
            // English locale, so "Entity" and "ENTITY" share one list.
            buildF7SaveData(dimNumber.toLowerCase(Locale.ENGLISH), memOrPro, f7datas, String.valueOf(range), pid);
        }
        LOG.info("return data is " + String.join(",", f7datas.keySet()));
        return f7datas;
    }

    /**
     * 构建默认数据
     *
     * @param key      维度编码
     * @param member   成员
     * @param f7datas  数据条目
     * @param range    范围
     * @param pid      属性id
     */
    private static void buildF7SaveData(String key, DynamicObject member, Map<String, List<Map<String, String>>> f7datas, String range, long pid) {
        Map<String, String> map = new HashMap<>(16);
        map.put("id", member.getString("id"));
        map.put(FIELD_SCOPE, range); // 用户选择的成员的范围
        map.put(FIELD_NUMBER, member.getString(FIELD_NUMBER));
        map.put("name", member.getString("name"));
        // For plain members (pid 0) both pid and pNumber are empty strings, since the cached
        // member object has no propertyid.
        map.put("pid", pid == 0 ? "" : String.valueOf(pid));
        map.put("dimKey", key);
        map.put("pNumber", pid == 0 ? "" : member.getString("propertyid.number"));

        // Rows of the same dimension are appended in entry order, and the list is created on the
        // first row.
        List<Map<String, String>> datas = f7datas.get(key);
        if (datas == null) {
            datas = new ArrayList<>(10);
            datas.add(map);
            f7datas.put(key, datas);
        } else {
            datas.add(map);
        }
    }

    /**
     * 根据id查询成员/属性值数据
     *
     * @param entityName
     * @param id
     * @return
     */
    public static DynamicObject queryMemberById(String entityName, Object id, long pid, long modelId) {
        // 成员查询
        if (pid == 0) {
            // A plain member comes from the member cache; otherwise the id is looked up in
            // bcm_definedpropertyvalue together with its property number.
            return getMemberByCache(entityName, id, modelId);
        }
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
                "id,number,name,propertyid.number", new QFilter[]{filter});
    }


    /**
     * 查询成员缓存
     *
     * @param entityName
     * @param id
     * @param modelId
     * @return
     */
    private static DynamicObject getMemberByCache(String entityName, Object id, long modelId) {
        // The id is turned into text and parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        IDNumberTreeNode memberById = MemberReader.findMemberById(modelId, entityName,
                Long.parseLong(String.valueOf(id)));
        // Both a null result and the NotFoundTreeNode marker yield null, which buildDefaultF7Data
        // turns into the "member deleted" error.
        if (memberById == null || IDNumberTreeNode.NotFoundTreeNode == memberById) {
            return null;
        }

        // The result is a new, unsaved object carrying only id, number and name from the cache
        // node.
        DynamicObject memDy = BusinessDataServiceHelper.newDynamicObject(entityName);
        memDy.set("id", memberById.getId());
        memDy.set(FIELD_NUMBER, memberById.getNumber());
        memDy.set("name", memberById.getName());
        return memDy;
    }


    /**
     * 对维度排序
     *
     * @param dyObject
     * @return
     */
    public static List<DynamicObject> sortDims(DynamicObjectCollection dyObject) {
        // Splits dimensions by issysdimension into custom and system groups.
        List<DynamicObject> undifineDims =
                dyObject.stream().filter(x ->
                        !(boolean) x.get("issysdimension")).collect(Collectors.toList());
        List<DynamicObject> presetDims =
                dyObject.stream().filter(x -> (boolean) x.get("issysdimension")).collect(Collectors.toList());
        // 系统默认维度
        List<DynamicObject> sortedDims = new ArrayList<>(16);
        // The outer loop walks the fixed order, so system dimensions come out as entity, account,
        // scenario and so on, whatever their input order.
        for (int i = 0; i < sortDims.size(); i++) {
            for (int j = 0; j < presetDims.size(); j++) {
                String number = (String) presetDims.get(j).get(FIELD_NUMBER);
                if (number.toLowerCase(Locale.ENGLISH).equals(sortDims.get(i))) {
                    sortedDims.add(presetDims.get(j));
                }
            }
        }
        // 自定义维度
        List<DynamicObject> sortedUndifineDims =
                undifineDims.stream().sorted((dim1, dim2) ->
                        (dim1.get("shortnumber").toString()).compareToIgnoreCase(dim2.get("shortnumber").toString()))
                        .collect(Collectors.toList());
        sortedDims.addAll(sortedUndifineDims);
        return sortedDims;
    }


    /**
     * 按维度获取成员编码：取sql中该维度的条件，无条件时查询模型下全部成员
     *
     * @param sql
     * @param modelId
     * @param dime
     * @param memberTree
     * @return
     */
    public static List<String> queryDataByDime(SQLBuilder sql, long modelId, String dime, String memberTree) {
        // Only the first filter whose dimension matches dime, ignoring case, is used. Without such
        // a filter, every member number of the model is loaded from memberTree. The result has
        // duplicates removed, keeping the order in which values first appear.
        List<String> numberList = new ArrayList<>(16);
        List<Pair<String, String[]>> pairs = sql.getFilters().stream().filter(
                pair -> dime.equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pairs)) {
            QFilter filter = new QFilter("model", "=", modelId);
            DynamicObject[] list = BusinessDataServiceHelper.load(memberTree, FIELD_NUMBER, new QFilter[]{filter});
            for (DynamicObject entity : list) {
                numberList.add(entity.getString(FIELD_NUMBER));
            }
        } else {
            numberList = Arrays.asList(pairs.get(0).p2);
        }
        return numberList.stream().distinct().collect(Collectors.toList());
    }


    /**
     * 查询组织在各流程下的DC币种
     *
     * @param modelId
     * @param entityIdList
     * @param processNumNodeList
     * @return
     */
    public static Map<String, Set<String>> getDCCurrency(long modelId, List<Long> entityIdList,
                                                         List<String> processNumNodeList) {
        // For each org id, collects the DC currency of that entity under each listed process into
        // a set keyed by the entity number.
        Map<String, Set<String>> DCDataMap = new HashMap<>();
        entityIdList.forEach(orgId -> {
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId,
                    "bcm_entitymembertree", orgId);
            Set<String> DCSet = new HashSet<>(16);
            for (String bpNum : processNumNodeList) {
                Pair<String, String> DCPair = TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum,
                        "DC");
                // The DC currency is the second element of the pair returned for the entity and
                // process.
                DCSet.add(DCPair.p2);
            }
            DCDataMap.put(numberTreeNode.getNumber(), DCSet);
        });
        return DCDataMap;
    }


    /**
     * Maps each entity number to the currency of its node in the given cube catalog.
     */
    public static Map<String, String> addNodeCurrency(String cubecatalog, List<Long> entityIdList) {
        Map<String, String> nodeCurrMap = new HashMap<>(16);
        for (Long orgId : entityIdList) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(cubecatalog, orgId);
            nodeCurrMap.put(node.getNumber(), node.getCurrency());
        }
        return nodeCurrMap;
    }

    /**
     * 判断表如果存在就清空,不存在则创建
     *
     * @param table
     * @param tableFieIdList
     */
    public static void truncateAndCreateTable(String table, List<String> tableFieIdList) {
        // An existing table is only truncated, so its columns are kept and tableFieIdList is
        // ignored; a missing table is created from the list.
        boolean flag = DB.exitsTable(DBRoute.of("bcm"), table);
        if (flag) {
            String dropSql = "truncate table " + table;
            DB.execute(new DBRoute("bcm"), dropSql);
            LOG.info("全量数据清除表成功! DBRoute:bcm table:" + table);
        } else {
            createTable(tableFieIdList, table);
        }
    }


    /**
     * 动态创建数据表
     *
     * @param tableFieIdList
     * @param table
     */
    public static boolean createTable(List<String> tableFieIdList, String table) {
        // Builds one guarded DDL statement: fid bigint, then one column per field, VARCHAR(50), or
        // VARCHAR(2048) for FMONEY. For example ["FENTITY","FMONEY"] gives "fid bigint default 0
        // not null,FENTITY VARCHAR(50) DEFAULT '' NOT NULL,FMONEY VARCHAR(2048) DEFAULT '' NOT
        // NULL".
        String cont = "VARCHAR(50) DEFAULT '' NOT NULL";
        String fMoneyCont ="VARCHAR(2048) DEFAULT '' NOT NULL";
        StringBuilder sbDDL = new StringBuilder();
        boolean result;
        sbDDL.append("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '").append(table).append("')")
                .append("    CREATE TABLE ").append(table).append(" (");
        sbDDL.append("fid bigint default 0 not null,");
        int count = tableFieIdList.size();
        for (int i = 0; i < count; i++) {
            String fileId = tableFieIdList.get(i);
            String fileIdCont = FMONEY.equalsIgnoreCase(fileId)? fMoneyCont : cont;
            String commaCont = i == count - 1 ? "" : ",";
            sbDDL.append(fileId).append(" ").append(fileIdCont).append(commaCont);
        }
        sbDDL.append(");");
        result = DB.execute(new DBRoute("bcm"), sbDDL.toString());
        //创建成功建立主键索引
        DB.execute(new DBRoute("bcm"),
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'PK_" + table + "') "
                        + "ALTER  TABLE " + table + " ADD CONSTRAINT PK_" + table + " PRIMARY KEY( FID );");
        return result;
    }


    /**
     * 拼接底表表头字段
     *
     * @param fieIdList
     * @return
     */
    public static List<String> addFToFieId(List<String> fieIdList) {
        // Each field becomes "f" + field in upper case, e.g. "entity" becomes "FENTITY"; only an
        // exact, case-sensitive "FMONEY" is kept unprefixed.
        List<String> list = new ArrayList<>(10);
        fieIdList.forEach(fieId -> {
            String str = FMONEY.equals(fieId)?fieId : "f" + fieId;
            list.add(str.toUpperCase(Locale.ENGLISH));
        });
        return list;
    }


    /**
     * 按照流程处理查询条件,EIRpt转为IRpt,ERAdj转为RAdj
     *
     * @param sql
     * @param modelId
     * @return dataMap
     */
    public static Map<String, String> dealWithDataByProcess(SQLBuilder sql, Long modelId) {
        // Takes the process list from the first Process filter, or from all process members of the
        // model when there is none. It maps EIRpt to IRpt and ERAdj to RAdj, setting a "1" flag
        // for each in the returned map.
        Map<String, String> dataMap = new HashMap<>(16);
        List<String> processList = new ArrayList<>(16);
        List<Pair<String, String[]>> processPairs = sql.getFilters().stream().filter(
                pair -> "Process".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        if (processPairs == null || processPairs.size() == 0) {
            QFilter filter = new QFilter("model", "=", modelId);
            DynamicObjectCollection entityList = QueryServiceHelper.query("bcm_processmembertree", FIELD_NUMBER,
                    new QFilter[]{filter});
            for (DynamicObject entity : entityList) {
                processList.add(entity.getString("number"));
            }
        } else {
            processList = Arrays.asList(processPairs.get(0).p2);
        }

        processList = processList.stream().distinct().collect(Collectors.toList());
        // Collections.replaceAll only sets elements, so it also works on the fixed-size list from
        // Arrays.asList.
        if (processList.contains("EIRpt")) {
            dataMap.put("isContainsEIRpt", "1");
            Collections.replaceAll(processList, "EIRpt", "IRpt");
        }

        if (processList.contains("ERAdj")) {
            dataMap.put("isContainsERAdj", "1");
            Collections.replaceAll(processList, "ERAdj", "RAdj");
        }

        // The filter is rewritten only when the query had a Process filter; e.g. ["EIRpt","IRpt"]
        // becomes ["IRpt"] after the replace and the second distinct, and isContainsEIRpt is "1".
        if (processPairs != null && processPairs.size() > 0) {
            processList = processList.stream().distinct().collect(Collectors.toList());
            sql.getFilters().removeIf(pair -> "Process".equalsIgnoreCase(pair.p1));
            sql.getFilters().add(new Pair<>("Process", processList.toArray(new String[0])));
        }
        LOG.info("queryDataByProcess输出dataMap:" + dataMap.toString());
        return dataMap;
    }


    public static void transformSqlByECOrDC(SQLBuilder sql, Map<String, List<String>> DCCurrencyMap,
                                            Map<String, String> nodeCurrMap, String entity) {
        // Expands a Currency filter holding EC and/or DC for one entity. EC adds the entity's node
        // currency from nodeCurrMap; DC adds its DC currencies from DCCurrencyMap. The list is
        // then deduplicated and replaces the old filter. The EC/DC tokens stay, so ["EC"] with
        // node currency CNY becomes ["EC","CNY"]. Without a Currency filter or without either
        // token, the query is left alone.
        List<Pair<String, String[]>> currencyPairs = sql.getFilters().stream().filter(
                pair -> "Currency".equalsIgnoreCase(pair.p1)).collect(Collectors.toList());
        List<String> currencyData = currencyPairs.size() == 0 ? new ArrayList<>() :
                Arrays.asList(currencyPairs.get(0).p2);
        List<String> currencyList = new ArrayList<>(currencyData);
        if (currencyList.size() == 0 || (!(currencyList.contains("EC") || currencyList.contains("DC")))) {
            return;
        }
        if (currencyList.contains("EC")) {
            currencyList.add(nodeCurrMap.get(entity));
            LOG.info("组织:" + entity + "解析出EC:" + nodeCurrMap.get(entity));
        }
        if (currencyList.contains("DC")) {
            List<String> setDCData = DCCurrencyMap.get(entity);
            currencyList.addAll(setDCData);
            LOG.info("组织:" + entity + "解析出DC:" + setDCData);
        }
        List<String> dupCyList = currencyList.stream().distinct().collect(Collectors.toList());
        sql.getFilters().removeIf(pair -> "Currency".equalsIgnoreCase(pair.p1));
        sql.getFilters().add(new Pair<>("Currency", dupCyList.toArray(new String[0])));
    }


    /**
     * 获取指定字段在查询字段列表中的下标
     *
     * @param selectFieldList
     * @param field
     * @return
     */
    public static int getSelectFieldIndex(List<String> selectFieldList, String field) {
        // Returns the index of the last field that matches, ignoring case, or 0 when none matches,
        // which looks the same as a match at position 0.
        int index = 0;
        for (int i = 0; i < selectFieldList.size(); i++) {
            String value = selectFieldList.get(i);
            if (field.equalsIgnoreCase(value)) {
                index = i;
            }
        }
        return index;
    }


    /**
     * 数据插入表
     *
     * @param obParams
     * @param selectFieldList
     * @param table
     */
    public static void insertData(List<Object[]> obParams, List<String> selectFieldList, String table) {
        // Prepends "fid" to the caller's list, so each Object[] row must start with the fid value
        // followed by the fields in list order; two fields give three "?" placeholders.
        selectFieldList.add(0, "fid");
        String sbInsertFile = StringUtils.join(selectFieldList.toArray(), ",");
        StringBuilder sbInsertValueIndex = new StringBuilder();
        int size = selectFieldList.size();
        for (int i = 0; i < size; i++) {
            String commaCont = i == (size - 1) ? "" : ",";
            sbInsertValueIndex.append("?").append(commaCont);
        }
        String insertSql = "insert into " + table + "(" + sbInsertFile + ") values (" + sbInsertValueIndex + ")";
        DB.executeBatch(DBRoute.of("bcm"), insertSql, obParams);
    }


    /**
     * 循环插入数据
     *
     * @param resultList
     * @param totalCount
     * @param selectFieldList
     * @param table
     * @return
     */
    public static int pollAndInsertData(List<Object[]> resultList, int totalCount, List<String> selectFieldList, String table) {
        // Writes the buffered rows when there are any, adds their count to the running total, and
        // clears the buffer for refilling; an empty buffer returns the total unchanged.
        if (resultList.size() > 0) {
            insertData(resultList, selectFieldList, table);
            totalCount += resultList.size();
            resultList.clear();
        }
        return totalCount;
    }


    public static String buildLogOfDimension(Map<String, List<Map<String, String>>> f7data, String modelNum) {
        // Dimension names come from "number;name" values split on ';', keyed by lower-cased
        // number; on duplicate numbers the first name is kept.
        Map<String, String> dimNum2Names =
                MemberReader.getDimensionNumber2nameMap(modelNum).values().stream().map(x -> x.split(";")).collect(Collectors.toMap(k -> k[0].toLowerCase(Locale.ENGLISH), v -> v[1], (v1, v2) -> v1));
        StringBuilder sb = new StringBuilder();

        for (Iterator<Map.Entry<String, List<Map<String, String>>>> iterator = f7data.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, List<Map<String, String>>> next = iterator.next();
            String key = next.getKey();
            List<Map<String, String>> value = next.getValue();
            // Dimensions with no selected members or no known name are left out of the log text.
            if (value.size() == 0) {
                continue;
            }
            String dimName = dimNum2Names.get(key.toLowerCase(Locale.ENGLISH));
            if (!StringUtils.isEmpty(dimName)) {
                sb.append(key).append(" ").append(dimName).append('：');
                for (int i = 0; i < value.size(); i++) {
                    Map<String, String> data = value.get(i);
                    if (i == value.size() - 1) {
                        sb.append(data.get(FIELD_NUMBER)).append(" ").append(data.get("name"));
                    } else {
                        sb.append(data.get(FIELD_NUMBER)).append(" ").append(data.get("name")).append(",");
                    }
                }

                // The length is checked only after a whole dimension is appended, so the text can
                // run past 490 characters before "..." is added and it returns.
                if (sb.length() >= 490) {
                    return sb.append("...").toString();
                }
                sb.append(";").append(" ");
            }
        }
        return sb.toString();
    }


    /**
     * Adds to curNums, in place, the DC and/or EC currency of every entity number under every
     * process, depending on which token curNums already holds. Both flags are read once before the
     * loop, so the currencies added do not change what is looked up. Null currencies are skipped.
     */
    public static void analysisDCAndECCurrency(long modelId, Set<String> entNums, Set<String> proNums, Set<String> curNums) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        boolean incluDc = curNums.contains("DC");
        boolean incluEc = curNums.contains("EC");

        entNums.forEach(orgNum -> {
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, "Entity",
                    orgNum);
            for (String bpNum : proNums) {
                if (incluDc) {
                    Pair<String, String> DCPair = TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum, "DC");
                    if (DCPair.p2 != null) {
                        curNums.add(DCPair.p2);
                    }
                }
                if (incluEc) {
                    Pair<String, String> ECPair = TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum, "EC");
                    if (ECPair.p2 != null) {
                        curNums.add(ECPair.p2);
                    }
                }
            }
        });
    }
}
