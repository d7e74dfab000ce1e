package kd.fi.bcm.business.taskmanage.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The report progress of a user task: how many of the task record's report templates the org's reports have
 * completed, committed and passed the check-up of, in the org's own currency and (per org) in the parent
 * currency.
 */
public class TaskTmplStatus {

    private final int total;
    private final TmplCount ecCount = new TmplCount();
    private final Map<Long, TmplCount> pcStatusMap = new HashMap<>(4);

    public TaskTmplStatus(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public TmplCount getEcCount() {
        return ecCount;
    }

    /** The parent-currency counts by org id (the user task's org and its share orgs). */
    public Map<Long, TmplCount> getPcStatusMap() {
        return pcStatusMap;
    }

    /** Counts of reports: completed (complete or committed), committed, and passed the check-up. */
    public static class TmplCount {

        private int complete;
        private int commit;
        private int chkup;

        public int getComplete() {
            return complete;
        }

        public int getCommit() {
            return commit;
        }

        public int getChkup() {
            return chkup;
        }

        public void count(boolean isComplete, boolean isCommit, boolean isChkup) {
            complete += isComplete ? 1 : 0;
            commit += isCommit ? 1 : 0;
            chkup += isChkup ? 1 : 0;
        }
    }
}
