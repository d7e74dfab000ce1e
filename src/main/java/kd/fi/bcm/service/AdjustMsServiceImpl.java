/*
 * Serves two schedule calls on adjustment entries. Each call reads model, scenario, year and
 * period from the parameter map into an operation context through context. It runs the work
 * through the adjustment task classes and turns the run logs into a map of billCount, successCount
 * and a failure text. continueEntry dispatches a year-continue run and then a period-continue run
 * over the same org set and merges their two logs. createAutoAdjust builds the org tree from
 * bcm_entitymembertree through orgTree and addChildren, sizes the run from that tree and executes
 * the entry creation through the thread helper.
 */
package kd.fi.bcm.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustBatchOrgTreeNodeThreadExcute;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.OperationRunable;
import kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The adjustment micro-service (fi.bcm AdjustMsService) the schedule operators call: continued entries of
 * orgs into a period, and automatic entries of an org from templates. Each answers with the number of
 * entries handled (billCount), of those done (successCount) and the failures.
 */
public class AdjustMsServiceImpl {

    /**
     * Continues the year-continued and period-continued entries of the orgs (continueOrgScope) into the
     * period, saved by the options resetgmseq, autocreateriff, rebuildlinkmap, autoaudit ("1" on);
     * detailMsg is the JSON of the operation result when any entry failed.
     */
    public Map<String, Object> continueEntry(Map<String, Object> parameters) {
        AdjustOperationContext ctx = context(parameters);
        AdjustDataSaveParam option = new AdjustDataSaveParam();
        // String.valueOf turns a missing option into "null", so only a value that prints as "1"
        // (the string or the number 1) switches an option on; any other value leaves it off.
        option.setResetGmSeq("1".equals(String.valueOf(parameters.get("resetgmseq"))));
        option.setAutoCreateRiff("1".equals(String.valueOf(parameters.get("autocreateriff"))));
        option.setRebuildLinkMap("1".equals(String.valueOf(parameters.get("rebuildlinkmap"))));
        option.setAutoAudit("1".equals(String.valueOf(parameters.get("autoaudit"))));
        ctx.setDataSaveParam(option);
        Set<Long> orgIds = new HashSet<>(16);
        // continueOrgScope must be present, since a missing value makes this loop throw a
        // NullPointerException; the set drops any repeated org ids.
        for (Object org : (Collection<?>) parameters.get("continueOrgScope")) {
            orgIds.add(LongUtil.toLong(org));
        }
        List<AdjRecordLog> logs = new ArrayList<>(2);
        // Each run gets its own copy of the org set and its own empty map, so nothing one run does
        // to them reaches the other; year continuation is dispatched before period continuation.
        logs.add(AdjustOperTaskSchedulePlan.dispatchContinueTaskUnSync(ctx, AdjustOperTypeEnum.YEARCONTINUEOPERATION, new HashSet<>(orgIds), new HashMap<>(4)));
        logs.add(AdjustOperTaskSchedulePlan.dispatchContinueTaskUnSync(ctx, AdjustOperTypeEnum.PERIODCONTINUEOPERATION, new HashSet<>(orgIds), new HashMap<>(4)));
        // The failures of both runs go into one result, as its message.
        OperationResult result = new OperationResult();
        List<String> errors = new ArrayList<>(4);
        for (AdjRecordLog log : logs) {
            OperationResult one = log.toOperationResult();
            // Bill counts add up over both runs, e.g. logs of 4 and 3 entries give billCount 7.
            result.setBillCount(result.getBillCount() + one.getBillCount());
            one.getSuccessPkIds().forEach(result::addSuccessPkId);
            one.getAllErrorInfo().forEach(info -> errors.add(info.getMessage()));
        }
        Map<String, Object> res = new HashMap<>(4);
        res.put("billCount", result.getBillCount());
        // successCount is the number of success primary keys gathered from both runs, not a sum of
        // per-run counts.
        res.put("successCount", result.getSuccessPkIds().size());
        if (!errors.isEmpty()) {
            // Only when some entry failed is the merged result marked failed and serialized whole;
            // with no failures detailMsg is left out of the answer.
            result.setSuccess(false);
            result.setMessage(String.join(";", errors));
            res.put("detailMsg", JSON.toJSONString(result));
        }
        return res;
    }

    /**
     * Makes the automatic entries of the org (scope 1: the org alone, else the org and the orgs below it)
     * from the chosen common templates (commonpapers, isCommonPaperSelected) and invested-company
     * templates (investedtemplates, isInvestTempSelected); errorMsg holds the failures.
     */
    public Map<String, Object> createAutoAdjust(Map<String, Object> parameters) {
        AdjustOperationContext ctx = context(parameters);
        long orgId = LongUtil.toLong(parameters.get("org"));
        AdjustBatchCreateParam param = new AdjustBatchCreateParam();
        // A missing scope becomes "null" and makes parseInt throw, so the caller must always pass
        // scope.
        param.setScope(Integer.parseInt(String.valueOf(parameters.get("scope"))));
        List<Long> templateIds = new ArrayList<>(8);
        // Only an actual Boolean true selects a template group, so the string "true" does not;
        // common templates come before invested-company ones, and repeats are kept.
        if (Boolean.TRUE.equals(parameters.get("isCommonPaperSelected"))) {
            ((Collection<?>) parameters.get("commonpapers")).forEach(id -> templateIds.add(LongUtil.toLong(id)));
        }
        if (Boolean.TRUE.equals(parameters.get("isInvestTempSelected"))) {
            ((Collection<?>) parameters.get("investedtemplates")).forEach(id -> templateIds.add(LongUtil.toLong(id)));
        }
        param.setTemplateIds(templateIds);
        // The tree is built here, before the thread runs, and handed to the executor so it does
        // not have to query it again.
        OrgTreeNode node = orgTree(ctx.getModelId(), orgId);
        List<Object> orgs = new ArrayList<>(8);
        node.iterate(10, org -> orgs.add(org));
        // Expected work for the progress count: with scope 1 a single org, otherwise every org
        // that iterate visits, times the templates; e.g. 3 orgs and 2 templates give 6 with scope
        // 2 and 2 with scope 1.
        int count = (param.getScope() == 1 ? 1 : orgs.size()) * templateIds.size();
        Map<String, Object> f7Map = new HashMap<>(8);
        f7Map.put("model", ctx.getModelId());
        f7Map.put("scenario", ctx.getScenarioId());
        f7Map.put("year", ctx.getFyId());
        f7Map.put("period", ctx.getPeriodId());
        AdjRecordLog log = AdjustOperationThreadHelper.excuteInThread(AdjustOperTypeEnum.CREATEAUTOOPERATION, f7Map, new OperationRunable() {
            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                AdjustBatchOrgTreeNodeThreadExcute excutor = new AdjustBatchOrgTreeNodeThreadExcute(ctx, orgId, param, log);
                excutor.setOrgTreeNode(node);
                excutor.excute();
            }

            @Override
            public int getCount() {
                return count;
            }
        });
        OperationResult result = log.toOperationResult();
        Map<String, Object> res = new HashMap<>(4);
        res.put("billCount", result.getBillCount());
        res.put("successCount", result.getSuccessPkIds().size());
        // Failures are joined by newlines into errorMsg, unlike continueEntry, which joins them
        // with ";" inside the detailMsg JSON.
        if (!result.getAllErrorInfo().isEmpty()) {
            List<String> errors = new ArrayList<>(result.getAllErrorInfo().size());
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                errors.add(info.getMessage());
            }
            res.put("errorMsg", String.join("\n", errors));
        }
        return res;
    }

    /**
     * Both services read the same four keys, and they become the context's model, scenario, year
     * and period arguments in that order.
     */
    private static AdjustOperationContext context(Map<String, Object> parameters) {
        return new AdjustOperationContext(LongUtil.toLong(parameters.get("model")), LongUtil.toLong(parameters.get("scenario")),
                LongUtil.toLong(parameters.get("year")), LongUtil.toLong(parameters.get("period")));
    }

    /** The org with the orgs below it (bcm_entitymembertree by parent). */
    private static OrgTreeNode orgTree(long modelId, long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "=", orgId)});
        // When no row matches, the root still gets the org id, with an empty number and name, and
        // its children are still looked up.
        OrgTreeNode root = org == null ? new OrgTreeNode(String.valueOf(orgId), "", "")
                : new OrgTreeNode(String.valueOf(orgId), org.getString("number"), org.getString("name"));
        addChildren(modelId, root);
        return root;
    }

    private static void addChildren(long modelId, OrgTreeNode parent) {
        // Each node costs one query, which fetches its children in the model ordered by dseq; each
        // child's subtree is filled before the next sibling is added, so the tree is built depth
        // first.
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("parent", "=", LongUtil.toLong(parent.getId()))}, "dseq")) {
            OrgTreeNode child = new OrgTreeNode(row.getString("id"), row.getString("number"), row.getString("name"));
            parent.addChild(child);
            addChildren(modelId, child);
        }
    }
}
