package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Imports the model record as the transfer's target model: it takes the target show number and name,
 * a cube number of its own ("CUBE" + show number + id, as a created model has) and, where the importer
 * names one, the cube data source ("olapsource").
 */
@TransferComponent(entityNumber = "bcm_model")
public class ModelInputComponent extends ReferInputComponent {

    public ModelInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
            List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        if (entityName.isBillEntry()) {
            return;
        }
        String showNumber = transferContext.getTargetModelShowNumber();
        String name = transferContext.getTargetModelName();
        Map<String, ?> param = transferContext.getParam();
        Object dataSource = param == null ? null : param.get("olapsource");
        iteratorBatchProcess(model -> {
            if (StringUtils.isNotEmpty(showNumber)) {
                model.set("shownumber", showNumber);
                model.set("number", "CUBE" + showNumber.trim() + model.getPkValue());
            }
            if (StringUtils.isNotEmpty(name)) {
                model.set("name", name);
            }
            if (dataSource != null) {
                model.set("datasource_id", dataSource);
            }
        });
    }
}
