// Stand-in for the host platform's report batch query state (kd.bos), written from its callers.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {
    void setCountPerBatch(int count);

    List<Row> getCurrentBatchRows();
}
