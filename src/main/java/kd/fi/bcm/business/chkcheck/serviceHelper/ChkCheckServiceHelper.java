package kd.fi.bcm.business.chkcheck.serviceHelper;

import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;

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
    public static java.util.List<Long> getFormulaSettingIdsByNum(java.util.List<String> templateNumbers, long modelId) {
        java.util.Set<Long> templateIds = new java.util.HashSet<>(8);
        kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "in", templateNumbers)})
                .forEach(t -> templateIds.add(t.getLong("id")));
        java.util.List<Long> ids = new java.util.ArrayList<>(8);
        if (templateIds.isEmpty()) {
            return ids;
        }
        kd.bos.servicehelper.QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId)}).forEach(row -> {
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
    public static kd.fi.bcm.common.enums.chkcheck.CheckResultenum check(kd.fi.bcm.business.formula.calculate.ctx.ICalContext ctx) {
        kd.fi.bcm.common.enums.chkcheck.CheckResultenum outcome = kd.fi.bcm.common.enums.chkcheck.CheckResultenum.NOFORMULA;
        for (kd.fi.bcm.common.enums.chkcheck.CheckResultenum result : check(ctx, false).values()) {
            if (result == kd.fi.bcm.common.enums.chkcheck.CheckResultenum.FAIL) {
                return result;
            }
            if (result == kd.fi.bcm.common.enums.chkcheck.CheckResultenum.SUCCESS) {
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
    public static java.util.Map<kd.fi.bcm.common.Pair<Long, Long>, kd.fi.bcm.common.enums.chkcheck.CheckResultenum> check(
            kd.fi.bcm.business.formula.calculate.ctx.ICalContext ctx, boolean batch) {
        String modelNumber = ctx.getModelNumber();
        long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(modelNumber);
        Object numbers = batch ? ctx.getProperty("batchChkTmp") : ctx.getProperty("temp");
        java.util.Map<Long, String> templates = new java.util.LinkedHashMap<>(8);
        if (numbers != null) {
            for (kd.bos.dataentity.entity.DynamicObject t : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id,number",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                            new kd.bos.orm.query.QFilter("number", "in", java.util.Arrays.asList(numbers.toString().split(",")))})) {
                templates.put(t.getLong("id"), t.getString("number"));
            }
        }
        kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberByNum(modelNumber, ctx.getOrgNumber());
        long yearId = kd.fi.bcm.common.cache.MemberReader.findFyMemberByNum(modelNumber, ctx.getYear()).getId();
        long periodId = kd.fi.bcm.common.cache.MemberReader.findPeriodMemberByNum(modelNumber, ctx.getPeriod()).getId();
        long scenarioId = kd.fi.bcm.common.cache.MemberReader.findScenaMemberByNum(modelNumber, ctx.getScenario()).getId();
        String currency = ctx.getCurrency();
        Long currencyId;
        if (currency == null || "EC".equals(currency) || "DC".equals(currency)) {
            kd.bos.dataentity.entity.DynamicObject cy = kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper.getCurrencyDynById(org.getId(), yearId, periodId);
            currencyId = cy == null ? null : cy.getLong("id");
        } else {
            currencyId = kd.fi.bcm.common.cache.MemberReader.findCurrencyMemberByNum(modelNumber, currency).getId();
        }
        java.util.Map<kd.fi.bcm.common.Pair<Long, Long>, kd.fi.bcm.common.enums.chkcheck.CheckResultenum> results = new java.util.LinkedHashMap<>(8);
        if (templates.isEmpty()) {
            return results;
        }
        // the old results of every formula that checks one of the templates go, whether it still applies or not
        java.util.List<Long> checking = getFormulaSettingIdsByNum(new java.util.ArrayList<>(templates.values()), modelId);
        if (!checking.isEmpty()) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_chkreport", new kd.bos.orm.query.QFilter[]{
                    new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("scenario", "=", scenarioId),
                    new kd.bos.orm.query.QFilter("year", "=", yearId), new kd.bos.orm.query.QFilter("period", "=", periodId),
                    new kd.bos.orm.query.QFilter("org", "=", org.getId()), new kd.bos.orm.query.QFilter("currency", "=", currencyId),
                    new kd.bos.orm.query.QFilter("chkformula", "in", checking)});
        }
        java.util.Map<String, Object> row = new java.util.LinkedHashMap<>(16);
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
        java.util.Map<String, String> fill = new java.util.LinkedHashMap<>(16);
        fill.put(kd.fi.bcm.common.enums.DimTypesEnum.ENTITY.getNumber(), kd.fi.bcm.common.enums.DimTypesEnum.ENTITY.getShortNumber() + "." + org.getVirtualEntity());
        fill.put(kd.fi.bcm.common.enums.DimTypesEnum.SCENARIO.getNumber(), kd.fi.bcm.common.enums.DimTypesEnum.SCENARIO.getShortNumber() + "." + ctx.getScenario());
        fill.put(kd.fi.bcm.common.enums.DimTypesEnum.YEAR.getNumber(), kd.fi.bcm.common.enums.DimTypesEnum.YEAR.getShortNumber() + "." + ctx.getYear());
        fill.put(kd.fi.bcm.common.enums.DimTypesEnum.PERIOD.getNumber(), kd.fi.bcm.common.enums.DimTypesEnum.PERIOD.getShortNumber() + "." + ctx.getPeriod());
        String currencyNumber = currency != null && !currency.isEmpty() ? currency
                : currencyId == null ? null : kd.fi.bcm.common.cache.MemberReader.findCurrencyMemberById(modelNumber, currencyId).getNumber();
        if (currencyNumber != null) {
            fill.put(kd.fi.bcm.common.enums.DimTypesEnum.CURRENCY.getNumber(), kd.fi.bcm.common.enums.DimTypesEnum.CURRENCY.getShortNumber() + "." + currencyNumber);
        }
        @SuppressWarnings("unchecked")
        java.util.Map<String, String> filter = (java.util.Map<String, String>) ctx.getProperty("filter");
        if (filter != null) {
            filter.forEach((dim, member) -> {
                String shortNumber = kd.fi.bcm.common.enums.DimTypesEnum.getShortNumberByNumber(dim);
                if (shortNumber != null && member != null && !fill.containsKey(dim)) {
                    fill.put(dim, shortNumber + "." + member);
                }
            });
            kd.fi.bcm.common.cache.IDNumberTreeNode process = filter.get(kd.fi.bcm.common.enums.DimTypesEnum.PROCESS.getNumber()) == null ? null
                    : kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, kd.fi.bcm.common.enums.DimTypesEnum.PROCESS.getNumber(),
                    filter.get(kd.fi.bcm.common.enums.DimTypesEnum.PROCESS.getNumber()));
            if (process != null && process != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
                row.put("process", process.getId());
            }
        }
        java.util.List<Long> allYears = new java.util.ArrayList<>(8);
        kd.bos.servicehelper.QueryServiceHelper.query("bcm_fymembertree", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId)}, "number").forEach(y -> allYears.add(y.getLong("id")));
        fillProperty2CTX4ChkCheckSetting(ctx);
        kd.fi.bcm.business.formula.calculate.CalculateService service = new kd.fi.bcm.business.formula.calculate.CalculateService(ctx);
        java.util.Map<Long, kd.bos.dataentity.entity.DynamicObject> checked = new java.util.LinkedHashMap<>(8);
        for (java.util.Map.Entry<Long, String> template : templates.entrySet()) {
            kd.fi.bcm.common.enums.chkcheck.CheckResultenum result = kd.fi.bcm.common.enums.chkcheck.CheckResultenum.NOFORMULA;
            java.util.List<Long> ids = new java.util.ArrayList<>(8);
            getFormulaListByCTX(ctx, java.util.Collections.singletonList(template.getValue())).forEach(f -> ids.add(f.getLong("id")));
            for (kd.bos.dataentity.entity.DynamicObject setting : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_chkformulasetting",
                    "id,number,status,lformulatemp,rformulatemp,comparetype,allowamount,effective.applytype,effective.yearscope,"
                            + "effective.effectiveyear,effective.effectiveperiod",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)}, "number")) {
                if (kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum.disable.getIndex().equals(setting.getString("status"))
                        || !kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle.isApply(yearId, periodId,
                        setting.getDynamicObjectCollection("effective"), allYears)) {
                    continue;
                }
                kd.bos.dataentity.entity.DynamicObject formulaRow = checked.get(setting.getLong("id"));
                if (formulaRow == null) {
                    formulaRow = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_chkreport");
                    row.forEach(formulaRow::set);
                    formulaRow.set("template", template.getKey());
                    checkFormula(service, setting, fill, modelId, formulaRow);
                    checked.put(setting.getLong("id"), formulaRow);
                }
                result = result == kd.fi.bcm.common.enums.chkcheck.CheckResultenum.FAIL
                        || String.valueOf(kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum.UNPASS.getIndex()).equals(formulaRow.getString("chkresulttype"))
                        ? kd.fi.bcm.common.enums.chkcheck.CheckResultenum.FAIL : kd.fi.bcm.common.enums.chkcheck.CheckResultenum.SUCCESS;
            }
            results.put(kd.fi.bcm.common.Pair.onePair(org.getId(), template.getKey()), result);
        }
        if (!checked.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(checked.values().toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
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
    private static void checkFormula(kd.fi.bcm.business.formula.calculate.CalculateService service, kd.bos.dataentity.entity.DynamicObject setting,
            java.util.Map<String, String> fill, long modelId, kd.bos.dataentity.entity.DynamicObject row) {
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
        } else if (lvalue instanceof java.math.BigDecimal && rvalue instanceof java.math.BigDecimal) {
            java.math.BigDecimal diff = ((java.math.BigDecimal) lvalue).subtract((java.math.BigDecimal) rvalue);
            Object allowed = setting.get("allowamount");
            java.math.BigDecimal allow = allowed == null || allowed.toString().isEmpty() ? java.math.BigDecimal.ZERO
                    : new java.math.BigDecimal(allowed.toString()).abs();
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
        row.set("leftvalue", lvalue instanceof java.math.BigDecimal ? lvalue : null);
        row.set("rightvalue", rvalue instanceof java.math.BigDecimal ? rvalue : null);
        row.set("chkresulttype", String.valueOf(passed ? kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum.PASS.getIndex()
                : kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum.UNPASS.getIndex()));
    }

    private static final java.util.regex.Pattern V_REF = java.util.regex.Pattern.compile("V\\(([^()]*)\\)");

    /** The formula with each V(...) given the members of fill (dimension number to "short.member") of the dimensions it names none of. */
    private static String fullFormula(String formula, java.util.Map<String, String> fill, long modelId) {
        if (formula == null || formula.trim().isEmpty()) {
            return "";
        }
        java.util.regex.Matcher m = V_REF.matcher(formula.trim());
        StringBuffer full = new StringBuffer();
        while (m.find()) {
            java.util.Set<String> named = new java.util.HashSet<>(8);
            for (String arg : m.group(1).replace("\"", "").split(",")) {
                int dot = arg.trim().indexOf('.');
                if (dot > 0 && !arg.trim().startsWith("@")) {
                    named.add(kd.fi.bcm.common.enums.DimTypesEnum.getDimNumber(arg.trim().substring(0, dot), modelId));
                }
            }
            StringBuilder args = new StringBuilder(m.group(1));
            fill.forEach((dim, member) -> {
                if (!named.contains(dim)) {
                    args.append(",\"").append(member).append('"');
                }
            });
            m.appendReplacement(full, java.util.regex.Matcher.quoteReplacement("V(" + args + ")"));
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
    public static String[] getEcCcyAndPcCcy(kd.fi.bcm.business.formula.calculate.ctx.CalContext ctx, long modelId) {
        kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(
                ctx.getModelNumber(), "Entity", ctx.getOrgNumber());
        kd.fi.bcm.common.cache.IDNumberTreeNode parent = org.getParent();
        String ec = org.getCurrency() == null ? "" : org.getCurrency();
        String pc = parent == null || parent.getCurrency() == null ? "" : parent.getCurrency();
        return new String[]{ec, pc};
    }

    /**
     * The check step of an intelligent schedule plan: every template that a check formula of the model checks,
     * for each org of the context (a CalContext of several orgs), as check(ctx, true) finds them. FAIL with the
     * failing orgs and their templates when one fails, NOFORMULA when no formula checks a template, else COMPLETE.
     */
    public static kd.fi.bcm.common.Pair<kd.fi.bcm.common.enums.chkcheck.CheckResultenum, String> intelligentScheduleCheck(
            kd.fi.bcm.business.formula.calculate.ctx.ICalContext ctx) {
        kd.fi.bcm.business.formula.calculate.ctx.CalContext context = (kd.fi.bcm.business.formula.calculate.ctx.CalContext) ctx;
        long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(ctx.getModelNumber());
        java.util.Set<Long> templateIds = new java.util.LinkedHashSet<>(8);
        kd.bos.servicehelper.QueryServiceHelper.query("bcm_chkformulasetting", "multitemplate.fbasedataid",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)})
                .forEach(row -> templateIds.add(row.getLong("multitemplate.fbasedataid")));
        java.util.Map<Long, String> templates = new java.util.LinkedHashMap<>(8);
        kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id,number", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("id", "in", templateIds)}, "number")
                .forEach(t -> templates.put(t.getLong("id"), t.getString("number")));
        if (templates.isEmpty()) {
            return kd.fi.bcm.common.Pair.onePair(kd.fi.bcm.common.enums.chkcheck.CheckResultenum.NOFORMULA,
                    kd.bos.dataentity.resource.ResManager.loadKDString("没有可执行的勾稽公式。", "ChkCheckServiceHelper_0", "fi-bcm-business", new Object[0]));
        }
        StringBuilder failed = new StringBuilder();
        for (kd.fi.bcm.common.Pair<String, Long> org : context.getOrgs()) {
            kd.fi.bcm.business.formula.calculate.ctx.CalContext orgCtx = new kd.fi.bcm.business.formula.calculate.ctx.CalContext(
                    ctx.getModelNumber(), org.p1, ctx.getYear(), ctx.getPeriod(), ctx.getScenario());
            orgCtx.setProperty("batchChkTmp", String.join(",", templates.values()));
            java.util.List<String> failedTemplates = new java.util.ArrayList<>(4);
            check(orgCtx, true).forEach((key, result) -> {
                if (result == kd.fi.bcm.common.enums.chkcheck.CheckResultenum.FAIL) {
                    failedTemplates.add(templates.get(key.p2));
                }
            });
            if (!failedTemplates.isEmpty()) {
                failed.append(failed.length() == 0 ? "" : "; ").append(org.p1).append(": ").append(String.join(",", failedTemplates));
            }
        }
        if (failed.length() > 0) {
            return kd.fi.bcm.common.Pair.onePair(kd.fi.bcm.common.enums.chkcheck.CheckResultenum.FAIL, String.format(
                    kd.bos.dataentity.resource.ResManager.loadKDString("勾稽检查不通过：%s", "ChkCheckServiceHelper_1", "fi-bcm-business", new Object[0]), failed));
        }
        return kd.fi.bcm.common.Pair.onePair(kd.fi.bcm.common.enums.chkcheck.CheckResultenum.COMPLETE, "");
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
    public static void fillProperty2CTX4ChkCheckSetting(kd.fi.bcm.business.formula.calculate.ctx.ICalContext ctx) {
        long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(ctx.getModelNumber());
        java.util.List<Long> orgIds = new java.util.ArrayList<>(8);
        kd.bos.dataentity.entity.DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("number", "=", ctx.getOrgNumber())});
        while (org != null && !orgIds.contains(org.getLong("id"))) {
            orgIds.add(org.getLong("id"));
            long parent = org.getLong("parent");
            org = parent == 0L ? null : kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id,parent",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", parent)});
        }
        ctx.setProperty("orgIds", orgIds);
    }

    /**
     * The check settings (id, number, name) that apply to the context's org: those set on it or on an
     * org above it (property "orgIds", see fillProperty2CTX4ChkCheckSetting); with template numbers,
     * only those that check one of the templates.
     */
    public static java.util.List<kd.bos.dataentity.entity.DynamicObject> getFormulaListByCTX(
            kd.fi.bcm.business.formula.calculate.ctx.ICalContext ctx, java.util.List<String> templateNumbers) {
        @SuppressWarnings("unchecked")
        java.util.List<Long> orgIds = (java.util.List<Long>) ctx.getProperty("orgIds");
        java.util.List<kd.bos.dataentity.entity.DynamicObject> list = new java.util.ArrayList<>(8);
        if (orgIds == null || orgIds.isEmpty()) {
            return list;
        }
        long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(ctx.getModelNumber());
        java.util.List<Long> ids = templateNumbers == null ? null : getFormulaSettingIdsByNum(templateNumbers, modelId);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_chkformulasetting", "id,number,name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("org", "in", orgIds)}, "number")) {
            if (ids == null || ids.contains(row.getLong("id"))) {
                list.add(row);
            }
        }
        return list;
    }

    /** The function calls of the formula (nested ones too), by function name. (added by J7) */
    public static kd.fi.bcm.business.formula.model.FormulaPoolManager getPoolMng(String formula) {
        return new kd.fi.bcm.business.formula.model.FormulaPoolManager(formula);
    }

    /** The largest number of member combinations a validation formula's range may make before the page warns. (added by J7) */
    private static final long MAX_DIM_COMB = 100000L;

    /**
     * Whether the member combinations of the formula's ranges (the product over its dimensions of the members
     * each range covers, excepted members not counted off) exceed the bound the check can take in reasonable
     * time. (added by J7)
     */
    public static boolean isCheckDimCombOver(kd.fi.bcm.business.chkcheck.model.ChkFormulaModel model) {
        java.util.Map<Long, Long> countByDim = new java.util.LinkedHashMap<>(8);
        for (kd.fi.bcm.business.chkcheck.model.MemberRangeEntry entry : model.getMemberRangeEntries()) {
            if (entry.getDimension() == null) {
                continue;
            }
            long count = 0L;
            for (kd.fi.bcm.business.chkcheck.model.ChkMember member : entry.getAllMembProperties()) {
                if (!kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(member.getLimittype())) {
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

    private static long rangeCount(long modelId, String memberEntity, kd.fi.bcm.business.chkcheck.model.ChkMember member) {
        kd.fi.bcm.common.cache.IDNumberTreeNode node = memberEntity == null ? null
                : kd.fi.bcm.common.cache.MemberReader.findMemberById(modelId, memberEntity, member.getId());
        if (node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return 1L;
        }
        java.util.List<kd.fi.bcm.common.cache.IDNumberTreeNode> below = new java.util.ArrayList<>(16);
        java.util.Deque<kd.fi.bcm.common.cache.IDNumberTreeNode> todo = new java.util.ArrayDeque<>(node.getChildren());
        while (!todo.isEmpty()) {
            kd.fi.bcm.common.cache.IDNumberTreeNode n = todo.pop();
            below.add(n);
            todo.addAll(n.getChildren());
        }
        long children = node.getChildren().size();
        long leaves = below.stream().filter(n -> n.getChildren().isEmpty()).count();
        kd.fi.bcm.common.enums.RangeEnum range = kd.fi.bcm.common.enums.RangeEnum.getRangeByVal(member.getScope());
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
     * number for the others; code is the range's code (MemberRangeUtil, none for the member itself). (added by J7)
     */
    public static String buildChkScope(kd.fi.bcm.business.chkcheck.model.ChkFormulaModel model) {
        return buildRangeText(model, false);
    }

    /** The formula's fixed dimensions by numbers, "shortNumber:code[member],...;" per dimension. (added by J7) */
    public static String buildChkSuitDim(kd.fi.bcm.business.chkcheck.model.ChkFormulaModel model) {
        return buildRangeText(model, true);
    }

    private static String buildRangeText(kd.fi.bcm.business.chkcheck.model.ChkFormulaModel model, boolean fixed) {
        String common = kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum.COMMON.getLimitType();
        StringBuilder text = new StringBuilder();
        for (kd.fi.bcm.business.chkcheck.model.MemberRangeEntry entry : model.getMemberRangeEntries()) {
            java.util.List<kd.fi.bcm.business.chkcheck.model.ChkMember> members = entry.getAllMembProperties();
            if (members.isEmpty() || entry.getDimension() == null || common.equals(members.get(0).getLimittype()) != fixed) {
                continue;
            }
            String key = entry.getDimension().getShortnum();
            if (kd.fi.bcm.common.enums.DimTypesEnum.ENTITY.getNumber().equals(entry.getDimension().getNumber()) && !fixed) {
                key = kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(members.get(0).getLimittype())
                        ? "InvalidEntities" : "ValidEntities";
            }
            java.util.List<String> parts = new java.util.ArrayList<>(members.size());
            for (kd.fi.bcm.business.chkcheck.model.ChkMember member : members) {
                parts.add(kd.fi.bcm.common.util.MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "[" + member.getNumber() + "]");
            }
            text.append(key).append(':').append(String.join(",", parts)).append(';');
        }
        return text.toString();
    }

    /** The model's display setting of the code view (bcm_chkdisplaysetting type 2) in the filter; null when none. (added by J7) */
    public static kd.bos.dataentity.entity.DynamicObject getDimSetting(kd.bos.orm.query.QFilter filter) {
        return getDimSetting(filter, new java.util.ArrayList<>(4));
    }

    /**
     * getDimSetting, also listing the dimensions (numbers) that the display settings of the filter select; the
     * Account dimension when none do. (added by J7)
     */
    public static kd.bos.dataentity.entity.DynamicObject getDimSetting(kd.bos.orm.query.QFilter filter, java.util.List<String> dimNumbers) {
        kd.bos.dataentity.entity.DynamicObject codeView = null;
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_chkdisplaysetting", "type,selectdims",
                new kd.bos.orm.query.QFilter[]{filter})) {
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
            dimNumbers.add(kd.fi.bcm.common.enums.DimTypesEnum.ACCOUNT.getNumber());
        }
        return codeView;
    }
}
