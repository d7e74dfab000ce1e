// Stand-in for the door into the application's business-rule engine (its script engine is not in this tree), written
// from its callers: the least runner they need. A rule's script (the committed "content"; the draft "debug" for a run by
// hand) is read as statements, one a line or separated by ';'. A statement V(<target members>) = <expression> (v or V,
// quotes ' or ") has the expression calculated by the formula engine stand-in (CalculateService) in the context of the
// run's members (org, year, period, scenario, currency, then the others the run gives, e.g. process and audit trail; in a
// dimension of the model the run names none of, the member reads of a cell use: DC, the org's own currency, for the
// currency, else the member data is entered at, DataCollectUtil.getDefautMem) and the value written into the cube
// (OlapSaveBuilder) at those members with the target's named members over them (org and currency keyed as reads key them,
// MDDataHandleService.storedOrgAndCurrency); a plain number is taken as it is.
// Any other statement is only calculated. A statement the engine can't calculate fails the rule with the engine's
// message and ends it. Each rule run is recorded in bcm_brexecuteinfoentity (SUCCESS, or
// FAILED with the message). execBizRuleNew runs the enabled rules allocated to the template for the moment and the
// run's process (bcm_bizruledistribution), or with no template or moment those allocated to the run's process
// (bcm_bizrulealloprocess) of the run's kind; it returns whether rules ran without failure and leaves the failure in the
// thread cache ("ruleExecResult") for the callers that read it.
package kd.fi.bcm.business.computing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class BizRuleExecStarter {

    private static final String RULE = "bcm_bizruleentity";

    /** The fields of an execution record that take the run's members (dimension number in lower case). */
    private static final List<String> RECORD_MEMBERS = Arrays.asList("entity", "scenario", "year", "period", "currency", "process");

    /**
     * Runs the enabled rules allocated to the template at the moment for the run's process (with no template or no
     * moment: the rules allocated to the run's process); true when rules ran and none failed.
     */
    public static boolean execBizRuleNew(BizRuleExecuteTypeEnum type, Long templateId, BizRuleExecMethodEnum method,
            BizRuleExecParam param) {
        long modelId = MemberReader.findModelIdByNum(param.getModelNum());
        List<Long> ruleIds = templateId == null || method == null ? allocatedToProcess(modelId, type, processId(param))
                : allocatedToObject(modelId, type, templateId, method, processId(param));
        if (ruleIds.isEmpty()) {
            return false;
        }
        String failure = null;
        for (Map.Entry<Long, String> run : runRules(ruleIds, param, false, true).entrySet()) {
            if (run.getValue() != null && failure == null) {
                failure = run.getValue();
            }
        }
        if (failure != null) {
            ThreadCache.put("ruleExecResult", failure);
        }
        return failure == null;
    }

    /** The rules of an integration scheme at the given point of its run, as execBizRuleNew for a template. */
    public static boolean execBizRuleNewByScheme(BizRuleExecuteTypeEnum type, Long schemeId, BizRuleExecMethodEnum method,
            BizRuleExecParam param) {
        return execBizRuleNew(type, schemeId, method, param);
    }

    /**
     * A run of the rules started by hand on the members of the parameter: each rule's draft script (its committed one
     * when it has no draft) is run, and one execution record per rule, by the current user, now, says success or
     * failed with the engine's message.
     */
    public static void execBizRule(List<Long> bizRuleIds, BizRuleExecParam param, boolean isDebug, boolean isLog) {
        runRules(bizRuleIds, param, isDebug, isLog);
    }

    /** Runs the rules in order, recording each run when isLog; rule id to null (success) or the failure message. */
    private static Map<Long, String> runRules(List<Long> bizRuleIds, BizRuleExecParam param, boolean isDebug, boolean isLog) {
        long modelId = MemberReader.findModelIdByNum(param.getModelNum());
        Map<Long, String> outcome = new LinkedHashMap<>(bizRuleIds.size());
        List<DynamicObject> rows = new ArrayList<>(bizRuleIds.size());
        for (Long ruleId : bizRuleIds) {
            DynamicObject rule = QueryServiceHelper.queryOne(RULE, "id,debug,content", new QFilter("id", "=", ruleId).toArray());
            String script = rule == null ? null : rule.getString(isDebug && !isEmpty(rule.getString("debug")) ? "debug" : "content");
            String failure = runScript(modelId, script, param);
            outcome.put(ruleId, failure);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
            row.set("model", modelId);
            row.set("bizrule", ruleId);
            row.set("executor", RequestContext.get().getCurrUserId());
            row.set("exectime", TimeServiceHelper.now());
            row.set("execstatus", (failure == null ? BRExecStatusEnum.SUCCESS : BRExecStatusEnum.FAILED).getIndex());
            if (failure != null) {
                row.set("errorinfo", failure);
            }
            for (Map.Entry<String, Pair<Long, String>> member : param.getCommonParam().getParams().entrySet()) {
                String field = member.getKey().toLowerCase(Locale.ROOT);
                if (member.getValue() != null && member.getValue().p1 != null && RECORD_MEMBERS.contains(field)) {
                    row.set(field, member.getValue().p1);
                }
            }
            rows.add(row);
        }
        if (isLog) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return outcome;
    }

    /** The enabled rules of any kind allocated to the param's process, by execution order, for runAllocated. */
    static List<Long> allocatedToProcess(long modelId, BizRuleExecParam param) {
        return allocatedToProcess(modelId, null, processId(param));
    }

    /** The numbers of the rules by id, read in one query. */
    static Map<Long, String> numbers(List<Long> ruleIds) {
        Map<Long, String> numbers = new HashMap<>(8);
        if (!ruleIds.isEmpty()) {
            for (DynamicObject rule : QueryServiceHelper.query(RULE, "id,number", new QFilter("id", "in", ruleIds).toArray())) {
                numbers.put(rule.getLong("id"), rule.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * Runs the rules (see allocatedToProcess) for the param; their numbers (from numbers) with null (success) or the
     * failure message each, for the schedule's printout.
     */
    static Map<String, String> runAllocated(List<Long> ruleIds, Map<Long, String> numbers, BizRuleExecParam param) {
        Map<String, String> ran = new LinkedHashMap<>(4);
        if (ruleIds.isEmpty()) {
            return ran;
        }
        runRules(ruleIds, param, false, true).forEach((ruleId, failure) -> ran.put(numbers.get(ruleId), failure));
        return ran;
    }

    /** The process ids the model's enabled rules are allocated to, in allocation order. */
    static Set<Long> allocatedProcesses(long modelId) {
        Set<Long> processIds = new LinkedHashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule,member",
                new QFilter("model", "=", modelId).toArray(), "execsort")) {
            if (enabled(row.getLong("bizrule")) != null) {
                processIds.add(row.getLong("member"));
            }
        }
        return processIds;
    }

    /** The enabled rules of the run's kind (rules for all kinds too) allocated to the process, by execution order. */
    private static List<Long> allocatedToProcess(long modelId, BizRuleExecuteTypeEnum type, long processId) {
        List<Long> ruleIds = new ArrayList<>(4);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("member", "=", processId));
        for (DynamicObject row : QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule", filter.toArray(), "execsort")) {
            DynamicObject rule = enabled(row.getLong("bizrule"));
            String ruleType = rule == null ? null : rule.getString("executetype");
            if (rule != null && (type == null || isEmpty(ruleType) || BizRuleExecuteTypeEnum.ALL.getCode().equals(ruleType)
                    || type.getCode().equals(ruleType))) {
                ruleIds.add(rule.getLong("id"));
            }
        }
        return ruleIds;
    }

    /** The enabled rules of the object's distributions at the moment, for the process (or none), in their order. */
    private static List<Long> allocatedToObject(long modelId, BizRuleExecuteTypeEnum type, long objectId,
            BizRuleExecMethodEnum method, long processId) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("object", "=", objectId))
                .and(new QFilter("exectype", "=", method.getValue()))
                .and(new QFilter("process", "in", Arrays.asList(processId, 0L)));
        Map<Long, Integer> seqs = new LinkedHashMap<>(4);
        for (DynamicObject dist : BusinessDataServiceHelper.load("bcm_bizruledistribution",
                "id,objecttype,process,entryentity.bizrule,entryentity.seq", filter.toArray())) {
            String objectType = dist.getString("objecttype");
            if (type != null && !isEmpty(objectType) && !objectType.equals(BizRuleServiceHelper.objectType(type))) {
                continue;
            }
            for (DynamicObject entry : dist.getDynamicObjectCollection("entryentity")) {
                long ruleId = entry.getLong("bizrule.id");
                if (ruleId != 0L && enabled(ruleId) != null) {
                    seqs.putIfAbsent(ruleId, entry.getInt("seq"));
                }
            }
        }
        List<Long> ruleIds = new ArrayList<>(seqs.keySet());
        ruleIds.sort((a, b) -> Integer.compare(seqs.get(a), seqs.get(b)));
        return ruleIds;
    }

    /** The rule when it is enabled and not deleted; else null. */
    private static DynamicObject enabled(long ruleId) {
        DynamicObject rule = QueryServiceHelper.queryOne(RULE, "id,status,deletestatus,executetype",
                new QFilter("id", "=", ruleId).toArray());
        return rule != null && "1".equals(rule.getString("status")) && !rule.getBoolean("deletestatus") ? rule : null;
    }

    private static long processId(BizRuleExecParam param) {
        Pair<Long, String> process = param.getCommonParam().getDimMemberPair(DimTypesEnum.PROCESS.getNumber());
        return process == null || process.p2 == null || process.p1 == null ? 0L : process.p1;
    }

    // ---------------------------------------------------------------- the script

    /** Runs the script's statements in order; null when all ran, else the message of the one that failed. */
    private static String runScript(long modelId, String script, BizRuleExecParam param) {
        if (isEmpty(script)) {
            return "the rule has no script";
        }
        String modelNumber = param.getModelNum();
        Map<String, String> named = new LinkedHashMap<>(8);
        param.getCommonParam().getParams().forEach((dim, member) -> {
            if (member != null && !isEmpty(member.p2)) {
                named.put(dim, member.p2);
            }
        });
        // in a dimension of the model the run names no member of, its reads and its targets take the member reads of a
        // cell use: DC (the org's own currency) for the currency, else the member data is entered at
        Map<String, String> members = new LinkedHashMap<>(8);
        for (DynamicObject dimension : QueryServiceHelper.query("bcm_dimension", "number",
                new QFilter("model", "=", modelId).toArray())) {
            String dim = dimension.getString("number");
            IDNumberTreeNode entered = named.containsKey(dim) || "Currency".equals(dim) ? IDNumberTreeNode.NotFoundTreeNode
                    : DataCollectUtil.getDefautMem(modelNumber, dim, 0L);
            if ("Currency".equals(dim) && !named.containsKey(dim)) {
                members.put(dim, "DC");
            } else if (entered != IDNumberTreeNode.NotFoundTreeNode) {
                members.put(dim, entered.getNumber());
            }
        }
        members.putAll(named);
        CalContext context = new CalContext(modelNumber, members.get("Entity"), members.get("Year"), members.get("Period"),
                members.get("Scenario"), members.get("Currency"));
        Map<String, String> others = new LinkedHashMap<>(members);
        others.keySet().removeAll(Arrays.asList("Entity", "Year", "Period", "Scenario", "Currency"));
        context.setProperty("vdimmembers", others);
        CalculateService engine = new CalculateService(context);
        for (String statement : statements(script)) {
            String target = null;
            String expression = statement;
            if (Character.toUpperCase(statement.charAt(0)) == 'V' && statement.length() > 1) {
                int open = statement.indexOf('(');
                int close = open < 0 || !statement.substring(1, open).trim().isEmpty() ? -1 : CalculateService.closing(statement, open);
                String rest = close < 0 ? "" : statement.substring(close + 1).trim();
                if (rest.startsWith("=") && !rest.startsWith("==")) {
                    target = statement.substring(open + 1, close);
                    expression = rest.substring(1).trim();
                }
            }
            Object value;
            if (expression.matches("-?\\d+(\\.\\d+)?")) {
                value = new BigDecimal(expression);
            } else {
                value = engine.singleCalculate(expression.replace('\'', '"'));
                if (value instanceof Throwable) {
                    String message = ((Throwable) value).getMessage();
                    return statement + ": " + (message == null ? value.toString() : message);
                }
            }
            if (target != null) {
                Map<String, String> cell = new LinkedHashMap<>(members);
                for (String part : target.split(",")) {
                    CalculateService.putMember(cell, part.trim().replace("\"", "").replace("'", ""), modelId);
                }
                MDDataHandleService.storedOrgAndCurrency(modelNumber, cell, null);
                OlapSaveBuilder save = new OlapSaveBuilder(modelNumber);
                cell.forEach(save::addFixedDimension);
                save.setMeasures(new String[]{"FMONEY"});
                List<Pair<String[], Object>> cells = new ArrayList<>(1);
                cells.add(Pair.onePair(new String[0], value));
                save.setCellSet(cells);
                save.doSave();
            }
        }
        return null;
    }

    /** The script's statements: split at line ends and ';' outside quotes, blank ones left out. */
    private static List<String> statements(String script) {
        List<String> statements = new ArrayList<>(4);
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (char c : script.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ';' || c == '\n' || c == '\r') {
                add(statements, current);
                continue;
            }
            current.append(c);
        }
        add(statements, current);
        return statements;
    }

    private static void add(List<String> statements, StringBuilder current) {
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        current.setLength(0);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
