// Stand-in for the door into the application's investment elimination paper engine (turning a paper's spreadsheet into
// adjustment and elimination entries is not in this tree), written from the paper list that starts it as a background
// job. It makes no entry: it answers {"success": [], "dealCount": 0, "message": [...]} naming each paper of the list, one
// without spreadsheet data as having none.
package kd.fi.bcm.business.invest.taskjob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class InvElimSpreadGenerateJobHandler extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Collection<DynamicObject> papers = (Collection<DynamicObject>) ObjectSerialUtil.deSerializedBytes((String) params.get("sheetList"));
        List<String> message = new ArrayList<>(papers.size());
        for (DynamicObject paper : papers) {
            String data = paper.getString("data");
            message.add(String.format(data == null || data.trim().isEmpty() ? "底稿%s没有数据，未生成分录。" : "底稿%s未生成分录。",
                    paper.getString("template.number")));
        }
        Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("success", new ArrayList<>());
        result.put("dealCount", 0);
        result.put("message", message);
        feedbackCustomdata(result);
    }
}
