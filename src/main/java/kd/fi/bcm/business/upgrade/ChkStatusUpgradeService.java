package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;

/**
 * Fills the check (chk) status of the merge control records (bcm_mergecontrolstatus) and of the
 * stage records (bcm_mergestagestatus) of a model: a record without one gets B (not checked), the
 * status the readers already take an empty one for.
 */
public class ChkStatusUpgradeService {

    private static final String STAGE_STATUS = "bcm_mergestagestatus";

    public void updateByModelId(long modelId) {
        for (String entity : new String[]{McStatus.ENTITY, STAGE_STATUS}) {
            List<DynamicObject> changed = new ArrayList<>(16);
            for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id,chkstatus",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                String status = record.getString("chkstatus");
                if (status == null || status.trim().isEmpty()) {
                    record.set("chkstatus", "B");
                    changed.add(record);
                }
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
            }
        }
    }
}
