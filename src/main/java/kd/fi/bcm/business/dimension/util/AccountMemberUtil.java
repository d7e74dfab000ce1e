/*
 * Reads, caches and maintains the per-dimension member lists an account member allows.
 * getAccountDimValMap follows a shared account to its base through loadAccount, parses each dm_val
 * entry and resolves its ids and scopes to member ids. The cached variants store that map as JSON
 * under a model-and-account key in the page or application cache, and fromJson rebuilds it.
 * updateDimMapMember and rmvAccDimValMapGlobalCache keep stored mappings and cached copies current
 * after members are deleted or accounts saved.
 */
package kd.fi.bcm.business.dimension.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.bos.form.IPageCache;

/**
 * The dimension mapping of account members (科目维度有效性): an account member
 * (bcm_accountmembertree) keeps, in its entry dm_entry, per dimension (dm_dim) the members that
 * may go with the account, as a JSON list in dm_val of {id, pid, scope, number, name}. The
 * dimensions that can be mapped are the fixed ones of dimMapNumbers and every dimension mapped
 * to a field (user-defined dimensions).
 */
public final class AccountMemberUtil {

    /** The fixed dimensions an account may map. */
    public static final List<String> dimMapNumbers = Collections.unmodifiableList(
            Arrays.asList("InternalCompany", "ChangeType", "AuditTrail", "MultiGAAP", "DataSort"));

    /** The member entities of the dimensions an account may map. */
    public static final Set<String> dimMapEntityIds = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "bcm_icmembertree", "bcm_changetypemembertree", "bcm_audittrialmembertree", "bcm_multigaapmembertree",
            "bcm_datasortmembertree", "bcm_userdefinedmembertree")));

    /**
     * Entity whose rows hold dm_entry; also the first entity allowAddNew searches.
     */
    private static final String ACCOUNT_ENTITY = "bcm_accountmembertree";

    /**
     * Cache keys are this prefix + modelId + "_" + accountId; a null account puts the text null in
     * the key.
     */
    private static final String CACHE_PREFIX = "bcm_accdimvalmap_";

    private AccountMemberUtil() {
    }

    /**
     * Dimension number to the ids of the members the account allows (scopes expanded); empty
     * when the account maps nothing.
     */
    public static Map<String, Set<Long>> getAccountDimValMap(Long accountId, long modelId) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        if (accountId == null || accountId == 0L) {
            return result;
        }
        // For a shared account this is its base member's row, so a share allows what its base
        // allows.
        DynamicObject account = loadAccount(accountId, modelId);
        if (account == null) {
            return result;
        }
        DynamicObjectCollection entries = account.getDynamicObjectCollection("dm_entry");
        if (entries == null) {
            return result;
        }
        for (DynamicObject entry : entries) {
            DynamicObject dim = entry.getDynamicObject("dm_dim");
            String val = entry.getString("dm_val");
            if (dim == null || StringUtils.isEmpty(val)) {
                continue;
            }
            String memberEntity = dim.getString("membermodel");
            Map<Long, Integer> scopes = new HashMap<>(8);
            // Id and scope are read through toString, so numbers and numeric text both parse. An
            // item without id is skipped, a missing scope counts as 10, and a repeated id keeps
            // its last scope. Non-numeric text throws NumberFormatException.
            for (Object o : SerializationUtils.fromJsonStringToList(val, Map.class)) {
                Map<?, ?> item = (Map<?, ?>) o;
                Object id = item.get("id");
                Object scope = item.get("scope");
                if (id != null) {
                    scopes.put(Long.parseLong(id.toString()), scope == null ? 10 : Integer.parseInt(scope.toString()));
                }
            }
            // A dimension whose items give no ids gets no key. Only user-defined members are
            // resolved within the entry's dimension id; others pass null. Two entries with the
            // same dimension number leave the later result.
            if (!scopes.isEmpty()) {
                result.put(dim.getString("number"), new LinkedHashSet<>(DimensionScope.resolve(memberEntity, modelId,
                        "bcm_userdefinedmembertree".equals(memberEntity) ? dim.getLong("id") : null, scopes)));
            }
        }
        return result;
    }

    /** As getAccountDimValMap, kept in the page cache when one is given. */
    public static Map<String, Set<Long>> getAccountDimValMapWithCache(Long accountId, long modelId, IPageCache pageCache) {
        if (pageCache == null) {
            return getAccountDimValMapWithGlobalCache(accountId, modelId);
        }
        // Same key as the application cache, but rmvAccDimValMapGlobalCache never clears these
        // entries, so a page keeps the mapping it first read; an empty map is stored too and not
        // recomputed.
        String key = CACHE_PREFIX + modelId + "_" + accountId;
        String cached = pageCache.get(key);
        if (cached != null) {
            return fromJson(cached);
        }
        Map<String, Set<Long>> map = getAccountDimValMap(accountId, modelId);
        pageCache.put(key, SerializationUtils.toJsonString(map));
        return map;
    }

    /** As getAccountDimValMap, kept in the application cache until the account's mapping is saved. */
    public static Map<String, Set<Long>> getAccountDimValMapWithGlobalCache(Long accountId, long modelId) {
        String key = CACHE_PREFIX + modelId + "_" + accountId;
        // A hit, even of an empty map, is returned without reading the account; the entry stays
        // until rmvAccDimValMapGlobalCache removes it.
        String cached = AppCacheServiceHelper.get(key);
        if (cached != null) {
            return fromJson(cached);
        }
        Map<String, Set<Long>> map = getAccountDimValMap(accountId, modelId);
        AppCacheServiceHelper.put(key, SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * Dimension number to the numbers of the members the account allows, leaving out members
     * that have children (only members data can be kept on).
     */
    public static Map<String, Set<String>> getNoParentAccountDimValNumberMapWithGlobalCache(Long accountId, long modelId) {
        Map<String, Set<String>> result = new HashMap<>(8);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Built on the cached id map, so it is only as fresh as that cache; the member entity is
        // looked up again for each id.
        getAccountDimValMapWithGlobalCache(accountId, modelId).forEach((dimNumber, ids) -> {
            Set<String> numbers = new LinkedHashSet<>(ids.size());
            for (Long id : ids) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, entityOfDim(modelId, dimNumber), id);
                // NotFoundTreeNode marks an unknown id and is skipped like null. A dimension whose
                // allowed members all have children still gets a key with an empty set.
                if (node != null && node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf()) {
                    numbers.add(node.getNumber());
                }
            }
            result.put(dimNumber, numbers);
        });
        return result;
    }

    /** Forgets the cached mapping of the account and of its shared members (after it was saved). */
    public static void rmvAccDimValMapGlobalCache(Long accountId, long modelId) {
        // The account's own key is removed even for a null id; the query for its shares needs a
        // real id.
        AppCacheServiceHelper.remove(CACHE_PREFIX + modelId + "_" + accountId);
        if (accountId == null) {
            return;
        }
        // Shares of the account are cached under their own ids but resolve to this account's
        // mapping through loadAccount, so their entries go stale with it.
        for (DynamicObject share : QueryServiceHelper.query(ACCOUNT_ENTITY, "id",
                new QFilter[]{new QFilter("copyfrom", "=", accountId)})) {
            AppCacheServiceHelper.remove(CACHE_PREFIX + modelId + "_" + share.getLong("id"));
        }
    }

    /** The ids of all the ancestors of the members (the members themselves left out). */
    public static Set<Long> getAllParentIds(String dimNumber, Collection<Long> memberIds, long modelId) {
        Set<Long> result = new LinkedHashSet<>(16);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String entity = entityOfDim(modelId, dimNumber);
        for (Long id : memberIds) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, entity, id);
            if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            // Climbs up to and including the root. An ancestor shared by several members is added
            // once, in first-seen order, and ids not found are skipped.
            for (IDNumberTreeNode p = node.getParent(); p != null; p = p.getParent()) {
                result.add(p.getId());
            }
        }
        return result;
    }

    /**
     * Takes the deleted members of the dimension out of every account's mapping of it.
     */
    public static void updateDimMapMember(Collection<?> deletedMemberIds, long dimensionId, long modelId) {
        if (deletedMemberIds == null || deletedMemberIds.isEmpty()) {
            return;
        }
        Set<String> deleted = new HashSet<>(deletedMemberIds.size());
        // Ids are compared as text, so Long, Integer or String ids match the JSON ids whatever
        // type those parse to.
        deletedMemberIds.forEach(id -> deleted.add(String.valueOf(id)));
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject account : BusinessDataServiceHelper.load(ACCOUNT_ENTITY, "id,dm_entry.dm_dim,dm_entry.dm_val",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            boolean dirty = false;
            DynamicObjectCollection entries = account.getDynamicObjectCollection("dm_entry");
            if (entries == null) {
                continue;
            }
            for (DynamicObject entry : entries) {
                DynamicObject dim = entry.getDynamicObject("dm_dim");
                String val = entry.getString("dm_val");
                // Only entries mapping the given dimension are touched; items without an id are
                // always kept.
                if (dim == null || dim.getLong("id") != dimensionId || StringUtils.isEmpty(val)) {
                    continue;
                }
                List<Object> kept = new ArrayList<>();
                List<?> items = SerializationUtils.fromJsonStringToList(val, Map.class);
                for (Object o : items) {
                    Object id = ((Map<?, ?>) o).get("id");
                    if (id == null || !deleted.contains(id.toString())) {
                        kept.add(o);
                    }
                }
                if (kept.size() != items.size()) {
                    // An entry emptied of every item gets an empty dm_val, which
                    // getAccountDimValMap skips, so that dimension drops out of the account's map.
                    entry.set("dm_val", kept.isEmpty() ? "" : SerializationUtils.toJsonString(kept));
                    dirty = true;
                }
            }
            if (dirty) {
                changed.add(account);
                // Cached copies of the account and of its shares are dropped; all changed accounts
                // are then saved in one call.
                rmvAccDimValMapGlobalCache(account.getLong("id"), modelId);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Whether a member may be added below ("baritemaddsub") or beside (any other key) the
     * selected member: not below a shared member, not beside the dimension's root member.
     */
    public static boolean allowAddNew(String key, String selectMemberId, String modelId) {
        // No selection, an id that is not a number, or an id found in none of the three entities
        // allows the action.
        if (StringUtils.isEmpty(selectMemberId)) {
            return true;
        }
        long memberId;
        try {
            memberId = Long.parseLong(selectMemberId);
        } catch (NumberFormatException e) {
            return true;
        }
        DynamicObject member = null;
        // Entities are tried in this order and the first row found is used.
        for (String entity : new String[]{ACCOUNT_ENTITY, "bcm_entitymembertree", "bcm_userdefinedmembertree"}) {
            member = QueryServiceHelper.queryOne(entity, "id,storagetype,parent", new QFilter[]{new QFilter("id", "=", memberId)});
            if (member != null) {
                break;
            }
        }
        if (member == null) {
            return true;
        }
        if ("baritemaddsub".equals(key)) {
            // With baritemaddsub only a shared member refuses. With any other key only a member
            // whose parent is 0 refuses, so a stored member with parent 0 allows adding below but
            // not beside.
            return !StorageTypeEnum.SHARE.index.equals(member.getString("storagetype"));
        }
        return member.getLong("parent") != 0L;
    }

    private static DynamicObject loadAccount(long accountId, long modelId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ACCOUNT_ENTITY, "id,storagetype,copyfrom,dm_entry.dm_dim,dm_entry.dm_val",
                new QFilter[]{new QFilter("id", "=", accountId)});
        if (rows.length == 0) {
            return null;
        }
        DynamicObject account = rows[0];
        // a shared account member maps what its base member maps
        if (StorageTypeEnum.SHARE.index.equals(account.getString("storagetype")) && account.get("copyfrom") != null) {
            Object base = account.get("copyfrom");
            // copyfrom may come back as a referenced row or a plain value, so the id is taken from
            // either form.
            long baseId = base instanceof DynamicObject ? ((DynamicObject) base).getLong("id") : Long.parseLong(base.toString());
            // A base id of 0, or of the account itself, ends the lookup at this row; otherwise
            // copyfrom is followed until a row that is not a share.
            if (baseId != 0L && baseId != accountId) {
                return loadAccount(baseId, modelId);
            }
        }
        return account;
    }

    private static String entityOfDim(long modelId, String dimNumber) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        // Null when the model has no dimension of that number.
        return dim == null ? null : dim.getString("membermodel");
    }

    private static Map<String, Set<Long>> fromJson(String json) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        Map<?, ?> raw = SerializationUtils.fromJsonString(json, Map.class);
        raw.forEach((k, v) -> {
            Set<Long> ids = new LinkedHashSet<>();
            // A value that is not a collection becomes an empty set under its key; each element is
            // parsed from its text into a Long.
            if (v instanceof Collection) {
                for (Object o : (Collection<?>) v) {
                    ids.add(Long.parseLong(o.toString()));
                }
            }
            result.put(k.toString(), ids);
        });
        return result;
    }
}
