package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The detail report export job of the check main page (CheckMainPagePlugin.exportDetail): exports the records
 * ("modelId", "ids", "createType", "showStyle", "userScale") through CheckDetailExport and feeds back what the
 * page's close callback reads: success with the file's address ("fileUrl"), or the failure's message.
 */
public class CheckDetailExportTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> feedback = new HashMap<>(4);
        try {
            List<Long> ids = new ArrayList<>(8);
            for (Object id : (List<?>) params.get("ids")) {
                ids.add(LongUtil.toLong(id));
            }
            Object scale = params.get("userScale");
            CheckDetailExport export = new CheckDetailExport(LongUtil.toLong(params.get("modelId")), ids, (String) params.get("createType"),
                    (String) params.get("showStyle"), scale == null ? null : ((Number) scale).intValue(), this);
            export.initService();
            feedbackProgress(50);
            feedback.put("fileUrl", export.exportDetail());
            feedback.put("success", true);
        } catch (RuntimeException e) {
            feedback.put("success", false);
            feedback.put("message", e.getMessage());
        }
        feedbackCustomdata(feedback);
    }
}
