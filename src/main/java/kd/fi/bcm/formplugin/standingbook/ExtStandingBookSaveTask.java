/*
 * Runs as a scheduled task that rebuilds save and delete instructions from serialized strings in
 * the task parameter map, then applies deletions followed by saves inside one transaction.
 * Progress is reported after each save. A "msg" entry, either "success" or the exception message,
 * is always sent back as custom data. When anything fails, the transaction is marked for rollback
 * instead of the exception being rethrown.
 */
package kd.fi.bcm.formplugin.standingbook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.StbSaveComInfo;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * description: 表处理任务-保存
 */
public class ExtStandingBookSaveTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ExtStandingBookSaveTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The "saveComInfos" key must be present, because its value is converted with toString
        // before any null check.
        List<StbSaveComInfo> saveComInfos = (List) ObjectSerialUtil.deSerializedBytes(map.get("saveComInfos").toString());
        Set<Long> deleteIds = new HashSet<>(10);
        List<StbSaveComInfo> delComInfos = new ArrayList<>(10);
        // Delete instructions are read only when "delIds" is present, so sending "delComInfos"
        // alone deletes nothing.
        if (map.get("delIds") != null) {
            deleteIds = (Set) ObjectSerialUtil.deSerializedBytes(map.get("delIds").toString());
            if (map.get("delComInfos") != null) {
                delComInfos = (List<StbSaveComInfo>) ObjectSerialUtil.deSerializedBytes(map.get("delComInfos").toString());
            }
        }
        String groupType = map.get("groupType").toString();
        HashMap<String, Object> feedbackData = new HashMap<>();
        try (TXHandle tx = TX.required("ExtStandingBookSaveTask")) {
            try {
                if (!deleteIds.isEmpty()) {
                    for (StbSaveComInfo s : delComInfos) {
                        // Every delete instruction receives the whole id set rather than its own
                        // subset.
                        ExtDataServiceHelper.deleteDataBySaveInfo(deleteIds, s);
                    }
                }
                int i = 0;
                for (StbSaveComInfo s : saveComInfos) {
                    i++;
                    ExtDataServiceHelper.saveData(s);
                    // The multiplication happens before the integer division, so three items
                    // report 33, 66 and 100 instead of 0, 0 and 100. An empty list never enters
                    // the loop, so there is no division by zero.
                    this.feedbackProgress(100 * i / saveComInfos.size());
                }
                feedbackData.put("msg", "success");
            } catch (Exception ex) {
                LOG.error("extStandingBook save error:", ex);
                // Marking rollback discards the deletions and saves already made in this
                // transaction; the error is reported only through the message.
                tx.markRollback();
                feedbackData.put("msg", ex.getMessage());
            } finally {
                // Sending feedback in finally guarantees the caller gets a "msg" on both success
                // and failure.
                feedbackCustomdata(feedbackData);
            }
        }
    }
}
