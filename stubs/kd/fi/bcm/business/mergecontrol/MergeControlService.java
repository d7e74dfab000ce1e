// Stand-in for the application's consolidation control service (the door into the consolidation engine: merge
// runs, check-up runs, their progress records), written from its callers. A check-up run hands each org on to the
// check of the check formulas (ChkCheckServiceHelper.check) and records the outcome on its progress record. A calculation
// hands each org on to the business-rule runner for its local-currency rules (EIRpt, ERAdj). The standard currency
// conversion (convert) is the least in-memory one: the org's cube cells converted at the closing rate of the
// model's rate org, step by step along the context's conversion path. One-key merge and all-merge run these steps
// bottom-up over the org's merge structure (merge): each child's conversion into its parent's currency, the parent's
// merge-sum of its children and every org's calculation; a merge-sum run only the org's own merge-sum. A contribution
// run only opens its progress records.
package kd.fi.bcm.business.mergecontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.model.Status;
import kd.fi.bcm.business.allinone.service.report.MergeSumExecuteService;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecuteHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.sql.OlapCube;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;

/*
 * Progress records are rows of bcm_mergeprogressentity: model, scenario, year, period, orgid, tasktype
 * (MergeTaskTypeEnum code), containschild, fstatus ("1" running, "2" success, "3" fail), creator, begintime,
 * endtime, failedlog, and an entry "details" of {org, orgnumber, fstatus} per org handled.
 */
public class MergeControlService {

    private static final String PROGRESS = "bcm_mergeprogressentity";
    private static final String RUNNING = "1";
    private static final String SUCCESS = "2";

    private static final MergeControlService INSTANCE = new MergeControlService();

    private MergeControlService() {
    }

    public static MergeControlService getInstance() {
        return INSTANCE;
    }

    /**
     * The context of a merge run on the fixed item's org, with the parent currency chosen.
     */
    public ExecuteContext fillExecuteContextForTask(FixedItem fixedItem, MergeCondition condition) {
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(fixedItem.getModelId(), fixedItem.getModelNum()), fixedItem.getEntity(),
                SimpleItem.newOne(fixedItem.getFyId(), fixedItem.getFyNum()), SimpleItem.newOne(fixedItem.getPeriodId(), fixedItem.getPeriodNum()),
                SimpleItem.newOne(fixedItem.getScenarioId(), fixedItem.getScenarioNum()), true);
        ctx.setUserId(RequestContext.get().getCurrUserId());
        ctx.setPcCurrencyNumber(condition.getPcCurrencyNumber());
        return ctx;
    }

    /**
     * Opens a progress record for the run's org and ties the context to it.
     */
    public void fillCtxProgressIdForMergeSum(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
        DynamicObject progress = saveProgressInfo(fixedItem, ctx.getOrg().getId(), taskType, false);
        ctx.setProgressId(progress.getLong("id"));
    }

    /**
     * Runs a one-key merge of the fixed item's org and the orgs below it (see merge), converting into the
     * condition's PC currency when it names one; the id of its progress record.
     */
    public Long executeCslInOne(FixedItem fixedItem, MergeCondition condition) {
        return merge(fixedItem, condition, "keymerge");
    }

    /**
     * The merge of the fixed item's org on a progress record of the task type (containschild): bottom-up over its
     * merge structure (OrgBuilder: the direct children in effect at the period) each child is merged first, then
     * converted into its parent's currency (convert); each org with children gets their sum (MergeSumExecuteService),
     * then every org is calculated (syncExecuteCalculate). Each step is a detail row {org, orgnumber, tasktype,
     * fstatus}; a failed step (its error text in failedlog) fails the record, the other steps still run. A
     * "mergesum" run only sums the org's direct children into it.
     */
    private Long merge(FixedItem fixedItem, MergeCondition condition, String taskType) {
        boolean sumOnly = "mergesum".equals(taskType);
        DynamicObject progress = saveProgressInfo(fixedItem, fixedItem.getEntity().getId(), taskType, !sumOnly);
        ExecuteContext ctx = fillExecuteContextForTask(fixedItem, condition);
        OrgBuilder builder = OrgBuilder.build(fixedItem.getModelId(),
                fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId());
        StringBuilder errors = new StringBuilder();
        OrgNode root = builder.genOrgNode(fixedItem.getEntity().getId());
        if (sumOnly) {
            builder.extendDirectChildren(root);
            mergeSum(root, ctx, progress, errors);
        } else {
            mergeNode(root, builder, ctx, condition, progress, errors);
        }
        progress.set("fstatus", errors.length() == 0 ? SUCCESS : "3");
        progress.set("failedlog", errors.toString());
        progress.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{progress});
        return progress.getLong("id");
    }

    private void mergeNode(OrgNode node, OrgBuilder builder,
            ExecuteContext ctx, MergeCondition condition, DynamicObject progress, StringBuilder errors) {
        builder.extendDirectChildren(node);
        for (OrgNode child : node.getChildren()) {
            mergeNode(child, builder, ctx, condition, progress, errors);
            step(child, MergeTaskTypeEnum.Convert, progress, errors, () -> {
                SimpleItem org = SimpleItem.newOne(child.getId(), child.getNumber());
                ctx.setOrg(org);
                ctx.setNowPaths(ConvertServiceHelper.getOrgConvertPath(FixedItem.newOne(ctx.getModel(),
                        ctx.getScenario(), ctx.getFy(), ctx.getPeriod(), org), condition.getPcCurrencyNumber()).toList());
                return convert(ctx);
            });
        }
        mergeSum(node, ctx, progress, errors);
        step(node, MergeTaskTypeEnum.Calculate, progress, errors, () -> {
            syncExecuteCalculate(FixedItem.newOne(ctx.getModel(), ctx.getScenario(), ctx.getFy(), ctx.getPeriod(),
                    SimpleItem.newOne(node.getId(), node.getNumber())), condition);
            return null;
        });
    }

    /** The org's merge-sum step (MergeSumExecuteService: the sum of its direct children), when it has children. */
    private static void mergeSum(OrgNode node, ExecuteContext ctx, DynamicObject progress, StringBuilder errors) {
        if (!node.getChildren().isEmpty()) {
            step(node, MergeTaskTypeEnum.MergeSum, progress, errors, () -> {
                ctx.setOrg(SimpleItem.newOne(node.getId(), node.getNumber()));
                new MergeSumExecuteService(node).executeService(ctx);
                return null;
            });
        }
    }

    /** Runs one step of the org (its error text, null when it succeeded) and records it as a detail row. */
    private static void step(OrgNode org, MergeTaskTypeEnum type,
            DynamicObject progress, StringBuilder errors, Supplier<String> run) {
        String error;
        try {
            error = run.get();
        } catch (RuntimeException e) {
            error = org.getNumber() + ": " + e;
        }
        DynamicObject detail = progress.getDynamicObjectCollection("details").addNew();
        detail.set("org", org.getId());
        detail.set("orgnumber", org.getNumber());
        detail.set("tasktype", type.getCode());
        detail.set("fstatus", error == null ? SUCCESS : "3");
        if (error != null) {
            errors.append(errors.length() > 0 ? "\n" : "").append(error);
        }
    }

    /**
     * A new running progress record of the task on the org.
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean containsChild) {
        DynamicObject progress = BusinessDataServiceHelper.newDynamicObject(PROGRESS);
        progress.set("model", fixedItem.getModelId());
        progress.set("scenario", fixedItem.getScenarioId());
        progress.set("year", fixedItem.getFyId());
        progress.set("period", fixedItem.getPeriodId());
        progress.set("orgid", orgId);
        progress.set("tasktype", taskType);
        progress.set("containschild", containsChild);
        progress.set("fstatus", RUNNING);
        progress.set("creator", RequestContext.get().getCurrUserId());
        progress.set("begintime", new Date());
        return SaveServiceHelper.save(new DynamicObject[]{progress})[0];
    }

    /**
     * Runs the check-up of one org for the progress record (recorded as a detail row: fail when a check formula
     * failed, see failsCheck) and counts the latch down whatever happens.
     */
    public void doCheckUpChk(FixedItem fixedItem, Long orgId, long progressId, boolean containsChild, String autoCalFlag,
                             CountDownLatch latch, String pcCurrencyNumber) {
        try {
            DynamicObject progress = BusinessDataServiceHelper.loadSingle(progressId, PROGRESS);
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
            DynamicObject detail = progress.getDynamicObjectCollection("details").addNew();
            detail.set("org", orgId);
            detail.set("orgnumber", org == null ? null : org.getString("number"));
            detail.set("currency", pcCurrencyNumber);
            detail.set("fstatus", org != null && failsCheck(fixedItem, org.getString("number"), pcCurrencyNumber) ? "3" : SUCCESS);
            SaveServiceHelper.save(new DynamicObject[]{progress});
        } finally {
            latch.countDown();
        }
    }

    /**
     * Whether a check formula fails for the org: every template that a check formula of the model checks is
     * checked for it (ChkCheckServiceHelper.check, which rebuilds the org's check results) at the fixed item's
     * scenario, year and period, in the currency given (the org's own when none).
     */
    private static boolean failsCheck(FixedItem fixedItem, String orgNumber, String currencyNumber) {
        Collection<String> numbers = ChkCheckServiceHelper.getCheckedTemplates(fixedItem.getModelId()).values();
        if (numbers.isEmpty()) {
            return false;
        }
        CalContext ctx = new CalContext(fixedItem.getModelNum(),
                orgNumber, fixedItem.getFyNum(), fixedItem.getPeriodNum(), fixedItem.getScenarioNum(),
                currencyNumber == null || currencyNumber.isEmpty() ? null : currencyNumber);
        ctx.setProperty("batchChkTmp", String.join(",", numbers));
        return ChkCheckServiceHelper.check(ctx, true)
                .containsValue(CheckResultenum.FAIL);
    }

    /**
     * Closes the progress record: success when every detail row succeeded.
     */
    public void updateMergeProgressStatus(long progressId, long modelId, String orgNumber, String yearNumber, String periodNumber) {
        DynamicObject progress = BusinessDataServiceHelper.loadSingle(progressId, PROGRESS);
        String status = SUCCESS;
        for (DynamicObject detail : progress.getDynamicObjectCollection("details")) {
            if (!SUCCESS.equals(detail.getString("fstatus"))) {
                status = "3";
            }
        }
        progress.set("fstatus", status);
        progress.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{progress});
    }

    /** The name of a flow status of the org (in its own or its parent's currency): not submitted, submitted, archived or returned. */
    public String getFlowName(IDNumberTreeNode org, String status, DynamicObject data, boolean isDc) {
        switch (status == null ? "" : status) {
            case "B":
                return ResManager.loadKDString("已提交", "MergeControlService_flow_B", "fi-bcm-business");
            case "C":
                return ResManager.loadKDString("已归档", "MergeControlService_flow_C", "fi-bcm-business");
            case "D":
                return ResManager.loadKDString("已退回", "MergeControlService_flow_D", "fi-bcm-business");
            default:
                return ResManager.loadKDString("未提交", "MergeControlService_flow_A", "fi-bcm-business");
        }
    }

    /**
     * The standard conversion of the context's org: along its conversion path (ctx.getNowPaths, pairs of currency id
     * and number) each step reads the org's cube cells at the scenario, year and period in the step's source currency
     * (the first step also those in the entity currency EC) and writes them in the step's target currency, times the
     * closing rate (account ClosingRate) that the model's rate org (isexchangerate) holds with process = source and
     * currency = target, as excrate reads it. The org's convert status becomes converted (C). The error text when a
     * rate is missing, else null.
     */
    public String convert(ExecuteContext ctx) {
        String cube = ctx.getModel().getNumber();
        String org = ctx.getOrg().getNumber();
        List<?> path = ctx.getNowPaths() == null ? Collections.emptyList() : ctx.getNowPaths();
        for (int i = 0; i + 1 < path.size(); i++) {
            String from = String.valueOf(((Pair<?, ?>) path.get(i)).p2);
            String to = String.valueOf(((Pair<?, ?>) path.get(i + 1)).p2);
            BigDecimal rate = closingRate(ctx, from, to);
            if (rate == null) {
                return String.format("%s: no exchange rate %s -> %s at %s %s %s", org, from, to, ctx.getScenario().getNumber(),
                        ctx.getFy().getNumber(), ctx.getPeriod().getNumber());
            }
            List<Map<String, Object>> cells = new ArrayList<>();
            for (Map<String, Object> cell : standin.DataStore.get().rows(OlapCube.ENTITY)) {
                Object currency = cell.get("Currency");
                if (atOrg(cell, cube, org, ctx) && cell.get("FMONEY") != null
                        && (from.equals(currency) || i == 0 && "EC".equals(currency))) {
                    cells.add(cell);
                }
            }
            for (Map<String, Object> cell : cells) {
                Map<String, String> members = OlapCube.members(cell, new HashMap<>());
                members.put("Currency", to);
                OlapCube.write(cube, members, "FMONEY",
                        new BigDecimal(cell.get("FMONEY").toString()).multiply(rate));
            }
        }
        FixedItem fixedItem = FixedItem.newOne(ctx.getModel(), ctx.getScenario(), ctx.getFy(), ctx.getPeriod(), ctx.getOrg());
        DynamicObject status = statusRow(fixedItem, ctx.getOrg(), "EC", true);
        status.set("convertstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{status});
        return null;
    }

    /** The closing rate source -> target that the model's rate org holds at the context's scenario, year and period. */
    public static BigDecimal closingRate(ExecuteContext ctx, String from, String to) {
        DynamicObject rateOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", "number",
                new QFilter("model", "=", ctx.getModel().getId()).and("isexchangerate", "=", Boolean.TRUE).toArray());
        if (rateOrg == null) {
            return null;
        }
        for (Map<String, Object> cell : standin.DataStore.get().rows(OlapCube.ENTITY)) {
            if (atOrg(cell, ctx.getModel().getNumber(), rateOrg.getString("number"), ctx) && "ClosingRate".equals(cell.get("Account"))
                    && from.equals(cell.get("Process")) && to.equals(cell.get("Currency")) && cell.get("FMONEY") != null) {
                return new BigDecimal(cell.get("FMONEY").toString());
            }
        }
        return null;
    }

    private static boolean atOrg(Map<String, Object> cell, String cube, String org, ExecuteContext ctx) {
        return String.valueOf(cell.get("cube")).equalsIgnoreCase(cube) && org.equals(cell.get("Entity"))
                && ctx.getScenario().getNumber().equals(cell.get("Scenario")) && ctx.getFy().getNumber().equals(cell.get("Year"))
                && ctx.getPeriod().getNumber().equals(cell.get("Period"));
    }

    /** The conditions of a merge run when the user chose nothing. */
    /**
     * The org tree of the fixed item's model below the org (the org itself first when containSelf): the direct
     * children only when onlyDirect, else every level. Rows: id, memberid, number, name, level, isleaf and the
     * parent's id as parent. The stand-in shows tree and table pages (pageItem) the same tree.
     */
    public DynamicObjectCollection getOrgTree(FixedItem fixedItem, Long orgId, String pageItem,
            boolean containSelf, boolean onlyDirect) {
        long modelId = fixedItem.getModelId();
        QFilter below;
        if (onlyDirect) {
            below = new QFilter("parent", "=", orgId);
        } else {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
            below = new QFilter("longnumber", "like", org.getLongNumber() + "!%");
        }
        if (containSelf) {
            below = below.or(new QFilter("id", "=", orgId));
        }
        return QueryServiceHelper.query("bcm_entitymembertree",
            "id,id as memberid,number,name,level,isleaf,parent.id as parent",
            new QFilter("model", "=", modelId).and(below).toArray(), "level,dseq");
    }

    public MergeCondition defaultMergeCondition() {
        return new MergeCondition();
    }

    /** The conditions of a calculation run when the user chose nothing. */
    public MergeCondition getDefaultCalculateCondition() {
        return new MergeCondition();
    }

    /**
     * Whether the operation may run on the fixed item's orgs: not while an org's flow is submitted.
     */
    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum op) {
        StringBuilder msg = new StringBuilder();
        for (SimpleItem org : orgsOf(fixedItem)) {
            DynamicObject status = statusRow(fixedItem, org, "EC", false);
            if (status != null && new Status(status.getString("flowstatus")).isSubmit()) {
                msg.append(msg.length() > 0 ? "\n" : "").append(String.format("%s: %s", org.getNumber(), op.getName()));
            }
        }
        return new ResultBox(msg.length() == 0, msg.toString());
    }

    /** A calculation of one org given by numbers (model, org, scenario, year, period), as syncExecuteCalculate. */
    public void executeCalculate(String modelNum, String orgNum, String sceneNum, String yearNum, String periodNum) {
        FixedItem fixedItem = FixedItem.newOne(
                SimpleItem.newOne(MemberReader.findModelIdByNum(modelNum), modelNum),
                SimpleItem.newOne(MemberReader.findScenaMemberByNum(modelNum, sceneNum).getId(), sceneNum),
                SimpleItem.newOne(MemberReader.findFyMemberByNum(modelNum, yearNum).getId(), yearNum),
                SimpleItem.newOne(MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId(), periodNum),
                SimpleItem.newOne(MemberReader.findEntityMemberByNum(modelNum, orgNum).getId(), orgNum));
        syncExecuteCalculate(fixedItem, getDefaultCalculateCondition());
    }

    /**
     * Calculates the fixed item's orgs at once: each org's business rules of the local-currency processes (EIRpt,
     * then ERAdj) run in EC through the business-rule runner (BizRuleExecuteHelper); the rest of the calculation is
     * the engine's. Their calculation status becomes completed (C).
     */
    public void syncExecuteCalculate(FixedItem fixedItem, MergeCondition condition) {
        String modelNum = MemberReader.findModelNumberById(fixedItem.getModelId());
        List<Long> processIds = new ArrayList<>(2);
        for (String process : new String[]{"EIRpt", "ERAdj"}) {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, "Process", process);
            if (member != IDNumberTreeNode.NotFoundTreeNode) {
                processIds.add(member.getId());
            }
        }
        IDNumberTreeNode ec = MemberReader.findMemberByNumber(modelNum, "Currency", "EC");
        for (SimpleItem org : orgsOf(fixedItem)) {
            // the org's rules of the local-currency processes (EIRpt, then ERAdj) in EC, as the report calculation runs them
            if (!processIds.isEmpty()) {
                BizRuleExecuteHelper.executeBizRule(fixedItem.getModelId(),
                        Collections.singletonList(org.getId()), fixedItem.getScenarioId(), fixedItem.getFyId(),
                        fixedItem.getPeriodId(), processIds, ec == IDNumberTreeNode.NotFoundTreeNode ? 0L : ec.getId());
            }
            DynamicObject status = statusRow(fixedItem, org, "EC", true);
            status.set("calculatestatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{status});
        }
    }

    /**
     * A flow action on the fixed item's orgs: condition stageoptype commit (flow status to B),
     * appr (kept submitted), back (to D), isEc "EC" or "PC" the record acted on. An org whose
     * status does not allow the action fails with a message line.
     */
    public ResultBox stageOp(FixedItem fixedItem, Map<String, Object> condition) {
        String op = String.valueOf(condition.get("stageoptype"));
        String type = condition.get("isEc") == null ? "EC" : String.valueOf(condition.get("isEc"));
        StringBuilder msg = new StringBuilder();
        for (SimpleItem org : orgsOf(fixedItem)) {
            DynamicObject status = statusRow(fixedItem, org, type, true);
            boolean submitted = new Status(status.getString("flowstatus")).isSubmit();
            if ("commit".equals(op) && !submitted) {
                status.set("flowstatus", "B");
            } else if ("back".equals(op) && submitted && !"C".equals(status.getString("flowstatus"))) {
                status.set("flowstatus", "D");
            } else if (!"appr".equals(op) || !submitted) {
                msg.append(msg.length() > 0 ? "\n" : "").append(org.getNumber());
                continue;
            }
            SaveServiceHelper.save(new DynamicObject[]{status});
        }
        return new ResultBox(msg.length() == 0, msg.toString());
    }

    /** The name of the org's consolidation scheme (cslscheme); null when it has none. */
    public String getSchemeNameById(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.name",
                new QFilter("id", "=", orgId).toArray());
        return org == null ? null : org.getString("cslscheme.name");
    }

    /** The id of the org's consolidation scheme as text; null when the org is not in the model. */
    public String getSchemeById(Long modelId, long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme",
                new QFilter("id", "=", orgId).and("model", "=", modelId).toArray());
        return org == null ? null : String.valueOf(org.getLong("cslscheme"));
    }

    /**
     * Whether a merge may run on the fixed item's orgs: not on a leaf org, nor while its flow is submitted.
     */
    public ResultBox checkMerge(FixedItem fixedItem, OpItemEnum op) {
        StringBuilder msg = new StringBuilder();
        for (SimpleItem org : orgsOf(fixedItem)) {
            DynamicObject status = statusRow(fixedItem, org, "EC", false);
            boolean leaf = MemberReader.findEntityMemberById(fixedItem.getModelId(), org.getId()).isLeaf();
            if (leaf || status != null && new Status(status.getString("flowstatus")).isSubmit()) {
                msg.append(msg.length() > 0 ? "\n" : "").append(String.format("%s: %s", org.getNumber(), op.getName()));
            }
        }
        return new ResultBox(msg.length() == 0, msg.toString());
    }

    /**
     * checkCalculate on the record of the PC currency (when given) instead of the entity currency.
     */
    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum op,
            String pcCurrencyNumber, Map<String, String> orgCurrencyNumbers) {
        String type = pcCurrencyNumber == null ? "EC" : "PC";
        StringBuilder msg = new StringBuilder();
        for (SimpleItem org : orgsOf(fixedItem)) {
            DynamicObject status = statusRow(fixedItem, org, type, false);
            if (status != null && new Status(status.getString("flowstatus")).isSubmit()) {
                msg.append(msg.length() > 0 ? "\n" : "").append(String.format("%s: %s", org.getNumber(), op.getName()));
            }
        }
        return new ResultBox(msg.length() == 0, msg.toString());
    }

    /**
     * Refused while a run of the kind (1 all-merge, 2 merge-sum) is still running on one of the fixed item's orgs.
     */
    public ResultBox checkOnProcessing(FixedItem fixedItem, int kind) {
        String taskType = kind == 1 ? "allmerge" : "mergesum";
        StringBuilder msg = new StringBuilder();
        for (SimpleItem org : orgsOf(fixedItem)) {
            boolean running = QueryServiceHelper.exists(PROGRESS, new QFilter[]{
                    new QFilter("model", "=", fixedItem.getModelId()),
                    new QFilter("scenario", "=", fixedItem.getScenarioId()),
                    new QFilter("year", "=", fixedItem.getFyId()),
                    new QFilter("period", "=", fixedItem.getPeriodId()),
                    new QFilter("orgid", "=", org.getId()),
                    new QFilter("tasktype", "=", taskType),
                    new QFilter("fstatus", "=", RUNNING)});
            if (running) {
                msg.append(msg.length() > 0 ? "\n" : "").append(org.getNumber());
            }
        }
        return new ResultBox(msg.length() == 0, msg.toString());
    }

    /**
     * Reminds the orgs whose entity-currency flow is not submitted yet at the fixed item's period to report
     * (recorded for the start to print).
     */
    public void batchMergeReminder(FixedItem fixedItem, Set<Long> orgIds) {
        standin.Shown.add(null, "merge reminder", String.join(",", unsubmitted(fixedItem, orgIds)));
    }

    /**
     * Reminds the unsubmitted orgs of their open tasks (recorded for the start to print); null when every
     * reminder went out.
     */
    public String batchTaskReminder(FixedItem fixedItem, Set<Long> orgIds) {
        standin.Shown.add(null, "task reminder", String.join(",", unsubmitted(fixedItem, orgIds)));
        return null;
    }

    private List<String> unsubmitted(FixedItem fixedItem, Set<Long> orgIds) {
        Map<Long, McStatus> status = McStatus.batchGetMcStatus(
                fixedItem.getModelId(), orgIds, fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId());
        List<String> numbers = new ArrayList<>();
        for (Long orgId : orgIds) {
            if (!status.get(orgId).getFlow().isSubmit()) {
                numbers.add(MemberReader.findEntityMemberById(fixedItem.getModelId(), orgId).getNumber());
            }
        }
        Collections.sort(numbers);
        return numbers;
    }

    /** Runs an all-merge of the fixed item's org and everything below it (see merge); the id of its progress record. */
    public Long execAllMerge(FixedItem fixedItem) {
        return merge(fixedItem, defaultMergeCondition(), "allmerge");
    }

    /** Runs the merge-sum of the fixed item's org alone (see merge); the id of its progress record. */
    public Long execMergeSum(FixedItem fixedItem) {
        return merge(fixedItem, defaultMergeCondition(), "mergesum");
    }

    /**
     * Opens a contribution progress record for each of the fixed item's orgs and leaves it running: what a
     * contribution computes is the engine's, and nothing in this tree says it.
     */
    public void execContribution(FixedItem fixedItem) {
        for (SimpleItem org : orgsOf(fixedItem)) {
            saveProgressInfo(fixedItem, org.getId(), "contribution", false);
        }
    }

    /**
     * The grid columns of the control list: the org and its statuses, and (except on the home page card) the
     * flow and check status of each enabled stage of the scenario.
     */
    public List<String> getProperties(Long modelId, Long sceneId, Long yearId, Long periodId, boolean fromCard) {
        List<String> props = new ArrayList<>(Arrays.asList("id", "memberid", "number", "name",
                "isleaf", "level", "currencynumber", "ecdataid", "pcdataid", "flowstatus", "pcflowstatus", "archivestatus",
                "calculatestatus", "checkstatus", "chkstatus"));
        if (!fromCard) {
            for (Tuple<Long, String, String> stage
                    : StageServiceHelper.getEnableStageInfo(modelId, sceneId)) {
                props.add("flowstatusstage" + stage.p2);
                props.add("pcflowstatusstage" + stage.p2);
                props.add("chkstatusstage" + stage.p2);
            }
        }
        return props;
    }

    /**
     * The rows of the control list: the org and the orgs below it (or, for the parent status, the orgs above it
     * too), each with its EC and PC merge control record and its stage statuses, in level order.
     */
    public DynamicObjectCollection queryMergeControlEntity(FixedItem fixedItem, Long entityId,
            EntryType entryType, String pageItem, boolean withStatus, String process, boolean fromCard,
            boolean queryParentStatus, String currencyNum) {
        long modelId = fixedItem.getModelId();
        IDNumberTreeNode top = MemberReader.findEntityMemberById(modelId, entityId);
        QFilter range = new QFilter("longnumber", "like", top.getLongNumber() + "!%")
                .or(new QFilter("id", "=", entityId));
        if (queryParentStatus) {
            List<String> path = new ArrayList<>(8);
            for (String part : top.getLongNumber().split("!")) {
                path.add(path.isEmpty() ? part : path.get(path.size() - 1) + "!" + part);
            }
            range = range.or(new QFilter("longnumber", "in", path));
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,name,parent,level,isleaf,currency.number,longnumber",
                new QFilter("model", "=", modelId).and(range).toArray(), "level,longnumber");
        Set<Long> orgIds = new HashSet<>(orgs.size());
        orgs.forEach(o -> orgIds.add(o.getLong("id")));
        Map<Long, DynamicObject[]> records = new HashMap<>(orgIds.size());
        QFilter period = new QFilter("model", "=", modelId)
                .and("scenario", "=", fixedItem.getScenarioId()).and("year", "=", fixedItem.getFyId())
                .and("period", "=", fixedItem.getPeriodId()).and("org", "in", orgIds);
        if (withStatus) {
            for (DynamicObject row : QueryServiceHelper.query(McStatus.ENTITY,
                    McStatus.FIELDS, period.toArray())) {
                DynamicObject[] ecPc = records.computeIfAbsent(row.getLong("org"), k -> new DynamicObject[2]);
                String type = row.getString("currencytype");
                ecPc["PC".equals(type) || (currencyNum != null && currencyNum.equals(type)) ? 1 : 0] = row;
            }
        }
        Map<Long, Map<String, DynamicObject>> stages = new HashMap<>(orgIds.size());
        if (withStatus && !fromCard) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_mergestagestatus",
                    "org,stage.number,ecflowstatus,pcflowstatus,chkstatus", period.toArray())) {
                stages.computeIfAbsent(row.getLong("org"), k -> new HashMap<>(4)).put(row.getString("stage.number"), row);
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject org : orgs) {
            long orgId = org.getLong("id");
            DynamicObject row = new DynamicObject(entryType);
            row.set("id", orgId);
            row.set("memberid", orgId);
            row.set("parentid", orgId == entityId && !queryParentStatus ? 0L : org.getLong("parent"));
            row.set("number", org.getString("number"));
            row.set("name", org.getString("name"));
            row.set("level", org.getInt("level"));
            row.set("isleaf", org.getBoolean("isleaf"));
            row.set("currencynumber", org.getString("currency.number"));
            DynamicObject[] ecPc = records.getOrDefault(orgId, new DynamicObject[2]);
            if (ecPc[0] != null) {
                row.set("ecdataid", ecPc[0].getLong("id"));
                for (String f : new String[]{"flowstatus", "archivestatus", "calculatestatus", "checkstatus", "chkstatus"}) {
                    row.set(f, ecPc[0].getString(f));
                }
            }
            if (ecPc[1] != null) {
                row.set("pcdataid", ecPc[1].getLong("id"));
                row.set("pcflowstatus", ecPc[1].getString("flowstatus"));
            }
            stages.getOrDefault(orgId, Collections.emptyMap()).forEach((stage, s) -> {
                row.set("flowstatusstage" + stage, s.getString("ecflowstatus"));
                row.set("pcflowstatusstage" + stage, s.getString("pcflowstatus"));
                row.set("chkstatusstage" + stage, s.getString("chkstatus"));
            });
            result.add(row);
        }
        return result;
    }

    /** Archives the fixed item's orgs (archive status C); an org whose flow is not submitted fails with a line. */
    public ResultBox archive(FixedItem fixedItem) {
        return setArchive(fixedItem, true);
    }

    /** Takes the fixed item's archived orgs out of the archive (archive status A). */
    public ResultBox cancelArchive(FixedItem fixedItem) {
        return setArchive(fixedItem, false);
    }

    private ResultBox setArchive(FixedItem fixedItem, boolean archive) {
        StringBuilder msg = new StringBuilder();
        for (SimpleItem org : orgsOf(fixedItem)) {
            DynamicObject status = statusRow(fixedItem, org, "EC", false);
            boolean archived = status != null && "C".equals(status.getString("archivestatus"));
            boolean submitted = status != null && new Status(status.getString("flowstatus")).isSubmit();
            if (archive ? archived || !submitted : !archived) {
                msg.append(msg.length() > 0 ? "\n" : "").append(org.getNumber());
                continue;
            }
            status.set("archivestatus", archive ? "C" : "A");
            SaveServiceHelper.save(new DynamicObject[]{status});
        }
        return new ResultBox(msg.length() == 0, msg.toString());
    }

    /**
     * Marks the fixed item's orgs (and with includeChildren the orgs below them) as checked (C) or to be checked
     * (B); an org whose flow is submitted fails with a line.
     */
    public ResultBox updateCheckStatus(FixedItem fixedItem, boolean isComplete, Boolean includeChildren) {
        Map<Long, SimpleItem> orgs = new LinkedHashMap<>(8);
        for (SimpleItem org : orgsOf(fixedItem)) {
            orgs.put(org.getId(), org);
            if (Boolean.TRUE.equals(includeChildren)) {
                OrgServiceHelper.getAllOrgChildren(fixedItem.getModelId(), org.getId(), false)
                        .forEach(c -> orgs.putIfAbsent(c.getLong("id"), SimpleItem.newOne(c.getLong("id"), c.getString("number"))));
            }
        }
        StringBuilder msg = new StringBuilder();
        for (SimpleItem org : orgs.values()) {
            DynamicObject status = statusRow(fixedItem, org, "EC", true);
            if (new Status(status.getString("flowstatus")).isSubmit()) {
                msg.append(msg.length() > 0 ? "\n" : "").append(org.getNumber());
                continue;
            }
            status.set("checkstatus", isComplete ? "C" : "B");
            SaveServiceHelper.save(new DynamicObject[]{status});
        }
        return new ResultBox(msg.length() == 0, msg.toString());
    }

    /** Versions the data of the fixed item's orgs on the versioned scenario (isversioned). */
    public ResultBox versioned(FixedItem fixedItem, Map<String, Object> condition) {
        return setVersioned(fixedItem, true);
    }

    /** Takes the versioning of the fixed item's orgs back. */
    public ResultBox cancelVersioned(FixedItem fixedItem, Map<String, Object> condition) {
        return setVersioned(fixedItem, false);
    }

    private ResultBox setVersioned(FixedItem fixedItem, boolean versioned) {
        StringBuilder msg = new StringBuilder();
        for (SimpleItem org : orgsOf(fixedItem)) {
            DynamicObject status = statusRow(fixedItem, org, "EC", true);
            if (new Status(status.getString("flowstatus")).isSubmit()) {
                msg.append(msg.length() > 0 ? "\n" : "").append(org.getNumber());
                continue;
            }
            status.set("isversioned", versioned);
            SaveServiceHelper.save(new DynamicObject[]{status});
        }
        return new ResultBox(msg.length() == 0, msg.toString());
    }

    /** Reminds whoever last changed the org's merge control records to finish its consolidation. */
    public void mergeReminder(FixedItem fixedItem, DynamicObject org) {
        List<Long> users = new ArrayList<>(2);
        QueryServiceHelper.query(McStatus.ENTITY, "modifier",
                new QFilter("model", "=", fixedItem.getModelId()).and("scenario", "=", fixedItem.getScenarioId())
                        .and("year", "=", fixedItem.getFyId()).and("period", "=", fixedItem.getPeriodId())
                        .and("org", "=", org.getLong("id")).toArray())
                .forEach(r -> {
                    if (r.getLong("modifier") != 0L && !users.contains(r.getLong("modifier"))) {
                        users.add(r.getLong("modifier"));
                    }
                });
        remind(users, fixedItem, org, "merge");
    }

    /**
     * Reminds the users of the org's unfinished tasks on the scenario, year and period; the reason when there is
     * none to remind.
     */
    public String taskReminder(FixedItem fixedItem, DynamicObject org) {
        List<Long> users = new ArrayList<>(2);
        for (UserTaskModel task : kd.fi.bcm.business.taskmanage.helper.UserTaskHelper
                .getTaskRecordList(fixedItem.getModelId(), org.getLong("id"), fixedItem.getScenarioId(), fixedItem.getFyId(),
                        fixedItem.getPeriodId())) {
            if (!TaskStatusEnum.FINISH.getCode().equals(task.getStatus())) {
                DynamicObject row = QueryServiceHelper.queryOne("bcm_usertask", "modifier",
                        new QFilter("id", "=", task.getId()).toArray());
                if (row != null && row.getLong("modifier") != 0L && !users.contains(row.getLong("modifier"))) {
                    users.add(row.getLong("modifier"));
                }
            }
        }
        if (users.isEmpty()) {
            return String.format("%s: no unfinished task to remind", org.getString("number"));
        }
        remind(users, fixedItem, org, "task");
        return null;
    }

    private static void remind(List<Long> users, FixedItem fixedItem, DynamicObject org, String kind) {
        if (users.isEmpty()) {
            return;
        }
        MessageInfo message = new MessageInfo();
        message.setType(MessageInfo.TYPE_MESSAGE);
        message.setUserIds(users);
        message.setSenderId(RequestContext.get().getCurrUserId());
        message.setTitle(kind + " reminder");
        message.setContent(String.format("%s %s %s %s", fixedItem.getScenarioNum(), fixedItem.getFyNum(),
                fixedItem.getPeriodNum(), org.getString("number")));
        MessageCenterServiceHelper.sendMessage(message);
    }

    private static List<SimpleItem> orgsOf(FixedItem fixedItem) {
        if (fixedItem.getOrgList() != null && !fixedItem.getOrgList().isEmpty()) {
            return fixedItem.getOrgList();
        }
        return Collections.singletonList(fixedItem.getEntity());
    }

    private static DynamicObject statusRow(FixedItem fixedItem, SimpleItem org, String type, boolean create) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(McStatus.ENTITY,
                McStatus.FIELDS, new QFilter[]{
                        new QFilter("model", "=", fixedItem.getModelId()),
                        new QFilter("scenario", "=", fixedItem.getScenarioId()),
                        new QFilter("year", "=", fixedItem.getFyId()),
                        new QFilter("period", "=", fixedItem.getPeriodId()),
                        new QFilter("org", "=", org.getId())});
        for (DynamicObject row : rows) {
            String rowType = row.getString("currencytype");
            if (type.equals(rowType) || ("EC".equals(type) && (rowType == null || rowType.isEmpty()))) {
                return row;
            }
        }
        if (!create) {
            return null;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(McStatus.ENTITY);
        row.set("model", fixedItem.getModelId());
        row.set("scenario", fixedItem.getScenarioId());
        row.set("year", fixedItem.getFyId());
        row.set("period", fixedItem.getPeriodId());
        row.set("org", org.getId());
        row.set("orgnumber", org.getNumber());
        row.set("currencytype", type);
        return row;
    }
}
