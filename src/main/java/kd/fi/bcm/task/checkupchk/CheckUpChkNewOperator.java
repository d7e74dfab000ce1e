/*
 * Runs a scheduled check for one scenario, year and period across a set of organisations.
 * doOperation parses the plan's JSON setting, which holds scenario, year, period and an entity
 * list of ids with scopes, and resolves the final year and period. It expands each entity range
 * into members, then narrows them by permission and by consolidation scheme. It confirms that the
 * scenario covers the period and then calls ChkCheckServiceHelper.intelligentScheduleCheck with a
 * CalContext. Messages collect in execMsg, which is returned with a flag that is true only when
 * the check result is COMPLETE.
 */
package kd.fi.bcm.task.checkupchk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CheckUpChkNewOperator extends AbstractScheduleOperator {
    private static final Log logger = LogFactory.getLog(CheckUpChkNewOperator.class);
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Instance-level and never cleared, so messages from earlier doOperation calls on the same
     * operator stay in it.
     */
    private final Set<String> execMsg = new HashSet<>(16);

    @Override
    public boolean check(PlanParam planParam) {
        return true;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // A missing plan or a blank setting returns false before any parsing.
        if (planParam == null || StringUtils.isBlank(planParam.getParamSetting())) {
            execMsg.add(ResManager.loadKDString("参数配置有误，请检查参数。", "CheckUpChkNewOperator_0", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }

        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);

        long modelId = planParam.getModelId();
        // Year and period may be 0 when the settings page left them unset. calYearAndPeriod then
        // decides the values actually used.
        Long yearId = LongUtil.toLong(configMap.get("year"));
        Long periodId = LongUtil.toLong(configMap.get("period"));
        Long scenarioId = planParam.getScenarioId();
        // 智能调度检查权限
        OperatorHelper.checkPermission(modelId, "bcm_mergecontrollist", "13X5JXHMW=OF", planParam.getExecutor());
        //计算F7年期间
        Pair<Long, Long> fyAndPeriod = OperatorHelper.calYearAndPeriod(planParam, planParam.getScenarioMemberEnum().number, yearId, periodId);
        yearId = fyAndPeriod.p1;
        periodId = fyAndPeriod.p2;
        // The entity list is re-serialised to a JSON string for getOrgIdByApi, whose result is
        // cast back to String and parsed by getEntitySet.
        String entityStr = JSON.toJSONString(configMap.get("entity"));
        entityStr = (String) getOrgIdByApi(planParam, entityStr);
        // 处理组织范围，按范围展开成组织成员
        Set<Pair<String, Long>> entitySet = getEntitySet(entityStr, modelId);
        // dealNoPermOrg receives this id set itself, which is why emptiness is checked right after
        // it.
        Set<Long> entityIds = entitySet.stream().map(p -> p.p2).collect(Collectors.toSet());
        OperatorHelper.dealNoPermOrg(modelId, entityIds);
        if (CollectionUtils.isEmpty(entityIds)) {
            execMsg.add(ResManager.loadKDString("没有可执行的组织，请检查是否有权。", "CheckUpChkNewOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        DynamicObject fy = OperatorHelper.getDynamicObject(yearId, "bcm_fymembertree");
        DynamicObject scenari = OperatorHelper.getDynamicObject(scenarioId, "bcm_scenemembertree");
        DynamicObject period = OperatorHelper.getDynamicObject(periodId, "bcm_periodmembertree");
        // 处理方案适用范围
        List<Long> cslschemeIds = DimensionServiceHelper.buildCslschemeFilter(modelId, scenarioId);
        // Removes ids whose consolidation scheme is not among the schemes built for this model and
        // scenario. A separate empty check follows so that a scheme mismatch gets its own message.
        dealMatchOrgScheme(entityIds, cslschemeIds);
        // Keeps only the pairs whose id survived the permission and scheme filters, so the context
        // only gets permitted entities.
        entitySet.removeIf(pair -> !entityIds.contains(pair.p2));
        if (CollectionUtils.isEmpty(entityIds)) {
            execMsg.add(ResManager.loadKDString("没有可执行的组织，请检查情景适用组织视图是否正确。", "CheckUpChkNewOperator_2", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }
        DynamicObjectCollection scenePeriod = scenari.getDynamicObjectCollection("sceneperiod");
        // The scenario's applicable periods come from its multi-value "sceneperiod" field. If the
        // resolved period is not among them, the run stops.
        Set<Long> scenePeriodIds = scenePeriod.stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toSet());
        if (!scenePeriodIds.contains(periodId)) {
            execMsg.add(ResManager.loadKDString("情景和期间不匹配，请检查情景适用期间是否正确。", "CheckUpChkNewOperator_3", FI_BCM_FORMPLUGIN, new Object[0]));
            return Pair.onePair(Boolean.FALSE, execMsg);
        }

        // The context receives the filtered (number, id) pairs together with the year, period and
        // scenario numbers.
        ICalContext ctx = new CalContext(modelNumber, ParamConstant.MergeProcess, new ArrayList<>(entitySet),
                fy.getString("number"), period.getString("number"), scenari.getString("number"));
        // Marks this check as coming from the intelligent schedule.
        ctx.setProperty("chksourcetype", ChkSourceEnum.INTELLIGENT_SCHEDULE);
        Pair<CheckResultenum, String> chkResult = ChkCheckServiceHelper.intelligentScheduleCheck(ctx);
        if (StringUtils.isNotBlank(chkResult.p2)) {
            getExecMsg().add(chkResult.p2);
        }
        // Any blank message from the check is skipped, and every result other than COMPLETE counts
        // as failure.
        return Pair.onePair(chkResult.p1 == CheckResultenum.COMPLETE, execMsg);
    }

    // 匹配的组织+方案
    private void dealMatchOrgScheme(Set<Long> entityIds, List<Long> cslschemeIds) {
        // Loads each listed entity with its scheme id.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,cslscheme.id", new QFilter[]{new QFilter("id", "in", entityIds)});
        // Removal iterates over the query rows, not over entityIds, so the set can be changed in
        // the loop. Ids that the query does not return stay in the set.
        orgs.forEach(e -> {if (!cslschemeIds.contains(e.getLong("cslscheme.id"))) {entityIds.remove(e.getLong("id"));}});
    }

    // 按范围展开组织成员
    private Set<Pair<String, Long>> getEntitySet(String entityStr, Long modelId) {
        Set<Pair<String, Long>> resSet = new HashSet<>();
        // Expects a JSON array of objects, each with "id" and "scope".
        JSONArray parseArray = JSONObject.parseArray(entityStr);
        for (Object object : parseArray) {
            JSONObject obj = (JSONObject) object;
            Long id = obj.getLong("id");
            Integer scope = obj.getInteger("scope");
            // The member's number is read by id. MembRangeItem expands the id and scope into
            // matching members, and each match is added as a (number, id) pair.
            String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree", id).getNumber();
            new MembRangeItem("bcm_entitymembertree", id, entityNum, scope, false, modelId)
                    .matchItems(c -> resSet.add(Pair.onePair(c.getNumber(), c.getId())));
        }
        return resSet;
    }

    /**
     * Returns the live message set, not a copy.
     */
    public Set<String> getExecMsg() {
        return execMsg;
    }
}
