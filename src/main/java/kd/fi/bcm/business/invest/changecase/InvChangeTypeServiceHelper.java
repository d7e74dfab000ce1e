package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The equity change types of the models (bcm_invchangetype: model, number, name, isdefault, change, dseq,
 * enable).
 */
public class InvChangeTypeServiceHelper {

    private static final String CHANGE_TYPE = "bcm_invchangetype";

    private InvChangeTypeServiceHelper() {
    }

    /**
     * Gives the model the preset change types (the default rows kept without a model, model 0) it does not have
     * yet, as its own default rows.
     */
    public static void setDefaultChangeType(long modelId) {
        Set<String> existing = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(CHANGE_TYPE, "number",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            existing.add(row.getString("number"));
        }
        QFilter preset = new QFilter("model", "=", 0L);
        preset.and("isdefault", "=", Boolean.TRUE);
        List<DynamicObject> adds = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(CHANGE_TYPE, "number,name,change,dseq,enable",
                new QFilter[]{preset}, "dseq")) {
            if (existing.add(row.getString("number"))) {
                DynamicObject type = BusinessDataServiceHelper.newDynamicObject(CHANGE_TYPE);
                type.set("model", modelId);
                type.set("number", row.getString("number"));
                type.set("name", row.get("name"));
                type.set("isdefault", Boolean.TRUE);
                type.set("change", row.get("change"));
                type.set("dseq", row.get("dseq"));
                type.set("enable", row.get("enable"));
                adds.add(type);
            }
        }
        if (!adds.isEmpty()) {
            SaveServiceHelper.save(adds.toArray(new DynamicObject[0]));
        }
    }
}
