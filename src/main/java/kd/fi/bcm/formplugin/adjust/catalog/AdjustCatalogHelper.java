/*
 * Turns the member scope set on an adjustment catalog into account number sets, account id query
 * filters and per-row dimension-member sets for an adjustment model. The catalog id comes from the
 * model's template catalog, or else from the model's root catalog. The catalog's scope rows are
 * loaded from bcm_adjustcatalogscope and built into per-dimension scopes. Those scopes are then
 * keyed by dimension number, or resolved to member numbers or ids for the model's scenario, year
 * and period. Each loader caches its result in the thread cache and as serialized bytes in the
 * page cache, and a catalog id of 0 gives empty or null results.
 */
package kd.fi.bcm.formplugin.adjust.catalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.adjust.model.scope.FilterCondition;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class AdjustCatalogHelper {

    /**
     * Marker stored under a filter cache key when the computed filter is null, so a later call
     * returns null without resolving the scope again.
     */
    private static final String NO_DATA_STR = "nodata";

    /**
     * Fixed-size list from Arrays.asList: entries can be read or replaced, but add or remove
     * throws UnsupportedOperationException.
     */
    public final static List<String> needCheckDimEntityList = Arrays.asList(
            "bcm_accountmembertree",
            "bcm_changetypemembertree",
            "bcm_audittrialmembertree",
            "bcm_mycompanymembertree",
            "bcm_icmembertree",
            "bcm_rulemembertree",
            "bcm_datasortmembertree",
            "bcm_userdefinedmembertree"
    );

    /**
     * Scope rows combine with AND: every row must have a non-empty Account scope, or the whole
     * result is empty. For example, rows resolving to {A1,A2} and {A2,A3} give {A1,A2,A3}, but if
     * one row has no Account scope the result is empty.
     */
    public static Set<String> getAccountNumbersByCatalog(IPageCache pageCache, AdjustModel adjustModel) {
        Set<String> result = new HashSet<>(16);
        Long adjustCatalogId = getAdjustCatalogId(pageCache, adjustModel);
        if (adjustCatalogId != 0) {
            FilterCondition filterCondition = new FilterCondition();
            // Scope resolution depends on the model's scenario, year and period, passed in through
            // this version parameter.
            filterCondition.setICVersionParam(new VersionParam(adjustModel.getModelId(),adjustModel.getScenarioId(),adjustModel.getYearId(), adjustModel.getPeriodId()));
            List<Map<String, DimensionVersionScope>> configs = getAdjustCatalogScope(pageCache, adjustModel);
            for (Map<String, DimensionVersionScope> m : configs) {
                DimensionVersionScope memberScope = m.get("Account");
                if (memberScope == null || memberScope.isEmpty(filterCondition)) {
                    // A fresh empty set is returned, not the partly filled result, so accounts
                    // from earlier rows are dropped.
                    return new HashSet<>(16);
                } else {
                    result.addAll(memberScope.getResolveScopeMemNumSet(filterCondition));
                }
            }
        }
        return result;
    }

    /**
     * Returns null when there is no catalog or no usable Account scope, so callers must treat null
     * as "no catalog restriction or nothing to show" and not apply it blindly.
     */
    public static QFilter getAccountFilterByCatalog(IPageCache pageCache, AdjustModel adjustModel, boolean isLookUp) {
        Long adjustCatalogId = getAdjustCatalogId(pageCache, adjustModel);
        QFilter qFilter = null;
        if (adjustCatalogId == 0) {
            return qFilter;
        }
        // The boolean is appended as text, then the scenario, year and period ids, e.g. catalog 123
        // with isLookUp true starts with "getAccountFilterByCatalog_123true". Lookup and tree filters
        // are cached separately.
        String cacheKey = "getAccountFilterByCatalog_" + adjustCatalogId + isLookUp + "_" + adjustModel.getScenarioId() + "_" + adjustModel.getYearId() + "_" + adjustModel.getPeriodId();
        String qfStr = pageCache.getBigObject(cacheKey);
        // A cached marker means an earlier call for the same key produced no filter.
        if (NO_DATA_STR.equals(qfStr)) {
            return qFilter;
        }
        if (StringUtils.isNotEmpty(qfStr)) {
            // Cached filters are stored as serialized bytes and rebuilt here rather than
            // recomputed.
            return (QFilter) ObjectSerialUtil.deSerializedBytes(qfStr);
        }
        List<Map<String, Set<Long>>> configs = getAdjustCatalogScopeId(pageCache, adjustModel);
        Set<Long> accountIds = new HashSet<>(16);
        for (Map<String, Set<Long>> m : configs) {
            Set<Long> members = m.get("Account");
            // As in getAccountNumbersByCatalog, one row without account members empties the
            // result, and the marker is cached for this key.
            if (members == null || members.isEmpty()) {
                pageCache.put(cacheKey, NO_DATA_STR);
                return qFilter;
            } else {
                accountIds.addAll(members);
            }
        }
        if (!accountIds.isEmpty()) {
            //查询账户的父节点形成filter
            if (isLookUp) {
                qFilter = new QFilter("id", "in", accountIds);
            } else {
                Set<Long> allParentIds = AccountMemberUtil.getAllParentIds("Account", accountIds, adjustModel.getModelId());
                allParentIds.addAll(accountIds);
                qFilter = new QFilter("id", "in", allParentIds);
            }
        }
        // Null is stored as the marker too, which covers a catalog with no scope rows, where
        // accountIds stays empty.
        pageCache.putBigObject(cacheKey, qFilter == null ? NO_DATA_STR : ObjectSerialUtil.toByteSerialized(qFilter));
        return qFilter;
    }


    /**
     * Keeps the scope rows that accept every given dimension member, then resolves each kept row
     * to member number sets. A dimension with no scope in a row does not restrict that row. For
     * example, {Entity: E1, Account: A1} passes a row that has only an Account scope containing
     * A1.
     */
    public static List<Map<String, Set<String>>> filterConfigByDimMember(IPageCache pageCache, AdjustModel adjustModel, Map<String, String> dimMemberMap) {
        List<Map<String, DimensionVersionScope>> catalogScope = getAdjustCatalogScope(pageCache, adjustModel);
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.setICVersionParam(new VersionParam(adjustModel.getModelId(),adjustModel.getScenarioId(),adjustModel.getYearId(), adjustModel.getPeriodId()));
        return catalogScope.stream().filter(config -> {
            // A lambda cannot reassign a local variable, so the pass flag is held in an
            // AtomicBoolean; once it is false, later dimensions are not checked.
            AtomicBoolean filterPass = new AtomicBoolean(true);
            dimMemberMap.forEach((dimNum, member) -> {
                if (filterPass.get()) {
                    DimensionVersionScope menberDs = config.get(dimNum);
                    if (menberDs != null) {
                        filterPass.set(filterPass.get() && menberDs.containsNum(filterCondition, member));
                    }
                }
            });
            return filterPass.get();
        }).map(memberMap -> {
            // Every dimension in a kept row is resolved, not just the ones named in dimMemberMap.
            return memberMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, p -> p.getValue().getResolveScopeMemNumSet(filterCondition)));
        }).collect(Collectors.toList());
    }

    /**
     * Same row filtering as the number-based variant, but callers pass member ids and get resolved
     * member id sets back.
     */
    public static List<Map<String, Set<Long>>> filterConfigByDimMemberId(IPageCache pageCache, AdjustModel adjustModel, Map<String, Long> dimMemberMap) {
        List<Map<String, DimensionVersionScope>> catalogScope = getAdjustCatalogScope(pageCache, adjustModel);
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.setICVersionParam(new VersionParam(adjustModel.getModelId(),adjustModel.getScenarioId(),adjustModel.getYearId(), adjustModel.getPeriodId()));
        return catalogScope.stream().filter(config -> {
            AtomicBoolean filterPass = new AtomicBoolean(true);
            dimMemberMap.forEach((dimNum, member) -> {
                if (filterPass.get()) {
                    DimensionVersionScope menberDs = config.get(dimNum);
                    if (menberDs != null) {
                        //此接口通过id过滤，而containsNum使用number参数，所以需要ID转number
                        filterPass.set(filterPass.get() && menberDs.containsNum(filterCondition, BcmThreadCache.findNodeById(MemberReader.findModelNumberById(adjustModel.getModelId()), dimNum, member).getNumber()));
                    }
                }
            });
            return filterPass.get();
        }).map(memberMap -> {
            return memberMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, p -> p.getValue().getResolveScopeMemIdSet(filterCondition)));
        }).collect(Collectors.toList());
    }

    /**
     * Filters rows that are already resolved, with the same rule: a dimension that is missing from
     * a row or has an empty set does not restrict it. For example, {Account: 7} passes a row with
     * Account {7,8} and a row with no Account, but not a row with Account {8}.
     */
    public static <T> List<Map<String, Set<T>>> filterConfigByDimMember(List<Map<String, Set<T>>> adjustCatalogScopes, Map<String, T> dimMemberMap) {
        return adjustCatalogScopes.stream().filter(config -> {
            AtomicBoolean filterPass = new AtomicBoolean(true);
            dimMemberMap.forEach((dimNum, member) -> {
                if (filterPass.get()) {
                    Set<T> menberSet = config.getOrDefault(dimNum, new HashSet<>(16));
                    if (!menberSet.isEmpty()) {
                        filterPass.set(filterPass.get() && menberSet.contains(member));
                    }
                }
            });
            return filterPass.get();
        }).collect(Collectors.toList());
    }

    /**
     * Gives the unresolved scope rows keyed by dimension number. The cache key holds only the
     * catalog id because scope resolution is left to the caller's FilterCondition.
     */
    public static List<Map<String, DimensionVersionScope>> getAdjustCatalogScope(IPageCache pageCache, AdjustModel adjustModel) {
        Long adjustCatalogId = getAdjustCatalogId(pageCache, adjustModel);
        String cachekey = "getAdjustCatalogScopeNum_" + adjustCatalogId;
        // The thread cache is checked first, then the page cache, and only then the database.
        return ThreadCache.get(cachekey, () -> {
            String adjustScopeStr = pageCache.getBigObject(cachekey);
            if (!StringUtils.isEmpty(adjustScopeStr)) {
                return (List<Map<String, DimensionVersionScope>>) ObjectSerialUtil.deSerializedBytes(adjustScopeStr);
            } else {
                List<Map<String, DimensionVersionScope>> result = new ArrayList<>(16);
                // Calls the private overload, which does its own caching keyed by catalog id and
                // Dimension objects.
                List<Map<Dimension, DimensionVersionScope>> adjustCatalogScopes = getAdjustCatalogScope(pageCache, adjustModel.getModelId(), adjustCatalogId);
                adjustCatalogScopes.forEach(map -> {
                    Map<String, DimensionVersionScope> scopeMap = new HashMap<>(16);
                    map.forEach((dimension, dimensionScope) -> {
                        scopeMap.put(dimension.getNumber(), dimensionScope);
                    });
                    result.add(scopeMap);
                });
                pageCache.putBigObject(cachekey, ObjectSerialUtil.toByteSerialized(result));
                return result;
            }
        });
    }

    /**
     * Resolves each row to member id sets, so the cache key also carries scenario, year and
     * period: the same catalog can resolve to different ids in another version.
     */
    public static List<Map<String, Set<Long>>> getAdjustCatalogScopeId(IPageCache pageCache, AdjustModel adjustModel) {
        Long adjustCatalogId = getAdjustCatalogId(pageCache, adjustModel);
        String cachekey = "getAdjustCatalogScopeId_" + adjustCatalogId + "_" + adjustModel.getScenarioId() + "_" + adjustModel.getYearId() + "_" + adjustModel.getPeriodId();
        return ThreadCache.get(cachekey, () -> {
            String adjustScopeStr = pageCache.getBigObject(cachekey);
            if (!StringUtils.isEmpty(adjustScopeStr)) {
                return (List<Map<String, Set<Long>>>) ObjectSerialUtil.deSerializedBytes(adjustScopeStr);
            } else {
                List<Map<Dimension, DimensionVersionScope>> adjustCatalogScopes = getAdjustCatalogScope(pageCache, adjustModel.getModelId(), adjustCatalogId);
                FilterCondition filterCondition = new FilterCondition();
                filterCondition.setICVersionParam(new VersionParam(adjustModel.getModelId(),adjustModel.getScenarioId(),adjustModel.getYearId(), adjustModel.getPeriodId()));
                List<Map<String, Set<Long>>> result = new ArrayList<>(16);
                adjustCatalogScopes.forEach(map -> {
                    Map<String, Set<Long>> scopeMap = new HashMap<>(16);
                    map.forEach((dimension, dimensionScope) -> {
                        scopeMap.put(dimension.getNumber(), dimensionScope.getResolveScopeMemIdSet(filterCondition));
                    });
                    result.add(scopeMap);
                });
                pageCache.putBigObject(cachekey, ObjectSerialUtil.toByteSerialized(result));
                return result;
            }
        });
    }

    /**
     * Each entry row becomes one map from Dimension to scope, built from its sub-rows grouped by
     * dimension id. Rows that give no dimension scope are dropped.
     */
    private static List<Map<Dimension, DimensionVersionScope>> getAdjustCatalogScope(IPageCache pageCache, Long modelId, Long adjustCatalogId) {
        List<Map<Dimension, DimensionVersionScope>> adjustCatalogScopes = new ArrayList<>(16);
        // LongUtil.toLong is used here because the id is checked before any loading takes place.
        if (LongUtil.toLong(adjustCatalogId) == 0) {
            return adjustCatalogScopes;
        }
        // The result is cached even when empty, so a catalog with no scope rows is not reloaded
        // within the session.
        String cachekey = "getAdjustCatalogScope" + adjustCatalogId;
        return ThreadCache.get(cachekey, () -> {
            String adjustScopeStr = pageCache.getBigObject(cachekey);
            if (!StringUtils.isEmpty(adjustScopeStr)) {
                return (List<Map<Dimension, DimensionVersionScope>>) ObjectSerialUtil.deSerializedBytes(adjustScopeStr);
            } else {
                DynamicObject adjustCatalog = BusinessDataServiceHelper.loadSingle(adjustCatalogId, "bcm_adjustcatalogscope");
                if (adjustCatalog != null) {
                    DynamicObjectCollection entryEntity = adjustCatalog.getDynamicObjectCollection("entryentity");
                    if (entryEntity != null && !entryEntity.isEmpty()) {
                        SchemeContext ctx = new SchemeContext(modelId);
                        for (DynamicObject entry : entryEntity) {
                            Map<Dimension, DimensionVersionScope> rowMap = new HashMap<>(16);
                            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
                            if (subEntryEntity != null && !subEntryEntity.isEmpty()) {
                                // Dimensions are taken from the model's scheme, so a sub-row whose
                                // dimension is not in that map is ignored.
                                ctx.getDimensionMap().forEach((dimId, dimension) -> {
                                    List<DynamicObject> deteils = subEntryEntity.stream().filter(subDyn -> dimId.equals(subDyn.getLong("dimension.id"))).collect(Collectors.toList());
                                    if (!deteils.isEmpty()) {
                                        DimensionVersionScope dimensionScope = new DimensionVersionScope(modelId, dimId);
                                        deteils.forEach(d -> {
                                            boolean isCus = "bcm_definedpropertyvalue".equals(d.getString("classtype"));
                                            // && binds tighter than ||, so a sub-row is skipped
                                            // only when it is not a custom property value, its
                                            // member number equals the dimension's own number or
                                            // "ICTotal", and its scope equals RangeEnum.VALUE_90.
                                            // Every other sub-row adds its member range.
                                            if (isCus || (!dimension.getNumber().equals(d.getString("member.number")) && !"ICTotal".equals(d.getString("member.number")) || d.getInt("scope") != RangeEnum.VALUE_90.getValue())) {
                                                dimensionScope.addSelectMemberRange(d.getLong("member.id"), d.getInt("scope"), ExceptEnum.APPLICABLE);
                                            }

                                        });
                                        // The scope is stored even if every sub-row was skipped,
                                        // which leaves an empty scope for that dimension.
                                        rowMap.put(dimension, dimensionScope);
                                    }
                                });
                            }
                            if (!rowMap.isEmpty()) {
                                adjustCatalogScopes.add(rowMap);
                            }
                        }
                    }
                }
                pageCache.putBigObject(cachekey, ObjectSerialUtil.toByteSerialized(adjustCatalogScopes));
                return adjustCatalogScopes;
            }
        });

    }

    /**
     * The thread cache key holds only the model id, so within one thread the first id worked out
     * for a model is returned for later calls on that model.
     */
    private static Long getAdjustCatalogId(IPageCache pageCache, AdjustModel adjustModel) {
        String cacheKey = "getAdjustRootCatalogId_" + adjustModel.getModelId();
        return ThreadCache.get(cacheKey, () -> {
            Long catalogId = LongUtil.toLong(adjustModel.getTemplatecatalog());
            // A model with no template catalog falls back to the model's root catalog, the one
            // numbered "root" with parent id 0.
            if (catalogId == 0) {
                if (pageCache.get(cacheKey) != null) {
                    return LongUtil.toLong(pageCache.get(cacheKey));
                }
                QFilter qFilter = new QFilter("model", "=", adjustModel.getModelId());
                qFilter.and(new QFilter("parent.id", "=", 0));
                qFilter.and(new QFilter("number", "=", "root"));
                DynamicObject dyn = QueryServiceHelper.queryOne("bcm_templatecatalog", "id,name,number,parent,catalogtype", new QFilter[]{qFilter});
                if (dyn != null) {
                    catalogId = dyn.getLong("id");
                }
                // Stored even when no root catalog is found, so "0" is cached and later calls skip
                // the query.
                pageCache.put(cacheKey, catalogId + "");
                return catalogId;
            } else {
                return catalogId;
            }
        });
    }


}
