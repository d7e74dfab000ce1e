/*
 * Edits one scale value per currency in a grid that is filled from, and returned to, a parent
 * form. afterCreateNewData reads a JSON list from the parent view's page cache, under the key
 * passed as the "sign" custom parameter, and adds one entry row per map. propertyChanged refuses
 * any cbscale value outside the property's min to max range. The OK button hands the whole entry
 * collection back to the parent and closes the form.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SceneCurrencyScalePlugin extends AbstractFormPlugin {

    /**
     * Control and entry keys shared by click and afterCreateNewData.
     */
    private static String entryentity = "entryentity";
    private static String btnok = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {btnok});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only cbscale is checked, and only when its property is a DecimalProp, because the range
        // comes from that property's min and max.
        if ("cbscale".equals(e.getProperty().getName()) && e.getProperty() instanceof DecimalProp) {
            DecimalProp eProperty = (DecimalProp)e.getProperty();

            // A value outside the property's min to max range is refused. The tip shows the allowed min to
            // max range, and the old value is written back.
            if(eProperty.getMin().compareTo(new BigDecimal(e.getChangeSet()[0].getNewValue().toString())) > 0
                    || eProperty.getMax().compareTo(new BigDecimal(e.getChangeSet()[0].getNewValue().toString())) < 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("只可设置%1$s到%2$s的精度。",
                        "SceneCurrencyScalePlugin_1", "fi-bcm-formplugin", new Object[0]), eProperty.getMin(), eProperty.getMax()));
                this.getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        DynamicObjectCollection doc = model.getEntryEntity(entryentity);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (btnok.equals(key)) {
            // The entry collection goes back as is, so rows whose scale was never set are returned
            // too.
            this.getView().returnDataToParent(doc);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String sign = (String)this.getView().getFormShowParameter().getCustomParam("sign");
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        // If nothing is cached under the sign key, the grid stays empty.
        if (pageCache.get(sign) != null) {
            List<Map<String,String>> list = SerializationUtils.fromJsonString(pageCache.get(sign), List.class);
            IDataModel model = this.getModel();
            int index = 0;
            for (Map<String,String> l : list){
                // Each map gets its own new row, and the returned index is used for all of that
                // row's setValue calls.
                index = model.createNewEntryRow(entryentity);
                model.setValue("currencyid",l.get("id"),index);
                model.setValue("currencynum", l.get("number"), index);
                model.setValue("currencyname", l.get("name"), index);
                // When a map has no scale, cbscale keeps the field's default value.
                if(l.get("scale")!=null){
                    model.setValue("cbscale", l.get("scale"), index);
                }
            }
        }
    }
}
