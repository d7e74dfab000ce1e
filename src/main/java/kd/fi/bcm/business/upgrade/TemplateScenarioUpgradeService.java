package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant.ExceptEnum;

/**
 * Moves the scenario of the templates of a model that still keep one scenario (field scenario) into
 * their applicable scenarios (entry scenarios: scenariomeb, scenarioscope, isexcept): a check
 * template (bcm_checktmpl) or investment elimination template (bcm_invelimtemplate) without
 * applicable scenarios applies to its scenario alone (scope 10, applicable), as a new template
 * does.
 */
public class TemplateScenarioUpgradeService {

    private static final String[] TEMPLATES = {"bcm_checktmpl", "bcm_invelimtemplate"};

    public void updateByModelId(long modelId) {
        for (String entity : TEMPLATES) {
            List<DynamicObject> changed = new ArrayList<>(16);
            for (DynamicObject tmpl : BusinessDataServiceHelper.load(entity, "id,scenario,scenarios",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                long scenarioId = tmpl.getLong("scenario_id");
                DynamicObjectCollection scenarios = tmpl.getDynamicObjectCollection("scenarios");
                if (scenarioId == 0L || !scenarios.isEmpty()) {
                    continue;
                }
                DynamicObject scenario = scenarios.addNew();
                scenario.set("seq", 1);
                scenario.set("scenariomeb", scenarioId);
                scenario.set("scenarioscope", RangeEnum.VALUE_10.getNumber());
                scenario.set("isexcept", ExceptEnum.APPLICABLE.getCode());
                changed.add(tmpl);
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }
}
