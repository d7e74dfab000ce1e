/*
 * Static helpers for running a consolidation task plan. They resolve the fiscal year and period a
 * plan runs on, taking open API overrides and offsets into account, and check write permission on
 * the scenario, year and period. They also narrow a set of entity members in three steps: members
 * effective under the merge structure, members the user may write, and members whose data period
 * is open. getEntitySet and getEntitySetWithMsg run these steps on one mutable set in that order,
 * and each step after the first removes members in place. The private constructor throws, so the
 * class is used only through its static methods.
 */
package kd.fi.bcm.task.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * 工具类
 */
public class OperatorHelper {

    /**
     * 私有的构造器
     */
    private OperatorHelper() {
        // Throwing instead of leaving the constructor empty means even a reflective call fails;
        // the class name is inserted into a localized message.
        throw new IllegalStateException(String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。",
                "OperatorHelper_1", "fi-bcm-formplugin"), OperatorHelper.class.getName()));
    }

    /**
     * 计算偏移周期
     *
     * @param planParam       入参
     * @param scenarioNumber  情景编码
     * @param yearIdSetting   财年id
     * @param periodIdSetting 期间id
     * @return Pair<Long, Long>, P1:财年id, P2: 期间id
     */
    public static Pair<Long, Long> calYearAndPeriod(PlanParam planParam, String scenarioNumber, long yearIdSetting, long periodIdSetting) {
        long modelId = planParam.getModelId();
        long scenarioId = planParam.getScenarioId();
        int yearOffset = planParam.getYearOffset();
        int periodOffset = planParam.getPeriodOffset();
        ScenarioMemberEnum scenarioMemberEnum = planParam.getScenarioMemberEnum();
        // The settings ids are the defaults; they are replaced below when the call comes from the
        // open API.
        long yearIdNew = yearIdSetting;
        long periodIdNew = periodIdSetting;

        // An open API call changes the scenario only when it supplies a positive id that differs
        // from the plan's. The scenario number and enum are then re-read so the offset and scene
        // period checks use the new scenario. The API year and period ids always replace the
        // settings, even when they are zero.
        if (planParam.isFromOpenApi()) {
            if (planParam.getSceneIdFromApi() > 0 && planParam.getSceneIdFromApi() != scenarioId) {
                scenarioId = planParam.getSceneIdFromApi();
                scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
                scenarioMemberEnum = ScenarioMemberEnum.getMemberByNumber(scenarioNumber);
            }
            yearIdNew = planParam.getYearIdFromApi();
            periodIdNew = planParam.getPeriodIdFromApi();
        }

        // Offsets are applied only when the year or the period is unset (zero). An id that is
        // already set has its offset forced to zero so it stays fixed. For example, with a fixed
        // year and an unset period, yearOffset becomes 0 and only periodOffset moves the period.
        if (yearIdNew == 0 || periodIdNew == 0) {
            if (yearIdNew != 0L) {
                yearOffset = 0;
            }
            if (periodIdNew != 0L) {
                periodOffset = 0;
            }
            Tuple<Long, Long> newPeriod
                    = PeriodUtils.getPeriodByOffset(modelId, scenarioMemberEnum, yearIdNew, periodIdNew, yearOffset, periodOffset);
            // A result of 0 or -1 in either item counts as not found and aborts with an error.
            if (newPeriod.item1 == 0L || newPeriod.item1 == -1L || newPeriod.item2 == 0L || newPeriod.item2 == -1L) {
                throw new KDBizException(ResManager.loadKDString("“财年”或“期间”不存在。",
                        "OperatorHelper_2", "fi-bcm-formplugin"));
            }
            // When the year was given, a period offset that lands in another fiscal year is
            // rejected, because the year must stay the one specified.
            if (yearIdNew != 0 && yearIdNew != newPeriod.item1) {
                throw new KDBizException(ResManager.loadKDString("已指定财年时期间偏移不能跨财年。",
                        "OperatorHelper_3", "fi-bcm-formplugin"));
            }
            // This check is skipped when scenarioNumber is null or the scenario has no configured
            // period list; a null or empty list places no restriction.
            if (scenarioNumber != null) {
                List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(scenarioNumber))
                        .get(scenarioNumber);
                if (periodIds != null && !periodIds.isEmpty() && !periodIds.contains(newPeriod.item2)) {
                    throw new KDBizException(ResManager.loadKDString("偏移计算后的期间不存在于“情景”的适用期间。",
                            "OperatorHelper_4", "fi-bcm-formplugin"));
                }
            }
            yearIdNew = newPeriod.item1;
            periodIdNew = newPeriod.item2;
        }

        // Permission checks run only when the model is not in the list returned by
        // getLimitedModelListByUser. Each check wraps the single id in a mutable set and lets
        // retainReadWriteMembers drop it when it is not writable; an empty set then means no write
        // permission.
        if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {

            // 情景没有写入权限
            Set<Long> scenarioIds = Sets.newHashSet(scenarioId);
            OperatorHelper.retainReadWriteMembers(modelId, PresetConstant.SCENE_DIM, "bcm_scenemembertree", scenarioIds);
            if (scenarioIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("“情景”无写入权限。",
                        "OperatorHelper_5", "fi-bcm-formplugin"));
            }
            // 财年没有写入权限
            Set<Long> yearIds = Sets.newHashSet(yearIdNew);
            OperatorHelper.retainReadWriteMembers(modelId, PresetConstant.FY_DIM, "bcm_fymembertree", yearIds);
            if (yearIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("“财年”无写入权限。",
                        "OperatorHelper_6", "fi-bcm-formplugin"));
            }
            // 期间没有写入权限
            Set<Long> periodIds = Sets.newHashSet(periodIdNew);
            OperatorHelper.retainReadWriteMembers(modelId, PresetConstant.PERIOD_DIM, "bcm_periodmembertree", periodIds);

            if (periodIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("“期间”无写入权限。",
                        "OperatorHelper_7", "fi-bcm-formplugin"));
            }
        }

        // When both ids were already set, they come back unchanged, with no offset applied.
        return Pair.onePair(yearIdNew, periodIdNew);
    }

    /**
     * 检查组织列表是否为期间未开启状态,将期间关闭的entityIds移除,并返回期间关闭的组织编码
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param entityIds
     * @return 组织num集合
     */
    public static Set<String> checkPeriodStatus(long modelId, long scenarioId, long yearId, long periodId,
                                                Collection<Long> entityIds) {
        // Returns an empty set without touching entityIds when there are no ids or model parameter
        // CM012 is off, so period status filtering is switched on per model.
        if (CollectionUtils.isEmpty(entityIds) || !ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
            return Collections.emptySet();
        }
        // An id missing from the entity cache maps to the not-found node's number, so several ids
        // can share one key. The multimap keeps every id under its number.
        Map<Long, IDNumberTreeNode> orgNodeMap = MemberReader.getAllNodeFromCache("bcm_entitymembertree", MemberReader.findModelNumberById(modelId));
        HashMultimap<String, Long> orgNumber2IdMap = HashMultimap.create();
        for (Long entityId : entityIds) {
            orgNumber2IdMap.put(orgNodeMap.getOrDefault(entityId, IDNumberTreeNode.NotFoundTreeNode).getNumber(), entityId);
        }

        // Only the distinct numbers are queried. The result holds the numbers whose "datastatus"
        // period is open.
        Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId,
                orgNumber2IdMap.keySet(), scenarioId, yearId, periodId, "datastatus");
        Set<String> periodClosed = new HashSet<>(orgNumber2IdMap.size());
        // Each id whose number is not open is removed from the caller's collection, so entityIds
        // must be mutable. For example, ids 1 and 2 with numbers A and B, with only A open, leave
        // entityIds as {1} and return {B}.
        orgNumber2IdMap.forEach((num, id) -> {
            if (!periodOpenOrgSet.contains(num)) {
                entityIds.remove(id);
                periodClosed.add(num);
            }
        });
        return periodClosed;
    }

    /**
     * 校验实体和期间的校验状态，对于已关闭的实体，返回提示信息
     *
     * @param entityIds
     * @param periodId
     * @return
     */
    public static String checkPeriodStatusWithMsg(long modelId, long scenarioId, long yearId, long periodId,
                                                  Collection<Long> entityIds) {
        // Filtering still mutates entityIds. The method returns null when nothing was closed;
        // otherwise the message lists the closed numbers using the set's string form.
        Set<String> periodFilterResult = checkPeriodStatus(modelId, scenarioId, yearId, periodId, entityIds);
        return periodFilterResult.isEmpty() ? null : String.format(ResManager.loadKDString("%1$s数据期间已关闭或未开启，无法进行操作。",
                "OperatorHelper_9", "fi-bcm-formplugin"), periodFilterResult);
    }

    /**
     * 执行权限检查
     *
     * @param modelId
     * @param entityNum
     * @param userId
     */
    public static void checkPermission(long modelId, String entityNum, String permItemId, Long userId) {
        // Users with root permission on the model skip the check entirely.
        if (!MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId))) {
            // The model's report type picks the application: RPT when reporttype equals the RPT
            // index, otherwise CM. That application's id then scopes the permission check.
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[]{
                    new QFilter("id", "=", modelId)
            });
            String appnum = ApplicationTypeEnum.CM.getAppnum();
            if (ApplicationTypeEnum.RPT.index.equals(model.getString("reporttype"))) {
                appnum = ApplicationTypeEnum.RPT.getAppnum();
            }
            int permission = PermissionServiceHelper.checkPermission(userId, "bcm_model", modelId,
                    AppMetadataCache.getAppInfo(appnum).getId(), entityNum, permItemId);
            // A result of zero means no permission. The message uses the user's name, or an empty
            // string if the user record cannot be loaded.
            if (permission == 0) {
                DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s无执行操作权限。",
                        "OperatorHelper_8", "fi-bcm-formplugin"), user != null ? user.getString("name") : ""));
            }
        }
    }


    /**
     * 获取这个组织对应的基准版本的orgid
     */
    public static Set<Long> toBaseId(long modelId, String entityNum, Set<Long> entitySet) {
        // Shared nodes map to the id they were copied from; other ids, including ones not in the
        // cache, pass through unchanged. Because the result is a set, a share copy of 10 and 10
        // itself collapse to {10}.
        Map<Long, IDNumberTreeNode> result = MemberReader.getAllNodeFromCache(entityNum, modelId);
        return entitySet.stream().map(p -> {
            IDNumberTreeNode node = result.get(p);
            if (node != null && node.isShare()) {
                return node.getCopyfromId();
            }
            return p;
        }).collect(Collectors.toSet());
    }

    /**
     * 解析组织范围,依次过滤效期、权限和期间未打开的组织
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param entityStr
     * @return P1:effectiveIds,P2:无权限和期间未打开的组织提示信息
     */
    public static Pair<Set<Long>, Set<String>> getEntitySet(long modelId, long scenarioId, long yearId, long periodId, String entityStr) {
        // The period node is fetched up front because its number appears in the period-not-open
        // message.
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        // entityStr must be a JSON array of objects with "id" and "scope". A repeated id keeps the
        // last scope it was given.
        JSONArray parseArray = JSONObject.parseArray(entityStr);
        Set<String> msg = new HashSet<>(16);
        Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
        for (Object object : parseArray) {
            orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
        }

        // DimensionScope expands each selected id according to its scope over the Entity dimension
        // into concrete member ids.
        DimensionScope ds = new DimensionScope(Long.toString(modelId),
                new SchemeContext(modelId).getDimensionByNumber("Entity"), orgIdScopeMap);

        //处理效期
        Pair<Set<Long>, Set<String>> effectiveFilterResult = getEffectiveEntity(modelId, scenarioId, yearId, periodId, ds.getResolveScopeIds());
        // The next two steps filter this same set in place, so their order matters. Members
        // removed for missing permission are never checked for period status and never appear in
        // the period message.
        Set<Long> resSet = effectiveFilterResult.p1;

        // 处理权限
        Pair<Set<Long>, Set<String>> permFilterResult = dealNoPermOrg(modelId, resSet);
        if (!permFilterResult.p2.isEmpty()) {
            msg.add(String.format(ResManager.loadKDString("如下合并节点无权，已跳过执行：%s。",
                    "OperatorHelper_12", "fi-bcm-formplugin"), String.join(",", permFilterResult.p2)));
        }

        //处理不在期间上打开的组织
        Set<String> periodFilterResult = checkPeriodStatus(modelId, scenarioId, yearId, periodId, resSet);
        if (!periodFilterResult.isEmpty()) {
            msg.add(String.format(ResManager.loadKDString("如下合并节点在期间%1$s的数据期间未开启，已跳过执行：%2$s。",
                    "OperatorHelper_13", "fi-bcm-formplugin"), periodNode.getNumber(), String.join(",", periodFilterResult)));
        }

        return Pair.onePair(resSet, msg);
    }


    /**
     * 解析组织范围,依次过滤效期、权限和期间未打开的组织,并汇总提示信息
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param entityStr
     * @return p1: effectiveIds  p2:warringMsg
     */
    public static Pair<Set<Long>, Set<String>> getEntitySetWithMsg(long modelId, long scenarioId, long yearId, long periodId, String entityStr) {
        // Parses the selection and expands it the same way as getEntitySet, but each step below
        // reports through a single message string.
        JSONArray parseArray = JSONObject.parseArray(entityStr);
        Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
        for (Object object : parseArray) {
            orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
        }

        DimensionScope ds = new DimensionScope(Long.toString(modelId),
                new SchemeContext(modelId).getDimensionByNumber("Entity"), orgIdScopeMap);

        //处理效期
        Pair<Set<Long>, String> effectiveFilterResult = getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, ds.getResolveScopeIds());
        Set<Long> resSet = effectiveFilterResult.p1;

        // 处理权限
        Pair<Set<Long>, String> permFilterResult = dealNoPermOrgWithMsg(modelId, resSet);

        //处理不在期间上打开的组织
        String periodFilterResult = checkPeriodStatusWithMsg(modelId, scenarioId, yearId, periodId, resSet);

        // Each step returns null when it filtered nothing. Adding all three and then removing null
        // keeps only real messages, and identical strings collapse into one.
        Set<String> warringMsg = new HashSet<>(3);
        warringMsg.add(effectiveFilterResult.p2);
        warringMsg.add(permFilterResult.p2);
        warringMsg.add(periodFilterResult);
        warringMsg.remove(null);

        return Pair.onePair(resSet, warringMsg);
    }

    /**
     * 处理没权限的组织,将无权限的组织移除
     *
     * @param modelId
     * @param resSet
     * @return p1 : 有权限的集合 ;  p2: 无权限的组织集合
     */
    public static Pair<Set<Long>, Set<String>> dealNoPermOrg(long modelId, Set<Long> resSet) {
        // Filtering applies only when the model is not in the limited-model list; otherwise resSet
        // comes back untouched with an empty set.
        if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            Set<Long> writePermissionIds = PermissionServiceImpl.getInstance(modelId).matchWritePermMembers
                    (MemberReader.getDimensionIdByNum(modelId, "Entity"),
                            "bcm_entitymembertree", resSet);
            Set<String> noWritePermSet = new HashSet<>(resSet.size());
            // Removes unwritable ids from resSet in place and records their entity numbers, so p1
            // is the same set object that was passed in.
            resSet.removeIf(org -> {
                if (!writePermissionIds.contains(org)) {
                    noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), org).getNumber());
                    return true;
                }
                return false;
            });
            if (!noWritePermSet.isEmpty()) {
                return Pair.onePair(resSet, noWritePermSet);
            }
        }
        // Also reached when every id was writable.
        return Pair.onePair(resSet, Collections.emptySet());
    }

    /**
     * 处理没权限的组织,将无权限的组织移除
     *
     * @param modelId
     * @param resSet
     * @return p1 : 有权限的集合 ;  p2: 无权限组织的提示信息
     */
    public static Pair<Set<Long>, String> dealNoPermOrgWithMsg(long modelId, Set<Long> resSet) {
        // The message is null when nothing was removed, which lets getEntitySetWithMsg drop it.
        Pair<Set<Long>, Set<String>> permFilterResult = dealNoPermOrg(modelId, resSet);
        Set<String> noWritePermSet = permFilterResult.p2;
        String format = noWritePermSet.isEmpty() ? null : String.format(ResManager.loadKDString("执行人无组织成员%1$s写入权限，请联系管理员。",
                "OperatorHelper_11", "fi-bcm-formplugin"), noWritePermSet);
        return Pair.onePair(permFilterResult.p1, format);
    }

    /**
     * 获取有效期的组织集合
     *
     * @param modelId
     * @param resSet
     * @return P1 : 有效期的组织
     * P2: 无效期的组织
     */
    public static Pair<Set<Long>, Set<String>> getEffectiveEntity(long modelId, long scenarioId, long yearId, long periodId, Set<Long> resSet) {
        // getResSave reads the scenario id, the year number and the period id from these loaded
        // objects.
        DynamicObject dyYear = getDynamicObject(yearId, "bcm_fymembertree");
        DynamicObject dyPeriod = getDynamicObject(periodId, "bcm_periodmembertree");
        DynamicObject dyScenario = getDynamicObject(scenarioId, "bcm_scenemembertree");
        Set<Long> saveRes = getResSave(modelId, dyYear, dyPeriod, dyScenario);
        Set<Long> res = new HashSet<>();
        Set<String> noEffectiveSet = new HashSet<>();
        Set<String> effectiveSet = new HashSet<>();
        // Membership in saveRes decides which side each id falls on; the entity number is
        // collected for both sides.
        resSet.forEach(e -> {
            if (saveRes.contains(e)) {
                res.add(e);
                //有效成员的编码需从无效集合中剔除
                effectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), e).getNumber());
            } else {
                noEffectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), e).getNumber());
            }
        });
        // Dropping effective numbers means a number with one effective id and one non-effective id
        // is not reported. For example, ids 7 and 8 both numbered X, with only 7 effective, do not
        // report X.
        noEffectiveSet.removeAll(effectiveSet);
        return Pair.onePair(res, noEffectiveSet);
    }

    /**
     * 获取有效期的组织集合
     *
     * @param modelId
     * @param resSet
     * @return P1 : 有效期的组织
     * P2: 无效期组织的提示信息
     */
    public static Pair<Set<Long>, String> getEffectiveEntityWithMsg
    (long modelId, long scenarioId, long yearId, long periodId, Set<Long> resSet) {
        Pair<Set<Long>, Set<String>> effectiveFilterResult = getEffectiveEntity(modelId, scenarioId, yearId, periodId, resSet);
        Set<String> noEffectiveSet = effectiveFilterResult.p2;
        // The message is null when every member is effective.
        String format = noEffectiveSet.isEmpty() ? null : String.format(ResManager.loadKDString("组织成员%1$s在当前财年期间已被处置。",
                "OperatorHelper_10", "fi-bcm-formplugin"), noEffectiveSet);
        return Pair.onePair(effectiveFilterResult.p1, format);
    }

    /**
     * 获取控件里的成员Id
     *
     * @param modelId
     * @param entityJson
     * @param entity
     * @return
     */
    public static Pair<Set<Long>, Set<String>> getEntityIds(long modelId, String entityJson, String entity) {
        // Each map in entityJson is one selection entry from the control, and
        // QueryMemberDetailsHelper resolves the list into member ids.
        List<Map<String, String>> list = SerializationUtils.fromJsonStringToList(entityJson, Map.class);
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, entity, list);
        // 批量获取有无权限
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId))) {
            Set<String> noWritePermSet = retainReadWriteMembers(modelId, PresetConstant.ENTITY_DIM, entity, memberIds);
            return Pair.onePair(memberIds, noWritePermSet);
        }
        return Pair.onePair(memberIds, Collections.emptySet());
    }

    public static DynamicObject getDynamicObject(long entityId, String entityType) {
        return BusinessDataServiceHelper.loadSingle(entityId, entityType);
    }

    /**
     * Keeps only members with write permission in the given dimension, removes the others from
     * memberIds in place, and returns their numbers looked up through the entity member cache.
     * Null or empty input returns an empty set and touches nothing.
     */
    private static Set<String> retainReadWriteMembers(long modelId, String dimNum, String entity, Set<Long> memberIds) {
        if (CollectionUtils.isEmpty(memberIds)) {
            return Collections.emptySet();
        }
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        Set<Long> readWritePermissionIds = PermissionServiceImpl.getInstance(modelId)
                .matchWritePermMembers(dimId, entity, memberIds);
        Set<String> noWritePermSet = new HashSet<>(10);
        memberIds.removeIf(memberId -> {
            if (!readWritePermissionIds.contains(memberId)) {
                noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), memberId).getNumber());
                return true;
            }
            return false;
        });
        return noWritePermSet;
    }

    /**
     * 获取保存后有效的组织集合
     *
     * @param modelId
     * @param dyYear
     * @param dyPeriod
     * @param dyScenario
     * @return
     */
    private static Set<Long> getResSave(long modelId, DynamicObject dyYear, DynamicObject dyPeriod, DynamicObject dyScenario) {
        Set<Long> res = new HashSet<>();
        QFilter modelQf = new QFilter("model", "=", modelId);
        // Reads every entity member of the model, ordered by level then dseq.
        // filterOrgsByMergeStruct then applies the scenario, year and period, and the ids left in
        // the list are the effective ones.
        DynamicObjectCollection orgsSave = QueryServiceHelper.query("bcm_entitymembertree",
                getSelector(), new QFilter[]{modelQf}, "level, dseq");
        FilterOrgStructParam param = new FilterOrgStructParam(modelId, dyScenario.getLong("id"),
                dyYear.getString("number"), dyPeriod.getLong("id"));
        List<DynamicObject> orgList = new ArrayList<>(orgsSave.size());
        // The query result is copied into an ArrayList because the filter takes a List of
        // DynamicObject, and the ids are read from that list afterwards.
        orgList.addAll(orgsSave);
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgList);
        orgList.forEach(e -> res.add(e.getLong("id")));
        return res;

    }

    /**
     * Field list for the entity member query in getResSave.
     */
    private static String getSelector() {
        return "id,name,number,member,parent.id,dseq,level,longnumber,storageType,share,isleaf";
    }

    /**
     * 如果组织Id是通过api调用的
     * 调整组织Id的入参
     *
     * @param planParam
     * @param orgInfo
     * @return
     */
    public static Object getOrgIdByApi(PlanParam planParam, Object orgInfo) {
        // Only open API calls are rewritten, and the replacement keeps the input's type. A Long
        // becomes the API entity id, a List becomes a one-entry list, and a String becomes that
        // list as JSON. Other types, and calls not from the API, return orgInfo unchanged.
        if (planParam.isFromOpenApi()) {
            if (orgInfo instanceof Long) {
                return planParam.getEntityIdFromApi();
            } else if (orgInfo instanceof List) {
                return getOrgIdByApiForList(planParam);
            } else if (orgInfo instanceof String) {
                return JSON.toJSONString(getOrgIdByApiForList(planParam));
            }
        }
        return orgInfo;
    }

    /**
     * 生成基于List类型的Id列表
     *
     * @param planParam
     * @return
     */
    public static List<Map<String, String>> getOrgIdByApiForList(PlanParam planParam) {
        // Builds one entry with the same "id" and "scope" keys that getEntitySet parses, both
        // stored as strings. The scope is RangeEnum.VALUE_10.
        Map<String, String> map = new HashMap<>(2);
        map.put("id", String.valueOf(planParam.getEntityIdFromApi()));
        map.put("scope", String.valueOf(RangeEnum.VALUE_10.getValue()));
        return Collections.singletonList(map);
    }
}
