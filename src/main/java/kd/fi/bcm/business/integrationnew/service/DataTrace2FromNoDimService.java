package kd.fi.bcm.business.integrationnew.service;

/**
 * Reads the data trace records of report cells outside the dimension areas: such a record is kept
 * under the cell's place ("row" r.., "col" c.., "tmp" t.. the template) with the common members.
 */
public class DataTrace2FromNoDimService extends DataTrace2FromService {

    public DataTrace2FromNoDimService(long modelId, long executeId) {
        super(modelId, executeId);
    }
}
