/*
 * Fills the msgtype combo with every MQMessageTypeEnum constant once new data is created, using
 * each constant's name as both caption and value; the other overrides only pass through to
 * ParamSetEditOperation.
 */
package kd.fi.bcm.formplugin.config;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class ConfigMqDoNothingEditPlugin extends ParamSetEditOperation {

    @Override
    protected void setParams() {
        super.setParams();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ComboEdit comboEdit = this.getControl("msgtype");
        // The capacity 10 is only a starting size; the list grows to fit all constants.
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (MQMessageTypeEnum value : MQMessageTypeEnum.values()) {
            comboItems.add(new ComboItem(new LocaleString(value.name()), value.name()));
        }
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    protected PsResultModel getCustomParams() {
        PsResultModel customParams = super.getCustomParams();

        return customParams;
    }
}
