package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Finds the intercompany check records (bcm_checkrecord) behind a report cell and opens them.
 */
public class CheckLinkQueryHelper {

    private static final String CHECK_RECORD = "bcm_checkrecord";

    private CheckLinkQueryHelper() {
    }

    /**
     * The check records of the kind made at the scenario, year and period whose own organisation
     * is the cell's Entity and, when the cell has one, whose counterpart is its InternalCompany.
     */
    public static List<Long> linkQueryCheckRecord(long modelId, Long scenarioId, Long yearId, Long periodId,
            Map<String, ?> dimMembers, CheckCreateTypeEnum createType) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scene", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("createtype", "=", createType.value);
        if (dimMembers.get("Entity") != null) {
            qf.add("myentity.number", "=", dimMembers.get("Entity"));
        }
        if (dimMembers.get("InternalCompany") != null) {
            qf.add("oppositeentity.number", "=", dimMembers.get("InternalCompany"));
        }
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject record : QueryServiceHelper.query(CHECK_RECORD, "id", qf.toArray())) {
            ids.add(record.getLong("id"));
        }
        return ids;
    }

    /**
     * Opens the check detail page on the records.
     */
    public static void openCheckDetailPage(List<Long> checkRecordIds, IFormView view) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_checkdetail");
        param.setCustomParam("id", checkRecordIds);
        view.showForm(param);
    }
}
