package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;

/**
 * Fills the blank statuses of the merge control records (bcm_mergecontrolstatus) of a model at a
 * scenario, year and period with their starting codes: flow A (not submitted), merge B (not
 * merged), check B (to check).
 */
public class MergeControlDataUpgradeService {

    public void updateMcData(long modelId, long scenarioId, long yearId, long periodId) {
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject record : BusinessDataServiceHelper.load(McStatus.ENTITY, "id,flowstatus,mergestatus,checkstatus",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                        new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)})) {
            boolean filled = fill(record, "flowstatus", "A");
            filled |= fill(record, "mergestatus", "B");
            filled |= fill(record, "checkstatus", "B");
            if (filled) {
                changed.add(record);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }

    private static boolean fill(DynamicObject record, String field, String code) {
        String status = record.getString(field);
        if (status == null || status.trim().isEmpty()) {
            record.set(field, code);
            return true;
        }
        return false;
    }
}
