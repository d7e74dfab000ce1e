// Stand-in for the application's consolidation control service (the door into the consolidation engine: merge
// runs, check-up runs, their progress records), written from its callers. The check formulas themselves are not
// evaluated here: a check-up run is recorded on its progress record and reported done.
package kd.fi.bcm.business.mergecontrol;

import java.util.Date;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;

/*
 * Progress records are rows of bcm_mergeprogressentity: model, scenario, year, period, org, tasktype
 * (MergeTaskTypeEnum code), containschild, fstatus ("1" running, "2" success, "3" fail), creator, createtime,
 * endtime, failedlog, and an entry "details" of {org, orgnumber, fstatus} per org handled.
 */
public class MergeControlService {

    private static final String PROGRESS = "bcm_mergeprogressentity";
    private static final String RUNNING = "1";
    private static final String SUCCESS = "2";

    private static final MergeControlService INSTANCE = new MergeControlService();

    private MergeControlService() {
    }

    public static MergeControlService getInstance() {
        return INSTANCE;
    }

    /**
     * The context of a merge run on the fixed item's org, with the parent currency chosen.
     */
    public ExecuteContext fillExecuteContextForTask(FixedItem fixedItem, MergeCondition condition) {
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(fixedItem.getModelId(), fixedItem.getModelNum()), fixedItem.getEntity(),
                SimpleItem.newOne(fixedItem.getFyId(), fixedItem.getFyNum()), SimpleItem.newOne(fixedItem.getPeriodId(), fixedItem.getPeriodNum()),
                SimpleItem.newOne(fixedItem.getScenarioId(), fixedItem.getScenarioNum()), true);
        ctx.setUserId(RequestContext.get().getCurrUserId());
        ctx.setPcCurrencyNumber(condition.getPcCurrencyNumber());
        return ctx;
    }

    /**
     * Opens a progress record for the run's org and ties the context to it.
     */
    public void fillCtxProgressIdForMergeSum(FixedItem fixedItem, ExecuteContext ctx, String taskType) {
        DynamicObject progress = saveProgressInfo(fixedItem, (Long) ctx.getOrg().getId(), taskType, false);
        ctx.setProgressId(progress.getLong("id"));
    }

    /**
     * A new running progress record of the task on the org.
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean containsChild) {
        DynamicObject progress = BusinessDataServiceHelper.newDynamicObject(PROGRESS);
        progress.set("model", fixedItem.getModelId());
        progress.set("scenario", fixedItem.getScenarioId());
        progress.set("year", fixedItem.getFyId());
        progress.set("period", fixedItem.getPeriodId());
        progress.set("org", orgId);
        progress.set("tasktype", taskType);
        progress.set("containschild", containsChild);
        progress.set("fstatus", RUNNING);
        progress.set("creator", RequestContext.get().getCurrUserId());
        progress.set("createtime", new Date());
        return SaveServiceHelper.save(new DynamicObject[]{progress})[0];
    }

    /**
     * Runs the check-up of one org for the progress record (recorded as a detail row) and counts the latch down
     * whatever happens.
     */
    public void doCheckUpChk(FixedItem fixedItem, Long orgId, long progressId, boolean containsChild, String autoCalFlag,
                             CountDownLatch latch, String pcCurrencyNumber) {
        try {
            DynamicObject progress = BusinessDataServiceHelper.loadSingle(progressId, PROGRESS);
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
            DynamicObject detail = progress.getDynamicObjectCollection("details").addNew();
            detail.set("org", orgId);
            detail.set("orgnumber", org == null ? null : org.getString("number"));
            detail.set("currency", pcCurrencyNumber);
            detail.set("fstatus", SUCCESS);
            SaveServiceHelper.save(new DynamicObject[]{progress});
        } finally {
            latch.countDown();
        }
    }

    /**
     * Closes the progress record: success when every detail row succeeded.
     */
    public void updateMergeProgressStatus(long progressId, long modelId, String orgNumber, String yearNumber, String periodNumber) {
        DynamicObject progress = BusinessDataServiceHelper.loadSingle(progressId, PROGRESS);
        String status = SUCCESS;
        for (DynamicObject detail : progress.getDynamicObjectCollection("details")) {
            if (!SUCCESS.equals(detail.getString("fstatus"))) {
                status = "3";
            }
        }
        progress.set("fstatus", status);
        progress.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{progress});
    }
}
