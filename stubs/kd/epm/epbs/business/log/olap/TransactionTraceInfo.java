// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log.olap;

import kd.bos.dataentity.entity.DynamicObject;

public class TransactionTraceInfo {
    private Long traceId;
    private String time;
    private OpLog opLog;

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public OpLog getOpLog() {
        return opLog;
    }

    public void setOpLog(OpLog opLog) {
        this.opLog = opLog;
    }

    /** Who did the traced operation. */
    public static class OpLog {
        private final DynamicObject row;

        public OpLog(DynamicObject row) {
            this.row = row;
        }

        public String getUsername() {
            return row.getString("username");
        }
    }
}
