// The kinds of business status (lock reasons) a cell can have; BizStatusServer evaluates them.
package kd.fi.bcm.business.bizstatus.access;

public class BizStatusAccessFactory {

    /**
     * Each constant carries an explicit code from 1 to 24, one more than its declaration position;
     * callers compare these codes, as NoPermAccess does with StatusResult.getStatusCode(), so a
     * code must stay fixed even if constants move.
     */
    public enum StatusCodeEnum {
        NoPermControl(1), PermissionControl(2), OnlyReadTemplate(3), LockInTemplateStyle(4), RootEntity(5),
        ValidEntityControl(6), ValidCrossControl(7), MemberSelfControl(8), AdjustMemberSelfControl(9),
        ValidCalAccControl(10), InnerLogicGenerate(11), PCControl(12), BLFYControl(13), InitPeriodControl(14),
        PeriodManageControl(15), AdjustPeriodControl(16), InputMemberControl(17), DataFlowControl(18),
        DataStageArchiveAccess(19), DataStageStatusAccess(20), ReportStatusControl(21), RedirectMemberAccess(22),
        ICVersionControlAccess(23), ExtBizControl(24);

        private final int code;

        StatusCodeEnum(int code) {
            this.code = code;
        }

        /**
         * The number put into a query's status-type list and returned in a StatusResult.
         */
        public int getCode() {
            return code;
        }
    }
}
