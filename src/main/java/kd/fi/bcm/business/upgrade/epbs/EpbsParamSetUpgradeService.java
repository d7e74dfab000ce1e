package kd.fi.bcm.business.upgrade.epbs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Moves the parameters of models kept the old way (bcm_configsetting rows: model, number, config =
 * the value, json = its child settings) into the preset parameters (epbs_preset_param, by number;
 * one entryentity line per model: model, params, modifier, modifytime). A preset parameter gets a
 * line for the model from the model's setting of the same number, its json when it has one, else
 * its config; a model that already has a line keeps it.
 */
public class EpbsParamSetUpgradeService {

    private static final String PRESET_PARAM = "epbs_preset_param";

    public void upgrade(List<Long> modelIds) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (Long modelId : modelIds) {
            Map<String, String> settings = new HashMap<>(16);
            for (DynamicObject row : QueryServiceHelper.query("bcm_configsetting", "number,config,json",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                String json = row.getString("json");
                settings.put(row.getString("number"), json == null || json.trim().isEmpty() ? row.getString("config") : json);
            }
            if (settings.isEmpty()) {
                continue;
            }
            List<DynamicObject> changed = new ArrayList<>(settings.size());
            for (DynamicObject param : BusinessDataServiceHelper.load(PRESET_PARAM, "id,number,entryentity",
                    new QFilter[]{new QFilter("number", "in", settings.keySet())})) {
                DynamicObjectCollection lines = param.getDynamicObjectCollection("entryentity");
                if (lines.stream().anyMatch(line -> line.getLong("model_id") == modelId)) {
                    continue;
                }
                DynamicObject line = lines.addNew();
                line.set("model", modelId);
                line.set("params", settings.get(param.getString("number")));
                line.set("modifier", userId);
                line.set("modifytime", now);
                changed.add(param);
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }
}
