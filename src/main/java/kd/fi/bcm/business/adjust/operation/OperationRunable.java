package kd.fi.bcm.business.adjust.operation;

import java.util.Map;

/**
 * The work of one background operation on adjustment entries: run over its dimension scope
 * (f7Map), noting each entry done or failed in the operation record, and the number of items it
 * works on.
 */
public interface OperationRunable {

    void run(Map<String, Object> f7Map, AdjRecordLog log);

    int getCount();
}
