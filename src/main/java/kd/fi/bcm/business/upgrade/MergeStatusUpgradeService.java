package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;

/**
 * Fills the merge status of the merge control records (bcm_mergecontrolstatus) of a model: a
 * record without one gets B (not merged), the status a record goes back to when its merge is
 * reset.
 */
public class MergeStatusUpgradeService {

    public void updateByModelId(long modelId) {
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject record : BusinessDataServiceHelper.load(McStatus.ENTITY, "id,mergestatus",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String status = record.getString("mergestatus");
            if (status == null || status.trim().isEmpty()) {
                record.set("mergestatus", "B");
                changed.add(record);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
