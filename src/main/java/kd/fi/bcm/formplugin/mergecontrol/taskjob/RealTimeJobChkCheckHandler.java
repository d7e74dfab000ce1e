/*
 * Runs a check-up task over the orgs of a FixedItem as a scheduled task. execute rebuilds the
 * parameters and passes them to doCheck. For each org, doCheck saves a progress record and starts
 * doCheckUpChk, either for the org itself or for each of its child orgs from orgChildrenMap. It
 * then waits on a CountDownLatch sized to the number of checks started and updates the merge
 * progress status. Progress counts single checks across the whole job, and the per-org outcome is
 * returned through feedbackCustomdata.
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.collections4.CollectionUtils;

public class RealTimeJobChkCheckHandler extends AbstractTask {

    private static final Log log = LogFactory.getLog(RealTimeJobChkCheckHandler.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobChkCheckHandler_0", "fi-bcm-formplugin"), null);
        String fixeItemSerial = (String)map.get("fixedItem");
        FixedItem fixedItem = (FixedItem)ObjectSerialUtil.deSerializedBytes(fixeItemSerial);
        // containsChild is unboxed from a Boolean and autoCalFlag comes from toString(), so a
        // missing key for either throws NullPointerException.
        boolean containsChild = (Boolean)map.get("containsChild");
        String autoCalFlag = map.get("autoCalFlag").toString();
        String orgChildrenMapSerial = (String)map.get("orgChildrenMap");
        String pcCurrencyNum = (String)map.get("pcCurrencyNumber");
        // Maps a parent org id to the child org items to check when containsChild is set.
        Map<Long, List<SimpleItem>> orgChildrenMap = (Map)ObjectSerialUtil.deSerializedBytes(orgChildrenMapSerial);
        this.doCheck(fixedItem, containsChild, autoCalFlag, orgChildrenMap, pcCurrencyNum);
    }

    private void doCheck(FixedItem fixedItem, boolean containsChild, String autoCalFlag, Map<Long, List<SimpleItem>> orgChildrenMap, String pcCurrencyNum) {
        Collection<SimpleItem> orgList = fixedItem.getOrgList();
        // time is the total number of checks. With children it is the sum of all child list sizes
        // (lists of 3 and 2 give 5); otherwise it is one per org. It is the denominator for
        // progress.
        int time = containsChild ? orgChildrenMap.values().stream().mapToInt(List::size).sum() : orgList.size();
        int index = 0;
        Set<String> successOrgList = new HashSet(orgList.size());
        Set<String> failOrgList = new HashSet(orgList.size());
        Map<String, String> errorInfo = new HashMap(orgList.size());

        for (SimpleItem org : orgList) {
            if (this.isStop()) {
                this.stop();
            }

            Long orgId = org.getId();
            String orgNumber = org.getNumber();
            MergeControlService mergeControlService = MergeControlService.getInstance();
            // A progress record is saved for each org before any check starts, and its id is
            // passed to every check for that org.
            DynamicObject dyn = mergeControlService.saveProgressInfo(fixedItem, orgId, MergeTaskTypeEnum.CheckUp.getCode(), containsChild);
            long progressId = dyn.getLong("id");
            CountDownLatch latch;
            if (containsChild) {
                List<SimpleItem> processOrgs = orgChildrenMap.get(orgId);
                // With containsChild, an org that has no child list or an empty one is skipped
                // after its progress record is saved. It is added to neither result set and
                // nothing waits on it.
                if (CollectionUtils.isEmpty(processOrgs)) {
                    continue;
                }

                // The latch counts one per child; the await below returns only after the latch
                // reaches zero, which relies on the calls that receive it counting it down.
                latch = new CountDownLatch(processOrgs.size());

                for (SimpleItem processOrg : processOrgs) {
                    // index is shared across orgs, so the progress figure keeps rising through the
                    // whole job rather than restarting for each org.
                    this.updateProgress(index++, time, processOrg.getNumber());
                    mergeControlService.doCheckUpChk(fixedItem, processOrg.getId(), progressId, containsChild, autoCalFlag, latch, pcCurrencyNum);
                }
            } else {
                latch = new CountDownLatch(1);
                this.updateProgress(index++, time, orgNumber);
                mergeControlService.doCheckUpChk(fixedItem, orgId, progressId, containsChild, autoCalFlag, latch, pcCurrencyNum);
            }

            try {
                latch.await();
                // The merge progress status is updated only after every check started for this org
                // has released the latch.
                mergeControlService.updateMergeProgressStatus(progressId, fixedItem.getModelId(), orgNumber, fixedItem.getFyNum(), fixedItem.getPeriodNum());
            } catch (InterruptedException e) {
                errorInfo.put(org.getNumber(), e.getMessage());
                failOrgList.add(org.getNumber());
                log.error(org.getNumber() + " Check error:" + e.getMessage());
                log.error(e);
            } finally {
                // The formula cache for this model is invalidated after each org, whether the wait
                // finished or was interrupted.
                GlobalCacheServiceHelper.invalidateCacheByKey("chkcheckcache_mergeChk-allChkFormulaModel-" + fixedItem.getModelNum());
            }

            successOrgList.add(org.getNumber());
        }

        HashMap<String, Object> result = new HashMap(4);
        // success is true exactly when no wait was interrupted, since only that path writes
        // errorInfo.
        boolean success = errorInfo.isEmpty();
        result.put("success", success);
        result.put("successOrgList", successOrgList);
        result.put("error", errorInfo);
        result.put("failOrgList", failOrgList);
        this.feedbackCustomdata(result);
    }

    private void updateProgress(int index, int time, String orgNumber) {
        // Example: index 2 of time 5 gives 40% and the message shows 3/5.
        int progress = index * 100 / time;
        String desc = String.format(ResManager.loadKDString("正在进行第%1$s/%2$s次执行，组织：%3$s。", "RealTimeJobChkCheckHandler_1", "fi-bcm-formplugin"), index + 1, time, orgNumber);
        this.feedbackProgress(progress, desc, null);
    }
}
