// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log.trace;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;

public class TraceOpLogService {
    /** The entity holding the operation log rows (traceid as 16 hex digits, username, optime, opname, opdate, opdesc, detail, extinfo). */
    protected String getEntityNumber() {
        return "epbs_traceoplog";
    }

    public DynamicObjectCollection queryTraceOpLogByTraceid(String traceId) {
        return QueryServiceHelper.query(getEntityNumber(), "traceid,username,optime,opname,opdate,opdesc,detail,extinfo",
                new QFilter[] {new QFilter("traceid", "=", traceId)});
    }

    /** Each trace gets the operation log row of its trace id, when there is one. */
    public void fillTracemsg(List<TransactionTraceInfo> infos, Object user, Object time) {
        for (TransactionTraceInfo info : infos) {
            if (info.getTraceId() == null) {
                continue;
            }
            DynamicObjectCollection rows = queryTraceOpLogByTraceid(TraceIdUtil.idToHex(info.getTraceId()));
            if (!rows.isEmpty()) {
                DynamicObject row = rows.get(0);
                info.setOpLog(new TransactionTraceInfo.OpLog(row));
                info.setTime(row.getString("optime"));
            }
        }
    }
}
