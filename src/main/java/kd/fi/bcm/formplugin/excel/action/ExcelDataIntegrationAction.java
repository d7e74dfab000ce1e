/*
 * Serves three add-in data integration calls over the request parameters held by
 * AbstractExcelAction: listing the model's bcm_isscheme schemes, submitting a collection run, and
 * reading results from di_isschemecollectlog. A run builds an IntegrateEntity from the model,
 * scenario, year, period and currency, each looked up by id to get its number. It pairs every
 * chosen scheme with every chosen org and submits the task with the execute-all operation. Results
 * are filtered by the same model, scenario, year and period.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesData;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesResult;

/**
 * Data integration as the Excel add-in runs it: the schemes the user may run, a run of schemes for
 * orgs (in the foreground, with its collection log), and the last result of each scheme and org.
 * The point is the request's scenarioId, yearId, periodId and currencyId.
 */
public class ExcelDataIntegrationAction extends AbstractExcelAction {

    public ExcelDataIntegrationAction(Map<String, Object> param) {
        super(param);
    }

    /** The model's integration schemes, less those the user has no permission on. */
    public List<ISSchemesData> getISSchemes() {
        List<ISSchemesData> result = new ArrayList<>(16);
        // Lists only schemes whose template catalog type is "1", and excludes by id those in the
        // user's no-permission set.
        for (DynamicObject row : QueryServiceHelper.query("bcm_isscheme", "id,number,name", new QFilter[]{
                new QFilter("model", "=", getModelId()), new QFilter("templatecatalog.type", "=", "1"),
                new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()))}, "number")) {
            ISSchemesData scheme = new ISSchemesData();
            scheme.setId(row.getLong("id"));
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            result.add(scheme);
        }
        return result;
    }

    /** Runs every scheme of schemeIds for every org of entityIds (the org of entityId when none), all steps. */
    public ExcelApiOutput collectISSchemeData() {
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        IntegrateEntity ctx = new IntegrateEntity();
        ctx.setModel(getModelId(), modelNumber);
        // The context carries both the id and the member number for each point dimension.
        ctx.setScene(getScenarioId(), MemberReader.findScenaMemberById(modelNumber, getScenarioId()).getNumber());
        ctx.setYear(getYearId(), MemberReader.findFyMemberById(modelNumber, getYearId()).getNumber());
        ctx.setPeriod(getPeriodId(), MemberReader.findPeriodMemberById(modelNumber, getPeriodId()).getNumber());
        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "number",
                new QFilter[]{new QFilter("id", "=", getCurrencyId())});
        // A currency id with no bcm_currencymembertree row still sets the id, with a null number.
        ctx.setCurrency(getCurrencyId(), currency == null ? null : currency.getString("number"));
        List<Long> orgIds = getIds("entityIds");
        // Falls back to the single org of entityId only when entityIds is missing, not a list, or
        // empty. getIds returns a fresh list, so adding to it changes nothing in param.
        if (orgIds.isEmpty()) {
            orgIds.add(getEntityId());
        }
        // Schemes are read from the database, so ids with no scheme row are dropped. Pairs are
        // added scheme by scheme in number order; for example, 2 schemes and 3 orgs give 6 pairs.
        for (DynamicObject scheme : QueryServiceHelper.query("bcm_isscheme", "id,number", new QFilter[]{
                new QFilter("id", "in", getIds("schemeIds"))}, "number")) {
            for (Long orgId : orgIds) {
                ctx.addOrgSchemePair(orgId, MemberReader.findEntityMemberById(modelNumber, orgId).getNumber(),
                        scheme.getLong("id"), scheme.getString("number"));
            }
        }
        ctx.putCustomParam("operation", DIOperationEnum.OpExecuteAll);
        // Success is returned once submitTask2 returns without throwing.
        DIIntegrateDispatcher2.submitTask2(ctx, true, true);
        return new ExcelApiOutput(true);
    }

    /** The last logged run of each scheme of schemeIds for each org, at the point. */
    public List<ISSchemesResult> getDataCollectResult() {
        Map<String, ISSchemesResult> last = new LinkedHashMap<>(16);
        // Logs are ordered by collecttime ascending, so a later log of the same scheme and org
        // overwrites the earlier one and the last run wins. The map keeps the position where each
        // pair first appeared; for example, two logs for scheme 5 and org 9 leave only the later
        // one.
        for (DynamicObject log : QueryServiceHelper.query("di_isschemecollectlog", "scheme,org,collectorstate,error,collecttime",
                new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("scenario", "=", getScenarioId()),
                        new QFilter("fy", "=", getYearId()), new QFilter("period", "=", getPeriodId()),
                        new QFilter("scheme", "in", getIds("schemeIds"))}, "collecttime")) {
            ISSchemesResult result = new ISSchemesResult();
            result.setSchemeId(log.getLong("scheme"));
            result.setOrgId(log.getLong("org"));
            result.setStatus(log.getInt("collectorstate"));
            result.setError(log.getString("error"));
            result.setCollectTime(log.getString("collecttime"));
            // The key "scheme|org" separates the ids, so scheme 1 with org 23 and scheme 12 with
            // org 3 stay distinct.
            last.put(result.getSchemeId() + "|" + result.getOrgId(), result);
        }
        return new ArrayList<>(last.values());
    }

    private List<Long> getIds(String key) {
        List<Long> ids = new ArrayList<>(16);
        // A missing or non-list value gives an empty list; each element is converted with
        // LongUtil.toLong.
        if (param.get(key) instanceof List) {
            ((List<?>) param.get(key)).forEach(id -> ids.add(LongUtil.toLong(id)));
        }
        return ids;
    }
}
