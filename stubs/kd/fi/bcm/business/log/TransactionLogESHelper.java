// Stand-in for the door into the search server's key-transaction log index (the search server is not here): the
// index is kept as rows of the store entity "bcm_transactionlog_index" (model, userid, username, ip, operatetype,
// operate, status, begintime, endtime, costtime), searched by model, time window, operation type and user, newest first.
package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.auditlog.TransactionLogBill;

public class TransactionLogESHelper {

    private static final String INDEX = "bcm_transactionlog_index";

    private TransactionLogESHelper() {
    }

    /** The conditions of a search: model, time window, and optionally operation type and user. */
    public static class TransactionLogQueryParam {
        private final long modelId;
        private final Date startTime;
        private final Date endTime;
        private String transactionType;
        private Long userId;

        private TransactionLogQueryParam(Builder builder) {
            this.modelId = builder.modelId;
            this.startTime = builder.startTime;
            this.endTime = builder.endTime;
            this.transactionType = builder.transactionType;
            this.userId = builder.userId;
        }

        public static class Builder {
            private final long modelId;
            private final Date startTime;
            private final Date endTime;
            private String transactionType;
            private Long userId;

            public Builder(long modelId, Date startTime, Date endTime) {
                this.modelId = modelId;
                this.startTime = startTime;
                this.endTime = endTime;
            }

            public Builder setTransactionType(String transactionType) {
                this.transactionType = transactionType;
                return this;
            }

            public Builder setUserId(long userId) {
                this.userId = userId;
                return this;
            }

            public TransactionLogQueryParam build() {
                return new TransactionLogQueryParam(this);
            }
        }
    }

    /** One page (from 1) of the entries that match, newest first; the total counts every match. */
    public static Page<TransactionLogBill> search(long modelId, TransactionLogQueryParam param, int page, int size) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("begintime", ">=", param.startTime));
        filters.add(new QFilter("begintime", "<=", param.endTime));
        if (param.transactionType != null) {
            filters.add(new QFilter("operatetype", "=", param.transactionType));
        }
        if (param.userId != null) {
            filters.add(new QFilter("userid", "=", param.userId));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(INDEX,
                "username,ip,operatetype,operate,status,begintime,endtime,costtime", filters.toArray(new QFilter[0]), "begintime desc");
        List<TransactionLogBill> records = new ArrayList<>();
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++) {
            DynamicObject row = rows.get(i);
            TransactionLogBill bill = new TransactionLogBill();
            bill.setUser(row.getString("username"));
            bill.setIp(row.getString("ip"));
            bill.setOperateType(row.getString("operatetype"));
            bill.setOperate(row.getString("operate"));
            bill.setStatus(row.getString("status"));
            bill.setOperateBeginTime(row.getDate("begintime"));
            bill.setOperateEndTime(row.getDate("endtime"));
            bill.setCosttime(row.getLong("costtime"));
            records.add(bill);
        }
        return new Page<>(page, size, rows.size(), records);
    }
}
