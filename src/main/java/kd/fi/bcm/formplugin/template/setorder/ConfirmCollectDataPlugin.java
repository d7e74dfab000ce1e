/*
 * A dialog plugin that gathers the options for a data collection run and hands them back to the
 * form that opened it. When the dialog is created, it reads the "model" and "hidesort" custom
 * parameters to decide which checkboxes to show. A click on either button builds a result map,
 * returns it to the parent and closes the dialog.
 */
package kd.fi.bcm.formplugin.template.setorder;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * 确认采集参数
 **/
public class ConfirmCollectDataPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_close", "btn_ok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cast expects the caller to pass the model id as a Long; if the parameter is absent,
        // the clear-data option stays hidden.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        Object hidesort = this.getView().getFormShowParameter().getCustomParam("hidesort");

        // Any non-null value hides the sort option, whatever its content.
        if (hidesort != null) {
            this.getView().setVisible(Boolean.FALSE, "issort");
        }
        boolean clearData = false;
        // The clear-data checkbox is shown only when the model's isClearDataBeforeCal setting is
        // true.
        if (modelId != null) {
            clearData = ConfigServiceHelper.getBoolParam(modelId, "isClearDataBeforeCal");
        }
        this.getView().setVisible(clearData, "cleardata");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Lowercasing with a fixed locale keeps the key match independent of the server's default
        // locale.
        String key = ((Control) evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
        boolean isSort = false;
        boolean isRecollect = false;
        boolean isClearData = false;
        Map<String, Object> returnData = new HashMap<>();
        switch (key) {
            case "btn_ok":
                isSort = this.getModel().getDataEntity().getBoolean("issort");
                isRecollect = this.getModel().getDataEntity().getBoolean("isrecollect");
                isClearData = this.getModel().getDataEntity().getBoolean("cleardata");
                DataCollectModel dataCollectModel = new DataCollectModel();
                dataCollectModel.setSort(isSort);
                dataCollectModel.setReCollect(isRecollect);
                // The parent tells confirm from cancel by is_btn_ok; the three option flags are
                // present only when it is true.
                returnData.put("isClearData", isClearData);
                returnData.put("isSort", isSort);
                returnData.put("isRecollect", isRecollect);
                returnData.put("is_btn_ok", true);
                break;
            case "btn_close":
                returnData.put("is_btn_ok", false);
                break;
        }
        // 将数据返回给父页面
        this.getView().returnDataToParent(returnData);
        // The data is handed to the parent before closing, so it is available when the dialog's
        // close is processed.
        this.getView().close();
    }
}
