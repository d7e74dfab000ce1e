// Stand-in for the host platform's analysis data provider (kd.bos), written from its callers.
package kd.bos.entity.qing;

public interface IQingDataProvider {
    QingMeta getMeta(String queryId);

    QingData getData(String queryId, int start, int count);
}
