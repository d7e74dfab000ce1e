package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.MemberRangeUtil;

/**
 * Services of the data checks (check formulas).
 */
public final class ChkCheckServiceHelper {

    private ChkCheckServiceHelper() {
    }

    /**
     * The check formulas (bcm_chkformulasetting) of the model that check one of the templates (by
     * number).
     */
    public static List<Long> getFormulaSettingIdsByNum(List<String> templateNumbers, long modelId) {
        Set<Long> templateIds = new HashSet<>(8);
        QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", templateNumbers)})
                .forEach(t -> templateIds.add(t.getLong("id")));
        List<Long> ids = new ArrayList<>(8);
        if (templateIds.isEmpty()) {
            return ids;
        }
        QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid", new QFilter[]{
                new QFilter("model", "=", modelId)}).forEach(row -> {
            if (templateIds.contains(row.getLong("multitemplate.fbasedataid")) && !ids.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        });
        return ids;
    }

    /** The member tree entity of the dimension with the number. */
    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        return DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
    }

    /**
     * The outcome of the check formulas of the context's template (property "temp", a template
     * number) for the context's org, as check(ctx, false) calculates them: FAIL when one did not
     * pass, NOFORMULA when no formula checks the template, else SUCCESS.
     */
    public static CheckResultenum check(ICalContext ctx) {
        CheckResultenum outcome = CheckResultenum.NOFORMULA;
        for (CheckResultenum result : check(ctx, false).values()) {
            if (result == CheckResultenum.FAIL) {
                return result;
            }
            if (result == CheckResultenum.SUCCESS) {
                outcome = result;
            }
        }
        return outcome;
    }

    /**
     * Checks each template of the context for the context's org in its currency (the org's own for
     * EC, DC or none): the check formulas that apply (getFormulaListByCTX: set on the org or an org
     * above it and checking the template; not disabled; in effect at the context's year and period)
     * are calculated (checkFormula), and the org's results of the formulas that check these
     * templates (bcm_chkreport) are rebuilt from them. The outcome per (org id, template id): FAIL
     * when one did not pass, NOFORMULA when none applies, else SUCCESS. batch takes the templates
     * of property "batchChkTmp" (numbers joined by commas), else property "temp".
     */
    public static Map<Pair<Long, Long>, CheckResultenum> check(
            ICalContext ctx, boolean batch) {
        String modelNumber = ctx.getModelNumber();
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        Object numbers = batch ? ctx.getProperty("batchChkTmp") : ctx.getProperty("temp");
        Map<Long, String> templates = new LinkedHashMap<>(8);
        if (numbers != null) {
            for (DynamicObject t : QueryServiceHelper.query("bcm_templateentity", "id,number",
                    new QFilter[]{new QFilter("model", "=", modelId),
                            new QFilter("number", "in", Arrays.asList(numbers.toString().split(",")))})) {
                templates.put(t.getLong("id"), t.getString("number"));
            }
        }
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNumber, ctx.getOrgNumber());
        long yearId = MemberReader.findFyMemberByNum(modelNumber, ctx.getYear()).getId();
        long periodId = MemberReader.findPeriodMemberByNum(modelNumber, ctx.getPeriod()).getId();
        long scenarioId = MemberReader.findScenaMemberByNum(modelNumber, ctx.getScenario()).getId();
        String currency = ctx.getCurrency();
        Long currencyId;
        if (currency == null || "EC".equals(currency) || "DC".equals(currency)) {
            DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynById(org.getId(), yearId, periodId);
            currencyId = cy == null ? null : cy.getLong("id");
        } else {
            currencyId = MemberReader.findCurrencyMemberByNum(modelNumber, currency).getId();
        }
        Map<Pair<Long, Long>, CheckResultenum> results = new LinkedHashMap<>(8);
        if (templates.isEmpty()) {
            return results;
        }
        // the numbers of the templates each formula of the model checks, of those of the context
        Map<Long, Set<String>> checks = new LinkedHashMap<>(8);
        QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid", new QFilter[]{
                new QFilter("model", "=", modelId)}).forEach(f -> {
            String number = templates.get(f.getLong("multitemplate.fbasedataid"));
            if (number != null) {
                checks.computeIfAbsent(f.getLong("id"), k -> new HashSet<>(4)).add(number);
            }
        });
        // the old results of every formula that checks one of the templates go, whether it still applies or not
        if (!checks.isEmpty()) {
            DeleteServiceHelper.delete("bcm_chkreport", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                    new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
                    new QFilter("org", "=", org.getId()), new QFilter("currency", "=", currencyId),
                    new QFilter("chkformula", "in", new ArrayList<>(checks.keySet()))});
        }
        Map<String, Object> row = new LinkedHashMap<>(16);
        row.put("model", modelId);
        row.put("scenario", scenarioId);
        row.put("year", yearId);
        row.put("period", periodId);
        row.put("org", org.getId());
        row.put("orgparent", org.getParent() == null ? 0L : org.getParent().getId());
        row.put("currency", currencyId);
        // the members each V(...) of a formula is filled with where it names none: the org as its cells stand in
        // the cube (parent_son, as the report page reads them), the context's scenario, year, period and currency,
        // then the report page's members of the other preset dimensions (property "filter": dimension number to member number)
        Map<String, String> fill = new LinkedHashMap<>(16);
        fill.put(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.ENTITY.getShortNumber() + "." + org.getVirtualEntity());
        fill.put(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.SCENARIO.getShortNumber() + "." + ctx.getScenario());
        fill.put(DimTypesEnum.YEAR.getNumber(), DimTypesEnum.YEAR.getShortNumber() + "." + ctx.getYear());
        fill.put(DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.PERIOD.getShortNumber() + "." + ctx.getPeriod());
        String currencyNumber = currency != null && !currency.isEmpty() ? currency
                : currencyId == null ? null : MemberReader.findCurrencyMemberById(modelNumber, currencyId).getNumber();
        if (currencyNumber != null) {
            fill.put(DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.CURRENCY.getShortNumber() + "." + currencyNumber);
        }
        @SuppressWarnings("unchecked")
        Map<String, String> filter = (Map<String, String>) ctx.getProperty("filter");
        if (filter != null) {
            filter.forEach((dim, member) -> {
                String shortNumber = DimTypesEnum.getShortNumberByNumber(dim);
                if (shortNumber != null && member != null && !fill.containsKey(dim)) {
                    fill.put(dim, shortNumber + "." + member);
                }
            });
            IDNumberTreeNode process = filter.get(DimTypesEnum.PROCESS.getNumber()) == null ? null
                    : MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.PROCESS.getNumber(),
                    filter.get(DimTypesEnum.PROCESS.getNumber()));
            if (process != null && process != IDNumberTreeNode.NotFoundTreeNode) {
                row.put("process", process.getId());
            }
        }
        List<Long> allYears = DimensionServiceHelper.getYearIdsByModel(modelId);
        fillProperty2CTX4ChkCheckSetting(ctx);
        // the formulas that apply to the org and check one of the templates (by number); each template takes those
        // that check it
        List<Long> ids = new ArrayList<>(8);
        getFormulaListByCTX(ctx, null).forEach(f -> {
            if (checks.containsKey(f.getLong("id"))) {
                ids.add(f.getLong("id"));
            }
        });
        List<DynamicObject> settings = new ArrayList<>(8);
        for (DynamicObject setting : BusinessDataServiceHelper.load("bcm_chkformulasetting",
                "id,number,status,lformulatemp,rformulatemp,comparetype,allowamount,effective.applytype,effective.yearscope,"
                        + "effective.effectiveyear,effective.effectiveperiod",
                new QFilter[]{new QFilter("id", "in", ids)}, "number")) {
            if (!CHKFormulaStatusEnum.disable.getIndex().equals(setting.getString("status"))
                    && ConvertDifferenceHandle.isApply(yearId, periodId, setting.getDynamicObjectCollection("effective"), allYears)) {
                settings.add(setting);
            }
        }
        CalculateService service = new CalculateService(ctx);
        Map<Long, DynamicObject> checked = new LinkedHashMap<>(8);
        for (Map.Entry<Long, String> template : templates.entrySet()) {
            CheckResultenum result = CheckResultenum.NOFORMULA;
            for (DynamicObject setting : settings) {
                if (!checks.get(setting.getLong("id")).contains(template.getValue())) {
                    continue;
                }
                DynamicObject formulaRow = checked.get(setting.getLong("id"));
                if (formulaRow == null) {
                    formulaRow = BusinessDataServiceHelper.newDynamicObject("bcm_chkreport");
                    row.forEach(formulaRow::set);
                    formulaRow.set("template", template.getKey());
                    checkFormula(service, setting, fill, modelId, formulaRow);
                    checked.put(setting.getLong("id"), formulaRow);
                }
                result = result == CheckResultenum.FAIL
                        || String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(formulaRow.getString("chkresulttype"))
                        ? CheckResultenum.FAIL : CheckResultenum.SUCCESS;
            }
            results.put(Pair.onePair(org.getId(), template.getKey()), result);
        }
        if (!checked.isEmpty()) {
            SaveServiceHelper.save(checked.values().toArray(new DynamicObject[0]));
        }
        return results;
    }

    /**
     * Calculates the check formula into its result row: each side (lformulatemp, rformulatemp) filled
     * with the members it names none of (fulllformula, fullrformula) and calculated without its
     * template arguments by the formula engine (leftvalue, rightvalue, difference); the sides compared
     * by comparetype (1 =, 2 >, 3 <, 4 >=, 5 <=, 6 <>) with the difference allowamount tolerates;
     * a formula without a right side (a condition) passes when its left side is true. A side the
     * engine cannot calculate does not pass. chkresulttype 1 passed, 2 not passed.
     */
    private static void checkFormula(CalculateService service, DynamicObject setting,
            Map<String, String> fill, long modelId, DynamicObject row) {
        String left = fullFormula(setting.getString("lformulatemp"), fill, modelId);
        String right = fullFormula(setting.getString("rformulatemp"), fill, modelId);
        row.set("chkformula", setting.getLong("id"));
        row.set("lformula", setting.getString("lformulatemp"));
        row.set("rformula", setting.getString("rformulatemp"));
        row.set("fulllformula", left);
        row.set("fullrformula", right);
        Object lvalue = left.isEmpty() ? null : service.singleCalculate(cutTmp(left));
        Object rvalue = right.isEmpty() ? null : service.singleCalculate(cutTmp(right));
        boolean passed;
        if (right.isEmpty()) {
            passed = Boolean.TRUE.equals(lvalue);
        } else if (lvalue instanceof BigDecimal && rvalue instanceof BigDecimal) {
            BigDecimal diff = ((BigDecimal) lvalue).subtract((BigDecimal) rvalue);
            Object allowed = setting.get("allowamount");
            BigDecimal allow = allowed == null || allowed.toString().isEmpty() ? BigDecimal.ZERO
                    : new BigDecimal(allowed.toString()).abs();
            switch (String.valueOf(setting.getString("comparetype"))) {
                case "2":
                    passed = diff.add(allow).signum() > 0;
                    break;
                case "3":
                    passed = diff.subtract(allow).signum() < 0;
                    break;
                case "4":
                    passed = diff.add(allow).signum() >= 0;
                    break;
                case "5":
                    passed = diff.subtract(allow).signum() <= 0;
                    break;
                case "6":
                    passed = diff.abs().compareTo(allow) > 0;
                    break;
                default:
                    passed = diff.abs().compareTo(allow) <= 0;
            }
            row.set("difference", diff);
        } else {
            passed = false;
        }
        row.set("leftvalue", lvalue instanceof BigDecimal ? lvalue : null);
        row.set("rightvalue", rvalue instanceof BigDecimal ? rvalue : null);
        row.set("chkresulttype", String.valueOf(passed ? ChkResultTypeEnum.PASS.getIndex()
                : ChkResultTypeEnum.UNPASS.getIndex()));
    }

    /** The formula with each V(...) given the members of fill (dimension number to "short.member") of the dimensions it names none of. */
    private static String fullFormula(String formula, Map<String, String> fill, long modelId) {
        if (formula == null || formula.trim().isEmpty()) {
            return "";
        }
        Matcher m = VTFormula.V_REF.matcher(formula.trim());
        StringBuffer full = new StringBuffer();
        while (m.find()) {
            Set<String> named = new HashSet<>(8);
            for (String arg : m.group(1).replace("\"", "").split(",")) {
                int dot = arg.trim().indexOf('.');
                if (dot > 0 && !arg.trim().startsWith("@")) {
                    named.add(DimTypesEnum.getDimNumber(arg.trim().substring(0, dot), modelId));
                }
            }
            StringBuilder args = new StringBuilder(m.group(1));
            fill.forEach((dim, member) -> {
                if (!named.contains(dim)) {
                    args.append(",\"").append(member).append('"');
                }
            });
            m.appendReplacement(full, Matcher.quoteReplacement("V(" + args + ")"));
        }
        m.appendTail(full);
        return full.toString();
    }

    /** The formula without its "@TMP.<template>" arguments (with the comma that joins each). */
    public static String cutTmp(String formula) {
        return formula.replaceAll("\"@TMP\\.[^\"]*\",|,?\"@TMP\\.[^\"]*\"", "");
    }

    /**
     * The entity currency (EC) and the parent currency (PC) numbers of the check context's org:
     * its own currency and its parent's (empty when it has no parent).
     */
    public static String[] getEcCcyAndPcCcy(CalContext ctx, long modelId) {
        IDNumberTreeNode org = MemberReader.findMemberByNumber(
                ctx.getModelNumber(), "Entity", ctx.getOrgNumber());
        IDNumberTreeNode parent = org.getParent();
        String ec = org.getCurrency() == null ? "" : org.getCurrency();
        String pc = parent == null || parent.getCurrency() == null ? "" : parent.getCurrency();
        return new String[]{ec, pc};
    }

    /**
     * The check step of an intelligent schedule plan: every template that a check formula of the model checks,
     * for each org of the context (a CalContext of several orgs), as check(ctx, true) finds them. FAIL with the
     * failing orgs and their templates when one fails, NOFORMULA when no formula checks a template, else COMPLETE.
     */
    public static Pair<CheckResultenum, String> intelligentScheduleCheck(
            ICalContext ctx) {
        CalContext context = (CalContext) ctx;
        Map<Long, String> templates = getCheckedTemplates(MemberReader.findModelIdByNum(ctx.getModelNumber()));
        if (templates.isEmpty()) {
            return Pair.onePair(CheckResultenum.NOFORMULA,
                    ResManager.loadKDString("没有可执行的勾稽公式。", "ChkCheckServiceHelper_0", "fi-bcm-business", new Object[0]));
        }
        StringBuilder failed = new StringBuilder();
        for (Pair<String, Long> org : context.getOrgs()) {
            CalContext orgCtx = new CalContext(
                    ctx.getModelNumber(), org.p1, ctx.getYear(), ctx.getPeriod(), ctx.getScenario());
            orgCtx.setProperty("batchChkTmp", String.join(",", templates.values()));
            List<String> failedTemplates = new ArrayList<>(4);
            check(orgCtx, true).forEach((key, result) -> {
                if (result == CheckResultenum.FAIL) {
                    failedTemplates.add(templates.get(key.p2));
                }
            });
            if (!failedTemplates.isEmpty()) {
                failed.append(failed.length() == 0 ? "" : "; ").append(org.p1).append(": ").append(String.join(",", failedTemplates));
            }
        }
        if (failed.length() > 0) {
            return Pair.onePair(CheckResultenum.FAIL, String.format(
                    ResManager.loadKDString("勾稽检查不通过：%s", "ChkCheckServiceHelper_1", "fi-bcm-business", new Object[0]), failed));
        }
        return Pair.onePair(CheckResultenum.COMPLETE, "");
    }

    /** The templates (id to number, ordered by number) that a check formula of the model checks. */
    public static Map<Long, String> getCheckedTemplates(long modelId) {
        Set<Long> templateIds = new LinkedHashSet<>(8);
        QueryServiceHelper.query("bcm_chkformulasetting", "multitemplate.fbasedataid",
                new QFilter[]{new QFilter("model", "=", modelId)})
                .forEach(row -> templateIds.add(row.getLong("multitemplate.fbasedataid")));
        Map<Long, String> templates = new LinkedHashMap<>(8);
        QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{
                new QFilter("id", "in", templateIds)}, "number")
                .forEach(t -> templates.put(t.getLong("id"), t.getString("number")));
        return templates;
    }

    /** Whether the text holds a Chinese character or Chinese (full-width) punctuation. */
    public static boolean isChinese(String text) {
        if (text == null) {
            return false;
        }
        for (char c : text.toCharArray()) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    || block == Character.UnicodeBlock.GENERAL_PUNCTUATION && (c == '\u201c' || c == '\u201d' || c == '\u2018' || c == '\u2019')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts into the context what the check settings are matched by: "orgIds", the ids of the
     * context's org and of all orgs above it.
     */
    public static void fillProperty2CTX4ChkCheckSetting(ICalContext ctx) {
        long modelId = MemberReader.findModelIdByNum(ctx.getModelNumber());
        List<Long> orgIds = new ArrayList<>(8);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("number", "=", ctx.getOrgNumber())});
        while (org != null && !orgIds.contains(org.getLong("id"))) {
            orgIds.add(org.getLong("id"));
            long parent = org.getLong("parent");
            org = parent == 0L ? null : QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent",
                    new QFilter[]{new QFilter("id", "=", parent)});
        }
        ctx.setProperty("orgIds", orgIds);
    }

    /**
     * The check settings (id, number, name) that apply to the context's org: those set on it or on an
     * org above it (property "orgIds", see fillProperty2CTX4ChkCheckSetting); with template numbers,
     * only those that check one of the templates.
     */
    public static List<DynamicObject> getFormulaListByCTX(
            ICalContext ctx, List<String> templateNumbers) {
        @SuppressWarnings("unchecked")
        List<Long> orgIds = (List<Long>) ctx.getProperty("orgIds");
        List<DynamicObject> list = new ArrayList<>(8);
        if (orgIds == null || orgIds.isEmpty()) {
            return list;
        }
        long modelId = MemberReader.findModelIdByNum(ctx.getModelNumber());
        List<Long> ids = templateNumbers == null ? null : getFormulaSettingIdsByNum(templateNumbers, modelId);
        for (DynamicObject row : QueryServiceHelper.query("bcm_chkformulasetting", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("org", "in", orgIds)}, "number")) {
            if (ids == null || ids.contains(row.getLong("id"))) {
                list.add(row);
            }
        }
        return list;
    }

    /** The function calls of the formula (nested ones too), by function name. */
    public static FormulaPoolManager getPoolMng(String formula) {
        return new FormulaPoolManager(formula);
    }

    /** The largest number of member combinations a validation formula's range may make before the page warns. */
    private static final long MAX_DIM_COMB = 100000L;

    /**
     * Whether the member combinations of the formula's ranges (the product over its dimensions of the members
     * each range covers, excepted members not counted off) exceed the bound the check can take in reasonable
     * time.
     */
    public static boolean isCheckDimCombOver(ChkFormulaModel model) {
        Map<Long, Long> countByDim = new LinkedHashMap<>(8);
        for (MemberRangeEntry entry : model.getMemberRangeEntries()) {
            if (entry.getDimension() == null) {
                continue;
            }
            long count = 0L;
            for (ChkMember member : entry.getAllMembProperties()) {
                if (!ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(member.getLimittype())) {
                    count += rangeCount(model.getModelId(), entry.getDimension().getMemberEntityNumber(), member);
                }
            }
            if (count > 0L) {
                countByDim.merge(entry.getDimension().getId(), count, Long::sum);
            }
        }
        long product = 1L;
        for (long count : countByDim.values()) {
            product *= count;
            if (product > MAX_DIM_COMB) {
                return true;
            }
        }
        return false;
    }

    private static long rangeCount(long modelId, String memberEntity, ChkMember member) {
        IDNumberTreeNode node = memberEntity == null ? null
                : MemberReader.findMemberById(modelId, memberEntity, member.getId());
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return 1L;
        }
        List<IDNumberTreeNode> below = new ArrayList<>(16);
        Deque<IDNumberTreeNode> todo = new ArrayDeque<>(node.getChildren());
        while (!todo.isEmpty()) {
            IDNumberTreeNode n = todo.pop();
            below.add(n);
            todo.addAll(n.getChildren());
        }
        long children = node.getChildren().size();
        long leaves = below.stream().filter(n -> n.getChildren().isEmpty()).count();
        RangeEnum range = RangeEnum.getRangeByVal(member.getScope());
        if (range == null) {
            return 1L;
        }
        switch (range) {
            case VALUE_20:
                return children;
            case VALUE_30:
                return children + 1;
            case VALUE_40:
            case VALUE_300:
                return below.size();
            case VALUE_50:
                return below.size() + 1L;
            case VALUE_60:
                return node.getParent() == null ? 1L : node.getParent().getChildren().size();
            case VALUE_90:
                return leaves;
            case VALUE_110:
                return below.size() - leaves;
            default:
                return 1L;
        }
    }

    /**
     * The formula's range by numbers, as the import reads it: per range row "key:code[member],...;" where the key
     * is "ValidEntities" / "InvalidEntities" for the applicable / excepted organisations and the dimension's short
     * number for the others; code is the range's code (MemberRangeUtil, none for the member itself).
     */
    public static String buildChkScope(ChkFormulaModel model) {
        return buildRangeText(model, false);
    }

    /** The formula's fixed dimensions by numbers, "shortNumber:code[member],...;" per dimension. */
    public static String buildChkSuitDim(ChkFormulaModel model) {
        return buildRangeText(model, true);
    }

    private static String buildRangeText(ChkFormulaModel model, boolean fixed) {
        String common = ChkMemberRangeLimitTypeEnum.COMMON.getLimitType();
        StringBuilder text = new StringBuilder();
        for (MemberRangeEntry entry : model.getMemberRangeEntries()) {
            List<ChkMember> members = entry.getAllMembProperties();
            if (members.isEmpty() || entry.getDimension() == null || common.equals(members.get(0).getLimittype()) != fixed) {
                continue;
            }
            String key = entry.getDimension().getShortnum();
            if (DimTypesEnum.ENTITY.getNumber().equals(entry.getDimension().getNumber()) && !fixed) {
                key = ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(members.get(0).getLimittype())
                        ? "InvalidEntities" : "ValidEntities";
            }
            List<String> parts = new ArrayList<>(members.size());
            for (ChkMember member : members) {
                parts.add(MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "[" + member.getNumber() + "]");
            }
            text.append(key).append(':').append(String.join(",", parts)).append(';');
        }
        return text.toString();
    }

    /** The model's display setting of the code view (bcm_chkdisplaysetting type 2) in the filter; null when none. */
    public static DynamicObject getDimSetting(QFilter filter) {
        return getDimSetting(filter, new ArrayList<>(4));
    }

    /**
     * getDimSetting, also listing the dimensions (numbers) that the display settings of the filter select; the
     * Account dimension when none do.
     */
    public static DynamicObject getDimSetting(QFilter filter, List<String> dimNumbers) {
        DynamicObject codeView = null;
        for (DynamicObject row : QueryServiceHelper.query("bcm_chkdisplaysetting", "type,selectdims",
                new QFilter[]{filter})) {
            if (row.getInt("type") == 2) {
                codeView = row;
            }
            String dims = row.getString("selectdims");
            if (dims != null && !dims.isEmpty()) {
                for (String dim : dims.split(";")) {
                    if (!dim.isEmpty() && !dimNumbers.contains(dim)) {
                        dimNumbers.add(dim);
                    }
                }
            }
        }
        if (dimNumbers.isEmpty()) {
            dimNumbers.add(DimTypesEnum.ACCOUNT.getNumber());
        }
        return codeView;
    }
}
