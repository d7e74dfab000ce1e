package kd.fi.bcm.business.adjust.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The records of background operations on adjustment entries (bcm_adjustprogressentity): each
 * holds the operation type, its dimension scope, counts of entries done and failed, and the log of
 * failures.
 */
public class AdjustOperationThreadHelper {

    public static final String PROGRESS_ENTITY = "bcm_adjustprogressentity";

    private AdjustOperationThreadHelper() {
    }

    /**
     * The operation record as the data cache holds it, null when there is none.
     */
    public static DynamicObject getAdjLogFromCache(Long progressId) {
        return progressId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(progressId, PROGRESS_ENTITY);
    }

    /**
     * Shows the failure log of the operation record in a message window.
     */
    public static void showDetailLogForm(IFormView view, long progressId) {
        DynamicObject record = getAdjLogFromCache(progressId);
        if (record == null) {
            view.showTipNotification(ResManager.loadKDString("所选数据已被删除。", "AdjustOperationThreadHelper_0", "fi-bcm-business"));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_showmessage");
        param.setCaption(ResManager.loadKDString("详细日志", "AdjustOperationThreadHelper_1", "fi-bcm-business"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("message", record.getString("failedlog"));
        view.showForm(param);
    }
}
