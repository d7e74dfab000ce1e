// Stand-in for the host platform's import start form plugin (kd.bos), written from its callers: the plugin of the host's
// import start page (bos_importstart), where the user uploads the data file of an import and starts it. The file
// uploaded (btnupload) goes to the field filepath; OK (btnok) opens the host's import page (bos_importing) in its place,
// which runs the import plugin that the opener named (the first enabled entry of its "plugins") on the file, with the
// start's parameters as the import's options, the import type chosen (importtype) as Type and the match fields
// (keyfields) as KeyFields. The pages that extend it for an import of their own take these events over.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void initialize() {
        addClickListeners("btnok");
        Image upload = getControl("btnupload");
        upload.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        if (evt.getUrls().length > 0) {
            getModel().setValue("filepath", evt.getUrls()[0]);
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Object url = getModel().getValue("filepath");
        if (url == null || url.toString().trim().isEmpty()) {
            getView().showErrorNotification("请上传数据文件。");
            return;
        }
        FormShowParameter start = getView().getFormShowParameter();
        Map<String, Object> params = new HashMap<>(start.getCustomParams());
        params.put("Type", getModel().getValue("importtype"));
        params.put("KeyFields", getModel().getValue("keyfields"));
        params.put("Url", url);
        params.put("ImportPlugin", importPlugin(start));
        FormShowParameter importing = new FormShowParameter();
        importing.setFormId("bos_importing");
        importing.getOpenStyle().setShowType(ShowType.InCurrentForm);
        importing.setCustomParams(params);
        importing.setParentPageId(start.getParentPageId());
        importing.setCloseCallBack(start.getCloseCallBack());
        getView().showForm(importing);
    }

    /** The class name of the first enabled import plugin the opener named, or null. */
    @SuppressWarnings("unchecked")
    private static String importPlugin(FormShowParameter start) {
        Object plugins = start.getCustomParam("plugins");
        if (plugins instanceof List) {
            for (Object p : (List<Object>) plugins) {
                if (p instanceof Map && Boolean.TRUE.equals(((Map<String, Object>) p).get("Enabled"))) {
                    return (String) ((Map<String, Object>) p).get("ClassName");
                }
            }
        }
        return null;
    }
}
