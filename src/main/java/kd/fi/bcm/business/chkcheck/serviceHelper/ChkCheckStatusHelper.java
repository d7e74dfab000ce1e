package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;

/**
 * The check status of reports, read from the results of the check formulas (bcm_chkreport: model,
 * scenario, year, period, org, currency, chkformula, chkresulttype 1 passed / 2 not passed); a
 * formula checks the templates it names (bcm_chkformulasetting.multitemplate).
 */
public class ChkCheckStatusHelper {

    private static final String RESULT = "bcm_chkreport";

    private ChkCheckStatusHelper() {
    }

    /**
     * Per "scheme_org_template_currency", the check status of the report: p1 the check status
     * (ChkStatusEnum: passed unless a formula of the template failed), p2 the outcome
     * (CheckResultenum SUCCESS, FAIL, or NOFORMULA when no formula checks the template). Orgs
     * are read in their currency of orgId2CurId.
     */
    public static Map<String, Pair<Integer, Integer>> getChkStatusMap(Long modelId, Set<Long> orgIds, Long yearId, Long scenarioId,
            Long periodId, Map<Long, Long> orgId2CurId, long cslschemeId) {
        Map<Long, Set<Long>> formulaTemplates = getFormulaTemplates(modelId);
        Set<Long> checkedTemplates = new HashSet<>(16);
        formulaTemplates.values().forEach(checkedTemplates::addAll);
        Map<String, Pair<Integer, Integer>> result = new HashMap<>(16);
        for (Long orgId : orgIds) {
            for (Long templateId : checkedTemplates) {
                result.put(key(cslschemeId, orgId, templateId, orgId2CurId.get(orgId)),
                        Pair.onePair(ChkStatusEnum.PASS.getStatus(), CheckResultenum.SUCCESS.getIndex()));
            }
        }
        if (orgIds.isEmpty() || formulaTemplates.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(RESULT, "org,currency,chkformula,chkresulttype", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId),
                new QFilter("period", "=", periodId), new QFilter("org", "in", orgIds),
                new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))})) {
            long orgId = row.getLong("org");
            if (orgId2CurId.get(orgId) != null && orgId2CurId.get(orgId) != row.getLong("currency")) {
                continue;
            }
            for (Long templateId : formulaTemplates.getOrDefault(row.getLong("chkformula"), new HashSet<>(0))) {
                result.put(key(cslschemeId, orgId, templateId, row.getLong("currency")),
                        Pair.onePair(ChkStatusEnum.UNPASS.getStatus(), CheckResultenum.FAIL.getIndex()));
            }
        }
        return result;
    }

    /**
     * The status of one report from the map of getChkStatusMap; a report no formula checks has
     * passed with outcome NOFORMULA. The currency (the org's own when isEC) is looked up as given.
     */
    public static Pair<Integer, Integer> getStatus(String cslSchemeId, String orgId, Long templateId, String currencyId,
            Map<String, Pair<Integer, Integer>> statusMap, boolean isEC) {
        Pair<Integer, Integer> status = statusMap.get(String.join("_", cslSchemeId, orgId, String.valueOf(templateId), currencyId));
        return status == null ? Pair.onePair(ChkStatusEnum.PASS.getStatus(), CheckResultenum.NOFORMULA.getIndex()) : status;
    }

    /**
     * Clears the check results of the context's reports so that they count as not checked: the
     * results of the formulas of the templates of each org (property org2TempNums: org number to
     * template numbers) at the context's scenario, year and period, in the currency of property
     * currencyId.
     */
    @SuppressWarnings("unchecked")
    public static void resetCheckStatus(ICalContext ctx) {
        Map<String, List<String>> org2TempNums = (Map<String, List<String>>) ctx.getProperty("org2TempNums");
        if (org2TempNums == null || org2TempNums.isEmpty()) {
            return;
        }
        String modelNumber = ctx.getModelNumber();
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        Map<Long, Set<Long>> formulaTemplates = getFormulaTemplates(modelId);
        Map<String, Long> templateIds = new HashMap<>(16);
        for (DynamicObject t : QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{new QFilter("model", "=", modelId)})) {
            templateIds.put(t.getString("number"), t.getLong("id"));
        }
        QFilter common = new QFilter("model", "=", modelId);
        common.and("scenario", "=", MemberReader.findScenaMemberByNum(modelNumber, ctx.getScenario()).getId());
        common.and("year", "=", MemberReader.findFyMemberByNum(modelNumber, ctx.getYear()).getId());
        common.and("period", "=", MemberReader.findPeriodMemberByNum(modelNumber, ctx.getPeriod()).getId());
        if (ctx.getProperty("currencyId") != null) {
            common.and("currency", "=", ctx.getProperty("currencyId"));
        }
        org2TempNums.forEach((orgNum, tempNums) -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNumber, orgNum);
            List<Long> formulas = new ArrayList<>(8);
            formulaTemplates.forEach((formula, templates) -> {
                if (tempNums.stream().map(templateIds::get).anyMatch(templates::contains)) {
                    formulas.add(formula);
                }
            });
            if (org != IDNumberTreeNode.NotFoundTreeNode && !formulas.isEmpty()) {
                DeleteServiceHelper.delete(RESULT, new QFilter[]{common, new QFilter("org", "=", org.getId()),
                        new QFilter("chkformula", "in", formulas)});
            }
        });
    }

    private static Map<Long, Set<Long>> getFormulaTemplates(long modelId) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_chkformulasetting", "id,multitemplate.fbasedataid",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            long templateId = row.getLong("multitemplate.fbasedataid");
            if (templateId != 0L) {
                result.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(8)).add(templateId);
            }
        }
        return result;
    }

    private static String key(long cslschemeId, long orgId, long templateId, Long currencyId) {
        return String.join("_", String.valueOf(cslschemeId), String.valueOf(orgId), String.valueOf(templateId), String.valueOf(currencyId));
    }
}
