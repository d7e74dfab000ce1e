/*
 * Repairs extended-data rows of an imported model with two SQL updates on the bcm route. It fills
 * a missing audit trail on EJE rows, then reclassifies some EJE rows as ADJ.
 */
package kd.fi.bcm.formplugin.model.transfer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class IntrExtDataImportUpgradeHelper {


    public static void upgradeAfterImportModel(long newModelId) {
        // EJE数据审计线索为空时补为EntityInput
        String sql = "update t_bcm_extenddata_bus set faudittrail = 'EntityInput' where fprocess = 'EJE' and (faudittrail = ' ' or faudittrail is null)  and fmodelnumber = (select t.fshownumber from t_bcm_model t where t.fid = ?)";
        // Rows are tied to the model by matching fmodelnumber to the fshownumber of the model
        // whose fid is the given id. A blank audit trail means a single space or null.
        DB.execute(DBRoute.of("bcm"), sql, new Object[] { newModelId });
        // 规则标识以AIT_开头或为空的EJE数据改为ADJ
        String sql2 = "update t_bcm_extenddata_bus set fprocess = 'ADJ' where fprocess = 'EJE' and (fsid like 'AIT_%' or fsid = ' ')  and fmodelnumber = (select t.fshownumber from t_bcm_model t where t.fid = ?)";
        // This runs after the first update, so rows that just got 'EntityInput' can still be moved
        // to ADJ when their fsid starts with AIT_ or is a single space.
        DB.execute(DBRoute.of("bcm"), sql2, new Object[] { newModelId });
    }
}
