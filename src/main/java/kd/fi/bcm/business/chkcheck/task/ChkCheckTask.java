package kd.fi.bcm.business.chkcheck.task;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The check job started by ChkCheckTaskHelper: type 1 (a report page) checks its one context and
 * feeds back the outcome; type 2 (the report list) checks every report row of the context
 * (property selecttemplatelist: entity, template.id, template.number) and feeds back the outcome
 * per org and template id; type 4 (the check report list) checks again, for each context's org,
 * the templates of its check results (property reportIds, bcm_chkreport ids). Both under "result",
 * serialized.
 */
public class ChkCheckTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        List<ICalContext> contexts = (List<ICalContext>) ObjectSerialUtil.deSerializedBytes((String) params.get("contexts"));
        int type = ((Number) params.get("type")).intValue();
        Map<String, Object> data = new HashMap<>(2);
        if (type == 1) {
            data.put("result", ObjectSerialUtil.toByteSerialized(ChkCheckServiceHelper.check(contexts.get(0))));
        } else {
            HashMap<Pair<Long, Long>, CheckResultenum> result = new HashMap<>(16);
            for (ICalContext ctx : contexts) {
                if (type == 4) {
                    Set<String> templates = new LinkedHashSet<>(4);
                    QueryServiceHelper.query("bcm_chkreport", "template.number", new QFilter[]{
                            new QFilter("id", "in", (List<Long>) ctx.getProperty("reportIds"))})
                            .forEach(row -> templates.add(row.getString("template.number")));
                    ctx.setProperty("batchChkTmp", String.join(",", templates));
                    result.putAll(ChkCheckServiceHelper.check(ctx, true));
                    feedbackProgress(100 * (contexts.indexOf(ctx) + 1) / contexts.size());
                    continue;
                }
                Iterable<DynamicObject> rows = (Iterable<DynamicObject>) ctx.getProperty("selecttemplatelist");
                for (DynamicObject row : rows) {
                    long orgId = row.getLong("entity");
                    String orgNumber = MemberReader.findEntityMemberById(ctx.getModelNumber(), orgId).getNumber();
                    ICalContext rowCtx = new CalContext(ctx.getModelNumber(), orgNumber, ctx.getYear(), ctx.getPeriod(), ctx.getScenario(),
                            ctx.getCurrency());
                    rowCtx.setProperty("temp", row.getString("template.number"));
                    result.put(Pair.onePair(orgId, row.getLong("template.id")), ChkCheckServiceHelper.check(rowCtx));
                }
                feedbackProgress(100 * (contexts.indexOf(ctx) + 1) / contexts.size());
            }
            data.put("result", ObjectSerialUtil.toByteSerialized(result));
        }
        feedbackCustomdata(data);
    }
}
