/*
 * Stages master data records into the bcm_basedataimport maintenance table and then turns pending
 * staged rows into dimension members of each consolidation model. createTempData loads the source
 * records named by the business keys and inserts or updates one staging row per record, setting it
 * back to pending (execstatus 0). importBaseData, under a distributed lock per model, reads the
 * pending rows that this model has not yet marked '1', feeds them to batchSync in batches of 1000,
 * and then resyncs share structures, clears dimension caches and extends the lock scope from a
 * result map that all batches fill. getOrLoadMapping builds the per-model BaseDataConfig from
 * active bcm_bdmapping records, and the remaining static helpers map source field values onto
 * member attributes, caching lookups per thread.
 */
package kd.fi.bcm.formplugin.eventcenter;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 生成基础数据维护表数据，并将基础数据同步到维度成员
 */
public class BaseDataImportHelper {

    /**
     * Used as a stopwatch: importBaseData and batchSync pair a start with infoEnd so the end
     * messages carry elapsed time.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(BaseDataImportHelper.class);
    /**
     * Keys of the shared result map: batchSync fills it, and importBaseData reads it after the
     * last batch to clear caches for the collected dimension numbers, add organizations to the
     * lock scope and resync share structures per dimension; the stage-setting key only ever holds
     * TRUE.
     */
    private static final String RESULT_DIMNUMS = "dimNums";
    private static final String RESULT_ORGMAP = "orgMap";
    private static final String RESULT_SYNCHROSTAGESETTING = "synchroStageSetting";
    private static final String RESULT_SYNSHARESTRUCT = "syncShareStruct";

    /**
     * These three fields are read only by createTempData and set only by the three-argument
     * constructor, so createTempData needs an instance built with it, since businessKeys is read
     * without a null check.
     */
    private String entityNumber;
    private String operation;
    private List<String> businessKeys;

    private static final String BOS_ORG = "bos_org";

    /**
     * getOrLoadMapping appends "_" plus the model id, so model 0 (all models) and each real model
     * are cached under separate keys, e.g. dim-basedata-mapping_0 and dim-basedata-mapping_42.
     */
    public static final String BD_CACHE_KEY = "dim-basedata-mapping";

    /**
     * Leaves the fields null; importBaseData and the static helpers do not read them.
     */
    public BaseDataImportHelper() {

    }

    /**
     * 构造
     * @param entityNumber
     * @param operation
     * @param businessKeys
     */
    public BaseDataImportHelper(String entityNumber, String operation, List<String> businessKeys) {
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businessKeys = businessKeys;
    }

    /**
     * 根据主数据生成或更新基础数据维护表数据
     */
    @SdkDeprecated
    public void createTempData() {
        // Business keys arrive as strings and are turned into longs so they can serve as primary
        // keys for the load below.
        Object[] pkArray = new Object[this.businessKeys.size()];
        for (int i = 0; i < this.businessKeys.size(); i++) {
            pkArray[i] = LongUtil.toLong(this.businessKeys.get(i));
        }

        // Model id 0 loads the active mappings of every model, and getBaseDataType then unions
        // their types; if no model maps any type, nothing is staged.
        Map<Long, BaseDataConfig> mappings = getOrLoadMapping(0L);
        Set<String> baseDataType = getBaseDataType(0L,mappings);
        if (pkArray.length == 0 || baseDataType.isEmpty()) {
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.entityNumber);
        // Full records are loaded because number, name, status, enable, fisaccounting, simplename
        // and internal_company are all read below.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkArray, dataEntityType);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        List<DynamicObject> newObjects = new ArrayList<>(dynamicObjects.length);
        // 待更新对象
        List<DynamicObject> updateObjects = new ArrayList<>(10);

        IntStream.range(0, dynamicObjects.length).forEach(index -> {
            String status = dynamicObjects[index].getString("status");
            String enable = dynamicObjects[index].getString("enable");
            // Organization records are staged only when fisaccounting is set; other organizations
            // are skipped before any lookup.
            if (BOS_ORG.equalsIgnoreCase(entityNumber) && !dynamicObjects[index].getBoolean("fisaccounting")) {
                return;
            }
            // Records that fail the status/enable check are dropped without touching any existing
            // staging row, so an earlier row keeps its last values.
            if (!isValid(status, enable)) {
                return;
            }
            Long baseDataId = dynamicObjects[index].getLong("id");
            QFilter idFilter = new QFilter("basedataid", "=", baseDataId);
            QFilter typeFilter = new QFilter("type", "=", this.entityNumber);
            DynamicObject dynamicObject;

            // An existing staging row for the same base data id and type is reused, so repeated
            // events for one record update a single row instead of adding duplicates.
            dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_basedataimport",
                    "id,type,number,name,simplename,basedataid,operation,status,"
                            + "enable,source,execstatus,creator,modifier,createtime,modifytime,isintercompany",
                    new QFilter[] {idFilter, typeFilter});
            // Creator and create time are set only when the row is new; updates keep the original
            // values.
            if (Objects.isNull(dynamicObject)) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_basedataimport");
                dynamicObject.set("createtime", TimeServiceHelper.now());
                dynamicObject.set("creator", RequestContext.get().getUserId());

                newObjects.add(dynamicObject);
            } else {
                updateObjects.add(dynamicObject);
            }
            
            // Every staged field is overwritten, and execstatus goes back to 0, which is the
            // condition importBaseData selects on, so a changed record becomes pending again.
            dynamicObject.set("type", this.entityNumber);
            dynamicObject.set("number", dynamicObjects[index].getString("number"));
            dynamicObject.set("name", dynamicObjects[index].getString("name"));
            if (BOS_ORG.equalsIgnoreCase(this.entityNumber)) {
                dynamicObject.set("simplename", dynamicObjects[index].getString("simplename"));
            }
            dynamicObject.set("basedataid", dynamicObjects[index].getLong("id"));
            dynamicObject.set("operation", this.operation);
            dynamicObject.set("status", dynamicObjects[index].getString("status"));
            dynamicObject.set("enable", dynamicObjects[index].getString("enable"));
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", TimeServiceHelper.now());
            dynamicObject.set("source", "0"); // 主数据
            dynamicObject.set("execstatus", 0);// 待执行

            // Only customers and suppliers can be flagged; "1" is written when internal_company is
            // non-null, and importBaseData later reads the column with getBoolean.
            String isInternal = "0";
            if (("bd_customer".equals(this.entityNumber) || "bd_supplier".equals(this.entityNumber))
                    && dynamicObjects[index].get("internal_company") != null) {
                isInternal = "1";
            }

            dynamicObject.set("isintercompany", isInternal);
        });
        // Updated rows are saved first, then resetStatus sets fstatus to '0' on all their entry
        // rows, so the not-exists clause in importBaseData stops excluding them and every model
        // imports the changed record again.
        if (!updateObjects.isEmpty()) {
            SaveServiceHelper.update(updateObjects.toArray(new DynamicObject[0]));
            resetStatus(updateObjects.stream().map(m -> m.getLong("id")).collect(Collectors.toSet()));
        }
        // New rows have no entry rows yet, so no status reset is needed before the next import
        // picks them up.
        if (!newObjects.isEmpty()) {
            SaveServiceHelper.save(newObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 基础数据同步到维度
     * @param modelId
     */
    public void importBaseData(long modelId) {
        // Paired with infoEnd after the last batch, so the end message reports the time of the
        // whole import.
        log.startWatch();
        // 锁住自己的模型ID就可以了
        try (DLock dLock = DLock.create("BaseDataImportHelper_importBaseData_" + modelId).fastMode()) {
            if (!dLock.tryLock()) {
                return;
            }
            // The inner finally unlocks on every path, including the early return for a missing
            // config and exceptions thrown by batchSync.
            try {
                // One result map serves all batches of this run, so dimension numbers,
                // organizations and share dimensions are collected across batches and handled once
                // at the end.
                Map<String, Object> result = new HashMap<>();
                
                // Only this model's mappings are loaded; without a config or with no mapped types
                // the import ends before querying.
                BaseDataConfig config = getOrLoadMapping(modelId).get(modelId);
                if (config == null || CollectionUtils.isEmpty(config.getBaseDataType())) {
                    return;
                }
                Set<String> baseDataType = config.getBaseDataType();

                // 分批获取数据同步到成员
                SQLBuilder4RDB sqlBuilder = new SQLBuilder4RDB();
                // Selects pending staging rows of the mapped types, leaving out any row that
                // already has an entry with fstatus '1' for this model; rows marked for other
                // models are still picked up here.
                sqlBuilder.append("select a.fid,a.ftype,a.fnumber,a.fname,a.fsimplename,a.fbasedataid,a.fexecstatus,"
                    + "a.fisintercompany from t_bcm_bdimport a where a.fexecstatus = 0 and ").in("a.ftype", baseDataType)
                    .append("and not exists (select 1 from t_bcm_bdimportentry b where b.fid=a.fid  and")
                    .equal("b.fmodelid", modelId).append(" and b.fstatus='1')");
                // The batch size is counted by distinct fids in this set, and the set and list are
                // cleared together after each flush.
                Set<Long> ids = new HashSet<>(1024);
                List<BaseDataVO> dataList = new ArrayList<>(1024);

                int batchCount = 0;
                int totalCount = 0;

                try (DataSet dataset = DB.queryDataSet("t_bcm_bdimport", BCMConstant.DBROUTE, sqlBuilder.getSQL(),
                    sqlBuilder.getParams())) {
                    // 数据分批
                    while (dataset.hasNext()) {
                        Row row = dataset.next();
                        ids.add(row.getLong("fid"));

                        BaseDataVO data =
                            new BaseDataVO(row.getLong("fid"), row.getString("ftype"), row.getString("fnumber"),
                                row.getString("fname"));
                        data.setSimpleName(row.getString("fsimplename"));
                        data.setBaseDataId(row.getLong("fbasedataid"));
                        data.setStatus(row.getInteger("fexecstatus"));
                        data.setInterCompany(row.getBoolean("fisintercompany"));
                        dataList.add(data);
                        // A full batch is sent as soon as 1000 distinct ids are collected, e.g.
                        // the 1000th row triggers batch 1 and totalCount becomes 1000.
                        if (ids.size() == 1000) {
                            batchCount++;
                            totalCount = totalCount + 1000;
                            // 执行导入
                            batchSync(modelId, dataList, config, result, batchCount);
                            ids.clear();
                            dataList.clear();
                        }
                    }
                }
                // 最后在处理下分批
                if (dataList.size() > 0) {
                    batchCount++;
                    totalCount = totalCount + dataList.size();
                    batchSync(modelId, dataList, config, result, batchCount);
                }
                log.infoEnd("basedata importing end, total size:" + totalCount);
                // 重新同步共享节点结构
                Map<Long, String> shareDimMap = (Map<Long, String>) result.computeIfAbsent(RESULT_SYNSHARESTRUCT, k -> new HashMap<>(16));
                shareDimMap.forEach((dimId, entityName) -> ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, modelId, dimId));

                // 清缓存
                String modelNum = MemberReader.findModelNumberById(modelId);
                ((Set<String>)result.getOrDefault(RESULT_DIMNUMS, new HashSet<>())).forEach(d -> {
                    SyncCacheUtil.updateAppCacheTime(GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum,MemberReader.getEntityNumberByDim(modelNum, d)) );
                    MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNum, d);
                });

                // 若有同步过主数据里的组织，则确保组织加入锁定范围
                Map<String, Set<String>> orgMap = (Map<String, Set<String>>) result.get(RESULT_ORGMAP);
                if (orgMap != null && !orgMap.isEmpty()) {
                    LockScopeServiceHelper.addOrgToLockScope(modelId, orgMap);
                }
            } finally {
                // Released explicitly before the try-with-resources closes the lock.
                dLock.unlock();
            }
        }
    }

    
    /**
     * 分批同步基础数据到维度得方法
     * @param modelId
     * @param dataList
     * @param config
     * @param result
     * @param batchCount
     * @return
     */
    public static Map<String,Object> batchSync(long modelId, List<BaseDataVO> dataList, BaseDataConfig config, Map<String, Object> result, int batchCount) {
        // Each record is written once per config entry of its type, so one record can become
        // members of several dimensions; result is changed in place and the same map is returned.
        log.info("basedata importing batch size:" + dataList.size() + ", batchCount= " + batchCount);
        dataList.forEach(data -> {
            if (config.getBaseDataType().contains(data.getType())) {

                Set<BaseDataConfig.ConfigEntry> entries = config.getTypeDim().get(data.getType());
                // data is shared by all entries, so its number is restored before each entry; if
                // entry A maps C001 to E01 and entry B has no mapping, B still sees C001.
                String originalNumber = data.getNumber();

                entries.forEach(entry -> {
                    DynamicObject sourceMember;
                    // The source record is read from the entry's entity by base data id only when
                    // it exists; otherwise it stays null, field mapping cannot supply a number and
                    // the helper gets null.
                    if (QueryServiceHelper.exists(entry.getType(), data.getBaseDataId())) {
                        sourceMember =  BusinessDataServiceHelper.loadSingle(data.getBaseDataId(),entry.getType());
                    } else {
                        sourceMember = null;
                    }
                    data.setNumber(originalNumber);
                    // 按映射关系重新设定成员编码
                    if (entry.getMemberMapping() != null && entry.getMemberMapping().containsKey(data.getNumber())) {
                        data.setNumber(entry.getMemberMapping().get(data.getNumber()));
                    } else if (entry.getFieldMapping()!=null && sourceMember != null && entry.getFieldMapping().containsValue("number")) {
                        entry.getFieldMapping().forEach((k, v) -> {
                            if (v.equals("number")) {
                                data.setNumber(sourceMember.getString(k));
                            }
                        });
                    }
                    
                    // The dimension number set passed in is created on first use and is the same
                    // set importBaseData iterates for cache clearing.
                    DimensionMemberHelper memberHelper = new DimensionMemberHelper(modelId, entry, data, (Set<String>)result.computeIfAbsent(RESULT_DIMNUMS, k -> new HashSet<>(16)));
                    memberHelper.setSourceMember(sourceMember);
                    memberHelper.saveOrUpdateDim();
                    
                    if(memberHelper.isSynchroStageSetting()) {
                        result.putIfAbsent(RESULT_SYNCHROSTAGESETTING, Boolean.TRUE);
                    }
                    // Org maps from entity tree members are merged by key, each key gathering the
                    // values of all records in all batches.
                    if("bcm_entitymembertree".equals(memberHelper.getEntityName()) && memberHelper.getOrgMap() != null) {

                        Map<String, Set<String>> orgMap = (Map<String, Set<String>>) result.computeIfAbsent(RESULT_ORGMAP, k -> new HashMap<>());
                        memberHelper.getOrgMap().forEach((k, v) -> orgMap.computeIfAbsent(k, o -> new HashSet<>(16)).add(v));
                    }
                    if (memberHelper.isSyncShareStruct()) {
                        // putIfAbsent keeps the entity name reported first for a dimension; later
                        // entries of the same dimension do not replace it.
                        Map<Long, String> shareDimMap = (Map<Long, String>) result.computeIfAbsent(RESULT_SYNSHARESTRUCT, k -> new HashMap<>(16));
                        shareDimMap.putIfAbsent(entry.getDimension(), memberHelper.getEntityName());
                    }
                });
            }
        });
        log.infoEnd("basedata importing batch size:" + dataList.size() + ", batchCount= " + batchCount + " end");
        
        return result;
    }
    /**
     * 获取基础数据的映射数据
     * @return
     */
    public static Map<Long, BaseDataConfig> getOrLoadMapping(long modelId) {
        // The loader runs only on a cache miss for this key; the map it returns is wrapped
        // unmodifiable before caching.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(BD_CACHE_KEY + "_" + modelId, () -> {
            // model, dimension, type, member
            Map<Long, BaseDataConfig> mapping = new HashMap<>(16);
            String selectFields = "id,model,entryentity.dimension,entryentity.config,entryentity.cslscheme,"
                    + "entryentity.member,entryentity.assistantgroup,entryentity.filtercondition_tag";
            // Only mapping records with status '1' count; model id 0 skips the model filter and
            // loads the mappings of all models.
            QFilter filter = new QFilter("status", "=", "1");
            if (modelId != 0L) {
                filter.and(new QFilter("model.id", "=", modelId));
            }
            DynamicObject[] dynamicObjects =
                    BusinessDataServiceHelper.load("bcm_bdmapping", selectFields, new QFilter[]{filter});

            IntStream.range(0, dynamicObjects.length).forEach(i -> {
                DynamicObject dynamicObject = dynamicObjects[i];
                long mId = dynamicObject.getLong("model.id");
                DynamicObjectCollection entryDoc = dynamicObject.getDynamicObjectCollection("entryentity");
                // getOrDefault plus put lets several mapping records of one model merge into a
                // single BaseDataConfig.
                BaseDataConfig config = mapping.getOrDefault(mId, new BaseDataConfig());
                mapping.put(mId, config);

                // Entry ids of this mapping record are collected first so its field and member
                // mappings come from two queries instead of one per entry.
                Set<Long> ids = getConfigEntries(dynamicObject.getLong("id"));
                Map<Long, Map<String, String>> fieldMapping = getFieldMapping(ids);
                Map<Long, Map<String, String>> memberMapping = getMemberMapping(ids);

                IntStream.range(0, entryDoc.size()).forEach(j -> {
                    String number = entryDoc.get(j).getString("config.number");
                    long scheme = entryDoc.get(j).getLong("cslscheme.id");
                    long dimension = entryDoc.get(j).getLong("dimension.id");
                    String member = entryDoc.get(j).getString("member");
                    String condition = entryDoc.get(j).getString("filtercondition_tag");
                    long entryId = entryDoc.get(j).getLong("id");
                    // Entries are grouped by the config number; fieldMapping or memberMapping is
                    // null for an entry with no mapping rows, which batchSync checks before use.
                    BaseDataConfig.ConfigEntry entry = new BaseDataConfig.ConfigEntry(number, dimension, scheme, member, condition, fieldMapping.get(entryId), memberMapping.get(entryId), entryId);
                    config.addEntry(number, entry);
                });
            });
            return Collections.unmodifiableMap(mapping);
        });
    }

    /**
     * 获取字段映射
     * @param ids
     * @return
     */
    private static Map<Long, Map<String, String>> getFieldMapping(Set<Long> ids) {
        // Rows are grouped by fpubattrid, the entry id, into source-number-to-target maps; an
        // empty id set returns an empty map without a query, and a repeated source number keeps
        // the last row read.
        Map<Long, Map<String, String>> fieldMapping = new HashMap<>(16);
        if(CollectionUtils.isEmpty(ids))
            return fieldMapping;
        SQLBuilder4RDB sqlBuilder = new SQLBuilder4RDB();
        sqlBuilder.append("select fpubattrid,fsrcmembnumber,ftargmembnumber from t_bcm_issinglemap where ");
        sqlBuilder.in("fpubattrid", ids);
        try (DataSet ds = DB.queryDataSet("t_bcm_issinglemap", BCMConstant.DBROUTE, sqlBuilder.getSQL(),
                sqlBuilder.getParams())) {
            ds.forEachRemaining(row -> {
                fieldMapping.computeIfAbsent(row.getLong("fpubattrid"), m -> new HashMap<>(16))
                        .put(row.getString("fsrcmembnumber"), row.getString("ftargmembnumber"));
            });
        }
        return fieldMapping;
    }

    /**
     * 获取字段映射
     * @param dimension
     * @param config
     * @return
     */
    public static Map<String, String> getFieldMapping(long dimension, long config) {
        // Cached per thread by dimension and config id, so repeated calls in one request query
        // once; every active mapping entry with that dimension and config contributes, and a
        // repeated source number keeps the last row read.
        return (Map<String, String>) ThreadCache.get("BaseDataImportHelper_getFieldMapping_" + dimension + "_" + config, () -> {
            Map<String, String> fieldMapping = new HashMap<>(16);
            SQLBuilder4RDB sqlBuilder = new SQLBuilder4RDB();
            sqlBuilder.append(
                    "select t1.fsrcmembnumber,t1.ftargmembnumber from t_bcm_issinglemap t1 where t1.fpubattrid in(select t3.fentryid from t_bcm_bdmapping t2 inner join t_bcm_bdmappingentry t3 on t2.fid=t3.fid and t2.fstatus = '1' and  ");
            sqlBuilder.equal("t3.fdimension", dimension);
            sqlBuilder.append(" and ");
            sqlBuilder.equal("t3.fconfig", config);
            sqlBuilder.append(")");
            try (DataSet ds = DB.queryDataSet("t_bcm_issinglemap", BCMConstant.DBROUTE, sqlBuilder.getSQL(),
                    sqlBuilder.getParams())) {
                ds.forEachRemaining(row -> {
                    fieldMapping.put(row.getString("fsrcmembnumber"), row.getString("ftargmembnumber"));
                });
            }
            return fieldMapping;
        });
    }
    /**
     * 获取成员映射
     * @param dimension
     * @param config
     * @return
     */
    public static Map<String, String> getMemberMapping(long dimension, long config) {
        // Same as the field mapping query except that rows are linked through fpubmappingid;
        // results are cached per thread under their own key.
        return (Map<String, String>) ThreadCache.get("BaseDataImportHelper_getMemberMapping_" + dimension + "_" + config, () -> {
            Map<String, String> memberMapping = new HashMap<>(16);
            SQLBuilder4RDB sqlBuilder = new SQLBuilder4RDB();
            sqlBuilder.append(
                    "select t1.fsrcmembnumber,t1.ftargmembnumber from t_bcm_issinglemap t1 where t1.fpubmappingid in(select t3.fentryid from t_bcm_bdmapping t2 inner join t_bcm_bdmappingentry t3 on t2.fid=t3.fid and t2.fstatus = '1' and  ");
            sqlBuilder.equal("t3.fdimension", dimension);
            sqlBuilder.append(" and ");
            sqlBuilder.equal("t3.fconfig", config);
            sqlBuilder.append(")");
            try (DataSet ds = DB.queryDataSet("t_bcm_issinglemap", BCMConstant.DBROUTE, sqlBuilder.getSQL(),
                    sqlBuilder.getParams())) {
                ds.forEachRemaining(row -> {
                    memberMapping.put(row.getString("fsrcmembnumber"), row.getString("ftargmembnumber"));
                });
            }
            return memberMapping;
        });
    }
    
    /**
     * 获取映射明细
     * @param ids
     * @return
     */
    private static Map<Long, Map<String, String>> getMemberMapping(Set<Long> ids) {
        // Rows are grouped by fpubmappingid into per-entry source-to-target maps; an empty id set
        // returns an empty map without a query.
        Map<Long, Map<String, String>> memberMapping = new HashMap<>(16);
        if(CollectionUtils.isEmpty(ids))
            return memberMapping;
        SQLBuilder4RDB sqlBuilder = new SQLBuilder4RDB();
        sqlBuilder.append("select fpubmappingid,fsrcmembnumber,ftargmembnumber from t_bcm_issinglemap where ");
        sqlBuilder.in("fpubmappingid", ids);

        try (DataSet ds = DB.queryDataSet("t_bcm_issinglemap", BCMConstant.DBROUTE, sqlBuilder.getSQL(),
                sqlBuilder.getParams())) {
            ds.forEachRemaining(row -> {
                memberMapping.computeIfAbsent(row.getLong("fpubmappingid"), m -> new HashMap<>(16))
                        .put(row.getString("fsrcmembnumber"), row.getString("ftargmembnumber"));
            });
        }
        return memberMapping;
    }

    /**
     * 获取映射关联明细
     * @param configId
     * @return
     */
    private static Set<Long> getConfigEntries(long configId) {
        // Reloads the mapping record by id only to read the ids of its entry rows.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, "bcm_bdmapping");
        DynamicObjectCollection entry = config.getDynamicObjectCollection("entryentity");
        return entry.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 检查数据可用
     * @param status
     * @param enable
     * @return
     */
    private boolean isValid(String status, String enable) {
        // A record is valid when status is null or "C" and enable is null or "1": status "B" gives
        // false, while status null with enable "1" gives true.
        if (status != null && !"C".equals(status)) {
            return false;
        }
        if (enable != null && !"1".equals(enable)) {
            return false;
        }
        return true;
    }

    /**
     * 获取转换的基础数据类型
     * @param modelId
     * @param mappings
     * @return
     */
    private Set<String> getBaseDataType(long modelId, Map<Long, BaseDataConfig> mappings) {
        // With a model id whose config exists, only that model's types are returned; with model 0
        // or an unknown model, the types of all loaded configs are unioned.
        if (mappings == null || mappings.isEmpty()) {
            return Sets.newHashSet();
        }
        Set<String> baseDataType = new HashSet<>(16);
        if(modelId != 0L && mappings.get(modelId) != null)
        {
        	return mappings.get(modelId).getBaseDataType();
        }
        mappings.values().forEach(c -> baseDataType.addAll(c.getBaseDataType()));
        return baseDataType;
    }

    /**
     * 重置同步成功的状态
     * @param ids
     */
    private void resetStatus(Set<Long> ids) {
        // Sets fstatus '0' on the entry rows of every model for the given staging ids, making the
        // rows eligible again in importBaseData; the caller passes only non-empty sets.
        SQLBuilder4RDB sqlBuilder = new SQLBuilder4RDB();
        sqlBuilder.append("update t_bcm_bdimportentry set fstatus = '0' where ").in("fid", ids);
        DB.execute(BCMConstant.DBROUTE, sqlBuilder.getSQL(), sqlBuilder.getParams());
    }

    /**
     * 按字段映射把源基础数据的属性设置到成员上
     * @param member
     * @param baseDataType
     * @param sourceMember
     */
    public static void setBaseDataAttribute(long modelId, long dimension, Map<String, String> fieldMapping, DynamicObject member, String baseDataType, DynamicObject sourceMember) {
        // Only source fields present on the source record's type are copied; a combo gives its
        // localized label, a reference gives number and name, an admin division gives the number
        // and name of its id, and anything else its string value; an exception is logged and ends
        // the loop, so mappings after the failing one are not applied.
        if (fieldMapping == null || fieldMapping.isEmpty() || sourceMember == null)
            return;
        try {
            fieldMapping.forEach((source,target)->{
                    if (sourceMember.getDynamicObjectType().getProperties().containsKey(source)) {
                        DynamicProperty property = sourceMember.getDynamicObjectType().getProperty(source);
                        String number = "";
                        String name = "";
                        if (property instanceof ComboProp) {
                            ComboProp combo = (ComboProp) property;
                            name = getComboMap(baseDataType, combo).get(sourceMember.getString(source));
                        } else if (sourceMember.get(source) instanceof DynamicObject) {
                            DynamicObject obj = (DynamicObject) sourceMember.get(source);
                            number = obj.getString("number");
                            name = obj.getString("name");
                        } else if(property instanceof AdminDivisionProp) {
                            String adminId = sourceMember.getString(source);
                            if(StringUtils.isNotEmpty(adminId)) {
                                Pair<String, String> fieldAdminDivisionPair = getFieldAdminDivision(adminId);
                                if(fieldAdminDivisionPair != null) {
                                    number = fieldAdminDivisionPair.p1;
                                    name = fieldAdminDivisionPair.p2;
                                }
                            }
                        }else {
                            name = sourceMember.getString(source);
                        }
                        
                        // Targets starting with dpropertyid get the id of a defined property
                        // value, 0 when none matches; other targets are set only when the name is
                        // non-empty, so an empty value never clears the member's field.
                        if (target.startsWith("dpropertyid")) {
                            long propertyId = getPropertyId(modelId, dimension, target, number, name);
                            member.set(target, propertyId);
                        } else if (StringUtils.isNotEmpty(name)) {
                            member.set(target, name);
                        }
                    }
            });
        } catch (Exception ex) {
            log.error(ThrowableHelper.toString(ex));
        }
    }

    /**
     * 根据行政区划ID获取编码和名称
     */

    public static Pair<String , String> getFieldAdminDivision(String adminId){
        // Returns null when the id is not among the loaded admin divisions, and the caller then
        // leaves number and name empty.
        Map<String, Pair<String, String>> allBdAdminDivisionMap = getAllBdAdminDivision() ;
        return allBdAdminDivisionMap.get(adminId) ;

    }

    public static Map<String, Pair<String, String>> getAllBdAdminDivision(){
        // All admin divisions are read once per thread and keyed by id as a string, matching the
        // string value read from the source field.
        return (Map<String, Pair<String, String>>) ThreadCache.get("adminDivision_all" , () ->{
            Map<String, Pair<String, String>> adminDivisionInfoMap = new HashMap<>(16) ;
            DynamicObjectCollection bdAdminDivisionInfo = QueryServiceHelper.query("bd_admindivision", "id,number,name", QFilter.of("1 = 1").toArray(), "id asc");
            for(DynamicObject record : bdAdminDivisionInfo ){
                adminDivisionInfoMap.put(record.getString("id") , Pair.onePair(record.getString("number") , record.getString("name")));
            }
            return adminDivisionInfoMap ;
        });
    }

    /**
     * 获取枚举选项
     * @param dataType
     * @param combo
     * @return
     */
    private static Map<String,String> getComboMap(String dataType, ComboProp combo) {
        // Cached per thread by data type and property name; maps each combo value to its localized
        // label, so an unknown value yields a null name.
        return (Map<String,String>)ThreadCache.get(dataType + "_" + combo.getName(), () -> {
            Map<String,String> comboMap = new HashMap<>(16);
            combo.getComboItems().forEach(c -> {
                comboMap.put(c.getValue(), c.getName().getLocaleValue());
            });
            return comboMap;
        });
    }
    
    /**
     * 根据属性值读取ID
     * @param modelId 模型ID
     * @param dimension 维度ID
     * @param fieldName 属性字段
     * @param number 属性值编码
     * @param name 属性值名称
     * @return
     */
    public static long getPropertyId(long modelId, long dimension, String fieldName, String number, String name) {
        // The cache key joins every argument, so the same number and name for another field or
        // dimension is looked up separately; the number is tried first, then the name, and 0 is
        // returned when both are empty or neither matches.
        return (Long) ThreadCache.get(modelId + "_" + dimension + "_" + fieldName + "_"+ number + "_"+ name, () -> {
            if (StringUtils.isNotEmpty(number)) {
                // Scans all defined property value nodes of the model for the first one in the
                // given dimension whose property.propertyn equals the field name and whose number
                // matches.
                Optional<IDNumberTreeNode> nodeByNumber = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", modelId).values()
                        .stream().filter(f -> f.getDimId() == dimension && fieldName.equals(f.getProperty("property.propertyn")) && f.getNumber().equals(number)).findFirst();
                if (nodeByNumber.isPresent()) {
                    return nodeByNumber.get().getId();
                }
            }
            if (StringUtils.isNotEmpty(name)) {
                Optional<IDNumberTreeNode> nodeByName =MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", modelId).values().stream()
                        .filter(f -> f.getDimId() == dimension  && fieldName.equals(f.getProperty("property.propertyn")) && f.getName().equals(name)).findFirst();
                if (nodeByName.isPresent()) {
                    return nodeByName.get().getId();
                }
            }
            return 0L;
        });
    }
}
