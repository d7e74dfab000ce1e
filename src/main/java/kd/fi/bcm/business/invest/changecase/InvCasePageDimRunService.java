package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;

/**
 * Executes and recalls investment change-case records (bcm_invcasepagedim): each selected record is
 * checked, gets a run log (bcm_invcasehandlelog) and, when it passes, its run status.
 */
public class InvCasePageDimRunService {

    public static final String LOG_ENTITY = "bcm_invcasehandlelog";

    private final ExecuteContext context;

    public InvCasePageDimRunService(ExecuteContext context) {
        this.context = context;
    }

    /**
     * One run log per change record found (record id to record, case id to case): failed with the
     * check's reason when the check returns one, else successful. Without records the reason goes
     * to dealInfo.
     */
    public List<DynamicObject> verifyChangeCase(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
            Set<String> dealInfo, BiFunction<DynamicObject, DynamicObject, String> check) {
        List<DynamicObject> logs = new ArrayList<>(dimAndCase.p1.size());
        if (dimAndCase.p1.isEmpty()) {
            dealInfo.add(ResManager.loadKDString("所选记录的变动方案不存在。", "InvCasePageDimRunService_0", "fi-bcm-business", new Object[0]));
            return logs;
        }
        for (DynamicObject pageDim : dimAndCase.p1.values()) {
            DynamicObject aCase = dimAndCase.p2.get(pageDim.getDynamicObject("case").getLong("id"));
            String reason = check.apply(pageDim, aCase);
            logs.add(newLog(pageDim, reason));
        }
        return logs;
    }

    /** Why the record can't be executed (already executed, or no target), else null; the reason also goes to dealInfo. */
    public String executeCheck(Set<String> dealInfo, DynamicObject pageDim, DynamicObject aCase) {
        String reason = null;
        if (InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(pageDim.getString("status"))) {
            reason = String.format(ResManager.loadKDString("%s已执行成功，不能重复执行。", "InvCasePageDimRunService_1", "fi-bcm-business", new Object[0]), describe(pageDim));
        } else if (pageDim.getDynamicObject("tarperiod") == null || pageDim.getDynamicObject("tarparentorg") == null) {
            reason = String.format(ResManager.loadKDString("%s缺少目标期间或目标上级组织。", "InvCasePageDimRunService_2", "fi-bcm-business", new Object[0]), describe(pageDim));
        }
        if (reason != null) {
            dealInfo.add(reason);
        }
        return reason;
    }

    /** Why the record can't be recalled (not executed successfully), else null; the reason also goes to dealInfo. */
    public String recallCheck(Set<String> dealInfo, DynamicObject pageDim, DynamicObject aCase) {
        if (InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(pageDim.getString("status"))) {
            return null;
        }
        String reason = String.format(ResManager.loadKDString("%s未执行成功，无需撤回。", "InvCasePageDimRunService_3", "fi-bcm-business", new Object[0]), describe(pageDim));
        dealInfo.add(reason);
        return reason;
    }

    /** The change records whose check passed. */
    public List<DynamicObject> getPageDimRunLogDys(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
            List<DynamicObject> logs) {
        return getPassedIds(logs).stream().map(dimAndCase.p1::get).collect(Collectors.toList());
    }

    /** Marks the passed records executed and saves them with all run logs. */
    public void doExecute(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, List<DynamicObject> logs,
            List<DynamicObject> pageDims) {
        pageDims.forEach(pageDim -> pageDim.set("status", InvCaseHandleRunStatusEnum.SUCCESS.getIndex()));
        SaveServiceHelper.save(pageDims.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /** Ids of the change records whose recall check passed. */
    public List<Long> getRecallPageDimIds(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
            List<DynamicObject> logs) {
        return getPassedIds(logs);
    }

    /** Sets the recalled records back to not executed and saves them with all run logs. */
    public void doRecall(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, List<DynamicObject> logs,
            List<Long> pageDimIds) {
        DynamicObject[] pageDims = BusinessDataServiceHelper.load("bcm_invcasepagedim", "id,status",
                new QFilter("id", "in", pageDimIds).toArray());
        Arrays.stream(pageDims).forEach(pageDim -> pageDim.set("status", InvCaseHandleRunStatusEnum.UNEXECUTED.getIndex()));
        SaveServiceHelper.save(pageDims);
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    private List<Long> getPassedIds(List<DynamicObject> logs) {
        return logs.stream().filter(log -> InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(log.getString("status")))
                .map(log -> log.getDynamicObject("pagedim").getLong("id")).collect(Collectors.toList());
    }

    private DynamicObject newLog(DynamicObject pageDim, String reason) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("model", context.getModel().getId());
        log.set("scenario", context.getScenario().getId());
        log.set("year", context.getFy().getId());
        log.set("pagedim", pageDim.getLong("id"));
        log.set("case", pageDim.getDynamicObject("case").getLong("id"));
        log.set("org", idOf(pageDim.getDynamicObject("org")));
        log.set("period", idOf(pageDim.getDynamicObject("period")));
        log.set("tarparentorg", idOf(pageDim.getDynamicObject("tarparentorg")));
        log.set("tarperiod", idOf(pageDim.getDynamicObject("tarperiod")));
        log.set("status", reason == null ? InvCaseHandleRunStatusEnum.SUCCESS.getIndex() : InvCaseHandleRunStatusEnum.FAIL.getIndex());
        log.set("reason", reason);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", TimeServiceHelper.now());
        return log;
    }

    private static Long idOf(DynamicObject dy) {
        return dy == null ? null : dy.getLong("id");
    }

    /** 【case|org -> target parent org|period -> target period】 */
    private static String describe(DynamicObject pageDim) {
        return "【" + String.join("|", pageDim.getString("case.number"),
                pageDim.getString("org.number") + " -> " + pageDim.getString("tarparentorg.number"),
                pageDim.getString("period.number") + " -> " + pageDim.getString("tarperiod.number")) + "】";
    }
}
