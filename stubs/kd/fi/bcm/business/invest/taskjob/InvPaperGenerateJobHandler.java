// Stand-in for the door into the application's investment elimination paper engine (building a paper's spreadsheet
// from its paper template and the investment relations is not in this tree), written from the paper list that starts
// it as a background job. It makes, per org and paper template, the paper record (bcm_invlimsheetentity) the org lacks,
// with no spreadsheet content, and answers {"success", "message": {org id: text}} as the list reads it.
package kd.fi.bcm.business.invest.taskjob;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class InvPaperGenerateJobHandler extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        FixedItem item = (FixedItem) ObjectSerialUtil.deSerializedBytes((String) params.get("paperGenerateParam"));
        Collection<String> chosen = (Collection<String>) ObjectSerialUtil.deSerializedBytes((String) params.get("templates"));
        QFilter tplFilter = new QFilter("model", "=", item.getModelId());
        if (chosen != null && !chosen.isEmpty()) {
            tplFilter.and("number", "in", chosen);
        }
        List<DynamicObject> templates = QueryServiceHelper.query("bcm_invsheettemplate", "id,number,name",
                tplFilter.toArray(), "number");
        Map<String, String> message = new LinkedHashMap<>(16);
        Date now = TimeServiceHelper.now();
        for (SimpleItem org : item.getOrgList()) {
            int made = 0;
            for (DynamicObject template : templates) {
                QFilter exists = new QFilter("model", "=", item.getModelId()).and("scenario", "=", item.getScenarioId())
                        .and("year", "=", item.getFyId()).and("period", "=", item.getPeriodId())
                        .and("entity", "=", org.getId()).and("template", "=", template.getLong("id"));
                if (QueryServiceHelper.exists("bcm_invlimsheetentity", exists.toArray())) {
                    continue;
                }
                DynamicObject paper = BusinessDataServiceHelper.newDynamicObject("bcm_invlimsheetentity");
                paper.set("model", item.getModelId());
                paper.set("scenario", item.getScenarioId());
                paper.set("year", item.getFyId());
                paper.set("period", item.getPeriodId());
                paper.set("entity", org.getId());
                paper.set("template", template.getLong("id"));
                paper.set("number", template.getString("number"));
                paper.set("name", template.getString("name"));
                paper.set("creator", requestContext.getCurrUserId());
                paper.set("createtime", now);
                paper.set("modifier", requestContext.getCurrUserId());
                paper.set("modifytime", now);
                SaveServiceHelper.save(new DynamicObject[]{paper});
                made++;
            }
            message.put(String.valueOf(org.getId()), String.format("生成底稿%d个。", made));
        }
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("success", Boolean.TRUE);
        data.put("message", message);
        feedbackCustomdata(data);
    }
}
