/*
 * Chooses and runs the check behind an activity's relevant operation when a user task activity is
 * finished or cancelled. getInstance reads the relevant operation from the StatusContext's
 * activity and returns ReportSubmitStatus or NoOperationStatus, throwing for any other operation.
 * Every instance reads from that one context. ReportSubmitStatus compares the org's committed
 * reports with the task's templates and lists those whose commit state does not match the
 * requested one. show names the activity's current status.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.model.ResultBox;

/**
 * The relevant operation of an activity, run when the activity is finished or cancelled. Its result's data is
 * true when nothing is left unprocessed; the message lists what is.
 */
public abstract class AbstractStatus implements OperateStatus {

    protected final StatusContext ctx;

    protected AbstractStatus(StatusContext ctx) {
        this.ctx = ctx;
    }

    /**
     * ReportSubmit is tested first and a null operation is treated like NULL. Any other value ends
     * in a KDBizException naming the operation.
     */
    public static AbstractStatus getInstance(StatusContext ctx) {
        TaskRelaOperEnum oper = ctx.getActivity().getRelevantop();
        if (oper == TaskRelaOperEnum.ReportSubmit) {
            return new ReportSubmitStatus(ctx);
        }
        if (oper == null || oper == TaskRelaOperEnum.NULL) {
            return new NoOperationStatus(ctx);
        }
        throw new KDBizException(String.format(ResManager.loadKDString("活动关联操作“%s”不能在任务中执行。",
            "AbstractStatus_0", "fi-bcm-business", new Object[0]), oper.getName()));
    }

    public abstract ResultBox finish();

    public abstract ResultBox cancel();

    /** The name of the user task activity's status; an activity without one is not started. */
    @Override
    public String show() {
        // When the code maps to no status, the name shown is READY's.
        TaskStatusEnum status = TaskStatusEnum.getEnumByCode(ctx.getActStatus());
        return (status == null ? TaskStatusEnum.READY : status).getName();
    }

    /** An activity without a relevant operation: nothing is left to process when it is finished or cancelled. */
    static class NoOperationStatus extends AbstractStatus {

        NoOperationStatus(StatusContext ctx) {
            super(ctx);
        }

        @Override
        public ResultBox finish() {
            return done();
        }

        @Override
        public ResultBox cancel() {
            return done();
        }

        /**
         * Both the success flag and the data are true and the message is null, so callers see
         * nothing pending.
         */
        private static ResultBox done() {
            ResultBox result = new ResultBox(true, null);
            result.setData(Boolean.TRUE);
            return result;
        }
    }

    /**
     * Report submit: the activity is finished when the org's reports (or cycle table reports) of the activity's
     * templates are committed, and cancelled when none of them is committed any more.
     */
    static class ReportSubmitStatus extends AbstractStatus {

        ReportSubmitStatus(StatusContext ctx) {
            super(ctx);
        }

        @Override
        public ResultBox finish() {
            return check(true);
        }

        @Override
        public ResultBox cancel() {
            return check(false);
        }

        /**
         * committed is the target state: true when finishing, false when cancelling. A template
         * counts as pending when its commit state differs from the target.
         */
        private ResultBox check(boolean committed) {
            FixedItem item = ctx.getFixedItem();
            long orgId = ctx.getEntityMemberId();
            // When tpls.p1 is true, the ids in p2 are cycle tables, checked against
            // bcm_cycletable. When it is false, they are report templates.
            Pair<Boolean, List<Long>> tpls = TaskRecordServiceHelper.getTaskRecordTemplateIds(item.getModelId(), orgId,
                ctx.getUserTaskInfoId(), false);
            // Reports are looked up in the org's own currency.
            String currency = MemberReader.findEntityMemberById(item.getModelId(), orgId).getCurrency();
            Set<Long> ids = new HashSet<>(tpls.p2);
            List<String> pending = new ArrayList<>(4);
            if (tpls.p1) {
                // For cycle tables, done holds the committed cycle table ids among ids, and each
                // row is matched by its own id.
                Set<Long> done = ReportServiceHelper.getCommitCycleTableByReport(item.getModelId(), item.getScenarioId(),
                    item.getFyId(), item.getPeriodId(), orgId, currency, ids);
                QueryServiceHelper.query("bcm_cycletable", "id,number", new QFilter("id", "in", ids).toArray())
                    .forEach(e -> {
                        // For example, when finishing with ids {1, 2} and done {1}, only table 2's
                        // number is pending. When cancelling, only table 1's number is.
                        if (done.contains(e.getLong("id")) != committed) {
                            pending.add(e.getString("number"));
                        }
                    });
            } else {
                // For templates, done holds committed template groups, so each template row below
                // is matched by its group field, not by its own id.
                Set<Long> done = ReportServiceHelper.getCommitTemplateByReport(item.getModelId(), item.getScenarioId(),
                    item.getFyId(), item.getPeriodId(), orgId, currency);
                QueryServiceHelper.query("bcm_templateentity", "id,number,group", new QFilter("id", "in", ids).toArray())
                    .forEach(e -> {
                        if (done.contains(e.getLong("group")) != committed) {
                            pending.add(e.getString("number"));
                        }
                    });
            }
            // The title follows the direction: "not reported" when finishing, "still reported"
            // when cancelling.
            String title = committed
                ? ResManager.loadKDString("未上报：%s", "AbstractStatus_1", "fi-bcm-business", new Object[0])
                : ResManager.loadKDString("仍为已上报：%s", "AbstractStatus_2", "fi-bcm-business", new Object[0]);
            // Success is always true here. Whether work remains shows only in the data (pending is
            // empty) and in the message, which stays null when nothing is pending.
            ResultBox result = new ResultBox(true, pending.isEmpty() ? null : String.format(title, String.join(", ", pending)));
            result.setData(pending.isEmpty());
            return result;
        }
    }
}
