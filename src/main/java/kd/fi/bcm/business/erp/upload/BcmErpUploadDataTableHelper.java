package kd.fi.bcm.business.erp.upload;

import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;

/**
 * The data of each ERP upload batch is kept in a table of its own, a copy of t_bcm_mcsnapshot named after the batch.
 */
public class BcmErpUploadDataTableHelper {

    private static final String TABLE_PREFIX = "t_bcm_mcsnapshot_";

    private BcmErpUploadDataTableHelper() {
    }

    public static String genTableNameByBatchId(Long batchId) {
        return TABLE_PREFIX + batchId;
    }

    public static boolean existTable(Long batchId) {
        return DB.exitsTable(BCMConstant.DBROUTE, genTableNameByBatchId(batchId));
    }
}
