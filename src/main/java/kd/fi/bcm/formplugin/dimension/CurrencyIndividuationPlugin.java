/*
 * Narrows the currency picker (F7) by finding the view that opened it and reading a model id from
 * it. The id comes from that view's "model" field, else its page cache, else its show parameter,
 * both under KEY_MODEL_ID. When config parameter CM031 is true for that model, the currency
 * numbered OC is hidden, unless the picker's customData parameter holds a showCurrencyOC key.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBCMIndividuationPlugin;

public class CurrencyIndividuationPlugin extends AbstractBCMIndividuationPlugin {
 
    /**
     * 过滤F7基础资料字段
     * @param event 事件类
     */
    @Override
    protected void addCustomF7Filter(final BaseDataCustomControllerEvent event) {
        QFBuilder qfBuilder = new QFBuilder();
        IFormView parentView = this.getParentView(event);
        // Sources other than a bill list or base-data field give no parent view, and no filter is
        // added.
        if(parentView == null){
            return;
        }
        IDataModel parentDataModel = parentView.getModel();
        DynamicObject dataEntity = parentDataModel.getDataEntity();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        Object modelId = null;
        // The field is read only when the parent entity declares a "model" property.
        if(properties.containsKey("model")){
            Object value = parentDataModel.getValue("model");
            // A value that is not a DynamicObject, such as an empty field, leaves modelId null so
            // the fallbacks below run.
            if(value instanceof DynamicObject){
                DynamicObject temp = (DynamicObject)value;
                modelId = temp.get("id");
                qfBuilder.add(QFilter.of("model = ?", modelId));
            }
        }
        if(modelId == null){
            IPageCache pageCache =  parentView.getService(IPageCache.class);
            //先从父页面缓存中取KEY_MODEL_ID
            String modelIdTemp = pageCache.get("KEY_MODEL_ID");
            if(modelIdTemp != null){
                modelId = modelIdTemp;
            }else{
                //缓存中没有时，取父页面KEY_MODEL_ID的自定义参数
                FormShowParameter parentShowParamter = parentView.getFormShowParameter();
                modelId = parentShowParamter.getCustomParam("KEY_MODEL_ID");
            }
        }
        boolean ifShowCurrencyOC = this.ifShowCurrencyOC(event);
        // modelId may be an id from the field, a String from the cache or a custom parameter, so
        // LongUtil.toLong converts it before the lookup.
        boolean openOC = ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId), "CM031");
        // With CM031 true and no showCurrencyOC, the filter number != OC is added; if either
        // condition fails, OC stays listed.
        if(openOC && !ifShowCurrencyOC){
            event.getQfilters().add(new QFilter("number", "!=", "OC"));
        }
    }

    //自定义参数中有showCurrencyOC时显示OC币种
    private boolean ifShowCurrencyOC(BaseDataCustomControllerEvent event) {
        boolean flag = false;
        FormShowParameter showParameter = event.getListShowParameter();
        JSONObject customParamJson = (JSONObject)showParameter.getCustomParam("customData");
        if(customParamJson != null){
            Map<String, Object> customParamMap = customParamJson.getInnerMap();
            Object showCurrencyPC = customParamMap.get("showCurrencyOC");
            // Only the key's presence counts, so a showCurrencyOC value of false still shows OC.
            if(showCurrencyPC != null){
                flag = true;
            }
        }
        return flag;
    }


    private IFormView getParentView(BaseDataCustomControllerEvent event){
        Object source = event.getSource();
        // From a list, the parent page id in the list view's show parameter finds the opener; a
        // base-data field belongs to the form that hosts it, so its own view is used.
        if (source instanceof BillList) {
            BillList temp = (BillList)source;
           return  temp.getView().getViewNoPlugin(temp.getView().getFormShowParameter().getParentPageId());
        }else if(source instanceof BasedataEdit){
            BasedataEdit temp = (BasedataEdit)source;
            return temp.getView();
        }
        return null;
    }

}
