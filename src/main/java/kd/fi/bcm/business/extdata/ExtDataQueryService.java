package kd.fi.bcm.business.extdata;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.common.enums.ExtendDimGroupType;

/**
 * Queries the extended data of an extends model.
 */
public class ExtDataQueryService {

    /** The entity the query reads: bcm_extenddata_bus for transaction groups, bcm_extenddata otherwise. */
    public static String getExtendEntity(EdQueryComInfo info) {
        return ExtendDimGroupType.TRANSACTION.getIndex().equals(info.getGrouptype()) ? "bcm_extenddata_bus"
                : "bcm_extenddata";
    }

    public DataSet queryNewDataSet(EdQueryComInfo info) {
        return ExtDataServiceHelper.queryDataset(info);
    }
}
