package kd.fi.bcm.formplugin.importhelper;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Base of the app's import plugins: imports of the app's own entities run through the host's
 * import start form (bos_importstart), where the import plugin named handles the rows of the
 * entity's import template for the model.
 */
public abstract class AbsCommonImport extends BatchImportPlugin {

    /**
     * Opens the import of the entity with the import plugin for the model of the app, titled
     * caption; the close call back hears when it is done.
     */
    public static void invokeOperation(String entityNumber, String pluginClassName, CloseCallBack closeCallBack, long modelId,
            ApplicationTypeEnum application, IFormView view, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_importstart");
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("BillFormId", entityNumber);
        parameter.setCustomParam("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        parameter.setCustomParam("plugin", pluginClassName);
        parameter.setCustomParam("KEY_MODEL_ID", modelId);
        parameter.setCustomParam("appnum", application == null ? null : application.getAppnum());
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
