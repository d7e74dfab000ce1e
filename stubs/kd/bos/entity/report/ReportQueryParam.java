// Stand-in for the host platform's report query parameter (kd.bos), written from its callers.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new LinkedHashMap<>();
    private final BatchInfo batchInfo = new BatchInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }

    private static class BatchInfo implements IReportBatchQueryInfo, Serializable {
        private static final long serialVersionUID = 1L;
        private int countPerBatch;
        private final List<Row> rows = new ArrayList<>();

        @Override
        public void setCountPerBatch(int count) {
            countPerBatch = count;
        }

        @Override
        public List<Row> getCurrentBatchRows() {
            return rows;
        }
    }
}
