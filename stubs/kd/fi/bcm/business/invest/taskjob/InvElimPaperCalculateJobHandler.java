// Stand-in for the door into the application's investment elimination paper engine (fetching a paper's cells and running
// its rules are not in this tree), written from the paper list that starts it as a background job. It records the run on
// each paper of the list that still exists (modifier, modify time) and answers {"error": {paper id: text}, "message"} as
// the list reads it: a paper that no longer exists is an error.
package kd.fi.bcm.business.invest.taskjob;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class InvElimPaperCalculateJobHandler extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Collection<Long> ids = (Collection<Long>) ObjectSerialUtil.deSerializedBytes((String) params.get("sheetList"));
        Map<Long, DynamicObject> papers = new LinkedHashMap<>(16);
        for (DynamicObject paper : BusinessDataServiceHelper.load("bcm_invlimsheetentity", "id,number,modifier,modifytime",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            papers.put(paper.getLong("id"), paper);
        }
        Map<String, String> error = new LinkedHashMap<>(4);
        for (Long id : ids) {
            if (!papers.containsKey(id)) {
                error.put(String.valueOf(id), "底稿不存在。");
            }
        }
        papers.values().forEach(paper -> {
            paper.set("modifier", requestContext.getCurrUserId());
            paper.set("modifytime", TimeServiceHelper.now());
        });
        SaveServiceHelper.save(papers.values().toArray(new DynamicObject[0]));
        String what = Boolean.TRUE.equals(params.get("excuteRule")) ? "执行规则" : "执行取数";
        StringBuilder message = new StringBuilder(String.format("%s：%d个底稿完成。", what, papers.size()));
        error.forEach((id, text) -> message.append('\n').append(id).append(": ").append(text));
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("error", error);
        data.put("message", message.toString());
        feedbackCustomdata(data);
    }
}
