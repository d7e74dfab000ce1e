/*
 * Returns the members of one dimension to an Excel caller, split into batches when there are many.
 * execute reads the request map, looks up the dimension's member entity and system flag, then gets
 * the member IDs sorted ascending. Those IDs come from a fresh query or from the app cache, under
 * a key handed back by an earlier call. It slices one batch of IDs and loads full rows for only
 * that slice. The ID list is cached as a comma-joined string, so each later batch request pages
 * through the same ordering instead of querying again. Every return goes through buildResult, so
 * the map always carries members, cacheKey, batchIndex and totalCount.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.DimMember;

import org.apache.commons.lang3.StringUtils;

public class ExcelDimMemberAction {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExcelDimMemberAction.class);

    /**
     * Keys are this prefix plus user, model, dimension and the current millisecond, joined by '#'.
     */
    private static final String CACHE_KEY_PREFIX = "bcm_getMembers_ids#";
    /**
     * Cached ID lists live 1800 seconds (30 minutes); a later request with an expired key falls
     * into the rebuild branch of execute.
     */
    private static final int CACHE_TTL_SECONDS = 1800;

    /**
     * Request parameters. Besides the keys read in execute, buildMemberFilters reads modifyTime at
     * query time, so this map is consulted after construction too.
     */
    private final Map<String, Object> param;

    public ExcelDimMemberAction(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * 执行获取成员逻辑
     *
     * @return Map 包含 members(List<AbstractDimMember>), cacheKey(String), batchIndex(int), totalCount(int)
     */
    public Map<String, Object> execute() {
        long modelId = LongUtil.toLong(param.get("modelId"));
        long dimensionId = LongUtil.toLong(param.get("dimensionId"));
        // batchSize and batchIndex must be Number instances when present; batchSize defaults to
        // 2000 and batchIndex to 0.
        int batchSize = param.containsKey("batchSize") ? ((Number) param.get("batchSize")).intValue() : 2000;
        int batchIndex = param.containsKey("batchIndex") ? ((Number) param.get("batchIndex")).intValue() : 0;
        String inputCacheKey = param.containsKey("cacheKey") ? (String) param.get("cacheKey") : null;

        // 查询维度信息
        DimInfo dimInfo = queryDimInfo(modelId, dimensionId);
        // An unknown model/dimension pair yields an empty member list with totalCount 0 and no
        // cache key.
        if (dimInfo == null) {
            log.warn(String.format("getMembers: dimension not found, modelId=%s, dimensionId=%s",
                    modelId, dimensionId));
            return buildResult(Collections.emptyList(), null, batchIndex, 0);
        }

        // 获取或构建 ID 列表
        List<Long> allIds;
        String cacheKey;

        // A caller paging through a large dimension passes back the cacheKey from its previous
        // response.
        if (StringUtils.isNotEmpty(inputCacheKey)) {
            // 尝试从缓存获取
            allIds = getIdsFromCache(inputCacheKey);
            cacheKey = inputCacheKey;
            if (allIds == null) {
                // 缓存过期，重新查询并缓存
                log.warn(String.format("getMembers: cache expired, rebuild. cacheKey=%s", inputCacheKey));
                allIds = queryAllMemberIds(modelId, dimensionId, dimInfo.isSysDimension, dimInfo.memberModel);
                // On expiry the IDs are requeried and stored under a brand-new key, so the
                // returned cacheKey can differ from the one sent in; the caller must use the
                // returned one.
                cacheKey = putIdsToCache(modelId, dimensionId, allIds);
            }
        } else {
            // 首次请求，查询 ID 列表
            allIds = queryAllMemberIds(modelId, dimensionId, dimInfo.isSysDimension, dimInfo.memberModel);
            int totalCount = allIds.size();

            // 校验一批是否足够
            if (totalCount <= batchSize) {
                // 一批够用，直接返回全部数据，cacheKey 为空
                List<AbstractDimMember> members = queryMembersByIds(allIds, dimInfo.memberModel, dimInfo.isSysDimension, dimensionId);
                return buildResult(members, null, 0, totalCount);
            }

            // 一批不够，缓存 ID 列表供后续分批
            cacheKey = putIdsToCache(modelId, dimensionId, allIds);
        }

        // 分批查询数据
        int totalCount = allIds.size();
        // Ceiling division: 4500 IDs at 2000 per batch gives (4500 + 1999) / 2000 = 3 batches.
        int totalBatch = (totalCount + batchSize - 1) / batchSize;

        // 矫正 batchIndex 范围
        if (batchIndex < 0) {
            batchIndex = 0;
        }
        // An out-of-range index is pulled back to the last batch. If the cached list is empty,
        // totalBatch is 0 and the index becomes 0, giving an empty slice.
        if (batchIndex >= totalBatch) {
            batchIndex = Math.max(totalBatch - 1, 0);
        }

        // With batchIndex 2, batchSize 2000 and 4500 IDs, the slice is [4000, 4500), so the last
        // batch holds 500 IDs.
        int fromIndex = batchIndex * batchSize;
        int toIndex = Math.min(fromIndex + batchSize, totalCount);
        List<Long> batchIds = allIds.subList(fromIndex, toIndex);

        List<AbstractDimMember> members = queryMembersByIds(batchIds, dimInfo.memberModel, dimInfo.isSysDimension, dimensionId);
        return buildResult(members, cacheKey, batchIndex, totalCount);
    }

    /**
     * 查询维度信息
     */
    private DimInfo queryDimInfo(long modelId, long dimensionId) {
        QFilter[] filters = new QFilter[]{
                new QFilter("model_id", "=", modelId),
                new QFilter("id", "=", dimensionId)
        };
        // Only membermodel and issysdimension are used; membermodel names the entity that the
        // member queries run against.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel,issysdimension", filters);
        if (dim == null) {
            return null;
        }
        DimInfo info = new DimInfo();
        info.memberModel = dim.getString("membermodel");
        info.isSysDimension = dim.getBoolean("issysdimension");
        return info;
    }

    /**
     * 查询所有成员 ID
     */
    private List<Long> queryAllMemberIds(long modelId, long dimensionId, boolean isSysDimension, String memberModel) {
        List<QFilter> filters = buildMemberFilters(modelId, dimensionId, isSysDimension);
        // Sorting by id keeps batch boundaries identical between the first request and the cached
        // follow-ups.
        DynamicObjectCollection result = QueryServiceHelper.query(memberModel, "id",
                filters.toArray(new QFilter[0]), "id asc");
        List<Long> ids = new ArrayList<>(result.size());
        for (DynamicObject row : result) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 构建成员查询过滤条件
     */
    private List<QFilter> buildMemberFilters(long modelId, long dimensionId, boolean isSysDimension) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("model_id", "=", modelId));
        // System dimensions are filtered by model only, with no dimension_id condition.
        if (!isSysDimension) {
            filters.add(new QFilter("dimension_id", "=", dimensionId));
        }
        // 增量更新时间过滤
        if (param.containsKey("modifyTime")) {
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date modifyTime = format.parse(param.get("modifyTime").toString());
                filters.add(new QFilter("modifytime", ">", modifyTime));
            } catch (ParseException e) {
                log.error("getMembers: parse modifyTime error, param=" + param.get("modifyTime"), e);
            }
        }
        return filters;
    }

    /**
     * 根据 ID 列表查询成员完整数据
     */
    private List<AbstractDimMember> queryMembersByIds(List<Long> ids, String memberModel,
                                                      boolean isSysDimension, long dimensionId) {
        // Guards the empty slice from execute, so no IN query is issued with an empty list.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }

        // hasDataType records whether datatype was added to the select list, which decides below
        // whether it is read from each row.
        boolean hasDataType = false;
        String selectFields = "id,number,name,isleaf,level,parent_id,modifytime,dpropertyid1.id,longnumber,dseq,storagetype";
        if (!isSysDimension) {
            hasDataType = true;
            selectFields += ",datatype,enumitem";
        }

        // The entity member model replaces the whole field list with one that adds consolidation
        // scheme and currency number.
        if ("bcm_entitymembertree".equals(memberModel)) {
            selectFields = "id,number,name,isleaf,level,parent_id,modifytime,dpropertyid1.id,longnumber,dseq,cslscheme.id,currency.number,storagetype";
        }

        // b marks every model except currency and process as having a copyfrom reference; it is
        // used both here and when filling each member.
        boolean b = !"bcm_currencymembertree".equals(memberModel)
                && !"bcm_processmembertree".equals(memberModel);
        if (b) {
            selectFields += ",copyfrom.id";
        }

        // Scene, account and change-type models read datatype and enumitem regardless of the
        // system flag.
        if ("bcm_scenemembertree".equals(memberModel)
                || "bcm_accountmembertree".equals(memberModel)
                || "bcm_changetypemembertree".equals(memberModel)) {
            hasDataType = true;
            selectFields += ",datatype,enumitem";
        }

        // The data-sort model has datatype but no enumitem, which is why enumitem reading is
        // skipped for it below.
        if ("bcm_datasortmembertree".equals(memberModel)) {
            hasDataType = true;
            selectFields += ",datatype";
        }

        if ("bcm_audittrialmembertree".equals(memberModel)) {
            selectFields += ",datasource";
        }

        // One IN query per batch; the batch path passes at most batchSize IDs, while the
        // single-batch path passes the whole list.
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection memberDatas = QueryServiceHelper.query(memberModel, selectFields,
                new QFilter[]{idFilter}, "id asc");

        List<AbstractDimMember> members = new ArrayList<>(memberDatas.size());
        boolean finalHasDataType = hasDataType;
        for (DynamicObject memberRow : memberDatas) {
            AbstractDimMember member = new DimMember();
            member.setId(memberRow.getLong("id"));
            member.setNumber(memberRow.getString("number"));
            member.setName(memberRow.getString("name"));
            member.setIsLeaf(memberRow.getBoolean("isleaf"));
            member.setLevel(memberRow.getInt("level"));
            member.setParentId(memberRow.getLong("parent_id"));
            member.setModifyTime(memberRow.getDate("modifytime"));
            member.setPropertyId(memberRow.getLong("dpropertyid1.id"));
            member.setLongNumber(memberRow.getString("longnumber"));
            member.setStorageType(memberRow.getInt("storagetype"));
            member.setDseq(memberRow.getLong("dseq"));
            member.setDimensionId(dimensionId);

            // Fields requested only for a specific model are read only when that model is active,
            // matching the select list built above.
            if ("bcm_entitymembertree".equals(memberModel)) {
                member.setSchemeId(memberRow.getLong("cslscheme.id"));
                member.setCurrencyNumber(memberRow.getString("currency.number"));
            }

            if (b) {
                member.setCopyFrom(memberRow.getLong("copyfrom.id"));
            }

            if (finalHasDataType) {
                if (!"bcm_datasortmembertree".equals(memberModel)) {
                    member.setEnumItemId(memberRow.getLong("enumitem"));
                }
                String dataType = memberRow.getString("datatype");
                // A missing or empty datatype is normalised to "0", the same value used when
                // datatype was not selected at all.
                member.setDataType(StringUtils.isEmpty(dataType) ? "0" : dataType);
            } else {
                member.setDataType("0");
            }

            if ("bcm_audittrialmembertree".equals(memberModel)) {
                // atSourceFrom is left unset when datasource is empty.
                if (!StringUtils.isEmpty(memberRow.getString("datasource"))) {
                    member.setAtSourceFrom(memberRow.getString("datasource"));
                }
            }
            members.add(member);
        }
        return members;
    }

    /**
     * 将 ID 列表写入缓存
     *
     * @param modelId     模型 ID
     * @param dimensionId 维度 ID
     * @param ids         ID 列表
     * @return cacheKey
     */
    private String putIdsToCache( long modelId, long dimensionId, List<Long> ids) {
        long userId = RequestContext.get().getCurrUserId();
        // Because the timestamp is part of the key, each put creates a new entry rather than
        // overwriting an earlier list for the same user and dimension.
        String cacheKey = CACHE_KEY_PREFIX + userId + "#" + modelId + "#" + dimensionId + "#" + System.currentTimeMillis();
        // IDs are stored as one comma-separated string in ascending order, e.g. "101,102,105".
        String idsStr = ids.stream().map(String::valueOf).collect(Collectors.joining(","));
        AppCacheServiceHelper.put(cacheKey, idsStr, CACHE_TTL_SECONDS);
        log.info(String.format("getMembers: cache ids, cacheKey=%s, count=%d", cacheKey, ids.size()));
        return cacheKey;
    }

    /**
     * 从缓存获取 ID 列表
     *
     * @param cacheKey 缓存键
     * @return ID 列表，如果缓存不存在返回 null
     */
    private List<Long> getIdsFromCache( String cacheKey) {
        String idsStr = AppCacheServiceHelper.getString(cacheKey);
        // A missing entry and an empty string both return null, so execute treats both the same as
        // expiry and rebuilds.
        if (StringUtils.isEmpty(idsStr)) {
            return null;
        }
        String[] parts = idsStr.split(",");
        List<Long> ids = new ArrayList<>(parts.length);
        for (String part : parts) {
            // Empty fragments are skipped; any other non-numeric fragment would make
            // Long.parseLong throw.
            if (StringUtils.isNotEmpty(part)) {
                ids.add(Long.parseLong(part));
            }
        }
        return ids;
    }

    /**
     * 构建返回结果
     *
     * @param members    成员列表
     * @param cacheKey   缓存键，不需要分批时为 null
     * @param batchIndex 当前批次索引
     * @param totalCount 总记录数
     * @return 结果 Map
     */
    private Map<String, Object> buildResult(List<AbstractDimMember> members, String cacheKey,
                                            int batchIndex, int totalCount) {
        // cacheKey is null when no batching was needed or the dimension was not found.
        Map<String, Object> result = new HashMap<>(6);
        result.put("members", members);
        result.put("cacheKey", cacheKey);
        result.put("batchIndex", batchIndex);
        result.put("totalCount", totalCount);
        return result;
    }

    /**
     * 维度信息内部类
     */
    private static class DimInfo {
        String memberModel;
        boolean isSysDimension;
    }
}
