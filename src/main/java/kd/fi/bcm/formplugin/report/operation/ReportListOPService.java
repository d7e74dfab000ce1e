/*
 * Runs the report-status submission for a list of entries and gathers a result per entry, where
 * each entry pairs a Long key with a parameter map. Before each call it writes a complete status
 * and the entry's key into that entry's own map, so the maps the caller passed in are changed in
 * place. The class is Serializable, so ReportOPTask can rebuild it from text, attach a progress
 * consumer and then call doOperation.
 */
package kd.fi.bcm.formplugin.report.operation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;

public class ReportListOPService implements Serializable {

    private static final long serialVersionUID = -5508169112645914914L;

    List<Pair<Long, Map<String, Object>>> paramForEPMs = new ArrayList<Pair<Long, Map<String, Object>>>(16);
    /**
     * Stays null until setFillback_consumer is called, and is passed unchanged to every status
     * call.
     */
    Consumer<Pair<Integer, String>> fillback_consumer = null;

    public ReportListOPService(List<Pair<Long, Map<String, Object>>> paramForEPMs) {
        this.paramForEPMs = paramForEPMs;
    }

    /**
     * 设置反馈客户端方法
     */
    public void setFillback_consumer(Consumer<Pair<Integer, String>> fillback_consumer) {
        this.fillback_consumer = fillback_consumer;
    }

    /**
     * 循环执行提交操作。
     */
    public Map<Long, Map<String, Object>> doOperation() throws Exception {
        // Results are keyed by each pair's p1, so a repeated key keeps only its last result.
        // Entries run in list order, and an exception stops the loop and propagates to the caller.
        Map<Long, Map<String, Object>> org2Result = new HashMap<>();
        for (Pair<Long, Map<String, Object>> paramForEPM : paramForEPMs) {
            paramForEPM.p2.put("Status", ReportStatusEnum.COMPLETE.status());
            paramForEPM.p2.put("EntityId", paramForEPM.p1);
            Map<String, Object> result = ReportRecordUtil.executeReportStatusToEPM(paramForEPM.p2, fillback_consumer);
            org2Result.put(paramForEPM.p1, result);
        }
        return org2Result;
    }

    public List<Pair<Long, Map<String, Object>>> getParamForEPM() {
        return paramForEPMs;
    }

    public void setParamForEPMs(List<Pair<Long, Map<String, Object>>> paramForEPMs) {
        this.paramForEPMs = paramForEPMs;
    }


}
